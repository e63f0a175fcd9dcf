package com.util.codec;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the gateway protocol: one-line strings, and streams that decode or encode while
 * the data passes through.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }

    /**
     * Decodes the base64 text read from the wrapped stream; line breaks are skipped. A read into
     * an array returns as many bytes as fit, or as the stream still holds.
     */
    public static class DecodingInputStream extends FilterInputStream {

        public DecodingInputStream(InputStream in) {
            super(Base64.getMimeDecoder().wrap(in));
        }
    }

    /**
     * Encodes what is written into base64 on the wrapped stream. close() writes the padding and
     * closes the wrapped stream.
     */
    public static class EncodingOutputStream extends FilterOutputStream {

        public EncodingOutputStream(OutputStream out) {
            super(Base64.getEncoder().wrap(out));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }
    }
}
