// Работа со строками
public class S {
	// Десятичное число, "" читается как 0
	public static int parseInt(String s) throws Exception {
		if(s.length() == 0) return 0;
		return Integer.parseInt(s);
	}

	// Код символа с номером i, 0 за концом строки
	public static int gc(String s, int i) throws Exception {
		if(i >= s.length()) return 0;
		return s.charAt(i);
	}

	// Строка, в которой символ с номером i заменён на c
	public static String gc(String s, int c, int i) throws Exception {
		return s.substring(0, i) + (char)c + s.substring(i + 1);
	}
}
