/**
 * Runs one timed attempt that draws a number and later judges it against [min, max] pairs stored
 * in ranges. start() takes value from MathUtil.nextRandom() modulo 100, marks the attempt running
 * (state 1) and stamps the clock. finish() ends a running attempt by setting state 0. Callers must
 * fill ranges with at least 2 × rangeCount ints before calling getStatus() or getDistance().
 */
public final class ComboTracker {
    public static int state;
    public static int kind;
    static long startTime;
    static long lastTime;
    static long elapsed;
    static long duration;
    static long delta;
    // pairs of [min, max] bounds
    public static int[] ranges;
    public static int rangeCount;
    public static int value;
    static boolean rising;
    public static int param;

    public static void start(int rangeCount, int duration, int kind, int param) {
        ComboTracker.rangeCount = rangeCount;
        ComboTracker.duration = duration;
        ComboTracker.kind = kind;
        ComboTracker.param = param;
        value = MathUtil.abs(MathUtil.nextRandom() % 100);
        state = 1;
        startTime = System.currentTimeMillis();
        elapsed = 0;
        lastTime = startTime;
    }

    public static void finish() {
        if (state == 1) {
            state = 0;
        }
    }

    // 2 when the value lies inside one of the ranges, 1 when outside, 0 while still running
    public static int getStatus() {
        if (state == 0) {
            boolean inside;

            int i;
            inside = false;
            for (i = 0; i < rangeCount; i++) {
                // Bounds are inclusive: with the pair [40, 60], both 40 and 60 count as inside.
                if (value < ranges[i << 1] || value > ranges[(i << 1) + 1]) {
                    continue;
                }
                inside = true;
                break;
            }

            if (inside) {
                return 2;
            } else {
                return 1;
            }
        }
        // State 3 counts as running, like 1; any other state, such as 2, reads as outside.
        if (state != 1 && state != 3) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Gives the gap from value to the nearest range edge, capped at 100; a range that contains
     * value adds nothing. For example, value 30 with [40, 60] and [5, 25] gives 5.
     */
    public static int getDistance() {
        int dist = 100;
        for (int i = 0; i < rangeCount; i++) {
            if (value < ranges[i << 1] && ranges[i << 1] - value < dist)
                dist = ranges[i << 1] - value;
            if (value > ranges[(i << 1) + 1] && value - ranges[(i << 1) + 1] < dist)
                dist = value - ranges[(i << 1) + 1];
        }

        return dist;
    }
}
