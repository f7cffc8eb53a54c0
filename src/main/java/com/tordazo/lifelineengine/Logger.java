package com.tordazo.lifelineengine;

/**
 * Analytics and crash logging, as the engine and the screens use it.
 */
public interface Logger {
    void logCustomEvent(String event);

    void logCustomEvent(String event, String value1);

    void logLevelStart(String levelName);

    void logException(Exception exception);
}
