/*
 * Opens a video from the starting intent's data or from the system picker, reads its metadata into
 * a Bundle, and hands that Bundle to the trim or video-to-MP3 screen when its button is tapped.
 * The Bundle stays null until a video is read, and the buttons refuse to open a tool until then. A
 * receiver registered in onCreate and removed in onDestroy lets other screens pop the back stack
 * or hide the keyboard by broadcast.
 */
package com.bsoft.videoeditorv2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.videostareditor.video.maker.star.R;

import java.io.File;

import app.video.convert.util.MediaUtils;
import app.video.convert.util.SettingsStore;
import app.video.convert.util.toast.ToastUtils;
import app.videoconvert.TrimVideoFragment;
import app.videoconvert.VideoToMp3Fragment;
import com.bsoft.videoeditorv2.model.VideoModel;

/**
 * The start: opens the video it is started with (a file path or a content Uri), or asks the
 * system for one, and offers the two tools on it.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_VIDEO = 1;
    private Bundle videoArguments;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_back_video_editor".equals(intent.getAction())) {
                getSupportFragmentManager().popBackStack();
            } else if ("close_keyboard".equals(intent.getAction())) {
                MediaUtils.hideKeyboard(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getInstance returns null until this runs, so it comes before any tool can open.
        SettingsStore.init(this);
        IntentFilter filter = new IntentFilter("action_back_video_editor");
        filter.addAction("close_keyboard");
        // Not exported, so only broadcasts from within the app reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The arguments are read when the button is tapped, so a video chosen later is the one
        // passed.
        findViewById(R.id.btn_video_editor).setOnClickListener(view -> openTool(TrimVideoFragment.newInstance(videoArguments)));
        findViewById(R.id.btn_video_to_mp3).setOnClickListener(view -> openTool(VideoToMp3Fragment.newInstance(videoArguments)));
        if (getIntent().getData() != null) {
            openVideo(getIntent().getData());
        } else if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQUEST_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a Uri leaves the current video as it was.
        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            openVideo(data.getData());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void openTool(Fragment tool) {
        if (videoArguments == null) {
            // Type 2 is the warning colour.
            ToastUtils.makeText(this, getString(R.string.choose_video), ToastUtils.DEFAULT_DURATION, 2).show();
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.container, tool).addToBackStack(null).commit();
    }

    /** Reads the video with MediaMetadataRetriever into the arguments both tools take. */
    private void openVideo(Uri uri) {
        // A file Uri or one without a scheme already holds the path; any other is looked up
        // through MediaStore.
        String path = "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : queryPath(uri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing duration makes parseLong throw, which lands in the catch like any other
            // read failure.
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Lowercased so "clip.MP4" still counts as MP4.
            String extension = MediaUtils.getExtension(path).toLowerCase();
            Bundle arguments = new Bundle();
            arguments.putParcelable("video_model", new VideoModel(path, String.valueOf(duration)));
            arguments.putBoolean("extra_is_mp4_video", extension.equals(".mp4"));
            arguments.putInt("actrion", 0);
            // Width then height, for example "1920x1080".
            arguments.putString("video_resolution", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Anything but "yes", including no value, marks the video silent.
            arguments.putBoolean("extra_is_silent_video", !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
            arguments.putLong("extra_duration", duration);
            arguments.putBoolean("extra_is_3gp_video", extension.equals(".3gp"));
            // Set only after every read succeeded, so a failed file keeps the previously opened
            // video's arguments.
            videoArguments = arguments;
            ((TextView) findViewById(R.id.tv_video)).setText(new File(path).getName());
        } catch (Exception e) {
            ToastUtils.makeText(this, getString(R.string.not_support_this_file), ToastUtils.DEFAULT_DURATION, ToastUtils.ERROR).show();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The file behind a content Uri, as MediaStore records it. */
    private String queryPath(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            // try-with-resources closes the cursor; a null cursor or no row gives null.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
