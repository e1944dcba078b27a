/*
 * Renders a command node as a backslash, its name, then any scripts, e.g. \alpha^{2}.
 */
package app.math;

import app.helpers.TextBuilders;

public class Command extends MathNode {
    public String name;
    public String toString() {
        return TextBuilders.newBuilderWith("\\").append(name).append(formatScripts()).toString();
    }
}
