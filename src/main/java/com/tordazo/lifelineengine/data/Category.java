package com.tordazo.lifelineengine.data;

/**
 * A choice: its identifier and its answers, in button order.
 */
public class Category {
    public String identifier;
    public Action[] array;

    public Category(String identifier, Action[] array) {
        this.identifier = identifier;
        this.array = array;
    }

    public Action getActionOne() {
        return array[0];
    }

    public Action getActionTwo() {
        return array[1];
    }

    public Action getActionThree() {
        return array[2];
    }

    public Action getActionFour() {
        return array[3];
    }
}
