/*
 * Wraps a nullable Integer parsed from text and prints it back, writing a null value as the
 * literal "null" so that toString output passed to the String constructor gives back the same
 * value.
 */
package com.ixvero.android.managers.utils;

import java.io.Serializable;

public class EMSIntegerValue implements Serializable
{
    static final long serialVersionUID = 750134615887183714L;

    private Integer integerValue;

    public Integer getIntegerValue() 
    {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) 
    {
        this.integerValue = integerValue;
    }

    /**
     * Null, empty, "null" or any non-numeric text all end with a null value, because
     * Integer.parseInt throws and the catch sets null. "42" gives 42, while " 42" and "4x" give
     * null since nothing is trimmed.
     */
    public EMSIntegerValue(String integerString) 
    {
        if ((integerString == null) || (integerString.isEmpty()) || ((integerString.compareTo("null") == 0)))
        {
            this.integerValue = null;
        }

        try
        {
            integerValue = Integer.parseInt(integerString);
        }
        catch (Exception e)
        {
            integerValue = null;
        }
    }

    public EMSIntegerValue(Integer integerValue) 
    {
        this.integerValue = integerValue;
    }  

    @Override
    public String toString()
    {
        return ((integerValue == null) ? "null" : integerValue.toString());
    }
}
