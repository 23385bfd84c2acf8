import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Reads the data files of the MIDlet jar, keeps the time and the random numbers, and keeps
// the settings that the menus change in a record store.
final class GameData {

    // the chosen language, -1 until one has been chosen
    static byte language = -1;
    // the sound mode 0-4, 0 being off
    static byte soundMode;
    static byte option;
    static boolean textureSmoothing;
    static String version;
    // the language of the first start
    static int defaultLanguage;

    // the milliseconds of the last frame
    long frameTime;
    /**
     * Set at construction, so the first sleep(0) measures from here.
     */
    private long frameStart = time();
    private DataInputStream input;
    private Random generator = new Random();

    // false reads back the saved settings, true writes them
    static void loadOrSave(boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            try {
                if (write) {
                    // Four bytes, in the order the read below takes them back.
                    byte[] record = {language, soundMode, option, (byte) (textureSmoothing ? 1 : 0)};
                    // The first write adds the record, which gets id 1 in a new store; later
                    // writes replace it.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(record, 0, record.length);
                    } else {
                        store.setRecord(1, record, 0, record.length);
                    }
                } else if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    language = record[0];
                    soundMode = record[1];
                    option = record[2];
                    textureSmoothing = record[3] != 0;
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            System.out.println("RecordStoreException: " + ex);
        }
    }

    /**
     * Truncated Euclidean length: 2, 3, 6 gives 7, and 1, 1, 1 gives 1. The sum of the squares
     * must fit in a long.
     */
    static long computeNorm(long x, long y, long z) {
        return (long) Math.sqrt(x * x + y * y + z * z);
    }

    // opens a data file of the MIDlet jar; each read takes its next record, a count and the items
    void open(String name) {
        // The stream of an earlier file is closed first.
        close();
        input = new DataInputStream(getClass().getResourceAsStream(name));
    }

    void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ex) {
        }
        input = null;
    }

    int[] readInts() {
        try {
            // A count, then that many values. A short file ends in an EOFException, which is
            // rethrown unchecked with its text only.
            int values[] = new int[input.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = input.readInt();
            }
            return values;
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    short[] readShorts() {
        try {
            short values[] = new short[input.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = input.readShort();
            }
            return values;
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    byte[] readBytes() {
        try {
            byte values[] = new byte[input.readInt()];
            input.readFully(values);
            return values;
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    String[] readStrings() {
        try {
            String values[] = new String[input.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = input.readUTF();
            }
            return values;
        } catch (IOException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    byte[] readChunk() {
        return readBytes();
    }

    byte[] readImage() {
        return readBytes();
    }

    String[] readGlyphStrings() {
        return readStrings();
    }

    int[] readGlyphData() {
        return readInts();
    }

    /**
     * Gives 0 to n - 1, and n must be positive.
     */
    int random(int n) {
        return generator.nextInt(n);
    }

    long time() {
        return System.currentTimeMillis();
    }

    // sleep(0) marks the start of a frame: frameTime is the time since the last mark
    void sleep(long ms) {
        // Only sleep(0) measures; other calls just wait.
        if (ms == 0) {
            long now = time();
            frameTime = now - frameStart;
            frameStart = now;
        }
        // An interrupt ends the wait early and is ignored.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
