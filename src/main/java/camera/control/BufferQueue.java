/*
 * Keeps a first-in, first-out list of encoded media frames, each pairing a codec BufferInfo with
 * its own copy of the bytes that info points at. enqueue copies the given range out of the source
 * buffer and appends it, and poll removes and returns the oldest entry, or null when the list is
 * empty. The copy shares no memory with the source buffer.
 */
package camera.control;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BufferQueue {

    public class BufferEntry {

        public ByteBuffer buffer;
        public MediaCodec.BufferInfo info;

        /**
         * Copies the info's offset..offset + size, then sets offset to 0 in the caller's info,
         * which the entry keeps rather than copies. The limit call throws if that range exceeds
         * the buffer's capacity.
         */
        public BufferEntry(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            this.info = info;

            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.offset + info.size);

            this.buffer = copyBuffer(buffer);
            info.offset = 0;
        }

    }

    private List<BufferEntry> frames;

    public BufferQueue(int maxSize) {
        // maxSize only sets the initial capacity; the list grows past it.
        frames = new ArrayList<BufferEntry>(maxSize);
    }

    /**
     * Copies src's position..limit into a new buffer of the same kind, direct or heap, flipped to
     * read from 0, then sets src's position and limit back. For offset 4 and size 10, dst holds 10
     * bytes at 0..10 and src is left at 4..14.
     */
    private ByteBuffer copyBuffer(ByteBuffer src) {
        ByteBuffer dst;
        int size = src.position();
        int length = src.limit() - src.position();

        if (src.isDirect()) {
            dst = ByteBuffer.allocateDirect(length);
        } else {
            dst = ByteBuffer.allocate(length);
        }
        ((Buffer) dst).clear();
        dst.put(src);
        ((Buffer) dst).flip();

        ((Buffer) src).position(size);
        ((Buffer) src).limit(size + length);

        return dst;
    }

    public BufferEntry poll() {
        BufferEntry result = null;
        if (!frames.isEmpty()) {
            result = frames.get(0);
            frames.remove(0);
        } else {
            result = null;
        }
        return result;
    }

    public void enqueue(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        BufferEntry bufferData = new BufferEntry(buffer, info);
        frames.add(bufferData);
    }

}
