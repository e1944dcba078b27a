package com.lanvivo.Algemator;

/**
 * An autocomplete entry of the mutability bar: its latex and its size in atoms (history entries
 * have 0).
 */
public class Suggestion {
    public String latex;
    public int atoms;

    /**
     * Both values are stored as given, without any check.
     */
    public Suggestion(String latex, int atoms) {
        this.latex = latex;
        this.atoms = atoms;
    }
}
