// Stand-in for the phone's M3G (JSR 184) renderer, which no registry serves: it keeps what
// it is given and draws no 3D. It sits on the emulator's classpath, never in the MIDlet jar.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {

    public static final int RGB = 99;

    private final int format;
    private final Image image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
