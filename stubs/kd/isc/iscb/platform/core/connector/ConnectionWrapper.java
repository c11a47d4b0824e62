package kd.isc.iscb.platform.core.connector;

import java.util.List;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Stand-in for the host platform's connection as a connector sees it.
 */
public interface ConnectionWrapper {

	void ensureFluidControl();

	Table getTable(String name);

	ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types);

	int executeUpdate(String sql, List<Object> values, List<Integer> types);
}
