/*
 * Lists one level of a module's forum tree in a ListView and opens the forum that is picked.
 * onCreateView reads the arguments, builds the list with a header spacer and starts a background
 * load of the module's forum config. When loading finishes, the entries whose parentId equals this
 * level's forumId fill children, which backs the adapter. open scans all of the module's forums to
 * see whether the picked entry has children, then puts either another browse level or a topic list
 * into the parent fragment's container.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.kabaddi.news.today.R;

import java.util.ArrayList;
import java.util.List;

import app.core.Enums.ForumDisplayMode;
import app.core.common.BackgroundTask;
import app.core.util.DisplayUtils;
import app.core.util.Logger;
import app.data.forum.ForumEntry;

/**
 * One level of the forum tree ("ModuleId", "ForumId"; the top level without "ForumId"). A forum
 * with children opens the next level, a leaf its topics, both in the browse root's container and
 * on its back stack.
 */
public class ForumBrowseFragment extends Fragment {

    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public final List<ForumEntry> children = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) requireActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Top-level forums are the ones whose parentId equals this default.
        forumId = getArguments().getString("ForumId", "-1");
        listView = new ListView(getActivity());
        listView.setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
        View spacer = new View(getActivity());
        spacer.setMinimumHeight(DisplayUtils.dpToPx(appContext, 104));
        // The spacer is row 0 and cannot be selected, so each list position is one more than its
        // index in children.
        listView.addHeaderView(spacer, null, false);
        // position - 1 skips the header, so position 1 opens children.get(0).
        listView.setOnItemClickListener((parent, view, position, id) -> open(children.get(position - 1)));
        new LoadForumsTask().execute();
        return listView;
    }

    public void open(ForumEntry entry) {
        boolean hasChildren = false;
        for (ForumEntry e : appContext.forumManager.getForumModule(moduleId).forums) {
            // Any forum whose parentId is this entry's id makes the entry a branch; |= keeps the
            // result true once it is found.
            hasChildren |= entry.id.equals(e.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        if (hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", entry.id);
        } else {
            // A leaf opens its topics in Browse mode, and this fragment uses the ARG_ argument
            // keys instead of ModuleId and ForumId.
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", entry.id);
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
        }
        fragment.setArguments(args);
        // Needs a parent fragment that holds forum_browse_root_frame. Adding to the back stack
        // lets back return to this level.
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Runs off the main thread. Any exception is logged and reported as false.
                appContext.forumManager.loadConfig(moduleId);
                return true;
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean ok) {
            // The fragment may have been removed while loading, so its views and activity are not
            // touched then.
            if (!isAdded()) {
                return;
            }
            if (!ok) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            // Cleared first so that loading again does not duplicate rows.
            children.clear();
            for (ForumEntry entry : appContext.forumManager.getForumModule(moduleId).forums) {
                if (forumId.equals(entry.parentId)) {
                    children.add(entry);
                }
            }
            listView.setAdapter(new ArrayAdapter<ForumEntry>(getActivity(), R.layout.forum_browse_item_card_light, R.id.title, children) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    ((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
                    return row;
                }
            });
        }
    }
}
