package com.media.player;

/**
 * Reads a byte array bit by bit, most significant bit first, as H.264/H.265 parameter sets and
 * audio headers are laid out. Reading past length throws ReadException.
 */
class BitReader {

    static class ReadException extends Exception {
        ReadException() {
            super("read past the end of data");
        }
    }

    private final byte[] data;

    private final int length;

    private int bitPosition;

    BitReader(byte[] data, int length) {
        this.data = data;
        this.length = Math.min(length, data.length);
    }

    static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    int readBit() throws ReadException {
        if (bitPosition >= length * 8) {
            throw new ReadException();
        }
        int bit = (data[bitPosition >> 3] >> (7 - (bitPosition & 7))) & 1;
        bitPosition++;
        return bit;
    }

    /**
     * Up to 32 bits, the first bit read being the most significant.
     */
    int readBits(int count) throws ReadException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 1) | readBit();
        }
        return value;
    }

    int readByte() throws ReadException {
        return readBits(8);
    }

    void skipBits(int count) throws ReadException {
        if (bitPosition + count > length * 8) {
            throw new ReadException();
        }
        bitPosition += count;
    }

    /**
     * Unsigned Exp-Golomb code: n leading zero bits, a one, then n bits; 1 is 0, 010 is 1, 011 is 2.
     */
    int readUe() throws ReadException {
        int leadingZeros = 0;
        while (readBit() == 0) {
            leadingZeros++;
            if (leadingZeros > 31) {
                throw new ReadException();
            }
        }
        return (int) ((1L << leadingZeros) - 1 + (readBits(leadingZeros) & 0xFFFFFFFFL));
    }

    /**
     * Signed Exp-Golomb code: code numbers 1, 2, 3, 4 map to 1, -1, 2, -2.
     */
    int readSe() throws ReadException {
        int codeNum = readUe();
        return ((codeNum & 1) == 1) ? (codeNum + 1) / 2 : -(codeNum / 2);
    }
}
