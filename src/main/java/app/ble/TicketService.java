/*
 * Turns a ticket link into a ticket object: loadTicket picks the download address, downloadTicket
 * fetches a pass archive, readPassArchive and extractEntry unpack pass.json and icon entries into
 * the app's files directory, and buildTicket maps pass fields onto the ticket builder. Errors are
 * reported as broadcasts through MessageBroadcaster rather than thrown, and callers get null or an
 * empty Optional. The failureCount field is shared state: buildTicket resets it, date parsing,
 * extractCompanyIds and parseCompanyIds raise it, and any recorded failure makes buildTicket
 * return null.
 */
package app.ble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.R;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.object.MibeFenTicket;

import app.util.TagFilter;
import task.TicketDownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class TicketService {
	
	// ------------------- Members -----------------

	/**
	 * Application context.
	 */
	public final Context context = MibeFenPlugin.getContext();
	/**
	 * Counts parse failures for the ticket being built; it is meaningful only between the reset at
	 * the start of buildTicket and its final check.
	 */
	public int failureCount = 0;

	public final TagFilter log = TagFilter.of( "TicketServiceImpl" );

	// ------------------- Methods -----------------

	public static TicketService instance;

	public MibeFenTicket buildTicket( final String passJson, final Bitmap icon ) {
		// Reset first so failures left from an earlier ticket do not reject this one.
		failureCount = 0;

		// Parsing to json object.
		final JSONParser passParser = new JSONParser();
		JSONObject passJsonObject = null;
		try( StringReader reader = new StringReader( passJson ) ) {
			passJsonObject = (JSONObject) passParser.parse( reader );
		} catch( IOException | ParseException e ) {
			e.printStackTrace();
			MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
			// Invalid JSON ends here with null and one broadcast, without touching failureCount.
			return null;
		}
		final MibeFenTicket.Builder builder = new MibeFenTicket.Builder();

		String psnr = "";
		// Fields are found by scanning the key/value entries of eventTicket.backFields; the first
		// entry whose key matches wins, and a missing PSNR leaves an empty string.
		JSONArray psnrInfo = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "backFields" );
		for ( int i = 0; i < psnrInfo.size(); i++)
		{
			JSONObject psnrObject = (JSONObject)psnrInfo.get(i);
			if ( psnrObject.get( "key" ).equals( "PSNR" ))
			{
				psnr = psnrObject.get( "value" ).toString();
				break;
			}
		}

		builder.psnr(psnr);

		Date relevantDate = null;
		// A missing relevantDate leaves validFrom null without counting a failure; only a present
		// but unparseable value counts.
		if ( passJsonObject.get( "relevantDate" ) != null) {
			String relevantDateString = passJsonObject.get("relevantDate").toString();
			try {
				// The Z is a quoted literal, so the time zone comes from setTimeZone and not from
				// the text.
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
				sdf.setTimeZone( TimeZone.getTimeZone( "GMT + 1" ) );
				relevantDate = sdf.parse(relevantDateString);
			} catch (java.text.ParseException e) {
				log.d( e.getMessage() );
				MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
				failureCount++;
			}
		}
		builder.validFrom( relevantDate );

		Date expirationDate = null;
		// Same rules as relevantDate: absent gives null, unparseable counts a failure.
		if ( passJsonObject.get( "expirationDate" ) != null) {
			String expirationDateString = passJsonObject.get("expirationDate").toString();
			try {
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
				sdf.setTimeZone( TimeZone.getTimeZone( "GMT + 1" ) );
				expirationDate = sdf.parse(expirationDateString);
			} catch (java.text.ParseException e) {
				log.d( e.getMessage() );
				MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
				failureCount++;
			}
		}
		builder.validTo( expirationDate );

		String description = null;
		// ProductName and ConsumerCategoryName come from auxiliaryFields; a missing ProductName
		// leaves null, while a missing ConsumerCategoryName leaves an empty string.
		JSONArray productInfo = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "auxiliaryFields" );
		for ( int i = 0; i < productInfo.size(); i++)
		{
			JSONObject descriptionObject = (JSONObject)productInfo.get(i);
			if ( descriptionObject.get( "key" ).equals( "ProductName" ))
			{
				description = descriptionObject.get( "value" ).toString();
				break;
			}
		}

		builder.productName(description);

		// A missing ValidAreaName or ValidAreaId leaves null in the builder.
		String validAreaName= null;
		JSONArray validAreaNameInfo = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "backFields" );
		for ( int i = 0; i < validAreaNameInfo.size(); i++)
		{
			JSONObject validAreaNameObject = (JSONObject)validAreaNameInfo.get(i);
			if ( validAreaNameObject.get( "key" ).equals( "ValidAreaName" ))
			{
				validAreaName = validAreaNameObject.get( "value" ).toString();
				break;
			}
		}
		builder.validAreaName(validAreaName);

		String validAreaId= null;
		JSONArray validAreaIdInfo = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "backFields" );
		for ( int i = 0; i < validAreaIdInfo.size(); i++)
		{
			JSONObject validAreaIdObject = (JSONObject)validAreaIdInfo.get(i);
			if ( validAreaIdObject.get( "key" ).equals( "ValidAreaId" ))
			{
				validAreaId = validAreaIdObject.get( "value" ).toString();
				break;
			}
		}
		builder.validAreaId(validAreaId);
				
		String ticketTypeShort= "";
		JSONArray ticketTypeShortInfo = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "auxiliaryFields" );
		for ( int i = 0; i < ticketTypeShortInfo.size(); i++)
		{
			JSONObject shortTicketDescriptionObject = (JSONObject)ticketTypeShortInfo.get(i);
			if ( shortTicketDescriptionObject.get( "key" ).equals( "ConsumerCategoryName" ))
			{
				ticketTypeShort = shortTicketDescriptionObject.get( "value" ).toString();
				break;
			}
		}
		builder.icon( icon )
				.consumerCategoryName(ticketTypeShort);

		final String ticketId = ( (JSONObject) passJsonObject.get( "barcode" ) ).get( "message" ).toString();
		String companyIds = extractCompanyIds(passJsonObject);
		// The company string is parsed again here for the list given to the builder; when no entry
		// was found, extractCompanyIds returned an empty string, which this call also rejects, so
		// a missing entry counts two failures and sends two broadcasts.
		ArrayList companyIdArray = parseCompanyIds(companyIds);

		final MibeFenTicket ticket = builder.build(ticketId, companyIdArray);

		// The ticket is built even after failures, but returned only when none were recorded.
		return failureCount == 0 ? ticket : null;
	}

	public ArrayList parseCompanyIds(String companyIds)
	{
		ArrayList ids = new ArrayList();
		// matches() requires the whole string to be digits and commas: "12,345" passes, while "12,
		// 345" or an empty string fails.
		Pattern p = Pattern.compile( "(?<![A-Za-z0-9])[0-9,]+" );
		Matcher m = p.matcher( companyIds );

		if ( !m.matches())
		{
			MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
			failureCount++;
			// On a format mismatch the list is empty and the failure is already counted.
			return ids;
		}

		// String.split drops trailing empty strings, so "12," yields a single ID.
		String[] separateCompanyIds = companyIds.split( "," );
		for ( String id : separateCompanyIds )
		{
			ids.add( id.trim() );
		}
		return ids;
	}

	public String extractCompanyIds(JSONObject passJsonObject)
	{
		JSONArray companyData = (JSONArray)( (JSONObject) passJsonObject.get( "eventTicket" ) ).get( "backFields" );
		for ( int i = 0; i < companyData.size(); i++)
		{
			JSONObject companyIdObject = (JSONObject)companyData.get(i);
			if ( companyIdObject.get( "key" ).equals( "ValidInCompanyIds" ))
			{
				String companyIds = companyIdObject.get( "value" ).toString();
				List<String> ids = parseCompanyIds(companyIds);
				// IDs become integers only for the range check; the raw string, not this list, is
				// returned.
				List<Integer> idList = ids.stream().map(id -> Integer.parseInt(id)).collect(Collectors.toList());

				for (int companyId : idList) {
					// Each ID above 65536 counts one failure: "70000,5" adds one, while 65536
					// itself passes.
					if (companyId>65536)
					{
						MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
						failureCount++;
					}
				}
				return companyIdObject.get( "value" ).toString();
			}
		}

		// No ValidInCompanyIds entry counts a failure and yields an empty string.
		MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context);
		failureCount++;
		return "";
	}

	public File extractEntry( final ZipInputStream zis, final ZipEntry entry ) throws IOException {
		final File outputFile = new File( context.getFilesDir() + "/" + entry.getName() );

		// Reject entries that would be written outside of the files directory.
		if( !outputFile.getCanonicalPath().startsWith( context.getFilesDir().getCanonicalPath() + File.separator ) ) {
			// Adding the separator to the prefix keeps a sibling directory whose name merely
			// starts with the files directory's name from passing.
			throw new IOException();
		}
		final FileOutputStream fos = new FileOutputStream( outputFile );
		int len;
		final byte[] buffer = new byte[1024];
		try {
			// ZipInputStream.read returns -1 at the end of the current entry, so the loop copies
			// exactly this entry and leaves the stream ready for getNextEntry; an existing file of
			// the same name is overwritten.
			while( ( len = zis.read( buffer ) ) > 0 ) {
				fos.write( buffer, 0, len );
				fos.flush();
			}
		} finally {
			fos.close();
		}
		return outputFile;
	}

	public List readPassArchive( final ZipInputStream zis ) throws IOException {
		final List objects = new ArrayList();
		ZipEntry ze;
		// Only an entry named exactly pass.json and entries whose names start with icon are
		// extracted; all others are skipped.
		while( ( ze = zis.getNextEntry() ) != null ) {
			if( ze.getName().equals( "pass.json" ) ) {
				final File outputFile = extractEntry( zis, ze );
				
				String passJson;
				BufferedReader reader = new BufferedReader( new FileReader( outputFile ) );
				StringBuilder stringBuilder = new StringBuilder();
				// Lines are rejoined with the platform line separator, one after the last line
				// too, which does not affect JSON parsing.
				String line; String ls = System.getProperty( "line.separator" );

				try {
					while( ( line = reader.readLine() ) != null ) {
						stringBuilder.append( line );
						stringBuilder.append( ls );
					}

					passJson = stringBuilder.toString();
				} finally {
					reader.close();
				}

				objects.add( passJson );
			}
			if( ze.getName().startsWith( "icon" ) ) {
				final File outputFile = extractEntry( zis, ze );
				// decodeFile returns null for data it cannot decode, so the list can hold nulls,
				// which loadTicket's instanceof checks pass over.
				objects.add( BitmapFactory.decodeFile( outputFile.getAbsolutePath() ) );
			}
		}

		return objects;
	}

	public Object downloadTicket( final String url ) {
		TicketDownloadTask ticketDownloadTask = new TicketDownloadTask();
		try {
			// get() blocks until the download task completes.
			final Object downloadResult = ticketDownloadTask.execute( url ).get();
			// An Integer result is an error code: 429 = download limit exceeded, 600 = device offline.
			if( !( downloadResult instanceof Integer ) )
				return downloadResult;
			else if ( (int) downloadResult == 429 )
			{
				MessageBroadcaster.broadcast( MibeFenError.TICKET_DOWNLOAD_LIMIT_EXCEEDED, context );
			}
			else if ( (int) downloadResult == 600 )
			{
				MessageBroadcaster.broadcast( MibeFenError.DEVICE_OFFLINE, context );
			}
			else
			{
				// Any other integer code is reported as an invalid URL.
				MessageBroadcaster.broadcast( MibeFenError.INVALID_TICKET_URL, context );
			}
		} catch( ExecutionException | InterruptedException e ) {
			// A failed or interrupted task is reported as the device being offline, with the
			// exception message attached.
			MessageBroadcaster.broadcast( MibeFenError.DEVICE_OFFLINE, context, e.getMessage() );
		}
		// Every error path ends in null, which loadTicket treats as nothing to load.
		return null;
	}

	public Optional<String> extractDownloadUrl( final String url ) {
		log.d( "TicketService: " + url );
		final Uri parsedUrl = Uri.parse(url);
		final String ticketDownloadUrl = parsedUrl.getQueryParameter( "ticketDownloadUrl" );
		log.d( "TicketService: " + ticketDownloadUrl );
		// An absent parameter gives an empty Optional, which loadTicket replaces with the original
		// URL.
		return Optional.ofNullable( ticketDownloadUrl );
	}

	public Optional loadTicket( final String url ) {

		// Get url to retreive the ticket from.
		String ticketUrl;
		try {
			ticketUrl = extractDownloadUrl( url ).orElse( url );
			log.d( "TicketService: " + ticketUrl );

			// Download .pkpass file.
			final Object downloadResult = downloadTicket( ticketUrl );
			// downloadTicket has already broadcast its error, so this path returns without the
			// parsing-error broadcast at the end.
			if( downloadResult == null )
				return Optional.empty();

			// Extract strings and final Bitmap from the .pkpass file.
			final ZipInputStream zis = (ZipInputStream) downloadResult;
			final List<Object> passObjects = readPassArchive( zis );

			// If anything was extracted from the .pkpass file:
			if( passObjects.size() > 0 ) {

				// Check detected objects, extract Bitmap and String
				String passString = null;
				Bitmap passBitmap = null;
				// If the archive held several strings or bitmaps, the last of each type wins.
				for( Object object : passObjects ) {
					if( object instanceof String )
						passString = (String) object;
					if( object instanceof Bitmap )
						passBitmap = (Bitmap) object;
				}

				// Use default icon if none was provided by the .pkpass file
				if( passBitmap == null ) {

					// Use Bitmap decoder to get Bitmap from res/drawable/*.
					passBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.app_icon_new );
				}

				// Build new ticket from pass strings and final bitmap.
				zis.close();
				// buildTicket may return null after broadcasting its own errors; that comes back
				// as an empty Optional without reaching the final broadcast.
				final Optional ticket = Optional.ofNullable( passString != null ? buildTicket( passString, passBitmap ) : null );
				// The download is logged whether or not a ticket was built, with null when none
				// was.
				DataLogger.getInstance().logTicketDownload( (MibeFenTicket) ticket.orElse( null ) );

				if( passString != null )
					return ticket;
			}
		} catch( IOException e ) {
			// An IOException, including the one extractEntry throws for an entry outside the files
			// directory, is logged and then falls through to the parsing-error broadcast.
			DataLogger.getInstance().logLoggable( MibeFenError.TICKET_PARSING_ERROR, "Exception appeared while parsing Ticket. Exception is " + e.getMessage() );
		}

		// If nothing usable was extracted from the .pkpass file, broadcast a parsing error.
		MessageBroadcaster.broadcast( MibeFenError.TICKET_PARSING_ERROR, context );
		return Optional.empty();
	}
}
