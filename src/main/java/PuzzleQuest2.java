import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PuzzleQuest2 extends MIDlet
{
    public static GameCore game = null;
    public static Display display = null;

    public PuzzleQuest2()
    {
    }

    /**
     * Method to start up the game.
     */
    public final void startApp()
    {
    	// The game and its thread are created only once; a later startApp after a pause only puts
    	// the existing canvas back on the display.
    	if(game == null)
    	{
    		display= Display.getDisplay(this);
    		game = new GameCore(this, display);
    		display.setCurrent(game);
    		new Thread(game).start();
    	}
        else
        {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
     }

    /**
     * Method to handle when the game is paused.
     */
    public final void pauseApp()
    {
        // Pause only when not already paused and the game exists, so repeated pauseApp calls do
        // not stack pause levels.
        if(GameCore.pauseTimeout <=0 && game != null)
        {
            GameCore.pauseGame();
        }
    }

    /**
     * Shuts the game down by calling GameCore.stopGame().
     */
    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
        {
            GameCore.stopGame();
        }
    }
}
