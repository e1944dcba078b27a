/*
 * Addresses a position in a nested math tree as a chain of levels. Each level's index picks a node
 * in one sequence, and its kind, row and column pick the child sequence of that node that the next
 * level indexes into; the innermost index is the caret. The resolve functions walk a chain down
 * from a root Sequence to a node, owning node or box. append2 and trimTail push and pop the
 * innermost level, and moveNext steps through a node's boxes, then its subscript, then its
 * superscript, then past it. Most paths copy the chain before changing it, but the step-over paths
 * change and return the receiver itself.
 */
package app.math;

import java.util.ArrayList;

public class MathCursor {
    public enum CursorKind {
            NONE,
        SUBSCRIPT,
        SUPERSCRIPT,
        NUMERATOR,
        DENONIMATOR,
        DEGREE,
        RADICAND,
        CORE,
        MATRIX,
    }

    /**
     * Which box of the node at index holds the next level; append2 sets it and trimTail resets it
     * to NONE.
     */
    public CursorKind kind = CursorKind.NONE;
    public int index; // index for the character in this sequence
    public int row; // for use with MATRIX kind
    public int column; // for use with MATRIX kind
    public MathCursor next; // for subsequent levels

    public MathCursor() {
    }

    /**
     * Deep-copies the chain level by level, so later edits to the copy do not touch the source's
     * levels.
     */
    public MathCursor(MathCursor cursor) {
        for (MathCursor current = this, src = cursor;;) {
            current.kind = src.kind;
            current.index = src.index;
            current.row = src.row;
            current.column = src.column;
            src = src.next;
            if (src != null)
                current = current.next = new MathCursor();
            else break;
        }
    }

    // Resolve functions return the node WHERE the cursor points to.

    public static MathNode resolve(Sequence seq, MathCursor cursor) {
        // Uses hitEnd false, so a caret just past the last item resolves to null rather than to
        // its sequence.
        return resolveRecursive(seq, cursor, false);
    }

    /**
     * Finds the owner node through resolveNode and returns the child sequence that box.kind
     * selects, using box.row and box.column for MATRIX; NONE returns the root seq at any depth.
     */
    public static Sequence resolveBox(Sequence seq, MathCursor cursor, MathCursor box) {
        MathNode node = resolveNode(seq, cursor);
        switch (box.kind) {
            case NONE:
                return seq;
            case SUBSCRIPT:
                return node.subscript;
            case SUPERSCRIPT:
                return node.superscript;
            case NUMERATOR:
                return ((Fraction)node).numerator;
            case DENONIMATOR:
                return ((Fraction)node).denominator;
            case DEGREE:
                return ((Radical)node).degree;
            case RADICAND:
                return ((Radical)node).radicand;
            case CORE:
                return ((StyledNode)node).body;
            case MATRIX:
                return ((Matrix2)node).rows.get(box.row).get(box.column);
        }
        return null;
    }

    // Resolves the node that holds the innermost level of the cursor.
    public static MathNode resolveNode(Sequence seq, MathCursor cursor) {
        // A one-level cursor lies directly in the root, which is then its owner.
        if (cursor.next == null)
            return seq;
        // Pops the innermost level from a copy and resolves what the parent level points at, which
        // is the node whose box holds the caret.
        MathCursor original = new MathCursor(cursor);
        original.trimTail();
        MathNode result = resolve(seq, original);
        if (result != null)
            return result;
        // If that index is past its sequence's end, retries one item earlier; e.g. parent index 3
        // in a 3-item sequence resolves item 2.
        MathCursor next = new MathCursor(cursor);
        next.lastLevel().index--;
        next.trimTail();
        return resolve(seq, next);
    }

    /**
     * Paired with lastLevel, this yields the innermost level, or the only level of a one-level
     * cursor.
     */
    public static MathCursor nextOrSelf(MathCursor cursor) {
            MathCursor next = cursor.next;
        if (next != null) return next;
        return cursor;
    }

    public static MathNode resolveRecursive(Sequence seq, MathCursor cursor, boolean hitEnd) {
        if (seq == null || seq.items == null || cursor == null)
            return null;
        // An index past the end fails. With hitEnd, an index equal to size (caret after the last
        // item) yields the sequence at this depth.
        if (cursor.index >= seq.items.size())
            if (hitEnd && cursor.index == seq.items.size())
                return seq;
            else return null;
        MathNode node = seq.items.get(cursor.index);
        Sequence nextSeq = null;
        switch (cursor.kind) {
            case NONE:
                return node;
            case SUBSCRIPT:
                nextSeq = node.subscript;
                break;
            case SUPERSCRIPT:
                nextSeq = node.superscript;
                break;
            case NUMERATOR:
                nextSeq = ((Fraction)node).numerator;
                break;
            case DENONIMATOR:
                nextSeq = ((Fraction)node).denominator;
                break;
            case DEGREE:
                nextSeq = ((Radical)node).degree;
                break;
            case RADICAND:
                nextSeq = ((Radical)node).radicand;
                break;
            case CORE:
                nextSeq = ((StyledNode)node).body;
                break;
            case MATRIX:
                nextSeq = ((Matrix2)node).rows.get(cursor.row).get(cursor.column);
                break;
        }
        // An absent optional box, such as a missing script or degree, stops the walk with null.
        if (nextSeq == null) return null;
        // Pass on to child, replacing the current node with the next level
        return resolveRecursive(nextSeq, cursor.next, hitEnd);
    }

    /**
     * Descends one level: walks to the innermost level, sets its kind, row and column to open that
     * box of its node, and adds a new innermost level at index. Returns the head of the chain.
     */
    public MathCursor append2(CursorKind kind, int index, int row, int column) {
        if (this.next != null)
            this.next.append2(kind, index, row, column);
        else {
            MathCursor next = this.next = new MathCursor();
            this.kind = kind;
            next.index = index;
            this.row = row;
            this.column = column;
        }
        return this;
    }

    /**
     * To move past the node at nextCursor, returns a copy that enters its subscript at 0 if it has
     * one, otherwise its superscript. Otherwise it increments nextCursor.index in place and
     * returns the receiver; a null node takes this last path.
     */
    public final MathCursor addScript(MathNode node, MathCursor nextCursor) {
        MathCursor subCursor;
        if (node instanceof MathNode && node.subscript != null)
            (subCursor = new MathCursor(this)).append2(CursorKind.SUBSCRIPT, 0, 0, 0);
        else if (node instanceof MathNode && node.superscript != null)
            (subCursor = new MathCursor(this)).append2(CursorKind.SUPERSCRIPT, 0, 0, 0);
        else {
            nextCursor.index++;
            return this;
        }
        return subCursor;
    }

    /**
     * Returns the second-to-last level, whose kind names the box holding the caret, or the only
     * level of a one-level cursor; for A->B->C it returns B.
     */
    public MathCursor lastLevel() {
        MathCursor next = this.next;
        if (next != null && next.next != null)
            return this.next.lastLevel();
        return this;
    }

    public MathCursor moveNext(Sequence seq) {
        MathNode node = resolve(seq, this); // points to the last matched node
        // A node with boxes is entered at the start of its first box: the numerator, the degree if
        // present (else the radicand), the styled body, or matrix cell [0, 0].
        if (node instanceof Fraction) {
            MathCursor newCursor = new MathCursor(this);
            newCursor.append2(CursorKind.NUMERATOR, 0, 0, 0);
            return newCursor;
        } else if (node instanceof Radical) {
            if (((Radical)node).degree != null) {
                MathCursor newCursor = new MathCursor(this);
                newCursor.append2(CursorKind.DEGREE, 0, 0, 0);
                return newCursor;
            } else {
                MathCursor newCursor = new MathCursor(this);
                newCursor.append2(CursorKind.RADICAND, 0, 0, 0);
                return newCursor;
            }
        } else if (node instanceof StyledNode) {
            MathCursor newCursor = new MathCursor(this);
            newCursor.append2(CursorKind.CORE, 0, 0, 0);
            return newCursor;
        } else if (node instanceof Matrix2) {
            MathCursor newCursor = new MathCursor(this);
            newCursor.append2(CursorKind.MATRIX, 0, 0, 0);
            return newCursor;
        }
        // A one-level caret at or past the end of the root has nowhere to go and is returned
        // unchanged.
        if (this.kind == CursorKind.NONE && this.index >= seq.items.size())
            return this;
        MathNode seqNode = resolveNode(seq, this); // gets me the last sequence or node
        MathCursor lastLevel = this.lastLevel(); // tail-most cursor
        MathCursor nextCursor = nextOrSelf(lastLevel); // next cursor in the tail-most cursor
        boolean lateIncrement = false;
        MathCursor origCursor;

        // Example: root [x, a/b] with level0 NUMERATOR index 1 and level1 index 0. 'a' has no
        // scripts, so level1.index becomes 1. The next call finds 1 >= 1 and returns a copy in
        // DENONIMATOR at 0.
        switch (lastLevel.kind) {
            case SUBSCRIPT:
                if (nextCursor.index < seqNode.subscript.items.size())
                    return addScript(node, nextCursor);
                else if (seqNode.superscript != null) {
                    (origCursor = new MathCursor(this)).trimTail();
                    origCursor.append2(CursorKind.SUPERSCRIPT, 0, 0, 0);
                    return origCursor;
                }
                // lateIncrement makes leaving a script step past its owner instead of re-entering
                // the owner's scripts.
                lateIncrement = true;
                break; // case NONE

            case SUPERSCRIPT:
                if (nextCursor.index < seqNode.superscript.items.size())
                    return addScript(node, nextCursor);
                lateIncrement = true;
                break; // case NONE

            case NUMERATOR:
                if (nextCursor.index < ((Fraction)seqNode).numerator.items.size())
                    return addScript(node, nextCursor);
                (origCursor = new MathCursor(this)).trimTail();
                // The end of the numerator continues at the start of the same fraction's
                // denominator.
                origCursor.append2(CursorKind.DENONIMATOR, 0, 0, 0);
                return origCursor;

            case DENONIMATOR:
                if (nextCursor.index < ((Fraction)seqNode).denominator.items.size())
                    return addScript(node, nextCursor);
                break; // case NONE

            case DEGREE:
                if (nextCursor.index < ((Radical)seqNode).degree.items.size())
                    return addScript(node, nextCursor);
                (origCursor = new MathCursor(this)).trimTail();
                // The end of the degree continues at the start of the radicand.
                origCursor.append2(CursorKind.RADICAND, 0, 0, 0);
                return origCursor;

            case RADICAND:
                if (nextCursor.index < ((Radical)seqNode).radicand.items.size())
                    return addScript(node, nextCursor);
                break; // case NONE

            case CORE:
                if (nextCursor.index < ((StyledNode)seqNode).body.items.size())
                    return addScript(node, nextCursor);
                break;

            case MATRIX:
                if (nextCursor.index < ((Matrix2)seqNode).rows.get(lastLevel.row).get(lastLevel.column).items.size())
                    return addScript(node, nextCursor);
                else {
                    // 1   2   3   4
                    //            ^
                    //            0,3
                    Matrix2 matrix = (Matrix2)seqNode;
                    // At the end of a cell, moves right within the row, then to the first cell of
                    // the next row, and leaves the matrix only after the last cell; these moves
                    // edit the receiver in place.
                    if (lastLevel.column < matrix.rows.get(lastLevel.row).size() - 1) {
                        lastLevel.column++;
                        nextCursor.index = 0;
                    }
                    else if (lastLevel.row < matrix.rows.size() - 1) {
                        lastLevel.row++;
                        lastLevel.column = 0;
                        nextCursor.index = 0;
                    }
                    else break;
                    return this;
                }
            case NONE:
                if (nextCursor.index < ((Sequence)seqNode).items.size())
                    return addScript(node, nextCursor);
                break;

            default: return null;
        }
        // Leave the innermost level and move on from the node that holds it
        origCursor = new MathCursor(this);
        origCursor.trimTail();
        node = resolve(seq, origCursor);
        nextCursor = nextOrSelf(origCursor.lastLevel());
        if (lateIncrement)
            nextCursor.index++;
        else
            return origCursor.addScript(node, nextCursor);
        return origCursor;
    }

    /**
     * The second-to-last level drops its next and its box selection. Needs at least two levels,
     * since it reads next.next.
     */
    public final MathCursor trimTail() {
        if (this.next.next == null) {
            this.next = null;
            this.kind = CursorKind.NONE;
            this.row = 0;
            this.column = 0;
        }
        else
            this.next.trimTail();
        return this;
    }

    /**
     * The editor's names for append2 and trimTail.
     */
    public MathCursor pushLevel(CursorKind kind, int index, int row, int column) {
        return append2(kind, index, row, column);
    }

    public MathCursor popLevel() {
        return trimTail();
    }

    public final String describe(int depth) {
        // new char[depth] holds depth NUL characters, each replaced by a tab for indentation.
        String tabs = new String(new char[depth]).replace("\0", "\t");
        String message = tabs + " " + this.kind + " " + this.index + " [" + this.row + ", " + this.column + "]:\n" +
            (this.next != null ? this.next.describe(this.index + 1) : "");
        return message;
    }

    public String toString() {
        return this.describe(0);
    }
}
