// Packs the game's data files: each data/NAME.list becomes src/main/resources/NAME.tmr, one
// record a line, each written as GameData reads it: a count, then the items.
//   ints N...  shorts N...  bytes N...   numbers; an indented line goes on with the numbers above
//   file F            the bytes of data/F (a PNG image or a MIDI sound)
//   strings F         the lines of the UTF-8 text data/F
//   font NAME SIZE    the font image, the inverse font image, the glyph rows and the glyph data,
//                     rendered from a system font
// '#' starts a comment. Run from the project's root: java data/Pack.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Pack {

    static final File DATA = new File("data");

    public static void main(String[] args) throws Exception {
        for (File list : DATA.listFiles()) {
            String name = list.getName();
            if (!name.endsWith(".list")) {
                continue;
            }
            List<String> records = new ArrayList<>();
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String text = line.replaceAll("#.*", "").trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (Character.isWhitespace(line.charAt(0))) {
                    records.set(records.size() - 1, records.get(records.size() - 1) + " " + text);
                } else {
                    records.add(text);
                }
            }
            File packed = new File("src/main/resources", name.replace(".list", ".tmr"));
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(packed))) {
                for (String record : records) {
                    write(out, record.split("\\s+"));
                }
            }
            System.out.println(packed + ": " + records.size() + " records, " + packed.length() + " bytes");
        }
    }

    static void write(DataOutputStream out, String[] record) throws Exception {
        switch (record[0]) {
            case "ints":
            case "shorts":
            case "bytes":
                out.writeInt(record.length - 1);
                for (int i = 1; i < record.length; i++) {
                    int value = Integer.parseInt(record[i]);
                    if (record[0].equals("ints")) {
                        out.writeInt(value);
                    } else if (record[0].equals("shorts")) {
                        out.writeShort(value);
                    } else {
                        out.writeByte(value);
                    }
                }
                break;
            case "file":
                writeBytes(out, Files.readAllBytes(new File(DATA, record[1]).toPath()));
                break;
            case "strings":
                writeStrings(out, Files.readAllLines(new File(DATA, record[1]).toPath(), StandardCharsets.UTF_8));
                break;
            case "font":
                writeFont(out, new Font(record[1], Font.PLAIN, Integer.parseInt(record[2])));
                break;
            default:
                throw new IllegalArgumentException("unknown record " + record[0]);
        }
    }

    static void writeBytes(DataOutputStream out, byte[] bytes) throws Exception {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static void writeStrings(DataOutputStream out, List<String> strings) throws Exception {
        out.writeInt(strings.size());
        for (String string : strings) {
            out.writeUTF(string);
        }
    }

    // The printable ASCII characters and the inverted question mark, in rows under 128 pixels wide,
    // white, and yellow in the inverse image
    // (SceneCanvas keeps glyph offsets in bytes). Glyph data: 0, the number of rows, the top of the
    // first row, the glyph height (rows lie one pixel more apart), then each glyph's right-most x.
    static void writeFont(DataOutputStream out, Font font) throws Exception {
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int height = metrics.getAscent() + metrics.getDescent();
        List<String> rows = new ArrayList<>();
        List<Integer> data = new ArrayList<>(List.of(0, 0, 0, height));
        StringBuilder row = new StringBuilder();
        int x = 0;
        for (char c = ' '; c <= '\u00bf'; c = c == '~' ? '\u00bf' : (char) (c + 1)) {
            int width = metrics.charWidth(c);
            if (x + width > 127) {
                rows.add(row.toString());
                row.setLength(0);
                x = 0;
            }
            row.append(c);
            x += width;
            data.add(x - 1);
        }
        rows.add(row.toString());
        data.set(1, rows.size());
        BufferedImage normal = new BufferedImage(128, rows.size() * (height + 1), BufferedImage.TYPE_INT_ARGB);
        BufferedImage inverse = new BufferedImage(128, rows.size() * (height + 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D normalPen = normal.createGraphics();
        Graphics2D inversePen = inverse.createGraphics();
        normalPen.setColor(Color.WHITE);
        inversePen.setColor(Color.YELLOW);
        for (Graphics2D pen : new Graphics2D[] {normalPen, inversePen}) {
            pen.setFont(font);
            pen.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            for (int r = 0; r < rows.size(); r++) {
                x = 0;
                for (char c : rows.get(r).toCharArray()) {
                    // the marks that SceneCanvas draws over accented letters sit at the top of their cells
                    int baseline = "'~^".indexOf(c) < 0 ? metrics.getAscent()
                        : (int) -Math.floor(font.createGlyphVector(metrics.getFontRenderContext(), "" + c).getVisualBounds().getY());
                    pen.drawString(String.valueOf(c), x, r * (height + 1) + baseline);
                    x += metrics.charWidth(c);
                }
            }
        }
        writeBytes(out, png(normal));
        writeBytes(out, png(inverse));
        writeStrings(out, rows);
        out.writeInt(data.size());
        for (int value : data) {
            out.writeInt(value);
        }
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
