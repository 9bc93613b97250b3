// Stand-in for the reading-position sync server, which is out of reach here. AlApp.writeSyncPos puts
// and AlApp.readSyncNet gets a book's position at
//   http://sync.example/aldb/index2.php?o=put&u=USER&p=null&n=BOOK&a=APP&v=!DEVICE!POSITION
//   http://sync.example/aldb/index2.php?o=get&u=USER&p=null&n=BOOK&a=APP
// (POST, no body). This server keeps, per user and book, the value last put, in one properties file
// per user in the folder given, so the positions outlive a restart. A get answers "1" and the value
// ("1!DEVICE!POSITION", which syncPosStruct.scanNet reads), or "value not found"; a put answers "1".
// The password (the program sends "null") and the application name are not checked.
//
// Usage: java -cp CLASSES server.SyncServer PORT FOLDER
// The program's address names the host sync.example on port 80: start this server on port 80 and
// run the program's JVM with -Djdk.net.hosts.file=FILE, FILE holding the line "127.0.0.1 sync.example".
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

public class SyncServer implements Loopback.Handler {

	final File folder;

	SyncServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: SyncServer PORT FOLDER");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]).getAbsoluteFile();
		if (!folder.isDirectory() && !folder.mkdirs()) {
			System.err.println("can't make the folder " + folder);
			System.exit(2);
		}
		start(port, folder);
		System.out.println("position sync at http://127.0.0.1:" + port + "/aldb/index2.php, positions kept in " + folder);
	}

	/** Serves on the loopback port given until the socket returned is closed. */
	public static ServerSocket start(int port, File folder) throws IOException {
		return Loopback.start(port, new SyncServer(folder));
	}

	@Override
	public void handle(Loopback.Exchange ex) throws IOException {
		try {
			if (!ex.path.equals("/aldb/index2.php")) {
				Loopback.sendText(ex, 404, "not found");
				return;
			}
			Map<String, String> q = Loopback.parseQuery(ex.query);
			String op = q.get("o");
			String user = q.get("u");
			String book = q.get("n");
			if (user == null || book == null || book.length() == 0) {
				Loopback.sendText(ex, 400, "user or book missing");
			} else if ("get".equals(op)) {
				String v = load(user).getProperty(book);
				Loopback.sendText(ex, 200, v == null ? "value not found" : "1" + v);
			} else if ("put".equals(op)) {
				String v = q.get("v");
				if (v == null || v.length() == 0) {
					Loopback.sendText(ex, 400, "value missing");
					return;
				}
				synchronized (this) {
					Properties p = load(user);
					p.setProperty(book, v);
					OutputStream os = new FileOutputStream(fileOf(user));
					try {
						p.store(os, "positions of " + user);
					} finally {
						os.close();
					}
				}
				Loopback.sendText(ex, 200, "1");
			} else {
				Loopback.sendText(ex, 400, "unknown request " + op);
			}
		} catch (IllegalArgumentException e) {
			Loopback.sendText(ex, 400, "bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Loopback.sendText(ex, 500, "server error: " + e);
		}
	}

	/** The file name holds the user name %-encoded, so every name stays inside the folder. */
	private File fileOf(String user) throws IOException {
		return new File(folder, "user-" + URLEncoder.encode(user, "UTF-8").replace(".", "%2E") + ".properties");
	}

	private synchronized Properties load(String user) throws IOException {
		Properties p = new Properties();
		File f = fileOf(user);
		if (f.exists()) {
			InputStream is = new FileInputStream(f);
			try {
				p.load(is);
			} finally {
				is.close();
			}
		}
		return p;
	}
}
