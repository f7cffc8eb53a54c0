/*
 * Describes one avatar's look as a name, expression and outfit, plus display flags that all start
 * false except inScene, which starts true. The first constructor parses the colon-joined form that
 * getDisplayState writes out.
 */
package com.tordazo.lifelinebase.model;

public class AvatarData
{
    private String name = null;
    private String expression = null;
    private String outfit = null;

    private boolean isHidden = false;
    private boolean pushed = false;
    private boolean initialized = false;
    private boolean inScene = true;
    private boolean isFadedIn = false;
    private boolean blinkNotFound = false;

    private boolean isFullBodyExpression = false;

    public AvatarData(String style)  {

        // Parts after the third are ignored. "hero:happy:coat" fills all three fields and "hero"
        // sets only name. Because split drops trailing empty parts, "hero::" also sets only name,
        // while "hero::coat" sets expression to "" and outfit to "coat". A null style throws.
        String[] pieces = style.split(":");
        name = pieces[0];
        if(pieces.length >= 2)
        {
            expression = pieces[1];
        }

        if(pieces.length >= 3)
        {
            outfit = pieces[2];
        }
    }

    /**
     * This constructor leaves outfit null.
     */
    public AvatarData(String imageName, String expression)
    {
        this.name = imageName;
        this.expression = expression;

    }

    public AvatarData(String imageName, String expression, String outfit)
    {
        this.name = imageName;
        this.expression = expression;
        this.outfit = outfit;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public String getOutfit()
    {
        return outfit;
    }

    public void setOutfit(String outfit)
    {
        this.outfit = outfit;
    }

    public boolean isHidden()
    {
        return isHidden;
    }

    public void setHidden(boolean hidden)
    {
        isHidden = hidden;
    }

    public boolean isPushed()
    {
        return pushed;
    }

    public void setPushed(boolean pushed)
    {
        this.pushed = pushed;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public boolean isInScene()
    {
        return inScene;
    }

    public void setInScene(boolean inScene)
    {
        this.inScene = inScene;
    }

    public boolean isFadedIn()
    {
        return isFadedIn;
    }

    public void setFadedIn(boolean fadedIn)
    {
        isFadedIn = fadedIn;
    }

    public boolean isBlinkNotFound()
    {
        return blinkNotFound;
    }

    public void setBlinkNotFound(boolean blinkNotFound)
    {
        this.blinkNotFound = blinkNotFound;
    }

    public boolean isFullBodyExpression()
    {
        return isFullBodyExpression;
    }

    public void setFullBodyExpression(boolean fullBodyExpression)
    {
        isFullBodyExpression = fullBodyExpression;
    }

    /**
     * Null fields are written as the text "null": name "hero" with no expression or outfit gives
     * "hero:null:null".
     */
    public String getDisplayState()
    {
        String displayState = this.name;
        displayState += ":" + this.expression;
        displayState += ":" + this.outfit;
        return displayState;
    }
}
