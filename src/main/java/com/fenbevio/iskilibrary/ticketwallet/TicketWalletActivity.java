/*
 * Hosts TicketWalletFragment in the fragment container, giving it the activity's extras as
 * arguments, and forwards activity results to it.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.base.BaseActivity;

public class TicketWalletActivity extends BaseActivity {
    private static final String TAG = "ticketWalletFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        // Looking up by tag first means a fragment restored after recreation is reused rather than
        // a second copy being added.
        TicketWalletFragment ticketWalletFragment = (TicketWalletFragment) fragmentManager.findFragmentByTag(TAG);

        if (ticketWalletFragment == null) {
            ticketWalletFragment = new TicketWalletFragment();
            ticketWalletFragment.setArguments(extras);
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, ticketWalletFragment, TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result is forwarded only when a fragment is attached under TAG; otherwise it is
        // dropped after the base call.
        TicketWalletFragment ticketWalletFragment = (TicketWalletFragment) fragmentManager.findFragmentByTag(TAG);

        if (ticketWalletFragment != null) {
            ticketWalletFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
