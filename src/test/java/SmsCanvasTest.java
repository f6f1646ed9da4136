/*
 * Starts two SmsService processes on free local ports, answering the update check as versions 1.2
 * and 1.3 and both appending to one temporary outbox file, then runs FW once in MicroEmulator's
 * Headless and shares that MIDlet among all tests. The app's HTTP goes through whichever service
 * the proxy properties name, so a test switches services by port and restores the usual one in
 * finally. Tests read the current screen as text, wait by polling and pick commands as a user
 * would; since their order is not fixed, each waits for the main form first.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/** The screens of SmsCanvas, their commands picked as a user picks them, on FW as MicroEmulator's Headless starts it. */
public class SmsCanvasTest {
	/**
	 * Captured in start, before any test has changed a field.
	 */
	static String firstScreen;

	static Path outbox;
	static List<Process> services = new ArrayList<>();
	/**
	 * Ports of the services that report 1.2 and 1.3 as the latest version.
	 */
	static int service, newer;

	/** Starts the stand-in service on a free port of 127.0.0.1 and waits until it listens. */
	static int startService(String latest) throws Exception {
		int port = freePort();
		// Runs the source file with Java's own launcher, passing the port, the latest version and
		// the outbox path; inheritIO puts its output with the test output.
		services.add(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SmsService.java", "" + port, latest, outbox.toString()).inheritIO().start());
		// Up to 200 tries 100 ms apart, about 20 s; the first accepted connection shows the server
		// is listening.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("the stand-in service did not start");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void useService(int port) {
		// Later HTTP connections go to this port as their proxy, whatever host the app's URL
		// names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterClass
	public static void stop() {
		for (Process p : services) p.destroy();
	}

	@BeforeClass
	public static void start() throws Exception {
		outbox = Files.createTempFile("outbox", ".txt");
		service = startService("1.2");
		newer = startService("1.3");
		useService(service);
		// Runs FW in the emulator without a window; FW.startApp sets FW.fw and starts the
		// SmsCanvas thread.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FW"});
		// Waits for the main form so that every test starts with FW.fw set and the first screen
		// shown.
		firstScreen = see("Указать E-mail:");
	}

	static Displayable current() {
		return Display.getDisplay(FW.fw).getCurrent();
	}

	/** The text of the current screen: title, items, commands. */
	static String screen() {
		Displayable d = current();
		StringBuilder s = new StringBuilder();
		// An Alert shows its message, a TextBox its title, a Form each item as its label, a space
		// and its text, one line per item; an empty field therefore ends its line right after the
		// space.
		if (d instanceof Alert) s.append(((Alert) d).getString());
		if (d instanceof TextBox) s.append(d.getTitle());
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				s.append(item.getLabel() == null ? "" : item.getLabel() + " ");
				if (item instanceof StringItem) s.append(((StringItem) item).getText());
				if (item instanceof TextField) s.append(((TextField) item).getString());
				s.append('\n');
			}
		}
		for (Command c : commands()) s.append(" [" + c.getLabel() + "]");
		return s.toString();
	}

	/** The commands of the current screen, none while it is not shown yet. */
	static List<Command> commands() {
		List<Command> c = new ArrayList<>();
		// The emulator's UI object for the shown screen lists its commands; it is null until a
		// screen is shown.
		DisplayableUI d = MIDletBridge.getMIDletAccess(FW.fw).getDisplayAccess().getCurrentUI();
		if (d != null) for (Object ui : d.getCommandsUI()) c.add(((CommandUI) ui).getCommand());
		return c;
	}

	/** Waits up to 10 s for the screen to show the text. */
	static String see(String text) throws Exception {
		String s = "";
		for (int i = 0; i < 100; i++) {
			// Until FW has set CD and a screen is current, the text counts as empty, so the wait
			// goes on.
			s = FW.CD == null || current() == null ? "" : screen();
			if (s.contains(text)) return s;
			Thread.sleep(100);
		}
		fail("no \"" + text + "\" on the screen:\n" + s);
		return s;
	}

	/** Picks the command of the current screen with that label, once it is there. */
	static void pick(String label) throws Exception {
		// Waiting first lets a pick follow a step whose screen the SmsCanvas thread shows later.
		see("[" + label + "]");
		for (Command c : commands())
			if (c.getLabel().equals(label)) {
				// Calls FW's listener as the emulator does on a key press; FW stores the command
				// in LC for the SmsCanvas thread to take.
				FW.fw.commandAction(c, current());
				return;
			}
		fail("no command " + label + " on the screen:\n" + screen());
	}

	/** Types the number into the field that has the focus, as the keyboard does. */
	static void number(String n) throws Exception {
		// After the field at SmsCanvas.id_number is cleared, each character is sent as a press and
		// release of the device button named by it; a character with no such button is skipped.
		see("Номер:");
		((TextField) FW.F.get(SmsCanvas.id_number)).setString("");
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (char c : n.toCharArray())
			for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
				J2SEButton b = (J2SEButton) e.nextElement();
				if (b.getName().equals(String.valueOf(c))) {
					im.buttonPressed(b, c);
					im.buttonReleased(b, c);
				}
			}
	}

	/** Sends the text to 79270000000 as a user does: the number, Ввести текст, the text, Отправить. */
	static void send(String text) throws Exception {
		number("79270000000");
		pick("Ввести текст");
		see("Ваше сообщение:");
		FW.TB.setString(text);
		pick("Отправить");
	}

	@Test
	public void startShowsTheMainForm() {
		assertTrue(firstScreen, firstScreen.contains("Номер: \n"));
		assertTrue(firstScreen, firstScreen.contains("Указать E-mail: contact@vendor.example"));
		for (String c : new String[] {"Ввести текст", "Операторы", "Добавить оператора", "Инфо", "О программе", "Обновление"})
			assertTrue(firstScreen, firstScreen.contains("[" + c + "]"));
	}

	@Test
	public void backFromTheTextBoxKeepsTheNumber() throws Exception {
		number("79270000000");
		pick("Ввести текст");
		see("Оператор: Мегафон Поволжье");
		see("Ваше сообщение:");
		pick("Назад");
		see("Номер: 79270000000");
		assertEquals("contact@vendor.example", SmsCanvas.getmail());
	}

	@Test
	public void aShortNumberIsRefused() throws Exception {
		number("927");
		pick("Ввести текст");
		see("Неверный номер. Пример:79270000000");
		// Kept so the wait below can tell when Read has replaced the error form, allowing up to 10
		// s.
		Form wrong = FW.F;
		pick("Read");
		for (int i = 0; i < 100 && FW.F == wrong; i++) Thread.sleep(100);
		see("[Обновление]");
	}

	@Test
	public void operatorsAndAboutOpenAndClose() throws Exception {
		see("Номер:");
		pick("Операторы");
		String s = see("[Закрыть]");
		for (String o : new String[] {"Билайн", "Мегафон", "Смартс"}) assertTrue(s, s.contains(o));
		pick("Закрыть");
		see("Номер:");
		pick("О программе");
		s = see("[Закрыть]");
		assertTrue(s, s.contains("Cheap SMS Version 1.2") && s.contains("Sample Studio") && s.contains("contact@vendor.example"));
		pick("Закрыть");
		see("Номер:");
	}

	@Test
	public void infoShowsTheCountAndTheSavings() throws Exception {
		see("Номер:");
		// Stored counts of 1 and 10 show savings of 0 and 2 roubles.
		SmsCanvas.writeinfo("count", "1");
		pick("Инфо");
		see("Вами отослано 1 SMS");
		see("Экономия на сообщениях~ 0 руб.*");
		pick("Закрыть");
		see("Номер:");
		SmsCanvas.writeinfo("count", "10");
		pick("Инфо");
		see("Экономия на сообщениях~ 2 руб.*");
		pick("Закрыть");
		see("Номер:");
	}

	@Test
	public void gatewaysFollowThePrefix() throws Exception {
		see("Номер:");
		// The gateway follows the number's prefix, a leading + is dropped, and an unknown prefix
		// gives an empty gateway.
		assertEquals("79270000000@sms.mgsm.ru", SmsCanvas.getshluz("79270000000"));
		assertEquals("79270000000@sms.mgsm.ru", SmsCanvas.getshluz("+79270000000"));
		assertEquals("79200000000@sms.megafonmoscow.ru", SmsCanvas.getshluz("79200000000"));
		assertEquals("79020000000@penza-gsm.ru", SmsCanvas.getshluz("79020000000"));
		assertEquals("79030000000@sms.beemail.ru", SmsCanvas.getshluz("79030000000"));
		assertEquals("79160000000@sms.gate.ru", SmsCanvas.getshluz("79160000000"));
		assertEquals("", SmsCanvas.getshluz("79990000000"));
	}

	@Test
	public void trafficStepsFromBytesToMegabytes() throws Exception {
		// Below 1024 bytes the count is in б; from 1024 it is in whole Кб, so 1048575 gives 1023;
		// 3145728 is 3 × 1048576, so 3 Мб.
		String[][] steps = {{"", "0 б"}, {"1023", "1023 б"}, {"1024", "1 Кб"}, {"1048575", "1023 Кб"}, {"3145728", "3 Мб"}};
		for (String[] s : steps) {
			SmsCanvas.writeinfo("traff", s[0]);
			assertEquals(s[1], SmsCanvas.gettraff());
		}
		// writetraff adds to the count left by the last step: 3145728 + 10 + 5 = 3145743.
		SmsCanvas.writetraff(10);
		SmsCanvas.writetraff(5);
		assertEquals("3145743", SmsCanvas.readinfo("traff"));
	}

	@Test
	public void cyrillicLettersAreSentAsCodes() throws Exception {
		// Only codes 1040 to 1103 count as Russian; encode writes each as # and its decimal code,
		// so П becomes #1055, and leaves Latin letters, digits and spaces as they are.
		assertEquals(0, SmsCanvas.isRussian(1039));
		assertEquals(-1, SmsCanvas.isRussian(1040));
		assertEquals(-1, SmsCanvas.isRussian(1103));
		assertEquals(0, SmsCanvas.isRussian(1104));
		assertEquals("#1055#1088#1080 a1 #1071", SmsCanvas.encode("При a1 Я"));
	}

	@Test
	public void sendingMailsTheTextAndCounts() throws Exception {
		int sent = S.parseInt(SmsCanvas.getcounter());
		// &, =, + and % reach the mail unchanged only if the form body carries them escaped, since
		// the service splits on & and = and reads %-codes and + back.
		send("Привет, tea&cake=2+2 100%");
		see("Сообщение успешно отослано!");
		see("Номер:");
		String mail = Files.readString(outbox);
		assertTrue(mail, mail.contains("To: 79270000000@sms.mgsm.ru\nFrom: contact@vendor.example\n\nПривет, tea&cake=2+2 100%\n"));
		assertEquals(sent + 1, S.parseInt(SmsCanvas.getcounter()));

		// The service refuses an empty text, so the app reports a failure and the counter stays
		// the same.
		send("");
		see("Ошибка отправки сообщения!");
		see("Номер:");
		assertEquals(sent + 1, S.parseInt(SmsCanvas.getcounter()));

		// A server with no handlers answers every request with 404, which the app shows as a
		// sending error.
		HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notFound.start();
		useService(notFound.getAddress().getPort());
		try {
			send("hi");
			see("Ошибка отсылки данных");
			see("Ошибка отправки сообщения!");
			see("Номер:");
			assertEquals(sent + 1, S.parseInt(SmsCanvas.getcounter()));
		} finally {
			useService(service);
			notFound.stop(0);
		}
	}

	@Test
	public void anOperatorRequestIsSent() throws Exception {
		see("Номер:");
		pick("Добавить оператора");
		see("Шлюз для отсылки СМС:");
		String[] typed = {"Иван", "Теле2", "Пенза", "+79530000000", "sms.tele2.ru"};
		int[] ids = {SmsCanvas.id_name, SmsCanvas.id_opername, SmsCanvas.id_gorod, SmsCanvas.id_numb, SmsCanvas.id_shluz};
		for (int i = 0; i < ids.length; i++) ((TextField) FW.F.get(ids[i])).setString(typed[i]);
		pick("Отправить");
		see("Заявка отправлена. Спасибо.");
		see("Номер:");
		String mail = Files.readString(outbox);
		assertTrue(mail, mail.contains("numb=+79530000000 name=Иван gorod=Пенза shluz=sms.tele2.ru opername=Теле2"));
	}

	@Test
	public void updateCheckTellsWhetherANewerVersionIsOut() throws Exception {
		see("Номер:");
		FW.A = null; // as on a fresh start, with no alert shown yet
		// The first service reports 1.2 as latest, no newer than the version 1.2 on the about
		// screen; the second reports 1.3.
		pick("Обновление");
		see("Новая версия недоступна");
		see("[Ввести текст]");
		useService(newer);
		try {
			pick("Обновление");
			see("Доступна новая версия");
			see("[Ввести текст]");
		} finally {
			useService(service);
		}
	}

	@Test
	public void cancelEndsAWaitForNoService() throws Exception {
		see("Номер:");
		// Nothing listens on a port just freed, so no answer comes and the wait screen shows
		// Отмена; cancelling ends in the sending error alert.
		useService(freePort());
		try {
			pick("Обновление");
			see("[Отмена]");
			pick("Отмена");
			see("Ошибка отсылки данных");
			pick("OK");
			see("[Ввести текст]");
		} finally {
			useService(service);
		}
	}
}
