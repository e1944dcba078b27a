package com.lanvivo.Algemator;

//One input that is saved in the local input history.
public class HistoricInput {
    //category of this input.
    public HistoryInputType type;
    //For example "x^2 + y".
    public String latex;

    /**
     * Stores the given latex as is, spaces included.
     */
    public HistoricInput(HistoryInputType type, String latex) {
        this.type = type;
        this.latex = latex;
    }
}
