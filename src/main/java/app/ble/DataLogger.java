/*
 * Collects diagnostic log entries for the plugin and uploads them in batches. After the level
 * check, each log method calls refreshState to copy the debug flag, ticket, proximity flag and
 * phone details from PluginState and the sensor listener. It then builds an event, a session in
 * most cases, and the phone details into a LogDto and appends it to pendingLogs. A thread started
 * in the constructor drains that list every 5 seconds through LogUploadTask. The session id lives
 * in PluginState and is created on first use, so entries share one id until resetSession empties
 * it. The log methods lock the instance, and pendingLogs has its own lock for the flush.
 */
package app.ble;

import android.content.Context;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;

import app.gate.AbstractGate;
import app.gate.RssiGate;
import app.util.TagFilter;
import task.LogUploadTask;

import com.evberel.corealgorithm.MaxRssiAlgorithm;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.Loggable;
import com.evberel.mibefen_plugin.enums.OsType;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.dto.logging.ConnectionDto;
import com.evberel.mibefen_plugin.object.dto.logging.EventDto;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.evberel.mibefen_plugin.object.dto.logging.PhoneDto;
import com.evberel.mibefen_plugin.object.dto.logging.SessionDto;
import com.evberel.mibefen_plugin.object.dto.logging.TicketDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterCompanyDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;

public final class DataLogger {

    /**
     * Selects which algorithm version createSession reports. Only appearance1 (max RSSI) is handled; any other
     * value makes createSession throw.
     */
    public final AlgorithmProvider.AlgorithmId algorithmId = AlgorithmProvider.AlgorithmId.appearance1;
    /**
     * Shared instance, set by the first getInstance call.
     */
    public static DataLogger instance;
    public final TagFilter logger;

    /**
     * Snapshots filled by refreshState; they are only as current as the last log call that
     * refreshed them.
     */
    public MibeFenTicket ticket;
    public boolean verbose;
    public boolean proximityCovered;

    /**
     * Entries waiting for upload. The synchronized wrapper guards single adds, and flushLogs also
     * locks the list so that copying and clearing happen as one step.
     */
    public final List<LogDto> pendingLogs;
    /**
     * phoneDto is rebuilt on every refreshState, but ticketDto only when a ticket is present, so
     * without a ticket it keeps whatever an earlier call stored.
     */
    public PhoneDto phoneDto;
    public TicketDto ticketDto;

    public PluginState pluginState;

    /**
     * Synchronized, so two threads making the first call at once still get one instance and one
     * flush thread.
     */
    public static synchronized DataLogger getInstance() {
        if (instance == null) {
            instance = new DataLogger();
        }
        return instance;
    }

    /**
     * The flush runs at once, then with 5 seconds between the end of one run and the start of the
     * next, so a slow flush pushes later ones back.
     */
    public DataLogger(){
        pluginState = PluginState.getInstance();
        logger = TagFilter.of("DataLoggerServiceImpl");
        pendingLogs = Collections.synchronizedList(new ArrayList<>());

        //Schedule thread to batch send logs asynchronously
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(this::flushLogs, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Copies the shared state into this object's fields; each log method calls it before building
     * an entry.
     */
    public void refreshState(){
        if (pluginState == null)
            pluginState = PluginState.getInstance();

        PluginState state = pluginState;
        verbose = state.debugEnabled;
        ticket = state.ticket;
        // False until a sensor event marks the listener covered.
        proximityCovered = ProximitySensorListener.getInstance().covered;
        phoneDto = createPhone();

        // With no ticket, ticketDto is left as it was.
        if(ticket == null)
            ticket = pluginState.ticket;
        else {
            // A missing validity date becomes -1, the same rule toTicketDto applies.
            long validFrom = ticket.getValidFrom() == null ? -1 : ticket.getValidFrom().getTime();
            long validTo = ticket.getValidTo() == null ? -1 : ticket.getValidTo().getTime();
            String barcode = ticket.getBarcode();

            String product = ticket.getProductName();
            String psnr = ticket.getPsnr();
            // Called with no argument, getInitParameters never returns null; before the parameters
            // are loaded it gives an empty set.
            List<InitParameterCompanyDto> companies = pluginState.getInitParameters().companies;
            long downloadedTimestamp = ticket.getDownloadedTimestamp();

            ticketDto = new TicketDto(barcode, product, psnr, validFrom, validTo, companies, downloadedTimestamp);
        }
    }
    /**
     * Reads the device id from PluginState on every call, which opens or creates the id file. The
     * display model joins brand and model with a space, so brand "X" and model "Y" give "X Y".
     */
    public PhoneDto createPhone(){
        String marketingName = null;

        try {
            marketingName = pluginState.getInitParameters().getPhoneDetails().getMarketingName();
        }catch (NullPointerException exception){
            marketingName = null;
        }

        return new PhoneDto(
                OsType.ANDROID,
                pluginState.getDeviceId(),
                Build.BRAND+" "+Build.MODEL,
                Build.MANUFACTURER,
                Build.MODEL,
                marketingName);
    }

    /**
     * Runs on the scheduler thread and sends everything queued so far as one batch.
     */
    public void flushLogs() {
        // While the flag is set nothing is sent, and entries pile up until a run finds the flag
        // cleared.
        if(SystemCheckService.getInstance().networkLost)
            return;

        // A synchronized list uses itself as its lock, so adds from the log methods wait here and
        // no entry slips in between the copy and the clear.
        synchronized (pendingLogs) {
            if (pendingLogs.size() > 0) {
                // The task gets a copy because the shared list is cleared right after.
                new LogUploadTask(new ArrayList<>(pendingLogs)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                pendingLogs.clear();
            }
        }
    }

    /**
     * Builds the session part of an entry from the loaded init parameters and the shared session
     * id.
     */
    public SessionDto createSession() {
        String evaluationVersion = pluginState.getInitParameters().getAlgorithmParameter().getVersion();

        String algorithmVersion;
        // Only appearance1 has a version here; any other id throws, and the calling log method
        // catches it and drops the entry.
        switch (algorithmId){
            case appearance1:
                algorithmVersion = MaxRssiAlgorithm.getVersion();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        PluginState state = pluginState;
        // An empty id means no session yet. createEventWithDetails follows the same rule, so an
        // event and a session built in one call carry the same id.
        if (state.sessionId.equals("")) {
            state.sessionId = UUID.randomUUID().toString();
        }
        String sessionId = state.sessionId;
        // These chains assume the parameters carry phone details, algorithm and connection
        // parameters; a null link throws, and the calling log method catches it and drops the
        // entry.
        Integer phoneCategory = pluginState.getInitParameters().getPhoneDetails().getCategoryId();
        long evaluationParameter = pluginState.getInitParameters().getAlgorithmParameter().getAlgorithmParameterId();
        Integer evaluationThreshold = pluginState.getInitParameters().getAlgorithmParameter().evaluationThreshold;
        Integer androidThreshold = pluginState.getInitParameters().getAlgorithmParameter().getThreshold();
        Integer iOsThreshold = pluginState.getInitParameters().getAlgorithmParameter().disconnectThreshold;


        // Joins both versions as "evaluation (algorithm)" and puts "-" for a missing one: "2.0"
        // with an empty algorithm version gives "2.0 (-)", and both missing give "- (-)".
        StringBuilder complexVersion = new StringBuilder();
        if (evaluationVersion != null && !evaluationVersion.isEmpty()) {
            complexVersion.append(evaluationVersion);
        }else{
            complexVersion.append("-");
        }
        complexVersion.append(" (");
        if (algorithmVersion != null && !algorithmVersion.isEmpty()) {
            complexVersion.append(algorithmVersion);
        }else{
            complexVersion.append("-");
        }
        complexVersion.append(")");
        evaluationVersion = complexVersion.toString();

        Integer connectionRssi = pluginState.getInitParameters().getConnectionParameter().getConnectRssi();
        Integer disconnectionRssi = pluginState.getInitParameters().getConnectionParameter().getDisconnectRssi();
        Integer reconnectionTimeout = pluginState.getInitParameters().getConnectionParameter().getReconnectionTimeout();

        return new SessionDto(sessionId, phoneCategory, evaluationParameter, evaluationThreshold, androidThreshold, iOsThreshold, evaluationVersion, connectionRssi, disconnectionRssi, reconnectionTimeout);
    }

    /**
     * Builds an event without beacon or session fields. Only the first message is used, and with
     * no message the text is "No message".
     */
    public EventDto createEvent(LogLevel logLevel, String...logMessages) {
        double defaultBatteryLevel = 100;
        String locale = "en";
        // The no-message branch repeats the steps below, only with the fixed text.
        if (logMessages.length < 1) {
            String appName = pluginState.getAppName();
            String appVersion = pluginState.getAppVersion();
            String osVersion = Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL;
            try {
                locale = Locale.getDefault().getDisplayName();
            } catch (NullPointerException exception) {
                // keeps the fallback locale
            }
            Context context = MibeFenPlugin.getContext();
            // Battery capacity is the remaining charge in percent; without a context it is
            // reported as 100.
            Integer batteryLevel = (int) (context != null
                    ? ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    : defaultBatteryLevel);
            return new EventDto(
                    appName,
                    appVersion,
                    "4.1.4",
                    osVersion,
                    locale,
                    logLevel,
                    "No message",
                    batteryLevel,
                    System.currentTimeMillis()
            );
        }
        // Any messages after the first are ignored.
        String appName = pluginState.getAppName();
        String appVersion = pluginState.getAppVersion();
        String osVersion = Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL;
        try {
            locale = Locale.getDefault().getDisplayName();
        } catch (NullPointerException exception) {
            // keeps the fallback locale
        }
        String message = logMessages[0];
        Context context = MibeFenPlugin.getContext();
        Integer batteryLevel = (int) (context != null
                ? ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                : defaultBatteryLevel);
        return new EventDto(
                appName,
                appVersion,
                "4.1.4",
                osVersion,
                locale,
                logLevel,
                message,
                batteryLevel,
                System.currentTimeMillis()
        );
    }

    /**
     * Builds an event that also carries beacon, gate, session, debug and proximity data. It falls
     * back to a plain event when any of the beacon id, beacon number or gate type is null.
     */
    public EventDto createEventWithDetails(LogLevel logLevel, String message, String beaconId, String beaconNumber, GateType gateType) {
        if(beaconId == null || beaconNumber==null || gateType == null){
            return createEvent(logLevel, message);
        }

        String appName = pluginState.getAppName();
        String appVersion = pluginState.getAppVersion();
        String osVersion = Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL;
        String locale = "en";
        try {
            locale = Locale.getDefault().getDisplayName();
        } catch (NullPointerException exception) {
            // keeps the fallback locale
        }
        Context context = MibeFenPlugin.getContext();
        // Same rule as createEvent: 100 when there is no context.
        Integer batteryLevel = (int) (context == null ? 100.0
                : ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        long timestamp = System.currentTimeMillis();
        // Both values must be numeric text, for example "12" gives 12. A NumberFormatException
        // reaches the calling log method, which logs it and drops the entry.
        Integer beaconIdValue = Integer.parseInt(beaconId);
        long beaconNumberValue = Long.parseLong(beaconNumber);
        PluginState state = pluginState;
        // Creates the session id if needed, so that createSession in the same call reuses it.
        if (state.sessionId.equals("")) {
            state.sessionId = UUID.randomUUID().toString();
        }

        return new EventDto(
                appName,
                appVersion,
                "4.1.4",
                osVersion,
                locale,
                logLevel,
                message,
                batteryLevel,
                timestamp,
                beaconIdValue,
                beaconNumberValue,
                gateType,
                state.sessionId,
                verbose,
                proximityCovered
        );
    }

    /**
     * Turns a ticket and the company list into its log form; a missing validity date becomes -1.
     */
    public static TicketDto toTicketDto(MibeFenTicket ticket, List<InitParameterCompanyDto> companies){
        long validFrom = ticket.getValidFrom() == null ? -1 : ticket.getValidFrom().getTime();
        long validTo = ticket.getValidTo() == null ? -1 : ticket.getValidTo().getTime();
        return new TicketDto(ticket.getBarcode(), ticket.getProductName(), ticket.getPsnr(), validFrom, validTo, companies, ticket.getDownloadedTimestamp());
    }

    /**
     * Logs at INFO only. The entry uses the ticket passed in rather than PluginState's ticket, and
     * it carries no session.
     */
    public synchronized void logTicketDownload(MibeFenTicket ticket) {
        if (!isLoggable(LogLevel.INFO))
            return;

        try {
            refreshState();
            // Replaces the ticket that refreshState just copied with the downloaded one.
            this.ticket = ticket;
            EventDto eventDto = createEvent(LogLevel.INFO, "TicketDownload | ticket.id: " + ticket.getBarcode());
            LogDto logDto = new LogDto(phoneDto, toTicketDto(ticket, pluginState.getInitParameters().getCompanies()), eventDto);
            pendingLogs.add(logDto);
        } catch (Exception exception) {
            logger.e(exception, "Exception while downloading ticket");
        }
    }

    /**
     * Queues a connection entry with event, phone, session and connection data; the ticket is
     * added only when PluginState holds one.
     */
    public synchronized void logConnection(LogLevel logLevel, ConnectionDto
            connectionDto, String logMessage, String beaconId, String beaconNumber, GateType gateType) {
        if(!isLoggable(logLevel))
            return;

        try {
            refreshState();
            EventDto eventDto = createEventWithDetails(logLevel, logMessage, beaconId, beaconNumber, gateType);
            // The ticket comes from PluginState, not from the ticketDto snapshot.
            LogDto logDto = new LogDto(eventDto, phoneDto, createSession(), connectionDto, null);
            ticket = pluginState.ticket;
            if (ticket != null) {
                logDto.setTicket(DataLogger.toTicketDto(ticket, pluginState.getInitParameters().companies));
            }
            pendingLogs.add(logDto);
        } catch (Exception exception) {
            logger.e(exception, "Exception while logging connection");
        }
    }

    /**
     * A non-null request must be an RssiGate, or the cast throws and the entry is dropped. Its
     * reader name goes into the beacon-number slot, so it must parse as a long.
     */
    public synchronized void logWithRequest(LogLevel logLevel, String logMessage, AbstractGate
            request) {
        if(!isLoggable(logLevel))
            return;

        try {
            refreshState();
            String readerId = request == null ? null : ((RssiGate) request).readerId;
            String readerName = request == null ? null : ((RssiGate) request).readerName;
            GateType gateType = request == null ? null : request.gateType;

            EventDto eventDto = createEventWithDetails(logLevel, logMessage, readerId, readerName, gateType);
            // Unlike logConnection, this entry has no connection part.
            LogDto logDto = new LogDto(phoneDto, createSession(), eventDto);
            ticket = pluginState.ticket;

            if (ticket != null) {
                logDto.setTicket(DataLogger.toTicketDto(ticket, pluginState.getInitParameters().getCompanies()));
            }

            pendingLogs.add(logDto);
        } catch (Exception exception) {
            logger.e(exception, "Exception while logging with request");
        }
    }

    /**
     * Unlike the other log methods, this one applies no level check, so the entry is queued at any
     * configured level. PluginState uses it to record log level changes.
     */
    public synchronized void logMessage(LogLevel logLevel, String logMessage) {
        try {
            refreshState();
            EventDto eventDto = createEvent(logLevel, logMessage);
            LogDto logDto = new LogDto(phoneDto, createSession(), eventDto);
            ticket = pluginState.ticket;
            if (ticket != null) {
                logDto.setTicket(DataLogger.toTicketDto(ticket, pluginState.getInitParameters().getCompanies()));
            }
            pendingLogs.add(logDto);
        } catch (Exception exception) {
            logger.e(exception, "Exception while logging message");
        }
    }

    /**
     * When a level is configured, a level passes only if its ordinal is not above the configured
     * one: with a configured ordinal of 2, ordinals 0 to 2 pass and 3 is dropped. With no level
     * configured, everything is logged.
     */
    public boolean isLoggable(LogLevel level) {
        if (pluginState.getInitParameters().logLevel != null) {
            return level.ordinal() <= pluginState.getInitParameters().getLogLevel().ordinal();
        }

        return true;
    }

    /**
     * The first extra is appended to the message text. A second extra, when present, must be an
     * AbstractGate (cast to RssiGate) or null, and adds beacon details.
     */
    public synchronized void logLoggable(Loggable loggable, Object...extras) {
        if(!isLoggable(loggable.getLogLevel()))
            return;

        try {
            refreshState();
            String message = loggable.getFormattedString();

            // For example, the formatted text "T" with extra "x" gives "T | x".
            if (extras.length > 0) {
                message = message + " | " + extras[0];
            }

            LogDto logDto;
            if (extras.length > 1 ) {
                AbstractGate request = (AbstractGate) extras[1];
                logDto = new LogDto(createPhone(), createSession(), createEventWithDetails(loggable.getLogLevel(), message, request == null ? null : ((RssiGate) request).readerId, request == null ? null : ((RssiGate) request).readerName, request == null ? null : request.gateType));
            } else {
                // Phone details are built fresh here rather than taken from the refreshState
                // snapshot.
                logDto = new LogDto(createPhone(), createSession(), createEvent(loggable.getLogLevel(), message));
            }
            ticket = pluginState.ticket;
            if (ticket != null) {
                logDto.setTicket(DataLogger.toTicketDto(ticket, pluginState.getInitParameters().getCompanies()));
            }
            pendingLogs.add(logDto);
        } catch (Exception exception) {
            logger.e(exception, "Exception while logging message with Loggable");
        }
    }
}
