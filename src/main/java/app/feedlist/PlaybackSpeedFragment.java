/*
 * Shows a single-choice dialog over the fixed LAYOUTS names for an article list. The caller fills
 * moduleId, module and listener before showing it. The module's current layout starts checked. A
 * pick stores that layout for moduleId through the data manager, tells the listener and closes the
 * dialog. A dismiss listener, if set, hears each dismissal, whether it came from a pick or not.
 */
package app.feedlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kabaddi.news.today.R;

import java.util.Arrays;

/** The layout picker of an article list: the chosen layout is stored for the module. */
public class PlaybackSpeedFragment extends DialogFragment {

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    /**
     * Used only when saving; it must be set for the pick to reach the right module.
     */
    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static PlaybackSpeedFragment newInstance() {
        return new PlaybackSpeedFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no module, or with a stored layout that is not in LAYOUTS, the index is -1 and no
        // choice starts checked.
        int checked = module == null ? -1 : Arrays.asList(LAYOUTS).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(LAYOUTS, checked, (dialog, which) -> {
                    ((ApplicationContext) requireActivity().getApplicationContext()).dataManager.setModuleLayout(moduleId, LAYOUTS[which]);
                    if (listener != null) {
                        listener.onLayoutSelected(LAYOUTS[which]);
                    }
                    // The layout is stored before the listener hears of it, and the dialog closes
                    // after the first pick.
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base class has finished dismissing.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
