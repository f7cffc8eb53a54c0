/*
 * Restarts the main menu's auto-advance timer each time a page is selected, so a manual swipe
 * postpones the next automatic move by a full interval.
 */
package com.tordazo.lifelinebase.utils;

import android.support.v4.view.ViewPager;

import com.tordazo.lifelinebase.MainMenu;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class MainMenuPageListener implements ViewPager.OnPageChangeListener {

    private final WeakReference<MainMenu> mainMenu;
    private final int seconds;

    public MainMenuPageListener(WeakReference<MainMenu> mainMenu, int seconds) {
        this.mainMenu = mainMenu;
        this.seconds = seconds;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) { }

    @Override
    public void onPageSelected(int i) {
        MainMenu menu = mainMenu.get();
        if (menu != null) {
            // The old timer is cancelled before it is replaced, so only one MainMenuRemindTask
            // keeps firing.
            if (menu.getTimer() != null) {
                menu.getTimer().cancel();
            }

            Timer newTimer = new Timer();
            menu.setTimer(newTimer);

            try {
                // Delay and period are both seconds×1000 ms. With seconds 5, the first advance
                // comes 5000 ms after selection, then every 5000 ms. A value of zero or below
                // makes scheduling throw, which is caught and leaves an idle timer.
                newTimer.scheduleAtFixedRate(new MainMenuRemindTask(mainMenu), seconds*1000, seconds*1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) { }
}
