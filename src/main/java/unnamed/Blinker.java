/*
 * Produces a short flicker at the end of each 71-tick countdown. tick counts timer down from 70
 * and, once it passes zero, restarts it and picks a new phase from DrawUtil.randomRange(0, 2).
 * While GameManager's effectOn is set, paint turns the timer and phase into the lit flag.
 * Otherwise paint clears lit and flashes a white border through GameEngine. paint only reads what
 * tick leaves, so the pattern advances as fast as tick is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Random blink pattern driven by a countdown timer.
 */
public class Blinker {
    public boolean lit;
    /**
     * paint sees values 70 down to 0, and every pattern acts only within the last seven of them (6
     * to 0).
     */
    private byte timer = 70;
    private int phase;

    public void tick(boolean isMoving, int deltaX, int deltaY, int dir) {
        this.timer--;
        // The reset happens when the byte reaches -1, so one cycle is 71 ticks: 70 ticks ending on
        // 69 down to 0, then one tick that sets 70 again.
        if (timer < 0) {
            // Pick a new random blink pattern and restart the countdown
            this.phase = DrawUtil.randomRange(0, 2);
            this.timer = 70;
        }
    }

    public void paint(Graphics g) {
        GameManager gm = GameManager.getInstance();
        if (gm.effectOn) {
            // Each phase lights the blinker only just before the reset. In phase 0, as the timer
            // counts down, it is on at 6 and 5, off at 4, on at 3, off at 2, and on at 1 and 0.
            switch (this.phase) {

                case 0:
                    switch (this.timer) {
                        case 0:
                        case 1:
                            this.lit = true;
                            break;

                        case 2:
                            this.lit = false;
                            break;
                        case 3:
                            this.lit = true;
                            break;
                        case 4:
                            this.lit = false;
                            break;

                        case 5:
                        case 6:
                            this.lit = true;
                            break;

                        default:

                            this.lit = false;
                            break;
                    }
                    break;

                // Phase 1 gives two quick flashes: on at 2, off at 1, on at 0.
                case 1:
                    switch (this.timer) {
                        case 0:
                            this.lit = true;

                            break;
                        case 1:
                            this.lit = false;
                            break;
                        case 2:
                            this.lit = true;
                            break;
                        default:

                            this.lit = false;

                            break;
                    }
                    break;

                // Phase 2 gives one flash over the final two values.
                case 2:
                    switch (this.timer) {
                        case 0:
                        case 1:
                            this.lit = true;
                            break;
                        default:
                            this.lit = false;
                            break;
                    }
                    break;
                default:

            }
        } else {
             
                // With effects off, lit stays false and the border is drawn at timer values 2 and
                // 0 instead, giving two single-frame flashes.
                this.lit=false;
                switch (this.timer){
                    case 0:
                        GameEngine.getInstance().drawBorder(g, 0xFFFFFF);
                                break;
                    case 2:
                        GameEngine.getInstance().drawBorder(g, 0xFFFFFF);
                    break;
                    default:
            
                }
            }
    }

}
