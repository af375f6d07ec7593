// Stand-in for the fenvavio common library's MathUtils, which can't be had here: only the members
// that this project calls.
package fr.fenvavio.common;

public class MathUtils {

	public static String format(double value) {
		return format(value, 1);
	}

	/**
	 * @return the value with a k, M or G prefix and the given number of decimals, as 12.35M
	 */
	public static String format(double value, int decimals) {
		String prefix = "";
		for (String p : new String[] { "k", "M", "G" }) {
			if (Math.abs(value) < 1000) {
				break;
			}
			value /= 1000;
			prefix = p;
		}
		return String.format("%." + decimals + "f", value) + prefix;
	}

}
