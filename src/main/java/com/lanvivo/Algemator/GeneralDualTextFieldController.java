/*
 * Task screen with two LaTeX input boxes that turns the current concept into a step-by-step
 * solution. The store overrides give TaskController's hooks the layout, the two labels, the go
 * button and the scroll views, and readyForCalc reports whether the input is complete. calculate
 * gathers both inputs and one variable, then starts CalculationTask. That task picks a
 * LinearAlgebraSteps routine by concept.key in the background and hands the StepLog back on the UI
 * thread for display or error handling.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import algebra.SymbolNode;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Implements tasks that have two text fields.
 *
 */
public class GeneralDualTextFieldController extends TaskController{

    //Inherited methods



    @Override
    public int storeLayoutId() {
        return R.layout.layout_general_dualtextfield;
    }

    @Override
    public EditableLatexLabel[] storeLabels() {
        // Order matters: index 0 is textBox and index 1 is textBox2, and calculate and the b_rom
        // case read the labels by these positions.
        return new EditableLatexLabel[]{(EditableLatexLabel) findViewById(R.id.textBox), (EditableLatexLabel) findViewById(R.id.textBox2)};
    }

    @Override
    public GoButton storeGoButton() {
        return (GoButton)findViewById(R.id.goButton);
    }

    @Override
    public ScrollView storeScrollView(){
        return (ScrollView)findViewById(R.id.scrollView2);
    }

    @Override
    public LinearLayout storeScrollContentView(){
        return (LinearLayout)findViewById(R.id.linearLayout2);
    }

    @Override
    public boolean readyForCalc() {

        // For b_rom one filled box is enough, so an empty first box with "XIV" in the second still
        // returns true; every other key needs both boxes non-empty.
        if(concept.key.equals("b_rom")) {
            return !labels[0].getLatex().isEmpty() || !labels[1].getLatex().isEmpty();
        }

        return !labels[0].getLatex().isEmpty() && !labels[1].getLatex().isEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set up function texts.
        TextView titleLabel = (TextView)findViewById(R.id.titleLabel);
        titleLabel.setText(concept.title);

        // Subtitles are only touched when cparameter exists. Each one is shown with its text, or
        // hidden with GONE when null or empty so no empty gap remains.
        if(concept.cparameter != null){

            //There must be a subtitle text field.
            if(concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()){
                TextView subtitle = (TextView)findViewById(R.id.subtitleLabel);
                subtitle.setText(concept.cparameter.subtitle);
            }
            else{
                TextView subtitle = (TextView)findViewById(R.id.subtitleLabel);
                subtitle.setVisibility(View.GONE);
            }

            //There may be a second subtitle.
            if(concept.cparameter.post_subtitle != null && !concept.cparameter.post_subtitle.isEmpty()){
                TextView subtitle = (TextView)findViewById(R.id.subtitleLabel2);
                subtitle.setText(concept.cparameter.post_subtitle);
            }
            else{
                TextView subtitle = (TextView)findViewById(R.id.subtitleLabel2);
                subtitle.setVisibility(View.GONE);
            }
        }

        //Give variable pickers.
        ((EditableLatexLabel)findViewById(R.id.textBox)).setVariablePicker((VariablePicker)findViewById(R.id.varPicker));
        ((EditableLatexLabel)findViewById(R.id.textBox2)).setVariablePicker((VariablePicker)findViewById(R.id.varPicker2));
    }

    @Override
    public void calculate() {



        //Extract data for the analytics
        super.logAnalyticsCalculationPerformed();

        // Empty placeholders in the typed LaTeX are sent as zeros.
        String mathList1 = labels[0].getLatexReplacingPlaceholdersWithZeros();
        // The variable is the picker's selected one, else the picker's single variable, else null
        // when there is no picker or neither gives a name.
        String firstVariableName = (labels[0].varPicker == null) ? null : labels[0].varPicker.getSelectedVariable();
        firstVariableName = (firstVariableName == null && labels[0].varPicker != null) ? labels[0].varPicker.getSingleVariable() : firstVariableName;
        SymbolNode firstVariable = (firstVariableName == null) ? null : new SymbolNode(false, firstVariableName);

        String mathList2 = labels[1].getLatexReplacingPlaceholdersWithZeros();
        String secondVariableName = (labels[1].varPicker == null) ? null : labels[1].varPicker.getSelectedVariable();
        secondVariableName = (secondVariableName == null && labels[1].varPicker != null) ? labels[1].varPicker.getSingleVariable() : secondVariableName;
        // The "inputs" key records both inputs and the first variable; a null variable is appended
        // as "null".
        String comment = TextBuilders.buildStringBuilder5("firstMathList: ", mathList1, ", secondMathList: ", mathList2, ", firstVariable: ").append(firstVariable).toString();
        FirebaseManager.setCustomKey("inputs",comment);

        //Run the task.
        new GeneralDualTextFieldController.CalculationTask().execute(mathList1, mathList2, firstVariable);
    }



    //Classes

    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
        private CalculationTask(){
        }

        @Override
        public StepLog doInBackground(Object... params) {

            // Parameters arrive in the order calculate passes them: first input, second input,
            // then the SymbolNode, which may be null.
            String mathInput1 = (String)params[0];
            String mathInput2 = (String)params[1];
            SymbolNode variable = (SymbolNode)params[2];

            try {
                // Each key maps to one LinearAlgebraSteps routine, with the concept title as the
                // heading of the output. An unknown key falls to default and ends with null.
                switch (concept.key){
                	case "fr_kgv":
                        return LinearAlgebraSteps.leastCommonMultiple(mathInput1, mathInput2, concept.title);

                    case "fr_ggt":
                        return LinearAlgebraSteps.fractionOperation(mathInput1, mathInput2, concept.title);

                    case "fr_div":
                        return LinearAlgebraSteps.divideWithRemainder(mathInput1, mathInput2, concept.title);

                    case "f_tan":
                        // f_tan and f_nor pass the first input, the variable, then the second
                        // input, while f_cut passes both inputs before the variable.
                        return LinearAlgebraSteps.solveSlopeIntercept(mathInput1, variable, mathInput2, concept.title);

                    case "f_nor":
                        return LinearAlgebraSteps.buildLinearFunctionSteps(mathInput1, variable, mathInput2, concept.title);

                    case "f_cut":
                        return LinearAlgebraSteps.solveEquation(mathInput1, mathInput2, variable, concept.title);

                    case "b_rom":

                        //Determine whether the second text box is filled
                        boolean firstBoxEntered = !labels[1].getLatex().isEmpty();

                        return LinearAlgebraSteps.explainRomanNumeralConversion(
                                firstBoxEntered ? mathInput2 : mathInput1, //Inputs string
                                firstBoxEntered,
                                concept.title); //Title of output

                    case "m_p":

                        return LinearAlgebraSteps.explainMatrixEquality(
                                mathInput1, //Inputs string
                                mathInput2, //Inputs string
                                concept.title);

                    case "m_s":

                        return LinearAlgebraSteps.explainMatrixProduct(
                                mathInput1, //Inputs string
                                mathInput2, //Inputs string
                                concept.title);

                    case "m_cv":

                        return LinearAlgebraSteps.matrixAddSteps(
                                mathInput1, //Inputs string
                                mathInput2, //Inputs string
                                concept.title);

                    case "m_a":

                        return LinearAlgebraSteps.explainVectorAngle(
                                mathInput1, //Inputs string
                                mathInput2, //Inputs string
                                concept.title);

                    case "m_dep":

                        return LinearAlgebraSteps.matrixMultiplySteps(
                                mathInput1, //Inputs string
                                mathInput2, //Inputs string
                                concept.title);

                    default:
                        break;
                }

            }catch(Exception e){
                // Any failure is printed to standard output, with a stack trace for errors that
                // are not CalculationException, and turned into a null result.
                if(e instanceof CalculationException)
                    System.out.println(((CalculationException)e).message);
                else {
                    System.out.println(TextBuilders.newBuilderWith("ERROR ! ").append(e.toString()).toString());
                    e.printStackTrace();
                }
                return null;
            }
            return null;
        }


        @Override
        public void onProgressUpdate(Object... values) {
        }

        @Override
        public void onPostExecute(StepLog result) {
            // Null comes from a failed calculation or an unmatched key, and both go to
            // digestException; a real log is presented under the calculation key.
            if(result == null){
                digestException();
            }
            else
                presentSolutionOutput(result, getCalculationKey());
        }
    }

}
