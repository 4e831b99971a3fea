/*
 * Small replacement for GlideToVectorYou (not served): load result callbacks.
 */
package com.github.twocoffeesoneteam.glidetovectoryou;

public interface GlideToVectorYouListener {
    void onLoadFailed();

    void onResourceReady();
}
