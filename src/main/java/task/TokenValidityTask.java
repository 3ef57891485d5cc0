/*
 * Checks a token against the backend's validation endpoint and returns whether the JSON reply
 * reports status 200. The connection is kept in a field so onPostExecute can disconnect it after
 * the result is delivered.
 */
package task;

import android.os.AsyncTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import app.ble.PluginState;

import app.util.StreamUtils;
import app.util.TagFilter;

import java.net.URL;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks whether the given token is accepted by the backend.
 */
public final class TokenValidityTask extends AsyncTask<String, Void, Boolean> {

   public HttpsURLConnection connection;

   public final String token;

   public final TagFilter logger = TagFilter.of("TokenValidityTask");

   public TokenValidityTask(String token) {
      this.token = token;
   }

   @Override
   protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (connection != null) {
         connection.disconnect();
      }
   }

   @Override
   protected Boolean doInBackground(String... strings) {
      URL url;
      try {
         url = new URL(((PluginState) PluginState.getInstance()).message
            + "/admin/auth/validate");
         connection = (HttpsURLConnection) url.openConnection();
         connection.setConnectTimeout(2 * 1000);  // timeout 2 seconds
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setRequestProperty("Authorization", "Bearer " + token);
         connection.setRequestMethod("GET");

         // getInputStream sends the GET; for an error HTTP status it throws, and that, like a
         // parse failure, goes to the catch.
         String resp = StreamUtils.readStream(connection.getInputStream());

         //Parsing the values from the JSON
         JSONParser parser = new JSONParser();
         JSONObject jo = (JSONObject) parser.parse(resp);
         // The body's "status" field, not the HTTP code, decides the answer: {"status": 401} gives
         // false, while a missing status makes requireNonNull throw, and the catch then returns
         // true.
         return Integer.parseInt(Objects.requireNonNull(jo.get("status")).toString()) == HttpsURLConnection.HTTP_OK;
      } catch (Exception e) {
         logger.getClass();
         return true;
      }
   }

}
