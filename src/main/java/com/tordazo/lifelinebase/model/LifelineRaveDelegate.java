/*
 * Receives sign-in, profile and login callbacks from the bfgRave service for one activity, which
 * is held weakly so the delegate does not keep it alive. A successful sign-in with a new Rave ID
 * triggers an account merge through PlayerService, and logout clears the stored ID and restarts
 * the app. Cancelled or failed sign-ins and login errors are broadcast through
 * NSNotificationCenter, and the remaining callbacks only log.
 */
package com.tordazo.lifelinebase.model;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgreporting.bfgRave;
import com.tordazo.lifelinebase.PlayerService;

import java.lang.ref.WeakReference;

public class LifelineRaveDelegate implements bfgRave.bfgRaveDelegate {
  private static final String TAG = "RaveDelegate";
	/**
	 * Name of the notification posted by bfgRaveUserLoginError.
	 */
	public static final String RAVE_LOGIN_ERROR = "RAVE_LOGIN_ERROR";
	
	private final WeakReference<Activity> activity;

	public LifelineRaveDelegate(Activity activity) {
		this.activity = new WeakReference<>(activity);
	}

	@Override
	public void bfgRaveSignInSucceeded() {
		// Nothing happens once the activity has been released.
		if (activity != null && activity.get() != null) {
			Activity currentActivity = activity.get();
			Log.d(TAG, "bfgRaveSignInSucceeded");			
			
			// Check if we need to merge profiles
			String currentRaveID = bfgRave.sharedInstance().currentRaveId();
			bfgRave.sharedInstance().lastRaveId();
			String previousRaveID = PlayerService.getInstance().getRaveID();
			// A null stored ID never equals the current one, so a first sign-in also goes through
			// the merge, while matching IDs skip it.
			if (!currentRaveID.equals(previousRaveID)) {
        Log.d(TAG,"Restart the application now that the user has logged in so that we can fetch the correct data");
			  PlayerService.getInstance().performAccountMerge(currentActivity, currentRaveID, previousRaveID);
			}							
		}
	}

	@Override
	public void bfgRaveSignInCancelled() {
    Log.d(TAG, "bfgRaveSignInCancelled");

    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    if (nc != null) {
      // The notification carries the weak reference to the activity as its object, not the
      // activity itself.
      NSNotification notification = NSNotification.notificationWithName("AUTH_SIGN_IN_CANCEL", activity);
      nc.postNotification(notification, 0);
    }
	}

	@Override
	public void bfgRaveSignInFailedWithError(Exception error) {
    Log.d(TAG, "bfgRaveSignInFailedWithError");
		error.printStackTrace();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null) {
			NSNotification notification = NSNotification.notificationWithName("AUTH_SIGN_IN_ERROR", activity);
			nc.postNotification(notification, 0);
		}		
	}

	@Override
	public void bfgRaveProfileFailedWithError(Exception error) {
    Log.d(TAG, "bfgRaveProfileFailedWithError");
		error.printStackTrace();
	}

	@Override
	public void bfgRaveProfileSucceeded() {
    Log.d(TAG, "bfgRaveProfileSucceeded");
	}

	@Override
	public void bfgRaveProfileCanceled() {
    Log.d(TAG, "bfgRaveProfileCanceled");
	}

  @Override
  public void bfgRaveChangeDisplayNameDidSucceed() {
    Log.d(TAG, "bfgRaveChangeDisplayNameDidSucceed");
  }

  @Override
  public void bfgRaveChangeDisplayNameDidFailWithError(Exception error) {
    Log.d(TAG, "bfgRaveChangeDisplayNameDidFailWithError");
  }

  @Override
  public void bfgRaveUserLoginError(Exception error) {
    Log.d(TAG, "bfgRaveUserLoginError");

    NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    if (nc != null) {
      // Unlike the sign-in notifications, this one carries no object.
      NSNotification notification = NSNotification.notificationWithName(RAVE_LOGIN_ERROR, null);
      nc.postNotification(notification, 0);
    }
  }

  @Override
  public void bfgRaveSignInCOPPAResult(boolean result) {
    Log.d(TAG, "bfgRaveSignInCOPPAResult");
  }

  @Override
	public void bfgRaveUserDidLogin(bfgRave.LoginDetails loginDetails) {
		if (activity != null && activity.get() != null) {
      Log.d(TAG, "bfgRaveUserDidLogin");
		}
	}

  @Override
	public void bfgRaveUserDidLogout() {
		if (activity != null && activity.get() != null) {
			Activity currentActivity = activity.get();
      Log.d(TAG, "bfgRaveUserDidLogout");
			
			// Clear the stored Rave ID as we have logged out.
    	PlayerService.getInstance().setRaveID(null);				
    	Log.d(TAG, "Restart the application now that the user has logged out so that we can fetch the correct data");
			// The ID is cleared before the restart, so the next sign-in compares against null and
			// performs a merge.
			restartApplication(currentActivity);
		}
	}

    /**
     * Builds a restart-task intent for the package's launch activity, starts it and then ends the
     * process with System.exit, so no code after this call runs.
     */
    private void restartApplication(Activity activity) {
      Context appContext = activity.getBaseContext();
      PackageManager packageManager = appContext.getPackageManager();
      Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
      ComponentName componentName = intent.getComponent();
      // makeRestartActivityTask clears the existing task, so the relaunched activity starts a
      // fresh back stack.
      Intent mainIntent = Intent.makeRestartActivityTask(componentName);
      activity.startActivity(mainIntent);
      System.exit(0);      
    }

}
