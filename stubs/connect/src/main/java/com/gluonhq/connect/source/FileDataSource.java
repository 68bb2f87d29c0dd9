// Stand-in for the maker's data-connection library: a data source backed by a file.
package com.gluonhq.connect.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a file, or overwrites it (creating it when missing).
 */
public class FileDataSource implements IODataSource {

    private final File file;

    public FileDataSource(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file, false);
    }
}
