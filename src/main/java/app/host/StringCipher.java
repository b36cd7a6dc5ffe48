/*
 * Undoes character substitutions over the 62-character alphabet of capitals, digits and lower-case
 * letters. convert picks the scheme by mode: mode 1 shifts back by the checksum of textUtil.token
 * through a fixed table, mode 2 uses a permutation built from that checksum, mode 3 uses a
 * permutation built from the seed, and other modes go to ACEng. For modes 1 to 3 and unshuffle,
 * characters outside the tables pass through, so output length equals input length.
 */
package app.host;

import hk.com.torvoria.android.lib.ACEng;

import java.util.ArrayList;
import java.util.HashMap;

public final class StringCipher {
    /**
     * Mode 3 permutations, keyed by seed, so each seed's key is built once and reused.
     */
    public static final HashMap<Integer, String> keyCache = new HashMap<>();
    /**
     * Mode 2 permutation, built from the first non-empty token seen and reused afterwards, even if
     * the token changes.
     */
    public static String cachedKey = null;
    /** Key names that the session and config readers take up; no value is set here. */
    public static String key;
    public static String publicKey;

    // Decodes a string with the scheme selected by mode i; i2 is the seed for modes 3 and above
    public static String convert(TextUtil textUtil, String str, int i, int i2) {
        if (i != 1) {
            if (i != 2) {
                int i3 = 0;
                if (i != 3) {
                    if (i != 4) {
                        return ACEng.DUMS5(str, i2);
                    }
                    return ACEng.DUMS4(str, i2);
                }
                // Builds the key by placing the i-th alphabet character at a position taken from
                // the free positions at index seed modulo the count left. Example, seed 5:
                // position 5 gets A; among the 61 still free, index 5 is now position 6, which
                // gets B.
                if (!keyCache.containsKey(Integer.valueOf(i2))) {
                    char[] cArr = new char[62];
                    ArrayList arrayList = new ArrayList();
                    for (int i4 = 0; i4 < 62; i4++) {
                        arrayList.add(Integer.valueOf(i4));
                    }
                    for (int i5 = 0; i5 < 62; i5++) {
                        cArr[((Integer) arrayList.remove(i2 % arrayList.size())).intValue()] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(i5);
                    }
                    keyCache.put(Integer.valueOf(i2), String.valueOf(cArr));
                }
                String str3 = keyCache.get(Integer.valueOf(i2));
                char[] charArray = str.toCharArray();
                char[] cArr2 = new char[charArray.length];
                // Each character found in the key is replaced by the alphabet character at the
                // same index, reversing the permutation.
                while (i3 < charArray.length) {
                    char c2 = charArray[i3];
                    int indexOf = str3.indexOf(c2);
                    if (indexOf >= 0) {
                        c2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(indexOf);
                    }
                    cArr2[i3] = c2;
                    i3++;
                }
                return String.valueOf(cArr2);
            }
            String str4 = cachedKey;
            // Same construction as mode 3, seeded by the token checksum instead of a given seed.
            if (str4 == null && !textUtil.token.equals("")) {
                int checksum = checksum(textUtil.token);
                char[] cArr3 = new char[62];
                ArrayList arrayList2 = new ArrayList();
                for (int i6 = 0; i6 < 62; i6++) {
                    arrayList2.add(Integer.valueOf(i6));
                }
                for (int i7 = 0; i7 < 62; i7++) {
                    cArr3[((Integer) arrayList2.remove(checksum % arrayList2.size())).intValue()] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(i7);
                }
                cachedKey = String.valueOf(cArr3);
            }
            String str5 = cachedKey;
            char[] charArray2 = str.toCharArray();
            char[] cArr4 = new char[charArray2.length];
            for (int i8 = 0; i8 < charArray2.length; i8++) {
                char c3 = charArray2[i8];
                int indexOf2 = str5.indexOf(c3);
                if (indexOf2 >= 0) {
                    c3 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(indexOf2);
                }
                cArr4[i8] = c3;
            }
            return String.valueOf(cArr4);
        }
        // Mode 1 needs no cache; the checksum is recomputed from the token on every call.
        int checksum2 = checksum(textUtil.token);
        char[] charArray3 = str.toCharArray();
        char[] cArr5 = new char[charArray3.length];
        for (int i9 = 0; i9 < charArray3.length; i9++) {
            char c4 = charArray3[i9];
            int indexOf3 = "aZbYcXdWeVfUgT98765hSiRjQkPlOmNnMoLpKqJrIsHtG43210uFvEwDxCyBzA".indexOf(c4);
            if (indexOf3 >= 0) {
                // Shift back by the token checksum within the 62-character alphabet
                int i10 = 62 - (checksum2 - indexOf3) % 62;
                // Example: checksum 130 and table index 5 give 125 % 62 = 1, so 61, which is z.
                // Checksum 67 with index 5 gives 62 % 62 = 0, so 62, which wraps to 0, which is A.
                if (i10 == 62) {
                    i10 = 0;
                }
                c4 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".charAt(i10);
            }
            cArr5[i9] = c4;
        }
        return String.valueOf(cArr5);
    }

    /**
     * Maps each character through two fixed tables of equal length by shared index; characters
     * missing from the first table are kept.
     */
    public static String unshuffle(String str) {
        char[] charArray = str.toCharArray();
        char[] cArr = new char[charArray.length];
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            int indexOf = "YcXdWeVfUgT9OmNvEwDxPaZ765hSiRbl8jQk210uFCyBzAsHtG43nMoLpKqJrI".indexOf(c);
            if (indexOf >= 0) {
                c = "ABCDEdefghLMNOPQZ012FGyzVWXY56HIJKabc34RSTUrstuvwx789ijklmnopq".charAt(indexOf);
            }
            cArr[i] = c;
        }
        return String.valueOf(cArr);
    }

    /**
     * Sum of the character codes, so anagrams give the same value. Example: "AB" gives 65 + 66 =
     * 131.
     */
    public static int checksum(String str) {
        int i = 0;
        for (char c : str.toCharArray()) {
            i += (int) c;
        }
        return i;
    }
}
