package org.calmero.classification.log;

public class FrameBuffer {

    /**
     * Strides of planar frame data
     */
    public int yRowStride = 0;
    public int uvRowStride = 0;
    public int uvPixelStride = 0;

    /**
     * Unplaned frame data
     */
    public byte[] data = null;

    /**
     * Planar frame data
     */
    public byte[][] planes = null;
    public boolean planar = false;

    /**
     * Set data - automatically sets planes to null
     * @param data data to copy into buffer
     */
    public void setData(byte[] data) {
        this.planes = null;
        // The array is cloned so later writes to the caller's array do not reach this buffer.
        // Clearing planes keeps planar and the stored data in agreement. A null argument throws
        // NullPointerException.
        this.data = data.clone();
        this.planar = false;
    }

    /**
     * Set the strides of planar frame data
     * @param yRowStride row stride of the Y plane
     * @param uvRowStride row stride of the U and V planes
     * @param uvPixelStride stride between each U or V in their planes
     */
    public void setStrides(int yRowStride, int uvRowStride, int uvPixelStride) {
        this.yRowStride = yRowStride;
        this.uvRowStride = uvRowStride;
        this.uvPixelStride = uvPixelStride;
    }

    /**
     * Sets plane data
     * @param planes plane buffers
     */
    public void setPlanes(byte[][] planes) {
        // Each row is replaced by a clone, so planes may differ in length. An empty outer array
        // throws on planes[0]. The data field is left as it is.
        this.planes = new byte[planes.length][planes[0].length];
        for(int i=0; i<planes.length; i++) {
            this.planes[i] = planes[i].clone();
        }

        this.planar = true;
    }
}
