/**
 * Wraps key bytes for hash-table lookup; the hash mixes only length, first and last byte, so "ab"
 * gives 37*(2*97*71+98*31) = 622044, and equality then compares every byte from last to first. The
 * bytes must be non-empty.
 */
public final class SettingsKey {

    public SettingsKey(Settings settings, byte keyBytes[]) {
        bytes = keyBytes;
        hash = 37 * (bytes.length * bytes[0] * 71 + bytes[bytes.length - 1] * 31);
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.hashCode() != hash) {
            return false;
        }
        SettingsKey other = (SettingsKey) obj;
        if (bytes.length != other.bytes.length) {
            return false;
        }
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (other.bytes[i] != bytes[i]) {
                return false;
            }
        }

        return true;
    }

    public final int hashCode() {
        return hash;
    }

    public byte bytes[];
    public int hash;
}
