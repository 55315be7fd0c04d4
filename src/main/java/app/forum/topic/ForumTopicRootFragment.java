package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.kabaddi.news.today.R;

import app.core.callback.ForumBrowseCallback;

/**
 * Holds a topic list (ForumTopicFragment, with this fragment's arguments) in
 * forum_topic_root_frame; a forum opened from the list goes in its place or, when it has
 * sub-forums, over it in forum_browse_root_frame. Back goes up through what was opened.
 */
public class ForumTopicRootFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setCallback(new ForumBrowseCallback(mainActivity, this));
        }
    }
}
