/*
 * Cuts outgoing data into pieces of at most 16384 bytes and passes each through an EncryptedRecord
 * codec. Incoming records are decoded into one CapturingInputStream from which SslRecord objects
 * are parsed. Handshake traffic (type 22) is also fed to a HandshakeParams through writeInput, in
 * the order it is sent or received. The isNext and hasPendingData probes mark the buffered input,
 * read a few bytes and reset, so they leave the data for later reads. sendRecords and the read
 * paths first call ensureOpen, which requires state to be ALL and both buffered streams to exist.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.ByteArrayOutput;
import com.ixvetro.utils.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**************************************************
 *  The RecordLayer class reads records from a
 *  BufferedInputStream into a local fragment buffer
 *  and encodes records out to a BufferedOutputStream.
 *
 *  Outgoing messages can also be collected with
 *  bufferMessage() and sent together when the
 *  flushBuffer() method is invoked.
 **************************************************/
final class RecordLayer
{
    public static final int ALL = 1;
    private EncryptedRecord  recordCodec;
    /**
     * Scratch array reused for every full 16384-byte piece in sendRecords, so no new array is
     * allocated for those pieces.
     */
    private byte[] chunk = new byte[16384];
    private com.ixvetro.utils.ByteArrayOutput writeBuffer;
    /**
     * Type of the bytes now held in writeBuffer; bufferMessage flushes before appending a message
     * of another type, so one buffered batch never mixes types.
     */
    private int lastType;
	
    public RecordLayer (ProtocolVersion param, SSLConnection connection,
                            HashContext ci, InputStream s,
                            OutputStream os) throws IOException
    {
        recordCodec = new EncryptedRecord (param, 
                                        connection, 
                                        ci); 
        writeBuffer = new com.ixvetro.utils.ByteArrayOutput();
        setInputStream (s);
        setOutputStream (os);
        // Set only after both streams exist, so ensureOpen succeeds from this point.
        state = ALL;
    }
    public boolean ready;
    public int state;
    public InputStream rawInput;
    public OutputStream rawOutput;
	
    /**  Wraps the given input stream in a buffered stream. 
     ***/
    public final void setInputStream (InputStream s)
    {
        input = new BufferedInputStream (s);
        input.mark (1);
        rawInput = s;		
    }
    private BufferedOutputStream output;
    public final void setOutputStream (OutputStream os)
    {
        output = new BufferedOutputStream (os, 256);   
        rawOutput = os;		
    }
    public BufferedInputStream input;


    private void sendRecords (int recordType, byte[] data)
        
        throws IOException  
    {
        ensureOpen();
        try {
            // Only pieces before the last are copied through chunk. Worked examples: length 16384
            // gives count 0 and a 16384-byte tail; length 16385 gives count 1 and a 1-byte tail;
            // length 0 gives count 0 (Java division truncates -1/16384 to 0) and an empty tail, so
            // one empty record is still sent.
            int count = (data.length - 1) / 16384;
            int offset = 0;
            for (int i = 0; i < count; ++i) {
                System.arraycopy (data, offset, chunk, 0, 16384);
                offset += 16384;
                recordCodec.encrypt (recordType,
                                                chunk);
		
                recordCodec.encodeTo (output);
            }
            // The tail is always encrypted and sent, even when empty, so every call emits at least
            // one record.
            byte[] tail = new byte[data.length - offset];
        	
            System.arraycopy (data, offset, tail, 0, 
                                tail.length);
        	
            recordCodec.encrypt (recordType, tail);
            recordCodec.encodeTo (output);
            // Flushing here pushes the records out of the 256-byte buffered stream at once instead
            // of waiting for it to fill.
            output.flush();
        }
        catch (CipherException ex) {
            // A cipher failure becomes a ProtocolAlertException that carries a fatal internalError
            // alert for TLS1 and a fatal handshakeFailure alert for SSL3.
            ProtocolAlertException e = 
                new ProtocolAlertException (ex.toString(), "TLS1", 
                                            new Alert (AlertLevel.fatal, AlertDescription.internalError));
            e.setAlert ("SSL3", new Alert (AlertLevel.fatal, AlertDescription.handshakeFailure));
            throw (e);
        }
    }
    public void sendMessage (SslRecord m) throws IOException
    {
        sendRecords (m.getType(), ByteUtil.toBytes (m));
    }
    public void sendAndNotify (SslRecord m, HandshakeParams handshakeParams)
        throws IOException
    {
        int type = m.getType();	
        byte[] bytes = ByteUtil.toBytes (m);
	// The bytes are sent before they go to handshakeParams; the cast below assumes every type-22
	// record is a HandshakeRecord.
	sendRecords (type, bytes);
       	/*
       	if you change the behaviour of handshake params input
       	to be over the whole	       record, fix this
       	*/
       
        // 22: handshake record; message type 0 is not passed on
        if (type == 22 &&
	    ((HandshakeRecord)m).message.getType() !=
            0)
            handshakeParams.writeInput (bytes);
    }
    public void writeHandshakeMessage(ClientHelloV2 m,HandshakeParams handshakeParams)
        throws IOException
    {
        com.ixvetro.utils.ByteArrayOutput b = new com.ixvetro.utils.ByteArrayOutput (m.getEncodedLength());
        m.encodeTo (b);
        // Unlike sendAndNotify, the encoded bytes reach handshakeParams before the codec writes
        // the message to output.
        handshakeParams.writeInput (b.toByteArray());
        recordCodec.writeHandshake(output, m);
    }
    public void bufferMessage (SslRecord m, HandshakeParams handshakeParams)
        throws IOException
    {
        // Flushing on a type change means each sendRecords call carries a single record type,
        // named by lastType.
        if ((writeBuffer.count > 0) &&
            (lastType != m.getType())) flushBuffer();
        byte[] bytes = ByteUtil.toBytes (m);
        writeBuffer.write (bytes);
        lastType = m.getType();
        /*
        if you change the behaviour of handshake params input
        to be over the whole	       record, fix this
        */
        if (lastType == 22 &&
	    ((HandshakeRecord)m).message.getType() !=
            0) handshakeParams.writeInput (bytes);
    }
    public void flushBuffer() throws IOException
    {
        if (writeBuffer.count > 0) 
            sendRecords (lastType, writeBuffer.toByteArray());
        // Reset runs even when nothing was sent, leaving the buffer empty after every call.
        writeBuffer.reset();
    }
    public void fillReadBuffer() throws IOException
    {
        ensureOpen();
        // keep reading while nothing is buffered, or while further handshake records follow
        while ((fragment == null ||
                (fragment.available() == 0) || 
                ((input.available() >= 5) && (recordCodec.fragmentLength == 22) && (recordCodec.fragmentLength == EncryptedRecord.peekByte (input)))))                                                  {
            recordCodec.decode (input);
            byte[] data = recordCodec.fragment;
            if (fragment != null) {
                fragment.appendBytes (data);
            } else {
                fragment = new CapturingInputStream (data);
                // The stream is created once and then only appended to, so bytes left from an
                // earlier record stay ahead of newly decoded ones.
                fragment.handshakeCallback = this;
            }
        }
    }
    public SslRecord readRecord() throws IOException 
    {
        fillReadBuffer();
        return SslRecord.readRecord (
            recordCodec.fragmentLength, fragment);                       
    }
    public SslRecord receiveMessage (HandshakeParams handshakeParams)
        throws IOException
    {
        fillReadBuffer();
        // Anything that is not type 22 is parsed without capturing or hashing.
        if (recordCodec.fragmentLength != 22) {
            return SslRecord.readRecord (
                recordCodec.fragmentLength, fragment);
        }
        // Capturing records the bytes consumed while parsing, so the exact received bytes, not a
        // re-encoding, go to handshakeParams.
        fragment.capturing = true;	
        SslRecord m = SslRecord.readRecord
            (recordCodec.fragmentLength, fragment, 
                recordCodec.header, 
                recordCodec.session, 
                recordCodec.listener,handshakeParams);
        if (((HandshakeRecord)m).message.getType() !=
            0)
            handshakeParams.writeInput (fragment.takeCapturedBytes());

        if (recordCodec.session.logEnabled)
            {
                recordCodec.session.logLine ("received: " +
                                                ((HandshakeRecord)m).message);
            }
        return m;
    }
    public SslRecord receiveMessageDirect (HandshakeParams handshakeParams)
        
        throws IOException
    {
        ensureOpen();
        // A new record is read with readSslv2Record only when no buffered bytes remain; otherwise
        // parsing continues from what the fragment already holds.
        if (fragment == null ||
            (fragment.available() == 0)) {
                                               
            recordCodec.readSslv2Record ((InputStream) input);
            byte[] data = recordCodec.fragment;
			
            if (fragment != null) {
                fragment.appendBytes (data);
            } else {
                fragment = 
                    new CapturingInputStream (data);
                fragment.handshakeCallback = this;
            }
        }
        fragment.capturing = true;	
        SslRecord m = SslRecord.readRecord
            (recordCodec.fragmentLength, fragment, 
                recordCodec.header, 
                recordCodec.session, 
                recordCodec.listener,handshakeParams);
        // Unlike receiveMessage, the captured bytes are passed on whatever the message type.
        handshakeParams.writeInput (fragment.takeCapturedBytes());
        if (recordCodec.session.logEnabled)
            {
                recordCodec.session.logLine ("received: " +
                                                m);

            }
        return m;
		
    }
    /** Skip all records that are not handshake records.
    ***/
    public final void skipNonHandshakeRecords (SSLInputStream sslInput) throws IOException 
    {
        // Relies on sslInput.compact() to drop data. Stops once the next input byte is 22 and the
        // fragment holds nothing left from a record whose fragmentLength is other than 22.
        while (EncryptedRecord.peekByte (input) != 22
               || (fragment.available() > 0 && recordCodec.fragmentLength != 22))
            sslInput.compact();
    }
    /**	Fetch state.
    ***/
    public final SSLConnection getSession()
    {
        return recordCodec.session;
    }
    public final HashContext getPeerInfo()
    {
        return recordCodec.listener;
    }
    public final void setWriteParams (ProtocolVersion cv)
    {
        recordCodec.version = cv;
    }
    public final ProtocolVersion getWriteParams()
    {
        return recordCodec.version;
    }
    public final ProtocolVersion getReadParams()
    {
        return recordCodec.header;
    }
    private CapturingInputStream fragment;
    public final void ensureOpen() throws IOException
    {
        // Any state other than ALL, or a missing stream, is reported as a closed connection.
        if (state == ALL && output != null && input != null) return;
        throw new AlertException ("Connection closed");
    }
    public final boolean hasPendingData() throws IOException
    {
        boolean result = false;

        // A closed layer counts as true, and that case skips reading.
        if (state != ALL) return true;
        input.mark (18438);
        try {
			// This early return still passes through the finally block, so the mark is reset.
			if (fragment != null && fragment.available() > 0) return false;
            // True only when the underlying stream is at end or fails with EOFException or
            // SocketException; the byte read is undone by the reset.
            if (input.read() == -1) result = true;
        } catch (EOFException ex) {
            result = true;
        } catch (SocketException ex) {
            result = true;	       
        } finally {
            input.reset();				
        }
        return result;
    }
    public final boolean isNextHandshake() throws IOException
    {
	// Bytes left in the fragment belong to the current record, so its fragmentLength decides
	// before any new input is examined.
	if (fragment != null && fragment.available() > 0)
	    return recordCodec.fragmentLength == 22;
        int b = 0;
        input.mark (18438);
        try {
            b = input.read();			    
        } finally {
            // b starts at 0, so the mark is also reset if read() throws; at end of stream there is
            // nothing to undo.
            if (b != -1) input.reset();
        }
        return b == 22;
    }	
    public final boolean isNextSslv2Hello() throws IOException
    {
        input.mark (6);
        try {
            int b = input.read();
            if (b == -1) return false;
            // Checks a six-byte pattern. With the high bit set, exactly 4 more bytes must be
            // buffered, the low 7 bits must be zero, and the next bytes must be 3, 0, 0, 1.
            // Otherwise exactly 5 more must be buffered, the low 6 bits must be zero, and the next
            // bytes must be 3, 0, 0, 0, 1.
            if ((b & 0x80) != 0)
                {
                    if (input.available() != 4) return false;
                    if ((b & 0x7f) != 0) return false;
                    if (input.read() != 3) return false;
                    if (input.read() != 0) return false;
                    if (input.read() != 0) return false;
                    if (input.read() != 1) return false;
                }
            else 
                {
                    if (input.available() != 5) return false;
                    if ((b & 0x3f) != 0) return false;
                    if (input.read() != 3) return false;
                    if (input.read() != 0) return false;
                    if (input.read() != 0) return false;
                    if (input.read() != 0) return false;
                    if (input.read() != 1) return false;
                }
        }
        finally {
            input.reset();
        }
        return true;
    }	
    public final boolean isNextHelloMessage() throws IOException
    {
        input.mark (6);
        try {
            int b0 = input.read();
            if (b0 == -1) return false;
            // Input that does not start with 22 and then 3 is treated as acceptable; only a full
            // six-byte prefix with 22, 3 is judged by its sixth byte.
            if (b0 != 22) return true;

            int b1 = input.read();
            if (b1 == -1) return false;
            if (b1 != 0x3) return true; // major version

            int minor = input.read();
            if (minor == -1) return false;

            int hi = input.read();
            if (hi == -1) return false;

            int lo = input.read();
            if (lo == -1) return false;

            int msg = input.read();
            if (msg == -1) return false;
            if (msg == 2) return false;
            // Sixth byte 0 or 1 gives true; 2 or any other value gives false.
            if (msg == 0 || msg == 1) return true;
            return false;
        }
        finally {
            input.reset();
        }

    }
    protected ServerHelloV2 readNextRecord() throws IOException
    {
        return recordCodec.readPacket (input);
    }
    public final boolean isNextAlert() throws IOException
    {
        if (fragment != null && fragment.available() > 0)
            return recordCodec.fragmentLength == 21;

        int b = 0;
        input.mark (18438);
        try {
            b = input.read();			    
        } finally {
            if (b != -1) input.reset();
        }
        return b == 21;
    }	
    public final boolean hasBufferedInput() throws IOException
    {
        return input.available() > 0;
    }
    public final int tryReadRecord() throws IOException
    {
        if (state != ALL) return 0;
        // Fewer than 5 buffered bytes gives 0 without blocking; 0 is also returned when the layer
        // is not in state ALL.
        if (input.available() >= 5)
            return recordCodec.peekRecordLength (input);
        return 0;
    }
    public final SessionParams getSessionState()
    {
        // Builds a pending state from the session using the current write-side ProtocolVersion.
        return getSession().createPendingState (getWriteParams());
    }
    public final void setSessionState (SessionParams state)
        
        throws IOException
    {
        // The codec version is switched before the session installs the state, so later records
        // use the new version.
        recordCodec.version = state.getProtocolVersion();
        getSession().install (state);
    }
    public void close() throws IOException 
    {	
        // Flushing before close sends any bytes still held in the buffered output.
        output.flush();
        output.close();
        input.close();
        // Session and peer info are released only when present, since both come from the codec.
        if (getSession() != null) getSession().release();
        if (getPeerInfo() != null) getPeerInfo().clear();
    }
}
