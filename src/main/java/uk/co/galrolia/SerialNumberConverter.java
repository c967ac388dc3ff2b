package uk.co.galrolia;

/**
 * Convert Galrolia serial numbers to short serial codes.
 */
public class SerialNumberConverter
{
    /**
     * Return a serial number in the short format.
     * @param serialNumber The serial number to convert
     * @return The serial number.
     */
    public static String ConvertSerialNumber(int serialNumber)
    {
        // Clear the top bit; the remaining digits encode year, week and index.
        serialNumber &= 0x7FFFFFFF;
        // Clearing the top bit makes negative inputs non-negative, so every part is 0 or more. The
        // year is the millions part, so 5230123 gives year 5, week 23 and index 123.
        int nYear = serialNumber / 1000000;
        int nWeek = (serialNumber - (nYear*1000000)) / 10000;
        int nIndex = serialNumber - (nYear*1000000) - (nWeek*10000);

        // Year 1 maps to 'A', so year 5 gives 'E'. Year 0 gives '@'.
        char cYear = (char)('A' + nYear - 1);

        String week = nWeek + "";
        while (week.length() < 2) week = "0"+week;

        String index = nIndex + "";
        while (index.length() < 4) index = "0"+index;

        // Week is padded to 2 digits and index to 4, so 5230123 becomes "E230123".
        return cYear+week+index;
    }
}
