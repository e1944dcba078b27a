package com.lanvivo.Algemator.MathView;

/**
 * One node class for several wrappers around a parsed core, chosen by styleType. left and right
 * are used only by LR, and color only by COLOR.
 */
public class LatexStyle extends LatexNode {
     public LatexList core;
     public StyleType styleType;
     public char left;
     public char right;
     public int color;

    @Override
    public String toString() {
        String str = "";
        switch (styleType) {
            case VEC:
                str = "\\vec{" + core + "}" + scriptString();
                break;
            case OVERLINE:
                str = "\\overline{" + core + "}" + scriptString();
                break;
            case TEXT:
                str = "\\text{" + core + "}" + scriptString();
                break;
            case COLOR:
                // The color prints as eight uppercase hex digits, alpha first, so 0xFFFF0000 gives
                // "#FFFF0000".
                str = "\\color{" + String.format("#%08X",(color & 0xFFFFFFFF)) + "}{" + core + "}" + scriptString();
                break;
            case LR:
                // The delimiter characters go directly after \left and \right, e.g.
                // "\left(x\right)".
                str = "\\left" + left + core + "\\right" + right + scriptString();
                break;
        }
        return str;
    }

    enum StyleType {
        VEC,
        OVERLINE,
        TEXT,
        COLOR,
        LR,
    }
}
