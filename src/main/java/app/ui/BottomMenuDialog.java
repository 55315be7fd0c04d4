package app.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds an article's menu. */
public class BottomMenuDialog extends BottomSheetDialog {

    public BottomMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
