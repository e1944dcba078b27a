/*
 * Task screen with one LaTeX box that runs the chosen concept's step-by-step solver. The store
 * overrides supply the layout, a one-element label array, the go button and the scroll views.
 * onCreate fills in the title and subtitle, links the variable picker and, for f_din, makes the
 * integral part fixed. readyForCalc compares the entered text with that fixed part. calculate
 * resolves the input and variable, and CalculationTask then maps concept.key to a
 * LinearAlgebraSteps call off the UI thread and passes the StepLog or a failure back on it.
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
 * Implements general tasks with one text field.
 */
public class GeneralSingleTextFieldController extends TaskController{

	//Inherited methods

	@Override
	public int storeLayoutId() {
		return R.layout.layout_general_singletextfield;
	}

	@Override
	public EditableLatexLabel[] storeLabels() {
		return new EditableLatexLabel[]{(EditableLatexLabel) findViewById(R.id.textBox)};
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

		String fixedText = ((EditableLatexLabel)findViewById(R.id.textBox)).getUneditableLatex();
		String enteredText = ((EditableLatexLabel)findViewById(R.id.textBox)).getLatex();

		// Without fixed text, any input counts. With fixed text, spaces are stripped from both
		// strings and the box is ready only when they differ. For example, fixed "\int dx" with
		// entered "\int  dx" is not ready, but entered "\int x dx" is.
		return fixedText.isEmpty() ? !enteredText.isEmpty() : !enteredText.replace(" ", "").equals(fixedText.replace(" ", ""));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set up function texts.
		TextView titleLabel = (TextView)findViewById(R.id.titleLabel);
		titleLabel.setText(concept.title);

		// The subtitle is shown when non-empty and hidden with GONE otherwise; with no cparameter
		// the label is left as laid out.
		if(concept.cparameter != null){

			//There must be a subtitle text field. But technically it can be empty.
			if(concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()){
				TextView subtitle = (TextView)findViewById(R.id.subtitleLabel);
				subtitle.setText(concept.cparameter.subtitle);
			}
			else{
				TextView subtitle = (TextView)findViewById(R.id.subtitleLabel);
				subtitle.setVisibility(View.GONE);
			}
		}

		//Set up text box.
		((EditableLatexLabel)findViewById(R.id.textBox)).setVariablePicker((VariablePicker)findViewById(R.id.varPicker));

		//Special functionality for general integral task.
		if(concept.key.equals("f_din")){
			((EditableLatexLabel)findViewById(R.id.textBox)).setIntegralUneditable();
		}
	}

	@Override
	public void calculate() {

		//Upload to analytics.
		super.logAnalyticsCalculationPerformed();

		// Placeholders are filled with zeros. The variable comes from the picker's selection, else
		// its single variable, else null.
		String mathList = labels[0].getLatexReplacingPlaceholdersWithZeros();
		String variableName = (labels[0].varPicker == null) ? null : labels[0].varPicker.getSelectedVariable();
		variableName = (variableName == null && labels[0].varPicker != null) ? labels[0].varPicker.getSingleVariable() : variableName;
		SymbolNode firstVariable = (variableName == null) ? null : new SymbolNode(false, variableName);

		// Stores the input and the variable under the "inputs" key; a null variable is written as
		// "null".
		FirebaseManager.setCustomKey("inputs","mathList: " + mathList + ", variable: " + firstVariable);

		//Run the task.
		new CalculationTask().execute(mathList, firstVariable);

	}



	//Classes

	public class CalculationTask extends AsyncTask<Object, Object, StepLog> {

		private CalculationTask(){
		}

		@Override
		public StepLog doInBackground(Object... params) {

			// Params match what calculate passes: the input string, then a SymbolNode that may be
			// null.
			String mathInput = (String)params[0];
			SymbolNode variable = (SymbolNode)params[1];

			try {
				switch (concept.key){
					// The four arithmetic keys share one routine, which receives concept.key
					// itself as an argument.
					case "b_add":
						return LinearAlgebraSteps.explainBasicArithmetic(mathInput, concept.key, concept.title);
					case "b_sub":
						return LinearAlgebraSteps.explainBasicArithmetic(mathInput, concept.key, concept.title);
					case "b_mul":
						return LinearAlgebraSteps.explainBasicArithmetic(mathInput, concept.key, concept.title);
					case "b_div":
						return LinearAlgebraSteps.explainBasicArithmetic(mathInput, concept.key, concept.title);

					// b_c needs the titles of the fr_set and fr_fac concepts, found by scanning
					// every topic. The loop variable shadows the concept field, and for a repeated
					// key the last match wins. After the loop, concept again means the field. If
					// either key is absent, its title lookup throws and the catch returns null.
					case "b_c":{


						//Determine parameters for steps.
						Concept fractionPartConcept = null;
						Concept combinedPartConcept = null;

						for(Topic topic : ContentParser.sharedInstance.getTopics()){

							for(Concept concept : topic.concepts){

								if(concept.key.equals("fr_set")){
									combinedPartConcept = concept;
								}
								else if(concept.key.equals("fr_fac"))
									fractionPartConcept = concept;
							}
						}

						return LinearAlgebraSteps.divisionSteps(
								mathInput, //Inputs string
								concept.title, //Title of output
								combinedPartConcept.title, //Combined part
								fractionPartConcept.title); //Factor part
					}
					// The three rounding keys share roundingSteps and differ only in the two
					// flags: b_ru passes true and false, b_ro false and true, b_r false and false.
					case "b_ru":
						return LinearAlgebraSteps.roundingSteps(
								mathInput, //Inputs string
								true,
								false,
								concept.title); //Title of output

					case "b_ro":
						return LinearAlgebraSteps.roundingSteps(
								mathInput, //Inputs string
								false,
								true,
								concept.title); //Title of output
					case "b_r":
						return LinearAlgebraSteps.roundingSteps(
								mathInput, //Inputs string
								false,
								false,
								concept.title); //Title of output

					case "b_law":

						return LinearAlgebraSteps.simplifyExpression2(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "fr_num":

						return LinearAlgebraSteps.explainDivision(
								mathInput, //Inputs string
								concept.title);

					case "fr_fra":

						return LinearAlgebraSteps.divisionWithoutRemainder(
								mathInput, //Inputs string
								concept.title);

					case "fr_cut":

						return LinearAlgebraSteps.explainQuotient(
								mathInput, //Inputs string
								concept.title);

					// fr_add and fr_mul both explain steps without a variable; fr_add uses the
					// variant that takes an extra true flag.
					case "fr_add":

						return LinearAlgebraSteps.explainStepsWithFlag(
								mathInput, //Inputs string
								null, //No variable
								concept.title, //Title of output
								true);

					case "fr_mul":

						return LinearAlgebraSteps.explainSteps(
								mathInput, //Inputs string
								null, //No variable
								concept.title);

					case "fr_set":

						return LinearAlgebraSteps.simplifyExpression(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "fr_fac":

						return LinearAlgebraSteps.explainSimplification(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "f_nst":

						return LinearAlgebraSteps.analyzeFunction(
								mathInput,
								variable,
								concept.title);
					case "f_sim":
						return LinearAlgebraSteps.explainSteps(
								mathInput,
								variable,
								concept.title);

					// Inequality and equation keys share solveEquation, which receives concept.key
					// as an argument.
					case "eq_ieq":
					case "eq_eq":
						return LinearAlgebraSteps.solveEquation(
								mathInput,
								variable,
								concept.key,
								concept.title);

					case "f_add":

						return LinearAlgebraSteps.functionSteps(
								mathInput, //Inputs string
								concept.title);

					case "f_mon":

						return LinearAlgebraSteps.analyzeSignIntervals(
								mathInput,
								variable,
								concept.title);

					// f_dis, f_de2 and f_de3 share analyseStepwiseSolution and differ only in the
					// two flags: false/false, true/false and false/true.
					case "f_dis":

						return LinearAlgebraSteps.analyseStepwiseSolution(
								mathInput,
								variable,
								false,
								false,
								concept.title);

					case "f_sym":

						return LinearAlgebraSteps.explainSymmetry(
								mathInput,
								variable,
								concept.title);

					case "f_de":

						return LinearAlgebraSteps.explainSimplifiedForm(
								mathInput,
								variable,
								concept.title);

					case "f_de2":

						return LinearAlgebraSteps.analyseStepwiseSolution(
								mathInput,
								variable,
								true,
								false,
								concept.title);

					case "f_de3":

						return LinearAlgebraSteps.analyseStepwiseSolution(
								mathInput,
								variable,
								false,
								true,
								concept.title);

					case "f_uin":
						return LinearAlgebraSteps.expandExpression(
								mathInput,
								variable,
								concept.title);

					// f_din passes no variable, unlike most other function keys.
					case "f_din":
						return LinearAlgebraSteps.computeExpression(
								mathInput,
								concept.title);

					// Same routine name as fr_set's, but this overload also takes the variable.
					case "f_ext":
						return LinearAlgebraSteps.simplifyExpression(
								mathInput,
								variable,
								concept.title);

					case "f_tur":
						return LinearAlgebraSteps.explainCombinedSteps(
								mathInput,
								variable,
								concept.title);

					case "m_tr":

						return LinearAlgebraSteps.transposeMatrix(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "m_d":

						return LinearAlgebraSteps.explainComparison(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "m_i":

						return LinearAlgebraSteps.expandTerms(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "m_c":

						return LinearAlgebraSteps.simplifyRationalTerms(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "m_abs":

						return LinearAlgebraSteps.absoluteValueSteps(
								mathInput, //Inputs string
								concept.title); //Title of output

					case "m_n":

						return LinearAlgebraSteps.normalizeVector(
								mathInput, //Inputs string
								concept.title); //Title of output

					// Unlisted keys break out of the switch and return null.
					default:
						break;
				}

			}catch(Exception e){
				// Failures are printed, with a stack trace for errors that are not
				// CalculationException, and reported as null.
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
			// Runs on the UI thread. A null result from an error or an unknown key goes to
			// digestException; otherwise the log is presented under the calculation key.
			if(result == null){
				digestException();
			}
			else
				presentSolutionOutput(result, getCalculationKey());
		}
	}

}
