/*
 * Adapts a DataRow reader into a map reader. read converts each row with toMap and returns null at
 * the end, while the count and close calls pass straight through to the wrapped reader.
 */
package kd.isc.iscb.platform.core.connector.hive.jdbc;

import java.util.Map;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.io.ObjectReader;

public class HiveObjectReader implements ObjectReader<Map<String, Object>>{


    private final ObjectReader<DataRow> dataRowReader;

    public HiveObjectReader(ObjectReader<DataRow> dataRowReader) {
        this.dataRowReader = dataRowReader;
    }


    @Override
    public int getTotalCount() {
        return dataRowReader.getTotalCount();
    }

    @Override
    public Map<String, Object> read() {
        DataRow result = dataRowReader.read();
        if (result == null){
            return null;
        }
        return result.toMap();
    }

    @Override
    public void close() {
        // Closing this reader closes the wrapped reader, which is the only resource it holds.
        dataRowReader.close();
    }
}
