import java.util.TimerTask;

/**
 * A timer task which advances the canvas every tick
 *
 */
public class TickTask extends TimerTask
{
    public SplashMenuCanvas canvas;
    
    /** Constructs a timer task
     *  @param canvas The SplashMenuCanvas to reference */
    public TickTask(SplashMenuCanvas canvas)
    {
        super();
        this.canvas = canvas;
    }
    
    /** Performs an update */
    public void run()
    {
        canvas.tick();
    }
}
