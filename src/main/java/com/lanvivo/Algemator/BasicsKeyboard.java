/*
 * Inflates one keyboard layout that holds several key sets (ids prefixed numbers, simple, general
 * and roman) and binds each key to a label and a behaviour. Most clicks send a LaTeX string to the
 * listener's insertLatex and then call previous() a fixed number of times to step back into the
 * inserted template. Long presses ask the motherboard to show an overlay with an alternative key,
 * and the overlay's Runnable does the insertion. The fields motherboard, listener and
 * initialParams are read inside handlers and at the end of onCreateView, so newInstance must fill
 * them first. configureKeyboard later rebinds the simple_operation key and needs the view that
 * onCreateView stored.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

public class BasicsKeyboard extends Fragment implements ConfigurableKeyboard {
	/**
	 * Host keyboard that owns baseView, the overlays and floatingLatexKey; handlers read it when a
	 * key is pressed, not when the key is bound.
	 */
	public Keyboard motherboard;
	/**
	 * Receives every editing command this keyboard issues: insertLatex, previous, next, backspace,
	 * clear, go, hide, addSuperscript and showCameraView.
	 */
	public Keyboard.OnFragmentInteractionListener listener;
	/**
	 * Stays null until onCreateView runs; configureKeyboard reads it to find simple_operation.
	 */
	public View inflatedView;
	/**
	 * Applied once, at the end of onCreateView, when it is non-null.
	 */
	public KeyboardParameters initialParams;

	/**
	 * Only newInstance assigns motherboard and listener, so a fragment built through this
	 * constructor alone keeps them null until they are set from outside.
	 */
	public BasicsKeyboard() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View inflatedView = inflater.inflate(R.layout.fragment_keyboard_basic, container, false);
		// The local variable shadows the field; the field is kept so that configureKeyboard can
		// reach the view after this method returns.
		this.inflatedView = inflatedView;
		inflatedView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.keyboard, null));
		// Adds spacing between the children of the R.id.basic layout and of its nested
		// LinearLayouts, with 1.0F as the size factor.
		LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively(
				(LinearLayout)inflatedView.findViewById(R.id.basic), 1.0F, getResources());
		// Each id array lists the same logical key in all four key sets, so a single handler
		// serves all of them; this one folds the keyboard away.
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_cancel, R.id.simple_cancel, R.id.general_cancel, R.id.roman_cancel}, R.drawable.ic_fold, new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.hide();
			}
		});
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_previous, R.id.simple_previous, R.id.general_previous, R.id.roman_previous}, R.drawable.ic_long_prev, new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.previous();
			}
		});
		// The go key gets the keyboard colour as its foreground before its label is set; the
		// operator keys below do the same.
		Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, getResources().getColor(R.color.keyboard, null));
		// The go label comes from a localized string resource instead of a literal, unlike the
		// other keys.
		Keyboard.setViewUnicode(inflatedView, new int[] {R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, AppLocalizationUtil.getString(getResources(), R.string.general_202), new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.go();
			}
		});
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_next, R.id.simple_next, R.id.general_next, R.id.roman_next}, R.drawable.ic_long_next, new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.next();
			}
		});
		// Click deletes one step backwards; a long press offers an AC key in an overlay, and
		// confirming it clears the whole input.
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_delete, R.id.simple_delete, R.id.general_delete, R.id.roman_delete}, R.drawable.ic_backspace,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.backspace();
					}
				},
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The position argument is 1 when the host's parameters exist and have
						// showMbar set, and -1 otherwise, including when keyboardParameters is
						// null.
						motherboard.overlay(motherboard.baseView, view, "AC", motherboard.keyboardParameters != null && motherboard.keyboardParameters.showMbar ? 1 : -1,
								new Runnable() {
									@Override
									public void run() {
										// The overlay is hidden before clear() runs, so the
										// overlay is gone before the input changes.
										motherboard.hideButtonOverlay(motherboard.baseView);
										listener.clear();
									}
								});
						return true;
					}
				}, true);
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_camera, R.id.simple_camera, R.id.general_camera, R.id.roman_camera}, R.drawable.ic_scanner, new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.showCameraView();
			}
		});
		Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_handwriting, R.id.simple_handwriting, R.id.general_handwriting, R.id.roman_handwriting}, R.drawable.ic_handwriting, new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Handwriting opens an overlay on the host, and the listener is not called here.
				motherboard.showHandwritingOverlay(motherboard.baseView);
			}
		});
		// keys
		// defint
		Keyboard.setViewLatex(inflatedView, R.id.general_defint, "\\int^{}_{}{}dx", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\int^{}_{}dx");
				listener.previous();
				listener.previous();
				// Function keys live in the functions overlay, so each one closes that overlay
				// after it inserts.
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// undefint
		Keyboard.setViewLatex(inflatedView, R.id.general_undefint, "\\int", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\int");
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// diff
		Keyboard.setViewLatex(inflatedView, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}",
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// In Leibniz mode the cursor steps back 3 + 3 = 6 times in total; the
						// prime form steps back only the 3 shared calls below.
						if (GlobalFlags.instance.leibnizNotation) {
							listener.insertLatex("\\frac{d}{dx}");
							listener.previous();
							listener.previous();
							listener.previous();
						} else {
							listener.insertLatex("\\left({}\\right)^{\\apo}");
						}
						listener.previous();
						listener.previous();
						listener.previous();
						motherboard.hideFunctionsOverlay(motherboard.baseView);
					}
				});
		// sin
		Keyboard.setViewLatex(inflatedView, R.id.general_sin, "\\sin", new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trigonometric, logarithm and ln keys insert their name with empty
				// parentheses, then one previous() steps back inside them.
				listener.insertLatex("\\sin()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// asin
		Keyboard.setViewLatex(inflatedView, R.id.general_asin, "\\asin", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\asin()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// cos
		Keyboard.setViewLatex(inflatedView, R.id.general_cos, "\\cos", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\cos()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// acos
		Keyboard.setViewLatex(inflatedView, R.id.general_acos, "\\acos", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\acos()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// tan
		Keyboard.setViewLatex(inflatedView, R.id.general_tan, "\\tan", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\tan()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// atan
		Keyboard.setViewLatex(inflatedView, R.id.general_atan, "\\atan", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\atan()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// log
		Keyboard.setViewLatex(inflatedView, R.id.general_log, "\\log", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\log()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		}, new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				motherboard.overlay(motherboard.baseView, view, "\\log_{}", false, -1, new Runnable() {
					@Override
					public void run() {
						listener.insertLatex(motherboard.floatingLatexKey.label.getLatex() + "()");
						listener.previous();
						// This overload passes false, unlike the other overlay confirmations,
						// which call hideButtonOverlay with only the base view.
						motherboard.hideButtonOverlay(motherboard.baseView, false);
						motherboard.hideFunctionsOverlay(motherboard.baseView);
					}
				});
				return true;
			}
		});
		// ln
		Keyboard.setViewLatex(inflatedView, R.id.general_ln, "\\ln", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\ln()");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// left parenthesis
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_left_parenthesis, R.id.general_left_parenthesis}, "(", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("(");
			}
		});
		// right parenthesis
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_right_parenthesis, R.id.general_right_parenthesis}, ")", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex(")");
			}
		});
		// fraction
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_fraction, R.id.general_fraction}, "\\frac{}{}", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\frac{}{}");
				// Two previous() calls move the cursor back from after the fraction into its empty
				// slots.
				listener.previous();
				listener.previous();
			}
		});
		// exponent
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_exponent, R.id.general_exponent}, "{}^{}",
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// A plain click delegates to addSuperscript instead of inserting a
						// template; only the long-press overlay inserts "{}^{}" literally.
						listener.addSuperscript();
					}
				},
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						motherboard.overlay(motherboard.baseView, view, "{}^{}", 1, new Runnable() {
							@Override
							public void run() {
								motherboard.hideButtonOverlay(motherboard.baseView);
								// The inserted text is read from the floating key at confirm time,
								// not from the literal passed to overlay.
								listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
							}
						});
						return true;
					}
				});
		// root
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_root, R.id.general_root}, "\\sqrt{}",
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.insertLatex("\\sqrt{}");
						listener.previous();
					}
				},
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// A long press offers an n-th root; after insertion two previous() calls
						// step back into the template.
						motherboard.overlay(motherboard.baseView, view, "\\sqrt[]{}", 1, new Runnable() {
							@Override
							public void run() {
								motherboard.hideButtonOverlay(motherboard.baseView);
								listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
								listener.previous();
								listener.previous();
							}
						});
						return true;
					}
				});
		// pi
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_pi, R.id.general_pi}, "\\pi", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\pi");
			}
		});
		// abs
		Keyboard.setViewLatex(inflatedView, R.id.general_abs, "\\left|{}\\right|", new OnClickListener() {
			// Abs inserts both bars around an empty slot, and one previous() moves back toward it.
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\left|{}\\right|");
				listener.previous();
				motherboard.hideFunctionsOverlay(motherboard.baseView);
			}
		});
		// functions
		Keyboard.setViewLatex(inflatedView, R.id.general_functions, "\\int\\text{, }\\frac{d}{dx}\\text{, }\\left|{}\\right|\\text{...}", new OnClickListener() {
			@Override
			public void onClick(View view) {
				motherboard.showFunctionsOverlay(motherboard.baseView);
			}
		});
		// alphabet
		Keyboard.setViewUnicode(inflatedView, R.id.general_alphabet, "abc...", new OnClickListener() {
			@Override
			public void onClick(View view) {
				motherboard.showAlphabetOverlay(motherboard.baseView);
			}
		});
		// 7/8/9/÷/x/%
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_7, R.id.simple_number_7, R.id.general_number_7}, "7", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("7");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_8, R.id.simple_number_8, R.id.general_number_8}, "8", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("8");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_9, R.id.simple_number_9, R.id.general_number_9}, "9", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("9");
			}
		});
		Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_divide, R.id.general_divide}, getResources().getColor(R.color.keyboard, null));
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_divide, R.id.general_divide}, "\\div", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\div");
			}
		});
		// Click inserts x; a long press offers y through the overlay.
		Keyboard.setViewLatex(inflatedView, R.id.general_x, "x", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("x");
			}
		},
		new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				motherboard.overlay(motherboard.baseView, view, "y", 1, new Runnable() {
					@Override
					public void run() {
						motherboard.hideButtonOverlay(motherboard.baseView);
						listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
					}
				});
				return true;
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.general_percent, "%", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("%");
			}
		});
		// 4/5/6/×, comparisons and =
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_4, R.id.simple_number_4, R.id.general_number_4}, "4", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("4");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_5, R.id.simple_number_5, R.id.general_number_5}, "5", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("5");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_6, R.id.simple_number_6, R.id.general_number_6}, "6", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("6");
			}
		});
		Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_times, R.id.general_times}, getResources().getColor(R.color.keyboard, null));
		// The key shows × but inserts \cdot, which is also the LaTeX configureKeyboard uses for
		// TIMES.
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_times, R.id.general_times}, "×", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\cdot");
			}
		});
		// The comparison, equals and percent keys exist only in the general set.
		Keyboard.setViewLatex(inflatedView, R.id.general_less, "<", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("<");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.general_leq, "\\leq", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\leq");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.general_greater, ">", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex(">");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.general_geq, "\\geq", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("\\geq");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.general_equal, "=", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("=");
			}
		});
		// 1/2/3/e/+
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_e, R.id.general_e}, "e", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("e");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_1, R.id.simple_number_1, R.id.general_number_1}, "1", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("1");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_2, R.id.simple_number_2, R.id.general_number_2}, "2", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("2");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_3, R.id.simple_number_3, R.id.general_number_3}, "3", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("3");
			}
		});
		Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_plus, R.id.general_plus}, getResources().getColor(R.color.keyboard, null));
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_plus, R.id.general_plus}, "+", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("+");
			}
		});
		// 0/./-
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_0, R.id.simple_number_0, R.id.general_number_0}, "0", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("0");
			}
		});
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_dot, R.id.general_dot}, ".", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex(".");
			}
		});

		// dead keys
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.simple_deadkey1, R.id.simple_deadkey2, R.id.simple_deadkey3, R.id.simple_deadkey4, R.id.roman_deadkey1, R.id.roman_deadkey2, R.id.roman_deadkey3,
				R.id.roman_deadkey4, R.id.roman_deadkey5, R.id.numbers_deadkey1, R.id.numbers_deadkey2}, "", null);
		Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_minus, R.id.general_minus}, getResources().getColor(R.color.keyboard, null));
		Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_minus, R.id.general_minus}, "-", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("-");
			}
		});

		// roman
		Keyboard.setViewLatex(inflatedView, R.id.roman_I, "I", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("I");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_1, "1", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("I");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_V, "V", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("V");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_5, "5", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("V");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_X, "X", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("X");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_10, "10", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("X");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_L, "L", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("L");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_50, "50", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("L");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_C, "C", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("C");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_100, "100", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("C");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_D, "D", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("D");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_500, "500", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("D");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_M, "M", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("M");
			}
		});
		Keyboard.setViewLatex(inflatedView, R.id.roman_1000, "1000", new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.insertLatex("M");
			}
		});

		// Runs after every key is bound and after the field at the top is set, because
		// configureKeyboard rebinds simple_operation and reads this.inflatedView.
		if (this.initialParams != null)
			configureKeyboard(this.initialParams);

		return inflatedView;
	}

	/**
	 * The factory sets the collaborators directly on the new fragment rather than through a
	 * Bundle.
	 */
	public static BasicsKeyboard newInstance(Keyboard motherboard, Keyboard.OnFragmentInteractionListener listener, KeyboardParameters initialParams) {
		BasicsKeyboard fragment = new BasicsKeyboard();
		fragment.motherboard = motherboard;
		fragment.listener = listener;
		fragment.initialParams = initialParams;
		return fragment;
	}

	@Override
	public void configureKeyboard(KeyboardParameters params) {
		// This reads the view stored by onCreateView, so it must not run before that method.
		final View inflatedView = this.inflatedView;

		// Null params, or params with no opMode, leave simple_operation as the layout defines it.
		if (params != null && params.opMode != null) {
			String latex = null;
			// Maps the five operation modes to the same LaTeX the matching general keys insert,
			// for example TIMES to "\\cdot".
			switch (params.opMode) {
				case PLUS:
					latex = "+";
					break;
				case MINUS:
					latex = "-";
					break;
				case TIMES:
					latex = "\\cdot";
					break;
				case DIVIDE:
					latex = "\\div";
					break;
				case FRAC:
					latex = "\\frac{}{}";
					break;
			}

			// The anonymous listener can capture only an effectively final local, so the switch
			// result is copied here.
			final String latex_final = latex;

			Keyboard.setViewForegroundColor(inflatedView, R.id.simple_operation, ResourcesCompat.getColor(getResources(), R.color.keyboard, null));
			Keyboard.setViewLatex(inflatedView, R.id.simple_operation, latex, new OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.insertLatex(latex_final);
					// Only the fraction needs the cursor moved; two previous() calls match the
					// behaviour of the standalone fraction key.
					if (latex_final.equals("\\frac{}{}")) {
						listener.previous();
						listener.previous();
					}
				}
			});
		}
	}
}
