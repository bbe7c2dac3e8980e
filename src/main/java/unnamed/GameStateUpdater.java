/*
 * Worker thread that, when the polled state is 11, resets the race counters and enters state 0. It
 * then clears the busy flag, switches to the newly polled state and calls refresh(-1).
 */
package unnamed;

public class GameStateUpdater extends Thread
{

	public GameStateUpdater()
	{
	}

	public void run()
	{
		switch(TownsmenRacing.pollState())
		{
		case 11:
			TownsmenRacing.subState = -1;
			TownsmenRacing.loading = true;
			TownsmenRacing.running = false;
			TownsmenRacing.counter = 0;
			TownsmenRacing.countdown = 8;
			TownsmenRacing.stateHandler.handle(TownsmenRacing.state);
			TownsmenRacing.enterState(0);
			break;
		}
		TownsmenRacing.setBusy(false);
		TownsmenRacing.changeState(TownsmenRacing.pollState());
		TownsmenRacing.pollState();
		TownsmenRacing.refresh(-1);
	}
}
