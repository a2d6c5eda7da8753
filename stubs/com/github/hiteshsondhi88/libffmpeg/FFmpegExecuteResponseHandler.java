/*
 * Stand-in for the ffmpeg library's response handler (FFmpegAndroid's
 * com.github.hiteshsondhi88.libffmpeg). The FFmpeg stand-in delivers every call on the main looper.
 */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    /** The command finished, after success or failure. */
    void onFinish();

    /** The command failed; the whole output so far. */
    void onFailure(String output);

    /** The command exited with 0; the whole output. */
    void onSuccess(String output);

    /** One line of ffmpeg's output, as it comes. */
    void onProgress(String line);

    /** The command started. */
    void onStart();
}
