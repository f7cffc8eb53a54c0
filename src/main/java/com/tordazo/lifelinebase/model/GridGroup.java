package com.tordazo.lifelinebase.model;

import android.support.v7.widget.StaggeredGridLayoutManager;

import java.util.List;

/**
 * The items of the grid/ reply that share a group_title. A CAROUSEL group becomes the pager; a
 * ROW group scrolls sideways with group_data rows; a GRID group runs downwards with group_data
 * columns.
 */
public class GridGroup {
    public enum Type {
        CAROUSEL, ROW, GRID
    }

    private final List<GridItem> gridItems;
    private final String title;
    private final Type type;
    private final String data;

    public GridGroup(List<GridItem> gridItems, String title, Type type, String data) {
        this.gridItems = gridItems;
        this.title = title;
        this.type = type;
        this.data = data;
    }

    /**
     * "carousel" and "grid" (any case) give their types; anything else gives ROW.
     */
    public static Type getTypeFromString(String type) {
        if ("carousel".equalsIgnoreCase(type)) {
            return Type.CAROUSEL;
        }
        return "grid".equalsIgnoreCase(type) ? Type.GRID : Type.ROW;
    }

    public String getTitle() { return title; }

    public List<GridItem> getGridItems() { return gridItems; }

    public Type getType() { return type; }

    /**
     * Rows of a ROW group or columns of a GRID group: group_data as a number, or, when it is not
     * one, the largest item height (ROW) or width (GRID). Never less than 1.
     */
    public int getSpanSize() {
        try {
            return Math.max(1, Integer.parseInt(data.trim()));
        } catch (Exception e) {
            int span = 1;
            for (GridItem item : gridItems) {
                span = Math.max(span, type == Type.GRID ? item.getWidth() : item.getHeight());
            }
            return span;
        }
    }

    /**
     * The StaggeredGridLayoutManager orientation for the group.
     */
    public int getStaggeredListType() {
        return type == Type.GRID ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL;
    }
}
