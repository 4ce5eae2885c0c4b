/*
 * Turns a value into display text: empty for null, day/month/year for a Calendar, otherwise
 * toString.
 */
package be.dradenia.telin.tools.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ObjectPrinter {

	public static String print(Object o) {
		if (o==null) {
			return "";
		} else if (o instanceof Calendar) {
			Calendar c = (Calendar)(o);
			return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
		} else {
			return o.toString();
		}		
	}
	
}
