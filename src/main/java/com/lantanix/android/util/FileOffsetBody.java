package com.lantanix.android.util;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Multipart file body that sends the file from a byte offset on, so an interrupted upload can
 * resume where the server stopped receiving.
 */
public class FileOffsetBody extends FileBody {
    private final long offset;
    private final int bufferSize;

    public FileOffsetBody(File file, ContentType contentType, String filename, long offset, int bufferSize) {
        super(file, contentType, filename);
        this.offset = offset;
        this.bufferSize = bufferSize;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream in = new FileInputStream(getFile());
        long skipped = 0;
        while (skipped < offset) {
            long n = in.skip(offset - skipped);
            if (n <= 0) {
                in.close();
                throw new IOException("Cannot skip to offset " + offset + " of " + getFile());
            }
            skipped += n;
        }
        return in;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        InputStream in = getInputStream();
        try {
            byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public long getContentLength() {
        return getFile().length() - offset;
    }
}
