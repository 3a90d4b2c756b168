/*
 * Parses a binary settings blob into a table of typed values keyed by dotted names, then serves
 * typed lookups. Each constructor that takes data stores the bytes and calls parse, which walks
 * them with a cursor through the private big-endian readers, builds each key from a shared name
 * list and stores an Integer, Long, String or primitive array under a SettingsKey. The getters
 * build a SettingsKey from the lowercased query and convert what they find; numeric getters treat
 * Long entries and scaled arrays as fixed point with 20 fractional bits.
 */
import java.util.Hashtable;

public final class Settings {

    /**
     * Fallback for getInt and getLong when a key is missing; it is public, static and not final,
     * so any caller can change it for every instance.
     */
    public static int defaultValue = -911;
    /**
     * Parsed entries; parse is the only code shown that puts into it, and the getters only read
     * from it.
     */
    private Hashtable table;
    private byte data[];
    /**
     * Read cursor into data; every reader advances it by the bytes it consumes with no bounds
     * check, so a truncated blob throws ArrayIndexOutOfBoundsException.
     */
    private int position;

    public Settings(byte bytes[]) {
        table = new Hashtable(300);
        position = 0;
        data = bytes;
        parse();
    }

    public Settings(String path) {
        table = new Hashtable(300);
        position = 0;
        data = ResourceLoader.loadBytes(path);
        System.out.println("buf " + data);
        parse();
    }

    private Settings() {
        table = new Hashtable(300);
        position = 0;
    }

    private void parse() {
        // The first 11 bytes are passed over unread; the name count follows them.
        skip(7);
        skip(4);
        int nameCount = readInt();
        String names[] = new String[nameCount];
        // Width in bytes of each name index, used both in keys and in tag-11 values: 1 reads an
        // unsigned byte, 2 an unsigned short.
        byte indexWidth = readByte();
        for (int j = 0; j < names.length; j++) {
            // Each name is stored as a length byte followed by that many bytes.
            names[j] = readString(readByte());
        }

        Object value = null;
        // Each entry is a dotted key built from name indices, followed by a type tag and a value.
        // An entry with an unknown tag, or tag 4, 5, 9 or 10, has no value and is not stored.
        do {
            // Entries run to the end of data; there is no entry count.
            if (position >= data.length) {
                break;
            }
            short partCount = readByte();
            StringBuffer keyText = new StringBuffer();
            // Parts are joined with dots, none after the last: indices 3 then 0 with names[3] =
            // "player" and names[0] = "speed" give "player.speed". Any width other than 1 or 2
            // leaves the text empty.
            switch (indexWidth) {
                case 2:
                    for (int part = 0; part < partCount; part++) {
                        keyText.append(names[readUnsignedShort()]);
                        if (part < partCount - 1) {
                            keyText.append('.');
                        }
                    }

                    break;

                case 1:
                    for (int part = 0; part < partCount; part++) {
                        keyText.append(names[readUnsignedByte()]);
                        if (part < partCount - 1) {
                            keyText.append('.');
                        }
                    }

                    break;
            }
            // The stored key keeps the case found in the data while lookup lowercases the query,
            // so only names written in lowercase can be found.
            SettingsKey key = new SettingsKey(this, keyText.toString().getBytes());
            switch (readByte()) {
                case 1:
                    // Tags 1 to 3 are signed integers of 1, 2 and 4 bytes, all boxed as Integer.
                    value = new Integer(readByte());
                    break;

                case 2:
                    value = new Integer(readShort());
                    break;

                case 3:
                    value = new Integer(readInt());
                    break;

                case 4:
                case 5:
                case 9:
                case 10:
                default:
                    continue;

                case 6:
                    // Tags 6, 7, 8 and 13 start with an unsigned 16-bit count: a byte length for
                    // 6, an element count for the arrays.
                    value = readString(readUnsignedShort());
                    break;

                case 7:
                    byte bytes[] = new byte[readUnsignedShort()];
                    for (int k = 0; k < bytes.length; k++) {
                        bytes[k] = readByte();
                    }

                    value = bytes;
                    break;

                case 8:
                    short shorts[] = new short[readUnsignedShort()];
                    for (int k = 0; k < shorts.length; k++) {
                        shorts[k] = readShort();
                    }

                    value = shorts;
                    break;

                // Tag 11 stores a copy of an entry from the name list, indexed with the same width
                // as keys.
                case 11:
                    if (indexWidth == 1) {
                        value = new String(names[readUnsignedByte()]);
                    } else {
                        value = new String(names[readUnsignedShort()]);
                    }
                    break;

                case 12:
                    value = new Long(readLong());
                    break;

                case 13:
                    long longs[] = new long[readUnsignedShort()];
                    for (int k = 0; k < longs.length; k++) {
                        longs[k] = readLong();
                    }

                    value = longs;
                    break;
            }
            // A repeated key replaces the earlier value, since SettingsKey equality compares the
            // bytes.
            table.put(key, value);
        } while (true);
        // Releases the source bytes once parsed; the readers must not run after this.
        data = null;
    }

    // Long entries hold fixed-point values with 20 fractional bits.
    public final int getIntOr(String key, int fallback) {
        Object value;
        if ((value = lookup(key)) != null) {
            // Example: a Long of 3670016 (3.5 * 1048576) returns 3, and -3670016 returns -3, since
            // long division truncates toward zero.
            return (value instanceof Long) ? (int) (((Long) value).longValue() / 1048576L) : StringUtil.parseIntOrDefault(value.toString(), fallback);
        }
        System.out.println("WARNING, lack key value:\t" + key);
        return fallback;
    }

    public final long getLongOr(String key, long fallback) {
        Object value;
        // Long entries are returned as stored; other values are parsed as whole numbers and
        // shifted into fixed point, so Integer 5 gives 5 << 20 = 5242880. A missing key returns
        // the fallback unshifted, and text that is not a whole number makes Long.parseLong throw
        // NumberFormatException.
        return (value = lookup(key)) != null ? (value instanceof Long) ? ((Long) value).longValue() : Long.parseLong(value.toString()) << 20 : fallback;
    }

    public final int getInt(String key) {
        System.out.println("key : " + key);
        return getIntOr(key, defaultValue);
    }

    public final long getLong(String key) {
        // The fallback goes through unscaled, so a missing key returns -911 itself, not -911 in
        // fixed point.
        long value = getLongOr(key, defaultValue);
        System.out.println(key + " : " + value);
        return value;
    }

    public final String getStringOr(String key, String fallback) {
        String value;
        if ((value = lookupString(key)) == null) {
            return fallback;
        }
        // A value starting with a double quote is cut to the text before the next quote: "\"red\"
        // x" gives "red". Integer and Long entries come back as their decimal text.
        if (value.charAt(0) == '"') {
            return value.substring(1, value.indexOf("\"", 1));
        } else {
            return value;
        }
    }

    public final String getString(String key) {
        return getStringOr(key, null);
    }

    private String lookupString(String key) {
        Object value;
        return (value = lookup(key)) != null ? value.toString() : null;
    }

    public final int[] getIntArray(String key) {
        Object value = lookup(key);
        int ints[] = null;
        // An int[] is handed back as the stored array itself, so caller changes reach the table.
        if (value instanceof int[]) {
            return (int[]) value;
        }
        // Short and byte arrays are widened into a new int array keeping the sign, so byte -1
        // stays -1.
        if (value instanceof short[]) {
            short shorts[] = (short[]) value;
            ints = new int[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                ints[i] = shorts[i];
            }

        } else if (value instanceof byte[]) {
            byte bytes[] = (byte[]) value;
            ints = new int[bytes.length];
            for (int j = 0; j < bytes.length; j++) {
                ints[j] = bytes[j];
            }

        }
        // A missing key and any other stored type, such as a long[] or a String, both give null
        // with the same warning.
        if (ints == null) {
            System.out.println("WARNING, lack key value:\t" + key);
        }
        return ints;
    }

    public final long[] getLongArray(String key) {
        Object value;
        // A missing key returns null without the warning getIntArray prints; a stored type not
        // listed below also yields null.
        if ((value = lookup(key)) != null) {
            long longs[] = null;
            if (value instanceof long[]) {
                // A long[] is copied, so the caller gets its own array.
                long stored[] = (long[]) value;
                longs = new long[stored.length];
                for (int i = 0; i < stored.length; i++) {
                    longs[i] = stored[i];
                }

            } else if (value instanceof short[]) {
                short shorts[] = (short[]) value;
                longs = new long[shorts.length];
                for (int j = 0; j < shorts.length; j++) {
                    // Each short becomes fixed point: 3 gives 3 * 1048576 = 3145728.
                    longs[j] = shorts[j] * 1048576L;
                }

            } else if (value instanceof byte[]) {
                byte bytes[] = (byte[]) value;
                longs = new long[bytes.length];
                for (int k = 0; k < bytes.length; k++) {
                    // The shift is done in int arithmetic, which holds here: bytes -128..127
                    // shifted by 20 stay within -134217728..133169152.
                    longs[k] = bytes[k] << 20;
                }

            } else if (value instanceof int[]) {
                int ints[] = (int[]) value;
                longs = new long[ints.length];
                for (int l = 0; l < ints.length; l++) {
                    longs[l] = ints[l] * 1048576L;
                }

            }
            return longs;
        } else {
            return null;
        }
    }

    public final String[] getStringArray(String key) {
        String value;
        // Only String entries fit this cast, and the value is split as stored, without the quote
        // stripping getStringOr applies.
        if ((value = (String) lookup(key)) != null) {
            if (value.indexOf('"') != -1) {
                return StringUtil.splitQuoted(value);
            } else {
                return StringUtil.split(value, ',');
            }
        } else {
            System.out.println("WARNING, lack key value:\t" + key);
            return null;
        }
    }

    private Object lookup(String key) {
        // The query is lowercased and encoded with the platform's default charset, the same
        // encoding parse used for stored keys, so equal text gives equal bytes.
        return table.get(new SettingsKey(this, key.toLowerCase().getBytes()));
    }

    /**
     * Big-endian: bytes 0xFF 0xFE give -2 here but 65534 from readUnsignedShort.
     */
    private short readShort() {
        int high = data[position++] & 0xff;
        int low = data[position++] & 0xff;
        return (short) ((high << 8) + low);
    }

    private int readUnsignedShort() {
        int high = data[position++] & 0xff;
        int low = data[position++] & 0xff;
        return (high << 8) + low;
    }

    private short readUnsignedByte() {
        return (short) (data[position++] & 0xff);
    }

    private byte readByte() {
        return data[position++];
    }

    private int readInt() {
        int b0 = data[position++] & 0xff;
        int b1 = data[position++] & 0xff;
        int b2 = data[position++] & 0xff;
        int b3 = data[position++] & 0xff;
        // Big-endian: bytes 00 00 01 02 give 258.
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Each byte is masked before widening so its sign does not spread into the higher bits.
     */
    private long readLong() {
        long b0 = data[position++] & 0xff;
        long b1 = data[position++] & 0xff;
        long b2 = data[position++] & 0xff;
        long b3 = data[position++] & 0xff;
        long b4 = data[position++] & 0xff;
        long b5 = data[position++] & 0xff;
        long b6 = data[position++] & 0xff;
        long b7 = data[position++] & 0xff;
        return (b0 << 56) + (b1 << 48) + (b2 << 40) + (b3 << 32) + (b4 << 24) + (b5 << 16) + (b6 << 8) + b7;
    }

    private void skip(int count) {
        position += count;
    }

    /**
     * Decodes the bytes at the cursor with the platform's default charset, then moves past them.
     */
    private String readString(int length) {
        String text = new String(data, position, length);
        position += length;
        return text;
    }
}
