package algebra;

/**
 * Steht für die Art der Ebenenformulierung
 */
public enum EquationForm {
    /**
     * Ways a plane can be written, used as the rule type of step sources.
     */
    ParameterForm,      // Parameterform
    CoordinateForm,     // Koordinatenform
    NormalForm,         // Normalenform
    HessianNormalForm,  // Hessesche Normalenform
    Formless            // Keine Formulierung
}
