/*
 * Runs the on-screen math keyboard as a fragment. It swaps four child key pads inside one frame
 * and lays four pop-up panels over them: letters, functions, matrix size and handwriting. All the
 * panels share one dimming view. configureKeyboard hides every pad that does not match the
 * requested type, creates the requested pad on first use or reconfigures it on later calls, and
 * commits the change at once. Every key press reaches the hosting activity through the
 * OnFragmentInteractionListener captured in onAttach, so that attachment must happen before any
 * key is tapped. The shared inLockingAnimation flag turns panel show and hide calls into no-ops
 * while another panel animation runs. Handwriting is turned into a bitmap, capped at 500 px per
 * side, sent to a recognition client, and the LaTeX it returns is inserted.
 */
package com.lanvivo.Algemator;

import algebra.GlobalFlags;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import handwriting.recognition.mathpix.api.MathPixClient;

/**
 * Implements ConfigurableKeyboard so a parent can retarget it with new KeyboardParameters, and
 * DrawingViewDelegate so the handwriting canvas can report strokes to it.
 */
public class Keyboard extends Fragment implements DrawingView.DrawingViewDelegate, ConfigurableKeyboard {

    /**
     * Length of each press and release scale animation on keys wired by the static setView*
     * helpers; 15 ms keeps the feedback almost instant.
     */
    public static final long animationDuration = 15; // milliseconds
    /**
     * Keys shrink to 80% of their size on ACTION_DOWN and return to 1.0 on ACTION_UP.
     */
    public static final float animationScaleFactor = 0.8f;
    /**
     * Spacing handed to LayoutHelper when margins are added between the rows and columns of each
     * panel; LayoutHelper decides how the value is applied.
     */
    public static final float interKeyMargin = 1.0f;
    /**
     * Target alpha of the dimming view while a panel is open. overlay also uses it when
     * decreaseAlpha is false, as the log long-press does; the default overlay form dims to 0.3
     * instead.
     */
    public static final float overlayViewAlpha = 0.6f;

    // view outlets
    public View baseView = null;

    /**
     * Shown when KeyboardParameters.showMbar is set and set to GONE otherwise, so a hidden bar
     * takes no layout space.
     */
    public MutabilityBar mutabilityBar = null;
    /**
     * Row holding the definite-integral and derivative keys. setVisibilityOfFunctionsOverlay
     * detaches it each time the panel opens and puts it back as the second child only when the
     * active label's cursor is at base level.
     */
    public LinearLayout diffAndDefFunctionsRow = null;
    /**
     * A single key that overlay reuses to show a long-press preview. The delayed action of the log
     * key reads its LaTeX back, so whatever the preview shows at that moment is what gets
     * inserted.
     */
    public LatexKey floatingLatexKey;
    /**
     * Touch target that sends the current drawing for recognition on finger-up; see
     * handwritingGoButtonClicked.
     */
    public LinearLayout handwritingGoButton;
    /**
     * Arrow drawn inside the go button; onCreateView colours it with the background and theme
     * colours.
     */
    public DuplexArrow handwritingGoButtonArrow;
    /**
     * Clears the drawing canvas on finger-up without closing the handwriting panel.
     */
    public ImageView handwritingDeleteButton;
    /**
     * Panel covering the drawing area during recognition. The two show helpers switch it between a
     * waiting state (clock and message) and an error state (error text only).
     */
    public LinearLayout loadingOverlay;
    public TextView loadingMessage;
    public TextView loadingError;
    public ImageView loadingClock;

    // fragment outlets
    public GeneralKeyboard generalKeyboard = null;
    /**
     * Each child pad stays null until its type is first requested in configureKeyboard. After that
     * the same instance is kept and only shown, hidden or reconfigured.
     */
    public NumbersKeyboard numbersKeyboard = null;
    public BasicsKeyboard basicsKeyboard = null;
    public RomanKeyboard romanKeyboard = null;

    // member variables
    public KeyboardParameters keyboardParameters = null;
    public Handler drawingFinishedHandler = new Handler();
    /**
     * True while a panel animation is running. Every setVisibilityOf*Overlay method returns at
     * once while it is set, so a second show or hide request during an animation is dropped, not
     * queued.
     */
    public boolean inLockingAnimation = false;
    public static final int drawingUnchangedToEvaluationTimeout = 2000;

    // miscellaneous
    public OnFragmentInteractionListener listener;

    // configure the keyboard
    @Override
    public void configureKeyboard(final KeyboardParameters params) {
        // Stored first so the field always holds the latest parameters, although a newly created
        // pad also receives them directly through newInstance.
        keyboardParameters = params;

        // Root of this fragment's layout. The GENERAL branch looks up matrix panel views in it, so
        // configureKeyboard needs onCreateView to have run first.
        View view = getView();

        // determine keyboard to show
        ConfigurableKeyboard keyboardToBeConfigured = null;
        // Every hide, add and show below is batched into this one transaction, which is committed
        // and executed at the end, so the pad switch happens as a single step.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Hides every created pad other than the requested one; pads never created are null and
        // are skipped. Example: asking for NUMBER after BASIC and ROMAN were used hides those two,
        // and the numbers pad is then added or shown.
        if (params.keyboard != KeyboardParameters.Type.BASIC && basicsKeyboard != null) ft.hide(basicsKeyboard);
        if (params.keyboard != KeyboardParameters.Type.NUMBER && numbersKeyboard != null) ft.hide(numbersKeyboard);
        if (params.keyboard != KeyboardParameters.Type.GENERAL && generalKeyboard != null)
            ft.hide(generalKeyboard);
        if (params.keyboard != KeyboardParameters.Type.ROMAN && romanKeyboard != null) ft.hide(romanKeyboard);

        // Set by every branch of the switch below and passed to ft.show.
        Fragment fragmentToBeShown = null;
        switch (params.keyboard) {
            case BASIC:
                // On first request the pad is built with params already applied, so it is not put
                // in keyboardToBeConfigured. On later requests the existing instance is reused and
                // reconfigured once the transaction is built.
                if (basicsKeyboard == null)
                {
                    basicsKeyboard = BasicsKeyboard.newInstance(this, listener, params);
                    ft.add(R.id.keyboardFrame, basicsKeyboard);
                }
                else
                {
                    keyboardToBeConfigured = basicsKeyboard;
                }
                fragmentToBeShown = basicsKeyboard;
                break;
            case NUMBER:
                if (numbersKeyboard == null)
                {
                    numbersKeyboard = NumbersKeyboard.newInstance(this, listener, params);
                    ft.add(R.id.keyboardFrame, numbersKeyboard);
                }
                else
                {
                    keyboardToBeConfigured = numbersKeyboard;
                }
                fragmentToBeShown = numbersKeyboard;
                break;
            case GENERAL:
                if (generalKeyboard == null)
                {
                    generalKeyboard = GeneralKeyboard.newInstance(this, listener, params);
                    ft.add(R.id.keyboardFrame, generalKeyboard);
                }
                else
                {
                    keyboardToBeConfigured = generalKeyboard;
                }

                // remove matrix previews if necessary and readjust margins
                switch (params.matrixMode) {
                    case COMBINED:
                    default:
                        break;
                    case MATRIX:
                        ((LinearLayout) view.findViewById(R.id.matrixAndVectorButtonLayout)).removeView(view.findViewById(R.id.vectorPreviewWrapper));
                        break;
                    case VECTOR:
                        ((LinearLayout) view.findViewById(R.id.matrixAndVectorButtonLayout)).removeView(view.findViewById(R.id.matrixPreviewWrapper));
                        break;
                }
                // The matrix layout's children may have just changed, so its margins are applied
                // again; onCreateView applied them once at creation.
                LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout) view.findViewById(R.id.matrix), interKeyMargin, getResources());

                fragmentToBeShown = generalKeyboard;

                break;
            case ROMAN:
                if (romanKeyboard == null)
                {
                    romanKeyboard = RomanKeyboard.newInstance(this, listener, params);
                    ft.add(R.id.keyboardFrame, romanKeyboard);
                }
                else
                {
                    keyboardToBeConfigured = romanKeyboard;
                }
                fragmentToBeShown = romanKeyboard;
                break;
        }

        // show keyboard
        ft.show(fragmentToBeShown);

        // configure selected keyboard
        if (keyboardToBeConfigured != null)
        {
            // Runs before the commit below, so a reused pad already holds the new parameters when
            // the transaction shows it.
            keyboardToBeConfigured.configureKeyboard(params);
        }

        // show/hide mutabilitybar
        mutabilityBar.setVisibility(params.showMbar ? View.VISIBLE : View.GONE);

        // update latex of diff-button
        setViewLatex(view, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}", null);

        // commit the transition to the main thread and execute immediately
        ft.commit();
        // executePendingTransactions makes the committed hide, add and show take effect now
        // instead of on a later main-thread pass, so the new pad is in place when
        // configureKeyboard returns.
        getFragmentManager().executePendingTransactions();

        // play the tutorial if the keyboard popped up for the first time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 500 ms later on a handler of the calling thread. playTutorialOnFirstPopup
                // finds the pad's keys by id and returns early if the fragment has lost its
                // context by then.
                playTutorialOnFirstPopup(params.keyboard);
            }
        }, 500);
    }

    /**
     * Inflates the shell layout, caches its views in fields, starts every panel hidden without
     * animation, and wires each panel key to the listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // create view
        final View view =  inflater.inflate(R.layout.fragment_keyboard, container, false);
        // Kept because the handwriting delete handler and the recognition callbacks run later and
        // have no root view argument of their own.
        baseView = view;
        mutabilityBar = (MutabilityBar) view.findViewById(R.id.mutabilityBar);
        diffAndDefFunctionsRow = (LinearLayout) view.findViewById(R.id.diffAndDefFunctionsRow);
        handwritingGoButton = (LinearLayout) view.findViewById(R.id.handwritingGoButton);
        handwritingGoButton.setOnTouchListener(handwritingGoButtonClicked);
        handwritingGoButtonArrow = (DuplexArrow) view.findViewById(R.id.handwritingGoButtonArrow);
        // The arrow gets the background colour first and the theme colour second; setColors
        // decides how each is drawn.
        handwritingGoButtonArrow.setColors(ResourcesCompat.getColor(getResources(), R.color.background, null), getResources().getColor(R.color.themecolor, null));
        handwritingDeleteButton = (ImageView) view.findViewById(R.id.handwritingDeleteButton);
        handwritingDeleteButton.setOnTouchListener(handwritingDeleteButtonClicked);
        loadingOverlay = (LinearLayout) view.findViewById(R.id.loadingOverlay);
        loadingClock = (ImageView) view.findViewById(R.id.loadingClock);
        loadingMessage = (TextView) view.findViewById(R.id.loadingMessage);
        loadingError = (TextView) view.findViewById(R.id.loadingError);
        // The panels are hidden with animated=false so they start GONE at once. The animated path
        // would set inLockingAnimation and start panel animations during view creation.
        hideAlphabetOverlay(view, false);
        hideMatrixOverlay(view, false);
        // Uses the animated form, which also hides the dimming view; with false only the floating
        // key would be hidden.
        hideButtonOverlay(view);
        hideFunctionsOverlay(view, false);
        hideHandwritingOverlay(view, false);
        floatingLatexKey = (LatexKey) view.findViewById(R.id.floatingLatexKey);

        // set view colors
        view.setBackgroundColor(getResources().getColor(R.color.keyboard, null));

        ((DrawingView) view.findViewById(R.id.handwritingDrawingView)).delegate = this;

        // add margins between button rows and columns of each keyboard
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout) view.findViewById(R.id.alphabet), interKeyMargin, getResources());
        // Margins go on the alphabet, matrix, functions and handwriting panels. configureKeyboard
        // applies the matrix margins again after it removes a preview.
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout) view.findViewById(R.id.matrix), interKeyMargin, getResources());
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout) view.findViewById(R.id.functions), interKeyMargin, getResources());
        LayoutHelper.addMarginsBetweenLinearLayoutChildrenRecursively((LinearLayout) view.findViewById(R.id.handwriting), interKeyMargin, getResources());

        // configure additional buttons on the extended keyboard(s)
        view.findViewById(R.id.handwritingClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHandwritingOverlay(view);
            }
        });

        // The key label shows an integrand slot, but the inserted text has none. The listener's
        // cursor then steps back twice. Like every functions-panel key, it closes the panel after
        // inserting.
        setViewLatex(view, R.id.general_defint, "\\int^{}_{}{}dx", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\int^{}_{}dx");
                listener.previous();
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        // Inserts only the integral sign and leaves the cursor where the listener puts it after
        // insertion, with no step back.
        setViewLatex(view, R.id.general_undefint, "\\int", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\int");
                hideFunctionsOverlay(view);
            }
        });
        // The label comes from GlobalFlags.instance.leibnizNotation at creation, and
        // configureKeyboard rewrites it on each call. The click handler reads the flag again on
        // every tap, so the inserted form follows the current flag.
        setViewLatex(view, R.id.general_diff, GlobalFlags.instance.leibnizNotation ? "{}\\frac{d}{dx}" : "\\left({}\\right)^{\\apo}", new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalFlags.instance.leibnizNotation)
                {
                    listener.insertLatex("\\frac{d}{dx}");
                    // In Leibniz mode these three previous() calls add to the three after the
                    // if/else, so the cursor steps back six times. The prime form steps back three
                    // times.
                    listener.previous(); listener.previous(); listener.previous();
                }
                else
                {
                    listener.insertLatex("\\left({}\\right)^{\\apo}");
                }
                listener.previous(); listener.previous(); listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        // Inserts the absolute-value bars with an empty slot, then steps back once.
        setViewLatex(view, R.id.general_abs, "\\left|{}\\right|", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\left|{}\\right|");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        // Each trig, inverse-trig and log key inserts the function name with empty parentheses,
        // then calls previous() once. For example, \sin() is inserted and the cursor steps back
        // one position from where the insertion left it.
        setViewLatex(view, R.id.general_sin, "\\sin", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\sin()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        setViewLatex(view, R.id.general_asin, "\\asin", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\asin()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        setViewLatex(view, R.id.general_cos, "\\cos", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\cos()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        setViewLatex(view, R.id.general_acos, "\\acos", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\acos()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        setViewLatex(view, R.id.general_tan, "\\tan", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\tan()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        setViewLatex(view, R.id.general_atan, "\\atan", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\atan()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        // A tap inserts a plain log. The long press below offers a subscripted base instead.
        setViewLatex(view, R.id.general_log, "\\log", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\log()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        }, new View.OnLongClickListener() {
            // Shows a \log_{} preview on the floating key. rows is -1, so overlay's topMargin -=
            // rows * height moves the preview one key height below the pressed key; a key at top
            // 200 px and 80 px high puts the preview at 280 px. The runnable fires 500 ms later.
            public boolean onLongClick(final View v) {
                overlay(view, v, "\\log_{}", false, -1, new Runnable()
                        {
                            public void run()
                            {
                                // Reads the floating key's LaTeX when the runnable runs and
                                // appends "()", so it inserts what the preview shows 500 ms after
                                // the long press.
                                listener.insertLatex(floatingLatexKey.label.getLatex() + "()");
                                listener.previous();
                                // animated=false hides only the floating key. The dimming view is
                                // faded and hidden by the animated hideFunctionsOverlay call that
                                // follows.
                                hideButtonOverlay(view, false);
                                hideFunctionsOverlay(view);
                            }
                        }
                );
                return true;
            }
        });
        setViewLatex(view, R.id.general_ln, "\\ln", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("\\ln()");
                listener.previous();
                hideFunctionsOverlay(view);
            }
        });
        view.findViewById(R.id.functionsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFunctionsOverlay(view);
            }
        });
        // Each letter key inserts its one lowercase letter and closes the alphabet panel with
        // animation.
        setViewLatex(view, R.id.letter_a, "a", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("a");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_b, "b", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("b");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_c, "c", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("c");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_d, "d", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("d");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_f, "f", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("f");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_g, "g", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("g");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_h, "h", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("h");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_i, "i", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("i");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_j, "j", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("j");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_k, "k", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("k");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_l, "l", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("l");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_m, "m", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("m");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_n, "n", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("n");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_o, "o", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("o");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_p, "p", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("p");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_q, "q", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("q");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_r, "r", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("r");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_s, "s", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("s");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_t, "t", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("t");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_u, "u", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("u");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_v, "v", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("v");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_w, "w", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("w");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_x, "x", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("x");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_y, "y", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("y");
                hideAlphabetOverlay(view);
            }
        });
        setViewLatex(view, R.id.letter_z, "z", new View.OnClickListener() {
            public void onClick(View v) {
                listener.insertLatex("z");
                hideAlphabetOverlay(view);
            }
        });
        // Closes the alphabet panel without inserting anything.
        view.findViewById(R.id.alphabetClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlphabetOverlay(view);
            }
        });

        // Both sliders run from 1 to 5 and start at 3, so the panel first offers a 3x3 matrix and
        // a 3-row vector. The track and thumb are tinted from theme colours.
        final SeekBar cSlider = (SeekBar) view.findViewById(R.id.columnSlider);
        cSlider.setMin(1);
        cSlider.setMax(5);
        cSlider.setProgress(3);
        cSlider.getProgressDrawable().setTint(getResources().getColor(R.color.key_textcolor, null));
        cSlider.getThumb().setTint(getResources().getColor(R.color.themecolor, null));
        final SeekBar rSlider = (SeekBar) view.findViewById(R.id.rowSlider);
        rSlider.setMin(1);
        rSlider.setMax(5);
        rSlider.setProgress(3);
        rSlider.getProgressDrawable().setTint(getResources().getColor(R.color.key_textcolor, null));
        rSlider.getThumb().setTint(getResources().getColor(R.color.themecolor, null));
        // Reads both sliders' progress instead of the progress argument, because each preview
        // depends on both values. The row slider's handler below does the same.
        cSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateMatrixPreviews(rSlider.getProgress(), cSlider.getProgress(),
                        (MatrixPreview) view.findViewById(R.id.matrixPreview),
                        (LinearLayout) view.findViewById(R.id.matrixPreviewWrapper),
                        (MatrixPreview) view.findViewById(R.id.vectorPreview),
                        (LinearLayout) view.findViewById(R.id.vectorPreviewWrapper),
                        (TextView) view.findViewById(R.id.rowLabel),(TextView) view.findViewById(R.id.columnLabel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateMatrixPreviews(rSlider.getProgress(), cSlider.getProgress(),
                        (MatrixPreview) view.findViewById(R.id.matrixPreview),
                        (LinearLayout) view.findViewById(R.id.matrixPreviewWrapper),
                        (MatrixPreview) view.findViewById(R.id.vectorPreview),
                        (LinearLayout) view.findViewById(R.id.vectorPreviewWrapper),
                        (TextView) view.findViewById(R.id.rowLabel),(TextView) view.findViewById(R.id.columnLabel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        view.findViewById(R.id.matrixClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMatrixOverlay(view);
            }
        });
        // Inserts a rows x columns matrix from the current slider values. updateMatrixPreviews
        // makes this wrapper unclickable at 1x1.
        view.findViewById(R.id.matrixPreviewWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertMatrix(rSlider.getProgress(), cSlider.getProgress());
                hideMatrixOverlay(view);
            }
        });
        // The vector option ignores the column slider and always inserts a rows x 1 matrix.
        view.findViewById(R.id.vectorPreviewWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.insertMatrix(rSlider.getProgress(), 1);
                hideMatrixOverlay(view);
            }
        });
        // Run once so the previews and labels match the starting 3x3 values. Because it runs after
        // the wrapper click listeners are set, it has the last say on whether each wrapper is
        // clickable.
        updateMatrixPreviews(rSlider.getProgress(), cSlider.getProgress(),
                (MatrixPreview) view.findViewById(R.id.matrixPreview),
                (LinearLayout) view.findViewById(R.id.matrixPreviewWrapper),
                (MatrixPreview) view.findViewById(R.id.vectorPreview),
                (LinearLayout) view.findViewById(R.id.vectorPreviewWrapper),
                (TextView) view.findViewById(R.id.rowLabel),(TextView) view.findViewById(R.id.columnLabel));

        // return
        return view;
    }

    /**
     * Builds a new key of the same kind as the key with keyID, copying its background colour, its
     * content and its overlay mark. The new key is sized widthDP x heightDP converted to pixels.
     * It returns null when the id's view is not a LatexKey, ImageKey or UnicodeKey, or is absent.
     * The source background must be a ColorDrawable, or the cast throws ClassCastException.
     */
    private KeyboardKey copyKey(int keyID, int widthDP, int heightDP)
    {
        // getView() must be non-null here, so this works only after onCreateView.
        View view = getView().findViewById(keyID);
        KeyboardKey key = null;
        // applyDimension turns dp into px with the display density; at density 2.0, 48 dp gives 96
        // px, truncated to int by the cast.
        if (view instanceof LatexKey) {
            key = new LatexKey(getContext());
            LatexKey copiedKey = (LatexKey) view;
            ((LatexKey) key).setBackgroundColor(((ColorDrawable) copiedKey.getBackground()).getColor());
            ((LatexKey) key).setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDP, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDP, getResources().getDisplayMetrics())));
            ((LatexKey) key).setLatex(copiedKey.label.getLatex());
            if (copiedKey.isOverlay()) ((LatexKey) key).setOverlay();
        } else if (view instanceof ImageKey) {
            key = new ImageKey(getContext());
            ImageKey copiedKey = (ImageKey) view;
            ((ImageKey) key).setBackgroundColor(((ColorDrawable) copiedKey.getBackground()).getColor());
            ((ImageKey) key).setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDP, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDP, getResources().getDisplayMetrics())));
            ((ImageKey) key).setImage(copiedKey.getImageDrawableID());
            if (copiedKey.isOverlay()) ((ImageKey) key).setOverlay();
        } else if (view instanceof UnicodeKey) {
            key = new UnicodeKey(getContext());
            UnicodeKey copiedKey = (UnicodeKey) view;
            ((UnicodeKey) key).setBackgroundColor(((ColorDrawable) copiedKey.getBackground()).getColor());
            ((UnicodeKey) key).setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDP, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDP, getResources().getDisplayMetrics())));
            ((UnicodeKey) key).setText(copiedKey.getText());
            if (copiedKey.isOverlay()) ((UnicodeKey) key).setOverlay();
        }

        return key;
    }

    /**
     * Hides only the container; the clock, message and error keep their last visibility until one
     * of the show helpers resets them.
     */
    private void hideAllHandwritingEvaluationLoadingMessages() {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Plays the keyboard tutorial once, guarded by the boolean keyboardTutorialDone in the private
     * KeyboardTutorialPreferences file. The early return covers the delayed post from
     * configureKeyboard arriving after the fragment has detached.
     */
    private void playTutorialOnFirstPopup(KeyboardParameters.Type keyboardType) {
        if (getContext() == null) {
            return;
        }
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("KeyboardTutorialPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();

        // Defaults to false, so the tutorial plays when the preference has never been written.
        boolean tutorialWasAlreadyDisplayed = sharedPreferences.getBoolean("keyboardTutorialDone", false);

        if (!tutorialWasAlreadyDisplayed)
        {
            // get index keys and build corresponding tutorial phases
            KeyboardKey cancelButton = null;
            KeyboardKey previousButton = null;
            KeyboardKey goButton = null;
            KeyboardKey nextButton = null;
            KeyboardKey cameraButton = null;
            KeyboardKey handwritingButton = null;
            KeyboardKey deleteButton = null;

            // Each pad uses its own key ids, so each type selects its own seven keys, all looked
            // up through getView().
            switch (keyboardType) {
                case ROMAN:
                    cancelButton = getView().findViewById(R.id.roman_cancel);
                    previousButton = getView().findViewById(R.id.roman_previous);
                    goButton = getView().findViewById(R.id.roman_go);
                    nextButton = getView().findViewById(R.id.roman_next);
                    cameraButton = getView().findViewById(R.id.roman_camera);
                    handwritingButton = getView().findViewById(R.id.roman_handwriting);
                    deleteButton = getView().findViewById(R.id.roman_delete);
                    break;
                case BASIC:
                    cancelButton = getView().findViewById(R.id.simple_cancel);
                    previousButton = getView().findViewById(R.id.simple_previous);
                    goButton = getView().findViewById(R.id.simple_go);
                    nextButton = getView().findViewById(R.id.simple_next);
                    cameraButton = getView().findViewById(R.id.simple_camera);
                    handwritingButton = getView().findViewById(R.id.simple_handwriting);
                    deleteButton = getView().findViewById(R.id.simple_delete);
                    break;
                case GENERAL:
                    cancelButton = getView().findViewById(R.id.general_cancel);
                    previousButton = getView().findViewById(R.id.general_previous);
                    goButton = getView().findViewById(R.id.general_go);
                    nextButton = getView().findViewById(R.id.general_next);
                    cameraButton = getView().findViewById(R.id.general_camera);
                    handwritingButton = getView().findViewById(R.id.general_handwriting);
                    deleteButton = getView().findViewById(R.id.general_delete);
                    break;
                case NUMBER:
                    cancelButton = getView().findViewById(R.id.numbers_cancel);
                    previousButton = getView().findViewById(R.id.numbers_previous);
                    goButton = getView().findViewById(R.id.numbers_go);
                    nextButton = getView().findViewById(R.id.numbers_next);
                    cameraButton = getView().findViewById(R.id.numbers_camera);
                    handwritingButton = getView().findViewById(R.id.numbers_handwriting);
                    deleteButton = getView().findViewById(R.id.numbers_delete);
                    break;
                // An unmatched type returns before the flag is written, so the tutorial can still
                // play on a later popup.
                default:
                    return;
            }

            // Each phase pairs a localized text with the key it points at.
            TutorialView.TutorialPhase firstPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_1), cancelButton, false);
            TutorialView.TutorialPhase secondPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_2), previousButton, false);
            // built but not part of the played phases
            TutorialView.TutorialPhase thirdPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_3), goButton, false);
            TutorialView.TutorialPhase fourthPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_4), nextButton, false);
            TutorialView.TutorialPhase fifthPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_5), cameraButton, false);
            TutorialView.TutorialPhase sixthPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_6), handwritingButton, false);
            TutorialView.TutorialPhase seventhPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_7), deleteButton, false);
            TutorialView.TutorialPhase eighthPhase = new TutorialView.TextPhase(AppLocalizationUtil.getString(getResources(), R.string.keyboard_tutorials_8), deleteButton, false);
            // Seven phases are played in this order: cancel, previous, next, camera, handwriting,
            // then two phases that both point at delete.
            TutorialView.TutorialPhase[] phases = new TutorialView.TutorialPhase[7];
            phases[0] = firstPhase;
            phases[1] = secondPhase;
            phases[2] = fourthPhase;
            phases[3] = fifthPhase;
            phases[4] = sixthPhase;
            phases[5] = seventhPhase;
            phases[6] = eighthPhase;

            TutorialView tutorialView = (TutorialView) getView().findViewById(R.id.tutorialView);
            tutorialView.playTutorial(phases);

            // don't call it again unless preferences get reset
            sharedPrefsEditor.putBoolean("keyboardTutorialDone", true);
            // commit() writes synchronously, so the flag is stored before this method returns. It
            // is written right after playTutorial is called.
            sharedPrefsEditor.commit();
        }
    }

    /**
     * Calls bland() on each listed id found under view. Ids with no view are skipped, but a found
     * view that is not a KeyboardKey throws ClassCastException.
     */
    public static void makeKeysBland(View view, int[] keyIDs) {
        for (int keyID : keyIDs) {
            View keyView = view.findViewById(keyID);
            if (keyView != null) {
                KeyboardKey key = (KeyboardKey) keyView;
                key.bland();
            }
        }
    }

    /**
     * Single-id form of the array version below.
     */
    public static void setViewForegroundColor(View view, int keyID, int foregroundColor) {
        setViewForegroundColor(view, new int[] {keyID}, foregroundColor);
    }

    /**
     * Ids with no view are skipped; a found view must be a KeyboardKey.
     */
    public static void setViewForegroundColor(View view, int[] keyIDs, int foregroundColor) {
        for (int keyID : keyIDs)
        {
            KeyboardKey ikey = (KeyboardKey) view.findViewById(keyID);
            if (ikey != null) ikey.setForegroundColor(foregroundColor);
        }
    }

    /**
     * Shorter forms pass no long-press listener and use the normal click sound.
     */
    public static void setViewImage(View view, int[] keyIDs, int imageID, View.OnClickListener onClickListener) {
        setViewImage(view, keyIDs, imageID, onClickListener, null);
    }

    public static void setViewImage(View view, int[] keyIDs, int imageID, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        setViewImage(view, keyIDs, imageID, onClickListener, onLongClickListener, false);
    }

    /**
     * Wires each ImageKey in one of two exclusive ways. With a long-press listener, the key is
     * marked as an overlay key, gets the click listener as a plain OnClickListener, and its long
     * press vibrates for 50 ms before delegating. Otherwise, with a click listener, a touch
     * listener animates the press and fires the click on finger-up. With neither listener, only
     * the image is set.
     */
    public static void setViewImage(View view, int[] keyIDs, int imageID, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener, final boolean isDeleteKey) {
        for (int keyID : keyIDs)
        {
            final ImageKey ikey = (ImageKey) view.findViewById(keyID);
            if (ikey != null) {
                ikey.setImage(imageID);
                if (onLongClickListener != null) {
                    ikey.setOverlay();
                    ikey.setOnClickListener(onClickListener);
                    ikey.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ((Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                            return onLongClickListener.onLongClick(view);
                        }
                    });
                }
                else if (onClickListener != null) {
                    // Returns true for every event, so this listener consumes the whole gesture
                    // and the view's own click handling is not used for these keys.
                    ikey.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getActionMasked())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    view.animate().scaleX(animationScaleFactor).setDuration(animationDuration).start();
                                    view.animate().scaleY(animationScaleFactor).setDuration(animationDuration).start();
                                    break;
                                // On release the key scales back, plays the delete sound for
                                // delete keys or the click sound otherwise at volume 0.7, then
                                // calls the click listener.
                                case MotionEvent.ACTION_UP:
                                    view.animate().scaleX(1.0f).setDuration(animationDuration).start();
                                    view.animate().scaleY(1.0f).setDuration(animationDuration).start();
                                    ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(isDeleteKey ? AudioManager.FX_KEYPRESS_DELETE : AudioManager.FX_KEY_CLICK, 0.7f);
                                    onClickListener.onClick(view);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    public static void setViewLatex(View view, int keyID, String latex, View.OnClickListener onClickListener) {
        setViewLatex(view, new int[]{keyID}, latex, onClickListener);
    }

    public static void setViewLatex(View view, int keyID, String latex, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        setViewLatex(view, new int[]{keyID}, latex, onClickListener, onLongClickListener);
    }

    /**
     * Defaults passed down: no long-press listener, and the click sound, not the delete sound.
     */
    public static void setViewLatex(View view, int[] keyIDs, String latex, View.OnClickListener onClickListener) {
        setViewLatex(view, keyIDs, latex, onClickListener, null);
    }

    public static void setViewLatex(View view, int[] keyIDs, String latex, View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        setViewLatex(view, keyIDs, latex, onClickListener, onLongClickListener, false);
    }

    /**
     * Same two wiring modes as setViewImage, applied to LatexKey views, with the same 50 ms
     * vibration on long press and the same sounds on release.
     */
    public static void setViewLatex(View view, int[] keyIDs, String latex, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener, final boolean isDeleteKey) {
        for (int keyID : keyIDs)
        {
            final LatexKey lkey = (LatexKey) view.findViewById(keyID);
            if (lkey != null) {
                lkey.setLatex(latex);
                // A label that is exactly one digit, with optional surrounding whitespace,
                // switches to Typeface.DEFAULT. " 7 " matches; "12" and "x" do not and keep the
                // label's existing font.
                if (lkey.label.getLatex().matches("^\\s*\\d{1}\\s*$")) {
                    lkey.label.setFont(Typeface.DEFAULT);
                }
                if (onLongClickListener != null) {
                    lkey.setOverlay();
                    lkey.setOnClickListener(onClickListener);
                    lkey.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            ((Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                            return onLongClickListener.onLongClick(view);
                        }
                    });
                }
                else if (onClickListener != null) {
                    lkey.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getActionMasked())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    view.animate().scaleX(animationScaleFactor).setDuration(animationDuration).start();
                                    view.animate().scaleY(animationScaleFactor).setDuration(animationDuration).start();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    view.animate().scaleX(1.0f).setDuration(animationDuration).start();
                                    view.animate().scaleY(1.0f).setDuration(animationDuration).start();
                                    ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(isDeleteKey ? AudioManager.FX_KEYPRESS_DELETE : AudioManager.FX_KEY_CLICK, 0.7f);
                                    onClickListener.onClick(view);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Single-id form; passes no long-press listener.
     */
    public static void setViewUnicode(View view, int keyID, String text, View.OnClickListener onClickListener) {
        setViewUnicode(view, new int[] {keyID}, text, onClickListener, null);
    }

    public static void setViewUnicode(View view, int[] keyIDs, String text, View.OnClickListener onClickListener) {
        setViewUnicode(view, keyIDs, text, onClickListener, null);
    }

    /**
     * Unlike the LaTeX and image helpers, the long-press listener is attached directly with no
     * vibration, the touch path plays no sound, and no delete-key flag exists.
     */
    public static void setViewUnicode(View view, int[] keyIDs, String text, final View.OnClickListener onClickListener, final View.OnLongClickListener onLongClickListener) {
        for (int keyID : keyIDs)
        {
            final UnicodeKey ukey = (UnicodeKey) view.findViewById(keyID);
            if (ukey != null) {
                ukey.setText(text);
                if (onLongClickListener != null) {
                    ukey.setOverlay();
                    ukey.setOnClickListener(onClickListener);
                    ukey.setOnLongClickListener(onLongClickListener);
                }
                else if (onClickListener != null) {
                    ukey.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getActionMasked())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    view.animate().scaleX(animationScaleFactor).setDuration(animationDuration).start();
                                    view.animate().scaleY(animationScaleFactor).setDuration(animationDuration).start();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    view.animate().scaleX(1.0f).setDuration(animationDuration).start();
                                    view.animate().scaleY(1.0f).setDuration(animationDuration).start();
                                    onClickListener.onClick(view);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts the loading panel in its error state: clock and message hidden, error text shown.
     */
    private void showHandwritingEvaluationErrorMessage() {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingClock.setVisibility(View.GONE);
        loadingMessage.setVisibility(View.GONE);
        loadingError.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the loading panel in its waiting state: clock and message shown, error text hidden.
     */
    private void showHandwritingEvaluationLoadingMessage() {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingClock.setVisibility(View.VISIBLE);
        loadingMessage.setVisibility(View.VISIBLE);
        loadingError.setVisibility(View.GONE);
    }

    /**
     * One-argument hide helpers animate by default.
     */
    public void hideAlphabetOverlay(View view) {
        hideAlphabetOverlay(view, true);
    }

    public void hideAlphabetOverlay(View view, boolean animated) {
        setVisibilityOfAlphabetOverlay(view, false, animated);
    }

    public void hideButtonOverlay(View view) {
        hideButtonOverlay(view, true);
    }

    /**
     * The floating key is hidden in both cases. The flag only decides whether the dimming view is
     * hidden too; no animation runs on either path.
     */
    public void hideButtonOverlay(View view, boolean animated) {
        View floatingLatexKey = view.findViewById(R.id.floatingLatexKey);
        floatingLatexKey.setVisibility(View.GONE);
        if (animated) view.findViewById(R.id.overlayView).setVisibility(View.GONE);
    }

    public void hideFunctionsOverlay(View view) {
        hideFunctionsOverlay(view, true);
    }

    public void hideFunctionsOverlay(View view, boolean animated) {
        setVisibilityOfFunctionsOverlay(view, false, animated);
    }

    public void hideHandwritingOverlay(View view) {
        hideHandwritingOverlay(view, true);
    }

    public void hideHandwritingOverlay(View view, boolean animated) {
        setVisibilityOfHandwritingOverlay(view, false, animated);
    }

    public void hideMatrixOverlay(View view) {
        hideMatrixOverlay(view, true);
    }

    public void hideMatrixOverlay(View view, boolean animated) {
        setVisibilityOfMatrixOverlay(view, false, animated);
    }

    /**
     * Captures the host context as the listener. A context that does not implement
     * OnFragmentInteractionListener makes attachment fail immediately with a RuntimeException
     * naming that context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops the reference to the host once the fragment leaves it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Default form dims the background to 0.3.
     */
    public void overlay(View view, View v, String latex, int rows, Runnable runnable) {
        overlay(view, v, latex, true, rows, runnable);
    }

    /**
     * Places the floating key over key v, makes the dimming view visible, and posts runnable to
     * run 500 ms later. The preview has v's width and height. It sits at v's offset inside view,
     * shifted up by rows key heights. Example: v at top 120 inside a row at top 400, 80 px high,
     * rows 1, gives topMargin 520 - 80 = 440, one key above v. A negative rows moves it down.
     */
    public void overlay(View view, View v, String latex, boolean decreaseAlpha, int rows, Runnable runnable) {
        int height = v.getHeight();
        int leftMargin = 0, topMargin = 0;
        View parentView = v;
        // getTop and getLeft are relative to the direct parent, so adding them up the parent chain
        // until view is reached gives v's offset inside view.
        while (parentView != view && parentView != null)
        {
            topMargin += parentView.getTop();
            leftMargin += parentView.getLeft();
            parentView = (View) parentView.getParent();
        }
        topMargin -= rows * height;
        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(v.getWidth(), height);
        fparams.leftMargin = leftMargin;
        fparams.topMargin = topMargin;
        LatexKey floatingLatexKey = (LatexKey) view.findViewById(R.id.floatingLatexKey);
        floatingLatexKey.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.textboxcolor_rounded_background, null));
        floatingLatexKey.setLayoutParams(fparams);
        floatingLatexKey.setLatex(latex);
        floatingLatexKey.setVisibility(View.VISIBLE);
        floatingLatexKey.bringToFront();
        view.findViewById(R.id.overlayView).setVisibility(View.VISIBLE);
        // 0.3 when decreaseAlpha is true, otherwise overlayViewAlpha (0.6).
        view.findViewById(R.id.overlayView).setAlpha(decreaseAlpha ? 0.3f : overlayViewAlpha);

        new Handler().postDelayed(runnable, 500);
    }

    /**
     * Shows or hides the alphabet panel and is dropped while inLockingAnimation is set. The show*
     * helpers always pass animated=true. The non-animated branch sets the panel and the dimming
     * view to GONE whatever visible says.
     */
    public void setVisibilityOfAlphabetOverlay(View view, boolean visible, boolean animated) {
        if (inLockingAnimation) return;

        final int visibility = visible ? View.VISIBLE : View.GONE;
        // Target alpha of the dimming view: 0.6 when opening, 0 when closing.
        final float alpha = visible ? overlayViewAlpha : 0.0f;
        final View overlayView = view.findViewById(R.id.overlayView);

        if (animated)
        {
            // Released in the callback below: straight away after a show, or 350 ms after the fade
            // that follows a hide.
            inLockingAnimation = true; // deactivate keys until the button-animations are over
            if (visible)
            {
                // When showing, the dimming view is made visible and starts its 350 ms fade-in
                // alongside the key animation.
                overlayView.setVisibility(visibility);
                overlayView.animate().alpha(alpha).setDuration(350);
            }
            AnimationHelper.animateSubviewsOfLinearLayoutToBe((LinearLayout) view.findViewById(R.id.alphabet), visibility, new AnimationHelper.SubviewAnimationListener() {
                @Override
                public void subviewAnimationEnded() {
                    // When hiding, the keys animate out first. Then the dimming view fades to 0
                    // and is set GONE once the fade's 350 ms are over.
                    if (visibility == View.GONE) {
                        overlayView.animate().alpha(alpha).setDuration(350);
                        // The delay equals the fade duration, so GONE is applied once the view is
                        // already transparent.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setVisibility(visibility);
                                inLockingAnimation = false;
                            }
                        }, 350);
                    }
                    else {
                        inLockingAnimation = false;
                    }
                }
            });
        }
        else
        {
            view.findViewById(R.id.alphabet).setVisibility(View.GONE);
            view.findViewById(R.id.overlayView).setVisibility(View.GONE);
        }
    }

    /**
     * Same locking, fade and animation sequence as the alphabet panel, applied to the functions
     * panel. When showing, the integral/derivative row is first adjusted for the active label.
     */
    public void setVisibilityOfFunctionsOverlay(View view, boolean visible, boolean animated) {
        if (inLockingAnimation) return;

        final int visibility = visible ? View.VISIBLE : View.GONE;
        final float alpha = visible ? overlayViewAlpha : 0.0f;
        final View overlayView = view.findViewById(R.id.overlayView);

        if (visible) {
            ((LinearLayout) view.findViewById(R.id.functions)).removeView(diffAndDefFunctionsRow);
            // A null active label is treated like a cursor that is not at base level: the panel
            // opens without the integral/derivative row.
            if (listener.getActiveLabel() == null || !listener.getActiveLabel().indexIsAtBaselevel()) {
                // do nothing
            }
            else {
                ((LinearLayout) view.findViewById(R.id.functions)).addView(diffAndDefFunctionsRow, 1);
            }
        }

        if (animated)
        {
            inLockingAnimation = true; // deactivate keys until the button-animations are over
            if (visible)
            {
                overlayView.setVisibility(visibility);
                overlayView.animate().alpha(alpha).setDuration(350);
            }
            AnimationHelper.animateSubviewsOfLinearLayoutToBe((LinearLayout) view.findViewById(R.id.functions), visibility, new AnimationHelper.SubviewAnimationListener() {
                @Override
                public void subviewAnimationEnded() {
                    if (visibility == View.GONE) {
                        overlayView.animate().alpha(alpha).setDuration(350);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setVisibility(visibility);
                                inLockingAnimation = false;
                            }
                        }, 350);
                    }
                    else {
                        inLockingAnimation = false;
                    }
                }
            });
        }
        else
        {
            view.findViewById(R.id.functions).setVisibility(View.GONE);
            view.findViewById(R.id.overlayView).setVisibility(View.GONE);
        }
    }

    /**
     * Same sequence for the handwriting panel. Opening first hides any loading or error state and
     * clears the canvas, so each session starts blank.
     */
    public void setVisibilityOfHandwritingOverlay(View view, boolean visible, boolean animated) {
        if (inLockingAnimation) return;

        final int visibility = visible ? View.VISIBLE : View.GONE;
        final float alpha = visible ? overlayViewAlpha : 0.0f;
        final View overlayView = view.findViewById(R.id.overlayView);

        if (visible)
        {
            // reset view
            // (Any message indicating an error, for example, should also be hidden.)
            hideAllHandwritingEvaluationLoadingMessages();
            ((DrawingView) view.findViewById(R.id.handwritingDrawingView)).clear();
        }

        if (animated)
        {
            inLockingAnimation = true; // deactivate keys until the button-animations are over
            if (visible)
            {
                overlayView.setVisibility(visibility);
                overlayView.animate().alpha(alpha).setDuration(350);
            }
            AnimationHelper.animateSubviewsOfLinearLayoutToBe((LinearLayout) view.findViewById(R.id.handwriting), visibility, new AnimationHelper.SubviewAnimationListener() {
                @Override
                public void subviewAnimationEnded() {
                    if (visibility == View.GONE) {
                        overlayView.animate().alpha(alpha).setDuration(350);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setVisibility(visibility);
                                inLockingAnimation = false;
                            }
                        }, 350);
                    }
                    else {
                        inLockingAnimation = false;
                    }
                }
            });
        }
        else
        {
            view.findViewById(R.id.handwriting).setVisibility(View.GONE);
            view.findViewById(R.id.overlayView).setVisibility(View.GONE);
        }
    }

    /**
     * Same locking, fade and animation sequence for the matrix panel, with no extra setup.
     */
    public void setVisibilityOfMatrixOverlay(View view, boolean visible, boolean animated) {
        if (inLockingAnimation) return;

        final int visibility = visible ? View.VISIBLE : View.GONE;
        final float alpha = visible ? overlayViewAlpha : 0.0f;
        final View overlayView = view.findViewById(R.id.overlayView);

        if (animated)
        {
            inLockingAnimation = true; // deactivate keys until the button-animations are over
            if (visible)
            {
                overlayView.setVisibility(visibility);
                overlayView.animate().alpha(alpha).setDuration(350);
            }
            AnimationHelper.animateSubviewsOfLinearLayoutToBe((LinearLayout) view.findViewById(R.id.matrix), visibility, new AnimationHelper.SubviewAnimationListener() {
                @Override
                public void subviewAnimationEnded() {
                    if (visibility == View.GONE) {
                        overlayView.animate().alpha(alpha).setDuration(350);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayView.setVisibility(visibility);
                                inLockingAnimation = false;
                            }
                        }, 350);
                    }
                    else {
                        inLockingAnimation = false;
                    }
                }
            });
        }
        else
        {
            view.findViewById(R.id.matrix).setVisibility(View.GONE);
            view.findViewById(R.id.overlayView).setVisibility(View.GONE);
        }
    }

    /**
     * Show helpers always animate and are dropped while another panel animation holds the lock.
     */
    public void showAlphabetOverlay(View view) {
        setVisibilityOfAlphabetOverlay(view, true, true);
    }

    public void showFunctionsOverlay(View view) {
        setVisibilityOfFunctionsOverlay(view, true, true);
    }

    public void showHandwritingOverlay(View view) {
        setVisibilityOfHandwritingOverlay(view, true, true);
    }

    public void showMatrixOverlay(View view) {
        setVisibilityOfMatrixOverlay(view, true, true);
    }

    /**
     * Writes the slider values into both previews, their wrappers and the two labels. Each preview
     * is updated only if it and its wrapper are found; configureKeyboard may have removed one, and
     * then the lookups return null. The matrix option is dimmed to 0.5 and made unclickable at
     * 1x1, the vector option at one row. For example, rows 1 and columns 3 keep the matrix option
     * active but disable the vector. Both labels must be non-null.
     */
    public void updateMatrixPreviews(int rows, int columns, MatrixPreview matrixPreview, LinearLayout matrixPreviewWrapper, MatrixPreview vectorPreview, LinearLayout vectorPreviewWrapper, TextView rowsLabel, TextView columnsLabel) {
        if (matrixPreview != null && matrixPreviewWrapper != null) {
            matrixPreview.columns = columns;
            matrixPreview.rows = rows;
            matrixPreview.invalidate();
            if (rows == 1 && columns == 1) {
                matrixPreviewWrapper.setAlpha(0.5f);
                matrixPreviewWrapper.setClickable(false);
            }
            else {
                matrixPreviewWrapper.setAlpha(1f);
                matrixPreviewWrapper.setClickable(true);
            }
        }
        if (vectorPreview != null && vectorPreviewWrapper != null) {
            vectorPreview.columns = 1;
            vectorPreview.rows = rows;
            vectorPreview.invalidate();
            if (rows == 1) {
                vectorPreviewWrapper.setAlpha(0.5f);
                vectorPreviewWrapper.setClickable(false);
            }
            else {
                vectorPreviewWrapper.setAlpha(1f);
                vectorPreviewWrapper.setClickable(true);
            }
        }
        // Each label uses a localized format string with the number as its only argument.
        rowsLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.generalkeyboard_8, new String[]{rows + ""}));
        columnsLabel.setText(AppLocalizationUtil.getString(getResources(), R.string.generalkeyboard_9, new String[]{columns + ""}));

    }

    // handwriting
    public final View.OnTouchListener handwritingGoButtonClicked = new View.OnTouchListener() {
        // Press scales the go button to 90% with no animation. Release restores it, plays a click
        // and runs the recognition runnable directly on this thread.
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    break;
                case MotionEvent.ACTION_UP:
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.7f);
                    drawingUnchangedForTimeoutRunnable.run();
                    break;
            }
            return true;
        }
    };
    public final View.OnTouchListener handwritingDeleteButtonClicked = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.setScaleX(0.9f);
                    view.setScaleY(0.9f);
                    break;
                case MotionEvent.ACTION_UP:
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                    ((AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, 0.7f);

                    ((DrawingView) baseView.findViewById(R.id.handwritingDrawingView)).clear();
                    break;
            }
            return true;
        }
    };

    /**
     * Recognition pipeline. It shows the waiting state, reads the canvas as a bitmap, shrinks it
     * when either side exceeds 500 px, logs the used_handwriting event and submits it. On null
     * data or an error, the error state shows for one second and then the panel closes. On success
     * the device vibrates, the recognised LaTeX is inserted and the panel closes.
     */
    public Runnable drawingUnchangedForTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showHandwritingEvaluationLoadingMessage();

            Bitmap unprocessedDrawing = ((DrawingView) baseView.findViewById(R.id.handwritingDrawingView)).getDrawingAsBitmap();
            Bitmap preparedDrawing = unprocessedDrawing;
            int maxDim = 500;
            // Example: a 1080x600 drawing exceeds 500 on a side and goes to Utility.scaleDown with
            // 500, while a 400x300 drawing is sent unchanged. scaleDown decides the exact output
            // size.
            if (unprocessedDrawing.getWidth() > maxDim  || unprocessedDrawing.getHeight() > maxDim) {
                Utility.logBitmap("resizing", unprocessedDrawing);
                preparedDrawing = Utility.scaleDown(unprocessedDrawing, maxDim);
            }

            Utility.logBitmap("uploading", preparedDrawing);

            FirebaseManager.logEvent("used_handwriting");

            MathPixClient.MathPixRequest request = new MathPixClient.MathPixRequest(preparedDrawing);
            MathPixClient client = new MathPixClient(new MathPixClient.MathPixCallback() {
                @Override
                public void onSuccess(String data) {
                    // The response can arrive after the fragment has detached; with no context,
                    // nothing is shown or inserted.
                    if (getContext() == null) {
                        return;
                    }
                    // A null result is handled like an error: error state for one second, then the
                    // panel closes.
                    if (data == null) {
                        showHandwritingEvaluationErrorMessage();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideHandwritingOverlay(baseView);
                            }
                        }, 1000);
                    } else {
                        System.out.println("MathPix Servers responed with latex: " + data);

                        // vibrate
                        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));

                        // The tokens from splitRecognizedLatex are joined with no separator, so
                        // one string is inserted in a single insertLatex call.
                        String[] latexTokens = Utility.splitRecognizedLatex(data);
                        String latexToInsert = String.join("", latexTokens);
                        listener.insertLatex(latexToInsert);
                        hideHandwritingOverlay(baseView);
                    }
                }

                @Override
                public void onError(String message) {
                    System.out.println("MathPix Servers responed with error message: " + message);
                    // Shows the same timed error state as a null result. The message is only
                    // printed to standard output.
                    showHandwritingEvaluationErrorMessage();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideHandwritingOverlay(baseView);
                        }
                    }, 1000);
                }
            });
            // Nothing after this line waits for the result; the callbacks above handle completion.
            client.execute(request);
        }
    };

    /**
     * Strokes trigger no action here; recognition starts only from the go button.
     */
    @Override
    public void userDrewToCanvas(DrawingView view, DrawingView.DrawingState newDrawingState) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // fragment -> activity
        void backspace();
        /**
         * Inserts LaTeX at the cursor of the active label. Many keys follow it with previous()
         * calls to step the cursor back into the inserted structure.
         */
        void insertLatex(String latex);
        void next();
        void previous();
        void go();
        void hide();
        void showCameraView();

        // fragment <-> activity
        void insertMatrix(int rows, int columns);
        void addSuperscript();
        void addSubscript();
        void clear();
        /**
         * Returns the label being edited, or null; the functions panel treats null like a cursor
         * that is not at base level.
         */
        EditableLatexLabel getActiveLabel();
    }
}
