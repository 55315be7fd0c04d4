/*
 * Sends clicks and long clicks on a RecyclerView's rows to listeners that can be set, together
 * with the row's adapter position. addTo returns the helper already stored in the view's tag, or
 * builds one, so repeated calls reuse it. Each row gets its click handlers when it is attached to
 * the window. The handlers read the listener fields at click time, so listeners can be set or
 * swapped after rows exist.
 */
package app.feedlist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.kabaddi.news.today.R;

/** Click and long click on a RecyclerView's rows; one helper a RecyclerView. */
public class ItemClickHelper {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets addTo find this helper later, so a second call does not register a second
        // attach listener.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    if (clickListener != null) {
                        // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row
                        // that is being removed, so the listener must cope with -1.
                        clickListener.onItemClicked(ItemClickHelper.this.recyclerView, ItemClickHelper.this.recyclerView.getChildAdapterPosition(v), v);
                    }
                });
                // With no long-click listener set this returns false, so the long press is not
                // consumed.
                view.setOnLongClickListener(v -> longClickListener != null
                        && longClickListener.onItemLongClicked(ItemClickHelper.this.recyclerView, ItemClickHelper.this.recyclerView.getChildAdapterPosition(v), v));
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickHelper addTo(RecyclerView view) {
        ItemClickHelper helper = (ItemClickHelper) view.getTag(R.id.item_click_helper);
        return helper != null ? helper : new ItemClickHelper(view);
    }

    public ItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
        return this;
    }

    public ItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
        return this;
    }
}
