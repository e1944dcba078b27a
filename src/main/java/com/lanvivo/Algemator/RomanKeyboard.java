/*
 * Builds an on-screen math keyboard fragment: onCreateView inflates the roman layout and then
 * binds its keys, one at a time, to click and long-click handlers. Short presses send edit
 * commands to the listener. Most of them call insertLatex and then call previous() a number of
 * times that depends on the template just inserted. Long presses, the functions and alphabet keys,
 * and the handwriting key go through the motherboard Keyboard and its baseView. newInstance sets
 * both references, plus any initialParams, before the view exists, and onCreateView passes
 * initialParams to configureKeyboard only after every key is wired.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

/**
 * Each id array below mixes numbers, simple, general and roman ids, so one Keyboard helper call
 * binds the same label and handler to each listed id of those key sets.
 */
public class RomanKeyboard extends Fragment implements ConfigurableKeyboard
{
    /**
     * Host keyboard that owns baseView and the overlays (button, functions, alphabet,
     * handwriting). It is set only by newInstance, and handlers dereference it on each press
     * without a null check, so it must be assigned before any key is touched.
     */
    public Keyboard motherboard;
    /**
     * Receives every edit command (insertLatex, previous, next, backspace, clear, go, hide and
     * others). Like motherboard, it is assigned only in newInstance and used unchecked inside each
     * handler.
     */
    public Keyboard.OnFragmentInteractionListener listener;
    /**
     * Root of the inflated layout, returned by onCreateView and passed to every Keyboard.setView
     * call as the tree in which key ids are looked up.
     */
    public View inflatedView;
    /**
     * Parameters to apply once the view is built; when it stays null, onCreateView skips
     * configureKeyboard entirely.
     */
    public KeyboardParameters initialParams = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, spaces its rows, colours the background and then binds every key. Order
     * matters only at the end, where configureKeyboard runs after all bindings so it acts on the
     * finished view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Resources res = this.getResources();
        // attachToRoot is false, so the fragment machinery, not this call, adds the view to
        // container.
        inflatedView = inflater.inflate(R.layout.fragment_keyboard_roman, container, false);

        float marginDp2 = 1f;
        LinearLayout layout2 = inflatedView.findViewById(R.id.roman);
        // Applies a margin value of 1f, with res, between the children of the roman container
        // through LayoutHelper, before any key is bound.
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively(layout2, marginDp2, res);

        // The background uses R.color.keyboard, the same colour resource later given to the go key
        // and the four operator keys as their foreground.
        inflatedView.setBackgroundColor(ResourcesCompat.getColor(this.getResources(),R.color.keyboard,null));
        // Inside the anonymous listener classes below, this refers to the listener itself, so the
        // outer fragment is captured through this final local to reach listener and motherboard.
        final RomanKeyboard fragment = this;
        // Fold key; a click asks the listener to hide the keyboard.
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_cancel, R.id.simple_cancel, R.id.general_cancel, R.id.roman_cancel},
                R.drawable.ic_fold, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.hide();
                    }
                });
        // Previous and next keys (also bound at 64) forward to the listener's cursor-step calls,
        // which many template keys below also use.
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_previous, R.id.simple_previous, R.id.general_previous, R.id.roman_previous},
                R.drawable.ic_long_prev, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.previous();
                    }
                });
        // Sets the go key's foreground to the background colour resource before its label and
        // handler are bound on the next call.
        Keyboard.setViewForegroundColor(inflatedView, new int[]{R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go},
                getResources().getColor(R.color.keyboard, null));
        // The go label is a localized string read from resources through AppLocalizationUtil, and
        // is bound as unicode text rather than LaTeX. A click calls listener.go().
        Keyboard.setViewUnicode(inflatedView, new int[]{R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, AppLocalizationUtil.getString(getResources(), R.string.general_202),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.go();
                    }
                });
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_next, R.id.simple_next, R.id.general_next, R.id.roman_next},
                R.drawable.ic_long_next, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.next();
                    }
                });
        // Backspace: a click deletes through listener.backspace(), while a long press opens an
        // "AC" overlay whose confirmation clears everything. The trailing true is passed on to
        // setViewImage as given.
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_delete, R.id.simple_delete, R.id.general_delete, R.id.roman_delete},
                R.drawable.ic_backspace, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.backspace();
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        // The count passed to overlay is 1 when motherboard has parameters with
                        // showMbar set, and -1 in both other cases, including when
                        // keyboardParameters is null.
                        int no_of_dismisses = fragment.motherboard.keyboardParameters != null && fragment.motherboard.keyboardParameters.showMbar ? 1 : -1;
                        // The Runnable runs when the overlay is confirmed; it hides the button
                        // overlay first and only then clears the input through the listener.
                        fragment.motherboard.overlay(fragment.motherboard.baseView, view, "AC", no_of_dismisses, new Runnable() {
                            @Override
                            public void run() {
                                fragment.motherboard.hideButtonOverlay(fragment.motherboard.baseView);
                                fragment.listener.clear();
                            }
                        });
                        // Returning true marks the long press as consumed.
                        return true;
                    }
                }, true);
        // Camera key hands control to the listener's camera view. The handwriting key below shows
        // the handwriting overlay on motherboard.baseView instead.
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_camera, R.id.simple_camera, R.id.general_camera, R.id.roman_camera},
                R.drawable.ic_scanner, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.listener.showCameraView();
                    }
                });
        Keyboard.setViewImage(inflatedView, new int[]{R.id.numbers_handwriting, R.id.simple_handwriting, R.id.general_handwriting, R.id.roman_handwriting},
                R.drawable.ic_handwriting, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fragment.motherboard.showHandwritingOverlay(fragment.motherboard.baseView);
                    }
                });
        // Definite integral: the label drawn on the key ("\\int^{}_{}{}dx") is not the text
        // inserted ("\\int^{}_{}dx"). After insertion, two previous() calls run and then the
        // functions overlay is hidden, so picking the entry also closes the picker.
        Keyboard.setViewLatex(inflatedView, R.id.general_defint, "\\int^{}_{}{}dx", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\int^{}_{}dx");
                fragment.listener.previous();
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // Indefinite integral inserts only "\\int" with no previous() step, then closes the
        // functions overlay.
        Keyboard.setViewLatex(inflatedView, R.id.general_undefint, "\\int", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\int");
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // The label is chosen once, from leibnizNotation at view creation, but the click reads the
        // flag again on every press.
        Keyboard.setViewLatex(inflatedView, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first insertLatex is under the else; the three previous() calls after
                // it run in both branches. Leibniz notation therefore steps back six times in
                // total and the other notation three times.
                if (GlobalFlags.instance.leibnizNotation) {
                    fragment.listener.insertLatex("\\frac{d}{dx}");
                    fragment.listener.previous();
                    fragment.listener.previous();
                    fragment.listener.previous();
                }
                else
                    fragment.listener.insertLatex("\\left({}\\right)^{\\apo}");
                fragment.listener.previous();
                fragment.listener.previous();
                fragment.listener.previous();
                // Closes the functions overlay in both notations once the steps are done.
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // From here through ln, each function key inserts its name followed by "()", calls
        // previous() once and then closes the functions overlay. For example, a sin press leaves
        // "\\sin()" in the input after one backward step.
        Keyboard.setViewLatex(inflatedView, R.id.general_sin, "\\sin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\sin()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_asin, "\\asin", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\asin()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_cos, "\\cos", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\cos()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_acos, "\\acos", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\acos()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_tan, "\\tan", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\tan()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_atan, "\\atan", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\atan()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // log follows the same short-press pattern, with a long press that offers "\\log_{}" in a
        // button overlay.
        Keyboard.setViewLatex(inflatedView, R.id.general_log, "\\log", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\log()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // This overlay overload takes an extra false before the count of -1; the other
                // long-press handlers use the shorter form.
                fragment.motherboard.overlay(fragment.motherboard.baseView, view, "\\log_{}", false, -1, new Runnable() {
                    @Override
                    public void run() {
                        // The label LaTeX of the floating key is read and "()" is appended, so the
                        // result matches the shape of the short-press insert. Then previous() is
                        // called once.
                        fragment.listener.insertLatex(fragment.motherboard.floatingLatexKey.label.getLatex() + "()");
                        fragment.listener.previous();
                        // Unlike the other confirmation Runnables, this one hides the button
                        // overlay only after inserting, and passes false to hideButtonOverlay. It
                        // also closes the functions overlay, because log lives inside it.
                        fragment.motherboard.hideButtonOverlay(fragment.motherboard.baseView, false);
                        fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_ln, "\\ln", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\ln()");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // Parentheses insert a bare "(" or ")" with no cursor step and, being outside the
        // functions set, leave overlays alone.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_left_parenthesis, R.id.general_left_parenthesis}, "(", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("(");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_right_parenthesis, R.id.general_right_parenthesis}, ")", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex(")");
            }
        });
        // Fraction: after "\\frac{}{}" is inserted, previous() is called twice.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_fraction, R.id.general_fraction}, "\\frac{}{}", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\frac{}{}");
                fragment.listener.previous();
                fragment.listener.previous();
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_exponent, R.id.general_exponent}, "{}^{}", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short press on the exponent key calls addSuperscript instead of inserting the
                // "{}^{}" text shown on its label.
                fragment.listener.addSuperscript();
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press offers "{}^{}" in a one-count overlay. On confirmation the overlay
                // is hidden before floatingLatexKey's label is read and inserted, with no cursor
                // step afterwards.
                fragment.motherboard.overlay(fragment.motherboard.baseView, view, "{}^{}", 1, new Runnable() {
                    @Override
                    public void run() {
                        fragment.motherboard.hideButtonOverlay(fragment.motherboard.baseView);
                        fragment.listener.insertLatex(fragment.motherboard.floatingLatexKey.label.getLatex());
                    }
                });
                return true;
            }
        });
        // Root: a short press inserts "\\sqrt{}" and calls previous() once. A long press offers
        // the indexed form "\\sqrt[]{}", whose confirmation inserts the floating key's LaTeX and
        // calls previous() twice.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_root, R.id.general_root}, "\\sqrt{}", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\sqrt{}");
                fragment.listener.previous();
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragment.motherboard.overlay(fragment.motherboard.baseView, view, "\\sqrt[]{}", 1, new Runnable() {
                    @Override
                    public void run() {
                        fragment.motherboard.hideButtonOverlay(fragment.motherboard.baseView);
                        fragment.listener.insertLatex(fragment.motherboard.floatingLatexKey.label.getLatex());
                        fragment.listener.previous();
                        fragment.listener.previous();
                    }
                });
                return true;
            }
        });
        // The pi and e keys (see 402) insert constant symbols with no cursor step.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_pi, R.id.general_pi}, "\\pi", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\pi");
            }
        });
        // Absolute value inserts "\\left|{}\\right|", calls previous() once and closes the
        // functions overlay like the other function entries.
        Keyboard.setViewLatex(inflatedView, R.id.general_abs, "\\left|{}\\right|", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\left|{}\\right|");
                fragment.listener.previous();
                fragment.motherboard.hideFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // The label is a summary of the overlay's contents; a click only opens the functions
        // overlay, and each entry inside closes it again after inserting.
        Keyboard.setViewLatex(inflatedView, R.id.general_functions, "\\int\\text{, }\\frac{d}{dx}\\text{, }\\left|{}\\right|\\text{...}", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.motherboard.showFunctionsOverlay(fragment.motherboard.baseView);
            }
        });
        // Alphabet key: the label is unicode text rather than LaTeX, and a click opens the
        // alphabet overlay on baseView.
        Keyboard.setViewUnicode(inflatedView, R.id.general_alphabet, "abc...", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fragment.motherboard.showAlphabetOverlay(fragment.motherboard.baseView);
            }
        });
        // Digit keys are bound across the numbers, simple and general sets and insert the digit
        // itself, with no cursor step.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_7, R.id.simple_number_7, R.id.general_number_7}, "7", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("7");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_8, R.id.simple_number_8, R.id.general_number_8}, "8", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("8");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_9, R.id.simple_number_9, R.id.general_number_9}, "9", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("9");
            }
        });
        // Each operator key (divide, times, plus, minus) gets the keyboard colour as its
        // foreground just before its label and handler are bound.
        Keyboard.setViewForegroundColor(inflatedView, new int[]{R.id.numbers_divide, R.id.general_divide}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_divide, R.id.general_divide}, "\\div", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\div");
            }
        });
        // x inserts "x" on a click. A long press offers "y" in a one-count overlay; on
        // confirmation the overlay is hidden first and then the floating key's LaTeX is inserted.
        Keyboard.setViewLatex(inflatedView, R.id.general_x, "x", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("x");
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragment.motherboard.overlay(fragment.motherboard.baseView, view, "y", 1, new Runnable() {
                    @Override
                    public void run() {
                        fragment.motherboard.hideButtonOverlay(fragment.motherboard.baseView);
                        fragment.listener.insertLatex(fragment.motherboard.floatingLatexKey.label.getLatex());
                    }
                });
                return true;
            }
        });
        // Percent and the comparison keys below (<, \\leq, >, \\geq, =) exist only in the general
        // set and insert their text directly.
        Keyboard.setViewLatex(inflatedView, R.id.general_percent, "%", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex("%"); }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_4, R.id.simple_number_4, R.id.general_number_4}, "4", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("4");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_5, R.id.simple_number_5, R.id.general_number_5}, "5", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("5");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_6, R.id.simple_number_6, R.id.general_number_6}, "6", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("6");
            }
        });
        Keyboard.setViewForegroundColor(inflatedView, new int[]{R.id.numbers_times, R.id.general_times}, getResources().getColor(R.color.keyboard, null));
        // The times key's label string differs from what it inserts: a click sends "\\cdot".
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_times, R.id.general_times}, "\u00D7", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("\\cdot");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_less, "<", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex("<"); }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_leq, "\\leq", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex("\\leq"); }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_greater, ">", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex(">"); }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_geq, "\\geq", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex("\\geq"); }
        });
        Keyboard.setViewLatex(inflatedView, R.id.general_equal, "=", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) { fragment.listener.insertLatex("="); }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_e, R.id.general_e}, "e", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("e");
            }
        });
        // Digits 1 to 3 and 0 follow the same three-set binding as 7 to 9 above.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_1, R.id.simple_number_1, R.id.general_number_1}, "1", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("1");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_2, R.id.simple_number_2, R.id.general_number_2}, "2", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("2");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_3, R.id.simple_number_3, R.id.general_number_3}, "3", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("3");
            }
        });
        Keyboard.setViewForegroundColor(inflatedView, new int[]{R.id.numbers_plus, R.id.general_plus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_plus, R.id.general_plus}, "+", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("+");
            }
        });
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_number_0, R.id.simple_number_0, R.id.general_number_0}, "0", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("0");
            }
        });
        // The decimal point key is bound only in the numbers and general sets.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_dot, R.id.general_dot}, ".", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex(".");
            }
        });
        // The dead keys of the simple, roman and numbers sets get an empty label and a null click
        // listener.
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.simple_deadkey1, R.id.simple_deadkey2, R.id.simple_deadkey3, R.id.simple_deadkey4,
                R.id.roman_deadkey1, R.id.roman_deadkey2, R.id.roman_deadkey3, R.id.roman_deadkey4, R.id.roman_deadkey5,
                R.id.numbers_deadkey1, R.id.numbers_deadkey2}, "", null);
        Keyboard.setViewForegroundColor(inflatedView, new int[]{R.id.numbers_minus, R.id.general_minus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(inflatedView, new int[]{R.id.numbers_minus, R.id.general_minus}, "-", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("-");
            }
        });

        // Keys labelled with a decimal value insert the matching Roman numeral.
        Keyboard.setViewLatex(inflatedView, R.id.roman_I, "I", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("I");
            }
        });
        // Each Roman letter has a twin key labelled with its value, and both insert the same
        // single letter. Letters are never combined into a numeral here: pressing 10 then 5 then 1
        // inserts "X", "V" and "I" one by one, for "XVI".
        Keyboard.setViewLatex(inflatedView, R.id.roman_1, "1", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("I");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_V, "V", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_5, "5", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_X, "X", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_10, "10", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_L, "L", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_50, "50", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_C, "C", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_100, "100", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_D, "D", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_500, "500", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_M, "M", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("M");
            }
        });
        Keyboard.setViewLatex(inflatedView, R.id.roman_1000, "1000", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.listener.insertLatex("M");
            }
        });

        // Only when newInstance supplied parameters are they passed on, and only after every
        // binding above is in place.
        if (initialParams != null)
            this.configureKeyboard(initialParams);
        // The same view is kept in inflatedView, so later calls can look up keys without
        // re-inflating.
        return inflatedView;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RomanKeyboard.
     */
    public static RomanKeyboard newInstance(Keyboard motherboard, Keyboard.OnFragmentInteractionListener listener,
                                                  KeyboardParameters initialParams) {
        // Builds the fragment through the no-arg constructor and stores motherboard, listener and
        // initialParams directly in fields rather than in an arguments Bundle. Callers must use
        // this method, or set those fields themselves, before the view is created.
        RomanKeyboard fragment = new RomanKeyboard();
        fragment.motherboard = motherboard;
        fragment.listener = listener;
        fragment.initialParams = initialParams;
        return fragment;
    }

    /**
     * Called from onCreateView when initialParams is non-null, and reachable through
     * ConfigurableKeyboard. In this class the body leaves every key as onCreateView wired it.
     */
    @Override
    public void configureKeyboard(KeyboardParameters params)
    {
    }
}
