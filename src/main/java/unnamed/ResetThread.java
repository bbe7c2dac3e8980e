/*
 * On a worker thread, if the next state is 11 it prepares a race reset, then deactivates, switches
 * to nextState() and clears the selection with selectItem(-1).
 */
package unnamed;

public class ResetThread extends Thread {
	public void run() {
		switch (TownsmenRacing.nextState()) {
		case 11:
			TownsmenRacing.subState = -1;
			TownsmenRacing.resetPending = true;
			TownsmenRacing.resetCounter = 0;

			// Given state -1 set above, onGameState allocates fresh music players before the race
			// reset.
			TownsmenRacing.music.onGameState(TownsmenRacing.state);

			TownsmenRacing.resetRace(0);
			break;
		}

		TownsmenRacing.setActive(false);
		TownsmenRacing.changeState(TownsmenRacing.nextState());
		TownsmenRacing.nextState();
		TownsmenRacing.selectItem(-1);
	}
}
