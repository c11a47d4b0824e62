package kd.isc.iscb.util.connector;

/**
 * Stand-in for the host platform's result of a write.
 */
public enum SaveDataType {
	INSERT, NOP
}
