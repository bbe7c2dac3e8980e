/*
 * Waits about 50 ms on its own thread, then calls TownsmenRacing.changeState(4).
 */
package unnamed;

public class DelayThread extends Thread {
	public void run() {
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		TownsmenRacing.changeState(4);
	}
}
