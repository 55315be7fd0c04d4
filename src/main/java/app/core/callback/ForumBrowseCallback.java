package app.core.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** MainActivity's back press inside the forum tree: it goes one level up while there is one. */
public class ForumBrowseCallback {

    private final MainActivity activity;
    private final Fragment fragment;

    public ForumBrowseCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** True when the back press went up the tree. */
    public boolean onBackPressed() {
        if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
            fragment.getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
