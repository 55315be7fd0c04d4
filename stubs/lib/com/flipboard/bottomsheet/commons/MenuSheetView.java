/*
 * Stand-in for Flipboard's bottom-sheet MenuSheetView (no registry serves it): a list of a
 * menu's visible items, the given ids left out, dark or light, that hands a tapped item to the
 * listener.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.List;

public class MenuSheetView extends LinearLayout {

    public enum MenuType { LIST, GRID }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;

    /**
     * The title and menu type are ignored in this stub, so no title shows and GRID still gives a
     * vertical list. Flipboard's MenuSheetView shows the title and lays out GRID as a grid.
     */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        removeAllViews();
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(dark ? Color.WHITE : Color.BLACK);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }
}
