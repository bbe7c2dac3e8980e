class RaceLoader extends Thread
{
	RaceLoader(TownsmenRacing townsmenracing)
	{
		midlet = townsmenracing;
	}

	public void run()
	{
		midlet.prepareRace();
		// Two updates run before restoring, so a saved lap and position overwrite the fresh race.
		TownsmenRacing.gameSubState = 1;
		midlet.updateGame();
		midlet.updateGame();
		if(midlet.hasSavedRace)
		{
			midlet.savedLap = midlet.savedState.bytesAa[1];
			midlet.savedPosition = midlet.savedState.bytesAa[2];
			midlet.restoreRace();
		}
	}

	private final TownsmenRacing midlet;
}
