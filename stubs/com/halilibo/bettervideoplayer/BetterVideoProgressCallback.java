/*
 * Stand-in for the BetterVideoPlayer library's progress callback: the position while playing.
 */
package com.halilibo.bettervideoplayer;

public interface BetterVideoProgressCallback {

    void onVideoProgressUpdate(int position, int duration);
}
