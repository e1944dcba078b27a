/*
 * Holds one question's text and its answer choices, in the order their buttons are added.
 */
package com.lanvivo.Algemator.Surveys;

import java.util.ArrayList;

public class SurveyQuestion {
    public String text;
    public ArrayList<SurveyQuestionAnswer> answers;

    public SurveyQuestion(String text, ArrayList<SurveyQuestionAnswer> answers) {
        this.text = text;
        this.answers = answers;
    }
}
