/**
 * Times up to 13 sections by 1-based id: start records a name and a start time and counts the
 * call; stopAndReport adds the elapsed milliseconds to the section total and builds a label with
 * either this run's time or the average.
 */
public final class Profiler {

    private static long[] t = new long[13];
    private static long[] cnt = new long[13];
    private static long[] totalTime = new long[13];
    private static String[] names = new String[13];

    public static final void start(int id, String name) {
        id--;
        names[id] = name;
        t[id] = System.currentTimeMillis();

        cnt[id]++;
    }

    public static final void stop(int id) {
        stopAndReport(id, false);
    }

    public static final void stopAndReport(int id, boolean average) {
        id--;
        long used = System.currentTimeMillis() - t[id];
        totalTime[id] += used;
        String title = null;
        if (average) {
            title = names[id] + totalTime[id] / cnt[id];
        } else {
            title = names[id] + used;
        }
    }
}
