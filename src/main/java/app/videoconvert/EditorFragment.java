/*
 * Lists the audio files found directly in the shared Music folder, sorted by name. A tap
 * broadcasts the ffmpeg arguments that copy the track's audio into a cache file, then pops back to
 * the previous screen.
 */
package app.videoconvert;

import android.content.Intent;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.videostareditor.video.maker.star.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.video.convert.util.MediaUtils;

/**
 * The music picker: lists the audio files in the device's Music folder. A tap sends the
 * "choose_music" broadcast with the ffmpeg command that writes the track to a working file, and
 * goes back to the editor.
 */
public class EditorFragment extends BaseFragment {

    /**
     * Compared against the lowercased extension, so "Song.MP3" is listed; files without an
     * extension are not.
     */
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(".mp3", ".m4a", ".aac", ".wav", ".ogg", ".flac", ".amr");

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_editor;
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getToolbar().setTitle(getString(R.string.add_music));
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(view -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void initView() {
        List<File> tracks = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty; subfolders are not searched.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && AUDIO_EXTENSIONS.contains(MediaUtils.getExtension(file.getName()).toLowerCase(Locale.US))) {
                    tracks.add(file);
                }
            }
        }
        tracks.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        // names follows the sorted order of tracks, so a tapped row's position indexes the same
        // file in tracks.
        List<String> names = new ArrayList<>();
        for (File track : tracks) {
            names.add(track.getName());
        }
        ListView list = (ListView) findView(R.id.list_music);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> chooseMusic(tracks.get(position)));
    }

    private void chooseMusic(File track) {
        // Every pick writes to one cache file named "music" plus the source extension, so "a.mp3"
        // goes to music.mp3 and "-y" lets ffmpeg overwrite an earlier pick.
        String musicPath = new File(requireContext().getCacheDir(), "music" + MediaUtils.getExtension(track.getName())).getAbsolutePath();
        // -vn keeps video streams out of the output, so only audio is written.
        String[] command = {"-y", "-i", track.getAbsolutePath(), "-vn", musicPath};
        // setPackage keeps the broadcast inside this app.
        requireContext().sendBroadcast(new Intent("choose_music")
                .setPackage(requireContext().getPackageName())
                .putExtra("command", command)
                .putExtra("path_music", musicPath));
        getParentFragmentManager().popBackStack();
    }
}
