/*
 * Loads every survey from the surveys raw JSON resource, finds the one with the requested id,
 * records it as played in shared preferences, and shows its questions one at a time as alert
 * dialogs. Each answer button logs an analytics event keyed by survey id and answer position, then
 * opens the next question's dialog, so the chain ends after the last question. Played ids are kept
 * as one comma-joined string that userDidPreviouslyPlay searches.
 */
package com.lanvivo.Algemator.Surveys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;

import androidx.core.content.res.ResourcesCompat;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.lanvivo.Algemator.FirebaseManager;
import com.lanvivo.Algemator.R;
import com.lanvivo.Algemator.SharedPreferenceConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyPlayer {
    public static class SurveyIDs {
        public static final String cncl = "cncl";
        public static final String sub = "sub";
    }


    /**
     * Parses the whole resource on every call; a JSON error prints the trace and shows nothing,
     * and an unknown id also shows nothing and leaves the played list unchanged.
     */
    public static void play(String surveyId, Context context) {

        SurveyLibrary allSurveys;

        ArrayList<Survey> allSurveysArray = new ArrayList<>();

        InputStream inputStream = context.getResources().openRawResource(R.raw.surveys);
        // The \\A delimiter (start of input) makes next() return the entire stream as one token;
        // an empty resource yields an empty string, which the JSONObject constructor rejects with
        // a JSONException.
        Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        String data = s.hasNext() ? s.next() : "";

        JSONObject json;
        try {
            json = new JSONObject(data);

            JSONArray surveysJson = json.getJSONArray("surveys");

            for (int i = 0; i < surveysJson.length(); i++) {
                JSONObject surveyJson = surveysJson.getJSONObject(i);

                String surveyID = surveyJson.getString("id");
                String surveyTitle = surveyJson.getString("title");
                ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<>();

                JSONArray questionsJson = surveyJson.getJSONArray("questions");
                for (int j = 0; j < questionsJson.length(); j++) {
                    JSONObject questionJson = questionsJson.getJSONObject(j);

                    String questionText = questionJson.getString("text");
                    ArrayList<SurveyQuestionAnswer> questionAnswers = new ArrayList<>();
                    JSONArray answersJson = questionJson.getJSONArray("answers");
                    for (int k = 0; k < answersJson.length(); k++) {
                        JSONObject answerJson = answersJson.getJSONObject(k);
                        String answerTitle = answerJson.getString("title");
                        // valueOf needs the exact enum name, positive or neutral; anything else
                        // throws IllegalArgumentException, which the JSONException handler below
                        // does not catch.
                        SurveyQuestionAnswerStyle answerStyle = SurveyQuestionAnswerStyle.valueOf(answerJson.getString("style"));
                        questionAnswers.add(new SurveyQuestionAnswer(answerTitle, answerStyle));
                    }
                    surveyQuestions.add(new SurveyQuestion(questionText, questionAnswers));
                }

                allSurveysArray.add(new Survey(surveyID, surveyTitle, surveyQuestions));
            }

            allSurveys = new SurveyLibrary(allSurveysArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        Survey surveyToLoad = null;
        for (Survey item : allSurveys.surveys) {
            // The first survey whose id matches wins; later entries with the same id are ignored.
            if (item.id.equals(surveyId)) {
                surveyToLoad = item;
                break;
            }
        }

        if (surveyToLoad != null) {
            // Marked before showing, so the survey counts as played even if the user never
            // answers.
            markSurveyAsPlayed(surveyId, context);
            play(surveyToLoad, context);
        }
    }


    private static void play(Survey survey, Context _context) {
        play(survey, 0, _context);
    }

    /**
     * Shows question questionIndex and schedules the next; returning at an out-of-range index is
     * what ends the chain.
     */
    private static void play(final Survey survey, final int questionIndex, final Context context) {

        if (survey.questions.isEmpty() || questionIndex >= survey.questions.size())
            return;

        final SurveyQuestion question = survey.questions.get(questionIndex);

        CFAlertDialog.Builder builder = new CFAlertDialog.Builder(context)
                .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                .setHeaderView(R.layout.dialog_header)
                .setTitle(survey.title)
                .setTextGravity(Gravity.START)
                .setMessage(question.text);

        for (int i = 0; i < question.answers.size(); i++) {

            // Copied into a final local so each button's listener captures its own index.
            final int finalI = i;
            // Neutral answers get the accent colour and DEFAULT style; every other style gets the
            // theme colour and NEGATIVE style.
            builder.addButton(question.answers.get(i).title,
                    -1,
                    question.answers.get(i).style == SurveyQuestionAnswerStyle.neutral ? ResourcesCompat.getColor(context.getResources(), R.color.accentcolor, null) : ResourcesCompat.getColor(context.getResources(), R.color.themecolor, null),
                    question.answers.get(i).style == SurveyQuestionAnswerStyle.neutral ? CFAlertDialog.CFAlertActionStyle.DEFAULT : CFAlertDialog.CFAlertActionStyle.NEGATIVE,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                    (dialog, which) -> {
                        // For the second answer (index 1) of survey sub this gives srvy_sub_ans_2.
                        String key = buildAnalyticsEventIdentifier(finalI, survey);
                        System.out.println("Logging survey answer with key " + key);
                        FirebaseManager.logEvent(key);

                        // The next dialog is built and shown before this one is dismissed; at the
                        // last question the call returns without showing anything.
                        play(survey, questionIndex + 1, context);
                        dialog.dismiss();
                    });
        }

        builder.show();
    }

    private static String buildAnalyticsEventIdentifier(int answerNumber, Survey survey) {
        // answerNumber is zero-based, so the logged number is one higher.
        return "srvy_" + survey.id + "_ans_" + (answerNumber + 1);
    }

    private static void markSurveyAsPlayed(String surveyID, Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SharedPreferenceConstants.surveyPreferences,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

        // An empty stored value splits into one empty entry, so the first save stores a leading
        // comma, e.g. ",cncl"; later saves append, e.g. ",cncl,sub".
        String[] previouslyPlayedSurveys = sharedPreferences.getString(SharedPreferenceConstants.surveyPlayedSurveysValue, "").split(",");
        boolean surveyAlreadyInList = false;
        for (String item : previouslyPlayedSurveys) {
            if (item.equals(surveyID)) {
                surveyAlreadyInList = true;
                break;
            }
        }

        if (!surveyAlreadyInList) {

            StringBuilder previouslyPlayedSurveysString = new StringBuilder();
            for (int i = 0; i < previouslyPlayedSurveys.length; i++) {
                previouslyPlayedSurveysString.append(previouslyPlayedSurveys[i]).append(",");
            }
            previouslyPlayedSurveysString.append(surveyID);
            sharedPreferenceEditor.putString(SharedPreferenceConstants.surveyPlayedSurveysValue, previouslyPlayedSurveysString.toString());
            // commit writes synchronously, so the id is stored before the dialogs appear.
            sharedPreferenceEditor.commit();
        }
    }

    public static boolean userDidPreviouslyPlay(String surveyID, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SharedPreferenceConstants.surveyPreferences,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();

        // Exact match against each comma-separated entry, so an id that is only a prefix of a
        // stored one does not count.
        String[] previouslyPlayedSurveys = sharedPreferences.getString(SharedPreferenceConstants.surveyPlayedSurveysValue, "").split(",");
        boolean surveyAlreadyInList = false;
        for (String item : previouslyPlayedSurveys) {
            if (item.equals(surveyID)) {
                surveyAlreadyInList = true;
                break;
            }
        }
        return surveyAlreadyInList;
    }
}
