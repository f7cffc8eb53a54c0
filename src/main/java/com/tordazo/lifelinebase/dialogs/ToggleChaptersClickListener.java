/*
 * Click handler that plays the button sound, flips the debug chapters-unlocked flag, then
 * refreshes the account menu label. The refresh must come after the toggle so the label reflects
 * the new flag value.
 */
package com.tordazo.lifelinebase.dialogs;

import android.view.View;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelinebase.utils.DebugUtil;
import com.tordazo.lifelineengine.GameManager;

class ToggleChaptersClickListener implements View.OnClickListener {

    final AccountMenu accountMenu;

    ToggleChaptersClickListener(AccountMenu accountMenu) {
        this.accountMenu = accountMenu;
    }

    @Override
    public void onClick(View view) {
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        DebugUtil.toggleChaptersUnlocked();
        accountMenu.updateUnlockChaptersText();
    }
}
