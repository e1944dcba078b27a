/*
 * Builds a plane from three points in 3D and shows the steps in the form picked by a single
 * picker. Each of the three point labels is set up the same way, apart from its hint text: point
 * layout, small font and history type Point3D. Restored input refills all three points. calculate
 * adds one history entry per point, sets a crash key and passes the three zero-filled points and
 * the form to LinearAlgebraSteps.planeParametricSteps in CalculationTask. A null result goes to
 * digestException.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.EquationForm;
import algebra.ExpressionSteps;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomPlainCreationController extends TaskController {
	public String[] forms;

	public NumberPicker formPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
		titleLabel.setText(concept.title);

		TextView subtitleLabel = (TextView) findViewById(R.id.subtitleLabel);
		subtitleLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.customplaincreationcontroller_6));

		TextView subtitleLabel2 = (TextView) findViewById(R.id.subtitleLabel2);
		subtitleLabel2.setText(AppLocalizationUtil.getString(getResources(), R.string.customplaincreationcontroller_7));

	//get forms
		ArrayList<String> formsArray = ExpressionSteps.getGeneralMessages();
		// The picker index order follows this list and must match the switch in calculate.
		forms = formsArray.toArray(new String[formsArray.size()]);

		formPicker = (NumberPicker) findViewById(R.id.formPicker);
		formPicker.setMinValue(0);
		formPicker.setMaxValue(forms.length-1);
		formPicker.setDisplayedValues(forms);
		// Blocks focus on the picker's inner text field, so the form can only be chosen by
		// scrolling.
		formPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		EditableLatexLabel textBox1 = (EditableLatexLabel) findViewById(R.id.textBox1);
		// Each point box uses the small font, a point layout that cannot be edited, and history
		// type Point3D; only the hint string differs between the three.
		textBox1.setFontsize(false);
		textBox1.setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				false,
				false,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.general_181),
				null,
				null,
				null,
				"Point",
				false));
		textBox1.set3DPointUneditable();
		textBox1.setHistoryInputType(HistoryInputType.Point3D);

		EditableLatexLabel textBox2 = (EditableLatexLabel) findViewById(R.id.textBox2);
		textBox2.setFontsize(false);
		textBox2.setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				false,
				false,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.general_182),
				null,
				null,
				null,
				"Point",
				false));
		textBox2.set3DPointUneditable();
		textBox2.setHistoryInputType(HistoryInputType.Point3D);

		EditableLatexLabel textBox3 = (EditableLatexLabel) findViewById(R.id.textBox3);
		textBox3.setFontsize(false);
		textBox3.setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				false,
				false,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.customplaincreationcontroller_10),
				null,
				null,
				null,
				"Point",
				false));
		textBox3.set3DPointUneditable();
		textBox3.setHistoryInputType(HistoryInputType.Point3D);

		HashMap<String, String> inputsForSetup = super.getInputsForSetupIfAny();
		// Keys "PlaneEquationCreationPoint1" to "PlaneEquationCreationPoint3" fill the boxes in
		// order. The form picker is not restored and keeps its value.
		if (inputsForSetup != null) {
			((EditableLatexLabel) findViewById(R.id.textBox1)).setLatex(inputsForSetup.get("PlaneEquationCreationPoint1"));
			((EditableLatexLabel) findViewById(R.id.textBox2)).setLatex(inputsForSetup.get("PlaneEquationCreationPoint2"));
			((EditableLatexLabel) findViewById(R.id.textBox3)).setLatex(inputsForSetup.get("PlaneEquationCreationPoint3"));
		}
	}

	/**
	 * Order is point 1, 2, 3, the same order calculate reads from labels[0] to labels[2].
	 */
	public EditableLatexLabel[] storeLabels() {
		return new EditableLatexLabel[]{
				(EditableLatexLabel) findViewById(R.id.textBox1),
				(EditableLatexLabel) findViewById(R.id.textBox2),
				(EditableLatexLabel) findViewById(R.id.textBox3)
		};
	}
	
	public GoButton storeGoButton() {
		return (GoButton) findViewById(R.id.goButton);
	}

	public int storeLayoutId() {
		return R.layout.layout_custom_plaincreation;
	}

	/**
	 * No input check is done here; empty boxes go through as zero-filled placeholders.
	 */
	public boolean readyForCalc() {
		return true;
	}

	public ScrollView storeScrollView() {
		return (ScrollView)findViewById(R.id.scrollView2);
	}

	/**
	 * calculate adds the three points to history itself.
	 */
	public boolean subclassAddsToHistoryItself() {return true;}

	public LinearLayout storeScrollContentView() {
		return (LinearLayout)findViewById(R.id.linearLayout2);
	}

	@Override
	public void calculate() {
		super.logAnalyticsCalculationPerformed();

		EquationForm selectedForm = EquationForm.Formless;
		// Index order follows ExpressionSteps.getGeneralMessages(); an index that is not handled falls
		// back to Formless.
		switch (formPicker.getValue()) {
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

		//call task for plane creation
		HistoryInterface.shared.addToHistory(labels[0].getLatexReplacingPlaceholdersWithZeros(), labels[0].getHistoryInputType());
		// One history entry per point, written in box order, before the background task starts.
		HistoryInterface.shared.addToHistory(labels[1].getLatexReplacingPlaceholdersWithZeros(), labels[1].getHistoryInputType());
		HistoryInterface.shared.addToHistory(labels[2].getLatexReplacingPlaceholdersWithZeros(), labels[2].getHistoryInputType());

		// The crash key records all three zero-filled points and the chosen form.
		FirebaseManager.setCustomKey("inputs", "textBox1: " + labels[0].getLatexReplacingPlaceholdersWithZeros() + ", textBox2: " + labels[1].getLatexReplacingPlaceholdersWithZeros() + ", textBox3: " + labels[2].getLatexReplacingPlaceholdersWithZeros() + ", form: " + selectedForm);
		// Each argument calls getLatexReplacingPlaceholdersWithZeros again. The order point1,
		// point2, point3, form must match the casts in doInBackground.
		new CalculationTask().execute(labels[0].getLatexReplacingPlaceholdersWithZeros(), labels[1].getLatexReplacingPlaceholdersWithZeros(), labels[2].getLatexReplacingPlaceholdersWithZeros(), selectedForm);
	}


	public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
		private CalculationTask() {}

		@Override
		public StepLog doInBackground(Object... params) {
			String point1 = (String) params[0];
			String point2 = (String) params[1];
			String point3 = (String) params[2];
			EquationForm form = (EquationForm) params[3];
		
			//run logic calculation
			try {
				// Any exception is printed and turns into a null result for onPostExecute.
				return LinearAlgebraSteps.planeParametricSteps(point1, point2, point3, form, concept.title);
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
			// Runs on the main thread; null means failure and leads to digestException rather than
			// output.
			if (log == null) {
				digestException();
				return;
			}

			presentSolutionOutput(log,getCalculationKey());
		}




	}
}
