/*
 * Plain data for one calculation entry as ContentParser builds it from the bundled JSON. It holds
 * the display texts, a lookup key, search terms, a controller reference and one KeyboardParameters
 * per input field. It also holds images, optional controller texts, optional subcalculations and
 * instructional video and article references. All fields are public and mutable, with no checks.
 */
package com.lanvivo.Algemator;

import algebra.Suggestion;

import java.util.ArrayList;

public class Concept{
    public String title;
    public String description;
    public String controller;

    public String key;
    public String[] search;

    public ControllerParameter cparameter;
    public ArrayList<KeyboardParameters> keyboardParameters;
    public ArrayList<String> imageCollection;
    public ArrayList<Suggestion.KeyValue> subcalculations;
    public String instructionalYoutubeVideoID;
    public ArrayList<String> instructionalArticles;

    /**
     * When filled by ContentParser, subcalculations and cparameter are null when absent, while
     * imageCollection and instructionalArticles are empty lists and the video ID is "".
     */
    public Concept(String title, String key, String description, String[] search, String controller, ArrayList<KeyboardParameters> keyboardParameters, ArrayList<String> imageCollection, ControllerParameter cparameter, ArrayList<Suggestion.KeyValue> subcalculations, String instructionalYoutubeVideoID, ArrayList<String> instructionalArticles){
        this.title = title;
        this.key = key;
        this.description = description;
        this.search = search;
        this.controller = controller;

        this.keyboardParameters = keyboardParameters;
        this.imageCollection = imageCollection;
        this.cparameter = cparameter;
        this.subcalculations = subcalculations;
        this.instructionalYoutubeVideoID = instructionalYoutubeVideoID;
        this.instructionalArticles = instructionalArticles;
    }
}
