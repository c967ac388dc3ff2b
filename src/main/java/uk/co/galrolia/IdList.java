/*
 * Holds a list of Long ids; setIds replaces the list reference itself.
 */
package uk.co.galrolia;

import java.util.ArrayList;
import java.util.List;

class IdList {
	private List<Long> ids = new ArrayList<Long>();
	
	List<Long> getIds() { return ids; }
	void setIds(List<Long> value) { ids = value; }
}
