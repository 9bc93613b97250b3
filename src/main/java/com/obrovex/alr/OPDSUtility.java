/*
 * Fetches OPDS catalog data over HTTP and passes it on: readLib parses a feed into
 * AlReader3GridNet.arrLoaded, getThumb returns a response body as bytes, and downloadBook0 streams
 * a response into a file. All three open their request through connect. connect percent-encodes
 * non-ASCII query characters and applies the proxy and credentials taken from the first entry of
 * AlReader3GridNet.arrHistory. It reconnects itself on 301, 302 and 303, and after a first 401 it
 * retries once with Basic or Digest authorization. Failures leave a message in the static
 * lastError, which each connect call first resets to null. The Digest counter and cookie object
 * are static too, so they are shared by every call.
 */
package com.obrovex.alr;

import android.util.Log;

import com.obrovex.util.APIWrap;
import com.obrovex.util.Base64;
import com.obrovex.util.abs_utilites;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OPDSUtility {

	/**
	 * Lowercase hex digits indexed by nibble value, used only by bytesToHexString.
	 */
	private final static String HEX_LOOKUP = "0123456789abcdef";
	/**
	 * connect derives its mode from its param argument: null gives AUTH_NONE, an empty string
	 * gives AUTH_BASIC, and any other text gives AUTH_DIGEST; AUTH_UNK appears only as a switch
	 * label that does nothing.
	 */
	private final static int AUTH_NONE = 0;
	private final static int AUTH_BASIC = 1;
	private final static int AUTH_DIGEST = 2;
	private final static int AUTH_UNK = 3;


	private static boolean debug_mode = false;
	/**
	 * Incremented before each Digest header is built, so the first nc value sent is 00000001;
	 * being static, it keeps counting across servers and nonces.
	 */
	private static int nonce_client_counter = 0;
	/**
	 * Set lazily by connect; if APIWrap.initCookies throws, a non-null Integer is stored instead,
	 * so initialisation is attempted only once per process.
	 */
	private static Object cookieManager = null;
	
	public static String lastError = null;

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, so the output is twice the
	 * input length; for example 0x3A gives "3a".
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
			sb.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
		}
		return sb.toString();
		
	}
	
	private static boolean keepsCredentials(URL from, String to) {
		try {
			URL u = new URL(to);
			if (!from.getHost().equalsIgnoreCase(u.getHost()))
				return false;
			return !("https".equalsIgnoreCase(from.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol()));
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Entry point for callers: a plain request that may answer a 401 challenge with stored
	 * credentials.
	 */
	private static HttpURLConnection connect(String addr, String param) {
		return connect(addr, param, true);
	}

	/**
	 * Returns an open connection only when the final response code is 200; otherwise it returns
	 * null, usually with lastError set. param is null for a first attempt, empty to send Basic
	 * credentials, or the Digest challenge text to answer.
	 */
	private static HttpURLConnection connect(String addr, String param, boolean sendAuth) {
		
		lastError = null;
		
		int mode = AUTH_NONE;
		if (param != null) {
			if (param.length() == 0)
				mode = AUTH_BASIC;
			else
				mode = AUTH_DIGEST;
		}
		
		// Checked before any URL work, so no connection is attempted while offline.
		if (!AlApp.isNetworkAvailable()) {
			lastError = AlApp.main_resource.getString(R.string.opds_error_nowifi);
			return null;
		}

		URL url_scheme_get = null;

		try {

			// percent-encode non-ASCII characters of the query part as UTF-8
			int idx = addr.indexOf('?');
			// Only the part from '?' onward is rewritten, so the path must already be valid. For
			// 'é' (233): d2 = (233>>6)&0x3F = 3, | 0xC0 = 0xC3; d1 = 233&0x3F = 0x29, | 0x80 =
			// 0xA9; the output is "%c3%a9".
			if (idx != -1) {
				String newstr = addr.substring(idx);
				StringBuilder so = new StringBuilder();
				so.setLength(0);
				char c; 
				boolean save = false;
				for (int i = 0; i < newstr.length(); i++) {
				    c = newstr.charAt(i); 
				    String s;
				    // Chars from 2048 upward need three UTF-8 bytes: the top 4 bits go under the
				    // 0xE0 prefix, then two 6-bit groups each under 0x80.
				    if (c >= 2048) {
				     int d3, d2, d1;
				        d3 = (c >> 12) & 0x0F;
				        d2 = (c >> 6) & 0x3F;
				        d1 = c & 0x3F;
				     
				        d3 |= 0xE0;
				        d2 |= 0x80;
				        d1 |= 0x80;
				     
				        s = String.format("%%%02x%%%02x%%%02x", (Object[]) new Integer[]{d3, d2, d1});
				        save = true;
				    } else
				    	if (c >= 128) {
				    		int d2, d1;
				    		d2 = (c >> 6) & 0x3F;
					        d1 = c & 0x3F;
				     
					        d2 |= 0xC0;
					        d1 |= 0x80;
				        
					        s = String.format("%%%02x%%%02x", (Object[]) new Integer[]{d2, d1});
					        save = true;
				    	} else {
				    		so.append(c);
				    		continue;

				    	}

				    so.append(s);
				}
				
				// The address is replaced only if at least one character was encoded; otherwise
				// the original string is kept as it was.
				if (save)
					addr = addr.substring(0, idx) + so.toString();
				
			}


			url_scheme_get = new URL(addr);
		} catch (MalformedURLException e) {
			lastError = AlApp.main_resource.getString(R.string.opds_error_bad_url);
			e.printStackTrace();
			return null;
		}

		URLConnection uc;

		Proxy pr;
		
		try {
			String[] arr = AlReader3GridNet.arrHistory.get(0).parent.proxy.split("\\:");

			pr = null;

			if (arr.length == 2) { 
				arr[0] = arr[0].trim();
			
				int port = Integer.parseInt(arr[1].trim());
			
				if ((port > 0) && (port < 65536)) {
					if (arr[0].length() > 0) {
						pr = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(arr[0], port));
					}
				}
			} 
		} catch (Exception e) {
			pr = null;
		}

		try {
			if (pr == null) {
				uc = url_scheme_get.openConnection();
			} else {
				uc = url_scheme_get.openConnection(pr);
			}
		} catch (SocketTimeoutException e) {
			lastError = AlApp.main_resource.getString(R.string.opds_error_timeout);
			return null;
		} catch (IOException e) {
			lastError = AlApp.main_resource.getString(R.string.opds_error_open);
			e.printStackTrace();
			return null;
		}

		// A URL whose scheme does not yield an HttpURLConnection returns null without setting
		// lastError.
		if (!(uc instanceof HttpURLConnection))
			return null;

		HttpURLConnection con = (HttpURLConnection) uc;

		switch (mode) {
		// The whole authority string is Base64-encoded as it stands, so it must already hold
		// "user:password"; any exception here returns null.
		case AUTH_BASIC:
			try {
				String user = AlReader3GridNet.arrHistory.get(0).parent.authority;
				if (user != null) {
					String str = new String(Base64.encodeBytes(user.getBytes(), 16));
					con.setRequestProperty("Authorization", "Basic " + str);
				}
			} catch (Exception e) {
				return null;
			}
			break;
		// param holds the challenge after "Digest ", parsed into name/value elements. The
		// authority is split at its first ':', so a password may itself contain colons; without a
		// colon no Authorization header is added.
		case AUTH_DIGEST:
			HeaderElement[] challenge = BasicHeaderValueParser.parseElements(param, null);
			String authorization;
			String user = AlReader3GridNet.arrHistory.get(0).parent.authority; 
			if (user != null) {
				int ix2 = user.indexOf(':');
				if (ix2 != -1) {
					authorization = getDigestAuthorization(con, user.substring(0, ix2), user.substring(ix2 + 1), challenge);
					if (authorization != null) {
						try {
							con.setRequestProperty("Authorization", authorization);
						} catch (Exception e) {
							return null;
						}
					}
				}
			}
			break;
		case AUTH_UNK:
		case AUTH_NONE:
			break;
		}

		// Cookie handling is set up before the first request goes out.
		if (cookieManager == null) {
			try {
				cookieManager = APIWrap.initCookies();
			} catch (Exception e) {
				cookieManager = new Integer(1);
			}
		}

		try {
			con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
		} catch (Exception e) {

		}
		
		// gzip is requested here, so each reader checks Content-Encoding and wraps the stream in a
		// GZIPInputStream when needed.
		con.setRequestProperty("Accept-Encoding", "gzip");
		con.setRequestProperty("User-Agent", "AlReader.Droid");

		con.setInstanceFollowRedirects(true);
		con.setAllowUserInteraction(false);
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		con.setDoInput(true);

		int rc = 0;

		try {

			// getResponseCode sends the request, so every request property must be set before this
			// point.
			rc = con.getResponseCode();

			Log.w("getResponseMessage", con.getResponseMessage());

			// A retry happens only from AUTH_NONE, so a 401 after an authenticated attempt falls
			// through to the auth-failure message below instead of looping.
			if ((rc == 401) && (mode == AUTH_NONE)) {
				Map<String,List<String>> ret = con.getHeaderFields();
				con.disconnect();
				List<String> slist = null;
				// Both spellings of the header key are tried.
				slist = ret.get("WWW-Authenticate");
				if (slist == null)
					slist = ret.get("www-authenticate");
				// All challenge values are joined with spaces, and only the start of the joined
				// text is checked, so the first challenge decides the scheme. For example, "Digest
				// realm=\"r\", nonce=\"n\" " is retried with param "realm=\"r\", nonce=\"n\" ".
				if ((slist != null) && sendAuth) {
					StringBuffer sb = new StringBuffer();
					sb.setLength(0);
					for (int i = 0; i < slist.size(); i++) {
						sb.append(slist.get(i));
						sb.append(' ');
					}
					String str = sb.toString();

					if (str != null) {
						if (str.indexOf("Basic ") == 0)
							return connect(addr, "");
						if (str.indexOf("Digest ") == 0) {
							str = str.substring(7);
							return connect(addr, str);
						}
					}
				}
				lastError = AlApp.main_resource.getString(R.string.opds_error_auth_failure);
				return null;
			} else
				if ((rc == 302) || (rc == 301) || (rc == 303)) {
					// New URL
					String newLocation = con.getHeaderField("Location");
					// The new address is requested without credentials. A 401 there may be
					// answered only if the caller allowed it and keepsCredentials approves the
					// move. Without a Location header, the code falls through to the non-200 error
					// below.
					if (newLocation != null) {
						Log.w("redirect new url", newLocation);
						con.disconnect();

						return connect(newLocation, null, sendAuth && keepsCredentials(url_scheme_get, newLocation));
					}
				}

		} catch (SocketTimeoutException e) {
			if (con != null) {
				con.disconnect();
			}
			lastError = AlApp.main_resource.getString(R.string.opds_error_timeout);
			return null;
		} catch (IOException e) {
			if (con != null) {
				con.disconnect();
			}
			// Any other I/O failure while reading the response sets the generic error string that
			// is also used below.
			lastError = AlApp.main_resource.getString(2131624856);
			return null;
		} catch (Exception e) {
			if (con != null) {
				con.disconnect();
			}
			lastError = AlApp.main_resource.getString(2131624856);
			return null;
		}

		// Any code other than 200 ends here, including 3xx codes not handled above; for codes
		// other than 401 and 402 the number is appended in quotes after the generic message.
		if (rc != 200) {
			if (con != null) {
				con.disconnect();
			}
			
			if (rc == 401) 
				lastError = AlApp.main_resource.getString(R.string.opds_error_auth_failure);
			else
				if (rc == 402) 
					lastError = AlApp.main_resource.getString(2131624857);
				else
					lastError = AlApp.main_resource.getString(2131624856) + " \"" + Integer.toString(rc) + "\"";
			
			return null;
		}

		return con;
	}
	
	/**
	 * Reads the whole body into memory in 1 KB chunks and returns it with one extra byte at the
	 * end. A read exception is treated as the end of data, so a body cut short is returned without
	 * an error.
	 */
	public static byte[] getThumb(String new_addr) {
		
		if (new_addr == null)
			return null;

		HttpURLConnection con = connect(new_addr, null);		
		if (con == null)
			return null;
		
		InputStream is = null;
		try {
			is = con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(2131624852);
			con.disconnect();
			return null;
		}		
		
		try {

			String ce = con.getContentEncoding();
			if ((ce != null) && ("gzip".equalsIgnoreCase(ce) == true)) {
				is = new GZIPInputStream(is);
			}
		} catch (Exception e) {
		}
				
		// Each ThumbStorage keeps one chunk buffer and the count of valid bytes in it, because a
		// read may fill less than 1024.
		ArrayList<ThumbStorage> tmp = new ArrayList<ThumbStorage>();
		tmp.clear();
		int len_read = 0;

		do {
			byte[] lb = new byte[1024];
			try {
				len_read = is.read(lb);
			} catch (IOException e) {
				e.printStackTrace();
				len_read = 0;
			}
			
			if (len_read > 0) {
				ThumbStorage h = new ThumbStorage();
				h.sz = len_read;
				h.data = lb;
				tmp.add(h);
			}
														
		} while (len_read > 0);
		
		// The total is computed first so the result is allocated once; reads of 1024, 1024 and 300
		// bytes give inSize 2348 and an array of 2349.
		int inSize = 0;
		for (ThumbStorage h : tmp) {
			inSize += h.sz;
		}
		
		// one extra trailing byte 0xD9 after the data
		byte [] ret = new byte[inSize + 1];
		ret[inSize] = (byte)-39;
		
		int begin = 0;
		for (ThumbStorage h : tmp) {
			System.arraycopy(h.data, 0, ret, begin, h.sz);
			begin += h.sz; 			
		}
		
		con.disconnect();
	
		return ret;
	}	

	/**
	 * Builds an HTTP Digest Authorization value. HA1 = MD5(username:realm:password) and HA2 =
	 * MD5("GET:" + path and query), with ":" + MD5 of the empty body appended for auth-int.
	 * The response hashes HA1:nonce:HA2, or, with a qop,
	 * HA1:nonce:nc:cnonce:qop:HA2.
	 */
	private static String getDigestAuthorization(HttpURLConnection con, String username, 
			String password, HeaderElement [] challenge) {

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		// 0 - no qop, 1 - qop "auth", 2 - qop "auth-int"
		int add = 0;
		// nc is sent as 8 hex digits padded with zeros; a counter value of 26 gives "0000001a".
		String ndCount = Integer.toHexString(++nonce_client_counter);

		while (ndCount.length() < 8) {
			ndCount = "0" + ndCount;
		}

		String realm = null;
		String nonce = null;
		String qop = null;

		// Only realm, nonce and qop are taken from the challenge. A qop of exactly "auth", or a
		// list containing "auth," such as "auth,auth-int", selects auth. Exactly "auth-int"
		// selects auth-int. Any other value leaves the response without qop.
		for (int i = 0; i < challenge.length; i++) {	
			HeaderElement hm = challenge[i];
			String name = hm.getName();
			if (("realm".contentEquals(name))) {
				realm = hm.getValue();
			} else if (("nonce".contentEquals(name))) {
				nonce = hm.getValue();
			} else if (("qop".contentEquals(name))) {
				qop = hm.getValue();
				if (qop != null) { 
					if (qop.equalsIgnoreCase("auth") || qop.contains("auth,")) {
						add = 1;
					} else if (qop.equalsIgnoreCase("auth-int")) {
						add = 2;
					}
				}
			}	
		}

		String ha1;

		byte[] b = new byte[16];
		SecureRandom sr = null;
		String cnonce = null;

		// The client nonce is 16 random bytes, giving 32 hex characters.
		try {
			sr = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		sr.nextBytes(b);
		cnonce = bytesToHexString(b);

		String a1 = null;
		String ha2 = null;
		byte[] b1 = null;

		try {
			md.reset();
			md.update((username + ":" + realm + ":" + password).getBytes("ISO-8859-1"));
			b1 = md.digest();
			ha1 = bytesToHexString(b1);
			md.reset();
			switch (add) {
			case 0:
				a1 = "GET:" + con.getURL().getFile();
				break;
			case 1:
				a1 = "GET:" + con.getURL().getFile();
				break;
			case 2:
				// md was just reset, so md.digest() here returns the MD5 of no input, which is the
				// hash of the empty request body.
				a1 = "GET:" + con.getURL().getFile() + ':' + bytesToHexString(md.digest());
				break;
			}
			md.update(a1.getBytes("ISO-8859-1"));
			b1 = md.digest();
			ha2 = bytesToHexString(b1);
			md.reset();

			switch (add) {
			case 0:
				a1 = ha1 + ':' + nonce + ':' + ha2;
				break;
			case 1:
				a1 = ha1 + ':' + nonce + ':' + ndCount+ ':' + cnonce + ':' + "auth" + ':' + ha2;
				break;
			case 2:
				a1 = ha1 + ':' + nonce + ':' + ndCount+ ':' + cnonce + ':' + "auth-int" + ':' + ha2;
				break;
			}
			md.update(a1.getBytes("ISO-8859-1"));
			b1 = md.digest();
			a1 = bytesToHexString(b1);		
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		StringBuilder authorization = new StringBuilder(256);
		authorization.append("Digest ");
		authorization.append("username=\"");
		authorization.append(username);
		authorization.append("\",");
		authorization.append("realm=\"");
		authorization.append(realm);
		authorization.append("\",");
		authorization.append("nonce=\"");
		authorization.append(nonce);
		authorization.append("\",");	
		authorization.append("uri=\"");
		// The uri field uses the same getFile() value that was hashed into HA2, so the two must
		// stay in step.
		authorization.append(con.getURL().getFile());
		authorization.append("\",");	
		// cnonce, qop and nc are written only when a qop was selected, matching the fields that
		// went into the response hash.
		if (add > 0) {
			authorization.append("cnonce=\"");
			authorization.append(cnonce);
			authorization.append("\",");
			authorization.append("qop=");
			authorization.append(add == 1 ? "auth" : "auth-int");
			authorization.append(",");
			authorization.append("nc=");
			authorization.append(ndCount);
			authorization.append(",");
		}		
		authorization.append("response=\"");
		authorization.append(a1);
		authorization.append("\"");	
		return authorization.toString();
	}

	
	/**
	 * Loads the feed for the last history entry. It returns false only when the address is missing
	 * or the connection or stream cannot be opened. Parse exceptions are printed, and it still
	 * returns true with whatever NETXMLReader had added.
	 */
	public static boolean readLib() {
		HttpURLConnection con;

		AlReader3GridNet.arrLoaded.clear();

		OneHistoryLibrary ohl = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 1);
				
		String old_addr = null;
		// With more than two history entries and a previous entry at the same logicalLevel, an
		// extra entry pointing back to the previous address is placed first in arrLoaded.
		if (AlReader3GridNet.arrHistory.size() > 2) {
			OneHistoryLibrary ohl_old = AlReader3GridNet.arrHistory.get(AlReader3GridNet.arrHistory.size() - 2);
			if (ohl_old.logicalLevel ==  ohl.logicalLevel) {
				old_addr = ohl_old.parent.main_addres;
			}
		}
		String new_addr = ohl.parent.main_addres;
		if (new_addr == null)
			return false;

		con = connect(new_addr, null);		
		if (con == null)
			return false;
		InputStream is = null;
		try {
			is = con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(2131624852);
			con.disconnect();
			return false;
		}		
		try {

			String ce = con.getContentEncoding();
			if ((ce != null) && ("gzip".equalsIgnoreCase(ce) == true)) {
				is = new GZIPInputStream(is);
			}
		} catch (Exception e) {
		}

		InputStream is_dump = null;
		
		// In debug mode the response is first copied to a file named after the history size, and
		// that file is parsed instead of the network stream.
		if (debug_mode) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream("/sdcard/AlReader/1_" + Integer.toString(AlReader3GridNet.arrHistory.size()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			int len_read = 0;
			do {
				byte[] lb = new byte[1024];
				try {
					len_read = is.read(lb);
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (len_read > 0) {
					try {
						fos.write(lb, 0, len_read);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			} while (len_read > 0);
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				is_dump = new FileInputStream ("/sdcard/AlReader/1_" + Integer.toString(AlReader3GridNet.arrHistory.size()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} 

		NETXMLReader xmlExpatHandler = new NETXMLReader(ohl);

		try {	

			if (old_addr != null) {
				OneLibraries tmp_ol = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.fb2_deb_up), ohl.parent, 
						null, AlApp.main_resource.getString(R.string.library_file), null, null);
				OneLibraries.AddOPDSLinkSpecial(tmp_ol, old_addr, 5);
				OneLibraries.verifyLink(tmp_ol);
				AlReader3GridNet.arrLoaded.add(tmp_ol);
			}	

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(debug_mode ? is_dump : is, null);

			int eventType = xpp.getEventType();

			// Events are passed to NETXMLReader in order. An XmlPullParserException from next only
			// stops the loop, so endDocument still runs on the partial feed.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {
					break;
				}
				case XmlPullParser.START_TAG: {	
					xmlExpatHandler.startTag(xpp);
					break;
				}
				case XmlPullParser.END_TAG: {
					xmlExpatHandler.endTag(xpp);
					break;
				}
				case XmlPullParser.TEXT: {
					xmlExpatHandler.characters(xpp);
					break;
				}
				}
				try {
					eventType = xpp.next();
				} catch (XmlPullParserException e) {
					break;
				}
			}
			xmlExpatHandler.endDocument();
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// The stream is closed before disconnecting; the copy file is also closed when debug mode
		// opened it.
		try {
			is.close();
			if (is_dump != null)
				is_dump.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		con.disconnect();

		return true;

	}

	
	/**
	 * Streams the response into fn in 1 KB chunks and reports the running size through procHandler
	 * after each chunk. A name of ":" returns true without any request. A read failure returns
	 * false without setting lastError.
	 */
	public static boolean downloadBook0(final String new_addr, final String fn, Task procHandler) {
	
		if (fn.contentEquals(":"))
			return true;

		HttpURLConnection con = connect(new_addr, null);		
		if (con == null)
			return false;
		InputStream is = null;
		try {
			is = con.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(2131624852);
			con.disconnect();
			return false;
		}		
		// Progress text shows the file name first, before any bytes arrive; later updates add the
		// formatted running total.
		procHandler.updText("\r\n" + fn +"\r\n\r\n");
		
		try {
			String ce = con.getContentEncoding();
			if ((ce != null) && ("gzip".equalsIgnoreCase(ce) == true)) {
				is = new GZIPInputStream(is);
			}
		} catch (Exception e) {
		}		
		
		FileOutputStream fosnext = null;
		int len_read = 0;
		int sz_total = 0;
		
		try {
			// If the file cannot be created, the connection is closed and a write error is
			// reported before any data is read.
			fosnext = new FileOutputStream(fn);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.opds_error_write);
			con.disconnect();
			return false;
		}

		do {
			byte[] lb = new byte[1024];
			try {
				len_read = is.read(lb);
			} catch (IOException e) {
				e.printStackTrace();
				con.disconnect();
				try {
					fosnext.close();
					con.disconnect();
				} catch (IOException e1) {
				}		
				return false;
			}

			if (len_read > 0) {
				try {
					fosnext.write(lb, 0, len_read);
					sz_total += len_read;
					procHandler.updText("\r\n" + fn + "\r\n" +abs_utilites.correctFileSize(sz_total) + "\r\n");
				} catch (IOException e) {
					lastError = AlApp.main_resource.getString(R.string.opds_error_write);
					e.printStackTrace();
					try {
						fosnext.close();
						con.disconnect();
					} catch (IOException e1) {
					}		
					return false;
				}
			}			
		} while (len_read > 0);
		// A failure while closing the file still counts as a write error, because buffered data
		// may not have reached the file.
		try {
			fosnext.close();
		} catch (IOException e) {
			e.printStackTrace();
			lastError = AlApp.main_resource.getString(R.string.opds_error_write);
			con.disconnect();
			return false;
		}		

		con.disconnect();		
		
		return true;
				
	}

}
