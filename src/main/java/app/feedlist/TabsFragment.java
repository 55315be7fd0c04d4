package app.feedlist;

import androidx.fragment.app.Fragment;

/** A parent that shows article lists as tabs; it keeps the title and the bottom sheet itself. */
public class TabsFragment extends Fragment {
}
