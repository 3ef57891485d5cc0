// Stand-in for the ticket vendor's download server, which can't be had here: it serves, at a path per ticket,
// a .pkpass zip (pass.json in the Apple-Wallet-like form TicketService.buildTicket reads, and icon.png) built
// from the values a test gives; answer(path, status, body) makes a path answer e.g. 429; unknown paths give 404.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class TicketServer extends StandInServer {

   /** The values of one ticket; a null value leaves its field out; icon null = a PNG made here. */
   public record Pass(String psnr, String productName, String consumerCategoryName, String validAreaName,
                      String validAreaId, String validInCompanyIds, Date validFrom, Date validTo,
                      String barcodeMessage, byte[] icon) {}

   public TicketServer() throws Exception {
      super();
   }

   /** Serves the pass at the path and gives the URL to download it from. */
   public String serveTicket(String path, Pass pass) throws IOException {
      answer(path, 200, pkpass(pass));
      return baseUrl() + path;
   }

   public static byte[] pkpass(Pass pass) throws IOException {
      String json = "{\"formatVersion\":1,"
         + (pass.validFrom() == null ? "" : "\"relevantDate\":" + quote(date(pass.validFrom())) + ",")
         + (pass.validTo() == null ? "" : "\"expirationDate\":" + quote(date(pass.validTo())) + ",")
         + "\"barcode\":{\"format\":\"PKBarcodeFormatQR\",\"messageEncoding\":\"iso-8859-1\",\"message\":"
         + quote(pass.barcodeMessage()) + "},"
         + "\"eventTicket\":{\"auxiliaryFields\":["
         + fields("ProductName", pass.productName(), "ConsumerCategoryName", pass.consumerCategoryName())
         + "],\"backFields\":["
         + fields("PSNR", pass.psnr(), "ValidAreaName", pass.validAreaName(), "ValidAreaId", pass.validAreaId(),
            "ValidInCompanyIds", pass.validInCompanyIds())
         + "]}}";
      ByteArrayOutputStream zip = new ByteArrayOutputStream();
      try (ZipOutputStream out = new ZipOutputStream(zip)) {
         out.putNextEntry(new ZipEntry("pass.json"));
         out.write(json.getBytes(StandardCharsets.UTF_8));
         out.putNextEntry(new ZipEntry("icon.png"));
         out.write(pass.icon() != null ? pass.icon() : icon());
      }
      return zip.toByteArray();
   }

   /** A small plain blue PNG. */
   public static byte[] icon() throws IOException {
      BufferedImage image = new BufferedImage(29, 29, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 29; x++) {
         for (int y = 0; y < 29; y++) {
            image.setRGB(x, y, 0x1E5AA0);
         }
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      return png.toByteArray();
   }

   // the form TicketService parses; its time zone "GMT + 1" is no valid id and falls back to GMT
   private static String date(Date date) {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format.format(date);
   }

   // {"key":…,"value":…} for each key whose value is given
   private static String fields(String... keysAndValues) {
      StringJoiner joined = new StringJoiner(",");
      for (int i = 0; i < keysAndValues.length; i += 2) {
         if (keysAndValues[i + 1] != null) {
            joined.add("{\"key\":" + quote(keysAndValues[i]) + ",\"value\":" + quote(keysAndValues[i + 1]) + "}");
         }
      }
      return joined.toString();
   }

   static String quote(String s) {
      return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
   }
}
