/*
 * Builds a math-input keypad fragment. On view creation it inflates one layout, paints its
 * background and attaches handlers to its keys. Most keys send editing commands to the listener:
 * LaTeX insertion, cursor moves, delete, clear, go and hide. Others ask the Keyboard held in
 * motherboard to show or hide overlays for functions, the alphabet, handwriting and long-press
 * alternatives. Most wiring calls take an id array that spans numbers_, simple_, general_ and
 * roman_ prefixed ids, so one handler serves the same key in each group. newInstance fills the
 * shared fields, onCreateView sets inflatedView and then applies any stored parameters, and
 * configureKeyboard relies on that view already existing.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;
import androidx.core.content.res.ResourcesCompat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Implements ConfigurableKeyboard through configureKeyboard, which only changes the visibility of
 * three keys; every handler is attached once in onCreateView.
 */
public class NumbersKeyboard extends Fragment implements ConfigurableKeyboard {

    /**
     * Supplies baseView, keyboardParameters and floatingLatexKey and shows or hides overlays; the
     * click handlers dereference it, so it must be set through newInstance before any key is
     * pressed.
     */
    public Keyboard motherboard;
    /**
     * Receives the editing commands (insertLatex, previous, next, backspace, clear, go, hide,
     * addSuperscript, showCameraView) that most keys send.
     */
    public Keyboard.OnFragmentInteractionListener listener;
    /**
     * Set in onCreateView and read by configureKeyboard, so it stays null until the layout has
     * been inflated.
     */
    public View inflatedView;
    /**
     * Applied at the end of onCreateView; when null, the keys keep the visibility they have in the
     * inflated layout.
     */
    public KeyboardParameters initialParams;

    /**
     * Fragments need a public no-argument constructor; this one leaves every field null, so an
     * instance meant for use is built through newInstance.
     */
    public NumbersKeyboard() {
        // Required empty public constructor
    }

    /**
     * Stores the three values straight into fields rather than an arguments Bundle; none of them
     * is read until onCreateView and the handlers it attaches run.
     */
    public static NumbersKeyboard newInstance(Keyboard motherboard, Keyboard.OnFragmentInteractionListener listener, KeyboardParameters keyboardParameters) {
        NumbersKeyboard keyboard = new NumbersKeyboard();
        keyboard.motherboard = motherboard;
        keyboard.listener = listener;
        keyboard.initialParams = keyboardParameters;
        return keyboard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_keyboard_numbers, container, false);
        // Kept in the field as well as the local so configureKeyboard can reach the views later;
        // calling configureKeyboard before this line has run would dereference null.
        this.inflatedView = inflatedView;

        // ResourcesCompat with a null theme resolves the color resource without applying any
        // theme.
        inflatedView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.keyboard, null));

        // set margins to relevant containers
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively(
                (LinearLayout) inflatedView.findViewById(R.id.numbers), 1.0f, getResources());

        // The array names the cancel key once for each of the four prefixes, so one handler serves
        // all of them; pressing it asks the listener to hide the keyboard.
        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_cancel, R.id.simple_cancel, R.id.general_cancel, R.id.roman_cancel}, R.drawable.ic_fold, new View.OnClickListener() {
            public void onClick(View v) {
                listener.hide();
            }
        });

        // previous and next move the cursor through the listener; several keys below call previous
        // right after an insertion to step the cursor back a set number of times.
        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_previous, R.id.simple_previous, R.id.general_previous, R.id.roman_previous}, R.drawable.ic_long_prev, new View.OnClickListener() {
            public void onClick(View v) {
                listener.previous();
            }
        });

        Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, getResources().getColor(R.color.keyboard, null));
        // Unlike the image keys, the go key gets a text label read from a string resource through
        // AppLocalizationUtil when the view is built.
        Keyboard.setViewUnicode(inflatedView, new int[] {R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, AppLocalizationUtil.getString(getResources(), R.string.general_202), new View.OnClickListener() {
            public void onClick(View v) {
                listener.go();
            }
        });

        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_next, R.id.simple_next, R.id.general_next, R.id.roman_next}, R.drawable.ic_long_next, new View.OnClickListener() {
            public void onClick(View v) {
                listener.next();
            }
        });

        // Delete is the only image key wired with both a short-press and a long-press listener.
        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_delete, R.id.simple_delete, R.id.general_delete, R.id.roman_delete}, R.drawable.ic_backspace,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.backspace();
                    }
                },
                new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // A long press opens an overlay over the pressed key showing "AC". The
                        // numeric argument is 1 when the motherboard has parameters with showMbar
                        // set, and -1 otherwise, including when keyboardParameters is null. The
                        // Runnable hides the button overlay first and then clears the input
                        // through the listener.
                        motherboard.overlay(motherboard.baseView, v, "AC", motherboard.keyboardParameters != null && motherboard.keyboardParameters.showMbar ? 1 : -1, new Runnable() {
                            @Override
                            public void run() {
                                motherboard.hideButtonOverlay(motherboard.baseView);
                                listener.clear();
                            }
                        });
                        // Returning true consumes the long press, so Android does not also deliver
                        // the short click that would backspace.
                        return true;
                    }
                }, true);

        // The scanner key hands off to the listener, which shows the camera view.
        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_camera, R.id.simple_camera, R.id.general_camera, R.id.roman_camera}, R.drawable.ic_scanner, new View.OnClickListener() {
            public void onClick(View v) {
                listener.showCameraView();
            }
        });

        // Handwriting goes straight to the motherboard's overlay and does not pass through the
        // listener.
        Keyboard.setViewImage(inflatedView, new int[] {R.id.numbers_handwriting, R.id.simple_handwriting, R.id.general_handwriting, R.id.roman_handwriting}, R.drawable.ic_handwriting, new View.OnClickListener() {
            public void onClick(View v) {
                motherboard.showHandwritingOverlay(motherboard.baseView);
            }
        });

        // The label and the inserted string differ: the label has one more {} group. After
        // inserting, the cursor steps back twice and the functions overlay is closed.
        Keyboard.setViewLatex(inflatedView, R.id.general_defint, "\\int^{}_{}{}dx", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\int^{}_{}dx");
                listener.previous(); listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_undefint, "\\int", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\int");
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        // The label is chosen from GlobalFlags.instance.leibnizNotation once, when the view is
        // built. The handler reads the flag again on every press, so a later change to the flag
        // affects what gets inserted before it affects the key's label.
        Keyboard.setViewLatex(inflatedView, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}", new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalFlags.instance.leibnizNotation) {
                    listener.insertLatex("\\frac{d}{dx}");
                    listener.previous(); listener.previous(); listener.previous();
                }
                else listener.insertLatex("\\left({}\\right)^{\\apo}");
                listener.previous(); listener.previous(); listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        // Each trig, log and ln key inserts the function name followed by an empty "()" pair,
        // calls previous once and closes the functions overlay; the label shows the name without
        // parentheses.
        Keyboard.setViewLatex(inflatedView, R.id.general_sin, "\\sin", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\sin()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_asin, "\\asin", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\asin()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_cos, "\\cos", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\cos()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_acos, "\\acos", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\acos()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_tan, "\\tan", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\tan()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_atan, "\\atan", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\atan()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        // Log is the only function key with a long-press alternative.
        Keyboard.setViewLatex(inflatedView, R.id.general_log, "\\log", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\log()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        }, new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The long press offers "\log_{}" in a floating key. This call passes an extra
                // false before the -1, which the other overlay calls in this file do not pass.
                motherboard.overlay(motherboard.baseView, v, "\\log_{}", false, -1, new Runnable() {
                    @Override
                    public void run() {
                        // The inserted text is the floating key's current LaTeX plus "()", so
                        // "\log_{2}" becomes "\log_{2}()"; one previous follows, as with the plain
                        // log key. Here the button overlay is hidden after the insertion and with
                        // a false argument, whereas the delete, exponent, root and x overlays hide
                        // it first.
                        listener.insertLatex(motherboard.floatingLatexKey.label.getLatex() + "()");
                        listener.previous();
                        motherboard.hideButtonOverlay(motherboard.baseView, false);
                        motherboard.hideFunctionsOverlay(motherboard.baseView);
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_ln, "\\ln", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\ln()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });

        // Parentheses, fraction, exponent, root, pi, e, dot and the four operators appear under
        // numbers_ and general_ ids, so their arrays hold two ids.
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_left_parenthesis, R.id.general_left_parenthesis}, "(", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("(");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_right_parenthesis, R.id.general_right_parenthesis}, ")", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex(")");
            }
        });
        // Inserts an empty fraction and steps the cursor back twice.
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_fraction, R.id.general_fraction}, "\\frac{}{}", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\frac{}{}");
                listener.previous(); listener.previous();
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_exponent, R.id.general_exponent}, "{}^{}", new View.OnClickListener() {
            public void onClick(View v) {
                // A short press calls addSuperscript instead of inserting the "{}^{}" drawn on the
                // key.
                listener.addSuperscript();
            }
        }, new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The overlay offers "{}^{}"; its Runnable hides the overlay and then inserts the
                // floating key's current LaTeX, with no cursor move afterwards.
                motherboard.overlay(motherboard.baseView, v, "{}^{}", 1, new Runnable() {
                    @Override
                    public void run() {
                        motherboard.hideButtonOverlay(motherboard.baseView);
                        listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_root, R.id.general_root}, "\\sqrt{}", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\sqrt{}");
                listener.previous();
            }
        }, new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The long press offers an indexed root "\sqrt[]{}"; after inserting the floating
                // key's LaTeX the cursor steps back twice, one step more than after a short press.
                motherboard.overlay(motherboard.baseView, v, "\\sqrt[]{}", 1, new Runnable() {
                    @Override
                    public void run() {
                        motherboard.hideButtonOverlay(motherboard.baseView);
                        listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
                        listener.previous(); listener.previous();
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_pi, R.id.general_pi}, "\\pi", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\pi");
            }
        });
        // Absolute value: insert the bars with an empty group, step back once, then close the
        // functions overlay.
        Keyboard.setViewLatex(inflatedView, R.id.general_abs, "\\left|{}\\right|", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\left|{}\\right|"); listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        // Opens the functions overlay, which the defint, undefint, diff, trig, log, ln and abs
        // handlers close after they insert.
        Keyboard.setViewLatex(inflatedView, R.id.general_functions, "\\int\\text{, }\\frac{d}{dx}\\text{, }\\left|{}\\right|\\text{...}", new View.OnClickListener() {
            public void onClick(View v) {
                motherboard.showFunctionsOverlay(motherboard.baseView);
            }
        });
        // Apart from go, this is the only key whose label is set through setViewUnicode; it opens
        // the alphabet overlay.
        Keyboard.setViewUnicode(inflatedView, R.id.general_alphabet, "abc...", new View.OnClickListener() {
            public void onClick(View v) {
                motherboard.showAlphabetOverlay(motherboard.baseView);
            }
        });

        // Each digit key carries three ids, adding the simple_ group; the roman_ group has its own
        // value-labelled keys further down.
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_7, R.id.simple_number_7, R.id.general_number_7}, "7", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("7");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_8, R.id.simple_number_8, R.id.general_number_8}, "8", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("8");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_9, R.id.simple_number_9, R.id.general_number_9}, "9", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("9");
            }
        });
        // Divide, times, plus and minus get the same keyboard color as their foreground that the
        // view uses as its background. Each foreground call comes just before the key's label is
        // set.
        Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_divide, R.id.general_divide}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_divide, R.id.general_divide}, "\\div", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\div");
            }
        });
        // A short press inserts x. A long press offers "y" in an overlay, which is hidden before
        // the chosen LaTeX is inserted.
        Keyboard.setViewLatex(inflatedView, R.id.general_x, "x", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("x");
            }
        }, new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                motherboard.overlay(motherboard.baseView, v, "y", 1, new Runnable() {
                    @Override
                    public void run() {
                        motherboard.hideButtonOverlay(motherboard.baseView);
                        listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_percent, "%", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("%");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_4, R.id.simple_number_4, R.id.general_number_4}, "4", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("4");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_5, R.id.simple_number_5, R.id.general_number_5}, "5", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("5");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_6, R.id.simple_number_6, R.id.general_number_6}, "6", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("6");
            }
        });
        Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_times, R.id.general_times}, getResources().getColor(R.color.keyboard, null));
        // Displays "×" but inserts "\cdot".
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_times, R.id.general_times}, "×", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\cdot");
            }
        });
        // The comparison, equal and percent keys exist only under general_ ids.
        Keyboard.setViewLatex(inflatedView, R.id.general_less, "<", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("<");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_leq, "\\leq", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\leq");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_greater, ">", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex(">");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_geq, "\\geq", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\geq");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_equal, "=", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("=");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_e, R.id.general_e}, "e", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("e");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_1, R.id.simple_number_1, R.id.general_number_1}, "1", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("1");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_2, R.id.simple_number_2, R.id.general_number_2}, "2", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("2");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_3, R.id.simple_number_3, R.id.general_number_3}, "3", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("3");
            }
        });
        Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_plus, R.id.general_plus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_plus, R.id.general_plus}, "+", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("+");
            }
        });

        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_number_0, R.id.simple_number_0, R.id.general_number_0}, "0", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("0");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_dot, R.id.general_dot}, ".", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex(".");
            }
        });


        // Dead keys get an empty label and a null click listener. numbers_deadkey2 is also shown
        // or hidden by configureKeyboard.
        Keyboard.setViewLatex(inflatedView, new int[] { R.id.simple_deadkey1, R.id.simple_deadkey2, R.id.simple_deadkey3, R.id.simple_deadkey4, R.id.roman_deadkey1, R.id.roman_deadkey2, R.id.roman_deadkey3, R.id.roman_deadkey4, R.id.roman_deadkey5,
                R.id.numbers_deadkey1, R.id.numbers_deadkey2}, "", null);

        Keyboard.setViewForegroundColor(inflatedView, new int[] {R.id.numbers_minus, R.id.general_minus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[] {R.id.numbers_minus, R.id.general_minus},
                "-", new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.insertLatex("-");
                    }
                });


        // Each Roman letter key has a partner labelled with its value that inserts the same
        // letter. For example, roman_10 shows "10" and inserts "X", and roman_1000 shows "1000"
        // and inserts "M".
        Keyboard.setViewLatex(inflatedView, R.id.roman_I, "I", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("I");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_1, "1", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("I");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_V, "V", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_5, "5", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_X, "X", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_10, "10", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_L, "L", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_50, "50", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_C, "C", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_100, "100", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_D, "D", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_500, "500", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_M, "M", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("M");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_1000, "1000", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("M");
            }
        });

        // use stored parameters to reconfigure keyboard
        if (initialParams != null) this.configureKeyboard(initialParams);

        // When initialParams is non-null, configureKeyboard has already run on this view, so the
        // returned view reflects those settings.
        return inflatedView;
    }

    /**
     * Requires onCreateView to have set inflatedView and requires params to be non-null; it
     * touches only numbers_ ids, so the general_ dot and minus keys keep their inflated
     * visibility.
     */
    @Override
    public void configureKeyboard(KeyboardParameters params) {
        // GONE rather than INVISIBLE makes a hidden key give up its space. The minus key and
        // numbers_deadkey2 take opposite states from showMinus, so exactly one of them is visible:
        // showMinus true shows minus and hides the dead key, and false does the reverse. The dot
        // follows showComma alone.
        View inflatedView = this.inflatedView;
        ((View) inflatedView.findViewById(R.id.numbers_dot)).setVisibility(params.showComma ? View.VISIBLE : View.GONE);
        ((View) inflatedView.findViewById(R.id.numbers_minus)).setVisibility(params.showMinus ? View.VISIBLE : View.GONE);
        ((View) inflatedView.findViewById(R.id.numbers_deadkey2)).setVisibility((!params.showMinus) ? View.VISIBLE : View.GONE);
    }

}
