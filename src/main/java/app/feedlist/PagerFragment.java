package app.feedlist;

import androidx.fragment.app.Fragment;

/** A parent that pages through article lists; a list inside one hides the app-bar search box. */
public class PagerFragment extends Fragment {
}
