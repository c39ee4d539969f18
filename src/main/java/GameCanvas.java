/*
 * Base full-screen canvas that manages game data. It parses a binary resource map that indexes
 * packed data files, loads and frees those packages on demand, saves and reads one byte-array slot
 * through RMS record stores, and builds indexed-colour PNG images in memory, computing its own
 * CRC-32 and Adler-32. loadResourceMap must run before loadPackage, unloadPackage or
 * readTwoCharString, because it allocates and fills the tables they index. Most state is static,
 * so all instances share it. Drawing is left to subclasses through paintScreen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply paintScreen and run(). Every repaint is forwarded unchanged to paintScreen.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {

    public abstract void paintScreen(Graphics graphics);

    public void paint(Graphics graphics) {
        paintScreen(graphics);
    }

    /**
     * Writes pageData[recordIndex] to the record store named recordPrefix plus the index, for
     * example "BRRS1" for index 1. It returns true only when addRecord succeeds. A null slot
     * returns false without touching the store, and every store exception is swallowed and also
     * yields false.
     */
    private boolean loadRecord(int recordIndex) {
        String name = this.recordPrefix + recordIndex;
        if (this.pageData[recordIndex] == null) {
            return false;
        }
        try {
            // Removes the whole store first, so the reopen below starts from a store with no
            // records. A missing store throws here, and that exception is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception storeName) {
        }

        RecordStore storeName = null;
        boolean loaded = false;
        try {
            // The second argument creates the store if it is absent.
            if ((storeName = RecordStore.openRecordStore(name, true)) != null) {
                int existingId = -1;
                // Finds the id of any record already present, so it can be removed only after the
                // new copy has been added. The store then never holds zero records partway through
                // the write.
                if (storeName.getNumRecords() > 0) {
                    RecordEnumeration enumeration = storeName.enumerateRecords(null, null, false);
                    if (enumeration != null) {
                        existingId = enumeration.nextRecordId();
                        enumeration.destroy();
                    }
                }
                storeName.addRecord(this.pageData[recordIndex], 0, this.pageData[recordIndex].length);
                if (existingId != -1) {
                    storeName.deleteRecord(existingId);
                }
                loaded = true;
            }
        } catch (Exception e) {
        }

        // Closes the store even when the write failed, as long as it was opened.
        try {
            if (storeName != null) {
                storeName.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Returns the first record, in enumeration order, of the store for pageIndex, or null. Null
     * comes back when the store does not exist, since it is opened without creation and the
     * exception is swallowed, and also when it holds no records.
     */
    private byte[] getPageData(int pageIndex) {
        String name = this.recordPrefix + pageIndex;
        byte[] data = null;
        try {
            RecordStore storeName = RecordStore.openRecordStore(name, false);
            if (storeName != null) {
                RecordEnumeration enumeration = storeName.enumerateRecords(null, null, false);
                if (enumeration != null && enumeration.hasNextElement()) {
                    data = enumeration.nextRecord();
                }
                storeName.closeRecordStore();
            }
        } catch (Exception storeName) {
        }
        return data;
    }

    private static long seed;

    // Linear congruential generator over a 48-bit state.
    private static int nextRandom(int max) {
        // Advances the 48-bit state by seed*multiplier+11, masked to 48 bits. Shifting out the low
        // 17 bits leaves 31 bits, so the int is never negative.
        int value = (int) ((seed = seed * 25214903917L + 11L & 281474976710655L) >>> 17);
        // A zero bound returns 0 and avoids division by zero. For example, max 6 gives a result
        // from 0 to 5.
        return max == 0 ? 0 : value % max;
    }

    private String recordPrefix = "BRRS";

    /**
     * Places data in slot 1 and writes that slot through loadRecord. It returns whether the write
     * succeeded.
     */
    public final boolean saveRecordData(byte[] data, int size) {
        this.pageData[1] = data;
        return loadRecord(1);
    }

    /**
     * One byte array per save slot. Only index 1 is used by the methods shown.
     */
    private byte[][] pageData = new byte[2][];

    /**
     * Always reads the store for slot 1, whatever argument is passed.
     */
    public final byte[] loadRecordData(int unused) {
        return getPageData(1);
    }

    /**
     * Parses the "resmap" resource sequentially, with offsetBase tracking the read position. The
     * layout is: byte 1 holds the package count. The int at offset 2 gives the entry count of a
     * second table. Then come 2 bytes copied into buffer, 9 bytes per package, and 9 bytes per
     * entry of the second table. Next is a counted list of (short, int) pairs, then a counted list
     * of int arrays. For example, 3 packages and 2 entries put the pair count at offset
     * 2+4+2+27+18 = 53.
     */
    public final void loadResourceMap() {
        byte[] resData = null;

        byte[] buffer = readResource("resmap", -1);
        resData = buffer;

        // Byte 0 is never read. The count is masked to 0..255.
        int numColors = resData[1] & 255;
        int offsetBase = 2;
        int numSounds = readInt(resData, offsetBase);
        offsetBase += 4;
        GameCanvas.buffer = new byte[2];
        System.arraycopy(resData, offsetBase, GameCanvas.buffer, 0, GameCanvas.buffer.length);
        offsetBase += GameCanvas.buffer.length;

        paletteData2 = new byte[numColors * 9];
        System.arraycopy(resData, offsetBase, paletteData2, 0, paletteData2.length);
        offsetBase += paletteData2.length;

        imageData = new byte[numSounds * 9];
        System.arraycopy(resData, offsetBase, imageData, 0, imageData.length);
        offsetBase += imageData.length;

        // Each pair takes 6 bytes: a signed big-endian short at the even index, then an int at the
        // odd index.
        int levelCount = resData[offsetBase++] & 255;
        if (levelCount != 0) {
            angleTable = new int[levelCount << 1];
            int i = 0;
            while (i < levelCount) {
                angleTable[i << 1] = readShort(resData, offsetBase);
                angleTable[(i << 1) + 1] = readInt(resData, offsetBase + 2);
                i++;
                offsetBase += 6;
            }
        }

        // Each entry is a 4-byte count followed by that many big-endian ints. An entry with a zero
        // count stays null in frameParts.
        int tileCount = resData[offsetBase++] & 255;
        if (tileCount != 0) {
            this.frameParts = new int[tileCount][];
            int tileIndex = 0;
            while (tileIndex < tileCount) {
                int partCount = readInt(resData, offsetBase);
                offsetBase += 4;
                if (partCount != 0) {
                    this.frameParts[tileIndex] = new int[partCount];
                    int partIndex = 0;
                    while (partIndex < partCount) {
                        this.frameParts[tileIndex][partIndex] = readInt(resData, offsetBase);
                        partIndex++;
                        offsetBase += 4;
                    }
                }
                tileIndex++;
            }
        }

        // One slot per package, all null until loadPackage fills them.
        spriteData = new byte[numColors][];
    }

    /**
     * Big-endian signed 16-bit read. For example, bytes FF FE give -2, which stays sign-extended
     * when stored into an int.
     */
    private static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
    }

    /**
     * Big-endian 32-bit read of four bytes starting at offset.
     */
    private static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 255) << 24) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255);
    }

    /**
     * Writes value big-endian and returns the offset just past it, so calls can be chained. For
     * example, writeInt(b, 0, 13) stores 0,0,0,13 and returns 4.
     */
    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value >> 24);
        buffer[offset++] = (byte) (value >> 16);
        buffer[offset++] = (byte) (value >> 8);
        buffer[offset++] = (byte) value;
        return offset;
    }

    private static Class resourceClass;

    /**
     * The Class of the first instance that asks is cached and reused for all later lookups. The
     * leading "/" makes the name absolute within the application's resources.
     */
    private DataInputStream openResource(String name) {
        if (resourceClass == null) {
            resourceClass = getClass();
        }
        return new DataInputStream(resourceClass.getResourceAsStream("/" + name));
    }

    /**
     * A length of -1 reads byte by byte until end of stream. Any other length reads exactly that
     * many bytes. On an exception the result is null when reading to the end. In the fixed-length
     * case it is the already allocated array, possibly only partly filled.
     */
    private byte[] readResource(String name, int length) {
        byte[] value = null;
        DataInputStream stream = openResource(name);
        try {
            if (length == -1) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int byteValue;
                while ((byteValue = stream.read()) != -1) {
                    buffer.write(byteValue);
                }
                value = buffer.toByteArray();
                buffer.close();
            } else {
                value = new byte[length];
                stream.readFully(value);
            }
            stream.close();
        } catch (Exception stream2) {
        }
        return value;
    }

    /**
     * Loads package packageIndex into spriteData once; later calls return at once. Its 9-byte
     * table entry holds a file id byte (-1 means no file), a byte offset into the "pk" file and a
     * size. The loop keeps reading until size bytes arrive or read returns 0 or less. Bytes not
     * delivered stay zero.
     */
    public final void loadPackage(int packageIndex) {
        if (spriteData[packageIndex] != null) {
            return;
        }

        byte packageId = paletteData2[packageIndex * 9];
        if (packageId != -1) {
            String name = "pk" + packageId;
            int offset = readInt(paletteData2, packageIndex * 9 + 1);
            int size = readInt(paletteData2, packageIndex * 9 + 5);
            DataInputStream stream = openResource(name);
            try {
                stream.skip(offset);
                int total = 0;
                spriteData[packageIndex] = new byte[size];
                int read;
                while ((read = stream.read(spriteData[packageIndex], total, size - total)) > 0) {
                    total += read;
                }
                stream.close();
            } catch (IOException name2) {
            }
        }
        // Runs after every load attempt, including ones with no file, but not after the early
        // return for an already loaded package.
        System.gc();
    }

    /**
     * Drops the package bytes and runs the collector only if something was loaded, so a later
     * loadPackage reloads it from its file.
     */
    public static void unloadPackage(int index) {
        if (spriteData[index] != null) {
            spriteData[index] = null;
            System.gc();
        }
    }

    /**
     * Converts the bytes returned by getResourceData into big-endian ints, four bytes each. 1 to 3
     * trailing bytes are ignored. When no data is returned, the result is null.
     */
    public final int[] readIntArray(int count) {
        byte[] data = null;
        int[] values = null;

        byte[] loaded;
        if ((loaded = getResourceData(count)) != null) {
            data = loaded;
            values = new int[data.length >> 2];
            int loadedCount = 0;
            while (loadedCount < values.length) {
                values[loadedCount] = readInt(data, loadedCount << 2);
                loadedCount++;
            }
        }
        return values;
    }

    /**
     * Builds a string from two bytes of buffer starting at index*2, using the platform default
     * encoding.
     */
    public static String readTwoCharString(int index) {
        return new String(GameCanvas.buffer, index << 1, 2);
    }

    // Builds an indexed-colour PNG in memory: signature, IHDR, PLTE, tRNS,
    // IDAT (given as is, or wrapped in stored deflate blocks) and IEND.
    private static Image createPngImage(int width, int height, int bitDepth, byte[] alpha, byte[] pixels, boolean compressed) {
        // Evaluates to width, so every row holds one byte per pixel.
        int rowBytes = ((width << 3) + 7) >> 3;
        // When uncompressed, each row gains one leading filter byte. For example, width 100 and
        // height 50 give 101*50 = 5050 bytes.
        int rawLen = compressed ? pixels.length : (rowBytes + 1) * height;
        // The largest whole number of filtered rows that fits in 64000 bytes. This keeps each
        // stored block under the 16-bit length limit and ending on a row boundary. For example,
        // rows of 101 bytes give 633*101 = 63933.
        int maxBlock = 64000 / (rowBytes + 1) * (rowBytes + 1);
        // alpha holds 4 bytes per palette entry: alpha first, then red, green and blue.
        int alphaLen = alpha.length >> 2;
        int offset = 0;
        // 87 bytes cover the signature, the fixed chunk headers and CRCs, the header chunk's 13
        // data bytes, the 2-byte zlib header and the 4-byte Adler-32. The rest is 4 bytes per
        // palette entry, plus 5 per stored block, plus the image data.
        byte[] png = new byte[87 + alphaLen * 4 + 5 * ((rawLen + maxBlock - 1) / maxBlock) + rawLen];
        offset = writeInt(png, 0, -1991225785);
        offset = writeInt(png, offset, 218765834);
        offset = writeInt(png, offset, 13);
        offset = writeInt(png, offset, 1229472850);
        offset = writeInt(png, offset, width);
        offset = writeInt(png, offset, height);
        // Bit depth 8. The following int packs colour type 3 (indexed) with zero compression,
        // filter and interlace.
        png[offset++] = 8;
        offset = writeInt(png, offset, 0x03000000);
        // crc32 reads backwards from offset, so 17 covers the 4-byte chunk type plus the 13 data
        // bytes just written.
        offset = writeInt(png, offset, crc32(png, offset, 17));
        offset = writeInt(png, offset, alphaLen * 3);
        offset = writeInt(png, offset, 1347179589);
        int i = 0;
        while (i < alphaLen) {
            png[offset++] = alpha[(i << 2) + 1];
            png[offset++] = alpha[(i << 2) + 2];
            png[offset++] = alpha[(i << 2) + 3];
            i++;
        }
        // The palette CRC spans the chunk type plus 3 bytes per entry.
        offset = writeInt(png, offset, crc32(png, offset, alphaLen * 3 + 4));
        offset = writeInt(png, offset, alphaLen);
        offset = writeInt(png, offset, 1951551059);
        int j = 0;
        while (j < alphaLen) {
            png[offset++] = alpha[j << 2];
            j++;
        }
        // The transparency CRC spans the chunk type plus one alpha byte per entry.
        offset = writeInt(png, offset, crc32(png, offset, alphaLen + 4));
        if (compressed) {
            // In this branch pixels must already be a complete zlib stream, which is copied as the
            // chunk data.
            offset = writeInt(png, offset, pixels.length);
            offset = writeInt(png, offset, 1229209940);
            System.arraycopy(pixels, 0, png, offset, pixels.length);
            offset += pixels.length;
            offset = writeInt(png, offset, crc32(png, offset, pixels.length + 4));
        } else {
            // Chunk length is the raw data plus 2 header bytes, 4 Adler bytes and 5 bytes per
            // stored block.
            offset = writeInt(png, offset, rawLen + 6 + 5 * ((rawLen + maxBlock - 1) / maxBlock));
            offset = writeInt(png, offset, 1229209940);
            // Two-byte zlib stream header, followed by uncompressed stored blocks.
            png[offset++] = 120;
            png[offset++] = -38;
            int blockStart = 0;
            while (blockStart < rawLen) {
                int blockLen = rawLen - blockStart;
                if (blockLen > maxBlock) {
                    blockLen = maxBlock;
                }
                // Each block header has a final-block flag that is 1 only on the last block, then
                // LEN little-endian, then its ones' complement NLEN.
                png[offset++] = (byte) (blockStart + blockLen == rawLen ? 1 : 0);
                png[offset++] = (byte) blockLen;
                png[offset++] = (byte) (blockLen >> 8);
                png[offset++] = (byte) (~blockLen);
                png[offset++] = (byte) (~blockLen >> 8);
                // Blocks always start and end on row boundaries because maxBlock is a multiple of
                // the row size. Each row is written as a 0 filter byte followed by its width bytes
                // from pixels.
                int row = blockStart / (rowBytes + 1);
                while (row < (blockStart + blockLen) / (rowBytes + 1)) {
                    png[offset++] = 0;
                    System.arraycopy(pixels, row * rowBytes, png, offset, rowBytes);
                    offset += rowBytes;
                    row++;
                }
                blockStart += blockLen;
            }
            // Adler-32 over the raw data, skipping the 5-byte block headers.
            int s1 = 1;
            int s2 = 0;
            int count = maxBlock;
            // Start of the first block's data. Between blocks there are (rawLen-1)/maxBlock
            // further 5-byte headers, which the loop steps over.
            int pos = offset - (rawLen + 5 * ((rawLen - 1) / maxBlock));
            while (pos < offset) {
                s1 = (s1 + (png[pos] & 255)) % 65521;
                s2 = (s2 + s1) % 65521;
                count--;
                // After every maxBlock data bytes, the next 5-byte block header is skipped, so
                // only raw data enters the checksum.
                if (count == 0) {
                    pos += 5;
                    count = maxBlock;
                }
                pos++;
            }
            offset = writeInt(png, offset, (s2 << 16) + s1);
            // The CRC covers the chunk type (4), zlib header (2), first block header (5), Adler-32
            // (4), all data and the remaining block headers.
            offset = writeInt(png, offset, crc32(png, offset, rawLen + 15 + 5 * ((rawLen - 1) / maxBlock)));
        }
        // Empty end chunk with its fixed, precomputed CRC.
        offset = writeInt(png, offset, 0);
        offset = writeInt(png, offset, 1229278788);
        offset = writeInt(png, offset, -1371381630);
        Image image = Image.createImage(png, 0, png.length);
        int translucent = 0;
        int opaqueIndex = 0;
        while (opaqueIndex < alpha.length) {
            // Any alpha byte other than 0xFF marks the image as translucent.
            if (alpha[opaqueIndex] != -1) {
                translucent = 1;
                break;
            }
            opaqueIndex += 4;
        }
        // Fully opaque images are copied into a mutable image.
        if (translucent == 0) {
            Image opaqueImage = Image.createImage(image.getWidth(), image.getHeight());
            // Anchor 20 is TOP|LEFT, so the copy is drawn at the origin.
            opaqueImage.getGraphics().drawImage(image, 0, 0, 20);
            image = opaqueImage;
        }
        return image;
    }

    // CRC-32 of the given number of bytes ending at offset.
    private static int crc32(byte[] bytes, int offset, int length) {
        // Builds the reflected CRC-32 lookup table on first use, keeps it in colorTable and reuses
        // it for all later calls.
        int crc = -1;
        if (colorTable == null) {
            colorTable = new int[256];
            int i = 0;
            while (i < 256) {
                int value = i;
                int bit = 0;
                while (bit < 8) {
                    if ((value & 1) == 1) {
                        value = 0xEDB88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                    bit++;
                }
                colorTable[i] = value;
                i++;
            }
        }

        // Processes bytes from offset-length up to offset-1. The register starts at all ones and
        // the result is inverted, as in standard CRC-32.
        int i = offset - length;
        while (i < offset) {
            crc = colorTable[(crc ^ bytes[i]) & 255] ^ crc >>> 8;
            i++;
        }
        return ~crc;
    }

    /**
     * Per-entry int lists read from the resource map. An entry is null when its count was zero.
     */
    public int[][] frameParts;

    /**
     * Holds the CRC-32 lookup table, not colours. It is filled lazily by crc32.
     */
    private static int[] colorTable;

    private Image[][] frameImages = new Image[128][];

    /**
     * Gets a slot index from acquireImage, takes the first image stored in frameImages for that
     * slot, then calls releaseImage on the slot before returning the image.
     */
    private Image loadImage(int frameIndex) {
        int frameArray = acquireImage(frameIndex, -1, 1, false);
        Image image = this.frameImages[frameArray][0];
        releaseImage(frameArray);
        return image;
    }

    private byte[][] byteCache = new byte[128][];

    private boolean[] frameLoaded = new boolean[128];

    private int[] charMap = new int[256];

    private int[] alphaTable = new int[256];

    /**
     * The second 9-byte-per-entry table copied from the resource map.
     */
    private static byte[] imageData;

    /**
     * Package table from the resource map, 9 bytes per package, read by loadPackage.
     */
    private static byte[] paletteData2;

    /**
     * Loaded package bytes by package index. This is null until loadPackage fills a slot, or after
     * unloadPackage clears it.
     */
    private static byte[][] spriteData;

    /**
     * The two bytes copied from the resource map header, read by readTwoCharString.
     */
    private static byte[] buffer;

    /**
     * Pairs from the resource map: a short at each even index and an int at the next odd index.
     */
    private static int[] angleTable;

    private static short[] rotations;

    private static Font[] fonts = new Font[2];

    private static int[] fontSizes = new int[2];

    private static short[][] fontData = new short[2][];

    private static int currentFont = -1;

    private static byte[][] strings;

    private int[] colorPalette = new int[]{38418944, -256, 1380533830, -1};

    private static long startTime;

    private int[] moveDeltas = new int[]{1, 5};

    private Sound[] sounds = new Sound[3];

    private int[] soundIds = new int[3];

    private int activeSoundSlot;

    public GameMidlet app;

    public static int runMode;

    public static int inputFlags;

    public static int activeCount;

    public static int actionFlags;

    public static int difficulty = 1;

    public static String leftSoftKeyLabel;

    public static String secondaryLabel;

    private static Thread gameThread;

    private static long lastFrameTime;

    private static long frameStartTime;

    public static int moves;

    public static int pendingKeys;

    private static int heldKeys;

    private static int keyCodeSeq;

    private static int[] keyMasks;

    public int[] currentLayout;

    public int currentLayoutIndex;

    public int frameCount;

    public static byte[] paletteData;

    private static int titleOffsetX;

    private static int titleOffsetY;

    private static int hudOffsetX;

    private static int hudOffsetY;

    public static int cameraAngle;

    public static int cursorY2;

    public static char[] charBuffer;

    private static int lastIndex = -1;

    public static int currentSoundId = -1;

    public static byte currentLevel = -1;

    public static int fontId;

    public static int frameCounter2;

    public static int tapCount;

    public static int animPhase;

    public static int clipTop;

    public static int clipBottom;

    public static int gameState;

    public static int pendingLeftAction;

    public static int leftSoftKeyId;

    public static final int[] labelIds = new int[76];

    private static int[] chunkIndex;

    public static byte[] ammoCounts;

    private static byte[] decayTable;

    public static final byte[] accelX = new byte[2];

    public static final byte[] accelY = new byte[2];

    private static byte paletteCount;

    private static int levelWidth;

    private static int levelHeight;

    private static int mapOffsetX;

    private static int mapOffsetY;

    private static int maxX;

    private static int maxY;

    private static int scale;

    private static short[][] objects;

    private static short[] colorPairs = new short[4];

    private static byte[] heightMap;

    private static byte[] lightMap;

    public static int scrollOffset;

    private static int[] edgeBuffer;
    private static byte[] cellTypes;
    private static int[] crossings;
    private static int[] scratchB;
    private static int[] columnBottom;
    private static int[] barColors;
    private static Image backBuffer;
    private static Image screenImage;
    public static int actionMode = -1;
    private static Graphics cachedGraphics;
    private static int cameraHeading;
    private static int horizonY;
    private static int cameraX;
    private static int cameraY;
    private static int cosHeading;
    private static int sinHeading;
    private static int markerIndex;
    private static int groundHeight;
    public static int cursorX;
    public static int cursorY;
    public static int lastTile;
    private static int[] columnColor = new int[128];
    private static int[] columnTop = new int[128];
    private static byte[][] soundData;
    private static int[] iconIds;
    private static int[] menuLayout;
    private static int barBase;
    private static int barMax;
    private static int[][] curveSets;
    private static int[] colorBaseA;
    private static int[] colorBaseB;
    private static int[] extraTable;
    private static int[] directionTable = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    private static int pendingLevel = -1;
    private static int alertFlag;
    private static int goalX;
    private static int goalY;
    private static int homeX;
    private static int homeY;
    private static int altitude;
    private static int dialType;
    private static int angle;
    private static int lastAngle;
    private static int angleDelta;
    private static int centerAngle;
    private static int turnScale;
    private static int dialScale;
    private static int frameCounter;
    private static int velX;
    private static int velY;
    private static int acceleration;
    private static int cellType;
    private static int hitType;
    private static int friction = 256;
    private static int bounceCount = 0;
    private static int bounceDeltaX;
    private static int bounceDeltaY;
    private static int spinCount;
    public static int posX;
    public static int posY;
    private static int levelFlag;
    private static int prevX;
    private static int prevY;
    private static int facing;
    private static int savedVelocity;
    private static int savedDistance;
    public static short currentTile;
    private static boolean hitSeen;
    private static boolean flipped;
    private static short[] paletteShort = new short[192];
    private static int pendingFrame = -1;
    private static int scrollX;
    private static int scrollY;
    public static int choiceResult;
    private static int contentWidth;
    private static int contentHeight;
    private static int maxHeight;
    private static int maxWidth;
    private static int layoutDone;
    private static String[] labelTexts;
    private static int[] cellTable;
    private static byte[] columnIndexes;
    private static Image[] iconImages;
    private static byte[] dialOffsets;
    public static byte dialogState;
    public static byte currentTab;
    public static byte dialogCount;
    private static byte resultFlag;
    public static final byte[] keyMasks2;
    public static String[] labelStrings;
    public static int elapsed;
    private static int animStep;
    private static byte menuFlags;
    public static int ammoLeft;
    public static int[][] levelTable;
    public static int[][] colorMap;
    private static int[][] groupTables;
    private static int pendingAction;
    public static byte priority;
    private static boolean atGoal;
    private static short brightness;
    private static byte candidate;
    private static byte bonusType;
    private static byte[] aiParams;
    private static byte boostLevel;
    private static byte baseSpeed;
    private static int lastX;
    private static int lastY;
    public static byte currentIndex;
    public static final short[] hitCounts;
    public static final byte[] carConfig;
    private static byte chunkMode;
    private static byte chunkType;
    private static byte collided;
    public static final int[] achievements;

    static {
        // The static final arrays are allocated here, so they exist before any instance is
        // constructed.
        int[] table = {12, 12, 12, 11, 10, 10, 11, 12, 13, 14, 14, 14};
        iconImages = new Image[4];
        keyMasks2 = new byte[8];
        ammoLeft = -1;
        atGoal = false;
        aiParams = new byte[2];
        hitCounts = new short[18];
        carConfig = new byte[4];
        chunkMode = 0;
        chunkType = 0;
        achievements = new int[33];
    }

}
