/*
 * Describes a solution set for x as a number domain, lower and upper bound lists whose entries are
 * numbers or expressions, and excluded values. merge folds another range into this one: it keeps
 * the smaller domain, the tighter numeric bound at index 0 of each list and one entry per matching
 * expression bound. computeBounds reduces everything to numbers by evaluating expressions with "x"
 * and 0, and toLatex renders the set. The lists passed to the constructor are kept as is, and
 * merge changes them in place.
 */
package algebra;

import java.util.ArrayList;

public class Range {
	public NumberSet domain;
	public ArrayList<ValueFlag> lowerBounds;
	public ArrayList<ValueFlag> upperBounds;
	public ArrayList<NumericTerm> excluded;

	public ValueList computeBounds() {
		var lower = Double.NEGATIVE_INFINITY;
		var upper = Double.POSITIVE_INFINITY;
		var excl = Lists.of(new Double [] {});

		// Bounds whose flag is not set are moved inwards by a small epsilon
		for (var b : this.lowerBounds) {
			// Keeps the largest lower bound: bounds 2 with its flag set and 3 with its flag unset
			// give 3 + 1e-6. A later bound 3 with its flag set does not beat 3.000001, so it is
			// ignored.
			if (b.term.value != null) {
				if (b.term.value > lower) {
					lower = b.term.value;
					if (!b.negative) lower += 1e-6;
				}
				continue;
			}
			if (b.term.expression != null) {
				double e;
				try {
					e = b.term.expression.evaluate("x", 0d, null);
					if (e > lower) {
						if (b.negative) lower = e;
						else lower = e + 1e-6;
					}
				} catch (CalculationException e1) {
					// An expression that fails to evaluate is skipped, so the current bound stays.
					continue;
				}
			}
		}

		for (var b : this.upperBounds) {
			if (b.term.value != null) {
				// Keeps the smallest upper bound. The 1e-6 shift is subtracted here, which
				// moves the upper bound inward.
				if (b.term.value < upper) {
					upper = b.term.value;
					if (!b.negative) upper -= 1e-6;
				}
				continue;
			}
			if (b.term.expression != null) {
				double e;
				try {
					e = b.term.expression.evaluate("x", 0d, null);
					if (e < upper) {
						if (b.negative) upper = e;
						else upper = e - 1e-6;
					}
				} catch (CalculationException e1) {
					continue;
				}
			}
		}

		// Numeric exclusions are added even when already present, but an evaluated expression is
		// added only when its value is new.
		for (var e : this.excluded) {
			if (e.value != null) {
				excl.add(e.value);
				continue;
			}
			if (e.expression != null) {
				try {
					var n = e.expression.evaluate("x", 0d, null);
					if (!excl.contains(n)) excl.add(n);
				} catch (CalculationException e1) {
					continue;
				}
			}
		}

		// With no usable bounds, the result spans negative to positive infinity.
		return new ValueList(lower, upper, excl);
	}

	public void merge(Range r) {
		var dom = r.domain;
		// A lower rank is a smaller set, so Natural (1) replaces Real (4), but not the reverse.
		if (this.domainRank(dom) < this.domainRank(this.domain)) this.domain = dom;

		this.addBounds(r.lowerBounds);

		for (var b : r.upperBounds) {
			if (b.term.value != null) {
				// Only index 0 holds the numeric upper bound, so the list must be non-empty. A
				// smaller value replaces it, and so does an equal value whose negative flag is unset
				// when the current one's is set.
				if (this.upperBounds.get(0).term.value != null
						&& (b.term.value < this.upperBounds.get(0).term.value
								|| b.term.value.equals(this.upperBounds.get(0).term.value) && !b.negative
										&& this.upperBounds.get(0).negative)) {
					this.upperBounds.set(0, b);
				}

				continue;
			}
			if (b.term.expression != null) {
				// Expression bounds are found with matches. A matched entry is replaced only when
				// its flag is set and the new one's is not. An unmatched expression is appended.
				Integer i = -1;
				for (var j = 0; j < this.upperBounds.size(); j++) {
					if (b.term.expression != null && this.upperBounds.get(j).term.expression != null
							&& b.term.expression.matches(this.upperBounds.get(j).term.expression)) {
						i = j;
						break;
					}
				}

				if (i != -1) {
					if (this.upperBounds.get(i).negative && !b.negative) this.upperBounds.set(i, b);
				} else
					this.upperBounds.add(b);
			}
		}

		// Excluded entries count as duplicates when their numeric values are equal or their
		// expressions match.
		for (var n : (r.excluded == null ? null : new ArrayList<>(r.excluded))) {
			boolean f;
			f = false;
			for (var n1 : this.excluded)
				if (n1.value != null && n.value != null && n1.value.equals(n.value) || n1.expression != null
						&& n.expression != null && n1.expression.matches(n.expression)) {
					f = true;
					break;
				}

			if (!f) this.excluded.add(n);
		}
	}

	public String toLatex() throws CalculationException {
		var s = "x\\in ";
		switch (this.domain) {
		case Natural:
			s += "\\mathbb{N}";
			break;
		case Integer:
			s += "\\mathbb{Z}";
			break;
		case Rational:
			s += "\\mathbb{Q}";
			break;
		case Real:
			s += "\\mathbb{R}";
			break;
		}
		// Excluded values follow as a set difference, separated by semicolons.
		if (this.excluded.size() > 0) {
			s += "\\backslash \\left{ ";
			for (var i = 0; i < this.excluded.size(); i++) {
				if (this.excluded.get(i).value != null)
					s += MathUtils.formatDecimal(this.excluded.get(i).value);
				else if (this.excluded.get(i).expression != null)
					s += this.excluded.get(i).expression.formatLatex(false);
				if (i < this.excluded.size() - 1) s += ";";
			}
			s += "\\right} ";
		}
		// Both loops start at index 1, so the numeric bound held at index 0 is not printed. A set
		// flag prints a non-strict sign.
		for (var i = 1; i < this.lowerBounds.size(); i++) {
			if (this.lowerBounds.get(i).term.expression != null)
				s += ",x" + (this.lowerBounds.get(i).negative ? "\\geq " : ">")
						+ this.lowerBounds.get(i).term.expression.formatLatex(false);
			else if (this.lowerBounds.get(i).term.value != null)
				s += ",x" + (this.lowerBounds.get(i).negative ? "\\geq " : ">")
						+ MathUtils.formatDecimal(this.lowerBounds.get(i).term.value);
		}
		for (var i = 1; i < this.upperBounds.size(); i++)
			if (this.upperBounds.get(i).term.expression != null)
				s += ",x" + (this.upperBounds.get(i).negative ? "\\leq " : "<")
						+ this.upperBounds.get(i).term.expression.formatLatex(false);
			else if (this.upperBounds.get(i).term.value != null)
				s += ",x" + (this.upperBounds.get(i).negative ? "\\leq " : "<")
						+ MathUtils.formatDecimal(this.upperBounds.get(i).term.value);
		return s;
	}

	public Range(String type, NumberSet domain, ArrayList<ValueFlag> lowerBounds, ArrayList<ValueFlag> upperBounds,
			ArrayList<NumericTerm> excluded) {
		this.domain = domain;
		this.lowerBounds = lowerBounds;
		this.upperBounds = upperBounds;
		this.excluded = excluded;
	}

	/**
	 * Mirrors merge's upper-bound loop for lower bounds, and lowerBounds must be non-empty. A
	 * larger number replaces index 0, as does an equal number with an unset flag over one whose
	 * flag is set. Expressions are appended when unmatched, or replaced under the same flag rule.
	 */
	public void addBounds(ArrayList<ValueFlag> bounds) {
		for (var b : bounds) {
			if (b.term.value != null) {
				if (this.lowerBounds.get(0).term.value != null
						&& (b.term.value > this.lowerBounds.get(0).term.value
								|| b.term.value.equals(this.lowerBounds.get(0).term.value) && !b.negative
										&& this.lowerBounds.get(0).negative)) {
					this.lowerBounds.set(0, b);
				}
			} else if (b.term.expression != null) {
				var i = -1;
				for (var j = 0; j < this.lowerBounds.size(); j++) {
					if (b.term.expression != null && this.lowerBounds.get(j).term.expression != null
							&& b.term.expression.matches(this.lowerBounds.get(j).term.expression)) {
						i = j;
						break;
					}
				}

				if (i == -1)
					this.lowerBounds.add(b);
				else if (this.lowerBounds.get(i).negative && !b.negative)
					this.lowerBounds.set(i, b);
			}
		}
	}

	/**
	 * Orders the domains by inclusion, from Natural at 1 to Real at 4.
	 */
	public final Integer domainRank(NumberSet dom) {
		switch (dom) {
		case Real:
			return 4;
		case Rational:
			return 3;
		case Integer:
			return 2;
		case Natural:
			return 1;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return "Range(" + this.domain + ", " + this.lowerBounds + ", " + this.upperBounds + ", " + this.excluded + ")";
	}
}
