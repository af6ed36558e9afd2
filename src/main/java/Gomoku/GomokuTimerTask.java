/*
 * Repaints the game canvas each time the timer runs this task, except while the canvas menu is
 * open.
 */
package Gomoku;

import java.util.TimerTask;

class GomokuTimerTask extends TimerTask
{
    private GomokuCanvas canvas;
    
    public GomokuTimerTask(GomokuCanvas canvas)
    {
       this.canvas = canvas;
    }
    
    public final void run()
    {
       if (canvas.menuMode)
       {
          return;
       }
       canvas.repaint();
    }
}
