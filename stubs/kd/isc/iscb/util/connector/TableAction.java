package kd.isc.iscb.util.connector;

/**
 * Stand-in for the host platform's write actions.
 */
public enum TableAction {
	_INSERT, _SAVE;

	/**
	 * The action of that name, or null.
	 */
	public static TableAction find(String name) {
		for (TableAction action : values()) {
			if (action.name().equals(name)) {
				return action;
			}
		}
		return null;
	}
}
