/*
 * Click handler for the FTUE reset control. It plays the current game's button sound, then calls
 * AccountMenu.resetFtue, which sends the server request and reports the result in a dialog.
 */
package com.tordazo.lifelinebase.dialogs;

import android.view.View;

import com.tordazo.lifelinebase.AudioEngine;
import com.tordazo.lifelinebase.UiAudioHelper;
import com.tordazo.lifelineengine.GameManager;

class ResetFtueClickListener implements View.OnClickListener {

    final AccountMenu accountMenu;

    ResetFtueClickListener(AccountMenu accountMenu) {
        this.accountMenu = accountMenu;
    }

    @Override
    public void onClick(View view) {
        AudioEngine.playSoundHelper(UiAudioHelper.sharedInstance().getGameButtonAudio(GameManager.getInstance().getGame()), null);
        accountMenu.resetFtue();
    }
}
