/*
 * Hosts the forum browsing screen as a container: it inflates a frame layout, reads the module id
 * from its arguments, and after the activity is created posts a task that puts a
 * ForumBrowseFragment into that frame through the child fragment manager, tagged so it is added
 * only once. onCreateView must run before that task, because the task passes the moduleId it read
 * there on to the child as "ModuleId". On each resume it shows its menu and registers a
 * ForumBrowseCallback with the hosting MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.kabaddi.news.today.R;

import app.core.callback.ForumBrowseCallback;
import app.core.util.Logger;

public class ForumBrowseRootFragment extends Fragment {

    /**
     * Copied from the "ModuleId" argument in onCreateView and forwarded unchanged to the child
     * browse fragment.
     */
    public long moduleId;

    public ApplicationContext appContext;

    public ForumBrowseRootFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Handler handler = new Handler();
            // A zero delay still defers the child transaction to a later turn of the main thread's
            // message queue, so it does not run inside this lifecycle callback.
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The fragment may have been detached between posting and running, and its
                    // child fragment manager would not be usable then, so the task does nothing.
                    if (!isAdded()) {
                        return;
                    }

                    // Display root forum browse fragment when first launched
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment newFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();

                        args.putLong("ModuleId", moduleId);
                        newFragment.setArguments(args);
                        // The child keeps its instance across configuration changes, which is why
                        // the tag lookup above can find it again instead of making a second one.
                        newFragment.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(
                                R.id.forum_browse_root_frame, newFragment,
                                "ForumBrowseFragment");

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                        transaction.commit();
                    }
                }
            }, 0);

        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // The cast throws if the host is not a MainActivity, and the exception is caught and
            // logged below, so the callback is simply not registered.
            mainActivity.setCallback(new ForumBrowseCallback(mainActivity, this));
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

}
