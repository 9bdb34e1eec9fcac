/*
 * MIDlet entry point that creates and initializes one ScarabCanvas on first start and shows it;
 * pause and destroy both call its hideNotify, and vibra vibrates the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FarmCity208 extends MIDlet {
    
    private ScarabCanvas gameScreen;
    
    private Display display;
    
    public void startApp() {
        // startApp also runs on resume, so this guard keeps the existing canvas and its init from
        // repeating.
        if (this.gameScreen == null) {
            this.gameScreen = new ScarabCanvas(this);
            this.gameScreen.init();
        }
        display = Display.getDisplay(this);
        display.setCurrent(this.gameScreen);
    }
    
    public void pauseApp() {
        if (this.gameScreen != null)
            this.gameScreen.hideNotify();
    }
    
    public void destroyApp(final boolean unconditional) {
        if (this.gameScreen != null)
            this.gameScreen.hideNotify();
    }
    
    /**
     * Relies on startApp having set display first.
     */
    public void vibra( int tempo ) {
        display.vibrate(tempo);
    }
}
