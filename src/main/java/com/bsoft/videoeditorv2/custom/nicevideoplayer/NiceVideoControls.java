package com.bsoft.videoeditorv2.custom.nicevideoplayer;

/** Holds the listener of the player's controls; the editor implements it. */
public interface NiceVideoControls {

    interface PlaybackListener {
        void onTimeChanged(long time);

        void onDurationChanged(long duration);

        void onControllerShown();

        void onControllerHidden();
    }
}
