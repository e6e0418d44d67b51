/*
 * Wraps an already connected Socket as an SSL connection, passing its streams, remote host address
 * and port to the superclass and starting in client mode. Address, port and socket-option calls go
 * straight to the wrapped socket. close shuts the SSL layer first and then closes the socket only
 * if the constructor was told to.
 */
package com.ixvetro.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class SslSocket
    extends SSLConnection2 {
	  
  private Socket socket;
  /**
   * When false, close leaves the socket open, so the caller keeps ownership of it.
   */
  private boolean closeSocketOnClose = true;

  public SslSocket (Socket socket, SSLParameters params, boolean closeSocket)
      throws IOException {
    // socket must be connected before this call, because its streams, address and port are read
    // before any field is set.
    super (params, socket.getInputStream(), socket.getOutputStream(), 
	   socket.getInetAddress().getHostAddress(), socket.getPort());

    this.socket = socket;
    closeSocketOnClose = closeSocket;
    super.setClientMode (true);
  }

  public void setBuffered (boolean isBuffered) throws IOException {
    super.setClientMode (isBuffered);
  }

  public void close () throws IOException {
    super.close ();
    // The SSL layer is closed first, while the socket is still open.
    if (closeSocketOnClose) socket.close ();
  }

  public InetAddress getInetAddress () {
    return socket.getInetAddress ();
  }

  public InetAddress getLocalAddress () {
    return socket.getLocalAddress ();		
  }

  public int getLocalPort () {
    return socket.getLocalPort ();
  }

  public int getPort () {
    return socket.getPort ();
  }

  public int getSoLinger () throws SocketException {
    return socket.getSoLinger ();
  }

  public int getSoTimeout () throws SocketException {
    return socket.getSoTimeout ();
  }

  public boolean getTcpNoDelay () throws SocketException {
    return socket.getTcpNoDelay ();
  }

  public void setSoLinger (boolean on, int linger) throws SocketException {
    socket.setSoLinger (on, linger);
  }
	
  public void setSoTimeout (int timeout) throws SocketException {
    socket.setSoTimeout (timeout);
  }

  public void setTcpNoDelay (boolean on) throws SocketException {
    socket.setTcpNoDelay (on);
  }
}
