/*
 * Loads images and raw bytes for assets listed in AssetManifest by index, prefixing each file name
 * with a path. It can also rebuild a palette PNG at a new size. loadScaledImage keeps one
 * resource's bytes cached by index. scalePng copies the IHDR, PLTE, optional tRNS and IEND chunks
 * and writes a fresh IDAT. Its rows are resampled nearest-neighbour into an uncompressed deflate
 * block with new CRC-32 and Adler-32 values. All instances build paths in one static StringBuffer.
 * The static initializer or staticClinitSuperClone creates it, and staticSuperCleaningRoutine
 * nulls it, so paths can be built only while it exists.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class PngImageLoader implements LookupTables, ImageIndexTable, AssetManifest, SoundTables {
    private String pathPrefix;
    private static StringBuffer pathBuilder;
    /**
     * CRC-32 lookup table, built per instance by initCrcTable.
     */
    private int[] crcTable;
    /**
     * Index and raw bytes of the resource last read by loadScaledImage; loadImage resets both.
     */
    private int cachedIndex;
    private byte[] cachedBytes;

    public PngImageLoader() {
        this("");
        initCrcTable();
    }

    public PngImageLoader(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        initCrcTable();
    }

    public static final int getFrameCode(int index) {
        return AssetManifest.fileSizes[index];
    }

    public static final String getFileName(int index) {
        return AssetManifest.fileNames[index];
    }

    public final Image loadImage(int index) {
        // Loading a plain image drops the scaled-image cache first, freeing its byte array.
        cachedIndex = -1;
        cachedBytes = null;
        try {
            pathBuilder.delete(0, pathBuilder.length());
            pathBuilder.append(pathPrefix);
            pathBuilder.append(getFileName(index));
            return MultiME.createImage(pathBuilder.toString(), "ch");
        } catch (Throwable e) {
            // Any Throwable, including a missing resource, yields null.
            return null;
        }
    }

    public final InputStream openResource(int index) {
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append(pathPrefix);
        pathBuilder.append(getFileName(index));
        // Returns whatever MultiME gives for the built path; readResourceBytes treats null as
        // failure.
        return MultiME.getResourceAsStream(this.getClass(), pathBuilder.toString(), "ch");
    }

    public final byte[] readResourceBytes(int index) {
        // The length is not known beforehand, so a first full pass counts bytes one at a time; if
        // that pass fails, the count reached so far is kept.
        int size = 0;
        InputStream in = null;

        // first pass only counts the bytes of the resource
        try {
            in = this.openResource(index);

            while (in.read() >= 0) {
                ++size;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            MonkeyGameScreen.sleep(25);
        }

        byte[] data = new byte[size];
        InputStream stream = null;

        try {
            // Opened a second time to fill an array of the counted size.
            if ((stream = this.openResource(index)) == null) {
                return null;
            }

            int read = 0;
            while (read < size) {
                int n = stream.read(data, read, size - read);
                // A stream that ends early leaves the rest of the array zero rather than failing.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void clearCache() {
        this.cachedBytes = null;
        MonkeyGameScreen.sleep(25);
    }

    public final Image loadScaledImage(int index, int targetWidth, int targetHeight) {
        // Only one resource is cached. Repeated calls for one index at different sizes reuse its
        // bytes, while alternating indices rereads the file each time.
        if (index != this.cachedIndex) {
            this.cachedIndex = index;
            this.cachedBytes = this.readResourceBytes(index);
        }

        if (this.cachedBytes == null) {
            return null;
        } else {
            return this.scalePng(this.cachedBytes, 0, targetWidth, targetHeight);
        }
    }

    /**
     * The IHDR copy below reads from position 0, so data must begin with the signature, as
     * loadScaledImage passes it; a wrong signature returns null.
     */
    public final Image scalePng(byte[] data, int offset, int targetWidth, int targetHeight) {
        int ihdrOffset = 0;
        int ihdrLength = 0;
        int plteOffset = 0;
        int plteLength = 0;
        int trnsOffset = 0;
        int trnsLength = 0;
        int idatOffset = 0;
        int iendOffset = 0;
        int iendLength = 0;
        // PNG signature
        if (this.unsignedByte(data[offset++]) != 137 ||
                this.unsignedByte(data[offset++]) != 80 ||
                this.unsignedByte(data[offset++]) != 78 ||
                this.unsignedByte(data[offset++]) != 71 ||
                this.unsignedByte(data[offset++]) != 13 ||
                this.unsignedByte(data[offset++]) != 10 ||
                this.unsignedByte(data[offset++]) != 26 ||
                this.unsignedByte(data[offset++]) != 10) {
            return null;
        }
        // locate the IHDR, PLTE, tRNS, IDAT and IEND chunks
        while (offset < data.length && iendOffset == 0) {
            // Each chunk is length (4), type (4), data and CRC (4); the saved offsets point at the
            // length field.
            int chunkStart = offset;
            int chunkLength = this.readInt(data, offset);
            offset += 4;
            int chunkType = this.readInt(data, offset);
            offset += 4;

            if (chunkType == 1229472850) {
                ihdrOffset = chunkStart;
                ihdrLength = chunkLength;
            } else if (chunkType == 1347179589) {
                plteOffset = chunkStart;
                plteLength = chunkLength;
            } else if (chunkType == 1951551059) {
                trnsOffset = chunkStart;
                trnsLength = chunkLength;
            } else if (chunkType == 1229209940) {
                idatOffset = chunkStart;
            } else if (chunkType == 1229278788) {
                iendOffset = chunkStart;
                iendLength = chunkLength;
            }

            // Skips the data and the 4-byte CRC; the loop ends once IEND is seen or the data runs
            // out.
            offset += chunkLength;
            offset += 4;
        }

        // Width and height are the first two IHDR fields, 8 bytes past the chunk's length field.
        int width = this.readInt(data, ihdrOffset + 8);
        int height = this.readInt(data, ihdrOffset + 8 + 4);
        // 16.16 fixed-point scaling, rounded
        int newWidth = FixedMath.multiply(width << 16, targetWidth) + 32768 >> 16;
        int newHeight = FixedMath.multiply(height << 16, targetHeight) + 32768 >> 16;
        // A factor that rounds to zero still gives a 1-pixel dimension.
        if (newWidth <= 0) {
            newWidth = 1;
        }

        if (newHeight <= 0) {
            newHeight = 1;
        }

        // IHDR, PLTE, IDAT and IEND; tRNS adds a fifth.
        int numChunks = 4;
        // zlib header and stored block header (7) + rows with filter byte + adler32 (4)
        int iDATSize = 7 + (newWidth * newHeight + newHeight) + 4;
        int pngSize = ihdrLength + plteLength + iDATSize + iendLength;

        if (trnsLength > 0) {
            ++numChunks;
            pngSize += trnsLength;
        }

        pngSize += 8;
        // Each chunk adds 12 bytes of length, type and CRC around its data; the 8 added before are
        // the signature.
        pngSize += numChunks * 12;
        byte[] out = new byte[pngSize];
        int outOffset = 0;
        // Copies the signature plus the IHDR length, type and data, so IHDR must be the first
        // chunk, right after the signature.
        System.arraycopy(data, 0, out, 0, 8 + ihdrLength + 8);
        outOffset += 8 + ihdrLength + 8;
        // Offsets 16 and 20 are IHDR's width and height fields in the output.
        this.writeInt(newWidth, out, 16);
        this.writeInt(newHeight, out, 20);
        // The CRC covers the IHDR type and data from offset 12 and has to be recomputed because
        // the size fields changed.
        int crc = this.crc32(out, 12, ihdrLength + 4);
        this.writeInt(crc, out, outOffset);
        outOffset += 4;
        // PLTE is copied whole, header and CRC included, so the source must contain one.
        System.arraycopy(data, plteOffset, out, outOffset, plteLength + 8 + 4);
        outOffset += plteLength + 8 + 4;
        if (trnsLength > 0) {
            System.arraycopy(data, trnsOffset, out, outOffset, trnsLength + 8 + 4);
            outOffset += trnsLength + 8 + 4;
        }

        this.writeInt(iDATSize, out, outOffset);
        outOffset += 4;
        this.writeInt(1229209940, out, outOffset);
        outOffset += 4;
        this.writeScaledPixels(data, idatOffset + 8, width, height, out, outOffset, newWidth, newHeight);
        // outOffset - 4 is the IDAT type field, which the CRC covers along with the new data.
        crc = this.crc32(out, outOffset - 4, iDATSize + 4);
        outOffset += iDATSize;
        this.writeInt(crc, out, outOffset);
        outOffset += 4;
        System.arraycopy(data, iendOffset, out, outOffset, iendLength + 8 + 4);
        return Image.createImage(out, 0, out.length);
    }

    private void writeScaledPixels(byte[] src, int srcOffset, int srcWidth, int srcHeight, byte[] dst, int dstOffset, int dstWidth, int dstHeight) {
        int pos = dstOffset;
        // zlib header and stored block flag are taken from the source
        System.arraycopy(src, srcOffset, dst, pos, 3);
        pos += 3;
        // One filter byte plus dstWidth pixel bytes per row; the stored-block length field is 16
        // bits, so this value must stay below 65536.
        int compressedSize = dstWidth * dstHeight + dstHeight;
        // LEN and its one's complement NLEN are little-endian, unlike the rest of the PNG.
        this.writeShort((short) compressedSize, dst, pos);
        pos += 2;
        this.writeShort((short) (~compressedSize), dst, pos);
        pos += 2;
        // Skips the source's 7-byte zlib and stored-block header, so the source IDAT must itself
        // be a stored block with one byte per pixel.
        srcOffset += 7;
        // Doubled sizes let the error terms start at half a step (srcWidth, srcHeight), so each
        // destination pixel takes the source pixel nearest its centre.
        int sl = srcWidth << 1;
        int sh = srcHeight << 1;
        int srcRow = 0;
        int srcStride = srcWidth + 1;
        int dl = dstWidth << 1;
        int dh = dstHeight << 1;
        int dstRow = 0;
        int dstStride = dstWidth + 1;
        int yError = srcHeight;
        boolean rowsDone = false;

        // nearest-neighbour resampling, each row keeps its leading filter byte
        while (!rowsDone) {
            // Each source row adds dh and emits one destination row for each time yError exceeds
            // sh. Shrinking 4 rows to 2 gives sh 8, dh 4 and yError 4, then 8, then 12, so source
            // row 1 becomes row 0. The next two steps give 8 and 12 again, so source row 3 becomes
            // row 1.
            yError += dh;
            while (yError > sh) {
                yError -= sh;
                int srcCol = 0;
                int dstCol = 0;
                int xError = srcWidth;
                boolean colsDone = false;
                while (!colsDone) {
                    xError += dl;
                    while (xError > sl) {
                        xError -= sl;
                        // The + 1 skips each row's filter byte on both sides; the destination
                        // filter byte stays zero from allocation, meaning no filtering.
                        dst[pos + dstCol + dstRow * dstStride + 1] = src[srcOffset + srcCol + srcRow * srcStride + 1];
                        if (++dstCol >= dstWidth) {
                            colsDone = true;
                            break;
                        }
                    }
                    srcCol++;
                }
                if (++dstRow >= dstHeight) {
                    rowsDone = true;
                    break;
                }
            }
            srcRow++;
        }

        // Adler-32 starts at 1, covers the raw row bytes after the 7-byte header, and is stored
        // big-endian right after them.
        int adlerChecksum = this.adler32(dst, 1, dstOffset + 7, compressedSize);
        this.writeInt(adlerChecksum, dst, pos + compressedSize);
    }

    private void initCrcTable() {
        this.crcTable = new int[256];

        // Reflected CRC-32 table for polynomial 0xedb88320, the CRC used by PNG chunks.
        for (int i = 0; i <= 255; ++i) {
            int c = i;

            for (int k = 8; k > 0; --k) {
                if ((c & 1) == 1) {
                    c = c >>> 1 ^ 0xedb88320;
                } else {
                    c >>>= 1;
                }
            }

            this.crcTable[i] = c;
        }
    }

    public final int adler32(byte[] data, int adler, int offset, int length) {
        // The two 16-bit Adler sums are packed into adler, and each is kept modulo 65521.
        int a = adler & 0xffff;
        int b = adler >>> 16;

        while (length-- > 0) {
            a = (a + (data[offset++] & 255)) % 65521;
            b = (b + a) % 65521;
        }

        return b << 16 | a;
    }

    public final int crc32(byte[] data, int start, int len1) {
        // Starting at all ones and inverting at the end gives the standard CRC-32 of the len1
        // bytes from start.
        int crc = -1;

        for (int i = start; i < start + len1; ++i) {
            crc = crc >>> 8 ^ this.crcTable[255 & data[i] ^ crc & 255];
        }

        return ~crc;
    }

    private int readInt(byte[] data, int offset) {
        // Big-endian, as PNG stores integers.
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24 & 255);
        data[offset + 1] = (byte) (value >> 16 & 255);
        data[offset + 2] = (byte) (value >> 8 & 255);
        data[offset + 3] = (byte) (value & 255);
    }

    private void writeShort(short value, byte[] data, int offset) {
        data[offset] = (byte) (value & 255);
        data[offset + 1] = (byte) (value >> 8 & 255);
    }

    private int unsignedByte(byte b) {
        return 255 & b;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ch");
        // Recreates the shared path buffer after staticSuperCleaningRoutine has nulled it.
        pathBuilder = new StringBuffer(80);
    }

    public static void staticSuperCleaningRoutine() {
        pathBuilder = null;
    }

    static {
        MultiME.classLoaded("ch");
        pathBuilder = new StringBuffer(80);
    }
}
