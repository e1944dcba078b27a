/*
 * Two alignment values, left and center.
 */
package com.lanvivo.Algemator.MathView;

public enum LatexAlignment {
    left, center
}
