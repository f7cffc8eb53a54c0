package com.tordazo.lifelineengine.topics;

/**
 * Posted once the story engine runs with the current game's save loaded.
 */
public class EngineStartedTopic {
}
