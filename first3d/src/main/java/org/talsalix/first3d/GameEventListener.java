/*
 * Runs a background thread that reads objects from a stream and passes each to the launcher,
 * pausing 20 ms between reads, until any exception ends the loop.
 */
package org.talsalix.first3d;

import java.io.ObjectInputStream;

import org.talsalix.first3d.server.SocketOpener;

public class GameEventListener extends Thread {
	
	ObjectInputStream objIS;
	Launcher launcher;
	public GameEventListener(ObjectInputStream objIS, Launcher launcher) {
		this.objIS = objIS;
		// The filter is set before any read, so it is checked against every object this thread
		// reads.
		objIS.setObjectInputFilter(SocketOpener.MESSAGES_ONLY);
		this.launcher = launcher;
	}
	
	public void run() {
		try {
			Object messageObj;
			while (true) {
				Thread.sleep(20);
				messageObj = objIS.readObject();
				launcher.addMessageToTreat(messageObj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
