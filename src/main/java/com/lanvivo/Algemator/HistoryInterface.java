package com.lanvivo.Algemator;

import algebra.ExpressionSteps;

import java.util.ArrayList;
import java.util.HashMap;

//Category-oriented predictive history interface, for getting history inputs of specified component types and parsing to different categories.
public class HistoryInterface {
    //shared instance
    public static HistoryInterface shared = new HistoryInterface();
    //loaded saved histories, stored by category name
    public HashMap<String, ArrayList<HistoricInput>> histories;

    /**
     * Loads every category once at construction, so each category name always has a list in
     * histories.
     */
    public HistoryInterface(){
        this.histories = new HashMap<>();
        for (HistoryInputType i : HistoryInputType.values()){
            this.histories.put(i.name(), loadHistory(i));
        }
    }

    //parses input to input type for matrix, point and straight components
    public static HistoryInputType getHistoryInputTypeFromLatexExcludingVectorTypes(String latex){
        // Order matters: the first matching check wins, so the point forms are tested before
        // straights, and straights before sums and expressions.
        if (ExpressionSteps.isD2Form(latex)){
            return HistoryInputType.Point2D;
        } else if (ExpressionSteps.isD3Form(latex)){
            return HistoryInputType.Point3D;
        } else if (ExpressionSteps.isSimpleD2(latex)){
            return HistoryInputType.Straight2D;
        } else if (ExpressionSteps.isSimpleD3(latex)){
            return HistoryInputType.Straight3D;
        } else if (ExpressionSteps.isParsableSum(latex)){
            return HistoryInputType.ParameterPlain;
        } else if (ExpressionSteps.isParsableExpression(latex)){
            return HistoryInputType.NormalPlain;
        } else {
            return HistoryInputType.Normal;
        }
    }

    //returns the storage ID associated with the given history input type.
    private Security.ValueID getStorageIdFor(HistoryInputType type){
        // Maps each input category to its own storage slot; the default branch only returns null
        // if a new enum value is added without a case.
        Security.ValueID storageID;
        switch (type) {
            case Normal:
                storageID = Security.ValueID.HISTORY_NORMAL;
                break;
            case Vector2D:
                storageID = Security.ValueID.HISTORY_VECTOR2D;
                break;
            case Vector3D:
                storageID = Security.ValueID.HISTORY_VECTOR3D;
                break;
            case Point2D:
                storageID = Security.ValueID.HISTORY_POINT2D;
                break;
            case Point3D:
                storageID = Security.ValueID.HISTORY_POINT3D;
                break;
            case Straight2D:
                storageID = Security.ValueID.HISTORY_STRAIGHT2D;
                break;
            case Straight3D:
                storageID = Security.ValueID.HISTORY_STRAIGHT3D;
                break;
            case ParameterPlain:
                storageID = Security.ValueID.HISTORY_PARAMETERPLAIN;
                break;
            case CoordinatePlain:
                storageID = Security.ValueID.HISTORY_COORDINATEPLAIN;
                break;
            case NormalPlain:
                storageID = Security.ValueID.HISTORY_NORMALPLAIN;
                break;
            case HessianNormalPlain:
                storageID = Security.ValueID.HISTORY_HESSIANNORMALPLAIN;
                break;
            default:
                return null;
        }
        return storageID;
    }

    //loads latex values for a given history input type from the Security interface and returns as ArrayList.
    private ArrayList<HistoricInput> loadHistory(HistoryInputType type){
        Security.ValueID storageID = getStorageIdFor(type);
        // Without a storage slot the category starts with an empty, unsaved history.
        if (storageID == null) {
            return new ArrayList<>();
        }
        ArrayList<String> savedValues = Security.sharedInstance.getValueArrayForID(storageID);
        ArrayList<HistoricInput> newOutput = new ArrayList<>();
        // Saved order is kept, so index 0 stays the most recent entry.
        for (String s : savedValues){
            newOutput.add(new HistoricInput(type, s));
        }
        return newOutput;
    }

    //saves latex values from an ArrayList of HistoricInputs for a given type through the Security interface.
    private void saveHistory(ArrayList<HistoricInput> history, HistoryInputType type){
        // Replaces the loaded list first, so the in-memory history changes even when no storage
        // slot exists.
        histories.put(type.name(), history);
        ArrayList<String> newSave = new ArrayList<>();
        for (HistoricInput h : history){
            newSave.add(h.latex);
        }
        Security.ValueID storageID = getStorageIdFor(type);
        if (storageID == null){
            return;
        }
        Security.sharedInstance.setValueArrayForID(storageID, newSave);
    }

    //adds to the loaded and stored history for a given input category and value.
    public void addToHistory(String latex, HistoryInputType type){
        // Blank or space-only input is never stored.
        if (latex.replace(" ", "").isEmpty()){
            return;
        }
        ArrayList<HistoricInput> history = histories.get(type.name());
        // Comparison ignores spaces, so "x + 1" and "x+1" count as the same entry and the older
        // one is kept.
        String parsedLatex = latex.replace(" ", "");
        for (HistoricInput h : history){
            if (h.latex.replace(" ", "").equals(parsedLatex)){
                //avoids duplicates.
                return;
            }
        }
        // Newest entry goes first; only the oldest (last) entry is dropped when over the limit.
        history.add(0, new HistoricInput(type, latex));
        //how many elements until element is removed.
        int maxElements = 3;
        // Straight and plain categories keep 2 entries, all others 3.
        switch (type){
            case Straight2D:
                //fall through
            case Straight3D:
                //fall through
            case ParameterPlain:
                //fall through
            case CoordinatePlain:
                //fall through
            case NormalPlain:
                //fall through
            case HessianNormalPlain:
                maxElements = 2;
                break;
            default:
                //nothing
        }
        // A single removal is enough because at most one entry is added per call.
        if (history.size() > maxElements){
            history.remove(history.size() - 1);
        }
        saveHistory(history, type);
    }

    //returns (predictive) input history for specified input category.
    public ArrayList<HistoricInput> getHistory(HistoryInputType type){
        // Returns the live list, so changes by the caller alter the loaded history without saving
        // it.
        return histories.get(type.name());
    }
}
