/**
 * Waits about 50 ms on its own thread, then sets the midlet's state to 4, even if the sleep is
 * interrupted.
 */
class DelayedStart extends Thread
{
    private final TownsmenRacing midlet;
	
    DelayedStart(TownsmenRacing townsmenracing)
    {
    	midlet = townsmenracing;
    }

    public void run()
    {
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
        
       	midlet.setState(4);        
    }
}
