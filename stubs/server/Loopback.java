// Part of the stand-in servers in this package (OpdsServer for the OPDS catalogues, SyncServer for
// the reading-position sync server, both out of reach here): a small HTTP/1.1 server on the loopback
// address, one request per connection. It writes header names as given (as real servers do:
// OPDSUtility looks "WWW-Authenticate" up by its exact spelling), reads a query string, sends a
// reply and logs each request.
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

class Loopback {

	interface Handler {
		void handle(Exchange ex) throws IOException;
	}

	/** One request: its method, raw path and raw query (null when none), and the reply's headers. */
	static class Exchange {
		String method;
		String path;
		String query;
		int localPort;
		final Map<String, String> requestHeaders = new HashMap<String, String>();
		final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
		OutputStream out;
		boolean sent = false;

		String header(String name) {
			return requestHeaders.get(name.toLowerCase(Locale.ROOT));
		}
	}

	/**
	 * Serves on the port given (0: a free one) until the socket returned is closed; its local port
	 * is the one served.
	 */
	static ServerSocket start(int port, final Handler handler) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final ExecutorService pool = Executors.newCachedThreadPool();
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						pool.execute(new Runnable() {
							public void run() {
								serve(s, handler);
							}
						});
					} catch (IOException e) {
						if (!ss.isClosed())
							e.printStackTrace();
					}
				}
				pool.shutdown();
			}
		});
		t.start();
		return ss;
	}

	private static void serve(Socket s, Handler handler) {
		Exchange ex = new Exchange();
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			ex.out = s.getOutputStream();
			ex.localPort = s.getLocalPort();
			String line = readLine(in);
			String[] req = line == null ? new String[0] : line.split(" ");
			if (req.length != 3 || !req[1].startsWith("/")) {
				ex.method = "?";
				ex.path = line;
				sendText(ex, 400, "bad request line");
				return;
			}
			ex.method = req[0];
			int q = req[1].indexOf('?');
			ex.path = q < 0 ? req[1] : req[1].substring(0, q);
			ex.query = q < 0 ? null : req[1].substring(q + 1);
			while ((line = readLine(in)) != null && line.length() > 0) {
				int k = line.indexOf(':');
				if (k > 0)
					ex.requestHeaders.put(line.substring(0, k).trim().toLowerCase(Locale.ROOT), line.substring(k + 1).trim());
			}
			// a request body is not used; it is read past
			String len = ex.header("Content-Length");
			if (len != null)
				for (long n = Long.parseLong(len.trim()); n > 0 && in.read() >= 0; n--)
					;
			handler.handle(ex);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (!ex.sent)
					sendText(ex, 500, "server error: " + e);
			} catch (IOException e1) {
			}
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** A line ending in CRLF (or LF), in ISO-8859-1; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * "a=1&b=x+y%21" gives {a=1, b=x y!}; a name without '=' gets "". A bad escape throws
	 * IllegalArgumentException.
	 */
	static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> res = new HashMap<String, String>();
		if (raw == null || raw.length() == 0)
			return res;
		for (String pair : raw.split("&")) {
			int k = pair.indexOf('=');
			if (k < 0)
				res.put(URLDecoder.decode(pair, "UTF-8"), "");
			else
				res.put(URLDecoder.decode(pair.substring(0, k), "UTF-8"), URLDecoder.decode(pair.substring(k + 1), "UTF-8"));
		}
		return res;
	}

	/**
	 * The body is gzipped when the client accepts gzip and gzip is true. A null body sends none.
	 */
	static void send(Exchange ex, int code, String type, byte[] body, boolean gzip) throws IOException {
		String ae = ex.header("Accept-Encoding");
		if (body != null && gzip && ae != null && ae.toLowerCase(Locale.ROOT).contains("gzip")) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			GZIPOutputStream go = new GZIPOutputStream(bo);
			go.write(body);
			go.close();
			body = bo.toByteArray();
			ex.responseHeaders.put("Content-Encoding", "gzip");
		}
		if (type != null)
			ex.responseHeaders.put("Content-Type", type);
		ex.responseHeaders.put("Content-Length", Integer.toString(body == null ? 0 : body.length));
		ex.responseHeaders.put("Connection", "close");

		StringBuilder h = new StringBuilder();
		h.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
		for (Map.Entry<String, String> e : ex.responseHeaders.entrySet())
			h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		h.append("\r\n");
		ex.sent = true;
		ex.out.write(h.toString().getBytes("UTF-8"));
		if (body != null && !"HEAD".equals(ex.method))
			ex.out.write(body);
		ex.out.flush();
		System.out.println(ex.method + " " + ex.path + (ex.query == null ? "" : "?" + ex.query) + " -> " + code
				+ (body == null ? "" : " (" + body.length + " bytes)"));
	}

	static void sendText(Exchange ex, int code, String text) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"), false);
	}

	private static String reason(int code) {
		switch (code) {
			case 200: return "OK";
			case 302: return "Found";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 404: return "Not Found";
			default: return "Internal Server Error";
		}
	}
}
