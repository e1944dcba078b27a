/*
 * Shows one suggestion as a row with a title, an optional subtitle with a divider, and extra
 * arrow-prefixed lines picked from addInfo by checking the user's input. The constructors inflate
 * the layout and cache the subviews in setup, so setContent can only run after construction.
 * setContent fills the row, stores the index and sub-index, and installs a click handler that
 * passes the view itself to the listener. The listener then reads getIndex and getSubindex to tell
 * rows apart.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.LinearAlgebraSteps;
import algebra.Lists;
import algebra.Suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestionView extends LinearLayout {

    /**
     * Both stay -1 until setContent stores the caller's values, and the text-only overload also
     * writes -1.
     */
    public int index = -1;
    public int subindex = -1;

    public TextView titleLabel;
    public TextView subtitleLabel;
    public View suggestionViewDivider;

    /**
     * Receives the tapped view itself, so one listener can serve many rows and read each row's
     * index and sub-index.
     */
    public interface SuggestionViewListener {
        void clicked(SuggestionView suggestionView);
    }

    /**
     * The title is always set, but extra lines appear only when addInfo and input are both
     * non-null.
     */
    public void setContent(final SuggestionViewListener listener, String title, String subtitle, int index, int addInfoSubindex, ArrayList<Suggestion.KeyValue> addInfo, HashMap<String, String> input) {

        titleLabel.setText(title);

        // The subtitle hides when extra info is supplied, yet the divider below still follows only
        // whether a subtitle exists.
        subtitleLabel.setVisibility((subtitle == null || addInfo != null) ? GONE : VISIBLE);
        if (subtitle != null) {
            subtitleLabel.setText(subtitle);
        }

        suggestionViewDivider.setVisibility(subtitle == null ? GONE : VISIBLE);

        if (addInfo != null && input != null) {
            int subindexNext = 0;
            // Each key decides whether its line is shown, and a key not listed in the switch
            // leaves add false, so its line is skipped.
            for (Suggestion.KeyValue keyValue : addInfo) {
                boolean add = false;
                try {
                    switch (keyValue.key) {
                        case "f_sim_calc": {
                            add = LinearAlgebraSteps.hasDigitInSimplificationTerm(input);
                            break;
                        }
                        case "f_sim_terms": {
                            add = true;
                            break;
                        }
                        case "f_sim_fracs": {
                            // This line shows only when the term exists and its parsed LaTeX form
                            // contains a fraction command.
                            add = (input.get("SimplificationTerm") != null) && (Lists.parse(input.get("SimplificationTerm")).formatLatex(false).contains("\\frac"));
                            break;
                        }
                        case "f_sim_distr": {
                            add = true;
                        }
                    }
                } catch (CalculationException ignored) {}

                // A CalculationException thrown while checking a key also leaves add false, so
                // that line is left out rather than failing the whole row.
                if (!add) {
                    continue;
                }

                // New lines go into the addHere container from position 1 on, after its first
                // child, in addInfo's order. subindexNext counts only the lines actually added.
                TextView addInfoLabel = new TextView(getContext());
                addInfoLabel.setTextColor(getResources().getColor(R.color.background, null));
                addInfoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                addInfoLabel.setText("\u2192" + keyValue.value);
                addInfoLabel.setAlpha(0.8f);
                addInfoLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                ((LinearLayout) SuggestionView.this.findViewById(R.id.addHere)).addView(addInfoLabel, subindexNext + 1);
                subindexNext++;
            }
        }

        this.index = index;
        this.subindex = addInfoSubindex;

        // Without a listener no click handler is installed, which is how the text-only overload
        // behaves.
        if (listener != null) {
            final SuggestionView finalThisInstance = this;
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clicked(finalThisInstance);
                }
            });
        }
    }

    public int getSubindex() {
        return subindex;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Text-only form with no listener, subtitle or extra lines, and both indexes set to -1.
     */
    public void setContent(String text) {
        this.setContent(null, text, null, -1, -1, null, null);
    }

    public SuggestionView(Context context) {
        super(context);
        setup();
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * All three constructors run this, which inflates suggestion_view into this layout and caches
     * the three subviews that setContent writes to.
     */
    private void setup() {
        // Inflate layout file
        inflate(getContext(), R.layout.suggestion_view, this);

        // Get subviews
        titleLabel = (TextView) this.findViewById(R.id.titleLabel);
        subtitleLabel = (TextView) this.findViewById(R.id.subtitleLabel);
        suggestionViewDivider = this.findViewById(R.id.suggestionViewDivider);
    }
}
