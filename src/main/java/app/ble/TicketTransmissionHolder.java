/*
 * Lazily creates and returns one shared holder, whose instance field is a logger tagged for ticket
 * transmission.
 */
package app.ble;

import app.util.TagFilter;

public final class TicketTransmissionHolder {
   public final TagFilter logger = TagFilter.of("TicketTransmissionServiceImpl");

   public static TicketTransmissionHolder getInstance() {
      if (instance == null) {
         instance = new TicketTransmissionHolder();
      }
      return instance;
   }

   public static TicketTransmissionHolder instance;
}
