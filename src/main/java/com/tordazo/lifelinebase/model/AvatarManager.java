/*
 * Tracks story avatars in two structures: a map keyed by name and a deque used as a stack whose
 * head is the avatar in front. Scene changes edit the stack and then call updateAvatarScene, which
 * re-animates each avatar from head to tail with a z-index that rises by one per step.
 * fadeIntroAvatars and onAvatarFadedIn form a chain that fades in a copy of the stack one avatar
 * at a time and then notifies the GraphicStoryActivity. getAvatarStates writes the display state
 * of each mapped avatar into the engine's "avatar_states" variable.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.tordazo.lifelinebase.GraphicStoryActivity;
import com.tordazo.lifelinebase.bfgActivity;
import com.tordazo.lifelineengine.EngineManager;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarManager
{
    private final HashMap<String, Avatar> avatarMap = new HashMap<>();
    /**
     * push, pop and peekFirst all work at the head, so the first element is the top of the stack.
     */
    final Deque<Avatar> avatarStack = new ArrayDeque<>();
    private boolean initialized = false;
    /**
     * A copy of avatarStack that loses one avatar per fade-in callback, so the intro sequence
     * never changes the live stack.
     */
    private Deque<Avatar> introAvatarStack = new ArrayDeque<>();

    private final bfgActivity activity;

    /**
     * Weak, so the manager does not keep the activity alive; if the activity has been collected,
     * the final notification is dropped.
     */
    private WeakReference<GraphicStoryActivity> graphicStoryRef = null;

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public AvatarManager(bfgActivity activity)
    {
        this.activity = activity;
    }

    public void initializeAvatars(FrameLayout avatarContainer)
    {
        initializeAvatars(avatarContainer, false);
    }


    private void initializeAvatars(FrameLayout avatarContainer, boolean isFirstSequence)
    {
    }

    /**
     * Returns null when the variable is absent or has no entry for the name, because getString
     * throws for a missing key and the exception is caught.
     */
    private String getAvatarState(String lastShownAvatar, Context context)
    {
        String toReturn = null;

        JSONObject avatarStates = null;
        try
        {
            avatarStates = (JSONObject)EngineManager.getInstance(context).getVariable("avatar_states");

            if(avatarStates != null)
            {
                toReturn = avatarStates.getString(lastShownAvatar);
            }
        }
        catch (JSONException e)
        {
            //Do nothing.
        }

        return toReturn;
    }

    public void handleAvatarStyle(String avatarStyle, bfgActivity activity, FrameLayout avatarContainer, boolean isFirstSequence)
    {
    }

    /**
     * Only the map is emptied, and avatarStack keeps its entries.
     */
    public void clearAvatars()
    {
        for(Map.Entry<String, Avatar> entry : avatarMap.entrySet())
        {
            Avatar avatar = entry.getValue();
            if(avatar != null)
            {
                avatar.deallocate();
            }
        }
        avatarMap.clear();
    }


    public void resetAvatars(bfgActivity activity)
    {
        for (Avatar avatar : avatarStack)
        {
            if (avatar != null)
            {
                // During the first sequence, views are removed at once with no fade-out.
                if (activity.isFirstSequence())
                {
                    avatar.removeAvatarView();
                }
                else
                {
                    avatar.fadeOutThenRemove();
                }
            }
        }

        avatarStack.clear();

        updateAvatarScene();
    }

    private void addAvatarToMap(String name, Avatar avatarObject)
    {
        avatarMap.put(name, avatarObject);
    }

    private void removeAvatarFromMap(String name)
    {
        avatarMap.remove(name);
    }

    private void addAvatarToScene(Avatar avatar)
    {
        Avatar current = null;

        if (!avatarStack.isEmpty())
        {
            current = avatarStack.peekFirst();
        }

        // This is an identity check, not equals, so only the very same object counts as already on
        // top.
        if (current == avatar)
        { // Do nothing if the current stack top is the avatar.  They're already in the scene.
            return;
        }

        boolean left = true;

        // Fade out the old avatar to be replaced by the new avatar
        if (current != null)
        {
            // The newcomer takes the side opposite the current top, so speakers alternate sides;
            // with an empty stack the newcomer starts on the left.
            left = !current.isLeft();

            //If we are pushing then we keep it on the avatar stack
            if (!current.isPushed())
            {
                // A pushed avatar stays in the stack beneath the newcomer, and any other current
                // avatar is popped and faded out.
                current = avatarStack.pop();
                current.fadeOutThenRemove();
            }
        }

        // Move the avatar to the top of the stack
        if (avatarStack.contains(avatar))
        {
            // Removing first keeps each avatar in the stack at most once, so re-adding one from
            // lower down moves it to the top instead of duplicating it.
            avatarStack.remove(avatar);
        }

        avatar.setLeft(left);
        avatarStack.push(avatar);

        updateAvatarScene();
    }

    private void push(Avatar avatar)
    {
        avatar.push();
    }

    public void pop(String avatarSpeaker)
    {

        // An unknown speaker gives null, and then only updateAvatarScene runs.
        Avatar avatar = avatarMap.get(avatarSpeaker);

        pop(avatar);
    }

    private void pop(Avatar avatar)
    {
        if (avatar != null)
        {
            avatar.pop();

            if (activity.isFirstSequence())
            {
                avatar.removeAvatarView();
            }
            else
            {
                avatar.fadeOutThenRemove();
            }

            // remove(Object) takes out the first match wherever it sits, not only at the head.
            avatarStack.remove(avatar);
        }

        updateAvatarScene();
    }

    private void updateAvatarScene()
    {
        // The head gets 0 and each deeper avatar one more, so for stack [B, A] B gets 0 and A gets
        // 1. The third argument is true for avatars that have not yet faded in.
        int zIndex = 0;
        for (Avatar avatar : avatarStack)
        {
            if (avatar != null)
            {
                avatar.animateNew(activity.isFirstSequence(), zIndex,
                        !avatar.isFadedIn());
            }
            zIndex++;
        }
    }

    private void fadeInAvatars()
    {
        for (Avatar avatar : avatarStack)
        {
            if (avatar != null)
            {
                avatar.fadeInAvatar(null);
            }
        }
    }

    public void fadeOutAvatars()
    {
        for (Avatar avatar : avatarStack)
        {
            if (avatar != null)
            {
                avatar.fadeOutAvatar();
            }
        }
    }

    public void fadeIntroAvatars(GraphicStoryActivity activity)
    {
        // With nothing to fade, the activity is told at once and no reference is stored.
        if(avatarStack.isEmpty())
        {
            activity.onAvatarsFadeIn();
        }
        else
        {
            graphicStoryRef = new WeakReference<>(activity);
            introAvatarStack = new ArrayDeque<>(avatarStack);

            for (Avatar avatar : introAvatarStack)
            {
                if (avatar != null)
                {
                    // Every avatar is hidden first so that none shows before its turn.
                    avatar.setAlpha(0f);
                }
            }

            // Starts with the head and passes the manager itself, and each onAvatarFadedIn call
            // moves the chain on. For [B, A], B fades first, the next call fades A, and the call
            // after that finds the copy empty and calls onAvatarsFadeIn.
            Avatar avatar = introAvatarStack.pop();
            avatar.fadeInAvatar(this);
        }
    }

    public void onAvatarFadedIn()
    {
        // A callback with no activity reference is logged with a stack trace and otherwise
        // ignored.
        if(graphicStoryRef == null)
        {
            Throwable t = new Throwable();
            Log.e("AvatarManager", "Avatar faded in but no graphic story ref", t);
            t.printStackTrace();
        }
        else
        {
            if (introAvatarStack.isEmpty())
            {
                GraphicStoryActivity activity = graphicStoryRef.get();
                if (activity != null)
                {
                    activity.onAvatarsFadeIn();
                }
            }
            else
            {
                Avatar avatar = introAvatarStack.pop();
                avatar.fadeInAvatar(this);
            }
        }
    }

    public JSONObject getAvatarStates(Context context)
    {
        // Starts from the stored states, so names missing from avatarMap keep their saved values
        // while mapped avatars overwrite theirs.
        JSONObject toReturn = (JSONObject)EngineManager.getInstance(context).getVariable("avatar_states");
        if(toReturn == null)
        {
            toReturn = new JSONObject();
        }

        try
        {
            for(Map.Entry<String, Avatar> entry : avatarMap.entrySet())
            {
                Avatar avatar = entry.getValue();
                if(avatar != null)
                {
                    toReturn.put(avatar.getName(), avatar.getDisplayState());
                }
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the remaining avatars are skipped and the partly filled object is
            // still returned.
            e.printStackTrace();
        }

        return toReturn;
    }

}
