/*
 * Runs a game server on TCP port 1906 that relays every object read from any client to the output
 * streams of all connected clients. Each connection gets a MessageReceiver thread that reads
 * filtered objects and hands them to the synchronized transmitMessage. transmitMessage also stores
 * each NewPlayerMessage in the shared players list, and that list is replayed to each newly
 * connected client. When a read fails, the receiver removes that player's entries and broadcasts a
 * PlayerRemovedMessage.
 */
package org.talsalix.first3d.server;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Server accepting client connections and relaying every received message
 * to all connected clients.
 */
public class SocketOpener {
	static Vector receivers = new Vector();
	static Vector senders = new Vector();
	/**
	 * Holds NewPlayerMessage objects in arrival order.
	 */
	static Vector players = new Vector();
	static long ballsLaunched = 0;
	/** Lets only the game's messages, which are all in this package, be read from a connection. */
	public static final ObjectInputFilter MESSAGES_ONLY = ObjectInputFilter.Config.createFilter("org.talsalix.first3d.server.*;!*");
		
	public void receiveConnections() throws Exception {
		
		ServerSocket serverSocket = new ServerSocket(1906);
		Socket socket = null;
		
		while (true) {
			System.out.println("Server Listening");
			socket = serverSocket.accept();
			System.out.println("Client Connected.");
			new MessageReceiver(new ObjectInputStream(socket.getInputStream())).start();
			
			// send the already known players to the new client
			ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
			for(int index = 0; index < players.size(); index++) {
				try {
					os.writeObject(players.get(index));
				}catch(Exception ex) {
					//do nothing
				}
			}
			// The stream is registered only after the replay loop, so the stored players reach
			// this client before any later broadcast does.
			senders.add(os);
		}
	}

	public static synchronized void transmitMessage(Object message) throws Exception {
		if(message instanceof NewPlayerMessage)
			players.add(message);
		Enumeration enumeration = senders.elements();
		while (enumeration.hasMoreElements()) {
			ObjectOutputStream objOS = (ObjectOutputStream) enumeration.nextElement();
			try {
				objOS.writeObject(message);
				// reset clears the stream's record of objects already written, so a re-sent or
				// changed object is written out again in full instead of as a back-reference.
				objOS.reset();
			} catch (Exception e) {
				senders.remove(objOS);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new SocketOpener().receiveConnections();
	}

	/**
	 * This thread is awaiting messages and transmitting them to all connected receivers.
	 */
	public class MessageReceiver extends Thread {
		ObjectInputStream oIS;
		long playerId = 0;
		
		public MessageReceiver(ObjectInputStream oIS) {
			this.oIS = oIS;
			oIS.setObjectInputFilter(MESSAGES_ONLY);
		}

		public void run() {
			try {
				boolean connectionCut = false;
				
				while (!connectionCut) {						
					Thread.sleep(20);
					try {
						Object object = oIS.readObject();
						if (object instanceof NewPlayerMessage) {
							System.out.println("NewPlayerMessage received.");
							// Keeps the id from the latest NewPlayerMessage on this connection; if
							// none arrived it stays 0, and the removal message then carries id 0.
							playerId = ((NewPlayerMessage)object).id;
						}
						transmitMessage(object);
					} catch (Exception ex) {
						// Any read failure ends the loop, including end of stream or an object the
						// filter rejects.
						Enumeration playersEnum = players.elements();
						while(playersEnum.hasMoreElements()) {
							NewPlayerMessage newPlayerMessage = (NewPlayerMessage)playersEnum.nextElement();
							if(newPlayerMessage.id == playerId) {
								players.remove(newPlayerMessage);
								System.out.println("Player quit: " + playerId);
							}
						}
						PlayerRemovedMessage playerRemovedMessage = new PlayerRemovedMessage();
						playerRemovedMessage.id = playerId;
						transmitMessage(playerRemovedMessage);
						
						connectionCut = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
