package com.selnenia.ddgmobilesdk;

import java.io.IOException;

/**
 * Basic file protection: the XEN format under the file's own name, without the ".xen" suffix.
 * Readers tell it from a plain file by the header magic (TransformedFileHeader.isBfp).
 */
class BfpFileOutputStream extends XenFileOutputStream {
    BfpFileOutputStream(String fileName, Class outStreamClass) throws IOException {
        super(fileName, outStreamClass, true, false);
    }
}
