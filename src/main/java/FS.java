import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

// Текстовые поля текущей формы FW.F
public class FS {
	// Добавляет поле и возвращает его номер
	public static int Lj(String label, String text, int maxSize, int constraints) throws Exception {
		return FW.F.append(new TextField(label, text, maxSize, constraints));
	}

	// Текст поля с номером id, или "", если там не поле
	public static String ja(int id) throws Exception {
		if(FW.F == null || id >= FW.F.size()) return "";
		Item item = FW.F.get(id);
		if(item instanceof TextField) return ((TextField)item).getString();
		return "";
	}
}
