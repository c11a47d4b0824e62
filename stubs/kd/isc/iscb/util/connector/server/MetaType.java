package kd.isc.iscb.util.connector.server;

/**
 * Stand-in for the host platform's kinds of metadata.
 */
public enum MetaType {
	ENTITY, TABLE
}
