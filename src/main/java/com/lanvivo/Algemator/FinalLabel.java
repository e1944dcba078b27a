/*
 * Abstract vertical container that stacks a title TextView above a LaTeX label with uniform
 * padding; subclasses supply the content. setLatex hides the LaTeX label for blank input and shows
 * it otherwise. addReuseButton appends a reuse button's label below the two.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FinalLabel extends LinearLayout {
	
	public TextView title;
	public LatexLabel math;
	
	public FinalLabel(Context context){
		super(context);
		
		// One margin value sets all four paddings; half of it separates the title from the
		// formula.
		int labelMargin = (int)Utility.toDp(this.getContext(), 5);
		
		this.title = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = labelMargin / 2;
		this.title.setLayoutParams(titleParams);
		
		this.math = new LatexLabel(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.setPadding(labelMargin, labelMargin, labelMargin, labelMargin);
		
		this.addView(this.title);
		this.addView(this.math);
	}
	
	/**
	 * The button's label gets wrap-content params and goes after the title and the math label.
	 */
	public void addReuseButton(ReuseButton reuseButton){
		reuseButton.getLabel().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		this.addView(reuseButton.getLabel());
	}
	
	public Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Update the contents of the UI element.
	 */
	public void setLatex(String input){
		// Only spaces are removed before the emptiness check, so other whitespace still counts as
		// content; input must not be null.
		if(input.replace(" ", "").isEmpty()){
			math.setVisibility(View.GONE);
		}
		else{
			math.setVisibility(View.VISIBLE);
			math.setLatex(input);
		}
	}
}
