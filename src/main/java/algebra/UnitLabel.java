package algebra;

/**
 * The names of a unit: its localized name, its LaTeX symbol and its plain-text symbol.
 */
public class UnitLabel {
    public String name;
    /**
     * latex goes to the LaTeX renderer; symbol is for places that take plain text only.
     */
    public String latex;
    public String symbol;

    public UnitLabel(String name, String latex, String symbol) {
        this.name = name;
        this.latex = latex;
        this.symbol = symbol;
    }
}
