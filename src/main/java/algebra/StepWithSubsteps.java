/*
 * A step in the output that holds nested substeps and result items, and tracks expanded,
 * completed, hidden and important markers. syncSubsteps walks nested StepWithSubsteps recursively
 * and copies each child's expanded value into its completed. complete and reset both call it
 * before setting this step's own completed, so children fall back to their expanded state either
 * way. toString renders an indented text line followed by tagged blocks of substeps and results.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public class StepWithSubsteps extends OutputItem {
    public ArrayList<OutputItem> substeps;
    public ArrayList<OutputItem> results;
    public boolean expanded;
    public boolean completed;
    public boolean hidden2;
    public boolean important;

    /**
     * Plain OutputItem children are skipped, and this step's own completed is left to complete or
     * reset.
     */
    public final void syncSubsteps() {
        for (OutputItem substep : substeps) {
            if (substep instanceof StepWithSubsteps) {
                StepWithSubsteps step = (StepWithSubsteps) substep;
                step.syncSubsteps();
                step.completed = step.expanded;
            }
        }
    }

    /**
     * The lists are new, but they hold the same item objects as rhs, so a change to an item shows
     * in both steps.
     */
    public StepWithSubsteps(StepWithSubsteps rhs) {
        super(new String(rhs.text));
        this.substeps = new ArrayList<OutputItem>();
        for (OutputItem outputItem : rhs.substeps) {
            this.substeps.add(outputItem);
        }
        this.results = new ArrayList<OutputItem>();
        for (OutputItem resultItem : rhs.results) {
            this.results.add(resultItem);
        }
        this.expanded = rhs.expanded;
        this.completed = rhs.completed;
        this.hidden2 = rhs.hidden2;
        this.important = rhs.important;
    }

    /**
     * completed starts equal to expanded. A null substeps or output list stays null rather than
     * becoming empty.
     */
    public StepWithSubsteps(String input, ArrayList<OutputItem> substeps, ArrayList<OutputItem> output, Boolean expanded,
            Boolean hidden, Boolean important) {
        super(Lists.normalizeText(input));

        this.substeps = substeps == null ? null : new ArrayList<OutputItem>(substeps);
        this.expanded = expanded;
        this.completed = expanded;
        this.hidden2 = hidden;
        this.results = output != null ? new ArrayList<OutputItem>(output) : null;
        this.important = important;
    }

    @Override
    public String toString() {
        // Each indent position adds "|" when divisible by 4 and a space otherwise: indent 6 gives
        // "|   | ".
        StringBuffer bufIndent = new StringBuffer(this.indent);
        for (int i = 0; i < this.indent; i++) {
            bufIndent.append(i % 4 == 0 ? "|" : " ");
        }

        String substepsStr = "";
        if (!this.substeps.isEmpty()) {
            String temp = "\n<SUBSTEPS>\n";
            for (OutputItem step : this.getSubsteps(false)) {
                temp += step.toString();
            }
            substepsStr = TextBuilders.concatTwo(temp, "\n</SUBSTEPS>\n");
        }

        String resultsStr = "";
        // Results print only when the list exists and is non-empty; substeps print whenever they
        // are non-empty.
        if (this.results != null && !this.results.isEmpty()) {
            String temp = "\n<RESULT>\n";
            for (OutputItem res : this.getResults(false)) {
                temp += res.toString();
            }

            resultsStr = TextBuilders.concatTwo(temp, "\n</RESULT>\n");
        }

        return TextBuilders.newBuilderWith(bufIndent.toString()).append(this.text).append(substepsStr)
                .append(resultsStr).append("\n").toString();
    }

    public void complete() {
        syncSubsteps();
        this.completed = true;
    }

    /**
     * With padding, applyPadding gets a copy of the list and the step's own indent; without, the
     * stored list itself is returned.
     */
    public ArrayList<OutputItem> getResults(Boolean withPadding) {
        if (withPadding) {
            return applyPadding(this.indent, new ArrayList<OutputItem>(this.results));
        } else {
            return this.results;
        }
    }

    /**
     * Substeps are padded at indent plus 2, one level deeper than results.
     */
    public ArrayList<OutputItem> getSubsteps(Boolean withPadding) {
        if (withPadding) {
            return applyPadding(TextBuilders.addToInteger(this.indent, 2),
                    new ArrayList<OutputItem>(this.substeps));
        } else {
            return this.substeps;
        }
    }

    public Boolean getCompleted() {
        return this.completed;
    }

    public void reset() {
        syncSubsteps();
        this.completed = false;
    }
}
