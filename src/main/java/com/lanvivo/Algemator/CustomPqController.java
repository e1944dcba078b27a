/*
 * Sets up a screen with three inputs: a function, p and q. readyForCalc needs either the function,
 * or both p and q. calculate turns empty fields into null and passes the three values to
 * LinearAlgebraSteps.explainTheoremExpansion inside CalculationTask. The task's null result leads
 * to digestException, and any other result to presentSolutionOutput.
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

public class CustomPqController extends TaskController {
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
				AppLocalizationUtil.getString(getResources(), R.string.general_2055x2m8xp4),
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
				AppLocalizationUtil.getString(getResources(), R.string.custompqcontroller_9),
				AppLocalizationUtil.getString(getResources(), R.string.general_2059),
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
				AppLocalizationUtil.getString(getResources(), R.string.custompqcontroller_10),
				AppLocalizationUtil.getString(getResources(), R.string.general_205p3),
				null,
				null,
				"Standard",
				false));
	}

	public EditableLatexLabel[] storeLabels() {
		return new EditableLatexLabel[]{
				(EditableLatexLabel) findViewById(R.id.textBox),
				(EditableLatexLabel) findViewById(R.id.pBox),
				(EditableLatexLabel) findViewById(R.id.qBox)
		};
	}
	
	public GoButton storeGoButton() {
        return (GoButton) findViewById(R.id.goButton);
    }

	/**
	 * True when the function is filled in, whatever p and q hold. Otherwise both p and q are
	 * needed. For example, an empty function with p "2" and an empty q gives false.
	 */
	public boolean readyForCalc() {
		return !labels[0].getLatex().isEmpty()
				|| (!labels[1].getLatex().isEmpty() && !labels[2]
				.getLatex().isEmpty());
	}

	public ScrollView storeScrollView() {
		return (ScrollView)findViewById(R.id.scrollView2);
	}

	public LinearLayout storeScrollContentView() {
		return (LinearLayout)findViewById(R.id.linearLayout2);
	}

	public int storeLayoutId() {
		return R.layout.layout_custom_pq;
	}
	
	@Override
	public void calculate() {
		super.logAnalyticsCalculationPerformed();

		// Emptiness is tested on the raw LaTeX, and the zero-filled version is passed on. An empty
		// field becomes null.
		String latexString = null;
		if (!labels[0].getLatex().isEmpty()) {
			latexString = labels[0].getLatexReplacingPlaceholdersWithZeros();
		}
		String pString = null;
		if (!labels[1].getLatex().isEmpty()) {
			pString = labels[1].getLatexReplacingPlaceholdersWithZeros();
		}
		String qString = null;
		if (!labels[2].getLatex().isEmpty()) {
			qString = labels[2].getLatexReplacingPlaceholdersWithZeros();
		}
		// StringBuilder.append writes "null" when qString is empty.
		FirebaseManager.setCustomKey("inputs", TextBuilders.buildStringBuilder5("functionMathList: ", latexString, ", pMathList: ", pString, ", qMathList: ").append(qString).toString());
		
		// Order function, p, q must match the casts in doInBackground.
		new CalculationTask().execute(latexString, pString, qString);
	}


	public class CalculationTask extends AsyncTask<Object, Object, StepLog> {
		private CalculationTask() {}

		@Override
		public StepLog doInBackground(Object... params) {
			String latexString = (String) params[0];
			String pString = (String) params[1];
			String qString = (String) params[2];

			//run logic calculation
			try {
				// Any exception is printed and turns into a null result for onPostExecute.
				return LinearAlgebraSteps.explainTheoremExpansion(latexString, pString, qString, concept.title);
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
