// Stand-in for the fenvavio common library's Tools, which can't be had here: only the member that
// this project calls.
package fr.fenvavio.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {

	/**
	 * @return the exception's stack trace as text
	 */
	public static String exceptionToString(Exception ex) {
		StringWriter text = new StringWriter();
		ex.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

}
