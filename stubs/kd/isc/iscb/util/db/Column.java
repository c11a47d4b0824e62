package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Stand-in for the host platform's column: name, java.sql.Types type, type name and nullability, and the
 * narrowing of a value to that type.
 */
public class Column {

	private final String name;
	private final int sqlType;
	private final String dataType;
	private final boolean nullable;

	public Column(String name, int sqlType, String dataType, boolean nullable) {
		this.name = name;
		this.sqlType = sqlType;
		this.dataType = dataType;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	/**
	 * The name as it is written in SQL.
	 */
	public String getBinding() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * The value as the Java type of the column's SQL type; null stays null, and a value that doesn't convert
	 * throws, for example "x" or 1.5 for an INTEGER.
	 */
	public Object narrow(Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.CLOB:
			return value.toString();
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return new BigDecimal(text).intValueExact();
		case Types.BIGINT:
			return new BigDecimal(text).longValueExact();
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new BigDecimal(text);
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(text);
		case Types.DATE:
			return value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : Date.valueOf(text);
		case Types.TIMESTAMP:
			return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(text);
		default:
			return value;
		}
	}
}
