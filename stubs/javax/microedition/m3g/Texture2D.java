// Stand-in for the phone's M3G (JSR 184) renderer, which no registry serves: it keeps what
// it is given and draws no 3D. It sits on the emulator's classpath, never in the MIDlet jar.
package javax.microedition.m3g;

public class Texture2D {

    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_MODULATE = 227;
    public static final int WRAP_CLAMP = 240;

    private final Image2D image;
    private int levelFilter, imageFilter, wrapS, wrapT, blending;

    /**
     * Accepts any size; M3G requires powers of two.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setBlending(int blending) {
        this.blending = blending;
    }
}
