/*
 * Holds one achievement's title, description and achieved flag along with display state: a list of
 * child items, the isNew and shouldAnimate flags and a Lottie animation view. Every field is read
 * and written through plain getters and setters that do no checks.
 */
package com.tordazo.lifelinebase.model;

import com.airbnb.lottie.LottieAnimationView;

import java.util.List;

public class AchievementItem
{
    private String title;
    private String description;
    private boolean achieved;
    /**
     * Null until setChildrenList is called, and getChildItemList returns this same field under a
     * different name.
     */
    private List<AchievementItemChild> childrenList;
    /**
     * False until set, like shouldAnimate, because the constructor sets only title, description
     * and achieved.
     */
    private boolean isNew;
    private boolean shouldAnimate;
    /**
     * Holds the view itself, so the item keeps that view reachable for as long as the item lives.
     */
    private LottieAnimationView lottie = null;

    public AchievementItem(String title, String description, boolean achieved)
    {
        this.title = title;
        this.description = description;
        this.achieved = achieved;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<AchievementItemChild> getChildItemList()
    {
        return childrenList;
    }

    public void setChildrenList(List<AchievementItemChild> childrenList)
    {
        this.childrenList = childrenList;
    }

    public boolean isAchieved()
    {
        return achieved;
    }

    public void setAchieved(boolean achieved)
    {
        this.achieved = achieved;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean aNew)
    {
        isNew = aNew;
    }

    public LottieAnimationView getLottie()
    {
        return lottie;
    }

    public void setLottie(LottieAnimationView lottie)
    {
        this.lottie = lottie;
    }

    public boolean isShouldAnimate()
    {
        return shouldAnimate;
    }

    public void setShouldAnimate(boolean shouldAnimate)
    {
        this.shouldAnimate = shouldAnimate;
    }
}
