/*
 * Wraps the list of every survey parsed from the resource file.
 */
package com.lanvivo.Algemator.Surveys;

import java.util.ArrayList;

public class SurveyLibrary {
    public ArrayList<Survey> surveys;

    public SurveyLibrary(ArrayList<Survey> surveys) {
        this.surveys = surveys;

    }
}
