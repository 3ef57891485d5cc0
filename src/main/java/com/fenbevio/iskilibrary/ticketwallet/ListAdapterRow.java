/*
 * Binds each MibeFenTicket to a compact row inflated from list_item_ticket_row. It hands every row
 * the same click callback and the same ObservableInt for the delete button. Data binding observes
 * that value, so a single change to it from outside reaches every bound row at once. The valid-to
 * date is formatted here, and the one optional typeface is applied to the row's three text views.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableInt;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.iskilibrary.helper.DateModule;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import fenbevio.saalbachhinterglemm.R;
import fenbevio.saalbachhinterglemm.databinding.ListItemTicketRowBinding;

import java.text.DateFormat;
import java.util.List;

public class ListAdapterRow extends RecyclerView.Adapter<TicketViewHolderRow> {
    private List<MibeFenTicket> tickets;
    private OnClickListenerRow onClickListenerRow;
    private Typeface typeface;
    /**
     * This is the caller's instance, stored as given. Setting its value changes delete button
     * visibility on all rows without any adapter notification.
     */
    private ObservableInt deleteButtonVisibility;

    public ListAdapterRow(List<MibeFenTicket> tickets, String typefaceName, Context context, ObservableInt deleteButtonVisibility, OnClickListenerRow onClickListenerRow) {
        this.tickets = tickets;
        // With no typeface name the field stays null, and setFont does nothing.
        if (typefaceName != null) {
            typeface = HelperModule.getTypeface(context, typefaceName);
        }
        this.deleteButtonVisibility = deleteButtonVisibility;
        this.onClickListenerRow = onClickListenerRow;
    }

    @Override
    public TicketViewHolderRow onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ListItemTicketRowBinding listItemTicketRowBinding = DataBindingUtil.inflate(layoutInflater, R.layout.list_item_ticket_row, parent, false);
        return new TicketViewHolderRow(listItemTicketRowBinding);
    }

    @Override
    public void onBindViewHolder(TicketViewHolderRow holder, int position) {
        setFont(holder.getListItemTicketRowBinding().getRoot());
        holder.getListItemTicketRowBinding().setTicket(tickets.get(position));
        // Passed on every bind so that recycled rows stay tied to the shared visibility value.
        holder.getListItemTicketRowBinding().setDeleteButtonVisibility(deleteButtonVisibility);
        holder.getListItemTicketRowBinding().setOnClickListenerRow(onClickListenerRow);
        // validTo is set here in DateFormat.SHORT, overriding whatever the binding shows for
        // that view.
        holder.getListItemTicketRowBinding().textViewValidTo.setText(DateModule.getDateTime(tickets.get(position).getValidTo(), DateFormat.SHORT));
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Unlike the card adapter, this one uses no bold face, so all three views get the same
     * typeface.
     */
    private void setFont(View view) {
        if (typeface != null) {
            ((TextView) view.findViewById(R.id.textViewProductName)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewPsnr)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewValidTo)).setTypeface(typeface);
        }
    }
}
