package app.videoconvert;

import org.videostareditor.video.maker.star.R;

/** Shown after a save: tells that the file was written. */
public class ResultFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_result;
    }

    @Override
    public void initView() {
        // The layout's text is all this screen shows.
    }
}
