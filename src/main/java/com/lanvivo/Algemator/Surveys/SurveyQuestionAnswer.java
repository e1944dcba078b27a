/*
 * One answer choice: the button label and the style that picks its colour.
 */
package com.lanvivo.Algemator.Surveys;

public class SurveyQuestionAnswer {
    public String title;
    public SurveyQuestionAnswerStyle style;

    public SurveyQuestionAnswer(String title, SurveyQuestionAnswerStyle style) {
        this.title = title;
        this.style = style;
    }
}
