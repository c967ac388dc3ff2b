package uk.co.galrolia;

/**
 * Represents a timezone that you can apply against the counter
 * 
 * 
 *
 */
public final class GalroliaTimeZone extends GalroliaTimeZoneInfo
{
	/**
	 * Creates a new GalroliaTimeZone
	 */
	public GalroliaTimeZone(GalroliaTimeZoneInfo tz)
	{
		// This copies only the DST support flag, the base UTC offset and the ID. applyDst starts
		// false.
		super(tz.getSupportsDST(), tz.getBaseUTCOffset(), tz.getTimeZoneID());
	}
	
	// Does this timezone apply daylight savings?
    private boolean applyDst;

    /**
     * Sets if daylight savings will apply or not
     * 
     * @param apply Will apply DST
     */
    public void setApplyDST(boolean apply) 
    {
        // Turning DST on for a zone without DST support throws. Turning it off is always allowed.
        if (!supportsDST && apply)
        {
            throw new IllegalStateException("TimeZone does not support daylight savings");
        }

        applyDst = apply;
    }
	
    /**
     * Gets if daylight savings will apply or not
     * 
     * @return Returns true or false
     */
    public boolean getApplyDST() 
    {
        return applyDst;
    }    
}
