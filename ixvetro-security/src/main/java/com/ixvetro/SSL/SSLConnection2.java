/*
 * Socket that runs an SSL or TLS session, with a RecordLayer carrying records and a
 * ClientHandshake driving negotiation. The public constructor connects and builds both, and in
 * client mode handshakes at once; the stream-based constructor waits for performAcceptHandshake2.
 * Before the handshake a server-mode socket hands out the raw streams, and afterwards the getters
 * return lazily created SSLInputStream and RecordOutputStream objects. Closing sends a close
 * notify, optionally waits for the peer's, then releases session and key state and closes the
 * socket. Once an SSL2 delegate exists, abort, closing, stream access, waiting for close notify
 * and renegotiation forward to it.
 */
package com.ixvetro.SSL;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSLConnection2 extends Socket
{
    // set once a close notify alert has been received
    private boolean closeNotifyReceived = false;
    /**
     * Cached result of looking up the SSL2 class; it stays false until checkSSL2Plugin runs, so
     * the delegate methods refuse SSL2 until isSSL2Available has been called.
     */
    private static boolean ssl2Available = false;
    private static boolean ssl2Checked = false;
    /**
     * Filled by checkSSL2Plugin; the delegate methods load the class again by name rather than
     * through this field.
     */
    static Class ssl2Class;
    /**
     * Steers the stream getters: when true and the handshake is not done, the raw streams are
     * returned.
     */
    private boolean serverMode;
    private RecordOutputStream outputStream;
    private SSLInputStream inputStream;
    /**
     * The two locks ensure each stream object is created once even with concurrent getter calls.
     */
    private final Object inputLock = new java.lang.Object();
    private final Object outputLock = new java.lang.Object();

    /**
     * Its state is expected to be 1 while streams are usable; waitForCloseNotify sets it to 2 when
     * it stops waiting, and close or abort sets it to 3.
     */
    public RecordLayer connection;
    private ClientHandshake handshaker;
    private SSLParameters options;
    private ConnectionState provider;
    public String host;
    /**
     * -1 until a constructor that takes a port sets it; getPort returns it unchanged.
     */
    protected int port = -1;
    private SessionParams session;
    /**
     * Non-null once an SSL2 delegate exists; every method that checks it hands its work to the
     * delegate.
     */
    private SSLConnection2 ssl2Socket;

    /**
     * Leaves connection and handshaker null; only provider is set.
     */
    protected SSLConnection2() throws IOException
    {
        provider = ConnectionState.getInstance();
    }

    public SSLConnection2(String h, int p, SSLParameters options,
	boolean isClient)
        throws UnknownHostException, IOException
    {
	// super(h, p) opens the TCP connection first, so the catch below closes a connected socket.
	super(h, p);
        try
        {
            this.options = options;
            provider = ConnectionState.getInstance();
            // The record layer wraps the superclass's raw streams, not the overridden getters of
            // this class.
            connection = new RecordLayer(options.createParams(),
                	    new SSLConnection(true, provider, options.sslv2Allowed, options.debugStream),
                	    new HashContext(), super.getInputStream(), super.getOutputStream());
            host = h;
            port = p;
    
            if (connection.getSession().logEnabled)
            {
                connection.getSession().logLine("Connected to " + h + ":" + p);
            }
            serverMode = !isClient;
            // The handshake object is built in both modes, but only a client handshakes here; a
            // server waits for performAcceptHandshake2.
            handshaker = new ClientHandshake(connection, options,
                                             host, p, true, provider, this);
            if (isClient)
    	    {
                handshaker.handshake();
            }
    
            // Session state is kept only when no SSL2 delegate was set during the handshake.
            if (ssl2Socket == null)
            {
        	    session = connection.getSessionState();
            }
            handshaker.cleanup();
        }
        catch(IOException ioe)
        {
            // connection is null when the failure came from ConnectionState.getInstance or the
            // RecordLayer constructor, so logging is skipped then.
            if (connection != null && connection.getSession().logEnabled)
            {
                connection.getSession().logLine("SSLSocket initialization to " + host + ":" + p + " failed.");
            }
            super.close();
            throw ioe;
        }
    }

    /**
     * Wraps given streams without opening a socket, and no handshake starts until
     * performAcceptHandshake2. serverMode is set true here, and setClientMode does not change it.
     */
    SSLConnection2(SSLParameters options, InputStream i,
        OutputStream o, String h, int p)
        throws IOException
    {
        this.options = options;
        host = h;
        port = p;
        provider = ConnectionState.getInstance();
        connection = new RecordLayer(options.createParams(),
                    new SSLConnection(false, provider, options.sslv2Allowed, options.debugStream),
                    new HashContext(), i, o);
        handshaker = new ClientHandshake(connection, options,
                                         host, p, false, provider, this);
        serverMode = true;
    }

    void setClientMode(boolean isClient)
    {
        // Allowed only while isHandshakeServer and isHandshakeClient are both false. It updates
        // the handshake parameters and the session, but not serverMode, which keeps steering the
        // stream getters.
        if (isHandshakeServer() || isHandshakeClient())
        {
            throw new IllegalStateException("setClientMode may only be invoked on uninitialized sockets");
        }
        handshaker.params.clientMode = isClient;
        connection.getSession().isClient = isClient;
    }

    public void performAcceptHandshake2() throws IOException
    {
        if (isHandshakeServer() || isHandshakeClient())
        {
            throw new IllegalStateException("performAcceptHandshake() may only be invoked on uninitialized sockets");
        }
        try
        {
            // On failure, close sends a close notify if a record output stream exists, and
            // releases session state before the exception propagates.
            handshaker.handshake();

            if (ssl2Socket == null)
            {
                session = connection.getSessionState();
            }
            handshaker.cleanup();
        }
        catch(IOException e)
        {
            close();
            throw e;
        }
    }

    public boolean isHandshakeServer()
    {
        return handshaker.handshakeDone;
    }

    public boolean isHandshakeClient()
    {
        return handshaker.inProgress;
    }

    /**
     * Ends the connection without sending a close notify: the session is released, streams are
     * marked closed and the socket is closed. State 3 then makes later close calls only close the
     * underlying socket.
     */
    public void abort() throws IOException
    {
        if (ssl2Socket != null)
        {
            ssl2Socket.abort();
            return;
        }
        if (connection.getSession().logEnabled)
        {
            connection.getSession().logLine("Aborting socket");
        }
        releaseSession();
        closeInternal();
        if (connection == null)
        {
            return;
        }
        connection.state = 3;
    }
    
    public void waitForCloseNotify() throws IOException
    {
        if (ssl2Socket != null)
        {
            ssl2Socket.waitForCloseNotify();
            return;
        }
        if (connection == null)
        {
            return;
        }

        // a close notify received earlier is not waited for again
        if (closeNotifyReceived)
        {
            return;
        }
        // Reads and discards records until the state becomes 2; type 21 records are alerts, and
        // only a close notify alert ends the wait normally.
        while (connection.state != 2)
        {
            try
            {
                SslRecord rec = connection.readRecord();
                if (rec.getType() == 21)
                {
                    Alert a = (Alert) rec;
                    if (a.description.code == AlertDescription.closeNotify.code)
                    {
                        connection.state = 2;
                        if (connection.getSession().logEnabled)
                        {
                            connection.getSession().logLine("Close notify received: " + a);
                        }
                        markCloseNotifyReceived();
                    }
                }
            }
            catch (MissingCloseNotifyException mcne)
            {
                if (connection.getSession().logEnabled)
                {
                    connection.getSession().logLine("Problems waiting for the close notify: " + mcne.getMessage());
                }
                // With renegotiable false, a missing close notify is reported as EOFException;
                // otherwise end of stream is accepted, and state 2 stops the loop.
                if (options.renegotiable == false)
                {
                    throw new EOFException("End of stream encountered "
            	    + "without receiving expected close notify message from peer");
                }
                else
                {
                    // encountered EOF instead.  fix up state and break out.
                    connection.state = 2;
                    if (connection.getSession().logEnabled)
                    {
                        connection.getSession().logLine("End of stream reached instead of close notify");
                    }
                }
            }
            catch (SocketException se)
            {
                if (connection.getSession().logEnabled)
                {
                    connection.getSession().logLine("Problems waiting for the close notify: " + se.getMessage());
                }
                // Same rule as for a missing close notify: reported as EOFException unless
                // renegotiable is set, otherwise treated as closed.
                if (options.renegotiable == false)
                {
                    throw new EOFException("End of stream encountered "
            	    + "without receiving expected close notify message from peer");
                }
                else
                {
                    // encountered SocketException instead.  fix up state and break out.
                    connection.state = 2;
                    if (connection.getSession().logEnabled)
                    {
                        connection.getSession().logLine("SocketException thrown instead of close notify");
                    }
                }
            }
        }
    }

    /** Same as invoking "closeSocket" with a parameter of "false".
     */
    
    public void close() throws IOException
    {
        closeSocket(false);
    }

    /** Closes communication with the remote entity. A close alert will be
     * sent if not already sent.
     * @param requireAlert if true, wait for the peer's close notify
     */
     
    public void closeSocket(boolean requireAlert) throws IOException
    {
        if (ssl2Socket != null)
        {
            ssl2Socket.close();
            return;
        }
        // An aborted, closed or already notified connection has nothing left to send, so only the
        // underlying socket is closed.
        if (connection == null || connection.state == 3
            || connection.state == 2)
        {
            super.close();
            return;
        }
        
        if (connection.getSession().logEnabled)
        {
            connection.getSession().logLine("Closing " + (connection.getWriteParams().equals(
            	ProtocolVersion.TLSv1) ? "TLS1" : "SSL") + " socket");
        }

        try
        {
            // send close first, even if we are also receiving
            sendCloseNotify();
            // An EOFException from the wait is swallowed when renegotiable is set and rethrown
            // otherwise; the finally block runs in both cases.
            if (requireAlert)
            {
                try
                {
                    waitForCloseNotify();
                }
                catch (EOFException eoe)
                {
                    if (options.renegotiable == false)
                    {
                         throw eoe;
                    }
                }
            }
        }
        finally
        {
            // Runs even if sending or waiting failed, so wipeSecret, the stream marking and state
            // 3 happen on every exit path.
            releaseSession();
            closeInternal();
            if (connection != null)
            {
                connection.state = 3;
            }
        }
    }

    void clearInputBuffer()
    {
        inputStream.markEndOfStream();
    }

    void flushOutputBuffer()
    {
        outputStream.markClosedByPeer();
    }

    void releaseSession()
    {
        if (session != null)
        {
            // Nulling after wiping makes repeated calls do nothing.
            session.wipeSecret();
            session = null;
        }
    }

    void releaseKeyState()
    {
        // Each part is checked for null because close also runs from finalize on sockets whose
        // constructor failed early.
        if (connection != null && connection.getSession() != null)
        {
            connection.getSession().release();
        }
        if (connection != null && connection.getPeerInfo() != null)
        {
            connection.getPeerInfo().clear();
        }
    }

    void closeInternal() throws IOException
    {
        releaseKeyState();
        
        // Streams are marked closed before the socket closes, and only if a getter ever created
        // them.
        if (inputStream != null)
        {
            inputStream.markClosed();
        } 
        if (outputStream != null)
        {
            outputStream.markClosedLocally();
        }
        super.close();
    }

    protected void sendCloseNotify() throws IOException
    {
        // A socket whose output stream was never requested sends no close notify.
        if (outputStream == null || connection == null)
        {
            return;
        }
        // ready is set before sending, so later calls skip the send even if this one throws, and
        // at most one close notify goes out.
        if (!connection.ready)
        {
            connection.ready = true;
            connection.sendMessage(new Alert(AlertLevel.warning,
                	AlertDescription.closeNotify));
            if (connection.getSession().logEnabled)
            {
                connection.getSession().logLine("Close notify sent");
            }
        }
    }
    
    void markCloseNotifyReceived()
    {
        closeNotifyReceived = true;
    }

    public InputStream getInputStream() throws IOException
    {
        // client cannot communicate while handshaking
        if (handshaker.inProgress)
        {
            return null;
        }

        // in case of client mode socket wait until handshake is finished
        // in case of server mode return the raw input to make the handshaking
        // possible
        if (handshaker.handshakeDone)
        {
            if (ssl2Socket != null)
            {
                return ssl2Socket.getInputStream();
            }
            // After the handshake the connection must still be in state 1 to hand out the
            // record-layer stream.
            if (connection == null || connection.state != 1)
            {
                throw new IOException("Streams of closed socket are not available");
            }

            synchronized (inputLock)
            {
                if (inputStream == null)
                {
                    inputStream = new SSLInputStream(this);
                }
            }
            return inputStream;
        }
        else
        {
            if (serverMode)
            {
                try
                {
                    // Before the handshake a server gets the raw stream; an IOException from
                    // getRawInputStream2 becomes null.
                    return getRawInputStream2();
                }
                catch(IOException e)
                {
                    return null;
                }
            }
            else
            {
                if (ssl2Socket != null)
                {
                    return ssl2Socket.getInputStream();
                }

                // A client that has not yet handshaken still gets an SSLInputStream, created once
                // under inputLock.
                synchronized (inputLock)
                {
                    if (inputStream == null)
                    {
                        inputStream = new SSLInputStream(this);
                    }
                }
                return inputStream;
            }
        }

    }

    public OutputStream getOutputStream() throws IOException
    {
        // client cannot communicate while handshaking
        if (handshaker.inProgress)
        {
            return null;
        }

        // in server mode the raw output is used until the handshake is done
        if (serverMode && !handshaker.handshakeDone)
        {
            try
            {
                return getRawOutputStream2();
            }
            catch(IOException e)
            {
                return null;
            }
        }
        else
        {
            // Unlike getInputStream, a client-mode socket reaches the state check here before its
            // handshake as well as after.
            if (ssl2Socket != null)
            {
                return ssl2Socket.getOutputStream();
            }
            if (connection == null || connection.state != 1)
            {
                throw new IOException("Streams of closed socket are not available");
            }

            synchronized (outputLock)
            {
                if (outputStream == null)
                {
                    outputStream = new RecordOutputStream(this);
                }
            }
            return outputStream;
        }
    }
    
    public InputStream getRawInputStream2() throws IOException
    {
        // Raw streams are refused once the handshake has begun or finished.
        if (handshaker.inProgress || handshaker.handshakeDone)
        {
            throw new AlertException("getRawInputStream() cannot be invoked after the "
                + "handshake has started");
        }
        return connection.rawInput;
    }
    
    public OutputStream getRawOutputStream2() throws IOException
    {
        if (handshaker.inProgress || handshaker.handshakeDone)
        {
            throw new AlertException("getRawOutputStream() cannot be invoked after the "
                + "handshake has started");
        }
        return connection.rawOutput;
    }

    public SSLParameters getOptions()
    {
        // Returns a copy made by clone, or null for a socket built through the no-argument
        // constructor.
        return options != null ? (SSLParameters)options.clone() : null;
    }

    public void renegotiate() throws IOException
    {
        if (ssl2Socket != null)
        {
            ssl2Socket.renegotiate();
            return;
        }
        if (connection.getSession().logEnabled)
        {
            connection.getSession().logLine("Renegotiation beginning");
        }
        // A pending state built from the current write parameters is installed before a new
        // ClientHandshake replaces the old one using the session's client flag. After the
        // handshake, the session snapshot is refreshed and the handshake cleaned up, in the same
        // order as the constructors.
        connection.getSession().install(
            connection.getSession().createPendingState(connection.getWriteParams()));
        handshaker = new ClientHandshake(connection, options, host, port,
                                connection.getSession().isClient,
                                provider, this);
        handshaker.startHandshake(false, inputStream);

        session = connection.getSessionState();
        handshaker.cleanup();
    }

    /**
     * Starts from a record already received: the current state is cleared, that record is
     * processed first, then the handshake continues with true instead of false.
     */
    void renegotiate(SslRecord initiator) throws IOException
    {
        if (connection.getSession().logEnabled)
        {
            connection.getSession().logLine("Renegotiation beginning");
        }
        connection.getSession().currentState = null;
        handshaker = new ClientHandshake(connection, options, host, port,
                                connection.getSession().isClient,
                                provider, this);
        handshaker.processMessage(initiator);
        handshaker.startHandshake(true, inputStream);

        session = connection.getSessionState();
        handshaker.cleanup();
    }

    public int getPort()
    {
        return port;
    }
    
    /**
     * Once the result is cached this read needs no lock; until then the synchronized check
     * decides.
     */
    protected static boolean isSSL2Available()
    {
        if (ssl2Checked)
        {
            return ssl2Available;
        }
        else
        {
            return checkSSL2Plugin();
        }
    }
    
    private static synchronized boolean checkSSL2Plugin()
    {
        if (ssl2Checked)
        {
            return ssl2Available;
        }
        // Any Throwable, including the NoClassDefFoundError from loadClass, marks SSL2
        // unavailable; either way the answer is cached and never retried.
        try
        {
            if (ssl2Class != null)
            {
                ssl2Class.getName();
            }
            else
            {
                ssl2Class = loadClass("com.ixvetro.SSL.SSL2.SSLSocketV2");
                ssl2Class.getName();
            }
        }
        catch (Throwable t)
        {
            ssl2Available = false;
            ssl2Checked = true;
            return ssl2Available;
        }
        ssl2Available = true;
        ssl2Checked = true;
        return ssl2Available;
    }

    /**
     * Closes on garbage collection; for an already closed socket, close only closes the underlying
     * socket again.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            close();
        }
        finally 
        {
            super.finalize();
        }
    }

    /**
     * On this class the three SSL2 hooks only throw; the delegate methods call them on an instance
     * of the class loaded by name.
     */
    protected void startSSL2Handshake(BufferedInputStream i, OutputStream o,
                            SSLParameters options, ConnectionState provider,
                            boolean serverMode, String host, int port)
                throws IOException
    {
        throw new IllegalStateException("This method may not be called on the "
                                            + "SSLSocket class.");
    }

    protected void acceptSSL2Session(ClientHelloV2 clientHelloV2, ServerHelloV2 serverHelloV2,
                                       SessionParams sessionReuse)
                                            throws IOException 
    {
        throw new IllegalStateException("This method may not be called on the "
                                            + "SSLSocket class.");
    }

    protected void acceptSSL2(ClientHelloV2 clientHelloV2)
        throws IOException 
    {
        throw new IllegalStateException("This method may not be called on the "
                                            + "SSLSocket class.");
    }

    protected void delegateSSL2Session(ClientHelloV2 clientHelloV2, 
        ServerHelloV2 serverHelloV2, SessionParams sessionReuse)
        throws IOException
    {
        SSLConnection2 connection = null;
        // ssl2Available is true only after isSSL2Available found the class, so that check must
        // have run before delegating.
        if (!ssl2Available)
        {
            throw new IOException("Unable to accept SSL2 connections"
                + "without the SSLava SSL2 plugin");
        }
        try
        {
            connection = (SSLConnection2)Class.forName
                ("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Unable to load SSL2 libraries: "
                + e.getMessage());
        }
        if (this.connection.getSession().logEnabled)
        {
             this.connection.getSession().logLine("Constructing the SSL2 socket.");
        }

        // The SSL2 socket takes over the record layer's input and the raw output, with true for
        // serverMode here and false in delegateSSL2.
        connection.startSSL2Handshake(this.connection.input,
            this.connection.rawOutput, this.options, this.provider, true,
                this.host, getPort());
        // Stored before the accept so that close and the stream getters already forward to it; a
        // failed accept aborts the delegate and rethrows.
        ssl2Socket = connection;
        try
        {
            ssl2Socket.acceptSSL2Session(clientHelloV2, serverHelloV2, sessionReuse);
        }
        catch (IOException ioe)
        {
            this.ssl2Socket.abort();
            throw ioe;
        }
    }

    /**
     * Same steps as delegateSSL2Session, except the delegate starts with serverMode false and
     * accepts from the client hello alone.
     */
    protected void delegateSSL2(ClientHelloV2 clientHelloV2)
        throws IOException
    {
        SSLConnection2 connection = null;
        if (!ssl2Available)
        {
            throw new IOException("Unable to accept SSL2 connections"
                + "without the SSLava SSL2 plugin");
        }
        try
        {
            connection = (SSLConnection2)Class.forName
                ("com.ixvetro.SSL.SSL2.SSLSocketV2").newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Unable to load SSL2 libraries: "
                + e.getMessage());
        }
        if (this.connection.getSession().logEnabled)
        {
             this.connection.getSession().logLine("Constructing the SSL2 socket.");
        }
        connection.startSSL2Handshake(this.connection.input,
            this.connection.rawOutput, this.options, this.provider, false,
                this.host, getPort());
        this.ssl2Socket = connection;
        try
        {
            ssl2Socket.acceptSSL2(clientHelloV2);
        }
        catch (IOException ioe)
        {
            this.ssl2Socket.abort();
            throw ioe;
        }
}

    /**
     * Turns a missing class into NoClassDefFoundError, which checkSSL2Plugin catches as a
     * Throwable.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
