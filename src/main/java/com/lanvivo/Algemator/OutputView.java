/*
 * Renders a list of OutputItem steps as a vertical column of Android views, and rebuilds that
 * column whenever a step group is folded or unfolded. parseSteps first regroups text steps with
 * the optional steps beside them. It then walks the top-level items while a front-loaded stack
 * supplies each group's substeps or results, choosing views by StepType and indenting them by the
 * step's indent. It records guide lines, dividers and group backgrounds, which onDraw paints with
 * the paints that updateColorsForTheme builds; parseSteps calls that method last. Taps on groups
 * or on their result formulas change a group's completion state and call parseSteps again.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.MathNode;
import algebra.MathUtils;
import algebra.OutputItem;
import algebra.RelationNode;
import algebra.ResultMode;
import algebra.ExpressionDoubleFlag;
import algebra.Settings3;
import algebra.StepType;
import algebra.StepWithSubsteps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.latex.LatexParser;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;

import app.helpers.TextBuilders;

import java.util.ArrayList;

/**
 * parseSteps reads displaySteps and show_options, so both are set before it runs; the constructor
 * casts its Context to Activity to read the display size.
 */
public class OutputView extends LinearLayout {
    // The initial views used to represent steps
    public ArrayList<LatexLabel> mathLabels = new ArrayList<>();
    /**
     * Each per-kind list is filled by parseSteps and walked by updateColorsForTheme to apply theme
     * colors; parseSteps replaces most of them with fresh lists before refilling them.
     */
    public ArrayList<StepGroupView> stepGroups = new ArrayList<>();
    public ArrayList<TextLabel> labels = new ArrayList<>();
    public ArrayList<TextView> tlabels = new ArrayList<>();
    public ArrayList<TextView> tsublabels = new ArrayList<>();
    public ArrayList<View> tsubdividers = new ArrayList<>();
    public ArrayList<Divider> dividers = new ArrayList<>();
    public ArrayList<Divider> optional_dividers = new ArrayList<>();
    /**
     * Finished guide lines, each with a start view and an end view; onDraw draws one vertical
     * stroke for each entry whose end is set.
     */
    public ArrayList<com.lanvivo.Algemator.Line> lines = new ArrayList<>();
    public ArrayList<ErrorLabel> errors = new ArrayList<>();
    public ArrayList<TextView> results = new ArrayList<>();
    public ArrayList<ResultLabel> calcresults = new ArrayList<>();
    public ArrayList<TextView> editable_labels = new ArrayList<>();
    public ArrayList<ImageView> edit_buttons = new ArrayList<>();

    /**
     * Recolored with the background color in updateColorsForTheme; parseSteps neither clears nor
     * fills it.
     */
    public ArrayList<View> shadows = new ArrayList<>();
    public ArrayList<TextLabel> subtitles = new ArrayList<>();
    public ArrayList<Spacer> spacers = new ArrayList<>();
    public ArrayList<CrossView> closingIndicators = new ArrayList<>();
    public ArrayList<ReuseButton> reuseButtons = new ArrayList<>();

    /**
     * The steps to render. parseSteps replaces it with a regrouped and normalized list, and the
     * regrouping also changes items inside it: optional steps turned into Text, and group substeps
     * replaced.
     */
    public ArrayList<OutputItem> displaySteps = new ArrayList<>();
    public String displayString = "";
    /**
     * Detail level. Above 1 shows Text captions, above show_optionals_from_detailing (2) shows
     * optional text and dividers, and above show_changes_from_detailing (3) renders formulas
     * through toLatex instead of formatLatex(false); the exact value 3 turns off focus-step
     * grouping.
     */
    public int show_options = 2;

    /**
     * When false, no ReuseButton is created for final results, Result formulas or editable math.
     */
    public boolean showReuseButtons = true;
    public boolean allowsFocus = true;

    /**
     * Left inset, passed through Utility.toDp, added to every computed indent and to the x of
     * guide lines that have no start view.
     */
    public final int viewBorderPadding = 15;
    public boolean addPadding = true;

    /**
     * lastview is the view most recently added for an earlier step, used as the start or end of
     * guide lines and as the link of dividers; firstview is the first view produced and anchors
     * guide lines with no start view.
     */
    public View lastview, firstview;
    /**
     * Lines opened but not yet ended while parseSteps walks the steps; lining tells whether the
     * current step's indent already has one, and active_line_index is only a loop cursor.
     */
    public ArrayList<com.lanvivo.Algemator.Line> active_lines;
    public boolean lining;
    public int active_line_index;

    /**
     * Base spacing unit, passed through Utility.toDp: multiplied by a step's indent for its left
     * margin and used alone for most margins.
     */
    public static final int padding = 10;
    /**
     * These text sizes are applied in sp; mathSize goes to LatexLabel.setFontSize instead.
     */
    public static int subtitleSize = 15;
    public static int groupTitleSize = 15;
    public static int editableSize = 15;
    public static int titleSize = 28;
    public static int titleSubtitleSize = 14;
    public static int focusIndicatorSize = 15;
    public static int boundTextSize = 17;
    public static int textSize = 12;
    public static int mathSize = 22;
    public static int focusIndicatorOffset = 4;
    public static float stepTextAlpha = 0.5f;
    public static int titleDividerWidth = 70;
    public static float focusIndicatorAlpha = 1f;

    // Metrics:
    public static int show_optionals_from_detailing = 2;
    /**
     * show_options must exceed these thresholds: more than 2 to show optional items, more than 3
     * to show formulas with their changes.
     */
    public static int show_changes_from_detailing = 3;

    public static final int spacer_height = 30;
    /**
     * Extra gap, through Utility.toDp, added below a formula when another visible step follows;
     * also the height of the blank view placed after a group's last item.
     */
    public static final int extra_inter_step_padding = 20;
    public final int titlePadding = 10;
    public boolean inFocus = false;
    /**
     * The Text step whose formula was held back so that the following optional step can show it;
     * cleared when that optional step's label takes it as correspondent_step.
     */
    public OutputItem inGroupFocusStep = null;

    /**
     * One entry per uncompleted top-level step group, holding its header view and, once all of the
     * group's items have been emitted, the last view they produced.
     */
    public ArrayList<TopLevelStepGroupBackgroundMetadata> topLevelStepGroupBackgrounds = new ArrayList<>();

    /**
     * Sizes the view to at least the screen width of the Activity's default display and stacks
     * children vertically; the cast of getContext() to Activity fails for any other Context.
     */
    public OutputView(Context c, ReuseButton.ReuseButtonDelegate _reuseDelegate, WatchAnAdOption.WatchAnAdOptionDelegate _watchAnAdOptionDelegate) {
        super(c);

        reuseButtonDelegate = _reuseDelegate;
        watchAnAdOptionDelegate = _watchAnAdOptionDelegate;

        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pars.gravity = Gravity.LEFT;
        pars.weight = 1f;
        // Take at least the full screen width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        setMinimumWidth(width);
        setLayoutParams(pars);
        setOrientation(VERTICAL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Dividers are sized to their linked views on each draw, after layout has given those
        // views their positions.
        super.onDraw(canvas);

        // Size all the dividers to their links:
        for(Divider div : dividers) { div.sizeToLink(); }
        for(Divider div : optional_dividers) { div.sizeToLink(); }

        stepGroupBackground_paint.setStyle(Paint.Style.FILL);
        for(TopLevelStepGroupBackgroundMetadata bg : topLevelStepGroupBackgrounds) {
            bg.getEnd();
        }

        // The alpha is set after updateColorsForTheme's setColor, so lines are drawn at alpha 120
        // whatever alpha the theme color carries.
        if (line_paint != null) {
            line_paint.setStrokeWidth(Utility.toDp(getContext(), 1));
            line_paint.setStyle(Paint.Style.STROKE);
            line_paint.setAlpha(120);
            // Half of StepGroupView.indicatorSize, so lines from a group header start that far
            // right of the header's left edge.
            int indicatorOffs = (int) Utility.toDp(getContext(), com.lanvivo.Algemator.StepGroupView.indicatorSize) / 2;
            for (com.lanvivo.Algemator.Line line : lines) {
                if (line.end == null) { continue; }

                // Lines starting at a step group begin at its indicator.
                int startOff = 0;
                if (line.start != null && line.start instanceof StepGroupView) {
                    startOff = indicatorOffs;
                }
                // A line with no start view begins at the first view's top, at x = border inset +
                // indent * padding; for example, indent 2 gives toDp(15) + toDp(20).
                float startX = 0;
                float startY = 0;
                if (line.start != null) {
                    startX = line.start.getX() + startOff;
                    startY = line.start.getTop() + line.start.getHeight();
                } else if (firstview != null) {
                    // No start view: begin at the first view.
                    startX = ((int)Utility.toDp(getContext(), viewBorderPadding)) + Utility.toDp(getContext(), line.padding * padding);
                    startY = firstview.getTop();
                } else {
                    continue;
                }
                // A vertical stroke from the bottom of the start view, or the top of the first
                // view, down to the bottom of the end view.
                canvas.drawLine(startX, startY, startX, line.end.getTop() + line.end.getHeight(), line_paint);
            }
        }
    }

    /**
     * Both paints are recreated by each updateColorsForTheme call; line_paint stays null until
     * then, and onDraw skips lines while it is.
     */
    public Paint line_paint = null;
    public Paint stepGroupBackground_paint = null;

    /**
     * Rebuilds all children from displaySteps. Items come from displaySteps at index i or, while a
     * group is open, from the front of stepStack. stepGroupDepthStack counts how many pushed items
     * of each open group are left, which tells when a group's last item is reached.
     */
    public void parseSteps() {
        OutputItem step = null, next, prev = null;
        // Regrouping runs before normalize, and the result is stored back, so the rebuilt view and
        // any later call both see the regrouped items.
        displaySteps = OutputItem.normalize(convertFocusStepsToStepgroups(displaySteps));
        lastview = null;
        firstview = null;
        // Old views are discarded and the per-kind lists below refilled, so each call rebuilds
        // from scratch instead of updating views in place.
        removeAllViews();
        mathLabels = new ArrayList<>();
        stepGroups = new ArrayList<>();
        labels = new ArrayList<>();
        tlabels = new ArrayList<>();
        tsublabels = new ArrayList<>();
        tsubdividers = new ArrayList<>();
        dividers = new ArrayList<>();
        optional_dividers = new ArrayList<>();
        lines = new ArrayList<>();
        errors = new ArrayList<>();
        results = new ArrayList<>();
        calcresults = new ArrayList<>();
        editable_labels = new ArrayList<>();
        edit_buttons = new ArrayList<>();
        subtitles = new ArrayList<>();
        spacers = new ArrayList<>();

        // Never added to the layout; used only for calculateBounds when measuring label, hint and
        // prefix widths at mathSize.
        LatexLabel math = new LatexLabel(getContext());
        math.setFontSize(mathSize);
        int leftPadding = ((int) Utility.toDp(getContext(), viewBorderPadding));

        ArrayList<OutputItem> stepStack = new ArrayList<>();
        active_lines = new ArrayList<>();
        lining = false;
        int i = 0;
        // Set when the current item is the last one emitted for a group; a blank gap then follows
        // it if something visible comes next.
        boolean lastRemoved = false;
        topLevelStepGroupBackgrounds = new ArrayList<>();

        // One counter per pushed batch of group items, counting down as items are taken from
        // stepStack; the innermost batch is the last entry.
        ArrayList<Integer> stepGroupDepthStack = new ArrayList<>();

        // The completed group whose results are shown: the first handles the next result label,
        // the second stays set until the top-level group ends.
        StepWithSubsteps stepGroupParent = null;
        StepWithSubsteps currentHighlightedGroupParent = null;

        // Set while a text step waits to be shown through the optional step after it.
        boolean focusStepPending = false;

        // Runs while top-level items remain or group items are pending; each pass handles one
        // item.
        while ((i < displaySteps.size()) || (!stepStack.isEmpty())) {
            boolean nextTopLevelGroupStarting = false;
            if (!stepStack.isEmpty()) {
                // Remove this item.
                prev = step;
                // Taking from the front makes the walk depth-first, because a group's items are
                // inserted at the front when its header is handled.
                step = stepStack.get(0);
                stepStack.remove(0);
                stepGroupDepthStack.set(stepGroupDepthStack.size() - 1, stepGroupDepthStack.get(stepGroupDepthStack.size() - 1) - 1);
                // When a batch runs out, this step is its group's last item, and lastRemoved asks
                // for a gap after it unless the step is itself a group header whose own items
                // follow. For example, a group with substeps A and B pushes 2; taking A leaves 1,
                // and taking B reaches 0 and sets lastRemoved.
                if (stepGroupDepthStack.get(stepGroupDepthStack.size() - 1) == 0) {
                    stepGroupDepthStack.remove(stepGroupDepthStack.size() - 1);
                    lastRemoved = !(step instanceof StepWithSubsteps);
                } else {
                    lastRemoved = false;
                }
                if (stepStack.isEmpty()) {
                    // No more substeps to append: end the open top-level group background after this step.
                    if (!topLevelStepGroupBackgrounds.isEmpty()) {
                        // If the fetched background entry has no end yet, this step finishes its
                        // top-level group: the highlight parent is cleared, and the end is
                        // recorded further below, once this step's view has been added.
                        TopLevelStepGroupBackgroundMetadata topLevelBgMetadata = (TopLevelStepGroupBackgroundMetadata) TextBuilders.getAtOffset(topLevelStepGroupBackgrounds, -1);
                        if (topLevelBgMetadata.getEnd() == null) {
                            currentHighlightedGroupParent = null;
                            nextTopLevelGroupStarting = true;
                        }
                    }
                }
            } else {
                // Top-level path: i is not advanced here but at the end of the pass, and only when
                // no group items are pending.
                prev = step;
                step = displaySteps.get(i);
                lastRemoved = false;
            }

            // next is the item taken on the following pass; after a group's last item it falls
            // back to the next top-level item.
            if (stepStack.isEmpty()) {
                if ((i < (displaySteps.size() - 1))) {
                    next = displaySteps.get(i + 1);
                } else {
                    next = null;
                }
            } else {
                next = stepStack.get(0);
            }

            // noNext holds when nothing visible follows: no item, a spacer, an empty Result with
            // neither content nor fallback, or any item with empty text. Either it or lastRemoved
            // suppresses the extra gap below formulas.
            boolean noNext = ((next == null) || (next.itemType == StepType.Spacer) ||
                                (next.itemType == StepType.SubSpacer) || (next.itemType == StepType.Result && next.content == null && next.fallbackText == null) ||
                                (next.getText().isEmpty())
                    );
            boolean addBigPadding = (!lastRemoved) && (!noNext);

            // Left margin in pixels: indent * padding through Utility.toDp, plus the border inset;
            // for example, indent 2 gives toDp(20) + toDp(15). A label widens it by the label's
            // rendered width, and a hint narrows it by the hint's width.
            int depth = (int) Utility.toDp(getContext(), (step.indent * padding)) + leftPadding;
            if ((step.label != null) && (!step.label.isEmpty())) {
                int w1 = math.calculateBounds(LatexParser.parse(step.label), false, math.getPaint()).width();
                depth = depth + w1;
            }
            if ((step.hint != null) && (!step.hint.isEmpty())) {
                int w1 = math.calculateBounds(LatexParser.parse(step.hint), false, math.getPaint()).width();
                depth = depth - w1;
            }
            // For a collapsed step with a prefix, the margin moves left by the prefix's rendered
            // width (w1 - w2), so the content after the prefix lines up with unprefixed steps at
            // the same indent. A relation with an '=' prefix is measured without it, giving no
            // shift, just as it is rendered.
            if ((!step.prefix.equals("") && step.collapsed) &&
                        (step.content != null)) {
                try {
                    int w1 = math.calculateBounds(LatexParser.parse(((step.content instanceof RelationNode) && (step.prefix.equals("=")) ? "" : step.prefix) + step.content.formatLatex(false) + step.suffix), false, math.getPaint()).width(); // can choke.
                    int w2 = math.calculateBounds(LatexParser.parse(step.content.formatLatex(false) + step.suffix), false, math.getPaint()).width(); // can choke.
                    depth = depth - (w1 - w2);
                } catch (Exception E) {
                    // Pass.
                }
            }

            // Optional text and optional dividers count as shown only above detail 2 and with
            // non-empty text; only shown items may open a guide line.
            boolean doShowItem = ((step.itemType != StepType.OptionalDivider) && (step.itemType != StepType.OptionalText)) ||
                            ((show_options > show_optionals_from_detailing) && (step.getText().length() != 0));

            // A guide line is tied to the indent value it was opened at; lining tells whether one
            // already runs at this step's indent.
            lining = false;
            for (com.lanvivo.Algemator.Line line: active_lines) {
                if (line.padding == step.indent) {
                    // A line is already active in this area.
                    lining = true;
                    break;
                }
            }

            // Only even, positive indents open a line, starting below lastview, the view of the
            // previous step; any other step ends all lines deeper than itself at lastview. For
            // indents 0, 2, 2, 0: the first 2 opens a line under the indent-0 view, the second 2
            // finds it active, and the final 0 closes it at the second indent-2 view.
            if ((step.indent > 0) && ((step.indent % 2) == 0) && doShowItem && (!(lining))) {
                // If it doesn't exist yet... create a line.
                active_lines.add(new com.lanvivo.Algemator.Line(step.indent, lastview, null));
            } else {
                // Terminate the active lines that are deeper than this step.
                for (active_line_index = 0; active_line_index < active_lines.size(); ) {
                    if (active_lines.get(active_line_index).padding > step.indent) {
                        lines.add(new com.lanvivo.Algemator.Line(step.indent, active_lines.get(active_line_index).start, lastview));
                        active_lines.remove(active_line_index);
                    } else {
                        active_line_index++;
                    }
                }
            }

            // Group header: its view comes first, then either its results (when completed and
            // results exist) or its substeps (when not completed). These go in at the front of
            // stepStack, so they are emitted right after the header.
            if (step instanceof StepWithSubsteps) {
                StepWithSubsteps stepWithSubsteps = (StepWithSubsteps)step;

                StepGroupView stepGroupView = new StepGroupView(getContext(), stepWithSubsteps);
                LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pars.leftMargin = depth;
                pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                stepGroupView.setLayoutParams(pars);

                // An empty stack means this header is at top level; only uncompleted headers,
                // whose substeps are shown, get a background entry with an open end.
                if (stepStack.isEmpty()) {
                    // An uncompleted top-level group gets a background.
                    if (!stepWithSubsteps.getCompleted()) {
                        topLevelStepGroupBackgrounds.add(new TopLevelStepGroupBackgroundMetadata(stepGroupView, null));
                    }
                }

                lastview = stepGroupView;
                addView(stepGroupView);

                stepGroups.add(stepGroupView);
                // Every touch event is consumed; only lifting the finger toggles the group.
                stepGroupView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getActionMasked();
                        if (action == MotionEvent.ACTION_UP) {
                            groupClicked(view);
                        }
                        return true;
                    }
                });

                // The group becomes the highlight parent: formulas drawn while it is set reopen it
                // when tapped, and the first formula drawn takes it as correspondent_step through
                // stepGroupParent.
                if (!((StepWithSubsteps) step).results.isEmpty() && ((StepWithSubsteps) step).getCompleted()) {
                    // Push the results of a completed group onto the stack.
                    ArrayList<OutputItem> result_part = ((StepWithSubsteps) step).getResults(true);
                    stepStack.addAll(0, result_part);
                    // An empty batch pushes no counter, since no item would count it down.
                    if (!result_part.isEmpty()) {
                        stepGroupDepthStack.add(result_part.size());
                    }
                    currentHighlightedGroupParent = stepWithSubsteps;
                    stepGroupParent = currentHighlightedGroupParent;
                }
                if (!((StepWithSubsteps) step).getCompleted()) {
                    // Push the substeps of an uncompleted group onto the stack.
                    ArrayList<OutputItem> substep_part = ((StepWithSubsteps) step).getSubsteps(true);
                    stepStack.addAll(0, substep_part);
                    if (!substep_part.isEmpty()) {
                        stepGroupDepthStack.add(substep_part.size());
                    }
                }
                // A completed group without results emits nothing after its header, so the header
                // is treated as its group's last item and gets the gap after it.
                if ((((StepWithSubsteps)step).getCompleted() && ((StepWithSubsteps) step).results.isEmpty())) {
                    lastRemoved = true;
                }
            } else {
                // The top margin is dropped after a final result or error card, and the bottom
                // margin of twice padding appears only when something other than such a card
                // follows; SubSpacer below differs only in produceLayoutParams(true).
                if (step.itemType == StepType.Spacer) {
                    Spacer spacer = new Spacer(getContext());

                    OutputItem actualNext;
                    if (stepStack.size() > 0) {
                        actualNext = stepStack.get(0);
                    } else if (i < displaySteps.size() - 1) {
                        actualNext = displaySteps.get(i + 1);
                    } else {
                        actualNext = null;
                    }

                    LinearLayout.LayoutParams pars = spacer.produceLayoutParams(false);
                    pars.topMargin = (prev != null && (prev.itemType == StepType.FinalResult || prev.itemType == StepType.Error) ? 0 : (int) Utility.toDp(getContext(), padding));
                    pars.bottomMargin = actualNext != null && (actualNext.itemType != StepType.FinalResult && actualNext.itemType != StepType.Error) ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics()) * 2 : 0;
                    spacer.setLayoutParams(pars);

                    lastview = spacer;
                    addView(spacer);

                    spacers.add(spacer);
                }

                if (step.itemType == StepType.SubSpacer) {
                    Spacer spacer = new Spacer(getContext());

                    OutputItem actualNext;
                    if (stepStack.size() > 0) {
                        actualNext = stepStack.get(0);
                    } else if (i < displaySteps.size() - 1) {
                        actualNext = displaySteps.get(i + 1);
                    } else {
                        actualNext = null;
                    }

                    LinearLayout.LayoutParams pars = spacer.produceLayoutParams(true);
                    pars.topMargin = (prev != null && (prev.itemType == StepType.FinalResult || prev.itemType == StepType.Error) ? 0 : (int) Utility.toDp(getContext(), padding));
                    pars.bottomMargin = actualNext != null && (actualNext.itemType != StepType.FinalResult && actualNext.itemType != StepType.Error) ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics()) * 2 : 0;
                    spacer.setLayoutParams(pars);

                    lastview = spacer;
                    addView(spacer);

                    spacers.add(spacer);
                }

                // Errors and final results share the FinalLabel card layout, with a bold title and
                // a formula; the concrete subclass decides which colors updateColorsForTheme
                // applies.
                if ((step.itemType == StepType.Error) || (step.itemType == StepType.FinalResult)) {
                    final FinalLabel finLabel;
                    if (step.itemType == StepType.Error) {
                        finLabel = new ErrorLabel(getContext());
                        errors.add((ErrorLabel) finLabel);
                    } else {
                        finLabel = new ResultLabel(getContext());
                        calcresults.add((ResultLabel) finLabel);
                    }

                    finLabel.title.setText(step.getText());
                    finLabel.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize);
                    finLabel.title.setTypeface(finLabel.title.getTypeface(), Typeface.BOLD);
                    if (step.content != null) {
                        // A relation already holds its own '=', so an '=' prefix is dropped to
                        // avoid doubling it.
                        String pref = ((step.content instanceof RelationNode) && (step.prefix.equals("=")) ? "" : step.prefix);
                        try {
                            // Add the approximated value of constant final results:
                            String expr = step.content.formatLatex(false);
                            // Constant final results without a suffix get their decimal value
                            // appended. The value goes through MathUtils.roundToSignificant at
                            // Settings3.instance.precision only to pick the sign: '\approx' if
                            // rounding changed it, as for one third, and '=' if not, as for 0.5.
                            // The number shown is MathUtils.toDisplayString of the unrounded
                            // value.
                            if (step.content.isConstant() && step.suffix.equals("") && (step.itemType == StepType.FinalResult)) {
                                ExpressionDoubleFlag approx = step.content.toTerm(true);
                                if (approx.flag && (approx.value != null)) {
                                    Double rounded = MathUtils.roundToSignificant(approx.value, Settings3.instance.precision, true);
                                    expr = expr + (rounded.doubleValue() != approx.value ? "\\approx" : "=") + MathUtils.toDisplayString(approx.value);
                                }
                            }
                            // If formatting or evaluation throws, the exception is swallowed and
                            // the card's formula stays unset.
                            finLabel.setLatex(pref + expr + step.suffix);
                        } catch (Exception E) {
                            // Pass.
                        }
                    } else {
                        if (step.fallbackText != null) {
                            // Take the fallback text:
                            finLabel.setLatex(step.prefix + step.fallbackText + step.suffix);
                        } else {
                            // Neither content nor fallback, so only the title shows.
                            finLabel.math.setVisibility(GONE);
                        }
                    }
                    finLabel.math.setFontSize(mathSize);
                    // The formula view gets its measured LaTeX bounds as its exact width and
                    // height.
                    Rect bounds = finLabel.math.calculateBounds(LatexParser.parse(finLabel.math.getLatex()), false, finLabel.math.getPaint());
                    int width = bounds.width();
                    int height = bounds.height();
                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(width, height);
                    pars.leftMargin = depth;
                    pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                    finLabel.math.setLayoutParams(pars);

                    // The card spans the full width; at indent 0 it starts at the parent's edge
                    // instead of the computed depth.
                    LayoutParams layPars = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layPars.leftMargin = (step.indent == 0 ? 0 : depth);
                    layPars.topMargin = prev != null && (prev.itemType == StepType.Spacer || prev.itemType == StepType.SubSpacer) ? 0 : (int) Utility.toDp(getContext(), padding);
                    // The very last item overall takes weight 1 and no bottom margin, so it
                    // stretches over the remaining height; otherwise its bottom margin is dropped
                    // before a spacer, which supplies its own.
                    if (i == displaySteps.size() - 1 && stepStack.isEmpty()) {
                        layPars.weight = 1f;
                        layPars.bottomMargin = 0;
                    } else {
                        OutputItem after;
                        if (stepStack.size() > 0) {
                            after = stepStack.get(0);
                        } else if (i < displaySteps.size() - 1) {
                            after = displaySteps.get(i + 1);
                        } else {
                            after = null;
                        }
                        layPars.bottomMargin = after.itemType == StepType.Spacer || after.itemType == StepType.SubSpacer ? 0 : (int) Utility.toDp(getContext(), padding);
                    }
                    finLabel.setLayoutParams(layPars);
                    addView(finLabel);
                    if (showReuseButtons && (step.content != null) &&
                                (step.itemType == StepType.FinalResult)) {
                        // Only final results get a reuse button here, and it is attached inside
                        // the card instead of being added as a separate child.
                        ReuseButton finalResultReuseButton = new ReuseButton(getContext(), step.content, new View[]{finLabel.math}, reuseButtonDelegate, true);
                        reuseButtons.add(finalResultReuseButton);
                        finLabel.addReuseButton(finalResultReuseButton);
                    }
                    lastview = finLabel;
                }

                // Text captions appear from detail 2 up, dimmed to stepTextAlpha. A caption that
                // has a formula to follow gets half the bottom margin, keeping the two close; the
                // formula itself comes from the shared block further below.
                if ((step.itemType == StepType.Text) && (show_options > 1) && (step.getText().length() != 0)) {
                    LinearLayout row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pars.gravity = Gravity.LEFT;
                    pars.leftMargin = depth;
                    pars.bottomMargin = (step.content == null) && (step.fallbackText == null) ? (int) Utility.toDp(getContext(), padding) : ((int) Utility.toDp(getContext(), padding) / 2);
                    row.setLayoutParams(pars);

                    TextLabel label = new TextLabel(getContext());
                    label.setText(step.getText());
                    label.setAlpha(stepTextAlpha);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    label.setLayoutParams(pars);

                    row.addView(label);
                    lastview = row;
                    addView(row);
                    labels.add(label);
                }

                // Unlike Text, WrappingText is neither dimmed nor tied to detail. The row gets the
                // full screen width minus its indent and one padding, and the label, at width 0
                // and weight 1, fills it so long text wraps.
                if (step.itemType == StepType.WrappingText) {
                    if (step.getText().length() != 0) {
                        LinearLayout row = new LinearLayout(getContext());
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(Resources.getSystem().getDisplayMetrics().widthPixels - depth - ((int) Utility.toDp(getContext(), padding)), ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.gravity = Gravity.LEFT;
                        pars.leftMargin = depth;
                        pars.bottomMargin = (step.content == null) && (step.fallbackText == null) ? (int) Utility.toDp(getContext(), padding) : ((int) Utility.toDp(getContext(), padding) / 2);
                        row.setLayoutParams(pars);

                        pars = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.weight = 1;
                        TextLabel label = new TextLabel(getContext());
                        label.setText(step.getText());
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        label.setLayoutParams(pars);

                        row.addView(label);
                        lastview = row;
                        addView(row);
                        labels.add(label);
                    }
                }

                // The ad option is recreated on every rebuild. tryToArm runs only when no button
                // existed before, the first time one is built in this view, while an earlier
                // armAdButton call makes every later copy armed.
                if (step.itemType == StepType.WatchAnAdOption) {
                    boolean buttonIsTurnedOn = false;
                    if (watchAnAdButton == null) {
                        buttonIsTurnedOn = true;
                    }
                    watchAnAdButton = new WatchAnAdOption(getContext());
                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pars.leftMargin = depth;
                    watchAnAdButton.setLayoutParams(pars);
                    watchAnAdButton.delegate = watchAnAdOptionDelegate;
                    if (adButtonArmed) {
                        watchAnAdButton.arm();
                    }
                    if (buttonIsTurnedOn) {
                        watchAnAdButton.tryToArm();
                    }
                    lastview = watchAnAdButton;
                    addView(lastview);
                }

                // Bold subtitle text; the label keeps its step in correspondent_step.
                if (step.itemType == StepType.Subtitle) {
                    if (step.getText().length() != 0) {
                        TextLabel label = new TextLabel(getContext());
                        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.leftMargin = depth;
                        pars.bottomMargin =
                                (step.content == null) && (step.fallbackText == null) ? ((int) Utility.toDp(getContext(), padding)) :
                                        ((int) Utility.toDp(getContext(), padding) / 2);
                        label.setLayoutParams(pars);
                        label.setText(step.getText());
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize);
                        label.setTypeface(label.getTypeface(), Typeface.BOLD);
                        label.correspondent_step = step;
                        lastview = label;
                        addView(lastview);

                        subtitles.add(label);
                    }
                }

                // Result captions are bold and, in updateColorsForTheme, take the theme color, at
                // any detail level.
                if (step.itemType == StepType.Result) {
                    if (step.getText().length() != 0) {
                        TextView label = new TextView(getContext());
                        label.setText(step.getText());
                        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.leftMargin = depth;
                        pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                        label.setLayoutParams(pars);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize);
                        label.setTypeface(label.getTypeface(), Typeface.BOLD);
                        lastview = label;
                        addView(lastview);

                        results.add(label);
                    }
                }

                // Optional captions need detail above 2; their formula is handled separately
                // further below.
                if (step.itemType == StepType.OptionalText) {
                    if ((show_options > show_optionals_from_detailing) && (step.getText().length() != 0)) {
                        TextLabel label = new TextLabel(getContext());
                        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.leftMargin = depth;
                        pars.bottomMargin = (step.content == null) && (step.fallbackText == null) ? (int) Utility.toDp(getContext(), padding) : ((int) Utility.toDp(getContext(), padding) / 2);
                        label.setLayoutParams(pars);
                        label.setText(step.getText());
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        label.setAlpha(stepTextAlpha);
                        lastview = label;
                        addView(lastview);

                        labels.add(label);
                    }
                }

                // A title produces three views: a fixed localized heading from resources at
                // titleSize, the step's text at titleSubtitleSize, and a rule titleDividerWidth
                // wide and 1 high at alpha 0.2. Only the text view becomes lastview, so guide
                // lines and dividers link to it rather than to the rule.
                if (step.itemType == StepType.Title) {
                    if (step.getText().length() != 0) {
                        TextView labelTitle = new TextView(getContext());
                        LinearLayout.LayoutParams parsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        parsTitle.leftMargin = depth;
                        parsTitle.topMargin = (int) Utility.toDp(getContext(), padding);
                        parsTitle.bottomMargin = (int) Utility.toDp(getContext(), padding);
                        labelTitle.setLayoutParams(parsTitle);
                        labelTitle.setText(AppLocalizationUtil.getString(getResources(), R.string.outputcontroller_31));
                        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
                        labelTitle.setTypeface(labelTitle.getTypeface(), Typeface.BOLD);
                        addView(labelTitle);

                        tlabels.add(labelTitle);

                        TextView label = new TextView(getContext());
                        parsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        parsTitle.leftMargin = depth;
                        parsTitle.bottomMargin = (int) Utility.toDp(getContext(), padding);
                        label.setLayoutParams(parsTitle);
                        label.setText(step.getText());
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSubtitleSize);
                        label.setTypeface(label.getTypeface(), Typeface.NORMAL);
                        lastview = label;
                        addView(lastview);

                        tsublabels.add(label);

                        View labelSubDivider = new View(getContext());
                        int width = (int) Utility.toDp(getContext(), titleDividerWidth);
                        int height = (int) Utility.toDp(getContext(), 1);
                        LinearLayout.LayoutParams lpars = new LinearLayout.LayoutParams(width, height);
                        lpars.leftMargin = depth;
                        lpars.bottomMargin = (int) Utility.toDp(getContext(), titlePadding * 2);
                        labelSubDivider.setLayoutParams(lpars);
                        labelSubDivider.setAlpha(0.2f);
                        addView(labelSubDivider);

                        tsubdividers.add(labelSubDivider);
                    }
                }

                // Editable math may carry a task as text with no formula. If that text holds a
                // backslash, caret, underscore or brace, taskLatex turns it into one LaTeX string
                // that is shown as the formula, and the plain text label is skipped.
                if (step.itemType == StepType.EditableMath) {
                    // A task with the inputs' LaTeX in its text is drawn as a formula, its words as text.
                    String task = step.content == null && step.fallbackText == null && step.getText().matches("(?s).*[\\\\^_{}].*") ? taskLatex(step.getText()) : null;
                    if (step.getText().length() != 0 && task == null) {
                        TextView label = new TextView(getContext());
                        LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pars.leftMargin = depth;
                        pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                        label.setLayoutParams(pars);
                        label.setText(step.getText());
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, editableSize);
                        label.setTypeface(label.getTypeface(), Typeface.BOLD);

                        lastview = label;
                        addView(lastview);
                        editable_labels.add(label);
                    }

                    // One try block covers building the row; a failure discards the rest silently,
                    // leaving whatever was already added.
                    if (step.content != null || step.fallbackText != null || task != null) {
                        try {
                            LinearLayout row = new LinearLayout(getContext());
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER_VERTICAL);
                            LinearLayout.LayoutParams rpars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rpars.gravity = Gravity.LEFT;
                            rpars.leftMargin = depth;
                            rpars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                            row.setLayoutParams(rpars);

                            LatexLabel latexLabel = new LatexLabel(getContext());
                            if (step.content != null) {
                                String pref = ((step.content instanceof RelationNode) && (step.prefix.equals("=")) ? "" : step.prefix);
                                try {
                                    MathNode content = step.content;
                                    String expr = content.formatLatex(false);
                                    // For a constant without a suffix, toTerm(false) gives a
                                    // simplified form, appended after '=' only when it differs
                                    // from the content. toTerm(true) on that form gives the
                                    // decimal, appended only when its expression differs again;
                                    // '\approx ' is used when MathUtils.roundTo at the configured
                                    // precision changes the value. The result reads original =
                                    // simplified, then '=' or '\approx ' and the decimal.
                                    if (content.isConstant() && step.suffix.equals("")) {
                                        ExpressionDoubleFlag approx = content.toTerm(false);
                                        if (!approx.expression.matches(content)) {
                                            // The expressions do not match: show the simplified one too.
                                            content = approx.expression;
                                            expr = expr + "=" + content.formatLatex(false);
                                        }
                                        // Then add the decimal value:
                                        approx = content.toTerm(true);
                                        if ((approx.value != null) && ((!approx.expression.matches(content)))) {
                                            expr = expr + (approx.value.doubleValue() != MathUtils.roundTo(approx.value, Settings3.instance.precision) ? "\\approx " : "=")
                                            + MathUtils.toDisplayString(approx.value);
                                        }
                                    }
                                    latexLabel.setLatex(pref + expr + step.suffix);
                                } catch (Exception E) {
                                    // Pass.
                                }
                            } else if (step.fallbackText != null) {
                                // Take the fallback text:
                                latexLabel.setLatex(step.prefix + step.fallbackText + step.suffix);
                            } else {
                                // The taskLatex string, used with no prefix or suffix.
                                latexLabel.setLatex(task);
                            }
                            latexLabel.setFontSize(mathSize);
                            // The measured bounds size the label exactly, while the row carries
                            // the indent and spacing.
                            Rect bounds = latexLabel.calculateBounds(LatexParser.parse(latexLabel.getLatex()), false, latexLabel.getPaint());
                            int width = bounds.width();
                            int height = bounds.height();
                            LinearLayout.LayoutParams lpars = new LinearLayout.LayoutParams(width, height);
                            latexLabel.setLayoutParams(lpars);

                            // lastview is the row, so dividers and guide lines link to the row
                            // rather than to the label inside it.
                            lastview = row;
                            row.addView(latexLabel);
                            mathLabels.add(latexLabel);

                            addView(row);

                            // The reuse button, built with depth, adds its own label view as a
                            // separate child right after the row.
                            if (showReuseButtons && (step.content != null)) {
                                ReuseButton buttonWrapper = new ReuseButton(getContext(), step.content, new View[]{row}, reuseButtonDelegate, depth, false);
                                reuseButtons.add(buttonWrapper);
                                addView(buttonWrapper.getLabel());
                            }
                        } catch (Exception E) {
                            // Pass.
                        }
                    }

                }

                // A shared formula block for Text, Title, Subtitle and Result steps with content
                // or a fallback, drawn below whatever caption their type produced above.
                if ((step.itemType == StepType.Text) || (step.itemType == StepType.Title) || (step.itemType == StepType.Subtitle) || (step.itemType == StepType.Result)) {
                    if ((step.content != null) || (step.fallbackText != null)) {
                        OutputItem actualNext;
                        if (stepStack.size() > 0) {
                            actualNext = stepStack.get(0);
                        } else if (i < displaySteps.size() - 1) {
                            actualNext = displaySteps.get(i + 1);
                        } else {
                            actualNext = null;
                        }

                        // A text step followed by a visible optional step at the same indent is shown through that step.
                        if ((actualNext != null) && (show_options <= show_optionals_from_detailing) &&
                                    (step.itemType == StepType.Text) && (actualNext.itemType == StepType.OptionalText) &&
                                    step.indent.equals(actualNext.indent) &&
                                    ((actualNext.content != null) || (actualNext.fallbackText != null)) &&
                                    !actualNext.hidden &&
                                    !step.hidden) {
                            // This formula is skipped: the step is remembered, and the pending
                            // flag tells the following optional step to show its formula in this
                            // one's place. This happens only at detail 2 or lower, when both steps
                            // are visible and share an indent.
                            inGroupFocusStep = step;
                            focusStepPending = true;
                        } else {
                            inGroupFocusStep = null;
                            try {
                                // Results with content get a reuse button, which then carries the
                                // extra gap instead of the formula.
                                boolean has_reuse_button = (showReuseButtons && ((step.content != null) && (step.itemType == StepType.Result)));

                                LatexLabel latexLabel = new LatexLabel(getContext());
                                if ((step.content != null)) {
                                    // Above detail 3 the formula shows its changes through
                                    // toLatex; otherwise it uses the plain formatLatex(false)
                                    // form.
                                    latexLabel.setLatex((step.content instanceof RelationNode ? (step.prefix.equals("=") ? "" : step.prefix) : step.prefix) + (show_options > show_changes_from_detailing ? step.content.toLatex() : step.content.formatLatex(false)) + step.suffix);
                                } else if (step.fallbackText != null) {
                                    latexLabel.setLatex(step.prefix + step.fallbackText + step.suffix);
                                }
                                latexLabel.setFontSize(mathSize);

                                Rect bounds = latexLabel.calculateBounds(LatexParser.parse(latexLabel.getLatex()), false, latexLabel.getPaint());
                                int width = bounds.width();
                                int height = bounds.height();
                                LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(width, height);
                                pars.leftMargin = depth;
                                // For example, with a visible step following, no reuse button and
                                // not a group's last item, the gap is toDp(10) + toDp(20);
                                // otherwise it is toDp(10).
                                pars.bottomMargin = (int) Utility.toDp(getContext(), padding) + (has_reuse_button || !addBigPadding ? 0 : (int) Utility.toDp(getContext(), extra_inter_step_padding));

                                // While a completed group's results are being emitted, a tap on
                                // the formula goes to mathClicked, which reopens a group only if
                                // correspondent_step, assigned just below, holds a group at the
                                // time of the tap.
                                if (currentHighlightedGroupParent != null) {
                                    latexLabel.correspondent_step = currentHighlightedGroupParent;
                                    latexLabel.setOnTouchListener(new OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            int action = motionEvent.getActionMasked();
                                            if (action == MotionEvent.ACTION_UP) {
                                                mathClicked(view);
                                            }
                                            return true;
                                        }
                                    });
                                }
                                latexLabel.setLayoutParams(pars);

                                // The first formula after a completed group header takes the group
                                // as its step and clears stepGroupParent; later formulas take
                                // their own step when its text is non-empty, and no step
                                // otherwise.
                                if (stepGroupParent != null) {
                                    latexLabel.correspondent_step = stepGroupParent;
                                    stepGroupParent = null;
                                } else if (!step.getText().isEmpty()) {
                                    latexLabel.correspondent_step = step;
                                }
                                lastview = latexLabel;
                                addView(latexLabel);
                                mathLabels.add(latexLabel);

                                if (has_reuse_button) {
                                    ReuseButton finalResultReuseButton = new ReuseButton(getContext(), step.content, new View[]{latexLabel}, reuseButtonDelegate, depth, false);
                                    reuseButtons.add(finalResultReuseButton);
                                    addView(finalResultReuseButton.getLabel());
                                    // The extra gap moves from the formula to the button below it.
                                    LinearLayout.LayoutParams bpars = (LinearLayout.LayoutParams) finalResultReuseButton.getLabel().getLayoutParams();
                                    bpars.bottomMargin += addBigPadding ? (int)Utility.toDp(getContext(), extra_inter_step_padding) : 0;
                                }
                            } catch (Exception E) {
                                // Pass.
                            }
                            // Drawing a Text formula here ends any pending hand-over to an
                            // optional step.
                            focusStepPending = false;
                        }
                    }
                }

                // Optional formula. With a hand-over pending, it shows only when the following
                // item is not another visible optional step, so in a run of visible optional steps
                // the last one shows, and with no following item it does not show. Without a
                // pending hand-over, it shows above detail 2.
                if ((step.itemType == StepType.OptionalText) && ((step.content != null) || (step.fallbackText != null))) {
                    boolean showStep;
                    if (focusStepPending) {
                        OutputItem actualNext;
                        if (stepStack.size() > 0) {
                            actualNext = stepStack.get(0);
                        } else if (i < displaySteps.size() - 1){
                            actualNext = displaySteps.get(i + 1);
                        } else {
                            actualNext = null;
                        }

                        // Shown when a step follows that is not a visible optional step.
                        boolean replacementExistsFurther = (actualNext != null) && (actualNext.itemType != StepType.OptionalText || actualNext.hidden);

                        showStep = replacementExistsFurther;
                    } else {
                        // Show inline.
                        showStep = show_options > show_optionals_from_detailing;
                    }

                    if (showStep) {
                        try {
                            LatexLabel latexLabel = new LatexLabel(getContext());
                            if ((step.content != null)) {
                                latexLabel.setLatex((step.content instanceof RelationNode ? (step.prefix.equals("=") ? "" : step.prefix) : step.prefix) + (show_options > show_changes_from_detailing? step.content.toLatex() : step.content.formatLatex(false)) + step.suffix);
                            } else if (step.fallbackText != null) {
                                latexLabel.setLatex(step.prefix + step.fallbackText + step.suffix);
                            }
                            latexLabel.setFontSize(mathSize);

                            Rect bounds = latexLabel.calculateBounds(LatexParser.parse(latexLabel.getLatex()), false, latexLabel.getPaint());
                            int width = bounds.width();
                            int height = bounds.height();

                            LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(width, height);
                            pars.leftMargin = depth;
                            pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                            latexLabel.setLayoutParams(pars);
                            // Which step the label belongs to, in order of priority: a pending
                            // group parent, then the held-back Text step (cleared here), then this
                            // step if its text is non-empty.
                            if (stepGroupParent != null) {
                                latexLabel.correspondent_step = stepGroupParent;
                                stepGroupParent = null;
                            } else if (inGroupFocusStep != null && !inGroupFocusStep.getText().isEmpty()) {
                                latexLabel.correspondent_step = inGroupFocusStep;
                                inGroupFocusStep = null;
                            } else if (!step.getText().isEmpty()) {
                                latexLabel.correspondent_step = step;
                            }
                            lastview = latexLabel;
                            addView(latexLabel);
                            mathLabels.add(latexLabel);
                        } catch (Exception E) {
                            // Pass.
                        }
                        // The hand-over ends only once an optional formula is actually shown.
                        focusStepPending = false;
                    }
                }
                // Dividers are one-line:
                if (step.itemType == StepType.Divider) {
                    // The divider is linked to the previous view and sized to it in onDraw through
                    // sizeToLink; its own bottomMargin field is set alongside the layout margin.
                    Divider div = new Divider(getContext());

                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                    div.setLayoutParams(pars);
                    div.link = lastview;
                    div.bottomMargin = (int) Utility.toDp(getContext(), padding);

                    lastview = div;
                    addView(div);

                    dividers.add(div);
                }
                // Optional dividers
                if ((step.itemType == StepType.OptionalDivider) && (show_options > show_optionals_from_detailing)) {
                    // Like a divider, but shown only above detail 2 and drawn at alpha 0.4.
                    Divider div = new Divider(getContext());

                    LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pars.bottomMargin = (int) Utility.toDp(getContext(), padding);
                    div.setLayoutParams(pars);
                    div.setAlpha(0.4f);
                    div.link = lastview;
                    div.bottomMargin = (int) Utility.toDp(getContext(), padding);

                    lastview = div;
                    addView(div);

                    optional_dividers.add(div);
                }
            }

            // firstview stays null until some step has produced a view, then keeps that first
            // view.
            if (firstview == null) {
                firstview = lastview;
            }

            // MOVE ALONG
            if ((stepStack.isEmpty())) {
                // While group items are pending, i stays on the group's top-level index, so after
                // the last of them the walk moves to the next top-level item.
                i++;
            }

            // End the top-level group background at the last added view.
            if (nextTopLevelGroupStarting) {
                ((TopLevelStepGroupBackgroundMetadata)TextBuilders.getAtReverseOffset(topLevelStepGroupBackgrounds, 1)).setEnd(getChildAt(this.getChildCount() - 1));
            }

            // Extra space after the last step of a group.
            if (!noNext && (lastRemoved)) {
                // An invisible view, 1 wide and extra_inter_step_padding high, separates a group's
                // end from the item that follows; nothing is added at the very end or before a
                // spacer.
                View view = new View(getContext());
                view.setAlpha(0);
                view.setBackgroundColor(0);
                int vHeight = (int) Utility.toDp(getContext(), extra_inter_step_padding);
                view.setLayoutParams(new LinearLayoutCompat.LayoutParams(1, vHeight));
                addView(view);
            }
        }

        // Close the remaining lines at the last view.
        while (!active_lines.isEmpty()) {
            // Lines still open end at the last child, or at this view itself when no child was
            // added.
            lines.add(new com.lanvivo.Algemator.Line(active_lines.get(0).padding, active_lines.get(0).start, getChildCount() == 0 ? this : getChildAt(getChildCount() - 1)));
            active_lines.remove(0);
        }

        // Every child except spacers and final cards gets a right margin of one padding; those two
        // keep the margins they were given.
        for (int f = 0; f < getChildCount(); f++) {
            if ((getChildAt(f) instanceof Spacer) || (getChildAt(f) instanceof FinalLabel)) {
                continue;
            }
            if (getChildAt(f).getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LayoutParams layPars = (LayoutParams) getChildAt(f).getLayoutParams();
                layPars.rightMargin = (int) Utility.toDp(getContext(), padding);
                getChildAt(f).setLayoutParams(layPars);
            }
        }

        // Coloring runs last: it applies theme colors to the fresh views, creates the paints
        // onDraw uses, and re-renders formulas above detail 3.
        updateColorsForTheme();
    }

    /**
     * Collects the group that replaces a plain text step at any detail but 3: the run of hidden
     * OptionalText items directly above it (any other item restarts the run), the step, and the
     * visible OptionalText items at its indent directly below it, which are changed to Text in
     * place. For [H hidden, T, V1, V2, X] it gives H, T, V1, V2, with V1 and V2 now Text. Returns
     * an empty list when the step is not eligible or not in steps.
     */
    private ArrayList<OutputItem> focusStepsFor(OutputItem outputItem, ArrayList<OutputItem> steps) {
        StepType stepType = StepType.OptionalText;

        if (show_options != 3 && OutputItem.isPlainText(outputItem)) {
            ArrayList<OutputItem> group;
            OutputItem step;
            ArrayList<OutputItem> optionalsAbove;
            ArrayList<OutputItem> optionalsBelow;

            optionalsAbove = new ArrayList<>();
            step = null;
            optionalsBelow = new ArrayList<>();
            for (int i = 0; i < steps.size(); i++) {
                OutputItem optionalStep = steps.get(i);
                if (outputItem == optionalStep) {
                    step = optionalStep;
                    continue;
                } else {
                    if (step == null) {
                        if ((optionalStep.itemType == stepType) && optionalStep.hidden) {
                            optionalsAbove.add(optionalStep);
                            continue;
                        } else {
                            optionalsAbove = new ArrayList<>();
                            continue;
                        }
                    } else {
                        if ((optionalStep.itemType == stepType) && optionalStep.indent == step.indent && !optionalStep.hidden) {
                            // Visible optional steps below become plain text.
                            optionalStep.itemType = StepType.Text;
                            optionalsBelow.add(optionalStep);
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }
            group = new ArrayList<>();
            if (step != null) {
                group.addAll(OutputItem.applyDefaults(false, optionalsAbove));
                group.add(step);
                group.addAll(OutputItem.applyDefaults(false, optionalsBelow));
            }
            return group;
        }

        return new ArrayList<>();
    }

    /**
     * Turns steps that have focus steps next to them into step groups.
     */
    private ArrayList<OutputItem> convertFocusStepsToStepgroups(ArrayList<OutputItem> steps) {
        // Works on the given list in place and returns it. Groups are handled recursively, their
        // substeps replaced by a converted copy. For other steps with focus steps, the step and
        // its focus steps are removed and OutputItem.buildResult's output is inserted at the
        // lowest index they occupied.
        for (int i = 0; i < steps.size(); i++) {
            OutputItem step = steps.get(i);
            if (step instanceof StepWithSubsteps) {
                StepWithSubsteps dStep = (StepWithSubsteps)step;
                ArrayList<OutputItem> dSubsteps = convertFocusStepsToStepgroups(dStep.getSubsteps(false));
                dStep.substeps = dSubsteps == null ? null : new ArrayList<>(dSubsteps);
            } else if (hasFocusSteps(step, steps)) {
                ArrayList<OutputItem> focusSteps = focusStepsFor(step, steps);

                // Remove the focus steps and insert their group where the first of them was.
                int baseInsert = steps.size();
                // Members are removed from last to first, and baseInsert keeps the smallest index
                // seen, which is where the first member stood.
                for (int r = 0; r < focusSteps.size(); r++) {
                    int index = steps.indexOf(focusSteps.get(focusSteps.size() - 1 - r));
                    if (index != -1) {
                        steps.remove(index);
                        baseInsert = Math.min(baseInsert, index);
                    } else {
                        System.exit(0);
                    }
                }
                // After the insertion, i is set to baseInsert, and the loop's i++ moves on to
                // baseInsert + 1, so the first inserted item is not examined again.
                steps.addAll(baseInsert, OutputItem.buildResult(focusSteps, step.getText(), true, false, false, ResultMode.All, null, true));
                // Continue right after the insertion point.
                i = baseInsert;
            }
        }
        return steps;
    }

    /**
     * The task as LaTeX: each word with LaTeX in it, and the words up to where its braces,
     * environments and brackets close, as a formula, the words between as one text that keeps
     * the space after a formula.
     */
    private static String taskLatex(String text) {
        StringBuilder latex = new StringBuilder();
        // open counts braces, \begin and \left left unclosed across words, so words inside a
        // formula stay LaTeX even without special characters.
        int open = 0;
        for (String word : text.split(" ")) {
            // Plain words become \text{...} with a trailing space and, except at the very start, a
            // leading one.
            latex.append(open > 0 || word.matches(".*[\\\\^_{}].*") ? word + " " : "\\text{" + (latex.length() > 0 ? " " : "") + word + " }");
            // Splitting with limit -1 keeps trailing empty pieces, so each count of pieces is one
            // more than its number of matches, and the difference gives openers minus closers; for
            // example, '\frac{a' opens one and 'b}' closes it.
            open += word.split("\\{|\\\\begin|\\\\left", -1).length - word.split("}|\\\\end|\\\\right", -1).length;
        }
        // Adjacent text blocks are merged: 'Solve x^2 = 4 now' gives \text{Solve }x^2 \text{ = 4
        // now }.
        return latex.toString().replace(" }\\text{ ", " ");
    }

    /**
     * Tells whether a plain text step, at any detail but 3, has a hidden OptionalText directly
     * before it or a visible one directly after it, both at its indent. The search covers steps
     * and, depth-first, the substeps of groups; it returns false when the step is not found.
     */
    private boolean hasFocusSteps(OutputItem stepQuery, ArrayList<OutputItem> steps) {
        StepType stateQuery = StepType.OptionalText;
        if (show_options != 3 && OutputItem.isPlainText(stepQuery)) {
            // Query rest of path
            OutputItem previous_step = null;
            OutputItem step = null;
            OutputItem next_step = null;

            ArrayList<OutputItem> stepStack = new ArrayList<>();
            int i = 0;
            while ((i < steps.size()) || (!stepStack.isEmpty())) {
                // A top-level item looks ahead to the next top-level item; an item from a group
                // looks only within the remaining group items, so the last one has no next.
                if (stepStack.isEmpty()) {
                    previous_step = step;
                    step = steps.get(i);
                    if (i < steps.size() - 1) {
                        next_step = steps.get(i + 1);
                    } else {
                        next_step = null;
                    }
                    i++;
                } else {
                    previous_step = step;
                    step = stepStack.get(0);
                    stepStack.remove(0);
                    if (stepStack.isEmpty()) {
                        next_step = null;
                    } else {
                        next_step = stepStack.get(0);
                    }
                }
                // A group is never the queried step itself: its substeps go in front, and step is
                // cleared so the first substep sees no previous step.
                if (step instanceof StepWithSubsteps) {
                    ArrayList<OutputItem> dnextSteps = ((StepWithSubsteps) step).getSubsteps(true);
                    stepStack.addAll(0, dnextSteps);
                    // The first substep has no previous step.
                    step = null;
                    continue;
                }
                if ((stepQuery == step)) {
                    // Verify if there is a hidden step above or a visible one below
                    boolean hidden_above = previous_step != null && (previous_step.itemType == stateQuery && previous_step.hidden && previous_step.indent == step.indent);
                    boolean hidden_below = next_step != null && (next_step.itemType == stateQuery && !next_step.hidden && next_step.indent == step.indent);
                    return hidden_above || hidden_below;
                }
            }
        }
        return false;
    }

    /**
     * Toggles the tapped group. A completed group, which shows its results, is reset so its
     * substeps show, and every other group at the same indent is completed; an open group is
     * completed. The whole view is then rebuilt, since the visible items change.
     */
    private void groupClicked(View view) {
        if (view instanceof StepGroupView) {
            StepGroupView asGrp = (StepGroupView)view;
            boolean isCompleted = asGrp.group.getCompleted();

            if (isCompleted) {
                asGrp.group.reset();
                asGrp.updateForFoldingState();
                // Matching is by indent value across all group views, not only groups under the
                // same parent.
                for (StepGroupView grp : stepGroups) {
                    if (grp.group.indent.equals(asGrp.group.indent)) {
                        // Complete the other groups at the same indent.
                        if (grp.group != asGrp.group) {
                            grp.group.complete();
                            grp.updateForFoldingState();
                        }
                    }
                }
            } else {
                asGrp.group.complete();
                asGrp.updateForFoldingState();
            }

            parseSteps();
        }
    }

    /**
     * A tap on a formula tied to a group reopens that group and rebuilds; taps on formulas tied to
     * plain steps do nothing.
     */
    private void mathClicked(View view) {
        if (view instanceof LatexLabel) {
            OutputItem step = ((LatexLabel) view).correspondent_step;
            if (step instanceof StepWithSubsteps) {
                ((StepWithSubsteps) step).reset();
                parseSteps();
            }
        }
    }

    /**
     * Applies theme colors to the views in the per-kind lists, recreates both paints and
     * invalidates so onDraw redraws the guide lines. Above detail 3, each formula whose step has
     * content is re-rendered with toLatex and resized to its new bounds. It keeps its left margin,
     * but its bottom margin resets to one padding, dropping any extra gap; a CalculationException
     * leaves that label as it was.
     */
    public void updateColorsForTheme() {
        for (LatexLabel label : mathLabels) {
            label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            label.setBackgroundColor(Color.TRANSPARENT);

            if (show_options > show_changes_from_detailing) {
                OutputItem fromStep;
                if ((fromStep = label.correspondent_step) != null) {
                    if (fromStep.content != null) {
                        // Show the step with its changes and resize the label.
                        try {
                            label.setLatex(((fromStep.content instanceof RelationNode) && (fromStep.prefix.equals("=")) ? "" : fromStep.prefix)
                                    + fromStep.content.toLatex() + fromStep.suffix);

                            Rect bounds = label.calculateBounds(LatexParser.parse(label.getLatex()), false, label.getPaint());
                            int width = bounds.width();
                            int height = bounds.height();
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                            params.leftMargin = ((LinearLayout.LayoutParams)(label.getLayoutParams())).leftMargin;
                            params.bottomMargin = (int) Utility.toDp(getContext(), padding);
                            label.setLayoutParams(params);
                        } catch (CalculationException E) {

                        }
                    }
                }
            }
        }
        for (ImageView editIcon : edit_buttons) {
            editIcon.setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(getResources(), R.color.textcolor, null), PorterDuff.Mode.SRC_ATOP));
            editIcon.setImageResource(R.drawable.pen);
        }

        setBackgroundColor(Color.TRANSPARENT);

        for (StepGroupView grpView : stepGroups) {
            grpView.label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            grpView.label.setBackgroundColor(Color.TRANSPARENT);
            grpView.detailsPill.setRoundedRectBackgroundColor(getResources().getColor(R.color.themecolor, null));
            grpView.detailsPillTitle.setTextColor(getResources().getColor(R.color.background, null));
            grpView.setBackgroundColor(Color.TRANSPARENT);
        }

        for (TextView label : labels) {
            label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            label.setBackgroundColor(Color.TRANSPARENT);
        }

        // Error and result cards are inverted: background-colored text on an accent-colored or
        // theme-colored card.
        for (ErrorLabel label : errors) {
            label.title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.background, null));
            label.math.setTextColor(getResources().getColor(R.color.background, null));
            label.setBackgroundColor(getResources().getColor(R.color.accentcolor, null));
        }

        for (ResultLabel label : calcresults) {
            label.title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.background, null));
            label.math.setTextColor(getResources().getColor(R.color.background, null));
            label.setBackgroundColor(getResources().getColor(R.color.themecolor, null));
        }

        for (TextView label : results) {
            label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));
            label.setBackgroundColor(Color.TRANSPARENT);
        }

        for (TextView label : editable_labels) {
            label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            label.setBackgroundColor(Color.TRANSPARENT);
        }

        for (TextLabel label : subtitles) {
            label.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            label.setBackgroundColor(Color.TRANSPARENT);
        }

        for (TextView t : tlabels) {
            t.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            // Title headings are faded to alpha 0.3 on each theme update.
            t.setAlpha(0.3f);
            t.setBackgroundColor(Color.TRANSPARENT);
        }

        for (TextView s : tsublabels) {
            s.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
            s.setBackgroundColor(Color.TRANSPARENT);
        }

        for (View subdiv : tsubdividers) {
            subdiv.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        }

        for (View v : dividers) {
            v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        }

        for (View v : optional_dividers) {
            v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        }

        for (View v : shadows) {
            v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.background, null));
        }

        for (ReuseButton btn : reuseButtons) {
            btn.updateColorsForTheme(getResources());
        }

        (line_paint = new Paint(Paint.ANTI_ALIAS_FLAG)).setColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
        (stepGroupBackground_paint = new Paint(Paint.ANTI_ALIAS_FLAG)).setColor(getResources().getColor(R.color.spacerfill, null));
        invalidate();
    }

    /**
     * Lets the fixed title headings wrap within the given width minus the border inset on both
     * sides. Only views that exist at the time of the call are affected, since parseSteps creates
     * new ones.
     */
    public void applyLineWrapping(int width) {
        int borderPadding = (int) Utility.toDp(getContext(), viewBorderPadding);
        for (TextView t : tlabels) {
            t.setSingleLine(false);
            t.setMaxWidth(width - borderPadding * 2);
        }
    }

    /**
     * Arms the current ad option and records the flag, so buttons built by later rebuilds are
     * armed as soon as they are created.
     */
    public void armAdButton() {
        if (watchAnAdButton != null) {
            watchAnAdButton.arm();
        }

        // Set the arm property, to later specify the buttons creation:
        adButtonArmed = true;
    }
    /**
     * Kept across rebuilds: parseSteps replaces it at each WatchAnAdOption step, and its being
     * null marks the first creation.
     */
    public WatchAnAdOption watchAnAdButton = null;
    public boolean adButtonArmed = false;
    public WatchAnAdOption.WatchAnAdOptionDelegate watchAnAdOptionDelegate;

    // ReuseButtons
    public ReuseButton.ReuseButtonDelegate reuseButtonDelegate;

}
