package com.tordazo.lifelineengine.topics;

/**
 * Posted when a chapter's save holds no game data yet, so the chapter starts fresh.
 */
public class FirstLaunchTopic {
}
