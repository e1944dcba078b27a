/*
 * A tappable math input field that scrolls sideways: a bold title sits above a rounded box holding
 * a LatexLabel inside a HorizontalScrollView. A tap with little finger movement starts editing
 * through the delegate, and later taps place the cursor; endEdit dims the field and hides the
 * cursor. Every content change goes through mathChanged, which sizes the label to its rendered
 * bounds and notifies the delegate, variable picker and mutability bar. Cursor-boundary callbacks
 * from the label set flags that decide whether next/previous moves stay inside the field or pass
 * to the delegate. An example is shown half-transparent while the field is empty, and the
 * set…Uneditable methods load a zero-filled template plus a regex that describes its allowed
 * shape.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import app.math.EditorListener;
import app.math.MathView;
import app.latex.LatexParser;

public class EditableLatexLabel extends LinearLayout implements EditorListener {

    public EditableLatexLabelDelegate delegate = null;
    public boolean isEditing = false;
    public LatexLabel mathView;
    public HorizontalScrollView mathScrollView;
    public LinearLayout backgroundLayout;
    /**
     * Set by hitBeginning/hitEnd, then read and cleared by changed(), which turns them into
     * indexAtBeginning/indexAtEnd.
     */
    public boolean beginningHit = false;
    public boolean endHit = false;
    /**
     * When true, jumpToPrevIndex/jumpToNextIndex hand control to the delegate instead of moving
     * the cursor inside this field.
     */
    public boolean indexAtBeginning = false;
    public boolean indexAtEnd = false;
    public TextView titleLabel;
    public KeyboardParameters params;
    /**
     * True while params.example is on screen as a placeholder; getLatex then reports "" so the
     * example never counts as input.
     */
    public boolean exampleActive = false;
    /**
     * Template that clear() restores; an empty string means there is no template.
     */
    public String persistentLatex = "";

    public VariablePicker varPicker = null;
    public MutabilityBar mutabilityBar = null;
    public HistoryInputType historyInputType = HistoryInputType.Normal;

    /**
     * Margin in dp that cursorRect keeps between the cursor and either edge of the visible scroll
     * area.
     */
    public static final int scrollSafeArea = 25;

    /**
     * A touch that moves farther than this many dp from its down point counts as a drag, not a
     * tap.
     */
    public static final int clickMovementToleranceCircleRadiusDp = 5;
    /**
     * Used by setFontsize(true); defaultTextSize is the normal size.
     */
    public static final int defaulNonStandardTextSize = 24;
    public static final int defaultTextSize = 26;
    public static final int defaultLabelHeight = 40;

    public EditableLatexLabel(Context c) {
        super(c);
        setup();
    }

    public EditableLatexLabel(Context c, AttributeSet a) {
        super(c, a);
        setup();
    }

    private void setup() {
        this.setOrientation(LinearLayout.VERTICAL);

        int padding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5,
                getResources().getDisplayMetrics()
        );

        backgroundLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams backgroundParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        backgroundParams.topMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2,
                getResources().getDisplayMetrics()
        );
        backgroundLayout.setLayoutParams(backgroundParams);

        backgroundLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.textboxcolor_rounded_background, null));

        backgroundLayout.setPadding(padding, padding, padding, padding);
        mathScrollView = new HorizontalScrollView(getContext());
        mathScrollView.setBackgroundColor(Color.TRANSPARENT);
        mathScrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The listener returns false, so the scroll view still receives every event and keeps
        // scrolling normally while taps are detected.
        mathScrollView.setOnTouchListener(activationTapListener);
        mathScrollView.setHorizontalScrollBarEnabled(false);

        backgroundLayout.addView(mathScrollView);
        // Wrapper layout that holds the math view inside the scroll view.
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mathScrollView.addView(linearLayout);

        mathView = new LatexLabel(getContext());
        mathView.listener = this;
        mathView.setBackgroundColor(Color.TRANSPARENT);
        mathView.getCursorPaint().setColor(
                getResources().getColor(R.color.textcolor, null)
        );
        mathView.getPaint().setColor(
                getResources().getColor(R.color.textcolor, null)
        );
        mathView.setFontSize(defaultTextSize);
        // Placeholder size; mathChanged replaces it with the measured bounds of the current LaTeX.
        mathView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        mathView.setMinimumHeight(
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        defaultLabelHeight,
                        getResources().getDisplayMetrics()
                )
        );
        linearLayout.addView(mathView);

        titleLabel = new TextView(getContext());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        titleLabel.setTypeface(
                titleLabel.getTypeface(),
                Typeface.BOLD
        );
        // An alpha of 125 out of 255 fades the title to about half while the field is inactive;
        // startEdit switches it to the theme color and endEdit restores this.
        titleLabel.setTextColor(
                ColorUtils.setAlphaComponent(
                        getResources().getColor(R.color.textcolor, null),
                        125
                )
        );
        // The title is added first, so it sits above the box in this vertical layout.
        this.addView(titleLabel);

        addView(backgroundLayout);
    }


    public OnTouchListener activationTapListener = new OnTouchListener() {
        // Per-gesture state kept between events: where the finger went down and whether it has
        // left the tolerance circle.
        PointF startingLocation = null;
        boolean fingerMoved = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DisplayMetrics displayMetrics = EditableLatexLabel.this.getResources().getDisplayMetrics();
            double clickMovementToleranceCircleRadius =
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            clickMovementToleranceCircleRadiusDp,
                            displayMetrics
                    );
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    fingerMoved = false;
                    startingLocation = new PointF(event.getX(), event.getY());
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Straight-line distance from the down point; at density 2 the 5dp radius is
                    // 10px, so a move of (6,8) gives exactly 10, is not greater, and still counts
                    // as a tap.
                    double distance = Math.sqrt(
                            Math.pow(event.getX() - startingLocation.x, 2) +
                                    Math.pow(event.getY() - startingLocation.y, 2)
                    );
                    fingerMoved = distance > clickMovementToleranceCircleRadius;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (fingerMoved)
                        break;
                    // Only an up with no move beyond the radius counts as a tap.
                    thisClicked(event.getX(), event.getY());
                    break;
                }
            }
            return false;
        }
    };

    private void mathChanged() {
        // The rendered bounds become the label's exact size, so the scroll view can scroll when
        // the formula is wider than the box.
        Rect rect = mathView.calculateBounds(LatexParser.parse(mathView.getLatex()), true, mathView.getPaint());
        mathView.setLayoutParams(new LinearLayout.LayoutParams(rect.width(), rect.height()));
        if (delegate != null)
            delegate.editingChanged(this);
        // The variable picker is refreshed only from real input, never from a displayed example,
        // and only when the keyboard parameters ask for variable picking.
        if (!exampleActive && params != null && varPicker != null) {
            if (params.picksVariable) {
                varPicker.setVariables(
                        LatexParser.parse(mathView.getLatex())
                );
            }
        }
        if (mutabilityBar != null) {
            mutabilityBar.updateContent();
        }
    }

    private int rand() {
        return (int) (Math.random() * 200) - 100;
    }

    private void thisClicked(float x, float y) {
        if (!isEditing) {
            startEdit();
        } else {
            // Touch x is measured in the scroll view's visible area; adding scrollX converts it to
            // label content coordinates, e.g. a tap at x=40 with scrollX=200 hits content x=240.
            mathView.mathViewClicked(mathScrollView.getScrollX() + x, y);
        }
    }

    public void addSubscript() {
        mathView.addSubscript();
        // Steps the cursor back once after the insertion; if indexAtBeginning is set, this jumps
        // to the previous field through the delegate instead.
        jumpToPrevIndex();
        mathChanged();
    }

    public void addSuperscript() {
        mathView.addSuperscript();
        jumpToPrevIndex();
        mathChanged();
    }

    @Override
    public void changed(MathView view) {
        // Turns the hit flags from the last movement into position state; an empty formula always
        // counts as being at the beginning. Both flags are then cleared, so each hit is used only
        // once.
        indexAtEnd = endHit;
        indexAtBeginning = (view.getLatex().isEmpty()) ? true : beginningHit;
        endHit = false;
        beginningHit = false;
        // Asks the label for its cursor rectangle after every change; rectangles that arrive in
        // cursorRect drive the scrolling.
        view.requestCursorRect();
    }

    public void clear() {
        mathView.clear();
        // Restore order: a persistent template wins, then params.uneditableLatex when both
        // uneditable fields are set, otherwise the field stays empty.
        if (!persistentLatex.isEmpty()) {
            mathView.setLatex(persistentLatex);
        } else {
            if (params != null && params.uneditableLatex != null && params.uneditable != null) {
                mathView.setLatex(params.uneditableLatex);
            }
        }
        mathChanged();
    }

    @Override
    public void cursorRect(Rect rect) {
        if (rect != null) {
            // Trace with a 50px safe area (25dp at density 2), scrollX=100 and width 300: a cursor
            // at left=120 gives xDiff=20 < 50, so it scrolls to 70; a cursor at left=380 gives
            // xDiff=280 > 250, so it scrolls to 130; anything in between does not scroll.
            int xDiff = rect.left - mathScrollView.getScrollX();
            int safeAreaPixels =
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            scrollSafeArea,
                            getResources().getDisplayMetrics()
                    );
            if (xDiff < safeAreaPixels) {
                // Clamped at 0, so a cursor near the start never scrolls to a negative offset.
                mathScrollView.scrollTo(Math.max(0, rect.left - safeAreaPixels), mathScrollView.getScrollY());
            } else if (xDiff > mathScrollView.getWidth() - safeAreaPixels) {
                mathScrollView.scrollTo(rect.left + safeAreaPixels - mathScrollView.getWidth(), mathScrollView.getScrollY());
            }
        }
    }

    public void delete() {
        mathView.backspace();
        mathChanged();
    }

    public void endEdit() {
        // An emptied field gets its example back when editing ends.
        updateExampleDisplay();
        // The delegate must be set: unlike mathChanged, endEdit and startEdit call it without a
        // null check.
        delegate.setActive(null);
        isEditing = false;
        // Inactive look: dimmed formula, invisible cursor that does not blink, faded title.
        mathView.setAlpha(0.6f);
        mathView.getCursorPaint().setAlpha(0);
        mathView.setCursorBlink(false);
        titleLabel.setTextColor(
                ColorUtils.setAlphaComponent(
                        ResourcesCompat.getColor(getResources(), R.color.textcolor, null),
                        125
                )
        );
    }

    public boolean exampleIsActive() {
        return exampleActive;
    }

    public HistoryInputType getHistoryInputType() {
        return historyInputType;
    }

    public String getLatex() {
        if (exampleActive)
            return "";
        return mathView.getLatex();
    }

    public String getLatexReplacingPlaceholdersWithZeros() {
        // Uses getLatex, so this is also empty while an example shows.
        return MathView.replacePlaceholdersWithZeros(getLatex());
    }

    public MutabilityBar getMutabilityBar() {
        return mutabilityBar;
    }

    public String getUneditableLatex() {
        // Needs params to be set; params.uneditableLatex takes precedence over persistentLatex.
        if (params.uneditableLatex != null)
            return params.uneditableLatex;
        return persistentLatex;
    }

    public String getUneditableRegex() {
        // Needs params to be set; otherwise falls back to the regex the label currently holds.
        if (params.uneditable != null)
            return params.uneditable;
        return mathView.regex;
    }

    public void hideTitle() {
        titleLabel.setVisibility(GONE);
    }

    @Override
    public void hitBeginning(MathView view) {
        beginningHit = true;
        endHit = false;
    }

    @Override
    public void hitEnd(MathView view) {
        beginningHit = false;
        endHit = true;
    }

    public boolean indexIsAtBaselevel() {
        // True when the index object returned by the label has no next link.
        return mathView.getIndex().next == null;
    }

    public void insertLatex(String latex) {
        mathView.insertLatex(latex);
        mathChanged();
    }

    /**
     * Builds a pmatrix of empty {} cells. Cells within a group are joined by "&" and groups by
     * "\\\\". For rows=2 and columns=2 the result is "\begin{pmatrix}{} & {} \\{} & {}
     * \end{pmatrix}". The cursor then steps back once per cell.
     */
    public void insertMatrix(int rows, int columns) {
        String latex = "\\begin{pmatrix}";
        for (int i = 0; i < rows; i++) {
            for (int a = 0; a < columns; a++) {
                latex = new StringBuilder(latex).append("{} ").append((a == columns - 1) ? "" : "& ").toString();
            }
            latex = new StringBuilder(latex).append((i == rows - 1) ? "" : "\\\\").toString();
        }
        latex = latex + "\\end{pmatrix}";
        insertLatex(latex);
        // Each of the rows×columns steps uses jumpToPrevIndex, so a 2x3 matrix steps back 6 times;
        // if indexAtBeginning is set, the steps move to earlier fields instead.
        for (int i = 0; i < columns * rows; i++) {
            jumpToPrevIndex();
        }
    }

    public void jumpToNextIndex() {
        // At the last position the move leaves this field through the delegate.
        if (indexAtEnd) {
            delegate.jumpToNextTextField();
        } else {
            mathView.next();
        }
    }

    public void jumpToPrevIndex() {
        if (indexAtBeginning) {
            delegate.jumpToPreviousTextField();
        } else {
            mathView.previous();
        }
    }

    public void printLatex() {
        String latex = new StringBuilder("LaTeX: \"")
                .append(mathView.getLatex())
                .append("\"").toString();
        System.out.println(latex);
    }

    public void resetUneditable() {
        persistentLatex = "";
        // ".*" accepts any content, which lifts the shape restriction.
        mathView.regex = ".*";
        printLatex();
    }

    public void set2DPointUneditable() {
        persistentLatex = "\\left( 0;0\\right)";
        setLatex(persistentLatex);
        // Requires \left( … ; … \right) with any contents on both sides of the semicolon.
        mathView.regex = "^\\\\left\\(.*;.*\\\\right\\)$";
        printLatex();
    }

    public void set2DStraightUneditable(int num) {
        // num=0 gives a plain g with parameter r, num=1 gives g_{1} with r, and num of 2 or more
        // uses s, e.g. g_{2} with s. The regex mirrors the template, allowing optional single
        // spaces between tokens and any contents in each cell.
        String name = "g";
        String number = (num == 0) ? "" :
                "_{" + num + "}";
        name = name + number + ":x=\\begin{pmatrix}0\\\\0\\end{pmatrix}+" + (num < 2 ? "r" : "s")
                + "\\cdot \\begin{pmatrix}0\\\\0\\end{pmatrix}";
        persistentLatex = name;
        setLatex(name);
        String a = (num < 2 ? "r" : "s");
        mathView.regex =
                "^g\\s?"
                        + ((num != 0) ? "_\\{" + num + "\\}" : number)
                        + "\\s?:\\s?x\\s?=\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?\\+\\s?"
                        + a + "\\s?\\\\cdot\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\end\\{pmatrix\\}$";
        printLatex();
    }

    public void set2DVectorUneditable() {
        persistentLatex = "\\begin{pmatrix}0\\\\0\\end{pmatrix}";
        setLatex(persistentLatex);
        mathView.regex = "^\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?$";
        printLatex();
    }

    public void set3DCoordPlainUneditable(int type) {
        // type 0 or 1 uses x and 2 or more uses y, e.g. type 2 yields
        // E_{2}:0y_{1}+0y_{2}+0y_{3}=0; the regex leaves the coefficients and the right side free.
        String second = (type < 2) ? "x" : "y";
        String latex = "E" + ((type == 0) ? "" : "_{" + type + "}") + ":0" + second + "_{1}+0";
        latex += second + "_{2}+0" + second + "_{3}=0";
        setLatex(persistentLatex = latex);
        mathView.regex =
                "^E\\s?"
                        + ((type != 0) ? "_\\{" + type + "\\}" : "")
                        + "\\s?:.*" + second + "\\s?_\\{1\\}\\s?\\+.*" +
                        second + "\\s?_\\{2\\}\\s?\\+.*" + second + "\\s?_\\{3\\}\\s?=.*" + "$";
        printLatex();
    }

    public void set3DNormalPlainUneditable(int num) {
        String name = "E";
        String number = (num == 0) ? "" :
                "_{" + num + "}";
        // num below 2 puts x_1..x_3 in the first vector, otherwise y; the other two vectors are
        // zero-filled three-row blocks, and the regex requires the right side to stay 0.
        String second = (num < 2 ? "x" : "y");
        String latex = name + number + ":\\left[ \\begin{pmatrix}" + second + "_{1}\\\\";
        latex += second + "_{2}\\\\" + second + "_{3}" +
                "\\end{pmatrix}-\\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}\\right] \\cdot \\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}=0";
        setLatex(persistentLatex = latex);
        mathView.regex =
                "^E\\s?"
                        + ((num != 0) ? "_\\{" + num + "\\}" : number)
                        + "\\s?:\\s?\\\\left\\[\\s?\\\\begin\\{pmatrix\\}\\s?"
                        + second + "\\s?_\\{1\\}\\s?\\\\\\\\\\s?" +
                        second + "\\s?_\\{2\\}\\s?\\\\\\\\\\s?" + second +
                        "\\s?_\\{3\\}\\s?\\\\*\\s?\\\\end\\{pmatrix\\}\\s?-\\s?" +
                        "\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?\\\\right\\]" +
                        "\\s?\\\\cdot\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?=\\s?0$"
                ;
        printLatex();
    }

    public void set3DParameterPlainUneditable(int num) {
        String name = "E";
        String number = (num == 0) ? "" :
                "_{" + num + "}";
        name = name + number
                + ":x=\\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}+"
                + ((num < 2) ? "u" : "x") + "\\cdot \\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}+"
                + (num < 2 ? "v" : "y")
                + "\\cdot \\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}";
        persistentLatex = name;
        setLatex(name);
        // The parameters are u and v for num below 2, otherwise x and y; the regex fixes the
        // names, operators and three-row vector shape but leaves the cells free.
        String secondVariable = (num < 2 ? "v" : "y");
        mathView.regex =
                "^E\\s?"
                        + ((num != 0) ? "_\\{" + num + "\\}" : number)
                        + "\\s?:\\s?x\\s?=\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}" +
                        "\\s?\\+\\s?"
                        + (num < 2 ? "u" : "x") + "\\s?\\\\cdot\\s?\\\\begin\\{pmatrix\\}.*" +
                        "\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?\\+\\s?"
                        + secondVariable
                        + "\\s?\\\\cdot\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}$";
        printLatex();
    }

    public void set3DPointUneditable() {
        persistentLatex = "\\left( 0;0;0\\right)";
        setLatex(persistentLatex);
        // Three-coordinate counterpart of the 2D point: two semicolons and three free parts.
        mathView.regex = "^\\\\left\\(.*;.*;.*\\\\right\\)$";
        printLatex();
    }

    public void set3DStraightUneditable(int num) {
        String name = "g";
        String number = (num == 0) ? "" :
                "_{" + num + "}";
        // Same scheme as set2DStraightUneditable, with three-row vectors.
        name = name + number
                + ":x=\\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}+"
                + (num < 2 ? "r" : "s")
                + "\\cdot \\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}";
        persistentLatex = name;
        setLatex(name);
        String a = (num < 2 ? "r" : "s");
        mathView.regex =
                "^g\\s?"
                        + ((num != 0) ? "_\\{" + num + "\\}" : number)
                        + "\\s?:\\s?x\\s?=\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?\\+\\s?"
                        + a + "\\s?\\\\cdot\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}$";
        printLatex();
    }

    public void set3DVectorUneditable() {
        persistentLatex = "\\begin{pmatrix}0\\\\0\\\\0\\end{pmatrix}";
        setLatex(persistentLatex);
        // A single three-row vector, with optional spaces before and after.
        mathView.regex = "^\\s?\\\\begin\\{pmatrix\\}.*\\\\\\\\.*\\\\\\\\.*\\\\end\\{pmatrix\\}\\s?$";
        printLatex();
    }

    public void setFontsize(boolean s) {
        // true selects the smaller size (24), false the default (26).
        mathView.setFontSize(
                (!s) ? defaultTextSize : defaulNonStandardTextSize
        );
    }

    public void setHistoryInputType(HistoryInputType b) {
        historyInputType = b;
    }

    public void setIntegralUneditable() {
        persistentLatex = "\\int^{0}_{0}";
        setLatex(persistentLatex);
        // Requires \int with a braced upper limit and then a braced lower limit, and allows
        // anything after them.
        mathView.regex = "^\\s?\\\\int\\s?\\^\\s?\\{.*\\}\\s?_\\s?\\{.*\\}.*";
        printLatex();
    }

    public void setKeyboardParameters(KeyboardParameters params) {
        mathScrollView.setBackgroundColor(Color.TRANSPARENT);
        this.params = params;
        titleLabel.setText(params.title);
        // Both uneditable fields must be present; "\square" markers in the pattern become "{}"
        // before it is stored as the label's regex, and the template replaces the current content.
        if (params.uneditable != null && params.uneditableLatex != null) {
            mathView.regex = params.uneditable.replace("\\square", "{}");
            mathView.setLatex(params.uneditableLatex);
            mathChanged();
        }
        // Runs last, so an example only appears if the field is still empty.
        updateExampleDisplay();
    }

    public void setLatex(String latex) {
        mathView.setLatex(latex);
        // Non-empty text turns the example state off; an empty string turns it on even when no
        // example is loaded, so getLatex keeps returning "".
        exampleActive = latex.isEmpty();
        mathChanged();
    }

    public void setMutabilityBar(MutabilityBar b) {
        mutabilityBar = b;
    }

    public void setVariablePicker(VariablePicker picker) {
        varPicker = picker;
    }

    public void startEdit() {
        if (isEditing) return;
        // Clears the example and restores full paint opacity (the example was drawn at 128) before
        // editing starts.
        if (exampleActive) {
            exampleActive = false;
            mathView.getPaint().setAlpha(255);
            mathView.setLatex("");
            mathChanged();
        }
        delegate.setActive(this);
        isEditing = true;
        mathView.setAlpha(1.0f);
        mathView.getCursorPaint().setAlpha(255);
        mathView.setCursorBlink(true);
        int color = ResourcesCompat.getColor(getResources(), R.color.themecolor, null);
        titleLabel.setTextColor(
                color
        );
        if (mutabilityBar != null) {
            // The mutability bar is linked to whichever field last started editing.
            mutabilityBar.setLink(this);
        }
    }

    public void updateExampleDisplay() {
        // Without parameters there is no example to show.
        if (params == null) return;
        if (params.example != null &&
                !params.example.isEmpty() &&
                mathView.getLatex().isEmpty()) {
            exampleActive = true;
            // Half opacity sets the example apart from real input; startEdit sets it back to 255.
            mathView.getPaint().setAlpha(128);
            mathView.setLatex(params.example);
            mathChanged();
        }
    }

}
