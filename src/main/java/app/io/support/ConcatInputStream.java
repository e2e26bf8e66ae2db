/*
 * Reads a sequence of files as one continuous stream. It opens each File from the enumeration in
 * turn and closes it once it is exhausted. Only one file is open at a time, held in current, and
 * null there means every file has been consumed or the stream is closed.
 */
package app.io.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public final class ConcatInputStream extends InputStream {
    private InputStream current;
    private final Enumeration files;

    public ConcatInputStream(Enumeration files) throws IOException {
        this.files = files;
        // Opening the first file here means a missing first file makes the constructor throw.
        openNext();
    }

    final void openNext() throws IOException {
        if (current != null) {
            current.close();
        }
        // Elements must be File objects; anything else raises ClassCastException.
        current = files.hasMoreElements() ? new FileInputStream((File) files.nextElement()) : null;
    }

    @Override
    public final void close() throws IOException {
        super.close();
        if (current != null) {
            current.close();
            current = null;
        }
    }

    @Override
    public final int read() throws IOException {
        while (current != null) {
            int b = current.read();
            if (b != -1) return b;
            openNext();
        }
        return -1;
    }

    @Override
    public final int read(byte b[], int off, int len) throws IOException {
        // Exhaustion is checked before the argument checks, so a finished stream returns -1 even
        // for len 0 or bad arguments.
        if (current == null) {
            return -1;
        } else if (b == null){
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        do {
            int bytesRead = current.read(b, off, len);
            // A read that returns zero bytes is treated like end of file and moves on to the next
            // file.
            if (bytesRead > 0) return bytesRead;
            openNext();
        } while (current != null);
        return -1;
    }
}
