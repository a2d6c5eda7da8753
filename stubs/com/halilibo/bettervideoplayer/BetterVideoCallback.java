/*
 * Stand-in for the BetterVideoPlayer library's callback; the BetterVideoPlayer stand-in beside it
 * fires these.
 */
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {

    void onPaused(BetterVideoPlayer player);

    void onError(BetterVideoPlayer player, Exception e);

    /** The library's own controls were toggled; the stand-in has none and never fires it. */
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);

    /** Every play/pause change. */
    void onPlayStateChanged(boolean playing);

    void onBuffering(int percent);

    /** The position while playing. */
    void onPositionChanged(int position, BetterVideoPlayer player);

    void onPrepared(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onStopped(BetterVideoPlayer player);

    void onCompletion(BetterVideoPlayer player);

    void onStarted(BetterVideoPlayer player);
}
