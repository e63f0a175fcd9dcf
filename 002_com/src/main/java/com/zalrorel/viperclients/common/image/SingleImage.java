/*
 * Wraps one image as a one-page sequence; getPage returns that same image for any index, and close
 * has nothing to release.
 */
package com.zalrorel.viperclients.common.image;

import java.awt.image.RenderedImage;

/**
 * Simple unary sequence
 * 
 */
public class SingleImage extends AbstractImageSequence {
	private final RenderedImage image;
	
	public SingleImage(RenderedImage image) {
		this.image = image;
	}

	/** @inheritDoc */
	public RenderedImage getPage(int index) {
		return image;
	}

	/** @inheritDoc */
	@Override
	protected int loadPageCount() {
		return 1;
	}

	/** @inheritDoc */
	public void close() {
	}
}
