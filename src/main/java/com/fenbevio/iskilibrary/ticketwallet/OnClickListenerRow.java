/*
 * Callback that receives the MibeFenTicket of a clicked wallet row.
 */
package com.fenbevio.iskilibrary.ticketwallet;

import com.evberel.mibefen_plugin.object.MibeFenTicket;

public interface OnClickListenerRow {
    void onClick(MibeFenTicket mibeFenTicket);
}
