package algebra;

import java.util.ArrayList;

/**
 * Expression analysis helpers and step-by-step arithmetic layouts.
 */
public class ExpressionSteps {

	public static Boolean hasMatchingTerm(MathNode c,SymbolNode symbol) throws CalculationException {
		Boolean found=false;
		FlagTermListState collected=collectTermsWith(c, 1.0, false, true,true);
		for(MathNode term:collected.terms) {
			if(term.matches(symbol)) {
				found=true;
				break;
			}
		}
		return found;
	}

	public static String getGeneralLabel(
			EquationForm form) {
		switch (form.ordinal()) {
		case 0:
			return Messages.getString("general_49");
		case 1:
			return Messages.getString("general_50");
		case 2:
			return Messages.getString("general_51");
		case 3:
			return Messages.getString("general_52");
		default:
			// An ordinal outside 0 to 3 ends the JVM with exit status 8.
			System.exit(8);
			return null;
		}
	}

	/**
	 * Column addition layout; carries are shown as subscripts above each digit.
	 */
	public static ArrayList<OutputItem> buildColumnSumTable(
			ArrayList<Integer> row, Boolean header) {
		StepType row2;
		row2=StepType.Text;
		Integer sum;
		ArrayList<Integer> Regional;
		Regional=new ArrayList<Integer>(row);
		sum=0;
		Integer width;
		width=-1;
		for(Integer j:Regional) {
			String s=j.toString();
			if(s.length()>width) {
				width=s.length();
			}
			sum=j+sum;
		}
		if(sum>=(int)(Math.pow(10, width))) {
			width=width+1;
		}
		ArrayList<OutputItem> result=Lists.newList();
		// Every addend except the last gets a row here; the last is built column by column below
		// so that the carries sit on its digits.
		for(int i=0;i<Regional.size()-1;i++) {
			String outstr="";
			if(header) {
				outstr=formatIntegers(Regional.get(i), width, Regional.size()-1-i);
			}else {
				outstr=formatIntegers(Regional.get(i),width, 0);
			}
			// The plus sign goes before every addend but the first, and only when there is no
			// header.
			outstr=(i>0&&!header?"+":"")+outstr;

			result.add(new OutputItem("", null, outstr, row2,"","","",0,(i!=0&&!header?"":"+"),null, false, null, true,false));
		}
		String rowdata;
		rowdata="";
		int carry =0;
		// Columns run from least to most significant, so the carry produced by column i is shown
		// above column i-1 on the next pass.
		for(int i=width-1;i>=0;i--) {
			String index;
			// A zero carry is still written, in a fully transparent color, so every column keeps
			// the same height and the digits stay aligned.
			if(carry==0) {
				index="_{\\color{#00000000}{";
			}else {index="_{\\color{"+Settings2.current.accentColor+"}{";
			}

			index+=carry+"}}";
			String res;
			// Leading zeros of the last addend are drawn transparent as padding, but a last addend
			// of 0 keeps its visible digit in the units column.
			if(extractDigit(i, Regional.get(Regional.size()-1), width)==0&&Regional.get(Regional.size()-1)<(int)(Math.pow(10, width-i))
					&&!(Regional.get(Regional.size()-1)==0&&i==width-1)) {
				res="\\color{#00000000}{0";
				index+="}";
			}else {
				res=extractDigit(i, Regional.get(Regional.size()-1), width).toString();
			}
			rowdata=res+index+rowdata;
			// The carry into this column is already in the total, so the new carry is (incoming
			// carry + column digits) / 10, e.g. 7+8+1 = 16 gives carry 1.
			for(Integer ci:Regional) {
				carry +=extractDigit(i, ci, width);
			}
			if(carry>=10) {
				carry =(int)Math.floor(carry/10.0);
			}else {
				carry =0;
			}
		}
		result.add(new OutputItem("", null, (header?"":"+")+rowdata, row2,"","","",0,(header?"+":""),null, false, null, true,false));

		result.add(new OutputItem("", null, StepType.Divider));
		result.add(new OutputItem("", null, formatIntegerPair(sum, width), row2,"+"));
		return result;
	}

	public static Boolean isFullyCollected(MathNode c) throws CalculationException {
		Boolean result=false;
		FlagTermListState collected=collectTermsWith(c, 1.0, false, true,true);
		// The result is true only when the number of collected terms equals the number of
		// top-level elements.
		if(collected.terms.size()==Messages.getElements(c).size()) {
			result=true;
		}
		return result;
	}

	/**
	 * Long division steps; a remainder seen before marks the repeating digits.
	 */
	public static TermsAndLabel longDivision(MathNode c, Boolean frac) throws CalculationException {
		StepType step=StepType.Text;

		ErrorCode e=ErrorCode.AdvancedDivisionError;
		ArrayList<NumberNode> nums=Lists.newList();
		int stepCount=0;
		Integer repeatValue=0;
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("÷")) {
				// Exactly two operands are accepted: a whole, non-negative dividend and a whole,
				// positive divisor. Anything else throws.
				if(op.operands.size()==2) {
					for(int i=0;i<op.operands.size();i++) {
						if(op.operands.get(i) instanceof NumberNode) {
							NumberNode num=(NumberNode)op.operands.get(i);
							if(!NumberUtils.isWholeNumber(num.value)||num.negative) {
								throw new CalculationException(e);
							}else {
								// Only the divisor, the last operand, must be nonzero; a zero
								// dividend is allowed.
								if(num.value==0&&i==op.operands.size()-1) {
									throw new CalculationException(e);
								}
								nums.add(num);
							}
						}else {
							throw new CalculationException(e);
						}
					}
				}else {
					throw new CalculationException(ErrorCode.TooManyNumbersInDivision);
				}
			}else {
				throw new CalculationException(e);
			}
		}else {
			throw new CalculationException(e);
		}
		ArrayList<OutputItem> steps2=Lists.newList();
		Integer dividend=(int)(nums.get(0).value);
		Integer originalDigits=dividend.toString().length();
		Double currentNumber=0.0;
		ArrayList<Double> seen=Lists.newList();
		Double div=nums.get(1).value;

		Boolean repeating=false;

		String num2=dividend+"\\div "+(Integer.valueOf((int)(div.doubleValue()))).toString()+"=";

		Boolean dividerPlaced=false;
		Boolean hasInitial=true;
		String quotient="";
		// A dividend smaller than the divisor has an integer part of 0, so the quotient starts
		// with "0".
		if(dividend<div) {
			quotient="0";
		}
		String outnum="";
		String prevsteps="";
		Integer totalSteps=0;
		double prevLength=0.0;
		boolean stopAtDigits=frac;
		// With frac set, division stops once all dividend digits are used and the remainder is
		// reported. Otherwise it continues into decimals until the remainder is 0, or for at most
		// 10 steps past the last digit.
		while(stopAtDigits?stepCount<originalDigits:(!((stepCount>=originalDigits)&&(prevLength==0.0))&&totalSteps<10)) {

			if(stepCount>=originalDigits) {
				totalSteps=totalSteps+1;
			}
			Boolean divisible=false;
			while(!divisible) {
				// Digits are brought down until the running number reaches the divisor. Once the
				// digits are used up, zeros are appended instead, and the decimal separator goes
				// in at the first such step.
				if(currentNumber<div) {
					if(stepCount<originalDigits) {
						currentNumber=extractDigit(stepCount, dividend, originalDigits).longValue()+currentNumber*10.0;
						stepCount++;
						continue;
					}
					if(stopAtDigits) {
						break;
					}
					if(stepCount==originalDigits&&!dividerPlaced) {
						dividerPlaced=true;
						quotient+=Messages.getString("DIVIDERCOMMA");
					}
					currentNumber=currentNumber*10.0;
				}
				// A remainder seen before means the decimals repeat from here on. The digits
				// collected since the separator get an overline, and repeatValue records where the
				// cycle starts.
				if(!seen.contains(currentNumber)) {
					seen.add(currentNumber);

					divisible=true;
				}else {
					repeatValue=(int)currentNumber.doubleValue();
					if(outnum.length()==0) {
						outnum+=(int)(Math.floor(currentNumber/div));
					}

					repeating=true;
					outnum="\\overline{"+outnum+"}";
					break;
				}
			}
			if(!divisible) {
				break;
			}
			// No working-number row is written for the first step, because that number is already
			// part of the dividend shown in the header.
			if(!hasInitial) {
				String vals=new Integer((int)currentNumber.doubleValue()).toString();

				steps2.add(new OutputItem("", null, vals, step,prevsteps));
			}
			hasInitial=false;
			Double outNum2=Math.floor(currentNumber/div);
			if(dividerPlaced) {
				outnum+=(int)outNum2.doubleValue();
			}else {
				quotient+=(int)outNum2.doubleValue();
			}
			Double mult=div*outNum2;
			String outMult=(Integer.valueOf((int)(mult.doubleValue()))).toString();
			steps2.add(new OutputItem("", null, outMult, step,"-","","",repeatValue,prevsteps,"-", false, null,false,false));
			steps2.add(new OutputItem("", null, StepType.Divider));

			currentNumber-=mult;
			// prevLength holds the remainder; a remainder of 0 ends the non-frac loop, and in frac
			// mode this value is printed as the remainder.
			prevLength=currentNumber;

			// The offset prefix gets one character shorter than the subtracted product, which
			// shifts each later row one column to the right.
			prevsteps=prevsteps+outMult.substring(0, outMult.length()-1)+"";

		}
		String answer=quotient+outnum;
		String stepsOut=num2+answer;

		String result=new Integer(currentNumber.intValue()).toString();
		steps2.add(new OutputItem("", null, result, step,prevsteps));
		if(stopAtDigits) {
			String remainder="";
			remainder=new StringBuilder().append((int)(prevLength)).toString();
			String reminderExp=Messages.formatString("advancedbaseoperations_2",new String[]{remainder});
			stepsOut+=reminderExp;
		}

		// The summary line is inserted at index 0 last, and the repeating note is inserted ahead
		// of it, so the note appears first.
		steps2.add(0,new OutputItem("", null, stepsOut, step));

		if(repeating) {
			steps2.add(0,new OutputItem(Messages.formatString("advancedbaseoperations_3_advancedbaseoperations_4",new String[]{repeatValue+""}), null, step));
		}

		steps2=OutputItem.applyTitle("-", steps2);
		TermsAndLabel result2=new TermsAndLabel(steps2,answer);
		return result2;
	}

	public static boolean isParsableExpression(String s) {
		boolean result=false;
		try {
			ArrayList<Token> tokens=LatexParser.tokenize(s,true);
			NormalPlain c=parseDecomposition(tokens,MatrixKind.Regular);
			if(c!=null) {
				result=true;
			}
		}catch (Exception e) {
			result=false;
		}
		return result;
	}

	public static boolean isParsableSum(String s) {
		boolean result=false;
		try {
			ArrayList<Token> tokens=LatexParser.tokenize(s,true);
			VectorParameterForm c=parseElimination(tokens);
			if(c!=null) {
				result=true;
			}
		}catch (Exception e) {
			result=false;
		}
		return result;
	}

	public static OperatorAnalysis analyzeOperator(OperatorNode c) {
		return analyzeOperatorFor(c,null);
	}

	public static FlagTermListState getDivisionResult(MathNode c, Boolean denCollect) throws CalculationException {
		return collectLikeTerms(c, 0.0, false,true,denCollect,true);
	}

	public static FlagTermListState collectTermsWith(MathNode c, Double targetCoeff, Boolean singleTerm,Boolean omitNegative,Boolean omitMissing) throws CalculationException {
		return collectLikeTerms(c, targetCoeff, singleTerm,true,omitNegative,omitMissing);
	}

	public static TermPair extractFactor(MathNode c, SymbolNode symbol) throws CalculationException {
		TermPair result=null;
		SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
		if(c instanceof OperatorNode) {
			OperatorNode op=((OperatorNode)c.copy());
			if(op.operator.equals("^")) {
				if(op.operands.size()==2) {
					// For a power, the result is (base, exponent). A quotient is searched only in
					// its numerator, and gives null when the denominator contains the symbol.
					return new TermPair(op.operands.get(0), op.operands.get(op.operands.size()-1));
				}
			}
			if(op.operator.equals("÷")) {
				if(op.operands.size()==2) {
					if(op.operands.get(op.operands.size()-1).reduceWith(symbolCopy,false).reduced) {
						return null;
					}
					return extractFactor(op.operands.get(0), symbolCopy);
				}
			}
			// In a product, only one factor may contain the symbol; a second such factor throws
			// SimplificationIncomplete.
			if(op.operator.equals("⋅")) {
				for(MathNode node:op.operands) {

					Boolean foundV=node.reduceWith(symbolCopy,false).reduced;
					if(foundV) {
						if(result==null) {
							result=extractFactor(node,symbolCopy);
						}else {
							throw new CalculationException(ErrorCode.SimplificationIncomplete);
						}
					}
				}
				return result;
			}
		}
		if(c instanceof SubtermNode) {
			SubtermNode sub=(SubtermNode)c;
			if(sub.hasExponent()) {
				return new TermPair(sub.base, sub.exponent);
			}
		}
		return null;
	}

	public static FlagTermListState collectLikeTerms(MathNode c, Double targetCoeff, Boolean singleTerm,Boolean omitFocused,Boolean omitNegative,Boolean omitMissing) throws CalculationException {
		c=c.copy();
		// With singleTerm set, an expression that does not have exactly one element returns an
		// empty, unflagged result at once.
		if(singleTerm) {
			if(Messages.getElements(c).size()!=1) {
				return new FlagTermListState(false, Lists.newList());
			}
		}
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("+")) {
				ArrayList<ArrayList<DoubleValueHolder>> terms;
				terms=Lists.newList();
				ArrayList<String> blacklist=Lists.newList();
				for(MathNode node:op.operands) {
					ArrayList<DoubleValueHolder> newTerms=collectTerms(node,false,omitMissing);
					// With omitFocused set, a summand with no collectable terms blacklists all of
					// its elements.
					if(newTerms.size()==0&&omitFocused) {
						blacklist.addAll(Messages.getElements(node));
					}else {
						if(omitNegative) {
							for(int i3=0;i3<newTerms.size();i3++) {
								boolean found9=NumberUtils.isWholeNumber(newTerms.get(i3).value);
								// With omitNegative set, terms whose exponent is not a positive
								// whole number are dropped, and their basis is blacklisted so it
								// is never collected.
								if(!found9||(!(newTerms.get(i3).value>0))) {

									blacklist.add(newTerms.get(i3).basis.name);
									newTerms.remove(i3);
									i3--;
								}
							}
						}
						if(newTerms.size()==0) {
							continue;
						}
						termLoop:
						for(int i3=0;i3<newTerms.size();i3++) {
							for(int i=0;i<terms.size();i++) {
								for(int i2=0;i2<terms.get(i).size();i2++) {
									// Terms with the same basis and the same value in two summands
									// cancel out of both lists, so only terms that differ between
									// summands are left as candidates.
									if(terms.get(i).get(i2).basis.matches(newTerms.get(i3).basis)) {
										if(terms.get(i).get(i2).value==newTerms.get(i3).value) {
											terms.get(i).remove(i2);
											if(terms.get(i).size()==0) {
												terms.remove(i);
											}
											newTerms.remove(i3);
											i3--;
											continue termLoop;
										}
									}
								}
							}
						}
						if(newTerms.size()>0) {
							terms.add(newTerms);
						}
					}
				}
				ArrayList<SymbolNode> coll=Lists.newList();
				for(int i=0;i<terms.size();i++) {
					candidateLoop:
					for(int i2=0;i2<terms.get(i).size();i2++) {
						DoubleValueHolder term=terms.get(i).get(i2);
						if(omitFocused&&blacklist.contains(term.basis.name)) {
							continue;
						}
						Boolean found=false;
						for(SymbolNode collected:coll) {
							if(collected.matches(term.basis)) {
								found=true;
								break;
							}
						}
						// A candidate basis is taken only if its exponent is at most targetCoeff;
						// a targetCoeff of 0 accepts any exponent.
						if(!found&&(!(term.value>targetCoeff)||!(targetCoeff!=0))) {
							found=false;
							// It is flagged when the exponent equals targetCoeff exactly; the loop
							// below also flags it when an equal exponent appears in another
							// summand.
							if(term.value.doubleValue()==targetCoeff.doubleValue()||targetCoeff==0) {
								found=true;
							}
							Integer n=0;
							n=n+1;
							for(int i4=0;i4<terms.size();i4++) {
								if(i4!=i) {
									for(int i3=0;i3<terms.get(i4).size();i3++) {
										if(terms.get(i4).get(i3).basis.matches(term.basis)) {
											// a higher power elsewhere excludes this basis
											if(!(terms.get(i4).get(i3).value<=targetCoeff)
													&&targetCoeff!=0) {
												continue candidateLoop;
											}
											if(terms.get(i4).get(i3).value.doubleValue()==targetCoeff.doubleValue()||targetCoeff==0) {
												found=true;
											}
											n=n+1;
											break;
										}
									}
								}
							}

							if(found) {
								coll.add(term.basis);
							}
						}
					}
				}

				return new FlagTermListState(coll.size()>0?true:false,MathNode.castList(coll));
			}
		}

		ArrayList<DoubleValueHolder> terms=collectTerms(c,false,omitMissing);
		ArrayList<MathNode> result=Lists.newList();
		for(DoubleValueHolder term:terms) {
			if(term.value.doubleValue()==targetCoeff.doubleValue()||(targetCoeff==0)) {
				result.add(term.basis);
			}
		}
		return new FlagTermListState(result.size()>0?true:false,result);
	}

	/**
	 * Bisection on [d, e] for a zero, minimum or maximum, to a precision of 10^-|iterations|.
	 */
	public static DoubleWithFlag bisectRoot(MathNode c, SymbolNode symbol, double d, double e,
			int iterations, ExtremumKind type) {
		double upper=e;
		double lower=d;
		int target=iterations;
		try {
			SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
			// The precision exponent is always made negative, so iterations of 3 or -3 both stop
			// once the interval is narrower than 10^-3.
			target=Math.abs(target)*-1;
			double target2=Math.pow(10,target);
			while(upper-lower>target2) {
				double middle=(upper+lower)/2.0;
				// A null symbol makes this line throw a NullPointerException, which the
				// CalculationException catch does not handle.
				double value=Messages.evaluateAt(c,middle,symbolCopy.name);
				double lvalue=Messages.evaluateAt(c,lower,symbolCopy.name);
				// For a zero, a sign change between lower and middle keeps the left half. For a
				// minimum or maximum, the half is chosen by comparing f(lower) with f(middle).
				Boolean b=type==ExtremumKind.Zero&&(value*lvalue)<0;

				if(type==ExtremumKind.Minimum) {
					b=(lvalue-value)<0;
				}
				if(type==ExtremumKind.Maximum) {
					b=(lvalue-value)>0;
				}
				if(b) {
					upper=middle;
				}else {
					lower=middle;
				}
			}
			double result=(upper+lower)/2.0;
			result=NumberUtils.roundTo(result,iterations);
			if(type==ExtremumKind.Zero) {
				double value2=Messages.evaluateAt(c,result,symbolCopy.name);
				// A root is accepted only if f at the rounded result is at most 10^-|iterations|.
				// This is a signed test, so any negative value also passes.
				if(value2<=(target2)) {
					return new DoubleWithFlag(result, true);
				}else {
					return new DoubleWithFlag(0.0, false);
				}
			}else {
				return new DoubleWithFlag(result, true);
			}
		} catch (CalculationException e1) {
		}
		return new DoubleWithFlag(0.0, false);
	}

	public static ArrayList<DoubleValueHolder> getTerms(MathNode c) throws CalculationException {
		return collectTerms(c,false,true);
	}

	public static DoubleWithFlag findRoot(MathNode c, SymbolNode symbol, double d, double e,
			Integer iterations) {
		return bisectRoot(c, symbol, d, e,  iterations,
				ExtremumKind.Zero);
	}

	public static ArrayList<DoubleValueHolder> getTermList(MathNode c, Boolean skip) throws CalculationException {
		return collectTerms(c, skip,true);
	}

	public static NodePair extractCommonFactor(SymbolNode symbol, MathNode c) throws CalculationException {
		SymbolNode symbolCopy=symbol==null?null:new SymbolNode(symbol);
		ArrayList<MathNode> denominators=Lists.newList();
		MathNode base=null;
		if(c instanceof OperatorNode) {
			OperatorNode op=(OperatorNode)c;
			if(op.operator.equals("+")) {
				for(MathNode element:op.operands) {
					// Every summand that contains the symbol must be a power of one shared base.
					// Otherwise the result is (null, symbol).
					if(element.reduceWith(symbolCopy,false).reduced) {
						TermPair res=extractFactor(element, symbolCopy);
						if(res==null) {
							return new NodePair(null,symbolCopy);
						}else {
							if(base==null) {
								base=res.left;
							}else if(!base.matches(res.left)){
								return new NodePair(null,symbolCopy);
							}
							denominators.add(res.right);
						}
					}
				}
			}
		}
		// Only two or more matching exponents are combined; with fewer, the result is (null,
		// symbol).
		if(denominators.size()>=2) {
			MathNode l;
			l=ExpressionSteps.combineSum(Messages.joinTerms(denominators, "+")).second;
			if(l==null) {
				return new NodePair(null, symbolCopy);
			}
			return new NodePair(l,base);
		}else {
			return new NodePair(null, symbolCopy);
		}
	}

}
