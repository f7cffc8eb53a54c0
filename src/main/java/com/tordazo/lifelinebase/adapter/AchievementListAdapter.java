/*
 * Feeds an ExpandableListView with achievement groups, each holding a list of child descriptions.
 * Group rows show the title, rotate an expand icon and drive a Lottie animation. Each row's
 * animation view is stored on its item, and items flagged to animate are played after a delay that
 * grows with their group position, which staggers them down the list. No list is created in the
 * constructor, so setAchievementList has to be called before the view asks for counts or rows.
 */
package com.tordazo.lifelinebase.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelinebase.model.AchievementItem;
import com.tordazo.lifelinebase.model.AchievementItemChild;

import java.util.List;

public class AchievementListAdapter extends BaseExpandableListAdapter {

    /**
     * Milliseconds of delay per group position: group 0 plays at once, and group 3 plays after 3 *
     * 500 = 1500 ms.
     */
    public static final int DELAY_PER_CHILD = 500;
    private final Context context;
    /**
     * Every count and lookup reads this list directly, so it must be set before the adapter is
     * attached to a list view.
     */
    private List<AchievementItem> achievementList;

    public AchievementListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return this.achievementList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.achievementList.get(groupPosition).getChildItemList()
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.achievementList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.achievementList.get(groupPosition).getChildItemList()
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so an id names a slot, not a
        // particular achievement.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        final AchievementItem item = (AchievementItem) getGroup(groupPosition);
        // Inflates only when no recycled row is passed in. If inflation fails, the error is
        // printed and convertView stays null, and the null checks below and in updateItemUI skip
        // it.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                convertView = inf.inflate(R.layout.achievement_item, parent, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (convertView != null) {
            TextView text = (TextView) convertView
                    .findViewById(R.id.achievement_title);
            text.setText(item.getTitle());
        }

        // Runs on every bind, including recycled rows, so the icon rotation and animation progress
        // are set again for the current item.
        updateItemUI(convertView, isExpanded, item, groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final AchievementItemChild item = (AchievementItemChild) getChild(
                groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.achievement_item_child, parent, false);
        }

        TextView text = (TextView) convertView
                .findViewById(R.id.achievement_child_description);
        text.setText(item.getDescription());


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public List<AchievementItem> getAchievementList() {
        return achievementList;
    }

    /**
     * Replaces the list without a notify call, so the caller must call notifyDataSetChanged for
     * the view to show the new data.
     */
    public void setAchievementList(List<AchievementItem> achievementList) {
        this.achievementList = achievementList;
    }

    private void updateItemUI(View view, boolean isExpanded, AchievementItem item, int groupPosition) {
        if (view != null) {
            ImageView itemBackground = (ImageView) view.findViewById(R.id.achievement_item_expand_icon);
            if (!isExpanded) {
                itemBackground.setRotation(0);
            } else {
                itemBackground.setRotation(90f);
            }
            LottieAnimationView lottie = (LottieAnimationView) view.findViewById(R.id.lottie_anim_view);
            // The item keeps the animation view it was last bound to; animateView plays the
            // animation on that view when its delay ends.
            item.setLottie(lottie);
            // Order matters here. A pending animation comes first. Otherwise, an achieved item
            // that is no longer new shows its finished frame at progress 1. Every other case,
            // whether new or not achieved, starts at progress 0.
            if(item.isShouldAnimate()){
                animateView(item, groupPosition);
            } else if (item.isAchieved() && !item.isNew()) {
                lottie.setProgress(1.0f);
            } else if (item.isNew()) {
                lottie.setProgress(0);
            } else {
                lottie.setProgress(0);
            }

        }
    }

    private void animateView(final AchievementItem item, int pos) {
        // Posted to the main looper so the animation and the flag changes run on the UI thread.
        // For example, pos 2 starts the animation 1000 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                item.getLottie().playAnimation();
                // Clearing both flags means the next bind of an achieved item takes the
                // finished-frame branch and shows progress 1 instead of playing again.
                item.setShouldAnimate(false);
                item.setNew(false);
            }
        }, (DELAY_PER_CHILD * pos));
    }
}
