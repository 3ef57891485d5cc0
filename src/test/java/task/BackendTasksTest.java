/*
 * Runs the plugin's backend tasks on Robolectric against a PluginBackend object whose public
 * fields set what it answers and record what it receives. Before each test the shared PluginState
 * gets that backend's base URL in message and gets a ticket, and after each test the backend is
 * stopped. The tests cover init parameters being fetched, saved and loaded back, the defaults
 * given on a refused or unreadable answer, fetching the log level and phone support, polling the
 * log level in the background, and uploading queued logs.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import app.ble.DataLogger;
import app.ble.InitParameterFactory;
import app.ble.PluginState;

import com.evberel.mibefen_plugin.PluginTestSupport;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PluginBackend;

@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

    /**
     * Gives algorithmParameterId 7, log level DEBUG, connectRssi -70 and the company "Valley",
     * which the first test checks both on the fetched object and on the copy loaded back.
     */
    private static final String INIT = "{\"logLevel\":\"DEBUG\",\"deprecationDate\":\"2099-01-01\","
            + "\"companies\":[{\"companyId\":12,\"name\":\"Valley\"}],"
            + "\"phoneDetails\":{\"phoneIsKnown\":true,\"supported\":true,\"marketingName\":\"Phone\",\"categoryId\":2},"
            + "\"algorithmParameter\":{\"algorithmParameterId\":7,\"version\":\"2.0\",\"evaluationThreshold\":3,\"threshold\":-60,\"disconnectThreshold\":-80},"
            + "\"connectionParameter\":{\"connectRssi\":-70,\"disconnectRssi\":-90,\"reconnectionTimeout\":500}}";

    private PluginBackend backend;
    private PluginState state;

    @Before
    public void start() throws Exception {
        PluginTestSupport.init("token");
        backend = new PluginBackend();
        state = PluginState.getInstance();
        // PluginState is a single shared instance, so message and ticket are set again before
        // every test to point it at this test's new backend.
        state.message = backend.baseUrl();
        state.ticket = PluginTestSupport.ticket("4711", "PS-1");
    }

    @After
    public void stop() {
        // Stops the backend after every test so the next test starts with a fresh one.
        backend.stop();
    }

    @Test
    public void initParametersAreFetchedSavedAndLoadedBack() throws Exception {
        backend.initParameters = INIT;

        InitParameterDto fetched = state.getInitParameters(PluginTestSupport.context());

        assertEquals(7, fetched.getAlgorithmParameter().getAlgorithmParameterId());
        assertEquals(LogLevel.DEBUG, fetched.getLogLevel());
        assertEquals(Integer.valueOf(-70), fetched.getConnectionParameter().getConnectRssi());
        // Loading through InitParameterFactory shows that the fetch also saved the parameters, not
        // only returned them.
        InitParameterDto saved = InitParameterFactory.getInstance().load();
        assertEquals(7, saved.getAlgorithmParameter().getAlgorithmParameterId());
        assertEquals("Valley", saved.getCompanies().get(0).name);
    }

    @Test
    public void aRefusedInitGivesTheDefaults() throws Exception {
        // No initParameters are set here, so the task gets no usable answer and gives the
        // defaults: algorithm parameter id -1, phone known and supported.
        InitParameterDto defaults = new InitParameterTask().execute().get();

        assertEquals(-1, defaults.getAlgorithmParameter().getAlgorithmParameterId());
        assertTrue(defaults.getPhoneDetails().isPhoneKnown());
        assertTrue(defaults.getPhoneDetails().isSupported());

        // A body that is not JSON also falls back to the defaults.
        backend.initParameters = "Service busy";
        assertEquals(-1, new InitParameterTask().execute().get().getAlgorithmParameter().getAlgorithmParameterId());
    }

    @Test
    public void logLevelAndPhoneSupportComeFromTheBackend() throws Exception {
        backend.logLevel = "TRACE";
        assertEquals("TRACE", new LogLevelFetchTask().execute().get());
        backend.logLevel = null;
        // When the backend has no level, the task gives "INFO".
        assertEquals("INFO", new LogLevelFetchTask().execute().get());

        // supportedModels does not hold Build.MODEL yet, so the answer is false until the model is
        // added.
        assertFalse(new PhoneSupportedTask("token").execute().get());
        backend.supportedModels.add(Build.MODEL);
        assertTrue(new PhoneSupportedTask("token").execute().get());
    }

    @Test
    public void theLogLevelIsPolledWhileTheMainThreadRunsNothing() throws Exception {
        backend.initParameters = INIT;
        // The init parameters are loaded first because the polling writes into the logLevel of
        // getInitParameters().
        state.getInitParameters(PluginTestSupport.context());
        backend.logLevel = "TRACE";

        state.startLogLevelPolling();

        // Waits at most 500 × 10 ms, about 5 s, because the update happens on the state's
        // scheduler and not on this thread.
        for (int i = 0; i < 500 && !"TRACE".equals(state.getInitParameters().logLevel); i++) {
            Thread.sleep(10);
        }
        assertEquals(LogLevel.TRACE, state.getInitParameters().getLogLevel());
        // Stops the polling so it does not run on after this test.
        state.scheduler.shutdownNow();
    }

    @Test
    public void queuedLogsAreUploaded() throws Exception {
        backend.initParameters = INIT;
        state.getInitParameters(PluginTestSupport.context());
        DataLogger logger = DataLogger.getInstance();

        logger.logMessage(LogLevel.WARNING, "Gate 12 is far");
        logger.flushLogs();

        // Waits up to the same 5 s bound for the flushed log to reach backend.receivedLogs.
        for (int i = 0; i < 500 && backend.receivedLogs.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The first received body is the failure message, so a failing run shows what was
        // uploaded.
        assertTrue(backend.receivedLogs.get(0), backend.receivedLogs.get(0).contains("Gate 12 is far"));
    }
}
