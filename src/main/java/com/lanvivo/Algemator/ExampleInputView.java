/*
 * Renders one example set as a numbered row: a caption with the example number, an optional
 * divider, and each input as a sized LaTeX label with a faded localized separator label between
 * neighbours. Every constructor routes through setup, which inflates the layout and caches the
 * three child views before setContent can use them. setContent then fills those views and inserts
 * the generated labels into the stack ahead of its last existing child.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.latex.LatexParser;
import androidx.core.content.res.ResourcesCompat;

public class ExampleInputView extends LinearLayout {
	
	/**
	 * Receives the set that was bound in setContent when the whole row is tapped.
	 */
	public interface ExampleInputViewListener {
		void clicked(ExampleInputSet set);
	}
	
	public LinearLayout inputSetStack;
	public TextView exampleNumberLabel;
	public View setDivider;
	
	public ExampleInputView(Context context) {
		super(context);
		this.setup();
	}
	
	public ExampleInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setup();
	}
	
	public ExampleInputView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setup();
	}
	
	private void setup(){
		// Inflating with this as root attaches the layout's children here, which is why the
		// findViewById calls below can find them.
		inflate(this.getContext(), R.layout.exampleinput_view, this);
		
		this.inputSetStack = findViewById(R.id.inputSetStack);
		this.exampleNumberLabel = findViewById(R.id.exampleNumberLabel);
		this.setDivider = findViewById(R.id.setDivider);
	}
	
	public void setContent(ExampleInputViewListener listener, int position, ExampleInputSet exampleInputSet, boolean showDivider){
		// position is zero-based while the caption is one-based, so position 0 passes "1" into the
		// localized format string.
		this.exampleNumberLabel.setText(AppLocalizationUtil.getString(
			this.getResources(), R.string.mainmenucontroller_39,
			new StringBuilder("")
				.append(position + 1)
				.toString()
		));
		this.setDivider.setVisibility(showDivider ? VISIBLE : GONE);
		
		// With a null listener no click handler is set, so any handler from an earlier call stays
		// in place.
		if(listener != null){
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.clicked(exampleInputSet);
				}
			});
		}
		
		// Views are only added here, never removed, so every call appends to whatever the stack
		// already holds.
		for(int i = 0; i < exampleInputSet.exampleInputs.size(); i++){
			// Plane and straight inputs are rendered with a smaller font
			boolean isGeometryInput = ((exampleInputSet.exampleInputs.get(i).type == HistoryInputType.ParameterPlain) ||
										   (exampleInputSet.exampleInputs.get(i).type == HistoryInputType.CoordinatePlain) ||
										   (exampleInputSet.exampleInputs.get(i).type == HistoryInputType.NormalPlain) ||
										   (exampleInputSet.exampleInputs.get(i).type == HistoryInputType.HessianNormalPlain) ||
										   (exampleInputSet.exampleInputs.get(i).type == HistoryInputType.Straight2D) ||
										   (exampleInputSet.exampleInputs.get(i).type == HistoryInputType.Straight3D)
			);
			
			LatexLabel latexLabel = new LatexLabel(this.getContext());
			latexLabel.setLatex(exampleInputSet.exampleInputs.get(i).latex);
			// Geometry inputs use 16 and all other types use 24; the size must be set before the
			// bounds are measured on the next line.
			latexLabel.setFontSize((isGeometryInput) ? 16.0f : 24.0f);
			// Parses the LaTeX and measures it with the label's own paint, so the fixed layout
			// size matches the rendered formula.
			Rect latexBounds = latexLabel.calculateBounds(LatexParser.parse(latexLabel.getLatex()), false, latexLabel.getPaint());
			latexLabel.setLayoutParams(new LinearLayout.LayoutParams(latexBounds.width(), latexBounds.height()));
			latexLabel.setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.textcolor, null));
			// Inserting at childCount - 1 keeps the layout's last child at the end; on an empty
			// stack the index is -1, which appends.
			this.inputSetStack.addView(latexLabel, this.inputSetStack.getChildCount() - 1);
			
			// Separators go only between inputs, so three inputs get two separator labels.
			if(i < exampleInputSet.exampleInputs.size() - 1){
				TextView orLabel = new TextView(this.getContext());
				orLabel.setTypeface(orLabel.getTypeface(), Typeface.BOLD);
				orLabel.setText(AppLocalizationUtil.getString(this.getResources(), R.string.mainmenucontroller_40));
				orLabel.setAlpha(0.25f);
				orLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				orLabel.setTextColor(this.getResources().getColor(R.color.textcolor, null));
				LinearLayout.LayoutParams orLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The 8.0 value is converted through Utility.toDp and truncated to int for both
				// margins.
				orLabelParams.topMargin = (int)Utility.toDp(this.getContext(), 8.0f);
				orLabelParams.bottomMargin = (int)Utility.toDp(this.getContext(), 8.0f);
				orLabel.setLayoutParams(orLabelParams);
				this.inputSetStack.addView(orLabel, this.inputSetStack.getChildCount() - 1);
			}
		}
	}
}
