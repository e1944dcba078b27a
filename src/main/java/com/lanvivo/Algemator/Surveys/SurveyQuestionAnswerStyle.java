/*
 * Neutral answers get accent-coloured default buttons; positive ones get theme-coloured negative
 * buttons.
 */
package com.lanvivo.Algemator.Surveys;

public enum SurveyQuestionAnswerStyle
{
    positive,
    neutral
}
