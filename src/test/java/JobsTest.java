import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/** The jobs, picked as a user picks them, on FW as MicroEmulator's Headless starts it. */
public class JobsTest {
	static String firstScreen;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FW"});
		firstScreen = see("Указать E-mail:");
	}

	static Displayable current() {
		return Display.getDisplay(FW.fw).getCurrent();
	}

	/** The text of the current screen: title, items, commands. */
	static String screen() {
		Displayable d = current();
		StringBuilder s = new StringBuilder();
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
		for (int i = 0; i < ui().size(); i++) s.append(" [" + command(i).getLabel() + "]");
		return s.toString();
	}

	static Vector ui() {
		DisplayableUI d = MIDletBridge.getMIDletAccess(FW.fw).getDisplayAccess().getCurrentUI();
		return d == null ? null : d.getCommandsUI();
	}

	static Command command(int i) {
		return ((CommandUI) ui().elementAt(i)).getCommand();
	}

	/** Waits up to 10 s for the screen to show the text. */
	static String see(String text) throws Exception {
		String s = "";
		for (int i = 0; i < 100; i++) {
			s = FW.CD == null || current() == null || ui() == null ? "" : screen();
			if (s.contains(text)) return s;
			Thread.sleep(100);
		}
		fail("no \"" + text + "\" on the screen:\n" + s);
		return s;
	}

	static void pick(Command c) {
		FW.fw.commandAction(c, current());
	}

	/** Picks the command of the current screen with that label. */
	static void pick(String label) {
		for (int i = 0; i < ui().size(); i++)
			if (command(i).getLabel().equals(label)) { pick(command(i)); return; }
		fail("no command " + label + " on the screen:\n" + screen());
	}

	/** Types the number into the field that has the focus, as the keyboard does. */
	static void number(String n) throws Exception {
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
		pick("Read");
		see("Номер:");
	}

	@Test
	public void operatorsAndAboutOpenAndClose() throws Exception {
		see("Номер:");
		pick("Операторы");
		String s = see("MTC");
		for (String o : new String[] {"Билайн", "Мегафон", "Смартс"}) assertTrue(s, s.contains(o));
		pick("Закрыть");
		see("Номер:");
		pick("О программе");
		s = see("Cheap SMS Version 1.2");
		assertTrue(s, s.contains("Sample Studio") && s.contains("contact@vendor.example"));
		pick("Закрыть");
		see("Номер:");
	}

	@Test
	public void infoShowsTheCountAndTheSavings() throws Exception {
		see("Номер:");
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
		String[][] steps = {{"", "0 б"}, {"1023", "1023 б"}, {"1024", "1 Кб"}, {"1048575", "1023 Кб"}, {"3145728", "3 Мб"}};
		for (String[] s : steps) {
			SmsCanvas.writeinfo("traff", s[0]);
			assertEquals(s[1], SmsCanvas.gettraff());
		}
		SmsCanvas.writetraff(10);
		SmsCanvas.writetraff(5);
		assertEquals("3145743", SmsCanvas.readinfo("traff"));
	}

	@Test
	public void cyrillicLettersAreSentAsCodes() throws Exception {
		assertEquals(0, SmsCanvas.isRussian(1039));
		assertEquals(-1, SmsCanvas.isRussian(1040));
		assertEquals(-1, SmsCanvas.isRussian(1103));
		assertEquals(0, SmsCanvas.isRussian(1104));
		assertEquals("#1055#1088#1080 a1 #1071", SmsCanvas.encode("При a1 Я"));
	}
}
