/*
 * MIDlet entry point: builds the canvas and the AI, linking them both ways, and shows the canvas
 * on start. mode holds the current screen (intro, game or game over), which the canvas reads and
 * changes.
 */
package Gomoku;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gomoku_2 extends MIDlet
{
    // game modes (for canvas)
    public final static byte MODEINTRO = 0;
    public final static byte MODEGAME = 1;
    public final static byte MODEGAMEOVER = 2;

    public Random random;
    
    public int mode = MODEINTRO;
    
    private Display display;
    
    public Timer timer;
    public GomokuTimerTask task;
    
    private GomokuCanvas canvas;
    private GomokuAi ai;
    
    public final static String RSNAME = "Gomoku MIDlet";
    

    public Gomoku_2() {
        super();
        
        display = Display.getDisplay(this);
        
        canvas = new GomokuCanvas(this);
        ai = new GomokuAi(canvas);
        
        canvas.ai = ai;
        canvas.loadAll();
        // updateSize reads the AI's board size, so canvas.ai must be set first.
        canvas.updateSize();
        
        timer = new Timer();
        task = new GomokuTimerTask(canvas);     
        timer.schedule(task, 100, 100);
        random = new Random();
    }

    protected void startApp() {
        // show intro screen
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
    
    public void exitMIDlet()
    {
      // The AI's exit flag is set before the MIDlet is destroyed.
      ai.exitMIDlet = true;        
      destroyApp(true);
      notifyDestroyed();
    }
    
}
