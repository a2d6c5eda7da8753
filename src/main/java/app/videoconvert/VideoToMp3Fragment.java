/*
 * Lets the user trim a local video on a timeline, preview only the trimmed range, choose an audio
 * format and bitrate, and then pass an ffmpeg argument list to a background service that writes
 * the audio file. initView reads the arguments, binds the views, and prepares the player and the
 * timeline. The toolbar save item leads through startSave to the SaveTask name dialog, whose
 * onSave callback calls startConversion to build the output path and command and start
 * ConvertService. The format and bitrate menus write shared fields (extension, bitrate,
 * m4aBitrate, isM4a, copyStream) that startConversion reads. Timeline progress values, scaled by
 * the video length into milliseconds, drive preview looping, the length checks and the ffmpeg
 * -ss/-t values.
 */
package app.videoconvert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.video.convert.callback.SaveCallback;
import app.video.convert.dialog.SaveTask;
import app.video.convert.util.DebugLog;
import app.video.convert.util.SettingsStore;
import app.video.convert.util.toast.ToastUtils;

import com.bsoft.videoeditorv2.model.VideoModel;
import com.bsoft.videoeditorv2.service.ConvertService;
import com.bsoft.videoeditorv2.video.VideoControllerView.ControllerListener;
import com.bsoft.videoeditorv2.video.VideoTimelineView;
import com.bsoft.videoeditorv2.view.RangeSeekBar;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Fragment screen that also acts as its own click listener, video controller listener and SaveTask
 * callback, so the dialogs and views report straight back into these methods.
 */
public class VideoToMp3Fragment extends BaseFragment implements View.OnClickListener, ControllerListener, SaveCallback {
    /**
     * Indices into extensions and formatLabels; selectFormat uses one index to pick both the file
     * suffix and the label shown in formatText.
     */
    private static final int FORMAT_MP3_INDEX = 0;
    private static final int FORMAT_WAV_INDEX = 1;
    private static final int FORMAT_M4A_INDEX = 2;
    private static final int FORMAT_AAC_INDEX = 3;
    private static final String MP4_EXTENSION = ".mp4";
    /**
     * Bitrate used by startConversion when the user never picked one from a bitrate menu.
     */
    private String defaultBitrate = "128k";
    /**
     * Builds the timestamp part of the suggested file name; Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Suffix startConversion falls back to when no format was chosen and neither M4A nor stream
     * copy applies.
     */
    private String outputExtension = ".mp3";
    /**
     * Null until selectFormat runs; startConversion overwrites it with ".m4a" or ".aac" in the M4A
     * and copy cases.
     */
    private String extension = null;
    /**
     * ffmpeg -b:a value such as "192k", set by selectMp3Bitrate and defaulted to defaultBitrate in
     * startConversion.
     */
    private String bitrate = null;
    private String pendingPath;
    private String pendingName = null;
    private String[] extensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};
    private String[] formatLabels = {"MP3", "WAV", "M4A", "AAC", "OGG"};
    /**
     * bitrateLabels and bitrateValues are parallel: selectMp3Bitrate reads the same index 0..4
     * from both, so index 2 gives "192kbps" on screen and "192k" for ffmpeg.
     */
    private String[] bitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps", "320kbps"};
    private String[] bitrateValues = {"128k", "160k", "192k", "256k", "320k"};
    /**
     * Parallel three-entry arrays read by selectM4aBitrate with index 0..2; index 1 gives "192k"
     * and "192kbps".
     */
    private String[] m4aBitrateValues = {"128k", "192k", "256k"};
    private String[] aacBitrateLabels = {"128kbps", "192kbps", "256kbps"};
    /**
     * Set only by selectM4aBitrate; startConversion fills it with defaultBitrate when still null.
     */
    private String m4aBitrate = null;
    ImageView playButton;
    /**
     * True between onCompletion and the next onStarted; onClick uses it to decide whether a tap
     * re-shows the controls.
     */
    private boolean completed = false;
    /**
     * When true, startConversion writes ".aac" with the audio copied as-is, and showBitrateMenu
     * returns without doing anything.
     */
    private boolean copyStream = false;
    /**
     * Decides which bitrate array a bitrate menu click indexes, and makes startConversion force
     * the ".m4a" suffix.
     */
    private boolean isM4a = false;
    private BetterVideoPlayer videoPlayer;
    private RangeSeekBar rangeSeekBar;
    /**
     * Set while the timeline handles are being dragged and cleared by onSeekFinished.
     */
    private boolean seeking;
    private String[] ffmpegCommand;
    private ProgressDialog progressDialog;
    private VideoTimelineView timelineView;
    /**
     * Set after the range-too-short toast is shown during a timeline drag; the next callback
     * clears it.
     */
    private boolean tooShortWarned = false;
    /**
     * Tracks whether the play button is shown; written by showControls, the delayed hide and
     * PlayButtonHideListener.
     */
    private boolean controlsVisible = true;
    /**
     * Created lazily by scheduleHideControls and shared with showControls so either can drop a
     * pending hide.
     */
    private Handler handler;
    /**
     * Holds the output folder first and then folder plus title plus suffix; cancelSaving deletes
     * the file at this path.
     */
    private String outputPath;
    /**
     * Read from the arguments; picks the format menu that offers stream copy and the initial copy
     * mode.
     */
    private boolean isMp4Video = false;
    private SaveTask saveTask;
    private VideoModel videoModel;
    /**
     * Whole-second length of the selected range, checked in startSave before the name dialog
     * opens.
     */
    private int durationSeconds;
    private View unusedView;
    View bitrateButton;
    View formatButton;
    private TextView formatText;
    private TextView bitrateText;
    /**
     * Shared FFmpeg instance; cancelSaving uses it to stop a running command.
     */
    private FFmpeg convertManager;

    @Override
    protected int getLayoutId() {
        return R.layout.videotomp3;
    }

    public static int defaultStatus;
    public static int defaultFormatIndex = 2;


    /**
     * The bundle must carry a parcelable "video_model" and a boolean "extra_is_mp4_video", both
     * read in readArguments.
     */
    public static VideoToMp3Fragment newInstance(Bundle bundle) {
        VideoToMp3Fragment videoToMp3 = new VideoToMp3Fragment();
        videoToMp3.setArguments(bundle);
        return videoToMp3;
    }

    /**
     * Clears the toolbar menu before inflating the save menu so repeated calls do not leave
     * duplicate save items; the back icon pops this fragment.
     */
    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().getMenu().clear();
        getToolbar().setTitle(getString(R.string.video_to_mp3));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> {
            getFragmentManager().popBackStack();
        });
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
            startSave();
            return true;
        });
    }

    /**
     * Order matters: readArguments loads videoModel and binds formatText and bitrateText, which
     * setupVideoPlayer, setupTimeline and the menus use afterwards.
     */
    @Override
    public void initView() {
        readArguments();
        bindViews();
        setupVideoPlayer();
        setupTimeline();
    }

    /**
     * Loads the model and flags from the arguments, binds the play controls, and sets the initial
     * format state: MP4 sources start in AAC stream copy with the bitrate greyed out, others start
     * as MP3.
     */
    private void readArguments() {
        if (getArguments() == null) {
            getFragmentManager().popBackStack();
        }
        convertManager = FFmpeg.getInstance(getContext());
        videoModel = getArguments().getParcelable("video_model");
        isMp4Video = getArguments().getBoolean("extra_is_mp4_video");
        this.formatText = (TextView) findView(R.id.tv_show_format);
        this.bitrateText = (TextView) findView(R.id.tv_show_bitrate);
        this.timelineView = (VideoTimelineView) findView(R.id.video_timeline);
        this.playButton = (ImageView) findView(R.id.iv_play);
        this.playButton.setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        // MP4 sources start in copy mode, so the bitrate label is grey to show that bitrate does
        // not apply.
        if (isMp4Video) {
            DebugLog.log("xxx 111111111 : " + videoModel.getPath());
            updateBitrateColor(true);
            copyStream = true;
            formatText.setText("AAC (" + getString(R.string.fast) + ")");
        } else {
            DebugLog.log("xxx 2222222 : " + videoModel.getPath());
            copyStream = false;
            formatText.setText("MP3");
            // The grey call is overridden at once by the accent call, so non-MP4 sources show the
            // bitrate as selectable.
            updateBitrateColor(true);
            updateBitrateColor(false);
        }
    }

    private void bindViews() {
        this.bitrateButton = findView(R.id.view_bitrate);
        this.formatButton = findView(R.id.view_format);
        this.bitrateButton.setOnClickListener(this);
        this.formatButton.setOnClickListener(this);
    }

    /**
     * Acts only while the video is playing; it also brings the play button back. onPause and
     * startSave call it.
     */
    public void pausePlayback() {
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                showControls();
            }
        }
    }

    /**
     * Grey marks the bitrate as not in use (stream copy); false restores the accent colour once a
     * re-encoding format is chosen.
     */
    private void updateBitrateColor(boolean greyed) {
        if (greyed) {
            bitrateText.setTextColor(Color.GRAY);
        } else {
            bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }

    /**
     * Any explicit format choice leaves stream copy mode and sets extension from the shared index,
     * for example FORMAT_WAV_INDEX gives ".wav" and "WAV".
     */
    private void selectFormat(int index, PopupMenu popupMenu) {
        if (index == FORMAT_M4A_INDEX) {
            isM4a = true;
        } else {
            isM4a = false;
        }
        extension = extensions[index];
        copyStream = false;
        formatText.setText(formatLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Hiển thị menu chọn định dạng audio.
     * Với video MP4 có thêm option "AAC (nhanh)" để copy stream không qua re-encode.
     */
    private void showFormatMenu() {
        // MP4 sources get the menu with the copy option; each re-encode choice calls
        // showBitrateMenu with inflateDefault false, which stores the first bitrate without
        // opening a popup.
        if (isMp4Video) {
            // Menu đặc biệt: có "AAC (nhanh)" + các format encode lại
            PopupMenu popupMenu = new PopupMenu(getContext(), this.formatButton);
            popupMenu.inflate(R.menu.menu_video_convert);
            popupMenu.getMenu().findItem(R.id.item_aac_copy)
                    .setTitle("AAC (" + getString(R.string.fast) + ")");
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    // Only switches on copy mode; extension is left as it is, and the bitrate menu
                    // stays closed while copyStream is true.
                    case R.id.item_aac_copy:
                        // Copy stream AAC nhanh — không re-encode audio
                        copyStream = true;
                        formatText.setText("AAC (" + getString(R.string.fast) + ")");
                        updateBitrateColor(true);
                        break;
                    case R.id.item_aac:
                        // Re-encode audio sang AAC
                        selectFormat(FORMAT_AAC_INDEX, popupMenu);
                        // selectFormat has already cleared copyStream, so showBitrateMenu proceeds
                        // and stores 128k as the starting bitrate.
                        showBitrateMenu(false, false);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(FORMAT_M4A_INDEX, popupMenu);
                        // isFirstM4a true makes the starting pick come from m4aBitrateValues,
                        // giving "128k" in m4aBitrate.
                        showBitrateMenu(false, true);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_mp3:
                        selectFormat(FORMAT_MP3_INDEX, popupMenu);
                        showBitrateMenu(false, false);
                        updateBitrateColor(false);
                        break;
                    case R.id.item_wav:
                        selectFormat(FORMAT_WAV_INDEX, popupMenu);
                        showBitrateMenu(false, false);
                        updateBitrateColor(false);
                        break;
                }
                popupMenu.dismiss();
                return false;
            });
        } else {
            // Menu mặc định cho các file không phải MP4
            PopupMenu popupMenu = new PopupMenu(getContext(), this.formatButton);
            popupMenu.inflate(R.menu.menu_format);
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.item_aac:
                        selectFormat(FORMAT_AAC_INDEX, popupMenu);
                        showBitrateMenuSimple(false, false);
                        break;
                    case R.id.item_m4a:
                        selectFormat(FORMAT_M4A_INDEX, popupMenu);
                        showBitrateMenuSimple(false, true);
                        break;
                    case R.id.item_mp3:
                        selectFormat(FORMAT_MP3_INDEX, popupMenu);
                        showBitrateMenuSimple(false, false);
                        break;
                    case R.id.item_wav:
                        selectFormat(FORMAT_WAV_INDEX, popupMenu);
                        showBitrateMenuSimple(false, false);
                        break;
                }
                popupMenu.dismiss();
                return false;
            });
        }

    }

    /**
     * Also clears isM4a, so after this call a later menu click is read against the MP3 arrays.
     */
    private void selectMp3Bitrate(int index, PopupMenu popupMenu) {
        this.isM4a = false;
        bitrate = bitrateValues[index];
        bitrateText.setText(bitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Leaves isM4a unchanged; only the M4A bitrate field and the label are updated.
     */
    private void selectM4aBitrate(int index, PopupMenu popupMenu) {
        m4aBitrate = m4aBitrateValues[index];
        bitrateText.setText(aacBitrateLabels[index]);
        popupMenu.dismiss();
    }

    /**
     * Hiển thị menu bitrate (bỏ qua khi đang copy stream).
     * Nếu inflateDefault=true thì chọn bitrate mặc định rồi hiện popup,
     * ngược lại chỉ chọn bitrate đầu tiên theo format hiện tại.
     */
    private void showBitrateMenu(boolean inflateDefault, boolean isFirstM4a) {
        // In stream copy mode there is no bitrate to pick, so no popup is built.
        if (copyStream) return;
        PopupMenu popupMenu = new PopupMenu(getContext(), this.bitrateButton);

        // Inflate đúng menu theo loại format hiện tại
        if (extension != null) {
            if (extension.equals(this.extensions[FORMAT_M4A_INDEX])) {
                isM4a = true;
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
            } else {
                isM4a = false;
                popupMenu.inflate(R.menu.menu_bitrate);
            }
        } else {
            isM4a = false;
            popupMenu.inflate(R.menu.menu_bitrate);
        }

        // The bitrate button comes here with inflateDefault true: the first MP3 bitrate and label
        // are stored before the popup opens, so 128k stays in place if the popup is dismissed
        // without a pick.
        if (inflateDefault) {
            selectMp3Bitrate(0, popupMenu);
            popupMenu.show();
        } else {
            if (isFirstM4a) {
                selectM4aBitrate(0, popupMenu);
            } else {
                selectMp3Bitrate(0, popupMenu);
            }
        }
        // Item ids map to array indices that depend on isM4a; item_256 picks m4a index 2 or MP3
        // index 3, both "256k", while 160 and 320 exist only in the MP3 array.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popupMenu);
                    } else {
                        selectMp3Bitrate(0, popupMenu);
                    }
                    break;
                case R.id.item_160:
                    selectMp3Bitrate(1, popupMenu);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popupMenu);
                    } else {
                        selectMp3Bitrate(2, popupMenu);
                    }
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popupMenu);
                    } else {
                        selectMp3Bitrate(3, popupMenu);
                    }
                    break;
                case R.id.item_320:
                    selectMp3Bitrate(4, popupMenu);
                    break;
            }
            popupMenu.dismiss();
            return false;
        });
    }

    /**
     * Loads the local file into the player with autoplay off, and hooks callbacks that keep the
     * play icon and controls in step with playback.
     */
    private void setupVideoPlayer() {
        Uri videoUri = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = (BetterVideoPlayer) findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());
        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onPlayStateChanged(boolean playing) {
                playButton.setImageResource(playing ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (playing) {
                    DebugLog.log("xxxffff updaeeeeee");
                    // While playing, the play button fades out after a delay; when playback stops
                    // it is shown again.
                    VideoToMp3Fragment.this.scheduleHideControls();
                    return;
                }
                VideoToMp3Fragment.this.showControls();
                DebugLog.log("xxxffff updaeeeeee 11111111");
            }

            @Override
            public void onPrepared(BetterVideoPlayer betterVideoPlayer) {
                DebugLog.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer betterVideoPlayer) {
                DebugLog.log("Preparing");
            }

            @Override
            public void onBuffering(int percent) {
                DebugLog.log("Buffering " + percent);
            }

            @Override
            public void onStopped(BetterVideoPlayer betterVideoPlayer) {
                DebugLog.log(" Stop video ");
            }

            @Override
            public void onPaused(BetterVideoPlayer betterVideoPlayer) {
                DebugLog.log("betterVideoplayer Paused");
            }

            // Marks the end of playback so onClick shows the controls again instead of only
            // rescheduling the hide.
            @Override
            public void onCompletion(BetterVideoPlayer betterVideoPlayer) {
                DebugLog.log("xxxx complete create: 222222222");
                completed = true;
                playButton.setImageResource(R.drawable.ic_play_video);
                showControls();
            }

            @Override
            public void onStarted(BetterVideoPlayer betterVideoPlayer) {
                completed = false;
            }

            @Override
            public void onPositionChanged(int position, BetterVideoPlayer betterVideoPlayer) {
            }

            @Override
            public void onToggleControls(BetterVideoPlayer betterVideoPlayer, boolean isShowing) {
            }

            // A file the player cannot open ends the screen with an error toast.
            @Override
            public void onError(BetterVideoPlayer betterVideoPlayer, Exception exc) {
                DebugLog.log("Errorxxx " + exc.getMessage());
                ToastUtils.makeText(VideoToMp3Fragment.this.getContext(), VideoToMp3Fragment.this.getString(R.string.not_support_this_file), ToastUtils.ERROR, 3).show();
                VideoToMp3Fragment.this.getFragmentManager().popBackStack();
            }
        });
        // Keeps the preview inside the trimmed range. With a 60000 ms video, left 0.25 and right
        // 0.5, reaching position 30000 pauses playback and seeks back to 15000.
        videoPlayer.setProgressCallback((position, length) -> {
            long leftMs = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength());
            if (position >= Math.round(timelineView.getVideoLength() * timelineView.getRightProgress())) {
                DebugLog.log("xxxx complete create: 111111");
                // Player state calls can throw here; the exception is only printed, so preview
                // looping must not end the screen.
                try {
                    if (videoPlayer.isPrepared() && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        videoPlayer.seekTo((int) leftMs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads the video into the timeline and reacts to handle drags by pausing, warning on short
     * ranges and seeking the preview to the left edge.
     */
    private void setupTimeline() {
        this.timelineView.reset();
        this.timelineView.setVideoPath(this.videoModel.getPath());
        this.timelineView.setOnProgressChangeListener((changed, leftMs, rightMs) -> {
            this.seeking = true;
            if (this.videoPlayer == null) {
                return;
            }
            if (this.videoPlayer.isPlaying()) {
                this.videoPlayer.pause();
            }
            DebugLog.log("xxx right: " + rightMs + "___" + leftMs);
            // While the range stays under 1000 ms the toast shows on every other callback, because
            // a short range that was already warned falls into the else branch and clears the
            // flag.
            if (rightMs - leftMs < 1000 && !this.tooShortWarned) {
                this.tooShortWarned = true;
                ToastUtils.makeText(this.requireContext(), getString(R.string.time_video_failed), ToastUtils.DEFAULT_DURATION, 0).show();
            } else {
                this.tooShortWarned = false;
            }
            this.videoPlayer.seekTo(Math.round(this.timelineView.getVideoLength() * this.timelineView.getLeftProgress()));
            this.showControls();
        });

        // A length of zero or less after loading the path means the timeline could not read the
        // file, so the screen closes.
        if (this.timelineView.getVideoLength() <= 0) {
            ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.ERROR, 3).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Drops any pending hide, then after 2000 ms fades the play button to transparent;
     * PlayButtonHideListener clears controlsVisible when the fade ends.
     */
    private void scheduleHideControls() {
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        handler.postDelayed(() -> {
            controlsVisible = false;
            playButton.animate().cancel();
            // Resets alpha and visibility so the fade always starts from fully shown, even after a
            // cancelled animation.
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate()
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new PlayButtonHideListener(this))
                    .start();
        }, 2000);
    }

    /**
     * Cancels any pending delayed hide and fades the play button in from transparent.
     */
    private void showControls() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        controlsVisible = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        // setListener(null) removes the hide listener so this fade-in does not mark the controls
        // as hidden when it ends.
        playButton.animate()
                .alpha(1f)
                .setListener(null)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private boolean areControlsVisible() {
        return controlsVisible;
    }

    /**
     * Routes taps on the play button, the bitrate and format selectors, and the video area.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play: {
                togglePlayback();
                break;
            }
            case R.id.view_bitrate: {
                // Opens the bitrate popup with a fresh 128k default; in copy mode nothing happens.
                showBitrateMenu(true, true);
                break;
            }
            case R.id.view_format: {
                this.showFormatMenu();
                break;
            }
            // A tap on the video area while playing either restarts the hide timer or shows the
            // controls and then schedules their hide; when not playing it only shows hidden
            // controls.
            case R.id.view_control: {
                if (this.isVideoPlaying()) {
                    if (this.areControlsVisible() && !this.completed) {
                        DebugLog.log("xxx 11111");
                        this.scheduleHideControls();
                        break;
                    }
                    DebugLog.log("xxx 22222");
                    this.showControls();
                    this.scheduleHideControls();
                    break;
                }
                DebugLog.log("xxx 33333");
                if (this.areControlsVisible()) {
                    break;
                }
                this.showControls();
            }
        }
    }

    private boolean isVideoPlaying() {
        return this.videoPlayer != null && this.videoPlayer.isPlaying();
    }

    /**
     * Refuses to play a range shorter than one second. With a 10000 ms video, left 0.5 and right
     * 0.55 give 5000 and 5500, a 500 ms range, so only a toast shows.
     */
    private void togglePlayback() {
        int leftMs = Math.round(this.timelineView.getVideoLength() * this.timelineView.getLeftProgress());
        int rightMs = Math.round(this.timelineView.getVideoLength() * this.timelineView.getRightProgress());
        if (rightMs - leftMs < 1000) {
            ToastUtils.makeText(requireContext(), getString(R.string.time_fail), ToastUtils.DEFAULT_DURATION, 3).show();
            return;
        }
        if (this.videoPlayer != null) {
            this.videoPlayer.toggle();
        }
    }

    /**
     * Stops playback when the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Restores the resize soft-input mode that startSave switched to pan.
     */
    @Override
    public void onDestroy() {
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onDestroy();
    }

    /**
     * Returns true on every path so the menu click counts as handled. With a 95400 ms video, left
     * 0.1 and right 0.6 give round(9.54)=10 and round(57.24)=57, a 47 second range; ranges that
     * round to under one second stop here with a toast.
     */
    private boolean startSave() {
        pausePlayback();
        // With pan mode the keyboard of the name dialog shifts the window instead of resizing the
        // layout; onDestroy switches back.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int startSeconds = Math.round(this.timelineView.getLeftProgress() * this.timelineView.getVideoLength() / 1000.0f);
        durationSeconds = Math.round(this.timelineView.getRightProgress() * this.timelineView.getVideoLength() / 1000.0f) - startSeconds;
        if (this.durationSeconds < 1) {
            ToastUtils.makeText(this.getContext(), this.getString(R.string.time_fail), ToastUtils.ERROR, 0).show();
            return true;
        }
        // The name is "AC_" followed by the local time as yyyyMMdd_HHmmss. SaveTask reports back
        // through onSave, or the invalid-name and empty-name callbacks.
        String title = "AC_" + this.fileNameFormat.format(System.currentTimeMillis());
        this.saveTask = new SaveTask(this.getContext(), this, title, this.getString(R.string.save));
        this.saveTask.showDialog();
        return true;
    }

    /**
     * The name typed in the dialog becomes both the file title and the metadata title; the type
     * argument is not used.
     */
    @Override
    public void onSave(String name, String type) {
        startConversion(name);
    }

    /**
     * Resolves the output folder and suffix from the shared menu state, builds the ffmpeg argument
     * list for the trimmed range, and passes it to ConvertService.
     */
    private void startConversion(String title) {
        // Uses the saved folder from the "local_save_file" setting; an empty value falls back to a
        // fixed folder under the external storage root.
        outputPath = SettingsStore.getInstance().get(
                "local_save_file", String.class, ""
        );

        if (TextUtils.isEmpty(outputPath)) {
            outputPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/BsVideoEditor/";
        }

        // Creates missing folders so ffmpeg can write the output file.
        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdirs();
        }

        // Suffix rules in order: M4A wins, then stream copy gives ".aac", otherwise the chosen
        // suffix or ".mp3"; missing bitrates default to 128k.
        if (isM4a) {
            extension = ".m4a";
            if (m4aBitrate == null) m4aBitrate = defaultBitrate;
            if (bitrate == null) bitrate = defaultBitrate;
        } else if (copyStream) {
            extension = ".aac";
        } else {
            if (extension == null) extension = outputExtension;
            if (bitrate == null) bitrate = defaultBitrate;
        }

        // Appends the title and suffix to the folder, so the result is the folder, then for
        // example the title followed by ".mp3".
        outputPath += title + extension;

        // These hold whole seconds, using the same formula as startSave.
        // ffmpeg reads -ss and -t as seconds.
        int startSeconds = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000f);
        int endSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000f);
        int duration = endSeconds - startSeconds;

        // A range that rounds to zero seconds starts no conversion.
        if (duration == 0) return;

        String path = videoModel.getPath();

        // The command is chosen by substring tests on the source and output paths, and the first
        // matching branch wins; copy mode passes the audio through with -acodec copy and no
        // re-encode.
        if (copyStream) {
            // Chế độ: copy stream AAC nhanh (không re-encode)
            ffmpegCommand = new String[]{
                    "-i", videoModel.getPath(),
                    "-ss", "" + startSeconds,
                    "-t", String.valueOf(duration),
                    "-acodec", "copy",
                    "-metadata", "title=" + title,
                    "-metadata", "artist=<unknown>",
                    "-metadata", "album=<unknown>",
                    outputPath
            };
        } else if (path.contains(".mp4") && outputPath.contains(".mp4")
                || path.contains(".flv") && outputPath.contains(".aac")) {
            // Nguồn MP4 ra .mp4 hoặc FLV ra .aac: chỉ đặt bitrate audio
            ffmpegCommand = new String[]{
                    "-i", videoModel.getPath(),
                    "-ss", "" + startSeconds,
                    "-t", String.valueOf(duration),
                    "-b:a", bitrate,
                    "-metadata", "title=" + title,
                    "-metadata", "artist=<unknown>",
                    "-metadata", "album=<unknown>",
                    outputPath
            };
        } else if (path.contains(".avi") && outputPath.contains(".m4a")
                || outputPath.contains(".m4a") && path.contains(".flv")) {
            // AVI or FLV sources going to ".m4a" are resampled to 44.1 kHz, video is dropped with
            // -vn, and the output container is set explicitly with -f ipod.
            ffmpegCommand = new String[]{
                    "-i", videoModel.getPath(),
                    "-ss", "" + startSeconds,
                    "-t", String.valueOf(duration),
                    "-ar", "44100",
                    "-b:a", bitrate,
                    "-metadata", "title=" + title,
                    "-metadata", "artist=<unknown>",
                    "-metadata", "album=<unknown>",
                    "-vn", "-f", "ipod",
                    outputPath
            };
        } else if (path.contains(".flv") || outputPath.contains(".m4a") || path.contains(".avi")) {
            // -map 0:a keeps only the audio streams of the input, which are then resampled to 44.1
            // kHz at the chosen bitrate.
            ffmpegCommand = new String[]{
                    "-i", videoModel.getPath(),
                    "-ss", "" + startSeconds,
                    "-t", String.valueOf(duration),
                    "-map", "0:a",
                    "-ar", "44100",
                    "-b:a", bitrate,
                    "-metadata", "title=" + title,
                    "-metadata", "artist=<unknown>",
                    "-metadata", "album=<unknown>",
                    outputPath
            };
        } else {
            // Chế độ: re-encode audio sang format khác (MP3, WAV, ...)
            ffmpegCommand = new String[]{
                    "-i", videoModel.getPath(),
                    "-ss", "" + startSeconds,
                    "-t", String.valueOf(duration),
                    "-c:v", "libx264-params",
                    "-b:v", "2600k",
                    "-minrate", "1M",
                    "-maxrate", "1M",
                    "-bufsize", "2600k",
                    "-ar", "44100",
                    "-b:a", bitrate,
                    "-metadata", "title=" + title,
                    "-metadata", "artist=<unknown>",
                    "-metadata", "album=<unknown>",
                    outputPath
            };
        }

        // Starts the service with the command, the paths and the title. Long.parseLong throws
        // unless getDuration holds a plain integer string; the destination duration is in whole
        // seconds.
        requireContext().startService(new Intent(getContext(), ConvertService.class)
                .setAction("action_convert")
                .putExtra("extra_command_execute", ffmpegCommand)
                .putExtra("extra_video_path", videoModel.getPath())
                .putExtra("extra_video_title", title)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", Long.parseLong(videoModel.getDuration()))
                .putExtra("extra_type_convert", ConvertService.TYPE_AUDIO)
                .putExtra("extra_duration_destination_file", duration));
    }

    public void onSaveReady() {
    }

    /**
     * The dialog is dismissed only if startSave created it.
     */
    @Override
    public void onCancel() {
        if (saveTask != null) {
            saveTask.dismissDialog();
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; only its Cancel button ends it,
     * through cancelSaving.
     */
    private void showProgressDialog() {

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                (dialogInterface, i) -> cancelSaving()
        );
        progressDialog.show();
    }

    /**
     * Stops any running ffmpeg command, deletes the partial output and closes the progress dialog;
     * it relies on outputPath set by startConversion, since new File(null) throws.
     */
    private void cancelSaving() {
        if (convertManager.isFFmpegCommandRunning()) {
            convertManager.killRunningProcesses();
        }
        if (new File(outputPath).exists()) {
            new File(outputPath).delete();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onSaveFinished() {
    }

    /**
     * Called by SaveTask when the typed name contains characters it rejects.
     */
    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.ERROR, 3).show();
    }

    /**
     * Called by SaveTask when the typed name is empty.
     */
    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.ERROR, 3).show();
    }

    /**
     * Controller callback that ends the seeking state set during timeline drags.
     */
    @Override
    public void onSeekFinished() {
        this.seeking = false;
    }

    /**
     * Same as showBitrateMenu, but with no copy-mode check, and with inflateDefault true the popup
     * opens without first storing the 128k default.
     */
    private void showBitrateMenuSimple(boolean inflateDefault, boolean isFirstM4a) {
        PopupMenu popupMenu = new PopupMenu(getContext(), this.bitrateButton);
        if (extension != null) {
            if (extension.equals(this.extensions[FORMAT_M4A_INDEX])) {
                popupMenu.inflate(R.menu.menu_bitrate_m4a);
                this.isM4a = true;
            } else {
                popupMenu.inflate(R.menu.menu_bitrate);
                this.isM4a = false;
            }
        } else {
            popupMenu.inflate(R.menu.menu_bitrate);
            this.isM4a = false;
        }
        if (inflateDefault) {
            popupMenu.show();
        } else {
            if (isFirstM4a) {
                selectM4aBitrate(0, popupMenu);
            } else {
                selectMp3Bitrate(0, popupMenu);
            }
        }
        // Same id-to-index mapping as showBitrateMenu: M4A picks come from the three-entry arrays,
        // MP3 picks from the five-entry arrays.
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_128:
                    if (isM4a) {
                        selectM4aBitrate(0, popupMenu);
                    } else {
                        selectMp3Bitrate(0, popupMenu);
                    }
                    break;
                case R.id.item_160:
                    selectMp3Bitrate(1, popupMenu);
                    break;
                case R.id.item_192:
                    if (isM4a) {
                        selectM4aBitrate(1, popupMenu);
                    } else {
                        selectMp3Bitrate(2, popupMenu);
                    }
                    break;
                case R.id.item_256:
                    if (isM4a) {
                        selectM4aBitrate(2, popupMenu);
                    } else {
                        selectMp3Bitrate(3, popupMenu);
                    }
                    break;
                case R.id.item_320:
                    selectMp3Bitrate(4, popupMenu);
                    break;
            }
            popupMenu.dismiss();
            return false;
        });
    }

    /** Marks the play button hidden once its fade-out ends. */
    private static class PlayButtonHideListener extends AnimatorListenerAdapter {
        /**
         * The listener is static and holds the fragment explicitly so that it can write
         * controlsVisible.
         */
        private final VideoToMp3Fragment fragment;

        PlayButtonHideListener(VideoToMp3Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Runs when the fade from scheduleHideControls finishes; areControlsVisible then
            // reports hidden to onClick.
            fragment.controlsVisible = false;
        }
    }
}
