package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Stand-in for the host platform's base of JDBC connectors: it connects with the settings and describes a
 * table; every job of a connector is its own.
 */
public abstract class AbstractConnectionFactory {

	/**
	 * Opens a connection from the settings' URL, user and password, and checks it with the test SQL.
	 */
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		try {
			DataSource ds = createDataSource(getURL(cfg), cfg.getString("user"), cfg.getString("password"));
			Connection cn = ds.getConnection();
			try (Statement statement = cn.createStatement()) {
				statement.execute(getTestSQL());
			}
			return new JdbcConnectionWrapper(cn);
		} catch (SQLException e) {
			throw D.e(e);
		}
	}

	/**
	 * "fields" lists each column's name, type and nullability; "primary_key" names the key.
	 */
	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String tableName) {
		Table table = cn.getTable(tableName);
		List<Map<String, Object>> fields = new ArrayList<>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column column = table.getField(i);
			Map<String, Object> field = new HashMap<>();
			field.put("name", column.getName());
			field.put("type", column.getDataType());
			field.put("nullable", column.isNullable());
			fields.add(field);
		}
		Map<String, Object> info = new HashMap<>();
		info.put("fields", fields);
		info.put("primary_key", table.getPrimaryKeyName());
		return info;
	}

	protected abstract String getURL(DynamicObject cfg);

	protected abstract String getTestSQL();

	protected abstract DataSource createDataSource(String url, String user, String password) throws SQLException;

	public abstract boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn);

	public abstract List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name);

	public abstract Map<String, MetaType> getMetaList(ConnectionWrapper cn);

	public abstract ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filterList, List<Map<String, String>> sortList);

	public abstract Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxyUser);

	public abstract boolean supportsBizBatchAction(ConnectionWrapper cn);

	public abstract boolean supportsTransaction();

	public abstract List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch,
			String pk, Map<String, List<String>> judgeFields, String action, String proxyUser);

	public abstract void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> forInsert, List<Map<String, Object>> forUpdate);
}
