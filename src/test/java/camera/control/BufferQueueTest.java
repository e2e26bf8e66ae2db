/*
 * Checks that BufferQueue returns samples oldest first as independent copies holding only the
 * sample bytes, and returns null once it is empty.
 */
package camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class BufferQueueTest {
    private static MediaCodec.BufferInfo info(int offset, int size, long time) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, time, 0);
        return info;
    }

    @Test
    public void entriesComeOutOldestFirstAsCopies() {
        // Three entries go into a queue built with 2, and all three come out.
        BufferQueue queue = new BufferQueue(2);
        ByteBuffer first = ByteBuffer.allocateDirect(6).put(new byte[]{1, 2, 3, 4, 5, 6});
        queue.enqueue(first, info(2, 3, 10));
        queue.enqueue(ByteBuffer.wrap(new byte[]{9, 8}), info(0, 2, 20));
        queue.enqueue(ByteBuffer.wrap(new byte[]{7}), info(0, 1, 30));
        // Changing the source after enqueueing must not show up in the entry, which proves the
        // entry is a copy.
        first.put(2, (byte) 0);

        BufferQueue.BufferEntry entry = queue.poll();
        assertEquals(10, entry.info.presentationTimeUs);
        // The copy starts at the sample, so its offset is 0 and its three bytes are 3, 4 and 5.
        assertEquals(0, entry.info.offset);
        assertTrue(entry.buffer.isDirect());
        assertEquals(3, entry.buffer.remaining());
        assertEquals(3, entry.buffer.get(0));   // the sample starts at its offset
        assertEquals(5, entry.buffer.get(2));
        assertEquals(20, queue.poll().info.presentationTimeUs);
        assertEquals(30, queue.poll().info.presentationTimeUs);
        assertNull(queue.poll());
    }
}
