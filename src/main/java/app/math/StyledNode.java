/*
 * Wraps one body sequence in the LaTeX style that kind selects: \vec, \overline, \text, \color
 * with a hex value, or \left and \right delimiters, then scripts. color is read only for COLOR,
 * and the two delimiters only for LR.
 */
package app.math;

import app.helpers.TextBuilders;

public class StyledNode extends MathNode {
    public enum StyleKind {
        VEC,
        OVERLINE,
        TEXT,
        COLOR,
        LR,
    }

    public StyleKind kind;

    public Sequence body;

    public int color;

    public char leftDelimiter;
    public char rightDelimiter;

    public String toString() {
        StringBuilder builder;
        switch (kind) {
            case VEC:
                builder = new StringBuilder("\\vec{");
                builder.append(body).append("}");
                break;
            case OVERLINE:
                builder = new StringBuilder("\\overline{");
                builder.append(body).append("}");
                break;
            case TEXT:
                builder = new StringBuilder("\\text{");
                builder.append(body).append("}");
                break;
            case COLOR:
                builder = TextBuilders.newBuilderWith("\\color{");
                // %08X prints the int as eight uppercase hex digits, with negative values in two's
                // complement: 255 gives #000000FF and -1 gives #FFFFFFFF.
                builder.append(String.format("#%08X", (0xFFFFFFFF & color))).append("}{");
                builder.append(body).append("}");
                break;
            case LR:
                // E.g. delimiters '(' and ')' around body x give \left(x\right).
                builder = TextBuilders.newBuilderWith("\\left");
                builder.append(leftDelimiter);
                builder.append(body);
                builder.append("\\right");
                builder.append(rightDelimiter);
                break;
            default:
                return "";
        }
        return builder.append(formatScripts()).toString();
    }
}
