/*
 * Wraps a ListItemTicketBinding as a RecyclerView view holder, passing its root view to the base
 * class and keeping the binding so an adapter can set bound fields directly.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import androidx.recyclerview.widget.RecyclerView;

import fenbevio.saalbachhinterglemm.databinding.ListItemTicketBinding;

public class TicketViewHolder extends RecyclerView.ViewHolder {
    private ListItemTicketBinding listItemTicketBinding;

    public TicketViewHolder(ListItemTicketBinding listItemTicketBinding) {
        super(listItemTicketBinding.getRoot());
        this.listItemTicketBinding = listItemTicketBinding;
    }

    public ListItemTicketBinding getListItemTicketBinding() {
        return listItemTicketBinding;
    }
}
