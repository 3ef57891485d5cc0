/*
 * Asks the backend which log level to use and returns it as a string, defaulting to "INFO". The
 * GET URL carries the PluginState base address, device model and manufacturer, device id, ticket
 * barcode and company ids, with the plugin token as a bearer header. Only a 200 reply is parsed,
 * taking the "logLevel" field of its JSON object. Any other status or an IOException gives the
 * default.
 */
package task;

import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.OsType;


import app.ble.PluginState;

import app.util.TagFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class LogLevelFetchTask extends AsyncTask<String, Void, String> {

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected String doInBackground(String... strings) {
      String companyIds = String.join(",", PluginState.getInstance().ticket.getValidInCompanyIds());
      URL url;
      HttpsURLConnection connection;
      try {
         // Device id and barcode come from the pluginState field captured when the task was
         // constructed, while the base address and company ids are read from
         // PluginState.getInstance() at run time.
         url = new URL(PluginState.getInstance().message
            + "/data/v2/loglevel?os_type=" + OsType.ANDROID.name()
            + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
            + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
            + "&application_uuid=" + pluginState.getDeviceId()
            + "&version=4.1.4"
            + "&ticket_id=" + URLEncoder.encode(pluginState.ticket.getBarcode(), "UTF-8")
            + "&company_ids=" + URLEncoder.encode(companyIds, "UTF-8")
         );
         connection = (HttpsURLConnection) url.openConnection();
         connection.setConnectTimeout(10 * 1000);  // timeout 10 seconds
         connection.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken());
         connection.connect();

         if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            String resp = readStream(connection.getInputStream());
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(resp, JsonObject.class);
            // The value is returned without checking, so the caller receives whatever level name
            // the server sent.
            return jsonObject.get("logLevel").getAsString();
         }
         else {
            connection.getResponseCode();
         }
      } catch (IOException e) {
         // the default level below is returned
      }
      return "INFO";
   }

   /**
    * Unlike InitParameterTask.readStream, read errors here propagate as IOException, which
    * doInBackground's catch turns into the default level.
    */
   public static String readStream(InputStream is) throws IOException {
      StringBuilder sb = new StringBuilder();
      try (Reader r = new BufferedReader(new InputStreamReader(is, Charset.forName(StandardCharsets.UTF_8.name())))) {
         for (int c; (c = r.read()) != -1; ) {
            sb.append((char) c);
         }
      }
      return sb.toString();
   }

   public final PluginState pluginState = PluginState.getInstance();
   public final TagFilter logger = TagFilter.of("LogLevelTask");

}
