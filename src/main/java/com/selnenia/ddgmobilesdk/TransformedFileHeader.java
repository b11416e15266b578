/*
 * Parses the fixed 48-byte header at the start of a transformed file into int and long fields, and
 * checks a file's first four bytes for a signature.
 */
package com.selnenia.ddgmobilesdk;

import java.io.IOException;

class TransformedFileHeader {
    /**
     * Throws IOException for fewer than 48 bytes; otherwise reads ten four-byte ints and the
     * eight-byte fileLength at bytes 20 to 27, all from fixed offsets.
     */
    TransformedFileHeader(byte[] bLob) throws IOException {
        if (bLob.length < 48) {
            throw new IOException("Insufficient data");
        }
        magicC = readIntLE(bLob, 0, 4);
        magicX = readIntLE(bLob, 4, 8);
        majorVersion = readIntLE(bLob, 8, 12);
        minorVersion = readIntLE(bLob, 12, 16);
        length = readIntLE(bLob, 16, 20);
        fileLength = readLongLE(bLob, 20, 28);
        entUIDOffset = readIntLE(bLob, 28, 32);
        keyIDOffset = readIntLE(bLob, 32, 36);
        nameLength = readIntLE(bLob, 36, 40);
        paddedNameLength = readIntLE(bLob, 40, 44);
        nameOffset = readIntLE(bLob, 44, 48);
    }

    /**
     * False for fewer than four bytes; otherwise true only when bytes 0 to 3 read as the expected
     * constant.
     */
    public static boolean isBfp(byte[] bLob) {
        if (bLob.length < 4) {
            return false;
        }
        // signature expected in the first four bytes
        return 0x466E6558 == readIntLE(bLob, 0, 4);
    }

    /**
     * Adds each byte, masked to 0..255, shifted left by eight times its index in the array. From
     * start 0, the bytes 0x01 0x02 0x00 0x00 give 0x0201.
     */
    private static int readIntLE(
            byte[] bLob,
            int nStart,
            int nEnd) {

        int nReturn = 0;
        int nLoopIndex;
        for (nLoopIndex = nStart; nLoopIndex < nEnd; nLoopIndex++) {
            nReturn += ((bLob[nLoopIndex] & 0xff) << (nLoopIndex * 8));
        }
        return nReturn;
    }

    /**
     * Reads bytes 20..27 little-endian, shifting by the index relative to nStart.
     */
    private static long readLongLE(byte[] bLob, int nStart,
            int nEnd) {
        long nReturn = 0;
        int nLoopIndex;
        for (nLoopIndex = nStart; nLoopIndex < nEnd; nLoopIndex++) {
            nReturn |= ((long) (bLob[nLoopIndex] & 0xff)) << ((nLoopIndex - nStart) * 8);
        }
        return nReturn;
    }

    int magicC, magicX, majorVersion, minorVersion, length;

    long fileLength;

    int entUIDOffset, keyIDOffset, nameLength, paddedNameLength, nameOffset;
}
