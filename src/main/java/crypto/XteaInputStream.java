/*
 * Decrypts a stream of 8-byte blocks with a round function over two 32-bit halves. It uses four
 * int subkeys derived from the first two key ints and a salt. Buffering matches
 * ShortBlockInputStream: ensureBuffer reads and decrypts whole blocks, keeps one byte read ahead
 * to detect the final block, and trims that block's padding. When mode is 3, each decrypted block
 * is XORed with the IV, and the IV is then replaced by that block's ciphertext.
 */
package crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XteaInputStream extends FilterInputStream {
    /**
     * The double product is truncated to a short; decryptBlock multiplies it by a per-round
     * counter.
     */
    private static final short DELTA = ((short) ((Math.sqrt(5) - 1) * Math.pow(2, 15)));

    private byte block[];
    private byte previousBlock[];
    private byte iv[];

    private int rounds;
    private int key3, key2;
    private int key0, key1;

    private int mode;
    private int bufferLimit;
    private int bufferPos;

    private int peekedByte = Integer.MAX_VALUE;


    public XteaInputStream(InputStream in, int key[], int salt, byte iv[], int rounds, int mode) throws IOException {
        super(in);
        // Both equal 8, so the first read triggers loading a block.
        bufferLimit = bufferPos = 8;
        block = new byte[8];
        this.iv = new byte[8];
        previousBlock = new byte[8];

        // Clamped to 5 through 16, e.g. 3 becomes 5 and 20 becomes 16.
        this.rounds = Math.min(Math.max(rounds, 5), 16);

        this.mode = mode;
        // iv is read only when mode is 3, and then it must hold at least 8 bytes; in other modes
        // the argument is never touched.
        if (mode == 3) {
            System.arraycopy(iv, 0, this.iv, 0, 8);
        }

        // Only key[0] and key[1] are used; key[0] forms the high 32 bits.
        long keyLong = ((key[0] & 0xFFFFFFFFL) << 32) | (key[1] & 0xFFFFFFFFL);
        initKeys(keyLong, salt);
    }

    public int read() throws IOException {
        ensureBuffer();
        if (bufferPos >= bufferLimit) {
            return -1;
        }

        int value = block[bufferPos++];
        return (value & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            ensureBuffer();
            if (bufferPos >= bufferLimit) {
                return (i == off ? -1 : len - (off + len - i));
            }

            b[i] = block[bufferPos++];
        }

        return len;
    }

    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n) {
            if (read() == -1) {
                break;
            }
            i++;
        }

        return i;
    }

    public int available() throws IOException {
        ensureBuffer();
        return (bufferLimit - bufferPos);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void initKeys(long key, int salt) {
        // A zero salt takes a separate derivation from the 64-bit key alone; otherwise the salt is
        // mixed into key1 and key2.
        if (salt == 0) {
            initKeysFromLong(key);
        } else {
            key0 = (int) key;
            key1 = (int) ((int) key * salt);
            key2 = salt ^ (int) key;
            key3 = (int) (key >> 32);
        }
    }

    private void initKeysFromLong(long key) {
        key0 = (int) key;
        // key >> 3 is an arithmetic shift, so a negative key stays negative before the product's
        // high 32 bits are taken.
        key1 = (int) ((long) DELTA * (key >> 3L) >> 32);
        key2 = (int) (key >> 32);
        key3 = (int) ((key >> 3L) + DELTA);
    }

    private void decryptBlock() {
        if (mode == 3) {
            // The ciphertext is saved before the block is decrypted in place, because it becomes
            // the IV for the next block.
            System.arraycopy(block, 0, previousBlock, 0, block.length);
        }

        // The eight bytes are assembled big-endian into two ints; masking each shifted byte
        // discards the sign bits from byte promotion.
        int block0 = (block[0] << 24 & 0xFF000000) + (block[1] << 16 & 0xff0000) + (block[2] << 8 & 0xff00) + (block[3] & 0xff);
        int block1 = (block[4] << 24 & 0xFF000000) + (block[5] << 16 & 0xff0000) + (block[6] << 8 & 0xff00) + (block[7] & 0xff);
        // The multiplier counts down from rounds to 1, and each round updates block1 before
        // block0.
        for (int i = 0; i < rounds; i++) {
            block1 -= (block0 << 4) + key2 ^ block0 + (rounds-i) * DELTA ^ (block0 >>> 5) + key3;
            block0 -= (block1 << 4) + key0 ^ block1 + (rounds-i) * DELTA ^ (block1 >>> 5) + key1;
        }
        block[0] = (byte) (block0 >> 24);
        block[1] = (byte) (block0 >> 16);
        block[2] = (byte) (block0 >> 8);
        block[3] = (byte) block0;
        block[4] = (byte) (block1 >> 24);
        block[5] = (byte) (block1 >> 16);
        block[6] = (byte) (block1 >> 8);
        block[7] = (byte) block1;

        // XORs the IV and then replaces it with the saved ciphertext, which is the order the
        // chaining needs.
        if (mode == 3) {
            xorIv();
            System.arraycopy(previousBlock, 0, iv, 0, previousBlock.length);
        }
    }

    private void xorIv() {
        for (int i = 0; i < 8; i++) {
            block[i] ^= iv[i];
        }
    }

    /**
     * Follows the same steps as ShortBlockInputStream.ensureBuffer, but with a fixed block size of
     * 8.
     */
    private int ensureBuffer() throws IOException {
        if (peekedByte == Integer.MAX_VALUE) {
            peekedByte = in.read();
        }

        if (bufferPos == 8) {
            block[0] = (byte)peekedByte;
            if (peekedByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }

            int offset = 1, count;
            do {
                count = in.read(block, offset, 8 - offset);
                if (count <= 0) {
                    break;
                }

                offset += count;
            } while (offset < 8);

            if (offset < 8) {
                throw new IllegalStateException("unexpected block size");
            }

            decryptBlock();
            peekedByte = in.read();
            bufferPos = 0;

            if (peekedByte < 0) {
                // A pad byte of 8 gives bufferLimit 0, so the final block yields nothing; any
                // value above 8 throws.
                int padding = block[7] & 0xff;
                if (padding > 8) {
                    throw new IllegalStateException("unexpected padding");
                }
                bufferLimit = 8 - padding;
            } else {
                bufferLimit = 8;
            }
        }

        return bufferLimit;
    }
}
