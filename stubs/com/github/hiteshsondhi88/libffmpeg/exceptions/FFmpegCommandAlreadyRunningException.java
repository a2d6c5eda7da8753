/*
 * Stand-in for the ffmpeg library's "command already running" exception (FFmpegAndroid's
 * com.github.hiteshsondhi88.libffmpeg).
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
