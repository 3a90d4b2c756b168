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

    public Model(String name) {
        this.name = name;
        loadModel(name + ".m2d");
    }

    /**
     * Walks the command stream from offset 0; readCommand sets the static step to the length of
     * the record just read, so the offset advances record by record until readCommand returns
     * null.
     */
    private void buildFrames() {
        int[] command = null;
        int offset = 0;
        do {
            command = readCommand(offset);
            if (command == null) {
                return;
            }
            // Opcodes 7 and 6 carry two point indices and a frame index; the sprite is split using
            // the absolute Y distance between the two points, and its pixel array is dropped once
            // the frames exist.
            if (command[0] == 7 || command[0] == 6) {
                int height = Math.abs(points[3 * command[2] + 1] - points[3 * command[1] + 1]);
                Sprite sprite = frames[command[3]];
                sprite.frames = Sprite.splitFrames(sprite, height);
                framesBuilt = true;
                sprite.pixels = null;
            }
            offset += step;
        } while (true);
    }

    /**
     * Layout, all big-endian: three shorts of dimensions, a point count followed by count*3
     * shorts, an int table, sprite names, a command byte block, then a looping flag. A read
     * failure is printed and leaves the model with no commands, so it draws nothing.
     */
    public final void loadModel(String fileName) {
        try {
            System.out.println("     load model " + fileName);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes("/" + fileName)));
            dimensions[0] = in.readShort();
            dimensions[1] = in.readShort();
            dimensions[2] = in.readShort();
            int pointCount = in.readShort();
            points = new short[pointCount * 3];
            for (int i = 0; i < pointCount * 3; i++) {
                points[i] = in.readShort();
            }

            int valueCount = in.readShort();
            values = new int[valueCount];
            for (int i = 0; i < valueCount; i++) {
                values[i] = in.readInt();
            }

            int spriteCount = in.readShort();
            frames = new Sprite[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                // Each name is a short length followed by that many bytes, and each byte is
                // widened to a char in the range 0 to 255. A name is loaded through the shared
                // sprite cache, so models that use the same name share one Sprite.
                short nameLength = in.readShort();
                byte nameBytes[] = new byte[nameLength];
                char nameChars[] = new char[nameLength];
                in.read(nameBytes);
                for (int j = 0; j < nameLength; j++) {
                    nameChars[j] = (char) (nameBytes[j] & 0xff);
                }

                System.out.println(String.valueOf(nameChars));
                frames[i] = Sprite.loadCached(String.valueOf(nameChars));
            }

            int commandLength = in.readShort();
            commands = new byte[commandLength];
            in.read(commands);
            looping = in.readByte() != 0;
            in.close();
        } catch (Exception exception) {
            System.out.println(" load   model   dfsakfjdklfj");
            exception.printStackTrace();
            commands = new byte[0];
        }
        buildFrames();
    }

    /**
     * Returns the shared static buffer, which the next call overwrites. An opcode's record is
     * operandCounts[opcode-1] operand bytes plus the opcode byte itself; for example opcode 3 uses
     * 5 operands, so step is 6. Opcode 0 or an opcode above 10 throws an index exception.
     */
    public final int[] readCommand(int offset) {
        if (offset >= commands.length) {
            return null;
        }

        int opcode = commands[offset++] & 0xff;
        step = operandCounts[opcode - 1] + 1;
        buffer[0] = opcode;
        for (int k = 1; k < step; k++) {
            buffer[k] = commands[offset++] & 0xff;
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
    public boolean framesBuilt;
    private static final int operandCounts[] = {
            3, 4, 5, 5, 5, 3, 3, 3, 3, 3
    };
    public static int step;
    private static int buffer[] = new int[16];

}
