/*
 * Converts an 8-bit YUV 4:2:0 frame into a larger output frame. Each sample is masked to its low 8
 * bits and multiplied by four, and the extra width and height are filled by repeating the last
 * column and the last row. The luma plane is written row after row. Each chroma plane goes through
 * copyPlane twice: once into the even destination rows and once into the odd rows, so every source
 * chroma row fills two destination rows. The output planes must already be allocated for the
 * output width and height.
 */
package com.uxcam.video.screen.codec.scale;

import com.uxcam.video.screen.codec.common.model.YuvFrame;

public final class PlaneScaler implements FrameConverter {
    /**
     * The constructor stores depth, but convert never reads it. Luma writing starts at index
     * offset in the destination plane.
     */
    private int depth,offset=0;


    public PlaneScaler(int i) {
        this.depth = i;
    }


    @Override
    public final void convert(YuvFrame input, YuvFrame output) {
        int next;
        int[] srcLuma = input.planes[0];
        int[] dstLuma = output.planes[0];
        int srcWidth = input.width;
        int dstWidth = output.width;
        int dstHeight = output.height;
        int dstStride = dstWidth;
        int srcStride = srcWidth;
        int[] dst = dstLuma;
        int[] src = srcLuma;
        // The row count comes from the source array length, not from input.height. For example,
        // 4800 samples at width 80 give 60 rows.
        int rows = src.length / srcStride;
        int dstPos = offset;
        int srcPos = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < srcStride; col++) {
                next = dstPos + 1;
                // For example, 255 becomes 1020 and 1 becomes 4.
                dst[dstPos] = (src[srcPos] & 255) << 2;
                srcPos++;
                dstPos = next;
            }
            // pad the row up to the destination width
            for (int col = srcStride; col < dstStride; col++) {
                next = dstPos + 1;
                // Each padded sample copies the one just before it, so the row's last real sample
                // repeats to the edge. This needs at least one real sample in the row.
                dst[dstPos] = dst[dstPos - 1];
                dstPos = next;
            }
        }
        // This is the start index of the last filled row, which is copied into every extra row
        // below it.
        int lastRowStart = dstStride * (rows - 1);
        // repeat the last row down to the destination height
        for (int row = rows; row < dstHeight; row++) {
            for (int col = 0; col < dstStride; col++) {
                next = dstPos + 1;
                dst[dstPos] = dst[lastRowStart + col];
                dstPos = next;
            }
        }
        int[] srcPlane = input.planes[1];
        int[] dstPlane = output.planes[1];
        // Chroma source width and height are half the luma size. The destination height passed on
        // stays the full output height, because copyPlane's two passes each fill every other row.
        // Example: input 80x60 and output 96x64 give chroma 40x30 copied into 48-wide rows
        // covering 64 rows.
        int srcChromaWidth = input.width >> 1;
        int dstChromaWidth = output.width >> 1;
        int srcChromaHeight = input.height >> 1;
        int dstPlaneHeight = output.height;
        // Field 0 fills the even rows and field 1 the odd rows from the same source.
        copyPlane(srcPlane, dstPlane, 0, srcChromaWidth, dstChromaWidth, srcChromaHeight, dstPlaneHeight);
        copyPlane(srcPlane, dstPlane, 1, srcChromaWidth, dstChromaWidth, srcChromaHeight, dstPlaneHeight);
        srcPlane = input.planes[2];
        dstPlane = output.planes[2];
        copyPlane(srcPlane, dstPlane, 0, srcChromaWidth, dstChromaWidth, srcChromaHeight, dstPlaneHeight);
        copyPlane(srcPlane, dstPlane, 1, srcChromaWidth, dstChromaWidth, srcChromaHeight, dstPlaneHeight);
    }



    // Writes the source plane into every other destination row, starting at row "field".
    private static final void copyPlane(int[] src, int[] dst, int field, int srcWidth, int dstWidth, int srcHeight, int dstHeight) {
        int row;
        int col;
        int next;
        int srcPos = 0;
        // For example, field 1 with dstWidth 48 starts writing at index 48.
        int dstPos = 0 + (dstWidth * field);
        for (row = 0; row < srcHeight; row++) {
            for (col = 0; col < srcWidth; col++) {
                next = dstPos + 1;
                dst[dstPos] = (src[srcPos] & 255) << 2;
                srcPos++;
                dstPos = next;
            }
            int lastPixel = dstPos - 1;
            for (col = srcWidth * 1; col < dstWidth; col++) {
                dst[dstPos] = dst[lastPixel];
                dstPos++;
            }
            // This skips one row, which belongs to the other field's pass.
            dstPos += dstWidth * 1;
        }
        // dstPos now sits two rows past the start of the last row this field wrote, so stepping
        // back two widths points at that row.
        int lastRowStart = dstPos - (dstWidth * 2);
        // The row count is in full destination rows and steps by two, because this pass fills only
        // its own parity. With srcHeight 30 and dstHeight 64, rows 60 and 62 are repeated for
        // field 0.
        for (row = srcHeight * 2; row < dstHeight; row += 2) {
            for (col = 0; col < dstWidth; col++) {
                next = dstPos + 1;
                dst[dstPos] = dst[lastRowStart + col];
                dstPos = next;
            }
            dstPos += dstWidth * 1;
        }
    }
}
