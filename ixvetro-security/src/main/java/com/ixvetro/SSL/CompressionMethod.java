/*
 * Reads and writes the one-byte compression method field. Decoding accepts only code 0, the NULL
 * instance, and throws AlertException for any other byte; encodeTo writes the low byte of code.
 */
package com.ixvetro.SSL;

import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.Encodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CompressionMethod implements Encodable {
	public int code;

	public final static CompressionMethod NULL = new CompressionMethod(0);

	private CompressionMethod(int code) {
		this.code = code;
	}

	public CompressionMethod(InputStream in) throws IOException {
		decode(in);
	}

	public void decode(InputStream in) throws IOException {
		code = ByteUtil.readByte(in);
		if (code  != NULL.code) throw new AlertException("Unrecognized compression method");
	}

	public void encodeTo(OutputStream out) throws IOException {
		out.write(code);
	}

	public int getEncodedLength() { return 1; }
}
