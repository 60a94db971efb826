/*
 * Tests XteaInputStream and ShortBlockInputStream against reference encryptors written here. Text
 * is padded and encrypted with the same key, salt and IV the stream receives, then read back and
 * compared. Other tests cover partial reads, skip and available at the end of the data. They also
 * check that truncated ciphertext or an oversized padding count raises IllegalStateException with
 * a fixed message.
 */
package crypto;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class CryptoStreamsTest {
    private static final short DELTA = (short) ((Math.sqrt(5) - 1) * Math.pow(2, 15));
    private static final int[] KEY = {0x01234567, 0x89abcdef};
    private static final byte[] IV = {8, 7, 6, 5, 4, 3, 2, 1};
    private static final byte[] TEXT = "Ticket 42, platform 7, coach C, seat 12".getBytes(US_ASCII);

    /** Last byte of the last block counts the padding bytes, 1 to size. */
    private static byte[] pad(byte[] text, int size) {
        // At least one byte is always added: 39-byte TEXT with size 8 gives n = 8 - 7 = 1, and a
        // length already a multiple of size gets a whole block of value size.
        int n = size - text.length % size;
        byte[] padded = Arrays.copyOf(text, text.length + n);
        Arrays.fill(padded, text.length, padded.length, (byte) n);
        return padded;
    }

    /** TEA-style encryption of 8-byte blocks, chained with the IV in mode 3. */
    private static byte[] xtea(byte[] plain, int salt, int rounds, int mode) {
        // Joins the key words with KEY[0] high; the masks stop the sign extension of KEY[1] from
        // overwriting the high half.
        long key = (KEY[0] & 0xFFFFFFFFL) << 32 | (KEY[1] & 0xFFFFFFFFL);
        // Salt 0 derives the round keys from shifts of the key and DELTA, while any other salt is
        // mixed into them. They must match what XteaInputStream builds for decryption to succeed.
        int[] k = salt == 0
                ? new int[] {(int) key, (int) ((long) DELTA * (key >> 3) >> 32), (int) (key >> 32), (int) ((key >> 3) + DELTA)}
                : new int[] {(int) key, (int) key * salt, salt ^ (int) key, (int) (key >> 32)};
        byte[] out = plain.clone();
        byte[] chain = IV.clone();
        ByteBuffer words = ByteBuffer.wrap(out);
        for (int at = 0; at < out.length; at += 8) {
            // Mode 3 XORs each plain block with the previous cipher block, the IV first, before
            // encrypting; mode 0 encrypts blocks independently.
            for (int i = 0; mode == 3 && i < 8; i++) {
                out[at + i] ^= chain[i];
            }
            int v0 = words.getInt(at), v1 = words.getInt(at + 4);
            for (int r = 1; r <= rounds; r++) {
                // Since + binds tighter than ^, each half computes ((v << 4) + key) ^ (v + r *
                // DELTA) ^ ((v >>> 5) + key).
                v0 += (v1 << 4) + k[0] ^ v1 + r * DELTA ^ (v1 >>> 5) + k[1];
                v1 += (v0 << 4) + k[2] ^ v0 + r * DELTA ^ (v0 >>> 5) + k[3];
            }
            words.putInt(at, v0).putInt(at + 4, v1);
            // The cipher block becomes the chain value for the next block; mode 0 copies it but
            // never uses it.
            System.arraycopy(out, at, chain, 0, 8);
        }
        return out;
    }

    private static InputStream xteaStream(byte[] cipher, int salt, int mode) throws Exception {
        return new XteaInputStream(new ByteArrayInputStream(cipher), KEY, salt, IV, 40, mode);
    }

    /** XORs each block with the key stream of KeyScheduleUtil, as seeded by the stream. */
    private static byte[] shortBlock(byte[] plain, int size, int salt, int index) {
        // Seeds come from each key word XORed with the block size or salt and with index, so these
        // must equal the stream's arguments (99 and 3 in shortBlockStream).
        long[] a = KeyScheduleUtil.generateKeySchedule(KEY[0] ^ index, size ^ index);
        long[] b = KeyScheduleUtil.generateKeySchedule(KEY[1] ^ index, salt ^ index);
        byte[] out = plain.clone();
        // k cycles 0 to 3. After advanceState, block n uses a[n % 4], with byte i taking bits 8i
        // upward, lowest byte first.
        for (int at = 0, k = 0; at < out.length; at += size, k = (k + 1) % 4) {
            KeyScheduleUtil.advanceState(a, b, k);
            for (int i = 0; i < size; i++) {
                out[at + i] ^= a[k] >> (i << 3);
            }
        }
        return out;
    }

    private static InputStream shortBlockStream(byte[] cipher, int size) throws Exception {
        return new ShortBlockInputStream(new ByteArrayInputStream(cipher), KEY[0], KEY[1], (short) size, 99, 3);
    }

    @Test
    public void xteaDecryptsInEachModeWithAndWithoutSalt() throws Exception {
        for (int mode : new int[] {3, 0}) {
            for (int salt : new int[] {0, 0x5eed}) {
                byte[] cipher = xtea(pad(TEXT, 8), salt, 16, mode);
                assertArrayEquals("mode " + mode + ", salt " + salt, TEXT, xteaStream(cipher, salt, mode).readAllBytes());
            }
        }
    }

    @Test
    public void shortBlockDecrypts() throws Exception {
        assertArrayEquals(TEXT, shortBlockStream(shortBlock(pad(TEXT, 6), 6, 99, 3), 6).readAllBytes());
    }

    @Test
    public void readSkipAndAvailableStopAtTheEndOfTheData() throws Exception {
        // Ten digits pad to 16 bytes: one full block plus two data bytes in the second block.
        InputStream in = xteaStream(xtea(pad("0123456789".getBytes(US_ASCII), 8), 0, 16, 0), 0, 0);
        byte[] b = new byte[8];
        // Reads 0123, skips 45, then reads 67 from the first block and 89 across the block
        // boundary.
        assertEquals(4, in.read(b, 0, 4));
        assertEquals(2, in.skip(2));
        assertEquals(4, in.read(b, 4, 4));
        assertArrayEquals("01236789".getBytes(US_ASCII), b);
        // The six padding bytes are never exposed, so once the data is consumed, available, skip
        // and read all report the end.
        assertEquals(0, in.available());
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read(b, 0, 1));
        assertEquals(-1, in.read());
    }

    @Test
    public void partialBlocksAndOversizedPaddingAreRejected() {
        byte[] xteaCipher = xtea(pad(TEXT, 8), 0, 16, 0);
        byte[] shortCipher = shortBlock(pad(TEXT, 4), 4, 99, 3);
        // The last byte 9 claims more padding than an 8-byte block holds; the 4-byte tail 5, 6, 7,
        // 9 does the same for size 4.
        byte[] badPadding = {1, 2, 3, 4, 5, 6, 7, 9};
        assertRejected("unexpected block size", () -> xteaStream(Arrays.copyOf(xteaCipher, xteaCipher.length - 1), 0, 0));
        assertRejected("unexpected block size", () -> shortBlockStream(Arrays.copyOf(shortCipher, shortCipher.length - 1), 4));
        assertRejected("unexpected padding", () -> xteaStream(xtea(badPadding, 0, 16, 0), 0, 0));
        assertRejected("unexpected padding", () -> shortBlockStream(shortBlock(Arrays.copyOfRange(badPadding, 4, 8), 4, 99, 3), 4));
    }

    private interface Opener {
        InputStream open() throws Exception;
    }

    private static void assertRejected(String message, Opener opener) {
        // readAllBytes sits inside the lambda so the error counts whether it comes from opening or
        // reading; the message must match exactly.
        assertEquals(message, assertThrows(IllegalStateException.class, () -> opener.open().readAllBytes()).getMessage());
    }
}
