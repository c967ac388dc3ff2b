package uk.co.galrolia;

/**
 * An internally used class 
 *
 */
class ValueHolder
{
    /**
     * Enabled is false and all four values are 0 until a setter is called.
     */
    boolean enabled = false;
    /**
     * The four values are signed 16-bit, so each holds -32768 to 32767.
     */
    short first = 0;
    short second = 0;
    short third = 0;
    short fourth = 0;
    
    /**
     * Gets the enabled setting of this value holder
     * 
     * @return Returns true of false
     */
    public boolean getEnabled()
    {
        // This only reads the field; there is no locking, so callers on other threads share it
        // unguarded.
        return enabled;
    }
    
    /**
     * Sets the enabled setting of this value holder
     * 
     * @param value Sets if the value holder is enabled or not
     */
    public void setEnabled(boolean value)
    {
        enabled = value;
    }
    
    /**
     * Get the first value
     * 
     * @return Returns the first value
     */
    public short getFirst()
    {
        // The values are plain shorts with no range checks. Any value a caller sets is returned
        // unchanged.
        return first;
    }
    
    /**
     * Sets the first value
     * 
     * @param value Sets the first value
     */
    public void setFirst(short value)
    {
        first = value;
    }
    
    
    /**
     * Get the second value
     * 
     * @return Returns the second value
     */
    public short getSecond()
    {
        return second;
    }
    
    /**
     * Sets the second value
     * 
     * @param value Sets the second value
     */
    public void setSecond(short value)
    {
        second = value;
    }
    
    /**
     * Get the third value
     * 
     * @return Returns the third value
     */
    public short getThird()
    {
        return third;
    }
    
    /**
     * Sets the third value
     * 
     * @param value Sets the third value
     */
    public void setThird(short value)
    {
        third = value;
    }
    
    /**
     * Get the fourth value
     * 
     * @return Returns the fourth value
     */
    public short getFourth()
    {
        return fourth;
    }
    
    /**
     * Sets the fourth value
     * 
     * @param value Sets the fourth value
     */
    public void setFourth(short value)
    {
        fourth = value;
    } 
}
