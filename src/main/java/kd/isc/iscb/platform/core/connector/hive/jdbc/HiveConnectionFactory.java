/*
 * Adapts the generic JDBC connection factory to Hive. It builds a hive2 URL from the configuration
 * and creates a data source whose connections come from HiveHikariDataSource. Each table is
 * presented as one entity that offers only an insert action. Queries build a backtick-quoted
 * column list with filter and order-by clauses, then wrap the row reader so callers receive maps.
 * Single and batch writes are delegated to HiveTableUtil, which splits batches into insert and
 * update lists by judge fields. The entity, query and write methods that do work call
 * ensureFluidControl first, while data-table actions, metadata listing and classify throw
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class HiveConnectionFactory extends AbstractConnectionFactory{

	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		return super.create(cfg);
	}
	
	protected String getTestSQL(){
		return "select 1";
	}
	
	@Override
	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
        //加载Hive的驱动类
        ReflectionUtil.getClass("org.apache.hive.jdbc.HiveDriver");
		// HiveHikariDataSource ignores the pool in getConnection and reads back the URL, user and
		// password set here to open each connection.
		HiveHikariDataSource ds = new HiveHikariDataSource();
        ds.setJdbcUrl(url);
        ds.setUsername(user);
        ds.setPassword(password);
        // 在从连接池返回连接之前，此属性设置测试查询以验证数据库连接是否正在工作
        //此处默认使用“select 1 " ,可以在getTestSQL()中重写此属性
        ds.setConnectionTestQuery(getTestSQL());
        ds.setDriverClassName("org.apache.hive.jdbc.HiveDriver");
        // 30000 ms, so a connection idle for 30 seconds may be retired.
        ds.setIdleTimeout(30000);
		return ds;
	}

	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only SQL beginning exactly with select or SELECT, with no leading whitespace, is
		// accepted; Select or a leading space is rejected, with the SQL as the message.
		if(!sql.startsWith("select") && !sql.startsWith("SELECT"))
			throw new IllegalArgumentException(sql);
		// Example: topN 10 on select a from t gives SELECT * FROM (select a from t) X LIMIT 0,10,
		// meaning offset 0 and at most 10 rows.
		return "SELECT * FROM ("+sql+") X LIMIT 0,"+topN;
	}
	
	protected String getURL(DynamicObject cfg){
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		
		String url = "jdbc:hive2://" + server + ":" + port + "/" + database;
		
		String charset = D.s(cfg.getString("charset"));
		// The characterEncoding parameter is appended only when D.s yields a non-null charset.
		if(charset != null)
			url += "?characterEncoding=" + charset;
		
		return url;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// MetaType.valueOf throws IllegalArgumentException for a name that is not a constant; the
		// meta name and connection are not used.
		return MetaType.valueOf(type) == MetaType.ENTITY;
	}

	public char getQuot() {
		// Used by quoteIdentifier to wrap column names in query select lists.
		return '`';
	}

	public Response doDataAction(ConnectionWrapper connectionWrapper, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		throw new UnsupportedOperationException(getNotSupport());
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper connectionWrapper, String table_name) {

		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectionWrapper;
		//这里若更改了查询实体的方式，那么重写的查询columns的方式
		cn.ensureFluidControl();
		// Table info is looked up under the name HiveTableUtil derives from the entity name, while
		// full_name and title keep the name as passed in.
		Map<String, Object> map=super.getTableInfo(cn,HiveTableUtil.getTableName(table_name));
		map.put("type", MetaType.ENTITY.name());
		map.put("full_name", table_name);
		map.put("title", table_name.toUpperCase());
		// The name key holds Hash.mur32 of the table name rather than the name itself.
		map.put("name", Hash.mur32(table_name));
		// Only one action is advertised: insert, with order 1.
		List<Map<String, Object>> actions = new ArrayList<>();
		actions.add(HiveTableUtil.initAction(1, TableAction._INSERT, ResManager.loadKDString("新增", "HiveConnectionFactory_0", "isc-iscb-connector-hive")));
		map.put("actions", actions);
		// The returned list is immutable and always has exactly one element.
		return Collections.singletonList(map);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		throw new UnsupportedOperationException(ResManager.loadKDString("Hive连接器不支持“同步元数据列表”操作", "HiveConnectionFactory_1", "isc-iscb-connector-hive"));
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filterList,
			List<Map<String, String>> sortList) {
		// Rejecting an empty requires map up front avoids building a query with an empty select
		// list.
		if (CollectionUtils.isEmpty(requires)) {
			throw new KDBizException(ResManager.loadKDString("查询字段为空", "HiveConnectionFactory_2", "isc-iscb-connector-hive"));
		}

		cn.ensureFluidControl();
		String tableName = HiveTableUtil.getTableName(entity);
		Schema table = cn.getTable(tableName);

		// 获取过滤语句和参数；
		List<Integer> types = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		List<String> fields = new ArrayList<>(requires.size());
		// Only the keys of requires are used. Each is quoted, so a`b becomes `a``b`.
		for (String field : requires.keySet()) {
			fields.add(quoteIdentifier(field));
		}
		String select = String.join(",", fields);
		String filter = HiveTableUtil.createFilter(table, types, values, filterList);
		String orderBy = HiveTableUtil.createOrderBy(table, sortList);
		String sql = DataRetrieverApplication.getSqlStr(select, filter, orderBy, tableName);
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
		return new HiveObjectReader(reader);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		cn.ensureFluidControl();
		try {
			// Any exception, checked or unchecked, is passed to D.e and its result thrown.
			return HiveTableUtil.doDataAction(cn, data, cn.getTable(HiveTableUtil.getTableName(entity)), new HashMap<>(1), judgeFields, actions, entity);
		} catch (Exception e) {
			throw D.e(e);
		}

	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return true;
	}
	
	@Override
	public boolean supportsTransaction() {
		return false;
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
		cn.ensureFluidControl();
		List<Map<String, Object>> for_insert = new ArrayList<>();
		List<Map<String, Object>> for_update = new ArrayList<>();

		Table table = cn.getTable(HiveTableUtil.getTableName(entity));

		// Judge fields must be present under the key "$"; the size check below needs a non-null
		// list.
		List<String> judgeFieldList = judgeFields.get("$");

		// A single judge field goes to handleOneKey; zero or several go to handleMultiKey.
		if (judgeFieldList.size() == 1) {
			HiveTableUtil.handleOneKey(cn, table, judgeFieldList.get(0), for_insert, for_update, batch);
		} else {
			HiveTableUtil.handleMultiKey(cn, table, judgeFieldList, for_insert, for_update, batch);
		}
		// Both lists filled above, along with the judge field list, are handed over for the given
		// action.
		return HiveTableUtil.doBatchAction(cn, table, action, for_insert, for_update,entity,judgeFieldList);
	}

	@Override
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		throw new UnsupportedOperationException(ResManager.loadKDString("不支持", "HiveConnectionFactory_3", "isc-iscb-connector-hive"));
	}

	private String quoteIdentifier(String name) {
		// Embedded backticks are doubled before wrapping, so any name yields one quoted
		// identifier.
		String quot = String.valueOf(getQuot());
		return quot + name.replace(quot, quot + quot) + quot;
	}

	private static String getNotSupport() {
		return ResManager.loadKDString("Hive连接器仅支持实体类型，不支持数据表类型", "HiveConnectionFactory_4", "isc-iscb-connector-hive");
	}
}
