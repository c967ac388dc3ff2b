/*
 * Holds id range fields, a count and a Long-keyed record map; getRecords returns the map itself.
 */
package uk.co.galrolia;

import java.util.HashMap;

class RecordIndex {
	public long firstId;
	public long lastId;
	public long count;
	
	private HashMap<Long, Record> records = new HashMap<Long, Record>();
	
	public HashMap<Long, Record> getRecords() {
		return records;
	}
}
