/*
 * Fetches device initialization parameters from the backend on a background thread, falling back
 * to defaults from InitParameterFactory. The GET URL joins the PluginState base address with the
 * device model and manufacturer, the ticket's company ids and barcode, the device id and a session
 * id. The plugin token goes in a bearer header. A 400 reply gives defaults marked as a known
 * phone; a 500 reply or an I/O or JSON error gives plain defaults; any other reply is parsed from
 * JSON.
 */
package task;

import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.OsType;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

import app.ble.InitParameterFactory;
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
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches initialization parameters from the backend.
 */
public final class InitParameterTask extends AsyncTask<String, Void, InitParameterDto> {


   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected InitParameterDto doInBackground(String... strings) {
      // Company ids are joined with commas and encoded as one parameter, e.g. "7" and "12" become
      // "7,12" and then "7%2C12".
      String companyIds = String.join(",", PluginState.getInstance().ticket.getValidInCompanyIds());
      URL url;
      HttpsURLConnection connection;
      try {
         // create the session id on first use
         PluginState state = PluginState.getInstance();
         // Only an empty session id is replaced, so once set, the same id is sent by later calls
         // through the shared PluginState.
         if (state.sessionId.equals("")) {
            state.sessionId = UUID.randomUUID().toString();
         }
         url = new URL(PluginState.getInstance().message
            + "/data/v2/init?version=4.1.4"
            + "&os_type=" + OsType.ANDROID.name()
            + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
            + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
            + "&company_ids=" + URLEncoder.encode(companyIds, "UTF-8")
            + "&session_id=" + state.sessionId + "&application_uuid="
            + PluginState.getInstance().getDeviceId() + "&ticket_id="
            + URLEncoder.encode(PluginState.getInstance().ticket.getBarcode(), "UTF-8")
         );

         connection = (HttpsURLConnection) url.openConnection();
         connection.setConnectTimeout(10 * 1000);  // timeout 10 seconds
         connection.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken());

         connection.connect();

         // On 400 the defaults come back with the phone marked as known, which the 500 and error
         // paths do not do.
         if (connection.getResponseCode() == HttpsURLConnection.HTTP_BAD_REQUEST) {
            InitParameterDto defaultInit = InitParameterFactory.getInstance().createDefault();
            defaultInit.getPhoneDetails().setPhoneIsKnown(true);
            return defaultInit;
         }
         // if the server crashes, use the default parameters
         if(connection.getResponseCode() == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
            return InitParameterFactory.getInstance().createDefault();
         }

         // Other statuses reach here; for a status of 400 or more, getInputStream throws
         // IOException, which the catch turns into defaults, and malformed JSON is handled the
         // same way.
         String response = readStream(connection.getInputStream());
         Gson gson = new Gson();
         return gson.fromJson(response, InitParameterDto.class);
      }
      // fallback to default params in case of error
      catch (IOException | JsonParseException e) {
         return InitParameterFactory.getInstance().createDefault();
      }

   }


   /**
    * A method that reads a provided Stream to string
    * The method works even if the provided stream is null.
    *
    * @param is A given intput stream
    * @return A String of the stream contents
    */
   public static String readStream(InputStream is) {
      // Reads the stream as UTF-8 one char at a time until read returns -1; try-with-resources
      // closes the reader and with it the stream.
      StringBuilder sb = new StringBuilder();
      try (Reader r = new BufferedReader(new InputStreamReader(is, Charset.forName(StandardCharsets.UTF_8.name())))) {
         for (int c; (c = r.read()) != -1; ) {
            sb.append((char) c);
         }
      } catch (Exception e) {
         // Any read failure, including a null stream, returns the string form of a new
         // InitParameterDto instead of partial text.
         return new InitParameterDto().toString();
      }

      return sb.toString();
   }

   public final TagFilter logger = TagFilter.of("AlgorithmThresholdsTask");

}
