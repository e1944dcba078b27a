/*
 * Root node rendering \sqrt, then [degree] only when a degree sequence exists, then {radicand} and
 * scripts; neither sequence is created by default.
 */
package app.math;

import app.helpers.TextBuilders;

public class Radical extends MathNode {
    public Sequence degree;
    public Sequence radicand;

    public String toString() {
        return TextBuilders.newBuilderWith("\\sqrt")
            .append(this.degree != null ? TextBuilders.newBuilderWith("[").append(this.degree).append("]").toString() : "")
            .append("{").append(this.radicand).append("}").append(formatScripts()).toString();
    }
}
