/*
 * Turns newline-separated "key: value" text into an ordered string map and back, with typed
 * accessors for particular keys. parse clears the map and refills it, the accessors read or
 * replace entries, and toBytes writes the map out in insertion order. DNS entries use a "DNSSer: n
 * - value" line form, which parse and toBytes translate to and from the keys DNSSer1 to DNSSer3.
 * The typed getters convert text as they read it and return null when the key is absent.
 */
package uk.co.galrolia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

class Config {

	/**
	 * parse and toBytes never change these flags; only their setters do.
	 */
	boolean loaded = false;
	boolean modified = false;
    /**
     * Insertion order sets the output order of toBytes. Replacing a value keeps the key's first
     * position, and keys added later by setters go to the end.
     */
    LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
    
    public Config()
    {
    }
    
    public void clear()
    {
    	settings.clear();
    }
    
    public void parse(Byte[] dataIn)
    {
    	this.clear();
    	
    	byte[] tmpDataIn =new byte[dataIn.length];
    	
    	int i = 0;
    	for (Byte bt : dataIn)
    	{
    		// Each element is unboxed, so a null element throws NullPointerException after the map
    		// has already been cleared.
    		tmpDataIn[i++] = bt;
    	}
    	
    	
    	// Decoded with the platform default charset, which toBytes also uses to encode.
    	String inputString = new String(tmpDataIn);
    	
    	// String to each line in a list
    	Pattern endLine = Pattern.compile("\n");
        // split drops trailing empty strings, and a carriage return left by CRLF line ends is
        // removed by the later trim calls.
        String[] lines = endLine.split(inputString);
        
        for (String entry : lines)
        {
        	
        	// Now split each line up into key/value pairs
        	Pattern colon = Pattern.compile(":");
            String[] keyValue = colon.split(entry);	
            
            // Only lines with exactly one colon are kept. A line with no colon, a value that
            // itself holds a colon, or "Key:" with nothing after it (split drops the empty part)
            // is skipped.
            if (keyValue.length == 2)
            {
            	if (0 == keyValue[0].trim().compareTo("DNSSer"))
            	{
            		// DNS server lines have the form "DNSSer: <n> - <address>"
            		Pattern dnsPartPattern = Pattern.compile("-");
            		String[] dnsParts = dnsPartPattern.split(keyValue[1]);
            		
            		// A value holding another hyphen splits into more than two parts, and the line
            		// is dropped. Example: "DNSSer: 2 - x" stores key "DNSSer2" with value "x".
            		if (dnsParts.length == 2)
            		{
		            	// DNSSer1-DNSSer3
		            	settings.put("DNSSer" + dnsParts[0].trim(), dnsParts[1].trim());
            		}
            	}
            	else
            	{
            		// A repeated key overwrites the earlier value but keeps the earlier position.
            		settings.put(keyValue[0].trim(), keyValue[1].trim());
            	}
            }
        }
    }
    
    /**
     * Only DNSSer1 to DNSSer3 get the DNS line form; any other key, including a DNSSer4 produced
     * by parse, is written as "key: value".
     */
    public byte[] toBytes()
    {
    	String dataOut="";
    	
    	for(Map.Entry<String, String> entry : settings.entrySet())
    	{
    		String key = entry.getKey();
    		
    		if (key.compareTo("DNSSer1") ==0 || key.compareTo("DNSSer2") ==0 || key.compareTo("DNSSer3") ==0)
    		{
    			// The last character of the key is the server number, so "DNSSer2" with value "x"
    			// becomes "DNSSer: 2 - x".
    			dataOut += "DNSSer: " + key.substring(key.length()-1 ) + " - " + entry.getValue() + "\n"; 
    		}
    		else
    		{
    			dataOut += key + ": " + entry.getValue()  + "\n"; 
    		}
    	}
    	
    	return dataOut.getBytes();
    }
    
    ////////////////////////
    //  Getters & Setters //
    ////////////////////////
    
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean value) {
        modified = value;
    }
    
    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean value) {
    	loaded = value;
    }
    
    ///////////////////////////////////
    // Helpers - to speedup matching //
    ///////////////////////////////////
    
    protected String getValue(String name)
    {
    	// A key mapped to null also yields null, so an absent key and a null value look the same.
    	if(settings.containsKey(name) ) 
    	{
    		return settings.get(name);
    	}
    	else
    	{
    		return null;
    	}
    }
    protected void putValue(String name, String value)
    {
    	settings.put(name, value);
    }
    
    ////////////////////////
    //  Getters & Setters //
    ////////////////////////
    
    public String getIpAddress() {
    	return getValue("IPaddr");
    }

    public void setIpAddress(String value) {
        putValue("IPaddr", value);
    }
    
    public String getSubnet() {
    	return getValue("subnet");
    }

    public void setSubnet(String value) {
        putValue("subnet", value);
    }
    
    public String getGateway() {
    	return getValue("gateway"); 
    }

    public void setGateway(String value) {
        putValue("gateway", value);
    }
    
    public Boolean getDhcp() {
    	if(settings.containsKey("IPDHCP") ) 
    	{
    		// Case is ignored: "YES" or "True" give true, any other stored text gives false, and a
    		// missing key gives null.
    		if (settings.get("IPDHCP").compareToIgnoreCase("yes") == 0 || settings.get("IPDHCP").compareToIgnoreCase("true") == 0 )
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else
    	{
    		return null;
    	}
    }

    public void setDhcp(boolean value) {
        // Stores "true" or "false", both of which getDhcp reads back.
        settings.put("IPDHCP", String.valueOf(value)); 
    }
    
    public String getDnsServer1() {
        return getValue("DNSSer1");
    }

    public void setDnsServer1(String value) {
    	putValue("DNSSer1", value);
    }
    
    public String getDnsServer2() {
    	return getValue("DNSSer2");
    }

    public void setDnsServer2(String value) {
    	putValue("DNSSer2", value);
    }
    
    public String getDnsServer3() {
    	return getValue("DNSSer3");
    }

    public void setDnsServer3(String value) {
    	putValue("DNSSer3", value);
    }
    
    public String getClientIp() {
    	return getValue("CIPaddr");
    }

    public void setClientIp(String value) {
    	putValue("CIPaddr", value);
    }
    
    public String getHostName() {
    	return getValue("CHostName");
    }

    public void setHostName(String value) {
    	putValue("CHostName", value);
    }
    
    public Short getPort() {
    	if(settings.containsKey("CPort") ) 
    	{
    		// Parsed as an int and then narrowed, so "40000" becomes -25536 and "70000" becomes
    		// 4464. Non-numeric text throws NumberFormatException.
    		return (short) Integer.parseInt(settings.get("CPort"),10);
    	}
    	else
    	{
    		return null;
    	}
    }

    public void setPort(short value) {
        settings.put("CPort", String.valueOf(value)); 
    }
    
    public Integer getTimeout() {
    	if(settings.containsKey("CTimeout") ) 
    	{
    		// Non-numeric text throws NumberFormatException instead of returning null.
    		return Integer.parseInt(settings.get("CTimeout"),10);
    	}
    	else
    	{
    		return null;
    	}
    }

    public void setTimeout(int value) {
        settings.put("CTimeout", String.valueOf(value)); 
    }
    
    public Boolean isEnabled() {
    	if(settings.containsKey("CEnable") ) 
    	{
    		// Only the exact text "0" means disabled; "1", "false" or any other value reads as
    		// enabled.
    		if (settings.get("CEnable").compareTo("0") == 0 )
    		{
    			return false;
    		}
    		else
    		{
    			return true;
    		}
    	}
    	else
    	{
    		return null;
    	}
    	
    }

    public void setEnabled(boolean value) {
        if (value) {
            settings.put("CEnable", "1"); 
        } else {
        	settings.put("CEnable", "0");
        }
    }
    
    /**
     * Mac1st4 gives the first four bytes and Mac2nd4 the next two, both taken big-endian from
     * decimal ints, and %02X prints a negative byte unsigned. Example: "16909060" (0x01020304) and
     * "84279296" (0x05060000) give "01-02-03-04-05-06"; the low two bytes of Mac2nd4 are not used.
     */
    public String getMacAddress() {
    	try
    	{
    		if (!settings.containsKey("Mac1st4") || !settings.containsKey("Mac2nd4")) {
    			return null;
    		}
    		
    		byte[] first = null, second = null; 
    		int firstInt = 0, secondInt = 0;
    		String outputString = "";
    		
    		firstInt = Integer.parseInt(settings.get("Mac1st4"),10); 
    		secondInt = Integer.parseInt(settings.get("Mac2nd4"),10);

    		first = intToBytes(firstInt);
    		second = intToBytes(secondInt);
    		
    		for(byte bt: first)
    		{
    			outputString += String.format( "%02X-",bt);
    		}
    		
    		outputString += String.format( "%02X-",second[0]);
    		outputString += String.format( "%02X",second[1]);
    		
    		return outputString;
    	}
    	catch (IOException xport)
    	{
    		// Only IOException is caught here; non-numeric values throw NumberFormatException to
    		// the caller.
    		return null;
    	}
    }
    
    /**
     * DataOutputStream writes the most significant byte first, so 0x01020304 comes back as {1, 2,
     * 3, 4}.
     */
    private byte[] intToBytes(int dataIn) throws IOException
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
    	byte[] bytesOut = new byte[4];
    	
        dos.writeInt(dataIn);
             
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        DataInputStream dis = new DataInputStream(bis);
        dis.read(bytesOut);
        
        return bytesOut;
    }
    
    public String getPassword() {
        return getValue("Password");
    }

    public void setPassword(String value) {
    	putValue("Password", value); 
    }
    
    public String getVersion() {
    	return getValue("Version");
    }
    
}
