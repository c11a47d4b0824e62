package kd.isc.iscb.util.db;

/**
 * Stand-in for the host platform's schema: its fields by name.
 */
public interface Schema {

	/**
	 * The field of that name, or null.
	 */
	Column getField(String name);
}
