/*
 * Runs on its own thread and drains the encoder's output while ScreenRecorder.recording is true.
 * When the first output format arrives, it adds the single video track and starts the muxer. After
 * that, each encoded buffer is written as a sample. Each dequeue waits at most 10 ms, so a cleared
 * flag is noticed quickly. Once the flag is false, it stops and releases the encoder, then stops
 * the projection, then releases the surface and the muxer.
 */
package com.uxcam.video.screen.lollipop;

import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.view.Surface;

import java.nio.ByteBuffer;

final class EncodeTask implements Runnable {

    final Surface surface;

    final MediaMuxer muxer;

    final MediaCodec codec;

    final ScreenRecorder recorder;


    EncodeTask(ScreenRecorder screenRecorder, MediaCodec mediaCodec, MediaMuxer mediaMuxer, Surface surface) {
        this.recorder = screenRecorder;
        this.codec = mediaCodec;
        this.muxer = mediaMuxer;
        this.surface = surface;
    }

    @Override
    public final void run() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // This holds the muxer track index, which stays -1 until the output format is known.
        int i = -1;
        while (ScreenRecorder.recording) {
            int dequeueOutputBuffer = this.codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (dequeueOutputBuffer >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data reaches the muxer through the output format given to
                        // addTrack, so these buffers are written with zero size.
                        bufferInfo.size = 0;
                    }
                    // Samples are written only after the track exists and the muxer has started.
                    if (i != -1) {
                        ByteBuffer outputBuffer = this.codec.getOutputBuffer(dequeueOutputBuffer);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        this.muxer.writeSampleData(i, outputBuffer, bufferInfo);
                        this.codec.releaseOutputBuffer(dequeueOutputBuffer, false);
                    }
                }
            } else if (i != -1) {
                // A second format would need a new track on an already started muxer, which
                // MediaMuxer does not accept.
                throw new RuntimeException("format changed twice");
            } else {
                i = this.muxer.addTrack(this.codec.getOutputFormat());
                this.muxer.start();
            }
        }
        this.codec.stop();
        this.codec.release();
        this.recorder.mediaProjection.stop();
        this.surface.release();
        // A muxer is started only once the track is added, and only a started one can be stopped.
        if (i != -1) {
            this.muxer.stop();
        }
        this.muxer.release();
    }
}
