/*
 * Validates an access token and watches network connectivity so the plugin can leave its degraded
 * state. verifyToken decodes the token's first two dot-separated parts, checks platform, expiry
 * and package claims, then picks the backend base address with setEnvironment and confirms the
 * token through verifyWithServer. startMonitoring runs recoverFromIssues every 500 ms on the main
 * thread. The networkLost flag is written by both verifyWithServer and recoverFromIssues and
 * records whether the previous cycle saw no usable network. Callers use the lazily created object
 * returned by getInstance.
 */
package app.ble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

import app.util.TagFilter;
import task.TokenValidityTask;

import java.io.UnsupportedEncodingException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * <p>
 * This class is used to check the current state of the application and
 * recover from possible issue.
 * </p>
 */
public final class SystemCheckService {
	// ------------------- Members -----------------

	/**
	 * Flag, whether the network was broken in the last cycle.
	 */
	public boolean networkLost = false;

	/**
	 * Scheduler running the checks in a specific interval.
	 */
	public ScheduledExecutorService scheduler;

	public final TagFilter log = TagFilter.of( "SystemCheckServiceImpl" );

	// ------------------- Methods -----------------

	public static SystemCheckService instance;

	/**
	 * Maps the env claim to the backend base address kept in PluginState.message; the match is
	 * case-sensitive, so any unrecognized value, including a lower-case variant, takes the default
	 * branch.
	 */
	public static void setEnvironment ( String env )
	{
		switch ( env )
		{
		case "SAND":
			( (PluginState) PluginState.getInstance() ).message = "https://sandbox.vendor.example/mibefen";
			break;
		case "QA":
			( (PluginState) PluginState.getInstance() ).message = "https://staging.sandbox.vendor.example/mibefen";
			break;
		case "INT":
			( (PluginState) PluginState.getInstance() ).message = "https://int.dev.vendor.example/trunk/mibefen";
			break;
		case "PROD":
			( (PluginState) PluginState.getInstance() ).message = "https://service.webhost.vendor.example/mibefen";
			break;
		default:
			( (PluginState) PluginState.getInstance() ).message = "https://int.dev.vendor.example/test/mibefen";
		}
	}

	// Parses the token header only to make sure it is valid JSON.
	public static void parseTokenPayload( String payload ) throws ParseException, UnsupportedEncodingException {
		// Only the text before the first dot is decoded, using the URL-safe Base64 alphabet;
		// invalid Base64 makes decode throw IllegalArgumentException, while decoded text that is
		// not JSON throws ParseException.
		int cond = payload.indexOf(".");
		String header = payload.substring(0, cond);
		String headerString = new String( Base64.getUrlDecoder().decode(header.getBytes("UTF-8")), "UTF-8" );
		JSONParser head = new JSONParser();
		// The parse result is discarded; the call matters only for the exception it may throw.
		head.parse( headerString );
	}

	/**
	 * Verifies the token with the server; if the check cannot be executed,
	 * the network is marked as lost and the token counts as valid.
	 */
	public boolean verifyWithServer( String payload ) throws InterruptedException {
		TokenValidityTask tokenValidityTask = new TokenValidityTask(payload);
		boolean response;
		try
		{
			// get() blocks the calling thread until the background task finishes; an interrupt
			// propagates as InterruptedException to verifyToken, which turns it into false.
			response =  tokenValidityTask.execute().get();
		}
		catch ( ExecutionException e )
		{
			// Marking the network as lost lets the next recoverFromIssues cycle run its recovery
			// branch once connectivity is seen again.
			networkLost = true;
			response = true;
		}
		return response;
	}

	/* Decode base64 payload to have only a clear token */
	public String decodePayload( String token ){
		byte[] tokenBytes;
		int counter = 0;
		StringBuilder response = new StringBuilder();
		// The dot sits in a character class so it splits literally; only the first two parts are
		// decoded and appended back to back, so for a three-part token the result is the header
		// JSON directly followed by the payload JSON, and the third part is never read.
		String[] tokens = token.split("[.]");
		try
		{
			for (String tokenPart : tokens) {
				if ( counter < 2 )
				{
					tokenBytes = tokenPart.getBytes( "UTF-8" );
					String decoded = new String( Base64.getUrlDecoder().decode(tokenBytes), "UTF-8" );
					response.append(decoded);
				}
				else
				{
					break;
				}
				counter++;
			}
		}
		catch ( UnsupportedEncodingException e )
		{
			log.e( e.getMessage() );
		}
		return response.toString();
	}

	public static SystemCheckService getInstance() {
		if( instance == null ) {
			// Created on the first call and reused afterwards; recoverFromIssues also reads
			// connectivity through this object.
			instance = new SystemCheckService();
		}
		return instance;
	}

	public void startMonitoring( final Context context ) {
		final PluginState pluginState = PluginState.getInstance();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The scheduler thread only posts to the main looper, so recoverFromIssues runs on the
		// main thread; the first run is immediate, and each later one starts 500 ms after the
		// previous post returns, not after the check completes.
		scheduler.scheduleWithFixedDelay( () -> new Handler(
				Looper.getMainLooper()).post( () -> recoverFromIssues( pluginState, context ) ), 0, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Check if there is a connection to an active network with internet access
	 * by comparing if the active network doesn't have a captive portal.
	 *
	 * @return Whether there is an active network connection or not.
	 */
	public boolean isNetworkAvailable() {
		// Connectivity is read through the plugin-wide context from MibeFenPlugin.getContext(),
		// not through a parameter.
		final ConnectivityManager localConnectivityManager = (ConnectivityManager) MibeFenPlugin.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo localNetworkInfo = localConnectivityManager != null ? localConnectivityManager.getActiveNetworkInfo() : null;
		final Network localNetwork = localConnectivityManager != null ? localConnectivityManager.getActiveNetwork() : null;

		if (localConnectivityManager == null)
			return false;
		else if (localNetwork == null)
			return false;
		// Capabilities are fetched only after the active network is known to be non-null, because
		// getNetworkCapabilities needs a Network handle.
		final NetworkCapabilities localNetworkCapabilities = localConnectivityManager.getNetworkCapabilities(localNetwork);
		if (localNetworkCapabilities == null)
			return false;
		else if (localNetworkInfo == null)
			return false;
		else
			return localNetworkInfo.isConnected() && !localNetworkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
	}

	public boolean verifyToken ( Context context, String token )
	{
		// Starts true so each of the three claim checks can clear it on its own; all three run and
		// log even after one has failed, and the server is contacted only if none failed.
		boolean response = true;
		try
		{
			parseTokenPayload ( token );
			String decodedToken = decodePayload( token );
			// Decoded text of 15 characters or fewer is rejected at once; otherwise the first 15
			// characters are skipped and the rest must parse as a JSON object.
			if ( decodedToken.length() > 15 )
			{
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonTicket = (JSONObject)jsonParser.parse( decodedToken.substring(15) );
				// Verify if platform = ANDROID
				if (!jsonTicket.containsValue("ANDROID"))
				{
					// Reached when no claim under any key has the value ANDROID, since
					// containsValue scans every value.
					response = false;
					log.e( "Mibefen requires a valid android application to function." );
				}
				// Verify if exp is expired
				if (!(jsonTicket.get("exp") instanceof Long) || (Long)jsonTicket.get("exp") <= System.currentTimeMillis()/1000)
				{
					// exp must be a Long in epoch seconds strictly after now: with now at 1000 s,
					// exp 1000 fails and exp 1001 passes; a missing or non-integer exp also fails.
					response = false;
					log.e( "Mibefen requires a valid token to function." );
				}
				// Verify if package is the same
				if (!Objects.equals(jsonTicket.get("package"), context.getPackageName()))
				{
					// Objects.equals makes a missing package claim compare unequal to the app's
					// package name instead of throwing.
					response = false;
					log.e( "Package name: " + context.getPackageName() + " is not the same as indicated in the ticket: " + jsonTicket.get("package"));
				}
				if ( response )
				{
					// The base address is chosen only after every claim check has passed, and
					// before the server check runs.
					setEnvironment(Objects.requireNonNull(jsonTicket.get("env")).toString());
					response = verifyWithServer( token );
				}
			}
			else
			{
				return false;
			}
		}
		catch ( ParseException | UnsupportedEncodingException | InterruptedException e )
		{
			log.e( e.getMessage() );
			return false;
		}
		return response;
	}

	public boolean checkDeprecation ( InitParameterDto initParameters, Context context )
	{
		if ( initParameters.getDeprecationDateAsDate() != null )
		{
			// Warns when the date lies from today up to today plus 27 days: 27 days ahead warns,
			// 28 days ahead does not, and a date equal to today warns while not yet counting as
			// deprecated.
			if ( !initParameters.getDeprecationDateAsDate().isBefore( LocalDate.now() ) && initParameters.getDeprecationDateAsDate().isBefore( LocalDate.now().plusDays( 28 ) ) )
			{
				MessageBroadcaster.broadcast( MibeFenError.PLUGIN_OUTDATED_SOON, context, "Plugin outdated soon." );
				DataLogger.getInstance().logLoggable( MibeFenError.PLUGIN_OUTDATED_SOON, "Plugin for " + MibeFenPlugin.getContext().getPackageName() + " is outdated soon." );
			}
		}
		// Only a date strictly before today counts as deprecated; a missing date never does.
		return initParameters.getDeprecationDateAsDate() != null && initParameters.getDeprecationDateAsDate().isBefore( LocalDate.now() );
	}

	public void recoverFromIssues( final PluginState state, Context context ) {
		final boolean currentNetworkLost = !getInstance().isNetworkAvailable();

		// Recovery runs only on the change from lost, in the previous cycle or after a failed
		// server check, to available now.
		if( networkLost && !currentNetworkLost ) {
			log.i( "RECOVERED FROM ISSUES" );
			networkLost = false;
			if( state.state == MibeFenState.RUNNING_WITH_ISSUES ) {
				log.i( "START RECOVERING APP" );
				state.loadInitParameters();
				// If after recovering algorithmParameterId = -1 -> the app is still not initialized -> nothing is happening
				// otherwise, start scanning
				if( state.getInitParameters().getAlgorithmParameter().algorithmParameterId != -1 )
				{
					MessageBroadcaster.broadcast( MibeFenState.RUNNING, context );
				}
			}
		}
		// Stores this cycle's result so the next tick can detect the change from lost to
		// available.
		networkLost = currentNetworkLost;
	}
}
