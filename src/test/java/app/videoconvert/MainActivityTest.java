/*
 * This test opens the activity on a 3 s clip and checks that the start screen shows the file name
 * and both tool buttons. It then opens each tool and checks which fragment fills the container and
 * what title the top toolbar shows.
 */
package app.videoconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.bsoft.videoeditorv2.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videostareditor.video.maker.star.R;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensEachToolOnTheVideo() {
        File video = AppDriver.makeVideo(new File(folder.getRoot(), "clip.mp4"), 3, "320x240", false);
        MainActivity activity = AppDriver.open(video);
        String screen = AppDriver.screenText(activity.findViewById(R.id.container));
        // On failure, the message prints the whole screen text.
        assertTrue(screen, screen.contains("clip.mp4") && screen.contains("Video editor") && screen.contains("Video to MP3"));

        AppDriver.click(activity, R.id.btn_video_editor);
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(editor instanceof TrimVideoFragment);
        assertEquals("Video editor", AppDriver.visibleToolbar(activity).getTitle().toString());

        // Popping the editor returns to the start screen, so the second button can be clicked
        // there.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.click(activity, R.id.btn_video_to_mp3);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoToMp3Fragment);
        assertEquals("Video to MP3", AppDriver.visibleToolbar(activity).getTitle().toString());
    }
}
