/**
 * A copy of a Sprite that plays its frames on the game clock, each for a fixed time, and dies
 * once it has played them a given number of times.
 */
public class TimedEffect extends Sprite
{
	/** The game whose clock (now) times the frames. */
	public static MinesweeperCanvas game;
	
	/** Cleared once the frames have been played loops times. */
	public boolean alive = true;
	
	private int loops;
	private int millisecs;
	private long frameStart;
	
	/** @param sprite  Sprite to copy
	 *  @param loops  How many times the frames are played
	 *  @param millisecs  How long each frame shows, in ms of the game clock */
	public TimedEffect(Sprite sprite, int loops, int millisecs)
	{
		super(sprite, 0);
		// A count of 0 or less still plays the frames once, because it is only checked on the way
		// back to frame 0.
		this.loops = loops;
		this.millisecs = millisecs;
		// Frame timing starts at creation.
		frameStart = game.now;
	}
	
	/** Moves on to the next frame once the current one has shown long enough. */
	public void update()
	{
		if (alive && game.now - frameStart >= millisecs)
		{
			// Restarts from now rather than from frameStart + millisecs, so a late tick pushes
			// back every later frame.
			frameStart = game.now;
			nextFrame();
			//Back at the first frame: one more loop played
			if (currentFrame == 0 && --loops <= 0)
				alive = false;
		}
	}
}
