// Числа с фиксированной точкой 16.16 (в CLDC 1.0 нет float)
public class F {
	public static int fI(int whole) {
		return whole << 16;
	}

	// Из целой части и тысячных: fI(0, 100) = 0.100
	public static int fI(int whole, int thousandths) {
		return (whole << 16) + (int)(((long)thousandths << 16) / 1000);
	}

	public static int M(int a, int b) {
		return (int)(((long)a * b) >> 16);
	}

	// Обратно в целое, с отбрасыванием дробной части
	public static int tI(int x) {
		return x / 65536;
	}
}
