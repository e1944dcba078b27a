/*
 * Represents a cursor in a tree of LaTeX lists as a chain of levels, and moves it forward and
 * backward through that tree. Each level holds a position in one list, and its type (plus row and
 * column for a matrix) names which child list of the node at that position the next level,
 * subindex, points into. The last level has type NONE and holds the cursor's position in the
 * innermost list. next and previous read the tree through checkSubscript, getContainer and inner2.
 * They return a copy with a level added or removed, or step the last position in place and return
 * the receiver itself.
 */
package com.lanvivo.Algemator.MathView;

public class Index {

	public enum InnerType {
		NONE, SUBSCRIPT, SUPERSCRIPT, NUMERATOR, DENONIMATOR, DEGREE, RADICAND, CORE, MATRIX
	}

	/**
	 * Names the child list of the node at index that subindex enters; NONE marks the last level of
	 * the chain.
	 */
	public InnerType type = InnerType.NONE;
	/**
	 * On the last level this is a gap position that may equal the list size, meaning the end of
	 * the list.
	 */
	public int index;
	/**
	 * Only read when type is MATRIX; removeLevel resets both to 0.
	 */
	int row, column;
	public Index subindex;

	public Index() {

	}

	/**
	 * Copies the chain iteratively, level by level, so callers can call addLevel or removeLevel on
	 * the copy without changing the receiver.
	 */
	public Index(Index other) {
		Index temp = this;

		while (true) {
			temp.type = other.type;
			temp.index = other.index;
			temp.row = other.row;
			temp.column = other.column;

			other = other.subindex;
			if (other != null)
				temp = temp.subindex = new Index();
			else
				break;
		}
	}

	/**
	 * Forward order for a composite node is its body lists first, then its subscript, then its
	 * superscript, then the position past the node.
	 */
	public Index next(LatexList list) {
		// This is the node just right of the cursor, or null at the end of a list, because
		// checkSubscript rejects a position equal to the size.
		LatexNode parent = checkSubscript(list, this);
		if (parent instanceof LatexFraction)
			return new Index(this).addLevel(InnerType.NUMERATOR, 0, 0, 0);
		else if (parent instanceof LatexRadical) {
			if (((LatexRadical) parent).degree != null)
				return new Index(this).addLevel(InnerType.DEGREE, 0, 0, 0);
			else
				return new Index(this).addLevel(
						InnerType.RADICAND, 0, 0, 0);
		} else if (parent instanceof LatexStyle) {
			return new Index(this).addLevel(InnerType.CORE, 0, 0, 0);
		} else if (parent instanceof LatexMatrix) {
			return new Index(this).addLevel(InnerType.MATRIX, 0, 0, 0);
		}
		// At the end of the top-level list there is nowhere to go, so the receiver is returned
		// unchanged.
		if (type == InnerType.NONE && index >= list.list.size()) {
			return this;
		}
		LatexNode container = getContainer(list, this);
		// subOfMe's type tells which kind of list the cursor is in, and subindexOfMe holds the
		// position in it; for a single-level index both are this.
		Index subOfMe = inner2();
		Index subindexOfMe = getInner(subOfMe);

		// set when leaving a script: the owning node is stepped over directly
		boolean fromScript = false;
		Index hign;
		debug: switch (subOfMe.type) {
		case NONE:
			if (subindexOfMe.index < ((LatexList) container).list.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// go down
			break debug;
		case SUBSCRIPT:
			if (subindexOfMe.index < container.subScript.list.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// move on to the superscript
			if (container.superScript != null) {
				return new Index(this).removeLevel().addLevel(
						InnerType.SUPERSCRIPT, 0, 0, 0);
			}
			// step past the node owning the script
			fromScript = true;
			break debug;
		case SUPERSCRIPT:
			if (subindexOfMe.index < container.superScript.list.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// step past the node owning the script
			fromScript = true;
			break debug;
		case NUMERATOR:
			if (subindexOfMe.index < ((LatexFraction) container).numerator.list
					.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// At the end of the numerator the cursor continues at the start of the same fraction's
			// denominator.
			return new Index(this).removeLevel().addLevel(
					InnerType.DENONIMATOR, 0, 0, 0);
		case DENONIMATOR:
			if (subindexOfMe.index < ((LatexFraction) container).denominator.list
					.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// go down
			break debug;
		case DEGREE:
			if (subindexOfMe.index < ((LatexRadical) container).degree.list
					.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			return new Index(this).removeLevel().addLevel(
					InnerType.RADICAND, 0, 0, 0);
		case RADICAND:
			if (subindexOfMe.index < ((LatexRadical) container).radicand.list
					.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// go down
			break debug;
		case CORE:
			if (subindexOfMe.index < ((LatexStyle) container).core.list.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// go down
			break debug;
		case MATRIX:
			if (subindexOfMe.index < ((LatexMatrix) container).matrix
					.get(subOfMe.row).get(subOfMe.column).list.size()) {
				return addScriptIfPossibleNext(parent, subindexOfMe);
			}
			// Matrix cells are walked in place, along the row and then to the next row; in a 2x2
			// matrix the end of cell (0,1) becomes cell (1,0) at index 0.
			if (subOfMe.column < ((LatexMatrix) container).matrix
					.get(subOfMe.row).size() - 1) {
				subOfMe.column++;
				subindexOfMe.index = 0;
				return this;
			}
			if (subOfMe.row < ((LatexMatrix) container).matrix.size() - 1) {
				subOfMe.row++;
				subOfMe.column = 0;
				subindexOfMe.index = 0;
				return this;
			}

			// go down
			break debug;
		default:
			return null;
		}

		// go down
		hign = new Index(this).removeLevel();
		parent = checkSubscript(list, hign);
		subindexOfMe = getInner(hign.inner2());

		// After the owner's scripts the cursor only steps past the owner, so its scripts are not
		// entered again.
		if (fromScript) {
			subindexOfMe.index++;
			return hign;
		}
		// After a body list, the owner's subscript or superscript is entered at 0 if present;
		// otherwise the cursor steps past the owner.
		return hign.addScriptIfPossibleNext(parent, subindexOfMe);
	}

	/**
	 * Mirrors next: passing a node leftward enters the end of its superscript first, else its
	 * subscript, else the end of its last body list.
	 */
	public Index previous(LatexList list) {

		boolean jump = false;

		Index subOfMe = inner2();
		Index subindexOfMe = getInner(subOfMe);

		// At the start of an inner list the cursor leaves it, or moves to the end of the preceding
		// sibling list.
		if (subindexOfMe.index == 0) {
			if (type == InnerType.NONE) {
				return this;
			}
			LatexNode parentOfblock = checkSubscript(list, new Index(this)
					.removeLevel());

			switch (subOfMe.type) {
			case SUBSCRIPT:
				break;
			case SUPERSCRIPT:
				if (parentOfblock.subScript != null) {
					return new Index(this).removeLevel().addLevel(
							InnerType.SUBSCRIPT,
							parentOfblock.subScript.list.size(), 0, 0);
				} else {
					break;
				}
			case NUMERATOR:
				// Leaving the numerator backward puts the cursor at the fraction's own position,
				// just before it.
				return new Index(this).removeLevel();
			case DENONIMATOR:
				return new Index(this).removeLevel().addLevel(
						InnerType.NUMERATOR,
						((LatexFraction) parentOfblock).numerator.list.size(),
						0, 0);
			case DEGREE:
				return new Index(this).removeLevel();
			case RADICAND:
				if (((LatexRadical) parentOfblock).degree != null) {
					return new Index(this).removeLevel().addLevel(
							InnerType.DEGREE,
							((LatexRadical) parentOfblock).degree.list.size(),
							0, 0);
				} else {
					return new Index(this).removeLevel();
				}
			case CORE:
				return new Index(this).removeLevel();
			case MATRIX:
				if (subOfMe.column > 0) {
					return new Index(this).removeLevel()
							.addLevel(
									InnerType.MATRIX,
									((LatexMatrix) parentOfblock).matrix
											.get(subOfMe.row)
											.get(subOfMe.column - 1).list.size(),
									subOfMe.row, subOfMe.column - 1);
				}
				// From the first column, the cursor goes to the previous row, with column set to
				// that row's last cell and the position taken from size of that cell. Keep row,
				// column and size in mind when editing this step.
				if (subOfMe.row > 0) {
					return new Index(this).removeLevel().addLevel(
							InnerType.MATRIX,
							((LatexMatrix) parentOfblock).matrix
									.get(subOfMe.row - 1)
									.get(((LatexMatrix) parentOfblock).matrix
											.get(subOfMe.row - 1).size() - 1).list.size(),
							subOfMe.row - 1,
							((LatexMatrix) parentOfblock).matrix
									.get(subOfMe.row - 1).size() - 1);
				}
				return new Index(this).removeLevel();
			default:
				return null;
			}
			// Script exit: removeLevel here changes the receiver itself, and jump skips the
			// decrement and the script entry, so the cursor goes to the end of the owner's body,
			// or stays before the owner if it has none.
			jump = true;
			subindexOfMe.index--;
			removeLevel();
		}
		// Ordinary step: move left past one node; the node just passed then decides what is
		// entered.
		if (!jump)
			subindexOfMe.index--;

		LatexNode parent = checkSubscript(list, this);

		if (!jump) {
			Index childObject = addScriptIfPossiblePrevious(parent);
			if (childObject != null) {
				return childObject;
			}
		}

		// The end of the last body list is entered; a LatexStyle whose core is null is not
		// entered.
		if (parent instanceof LatexFraction) {
			return new Index(this).addLevel(
					InnerType.DENONIMATOR,
					((LatexFraction) parent).denominator.list.size(), 0, 0);
		} else if (parent instanceof LatexRadical) {
			return new Index(this).addLevel(InnerType.RADICAND,
					((LatexRadical) parent).radicand.list.size(), 0, 0);
		} else if (parent instanceof LatexStyle) {
			if (((LatexStyle) parent).core == null)
				return this;
			return new Index(this).addLevel(InnerType.CORE,
					((LatexStyle) parent).core.list.size(), 0, 0);
		} else if (parent instanceof LatexMatrix) {
			return new Index(this).addLevel(
					InnerType.MATRIX,
					((LatexMatrix) parent).matrix
							.get(((LatexMatrix) parent).matrix.size() - 1)
							.get(((LatexMatrix) parent).matrix.get(0).size() - 1).list
							.size(),
					((LatexMatrix) parent).matrix.size() - 1,
					((LatexMatrix) parent).matrix.get(0).size() - 1);
		}
		return this;
	}

	@Override
	public String toString() {
		return stringify(0);
	}

	private String stringify(int tab) {
		// new String(new char[tab]) makes tab NUL characters, and each one becomes a tab, so every
		// level prints one tab deeper on its own line.
		return new String(new char[tab]).replace("\0", "\t") + " " + type
				+ " " + index + " [" + row + ", " + column + "]:\n"
				+ (subindex != null ? subindex.stringify(tab + 1) : "");
	}

	/**
	 * Walks to the last level, gives it the new type, row and column, and appends a fresh last
	 * level at newIndex. It changes the receiver and returns the root; for example, a NONE index 2
	 * becomes NUMERATOR 2 with a last level at 0.
	 */
	public Index addLevel(InnerType newType, int newIndex, int row, int column) {
		if (subindex != null) {
			subindex.addLevel(newType, newIndex, row, column);
		} else {
			subindex = new Index();
			type = newType;
			subindex.index = newIndex;
			this.row = row;
			this.column = column;
		}
		return this;
	}

	/**
	 * Requires at least two levels, because subindex.subindex is read. The old second-to-last
	 * level becomes the last one, reset to NONE at row 0, column 0.
	 */
	private Index removeLevel() {
		if (subindex.subindex == null) {
			subindex = null;
			type = InnerType.NONE;
			row = 0;
			column = 0;
		} else {
			subindex.removeLevel();
		}

		return this;
	}

	/**
	 * Returns the node that owns the cursor's innermost list, or list itself for a single level.
	 * If that lookup is null, it retries with the second-to-last position one lower.
	 */
	public static LatexNode getContainer(LatexList list, Index index) {
		if (index.subindex == null)
			return list;
		LatexNode result = null;
		result = checkSubscript(list, new Index(index).removeLevel());

		if (result == null) {
			Index temp = new Index(index);
			temp.inner2().index--;
			result = checkSubscript(list, temp.removeLevel());
		}
		return result;
	}

	/**
	 * Returns the second-to-last level, or this for a single-level chain.
	 */
	public Index inner2() {
		if (subindex == null || subindex.subindex == null) {
			return this;
		} else {
			return subindex.inner2();
		}
	}

	public static Index getInner(Index object) {
		return object.subindex != null ? object.subindex : object;
	}

	/**
	 * A subscript is preferred over a superscript. Otherwise the given level, which belongs to
	 * this, is incremented in place.
	 */
	private Index addScriptIfPossibleNext(LatexNode parent, Index subindexOfMe) {
		if (parent instanceof LatexNode && ((LatexNode) parent).subScript != null) {
			return new Index(this).addLevel(InnerType.SUBSCRIPT, 0, 0, 0);
		} else if (parent instanceof LatexNode && ((LatexNode) parent).superScript != null) {
			return new Index(this).addLevel(InnerType.SUPERSCRIPT, 0, 0, 0);
		} else {
			subindexOfMe.index++;
			return this;
		}
	}

	/**
	 * A superscript is preferred over a subscript, and the cursor is placed at its end; null means
	 * the node has no scripts.
	 */
	private Index addScriptIfPossiblePrevious(LatexNode parent) {
		if (parent instanceof LatexNode && ((LatexNode) parent).superScript != null) {
			return new Index(this).addLevel(InnerType.SUPERSCRIPT,
					((LatexNode) parent).superScript.list.size(), 0, 0);
		} else if (parent instanceof LatexNode && ((LatexNode) parent).subScript != null) {
			return new Index(this).addLevel(InnerType.SUBSCRIPT,
					((LatexNode) parent).subScript.list.size(), 0, 0);
		}
		return null;
	}

	public static LatexNode subscriptChecked(LatexList list, Index index,
			boolean allowLastIndex) {
		if (list == null || list.list == null || index == null) {
			return null;
		}
		// With a size-3 list, position 3 yields list itself only when allowLastIndex is true;
		// otherwise it yields null, as does position 4 in either case.
		if (index.index >= list.list.size()) {
			if (!allowLastIndex || index.index != list.list.size()) {
				return null;
			} else {
				return list;
			}
		}

		LatexNode result = list.list.get(index.index);

		switch (index.type) {
		case NONE:
			return result;
		case SUBSCRIPT:
			return subscriptChecked(result.subScript, index.subindex,
					allowLastIndex);
		case SUPERSCRIPT:
			return subscriptChecked(result.superScript, index.subindex,
					allowLastIndex);

		case NUMERATOR:
			return subscriptChecked(((LatexFraction) result).numerator,
					index.subindex, allowLastIndex);
		case DENONIMATOR:
			return subscriptChecked(((LatexFraction) result).denominator,
					index.subindex, allowLastIndex);
		case DEGREE:
			return subscriptChecked(((LatexRadical) result).degree,
					index.subindex, allowLastIndex);
		case RADICAND:
			return subscriptChecked(((LatexRadical) result).radicand,
					index.subindex, allowLastIndex);
		case CORE:
			return subscriptChecked(((LatexStyle) result).core, index.subindex,
					allowLastIndex);
		case MATRIX:
			return subscriptChecked(
					((LatexMatrix) result).matrix.get(index.row).get(
							index.column), index.subindex, allowLastIndex);
		default:
			return null;
		}
	}

	public static LatexNode checkSubscript(LatexList list, Index index) {
		return subscriptChecked(list, index, false);
	}

	/**
	 * container is expected to be a level of index, normally inner2(). Its type selects which
	 * child list of the owning node from getContainer is returned.
	 */
	public static LatexList containerList(LatexList list, Index index,
			Index container) {
		LatexNode containerObject = getContainer(list, index);
		switch (container.type) {
		case NONE:
			return list;

		case SUBSCRIPT:
			return containerObject.subScript;

		case SUPERSCRIPT:
			return containerObject.superScript;

		case NUMERATOR:
			return ((LatexFraction) containerObject).numerator;

		case DENONIMATOR:
			return ((LatexFraction) containerObject).denominator;

		case DEGREE:
			return ((LatexRadical) containerObject).degree;

		case RADICAND:
			return ((LatexRadical) containerObject).radicand;

		case CORE:
			return ((LatexStyle) containerObject).core;

		case MATRIX:
			return ((LatexMatrix) containerObject).matrix.get(container.row)
					.get(container.column);

		default:
			return null;
		}
	}
}
