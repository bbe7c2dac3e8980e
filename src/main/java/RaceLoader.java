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
		// continuing it resumes this race and the start page gives the parts back.
		TownsmenRacing.subMode = 1;
		midlet.updateFrame();
		midlet.updateFrame();
		if(midlet.championship)
		{
			midlet.savedFirstPart = midlet.player.powers[1];
			midlet.savedSecondPart = midlet.player.powers[2];
			midlet.saveChampionship();
		}
	}

	private final TownsmenRacing midlet;
}
