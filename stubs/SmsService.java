/*
 * Stand-in for the web service http://www.service.example/sp/sms_mobile.php, which can't be had here.
 * The real service mailed each SMS to the operator's mail gateway; this one appends that mail, and each
 * request for a new operator, to an outbox file, and answers the update check from its latest version.
 *
 * Run: java stubs/SmsService.java <port> <latest version> <outbox file>
 * It listens on 127.0.0.1; the emulator reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class SmsService {
	static String latest;
	static Path outbox;

	public static void main(String[] args) throws IOException {
		latest = args[1];
		outbox = Path.of(args[2]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/sp/sms_mobile.php", SmsService::handle);
		server.start();
		System.out.println("SmsService on 127.0.0.1:" + args[0] + ", latest version " + latest + ", outbox " + outbox);
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> f = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String id = f.getOrDefault("id", "");
		String answer = "Unknown request";
		if (id.equals("s")) {
			String n = f.getOrDefault("n", ""), b = f.getOrDefault("b", "");
			answer = "Error: no gateway or text";
			if (!n.isEmpty() && !b.isEmpty()) {
				append("To: " + n + "\nFrom: " + f.getOrDefault("m", "") + "\n\n" + decode(b) + "\n\n");
				answer = "Ok";
			}
		} else if (id.equals("a")) {
			append("Operator request: numb=" + f.get("numb") + " name=" + decode(f.get("name")) + " gorod=" + decode(f.get("gorod"))
					+ " shluz=" + f.get("shluz") + " opername=" + decode(f.get("opername")) + "\n\n");
			answer = "Ok";
		} else if (id.equals("c")) {
			answer = newer(latest, f.getOrDefault("v", "")) ? "Yes" : "No";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** The form fields as a form-reading server takes them: split on & and on the first =, then %-codes and + read back. */
	static Map<String, String> fields(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	/** Reads each # and the code of a Cyrillic letter (1040 to 1103, four digits) back into the letter. */
	static String decode(String s) {
		if (s == null) return "";
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '#' && i + 5 <= s.length() && s.substring(i + 1, i + 5).matches("\\d{4}")) {
				int code = Integer.parseInt(s.substring(i + 1, i + 5));
				if (code >= 1040 && code <= 1103) {
					r.append((char) code);
					i += 4;
					continue;
				}
			}
			r.append(s.charAt(i));
		}
		return r.toString();
	}

	/** Whether version a is newer than b, comparing the dotted numbers one by one. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static synchronized void append(String text) throws IOException {
		Files.writeString(outbox, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
