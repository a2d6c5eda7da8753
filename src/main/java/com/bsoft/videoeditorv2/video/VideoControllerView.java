package com.bsoft.videoeditorv2.video;

/** Holds the listener of the video controller; the screens implement it. */
public interface VideoControllerView {

    interface ControllerListener {
        void onSeekFinished();
    }
}
