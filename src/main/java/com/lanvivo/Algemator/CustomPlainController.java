/*
 * Converts a plane equation from one form into another. Two pickers list the form names from
 * ExpressionSteps.getGeneralMessages(): picker 1 picks the input form and reshapes the single
 * input label, and picker 2 picks the target form that calculate passes on. A touch listener stops
 * the two pickers from showing the same form, and restored input sets both pickers by trying the
 * parsers in turn. calculate writes a history entry, sets a crash key and runs CalculationTask in
 * the background; a null result goes to digestException and any other result to
 * presentSolutionOutput.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.EquationForm;
import algebra.ExpressionSteps;
import algebra.LatexParser;
import algebra.LinearAlgebraSteps;
import algebra.MatrixKind;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomPlainController extends TaskController {
	public String[] forms;
	
	public NumberPicker formPicker1;
	public NumberPicker formPicker2;

	/**
	 * Acts only on ACTION_UP and always returns false, so the touch is not consumed and the picker
	 * still handles its own scrolling.
	 */
	public View.OnTouchListener formChanged = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				//change other picker as well if values are identical
				NumberPicker otherPicker;
				// When both pickers show the same index, the untouched one is moved. Touching
				// picker 1 advances picker 2 by one and wraps from the last index to 0. Touching
				// picker 2 moves picker 1 back by one and wraps from 0 to the last index. With 4
				// forms and both at 3, touching picker 1 sets picker 2 to 0.
				if (formPicker1.getValue() == formPicker2.getValue()) {
					int pickedValue;
					if (v == formPicker1) {
						otherPicker = formPicker2;
						if (formPicker2.getValue() == forms.length-1) {
							pickedValue = 0;
						} else {
							pickedValue = formPicker2.getValue()+1;
						}
					} else {
						otherPicker = formPicker1;
						if (formPicker1.getValue() == 0) {
							// This is one past the last index; the decrement below turns it into
							// the last index. With 4 forms, 4 becomes 3.
							pickedValue = forms.length;
						} else {
							pickedValue = formPicker1.getValue();
						}
						pickedValue--;
					}
					otherPicker.setValue(pickedValue);
				} else {
					//only a change of picker 1 needs a content update
					if (v == formPicker2) {return false;}
				}
				
				// Reached when picker 1 was touched, or when picker 2 was touched and forced
				// picker 1 to a new value; in both cases the input label may need a new form.
				updateControllerContent();
			}
			return false;
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        titleLabel.setText(concept.title);

		TextView subtitleLabel = (TextView) findViewById(R.id.subtitleLabel);
		subtitleLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.customplaincontroller_2));

		TextView subtitleLabel2 = (TextView) findViewById(R.id.subtitleLabel2);
		subtitleLabel2.setText(AppLocalizationUtil.getString(getResources(), R.string.customplaincontroller_3));
		
		//get forms
		ArrayList<String> formsArray = ExpressionSteps.getGeneralMessages();
		// The index order of this array is what the switches in updateControllerContent and
		// calculate map to form types.
		forms = formsArray.toArray(new String[formsArray.size()]);

		formPicker1 = (NumberPicker) findViewById(R.id.formPicker1);
		formPicker1.setMinValue(0);
		formPicker1.setMaxValue(forms.length-1);
		formPicker1.setDisplayedValues(forms);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so its
		// value cannot be typed in.
		formPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		formPicker1.setOnTouchListener(formChanged);

		formPicker2 = (NumberPicker) findViewById(R.id.formPicker2); 
		formPicker2.setMinValue(0);
		formPicker2.setMaxValue(forms.length-1);
		formPicker2.setDisplayedValues(forms);
		formPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		formPicker2.setOnTouchListener(formChanged);

		EditableLatexLabel textBox = (EditableLatexLabel) findViewById(R.id.textBox);
		textBox.setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				false,
				false,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.general_191),
				null,
				null,
				null,
				"Plain",
				false));

		// Restored input, if any, holds the equation under "PlaneEquationTransformationPlane". It
		// sets the input form from whichever parser accepts the equation first, and sets the
		// target form to the next index.
		HashMap<String, String> inputsForSetup = super.getInputsForSetupIfAny();
		if (inputsForSetup != null) {
			String equation = inputsForSetup.get("PlaneEquationTransformationPlane");

			// set the correct form in the picker
			if (ExpressionSteps.isParsableSum(equation)) {
				formPicker1.setValue(0);
				formPicker2.setValue(1);
			} else {
				//coordinate form
				boolean isCoordinate = false;
				// Any exception from tokenizing or parsing is treated as "not coordinate form",
				// and the next check is tried.
				try {
					if (ExpressionSteps.parseMatrix(LatexParser.tokenize(equation, true)) != null) {
						isCoordinate = true;
					}
				} catch (Exception e) {}
				if (isCoordinate) {
					formPicker1.setValue(1);
					formPicker2.setValue(2);
				} else if (ExpressionSteps.isParsableExpression(equation)) {
					//normal form
					formPicker1.setValue(2);
					formPicker2.setValue(3);
				} else {
					//Hessian normal form
					boolean isHessian = false;
					try {
						if (ExpressionSteps.parseDecomposition(LatexParser.tokenize(equation, true), MatrixKind.Hessian) != null) {
							isHessian = true;
						}
					} catch (Exception e) {}
					// If no parser accepts the equation, both pickers keep their current values.
					if (isHessian) {
						formPicker1.setValue(3);
						formPicker2.setValue(0);
					}
				}
			}

			// The label is reshaped for the chosen form before setLatex, so the restored equation
			// is written after the form layout and not before it.
			updateControllerContent();
			textBox.setLatex(equation);
		} else {
			// With no restored input, the screen defaults to converting from index 0 to index 1.
			formPicker1.setValue(0);
			formPicker2.setValue(1);
			updateControllerContent();
		}
	}

	public EditableLatexLabel[] storeLabels() {
		return new EditableLatexLabel[]{(EditableLatexLabel) findViewById(R.id.textBox)};
	}
	
	public GoButton storeGoButton() {
        return (GoButton) findViewById(R.id.goButton);
    }
	
	public boolean readyForCalc() {
		return true;
	}

	public int storeLayoutId() {
		return R.layout.layout_custom_plain;
	}

	public ScrollView storeScrollView() {
		return (ScrollView)findViewById(R.id.scrollView2);
	}

	/**
	 * calculate writes its own history entry.
	 */
	public boolean subclassAddsToHistoryItself() {return true;}

	public LinearLayout storeScrollContentView() {
		return (LinearLayout)findViewById(R.id.linearLayout2);
	}
	
	/**
	 * Maps picker 1's index to a history input type and reshapes the input label to match. It
	 * returns early for an index outside 0–3. It also returns early when the label already has
	 * that type, so touching a picker without changing the input form leaves the typed content
	 * alone.
	 */
	private void updateControllerContent() {
		HistoryInputType selectedType;
		switch (formPicker1.getValue()) {
		// Index order must match ExpressionSteps.getGeneralMessages(): parameter, coordinate, normal,
		// Hessian normal.
		case 0:
			selectedType = HistoryInputType.ParameterPlain;
			break;
		case 1:
			selectedType = HistoryInputType.CoordinatePlain;
			break;
		case 2:
			selectedType = HistoryInputType.NormalPlain;
			break;
		case 3:
			selectedType = HistoryInputType.HessianNormalPlain;
			break;
		default:
			return;
		}
		if (selectedType == labels[0].getHistoryInputType()) {return;}
		
		switch (formPicker1.getValue()) {
		case 0:
			// Only the coordinate form uses the smaller font setting. Indices 2 and 3 load the
			// same normal-form layout and differ only in the history type set below.
			labels[0].setFontsize(true);
			labels[0].set3DParameterPlainUneditable(0);
			break;
		case 1:
			labels[0].setFontsize(false);
			labels[0].set3DCoordPlainUneditable(0);
			break;
		case 2:
			labels[0].setFontsize(true);
			labels[0].set3DNormalPlainUneditable(0);
			break;
		case 3:
			labels[0].setFontsize(true);
			labels[0].set3DNormalPlainUneditable(0);
			break;
			}

		// Set last, because this is the value the early-return check above compares against on the
		// next call.
		labels[0].setHistoryInputType(selectedType);
	}

	@Override
	public void calculate() {
		super.logAnalyticsCalculationPerformed();

		// Stays Formless if picker 2 holds an index outside 0–3.
		EquationForm selectedForm = EquationForm.Formless;
				switch (formPicker2.getValue()) {
				case 0:
					selectedForm = EquationForm.ParameterForm;
					break;
				case 1:
					selectedForm = EquationForm.CoordinateForm;
					break;
				case 2:
					selectedForm = EquationForm.NormalForm;
					break;
				case 3:
					selectedForm = EquationForm.HessianNormalForm;
					break;
				}

				//call task for plane transformation
				String latex = labels[0].getLatexReplacingPlaceholdersWithZeros();
				// The history entry and the calculation both use the LaTeX with its placeholders
				// replaced by zeros.
				HistoryInterface.shared.addToHistory(latex, labels[0].getHistoryInputType());
					
				FirebaseManager.setCustomKey("inputs", "mathList: " + latex + ", form: " + selectedForm);
				// Arguments are passed as untyped varargs; their order must match the casts in
				// doInBackground.
				new CalculationTask().execute(latex, selectedForm);
	}


	/**
	 * Runs the conversion off the main thread. The private constructor means only the enclosing
	 * controller creates it.
	 */
	public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
		private CalculationTask() {}

		@Override
		public StepLog doInBackground(Object... params) {
			String latex = (String) params[0];
			EquationForm selectedForm = (EquationForm) params[1];
		
			//run logic calculation
			try {
				// Any exception is printed and turns into a null result. CalculationException
				// prints its details; other exceptions print their message and stack trace.
				return LinearAlgebraSteps.solveEquation(latex, selectedForm, concept.title);
			} catch (Exception e) {
				if (e instanceof CalculationException)
					System.out.println(((CalculationException)e).details);
				else {
					System.out.println(TextBuilders.newBuilderWith("ERROR ! ").append(e.toString()).toString());
					e.printStackTrace();
				}
			}
			
			return null;
		}

		@Override
		public void onProgressUpdate(Object... values) {
			
		}

		@Override
		public void onPostExecute(StepLog log) {
			// Runs on the main thread. A null log means the calculation failed, and the error path
			// is used instead of showing output.
			if (log == null) {
				digestException();
				return;
			}

			presentSolutionOutput(log, getCalculationKey());
		}
	}
}
