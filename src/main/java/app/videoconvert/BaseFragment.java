package app.videoconvert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.videostareditor.video.maker.star.R;

/**
 * A screen: inflates getLayoutId(), then sets up its toolbar and its views. Screens it opens go
 * into the activity's container.
 */
public abstract class BaseFragment extends Fragment {

    /** Screens opened from this one go on the back stack, so that going back returns here. */
    protected boolean navigationFlag = true;
    private View rootView;

    protected abstract int getLayoutId();

    public abstract void initView();

    /** The screen's own toolbar setup; the toolbar starts empty. */
    public void initToolbar() {
        if (getToolbar() != null) {
            getToolbar().getMenu().clear();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        initView();
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public Toolbar getToolbar() {
        return (Toolbar) findView(R.id.toolbar);
    }

    public void addFragment(Fragment fragment, boolean addToBackStack) {
        show(fragment, addToBackStack, false);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        show(fragment, addToBackStack, true);
    }

    private void show(Fragment fragment, boolean addToBackStack, boolean replace) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        if (replace) {
            transaction.replace(R.id.container, fragment);
        } else {
            transaction.add(R.id.container, fragment);
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
