/*
 * Stores a page's size and its unprintable margins in 300-dpi dots, with matching values in points
 * computed as dots / 300 × 72; PageLayout.setPageSize reads the dot fields.
 */
package com.zalrorel.message.converters.pcl;

public class PageSize {
    int widthDots;
    float widthPoints;
    int heightDots;
    float heightPoints;
    int marginXDots;
    float marginXPoints;
    int marginYDots;
    float marginYPoints;


    /**
     * Example: 2550 dots gives 2550 / 300 × 72 = 612 points.
     */
    public PageSize(int widthDots, int heightDots, int marginXDots, int marginYDots) {
        this.widthDots = widthDots;
        widthPoints = widthDots / 300f * 72;
        this.heightDots = heightDots;
        heightPoints = heightDots / 300f * 72;
        this.marginXDots = marginXDots;
        marginXPoints = marginXDots / 300f * 72;
        this.marginYDots = marginYDots;
        marginYPoints = marginYDots / 300f * 72;
    }

}
