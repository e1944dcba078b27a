/*
 * Builds the general math keyboard fragment. onCreateView inflates the layout and gives its keys
 * labels and click or long-press handlers. configureKeyboard then shows, hides or blanks the
 * matrix, equals and inequality keys according to a KeyboardParameters object. Edits to the
 * expression go to listener through calls such as insertLatex, previous, next, backspace and
 * clear. Overlays for functions, matrices, the alphabet, handwriting and long-press variants go
 * through motherboard and its baseView. inflatedView links the two phases, so configureKeyboard
 * can only act on the view once onCreateView has stored it.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

/**
 * This class handles numbers, operators, etc. with LaTeX buttons like \sqrt{} and \log_{}.
 *
 * Use the newInstance() method to instantiate a GeneralKeyboard fragment.
 */
public class GeneralKeyboard extends Fragment implements ConfigurableKeyboard {
    /**
     * The keyboard that hosts this GeneralKeyboard.
     */
    public Keyboard motherboard;

    /**
     * Callback that specifies how to exit this GeneralKeyboard and how
     * to handle the Backspace, etc. functions.
     */
    public Keyboard.OnFragmentInteractionListener listener;

    /**
     * The inflated view returned at onCreateView().
     */
    public View inflatedView;

    /**
     * Keyboard configuration to apply after creation.
     */
    public KeyboardParameters initialParams;

    /**
     * Applies params to the view already held in inflatedView, so onCreateView must have run
     * first; with a null inflatedView the findViewById calls below throw NullPointerException. It
     * can be called again with new params, because each branch sets both the shown and the hidden
     * state of its keys rather than only one of them.
     */
    @Override
    public void configureKeyboard(KeyboardParameters params) {
        final View view = inflatedView;

        // Shows the matrix key only when a matrix mode is set
        if (params.matrixMode == KeyboardParameters.MatrixMode.NONE) {
            // MatrixMode.NONE blanks the key with an empty label and a null click listener, so it
            // keeps its place in the row but gets no handler from this call; any other mode gives
            // it the theme color and a handler that opens the matrix overlay.
            Keyboard.setViewUnicode(view, R.id.general_matrix, "", null);
        } else {
            Keyboard.setViewForegroundColor(view, R.id.general_matrix, ResourcesCompat.getColor(getResources(), R.color.themecolor, null));
            Keyboard.setViewUnicode(view, R.id.general_matrix, AppLocalizationUtil.getString(getResources(), R.string.generalkeyboard_1), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay is placed on the host's baseView rather than on inflatedView.
                    motherboard.showMatrixOverlay(motherboard.baseView);
                }
            });
        }


        // Syncs = in fragment_keyboard with keyboardParams.showEqual
        if (params.showEqual) {
            // When showEqual is set, = gets the accent background and R.color.keyboard as its text
            // color. When configureKeyboard runs from the end of onCreateView, this comes after
            // the plain = binding made there, so these are the last settings applied to that key.
            view.findViewById(R.id.general_equal).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.keyboard_accent, null));
            Keyboard.setViewForegroundColor(view, R.id.general_equal, getResources().getColor(R.color.keyboard, null));
            Keyboard.setViewLatex(view, R.id.general_equal, "=", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.insertLatex("=");
                }
            });
        } else {
            // When showEqual is false, the key gets the standard key background and an empty label
            // with no handler, so it still fills its cell; the inequality keys below are removed
            // with GONE instead.
            view.findViewById(R.id.general_equal).setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.std_key, null));
            Keyboard.setViewLatex(view, R.id.general_equal, "", null);
        }

        // Syncs < > ≤ ≥ in fragment_keyboard with keyboardParams.showInequal
        int visibility = params.showInequal ? View.VISIBLE : View.GONE;
        // View.GONE, unlike INVISIBLE, leaves no space for the four keys in the layout. All four
        // always take the same visibility.
        view.findViewById(R.id.general_greater).setVisibility(visibility);
        view.findViewById(R.id.general_less).setVisibility(visibility);
        view.findViewById(R.id.general_geq).setVisibility(visibility);
        view.findViewById(R.id.general_leq).setVisibility(visibility);
    }

    /**
     * Inflates the layout, binds the keys in one pass and, if initialParams was given through
     * newInstance, applies it last so its choices are set after the default bindings. Many calls
     * pass arrays of ids with numbers_, simple_, general_ and roman_ prefixes, so one call binds
     * the same key for each of those id sets with a single label and handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_keyboard_general, container, false);
        // Stored before any binding so configureKeyboard, including the call at the end of this
        // method, can reach the view.
        inflatedView = view;
        view.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.keyboard, null));

        // Calls the layout helper on the view with id general, passing 1.0f and the resources; the
        // cast throws ClassCastException if that id is not a LinearLayout.
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively(
                (LinearLayout) view.findViewById(R.id.general),
                1.0f,
                getResources()
        );

        // Fold key in all four id sets; a click hides the keyboard through the listener.
        Keyboard.setViewImage(view, new int[]{R.id.numbers_cancel, R.id.simple_cancel, R.id.general_cancel, R.id.roman_cancel}, R.drawable.ic_fold, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.hide();
            }
        });

        Keyboard.setViewImage(view, new int[]{R.id.numbers_previous, R.id.simple_previous, R.id.general_previous, R.id.roman_previous}, R.drawable.ic_long_prev, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.previous();
            }
        });
        // Foreground color is set before the label for the go keys, the same order the operator
        // keys use further down.
        Keyboard.setViewForegroundColor(view, new int[]{R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewUnicode(view, new int[]{R.id.numbers_go, R.id.simple_go, R.id.general_go, R.id.roman_go}, AppLocalizationUtil.getString(getResources(), R.string.general_202), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.go();
            }
        });
        Keyboard.setViewImage(view, new int[]{R.id.numbers_next, R.id.simple_next, R.id.general_next, R.id.roman_next}, R.drawable.ic_long_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.next();
            }
        });
        // Backspace has two handlers. A click deletes through listener.backspace(). A long press
        // opens an "AC" button overlay whose runnable hides the overlay and then calls
        // listener.clear(). The trailing true is an extra argument passed to setViewImage only
        // here.
        Keyboard.setViewImage(view, new int[]{R.id.numbers_delete, R.id.simple_delete, R.id.general_delete, R.id.roman_delete}, R.drawable.ic_backspace,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.backspace();
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The fourth argument is 1 when the host's keyboardParameters exists and
                        // has showMbar set, and -1 otherwise, including when keyboardParameters is
                        // null; the null check comes first, so showMbar is never read from a null
                        // object.
                        motherboard.overlay(
                                motherboard.baseView,
                                v,
                                "AC",
                                motherboard.keyboardParameters != null && motherboard.keyboardParameters.showMbar ? 1 : -1,
                                new Runnable() {
                            @Override
                            public void run() {
                                // Hides the button overlay first, then empties the input through
                                // the listener.
                                motherboard.hideButtonOverlay(motherboard.baseView);
                                listener.clear();
                            }
                        });
                        // Returning true marks the long press as consumed, so Android does not
                        // also deliver a click that would run backspace after the clear.
                        return true;
                    }
                }, true);
        Keyboard.setViewImage(view, new int[]{R.id.numbers_camera, R.id.simple_camera, R.id.general_camera, R.id.roman_camera}, R.drawable.ic_scanner, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showCameraView();
            }
        });
        // Handwriting opens an overlay on the host's baseView instead of calling the listener,
        // unlike the camera key just above.
        Keyboard.setViewImage(view, new int[]{R.id.numbers_handwriting, R.id.simple_handwriting, R.id.general_handwriting, R.id.roman_handwriting}, R.drawable.ic_handwriting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motherboard.showHandwritingOverlay(motherboard.baseView);
            }
        });

        // The label shows an extra {} slot before dx, but the inserted text \int^{}_{}dx has none.
        // Two previous() calls follow the insertion, then hideFunctionsOverlay runs on baseView,
        // as it does for each integral, derivative, trig, log and ln key after inserting.
        Keyboard.setViewLatex(view, R.id.general_defint, "\\int^{}_{}{}dx", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\int^{}_{}dx");
                listener.previous();
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_undefint, "\\int", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\int");
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        // GlobalFlags.instance.leibnizNotation is read once here for the label and again in the
        // handler at click time. If the flag changes after the view is built, the label and the
        // inserted form can differ.
        Keyboard.setViewLatex(view, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cursor steps differ by notation. The Leibniz path inserts \frac{d}{dx} and calls
                // previous() three times in its branch plus three more after it, six in all. The
                // prime path inserts \left({}\right)^{\apo} and calls previous() only the three
                // shared times.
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
        // Each trig key shows the bare name as its label but inserts the name followed by empty
        // parentheses, then calls previous() once. The same pattern repeats for the inverse keys
        // \asin, \acos and \atan and for \log and \ln below.
        Keyboard.setViewLatex(view, R.id.general_sin, "\\sin", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\sin()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_asin, "\\asin", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\asin()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_cos, "\\cos", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\cos()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_acos, "\\acos", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\acos()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_tan, "\\tan", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\tan()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_atan, "\\atan", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\atan()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewLatex(view, R.id.general_log, "\\log", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\log()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        }, new View.OnLongClickListener() {
            // A long press on log opens a button overlay seeded with \log_{}; unlike the other
            // overlay calls here, it passes false before the -1.
            @Override
            public boolean onLongClick(View v) {
                motherboard.overlay(motherboard.baseView, v, "\\log_{}", false, -1, new Runnable() {
                    @Override
                    public void run() {
                        // The inserted text is read from floatingLatexKey's label when the
                        // runnable runs, not taken from the \log_{} string passed above, and gets
                        // () appended before one previous() step.
                        listener.insertLatex(motherboard.floatingLatexKey.label.getLatex() + "()");
                        listener.previous();
                        // This hideButtonOverlay overload is called with false, unlike the
                        // backspace, exponent, root and x overlays. The functions overlay is then
                        // closed as well.
                        motherboard.hideButtonOverlay(motherboard.baseView, false);
                        motherboard.hideFunctionsOverlay(motherboard.baseView);
                    }
                });
                return true;
            }
        });
        Keyboard.setViewLatex(view, R.id.general_ln, "\\ln", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\ln()");
                listener.previous();
                motherboard.hideFunctionsOverlay(motherboard.baseView);
            }
        });

        // Parentheses, fraction, exponent, root and pi are bound for both the numbers_ and
        // general_ id sets.
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_left_parenthesis, R.id.general_left_parenthesis}, "(", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("(");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_right_parenthesis, R.id.general_right_parenthesis}, ")", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex(")");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_fraction, R.id.general_fraction}, "\\frac{}{}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts an empty fraction and steps back twice with previous(), the same two
                // steps the root overlay takes after inserting its latex.
                listener.insertLatex("\\frac{}{}");
                listener.previous();
                listener.previous();
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_exponent, R.id.general_exponent}, "{}^{}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click delegates to addSuperscript() instead of inserting the {}^{} text the
                // label shows.
                listener.addSuperscript();
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                motherboard.overlay(
                        motherboard.baseView,
                        v,
                        "{}^{2}",
                        1,
                        new Runnable() {
                            @Override
                            public void run() {
                                motherboard.hideButtonOverlay(motherboard.baseView);
                                listener.addSuperscript(); // Add superscript and insert 2.
                                listener.insertLatex("2");
                                // next() is called after the 2 is inserted, the opposite direction
                                // from the previous() calls other keys make.
                                listener.next();
                            }
                        }
                );
                return true;
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_root, R.id.general_root}, "\\sqrt{}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click inserts an empty square root and calls previous() once. The long press
                // offers \sqrt[]{} and, like the log overlay, inserts whatever latex
                // floatingLatexKey holds when chosen, then calls previous() twice.
                listener.insertLatex("\\sqrt{}");
                listener.previous();
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                motherboard.overlay(
                        motherboard.baseView,
                        v,
                        "\\sqrt[]{}",
                        1,
                        new Runnable() {
                            @Override
                            public void run() {
                                motherboard.hideButtonOverlay(motherboard.baseView);
                                listener.insertLatex(motherboard.floatingLatexKey.label.getLatex());
                                listener.previous();
                                listener.previous();
                            }
                        }
                );
                return true;
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_pi, R.id.general_pi}, "\\pi", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\pi");
            }
        });
        // The label lists sample members of the group; a click only opens the functions overlay.
        Keyboard.setViewLatex(view, R.id.general_functions, "\\int\\text{, }\\frac{d}{dx}\\text{, }\\left|{}\\right|\\text{...}", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motherboard.showFunctionsOverlay(motherboard.baseView);
            }
        });
        Keyboard.setViewUnicode(view, R.id.general_alphabet, "abc...", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motherboard.showAlphabetOverlay(motherboard.baseView);
            }
        });

        // Digit keys cover three id sets (numbers_, simple_, general_) but not roman_, which has
        // its own keys at the end.
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_7, R.id.simple_number_7, R.id.general_number_7}, "7", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("7");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_8, R.id.simple_number_8, R.id.general_number_8}, "8", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("8");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_9, R.id.simple_number_9, R.id.general_number_9}, "9", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("9");
            }
        });
        // Operator keys get R.color.keyboard as their foreground before their label is set,
        // matching the go keys.
        Keyboard.setViewForegroundColor(view, new int[]{R.id.numbers_divide, R.id.general_divide}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_divide, R.id.general_divide}, "\\div", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\div");
            }
        });
        Keyboard.setViewLatex(view, R.id.general_x, "x", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("x");
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on x offers y through the overlay. The runnable inserts the latex
                // read from floatingLatexKey at the time of the pick, not the fixed "y" passed
                // here.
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
        Keyboard.setViewLatex(view, R.id.general_percent, "%", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("%");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_4, R.id.simple_number_4, R.id.general_number_4}, "4", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("4");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_5, R.id.simple_number_5, R.id.general_number_5}, "5", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("5");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_6, R.id.simple_number_6, R.id.general_number_6}, "6", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("6");
            }
        });
        Keyboard.setViewForegroundColor(view, new int[]{R.id.numbers_times, R.id.general_times}, getResources().getColor(R.color.keyboard, null));
        // The key shows × but inserts \cdot, so the expression holds the dot form.
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_times, R.id.general_times}, "×", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\cdot");
            }
        });
        // These four keys are the ones configureKeyboard shows or removes with showInequal; it
        // changes only their visibility, not these bindings.
        Keyboard.setViewLatex(view, R.id.general_less, "<", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("<");
            }
        });
        Keyboard.setViewLatex(view, R.id.general_leq, "\\leq", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\leq");
            }
        });
        Keyboard.setViewLatex(view, R.id.general_greater, ">", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex(">");
            }
        });
        Keyboard.setViewLatex(view, R.id.general_geq, "\\geq", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("\\geq");
            }
        });
        // Plain binding for =. When initialParams is set, configureKeyboard runs after this line
        // at the end of the method and sets this key's look and handler from showEqual.
        Keyboard.setViewLatex(view, R.id.general_equal, "=", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("=");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_e, R.id.general_e}, "e", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("e");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_1, R.id.simple_number_1, R.id.general_number_1}, "1", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("1");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_2, R.id.simple_number_2, R.id.general_number_2}, "2", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("2");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_3, R.id.simple_number_3, R.id.general_number_3}, "3", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("3");
            }
        });
        Keyboard.setViewForegroundColor(view, new int[]{R.id.numbers_plus, R.id.general_plus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_plus, R.id.general_plus}, "+", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("+");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_number_0, R.id.simple_number_0, R.id.general_number_0}, "0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("0");
            }
        });
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_dot, R.id.general_dot}, ".", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex(".");
            }
        });
        // Dead keys from the simple, roman and numbers sets, eleven ids in all, get an empty label
        // and a null listener.
        Keyboard.setViewLatex(view, new int[] {
                R.id.simple_deadkey1, R.id.simple_deadkey2, R.id.simple_deadkey3, R.id.simple_deadkey4,
                R.id.roman_deadkey1, R.id.roman_deadkey2, R.id.roman_deadkey3, R.id.roman_deadkey4, R.id.roman_deadkey5,
                R.id.numbers_deadkey1, R.id.numbers_deadkey2
        }, "", null);
        Keyboard.setViewForegroundColor(view, new int[]{R.id.numbers_minus, R.id.general_minus}, getResources().getColor(R.color.keyboard, null));
        Keyboard.setViewLatex(view, new int[]{R.id.numbers_minus, R.id.general_minus}, "-", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("-");
            }
        });

        // Roman keys come in pairs: the letter key and a key labelled with its Arabic value insert
        // the same letter. For example, roman_10 shows 10 and inserts X, and roman_1000 shows 1000
        // and inserts M.
        Keyboard.setViewLatex(view, R.id.roman_I, "I", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("I");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_1, "1", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("I");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_V, "V", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_5, "5", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("V");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_X, "X", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_10, "10", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("X");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_L, "L", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_50, "50", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("L");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_C, "C", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_100, "100", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("C");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_D, "D", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_500, "500", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("D");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_M, "M", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("M");
            }
        });
        Keyboard.setViewLatex(view, R.id.roman_1000, "1000", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertLatex("M");
            }
        });

        // Runs only when newInstance was given params. Otherwise the matrix, equals and inequality
        // keys keep their layout defaults and the bindings above until configureKeyboard is called
        // from outside.
        if (initialParams != null) {
            configureKeyboard(initialParams);
        }

        return view;
    }

    // Factory-instantiation pattern.
    public static GeneralKeyboard newInstance(Keyboard motherboard, Keyboard.OnFragmentInteractionListener listener, KeyboardParameters initialParams) {
        // The three fields are set directly on the new instance, not through fragment arguments.
        // An instance made by the no-arg constructor alone has them null, while the key handlers
        // read motherboard and listener at click time.
        GeneralKeyboard fragment = new GeneralKeyboard();
        fragment.motherboard = motherboard;
        fragment.listener = listener;
        fragment.initialParams = initialParams;
        return fragment;
    }
    /**
     * Android needs a public no-argument constructor on a Fragment so it can re-create the
     * fragment itself.
     */
    public GeneralKeyboard() {
        // Required empty public constructor
    }

    /**
     * Only delegates to Fragment; the setup lives in newInstance and onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
