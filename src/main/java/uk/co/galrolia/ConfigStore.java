/*
 * Holds a list of ConfigEntry values keyed by short, alongside a static table that names the known
 * parameter ids. setEntry is the update path: it finds an entry by key, adds a copied entry if
 * none exists, and otherwise overwrites only when matches reports a difference. Lookups scan the
 * list in insertion order.
 */
package uk.co.galrolia;

import java.util.ArrayList;
import java.util.List;

class ConfigStore {

    /**
     * Built as an anonymous ArrayList subclass with an instance initializer, hence the
     * serialVersionUID. Ids come in blocks of 1024 per name prefix: General from 0, Array 1024,
     * Uart 2048, CAN0 3072, CAN1 4096, Tracker 5120, ReTracker 6144, Counter 7168, Snaky 8192, Q1
     * 9216 and Q2 10240; for example, ReTracker.Lens is 6144+3 = 6147. The list is not in id order
     * (15 precedes 5, and 14 precedes 6), so find entries by id, not by index.
     */
    public static List<ParamDef> PARAMETER_DEFINITIONS = new ArrayList<ParamDef>() {
		private static final long serialVersionUID = -9052990145406174070L;
	{
		// The second argument becomes ParamDef.dataType; every value used in this table is a
		// multiple of 4096.
		add(new ParamDef((short) 0,              		(short) 16384,	"General.Name"));
		add(new ParamDef((short) 1,       			(short) 4096,     	"General.CommsID"));
		add(new ParamDef((short) 2,       			(short) 16384,    "General.DeviceID"));
		add(new ParamDef((short) 3,         		(short) 16384,    "General.SiteName"));
		add(new ParamDef((short) 4,      			(short) 16384,    "General.SiteID"));
		add(new ParamDef((short) 15,       		(short) 16384,    "General.UserString"));
		add(new ParamDef((short) 5,		   	(short) 16384, 	"General.LocaleString"));
		add(new ParamDef((short) 14,   	    	(short) 4096, 		"General.TimeZone"));
		add(new ParamDef((short) 6,   	    	(short) 8192, 	"General.SerialNumber"));
		add(new ParamDef((short) 7,				(short) 4096,		"General.HardwareDisable"));
		add(new ParamDef((short) 8,			(short) 4096,		"General.CommsTestMode"));
		add(new ParamDef((short) 9, 	    		(short) 12288, 	"General.MaxVoltage"));
		add(new ParamDef((short) 10,   		(short) 28672, 	"General.AllowedBackboard"));
		add(new ParamDef((short) 11, 	    (short) 4096, 		"General.ApplicationVariant")); 
	
		add(new ParamDef((short) 1024, 	    		(short) 28672, 	"Array.OpMode"));
		add(new ParamDef((short) 1025, 	    				(short) 28672, 	"Array.AOMEnable"));
		
		add(new ParamDef((short) 1026, 	    				(short) 28672, 	"Array.LiveDOCCtrl"));
		add(new ParamDef((short) 1027, 	    				(short) 28672, 	"Array.DOCShift"));
		add(new ParamDef((short) 1028, 	    				(short) 28672, 	"Array.FakeMode"));
		add(new ParamDef((short) 1029, 	    				(short) 28672, 	"Array.DisableProc"));
		
		add(new ParamDef((short) 2048, 	    				(short) 28672, 	"Uart.Uart0Speed"));
		add(new ParamDef((short) 2049, 	    				(short) 28672, 	"Uart.Uart1Speed"));
		
		add(new ParamDef((short) 3072, 	    				(short) 4096, 		"CAN0.Speed"));
		add(new ParamDef((short) 3073, 	    				(short) 4096, 		"CAN0.TestMode"));
		add(new ParamDef((short) 3074, 	    			(short) 4096, 		"CAN0.BiasFactor"));
		add(new ParamDef((short) 3075, 	    				(short) 4096, 		"CAN0.Params"));
		
		add(new ParamDef((short) 4096, 	    				(short) 4096, 		"CAN1.Speed"));
		add(new ParamDef((short) 4097, 	    				(short) 4096, 		"CAN1.TestMode"));
		add(new ParamDef((short) 4098, 	    			(short) 4096, 		"CAN1.BiasFactor"));
		
		add(new ParamDef((short) 5120, 					(short) 28672, 	"Tracker.PeakOnly"));
		add(new ParamDef((short) 5121, 						(short) 28672, 	"Tracker.PosOnly"));
		add(new ParamDef((short) 5122, 					(short) 28672, 	"Tracker.MotionVal"));
		
		add(new ParamDef((short) 6144, 					(short) 4096, 		"ReTracker.Height"));
		add(new ParamDef((short) 6145, 							(short) 4096, 		"ReTracker.X"));
		add(new ParamDef((short) 6146, 							(short) 4096, 		"ReTracker.Y"));
		add(new ParamDef((short) 6147, 						(short) 28672, 	"ReTracker.Lens"));
		add(new ParamDef((short) 6148, 					(short) 12288, 	"ReTracker.Spread"));
		add(new ParamDef((short) 6149, 					(short) 28672, 	"ReTracker.NodeList"));
		add(new ParamDef((short) 6150, 				(short) 28672, 	"ReTracker.DetectFlag"));
		add(new ParamDef((short) 6151, 				(short) 28672, 	"ReTracker.CoupleDetect"));
		add(new ParamDef((short) 6152, 				(short) 12288, 	"ReTracker.CoupleSize"));
		add(new ParamDef((short) 6153, 				(short) 4096, 	"ReTracker.DiscPresent"));
		
		add(new ParamDef((short) 7168, 						(short) 4096, 	"Counter.Linedef0"));
		add(new ParamDef((short) 7169, 						(short) 4096, 	"Counter.Linedef1"));
		add(new ParamDef((short) 7170, 						(short) 4096, 	"Counter.Linedef2"));
		add(new ParamDef((short) 7171, 						(short) 4096, 	"Counter.Linedef3"));
		add(new ParamDef((short) 7172, 						(short) 4096, 	"Counter.Linedef4"));
		add(new ParamDef((short) 7173, 						(short) 4096, 	"Counter.Linedef5"));
		add(new ParamDef((short) 7174, 						(short) 4096, 	"Counter.Linedef6"));
		add(new ParamDef((short) 7175, 						(short) 4096, 	"Counter.Linedef7"));
		add(new ParamDef((short) 7176, 					(short) 8192, 	"Counter.LogPeriod"));
		add(new ParamDef((short) 7177, 						(short) 4096, 	"Counter.OpMode"));
		
		add(new ParamDef((short) 8192, 						(short) 4096, 	"Snaky.TillList"));
		add(new ParamDef((short) 8193, 				(short) 4096, 	"Snaky.ExclusionList"));
		add(new ParamDef((short) 8194, 					(short) 4096, 	"Snaky.OutputFlags"));
		add(new ParamDef((short) 8195,			 		(short) 4096, 	"Snaky.QPath.Npoints"));
		add(new ParamDef((short) 8196,		 		(short) 4096, 	"Snaky.QPath.PointData"));
		
		add(new ParamDef((short) 9216, 				    	(short) 28672, 	"Q1.PriorType"));
		add(new ParamDef((short) 9217, 				    			(short) 4096, 		"Q1.IDs"));
		add(new ParamDef((short) 9218, 				    		(short) 12288, 	"Q1.YOffset"));
		add(new ParamDef((short) 9219, 			    (short) 12288, 	"Q1.LeftCheckoutOffset"));
		add(new ParamDef((short) 9220, 			    (short) 12288, 	"Q1.RightCheckoutOffset"));
		add(new ParamDef((short) 9221, 				    		(short) 12288, 	"Q1.XSplit"));
		add(new ParamDef((short) 9222, 				    	(short) 12288, 	"Q1.LeftIgnore"));
		add(new ParamDef((short) 9223, 				    	(short) 12288, 	"Q1.RightIgnore"));
		add(new ParamDef((short) 9224, 				    	(short) 4096, 		"Q1.Till1QPos"));
		add(new ParamDef((short) 9225, 				    	(short) 4096, 		"Q1.Till2QPos"));
		
		add(new ParamDef((short) 10240, 				    (short) 4096, 		"Q2.QueueAreaWidth"));
		add(new ParamDef((short) 10241, 				    (short) 4096, 		"Q2.QueueAreaWidth2"));
		add(new ParamDef((short) 10242, 				(short) 4096, 		"Q2.CheckoutWidth_Left"));
		add(new ParamDef((short) 10243, 				(short) 4096, 		"Q2.CheckoutWith_Right"));
		add(new ParamDef((short) 10244, 				    (short) 4096, 		"Q2.DistanceToAisle"));
		add(new ParamDef((short) 10245, 				(short) 4096, 		"Q2.RightCheckoutOffsetY"));
		add(new ParamDef((short) 10246, 				    	(short) 4096, 		"Q2.PaypointData"));
	}
	};
    
    /**
     * Kept in insertion order. Nothing here prevents two entries with the same key; in that case
     * findEntry returns the earliest.
     */
    List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
   
	public List<ConfigEntry> getEntries() { return entries; }

	boolean enabled = true;
	boolean autoSave = true;
	boolean busy = false;
	boolean loaded = false;

	public ConfigStore() {
	}
	
	public void clear() {
		if (entries.size()>0) {
			entries.clear();
		}
	}
	
	public ConfigEntry findEntry(short key) {
		for (ConfigEntry entry : entries) {
			if (entry.getKey() == key) {
				return entry;
			}
		}
		return null;
	}
	
	
	/**
	 * Leaves keySize at 0 and data null. Such an entry never matches, so a later setEntry for this
	 * key always overwrites it.
	 */
	public ConfigEntry createEntry(short key) {
		ConfigEntry entry = new ConfigEntry();
		entry.setKey(key);
		entries.add(entry);
		return entry;
	}
	
	/**
	 * Stores a clone of data, so later changes to the caller's array do not reach the entry.
	 */
	public ConfigEntry addEntry(short key, short keySize, byte[] data) {
		ConfigEntry entry = new ConfigEntry();
		entry.setKey(key);
		entry.setKeySize(keySize);
		copyData(entry, data);
		entries.add(entry);
		return entry;
		
	}
	private void copyData(ConfigEntry entry, byte[] data) {
		// With a null entry, nothing is stored.
		if (entry!=null) {
			entry.setData(data.clone());
		}
	}
	
	/**
	 * Only the first keySize bytes are compared. For example, stored {1,2} with size 2 and a call
	 * with size 2 and {1,2,9} match, so the stored array stays {1,2}. Any difference replaces size
	 * and data with a fresh copy.
	 */
	public void setEntry(short key, short keySize, byte[] data) {
		ConfigEntry entry = findEntry(key);
		if (entry == null) {
			addEntry(key, keySize, data);
		} else {
			if (!entry.matches(key, keySize, data)) {
				entry.setKey(key);
				entry.setKeySize(keySize);
				copyData(entry, data);
			}
		}
	}
}
