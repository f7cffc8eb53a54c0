// Stand-in for the YouTube player's initialization result: this build has no YouTube service.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
