/*
 * Holds a fixed table of time zone records built once when the class loads, each parsed from an
 * "offset,flag,id" text by the private constructor into a signed millisecond offset, a daylight
 * saving flag and an ID. The static initializer builds the whole table inside one try block, so a
 * ParseException on any entry leaves the table empty. Callers read the table only through
 * getAllTimeZones, which hands out a fresh array each time. Subclasses can build records directly
 * through the protected constructor, which skips parsing.
 */
package uk.co.galrolia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class encapsulates the data required to represent time zone information.
 */
public class GalroliaTimeZoneInfo
{
    /**
     * Specifies whether this time zone offers any periods of Daylight Savings Time
     */
    protected final boolean supportsDST;
    
    /**
     * The base time offset from UTC relevant to this specific time zone
     */
    protected final Date baseUTCoffset;
    
    /**
     * The time zone ID code
     */
    protected final String timezoneID;
    
    
    /**
     * True if this time zone can have daylight savings time
     */
    public boolean getSupportsDST() 
    {
        return supportsDST;
    }
    
    /**
     * The base offset from UTC (not including any daylight savings) in this time zone
     */
    public Date getBaseUTCOffset() 
    {
        // The offset is stored as the Date's milliseconds from the epoch, so calling getTime() on
        // the result gives the signed offset itself, for example -18000000 for an entry written as
        // -05:00:00.
        return baseUTCoffset;
    }
    
    /**
     * The ID of this time zone
     */
    public String getTimeZoneID() 
    {
        return timezoneID;
    }
    
    /**
     * Create a new GalroliaTimeZoneInfo object from the specified comma separated values string
     * @param tz string containing appropriately formatted data
     * @throws ParseException
     */
    private GalroliaTimeZoneInfo(String tz)
    throws ParseException
    {
        // String.split drops trailing empty strings, so a text such as "01:00:00,True," yields
        // only two tokens and is rejected below. Any tokens after the third are ignored.
        String[] tokens = tz.split(",");
        // This is an IllegalArgumentException rather than a ParseException, so the catch in the
        // static initializer does not handle it.
        if ( tokens.length<3 )
            throw new IllegalArgumentException("Not a valid Galrolia Time Zone string");
        
        // The offset is kept as a Date that many milliseconds from the epoch, negative west of UTC.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        // Parsing in UTC makes the parsed time of day on the epoch day equal to the offset in
        // milliseconds. Without it the JVM's default zone would shift every result by the local
        // offset.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every minus sign is stripped so the formatter sees an unsigned time, for example
        // "-04:30:00" becomes "04:30:00", which parses to 16200000 ms. A text the pattern cannot
        // read throws ParseException out of the constructor.
        long offset = f.parse(tokens[0].replace("-", "")).getTime();
        // The sign is restored from the original token, so "-04:30:00" ends as -16200000 ms and
        // "05:45:00" as 20700000 ms.
        this.baseUTCoffset = new Date(tokens[0].startsWith("-") ? -offset : offset);
        
        // parseBoolean ignores case, so the table's "True" gives true and "False" gives false. Any
        // other text, including a misspelling, also gives false rather than an error.
        this.supportsDST = Boolean.parseBoolean(tokens[1]);
        
        // The ID is taken exactly as written, with no trimming, so spaces around the comma would
        // remain part of it.
        this.timezoneID = tokens[2];
    }

    /**
     * Create an GalroliaTimeZoneInfo object from the arguments specified
     * @param dst whether the time zone has daylight savings time or not
     * @param utc the base UTC offset
     * @param id the ID of the time zone
     */
    protected GalroliaTimeZoneInfo(boolean dst, Date utc, String id)
    {
        // The arguments are stored as given, with no parsing or checks. A null date or ID is kept
        // as is.
        this.supportsDST = dst;
        this.baseUTCoffset = utc;
        this.timezoneID = id;
    }
    
    
    /**
     * The table is assigned once in the static initializer below and is only handed out as a copy.
     */
    private static final GalroliaTimeZoneInfo[] zones;
    
    static 
    {
        // This starts as an empty array so that the final field still gets a value when parsing
        // fails. In that case the table holds no zones at all.
        GalroliaTimeZoneInfo[] tzs = new GalroliaTimeZoneInfo[0];
        
        try 
        {
            // The entries are in one array literal, so if any constructor call throws, the
            // assignment never happens and none of the entries are kept. UTC comes first. The rest
            // run by offset from -12:00:00 up to 13:00:00, and several zones share an offset with
            // different DST flags.
            tzs = new GalroliaTimeZoneInfo[] 
                      {
                          new GalroliaTimeZoneInfo("00:00:00,False,UTC"),
                          new GalroliaTimeZoneInfo("-12:00:00,False,Dateline Standard Time"),
                          new GalroliaTimeZoneInfo("-11:00:00,False,Samoa Standard Time"),
                          new GalroliaTimeZoneInfo("-10:00:00,False,Hawaiian Standard Time"),
                          new GalroliaTimeZoneInfo("-09:00:00,True,Alaskan Standard Time"),
                          new GalroliaTimeZoneInfo("-08:00:00,True,Pacific Standard Time"),
                          new GalroliaTimeZoneInfo("-08:00:00,True,Pacific Standard Time (Mexico)"),
                          new GalroliaTimeZoneInfo("-07:00:00,False,US Mountain Standard Time"),
                          new GalroliaTimeZoneInfo("-07:00:00,True,Mountain Standard Time (Mexico)"),
                          new GalroliaTimeZoneInfo("-07:00:00,True,Mountain Standard Time"),
                          new GalroliaTimeZoneInfo("-06:00:00,False,Central America Standard Time"),
                          new GalroliaTimeZoneInfo("-06:00:00,True,Central Standard Time"),
                          new GalroliaTimeZoneInfo("-06:00:00,True,Mexico Standard Time"),
                          new GalroliaTimeZoneInfo("-06:00:00,True,Central Standard Time (Mexico)"),
                          new GalroliaTimeZoneInfo("-06:00:00,False,Canada Central Standard Time"),
                          new GalroliaTimeZoneInfo("-05:00:00,False,SA Pacific Standard Time"),
                          new GalroliaTimeZoneInfo("-05:00:00,True,Eastern Standard Time"),
                          new GalroliaTimeZoneInfo("-05:00:00,False,US Eastern Standard Time"),
                          new GalroliaTimeZoneInfo("-04:30:00,False,Venezuela Standard Time"),
                          new GalroliaTimeZoneInfo("-04:00:00,True,Paraguay Standard Time"),
                          new GalroliaTimeZoneInfo("-04:00:00,True,Atlantic Standard Time"),
                          new GalroliaTimeZoneInfo("-04:00:00,False,SA Western Standard Time"),
                          new GalroliaTimeZoneInfo("-04:00:00,True,Central Brazilian Standard Time"),
                          new GalroliaTimeZoneInfo("-04:00:00,True,Pacific SA Standard Time"),
                          new GalroliaTimeZoneInfo("-03:30:00,True,Newfoundland Standard Time"),
                          new GalroliaTimeZoneInfo("-03:00:00,True,E. South America Standard Time"),
                          new GalroliaTimeZoneInfo("-03:00:00,True,Argentina Standard Time"),
                          new GalroliaTimeZoneInfo("-03:00:00,False,SA Eastern Standard Time"),
                          new GalroliaTimeZoneInfo("-03:00:00,True,Greenland Standard Time"),
                          new GalroliaTimeZoneInfo("-02:00:00,True,Mid-Atlantic Standard Time"),
                          new GalroliaTimeZoneInfo("-01:00:00,True,Azores Standard Time"),
                          new GalroliaTimeZoneInfo("-01:00:00,False,Cape Verde Standard Time"),
                          new GalroliaTimeZoneInfo("00:00:00,True,Morocco Standard Time"), 
                          new GalroliaTimeZoneInfo("00:00:00,True,GMT Standard Time"),
                          new GalroliaTimeZoneInfo("01:00:00,True,W. Europe Standard Time"),
                          new GalroliaTimeZoneInfo("01:00:00,True,Central Europe Standard Time"),
                          new GalroliaTimeZoneInfo("01:00:00,True,Romance Standard Time"),
                          new GalroliaTimeZoneInfo("01:00:00,True,Central European Standard Time"),
                          new GalroliaTimeZoneInfo("01:00:00,False,W. Central Africa Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,Jordan Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,GTB Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,Middle East Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,E. Europe Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,Egypt Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,False,South Africa Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,FLE Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,Israel Standard Time"),
                          new GalroliaTimeZoneInfo("02:00:00,True,Namibia Standard Time"),
                          new GalroliaTimeZoneInfo("03:00:00,True,Arabic Standard Time"),
                          new GalroliaTimeZoneInfo("03:00:00,False,Arab Standard Time"),
                          new GalroliaTimeZoneInfo("03:00:00,True,Russian Standard Time"),
                          new GalroliaTimeZoneInfo("03:00:00,False,E. Africa Standard Time"),
                          new GalroliaTimeZoneInfo("03:30:00,True,Iran Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,False,Arabian Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,True,Azerbaijan Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,True,Caucasus Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,True,Mauritius Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,False,Georgian Standard Time"),
                          new GalroliaTimeZoneInfo("04:00:00,True,Armenian Standard Time"),
                          new GalroliaTimeZoneInfo("04:30:00,False,Afghanistan Standard Time"),
                          new GalroliaTimeZoneInfo("05:00:00,True,Ekaterinburg Standard Time"),
                          new GalroliaTimeZoneInfo("05:00:00,True,Pakistan Standard Time"),
                          new GalroliaTimeZoneInfo("05:00:00,False,West Asia Standard Time"),
                          new GalroliaTimeZoneInfo("05:30:00,False,India Standard Time"),
                          new GalroliaTimeZoneInfo("05:45:00,False,Nepal Standard Time"),
                          new GalroliaTimeZoneInfo("06:00:00,True,N. Central Asia Standard Time"),
                          new GalroliaTimeZoneInfo("06:00:00,False,Central Asia Standard Time"),
                          new GalroliaTimeZoneInfo("06:00:00,False,Sri Lanka Standard Time"),
                          new GalroliaTimeZoneInfo("06:30:00,False,Myanmar Standard Time"),
                          new GalroliaTimeZoneInfo("07:00:00,False,SE Asia Standard Time"),
                          new GalroliaTimeZoneInfo("07:00:00,True,North Asia Standard Time"),
                          new GalroliaTimeZoneInfo("08:00:00,False,China Standard Time"),
                          new GalroliaTimeZoneInfo("08:00:00,True,North Asia East Standard Time"),
                          new GalroliaTimeZoneInfo("08:00:00,False,Singapore Standard Time"),
                          new GalroliaTimeZoneInfo("08:00:00,True,W. Australia Standard Time"),
                          new GalroliaTimeZoneInfo("08:00:00,False,Taipei Standard Time"),
                          new GalroliaTimeZoneInfo("09:00:00,False,Tokyo Standard Time"),
                          new GalroliaTimeZoneInfo("09:00:00,False,Korea Standard Time"),
                          new GalroliaTimeZoneInfo("09:00:00,True,Yakutsk Standard Time"),
                          new GalroliaTimeZoneInfo("09:30:00,True,Cen. Australia Standard Time"),
                          new GalroliaTimeZoneInfo("09:30:00,False,AUS Central Standard Time"),
                          new GalroliaTimeZoneInfo("10:00:00,False,E. Australia Standard Time"),
                          new GalroliaTimeZoneInfo("10:00:00,True,AUS Eastern Standard Time"),
                          new GalroliaTimeZoneInfo("10:00:00,False,West Pacific Standard Time"),
                          new GalroliaTimeZoneInfo("10:00:00,True,Tasmania Standard Time"),
                          new GalroliaTimeZoneInfo("10:00:00,True,Vladivostok Standard Time"),
                          new GalroliaTimeZoneInfo("11:00:00,False,Central Pacific Standard Time"),
                          new GalroliaTimeZoneInfo("12:00:00,True,New Zealand Standard Time"),
                          new GalroliaTimeZoneInfo("12:00:00,False,Fiji Standard Time"),
                          new GalroliaTimeZoneInfo("13:00:00,False,Tonga Standard Time")
                        };
        }
        catch (ParseException e) 
        {
            // The exception itself is discarded after this message, and loading continues with the
            // empty table. From then on getAllTimeZones returns a zero-length array.
            System.err.println("Error in Galrolia API: Incorrect Timezone Format!");
        }
        
        // This single assignment after the try/catch gives the final static field exactly one
        // value on both paths.
        zones = tzs;
    }
    
    /**
     * Returns the list of zones
     * @return a copy of the list of zones
     */
    public static GalroliaTimeZoneInfo[] getAllTimeZones()
    {
        // Arrays.copyOf returns a new array holding the same element references. A caller can
        // reorder or overwrite its copy without changing the shared table, while the records
        // themselves are shared.
        return Arrays.copyOf(zones, zones.length);
    }
}
