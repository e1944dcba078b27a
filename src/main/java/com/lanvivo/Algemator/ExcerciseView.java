/*
 * Row view for a single exercise. Each constructor inflates the same layout through setup and
 * caches the title, progress and divider views. setContent then fills them from an Excercise,
 * shows or hides the divider, and installs a click callback that reports the exercise back.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExcerciseView extends LinearLayout {
	
	public interface ExcerciseViewListener {
		void clicked(Excercise excercise);
	}
	
	public TextView titleLabel;
	public TextView progressLabel;
	public View divider;
	
	public ExcerciseView(Context context) {
		super(context);
		this.setup();
	}
	
	public ExcerciseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setup();
	}
	
	public ExcerciseView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setup();
	}
	
	private void setup(){
		inflate(this.getContext(), R.layout.excercise_view, this);
		
		this.titleLabel = findViewById(R.id.titleLabel);
		this.progressLabel = findViewById(R.id.progressLabel);
		this.divider = findViewById(R.id.divider);
	}
	
	public void setContent(ExcerciseViewListener listener, Excercise excercise, boolean showDivider){
		this.titleLabel.setText(excercise.calculationName);
		// The progress text is formatted from the static TrainingFragment.daysPerCourse rather
		// than from the exercise, so every row shows the same number.
		this.progressLabel.setText(AppLocalizationUtil.getString(
			this.getResources(), R.string.trainingcontroller_19,
			new StringBuilder("")
				.append(TrainingFragment.daysPerCourse)
				.toString()
		));
		this.divider.setVisibility(showDivider ? VISIBLE : GONE);
		
		// A null listener leaves any earlier click handler in place.
		if(listener != null){
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.clicked(excercise);
				}
			});
		}
		
		this.invalidate();
	}

}
