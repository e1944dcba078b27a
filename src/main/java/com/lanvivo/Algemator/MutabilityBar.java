/*
 * Shows up to three tappable LaTeX suggestions for a linked EditableLatexLabel, or a message when
 * there is nothing to offer. setLink stores the label and calls updateContent. When the input is
 * empty or has uneditable content, updateContent offers history entries; otherwise it ranks
 * SuggestionLibrary entries that extend the last typed term. The best suggestion goes in the
 * middle, the second on the left and the third on the right. Tapping a label either replaces the
 * input with a history entry or swaps in the suggestion for the last term.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.latex.LatexParser;

import app.math.Sequence;
import app.math.MathView;

import java.util.ArrayList;

public class MutabilityBar extends LinearLayout {

    public final String bypassInput = "";

    public static float spaltmass = 2;//space between columns in this layout
    public static float standardTextSize = 16;

    public LatexLabel leftLabel;
    public LatexLabel middleLabel;
    public LatexLabel rightLabel;

    public TextView messageLabel;

    /**
     * The last list fetched in history mode, which labelListener reads to map a tapped label back
     * to its entry.
     */
    public ArrayList<HistoricInput> history = null;

    /**
     * While this is null, updateContent does nothing and taps only animate.
     */
    public EditableLatexLabel editableLabel = null;

    private void setup() {
        setOrientation(LinearLayout.HORIZONTAL);
        setVerticalGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.keyboard, null));

        // The column gap spaltmass is converted from dp to pixels and used as bottom padding here
        // and as the margins between labels below.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaltmass, getResources().getDisplayMetrics());

        setPadding(0, 0, 0, px);

        android.widget.LinearLayout.LayoutParams normalParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        normalParams.weight = 1;

        messageLabel = new TextView(getContext());

        messageLabel.setLayoutParams(normalParams);

        messageLabel.setTypeface(messageLabel.getTypeface(), Typeface.BOLD);

        messageLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageLabel.setBackgroundColor(Color.TRANSPARENT);
        messageLabel.setTextColor(getResources().getColor(R.color.key_textcolor, null));
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, standardTextSize);

        addView(messageLabel);

        //Left Label
        android.widget.LinearLayout.LayoutParams leftParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        // Zero width with equal weights splits the bar into three equal columns; the left label's
        // right margin and the right label's left margin form the gaps around the middle one.
        leftParams.weight = 1;
        leftParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaltmass, getResources().getDisplayMetrics());

        leftLabel = new LatexLabel(getContext());
        leftLabel.setLayoutParams(leftParams);
        leftLabel.setBackgroundColor(getResources().getColor(R.color.std_key, null));
        leftLabel.getPaint().setColor(getResources().getColor(R.color.key_textcolor, null));
        leftLabel.setCursorBlink(false);
        leftLabel.setFontSize(standardTextSize);

        addView(leftLabel);

        //Middle Label
        android.widget.LinearLayout.LayoutParams middleParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        middleParams.weight = 1;

        middleLabel = new LatexLabel(getContext());
        middleLabel.setLayoutParams(middleParams);
        middleLabel.setBackgroundColor(getResources().getColor(R.color.std_key, null));
        middleLabel.getPaint().setColor(getResources().getColor(R.color.key_textcolor, null));
        middleLabel.setCursorBlink(false);
        middleLabel.setFontSize(standardTextSize);

        addView(middleLabel);

        //Right Label
        android.widget.LinearLayout.LayoutParams rightParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        rightParams.weight = 1;
        rightParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaltmass, getResources().getDisplayMetrics());

        rightLabel = new LatexLabel(getContext());
        rightLabel.setLayoutParams(rightParams);
        rightLabel.setBackgroundColor(getResources().getColor(R.color.std_key, null));
        rightLabel.getPaint().setColor(getResources().getColor(R.color.key_textcolor, null));
        rightLabel.setCursorBlink(false);
        rightLabel.setFontSize(standardTextSize);

        addView(rightLabel);
    }

    public MutabilityBar(Context context) {
        super(context);

        setup();
    }

    public MutabilityBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    /**
     * Keeps y up to and including its last '+' or '-' and appends x, so only the final term is
     * replaced; with no sign, all of y is replaced. For example, x "c" with y "a+b" gives "a+c",
     * and with y "ab" gives "c".
     */
    private String append(String x, String y) {

        for (int i = y.length() - 1; i >= 0; --i) {
            String currentSymbol = y.substring(i, i + 1);
            if (currentSymbol.equals("+") || currentSymbol.equals("-")) {
                return y.substring(0, i + 1) + x;
            }
        }

        return x;
    }

    /**
     * Returns true when every non-space character is a digit; an empty or all-space string also
     * counts.
     */
    private boolean onlyContainsNumbers (String str) {

        String numbers[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        for (int i = 0; i < str.length(); ++i) {

            String currentSignificant = str.substring(i, i + 1);

            if (currentSignificant.equals(" ")) {
                continue;
            }

            boolean couldBeFound = false;

            for (int j = 0; j < numbers.length; ++j) {
                if (numbers[j].equals(currentSignificant)) {
                    couldBeFound = true;
                }
            }

            if (!couldBeFound) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts leading digits and spaces up to the first other character, so "2x" gives 1. It
     * returns 0 for an all-digit string, so "12" gives 0 and a plain number is not split off as a
     * prefix.
     */
    private int prefixNumberCount(String str) {

        if (onlyContainsNumbers(str)) {
            return 0;
        }

        String numbers[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

        int numCount = 0;

        for (int i = 0; i < str.length(); ++i) {

            String currentSignificant = str.substring(i, i + 1);

            if (!currentSignificant.equals(" ")) {
                boolean couldBeFound = false;

                for (int j = 0; j < numbers.length; ++j) {
                    if (numbers[j].equals(currentSignificant)) {
                        couldBeFound = true;
                    }
                }

                if (!couldBeFound) {
                    break;
                }
            }

            ++numCount;
        }

        return numCount;
    }

    /**
     * Splits at every '+' and '-' and drops the signs, always returning at least one element;
     * "a+b-c" gives a, b, c and "a+" gives a and an empty last term.
     */
    private ArrayList<String> split(String str) {
        ArrayList<String> terms = new ArrayList<>();

        int previousTermAt = 0;
        for (int i = 0; i < str.length(); ++i) {
            String currentSymbol = str.substring(i, i + 1);
            if (currentSymbol.equals("+") || currentSymbol.equals("-")) {

                terms.add(str.substring(previousTermAt, i));
                previousTermAt = i + 1;
            }
        }

        terms.add(str.substring(previousTermAt));

        return terms;
    }

    public void setLink(EditableLatexLabel toBeModified) {
        editableLabel = toBeModified;
        updateContent();
    }

    public void updateContent() {
        if (editableLabel != null) {
            boolean needsHistoryHere = false;
            String editableRaw = "";
            // While the label shows an example, its text counts as empty, which selects history
            // mode below.
            if (!editableLabel.exampleIsActive()) {
                editableRaw = editableLabel.getLatex();
            }

            editableRaw = editableRaw.replace(" ", "");

            if (editableRaw.isEmpty() || !editableLabel.getUneditableLatex().isEmpty()) {
                needsHistoryHere = true;
            }

            Suggestion firstSuggestion = null;
            Suggestion secondSuggestion = null;
            Suggestion thirdSuggestion = null;

            String toPrepend = "";

            if (needsHistoryHere) {

                // History mode takes the first three entries in list order; their atom count of 0
                // is never used for display.
                history = HistoryInterface.shared.getHistory(editableLabel.getHistoryInputType());

                if (history.size() > 0) {
                    firstSuggestion = new Suggestion(history.get(0).latex, 0);
                }

                if (history.size() > 1) {
                    secondSuggestion = new Suggestion(history.get(1).latex, 0);
                }

                if (history.size() > 2) {
                    thirdSuggestion = new Suggestion(history.get(2).latex, 0);
                }
            } else {
                // A null parse leaves all suggestions null, which ends in the blank-middle case
                // below.
                Sequence priorExpression = LatexParser.parse(editableRaw);

                if (priorExpression != null) {

                    Suggestion typedInSuggestion = new Suggestion(editableRaw, priorExpression.items.size());

                    ArrayList<String> content = split(typedInSuggestion.latex);

                    //During the following steps any leading numbers must be cut out
                    //(so e.g. 2 \pi can be replaced by 2 x instead of just x)

                    toPrepend = content.get(content.size() - 1).substring(0, prefixNumberCount(content.get(content.size() - 1)));

                    // Leading digits of the last term go into toPrepend and are shown before each
                    // suggestion; e.g. "1+2\p" splits into "1" and "2\p", giving toPrepend "2" and
                    // lastTerm "\p".
                    String lastTerm = content.get(content.size() - 1).substring(toPrepend.length());

                    // An entry matches when it is strictly longer than the last term and starts
                    // with it; an empty last term, as after a trailing sign, matches every
                    // non-empty entry.
                    for (Suggestion currentSuggestion : SuggestionLibrary.sharedInstance.suggestions) {
                        if (currentSuggestion.latex.length() > lastTerm.length() && currentSuggestion.latex.substring(0, lastTerm.length()).equals(lastTerm)) {

                            if (firstSuggestion != null) {
                                // Fewer atoms ranks higher. A match with fewer atoms than first,
                                // or any match while first has 0 atoms, takes first's place and
                                // the old first is dropped, not moved down. Otherwise the match
                                // becomes second, unless second exists with nonzero atoms no
                                // greater than its own; then it becomes third and the search
                                // stops. For example, matches with atoms 3, 5, 2, 4 leave first 2
                                // and second 4, and a next match with 4 or more becomes third.
                                if (currentSuggestion.atoms < firstSuggestion.atoms || firstSuggestion.atoms == 0) {
                                    //The current suggestion replaces firstSuggestion
                                    firstSuggestion = currentSuggestion;
                                } else {
                                    if (secondSuggestion != null && currentSuggestion.atoms >= secondSuggestion.atoms && secondSuggestion.atoms != 0) {
                                        //Ranks behind secondSuggestion: it becomes thirdSuggestion and the search ends
                                        thirdSuggestion = currentSuggestion;
                                        break;
                                    }

                                    secondSuggestion = currentSuggestion;
                                }
                            } else {
                                //Neither second nor third can be non-null (or else the earlier part would be true)

                                firstSuggestion = currentSuggestion;
                            }
                        }
                    }
                }
            }

            // toPrepend stays empty in history mode, so history entries are shown as stored.
            if (firstSuggestion != null || secondSuggestion != null || thirdSuggestion != null) {
                //Show suggestions

                messageLabel.setVisibility(GONE);

                // Placement matches labelListener's indices: left shows second (1), middle shows
                // first (0), right shows third (2).
                if (secondSuggestion != null) {
                    leftLabel.setVisibility(VISIBLE);
                    leftLabel.setOnTouchListener(labelListener);
                    leftLabel.setFontSize(standardTextSize);
                    leftLabel.setAutoshrinkingLatex(toPrepend + secondSuggestion.latex);
                } else {
                    leftLabel.setVisibility(GONE);
                }

                if (firstSuggestion != null) {
                    middleLabel.setVisibility(VISIBLE);
                    middleLabel.setOnTouchListener(labelListener);
                    middleLabel.setFontSize(standardTextSize);
                    middleLabel.setAutoshrinkingLatex(toPrepend + firstSuggestion.latex);
                } else {
                    middleLabel.setVisibility(GONE);
                }

                if (thirdSuggestion != null) {
                    rightLabel.setVisibility(VISIBLE);
                    rightLabel.setOnTouchListener(labelListener);
                    rightLabel.setFontSize(standardTextSize);
                    rightLabel.setAutoshrinkingLatex(toPrepend + thirdSuggestion.latex);
                } else {
                    rightLabel.setVisibility(GONE);
                }
            } else {
                //No suggestions

                if (needsHistoryHere) {
                    //Show the "no history present" message

                    messageLabel.setVisibility(VISIBLE);
                    // All three labels end up hidden (the right one after this branch), so the
                    // message takes the bar.
                    messageLabel.setText(R.string.mutabilitybar_1);

                    leftLabel.setVisibility(GONE);

                    middleLabel.setVisibility(GONE);
                } else {
                    messageLabel.setVisibility(GONE);

                    leftLabel.setVisibility(GONE);

                    middleLabel.setVisibility(VISIBLE);
                    // Without matches, the middle label stays visible but empty and has no
                    // listener, so taps on it do nothing.
                    middleLabel.setOnTouchListener(null);
                    middleLabel.setAutoshrinkingLatex("");
                }



                rightLabel.setVisibility(GONE);
            }
        }
    }

    /**
     * Shrinks the pressed label to 80% over 100 ms on down and restores it on up, acting only on
     * up. Every event is consumed.
     */
    public View.OnTouchListener labelListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(0.8f).setDuration(100).start();
                    view.animate().scaleY(0.8f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                    view.animate().scaleX(1).setDuration(100).start();
                    view.animate().scaleY(1).setDuration(100).start();

                    MathView touchedLabel = (MathView) view;

                    if (editableLabel == null) {
                        return true;
                    }

                    int indexOfTouched = 0;
                    if (touchedLabel == leftLabel) {
                        indexOfTouched = 1;
                    } else if (touchedLabel == middleLabel) {
                        indexOfTouched = 0;
                    } else if (touchedLabel == rightLabel) {
                        indexOfTouched = 2;
                    } else {
                        return true;
                    }

                    // Uses the same test as updateContent's history mode, but on the raw text,
                    // without the example check or space removal. Cloning also needs history to
                    // hold an entry at the touched index.
                    boolean wantsClone = editableLabel.getLatex().isEmpty() || !editableLabel.getUneditableLatex().isEmpty();
                    wantsClone = wantsClone && (history != null && history.size() >= indexOfTouched + 1);

                    if (!wantsClone) {
                        if (touchedLabel.getLatex().length() > 0) {
                            String currentText = editableLabel.getLatex();
                            // The label's text already includes toPrepend, so it replaces the
                            // whole last term with its digits; input "1+2\p" and label "2\pi" give
                            // "1+2\pi".
                            String appendedText = append(touchedLabel.getLatex(), currentText);
                            editableLabel.setLatex(appendedText);

                            updateContent();
                        }
                    } else {
                        // A history pick replaces the whole input and, unlike the append path,
                        // does not call updateContent here.
                        editableLabel.setLatex(history.get(indexOfTouched).latex);
                    }
            }

            return true;
        }
    };
}
