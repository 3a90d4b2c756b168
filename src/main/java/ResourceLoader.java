import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Bytes and images from the MIDlet jar, and records in the phone's record store.
 */
public final class ResourceLoader {

    // A name without a leading slash is taken from the jar's root.
    public static final byte[] loadBytes(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        try {
            // A missing resource gives a null stream. The read then throws, and the method returns
            // null.
            InputStream in = ResourceLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("lack resource: " + name);
            return null;
        }
    }

    // A bare name means /name.png; a name that starts with / is used as it is. Null if missing.
    public static final Image loadImage(String name) {
        if (!name.startsWith("/")) {
            // Only bare names get ".png" added. A name with a slash must carry its own extension.
            name = "/" + name + ".png";
        }
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            System.out.println("lack image: " + name);
            return null;
        }
    }

    // Flags -1 give the plain image.
    public static final Image loadImageFlags(String name, int flags) {
        // The flags are not used.
        return loadImage(name);
    }

    // The record store holds one record, which is replaced.
    public static final void save(String record, byte[] data) {
        try {
            // The store is created if it is missing. The first record added to a new store has id
            // 1, which setRecord then replaces.
            RecordStore store = RecordStore.openRecordStore(record, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    // The saved record, or null when none was saved.
    public static final byte[] load(String record) {
        try {
            RecordStore store = RecordStore.openRecordStore(record, true);
            // An empty or new store gives null, the same as a store that cannot be read.
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
