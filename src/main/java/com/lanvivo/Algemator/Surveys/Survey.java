/*
 * Holds one survey parsed from the raw resource: its id, title, and ordered list of questions.
 */
package com.lanvivo.Algemator.Surveys;

import java.util.ArrayList;

public class Survey {
    public String id;
    public String title;
    public ArrayList<SurveyQuestion> questions;

    public Survey(String id, String title, ArrayList<SurveyQuestion> questions) {
        this.id = id;
        this.title = title;
        this.questions = questions;
    }
}
