package com.selnenia.ddgmobilesdk;

import java.io.IOException;

class TransformedFileHeader {
    /**
     * Fixed header of ten 4-byte ints and one 8-byte long: 10 * 4 + 8 = 48 bytes, all
     * little-endian.
     */
    TransformedFileHeader(byte[] bLob) throws IOException {
        if (bLob.length < 48) {
            throw new IOException("Insufficient data");
        }
        magicC = setBitwiseOperation(bLob, 0, 4);
        magicX = setBitwiseOperation(bLob, 4, 8);
        majorVersion = setBitwiseOperation(bLob, 8, 12);
        minorVersion = setBitwiseOperation(bLob, 12, 16);
        length = setBitwiseOperation(bLob, 16, 20);
        fileLength = setBitwiseOperationLong(bLob, 20, 28);
        entUIDOffset = setBitwiseOperation(bLob, 28, 32);
        keyIDOffset = setBitwiseOperation(bLob, 32, 36);
        nameLength = setBitwiseOperation(bLob, 36, 40);
        paddedNameLength = setBitwiseOperation(bLob, 40, 44);
        nameOffset = setBitwiseOperation(bLob, 44, 48);
    }

    public static boolean isBfp(byte[] bLob) {
        if (bLob.length < 4) {
            return false;
        }
        // signature expected in the first four bytes
        return 0x466E6558 == setBitwiseOperation(bLob, 0, 4);
    }

    /**
     * The shift uses the absolute index, which still works because Java masks int shift distances
     * to 5 bits. Example: index 5 shifts by 40, taken as 8, so bytes 4..7 land at 0, 8, 16, 24.
     */
    private static int setBitwiseOperation(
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
    private static long setBitwiseOperationLong(byte[] bLob, int nStart,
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
