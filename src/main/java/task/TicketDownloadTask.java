/*
 * Downloads a ticket archive from the URL given as the first argument. It returns either a
 * ZipInputStream over the whole body held in memory or an Integer status code. A non-200 reply
 * returns its HTTP code, and 600 is used for a missing network or an SSL handshake failure.
 */
package task;

import android.os.AsyncTask;

import app.ble.SystemCheckService;

import app.util.TagFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public final class TicketDownloadTask extends AsyncTask<String, Void, Object> {

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
   }

   @Override
   protected Object doInBackground(String... strings) {
      // Download the ticket file into memory
      InputStream is;
      // The network check runs first, so no connection is attempted while offline and 600 is
      // returned.
      if (!SystemCheckService.getInstance().isNetworkAvailable()) {
         return 600;
      }

      try {

         // strings[0] must be present; an empty argument list throws
         // ArrayIndexOutOfBoundsException, which the catch reports as 404.
         URL url = new URL(strings[0]);
         System.setProperty("http.agent", "mibefen");
         HttpsURLConnection urlConnection = (HttpsURLConnection)
            url.openConnection();
         urlConnection.setConnectTimeout(4 * 1000);  // timeout 4 seconds
         urlConnection.connect();


         if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            return urlConnection.getResponseCode();
         }
         // Get the content of the downloaded file as a byte array
         is = urlConnection.getInputStream();


         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int nRead;
         byte[] data = new byte[1024];
         // The body is copied in 1024-byte chunks until read returns -1, so the whole archive is
         // in memory before unzipping starts.
         while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
         }

         // Return the downloaded content as a zip stream
         return new ZipInputStream(new ByteArrayInputStream(buffer.toByteArray()));

      } catch (Exception e) {
         return e instanceof UnknownHostException || e instanceof SSLHandshakeException
            ? 600   // No network access or SSL Handshake exception
            : 404;  // Ticket unknown
      }
   }

   public final TagFilter logger = TagFilter.of("TicketDownloadTask");
}
