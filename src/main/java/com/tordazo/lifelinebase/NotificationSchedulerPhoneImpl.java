/*
 * Schedules and cancels the game's local notifications by setting AlarmManager alarms that
 * broadcast to NotificationBroadcastReciever. Each scheduling method first makes sure the
 * notification channel exists. It then builds an intent carrying id, message, style and "new"
 * extras, gives that intent a distinct action taken from a rolling counter, wraps it in a
 * PendingIntent and sets an RTC alarm. cancelAllAlarms rebuilds an intent for every action the
 * counter can produce, so it can cancel each pending alarm. One shared instance is reached through
 * sharedInstance, which also swaps in the newest context on each later call.
 */
package com.tordazo.lifelinebase;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.GameManager;
import com.tordazo.lifelineengine.NotificationSchedulerInterface;
import com.tordazo.lifelineengine.data.SequenceNode;
import com.tordazo.lifelineengine.topics.ScheduleTopic;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NotificationSchedulerPhoneImpl implements NotificationSchedulerInterface  {

    /**
     * Lazily created singleton, and the only instance sharedInstance hands out.
     */
    private static NotificationSchedulerInterface mSharedInstance;

    /**
     * Held weakly so the long-lived singleton does not keep an activity alive; setContext replaces
     * it with a fresh reference.
     */
    private WeakReference<Context> context;
    /**
     * Rolling counter behind getAlarmInt; after each call it holds a value in 1..101.
     */
    private int mAlarmInt = 0;
    /**
     * 1000*60 = 60,000 ms, which is one minute.
     */
    private final int MIN_NODE_DELAY = 1000*60; //Don't schedule a notification for 1 minute or less

    public static final String CHANNEL_ID = "notification_channel";
    public static final String TAG = "NotificationScheduler";

    public NotificationSchedulerPhoneImpl(Context ctx) {
        this.context = new WeakReference<>(ctx);
    }

    /**
     * Creates the instance on the first call; every later call keeps that instance and only points
     * it at the given context.
     */
    public static NotificationSchedulerInterface sharedInstance(Context _context) {
        if (mSharedInstance == null) {
            mSharedInstance = new NotificationSchedulerPhoneImpl(_context);
        } else {
            //This will update the context
            mSharedInstance.setContext(_context);
        }
        return mSharedInstance;
    }


    @Override
    public void setContext(Context _context){
        this.context = new WeakReference<Context>(_context);
    }

    /**
     * Returns true only for the type codes listed in the switch; every other type reaches the
     * default branch and yields false.
     */
    private boolean shouldIgnoreSequenceNode(SequenceNode n){
        switch (n.getType()) {
            case 0:
                //intentional fallthrough
            case 1:
                //intentional fallthrough
            case 3:
                //intentional fallthrough
            case 5:
                //intentional fallthrough
            case 6:
                //intentional fallthrough
            case 13:
                //intentional fallthrough
            case 14:
                //intentional fallthrough
            case 15:
                //intentional fallthrough
            case 16:
                //intentional fallthrough
            case 17:
                //intentional fallthrough
            case 18:
                //intentional fallthrough
            case 19:
                return true;
            default:
                break;
        }
        return false;
    }



    @Override
    @Subscribe
    public void scheduleNotifications(ScheduleTopic topic) {
    }

    @Override
    public void cancelAllNotifications(){

        // Removes the notifications already shown by this app; alarms that are still pending are
        // left alone, since cancelAllAlarms handles those.
        NotificationManager nMgr = (NotificationManager) this.context.get().getSystemService(Context.NOTIFICATION_SERVICE);

        if(nMgr != null){
            nMgr.cancelAll();
        }
    }

    //Schedules the away notifications: after 4 hr, then 8am the next day, then 8am three days later
    public void scheduleAwayNotifications(){
        Log.d(TAG, "Scheduling away notifications");
        // Runs 1, 2, 3 across the loop and is sent as the "id" extra of each of the three
        // notifications.
        int x = 0;
        int[] timing = { 4, 24, 72 };
        createNotificationChannel();

        for (int i = 0; i < timing.length; i++) {
            x++;
            // A fresh action number per alarm keeps the three PendingIntents distinct; otherwise
            // they would match each other and each new alarm would replace the one before it.
            int alarmInt = getAlarmInt();
            Intent notificationIntent = new Intent(this.context.get(), NotificationBroadcastReciever.class);
            String message = EngineManager.getInstance(this.context.get()).lookUpWord("story_notification_away");
            // If the engine has no localized text, the bundled resource string is used. The
            // chapterID extra is attached only when the lookup succeeded and this is the first
            // pass.
            if(message == null){
                message = this.context.get().getResources().getString(R.string.story_notification_away);
            } else if(i == 0){
                //First notification only, we have a chapter to continue from
                notificationIntent.putExtra("chapterID",GameManager.getInstance().getCurrentChapterID());
            }
            // Delay relative to now, for example 4 h * 60 * 1000 * 60 = 14,400,000 ms on the first
            // pass; passes 1 and 2 overwrite it below.
            long triggerMS = timing[i]*60*1000*60; // convert hours into ms from now
            // The second and third notifications ignore their timing entries and fire at 08:00:00
            // local time, one and three days from today; their message is also replaced
            // unconditionally.
            if(i == 1) {
                message = this.context.get().getResources().getString(R.string.groupc_story_notification_away_24);
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeZone(TimeZone.getDefault());
                gc.add(GregorianCalendar.DATE, 1);
                gc.set(GregorianCalendar.HOUR_OF_DAY, 8);
                gc.set(GregorianCalendar.MINUTE, 0);
                gc.set(GregorianCalendar.SECOND, 0);
                // The calendar time is turned back into a delay from now so all three passes share
                // the scheduling code below, which adds the current time again.
                triggerMS = gc.getTimeInMillis() - System.currentTimeMillis();
            } else if(i == 2) {
                message = this.context.get().getResources().getString(R.string.story_notification_away_72);
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeZone(TimeZone.getDefault());
                gc.add(GregorianCalendar.DATE, 3);
                gc.set(GregorianCalendar.HOUR_OF_DAY, 8);
                gc.set(GregorianCalendar.MINUTE, 0);
                gc.set(GregorianCalendar.SECOND, 0);
                triggerMS = gc.getTimeInMillis() - System.currentTimeMillis();
            }
            notificationIntent.putExtra("id", x);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("style", "system");
            notificationIntent.putExtra("new", true);
            notificationIntent.setAction(""+alarmInt);
            // Every PendingIntent here uses request code 0, so only the action distinguishes them.
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier intent instead of
            // keeping the old ones.
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(this.context.get(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) this.context.get().getSystemService(Context.ALARM_SERVICE);
            if(am != null){
                // From API 19 on, set() is inexact, so setExact is used there to keep the
                // requested time. RTC alarms do not wake a sleeping device.
                if (Build.VERSION.SDK_INT >= 19) {
                    am.setExact(AlarmManager.RTC, triggerMS + System.currentTimeMillis(), mAlarmSender);
                } else {
                    am.set(AlarmManager.RTC, triggerMS + System.currentTimeMillis(), mAlarmSender);
                }
            }
        }
    }

    /**
     * timeMs is a delay from now in milliseconds; a zero or negative delay is only logged and
     * schedules nothing.
     */
    public void scheduleAdDelayFinishedNotification(long timeMs, int chapterID){
        if (timeMs <= 0) {
            Log.e(TAG, "Not scheduling ad delay since delay remaining is negative. Chapter id is: " + chapterID);
        }
        else {
            int x = 1;
            createNotificationChannel();
            int alarmInt = getAlarmInt();
            Intent notificationIntent = new Intent(this.context.get(), NotificationBroadcastReciever.class);
            String message = this.context.get().getResources().getString(R.string.story_notification_after_delay);
            notificationIntent.putExtra("id", x);
            notificationIntent.putExtra("message", message);
            notificationIntent.putExtra("chapterID", chapterID);
            notificationIntent.putExtra("style", "system");
            notificationIntent.putExtra("new", true);
            notificationIntent.setAction(""+alarmInt);
            PendingIntent mAlarmSender = PendingIntent.getBroadcast(this.context.get(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) this.context.get().getSystemService(Context.ALARM_SERVICE);
            if(am != null){
                if (Build.VERSION.SDK_INT >= 19) {
                    am.setExact(AlarmManager.RTC, timeMs + System.currentTimeMillis(), mAlarmSender);
                } else {
                    am.set(AlarmManager.RTC, timeMs + System.currentTimeMillis(), mAlarmSender);
                }
            }
        }
    }

    /**
     * timeMs is a delay from now in milliseconds and is scheduled without any range check.
     */
    public void scheduleTimedBonusReadyNotification(long timeMs){
        int x = 1;
        createNotificationChannel();
        int alarmInt = getAlarmInt();
        Intent notificationIntent = new Intent(this.context.get(), NotificationBroadcastReciever.class);
        String message = this.context.get().getResources().getString(R.string.notification_timed_refill);
        notificationIntent.putExtra("id", x);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("style", "system");
        notificationIntent.putExtra("new", true);
        notificationIntent.setAction(""+alarmInt);
        PendingIntent mAlarmSender = PendingIntent.getBroadcast(this.context.get(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) this.context.get().getSystemService(Context.ALARM_SERVICE);
        if(am != null){
            if (Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.RTC, timeMs + System.currentTimeMillis(), mAlarmSender);
            } else {
                am.set(AlarmManager.RTC, timeMs + System.currentTimeMillis(), mAlarmSender);
            }
        }
    }


    /**
     * Resets once the counter passes 100 and then increments it, so values cycle 1, 2, ..., 101,
     * 1, and so on. Example: at 101 the next call resets to 0 and returns 1.
     */
    private int getAlarmInt(){
        if(mAlarmInt > 100){
            mAlarmInt = 0;
        }

        mAlarmInt++;
        return mAlarmInt;
    }

    @Override
    public void cancelAllAlarms(){

        // 1..101 covers every action getAlarmInt can return, so any alarm set by the scheduling
        // methods is reached.
        for(int x = 1; x <= 101; x++){
            Intent toSend = new Intent(this.context.get(), NotificationBroadcastReciever.class);
            // The action, target class and request code must equal those used when scheduling, so
            // that this PendingIntent matches the earlier one and its alarm is cancelled.
            toSend.setAction(""+x);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context.get(), 0, toSend, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) this.context.get().getSystemService(Context.ALARM_SERVICE);
            if(am != null){
                am.cancel(pendingIntent);
            }
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.context.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                // The channel is created only when missing, so an existing channel and the
                // settings the user has changed on it are kept.
                if(notificationChannel == null) {
                    CharSequence name = this.context.get().getString(R.string.channel_name);
                    String description = this.context.get().getString(R.string.channel_description);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        }
    }





}
