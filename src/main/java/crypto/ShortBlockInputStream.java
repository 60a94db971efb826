/*
 * Decrypts a stream read in fixed blocks of 4 to 8 bytes by XORing each block with bytes from an
 * evolving key schedule, then drops trailing padding from the last block. read, read(byte[]), skip
 * and available all go through ensureBuffer. ensureBuffer loads whole blocks and always holds one
 * byte read ahead, so it can tell when the current block is the final one. The constructor seeds
 * both schedules from its arguments after XORing them with blockIndex.
 */
package crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShortBlockInputStream extends FilterInputStream {
    private long keyScheduleB[];
    private long keyScheduleA[];

    private short keyIndex;
    private final int blockSize;

    private int bufferLimit;
    private byte buffer[];
    private int bufferPos;
    /**
     * Integer.MAX_VALUE means no read-ahead byte has been fetched yet; otherwise this holds the
     * source's next byte, or -1 at end of stream.
     */
    private int peekedByte = Integer.MAX_VALUE;


    public ShortBlockInputStream(InputStream in, int seedMSBits, int seedLSBits, short blockSize, int blockSalt, int blockIndex) throws IOException {
        super(in);
        this.blockSize = Math.min(Math.max(blockSize, 4), 8);
        this.buffer = new byte[this.blockSize];
        this.keyScheduleA = new long[4];
        this.keyScheduleB = new long[4];
        // Setting bufferPos equal to blockSize makes the first ensureBuffer call load a block.
        this.bufferPos = this.blockSize;
        this.bufferLimit = this.blockSize;

        seedMSBits ^= blockIndex;
        seedLSBits ^= blockIndex;
        blockSalt ^= blockIndex;

        // the clamped block size, not the raw parameter, feeds the key schedule
        keyScheduleA = KeyScheduleUtil.generateKeySchedule(seedMSBits, this.blockSize ^ blockIndex);
        keyScheduleB = KeyScheduleUtil.generateKeySchedule(seedLSBits, blockSalt);
    }

    public int read() throws IOException {
        ensureBuffer();
        if (this.bufferPos >= this.bufferLimit) {
            return -1;
        }

        int value = this.buffer[this.bufferPos++];
        return (value & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            ensureBuffer();
            if (this.bufferPos >= this.bufferLimit) {
                // Returns the count copied so far, e.g. off 0, len 10, data ends at i 6: 10 - (10
                // - 6) = 6; -1 only when nothing was copied.
                return (i == off ? -1 : len - (off + len - i));
            }

            b[i] = this.buffer[this.bufferPos++];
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
        return (this.bufferLimit - this.bufferPos);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void advanceBlock() {
        KeyScheduleUtil.advanceState(keyScheduleA, keyScheduleB, keyIndex);

        for (int i = 0; i < blockSize; i++) {
            // Byte i is XORed with bits 8i to 8i+7 of the current entry, lowest byte first.
            buffer[i] ^= ((keyScheduleA[keyIndex] >> (i << 3)) & 0xFF);
        }

        // keyIndex cycles 0 to 3, so successive blocks use successive schedule entries.
        keyIndex++;
        keyIndex %= 4;
    }

    private int ensureBuffer() throws IOException {
        if (peekedByte == Integer.MAX_VALUE) {
            peekedByte = in.read();
        }

        if (bufferPos == blockSize) {
            buffer[0] = (byte)peekedByte;
            if (peekedByte < 0) {
                throw new IllegalStateException("unexpected block size");
            }

            int offset = 1, count;
            do {
                // InputStream.read may return fewer bytes than asked, so this loops. Ending short
                // means the source length is not a whole number of blocks.
                count = in.read(buffer, offset, blockSize - offset);
                if (count <= 0) {
                    break;
                }

                offset += count;
            } while (offset < blockSize);

            if (offset < blockSize) {
                throw new IllegalStateException("unexpected block size");
            }

            advanceBlock();
            // The read-ahead byte tells whether this block is the last. If the source has ended,
            // the block's final byte is taken as the pad count.
            peekedByte = in.read();
            bufferPos = 0;

            if (peekedByte < 0) {
                int padding = buffer[blockSize - 1] & 0xff;
                if (padding > blockSize) {
                    throw new IllegalStateException("unexpected padding");
                }
                // With blockSize 8 and a final byte of 3, bufferLimit is 5, so only the first five
                // bytes are returned.
                bufferLimit = blockSize - padding;
            } else {
                bufferLimit = blockSize;
            }
        }

        return bufferLimit;
    }
}
