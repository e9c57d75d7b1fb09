/**
 * A piece of debris flying out of the mine that went off, along the diagonal its direction bits
 * give (4 left or 8 right, 1 up or 2 down), leaving puffs of smoke behind it.
 */
public class Particle extends Sprite
{
	/** The game that owns the debris and smoke sprites and the effects list. */
	public static MinesweeperCanvas game;
	
	/** Cleared once the particle has left the screen. */
	public boolean alive = true;
	
	/** Pixels moved along each axis per tick. */
	private static final int speed = 3;
	/** Game clock ms between two puffs of smoke. */
	private static final int smokeInterval = 150;
	
	private long lastSmoke;
	
	/** @param x  Start position on x-axis
	 *  @param y  Start position on y-axis
	 *  @param bits  Direction bits, kept as the sprite variant */
	public Particle(int x, int y, int bits)
	{
		// game must be set before any particle is built. The direction bits become the sprite
		// variant.
		super(game.debrisSprite, bits);
		setPosition(x, y);
		// Smoke timing starts at creation, so the first puff comes 150 ms later.
		lastSmoke = game.now;
	}
	
	/** Moves and animates the particle one tick. */
	public void update()
	{
		int x = offsetX, y = offsetY;
		if ((variant & 4) != 0)
			x -= speed;
		if ((variant & 8) != 0)
			x += speed;
		if ((variant & 1) != 0)
			y -= speed;
		if ((variant & 2) != 0)
			y += speed;
		setPosition(x, y);
		nextFrame();
		
		// Tests the new position, so a particle that is still partly on screen stays alive.
		if (x + getWidth() < 0 || x >= game.screenWidth || y + getHeight() < 0 || y >= game.screenHeight)
		{
			alive = false;
		}
		else if (game.now - lastSmoke >= smokeInterval)
		{
			// Restarts from now, so after a long gap only one puff is spawned.
			lastSmoke = game.now;
			game.spawnSprite(game.smokeSprite, 1, 100, x, y);
		}
	}
}
