// Shim for pdfbox-android: the SDK names this public class of its 1.8 line; the served 2.0 line
// keeps the encoder package-private behind its ASCII85Decode filter. This hands the bytes on to
// that filter when the stream is closed.
package com.tom_roush.pdfbox.io;

import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.filter.FilterFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ASCII85OutputStream extends OutputStream {
    private final OutputStream mOut;
    private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
    private boolean mClosed;

    public ASCII85OutputStream(OutputStream out) {
        mOut = out;
    }

    @Override
    public void write(int b) throws IOException {
        mData.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mData.write(b, off, len);
    }

    /**
     * Encodes everything written (ending with the "~>" terminator) into the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        mClosed = true;
        FilterFactory.INSTANCE.getFilter(COSName.ASCII85_DECODE)
                .encode(new ByteArrayInputStream(mData.toByteArray()), mOut, new COSDictionary(), 0);
        mOut.flush();
    }
}
