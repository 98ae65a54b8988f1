/*
 * Unlike a full HTTP server, it sets no Content-Type, ETag or Last-Modified header, reads no
 * conditional or If-Range header, and takes a single byte range per request. Only plain HTTP goes
 * through the proxy that start() sets; HTTPS requests do not come here.
 */
package com.prirotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stands in for the game's servers, which can't be had here: the update/patch/notice/log HTTP
 * server and the push server that configs.xml and patchConf.xml name. They are plain servers
 * working on files; nothing in them knows the game.
 *
 * HTTP on 127.0.0.1:18080 (com.sun.net.httpserver):
 * - GET/HEAD serve the data files: path P is looked up as target/standin/data/http/P (what a test
 *   put there) and then stubs/data/http/P. "Range: bytes=a-b" (or "a-", "-n") answers 206 with that
 *   part and Content-Range (416 past the end); a missing file or a folder answers 404.
 * - POST to any path stores the body (an upload's whole multipart body) and answers the status it
 *   gave, 200, with the body "200".
 * - start() also makes this server the JVM's plain-HTTP proxy (http.proxyHost; 127.* stays direct),
 *   so a request the code makes to a fixed outside host comes here instead of leaving the machine.
 *   Of those it answers the IP-location look-ups the code makes (/cityjson, /service/getIpInfo.php):
 *   a loopback or private address is "内网IP", as those services answer; anything else is 404.
 *
 * Push on 127.0.0.1:18090 (AlarmAction's frames): reads byte 174, byte 1, a 4-byte length, that
 * many payload bytes and byte 175, stores the payload, and answers, in one write, a 4-byte length and
 * the records of push/reply.txt (target/standin/data first, then stubs/data): one JSON record a
 * line, sent pipe-separated. Keep the records ASCII (JSON's backslash-u escapes for other
 * characters): AlarmAction decodes them with the platform charset.
 *
 * For tests:
 * - received(path): the bodies stored for an HTTP path (e.g. "/log/action") or for "push", oldest
 *   first. They are kept as files, target/standin/received/http/PATH/NNNNNN and .../push/NNNNNN.
 * - put(dataPath, text): serve other data, e.g. put("http/update/1.0/101/1.0.0/NewVersion.conf",
 *   "name=1.0.1;code=2;http://127.0.0.1:18080/apk/hunter_1.0.1.apk#635") or
 *   put("push/reply.txt", records). The file goes to target/standin/data/ and hides the one in
 *   stubs/data/.
 * - reset(): forgets what tests put and what was received (a test that puts data resets when done).
 * The first start() in a JVM resets too. All state is on disk, so a copy of this class in another
 * class loader finds the ports taken, leaves them to the running servers and reads the same files.
 */
public final class StandInServers {

	public static final int HTTP_PORT = 18080;
	public static final int PUSH_PORT = 18090;

	private static final File DATA = new File("stubs/data");
	private static final File STATE = new File("target/standin");
	private static final File PUT = new File(STATE, "data");
	private static final File RECEIVED = new File(STATE, "received");

	private static boolean started;

	private StandInServers() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(HTTP_PORT));
		InetAddress local = InetAddress.getLoopbackAddress();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 50);
			reset();
			ServerSocket push = new ServerSocket(PUSH_PORT, 50, local);
			http.createContext("/", StandInServers::answerHttp);
			http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "standin-http")));
			// Started from a daemon thread, its dispatcher thread is a daemon too and keeps no JVM alive.
			Thread starter = daemon(http::start, "standin-start");
			starter.start();
			starter.join();
			daemon(() -> acceptPush(push), "standin-push").start();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		} catch (BindException e) {
			System.out.println("[standin] ports taken, the running stand-in servers answer: " + e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void reset() {
		delete(PUT);
		delete(RECEIVED);
	}

	public static synchronized void put(String dataPath, String text) {
		File file = new File(PUT, dataPath);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized List<String> received(String path) {
		File[] files = receivedDir(path).listFiles();
		List<String> bodies = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				try {
					bodies.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return bodies;
	}

	private static File receivedDir(String path) {
		return path.equals("push") ? new File(RECEIVED, "push") : new File(RECEIVED, "http/" + path);
	}

	private static synchronized void store(String path, byte[] body) throws IOException {
		File dir = receivedDir(path);
		dir.mkdirs();
		String[] names = dir.list();
		Files.write(new File(dir, String.format("%06d", names == null ? 1 : names.length + 1)).toPath(), body);
	}

	/** The file a test put there, else the one in stubs/data, else null. */
	private static File data(String dataPath) {
		if (dataPath.contains("..")) {
			return null;
		}
		File put = new File(PUT, dataPath);
		File file = put.exists() ? put : new File(DATA, dataPath);
		return file.isFile() ? file : null;
	}

	private static void answerHttp(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String method = exchange.getRequestMethod();
			if (uri.getHost() != null && !uri.getHost().equals("127.0.0.1") && !uri.getHost().equals("localhost")) {
				answerOutside(exchange, uri);
			} else if (method.equals("POST")) {
				store(uri.getPath(), readAll(exchange.getRequestBody()));
				// Every POST gets 200 whatever its path or body, so a rejection or server error is
				// never answered.
				send(exchange, 200, "200".getBytes(StandardCharsets.UTF_8));
			} else {
				File file = data("http" + uri.getPath());
				if (file == null) {
					send(exchange, 404, "404".getBytes(StandardCharsets.UTF_8));
				} else {
					answerFile(exchange, Files.readAllBytes(file.toPath()), method.equals("HEAD"));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void answerFile(HttpExchange exchange, byte[] content, boolean head) throws IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		int length = content.length;
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			sendBody(exchange, 200, content, head);
			return;
		}
		String[] bounds = range.substring(6).split("-", 2);
		int from;
		int to = length - 1;
		if (bounds[0].trim().isEmpty()) {
			from = Math.max(0, length - Integer.parseInt(bounds[1].trim()));
		} else {
			from = Integer.parseInt(bounds[0].trim());
			if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
				to = Math.min(to, Integer.parseInt(bounds[1].trim()));
			}
		}
		if (from >= length || from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
			send(exchange, 416, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		sendBody(exchange, 206, Arrays.copyOfRange(content, from, to + 1), head);
	}

	/** The IP-location services the code asks by their public names (it reaches them through the proxy). */
	private static void answerOutside(HttpExchange exchange, URI uri) throws IOException {
		String answer;
		if (uri.getPath().equals("/cityjson")) {
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			// A client reaches this path through the loopback proxy, so the remote address is a
			// loopback one and the answer always reports "内网IP", where the real service would see
			// the machine's public address; cid is always "00".
			answer = "var returnCitySN = {\"cip\": \"" + ip + "\", \"cid\": \"00\", \"cname\": \"" + city(ip) + "\"};";
		} else if (uri.getPath().equals("/service/getIpInfo.php")) {
			String query = uri.getQuery() == null ? "" : uri.getQuery();
			String ip = query.startsWith("ip=") ? query.substring(3) : "";
			answer = ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")
					? "{\"code\":0,\"data\":{\"ip\":\"" + ip + "\",\"city\":\"" + city(ip) + "\"}}"
					: "{\"code\":1,\"data\":\"invalid ip\"}";
		} else {
			send(exchange, 404, "404".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static String city(String ip) throws IOException {
		InetAddress address = InetAddress.getByName(ip);
		// A public address always gets the fixed city "XX", never a real location.
		return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
				? "内网IP" : "XX";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		sendBody(exchange, status, body, false);
	}

	private static void sendBody(HttpExchange exchange, int status, byte[] body, boolean head) throws IOException {
		if (head) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void acceptPush(ServerSocket server) {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon(() -> answerPush(socket), "standin-push-conn").start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void answerPush(Socket socket) {
		try (Socket s = socket) {
			s.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			if (in.readUnsignedByte() != 174 || in.readUnsignedByte() != 1) {
				return;
			}
			byte[] payload = new byte[in.readInt()];
			in.readFully(payload);
			if (in.readUnsignedByte() != 175) {
				return;
			}
			store("push", payload);
			File file = data("push/reply.txt");
			String reply = "";
			if (file != null) {
				List<String> records = new ArrayList<>();
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (!line.trim().isEmpty()) {
						records.add(line.trim());
					}
				}
				reply = String.join("|", records);
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(frame);
			out.writeInt(bytes.length);
			out.write(bytes);
			s.getOutputStream().write(frame.toByteArray());
			s.getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}

	private static void delete(File dir) {
		if (!dir.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
