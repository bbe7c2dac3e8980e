/*
 * Worker thread that prepares a race, selects mode 3 from race 10 onward and mode 2 before that,
 * then enters the selected track's state.
 */
package unnamed;

public class RaceLoader extends Thread
{

	public RaceLoader()
	{
	}

	public void run()
	{
		TownsmenRacing.prepareRace();
		if(TownsmenRacing.raceNumber >= 10)
		{
			TownsmenRacing.setMode(3);
			TownsmenRacing.enterState(TownsmenRacing.trackStates[TownsmenRacing.selectedTrack]);
		} else
		{
			TownsmenRacing.setMode(2);
			TownsmenRacing.enterState(TownsmenRacing.trackStates[TownsmenRacing.selectedTrack]);
		}
	}
}
