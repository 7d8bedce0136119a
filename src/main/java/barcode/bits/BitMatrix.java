/*
 * Holds a two-dimensional bit grid stored row-major in 32-bit words. Each row takes rowSize words,
 * and cell (x, y) sits in word y·rowSize + x/32 at bit x%32. The class defines no constructor of
 * its own, so the fields are assigned directly, as clone does. get reads cells, setRegion turns
 * rectangles on, and toString draws the grid.
 */
package barcode.bits;

import java.util.Arrays;

public final class BitMatrix implements Cloneable {
    public int[] bits;
    public int height;
    public int rowSize;
    public int width;

    public final boolean get(int x, int y) {
        // For example, x=37, y=2 with rowSize 2 reads word 1 + 4 = 5, bit 5.
        return (this.bits[x / 0x20 + y * this.rowSize] >>> (x & 0x1F) & 1) != 0;
    }

    /**
     * Turns on every cell in columns left to left+regionWidth-1 and rows top to
     * top+regionHeight-1. It never clears bits. Arguments are checked in order: non-negative
     * origin, positive size, then fit.
     */
    public final void setRegion(int left, int top, int regionWidth, int regionHeight) {
        if(top >= 0 && left >= 0) {
            if(regionHeight < 1 || regionWidth < 1) {
                throw new IllegalArgumentException("Height and width must be at least 1");
            }
            int right = regionWidth + left;
            int bottom = regionHeight + top;
            // right and bottom are exclusive, so a region ending exactly at width or height is
            // accepted.
            if(bottom <= this.height && right <= this.width) {
                while(top < bottom) {
                    int rowOffset = this.rowSize * top;
                    int x = left;
                    while(x < right) {
                        int[] words = this.bits;
                        int index = x / 0x20 + rowOffset;
                        words[index] |= 1 << (x & 0x1F);
                        ++x;
                    }
                    ++top;
                }
                return;
            }
            throw new IllegalArgumentException("The region must fit inside the matrix");
        }
        throw new IllegalArgumentException("Left and top must be nonnegative");
    }

    @Override
    public Object clone() {
        int[] bitsCopy = (int[])this.bits.clone();
        BitMatrix copy = new BitMatrix();
        copy.width = this.width;
        copy.height = this.height;
        copy.rowSize = this.rowSize;
        copy.bits = bitsCopy;
        return copy;
    }

    @Override
    public final boolean equals(Object other) {
        if(!(other instanceof BitMatrix)) {
            return false;
        }
        return this.width != ((BitMatrix)other).width || this.height != ((BitMatrix)other).height || this.rowSize != ((BitMatrix)other).rowSize ? false : Arrays.equals(this.bits, ((BitMatrix)other).bits);
    }

    @Override
    public final int hashCode() {
        return (((this.width * 0x1F + this.width) * 0x1F + this.height) * 0x1F + this.rowSize) * 0x1F + Arrays.hashCode(this.bits);
    }

    @Override
    public final String toString() {
        // Each cell prints as two characters and each row ends with a newline, so this capacity is
        // only an initial estimate.
        StringBuilder builder = new StringBuilder((this.width + 1) * this.height);
        for(int y = 0; y < this.height; ++y) {
            for(int x = 0; x < this.width; ++x) {
                builder.append((this.get(x, y) ? "X " : "  "));
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
