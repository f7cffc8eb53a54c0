/*
 * Holds one menu tile. Width, height, data, type and action are fixed by the constructor, while
 * every display, placement and purchase field starts at a default and is filled in later through
 * its setter. GridGroup reads the sizes to pick its span count, and GridMenuItem reads the rest to
 * size, draw, badge and run the tile.
 */
package com.tordazo.lifelinebase.model;

import com.tordazo.lifelinebase.MenuAction;

/**
 * One tile of a menu grid. Width and height are in grid cells; with dynamic sizing the tile takes
 * that many cells, otherwise its shape comes from the type (SQUARE or the wider RECT). Row, column,
 * menu and group only describe where the tile sits, for the tap metrics.
 */
public class GridItem {
    public enum Type {
        /**
         * GridMenuItem makes a RECT tile half as tall as it is wide, and a SQUARE tile as tall as
         * it is wide.
         */
        SQUARE, RECT
    }

    private final int width;
    /**
     * Cell counts. GridMenuItem treats any value below 1 as one cell, and GridGroup takes the
     * largest width (GRID) or height (ROW) as its span when group_data is not a number.
     */
    private final int height;
    private final String data;
    private final Type type;
    /**
     * May be null, and a tap on the tile then does nothing.
     */
    private final MenuAction action;

    private String imageURL = null;
    /**
     * With no resource and no imageURL, the tile shows the square placeholder.
     */
    private int imageResource = -1;
    private String title = null;
    private String titleOverlay = null;
    private String description = null;
    private boolean dynamicSizing = false;
    /**
     * Checked before dynamicSizing, so a span-width tile ignores its cell counts.
     */
    private boolean useSpanWidth = false;
    /**
     * Multiplies the cell after the screen width is divided by 3 in integers: a 1080 px screen
     * with scale 1.5 gives 360 * 1.5 = 540 px.
     */
    private float itemScale = 1f;
    private int row = 0;
    private int column = 0;
    private String menu = null;
    private String group = null;
    private boolean purchasable = false;
    /**
     * A purchasable tile with cost 0 reads FREE and shows no currency icon.
     */
    private int cost = 0;
    /**
     * When newChapter is also set, the new-chapter badge is shown instead.
     */
    private boolean isNew = false;
    private boolean newChapter = false;
    private int chapterID = -1;

    public GridItem(int width, int height, String data, Type type, MenuAction action) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.type = type;
        this.action = action;
    }

    /**
     * "rect" gives RECT; anything else, including null, gives SQUARE.
     */
    public static Type getTypeFromString(String type) {
        return "rect".equalsIgnoreCase(type) ? Type.RECT : Type.SQUARE;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getData() { return data; }
    public Type getType() { return type; }
    public MenuAction getAction() { return action; }

    public String getImageURL() { return imageURL; }
    public void setImageURL(String imageURL) { this.imageURL = imageURL; }

    /** -1 when the image comes from imageURL. */
    public int getImageResource() { return imageResource; }
    public void setImageResource(int imageResource) { this.imageResource = imageResource; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getTitleOverlay() { return titleOverlay; }
    public void setTitleOverlay(String titleOverlay) { this.titleOverlay = titleOverlay; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public boolean isDynamicSizing() { return dynamicSizing; }
    public void setDynamicSizing(boolean dynamicSizing) { this.dynamicSizing = dynamicSizing; }

    public boolean isUseSpanWidth() { return useSpanWidth; }
    public void setUseSpanWidth(boolean useSpanWidth) { this.useSpanWidth = useSpanWidth; }

    public float getItemScale() { return itemScale; }
    public void setItemScale(float itemScale) { this.itemScale = itemScale; }

    public int getRow() { return row; }
    public void setRow(int row) { this.row = row; }

    public int getColumn() { return column; }
    public void setColumn(int column) { this.column = column; }

    public String getMenu() { return menu; }
    public void setMenu(String menu) { this.menu = menu; }

    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }

    public boolean isPurchasable() { return purchasable; }
    public void setPurchasable(boolean purchasable) { this.purchasable = purchasable; }

    public int getCost() { return cost; }
    public void setCost(int cost) { this.cost = cost; }

    public boolean isNew() { return isNew; }
    public void setNew(boolean isNew) { this.isNew = isNew; }

    public boolean isNewChapter() { return newChapter; }
    public void setNewChapter(boolean newChapter) { this.newChapter = newChapter; }

    public int getChapterID() { return chapterID; }
    public void setChapterID(int chapterID) { this.chapterID = chapterID; }
}
