/*
 * A ConstraintLayout tile that inflates topic_view and shows a single title. Every constructor
 * runs setup, so topicTitle exists before setupAsTrace or setupForTopic is called. Either of those
 * two methods sets the text and installs a click listener that reports the tap to a
 * TopicViewDelegate.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

public class TopicView extends ConstraintLayout {

	public TextView topicTitle;

	public TopicView(Context context) {

		super(context);
		setup();
	}

	public TopicView(Context context, AttributeSet attrs) {

		super(context, attrs);
		setup();
	}

	public TopicView(Context context, AttributeSet attrs, int defStyleAttr) {

		super(context, attrs, defStyleAttr);
		setup();
	}

	private void setup() {

		ViewGroup.inflate(getContext(), R.layout.topic_view, this);
		topicTitle = findViewById(R.id.topicTitle);
	}

	public void setupAsTrace(final TopicViewDelegate delegate) {

		topicTitle.setText(AppLocalizationUtil.getString(getResources(), R.string.mainmenucontroller_6));
		topicTitle.setTextColor(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));

		setOnClickListener(delegate, true, null);
	}

	public void setupForTopic(final TopicViewDelegate delegate, final Topic topic) {

		topicTitle.setText(topic.name);

		setOnClickListener(delegate, false, topic);
	}


	// --- PRIVATE HELPER METHODS ---

	private void setOnClickListener(final TopicViewDelegate delegate, final boolean isTrace, final Topic topic) {

		// A null delegate makes the tap do nothing. isTrace chooses which callback runs, and topic
		// is passed only for non-trace tiles.
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (delegate == null)
					return;
				if (isTrace)
					delegate.traceClicked();
				else
					delegate.topicViewClicked(topic);
			}
		});
	}
}
