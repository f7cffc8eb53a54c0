package com.tordazo.lifelineengine.topics;

/**
 * Posted when no save could be loaded (the server could not be asked or answered with an error).
 */
public class ServerSaveLoadingError {
}
