/*
 * Plain data for one topic: names, identifiers, an image resource and a type, plus the concepts
 * that TaskController's onCreate searches by key. Filter is a yes-or-no test over topics.
 */
package com.lanvivo.Algemator;

import java.util.ArrayList;

public class Topic {

    public interface Filter {
        public boolean topicIsCompliant(Topic topic);
    }

    public String name, identifier, productIdentifier, type;
    public int image;
    public ArrayList<Concept> concepts;

    public Topic(String name, String identifier, int image, String productIdentifier, String type, ArrayList<Concept> concepts) {
        this.name = name;
        this.identifier = identifier;
        this.image = image;
        this.productIdentifier = productIdentifier;
        this.concepts = concepts;
        this.type = type;
    }

}
