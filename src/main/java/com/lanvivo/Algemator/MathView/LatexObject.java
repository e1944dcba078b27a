/*
 * Declares no methods; LatexNode implements it, and every node class here extends LatexNode.
 */
package com.lanvivo.Algemator.MathView;

public interface LatexObject {
}
