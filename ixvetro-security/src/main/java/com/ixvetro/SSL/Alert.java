package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Two-byte alert record: one level byte followed by one description byte, in that order on the
 * wire.
 */
public final class Alert extends SslRecord {
	
	
	/** Type: ALERT.  See SslRecord type
	 *  @see com.ixvetro.SSL.SslRecord
	 */
	public int getType() {
		return SslRecord.TYPE_ALERT;
	}
	
	/**
	 * Alert description code
	 */
	public AlertDescription description;
	
	
	/**
	 * Alert level 
	 */
	private AlertLevel level;
	
	
	/**
	 * Constructor - construct Alert SSL record with specified level and alert
	 * description.
	 * 
	 * @param level AlertLevel 
	 * @param description AlertDescription
	 */
	
	public Alert(AlertLevel level, AlertDescription description) {
		
		// No null check here; encodeTo and toString read both fields, so a null argument fails
		// later, not here.
		this.description = description;
		this.level = level;
		
	}
	
	/**
	 * Constructor - construct Alert SSL record from InputStream data
	 * This constructor reads the SSL alert record from the data in an input
	 * stream.  If a fatal alert is found, then this constructor throws an
	 * @link com.ixvetro.SSL.AlertException
	 * 
	 * @param in InputStream from which to read a sequence of bytes which
	 * 		represents an SSL record
	 * @throws IOException
	 */
	public Alert (InputStream in) throws IOException {
		
		// Both bytes are read before the level is checked, so a fatal alert consumes the whole
		// record before the exception is thrown.
		read(in);
		// Compared by code rather than identity. A warning alert returns normally and leaves the
		// object usable; only fatal throws, carrying the description.
		if (level.code == AlertLevel.fatal.code)
			throw new AlertException
				("Fatal alert received. Error: " + description, description);
		
	}
	
	
	/**
	 * The method <code>encodeTo</code> encodes the alert message (level and 
	 * description) into an output stream.  This method implements the 
	 * @link com.ixvetro.utils.Encodable.encodeTo method
	 *
	 * @param out The OutputStream into which the SslRecord should be encoded.  The method
	 *   will write a sequence of bytes into out representing the SslRecord object
	 * @exception IOException
	 */
	public void encodeTo(OutputStream out) throws IOException {
	
		int c;
		
		// OutputStream.write keeps only the low 8 bits, so each code must fit in one byte to
		// round-trip through read.
		c = level.code;
		out.write(c);
		c = description.code;
		out.write(c);
		
	}
	
	
	/**
	 * The method <code>read</code> reads alert message (level and description) from the
	 * specified input stream.
	 * 
	 * @param in The InputStream from which the SslRecord should be read.  The method will
	 * 	read a sequence of bytes from in which will be used to reconstruct the SslRecord
	 *	object
	 * @exception IOException
	 */
	public void read(InputStream in) throws IOException {
		// The level must be read before the description to match the byte order written by
		// encodeTo.
		level = AlertLevel.read(in);
		description = AlertDescription.read(in);
	}
	
	
	/**
	 * The method <code>getEncodedLength</code> returns the length, in bytes, needed to
	 * store the SSL message.  This method implements the abstract @link Encodable.getEncodedLength method
	 * in the @link Encodable interface.
	 * 
	 * @return int representing the length, in bytes, needed to store the object 
	 */
	public int getEncodedLength() {
		// Fixed at 2 because encodeTo always writes exactly one level byte and one description
		// byte.
		return 2;
	}
	
	
	/**
	 * The method <code>toString</code> returns a string representation of the alert level
	 * and alert description.
	 * 
	 * @return String representation of the object
	 */
	public String toString() {
		return "Alert: Level = " + level + ", Error = " + description;
	}
}
