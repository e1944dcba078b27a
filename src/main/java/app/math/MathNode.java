/*
 * Base tree node holding plain text plus optional subscript and superscript sequences.
 * formatScripts, shared by every node type, appends ^{superscript} before _{subscript}, so x with
 * both prints x^{2}_{i}.
 */
package app.math;

import app.helpers.TextBuilders;

public class MathNode {
    public String text;

    public Sequence subscript;
    public Sequence superscript;

    public String formatScripts() {
        return (this.superscript != null ? TextBuilders.newBuilderWith("^{").append(this.superscript).append("}").toString() : "") +
               (this.subscript != null ? TextBuilders.newBuilderWith("_{").append(this.subscript).append("}").toString() : "");
    }

    public String toString() {
        return text + formatScripts();
    }
}
