// Stand-in for the maker's data-connection library: a source that can be read and written.
package com.gluonhq.connect.source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data source read through an input stream and written through an output stream.
 */
public interface IODataSource {

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
