/*
 * Reversibly masks a string by XOR-ing its UTF-8 bytes with one random byte and emitting hex, with
 * the mask's two hex digits wrapped around the payload.
 */
package com.lormebex.sdk.util;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class XorEncoder {

    public static String encode(String source) {

        // nextInt(240) + 16 gives 16 to 255, so Integer.toHexString always returns exactly two
        // digits and both charAt calls below are in range.
        int magic = new Random().nextInt(240) + 16;

        byte[] data = new byte[0];
        try {
            data = source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] result = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ magic);
        }

        String magicStr = Integer.toHexString(magic);

        // Puts the first mask digit in front and the second at the end: with mask 0x5a and input
        // "A" (0x41), 0x41 ^ 0x5a = 0x1b, giving "51ba".
        return magicStr.charAt(0) + toHexString(result) + magicStr.charAt(1);
    }

    /**
     * %02x prints every byte as two lowercase digits; negative bytes are formatted by their
     * unsigned bits, so -1 gives "ff".
     */
    public static String toHexString(byte[] data) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < data.length; i++)
            hexString.append(String.format("%02x", data[i]));
        return hexString.toString();
    }

}
