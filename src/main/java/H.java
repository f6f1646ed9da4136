/*
 * Wraps one HttpConnection: L(url) opens it and must come first, then c(method) and L(key, value)
 * set up the request, o(body) writes it, o() and j() read the answer and c() closes it. Every
 * failure is swallowed into a default result, so callers need only check L's -1 and the response
 * code.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Один HTTP-запрос; ни один метод не бросает исключений
public class H {
	HttpConnection hc;

	// -1, если соединение открыто, иначе 0
	public int L(String url) {
		try {
			hc = (HttpConnection)Connector.open(url);
			return -1;
		} catch (Exception e) {
			return 0;
		}
	}

	public void c(String method) {
		try {
			hc.setRequestMethod(method);
		} catch (Exception e) {
		}
	}

	public void L(String key, String value) {
		try {
			hc.setRequestProperty(key, value);
		} catch (Exception e) {
		}
	}

	public void o(String body) {
		try {
			OutputStream os = hc.openOutputStream();
			os.write(body.getBytes());
			os.close();
		} catch (Exception e) {
		}
	}

	// Код ответа, 0 если его нет
	public int o() {
		try {
			return hc.getResponseCode();
		} catch (Exception e) {
			return 0;
		}
	}

	// Тело ответа, "" если его нет
	public String j() {
		try {
			// Each byte read becomes one char, so a multibyte character comes back as several
			// chars.
			InputStream is = hc.openInputStream();
			StringBuffer sb = new StringBuffer();
			int ch;
			while((ch = is.read()) != -1) sb.append((char)ch);
			is.close();
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public void c() {
		try {
			hc.close();
		} catch (Exception e) {
		}
	}
}
