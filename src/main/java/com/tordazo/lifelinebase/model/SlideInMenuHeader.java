/*
 * A header strip that inflates its layout and fills a LinearLayout with four ItemMenuHeader
 * entries, each holding a MenuAction. Three actions start a game chosen by a GameManager id, and
 * one opens a web game by its address. Entries get the MenuListener known when init runs, so only
 * the constructor that takes a listener has one at that point. The other constructors leave it
 * null until setMenuListener rebuilds every entry's action with the new listener. Touches on the
 * header itself are consumed.
 */
package com.tordazo.lifelinebase.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordazo.lifelinebase.MenuAction;
import com.tordazo.lifelinebase.MenuListener;
import com.tordazo.lifelinebase.R;
import com.tordazo.lifelineengine.GameManager;

public class SlideInMenuHeader extends RelativeLayout {
    private final LayoutInflater mInflater;

    private MenuListener    menuListener;
    /**
     * Kept because init builds each entry with this context.
     */
    private Context context;

    @BindView(R.id.menu_header_layout)      LinearLayout headerContainer;

    /**
     * The listener is stored before init, so every entry and action is built with it.
     */
    public SlideInMenuHeader(Context context, MenuListener listener) {
        super(context);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.menuListener = listener;
        init();
    }

    public SlideInMenuHeader(Context context, AttributeSet attrs, int defStyle) {
        // menuListener is not known here, so init() builds the entries without one until
        // setMenuListener hands it on.
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        init();
    }

    /**
     * Like the three-argument form, this leaves menuListener null until setMenuListener is called.
     */
    public SlideInMenuHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        this.context = context;
        init();
    }

    /**
     * The order of the addView calls sets the order the entries appear in the container.
     */
    private void init() {
        mInflater.inflate(R.layout.slide_in_menu_header, this, true);
        ButterKnife.bind(this);

        ItemMenuHeader storyHeader = new ItemMenuHeader(context);
        // The MenuAction takes the listener when it is built, so here it gets whatever
        // menuListener holds at this point, which may be null.
        MenuAction storyAction = new MenuAction(MenuAction.actionType.playGame, GameManager.WHITEOUT2_1, R.drawable.avatar_whiteout2_chapter1, menuListener);
        storyHeader.setMenuListener(menuListener);
        storyHeader.setHeaderText("Whiteout 2 Chap 1");
        storyHeader.setMenuAction(storyAction);
        headerContainer.addView(storyHeader);

        ItemMenuHeader whiteoutHeader = new ItemMenuHeader(context);
        MenuAction whiteoutAction = new MenuAction(MenuAction.actionType.playGame, GameManager.WHITEOUT1_1, R.drawable.avatar_whiteout1, menuListener);
        whiteoutHeader.setMenuListener(menuListener);
        whiteoutHeader.setHeaderText("Whiteout");
        whiteoutHeader.setMenuAction(whiteoutAction);
        headerContainer.addView(whiteoutHeader);

        ItemMenuHeader whiteout4Header = new ItemMenuHeader(context);
        MenuAction whiteout4Action = new MenuAction(MenuAction.actionType.playGame, GameManager.SILENT_NIGHT, R.drawable.avatar_silent_night, menuListener);
        whiteout4Header.setMenuListener(menuListener);
        whiteout4Header.setHeaderText("Silent Night");
        whiteout4Header.setMenuAction(whiteout4Action);
        headerContainer.addView(whiteout4Header);

        ItemMenuHeader battleHeader = new ItemMenuHeader(context);
        // This action carries a web address as its data rather than a game id.
        MenuAction battleAction = new MenuAction(MenuAction.actionType.playWebGame, "http://www.studio.example/arcade/web-game/", R.drawable.avatar_jump, menuListener);
        battleHeader.setMenuListener(menuListener);
        battleHeader.setHeaderText("Lifeline Jump");
        battleHeader.setMenuAction(battleAction);
        headerContainer.addView(battleHeader);

    }

    public MenuListener getMenuListener() { return menuListener; }

    /**
     * Hands the listener on to the entries built in init() and to their actions.
     */
    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
        // Every child is cast to ItemMenuHeader, so any other view added to the container would
        // throw here. Each action is rebuilt with the same type, data and resource id because the
        // listener is only set when an action is built.
        for (int i = 0; i < headerContainer.getChildCount(); i++) {
            ItemMenuHeader header = (ItemMenuHeader) headerContainer.getChildAt(i);
            MenuAction action = header.getMenuAction();
            header.setMenuListener(menuListener);
            header.setMenuAction(new MenuAction(action.getActionType(), action.getData(), action.getResourceID(), menuListener));
        }
    }

    /**
     * Returning true consumes every touch that reaches the header itself, so it does not pass on
     * to the parent; each one is logged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("SlideInMenuHeader", "On Touch Event");
        return true;
    }

}
