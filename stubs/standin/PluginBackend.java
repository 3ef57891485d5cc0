// Stand-in for the plugin vendor's backend, which can't be had here: the endpoints the tasks in
// src/main/java/task/ call, answering from the data a test gives, keeping the log bodies it receives, and
// refusing every token at /admin/auth/validate (a licence check: the stand-in accepts none). Every request must
// carry an Authorization header (401 otherwise). answer(path, status, body) serves any other path, e.g. the app's
// account server's ticketUrl with {"ticketUrls":[…]}.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;

public final class PluginBackend extends StandInServer {

   /** The models /data/v2/is_supported accepts; any other gets 400. */
   public final Set<String> supportedModels = ConcurrentHashMap.newKeySet();

   /** The bodies POSTed to /log/v2/collectarray/, in the order received. */
   public final List<String> receivedLogs = new CopyOnWriteArrayList<>();

   /** The JSON /data/v2/init answers; null = 400 (refused). */
   public volatile String initParameters;

   /** The level /data/v2/loglevel answers as {"logLevel":…}; null = 400. */
   public volatile String logLevel;

   public PluginBackend() throws Exception {
      super();
      route("/admin/auth/validate", exchange -> json("{\"status\":401}"));
      route("/data/v2/is_supported", exchange ->
         new Reply(supportedModels.contains(query(exchange, "model")) ? 200 : 400, new byte[0]));
      route("/data/v2/init", exchange -> {
         String json = initParameters;
         return json == null ? new Reply(400, new byte[0]) : json(json);
      });
      route("/data/v2/loglevel", exchange -> {
         String level = logLevel;
         return level == null ? new Reply(400, new byte[0]) : json("{\"logLevel\":" + TicketServer.quote(level) + "}");
      });
      route("/log/v2/collectarray/", exchange -> {
         receivedLogs.add(read(exchange.getRequestBody()));
         return new Reply(200, new byte[0]);
      });
   }

   @Override
   protected boolean authorized(HttpExchange exchange) {
      return exchange.getRequestHeaders().containsKey("Authorization");
   }

   private static Reply json(String json) {
      return new Reply(200, json.getBytes(StandardCharsets.UTF_8));
   }

   private static String query(HttpExchange exchange, String name) {
      String query = exchange.getRequestURI().getQuery();
      for (String pair : query == null ? new String[0] : query.split("&")) {
         if (pair.startsWith(name + "=")) {
            return pair.substring(name.length() + 1);
         }
      }
      return "";
   }
}
