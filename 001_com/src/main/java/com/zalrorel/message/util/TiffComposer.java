/*
 * Builds a multi-page TIFF in memory from a content TIFF. It can lay a company letterhead and a
 * watermark under each page, and it turns pages for landscape or seascape output. compose chooses
 * a path by which paper and watermark names are empty. It uses NativeTiffProcessing when that
 * library is loaded and no watermark is asked for. Otherwise it decodes pages with the JAI codec,
 * combines them with the JAI add operation and encodes them through encodeImages. encodeImages
 * feeds the encoder through ImageIterator, which flattens its sources into pages, each with its
 * own encoding parameters.
 */
package com.zalrorel.message.util;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.Message;
import com.zalrorel.message.NativeTiffProcessing;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;
import javax.media.jai.OpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeDescriptor;

public class TiffComposer {

    /**
     * Loaded once when the class initialises, using Message.locale at that moment.
     */
    static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

    /**
     * An empty string marks an absent company paper or watermark, while landscapeCompanyTodFile
     * may be null. The returned bytes hold the finished TIFF, and every path that completes
     * deletes contentTiffFile before returning.
     */
    public static byte[] compose(String companyTodFile, String landscapeCompanyTodFile, String watermarkFile, File contentTiffFile, int orientation, MessageMainFrame frame) throws Exception {
        byte[] bytes; 
        if(companyTodFile.equals(""))
        {
            if(watermarkFile.equals(""))
            {
                // With neither paper nor watermark, pages need turning only for LANDSCAPE or
                // SEASCAPE; any other orientation returns the content bytes unchanged.
                if(orientation == PostScriptUtil.LANDSCAPE || orientation == PostScriptUtil.SEASCAPE) {
                    System.err.println("No company paper");
                    if(NativeTiffProcessing.isLoaded()) {
                        // The native routine writes its result to a file, which is read back and
                        // then deleted; a failed delete is logged but not fatal.
                        File result = NativeTiffProcessing.applyCompanyPaperToFile(contentTiffFile, "", "", orientation);
                        bytes = readFile(result);
                        if(!result.delete()) {
                            frame.logActivityError( MessageResources.format("Could_not_delete",result.getName()));
                        }
                    }
                    else
                    {
                        frame.setStatus(messages.getString(" frame_Status5"));
                        
                        List<Object> allImages = new LinkedList<Object>();
                        FileSeekableStream fileSeekableStream = new FileSeekableStream(contentTiffFile);
                        try {
                        ImageDecoder dec = ImageCodec.createImageDecoder("tiff", fileSeekableStream, null);
                    
                        int pages = dec.getNumPages();
                        // Each page is made single-tile, wrapped in a NullOpImage and rotated.
                        // Encoding happens inside the try, so the file stream is still open while
                        // the deferred JAI chain pulls pixels from it.
                        for(int i = 0; i < pages; i++) {
                            allImages.add(rotate(new NullOpImage(toSingleTile(dec.decodeAsRenderedImage(i)), null, null, OpImage.OP_IO_BOUND), orientation));
                        }
                        
                        bytes = encodeImages(allImages);
                        } finally {
                            fileSeekableStream.close();
                        }
                    }
                } else {
                    bytes = readFile(contentTiffFile);
                }
            }
            else
            {
                File tempFile = new File(watermarkFile);

                RenderedImage watermark = null;               
                
                // The watermark file is read fully into memory, and only its first page is
                // decoded.
                SeekableStream tiffStream = new ByteArraySeekableStream(readFile(tempFile));
                ImageDecoder dec = ImageCodec.createImageDecoder("tiff", tiffStream, null);
                watermark = toSingleTile(dec.decodeAsRenderedImage());
                
                RenderedImage watermark2 = null;
                
                RenderedImage output = null;

                frame.setStatus(messages.getString("frame_Status8"));

                LinkedList allImages = new LinkedList();
                
                bytes = readFile(contentTiffFile);

                {		
                    tiffStream = new ByteArraySeekableStream(bytes);
                    dec = ImageCodec.createImageDecoder("tiff", tiffStream, null);
                
                    int pages = dec.getNumPages();
                    for(int i = 0; i < pages; i++) {

                        RenderedImage content = new NullOpImage(toSingleTile(dec.decodeAsRenderedImage(i)), null, null, OpImage.OP_IO_BOUND);
                        
                        ParameterBlock params = new ParameterBlock();
                        
                        params.addSource(content);

                        
                        
                        // Pages wider than tall get the watermark rotated to LANDSCAPE; that
                        // rotated copy is built once and reused for later pages.
                        if(content.getWidth()>content.getHeight()) {
                            if(watermark2==null)
                                watermark2 = rotate(watermark, PostScriptUtil.LANDSCAPE);
                            
                            params.addSource(watermark2);
                        } else {
                            params.addSource(watermark);
                        }
                        
                        // add combines the page and the watermark pixel by pixel.
                        output = JAI.create("add", params, null);
                        
                        // The turn for the requested orientation comes after combining, so the
                        // watermark follows each page's own shape, not the output orientation.
                        if(orientation == PostScriptUtil.LANDSCAPE || orientation == PostScriptUtil.SEASCAPE) {
                        	output = rotate(output, orientation);
                        }

                        allImages.addLast(output);
                    }

                    frame.setStatus(messages.getString("frame_Status9"));

                    bytes = encodeImages(allImages);
                }
            }
        }
        else
        {
            System.err.println("Company paper: " + companyTodFile);
            System.err.println("Company paper2: " + landscapeCompanyTodFile);
            System.err.println("Watermark paper: " + watermarkFile);

            // The native routine is used only without a watermark, and it receives an empty string
            // in place of a null landscape paper.
            if(NativeTiffProcessing.isLoaded() && watermarkFile.equals("")) {
                File result = NativeTiffProcessing.applyCompanyPaperToFile(contentTiffFile, companyTodFile, landscapeCompanyTodFile==null?"":landscapeCompanyTodFile, orientation);
                bytes = readFile(result);
                if(!result.delete()) {
                    frame.logActivityError( MessageResources.format("Could_not_delete",result.getName()));
                }
            }
            else {
            
                File landscapeTempFile = null;
    
                File tempFile = new File(companyTodFile);
    
                RenderedImage portrait = null;
    
                RenderedImage landscape = null;
    
                RenderedImage watermark = null;
    
                SeekableStream tiffStream = new ByteArraySeekableStream(readFile(tempFile));
                ImageDecoder dec = ImageCodec.createImageDecoder("tiff", tiffStream, null);
                portrait = toSingleTile(dec.decodeAsRenderedImage());
    
                // landscape starts as the portrait paper and is replaced only when
                // landscapeCompanyTodFile names an existing file.
                landscape = portrait;

                if(landscapeCompanyTodFile!=null) {
                    landscapeTempFile = new File(landscapeCompanyTodFile);
                    if(landscapeTempFile.exists()) {
    
                        tempFile = new File(landscapeCompanyTodFile);
                        
                        tiffStream = new ByteArraySeekableStream(readFile(tempFile));
                        dec = ImageCodec.createImageDecoder("tiff", tiffStream, null);
                        landscape = toSingleTile(dec.decodeAsRenderedImage());
                    }
                }
                
                // The watermark is merged into the paper images once, before the page loop, so
                // every page reuses the combined background.
                if(watermarkFile != null) {
                    File watermarkTempFile = new File(watermarkFile);
                    if(watermarkTempFile.exists()) {
    
                        tiffStream = new ByteArraySeekableStream(readFile(watermarkTempFile));
                        dec = ImageCodec.createImageDecoder("tiff", tiffStream, null);
                        watermark = toSingleTile(dec.decodeAsRenderedImage());
    
                        ParameterBlock params = new ParameterBlock();
    
                        boolean landscapeInUse = false;
                        
                        // The identity test tells whether a separate landscape paper was loaded.
                        // If none was, landscape is pointed at the watermarked portrait
                        // afterwards, so both stay the same image.
                        if(portrait!=landscape) {
                            landscapeInUse = true;
                            params.addSource(watermark);
                            params.addSource(landscape);
                            landscape = JAI.create("add", params, null);
                        }
                        
                        // A fresh parameter block is needed because the previous one already holds
                        // two sources.
                        params = new ParameterBlock();
                        
                        params.addSource(watermark);
                        params.addSource(portrait);
    
                        portrait = JAI.create("add", params, null);
    
                        if(landscapeInUse==false) {
                            landscape = portrait;
                        }
                    }
                }

                frame.setStatus(messages.getString("frame_Status8"));

                LinkedList allImages = new LinkedList();

                RenderedImage output = null;

                SeekableStream fileSeekableStream = new ByteArraySeekableStream(readFile(contentTiffFile));
                
                RenderedImage rotatedLandscape = null;

                dec = ImageCodec.createImageDecoder("tiff", fileSeekableStream, null);

                int pages = dec.getNumPages();
                for(int i = 0; i < pages; i++) {

                    RenderedImage content = new NullOpImage(toSingleTile(dec.decodeAsRenderedImage(i)), null, null, OpImage.OP_IO_BOUND);

                    ParameterBlock params = new ParameterBlock();

                    // The first page always gets the companyTodFile paper, rotated to LANDSCAPE
                    // when the page is wider than tall. Later pages get the landscape paper, whose
                    // rotated copy is built once. Example: for a two-page content whose second
                    // page is 3300 by 2550, page 1 uses portrait and page 2 uses the rotated
                    // landscape paper.
                    if(i == 0) {
                        params.addSource(content.getWidth()>content.getHeight()?rotate(portrait, PostScriptUtil.LANDSCAPE):portrait);
                    } else {
                        if(content.getWidth()>content.getHeight()) {
                            if(rotatedLandscape==null) {
                                rotatedLandscape = rotate(landscape, PostScriptUtil.LANDSCAPE);
                            }
                            params.addSource(rotatedLandscape);
                        } else {
                            params.addSource(landscape);
                        }
                    }

                    // The paper is the first source and the content page the second.
                    params.addSource(content);

                    output = JAI.create("add", params, null);
                    
                    if(orientation == PostScriptUtil.LANDSCAPE || orientation == PostScriptUtil.SEASCAPE) {
                    	output = rotate(output, orientation);
                    }

                    allImages.addLast(output);
                }

                frame.setStatus(messages.getString("frame_Status9"));

                bytes = encodeImages(allImages);

                // The streams close only after encodeImages has pulled every page through the JAI
                // chain.
                fileSeekableStream.close();

                tiffStream.close();
            }
        }

        // Every branch reaches this point; a failed delete is logged, and the bytes are still
        // returned.
        if(contentTiffFile.exists())
        {
            if(!contentTiffFile.delete())
            {
                System.err.println("Couln't delete file " + contentTiffFile.getName());
                frame.logActivityError(  MessageResources.format("Could_not_delete",contentTiffFile.getName()));
            }
        }
        
        return bytes;
    }

    /**
     * An image split into several tiles is copied into one BufferedImage, making it a single tile;
     * an image that is already one tile is returned as it is.
     */
    private static RenderedImage toSingleTile(RenderedImage input) {
        if(input.getNumXTiles()<=1 && input.getNumYTiles()<=1)
            return input;
        else
            return PlanarImage.wrapRenderedImage(input).getAsBufferedImage();
    }

    /**
     * The array is sized from file.length() and filled by a single read call.
     */
    private static byte[] readFile(File file) throws Exception {
        InputStream is = null;
        try {
            byte[] bytes = new byte[(int) file.length()];

            is = new FileInputStream(file);

            is.read(bytes);

            return bytes;
        } finally {
            if(is != null) {
                try{is.close();}catch(Exception e){}
            }
        }
    }

    /**
     * Puts first ahead of files and encodes them all into one TIFF; each item is handed to
     * TiffPieceFactory.create, which yields its sequence of pages.
     */
    public static byte[] encodeWithFirst(byte[] first, List<File> files) throws Exception {
        List<Object> all = new ArrayList<Object>(files.size() + 1);
        all.add(first);
        all.addAll(files);
        return encodeImages(all);
    }

    public static byte[] encodeAll(List<File> files) throws Exception {
        return encodeImages(files);
    }

    /**
     * Needs at least one item, because the ImageIterator constructor calls next on the list's
     * iterator, which throws NoSuchElementException on an empty list. The first page is encoded
     * directly, and its parameters carry the iterator as extra images. The encoder therefore pulls
     * every later page, each with its own parameters, during encode. The finally closes every
     * sequence that was opened, even if encoding fails.
     */
    private static byte[] encodeImages(List<? extends Object> images) throws Exception {
        ImageIterator allImages = null;

        try {
            allImages = new ImageIterator(images);
            // get the first page and its params
            Object[] pItp = allImages.next();

            RenderedImage startPage = (RenderedImage) pItp[0];
            TIFFEncodeParam tiffEncodeParam  = (TIFFEncodeParam) pItp[1];

            // if more pages, assign iterator
            if (allImages.hasNext()) {
                tiffEncodeParam.setExtraImages(allImages);
            }


            // dump to stream
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(129000);

            ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", outputStream, tiffEncodeParam);
            // the remaining pages are pulled from the iterator during encoding
            encoder.encode(startPage);

            outputStream.flush();

            outputStream.close();

            return outputStream.toByteArray();
        } finally {
            if(allImages != null) {
                allImages.closeAll();
            }
        }
    }

    /**
     * Each page is written with Group 4 compression as one untiled block sized to the page, plus
     * five extra TIFF fields. Field 254 is 2 when more is true and 0 otherwise, and fields 282 and
     * 283 share the rational 300/1.
     */
    private static TIFFEncodeParam createEncodeParams(RenderedImage startPage, boolean more) {
        TIFFEncodeParam tiffEncodeParam = new TIFFEncodeParam();
        tiffEncodeParam.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
        tiffEncodeParam.setWriteTiled(false);
        tiffEncodeParam.setTileSize(startPage.getWidth(), startPage.getHeight());

        TIFFField[] fields = new TIFFField[5];
        fields[0] = new TIFFField(262, TIFFField.TIFF_BYTE, 1, new byte[] {3});
        fields[3] = new TIFFField(296, TIFFField.TIFF_SHORT, 1, new char[]{});
        long[][] values = new long[1][2];
        values[0][0] = 300;
        values[0][1] = 1;
        fields[1] = new TIFFField(282, TIFFField.TIFF_RATIONAL, 1, values);
        fields[2] = new TIFFField(283, TIFFField.TIFF_RATIONAL, 1, values);
        fields[4] = new TIFFField(254, TIFFField.TIFF_LONG, 1, new long[]{more ? 2 : 0});
        tiffEncodeParam.setExtraFields(fields);
        return tiffEncodeParam;
    }

    /**
     * Flattens the sources into one page stream. files walks the input list, while current walks
     * the pages of the sequence opened from the latest item. Each next returns a two-element array
     * holding the page and its encoding parameters.
     */
    private static class ImageIterator implements Iterator<Object[]> {
        private final Iterator<? extends Object> files;
        private Iterator<RenderedImage> current;

        private boolean first = true;

        private boolean haveNext;

        private final LinkedList<ImageSequence> opened = new LinkedList<ImageSequence>();

        public ImageIterator(List<? extends Object> images) throws Exception {
            this.files = images.iterator();
            ImageSequence firstFile = TiffPieceFactory.create(files.next());
            current = firstFile.iterator();
            opened.add(firstFile);
        }

        /**
         * True while the current sequence has pages left or more input items remain.
         */
        public boolean hasNext() {
            return files.hasNext() || current.hasNext();
        }

        public Object[] next() {
            // When the current sequence is used up, the next item is opened and remembered for
            // closeAll. Checked exceptions are wrapped because Iterator.next cannot declare them.
            if(!current.hasNext()) {
                try {
                    ImageSequence nextFile = TiffPieceFactory.create(files.next());
                    current = nextFile.iterator();
                    opened.add(nextFile);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            Object[] next = new Object[2];
            next[0] = current.next();

            // haveNext is fixed on the first call, right after the first page is taken, so every
            // page gets the same flag: true for a document of two or more pages, false for a
            // single page.
            if(first) {
                first = false;
                haveNext = this.hasNext();
            }

            next[1] = createEncodeParams((RenderedImage)next[0], haveNext);

            return next;
        }

        /**
         * Removal is not supported and does nothing.
         */
        public void remove() {
        }

        public void closeAll() {
            for(ImageSequence src : opened) {
                IoUtils.closeQuietly(src);
            }
        }
    }

    /**
     * LANDSCAPE selects ROTATE_90; any other orientation, including SEASCAPE, selects ROTATE_270.
     */
    public static RenderedImage rotate(RenderedImage image, int orientation) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(image);

        pb.add(orientation == PostScriptUtil.LANDSCAPE?TransposeDescriptor.ROTATE_90:TransposeDescriptor.ROTATE_270);

        return JAI.create("transpose", pb);
    }
}
