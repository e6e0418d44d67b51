package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InterruptedIOException;

/** An output stream for sending data across the SSL connection.
 * Each <code>write</code> call sends the written bytes as one application data record.
 */
public class RecordOutputStream extends SslOutputStream {
private boolean closed = false;  // "closed flag" is set if the socket has received a close message from peer, or has been closed locally
private boolean closedByPeer = false;  // the "closed flag" is set because of a peer's Close

 protected SSLConnection2 connection;  

    public RecordOutputStream(SSLConnection2 connection) {
		  this.connection = connection;
	}
 
/** Closes the underlying <code>SSLConnection2</code>. */
    public void close() throws IOException {
		connection.close();
	}
    
   /** Sends application data as a record in the connection. */
   private void writeRecord(byte[] b) throws IOException {  
     // Empty writes send no record at all.
     try {
    	 if(b.length>0) connection.connection.sendMessage(new ApplicationData(b));
     } catch (ProtocolAlertException e) { 

		 // now send alert
		 
		 if(connection.connection.getWriteParams().equals(ProtocolVersion.TLSv1)) { 
			 if(e.getSslTlsAlert() != null) {
				 connection.connection.sendMessage(e.getSslTlsAlert());
			 }
			 else if(e.getTls1Alert() != null) {
				 connection.connection.sendMessage(e.getTls1Alert());
			 }
		 }
		 else {
			 if(e.getSslTlsAlert()!=null) {
				
				 connection.connection.sendMessage(e.getSslTlsAlert());
			 }
			 else if(e.getSsl3Alert() != null) {
				 connection.connection.sendMessage(e.getSsl3Alert());
			 }	 
		 }
		 
		 // close connection
		
		 connection.abort();
		 connection.connection.state = 3;
		
		 // throw appropriate exception
		 
		 if(e.code == 0) {
			 throw new AlertException(e.toString());
		 }
		 else if(e.code == 1) {
			 throw new SSLFatalException(e.toString());
		 }
		 throw new RuntimeException(e.toString());
	 }
     catch (InterruptedIOException t) 
     {
    	 throw t;
     }
     catch (IOException e) {
     	// close connection 	 
     	connection.abort();
     	connection.connection.state = 3;
     	throw e;
     }
   }

/** Sends data as an application record. 
 * */
  public void write(byte[] b) throws IOException {
  	checkOpen();
    // The data is copied so that later changes to the caller's array cannot alter the record being
    // sent.
    byte[] newarr = new byte[b.length];
    System.arraycopy(b, 0, newarr, 0, b.length);
    writeRecord(newarr);
  }
  
 /** Sends <code>len</code> bytes of <code>b</code> as an application record, starting at <code>off</code>. 
 * */
 public void write(byte b[], int off, int len) throws IOException {
	checkOpen();
	
	// The checks run before copying so a bad range throws before anything is sent.
	if (off<0) {
		throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: "+off);
	} 	  
	if (len<0) {
			throw new IndexOutOfBoundsException("Length parameter cannnot be negative: "+len);
	}
	
	if (off+len>b.length) {
	    throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the source array");
	}

 	byte[] newarr = new byte[len];
 	System.arraycopy(b, off, newarr, 0, len);
 	writeRecord(newarr);
  }

/** Sends a one-byte application record with a value b. 
 * */
 public void write(int b) throws IOException {
	checkOpen();
 
 	byte[] newarr = new byte[1];
 	newarr[0] = (byte) b;
 	writeRecord(newarr);
 }
 
 /**
  * Tells a peer close apart from a local close in the message.
  */
 private void checkOpen() throws IOException {
  	if (closed) {
  		if (closedByPeer) {
 			throw new IOException("Stream closed by peer");
 		  }
  		else {
  			throw new IOException("Stream closed");
  		}
 	}
 }
 
  void markClosedByPeer() { 
  	closed=true; closedByPeer=true; 
  }
  
    void markClosedLocally() throws IOException {
    	closed=true; closedByPeer=false; 
    }
}
