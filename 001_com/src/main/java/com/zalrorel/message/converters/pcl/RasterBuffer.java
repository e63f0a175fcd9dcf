/*
 * Holds one raster image's size, resolution, compression, pixel depth and bytes.
 */
package com.zalrorel.message.converters.pcl;

public class RasterBuffer {
    int width;
    float resolution;
    int height;
    int compression;
    int pixelDepth;
    byte[] data;
}
