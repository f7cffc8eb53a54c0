package com.tordazo.lifelineengine;

import android.content.Context;

import com.tordazo.lifelineengine.topics.ScheduleTopic;

/**
 * Schedules local notifications for story nodes that arrive while the app is away.
 */
public interface NotificationSchedulerInterface {
    void setContext(Context context);

    void scheduleNotifications(ScheduleTopic topic);

    void cancelAllNotifications();

    void cancelAllAlarms();
}
