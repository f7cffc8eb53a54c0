/*
 * Plays the app's audio: short effects through a SoundPool filled when the engine is built, and
 * looping music through two MediaPlayers, one for waypoint tracks and one for the theme/default
 * pair. A single instance, made on the first call with a context, owns all of it. Callers pass a
 * track name, which is looked up in a static name-to-id table, and the chosen name is stored under
 * "current_music" in PlayerSettings. A track change runs on an AsyncTask that steps the old
 * player's volume down, releases it, then builds a new player and steps it up. The pausePoint
 * field links pauseMusic and stopMusic to a later playMusic resume.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.PlayerSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Reached only through sharedInstance, since the constructor is private; the music and sound
 * toggles are static because they only read and write PlayerSettings.
 */
public class AudioEngine {

    /**
     * Public ids for playSound and playSoundHelper; every id in this group is loaded into the
     * sound pool by the constructor, and playSound ignores any id that was not.
     */
    public static final int SETTINGS_OPEN = R.raw.menuopen;
    public static final int SETTINGS_CLOSE = R.raw.menuclose;
    public static final int BUTTON_TAP = R.raw.button_tap;
    public static final int BUTTON_TAP_PREMIUM = R.raw.button_tap_premium;
    private static final int CURRENCY_PURCHASE_1 = R.raw.currency_purchase1;
    private static final int CURRENCY_PURCHASE_2 = R.raw.currency_purchase2;
    private static final int MYSTERY_BOX = R.raw.mystery_box;
    public static final int MESSAGE_INCOMING_A = R.raw.messageincoming;
    public static final int MESSAGE_INCOMING_C = R.raw.messageoutgoing;

    /**
     * Music ids are never played directly by callers; they are reached through the names mapped in
     * mMusicWaypoints.
     */
    private static final int DEFAULT_MUSIC = R.raw.llu_background_norman_fairbanks_compressed;
    private static final int THEME_MUSIC = R.raw.llu_theme_fairbanks_compressed;
    private static final int INFINITUM = R.raw.infinitum;
    private static final int SINGULARITY = R.raw.singularity;
    private static final int ONEWITHNOTHING = R.raw.onewithnothing;

    private static final int WO2_01 = R.raw.wo2_01;
    private static final int WO2_03 = R.raw.wo2_03;
    private static final int WO2_05 = R.raw.wo2_05;
    private static final int WO_02 = R.raw.wo_02;

    //Silent night background music
    private static final int SN_CRYSTALS = R.raw.silentnight_crystals;
    private static final int SN_LOOP_CRYSTALS = R.raw.silentnight_loop_crystals;
    private static final int SN_LOOP = R.raw.silentnight_loop;

    /**
     * Static, so the fade tasks can turn a name into an id without holding an instance; it stays
     * empty until the first constructor runs updateSoundLibrary.
     */
    private static final HashMap<String, Integer> mMusicWaypoints = new HashMap<>();
    private static AudioEngine mSharedInstance;
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mThemeMediaPlayer;
    /**
     * The most recent waypoint fade task; starting a new one cancels this one. cancel(true)
     * interrupts a running fade, but the fade loops catch the interrupt from sleep and keep
     * stepping.
     */
    private AsyncTask<Void, Void, String> currentFadeOutTask = null;
    /**
     * Same role as currentFadeOutTask, but for fades on the theme player.
     */
    private AsyncTask<Void, Void, String> currentThemeFadeOutTask = null;
    private final Map<String,String> defaultMusicMap;
    /**
     * Top of every fade. Fades step 0.05 every 100 ms, so a fade out from 0.7 takes about 14 steps
     * (around 1.4 s), and a full change with fade in takes roughly 3 s.
     */
    private static final double maxVolume =  0.7;
    
    /**
     * Maps each id given to addSound to the sample id the pool returned for it, which is what
     * SoundPool.play needs.
     */
    private final SparseIntArray mSoundPoolMap;
    private final SoundPool mSoundPool;
    /**
     * -1 means no saved position, 0 means stopMusic ran and the player needs prepare before start,
     * and a positive value is the position pauseMusic saved for playMusic to seek back to.
     */
    private int pausePoint =  -1;
    /**
     * Bound to the thread that builds the engine; this class only clears its queue, in
     * playThemeMusic and playBackgroundMusic.
     */
    private final Handler backgroundMusicHandler;
    private final long backgroundMusicGap;
    /**
     * Id last handed to the theme player, or 0 when none; playThemeMusic and playBackgroundMusic
     * skip the fade when it already matches, and stopThemeMusic resets it.
     */
    private int currentBackgroundMusic;
    /**
     * Held weakly and used by getCurrentContext when a caller passes a null context.
     */
    private WeakReference<Context> applicationContext = null;

    private AudioEngine(Context context)
    {
        mSoundPoolMap = new SparseIntArray();
        backgroundMusicHandler = new Handler();
        this.backgroundMusicGap = 10000;
        this.currentBackgroundMusic = 0;
        applicationContext = new WeakReference<>(context.getApplicationContext());
        defaultMusicMap = defaultMusicMap();

        // The Builder branch applies only above LOLLIPOP, so Lollipop itself uses the older
        // constructor on STREAM_MUSIC. Both allow 10 sounds at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttrib = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            mSoundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(audioAttrib).build();
        }
        else
        {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // The table must be filled before the saved track name below is checked against it.
        updateSoundLibrary();

        addSound(context, MESSAGE_INCOMING_A);
        addSound(context, MESSAGE_INCOMING_C);
        addSound(context, BUTTON_TAP);
        addSound(context, SETTINGS_OPEN);
        addSound(context, SETTINGS_CLOSE);
        addSound(context,BUTTON_TAP_PREMIUM);
        addSound(context,CURRENCY_PURCHASE_1);
        addSound(context,CURRENCY_PURCHASE_2);
        addSound(context,MYSTERY_BOX);

        addSound(context,R.raw.click);
        addSound(context,R.raw.digital_click);
        addSound(context,R.raw.upper_click);
        addSound(context,R.raw.wo1_click);
        addSound(context,R.raw.wo1_type);
        addSound(context,R.raw.wo1_incoming_signal);

        // A stored name with no table entry, such as a bundle track name written by the Uri
        // overload of playMusicForWaypoint, is reset to "default" and saved back.
        String currentMusic = PlayerSettings.readString(context, "current_music", "default");
        if (!mMusicWaypoints.containsKey(currentMusic)) {
            currentMusic = "default";
            PlayerSettings.writeString(context, "current_music", currentMusic);
        }

        // The player is made and set to loop but not started; playMusic starts it.
        mMediaPlayer =  MediaPlayer.create(context, mMusicWaypoints.get(currentMusic));
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
    }

    /**
     * Runs on every construction; the puts are the same each time, so repeating them changes
     * nothing.
     */
    private static void updateSoundLibrary() {
        mMusicWaypoints.put("default", DEFAULT_MUSIC);
        mMusicWaypoints.put("theme", THEME_MUSIC);

        mMusicWaypoints.put("01infinitum", INFINITUM);
        mMusicWaypoints.put("onewithnothing", ONEWITHNOTHING);
        mMusicWaypoints.put("03singularity", SINGULARITY);
        mMusicWaypoints.put("wo2_01", WO2_01);
        mMusicWaypoints.put("wo2_03", WO2_03);
        mMusicWaypoints.put("wo2_05", WO2_05);
        mMusicWaypoints.put("wo_02",WO_02);

        mMusicWaypoints.put("crystals", SN_CRYSTALS);
        mMusicWaypoints.put("loop-crystals", SN_LOOP_CRYSTALS);
        mMusicWaypoints.put("loop_default",SN_LOOP);
    }

    /**
     * Maps a game constant to the table name of its usual track; getDefaultMusic reads it.
     */
    private static Map<String,String> defaultMusicMap() {

        Map<String,String> myMap = new HashMap<>(); // Parameterized Map
        myMap.put(GameManager.WHITEOUT2, "wo2_01");
        myMap.put(GameManager.WHITEOUT1, "wo_02");
        myMap.put(GameManager.SILENT_NIGHT, "loop_default");
        return  myMap;
    }

    /**
     * Games without an entry get "default"; for example, GameManager.SILENT_NIGHT gives
     * "loop_default", while any unlisted game gives "default".
     */
    public String getDefaultMusic(String game){
        if(defaultMusicMap.containsKey(game))
            return defaultMusicMap.get(game);
        return "default";
    }

    /**
     * Not synchronized. The first non-null context builds the engine; later context arguments are
     * ignored, and a null context before that returns null.
     */
    public static AudioEngine sharedInstance(Context context)
    {
        if (mSharedInstance == null && context != null) {
            mSharedInstance = new AudioEngine(context);
        }

        return mSharedInstance;
    }

    /**
     * Posts a "PLAY_SOUND" notification carrying the id instead of playing it here; nothing is
     * posted when the default center is null.
     */
    public static void sendPlaySoundEvent(Integer id){
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        if(nc != null){
            final NSNotification notification = NSNotification.notificationWithName("PLAY_SOUND", id);
            nc.postNotification(notification, 0L);
        }
    }

    /**
     * Does nothing when no engine exists and the context is null, because sharedInstance then
     * returns null.
     */
    public static void playSoundHelper(int soundID, Context context) {
        AudioEngine sharedInstance = AudioEngine.sharedInstance(context);

        if(sharedInstance != null)
            sharedInstance.playSound(soundID, context);
    }

    public boolean containsMusic(String music) {
        return mMusicWaypoints.containsKey(music);
    }

    /**
     * The pool loads in the background, so an id is in mSoundPoolMap before its sample may be
     * ready to play.
     */
    private void addSound(Context context, int soundId)
    {
        mSoundPoolMap.put(soundId, mSoundPool.load(context, soundId, 1));
    }

    /**
     * Returns null when no context is passed and the application context has been collected or was
     * never set.
     */
    private Context getCurrentContext(Context passInContext)
    {
        //Falls back to the application context when none is passed in
        Context currentContext = passInContext;
        if ( currentContext == null && applicationContext != null && applicationContext.get() != null)
        {
            currentContext = applicationContext.get();
        }
        return currentContext;
    }
	
	/**
	 * Normalizes the name, e.g. "WO2-01" becomes "wo2_01". It acts only for a table name that
	 * differs from the saved one or when nothing is playing. The name is saved before the
	 * visibility and music checks, so a hidden or muted app still records the track; a later
	 * playMusic with that name then takes its same-name branch.
	 */
	public void playMusicForWaypoint(final String musicNodeNameRAW, Context context)
	{
        final Context currentContext = getCurrentContext(context);
        // isPlaying throws IllegalStateException in some player states; that case counts as not
        // playing.
        boolean currentlyPlaying = false;
        try {
            if (mMediaPlayer != null)
                currentlyPlaying = mMediaPlayer.isPlaying();
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }
        String musicNodeName = musicNodeNameRAW.replace("-", "_").toLowerCase();

        String currentMusic = PlayerSettings.readString(currentContext, "current_music", "default");
        if (mMusicWaypoints.get(musicNodeName) != null && (!currentMusic.equalsIgnoreCase(musicNodeName) ||  !currentlyPlaying ))
		{
			PlayerSettings.writeString(currentContext, "current_music", musicNodeName);
            Timber.d("AudioEngine: play music for: "+musicNodeName);
			if (LifeLineApplication.isActivityVisible())
            {
                if (musicEnabled(currentContext))
                {
                    // The new task is queued before the old one is cancelled; AsyncTask.execute
                    // uses a serial executor, so the new fade waits for the cancelled one to end.
                    FadeOutTask fot = new FadeOutTask(musicNodeName, currentContext);
                    fot.execute();
                    if (currentFadeOutTask != null)
                    {
                        currentFadeOutTask.cancel(true);
                    }
                    currentFadeOutTask = fot;
                }
			}
		}
	}
    /**
     * Plays a track from a Uri when the name has no table entry; table names are passed to the
     * other overload with the raw name, which normalizes it again.
     */
    public void playMusicForWaypoint(final String musicNodeNameRAW, Uri musicPath, Context context)
    {
        boolean currentlyPlaying = false;
        final Context currentContext = getCurrentContext(context);

        String currentMusic = PlayerSettings.readString(currentContext, "current_music", "default");
        String musicNodeName = musicNodeNameRAW.replace("-", "_").toLowerCase();
        if(mMusicWaypoints.get(musicNodeName) != null)
        {
            //use regular music
            playMusicForWaypoint(musicNodeNameRAW, context);
        }
        else {
            try {
                if (mMediaPlayer != null)
                    currentlyPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }

            // Only a changed name is saved and depends on the background flag and music toggle;
            // when the name already matches, the track is just restarted if no player exists or it
            // is not playing, and the setting is not written.
            if (!currentMusic.equalsIgnoreCase(musicNodeName)) {
                if (!bfgActivity.isAppWentToBg) {
                    PlayerSettings.writeString(currentContext, "current_music", musicNodeName);
                    Timber.d("AudioEngine: play music for: " + musicNodeName);
                    if (musicEnabled(currentContext)) {
                        FadeOutBundleTask fot = new FadeOutBundleTask(musicPath, currentContext);
                        fot.execute();
                        if (currentFadeOutTask != null) {
                            currentFadeOutTask.cancel(true);
                        }
                        currentFadeOutTask = fot;
                    }
                }
            } else if (mMediaPlayer == null || !currentlyPlaying) {
                {
                    FadeOutBundleTask fot = new FadeOutBundleTask(musicPath, currentContext);
                    fot.execute();
                    if (currentFadeOutTask != null) {
                        currentFadeOutTask.cancel(true);
                    }
                    currentFadeOutTask = fot;
                }
            }
        }
    }

    /**
     * Synchronized with pauseMusic, stopMusic and the player hand-off helpers. A paused player
     * resumes from pausePoint; otherwise the saved track name decides how to start.
     */
    public synchronized void playMusic(Context context, final String music)
	{
        Context currentContext = getCurrentContext(context);
        Timber.d("playMusic() called with: context = [" + currentContext + "], music = [" + music + "]");
        try {
            boolean currentlyPlaying = false;
            try {
                if(mMediaPlayer != null)
                    currentlyPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException ise) {

            }
            if (mMediaPlayer == null || !currentlyPlaying) {
                // Resume case: pausePoint was set by pauseMusic, e.g. 42000 ms, so playback seeks
                // there and the marker goes back to -1.
                if (mMediaPlayer != null && pausePoint > 0)
                {
                    mMediaPlayer.seekTo(pausePoint);
                    mMediaPlayer.start();
                    pausePoint = -1;
                } else {
                    String currentMusic = PlayerSettings.readString(currentContext, "current_music", "default");
                    // A differing track goes through the fading waypoint path. The same track gets
                    // a new looping player created directly, or, when it has no table entry, the
                    // existing player is prepared again if stopped and restarted.
                    if (!currentMusic.equalsIgnoreCase(music)) {
                        playMusicForWaypoint(music, currentContext);
                    } else if (mMediaPlayer != null && mMusicWaypoints.get(music) == null) {
                        // After stop() a MediaPlayer must be prepared again before start, which
                        // stopMusic signals by setting pausePoint to 0.
                        if (pausePoint == 0)
                            mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        pausePoint = -1;
                    } else {
                        // The old player is released before the field gets the new one; if create
                        // returns null the field is left null and the next call takes the fading
                        // path or this branch again.
                        if (mMediaPlayer != null)
                            mMediaPlayer.release();
                        mMediaPlayer = MediaPlayer.create(currentContext, mMusicWaypoints.get(music));

                        if (mMediaPlayer == null) {
                            Log.d("AudioEngine", "Could not create media player");
                        } else {
                            mMediaPlayer.setLooping(true);
                            mMediaPlayer.start();                      
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * Clears the handler queue and any waypoint fade, then fades the theme player to "theme"
     * unless it is already the scheduled track. currentBackgroundMusic is set at once, so repeated
     * calls during a fade do not queue another.
     */
    public void playThemeMusic(Context context) {
        final Context currentContext = getCurrentContext(context);
        if (musicEnabled(currentContext)) {
            if (backgroundMusicHandler != null) {
                this.backgroundMusicHandler.removeCallbacksAndMessages(null);
            }
            if (this.currentFadeOutTask != null) {
                this.currentFadeOutTask.cancel(true);
                this.currentFadeOutTask = null;
            }
            try {
                // Unboxes the table entry; the key is always present once the constructor has run.
                int themeMusic  = mMusicWaypoints.get("theme");
                if (this.currentBackgroundMusic != themeMusic) {

                    FadeOutThemeTask fot = new FadeOutThemeTask("theme", currentContext);
                    fot.execute();
                    if (currentThemeFadeOutTask != null) {
                        currentThemeFadeOutTask.cancel(true);
                    }
                    currentThemeFadeOutTask = fot;
                    this.currentBackgroundMusic = themeMusic;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached only from the theme player's completion listener; it swaps the finished theme for
     * the looping "default" track by the same steps as playThemeMusic.
     */
    private void playBackgroundMusic(Context context) {
        final Context currentContext = getCurrentContext(context);

        if (musicEnabled(currentContext)) {
            if (this.currentFadeOutTask != null) {
                this.currentFadeOutTask.cancel(true);
                this.currentFadeOutTask = null;
            }
            if (backgroundMusicHandler != null) {
                this.backgroundMusicHandler.removeCallbacksAndMessages(null);
            }
            try {
                int backgroundMusic  = mMusicWaypoints.get("default");
                if (this.currentBackgroundMusic != backgroundMusic) {
                    FadeOutThemeTask fot = new FadeOutThemeTask("default", currentContext);
                    fot.execute();
                    if (currentThemeFadeOutTask != null) {
                        currentThemeFadeOutTask.cancel(true);
                    }
                    currentThemeFadeOutTask = fot;
                    this.currentBackgroundMusic = backgroundMusic;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Saves the position for playMusic to resume from. With turnMusicOff the music toggle is
	 * stored as false, which makes later fades skip creating a new player.
	 */
	public synchronized void pauseMusic(Context context, Boolean turnMusicOff)
    {
        Context currentContext = getCurrentContext(context);
        Timber.d("pauseMusic() called with: context = [" + currentContext + "], turnMusicOff = [" + turnMusicOff + "]");
		try {
            if (mMediaPlayer != null)
            {
                mMediaPlayer.pause();
                pausePoint = mMediaPlayer.getCurrentPosition();
                if (turnMusicOff) {
                    setMusicEnabled(false, currentContext);
                }
            }
     	} catch(Exception e) {
            Log.e("AudioEngine", "Error when attempting to pause media player");
     		e.printStackTrace();
     	}
	}

    /**
     * Setting pausePoint to 0 tells playMusic that the stopped player needs prepare before start.
     */
    public synchronized void stopMusic(Context context)
    {
        try {
            if (mMediaPlayer != null)
            {
                mMediaPlayer.stop();
                pausePoint = 0;
            }
        } catch(Exception e) {
            Log.e("AudioEngine", "Error when attempting to stop media player");
            e.printStackTrace();
        }
    }

	/**
	 * May return a name with no table entry, such as a bundle track name.
	 */
	public static String getCurrentTrack(Context context)
	{
		return PlayerSettings.readString(context, "current_music", "default");
	}

	/**
	 * Defaults to true when the setting was never written.
	 */
	public static boolean soundEffectsEnabled(Context context)
	{
		return PlayerSettings.readBoolean(context, "sound", true);
	}
	public static void setSoundEffectsEnabled(boolean enabled, Context context)
	{
		PlayerSettings.writeBoolean(context, "sound", enabled);
	}
	
	/**
	 * Defaults to true; every fade checks it again before building a new player.
	 */
	public static boolean musicEnabled(Context context)
	{
		return PlayerSettings.readBoolean(context, "music", true);
	}
	public static void setMusicEnabled(boolean enabled, Context context)
	{
		PlayerSettings.writeBoolean(context, "music", enabled);
	}

	/**
	 * Silent when effects are off or the app is in the background, and ignores ids that addSound
	 * never loaded. Plays at full left and right volume, priority 1, no repeat, normal rate.
	 */
	public void playSound(int soundId, Context context)
	{
        Context currentContext = getCurrentContext(context);
        if (!AudioEngine.soundEffectsEnabled(currentContext) || bfgActivity.isAppWentToBg)
			return;
		
		boolean foundSound = mSoundPoolMap.indexOfKey(soundId) >= 0;
		if (foundSound)
		{
			mSoundPool.play(mSoundPoolMap.get(soundId), 1, 1, 1, 0, 1.0f);
		}
	}

    /**
     * Holds the context weakly; if it has been collected when the task runs, nothing happens.
     */
    public static class FadeOutTask extends AsyncTask<Void, Void, String> {

        final String nextMusic;
        final WeakReference<Context> mContext;

        FadeOutTask(String music, Context context) {
            nextMusic = music;
            mContext = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            Timber.d("Fading to track: "+nextMusic);
            if (mContext != null && mContext.get() != null) {
                // mMusicWaypoints.get returns an Integer, so this calls the Integer overload of
                // fadeOutMusic, not the Uri one.
                AudioEngine.sharedInstance(mContext.get()).fadeOutMusic(mContext.get(), mMusicWaypoints.get(nextMusic));
            }
            return null;
        }
    }

    /**
     * Same as FadeOutTask but passes a Uri straight through, for tracks outside the table.
     */
    public static class FadeOutBundleTask extends AsyncTask<Void, Void, String> {

        final Uri nextMusic;
        final WeakReference<Context> mContext;

        FadeOutBundleTask(Uri music, Context context) {
            nextMusic = music;
            mContext = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            Timber.d("Fading to track: "+nextMusic);
            if (mContext != null && mContext.get() != null) {
                AudioEngine.sharedInstance(mContext.get()).fadeOutMusic(mContext.get(), nextMusic);
            }
            return null;
        }
    }
	
    /**
     * The fading player stays in the field while it fades, so other paths still see the track
     * playing. It is taken off under the lock and released; one that another path has replaced
     * meanwhile is not touched again.
     */
    private void releaseFadedPlayer(MediaPlayer oldPlayer) {
        synchronized (this) {
            if (mMediaPlayer != oldPlayer)
                return;
            mMediaPlayer = null;
        }
        // Runs after the lock is let go; by then no field refers to oldPlayer, so only this thread
        // uses it.
        if (oldPlayer.isPlaying())
            oldPlayer.stop();
        oldPlayer.release();
    }

    /**
     * A player made by another path meanwhile is kept, and the new one is released; false then.
     */
    private synchronized boolean takeNewPlayer(MediaPlayer newPlayer) {
        if (mMediaPlayer != null) {
            newPlayer.release();
            return false;
        }
        mMediaPlayer = newPlayer;
        return true;
    }

	/**
	 * The field is read once; that player fades while still set, so other paths keep seeing it as
	 * playing, and releaseFadedPlayer takes it off only if no other path has replaced it. The new
	 * player is published through takeNewPlayer at volume 0 before it starts.
	 */
	private void fadeOutMusic(Context context, Uri nextMusic)
	{
        MediaPlayer oldPlayer = mMediaPlayer;
        if (oldPlayer != null)
        {
            double i;
            for (i = AudioEngine.maxVolume; i > 0.0; i -= 0.05)
            {
                oldPlayer.setVolume((float)i,(float)i);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Timber.e("Exception attempting to sleep for fade out: "+e.toString());
                }
            }
            releaseFadedPlayer(oldPlayer);
        }
        try {
            // The checks come after the fade out, so a switch to the background or a mute during
            // the fade leaves no player at all.
            if (!bfgActivity.isAppWentToBg && musicEnabled(context)) {
                MediaPlayer newPlayer =  MediaPlayer.create(context, nextMusic);

                if (newPlayer == null) {
                    Log.d("AudioEngine", "Could not create media player");
                } else {
                    newPlayer.setLooping(true);
                    newPlayer.setVolume(0, 0);
                    if (!takeNewPlayer(newPlayer)) {
                        return;
                    }
                    // When the activity is hidden the new player is kept but not started;
                    // playMusic or another switch can start it later, and the volume steps still
                    // run.
                    if (LifeLineApplication.isActivityVisible()) {
                        newPlayer.start();
                    }

                    double i;

                    for (i = 0.0; i <= AudioEngine.maxVolume; i += 0.05) {
                        newPlayer.setVolume((float) i, (float) i);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Timber.e("Exception attempting to sleep for fade in: " + e.toString());
                        }
                    }
                    currentFadeOutTask = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception attempting to do task in background: "+e.toString());
        }
	}

    /**
     * Same steps as the Uri overload, with the track given as a table id.
     */
    private void fadeOutMusic(Context context, Integer nextMusic)
    {
        MediaPlayer oldPlayer = mMediaPlayer;
        if (oldPlayer != null)
        {
            double i;
            for (i = AudioEngine.maxVolume; i > 0.0; i -= 0.05)
            {
                oldPlayer.setVolume((float)i,(float)i);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Timber.e("Exception attempting to sleep for fade out: "+e.toString());
                }
            }
            releaseFadedPlayer(oldPlayer);
        }
        try {
            if (!bfgActivity.isAppWentToBg && musicEnabled(context)) {
                MediaPlayer newPlayer =  MediaPlayer.create(context, nextMusic);

                if (newPlayer == null) {
                    Log.d("AudioEngine", "Could not create media player");
                } else {
                    newPlayer.setLooping(true);
                    newPlayer.setVolume(0, 0);
                    if (!takeNewPlayer(newPlayer)) {
                        return;
                    }
                    if (LifeLineApplication.isActivityVisible()) {
                        newPlayer.start();
                    }

                    double i;

                    for (i = 0.0; i <= AudioEngine.maxVolume; i += 0.05) {
                        newPlayer.setVolume((float) i, (float) i);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Timber.e("Exception attempting to sleep for fade in: " + e.toString());
                        }
                    }
                    currentFadeOutTask = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception attempting to do task in background: "+e.toString());
        }
    }

    /**
     * Works on the theme player only and takes no lock; theme tasks share the serial executor with
     * the other fades, so they run one at a time.
     */
    private void fadeOutThemeMusic(final Context context, final Integer nextMusic)
	{
        if (mThemeMediaPlayer != null)
        {
            double i;
            for (i = AudioEngine.maxVolume; i > 0.0; i -= 0.05)
            {
                mThemeMediaPlayer.setVolume((float) i,(float)i);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Timber.e("Exception attempting to sleep for fade out: "+e.toString());
                }
            }
            if (mThemeMediaPlayer.isPlaying())
            	mThemeMediaPlayer.stop();
            mThemeMediaPlayer.release();
            mThemeMediaPlayer = null;
        }
        try {
            // A null id only fades out: stopThemeMusic passes "", which has no table entry, so the
            // lookup gives null and no new player is built.
            if (nextMusic != null && !bfgActivity.isAppWentToBg && musicEnabled(context)) {
                mThemeMediaPlayer = MediaPlayer.create(context, nextMusic);

                if (mThemeMediaPlayer == null) {
                    Log.d("AudioEngine", "Could not create media player");
                } else {
                    mThemeMediaPlayer.setLooping(true);
                    // == compares Integer objects; it matches when nextMusic came from the same
                    // "theme" map entry. The theme then plays once, and its completion starts the
                    // looping "default" track.
                    if (nextMusic == mMusicWaypoints.get("theme")) {
                        mThemeMediaPlayer.setLooping(false);
                        //set completion listener
                        mThemeMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //start background music
                                playBackgroundMusic(context);
                            }
                        });

                    }
                    mThemeMediaPlayer.setVolume(0, 0);
                    if (LifeLineApplication.isActivityVisible()) {
                        mThemeMediaPlayer.start();
                    }

                    double i;
                    for (i = 0.0; i <= AudioEngine.maxVolume; i += 0.05) {
                        mThemeMediaPlayer.setVolume((float) i, (float) i);
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Timber.e("Exception attempting to sleep for fade in: " + e.toString());
                        }
                    }
                    // Marks the theme fade as done once the fade in has finished.
                    currentThemeFadeOutTask = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Exception attempting to do task in background: "+e.toString());
        }
	}

    /**
     * Looks up the name in the table on the worker thread; a name with no entry gives null, which
     * fadeOutThemeMusic treats as fade out only.
     */
    public static class FadeOutThemeTask extends AsyncTask<Void, Void, String> {

        final String nextMusic;
        final WeakReference<Context> mContext;

        FadeOutThemeTask(String music, Context context) {
            nextMusic = music;
            mContext = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            Timber.d("Fading to track: "+nextMusic);
            if (mContext != null && mContext.get() != null) {
                AudioEngine.sharedInstance(mContext.get()).fadeOutThemeMusic(mContext.get(), mMusicWaypoints.get(nextMusic));
            }
            return null;
        }
    }

    /**
     * Returns true only when a playing theme player was found and a fade out was queued. The reset
     * to 0 lets the next playThemeMusic start the theme again.
     */
    public boolean stopThemeMusic(Context context)
    {
        boolean result = false;
        if (mThemeMediaPlayer != null)
        {
            try {
                if(mThemeMediaPlayer.isPlaying())
                {
                    result = true;
                    FadeOutThemeTask fot = new FadeOutThemeTask("", context);
                    fot.execute();
                    if (currentThemeFadeOutTask != null)
                    {
                        currentThemeFadeOutTask.cancel(true);

                    }
                    currentThemeFadeOutTask = fot;
                    this.currentBackgroundMusic = 0;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Starts the existing theme player if it is not playing, e.g. one built while the activity was
     * hidden; does nothing when there is none.
     */
    public void startThemeMusic()
    {
        if (mThemeMediaPlayer != null) {
            try {
                if (!mThemeMediaPlayer.isPlaying())
                    mThemeMediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
    }
}
