/*
 * Holds the data and display flags for one cell of the daily login grid: the reward amounts for a
 * day, its collect state and, for connector cells, direction and highlighting. All fields default
 * to zero or false, and the view holder reads them through the getters to choose images and
 * animations.
 */
package com.tordazo.lifelinebase.model;

public class DailyLoginItem {
    int day = 0;
    int coins = 0;
    int crystals = 0;
    boolean isReadyToCollect = false;
    boolean isCollected = false;
    boolean isArrow = false;
    boolean isBlank = false;
    boolean flippedHorizontal = false;
    boolean isActive = false;
    boolean isVertical = false;

    public DailyLoginItem() {
    }

    public DailyLoginItem(int day, int coins, int crystals) {
        this.day = day;
        this.coins = coins;
        this.crystals = crystals;
    }

    /**
     * Builds a connector cell, where day, coins and crystals stay 0, so isSpecial returns false
     * for it.
     */
    public DailyLoginItem(boolean isArrow) {
        this.isArrow = isArrow;
    }

    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }

    public int getCoins() { return coins; }
    public void setCoins(int coins) { this.coins = coins; }

    public int getCrystals() { return crystals; }
    public void setCrystals(int crystals) { this.crystals = crystals; }

    public boolean isArrow() { return isArrow; }
    public void setArrow(boolean arrow) { isArrow = arrow; }

    public boolean isBlank() { return isBlank; }
    public void setBlank(boolean blank) { isBlank = blank; }

    public boolean isFlippedHorizontal() { return flippedHorizontal; }
    public void setFlippedHorizontal(boolean flippedHorizontal) { this.flippedHorizontal = flippedHorizontal; }

    public boolean isReadyToCollect() { return isReadyToCollect; }
    public void setReadyToCollect(boolean readyToCollect) { isReadyToCollect = readyToCollect; }

    public boolean isCollected() { return isCollected; }
    public void setCollected(boolean collected) { isCollected = collected; }

    public boolean isActive() { return isActive; }
    public void setActive(boolean active) { isActive = active;}

    public boolean isVertical() { return isVertical; }
    public void setVertical(boolean vertical) { isVertical = vertical; }

    /**
     * Only a day value of exactly 6 counts as special. An item built with day 6 gets the special
     * box images, background and animation, while day 5, for example, gets the regular ones.
     */
    public boolean isSpecial() { return day  == 6; }
}
