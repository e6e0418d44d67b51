package org.talsalix.first3d.server;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A client of the game's relay server, connected the way Launcher connects. The server
 * (SocketOpener on port 1906) is started once for the whole test JVM.
 */
public class RelayClient {
	/**
	 * Read and set only inside the synchronized startServer, so one server runs per test JVM.
	 */
	private static boolean serverStarted;

	public final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	public static synchronized void startServer() {
		if (!serverStarted) {
			Thread server = new Thread(() -> {
				try {
					SocketOpener.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			// A daemon thread does not keep the JVM alive once the tests end.
			server.setDaemon(true);
			server.start();
			serverStarted = true;
		}
	}

	/** Starts the server if needed and connects, retrying for up to 5 s while it is not yet listening. */
	public RelayClient() throws Exception {
		startServer();
		Socket s = null;
		// 50 retries 100 ms apart, about 5 s; the 51st refusal is thrown.
		for (int i = 0; s == null; i++) {
			try {
				s = new Socket("localhost", 1906);
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		socket = s;
		// A read with no reply fails after 10 s instead of hanging.
		socket.setSoTimeout(10000);
		// The output stream is made first because it sends its header at once. An
		// ObjectInputStream blocks until the peer's header arrives, so creating input first on
		// both sides would deadlock.
		out = new ObjectOutputStream(socket.getOutputStream());
		in = new ObjectInputStream(socket.getInputStream());
	}

	public void send(Object message) throws Exception {
		out.writeObject(message);
		// Flushed so the message leaves now.
		out.flush();
	}

	/** Reads messages until one matches (a read timeout fails the caller); returns all of them in order. */
	public List<Object> readUntil(Predicate<Object> match) throws Exception {
		List<Object> read = new ArrayList<>();
		Object message;
		do {
			// Blocks until a message arrives or the read times out.
			message = in.readObject();
			read.add(message);
		} while (!match.test(message));
		return read;
	}

	public static NewPlayerMessage newPlayer(long id) {
		NewPlayerMessage message = new NewPlayerMessage();
		message.id = id;
		message.name = "Test" + id;
		return message;
	}

	public static Predicate<Object> isNewPlayer(long id) {
		return m -> m instanceof NewPlayerMessage && ((NewPlayerMessage) m).id == id;
	}

	public static Predicate<Object> isPosition(long id) {
		return m -> m instanceof PlayerPositionMessage && ((PlayerPositionMessage) m).playerID == id;
	}
}
