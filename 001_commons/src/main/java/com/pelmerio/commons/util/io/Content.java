/*
 * Describes closeable content with a MIME type and a length, readable through a new input stream
 * or by copying it to an output stream.
 */
package com.pelmerio.commons.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic API for handling of multi-purpose content.
 */
public interface Content extends Closeable {
    String getMimeType()    throws IOException;
    long getLength()        throws IOException;
    InputStream createInputStream() throws IOException;
    void copyTo(OutputStream outStream) throws IOException;
}
