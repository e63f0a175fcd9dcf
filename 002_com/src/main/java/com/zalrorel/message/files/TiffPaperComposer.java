/*
 * Produces multi-page TIFF bytes. composePaper reads an input TIFF and adds a background image, a
 * company paper and/or a watermark, to each page with JAI "add". It can also rotate pages, then
 * passes the page list to encodeTiff. When the native library is loaded and no watermark is given,
 * NativeTiffProcessing does this work on files instead. combineTiffPages and encodeTiffFiles pass
 * byte arrays or files straight to encodeTiff. encodeTiff pulls every page through
 * TiffPageIterator, which opens each source lazily via TiffPieceFactory and pairs each page with
 * parameters from createEncodeParams; the opened sources stay open until encoding ends.
 */
package com.zalrorel.message.files;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;
import com.zalrorel.message.Message;
import com.zalrorel.message.MessageMainFrame;
import com.zalrorel.message.NativeTiffProcessing;
import com.zalrorel.message.util.TiffPieceFactory;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeDescriptor;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiffPaperComposer {

	/**
	 * Supplies the status texts shown through main.setStatus while pages are composed and encoded.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",
			Message.locale);

	private static Logger logger=LoggerFactory.getLogger(TiffPaperComposer.class);

	/**
	 * Lays the company paper and/or watermark under every page of the input TIFF, rotates the
	 * pages for landscape or seascape output and returns the encoded TIFF. The input file is deleted.
	 */
	@SneakyThrows
	public static byte[] composePaper(String companyPaperFile,
			String companyPaperLandscape, String watermarkFile, File inputFileName, int orientation,
			MessageMainFrame main) {
		// Each branch below assigns this exactly once, and final makes the compiler check that
		// every path sets it.
		final byte[] encodedTiff;

		// An empty company paper path leads to the last branch, which either only rotates the
		// pages or applies only a watermark.
		if (!companyPaperFile.equals("")) {
			logger.info("Company paper: {}", companyPaperFile);
			logger.info("Company paper2: {}", companyPaperLandscape);
			logger.info("Watermark paper: {}", watermarkFile);

			//Native processing is used only when there is no watermark to apply
			if (NativeTiffProcessing.isLoaded() && watermarkFile.equals("")) {
				File destFile = null;

				// The native call returns a new file, which is read fully into memory and then
				// deleted. A null landscape path is passed as an empty string.
				destFile = NativeTiffProcessing.applyCompanyPaperToFile(
						inputFileName, companyPaperFile,
						companyPaperLandscape == null ? "" : companyPaperLandscape, orientation);

				encodedTiff = readFile(destFile);

				boolean deleted = destFile.delete();
				if (!deleted) {
					main.logActivityError(MessageFormatter.formatMessage("Could_not_delete", destFile.getName()));
				}
			} else {
				File cFile = new File(companyPaperFile);
				byte[] buffer = readFile(cFile);
				SeekableStream s = new ByteArraySeekableStream(buffer);
				RenderedImage paper = null;
				RenderedImage paper2;
				// decodeAsRenderedImage without a page index decodes only the first page, so only
				// the first page of a multi-page paper file is used.
				paper = ImageCodec.createImageDecoder("tiff", s, null)
						.decodeAsRenderedImage();
				paper = flattenTiles(paper);

				// paper2 stays the same object as paper unless the second paper file exists. That
				// identity is tested below to decide whether the watermark must be added to two
				// papers or one.
				paper2 = paper;
				if (companyPaperLandscape != null) {
					File f = new File(companyPaperLandscape);
					if (f.exists()) {
						File umpire = new File(companyPaperLandscape);
						buffer = readFile(umpire);
						s = new ByteArraySeekableStream(buffer);
						paper2 = flattenTiles(ImageCodec.createImageDecoder("tiff", s, null)
								.decodeAsRenderedImage());
					}
				}

				RenderedImage watermark = null;
				// A missing file, or an empty path, which names no existing file, leaves watermark
				// null and both papers unchanged.
				if (watermarkFile != null) {
					File f = new File(watermarkFile);
					if (f.exists()) {
						buffer = readFile(f);
						s = new ByteArraySeekableStream(buffer);
						watermark = flattenTiles(ImageCodec.createImageDecoder("tiff", s, null)
								.decodeAsRenderedImage());

						//combine them.
						ParameterBlock pb = new ParameterBlock();
						boolean landscapePaper = false;
						if (paper2 != paper) {
							landscapePaper = true;
							pb.addSource(watermark);
							pb.addSource(paper2);
							paper2 = JAI.create("add", pb, null);
						}
						// A fresh ParameterBlock is used because the one above may already hold
						// two sources.
						pb = new ParameterBlock();
						pb.addSource(watermark);
						pb.addSource(paper);
						paper = JAI.create("add", pb, null);
						// Without a separate second paper, paper2 must point at the watermarked
						// paper, or pages after the first would lose the watermark.
						if (!landscapePaper) {
							paper2 = paper;
						}
					}
				}

				main.setStatus(bundle.getString("frame_Status8"));
				LinkedList<RenderedImage> images = new LinkedList<RenderedImage>();
				RenderedImage page;
				buffer = readFile(inputFileName);
				SeekableStream inputStream = new ByteArraySeekableStream(buffer);
				RenderedImage paperLandscape = null;
				
				ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", inputStream, null);
				int numPages = decoder.getNumPages();
				// Page 0 is laid on paper and every later page on paper2. A page wider than tall
				// gets its paper turned a quarter turn first, and the turned paper2 is built once
				// and reused. Example: pages portrait, landscape, portrait use paper, turned
				// paper2, paper2.
				for (int i = 0; i < numPages; i++) {
					page = decoder.decodeAsRenderedImage(i);
					page = flattenTiles(page);
					page = new NullOpImage(page, null, null, NullOpImage.OP_COMPUTE_BOUND);
					ParameterBlock pb = new ParameterBlock();
					if (i == 0) {
						if (page.getWidth() > page.getHeight()) {
							pb.addSource(rotatePage(paper, PsUtils.LANDSCAPE));
						} else {
							pb.addSource(paper);
						}
					} else {
						if (page.getWidth() > page.getHeight()) {
							if (paperLandscape==null) {
								paperLandscape=rotatePage(paper2, PsUtils.LANDSCAPE);
							}
							pb.addSource(paperLandscape);							
							
						} else {
							pb.addSource(paper2);
						}
					}
					pb.addSource(page);
					// JAI "add" sums the two sources pixel by pixel over their common area, so
					// paper marks show wherever the page is blank.
					page = JAI.create("add", pb, null);

					// The whole composed page is rotated afterwards for landscape or seascape
					// output. Any other orientation value leaves it as is.
					if (orientation == PsUtils.LANDSCAPE
							|| orientation == PsUtils.SEASCAPE) {
						page = rotatePage(page, orientation);
					}
					images.addLast(page);
				}

				main.setStatus(bundle.getString("frame_Status9"));

				encodedTiff = encodeTiff(images);

				inputStream.close();
				s.close();
			}
		} else {
			// With neither paper nor watermark, only a landscape or seascape orientation needs
			// work; otherwise the input bytes are returned unchanged.
			if (watermarkFile.equals("")) {
				if (orientation == PsUtils.LANDSCAPE
						|| orientation == PsUtils.SEASCAPE) {
					logger.info("No company paper");
					//Images with no company paper need rotating only.
					if (NativeTiffProcessing.isLoaded()){
						File destFile = null;

						// Both paper paths are passed empty, so the native call gets no paper to
						// apply.
						destFile = NativeTiffProcessing.applyCompanyPaperToFile(
								inputFileName, "", "", orientation);

						encodedTiff = readFile(destFile);

						boolean deleted = destFile.delete();
						if (!deleted) {
							main.logActivityError(MessageFormatter.formatMessage("Could_not_delete", destFile.getName()));
						}
					} else {
						main.setStatus(bundle.getString(" frame_Status5"));

						List<RenderedImage> images = new LinkedList<RenderedImage>();
						// Here the pages are read straight from the file. The finally block closes
						// the stream only after encodeTiff has consumed every page.
						SeekableStream s = new FileSeekableStream(inputFileName);
						try {

						ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", s, null);
						int numPages = decoder.getNumPages();
						for (int i = 0; i < numPages; i++) {
							RenderedImage v = decoder.decodeAsRenderedImage(i);
							v = flattenTiles(v);
							v = new NullOpImage(v, null, null,
									NullOpImage.OP_COMPUTE_BOUND);
							images.add(rotatePage(v, orientation));
						}

						encodedTiff = encodeTiff(images);
						} finally {
							s.close();
						}

					}
				} else {
					encodedTiff = readFile(inputFileName);
				}
			} else {
				// With only a watermark, the watermark takes the place of the company paper for
				// every page, the first included. Here the page is the first source of "add",
				// which does not change the sum.
				File cFile = new File(watermarkFile);
				byte[] buffer = readFile(cFile);
				SeekableStream s = new ByteArraySeekableStream(buffer);
				RenderedImage paper = null;
				paper =
						ImageCodec.createImageDecoder("tiff", s, null).decodeAsRenderedImage();
				paper = flattenTiles(paper);
				RenderedImage landscapePaper = null;

				main.setStatus(bundle.getString("frame_Status8"));
				LinkedList<RenderedImage> paperImages = new LinkedList<RenderedImage>();
				RenderedImage paperPage;
				buffer = readFile(inputFileName);
				SeekableStream inputStream = new ByteArraySeekableStream(buffer);

				ImageDecoder decoder = ImageCodec.createImageDecoder("tiff", inputStream, null);
				int numPages = decoder.getNumPages();
				for (int i = 0; i < numPages; i++) {
					paperPage = decoder.decodeAsRenderedImage(i);
					paperPage = flattenTiles(paperPage);
					paperPage = new NullOpImage(
							paperPage, null, null, NullOpImage.OP_COMPUTE_BOUND);
					ParameterBlock pb = new ParameterBlock();
					pb.addSource(paperPage);
					if (paperPage.getWidth() > paperPage.getHeight()) {
						// As above, the turned watermark is built on the first wide page and
						// reused for later ones.
						if (landscapePaper==null) {
							landscapePaper = rotatePage(paper, PsUtils.LANDSCAPE);
						}
						pb.addSource(landscapePaper);
					} else {
						pb.addSource(paper);
					}
					paperPage = JAI.create("add", pb, null);

					if (orientation == PsUtils.LANDSCAPE
							|| orientation == PsUtils.SEASCAPE) {
						paperPage = rotatePage(paperPage, orientation);
					}
					paperImages.addLast(paperPage);
				}
				main.setStatus(bundle.getString("frame_Status9"));

				encodedTiff = encodeTiff(paperImages);
			}
		}

		// Each branch that completes ends by removing the input file. A failed delete is logged
		// and reported through main, but the encoded bytes are still returned.
		if (inputFileName.exists()) {
			boolean success = inputFileName.delete();
			if (!success) {
				logger.error("Couln't delete file '{}'", inputFileName);
				main.logActivityError(MessageFormatter.formatMessage("Could_not_delete", inputFileName.getName()));
			}
		}
		return encodedTiff;
	}

	/**
	 * An image split into more than one tile in either direction is copied into a single
	 * BufferedImage. An image with a single tile is returned as it is.
	 */
	private static RenderedImage flattenTiles(RenderedImage p1) {
		if ((p1.getNumXTiles() > 1) || (p1.getNumYTiles() > 1)) {
			return PlanarImage.wrapRenderedImage(p1).getAsBufferedImage();
		}
		return p1;
	}

	/**
	 * Allocates an array of file.length() bytes; readNBytes stops early only at end of file,
	 * leaving the rest zero. SneakyThrows lets an IOException escape without a throws clause, and
	 * the stream is closed even when reading fails.
	 */
	@SneakyThrows
	private static byte[] readFile(final File file) {
		InputStream in = null;
		try {
			final byte[] buffer = new byte[(int) file.length()];
			in = new FileInputStream(file);

			in.readNBytes(buffer, 0, buffer.length);


			return buffer;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * The pages of tiff1 come first, then those of each file in list order. TiffPieceFactory turns
	 * each element, whether byte array or File, into a page sequence.
	 */
	public static byte[] combineTiffPages(final byte[] tiff1,
			final List<File> tiffFiles2) {
		
		List<Object> tiffs=new ArrayList<Object>(tiffFiles2.size()+1);
		tiffs.add(tiff1);
		tiffs.addAll(tiffFiles2);
		
		return encodeTiff(tiffs);
	}
	
	public static byte[] encodeTiffFiles(List<File> tiffs){
		return encodeTiff(tiffs);
	}

	/**
	 * The first page is encoded directly. Any further pages reach the encoder through
	 * setExtraImages as the iterator itself, so they are decoded one at a time while the encoder
	 * writes. Sources stay open until encode returns, and the finally block then releases them. An
	 * empty list fails inside the TiffPageIterator constructor.
	 */
	@SneakyThrows
	private static byte[] encodeTiff(List<? extends Object> tiffs){
		TiffPageIterator pageIterator=null;
		try {
			pageIterator=new TiffPageIterator(tiffs);
			
			Object[] firstPage=pageIterator.nextPage();
			RenderedImage firstPageImage=(RenderedImage)firstPage[0];
			TIFFEncodeParam params=(TIFFEncodeParam)firstPage[1];
			
			if(pageIterator.hasNext()){
				params.setExtraImages(pageIterator);
			}
			
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(129000);
			
			ImageEncoder encoder=ImageCodec.createImageEncoder("TIFF",byteArrayOutputStream,params);
			encoder.encode(firstPageImage);
			
			byteArrayOutputStream.flush();
			byteArrayOutputStream.close();
			
			return byteArrayOutputStream.toByteArray();
		} finally {
			if (pageIterator != null) {
				pageIterator.releaseSources();
			}
		}


	}

	/**
	 * Every page gets Group 4 compression, strips rather than tiles, and the same five extra tags.
	 * Only the NewSubfileType value depends on hasNext.
	 */
	private static TIFFEncodeParam createEncodeParams(RenderedImage image, boolean hasNext) {
		final TIFFEncodeParam p = new TIFFEncodeParam();
		p.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
		p.setWriteTiled(false);
		p.setTileSize(image.getWidth(), image.getHeight());

		TIFFField[] fields = new TIFFField[5];
		// PhotometricInterpretation
		byte[] inkBlack = new byte[] { (byte) 3 };
		fields[0] = new TIFFField(262, 1, 1, inkBlack);
		// ResolutionUnit: inch
		char[] packed = new char[] { (char) 2 };
		fields[3] = new TIFFField(296, 3, 1, packed);

		// XResolution and YResolution: 300 dpi
		long[][] dpi600 = new long[1][2];
		dpi600[0][0] = 300; // numerator
		dpi600[0][1] = 1; // denominator
		fields[1] = new TIFFField(282, 5, 1, dpi600);
		fields[2] = new TIFFField(283, 5, 1, dpi600);

		// NewSubfileType: 2 marks a page of a multi-page document
		long[] fillOrder = new long[] { hasNext ? 2 : 0 };
		// TiffPageIterator fixes morePages on its first page, so all pages of one output carry the
		// same value: 2 when there are two or more pages, 0 for a single page.
		fields[4] = new TIFFField(254, 4, 1, fillOrder);

		p.setExtraFields(fields);

		return p;
	}

	/**
	 * LANDSCAPE maps to ROTATE_90, and any other value, SEASCAPE included, maps to ROTATE_270, a
	 * quarter turn the other way. Width and height swap.
	 */
	public static RenderedImage rotatePage(RenderedImage wVector, int rotate) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(wVector);
		pb.add(rotate == PsUtils.LANDSCAPE ? TransposeDescriptor.ROTATE_90
				: TransposeDescriptor.ROTATE_270);
		return JAI.create("transpose", pb);
	}

	/**
	 * Yields the pages of all sources in list order, each as a two-element array of image and
	 * encode parameters. nextPage serves the first page to encodeTiff, and next serves the rest to
	 * the encoder.
	 */
	private static class TiffPageIterator implements Iterator<Object[]> {

		//This is the iterator holding the list of tiff files or byte arrays passed into the constructor. 
		private final Iterator<? extends Object> sourcePages;
		private Iterator<RenderedImage> imageIterator;
		/**
		 * morePages is computed once, on the first nextPage call after the first page is taken, so
		 * it tells whether the whole output has more than one page.
		 */
		private boolean first = true;
		private boolean morePages;
		
		private final LinkedList<ImageSequence> loadedSequences=new LinkedList<ImageSequence>();

		/**
		 * The first source is opened at once, so an empty list throws NoSuchElementException here.
		 */
		public TiffPageIterator(List<? extends Object> tiffs) throws IOException {
			this.sourcePages=tiffs.iterator();
			
			//Get the image sequence of the first source
			ImageSequence firstSequence=TiffPieceFactory.create(sourcePages.next());
			
			imageIterator=firstSequence.iterator();
			loadedSequences.add(firstSequence);
			
			
		}
		
		@Override
		public boolean hasNext() {
			// Pages remain if the current sequence has more or if unopened sources are left.
			return sourcePages.hasNext() || imageIterator.hasNext();
		}

		@Override
		public Object[] next() {
			return nextPage();
		}

		public Object[] nextPage(){
			// A new source is opened only when the current sequence is used up. Checked exceptions
			// from the factory are wrapped because Iterator.next cannot throw them.
			if (!imageIterator.hasNext()){
				try {
					//Only get next iterator if current one doesnt have any more 
					ImageSequence newImageSequence=TiffPieceFactory.create(sourcePages.next());
					imageIterator=newImageSequence.iterator();
					loadedSequences.add(newImageSequence);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}

			Object[] page=new Object[2];
			RenderedImage pageImage=imageIterator.next();
			page[0]=pageImage;

			if (first) {
				first = false;
				morePages = hasNext();
			}

			page[1]=TiffPaperComposer.createEncodeParams(pageImage, morePages);
			return page;
		}

		@Override
		public void remove() {
		}

		/**
		 * Closes input streams for imagesequences
		 */
		public void releaseSources() {
			// Closes every sequence opened so far and ignores close errors, so one failing close
			// does not leave the rest open.
			for (ImageSequence sequence : loadedSequences) {
				IoUtils.closeQuietly(sequence);
			}
		}

	}
}
