package com.tordazo.lifelinebase;

import com.tordazo.lifelineengine.GameManager;

/**
 * Picks the interface sound (a raw resource loaded by AudioEngine) that fits each game: the
 * Whiteout games have their own clicks and message signal, every other game uses the app's.
 */
public class UiAudioHelper {
    private static final UiAudioHelper instance = new UiAudioHelper();

    public static UiAudioHelper sharedInstance() {
        return instance;
    }

    public int getGameButtonAudio(String game) {
        if (GameManager.WHITEOUT1.equals(game)) {
            return R.raw.wo1_click;
        } else if (GameManager.WHITEOUT2.equals(game)) {
            return R.raw.digital_click;
        }
        return AudioEngine.BUTTON_TAP;
    }

    public int getGamePremiumButtonAudio(String game) {
        return AudioEngine.BUTTON_TAP_PREMIUM;
    }

    public int getIncomingMessage(String game) {
        if (GameManager.WHITEOUT1.equals(game)) {
            return R.raw.wo1_incoming_signal;
        } else if (GameManager.WHITEOUT2.equals(game)) {
            return AudioEngine.MESSAGE_INCOMING_C;
        }
        return AudioEngine.MESSAGE_INCOMING_A;
    }

    /**
     * The tap sound of menu and dialog buttons.
     */
    public int getSettingsAudio(String game) {
        if (GameManager.WHITEOUT1.equals(game)) {
            return R.raw.wo1_type;
        } else if (GameManager.WHITEOUT2.equals(game)) {
            return R.raw.upper_click;
        }
        return R.raw.click;
    }
}
