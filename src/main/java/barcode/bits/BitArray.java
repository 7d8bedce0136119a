/*
 * Implements a growable sequence of bits packed into 32-bit words. Bit i lives in word i/32 at
 * position i%32, counting from the least significant bit. Appends call ensureCapacity before
 * writing and then advance size. get reads bits back by the same index rule, and size alone marks
 * how many bits are valid.
 */
package barcode.bits;

import java.util.Arrays;

public final class BitArray implements Cloneable {
    /**
     * A shared zero-length array, so new empty instances allocate nothing until ensureCapacity
     * replaces it.
     */
    public static final int[] EMPTY = new int[0];
    public int[] bits;
    public int size;

    public BitArray() {
        this.size = 0;
        this.bits = BitArray.EMPTY;
    }

    // Leaves both fields unset for the caller to fill in.
    public BitArray(int ignored) {
    }

    public final void appendBit(boolean bit) {
        this.ensureCapacity(this.size + 1);
        if(bit) {
            int[] words = this.bits;
            int position = this.size;
            // Only 1 bits are written, because grown words start at zero and a 0 needs no store.
            words[position / 0x20] |= 1 << (position & 0x1F);
        }
        ++this.size;
    }

    /**
     * Appends the low numBits of value, most significant first. For example, value 5 with numBits
     * 3 appends 1, 0, 1.
     */
    public final void appendBits(int value, int numBits) {
        if(numBits >= 0 && numBits <= 0x20) {
            int position = this.size;
            this.ensureCapacity(position + numBits);
            for(int bit = numBits - 1; bit >= 0; --bit) {
                if((1 << bit & value) != 0) {
                    int[] words = this.bits;
                    int index = position / 0x20;
                    words[index] |= 1 << (position & 0x1F);
                }
                ++position;
            }
            this.size = position;
            return;
        }
        throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }

    public final void ensureCapacity(int required) {
        if(required > this.bits.length * 0x20) {
            // Adds roughly one third of slack. For example, required 40 gives ceil(40/0.75) = 54,
            // and (54+31)>>5 = 2 words, room for 64 bits.
            int[] grown = new int[((int)Math.ceil(((float)required) / 0.75f)) + 0x1F >> 5];
            System.arraycopy(this.bits, 0, grown, 0, this.bits.length);
            this.bits = grown;
        }
    }

    @Override
    public Object clone() {
        int[] bitsCopy = (int[])this.bits.clone();
        int sizeCopy = this.size;
        BitArray copy = new BitArray(0);
        copy.bits = bitsCopy;
        copy.size = sizeCopy;
        return copy;
    }

    public final boolean get(int index) {
        return (this.bits[index / 0x20] & 1 << (index & 0x1F)) != 0;
    }

    public final int getSizeInBytes() {
        // Rounds up to whole bytes; for example, 9 bits need (9+7)>>3 = 2 bytes.
        return this.size + 7 >> 3;
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof BitArray)) {
            return false;
        }
        return this.size != ((BitArray)other).size ? false : Arrays.equals(this.bits, ((BitArray)other).bits);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bits) + this.size * 0x1F;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(this.size + this.size / 8 + 1);
        for(int i = 0; i < this.size; ++i) {
            // A space precedes every group of eight bits, including the first, so 10 bits print as
            // " XXXXXXXX XX"-style groups.
            if((i & 7) == 0) {
                builder.append(' ');
            }
            builder.append((this.get(i) ? 'X' : '.'));
        }
        return builder.toString();
    }
}
