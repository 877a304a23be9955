/*
 * Serves as the MIDlet entry point. The constructor stores the running instance in a static field.
 * On the first startApp it creates one shared GameCanvas, makes it the current display and runs it
 * on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AdventuresOfTinII extends MIDlet {
    
    /**
     * Set in the constructor so other classes can reach the running MIDlet without passing it
     * around.
     */
    static AdventuresOfTinII instance;
    
    static GameCanvas canvas;
    
    
    public AdventuresOfTinII()
    {
        instance = this;
    }
    
    public void startApp() {
        // Create the canvas and start its thread only once
        if ( canvas == null ) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent( canvas );
            new Thread(canvas).start();
      }
    }
    
    public void pauseApp() {
        notifyPaused();
    }
    
    public void destroyApp(boolean unconditional) {
        // Clears the current displayable before notifyDestroyed tells the platform the MIDlet has
        // ended.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
    
}
