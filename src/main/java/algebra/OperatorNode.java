/*
 * Represents an operation node of an expression tree, a sum, product, quotient, power or ± over an
 * ordered operand list, and gives it the node behaviours: one-step symbolic differentiation and
 * integration, numeric folding, LaTeX output, domain building, numeric evaluation, structural
 * matching and substitution. Pending work is marked by the derivative and integral flags.
 * expandSymbol and integrate clear the flag on this node, apply one rule to a copy made by the
 * copy constructor, and return the explanation step, the new term and a failure flag. On an
 * unmarked node they recurse into the operands and stop at the first one that yields a step or
 * fails, so each call advances the tree by at most one step. The main constructor runs wrapFactors
 * before normalizeNegation, so a product or quotient keeps its sign on its first operand rather
 * than on the node.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class OperatorNode extends MathNode implements Serializable{
	//Whether a \cdot is written between two factors, indexed by precedenceIndex of the left and of the right factor
	//1: the factors are juxtaposed, 2 and 3: \cdot
	public static final ArrayList<ArrayList<Integer>> PRECEDENCE=Lists.of(
			Lists.of(2,1,1,2,3,	2,2,2,	2,3,2,2),
			Lists.of(1,1,1,2,3,	2,2,2,	1,3,2,2),
			Lists.of(1,1,1,2,3,	2,2,2,	1,3,2,2),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2),
			Lists.of(3,3,3,3,3,	3,3,3,	3,3,3,3),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2),
			Lists.of(3,3,3,3,3,	3,3,3,	3,3,3,3),
			Lists.of(3,3,3,3,3,	3,3,3,	3,3,3,3),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2),
			Lists.of(2,2,2,2,3,	2,2,2,	2,3,2,2)
	);
	
	
	/**
	 * Operator symbol, compared with equals. "+", "⋅", "÷", "^" and "±" have cases below. "-"
	 * makes expandSymbol, integrate, toTerm and formatLatex throw, and evaluate rejects it.
	 */
	public String operator;
	/**
	 * Ordered operands. For "^" exactly two are required, base then exponent, and the methods
	 * check this. For "÷" the first is the numerator and each later one divides the running
	 * result, as evaluate and fractionToLatex show. Order also matters to matches.
	 */
	public ArrayList<MathNode> operands;
	
	/**
	 * When this node is marked for differentiation, clears the mark on this node itself, applies
	 * one rule to a copy, and returns the explanation step, the new term and a flag that is true
	 * on failure. An unmarked node instead forwards the call to its operands.
	 */
	@Override
	public StepTermFlag expandSymbol(SymbolNode var) throws CalculationException {
		// A null variable makes every dependency test below false. A marked product then treats
		// each factor as constant and yields zero, and a marked power falls to the zero branch.
		var v=var==null?null:new SymbolNode(var);
		if (derivative){
			// The caller's node loses its mark here. The copy made next gets it back, and each
			// rule decides whether the mark stays on the copy, moves to operands or is dropped.
			derivative=false;
			OperatorNode result=new OperatorNode(this);
			result.derivative=true;
			switch(operator){
			// Sum rule: the mark moves from the sum to every summand, each highlighted, and the
			// summands are handled on later calls.
			case "+"://d/dx u+v=u'+v'
				result.derivative=false;
				for(int i=0;i<result.operands.size();i++){
					result.operands.get(i).derivative=true;
					result.operands.get(i).setColor();
				}
				return new StepTermFlag(
						new OutputItem(Messages.get("operatornode_34"),null,StepType.Text,"=",Messages.get("general_115")),
						result,false);
			case "-":
				throw new CalculationException(ErrorCode.MinusFoundWhenNotExpected);
			case "^"://d/dx u^v
				if (result.operands.size()!=2){
					throw new CalculationException(ErrorCode.PowerWithNotTwoNodes);
				}else if(result.negative){//(-u^v)'=-(u^v)'
					// A negative power becomes a negative one times the same power made positive.
					// That power keeps its mark, so a later call differentiates it.
					result.negative=false;
					return new StepTermFlag(
							new OutputItem(Messages.get("general_116"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1,true),result)),false
							);
				}else{
					// Dependency is read from the flag of differentiate(v,false), which in this
					// class is a search reporting whether the node occurs in the tree. The
					// exponent test two lines down uses Messages.dependsOn instead, and the
					// branches below choose a rule from these three flags.
					boolean dependsOnU=v==null?false:result.operands.get(0).differentiate(v,false).flag;
					boolean dependsOnV=v==null?false:((MathNode)TextBuilders.getAtOffset(result.operands,-1)).differentiate(v,false).flag;
					boolean exponentDepends=v!=null&&Messages.dependsOn((MathNode)TextBuilders.getAtOffset(result.operands,-1),v,false,false,false);
					// Base e with an exponent depending on v: the copy is returned unmarked and
					// highlighted.
					if(exponentDepends&&result.operands.get(0) instanceof ConstantNode&&((ConstantNode)result.operands.get(0)).symbol.equals("e")){
						//e^(...)
						result.derivative=false;
						result.colored=true;
						return new StepTermFlag(new OutputItem(Messages.get("operatornode_38"),null,StepType.Text,"=",Messages.get("operatornode_39")),result,false);
					}else if(!dependsOnU&&exponentDepends){
						//d/dx u^v=ln(u)*u^v
						result.derivative=false;
						// The base is constant here, so the result is ln(u)⋅u^v with the power
						// unmarked; for 2^x this gives ln(2)⋅2^x.
						OperatorNode multiplication=new OperatorNode(false,"⋅",Lists.of(
								(MathNode)new FunctionCall(false,"ln",result.operands.get(0),false),
								result
								),true);
						return new StepTermFlag(
								new OutputItem(Messages.get("operatornode_40"),null,StepType.Text,"=",Messages.get("operatornode_41")),
								multiplication,false);
					}else if(!dependsOnU&&dependsOnV&&!exponentDepends){
						//Chain rule: u(v)'=v'*u'(v)
						MathNode second=(Messages.needsParentheses((MathNode)TextBuilders.getAtReverseOffset(result.operands,1))?new ParenthesisNode(false,(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),false):(MathNode)TextBuilders.getAtReverseOffset(result.operands,1)).copy();
						// The exponent, parenthesized when Messages.needsParentheses asks for it,
						// is the inner function v. A marked copy supplies v', and g2 is an
						// unmarked normalized copy shown as v=.
						MathNode g2=Messages.normalizeFactor(second.copy());
						second.derivative=true;
						result.derivative=false;

						OperatorNode result2=new OperatorNode(result);
						// For display the outer function is shown with the placeholder symbol v in
						// place of the exponent, as in u=2^{v}.
						result2.operands.set(result2.operands.size()-1,new SubtermNode(false,null,new SymbolNode(false,"v"),null));
						OperatorNode ln_temp=new OperatorNode(false,"⋅",Lists.of(
								second,
								(MathNode)new FunctionCall(false,"ln",result.operands.get(0),false),
								result
								),true);
						// The term is v'⋅ln(u)⋅u^v after simplifyNode; the power keeps its
						// exponent and is unmarked.
						ln_temp=(OperatorNode)Messages.simplifyNode(ln_temp.copy());
						ArrayList<OutputItem> list=Lists.of(new OutputItem[0]);
						list.add(new OutputItem(Messages.get("general_129"),null,"u(v)^{\\apo}=v^{\\apo}\\cdot u^{\\apo}(v)",StepType.Text));
						list.add(new OutputItem("",result2,StepType.Text,"u="));
						list.add(new OutputItem("",g2,StepType.Text,"v="));
						list.add(new OutputItem(Messages.get("general_323"),ln_temp,StepType.Text));
						// The four items are passed to OutputItem.buildList with a heading, and
						// its first element becomes the single step returned.
						return new StepTermFlag((OutputItem)OutputItem.buildList(list,Messages.get("general_130"),true,true,ResultMode.ErrorOrResult).get(0),ln_temp,false);
					}else if(dependsOnU&&!dependsOnV){
						//Power rule: (u^n)'=u'*n*u^(n-1)
						MathNode second=(Messages.needsParentheses(result.operands.get(0))?new ParenthesisNode(false,result.operands.get(0),false):result.operands.get(0)).copy();
						// Power rule with a dependent base and a constant exponent. The base is
						// the inner function: its marked copy gives u', and g2 is its unmarked
						// normalized copy for display.
						MathNode g2=Messages.normalizeFactor(second.copy());
						second.derivative=true;
						MathNode exponent=((MathNode)TextBuilders.getAtReverseOffset(result.operands,1)).copy();
						// The exponent n is replaced by n plus a negative one, while exponent
						// keeps the old value for the middle factor. So x^3 yields the term
						// x'⋅3⋅x^(3+(-1)) before simplifyNode.
						result.operands.set(1,new OperatorNode(false,"+",Lists.of(
								(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),
								new NumberNode(true,1)
								)));
						result.derivative=false;

						OperatorNode result2=new OperatorNode(result);
						// result2 is copied after the exponent was lowered, so the next line puts
						// the old exponent back; it shows the outer function as v^n with the
						// placeholder v as base.
						result2.operands.set(0,new SubtermNode(false,null,new SymbolNode(false,"v"),null));
						result2.operands.set(1,exponent.copy());
						OperatorNode ln_temp=new OperatorNode(false,"⋅",Lists.of(
								second,
								Messages.needsParentheses(exponent)?new ParenthesisNode(false,exponent,false):exponent,
								result
								),true);
						ln_temp=(OperatorNode)Messages.simplifyNode(ln_temp.copy());
						ArrayList<OutputItem> list=Lists.of(new OutputItem[0]);
						list.add(new OutputItem(Messages.get("operatornode_45"),null,"u(v)^{\\apo}=v^{\\apo}\\cdot u^{\\apo}(v)",StepType.Text));
						list.add(new OutputItem("",result2,StepType.Text,"u="));
						list.add(new OutputItem("",g2,StepType.Text,"v="));
						list.add(new OutputItem(Messages.get("general_323"),ln_temp,StepType.Text));
						return new StepTermFlag((OutputItem)OutputItem.buildList(list,Messages.get("general_130"),true,true,ResultMode.ErrorOrResult).get(0),ln_temp,false);
					}else if(dependsOnU&&dependsOnV){
						//d/dx u^v=u^v*(ln(u)*v)'
						result.derivative=false;
						// Base and exponent both depend on v, so the term is u^v times a marked
						// product ln(u)⋅v. An exponent that is itself a product contributes its
						// factors one by one, and any other exponent is parenthesized when needed.
						OperatorNode multiplication=new OperatorNode(false,"⋅",Lists.of(
								(MathNode)new FunctionCall(false,"ln",result.operands.get(0),false)
								));
						if(Messages.isProduct((MathNode)TextBuilders.getAtReverseOffset(result.operands,1))){
							multiplication.operands.addAll(((OperatorNode)TextBuilders.getAtReverseOffset(result.operands,1)).operands);
						}else{
							multiplication.operands.add(Messages.needsParentheses((MathNode)TextBuilders.getAtReverseOffset(result.operands,1))?new ParenthesisNode(false,(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),false):(MathNode)TextBuilders.getAtReverseOffset(result.operands,1));
						}
						multiplication.derivative=true;
						return new StepTermFlag(
								new OutputItem(Messages.get("general_131"),null,StepType.Text,"=",Messages.get("general_132")),
								new OperatorNode(false,"⋅",Lists.of(
										(MathNode)result,
										multiplication
										),true),false);
					}else {
						// None of the rules matched, so a zero number replaces the power.
						return new StepTermFlag(new OutputItem(Messages.get("general_133"),null,StepType.Text,"=",Messages.get("general_134")),new NumberNode(negative,0,true),false);
					}
				}
			case "⋅"://d/dx uv=u'v+uv'
				// A negative first factor is made positive, and a negative one is put in front of
				// the still marked product, as for powers.
				if(Messages.isNegative(result.operands.get(0))){
					result.operands.set(0, Messages.setNegative(result.operands.get(0),false));
					return new StepTermFlag(
							new OutputItem(Messages.get("general_121"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1,true),result)),false);
				}else{
					// First collects the factors that do not depend on v. When there are none, the
					// same list is reused for the product-rule summands.
					ArrayList<MathNode> derivedTerms=Lists.of(new MathNode[0]);
					for(int i=0;i<result.operands.size();i++){//Move factors that do not depend on the variable in front
						// A subterm's prefix is detached as a constant factor of its own, so 3x
						// yields the factor 3 and the remaining x is tested next.
						if(result.operands.get(i) instanceof SubtermNode&&((SubtermNode)result.operands.get(i)).hasPrefix()){
							derivedTerms.add(((SubtermNode)result.operands.get(i)).prefix);
							((SubtermNode)result.operands.get(i)).prefix=null;
							((SubtermNode)result.operands.get(i)).propagateSign();
							result.operands.set(i,result.operands.get(i));
						}
						// Removing a constant factor shifts the next one into slot i, so i is
						// stepped back. A null variable classifies every factor as constant.
						if(v==null||!result.operands.get(i).differentiate(v,false).flag){
							derivedTerms.add(result.operands.get(i));
							result.operands.remove(i);
							i--;
						}
					}
					// Only constant factors remain, so the derivative is zero. An empty list, or a
					// single factor that depends on v, matches none of these branches and ends in
					// EmptyOperatorProduced.
					if(result.operands.size()==0&&derivedTerms.size()!=0){//No factor depends on the variable, thus 0
						return new StepTermFlag(new OutputItem(Messages.get("operatornode_54"),null,StepType.Text,"=",Messages.get("operatornode_55")),new NumberNode(negative,0,true),false);
					}else if(derivedTerms.size()==0&&result.operands.size()>=2){
						// Product rule over any number of factors: summand i is a copy of the
						// product in which only factor i is marked, so u⋅v⋅w gives u'⋅v⋅w + u⋅v'⋅w
						// + u⋅v⋅w'.
						for(int i=0;i<result.operands.size();i++){
							for(int j=0;j<result.operands.size();j++){
								result.operands.get(j).derivative=false;
							}
							result.operands.get(i).derivative=true;
							// The copy is taken while factor i is the only marked one. The mark is
							// cleared right after, so the next summand starts with no factor
							// marked.
							MathNode product=(MathNode)new OperatorNode(false,"⋅",result.operands,false).copy();
							
							derivedTerms.add(product);
							result.operands.get(i).derivative=false;
						}
						ArrayList<OutputItem> list=Lists.of(new OutputItem[0]);
						list.add(new OutputItem(Messages.get("operatornode_56"),null,"\\left( u\\cdot v\\right) ^{\\apo}=u^{\\apo}\\cdot v+u\\cdot v^{\\apo}",StepType.Text));
						list.add(new OutputItem("",result.operands.get(0),StepType.Text,"u="));
						list.add(new OutputItem("",(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),StepType.Text,"v="));
						MathNode sum=new OperatorNode(false,"+",derivedTerms);
						list.add(new OutputItem(Messages.get("general_323"),sum,StepType.Text));
						// The returned term is the sum of all summands, highlighted and wrapped in
						// parentheses. The step lists the rule, u, v and the same sum.
						return new StepTermFlag((OutputItem)OutputItem.buildList(list,Messages.get("operatornode_58"),true,true,ResultMode.ErrorOrResult).get(0),new ParenthesisNode(false,new OperatorNode(false,"+",derivedTerms,true),false),false);
					}else if(derivedTerms.size()!=0&&result.operands.size()!=0){
						//Constant factors are moved in front of the derivative
						MathNode subterm=result.operands.size()==1?result.operands.get(0):result;
						// Mixed case: with one factor left the mark goes on that factor, otherwise
						// on the reduced product. The constants are highlighted and placed in
						// front, so 3⋅x⋅y with y free of x becomes 3⋅y⋅(x)'.
						subterm.derivative=true;
						//Set color of the constant factors
						for(int i=0;i<derivedTerms.size();i++){
							derivedTerms.get(i).setColor();
						}
						MathNode product=new OperatorNode(false,"⋅",Lists.of(subterm));

						//Concatenate product
						((OperatorNode)product).operands.addAll(0,derivedTerms);
						return new StepTermFlag(new OutputItem(Messages.get("general_122"),null,StepType.Text,"=",Messages.get("general_117")),product,false);
					}else{
						throw new CalculationException(ErrorCode.EmptyOperatorProduced);
					}
				}
			case "÷":{//d/dx u/v=(u'*v-u*v')/(v^2)
				// A quotient must have exactly two operands here; more raise
				// SimplificationIncomplete.
				if(result.operands.size()!=2){
					throw new CalculationException(ErrorCode.SimplificationIncomplete);
				}else if(Messages.isNegative(result)){
					// A negative quotient becomes a negative one times the positive quotient,
					// which stays marked.
					OperatorNode positive=(OperatorNode)Messages.setNegative(result,false);
					return new StepTermFlag(
							new OutputItem(Messages.get("general_123"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of(
									(MathNode)new NumberNode(true,1,true),
									positive
									)),false);
				}else{
					boolean dependsOnU=v==null?false:result.operands.get(0).differentiate(v,false).flag;
					boolean dependsOnV=v==null?false:((MathNode)TextBuilders.getAtOffset(result.operands,-1)).differentiate(v,false).flag;
					// This block runs when both or neither side depends on v, or when
					// simplifyDenominator offers no rewrite. Only a quotient with exactly one
					// dependent side and an available rewrite skips to the code after it, which
					// calls simplifyDenominator a second time.
					if(dependsOnU&&dependsOnV||dependsOnU==dependsOnV||Simplifier.simplifyDenominator(result,dependsOnU,v)==null){
						// Constant numerator over a dependent denominator:
						// Simplifier.simplifyReciprocalProduct is tried, computed twice, and its
						// highlighted result is the new term.
						if(!dependsOnU&&dependsOnV){//u not dependent on variable
							//u/v->v^(-1)*u
							if(Simplifier.simplifyReciprocalProduct(result)!=null){
								MathNode sRP=Simplifier.simplifyReciprocalProduct(result);
								sRP.setColor();
								return new StepTermFlag(
										new OutputItem(Messages.get("general_126"),sRP,StepType.Text,"=",Messages.get("general_127")),
										sRP,false
										);
							}
							// No rewrite applies, so the node comes back still marked, flagged
							// as failed.
							return new StepTermFlag(null,result,true);
						}
						// Quotient rule: a1 is the marked numerator u', b2 the marked denominator
						// v', and a2 is -1⋅u passed through Simplifier2.normalizeSign. The sum
						// u'⋅v + a2⋅v' thus carries the minus, and it is put over v^2 and
						// simplified.
						if(dependsOnU&&dependsOnV){//u/v->(u'*v-u*v')/v^2
							MathNode first_factor=Messages.needsParentheses(result.operands.get(0))?new ParenthesisNode(false,result.operands.get(0),false):result.operands.get(0);
							MathNode second_factor=Messages.needsParentheses((MathNode)TextBuilders.getAtReverseOffset(result.operands,1))?new ParenthesisNode(false,(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),false):(MathNode)TextBuilders.getAtReverseOffset(result.operands,1);
							first_factor=first_factor.copy();
							second_factor=second_factor.copy();
							MathNode a1=first_factor.copy();
							MathNode b2=second_factor.copy();
							a1.derivative=true;
							b2.derivative=true;
							MathNode a2=Simplifier2.normalizeSign(new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1),first_factor))).fTerm;
							MathNode b1=second_factor;
							MathNode termA=new OperatorNode(false,"⋅",Lists.of(a1,b1));
							MathNode termB=new OperatorNode(false,"⋅",Lists.of(a2,b2));
							MathNode sum=new OperatorNode(false,"+",Lists.of(termA,termB));
							MathNode sqr_result=Messages.simplifyNode(new OperatorNode(false,"÷",Lists.of(sum,new OperatorNode(false,"^",Lists.of(second_factor,new NumberNode(false,2)))),true));

							ArrayList<OutputItem> list=Lists.of(new OutputItem[0]);
							list.add(new OutputItem(Messages.get("operatornode_67"),null,"\\left( \\frac{u}{v}\\right) ^{\\apo}=\\frac{u^{\\apo}\\cdot v-u\\cdot v^{\\apo}}{v^{2}}",StepType.Text));
							list.add(new OutputItem("",result.operands.get(0),StepType.Text,"u="));
							list.add(new OutputItem("",(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),StepType.Text,"v="));
							list.add(new OutputItem(Messages.get("general_323"),sqr_result,StepType.Text));
							return new StepTermFlag((OutputItem)OutputItem.buildList(list, Messages.get("operatornode_69"),true,true,ResultMode.ErrorOrResult).get(0),sqr_result,false);
						}
						return new StepTermFlag(new OutputItem(Messages.get("operatornode_70"),null,StepType.Text,"=",Messages.get("operatornode_71")),new NumberNode(negative,0,true),false);
					}
					//Try simplifying the expression
					MathNode sD2=Simplifier.simplifyDenominator(result,dependsOnU,v);
					sD2.colored=true;
					return new StepTermFlag(
							new OutputItem(Messages.get("general_124"),sD2,StepType.Text,"=",Messages.get("general_125")),
							sD2,false
							);
				}
			}
			case "±":
				// A ± node cannot be differentiated; an error step is returned with the failure
				// flag set.
				return new StepTermFlag(
						new OutputItem(Messages.get("operatornode_72"),null,StepType.Error,Messages.get("general_128"),true),
						result,true);
			}
			// Only an operator outside the cases above gets here, since every case returns or
			// throws.
			throw new CalculationException(ErrorCode.NoValidOperatorFound);
		}else{
			// Unmarked node: operands are visited in order and each is replaced in the copy by its
			// result. The first operand that fails or produces a step ends the call.
			OperatorNode result=new OperatorNode(this);
			for(int i=0;i<result.operands.size();i++){
				StepTermFlag temp=result.operands.get(i).expandSymbol(v);
				result.operands.set(i,temp.term);
				if(temp.flag)return new StepTermFlag(null,result,true);
				if(temp.step!=null){
					return new StepTermFlag(temp.step,result,false);
				}
			}
			// No operand produced anything, so this node itself, not the copy, is returned without
			// a step.
			return new StepTermFlag(null,this,false);//Nothing to expand
		}
	}
	/**
	 * Folds numeric operands into numbers and returns the new expression, its numeric value (null
	 * while anything symbolic remains) and whether anything changed. preservePolynomials also lets
	 * powers with any finite result, constant prefixes, quotients and lone constants fold.
	 */
	@Override
	public ExpressionDoubleFlag toTerm(boolean preservePolynomials)
			throws CalculationException {
		ExpressionKind numberKind=ExpressionKind.Number;
		ExpressionKind subtermKind=ExpressionKind.Subterm;
		ErrorCode evaluationError=ErrorCode.ArithmeticEvaluationError;
		Double value=0.0;
		Boolean symbolic=false;
		Integer numericCount=0;
		ArrayList<MathNode> terms=Lists.of(new MathNode[0]);
		Boolean changed=false;
		if(operator.equals("+")){
			//Numbers are only added up if there are at least two of them
			Boolean combine=false;
			// Pre-scan: combine is set once a second operand with a numeric value is seen, so 2+x
			// stays as it is while 2+x+3 folds. Each operand's toTerm runs here and again in the
			// folding loop.
			Iterator<MathNode> iterator=operands.iterator();
			Boolean seen=combine;
			while(iterator.hasNext()){
				if(iterator.next().toTerm(preservePolynomials).value==null){
					continue;
				}
				if(seen){
					combine=true;
					break;
				}
				seen=true;
			}
			if(operands.get(0)==null){
				throw new CalculationException(evaluationError);
			}
			// Numeric operands are summed into value when combining, and all others are kept as
			// their simplified expression. For example, 2+x+3 gives terms [x, 5], no value and
			// changed true, while 2+3 gives the single term 5 with value 5.0.
			for(MathNode operand:operands){
				ExpressionDoubleFlag operandResult=operand.toTerm(preservePolynomials);
				if(operandResult.value!=null&&combine){
					numericCount=TextBuilders.addToInteger(numericCount,1);
					value=operandResult.value+value;
					continue;
				}
				changed=operandResult.flag?true:changed;
				symbolic=true;
				terms.add(operandResult.expression);
			}
			if(numericCount>0){
				changed=true;
				// The sum is appended after the symbolic terms as a highlighted number whose sign
				// goes into its negative flag.
				MathNode sum=new NumberNode(value<0.0,Math.abs(value));
				sum.colored=true;
				terms.add(sum);
			}
		}else{
			if(operator.equals("-")){
				throw new CalculationException(evaluationError);
			}
			if(operator.equals("^")){
				if(operands.size()!=2){
					throw new CalculationException(ErrorCode.PowerWithNotTwoNodes);
				}
				ExpressionDoubleFlag base=operands.get(0).toTerm(preservePolynomials);
				ExpressionDoubleFlag exponent=((MathNode)TextBuilders.getAtReverseOffset(operands,1)).toTerm(preservePolynomials);
				// The sign of a negative power node applies to the folded number, so -(2^3) gives
				// -8.
				Double power=base.value!=null&&exponent.value!=null?Math.pow(base.value,exponent.value)*(negative?-1:1):0.0;
				// Folding needs both values. Without preservePolynomials the
				// MathUtils.hasFractionalDigits checks on base and exponent must pass and the
				// exponent must be positive, so 2^(-1) stays a power. A result flagged by
				// MathUtils.isInfiniteValue is never folded.
				if(base.value!=null&&exponent.value!=null&&(preservePolynomials||!MathUtils.hasFractionalDigits(0, base.value)&&!MathUtils.hasFractionalDigits(0, exponent.value)&&exponent.value>0.0)&&!MathUtils.isInfiniteValue(power)){
					MathNode powerNode=new NumberNode(power<0.0,Math.abs(power));
					powerNode.colored=true;
					return new ExpressionDoubleFlag(powerNode,power,true);
				}
				// Otherwise the power is rebuilt from the operands' results with no value, and it
				// counts as changed if either operand changed.
				return new ExpressionDoubleFlag(new OperatorNode(negative,operator,Lists.of(base.expression,exponent.expression),false),null,
						base.flag||exponent.flag);
			}
			if(!operator.equals("÷")){
				if(operator.equals("⋅")){
					value=1.0;
					//Numeric factors are only multiplied if there are at least two of them
					Boolean combine=false;
					// In this pre-scan an operand counts as numeric if it has a value or is a
					// subterm with a Number-kind prefix, so 2⋅3x combines while 2⋅x does not.
					Iterator<MathNode> iterator=operands.iterator();
					Boolean seen=combine;
					while(iterator.hasNext()){
						MathNode operand=iterator.next();
						if(operand.toTerm(preservePolynomials).value==null){
							if(operand.kind!=subtermKind){
								continue;
							}
							SubtermNode subtermNode=(SubtermNode)operand;
							if(!subtermNode.hasPrefix()||subtermNode.prefix.kind!=numberKind){
								continue;
							}
						}
						if(seen){
							combine=true;
							break;
						}
						seen=true;
					}
					if(operands.get(0)==null){
						throw new CalculationException(evaluationError);
					}
					for(int i=0;i<operands.size();i++){
						MathNode operand=operands.get(i);
						MathNode term;
						// A prefixed subterm is folded first. When combining, a numeric prefix is
						// multiplied into value together with the subterm's sign, and both prefix
						// and sign are then dropped.
						if(operand instanceof SubtermNode&&((SubtermNode)operand).hasPrefix()){
							SubtermNode subtermNode=(SubtermNode)operand;
							ExpressionDoubleFlag subtermResult=subtermNode.toTerm(preservePolynomials);
							SubtermNode simplified=(SubtermNode)subtermResult.expression;
							ExpressionKind prefixKind=simplified.prefix.kind;
							if(prefixKind==numberKind){
								if(combine){
									Double factor=((NumberNode)simplified.prefix).value;
									numericCount=TextBuilders.addToInteger(numericCount,1);
									value=factor*value*(simplified.negative?-1:1);
								}
								changed=subtermResult.flag?true:changed;
								terms.add(new SubtermNode(combine?false:simplified.negative,combine?null:simplified.prefix,simplified.base,
										simplified.exponent));
								continue;
							}
							// A non-numeric, non-constant prefix is kept unless
							// preservePolynomials is on, the prefix's own toTerm(true) has a value
							// and combining is on. In that case the value is folded and the
							// subterm loses prefix and sign.
							if(prefixKind!=ExpressionKind.Constant||!preservePolynomials){
								ExpressionDoubleFlag prefixResult;
								if(!preservePolynomials||(prefixResult=simplified.prefix.toTerm(true)).value==null||!combine){
									changed=subtermResult.flag?true:changed;
									symbolic=true;
									terms.add(simplified);
									continue;
								}
								numericCount=numericCount+1;
								value=prefixResult.value*value*(simplified.negative?-1:1);
								changed=subtermResult.flag?true:changed;
								symbolic=true;
								terms.add(new SubtermNode(false,null,simplified.base,simplified.exponent));
								continue;
							}
							// Under preservePolynomials a constant prefix folds through its
							// numeric value when combining.
							if(combine){
								Double factor=((ConstantNode)simplified.prefix).toTerm(true).value;
								numericCount=TextBuilders.addToInteger(numericCount,1);
								value=factor*value*(simplified.negative?-1:1);
							}
							term=new SubtermNode(combine?false:simplified.negative,combine?null:simplified.prefix,simplified.base,simplified.exponent);
						}else{
							// Any other operand: symbolic ones are kept, numeric ones are folded
							// into value when combining, or kept as they are when not.
							ExpressionDoubleFlag operandResult=operand.toTerm(preservePolynomials);
							if(operandResult.value==null){
								changed=operandResult.flag?true:changed;
								symbolic=true;
								terms.add(operandResult.expression);
								continue;
							}
							if(combine){
								numericCount=numericCount+1;
								value=operandResult.value*value;
								continue;
							}
							changed=operandResult.flag?true:changed;
							term=operandResult.expression;
						}
						terms.add(term);
					}
					if(numericCount>0){
						changed=true;
						//The combined number becomes the prefix of the first subterm without one
						int index=-1;
						// The folded number becomes the prefix of the first prefix-free subterm,
						// or goes in front when there is none. For example, 2⋅(3x)⋅y folds to
						// value 6, and the x left without prefix becomes 6x, giving 6x⋅y.
						for(int i=0;i<terms.size();i++){
							if(terms.get(i).kind==subtermKind&&!((SubtermNode)terms.get(i)).hasPrefix()){
								index=i;
								break;
							}
						}
						MathNode factor=new NumberNode(value<0.0,Math.abs(value));
						factor.colored=true;
						if(index>=0){
							terms.set(index,
									new SubtermNode(value<0.0?!terms.get(index).negative:terms.get(index).negative,factor,
									((SubtermNode)terms.get(index)).base,((SubtermNode)terms.get(index)).exponent));
						}else{
							terms.add(0,factor);
						}
					}
				}else if(operator.equals("±")){
					// ± is never folded: each operand is simplified and the node rebuilt with no
					// value.
					for(MathNode operand:operands){
						ExpressionDoubleFlag operandResult=operand.toTerm(preservePolynomials);
						changed=operandResult.flag?true:changed;
						terms.add(operandResult.expression);
					}
					return new ExpressionDoubleFlag(new OperatorNode(negative,operator,terms,false),null,changed);
				}
			}else{
				if(operands.get(0)==null){
					throw new CalculationException(evaluationError);
				}
				boolean numericNumerator=false;
				for(int i=0;i<operands.size();i++){
					ExpressionDoubleFlag operandResult=operands.get(i).toTerm(preservePolynomials);
					// Numbers in a quotient fold only with preservePolynomials; for 6÷2 the value
					// starts at 0+6 and is divided by 2, giving 3. Without a numeric numerator the
					// numeric divisors are multiplied, so x÷2÷3 gives x÷6.
					if(operandResult.value!=null&&preservePolynomials){
						numericCount=TextBuilders.addToInteger(numericCount,1);
						double current=value;
						double operandValue=operandResult.value;
						numericNumerator=i==0?true:numericNumerator;
						value=i==0?operandValue+current:numericNumerator?current/operandValue:numericCount==1?operandValue:current*operandValue;
					}else{
						changed=operandResult.flag?true:changed;
						symbolic=true;
						terms.add(operandResult.expression);
					}
				}
				// A single number in a quotient does not count as a change. The folded number goes
				// first when it came from the numerator and last, as a divisor, otherwise, so
				// 6÷x÷2 gives 3÷x.
				if(numericCount>0){
					changed=numericCount>1?true:changed;
					MathNode quotient=new NumberNode(value<0.0,Math.abs(value));
					quotient.colored=true;
					terms.add(numericNumerator?0:terms.size(),quotient);
				}
			}
		}
		// An operator outside the handled ones leaves terms empty and ends here with an evaluation
		// error.
		if(terms.size()==0){
			throw new CalculationException(evaluationError);
		}
		// A single remaining term replaces the node. A number yields its signed value, a constant
		// under preservePolynomials yields its numeric value, and anything else yields no value.
		// An infinite value returns this node unchanged and unflagged.
		if(terms.size()==1){
			if(terms.get(0) instanceof NumberNode){
				NumberNode number=(NumberNode)terms.get(0);
				Double signed=number.value*(number.negative?-1:1);
				if(MathUtils.isInfiniteValue(signed)){
					return new ExpressionDoubleFlag(this,null,false);
				}
				return new ExpressionDoubleFlag(terms.get(0),signed,true);
			}
			if(preservePolynomials&&terms.get(0) instanceof ConstantNode){
				Double constant=((ConstantNode)terms.get(0)).toTerm(true).value;
				if(MathUtils.isInfiniteValue(constant)){
					return new ExpressionDoubleFlag(this,null,false);
				}
				return new ExpressionDoubleFlag(terms.get(0),constant,true);
			}
			return new ExpressionDoubleFlag(terms.get(0),null,true);
		}
		// Terms that are all numeric but add up to an infinite value also leave the node
		// unchanged.
		if(!symbolic&&MathUtils.isInfiniteValue(value)){
			return new ExpressionDoubleFlag(this,null,false);
		}
		return new ExpressionDoubleFlag(new OperatorNode(negative,operator,terms,false),symbolic?null:value,changed);
	}
	/**
	 * Starts from the whole real line for the variable. When this node contains the variable, it
	 * merges each operand's domain and, for a quotient, excludes the zeros of every divisor that
	 * contains the variable. A node without the variable returns the full line without visiting
	 * its operands.
	 */
	@Override
	public Range getDomain(SymbolNode variable) throws CalculationException {
		SymbolNode v=variable==null?null:new SymbolNode(variable);
		Range range=new Range(v.name,NumberSet.Real,
				Lists.of(new ValueFlag[]{new ValueFlag(new NumericTerm(Double.valueOf(Double.NEGATIVE_INFINITY),null),false)}),
				Lists.of(new ValueFlag[]{new ValueFlag(new NumericTerm(Double.valueOf(Double.POSITIVE_INFINITY),null),false)}),
				Lists.of(new NumericTerm[0]));
		if(differentiate(v,false).flag){
			for(MathNode operand:operands){
				range.merge(operand.getDomain(v));
			}
			if(operator.equals("÷")){
				//Zeros of divisors that depend on the variable are excluded
				for(int i=1;i<operands.size();i++){
					if(operands.get(i).differentiate(v,false).flag){
						// Each zero comes from solving divisor = 0, so x÷(x-2) excludes 2. A
						// failed solve means the domain cannot be built and throws.
						TermsWithSet solution=Messages.solveEquation(operands.get(i),new NumberNode(false,0.0),"=",v);
						if(solution.failed){
							throw new CalculationException(ErrorCode.DefinedRangeNotBuildable);
						}
						for(MathNode zero:solution.nodes){
							NumericTerm point=new NumericTerm(new NumericTerm(null,zero));
							// A zero that is already excluded, equal by value or matching by
							// expression, is not added again, so a repeated divisor excludes its
							// zeros once.
							boolean known=false;
							for(NumericTerm excluded:range.excluded){
								if(excluded.value!=null&&point.value!=null&&excluded.value.equals(point.value)
										||excluded.expression!=null&&point.expression!=null&&excluded.expression.matches(point.expression)){
									known=true;
									break;
								}
							}
							if(!known){
								range.excluded.add(point);
							}
						}
					}
				}
			}
		}
		return range;
	}
	/**
	 * With colored true, operands render through toLatex so their highlights appear; with false,
	 * plain formatLatex is used all the way down. Derivative and integral marks wrap the finished
	 * text.
	 */
	@Override
	public String formatLatex(boolean colored) throws CalculationException {
		ErrorCode latexRenderingError=ErrorCode.latexRenderingError;
		String s="";
		if(operator.equals("+")){
			if(operands.get(0)==null){
				throw new CalculationException(latexRenderingError);
			}
			for(int i=0;i<operands.size();i++){
				MathNode operand=operands.get(i);
				// A '+' goes before every later summand that is not negative, since a negative one
				// prints its own sign, so a and -b give a-b. A marked summand that is not a
				// ParenthesisNode gets the '+' even when negative.
				boolean plus=i>0&&!Messages.isNegative(operand)
						||i>0&&(operand.derivative||operand.integral)&&!(operand instanceof ParenthesisNode);
				s=s+(plus?"+":"")+(colored?operand.toLatex():operand.formatLatex(colored));
			}
		}else if(operator.equals("-")){
			throw new CalculationException(latexRenderingError);
		}else if(operator.equals("^")){
			if(operands.size()!=2){
				throw new CalculationException(latexRenderingError);
			}
			MathNode base=operands.get(0);
			ExpressionKind kind=base.kind;
			boolean parentheses;
			// The base is parenthesized when it is an operator node, a subterm with prefix or
			// exponent, a parenthesis node, a parameter function other than root, or negative, so
			// (x+1)^2 prints \left( x+1\right) ^{2}.
			if(kind==ExpressionKind.Operator){
				parentheses=true;
			}else if(kind==ExpressionKind.Subterm&&(((SubtermNode)base).hasPrefix()||((SubtermNode)base).hasExponent())){
				parentheses=true;
			}else{
				parentheses=kind==ExpressionKind.Parenthesis
						||kind==ExpressionKind.ParameterFunction&&!((ParameterFunctionNode)base).functionName.equals("root")
						||Messages.isNegative(base);
			}
			String close;
			StringBuilder builder=new StringBuilder();
			// A negative power puts its minus before the base and its brackets.
			if(negative){
				s="-";
			}
			builder.append(s);
			if(parentheses){
				close="\\right) ^{";
				builder.append("\\left( ");
			}else{
				close="^{";
			}
			// Uncolored output renders the exponent through TextBuilders.appendFormattedWith.
			// Colored output appends base and exponent via toLatex and closes the brace directly.
			if(!colored){
				s=TextBuilders.appendFormattedWith((MathNode)TextBuilders.getAtReverseOffset(operands,1),colored,
						builder.append(operands.get(0).formatLatex(colored)).append(close),"}");
			}else{
				s=builder.append(operands.get(0).toLatex()).append(close)
						.append(((MathNode)TextBuilders.getAtReverseOffset(operands,1)).toLatex()).append("}").toString();
			}
		}else if(operator.equals("÷")){
			if(operands.size()<2){
				throw new CalculationException(latexRenderingError);
			}
			s=fractionToLatex(operands,true,colored);
		}else if(operator.equals("⋅")||operator.equals("±")){
			if(operands.get(0)==null){
				throw new CalculationException(latexRenderingError);
			}
			// A ± node with a single operand renders as a \pm prefix before it.
			String prefix=TextBuilders.newBuilderWith("").append(operator.equals("±")&&operands.size()==1?"\\pm ":"").toString();
			MathNode first=operands.get(0);
			String firstLatex=colored?first.toLatex():first.formatLatex(colored);
			s=TextBuilders.appendTwoAndBuild(new StringBuilder(),prefix,firstLatex);
			for(int i=1;i<operands.size();i++){
				StringBuilder builder=TextBuilders.newBuilderWith(s);
				String separator;
				if(operator.equals("⋅")){
					MathNode left=operands.get(i-1);
					MathNode right=operands.get(i);
					Integer sign;
					Boolean cdot;
					// The row of PRECEDENCE comes from precedenceIndex of the left factor on
					// Axis.Y, and the column from the right factor on Axis.X. So 2 then x is row
					// 0, column 1, giving 1 and 2x, while 2 then 3 gives 2 and a \cdot. A negative
					// right factor gets \cdot without a lookup and, like any negative operand of ⋅
					// or ±, is wrapped in \left( \right), so 2 and -x give 2\cdot \left( -x\right)
					// .
					if(!Messages.isNegative(right)&&(sign=PRECEDENCE.get(precedenceIndex(left,Axis.Y)).get(precedenceIndex(right,Axis.X)))!=3){
						cdot=sign==2;
					}else{
						cdot=true;
					}
					separator=cdot?"\\cdot ":"";
				}else{
					// Operands of ± are joined by \pm.
					separator="\\pm ";
				}
				String current=builder.append(separator).toString();
				boolean negativeOperand=Messages.isNegative(operands.get(i));
				String latex=colored?operands.get(i).toLatex():operands.get(i).formatLatex(colored);
				if(negativeOperand){
					s=TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderTwo(current,"\\left( "),latex,"\\right) ");
				}else{
					s=TextBuilders.newBuilderWith(current).append(latex).toString();
				}
			}
		}
		// A derivative mark prints in Leibniz form when GlobalFlags.instance.leibnizNotation is on
		// and a variable name is set, and with a prime otherwise. This check runs first, so a node
		// carrying both marks shows only the derivative.
		if(derivative){
			if(GlobalFlags.instance.leibnizNotation&&variable!=null){
				return TextBuilders.appendTwoAndBuild(TextBuilders.buildStringBuilder3("\\left( ",s,"\\right) \\frac{d}{d"),variable,"}");
			}
			return TextBuilders.concatThree("\\left( ",s,"\\right) ^{\\apo}");
		}
		// An integral mark is shown only when a variable name is set, as \int s\text{ }dx.
		if(integral&&variable!=null){
			return TextBuilders.buildStringBuilder3("\\int ",s,"\\text{ }d").append(variable).toString();
		}
		return s;
	}
	/**
	 * The integration step under the name the other node classes give it.
	 */
	@Override
	public StepTermPair getCoefficients(SymbolNode var) throws CalculationException {
		StepTermFlag step=integrate(var);
		return new StepTermPair(step.step,step.term,step.flag);
	}
	/**
	 * Same pattern as expandSymbol, using the integral mark: the mark is cleared on this node, one
	 * rule is applied to a copy, and an unmarked node forwards the call to its operands. The name
	 * stored in variable travels with the mark to whichever operand or product receives it.
	 */
	@Override
	public StepTermFlag integrate(SymbolNode var) throws CalculationException {
		SymbolNode v=var==null?null:new SymbolNode(var);
		if(integral){
			integral=false;
			OperatorNode result=new OperatorNode(this);
			result.integral=true;
			switch(operator){
			// Sum rule: each summand gets the mark and the variable name.
			case "+":{//Integrate every summand
				result.integral=false;
				for(int i=0;i<result.operands.size();i++){
					result.operands.get(i).integral=true;
					result.operands.get(i).variable=result.variable;
					result.operands.get(i).setColor();
				}
				return new StepTermFlag(new OutputItem(Messages.get("operatornode_1"),null,StepType.Text,"=",Messages.get("general_115")),result,false);
			}
			case "-":
				throw new CalculationException(ErrorCode.MinusFoundWhenNotExpected);
			case "^":{
				if(result.operands.size()!=2){
					throw new CalculationException(ErrorCode.PowerWithNotTwoNodes);
				}
				// A negative power becomes a negative one times the positive, still marked power.
				if(result.negative){
					result.negative=false;
					return new StepTermFlag(new OutputItem(Messages.get("general_116"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1,true),result)),false);
				}
				// baseDepends and exponentDepends use the differentiate search, functionOfVariable
				// comes from Messages.isFunctionOf, and the branches below are tried in order.
				boolean baseDepends=result.operands.get(0).differentiate(v,false).flag;
				boolean exponentDepends=((MathNode)TextBuilders.getAtReverseOffset(result.operands,1)).differentiate(v,false).flag;
				Boolean functionOfVariable=Messages.isFunctionOf((MathNode)TextBuilders.getAtReverseOffset(result.operands,1),v,false,false,false,null,false);
				// e with an exponent that is a function of v: the power is returned unmarked and
				// highlighted.
				if(functionOfVariable&&Messages.isEuler(result.operands.get(0))){
					result.integral=false;
					result.colored=true;
					return new StepTermFlag(new OutputItem(Messages.get("operatornode_5"),null,StepType.Text,"=",Messages.get("operatornode_6")),result,false);
				}
				// A constant base a with an exponent that is a function of v gives the highlighted
				// quotient of the power and ln(a).
				if(!baseDepends&&functionOfVariable){
					result.integral=false;
					return new StepTermFlag(new OutputItem(Messages.get("general_118"),null,StepType.Text,"=",Messages.get("general_119")),
							new OperatorNode(false,"÷",Lists.of((MathNode)result,new FunctionCall(false,"ln",result.operands.get(0),false)),true),
							false);
				}
				// A dependent exponent is handed to Messages.integrateBySubstitution only when
				// PolynomialAnalyzer.isLinear accepts it. A dependent base with a constant
				// exponent is substituted on the base.
				if(!baseDepends&&exponentDepends&&!functionOfVariable&&PolynomialAnalyzer.isLinear((MathNode)TextBuilders.getAtReverseOffset(result.operands,1),v)){
					result.integral=false;
					return Messages.integrateBySubstitution(result,(MathNode)TextBuilders.getAtReverseOffset(result.operands,1),v);
				}
				if(baseDepends&&!exponentDepends){
					result.integral=false;
					return Messages.integrateBySubstitution(result,result.operands.get(0),v);
				}
				// Nothing depends on v, so the constant power c is multiplied by the variable,
				// giving c⋅x.
				if(!baseDepends&&!exponentDepends){
					result.integral=false;
					return new StepTermFlag(new OutputItem(Messages.get("operatornode_9"),null,StepType.Text,"=",Messages.get("general_120")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)result,new SubtermNode(false,null,v,null,true))),false);
				}
				// A base and an exponent that both depend on v have no rule here, and the still
				// marked copy comes back flagged.
				return new StepTermFlag(null,result,true);
			}
			case "⋅":{
				// As in expandSymbol, a negative first factor is pulled out as a negative one.
				if(Messages.isNegative(result.operands.get(0))){
					result.operands.set(0,Messages.setNegative(result.operands.get(0),false));
					return new StepTermFlag(new OutputItem(Messages.get("general_121"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1,true),result)),false);
				}
				ArrayList<MathNode> constantFactors=Lists.of(new MathNode[0]);
				for(int i=0;i<result.operands.size();i++){//Move factors that do not depend on the variable in front
					// Subterm prefixes are split off as constant factors. Then each factor that
					// does not contain v moves to constantFactors, with i stepped back after each
					// removal.
					if(result.operands.get(i) instanceof SubtermNode&&((SubtermNode)result.operands.get(i)).hasPrefix()){
						SubtermNode subtermNode=(SubtermNode)result.operands.get(i);
						constantFactors.add(subtermNode.prefix);
						subtermNode.prefix=null;
						subtermNode.propagateSign();
						result.operands.set(i,subtermNode);
					}
					if(!result.operands.get(i).differentiate(v,false).flag){
						constantFactors.add(result.operands.get(i));
						result.operands.remove(i);
						i--;
					}
				}
				// All factors are constant, so the integral is a copy of this product times the
				// variable; 3⋅a becomes (3⋅a)⋅x.
				if(result.operands.size()==0&&constantFactors.size()!=0){
					result.integral=false;
					return new StepTermFlag(new OutputItem(Messages.get("operatornode_13"),null,StepType.Text,"=",Messages.get("operatornode_14")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new OperatorNode(this),new SubtermNode(false,null,v,null,true))),false);
				}
				// Constant factors go in front, highlighted, and the mark with its variable name
				// moves to the one remaining factor or to the reduced product.
				if(constantFactors.size()!=0&&result.operands.size()!=0){
					MathNode subterm=result.operands.size()==1?result.operands.get(0):result;
					subterm.integral=true;
					subterm.variable=result.variable;
					for(int i=0;i<constantFactors.size();i++){
						constantFactors.get(i).setColor();
					}
					OperatorNode product=new OperatorNode(false,"⋅",Lists.of(subterm));
					product.operands.addAll(0,constantFactors);
					return new StepTermFlag(new OutputItem(Messages.get("general_122"),null,StepType.Text,"=",Messages.get("general_117")),product,false);
				}
				if(constantFactors.size()==0&&result.operands.size()==2){
					//Integration by parts: the factor at integratedIndex is v', the other one u
					int integratedIndex;
					// When the first factor contains v, the second is integrated unless
					// Messages.isFactorToDifferentiate picks it as u. The call gives up, flagged,
					// when that second factor has findBestTerm value 0.0 and Messages.isPolynomial
					// accepts it.
					if(Messages.dependsOn(result.operands.get(0),v,null,null,null)){
						integratedIndex=!Messages.isFactorToDifferentiate(result.operands.get(1))?1:0;
						if(ExpressionSteps.findBestTerm(v,result.operands.get(1)).value.doubleValue()==0.0&&Messages.isPolynomial(result.operands.get(1),false).flag){
							return new StepTermFlag(null,result,true);
						}
					}else{
						// A first factor without v needs a second factor with v, or the call
						// fails. The choice of u then rests on the first factor, which gets the
						// same polynomial check.
						if(!Messages.dependsOn(result.operands.get(1),v,null,null,null)){
							return new StepTermFlag(null,result,true);
						}
						integratedIndex=Messages.isFactorToDifferentiate(result.operands.get(0))?1:0;
						if(ExpressionSteps.findBestTerm(v,result.operands.get(0)).value.doubleValue()==0.0&&Messages.isPolynomial(result.operands.get(0),false).flag){
							return new StepTermFlag(null,result,true);
						}
					}
					// The step list opens with the formula for integration by parts, written with
					// the variable's name.
					ArrayList<OutputItem> steps=Lists.of(new OutputItem[]{new OutputItem("",null,
							TextBuilders.newBuilderWith("\\int u\\cdot v^{\\apo}\\text{ }d").append(v.name)
							.append("=v\\cdot u-\\int v\\cdot u^{\\apo}\\text{ }d").append(v.name).toString(),StepType.Text,
							true)});
					// derivedIndex is the other of the two positions: 0 becomes 1 and 1 becomes 0.
					int derivedIndex=Math.abs(integratedIndex-1);
					MathNode u=result.operands.get(derivedIndex);
					// u is differentiated and v' integrated, each with its own step list; a
					// failure in either returns this node flagged.
					ExpressionListFlag derivation=Messages.deriveSteps(u,v,1,"u",false);
					if(derivation.flag){
						return new StepTermFlag(null,this,true);
					}
					steps.add(new OutputItem(Messages.get("operatornode_17"),result.operands.get(derivedIndex),null,StepType.Text,"u=","","",
							Integer.valueOf(0),null,null,false,null,true,false));
					steps.addAll(derivation.steps);
					ExpressionListFlag integration=Messages.integrateSteps(result.operands.get(integratedIndex),v,false);
					if(integration.flag){
						return new StepTermFlag(null,this,true);
					}
					steps.add(new OutputItem(Messages.get("operatornode_18"),result.operands.get(integratedIndex),null,StepType.Text,"v^{\\apo}=","","",
							Integer.valueOf(0),null,null,false,null,true,false));
					steps.addAll(integration.steps);
					// remainingIntegral holds the product of the integrated factor and u'. After
					// simplification it is marked as an integral in v and becomes the second
					// summand of the result.
					ParenthesisNode remainingIntegral=new ParenthesisNode(true,
							new OperatorNode(false,"⋅",Lists.of(
									Messages.needsParentheses(integration.expression)?new ParenthesisNode(false,integration.expression,false):integration.expression,
									Messages.needsParentheses(derivation.expression)?new ParenthesisNode(false,derivation.expression,false):derivation.expression
									),false),
							false);
					steps.add(new OutputItem(Messages.get("operatornode_75"),remainingIntegral.inner,StepType.Text,"v\\cdot u^{\\apo}=",true,true));
					ExpressionListFlag simplification=Messages.simplifySteps(remainingIntegral.inner);
					if(simplification.steps.size()>0){
						simplification.steps.add(0,new OutputItem("",remainingIntegral.inner,StepType.Text,true,true));
						steps.addAll(OutputItem.buildListWithExtra(simplification.steps,Messages.get("general_13"),true,true,ResultMode.ErrorOrResult,
								Lists.of(new OutputItem[]{new OutputItem("",simplification.expression,StepType.Text,"=")})));
						remainingIntegral.inner=simplification.expression;
					}
					// A failed simplification returns this node flagged.
					if(simplification.flag){
						return new StepTermFlag(null,this,true);
					}
					remainingIntegral.integral=true;
					remainingIntegral.variable=v.name;
					// The result is the integrated factor times u plus the marked remaining
					// integral, returned in parentheses. For x⋅e^x with u=x, if integration gives
					// e^x and differentiation gives 1, this is e^x⋅x followed by the integral of
					// e^x⋅1.
					OperatorNode sum=new OperatorNode(false,"+",Lists.of(
							(MathNode)new OperatorNode(false,"⋅",Lists.of(
									Messages.needsParentheses(integration.expression)?new ParenthesisNode(false,integration.expression,false):integration.expression,
									result.operands.get(derivedIndex)
									),false),
							remainingIntegral
							),false);
					steps.add(new OutputItem(Messages.get("operatornode_19"),sum,StepType.Text,true));
					return new StepTermFlag((OutputItem)OutputItem.buildList(steps,Messages.get("operatornode_20"),true,true,ResultMode.ErrorOrResult).get(0),
							new ParenthesisNode(false,sum,false),false);
				}
				// Other products, such as three or more factors that all contain v, are returned
				// flagged.
				return new StepTermFlag(null,result,true);
			}
			case "÷":{
				// The quotient must have exactly two operands.
				if(result.operands.size()!=2){
					throw new CalculationException(ErrorCode.SimplificationIncomplete);
				}
				if(Messages.isNegative(result)){
					OperatorNode positive=(OperatorNode)Messages.setNegative(result,false);
					return new StepTermFlag(new OutputItem(Messages.get("general_123"),null,StepType.Text,"=",Messages.get("general_117")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)new NumberNode(true,1,true),positive)),false);
				}
				boolean numeratorDepends=result.operands.get(0).differentiate(v,false).flag;
				boolean denominatorDepends=((MathNode)TextBuilders.getAtReverseOffset(result.operands,1)).differentiate(v,false).flag;
				// A quotient free of v integrates to itself times the variable.
				if(!numeratorDepends&&!denominatorDepends){
					result.integral=false;
					return new StepTermFlag(new OutputItem(Messages.get("operatornode_23"),null,StepType.Text,"=",Messages.get("operatornode_24")),
							new OperatorNode(false,"⋅",Lists.of((MathNode)result,new SubtermNode(false,null,v,null,true))),false);
				}
				// A rewrite from Simplifier.simplifyDenominator, called with false for the
				// numerator, is returned highlighted; it is computed twice.
				if(Simplifier.simplifyDenominator(result,false,v)!=null){
					MathNode simplified=Simplifier.simplifyDenominator(result,false,v);
					simplified.colored=true;
					return new StepTermFlag(new OutputItem(Messages.get("general_124"),simplified,StepType.Text,"=",Messages.get("general_125")),simplified,false);
				}
				MathNode denominator=(MathNode)TextBuilders.getAtReverseOffset(result.operands,1);
				// The denominator must be the bare variable: a subterm whose base matches v, with
				// no prefix, exponent or sign of its own. The logarithm takes the quotient's sign.
				if(denominator instanceof SubtermNode&&((SubtermNode)denominator).base.matches(v)
						&&!((SubtermNode)denominator).hasPrefix()&&!((SubtermNode)denominator).hasExponent()
						&&!denominator.negative){
					//Integral of 1/x is ln(x)
					return new StepTermFlag(new OutputItem(Messages.getFormatted("operatornode_27_operatornode_28",new String[]{v.name}),null,
							StepType.Text,"=",Messages.get("operatornode_29")),
							new FunctionCall(Messages.isNegative(result),"ln",denominator,true),false);
				}
				// Constant numerator: the denominator's factors are split into those containing v
				// and constant ones. A prefixed subterm denominator gives its prefix as the
				// constant part and itself, without the prefix, as the variable part.
				if(Simplifier2.isConstantTerm(result.operands.get(0))){
					ArrayList<MathNode> constantFactors=new ArrayList<>();
					ArrayList<MathNode> variableFactors=new ArrayList<>();
					if(Messages.isProduct(result.operands.get(1))||result.operands.get(1) instanceof SubtermNode&&((SubtermNode)result.operands.get(1)).hasPrefix()){
						if(result.operands.get(1) instanceof OperatorNode){
							for(MathNode factor:((OperatorNode)result.operands.get(1)).operands){
								if(factor.differentiate(v,false).flag){
									variableFactors.add(factor);
									continue;
								}
								constantFactors.add(factor);
							}
						}else if(result.operands.get(1) instanceof SubtermNode){
							SubtermNode subtermNode=(SubtermNode)result.operands.get(1);
							constantFactors.add(subtermNode.prefix);
							subtermNode.prefix=null;
							subtermNode.propagateSign();
							variableFactors.add(subtermNode);
						}
					}
					// When constants were found, the integrand becomes the highlighted quotient
					// 1÷constants times a second quotient of one over the variable factors, marked
					// as an integral; for 1÷(3x) this is (1÷3)⋅(1÷x).
					if(!constantFactors.isEmpty()){
						MathNode split=new OperatorNode(false,"⋅",Lists.of(
								(MathNode)new OperatorNode(false,"÷",Lists.of((MathNode)new NumberNode(false,1.0),Messages.combine(constantFactors,"⋅")),true),
								new OperatorNode(false,"÷",Lists.of((MathNode)new NumberNode(Messages.isNegative(result.operands.get(0)),1.0),
										Messages.combine(variableFactors,"⋅")),false)
								),false);
						split.integral=true;
						return new StepTermFlag(new OutputItem(Messages.get("operatornode_73"),null,StepType.Text,"=",Messages.get("operatornode_74")),split,false);
					}
					// Without constant factors, Simplifier.simplifyReciprocalProduct is tried
					// instead.
					MathNode reciprocal=Simplifier.simplifyReciprocalProduct(result);
					if(reciprocal!=null){
						reciprocal.setColor();
						return new StepTermFlag(new OutputItem(Messages.get("general_126"),null,StepType.Text,"=",Messages.get("general_127")),reciprocal,false);
					}
				}
				// No rule applies, so this node is returned with no step and without the failure
				// flag.
				return new StepTermFlag(null,this,false);
			}
			case "±":
				// ± has no integral; an error step comes back flagged.
				return new StepTermFlag(new OutputItem(Messages.get("operatornode_32"),null,StepType.Error,Messages.get("general_128"),true),result,true);
			}
			throw new CalculationException(ErrorCode.NoValidOperatorFound);
		}else{
			// Unmarked node: forwards the call to the operands in order and stops at the first one
			// that fails or yields a step.
			OperatorNode result=new OperatorNode(this);
			for(int i=0;i<result.operands.size();i++){
				StepTermFlag temp=result.operands.get(i).integrate(v);
				result.operands.set(i,temp.term);
				if(temp.flag)return new StepTermFlag(null,result,true);
				if(temp.step!=null){
					return new StepTermFlag(temp.step,result,false);
				}
			}
			return new StepTermFlag(null,this,false);
		}
	}
	/**
	 * Renders operands as a left-nested fraction: all but the last form the numerator, rendered
	 * recursively, and the last is the denominator, so [a, b, c] gives \frac{\frac{a}{b}}{c}. A
	 * single operand renders alone and an empty list throws. colored chooses toLatex over
	 * formatLatex(false) for each operand.
	 */
	public String fractionToLatex(ArrayList<MathNode> list,Boolean negativeFirst,Boolean colored) throws CalculationException {
		ArrayList<MathNode> copy=list==null?null:new ArrayList<>(list);
		if(copy.size()>=2){
			String s;
			// With negativeFirst, a negative first operand is made positive, unwrapped from
			// parentheses, and its minus goes before the outer \frac, so [-a, b] gives
			// -\frac{a}{b}. Recursive calls pass false so the sign is handled only once.
			if(negativeFirst&&Messages.isNegative(copy.get(0))){
				//The sign of the first operand is written in front of the fraction
				ArrayList<MathNode> positive=new ArrayList<>(copy);
				positive.set(0,Messages.unwrapParentheses(Messages.setNegative(positive.get(0).copy(),false)));
				StringBuilder builder;
				String denominator;
				if(!colored){
					builder=TextBuilders.newBuilderWith("-\\frac{");
					builder.append(fractionToLatex(new ArrayList<>(positive.subList(0,copy.size()-1)),false,colored));
					builder.append("}{");
					denominator=positive.get(positive.size()-1).formatLatex(false);
				}else{
					builder=TextBuilders.newBuilderWith("-\\frac{");
					builder.append(fractionToLatex(new ArrayList<>(positive.subList(0,copy.size()-1)),false,colored));
					builder.append("}{");
					denominator=positive.get(positive.size()-1).toLatex();
				}
				s=TextBuilders.appendTwoAndBuild(builder,denominator,"}");
			}else{
				StringBuilder builder;
				String denominator;
				if(!colored){
					builder=TextBuilders.newBuilderWith("\\frac{");
					builder.append(fractionToLatex(new ArrayList<>(copy.subList(0,copy.size()-1)),false,colored));
					builder.append("}{");
					denominator=copy.get(copy.size()-1).formatLatex(colored);
				}else{
					builder=TextBuilders.newBuilderWith("\\frac{");
					builder.append(fractionToLatex(new ArrayList<>(copy.subList(0,copy.size()-1)),false,colored));
					builder.append("}{");
					denominator=copy.get(copy.size()-1).toLatex();
				}
				s=TextBuilders.appendTwoAndBuild(builder,denominator,"}");
			}
			return s;
		}
		if(copy.size()!=1){
			throw new CalculationException(ErrorCode.latexRenderingError);
		}
		if(!colored){
			return copy.get(0).formatLatex(colored);
		}
		return copy.get(0).toLatex();
	}
	/**
	 * Copies each operand with copy() and carries over the operator, flags, variable name and
	 * kind; wrapFactors is not run on the copy.
	 */
	public OperatorNode(OperatorNode other){
		ArrayList<MathNode> copies=Lists.of(new MathNode[0]);
		for(MathNode operand:other.operands){
			copies.add(operand.copy());
		}
		operands=copies;
		normalizeNegation();
		colored=other.colored;
		negative=other.negative;
		operator=new String(other.operator);
		wrapped=other.wrapped;
		integral=other.integral;
		variable=other.variable==null?null:new String(other.variable);
		derivative=other.derivative;
		kind=other.kind;
	}
	/**
	 * Uncolored shorthand for the four-argument constructor.
	 */
	public OperatorNode(Boolean negative,String operator,ArrayList<MathNode> operands){
		this(negative,operator,operands,false);
	}
	/**
	 * Keeps its own list of the given operands, then runs wrapFactors and normalizeNegation in
	 * that order, so the sign lands on the prepared first factor. A negative product of 2 and x
	 * ends with a negative first operand and the node's negative flag false.
	 */
	public OperatorNode(Boolean negative,String operator,ArrayList<MathNode> operands,Boolean colored){
		this.colored=colored;
		this.negative=negative;
		this.operator=operator;
		this.operands=operands==null?null:new ArrayList<>(operands);
		wrapFactors();
		normalizeNegation();
		kind=ExpressionKind.Operator;
		wrapped=false;
	}
	/**
	 * Sum of the operands' complexities, except that a power counts only its base, so x^5 counts
	 * the same as x.
	 */
	@Override
	public double complexity(){
		Double total=0.0;
		boolean power=operator.equals("^");
		ArrayList<MathNode> operands=this.operands;
		if(power){
			total=operands.get(0).complexity();
		}else{
			for(MathNode operand:operands){
				total=operand.complexity()+total;
			}
		}
		return total;
	}
	/**
	 * Evaluates numerically with x bound to the variable name normalized by Lists.normalizeName,
	 * using a copy of the context. Sums add from 0, products multiply from 1, quotients divide the
	 * first operand by each later one in turn (12÷2÷3 gives 2), and powers use Math.pow with the
	 * node's sign. ±, other operators and any result flagged by MathUtils.isInfiniteValue throw
	 * CouldNotEvaluate.
	 */
	@Override
	public double evaluate(String name,double x,NamedValue context) throws CalculationException {
		ErrorCode notEvaluable=ErrorCode.CouldNotEvaluate;
		NamedValue contextCopy=context==null?null:new NamedValue(context);
		String normalizedName=Lists.normalizeName(name);
		double result;
		switch(operator){
		case "+":
			result=0.0;
			for(MathNode operand:operands){
				result+=operand.evaluate(normalizedName,x,contextCopy);
			}
			break;
		case "⋅":
			result=1.0;
			for(MathNode operand:operands){
				result*=operand.evaluate(normalizedName,x,contextCopy);
			}
			break;
		case "÷":
			result=operands.get(0).evaluate(normalizedName,x,contextCopy);
			for(int i=1;i<operands.size();i++){
				result/=operands.get(i).evaluate(normalizedName,x,contextCopy);
			}
			break;
		case "^":
			if(operands.size()!=2){
				throw new CalculationException(ErrorCode.PowerWithNotTwoNodes);
			}
			result=Math.pow(operands.get(0).evaluate(normalizedName,x,contextCopy),
					((MathNode)TextBuilders.getAtReverseOffset(operands,1)).evaluate(normalizedName,x,contextCopy))*(negative?-1.0:1.0);
			break;
		default:
			throw new CalculationException(notEvaluable);
		}
		if(MathUtils.isInfiniteValue(result)){
			throw new CalculationException(notEvaluable);
		}
		return result;
	}
	/**
	 * Reports whether the given node occurs in this tree rather than building a derivative. The
	 * first operand that reports it supplies the returned expression, or this node when that
	 * expression is null. With ignoreExponents a power searches only its base, and a whole-node
	 * match returns true with null.
	 */
	@Override
	public FlaggedExpression differentiate(MathNode node,boolean ignoreExponents){
		MathNode self=this;
		Boolean found=false;
		MathNode match;
		if(!operator.equals("^")||!ignoreExponents){
			match=null;
			for(MathNode operand:operands){
				FlaggedExpression operandResult=operand.differentiate(node,ignoreExponents);
				if(operandResult.flag){
					found=true;
					match=operandResult.expression;
					break;
				}
			}
		}else{
			FlaggedExpression baseResult=operands.get(0).differentiate(node,ignoreExponents);
			found=baseResult.flag;
			match=baseResult.expression;
		}
		if(found){
			return new FlaggedExpression(true,match!=null?match:self);
		}
		if(matches(node)){
			return new FlaggedExpression(true,null);
		}
		return new FlaggedExpression(false,null);
	}
	/**
	 * Structural equality: same operand count, pairwise matching in order (a+b does not match
	 * b+a), and the same sign, derivative mark and operator. The integral mark, color and variable
	 * name are not compared, and null never matches.
	 */
	@Override
	public boolean matches(MathNode node){
		boolean equal=false;
		if(node==null){
			return false;
		}
		if(node instanceof OperatorNode){
			OperatorNode other=(OperatorNode)node;
			if(other.operands.size()==operands.size()){
				for(int i=0;i<other.operands.size();i++){
					if(!other.operands.get(i).matches(operands.get(i))){
						return false;
					}
				}
				if(other.negative==negative&&other.derivative==derivative&&Objects.equals(other.operator,operator)){
					equal=true;
				}
			}
		}
		return equal;
	}
	/**
	 * A colored node is wrapped in \color{...} with Settings2.instance.highlightColor. In both
	 * cases operands render through toLatex, so their own highlights show.
	 */
	@Override
	public String toLatex() throws CalculationException {
		return colored?TextBuilders.newBuilderWith("\\color{").append(Settings2.instance.highlightColor).append("}{").append(formatLatex(true)).append("}").toString()
				:formatLatex(true);
	}
	/**
	 * Valid when every operand is valid; an empty operand list counts as valid.
	 */
	@Override
	public boolean isValid(){
		for(MathNode operand:operands){
			if(!operand.isValid()){
				return false;
			}
		}
		return true;
	}
	/**
	 * Clears the highlight on the whole subtree, whereas setColor marks only this node.
	 */
	@Override
	public void clearColor(){
		colored=false;
		for(int i=0;i<operands.size();i++){
			operands.get(i).clearColor();
		}
	}
	@Override
	public void setColor(){
		colored=true;
	}
	/**
	 * Returns replacement itself when this whole node matches target. Otherwise it substitutes in
	 * a copy's operands without simplifying them, re-runs wrapFactors so substituted factors of a
	 * product are prepared as in the constructor, and simplifies once at the top when asked.
	 */
	@Override
	public MathNode substitute(MathNode target,MathNode replacement,boolean simplify) throws CalculationException {
		OperatorNode copy=new OperatorNode(this);
		MathNode result=copy;
		if(matches(target)){
			return replacement;
		}
		for(int i=0;i<copy.operands.size();i++){
			copy.operands.set(i,copy.operands.get(i).substitute(target,replacement,false));
		}
		copy.wrapFactors();
		if(simplify){
			result=Messages.simplifyFull(result,true,false,false).expression;
		}
		return result;
	}
	//Index of the node's row or column in PRECEDENCE
	public final Integer precedenceIndex(MathNode node,Axis side){
		// Marked derivatives and parenthesis nodes share index 5, and a prefixed subterm is 8 as a
		// right factor but 1 as a left one. A two-operand power takes its base's index, so 2
		// before x^2 uses column 1 and prints 2x^{2}; kinds not listed fall back to 0.
		Integer groupedIndex=5;
		if(node.derivative){
			return groupedIndex;
		}
		if(node instanceof NumberNode){
			return 0;
		}
		if(node instanceof SymbolNode){
			return 1;
		}
		if(node instanceof ConstantNode){
			return 2;
		}
		if(Messages.isOperation(node,"^",false,2).flag){
			return precedenceIndex(((OperatorNode)node).operands.get(0),side);
		}
		if(node instanceof OperatorNode){
			return 3;
		}
		if(node instanceof ParenthesisNode){
			return groupedIndex;
		}
		if(node instanceof MatrixNode){
			return 6;
		}
		boolean subterm=node instanceof SubtermNode;
		if(subterm&&((SubtermNode)node).hasPrefix()){
			if(side==Axis.X){
				return 8;
			}
			return 1;
		}
		if(subterm&&!((SubtermNode)node).hasPrefix()){
			return 1;
		}
		if(node instanceof FunctionCall){
			return 10;
		}
		if(node instanceof ParameterFunctionNode){
			return 11;
		}
		return 0;
	}
	//Moves the sign of a quotient or product into its first operand
	public void normalizeNegation(){
		String operator=this.operator;
		if(operator!=null&&this.operands!=null){
			// A quotient needs at least two operands and has its first passed through
			// Messages.negate; a product needs one and has its first set negative with
			// Messages.setNegative.
			if(operator.equals("÷")&&this.operands.size()>=2&&negative){
				negative=false;
				ArrayList<MathNode> operands=this.operands;
				operands.set(0,Messages.negate(operands.get(0)));
			}
			if(this.operator.equals("⋅")&&this.operands.size()>0&&negative){
				negative=false;
				ArrayList<MathNode> operands=this.operands;
				operands.set(0,Messages.setNegative(operands.get(0),true));
			}
		}
	}
	/**
	 * Being final, this body is what the constructor runs. Only products are touched: each factor
	 * is replaced by the result of Messages.prepareFactor.
	 */
	public final void wrapFactors(){
		if(this.operands!=null&&operator.equals("⋅")){
			for(int i=0;i<this.operands.size();i++){
				ArrayList<MathNode> operands=this.operands;
				operands.set(i,Messages.prepareFactor(operands.get(i)));
			}
		}
	}
	/**
	 * Constant when every operand is.
	 */
	@Override
	public boolean isConstant(){
		for(MathNode operand:operands){
			if(!operand.isConstant()){
				return false;
			}
		}
		return true;
	}
	@Override
	public double variableIndex(){
		// Sums the indices of the operands, as a relation does for its sides.
		double index=0.0;
		for(MathNode operand:operands){
			index+=operand.variableIndex();
		}
		return index;
	}
	/**
	 * Gives plain LaTeX without highlights. If rendering throws, it builds a debug form instead:
	 * OperatorNode, then ' for a derivative mark and $ for an integral mark, then the sign,
	 * operator and operand list, as in OperatorNode'(-^, nodes: [...]).
	 */
	@Override
	public String toString(){
		try{
			return formatLatex(false);
		}catch(Exception e){
			return TextBuilders.newBuilderWith("OperatorNode").append(derivative?"'":"").append(integral?"$":"").append("(")
					.append(negative?"-":"").append(operator).append(", nodes: ").append(operands).append(")").toString();
		}
	}
}
