/*
 * Stand-in for the ffmpeg library's runner (FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg,
 * which runs an ffmpeg built for Android). It hands each command on to the ffmpeg found on the
 * PATH, one command at a time, with standard input closed, and reports to the handler on the main
 * looper.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

public class FFmpeg {

    private static FFmpeg instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Process process;

    /**
     * The context is not used here, because commands run the ffmpeg found on the PATH; the library
     * itself uses it to reach the ffmpeg binary it installs in the app's files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Runs ffmpeg with these arguments; throws while another command still runs. */
    public synchronized void execute(String[] args, FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        } catch (IOException e) {
            mainHandler.post(() -> {
                handler.onStart();
                handler.onFailure(String.valueOf(e.getMessage()));
                handler.onFinish();
            });
            return;
        }
        process = started;
        mainHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exit;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    String current = line;
                    mainHandler.post(() -> handler.onProgress(current));
                }
                exit = started.waitFor();
            } catch (IOException | InterruptedException e) {
                exit = -1;
            }
            final boolean success = exit == 0;
            synchronized (FFmpeg.this) {
                if (process == started) {
                    process = null;
                }
            }
            mainHandler.post(() -> {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }, "ffmpeg").start();
    }

    /** A command is running. */
    public synchronized boolean isFFmpegCommandRunning() {
        return process != null && process.isAlive();
    }

    /** Kills the running command. */
    public synchronized void killRunningProcesses() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
