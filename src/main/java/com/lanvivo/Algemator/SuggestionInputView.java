/*
 * Android compound view for one input row: the user types LaTeX into an editable label and picks
 * an input kind, which is a plain expression, a point, a straight line, or a plane in one of four
 * equation forms. The current LaTeX and kind live in inputFieldData. The type buttons, the form
 * labels, the 2D/3D switch and setInputFieldData all change that state and then call
 * refreshForInputFieldData. That method rebuilds the label, the button highlights and the visible
 * sub-controls, then calls updateInputFieldForItsLatex. For plain expressions,
 * updateInputFieldForItsLatex evaluates the input and shows the result in a label below it.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.ConstantNode;
import algebra.EquationForm;
import algebra.MathNode;
import algebra.ExpressionPair2;
import algebra.Expressions;
import algebra.Messages;
import algebra.NegationResult;
import algebra.NumberNode;
import algebra.MathUtils;
import algebra.Simplifier;
import algebra.UnitUtils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.latex.LatexParser;

public class SuggestionInputView extends LinearLayout {
    public LinearLayout suggestionInputInputArea;
    public EditableLatexLabel suggestionInputInputLabel;
    public TextView normalTypeButton;
    public TextView pointTypeButton;
    public TextView straightTypeButton;
    public TextView plainTypeButton;
    public ImageView suggestionInputCrossIcon;
    public LatexLabel suggestinInputResultLabel;
    public LinearLayout suggestionInputComponentLayout;
    public LinearLayout plainFormsContainer;
    public TextView parameterFormLabel;
    public TextView coordinateFormLabel;
    public TextView normalFormLabel;
    public TextView hessNormalFormLabel;
    public LinearLayout suggestionInputDimensionLayout;
    public TextView dimSwitch2DLabel;
    public TextView dimSwitch3DLabel;

    /**
     * Starts with empty LaTeX and the Normal kind; the latex field is overwritten from the label
     * every time updateInputFieldForItsLatex runs.
     */
    public SuggestionsFragment.InputFieldData inputFieldData = new SuggestionsFragment.InputFieldData("", HistoryInputType.Normal);

    /**
     * May be null, in which case tapping the cross icon does nothing.
     */
    public SuggestionInputViewDelegate delegate;

    /**
     * The kind that refreshForInputFieldData last rendered; it starts equal to the initial data's
     * kind, so the first refresh in setup counts as unchanged.
     */
    public HistoryInputType previousType = HistoryInputType.Normal;

    public String[] forms;

    /**
     * Font size handed to LatexLabel.setFontSize before the result label is measured.
     */
    public final float resultMathSize = 22f;

    /**
     * All three constructors run setup, so the view is wired the same way whether it is built in
     * code or inflated from XML.
     */
    public SuggestionInputView(Context context) {
        super(context);

        setup();
    }

    public SuggestionInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public SuggestionInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup();
    }

    private void setup() {
        // Inflates with this view as the parent, so the layout's children join this LinearLayout;
        // the findViewById calls below depend on that.
        inflate(getContext(), R.layout.suggestioninput_view, this);

        suggestionInputInputArea = findViewById(R.id.suggestionInputInputArea);
        suggestionInputComponentLayout = findViewById(R.id.suggestionInputComponentLayout);
        plainFormsContainer = findViewById(R.id.plainFormsContainer);
        parameterFormLabel = findViewById(R.id.parameterFormLabel);
        coordinateFormLabel = findViewById(R.id.coordinateFormLabel);
        normalFormLabel = findViewById(R.id.normalFormLabel);
        hessNormalFormLabel = findViewById(R.id.hessNormalFormLabel);
        suggestionInputDimensionLayout = findViewById(R.id.suggestionInputDimensionLayout);
        dimSwitch2DLabel = findViewById(R.id.dimSwitch2DLabel);
        dimSwitch3DLabel = findViewById(R.id.dimSwitch3DLabel);
        suggestionInputInputLabel = findViewById(R.id.suggestionInputInputLabel);
        normalTypeButton = findViewById(R.id.normalTypeButton);
        pointTypeButton = findViewById(R.id.pointTypeButton);
        straightTypeButton = findViewById(R.id.straightTypeButton);
        plainTypeButton = findViewById(R.id.plainTypeButton);
        suggestionInputCrossIcon = findViewById(R.id.suggestionInputCrossIcon);

        // The result label is built in code and added last to the component layout; it stays
        // hidden until updateInputFieldForItsLatex produces a result.
        suggestinInputResultLabel = new LatexLabel(getContext());
        suggestinInputResultLabel.setVisibility(GONE);
        suggestionInputComponentLayout.addView(suggestinInputResultLabel);

        suggestionInputInputLabel.hideTitle();

        // Captured because inside the anonymous listener `this` would be the listener, not the
        // view handed to the delegate.
        final SuggestionInputView finalThisInstance = this;

        suggestionInputCrossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delegate != null) {
                    delegate.deleteSuggestionInputView(finalThisInstance);
                }
            }
        });

        // A tap anywhere on the row that no child consumes starts editing the input label.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suggestionInputInputLabel.startEdit();
            }
        });

        // The point and line buttons always start in 2D, and the plane button always starts in
        // parameter form. Tapping the kind that is already active leaves previousType equal to it,
        // so the stored LaTeX is reloaded instead of a fresh template.
        normalTypeButton.setOnClickListener(getOnClickListenerForType(HistoryInputType.Normal));
        pointTypeButton.setOnClickListener(getOnClickListenerForType(HistoryInputType.Point2D));
        straightTypeButton.setOnClickListener(getOnClickListenerForType(HistoryInputType.Straight2D));
        plainTypeButton.setOnClickListener(getOnClickListenerForType(HistoryInputType.ParameterPlain));

        this.parameterFormLabel.setText(UnitUtils.getGeneralLabel(EquationForm.ParameterForm));
        this.parameterFormLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plainFormChanged(EquationForm.ParameterForm);
            }
        });
        this.coordinateFormLabel.setText(UnitUtils.getGeneralLabel(EquationForm.CoordinateForm));
        this.coordinateFormLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plainFormChanged(EquationForm.CoordinateForm);
            }
        });
        this.normalFormLabel.setText(UnitUtils.getGeneralLabel(EquationForm.NormalForm));
        this.normalFormLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plainFormChanged(EquationForm.NormalForm);
            }
        });
        this.hessNormalFormLabel.setText(UnitUtils.getGeneralLabel(EquationForm.HessianNormalForm));
        this.hessNormalFormLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plainFormChanged(EquationForm.HessianNormalForm);
            }
        });

        // Flips between the 2D and 3D variant only for point and line kinds. Any other kind just
        // ends editing and refreshes, and refresh makes this switch visible only for points and
        // lines.
        this.suggestionInputDimensionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputFieldData.type == HistoryInputType.Point2D || inputFieldData.type == HistoryInputType.Point3D) {
                    inputFieldData.type = inputFieldData.type == HistoryInputType.Point2D ? HistoryInputType.Point3D : HistoryInputType.Point2D;
                } else if (inputFieldData.type == HistoryInputType.Straight2D || inputFieldData.type == HistoryInputType.Straight3D) {
                    inputFieldData.type = inputFieldData.type == HistoryInputType.Straight2D ? HistoryInputType.Straight3D : HistoryInputType.Straight2D;
                }

                suggestionInputInputLabel.endEdit();

                refreshForInputFieldData();
            }
        });

        // The initial pass sees Normal with empty LaTeX, so it clears the label and shows its
        // example.
        refreshForInputFieldData();
    }

    /**
     * Each returned listener overwrites the kind, ends the current edit, then rebuilds the view
     * for the new kind.
     */
    private View.OnClickListener getOnClickListenerForType(final HistoryInputType type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldData.type = type;

                suggestionInputInputLabel.endEdit();

                refreshForInputFieldData();
            }
        };
    }

    /**
     * Only the two 3D kinds highlight the 3D label. Every other kind, including Normal and the
     * plane kinds, shows 2D at full opacity and 3D at half.
     */
    private void updateDimensionSwitchForInputFieldData() {
        if (inputFieldData.type == HistoryInputType.Point3D || inputFieldData.type == HistoryInputType.Straight3D) {
            dimSwitch2DLabel.setAlpha(0.5f);
            dimSwitch3DLabel.setAlpha(1f);
        } else {
            dimSwitch2DLabel.setAlpha(1f);
            dimSwitch3DLabel.setAlpha(0.5f);
        }
    }

    private void refreshForInputFieldData() {
        suggestionInputInputLabel.setHistoryInputType(inputFieldData.type);
        activateTypeButton(inputFieldData.type);

        updateDimensionSwitchForInputFieldData();

        // Computed before previousType is overwritten; swapping these two lines would make every
        // pass look unchanged.
        boolean typeChanged = previousType != inputFieldData.type;
        previousType = inputFieldData.type;

        // In each geometric branch an unchanged kind just reloads the stored LaTeX. A changed kind
        // loads the uneditable template for that kind and sets which helper controls are visible;
        // visibility is left untouched when the kind is unchanged.
        switch (inputFieldData.type) {
            case Point2D:
            case Point3D: {
                suggestionInputInputLabel.setFontsize(false);

                if (!typeChanged) {
                    suggestionInputInputLabel.setLatex(inputFieldData.latex);
                } else {
                    if (inputFieldData.type == HistoryInputType.Point2D) {
                        suggestionInputInputLabel.set2DPointUneditable();
                    } else {
                        suggestionInputInputLabel.set3DPointUneditable();
                    }
                    suggestionInputDimensionLayout.setVisibility(VISIBLE);
                    plainFormsContainer.setVisibility(GONE);
                }
                break;
            }
            case ParameterPlain:
            case CoordinatePlain:
            case NormalPlain:
            case HessianNormalPlain: {
                suggestionInputInputLabel.setFontsize(true);

                if (!typeChanged) {
                    suggestionInputInputLabel.setLatex(inputFieldData.latex);
                } else {
                    // The inner switch covers all four plane kinds, so Formless is never passed on
                    // from here. Normal and Hessian normal planes share one template.
                    EquationForm equationForm = EquationForm.Formless;

                    switch (inputFieldData.type) {
                        case ParameterPlain:
                            suggestionInputInputLabel.set3DParameterPlainUneditable(0);
                            equationForm = EquationForm.ParameterForm;
                            break;
                        case CoordinatePlain:
                            suggestionInputInputLabel.set3DCoordPlainUneditable(0);
                            equationForm = EquationForm.CoordinateForm;
                            break;
                        case NormalPlain:
                            suggestionInputInputLabel.set3DNormalPlainUneditable(0);
                            equationForm = EquationForm.NormalForm;
                            break;
                        case HessianNormalPlain:
                            suggestionInputInputLabel.set3DNormalPlainUneditable(0);
                            equationForm = EquationForm.HessianNormalForm;
                            break;
                    }

                    suggestionInputDimensionLayout.setVisibility(GONE);
                    plainFormsContainer.setVisibility(VISIBLE);
                    // Re-enters this method through plainFormChanged with the same kind, which
                    // highlights the matching form label. The nested pass finds no change and
                    // takes the unchanged branch, so the recursion stops after one level.
                    plainFormChanged(equationForm);
                }
                break;
            }
            case Straight2D:
            case Straight3D: {
                suggestionInputInputLabel.setFontsize(true);

                if (!typeChanged) {
                    suggestionInputInputLabel.setLatex(inputFieldData.latex);
                } else {
                    if (inputFieldData.type == HistoryInputType.Straight2D) {
                        suggestionInputInputLabel.set2DStraightUneditable(0);
                    } else {
                        suggestionInputInputLabel.set3DStraightUneditable(0);
                    }
                    suggestionInputDimensionLayout.setVisibility(VISIBLE);
                    plainFormsContainer.setVisibility(GONE);
                }
                break;
            }
            case Normal: {
                suggestionInputInputLabel.setFontsize(false);

                // Leaving a geometric kind removes its template before the typed LaTeX, if any, is
                // restored. Unlike the other branches, this one hides both helper containers on
                // every pass.
                if (typeChanged) {
                    suggestionInputInputLabel.resetUneditable();
                    suggestionInputInputLabel.clear();
                }

                if (inputFieldData.latex.isEmpty()) {
                    suggestionInputInputLabel.clear();
                    suggestionInputInputLabel.updateExampleDisplay();
                } else {
                    suggestionInputInputLabel.setLatex(inputFieldData.latex);
                }

                suggestionInputDimensionLayout.setVisibility(GONE);
                plainFormsContainer.setVisibility(GONE);

                break;
            }
            // A kind not handled above returns without recomputing or hiding the result label.
            default:
                return;
        }

        updateInputFieldForItsLatex();
    }

    public void updateInputFieldForItsLatex() {
        // Copied back first, so for every kind the stored LaTeX matches what the label now holds,
        // including a template that was just loaded.
        inputFieldData.latex = suggestionInputInputLabel.getLatex();

        if (inputFieldData.type == HistoryInputType.Normal) {
            try {
                // Empty placeholders become zeros so that a half-filled expression can still be
                // parsed.
                MathNode node = Expressions.parse(suggestionInputInputLabel.getLatexReplacingPlaceholdersWithZeros());
                String result = "";
                NegationResult operatorResult;
                ExpressionPair2 simplified;
                // Show the simplified fraction form if it differs from the input
                if (node.isConstant() && (operatorResult = Messages.matchOperator(node, "\u00f7", true, 2)).negated && (simplified = Simplifier.simplifyDivision(operatorResult.operator, null)).first != null && !simplified.first.matches(node)) {
                    FirebaseManager.logEvent("quick_calculation_performed");
                    result = "=" + (simplified.first.formatLatex(false));
                }

                // Adds a decimal value for constant expressions that are not already a single
                // number or constant node and contain no matrix. A bare "5" gets nothing, while an
                // expression like "2+3" gets "=" plus its formatted value. When both parts apply,
                // the result reads "=<fraction>=<decimal>".
                if (!MathUtils.containsMatrix(node) && !(node instanceof NumberNode) && !(node instanceof ConstantNode) && node.isConstant()) {
                    suggestinInputResultLabel.setVisibility(VISIBLE);
                    FirebaseManager.logEvent("quick_calculation_performed");
                    result = result + "=" + (MathUtils.formatDecimal(node.evaluate("", 0, null)));
                }

                // Sizes the label to the measured bounds of its parsed LaTeX at resultMathSize;
                // returning here skips the hiding at the end.
                if (!result.isEmpty()) {
                    suggestinInputResultLabel.setLatex(result);
                    suggestinInputResultLabel.setFontSize(resultMathSize);
                    Rect bounds = suggestinInputResultLabel.calculateBounds(LatexParser.parse(suggestinInputResultLabel.getLatex()), false, suggestinInputResultLabel.getPaint());
                    LayoutParams lp = new LayoutParams(bounds.width(), bounds.height());
                    // Converts 4 dp into pixels for the current screen density.
                    int dpi = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
                    lp.topMargin = dpi;
                    suggestinInputResultLabel.setLayoutParams(lp);
                    return;
                }
            } catch (CalculationException ignored) {
            }
        }

        suggestinInputResultLabel.setVisibility(GONE);
    }

    /**
     * The chosen form label gets full opacity and the other three get 0.4, so exactly one looks
     * selected.
     */
    private void activateFormLabel(TextView label) {
        final TextView[] labels = new TextView[] { parameterFormLabel, coordinateFormLabel, normalFormLabel, hessNormalFormLabel };
        for (TextView aLabel : labels) {
            aLabel.setAlpha(aLabel == label ? 1f : 0.4f);
        }
    }

    /**
     * Maps a form to its plane kind and label. Formless matches no case, so the current kind is
     * kept and no label is highlighted.
     */
    private void plainFormChanged(EquationForm equationForm) {
        TextView selectedForm = null;
        HistoryInputType type = inputFieldData.type;
        switch (equationForm) {
            case ParameterForm:
                selectedForm = parameterFormLabel;
                type = HistoryInputType.ParameterPlain;
                break;
            case CoordinateForm:
                selectedForm = coordinateFormLabel;
                type = HistoryInputType.CoordinatePlain;
                break;
            case NormalForm:
                selectedForm = normalFormLabel;
                type = HistoryInputType.NormalPlain;
                break;
            case HessianNormalForm:
                selectedForm = hessNormalFormLabel;
                type = HistoryInputType.HessianNormalPlain;
                break;
        }
        if (selectedForm != null) {
            activateFormLabel(selectedForm);
        }
        inputFieldData.type = type;
        suggestionInputInputLabel.endEdit();
        refreshForInputFieldData();
    }

    /**
     * Resets all four buttons first so that the previous highlight is cleared. The 2D and 3D
     * variants share a button, and all four plane kinds share the plane button.
     */
    private void activateTypeButton(HistoryInputType type) {
        deactivate(normalTypeButton);
        deactivate(pointTypeButton);
        deactivate(straightTypeButton);
        deactivate(plainTypeButton);

        TextView button = null;

        if (type == HistoryInputType.Normal) {
            button = normalTypeButton;
        } else if (type == HistoryInputType.Point2D || type == HistoryInputType.Point3D) {
            button = pointTypeButton;
        } else if (type == HistoryInputType.Straight2D || type == HistoryInputType.Straight3D) {
            button = straightTypeButton;
        } else if (type == HistoryInputType.ParameterPlain ||
                type == HistoryInputType.CoordinatePlain ||
                type == HistoryInputType.NormalPlain ||
                type == HistoryInputType.HessianNormalPlain) {
            button = plainTypeButton;
        }

        if (button != null) {
            activate(button);
        }
    }

    /**
     * The selected button is drawn in the theme colour and the others in the normal text colour.
     */
    private void activate(TextView component) {
        component.setTextColor(ResourcesCompat.getColor(getResources(), R.color.themecolor, null));
    }

    private void deactivate(TextView component) {
        component.setTextColor(ResourcesCompat.getColor(getResources(), R.color.textcolor, null));
    }

    public LinearLayout getSuggestionInputInputArea() {
        return suggestionInputInputArea;
    }

    public EditableLatexLabel getSuggestionInputInputLabel() {
        return suggestionInputInputLabel;
    }

    /**
     * Returns the live object that this view mutates, not a snapshot.
     */
    public SuggestionsFragment.InputFieldData getInputFieldData() {
        return inputFieldData;
    }

    /**
     * Stores the caller's object itself, so later changes made here are visible to the caller.
     * previousType is not reset. If the new kind differs from the one last shown, a point, line or
     * plane kind loads a fresh template, and the LaTeX that was passed in is then replaced by the
     * label's.
     */
    public void setInputFieldData(SuggestionsFragment.InputFieldData inputFieldData) {
        this.inputFieldData = inputFieldData;
        refreshForInputFieldData();
    }
}
