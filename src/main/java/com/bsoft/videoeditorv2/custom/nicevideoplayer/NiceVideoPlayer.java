package com.bsoft.videoeditorv2.custom.nicevideoplayer;

/** Holds the listener of the player's states; the editor implements it. */
public interface NiceVideoPlayer {

    interface PlayerStateListener {
        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onPlaybackCompleted();
    }
}
