/*
 * Runs an ffmpeg command handed over in a started intent and follows it through the library's
 * callbacks. onStart shows an ongoing notification, onProgress updates its bar from the time
 * ffmpeg reports, and onSuccess or onFailure records or cleans up the output. onFinish removes the
 * notification and stops the service for this start. Only intents with the convert action are
 * handled; others return at once.
 */
package com.bsoft.videoeditorv2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.videostareditor.video.maker.star.R;

import java.io.File;

import app.video.convert.database.VideoDatabase;
import app.video.convert.util.DebugLog;
import app.video.convert.util.MediaScanner;
import app.video.convert.util.MediaUtils;
import app.video.convert.util.toast.ToastUtils;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

/**
 * Runs a screen's ffmpeg command (action "action_convert"), shows its progress in a notification,
 * and on success scans and records the new file; on failure it deletes the partial file that the
 * command wrote, and leaves a file that was there before it.
 */
public class ConvertService extends Service {

    /**
     * Conversion kinds sent by the screens; record maps TYPE_GIF to table type 2, TYPE_AUDIO to 1
     * and the rest, TYPE_MUSIC included, to 0.
     */
    public static final int TYPE_TRIM = 0, TYPE_GIF = 1, TYPE_MUSIC = 2, TYPE_AUDIO = 4;
    private static final String CHANNEL_ID = "convert";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"action_convert".equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        String[] command = intent.getStringArrayExtra("extra_command_execute");
        String newPath = intent.getStringExtra("extra_new_video_path");
        String title = intent.getStringExtra("extra_video_title");
        int type = intent.getIntExtra("extra_type_convert", TYPE_TRIM);
        // The music command covers the whole video, whose length comes in milliseconds.
        float seconds = type == TYPE_MUSIC ? intent.getLongExtra("extra_duration", 0) / 1000f
                : intent.getIntExtra("extra_duration_destination_file", 0);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with this id leaves it as it is, so repeating
        // this on each start does not add a second one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.progress_dialog_saving), NotificationManager.IMPORTANCE_LOW));
        Notification.Builder progress = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.progress_dialog_saving))
                .setContentText(title)
                .setOngoing(true)
                .setProgress(100, 0, false);
        // Checked before the command runs, so a failure deletes only a file this command created
        // and never one that was there already.
        boolean existed = new File(newPath).exists();
        try {
            FFmpeg.getInstance(this).execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFinish() {
                    manager.cancel(NOTIFICATION_ID);
                    // stopSelf with this start's id stops the service only if no later start has
                    // arrived since.
                    stopSelf(startId);
                }

                @Override
                public void onFailure(String output) {
                    DebugLog.log("Failed " + output);
                    if (!existed) {
                        new File(newPath).delete();
                    }
                    ToastUtils.makeText(ConvertService.this, getString(R.string.can_not_create_file), ToastUtils.DEFAULT_DURATION, ToastUtils.ERROR).show();
                }

                @Override
                public void onSuccess(String output) {
                    record(type, newPath, title);
                    ToastUtils.makeText(ConvertService.this, getString(R.string.save_video_success), ToastUtils.DEFAULT_DURATION, 1).show();
                }

                @Override
                public void onProgress(String line) {
                    // A length of 0 means no progress is known, and the bar stays at 0.
                    if (seconds > 0) {
                        // For 12.5 seconds and a line with time=00:00:05.00 this gives 5 * 100 /
                        // 12.5 = 40. The time is capped at 13, the rounded-up length, so up to 104
                        // can come out, and Math.min keeps the bar at 100.
                        int percent = (int) (MediaUtils.parseProgress(line, (long) Math.ceil(seconds)) * 100 / seconds);
                        manager.notify(NOTIFICATION_ID, progress.setProgress(100, Math.min(percent, 100), false).build());
                    }
                }

                @Override
                public void onStart() {
                    manager.notify(NOTIFICATION_ID, progress.build());
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The library runs one command at a time; when another is running, this start ends at
            // once with the error toast.
            ToastUtils.makeText(this, getString(R.string.can_not_create_file), ToastUtils.DEFAULT_DURATION, ToastUtils.ERROR).show();
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** GIFs are recorded as type 2 with no duration, audio as type 1, videos as type 0. */
    private void record(int type, String path, String title) {
        // File length in bytes, stored as text.
        String size = String.valueOf(new File(path).length());
        VideoDatabase database = VideoDatabase.getInstance(this);
        if (type == TYPE_GIF) {
            MediaScanner.scanGif(this, path, title);
            database.insertVideo(title, path, 0L, size, 2, "", "");
        } else {
            MediaScanner.scanVideo(this, path, title);
            // The length is read back from the written file, or 0 if it can't be read.
            database.insertVideo(title, path, MediaUtils.getMediaDuration(path), size, type == TYPE_AUDIO ? 1 : 0, "", "");
        }
    }
}
