/*
 * Builds a two-column grid of TopicView tiles by hand inside topicsParentLayout: a trace tile
 * first, then one tile for each topic from ContentParser. Tiles are paired into ConstraintLayout
 * rows of square cells separated by 12dp margins, and a final unpaired tile is matched with an
 * invisible placeholder. The delegate set by newTopicsFragment is handed to every tile; with the
 * no-argument constructor alone it stays null and the tiles ignore taps.
 */
package com.lanvivo.Algemator;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class TopicsFragment extends Fragment {

	public TopicViewDelegate delegate;

	public TopicsFragment() {

		delegate = null;
	}


	public static TopicsFragment newTopicsFragment(TopicViewDelegate delegate) {

		TopicsFragment fragment = new TopicsFragment();
		fragment.delegate = delegate;

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_topics, container, false);

		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		ArrayList<Topic> topics = ContentParser.sharedInstance.getTopics();

		// Converts 12dp to pixels for the current screen density, for example 36 px at density
		// 3.0.
		int marginSizePixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

		LinearLayout layout = view.findViewById(R.id.topicsParentLayout);

		ArrayList<View> rowViews = new ArrayList<>();
		boolean haveAddedTrace = false;
		// The loop has no increment. The first pass, with i at 0, adds the trace tile without
		// advancing, and each later pass adds topic i and then increments. So n topics give n + 1
		// tiles, and an empty topic list gives none, not even the trace tile.
		for (int i = 0; i < topics.size(); ) {

			// Create the view
			TopicView topicView;
			if (i == 0 && !haveAddedTrace) {

				topicView = new TopicView(getContext());
				topicView.setupAsTrace(delegate);

				haveAddedTrace = true;
			} else {

				topicView = new TopicView(getContext());
				topicView.setupForTopic(delegate, topics.get(i));

				i++; // Only advance once a topic has been shown; the trace view comes first
			}
			// Unique ids are required because createRowFromViews constrains each tile to its
			// sibling by id.
			topicView.setId(View.generateViewId());
			rowViews.add(topicView);

			// Once we have enough, add to layout
			if (rowViews.size() == 2) {

				// isLastRow is true when this pair ends on the final topic; for example, with 3
				// topics the second row is (topic 1, topic 2) with i equal to 3, so it gets no
				// bottom margin.
				layout.addView(createRowFromViews(rowViews.get(0), rowViews.get(1), i == topics.size(), marginSizePixels));
				rowViews = new ArrayList<>();
			}
		}

		// Check if there's leftovers
		if (rowViews.size() == 1) {

			// With an even number of topics, the tile count is odd. The last tile then shares its
			// row with an invisible view, which still takes up space, so the tile keeps half the
			// width.
			View placeholder = new View(getContext());
			placeholder.setId(View.generateViewId());
			placeholder.setVisibility(View.INVISIBLE);

			layout.addView(createRowFromViews(rowViews.get(0), placeholder, true, marginSizePixels));
		}
	}


	// --- PRIVATE HELPER METHODS ---

	private LinearLayout breakRowIfNeeded(LinearLayout layout, LinearLayout rowLayout) {

		// Add the current row if it isn't empty
		if (rowLayout != null)
			layout.addView(rowLayout);

		// Create the new row
		rowLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLayout.setLayoutParams(layoutParams);
		rowLayout.setWeightSum((float)2.0);

		return rowLayout;
	}

	/**
	 * The two views are chained to each other by id and to the parent, where 0 is
	 * ConstraintLayout's parent id. Width and height are 0 with ratio "H,1:1", so each cell is
	 * square at half the row width minus margins. The gap between cells is the first view's right
	 * margin plus the second view's left margin.
	 */
	private ConstraintLayout createRowFromViews(View firstView, View secondView, boolean isLastRow, int marginSizePixels) {

		ConstraintLayout layout = new ConstraintLayout(getContext());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bottom margin separates rows; the last row has none, so no space is left at the end.
		layoutParams.bottomMargin = isLastRow ? 0 : marginSizePixels;
		layout.setLayoutParams(layoutParams);

		ConstraintLayout.LayoutParams leftLayoutParams = new ConstraintLayout.LayoutParams(0, 0);
		leftLayoutParams.startToStart = 0;
		leftLayoutParams.endToStart = secondView.getId();
		leftLayoutParams.topToTop = 0;
		leftLayoutParams.dimensionRatio = "H,1:1";
		leftLayoutParams.horizontalBias = (float)0.5;
		leftLayoutParams.rightMargin = marginSizePixels;
		firstView.setLayoutParams(leftLayoutParams);

		ConstraintLayout.LayoutParams rightLayoutParams = new ConstraintLayout.LayoutParams(0, 0);
		rightLayoutParams.startToEnd = firstView.getId();
		rightLayoutParams.endToEnd = 0;
		rightLayoutParams.topToTop = 0;
		rightLayoutParams.dimensionRatio = "H,1:1";
		rightLayoutParams.horizontalBias = (float)0.5;
		rightLayoutParams.leftMargin = marginSizePixels;
		secondView.setLayoutParams(rightLayoutParams);

		layout.addView(firstView);
		layout.addView(secondView);

		return layout;
	}
}
