/*
 * Lays out and paints an editable formula stored as a tree of math nodes under latexList, and
 * moves a MathCursor through it. Each onDraw rebuilds the layout. boundsUnconstrained measures a
 * node in its own coordinates with the baseline at y = 0. draw walks the same tree, re-measures
 * and places each child and records its screen rect in allBounds. insertLatex and backspace change
 * latexList at the cursor and keep the change only if the serialised formula still matches regex.
 * updateLatex and updateIndex then refresh the text, the nodes around the cursor, the listener and
 * the display. mathViewClicked relies on rects from the last draw.
 */
package app.math;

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

import app.latex.LatexParser;

import com.lanvivo.Algemator.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MathView extends View {

    //region - Constants

    public final int BASE_FONT_SIZE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());

    /**
     * Scripts and radical degrees are drawn at the text size divided by this, e.g. 36 px becomes
     * 24 px. Code that divides must multiply back by the same factor afterwards to restore the
     * shared paint.
     */
    public static final float SCRIPT_SCALE_FACTOR = 1.5F;
    /**
     * Fraction of the text size by which a matrix is raised beyond centring it on the baseline.
     * Its offset is -(height / 2 + textSize * 0.3), e.g. height 100 at size 48 gives -(int) 64.4 =
     * -64.
     */
    public static final float MATRIX_OFFSET_FRACTOR = 0.3F;

    /**
     * Lengths from here on that are not factors or ratios are in dp and pass through
     * convertToParameter. That call also scales them by textSize / BASE_FONT_SIZE, so gaps and
     * strokes shrink along with scripts and fraction parts.
     */
    public static final float VEC_HEIGHT = 4.0F;
    public static final float SCRIPT_SPACING = 2.0F;
    public static final float FRAC_SPACING = 2.0F;
    public static final float RADICAL_STEM_WIDTH = 1.5F;
    public static final float RADICAND_SPACING = 1.5F;
    /**
     * Empty boxes are squares of textSize * 0.75 sitting on the baseline, e.g. 36 px at size 48.
     * An empty root keeps this height but has no width.
     */
    public static final float PLACEHOLDER_SCALE_FACTOR = 0.75f;
    public static final float LINE_THICKNESS = 1.0F;
    public static final float DEGREE_SPACING = 5.0F;
    /**
     * A fraction is lifted by textSize * 0.28 so that its bar, which lies at y = 0 in the
     * fraction's own bounds, sits above the surrounding baseline; e.g. size 50 lifts it 14 px.
     * Measuring and drawing both apply this lift.
     */
    public static final float FRAC_OFFSET_FACTOR = 0.28f;
    public static final float HORIZONTAL_ITEM_SPACE_SCRIPT = 2.0f;
    /**
     * Zero, so the cursor line sits exactly on a node's left or right edge.
     */
    public static final float CURSOR_OFFSET = 0f;
    /**
     * Narrowest width of a fraction part, so an empty fraction still shows a bar of usable length.
     */
    public static final float FRAC_MIN_WIDTH = 12f;
    public static final float MATRIX_HORIZONTAL_SPACING = 8f;
    public static final float MATRIX_VERTICAL_SPACING = 8f;
    public static final float PLACEHOLDER_STROKE_THICKNESS = 1f;
    /**
     * Milliseconds between cursor toggles, so one visible-plus-hidden cycle takes 1000 ms.
     */
    public static final int BLINK_TIME = 500;
    /**
     * A delimiter is min(DELIMITER_MAX_WIDTH scaled, body height * DELIMITER_WIDTH_ASPECT_RATIO)
     * wide. It therefore grows with tall bodies only up to the cap.
     */
    public static final float DELIMITER_MAX_WIDTH = 6f;
    public static final float DELIMITER_MIN_HEIGHT = 0f;
    public static final float DELIMITER_WIDTH_ASPECT_RATIO = 0.25f;
    public static final float DELIMITER_SPACING = 2f;
    /**
     * Radical degrees reuse the script ratio, so a degree is the same size as a superscript at
     * that level.
     */
    public static final float DEGREE_SCALE_FACTOR = SCRIPT_SCALE_FACTOR;
    public static final float RADICAL_WIDTH = 7.5f;
    public static final float RADICAL_HEIGHT = 1.5f;
    public static final float RADICAL_ASCENT_WIDTH = RADICAL_WIDTH * 0.6f;
    public static final float RADICAL_PLUNGE_WIDTH = 1.5f;
    /**
     * Plain text nodes are measured and drawn at 80 % of the current size in textFont.
     */
    public static final float TEXT_OBJECT_SCALE_FACTOR = 0.8f;
    /**
     * Fraction parts use max(size * 0.8, originalPaintTextSize * 0.5), so nested fractions shrink
     * by 0.8 per level until they reach the floor. E.g. with 48 as both sizes: 48, 38.4, 30.72,
     * 24.576, then 24 for every deeper level.
     */
    public static final float NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR = 0.8f;
    public static final float NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR = 0.5f;
    /**
     * Gap inserted after each sequence item except the last, and except between digits or between
     * a digit and a period or comma.
     */
    public static final float HORIZONTAL_LATEX_LIST_ITEM_SPACE = 2f;

    //endregion

    //region - Properties

    public EditorListener listener;

    /**
     * Serialised form of latexList. It changes only in updateLatex, so direct edits to latexList
     * do not show here until that runs.
     */
    public String latex = "";

    //endregion

    //region - Private Variables

    public Context context;
    /**
     * Node at the cursor position at the innermost level, resolved in updateIndex. When
     * overCurrent is null, the cursor is drawn on this node's left edge.
     */
    public MathNode current;
    /**
     * Node just left of the cursor at its innermost level, or null when the cursor is at position
     * 0. When set, the cursor is drawn on its right edge.
     */
    public MathNode overCurrent;
    /**
     * Root sequence of the formula. Every cursor resolves against it, and onDraw measures and
     * draws from it.
     */
    public Sequence latexList = new Sequence();

    /**
     * Cursor held as a chain of levels linked through next. The first level is the position in
     * latexList, and each further level enters a child sequence such as a numerator or a script.
     * Editing code changes the innermost level in place.
     */
    public MathCursor index = new MathCursor();
    /**
     * Screen rect of every node drawn by the last onDraw. It is rebuilt at the start of each
     * normal draw and is null until the first one. mathViewClicked uses it to find the node
     * nearest to a tap.
     */
    public HashMap<MathNode, Rect> allBounds;
    /**
     * Self-reposting task that flips showCursor. setCursorBlink(true) creates it and posts it on
     * handler.
     */
    public Runnable cursorBlink;
    public Handler handler;

    /**
     * Shared anti-aliased paint for all formula text and lines. Layout and drawing temporarily
     * change its text size, style, alpha and stroke width while recursing, and each change is
     * reset before returning. New code that alters this paint must also set it back.
     */
    public Paint paint = new Paint(1);
    /**
     * Base for the fraction-part size floor. It takes the paint's default size when the field is
     * created, before init applies BASE_FONT_SIZE, and only setPaintTextSize changes it.
     */
    public float originalPaintTextSize = paint.getTextSize();
    /**
     * Paint for the cursor line, copied from paint when the view is created. draw resets its
     * stroke width to LINE_THICKNESS at each node's text size.
     */
    public Paint cursorPaint = new Paint(paint);
    public Paint debug1, debug2;
    /**
     * The alignment of the MathView.
     */
    public Alignment alignment = Alignment.center;

    /**
     * When true, onDraw outlines the whole view after drawing the formula.
     */
    public boolean border = false;
    /**
     * When true, onDraw draws a circle with a diagonal cross instead of the formula, and allBounds
     * is not rebuilt.
     */
    public boolean cancel = false;
    /**
     * Whether the cursor line is drawn on this pass. The blink task flips it, and turning blinking
     * off forces it to false.
     */
    public boolean showCursor = true;
    /**
     * One-shot request set by requestCursorRect. During the next draw, the first node that places
     * the cursor clears it and reports the cursor rect to listener.
     */
    public boolean wantsCursorRect = false;

    /**
     * The {@link Typeface} that will be used for regular text.
     */
    public Typeface textFont = paint.getTypeface();

    /**
     * The {@link Typeface} that will be used when it is known that the symbol is a variable name.
     */
    public Typeface alternativeSetFont = paint.getTypeface();

    /**
     * Regular expression to detect whenever a symbol is a variable name.
     */
    public String alternativeSetRegex = "^\\s*([a-z]|[A-Z]|e)\\s*$";

    /**
     * Regular expression to match an acceptable mathematical expression.
     */
    public String regex = ".*";

    /**
     * Whether blinking is on. It also makes the placeholder box under the cursor draw filled
     * instead of outlined. The blink task stops reposting itself once this turns false.
     */
    public boolean blinkCursor = false;

    /**
     * Font resources: init makes the math font the main paint typeface, and the italic one is used
     * for single-letter variables.
     */
    public static final int mathFontID = R.font.latinmodernmath;
    public static final int mathAlternativeSetFontID = R.font.lmromanitalic;

    //endregion

    //region - Constructors

    public MathView(Context context) {
        super(context);
        // init reaches the context only through getContext and getResources, so it may run before
        // the context field is set.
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

    //endregion

    //region - Private Methods

    private Rect boundsFunc(MathNode node, Paint paint) {
        // Measures without the cursor-size minimum that the three-argument boundsFunc and
        // calculateBounds apply.
        return boundsFunc(node, paint, false);
    }

    /**
     * Calculate the bounds of a mathNode.
     *
     * @param node        the {@link MathNode} object we want to calculated the bounds for.
     * @param paint       the {@link Paint} used to calculate the bounds.
     * @param showingRect shows whenever we should accommodate for a cursor vertical line.
     * @return a {@link Rect} object with the bounds calculated.
     */
    private Rect boundsFunc(MathNode node, Paint paint, boolean showingRect) {

        // With showingRect, the rect is padded on the right to the cursor stroke width and
        // downward to the text size. Even an empty sequence, 0 x 0 in this mode, therefore gets a
        // usable box; e.g. at size 48 it becomes stroke-wide and 48 px tall, from y = 0 to 48.
        final Rect bounds = boundsUnconstrained(node, paint, showingRect);

        if (showingRect) {

            final float textSize = paint.getTextSize();

            // At least as wide as the cursor stroke.
            final float width = new Paint(cursorPaint).getStrokeWidth();
            if (bounds.width() < width) {
                final float offset = width - bounds.width();
                bounds.right += offset;
            }

            // Vertical bar to bound height.
            if (bounds.height() < textSize) {
                final float offset = textSize - bounds.height();
                bounds.bottom += offset;
            }

        }

        return bounds;
    }

    /**
     * Measures a node in its own coordinates: x starts near its left ink edge, and y = 0 is its
     * baseline, so ink above it has negative y. Each call returns a new Rect that callers may
     * shift or grow. Children are measured through boundsFunc, with the shared paint's size
     * changed for smaller parts. The results must agree with where draw puts things, because draw
     * re-measures children with this same code.
     */
    private Rect boundsUnconstrained(MathNode node, Paint paint, boolean forRect) {
        if (node instanceof Sequence) {

            Sequence sequence = (Sequence) node;

            // An empty root yields a zero-width box of placeholder height, so an empty formula
            // still has a line height. Any other empty sequence becomes the square placeholder box
            // that draw paints, e.g. 36 x 36 from y = -36 to 0 at size 48.
            if (sequence.items.isEmpty()) {
                if (forRect) {
                    return new Rect(0, 0, 0, 0);
                } else {
                    if (node == latexList) {
                        return extendBoundsForScripts(new Rect(0, (int)-(paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), 0, 0), node, 0, paint.getTextSize());
                    } else {
                        // placeholder box
                        return extendBoundsForScripts(new Rect(0, (int)-(paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), (int)(paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR), 0), node, 0, paint.getTextSize());
                    }
                }
            }

            // left starts at -1 as a not-yet-set marker, so the first item's left is taken. top
            // and bottom start at 0, so the union always includes the baseline. right is a running
            // sum, not a max: each item's right edge plus the gap after it, e.g. rights 20 and 15
            // with a 2 px gap give 20 + 2 + 15 = 37.
            Rect returnValue = new Rect();
            returnValue.left = -1;

            for (int i = 0; i < sequence.items.size(); i++) {

                MathNode item = sequence.items.get(i);
                Rect bounds = boundsFunc(item, paint);
                Point offset;

                // Fractions and matrices are lifted here exactly as draw lifts them in its
                // sequence loop, so the measured height covers where they are painted. Changing
                // one place without the other misaligns the layout.
                if (item instanceof Fraction) {
                    offset = new Point(0, -(int) (paint.getTextSize() * FRAC_OFFSET_FACTOR));
                    bounds = shift(bounds, offset);
                } else if (item instanceof Matrix2) {
                    offset = new Point(0, -(int) ((bounds.height() / 2) + paint.getTextSize() * (MATRIX_OFFSET_FRACTOR)));
                    bounds = shift(bounds, offset);
                }

                int left = returnValue.left;

                if (left < 0) {
                    left = bounds.left;
                }

                returnValue.left = left;

                int top = Math.min(returnValue.top, bounds.top);
                returnValue.top = top;

                int bottom = Math.max(returnValue.bottom, bounds.bottom);
                returnValue.bottom = bottom;

                int right = returnValue.right;
                right += bounds.right;

                // The gap depends on the pair of neighbours; the last item passes null and gets
                // none.
                right += getSpacingForNextLatexListItemAsParamter(item, (i < sequence.items.size() - 1) ? sequence.items.get(i + 1) : null, paint.getTextSize());

                returnValue.right = right;
            }

            // Scripts attached to the sequence itself extend the whole union.
            return extendBoundsForScripts(returnValue, node, 0, paint.getTextSize());

        } else if (node instanceof Fraction) {

            Fraction fraction = (Fraction) node;

            // The parts are measured at the reduced fraction-part size. The full size is restored
            // before the minimum width and spacing are converted, because those scale with the
            // fraction's own size.
            final float textSize = paint.getTextSize();
            paint.setTextSize(Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR));
            final Rect top = boundsFunc(fraction.numerator, paint);
            final Rect bottom = boundsFunc(fraction.denominator, paint);
            paint.setTextSize(textSize);
            final float minWidth = convertToParameter(paint.getTextSize(), FRAC_MIN_WIDTH);

            // A narrow numerator is widened on its right side to the minimum; otherwise a narrow
            // denominator is.
            if (top.width() < minWidth) {
                top.right += minWidth - top.width();
            } else if (bottom.width() < minWidth) {
                bottom.right += minWidth - bottom.width();
            }

            // The bar lies on y = 0, with the numerator plus FRAC_SPACING above it and the
            // denominator plus FRAC_SPACING below. E.g. parts 30 and 20 px tall with 2 px spacing
            // give top -32 and bottom 22. The width runs from the leftmost to the rightmost part
            // edge.
            return extendBoundsForScripts(new Rect(Math.min(top.left, bottom.left), -top.height() - convertToParameter(paint.getTextSize(), FRAC_SPACING), Math.max(top.right, bottom.right), bottom.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING)), node, 0, paint.getTextSize());

        } else if (node instanceof Radical) {

            Radical radical = (Radical) node;
            // The radicand's box is widened on the right by the stem and sign widths. draw keeps
            // the radicand flush with the right edge, which leaves that room for the sign on the
            // left. The top is raised for the overbar and the gap under it.
            Rect bounds = boundsFunc(radical.radicand, paint);
            bounds.right += convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_WIDTH);
            bounds.top -= (convertToParameter(paint.getTextSize(), RADICAL_HEIGHT) + convertToParameter(paint.getTextSize(), RADICAND_SPACING));

            // A degree is measured at size / DEGREE_SCALE_FACTOR. It may raise the top so the
            // degree fits above the box's vertical middle, and it adds width when it is wider than
            // the sign allows. E.g. degree 20 px, sign 15 px and spacing 10 px add max(0, 20 - 15
            // + 10) = 15 px.
            if (radical.degree != null) {
                final float textSize = paint.getTextSize();
                paint.setTextSize(paint.getTextSize() / DEGREE_SCALE_FACTOR);
                Rect degreeRect = boundsFunc(radical.degree, paint);
                paint.setTextSize(textSize);
                bounds.top = Math.min(bounds.top, bounds.centerY() - degreeRect.height() - convertToParameter(paint.getTextSize(), DEGREE_SPACING));
                bounds.right += Math.max(0, degreeRect.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), DEGREE_SPACING));
            }

            return extendBoundsForScripts(bounds, node, 0, paint.getTextSize());

        } else if (node instanceof StyledNode) {
            StyledNode sn = (StyledNode) node;
            // Kinds are chosen by ordinal, so this switch and the one in draw depend on
            // StyleKind's declaration order. Ordinals 0 and 1 put a mark above the body, 2 is
            // text, 3 is coloured and 4 has delimiters.
            switch (sn.kind.ordinal()) {
                case 0:
                case 1: {
                    // Room for the arrow or bar above the body.
                    Rect bounds = boundsFunc(sn.body, paint);
                    bounds.top -= convertToParameter(paint.getTextSize(), VEC_HEIGHT);
                    return bounds;
                }
                case 2: {
                    // Plain text.
                    Paint textPaint = setupPaintForText(paint);
                    // Text is measured from the body's string form with the text paint, which uses
                    // textFont at TEXT_OBJECT_SCALE_FACTOR of the size.
                    return measureText(sn.body.toString(), textPaint);
                }
                case 3:
                    // Body drawn in its own color.
                    return extendBoundsForScripts(boundsFunc(sn.body, paint), node, 0, paint.getTextSize());
                case 4: {
                    // Body between two delimiters.
                    Rect bounds = boundsFunc(sn.body, paint);
                    // The delimiter width follows the body's height. With DELIMITER_MIN_HEIGHT at
                    // 0 the top stays put; a larger minimum would raise the top until the height
                    // reaches it. The right edge grows by two delimiters and two gaps.
                    float w = getDelimiterWidthFromCoreBounds(bounds, paint.getTextSize());
                    bounds.top -= Math.max(bounds.height(), convertToParameter(paint.getTextSize(), DELIMITER_MIN_HEIGHT)) - bounds.height();
                    bounds.right += w * 2F + convertToParameter(paint.getTextSize(), DELIMITER_SPACING) * 2F;
                    return extendBoundsForScripts(bounds, node, 0, paint.getTextSize());
                }
                default:
                    return new Rect();
            }
        } else if (node instanceof Matrix2) {

            // Each cell is measured first. The matrix box then starts at y = 0 and grows downward
            // by every row's height plus MATRIX_VERTICAL_SPACING, and rightward by every column's
            // width plus MATRIX_HORIZONTAL_SPACING. E.g. rows 30 and 40 px tall with 8 px spacing
            // give a bottom of 86. Because the box hangs below y = 0, sequences lift it by half
            // its height.
            Matrix2 matrix2 = (Matrix2) node;
            ArrayList<ArrayList<Rect>> bounds = new ArrayList<>();

            for (ArrayList<Sequence> row : matrix2.rows) {
                ArrayList<Rect> rowRects = new ArrayList<>();
                for (Sequence seq : row) {
                    Rect seqRect = boundsFunc(seq, paint);
                    rowRects.add(seqRect);
                }
                bounds.add(rowRects);
            }

            Rect matrixRect = new Rect();

            for (ArrayList<Rect> row : bounds) {
                Rect rowRect = new Rect();
                for (Rect rect : row) {
                    rowRect.top = Math.min(rowRect.top, rect.top);
                    rowRect.bottom = Math.max(rowRect.bottom, rect.bottom);
                }
                matrixRect.bottom += rowRect.height() + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING);
            }

            // The column count is taken from the first row, and a row too short to have a column
            // at index i is skipped for that column.
            for (int i = 0; i < bounds.get(0).size(); i++) {
                Rect columnRect = new Rect();
                for (int j = 0; j < bounds.size() && i < bounds.get(j).size(); j++) {
                    Rect colj = bounds.get(j).get(i);
                    columnRect.left = Math.min(columnRect.left, colj.left);
                    columnRect.right = Math.max(columnRect.right, colj.right);
                }
                matrixRect.right += columnRect.width() + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING);
            }

            // Any style other than the first one has delimiters.
            if (matrix2.style.ordinal() != 0) {
                // Two DELIMITER_MAX_WIDTH strips are reserved, one per side. draw paints the
                // brackets in these strips and then narrows the bounds by the same amount.
                final int horizontalPadding = convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH) * 2;
                matrixRect.right += horizontalPadding;
            }

            return extendBoundsForScripts(matrixRect, node, 0, paint.getTextSize());
        } else if (node instanceof Command) {

            Command command = (Command) node;
            // The command name is mapped to its display symbol. For 'int', getSymbolPaint doubles
            // the paint size and returns extra vertical room, which extendBoundsForScripts adds
            // above and below the middle.
            String symbol = getSymbol(command.name);
            Paint symbolPaint = setupPaintForLatex(command.name, paint);
            int extra = getSymbolPaint(command.name, symbolPaint);
            Rect rect = measureText(symbol, symbolPaint);
            return extendBoundsForScripts(rect, node, extra, paint.getTextSize());

        }

        // Any other node is measured by its own text, using the italic variable font when the text
        // is a single letter. A null node measures as an empty rect.
        if (node != null) {
            String s = node.text;
            Paint p = setupPaintForLatex(s, paint);
            return extendBoundsForScripts(measureText(s, p), node, 0, paint.getTextSize());
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * Shifts a by half of the size difference to m, e.g. a 100 x 40 rect in a 400 x 200 view moves
     * by (150, 80). onDraw then subtracts a's own left and top, which puts the formula's top-left
     * at exactly that offset, centred in the view.
     */
    public static Rect centerFunc(Rect a, Rect m) {
        return shift(a, new Point(m.width() / 2 - a.width() / 2, m.height() / 2 - a.height() / 2));
    }

    /**
     * Converts parameters from device-independant-pixels to pixels for the current MathView and scaling to
     * the current text size allocated. This is derived from the font's base size.
     *
     * @param textSize   the current textSize allocated for the MathView
     * @param parameter1 a parameter to convert from user defined dps.
     * @return the parameter converted from dps to pixels scaled to the size of the current text.
     */
    private int convertToParameter(float textSize, float parameter1) {

        // Converts the dp value to pixels, then scales by textSize / BASE_FONT_SIZE and truncates
        // to int. E.g. with BASE_FONT_SIZE 36 px and density 2, parameter 2 gives 4 px, which
        // becomes (int)(24 / 36 * 4) = 2 at text size 24. Small values can therefore round down to
        // 0 in deeply nested parts.
        float converted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, parameter1, getResources().getDisplayMetrics());

        return (int) (textSize / BASE_FONT_SIZE * converted);

    }

    /**
     * Paints a node into the screen rect bounds, which boundsFunc measured and the caller already
     * moved into place. offset carries the node's measured left and the distance from its top to
     * its baseline, so text is drawn at x = bounds.left - offset.x and baseline y = bounds.top +
     * offset.y. insideScript marks the core copy drawn by drawScript, which is not recorded in
     * allBounds.
     */
    private void draw(MathNode node, Canvas canvas, Paint paint, Rect bounds, Point offset, boolean insideScript) {

        // The cursor thickness follows the text size of the node being drawn, so the cursor is
        // thinner inside scripts and fractions.
        cursorPaint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));

        if (!insideScript) {
            // Records where each node was drawn, for tap handling. A node with scripts is recorded
            // with the rect that includes them.
            allBounds.put(node, bounds);
        }

        if (showCursor) {

            float cursorHeight = 0;
            Rect cursorBounds = null;
            PointF a = null, b = null;
            MathCursor subindex = index.lastLevel();
            MathCursor.nextOrSelf(subindex);
            float textSize = paint.getTextSize();
            // Vertical bar to bound height.
            int offsetYCursor = 0;

            // A short node gets the cursor padded equally above and below to reach the text size,
            // e.g. a 20 px tall node at size 48 pads 14 px each way.
            if (bounds.height() < textSize) {
                offsetYCursor = (int) (textSize - bounds.height()) / 2;
            }

            // Three cases place the cursor. It goes on the right edge of the node before it, else
            // on the left edge of the node after it, else, when its level is empty, on the left of
            // the empty box it points into. cursorBounds is a LINE_THICKNESS-wide rect around that
            // line.
            if (node == overCurrent) {

                a = new PointF(bounds.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.top - offsetYCursor);
                b = new PointF(bounds.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.bottom + offsetYCursor);
                cursorBounds = new Rect(bounds.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.top - offsetYCursor, bounds.right + convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.bottom + offsetYCursor);


            } else if (overCurrent == null && node == current) {

                a = new PointF(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.top - offsetYCursor);
                b = new PointF(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.bottom + offsetYCursor);
                cursorBounds = new Rect(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.top - offsetYCursor, bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.bottom + offsetYCursor);

            } else if (current == null && overCurrent == null && MathCursor.resolveBox(latexList, index, subindex) == node) {
                a = new PointF(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.top - offsetYCursor);
                b = new PointF(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET), bounds.bottom + offsetYCursor);
                cursorBounds = new Rect(bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) - convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.top - offsetYCursor, bounds.left - convertToParameter(paint.getTextSize(), CURSOR_OFFSET) + convertToParameter(paint.getTextSize(), LINE_THICKNESS) / 2, bounds.bottom + offsetYCursor);
            }

            // A cursor taller than the text size is trimmed equally at both ends to exactly that
            // size, e.g. 80 px loses 16 at each end at size 48. A shorter cursor is drawn
            // text-size tall, ending at its bottom.
            if (a != null && b != null) {

                cursorHeight = b.y - a.y;

                if (cursorHeight > textSize) {
                    float h = (cursorHeight - textSize) / 2;
                    canvas.drawLine(a.x, a.y + h, b.x, b.y - h, cursorPaint);
                } else {
                    canvas.drawLine(a.x, b.y - textSize, b.x, b.y, cursorPaint);
                }

            }

            // The flag is cleared before the listener call, so only the first placement during
            // this draw is reported. listener must be set when requestCursorRect is used.
            if (cursorBounds != null && wantsCursorRect) {
                wantsCursorRect = false;
                listener.cursorRect(cursorBounds);
            }

        }

        // A node with scripts is handed to drawScript, which draws the scripts and then a copy of
        // the node without them. That copy has no scripts, so this branch is not re-entered for
        // it.
        if (node != null && (node.superscript != null || node.subscript != null)) {
            drawScript(node, canvas, paint, bounds, offset);
            return;
        }

        if (node instanceof Sequence) {
            // xOffset is the running x position: items start at the sequence's left, less its own
            // measured left.
            int xOffset = bounds.left - offset.x;
            Sequence sequence = (Sequence) node;
            // An empty non-root sequence is drawn as the placeholder square. It is filled at low
            // alpha when it is the cursor's box and blinking is on, and outlined otherwise. Its
            // top moves down by any extra height scripts added above it; without scripts it spans
            // bounds.top to bounds.top + 0.75 * size. Style, alpha and stroke width are reset
            // afterwards.
            if (sequence.items.isEmpty() && node != latexList) {
                boolean isCursorBox = node == MathCursor.resolveBox(latexList, index, index.lastLevel()) && blinkCursor;
                Rect bounds2 = boundsFunc(node, paint);
                Rect newBounds = new Rect(bounds.left,
                        (int) (bounds.top - bounds2.top - paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR),
                        (int) (bounds.left + paint.getTextSize() * PLACEHOLDER_SCALE_FACTOR),
                        (int) (bounds.top - bounds2.top));
                paint.setStyle(isCursorBox ? Paint.Style.FILL : Paint.Style.STROKE);
                int alpha = paint.getAlpha();
                paint.setAlpha(isCursorBox ? 70 : 255);
                float thickness = paint.getStrokeWidth();
                paint.setStrokeWidth(convertToParameter(paint.getTextSize(), PLACEHOLDER_STROKE_THICKNESS));
                // Corners are rounded by an eighth of the box height.
                int rx = newBounds.height() / 8;
                int ry = newBounds.height() / 8;
                canvas.drawRoundRect(newBounds.left, newBounds.top, newBounds.right, newBounds.bottom, rx, ry, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(alpha);
                paint.setStrokeWidth(thickness);
            } else {
                ArrayList<MathNode> items = sequence.items;
                for (int i = 0; i < items.size(); i++) {
                    MathNode item = items.get(i);
                    // Each item is measured and lifted exactly as in boundsUnconstrained. It is
                    // then shifted so its left is at xOffset and its y = 0 lands on the sequence's
                    // baseline at bounds.top + offset.y. E.g. top 100 with offset.y 36 puts the
                    // baseline at 136, so an item with top -30 is drawn from 106.
                    Rect bounds1 = boundsFunc(item, paint);
                    Point offset1;
                    if (item instanceof Fraction) {
                        offset1 = new Point(0, -(int) (paint.getTextSize() * FRAC_OFFSET_FACTOR));
                        bounds1 = shift(bounds1, offset1);
                    } else if (item instanceof Matrix2) {
                        offset1 = new Point(0, -(int) (paint.getTextSize() * MATRIX_OFFSET_FRACTOR + bounds1.height() / 2));
                        bounds1 = shift(bounds1, offset1);
                    }
                    Rect itemBounds = shift(bounds1, new Point(xOffset, bounds.top + offset.y));
                    draw(item, canvas, paint, itemBounds, new Point(bounds1.left, -bounds1.top), false);
                    // Advancing by the item's right edge plus the gap mirrors the running sum in
                    // boundsUnconstrained, which keeps drawn positions inside the measured width.
                    xOffset = (int) (bounds1.right + getSpacingForNextLatexListItemAsParamter(item, (i < sequence.items.size() - 1) ? sequence.items.get(i + 1) : null, paint.getTextSize()) + xOffset);
                }

            }
        } else if (node instanceof Fraction) {

            Fraction fraction = (Fraction) node;
            // The parts are measured and drawn at the reduced size. The size is restored in
            // between so the bar's thickness and spacing use the fraction's full size. The
            // numerator is centred horizontally at the top of bounds and the denominator at the
            // bottom.
            final float textSize = paint.getTextSize();
            paint.setTextSize(Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR));
            final Rect topRect = boundsFunc(fraction.numerator, paint);
            final Rect bottomRect = boundsFunc(fraction.denominator, paint);
            paint.setTextSize(textSize);

            paint.setTextSize(Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR));
            Sequence top = fraction.numerator;
            Rect newTop = new Rect(topRect);
            draw(top, canvas, paint, shift(newTop, new Point(bounds.left - offset.x + bounds.width() / 2 - topRect.width() / 2, bounds.top - topRect.top)), new Point(newTop.left, -newTop.top), false);
            paint.setTextSize(textSize);

            paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
            // The bar sits the numerator's height plus FRAC_SPACING below the top, which is y = 0
            // of the measured fraction. The stroke width is then reset to 0.
            canvas.drawLine(bounds.left, bounds.top + topRect.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING), bounds.right, bounds.top + topRect.height() + convertToParameter(paint.getTextSize(), FRAC_SPACING), paint);
            paint.setStrokeWidth(0);

            paint.setTextSize(Math.max(paint.getTextSize() * NUMERATOR_AND_DENOMINATOR_SCALE_FACTOR, originalPaintTextSize * NUMERATOR_AND_DENOMINATOR_MINIMUM_SCALE_FACTOR));
            Sequence bottom = fraction.denominator;
            Rect newBottom = new Rect(bottomRect);
            draw(bottom, canvas, paint, shift(newBottom, new Point(bounds.left - offset.x + bounds.width() / 2 - bottomRect.width() / 2, bounds.bottom - bottomRect.bottom)), new Point(newBottom.left, -newBottom.top), false);
            paint.setTextSize(textSize);

        } else if (node instanceof Radical) {

            Radical radical = (Radical) node;
            // The radicand is moved flush with the bottom-right corner of bounds, and the sign is
            // drawn to its left in the room measured for it.
            Rect bounds1 = boundsFunc(radical.radicand, paint);
            Sequence radicand = radical.radicand;

            draw(radicand, canvas, paint, move(bounds1, new Point(bounds.right - bounds1.width(), bounds.bottom - bounds1.height())), new Point(bounds1.left, -bounds1.top), false);

            // The radicand rect is grown by RADICAND_SPACING after drawing it, so the sign's lines
            // clear the radicand by that gap.
            bounds1.right += convertToParameter(paint.getTextSize(), RADICAND_SPACING);
            bounds1.bottom += convertToParameter(paint.getTextSize(), RADICAND_SPACING);
            // Round caps join the sign's strokes smoothly; the previous cap is restored
            // afterwards.
            Paint.Cap cap = paint.getStrokeCap();
            paint.setStrokeCap(Paint.Cap.ROUND);

            paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));

            // 'Ticking' line to the left, about half 'height'
            canvas.drawLine(bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH),
                    bounds.bottom - (bounds1.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2,
                    bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH),
                    bounds.bottom - (bounds1.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2, paint);

// Small down-stroke to the bottom.
            canvas.drawLine(bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH),
                    bounds.bottom - (bounds1.height() + convertToParameter(paint.getTextSize(), RADICAND_SPACING)) / 2,
                    bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH),
                    bounds.bottom, paint);

            // The long stroke rises from the bottom of the plunge to the overbar height. Its end x
            // simplifies to the left edge of the widened radicand, which is where the overbar
            // starts.
            canvas.drawLine(bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_STEM_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_PLUNGE_WIDTH),
                    bounds.bottom,
                    bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), RADICAL_WIDTH) + convertToParameter(paint.getTextSize(), RADICAL_WIDTH),
                    bounds.bottom - bounds1.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING), paint);

            // The overbar spans the full widened radicand width.
            canvas.drawLine(bounds.right - bounds1.width(),
                    bounds.bottom - bounds1.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING),
                    bounds.right,
                    bounds.bottom - bounds1.height() - convertToParameter(paint.getTextSize(), RADICAND_SPACING), paint);

            paint.setStrokeWidth(0);
            paint.setStrokeCap(cap);

            // The degree is drawn at size / DEGREE_SCALE_FACTOR, left of the radicand with
            // DEGREE_SPACING between them, its bottom DEGREE_SPACING above the radicand's vertical
            // middle. The spacing is converted at the reduced size because the paint is already
            // shrunk.
            if (radical.degree != null) {

                final float textSize = paint.getTextSize();
                paint.setTextSize(paint.getTextSize() / DEGREE_SCALE_FACTOR);
                Rect bounds2 = boundsFunc(radical.degree, paint);
                Sequence degree = radical.degree;
                draw(degree, canvas, paint, move(bounds2, new Point(bounds.right - bounds1.width() - convertToParameter(paint.getTextSize(), DEGREE_SPACING) - bounds2.width(), bounds.bottom - bounds1.height() / 2 - bounds2.height() - convertToParameter(paint.getTextSize(), DEGREE_SPACING))), new Point(bounds2.left, -bounds2.top), false);
                paint.setTextSize(textSize);

            }

        } else if (node instanceof StyledNode) {

            StyledNode sn = (StyledNode) node;
            switch (sn.kind.ordinal()) {
                case 3: {
                    // Body drawn in its own color.
                    final int previousColor = paint.getColor();
                    // The previous colour is restored after the body, so later siblings keep the
                    // normal colour.
                    paint.setColor(sn.color);
                    draw(sn.body, canvas, paint, bounds, offset, false);
                    paint.setColor(previousColor);

                    break;
                }
                case 0:
                case 1: {
                    // Arrow or bar above the body.
                    Rect bodyBounds = boundsFunc(sn.body, paint);
                    // The body is drawn VEC_HEIGHT below the top of bounds, which leaves the band
                    // above it for the mark. This matches the top that measuring raised by the
                    // same amount.
                    draw(sn.body, canvas, paint, move(bodyBounds, new Point(bounds.left, bounds.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT))), new Point(offset.x, offset.y - convertToParameter(paint.getTextSize(), VEC_HEIGHT)), false);
                    paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
                    if (sn.kind == StyledNode.StyleKind.VEC) {

                        // A separate fill paint draws the arrow, so the shared paint's style is
                        // untouched.
                        final Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint2.setColor(paint.getColor());
                        paint2.setStyle(Paint.Style.FILL);

                        // The shaft's lower edge is 80 % of VEC_HEIGHT below the top, and the
                        // shaft is a third of that thick and ends two thirds across. The head is a
                        // right triangle from there to the right edge, with its vertical side
                        // running up to the top. E.g. VEC_HEIGHT 8 px gives a base at top + 6 and
                        // a 2 px shaft.
                        int triangleBaseLevel = (int) (convertToParameter(paint.getTextSize(), VEC_HEIGHT) * 0.8 + bounds.top);
                        int offsetTopTriangle = (triangleBaseLevel - bounds.top) / 3;
                        Point triangleApex = new Point(
                                bounds.left + bounds.width() / 3 * 2,
                                triangleBaseLevel);

                        canvas.drawRect(bounds.left, triangleBaseLevel - offsetTopTriangle, triangleApex.x, triangleBaseLevel, paint2);

                        Path arrowPath = new Path();
                        arrowPath.moveTo(triangleApex.x, triangleApex.y);
                        arrowPath.lineTo(bounds.right, triangleBaseLevel);
                        arrowPath.lineTo(triangleApex.x, bounds.top);
                        arrowPath.close();

                        canvas.drawPath(arrowPath, paint2);

                    } else {
                        // The bar kind is one line halfway through the VEC_HEIGHT band.
                        canvas.drawLine(bounds.left, bounds.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT) / 2, bounds.right, bounds.top + convertToParameter(paint.getTextSize(), VEC_HEIGHT) / 2, paint);
                    }
                    paint.setStrokeWidth(0);
                    break;
                }
                case 2: {
                    // Plain text.
                    Paint textPaint = setupPaintForText(paint);
                    // The same bounds and offset are passed on, but with the text paint, so the
                    // body is drawn in textFont at the reduced size.
                    Rect bounds1 = bounds;
                    draw(sn.body, canvas, textPaint, bounds1, offset, false);
                    break;
                }
                case 4: {
                    // Body between two delimiters.
                    Rect sb = boundsFunc(sn.body, paint);
                    // The body is placed after the left delimiter and one gap. Each delimiter gets
                    // a rect w wide spanning the full height, and the right one starts after the
                    // body and two gaps. The stroke width is set for bracket lines and reset to 0
                    // afterwards.
                    int w = (int) getDelimiterWidthFromCoreBounds(sb, paint.getTextSize());
                    draw(sn.body, canvas, paint, move(sb, new Point(bounds.left + w + convertToParameter(paint.getTextSize(), DELIMITER_SPACING), bounds.top)), new Point(offset.x, -sb.top), false);
                    paint.setStrokeWidth(convertToParameter(paint.getTextSize(), LINE_THICKNESS));
                    drawDelimiter(sn.leftDelimiter, canvas, paint, new Rect(bounds.left, bounds.top, bounds.left + w, bounds.bottom));
                    drawDelimiter(sn.rightDelimiter, canvas, paint, new Rect(bounds.left + w + sb.width() + convertToParameter(paint.getTextSize(), DELIMITER_SPACING) * 2, bounds.top, bounds.left + w + sb.width() + w + convertToParameter(paint.getTextSize(), DELIMITER_SPACING) * 2, bounds.bottom));
                    paint.setStrokeWidth(0);
                    break;
                }
                default:
                    break;
            }

        } else if (node instanceof Matrix2) {

            Matrix2 matrix2 = (Matrix2) node;

            // Update bounds of the matrix to take into account bracket sizing.
            if (matrix2.style != Matrix2.MatrixStyle.NONE) {

                Rect leftBracketBounds;
                Rect rightBracketBounds;

                // Brackets are drawn in DELIMITER_MAX_WIDTH strips at each edge, chosen by
                // MatrixStyle ordinal: 1 parentheses, 2 square brackets, 3 bars. bounds is then
                // narrowed by those strips so the cells lay out inside them.
                final int horizontalPadding = convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH);

                leftBracketBounds = new Rect(bounds.left, bounds.top, bounds.left + horizontalPadding, bounds.bottom);
                rightBracketBounds = new Rect(bounds.right - horizontalPadding, bounds.top, bounds.right, bounds.bottom);

                switch (matrix2.style.ordinal()) {
                    case 1:
                        drawDelimiter('(', canvas, paint, leftBracketBounds);
                        drawDelimiter(')', canvas, paint, rightBracketBounds);
                        break;
                    case 2:
                        drawDelimiter('[', canvas, paint, leftBracketBounds);
                        drawDelimiter(']', canvas, paint, rightBracketBounds);
                        break;
                    case 3:
                        drawDelimiter('|', canvas, paint, leftBracketBounds);
                        drawDelimiter('|', canvas, paint, rightBracketBounds);
                        break;
                    default:
                        break;
                }

                bounds.left += convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH);
                bounds.right -= convertToParameter(paint.getTextSize(), DELIMITER_MAX_WIDTH);

            }

            ArrayList<Rect> rectRows = new ArrayList<>();
            ArrayList<Integer> rowsYOffset = new ArrayList<>();

            // Lay out the rows from the top.
            final int verticalPadding = convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING);
            // Rows start half a spacing below the top, and each spans its cells' highest top to
            // lowest bottom. rowsYOffset keeps each row's top-to-baseline distance, and the
            // accumulator advances by row height plus spacing. E.g. spacing 8, top 0 and cells
            // reaching -30 to 10 put the row at 4 to 44 with its baseline at 34, and the next row
            // starts at 52.
            int heightRowAccum = bounds.top + verticalPadding / 2;

            for (final ArrayList<Sequence> seqRow : matrix2.rows) {

                Rect rowRect = new Rect();
                // Sentinels, so the first cell sets the range.
                rowRect.top = Integer.MAX_VALUE;
                rowRect.bottom = Integer.MIN_VALUE;
                rowRect.left = bounds.left + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;
                rowRect.right = bounds.right - convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;

                for (Sequence seq : seqRow) {
                    Rect seqRectBounds = boundsFunc(seq, paint);
                    rowRect.top = Math.min(rowRect.top, seqRectBounds.top);
                    rowRect.bottom = Math.max(rowRect.bottom, seqRectBounds.bottom);
                }

                rowsYOffset.add(-rowRect.top);
                rowRect = shift(rowRect, new Point(0, -rowRect.top + heightRowAccum));
                heightRowAccum += rowRect.height() + verticalPadding;
                rectRows.add(rowRect);
            }

            ArrayList<Rect> rectCols = new ArrayList<>();
            // Columns are laid out the same way, starting half a horizontal spacing inside the
            // left edge, each as wide as its widest cell.
            int widthColAccum = bounds.left + convertToParameter(paint.getTextSize(), MATRIX_HORIZONTAL_SPACING) / 2;
            for (int i = 0; i < matrix2.rows.get(0).size(); i++) {
                Rect columnRect = new Rect();
                columnRect.left = Integer.MAX_VALUE;
                columnRect.right = Integer.MIN_VALUE;
                columnRect.top = bounds.top + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING) / 2;
                columnRect.bottom = bounds.bottom - convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING) / 2;

                for (int j = 0; j < matrix2.rows.size(); j++) {
                    Rect seqRect = boundsFunc(matrix2.rows.get(j).get(i), paint);
                    columnRect.left = Math.min(columnRect.left, seqRect.left);
                    columnRect.right = Math.max(columnRect.right, seqRect.right);
                }
                columnRect = shift(columnRect, new Point(widthColAccum, 0));

                paint.setStyle(Paint.Style.STROKE);
                paint.setStyle(Paint.Style.FILL);

                widthColAccum += columnRect.width() + convertToParameter(paint.getTextSize(), MATRIX_VERTICAL_SPACING);
                rectCols.add(columnRect);
            }

            for (int i = 0; i < matrix2.rows.size(); i++) {
                for (int j = 0; j < matrix2.rows.get(i).size(); j++) {

                    Sequence seq = matrix2.rows.get(i).get(j);

                    // Get row rectangle and column rectangle.
                    final Rect rectRow = rectRows.get(i);
                    final Rect rectCol = rectCols.get(j);

                    final Rect matrixRect = new Rect(
                            rectCol.left,
                            rectRow.top,
                            rectCol.right,
                            rectRow.bottom
                    );

                    Rect seqRect = boundsFunc(seq, paint);

                    // Each cell is centred horizontally in its column and put on its row's
                    // baseline. Subtracting seqRect.left cancels the cell's own measured left,
                    // which shift adds back.
                    Rect cellRect = shift(seqRect, new Point(matrixRect.left + (matrixRect.width() - seqRect.width()) / 2 - seqRect.left,
                            rectRow.top + rowsYOffset.get(i)));

                    draw(seq, canvas, paint, cellRect, new Point(seqRect.left, -seqRect.top), false);

                }
            }
        } else if (node instanceof Command) {

            Command command = (Command) node;
            // Command symbols are drawn at the baseline with the same enlarged paint used to
            // measure them.
            String str = getSymbol(command.name);
            Paint paint2 = setupPaintForLatex(command.name, paint);
            getSymbolPaint(command.name, paint2);
            canvas.drawText(str, bounds.left - offset.x, bounds.top + offset.y, paint2);

        } else if (node != null && node.text != null) {

            // A plain node whose text equals the integral symbol is drawn 1.8 times larger. The
            // paint copy is taken after enlarging, and the shared size is restored afterwards.
            final float textSize = paint.getTextSize();
            if (node.text.equals(getSymbol("int"))) {
                // Special case, increase the symbol.
                paint.setTextSize(paint.getTextSize() * 1.8f);
            }

            String s = node.text;
            Paint p = setupPaintForLatex(s, paint);
            canvas.drawText(s, bounds.left - offset.x, bounds.top + offset.y, p);
            paint.setTextSize(textSize);
        }

    }

    private float getDelimiterWidthFromCoreBounds(Rect coreBounds, float textSize) {
        // E.g. a 40 px tall body with a 12 px cap gives min(12, 40 * 0.25) = 10 px.
        return Math.min(convertToParameter(textSize, DELIMITER_MAX_WIDTH), coreBounds.height() * DELIMITER_WIDTH_ASPECT_RATIO);
    }

    private void drawDelimiter(char delimiter, Canvas canvas, Paint paint, Rect bounds) {
        // The stroke width is one twelfth of the rect width rounded down, at least 1 px, e.g. 1
        // for a 12 px rect.
        float strokeWidth = Math.max(1, bounds.width() / 12);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeWidth(strokeWidth);
        fillPaint.setColor(paint.getColor());
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        switch (delimiter) {
            case '(':
            case ')': {
                // Parentheses are drawn as a filled crescent. The outer cubic bows to the far edge
                // of the rect, and the inner one returns with control points five stroke widths
                // in. The shape is thickest in the middle, narrows to the ends and is inset by
                // half a stroke.
                float offset = strokeWidth / 2;
                PointF a = delimiter == '(' ? new PointF(bounds.right - offset, bounds.top + offset) : new PointF(bounds.left + offset, bounds.top + offset);
                PointF b = delimiter == '(' ? new PointF(bounds.right - offset, bounds.bottom - offset) : new PointF(bounds.left + offset, bounds.bottom - offset);
                Path arrowPath = new Path();
                arrowPath.moveTo(a.x, a.y);
                arrowPath.cubicTo(delimiter == '(' ? bounds.left : bounds.right, a.y + bounds.height() * 0.33f, delimiter == '(' ? bounds.left : bounds.right, b.y - bounds.height() * 0.33f, b.x, b.y);
                arrowPath.cubicTo(delimiter == '(' ? bounds.left + strokeWidth * 5 : bounds.right - strokeWidth * 5, b.y - bounds.height() * 0.33f, delimiter == '(' ? bounds.left + strokeWidth * 5 : bounds.right - strokeWidth * 5, a.y + bounds.height() * 0.33f, a.x, a.y);
                arrowPath.close();
                canvas.drawPath(arrowPath, fillPaint);
                break;
            }
            // Brackets and bars use the caller's paint and stroke width, with the vertical line at
            // the rect's horizontal middle. Any other character draws nothing.
            case '[':
                canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.right, bounds.top, paint);
                canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.left + bounds.width() / 2, bounds.bottom, paint);
                canvas.drawLine(bounds.left + bounds.width() / 2, bounds.bottom, bounds.right, bounds.bottom, paint);
                break;
            case ']':
                canvas.drawLine(bounds.left, bounds.top, bounds.left + bounds.width() / 2, bounds.top, paint);
                canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.left + bounds.width() / 2, bounds.bottom, paint);
                canvas.drawLine(bounds.left, bounds.bottom, bounds.left + bounds.width() / 2, bounds.bottom, paint);
                break;
            case '|':
                canvas.drawLine(bounds.left + bounds.width() / 2, bounds.top, bounds.left + bounds.width() / 2, bounds.bottom, paint);
                break;
        }
    }

    /**
     * Draws a node's superscript and subscript, then its core. The core copy is measured, with an
     * integral symbol at twice the size. Scripts are drawn at size / SCRIPT_SCALE_FACTOR right of
     * the core plus SCRIPT_SPACING. The superscript's top sits on the top of bounds and the
     * subscript's bottom on its bottom. Each size change is undone by multiplying back by the same
     * factor.
     */
    private void drawScript(MathNode a, Canvas canvas, Paint paint, Rect bounds, Point offset) {

        Rect subscriptBounds = new Rect();
        Rect superscriptBounds = new Rect();
        MathNode core = getCore(a);

        float textSize = paint.getTextSize();

        if (core != null && core.text != null && core.text.equals(getSymbol("int"))) {
            // Special case, increase the symbol.
            paint.setTextSize(paint.getTextSize() * 2);
        }

        Rect coreBounds = boundsFunc(core, paint);
        paint.setTextSize(textSize);

        if (a.superscript != null) {

            paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);

            superscriptBounds = boundsFunc(a.superscript, paint);
            Sequence superscript = a.superscript;
            draw(superscript, canvas, paint, shift(superscriptBounds, new Point(
                    bounds.left + coreBounds.width() + convertToParameter(paint.getTextSize(), SCRIPT_SPACING),
                    bounds.top - superscriptBounds.top)),
                    new Point(superscriptBounds.left, -superscriptBounds.top), false);
            paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);

        }

        if (a.subscript != null) {

            paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);

            subscriptBounds = boundsFunc(a.subscript, paint);
            Sequence subscript = a.subscript;

            draw(subscript, canvas, paint, shift(subscriptBounds, new Point(
                    bounds.left + coreBounds.width() + convertToParameter(paint.getTextSize(), SCRIPT_SPACING),
                    bounds.bottom - subscriptBounds.bottom)),
                    new Point(subscriptBounds.left, -subscriptBounds.top), false);

            paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);

        }

        // The core is lowered by max(superscript height + spacing - core height / 2, superscript
        // height / 2). E.g. a 20 px script, 2 px spacing and a 30 px core give max(7, 10) = 10.
        // The caller's offset Point is changed in place before it is passed on.
        final int offsetSubOrSuperScript = Math.max(superscriptBounds.height() + convertToParameter(paint.getTextSize(), SCRIPT_SPACING) - coreBounds.height() / 2, superscriptBounds.height() / 2);

        Rect shiftedCore = shift(coreBounds, new Point(
                bounds.left - offset.x,
                bounds.top - coreBounds.top + offsetSubOrSuperScript));
        offset.y -= offsetSubOrSuperScript;
        draw(core, canvas, paint, shiftedCore, offset, true);

    }

    /**
     * Grows a measured rect for the node's scripts, which are measured with the view's paint at
     * size / SCRIPT_SCALE_FACTOR. The top becomes min(top - sup / 2, middle - sup - spacing -
     * extra), and the bottom mirrors this with the subscript. E.g. a box from -30 to 0 with a 20
     * px superscript and 2 px spacing gets top min(-40, -37) = -40. Even without scripts, a box
     * shorter than 2 * (spacing + extra) grows to that reach around its middle.
     */
    private Rect extendBoundsForScripts(Rect bounds, MathNode node, int extra, float textSize) {

        paint.setTextSize(paint.getTextSize() / SCRIPT_SCALE_FACTOR);

        boolean scriptExtra = node.superscript != null || node.subscript != null;
        Rect superBounds = node.superscript != null ? boundsFunc(node.superscript, paint) : new Rect();
        Rect subBounds = node.subscript != null ? boundsFunc(node.subscript, paint) : new Rect();
        Rect newBounds = new Rect(bounds);

        newBounds.top = Math.min(bounds.top - superBounds.height() / 2, bounds.top + bounds.height() / 2 - superBounds.height() - convertToParameter(textSize, SCRIPT_SPACING) - extra);
        newBounds.bottom = Math.max(bounds.bottom + subBounds.height() / 2, bounds.top + bounds.height() / 2 + subBounds.height() + convertToParameter(textSize, SCRIPT_SPACING) + extra);
        newBounds.right += Math.max(superBounds.right, subBounds.right) + (scriptExtra ? convertToParameter(textSize, SCRIPT_SPACING) : 0);

        paint.setTextSize(paint.getTextSize() * SCRIPT_SCALE_FACTOR);

        return newBounds;

    }

    /**
     * Copies the node's own content, sharing its child sequences but not its scripts, so
     * drawScript can measure and draw the core without re-entering drawScript. A command becomes a
     * plain node holding its symbol, and anything else becomes a plain node with the same text.
     */
    private MathNode getCore(MathNode a) {
        MathNode core;
        if (a instanceof Sequence) {
            Sequence as = (Sequence) a;
            core = new Sequence();
            ((Sequence) core).items = as.items;
        } else if (a instanceof Fraction) {
            Fraction frac = (Fraction) a;
            core = new Fraction();
            ((Fraction) core).numerator = frac.numerator;
            ((Fraction) core).denominator = frac.denominator;
        } else if (a instanceof Radical) {
            Radical rad = (Radical) a;
            core = new Radical();
            ((Radical) core).degree = rad.degree;
            ((Radical) core).radicand = rad.radicand;
        } else if (a instanceof StyledNode) {
            StyledNode sn = (StyledNode) a;
            core = new StyledNode();
            ((StyledNode) core).body = sn.body;
            ((StyledNode) core).kind = sn.kind;
            ((StyledNode) core).leftDelimiter = sn.leftDelimiter;
            ((StyledNode) core).rightDelimiter = sn.rightDelimiter;
            ((StyledNode) core).color = sn.color;
        } else if (a instanceof Matrix2) {
            Matrix2 matrix = (Matrix2) a;
            core = new Matrix2();
            ((Matrix2) core).rows = matrix.rows;
            ((Matrix2) core).style = matrix.style;
        } else if (a instanceof Command) {
            Command command = (Command) a;
            core = new MathNode();
            core.text = getSymbol(command.name);
            getSymbolPaint(command.name, new Paint(this.paint));
        } else {
            core = new MathNode();
            core.text = a.text;
        }
        return core;
    }

    /**
     * Looks up a string resource named symbol_ plus the name, with braces turned into underscores,
     * e.g. 'alpha' gives symbol_alpha. When no such resource exists, getIdentifier yields 0 and
     * getString throws NotFoundException, so the name itself is shown.
     */
    private String getSymbol(String name) {
        Resources resources = context.getResources();
        try {
            return resources.getString(resources.getIdentifier("symbol_" + name.replace('{', '_').replace('}', '_'), "string", context.getPackageName()));
        } catch (Resources.NotFoundException e) {
            return name;
        }
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Sets the starting text size and colour and starts blinking. It also prepares two debug
        // paints and loads the bundled math and italic fonts, with the system serif for text.
        paint.setTextSize(BASE_FONT_SIZE);
        paint.setColor(getResources().getColor(android.R.color.tab_indicator_text));

        setCursorBlink(true);

        debug1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        debug1.setStrokeWidth(1f);
        debug1.setColor(Color.RED);
        debug1.setStyle(Paint.Style.STROKE);

        debug2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        debug2.setStrokeWidth(1f);
        debug2.setColor(Color.GREEN);
        debug2.setStyle(Paint.Style.FILL);

        setFont(ResourcesCompat.getFont(getContext(), mathFontID), Typeface.SERIF, ResourcesCompat.getFont(getContext(), mathAlternativeSetFontID));

    }

    private void updateIndex() {

        // Works on a copy of the cursor, so stepping back one position to find overCurrent leaves
        // the real cursor unchanged.
        MathCursor superIndex = new MathCursor(index);
        MathCursor last = superIndex.lastLevel();
        last = MathCursor.nextOrSelf(last);
        overCurrent = null;

        // Only a position above 0 has a node to its left.
        if (last.index > 0) {
            --last.index;
            overCurrent = MathCursor.resolve(latexList, superIndex);
        }

        current = MathCursor.resolve(latexList, index);

        // Top-level positions trigger hitBeginning at 0 and hitEnd at the list's length, so an
        // empty formula triggers both. changed fires after every update.
        if (listener != null) {
            if (index.kind == MathCursor.CursorKind.NONE && index.index == 0) {
                listener.hitBeginning(this);
            }
            if (index.kind == MathCursor.CursorKind.NONE && index.index == latexList.items.size()) {
                listener.hitEnd(this);
            }
            listener.changed(this);
        }

        invalidate();

    }

    private void updateLatex() {
        // Serialises the tree through toString; called after each accepted edit.
        latex = latexList.toString();
    }

    public static Rect measureText(String s, Paint paint2) {
        Rect bounds = new Rect();
        // On top of the ink bounds from getTextBounds, each space character anywhere in s adds
        // textSize / 8 to the right, e.g. 6 px per space at size 48.
        float increment = paint2.getTextSize() / 8;
        paint2.getTextBounds(s, 0, s.length(), bounds);
        for (int i = s.length() - 1; i >= 0; --i) {
            if (s.charAt(i) == ' ') {
                bounds.right += increment;
            }
        }
        return bounds;
    }

    public static Rect move(Rect a, Point d) {
        // Places a rect of a's size with its top-left at d and discards a's position. shift, by
        // contrast, translates a by d.
        return new Rect(d.x, d.y, d.x + a.width(), d.y + a.height());
    }

    public static Rect shift(Rect a, Point d) {
        // Returns a translated copy and leaves the argument unchanged.
        Rect shifted = new Rect(a);
        shifted.top += d.y;
        shifted.bottom += d.y;
        shifted.left += d.x;
        shifted.right += d.x;
        return shifted;
    }

    private boolean indexIsInEmptyNonBoundaryList(MathCursor index, Sequence latexList) {
        // True only for a cursor level inside a child box, neither CORE nor top-level NONE, whose
        // list is empty. insertLatex then steps out after a single digit.
        return index.kind != MathCursor.CursorKind.CORE &&
                index.kind != MathCursor.CursorKind.NONE &&
                latexList.items.isEmpty();
    }

    /**
     * Walks the whole tree depth-first, scripts first. In every sequence, each matched bracket
     * pair is folded into an LR StyledNode holding the items between them, e.g. [2, (, x, +, 1, ),
     * y] becomes [2, LR(x + 1), y]. Openers are stacked by position, and each closer pairs with
     * the latest one. Styled nodes other than LR are not entered. With insertedLatex given, the
     * innermost cursor level is moved next to the new node.
     */
    public static void recurseReplaceBracketsWithBoundariesIn(MathNode node, Sequence parent, MathCursor index, String insertedLatex) {

        if (node == null) {
            return;
        }

        recurseReplaceBracketsWithBoundariesIn(node.superscript, parent, index, insertedLatex);
        recurseReplaceBracketsWithBoundariesIn(node.subscript, parent, index, insertedLatex);

        if (node instanceof Fraction) {

            Fraction fraction = (Fraction) node;

            recurseReplaceBracketsWithBoundariesIn(fraction.numerator, parent, index, insertedLatex);
            recurseReplaceBracketsWithBoundariesIn(fraction.denominator, parent, index, insertedLatex);

        } else if (node instanceof Radical) {

            Radical radical = (Radical) node;
            recurseReplaceBracketsWithBoundariesIn(radical.degree, parent, index, insertedLatex);
            recurseReplaceBracketsWithBoundariesIn(radical.radicand, parent, index, insertedLatex);

        } else if (node instanceof StyledNode) {

            StyledNode styledNode = (StyledNode) node;

            if (styledNode.kind == StyledNode.StyleKind.LR) {

                recurseReplaceBracketsWithBoundariesIn(styledNode.body, parent, index, insertedLatex);

            }

        } else if (node instanceof Matrix2) {

            Matrix2 matrix2 = (Matrix2) node;

            for (int i = 0; i < matrix2.rows.size(); i++) {
                for (int j = 0; j < matrix2.rows.get(i).size(); j++) {

                    Sequence seq = matrix2.rows.get(i).get(j);

                    recurseReplaceBracketsWithBoundariesIn(seq, parent, index, insertedLatex);

                }
            }

        } else if (node instanceof Command) {

            // Commands have no children.

        } else if (node instanceof Sequence) {

            Sequence sequence = (Sequence) node;

            ArrayList<Integer> openedBrackets = new ArrayList<>();
            int openBrackets = 0;

            for (int i = 0; i < sequence.items.size(); ++i) {

                // Children are processed before this item is checked, so inner brackets fold
                // first.
                recurseReplaceBracketsWithBoundariesIn(sequence.items.get(i), parent, index, insertedLatex);

                // Nodes without text, such as fractions, cannot be brackets.
                if (sequence.items.get(i).text == null) {
                    continue;
                }

                if (sequence.items.get(i).text.equals("(") ||
                        sequence.items.get(i).text.equals("{") ||
                        sequence.items.get(i).text.equals("[") ||
                        sequence.items.get(i).text.equals("|")) {

                    ++openBrackets;
                    openedBrackets.add(i);

                } else if (sequence.items.get(i).text.equals(")") ||
                        sequence.items.get(i).text.equals("}") ||
                        sequence.items.get(i).text.equals("]") ||
                        sequence.items.get(i).text.equals("|")) {

                    if (openBrackets > 0) {

                        // The body is copied from between the pair. The closer is removed before
                        // the opener so the opener's position is still valid, then the body items
                        // are removed, and the new node takes the opener's place.
                        int openBracketIndex = openedBrackets.get(openedBrackets.size() - 1);
                        openedBrackets.remove(openedBrackets.size() - 1);
                        Sequence newSequence = new Sequence();
                        newSequence.items = new ArrayList<>(sequence.items.subList(openBracketIndex + 1, i));

                        StyledNode lr = new StyledNode();

                        lr.kind = StyledNode.StyleKind.LR;
                        lr.leftDelimiter = sequence.items.get(openBracketIndex).text.charAt(0);
                        lr.rightDelimiter = sequence.items.get(i).text.charAt(0);
                        lr.body = newSequence;

                        sequence.items.remove(i);
                        sequence.items.remove(openBracketIndex);
                        sequence.items.removeAll(newSequence.items);
                        sequence.items.add(openBracketIndex, lr);

                        if (insertedLatex != null) {
                            // Fix index.
                            MathCursor subIndex = getDeepestSubindex(index);

                            // After typing an opener, the cursor lands before the new group; after
                            // any other input it lands just after it.
                            if (insertedLatex.equals("(") || insertedLatex.equals("[") || insertedLatex.equals("|")) {
                                subIndex.index = openBracketIndex;
                            } else {
                                subIndex.index = openBracketIndex + 1;
                            }

                        }
                        // Scanning resumes after the new node, since the loop's ++i follows.
                        i = openBracketIndex;

                    }

                    // The counter is decremented and clamped at 0, so an unmatched closer leaves
                    // it at 0.
                    --openBrackets;
                    openBrackets = Math.max(0, openBrackets);

                }

            }

        }
    }

    private Paint setupPaintForLatex(String s, Paint paint) {

        // Works on a copy so the caller's paint keeps its typeface. Text that is a single letter
        // under alternativeSetRegex switches to the italic variable font, e.g. 'x' does but 'xy'
        // and '2' do not.
        Paint paintClone = new Paint(paint);

        if (s.matches(alternativeSetRegex)) {
            paintClone.setTypeface(alternativeSetFont);

        }
        return paintClone;
    }

    private Paint setupPaintForText(Paint paint) {
        // A copy of paint in textFont at TEXT_OBJECT_SCALE_FACTOR of its size, e.g. 48 becomes
        // 38.4.
        Paint paintClone = new Paint(paint);
        paintClone.setTypeface(textFont);
        paintClone.setTextSize(paint.getTextSize() * TEXT_OBJECT_SCALE_FACTOR);

        return paintClone;
    }

    private int getSymbolPaint(String name, Paint paint2) {
        // Only 'int' is special. The given paint's size is doubled in place, and a quarter of the
        // new size is returned as extra room, e.g. 48 becomes 96 with extra 24. Every caller
        // passes a paint copy, since the paint is changed.
        int extra = 0;
        if (name.equals("int")) {
            // Special case, increase the symbol.
            paint2.setTextSize(paint2.getTextSize() * 2);
            extra += ((int) paint2.getTextSize()) / 4;
        }

        return extra;
    }

    private float getSpacingForNextLatexListItemAsParamter(MathNode item, MathNode nextItem, float forTextSize) {

        // The last item gets no gap. Between two text items none is added when both parse as
        // integers once spaces are removed, or when a period or comma meets an integer on either
        // side, so '1', '2' or '3', '.', '5' stay tight. Integer.parseInt accepts a sign and
        // rejects values beyond int range, so '-2' counts as a number but a very long digit run
        // does not. Other pairs get HORIZONTAL_LATEX_LIST_ITEM_SPACE.
        if (nextItem == null) {
            return 0;
        }

        if (item.text != null && nextItem.text != null) {

            boolean labelIsSimpleNumber = false;
            boolean nextLabelIsSimpleNumber = false;

            try {
                Integer.parseInt(item.text.replace(" ", ""));
                labelIsSimpleNumber = true;
            } catch (NumberFormatException e) {
                labelIsSimpleNumber = false;
            }

            try {
                Integer.parseInt(nextItem.text.replace(" ", ""));
                nextLabelIsSimpleNumber = true;
            } catch (NumberFormatException e) {
                nextLabelIsSimpleNumber = false;
            }

            boolean periodOrComa1 = item.text.equals(".") || item.text.equals(",");
            boolean periodOrComa2 = nextItem.text.equals(".") || nextItem.text.equals(",");

            if ((labelIsSimpleNumber && nextLabelIsSimpleNumber) || (periodOrComa1 && nextLabelIsSimpleNumber) || (labelIsSimpleNumber && periodOrComa2)) {
                return 0;
            }

        }

        return convertToParameter(forTextSize, HORIZONTAL_LATEX_LIST_ITEM_SPACE);

    }

    static public MathCursor getDeepestSubindex(MathCursor index) {
        // Follows next to the innermost level and returns that live level, so writes through it
        // move the real cursor.
        MathCursor it = index;
        while (it.next != null) {
            it = it.next;
        }
        return it;
    }

    /**
     * Entry point that starts the fold at the root; a null insertedLatex leaves the cursor alone.
     */
    static public void replaceBracketsWithBoundariesIn(Sequence list, MathCursor index, String insertedLatex) {
        // put bracketed ranges into their own subnodes
        recurseReplaceBracketsWithBoundariesIn(list, list, index, insertedLatex);

    }

    public static String replacePlaceholdersWithString(String s, String replacement) {
        // Replaces each empty brace pair, e.g. 'x^{}' with '0' gives 'x^0'.
        return s.replace("{}", replacement);
    }

    public static String replacePlaceholdersWithZeros(String s) {
        return replacePlaceholdersWithString(s, "0");
    }

    //endregion

    //region - Public Methods

    public void addSubscript() {
        // target is null when the cursor is at an empty position; there is then nothing to
        // attach a subscript to.
        MathNode target = overCurrent != null ? overCurrent : current;
        // An existing subscript is kept. The cursor stays where it is, and only latex is
        // refreshed.
        if (target == null) {
            return;
        } else if (target.subscript == null) {
            target.subscript = new Sequence();
        }
        updateLatex();
    }

    /**
     * Works like addSubscript, but at an empty cursor position it inserts '{}^{}' through
     * insertLatex, which also runs the regex check and the cursor update.
     */
    public void addSuperscript() {
        MathNode target = overCurrent != null ? overCurrent : current;
        if (target == null) {
            insertLatex("{}^{}");
            return;
        } else if (target.superscript == null) {
            target.superscript = new Sequence();
        }
        updateLatex();
    }

    public void backspace() {

        // Removes the item left of the cursor at its innermost level by decrementing that level's
        // position in place. If the serialised formula then fails regex, the item and position are
        // put back and nothing is refreshed. At position 0 nothing is removed, but latex and the
        // cursor are still refreshed when the formula matches.
        MathCursor last = this.index.lastLevel();
        MathCursor index = MathCursor.nextOrSelf(last);

        Sequence latexList = MathCursor.resolveBox(this.latexList, this.index, last);

        if (latexList == null) {
            return;
        }

        ArrayList<MathNode> nodesToRemove = latexList.items;
        MathNode node = null;
        if (index.index > 0) {
            --index.index;
            node = nodesToRemove.remove(index.index);
        }

        if (!this.latexList.toString().matches(regex)) {
            if (node != null) {
                nodesToRemove.add(index.index, node);
                ++index.index;
            }
        } else {
            updateLatex();
            updateIndex();
        }
    }

    public Rect calculateBounds(MathNode mathNode, boolean showingRect, Paint paint) {

        // Public measuring entry. Beyond boundsFunc's minimum size, it adds the cursor stroke
        // width on the right so a cursor drawn at the right edge fits.
        final Rect bounds = boundsFunc(mathNode, paint, showingRect);

        if (showingRect) {
            // Make room for the cursor stroke.
            final float width = new Paint(cursorPaint).getStrokeWidth();
            bounds.right += width;
        }
        return bounds;

    }

    public void clear() {
        // Replaces both the tree and the cursor, then refreshes so the listener sees the empty
        // state.
        latexList = new Sequence();
        index = new MathCursor();
        updateLatex();
        updateIndex();
    }

    public boolean getCursorBlink() {
        return blinkCursor;
    }

    public Paint getCursorPaint() {
        return cursorPaint;
    }

    public MathCursor getIndex() {
        return index;
    }

    public String getLatex() {
        return latex;
    }

    public Paint getPaint() {
        return paint;
    }

    public void insertLatex(String s) {

        // Parses s and splices its items into the cursor's box at the cursor position, then checks
        // the whole serialised formula against regex. On a match, the cursor moves past the
        // inserted items, brackets are folded, which may move it again, and state is refreshed.
        // Otherwise the same number of items is removed at that position. E.g. [a, b] with the
        // cursor at 1 and 'xy' as two items gives [a, x, y, b] with the cursor at 3.
        Sequence item = LatexParser.parse(s);
        if (item == null) {
            return;
        }

        MathCursor last = index.lastLevel();
        MathCursor subIndex = MathCursor.nextOrSelf(last);
        Sequence latexList = MathCursor.resolveBox(this.latexList, index, last);

        if (latexList == null) {
            return;
        }

        // Computed before inserting: exactly one digit typed into an empty child box makes the
        // cursor step out with next() afterwards.
        boolean isDigit = s.matches("\\d{1}");
        boolean isEmptyInstertion = isDigit && indexIsInEmptyNonBoundaryList(last, latexList);

        latexList.items.addAll(subIndex.index, item.items);

        if (this.latexList.toString().matches(regex)) {
            subIndex.index += item.items.size();
            replaceBracketsWithBoundariesIn(this.latexList, index, s);
            updateLatex();
            updateIndex();
        } else {
            for (int i = 0; i < item.items.size(); ++i) {
                Sequence tmp = MathCursor.resolveBox(this.latexList, index, last);
                tmp.items.remove(subIndex.index);
            }
        }

        if (isEmptyInstertion) {
            next();
        }

    }

    /**
     * Picks the drawn node nearest the tap and moves the cursor before or after it. Distance is
     * measured to the nearest vertical and nearest horizontal edge, even for points inside a rect.
     * Sequences are sorted last, and only a strictly smaller distance replaces the best, so a tie
     * goes to a non-sequence node. If no recorded rect spans x horizontally, the cursor goes to
     * the start or end of the top level instead.
     */
    public void mathViewClicked(float x, float y) {

        Rect bounds = new Rect(0, 0, 0, 0);
        ArrayList<MathNode> nodes = allBounds != null ? new ArrayList<>(allBounds.keySet()) : new ArrayList<>();

        // Sort so that sequences come last.
        nodes.sort((o1, o2) -> ((o1 instanceof Sequence) ? 1 : 0) - ((o2 instanceof Sequence) ? 1 : 0));

        MathNode closestNode = null;
        double closestSquareDistance = Double.MAX_VALUE;
        boolean onRight = false;
        boolean mathViewFound = false;

        for (MathNode node : nodes) {

            Rect bound = allBounds.get(node);

            if (node == latexList) {
                bounds = bound;
            }

            double dx = Math.min(Math.abs(x - bound.left), Math.abs(x - bound.right));
            double dy = Math.min(Math.abs(y - bound.top), Math.abs(y - bound.bottom));
            double squareDistance = dx * dx + dy * dy;
            if (squareDistance < closestSquareDistance) {
                closestSquareDistance = squareDistance;
                closestNode = node;
                // onRight means the tap is nearer the right edge, e.g. left 10, right 50 and x 45
                // give 35 > 5, so the cursor goes after the node.
                onRight = Math.abs(x - bound.left) > Math.abs(x - bound.right);
            }

            if (bound.left < x && x < bound.right) {
                mathViewFound = true;
            }

        }

        if (mathViewFound) {
            if (closestNode != null) {
                MathCursor mathCursor = new MathCursor();
                // A fresh cursor is stepped forward from the start until it resolves to the chosen
                // node; onRight then takes one more step.
                while (MathCursor.resolveRecursive(latexList, mathCursor, true) != closestNode) {
                    mathCursor = mathCursor.moveNext(latexList);
                }

                index = onRight ? mathCursor.moveNext(latexList) : mathCursor;

                updateIndex();
            }
        } else {
            // No node spans the click horizontally: move to either end.
            boolean onRight2 = Math.abs(x - bounds.left) > Math.abs(x - bounds.right);

            index = new MathCursor();
            index.index = onRight2 ? latexList.items.size() : 0;

            updateIndex();
        }

    }

    public void next() {
        // The movement rules live in MathCursor.moveNext, and the result replaces the cursor.
        index = index.moveNext(latexList);
        updateIndex();
    }

    /**
     * Moves the cursor one step left; any break out of the move block goes straight to storing the
     * cursor and refreshing. At position 0 of a child level, the cursor jumps to another box of
     * the same parent or leaves the level. Otherwise it steps back one item and enters that item
     * at its end. It prefers the superscript, then the subscript, then a fraction's denominator, a
     * radicand, a styled body or a matrix's last cell.
     */
    public void previous() {
        MathCursor index = this.index;
        MathCursor last = index.lastLevel();
        MathCursor level = MathCursor.nextOrSelf(last);

        move:
        {
            boolean leftLevel = false;

            if (level.index == 0) {

                // Position 0 of the top level has nothing to its left, so the cursor is kept.
                if (index.kind == MathCursor.CursorKind.NONE) {
                    break move;
                }

                MathCursor parentIndex = new MathCursor(index);
                parentIndex.popLevel();
                MathNode parent = MathCursor.resolve(latexList, parentIndex);

                // At the start of a level: go to the end of the level before it, if the parent has one.
                switch (last.kind.ordinal()) {
                    // Cases are keyed by CursorKind ordinal, so they depend on that enum's order.
                    // Some pop to the parent's position. Others go to the end of a sibling box:
                    // the subscript from 2 when present, the numerator from 4, the degree from 6
                    // when present, and the previous matrix cell, or the previous row's last cell,
                    // from 8.
                    case 1:
                        leftLevel = true;
                        break;
                    case 2:
                        if (parent.subscript != null) {
                            index = new MathCursor(index);
                            index.popLevel();
                            index.pushLevel(MathCursor.CursorKind.SUBSCRIPT, parent.subscript.items.size(), 0, 0);
                            break move;
                        }
                        leftLevel = true;
                        break;
                    case 3:
                    case 5:
                    case 7:
                        index = new MathCursor(index);
                        index.popLevel();
                        break move;
                    case 4: {
                        Fraction fraction = (Fraction) parent;
                        index = new MathCursor(index);
                        index.popLevel();
                        index.pushLevel(MathCursor.CursorKind.NUMERATOR, fraction.numerator.items.size(), 0, 0);
                        break move;
                    }
                    case 6: {
                        Radical radical = (Radical) parent;
                        index = new MathCursor(index);
                        index.popLevel();
                        if (radical.degree != null) {
                            index.pushLevel(MathCursor.CursorKind.DEGREE, radical.degree.items.size(), 0, 0);
                        }
                        break move;
                    }
                    case 8: {
                        Matrix2 matrix2 = (Matrix2) parent;
                        index = new MathCursor(index);
                        index.popLevel();
                        if (last.column > 0) {
                            index.pushLevel(MathCursor.CursorKind.MATRIX, matrix2.rows.get(last.row).get(last.column - 1).items.size(), last.row, last.column - 1);
                        } else if (last.row > 0) {
                            ArrayList<Sequence> previousRow = matrix2.rows.get(last.row - 1);
                            index.pushLevel(MathCursor.CursorKind.MATRIX, previousRow.get(previousRow.size() - 1).items.size(), last.row - 1, previousRow.size() - 1);
                        }
                        break move;
                    }
                    default:
                        index = null;
                        break move;
                }

                // Leave the current level.
                level.index--;
                // After leaving a level, the owning node is resolved below. leftLevel skips its
                // scripts, so the cursor either enters the node's own content at its end or stays
                // before it.
                index.popLevel();

            } else {
                // The live innermost level steps back one item, so the node resolved next is the
                // one the cursor just passed.
                level.index--;
            }

            MathNode node = MathCursor.resolve(latexList, index);

            // A node with scripts is entered at the end of its superscript first, otherwise at the
            // end of its subscript.
            if (!leftLevel && node != null) {
                if (node.superscript != null) {
                    index = new MathCursor(index);
                    index.pushLevel(MathCursor.CursorKind.SUPERSCRIPT, node.superscript.items.size(), 0, 0);
                    break move;
                } else if (node.subscript != null) {
                    index = new MathCursor(index);
                    index.pushLevel(MathCursor.CursorKind.SUBSCRIPT, node.subscript.items.size(), 0, 0);
                    break move;
                }
            }

            // Enter the node before the cursor at its end.
            if (node instanceof Fraction) {
                Fraction fraction = (Fraction) node;
                index = new MathCursor(index);
                index.pushLevel(MathCursor.CursorKind.DENONIMATOR, fraction.denominator.items.size(), 0, 0);
            } else if (node instanceof Radical) {
                Radical radical = (Radical) node;
                index = new MathCursor(index);
                index.pushLevel(MathCursor.CursorKind.RADICAND, radical.radicand.items.size(), 0, 0);
            } else if (node instanceof StyledNode) {
                StyledNode styledNode = (StyledNode) node;
                if (styledNode.body != null) {
                    index = new MathCursor(index);
                    index.pushLevel(MathCursor.CursorKind.CORE, styledNode.body.items.size(), 0, 0);
                }
            } else if (node instanceof Matrix2) {
                Matrix2 matrix2 = (Matrix2) node;
                // A matrix is entered in its last row, at the column given by the first row's
                // length.
                index = new MathCursor(index);
                index.pushLevel(MathCursor.CursorKind.MATRIX,
                        matrix2.rows.get(matrix2.rows.size() - 1).get(matrix2.rows.get(0).size() - 1).items.size(),
                        matrix2.rows.size() - 1, matrix2.rows.get(0).size() - 1);
            }
        }

        this.index = index;
        updateIndex();
    }

    /**
     * Draws either the cancel mark or the formula. For the formula, allBounds is reset, the root
     * is measured and, when centred, offset to the middle of the view. The root rect is then
     * shifted so its measured top-left lands there, and offset passes the baseline depth. E.g. a
     * root from (0, -30) to (100, 10) in a 400 x 200 view lands at (150, 80) to (250, 120) with
     * its baseline at 110.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (latexList == null) {
            return;
        }

        if (cancel) {
            paint.setStyle(Paint.Style.STROKE);
            float width = paint.getStrokeWidth();
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
            // The circle radius is a quarter of the smaller side, e.g. 25 px in a 200 x 100 view.
            // The cross arms end 3 dp inside the circle at 45 degrees, hence the division by the
            // square root of 2.
            float radius = (float) Math.min(0.5 * getWidth(), 0.5 * getHeight()) / 2;
            float p = radius - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            // Draw the cross-hairs
            canvas.drawLine(
                    getWidth() / 2 - p / (float) Math.sqrt(2), getHeight() / 2 - p / (float) Math.sqrt(2),
                    getWidth() / 2 + p / (float) Math.sqrt(2), getHeight() / 2 + p / (float) Math.sqrt(2),
                    paint);
            canvas.drawLine(
                    getWidth() / 2 - p / (float) Math.sqrt(2), getHeight() / 2 + p / (float) Math.sqrt(2),
                    getWidth() / 2 + p / (float) Math.sqrt(2), getHeight() / 2 - p / (float) Math.sqrt(2),
                    paint);
            paint.setStrokeWidth(width);
        } else {
            allBounds = new HashMap<>();
            Rect bounds = boundsFunc(latexList, paint);
            Rect alignedBounds = bounds;
            if (alignment == Alignment.center) {
                alignedBounds = centerFunc(bounds, new Rect(0, 0, getWidth(), getHeight()));
            }
            draw(latexList, canvas, paint, shift(alignedBounds, new Point(-bounds.left, -bounds.top)),
                    new Point(bounds.left, -bounds.top), false);

            paint.setStyle(Paint.Style.STROKE);
            if (border) {
                // Draw a rectangle around
                canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
            }

        }

        // Both branches leave the shared paint in FILL style for the next draw.
        paint.setStyle(Paint.Style.FILL);

    }

    /**
     * Requests the current cursor bounds; the listener's cursorRect receives them on the next draw.
     */
    public void requestCursorRect() {
        wantsCursorRect = true;
        invalidate();
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        invalidate();
    }

    public void setAlternativeSetRegex(String alternativeSetRegex) {
        // Invalidates so the next draw picks fonts with the new pattern.
        this.alternativeSetRegex = alternativeSetRegex;
        invalidate();
    }

    public void setCursorBlink(boolean s) {
        // Turning blinking on creates a new Handler on the calling thread's looper and a task that
        // flips showCursor and reposts itself every BLINK_TIME ms. Running the task once
        // immediately also flips the cursor now. The repost sits in finally, so the cycle
        // continues even if invalidate throws. Turning blinking off hides the cursor, and the
        // pending task stops at its next run.
        if (s) {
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

    public void setCursorPaint(Paint cursorPaint) {
        // Only the reference changes; draw still overwrites its stroke width at each node.
        this.cursorPaint = cursorPaint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any pending tick is removed before posting a new one, so reattaching keeps a single
        // blink cycle.
        if (blinkCursor && handler != null && cursorBlink != null) {
            handler.removeCallbacks(cursorBlink);
            handler.postDelayed(cursorBlink, BLINK_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blink cycle while detached, so the task no longer runs for this view.
        if (handler != null && cursorBlink != null) {
            handler.removeCallbacks(cursorBlink);
        }
        super.onDetachedFromWindow();
    }

    public void setFont(Typeface font) {
        // Uses one typeface for math, text and variable letters.
        setFont(font, font, font);
    }

    /**
     * Sets Typeface values for out MathView.
     *
     * @param mathFont              the font to be used for all non-symbol math related objects.
     * @param textFont              the font to be used for text portions of LaTeX.
     * @param alternativeSetFont    the font to be used when we know the character represents a variable name.
     */
    public void setFont(Typeface mathFont, Typeface textFont, Typeface alternativeSetFont) {
        // Only the main paint gets the math font directly. The other two fonts are applied to
        // paint copies by setupPaintForText and setupPaintForLatex.
        paint.setTypeface(mathFont);
        this.alternativeSetFont = alternativeSetFont;
        this.textFont = textFont;
        invalidate();
    }

    public void setLatex(String s) {
        // '\square' and '\placeholder' become '{}' before parsing. A null parse or any exception
        // leaves the current formula and cursor untouched. Bracket folding runs with insertedLatex
        // null, so the old cursor is not touched; it is then replaced by one at the end of the top
        // level.
        String replaceRules[][] = {{"\\square", "{}"}, {"\\placeholder", "{}"}};
        String newS = s;
        for (String res[] : replaceRules) {
            newS = newS.replace(res[0], res[1]);
        }
        try {
            Sequence parsed = LatexParser.parse(newS);
            if (parsed == null) {
                return;
            }
            latexList = parsed;
        } catch (Exception ex) {
            return;
        }

        replaceBracketsWithBoundariesIn(latexList, index, null);
        index = new MathCursor();
        index.index = latexList.items.size();
        updateLatex();
        updateIndex();
    }

    public void setPaint(Paint paint) {
        // Only the main paint is replaced; cursorPaint and originalPaintTextSize keep their
        // values.
        this.paint = paint;
        invalidate();
    }

    public void setPaintTextSize(float textSize) {
        // Also updates the floor used for fraction parts, which is half this size.
        originalPaintTextSize = textSize;
        paint.setTextSize(textSize);
    }

    //endregion

}
