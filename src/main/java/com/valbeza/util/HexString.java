package com.valbeza.util;

import java.io.ByteArrayOutputStream;

public class HexString {

    static final char[] HexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Returns the hexadecimal equivalent of the byte array.
     *
     * @param b the byte array to convert.
     * @return a string containing hexadecimal equivalents of the
     *     byte array.
     */
    public static String bytesToHex(byte[] b) {
        return bytesToHex(b, b.length);
    }

    /**
     * Returns the hexadecimal equivalent of the byte array.
     *
     * @param b the byte array to convert.
     * @param length the number of bytes to convert.
     * @return a string containing hexadecimal equivalents of the
     *     byte array.
     */
    public static String bytesToHex(byte[] b, int length) {

        StringBuffer hex = new StringBuffer();
        // Declared outside the loop so the failing index can be reported if length exceeds
        // b.length.
        int i=0;

        try {
            for(i=0; i<length; i++) {
                hex.append(byteToHex(b[i]));
            }
        }
        catch(ArrayIndexOutOfBoundsException aioobe) {
            System.out.println("i = "+i+", length is "+length);
            aioobe.printStackTrace();
        }
        // A length past the end of the array gives only the bytes converted before it.
        return new String(hex.toString());
    }

    /**
     * Returns a string containing the hexadecimal equivalent of <b>b</b>.
     */
    public static String byteToHex(byte b) {

        char hexChar[] = new char[2];
        int  high, low;

        // The mask keeps negative bytes within 0 to 255 before splitting; 0xAF gives high 10 and
        // low 15, producing "AF".
        high = (b & 0xf0)/16;
        low = (b & 0x0f);
        hexChar[0] = HexDigits[high];
        hexChar[1] = HexDigits[low];

        return new String(hexChar);

    }

    /**
     * Returns a byte array for the specified hexadecimal string.
     *
     * @param s the hexadecimal string.
     * @return a byte array of the equivalent bytes.
     */
    public static byte[] hexToBytes(String s) {

        final int length = 2;
        String charString;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i=0;

        try {
            // Reads the string two characters at a time; an odd trailing character is padded by
            // hexToByte, so "A" gives 0xA0.
            for(i=0; i<s.length(); i+=2) {
                charString = s.substring(i, Math.min(i+length, s.length()));
                baos.write(hexToByte(charString));
            }
        }
        catch(ArrayIndexOutOfBoundsException aioobe) {
            System.out.println("i = "+i+", length is "+s.length());
            aioobe.printStackTrace();
        }
        return baos.toByteArray();
    }

    /**
     * Returns a byte for the specified hexadecimal character combination.
     */
    public static byte hexToByte(String s) {
        String basis = "0123456789ABCDEF";
        String upperCase = s.toUpperCase();
        int  high, low;

        try {
            // A missing character counts as 0, so "A" gives 0xA0.
            high = basis.indexOf(upperCase.charAt(0));
        }
        catch(StringIndexOutOfBoundsException siooe) {
            high=0;
        }
        try {
            low = basis.indexOf(upperCase.charAt(1));
        }
        catch(StringIndexOutOfBoundsException siooe) {
            low=0;
        }

        // Values above 127 wrap to negative bytes, so "FF" gives -1.
        return (byte)((high * 16) + low);

    }

    /**
     * Returns a character for the specified hexadecimal character combination.
     */
    public static String hexToCharString(String s) {

        byte b = hexToByte(s);
        // Masked so that bytes above 0x7F become chars in the range 0x80 to 0xFF.
        char c = (char)(b & 0xFF);
        String cString = new String();
        cString = String.valueOf(c);

        return cString;

    }
}
