import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's profile (record store RALLY_DATA) and the game's tables: cars, tracks and cups.
 * Cars are picked by their file name ("c1"), tracks by their level name ("beach1") and cups by
 * their key ("cup1"); the lookups turn these names into table indexes.
 */
public final class SaveData {

    public String playerName;
    public String language;
    // The cup being played and the track of it to race next.
    public String currentCar;
    public String currentTrack;
    public int vibraFlag;
    public int totalPoints;

    /**
     * These counts must match the lengths of the tables below: cars, tracks and cups.
     */
    public int carCount = 3;
    public int trackCount = 6;
    public int stageCount = 2;

    // Cars: the file of each car, its lock, and the four bars of the car list (0 to 5).
    public String[] carFileNames = {"c1", "c2", "c3"};
    public int[] carLocked;
    public int[] engineDamage = {3, 4, 5};
    public int[] bodyDamage = {3, 4, 4};
    public int[] tireDamage = {4, 3, 4};
    public int[] suspDamage = {3, 3, 5};

    // Tracks: the level name, lock, laps and records, then the computer cars of a race on it:
    // their slots, car files (entry 0 becomes the player's car) and steering levels (0 to 5).
    // The alt tables are time attack's, whose altSpeed is the starting time in ms.
    public String[] trackBackgrounds = {"beach1", "beach2", "beach3", "city1", "city2", "city3"};
    public int[] trackLocked;
    public int[] trackLaps = {3, 3, 3, 3, 3, 3};
    public int[] bestTime;
    public int[] bestDistance;
    public int[][] speed;
    public String[][] trackFiles;
    public int[][] trackTypes = {{0, 0, 1}, {0, 1, 2}, {0, 2, 3}, {0, 1, 1}, {0, 2, 2}, {0, 3, 4}};
    public int[] altSpeed = {30000, 30000, 30000, 30000, 30000, 30000};
    public int[][] altSlots;
    public String[][] altTrackFiles;
    public int[][] altTrackTypes;

    // Cups: the key, lock, done flag (1 until the cup is first won through), points so far,
    // its three tracks with the place won on each (3 not raced yet), the points of each place,
    // the computer cars, and the rewards: type 0 a car, 1 the next cup, 2 a list of tracks, each
    // given when the points reach its threshold.
    public String[] carKeys = {"cup1", "cup2"};
    public int[] stageLocked;
    public int[] carDone;
    public int[] carProgress;
    public int[] carTrackCount = {3, 3};
    public String[][] carTracks = {{"beach1", "city1", "beach2"}, {"city2", "beach3", "city3"}};
    public int[][] trackStars;
    public int[][] stagePoints = {{10, 6, 3}, {10, 6, 3}};
    public int[][] carSlots = {{0, 1, 2}, {0, 1, 2}};
    public String[][] carFiles;
    public int[][] carTypes = {{0, 1, 2}, {0, 2, 3}};
    public int[] eventCount = {3, 1};
    public String[][] eventTargets = {{"c2", "cup2", "beach3,city2,city3"}, {"c3"}};
    public int[][] eventThresholds = {{20, 12, 12}, {24}};
    public int[][] eventTypes = {{0, 1, 2}, {0}};

    public SaveData() {
        // Every track starts with the same three computer cars, slots and levels, both in race and
        // in time attack.
        speed = new int[trackCount][];
        trackFiles = new String[trackCount][];
        altSlots = new int[trackCount][];
        altTrackFiles = new String[trackCount][];
        altTrackTypes = new int[trackCount][];
        for (int i = 0; i < trackCount; i++) {
            speed[i] = new int[] {0, 1, 2};
            trackFiles[i] = new String[] {"c1", "c2", "c3"};
            altSlots[i] = new int[] {0, 1, 2};
            altTrackFiles[i] = new String[] {"c1", "c2", "c3"};
            altTrackTypes[i] = new int[] {0, 0, 0};
        }
        carFiles = new String[stageCount][];
        for (int i = 0; i < stageCount; i++) {
            carFiles[i] = new String[] {"c1", "c2", "c3"};
        }
        // This must run after the tables are set, since the starting track is read from carTracks.
        reset();
    }

    // The saved profile, or the defaults when none was saved or it cannot be read.
    public static final SaveData load() {
        SaveData data = new SaveData();
        byte[] bytes = ResourceLoader.load("RALLY_DATA");
        if (bytes == null) {
            return data;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // The read order must match serialize field for field. Arrays are read at their
            // current lengths, so a save written with shorter tables runs out of bytes and falls
            // back to defaults.
            data.playerName = in.readUTF();
            data.language = in.readUTF();
            data.currentCar = in.readUTF();
            data.currentTrack = in.readUTF();
            data.vibraFlag = in.readInt();
            data.totalPoints = in.readInt();
            read(in, data.carLocked);
            read(in, data.trackLocked);
            read(in, data.bestTime);
            read(in, data.bestDistance);
            read(in, data.stageLocked);
            read(in, data.carDone);
            read(in, data.carProgress);
            for (int i = 0; i < data.stageCount; i++) {
                read(in, data.trackStars[i]);
            }
            return data;
        } catch (Exception e) {
            // Fresh defaults are returned, not the partly read data.
            return new SaveData();
        }
    }

    private static void read(DataInputStream in, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }

    private static void write(DataOutputStream out, int[] values) throws Exception {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public final byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF needs the four strings to be non-null.
            out.writeUTF(playerName);
            out.writeUTF(language);
            out.writeUTF(currentCar);
            out.writeUTF(currentTrack);
            out.writeInt(vibraFlag);
            out.writeInt(totalPoints);
            write(out, carLocked);
            write(out, trackLocked);
            write(out, bestTime);
            write(out, bestDistance);
            write(out, stageLocked);
            write(out, carDone);
            write(out, carProgress);
            for (int i = 0; i < stageCount; i++) {
                write(out, trackStars[i]);
            }
            out.close();
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }

    // A fresh profile: no name, no language chosen, the first car, tracks and cup open.
    public final void reset() {
        // A single space stands for no name, and "empty" for no language chosen.
        playerName = " ";
        language = "empty";
        currentCar = carKeys[0];
        currentTrack = carTracks[0][0];
        vibraFlag = 1;
        totalPoints = 0;
        carLocked = new int[] {0, 1, 1};
        trackLocked = new int[] {0, 0, 1, 0, 1, 1};
        bestTime = new int[trackCount];
        bestDistance = new int[trackCount];
        stageLocked = new int[] {0, 1};
        // 1 until the cup is first won through.
        carDone = new int[] {1, 1};
        carProgress = new int[stageCount];
        trackStars = new int[stageCount][];
        for (int i = 0; i < stageCount; i++) {
            // 3 means the track has not been raced yet.
            trackStars[i] = new int[] {3, 3, 3};
        }
    }

    private static int find(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        // A name that is not found gives 0, the first entry, so an unknown name quietly picks the
        // first car, track or cup.
        return 0;
    }

    // The cup of a key.
    public final int carIndex(String key) {
        return find(carKeys, key);
    }

    // The car of a file name, and its name on screen.
    public final int modelIndex(String file) {
        return find(carFileNames, file);
    }

    public final String modelName(String file) {
        // Strings.carNames must be in the same order as carFileNames.
        return Strings.carNames[modelIndex(file)];
    }

    // The furthest cup open: the one the player's progress has reached.
    public final int progressCarIndex() {
        // 0 means open. The highest open cup wins, and with none open the result is 0.
        int last = 0;
        for (int i = 0; i < stageCount; i++) {
            if (stageLocked[i] == 0) {
                last = i;
            }
        }
        return last;
    }

    public final int trackIndex(String track) {
        return find(trackBackgrounds, track);
    }

    public final String trackTitle(String track) {
        return Strings.trackTitles[trackIndex(track)];
    }

    // The place of a track in a cup: the stage.
    public final int stageIndex(String car, String track) {
        // The result is the track's index within the cup's own track list, not in
        // trackBackgrounds.
        return trackPosition(track, carIndex(car));
    }

    public final int trackPosition(String track, int car) {
        return find(carTracks[car], track);
    }
}
