/*
 * Loads a string table from the given name lowercased: an unsigned 16-bit count, then that many
 * strings of big-endian two-byte characters, each ended by a zero character. A failed read is
 * printed and leaves the slots not yet filled null; if the bytes never load, count stays 0.
 * Lookups give an empty string for any index outside 0..count-1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable {

    public StringTable(String name) {
        String fileName = name.toLowerCase();
        try {
            byte bytes[] = ResourceLoader.loadBytes(fileName);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            count = in.readShort() & 0xffff;
            strings = new String[count];
            int i = 0;
            do {
                if (i >= count) {
                    break;
                }
                String text = "";
                char c;
                do {
                    if ((c = in.readChar()) == 0) {
                        break;
                    }
                    text += c;
                } while (true);
                strings[i] = text;
                i++;
            } while (true);
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getString(int i) {
        return i >= 0 && i < count ? strings[i] : "";
    }

    public final String getUpperString(int i) {
        return i >= 0 && i < count ? strings[i].toUpperCase() : "";
    }

    public final String[] getFields(int i) {
        return StringUtil.split(getString(i), ',');
    }

    public int count;
    public String strings[];
}
