package org.talsalix.first3d;

import java.io.ObjectInputStream;

public class GameEventListener extends Thread {
	
	ObjectInputStream objIS;
	Launcher launcher;
	public GameEventListener(ObjectInputStream objIS, Launcher launcher) {
		this.objIS = objIS;
		this.launcher = launcher;
	}
	
	/**
	 * Waits 20 ms, then reads one object, in a loop. Any exception, including end of stream, is
	 * printed and ends the thread.
	 */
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
