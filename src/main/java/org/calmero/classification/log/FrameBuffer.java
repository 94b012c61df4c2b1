package org.calmero.classification.log;

public class FrameBuffer {

    /**
     * Frame dimensions
     */
    public int height = 0;
    public int width = 0;
    public int depth = 0;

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
     * Set frame dimensions
     * @param height frame height
     * @param width frame width
     * @param depth frame depth
     */
    public void setDimensions(int height, int width, int depth) {
        this.height = height;
        this.width = width;
        this.depth = depth;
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
