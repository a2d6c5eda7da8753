package app.video.convert.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/** The editor's three pages: trim, GIF and music. The tabs over them select the editor's mode. */
public class EditorPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 3;

    public EditorPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
