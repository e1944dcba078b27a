/*
 * Runs a polynomial division from three inputs: a function, a value named zero, and a divisor.
 * readyForCalc needs the function and at least one of the other two fields. calculate turns each
 * empty field into null, passes the three values to LinearAlgebraSteps.polynomialDivision in
 * CalculationTask, and sends a null result to digestException.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import app.helpers.TextBuilders;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomPolyDivController extends TaskController {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        titleLabel.setText(concept.title);

		// The three labels share the same keyboard setup and differ only in their two hint
		// strings.
		labels[0].setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				true,
				true,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.general_184),
				AppLocalizationUtil.getString(getResources(), R.string.general_205x3mxp2),
				null,
				null,
				"Standard",
				false));

		labels[1].setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				true,
				true,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.custompolydivcontroller_10),
				AppLocalizationUtil.getString(getResources(), R.string.general_2051),
				null,
				null,
				"Standard",
				false));

		labels[2].setKeyboardParameters(new KeyboardParameters(
				"None",
				"Plus",
				true,
				false,
				false,
				true,
				true,
				"GeneralKeyboard",
				AppLocalizationUtil.getString(getResources(), R.string.custompolydivcontroller_8),
				AppLocalizationUtil.getString(getResources(), R.string.general_2052xp5),
				null,
				null,
				"Standard",
				false));
	}

	public EditableLatexLabel[] storeLabels() {
		return new EditableLatexLabel[]{
				(EditableLatexLabel) findViewById(R.id.textBox),
				(EditableLatexLabel) findViewById(R.id.textBox2),
				(EditableLatexLabel) findViewById(R.id.textBox3)
		};
	}
	
	public GoButton storeGoButton() {
        return (GoButton) findViewById(R.id.goButton);
    }

	/**
	 * Needs the function, plus zero or divisor. For example, function "x^2-1" with an empty zero
	 * and divisor "x-1" gives true, while an empty zero and an empty divisor give false.
	 */
	public boolean readyForCalc() {
		if (labels[0].getLatex().isEmpty()) {return false;}
		return !(labels[1].getLatex().isEmpty() && labels[2].getLatex()
				.isEmpty());
	}

	public ScrollView storeScrollView() {
		return (ScrollView)findViewById(R.id.scrollView2);
	}

	public LinearLayout storeScrollContentView() {
		return (LinearLayout)findViewById(R.id.linearLayout2);
	}

	public int storeLayoutId() {
		return R.layout.layout_custom_polydiv;
	}
	
	@Override
	public void calculate() {
		super.logAnalyticsCalculationPerformed();

		// Emptiness is tested on the raw LaTeX, but the value passed on is the zero-filled
		// version. An empty field becomes null, not an empty string.
		String latexString = null;
		if (!labels[0].getLatex().isEmpty()) {
			latexString = labels[0].getLatexReplacingPlaceholdersWithZeros();
		}
		String zero = null;
		if (!labels[1].getLatex().isEmpty()) {
			zero = labels[1].getLatexReplacingPlaceholdersWithZeros();
		}
		String divisor = null;
		if (!labels[2].getLatex().isEmpty()) {
			divisor = labels[2].getLatexReplacingPlaceholdersWithZeros();
		}
		// StringBuilder.append writes "null" when divisor is empty.
		FirebaseManager.setCustomKey("inputs", TextBuilders.buildStringBuilder5("function: ", latexString, ", nst: ", zero, ", function2: ").append(divisor).toString());
		
		// Order function, zero, divisor must match the casts in doInBackground.
		new CalculationTask().execute(latexString, zero, divisor);
	}


	public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
		private CalculationTask() {}

		@Override
		public StepLog doInBackground(Object... params) {
			String latexString = (String) params[0];
			String zero = (String) params[1];
			String divisor = (String) params[2];

			//run logic calculation
			try {
				// Any exception is printed and turns into a null result.
				return LinearAlgebraSteps.polynomialDivision(latexString, zero, divisor, concept.title);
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
			// Runs on the main thread; null leads to digestException instead of showing steps.
			if (log == null) {
				digestException();
				return;
			}

			presentSolutionOutput(log,getCalculationKey());
		}
	}
}
