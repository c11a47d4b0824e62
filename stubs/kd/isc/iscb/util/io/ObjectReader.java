package kd.isc.iscb.util.io;

/**
 * Stand-in for the host platform's reader: read() gives null at the end.
 */
public interface ObjectReader<T> {

	T read();

	int getTotalCount();

	void close();
}
