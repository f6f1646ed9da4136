import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

// Мидлет: запускает SmsCanvas и принимает команды всех экранов
public class FW extends MIDlet implements CommandListener {
	public static FW fw;
	public static Form F;
	public static Displayable CD;
	public static Alert A;
	public static TextBox TB;
	// Последняя нажатая команда: пишет поток интерфейса, читает и сбрасывает поток SmsCanvas
	public static volatile Command LC;

	public void startApp() {
		if(fw != null) return;
		fw = this;
		SmsCanvas.instance = new SmsCanvas();
		new Thread(SmsCanvas.instance).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d) {
		LC = c;
		// Слушатель, заданный Alert, заменяет возврат к экрану под ним
		if(d instanceof Alert) Display.getDisplay(this).setCurrent(F);
	}
}
