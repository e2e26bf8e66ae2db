/*
 * Tests that ConcatInputStream reads a sequence of files as one stream: an empty file in the
 * middle is skipped, a bulk read stops at the end of the current file rather than crossing into
 * the next, and reads after the last file return -1.
 */
package app.io.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class ConcatInputStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("US-ASCII"));
        return file;
    }

    @Test
    public void readsFilesAsOneStreamSkippingEmptyOnes() throws Exception {
        File a = file("a", "abc");
        File empty = file("empty", "");
        File b = file("b", "de");
        try (ConcatInputStream in = new ConcatInputStream(Collections.enumeration(Arrays.asList(a, empty, b)))) {
            assertEquals('a', in.read());
            byte[] rest = new byte[8];
            int n = in.read(rest, 0, 8);
            assertEquals("bc", new String(rest, 0, n, "US-ASCII"));
            n = in.read(rest, 0, 8);
            assertEquals("de", new String(rest, 0, n, "US-ASCII"));
            assertEquals(-1, in.read());
            // At the end even a null buffer gives -1 instead of an exception.
            assertEquals(-1, in.read(null, 0, 1));
        }
    }
}
