/*
 * Binds each ListItemTicket to a card inflated from list_item_ticket through data binding, sets
 * its fonts, and then sets the state switch. A ticket whose psnr matches ticketNumber (ignoring
 * case) shows as active with an enabled switch. Any other ticket shows as inactive, and its switch
 * is enabled only while MibeFenHelperModule.isTicketValid reports that validTo is still in the
 * future. updateTicketNumber only replaces the stored number, so cards change only when the caller
 * rebinds them. A ticket flagged to activate automatically makes a bind call
 * onClickSetActiveByCode once.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbevio.iskilibrary.helper.DateModule;
import com.fenbevio.iskilibrary.helper.HelperModule;

import fenbevio.saalbachhinterglemm.R;
import fenbevio.saalbachhinterglemm.databinding.ListItemTicketBinding;

import java.text.DateFormat;
import java.util.List;

/**
 * Binds ticket wallet cards. ticketNumber is the psnr of the ticket active in MibeFen, or null
 * when none is active.
 */
public class ListAdapter extends RecyclerView.Adapter<TicketViewHolder> {
    private List<ListItemTicket> tickets;
    private OnClickListener onClickListener;
    private String ticketNumber;
    private Resources resources;
    /**
     * Both stay null when no typeface name is given, and setFont then leaves the layout's own
     * fonts in place.
     */
    private Typeface typeface, typefaceBold;

    public ListAdapter(List<ListItemTicket> tickets, OnClickListener onClickListener, String ticketNumber, Resources resources, String typefaceName, Context context) {
        this.tickets = tickets;
        this.onClickListener = onClickListener;
        this.ticketNumber = ticketNumber;
        this.resources = resources;
        if (typefaceName != null) {
            typeface = HelperModule.getTypeface(context, typefaceName);
            // The bold face is looked up by appending "Bold" to the name, so "Sans" loads
            // "SansBold". It can be missing even when the regular face is found, and each face is
            // applied only if it is not null.
            typefaceBold = HelperModule.getTypeface(context, typefaceName + "Bold");
        }
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ListItemTicketBinding listItemTicketBinding = DataBindingUtil.inflate(layoutInflater, R.layout.list_item_ticket, parent, false);
        return new TicketViewHolder(listItemTicketBinding);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {
        // Fonts are set on every bind rather than once, because recycled views reach this method
        // repeatedly.
        setFont(holder.getListItemTicketBinding().getRoot());
        holder.getListItemTicketBinding().setTicket(tickets.get(position));
        holder.getListItemTicketBinding().setOnClickListener(onClickListener);
        // A null ticketNumber sends every card to the inactive branch. The match ignores case, so
        // "ab12" and "AB12" both count as the active ticket.
        if (ticketNumber != null && ticketNumber.compareToIgnoreCase(tickets.get(position).getMibeFenTicket().getPsnr()) == 0) {
            holder.getListItemTicketBinding().switchTicketState.setChecked(true);
            holder.getListItemTicketBinding().textViewTicketState.setText(com.fenbevio.iskilibrary.R.string.active);
            holder.getListItemTicketBinding().switchTicketState.setEnabled(true);
        }
        else {
            holder.getListItemTicketBinding().switchTicketState.setChecked(false);
            holder.getListItemTicketBinding().textViewTicketState.setText(com.fenbevio.iskilibrary.R.string.inactive);
            // The check is strict, so a ticket whose validTo equals the current millisecond
            // already has its switch disabled.
            if (MibeFenHelperModule.isTicketValid(tickets.get(position).getMibeFenTicket())) {
                holder.getListItemTicketBinding().switchTicketState.setEnabled(true);
            }
            else {
                holder.getListItemTicketBinding().switchTicketState.setEnabled(false);
            }
        }
        // Heading text is uppercased with the default locale on each bind, not in the layout.
        holder.getListItemTicketBinding().textViewValidFromHeading.setText(resources.getString(com.fenbevio.iskilibrary.R.string.validFrom).toUpperCase());
        holder.getListItemTicketBinding().textViewValidFrom.setText(DateModule.getDateTime(tickets.get(position).getMibeFenTicket().getValidFrom(), DateFormat.SHORT));
        holder.getListItemTicketBinding().textViewValidToHeading.setText(resources.getString(com.fenbevio.iskilibrary.R.string.validTo).toUpperCase());
        holder.getListItemTicketBinding().textViewValidTo.setText(DateModule.getDateTime(tickets.get(position).getMibeFenTicket().getValidTo(), DateFormat.SHORT));
        holder.getListItemTicketBinding().imageViewIcon.setImageBitmap(tickets.get(position).getMibeFenTicket().getIcon());
        holder.getListItemTicketBinding().imageViewQrCode.setImageBitmap(tickets.get(position).getQrCode());
        // The flag is cleared before the callback runs, so a later bind of the same item does not
        // start activation again, even one caused by the callback itself.
        if (tickets.get(position).getActivateAutomatically() == true) {
            tickets.get(position).setActivateAutomatically(false);
            onClickListener.onClickSetActiveByCode(holder.getListItemTicketBinding().switchTicketState, tickets.get(position).getMibeFenTicket());
        }
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Views already on screen keep their old state until the adapter is notified and rebinds them.
     */
    public void updateTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    /**
     * Regular text views get the regular face, and the product name and the two headings get the
     * bold face. Each group is skipped when its face failed to load.
     */
    private void setFont(View view) {
        if (typeface != null) {
            ((TextView) view.findViewById(R.id.textViewTicketTransferInfo)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewValidAreaName)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewTicketState)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewValidFrom)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.textViewValidTo)).setTypeface(typeface);
        }
        if (typefaceBold != null) {
            ((TextView) view.findViewById(R.id.textViewProductName)).setTypeface(typefaceBold);
            ((TextView) view.findViewById(R.id.textViewValidFromHeading)).setTypeface(typefaceBold);
            ((TextView) view.findViewById(R.id.textViewValidToHeading)).setTypeface(typefaceBold);
        }
    }
}
