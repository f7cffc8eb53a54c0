// Stand-in for the bfglib deferred deep link callback interface.
package com.bigfishgames.bfglib.deeplinking;

public interface bfgDeferredDeepLinkListener {
    void didReceiveDeferredDeepLink(String deepLink, String error, int providerId, long timeSinceLaunchInMillis);
}
