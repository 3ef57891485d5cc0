/*
 * Card callbacks. ListAdapter itself calls onClickSetActiveByCode when a ticket is flagged to
 * activate automatically.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import android.view.View;

import com.evberel.mibefen_plugin.object.MibeFenTicket;

public interface OnClickListener {
    void onClickParking(View view);
    void onClickSetActive(View view, MibeFenTicket mibeFenTicket);
    void onClickSetActiveByCode(View view, MibeFenTicket mibeFenTicket);
}
