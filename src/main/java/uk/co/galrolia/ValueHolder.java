package uk.co.galrolia;

/**
 * An internally used class 
 *
 */
class ValueHolder
{
    /**
     * Master is false and all four values are 0 until a setter is called.
     */
    boolean master = false;
    /**
     * The four values are signed 16-bit, so each holds -32768 to 32767.
     */
    short worldX = 0;
    short worldY = 0;
    short maxCoverage = 0;
    short typicalCoverage = 0;
    
    /**
     * Gets whether the device reports itself as master
     * 
     * @return Returns true of false
     */
    public boolean getMaster()
    {
        // This only reads the field; there is no locking, so callers on other threads share it
        // unguarded.
        return master;
    }
    
    /**
     * Sets whether the device reports itself as master
     * 
     * @param value Sets if the device is master or not
     */
    public void setMaster(boolean value)
    {
        master = value;
    }
    
    /**
     * Get the world X value
     * 
     * @return Returns the world X value
     */
    public short getWorldX()
    {
        // The values are plain shorts with no range checks. Any value a caller sets is returned
        // unchanged.
        return worldX;
    }
    
    /**
     * Sets the world X value
     * 
     * @param value Sets the world X value
     */
    public void setWorldX(short value)
    {
        worldX = value;
    }
    
    
    /**
     * Get the world Y value
     * 
     * @return Returns the world Y value
     */
    public short getWorldY()
    {
        return worldY;
    }
    
    /**
     * Sets the world Y value
     * 
     * @param value Sets the world Y value
     */
    public void setWorldY(short value)
    {
        worldY = value;
    }
    
    /**
     * Get the maximum coverage
     * 
     * @return Returns the maximum coverage
     */
    public short getMaxCoverage()
    {
        return maxCoverage;
    }
    
    /**
     * Sets the maximum coverage
     * 
     * @param value Sets the maximum coverage
     */
    public void setMaxCoverage(short value)
    {
        maxCoverage = value;
    }
    
    /**
     * Get the typical coverage
     * 
     * @return Returns the typical coverage
     */
    public short getTypicalCoverage()
    {
        return typicalCoverage;
    }
    
    /**
     * Sets the typical coverage
     * 
     * @param value Sets the typical coverage
     */
    public void setTypicalCoverage(short value)
    {
        typicalCoverage = value;
    } 
}
