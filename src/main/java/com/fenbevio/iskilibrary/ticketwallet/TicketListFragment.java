/*
 * Shows the tickets stored as JSON files in an internal-storage folder, in the order returned by
 * listFilesByLastModified, and lets rows be deleted while edit mode is on. onCreateView inflates
 * the binding once and styles the loading overlay, and onPrepared then registers the back handler,
 * applies the optional font, parses each file into a MibeFenTicket and wires the RecyclerView
 * adapter and the edit toggle. The adapter receives the shared ticket list, the
 * deleteButtonVisibility observable and this fragment as its row callback. onClick removes a
 * ticket from that list, the adapter and storage, and sets ticketDeleted, which the back handler
 * reports to the calling activity.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableInt;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenbevio.iskilibrary.base.BaseApplication;
import com.fenbevio.iskilibrary.base.BaseFragment;
import com.fenbevio.iskilibrary.helper.HelperModule;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import fenbevio.saalbachhinterglemm.databinding.FragmentTicketListBinding;

import java.util.ArrayList;
import java.util.List;

public class TicketListFragment extends BaseFragment implements OnClickListenerRow {
    /**
     * Subfolder holding the ticket files; onClick deletes FOLDER_NAME + "/" + psnr, so a ticket's
     * file is expected to be named by its psnr.
     */
    private static final String FOLDER_NAME = "ticketWallet";

    private FragmentTicketListBinding fragmentTicketListBinding;
    private List<MibeFenTicket> tickets;
    private ListAdapterRow listAdapter;
    /**
     * Passed to the adapter, so the edit button can show or hide the delete buttons through this
     * one observable value, starting hidden.
     */
    private ObservableInt deleteButtonVisibility = new ObservableInt(View.GONE);
    private boolean editMode = false;
    /**
     * Becomes true after any deletion and stays true; the back handler reads it to decide whether
     * to return RESULT_OK.
     */
    private boolean ticketDeleted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept across view recreation, so the layout is inflated and the loading
        // view styled only the first time.
        if (fragmentTicketListBinding == null) {
            fragmentTicketListBinding = DataBindingUtil.inflate(inflater, fenbevio.saalbachhinterglemm.R.layout.fragment_ticket_list, container, false);

            BaseApplication baseApplication = (BaseApplication) getActivity().getApplication();
            HelperModule.styleLoadingView(fragmentTicketListBinding.frameLayoutLoading, baseApplication.getIconLoading(), baseApplication.getBackgroundColorLoading(), baseApplication.getIconLoadingWidth(), baseApplication.getIconLoadingHeight());
        }

        return fragmentTicketListBinding.getRoot();
    }

    @Override
    public void onPrepared() {
        getActivity().getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is registered on the activity's dispatcher and can fire when this
                // fragment is not attached, and then getActivity() could be null.
                if (!isAdded()) {
                    return;
                }

                // Only after a deletion does the caller receive RESULT_OK with the "ticketDeleted"
                // extra; otherwise the activity finishes without setting a result.
                if (ticketDeleted) {
                    Intent intent = new Intent();
                    intent.putExtra("ticketDeleted", ticketDeleted);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    getActivity().finish();
                }
            }
        });

        // Get the font from the bundle
        String fontName = null;
        // With no extras or no "font" entry, fontName stays null and the adapter is given null
        // too.
        if (extras != null) {
            fontName = extras.getString("font", null);
            if (fontName != null) {
                Typeface typeface = HelperModule.getTypeface(context, fontName);
                if (typeface != null) {
                    fragmentTicketListBinding.textViewNoTickets.setTypeface(typeface);
                }
            }
        }

        // A null or empty listing shows the empty-state text, hides the edit button and the
        // loading overlay, and skips building the list.
        String fileNames[] = InternalStorageModule.listFilesByLastModified(context, FOLDER_NAME);
        if (fileNames == null || fileNames.length == 0) {
            fragmentTicketListBinding.imageButtonEdit.setVisibility(View.GONE);
            fragmentTicketListBinding.textViewNoTickets.setVisibility(View.VISIBLE);
            fragmentTicketListBinding.frameLayoutLoading.setVisibility(View.GONE);
            return;
        }

        // Add the tickets to the list
        tickets = new ArrayList<>();
        MibeFenTicket ticket = null;
        for (int i = 0; i < fileNames.length; i++) {
            // Malformed JSON, an empty file, a missing icon or an icon that is not Base64 skips
            // the file.
            try {
                String content = InternalStorageModule.openFile(context, FOLDER_NAME, fileNames[i]);
                Gson gson = new Gson();
                Ticket sigpassTicket = gson.fromJson(content, Ticket.class);

                // Base64.decode throws IllegalArgumentException for invalid input, and a null icon
                // or a null parse result gives NullPointerException; both are caught below.
                byte[] iconBytes = Base64.decode(sigpassTicket.getIcon(), Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not a decodable image, and that
                // null icon is passed on to the builder unchanged.
                Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);

                ticket = (new MibeFenTicket.Builder())
                        .validFrom(sigpassTicket.getValidFrom())
                        .psnr(sigpassTicket.getPsnr())
                        .validTo(sigpassTicket.getValidTo())
                        .icon(icon)
                        .consumerCategoryName(sigpassTicket.getConsumerCategoryName())
                        .productName(sigpassTicket.getProductName())
                        .validAreaId(sigpassTicket.getValidAreaId())
                        .validAreaName(sigpassTicket.getValidAreaName())
                        .build(sigpassTicket.getBarcode(), sigpassTicket.getValidInCompanyIds());

                // A null result from build is skipped without any log.
                if (ticket != null) {
                    tickets.add(ticket);
                }
            } catch (JsonSyntaxException | NullPointerException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // If every file failed to parse, the screen falls back to the same empty state as an empty
        // folder.
        if (tickets.size() == 0) {
            fragmentTicketListBinding.imageButtonEdit.setVisibility(View.GONE);
            fragmentTicketListBinding.textViewNoTickets.setVisibility(View.VISIBLE);
            fragmentTicketListBinding.frameLayoutLoading.setVisibility(View.GONE);
            return;
        }

        // Create the list
        listAdapter = new ListAdapterRow(tickets, fontName, context, deleteButtonVisibility, this);
        // Declares that item changes do not alter the RecyclerView's own size, so it need not
        // re-measure itself when rows are removed.
        fragmentTicketListBinding.recyclerView.setHasFixedSize(true);
        fragmentTicketListBinding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        fragmentTicketListBinding.recyclerView.setAdapter(listAdapter);

        // If the edit mode button is clicked
        fragmentTicketListBinding.imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click flips editMode; true shows the delete buttons and the done icon,
                // false hides them and restores the edit icon.
                if (editMode) {
                    deleteButtonVisibility.set(View.GONE);
                    fragmentTicketListBinding.imageButtonEdit.setImageResource(com.fenbevio.iskilibrary.R.drawable.favorites_edit);
                    editMode = false;
                } else {
                    deleteButtonVisibility.set(View.VISIBLE);
                    fragmentTicketListBinding.imageButtonEdit.setImageResource(com.fenbevio.iskilibrary.R.drawable.favorites_done);
                    editMode = true;
                }
            }
        });

        // The overlay is hidden only once the adapter is attached, so it covers the time spent
        // reading and decoding files.
        fragmentTicketListBinding.frameLayoutLoading.setVisibility(View.GONE);
    }

    @Override
    public void onClick(MibeFenTicket ticket) {
        // A ticket whose psnr matches the stored active ticket, compared ignoring case, is never
        // deleted while MibeFen is running.
        if (MibeFenHelperModule.isMibeFenRunning()) {
            // The stored psnr of the active ticket; a null value means no ticket is protected and
            // deletion proceeds.
            String activeTicketPsnr = SharedPreferencesModule.getString(context, "sharedPreferencesGeneral", "activeMibeFenTicket");
            if (activeTicketPsnr != null && (ticket.getPsnr().compareToIgnoreCase(activeTicketPsnr) == 0)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(com.fenbevio.iskilibrary.R.string.thisTicketIsCurrentlyActiveAndThereforeCanNotBeDeleted)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
                return;
            }
        }

        // The position is taken before removal so the adapter can be told which row left and
        // rebind the rows from there on.
        int position = tickets.indexOf(ticket);
        tickets.remove(position);
        listAdapter.notifyItemRemoved(position);
        listAdapter.notifyItemRangeChanged(position, tickets.size());

        // The file is removed after the list update, so the row disappears even if no file by that
        // name exists.
        InternalStorageModule.delete(context, FOLDER_NAME + "/" + ticket.getPsnr());

        ticketDeleted = true;

        // After the last ticket is removed the edit button is hidden and the empty-state text
        // shown; editMode keeps its value.
        if (tickets.size() == 0) {
            fragmentTicketListBinding.imageButtonEdit.setVisibility(View.GONE);
            fragmentTicketListBinding.textViewNoTickets.setVisibility(View.VISIBLE);
        }
    }
}
