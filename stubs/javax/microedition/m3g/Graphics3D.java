// Stand-in for the phone's M3G (JSR 184) renderer, which no registry serves: it keeps what
// it is given and draws no 3D. It sits on the emulator's classpath, never in the MIDlet jar.
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;

    private static final Graphics3D instance = new Graphics3D();
    private Graphics target;
    private Camera camera;
    private Transform cameraTransform;

    public static Graphics3D getInstance() {
        return instance;
    }

    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("supportPerspectiveCorrection", Boolean.FALSE);
        return properties;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    // fills the bound target, so that the text drawn over the view does not smear
    public void clear(Background background) {
        target.setColor(0);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    /**
     * Draws nothing here; M3G would render the submesh.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
