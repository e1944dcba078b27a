/*
 * Builds the input screen for the topic chosen by concept.key and runs a calculation on what the
 * user enters. onCreate picks a fixed array of variable tuples and a formula system from
 * FormulaSystemSolver. updateTextBoxes then adds one editable LaTeX box per tuple, prefilled with
 * the variable name and "=". The boxes list and the tuples array stay index-aligned, so box i
 * always describes tuples[i]. When calculate runs, the text after each box's first "=" becomes
 * that tuple's suffix, and a CalculationTask passes system, inputs and concept.title to
 * LinearAlgebraSteps.processGeoInputs off the UI thread, showing the result or routing a failure
 * to digestException.
 */
package com.lanvivo.Algemator;

import algebra.CalculationException;
import algebra.FormulaSystemSolver;
import algebra.LinearAlgebraSteps;
import algebra.StepLog;
import algebra.StringTriple;
import algebra.VariableList;

import app.helpers.TextBuilders;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Supplies the view hooks TaskController asks for from layout_custom_geo, and keeps per-topic
 * state in public fields that onCreate fills.
 */
public class CustomGeoController extends TaskController {
    
    /**
     * Holds one label per tuple, added in tuples order by updateTextBoxes. Index i here must match
     * tuples[i], because updateTupleValuesAndConvertToList reads both lists with the same index.
     */
    public ArrayList<EditableLatexLabel> boxes = new ArrayList<>();
    /**
     * Holds the formula system chosen in onCreate. The background task reads it when it calls
     * processGeoInputs. It stays null for a key the switch does not list.
     */
    public ArrayList<VariableList> system;
    /**
     * Container that the labels and spacers are appended to. onCreate looks it up before
     * updateTextBoxes uses it.
     */
    public LinearLayout textbox_layout;
    /**
     * Holds the variable descriptors for the current key. name is the LaTeX variable each box must
     * start with, and prefix goes into the label's keyboard parameters. suffix holds the value
     * entered for that variable, or null when none was entered.
     */
    public StringTriple[] tuples;
    
    /**
     * Each hook returns a view looked up by id. storeLayoutId names the layout those ids are taken
     * from.
     */
    @Override
    public GoButton storeGoButton() {
        return findViewById(R.id.goButton);
    }

    @Override
    public LinearLayout storeScrollContentView() {
        return findViewById(R.id.linearLayout2);
    }

    @Override
    public ScrollView storeScrollView() {
        return findViewById(R.id.scrollView2);
    }

    @Override
    public int storeLayoutId() {
        return R.layout.layout_custom_geo;
    }

    /**
     * Copies the current labels into a new array sized to the list, so the result reflects boxes
     * at the moment of the call. Before updateTextBoxes runs, the array is empty.
     */
    @Override
    public EditableLatexLabel[] storeLabels() {
        return boxes.toArray(new EditableLatexLabel[boxes.size()]);
    }

    @Override
    public boolean readyForCalc() {
        // Spaces are ignored on both sides, so a box reading "r = " against a fixed "r=" counts as
        // unchanged. The method returns true as soon as any box differs from its fixed text. It
        // returns false when none differ, including when boxes is empty.
        for (EditableLatexLabel label : boxes) {
            if (!label.getLatex().replace(" ", "").equals(label.getUneditableLatex().replace(" ", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lint suppression covers this inner AsyncTask keeping a reference to the activity. The
     * task needs that reference for system, concept, digestException and presentSolutionOutput.
     */
    @SuppressLint("StaticFieldLeak")
    public class CalculationTask extends AsyncTask<Object, Object, StepLog> {

        /**
         * The constructor is private, so only this controller creates the task, in calculate.
         */
        private CalculationTask() {}
        
        /**
         * Left empty because the task never publishes progress.
         */
        @Override
        public void onProgressUpdate(Object... progress) {}

        @Override
        public void onPostExecute(StepLog result) {
            
            if (result == null) digestException();
            else {
                presentSolutionOutput(result, getCalculationKey());
            }
        }

        @Override
        public StepLog doInBackground(Object... args) {
            
            // args[0] must be the list built by updateTupleValuesAndConvertToList, as passed by
            // calculate. The cast is unchecked, so any other argument fails here.
            ArrayList<StringTriple> given_values = (ArrayList<StringTriple>) args[0];
            
            try {
                // Runs on the background thread and reads the outer system field and concept.title
                // at that time.
                return LinearAlgebraSteps.processGeoInputs(system, given_values, concept.title);
            } catch (Exception e) {
                // Every exception is printed and turned into null rather than rethrown, so
                // onPostExecute sees any failure only as a null result. A CalculationException
                // prints its details field; any other exception prints its text and stack trace.
                if (e instanceof CalculationException) System.out.println(((CalculationException) e).details);
                else {
                    System.out.println("ERROR ! " + e.toString());
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

    /**
     * Copies each box's entered value into the matching tuple and returns those same tuple objects
     * in box order. The list holds references, so the suffix changes are also visible through
     * tuples.
     */
    private ArrayList<StringTriple> updateTupleValuesAndConvertToList() {
        
        ArrayList<StringTriple> list = new ArrayList<>();
        
        // Clears every suffix first, so a value erased since the last run does not carry over into
        // this one.
        for (int i = 0; i < tuples.length; i++) tuples[i].suffix = null;
        
        for (int i = 0; i < boxes.size(); i ++) {
            
            String latexContent = boxes.get(i).getLatexReplacingPlaceholdersWithZeros();
            
            // Example: "r=5" splits into ["r", "5"] and gives suffix "5". "r=" splits into ["r"],
            // because String.split drops trailing empty strings, so the suffix stays null. Only
            // the text between the first and second "=" is used: "r=2=3" gives "2".
            String[] segments = latexContent.split("=");
            
            if (segments.length > 1) {
                
                String value = segments[1];
                // A value made only of spaces counts as empty, so "r= " leaves the suffix null.
                if (!value.replace(" ", "").isEmpty()) tuples[i].suffix = value;
            }
                
            // Every tuple is added whether or not it has a value, so the list has one entry per
            // box, in box order.
            list.add(tuples[i]);
        }
        return list;
    }
    
    @Override
    public void calculate() {
        
        logAnalyticsCalculationPerformed();
        
        // Must run before the summary loop, which reads the suffixes this call sets.
        ArrayList<StringTriple> inputs = updateTupleValuesAndConvertToList();
        
        String sets = "";
        
        // Builds a running text of every tuple name with its suffix, using ": " and ", " as
        // separators. A suffix can be null for a box left empty. The result is stored with
        // FirebaseManager under the key "inputs" before the task starts.
        for (StringTriple t: inputs) {
            
            sets = TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderWith(sets).append(t.name).append(": "), t.suffix, ", ");
        }
        FirebaseManager.setCustomKey("inputs", sets);
        // Starts doInBackground off the UI thread, with the list as args[0].
        new CalculationTask().execute(inputs);
    }
    
    /**
     * Builds the input UI from tuples, which must already be set; onCreate calls it once, after
     * its switch.
     */
    private void updateTextBoxes() {
        
        for (int i = 0; i < tuples.length; i++) {
            
            String regex = null;
            
            // Six names get hand-written patterns that allow one optional whitespace character
            // between tokens. For example, Z\s?A accepts both "ZA" and "Z A".
            switch (tuples[i].name) {
                
                case "ZA":
                    regex = "Z\\s?A";   //Z\s?A
                    break;
                
                case "ZB":
                    regex = "Z\\s?B";   //Z\s?B
                    break;
                
                case "ZA^{\\apo }":
                    regex = "Z\\s?A\\s?\\^\\s?\\{\\s?\\\\apo\\s?\\}";   //Z\s?A\s?\^\s?\{\s?\\apo\s?\}
                    break;
                
                case "ZB^{\\apo }":
                    regex = "Z\\s?B\\s?\\^\\s?\\{\\s?\\\\apo\\s?\\}";   //Z\s?B\s?\^\s?\{\s?\\apo\s?\}
                    break;
                
                case "A^{\\apo }B^{\\apo }":
                    regex = "A\\s?\\^\\s?\\{\\s?\\\\apo\\s?\\}B\\s?\\^\\s?\\{\\s?\\\\apo\\s?\\}";   //A\s?\^\s?\{\s?\\apo\s?\}B\s?\^\s?\{\s?\\apo\s?\}
                    break;
                
                case "AB":
                    regex = "A\\s?B";   //A\s?B
                    break;
                
                default:
                    // Every other name is turned into a pattern. Spaces are removed, each
                    // backslash is doubled so it matches literally, and braces are escaped with
                    // optional whitespace around them. For example, "h_{a}" becomes
                    // h_\s?\{\s?a\s?\}\s?, and "\alpha " becomes \\alpha, which matches the text
                    // \alpha.
                    regex = tuples[i].name.replace(" ", "").replace("\\", "\\\\").replace("^","\\").replace("{", "\\s?\\{\\s?").replace("}", "\\s?\\}\\s?");
            }
            
            // Each label gets this activity as both context and delegate. It is added to the
            // layout before its keyboard parameters are set.
            EditableLatexLabel label = new EditableLatexLabel(this);
            label.delegate = this;
            textbox_layout.addView(label);
            
            // The pattern passed here is anchored at the start: optional whitespace, the variable
            // pattern, optional whitespace, "=", then anything. For "r" it is ^\s?r\s?=.*, which
            // accepts "r=5" and " r = 5". The name followed by "=" is passed as well, for example
            // "r=".
            label.setKeyboardParameters(new KeyboardParameters("None", "Plus",
                    false, false, false, true, false, "NumbersKeyboard",
                    tuples[i].prefix, null, TextBuilders.concatThree("^\\s?", regex,"\\s?=.*"), TextBuilders.appendTwoAndBuild(new StringBuilder(), tuples[i].name, "="), "Standard", false));
            
            // Labels are appended in tuples order, which keeps boxes[i] paired with tuples[i].
            boxes.add(label);
            
            // A spacer goes only between boxes, never after the last one. Its height is 10 dp
            // converted to pixels for the screen density: 10 px at density 1.0, 30 px at 3.0.
            if (i < tuples.length - 1) {
                // Spacer between consecutive text boxes
                View view = new View(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
                view.setLayoutParams(params);
                
                textbox_layout.addView(view);
            }
        }
        // Runs after the loop, so every label is already in boxes, which storeLabels exposes.
        updateStoredTextboxes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        ((TextView)findViewById(R.id.titleLabel)).setText(concept.title);
        // When cparameter is present, a non-empty subtitle is shown; otherwise the subtitle view
        // is set to GONE and takes no space. When cparameter is null, the subtitle view is left as
        // the layout defines it.
        if (concept.cparameter != null) {
            if (concept.cparameter.subtitle != null && !concept.cparameter.subtitle.isEmpty()) ((TextView)findViewById(R.id.subtitleLabel)).setText(concept.cparameter.subtitle);
                else findViewById(R.id.subtitleLabel).setVisibility(View.GONE);
        }
        ArrayList<Drawable> drawables = new ArrayList<>();
        // Each image name is lowercased and stripped of "_bright" before it is looked up as a
        // drawable in this package, so "Shape_Bright" becomes "shape". getIdentifier returns 0 for
        // a name it cannot find, and getDrawable then throws Resources.NotFoundException. The
        // layers keep imageCollection order.
        for (String res: concept.imageCollection) {
            System.out.println(res.toLowerCase());
            drawables.add(getResources().getDrawable(getResources().getIdentifier(res.toLowerCase().replace("_bright", ""), "drawable", getPackageName()), null));
        }
        ((LayerImageView)findViewById(R.id.layerImageView)).setImages(drawables);
        
        // Must be set before updateTextBoxes adds views to it.
        textbox_layout = findViewById(R.id.textboxLayout);

        // Each listed key sets tuples and system together. A key not listed leaves both null, and
        // updateTextBoxes reads tuples.length.
        switch (concept.key) {

            case "g_kug":
                
                // Labels come from localized strings. The first string of each tuple is the
                // variable that its box must begin with.
                tuples = new StringTriple[] {new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.general_167), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null), new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null), new StringTriple("o", AppLocalizationUtil.getString(getResources(), R.string.general_163), null)};
                
                system = FormulaSystemSolver.problemSetF;
                break;
                
            case "g_krb":
                
                // "\\alpha " in the source is \alpha followed by a space. The default branch of
                // updateTextBoxes strips that space when building the pattern.
                tuples = new StringTriple[] {new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("l", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_14), null), new StringTriple("\\alpha ", AppLocalizationUtil.getString(getResources(), R.string.general_166), null)};
                
                system = FormulaSystemSolver.problemSetE;
                break;
                
            case "g_kr":
                tuples = new StringTriple[] {new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.general_167), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null), new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetG;
            
                break;
                
            case "g_qu":
                tuples = new StringTriple[] {new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.general_169), null), new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null), new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetH;
            
                break;
            
            case "g_d":
                tuples = new StringTriple[] {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null), new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.general_173), null),
                        new StringTriple("c", AppLocalizationUtil.getString(getResources(), R.string.general_174), null),
                        new StringTriple("h_{a}", AppLocalizationUtil.getString(getResources(), R.string.general_175), null),
                        new StringTriple("h_{b}", AppLocalizationUtil.getString(getResources(), R.string.general_176), null),
                        new StringTriple("h_{c}", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_34), null),
                        new StringTriple("\\alpha ", AppLocalizationUtil.getString(getResources(), R.string.general_166), null),
                        new StringTriple("\\beta ", AppLocalizationUtil.getString(getResources(), R.string.general_177), null),
                        new StringTriple("\\gamma ", AppLocalizationUtil.getString(getResources(), R.string.general_178), null),
                        new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)
                };
                
                system = FormulaSystemSolver.problemSetC;
                break;
                
            case "g_rec":
                tuples = new StringTriple[] {new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.general_169), null), new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null),
                        new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.general_173), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                        new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)
                };
                system = FormulaSystemSolver.problemSetI;
                break;
                
            case "g_quw":
                tuples = new StringTriple[] {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null), new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.general_173), null),
                        new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null),
                        new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null),
                        new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null)};
                
                system = FormulaSystemSolver.problemSetJ;
                break;

            case "g_par":
                tuples = new StringTriple[] {new StringTriple("e", AppLocalizationUtil.getString(getResources(), R.string.general_170), null), new StringTriple("f", AppLocalizationUtil.getString(getResources(), R.string.general_171), null),
                        new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null),
                        new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.general_173), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                        new StringTriple("h_{a}", AppLocalizationUtil.getString(getResources(), R.string.general_175), null),
                        new StringTriple("h_{b}", AppLocalizationUtil.getString(getResources(), R.string.general_176), null),
                        new StringTriple("\\alpha ", AppLocalizationUtil.getString(getResources(), R.string.general_166), null),
                        new StringTriple("\\beta ", AppLocalizationUtil.getString(getResources(), R.string.general_177), null),
                        new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetK;
                break;

            case "g_rou":
                tuples = new StringTriple[] {new StringTriple("e", AppLocalizationUtil.getString(getResources(), R.string.general_170), null), new StringTriple("f", AppLocalizationUtil.getString(getResources(), R.string.general_171), null),
                        new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                        new StringTriple("\\alpha ", AppLocalizationUtil.getString(getResources(), R.string.general_166), null),
                        new StringTriple("\\beta ", AppLocalizationUtil.getString(getResources(), R.string.general_177), null), new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetL;
                break;

            case "g_tra":
                tuples = new StringTriple[] {new StringTriple("e", AppLocalizationUtil.getString(getResources(), R.string.general_170), null), new StringTriple("f", AppLocalizationUtil.getString(getResources(), R.string.general_171), null),
                        new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.general_172), null),
                        new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.general_173), null),
                        new StringTriple("c", AppLocalizationUtil.getString(getResources(), R.string.general_174), null),
                        new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_71), null), new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null),
                        new StringTriple("\\alpha ", AppLocalizationUtil.getString(getResources(), R.string.general_166), null),
                        new StringTriple("\\beta ", AppLocalizationUtil.getString(getResources(), R.string.general_177), null), new StringTriple("\\gamma ", AppLocalizationUtil.getString(getResources(), R.string.general_178), null),
                        new StringTriple("\\delta ", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_76), null), new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)
                };
                
                system = FormulaSystemSolver.problemSetM;
                break;

            case "g_pri":
                tuples = new StringTriple[]  {new StringTriple("g", AppLocalizationUtil.getString(getResources(), R.string.general_158), null), new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_160), null),
                    new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null), new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null), new StringTriple("o", AppLocalizationUtil.getString(getResources(), R.string.general_163), null),
                    new StringTriple("m", AppLocalizationUtil.getString(getResources(), R.string.general_164), null)};
                
                system = FormulaSystemSolver.problemSetN;
                break;

            case "g_pyr":
                tuples = new StringTriple[]  {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_84), null), new StringTriple("g", AppLocalizationUtil.getString(getResources(), R.string.general_158), null),
                    new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null), new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null), new StringTriple("o", AppLocalizationUtil.getString(getResources(), R.string.general_163), null),
                    new StringTriple("m", AppLocalizationUtil.getString(getResources(), R.string.general_164), null)};
                
                system = FormulaSystemSolver.problemSetP;
                break;

            case "g_cyl":
                tuples = new StringTriple[]  {new StringTriple("d", AppLocalizationUtil.getString(getResources(), R.string.general_167), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_160), null), new StringTriple("g", AppLocalizationUtil.getString(getResources(), R.string.general_158), null),
                    new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null), new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null),
                        new StringTriple("o", AppLocalizationUtil.getString(getResources(), R.string.general_163), null), new StringTriple("m", AppLocalizationUtil.getString(getResources(), R.string.general_164), null)};
                
                system = FormulaSystemSolver.problemSetO;
                break;

            case "g_pen":
                tuples = new StringTriple[]  {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                    new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetQ;
                break;

            case "g_hex":
                tuples = new StringTriple[]  {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                    new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetR;
                break;

            case "g_hep":
                tuples = new StringTriple[]  {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                    new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetS;
                break;

            case "g_oct":
                tuples = new StringTriple[]  {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                    new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                    new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetT;
                break;

            case "g_non":
                tuples = new StringTriple[] {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null), new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null), new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetU;
                break;

            case "g_dek":
                tuples = new StringTriple[] {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_26), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("R", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("U", AppLocalizationUtil.getString(getResources(), R.string.general_168), null),
                        new StringTriple("A", AppLocalizationUtil.getString(getResources(), R.string.general_165), null)};
                
                system = FormulaSystemSolver.problemSetV;
                break;
            
            case "g_keg":
                tuples = new StringTriple[] {new StringTriple("g", AppLocalizationUtil.getString(getResources(), R.string.general_158), null), new StringTriple("r", AppLocalizationUtil.getString(getResources(), R.string.general_159), null),
                        new StringTriple("u", AppLocalizationUtil.getString(getResources(), R.string.general_160), null), new StringTriple("V", AppLocalizationUtil.getString(getResources(), R.string.general_161), null),
                        new StringTriple("h", AppLocalizationUtil.getString(getResources(), R.string.general_162), null), new StringTriple("o", AppLocalizationUtil.getString(getResources(), R.string.general_163), null),
                        new StringTriple("m", AppLocalizationUtil.getString(getResources(), R.string.general_164), null), new StringTriple("s", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_11), null)};
                
                system = FormulaSystemSolver.problemSetD;
                break;
                
            // This is the only key whose names hit the fixed cases in updateTextBoxes. Its labels
            // are plain strings rather than localized resources.
            case "r_ray":
                tuples = new StringTriple[] {new StringTriple("ZA", "ZA", null), new StringTriple("ZA^{\\apo }", "ZA'", null),
                        new StringTriple("ZB", "ZB", null), new StringTriple("ZB^{\\apo }", "ZB'", null),
                        new StringTriple("AB", "AB", null), new StringTriple("A^{\\apo }B^{\\apo }", "A'B'", null)};
                
                system = FormulaSystemSolver.problemSetB;
                break;
                
            case "r_pyt":
                // Only three tuples, so updateTextBoxes builds three boxes with two spacers
                // between them.
                tuples = new StringTriple[] {new StringTriple("a", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_1), null),
                        new StringTriple("b", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_2), null),
                        new StringTriple("c", AppLocalizationUtil.getString(getResources(), R.string.customgeocontroller_3), null)};
                
                system = FormulaSystemSolver.problemSetA;
                break;
                
            // An unlisted key sets neither tuples nor system.
            default:
                break;
        }
        
        // Runs after the switch, because it builds one box for each entry of the tuples just
        // chosen.
        updateTextBoxes();
    }
    
}
