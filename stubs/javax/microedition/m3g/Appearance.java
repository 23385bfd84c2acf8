// Stand-in for the phone's M3G (JSR 184) renderer, which no registry serves: it keeps what
// it is given and draws no 3D. It sits on the emulator's classpath, never in the MIDlet jar.
package javax.microedition.m3g;

public class Appearance {

    private Texture2D texture;
    private PolygonMode polygonMode;

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
