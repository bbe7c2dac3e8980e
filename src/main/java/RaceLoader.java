class RaceLoader extends Thread
{
	RaceLoader(TownsmenRacing townsmenracing)
	{
		midlet = townsmenracing;
	}

	public void run()
	{
		midlet.startRace();
		// Two updates run first; in a championship the player's parts then go into its save, so
		// continuing it resumes this race.
		TownsmenRacing.bestScore = 1;
		midlet.updateFrame();
		midlet.updateFrame();
		if(midlet.altLayout)
		{
			midlet.brakeLevel = midlet.player.bytesAa[1];
			midlet.gearIndex = midlet.player.bytesAa[2];
			midlet.saveSettings();
		}
	}

	private final TownsmenRacing midlet;
}
