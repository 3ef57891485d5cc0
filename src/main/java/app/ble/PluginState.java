/*
 * Holds the plugin's shared runtime state in one lazily created instance: the session id, ticket,
 * registered gates, init parameters and flags that the logger reads. Init parameters come from a
 * network task whose result is awaited on the calling thread and then saved through
 * InitParameterFactory. When the fetch fails, the saved copy is loaded instead and the network is
 * flagged as lost, which pauses DataLogger's uploads. The device id is kept in a file in the cache
 * directory. After startLogLevelPolling, a scheduler refreshes the log level every five minutes,
 * and it needs the parameters loaded first.
 */
package app.ble;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.gate.AbstractGate;
import app.util.TagFilter;
import task.InitParameterTask;
import task.LogLevelFetchTask;
import task.PhoneSupportedTask;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PluginState {

    /**
     * Empty means no session yet; DataLogger creates an id on first use, and resetSession empties
     * it again.
     */
    public String sessionId = "";
    public boolean debugEnabled = false;
    public boolean logLevelFetched = false;
    public boolean active = true;
    public boolean bluetoothScannerAvailable = true;
    public MibeFenTicket ticket;
    /**
     * Returned by getRequest when no gate is registered under the key; it may be null.
     */
    public volatile AbstractGate fallbackRequest;
    public InitParameterDto initParameters;
    public NotificationContents notificationContents;
    public final ProximitySensorListener proximitySensor;
    /**
     * Gates keyed by "companyId-deviceId"; reads and clears go through the synchronized methods.
     */
    public final HashMap<String, AbstractGate> requests;
    public MibeFenState state = MibeFenState.OFF;
    public String message;
    public final ArrayList pendingEvents = new ArrayList<>();
    public ScheduledExecutorService scheduler;
    public static PluginState instance;
    public final TagFilter logger;

    /**
     * The key is "companyId-deviceId", for example "12-3".
     */
    public synchronized AbstractGate getRequest(String companyId, String deviceId) {
        String requestId = companyId + "-" + deviceId;
        return requests.getOrDefault(requestId, fallbackRequest);
    }

    public PluginState() {
        proximitySensor = ProximitySensorListener.getInstance();
        requests = new HashMap<>();
        logger = TagFilter.of("PluginStateServiceImpl");
    }

    /**
     * Unlike DataLogger.getInstance, this method is not synchronized.
     */
    public static PluginState getInstance(){
        if(instance == null){
            instance = new PluginState();
        }

        return instance;
    }

    /**
     * Returns the id stored in the cache file, or creates a random UUID, stores it and returns it.
     * The id lasts only as long as that file does.
     */
    public String getDeviceId(){
        InitParameterFactory.getInstance();
        File file = new File(MibeFenPlugin.getContext().getCacheDir(), "uuid.mibefen");
        if (file.isFile()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder content = new StringBuilder();
                String line;
                // Lines are joined without separators, so a one-line file gives back exactly the
                // stored id.
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line);
                }
                String deviceId = content.toString();
                bufferedReader.close();
                streamReader.close();
                inputStream.close();
                return deviceId;
            } catch (IOException exception) {
                // a new id is created below
            }
        }
        // Reached when the file is missing or reading it failed.
        String deviceId = UUID.randomUUID().toString();
        File idFile = new File(MibeFenPlugin.getContext().getCacheDir(), "uuid.mibefen");
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(idFile));
            writer.write(deviceId);
            writer.flush();
            writer.close();
        } catch (IOException exception) {
            // the new id is still returned
        }
        return deviceId;
    }

    public void loadInitParameters() {
        try {
            // Blocks the calling thread until the network task finishes.
            initParameters = new InitParameterTask().execute().get();
            InitParameterFactory.getInstance().save(initParameters);
            logger.i("PluginServiceImpl","Init parameters loaded");

            if (!initParameters.getPhoneDetails().isPhoneKnown()) {
                // Passes "NO_LOG" as the only extra, so it becomes the internal message.
                MessageBroadcaster.broadcast(MibeFenError.UNKNOWN_DEVICE, MibeFenPlugin.getContext(), "NO_LOG");
            }
        } catch (ExecutionException | InterruptedException exception) {
            logger.w(exception, "Failed fetching algorithm thresholds from network");
            initParameters = InitParameterFactory.getInstance().load();
            // Marks the network as lost, so DataLogger.flushLogs stops sending.
            SystemCheckService.getInstance().networkLost = true;
            DataLogger.getInstance().logLoggable(MibeFenError.DEVICE_OFFLINE, " Error fetching algorithm thresholds, using default");
        }

        // Runs after either branch, so the support check also uses the saved parameters.
        if (!initParameters.getPhoneDetails().isSupported()) {
            MessageBroadcaster.broadcast(MibeFenError.UNSUPPORTED_DEVICE, MibeFenPlugin.getContext());
        }
    }

    /**
     * Falls back to fixed text when there is no context or the package cannot be found.
     */
    public String getAppVersion() {
        try {
            PackageManager pm = MibeFenPlugin.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(MibeFenPlugin.getContext().getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException | NullPointerException exception) {
            return "No Host App Version";
        }
    }

    public String getAppName() {
        try {
            return MibeFenPlugin.getContext().getApplicationInfo()
                    .loadLabel(MibeFenPlugin.getContext().getPackageManager()).toString();
        } catch (NullPointerException exception) {
            return "Host App info not available.";
        }
    }

    /**
     * Passing any context triggers a blocking load when nothing is loaded yet; the context value
     * itself is never used.
     */
    public InitParameterDto getInitParameters(Context ... context) {
        if (initParameters == null && context.length > 0) {
            loadInitParameters();
        } else if (initParameters == null) {
            // Not stored, so a later call with a context still loads the parameters.
            return new InitParameterDto();
        }

        return initParameters;
    }

    /**
     * Drops the previous session's id and the gates it registered.
     */
    public synchronized void resetSession() {
        sessionId = "";
        requests.clear();
        fallbackRequest = null;
    }

    /**
     * The default object is not stored, so each call without contents returns a new one.
     */
    public NotificationContents getNotificationContents() {
        if (notificationContents != null) {
            return notificationContents;
        }

        return new NotificationContents();
    }

    /**
     * Blocks on the network task; if it fails, the phone is treated as supported.
     */
    public boolean isPhoneSupported(String token) {
        boolean supported = true;

        try {
            supported = new PhoneSupportedTask(token).execute().get();
        } catch (ExecutionException | InterruptedException exception) {
            logger.w(exception, "Error while fetching phone supported setting from network");
        }

        return supported;
    }

    /**
     * Only logLevelFetched guards this, and it turns true only after a fetch returns.
     */
    public void startLogLevelPolling() {
        if (!logLevelFetched) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Runs at once, then every 5 minutes, on the scheduler's thread, which waits for the
            // fetch so the main thread never blocks on the network.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    // initParameters must be set before polling starts; a NullPointerException
                    // here is not caught and ends the polling.
                    String previousLogLevel = initParameters.logLevel;
                    initParameters.logLevel = new LogLevelFetchTask().execute().get();
                    logLevelFetched = true;

                    // Changes are logged through logMessage, which applies no level check, so they
                    // are recorded at any level.
                    if (!Objects.equals(previousLogLevel, initParameters.logLevel)) {
                        DataLogger.getInstance().logMessage(LogLevel.INFO, "Change loglevel from: " + previousLogLevel + " : " + initParameters.logLevel);
                    }
                } catch (ExecutionException | InterruptedException exception) {
                    logger.w(exception, "Error fetching log level setting from network");
                    DataLogger.getInstance().logLoggable(MibeFenError.DEVICE_OFFLINE, " Error fetching log level");
                }
            }, 0, 5, TimeUnit.MINUTES);
        }
    }

}
