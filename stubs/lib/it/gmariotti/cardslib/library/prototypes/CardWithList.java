/*
 * Stand-in for cardslib's CardWithList (no registry serves cardslib): a card whose header and
 * rows its subclass provides; init() builds them, and each row's click goes to its listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected final Card mParentCard;
        private OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }

    private List<ListObject> mChildren = new ArrayList<>();

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        initCard();
        mChildren = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    /** Fills the list with one row a child; a row's click goes to that child's listener. */
    public void setupRows(final LinearListView list) {
        list.removeAllViews();
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject child = mChildren.get(i);
            View row = LayoutInflater.from(list.getContext()).inflate(getChildLayoutId(), list, false);
            row = setupChildView(position, child, row, list);
            row.setOnClickListener(v -> {
                if (child.getOnItemClickListener() != null) {
                    child.getOnItemClickListener().onItemClick(list, v, position, child);
                }
            });
            list.addView(row);
        }
    }
}
