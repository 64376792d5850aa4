/*
 * A Runnable that loops forever, sleeping interval milliseconds and then asking the canvas to
 * repaint the 176x183 area. GameCanvas changes interval: 2000 for the pause at the start of a
 * round and 100 during play. Since paint advances the game, interval sets the game speed.
 */
import javax.microedition.lcdui.Canvas;

public class RepaintThread implements Runnable {
        
        Canvas canvas;
        volatile boolean paused = false;
        int interval = 100;
        
        public RepaintThread (Canvas canvas) {
                this.canvas = canvas;
        }
        
        //-----------------------------------------------------------//
        //
        //    Main loop repaint canvas  
        //
        //-----------------------------------------------------------//
        public void run () {
                
                while (true) {
                        
                        // While paused is true the loop spins here and requests no repaints.
                        while (paused) {
                                continue;
                        }
                        
                        try {
                                
                                // An interrupted sleep is ignored and the repaint still follows.
                                Thread.sleep (interval);
                                
                        }catch (Exception e) {
                        }
                        
                        canvas.repaint (0, 0, 176, 183);
                        
                }
                
        }
        
}
