/*
 * Finds the variable names in a math tree and shows them as tap targets, remembering which one the
 * user has chosen. setVariables walks the tree through collectVariables, builds one TextView per
 * name in the same order as the variables list, and then updateSelection colours the views by
 * index, so the child views and the list must stay in step. Tapping a name selects it, and tapping
 * the selected name again clears the choice.
 */
package com.lanvivo.Algemator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.math.Fraction;
import app.math.MathNode;
import app.math.Matrix2;
import app.math.Radical;
import app.math.Sequence;
import app.math.StyledNode;

import java.util.ArrayList;

/**
 * Lists the variables of the typed expression, one tap target each, so the user can choose the
 * one to solve or differentiate for. It shows only when there is more than one to choose from.
 */
public class VariablePicker extends LinearLayout {
    /**
     * Replaced on each setVariables call; entry i names child view i, which updateSelection relies
     * on.
     */
    public ArrayList<String> variables = new ArrayList<>();
    /**
     * Null means nothing is chosen; it survives setVariables only when the new tree still holds
     * that name.
     */
    public String selectedVariable = null;

    public VariablePicker(Context context) {
        super(context);
        setup();
    }

    public VariablePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Stays hidden until setVariables finds at least two names.
        setVisibility(View.GONE);
    }

    /**
     * The single-letter names in the tree, each once, in the order they appear; e stands for
     * Euler's number and text is not read.
     */
    public static ArrayList<String> getVariablesFromNode(MathNode node) {
        ArrayList<String> variables = new ArrayList<>();
        collectVariables(node, variables);
        return variables;
    }

    private static void collectVariables(MathNode node, ArrayList<String> variables) {
        // Children are passed in without checks, so an empty subscript, degree or cell ends the
        // walk here.
        if (node == null) {
            return;
        }
        if (node instanceof Sequence) {
            for (MathNode item : ((Sequence) node).items) {
                collectVariables(item, variables);
            }
        } else if (node instanceof Fraction) {
            collectVariables(((Fraction) node).numerator, variables);
            collectVariables(((Fraction) node).denominator, variables);
        } else if (node instanceof Radical) {
            collectVariables(((Radical) node).degree, variables);
            collectVariables(((Radical) node).radicand, variables);
        } else if (node instanceof StyledNode) {
            // Styled bodies are read except text-styled ones, so letters of words never count as
            // variables.
            if (((StyledNode) node).kind != StyledNode.StyleKind.TEXT) {
                collectVariables(((StyledNode) node).body, variables);
            }
        } else if (node instanceof Matrix2) {
            for (ArrayList<Sequence> row : ((Matrix2) node).rows) {
                for (Sequence cell : row) {
                    collectVariables(cell, variables);
                }
            }
        } else if (node.text != null && node.text.matches("[a-df-zA-Z]") && !variables.contains(node.text)) {
            variables.add(node.text);
        }
        // Subscript and superscript are walked for every kind of node, after the node's own
        // children, so their names come later in the order.
        collectVariables(node.subscript, variables);
        collectVariables(node.superscript, variables);
    }

    public void setVariables(MathNode node) {
        variables = getVariablesFromNode(node);
        // The old choice is dropped if the new tree no longer has that name; with x chosen and a
        // new tree of y and z, it becomes null.
        if (!variables.contains(selectedVariable)) {
            selectedVariable = null;
        }

        removeAllViews();
        for (String variable : variables) {
            TextView item = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = (int) Utility.toDp(getContext(), 10);
            item.setLayoutParams(params);
            int padding = (int) Utility.toDp(getContext(), 8);
            item.setPadding(padding, padding / 2, padding, padding / 2);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            item.setText(variable);
            // The lambda captures this pass's name, so each view toggles its own variable.
            item.setOnClickListener(view -> {
                selectedVariable = variable.equals(selectedVariable) ? null : variable;
                updateSelection();
            });
            addView(item);
        }
        updateSelection();
        setVisibility(variables.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            // The view's index is used to look up its name, which works only because views were
            // added in list order.
            boolean selected = variables.get(i).equals(selectedVariable);
            item.setBackgroundColor(ResourcesCompat.getColor(getResources(), selected ? R.color.themecolor : R.color.textboxcolor, null));
            item.setTextColor(ResourcesCompat.getColor(getResources(), selected ? R.color.background : R.color.textcolor, null));
        }
    }

    /**
     * The variable the user chose, or null when none is chosen.
     */
    public String getSelectedVariable() {
        return selectedVariable;
    }

    /**
     * The variable of an expression that has exactly one, otherwise null.
     */
    public String getSingleVariable() {
        // With no names or with several, there is no single answer and this returns null.
        return variables.size() == 1 ? variables.get(0) : null;
    }
}
