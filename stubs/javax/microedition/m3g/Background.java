// Stand-in for the phone's M3G (JSR 184) renderer, which no registry serves: it keeps what
// it is given and draws no 3D. It sits on the emulator's classpath, never in the MIDlet jar.
package javax.microedition.m3g;

public class Background {

    public static final int REPEAT = 33;

    private Image2D image;
    private int modeX, modeY, cropX, cropY, cropWidth, cropHeight;

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setImageMode(int modeX, int modeY) {
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }
}
