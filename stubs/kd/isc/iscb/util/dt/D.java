package kd.isc.iscb.util.dt;

/**
 * Stand-in for the host platform's data helpers: text of a value, and exceptions made unchecked.
 */
public class D {

	/**
	 * Null for null or blank, else the trimmed text.
	 */
	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : text;
	}

	public static RuntimeException e(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}
