/**
 * The player's profile and the game's tables. Filled by the profile issue.
 */
public final class SaveData {

    public String playerName;
    public String language;
    public String currentCar;
    public String currentTrack;
    public int vibraFlag;
    public int totalPoints;

    public int carCount;
    public int trackCount;
    public int stageCount;

    public String[] carKeys;
    public String[] carFileNames;
    public int[] carLocked;
    public int[] engineDamage;
    public int[] bodyDamage;
    public int[] tireDamage;
    public int[] suspDamage;

    public String[] trackBackgrounds;
    public int[] trackLocked;
    public int[] trackLaps;
    public int[] bestTime;
    public int[] bestDistance;
    public int[][] speed;
    public String[][] trackFiles;
    public int[][] trackTypes;
    public int[] altSpeed;
    public int[][] altSlots;
    public String[][] altTrackFiles;
    public int[][] altTrackTypes;

    public int[] stageLocked;
    public int[] carDone;
    public int[] carProgress;
    public int[] carTrackCount;
    public String[][] carTracks;
    public int[][] trackStars;
    public int[][] stagePoints;
    public int[][] carSlots;
    public String[][] carFiles;
    public int[][] carTypes;
    public int[] eventCount;
    public String[][] eventTargets;
    public int[][] eventThresholds;
    public int[][] eventTypes;

    public static final SaveData load() {
        return new SaveData();
    }

    public final byte[] serialize() {
        return new byte[0];
    }

    public final void reset() {
    }

    public final int carIndex(String key) {
        return 0;
    }

    public final int modelIndex(String file) {
        return 0;
    }

    public final String modelName(String file) {
        return "";
    }

    public final int progressCarIndex() {
        return 0;
    }

    public final int trackIndex(String track) {
        return 0;
    }

    public final String trackTitle(String track) {
        return "";
    }

    public final int stageIndex(String car, String track) {
        return 0;
    }

    public final int trackPosition(String track, int car) {
        return 0;
    }
}
