/*
 * Keeps entries in insertion order; findEntry returns the first with that id, or null.
 */
package uk.co.galrolia;

import java.util.ArrayList;
import java.util.List;

class EntryList {
	List<Entry> entries = new ArrayList<Entry>();
	
	public void addEntry(Entry entry) {
		entries.add(entry);
	}
	
	public Entry findEntry(int id) {
		for(Entry entry : entries) {
			if(entry.id == id)
				return entry;
		}
		return null;
	}
}
