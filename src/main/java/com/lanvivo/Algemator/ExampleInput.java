/*
 * Holds one example's LaTeX string together with its HistoryInputType.
 */
package com.lanvivo.Algemator;

public class ExampleInput {
    public String latex;
    public HistoryInputType type;
    public ExampleInput(String latex, HistoryInputType type) {
        this.latex = latex;
        this.type = type;
    }
}
