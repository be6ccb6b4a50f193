package com.calterex.mesh;

/**
 * Provides additional utility methods for converting data types to and from an array of bytes.
 */
final class ByteUtils {
    /**
     * Reads an int value from the given array.
     *
     * @param array     the data array containing the value to be read
     * @param offset    the offset in the <code>array</code> at which the value starts
     * @param length    the number of bytes relating to the value
     * @param byteOrder <code>true</code> to interpret the value as little-endian, else <code>false</code>
     * @return the int value
     */
    static int readInt(byte[] array, int offset, int length, boolean byteOrder) {
        // A length of 0 passes the check and yields 0 because the loop never runs. A length of 4
        // can set the sign bit of the result.
        if (length < 0 | length > 4) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }

        int value = 0x00;
        //MSB
        int shift = (length - 1) * 8;

        // Example: bytes {0x34, 0x12} with length 2 read as 0x1234 when true and 0x3412 when
        // false.
        if (byteOrder) {
            // Read the bytes in reverse order, starting from the last byte.
            for (int i = offset + length - 1; i >= offset; --i) {
                // The mask stops a negative byte from sign-extending over bits that are already
                // set.
                value |= (array[i] & 0xff) << shift;
                shift -= 8;
            }
        } else {
            for (int i = offset; i < (offset + length); ++i) {
                value |= (array[i] & 0xff) << shift;
                shift -= 8;
            }
        }
        return value;
    }


    /**
     * Reads a Long value from the given array.
     *
     * @param array    the array containing the value to be read
     * @param offset    the offset in the <code>array</code> at which the value starts
     * @param length    the number of bytes of the value
     * @param byteOrder <code>true</code> to interpret the value as little-endian, else <code>false</code>
     * @return the long value
     */
    static long readLong(byte[] array, int offset, int length, boolean byteOrder) {
        if (length > 8 | length < 0) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }
        long value = 0x00;
        int s = (length - 1) * 8;
        if (byteOrder) {
            for (int i = offset + length - 1; i >= offset; --i) {
                // Casting to long before shifting keeps shifts up to 56 from being taken mod 32.
                value |= ((long) array[i] & 0xffL) << s;
                s -= 8;
            }
        } else {
            for (int i = offset; i < (offset + length); ++i) {
                value |= ((long) array[i] & 0xffL) << s;
                s -= 8;
            }
        }

        return value;
    }

    /**
     * Writes a long data value into the array.
     *
     * @param data     the data value
     * @param buffer   the buffer to store the value
     * @param offset   the offset within the buffer at which the value will be stored
     * @param length   the number of bytes generated from the <code>data</code> to be stored
     * @param reversed <code>true</code> to store the value in reverse byte-order, else <code>false</code>
     */
    static void writeLong(long data, byte[] buffer, int offset, int length, boolean reversed) {
        if (length < 0 | length > 8) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 8");
        }

        if (reversed) {
            // Writes the least significant byte first. Example: 0x1234 with length 2 stores {0x34,
            // 0x12}, while false stores {0x12, 0x34}.
            int shift = 0;
            int j = 0;
            for (int i = length - 1; i >= 0; --i) {
                // Bytes of data above length are dropped without any error.
                buffer[j + offset] = (byte) ((0xffL << shift & data) >> shift);
                shift += 8;
                ++j;
            }
        } else {
            int shift = (length - 1) * 8;
            for (int i = 0; i < length; ++i) {
                buffer[i + offset] = (byte) ((0xffL << shift & data) >> shift);
                shift -= 8;
            }
        }
    }


    /**
     * Writes an int data value onto the array.
     *
     * @param data     the data value
     * @param buffer   the buffer to store the value
     * @param offset   the offset within the buffer at which the value will be stored
     * @param length   the number of bytes generated from the <code>data</code> to be stored
     * @param reversed <code>true</code> to store the value in reverse byte-order, else <code>false</code>
     */
    static void writeInt(int data, byte[] buffer, int offset, int length, boolean reversed) {
        if (length < 0 | length > 4) {
            throw new IndexOutOfBoundsException("Length must be between 0 and 4");
        }
        if (reversed) {
            int shift = 0;
            int j = 0;
            for (int i = length - 1; i >= 0; --i) {
                // At shift 24 the mask is negative and >> sign-extends, but the byte cast keeps
                // only the low 8 bits.
                buffer[j + offset] = (byte) ((0xff << shift & data) >> shift);
                shift += 8;
                ++j;
            }
        } else {
            int shift = (length - 1) * 8;
            for (int i = 0; i < length; ++i) {
                buffer[i + offset] = (byte) ((0xff << shift & data) >> shift);
                shift -= 8;
            }
        }
    }

    /**
     * Copies an array into another array at a given offset
     *
     * @param source        data buffer to copy data from
     * @param sourceOffset  start index in source buffer
     * @param destination   data buffer to copy data to
     * @param destOffset    start index in destination buffer
     * @param length        number of bytes to copy
     * @param reverse the source data is reversed in order into the destination array
     */
    static void copyBytes(byte[] source, int sourceOffset, byte[] destination, int destOffset, int length, boolean reverse) {
        if (reverse) {
            // copy in reverse order
            int j = sourceOffset + length - 1;
            for (int i = destOffset; i < destOffset + length; i++) {
                destination[i] = source[j];
                j--;
            }
        } else {
            // normal copy
            System.arraycopy(source, sourceOffset, destination, destOffset, length);
        }
    }

    /**
     *
     * Reverses the given array of bytes in-place.
     *
     * @param array the array to be reversed
     */
    static void reverse(byte[] array) {
        // A null array is ignored. Arrays of length 0 or 1 are left unchanged.
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }
}
