import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable {

    public StringTable(String s) {
        String s1 = s.toLowerCase();
        try {
            byte abyte0[] = ResourceLoader.loadBytes(s1);

            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
            // The count is read unsigned, from 0 to 65535. Each string is made of UTF-16 chars
            // ended by a 0 char. On a read error the remaining array slots stay null.
            count = datainputstream.readShort() & 0xffff;
            strings = new String[count];
            int i = 0;
            do {
                if (i >= count) {
                    break;
                }
                String s2 = "";
                char c;
                do {
                    if ((c = datainputstream.readChar()) == 0) {
                        break;
                    }
                    s2 = (new StringBuffer()).append(s2).append(c).toString();
                } while (true);
                strings[i] = s2;
                i++;
            } while (true);
            datainputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getString(int i) {
        // An out-of-range index gives an empty string, not an exception. A null slot left by a
        // failed load does not get this fallback.
        return i >= 0 && i < count ? strings[i] : "";
    }

    public final String getUpperString(int i) {
        return i >= 0 && i < count ? strings[i].toUpperCase() : "";
    }

    public final String[] getFields(int i) {
        String s;
        String as[] = StringUtil.split(s = getString(i), ',');
        return as;
    }

    public int count;
    public String strings[];
}
