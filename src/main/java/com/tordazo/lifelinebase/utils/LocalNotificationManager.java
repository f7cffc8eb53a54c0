package com.tordazo.lifelinebase.utils;

import android.content.Context;

import com.tordazo.lifelinebase.NotificationSchedulerPhoneImpl;
import com.tordazo.lifelinebase.dialogs.DelayAdSkipDialog;
import com.tordazo.lifelineengine.Utils;

import java.util.HashMap;
import java.util.Map;

public class LocalNotificationManager {

    /**
     * The scheduler is built from the first context passed in and reused afterwards, and later
     * contexts are ignored. Callers should pass the application context.
     */
    private static NotificationSchedulerPhoneImpl localNotif = null;
    private static final int sessionsPerNotificationScheduling = 3;

    private static NotificationSchedulerPhoneImpl getScheduler(Context applicationContext){
        if(localNotif == null){
            localNotif = new NotificationSchedulerPhoneImpl(applicationContext);
        }

        return localNotif;
    }

    /**
     * Cancel any currently scheduled local notifications.
     */
    public static void cancelAll(Context applicationContext){
        NotificationSchedulerPhoneImpl scheduler = getScheduler(applicationContext);
        scheduler.cancelAllAlarms();
        scheduler.cancelAllNotifications();
    }

    public static void scheduleAwayNotifications(Context applicationContext) {
        // Only schedule away notifications on # sessions per notification scheduling
        if ((Utils.numberOfSessions % sessionsPerNotificationScheduling) == 0) {
            NotificationSchedulerPhoneImpl scheduler = getScheduler(applicationContext);
            scheduler.scheduleAwayNotifications();
        }
    }

    /**
     * Schedule a notification to be shown when the ad delay is complete
     */
    public static void scheduleAdDelayNotification(Context applicationContext, long timeRemaining, int chapterId) {
        NotificationSchedulerPhoneImpl scheduler = getScheduler(applicationContext);
        scheduler.scheduleAdDelayFinishedNotification(timeRemaining, chapterId);
    }

    /**
     * Schedule a notification to let the user know their timed bonuses are ready.
     * @param timeRemaining time remaining until the bonus is ready.
     */
    public static void scheduleTimedBonusNotification(Context applicationContext, long timeRemaining) {
        // Only this method guards against a null context. The others pass it straight to the
        // scheduler.
        if (applicationContext == null){
            return;
        }
        NotificationSchedulerPhoneImpl scheduler = getScheduler(applicationContext);
        scheduler.scheduleTimedBonusReadyNotification(timeRemaining);
    }

    /**
     * Goes through any in-progress ad delays and schedules notifications for them to be done.
     * @param applicationContext The application's context is needed to initialize the notification
     *                           scheduler.
     */
    public static void scheduleInProgressAdDelays(Context applicationContext) {
        HashMap<Integer, Long> pendingDelays = DelayAdSkipDialog.getAdDelaysInProgress(applicationContext);
        // Remaining time is end minus now in milliseconds. A delay ending 1,000 ms from now gives
        // 1000, and one that has already ended gives zero or less, passed on unchanged.
        Long currentTime = System.currentTimeMillis();

        // Iterate through pending delays and schedule notifications for each of those.
        for(Map.Entry<Integer, Long> pendingDelay : pendingDelays.entrySet()){
            Integer chapterId = pendingDelay.getKey();
            Long    endTime = pendingDelay.getValue();

            // Schedule the notification for the remaining delay time
            scheduleAdDelayNotification(applicationContext, endTime - currentTime, chapterId);
        }
    }
}
