/*
 * Stand-in for cardslib's CardViewNative (no registry serves cardslib): shows a card, its header
 * from the header's layout and, for a CardWithList, its rows.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends CardView {

    private Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        if (card.getCardHeader() != null) {
            View header = LayoutInflater.from(getContext()).inflate(card.getCardHeader().getInnerLayout(), column, false);
            card.getCardHeader().setupInnerViewElements(column, header);
            column.addView(header);
        }
        if (card instanceof CardWithList) {
            LinearListView rows = new LinearListView(getContext());
            ((CardWithList) card).setupRows(rows);
            column.addView(rows);
        }
        addView(column);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
