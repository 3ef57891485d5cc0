/*
 * Asks the backend whether this phone's model and manufacturer are supported, using a bearer token
 * passed to the constructor.
 */
package task;

import android.os.AsyncTask;
import android.os.Build;

import app.ble.PluginState;

import app.util.TagFilter;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public final class PhoneSupportedTask extends AsyncTask<String, Void, Boolean> {

   public PhoneSupportedTask(String authToken) {
      // The token is sent as is after "Bearer "; a null token would produce the header "Bearer
      // null".
      token = authToken;
   }


   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected Boolean doInBackground(String... strings) {
      URL url;
      HttpsURLConnection connection;
      try {
         url = new URL(PluginState.getInstance().message
            + "/data/v2/is_supported?model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
            + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
         );

         connection = (HttpsURLConnection) url.openConnection();
         connection.setConnectTimeout(10 * 1000);  // timeout 10 seconds
         connection.setRequestProperty("Authorization", "Bearer " + token);
         connection.connect();
         // 400 -> not supported
         boolean supported = !(connection.getResponseCode() == HttpsURLConnection.HTTP_BAD_REQUEST);
         connection.disconnect();
         return supported;
      } catch (IOException e) {
         e.printStackTrace();
         return true;
      }
   }

   public final TagFilter logger = TagFilter.of("IsPhoneSupportedTask");
   public final String token;

}
