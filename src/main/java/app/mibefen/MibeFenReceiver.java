/*
 * Turns app-internal broadcasts into logging and callbacks on the MibeFenManager it was built
 * with. The error extra is checked first, and then either the event or the state extra. An intent
 * carrying both of those is handled as an event only. Errors are logged according to their
 * internal message before the error callback runs. States go through MibeFenManager.setState, so
 * PluginState changes before the state callback hears of it.
 */
package app.mibefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenEvent;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;

import app.ble.DataLogger;
import app.ble.PluginState;

import java.util.Objects;

public final class MibeFenReceiver extends BroadcastReceiver {

  public MibeFenReceiver(MibeFenManager manager) {
    this.manager = manager;
  }

  public final MibeFenManager manager;

  @Override
  public final void onReceive(Context context, Intent intent) {

    if (intent.hasExtra("mibefen_error")) {

      Bundle bundle = Objects.requireNonNull(intent.getExtras());
      MibeFenError error = (MibeFenError) bundle.get("mibefen_error");
      String internalMessage = (String) bundle.get("mibefen_error_internal_message");
      // A non-empty message is logged with the error unless it is the marker NO_LOG, which
      // suppresses logging but still lets the error callback run below.
      if (internalMessage != null && internalMessage.length() > 0) {
        if (!internalMessage.equals("NO_LOG")) {
          DataLogger.getInstance().logLoggable(error, internalMessage);
        }
      } else {
        // With no message, an unsupported device is logged with the current ticket attached when
        // there is one, and logger.ticket is set to that ticket even when it is null.
        if (error == MibeFenError.UNSUPPORTED_DEVICE) {
          DataLogger logger = DataLogger.getInstance();
          if (logger.isLoggable(error.getLogLevel())) {
            try {
              logger.refreshState();
              LogDto dto = new LogDto(logger.phoneDto, logger.createEvent(error.getLogLevel(), error.getFormattedString()));
              PluginState pluginState = logger.pluginState;
              MibeFenTicket ticket = pluginState.ticket;
              logger.ticket = ticket;
              if (ticket != null) {
                dto.setTicket(DataLogger.toTicketDto(ticket, pluginState.getInitParameters().getCompanies()));
              }
              logger.pendingLogs.add(dto);
            } catch (Exception e) {
              // a failed log entry must not break error handling
            }
          }
        } else {
          DataLogger.getInstance().logLoggable(error);
        }
      }

      if (manager.errorCallback != null) {
        manager.errorCallback.onErrorUpdate(error);
      }
    }

    // This check is independent of the error above, so one intent can report both an error and an
    // event.
    if (intent.hasExtra("mibefen_event")) {

      MibeFenEvent event = (MibeFenEvent) Objects.requireNonNull(intent.getExtras()).get("mibefen_event");
      if (manager.eventCallback != null) {
        manager.eventCallback.onEventUpdate(event);
      }

    } else if (intent.hasExtra("mibefen_state")) {

      MibeFenState state = (MibeFenState) Objects.requireNonNull(intent.getExtras()).get("mibefen_state");
      manager.setState(state);
    }
  }
}
