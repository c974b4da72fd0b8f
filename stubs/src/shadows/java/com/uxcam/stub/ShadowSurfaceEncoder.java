// Stand-in for the hardware video encoder's input surface, which Robolectric's ShadowMediaCodec lacks:
// each frame drawn on the surface goes into the codec as one JPEG image, which comes out as one sample.
package com.uxcam.stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;

@Implements(MediaCodec.class)
public class ShadowSurfaceEncoder extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // The codec copies each input buffer to output unchanged, so samples hold JPEG bytes
        // rather than encoded video.
        addEncoder(name, new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        // Android requires configure before this call and throws otherwise; this stub does not
        // check.
        MediaFormat format = getInputFormat();
        Bitmap frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                Bitmap.Config.ARGB_8888);
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                int index = codec.dequeueInputBuffer(0);
                codec.getInputBuffer(index).put(jpeg.toByteArray());
                codec.queueInputBuffer(index, 0, jpeg.size(), System.nanoTime() / 1000, 0);
            }
        };
    }
}
