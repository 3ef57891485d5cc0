/*
 * Checks how TicketService turns a downloaded pass archive into a MibeFenTicket, and how it
 * reports each kind of failure. Every test gets a fresh TicketServer that answers chosen paths
 * with chosen status codes and bodies. It also gets a freshly initialised plugin whose listener
 * lists collect the broadcast errors. A failed load returns an empty Optional and broadcasts one
 * error. Errors reach the lists through the main looper, so tests call idle() before reading them.
 */
package app.ble;

import static com.evberel.mibefen_plugin.PluginTestSupport.context;
import static com.evberel.mibefen_plugin.PluginTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import app.mibefen.MibeFenManager;

import com.evberel.mibefen_plugin.PluginTestSupport;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TicketServer;

@RunWith(RobolectricTestRunner.class)
public class TicketServiceTest {

    /**
     * A new server per test, stopped in stop(), so paths answered in one test never carry over
     * into another.
     */
    private TicketServer server;
    private PluginTestSupport listeners;

    @Before
    public void start() throws Exception {
        // Resets the plugin's singletons before initialising, so errors broadcast in earlier tests
        // are not in listeners.errors.
        listeners = PluginTestSupport.init("token");
        server = new TicketServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aServedPassBecomesATicket() throws Exception {
        // The two instants lie 86,400,000 ms apart, one day, and must come back unchanged as
        // validFrom and validTo.
        Date from = new Date(1_800_000_000_000L);
        Date to = new Date(1_800_086_400_000L);
        // The assertions below read back the Pass values in this order: psnr, product, consumer
        // category, area name, area id, company ids, from, to and barcode; the last value is null.
        String url = server.serveTicket("/tickets/1", new TicketServer.Pass("PS-77", "Season pass", "Adult",
                "Glemmtal", "5", "12,34", from, to, "0815", null));

        // The shop link carries the server URL in its ticketDownloadUrl parameter, so loadTicket
        // has to take the download address from that parameter.
        Optional<MibeFenTicket> loaded = new TicketService().loadTicket("https://shop.example/open?ticketDownloadUrl=" + url);

        MibeFenTicket ticket = loaded.orElseThrow();
        assertEquals("0815", ticket.getBarcode());
        assertEquals("PS-77", ticket.getPsnr());
        assertEquals("Season pass", ticket.getProductName());
        assertEquals("Adult", ticket.getConsumerCategoryName());
        assertEquals("Glemmtal", ticket.getValidAreaName());
        assertEquals("5", ticket.getValidAreaId());
        // The comma-separated "12,34" comes back split into two company ids.
        assertEquals(List.of("12", "34"), ticket.getValidInCompanyIds());
        assertEquals(from, ticket.getValidFrom());
        assertEquals(to, ticket.getValidTo());
        // The icon is only checked to be present, not compared.
        assertNotNull(ticket.getIcon());
    }

    @Test
    public void failedDownloadsAreReportedByTheirCause() throws Exception {
        // An empty answer with status 429 must map to TICKET_DOWNLOAD_LIMIT_EXCEEDED.
        server.answer("/tickets/limit", 429, new byte[0]);
        TicketService service = new TicketService();

        assertEquals(Optional.empty(), service.loadTicket(server.baseUrl() + "/tickets/limit"));
        // A path the server was never told to answer must be reported as INVALID_TICKET_URL.
        assertEquals(Optional.empty(), service.loadTicket(server.baseUrl() + "/tickets/unknown"));
        // This path is just as unanswered as the one before, yet with no active network it must
        // come out as DEVICE_OFFLINE, so the offline case wins.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Optional.empty(), service.loadTicket(server.baseUrl() + "/tickets/1"));
        idle();
        // The errors must arrive in the order of the three calls.
        assertEquals(List.of(MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED, MibeFenError.INVALID_TICKET_URL, MibeFenError.DEVICE_OFFLINE),
                listeners.errors);
    }

    @Test
    public void theAsyncDownloadHandsTheTicketToItsCallback() throws Exception {
        String url = server.serveTicket("/tickets/2", new TicketServer.Pass("PS-2", "Day pass", "Child",
                "Glemmtal", "5", "12", null, null, "0816", null));
        // The callback completes this future, which bridges it to the blocking wait below; a
        // callback that never comes fails the test after 10 seconds.
        CompletableFuture<Optional<MibeFenTicket>> result = new CompletableFuture<>();

        MibeFenManager.downloadTicket(url, result::complete);

        assertEquals("PS-2", result.get(10, TimeUnit.SECONDS).orElseThrow().getPsnr());
    }

    @Test
    public void anUnparsablePassGivesNoTicketAndAGoodOneAfterItLoads() throws Exception {
        // The company ids "12,x" hold a non-number, which makes this pass unparsable.
        String url = server.serveTicket("/tickets/3", new TicketServer.Pass("PS-3", "Day pass", "Child",
                "Glemmtal", "5", "12,x", null, null, "0817", null));
        String good = server.serveTicket("/tickets/4", new TicketServer.Pass("PS-4", "Day pass", "Child",
                "Glemmtal", "5", "12", null, null, "0818", null));
        TicketService service = new TicketService();

        assertEquals(Optional.empty(), service.loadTicket(url));
        idle();
        assertTrue(listeners.errors.contains(MibeFenError.TICKET_PARSING_ERROR));
        // The same service instance still loads a good pass after the failed one.
        assertEquals("PS-4", ((MibeFenTicket) service.loadTicket(good).orElseThrow()).getPsnr());
    }

    @Test
    public void anArchiveWithoutUsablePassTextGivesAParsingError() throws Exception {
        // Both a pass.json that is not JSON and an archive with no pass.json at all must give
        // TICKET_PARSING_ERROR.
        server.answer("/tickets/5", 200, archive(new byte[0], "pass.json", "no json"));
        server.answer("/tickets/6", 200, archive(new byte[0], "icon.png", ""));
        TicketService service = new TicketService();

        assertEquals(Optional.empty(), service.loadTicket(server.baseUrl() + "/tickets/5"));
        assertEquals(Optional.empty(), service.loadTicket(server.baseUrl() + "/tickets/6"));
        idle();
        assertEquals(List.of(MibeFenError.TICKET_PARSING_ERROR, MibeFenError.TICKET_PARSING_ERROR), listeners.errors);
    }

    @Test
    public void aLocalizedPassLoadsItsPassJson() throws Exception {
        // A real pass archive followed by an extra localisation entry; the loader has to find
        // pass.json among them.
        server.answer("/tickets/7", 200, archive(TicketServer.pkpass(new TicketServer.Pass("PS-7", "Day pass", "Adult",
                "Glemmtal", "5", "12", null, null, "0819", null)), "de.lproj/pass.strings", "\"Adult\" = \"Erwachsene\";"));

        assertEquals("PS-7", ((MibeFenTicket) new TicketService().loadTicket(server.baseUrl() + "/tickets/7").orElseThrow()).getPsnr());
    }

    // the given archive's entries, then the given (name, text) entries
    private static byte[] archive(byte[] pkpass, String... namesAndTexts) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(pkpass))) {
            // Entries are copied by name only, so their other metadata is not carried over; an
            // empty pkpass array has no entries and adds nothing.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Reads the current entry up to its end and writes it into the entry just opened.
                in.transferTo(out);
            }
            // namesAndTexts is read in pairs of name then text, so it needs an even length; an odd
            // one reads past the end of the array.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip.toByteArray();
    }
}
