import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

public final class Model {

    static {
        new Hashtable();
    }

    public static final void releaseMemory() {
        new Hashtable();
        System.gc();
    }

    public Model(String s) {
        name = s;
        loadModel((new StringBuffer()).append(s).append(".m2d").toString());
    }

    /**
     * Walks the command stream from offset 0; readCommand sets the static step to the length of
     * the record just read, so the offset advances record by record until readCommand returns
     * null.
     */
    private void buildFrames() {
        int[] ai = (int[]) null;
        int i = 0;
        do {
            ai = readCommand(i);
            if (ai == null) {
                return;
            }
            // Opcodes 7 and 6 carry two point indices and a frame index; the sprite is split using
            // the absolute Y distance between the two points, and its pixel array is dropped once
            // the frames exist.
            if (ai[0] == 7 || ai[0] == 6) {
                int j = Math.abs(points[3 * ai[2] + 1] - points[3 * ai[1] + 1]);
                Sprite sprite = frames[ai[3]];
                sprite.frames = Sprite.splitFrames(sprite, j);
                dirty = true;
                sprite.pixels = null;
            }
            i += step;
        } while (true);
    }

    /**
     * Layout, all big-endian: three shorts of dimensions, a point count followed by count*3
     * shorts, an int table, sprite names, a command byte block, then a looping flag. A read
     * failure is printed and leaves the model with no commands, so it draws nothing.
     */
    public final void loadModel(String s) {
        try {
            System.out.println((new StringBuffer()).append("     load model ").append(s).toString());
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes((new StringBuffer()).append("/").append(s).toString())));
            dimensions[0] = datainputstream.readShort();
            dimensions[1] = datainputstream.readShort();
            dimensions[2] = datainputstream.readShort();
            int i = datainputstream.readShort();
            points = new short[i * 3];
            for (int j = 0; j < i * 3; j++) {
                points[j] = datainputstream.readShort();
            }

            int k = datainputstream.readShort();
            values = new int[k];
            for (int l = 0; l < k; l++) {
                values[l] = datainputstream.readInt();
            }

            int i1 = datainputstream.readShort();
            frames = new Sprite[i1];
            for (int j1 = 0; j1 < i1; j1++) {
                // Each name is a short length followed by that many bytes, and each byte is
                // widened to a char in the range 0 to 255. A name is loaded through the shared
                // sprite cache, so models that use the same name share one Sprite.
                short word0 = datainputstream.readShort();
                byte abyte0[] = new byte[word0];
                char ac[] = new char[word0];
                datainputstream.read(abyte0);
                for (int k1 = 0; k1 < word0; k1++) {
                    ac[k1] = (char) (abyte0[k1] & 0xff);
                }

                System.out.println((new StringBuffer()).append("").append(String.valueOf(ac)).toString());
                frames[j1] = Sprite.loadCached(String.valueOf(ac));
            }

            int l1 = datainputstream.readShort();
            commands = new byte[l1];
            datainputstream.read(commands);
            looping = datainputstream.readByte() != 0;
            datainputstream.close();
        } catch (Exception exception) {
            System.out.println(" load   model   dfsakfjdklfj");
            exception.printStackTrace();
            commands = new byte[0];
        }
        buildFrames();
    }

    /**
     * Returns the shared static buffer, which the next call overwrites. Opcode j's record is
     * frameSizes[j-1] operand bytes plus the opcode byte itself; for example opcode 3 uses 5
     * operands, so step is 6. Opcode 0 or an opcode above 10 throws an index exception.
     */
    public final int[] readCommand(int i) {
        if (i >= commands.length) {
            return null;
        }

        int j = commands[i++] & 0xff;
        step = frameSizes[j - 1] + 1;
        buffer[0] = j;
        for (int k = 1; k < step; k++) {
            buffer[k] = commands[i++] & 0xff;
        }

        return buffer;
    }

    public String name;
    public boolean looping = true;
    public short dimensions[] = new short[3];
    public short points[];
    public int values[];
    public Sprite frames[];
    public byte commands[];
    public boolean dirty;
    private static final int frameSizes[] = {
            3, 4, 5, 5, 5, 3, 3, 3, 3, 3
    };
    public static int step;
    private static int buffer[] = new int[16];

}
