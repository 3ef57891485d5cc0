/*
 * Turns a byte stream into a String for callers that need all of its text.
 */
package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {

   /**
    * Reads the whole stream as UTF-8 text.
    */
   public static String readStream(InputStream is) throws IOException {
      StringBuilder sb = new StringBuilder();
      // Closing the reader also closes the given stream, even if a read throws, so callers must
      // not read from that stream afterwards.
      try (Reader r = new BufferedReader(new InputStreamReader(is, Charset.forName(StandardCharsets.UTF_8.name())))) {
         for (int c; (c = r.read()) != -1; ) {
            sb.append((char) c);
         }
      }
      return sb.toString();
   }
}
