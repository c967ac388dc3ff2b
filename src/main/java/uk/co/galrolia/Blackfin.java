package uk.co.galrolia;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import uk.co.galrolia.BlackfinFlashConstants.Flash_Counter;
import uk.co.galrolia.BlackfinFlashConstants.Flash_General;
import uk.co.galrolia.BlackfinPacketDefines.Commands;
import uk.co.galrolia.BlackfinPacketDefines.DiagnosticTableSubCommands;
import uk.co.galrolia.BlackfinPacketDefines.PeopleCounterSubCommands;

/**
 * This class contains methods for reading and writing data to an Galrolia device. The class will be able to return all 
 * the data relating to the overall device, i.e. the name and location of the device, and the current count on the 
 * device. All the commands prefixed with "Get" will read the flash
 * information of the unit or network and return the relevant value. All the commands prefixed with "Set" will change 
 * the flash entry for the unit or servers and write the new values out to the units.
 * <p>
 * See also: <br>
 * <ul> {@link BlackfinNetwork} </ul>
 **/
public class Blackfin {

    /** Max length in bytes of a property string */
    public static int MAX_PROPERTY_STRING = 64;
    
    /** Max length in bytes of the device ID string */
    public static int MAX_DEVICEID_STRING = 160;

    /** 
     * Stores information related to the result data of the count from the device, i.e. the counts and the time at 
     * which they were taken.
     */
    public class Count {

        /**
         * The array of counts for every line.
         */
        public List<Long> countLines = new ArrayList<Long>();

        /**
         * The calendar time at which the counts were taken
         */
        public Calendar countTime;

    }

    /**
     * Stores entry information for errors and warnings from the device.
     */
    public class DeviceLogEntry {

        /**
         * Stores the value of the error generated on the device
         */
        public String errorDescription = "";

        /**
         * The calendar time at which the error occurred.
         */
        public Calendar timestamp;
    }

    /**
     * Stores lists of device error, warning and info entries to allow multiple results to be returned.
     * 
     */
    public class DeviceStatus {

        /**
         * The list of warnings.
         */
        public List<DeviceLogEntry> m_warnList = new ArrayList<DeviceLogEntry>();

        /**
         * The list of errors.
         */
        public List<DeviceLogEntry> m_errorList = new ArrayList<DeviceLogEntry>();

        /**
         * The list of info entries.
         */
        public List<DeviceLogEntry> m_infoList = new ArrayList<DeviceLogEntry>();

    }

    /**
     * The network connection of this device.
     */
    private BlackfinNetwork connection = null;

    // These variables are used by the Threads
    private volatile boolean responseReceived = false;

    private IdList responseData;

    private long requestTime = 0;

    /**
     * Gets the current count data from the device. Throws exceptions if an input/output error occurred.
     * 
     * @return a Count holding one value for each of the lines on the device and the unit time.
     */
    public Count GetCurrentCount() throws IOException {
        boolean timedOut = false;
        Calendar tm = null;

        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();

        // The device time is read before the counts so the returned Count carries the time at the
        // moment the request was made.
        if (vbf.writeGalroliaTime(false, 0L))
        {
            tm = fromDeviceTime(vbf.getGalroliaTime());
        }
        else
        {
            throw new IOException();
        }


        Command counts = new Command(false, "Result Data (Simple 2 Count Lines)", Commands.PEOPLE_COUNTER, 
                PeopleCounterSubCommands.COUNTS, (byte)0x01, (byte)0x03, (byte)0x01, (short)1200);
        // Cleared before the stream starts so a response from an earlier request does not end the
        // wait at once.
        responseReceived = false;

        connection.getMasterDevice().startStream(counts);
        requestTime = System.currentTimeMillis();

        // Waits for setResponseData, which the stream handler calls from another thread, or for 3
        // seconds after the stream was started, or until the caller is interrupted.
        while (! responseReceived) // wait for response
        {
            if (isTimedOut(3000))
            {
                responseReceived = true;
                timedOut = true;
            }

            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e1)
            {
                Thread.currentThread().interrupt();
                timedOut = true;
                break;
            }
        }

        if (timedOut)
        {
            throw new IOException();
        }

        Count countData = new Count();

        // Each id in the response is a Long count, one per line, kept in the order received.
        for (Long count : responseData.getIds()) // for all lines, set all counts
        {
            countData.countLines.add(count);
        }
        countData.countTime = tm;

        return countData;
    }

    /**
     * Gets the warning and error data from the device. Throws any exceptions that occur with getting the counter data 
     * from the device.
     * 
     * @return a DeviceStatus object that contains lists of warnings, errors and info entries relating to the device log
     */
    public DeviceStatus GetDeviceStatus() throws IOException {
        DeviceStatus status = new DeviceStatus();

        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();

        if (!vbf.requestLogReset())
        {
            throw new IOException();
        }

        boolean failed = false;

        long first = vbf.getLogEntries().firstId;
        long numEntries = vbf.getLogEntries().lastId;

        // Code to limit the number of log entries requested in one go
        // and ensure that all records get received from the monitor
        long fullRequests = (numEntries - first) / 5;
        // The remainder request covers startPos to startPos+partRequests inclusive, which is one
        // entry more than the remainder itself, so it reaches the index equal to end.
        long partRequests = (numEntries - first) % 5;
        long startPos = first;
        long endPos = 0;
        
        while (fullRequests != 0)
        {
            // Five entries per request: the range is inclusive, so +4 rather than +5.
            endPos = startPos + 4;
            
            if (!vbf.requestLogEntries(startPos, endPos))
            {
                failed = true;
            }
            startPos = endPos + 1;
            --fullRequests;
        }
        
        if (partRequests != 0)
        {
            if (!vbf.requestLogEntries(startPos, startPos + partRequests))
            {
                failed = true;
            }

        }
        
        if (failed)
        {
            throw new IOException();
        }

        // Only the error and warning lists are cleared; info entries are appended to m_infoList as
        // it stands.
        status.m_errorList.clear();
        status.m_warnList.clear();

        // Keys are sorted so entries are reported in log-index order regardless of how the map
        // stores them.
        Set<Long> keyset = vbf.getLogEntries().getRecords().keySet();

        Long[] keys = new Long[keyset.size()];

        keys = keyset.toArray(keys);

        Arrays.sort(keys);

        for (Long k : keys)
        {
            Record entry = vbf.getLogEntries().getRecords().get(k);

            if ((entry.type & 0x00800000) == 0x00800000) // fatal error
            {
                DeviceLogEntry errorEntry =new DeviceLogEntry();

                // The code itself is printed in hex after the text inside the brackets.
                errorEntry.errorDescription = String.format("Fatal Error Code [0x%X]", entry.type);
                errorEntry.timestamp = fromDeviceTime(entry.timestamp);

                status.m_errorList.add(errorEntry);
            }
            else if ((entry.type & 0x00400000) == 0x00400000) // warning or info ?
            {
                DeviceLogEntry warnEntry = new DeviceLogEntry();

                if ((entry.type == 0x00400003) ||
                        (entry.type == 0x00400004) ||
                        (entry.type == 0x00400009))
                {
                    String warningString = "";

                    if (entry.type == 0x00400003){ warningString += "Set: ";}
                    if (entry.type == 0x00400004){ warningString += "Clear: ";}
                    if (entry.type == 0x00400009){ warningString += "Still at: ";}

                    // The payload must hold at least four bytes, otherwise readUnsignedByte throws
                    // EOFException out of this method.
                    ByteArrayInputStream bais = new ByteArrayInputStream(entry.payload);
                    DataInputStream dis = new DataInputStream(bais);

                    int byte1 = dis.readUnsignedByte();
                    int byte2 = dis.readUnsignedByte();
                    int byte3 = dis.readUnsignedByte();
                    int byte4 = dis.readUnsignedByte();     

                    // The four payload bytes are little-endian; for example bytes 05 00 00 00 give
                    // level 5.
                    long warningLevel = 0x0L;

                    warningLevel |= byte1;
                    warningLevel |= (long) byte2 << 8;
                    warningLevel |= (long) byte3 << 16;
                    warningLevel |= (long) byte4 << 24;

                    switch ((int) warningLevel)
                    {
                        case 0x00000001:
                            warningString += "Unit ID not configured";
                            break;
                        case 0x00000002:
                            warningString += "Node not responding";
                            break;
                        case 0x00000003:
                            warningString += "Node not being polled";
                            break;
                        case 0x00000004:
                            warningString += "Unit ID clash";
                            break;
                        case 0x00000005:
                            warningString += "Too many overlapping units";
                            break;
                        case 0x00000006:
                            warningString += "Excessive voltage detected";
                            break;
                        default:
                            // Levels 0 and negative values after the int cast fall through here
                            // and leave only the "Set: "/"Clear: "/"Still at: " prefix.
                            if (warningLevel >= 0x00000007)
                            {
                                String warnString = Integer.toString((int) warningLevel);
                                warningString += "Warning level [" + warnString + "]";
                            }
                            break;
                    }

                    warnEntry.errorDescription = warningString;
                    warnEntry.timestamp = fromDeviceTime(entry.timestamp);
                    status.m_warnList.add(warnEntry);
                }
            }
            else if ((entry.type == 0x00000002) || (entry.type == 0x00000003))
            {
                DeviceLogEntry infoEntry = new DeviceLogEntry();

                infoEntry.timestamp = fromDeviceTime(entry.timestamp);
                infoEntry.errorDescription = "Unit reset";

                status.m_infoList.add(infoEntry);
            }
        }

        return status;
    }

    /**
     * Gets the current time set in the Galrolia monitor. Throws any exceptions that occurs with getting the count data 
     * from the device.
     * 
     * @return a Calendar object set to the unit's current time
     */
    public Calendar GetUnitTime() throws IOException {
        Calendar timeOut = null;

        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();

        if (vbf.writeGalroliaTime(false, 0L))
        {
            timeOut = fromDeviceTime(vbf.getGalroliaTime());
        }
        else
        {
            throw new IOException();
        }

        return timeOut;
    }

    /**
     * Gets the locale string stored on the unit.
     */
    public String GetUnitLocale() throws IOException {

        return readStringFlash(Flash_General.GENERAL_LOCALE);
    }

    /**
     * Gets the locale string stored on the unit.
     */
    public String GetLocaleString() throws IOException {

        return readStringFlash(Flash_General.GENERAL_LOCALE);
    }

    /**
     * Gets the user string stored on the unit.
     */
    public String GetUserString() throws IOException {

        return readStringFlash(Flash_General.GENERAL_USERSTRING);
    }

    /**
     * Internal use only; finds which counters are enabled on the device.
     * @return A list of the indices of the enabled counters, or null if they could not be read.
     */
    private List<Byte> getEnabledCounters() {
        VirtualBlackfin vbf = connection.getMasterDevice();
        
        // Contact the device to get the bitfield that states which lines are enabled 
        try {
            if (! vbf.requestEntry(Flash_Counter.FKE_COUNTER_STATUS, true))
            {
                return null;
            }
        } catch (IOException e1) {
            return null;
        }
        
        ConfigEntry statusEntry = vbf.getFlashTable().findEntry(Flash_Counter.FKE_COUNTER_STATUS);
        
        if (statusEntry == null) {
            return null;
        }
        byte[] status = statusEntry.getData();
        
        List<Byte> enabledCounters = new ArrayList<Byte>();   
        
        // The key size gives the number of status bytes, one per counter; bit 0 of each byte marks
        // that counter as enabled.
        int nCounters = statusEntry.getKeySize();
        
        // collect the numbers of the counters whose enabled bit is set
        for (byte i = 0; i < nCounters; ++i)
        {
            if ((status[i] & 1) == 1)
            {
                // here we are adding the current counter-number
                enabledCounters.add(i);
            }
        }
        
        return enabledCounters;
    }
    
    /**
     * Retrieves the register labels from the device, resulting in a list of the names of the enabled registers.
     * 
     * @return a List<String> of the names of the registers from the device
     */
    public List<String> GetRegisterLabels() throws IOException {
        checkConnected();

        List<String> labels = new ArrayList<String>();
        VirtualBlackfin vbf = connection.getMasterDevice();        
        List<Byte> enabledCounters = getEnabledCounters();
        
        if (enabledCounters == null) {
            throw new IOException();
        }
        // now we need to fetch the names for only those lines that are enabled
        
        // create a list of keys to fetch the labels for only the enabled lines
        List<Short> keys = new ArrayList<Short>();
        for (byte i : enabledCounters) {
            // Label keys start at 0x1e10 and are offset by the counter index, matching the indices
            // from 0x1e00.
            keys.add((short)(Flash_Counter.FKE_COUNTER_RULE00 + i));
        }
        
        if (!vbf.requestEntries(keys, true))
        {
            throw new IOException();
        }
        
        for (short key : keys) {
            ConfigEntry entry = vbf.getFlashTable().findEntry(key);
            ByteArrayInputStream bais = new ByteArrayInputStream(entry.getData());
            BufferedReader br = new BufferedReader(new InputStreamReader(bais));
            // The label is the text before the first '|' on the first line of the entry; a line
            // without '|' makes substring throw.
            String rule = br.readLine().trim();
            int idx = rule.indexOf('|');

            labels.add(rule.substring(0, idx));
        }

        return labels;
    }

    /**
     * Gets the MAC address of the device. Throws any exceptions that occur with getting the data from the device.
     * 
     * @return the address in readable form
     */
    public String GetMACAddress() throws IOException {
        checkLinked();

        return connection.getMasterDevice().getConfigBlock().getMacAddress();
    }

    /**
     * Gets the IP address of the remote server on the currently connected device. Throws any exceptions that occur 
     * with getting the data from the device.
     * 
     * @return the IP address of the remote server
     */
    public Inet4Address GetClientConfigIP() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getClientIp();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Gets the hostname of the remote server on the currently connected device. Throws any exceptions that occur with 
     * getting the data from the device.
     * 
     * @return the hostname of the remote server
     */
    public String GetClientConfigHostname() throws IOException {
        checkLinked();

        return connection.getMasterDevice().getConfigBlock().getHostName();
    }

    /**
     * Gets the application port number of the remote server on the currently connected device. Throws any exceptions 
     * that occur with getting the data from the device.
     * 
     * @return the port number of the remote server; one above 32767 comes back negative, with the port in its 16 bits
     */
    public short GetClientConfigPort() throws IOException {
        checkLinked();

        return connection.getMasterDevice().getConfigBlock().getPort();
    }

    /**
     * Gets the response timeout of the remote server on the currently connected device. Throws any exceptions that 
     * occur with getting the data from the device.
     * 
     * @return the timeout (in seconds)
     */
    public int GetClientConfigTimeout() throws IOException {
        checkLinked();

        return connection.getMasterDevice().getConfigBlock().getTimeout();
    }

    /**
     * Returns whether the client is enabled for the current device.
     * 
     * @return true if client is enabled
     */
    public boolean GetClientConfigEnable() throws IOException {
        checkLinked();

        return connection.getMasterDevice().getConfigBlock().isEnabled();
    }

    /**
     * Gets the time zone from the currently connected device.
     * @return the time zone
     */
    public GalroliaTimeZone GetUnitTimeZone() throws IOException {
        short tz = readShortFlash(Flash_General.GENERAL_TIMEZONE);

        // mask out MSB
        int index = tz 
                & 0x7fff;

        // MSB set if DST is enabled
        boolean use_dst = (tz & 0x8000) > 0;

        // An index past the end of the table means the stored setting is unusable, so an
        // IOException is thrown below.
        if (GalroliaTimeZoneInfo.getAllTimeZones().length > index) {
            GalroliaTimeZone timezone = new GalroliaTimeZone(GalroliaTimeZoneInfo.getAllTimeZones()[index]);

            if (timezone.supportsDST) {
                timezone.setApplyDST(use_dst);
            }

            return timezone;
        }

        throw new IOException("Invalid time zone setting");
    }




    /**
     * Gets the user defined name of the unit. Throws any exceptions that occur with getting the data from the device.
     * 
     * @return the name of the unit
     */
    public String GetDeviceName() throws IOException {
        return readStringFlash(Flash_General.GENERAL_NAME);
    }

    /**
     * Gets the user defined ID of the unit. Throws any exceptions that occur with getting the data from the device.
     * 
     * @return the ID of the unit
     */
    public String GetDeviceID() throws IOException {
        return readStringFlash(Flash_General.GENERAL_DEVICE_ID);
    }

    /**
     * Gets the user defined UniqueID of the site. Throws any exceptions that occur with getting the data from the 
     * device.
     * 
     * @return the ID of the site
     */
    public String GetSiteID() throws IOException 
    {
        return readStringFlash(Flash_General.GENERAL_SITE_ID);

    }

    /**
     * Gets the serial number of the unit. Throws any exceptions that occur with getting the data from the device.
     * 
     * @return the serial number
     */
    public int GetSerialNumber() throws IOException 
    {
        return readIntFlash(Flash_General.GENERAL_SERIALNUM);
    }

    /**
     * internal function (for backwards compatibility)
     */
    public int GetCountLogInterval() throws IOException 
    {
        return GetCountLogPeriod();
    }

    /**
     * Gets the period at which counts will be recorded.
     * @return the period at which counts will be recorded
     */
    public int GetCountLogPeriod() throws IOException 
    {
        return readIntFlash(Flash_Counter.FKE_LOGPERIOD);
    }

    /**
     * Gets the user defined Name of the site. Throws any exceptions that occur with getting the data from the device.
     * 
     * @return the name of the site
     */
    public String GetSiteName() throws IOException 
    {
        return readStringFlash(Flash_General.GENERAL_SITE_NAME);
    }

    /**
     * Same as GetUpTime.
     */
    public BigInteger GetUptime() throws IOException 
    {
        return GetUpTime();               
    }

    /**
     * Reads the up time value from the device's diagnostic table.
     */
    
    public BigInteger GetUpTime() throws IOException 
    {
        
        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();

        ArrayList<Integer> entries = new ArrayList<Integer>();

        entries.add(2);

        Command diagnosticStream = new Command(true, "Diagnostic Table", Commands.DIAGNOSTICS, 
                DiagnosticTableSubCommands.TABLE_STREAM, (byte)0x08, (byte)0x03, (byte)0x01, (short)1200);


        // The diagnostic entry is cleared before the stream starts, so the value returned comes
        // from this stream.
        if (vbf.requestEntryClear(entries))
        {
            if (vbf.startStream(diagnosticStream)){
                return vbf.getUpTime();
            }
            else
            {
                throw new IOException(); 
            }

        }
        else
        {
            throw new IOException();
        }

        

        
    }

    /**
     * Get the last N counts from the log
     * @param n maximum number of returned counts
     * @return list of the logged counts
     */
    public List<Blackfin.Count> GetLastNCounts(long n) throws IOException
    {
        checkConnected();

        VirtualBlackfin counter = connection.getMasterDevice();

        if (counter.requestLogCount())
        {

            long firstIndex = 0;
            long lastIndex = 0;

            long availableCounts = 0;

            // An empty or inconsistent log (end not above start) returns an empty list without
            // reading anything.
            availableCounts = counter.getEventLog().lastId - counter.getEventLog().firstId;
            if (availableCounts <= 0)
            {
                return new ArrayList<Count>();
            }

            // n is capped at the number of available entries so firstIndex never falls before the
            // log start.
            if (availableCounts < n){
                n = availableCounts;
            }

            // The last n entries end at the log end, so firstIndex is end - n; readCounts reads up
            // to but not including lastIndex.
            firstIndex = counter.getEventLog().lastId - n;

            lastIndex = counter.getEventLog().lastId;

            return readCounts(counter, firstIndex, lastIndex);

        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Gets the logged counts within the given time range
     * @param startTime the start of the time range
     * @param endTime the end of the time range
     * @return list of the logged counts
     */
    public List<Count> GetCounts(Calendar startTime, Calendar endTime) throws IOException
    {
        checkConnected();

        VirtualBlackfin counter = connection.getMasterDevice();
        long start = toDeviceTime(startTime);
        long end = toDeviceTime(endTime);
        
        if (counter.requestLogTimeRange(start, end))
        {
            long firstIndex = 0;
            long lastIndex = 0;
            long availableCounts = 0;
            
            firstIndex = counter.getEventLog().firstId;

            lastIndex = counter.getEventLog().lastId;        

            availableCounts = counter.getEventLog().lastId - counter.getEventLog().firstId;
            if (availableCounts <= 0)
            {
                return new ArrayList<Count>();
            }

            return readCounts(counter, firstIndex, lastIndex);
        }
        else
        {
            throw new IOException();
        }
    }

    private List<Blackfin.Count> readCounts(VirtualBlackfin counter, long nFirst, 
            long nLast)throws IOException {
        // Each record is sized as 6 bytes of header plus 4 bytes per enabled counter; with 2
        // counters that gives 4196 / 14 = 299 records per request.
        final int MAX_REQ_SIZE = 4196;
        // Used as the chunk size only when the enabled counters cannot be read.
        long chunksize = 100;
        
        List<Byte> enabledCounters = getEnabledCounters();
        
        if (enabledCounters != null)
        {
            int nCounters = enabledCounters.size();
            chunksize = MAX_REQ_SIZE / (6 + nCounters * 4);
        }

        
        boolean bBackedOff = false;
        long nChunkFirst = nFirst;

        while (nChunkFirst < nLast)
        {
            // The last chunk is trimmed so the request does not run past nLast.
            if ((nLast - nChunkFirst) < chunksize)
            {
                chunksize = nLast - nChunkFirst;
            }

            // The range passed to requestLogRange is treated as inclusive of nChunkLast, so the
            // next chunk starts at nChunkLast + 1.
            long nChunkLast = nChunkFirst  + chunksize;

            if (!counter.requestLogRange(nChunkFirst, nChunkLast))
            {
                // After one failure the chunk size drops to 28 and the same start is retried; a
                // second failure of any chunk ends the read with an IOException.
                if (!bBackedOff)
                {
                    bBackedOff = true;
                    chunksize = 28;
                }
                else
                {
                    throw new IOException();
                }
                // Try again with smaller request
            }
            else
            {
                nChunkFirst = nChunkLast + 1;
            }
        }

        // The event log may hold records from earlier requests, so only keys in [nFirst, nLast)
        // are returned below, in ascending order.
        Set<Long> keyset = counter.getEventLog().getRecords().keySet();

        Long[] keys = new Long[keyset.size()];

        keys = keyset.toArray(keys);

        Arrays.sort(keys);

        List<Count> countList = new ArrayList<Count>();
        
        // keep only the entries within the requested index range
        for (Long k : keys)
        {
            if ( (k >= nFirst) && (k < nLast))
            {
                Record logEntry = counter.getEventLog().getRecords().get(k);

                byte[] data = logEntry.payload;

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                Count countData = new Count();  

                // The record's type field holds the number of 4-byte little-endian counter values
                // in its payload; a shorter payload throws EOFException.
                for (int i = 0; i < logEntry.type; i++) // for all lines, set all counts
                {
                    int byte1 = dis.readUnsignedByte();
                    int byte2 = dis.readUnsignedByte();
                    int byte3 = dis.readUnsignedByte();
                    int byte4 = dis.readUnsignedByte();     

                    long value = 0x0L;

                    value |= byte1;
                    value |= (long) byte2 << 8;
                    value |= (long) byte3 << 16;
                    value |= (long) byte4 << 24;

                    countData.countLines.add(i, value);
                }

                countData.countTime = fromDeviceTime(logEntry.timestamp);

                countList.add(countData);
            }
        }

        return countList;
    }

    /**
     * Determines whether DHCP is enabled on the device. Throws any exceptions that occur 
     * with getting the data from the device.
     * 
     * @return true if DHCP is enabled, otherwise false
     */
    public boolean GetDHCPEnabled() throws IOException {
        checkLinked();

        Boolean dhcpEnabled = connection.getMasterDevice().getConfigBlock().getDhcp();

        if (dhcpEnabled != null)
        {
            return dhcpEnabled.booleanValue();
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Get the IP address of the device. Throws any exceptions that occur with getting the data from 
     * the device.
     * 
     * @return the IP address of the device
     */
    public Inet4Address GetIPAddress() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getIpAddress();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Get the network mask of the device. Throws any exceptions that occur with getting the data 
     * from the device.
     * 
     * @return the subnet mask
     */
    public Inet4Address GetSubnetMask() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getSubnet();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Get the gateway of the device. Throws any exceptions that occur with getting the data from the 
     * device.
     * 
     * @return the gateway IP address
     */
    public Inet4Address GetGateway() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getGateway();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Gets the firmware version string currently installed. Throws any exceptions that occur with getting the data 
     * from the device.
     * 
     * @return the firmware version string
     */
    public String GetIPFirmwareVersion() throws IOException {
        checkLinked();

        return  connection.getMasterDevice().getConfigBlock().getVersion();
    }

    /**
     *  Gets the monitor's firmware version string. Throws any exceptions that occur with getting the 
     *  data from the device.
     *  @return the firmware version string
     */
    public String GetMonitorFirmwareVersion() throws IOException {

        checkConnected();

        if (connection.getMasterDevice().requestTimeSync(true))
        {
            return connection.getMasterDevice().getFirmwareVersion();
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Gets the IP address of the primary DNS server. Throws any exceptions that occur with getting the data from the 
     * device.
     * 
     * @return the IP address of the DNS server
     */
    public Inet4Address GetDNS1() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getDnsServer1();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Gets the IP address of the secondary DNS server. Throws any exceptions that occur with getting the data from the
     *  device.
     * 
     * @return the IP address of the DNS server
     */
    public Inet4Address GetDNS2() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getDnsServer2();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Gets the IP address of a third DNS server. Throws any exceptions that occur with getting the data from the 
     * device.
     * 
     * @return the IP address of the DNS server
     */
    public Inet4Address GetDNS3() throws IOException {
        checkLinked();

        String ipString = connection.getMasterDevice().getConfigBlock().getDnsServer3();

        String[] parts = ipString.split("\\.");
        byte[] ipBytes = new byte[4];
        int i = 0;

        for (String part : parts)
        {
            ipBytes[i++] = (byte) Integer.parseInt(part);
        }

        return (Inet4Address) Inet4Address.getByAddress(ipBytes);
    }

    /**
     * Computes an MD5 checksum across the flash tables of all the attached devices.
     * 
     * @return the checksum as a 32 digit hex string
     */
    public String GetNetworkChecksum() throws IOException {

        List<VirtualBlackfin> vbs = connection.getDevices();

        // order list by device address so checksum doesn't vary depending on the order packets
        // are received

        List<VirtualBlackfin> sortedVbs = new ArrayList<VirtualBlackfin>();

        for (VirtualBlackfin vb : vbs)
        {
            int idx = 0;
            for (VirtualBlackfin svb : sortedVbs)
            {
                if (vb.getAddress() > svb.getAddress())
                {
                    ++idx;
                }
                else
                {
                    break;
                }
            }

            sortedVbs.add(idx, vb);
        }

        MessageDigest hash;
        try
        {
            hash = MessageDigest.getInstance("MD5");
        }
        catch (Exception e1)
        {
            throw new IOException("Failed to init checksum. Error: " + e1.getMessage());
        }

        for (VirtualBlackfin vb : sortedVbs)
        {
            // Ignore tool devices
            if (vb.getDeviceType() == VirtualBlackfin.DEVICE_TYPE_TOOL)
            {
                continue;
            }

            // The flash table is cleared first so the hash covers only the entries just fetched,
            // not stale ones.
            vb.getFlashTable().clear();

            if (!vb.requestEntryList())
            {
                throw new IOException("Failed to get flash table entry from device");
            }

            ConfigStore ft = vb.getFlashTable();

            List<ConfigEntry> entries = ft.getEntries();

            for (ConfigEntry e : entries)
            {
                short key = e.getKey();

                // Each key is hashed as two little-endian bytes followed by the first keySize
                // bytes of its data.
                hash.update((byte) (key & 0xff));
                hash.update((byte) ((key >> 8) & 0xff));
                hash.update(e.getData(), 0, e.getKeySize());
            }
        }

        BigInteger bigInt = new BigInteger(1, hash.digest());

        // toString(16) drops leading zeros, so it is padded back to the full 32 hex digits of an
        // MD5 digest.
        String checksum = bigInt.toString(16);

        // may need to pad if hex number starts with zero's

        while (checksum.length() < 32)
        {
            checksum = "0" + checksum;
        }

        return checksum;
    }

    /**
     * Sets the packet timeout used for communications with the device.
     * 
     * @param milliseconds the timeout value, in milliseconds
     * @return always true
     */
    public boolean SetCommsTimeout(int milliseconds) {

        SetPacketTimeout(milliseconds);

        return true;
    }

    /**
     * Sets the reliable packet timeout to be used with communicating with the currently connected device.
     * 
     * @param milliseconds the timeout value, in milliseconds
     */
    public void SetPacketTimeout(int milliseconds) {
        checkConnected();

        connection.setTimeout(milliseconds);
    }

    /**
     * Gets the reliable packet timeout used for communicating with the currently connected device.
     * 
     * @return the timeout value, in milliseconds
     */
    public int PacketTimeout() {
        checkConnected();

        return connection.getTimeout();
    }

    /**
     * Sets the time in the Galrolia monitor. Throws any exceptions that occur with setting the data to the device.
     * 
     * @param tm - a Calendar object set to the desired unit time
     */
    public void SetUnitTime(Calendar tm) throws IOException {
        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();

        if (!vbf.writeGalroliaTime(true, toDeviceTime(tm))) {
            throw new IOException();
        }
    }


    /**
     * Sets the locale string of the unit. Throws any exceptions that occur with setting 
     * the data to the device.
     * 
     * @param locale A string giving the name of the locale
     */
    public void SetUnitLocale(String locale) throws IOException {
        writeStringFlash(Flash_General.GENERAL_LOCALE, locale);
    }

    /**
     * Sets the locale string of the unit. Throws any exceptions that occur with setting
     *  the data to the device.
     * 
     * @param locale A string giving the name of the locale
     */
    public void SetLocaleString(String locale) throws IOException {
        // The limit is one byte less than MAX_PROPERTY_STRING, giving 63 bytes of UTF-8.
        if(locale.getBytes("UTF-8").length > Blackfin.MAX_PROPERTY_STRING-1) {
            throw new IllegalArgumentException("Locale string cannot exceed " + (Blackfin.MAX_PROPERTY_STRING-1) + " bytes, encoded as UTF-8");
        }
        writeStringFlash(Flash_General.GENERAL_LOCALE, locale);
    }

    /**
     * Sets a user defined string stored on the unit. Throws any exceptions that occur with setting 
     * the data to the device
     * 
     * @param userString the new user defined string
     */
    public void SetUserString(String userString) throws IOException {
        // verify the length
        if(userString.getBytes("UTF-8").length > Blackfin.MAX_PROPERTY_STRING-1) {
            throw new IllegalArgumentException("User string cannot exceed " + (Blackfin.MAX_PROPERTY_STRING-1) + " bytes, encoded as UTF-8");
        }
        writeStringFlash(Flash_General.GENERAL_USERSTRING, userString);
    }

    /**
     * Changes the time zone of the device. Throws any exceptions that occur 
     * with setting the data to the device.
     * @param tz the new timezone
     */
    public void SetUnitTimeZone(GalroliaTimeZone tz) throws IOException {
        GalroliaTimeZoneInfo tzi;
        short i;

        // convert from GalroliaTimeZoneInfo to the array offset
        for (i = 0; i < GalroliaTimeZoneInfo.getAllTimeZones().length; ++i) {
            tzi = GalroliaTimeZoneInfo.getAllTimeZones()[i];

            if (tzi.getTimeZoneID().equals(tz.getTimeZoneID())) {
                if (tz.getApplyDST()) {
                    // The DST flag goes into bit 15, the same layout GetUnitTimeZone reads; the
                    // loop returns straight after, so the changed i never steps the loop.
                    i |= 0x8000;
                }

                writeShortFlash(Flash_General.GENERAL_TIMEZONE, i);
                return;
            }
        }

        // not found in all time zones list -> something is wrong
        throw new IOException("Invalid TimeZone descriptor");
    }


    /**
     * Sets the user defined name of the unit, which should have a maximum possible length of MAX_PROPERTY_STRING.  
     * Throws any exceptions that occur with setting the data to the device.
     * 
     * @param deviceName the user define name for the unit
     */
    public void SetDeviceName(String deviceName) throws IOException {
        // verify the length
        if(deviceName.getBytes("UTF-8").length > Blackfin.MAX_PROPERTY_STRING-1) {
            throw new IllegalArgumentException("Device name cannot exceed " + (Blackfin.MAX_PROPERTY_STRING-1) + " bytes, encoded as UTF-8");
        }
        writeStringFlash(Flash_General.GENERAL_NAME, deviceName);
    }

    /**
     * Sets the user defined ID of the unit.  Throws any exceptions that occur with setting the data to the device.
     * 
     * @param deviceID the user defined ID for the unit
     */
    public void SetDeviceID(String deviceID) throws IOException {
        // verify the length
        if(deviceID.getBytes("UTF-8").length > Blackfin.MAX_DEVICEID_STRING-1) {
            throw new IllegalArgumentException("Device ID cannot exceed " + (Blackfin.MAX_DEVICEID_STRING-1) + " bytes, encoded as UTF-8");
        }

        writeStringFlash(Flash_General.GENERAL_DEVICE_ID, deviceID);
    }

    /**
     * Sets the user defined name of the site. Throws any exceptions that occur with setting the data to the device.
     * 
     * @param siteName the user defined name for the site
     */
    public void SetSiteName(String siteName) throws IOException {
        // verify the length
        if(siteName.getBytes("UTF-8").length > Blackfin.MAX_PROPERTY_STRING-1) {
            throw new IllegalArgumentException("Site name cannot exceed " + (Blackfin.MAX_PROPERTY_STRING-1) 
                    + " bytes, encoded as UTF-8");
        }

        writeStringFlash(Flash_General.GENERAL_SITE_NAME, siteName);
    }

    /**
     * Sets the user defined unique Identity of the site.  Throws any exceptions that occur with setting the data to 
     * the device.
     * 
     * @param siteID the unique user defined ID for the site
     */
    public void SetSiteID(String siteID) throws IOException {
        // verify the length

        if(siteID.getBytes("UTF-8").length > Blackfin.MAX_PROPERTY_STRING-1) {
            throw new IllegalArgumentException("Site ID cannot exceed " + (Blackfin.MAX_PROPERTY_STRING-1) 
                    + " bytes, encoded as UTF-8");
        }

        writeStringFlash(Flash_General.GENERAL_SITE_ID, siteID);
    }



    /**
     * Sets the period at which counts will be recorded. Throws any exceptions that occur with setting the data to the 
     * device.
     * 
     * @param countLogPeriod Desired period at which counts should be recorded (between 60 and 3600)
     */
    public void SetCountLogPeriod(int countLogPeriod) throws IOException, IllegalArgumentException {
        // validate
        if ((countLogPeriod < 60) || (countLogPeriod > 3600)) {
            throw new IllegalArgumentException("Period must be between 60 and 3600");
        }

        writeIntFlash(Flash_Counter.FKE_LOGPERIOD, countLogPeriod);

    }

    /**
     * internal function (for backwards compatibility)
     */
    public void SetCountLogInterval(Integer countLogInterval) throws IOException, IllegalArgumentException {
        this.SetCountLogPeriod(countLogInterval);
    }

    /**
     * Sets the destination server IP address for the target device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param ipAddress the new IP address
     */
    public void SetClientConfigIP(Inet4Address ipAddress) throws IOException {
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setClientIp(ipAddress.getHostAddress());

        checkSession();
    }

    /**
     * Sets the destination server hostname for the target device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param hostname the hostname to set
     */
    public void SetClientConfigHostname(String hostname) throws IOException, IllegalArgumentException {
        String pattern = "[a-zA-Z0-9_\\.-]+";

        // The pattern needs at least one character, so an empty name is already rejected here; a
        // null hostname throws NullPointerException at matches.
        if (!hostname.matches(pattern)) {
            throw new IllegalArgumentException("Invalid Characters in hostname");
        }
        else if (hostname.equals("") || null == hostname) {
            throw new IllegalArgumentException("Hostname can not be blank");
        }
        else if (hostname.length() > 120) {
            throw new IllegalArgumentException("Hostname can not be longer than 120 characters");
        }

        checkLinked();

        connection.getMasterDevice().getConfigBlock().setHostName(hostname);

        checkSession();
    }

    /**
     * Sets the application port I.D. used by the destination server for the target device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param portNumber the new port number (range between 1 and 10000)
     */
    public void SetClientConfigPort(Short portNumber) throws IOException, IllegalArgumentException {
        // Unboxing a null portNumber throws NullPointerException before any range check.
        if (portNumber < 1 || portNumber > 10000) {
            throw new IllegalArgumentException("Port number must be between 1 and 10000");
        }
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setPort(portNumber);

        checkSession();
    }

    /**
     * Sets the timeout value used to wait for response when using reliable data transport on the target device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param timeout the time-out value to specify (range between 1 and 172800)
     */
    public void SetClientConfigTimeout(int timeout) throws IOException, IllegalArgumentException {
        // 60*60*24*2 = 172800 seconds, the two-day upper limit.
        if (timeout < 1 || timeout > 60*60*24*2) {
            throw new IllegalArgumentException("Timeout must be between 1 second and 2 days");
        }

        checkLinked();

        connection.getMasterDevice().getConfigBlock().setTimeout(timeout);

        checkSession();
    }

    /**
     * Sets whether to enable counting data from the target device.
     * <P>
     * Note: The value provided is only written to the device configuration and hence will not apply until the unit 
     * has been reset.
     */
    public void SetClientConfigEnable(boolean enable) throws IOException {
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setEnabled(enable);

        checkSession();
    }

    /**
     * Sets the primary DNS server for the specified device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param ipAddress the IP address of the server to assign
     */
    public void SetDNS1(Inet4Address ipAddress) throws IOException {
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setDnsServer1(ipAddress.getHostAddress());

        checkSession();
    }

    /**
     * Sets the secondary DNS server for the specified device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param ipAddress the IP address of the server to assign
     */
    public void SetDNS2(Inet4Address ipAddress) throws IOException {
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setDnsServer2(ipAddress.getHostAddress());

        checkSession();
    }

    /**
     * Sets a third DNS server for the specified device.
     * <P>
     * The value provided is only written to the device configuration and hence will not apply until the unit has 
     * been reset.
     * 
     * @param ipAddress the IP address of the server to assign
     */
    public void SetDNS3(Inet4Address ipAddress) throws IOException {
        checkLinked();

        connection.getMasterDevice().getConfigBlock().setDnsServer3(ipAddress.getHostAddress());

        checkSession();
    }

    /**
     * Deletes all of the logged counts on the device. Throws any exceptions that occur with deleting the logs from 
     * the device.
     */
    public void ResetCountLogs() throws IOException {
        
        checkConnected();

        if (!connection.getMasterDevice().requestLogClear())
        {
            throw new IOException();
        }
    }

    /**
     * Deletes all of the logged counts relating to the device. Throws any exceptions that occur with deleting the logs 
     * from the device.
     * <p>
     * See also: ResetCountLogs
     */
    public void ResetCounts() throws IOException {
        ResetCountLogs();
    }

   /**
     * Resets the current count held on the device back to zero, whilst doing nothing to the log counts itself. Throws 
     * any exceptions that occur with resetting the counters of the device.
     */
    public void ResetCurrentCount() throws IOException {
        
        checkConnected();

        if (connection.getMasterDevice() != null)
        {
            VirtualBlackfin counter = connection.getMasterDevice();
            if(counter.requestReset()){
                return;
            }
        }
        throw new IOException();
    }

    /**
     * Deletes all the error and warning records from the device. Throws any exceptions that occur with deleting the 
     * records from the device.
     */
    public void ResetDeviceStatus() throws IOException {
        checkConnected();

        if (!connection.getMasterDevice().requestLogSync())
        {
            throw new IOException();
        }
    }

    /** 
     * Writes the changed config values to the device
     */
    private void checkSession() throws IOException {

        if (connection == null || connection.getMasterDevice() == null) {
            throw new IllegalStateException();
        }

        // The result is ignored on purpose: a failed data write does not raise an error.
        if (connection.getMasterDevice().requestDataWrite())
        {
            // ok
        }
        else
        {
            // a failure here doesn't necessarily mean you are unable to change the device configuration 
            // so not throwing an exception
        }
    }

    /**
     * Writes the string value into flash (so that it persists over power cycle) with the specified flashID
     * 
     * @param flashID the ID of the flash value that we want to write into
     * @param value the String value we want to write into flash
     */
    private void writeStringFlash(short flashID, String value) throws IOException 
    {
        checkConnected();

        VirtualBlackfin vbf = connection.getMasterDevice();
        ConfigEntry flash = new ConfigEntry();

        byte[] data = value.getBytes("UTF-8");        

        flash.setData(data);
        flash.setKey(flashID);

        // The key size is the UTF-8 byte length with no terminator added.
        flash.setKeySize((short)data.length);

        if (vbf.writeFlashEntry(flash)) // Check flash here as otherwise have no way of catching any errors in writing the flash
        {
           if (vbf.requestFlashCheck())
            {
            }
            else
            {
                throw new IOException();
            } 
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Writes the int value into flash (so that it persists over power cycle) with the specified flashID
     * 
     * @param flashID the ID of the flash value that we want to write into
     * @param value the integer value we want to write into flash
     */
    private void writeIntFlash(short flashID, Integer value) throws IOException 
    {
        checkConnected();


        VirtualBlackfin vbf = connection.getMasterDevice();
        ConfigEntry flash = new ConfigEntry();

        int primValue = value.intValue();

        // An 8-byte buffer is sent, but the key size of 4 marks only the first four bytes as the
        // value.
        byte[] valueArray = new byte[8];

        // little-endian order

        valueArray[0]  =  (byte)(primValue & 0xff); 
        valueArray[1]  =  (byte)((primValue >> 8) & 0xff); 
        valueArray[2]  =  (byte)((primValue >> 16) & 0xff);
        valueArray[3]  =  (byte)((primValue >> 24) & 0xff);

        flash.setData(valueArray);
        flash.setKey(flashID);

        flash.setKeySize((short)4);

        if (vbf.writeFlashEntry(flash)) // Check flash here as otherwise have no way of catching any errors in writing the flash
        {
           if (vbf.requestFlashCheck())
            {
            }
            else
            {
                throw new IOException();
            } 
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Writes the short value into flash (so that it persists over power cycle) with the specified flashID
     * 
     * @param flashID the ID of the flash value that we want to write into
     * @param primValue the short value we want to write into flash
     */
    private void writeShortFlash(short flashID, short primValue) throws IOException 
    {   
        checkConnected();


        VirtualBlackfin vbf = connection.getMasterDevice();
        ConfigEntry flash = new ConfigEntry();

        byte[] valueArray = new byte[8];

        // little-endian order

        valueArray[0]  =  (byte)(primValue & 0xff); 
        valueArray[1]  =  (byte)((primValue >> 8) & 0xff);

        flash.setData(valueArray);
        flash.setKey(flashID);

        // Only the first two of the eight bytes count as the value.
        flash.setKeySize((short)2);

        if (vbf.writeFlashEntry(flash)) // Check flash here as otherwise have no way of catching any errors in writing the flash
        {
           if (vbf.requestFlashCheck())
            {
            }
            else
            {
                throw new IOException();
            } 
        }
        else
        {
            throw new IOException();
        }
    }

    /**
     * Reads the string value from flash with the specific flashID and returns it.
     * 
     * @param flashID the ID of the flash entry we want to read
     * @return the string value in the requested flash entry
     */
    private String readStringFlash(short flashID) throws IOException {

        checkConnected();      

        VirtualBlackfin vbf = connection.getMasterDevice();
        boolean found = false;

        // request that the value in the given flash entry be returned to us
        if (vbf.requestEntry(flashID, true))
        {
            // iterate through all flash entries and find the one we're looking for
            for (ConfigEntry fe : vbf.getFlashTable().getEntries()) {
                // The entry is found by key in the table that requestEntry has just filled.
                if (flashID == fe.getKey()) {
                    found = true;

                    byte[] data = fe.getData();

                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    BufferedReader br = new BufferedReader(new InputStreamReader(bais,"UTF-8"));

                    // Only the first line is returned, trimmed; an entry with no data makes
                    // readLine return null and trim throw NullPointerException.
                    String value = br.readLine().trim();

                    return value; // return result
                }
            }            
            if (!found){ // throw error if entry not found
                throw new IOException();
            }
        }
        throw new IOException();
    }

    /**
     * Reads the int value from flash with the specific flashID and returns it.
     * 
     * @param flashID the ID of the flash entry we want to read
     * @return the int value in the requested flash entry
     */
    private int readIntFlash(short flashID) throws IOException {

        checkConnected();      

        VirtualBlackfin vbf = connection.getMasterDevice();
        boolean found = false;

        // request that the value in the given flash entry be returned to us
        if (vbf.requestEntry(flashID, true))
        {
            // iterate through all flash entries and find the one we're looking for
            for (ConfigEntry fe : vbf.getFlashTable().getEntries()) {
                if (flashID == fe.getKey()) {
                    found = true;

                    byte[] data = fe.getData();

                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);


                    int byte1 = dis.readUnsignedByte();
                    int byte2 = dis.readUnsignedByte();
                    int byte3 = dis.readUnsignedByte();
                    int byte4 = dis.readUnsignedByte();     

                    long output = 0x0L;

                    output |= byte1;
                    output |= (long) byte2 << 8;
                    output |= (long) byte3 << 16;
                    output |= (long) byte4 << 24;

                    // The 32-bit unsigned value built in a long is cast back to int, so values
                    // above 0x7FFFFFFF come out negative.
                    return (int) output; // return result
                }
            }

            if (!found){ // throw error if entry not found
                throw new IOException();
            }
        }
        throw new IOException();
    }

    /**
     * Reads the short value from flash with the specific flashID and returns it.
     * 
     * @param flashID the ID of the flash entry we want to read
     * @return the short value in the requested flash entry
     */
    private short readShortFlash(short flashID) throws IOException {

        checkConnected();      

        VirtualBlackfin vbf = connection.getMasterDevice();
        boolean found = false;

        // request that the value in the given flash entry be returned to us
        if (vbf.requestEntry(flashID, true))
        {
            // iterate through all flash entries and find the one we're looking for
            for (ConfigEntry fe : vbf.getFlashTable().getEntries()) {
                if (flashID == fe.getKey()) {
                    found = true;

                    byte[] data = fe.getData();

                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);


                    int byte1 = dis.readUnsignedByte();
                    int byte2 = dis.readUnsignedByte();

                    short output = 0x0;

                    output |= byte1;
                    // The compound assignment narrows the result back to short, so a high byte of
                    // 0x80 or above gives a negative short, which GetUnitTimeZone reads as the DST
                    // bit.
                    output |= (long) byte2 << 8;

                    return output; // return result
                }
            }

            if (!found){ // throw error if entry not found
                throw new IOException();
            }
        }
        throw new IOException();
    }

    /**
     * Checks if the request has timed out, returning a boolean depending on whether the time elapsed is larger than 
     * a given value.
     * 
     * @return true if it has been longer than the given value
     */
    boolean isTimedOut(long timeLength) {

        // Measured from requestTime, which GetCurrentCount sets right after starting the stream.
        if ((System.currentTimeMillis() - requestTime) > timeLength) 
        {
            return true;
        }

        return false;

    }

    /**
     * This method checks to see if there is currently an active unit connected, and throws an exception if there isn't.
     */
    private void checkConnected() throws IllegalStateException {

        // A null connection throws NullPointerException here rather than IllegalStateException.
        if (connection.getMasterDevice() == null)
        {
            throw new IllegalStateException("Blackfin not connected");
        }
    }

    /**
     * This method sets the value of the received data and sets that we have now received it, so that the loops that are
     * waiting for the response can be ended.
     * 
     *  @param data - the returned data
     */
    void setResponseData(IdList data) {
        responseData = data;
        responseReceived = true;
    }

    /**
     * Sets the connection information between this device and the network.
     * 
     * @param connection - the network connection
     */
    void setConnection(BlackfinNetwork connection) {
        this.connection = connection;
    }

    /**
     * Gets the network connection available to this device.
     * 
     * @return the network connection
     */
    BlackfinNetwork getConnection() {
        return this.connection;
    }

    /**
     * Lets the network connection do its periodic work: discovery, addressing and streams.
     */
    void updateNetwork() {
        if (this.connection != null) {
            this.connection.updateNetwork();
        }
    }

    /**
     * Stops the network connection and waits for it to finish.
     */
    void closeAndWait() {
        if (this.connection != null) {
            this.connection.shutdown();
            // Busy-waits until the network reports it has finished; an interrupt does not end the
            // wait, and is handed back once it is over.
            boolean interrupted = false;
            while (!this.connection.isFinished()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) { interrupted = true; }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    // starts reading from the unit, if this returns true then the unit should be ok to write
    // if this returns false then it has failed to talk to the unit
    private void checkLinked() throws IOException {
        checkConnected();

        // A successful data read shows the unit is linked; the config block getters used after
        // this rely on that read.
        if (!connection.getMasterDevice().requestDataRead()) { // test read ok, unit should be linked to the network
            throw new IOException();
        }
    }

    // seconds since 2000-01-01 UTC
    private static long toDeviceTime(Calendar tm) {

        Calendar origin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        origin.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        origin.set(Calendar.MILLISECOND, 0);

        // Whole seconds since 2000-01-01 00:00:00 UTC; integer division truncates toward zero, so
        // a time 1.9 s after the origin gives 1 and one 1.9 s before gives -1 rather than -2.
        long time_t = (tm.getTimeInMillis() - origin.getTimeInMillis()) / 1000;

        return time_t;  
    }

    private static Calendar fromDeviceTime(long tm) {

        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));  

        date.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);

        // The cast to int keeps only the low 32 bits of tm; values up to 2^31-1 seconds (about 68
        // years after 2000) are added correctly, larger ones wrap.
        date.add(Calendar.SECOND, (int)tm);

        return date;
    }
}
