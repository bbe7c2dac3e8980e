/**
 * For pending screen 11 it first resets the race-start fields and sets sub mode 0. It then clears
 * loading and switches to the pending screen before resetting the pending screen to -1.
 */
class RaceStarter extends Thread
{
	RaceStarter(TownsmenRacing townsmenracing)
	{
		midlet = townsmenracing;
	}

	public void run()
	{
		switch(TownsmenRacing.getPendingScreen(midlet))
		{
		case 11:
			TownsmenRacing.subMode = -1;
			midlet.animating = true;
			midlet.imagesLoading = false;
			midlet.progressValue = 0;
			midlet.barStep = 11;
			midlet.initSounds(TownsmenRacing.screenId);
			midlet.setSubMode(0);
			break;
		}
		TownsmenRacing.setLoading(midlet, false);
		midlet.setState(TownsmenRacing.getPendingScreen(midlet));
		TownsmenRacing.getPendingScreen(midlet);
		TownsmenRacing.setPendingScreen(midlet, -1);
	}

	private final TownsmenRacing midlet;
}
