package com.tordazo.lifelinebase.model;

/**
 * One expandable line under an AchievementItem in the chapter summary.
 */
public class AchievementItemChild
{
    private final String description;

    public AchievementItemChild(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
}
