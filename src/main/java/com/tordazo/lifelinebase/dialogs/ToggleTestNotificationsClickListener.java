/*
 * Click handler that plays the button sound, flips the debug test-notifications flag, then
 * refreshes the account menu label. The label then reads seconds or hours to match the new value.
 */
package com.tordazo.lifelinebase.dialogs;

import android.view.View;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.utils.DebugUtil;
import com.tordazo.lifelineengine.GameManager;

class ToggleTestNotificationsClickListener implements View.OnClickListener {

    final AccountMenu accountMenu;

    ToggleTestNotificationsClickListener(AccountMenu accountMenu) {
        this.accountMenu = accountMenu;
    }

    @Override
    public void onClick(View view) {
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        DebugUtil.toggleTestNotifications();
        accountMenu.updateNotificationTestingText();
    }
}
