/*
 * Click handler for the timed-bonus reset control. It plays the current game's button sound, then
 * calls AccountMenu.resetTimedBonus, which sends the player's reset request and shows the outcome
 * in a dialog.
 */
package com.tordazo.lifelinebase.dialogs;

import android.view.View;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelineengine.GameManager;

class ResetTimedBonusClickListener implements View.OnClickListener {

    final AccountMenu accountMenu;

    ResetTimedBonusClickListener(AccountMenu accountMenu) {
        this.accountMenu = accountMenu;
    }

    @Override
    public void onClick(View view) {
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        accountMenu.resetTimedBonus();
    }
}
