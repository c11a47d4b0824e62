package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Stand-in for the host platform's data retriever: the SQL of a query and the parts of its filter.
 */
public class DataRetrieverApplication {

	private static final List<String> OPERATORS = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "like");

	public static String getSqlStr(String select, String filter, String orderBy, String table) {
		String sql = "SELECT " + select + " FROM " + table;
		if (D.s(filter) != null) {
			sql += " WHERE " + filter;
		}
		if (D.s(orderBy) != null) {
			sql += " ORDER BY " + orderBy;
		}
		return sql;
	}

	public static boolean isIgnoredFilterItem(Object value) {
		return D.s(value) == null;
	}

	/**
	 * True for text that trims to [...].
	 */
	public static boolean isArray(Object value) {
		String text = D.s(value);
		return text != null && text.startsWith("[") && text.endsWith("]");
	}

	public static Column getFilterField(Schema schema, String name) {
		Column field = schema.getField(name);
		if (field == null) {
			throw new IscBizException("Filter field " + name + " is not in the schema.");
		}
		return field;
	}

	/**
	 * Appends " op ?" for an operator of the fixed set, "=" when there is none, and adds the narrowed value.
	 */
	public static void handleBaseTypeParam(StringBuilder filter, List<Object> values, String compare, Column field, Object value,
			List<Integer> types) {
		String operator = compare == null ? "=" : compare;
		if (!OPERATORS.contains(operator)) {
			throw new IscBizException("Compare operator " + compare + " is not supported.");
		}
		filter.append(' ').append(operator).append(" ?");
		values.add(field.narrow(value));
		types.add(field.getSqlType());
	}

	/**
	 * Appends " in (?,..)", or " not in (?,..)" for compare "not in", one narrowed value a placeholder.
	 */
	public static void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list,
			List<Integer> types, String compare) {
		filter.append("not in".equals(compare) ? " not in (" : " in (");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				filter.append(',');
			}
			filter.append('?');
			values.add(field.narrow(list.get(i)));
			types.add(field.getSqlType());
		}
		filter.append(')');
	}
}
