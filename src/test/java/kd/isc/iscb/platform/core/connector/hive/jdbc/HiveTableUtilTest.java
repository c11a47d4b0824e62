/*
 * Checks HiveTableUtil's static builders directly against a fixed Table, with no server involved:
 * cutting the partition clause from a name, building the filter and order-by text, and building
 * multi-row insert SQL. The builders append bound values to lists passed in by the caller, and the
 * tests check those lists alongside the SQL text.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import static kd.isc.iscb.platform.core.connector.hive.jdbc.HiveTableUtil.createFilter;
import static kd.isc.iscb.platform.core.connector.hive.jdbc.HiveTableUtil.createOrderBy;
import static kd.isc.iscb.platform.core.connector.hive.jdbc.HiveTableUtil.getTableName;
import static kd.isc.iscb.platform.core.connector.hive.jdbc.HiveTableUtil.prepareInsertSQL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The rules that the jobs rest on.
 */
class HiveTableUtilTest {

	/**
	 * Mirrors the sales table: key id, region NOT NULL and amount nullable, with java.sql.Types
	 * used to narrow bound values.
	 */
	private static final Table SALES = new Table("sales", "id", List.of(new Column("id", Types.INTEGER, "INTEGER", false),
			new Column("region", Types.VARCHAR, "CHARACTER VARYING", false), new Column("amount", Types.INTEGER, "INTEGER", true)));

	@Test
	void cutsOnlyAnUpperOrLowerCasePartitionClause() {
		assertEquals("t", getTableName("t PARTITION (p=1)"));
		assertEquals("t", getTableName("t partition (p=1)"));
		// Mixed-case "Partition" is not cut, and a name that only contains the word, such as
		// t_partition, is left whole.
		assertEquals("t Partition (p=1)", getTableName("t Partition (p=1)"));
		assertEquals("t_partition", getTableName("t_partition"));
	}

	@Test
	void bracketsHoldOnlyTheirBracketCharacter() {
		List<Object> values = new ArrayList<>();
		// The spaces in "(( " are dropped but the brackets are kept, and "7" is narrowed to the
		// Integer 7 because id is INTEGER.
		assertEquals("(( id = ?))", createFilter(SALES, new ArrayList<>(), values, List.of(Map.of("filter_left_bracket", "(( ",
				"filter_column", "id", "filter_value", "7", "filter_right_bracket", "))"))));
		assertEquals(List.of(7), values);
		// Any character other than a bracket in either bracket field, such as "x" or ") OR 1=1",
		// is expected to be refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> createFilter(SALES, new ArrayList<>(), new ArrayList<>(),
				List.of(Map.of("filter_left_bracket", "(x", "filter_column", "id", "filter_value", "7"))));
		assertThrows(IllegalArgumentException.class, () -> createFilter(SALES, new ArrayList<>(), new ArrayList<>(),
				List.of(Map.of("filter_column", "id", "filter_value", "7", "filter_right_bracket", ") OR 1=1"))));
	}

	@Test
	void sortModeIsAscOrDescInAnyCase() {
		// " asc " is trimmed and accepted in any case; a missing mode leaves the field followed by
		// a space, and entries are joined with ", ".
		assertEquals("id asc, region ", createOrderBy(SALES,
				List.of(Map.of("sort_field", "id", "sort_mode", " asc "), Map.of("sort_field", "region"))));
		// A mode that is not asc or desc once trimmed is refused rather than copied into the SQL.
		assertThrows(IllegalArgumentException.class,
				() -> createOrderBy(SALES, List.of(Map.of("sort_field", "id", "sort_mode", "DESC; DROP TABLE sales"))));
	}

	@Test
	void batchRefusesNullOnlyForNonNullableColumns() {
		List<Object> values = new ArrayList<>();
		// Columns follow the table's field order with one (?,?,?) group per row. The first row's
		// missing amount is bound as null because amount is nullable, and its "7" is narrowed to
		// 7.
		assertEquals("INSERT INTO sales(id,region,amount) VALUES (?,?,?), (?,?,?)", prepareInsertSQL(SALES,
				List.of(Map.of("id", "7", "region", "n"), Map.of("id", 8, "region", "s", "amount", 5)), values, new ArrayList<>(), null));
		assertEquals(Arrays.asList(7, "n", null, 8, "s", 5), values);
		// A missing value for the NOT NULL column region is refused; the message naming the field
		// is on the cause, not on the IscBizException itself.
		IscBizException refused = assertThrows(IscBizException.class, () -> prepareInsertSQL(SALES,
				List.of(Map.of("id", 9, "amount", 1)), new ArrayList<>(), new ArrayList<>(), null));
		assertEquals("字段（region）赋值不可为空。", refused.getCause().getMessage());
	}
}
