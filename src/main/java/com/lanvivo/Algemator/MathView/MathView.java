/*
 * Renders an editable formula tree in an Android view and moves a cursor through it. Strings are
 * parsed into a tree of nodes held in latexList. Edits splice parsed nodes into the list that
 * holds the cursor, and they are undone when the tree's text no longer matches regex. Each redraw
 * first measures the tree with boundsFunc, whose boxes put the text baseline at y = 0, then draws
 * it recursively with draw, recording each drawn node's box in allBounds for tap handling. Sizes
 * are dp constants scaled to the current text size, and several helpers shrink and then restore
 * the shared paint's text size, so measuring and drawing must step through the same sizes.
 */
package com.lanvivo.Algemator.MathView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.lanvivo.Algemator.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class MathView extends View {

    private Context context;
    /**
     * Half-period of the cursor blink in milliseconds: the cursor flips between shown and hidden
     * every 500 ms.
     */
    private static final int BLINK_TIME = 500;

    /**
     * The dimension constants below are dp values at the base font size; convertToParameter turns
     * each into pixels scaled to whatever text size is current when it is called.
     */
    private static final float CURSOR_OFFSET = 0;
    private static final float LINE_THICKNESS = 1;

    private static final float PLACEHOLDER_STROKE_THICKNESS = 1;
    /**
     * An empty slot is drawn as a square whose side is this fraction of the text size, so 40 px
     * text gives a 30 px box.
     */
    private static final float PLACEHOLDER_SCALE_FACTOR = 0.75f;

    /**
     * Fraction parts shrink by this factor at each nesting level, but never below the minimum
     * factor times originalPaintTextSize.
     */
    private static final float NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR = 0.8f;
    private static final float NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR = 0.5f;
    /**
     * Radical degrees and scripts are measured and drawn at the text size divided by 1.5, so 36 px
     * becomes 24 px.
     */
    private static final float DEGREE_SCALE_FACTOR = 1.5f;
    private static final float SCRIPT_SCALE_FACTOR = 1.5f;
    private static final float TEXT_OBJECT_SCALE_FACTOR = 0.8f;

    private static final float FRAC_MIN_WIDTH = 12;
    private static final float FRAC_SPACING = 2.0f;
    private static final float FRAC_OFFSET_FACTOR = 0.28f;
    private static final float RADICAL_WIDTH = 7.5f;
    private static final float RADICAL_HEIGHT = 1.5f;
    private static final float RADICAL_ASCENT_WIDTH = 4.5f;
    private static final float RADICAL_PLUNGE_WIDTH = 1.5f;
    private static final float RADICAL_STEM_WIDTH = 1.5f;
    private static final float RADICAND_SPACING = 1.5f;
    private static final float DEGREE_SPACING = 5.0f;
    private static final float VEC_HEIGHT = 4.0f;
    private static final float DELIMITER_MAX_WIDTH = 6.0f;
    private static final float DELIMITER_WIDTH_ASPECT_RATIO = 0.25f;
    private static final float DELIMITER_MIN_HEIGHT = 0.0f;
    private static final float DELIMITER_SPACING = 2.0f;
    private static final float MATRIX_HORIZONTAL_SPACING = 8.0f;
    private static final float MATRIX_VERTICAL_SPACING = 8.0f;
    private static final float MATRIX_OFFSET_FRACTOR = 0.3f;
    private static final float HORIZONTAL_LATEX_LIST_ITEM_SPACE = 2.0f;
    private static final float HORIZONTAL_ITEM_SPACE_SCRIPT = 2.0f;
    private static final int mathFontID = R.font.latinmodernmath;
    private static final int mathAlternativeSetFontID = R.font.lmromanitalic;

    /**
     * Shared paint for measuring and drawing. Its text size, style and stroke width are changed
     * around nested parts and set back afterwards, so every helper must leave it at the size it
     * found.
     */
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean border = false; // draw border
    public boolean cancel = false; // draw circle with a slash in the center

    /**
     * Captured from a fresh paint's default size by the field initializer, which runs before init
     * applies BASE_FONT_SIZE; setPaintTextSize replaces it. It is the reference for the smallest
     * size a fraction part may use.
     */
    protected float originalPaintTextSize = paint.getTextSize();
    private Paint cursorPaint = new Paint(paint);
    private LatexAlignment alignment = LatexAlignment.center;

    /**
     * Root of the formula tree; every edit, measurement, tap lookup and cursor lookup starts here.
     */
    private LatexList latexList = new LatexList();
    /**
     * Box of each node drawn in the last onDraw, rebuilt on every draw. mathViewClicked reads it,
     * so a tap before the first draw finds no nodes.
     */
    private HashMap<LatexNode, Rect> allBounds;
    /**
     * current is the node looked up at the cursor and overCurrent the node one slot before it;
     * updateIndex recomputes both, and draw compares each visited node with them to place the
     * cursor line.
     */
    private LatexNode current, overCurrent;
    /**
     * Cursor position as a chain of nested indices leading from the root down into the list being
     * edited.
     */
    private Index index = new Index();

    private boolean showCursor = true;
    /**
     * Set by requestCursorRect; the next draw that places a cursor hands its rectangle to the
     * listener and clears the flag.
     */
    private boolean wantsCursorRect = false;

    private Runnable cursorBlink;
    private Handler handler;

    private Typeface textFont = paint.getTypeface();
    private Typeface alternativeSetFont = paint.getTypeface();
    /**
     * Latex strings made of one letter, with optional whitespace around it, match this pattern and
     * are drawn in alternativeSetFont; numbers and operators keep the math font.
     */
    private String alternativeSetRegex = "^\\s*([a-z]|[A-Z]|e)\\s*$";

    private boolean blinkCursor = false;
    /**
     * 18sp in pixels. convertToParameter scales dp constants by the ratio of the current text size
     * to this value, so at this size they are plain dp.
     */
    private final int BASE_FONT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());

    public MathListener listener;

    public MathView(Context context) {
        super(context);
        init(null, 0);
        this.context = context;
    }

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs, 0);
    }

    public MathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(attrs, defStyle);
    }


    /**
     * Sets the base size and color, starts the blink loop and loads the math, text and
     * single-letter fonts from resources.
     */
    private void init(AttributeSet attrs, int defStyle) {
        paint.setTextSize(BASE_FONT_SIZE);
        paint.setColor(getResources().getColor(android.R.color.tab_indicator_text));
        setCursorBlink(true);

        debug1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        debug1.setStrokeWidth(1);
        debug1.setColor(Color.RED);
        debug1.setStyle(Paint.Style.STROKE);
        debug2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        debug2.setStrokeWidth(1);
        debug2.setColor(Color.GREEN);
        debug2.setStyle(Paint.Style.FILL);

        setFont(
                ResourcesCompat.getFont(getContext(), mathFontID),
                Typeface.SERIF,
                ResourcesCompat.getFont(getContext(), mathAlternativeSetFontID)
        );
    }

    private Paint debug1, debug2;

    /**
     * Moves the cursor next to the drawn node nearest the tap. Horizontal distance is measured to
     * a box's nearer side edge and vertical distance to its nearer top or bottom edge, then both
     * are squared and summed. For example, a tap 2 px from a box's left edge and 5 px from its top
     * scores 2*2 + 5*5 = 29.
     */
    public void mathViewClicked(float x, float y) {
        Rect lastBounds = new Rect(0, 0, 0, 0);
        ArrayList<com.lanvivo.Algemator.MathView.LatexNode> a = new ArrayList<>();
        if (allBounds != null) {
            a.addAll(allBounds.keySet());
        }
        // Orders leaf nodes before lists. The nearest test below needs a strictly smaller
        // distance, so a list whose box ties with a leaf's box does not take the cursor from it.
        a.sort(new Comparator<com.lanvivo.Algemator.MathView.LatexNode>() {
            @Override
            public int compare(com.lanvivo.Algemator.MathView.LatexNode o1, com.lanvivo.Algemator.MathView.LatexNode o2) {
                int x = (o1 instanceof LatexList) ? 1 : 0;
                int y = (o2 instanceof LatexList) ? 1 : 0;
                return x - y; // smaller goes earlier
            }
        });
        double minDistance = Double.MAX_VALUE;
        com.lanvivo.Algemator.MathView.LatexNode closestNode = null;
        boolean useRightSide = false;
        boolean isOverObject = false;
        for (com.lanvivo.Algemator.MathView.LatexNode p : a) {
            Rect b = allBounds.get(p);
            // The root box is kept so that a tap outside every box can be sent to whichever of its
            // edges is nearer.
            if (p == latexList) {
                lastBounds = b;
            }

            double minY = Math.min(Math.abs(x - b.left), Math.abs(x - b.right));
            double minX = Math.min(Math.abs(y - b.top), Math.abs(y - b.bottom));
            double minSquared = minX * minX + minY * minY;

            if (minSquared < minDistance) {
                // The cursor lands after the node when the tap is nearer the box's right edge than
                // its left edge.
                useRightSide = Math.abs(x - b.left) > Math.abs(x - b.right);
                closestNode = p;
                minDistance = minSquared;
            }
            // Only x is tested, so a tap above or below the formula still counts as over an object
            // when it lies within some box's horizontal span.
            if (b.left < x && x < b.right) {
                isOverObject = true;
            }
        }

        // Example: the root box spans 100 to 300 and the tap is at x = 320. That is nearer the
        // right edge, so the cursor goes after the last top-level node.
        if (isOverObject == false) {
            boolean useRight = Math.abs(x - lastBounds.left) > Math.abs(x - lastBounds.right);
            index = new Index();
            index.index = useRight ? latexList.list.size() : 0;
            updateIndex();
            return; // If index outside of all objects, return
        }
        if (closestNode != null) {
            com.lanvivo.Algemator.MathView.Index i = new Index();
            // Walks a fresh cursor forward from the start until it reaches the node that was
            // found, so the new index has the same form that next() produces.
            while (Index.subscriptChecked(latexList, i, true) != closestNode) {
                i = i.next(latexList);
            }
            // Stepping once more puts the cursor after the node instead of before it.
            index = useRightSide ? i.next(latexList) : i;
            updateIndex();

        }
    }

    public String getLatex() {
        return latex;
    }

    /**
     * Every literal {} pair becomes 0, so x^{}+{} gives x^0+0.
     */
    public static String replacePlaceholdersWithZeros(String input) {
        return replacePlaceholdersWithString(input, "0");
    }

    /**
     * Plain text replacement over all occurrences. A group holding anything at all, even a space,
     * is left alone.
     */
    public static String replacePlaceholdersWithString(String input, String string) {
        return input.replace("{}", string);
    }

    /**
     * Any value other than center draws the formula with its top-left corner at the view's origin.
     */
    public void setAlignment(LatexAlignment alignment) {
        this.alignment = alignment;
        invalidate();
    }

    /**
     * Cached text of the tree, refreshed by updateLatex after accepted edits; getLatex returns it.
     */
    private String latex = "";
    /**
     * Every edit must leave the tree's text matching this pattern, or backspace and insertLatex
     * undo it. The default accepts any text without line breaks.
     */
    public String regex = ".*";

    /**
     * Both placeholder commands are rewritten to an empty group before parsing. A parse that
     * throws keeps the old tree. A null result is stored before returning, and onDraw then draws
     * nothing. On success, bracket pairs are wrapped without moving the cursor, and the cursor is
     * then put after the last top-level node.
     */
    public void setLatex(String latex) {
        latex = latex.replace("\\square", "{}");
        latex = latex.replace("\\placeholder", "{}");
        LatexList result;
        try {
            result = Latex.stringToLatex(latex);
            latexList = result;
            if (result == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // If brackets were added, insert the boundaries
        replaceBracketsWithBoundariesIn(latexList, index, null);
        index = new Index();
        index.index = latexList.list.size();
        updateLatex();
        updateIndex();

    }

    public Index getIndex() {
        return index;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Replaces the shared paint; originalPaintTextSize keeps its old value.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
        invalidate();
    }

    public Paint getCursorPaint() {
        return cursorPaint;
    }

    /**
     * draw overwrites this paint's stroke width on every call, so only settings other than stroke
     * width last.
     */
    public void setCursorPaint(Paint cursorPaint) {
        this.cursorPaint = cursorPaint;
    }

    /**
     * Turning blinking on builds a new handler and runnable and runs the runnable at once, so the
     * cursor flips immediately and then every BLINK_TIME ms. Turning it off hides the cursor. Any
     * pending runnable then returns without reposting, which ends the loop.
     */
    public void setCursorBlink(boolean blink) {
        if (blink) {
            blinkCursor = true;
            handler = new Handler();
            cursorBlink = new Runnable() {
                @Override
                public void run() {
                    if (!blinkCursor) {
                        return;
                    }

                    try {
                        showCursor = !showCursor;
                        invalidate();
                    } finally {
                        // Reposting sits in finally so the loop keeps going even if invalidate
                        // throws.
                        handler.postDelayed(cursorBlink, BLINK_TIME);
                    }
                }
            };
            cursorBlink.run();
        } else {
            blinkCursor = false;
            showCursor = false;
            invalidate();
        }
    }

    public boolean getCursorBlink() {
        return blinkCursor;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any pending callback first leaves exactly one pending blink after reattaching,
        // rather than two loops running side by side.
        if (blinkCursor && handler != null && cursorBlink != null) {
            handler.removeCallbacks(cursorBlink);
            handler.postDelayed(cursorBlink, BLINK_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blink loop so no callback runs while the view is detached.
        if (handler != null && cursorBlink != null) {
            handler.removeCallbacks(cursorBlink);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Moves in the order Index.next defines, then refreshes the cursor nodes, notifies the
     * listener and redraws.
     */
    public void next() {
        index = index.next(latexList);
        updateIndex();
    }

    public void previous() {
        index = index.previous(latexList);
        updateIndex();
    }

    /**
     * Removes the node just before the cursor in its own list. If the new text fails the regex,
     * the node is put back at its old position and the index restored.
     */
    public void backspace() {
        // The list being edited is found from the cursor; a null result means there is nothing to
        // delete from.
        Index sub = index.inner2();
        Index sub0 = Index.getInner(sub);
        LatexList nextList = Index.containerList(latexList, index, sub);
        if (nextList == null) {
            return;
        }
        ArrayList<com.lanvivo.Algemator.MathView.LatexNode> list = nextList.list;
        com.lanvivo.Algemator.MathView.LatexNode removed = null;
        // At the start of a list nothing is removed. Otherwise the slot is decremented first, so
        // deleting at slot 3 removes element 2 and leaves the slot at 2.
        if (sub0.index > 0) {
            removed = list.remove(--sub0.index);
        }
        // On rejection the node goes back into the same slot and the slot index is restored, while
        // the cached text and the listener are left untouched.
        if (latexList.toString().matches(regex)) {
            updateLatex();
            updateIndex();
        } else {
            if (removed != null) {
                list.add(sub0.index, removed);
                sub0.index += 1;
            }
        }
    }

    /**
     * Resets to an empty tree with the cursor at its start. The listener sees both hitBeginning
     * and hitEnd, because slot 0 equals the empty list's size.
     */
    public void clear() {
        latexList = new LatexList();
        index = new Index();
        updateLatex();
        updateIndex();
    }

    /**
     * Must run after each accepted edit so that getLatex matches the tree.
     */
    private void updateLatex() {
        this.latex = this.latexList.toString();
    }

    /**
     * Works on a copy so the real cursor does not move: the copy's innermost slot is stepped back
     * by one to look up the node before the cursor. For example, with the innermost slot at 2, the
     * copy is looked up at slot 1. At slot 0 there is no node before the cursor, so overCurrent is
     * null.
     */
    private void updateIndex() {
        Index indexCopy = new Index(this.index);
        Index outer = Index.getInner(indexCopy.inner2());
        if (outer.index > 0) { // looks at the node just before the cursor
            outer.index -= 1;
            overCurrent = Index.checkSubscript(latexList, indexCopy);
        } else {
            overCurrent = null;
        }
        current = Index.checkSubscript(latexList, this.index);
        // At the top level, slot 0 fires hitBeginning and a slot equal to the list size fires
        // hitEnd; in an empty tree both fire. changed fires on every call.
        if (listener != null) {
            if (this.index.type == Index.InnerType.NONE && this.index.index == 0)
                listener.hitBeginning(this);
            if (this.index.type == Index.InnerType.NONE && this.index.index == latexList.list.size())
                listener.hitEnd(this);
            listener.changed(this);
        }
        invalidate();
    }

    /**
     * The parsed nodes are spliced into the cursor's list at its slot and kept only if the whole
     * tree's text still matches regex. An unparsable string, or a cursor with no list, changes
     * nothing.
     */
    public void insertLatex(String latex) {
        LatexList insertLatex = Latex.stringToLatex(latex);
        if (insertLatex == null) {
            return;
        }

        Index ii = index.inner2();
        boolean insertedBeforeBoundary = false;
        Index sub0 = Index.getInner(ii);
        LatexList nextList = Index.containerList(latexList, index, ii);
        if (nextList == null) {
            return;
        }
        // When a single digit is typed into an empty list whose inner type is neither CORE nor
        // NONE, one extra next() is called at the end.
        boolean isConstant = latex.matches("\\d{1}");
        if (isConstant) {
            if (indexIsInEmptyNonBoundaryList(ii, nextList)) {
                insertedBeforeBoundary = true;
            }
        }
        nextList.list.addAll(sub0.index, insertLatex.list);


        // If accepted, the slot advances by the number of inserted nodes, so two nodes inserted at
        // slot 3 leave it at 5. Brackets are then wrapped, and the inserted text decides where the
        // cursor lands.
        if (latexList.toString().matches(regex)) {
            for (int i = 0; i < insertLatex.list.size(); ++i) {
                sub0.index += 1;
            }
            replaceBracketsWithBoundariesIn(latexList, this.index, latex);
            updateLatex();
            updateIndex();
        } else {
            // If rejected, the slot was never advanced, so removing at that same slot once per
            // inserted node takes them all out again. For example, two nodes inserted at slot 3
            // are removed from slot 3 twice.
            for (int i = 0; i < insertLatex.list.size(); ++i) {
                nextList = Index.containerList(latexList, index, ii);
                nextList.list.remove(sub0.index);
            }
        }
        if (insertedBeforeBoundary)
            next();

    }

    /**
     * True when the cursor's inner type is neither CORE nor NONE and its list is empty.
     */
    private boolean indexIsInEmptyNonBoundaryList(Index ii, LatexList nextList) {
        return ii.type != Index.InnerType.CORE && ii.type != Index.InnerType.NONE && nextList.list.isEmpty();
    }

    /**
     * Adds an empty superscript to the node before the cursor or, failing that, to the node at the
     * cursor; an existing superscript is kept as it is. With no node on either side, it inserts an
     * empty base carrying an empty superscript.
     */
    public void addSuperscript() {
        com.lanvivo.Algemator.MathView.LatexNode node = overCurrent != null ? overCurrent : current;
        if (node == null) {
            insertLatex("{}^{}");
            return;
        }
        if (node.superScript == null) {
            node.superScript = new LatexList();
        }
        updateLatex();
    }

    /**
     * Picks its target the same way as addSuperscript, but with no node on either side it does
     * nothing.
     */
    public void addSubscript() {
        com.lanvivo.Algemator.MathView.LatexNode node = overCurrent != null ? overCurrent : current;
        if (node == null) {
            return;
        }
        if (node.subScript == null) {
            node.subScript = new LatexList();
        }
        updateLatex();
    }

    /**
     * The rectangle arrives through listener.cursorRect during the next draw that shows the
     * cursor, so a hidden blink phase delays it. The listener must be set by then.
     */
    public void requestCursorRect() {
        wantsCursorRect = true;
        invalidate();
    }

    /**
     * Gap added after a list item. There is none after the last item, none between two integers,
     * and none between an integer and a point or comma, so 12.5 stays tight. Every other pair gets
     * HORIZONTAL_LATEX_LIST_ITEM_SPACE, scaled. Spaces are ignored in the integer test, and nodes
     * without latex text always get the gap.
     */
    private float getSpacingForNextLatexListItemAsParamter(com.lanvivo.Algemator.MathView.LatexNode node, com.lanvivo.Algemator.MathView.LatexNode rightHandNeighbour, float textSize) {
        if (rightHandNeighbour == null) {
            return 0;
        }
        if (node.latex != null && rightHandNeighbour.latex != null) {
            boolean leftHandSideIsInt = true;
            try {
                Integer.parseInt(node.latex.replace(" ", ""));
            } catch (NumberFormatException nfe) {
                leftHandSideIsInt = false;
            }
            boolean rightHandSideIsInt = true;
            try {
                Integer.parseInt(rightHandNeighbour.latex.replace(" ", ""));
            } catch (NumberFormatException nfe) {
                rightHandSideIsInt = false;
            }
            boolean leftHandSideIsFullStop = node.latex.equals(".") || node.latex.equals(",");
            boolean rightHandSideIsFullStop = rightHandNeighbour.latex.equals(".") || rightHandNeighbour.latex.equals(",");

            if (leftHandSideIsInt && rightHandSideIsInt
                    || leftHandSideIsFullStop && rightHandSideIsInt
                    || leftHandSideIsInt && rightHandSideIsFullStop) {
                return 0;
            }
        }
        return convertToParameter(textSize, HORIZONTAL_LATEX_LIST_ITEM_SPACE);
    }

    /**
     * Public measure. With guaranteeCursorRect the box is first made at least cursor-wide and
     * text-tall, then widened by one more cursor stroke so that a cursor after the content still
     * fits.
     */
    public Rect calculateBounds(com.lanvivo.Algemator.MathView.LatexNode node, boolean guaranteeCursorRect, Paint paint) {
        Rect r = boundsFunc(node, paint, guaranteeCursorRect);
        if (guaranteeCursorRect) {
            r.right += cursorPaint.getStrokeWidth();
        }
        return r;
    }

    // This must return a cleverly sized rectangle
    private Rect boundsFunc(com.lanvivo.Algemator.MathView.LatexNode node, Paint paint) {
        return boundsFunc(node, paint, false);
    }

    // This must return a cleverly sized rectangle
    private Rect boundsFunc(com.lanvivo.Algemator.MathView.LatexNode node, Paint paint, boolean guaranteeCursorRect) {
        // Grows only right and bottom. For example, an empty box at 36 px text with a 2 px cursor
        // stroke becomes (0, 0, 2, 36).
        Rect r = boundsUnconstrained(node, paint, guaranteeCursorRect);
        if (guaranteeCursorRect) {
            float pts = paint.getTextSize();
            float desiredWidth = cursorPaint.getStrokeWidth();
            float currentWidth = r.width();
            if (currentWidth < desiredWidth) {
                r.right += desiredWidth - currentWidth;
            }
            if (r.height() < pts) {
                r.bottom += pts - r.height();
            }
        }
        return r;
    }

    /**
     * Boxes are relative to the node's baseline at y = 0, so top is usually negative. left and
     * right are offsets from the node's drawing origin.
     */
    private Rect boundsUnconstrained(com.lanvivo.Algemator.MathView.LatexNode node, Paint paint, boolean guaranteeCursorRect) {
        if (node instanceof LatexList) {
            // This "node" is actually a list
            LatexList l = (LatexList) node;
            // Empty lists measure in one of three ways. With guaranteeCursorRect the box is
            // zero-sized. The root gets zero width but placeholder height, so an empty formula
            // still has height. Any other list gets the placeholder square, such as (0, -30, 30,
            // 0) at 40 px text, plus room for its scripts.
            if (l.list.isEmpty()) {
                return guaranteeCursorRect ? new Rect(0, 0, 0, 0) : (node == latexList ?
                        extendBoundsForScripts(new Rect(0, (int) -(paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), 0, 0), node, 0, paint.getTextSize()) :
                        extendBoundsForScripts(new Rect(0, (int) -(paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), (int) (paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), 0), node, 0, paint.getTextSize()));
            }
            Rect r = new Rect();
            // -1 marks that no child has set left yet. While left is negative, each child's left
            // replaces it, so normally the first child's left is kept.
            r.left = -1;
            ArrayList<com.lanvivo.Algemator.MathView.LatexNode> nodes = l.list;
            for (int index = 0; index < nodes.size(); index++) {
                com.lanvivo.Algemator.MathView.LatexNode innerNode = nodes.get(index);
                Rect childContainer = boundsFunc(innerNode, paint);
                if (innerNode instanceof LatexFraction) {
                    // Fractions are raised by FRAC_OFFSET_FACTOR of the text size, 11 px at 40 px
                    // text, which lifts their bar above the baseline. Matrices are raised by that
                    // offset plus half their height so they sit around the same height. draw
                    // applies the same shifts, so the boxes agree.
                    childContainer = shift(childContainer, new Point(0, -(int) (paint.getTextSize() * FRAC_OFFSET_FACTOR)));
                } else if (innerNode instanceof LatexMatrix) {
                    childContainer = shift(childContainer, new Point(0, -(int) ((paint.getTextSize() * MATRIX_OFFSET_FRACTOR) + (childContainer.height() / 2))));
                }
                r.left = r.left < 0 ? childContainer.left : r.left;
                r.top = Math.min(r.top, childContainer.top);
                r.bottom = Math.max(r.bottom, childContainer.bottom);
                // Width grows by each child's right edge, not its width, plus the gap to the next
                // item. Top and bottom are a union that starts from 0, so the baseline always lies
                // inside the box.
                r.right += childContainer.right;
                r.right += getSpacingForNextLatexListItemAsParamter(innerNode, index < nodes.size() - 1 ? nodes.get(index + 1) : null, paint.getTextSize());
            }

            return extendBoundsForScripts(r, node, 0, paint.getTextSize());
        }
        if (node instanceof LatexFraction) {
            LatexFraction f = (LatexFraction) node;
            float pts = paint.getTextSize();
            // Worked sizes with originalPaintTextSize 40: a fraction at 40 measures its parts at
            // 32, a nested one at 25.6, the next at 20.48, and after that the floor of 20 wins
            // over 16.4.
            paint.setTextSize(Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR));
            Rect top = boundsFunc(f.numerator, paint);
            Rect bottom = boundsFunc(f.denominator, paint);
            paint.setTextSize(pts);
            float desiredWidth = convertToParameter(paint.getTextSize(), FRAC_MIN_WIDTH);
            // Only one part is widened: the numerator if it is narrower than the minimum,
            // otherwise the denominator if it is.
            if (top.width() < desiredWidth) {
                top.right += desiredWidth - top.width();
            } else if (bottom.width() < desiredWidth) {
                bottom.right += desiredWidth - bottom.width();
            }
            // The bar is at y = 0: the numerator plus spacing lies above it and the denominator
            // plus spacing lies below it.
            return extendBoundsForScripts(new Rect(Math.min(top.left, bottom.left),
                    -top.height() - convertToParameter(paint.getTextSize(), FRAC_SPACING),
                    Math.max(top.right, bottom.right),
                    +bottom.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING)), node, 0, paint.getTextSize());// from line to top +spacing,  line to bottom + spacing
        }
        if (node instanceof LatexRadical) {
            LatexRadical r = (LatexRadical) node;
            Rect rBounds = boundsFunc(r.radicand, paint);
            // Adds the radical sign and one gap to the width, and two gaps above the radicand for
            // the bar.
            rBounds.right += convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAND_SPACING);
            rBounds.top -= convertToParameter(paint.getTextSize(), RADICAND_SPACING) + convertToParameter(paint.getTextSize(), RADICAND_SPACING);
            if (r.degree != null) {
                float pts = paint.getTextSize();
                paint.setTextSize(paint.getTextSize() / DEGREE_SCALE_FACTOR);
                Rect dBounds = boundsFunc(r.degree, paint);
                paint.setTextSize(pts);

                // The degree, measured at the text size / 1.5, must fit above the radicand's
                // centre with spacing. Width grows only when the degree plus its spacing is wider
                // than the sign.
                rBounds.top = Math.min(rBounds.top, rBounds.centerY() - dBounds.height() - convertToParameter(paint.getTextSize(), DEGREE_SPACING));
                rBounds.right += Math.max(0, dBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), DEGREE_SPACING));
            }
            return extendBoundsForScripts(rBounds, node, 0, paint.getTextSize());
        }
        if (node instanceof LatexStyle) {
            LatexStyle s = (LatexStyle) node;
            switch (s.styleType) {
                case TEXT:
                    // Text style is measured with the text font at 0.8 of the size and gets no
                    // room for scripts.
                    return measureText(s.core.toString(), setupPaintForText(paint));
                case COLOR:
                    return extendBoundsForScripts(boundsFunc(s.core, paint), node, 0, paint.getTextSize());
                case VEC:
                case OVERLINE: {
                    Rect r = boundsFunc(s.core, paint);
                    // Room for the arrow or bar above the core, VEC_HEIGHT scaled.
                    r.top -= convertToParameter(paint.getTextSize(), VEC_HEIGHT);
                    return r;
                }
                case LR: {
                    Rect c = boundsFunc(s.core, paint);
                    float delimiterWidth = getDelimiterWidthFromCoreBounds(c, paint.getTextSize());
                    // With DELIMITER_MIN_HEIGHT at 0 this adds nothing; it only lifts the top of
                    // cores shorter than that minimum.
                    c.top -= Math.max(c.height(), convertToParameter(paint.getTextSize(), DELIMITER_MIN_HEIGHT)) - c.height();
                    // Room for two delimiters, each with its spacing.
                    c.right += (delimiterWidth + convertToParameter(paint.getTextSize(), DELIMITER_SPACING)) * 2;
                    return extendBoundsForScripts(c, node, 0, paint.getTextSize());
                }
                default:
                    return new Rect();
            }
        }
        if (node instanceof LatexMatrix) {
            LatexMatrix m = (LatexMatrix) node;
            // Every cell is measured once. The box starts at (0, 0) and grows down and right, and
            // the list layout later raises it by half its height.
            ArrayList<ArrayList<Rect>> rectMatrix = new ArrayList<>();
            for (ArrayList<LatexList> row : m.matrix) {
                ArrayList<Rect> rRow = new ArrayList<>();
                for (LatexList e : row) {
                    rRow.add(boundsFunc(e, paint));
                }
                rectMatrix.add(rRow);
            }
            Rect r = new Rect();
            for (ArrayList<Rect> row : rectMatrix) {
                Rect b3 = new Rect();
                for (Rect e : row) {
                    b3.top = Math.min(b3.top, e.top);
                    b3.bottom = Math.max(b3.bottom, e.bottom);
                }
                // Height is the sum, over all rows, of each row's tallest extent plus one vertical
                // spacing.
                r.bottom += b3.height() + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING);
            }
            // The column count comes from the first row; a shorter row simply adds nothing to the
            // columns it lacks.
            for (int i = 0; i < rectMatrix.get(0).size(); i++) {
                Rect b2 = new Rect();
                for (int j = 0; j < rectMatrix.size() && i < rectMatrix.get(j).size(); j++) {
                    Rect e = rectMatrix.get(j).get(i);
                    b2.left = Math.min(b2.left, e.left);
                    b2.right = Math.max(b2.right, e.right);
                }
                r.right += b2.width() + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING);
            }
            // Every type other than NONE reserves a full-width delimiter strip on each side.
            switch (m.matrixType) {
                case NONE:
                    break;
                default:
                    r.right += convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH) * 2;
                    break;
            }
            return extendBoundsForScripts(r, node, 0, paint.getTextSize());
        }
        if (node instanceof LatexSymbol) {
            LatexSymbol symbol = (LatexSymbol) node;
            // A symbol resolves to its display string and uses the letter font when that string
            // matches. An integral is doubled on a copy of the paint, so the shared paint keeps
            // its size, and a quarter of the doubled size is returned to give scripts extra
            // clearance.
            String str = getSymbol(symbol.symbol);
            Paint p = setupPaintForLatex(symbol.symbol, paint);
            int scaleFactor = getSymbolPaint(symbol.symbol, p);
            return extendBoundsForScripts(measureText(str, p), node, scaleFactor, paint.getTextSize());
        } else if (node != null) {
            // Any other node is measured as its raw latex text.
            return extendBoundsForScripts(measureText(node.latex, setupPaintForLatex(node.latex, paint)), node, 0, paint.getTextSize());
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Scripts are measured at 1/1.5 size on the view's paint field, which is restored afterwards.
     * The superscript raises the top to the higher of half its height above the shape's top, or
     * fully above the centre plus spacing and shift. The subscript mirrors that below. Example: a
     * shape from -30 to 0 with a 16 px superscript, 2 px spacing and no shift gives top = min(-38,
     * -15 - 16 - 2) = -38.
     */
    private Rect extendBoundsForScripts(Rect shapeBounds, com.lanvivo.Algemator.MathView.LatexNode node, int scaleFactor, float pts) {
        paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);
        boolean hasSuperOrSubScript = node.superScript != null || node.subScript != null;
        Rect superScript = node.superScript != null ? boundsFunc(node.superScript, paint) : new Rect();
        Rect subScript = node.subScript != null ? boundsFunc(node.subScript, paint) : new Rect();
        Rect sb = new Rect(shapeBounds);
        sb.top = Math.min(shapeBounds.top - (superScript.height() / 2), shapeBounds.top + shapeBounds.height() / 2 - superScript.height() - convertToParameter(pts, HORIZONTAL_ITEM_SPACE_SCRIPT) - scaleFactor);
        sb.bottom = Math.max(shapeBounds.bottom + (subScript.height() / 2), shapeBounds.top + shapeBounds.height() / 2 + subScript.height() + convertToParameter(pts, HORIZONTAL_ITEM_SPACE_SCRIPT) + scaleFactor);
        sb.right += Math.max(superScript.right, subScript.right) + (hasSuperOrSubScript ? convertToParameter(pts, HORIZONTAL_ITEM_SPACE_SCRIPT) : 0);
        paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);
        return sb;
    }

    /**
     * Each delimiter is the smaller of DELIMITER_MAX_WIDTH scaled and a quarter of the core
     * height. With a 6 px cap, a 40 px core gets 6 and a 16 px core gets 4.
     */
    private float getDelimiterWidthFromCoreBounds(Rect c, float pts) {
        return Math.min(convertToParameter(pts, DELIMITER_MAX_WIDTH), c.height() * DELIMITER_WIDTH_ASPECT_RATIO);
    }

    /*
      Draws the node at viewBox.left.
      The muAdvance parameter is how much to translate everything to the left before drawing.
     */
    private void draw(com.lanvivo.Algemator.MathView.LatexNode node, Canvas canvas, Paint paint, Rect viewBox, Point muAdvance, boolean isScript) {
        // Line thickness is proportional to the font size
        cursorPaint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));

        // Record all bounds for computing index
        if (isScript == false)
            allBounds.put(node, viewBox);
        // The cursor is drawn while visiting nodes: at the right of the node before the cursor, or
        // at the left of the node at the cursor when nothing precedes it, or at the left of the
        // empty list that holds it. scoot pads boxes shorter than the text size, so a 20 px box at
        // 36 px text gets 8 px above and below.
        if (showCursor) {
            com.lanvivo.Algemator.MathView.Index index_1 = index.inner2();
            com.lanvivo.Algemator.MathView.Index.getInner(index_1);
            float pts = paint.getTextSize();
            int scoot;

            if (viewBox.height() < pts) {
                scoot = ((int) pts - viewBox.height()) / 2; // bounding box is too small
            } else {
                scoot = 0; // bounding box is big enough
            }

            PointF a = null, b = null;
            Rect r = null;
            if (node == overCurrent) {
                a = new PointF(viewBox.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.top - scoot);
                b = new PointF(viewBox.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.bottom + scoot);
                r = new Rect(viewBox.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.top - scoot,
                        viewBox.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.bottom + scoot);
            } else if (overCurrent == null && node == current) {
                a = new PointF(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.top - scoot);
                b = new PointF(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.bottom + scoot);
                r = new Rect(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.top - scoot,
                        viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.bottom + scoot);
            } else if (current == null && overCurrent == null && Index.containerList(latexList, index, index_1) == node) {
                a = new PointF(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.top - scoot);
                b = new PointF(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), viewBox.bottom + scoot);
                r = new Rect(viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.top - scoot,
                        viewBox.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2,
                        viewBox.bottom + scoot);

            }

            if (a != null && b != null) {
                // Tall boxes get a cursor one text size long, centred in the box: a box from 0 to
                // 60 at 36 px gives a line from 12 to 48. Shorter boxes get a line of that length
                // ending at the box bottom.
                if ((b.y - a.y) > pts) {
                    float yMid = a.y + (b.y - a.y) / 2f;
                    canvas.drawLine(a.x, yMid - pts / 2f, b.x, yMid + pts / 2f, cursorPaint); // centered on the box
                } else {
                    canvas.drawLine(a.x, b.y - pts, b.x, b.y, cursorPaint); // aligned to the bottom
                }
            }

            // Reported once per request, and only from a node where the cursor was placed.
            if (r != null && wantsCursorRect) {
                wantsCursorRect = false;
                listener.cursorRect(r);
            }
        }
        // Nodes with scripts are drawn by drawScript, which draws a script-free copy of the node
        // back through this method.
        if (node != null && (node.superScript != null || node.subScript != null)) {
            drawScript(node, canvas, paint, viewBox, muAdvance);
            return;
        }

        if (node instanceof LatexList) {
            // muAdvance holds, in x, the distance from the box's left edge to the drawing origin
            // and, in y, the distance from its top to the baseline, so the baseline is at
            // viewBox.top + muAdvance.y. mu is the running x origin for the children.
            int mu = viewBox.left - muAdvance.x;
            LatexList l = (LatexList) node;
            // Empty non-root lists draw a rounded placeholder square standing on the baseline. The
            // list holding the cursor is filled at alpha 70 while blinking is on; any other empty
            // list is outlined. Alpha and stroke width are restored, and the style is reset to
            // FILL.
            if (l.list.isEmpty() && node != latexList) {
                com.lanvivo.Algemator.MathView.Index index_1 = index.inner2();
                boolean isCurrentIndex = node == Index.containerList(latexList, index, index_1) && blinkCursor;
                Rect rett = boundsFunc(node, paint);
                Rect ret = new Rect(viewBox.left,
                        (int) (viewBox.top - rett.top - paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR),
                        (int) (viewBox.left + paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR),
                        viewBox.top - rett.top);
                paint.setStyle(isCurrentIndex ? Paint.Style.FILL : Paint.Style.STROKE);
                int oldAlpha = paint.getAlpha();
                paint.setAlpha(isCurrentIndex ? 70 : 255);
                float oldThickness = paint.getStrokeWidth();
                paint.setStrokeWidth(convertToParameter(paint.getTextSize(), PLACEHOLDER_STROKE_THICKNESS));
                float radius = ret.height() / 8;
                canvas.drawRoundRect(ret.left, ret.top, ret.right, ret.bottom, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(oldAlpha);
                paint.setStrokeWidth(oldThickness);
                return;
            }
            ArrayList<com.lanvivo.Algemator.MathView.LatexNode> nodes = l.list;
            for (int index = 0; index < nodes.size(); index++) {
                com.lanvivo.Algemator.MathView.LatexNode n = nodes.get(index);
                Rect rr = boundsFunc(n, paint);
                if (n instanceof LatexFraction) {
                    rr = shift(rr, new Point(0, -(int) (paint.getTextSize() * FRAC_OFFSET_FACTOR)));
                } else if (n instanceof LatexMatrix) {
                    rr = shift(rr, new Point(0, -(int) ((paint.getTextSize() * MATRIX_OFFSET_FRACTOR) + (rr.height() / 2))));
                }
                // Each child gets its own bounds shifted to the running origin and the parent's
                // baseline. Its muAdvance of (left, -top) makes its text land on that same
                // baseline.
                draw(n, canvas, paint, shift(rr, new Point(mu, viewBox.top + muAdvance.y)), new Point(rr.left, -rr.top), false);
                mu += (rr.right + getSpacingForNextLatexListItemAsParamter(n, index < nodes.size() - 1 ? nodes.get(index + 1) : null, paint.getTextSize()));
            }
        } else if (node instanceof LatexFraction) {
            LatexFraction f = (LatexFraction) node;
            float pts = paint.getTextSize();
            // The parts are drawn at the same reduced size used to measure them, so their boxes
            // match those from boundsFunc.
            float scaleFactor = Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR);
            paint.setTextSize(scaleFactor);
            Rect numRect = boundsFunc(f.numerator, paint);
            Rect denRect = boundsFunc(f.denominator, paint);
            paint.setTextSize(pts);
            paint.setTextSize(scaleFactor);
            // The numerator is centred horizontally at the top of the box, the bar sits one
            // spacing below it, and the denominator is centred at the bottom of the box.
            draw(f.numerator, canvas, paint, shift(numRect, new Point(viewBox.left - muAdvance.x + viewBox.width() / 2 - numRect.width() / 2, viewBox.top - numRect.top)), new Point(numRect.left, -numRect.top), false);
            paint.setTextSize(pts);
            paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
            canvas.drawLine(viewBox.left, viewBox.top + numRect.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING), viewBox.right, viewBox.top + numRect.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING), paint);
            // A stroke width of 0 is Android's hairline; resetting it keeps later drawing
            // unaffected by the bar's width.
            paint.setStrokeWidth(0);
            paint.setTextSize(scaleFactor);
            draw(f.denominator, canvas, paint, shift(denRect, new Point(viewBox.left - muAdvance.x + viewBox.width() / 2 - denRect.width() / 2, viewBox.bottom - denRect.bottom)), new Point(denRect.left, -denRect.top), false);
            paint.setTextSize(pts);
        } else if (node instanceof LatexRadical) {
            LatexRadical r = (LatexRadical) node;
            // The radicand is aligned right and bottom in the box, leaving the sign and degree
            // area on its left.
            Rect rBounds = boundsFunc(r.radicand, paint); // radicand bounds

            draw(r.radicand, canvas, paint, move(rBounds, new Point(viewBox.right - rBounds.width(), viewBox.bottom - rBounds.height())), new Point(rBounds.left, -rBounds.top), false);
            // Both extents grow by the stem width before the strokes are placed, which moves the
            // sign left and the bar up by that amount.
            rBounds.right += convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH);
            rBounds.bottom += convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH);
            Paint.Cap orig = paint.getStrokeCap();
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
            // Four strokes: a short tick at half height, a down stroke to the bottom, a long up
            // stroke to the bar's height, and the bar over the radicand.
            canvas.drawLine(
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH), // radical line
                    viewBox.bottom - (rBounds.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2,
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH),
                    viewBox.bottom - (rBounds.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2,
                    paint);
            canvas.drawLine(
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH),
                    viewBox.bottom - (rBounds.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2,
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH),
                    viewBox.bottom,
                    paint);
            canvas.drawLine(
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH),
                    viewBox.bottom,
                    viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_WIDTH),
                    viewBox.bottom - rBounds.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING),
                    paint);
            canvas.drawLine(
                    viewBox.right - rBounds.width(),
                    viewBox.bottom - rBounds.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING),
                    viewBox.right,
                    viewBox.bottom - rBounds.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING),
                    paint);
            paint.setStrokeWidth(0);
            paint.setStrokeCap(orig);
            if (r.degree != null) {
                float pts = paint.getTextSize();
                // The degree is drawn at 1/1.5 size to the left of the sign, with its bottom
                // DEGREE_SPACING above the radicand's centre height.
                paint.setTextSize(paint.getTextSize() / DEGREE_SCALE_FACTOR);
                Rect dBounds = boundsFunc(r.degree, paint);
                draw(r.degree, canvas, paint, move(dBounds, new Point(viewBox.right - rBounds.width() - convertToParameter(paint.getTextSize(), DEGREE_SPACING) - dBounds.width(), viewBox.bottom - rBounds.height() / 2 - dBounds.height() - convertToParameter(paint.getTextSize(), DEGREE_SPACING))), new Point(dBounds.left, -dBounds.top), false);
                paint.setTextSize(pts);
            }
        } else if (node instanceof LatexStyle) {
            LatexStyle s = (LatexStyle) node;
            switch (s.styleType) {
                case TEXT:
                    // TEXT draws the core with the text-font copy of the paint, matching how it
                    // was measured.
                    draw(s.core, canvas, setupPaintForText(paint), viewBox, muAdvance, false);
                    break;
                case VEC:
                case OVERLINE: {
                    Rect coreRect = boundsFunc(s.core, paint);
                    // The core's box moves down by VEC_HEIGHT to free the band above it, and its
                    // baseline offset shrinks by the same amount, so the baseline stays where it
                    // was.
                    draw(s.core,
                            canvas,
                            paint,
                            move(coreRect, new Point(viewBox.left, viewBox.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT))), // core first
                            new Point(muAdvance.x, muAdvance.y - convertToParameter(paint.getTextSize(), VEC_HEIGHT)),
                            false);
                    paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
                    if (s.styleType == LatexStyle.StyleType.VEC) {
                        Paint vecPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        vecPaint.setColor(paint.getColor());
                        vecPaint.setStyle(Paint.Style.FILL);
                        // The arrow shaft is a bar over the left two thirds, a third as thick as
                        // its offset from the top, with a triangular head running to the right
                        // edge. An 8 px band puts the shaft's bottom 6 px down and makes it 2 px
                        // thick.
                        int offset = (int) (viewBox.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT) * (0.8));
                        int height = (offset - viewBox.top) / 3;
                        Point p = new Point(viewBox.left + (viewBox.width() / 3) * 2, offset);
                        canvas.drawRect(viewBox.left, offset - height, p.x, offset, vecPaint);
                        Path path = new Path();
                        path.moveTo(p.x, p.y);
                        path.lineTo(viewBox.right, offset);
                        path.lineTo(p.x, viewBox.top);
                        path.close();
                        canvas.drawPath(path, vecPaint);
                    } else {
                        // The overline is one line through the middle of the band.
                        canvas.drawLine(
                                viewBox.left,
                                viewBox.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT) / 2,
                                viewBox.right,
                                viewBox.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT) / 2,
                                paint);
                    }
                    paint.setStrokeWidth(0);
                    break;
                }
                case COLOR:
                    // The colour is swapped only while the core is drawn, then restored.
                    int oldColor = paint.getColor();
                    paint.setColor(s.color);
                    draw(s.core, canvas, paint, viewBox, muAdvance, false);
                    paint.setColor(oldColor);
                    break;
                case LR: {
                    Rect coreRect = boundsFunc(s.core, paint);
                    int delimiterWidth = (int) getDelimiterWidthFromCoreBounds(coreRect, paint.getTextSize());
                    // The core starts after the left delimiter plus a 2 dp gap, scaled. The right
                    // delimiter follows the core after two spacings.
                    draw(s.core,
                            canvas,
                            paint,
                            move(coreRect, new Point(viewBox.left + delimiterWidth + convertToParameter(paint.getTextSize(), 2), viewBox.top)),
                            new Point(muAdvance.x, -coreRect.top),
                            false);
                    paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
                    drawDelimiter(s.left,
                            canvas,
                            paint,
                            new Rect(viewBox.left, viewBox.top, viewBox.left + delimiterWidth, viewBox.bottom));
                    drawDelimiter(s.right,
                            canvas,
                            paint,
                            new Rect(viewBox.left + delimiterWidth + coreRect.width() + convertToParameter(paint.getTextSize(), DELIMITER_SPACING) * 2,
                                    viewBox.top,
                                    viewBox.left + delimiterWidth + coreRect.width() + delimiterWidth + convertToParameter(paint.getTextSize(), DELIMITER_SPACING) * 2,
                                    viewBox.bottom));
                    paint.setStrokeWidth(0);
                    break;
                }
            }
        } else if (node instanceof LatexMatrix) {
            LatexMatrix m = (LatexMatrix) node;
            // The P, B and V types draw their bracket shapes in strips DELIMITER_MAX_WIDTH wide at
            // each side. The box is then narrowed so the cells are laid out between the strips.
            if (m.matrixType != LatexMatrix.MatrixType.NONE) {
                Rect left = new Rect(viewBox.left, viewBox.top, viewBox.left + convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH), viewBox.bottom);
                Rect right = new Rect(viewBox.right - convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH), viewBox.top, viewBox.right, viewBox.bottom);
                switch (m.matrixType) {
                    case P:
                        drawDelimiter('(', canvas, paint, left);
                        drawDelimiter(')', canvas, paint, right);
                        break;
                    case B:
                        drawDelimiter('[', canvas, paint, left);
                        drawDelimiter(']', canvas, paint, right);
                        break;
                    case V:
                        drawDelimiter('|', canvas, paint, left);
                        drawDelimiter('|', canvas, paint, right);
                        break;
                }
                viewBox.left += convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH);
                viewBox.right -= convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH);
            }
            ArrayList<Rect> rowRects = new ArrayList<>();
            ArrayList<Integer> rowOffsets = new ArrayList<>();
            // Rows stack down from the top with half a spacing as margin. rowOffsets keeps each
            // row's distance from its top to its baseline.
            int offset = viewBox.top + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING) / 2;
            for (ArrayList<LatexList> row : m.matrix) {
                Rect rowRect = new Rect();
                rowRect.top = Integer.MAX_VALUE;
                rowRect.bottom = Integer.MIN_VALUE;
                rowRect.left = viewBox.left + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;
                rowRect.right = viewBox.right - convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;
                for (LatexList latexList : row) {
                    Rect latexRect = boundsFunc(latexList, paint);
                    rowRect.top = Math.min(rowRect.top, latexRect.top);
                    rowRect.bottom = Math.max(rowRect.bottom, latexRect.bottom);
                }
                rowOffsets.add(-rowRect.top);
                rowRect = shift(rowRect, new Point(0, -rowRect.top + offset));
                offset += rowRect.height() + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING);
                rowRects.add(rowRect);
            }

            ArrayList<Rect> colRects = new ArrayList<>();
            // Columns run left to right with the same half-spacing margin, each as wide as its
            // widest cell.
            offset = viewBox.left + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;
            for (int col = 0; col < m.matrix.get(0).size(); col++) {
                Rect colRect = new Rect();
                colRect.left = Integer.MAX_VALUE;
                colRect.right = Integer.MIN_VALUE;
                colRect.top = viewBox.top + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING) / 2;
                colRect.bottom = viewBox.bottom - convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING) / 2;
                for (int row = 0; row < m.matrix.size(); row++) {
                    Rect latexRect = boundsFunc(m.matrix.get(row).get(col), paint);
                    colRect.left = Math.min(colRect.left, latexRect.left);
                    colRect.right = Math.max(colRect.right, latexRect.right);
                }
                colRect = shift(colRect, new Point(offset, 0));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStyle(Paint.Style.FILL);
                offset += colRect.width() + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING);
                colRects.add(colRect);
            }

            // Each cell is centred horizontally in its column and shares its row's baseline.
            for (int row = 0; row < m.matrix.size(); row++) {
                for (int col = 0; col < m.matrix.get(row).size(); col++) {
                    LatexList latexList = m.matrix.get(row).get(col);
                    Rect rowRect = rowRects.get(row);
                    Rect colRect = colRects.get(col);
                    Rect latexRect = new Rect(colRect.left, rowRect.top, colRect.right, rowRect.bottom);
                    Rect latexRect2 = boundsFunc(latexList, paint);
                    draw(latexList, canvas, paint,
                            shift(latexRect2,
                                    new Point(latexRect.left + (latexRect.width() - latexRect2.width()) / 2 - latexRect2.left,
                                            latexRect.top + rowOffsets.get(row))
                            ),
                            new Point(latexRect2.left, -latexRect2.top),
                            false);

                }
            }
        } else if (node instanceof LatexSymbol) {
            LatexSymbol symbol = (LatexSymbol) node;
            String str = getSymbol(symbol.symbol);
            Paint p = setupPaintForLatex(symbol.symbol, paint);
            getSymbolPaint(symbol.symbol, p);
            // Drawn at the baseline with the same enlarged paint copy that was used to measure it.
            canvas.drawText(str, viewBox.left - muAdvance.x, viewBox.top + muAdvance.y, p);
        } else if (node != null && node.latex != null) {
            float pts = paint.getTextSize();
            // Plain nodes whose text equals the integral symbol are drawn at 1.8 times the size,
            // and the shared size is restored afterwards.
            if (node.latex.equals(getSymbol("int"))) {
                paint.setTextSize(paint.getTextSize() * 1.8f);
            }
            canvas.drawText(node.latex, viewBox.left - muAdvance.x, viewBox.top + muAdvance.y, setupPaintForLatex(node.latex, paint));
            paint.setTextSize(pts);

        }
    }

    /*
      Draws the node with its scripts at viewBox.left.
      The muAdvance parameter is how much to translate everything to the left before drawing.
     */
    private void drawScript(com.lanvivo.Algemator.MathView.LatexNode node, Canvas canvas, Paint paint, Rect viewBox, Point muAdvance) {

        // Each script is measured and drawn at the text size / 1.5, and the size is restored after
        // each one. The superscript goes at the top of the box and the subscript at its bottom,
        // both to the right of the core plus spacing.
        Rect superScript = new Rect();
        Rect subScript = new Rect();

        com.lanvivo.Algemator.MathView.LatexNode core = getCore(node);

        float oldPointSize = paint.getTextSize();
        // An integral core is measured at double size to find where the script column starts.
        if (core != null && core.latex != null && core.latex.equals(getSymbol("int"))) {
            paint.setTextSize(paint.getTextSize() * 2f);
        }
        Rect coreRect = boundsFunc(core, paint);
        paint.setTextSize(oldPointSize);

        if (node.superScript != null) {
            paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);
            superScript = boundsFunc(node.superScript, paint);
            draw(node.superScript, canvas, paint,
                    shift(superScript,
                            new Point(viewBox.left + coreRect.width() + convertToParameter(paint.getTextSize(), HORIZONTAL_ITEM_SPACE_SCRIPT),
                                    viewBox.top -
                                            superScript.top)),
                    new Point(superScript.left, -superScript.top),
                    false);
            paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);
        }
        if (node.subScript != null) {
            paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);
            Rect subScript2 = boundsFunc(node.subScript, paint);
            draw(node.subScript, canvas, paint,
                    shift(subScript2,
                            new Point(viewBox.left + coreRect.width() + convertToParameter(paint.getTextSize(), HORIZONTAL_ITEM_SPACE_SCRIPT),
                                    viewBox.bottom -
                                            subScript2.bottom)),
                    new Point(subScript2.left, -subScript2.top),
                    false);
            paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);
        }
        // align moves the core down so the superscript sits above it. It is the larger of the
        // superscript height plus spacing minus half the core height, and half the superscript
        // height. With a 16 px superscript, 2 px spacing and a 30 px core, that is max(3, 8) = 8.
        int align = Math.max(superScript.height() + convertToParameter(paint.getTextSize(), HORIZONTAL_ITEM_SPACE_SCRIPT) - coreRect.height() / 2,
                superScript.height() / 2);
        coreRect = shift(coreRect, new Point(viewBox.left - muAdvance.x, viewBox.top - coreRect.top + align));
        // Lowering the baseline offset by align keeps the core's text in its shifted box; this
        // edits the Point that was passed in.
        muAdvance.y -= align;
        // isScript true keeps the temporary copy out of allBounds, which the tap lookup walks
        // against the tree. The copy carries no scripts, so draw does not come back here.
        draw(core, canvas, paint, coreRect, muAdvance, true);
    }

    /**
     * Builds a script-free shallow copy of the node. Child lists and matrix rows are shared with
     * the original rather than copied, and a symbol becomes a plain node holding its display
     * string.
     */
    private com.lanvivo.Algemator.MathView.LatexNode getCore(com.lanvivo.Algemator.MathView.LatexNode node) {
        com.lanvivo.Algemator.MathView.LatexNode core;
        if (node instanceof LatexList) {
            LatexList list = (LatexList) node;
            core = new LatexList();
            ((LatexList) core).list = list.list;
        } else if (node instanceof LatexFraction) {
            LatexFraction frac = (LatexFraction) node;
            core = new LatexFraction();
            ((LatexFraction) core).numerator = frac.numerator;
            ((LatexFraction) core).denominator = frac.denominator;
        } else if (node instanceof LatexRadical) {
            LatexRadical rad = (LatexRadical) node;
            core = new LatexRadical();
            ((LatexRadical) core).degree = rad.degree;
            ((LatexRadical) core).radicand = rad.radicand;
        } else if (node instanceof LatexStyle) {
            LatexStyle style = (LatexStyle) node;
            core = new LatexStyle();
            ((LatexStyle) core).core = style.core;
            ((LatexStyle) core).styleType = style.styleType;
            ((LatexStyle) core).left = style.left;
            ((LatexStyle) core).right = style.right;
            ((LatexStyle) core).color = style.color;
        } else if (node instanceof LatexMatrix) {
            LatexMatrix matrix = (LatexMatrix) node;
            core = new LatexMatrix();
            ((LatexMatrix) core).matrix = matrix.matrix;
            ((LatexMatrix) core).matrixType = matrix.matrixType;
        } else if (node instanceof LatexSymbol) {
            LatexSymbol symbol = (LatexSymbol) node;
            core = new com.lanvivo.Algemator.MathView.LatexNode();
            core.latex = getSymbol(symbol.symbol);

            Paint p = new Paint(paint);
            getSymbolPaint(symbol.symbol, p);

        } else {
            core = new com.lanvivo.Algemator.MathView.LatexNode();
            core.latex = node.latex;
        }
        return core;
    }

    /**
     * The stroke is a twelfth of the strip width, integer-divided and at least 1, so a 24 px strip
     * gives 2. Parentheses are filled crescents between an outer curve reaching the strip's far
     * side and an inner curve five strokes in. Brackets and bars use the caller's paint for
     * straight lines.
     */
    private void drawDelimiter(char symbol, Canvas canvas, Paint paint, Rect viewBox) {
        float stroke_width = Math.max(1, viewBox.width() / 12);
        Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolPaint.setStrokeWidth(stroke_width);
        symbolPaint.setColor(paint.getColor());
        symbolPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        symbolPaint.setStrokeCap(Paint.Cap.ROUND);
        switch (symbol) {
            case '(':
                PointF point1 = new PointF(viewBox.right - stroke_width / 2f, viewBox.top + stroke_width / 2f);
                PointF point2 = new PointF(viewBox.right - stroke_width / 2f, viewBox.bottom - stroke_width / 2f);
                Path symbolPath = new Path();
                symbolPath.moveTo(point1.x, point1.y);
                symbolPath.cubicTo(viewBox.left, point1.y + viewBox.height() * 0.33f, viewBox.left, point2.y - viewBox.height() * 0.33f, point2.x, point2.y);
                symbolPath.cubicTo(viewBox.left + stroke_width * 5f, point2.y - viewBox.height() * 0.33f, viewBox.left + stroke_width * 5f, point1.y + viewBox.height() * 0.33f, point1.x, point1.y);
                symbolPath.close();
                canvas.drawPath(symbolPath, symbolPaint);
                break;
            case ')':
                point1 = new PointF(viewBox.left + stroke_width / 2f, viewBox.top + stroke_width / 2f);
                point2 = new PointF(viewBox.left + stroke_width / 2f, viewBox.bottom - stroke_width / 2f);
                symbolPath = new Path();
                symbolPath.moveTo(point1.x, point1.y);
                symbolPath.cubicTo(viewBox.right, point1.y + viewBox.height() * 0.33f, viewBox.right, point2.y - viewBox.height() * 0.33f, point2.x, point2.y);
                symbolPath.cubicTo(viewBox.right - stroke_width * 5f, point2.y - viewBox.height() * 0.33f, viewBox.right - stroke_width * 5f, point1.y + viewBox.height() * 0.33f, point1.x, point1.y);
                symbolPath.close();
                canvas.drawPath(symbolPath, symbolPaint);
                break;
            case '[':
                canvas.drawLine(viewBox.left + viewBox.width() / 2, viewBox.top, viewBox.right, viewBox.top, paint);
                canvas.drawLine(viewBox.left + viewBox.width() / 2, viewBox.top, viewBox.left + viewBox.width() / 2, viewBox.bottom, paint);
                canvas.drawLine(viewBox.left + viewBox.width() / 2, viewBox.bottom, viewBox.right, viewBox.bottom, paint);
                break;
            case ']':
                canvas.drawLine(viewBox.left, viewBox.top, viewBox.left + viewBox.width() / 2, viewBox.top, paint);
                canvas.drawLine(viewBox.left + viewBox.width() / 2, viewBox.top, viewBox.left + viewBox.width() / 2, viewBox.bottom, paint);
                canvas.drawLine(viewBox.left, viewBox.bottom, viewBox.left + viewBox.width() / 2, viewBox.bottom, paint);
                break;
            case '|':
                canvas.drawLine(viewBox.left + viewBox.width() / 2, viewBox.top, viewBox.left + viewBox.width() / 2, viewBox.bottom, paint);
                break;
        }
    }

    /**
     * getTextBounds gives the ink box, so each space adds textSize / 8 of width: two spaces at 40
     * px text add 10.
     */
    private static Rect measureText(String text, Paint paint) {
        Rect r = new Rect();
        float blankSize = paint.getTextSize() / 8;
        paint.getTextBounds(text, 0, text.length(), r);
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == ' ') {
                r.right += blankSize;
            }
        }

        return r;
    }

    /**
     * Looks up a string resource named symbol_ plus the name, with braces turned into underscores,
     * so int becomes symbol_int. When no such resource exists, the lookup throws NotFoundException
     * and the name itself is returned.
     */
    private String getSymbol(String symbol) {
        Context context = this.context;
        Resources res = context.getResources();
        try {
            symbol = res.getString(res.getIdentifier("symbol_" + symbol.replace('{', '_').replace('}', '_'), "string", context.getPackageName()));
        } catch (Resources.NotFoundException nfe) {

        }

        return symbol;
    }

    /**
     * Only "int" changes the paint: its size doubles and a quarter of the new size is returned, so
     * 36 px becomes 72 with a shift of 18. Every other name returns 0.
     */
    private int getSymbolPaint(String unicode, Paint paint) {
        int shift = 0;

        if (unicode.equals("int")) {
            paint.setTextSize(paint.getTextSize() * 2f);
            shift = (int) paint.getTextSize() / 4;
        }
        return shift;
    }

    /**
     * Translates a copy of the box by the point; the original box is left as it is.
     */
    private static Rect shift(Rect a, Point b) {
        Rect c = new Rect(a);
        c.top += b.y;
        c.bottom += b.y;
        c.left += b.x;
        c.right += b.x;
        return c;
    }

    /**
     * Places a box of the same size with its top-left at the point, discarding its old origin.
     */
    private static Rect move(Rect a, Point p) {
        return new Rect(p.x, p.y, p.x + a.width(), p.y + a.height());
    }

    /**
     * Offsets the box by half the difference in size, so a box starting at (0, 0) ends up centred
     * in the enclosing one.
     */
    private static Rect centerFunc(Rect inner, Rect enclosing) {
        return shift(inner, new Point(enclosing.width() / 2 - inner.width() / 2, enclosing.height() / 2 - inner.height() / 2));
    }

    /**
     * Each draw rebuilds allBounds, measures the whole tree and places its box, centred in the
     * view or else with its top-left at (0, 0). For example, a 400 by 200 view and bounds (0, -30,
     * 100, 10) give a centred box (150, 80, 250, 120) with the baseline at 110.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (latexList == null) {
            return;
        }
        // Draws a circle whose radius is a quarter of the smaller side, crossed by two diagonals.
        // Each diagonal's ends sit diff / √2 from the centre on both axes, where diff is 3 dp less
        // than the radius. The formula is not drawn in this mode.
        if (cancel) {
            paint.setStyle(Paint.Style.STROKE);
            float strokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            float radius = (float) (Math.min(((double) getWidth()) * .5, ((double) getHeight()) * .5)) / 2f;
            float diff = radius - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            canvas.drawLine(getWidth() / 2 - diff / (float) (Math.sqrt(2.0)), getHeight() / 2 - diff / (float) (Math.sqrt(2.0)), getWidth() / 2 + diff / (float) (Math.sqrt(2.0)), getHeight() / 2 + diff / (float) (Math.sqrt(2.0)), paint);
            canvas.drawLine(getWidth() / 2 - diff / (float) (Math.sqrt(2.0)), getHeight() / 2 + diff / (float) (Math.sqrt(2.0)), getWidth() / 2 + diff / (float) (Math.sqrt(2.0)), getHeight() / 2 - diff / (float) (Math.sqrt(2.0)), paint);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        allBounds = new HashMap<>();
        Rect b = boundsFunc(latexList, paint);
        Rect c = alignment == LatexAlignment.center ? centerFunc(b, new Rect(0, 0, getWidth(), getHeight())) : b;

        draw(latexList, canvas, paint, shift(c, new Point(-b.left, -b.top)), new Point(b.left, -b.top), false);


        paint.setStyle(Paint.Style.STROKE);
        if (border) {
            canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Wraps each matched pair of bracket tokens, together with the nodes between them, into an LR
     * style throughout the tree. When insertedString is given, the innermost cursor slot is moved
     * onto or past the new style.
     */
    private static void replaceBracketsWithBoundariesIn(LatexList list, Index index, String insertedString) {
        recurseReplaceBracketsWithBoundariesIn(list, list, index, insertedString);
    }

    private static void recurseReplaceBracketsWithBoundariesIn(com.lanvivo.Algemator.MathView.LatexNode node, LatexList container, Index index, String insertedString) {
        if (node == null) {
            return;
        }
        // Scripts and children are handled before the list's own tokens, so inner structures are
        // already wrapped.
        recurseReplaceBracketsWithBoundariesIn(node.superScript, container, index, insertedString);
        recurseReplaceBracketsWithBoundariesIn(node.subScript, container, index, insertedString);

        if (node instanceof LatexFraction) {
            LatexFraction f = (LatexFraction) node;
            recurseReplaceBracketsWithBoundariesIn(f.numerator, container, index, insertedString);
            recurseReplaceBracketsWithBoundariesIn(f.denominator, container, index, insertedString);

        } else if (node instanceof LatexRadical) {
            LatexRadical r = (LatexRadical) node;
            recurseReplaceBracketsWithBoundariesIn(r.degree, container, index, insertedString);
            recurseReplaceBracketsWithBoundariesIn(r.radicand, container, index, insertedString);

        } else if (node instanceof LatexStyle) {
            LatexStyle s = (LatexStyle) node;
            // Among styles only LR cores are searched; text, colour and accent cores are left as
            // they are.
            if (s.styleType == LatexStyle.StyleType.LR) {
                recurseReplaceBracketsWithBoundariesIn(s.core, container, index, insertedString);
            }

        } else if (node instanceof LatexMatrix) {
            LatexMatrix m = (LatexMatrix) node;
            for (int row = 0; row < m.matrix.size(); row++) {
                for (int col = 0; col < m.matrix.get(row).size(); col++) {
                    LatexList latexList = m.matrix.get(row).get(col);
                    recurseReplaceBracketsWithBoundariesIn(latexList, container, index, insertedString);

                }
            }
        } else if (node instanceof LatexSymbol) {
            // ignore
        } else if (node instanceof LatexList) {
            LatexList l = (LatexList) node;
            // left is a stack of opener positions, and leftCount counts how many openers are
            // pending.
            ArrayList<Integer> left = new ArrayList<Integer>();
            int leftCount = 0;
            for (int index_1 = 0; index_1 < l.list.size(); index_1++) {
                recurseReplaceBracketsWithBoundariesIn(l.list.get(index_1), container, index, insertedString);
                if (l.list.get(index_1).latex == null) {
                    continue;
                }
                String latex = l.list.get(index_1).latex;
                if (latex.equals("(")
                        || latex.equals("{")
                        || latex.equals("[")
                        || latex.equals("|")) {
                    left.add(index_1);
                    leftCount += 1;
                } else if (latex.equals(")")
                        || latex.equals("}")
                        || latex.equals("]")
                        || latex.equals("|")) {
                    // Example: [a, (, b, c, ), d] pops the opener at slot 1, wraps b and c, and
                    // leaves [a, LR(b c), d], with the loop resuming at d. For [(, (, x, ), )] the
                    // inner pair is wrapped first, then the closer now at slot 2 wraps the result
                    // again.
                    if (leftCount > 0) {
                        // make a style and put the content in
                        int right = index_1;
                        // Resetting the loop variable to the opener's slot makes the next step
                        // look at the node right after the new style.
                        index_1 = left.get(left.size() - 1);
                        left.remove(left.size() - 1);

                        LatexList core = new LatexList();
                        core.list = new ArrayList<com.lanvivo.Algemator.MathView.LatexNode>(l.list.subList(index_1 + 1, right));
                        LatexStyle r = new LatexStyle();
                        r.styleType = LatexStyle.StyleType.LR;
                        r.left = l.list.get(index_1).latex.charAt(0);
                        r.right = l.list.get(right).latex.charAt(0);
                        r.core = core;
                        l.list.remove(right);
                        l.list.remove(index_1);
                        l.list.removeAll(core.list);
                        // The new style takes the opener's slot.
                        l.list.add(index_1, r);
                        if (insertedString != null) {
                            // Now we've found the boundary, move the index to the right place
                            Index subindex = getDeepestSubindex(index);
                            // When the inserted text is one of these openers, the slot is put on
                            // the new style; for any other text it is put one past it.
                            if (insertedString.equals("(")
                                    || insertedString.equals("[")
                                    || insertedString.equals("|")) {
                                subindex.index = index_1;
                            } else {
                                // otherwise place the index inside the new boundary
                                subindex.index = index_1 + 1;
                            }
                        }
                    }
                    // The count never goes below 0, so a closer with no pending opener stays a
                    // plain token.
                    leftCount -= 1;
                    leftCount = Math.max(0, leftCount);
                }
            }
        }
    }

    /**
     * Follows subindex links to the last link in the chain and returns it.
     */
    private static Index getDeepestSubindex(Index i) {
        while (i.subindex != null) {
            i = i.subindex;
        }
        return i;
    }

    /**
     * Uses one typeface for math, text and single letters.
     */
    public void setFont(Typeface font) {
        setFont(font, font, font);
    }

    /**
     * Only the math font goes into the paint; the other two are applied to copies in
     * setupPaintForText and setupPaintForLatex.
     */
    public void setFont(Typeface mathFont, Typeface textFont, Typeface mathAlternativeSetFont) {
        paint.setTypeface(mathFont);
        alternativeSetFont = mathAlternativeSetFont;
        this.textFont = textFont;
        invalidate();
    }

    /**
     * Also resets the fraction reference, so fraction parts never drop below half of this size.
     */
    public void setPaintTextSize(float ptsize) {
        originalPaintTextSize = ptsize;
        paint.setTextSize(ptsize);
    }

    /**
     * A copy with the text font at 0.8 of the size; the caller's paint is unchanged.
     */
    private Paint setupPaintForText(Paint textPaint) {
        Paint tempPaint = new Paint(textPaint);
        tempPaint.setTypeface(textFont);
        tempPaint.setTextSize(tempPaint.getTextSize() * TEXT_OBJECT_SCALE_FACTOR);
        return tempPaint;
    }

    /**
     * A copy of the paint, switched to the letter font when the string matches
     * alternativeSetRegex, so "x" changes font while "12" does not.
     */
    private Paint setupPaintForLatex(String latex, Paint p) {
        Paint paint = new Paint(p);
        if (latex.matches(alternativeSetRegex)) {
            paint.setTypeface(alternativeSetFont);
        }
        return paint;
    }

    /**
     * Changes which latex strings get the letter font from the next draw onward.
     */
    public void setAlternativeSetRegex(String regexString) {
        alternativeSetRegex = regexString;
        invalidate();
    }


    /**
     * Converts dp to pixels, scales by the current text size relative to BASE_FONT_SIZE, and
     * truncates. At density 2 and font scale 1, BASE_FONT_SIZE is 36 px, so FRAC_SPACING (2 dp) is
     * 4 px at 36 px text and 3 px at 28.8 px, where 3.2 is truncated.
     */
    private int convertToParameter(float pts, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) * (pts / BASE_FONT_SIZE));
    }
}
