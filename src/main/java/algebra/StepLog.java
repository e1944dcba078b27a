/*
 * Serializable record of output steps with failed and completion flags. toString prints an
 * underscore rule line, then each step's text in list order.
 */
package algebra;

import app.helpers.TextBuilders;
import java.io.Serializable;
import java.util.ArrayList;

public class StepLog implements Serializable {
    public ArrayList<OutputItem> steps;
    public Boolean failed;
    public Boolean isComplete;

    public StepLog(ArrayList<OutputItem> list, Boolean first, Boolean second) {
        steps = list;
        failed = first;
        isComplete = second;
    }

    @Override
    public String toString() {
        String total = "_________________________________________________________________________\n";
        // A null steps list throws here.
        for (OutputItem item : steps) {
            total = TextBuilders.newBuilderWith(total).append(item.toString()).toString();
        }
        return total;
    }
}
