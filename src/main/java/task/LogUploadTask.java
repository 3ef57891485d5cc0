/*
 * Posts a batch of LogDto events to the backend's log collection endpoint as one JSON array. The
 * events are given at construction, doInBackground runs upload, and onPostExecute disconnects the
 * connection that upload stored in a field. Nothing is sent if the list is null or empty, or if it
 * holds an event with a null phone or a null event. Any failure after serialization is swallowed
 * without retry.
 */
package task;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.evberel.mibefen_plugin.util.JsonTicketSerializer;

import app.ble.PluginState;

import app.util.ExceptionUtil;
import app.util.TagFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads log messages asynchronously.
 */
public final class LogUploadTask extends AsyncTask<String, Void, Void> {

   public final TagFilter logger = TagFilter.of("DataLogTask");

   public LogUploadTask(ArrayList<LogDto> incomingEvents) {
      // The list is kept by reference, so changes the caller makes before upload runs are part of
      // the batch.
      events = incomingEvents;
   }

   @Override
   protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // connection stays null when upload returned early or failed before opening it, so only an
      // opened connection is disconnected.
      if (connection != null) {
         connection.disconnect();
      }
   }

   @Override
   protected Void doInBackground(String... strings) {
      upload();
      return null;
   }

   /**
    * Uploads all events contained in `events`
    */
   public final void upload() {
      // return on empty events list or invalid events list
      if (events == null || events.isEmpty() || events.stream().anyMatch(v -> v.getPhone() == null) || events.stream().anyMatch(v -> v.getEvent() == null)) {
         return;
      }

      // serialize object to JSON
      GsonBuilder gsonBuilder = new GsonBuilder();
      // JsonTicketSerializer decides how each LogDto is written; the list itself becomes a JSON
      // array.
      gsonBuilder.registerTypeAdapter(LogDto.class, new JsonTicketSerializer());
      Gson gson = gsonBuilder.create();
      String logJson = gson.toJson(events);

      URL url;
      try {
         url = new URL(PluginState.getInstance().message + "/log/v2/collectarray/");
         connection = (HttpsURLConnection) url.openConnection();
         connection.setConnectTimeout(2 * 1000);  // timeout 2 seconds
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken());
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         // Writing the body sends the request; a write failure is only logged, and the response
         // code is still read afterwards.
         try (OutputStream os = connection.getOutputStream()) {
            byte[] input = logJson.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
         } catch (IOException e) {
            logger.e(ExceptionUtil.formatStackTrace(e));
         }

         if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.getResponseCode();

            url.toString();
            BufferedReader error = new BufferedReader(new InputStreamReader((connection.getErrorStream())));


         }
      } catch (Exception e) {
         // the batch is not sent again; it has already left DataLogger's queue
      }
   }
   public final List<LogDto> events;
   public HttpsURLConnection connection;

}
