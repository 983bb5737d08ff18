/*
 * Turns bytes into lowercase hex text, two characters per byte, high nibble first.
 */
package net.beltatia.sofa;

public final class CommonEncoding {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CommonEncoding() {
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String hexEncode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps a negative byte's high nibble in 0..15: byte 0xff gives 15, so "ff".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
