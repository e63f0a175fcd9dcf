/*
 * Holds one downloaded character bitmap with its size, offsets and scale.
 */
package com.zalrorel.message.converters.pcl;

public class DownloadedGlyph
{

  int width;
  float scale;
  int height;
  int leftOffset;
  int topOffset;
  byte [] bitmapData;

}
