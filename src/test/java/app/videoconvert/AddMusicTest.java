/*
 * These Robolectric tests cover the editor's music tab. openMusicTab makes a tone in the Music
 * folder and a 6 s clip, opens the editor on tab 2 and records every MediaPlayer created after the
 * activity opens. pickMusic chooses the tone from the list and registers the file the editor
 * wrote, so the media shadows can read it. save names the output, runs the conversion service and
 * checks the success toast, after which ffprobe checks the output's streams and length.
 */
package app.videoconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bsoft.videoeditorv2.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddMusicTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The create listener fills this list, and playingCount reads it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private MainActivity openMusicTab(boolean silent, int musicSeconds) {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        AppDriver.makeMusic(new File(music, "tone.mp3"), musicSeconds);
        File video = AppDriver.makeVideo(new File(folder.getRoot(), "clip.mp4"), 6, "320x240", silent);
        MainActivity activity = AppDriver.open(video);
        // The listener is set after the activity opens, so players made while opening are not
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppDriver.click(activity, R.id.btn_video_editor);
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        AppDriver.idleFor(1000);
        return activity;
    }

    /** Picks the track in EditorFragment's list and waits for the editor to take it. */
    private void pickMusic(MainActivity activity) {
        AppDriver.click(activity, R.id.view_choose_music);
        // The tone made in openMusicTab must be the first entry in the list.
        assertEquals("tone.mp3", ((ListView) activity.findViewById(R.id.list_music)).getItemAtPosition(0));
        Intent chosen = AppDriver.pickTrack(activity, 0);
        assertEquals("choose_music", chosen.getAction());
        // The broadcast carries the path of the track the editor wrote. Registering it gives the
        // shadows its duration and streams.
        AppDriver.register(new File(chosen.getStringExtra("path_music")));
    }

    private int playingCount() {
        // This counts the recorded players that are playing now, for example 2 when the video and
        // the music preview run together.
        int playing = 0;
        for (MediaPlayer player : players) {
            playing += player.isPlaying() ? 1 : 0;
        }
        return playing;
    }

    private File save(MainActivity activity) {
        AppDriver.menu(activity, R.id.item_save);
        // The name dialog must suggest a name starting "VA_". Saving as "mixed" gives mixed.mp4 in
        // the save folder.
        AppDriver.nameAndSave("VA_", "mixed");
        AppDriver.runConvertService();
        assertEquals(activity.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        return AppDriver.output("mixed.mp4");
    }

    @Test
    public void mixesThePickedMusicIntoTheVideo() {
        MainActivity activity = openMusicTab(false, 4);
        assertEquals(activity.getString(R.string.add_music), AppDriver.visibleToolbar(activity).getTitle().toString());
        pickMusic(activity);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrimVideoFragment);

        AppDriver.idleFor(500);
        // The video and the music each need a playing player, hence 2.
        assertEquals("the preview starts with the music", 2, playingCount());
        AppDriver.click(activity, R.id.iv_play);
        assertEquals("the play button pauses both", 0, playingCount());

        ((SeekBar) activity.findViewById(R.id.seekbar_volume)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.seekbar_music)).setProgress(30);
        // Each label shows its bar's progress as a percentage.
        assertEquals("50%", ((TextView) activity.findViewById(R.id.tv_video_pecent)).getText().toString());
        assertEquals("30%", ((TextView) activity.findViewById(R.id.tv_music_pecent)).getText().toString());

        File mixed = save(activity);
        // ffprobe prints one codec type per line, so this means exactly one video stream and one
        // audio stream.
        assertEquals("video\naudio", AppDriver.probe(mixed, "stream=codec_type"));
        // The music lasts 4 s, but the output keeps the video's 6 s, within 0.3 s.
        assertEquals(6.0, AppDriver.duration(mixed), 0.3);
    }

    @Test
    public void silentVideoTakesTheMusicCutToItsLength() {
        MainActivity activity = openMusicTab(true, 10);
        AppDriver.menu(activity, R.id.item_save);
        // Saving before any music is picked only shows this toast.
        assertEquals(activity.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());

        pickMusic(activity);
        File mixed = save(activity);
        assertEquals("video\naudio", AppDriver.probe(mixed, "stream=codec_type"));
        // The 10 s tone is cut, so the output lasts as long as the 6 s video.
        assertEquals(6.0, AppDriver.duration(mixed), 0.3);
    }
}
