/*
 * Stand-in for the video player library's callback (obfuscated as a_2 in the app); the
 * BetterVideoPlayer stand-in beside it fires these.
 */
package com.halilibo.bettervideoplayer;

public interface a_2 {

    /** Paused. */
    void a(BetterVideoPlayer player);

    /** Playback error. */
    void a(BetterVideoPlayer player, Exception e);

    /** The library's own controls were toggled; the stand-in has none and never fires it. */
    void a(BetterVideoPlayer player, boolean shown);

    /** Every play/pause change. */
    void a(boolean playing);

    /** Buffering percent. */
    void a(int percent);

    /** The position while playing. */
    void a(int position, BetterVideoPlayer player);

    /** Prepared. */
    void b(BetterVideoPlayer player);

    /** Preparing. */
    void c(BetterVideoPlayer player);

    /** Stopped. */
    void d(BetterVideoPlayer player);

    /** Completed. */
    void e(BetterVideoPlayer player);

    /** Started. */
    void f(BetterVideoPlayer player);
}
