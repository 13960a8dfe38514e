/**
 * Integer helpers that avoid floating point, kept as statics. angle looks up a byte arctangent
 * table using octant bits plus a 6-bit slope ratio. nextRandom steps a linear congruential
 * generator held in seed. sqrt runs Newton iteration. intersectSegments reads the shared points
 * array and writes the shared result array, so a caller fills points, calls it, then reads result.
 * circularDistance and inRange treat angles as wrapping at 256.
 */
public final class MathUtil {
    public static int[] sinTable;
    public static byte[] atanTable;
    private static long seed;
    public static int[][] points;
    public static int[] result;

    public MathUtil() {
        sinTable = null;
        atanTable = null;
    }

    // Table-based angle of the vector (x, y)
    public static int angle(int x, int y) {
        try {
            // Bits added to the table index: 256 for negative x, 0x80 for negative y, and 0x40
            // when the axes are swapped so that y is the larger.
            int quadrant = 0;
            if(x < 0) {
                quadrant = 256;
                x = -x;
            }
            if(y < 0) {
                quadrant |= 0x80;
                y = -y;
            }
            if(x == y) {
                // Only the 256 and 0x80 bits can be set here, so quadrant >> 6 is 0, 2, 4 or 6 and
                // picks entry 512, 514, 516 or 518.
                return atanTable[512 + (quadrant >> 6)] & 0xff;
            }
            if(y < x) {
                quadrant |= 0x40;
                int temp = x;
                x = y;
                y = temp;
            }
            if(y == 0) {
                return atanTable[quadrant] & 0xff;
            }
            // After the swap x < y, so (x << 6) / y lies in 0..63; for example x=1, y=2 gives 32
            // within the octant's block.
            return atanTable[((x << 6) / y + quadrant)] & 0xff;
        } catch(Exception ex) {
            // An unset table or an index past its end gives 0 instead of an exception.
            return 0;
        }
    }

    public static int nextRandom() {
        // The seed is a 64-bit long and is not masked; the result takes the bits from 16 upward.
        seed = 1103515245L * seed + 12345L;
        return (int)(seed >> 16);
    }

    public static int sqrt(int val) {
        // Zero and negative inputs give 1, not 0.
        if(val <= 0) {
            return 1;
        }
        int guess = val;
        int prevGuess;
        do {
            prevGuess = guess;
            // Precedence makes this (guess + val / guess) >> 1; for val=10 the guesses run 10, 5,
            // 3, 3, and the loop stops when a guess no longer shrinks, returning 3.
            guess = guess + val / guess >> 1;
        } while(guess < prevGuess && guess > 0);
        return guess;
    }

    public static int max(int a, int b) {
        if(a >= b) {
            return a;
        } else {
            return b;
        }
    }

    public static int min(int a, int b) {
        if(a <= b) {
            return a;
        } else {
            return b;
        }
    }

    public static int circularDistance(int a, int b) {
        int diff;
        if((diff = a - b) < 0) {
            diff = -diff;
        }
        if(diff > 128) {
            // Angles run 0..255, so 250 and 5 are 11 apart (256-245).
            diff = 256 - diff;
        }
        return diff;
    }

    public static boolean inRange(int val, int lo, int hi) {
        // Wraps in 8 bits; for example lo=250, hi=10, val=3 gives (3-250)&0xff = 9 and
        // (10-250)&0xff = 16, and since 9 <= 16 the result is true.
        if(((val = val - lo) & 0xff) >= 0 && (val & 0xff) <= (hi - lo & 0xff)) {
            return true;
        } else {
            return false;
        }
    }

    public static int log2Ceil(int val) {
        if(val == 0) {
            return -1;
        }
        for(int i = 0; i < 32; i++) {
            // Returns the smallest i with 2^i >= val, e.g. 5 gives 3; any val up to 1 gives 0, and
            // above 2^30 the shift turns negative and the result is -1.
            if((1 << i) >= val) {
                return i;
            }
        }

        return -1;
    }

    public static int abs(int val) {
        if(val > 0) {
            return val;
        } else {
            return -val;
        }
    }

    // Intersects line points[0]-points[1] with points[2]-points[3]; unless flag is set, the point must lie on both segments
    public static boolean intersectSegments(boolean flag) {
        // Cross products of the two direction vectors; d2 is zero for parallel lines.
        int d1 = ((points[3][0] - points[2][0]) * (points[0][1] - points[2][1]) - (points[3][1] - points[2][1]) * (points[0][0] - points[2][0]));
        int d2 = ((points[3][1] - points[2][1]) * (points[1][0] - points[0][0]) - (points[3][0] - points[2][0]) * (points[1][1] - points[0][1]));
        if(d2 == 0) {
            return false;
        }
        // t is the position along the first line, in 8.8 fixed point; for (0,0)-(10,0) against
        // (5,-5)-(5,5), d1=50 and d2=100, so t=128 and result becomes (5,0).
        int t = (d1 << 8) / d2;
        result[0] = points[0][0] + (t * (points[1][0] - points[0][0]) >> 8);
        result[1] = points[0][1] + (t * (points[1][1] - points[0][1]) >> 8);
        if(flag) {
            return true;
        }
        // Each coordinate is checked between both endpoints of each segment in either order, so
        // segments need not be given left to right.
        return (((result[0] < points[0][0] || result[0] > points[1][0]) && (result[0] > points[0][0] || result[0] < points[1][0])) || ((result[1] < points[0][1] || result[1] > points[1][1]) && (result[1] > points[0][1] || result[1] < points[1][1])) || ((result[0] < points[2][0] || result[0] > points[3][0]) && (result[0] > points[2][0] || result[0] < points[3][0])) || ((result[1] < points[2][1] || result[1] > points[3][1]) && (result[1] > points[2][1] || result[1] < points[3][1]))) ? false : true;
    }
}
