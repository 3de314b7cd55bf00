import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone of the tests: MicroEmulator's default device, headless, started on the built MIDlet JAR
 * the way org.microemu.app.Headless starts it. Buttons are pressed through the device's input method,
 * and each paint of the screen is recorded: the strings drawn, where, in which font and colour.
 */
final class Phone implements EmulatorContext, DisplayComponent {
    /**
     * Built JAR that every Phone starts from by default. It must be built before these tests run.
     */
    static final File JAR = new File("target/livro-de-mormon.jar");

    /** One string drawn on the screen. */
    static final class Text {
        final String text;
        final int x, y, color, width, height;
        final boolean bold;

        Text(String text, int x, int y, int color, Font font) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
            this.width = font.stringWidth(text);
            this.height = font.getHeight();
            this.bold = (font.getStyle() & Font.STYLE_BOLD) != 0;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Field initialisers run before the constructor body, so these exist when Common is handed
     * this context.
     */
    private final J2SEInputMethod inputMethod = new J2SEInputMethod();
    private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private J2SEMutableImage image;
    /**
     * Paints run on the emulator's thread and tests read on theirs. A whole new list is published
     * on each paint and never changed afterwards.
     */
    private volatile List<Text> screen = new ArrayList<Text>();
    private Display display;

    Phone() throws Exception {
        this(JAR);
    }

    /** Starts the MIDlet of the given JAR. */
    Phone(File jar) throws Exception {
        this(jar, 0);
    }

    /** Starts the MIDlet of the given JAR, on a screen of the given height unless that is 0. */
    Phone(File jar, int height) throws Exception {
        // Same arguments as a command line. "--rms memory" keeps record stores in memory, so
        // settings such as night mode do not carry from one Phone to the next.
        Common common = new Common(this);
        List<String> params = new ArrayList<String>(
                Arrays.asList("--device", DeviceImpl.DEFAULT_LOCATION, "--rms", "memory", "--quiet", jar.getPath()));
        common.initParams(params, null, J2SEDevice.class);
        // This has to come after initParams, which loads the device that width() reads, and before
        // initMIDlet, so the MIDlet lays out for the smaller screen.
        if (height != 0)
            deviceDisplay.setDisplayPaintable(new Rectangle(0, 0, width(), height));
        common.initMIDlet(true);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        settle();
    }

    /** A copy of the built JAR in which the named entry is left out, or replaced when content is given. */
    static File jarWith(String name, byte[] content) throws Exception {
        File copy = File.createTempFile("livro-", ".jar");
        copy.deleteOnExit();
        try (JarFile in = new JarFile(JAR); JarOutputStream out = new JarOutputStream(new FileOutputStream(copy))) {
            for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                // A null content leaves the entry out entirely.
                if (entry.getName().equals(name) && content == null)
                    continue;
                // A fresh entry carries only the name. Sizes and CRC copied from the original
                // would not match replaced content.
                out.putNextEntry(new JarEntry(entry.getName()));
                if (entry.getName().equals(name)) {
                    out.write(content);
                } else {
                    try (InputStream data = in.getInputStream(entry)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = data.read(buffer)) > 0;)
                            out.write(buffer, 0, n);
                    }
                }
            }
        }
        return copy;
    }

    /** Presses and releases the buttons, named as in the device: 0-9, ASTERISK, POUND, UP, DOWN, LEFT, RIGHT, SELECT. */
    Phone press(String... names) throws Exception {
        for (String name : names) {
            J2SEButton button = null;
            // An unknown name throws rather than passing silently, so a misspelt key fails the
            // test.
            for (Object each : DeviceFactory.getDevice().getButtons())
                if (((J2SEButton) each).getName().equals(name))
                    button = (J2SEButton) each;
            if (button == null)
                throw new IllegalArgumentException("no button " + name);
            push(button);
        }
        return this;
    }

    /** Presses the soft key that carries the command with this label. */
    Phone command(String label) throws Exception {
        for (Object each : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) each).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                push((J2SEButton) each);
                return this;
            }
        }
        // Failing as an assertion lists the labels that were on offer.
        throw new AssertionError("no soft key " + label + " but " + softKeys());
    }

    /** Puts another screen over the MIDlet's, as the phone does for a call, then gives the MIDlet's back. */
    Phone interrupt() throws Exception {
        Displayable current = display.getCurrent();
        // While this screen is current, the MIDlet's is hidden. Setting it back makes the MIDlet
        // show and paint again.
        display.setCurrent(new Form("Chamada"));
        settle();
        display.setCurrent(current);
        settle();
        return this;
    }

    private void push(J2SEButton button) throws Exception {
        // Buttons are found by name, so no typed character goes with them.
        inputMethod.buttonPressed(button, '\0');
        inputMethod.buttonReleased(button, '\0');
        settle();
    }

    /** Waits until the MIDlet's event thread has handled what was sent to it and the paint that followed. */
    private void settle() throws Exception {
        // callSerially runs after the events and repaints queued before it. Three rounds catch
        // work that a handled event or paint queues in turn. Each round waits at most 250 × 20 ms
        // = 5 s, and stops at once when the MIDlet has ended and would never run the call.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            for (int wait = 0; wait < 250 && running() && !done.await(20, TimeUnit.MILLISECONDS); wait++)
                ;
        }
    }

    boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet counts as running only while the current one is this class. After it ends
        // there is none.
        return midlet != null && midlet.getClass().getName().equals("GospelLibraryV3_PorB");
    }

    /** The labels of the commands on the soft keys. */
    List<String> softKeys() {
        List<String> labels = new ArrayList<String>();
        for (Object each : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) each).getCommand();
            if (command != null && command.getLabel().length() > 0)
                labels.add(command.getLabel());
        }
        return labels;
    }

    /** What the last paint drew, in the order drawn. */
    List<Text> screen() {
        return screen;
    }

    /** The strings of the last paint, in the order drawn. */
    List<String> lines() {
        List<String> lines = new ArrayList<String>();
        for (Text text : screen)
            lines.add(text.text);
        return lines;
    }

    /** The title bar: the string drawn at the top of the screen. */
    String title() {
        // Only the title bar is drawn at y = 2. Screens without one give null.
        for (Text text : screen)
            if (text.y == 2)
                return text.text;
        return null;
    }

    int width() {
        return deviceDisplay.getWidth();
    }

    int height() {
        return deviceDisplay.getHeight();
    }

    public void repaintRequest(int x, int y, int width, int height) {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess displayAccess = access == null ? null : access.getDisplayAccess();
        // With no MIDlet or no current screen, as while starting or after exit, the last recorded
        // screen stays.
        if (displayAccess == null || displayAccess.getCurrent() == null)
            return;
        // The image is made once, at the full display size, on the first paint.
        if (image == null)
            image = new J2SEMutableImage(deviceDisplay.getFullWidth(), deviceDisplay.getFullHeight());
        final List<Text> drawn = new ArrayList<Text>();
        Graphics2D g = ((BufferedImage) image.getImage()).createGraphics();
        // Strings are recorded whether or not they fall inside the clip.
        g.setClip(x, y, width, height);
        displayAccess.paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String str, int x, int y, int anchor) {
                // Colour and font are read at the time of each call, so every string keeps the
                // state it was drawn with.
                drawn.add(new Text(str, x, y, getColor(), getFont()));
                super.drawString(str, x, y, anchor);
            }
        });
        // Published only when complete, so a reader never sees a half-filled list.
        screen = drawn;
    }

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Resources are read through the MIDlet's class, so they come from its JAR. This needs a
        // current MIDlet.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        // No URL is ever opened.
        return false;
    }

    /**
     * Paints are captured in repaintRequest, so listeners are not needed.
     */
    public void addDisplayRepaintListener(DisplayRepaintListener l) {
    }

    public void removeDisplayRepaintListener(DisplayRepaintListener l) {
    }

    public MutableImage getDisplayImage() {
        return image;
    }
}
