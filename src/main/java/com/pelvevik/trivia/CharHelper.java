package com.pelvevik.trivia;

public class CharHelper {
    //Convert a Unicode code point to a string
    public static String codePointToString(int unicode) {
        // Code points above U+FFFF become a surrogate pair, so 0x1F600 gives a string of length 2;
        // an invalid code point throws IllegalArgumentException.
        char[] charCodes = Character.toChars(unicode);
        return new String(charCodes);
    }
}
