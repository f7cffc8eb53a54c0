/*
 * Callback contract for bundle downloads: type keys for start, error and completion, and a percent
 * for progress.
 */
package com.tordazo.lifelineengine;

public interface StoryBundleInterface {

    public void bundleDownloadStarted(String type);
    public void bundleDownloadError(String type);
    public void bundleDownloadProgress(int progress);
    public void bundleDownloadCompleted(String type);
}
