/*
 * Creates one GospelCanvas bound to this MIDlet and shows it on the device display whenever the
 * application starts; pausing and destroying do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GospelLibraryV3_PorB extends MIDlet {
    private static Display display;
    private static GospelCanvas canvas;

    public GospelLibraryV3_PorB() {
        display = Display.getDisplay(this);
    canvas = new GospelCanvas(this);
}

protected void startApp() {
display.setCurrent(canvas);
}

protected void pauseApp() {
}

protected void destroyApp(boolean unconditional) {
}
}
