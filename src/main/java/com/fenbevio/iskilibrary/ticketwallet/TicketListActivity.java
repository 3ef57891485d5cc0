/*
 * Hosts a single TicketListFragment in fragmentContainer and gives it the activity's extras as its
 * arguments.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.os.Bundle;

import com.fenbevio.iskilibrary.R;
import com.fenbevio.iskilibrary.base.BaseActivity;

public class TicketListActivity extends BaseActivity {
    private static final String TAG = "ticketListFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // After the activity is recreated, the fragment manager restores the tagged fragment
        // itself. A new fragment is added only when the lookup finds none, which keeps two copies
        // from being stacked.
        TicketListFragment ticketListFragment = (TicketListFragment) fragmentManager.findFragmentByTag(TAG);
        if (ticketListFragment == null) {
            ticketListFragment = new TicketListFragment();
            ticketListFragment.setArguments(extras);
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, ticketListFragment, TAG).commit();
        }
    }
}
