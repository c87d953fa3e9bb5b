package com.zalneno.tools.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses byte data using Gzip
 */
public class Compressor {

    /**
     * @param data the original data
     * @return the gzipped data
     * @throws IOException
     */
    public static byte[] compress(byte data[]) throws IOException {
        // buffer sizes must be positive
        int size = Math.max(data.length / 2, 1);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // Both buffers use half the input length, at least 1. A 10-byte input gives 5, and an
        // empty one gives 1.
        GZIPOutputStream gzip_os = new GZIPOutputStream(bos, size);
        BufferedOutputStream buff_os = new BufferedOutputStream(gzip_os, size);
        buff_os.write(data, 0, data.length);
        // Closing flushes the buffer and writes the gzip trailer. Until then bos is incomplete.
        buff_os.close();

        return bos.toByteArray();
    }
    
    /**
     * @param data the gzipped data
     * @return the decompressed data
     * @throws IOException
     */
    public static byte[] decompress(byte data[]) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);

        GZIPInputStream gzip_in = new GZIPInputStream(bis);
        BufferedInputStream buff_in = new BufferedInputStream(gzip_in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks are as long as the compressed input, so output is copied at most that many bytes
        // at a time.
        byte[] buff = new byte[data.length];
        int read = 0;
        // read returns -1 only at the end of the gzip stream.
        while ((read = buff_in.read(buff, 0, data.length)) != -1) {
            out.write(buff, 0, read);
        }
        buff_in.close();
        out.close();
        
        return out.toByteArray();
    }

}
//end of Compressor.java
