/*
 * Base for page sequences: subclasses report the page count through loadPageCount and supply pages
 * through getPage. The base caches the count and provides an iterator that walks pages 0 to
 * count-1 by index. If a read fails during iteration, the iterator closes the whole sequence
 * before rethrowing, so a for-each loop that hits an error still releases it.
 */
package com.zalrorel.viperclients.common.image;

import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Iterator;

abstract class AbstractImageSequence implements ImageSequence {
    /**
     * -1 marks the count as not yet loaded. The first getPageCount call fills it in, and later
     * calls reuse the cached value.
     */
    private int pageCount = -1;

    /**
     * Iterates the pages in order; an {@link IOException} closes the sequence
     * and is rethrown unchecked
     *
     */
    private class PageIterator implements Iterator {
        private int index = -1;     // pre-increment

        public boolean hasNext() {

            try {
                // With a count of 3, index goes -1, 0, 1, so hasNext stays true until nextPage has
                // returned page 2.
                return index < getPageCount() - 1;
            } catch (IOException e) {
                IoUtils.closeQuietly(AbstractImageSequence.this);
                throw new RuntimeException(e);
            }
        }

        public RenderedImage nextPage() {
            try {
                return getPage(++index);
            } catch (IOException e) {
                IoUtils.closeQuietly(AbstractImageSequence.this);
                throw new RuntimeException(e);
            }
        }

        public void remove() {
            assert false : "Unsupported operation";
        }

        public Object next() {
            return nextPage();
        }
    }

    /**
     * @return the pageCount
     */
    public final int getPageCount() throws IOException {
        if (pageCount == -1) {
            pageCount = loadPageCount();
        }

        return pageCount;
    }

    protected abstract int loadPageCount() throws IOException;

    /** {@inheritDoc} */
    public Iterator<RenderedImage> iterator() {
        return new PageIterator();     // the iterator closes the sequence when reading fails
    }

}
