import java.util.TimerTask;

/**
 * A timer task which advances the game canvas every tick
 *
 */
public class GameTickTask extends TimerTask
{
	public MinesweeperCanvas canvas;
	
	/** Constructs a timer task
	 *  @param canvas The MinesweeperCanvas to reference */
	public GameTickTask(MinesweeperCanvas canvas)
	{
		super();
		this.canvas = canvas;
	}
	
	/** Performs an update */
	public void run()
	{
		// Runs on the Timer's own background thread, not on the display's event thread.
		canvas.tick();
	}
}
