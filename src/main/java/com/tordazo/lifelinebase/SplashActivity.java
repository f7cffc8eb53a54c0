/*
 * Shows the splash screen while a story chapter is prepared, then hands off to the story screen.
 * onCreate either finds the chapter among packaged assets and starts the engine, or asks
 * StoryBundleService for a chapter bundle and a book bundle, whose callbacks update shared
 * counters and the bundleError flag. Once the bundles are in, OpenLifeline polls until the engine
 * bridge is up. It may first load the previous chapter's save through StorySaverService and
 * SplashReceiver, then startGame launches the story activity. A 60-second timeout, armed in
 * onResume and cancelled in onPause, checks for stalled or failed downloads and falls back to
 * error dialogs that lead to the main menu.
 */
package com.tordazo.lifelinebase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelinebase.model.GameBook;
import com.tordazo.lifelinebase.utils.DeviceUtils;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.ContentManager;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.ServerInterface;
import com.tordazo.lifelineengine.StoryBundleInterface;
import com.tordazo.lifelineengine.StoryBundleService;
import com.tordazo.lifelineengine.StorySaverService;
import com.tordazo.lifelineengine.data.Action;
import com.tordazo.lifelineengine.data.SaveData;
import com.tordazo.lifelineengine.topics.FirstLaunchTopic;
import com.tordazo.lifelineengine.topics.ServerSaveLoadingError;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends bfgActivity implements StoryBundleInterface{
	/**
	 * Counts bundles that finished successfully. It scales the progress bar and decides whether a
	 * later download error can be tolerated.
	 */
	private int numBundlesDownloaded = 0;
	private int numBundlesDownloading = 2; // Go ahead and assume 2 bundles for now, since we're already downloading the book and the chapter
    /**
     * Set in handlePreviousChapterSaveData so that saveFileInitializationNeeded stops requesting
     * the previous chapter's save once it has been merged.
     */
    private boolean loadedPreviousSave = false;
	private boolean bundleError = false;
	/**
	 * Read from the "initialize_save" intent extra and reset the first time
	 * saveFileInitializationNeeded passes its check, so a forced load happens at most once.
	 */
	private boolean forceSaveFileInitialization = false;
    /**
     * Keeps the 500 ms polling loop in OpenLifeline from calling FirstLaunch on every retry.
     */
    private boolean firstLaunchCalled = false;
	/**
	 * OpenLifeline can be reached from several delayed paths, so this flag makes startGame launch
	 * the story activity only once.
	 */
	private boolean gameStarting = false;
	private LottieAnimationView loadingBar = null;
	
	private Handler timeoutHandler = null;
	private final int maxWaitTime = 60000; // 60 seconds max wait before showing an error dialog.
	/**
	 * Set when startGame runs while the app is in the background; onResume then starts the game
	 * instead of re-arming the timeout.
	 */
	private boolean bundleLoadedButInBackground = false;
	
	private AsyncTask<Void, Void, Void> imageLoadingTask = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getHandler, while
	 * mainLooperHandler is bound to the main looper explicitly. Both are created lazily and
	 * discarded by clearHandlers.
	 */
	private Handler handler = null;
	private Handler mainLooperHandler = null;
	/**
	 * Maps a bundle name to its start time in milliseconds. The end callbacks remove the entry
	 * once they have computed a duration.
	 */
	Hashtable<String,Long> bundleDownloadStartTimes = new Hashtable<String,Long>();
	SplashLoadAsync loadAsync = null;
	/**
	 * Set on the first backToMainMenu call so that repeated back presses or dialog buttons start
	 * only one navigation.
	 */
	boolean goingBackToMainMenu = false;

	/**
	 * The first call here comes from updateLoadingText in onCreate, on the main thread, so this
	 * handler and everything posted to it run there.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	private Handler getMainLooperHandler() {
		if (mainLooperHandler == null) {
			mainLooperHandler = new Handler(Looper.getMainLooper());
		}
		return mainLooperHandler;
	}

	/**
	 * Drops every pending loading-text tick, OpenLifeline retry and delayed start so none of them
	 * runs after destruction. Nulling the fields means a later getter call builds a fresh handler.
	 */
	private void clearHandlers() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
		if (mainLooperHandler != null) {
			mainLooperHandler.removeCallbacksAndMessages(null);
		}
		mainLooperHandler = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Immersive sticky mode hides the status and navigation bars and hides them again after
		// the user swipes them in. This is applied before super.onCreate.
		View decorView = this.getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		decorView.setSystemUiVisibility(uiOptions);

		//if not on a tablet, keep the screen in portrait
		if(!isTablet())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Observes reachability changes by method name on this object. onDestroy removes the
		// observer again.
		NSNotificationCenter.defaultCenter().addObserver(this, "onNetworkStateChange",
				"BFG_REACHABILITY_CHANGED_NOTIFICATION", null);

        String gameChapterKey = GameManager.getInstance().getGameChapterKey();

        int chapterID;
        Intent i = getIntent();

        // Defaults to -1 when the extra is missing. The same id drives achievement and
        // premium-choice fetches and the GameBook lookup below.
        chapterID = i.getIntExtra("chapterID", -1);
		forceSaveFileInitialization = i.getBooleanExtra("initialize_save", false);

        setSplashImage(gameChapterKey);
        AchievementManager.getInstance().fetchAchievementsForChapter(chapterID, getApplicationContext());
        PremiumChoiceManager.getInstance().fetchPremiumChoicesForChapter(chapterID, getApplicationContext());

        loadedPreviousSave = false;
        firstLaunchCalled = false;

        boolean isBundled = false;

        // A chapter whose key matches an entry in the "Titles" asset folder is packaged with the
        // app and needs no download. Any exception while listing leaves isBundled false, so the
        // download path is taken.
        try {
            for (String s : getAssets().list("Titles")){
                if (s.equals(gameChapterKey)){
                    isBundled =  true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isBundled) {
            // For a packaged chapter the engine starts at once and OpenLifeline is scheduled 3
            // seconds later on the main looper, so the splash stays visible meanwhile.
            startEngine();
            getMainLooperHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("SplashActivity", "run: OpenLifeline");
                    OpenLifeline(null);
                }
            }, 3000);
        } else {
            GameBook gameBook = GameBookService.getInstance().getGamebookByChapterID(chapterID);
            if ( gameBook == null ) {
                // Returns before loadingBar and the loading text are set up, so the dialog's OK
                // button is the only way on from here.
                showBadBookDialog();
                return;
            }
            // Maps screen density to the size string that selects which bundle variant to fetch,
            // the same way setSplashImage does.
            float density = this.getResources().getDisplayMetrics().density ;
            String sizeString = ContentManager.getInstance().getSizeForDensity(density);
            checkBundleCacheThenDownload(gameChapterKey, gameBook, sizeString);
        }
		loadingBar = findViewById(R.id.lottie_anim_view);
		// Progress is a fraction from 0 to 1. bundleDownloadProgress moves it in halves, one half
		// per bundle, and OpenLifeline sets it to 1.
		loadingBar.setProgress(0);

		bundleError = false;
        updateLoadingText();
	}

	/**
	 * Tries splash sources in order, each only if the previous one failed. First a fixed drawable
	 * while FtueManager.isInFtue is true, then a packaged asset for the two games checked below,
	 * then a png and then a jpg file from ContentManager's path, and last a server URL when
	 * online. Everything is skipped when the system reports low memory, which leaves the layout's
	 * default image.
	 */
	private void setSplashImage(String gameChapterKey) {
		//Set the splash image if we have enough memory available.
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		float density = metrics.density;
		String sizeString = ContentManager.getInstance().getSizeForDensity(density);
		ActivityManager.MemoryInfo mi = getAvailableMemory();
		boolean success = false;
		String currentGame = GameManager.getInstance().getGame();

		boolean isWO2 = currentGame.equals(GameManager.WHITEOUT2);
		boolean isWO1 = currentGame.equals(GameManager.WHITEOUT1);

		// MemoryInfo.lowMemory is the system's own low-memory flag for the device.
		if (!mi.lowMemory) {
						
			ImageView splashImageView = (ImageView) findViewById(R.id.splash_image_view);
			
			if (FtueManager.getInstance().isInFtue()) {
				splashImageView.setImageResource(R.drawable.taylor_splash); 
				success = true;
			}
	        
			if (success == false && (isWO2 || isWO1)) {
				try {
					String splashImage = ContentManager.getInstance().splashSizedImageFilename(gameChapterKey, density, this);
					Log.d("SplashActivity","Splash file is " + splashImage);
					// The stream is closed in finally even if decoding throws. Any exception, such
					// as a missing asset, is swallowed and leaves success false so the next source
					// is tried.
					InputStream splashStream = getAssets().open(splashImage);
					Drawable d;
					try {
						d = Drawable.createFromStream(splashStream, null);
					} finally {
						splashStream.close();
					}
					splashImageView.setImageDrawable(d);
					success = true;
				} catch (Exception e) {
				}
			}
			if (success == false) {
		        // The png path is tried first; the jpg path is built only when no png file exists.
		        try {
					String splashImage = ContentManager.getInstance().splashImageFilename(currentGame, this, "png");
					File splashFile = new File(splashImage);

					if (!splashFile.exists()) {
						splashImage = ContentManager.getInstance().splashImageFilename(currentGame, this, "jpg");
						splashFile = new File(splashImage);
					}

					if (splashFile.exists()) {
						Drawable d = Drawable.createFromPath(splashImage);
						splashImageView.setImageDrawable(d);
						success = true;
					}
				} catch (Exception e) {
				}	        
			}
			if (success == false && isOnline()) { // no local splash found, load it from the server
				// The URL is server URL + "assets/splash/" + chapter key + "/" + size string.
				// setSplashDrawable loads it asynchronously through Glide.
				setSplashDrawable(ServerInterface.getServerUrl() + "assets/splash/" + gameChapterKey + "/" + sizeString);
			}
	    }
	}

	private void cancelImageLoadingTask() {
		if ( imageLoadingTask != null ) {
			// cancel(true) also interrupts the task's thread if it is running; the reference is
			// dropped either way.
			imageLoadingTask.cancel(true);
		}
		imageLoadingTask = null;
	}
	
	public void setSplashDrawable(Drawable d) {
		ImageView splashImageView = (ImageView) findViewById(R.id.splash_image_view);
		splashImageView.setImageDrawable(d);
	}
	
	/**
	 * The Glide request is posted through runOnUiThread, so this may be called from a background
	 * thread. It does nothing once the activity is finishing.
	 */
	private void setSplashDrawable(String url) {
		if ( ! isFinishing() ) {
			final WeakReference<Context> context = new WeakReference<Context>(this);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (context.get() != null) {

							ImageView splashImageView = (ImageView) SplashActivity.this.findViewById(R.id.splash_image_view);
							// MemoryCategory.LOW shrinks Glide's memory caches. The request below
							// caches both the source and the transformed result on disk, and
							// decodes in RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888)
							// before a 100 ms cross-fade.
							Glide.get(context.get()).setMemoryCategory(MemoryCategory.LOW);

							RequestBuilder<Drawable> request = Glide.with(context.get()).asDrawable();

							request.load(url)
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
									.apply(RequestOptions.centerCropTransform())
									.apply(RequestOptions.formatOf(DecodeFormat.PREFER_RGB_565))
									.apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
									.transition(DrawableTransitionOptions.withCrossFade(100))
									.into(splashImageView);
						}
					}
				});
		}
	}

	/**
	 * Both listener callbacks return false, which lets Glide carry on with its default handling
	 * and set the drawable or the error state on the view itself.
	 */
	public void loadSplash(String url) {

		ImageView splashImageView = (ImageView) findViewById(R.id.splash_image_view);

		Glide.get(this).setMemoryCategory(MemoryCategory.LOW);

		RequestBuilder<Drawable> request = Glide.with(this).asDrawable();

		request.load(url).transition(DrawableTransitionOptions.withCrossFade())
			   .apply(RequestOptions.downsampleOf(DownsampleStrategy.CENTER_INSIDE))
			   .listener(new RequestListener<Drawable>() {
				   @Override
				   public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

					   return false;
				   }

				   @Override
				   public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					   return false;
				   }

			   })
			   .into(splashImageView);
	}

	// Takes in the chapter key
	private void checkBundleCacheThenDownload(String gameChapterKey, GameBook gameBook, String sizeString) {
				
        bundleError = false;
        // Resetting to 2 keeps the counter matched to the two requests below if downloads are
        // requested again.
        numBundlesDownloading = 2;

        // Request the chapter data.
		StoryBundleService.getInstance(getApplicationContext()).checkCacheVersion(gameBook.getChapterID(), gameChapterKey, sizeString, PlayerService.getInstance().getLoginToken(), "chapter", this, ServerConfigManager.getInstance().getCDNUrl()); 
		// Request the whole book data.
        StoryBundleService.getInstance(getApplicationContext()).checkCacheVersion(gameBook.getGameBookID(), gameBook.getName(), sizeString, PlayerService.getInstance().getLoginToken(), "book", this, ServerConfigManager.getInstance().getCDNUrl());

	}

	/**
	 * Passes the player ids, chapter id, chapter key and login token to the engine before
	 * initializeGame, so the engine has its metadata when the game initializes.
	 */
	private void startEngine() {
    	EngineManager em = EngineManager.getInstance(this);
		String gameChapterKey = GameManager.getInstance().getGameChapterKey();
		em.setMetaData(PlayerService.getInstance().getRaveID(), PlayerService.getInstance().getPlayerID(), GameManager.getInstance().getCurrentChapterID(), gameChapterKey, PlayerService.getInstance().getLoginToken());
		em.initializeGame(gameChapterKey);
	}

	
    /**
     * Runs once all expected bundles are done, or after an error if at least one bundle succeeded.
     * Clearing bundleError is what lets the OpenLifeline call scheduled 1 second later proceed.
     */
    private void onBundleDownloaded() {
    	Log.d("SplashActivity", "Bundle downloaded");
    	bundleError = false;
    	startEngine();

    	getMainLooperHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("SplashActivity", "run: OpenLifeline");
            	OpenLifeline(null);
            }
    	}, 1000);
    }
    
    /**
     * Handles the bus's Action.DataLoaded event and is also called directly with null; the event
     * argument is not read. Until the engine bridge is started it reposts itself every 500 ms, so
     * a bridge that is ready after 1.2 s is seen on the 1.5 s check. Once the bridge is up it
     * starts the game, unless a previous-chapter save is being loaded first. In that case
     * handlePreviousChapterSaveData calls back in here when the load finishes.
     */
    @Subscribe
    public void OpenLifeline(Action.DataLoaded ev) {
    	if ( bundleError ) return; // a bundle error occured so we should just leave if one has already occurred.
    	    	
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
		    	loadingBar.setProgress(1);
	    		EngineManager em = EngineManager.getInstance(SplashActivity.this);
	    		if (!em.isBridgeStarted()) {
                    // FirstLaunch runs here at most once, and only on a first playthrough, while
                    // the engine is still starting.
                    if ( em.isFirstPlaythrough() && ! firstLaunchCalled ) {
                        FirstLaunch(null);
                        firstLaunchCalled = true;
                    }
                    Log.d("SplashActivity", "Waiting for engine to start");
	    			getHandler().postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                    	OpenLifeline(null);
	                    }
	            	}, 500);
	    		} else if ( ! saveFileInitializationNeeded() ) {
	    			startGame();
                }
            }
        });
    }

    /**
     * Handles FirstLaunchTopic from the bus and the direct call from OpenLifeline. When no
     * previous-chapter load is started, the engine's current save data is written back through
     * updateGameData.
     */
    @Subscribe
    public void FirstLaunch(FirstLaunchTopic ev) {
    	if ( ! saveFileInitializationNeeded() ) { // Only do this if we open the lifeline book and NOT trying to load a save
    		SaveData saveData = EngineManager.getInstance(this).getSaveData();
    		EngineManager.getInstance(this).updateGameData(saveData);
    	}

        firstLaunchCalled = true;
    }
    
    /**
     * A bus event reporting that a server save failed to load only shows the error dialog, whose
     * OK button returns to the main menu.
     */
    @Subscribe
    public void ServerSaveLoadingError(ServerSaveLoadingError ev) {
    	showSaveLoadErrorDialog();

    }
    
    /**
     * Returns true only after it has started StorySaverService to fetch the previous chapter's
     * save. That requires a forced load, or a first playthrough with no save merged yet (&& binds
     * tighter than ||), plus a previous chapter found for the current key. For example, chapter
     * index 1 never loads anything, while chapter 3 with chapter 2 on record starts the load and
     * returns true.
     */
    private boolean saveFileInitializationNeeded() {
		boolean firstPlaythrough = EngineManager.getInstance(SplashActivity.this).isFirstPlaythrough();

    	if ( forceSaveFileInitialization || firstPlaythrough && ! loadedPreviousSave ) { // check 'loadedPreviousSave' so the previous save isn't loaded twice.
    		// The force flag is consumed before the lookup, so it triggers at most one attempt
    		// even if no previous chapter is found.
    		forceSaveFileInitialization = false;

        	GameBook gameBook = GameBookService.getInstance().getGamebookByChapterKey(GameManager.getInstance().getGameChapterKey());

        	// A missing GameBook is handled like a later chapter, so the previous-chapter lookup
        	// is still tried.
        	if ( gameBook == null || gameBook.getChapterIndex() > 1 ) {

        		// Get the previous chapter with this given chapter key.
    			GameBook prevGameBook = GameBookService.getInstance().getPreviousChapter(GameManager.getInstance().getGameChapterKey());

    			if ( prevGameBook != null ) {

                    // The intent carries "load" as its data URI, plus the previous chapter's save
                    // path, the player's Rave id and the chapter key as extras.
                    Intent intent = new Intent(getApplicationContext(), StorySaverService.class);
                    String datasrc = "load";
                    Uri uri = Uri.parse(datasrc);
                    intent.setData(uri);

                    // The save path combines the previous chapter's key, rebuilt from its name and
                    // chapter index, with the current player's id as a string.
                    String assetPath = ContentManager.getInstance().savePath(GameManager.createGameChapterKey(prevGameBook.getName(), Integer.toString(prevGameBook.getChapterIndex())), Integer.toString(PlayerService.getInstance().getCurrentPlayer().getPlayerID()));

                    intent.putExtra("assetPath", assetPath);
                    intent.putExtra("playerID", PlayerService.getInstance().getCurrentPlayer().getRaveID());
                    intent.putExtra("chapterKey", prevGameBook.getChapterKey());

                    // With a null Handler, ResultReceiver delivers results on whichever thread
                    // sends them, so handlePreviousChapterSaveData may run off the main thread.
                    // The weak reference lets the activity be collected while the load is pending.
                    SplashReceiver receiver = new SplashReceiver(null);
                    receiver.setSplashActivity(this);
                    intent.putExtra("receiver", receiver);
                    getApplicationContext().startService(intent);

    				return true;
    			}

        	}

    	}

    	return false;
    }
	
	/**
	 * If the app is in the background, the start is deferred to onResume through
	 * bundleLoadedButInBackground. Otherwise, once only, a new thread picks GraphicStoryActivity
	 * for type "image" and StoryActivity for every other case (packaged with no type, "text", or
	 * unknown). It then starts the activity with a fade and finishes the splash. An exception is
	 * printed and the splash stays open.
	 */
	private void startGame() {
		if ( isAppWentToBg ) {
			bundleLoadedButInBackground = true;
			return;
		}
		if (!gameStarting) {
			gameStarting = true;
			// spawn a thread to move itself into the story activity
			Thread background = new Thread() {
				public void run() {
					try {

						GameBook gameBook = GameBookService.getInstance().getGamebookByChapterKey(GameManager.getInstance().getGameChapterKey());

						Intent textbook = null;

						String type = gameBook != null ? gameBook.getType() : null;

						if (ContentManager.getInstance().isGameBundled(GameManager.getInstance().getGameChapterKey()) && type == null)
							textbook = new Intent(getBaseContext(), StoryActivity.class);
						else if ("image".equals(type))
							textbook = new Intent(getBaseContext(), GraphicStoryActivity.class);
						else if ("text".equals(type))
							textbook = new Intent(getBaseContext(), StoryActivity.class);
						else
							textbook = new Intent(getBaseContext(), StoryActivity.class);

						textbook.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						startActivity(textbook);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
						finish();

					} catch (Exception e) {
						// just stop
						e.printStackTrace();
					}
				}
			};

			background.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means bus events reach this activity only
		// while it is in the foreground.
		BusProvider.getInstance().register(this);
		if (bundleLoadedButInBackground) {
			bundleLoadedButInBackground = false;
			startGame();
		} else {
			// Earlier callbacks are removed first so only one timeout is pending, and the 60
			// seconds count from the latest resume.
			if ( timeoutHandler != null ) {
				timeoutHandler.removeCallbacksAndMessages(null);
			}
			SplashRunnable runnable = new SplashRunnable(this);
			timeoutHandler = new Handler();
			timeoutHandler.postDelayed(runnable, maxWaitTime);
		}
	}
	
	@Override
	public void onPause() {
		// Cancelling the timeout here stops checkIfBundleErrors from showing a dialog while the
		// activity is not visible.
		super.onPause();
		BusProvider.getInstance().unregister(this);
		if ( timeoutHandler != null ) {
			timeoutHandler.removeCallbacksAndMessages(null);
		}
		timeoutHandler = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelImageLoadingTask();
		if ( timeoutHandler != null ) {
			timeoutHandler.removeCallbacksAndMessages(null);
		}
		timeoutHandler = null;
		if ( NSNotificationCenter.defaultCenter() != null ) {
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}
		// Stops the loading-text cycle and any queued OpenLifeline retries that would otherwise
		// keep firing after destruction.
		clearHandlers();
	}


	@Override
	public void onLowMemory() {
		Log.d("SplashActivity","********** On Low Memory triggered **********");
		super.onLowMemory();
		// Glide is told to drop its memory cache or trim it to the given level, so the splash
		// bitmaps do not hold memory under pressure.
		Glide.get(this).clearMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d("SplashActivity","********** On Trim Memory triggered **********");
		super.onTrimMemory(level);
		Glide.get(this).trimMemory(level);
	}

	/**
	 * If ActivityManager is unavailable, the returned MemoryInfo is unfilled and its lowMemory is
	 * false, so setSplashImage still tries to load an image.
	 */
	private ActivityManager.MemoryInfo getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		if ( activityManager != null ) {
			//Get information about free memory
			activityManager.getMemoryInfo(memoryInfo);
		}
		return memoryInfo;
	}

	/**
	 * Records when a bundle started so the end callbacks can report a duration. Names containing
	 * "___" are logged as chapter downloads, and any other name as book content.
	 */
	@Override
	public void bundleDownloadStarted(String name) {
		if ( name != null ) {
			bundleDownloadStartTimes.put(name, System.currentTimeMillis());
			boolean isChapter = name.contains("___");
			TaxonomyService.logDownloadStarted(getApplicationContext(), "content", name, isChapter);
		}
	}

	/**
	 * The duration is in whole seconds by integer division: a start at 10 000 ms and an end at 12
	 * 750 ms give 2. It is 0 if no start was recorded. The counters change even for a null name,
	 * and the second completion takes numBundlesDownloading from 1 to 0, which triggers
	 * onBundleDownloaded.
	 */
	@Override
	public void bundleDownloadCompleted(String name) {
		if ( name != null ) {
			Long startTime = bundleDownloadStartTimes.get(name);
			long duration = 0;
			if ( startTime != null ) {
				duration = (System.currentTimeMillis() - startTime) / 1000;
				bundleDownloadStartTimes.remove(name);
			}
			boolean isChapter = name.contains("___");
			TaxonomyService.logDownloadEnded(getApplicationContext(), "content", true, name, isChapter, (int)duration);

		}

		numBundlesDownloading--;
		numBundlesDownloaded++;
		Log.d("SplashActivity", "Bundle download completed");

		if (numBundlesDownloading <= 0) {
			onBundleDownloaded();
		}
	}
	
	/**
	 * After logging the failure, it decides how to go on. Low free space always shows the space
	 * dialog. With nothing pending and nothing downloaded it shows the download error. If one
	 * bundle already finished, that one is used: chapter done (1 pending, 1 done), then book fails
	 * (0 pending), leads to onBundleDownloaded. If the error comes first while another bundle is
	 * pending, no branch runs and the later completion starts the engine.
	 */
	@Override
	public void bundleDownloadError(String name) {
		if ( name != null ) {
			Long startTime = bundleDownloadStartTimes.get(name);
			long duration = 0;
			if ( startTime != null ) {
				duration = (System.currentTimeMillis() - startTime) / 1000;
				bundleDownloadStartTimes.remove(name);
			}
			boolean isChapter = name.contains("___");
			TaxonomyService.logDownloadEnded(getApplicationContext(), "content", false, name, isChapter, (int)duration);
		}
		// Cleared when downloads are requested again or a bundle is used anyway. While it is set, OpenLifeline returns
		// at once and checkIfBundleErrors shows the error dialog.
		bundleError = true;
		
		numBundlesDownloading--;
		
		if ( ! DeviceUtils.enoughFreeSpace(SplashActivity.this) ) {
			showBundleInsufficientSpaceErrorDialog();
		} else if ( numBundlesDownloading <= 0 && numBundlesDownloaded <= 0 ) {
			showBundleDownloadErrorDialog();
		} else if ( numBundlesDownloaded > 0 ) { // We've downloaded at least one file, just go ahead and try and start anyways. 
			Log.e("SplashActivity", "Error occurred when downloading bundle but we've downloaded at least one bundle so try and use that one.");
			onBundleDownloaded();
		}
        
	}
	
	/**
	 * When the activity is already finishing, no dialog is built and it goes straight to the main
	 * menu. Otherwise the message depends on connectivity, and the dialog cannot be dismissed
	 * except through OK, which returns to the main menu.
	 */
	private void showBundleDownloadErrorDialog() {
		// See if the activity is finished
        if ( isFinishing() ) {
        	Log.e("bfgActivity", "Activity is finished so just try to return to the main menu");
        	backToMainMenu();
        } else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        if ( ! isOnline() ) {
	        	builder.setMessage(R.string.connection_required_message)
	               .setTitle(R.string.connection_required_title);
		    } else {
		    	builder.setMessage(R.string.bundle_download_error)
		           .setTitle(R.string.bundle_download_error_title);
	        }
	        // Return to the main menu when the button is hit.
	        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	                   backToMainMenu();
	               }
	           });
	        builder.setCancelable(false);
	        AlertDialog dialog = builder.create();
	        dialog.show();
        }
	}
	
	/**
	 * Offline, the connection message takes priority over the space message. As above, OK is the
	 * only way out.
	 */
	private void showBundleInsufficientSpaceErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if ( ! isOnline() ) {
        	builder.setMessage(R.string.connection_required_message)
               .setTitle(R.string.connection_required_title);
        } else {
        	builder.setMessage(R.string.bundle_download_error_space)
               .setTitle(R.string.bundle_download_error_title);
	    }
        // Return to the main menu when the button is hit.
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                   backToMainMenu();
               }
           });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Back always leaves through backToMainMenu, which clears the current game, instead of the
	 * default back behavior.
	 */
	@Override
	public void onBackPressed() { 
		backToMainMenu();
	}
	
	/**
	 * Clears the engine's current game on the calling thread, then starts MainMenu from a new
	 * thread with a fade and finishes the splash. The flag stays set after an exception, so later
	 * calls do nothing.
	 */
	private void backToMainMenu() {
		if ( ! goingBackToMainMenu ) {
			goingBackToMainMenu = true;
			EngineManager.getInstance(this).clearCurrentGame();
			// spawn a thread to move itself into the MainMenu
			Thread background = new Thread() {
				public void run() {
					try {
						Intent mainmenu = new Intent(getBaseContext(),
								MainMenu.class);
						mainmenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(mainmenu);
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.fade_out);
						finish();
					} catch (Exception e) {
						// just stop
					}
				}
			};
	
			background.start();
		}
		
	}	
	
	/**
	 * Uses fixed English strings. OK opens MainMenu directly rather than through backToMainMenu,
	 * so the current game is not cleared here.
	 */
	private void showBadBookDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("There was an error trying to fetch the book information")
				.setTitle("Book Error");
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// spawn a thread to move itself into the MainMenu
				Thread background = new Thread() {
					public void run() {
						try {
							Intent mainmenu = new Intent(getBaseContext(),
									MainMenu.class);
							mainmenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(mainmenu);
							overridePendingTransition(android.R.anim.fade_in,
									android.R.anim.fade_out);
							finish();
						} catch (Exception e) {
							// just stop
						}
					}
				};
				background.start();
			}
		});
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Counts a connecting network as online. A missing ConnectivityManager or no active network
     * gives false.
     */
    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo;
        if ( cm != null ) {
            netInfo = cm.getActiveNetworkInfo();
            if ( netInfo != null ) {
                return netInfo.isConnectedOrConnecting();
            }
        }
        return false;
    }

    @Override
    protected void onStop() {
		super.onStop();
		Log.d("SplashActivity", "ON STOP CALLED");
    }

    /**
     * Merges the previous chapter's save into the current one. It sets loadedPreviousSave first,
     * so the next saveFileInitializationNeeded returns false and OpenLifeline proceeds to
     * startGame. Every "e_" key in the previous "story" object overwrites the current value:
     * previous {"e_a":3,"x":1} and current {"e_a":0} give {"e_a":3}. gameBookData is replaced by
     * the previous chapter's, with "achievements" emptied.
     */
    private void handlePreviousChapterSaveData(SaveData prevSaveData) {
    	
        loadedPreviousSave = true;

        SaveData currentSaveData = EngineManager.getInstance(this).getSaveData();
        // Without current save data nothing can be merged, so the game starts directly.
        if ( currentSaveData == null ) { // Error occurred
        	Log.d("SplashActivity", "No current save data found when attempting to initialize carry over variables");
        	startGame();
        	return;
        }

        try {
	        // Add previous chapter e_ variables to the new chapter save data
			JSONObject prevGameData = new JSONObject(prevSaveData.gameData);
			JSONObject gameData;
			// An empty gameData string would not parse as JSON, so a fresh object is used instead.
			if ( currentSaveData.gameData.equals("") ) { // gameData is blank, make a new JSONObject
				gameData = new JSONObject();
			} else {
				gameData = new JSONObject(currentSaveData.gameData);
			}

			JSONObject storyData;
			if ( gameData.has("story")) {
				storyData = gameData.getJSONObject("story");
			} else {
				storyData = new JSONObject();
			}
			JSONObject prevStoryData = prevGameData.getJSONObject("story");
			
			Iterator<String> itr = prevStoryData.keys();
			while ( itr.hasNext() ) { // look for e_ variables and add them to the current story data
				String key = itr.next();
				if ( key != null ) {
					if ( key.startsWith("e_") ) {
						Object val = prevStoryData.get(key);
						storyData.put(key, val);
					}
				}
			}
			gameData.put("story", storyData);
			// gameData is written back before gameBookData is parsed, so a JSON error in the book
			// data still keeps the merged story variables.
			currentSaveData.gameData = gameData.toString();

			JSONObject gameBookData = new JSONObject(prevSaveData.gameBookData);
			gameBookData.put("achievements", new JSONArray()); // clear out the old achievements
			currentSaveData.gameBookData = gameBookData.toString();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        EngineManager.getInstance(this).isFirstPlaythrough();
        // The merged data is pushed to the engine and saved before OpenLifeline runs again and
        // starts the game.
        EngineManager.getInstance(this).updateGameData(currentSaveData);
        EngineManager.getInstance(this).save(true);
        OpenLifeline(null);
    }

	/**
	 * Each bundle covers half the bar: completed bundles / 2 + percent / 200. With one bundle done
	 * and the second at 40%, that is 0.5 + 0.2 = 0.7.
	 */
	@Override
	public void bundleDownloadProgress(int percentComplete) {
		// two bundles to download, each will grow increment loading bar from 0 - 50
		float fullPercentComplete = (numBundlesDownloaded / 2f);
		float deltaPercentComplete = (percentComplete / 200f); // 100 / 2
		fullPercentComplete += deltaPercentComplete;
		loadingBar.setProgress(fullPercentComplete);
	}


    /**
     * Runs 60 seconds after the latest resume. A recorded error or a bundle still pending shows
     * the download error dialog; otherwise OpenLifeline is tried again. numBundlesDownloading
     * starts at 2 and only the download callbacks lower it.
     */
    private void checkIfBundleErrors() {
        Log.d("bfgActivity","Check if bundle errors");

    	if ( bundleError ) {
        	showBundleDownloadErrorDialog();
        } else if ( numBundlesDownloading > 0 ) {
			Log.d("bfgActivity","One or more bundles did not finish downloading, show error dialog.");

			showBundleDownloadErrorDialog();
		} else  {
        	OpenLifeline(null);
        }
    }

	/**
	 * Result code 1 with a serializable "data" entry merges that save; code 1 without data shows
	 * the save-load error. Other codes are ignored. The weak reference drops the result if the
	 * activity has been collected.
	 */
	public static class SplashReceiver extends ResultReceiver {

		WeakReference<SplashActivity> splashActivity = null;

		public SplashReceiver(Handler handler) {
			super(handler);
		}

		public void setSplashActivity( SplashActivity a ) {
			splashActivity = new WeakReference<SplashActivity>(a);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			if (resultCode == 1) {
				Serializable serializableData = resultData.getSerializable("data");
				if (serializableData != null) {
					SaveData prevSaveData = (SaveData) serializableData;
					if ( splashActivity != null && splashActivity.get() != null ) {
						splashActivity.get().handlePreviousChapterSaveData(prevSaveData);
					}
				} else {
					if ( splashActivity != null && splashActivity.get() != null ) {
						splashActivity.get().showSaveLoadErrorDialog();
					}
				}
			}

		}

	}
	
	/**
	 * Static and holding only a weak reference, so the pending 60-second timeout does not keep a
	 * destroyed activity alive.
	 */
	public static class SplashRunnable implements Runnable {

		final WeakReference<SplashActivity> splashActivityWeakReference;
		
		public SplashRunnable(SplashActivity activity) {
			splashActivityWeakReference = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void run() {
			if ( splashActivityWeakReference != null && splashActivityWeakReference.get() != null ) {
				splashActivityWeakReference.get().checkIfBundleErrors();
			}
		}
		
	}

	/**
	 * Holds the activity weakly. doInBackground only builds the server splash URL, and
	 * setSplashDrawable moves the Glide work onto the UI thread.
	 */
	private static class SplashLoadAsync extends AsyncTask<Void, Void, Void> {

		final WeakReference<SplashActivity> fSplash;
		final String chapterKey;
		final String sizeString;

		public SplashLoadAsync(String chapterKey, String sizeString, WeakReference<SplashActivity> fSplash) {

			this.chapterKey = chapterKey;
			this.sizeString = sizeString;

			this.fSplash = fSplash;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {

				if (fSplash != null && fSplash.get() != null)
					fSplash.get().setSplashDrawable(ServerInterface.getServerUrl() + "assets/splash/" + chapterKey + "/" + sizeString);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * OK returns to the main menu. This builder does not call setCancelable(false), so the dialog
	 * can also be dismissed without choosing OK.
	 */
	private void showSaveLoadErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.server_save_load_error)
				.setTitle(R.string.server_save_load_error_title);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						backToMainMenu();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Manipulates the "loading" string to look as follows
     * 1. loading.
     * 2. loading..
     * 3. loading...
     * After completion, it resets to "loading" then repeats
     *
     * This executes once per second.
     */
    private void updateLoadingText() {
        // Text that matches none of the four states is left unchanged. The cycle keeps
        // rescheduling itself through getHandler until clearHandlers removes it in onDestroy.
        TextView loadingText = findViewById(R.id.loading_text);

        if (loadingText != null) {
            String loadingString = loadingText.getText().toString();
            if ("loading...".equals(loadingString)) {
                loadingText.setText("loading");
            } else if ("loading".equals(loadingString)) {
                loadingText.setText("loading.");
            } else if ("loading.".equals(loadingString)) {
                loadingText.setText("loading..");
            } else if ("loading..".equals(loadingString)) {
                loadingText.setText("loading...");
            }
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLoadingText();
            }
        }, 1000);
    }

}
