/*
 * Base canvas for the game's screens: it draws text from a bitmap font, plays MIDI music and
 * renders textured M3G meshes, leaving paintScene to subclasses. loadResources must run before any
 * text call, because it builds the glyph table that measuring, drawing and wrapping read.
 * initRenderer sizes the mesh and appearance arrays that setMesh, setAppearance and renderObject
 * index, and setBackgroundImage must precede renderBackground. A 3D frame is renderBackground,
 * which binds the target and places the camera, then renderObject calls, then endRender. wrapText
 * fills lineBreaks and lineCount, which drawWrappedLine later reads.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

abstract class SceneCanvas extends Canvas {

    int width,  height;
    GameData data = new GameData();
    private Graphics3D renderer3D;
    private Camera camera;
    private Transform modelTransform = new Transform();
    private Background background = new Background();
    private VertexBuffer vertexBuffers[];
    private IndexBuffer indexBuffers[];
    private Appearance appearances[];
    private Image2D backgroundImage2D;
    private int appearanceFlags[];
    private Player player = null;
    private Image fontImage,  fontImageInverse;
    private String glyphStrings[];
    /**
     * Header values come first: index 1 is the number of glyph rows, index 2 the y of the first
     * row, index 3 the row height minus one; right edges of each glyph follow from index 4.
     */
    private int glyphData[];
    /**
     * Indexed by character code; each entry holds the glyph's x in the font image, its row y and
     * its width.
     */
    private byte glyphMetrics[][];
    public int lineHeight;
    /**
     * Pairs of start and end-exclusive indices per wrapped line, so 200 entries hold at most 100
     * lines.
     */
    public short lineBreaks[] = new short[200];
    public int lineCount = 0;

    SceneCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Width and height are refreshed every frame before the subclass paints, and any exception is
     * swallowed so a failed frame does not end the paint cycle.
     */
    public final void paint(Graphics g) {
        try {
            width = getWidth();
            height = getHeight();
            paintScene(g);
        } catch (Exception ex) {
        }
    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    public final boolean playMidi(byte midi[], boolean loop) {
        try {
            // Any previous player is stopped and released first, so at most one tune plays; a null
            // tune or soundMode 0 therefore just silences music.
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            if (midi != null && GameData.soundMode > 0) {
                player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
                player.realize();
                player.prefetch();
                if (loop) {
                    player.setLoopCount(-1); // loop infinitely
                } else {
                    player.setLoopCount(1);
                }
                player.start();
                return true;
            }
        } catch (MediaException ex) {
            System.out.println("MediaException: " + ex);
        } catch (Exception ex) {
            System.out.println("ERROR PlaySound: " + ex);
        }
        // True only when new playback actually started.
        return false;
    }

    public final void loadResources() {
        byte fontData[] = data.readImage();
        fontImage = Image.createImage(fontData, 0, fontData.length);
        byte inverseData[] = data.readImage();
        fontImageInverse = Image.createImage(inverseData, 0, inverseData.length);
        glyphStrings = data.readGlyphStrings();
        glyphData = data.readGlyphData();
        lineHeight = buildGlyphTable(glyphStrings);
    }

    /**
     * Each string lists the characters of one row of the font image, in left-to-right order; the
     * returned value becomes lineHeight.
     */
    final int buildGlyphTable(String as[]) {
        int k = 0;
        int l = glyphData[2];
        // glyph right edges start after the four header values
        int i1 = 4;
        glyphMetrics = new byte[256][3];
        for (int j1 = 0; j1 < glyphData[1]; j1++) {
            int i = 0;
            k = -1;
            while (i < as[j1].length()) {
                int j;
                if ((j = as[j1].charAt(i)) < 0) {
                    j = 256 + j;
                }
                glyphMetrics[j][0] = (byte) (k + 1);
                glyphMetrics[j][1] = (byte) l;
                // Width is this glyph's right edge minus the previous one, and k starts at -1 so
                // the first glyph starts at column 0: right edges 5 and 11 for "AB" give A at x 0
                // width 6 and B at x 6 width 6.
                glyphMetrics[j][2] = (byte) (glyphData[i1] - k);
                k = glyphData[i1];
                i++;
                i1++;
            }

            // Moves to the next row of the image, one pixel taller than the row height.
            l += glyphData[3] + 1;
        }

        return glyphData[3] + 1;
    }

    /**
     * Maps accented and a few other characters to a base glyph present in the font, so the
     * 256-entry glyph table covers them; accentMark supplies the mark drawn above.
     */
    private final char stripAccent(char c) {
        switch (c) {
            case 224:
            case 225:
            case 227:
            case 228:
                return 'a';

            case 192:
            case 193:
            case 195:
            case 196:
                return 'A';

            case 232:
            case 233:
            case 234:
                return 'e';

            case 201:
                return 'E';

            case 237:
            case 238:
                return 'i';

            case 205:
                return 'I';

            case 243:
            case 245:
            case 246:
                return 'o';

            case 211:
            case 213:
            case 214:
                return 'O';

            case 249:
            case 250:
            case 252:
                return 'u';

            case 218:
            case 220:
                return 'U';

            case 241:
                return 'n';

            case 209:
                return 'N';

            case 231:
                return 'c';

            case 199:
                return 'C';

            case 8217:
                return '\'';

            case 223:
                return 'b';

            case 161:
                return 'i';
        }
        return c;
    }

    /**
     * Returns the mark to draw above the base glyph from stripAccent, or '\0' when none is drawn.
     */
    private final char accentMark(char c) {
        switch (c) {
            case 224:
            case 225:
            case 232:
            case 233:
            case 237:
            case 243:
            case 249:
            case 250:
                return '\'';

            case 192:
            case 193:
            case 201:
            case 205:
            case 211:
            case 218:
                return '\'';

            case 227:
            case 241:
            case 245:
                return '~';

            case 195:
            case 209:
            case 213:
                return '~';

            case 228:
            case 246:
            case 252:
                return '^';

            case 196:
            case 214:
            case 220:
                return '^';
        }
        return '\0';
    }

    /**
     * Sums glyph widths over the range from i up to but not including j; a negative i means 0, and
     * a negative or too-large j means the string's length, so (-1, -1) measures the whole string.
     */
    public final int measureWidth(String s, int i, int j) {
        int k = 0;
        if (s == null) {
            return 0;
        }
        if (i < 0) {
            i = 0;
        }
        if (j < 0 || j > s.length()) {
            j = s.length();
        }
        for (int l = i; l < j; l++) {
            k += glyphMetrics[stripAccent(s.charAt(l))][2];
        }

        return k;
    }

    /**
     * Draws the range like measureWidth at (k, l), using the inverse font when flag is set and
     * centring horizontally on k when flag1 is set; returns the drawn width.
     */
    public final int drawText(String s, int i, int j, boolean flag, boolean flag1,
            int k, int l, Graphics g) {
        int i1 = 0;
        if (s == null) {
            return 0;
        }
        if (i < 0) {
            i = 0;
        }
        if (j < 0 || j > s.length()) {
            j = s.length();
        }
        int j1 = measureWidth(s, i, j);
        if (flag1) {
            k -= j1 >> 1;
        }
        int k1 = g.getClipX();
        int l1 = g.getClipY();
        int i2 = g.getClipWidth();
        int j2 = g.getClipHeight();
        int k2 = 0;
        for (i1 = i; i1 < j; i1++) {
            char c = stripAccent(s.charAt(i1));
            // Each glyph is drawn by clipping to its cell and offsetting the whole font image so
            // that the glyph's cell lands there; the caller's clip is restored after the loop.
            g.setClip(k + k2, l + 1, glyphMetrics[c][2], lineHeight);
            g.drawImage(flag ? fontImageInverse : fontImage, (k + k2) - glyphMetrics[c][0], (l + 1) - glyphMetrics[c][1], 0);

            char c1;
            if ((c1 = accentMark(s.charAt(i1))) > 0) {
                // centre the accent glyph over the base glyph
                int i3 = (glyphMetrics[c][2] - glyphMetrics[c1][2]) + 1 >> 1;
                // A base glyph 7 wide with a 3-wide accent gives an offset of (7 - 3 + 1) >> 1 =
                // 2; the accent is drawn one pixel above the base glyph's top.
                g.setClip(k + i3 + k2, l, glyphMetrics[c1][2], lineHeight);
                g.drawImage(flag ? fontImageInverse : fontImage, (k + i3 + k2) - glyphMetrics[c1][0], l - glyphMetrics[c1][1], 0);
            }

            k2 += glyphMetrics[c][2];
        }

        g.setClip(k1, l1, i2, j2);
        return j1;
    }

    /**
     * Draws one line of text at x j, y k with optional fill colour l and border colour i1, where a
     * negative colour skips that part; returns the text width.
     */
    public final int drawBoxedText(String s, int i, int j, int k, int l, int i1,Graphics g) {
        int j1 = 0;
        if (s == null) {
            return 0;
        }
        // Padding is 3 with a fill, 2 with only a border, 0 otherwise.
        if (l >= 0) {
            j1 = 3;
        } else if (i1 >= 0) {
            j1 = 2;
        }
        int k1 = measureWidth(s, -1, -1);

        // Flag 0x10 anchors the box by its bottom, 2 by its right edge, 1 shifts right by the
        // padding, 4 spans the full screen width with text centred on j, and 0x20 selects the
        // inverse font.
        if ((i & 0x10) != 0) {
            k -= lineHeight + j1;
        }

        if ((i & 2) != 0) {
            j -= k1 + j1;
        }

        if ((i & 1) != 0) {
            j += j1;
        }

        if (l >= 0) {
            g.setColor(l);
            if ((i & 4) != 0) {
                g.fillRect(0, k - 3, width, lineHeight + 6);
            } else {
                g.fillRect(j - 3, k - 3, k1 + 6, lineHeight + 6);
            }
        }
        if (i1 >= 0) {
            g.setColor(i1);
            if ((i & 4) != 0) {
                g.drawRect(-1, k - 2, width + 1, (lineHeight + 4) - 1);
            } else {
                g.drawRect(j - 2, k - 2, (k1 + 4) - 1, (lineHeight + 4) - 1);
            }
        }
        drawText(s, -1, -1, (i & 0x20) != 0, (i & 4) != 0, j, k, g);

        return k1;
    }

    /**
     * Splits s into lines no wider than i pixels, storing pairs in lineBreaks and returning the
     * line count, capped at 100.
     */
    public final int wrapText(String s, int i) {
        int i1 = 0;
        int l = 0;
        int k = 0;
        for (int j = 0; j < 200; j++) {
            lineBreaks[j] = -1;
        }

        lineCount = 0;
        lineBreaks[(lineCount * 2) + 0] = 0;
        // A '|' or newline forces a break; otherwise width accumulates until it exceeds i.
        while (l < s.length()) {
            char c;
            switch (c = s.charAt(l)) {
                case 124: // '|'
                case 10: // '\n'
                    i1 = 1;
                    break;

                default:
                    if ((k += glyphMetrics[stripAccent(s.charAt(l))][2]) <= i) {
                        break;
                    }
                    int i2;
                    // Scans back from the overflowing character to the line start for a space,
                    // tab, newline or punctuation to break at.
                    for (i2 = l; i2 >= lineBreaks[lineCount * 2]; i2--) {
                        if (((c = s.charAt(i2)) == ' ') || (c == '\n') || (c == '.') || (c == '\t') || (c == ',') || (c == ':') || (c == ';')) {
                            break;
                        }
                    }
                    if (i2 < lineBreaks[lineCount * 2]) {
                        // no break in this line: break the word before the character that overflows
                        c = s.charAt(i2 = Math.max(l - 1, lineBreaks[lineCount * 2]));
                    }

                    // With a space at 8 found for an overflow at 12, the line ends at 8, the next
                    // starts at 9, and the loop's l++ resumes counting at 9.
                    l = i2;
                    i1 = 1;
                    break;
            }
            if (i1 != 0) {
                // Whitespace and '|' at the break are excluded from the line, while punctuation
                // stays on it.
                lineBreaks[(lineCount * 2) + 1] = (short) ((c == ' ') || (c == '\n') || (c == '|') || (c == '\t') ? l : l + 1);
                lineCount++;
                if (lineCount >= 100) {
                    return lineCount;
                }
                lineBreaks[(lineCount * 2) + 0] = (short) (l + 1);
                k = 0;
                i1 = 0;
            }
            l++;
        }

        // Closes the last line at the end of the string.
        lineBreaks[(lineCount * 2) + 1] = (short) l;
        return ++lineCount;
    }

    /**
     * Draws one line produced by the latest wrapText; flag 4 centres it on x and 0x20 selects the
     * inverse font.
     */
    public final int drawWrappedLine(String text, int line, int flags, int x, int y, Graphics g) {
        if (text == null) {
            return 0;
        }
        return drawText(text, lineBreaks[(line * 2) + 0], lineBreaks[(line * 2) + 1],
                (flags & 0x20) != 0, (flags & 4) != 0, x, y, g);
    }

    /**
     * Draws an upward chevron k wide and l tall whose top is at y j, over a box filled with colour
     * i1 in line colour j1; an i1 of 0 draws nothing.
     */
    final void drawTriangleUp(int i, int j, int k, int l, int i1, int j1, Graphics g) {
        j += l >> 1;
        if (i1 == 0) {
            return;
        } else {
            g.setColor(i1);
            g.fillRect((i - (k / 2)) - 1, (j - (l / 2)) - 1, k + 3, l + 3);
            g.setColor(j1);
            g.drawLine(i, j - (l / 2), i + (k / 2), j + (l / 2));
            g.drawLine(i, j - (l / 2), i - (k / 2), j + (l / 2));
            return;
        }
    }

    /**
     * Same as drawTriangleUp, but with the point at the bottom.
     */
    final void drawTriangleDown(int i, int j, int k, int l, int i1, int j1, Graphics g) {
        j += l >> 1;
        if (i1 == 0) {
            return;
        } else {
            g.setColor(i1);
            g.fillRect((i - (k / 2)) - 1, (j - (l / 2)) - 1, k + 3, l + 3);
            g.setColor(j1);
            g.drawLine(i + (k / 2), j - (l / 2), i, j + (l / 2));
            g.drawLine(i - (k / 2), j - (l / 2), i, j + (l / 2));
            return;
        }
    }

    public final void initRenderer(int meshCount, int appearanceCount, int fieldOfView) {
        renderer3D = Graphics3D.getInstance();
        camera = new Camera();
        // Field of view is in degrees, with aspect ratio 1, near plane 1 and far plane 32000.
        camera.setPerspective(fieldOfView, 1.0F, 1.0F, 32000F);

        vertexBuffers = new VertexBuffer[meshCount];
        indexBuffers = new IndexBuffer[meshCount];
        appearances = new Appearance[appearanceCount];
        appearanceFlags = new int[appearanceCount];
    }

    /**
     * Positions are x, y, z triples, colours RGB triples and texture coordinates u, v pairs; an
     * out-of-range mesh index is ignored.
     */
    public final void setMesh(int mesh, short positions[], byte colors[], byte texCoords[],
            int strips[]) {
        if (mesh < 0 || mesh >= vertexBuffers.length) {
            return;
        }
        VertexArray vertexarray = new VertexArray(positions.length / 3, 3, 2);
        vertexarray.set(0, positions.length / 3, positions);
        VertexArray colorarray = new VertexArray(colors.length / 3, 3, 1);
        colorarray.set(0, colors.length / 3, colors);
        VertexArray texcoordarray = new VertexArray(texCoords.length / 2, 2, 1);
        texcoordarray.set(0, texCoords.length / 2, texCoords);
        vertexBuffers[mesh] = new VertexBuffer();
        vertexBuffers[mesh].setPositions(vertexarray, 1.0F, null);
        // Texture coordinates are scaled by 1/64, so a byte value of 64 maps to 1.0.
        vertexBuffers[mesh].setTexCoords(0, texcoordarray, 0.015625F, null);
        vertexBuffers[mesh].setColors(colorarray);
        // The strips array gives the lengths of consecutive triangle strips over vertices indexed
        // from 0.
        indexBuffers[mesh] = new TriangleStripArray(0, strips);
    }

    public final void setAppearance(int index, Image image, boolean additive, int flags) {
        if (index < 0 || index >= appearances.length) {
            return;
        }
        Image2D image2d = new Image2D(Image2D.RGB, image);
        Texture2D texture2d = new Texture2D(image2d);
        if (GameData.textureSmoothing) {
            texture2d.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
        } else {
            texture2d.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        }
        texture2d.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        // Additive blending adds texel colour to the vertex colour; otherwise the texel is
        // multiplied by it.
        if (additive) {
            texture2d.setBlending(Texture2D.FUNC_ADD);
        } else {
            texture2d.setBlending(Texture2D.FUNC_MODULATE);
        }
        Boolean boolean1 = (Boolean) Graphics3D.getProperties().get("supportPerspectiveCorrection");
        PolygonMode polygonmode = new PolygonMode();
        polygonmode.setPerspectiveCorrectionEnable(boolean1);
        appearances[index] = new Appearance();
        appearances[index].setTexture(0, texture2d);
        appearances[index].setPolygonMode(polygonmode);
        appearanceFlags[index] = flags;
    }

    public final void setBackgroundImage(Image image) {
        backgroundImage2D = new Image2D(Image2D.RGB, image);
        background.setImage(backgroundImage2D);
        background.setImageMode(Background.REPEAT, Background.REPEAT);
    }

    /**
     * Shifts each component left by 12 and divides by GameData.computeNorm of the vector, then
     * multiplies by l capped at 16; a zero norm leaves the components unscaled. With a norm of 5,
     * (3, 0, 4) and l 2 give (4914, 0, 6552).
     */
    public final int[] scaleVector(int i, int j, int k, int l) {
        int ai[] = new int[3];
        long al[] = new long[3];
        al[0] = i;
        al[1] = j;
        al[2] = k;
        long l1;
        if ((l1 = GameData.computeNorm(al[0], al[1], al[2])) != 0L) {
            for (int i1 = 0; i1 < 3; i1++) {
                al[i1] <<= 12;
                al[i1] /= l1;
            }

        }

        if (l > 16) {
            l = 16;
        }
        for (int j1 = 0; j1 < 3; j1++) {
            ai[j1] = (int) al[j1] * l;
        }

        return ai;
    }

    /**
     * Clears to the repeating background image cropped by yaw and pitch, so it scrolls one full
     * image width per 360 degrees; yaw 90 on a 256-wide image gives a crop x of -64.
     */
    public final void renderBackground(Graphics g, int yaw, int pitch, int distance) {
        try {
            renderer3D.bindTarget(g, true, Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
            background.setCrop(
                    backgroundImage2D.getWidth() * -yaw / 360,
                    backgroundImage2D.getHeight() * pitch / 360,
                    backgroundImage2D.getWidth(),
                    backgroundImage2D.getHeight());
            renderer3D.clear(background);
            Transform transform = new Transform();
            // Rotating before translating moves the camera back along its own rotated axis, so it
            // orbits the origin at the given distance.
            transform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            transform.postRotate(-pitch, 1.0F, 0.0F, 0.0F);
            transform.postTranslate(0.0F, 0.0F, distance);
            renderer3D.setCamera(camera, transform);
        } catch (Exception exception) {
            renderer3D.releaseTarget();
        }
    }

    /**
     * Draws within the target bound by renderBackground; the shared modelTransform is reset on
     * each call, and the rotation turns the object about the vertical axis at its own position.
     */
    public final void renderObject(int mesh, int appearance, int x, int y, int z, int angle) {
        try {
            if (mesh < 0 || mesh >= vertexBuffers.length) {
                return;
            }
            if (appearance < 0 || appearance >= appearances.length) {
                return;
            }
            modelTransform.setIdentity();
            modelTransform.postTranslate(x, y, z);
            if (angle != 0) {
                modelTransform.postRotate(angle, 0.0F, 1.0F, 0.0F);
            }
            renderer3D.render(vertexBuffers[mesh], indexBuffers[mesh], appearances[appearance],
                    modelTransform);
        } catch (Exception exception) {
            renderer3D.releaseTarget();
            System.out.println("err " + exception);
        }
    }

    /**
     * Releases the target bound by renderBackground, so 2D drawing on g can resume.
     */
    public final void endRender(Graphics g) {
        try {
            renderer3D.releaseTarget();
        } catch (Exception exception) {
            renderer3D.releaseTarget();
        }
    }

    abstract void paintScene(Graphics g);
}
