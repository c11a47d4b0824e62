/*
 * Writes records into a Hive table over JDBC and builds SQL text for reading from it. On the
 * single-record path, the public doAction accepts exactly one action, which must be insert. The
 * private doAction then looks for an existing row by the judge fields stored under key "$", and
 * inserts only when none matches. On the batch path, handleOneKey or handleMultiKey split a batch
 * into for_insert and for_update by querying existing keys. doBatchAction then writes for_insert
 * in one multi-row INSERT and answers each for_update row with NOP. createFilter and createOrderBy
 * build WHERE and ORDER BY text, appending parameter values and SQL types in step to
 * caller-supplied lists.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class HiveTableUtil {
	/**
	 * Keys read from each sort-item map by createOrderBy and from each filter-item map by
	 * appendCondition.
	 */
	private static final String SORT_MODE = "sort_mode";
	private static final String SORT_FIELD = "sort_field";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_COMPARE = "filter_compare";

	
	/**
	 * Only a JdbcConnectionWrapper is accepted; any other ConnectionWrapper fails this cast with
	 * ClassCastException, and the wrapper itself is then passed on as the JDBC Connection.
	 */
	public static Response doDataAction(ConnectionWrapper connectionWrapper, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions,
			String entity) throws SQLException {
		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectionWrapper;

		return doAction(cn, data, mainTable, entryTables, judgeFields, actions, entity);
	}

	/**
	 * Validates the action list before any SQL runs: it must hold exactly one entry,
	 * TableAction.find must resolve it, and it must be _INSERT. For example ["_SAVE"] is rejected
	 * with a message naming _INSERT as the only supported type.
	 */
	public static Response doAction(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions, String entityName)
			throws SQLException {
		
		if (actions.size() != 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("只允许指定1个操作类型，当前的操作列表是：%s",
					"HiveTableUtil_22", "isc-iscb-connector-hive", new Object[0]), actions));
		}
		TableAction action = TableAction.find(actions.get(0));
		if (action == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("操作类型 %s 不符合要求。",
					"HiveTableUtil_23", "isc-iscb-connector-hive", new Object[0]), actions));
		}
		if (TableAction._INSERT != action) {
			if (TableAction._SAVE == action) {
				throw new IscBizException(String.format(ResManager.loadKDString(
						"操作类型%1$s不支持，仅支持%2$s",
						"HiveTableUtil_24", "isc-iscb-connector-hive", new Object[0]),
						TableAction._SAVE,TableAction._INSERT));
			}
			throw new IscBizException(String.format(ResManager.loadKDString("操作类型 %s 不支持。",
					"HiveTableUtil_25", "isc-iscb-connector-hive", new Object[0]), actions));
		}

		return doAction(cn, data, mainTable, entryTables, judgeFields, action, entityName);
	}

	/**
	 * Passing a null judgeField makes queryJudge match on every judge field listed under "$".
	 * Because the public doAction admits only _INSERT, a missing row always leads to an insert
	 * here, and an existing row leads to NOP with the id that was found.
	 */
	private static Response doAction(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, TableAction action, String entityName)
			throws SQLException {
		Object id = queryJudge(data, mainTable, null, judgeFields.get("$"), cn);

		Map<String, String> entry_mapping = new HashMap<String, String>();
		if (id == null) {
			if (action == TableAction._INSERT) {
				id = insert(cn, data, mainTable, entryTables, entry_mapping,entityName,judgeFields.get("$"));
				return new Response(getId(mainTable.getPrimaryKeyName(), D.s(id)), SaveDataType.INSERT,entry_mapping);
			}
			
			// Reached only for a non-insert action, which the public overload never lets through.
			return new Response(null, SaveDataType.NOP, null);
		}
		// The found id is the '|'-joined selected values, e.g. "1001" when the primary key is
		// selected.
		return new Response(getId(mainTable.getPrimaryKeyName(), D.s(id)), SaveDataType.NOP, null);
	}
	/**
	 * When the table has no primary key, responses carry a null id even though insert returns a
	 * joined judge-field string.
	 */
	private static String getId(String primaryKeyName, String id) {
		if(primaryKeyName == null) {
			return null;
		}
		return id;
	}

	/**
	 * Returns null when no row matches. Otherwise it joins the selected values with '|' in the
	 * order toMap yields them. With a primary key, only that key is selected, e.g. "1001". Without
	 * one, every judge field is selected, e.g. code and org give "C01|O1".
	 */
	public static String queryJudge(Map<String, Object> data, Table table, String judgeField,
			List<String> judgeFields,Connection cn) {
		
		DataRow dataRow = querySingleValue(cn, table, table.getPrimaryKeyName(), data, judgeField, judgeFields);
		
		if(dataRow == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		for (Object value : dataRow.toMap().values()) {
			if (sb.length() != 0) {
				sb.append('|');
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * values and types start empty and are filled in step by the generator, one entry per '?'
	 * placeholder, before the query runs; queryJudge treats a null row as no match.
	 */
	public static DataRow querySingleValue(Connection cn, Table table, String fieldName, Map<String, Object> data,
			String judgeField, List<String> judgeFields) {
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = generateQuerySingleValueSQL(table, fieldName, data,judgeField,judgeFields,values,types);
		return DbUtil.executeRow(cn, sql, values, types);
	}
	
	/**
	 * The select list is the binding of fieldName, or of every judge field when fieldName is null.
	 * The WHERE clause uses only judgeField when it is given, else all judgeFields joined by AND.
	 * Example: fieldName null with judge fields b1,b2 gives "SELECT b1,b2 FROM t WHERE b1=? AND
	 * b2=?".
	 */
	public static String generateQuerySingleValueSQL(Table table, String fieldName,Map<String, Object> data,String judgeField, List<String> judgeFields, List<Object> values, List<Integer> types){
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		if (fieldName == null) {
			for (int i = 0; i < judgeFields.size(); i++) {
				Column c = table.getField(judgeFields.get(i));
				if (i > 0) {
					sql.append(',');
				}
				sql.append(c.getBinding());
			}
		} else {
			Column field = table.getField(fieldName);
			sql.append(field.getBinding());
		}
		sql.append(" FROM ").append(table.getName());
		sql.append(" WHERE ");
		if (judgeField != null) {
			appendJudgeField(sql, table, data, values, types, judgeField);
		} else {
			for (String name : judgeFields) {
				appendJudgeField(sql, table, data, values, types, name);
			}
		}
		return sql.toString();
	}

	/**
	 * A null value in data is rejected before the query runs, so judge fields must always be
	 * filled. Each value is narrowed to the column's type, and its SQL type is recorded at the
	 * same index.
	 */
	private static void appendJudgeField(StringBuilder sql, Table table, Map<String, Object> data, List<Object> values,
			List<Integer> types, String field) {
		Object value = data.get(field);
		if (value == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("目标字段（%s）值为空。",
					"HiveTableUtil_26", "isc-iscb-connector-hive", new Object[0]), field));
		}
		// The size of values decides whether this is the first condition, so the list must be
		// empty when generation starts.
		if (values.size() > 0) {
			sql.append(" AND ");
		}
		Column f = table.getField(field);
		sql.append(f.getBinding()).append("=?");
		values.add(f.narrow(value));
		types.add(f.getSqlType());
	}

	/**
	 * A missing primary key value is reported before the row is written. Without a primary key the
	 * id is the judge field values joined with '|', in the same form queryJudge builds.
	 */
	private static Object insert(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, String> entry_mapping, String entityName,
			  List<String> judgeFields) throws SQLException {
		String fieldName = mainTable.getPrimaryKeyName();
		Object obj = fieldName == null ? null : data.get(fieldName);
		// With a primary key, its value must be present in data before the row is written; tables
		// without a primary key skip this check.
		if (fieldName != null && obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("目标表主键字段（%s）值不可为空。",
					"HiveTableUtil_27", "isc-iscb-connector-hive", new Object[0]), fieldName));
		}
		// Writes every field of the main table, into entityName when it is given, else into the
		// table's own name.
		insert(cn, mainTable, data, entityName);
		
		if(fieldName == null) {
			StringBuilder sb = new StringBuilder();
			// Example: judge fields code and org with values C01 and O1 give "C01|O1"; a missing
			// value is appended as "null".
			for (String judgeField : judgeFields) {
				if (sb.length() != 0) {
					sb.append('|');
				}
				sb.append(data.get(judgeField));
			}
			return sb.toString();
		}
		
		return obj;
	}

	/**
	 * Inserts one row through a prepared statement whose parameters are filled from data. The
	 * statement is closed in finally even when binding or execution throws; the connection stays
	 * open for the caller.
	 */
	public static void insert(Connection cn, Table table, Map<String, Object> data, String entityName)
			throws SQLException {
		String sql = prepareInsertSQL(table,entityName);
		PreparedStatement ps = cn.prepareStatement(sql);
		try {
			TableUtil.setParamsForInsert(table, ps, data);
			ps.executeUpdate();
		} finally {
			DbUtil.close(ps);
		}
	}

	/**
	 * entityName, when non-null, is used verbatim as the target. Columns and placeholders follow
	 * the table's field order, e.g. three fields give "INSERT INTO t(a,b,c)VALUES(?,?,?)".
	 */
	public static String prepareInsertSQL(Table table, String entityName) {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(entityName == null ? table.getName() : entityName);
		
		sql.append('(');
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (i > 0) {
				sql.append(',');
			}
			sql.append(c.getBinding());
		}
		sql.append(")VALUES(");
		for (int i = 0; i < table.getFieldCount(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append('?');
		}
		sql.append(')');
		return sql.toString();
	}
	
	// Strips a trailing partition clause from the entity name.
	public static String getTableName(String entityName) {
		
		// Only names containing "(" are cut, at the first "PARTITION", or at the first "partition"
		// if no uppercase form is present. Mixed case such as "Partition" is kept. Example: "db.t
		// PARTITION (p='x')" becomes "db.t".
		if (entityName.contains("(")) {
			
			if (entityName.contains("PARTITION")) {
				return entityName.split("PARTITION", 2)[0].trim();
			}else if (entityName.contains("partition")) {
				return entityName.split("partition", 2)[0].trim();
			}
		}
		
		return entityName;
	}

	/**
	 * Builds one "select 1 ... where k1 =?  and k2 =?" statement and runs it once per row. Row
	 * values are read by column name and narrowed. A null scalar sends the row to for_insert, and
	 * any result sends it to for_update, so the cost is one round trip per row.
	 */
	public static void classify(Connection cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		StringBuilder sb = new StringBuilder();
		List<Integer> types = new ArrayList<Integer>(judgeFields.size());
		sb.append("select 1");
		// The table is appended through its string form, not getName().
		sb.append(" from ").append(table);
		sb.append(" where ");
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sb.append(" and ");
			}
			types.add(judgeFields.get(i).getSqlType());
			sb.append(judgeFields.get(i).getBinding()).append(" =? ");
		}
		String sql = sb.toString();

		for (Map<String, Object> data : rows) {
			List<Object> values = new ArrayList<Object>(judgeFields.size());
			for (Column f : judgeFields) {
				Object outerValue = data.get(f.getName());
				values.add(f.narrow(outerValue));
			}
			Object result = DbUtil.executeScalar(cn, sql, values, types);
			if (result == null) {
				for_insert.add(data);
			} else {
				for_update.add(data);
			}
		}
	}

	/**
	 * action must equal a TableAction constant name exactly, since valueOf throws
	 * IllegalArgumentException otherwise. Only _INSERT proceeds. The response list holds the
	 * inserted rows first and then a NOP for each for_update row, so its order is not the batch
	 * order. Rows in for_update are never written.
	 */
	public static List<Response> doBatchAction(ConnectionWrapper cn, Table table, String action, List<Map<String, Object>> for_insert,
			List<Map<String, Object>> for_update, String entityName, List<String> judgeFieldList) {
		List<Response> responseList = new ArrayList<Response>();
			TableAction tableAction = TableAction.valueOf(action);
			
			switch (tableAction) {
			case _INSERT:
				batchInsert(cn, table, for_insert, responseList,entityName,judgeFieldList);
				break;
			case _SAVE:
				throw new IscBizException(String.format(ResManager.loadKDString(
						"操作类型%1$s不支持，仅支持%2$s",
						"HiveTableUtil_24", "isc-iscb-connector-hive", new Object[0]),
						TableAction._SAVE,TableAction._INSERT));
			default:
				throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s",
						"HiveTableUtil_28", "isc-iscb-connector-hive", new Object[0]), tableAction));
			}
		// Runs only after the insert succeeded; an insert failure propagates before any NOP
		// response is added.
		batchIgnore(for_update, responseList,judgeFieldList);
		return responseList;
	}

	/**
	 * An empty list returns without touching the connection. All rows go in one statement, and
	 * each row map is tagged with "$action" INSERT only after executeUpdate returns, so a failure
	 * leaves the maps untagged.
	 */
	private static void batchInsert(ConnectionWrapper cn, Table tar_table, List<Map<String, Object>> for_insert, List<Response> responseList, String entityName, List<String> judgeFieldList) {
		if (for_insert.size() == 0) {
			return;
		}
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		String sql = prepareInsertSQL(tar_table, for_insert, values, types,entityName);
		cn.executeUpdate(sql, values, types);
		
		for (Map<String, Object> data : for_insert) {
			data.put("$action", SaveDataType.INSERT);
			responseList.add(new Response(null, SaveDataType.INSERT,null));
		}
	}
    
   /**
    * values and types are flattened row by row, then field by field, matching the placeholder
    * order. Example: two rows over fields a,b,c give "INSERT INTO t(a,b,c) VALUES (?,?,?),
    * (?,?,?)" with six values. The statement grows with the batch size.
    */
   public static  String prepareInsertSQL(Table table, List<Map<String, Object>> for_insert, List<Object> values, List<Integer> types, String entityName) {
	   StringBuilder sql = new StringBuilder();
	  
		sql.append("INSERT INTO ").append(entityName == null ? table.getName() : entityName);
		sql.append('(');
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (i > 0) {
				sql.append(',');
			}
			sql.append(c.getBinding());
		}
		sql.append(") VALUES ");
		List<Column> params = new ArrayList<Column>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column f = table.getField(i);
			params.add(f);
		}
		for (int i = 0; i < for_insert.size(); i++) {
			if (i != 0) {
				sql.append(", ");
			}
			Map<String, Object> data = for_insert.get(i);
			sql.append('(');
			for (int j = 0; j < params.size(); j++) {
				Column f = params.get(j);
				Object value = getValue(data, f);
				if (j != 0) {
					sql.append(',');
				}
				sql.append("?");
				values.add(value);
				types.add(f.getSqlType());
			}
			sql.append(')');
		}
		return sql.toString();
	}
	
	/**
	 * A value that narrows to null falls back to getDefaultValue. Any exception, including the
	 * not-nullable error raised there, is wrapped with the field name, data type and raw value, so
	 * that error reaches callers nested inside this one.
	 */
	public static Object getValue(Map<String, Object> data, Column f) {
		try {
			Object value = data.get(f.getName());
			Object raw = f.narrow(value);
			if (raw != null) {
				return raw;
			}
			return getDefaultValue(f);
		} catch (Exception e) {
			throw new IscBizException(
					String.format(
							ResManager.loadKDString(
									"设置字段[%1$s]参数值异常，字段类型[%2$s],原值:[%3$s],异常: ",
									"HiveTableUtil_29", "isc-iscb-connector-hive",
									new Object[0]),
							f.getName(), f.getDataType(), data.get(f.getName())),
					e);

		}
	}

	/**
	 * Nullable columns take SQL null; a non-nullable column with no value aborts the whole batch
	 * statement before it is sent.
	 */
	private static Object getDefaultValue(Column f) throws SQLException {
		if (f.isNullable()) {
			return null;
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%s）赋值不可为空。",
					"HiveTableUtil_30", "isc-iscb-connector-hive", new Object[0]), f.getName()));
		}
	}
	private void batchUpdate(List<Map<String, Object>> for_update) {
		if (for_update.size() == 0) {
			return;
		}
	}
	private static void batchIgnore(List<Map<String, Object>> ignoreDataList, List<Response> responseList,
			List<String> judgeFieldList) {
		// Each skipped row map is tagged with "$action" NOP and gets one NOP response with a null
		// id, in list order.
		if (!ignoreDataList.isEmpty()) {
			for (Map<String, Object> data : ignoreDataList) {
				data.put("$action",SaveDataType.NOP);
				responseList.add(new Response(null, SaveDataType.NOP,null));
			}
		}
	}
	/**
	 * Judge field names are resolved to columns first, so an unknown name fails before any query
	 * runs; the wrapper must be a JdbcConnectionWrapper for the cast.
	 */
	public static void handleMultiKey(ConnectionWrapper connectionWrapper, Table table,
			List<String> judgeFieldList, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update,
			List<Map<String, Object>> batch) {
		List<Column> fields = getJudgeFields(table, judgeFieldList);
		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectionWrapper;
		classify(cn, table, batch, fields, for_insert, for_update);
	}
	
	/**
	 * Keeps the order of judgeFieldList, which sets the order of conditions and parameters in
	 * classify.
	 */
	private static List<Column> getJudgeFields(Table table, List<String> judgeFieldList) {
		ArrayList<Column> fields = new ArrayList<Column>();
		for (String name : judgeFieldList) {
			Column field = table.getField(name);
			if (field != null) {
				fields.add(field);
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString(
						"候选键字段（%1$s）在实体（%2$s）中不存在。",
						"HiveTableUtil_31", "isc-iscb-connector-hive", new Object[0]), name, table));
			}
		}
		return fields;
	}
	/**
	 * Keys the batch by the narrowed key value and asks in a single IN query which keys exist.
	 * Rows whose keys come back are moved to for_update, and the rest go to for_insert in HashMap
	 * order rather than batch order. Matching relies on equals between the value read back and the
	 * narrowed key. The reader is closed in finally.
	 */
	public static void handleOneKey(ConnectionWrapper cn, Table tar_table, String key_field, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, List<Map<String, Object>> batch) {
		Column key_column = tar_table.getField(key_field);
		
		Map<Object, Map<String, Object>> id_mapping = constructKeyMapping(key_field, key_column, batch);
		
		ObjectReader<DataRow> reader = queryExistsKeys(cn, id_mapping, tar_table, key_column);
		try {
			for (DataRow item = reader.read(); item != null; item = reader.read()) {
				Map<String, Object> data = id_mapping.remove(item.getValue(0));
				if (data != null) {
					for_update.add(data);
				}
			}
			// Entries still in the map are exactly the keys the query did not return.
			for_insert.addAll(id_mapping.values());
		} finally {
			reader.close();
		}
	}
	/**
	 * A repeated narrowed key value aborts the whole batch. For example, two rows with key "A"
	 * fail, and so do two rows with a null key.
	 */
	private static Map<Object, Map<String, Object>> constructKeyMapping(String key_field, Column key_column, List<Map<String, Object>> batch) {
		Map<Object, Map<String, Object>> id_mapping = new HashMap<Object, Map<String, Object>>(batch.size());
		for (Map<String, Object> data : batch) {
			Object value = data.get(key_field);
			Object dup = id_mapping.put(key_column.narrow(value), data);
			if (dup != null) {
				throw new IscBizException(String.format(ResManager.loadKDString(
						"根据字段（%s）对目标数据进行唯一性检查，发现其中存在重复值，请修改方案中选择的候选键字段。",
						"HiveTableUtil_32", "isc-iscb-connector-hive", new Object[0]), key_field));
			}
		}
		return id_mapping;
	}
	/**
	 * Parameters are taken from the key set, and the placeholder count uses the same map's size,
	 * so values and placeholders always match in count and all share the key column's SQL type.
	 */
	private static ObjectReader<DataRow> queryExistsKeys(ConnectionWrapper cn, Map<Object, Map<String, Object>> id_mapping, Table tar_table, Column key_column) {
		List<Integer> types = new ArrayList<Integer>();
		List<Object> values = new ArrayList<Object>(id_mapping.keySet());
		String sql = generateJudgeSQL( tar_table, key_column, id_mapping, types);
		return cn.executeQuery(sql, values, types);
	}
	
	/**
	 * Example with three keys: "select k from t where k in (  ? , ? , ? )".
	 */
	private static String generateJudgeSQL( Table tar_table, Column key_column, Map<Object, Map<String, Object>> id_mapping, List<Integer> types){
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(key_column.getBinding());
		sb.append(" from ").append(tar_table);
		sb.append(" where ");
		sb.append(key_column.getBinding());
		sb.append(" in ( ");
		for (int i = 0; i < id_mapping.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			
			types.add(key_column.getSqlType());
			sb.append(' ').append('?').append(' ');
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Each item contributes its left bracket, a condition or " 1=1 " for an ignored value, and its
	 * right bracket. The link to the next item comes from the current item's filter_link: exactly
	 * "OR" gives OR and anything else gives AND, and the last item's link is unused. Parameters
	 * are appended to values and types by the condition helpers.
	 */
	public static String createFilter(Schema table, List<Integer> types, List<Object> values, List<Map<String, Object>> filterList) {
	    StringBuilder filter = new StringBuilder();
	    for (int i = 0; i < filterList.size(); i++) {
	        Map<String, Object> obj = filterList.get(i);
	        Object filterLeftBracket = obj.get("filter_left_bracket");
	        filter.append(checkBrackets(filterLeftBracket, '('));

	        Object value = obj.get("filter_value");
	        if (DataRetrieverApplication.isIgnoredFilterItem(value)) {
	            filter.append(" 1=1 ");
	        } else {
	        	appendCondition(table, types, values, filter, obj, value);
	        }

	        Object filterRightBracket = obj.get("filter_right_bracket");
	        filter.append(checkBrackets(filterRightBracket, ')'));

	        if (i < filterList.size() - 1) {
	            filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
	        }
	    }
	    return filter.toString().trim();
	}

	/**
	 * Null yields an empty string. Any character other than the expected bracket or whitespace
	 * throws, so "((" passes while "( a" is rejected.
	 */
	private static String checkBrackets(Object bracket, char expected) {
		if (bracket == null) {
			return "";
		}
		String s = bracket.toString();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != expected && !Character.isWhitespace(c)) {
				throw new IllegalArgumentException("Invalid bracket: " + s);
			}
		}
		return s;
	}

	/**
	 * Blank or null gives an empty string, leaving only the trailing space after the column.
	 * Otherwise the trimmed text is compared case-insensitively and returned as written, e.g. "
	 * desc " becomes "desc".
	 */
	private static String checkSortMode(String mode) {
		if (mode == null || mode.trim().isEmpty()) {
			return "";
		}
		String m = mode.trim();
		if ("ASC".equalsIgnoreCase(m) || "DESC".equalsIgnoreCase(m)) {
			return m;
		}
		throw new IllegalArgumentException("Invalid sort mode: " + mode);
	}
	/**
	 * The column comes from filter_column and the operator from filter_compare. A List value is
	 * used as is, an array-like value is parsed from its string with fastjson into a List, and
	 * anything else is treated as a single value.
	 */
	private static void appendCondition(Schema table, List<Integer> types, List<Object> values, StringBuilder filter,
			Map<String, Object> obj, Object value) {
		Column field = DataRetrieverApplication.getFilterField(table, D.s(obj.get(FILTER_COLUMN)));
		filter.append(field.getBinding());
		if (value instanceof List) {
		    DataRetrieverApplication.handleListTypeParam(filter, values, field,(List<?>) value,types, D.s(obj.get(FILTER_COMPARE)));
		} else if(DataRetrieverApplication.isArray(value)) {
			List<?> list = JSON.parseObject(value.toString(), List.class);
			DataRetrieverApplication.handleListTypeParam(filter, values, field,list,types,D.s(obj.get(FILTER_COMPARE)));
		} else {
			DataRetrieverApplication.handleBaseTypeParam(filter, values, D.s(obj.get(FILTER_COMPARE)), field, value, types);
		}
	}
	/**
	 * Example: [{sort_field a, sort_mode DESC}, {sort_field b}] gives "a DESC, b " with the second
	 * entry having no direction.
	 */
	public static String createOrderBy(Schema table, List<Map<String, String>> sortList) {
		StringBuilder sort = new StringBuilder();
		for (int i = 0; i < sortList.size(); i++) {
			if (i > 0) {
				sort.append(", ");
			}
			Map<String, String> map = sortList.get(i);
			String sort_field = D.s(map.get(SORT_FIELD));
			Column field = table.getField(sort_field);
			sort.append(field.getBinding());
			sort.append(' ');
			
			String sort_mode = D.s(map.get(SORT_MODE));
			sort.append(checkSortMode(sort_mode));
		}
		return sort.toString();
	}
	
	
	/**
	 * Builds a five-entry action descriptor in which type and name both hold the enum constant's
	 * name and remark is null.
	 */
	public static Map<String, Object> initAction(int index, TableAction tableAction, String label){
		Map<String, Object> action = new HashMap<String, Object>(5);
		action.put("index", index);
		action.put("type", tableAction.name());
		action.put("name", tableAction.name());
		action.put("label", label);
		action.put("remark", null);
		return action;
	}
}
