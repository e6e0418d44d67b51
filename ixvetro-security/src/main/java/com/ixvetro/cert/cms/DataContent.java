package com.ixvetro.cert.cms;

import com.ixvetro.utils.ByteUtil;

/** The CMS object that implements the id-data OID for CMS 'data' objects. */
public class DataContent extends ContentInfo
{
	/** constructs a detached object */
	public DataContent()
	{
		super(CmsOids.dataType);
	}

	/** constructs an object with given content */
	public DataContent(byte[] conte)
	{
		super(CmsOids.dataType);
		// The array is held by reference. ContentInfo caches header lengths taken from it, so
		// changing its length later needs reset().
		content = conte;
	}

	protected byte [] getContent()
	{
		return content;
	}
	
	public boolean isDetached() 
	{
		// Null content is the detached state, and encode then throws IOException.
		return content == null;
	}

	/** produces a human readable representation of the enclosed content */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		if (content == null)
			str.append("detached CMS 'data' object");
		else 
			str.append("CMS 'data' object, " 
				+ ByteUtil.pluralize(content.length, "byte"));
		return str.toString();	
	}
	
	/** produces a hash code for the enclosed content. */
	public int hashCode()
	{
		if (content == null)
			return 0;
		// Equal arrays give equal strings, so this stays consistent with equals.
		return new String(content).hashCode();
	}

	/** compares the enclosed content and state of two 'data' objects. */
	public boolean equals(Object otherObject)
	{
		if (!(otherObject instanceof DataContent))
			return false;
		return ByteUtil.areEqual(content, ((DataContent)otherObject).content);
	}

	protected void reset()
	{
		super.reset();
	}

	public byte[] content;
}
