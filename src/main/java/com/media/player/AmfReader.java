/*
 * Provides static readers that check a value's bounds with need() and its type marker with
 * expect() before decoding it at a fixed offset, plus writers that append values at the output
 * buffer's position. skipValue lets a caller step over values it does not decode: it returns a
 * value's size, which the caller adds to its offset to reach the next value. Containers recurse
 * through readObjectKey and skipValue until the empty key. The writers encode text as UTF-8 and
 * emit the same layouts the readers accept.
 */
package com.media.player;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AMF0 values as RTMP commands and data messages carry them. Readers take absolute offsets and
 * never move the buffer's position; the offset points at a value's type marker, except for
 * readArrayLength and readObjectKey, which read the bare count and key. Strings come back one
 * char per byte, so their length() is their encoded size.
 */
class AmfReader {

    static class AmfParseException extends Exception {
        AmfParseException(String message) {
            super(message);
        }
    }

    static final int TYPE_NUMBER = 0;
    static final int TYPE_BOOLEAN = 1;
    static final int TYPE_STRING = 2;
    static final int TYPE_OBJECT = 3;
    static final int TYPE_NULL = 5;
    static final int TYPE_UNDEFINED = 6;
    static final int TYPE_REFERENCE = 7;
    static final int TYPE_ECMA_ARRAY = 8;
    static final int TYPE_OBJECT_END = 9;
    static final int TYPE_STRICT_ARRAY = 10;
    static final int TYPE_DATE = 11;
    static final int TYPE_LONG_STRING = 12;

    private static final Charset BYTES = Charset.forName("ISO-8859-1");

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Throws unless the bytes from offset up to offset + size lie within the buffer's limit, so
     * each reader calls it before any absolute get.
     */
    private static void need(ByteBuffer body, int offset, int size) throws AmfParseException {
        if (offset < 0 || offset + size > body.limit()) {
            throw new AmfParseException("AMF value past the end of the message at " + offset);
        }
    }

    /**
     * Reads the one-byte marker at offset; a mismatch becomes an AmfParseException naming both the
     * type found and the type expected.
     */
    private static void expect(ByteBuffer body, int offset, int type) throws AmfParseException {
        int found = readType(body, offset);
        if (found != type) {
            throw new AmfParseException("AMF type " + found + " where " + type + " expected at " + offset);
        }
    }

    private static String readBytes(ByteBuffer body, int offset, int size) throws AmfParseException {
        need(body, offset, size);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = body.get(offset + i);
        }
        return new String(bytes, BYTES);
    }

    static int readType(ByteBuffer body, int offset) throws AmfParseException {
        need(body, offset, 1);
        return body.get(offset) & 0xFF;
    }

    static double readNumber(ByteBuffer body, int offset) throws AmfParseException {
        expect(body, offset, TYPE_NUMBER);
        need(body, offset + 1, 8);
        return body.getDouble(offset + 1);
    }

    static boolean readBoolean(ByteBuffer body, int offset) throws AmfParseException {
        expect(body, offset, TYPE_BOOLEAN);
        need(body, offset + 1, 1);
        return body.get(offset + 1) != 0;
    }

    static String readString(ByteBuffer body, int offset) throws AmfParseException {
        expect(body, offset, TYPE_STRING);
        need(body, offset + 1, 2);
        // The 16-bit length is read unsigned, so bytes 0x00 0x05 give 5 and the text starts three
        // bytes in, after the marker and the length.
        return readBytes(body, offset + 3, body.getShort(offset + 1) & 0xFFFF);
    }

    /**
     * No type marker precedes the count, so offset points straight at the four bytes.
     */
    static int readArrayLength(ByteBuffer body, int offset) throws AmfParseException {
        need(body, offset, 4);
        return body.getInt(offset);
    }

    /**
     * Returns null at the empty key that ends an object or ECMA array.
     */
    static String readObjectKey(ByteBuffer body, int offset) throws AmfParseException {
        need(body, offset, 2);
        int size = body.getShort(offset) & 0xFFFF;
        if (size == 0) {
            return null;
        }
        return readBytes(body, offset + 2, size);
    }

    /**
     * Returns the encoded size of the value at offset, nested objects and arrays included. depth
     * counts the enclosing containers; the last argument is not used.
     */
    static int skipValue(ByteBuffer body, int offset, int depth, int unused) throws AmfParseException {
        int type = readType(body, offset);
        switch (type) {
            case TYPE_NUMBER:
                // A marker byte plus an 8-byte double.
                need(body, offset, 9);
                return 9;
            case TYPE_BOOLEAN:
                need(body, offset, 2);
                return 2;
            case TYPE_STRING:
                need(body, offset + 1, 2);
                // The marker plus a 2-byte length plus that many bytes; the text itself is not
                // bounds-checked here.
                return 3 + (body.getShort(offset + 1) & 0xFFFF);
            case TYPE_LONG_STRING:
                need(body, offset + 1, 4);
                // Long strings carry a signed 32-bit length after the marker, giving 1 + 4 +
                // length.
                return 5 + body.getInt(offset + 1);
            case TYPE_NULL:
            case TYPE_UNDEFINED:
                return 1;
            case TYPE_REFERENCE:
                // The marker plus a 2-byte reference index.
                return 3;
            case TYPE_DATE:
                // The marker, an 8-byte double and a 2-byte time zone.
                need(body, offset, 11);
                return 11;
            case TYPE_OBJECT:
            case TYPE_ECMA_ARRAY: {
                // An ECMA array has a 4-byte count after its marker, which is skipped; its keys
                // then follow exactly as in an object.
                int pos = offset + ((type == TYPE_ECMA_ARRAY) ? 5 : 1);
                String key;
                while ((key = readObjectKey(body, pos)) != null) {
                    pos += 2 + key.length();
                    pos += skipValue(body, pos, depth + 1, unused);
                }
                // The empty key is two zero bytes, so the end marker sits two bytes past pos.
                expect(body, pos + 2, TYPE_OBJECT_END);
                // Example: an object holding key "a" with a number, at offset 0, gives pos 1, then
                // 4 after the key and 13 after the value; the size returned is 13 + 3 = 16.
                return pos + 3 - offset;
            }
            case TYPE_STRICT_ARRAY: {
                // A strict array has a count and then that many bare values, with no keys and no
                // end marker.
                int count = readArrayLength(body, offset + 1);
                int pos = offset + 5;
                for (int i = 0; i < count; i++) {
                    pos += skipValue(body, pos, depth + 1, unused);
                }
                return pos - offset;
            }
            default:
                throw new AmfParseException("unsupported AMF type " + type + " at " + offset);
        }
    }

    static void writeString(ByteBuffer out, String value) {
        byte[] bytes = value.getBytes(UTF8);
        out.put((byte) TYPE_STRING);
        // The length written is the UTF-8 byte count, not value.length(); it is cast to a 16-bit
        // field.
        out.putShort((short) bytes.length);
        out.put(bytes);
    }

    static void writeNumber(ByteBuffer out, double value) {
        out.put((byte) TYPE_NUMBER);
        out.putDouble(value);
    }

    /**
     * The byte is written as given, and readBoolean treats any nonzero byte as true.
     */
    static void writeBoolean(ByteBuffer out, byte value) {
        out.put((byte) TYPE_BOOLEAN);
        out.put(value);
    }

    static void writeNull(ByteBuffer out) {
        out.put((byte) TYPE_NULL);
    }

    static void writeObjectStart(ByteBuffer out) {
        out.put((byte) TYPE_OBJECT);
    }

    static void writeKey(ByteBuffer out, String key) {
        byte[] bytes = key.getBytes(UTF8);
        out.putShort((short) bytes.length);
        out.put(bytes);
    }

    /**
     * An empty key followed by the end marker, which readObjectKey reports as null and skipValue
     * then expects.
     */
    static void writeObjectEnd(ByteBuffer out) {
        out.put((byte) 0);
        out.put((byte) 0);
        out.put((byte) TYPE_OBJECT_END);
    }
}
