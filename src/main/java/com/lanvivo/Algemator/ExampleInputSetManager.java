/*
 * Reads the bundled raw JSON resource of example inputs into one shared list of sets. Each object
 * in the top-level exampleInputSets array becomes an ExampleInputSet, and each of its
 * exampleInputs entries gives a latex string and a type name that is turned into a
 * HistoryInputType constant. Callers use the static shared instance and call
 * reloadExampleInputSets with a context before reading the list.
 */
package com.lanvivo.Algemator;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExampleInputSetManager {

    public static ExampleInputSetManager sharedInstance = new ExampleInputSetManager();

    public ArrayList<ExampleInputSet> exampleInputSets = new ArrayList<ExampleInputSet>();

    public ArrayList<ExampleInputSet> getExampleInputSets() { return exampleInputSets; }

    @SneakyThrows
    public void reloadExampleInputSets(Context context, boolean ifEmpty) {

        if (ifEmpty && !exampleInputSets.isEmpty()) return;

        exampleInputSets = new ArrayList<ExampleInputSet>();

        InputStream is = context.getResources().openRawResource(R.raw.algemator_input_examples);

        // The "\A" delimiter makes the scanner return the whole stream as one token; an empty
        // resource yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(s.hasNext() ? s.next() : "");
        } catch (JSONException e) { e.printStackTrace(); }

        JSONArray exampleInputSetsJson = jsonObj.getJSONArray("exampleInputSets");

        for (int exampleInputSetIndex = 0; exampleInputSetIndex < exampleInputSetsJson.length(); exampleInputSetIndex++) {

            JSONArray exampleInputsJson = exampleInputSetsJson.getJSONObject(exampleInputSetIndex).getJSONArray("exampleInputs");
            ArrayList<ExampleInput> exampleInputs = new ArrayList<>();

            for (int exampleInputIndex = 0; exampleInputIndex < exampleInputsJson.length(); exampleInputIndex++) {
                JSONObject exampleInputJson = exampleInputsJson.getJSONObject(exampleInputIndex);
                String latex = exampleInputJson.getString("latex");
                String type = exampleInputJson.getString("type");
                // valueOf needs the exact name of an enum constant and throws for any other type
                // string.
                exampleInputs.add(new ExampleInput(latex, HistoryInputType.valueOf(type)));
            }

            exampleInputSets.add(new ExampleInputSet(exampleInputs));

        }

    }

}
