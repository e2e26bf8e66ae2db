/*
 * Records H.264 video fed through an input Surface, together with already-encoded audio, into one
 * MP4 file. The constructor starts an AVC encoder, exposes its Surface through getInputSurface and
 * opens a MediaMuxer. drainEncoder pulls encoded output; on the first format change it adds the
 * tracks and starts the muxer, then writes video with the first frame moved to time zero.
 * writeAudioSample writes audio stamped from a running offset, or in sync mode queues it until the
 * first video frame. releaseEncoder finishes or deletes the file, and it, each writeAudioSample
 * return and the codec-error paths release one drainSemaphore permit, which
 * VideoRecordingThread.writeAudio waits for.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.Toast;

import com.evlenex.vhscommon.VhsCam;

import camera.control.BufferQueue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class VideoEncoder {

    private int pendingCount = 0;

    /**
     * VideoRecordingThread.writeAudio blocks until it acquires one permit from here, so every
     * return of writeAudioSample must release one or the audio caller stays blocked.
     */
    volatile Semaphore drainSemaphore = new Semaphore(0);

    /**
     * In sync mode, holds audio samples that arrive before the first video frame; it is emptied
     * only when the first video sample is written.
     */
    private BufferQueue sampleQueue;
    private boolean audioSyncEnabled = false;

    private Handler handler;

    /**
     * The length of one audio buffer in microseconds; it stays 0 when there is no audio codec or
     * the codec's format reports no channels.
     */
    private double frameDurationUs = 0;
    /**
     * The timestamp for the next audio sample. It starts at 0 and grows by frameDurationUs for
     * each audio sample written, so audio timing ignores the codec's own timestamps.
     */
    private double presentationTimeOffset = 0;
    /**
     * The codec timestamp of the first written video sample. It is Long.MIN_VALUE until then,
     * which is how writeAudioSample tells that no video has arrived yet.
     */
    private long firstPresentationTime = Long.MIN_VALUE;
    private long lastPresentationTime = Long.MIN_VALUE;

    /*
     * encoder configuration
     */
    private File outputFile;
    private Surface inputSurface;
    public Object muxerLock;

    /**
     * Both indexes start at -1 and are set at the encoder's format change; an audio index of -1
     * means no audio track was added.
     */
    public int videoTrackIndex;
    public int audioTrackIndex;

    private MediaMuxer muxer;
    private boolean muxerStarted;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;

    private MediaFormat audioFormat;
    /**
     * While true, no audio track is added and writeAudioSample drops every sample.
     */
    private boolean audioTrackPending;

    // number of video samples written
    private long writtenVideoFrames;

    // number of audio samples written
    private long writtenAudioFrames;

    private VhsCam camera;

    public VideoEncoder(
        int width,
        int height,
        int bitRate,
        int frameRate,
        int iFrameInterval,
        boolean audioSyncEnabled,
        File outputFile,
        MediaCodec audioEncoder
    ) throws IOException {
        // Create a MediaCodec format
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        sampleQueue = new BufferQueue(32);

        this.outputFile = outputFile;
        camera = (VhsCam)VhsCam.getAppContext();
        handler = new Handler(Looper.getMainLooper());

        // This check comes before the codec is created, so a rejected frame rate leaves no codec
        // to release.
        if(frameRate < 24){
            throw new RuntimeException("Frame rate must be 24 or more");
        }

        writtenVideoFrames = 0;
        writtenAudioFrames = 0;

        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        this.audioSyncEnabled = audioSyncEnabled;

        muxerLock = new Object();

        // Set some required properties. The media codec may fail if these aren't defined.
        
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        // Create a MediaCodec encoder, configure it with our format and get its input Surface.
        videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

        try {
            videoCodec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
            );
        }
        catch(IllegalStateException e){
            // The codec is released before rethrowing. VideoRecordingThread turns this
            // RuntimeException into an IOException.
            videoCodec.release();
            throw new RuntimeException("Couldn't configure video decoder");
        }

        // MediaCodec needs createInputSurface after configure and before start.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();
        

        this.audioCodec = audioEncoder;
        audioTrackPending = true;

        if(audioCodec != null){
            audioFormat = audioCodec.getOutputFormat();
            if(audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 0){
            
                // The 1024 is treated as the number of samples in one buffer. At 44100 Hz, one
                // buffer lasts 1024 / 44100 * 1000000 ≈ 23219.95 µs.
                int audioBufferSize = 1024;

                // duration of one audio buffer in microseconds
                frameDurationUs = (double) audioBufferSize
                    / audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) * 1000000.0;

                audioTrackPending = false;
            }
        }

        // The muxer is created here but started only in drainEncoder, once the video output format
        // is known.
        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        videoTrackIndex = -1;
        audioTrackIndex = -1;
        muxerStarted = false;
    }

    /**
     * Writes every encoded buffer the codec has ready. Without endOfStream it returns as soon as
     * 10 ms pass with no output. With endOfStream it first signals end of input, then keeps
     * polling until the end-of-stream buffer comes out or a codec error stops it.
     */
    public void drainEncoder(boolean endOfStream) {
        if(videoCodec == null){
            return;
        }

        if (endOfStream) {
            try
            {
                videoCodec.signalEndOfInputStream();
            }
            catch(IllegalStateException e){
                // On a codec error, the codec is reset, released and dropped and the file is
                // deleted. Later drainEncoder calls return at once because videoCodec is null.
                videoCodec.reset();
                videoCodec.release();
                videoCodec = null;
                outputFile.delete();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(camera, "Recording stopped due to unknown MediaCodec error.", Toast.LENGTH_LONG).show();
                    }
                });

                drainSemaphore.release();
                return;
            }
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            int encoderOutputBufferIndex = -1;
            try
            {
                encoderOutputBufferIndex = videoCodec.dequeueOutputBuffer(bufferInfo, 10000);
            }
            catch(IllegalStateException e){
                videoCodec.reset();
                videoCodec.release();
                videoCodec = null;
                outputFile.delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(camera, "Recording stopped due to unknown MediaCodec error.", Toast.LENGTH_LONG).show();
                        // Unlike the end-of-input error path, this path also stops camera capture.
                        camera.stopCapture();
                    }
                });
                drainSemaphore.release();
                break;
            }

            // Without end of stream, having no output yet ends this drain, and the next drain
            // request carries on.
            if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                if (!endOfStream) {
                    break; // out of while
                } else {
                    continue;
                }
            }

            if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // Add the tracks with the encoder's output format and start the muxer.
                MediaFormat newFormat = videoCodec.getOutputFormat();

                // The muxer takes tracks only before start, and it is started right below, so both
                // tracks have to be added in this same step.
                videoTrackIndex = muxer.addTrack(newFormat);

                if(audioCodec != null && !audioTrackPending){
                    audioTrackIndex = muxer.addTrack(audioFormat);
                }

                if (!muxerStarted) {
                    muxer.start();
                    muxerStarted = true;
                }

                continue;
            }

            // other status codes are skipped
            if (encoderOutputBufferIndex < 0) {
                continue;
            }

            ByteBuffer encodedData = videoCodec.getOutputBuffer(encoderOutputBufferIndex);
            if (encodedData == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderOutputBufferIndex + " was null");
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec config data was pulled out and fed to the muxer when we got
                // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {
                // A data sample that comes before any format change has no track to be written to.
                if (!muxerStarted) {
                    throw new RuntimeException("muxer hasn't started");
                }
                // The first video timestamp becomes time zero for the file. For example, frames at
                // 5000000 µs and 5033333 µs are written at 0 and 33333.
                if(firstPresentationTime == Long.MIN_VALUE){
                    firstPresentationTime = bufferInfo.presentationTimeUs;
                }

                if (writtenVideoFrames == 0){
                    // write queued audio samples that are not older than the first video frame
                    BufferQueue.BufferEntry entry;
                    while((entry = sampleQueue.poll()) != null){
                        // Queued samples are compared by their original codec timestamps, then
                        // restamped from presentationTimeOffset, so the first sample kept lands at
                        // 0, level with the first video frame.
                        if(entry.info.presentationTimeUs <  firstPresentationTime){
                            continue;
                        }

                        entry.info.presentationTimeUs = (long) presentationTimeOffset;

                        synchronized (muxerLock){
                            muxer.writeSampleData(audioTrackIndex, entry.buffer, entry.info);
                        }
                        
                        presentationTimeOffset += frameDurationUs;
                    }
                }

                // adjust the ByteBuffer values to match BufferInfo
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                bufferInfo.presentationTimeUs -= firstPresentationTime;

                muxer.writeSampleData(videoTrackIndex, encodedData, bufferInfo);

                writtenVideoFrames++;
            }

            // Every dequeued index is handed back to the codec whether or not it was written, so
            // the codec keeps free output buffers.
            videoCodec.releaseOutputBuffer(encoderOutputBufferIndex, false);

            // The end-of-stream flag ends the loop only after its buffer has been written and
            // released.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                break;      // out of while
            }
        }

        
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void releaseEncoder() {
        muxerStarted = false;

        boolean deleteFile = false;

        if(muxer != null){
            // The muxer is stopped only if a video sample was written; otherwise it is only
            // released and the file is deleted instead.
            if(writtenVideoFrames > 0 && videoTrackIndex > -1){
                // writtenAudioFrames counts only samples written by writeAudioSample, not those
                // flushed from the sync queue. With none counted, one zero-filled 1024-byte sample
                // at time 0 goes to the audio track, when that track exists.
                if(writtenAudioFrames == 0){
                    // make silent audio sample
                    ByteBuffer buffer = ByteBuffer.allocateDirect(1024);
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    bufferInfo.set(0, 1024, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    if(audioTrackIndex > -1){
                        muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                    }
                }

                // writtenVideoFrames > 0 means a sample got past the muxerStarted check, so stop
                // is only reached for a started muxer.
                muxer.stop();
                muxer.release();
            }
            else{
                muxer.release();
                deleteFile = true;
            }
            muxer = null;
        }

        // videoCodec is already null here if drainEncoder handled a codec error.
        if (videoCodec != null) {
            videoCodec.flush();
            videoCodec.stop();
            videoCodec.release();
            videoCodec = null;
        }

        writtenVideoFrames = 0;
        writtenAudioFrames = 0;

        if(deleteFile){
            outputFile.delete();
        }

        drainSemaphore.release();
    }

    /**
     * Only read when the audio track is added at the format change, so a later call has no effect;
     * it does not change audioTrackPending or frameDurationUs.
     */
    public void setAudioFormat(MediaFormat format){
        audioFormat = format;
    }

    /**
     * Either writes one encoded audio sample, queues it or drops it, and in each case releases one
     * drainSemaphore permit before returning.
     */
    public void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info){
        if(muxer == null || audioCodec == null || audioTrackPending){
            drainSemaphore.release();
            return;
        }

        if(audioSyncEnabled){
            // queue samples until the first video frame is known
            if (firstPresentationTime == Long.MIN_VALUE){
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);

                sampleQueue.enqueue(buffer, info);

                drainSemaphore.release();
                return;
            }
        }
        else{
            // Without audio sync, samples that arrive before the first video frame is written are
            // dropped, so the audio track starts at 0 together with the video.
            if (writtenVideoFrames == 0) {
                drainSemaphore.release();
                return;
            }
        }

        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);

        // The offset replaces the codec timestamp. At 48000 Hz each step is 21333.33 µs, so the
        // third sample written gets (long) 42666.67 = 42666.
        info.presentationTimeUs = (long) presentationTimeOffset;

        // Reaching this line means a video sample was written or a first video timestamp was set,
        // and both happen only after the muxer started.
        muxer.writeSampleData(audioTrackIndex, buffer, info);
        presentationTimeOffset += frameDurationUs;

        writtenAudioFrames++;

        drainSemaphore.release();
    }
}
