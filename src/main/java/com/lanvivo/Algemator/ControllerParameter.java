/*
 * Holds a concept's two optional controller texts, subtitle and post_subtitle; either may be null.
 */
package com.lanvivo.Algemator;

public class ControllerParameter {
    public String post_subtitle;
    public String subtitle;

    public ControllerParameter(String subtitle, String post_subtitle){
        this.post_subtitle = post_subtitle;
        this.subtitle = subtitle;
    }
}
