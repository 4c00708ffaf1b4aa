package com.valbeza.Convert;

import com.valbeza.net.PingHost;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Sends application events to the Convert event service.
 */
public class ConvertAPI {
	
	/*
	 * Predefined events.
	 */

	public static final String InstalledEvent = "install";
	public static final String UninstalledEvent = "uninstall";
	public static final String UpdatedEvent = "update";
	public static final String StartedAppEvent = "start";
	public static final String StoppedAppEvent = "stop";
	public static final String SaleEvent = "sale";
	
	/**
	 * Used in place of any value that cannot be obtained, so the service receives "unknown" for
	 * that parameter.
	 */
	private static final String Unknown = "unknown";

	/**
	 * Expects app name, website and event as the first three arguments. With fewer, an index
	 * exception is caught and printed, and nothing is sent.
	 */
	public static void main(String[] args) {
		try {
			String appName = args[0];
			String website = args[1];
			String event = args[2];
			ConvertAPI api = new ConvertAPI();
			api.sendEvent(appName, website, event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * appName: Java application name
	 * website: the application's website
	 * 	We can extract the domain from the url.
	 * event: install, uninstall, update, start, stop,
	 *
	 * Returns true if completed successfully.
	 */
	public boolean sendEvent(String appName, String website, String event) {
		// Never throws: any failure building the URL or contacting the host yields false.
		boolean completedOk;
		try {
			String domain = getDomain(website);
			StringBuffer urlString = new StringBuffer("http://events.example/convert/event");
			urlString.append("?");
			// Each value is URL-encoded so that spaces, "&" or "=" inside it cannot split or shift
			// the query parameters.
			urlString.append("app=" + URLEncoder.encode(appName));
			urlString.append("&");
			urlString.append("domain=" + URLEncoder.encode(domain));
			urlString.append("&");
			urlString.append("event=" + URLEncoder.encode(event));
			urlString.append("&");
			// Finding the local address opens a connection to the event host before the event is
			// sent. If that fails the value is "unknown" and the send still goes ahead.
			urlString.append("ip=" + URLEncoder.encode(getLocalIpAddress()));
			urlString.append("&");
			urlString.append("when=" + URLEncoder.encode(getDateTime()));
			PingHost pingHost = new PingHost(urlString.toString());
			completedOk = pingHost.isOk();
		} catch (Exception any) {
			completedOk = false;
		}
		return completedOk;
	}

	/*
	 * Returns the domain from a url,
	 * or "unknown" if we can't get the domain.
	 */
	private String getDomain(String website) {
		String domain;
		domain = getHost(website);
		// A null or unparsable website gives null here, which is reported as "unknown".
		if (domain == null)
			domain = Unknown;
		return domain;
	}

	/**
	 * Returns null instead of throwing when the URL cannot be parsed.
	 */
	private String getHost(String website) {
		String domain = null;
		try {
			URL url = new URL(website);
			domain = url.getHost();
		} catch (Exception ignore) {
		}
		return domain;
	}
	
	/*
	 * Returns a date as a string in the format:
	 * 	yyyy-MM-dd HH:mm:ss.SSS
	 * Date and time are always from GMT.
	 * Time is in 24 hour format.
	 * Month, day, hour, minute and second all have two digits.
	 */
	private String getDateTime() {
		String now;
		try {
			TimeZone gmtTz = TimeZone.getTimeZone("GMT");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// GMT makes the stamp independent of the machine's own time zone.
			format.setTimeZone(gmtTz);
			StringBuffer dateTime = new StringBuffer(format.format(new Date()));
			now = dateTime.toString();
		} catch (Exception any) {
			now = Unknown;
		}
		return now;
	}

	/*
	 * Returns the local IP address used to reach the event host, if it can.
	 */
	private String getLocalIpAddress() {
		String ipAddr;
		try {
			// Connecting binds the socket to the local interface that routes to the event host, so
			// getLocalAddress reports that address.
			Socket socket = new Socket("events.example", 80);
			InetAddress local = socket.getLocalAddress();
			socket.close();
			byte[] addrBytes = local.getAddress();
			// Only bytes 0 to 3 are read, giving dotted IPv4 form. Any exception gives "unknown".
			ipAddr = new StringBuffer(
					ipByteString(addrBytes, 0) + "." +
					ipByteString(addrBytes, 1) + "." +
					ipByteString(addrBytes, 2) + "." +
					ipByteString(addrBytes, 3)
					).toString();
		} catch (Exception any) {
			ipAddr = Unknown;
		}
		return ipAddr;
	}

	private String ipByteString(byte[] bytes, int index) {
		int thisByte;
		// Java bytes are signed, so values above 127 arrive negative. Adding 256 restores the 0 to
		// 255 range, e.g. -64 becomes 192.
		thisByte = bytes[index];
		if (thisByte < 0)
			thisByte += 256;
		return String.valueOf(thisByte);
	}
}
