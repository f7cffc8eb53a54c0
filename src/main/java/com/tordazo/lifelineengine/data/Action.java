package com.tordazo.lifelineengine.data;

/**
 * One answer of a choice. The identifier is the waypoint the answer leads to; shorter is the
 * button label and full the text shown once chosen. A '*' in the label marks a premium answer.
 */
public class Action {
    public String title;
    public String identifier;
    public String full;
    public String shorter;
    public boolean foreground;
    public boolean destructive;

    public Action(String title, String identifier) {
        this.title = title;
        this.identifier = identifier;
        this.full = title;
        this.shorter = title;
    }

    /**
     * Bus event: the data a loading screen waits for has arrived.
     */
    public static class DataLoaded {
    }
}
