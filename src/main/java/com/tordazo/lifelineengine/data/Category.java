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
        return action(0);
    }

    public Action getActionTwo() {
        return action(1);
    }

    public Action getActionThree() {
        return action(2);
    }

    public Action getActionFour() {
        return action(3);
    }

    /**
     * The answer at that index, or null when the choice has fewer answers.
     */
    private Action action(int index) {
        return index < array.length ? array[index] : null;
    }
}
