/*
 * Hosts a video editor screen with three tabs that trim a selection, turn a selection into a GIF,
 * or mix a music track into the video. A BetterVideoPlayer previews the video, and a separate
 * MediaPlayer previews the music. The player callbacks, the progress callback and the seek bars
 * keep the music in step with the video on the music tab. The timeline handles give the selection
 * as fractions of the video length. Saving turns those fractions into whole seconds, builds ffmpeg
 * arguments and sends them to ConvertService in an intent. initView must run initViews first,
 * because the player, timeline, receiver and tabs all read fields that initViews fills from the
 * arguments.
 */
package app.videoconvert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.video.convert.adapter.EditorPagerAdapter;
import app.video.convert.callback.SaveCallback;
import app.video.convert.database.VideoDatabase;
import app.video.convert.dialog.SaveTask;
import app.video.convert.helper.ResolutionHelper;
import app.video.convert.util.DebugLog;
import app.video.convert.util.MediaScanner;
import app.video.convert.util.MediaUtils;
import app.video.convert.util.SettingsStore;
import app.video.convert.util.toast.ToastUtils;

import com.bsoft.core.CoreUtils;
import com.bsoft.videoeditorv2.activity.MainActivity;
import com.bsoft.videoeditorv2.custom.CustomViewPager;
import com.bsoft.videoeditorv2.custom.adapter.ResolutionSpinnerAdapter;
import com.bsoft.videoeditorv2.custom.nicevideoplayer.NiceVideoControls;
import com.bsoft.videoeditorv2.custom.nicevideoplayer.NiceVideoPlayer;
import com.bsoft.videoeditorv2.model.VideoModel;
import com.bsoft.videoeditorv2.service.ConvertService;
import com.bsoft.videoeditorv2.video.VideoControllerView;
import com.bsoft.videoeditorv2.video.VideoTimelineView;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The fragment itself receives clicks, seek bar changes, music player events and save-dialog
 * results. Its controller and playback interface methods have empty bodies, so the video player
 * events that matter arrive through the BetterVideoCallback set in initVideoPlayer.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.ControllerListener, SaveCallback, NiceVideoControls.PlaybackListener, NiceVideoPlayer.PlayerStateListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Previews the chosen music. It stays null until a music command succeeds, and onDestroy
     * releases it.
     */
    private MediaPlayer audioPlayer;

    /**
     * Comes from the choose_music broadcast and is cleared when that command fails. While it is
     * null, the music tab's save item refuses to save.
     */
    private String musicPath = null;
    private Uri videoUri;
    private TextView startTimeText, endTimeText;
    private VideoModel videoModel;
    private FFmpeg ffmpegRunner;
    private ProgressDialog convertDialog;
    private BetterVideoPlayer videoPlayer;
    private VideoTimelineView timelineView;
    private TextView trimButton;
    /**
     * Holds the save directory first, then the full output file path once startConvertService
     * appends the title and extension. cancelConversion deletes whatever this path names.
     */
    private String outputPath = null;
    /**
     * Parsed from the "WxH" resolution argument. The resolution spinner overwrites these values,
     * and parseResolution puts the original values back each time the save dialog opens.
     */
    private int videoWidth, videoHeight;
    private Handler hideHandler;
    private View musicPanel;
    private View addMusicPanel;
    private View trimPanel;
    private EditText fileNameInput;
    private SeekBar volumeSeekBar;
    private SeekBar musicSeekBar, progressSeekBar;
    private TextView musicPercentText, videoPercentText;
    private TextView fastLabel, previewResolutionText;
    private ImageView fastIcon, slowIcon, dropdownIcon;
    private Spinner resolutionSpinner;
    private AlertDialog.Builder dialogBuilder;
    private ResolutionSpinnerAdapter resolutionAdapter;
    private View extraView;
    private String videoResolution, videoScope;
    private VideoDatabase videoDatabase;
    private View controlPlayingView;
    private AlertDialog saveDialog;
    private SaveTask saveTask;
    /**
     * The ffmpeg scale value in "W:H" form. It is null until the user picks a spinner entry and is
     * reset each time the save dialog opens.
     */
    private String scaleSize;
    ImageView playButton;
    /**
     * Video and music levels from 0 to 1, taken as seek bar progress divided by MAX_PROGRESS, so
     * 75 gives 0.75. They set both the preview volumes and the ffmpeg volume filters.
     */
    private float volume = 1f, music = 1f;
    /**
     * Formats the timestamp part of default output names, such as "VC_" followed by the date and
     * time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Index of the selected tab. The TAB_ values equal the matching _MODE values, so a tab
     * position can be stored straight into saveMode.
     */
    private int currentPage = TAB_TRIM;
    /**
     * Duration from the arguments. It sets the progress bar maximum and the end-time label until
     * the player reports its own duration.
     */
    private long videoDuration = 0;
    /**
     * Whether the play button is showing. It is not the playback state, which isVideoPlaying reads
     * from the player.
     */
    private boolean controlsShown = true;
    /**
     * Set when the video completes and when the music picker opens, and cleared when playback
     * starts. The tap handler on the video area reads it.
     */
    private boolean isVideoEnded = false;
    /**
     * keepOriginalSize picks the trim command: true uses a stream copy and false re-encodes
     * through a scale filter. seeking is set by timeline drags and cleared in onSeekFinished.
     */
    private boolean keepOriginalSize = true, isSilentVideo, seeking = false;
    /**
     * Set when a timeline change shows the too-short toast, and cleared by a timeline change that
     * does not show it.
     */
    private boolean tooShortWarned = false, isVideo3gpFormat = false;
    /**
     * Read from the "actrion" argument. It picks the trim button label and decides whether a
     * zero-length timeline is reported as unsupported.
     */
    private int actionType = TRIM_MODE;
    private static final int TRIM_MODE = 0, GIF_MODE = 1, MUSIC_MODE = 2;
    private static final int TAB_TRIM = 0, TAB_GIF = 1, TAB_MUSIC = 2;
    /**
     * Range of the volume and music seek bars, so a bar's progress is a percentage.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Handles two actions. choose_music builds a spinner progress dialog, stores the music path
     * and runs the supplied ffmpeg command. action_pause_video pauses the preview.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "choose_music":
                        // Keeps the soft keyboard from resizing the layout while the music is
                        // processed.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        // This dialog is only shown from the onStart callback of runFfmpeg, so it
                        // appears once ffmpeg has actually started.
                        convertDialog = new ProgressDialog(getContext());
                        convertDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        convertDialog.setTitle(R.string.progress_dialog_saving);
                        convertDialog.setIndeterminate(true);
                        convertDialog.setCancelable(false);
                        String[] command = intent.getStringArrayExtra("command");
                        musicPath = intent.getStringExtra("path_music");
                        runFfmpeg(command);
                        break;
                    case "action_pause_video":
                        pauseVideo();
                        break;
                }
            }
        }
    };
    /**
     * Chooses which output startSaveOrConvert and startConvertService produce. It is set from the
     * selected tab position.
     */
    private int saveMode = TRIM_MODE;
    private ProgressDialog saveProgressDialog;

    /**
     * Set by cancelConversion and reset at the start of each startConvertService. The progress and
     * success handlers of runFfmpegAndSave check it.
     */
    private boolean isCancelled = false;

    /**
     * Restarts a two-second timer and then fades the play button out. Clearing the handler first
     * means only the most recent request takes effect, so repeated taps keep pushing the hide
     * back.
     */
    private void hideControlsLater() {
        // Fade out the play button after 2 seconds
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler.postDelayed(() -> {
            controlsShown = false;
            // Stops any fade-in still running and resets alpha to 1, so the fade-out always starts
            // from a fully visible button.
            playButton.animate()
                    .cancel();
            playButton.setAlpha(1f);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate()
                    .alpha(0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsShown = false;

                        }
                    })
                    .start();

        }, 2000);
    }

    /**
     * Store the raw left and right values from the timeline listener. The playback and save code
     * recomputes positions from the timeline fractions instead of reading these fields.
     */
    private long leftProgressMs = 0L;
    private long rightProgressMs = 0L;

    /**
     * Shows a determinate dialog running from 0 to 100. Back cannot dismiss it, so the Cancel
     * button, which calls cancelConversion, is the only user exit.
     */
    private void showSaveProgress() {
        saveProgressDialog = new ProgressDialog(getContext());
        saveProgressDialog.setCancelable(false);
        saveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        saveProgressDialog.setTitle(getString(R.string.progress_dialog_saving));
        saveProgressDialog.setProgress(0);
        saveProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                (dialog, which) -> cancelConversion());
        saveProgressDialog.show();
    }

    /**
     * Set in onPrepared after the music and video have been started together. The next onStarted
     * clears it and skips starting the music a second time. The progress callback reads it before
     * pausing music that has run past its length.
     */
    private boolean isAudioPrepared = false;


    /**
     * Any previous music player is stopped and released before a new one is built, so at most one
     * exists. prepare() blocks until the file is ready. A failure is printed and releases the
     * player, leaving audioPlayer null.
     */
    private void prepareAudioPlayer() {
        isAudioPrepared = false;
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setDataSource(musicPath);
            audioPlayer.prepare();
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DebugLog.log(" onError mediaplayer");
                    return false;
                }
            });
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Registers for the two actions the receiver handles. RECEIVER_NOT_EXPORTED keeps other apps
     * from delivering them. onDestroy unregisters the receiver.
     */
    private void registerActionReceiver() {
        IntentFilter packFilter = new IntentFilter();
        packFilter.addAction("action_pause_video");
        packFilter.addAction("choose_music");
        ContextCompat.registerReceiver(getContext(), broadcastReceiver, packFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Length of the trim or GIF selection in whole seconds, set in startConvertService. It is sent
     * to the service and used as the progress denominator in runFfmpegAndSave.
     */
    int trimDurationSec = 0;

    /**
     * Autoplay is off, so playback starts only from the play button or from onPrepared once the
     * music is ready.
     */
    private void initVideoPlayer() {
        videoUri = Uri.fromFile(new File(videoModel.getPath()));
        videoPlayer = (BetterVideoPlayer) findView(R.id.bvp);
        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());

        videoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(BetterVideoPlayer player) {
                // Playing
                isVideoEnded = false;
                // On the music tab the video plays at the level of the volume bar. Every other tab
                // resets it to full volume in the else branch.
                if (currentPage == TAB_MUSIC) {
                    if (player.isPrepared()) {
                        player.setVolume(volume, volume);
                    }
                    DebugLog.log("Started");
                    if (audioPlayer == null) {
                        return;
                    }
                    DebugLog.log("Started 1111111111");
                    // When onPrepared has just started both players, the music is already running,
                    // so the flag is consumed and nothing else is done.
                    if (isAudioPrepared) {
                        isAudioPrepared = false;
                        return;
                    }
                    DebugLog.log("Started 2222222222");

                    try {

                        if (isVideoEnded) {
                            DebugLog.log("Started 3333333333");

                            audioPlayer.seekTo(0);
                            if (!audioPlayer.isPlaying()) {
                                audioPlayer.start();
                            }
                        } else {
                            DebugLog.log("Started 44444444");

                            // Starts the music at its current position only if it is not already
                            // playing, so a resumed video picks up the paused music where it
                            // stopped.
                            if (!audioPlayer.isPlaying()) {
                                DebugLog.log("Started 55555555");
                                audioPlayer.start();
                            }
                        }

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    player.setVolume(1, 1);

                }
            }

            @Override
            public void onPaused(BetterVideoPlayer player) {
                // Paused
                DebugLog.log("betterVideoplayer Paused");

                // Pauses the music together with the video, only on the music tab. The catch
                // covers a player that is not in a state where isPlaying or pause is allowed.
                if (currentPage == TAB_MUSIC) {
                    if (audioPlayer == null) {
                        return;
                    }
                    try {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {
                isVideoEnded = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                // On the music tab the music is rewound to the start and paused 100 ms later, so
                // the next play begins both tracks from zero. The null check inside the delayed
                // task covers a player released in the meantime.
                if (currentPage == TAB_MUSIC) {
                    isVideoEnded = true;
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showControls();
                    if (audioPlayer == null) {
                        return;
                    }
                    try {
                        audioPlayer.seekTo(0);
                        new Handler().postDelayed(() -> {
                            if (audioPlayer != null) {
                                audioPlayer.pause();
                            }
                        }, 100);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                } else {
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showControls();
                }
            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                // Error playing
                DebugLog.log("Errorxxx " + e.getMessage());
                // An unplayable file shows a toast and pops this fragment off the back stack.
                ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.DEFAULT_DURATION, 3).show();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onPlayStateChanged(boolean playing) {
                // The icon follows the play state. Playing schedules the button to fade out, and
                // pausing shows it again.
                playButton.setImageResource(playing ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (playing) {
                    DebugLog.log("xxxffff updaeeeeee");
                    hideControlsLater();
                } else {
                    showControls();
                    DebugLog.log("xxxffff updaeeeeee 11111111");
                }
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {
            }

            @Override
            public void onBuffering(int percent) {
                DebugLog.log("Buffering " + percent);
            }

            @Override
            public void onStopped(BetterVideoPlayer player) {
                DebugLog.log(" Stop video ");
                // Stops the music when the video stops. A stopped MediaPlayer must be prepared
                // again before it can start, which is why the start calls elsewhere catch
                // IllegalStateException.
                if (audioPlayer == null) {
                    return;
                }
                try {
                    audioPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                DebugLog.log("Prepared");
            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {
                DebugLog.log("Preparing");
            }


            @Override
            public void onPositionChanged(int position, BetterVideoPlayer player) {
                // On the music tab the progress bar and both time labels follow the player. These
                // setProgress calls reach onProgressChanged with fromUser false, so they do not
                // seek again.
                if (currentPage == TAB_MUSIC) {
                    progressSeekBar.setMax(videoPlayer.getDuration());
                    progressSeekBar.setProgress(videoPlayer.getCurrentPosition());
                    endTimeText.setText(MediaUtils.formatTime(videoPlayer.getDuration()));
                    startTimeText.setText(MediaUtils.formatTime(position));
                    progressSeekBar.setProgress(position);
                }
            }
        });

        videoPlayer.setProgressCallback((lastPosition, duration) -> {
            DebugLog.log("posssssssss    " + lastPosition);
            // On the music tab, the music is paused once the video position passes the music's
            // length.
            if (currentPage == TAB_MUSIC) {

                if (audioPlayer == null) {
                    return;
                }

                if (isAudioPrepared) {


                    if (lastPosition >= audioPlayer.getDuration()) {
                        DebugLog.log("video longer than media");
                        if (audioPlayer.isPlaying()) {
                            DebugLog.log("video longer than media 11111111");
                            audioPlayer.pause();
                        }
                    }
                }


            } else {
                // On the trim and GIF tabs, playback stops at the right handle and jumps back to
                // the left handle, so the preview stays inside the selection. For example, a 60000
                // ms video with handles at 0.2 and 0.5 stops at 30000 ms and returns to 12000 ms.
                long mDuration = timelineView.getVideoLength();
                long mLeftProgressMs = Math.round(timelineView.getLeftProgress() * mDuration);
                long mRightProgressMs = Math.round(timelineView.getRightProgress() * mDuration);
                if (lastPosition >= mRightProgressMs && videoPlayer.isPrepared() && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    videoPlayer.seekTo((int) mLeftProgressMs);
                }
            }
        });
    }

    /**
     * Resets the timeline, loads the video path and installs a listener for handle drags. Each
     * drag pauses playback, may warn about a selection under 1000 ms, seeks to the left handle and
     * shows the play button.
     */
    private void initTimeline() {
        timelineView.reset();
        timelineView.setVideoPath(videoModel.getPath());
        timelineView.setOnProgressChangeListener((thumb, left, right) -> {

            seeking = true;
            leftProgressMs = left;
            rightProgressMs = right;
            if (videoPlayer == null) {
                return;
            }
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            DebugLog.log("xxx right: " + right + "___" + left);

            if (right - left < 1000 && !tooShortWarned) {
                tooShortWarned = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else {
                tooShortWarned = false;
            }

            // Seeks to the left handle whichever thumb moved, so the preview always restarts at
            // the start of the selection.
            videoPlayer.seekTo(Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength()));
            showControls();
        });


        // In trim mode, a video length of zero or less right after loading the path counts as an
        // unsupported file, and the app broadcasts a request to go back to the editor.
        if (actionType == TRIM_MODE && timelineView.getVideoLength() <= 0) {
            DebugLog.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
            ToastUtils.makeText(getContext(), getString(R.string.not_support_this_file), ToastUtils.DEFAULT_DURATION, 0).show();
            getContext().sendBroadcast(new Intent("action_back_video_editor"));
        }

    }

    /**
     * Reads every argument and binds the views. video_resolution must be in "WxH" form: "1280x720"
     * gives a width of 1280 and a height of 720.
     */
    private void initViews() {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        videoDatabase = VideoDatabase.getInstance(getContext());
        actionType = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        videoScope = getArguments().getString("video_scope");

        isSilentVideo = getArguments().getBoolean("extra_is_silent_video");
        videoDuration = getArguments().getLong("extra_duration");
        isVideo3gpFormat = getArguments().getBoolean("extra_is_3gp_video");
        String[] video = videoResolution.split("x");
        videoWidth = Integer.parseInt(video[0]);
        videoHeight = Integer.parseInt(video[1]);
        DebugLog.log("xxx " + videoResolution + "___" + videoScope);
        // The video model is checked only after the resolution parse. When it is missing, the
        // fragment pops itself and skips all view setup.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }
        ffmpegRunner = FFmpeg.getInstance(getContext());

        trimButton = (TextView) findView(R.id.tv_trim);
        trimButton.setOnClickListener(view -> startSaveOrConvert());
        timelineView = (VideoTimelineView) findView(R.id.video_timeline);
        playButton = (ImageView) findView(R.id.iv_play);
        playButton.setOnClickListener(this);
        startTimeText = (TextView) findView(R.id.tv_start_time);
        endTimeText = (TextView) findView(R.id.tv_end_time);
        controlPlayingView = findView(R.id.view_control_playing);
        // The play-position controls stay hidden until the music tab is selected.
        controlPlayingView.setVisibility(View.GONE);
        progressSeekBar = (SeekBar) findView(R.id.seekBar);
        progressSeekBar.setOnSeekBarChangeListener(this);
        progressSeekBar.setMax((int) videoDuration);
        progressSeekBar.getProgressDrawable().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressSeekBar.getThumb().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        endTimeText.setText(MediaUtils.formatTime(videoDuration));
        // Sets the starting label from the argument. Selecting a tab relabels the button later.
        if (actionType == TRIM_MODE) {
            trimButton.setText(getString(R.string.trim_video));
        } else {
            trimButton.setText(getString(R.string.convert_to_gif));
        }
        musicPanel = findView(R.id.view);
        addMusicPanel = findView(R.id.view_add_music1);
        trimPanel = findView(R.id.view_trim1);
        musicPercentText = (TextView) findView(R.id.tv_music_pecent);
        videoPercentText = (TextView) findView(R.id.tv_video_pecent);
        volumeSeekBar = (SeekBar) findView(R.id.seekbar_volume);
        musicSeekBar = (SeekBar) findView(R.id.seekbar_music);
        // Both bars start at 100 percent, matching the default volume and music levels of 1.
        musicSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setProgress(MAX_PROGRESS);
        musicSeekBar.setProgress(MAX_PROGRESS);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);
        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);
        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);

    }


    /**
     * Reads the actual play state from the player, unlike areControlsShown, which reports whether
     * the button is visible.
     */
    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private boolean areControlsShown() {
        return controlsShown;
    }

    /**
     * Fast mode keeps the original size. It moves the spinner back to its first entry, shows
     * videoWidth by videoHeight as the preview, dims the text and disables the spinner.
     */
    private void selectFastConvert() {
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        dropdownIcon.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        previewResolutionText.setText(videoWidth + "x" + videoHeight);

        fastIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        keepOriginalSize = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Slow mode enables the spinner. keepOriginalSize false makes startConvertService re-encode
     * through the scale filter.
     */
    private void selectSlowConvert() {
        keepOriginalSize = false;
        resolutionSpinner.setEnabled(true);

        slowIcon.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastIcon.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white));
        dropdownIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);

    }

    /**
     * On the trim and GIF tabs, playback is refused while the selection is under 1000 ms. For
     * example, a 10000 ms video with handles at 0.40 and 0.45 gives 4000 and 4500 ms, a 500 ms
     * span, so a toast shows and nothing plays.
     */
    private void togglePlayback() {
        if (currentPage == TAB_TRIM || currentPage == TAB_GIF) {
            long mDuration = timelineView.getVideoLength();
            long mLeftProgressMs = Math.round(timelineView.getLeftProgress() * mDuration);
            long mRightProgressMs = Math.round(timelineView.getRightProgress() * mDuration);
            long duration = mRightProgressMs - mLeftProgressMs;
            if (duration < 1000) {
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (videoPlayer != null) {
            videoPlayer.toggle();
        }
    }

    /**
     * Restores the width and height from the original resolution argument, undoing any spinner
     * choice from an earlier save dialog.
     */
    private void parseResolution() {

        String[] video = videoResolution.split("x");
        videoWidth = Integer.parseInt(video[0]);
        videoHeight = Integer.parseInt(video[1]);
    }

    /**
     * Cancels a pending hide and fades the play button in from transparent.
     */
    private void showControls() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        controlsShown = true;
        playButton.animate().cancel();
        playButton.setAlpha(0f);
        playButton.setVisibility(View.VISIBLE);
        // A ViewPropertyAnimator keeps its listener across animations. Clearing it stops the
        // fade-out listener from hideControlsLater running at the end of this fade-in and
        // resetting controlsShown.
        playButton.animate()
                .alpha(1f)
                .setListener(null)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Checks the selection and then opens the dialog for the current mode. It returns true on
     * every path and pauses playback after opening the dialog. The trim dialog leads to
     * startConvertService, and the GIF and music dialogs reach it through onSave.
     */
    private boolean startSaveOrConvert() {
        if (saveMode == GIF_MODE || saveMode == TRIM_MODE) {
            // The handles are fractions of the timeline length. Multiplying by the length in
            // milliseconds and dividing by 1000 gives whole seconds. For a
            // 65000 ms video with handles at 0.1 and 0.5 this gives 7 and 33 (6.5 and 32.5 round
            // up), a 26-second selection.
            int startSeconds = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
            int endSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);

            // Trim needs at least one second. GIF accepts 1 to 20 seconds, so the 26-second
            // example above is rejected for a GIF but accepted for a trim.
            int duration = endSeconds - startSeconds;

            if (saveMode == TRIM_MODE) {
                if (duration < 1) {
                    ToastUtils.makeText(getContext(), getString(R.string.time_fail), ToastUtils.DEFAULT_DURATION, 2).show();
                    return true;
                }
            } else {
                if (duration < 1 || duration > 20) {
                    ToastUtils.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastUtils.DEFAULT_DURATION, 2).show();
                    return true;
                }
            }
        }

        if (saveMode == TRIM_MODE) {
            showSaveDialog();
        } else if (saveMode == GIF_MODE) {
            String title = "GIF_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, title, getString(R.string.save));
            saveTask.showDialog();
        } else if (saveMode == MUSIC_MODE) {
            String title = "VA_" + dateFormat.format(System.currentTimeMillis());
            saveTask = new SaveTask(getContext(), this, title, getString(R.string.save));
            saveTask.showDialog();
        }
        pauseVideo();
        return true;
    }

    @Override
    public void onSeekFinished() {
        seeking = false;
    }


    /**
     * A tap on the video area while it plays restarts the hide timer if the button is shown, or
     * shows the button and then schedules the hide. While paused, the tap only shows a hidden
     * button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play: {
                togglePlayback();
            }
            break;

            case R.id.view_choose_music: {
                openMusicPicker();
            }
            break;
            case R.id.view_control: {
                if (isVideoPlaying()) {
                    if (areControlsShown() && !isVideoEnded) {
                        DebugLog.log("xxx 11111");
                        hideControlsLater();

                    } else {
                        DebugLog.log("xxx 22222");
                        showControls();
                        hideControlsLater();
                    }
                } else {
                    DebugLog.log("xxx 33333");
                    if (!areControlsShown()) {
                        showControls();
                    }
                }
            }
            break;
        }
    }

    /**
     * The music player's completion only logs. The video completion handler is what rewinds the
     * music.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.log("onStop mediaplayer");
    }

    @Override
    public void onDestroy() {
        // Restores keyboard resizing for the screens that follow.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the call sits in a try block.
            getContext().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both players are stopped, reset and released, and the fields are set to null so later
        // callbacks hit their null checks.
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    /**
     * Runs when the music player reports it is ready. It starts the music at the music level and
     * then starts the video. The flag set first tells the following onStarted not to start the
     * music again.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        DebugLog.log(" prepare  media  ");

        try {
            isAudioPrepared = true;
            mp.start();
            mp.setVolume(music, music);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            videoPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles all three bars. The volume bar maps its percentage to 0 to 1, so 40 gives 0.4, and
     * applies it to the video. The music bar does the same for the music player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekbar_volume: {
                volume = (float) volumeSeekBar.getProgress() / MAX_PROGRESS;
                videoPercentText.setText(volumeSeekBar.getProgress() + "%");
                if (videoPlayer == null) {
                    return;
                }
                try {
                    videoPlayer.setVolume(volume, volume);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
            break;
            case R.id.seekbar_music: {
                music = (float) musicSeekBar.getProgress() / MAX_PROGRESS;
                musicPercentText.setText(musicSeekBar.getProgress() + "%");
                if (audioPlayer == null) {
                    return;
                }
                audioPlayer.setVolume(music, music);
            }
            break;
            // A user drag seeks the video. On the music tab the music follows only while the
            // position is more than 1000 ms before the music ends. For example, with 30000 ms of
            // music, a drag to 29500 ms pauses the music instead of seeking it.
            case R.id.seekBar: {
                if (fromUser) {
                    if (videoPlayer != null) {
                        // The video seeks to the thumb, where the music below seeks too.
                        videoPlayer.seekTo(progress);
                    }
                }
                if (currentPage == TAB_MUSIC && fromUser) {

                    if (audioPlayer == null) {
                        return;
                    }
                    DebugLog.log("xxx position " + progress);
                    try {
                        if (progress < audioPlayer.getDuration() - 1000) {
                            DebugLog.log("xxx seek " + progress);
                            audioPlayer.seekTo(progress);
                            // The music restarts after a seek only when the video is already
                            // playing, so a paused preview stays silent.
                            if (videoPlayer.isPlaying()) {
                                if (!audioPlayer.isPlaying()) {
                                    audioPlayer.start();
                                }
                            }

                        } else {
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.pause();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }

    /**
     * Pauses on stop as well as on pause, so the video never keeps playing while the fragment is
     * off screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    /**
     * Marks the video as ended, pauses it and opens EditorFragment on top of this screen with
     * fullscreen turned off. The choose_music branch of the receiver handles music commands.
     */
    private void openMusicPicker() {
        isVideoEnded = true;

        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        addFragment(new EditorFragment(), navigationFlag);
        ((MainActivity) requireActivity()).setFullScreen(false);

    }

    /**
     * Marks the save as cancelled, kills any running ffmpeg process, deletes the file at
     * outputPath and closes the progress dialog.
     */
    private void cancelConversion() {
        isCancelled = true;
        if (ffmpegRunner.isFFmpegCommandRunning()) {
            ffmpegRunner.killRunningProcesses();
        }

        if (outputPath != null) {
            new File(outputPath).delete();
        }

        if (saveProgressDialog != null) {
            saveProgressDialog.dismiss();
        }
    }

    /**
     * Builds the trim save dialog, starting in fast mode at the original size. Each spinner entry
     * is a "WxH" string from ResolutionHelper. Picking "854x480" sets the width and height and
     * sets scaleSize to "854:480".
     */
    private void showSaveDialog() {
        View content = getLayoutInflater().inflate(R.layout.dialog_save, null);
        dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(content);
        saveDialog = dialogBuilder.create();
        keepOriginalSize = true;
        scaleSize = null;
        fileNameInput = content.findViewById(R.id.edt_file_name);
        fastIcon = content.findViewById(R.id.iv_fast);
        slowIcon = content.findViewById(R.id.iv_slow);
        resolutionSpinner = content.findViewById(R.id.spinner);
        fastLabel = content.findViewById(R.id.tv_fast);
        fastLabel.setText(getContext().getString(R.string.fast) + "(" + getContext().getString(R.string.recommend) + ")");
        previewResolutionText = content.findViewById(R.id.tv_preview_resolution);
        dropdownIcon = content.findViewById(R.id.iv_dropdown);
        parseResolution();
        previewResolutionText.setText(videoWidth + "x" + videoHeight);
        previewResolutionText.setTextColor(getResources().getColor(R.color.white_80pc));

        // The helper returns one space-separated string, which is split into the spinner items.
        String[] items = ResolutionHelper.getResolutions(videoHeight, videoWidth, isVideo3gpFormat).split(" ");
        resolutionAdapter = new ResolutionSpinnerAdapter<>(getContext(), R.layout.item_spinner,
                items);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                DebugLog.log("xxxxxxxxxxxxxx");
                String[] size = items[i].split("x");
                videoWidth = Integer.parseInt(size[0]);
                videoHeight = Integer.parseInt(size[1]);
                scaleSize = size[0] + ":" + size[1];
                previewResolutionText.setText(size[0] + "x" + size[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        TextView showLabel1 = content.findViewById(R.id.tv_show1);
        showLabel1.setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));
        content.findViewById(R.id.view_fast_convert).setOnClickListener(view -> {
            selectFastConvert();
        });
        content.findViewById(R.id.view_slow_convert).setOnClickListener(view -> {
            selectSlowConvert();
        });
        content.findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            MediaUtils.hideKeyboard(getActivity());
            saveDialog.dismiss();
        });
        // OK rejects an empty or invalid name with a toast and keeps the dialog open. Otherwise it
        // starts the conversion and closes the dialog.
        content.findViewById(R.id.tv_ok).setOnClickListener(view -> {
            String name = fileNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.DEFAULT_DURATION, 3).show();
                return;
            }
            if (MediaUtils.containsInvalidChars(name)) {
                ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.DEFAULT_DURATION, 3).show();
                return;
            }
            startConvertService(name);
            saveDialog.dismiss();
        });
        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The default name is "VC_" plus a timestamp. Selecting all of it lets typing replace it
        // in one go.
        fileNameInput.setText("VC_" + dateFormat.format(System.currentTimeMillis()));
        fileNameInput.setTextColor(Color.WHITE);
        fileNameInput.setSelection(fileNameInput.getText().length());
        fileNameInput.selectAll();
        // Asks for the keyboard to be visible as soon as the dialog opens.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    /**
     * Opens the same music save dialog that startSaveOrConvert uses in music mode, with a "VA_"
     * default name.
     */
    public void saveWithMusic() {
        pauseVideo();
        String title = "VA_" + dateFormat.format(System.currentTimeMillis());
        saveTask = new SaveTask(getContext(), this, title, getString(R.string.save));
        saveTask.showDialog();
    }

    /**
     * Closes the SaveTask dialog and broadcasts close_keyboard. The guard covers a cancel arriving
     * before any SaveTask exists.
     */
    @Override
    public void onCancel() {
        if (saveTask == null) {
            return;
        }
        saveTask.dismissDialog();

        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onInvalidName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastUtils.DEFAULT_DURATION, 3).show();

    }

    @Override
    public void onEmptyName() {
        ToastUtils.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastUtils.DEFAULT_DURATION, 3).show();
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        // The back arrow pops this fragment.
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_trim_video;
    }

    @Override
    public void initView() {
        initViews();
        initVideoPlayer();
        initTimeline();
        registerActionReceiver();

        setupTabs();
    }

    /**
     * The tabs act only as a mode switch: the pager stays hidden and cannot be swiped. setEditMode
     * runs before the per-tab layout changes, so the player is repositioned first.
     */
    public void setupTabs() {
        EditorPagerAdapter adapter = new EditorPagerAdapter(getChildFragmentManager());
        CustomViewPager viewPager = (CustomViewPager) findView(R.id.viewPager);
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(adapter);
        viewPager.setPagingEnabled(false);
        TabLayout tabLayout = (TabLayout) findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(TAB_TRIM).setIcon(R.drawable.ic_cut).setText(R.string.trim);
        tabLayout.getTabAt(TAB_GIF).setIcon(R.drawable.ic_gift).setText(R.string.gif);
        tabLayout.getTabAt(TAB_MUSIC).setIcon(R.drawable.ic_msic).setText(R.string.music);
        viewPager.setOffscreenPageLimit(2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setEditMode(tab.getPosition());
                // The music tab hides the timeline and trim button, shows the music panel and
                // position controls, and replaces the toolbar menu with a save item.
                if (tab.getPosition() == TAB_MUSIC) {
                    saveMode = tab.getPosition();
                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.GONE);
                    musicPanel.setVisibility(View.VISIBLE);
                    controlPlayingView.setVisibility(View.VISIBLE);
                    trimButton.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        // Saving requires music. Without a music path, a toast shows and the save
                        // dialog does not open.
                        if (videoPlayer != null && musicPath != null) {
                            videoPlayer.pause();
                            saveWithMusic();
                            return false;
                        } else {
                            ToastUtils.makeText(getContext(), getString(R.string.you_not_add_music), ToastUtils.DEFAULT_DURATION, 0).show();
                            return true;
                        }
                    });
                } else {
                    // The trim and GIF tabs relabel and show the trim button and the timeline,
                    // then pause the video. Playing music is rewound and paused so it starts from
                    // zero next time.
                    if (tab.getPosition() == TAB_TRIM) {
                        saveMode = tab.getPosition();
                        trimButton.setText(getString(R.string.trim_video));
                    } else {
                        DebugLog.log("xxx index GIF" + tab.getPosition());
                        saveMode = tab.getPosition();
                        trimButton.setText(getString(R.string.convert_to_gif));
                    }
                    trimButton.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                    timelineView.setVisibility(View.VISIBLE);
                    musicPanel.setVisibility(View.GONE);
                    controlPlayingView.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));


                    if (videoPlayer != null) {
                        if (videoPlayer.isPlaying()) {
                            videoPlayer.pause();
                        }
                    }

                    try {
                        if (audioPlayer != null) {
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.seekTo(0);
                                audioPlayer.pause();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }


    /**
     * Reports whether the trim keeps the source size, true unless slow mode was chosen in the save
     * dialog.
     */
    public boolean isKeepOriginalSize() {
        return keepOriginalSize;
    }

    /**
     * Acts only while the video plays and shows the play button afterwards. The receiver's
     * action_pause_video calls it too.
     */
    public void pauseVideo() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();

        }
    }

    /**
     * The music tab starts from zero so the video lines up with the start of the music. The trim
     * and GIF tabs start at the left handle. A pause is posted 100 ms later in case the seek left
     * playback running.
     */
    private void setEditMode(int page) {
        currentPage = page;

        if (videoPlayer != null) {
            if (currentPage == TAB_MUSIC) {
                videoPlayer.seekTo(0);
            } else {
                videoPlayer.seekTo(Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength()));
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer != null && videoPlayer.isPlaying()
                    ) {
                        videoPlayer.pause();
                    }
                }
            }, 100);
        }


        // Puts the time label and the progress bar back to zero for the new mode.
        startTimeText.setText(MediaUtils.formatTime(0));
        progressSeekBar.setProgress(0);
        showControls();
    }

    /**
     * Builds the output path and ffmpeg arguments for the current saveMode and starts
     * ConvertService with them. The directory comes from the stored setting, or from a folder on
     * external storage when the setting is empty, and is created if missing.
     */
    private void startConvertService(String title) {
        isCancelled = false;
        outputPath = SettingsStore.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdirs();
        }
        String[] commandExecute = null;
        int startSeconds = 0;
        // Only trim and GIF recompute trimDurationSec from the handles. A span under one second
        // stops here with a toast.
        if (saveMode == TAB_TRIM || saveMode == TAB_GIF) {
            startSeconds = Math.round(timelineView.getLeftProgress() * timelineView.getVideoLength() / 1000);
            int endSeconds = Math.round(timelineView.getRightProgress() * timelineView.getVideoLength() / 1000);

            trimDurationSec = endSeconds - startSeconds;
            if (trimDurationSec < 1) {
                ToastUtils.makeText(getContext(), getString(R.string.time_video_failed), ToastUtils.DEFAULT_DURATION, 0).show();
                return;
            }
        }

        // Trim and music outputs keep the source's extension from MediaUtils.getExtension, and
        // GIFs get ".gif". An existing file with the same name stops the save.
        if (saveMode == TAB_TRIM || saveMode == TAB_MUSIC) {
            outputPath = outputPath + title + MediaUtils.getExtension(videoModel.getPath());
        } else {
            outputPath = outputPath + title + ".gif";
        }

        File file = new File(outputPath);
        if (file.exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        if (saveMode == TRIM_MODE) {

            if (keepOriginalSize) {
                // Seeks the input to startSeconds and copies trimDurationSec seconds of the
                // streams without re-encoding, which keeps the source resolution.
                commandExecute = new String[]{"-ss", "" + startSeconds, "-i", videoModel.getPath(), "-t", String.valueOf(trimDurationSec), "-async", "-1", "-c", "copy", outputPath};
            } else {
                // With no spinner pick, the scale uses the current width and height.
                if (scaleSize == null) {
                    scaleSize = videoWidth + ":" + videoHeight;
                }
                DebugLog.log("xxx size: " + videoWidth + "___" + videoHeight);
                commandExecute = new String[]{"-ss", "" + startSeconds, "-i", videoModel.getPath(), "-t", String.valueOf(trimDurationSec), "-async", "-1", "-vf", "scale=" + scaleSize, "-preset", "ultrafast", outputPath};
            }


        } else if (saveMode == GIF_MODE) {
            // GIF output scales to a width of 480 with the height following the aspect ratio, at
            // 10 frames per second, and -y overwrites any file at that path.
            commandExecute = new String[]{"-ss", "" + startSeconds, "-t", "" + trimDurationSec,
                    "-y", "-i", videoModel.getPath(), "-vf", "scale=480:-1", "-r", "10", outputPath};

        } else {
            // The audio codec is mp3 when the path contains ".avi" and aac otherwise.
            String type = videoModel.getPath().contains(".avi") ? "mp3" : "aac";
            // A silent video gets only the music track at the music level, with the video stream
            // copied. When the music is longer than the video, -shortest ends the output with the
            // video.
            if (isSilentVideo) {

                if (MediaUtils.getMediaDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {

                    commandExecute = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + music, "-c:v", "copy", "-c:a", type, "-shortest", outputPath};
                } else {

                    commandExecute = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + music, "-c:v", "copy", "-c:a", type, "-strict",
                            "experimental", outputPath};
                }

            } else {

                DebugLog.log("xxx 22222222 333333");

                // Mixes both audio tracks, each at its own level, and maps the copied video with
                // the mixed audio. With volume 0.5 and music 0.8, the filter reads
                // "[0:a]volume=0.5[a0];[1:a]volume=0.8[a1];[a0][a1]amix=inputs=2[a]".
                commandExecute = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter_complex", "[0:a]volume=" + volume + "[a0];[1:a]volume=" + music + "[a1];[a0][a1]amix=inputs=2[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", type, outputPath};
            }

        }

        // Maps saveMode to the service's conversion type. The default branch covers music mode.
        int convertType;
        switch (saveMode) {
            case TRIM_MODE:
                convertType = ConvertService.TYPE_TRIM;
                break;
            case GIF_MODE:
                convertType = ConvertService.TYPE_GIF;
                break;
            default:
                convertType = ConvertService.TYPE_MUSIC;
                break;
        }
        // The service gets the command, both paths, the title, the source duration parsed as a
        // long, the type, the music path and the selection length.
        Intent convertIntent = new Intent(getContext(), ConvertService.class);
        convertIntent.setAction("action_convert");
        convertIntent.putExtra("extra_command_execute", commandExecute);
        convertIntent.putExtra("extra_video_path", videoModel.getPath());
        convertIntent.putExtra("extra_video_title", title);
        convertIntent.putExtra("extra_new_video_path", outputPath);
        convertIntent.putExtra("extra_duration", Long.parseLong(videoModel.getDuration()));
        convertIntent.putExtra("extra_type_convert", convertType);
        convertIntent.putExtra("extra_music_path", musicPath);
        convertIntent.putExtra("extra_duration_destination_file", trimDurationSec);
        requireContext().startService(convertIntent);
    }


    /**
     * Runs a command delivered by the choose_music broadcast. On success it closes the dialog,
     * rewinds the video and prepares the music player. On failure, or when a command is already
     * running, it clears musicPath so a later save refuses.
     */
    private void runFfmpeg(String[] commandExecute) {
        try {
            ffmpegRunner.execute(commandExecute, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onStart() {
                    convertDialog.show();

                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onSuccess(String s) {
                    DebugLog.log("Successs  ad\u0111     " + s);
                    try {
                        if (convertDialog != null) {
                            convertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (videoPlayer != null) {
                        videoPlayer.seekTo(0);
                    }
                    prepareAudioPlayer();
                }

                @Override
                public void onFailure(String s) {
                    DebugLog.log("Failed   " + s);
                    musicPath = null;
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.ERROR, 3).show();

                    try {
                        if (convertDialog != null) {
                            convertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            musicPath = null;
            ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.ERROR, 3).show();
        }
    }

    /**
     * The bundle must carry the keys initViews reads: video_model, video_resolution, video_scope,
     * actrion and the duration and format flags.
     */
    public static TrimVideoFragment newInstance(Bundle data) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(data);
        return fragment;
    }


    /**
     * Called by SaveTask with the chosen title as its first argument. It starts the conversion and
     * broadcasts close_keyboard.
     */
    @Override
    public void onSave(String s, String s1) {
        startConvertService(s);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onTimeChanged(long time) {

    }

    @Override
    public void onDurationChanged(long duration) {

    }

    @Override
    public void onControllerShown() {

    }

    @Override
    public void onControllerHidden() {

    }

    @Override
    public void onPlaybackStarted() {

    }

    @Override
    public void onPlaybackPaused() {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackCompleted() {

    }


    /**
     * Runs a command in-process and drives saveProgressDialog from ffmpeg's progress lines. On
     * success it registers the output and opens ResultFragment. With isAddMusic true, a success
     * only hands the output to MediaUtils.processOutput and progress is ignored.
     */
    private void runFfmpegAndSave(final String[] commandExecute, final String outputPath, final String title, final boolean isAddMusic) {
        try {
            ffmpegRunner.execute(commandExecute, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFinish() {
                    DebugLog.log("aaaaaaaaaa");
                }

                @Override
                public void onStart() {
                    DebugLog.log("xxx starttttttttttttt");
                }


                @Override
                public void onProgress(String s) {

                    // A cancelled save kills the process at the next progress line. Otherwise the
                    // percentage is seconds done divided by seconds total. With a 20-second trim
                    // and 5 seconds parsed, the bar shows 25. Music mode divides by the source
                    // duration over 1000.
                    if (!isAddMusic) {
                        if (isCancelled) {
                            if (ffmpegRunner.isFFmpegCommandRunning()) {

                                ffmpegRunner.killRunningProcesses();
                            }
                        }

                        DebugLog.log("xxx" + s);
                        float percent = 0;
                        try {
                            int d;
                            if (saveMode == MUSIC_MODE) {
                                d = (int) MediaUtils.parseProgress(s, Long.parseLong(videoModel.getDuration()));
                                percent = (float) d / (Float.parseFloat(videoModel.getDuration()) / 1000);
                            } else {
                                d = (int) MediaUtils.parseProgress(s, trimDurationSec);
                                percent = (float) d / trimDurationSec;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int p = (int) (percent * 100);
                        DebugLog.log("xxx     " + p);
                        try {
                            if (saveProgressDialog != null) {
                                // A parse failure leaves percent at 0, and only positive values
                                // are written, so the bar never moves backwards to zero.
                                if (p > 0) {
                                    saveProgressDialog.setProgress(p);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSuccess(String s) {

                    if (isAddMusic) {
                        DebugLog.log("naaaaaaaaaaa  " + s);
                        MediaUtils.processOutput(s);
                    } else {
                        if (isCancelled) {
                            return;
                        }
                        // Trim and music outputs are scanned as video and stored as type 0 with
                        // their duration and resolution. GIFs are scanned as images and stored as
                        // type 2 with zero duration.
                        if (saveMode == TRIM_MODE || saveMode == MUSIC_MODE) {
                            MediaScanner.scanVideo(getContext(), outputPath, title);

                            String resolution;
                            if (saveMode == TRIM_MODE) {
                                // A re-encoded trim records the chosen size, and a stream copy
                                // records the source resolution.
                                resolution = keepOriginalSize ? videoResolution : videoWidth + "x" + videoHeight;
                            } else {
                                resolution = videoResolution;
                            }
                            videoDatabase.insertVideo(title, outputPath, Long
                                            .valueOf(MediaUtils.getMediaDuration(outputPath)), String.valueOf(new File(outputPath).length()),
                                    0, resolution, "");
                        } else {
                            MediaScanner.scanGif(getContext(), outputPath, title);
                            videoDatabase.insertVideo(title, outputPath, Long
                                            .valueOf(0L), String
                                            .valueOf(new File(outputPath).length()),
                                    2, "", "");
                        }
                        ToastUtils.makeText(getContext(), getString(R.string.save_video_success), ToastUtils.DEFAULT_DURATION, 1).show();
                        try {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            saveProgressDialog.setProgress(100);
                            saveProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Bundle bundle = new Bundle();
                        // ResultFragment receives open_fragment 0 for videos and 2 for GIFs.
                        if (saveMode == TRIM_MODE || saveMode == MUSIC_MODE) {
                            bundle.putInt("open_fragment", 0);

                        } else {
                            bundle.putInt("open_fragment", 2);
                        }
                        ResultFragment fragment = new ResultFragment();
                        fragment.setArguments(bundle);
                        replaceFragment(fragment, navigationFlag);
                        // CoreUtils.onSaveFinished runs only when navigationFlag is false.
                        if (!navigationFlag) {
                            CoreUtils.onSaveFinished();
                        }
                    }


                }

                @Override
                public void onFailure(String s) {
                    DebugLog.log("Failed     " + s);
                    try {
                        if (saveProgressDialog != null) {
                            saveProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastUtils.makeText(getContext(), getString(R.string.can_not_create_file), ToastUtils.DEFAULT_DURATION, 3).show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

}
