package com.cydenex.datastore.representation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.restlet.representation.Representation;
import org.restlet.representation.StreamRepresentation;

/**
 * A copy of a request body that can be read any number of times. The body is read at once, into
 * a temporary file in the given directory, or into memory when no directory is given. The file
 * is deleted on {@link #release()}.
 */
public class BufferedRepresentation extends StreamRepresentation {

    private byte[] content;
    private File file;
    private final Representation source;

    /**
     * @param source The body to buffer; null or an unavailable body gives an empty buffer
     * @param repo The directory of the temporary file, or null to buffer in memory
     * @throws IOException If the body cannot be read or the file written
     */
    public BufferedRepresentation(Representation source, File repo) throws IOException {
        super(source == null ? null : source.getMediaType());
        this.source = source;
        if (source != null) {
            setCharacterSet(source.getCharacterSet());
            setEncodings(source.getEncodings());
            setLanguages(source.getLanguages());
        }
        // An unavailable body is treated as empty, and its stream is never opened.
        InputStream in = (source == null || !source.isAvailable()) ? null : source.getStream();
        try {
            if (repo != null) {
                // The file is created even for an empty body, which then has size 0.
                file = File.createTempFile("body", ".tmp", repo);
                OutputStream out = new FileOutputStream(file);
                try {
                    if (in != null) {
                        IOUtils.copy(in, out);
                    }
                } finally {
                    // The stream is closed before the length is read, so the size counts every
                    // written byte.
                    out.close();
                }
                setSize(file.length());
            } else {
                content = in == null ? new byte[0] : IOUtils.toByteArray(in);
                setSize(content.length);
            }
        } finally {
            // The source stream is closed on every path. A null stream is ignored.
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public InputStream getStream() throws IOException {
        // Each call opens a new stream, which the caller must close. After release, a file-backed
        // copy reads as empty, while an in-memory copy keeps its bytes.
        return file != null ? new FileInputStream(file) : new ByteArrayInputStream(content);
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        InputStream in = getStream();
        try {
            IOUtils.copy(in, outputStream);
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the temporary file and releases the original body.
     */
    @Override
    public void release() {
        if (file != null) {
            file.delete();
            file = null;
            content = new byte[0];
        }
        if (source != null) {
            // The source body is released along with the copy.
            source.release();
        }
        super.release();
    }
}
