/**
 * Runnable that calls GameCore.update every 250 ms until another thread clears the volatile
 * running flag, or until an interrupt, which restores the interrupt flag and ends the loop.
 */
public final class GameLoop implements Runnable
{
	public volatile boolean running;
	private GameCore core;
	
	@SuppressWarnings({ "unused" })
	private GameLoop()
	{
	}
	
	public GameLoop(GameCore c)
	{
		core = c;
	}
	
    /**
     * Runs the game loop in a separate thread.
     */
    public final void run() 
    {   
    	running = true;
        while(running)
        {
            try
            {
            	GameCore.update();
                Thread.sleep(250);
            } catch(InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                running = false;
            }
        }
    }
}
