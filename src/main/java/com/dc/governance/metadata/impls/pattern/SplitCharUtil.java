/*
 * Turns a separator restriction into the bytes the split readers compare against.
 */
package com.dc.governance.metadata.impls.pattern;

public class SplitCharUtil {
    /**
     * "0x1c,0x0d" gives one byte per hex entry, "0x1c" gives a single byte, and any other text
     * such as "~###" gives its bytes in the platform default charset. The byte cast keeps only the
     * low 8 bits, and a null restriction throws NullPointerException.
     */
    public static byte[] splitCharToByte(String restriction) {
        byte[] split;
        byte[] tempb;
        split = restriction.getBytes();
        if (restriction.indexOf(",") != -1) {
            String[] splitarr = restriction.split(",");
            if (splitarr != null && splitarr.length > 0) {
                tempb = new byte[splitarr.length];
                int i = 0;
                for (String s : splitarr) {
                    if (s.startsWith("0x") || s.startsWith("0X")) {
                        s = s.substring(2, s.length());
                        tempb[i] = (byte) Integer.parseInt(s, 16);
                    }
                    i++;
                }
                split = tempb;
            }
        } else if (restriction.startsWith("0x") || restriction.startsWith("0X")) {
            tempb = new byte[1];
            restriction = restriction.substring(2, restriction.length());
            tempb[0] = (byte) Integer.parseInt(restriction, 16);
            split = tempb;
        }
        return split;
    }
}
