/*
 * Loads the bundled content JSON resource into a list of Topic objects, each holding its Concepts
 * with their keyboard, controller and subcalculation settings. It then answers lookups and builds
 * an HTML summary over that list. reloadTopics must run before the other methods return anything
 * useful; App calls it at start-up through the shared singleton. getBool and getString supply
 * defaults for optional keys so a missing entry does not stop parsing, while a missing required
 * key throws.
 */
package com.lanvivo.Algemator;

import algebra.Suggestion;

import android.content.Context;

import app.helpers.TextBuilders;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentParser {
    public static ContentParser sharedInstance = new ContentParser();

    public enum PackageState {
        BOUGHT,
        NOTBOUGHT,
        ALL
    }

    /**
     * A reload replaces this list with a new one instead of clearing it, so lists already returned
     * by getTopics keep the old content.
     */
    public ArrayList<Topic> topics = new ArrayList<Topic>();

    public ArrayList<Topic> getTopics(){
        return topics;
    }

    /**
     * Produces a bold title and a bullet list for each topic, for example
     * "<strong>Algebra</strong><ul><li>Fractions</li></ul>". Returns "" when there are no topics.
     */
    public String infoContentOfAllPackagesAsHTML(){

        String out = "";

        for (Topic p : topics){
            out = TextBuilders.concatTwo(TextBuilders.newBuilderWith(TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderTwo(out, "<strong>"), p.name, "</strong><ul>"))
                                                 .append(accumulateContentDescription(p.concepts)).toString(),
                                                 "</ul>");
        }

        return out;
    }

    private String accumulateContentDescription(ArrayList<Concept> concepts){
        String out = "";

        for (Concept c : concepts){
            out = TextBuilders.appendTwoAndBuild(TextBuilders.newBuilderTwo(out, "<li>"), c.title, "</li>");
        }

        return out;
    }

    /**
     * Searches all topics in load order. Returns the first concept whose key matches, or null when
     * none does. It reads sharedInstance rather than this, so any instance searches the shared
     * data.
     */
    public Concept getConceptByKey(String key){
        for (Topic p : sharedInstance.getTopics()){
            for (Concept c : p.concepts){
                if (key.equals(c.key))
                    return c;
            }
        }
        return null;
    }

    @SneakyThrows
    public void reloadTopics(Context context, boolean isReloadBlocked){
        // With isReloadBlocked true, a list that is already loaded is kept. An empty list always
        // reloads, whether this is the first run or the file had no packages.
        if (isReloadBlocked && !topics.isEmpty()){
            return;
        }
        topics = new ArrayList<Topic>();
        InputStream inputStream = context.getResources().openRawResource(R.raw.content);
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        Scanner s         = new Scanner(inputStream).useDelimiter("\\A");
        JSONObject obj = null;
        try {
            obj = new JSONObject(s.hasNext() ? s.next() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jsonArray;
        jsonArray = obj.getJSONArray("packages");
        for (int a = 0; a < jsonArray.length(); a++) {
            JSONObject o = jsonArray.getJSONObject(a);
            String name = o.getString("name");
            String identifier = o.getString("identifier");
            String productIdentifier = o.getString("productIdentifier");
            String image = o.getString("image");
            String type = o.getString("type");
            JSONArray contentArray = o.getJSONArray("content");
            ArrayList<Concept> concepts = new ArrayList<>();
            for (int b = 0; b < contentArray.length(); b++) {
                JSONObject c = contentArray.getJSONObject(b);
                String title = c.getString("title");
                String key = c.getString("key");
                String description = c.getString("description");
                String tags = c.getString("searchBlock");
                String controller = c.getString("refID");
                String instructionalYoutubeVideoID = c.has("instructionalYoutubeVideoID")? c.getString("instructionalYoutubeVideoID"): "";

                ArrayList<String> imageCollection = new ArrayList<String>();
                if (c.has("imageCollection")){
                    JSONArray imageArray = c.getJSONArray("imageCollection");
                    for (int d = 0; d < imageArray.length(); d++) {
                        imageCollection.add(imageArray.getString(d));
                    }
                }
                ArrayList<String> instructionalArticles = new ArrayList<String>();
                if (c.has("instructionalArticles")){
                    JSONArray articlesArray = c.getJSONArray("instructionalArticles");
                    for (int d = 0; d < articlesArray.length(); d++) {
                        instructionalArticles.add(articlesArray.getString(d));
                    }
                }


                // tparameters and kparameters are parallel arrays read at the same index d. The
                // loop length comes from kparameters, so an index missing from tparameters makes
                // getJSONObject throw.
                JSONArray tparameterArray = c.getJSONArray("tparameters");
                JSONArray kparameterArray = c.getJSONArray("kparameters");
                ArrayList<KeyboardParameters> keyboardParameters = new ArrayList<>();
                for (int d = 0; d < kparameterArray.length(); d++) {
                    // Each value falls back to its default when its key is absent. For example, an
                    // entry {"showMinus":true} gives matrixMode "None", opMode "None", and only
                    // showMinus true.
                    String matrixMode = getString(kparameterArray, d, "matrixMode", "None");
                    String opMode = getString(kparameterArray, d, "opMode", "None");
                    boolean   showMbar= getBool(kparameterArray, d, "showMbar", false);
                    boolean   showEqual= getBool(kparameterArray, d, "showEqual", false);
                    boolean   showInequal= getBool(kparameterArray, d, "showInequal", false);
                    boolean   showComma= getBool(kparameterArray, d, "showComma", false);
                    boolean   showMinus= getBool(kparameterArray, d, "showMinus", false);
                    String keyboard     = getString(tparameterArray,d,"keyboard", "GeneralKeyboard");
                    String tTitle       = getString(tparameterArray,d,"title", "");
                    // These three default to null rather than "" when absent.
                    String controlText  = getString(tparameterArray,d,"example", null);
                    String uneditable   = getString(tparameterArray,d,"uneditable", null);
                    String uneditableLatex= getString(tparameterArray,d,"uneditableLatex", null);
                    String keyboardParameterType = getString(tparameterArray, d, "type", "Standard");
                    boolean picksVariable = getBool(tparameterArray,d,"picksVariable", false);
                    keyboardParameters.add(new KeyboardParameters(matrixMode, opMode, showMbar, showEqual, showInequal, showComma, showMinus, keyboard, tTitle, controlText, uneditable, uneditableLatex, keyboardParameterType, picksVariable));
                }

                // cparameter stays null when its key is absent, and each of its two texts is null
                // when missing.
                ControllerParameter cparameter = null;
                if (c.has("cparameter")){
                    JSONObject cparameterElement = c.getJSONObject("cparameter");
                    String subtitle     = cparameterElement.has("subtitle")?     cparameterElement.getString("subtitle"):null;

                    String post_subtitle     = cparameterElement.has("post_subtitle")?     cparameterElement.getString("post_subtitle"):null;

                    cparameter = new ControllerParameter(subtitle, post_subtitle);
                }
                ArrayList<Suggestion.KeyValue> subcalculations = new ArrayList<Suggestion.KeyValue>();
                if (c.has("subcalculations")){
                    JSONArray subArray = c.getJSONArray("subcalculations");
                    for (int d = 0; d < subArray.length(); d++) {
                        String subKey   = getString(subArray, d,"key", "");
                        String subTitle = getString(subArray, d,"title", "");
                        subcalculations.add(new Suggestion.KeyValue(subKey,subTitle));
                    }
                }

                // An empty subcalculations list is stored as null, so consumers must check for
                // null.
                concepts.add(new Concept(title, key, description, tags.split(";"), controller, keyboardParameters, imageCollection, cparameter, subcalculations.isEmpty() ? null : subcalculations, instructionalYoutubeVideoID, instructionalArticles));

            }
            // Maps the image name to a drawable id in the app package; getIdentifier returns 0
            // when no drawable has that name.
            int resourceId = context.getResources().getIdentifier(image, "drawable", "com.lanvivo.Algemator");
            topics.add(new Topic(name, identifier, resourceId, productIdentifier, type, concepts));
        }
    }
    /**
     * Returns backup only when the key is absent. A present value that is neither a boolean nor a
     * "true"/"false" string throws JSONException.
     */
    public static boolean getBool(JSONArray array, int index, String key, boolean backup) throws JSONException{
        return array.getJSONObject(index).has(key)? array.getJSONObject(index).getBoolean(key):backup;
    }
    /**
     * Same lookup as getBool. A null backup becomes the returned value when the key is absent.
     */
    public static String getString(JSONArray array, int index, String key, String backup) throws JSONException{
        return array.getJSONObject(index).has(key)? array.getJSONObject(index).getString(key):backup;
    }
}
