package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomSource;
import com.ixvetro.utils.Encodable;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 *  Class which encapsulates the random byte fill for
 *  SSL Client and Server Hello messages.
 */
public class Random2
		implements Encodable {

	private int gmtUnixTime;

	/**
	 * 28 random bytes after the 4-byte time give the 32 bytes that getEncodedLength reports.
	 */
	private byte[] randomBytes = new byte[28];

	/**
	 * The default constructor sets <code>gmtUnixTime</code> to the
	 * current time, and fills the random bytes from the default
	 * <code>RandomSource</code>.
	 */
	public Random2() {
		this(RandomSource.getInstance());
	}

	public Random2(InputStream in) throws IOException {
		// this() first fills in the current time and fresh random bytes, and read then overwrites
		// both.
		this();
		read(in);
	}

	public Random2(RandomSource source) {
		// Milliseconds are divided down to whole seconds and truncated to an int.
		gmtUnixTime = (int) ((new Date().getTime()) / 1000);

		source.nextBytes(randomBytes);
	}

	/**
	 *  Encodes this object to an <code>OutputStream</code>.
	 *
	 *  @param out The <code>OutputStream</code> to write to
	 *
	 *  @exception IOException if the data can't be encoded or
	 *                         if the <code>OutputStream</code> throws an <code>IOException</code>
	 */
	public void encodeTo(OutputStream out) throws IOException {
		ByteUtil.writeInt(gmtUnixTime, out);
		out.write(randomBytes);
	}

	/**
	 *  Reads in a <code>Random2</code> object from an
	 *  <code>InputStream</code>.
	 *
	 *  @param in An <code>InputStream</code> to read from
	 *
	 *  @exception IOException if reading from the <code>InputStream</code>
	 *                         throws an <code>IOException</code>
	 */
	public void read(InputStream in) throws IOException {
		gmtUnixTime = ByteUtil.readInt(in);
		ByteUtil.readFully(randomBytes, in);
	}

	/**
	 * Returns the length of this object when encoded.
	 *
	 * @return The number of bytes used in the encoded object
	 */
	public int getEncodedLength() {
		return 4 + randomBytes.length;
	}

	/**
	 *  Returns a human-readable string representation of the current state of the object.
	 *
	 *  @return a <code>String</code> representation of this object
	 */
	public String toString() {
		try {
			// The cast to long comes before multiplying by 1000, so large second counts do not
			// overflow int.
			return "Date = " + new Date((long) gmtUnixTime * 1000) + ", randomBytes = " + ByteUtil.toHex(randomBytes);
		} catch (Exception e) {
			return "Date = " + gmtUnixTime + ", randomBytes =" + ByteUtil.toHex(randomBytes);
		}
	}

	/**
	 *  Clears out sensitive information.
	 */
	public void clear() {
		gmtUnixTime = 0;
		// The array is zeroed in place and keeps its 28 bytes, so the encoded length does not
		// change after clear.
		ByteUtil.fill(randomBytes, (byte) 0);
	}

}
