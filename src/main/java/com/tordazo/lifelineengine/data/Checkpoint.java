/*
 * Value holder pairing a node key with a title; equals and hashCode are both built from those two
 * fields, so checkpoints can serve as set members or map keys, and a null field matches only null.
 */
package com.tordazo.lifelineengine.data;

public class Checkpoint {
    public String node;
    public String title;

    public Checkpoint(String node, String title) {
        this.node = node;
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && Checkpoint.class.isAssignableFrom(obj.getClass())){
            Checkpoint other = (Checkpoint) obj;
            result = (node == null ? other.node == null : this.node.equals(other.node))
               && (title == null ? other.title == null : title.equals(other.title));
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = node == null ? 0 : node.hashCode();
        result = 31 * result + (title == null ? 0 : title.hashCode());
        return result;
    }
}
