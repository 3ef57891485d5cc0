/*
 * Robolectric tests for the ticket list screen that is opened from the wallet's more menu. Before
 * each test the plugin is reset and started, and the shipped settings plus two tickets valid from
 * one day ago to one day ahead are stored through WalletTestSupport. rows() lays the list out so
 * view holders exist, and deleteButton() searches a bound row's view tree for its delete control.
 * The tests cover the intent that opens the list, the skipping of malformed ticket files, and
 * deletion in edit mode, where the running ticket is refused and a deletion is reported back to
 * the wallet as an activity result.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.DAY;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.call;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.context;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.idle;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.openWallet;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.storeSettings;
import static com.fenbevio.iskilibrary.ticketwallet.WalletTestSupport.storeTicket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.mibefen.MibeFenManager;

import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.fenbevio.iskilibrary.storage.InternalStorageModule;
import com.fenbevio.iskilibrary.storage.SharedPreferencesModule;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.saalbachhinterglemm.R;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    /**
     * Captured once per test instance, so both tickets' validity windows are measured from the
     * same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void start() throws Exception {
        WalletTestSupport.startPlugin();
        storeSettings("https://localhost:1/none");
        // PS-2 is stored after PS-1, so storeTicket gives it the later modification time; the
        // assertions below show it at position 0, so the list puts the newest ticket first.
        storeTicket("PS-1", "Day pass", new Date(now - DAY), new Date(now + DAY), null);
        storeTicket("PS-2", "Season pass", new Date(now - DAY), new Date(now + DAY), null);
    }

    /**
     * Measuring and laying out the list at an exact 1080 by 1920 makes it bind view holders,
     * without which findViewHolderForAdapterPosition returns null. The tests call this again after
     * every change so the rows are bound anew.
     */
    private static RecyclerView rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        return list;
    }

    /** The row's delete button: its ImageView without an id. */
    private static View deleteButton(RecyclerView list, int position) {
        // The row must already be laid out by rows(); otherwise the view holder lookup returns
        // null and this line throws a NullPointerException.
        android.view.ViewGroup row = (android.view.ViewGroup) list.findViewHolderForAdapterPosition(position).itemView;
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(row));
        // push and pop use the deque as a stack, so the walk is depth-first and visits a group's
        // last child first; the first ImageView without an id that it reaches is returned.
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof android.widget.ImageView && view.getId() == View.NO_ID) {
                return view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.push(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        // Reached only when the row contains no ImageView without an id.
        return null;
    }

    @Test
    public void theMoreMenuOpensTheTicketList() throws Exception {
        TicketWalletFragment wallet = openWallet();
        // Runs, by reflection, the wallet's display step that follows the plugin's token check, so
        // the more button is present and wired up.
        call(wallet, "showWallet");

        wallet.getView().findViewById(R.id.imageButtonMore).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first entry of the more menu's dialog list starts the ticket list, which receives
        // the font name as an extra.
        shadowOf(menu.getListView()).performItemClick(0);

        Intent list = shadowOf(wallet.getActivity()).getNextStartedActivity();
        assertEquals(TicketListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("BrandonGrotesque-Regular", list.getStringExtra("font"));
    }

    @Test
    public void aTicketFileThatIsEmptyOrLacksAValidIconIsLeftOut() {
        // Three malformed files are added next to the two valid tickets: one empty, one with no
        // icon, and one whose icon value does not give an image. Only PS-1 and PS-2 become rows,
        // so the count is 2.
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-3", "");
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-4", "{\"psnr\":\"PS-4\"}");
        InternalStorageModule.saveFile(context(), "ticketWallet", "PS-5", "{\"psnr\":\"PS-5\",\"icon\":\"A\"}");
        TicketListActivity activity = Robolectric.buildActivity(TicketListActivity.class).setup().get();
        assertEquals(2, rows(activity).getAdapter().getItemCount());
    }

    @Test
    public void rowsAreDeletedInEditModeButNotTheRunningTicket() throws Exception {
        // Storing PS-2 as the active ticket and setting the plugin to RUNNING together make PS-2
        // the running ticket that the list will not delete.
        SharedPreferencesModule.putString(context(), "sharedPreferencesGeneral", "activeMibeFenTicket", "PS-2");
        MibeFenManager.instance.setState(MibeFenState.RUNNING);
        ActivityController<TicketListActivity> controller = Robolectric.buildActivity(TicketListActivity.class).setup();
        TicketListActivity activity = controller.get();
        RecyclerView list = rows(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // The icon that storeTicket encoded as base64 PNG is decoded into the row's image.
        assertNotNull(((android.widget.ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewIcon)).getDrawable());
        View delete = deleteButton(list, 0);
        // The delete control stays hidden until the edit button is pressed.
        assertEquals(View.GONE, delete.getVisibility());

        activity.findViewById(R.id.imageButtonEdit).performClick();
        // Lets the adapter redraw its rows after edit mode has been switched on.
        idle();
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Position 0 holds PS-2, the running ticket, so pressing delete opens a dialog instead of
        // removing the row.
        delete.performClick();
        assertEquals(context().getString(com.fenbevio.iskilibrary.R.string.thisTicketIsCurrentlyActiveAndThereforeCanNotBeDeleted),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The list is laid out again before the lookup; position 1 holds PS-1, and deleting it
        // removes both its row and its file.
        deleteButton(rows(activity), 1).performClick();
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        assertNull(InternalStorageModule.openFile(context(), "ticketWallet", "PS-1"));

        // Going back after a deletion finishes the screen with RESULT_OK and the ticketDeleted
        // flag set in the result intent.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("ticketDeleted", false));

        TicketWalletFragment wallet = openWallet();
        call(wallet, "showWallet");
        // A fresh wallet given that result with request code 2 reloads its cards and shows only
        // the ticket that remains.
        wallet.onActivityResult(2, Activity.RESULT_OK, result);
        assertEquals(1, ((RecyclerView) wallet.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }
}
