/*
 * Timer task that advances the main menu pager by one page, wrapping to the first, and does
 * nothing once the menu has been collected.
 */
package com.tordazo.lifelinebase.utils;

import com.tordazo.lifelinebase.MainMenu;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class MainMenuRemindTask extends TimerTask {

    private final WeakReference<MainMenu> mainMenu;

    public MainMenuRemindTask(WeakReference<MainMenu> mainMenu){
        this.mainMenu = mainMenu;
    }

    @Override
    public void run() {
        MainMenu menu = mainMenu.get();
        if (menu != null) {
            // The task runs on the Timer's background thread, so the pager update is posted to the
            // UI thread and the weak reference is read again there.
            menu.runOnUiThread(new Runnable() {
                public void run() {
                    MainMenu menu = mainMenu.get();
                    if (menu != null) {
                        // Example: with 3 resources, index 2 goes to (2+1)%3 = 0.
                        menu.getmViewPager().setCurrentItem((menu.getmViewPager().getCurrentItem() + 1) % menu.getmResources().size(), true);
                    }
                }
            });
        }
    }
}
