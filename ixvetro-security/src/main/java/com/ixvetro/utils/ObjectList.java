/*
 * Growable array that appends objects and copies the first count elements out; count is public and
 * is the number of slots in use.
 */
package com.ixvetro.utils;

/**
 * This class provides an array list.
 * Elements are stored as a flat array of Objects.
 */
public class ObjectList
{
    protected Object[] elements;
    public int count;


    public ObjectList()
    {
        this(32);
    }

    public ObjectList(int initialSize)
    {
	if (initialSize <= 0)
	    throw new IllegalArgumentException(
		"Invalid value for initialSize: " + initialSize);
	
        count = 0;
        elements = new Object[initialSize];
    }


    public void add(Object element)
    {
        if (count >= elements.length) {
            Object[] newOES;
        
            // Doubles capacity when full, e.g. 32 to 64; the 32 fallback covers a zero-length
            // array.
            newOES = new Object[elements.length != 0 ? (elements.length  * 2) : 32];
            System.arraycopy(elements, 0, newOES, 0, elements.length);
            elements = newOES;
        }
    
        elements[count++] = element;
    }

    public void copyTo(Object[] dest)
    {
        // dest must hold at least count elements, or arraycopy throws.
        System.arraycopy(elements, 0, dest, 0, count);
    }
}
