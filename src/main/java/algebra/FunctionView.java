/*
 * Holds a named function together with its expression, its display text, its variable, a list of
 * sample x values and an optional named value, and renders these as text. toStringList formats
 * each sample through a localized message. toTex either returns the stored text or puts the named
 * value into the expression and renders LaTeX with that value as a subscript.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

public class FunctionView implements Serializable {

    public String functionName;
    public MathNode expression;
    public String expressionText;
    public SymbolNode variable;
    public ValueList valueList;
    public String label;
    public NamedValue namedValue;

    public ArrayList<String> toStringList() throws CalculationException {
        ArrayList<String> list = new ArrayList<>();

        // Produces one message per x value, in list order. An empty value list gives an empty
        // result, and valueList must be non-null.
        for (Double x : this.valueList.values) {
            list.add(Messages.getMessage("functionview_3", new String[]{MathUtils.formatDecimal(x)}));
        }

        return list;
    }

    public String toTex() throws CalculationException {
        // namedValue is null when none was passed, so this branch returns the stored text.
        if (this.namedValue == null) {
            return this.functionName + "=" + this.expressionText;
        } else {
            // The sign is split from the magnitude, so value -2 becomes NumberNode(true, 2.0): a
            // negative flag with a non-negative number.
            MathNode node = this.expression.substitute(new SymbolNode(false, this.namedValue.name),
                    new NumberNode(this.namedValue.value < 0, Math.abs(this.namedValue.value)), true);

            StringBuilder text = new StringBuilder();
            // Only the first character of functionName is used, so the name must be non-empty.
            // With name f and variable x the prefix reads f_{…}(x)=, with the formatted value
            // inside the braces.
            text.append(this.functionName.charAt(0));
            text.append("_{");
            text.append(MathUtils.formatDecimal(this.namedValue.value));
            text.append("}");
            text.append("(");
            TextBuilders.appendThree(text, this.variable.name, ")", "=");
            return TextBuilders.appendFormatted(node, false, text);
        }
    }

    public FunctionView(String functionName, MathNode expression, String expressionText,
                        SymbolNode variable, ValueList valueList, String label, NamedValue namedValue) {
        this.functionName = functionName;
        this.expression = expression;
        this.expressionText = expressionText;
        this.variable = variable;
        this.valueList = valueList;
        this.label = label;
        // the passed named value is stored
        this.namedValue = namedValue;
    }
}
