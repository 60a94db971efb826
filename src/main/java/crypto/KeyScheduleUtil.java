/*
 * Builds and advances two four-entry long key schedules for ShortBlockInputStream.
 * generateKeySchedule packs two ints into entry 0 and derives each later entry from the one before
 * with a multiply-xorshift step, salted with the entry index. advanceState overwrites one slot in
 * each schedule using values from both.
 */
package crypto;

public class KeyScheduleUtil {
    static long[] generateKeySchedule(int keyMSBits, int keyLSBits) {
        long[] keySchedule = new long[4];
        // Masking with 0xFFFFFFFFL stops a negative low int from sign-extending into the high 32
        // bits.
        keySchedule[0] = (keyMSBits & 0xFFFFFFFFL) << 32 | (keyLSBits & 0xFFFFFFFFL);
        for (int i = 1; i < keySchedule.length; i++) {
            keySchedule[i] = seedStep(keySchedule[i-1], i);
        }
        return keySchedule;
    }

    private static long seedStep(long seed, int index) {
        return mix(seed, 1812433253L, 30, index);
    }

    static void advanceState(long keySchedule1[], long keySchedule2[], int keyIndex) {
        long drift1, drift2;

        drift1 = (keySchedule1[keyIndex % 4] * 2147483085L) + keySchedule2[(keyIndex + 2) % 4];
        drift1 %= 2147483647L;

        drift2 = (keySchedule1[(keyIndex + 3) % 4] * 2147483085L) + keySchedule2[(keyIndex + 2) % 4];
        drift2 /= 2147483647L;

        keySchedule2[(keyIndex + 3) % 4] = drift2;
        keySchedule1[(keyIndex + 3) % 4] = drift1;
    }

    private static long mix(long base, long mul, int shiftRT, int salt) {
        return (mul * (base ^ (base >> shiftRT)) + salt);
    }
}
