/*
 * Wraps a ListItemTicketRowBinding as a RecyclerView view holder, passing its root to the base
 * class and exposing the binding so an adapter binding rows can update its views directly.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import androidx.recyclerview.widget.RecyclerView;

import fenbevio.saalbachhinterglemm.databinding.ListItemTicketRowBinding;

public class TicketViewHolderRow extends RecyclerView.ViewHolder {
    private ListItemTicketRowBinding listItemTicketRowBinding;

    public TicketViewHolderRow(ListItemTicketRowBinding listItemTicketRowBinding) {
        super(listItemTicketRowBinding.getRoot());
        this.listItemTicketRowBinding = listItemTicketRowBinding;
    }

    public ListItemTicketRowBinding getListItemTicketRowBinding() {
        return listItemTicketRowBinding;
    }
}
