import java.util.Hashtable;

public final class Settings {

    public static int defaultValue = -911;
    private Hashtable table;
    private byte data[];
    private int position;

    public Settings(byte abyte0[]) {
        table = new Hashtable(300);
        position = 0;
        data = abyte0;
        parse();
    }

    public Settings(String s) {
        table = new Hashtable(300);
        position = 0;
        data = ResourceLoader.loadBytes(s);
        System.out.println((new StringBuffer()).append("buf ").append(data).toString());
        parse();
    }

    private Settings() {
        table = new Hashtable(300);
        position = 0;
    }

    /**
     * Skips an 11-byte header, reads the name count and a width flag (1 gives byte indices into
     * the name table, 2 gives short indices), and then reads name strings, each prefixed by a
     * one-byte length.
     */
    private void parse() {
        skip(7);
        skip(4);
        int i = readInt();
        String as[] = new String[i];
        byte byte0 = readByte();
        for (int j = 0; j < as.length; j++) {
            as[j] = readString(readByte());
        }

        Object obj1 = null;
        // Each entry is a dotted key built from name indices, followed by a type tag and a value.
        // An entry with an unknown tag, or tag 4, 5, 9 or 10, has no value and is not stored.
        do {
            if (position >= data.length) {
                break;
            }
            short word0 = readByte();
            StringBuffer stringbuffer = new StringBuffer();
            switch (byte0) {
                case 2: // '\002'
                    for (int j1 = 0; j1 < word0; j1++) {
                        stringbuffer.append(as[readUnsignedShort()]);
                        if (j1 < word0 - 1) {
                            stringbuffer.append('.');
                        }
                    }

                    break;

                case 1: // '\001'
                    for (int i1 = 0; i1 < word0; i1++) {
                        stringbuffer.append(as[readUnsignedByte()]);
                        if (i1 < word0 - 1) {
                            stringbuffer.append('.');
                        }
                    }

                    break;
            }
            SettingsKey settingskey = new SettingsKey(this, stringbuffer.toString().getBytes());
            switch (readByte()) {
                case 1: // '\001'
                    obj1 = new Integer(readByte());
                    break;

                case 2: // '\002'
                    obj1 = new Integer(readShort());
                    break;

                case 3: // '\003'
                    obj1 = new Integer(readInt());
                    break;

                case 4: // '\004'
                case 5: // '\005'
                case 9: // '\t'
                case 10: // '\n'
                default:
                    continue;

                case 6: // '\006'
                    obj1 = readString(readUnsignedShort());
                    break;

                case 7: // '\007'
                    byte abyte0[] = new byte[readUnsignedShort()];
                    for (int l1 = 0; l1 < abyte0.length; l1++) {
                        abyte0[l1] = readByte();
                    }

                    obj1 = abyte0;
                    break;

                case 8: // '\b'
                    short aword0[] = new short[readUnsignedShort()];
                    for (int k1 = 0; k1 < aword0.length; k1++) {
                        aword0[k1] = readShort();
                    }

                    obj1 = aword0;
                    break;

                case 11: // '\013'
                    if (byte0 == 1) {
                        String s1 = as[readUnsignedByte()];
                        obj1 = new String(s1);
                    } else {
                        String s2 = as[readUnsignedShort()];
                        obj1 = new String(s2);
                    }
                    break;

                case 12: // '\f'
                    obj1 = new Long(readLong());
                    break;

                case 13: // '\r'
                    long al[] = new long[readUnsignedShort()];
                    for (int j2 = 0; j2 < al.length; j2++) {
                        al[j2] = readLong();
                    }

                    obj1 = al;
                    break;
            }
            table.put(settingskey, obj1);
        } while (true);
        // The raw bytes are released once parsing is done, and the reader helpers cannot be used
        // after this point.
        data = null;
    }

    // Long entries hold fixed-point values with 20 fractional bits.
    public final int getIntOr(String s, int i) {
        Object obj;
        if ((obj = lookup(s)) != null) {
            return (obj instanceof Long) ? (int) (((Long) obj).longValue() / 1048576L) : StringUtil.parseIntOrDefault(obj.toString(), i);
        }
        System.out.println((new StringBuffer()).append("WARNING, lack key value:\t").append(s).toString());
        return i;
    }

    public final long getLongOr(String s, long l) {
        Object obj;
        // Long values are returned unchanged, and other values are parsed and shifted into 20-bit
        // fixed point; for example "3" gives 3<<20, which is 3145728.
        return (obj = lookup(s)) != null ? (obj instanceof Long) ? ((Long) obj).longValue() >>> 0 : Long.parseLong(obj.toString()) << 20 : l;
    }

    public final int getInt(String s) {
        System.out.println((new StringBuffer()).append("key : ").append(s).toString());
        return getIntOr(s, defaultValue);
    }

    public final long getLong(String s) {
        long l = getLongOr(s, defaultValue);
        System.out.println((new StringBuffer()).append(s).append(" : ").append(l).toString());
        return l;
    }

    public final String getStringOr(String s, String s1) {
        String s2;
        if ((s2 = lookupString(s)) == null) {
            return s1;
        }
        // A value that starts with a quote is cut at the next quote. If there is no closing quote,
        // indexOf returns -1 and substring throws.
        if (s2.charAt(0) == '"') {
            return s2.substring(1, s2.indexOf("\"", 1));
        } else {
            return s2;
        }
    }

    public final String getString(String s) {
        return getStringOr(s, null);
    }

    private String lookupString(String s) {
        Object obj;
        return (obj = lookup(s)) != null ? obj.toString() : null;
    }

    public final int[] getIntArray(String s) {
        Object obj = lookup(s);
        int ai[] = null;
        if (obj instanceof int[]) {
            return (int[]) (int[]) obj;
        }
        if (obj instanceof short[]) {
            short aword0[] = (short[]) (short[]) obj;
            ai = new int[aword0.length];
            for (int i = 0; i < aword0.length; i++) {
                ai[i] = aword0[i];
            }

        } else if (obj instanceof byte[]) {
            byte abyte0[] = (byte[]) (byte[]) obj;
            ai = new int[abyte0.length];
            for (int j = 0; j < abyte0.length; j++) {
                ai[j] = abyte0[j];
            }

        }
        if (ai == null) {
            System.out.println((new StringBuffer()).append("WARNING, lack key value:\t").append(s).toString());
        }
        return ai;
    }

    public final long[] getLongArray(String s) {
        Object obj;
        if ((obj = lookup(s)) != null) {
            long al[] = null;
            if (obj instanceof long[]) {
                long al1[] = (long[]) (long[]) obj;
                al = new long[al1.length];
                for (int i = 0; i < al1.length; i++) {
                    al[i] = al1[i] >>> 0;
                }

            } else if (obj instanceof short[]) {
                short aword0[] = (short[]) (short[]) obj;
                al = new long[aword0.length];
                for (int j = 0; j < aword0.length; j++) {
                    // Shorts, bytes and ints are scaled to 20-bit fixed point; for example 2
                    // becomes 2097152.
                    al[j] = aword0[j] * 1048576L;
                }

            } else if (obj instanceof byte[]) {
                byte abyte0[] = (byte[]) (byte[]) obj;
                al = new long[abyte0.length];
                for (int k = 0; k < abyte0.length; k++) {
                    al[k] = abyte0[k] << 20;
                }

            } else if (obj instanceof int[]) {
                int ai[] = (int[]) (int[]) obj;
                al = new long[ai.length];
                for (int l = 0; l < ai.length; l++) {
                    al[l] = ai[l] * 1048576L;
                }

            }
            return al;
        } else {
            return null;
        }
    }

    public final String[] getStringArray(String s) {
        String s1;
        // The cast throws ClassCastException if the stored value is not a String.
        if ((s1 = (String) lookup(s)) != null) {
            if (s1.indexOf('"') != -1) {
                return StringUtil.splitQuoted(s1);
            } else {
                return StringUtil.split(s1, ',');
            }
        } else {
            System.out.println((new StringBuffer()).append("WARNING, lack key value:\t").append(s).toString());
            return null;
        }
    }

    private Object lookup(String s) {
        // The lookup key is lowercased, but stored keys are used as read from the file, so only
        // lowercase stored keys can ever be matched.
        return table.get(new SettingsKey(this, s.toLowerCase().getBytes()));
    }

    private short readShort() {
        int i = data[position++] & 0xff;
        int j = data[position++] & 0xff;
        return (short) ((i << 8) + j);
    }

    private int readUnsignedShort() {
        int i = data[position++] & 0xff;
        int j = data[position++] & 0xff;
        return (i << 8) + j;
    }

    private short readUnsignedByte() {
        return (short) (data[position++] & 0xff);
    }

    private byte readByte() {
        return data[position++];
    }

    private int readInt() {
        int i = data[position++] & 0xff;
        int j = data[position++] & 0xff;
        int k = data[position++] & 0xff;
        int l = data[position++] & 0xff;
        return (i << 24) + (j << 16) + (k << 8) + l;
    }

    private long readLong() {
        long i = data[position++] & 0xff;
        long j = data[position++] & 0xff;
        long k = data[position++] & 0xff;
        long l = data[position++] & 0xff;
        long i1 = data[position++] & 0xff;
        long j1 = data[position++] & 0xff;
        long k1 = data[position++] & 0xff;
        long l1 = data[position++] & 0xff;
        return (i << 56) + (j << 48) + (k << 40) + (l << 32) + (i1 << 24) + (j1 << 16) + (k1 << 8) + l1;
    }

    private void skip(int i) {
        position += i;
    }

    private String readString(int i) {
        // Uses the platform default charset.
        String s = new String(data, position, i);
        position += i;
        return s;
    }
}
