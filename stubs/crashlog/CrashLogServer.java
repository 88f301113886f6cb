package crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the game's crash-log server (not here): takes the multipart upload at
 * /api/log.jsp, saves each android_dump part up to the closing boundary under its file name in a
 * folder, the fields before it beside it in "name.txt", and answers 1 when it saved a dump, 0
 * otherwise.
 * Start: java -cp target/classes crashlog.CrashLogServer PORT FOLDER
 */
public class CrashLogServer {
	public static void main(String[] args) throws IOException {
		create(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("crash-log server on port " + args[0] + ", saving to " + args[1]);
	}

	/** A server on 127.0.0.1 (port 0: any free port), not started yet. */
	public static HttpServer create(int port, final File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/log.jsp", exchange -> {
			String answer = save(exchange, folder) ? "1" : "0";
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return server;
	}

	private static boolean save(HttpExchange exchange, File folder) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (at < 0) {
			return false;
		}
		byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		StringBuilder fields = new StringBuilder();
		int dumps = 0;
		int start = indexOf(all, delimiter, 0);
		// "--" after the boundary closes the body.
		while (start >= 0 && start + delimiter.length < all.length && all[start + delimiter.length] != '-') {
			int partStart = start + delimiter.length + 2;
			int end = indexOf(all, delimiter, partStart);
			int headersEnd = end < 0 ? -1 : indexOf(all, "\r\n\r\n".getBytes(), partStart);
			if (headersEnd < 0 || headersEnd > end) {
				break;
			}
			String headers = new String(all, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(all, headersEnd + 4, end);
			String name = param(headers, "name");
			if ("android_dump".equals(name)) {
				String dumpName = new File(String.valueOf(param(headers, "filename"))).getName();
				Files.write(new File(folder, dumpName).toPath(), content);
				Files.write(new File(folder, dumpName + ".txt").toPath(),
						fields.toString().getBytes(StandardCharsets.UTF_8));
				System.out.println("crash log saved: " + dumpName);
				fields.setLength(0);
				dumps++;
			} else {
				fields.append(name).append('=').append(new String(content, StandardCharsets.UTF_8))
						.append('\n');
			}
			start = end;
		}
		return dumps > 0;
	}

	private static String param(String headers, String key) {
		int at = headers.indexOf(" " + key + "=\"");
		if (at < 0) {
			return null;
		}
		at += key.length() + 3;
		return headers.substring(at, headers.indexOf('"', at));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
