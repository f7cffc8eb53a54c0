/*
 * A footer row of three icons that each open a fixed web address. It inflates its layout, binds
 * the icons, and on a tap passes that icon's address to the MenuListener, which does the opening.
 * setMenuListener must be called before any icon is tapped, because the click handlers use the
 * listener without a null check.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordazo.lifelinebase.AnswersLogger;
import com.tordazo.lifelinebase.MenuListener;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.Logger;

public class SlideInMenuFooter extends RelativeLayout {
    private final Logger logger = new AnswersLogger();
    private final LayoutInflater mInflater;

    /**
     * Bound by ButterKnife.bind in init; the same ids also carry the click handlers below.
     */
    @BindView(R.id.twitter_icon)            ImageView mTwitterIcon;
    @BindView(R.id.threemg_icon)            ImageView mThreeMGIcon;
    @BindView(R.id.facebook_icon)           ImageView mFacebookIcon;

    private MenuListener menuListener;

    public SlideInMenuFooter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SlideInMenuFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SlideInMenuFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Binding must follow inflation so the icon ids can be found in the inflated layout.
     */
    private void init() {
        mInflater.inflate(R.layout.slide_in_menu_footer, this, true);
        ButterKnife.bind(this);
    }

    public MenuListener getMenuListener() {
        return menuListener;
    }

    /**
     * Needed before the first tap; every click handler calls through this listener.
     */
    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @OnClick(R.id.twitter_icon)
    public void openTwitter(View v) {
        // The tapped view is unused; each handler only forwards its own fixed address.
        menuListener.onOpenURL("https://twitter.com/example_studio");
    }

    @OnClick(R.id.facebook_icon)
    public void openFacebook(View v) {
        menuListener.onOpenURL("https://www.facebook.com/example_studio/");
    }

    @OnClick(R.id.threemg_icon)
    public void open3MGWebsite(View v) {
        menuListener.onOpenURL("https://www.studio.example/games/");
    }

}
