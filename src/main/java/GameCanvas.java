/*
 * Base full-screen canvas that manages game data. It parses a binary resource map that indexes
 * packed data files, loads and frees those packages on demand, saves and reads one byte-array slot
 * through RMS record stores, and builds indexed-colour PNG images in memory, computing its own
 * CRC-32 and Adler-32. loadResourceMap must run before loadPackage, unloadPackage or
 * readTwoCharString, because it allocates and fills the tables they index. Most state is static,
 * so all instances share it. Drawing is left to subclasses through drawContent.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply drawContent and run(). Every repaint is forwarded unchanged to drawContent.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable {

    public abstract void drawContent(Graphics graphics);

    public void paint(Graphics graphics) {
        drawContent(graphics);
    }

    /**
     * Writes recordData[recordIndex] to the record store named recordPrefix plus the index, for
     * example "BRRS1" for index 1. It returns true only when addRecord succeeds. A null slot
     * returns false without touching the store, and every store exception is swallowed and also
     * yields false.
     */
    private boolean writeRecord(int recordIndex) {
        String name = this.recordPrefix + recordIndex;
        if (this.recordData[recordIndex] == null) {
            return false;
        }
        try {
            // Removes the whole store first, so the reopen below starts from a store with no
            // records. A missing store throws here, and that exception is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        RecordStore store = null;
        boolean loaded = false;
        try {
            // The second argument creates the store if it is absent.
            if ((store = RecordStore.openRecordStore(name, true)) != null) {
                int existingId = -1;
                // Finds the id of any record already present, so it can be removed only after the
                // new copy has been added. The store then never holds zero records partway through
                // the write.
                if (store.getNumRecords() > 0) {
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    if (enumeration != null) {
                        existingId = enumeration.nextRecordId();
                        enumeration.destroy();
                    }
                }
                store.addRecord(this.recordData[recordIndex], 0, this.recordData[recordIndex].length);
                if (existingId != -1) {
                    store.deleteRecord(existingId);
                }
                loaded = true;
            }
        } catch (Exception e) {
        }

        // Closes the store even when the write failed, as long as it was opened.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Returns the first record, in enumeration order, of the store for recordIndex, or null. Null
     * comes back when the store does not exist, since it is opened without creation and the
     * exception is swallowed, and also when it holds no records.
     */
    private byte[] readRecord(int recordIndex) {
        String name = this.recordPrefix + recordIndex;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store != null) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                if (enumeration != null && enumeration.hasNextElement()) {
                    data = enumeration.nextRecord();
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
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
     * Places data in slot 1 and writes that slot through writeRecord. It returns whether the write
     * succeeded.
     */
    public final boolean saveRecordData(byte[] data, int size) {
        this.recordData[1] = data;
        return writeRecord(1);
    }

    /**
     * One byte array per save slot. Only index 1 is used by the methods shown.
     */
    private byte[][] recordData = new byte[2][];

    /**
     * Always reads the store for slot 1, whatever argument is passed.
     */
    public final byte[] loadRecordData(int unused) {
        return readRecord(1);
    }

    /**
     * Parses the "resmap" resource sequentially, with offsetBase tracking the read position. The
     * layout is: byte 1 holds the package count. The int at offset 2 gives the entry count of a
     * second table. Then come 2 bytes copied into languageCodes, 9 bytes per package, and 9 bytes per
     * entry of the second table. Next is a counted list of (short, int) pairs, then a counted list
     * of int arrays. For example, 3 packages and 2 entries put the pair count at offset
     * 2+4+2+27+18 = 53.
     */
    public final void loadResourceMap() {
        byte[] resData = readResource("resmap", -1);

        // Byte 0 is never read. The count is masked to 0..255.
        int packageCount = resData[1] & 255;
        int offsetBase = 2;
        int chunkCount = readInt(resData, offsetBase);
        offsetBase += 4;
        languageCodes = new byte[2];
        System.arraycopy(resData, offsetBase, languageCodes, 0, languageCodes.length);
        offsetBase += languageCodes.length;

        packageTable = new byte[packageCount * 9];
        System.arraycopy(resData, offsetBase, packageTable, 0, packageTable.length);
        offsetBase += packageTable.length;

        chunkTable = new byte[chunkCount * 9];
        System.arraycopy(resData, offsetBase, chunkTable, 0, chunkTable.length);
        offsetBase += chunkTable.length;

        // Each pair takes 6 bytes: a signed big-endian short at the even index, then an int at the
        // odd index.
        int keyCount = resData[offsetBase++] & 255;
        if (keyCount != 0) {
            keyMap = new int[keyCount << 1];
            int i = 0;
            while (i < keyCount) {
                keyMap[i << 1] = readShort(resData, offsetBase);
                keyMap[(i << 1) + 1] = readInt(resData, offsetBase + 2);
                i++;
                offsetBase += 6;
            }
        }

        // Each entry is a 4-byte count followed by that many big-endian ints. An entry with a zero
        // count stays null in menuLayouts.
        int layoutCount = resData[offsetBase++] & 255;
        if (layoutCount != 0) {
            this.menuLayouts = new int[layoutCount][];
            int layoutIndex = 0;
            while (layoutIndex < layoutCount) {
                int wordCount = readInt(resData, offsetBase);
                offsetBase += 4;
                if (wordCount != 0) {
                    this.menuLayouts[layoutIndex] = new int[wordCount];
                    int wordIndex = 0;
                    while (wordIndex < wordCount) {
                        this.menuLayouts[layoutIndex][wordIndex] = readInt(resData, offsetBase);
                        wordIndex++;
                        offsetBase += 4;
                    }
                }
                layoutIndex++;
            }
        }

        // One slot per package, all null until loadPackage fills them.
        packageData = new byte[packageCount][];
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
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Loads package packageIndex into packageData once; later calls return at once. Its 9-byte
     * table entry holds a file id byte (-1 means no file), a byte offset into the "pk" file and a
     * size. The loop keeps reading until size bytes arrive or read returns 0 or less. Bytes not
     * delivered stay zero.
     */
    public final void loadPackage(int packageIndex) {
        if (packageData[packageIndex] != null) {
            return;
        }

        byte packageId = packageTable[packageIndex * 9];
        if (packageId != -1) {
            String name = "pk" + packageId;
            int offset = readInt(packageTable, packageIndex * 9 + 1);
            int size = readInt(packageTable, packageIndex * 9 + 5);
            DataInputStream stream = openResource(name);
            try {
                // skip may pass fewer bytes than asked, so it runs until the offset is reached.
                int skipped;
                while (offset > 0 && (skipped = (int) stream.skip(offset)) > 0) {
                    offset -= skipped;
                }
                int total = 0;
                packageData[packageIndex] = new byte[size];
                int read;
                while ((read = stream.read(packageData[packageIndex], total, size - total)) > 0) {
                    total += read;
                }
                stream.close();
            } catch (IOException e) {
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
        if (packageData[index] != null) {
            packageData[index] = null;
            System.gc();
        }
    }

    /**
     * Converts the bytes returned by readChunk into big-endian ints, four bytes each. 1 to 3
     * trailing bytes are ignored. When no data is returned, the result is null.
     */
    public final int[] readIntArray(int chunkId) {
        byte[] data;
        int[] values = null;

        if ((data = readChunk(chunkId)) != null) {
            values = new int[data.length >> 2];
            int i = 0;
            while (i < values.length) {
                values[i] = readInt(data, i << 2);
                i++;
            }
        }
        return values;
    }

    /**
     * Names the text table of a language: the resource named by its two-letter code.
     */
    private static String getFileName(int language) {
        return readTwoCharString(language);
    }

    /**
     * Builds a string from two bytes of languageCodes starting at index*2, using the platform default
     * encoding.
     */
    public static String readTwoCharString(int index) {
        return new String(languageCodes, index << 1, 2);
    }

    // Builds an indexed-colour PNG in memory: signature, IHDR, PLTE, tRNS,
    // IDAT (given as is, or wrapped in stored deflate blocks) and IEND.
    private static Image createPngImage(int width, int height, int bitDepth, byte[] palette, byte[] pixels, boolean compressed) {
        // Evaluates to width, so every row holds one byte per pixel.
        int rowBytes = ((width << 3) + 7) >> 3;
        // When uncompressed, each row gains one leading filter byte. For example, width 100 and
        // height 50 give 101*50 = 5050 bytes.
        int rawLen = compressed ? pixels.length : (rowBytes + 1) * height;
        // The largest whole number of filtered rows that fits in 64000 bytes. This keeps each
        // stored block under the 16-bit length limit and ending on a row boundary. For example,
        // rows of 101 bytes give 633*101 = 63933.
        int maxBlock = 64000 / (rowBytes + 1) * (rowBytes + 1);
        // palette holds 4 bytes per palette entry: alpha first, then red, green and blue.
        int colorCount = palette.length >> 2;
        // 87 bytes cover the signature, the fixed chunk headers and CRCs, the header chunk's 13
        // data bytes, the 2-byte zlib header and the 4-byte Adler-32. The rest is 4 bytes per
        // palette entry, plus 5 per stored block, plus the image data.
        byte[] png = new byte[87 + colorCount * 4 + 5 * ((rawLen + maxBlock - 1) / maxBlock) + rawLen];
        int offset = writeInt(png, 0, -1991225785);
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
        offset = writeInt(png, offset, colorCount * 3);
        offset = writeInt(png, offset, 1347179589);
        int i = 0;
        while (i < colorCount) {
            png[offset++] = palette[(i << 2) + 1];
            png[offset++] = palette[(i << 2) + 2];
            png[offset++] = palette[(i << 2) + 3];
            i++;
        }
        // The palette CRC spans the chunk type plus 3 bytes per entry.
        offset = writeInt(png, offset, crc32(png, offset, colorCount * 3 + 4));
        offset = writeInt(png, offset, colorCount);
        offset = writeInt(png, offset, 1951551059);
        int j = 0;
        while (j < colorCount) {
            png[offset++] = palette[j << 2];
            j++;
        }
        // The transparency CRC spans the chunk type plus one alpha byte per entry.
        offset = writeInt(png, offset, crc32(png, offset, colorCount + 4));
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
        while (opaqueIndex < palette.length) {
            // Any alpha byte other than 0xFF marks the image as translucent.
            if (palette[opaqueIndex] != -1) {
                translucent = 1;
                break;
            }
            opaqueIndex += 4;
        }
        // Fully opaque images are copied into a mutable image.
        if (translucent == 0) {
            Image opaqueImage = Image.createImage(image.getWidth(), image.getHeight());
            opaqueImage.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            image = opaqueImage;
        }
        return image;
    }

    // CRC-32 of the given number of bytes ending at offset.
    private static int crc32(byte[] bytes, int offset, int length) {
        // Builds the reflected CRC-32 lookup table on first use, keeps it in crcTable and reuses
        // it for all later calls.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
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
                crcTable[i] = value;
                i++;
            }
        }

        // Processes bytes from offset-length up to offset-1. The register starts at all ones and
        // the result is inverted, as in standard CRC-32.
        int i = offset - length;
        while (i < offset) {
            crc = crcTable[(crc ^ bytes[i]) & 255] ^ crc >>> 8;
            i++;
        }
        return ~crc;
    }

    /**
     * Per-entry int lists read from the resource map. An entry is null when its count was zero.
     */
    public int[][] menuLayouts;

    /**
     * Holds the CRC-32 lookup table, not colours. It is filled lazily by crc32.
     */
    private static int[] crcTable;

    private Image[][] frameImages = new Image[128][];

    /**
     * Gets a slot index from loadImage, takes the first image stored in images for that
     * slot, then calls unloadImage on the slot before returning the image.
     */
    private Image loadImage(int resourceId) {
        int slot = loadImage(resourceId, -1, 1, false);
        Image image = this.images[slot][0];
        unloadImage(slot);
        return image;
    }

    private byte[][] byteCache = new byte[128][];

    private boolean[] frameLoaded = new boolean[128];

    /**
     * The char literal sizes this table at 256 entries.
     */
    private int[] charMap = new int[256];

    private int[] alphaTable = new int[256];

    /**
     * The second 9-byte-per-entry table copied from the resource map.
     */
    private static byte[] chunkTable;

    /**
     * Package table from the resource map, 9 bytes per package, read by loadPackage.
     */
    private static byte[] packageTable;

    /**
     * Loaded package bytes by package index. This is null until loadPackage fills a slot, or after
     * unloadPackage clears it.
     */
    private static byte[][] packageData;

    /**
     * The two bytes copied from the resource map header, read by readTwoCharString.
     */
    private static byte[] languageCodes;

    /**
     * Pairs from the resource map: a short at each even index and an int at the next odd index.
     */
    private static int[] keyMap;

    /**
     * Built on first use by drawImageRegion; indexes 0-3 are rotations and 4-7 add the
     * DirectGraphics horizontal flip to the same rotations.
     */
    private static short[] rotations;

    /**
     * Fonts indexed by currentFont; charWidth and drawChars read the entry for the given or current
     * index.
     */
    private static Font[] fonts = new Font[2];

    /**
     * A value of -1 marks a slot that holds a system font rather than one loaded from a resource.
     *
     * drawChars passes the current font's entry to Graphics.setColor, so each value is used as an
     * RGB colour.
     */
    private static int[] fontColors = new int[2];

    private static short[][] fontData = new short[2][];

    /**
     * Stays -1 until setFont is first called.
     *
     * Shared index into fonts and fontColors; while it is -1 those lookups throw, so a font index
     * must be set before any text is drawn.
     */
    private static int currentFont = -1;

    /**
     * One encoded record per text id from loadIdsFile; an entry is null where the file stored an
     * empty record.
     */
    private static byte[][] strings;

    /**
     * Pairs of sound header value and mask, used by loadSound.
     */
    private int[] soundSignatures = new int[]{38418944, -256, 1380533830, -1};

    /**
     * When nonzero and already passed, the loop stops vibration.
     *
     * vibrate stores the time the vibration ends here, or 0 after stopping it.
     */
    private static long vibrationEndTime;

    /**
     * Sound type for each header format pair.
     */
    private int[] soundFormats = new int[]{1, 5};

    /**
     * Three sound slots; soundIds holds the chunk each slot was built from.
     *
     * Three playback slots; soundIds holds the sound index loaded into each slot so stopSound can
     * find it.
     */
    private Sound[] sounds = new Sound[3];

    private int[] soundIds = new int[3];

    private int activeSoundPriority;

    public GameMidlet app;

    public static int runMode;

    public static int inputFlags;

    public static int activeKeys;

    public static int eventFlags;

    /**
     * Starts with the pause bit set; the loop's first pass with the canvas shown calls showNotify
     * to clear it.
     */
    public static int displayFlags = 1;

    public static String leftSoftKeyLabel;

    public static String rightSoftKeyLabel;

    /**
     * Tells the loop thread apart from the async thread in run; null ends the loop.
     */
    private static Thread loopThread;

    /**
     * Lies on the 100 ms step grid, while frameStartTime is the time already fed to updateTimed.
     */
    private static long lastFrameTime;

    private static long frameStartTime;

    public static int renderPercent;

    public static int pendingKeys;

    /**
     * Bits of keys currently held down.
     */
    private static int heldKeys;

    /**
     * History of key presses, four bits per press.
     */
    private static int keyHistory;

    private static int[] keyMasks;

    public int[] currentLayout;

    public int currentLayoutIndex;

    public int selectedItem;

    public static byte[] itemIds;

    private static int titleOffsetX;

    private static int titleOffsetY;

    private static int hudOffsetX;

    private static int hudOffsetY;

    /**
     * Used as a bit set: bit 0x1 enables playSound and bit 0x2 enables vibrate.
     */
    public static int settingFlags;

    public static int cursorY2;

    public static char[] charBuffer;

    /**
     * A value of -1 means no index is held; state 12 sets it back to -1 before playing a pending
     * sound.
     *
     * Last index passed to playSound; a repeat of the same index is ignored until stopSound resets
     * this to -1.
     */
    private static int lastSoundIndex = -1;

    /**
     * A value of -1 means no sound is current.
     */
    public static int currentSoundId = -1;

    public static byte freePlayStage = -1;

    public static int fontId;

    public static int tickCount;

    public static int stateTime;

    public static int animPhase;

    public static int clipTop;

    public static int clipBottom;

    public static int gameState;

    public static int rightSoftKeyId;

    public static int leftSoftKeyId;

    public static final int[] imageSlots = new int[76];

    private static int[] chunkIndex;

    /**
     * Indexed by a table entry minus one, so the entries in levelTable are 1-based.
     */
    public static byte[] holePars;

    /**
     * Rows of 5 bytes: byte 0 of a row is the bounce factor out of 256, and byte 3 divides the
     * upward velZ after a bounce.
     */
    private static byte[] decayTable;

    /**
     * Only index 1 of accelX and accelY feeds the swing and force formulas in handleState.
     *
     * accelX[1] and accelY[0] raise the base launch power in computeForces; accelY[1] weakens wind
     * in stepPhysics.
     */
    public static final byte[] accelX = new byte[2];

    public static final byte[] accelY = new byte[2];

    private static byte waypointCount;

    private static int levelWidth;

    private static int levelHeight;

    private static int mapOffsetX;

    private static int mapOffsetY;

    private static int maxX;

    private static int maxY;

    private static int scale;

    /**
     * Each entry holds the type in slot 0, the bounding box min x, min y, max x, max y in slots 1
     * to 4, the start point in slots 5 and 6, and then x,y pairs; the last pair repeats the start.
     *
     * Each polygon holds its type at index 0 and x,y point pairs from index 5 on; renderStep
     * shifts those points left by 4 before projecting them.
     *
     * Per region: id at 0, bounding box at 1 to 4, then x,y vertex pairs from index 5.
     */
    private static short[][] objects;

    /**
     * Two x,y pairs in map units that steerAngle shifts left by 8; it reads waypointCount pairs,
     * so that count must not exceed 2.
     */
    private static short[] waypoints = new short[4];

    private static byte[] heightMap;

    private static byte[] lightMap;

    public static int rowHeight;

    /**
     * Uses the same layout as the object being drawn: the type at index 0, and from index 5 on
     * each point's screen column and its depth value, which shrinks as forward distance grows.
     */
    private static int[] edgeBuffer;
    /**
     * A grid of 138 depth rows by 128 columns, indexed (row << 7) + column and cleared to 0 at the
     * start of each render; drawSlice uses each entry as an index into the colour tables.
     */
    private static byte[] cellTypes;
    private static int[] crossings;
    /**
     * Holds each point relative to the polygon's left and top bounds as x,y pairs from index 2;
     * the y values are lowered on every scanline so that the current row sits at zero.
     */
    private static int[] scratchB;
    /**
     * The screen y reached by the previous row in each column; drawSlice compares against it to
     * decide visibility and to place flag poles.
     */
    private static int[] columnBottom;
    private static int[] skyColors;
    private static Image backBuffer;
    private static Image mapImage;
    /**
     * -1 until a render starts and -2 once flushColumns finishes; renderStep must only run while
     * it is 0 or more, because a negative value would make it index objects with a negative
     * number.
     *
     * A value of -2 stops the commit paths from calling flushColumns; every commit then resets it
     * to 0.
     */
    public static int renderStepIndex = -1;
    private static Graphics cachedGraphics;
    /**
     * Centre of the ±368 window that aimHeading may be nudged within in state 0.
     */
    private static int cameraHeading;
    private static int cameraGroundHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cosHeading;
    private static int sinHeading;
    /**
     * Cell of the single type 6 object, or -1; it is written into cellTypes only after all
     * polygons are filled, so no later polygon can cover it.
     */
    private static int markerIndex;
    private static int groundHeight;
    public static int cursorX;
    public static int cursorY;
    public static int renderHeading;
    /**
     * The colour of the pending vertical run in each column, drawn only once the colour changes or
     * flushColumns runs.
     */
    private static int[] columnColor = new int[128];
    /**
     * The top of the pending run in each column; 999 means no run is pending.
     */
    private static int[] columnTop = new int[128];
    private static byte[][] treeShapes;
    private static int[] iconIds;
    private static int[] ballColors;
    private static int dialX;
    private static int dialY;
    private static int[][] groundColorSets;
    /**
     * After the setup step, each entry holds one sixteenth of the per-channel difference between
     * the two copied colour curves, with colorBaseB as the base, so base plus k steps blends from
     * one curve to the other as k goes from 0 to 16.
     */
    private static int[] colorBaseA;
    private static int[] colorBaseB;
    private static int[] treeColors;
    private static int[] directionTable = {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
    /**
     * -1 means none is pending, and then state 7 commits into state 5 instead of 7.
     */
    private static int pendingLevel = -1;
    private static int weatherIndex;
    /**
     * Target point; stepPhysics measures the distance to it in 16-unit cells.
     */
    private static int goalX;
    private static int goalY;
    private static int homeX;
    private static int homeY;
    /**
     * Height of the ball stored doubled: stepPhysics compares altitude >> 1 with heightAt and
     * writes groundHeight << 1 on contact.
     */
    private static int altitude;
    private static int dialType;
    private static int angle;
    private static int lastAngle;
    private static int angleDelta;
    private static int centerAngle;
    private static int turnScale;
    private static int dialScale;
    private static int frameCounter;
    /**
     * Horizontal velocities in 8-bit fixed point: each substep adds velX >> 8 whole units to posX.
     */
    private static int velX;
    private static int velY;
    /**
     * Vertical speed, stored shifted left by 8 bits
     */
    private static int velZ;
    /**
     * Region code left by the previous stepPhysics call; its decayTable row sets liePercent when the
     * ball stops.
     */
    private static int cellType;
    /**
     * Region code from findRegionAt for the current position: -2 ends the shot, 3 stops the ball,
     * and 4, 5, 8 and 9 get special handling.
     */
    private static int hitType;
    /**
     * Gravity scale: each substep takes 256 * friction >> 8 from velZ, so the default 256
     * removes exactly one whole unit of vertical speed.
     */
    private static int friction = 256;
    /**
     * Remaining bounces; computeForces sets 4 for shotType 3, and while it is non-zero
     * stepPhysics keeps reporting the ball as moving.
     */
    private static int bounceCount = 0;
    /**
     * Velocity removed on each bounce, weighted by (4 - bounceCount) / 4, so later bounces lose
     * more.
     */
    private static int bounceDeltaX;
    private static int bounceDeltaY;
    private static int spinCount;
    public static int posX;
    public static int posY;
    private static int shotClub;
    /**
     * Last position whose region was not 3.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Value from 0 to 100 chosen when the ball stops; computeForces passes it to computeChance for
     * the next shot.
     */
    private static int liePercent;
    /**
     * Power scale where 256 is full; values above 256 also shrink the chance figure in
     * computeForces.
     */
    private static int shotPower;
    /**
     * Sideways curve factor applied during flight; computeForces adds half of the random heading
     * offset to it.
     */
    private static int shotCurve;
    public static short viewHeading;
    /**
     * Set on the first ground contact so achievement 31 can be counted only once while it stays
     * set.
     */
    private static boolean hitSeen;
    private static boolean dropChosen;
    /**
     * Holds 64 particles as triples of shorts: horizontal offset, height and depth. A particle
     * counts as alive only while both its height and its depth are positive.
     */
    private static short[] rainDrops = new short[192];
    /**
     * -1 means no frame is waiting to be released.
     */
    private static int pendingFrame = -1;
    /**
     * scrollX and scrollY are fixed point with 8 fractional bits, so 256 equals one pixel.
     *
     * 8.8 fixed point, like scrollY: the table body shifts by scrollX >> 8 pixels.
     */
    private static int scrollX;
    private static int scrollY;
    public static int stageResult;
    private static int contentWidth;
    private static int contentHeight;
    private static int maxHeight;
    private static int maxWidth;
    private static int blinkTimer;
    private static String[] labelTexts;
    /**
     * Rows of 22 ints: columns 0 to 17 hold per-hole values, 18 and 19 hold sums split by hole
     * index, 20 holds the row total and 21 holds the sum of value minus par up to the current
     * hole.
     *
     * Rows of 22 ints: slots 0 to 17 hold per-cell values, 18 to 20 hold totals, and 21 holds the
     * signed difference shown beside slot 20.
     */
    private static int[] cellTable;
    /**
     * Entries with the 0x80 bit set mark the two comparison rows, numGroups + 2 and numGroups + 3.
     *
     * The low 7 bits pick a cellTable row; the high bit marks a row that may show a trend instead of
     * values.
     */
    private static byte[] shownRows;
    private static Image[] iconImages;
    private static byte[] dialOffsets;
    public static byte dialogState;
    public static byte currentStage;
    public static byte dialogCount;
    private static byte resultFlag;
    public static final byte[] defaultConfig;
    public static String[] labelStrings;
    public static int scrollPos;
    private static int animStep;
    private static byte menuFlags;
    public static int ammoLeft;
    /**
     * Each row belongs to one stage: element 0 is a mode, element 1 is the data count n, and the data
     * entries start at element 2.
     */
    public static int[][] levelTable;
    public static int[][] stageEquipment;
    private static int[][] stageRivals;
    /**
     * A value of -1 means nothing is pending; state 12 plays the pending sound once and then
     * clears it.
     *
     * Set to -1 by stepPhysics whenever the shot ends.
     */
    private static int pendingSound = -1;
    public static byte priority;
    /**
     * When set, computeForces quarters the moving-shot power.
     */
    private static boolean atGoal;
    /**
     * Heading for moving shots in sixteenths of a degree: computeForces uses aimHeading >> 4, so
     * 1440 aims at 90 degrees.
     */
    private static short aimHeading;
    /**
     * Selects the launch branch in computeForces: up to 4, 5 to 15, or 16 for a flat shot with
     * pitch 0.
     */
    private static byte club;
    /**
     * Shot modifier read by computeForces and stepPhysics for the values 1 to 4.
     */
    private static byte shotType;
    /**
     * wind[0] scales the wind force and wind[1] gives its direction in steps of 4 degrees.
     */
    private static byte[] wind;
    private static byte rainCounter;
    private static byte savedLiePercent;
    /**
     * Starting point of a moving shot; computeForces adds the terrain rise from here to one step
     * ahead to the vertical speed.
     */
    private static int lastX;
    private static int lastY;
    public static byte currentHole;
    /**
     * Per-index counter raised once each time state 5 runs for currentHole.
     *
     * hitCounts and holePars are indexed by currentHole when the ball settles at the goal.
     */
    public static final short[] hitCounts;
    public static final byte[] shotStats;
    private static byte chunkMode;
    private static byte chunkType;
    private static byte greenInRegulation;
    /**
     * Fixed-slot tallies: most slots only count up, while slots 12 and 13 hold running maxima.
     *
     * Counters: stepPhysics increments entry 31 on a hard first landing in region 4 and entry 29
     * on a region 5 deflection.
     */
    public static final int[] statistics;
    public static byte listRow;
    public static byte levelType;
    public static int dirtyFlag;
    public static int loadingTick;
    public static int logoStep;
    public static int logoTimer;
    public static int optionBits;

    static {
        // The static final arrays are allocated here, so they exist before any instance is
        // constructed.
        iconImages = new Image[4];
        defaultConfig = new byte[8];
        ammoLeft = -1;
        atGoal = false;
        wind = new byte[2];
        hitCounts = new short[18];
        shotStats = new byte[4];
        chunkMode = 0;
        chunkType = 0;
        statistics = new int[33];
    }

/*
 * Serves as a MIDP full-screen canvas base that caches decoded images, draws sprite-sheet frames
 * with rotation and mirroring, and stores and edits length-prefixed text records. loadImage
 * decodes a resource into one of 128 slots, filling imageSizes, frameData and images. The draw
 * methods then read those arrays through getFrameProperty to anchor and offset a frame before
 * drawImageRegion draws it. Text records share one byte layout between loadIdsFile, encodeString,
 * getString and replaceText. Fonts, currentFont and strings are static and shared by every
 * instance. A slot must be loaded before it is drawn, and loadIdsFile must run before getString or
 * getStringBytes.
 */

	// two resource ids (image, palette) per slot
	private int[] imageIds = new int[256];

	// width and height per slot
	private int[] imageSizes = new int[256];

	/**
	 * Indexed by slot: null means the slot is free. Otherwise it holds one image for the whole
	 * sheet, or one image per frame when the slot was split.
	 */
	private Image[][] images = new Image[128][];

	// frame grid header and per-frame rectangles per slot
	private byte[][] frameData = new byte[128][];

	// true when a slot holds one image per frame
	private boolean[] frameSplit = new boolean[128];

	/**
	 * Returns the existing slot when the same image and palette pair is already cached, so
	 * repeated loads share one decode. A paletteId of -1 means the palette resource is the one
	 * right after the image.
	 */
	public final int loadImage(int resourceId, int paletteId, int unused, boolean split)
	{
		int slot = -1;
		if (paletteId == -1) {
			paletteId = resourceId + 1;
		}
		for (int index = 0; index < 128; index++) {
			if (images[index] != null && imageIds[index << 1] == resourceId && imageIds[(index << 1) + 1] == paletteId) {
				return index;
			}
		}
		for (int index = 0; index < 128; index++) {
			if (images[index] == null) {
				slot = index;
				imageIds[index << 1] = resourceId;
				imageIds[(index << 1) + 1] = paletteId;
				frameSplit[index] = split;
				// Setting index to 128 ends the loop, so only the first free slot is claimed.
				index = 128;
			}
		}
		byte[] data;
		if ((data = readChunk(resourceId)) != null) {
			byte flags;
			int offset;
			// plain PNG data comes without a header
			if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
				flags = 0;
				offset = 0;
			} else {
				flags = data[0];
				offset = 1;
			}
			// Any nonzero flags value means an explicit width and height follow. For PNG data
			// these are filled later from the decoded image.
			if (flags != 0) {
				imageSizes[slot << 1] = readShort(data, offset);
				imageSizes[(slot << 1) + 1] = readShort(data, offset + 2);
				offset += 4;
			}
			// The frame table is a four-byte column and row count, then eight bytes per frame. A
			// 4x2 grid takes 4 + 64 = 68 bytes.
			if ((flags & 0x80) != 0) {
				short columns = readShort(data, offset);
				short rows = readShort(data, offset + 2);
				frameData[slot] = new byte[4 + (columns * rows << 3)];
				System.arraycopy(data, offset, frameData[slot], 0, frameData[slot].length);
				offset += frameData[slot].length;
			}
			if ((flags & 3) == 0) {
				images[slot] = new Image[1];
				try {
					images[slot][0] = Image.createImage(data, offset, data.length - offset);
					imageSizes[slot << 1] = images[slot][0].getWidth();
					imageSizes[(slot << 1) + 1] = images[slot][0].getHeight();
				} catch (Exception e) {}
			} else {
				byte[] palette = readChunk(paletteId);
				// Mode 1 is one byte per pixel with no further packing.
				if ((flags & 3) == 1) {
					images[slot] = new Image[1];
					byte[] pixels = new byte[data.length - offset];
					System.arraycopy(data, offset, pixels, 0, pixels.length);
					images[slot][0] = createPngImage(imageSizes[slot << 1], imageSizes[(slot << 1) + 1], 8, palette, pixels, true);
				} else {
					int width = imageSizes[slot << 1];
					int height = imageSizes[(slot << 1) + 1];
					// Each palette entry takes four bytes. The pixel depth is the smallest of 1,
					// 2, 4 or 8 bits that can hold every colour, so a 12-colour palette gives 4
					// bits.
					int colors = palette.length >> 2;
					int bits = 8;
					if (colors <= 2) {
						bits = 1;
					} else if (colors <= 4) {
						bits = 2;
					} else if (colors <= 16) {
						bits = 4;
					}
					int pixelCount = width * height;
					byte packing = data[offset++];
					byte[] pixels = new byte[pixelCount];
					if (packing == 0) {
						// run-length encoded pixels
						int position = 0;
						while (position < pixelCount) {
							byte value;
							int run;
							// At 8 bits a run is a value byte followed by a count byte. Smaller
							// depths keep the value in the top bits and the count minus one in the
							// rest, so at 4 bits the byte 0x35 gives value 3 repeated 6 times.
							if (bits == 8) {
								value = data[offset++];
								run = (data[offset++] & 0xff) + 1;
							} else {
								value = (byte) ((data[offset] & 0xff) >> 8 - bits);
								run = (data[offset++] & (1 << 8 - bits) - 1) + 1;
							}
							for (int k = 0; k < run; k++) {
								pixels[position++] = value;
							}
						}
					} else {
						// bit-packed pixels
						int mask = (1 << bits) - 1;
						for (int p = 0; p < pixelCount; p++) {
							// Pixels fill each byte from its low bits up. At 2 bits, pixel 5 is
							// read from byte 1 at shift 2; the mask drops the sign bits that come
							// from the signed byte shift.
							pixels[p] = (byte) (data[offset + (p * bits >> 3)] >> (p * bits & 7) & mask);
						}
					}
					if (split) {
						int frameCount = getFrameProperty(slot, 0, 0, 2) * getFrameProperty(slot, 0, 0, 3);
						images[slot] = new Image[frameCount];
						for (int frame = 0; frame < frameCount; frame++) {
							int frameWidth = getFrameProperty(slot, frame, 0, 6);
							int frameHeight = getFrameProperty(slot, frame, 0, 7);
							// A frame with zero width keeps a null image.
							if (frameWidth != 0) {
								int frameX = getFrameProperty(slot, frame, 0, 8);
								int frameY = getFrameProperty(slot, frame, 0, 9);
								byte[] framePixels = new byte[frameWidth * frameHeight];
								for (int row = 0; row < frameHeight; row++) {
									// Each row of the frame is copied out of the full sheet, which
									// is width pixels wide.
									System.arraycopy(pixels, (frameY + row) * width + frameX, framePixels, row * frameWidth, frameWidth);
								}
								images[slot][frame] = createPngImage(frameWidth, frameHeight, 8, palette, framePixels, false);
							}
						}
					} else {
						images[slot] = new Image[1];
						images[slot][0] = createPngImage(width, height, 8, palette, pixels, false);
					}
				}
			}
		}
		return slot;
	}

	/**
	 * Anchors with frame 0's cell size, swapped for quarter-turn transforms. It then adds the
	 * frame's offset inside its grid cell, taking the side of the frame that the transform moves
	 * to the top-left.
	 */
	public final void drawTransformed(Graphics graphics, int image, int unused, int transform, int x, int y, int anchor)
	{
		int width = getFrameProperty(image, 0, transform, 4);
		int height = getFrameProperty(image, 0, transform, 5);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		if (frameData[image] != null) {
			// The modulo turns a position on the sheet into a position inside its cell. With
			// 32-pixel cells, a frame at x 70 shifts the drawing by 6.
			x += getFrameProperty(image, 0, transform, 8) % width;
			y += getFrameProperty(image, 0, transform, 9) % height;
		}
		drawImageRegion(graphics, image, 0, transform, x, y);
	}

	/**
	 * Same anchoring as drawTransformed but with no transform, and for any frame. The frame's x
	 * and y are read straight from the eight-byte record at 4 + frame * 8.
	 */
	public final void drawFrame(Graphics graphics, int image, int frame, int x, int y, int anchor)
	{
		short columns = 1;
		short rows = 1;
		if (frameData[image] != null) {
			columns = readShort(frameData[image], 0);
			rows = readShort(frameData[image], 2);
		}
		int width = imageSizes[image << 1] / columns;
		int height = imageSizes[(image << 1) + 1] / rows;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		if (frameData[image] != null) {
			x += readShort(frameData[image], 4 + (frame << 3)) % width;
			y += readShort(frameData[image], 6 + (frame << 3)) % height;
		}
		drawImageRegion(graphics, image, frame, 0, x, y);
	}

	/**
	 * Only images and frameData are cleared, so a later load can reuse the slot; its ids and sizes
	 * stay until they are overwritten.
	 */
	public final void unloadImage(int image)
	{
		images[image] = null;
		frameData[image] = null;
	}

	// 0-1: image size, 2-3: grid size, 4-5: cell size, 6-7: frame size, 8-9: frame offset
	private int getFrameProperty(int image, int frame, int transform, int property)
	{
		switch (property) {
			case 0:
			case 1:
				// Adding the transform's low bit swaps width and height for the odd entries of
				// transforms, which are the quarter turns.
				return imageSizes[(image << 1) + (property + transform & 1)];
			case 2:
			case 3:
				if (frameData[image] != null) {
					return readShort(frameData[image], (property & 1) << 1);
				}
				return 1;
			default:
				{
					short columns = 1;
					short rows = 1;
					if (frameData[image] != null) {
						columns = readShort(frameData[image], 0);
						rows = readShort(frameData[image], 2);
					}
					switch (property) {
						case 4:
						case 5:
							if ((property + transform & 1) == 0) {
								return imageSizes[image << 1] / columns;
							}
							return imageSizes[(image << 1) + 1] / rows;
						case 6:
						case 7:
							if (frameData[image] != null) {
								// A frame record holds x, y, width and height as shorts, so width
								// is at 8 + frame * 8 and height two bytes later.
								return readShort(frameData[image], 8 + (frame << 3) + ((property + transform & 1) << 1));
							}
							return imageSizes[(image << 1) + (property + transform & 1)];
						case 8:
						case 9:
							if (frameData[image] != null) {
								// side chooses which edge of the sheet the offset is measured from
								// once the transform is applied: 0 is y, 1 is x, 2 is the gap to
								// the bottom edge and 3 is the gap to the right edge. For
								// transform 2, property 8 gives 3 and property 9 gives 2, as a
								// half turn needs.
								int side = transform + 1 - (property & 1) & 3;
								// The flipped transforms mirror only the horizontal offset, moving
								// it to the opposite edge.
								if (property == 8 && transform > 3) {
									side = side + 2 & 3;
								}
								if (side == 0) {
									return readShort(frameData[image], 6 + (frame << 3));
								}
								if (side == 1) {
									return readShort(frameData[image], 4 + (frame << 3));
								}
								if (side == 2) {
									return imageSizes[(image << 1) + 1] - readShort(frameData[image], 6 + (frame << 3)) - readShort(frameData[image], 10 + (frame << 3));
								}
								return imageSizes[image << 1] - readShort(frameData[image], 4 + (frame << 3)) - readShort(frameData[image], 8 + (frame << 3));
							}
							return 0;
						default:
							return -1;
					}
				}
		}
	}

	private void drawImageRegion(Graphics graphics, int image, int frame, int transform, int x, int y)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (rotations == null) {
			rotations = new short[]{0, DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_90,
					DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270,
					DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};
		}
		short manipulation = rotations[transform];
		// An unsplit slot has one sheet image, so a single frame is shown by drawing the whole
		// sheet shifted back by the frame's offset.
		if (!frameSplit[image]) {
			// draw the frame out of the whole sheet through a clip
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			// clipRect intersects with the current clip, which is why the earlier clip is saved
			// and restored afterwards; otherwise later drawing would stay clipped to this frame.
			graphics.clipRect(x, y, getFrameProperty(image, frame, transform, 6), getFrameProperty(image, frame, transform, 7));
			directGraphics.drawImage(images[image][0], x - getFrameProperty(image, frame, transform, 8), y - getFrameProperty(image, frame, transform, 9), Graphics.TOP | Graphics.LEFT, manipulation);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
		directGraphics.drawImage(images[image][frame], x, y, Graphics.TOP | Graphics.LEFT, manipulation);
	}

	public final void loadIdsFile(int file)
	{
		strings = null;
		byte[] data;
		// The file begins with a record count. Each record starts with a flags byte, and a zero
		// byte stands for an empty record one byte long.
		if ((data = readResource(getFileName(file), -1)) != null) {
			short count;
			strings = new byte[count = readShort(data, 0)][];
			int offset = 2;
			for (int index = 0; index < count; index++) {
				byte flags;
				if ((flags = data[offset]) != 0) {
					short indexCount = (flags & 4) != 0 ? readShort(data, offset + 3) : 0;
					int charSize = flags & 3;
					short length = readShort(data, offset + 1);
					// The record is a three-byte header, then length characters of charSize bytes
					// each. When bit 4 of the flags is set, a two-byte index count and one or two
					// bytes per index follow. Flags 1 with length 5 and no indices takes 8 bytes.
					int size = 3 + length * charSize + (indexCount != 0 ? 2 + indexCount * (length > 255 ? 2 : 1) : 0);
					strings[index] = new byte[size];
					System.arraycopy(data, offset, strings[index], 0, size);
					offset += size;
				} else {
					offset++;
				}
			}
		}
	}

	/**
	 * Always builds the two-byte form (flags 2) with no index list, high byte first. "Hi" becomes
	 * 2, 0, 2, 0, 'H', 0, 'i'.
	 */
	public static byte[] encodeString(String text)
	{
		int length = text.length();
		byte[] data;
		(data = new byte[3 + (length << 1)])[0] = 2;
		data[1] = (byte) (length >> 8);
		data[2] = (byte) length;
		for (int k = 0; k < length; k++) {
			char ch = text.charAt(k);
			data[3 + (k << 1)] = (byte) (ch >> 8);
			data[4 + (k << 1)] = (byte) ch;
		}
		return data;
	}

	public byte[] getStringBytes(int index)
	{
		return strings[index];
	}

	/**
	 * Returns null for an empty record. Any index list after the characters is ignored.
	 */
	public final String getString(int index)
	{
		byte[] data;
		if ((data = getStringBytes(index)) != null) {
			short length = readShort(data, 1);
			// A record with an index list has its two-byte index count at bytes 3-4, so the
			// characters start at 5.
			int offset = (data[0] & 4) != 0 ? 5 : 3;
			char[] chars = new char[length];
			// Size 1 reads single bytes as character codes 0-255; any other size reads two bytes
			// per character.
			if ((data[0] & 3) == 1) {
				for (int k = 0; k < length; k++) {
					chars[k] = (char) (data[offset + k] & 0xff);
				}
			} else {
				for (int k = 0; k < length; k++) {
					chars[k] = (char) readShort(data, offset + (k << 1));
				}
			}
			return new String(chars);
		}
		return null;
	}

	public final String[] wrapString(String text, int font, int maxWidth)
	{
		// The text is first encoded as a two-byte record so wrapText receives the same form as
		// stored records.
		return wrapText(encodeString(text), font, maxWidth);
	}

	/**
	 * Replaces every ¬ with a space, one occurrence per pass, until none are left.
	 */
	private static String replaceNotSigns(String text)
	{
		String result;
		for (; text.indexOf(172) != -1; text = result) {
			String replacement = " ";
			String target = "\u00ac";
			int index;
			if ((index = text.indexOf(target)) == -1) {
				result = text;
			} else {
				String joined = new StringBuffer().append(text.substring(0, index)).append(replacement).toString();
				if (index != text.length() - target.length()) {
					joined = new StringBuffer().append(joined).append(text.substring(index + target.length())).toString();
				}
				result = joined;
			}
		}
		return text;
	}

	/**
	 * Replaces only the last match, rebuilds the record in the two-byte form and merges both index
	 * lists. The original array is returned when there is no match.
	 */
	public final byte[] replaceText(byte[] data, String search, String replacement)
	{
		byte[] insert = encodeString(replacement);
		short length = readShort(data, 1);
		short indexCount;
		int textOffset = (indexCount = (data[0] & 4) != 0 ? readShort(data, 3) : 0) != 0 ? 5 : 3;
		int charSize = data[0] & 3;
		char[] chars = new char[length];
		if (charSize == 1) {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) (data[textOffset + k] & 0xff);
			}
		} else {
			for (int k = 0; k < length; k++) {
				chars[k] = (char) readShort(data, textOffset + (k << 1));
			}
		}
		int[] indices = null;
		if (indexCount != 0) {
			indices = new int[indexCount];
			// Indices take one byte when the text is under 256 characters, otherwise two.
			if (length < 256) {
				for (int k = 0; k < indexCount; k++) {
					indices[k] = data[textOffset + charSize * length + k] & 0xff;
				}
			} else {
				for (int k = 0; k < indexCount; k++) {
					indices[k] = readShort(data, textOffset + charSize * length + (k << 1));
				}
			}
		}
		short insertLength = readShort(insert, 1);
		short insertIndexCount;
		int insertOffset = (insertIndexCount = (insert[0] & 4) != 0 ? readShort(insert, 3) : 0) != 0 ? 5 : 3;
		int insertCharSize = insert[0] & 3;
		char[] insertChars = new char[insertLength];
		if (insertCharSize == 1) {
			for (int k = 0; k < insertLength; k++) {
				insertChars[k] = (char) (insert[insertOffset + k] & 0xff);
			}
		} else {
			for (int k = 0; k < insertLength; k++) {
				insertChars[k] = (char) readShort(insert, insertOffset + (k << 1));
			}
		}
		int[] insertIndices = null;
		if (insertIndexCount != 0) {
			insertIndices = new int[insertIndexCount];
			if (insertLength < 256) {
				for (int k = 0; k < insertIndexCount; k++) {
					insertIndices[k] = insert[insertOffset + insertCharSize * insertLength + k] & 0xff;
				}
			} else {
				for (int k = 0; k < insertIndexCount; k++) {
					insertIndices[k] = readShort(insert, insertOffset + insertCharSize * insertLength + (k << 1));
				}
			}
		}
		char[] searchChars;
		int searchLength = (searchChars = search.toCharArray()).length;
		// position of the last match
		int found = -1;
		for (int start = 0; start < length - searchLength + 1; start++) {
			int matched;
			for (matched = 0; matched < searchLength && chars[start + matched] == searchChars[matched]; matched++) {}
			if (matched == searchLength) {
				found = start;
			}
		}
		if (found != -1) {
			int newLength = length - searchLength + insertLength;
			int newIndexCount = indexCount + insertIndexCount;
			byte[] result;
			(result = new byte[3 + (newIndexCount == 0 ? 0 : 2) + (newLength << 1) + (newIndexCount << (newLength < 256 ? 0 : 1))])[0] = (byte) (2
					| (newIndexCount == 0 ? 0 : 4));
			result[1] = (byte) (newLength >> 8);
			result[2] = (byte) newLength;
			int position = 3;
			if (newIndexCount != 0) {
				position++;
				result[3] = (byte) (newIndexCount >> 8);
				position++;
				result[4] = (byte) newIndexCount;
			}
			for (int k = 0; k < found; k++) {
				char ch = chars[k];
				result[position++] = (byte) (ch >> 8);
				result[position++] = (byte) ch;
			}
			for (int k = 0; k < insertLength; k++) {
				char ch = insertChars[k];
				result[position++] = (byte) (ch >> 8);
				result[position++] = (byte) ch;
			}
			for (int k = found + searchLength; k < length; k++) {
				char ch = chars[k];
				result[position++] = (byte) (ch >> 8);
				result[position++] = (byte) ch;
			}
			if (newIndexCount != 0) {
				int inserted = 0;
				for (int k = 0; k <= indexCount; k++) {
					// The replacement's indices, shifted by the match start, go in before the
					// first original index at or after the match, so the list stays ascending.
					if (inserted == 0 && (k == indexCount || found <= indices[k])) {
						for (int m = 0; m < insertIndexCount; m++) {
							int value = insertIndices[m] + found;
							if (newLength < 256) {
								result[position++] = (byte) value;
							} else {
								result[position++] = (byte) (value >> 8);
								result[position++] = (byte) value;
							}
						}
						inserted = 1;
					}
					if (k != indexCount) {
						int value = indices[k];
						if (inserted != 0) {
							// Original indices after that point move by the change in length.
							// Replacing "NAME" at 3 in "Hi NAME!" with "Bob" moves index 7 to 6.
							value += insertLength - searchLength;
						}
						if (newLength < 256) {
							result[position++] = (byte) value;
						} else {
							result[position++] = (byte) (value >> 8);
							result[position++] = (byte) value;
						}
					}
				}
			}
			return result;
		}
		return data;
	}

	/**
	 * Reuses a slot that already holds the small plain proportional system font with no resource.
	 * Otherwise it takes the first slot with neither a system nor a bitmap font. Returns -1 when
	 * both slots are in use.
	 */
	public static int loadFont(int face, int style, int size, int resource)
	{
		for (int k = 0; k < 2; k++) {
			if (fonts[k] != null && fonts[k].getFace() == Font.FACE_PROPORTIONAL && fonts[k].getStyle() == Font.STYLE_PLAIN && fonts[k].getSize() == Font.SIZE_SMALL
					&& fontColors[k] == -1) {
				return k;
			}
		}
		for (int k = 0; k < 2; k++) {
			if (fonts[k] == null && fontData[k] == null) {
				fonts[k] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				fontColors[k] = -1;
				return k;
			}
		}
		return -1;
	}

	/**
	 * The width is the sum of charWidth for each character, with no kerning.
	 */
	public final int stringWidth(int font, String text)
	{
		int width = 0;
		int length = text.length();
		for (int k = 0; k < length; k++) {
			width += charWidth(font, text.charAt(k));
		}
		return width;
	}

	public static void setFont(Graphics graphics, int font)
	{
		// Only system fonts are set on the Graphics. currentFont is still updated, so a slot
		// holding a bitmap font can become current.
		if (fonts[font] != null) {
			graphics.setFont(fonts[font]);
		}
		currentFont = font;
	}

	public final void drawString(Graphics graphics, String text, int x, int y, int anchor, int reserved)
	{
		// Draws the whole string as one run of characters.
		drawChars(graphics, text, null, 0, text.length(), x, y, anchor, -1);
	}

	public final void drawLines(Graphics graphics, String[] lines, int x, int y, int anchor, int lineHeight)
	{
		int count = lines.length;
		// The whole block is shifted for vertical centre or bottom anchoring. Three 12-pixel lines
		// centred move up by 18.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight * count >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight * count;
		}
		// The horizontal anchor bits are kept and top is forced, so each line is drawn downward
		// from its own y.
		int lineAnchor = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;
		for (int k = 0; k < count; k++) {
			drawString(graphics, lines[k], x, y + lineHeight * k, lineAnchor, -1);
		}
	}

/*
 * A full-screen game canvas base that runs the game loop, routes key input, caches up to three
 * sounds, walks menu layouts and loads the game's data tables. startLoop starts a low-priority
 * thread whose run loop advances game time in fixed 100 ms steps through updateTimed and onTick,
 * then repaints. setRunMode can instead start a thread that calls runAsyncInit once. Key events
 * are mapped to bit flags that collect in pendingKeys and heldKeys, and each full step copies
 * them into inputFlags and activeKeys. Most state is static, so every instance shares it.
 */

	/**
	 * Returns the slot of the sound built from the given chunk, creating it in a free slot if needed.
	 */
	public final int loadSound(int chunk)
	{
		// A negative chunk index means there is no sound, so no slot is touched.
		if (chunk < 0)
		{
			return -1;
		}
		// The first pass returns a slot that already holds this chunk, so loading the same sound
		// again reuses its Sound object.
		for (int j = 0; j < 3; j++)
		{
			if ((sounds[j] != null) && (soundIds[j] == chunk))
			{
				return j;
			}
		}
		// The second pass fills the first empty slot. A chunk that cannot be read, or whose header
		// matches no format, moves on to the next empty slot, which reads the same chunk again.
		for (int j = 0; j < 3; j++)
		{
			if (sounds[j] != null) continue;
			byte[] data;
			if ((data = readChunk(chunk)) == null) continue;
			int formatIndex = -1;
			// Packs the first four bytes big-endian, so the chunk must hold at least four bytes.
			int header = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | (data[3] & 255);

			// Match the header against the known sound formats.
			for (int pair = 0; pair < soundSignatures.length; pair += 2)
			{
				// soundSignatures holds pairs of header value and mask. A later match overrides an
				// earlier one, and formatIndex picks the type in soundFormats; with two pairs it is 0
				// or 1.
				if ((header & soundSignatures[(pair + 1)]) == soundSignatures[pair])
				{
					formatIndex = pair >> 1;
				}
			}
			if (formatIndex == -1)
			{
				continue;
			}
			// The same bytes and type are passed both to the constructor and to init.
			sounds[j] = new Sound(data, soundFormats[formatIndex]);
			sounds[j].init(data, soundFormats[formatIndex]);
			// Recording the chunk id lets the first pass find this slot next time.
			soundIds[j] = chunk;
			return j;
		}
		// Reached when all three slots are taken by other chunks or no empty slot could be filled.
		return -1;
	}

	/**
	 * Stops every loaded sound but keeps it in its slot. hideNotify calls this when it pauses the
	 * game.
	 */
	private void stopSounds()
	{
		for (int i = 0; i < 3; i++)
		{
			if (sounds[i] != null)
			{
				sounds[i].stop();
			}
		}
	}

	/**
	 * Called to advance the game by the given number of milliseconds.
	 */
	public synchronized void updateTimed(long delta) { }

	/**
	 * Called once after each full time step.
	 */
	public synchronized void onTick() { }

	/**
	 * This method is called when the runMode is set to asynchronous initialisation in setRunMode. The call is done in a separate thread.
	 */
	public void runAsyncInit() { 	}

	//---------------------------------------------------------------------------------------------------
	// runMode flags.

	public final void setRunMode(int flags)
	{
		// Already have asynchronous mode running, don't allow another.
		if ((runMode & 0x10000000) != 0 && (flags & 0x10000000) != 0)
		{
			// A second asynchronous request while one is running is ignored, and runMode stays as
			// it was.
			return;
		}

		// Set flags.
		runMode = flags;

		// Each mode change clears the key-sequence history and the matched action bits, so earlier
		// presses cannot trigger actions in the new mode.
		keyHistory = 0;
		eventFlags = 0;

		// The new thread is not loopThread, so run calls runAsyncInit and then clears this flag.
		if ((runMode & 0x10000000) != 0)
		{
			Thread thread;
			(thread = new Thread(this)).setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
	}

	//---------------------------------------------------------------------------------------------------
	// Game loop.

	/**
	 * This method starts the calling of update and repaint on a background thread, 'run' is the method called in the new thread.
	 */
	public final void startLoop()
	{
		// Only one loop thread runs at a time, so repeated calls do nothing until stopLoop clears
		// the field.
		if (loopThread == null)
		{
			(loopThread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
			loopThread.start();
			// Both clocks start at the current time, so the first pass sees zero elapsed time.
			frameStartTime = GameCanvas.lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * This method stops the game loop thread.
	 */
	public static void stopLoop()
	{
		// The loop checks this field at the end of each pass and exits once it is null.
		loopThread = null;
	}

	// javax.microedition.lcdui.Canvas interface.

	public void hideNotify()
	{
		// Bit 0 of displayFlags is the pause flag. Pausing only happens when a run mode is set and
		// the game is not already paused; OR-ing 17 sets bits 0 and 4.
		if (runMode != 0 && (displayFlags & 1) == 0)
		{
			// Remember previous state and pause game.
			displayFlags |= 17;

			// Stop all sounds.
			stopSounds();

			// Stop any vibration.
			vibrate(0);
		}
	}

	/**
	 * An existing method of FullCanvas that we extend to resume the game when shown.
	 */
	public void showNotify()
	{
		// Resume game.
		displayFlags &= -2;
		// Clears held and queued keys so that keys held while hidden do not stay pressed. Only bit
		// 0 of displayFlags is cleared, so bit 4 remains set.
		heldKeys = 0;
		pendingKeys = 0;
	}

	/**
	 * This method calls the MIDlet destroyApp and then calls notifyDestroyed.
	 */
	public final void quit()
	{
		// Clearing the thread first lets the run loop exit before the MIDlet is destroyed.
		loopThread = null;
		app.destroyApp(true);
		((MIDlet) app).notifyDestroyed();
	}

	/**
	 * The background thread that is created by setRunMode with the asynchronous flag or when startLoop is called.
	 */
	 
	public void run()
	{
		// Special case for pause using this thread.
		if (Thread.currentThread() == loopThread)
		{
			// This thread is active when the canvas is shown.
			while (true)
			{
				// Don't do anything if paused or not shown.
				if (!isShown())
				{
					// Hide and pause.
					hideNotify();
				}
				else if ((displayFlags & 1) == 0)
				{
					// Get current time.
					long time;
					// The milliseconds not yet fed to updateTimed.
					long timeStepsRemaining = (time = System.currentTimeMillis()) - frameStartTime;
					int steps = 0;

					// Update game using an even tick interval.
					while (timeStepsRemaining > 0)
					{
						// The time left to the next 100 ms boundary. Example: lastFrameTime 1000,
						// frameStartTime 1040 and time 1290 give a 60 ms step, then a 100 ms step,
						// then a partial updateTimed(90).
						long timeStep = lastFrameTime + 100 - frameStartTime;

						// Step past to catch up with game time.
						if (timeStepsRemaining >= timeStep)
						{
							// Only step forward a certain amount.
							if (++steps > 2)
							{
								// Skip.
								lastFrameTime = time;

								// Leave this loop.
								timeStepsRemaining = 0;
								// At most two full steps run per pass. On a third, lastFrameTime
								// jumps to now and the backlog is dropped.
								continue;
							}

							// Set current key commands.
							inputFlags = pendingKeys;
							// activeKeys joins held keys with keys pressed since the last step,
							// so a tap released before the step still counts. Clearing pendingKeys
							// gives each press to exactly one full step.
							activeKeys = heldKeys | pendingKeys;
							pendingKeys = 0;

							// Update game to catch up with the next time step.
							updateTimed(timeStep);

							// Synchronized update method.
							onTick();

							// Increase timestep count and actual time.
							lastFrameTime += 100;
							// After the first step, frameStartTime equals lastFrameTime.
							frameStartTime += timeStep;
							timeStepsRemaining -= timeStep;
						}
						else
						{
							// Update game for an incomplete time step.
							updateTimed(timeStepsRemaining);
							// A partial step does not move lastFrameTime, so the next pass's first
							// full step is shorter by the same amount.
							timeStepsRemaining = 0;
						}
					}

					// Reset in-game time until the next frame is due.
					frameStartTime = time;

					// Stop vibrating?
					if (GameCanvas.vibrationEndTime != 0) if (GameCanvas.vibrationEndTime < time) vibrate(0);

					// Perform other drawing.
					if (runMode != 0)
					{
						// serviceRepaints makes the paint finish on this thread before the next
						// pass starts.
						repaint();
						serviceRepaints();
					}
				}
				else
				{
					// Handle paused state.
					if (isShown())
					{
						// Resume.
						showNotify();
					}
				}

				// Don't overdo it.
				try
				{
					// The loop only yields and never sleeps, so it runs again as soon as it is
					// scheduled.
					Thread.yield();
				} catch (Exception e) {}

				// Stop the thread.
				if (loopThread == null) break;
			}
		}
		else if ((runMode & 0x10000000) != 0)
		{
			// A mode set during a step starts only once that step is over: onTick and updateTimed
			// hold this canvas's lock, and the rest of the step still reads what the mode rebuilds.
			synchronized (this) {}

			// Handle asynchronous initialisation in this new thread.
			runAsyncInit();

			// Stop asynchronous mode.
			runMode &= -268435457;
		}
	}

	/**
	 * keyMap holds pairs of key code and game key bit. The first matching pair wins; a missing
	 * table or an unknown key gives -1.
	 */
	private static int mapKey(int keyCode)
	{
		if (keyMap != null)
		{
			for (int k = 0; k < keyMap.length; k += 2)
			{
				if (keyCode == keyMap[k])
				{
					return keyMap[(k + 1)];
				}
			}
		}
		return -1;
	}

	private void applyKeyState(int key, boolean pressed)
	{
		if (key != -1)
		{
			// This key pauses the game on press, does nothing on release, and is never recorded as
			// input.
			if (key == 8192)
			{
				if (pressed)
				{
					hideNotify();
				}
				return;
			}
			if (pressed)
			{
				// A soft key bit is ignored while its label is null, so a hidden soft key gives no
				// input.
				if (((key == 33554432) && (leftSoftKeyLabel == null)) ||
						((key == 16777216) && (rightSoftKeyLabel == null)))
				{
					return;
				}

				// pendingKeys collects presses until the next full step, and heldKeys marks keys
				// as held until they are released.
				pendingKeys |= key;
				heldKeys |= key;
				// Only keys in the low 16 bits feed the sequence history.
				if ((key & 65535) != 0)
				{
					int k = 0;
					// k becomes the index of the lowest set bit; for example, key 32 gives k = 5.
					while ((key & 1) == 0)
					{
						key >>= 1;
						k++;
					}

					// Shifts in four bits per press, so the value holds the last eight presses,
					// the newest lowest.
					keyHistory = keyHistory << 4 | k;
					if (keyMasks == null)
					{
						// Built lazily as pairs of mask and pattern. The loop below sets each mask
						// to cover as many low nibbles as its pattern has hex digits.
						keyMasks = new int[] { 0, 492419, 0, 4617271, 0, 1587575, 0, 469383, 0, 603015, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1 };
						for (int l = 0; l < keyMasks.length; l += 2)
						{
							int i1;
							if ((i1 = keyMasks[(l + 1)]) != -1)
							{
								int i2 = 0;
								// The shift is masked so the digit count also ends for negative
								// values. For example, pattern 0x123 has three digits and gets
								// mask 0xFFF. Pattern -1 keeps mask 0, so it can never match.
								while (i1 != 0)
								{
									i1 = i1 >> 4 & 268435455;
									i2++;
								}
								keyMasks[l] = (1 << (i2 << 2)) - 1;
							}
						}
					}

					for (int l = 0; l < keyMasks.length; l += 2)
					{
						// When the latest presses equal a pattern, bit l/2 of eventFlags is set.
						// The bits add up until setRunMode clears them.
						if ((keyHistory & keyMasks[l]) == keyMasks[(l + 1)])
						{
							eventFlags |= 1 << (l >> 1);
						}
					}
					return;
				}
			}
			else
			{
				// Release clears only the held bit; pendingKeys keeps the press so a short tap
				// still reaches the next step.
				heldKeys &= (key ^ 0xFFFFFFFF);
			}
		}
	}

	/**
	 * An existing method of FullCanvas that we override to sort key input into the game.
	 *
	 * @param keyCode
	 *        key code
	 */
	public void keyPressed(int keyCode)
	{
		applyKeyState(mapKey(keyCode), true);
	}

	/**
	 * An existing method of FullCanvas that we override to sort key input into the game.
	 *
	 * @param keyCode
	 *        key code
	 */
	public void keyReleased(int keyCode)
	{
		applyKeyState(mapKey(keyCode), false);
	}

	/**
	 * Returns the label as passed, null included.
	 */
	private static String normalizeLabel(String s, boolean flag)
	{
		if (s != null)
		{
			s.length();
		}
		return s;
	}

	/**
	 * Records start at word 3 and each is as long as the low byte of its first word. A record
	 * whose top byte is zero is a soft-key label: it holds a string id and a side, 0 for left.
	 * selectedItem becomes the index, counting all records, of the first record whose flags meet
	 * filterFlags, or 0 if none does.
	 */
	public final void setLayout(int idx, int filterFlags, boolean applySoftKeys)
	{
		currentLayout = menuLayouts[idx];
		if (currentLayoutIndex != idx)
		{
			// Entering a different layout stores the previous index and selection in its word 1;
			// for example, leaving layout 2 at item 4 stores 2<<16|4. restoreSelection reads this
			// back.
			currentLayout[1] = currentLayoutIndex << 16 | selectedItem;
		}

		int keyLeftString = -1;
		int keyRightString = -1;
		currentLayoutIndex = idx;
		selectedItem = -1;

		int index = 0;
		// Every record must have a nonzero length byte, or the walk does not advance.
		for (int offset = 3; offset < currentLayout.length; offset += currentLayout[offset] & 0xFF)
		{
			if ((currentLayout[offset] & 0xFF000000) == 0)
			{
				if (currentLayout[(offset + 2)] == 0)
				{
					keyLeftString = currentLayout[(offset + 1)];
				}
				else
				{
					keyRightString = currentLayout[(offset + 1)];
				}
			}
			else if (((currentLayout[offset] & filterFlags) != 0) && (selectedItem == -1))
			{
				selectedItem = index;
			}
			index++;
		}

		if (selectedItem == -1)
		{
			selectedItem = 0;
		}

		if (applySoftKeys)
		{
			setSoftKeyLabels(keyLeftString != -1 ? getString(keyLeftString) : null, keyRightString != -1 ? getString(keyRightString) : null);
		}
	}

	public void selectItem(int idx, int filter)
	{
		setLayout(idx, filter, true);
	}

	public void restoreSelection()
	{
		// Reads the parent index and selection from the back-link. The parent's own word 1 is
		// saved first because setLayout overwrites it, and it is written back afterwards.
		int menuID = currentLayout[1] >> 16;
		int selectID = currentLayout[1] & 0xFFFF;
		int entryData = menuLayouts[menuID][1];
		selectItem(menuID, 0);

		selectedItem = selectID;
		currentLayout[1] = entryData;
	}

	/**
	 * Walks the records by their length bytes. Returns the start offset of the idx-th record, or
	 * -1 when idx is past the last one.
	 */
	public final int itemOffset(int menu, int idx)
	{
		int offs = 3;

		while (offs < menuLayouts[menu].length)
		{
			if (idx-- == 0)
			{
				return offs;
			}

			offs += menuLayouts[menu][offs] & 0xFF;
		}

		return -1;
	}

	public final int currentItemOffset(int idx)
	{
		return itemOffset(currentLayoutIndex, idx);
	}

	/**
	 * Moves |v| selectable items (flag 0x100) forward or back and wraps with the item count in
	 * word 0. Items that cannot be selected are passed without using up v.
	 */
	public final void moveSelection(int v, int filterFlags, boolean flag)
	{
		int start;
		int index = start = selectedItem;
		int itemCount = currentLayout[0];
		int direction = v > 0 ? 1 : -1;

		while (true)
		{
			// Adding the count before the modulo keeps the index non-negative; with 5 items,
			// moving back from 0 gives (0-1+5)%5 = 4.
			index = index + direction + itemCount;

			// Wrap around.
			index %= itemCount;

			int itemOffset = currentItemOffset(index);
			if ((currentLayout[itemOffset] & 0x100) != 0)
			{
				if ((v -= direction) == 0)
				{
					break;
				}
			}

			// Safety brake (to exit if infinite loop).
			if (index == start)
			{
				// Flags for initial option not found, return.
				return;
			}
		}

		// Only reached once enough selectable items were passed. Coming back to the start first
		// leaves the selection as it was.
		selectedItem = index;
	}

	/**
	 * Returns the offset of the first label record on side 1 when the argument is true, or side 0
	 * when it is false, and -1 if there is none.
	 */
	public final int findSoftKeyItem(boolean right)
	{
		int offs = 3;

		while (offs < currentLayout.length)
		{
			if ((currentLayout[offs] & 0xFF000000) == 0)
			{
				// Soft key label entry.
				if (currentLayout[(offs + 2)] == (right ? 1 : 0))
				{
					return offs;
				}
			}

			offs += currentLayout[offs] & 0xFF;
		}

		return -1;
	}

	public final void insertItem(int menu, int position, int[] record)
	{
		int[] oldMenu = menuLayouts[5];
		// Stores the record length in the low byte so layout walks can step over the new record.
		record[0] |= record.length;
		menuLayouts[5] = new int[oldMenu.length + record.length];
		// Copies the three header words; the item count is then raised by one.
		System.arraycopy(oldMenu, 0, menuLayouts[5], 0, 3);
		menuLayouts[5][0]++;
		int i = 3;
		int j = 3;
		int k = 0;
		// The new item is inserted as the seventh entry of menu 5.
		while (k < menuLayouts[5][0])
		{
			// The new record goes in as the seventh record, so layout 5 must already have at least
			// six.
			if (k != 6)
			{
				int n = oldMenu[i] & 0xFF;
				for (int l = 0; l < n; l++)
				{
					menuLayouts[5][(j++)] = oldMenu[(i++)];
				}
			}
			else
			{
				for (int i1 = 0; i1 < record.length; i1++)
				{
					menuLayouts[5][(j++)] = record[i1];
				}
			}
			k++;
		}
	}

	/**
	 * A four-word record marked selectable with a nonzero top byte. Its length byte is zero until
	 * insertItem fills it in.
	 */
	public static int[] makeItemRecord(int label, int flags, int data)
	{
		return new int[] { 0x3000000 | 0x100, -1000, -1, data };
	}

	// Abstract methods.

	public abstract String getPlayerName();

	public abstract void paintContent(Graphics g);

	// Helper methods.
	/**
	 * Short hand for Graphics.setClip.
	 */
	private static void setClipRect(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public final int frameCellWidth(int image)
	{
		// -1 measures as 0 without calling getFrameProperty.
		if (image == -1)
		{
			return 0;
		}

		return getFrameProperty(image, 0, 0, 4);
	}

	public final void setSoftKeys(int leftLabel, int rightLabel)
	{
		// A negative id hides that soft key.
		setSoftKeyLabels(leftLabel >= 0 ? getString(leftLabel) : null, rightLabel >= 0 ? getString(rightLabel) : null);
	}

	/**
	 * This method sets the soft key labels (set to null to hide a soft key). If both labels are unchanged, no change is applied.
	 *
	 * @param leftLabel
	 *        left soft key label
	 * @param rightLabel
	 *        right soft key label
	 */
	public final void setSoftKeyLabels(String leftLabel, String rightLabel)
	{
		// The soft key ids are worked out and stored even when the labels have not changed.
		leftSoftKeyId = softKeyId(leftLabel);
		rightSoftKeyId = softKeyId(rightLabel);
		leftLabel = normalizeLabel(leftLabel, true);
		rightLabel = normalizeLabel(rightLabel, false);

		// If labels have not changed, send no update.
		if (((leftLabel == leftSoftKeyLabel) || ((leftLabel != null) && (leftLabel.equals(leftSoftKeyLabel)))) &&
				((rightLabel == rightSoftKeyLabel) || ((rightLabel != null) && (rightLabel.equals(rightSoftKeyLabel)))))
		{
			return;
		}

		// Set the labels.
		leftSoftKeyLabel = leftLabel;
		rightSoftKeyLabel = rightLabel;
	}

	private int softKeyId(String s)
	{
		if (s == null)
		{
			return -1;
		}
		// Maps a label to a code by comparing it with entries of the string table; null or an
		// unknown label gives -1.
		if (s.equals(getString(5)) || s.equals(getString(6)))
		{
			return 3;
		}
		if (s.equals(getString(9)) || s.equals(getString(7)) || s.equals(getString(4)))
		{
			return 1;
		}
		if (s.equals(getString(8)))
		{
			return 2;
		}
		if (s.equals(getString(0)))
		{
			return 4;
		}
		if (s.equals(getString(10)))
		{
			return -2;
		}
		return -1;
	}

	public final void loadResources()
	{
		// Reads the fixed chunk indices. levelTable and stageEquipment load only once, and all other
		// tables are read again on every call.
		holePars = readChunk(54);
		decayTable = readChunk(51);
		groundColorSets = new int[4][];
		skyColors = readIntArray(85);
		groundColorSets[0] = readIntArray(84);
		groundColorSets[1] = readIntArray(83);
		groundColorSets[2] = readIntArray(82);
		groundColorSets[3] = readIntArray(81);
		treeColors = readIntArray(86);
		treeShapes = new byte[3][];
		treeShapes[0] = readChunk(87);
		treeShapes[1] = readChunk(88);
		treeShapes[2] = readChunk(89);

		if (levelTable == null)
		{
			levelTable = new int[13][];
			for (int i = 0; i < 13; i++)
			{
				levelTable[i] = readIntArray(i + 55);
			}
		}

		if (stageEquipment == null)
		{
			stageEquipment = new int[13][];
			for (int i = 0; i < 13; i++)
			{
				stageEquipment[i] = readIntArray(i + 68);
			}
		}

		int[] table = readIntArray(90);
		stageRivals = new int[13][];

		// Split the shared table into one group per level.
		int pos = 0;
		// Splits one shared table in order. Each level takes (length - 2) / (word 1 + 1) entries,
		// so a 42-word level with word 1 = 4 takes 8. levelTable must be loaded first.
		for (int i = 0; i < stageRivals.length; i++)
		{
			int count = (levelTable[i].length - 2) / (levelTable[i][1] + 1);
			stageRivals[i] = new int[count];
			for (int j = 0; j < count; j++)
			{
				stageRivals[i][j] = table[(pos + j)];
			}
			pos += count;
		}

		// Every icon slot starts as -1 except slot 5.
		iconIds = new int[6];
		for (int i = 0; i < 6; i++)
		{
			iconIds[i] = -1;
		}

		iconIds[5] = loadImage(43, -1, 1, true);
		ballColors = readIntArray(45);
		iconImages[0] = loadImage(46);
		iconImages[1] = loadImage(47);
		iconImages[2] = loadImage(48);
		iconImages[3] = loadImage(49);
		dialOffsets = readChunk(50);
		GameCanvas.chunkIndex = readIntArray(127);
	}

	public static void allocateBuffers()
	{
		// Only missing buffers are created, so repeated calls keep the existing ones.
		if (cellTypes == null)
		{
			cellTypes = new byte[138 * 128];
		}
		if (columnBottom == null)
		{
			columnBottom = new int[128];
		}
		if (mapImage == null)
		{
			mapImage = Image.createImage(90, 30);
		}
		if (backBuffer == null)
		{
			backBuffer = Image.createImage(128, 91);
		}
		if (scratchB == null)
		{
			scratchB = new int[1024];
		}
		if (crossings == null)
		{
			crossings = new int[64];
		}
	}

	public static void freeBuffers()
	{
		// Drops the references so that allocateBuffers creates fresh buffers next time.
		cellTypes = null;
		columnBottom = null;
		mapImage = null;
		cachedGraphics = null;
		backBuffer = null;
		scratchB = null;
		crossings = null;
	}

	public final void flushPending()
	{
		// -1 means no frame is pending, so the image is released at most once per value set.
		if (GameCanvas.pendingFrame != -1)
		{
			unloadImage(pendingFrame);
			pendingFrame = -1;
		}
	}

	public final byte[] readChunk(int idx)
	{
		byte[] chunk = null;
		// chunkTable holds a 9-byte record per chunk: a source id, then offset and size read by
		// readInt. Chunk 3 uses bytes 27 to 35. A source id of -1 reads a separate resource named
		// "ur" plus the index.
		int resourceID = chunkTable[(idx * 9)];
		int blockSize = readInt(chunkTable, idx * 9 + 5);
		if (resourceID != -1)
		{
			int pos = readInt(chunkTable, idx * 9 + 1);
			if (GameCanvas.packageData[resourceID] != null)
			{
				chunk = new byte[blockSize];
				// Copies the bytes so the caller gets its own array. If the source block is not
				// loaded, the result is null.
				System.arraycopy(GameCanvas.packageData[resourceID], pos, chunk, 0, blockSize);
			}
		}
		else
		{
			chunk = readResource("ur" + idx, blockSize);
		}
		return chunk;
	}

	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		// Colour 26 picks one fixed RGB value, and any other value picks the other.
		g.setColor((color == 26) ? 100 : 3905759);
		g.fillRect(x, y, w, h);
	}

	private void paintMenu(Graphics g, int panelX, int contentY, int contentW, int contentH, String[] options)
	{
		int menuHeight = contentH - 4;
		fillRectColor(g, panelX - 2, 66 - rowHeight, 124, contentH + rowHeight + 2, 26);
		fillRectColor(g, panelX, 66, 120, contentH, 27);

		// While stateTime is over 10000, the indicator shows on 3 of every 8 frames.
		if (stateTime > 10000 && (tickCount & 7) < 3)
		{
			drawFrame(g, imageSlots[33], 0, panelX + 120 + 2, 66 - rowHeight, Graphics.TOP | Graphics.RIGHT);
		}

		if (GameCanvas.menuFlags != -1)
		{
			// menuFlags packs a label index in the high nibble and a frame in the low nibble.
			// Index 0 always draws frame 0, and -1 draws nothing.
			int index = GameCanvas.menuFlags >> 4 & 15;
			int frame = GameCanvas.menuFlags & 15;
			if (index == 0)
			{
				frame = 0;
			}
			if (imageSlots[(index + 39)] != -1)
			{
				drawFrame(g, imageSlots[(index + 39)], frame, panelX, 66, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (options != null)
		{
			int height = options.length * 12;
			// scrollPos is the scroll offset in 1/256 pixel, kept between (menuHeight - height) << 8
			// and 0. With contentH 64 and 8 options, the position ranges from -36 to 0.
			if (scrollPos > 0)
			{
				scrollPos = 0;
			}
			if (scrollPos < (menuHeight - height << 8))
			{
				scrollPos = (menuHeight - height << 8);
			}
			int position = scrollPos >> 8;

			if (height > menuHeight)
			{
				drawScrollBar(g, panelX + 120 - 2 - 4, 68, menuHeight, -position, height, false);
			}
			else
			{
				// A list that fits is centred; 4 rows in 60 pixels start 6 pixels down.
				position = menuHeight - height >> 1;
			}
			g.setClip(panelX + 2, 68, 114, menuHeight);
			int screenY = position + 68;

			for (int i = 0; i < options.length; i++)
			{
				// Skips rows far outside the panel, and the clip trims the rest.
				if (screenY >= 56 && screenY < contentH + 68 - 2 + 12)
				{
					drawString(g, options[i], panelX + 2, screenY, Graphics.TOP | Graphics.LEFT, -1);
				}
				screenY += 12;
			}
			// Restores the full 128 by 128 clip for later drawing.
			g.setClip(0, 0, 128, 128);
		}
	}

	/**
	 * Inserts two interpolated points between each pair of curve points using cubic segments.
	 */
	private static short[] smoothCurve(short[] curve)
	{
		// The first 7 shorts are copied as they are. The points at odd indices from 5 to limit
		// form a closed loop, because neighbour indices wrap modulo limit - 5. The input needs
		// more than 9 shorts, or it is returned unchanged.
		int limit = curve.length - 2;
		if (limit > 7)
		{
			short[] smoothed = new short[(limit - 5 >> 1 << 2) + 7];
			int index = 0;
			while (index < 7)
			{
				smoothed[index] = curve[index];
				index++;
			}
			index = 7;
			while (index <= limit)
			{
				int ia = index - 2;
				int ib = index;
				// ic is the point before P and id is the point after Q, both wrapped around the
				// loop.
				int ic = 7 + (index + limit - 16) % (limit - 5);
				int id = 7 + (index - 5) % (limit - 5);
				short px = curve[ia];
				short qx = curve[ib];
				short rx = curve[ic];
				short sx = curve[id];
				short py = curve[(ia + 1)];
				short qy = curve[(ib + 1)];
				short ry = curve[(ic + 1)];
				short sy = curve[(id + 1)];
				int len1 = isqrt((qx - rx) * (qx - rx) + (qy - ry) * (qy - ry));
				int len4 = isqrt((px - sx) * (px - sx) + (py - sy) * (py - sy));
				int len0 = isqrt((px - qx) * (px - qx) + (py - qy) * (py - qy));
				int cx;
				int cy;
				if (len1 != 0)
				{
					int minLen;
					// The first control point moves P along the direction from R to Q by half the
					// shorter of |RP| and |PQ|. A zero-length chord uses P itself.
					int scale = (((minLen = isqrt((rx - px) * (rx - px) + (ry - py) * (ry - py))) < len0 ? minLen : len0) << 8) / len1;

					cx = px + ((qx - rx) * scale >> 9);
					cy = py + ((qy - ry) * scale >> 9);
				}
				else
				{
					cx = px;
					cy = py;
				}

				int dx;
				int dy;
				if (len4 != 0)
				{
					int minLen2;
					int scale2 = (((minLen2 = isqrt((qx - sx) * (qx - sx) + (qy - sy) * (qy - sy))) < len0 ? minLen2 : len0) << 8) / len4;

					dx = qx + ((px - sx) * scale2 >> 9);
					dy = qy + ((py - sy) * scale2 >> 9);
				}
				else
				{
					dx = qx;
					dy = qy;
				}

				// Power-basis coefficients of the cubic Bezier P, C, D, Q.
				int ax = 3 * (cx - px);
				int bx = 3 * (dx - cx) - ax;
				int cCoeff = qx - px - ax - bx;
				int ay = 3 * (cy - py);
				int by = 3 * (dy - cy) - ay;
				int cCoeff2 = qy - py - ay - by;
				int curveIndex = 1;

				while (curveIndex < 3)
				{
					// Evaluates at t = curveIndex/2, so each segment writes its midpoint and then
					// exactly Q. The output has twice as many points.
					smoothed[(index - 7 >> 1 << 2) + (curveIndex << 1) + 5] = (short) (px
							+ (curveIndex * (ax + (curveIndex * (bx + (curveIndex * cCoeff >> 1)) >> 1)) >> 1));
					smoothed[(index - 7 >> 1 << 2) + (curveIndex << 1) + 6] = (short) (py
							+ (curveIndex * (ay + (curveIndex * (by + (curveIndex * cCoeff2 >> 1)) >> 1)) >> 1));
					curveIndex++;
				}
				index += 2;
			}
			curve = smoothed;
		}
		return curve;
	}

/*
 * Loads a level from two data chunks, one holding outline polygons and waypoints and one
 * holding a packed height grid, then derives per-cell shading, a map scale and fresh player and AI
 * state. renderMap later rasterises those polygons into a 90x30 cell grid and draws it one pixel
 * per cell into mapImage, so loadLevel must run first; it sets objects, scale and the map
 * bounds. clearLevel drops the level arrays. All state is static and shared.
 */

	public final void loadLevel(boolean reset) {
		int level = levelTable[currentStage][2 + currentHole] - 1;
		loadPackage(level < 9 ? 0 : 5);
		byte[] data = readChunk(chunkIndex[level << 1]);
		int pos = 0;
		int dataLength = data.length;
		// The last byte is the object count. Polygon records follow the 8-byte bounds header, and
		// waypoints fill the gap between the last record and that byte.
		objects = new short[data[dataLength - 1]][];
		int maxObjLen = 0;
		waypointCount = 0;
		// map bounds, stored as little-endian 16-bit values
		pos++;
		int left = data[0] & 0xff; pos++;
		mapOffsetX = left + ((data[1] & 0xff) << 8);
		pos++;
		int top = data[2] & 0xff; pos++;
		mapOffsetY = top + ((data[3] & 0xff) << 8);
		pos++;
		int right = data[4] & 0xff; pos++;
		maxX = right + ((data[5] & 0xff) << 8);
		pos++;
		int bottom = data[6] & 0xff; pos++;
		maxY = bottom + ((data[7] & 0xff) << 8);
		for (int obj = 0; obj < objects.length; obj++) {
			// A length byte n gives 7+2n slots. For n=3 that is 13 slots: the start point, two
			// read points in slots 7 to 10, and the closing copy in 11 and 12.
			objects[obj] = new short[7 + ((data[pos++] & 0xff) << 1)];
			if (objects[obj].length > maxObjLen)
				maxObjLen = objects[obj].length;
			objects[obj][0] = (short) (data[pos++] & 0xff);
			for (int k = 5; k < 7; k++)
				objects[obj][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
			// 136 marks an absolute point, anything else packs two 4-bit deltas
			for (int k = 7; k < objects[obj].length - 2; k += 2) {
				int code;
				if ((code = data[pos++] & 0xff) == 136) {
					objects[obj][k] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
					objects[obj][k + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) << 4);
				} else {
					// Each nibble minus 8 is a step of -8 to 7 raw units. Code 0x9A moves x by +16
					// and y by +32 after scaling, and nibble 8 means no move.
					objects[obj][k] = (short) (objects[obj][k - 2] + ((code >> 4) - 8 << 4));
					objects[obj][k + 1] = (short) (objects[obj][k - 1] + ((code & 0xf) - 8 << 4));
				}
			}
			// Copying the start point closes the polygon, so renderMap's edge walk ends back at
			// the first point.
			objects[obj][objects[obj].length - 2] = objects[obj][5];
			objects[obj][objects[obj].length - 1] = objects[obj][6];
			if (objects[obj][0] == 7) {
				// Home and goal are scaled by a further 16 on top of the polygon coordinates.
				homeX = objects[obj][5] << 4;
				homeY = objects[obj][6] << 4;
			} else if (objects[obj][0] == 6) {
				goalX = objects[obj][5] << 4;
				goalY = objects[obj][6] << 4;
			}
		}
		byte[] cellData;
		levelWidth = (cellData = readChunk(chunkIndex[(level << 1) + 1]))[0];
		levelHeight = cellData[1];
		heightMap = new byte[levelWidth * levelHeight];
		lightMap = new byte[levelWidth * levelHeight];
		int cell = 0;
		for (int row = 0; row < levelHeight; row++) {
			int col = 0;
			while (col < levelWidth) {
				// Even cells use the low nibble and odd cells the high one, so nibble 0 gives -94
				// and nibble 15 gives 93.
				heightMap[cell] = (byte) ((((cell & 1) == 0 ? cellData[(cell >> 1) + 2] & 0xf : (cellData[(cell >> 1) + 2] & 0xf0) >> 4) * 25 >> 1) - 94);
				col++;
				cell++;
			}
		}
		int sum = 0;
		for (int k = 0; k < heightMap.length; k++)
			sum += heightMap[k];
		// The bias moves the average height to 96, and the cap at 96 below flattens every cell
		// above the average.
		int bias = 96 - sum / heightMap.length;
		int[] weights = new int[9];
		for (int w = 0; w < 9; w++)
			weights[w] = cosDeg(atan2Approx(w / 3 - 1, 1 - w % 3) >> 4);
		// shade each inner cell from its 3x3 height neighbourhood
		int idx = 0;
		for (int row = 0; row < levelHeight; row++) {
			int col = 0;
			while (col < levelWidth) {
				if (row != 0 && col != 0 && row != levelHeight - 1 && col != levelWidth - 1) {
					int shade = -heightMap[idx];
					for (int n = 0; n < 9; n++) {
						int h;
						if ((h = heightMap[idx + (n % 3 - 1) + (n / 3 - 1) * levelWidth] + bias) > 96) h = 96;
						shade += weights[n] * h;
					}
					lightMap[idx] = (byte) (32 + (shade >> 12));
					if (lightMap[idx] < 0) lightMap[idx] = 0; else if (lightMap[idx] > 64) lightMap[idx] = 64;
					// This curve keeps 0 and 64 fixed and brightens mid values; for example, 32
					// becomes 64-1024/64 = 48.
					lightMap[idx] = (byte) (64 - (64 - lightMap[idx]) * (64 - lightMap[idx]) / 64);
				} else {
					// Border cells lack a full 3x3 neighbourhood, so they get the neutral value.
					// This also keeps idx±levelWidth inside the array.
					lightMap[idx] = 32;
				}
				col++;
				idx++;
			}
		}
		// Size comes from the longest record before smoothing: four ints per point plus 7.
		edgeBuffer = new int[7 + (maxObjLen - 7 >> 1 << 2)];
		while (pos != dataLength - 1) {
			// Pairs of little-endian 16-bit values are read until pos reaches the count byte.
			waypoints[waypointCount << 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			waypoints[(waypointCount << 1) + 1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			waypointCount++;
		}
		// bounding box of each object into slots 1..4
		for (int obj = 0; obj < objects.length; obj++) {
			// smoothCurve replaces the array, so the box below is taken from its output.
			objects[obj] = smoothCurve(objects[obj]);
			int end = objects[obj].length - 2;
			objects[obj][1] = objects[obj][3] = objects[obj][5];
			objects[obj][2] = objects[obj][4] = objects[obj][6];
			for (int k = 7; k < end; k += 2) {
				if (objects[obj][k] < objects[obj][1]) objects[obj][1] = objects[obj][k];
				else if (objects[obj][k] > objects[obj][3]) objects[obj][3] = objects[obj][k];
				if (objects[obj][k + 1] < objects[obj][2]) objects[obj][2] = objects[obj][k + 1];
				else if (objects[obj][k + 1] > objects[obj][4]) objects[obj][4] = objects[obj][k + 1];
			}
		}
		// Fits the map to the 90x30 grid, keeping 8 fraction bits. A map 900 wide and under a
		// third as tall gets scale 25, so the view is 900*25>>8 = 87 cells wide.
		if ((maxX - mapOffsetX) * 30 > (maxY - mapOffsetY) * 90) scale = 23040 / (maxX - mapOffsetX);
		else scale = 7680 / (maxY - mapOffsetY);
		lastX = homeX;
		lastY = homeY;
		savedLiePercent = 100;
		greenInRegulation = 0;
		posX = lastX;
		posY = lastY;
		liePercent = savedLiePercent;
		aimHeading = viewHeading = steerAngle(posX, posY);
		renderHeading = viewHeading;
		chooseClub();
		wind[0] = (byte) (nextRandom(16) + 1);
		wind[1] = (byte) nextRandom(90);
		// The rain counter moves one step toward zero per load. When it reaches zero, it is
		// reseeded from nextRandom(8)-16, except for stages 0 and 5, whose bits are set in 33.
		if (rainCounter > 0) rainCounter--;
		else if (rainCounter < 0) rainCounter++;
		if (rainCounter == 0 && ((33 >> currentStage) & 1) == 0) rainCounter = (byte) (nextRandom(8) - 16);
		if (rainCounter > 0 && wind[0] < 12) wind[0] += nextRandom(4);
		if (currentStage == 0) {
			wind[0] = 1;
			wind[1] = 90;
		}
		weatherIndex = rainCounter <= 0 ? 0 : 1;
		cellType = findRegionAt(lastX, lastY);
		// The package is only needed while the chunks are read.
		unloadPackage(level < 9 ? 0 : 5);
	}
	/**
	 * Drops the level arrays. edgeBuffer is cleared only when objects was set.
	 */
	public static void clearLevel() {
		if (objects != null) {
			for (int obj = 0; obj < objects.length; obj++) {
				if (objects[obj] != null) objects[obj] = null;
			}
			objects = null;
			edgeBuffer = null;
		}
		heightMap = null;
		lightMap = null;
	}
	public static void renderMap() {
		int viewW = (maxX - mapOffsetX) * scale >> 8;
		int viewH = (maxY - mapOffsetY) * scale >> 8;
		int originX = mapOffsetX << 4; int originY = mapOffsetY << 4;
		// 2700 is the 90x30 grid cleared to type 0.
		for (int k = 0; k < 2700; k++) cellTypes[k] = 0;
		// rasterise each object's polygon into the 90x30 cell grid
		for (int obj = 0; obj < objects.length; obj++) {
			int x1 = (objects[obj][1] - originX) * scale >> 12;
			int y1 = (objects[obj][2] - originY) * scale >> 12;
			int x2 = (objects[obj][3] - originX) * scale >> 12;
			int y2 = (objects[obj][4] - originY) * scale >> 12;
			if (objects[obj][0] == 6) {
				// A goal object marks just the cell at its box's top-left corner, without
				// clamping.
				cellTypes[y1 * 90 + x1] = 6;
			} else if (x1 < 90 && y1 < 30 && x2 >= 0 && y2 >= 0) {
				if (x1 < 0) x1 = 0; if (y1 < 0) y1 = 0;
				if (x2 >= 90) x2 = 89; if (y2 >= 30) y2 = 29;
				int n = objects[obj].length - 2;
				for (int p = 3; p < n; p += 2) {
					// Points go into doubled grid units relative to the box corner, x minus 1 and
					// y plus 1, with the first point at scratchB[2] and [3].
					scratchB[p - 1] = (((objects[obj][p + 2] - originX) * scale >> 12) - x1 << 1) - 1;
					scratchB[p] = (((objects[obj][p + 3] - originY) * scale >> 12) - y1 << 1) + 1;
				}
				for (int row = y1; row <= y2; row++) {
					int minX = 999;
					int count = 0;
					// Each row lowers every y by 2, one cell, so the current scanline sits at y 0.
					// An edge crosses it where two consecutive y values have opposite signs.
					scratchB[3] -= 2;
					// collect the edge crossings of this scanline
					for (int p = 5; p < n; p += 2) {
						scratchB[p] -= 2;
						int cx;
						if (scratchB[p - 2] * scratchB[p] < 0 && (scratchB[p - 3] > 0 || scratchB[p - 1] > 0)) {
							// Interpolates the x where the edge meets y 0; only crossings right of
							// the box's left side count.
							if ((cx = scratchB[p - 3] - (scratchB[p - 1] - scratchB[p - 3]) * scratchB[p - 2] / (scratchB[p] - scratchB[p - 2])) > 0) {
								crossings[count] = cx;
								count++;
								if (cx < minX) minX = cx;
							}
						}
					}
					if (count != 0) {
						int total = count;
						for (int col = x1; col <= x2; col++) {
							int startMin = minX; int startCol = col;
							// an odd number of crossings ahead means the cell is inside
							if ((count & 1) == 1) {
								// One cell spans 2 doubled units, so filling steps minX down by 2
								// per cell until the next crossing is passed.
								while (minX >= 0 && col <= x2) {
									cellTypes[row * 90 + col] = (byte) objects[obj][0];
									col++; minX -= 2;
								}
							}
							// Jumps to the next crossing. The loop below then finds the nearest
							// crossing still ahead and reduces count for those passed, which flips
							// the odd/even state.
							col += minX + 1 >> 1;
							if (count == 1) col = x2;
							else {
								minX = 999;
								for (int c2 = 0; c2 < total; c2++) {
									int d;
									if ((d = crossings[c2] - (col + 1 - x1 << 1)) > 0) {
										if (d < minX) minX = d;
									} else if (d <= 0 && d >= startMin + (startCol - col - 1 << 1)) {
										count--;
									}
								}
							}
						}
					}
				}
			}
		}
		// draw the grid row by row, merging runs of equal colour into one line
		Graphics graphics = mapImage.getGraphics();
		int py = 0;
		int cellIdx = 0;
		while (py < viewH) {
			int floorColor = 5609813;
			int lastColor = -1;
			int runLength = 0;
			int px = 0;
			while (px < viewW) {
				int rgb = 0;
				int pick = -1;
				// The neighbour cellIdx-91 is one row up and one column left; the py and px guards
				// keep it in range.
				switch (cellTypes[cellIdx]) {
				case 0:
					pick = 2254387;
					if (py > 0 && px > 0 && cellTypes[cellIdx - 91] == 5) pick = 1592100;
					break;
				case 1:
					pick = floorColor;
					break;
				case 2:
					pick = 16777198;
					if (py != 0 && px != 0 && cellTypes[cellIdx - 91] == 2) break;
					pick = 14277067;
					break;
				case 3:
					int c3;
					if (nextRandom(8) == 6) {
						int rnd = nextRandom(256);
						c3 = (41 + (rnd * 87 >> 8) << 16) | (137 + (rnd * 55 >> 8) << 8) | 255;
					} else c3 = 2722303;
					// Clearing the low two bits of each channel makes *3>>2 exact per channel, so
					// each channel becomes three quarters of its value.
					if (py > 0 && px > 0 && cellTypes[cellIdx - 91] != 3) c3 = (c3 & 16579836) * 3 >> 2;
					rgb = c3; pick = -1;
					break;
				case 4:
					if (nextRandom(4) == 3) pick = 8947848 + 1118481 * (nextRandom(256) >> 3 & 3);
					else pick = 13421772;
					break;
				case 5:
					rgb = 1127185;
					break;
				case 6:
					pick = 0;
					break;
				case 8:
					pick = 5622869;
					break;
				case 9:
					rgb = 3359795;
					break;
				case 10:
					pick = 5605427;
					break;
				}
				// pick -1 means rgb was set directly. Types with no case, such as 7, stay 0.
				if (pick != -1) rgb = pick;
				// Equal colours in a row are merged and drawn as one line when the colour changes;
				// the flush after the loop draws the final run.
				if (rgb != lastColor) {
					if (runLength != 0) {
						graphics.setColor(lastColor);
						graphics.drawLine(px - runLength, py, px - 1, py);
					}
					lastColor = rgb;
					runLength = 1;
				} else runLength++;
				px++; cellIdx++;
			}
			graphics.setColor(lastColor);
			graphics.drawLine(px - runLength, py, px - 1, py);
			// Progress from 10 to 100, updated every fourth row. With viewH 30, row 28 gives
			// 10+28*90/29 = 96.
			if ((py & 3) == 0) renderPercent = 10 + py * 90 / (viewH - 1);
			// Skips the rest of the 90-wide grid row when the view is narrower.
			py++; cellIdx += 90 - viewW;
		}
	}

/*
 * Renders a fogged terrain view in small steps and picks a club that takes the play position
 * towards a goal. renderStep is called over and over while renderStepIndex counts up from 0. It first
 * resets the view state, then fills the cellTypes grid one object polygon per call, then prepares
 * the back buffer, draws one depth row per call through drawSlice, and ends with flushColumns.
 * Terrain rows sample heightMap and lightMap bilinearly, colour each cell by its type and by fog,
 * and merge equal colours into vertical runs held per screen column. steerAngle and chooseClub
 * share the goal, waypoint and position fields, and chooseClub leaves its result in club and
 * atGoal.
 */

    private static int cursorHeight;

    // Builds the terrain view one step per call and updates the progress percentage.
    public final void renderStep() {
        int step;
        // Step 0 resets the view state, steps 1 to objects.length each fill one polygon, and the
        // later steps set up, draw and flush the terrain.
        if ((step = renderStepIndex) == 0) {
            System.gc();

            cursorHeight = 0;

            // The heading comes from renderHeading >> 4, and these two values rotate world offsets into
            // view space in both the projection and drawSlice.
            cosHeading = sinDeg(renderHeading >> 4);
            sinHeading = -cosDeg(renderHeading >> 4);
            // Elevations in drawSlice are measured relative to this height, so the ground under
            // the cursor sits at the view's reference level.
            groundHeight = heightAt(cursorX, cursorY);

            seed = (cursorX * 7) + (cursorY * 12299);

            // 17664 is 128 columns times 138 rows, the whole grid.
            for (int i = 17664; i-- != 0;) {
                cellTypes[i] = 0;
            }

            markerIndex = -1;

            colorBaseA = new int[14];
            colorBaseB = new int[14];

            // rainCounter chooses which pair of curves supplies the near colour (colorBaseB) and
            // the far colour (colorBaseA).
            System.arraycopy(groundColorSets[rainCounter > 0 ? 0 : 1], 0, colorBaseA, 0, 14);
            System.arraycopy(groundColorSets[rainCounter > 0 ? 2 : 3], 0, colorBaseB, 0, 14);

            for (int i = 0; i < colorBaseA.length; ++i) {
                // Each channel's difference is shifted so that one sixteenth of it lands back in
                // that channel's position. For example, red values 0xA0 and 0x20 give 0x80 << 16
                // >> 20 << 16, which is a step of 0x08 in red.
                colorBaseA[i] =
                        ( (colorBaseA[i] & 0xFF0000) -
                         (colorBaseB[i] & 0xFF0000) >> 20 << 16) +
                        ( (colorBaseA[i] & 0xFF00) - (colorBaseB[i] & 0xFF00) >> 12 << 8) +
                        ( (colorBaseA[i] & 0xFF) - (colorBaseB[i] & 0xFF) >> 4);
            }
        } else {
            step--;

            if (step < objects.length) {
                int obj = step;

                edgeBuffer[0] = objects[obj][0];

                int edges = objects[obj].length;

                // project the object's points into screen space
                for (int i = 5; i < edges; i += 2) {
                    // Object points are scaled by 16 to match cursor units before being taken
                    // relative to the cursor.
                    int x = (objects[obj][i] << 4) - cursorX;
                    int y = (objects[obj][i + 1] << 4) - cursorY;

                    int px = -x * sinHeading + y * cosHeading >> 8;
                    int py;

                    // The forward distance is offset by 5120, and values at or behind that point
                    // are clamped to 64 so the divisions below never divide by zero or by a
                    // negative number.
                    if ((py = (x * cosHeading + y * sinHeading >> 8) + 5120) <= 0) {
                        py = 64;
                    }

                    // The view's centre column is 64, and the lateral offset is scaled by 77 over
                    // the forward distance, giving a perspective divide.
                    edgeBuffer[i] = 64 + (px >> 16) + px * 77 / py;
                    // This depth value maps to a grid row through isqrt(v * 69) >> 3, the inverse
                    // of drawSlice's row * row * 64 / 69. For example, row 137 matches a value of
                    // about 17408.
                    edgeBuffer[i + 1] = 40632320 / py;
                }

                int lx;
                int rx = lx = edgeBuffer[5];
                int minDepth;
                int maxDepth = minDepth = edgeBuffer[6];

                edges -= 2;

                // This finds the bounding box of the projected points, with lx and rx as column
                // bounds and minDepth and maxDepth as depth bounds.
                for (int i = 7; i < edges; i += 2) {
                    if (edgeBuffer[i] < lx) {
                        lx = edgeBuffer[i];
                    } else if (edgeBuffer[i] > rx) {
                        rx = edgeBuffer[i];
                    }

                    if (edgeBuffer[i + 1] < minDepth) {
                        minDepth = edgeBuffer[i + 1];
                    } else if (edgeBuffer[i + 1] > maxDepth) {
                        maxDepth = edgeBuffer[i + 1];
                    }
                }

                // A type 6 object only records its top-left cell and is not filled. Type 7 objects
                // are never drawn into the grid.
                if (edgeBuffer[0] == 6) {
                    // The index is built only when the corner column lies within 0 to 127 and the
                    // depth value is below 17664, so it always falls inside cellTypes.
                    if (lx >= 0 && lx < 128 && minDepth < 17664) {
                        markerIndex = ( (isqrt(minDepth * 69) >> 3) << 7) + lx;
                    }
                } else if (lx < 128 && minDepth < 17664 && rx >= 0 && edgeBuffer[0] != 7) {
                    // roughness is passed to nextRandom to jitter both span ends of the listed
                    // types, which gives ragged borders.
                    int roughness = 0;
                    byte regionType = (byte) edgeBuffer[0];

                    switch (regionType) {
                    case 9:
                    case 10:
                    case 5:
                    case 4:
                    case 1:
                        roughness = 3;

                        break;

                    case 2:
                        roughness = 2;

                        break;

                    default:
                        break;
                    }

                    if (lx < 0) {
                        lx = 0;
                    }

                    // Clamping maxDepth to 17663 keeps the last row at isqrt(17663 * 69) >> 3 = 137,
                    // the grid's final row.
                    if (maxDepth >= 17664) {
                        maxDepth = 17663;
                    }

                    for (int i = 3; i < edges; i += 2) {
                        scratchB[i - 1] = edgeBuffer[i + 2] - lx;
                        scratchB[i] = edgeBuffer[i + 3] - minDepth;
                    }

                    int y1 = isqrt(minDepth * 69) >> 3;
                    int y2 = isqrt(maxDepth * 69) >> 3;

                    // scanline fill of the polygon into the cell map
                    for (int y = y1; y <= y2; ++y) {
                        // The amount subtracted grows with the row number, so the running total
                        // follows the squared spacing of the rows rather than an even step.
                        int fade = (y == y1) ? 0 : ( (y - 1) << 7) / 69;
                        int lastEdgeDy = 0;
                        int n = 0;

                        scratchB[3] -= fade;

                        for (int i = 5; i < edges; i += 2) {
                            scratchB[i] -= fade;

                            boolean l1 = scratchB[i - 2] <= 0 && scratchB[i] >= 0;
                            boolean l2 = scratchB[i] <= 0 && scratchB[i - 2] >= 0;

                            // An edge counts only if its stored y values lie on opposite sides of
                            // zero or touch it; horizontal edges are skipped so that edgeDy is never
                            // zero.
                            if (! (l1 || l2) || scratchB[i - 2] == scratchB[i]) {
                                continue;
                            }

                            int dx = scratchB[i - 1] - scratchB[i - 3];
                            int dy = scratchB[i - 2];
                            int edgeDy = scratchB[i] - scratchB[i - 2];

                            // Halving the numerator term together with edgeDy keeps the ratio
                            // dx * dy / edgeDy while keeping the product small. The loop stops at an
                            // edgeDy of ±1, so the later division always has a nonzero divisor.
                            while ((dx > 1024 || dx < -1024) && (edgeDy != -1 && edgeDy != 1)) {
                                dx = (dx >> 1);
                                edgeDy = (edgeDy >> 1);
                            }

                            while ((dy > 1024 || dy < -1024) && (edgeDy != -1 && edgeDy != 1)) {
                                dy = (dy >> 1);
                                edgeDy = (edgeDy >> 1);
                            }

                            // A crossing is kept only when the edge direction differs from the
                            // last kept one, so a vertex shared by two edges heading the same way
                            // is counted once.
                            if (n == 0 || (edgeDy < 0 && lastEdgeDy > 0) || (lastEdgeDy < 0 && edgeDy > 0)) {
                                lastEdgeDy = edgeDy;
                                crossings[n++] = scratchB[i - 3] - dx * dy / edgeDy;
                            }
                        }

                        if (n == 0) {
                            continue;
                        }

                        // The crossings are taken in ascending order, two at a time, as the left
                        // and right ends of each span. Each chosen entry is decremented, so the
                        // next search, which starts at that value, does not pick it again.
                        int x1 = -99999;

                        for (int i = 0; i < n; i += 2) {
                            int x2 = 99999;

                            for (int ii = 0; ii < n; ++ii) {
                                if (crossings[ii] >= x1 && crossings[ii] < x2) {
                                    x2 = crossings[ii];
                                    --crossings[ii];
                                }
                            }

                            int x3 = 99999;

                            for (int ii = 0; ii < n; ++ii) {
                                if (crossings[ii] >= x2 && crossings[ii] < x3) {
                                    x3 = crossings[ii];
                                    --crossings[ii];
                                }
                            }

                            x1 = x3;
                            x2 += lx - nextRandom(roughness);
                            x3 += lx + nextRandom(roughness);

                            // Spans wholly off screen are dropped and the rest are clamped to
                            // columns 0 to 127.
                            if (x3 < 0 || x2 >= 128) {
                                continue;
                            }

                            if (x2 < 0) {
                                x2 = 0;
                            }

                            if (x3 >= 128) {
                                x3 = 127;
                            }

                            int idx = (y << 7) + x2;

                            for (int ix = x2; ix <= x3; ++ix) {
                                cellTypes[idx++] = regionType;
                            }
                        }
                    }
                }
            } else {
                int slice;

                // This setup step runs once, right after the last polygon.
                if ((slice = step - objects.length) == 0) {
                    if (markerIndex != -1) {
                        cellTypes[markerIndex] = 6;
                    }

                    Graphics graphics = backBuffer.getGraphics();
                    cachedGraphics = graphics;

                    graphics.setColor(skyColors[weatherIndex]);
                    // The top 30 pixels are filled with skyColors[weatherIndex], and the translate
                    // below shifts every terrain draw beneath that band until flushColumns shifts
                    // it back.
                    graphics.fillRect(0, 0, 128, 30);

                    for (int i = 0; i < 128; ++i) {
                        columnBottom[i] = 0;
                        columnTop[i] = 999;
                    }

                    cachedGraphics.translate(0, 30);
                } else if (--slice < 138) {
                    drawSlice(slice);
                } else {
                    flushColumns();
                }
            }
        }

        // Once flushColumns has set renderStepIndex to -2, this block is skipped, so the render stops
        // advancing.
        if (renderStepIndex >= 0) {
            ++renderStepIndex;

            // There are objects.length + 141 steps in all: 1 reset, one per polygon, 1 setup, 138
            // rows and 1 flush.
            int total = objects.length + 141;

            // total is at least 141, so the interval is at least 7 and never zero. For example, 19
            // objects give a total of 160 and an interval of 8, and step 80 sets renderPercent to 50.
            if ( (renderStepIndex % (total / 20)) == 0) {
                renderPercent = renderStepIndex * 100 / total;
            }
        }
    }

    public static void saveState() {
        cameraGroundHeight = groundHeight;

        cameraX = cursorX;
        cameraY = cursorY;

        cameraHeading = renderHeading;

        // This sets entries 1, 4, 7 and so on up to 190 of rainDrops.
        for (int i = 0; i < 64; i++) {
            rainDrops[i * 3 + 1] = -64;
        }
    }

    // Draws one depth row of the terrain, column by column, with flags and trees.
    private void drawSlice(int row) {
        // Row 0 has depth 0 and is treated as the farthest row at the top of the view, while row
        // 137 gets depth 17408 and a baseY of 68.
        int depth = (row * row << 6) / 69;
        int distance = depth == 0 ? 2539520 : 2539520 / depth;
        // lateral is half the width of this row in world units. The start point is offset by
        // -lateral, and 128 steps of lateral / 64 each end at +lateral.
        int lateral = (int) (-((long) distance * 64 << 6) / ((distance >> 10) + 4928));
        int worldX = (distance - 320) * cosHeading - lateral * sinHeading + (cursorX << 8);
        int worldY = (distance - 320) * sinHeading + lateral * cosHeading + (cursorY << 8);
        int baseY = depth >> 8;
        int stepX = lateral * sinHeading / 64;
        int stepY = -lateral * cosHeading / 64;
        // Far rows get a small scale, so their elevation shrinks towards zero; row 0 gets a scale
        // of 0 and shows flat ground.
        int scale = 39424 / distance;
        int size = scale * 280 >> 8;
        int fog = baseY * 257 / 69;
        // fogLevel is 0 at row 0 and reaches 256 by row 137, where fog is 253 and the squared
        // remainder of 9 shifts down to 0.
        int fogLevel = 256 - ((256 - fog) * (256 - fog) >> 8);
        // Capping the position one cell plus one unit short of the far edge keeps cell + 1 and
        // cell + levelWidth inside heightMap.
        int maxX = (levelWidth << 8) - 257;
        int maxY = (levelHeight << 8) - 257;
        int column = 0;

        while (column < 128) {
            int mapX;

            if ((mapX = worldX >> 11) < 0) {
                mapX = 0;
            } else if (mapX > maxX) {
                mapX = maxX;
            }

            int mapY;

            if ((mapY = worldY >> 11) < 0) {
                mapY = 0;
            } else if (mapY > maxY) {
                mapY = maxY;
            }

            int cell = (mapY >> 8) * levelWidth + (mapX >> 8);
            // These values are interpolated along x at 16 times map units, and the y blend below
            // raises the scale to 256.
            int top = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (mapX & 0xff) >> 4);
            int bottom = (heightMap[cell + levelWidth] << 4)
                    + ((heightMap[cell + levelWidth + 1] - heightMap[cell + levelWidth]) * (mapX & 0xff) >> 4);
            int elevation;

            // Clamping the elevation keeps the screen y, baseY - elevation, from going below 60.
            if ((elevation = (((bottom - top) * (mapY & 0xff) >> 4) + (top << 4) - (groundHeight << 8)) * scale >> 15) < baseY - 60) {
                elevation = baseY - 60;
            }

            int type = cellTypes[(row << 7) + column];

            // A row adds colour only when its screen y lies below the previous row's y in that
            // column. columnBottom still takes every row's y at the end of the loop.
            if (row == 0 || baseY - elevation > columnBottom[column]) {
                int shadeTop = lightMap[cell] + ((lightMap[cell + 1] - lightMap[cell]) * (mapX & 0xff) >> 8);
                int shade = shadeTop + ((lightMap[cell + levelWidth]
                        + ((lightMap[cell + levelWidth + 1] - lightMap[cell + levelWidth]) * (mapX & 0xff) >> 8) - shadeTop)
                        * (mapY & 0xff) >> 8) + 7;

                // Type 1 alternates between colours 12 and 13 in stripes set by bit 16 of worldY.
                // Type 8 becomes 10 on a checkerboard wherever the two bit 16 values match.
                if (type == 1) {
                    type = 12 + (worldY >> 16 & 1);
                } else if (type == 8
                        && ((worldY >> 16 & 1) == 0 && (worldX >> 16 & 1) == 0 || (worldY >> 16 & 1) == 1 && (worldX >> 16 & 1) == 1)) {
                    type = 10;
                }

                int color = colorBaseB[type] + colorBaseA[type] * (fogLevel >> 4);

                if (type == 3) {
                    // The high nibbles of each channel's distance to white are added, scaled by
                    // nextRandom(16) >> 2, and the shading multiplier is then fixed at 16.
                    color += ((16777215 - color & ~0xf0f0f) >> 4) * (nextRandom(16) >> 2);
                    shade = 64;
                }

                int shaded;

                if (type != 8 && type != 10) {
                    // The multiplier is 8 + (shade >> 3) on each channel's top nibble. A shade of
                    // 64 gives 16, which leaves those nibbles as they were; a lower shade darkens
                    // the colour. Types 8 and 10 are not shaded.
                    shaded = ((color & 0xf0f0f0) >> 4) * (8 + (shade >> 3));
                } else {
                    shaded = color;
                }

                // A run of the same colour keeps growing only while it is at most 7 pixels long.
                // Otherwise the pending run is drawn down to this row's y and a new run starts
                // there.
                if (shaded == columnColor[column] && columnBottom[column] + 1 - columnTop[column] <= 7) {
                    if (columnBottom[column] + 1 < columnTop[column]) {
                        columnTop[column] = baseY - elevation;
                    }
                } else {
                    if (columnTop[column] < columnBottom[column] + 1) {
                        cachedGraphics.setColor(columnColor[column]);
                        cachedGraphics.drawLine(column, columnTop[column], column, baseY - elevation);
                    }

                    columnColor[column] = shaded;
                    columnTop[column] = baseY - elevation;
                }
            }

            // A flag first closes the column's pending run, so the pole is drawn over the ground
            // already painted.
            if (type == 6) {
                cachedGraphics.setColor(columnColor[column]);
                cachedGraphics.drawLine(column, columnTop[column], column, baseY - elevation);
                columnTop[column] = 999;

                int poleHeight = size * 64 >> 8;
                int poleBase;

                // When this row lies below the previous one, the pole stands halfway between the
                // two.
                if ((poleBase = baseY - elevation) > columnBottom[column]) {
                    poleBase = poleBase + columnBottom[column] >> 1;
                }

                Graphics graphics = cachedGraphics;
                int flagColor = -65536;

                // For example, the minimum height of 8 gives a width of 1 and a flag 2 rows tall,
                // whose rows reach 1 and then 3 pixels right of the pole.
                if (poleHeight < 8) {
                    poleHeight = 8;
                }

                int poleWidth;

                if ((poleWidth = poleHeight / 20) == 0) {
                    poleWidth = 1;
                }

                for (int i = 0; i < poleWidth; i++) {
                    graphics.setColor(1052688 * (((poleWidth - 1 - i << 1) + 1 << 1) / poleWidth + 12));
                    graphics.drawLine(column - (poleWidth >> 1) + i, poleBase, column - (poleWidth >> 1) + i, poleBase - poleHeight);
                }

                if (poleWidth > 1) {
                    graphics.setColor(6710886);
                    graphics.drawLine(column - (poleWidth >> 1) - 1, poleBase, column - (poleWidth >> 1) + poleWidth, poleBase);
                }

                int flagHeight = (poleHeight + 2) / 5;

                graphics.setColor(flagColor);

                for (int i = 0; i < flagHeight; i++) {
                    if (i <= flagHeight >> 1) {
                        graphics.drawLine(column, poleBase - poleHeight + i, column + (i * 5 >> 1) + 1, poleBase - poleHeight + i);
                    } else {
                        graphics.drawLine(column, poleBase - poleHeight + i,
                                column + ((flagHeight - 1 - i) * 5 >> 1) + 1, poleBase - poleHeight + i);
                    }
                }
            } else if ((type == 5 || type == 9) && baseY < 31) {
                // The chance falls as size grows, about one in size * size / 16 + 12.
                if (nextRandom((size * size << 14 >> 18) + 12) < 1) {
                    int treeScale = (size * 128 >> 3) * (240 + nextRandom(32)) >> 8;
                    int kind;

                    if (type == 5) {
                        kind = nextRandom(255) >> 7;
                    } else {
                        kind = 2;
                    }

                    // treeColors holds four colours per kind: the trunk pair, then the leaf pair.
                    int trunkFrom = treeColors[kind << 2] & 0xf0f0f0;
                    int trunkTo = treeColors[(kind << 2) + 1] & 0xf0f0f0;
                    int leafFrom = treeColors[(kind << 2) + 2] & 0xf0f0f0;
                    int leafTo = treeColors[(kind << 2) + 3] & 0xf0f0f0;

                    // Each part takes 5 bytes: a part type, then x, y, width and height. Parts are
                    // placed about x = 128 and y = 240 and scaled by treeScale >> 12.
                    for (int part = 0; part < treeShapes[kind].length; part += 5) {
                        byte partType = treeShapes[kind][part];
                        int partX = treeShapes[kind][part + 1] & 0xff;
                        int partY = treeShapes[kind][part + 2] & 0xff;
                        int partW = treeShapes[kind][part + 3] & 0xff;
                        int partH = treeShapes[kind][part + 4] & 0xff;

                        if (partType < 3) {
                            cachedGraphics.setColor(((trunkFrom + ((trunkTo >> 4) - (trunkFrom >> 4)) * (partType * 112 + nextRandom(32) >> 4)
                                    & 0xf0f0f0) >> 4) * (9 + (size >> 5)));
                            cachedGraphics.fillRect(column + ((partX - 128) * treeScale >> 12),
                                    baseY - elevation - ((240 - partY) * treeScale >> 12),
                                    partW * treeScale >> 12, partH * treeScale >> 12);
                        } else {
                            int radius = partW + partH >> 1;
                            int blobLevels;

                            // Small clusters drop to a single blob. With blobLevels at 1, spread
                            // is 0 and blobCount is 1, giving one circle of diameter (radius *
                            // treeScale >> 12) + 1 + size / 80.
                            if ((blobLevels = treeScale * radius * radius >> 21) < 8) {
                                blobLevels = 1;
                            }

                            int blobSize = (radius * treeScale >> 12) / isqrt(blobLevels) + 1 + size / 80;
                            int spread = radius * (blobLevels - 1) / (blobLevels << 1);
                            int blobCount = (blobLevels - 1 << 1) + 1;
                            int centerX = partX + (radius >> 1);
                            int centerY = partY + (radius >> 1);

                            for (int blob = 0; blob < blobCount; blob++) {
                                int rnd = nextRandom(256);
                                // The offset shrinks towards 0 over the loop, so later blobs are
                                // drawn nearer the centre and on top of the outer ones.
                                int offset = spread * (blobCount - 1 - blob) / blobCount;
                                int tri;

                                if ((tri = rnd << 1) > 256) {
                                    tri = 512 - tri;
                                }

                                // tri peaks at 256 when rnd is 128. Outer blobs swing further from
                                // the middle value of 128 than inner ones, which sets their place
                                // on the leaf colour blend.
                                int light = (tri - 128) * (offset + 1) / (spread + 1) + 128;
                                int angle = (rnd * 360 >> 8) + 135;
                                int dx = offset * cosDeg(angle) >> 10;
                                int dy = offset * sinDeg(angle) >> 10;

                                cachedGraphics.setColor(((leafFrom + ((leafTo >> 4) - (leafFrom >> 4)) * (light + dx + centerX >> 5) & 0xf0f0f0)
                                        >> 4) * (9 + (size >> 5)));
                                cachedGraphics.fillArc(column + ((centerX + dx - 128) * treeScale >> 12) - (blobSize >> 1),
                                        baseY - elevation - ((240 - (centerY + dy)) * treeScale >> 12) - (blobSize >> 1),
                                        blobSize, blobSize, 0, 360);
                            }
                        }
                    }
                }
            }

            columnBottom[column] = baseY - elevation;
            column++;
            worldX += stepX;
            worldY += stepY;
        }
    }

    /**
     * This draws every column's pending run, fills the gap from its last y down to 60 with a fixed
     * colour, undoes the 30-pixel translate and sets renderStepIndex to -2.
     */
    private static void flushColumns() {
        for (int i = 0; i < 128; i++) {
            cachedGraphics.setColor(columnColor[i]);
            cachedGraphics.drawLine(i, columnTop[i], i, columnBottom[i]);

            if (columnBottom[i] < 60) {
                cachedGraphics.setColor(3182608);
                cachedGraphics.drawLine(i, columnBottom[i] + 1, i, 60);
            }
        }

        cachedGraphics.translate(0, -30);
        renderStepIndex = -2;
    }

    // Bilinear height lookup in the height map.
    private static int heightAt(int x, int y) {
        int mapX;

        // Inputs carry 3 more fractional bits than the map position, and the low 8 bits of mapX
        // and mapY are the blend fractions. For example, heights 10 and 20 with a fraction of 128
        // give 240 on each row, and the result is 3840 >> 8 = 15.
        if ((mapX = x >> 3) < 0) {
            mapX = 0;
        } else if (mapX > (levelWidth << 8) - 257) {
            mapX = (levelWidth << 8) - 257;
        }

        int mapY;

        if ((mapY = y >> 3) < 0) {
            mapY = 0;
        } else if (mapY > (levelHeight << 8) - 257) {
            mapY = (levelHeight << 8) - 257;
        }

        int cell = (mapY >> 8) * levelWidth + (mapX >> 8);
        int top = (heightMap[cell] << 4) + ((heightMap[cell + 1] - heightMap[cell]) * (mapX & 0xff) >> 4);
        int bottom = (heightMap[cell + levelWidth] << 4)
                + ((heightMap[cell + levelWidth + 1] - heightMap[cell + levelWidth]) * (mapX & 0xff) >> 4);

        return ((bottom - top) * (mapY & 0xff) >> 4) + (top << 4) >> 8;
    }

    // Angle towards the goal, or towards a waypoint that is clearly closer to it.
    private static short steerAngle(int x, int y) {
        int targetX = goalX;
        int targetY = goalY;
        int bestDist = 0;
        // The shortcut distance of 12800 is measured in the same units as the goal and as the
        // shifted waypoints.
        int direct = distanceApprox(targetX - x, targetY - y);

        for (int i = 0; i < waypointCount; i++) {
            int dist;

            // A waypoint qualifies when it is at least 12800 nearer the goal than the start point
            // is. Among qualifying waypoints, the one farthest from the goal wins. For example,
            // with a direct distance of 30000, waypoints at 10000 and 16000 both qualify and 16000
            // is used.
            if ((dist = distanceApprox((waypoints[i << 1] << 8) - goalX, (waypoints[(i << 1) + 1] << 8) - goalY)) < direct - 12800
                    && dist > bestDist) {
                targetX = waypoints[i << 1] << 8;
                targetY = waypoints[(i << 1) + 1] << 8;
                bestDist = dist;
            }
        }

        return (short) atan2Approx(targetX - x, targetY - y);
    }

    private void chooseClub() {
        // dist is the distance from lastX, lastY to the goal, divided by 256.
        int dist = distanceApprox(goalX - lastX, goalY - lastY) >> 8;

        cellType = findRegionAt(posX, posY);
        shotType = 0;
        // cellType, shotType and altitude are set before any move is scored.
        altitude = heightAt(posX, posY) << 1;

        byte best = 0;

        // A cellType of 8 skips scoring and always picks move 16.
        if (cellType != 8) {
            int bestValue = -1000000;

            for (int move = 0; move < 17; ++move) {
                if (move == 1 || move == 3 || move == 5) {
                    continue;
                }

                // club holds the move being scored while computeChance and predictDistance run,
                // and it is set to the winner at the end.
                club = (byte)move;

                int chance = computeChance(liePercent);
                int dest = predictDistance() * chance / 100;

                // An overshoot costs half its size and a shortfall costs its full size, and a
                // lower chance costs half its gap to 100. For example, dist 40, chance 90 and
                // velocity 50 give dest 45 and a score of -3 - 5 = -8, while velocity 40 with
                // chance 100 scores 0 and wins.
                int score = (dest > dist ? (dist - dest) >> 1 : dest - dist) - ( (100 - chance) >> 1);

                // Once lastX, lastY differs from homeX, homeY, moves 0 to 3 lose 128 points.
                if ( (lastX != homeX || lastY != homeY) && move <= 3) {
                    score -= 128;
                }

                if (move == 16) {
                    score -= 24;
                }

                // A strict comparison means a tie keeps the earlier, lower-numbered move.
                if (score <= bestValue) {
                    continue;
                }

                best = (byte)move;
                bestValue = score;
            }
        } else {
            best = 16;
        }

        // Move 16 counts as reaching the goal only when dist is below 8, or below 6 when
        // rainCounter is positive.
        atGoal = best == 16 && dist < (rainCounter > 0 ? 6 : 8);

        club = best;
    }

/*
 * Holds the game's shared state in static fields and runs a numbered state machine around it.
 * handleState does each state's entry work and then records the new state in gameState, clearing
 * the per-state frame and time counters. On state 6 it calls layoutTable, which fills the score
 * table through setCellValue, sets the scroll offsets and picks the verdict text and stageResult.
 * wrapText and expandPlaceholders prepare text for drawing, and advanceSwing and scrollByKeys
 * advance the angle and scrollPos values from elapsed time.
 */

    private static byte contactFlag;

    /**
     * Runs the entry actions for a state, then stores it in gameState. Cases 3, 7 and 30 recurse
     * into another state. Case 3 returns at once, so the inner call's gameState stands. Cases 7
     * and 30 reassign state, so the outer write stores the same target. Case 6 may redirect to
     * state 24.
     */
    public final void handleState(int state) {
        switch (state) {
            case 0: // '\0'
                menuFlags = 0;
                break;

            case 1: // '\001'
                // Picks base turn and swing values by club tier. For example, club 2 gives
                // turnScale 26 and dialType 29, and club 13 gives 48 and 67.
                if (club <= 4) {
                    turnScale = 20 + (club + 1 << 1);
                    dialType = 20 + (club + 1) * 3;
                } else if (club <= 13) {
                    turnScale = 30 + (club - 4 << 1);
                    dialType = 40 + (club + 1 - 5) * 3;
                } else if (club == 14) {
                    turnScale = 50;
                    dialType = 75;
                } else if (club == 15) {
                    turnScale = 55;
                    dialType = 85;
                } else {
                    turnScale = 30;
                    dialType = 40;
                }
                // When the last position equals the tee, turnScale closes 230/256 of its
                // gap to 60. For example, 26 has a gap of 34, 34*230 >> 8 = 30, so turnScale
                // becomes 30.
                if (lastX == homeX && lastY == homeY)
                    turnScale = 60 - ((60 - turnScale) * 230 >> 8);
                // Halves turnScale and scales it by (100 + computeChance(savedLiePercent)) percent, so
                // 30 with a chance of 0 becomes 15.
                turnScale = (turnScale >> 1) * (100 + computeChance(savedLiePercent)) / 100;
                // Scales dialType's gap to 90 by a factor over 256 built from shotStats and
                // accelX; with all of them zero the factor is 256 and the value stays the same.
                dialType = 90 - (90 - dialType) * (256 - shotStats[1] * 10 + (shotStats[0] << 1) - accelX[1] * 6) / 256;
                if (lastX == homeX && lastY == homeY)
                    dialType = 90 - ((90 - dialType) * 240 >> 8);
                // Takes 66 percent before snapping, so 67 becomes 44, which lands in the middle
                // band as 47.
                dialType = dialType * 66 / 100;
                // snap to one of three fixed ranges
                if (dialType < 36)
                    dialType = 25;
                else
                    if (dialType < 57)
                        dialType = 47;
                    else
                        dialType = 68;
                // Resets angle tracking; lastAngle -1 means the swing has not yet stored an angle.
                centerAngle = 256;
                lastAngle = -1;
                angle = 0;
                angleDelta = 0;
                dialX = 64;
                dialY = 75;
                break;

            case 3: // '\003'
                // Candidate 16 skips the random jitter and goes straight to the state 4 setup,
                // counting statistics[27] when cellType is 8.
                if (club == 16) {
                    if (cellType == 8)
                        statistics[27]++;
                    handleState(4);
                    return;
                }
                angle += nextRandom(7) - 3;
                break;

            case 4: // '\004'
                // Expresses angleDelta in 1/64 units of turnScale, then squares it with its sign
                // kept. For example, delta 32 with turnScale 32 gives 64, and 64*64 >> 6 = 64.
                angleDelta = (angleDelta << 6) / turnScale;
                // square the value while keeping its sign
                if (angleDelta < 0)
                    angleDelta = -(angleDelta * angleDelta) >> 6;
                else
                    angleDelta = (angleDelta * angleDelta) >> 6;
                // Angles below centerAngle's starting value of 256 give half the effect.
                if (angle < 256)
                    angleDelta >>= 1;
                // Scales by 70 percent times a factor over 256 from shotStats and accelY; with all
                // of them zero this is angleDelta*70/100.
                angleDelta = (angleDelta * (70 * (256 + (shotStats[1] << 1) + shotStats[2] * 7 + (accelY[1] << 1)) >> 8)) / 100;
                // Starts the move from the last position and keeps copies of the launch values in
                // the saved* and prev* fields before computeForces(true) runs.
                contactFlag = 0;
                spinCount = 0;
                posX = lastX;
                posY = lastY;
                altitude = heightAt(posX, posY) << 1;
                shotClub = club;
                liePercent = savedLiePercent;
                shotCurve = angleDelta;
                shotPower = angle;
                prevX = posX;
                prevY = posY;
                hitSeen = false;
                computeForces(true);
                break;

            case 6: // '\006'
                // Keeps the lowest total of hitCounts over levels 0 to 8, 9 to 17 and 0 to 17 for
                // the listed indexes; a stored 0 means no record, so any sum replaces it.
                if (currentHole == 8 && (currentStage == 2 || currentStage == 4 || currentStage == 5 || currentStage == 7 || currentStage == 9 || currentStage == 11)) {
                    int sum = 0;
                    for (int k = 0; k < 9; k++)
                        sum += hitCounts[k];
                    if (statistics[0] == 0 || sum < statistics[0])
                        statistics[0] = sum;
                }
                if (currentHole == 17 && (currentStage == 3 || currentStage == 4 || currentStage == 6 || currentStage == 7 || currentStage == 11)) {
                    int sum = 0;
                    for (int k = 9; k < 18; k++)
                        sum += hitCounts[k];
                    if (statistics[1] == 0 || sum < statistics[1])
                        statistics[1] = sum;
                }
                if (currentHole == 17 && (currentStage == 4 || currentStage == 7 || currentStage == 11)) {
                    int sum = 0;
                    for (int k = 0; k < 18; k++)
                        sum += hitCounts[k];
                    if (statistics[2] == 0 || sum < statistics[2])
                        statistics[2] = sum;
                }
                if (greenInRegulation != 0)
                    statistics[17]++;
                // layoutTable sets stageResult; a nonzero value means the outcome is decided and
                // the result message is shown.
                layoutTable();
                if (stageResult != 0) {
                    // Table types 4 and 5 choose the other win message; index 11 uses its own
                    // string.
                    boolean teamPlay = levelTable[currentStage][0] == 4 || levelTable[currentStage][0] == 5;
                    int msg = 279;
                    resultFlag = 1;
                    if (teamPlay) {
                        if (currentStage == 11)
                            msg = 281;
                        else
                            msg = 280;
                    }
                    // Both -1 and -2 override the win message with string 282 and resultFlag 2.
                    if (stageResult == -1) {
                        msg = 282;
                        resultFlag = 2;
                    } else
                        if (stageResult == -2) {
                            msg = 282;
                            resultFlag = 2;
                        }
                    labelStrings = wrapText(getStringBytes(msg), fontId, 111);
                    animStep = -16;
                    // Redirects to state 24, so the final gameState write records 24 instead of 6.
                    state = 24;
                    break;
                }
                // An undecided result stays in state 6 with only the soft keys changed.
                setSoftKeys(-1, 4);
                break;

            case 7: // '\007'
                handleState(5);
                state = 5;
                break;

            // Counts the event in statistics[19] and adds one to the current level's hitCounts
            // before showing string 278.
            case 8: // '\b'
                statistics[19]++;
                hitCounts[currentHole]++;
                animStep = -16;
                resultFlag = 2;
                labelStrings = wrapText(getStringBytes(278), fontId, 111);
                setSoftKeys(8, 7);
                break;

            // Adds one to the current level's hitCounts and puts the position, liePercent, heading and
            // cursor back at the last position.
            case 10: // '\n'
                animStep = -16;
                resultFlag = 3;
                labelStrings = wrapText(getStringBytes(277), fontId, 111);
                hitCounts[currentHole]++;
                posX = lastX;
                posY = lastY;
                liePercent = savedLiePercent;
                viewHeading = aimHeading = steerAngle(posX, posY);
                renderHeading = viewHeading;
                cursorX = posX;
                cursorY = posY;
                break;

            case 12: // '\f'
                // Stops all sounds and clears both sound ids before playing, so no earlier sound
                // stays marked as current.
                if (pendingSound != -1) {
                    stopSounds();
                    currentSoundId = -1;
                    lastSoundIndex = -1;
                    playSound(pendingSound, 0, 1);
                    pendingSound = -1;
                }
                break;

            case 30: // '\036'
                handleState(0);
                state = 0;
                break;

            default:
                break;
        }
        // Reached by every case except the early return in case 3, so every state change restarts
        // tickCount and stateTime.
        gameState = state;
        tickCount = 0;
        stateTime = 0;
    }

    /**
     * Builds the result table. levelTable rows hold the type, the hole count, one hole id per
     * hole and then blocks of hole values. Dividing by holeCount + 1 gets numGroups by
     * truncation: 9 holes with 2 groups gives a length of 29, and 27/10 = 2. cellTable is
     * reallocated so the running sums start at zero.
     */
    private void layoutTable() {
        int holeCount = levelTable[currentStage][1];
        int numGroups = (levelTable[currentStage].length - 2) / (holeCount + 1);
        animPhase = 0;
        // Slot 0 holds the verdict, slots 1 to 14 hold fixed captions and slots from 15 hold one
        // name per group.
        labelTexts = new String[numGroups + 15];
        labelTexts[1] = getPlayerName();
        labelTexts[2] = getString(160);
        labelTexts[3] = getString(159);
        labelTexts[4] = getString(161);
        labelTexts[5] = getString(162);
        labelTexts[6] = getString(181);
        labelTexts[7] = getString(183);
        labelTexts[8] = getString(184);
        labelTexts[9] = getString(175);
        labelTexts[10] = getString(176);
        labelTexts[11] = getString(178);
        labelTexts[12] = getString(177);
        labelTexts[13] = getString(163);
        labelTexts[14] = getString(164);
        for (int k = 0; k < numGroups; k++)
            labelTexts[k + 15] = getString(154 + stageRivals[currentStage][k]);
        int maxLabelWidth = max(stringWidth(fontId, labelTexts[1]), stringWidth(fontId, labelTexts[7]));
        for (int k = 15; k < numGroups + 15; k++)
            maxLabelWidth = max(maxLabelWidth, stringWidth(fontId, labelTexts[k]));
        cellTable = new int[154];
        // With more than one group the column list also shows rows 1 to 4 ahead of the two marked
        // comparison rows.
        shownRows = new byte[] { (byte) (numGroups + 2 | 0x80), (byte) (numGroups + 3 | 0x80) };
        if (numGroups > 1)
            shownRows = new byte[] { 1, 2, (byte) (numGroups + 2 | 0x80), 3, 4, (byte) (numGroups + 3 | 0x80) };
        int cellWidth = stringWidth(fontId, "00") + 4;
        int remWidth = stringWidth(fontId, labelTexts[3]) + 4;
        int arrowWidth = stringWidth(fontId, "+/-") + 2;
        int target = 0;
        // rowHeight acts as the row height; three groups add two extra rows of height.
        contentHeight = (numGroups + 2 + (numGroups == 3 ? 2 : 0)) * rowHeight;
        // Subtotal columns: one for fewer than 9 levels, two for exactly 9 and three beyond.
        // actualLevels counts those columns too, so 18 levels give 21 columns, with 9, 19 and 20
        // skipped as cells.
        int boxCount = holeCount < 9 ? 1 : holeCount == 9 ? 2 : 3;
        contentWidth = boxCount * remWidth + holeCount * cellWidth + arrowWidth;
        // Fixed limits of 99 and 120 bound the visible area after the header and the label column;
        // when all rows fit vertically the width allowance grows.
        maxHeight = 99 - (12 + rowHeight * 5 + 5);
        maxWidth = 120 - (maxLabelWidth + 12 + 2 + 5);
        if (contentHeight <= maxHeight)
            maxWidth = 120 - (maxLabelWidth + 8 + 2) + 1;
        int actualLevels = holeCount < 9 ? holeCount + 1 : holeCount == 9 ? 11 : 21;
        int parToDate = 0;
        // Types 2 and 4 compare the two rows hole by hole. Types 4 and 5 take minimums of paired
        // group rows and use the other message strings.
        boolean matchPlay = levelTable[currentStage][0] == 2 || levelTable[currentStage][0] == 4;
        boolean teamPlay = levelTable[currentStage][0] == 4 || levelTable[currentStage][0] == 5;
        scrollY = scrollX = 0;
        int offsetX = 0;
        for (int level = 0, ci = 0; level < actualLevels; level++) {
            // subtotal columns take no cell of their own
            if (holeCount < 9 && level == actualLevels - 1 || level == 9 || level == 10 && holeCount == 9 || level == 19 || level == 20) {
                offsetX += remWidth + arrowWidth;
                continue;
            }
            // Hole ids in levelTable are 1-based into holePars.
            int holeId = levelTable[currentStage][ci + 2];
            byte par = holePars[holeId - 1];
            setCellValue(0, ci, par);
            // Group rows are filled only up to the current level; later columns keep zero.
            if (ci <= currentHole)
                for (int r = 0; r < numGroups; r++)
                    setCellValue(r + 1, ci, levelTable[currentStage][2 + (r + 1) * holeCount + ci] + par);
            if (ci == currentHole) {
                // cellTable[20] is row 0's running par total, which here covers the levels up to
                // the current one.
                parToDate = cellTable[20];
                target = offsetX;
            }
            setCellValue(numGroups + 1, ci, hitCounts[ci]);
            // In teamPlay mode each comparison row takes the minimum of two group rows, rows 1 and
            // 2 and rows 3 and 4; otherwise it copies rows 1 and 2.
            int theirScore = teamPlay ? min(cellTable[ci + 22], cellTable[ci + 44]) : cellTable[ci + 22];
            int ourScore = teamPlay ? min(cellTable[ci + 66], cellTable[ci + 88]) : cellTable[ci + 44];
            setCellValue(numGroups + 2, ci, theirScore);
            setCellValue(numGroups + 3, ci, ourScore);
            offsetX += cellWidth;
            ci++;
        }
        if (contentWidth > maxWidth) {
            // Scroll is 8.8 fixed point, centred on the current level's column and clamped to the
            // overflow. For example, target 100 with maxWidth 60 gives (100 - 30) << 8 = 17920.
            scrollX = target - (maxWidth >> 1) << 8;
            if (scrollX < 0)
                scrollX = 0;
            if (scrollX > contentWidth - maxWidth << 8)
                scrollX = contentWidth - maxWidth << 8;
        }
        if (contentHeight > maxHeight) {
            // Vertical scroll starts at maxHeight << 8 and is then clamped to the overflow.
            scrollY = maxHeight << 8;
            if (scrollY < 0)
                scrollY = 0;
            if (scrollY > contentHeight - maxHeight << 8)
                scrollY = contentHeight - maxHeight << 8;
        }
        int more = 0;
        int less = 0;
        boolean decidedEarly = false;
        // Counts per-hole wins of the first comparison row in more and of the second in less.
        // decidedEarly is set when half the margin exceeds the remaining holes: more 5 and less -5
        // give 10 >> 1 = 5, and 5 > 4 holds when 4 holes remain.
        if (matchPlay) {
            for (int i2 = 0; i2 < holeCount; i2++)
                if (cellTable[22 * (numGroups + 2) + i2] < cellTable[22 * (numGroups + 3) + i2]) {
                    less++;
                    more--;
                } else
                    if (cellTable[22 * (numGroups + 2) + i2] > cellTable[22 * (numGroups + 3) + i2]) {
                        less--;
                        more++;
                    }
            if (max(less, more) - min(less, more) >> 1 > holeCount - (currentHole + 1))
                decidedEarly = true;
        } else
            for (int i = 0; i < holeCount; i++) {
                less += cellTable[22 * (numGroups + 2) + i];
                more += cellTable[22 * (numGroups + 3) + i];
            }
        // Before the last level, and unless the margin already decides it, only a progress text is
        // shown and stageResult stays 0.
        if (currentHole + 1 < levelTable[currentStage][1] && !decidedEarly) {
            if (matchPlay) {
                if (more < 0)
                    labelTexts[0] = (0 - more) + " " + getString(180);
                else
                    if (more > 0)
                        labelTexts[0] = more + " " + getString(179);
                    else
                        labelTexts[0] = getString(182);
            } else {
                // Compares row numGroups + 1's total with the par total up to the current hole.
                int diff = cellTable[22 * (numGroups + 1) + 20] - parToDate;
                if (diff < 0)
                    labelTexts[0] = (0 - diff) + " " + getString(171);
                else
                    if (diff > 0)
                        labelTexts[0] = diff + " " + getString(170);
                    else
                        labelTexts[0] = getString(169);
            }
            stageResult = 0;
        } else
            switch (levelTable[currentStage][0]) {
                case 0: // '\0'
                case 1: // '\001'
                case 3: // '\003'
                case 5: // '\005'
                    if (more < less) {
                        labelTexts[0] = getString(teamPlay ? 167 : 165);
                        stageResult = 1;
                    } else
                        if (more > less) {
                            labelTexts[0] = getString(teamPlay ? 168 : 166);
                            stageResult = -1;
                        } else {
                            labelTexts[0] = getString(teamPlay ? 174 : 173);
                            stageResult = -2;
                        }
                    break;

                case 2: // '\002'
                case 4: // '\004'
                    if (more > less) {
                        labelTexts[0] = getString(teamPlay ? 167 : 165);
                        stageResult = 1;
                    } else
                        if (more < less) {
                            labelTexts[0] = getString(teamPlay ? 168 : 166);
                            stageResult = -1;
                        } else {
                            labelTexts[0] = getString(teamPlay ? 174 : 173);
                            stageResult = -2;
                        }
                    // When the margin decides the result early, the text gains the margin and the
                    // number of remaining levels.
                    if (decidedEarly) {
                        if (more < 0)
                            labelTexts[0] = labelTexts[0] + " " + replacePlaceholder(4, getString(172), String.valueOf(0 - more));
                        else
                            if (more > 0)
                                labelTexts[0] = labelTexts[0] + " " + replacePlaceholder(4, getString(172), String.valueOf(more));
                        labelTexts[0] = replacePlaceholder(18, labelTexts[0], String.valueOf(holeCount - (currentHole + 1)));
                    }
                    break;

                default:
                    break;
            }
        blinkTimer = 1;
    }

    /**
     * Writes one cell and keeps its row's sums in step: column 20 always, column 21 by value minus
     * that hole's par for columns up to the current hole, and column 18 or 19 by whether the
     * hole index is below 10. For example, par 4 and value 5 at column 0 add 5 to column 20, 1 to
     * column 21 and 5 to column 18.
     */
    private static void setCellValue(int row, int column, int value) {
        cellTable[row * 22 + column] = value;
        cellTable[row * 22 + 20] += value;
        if (column <= currentHole) cellTable[row * 22 + 21] += value - holePars[levelTable[currentStage][column + 2] - 1];
        if (levelTable[currentStage][column + 2] - 1 < 9) cellTable[row * 22 + 18] += value; else cellTable[row * 22 + 19] += value;
    }

    private void startAsyncMode(int event) {
        // ORs the 0x10000000 flag onto the event code before passing it on.
        setRunMode(event | 0x10000000);
    }

    // Each %KEY% token is replaced by the text with string id 350 + its index.
    public final String expandPlaceholders(int id) {
        String newStr = getString(id);
        String[] keys = { "%ZERO%", "%FIRE%", "%STAR%", "%LEFT%", "%RIGHT%", "%UP%", "%DOWN%" };
        // Rescans every key while any '%' remains, so repeated tokens are all replaced.
        while (newStr.indexOf("%") != -1)
            for (int k = 0; k < keys.length; k++) {
                int pos = newStr.indexOf(keys[k]);
                if (pos != -1) {
                    int len = keys[k].length();
                    String replaced = newStr.substring(0, pos) + getString(k + 350);
                    // The tail is appended only when the key does not end the string.
                    if (pos != newStr.length() - len) replaced += newStr.substring(pos + len);
                    newStr = replaced;
                }
            }
        return newStr;
    }

    /**
     * Byte 0's low two bits give the bytes per character, with 1 meaning one byte; bit 2 flags a
     * break-offset table. Bytes 1 to 2 hold the length and bytes 3 to 4 the offset count, so
     * characters start at byte 3 or 5. Returns null for null input.
     */
    public final String[] wrapText(byte[] strBytes, int fid, int lineWidth) {
        if (strBytes == null) return null;
        String[] lines = null;
        short stringLength = readShort(strBytes, 1);
        short stringOffsetsLen = (strBytes[0] & 4) != 0 ? readShort(strBytes, 3) : 0;
        int charsStart = stringOffsetsLen != 0 ? 5 : 3;
        int bytesPerChar = (strBytes[0] & 3);
        char[] chars = new char[stringLength + 1];
        int[] charLengths = new int[stringLength + 1];
        if (bytesPerChar == 1) {
            for (int k = 0; k < stringLength; k++) chars[k] = (char) (strBytes[charsStart + k] & 0xFF);
        } else
            for (int k = 0; k < stringLength; k++) chars[k] = (char) readShort(strBytes, charsStart + (k << 1));
        // A trailing newline makes the loop flush the last line without a special case.
        chars[stringLength] = '\n';
        int totLength = 0;
        for (int k = 0; k < stringLength; k++) {
            charLengths[k] = charWidth(fid, chars[k]);
            totLength += charLengths[k];
        }
        // A string that fits and has no newline comes back as a single line without the wrapping
        // passes.
        if (totLength <= lineWidth) {
            boolean lineBreaksFound = false;
            for (int k = 0; k < stringLength; k++)
                if (chars[k] == '\n') lineBreaksFound = true;
            if (!lineBreaksFound) {
                lines = new String[1];
                lines[0] = replaceNotSigns(new String(chars, 0, stringLength));
                return lines;
            }
        }
        int[] stringOffsets = null;
        if (stringOffsetsLen != 0) {
            stringOffsets = new int[stringOffsetsLen];
            // Offsets follow the characters, one byte each for strings under 256 characters and
            // two bytes otherwise.
            if (stringLength < 256)
                for (int k = 0; k < stringOffsetsLen; k++) stringOffsets[k] = strBytes[charsStart + stringLength * bytesPerChar + k] & 0xFF; else
                for (int k = 0; k < stringOffsetsLen; k++) stringOffsets[k] = readShort(strBytes, charsStart + stringLength * bytesPerChar + (k << 1));
        }
        int spaceSize = charWidth(fid, ' ');
        int dashSize = charWidth(fid, '-');
        // first pass counts the lines, second pass fills them
        for (int type = 0; type < 2; type++) {
            int ntext = 0;
            int tstart = 0;
            int wlength = 0;
            int curWordLength = 0;
            int curtextplace = 0;
            int curstringOffsetPos = 0;
            for (int k = 0; k <= stringLength; k++) {
                char curchar = chars[k];
                // Offset positions are hyphenation points; breaking there reserves room for a
                // dash.
                boolean isStringBreakPoint = curstringOffsetPos < stringOffsetsLen && k == stringOffsets[curstringOffsetPos];
                if (curchar == ' ' || curchar == '\n' || isStringBreakPoint) {
                    int extra = 0;
                    if (isStringBreakPoint) extra = dashSize;
                    // When the pending word would overflow, the line ends before that word with
                    // its trailing space dropped, and a dash is added when the line ended at an
                    // offset.
                    if (curtextplace + wlength + extra > lineWidth) {
                        int wordStart = k - curWordLength;
                        if (curtextplace != 0) {
                            if (type == 1) {
                                lines[ntext] = new String(chars, tstart, wordStart - tstart - (chars[wordStart - 1] == ' ' ? 1 : 0));
                                if (stringOffsetsLen != 0 && curstringOffsetPos != 0 && stringOffsets[curstringOffsetPos - 1] == wordStart) lines[ntext] += "-";
                            }
                            ntext++;
                        }
                        tstart = wordStart;
                        curtextplace = 0;
                    }
                    if (curchar == ' ') curtextplace += spaceSize;
                    curtextplace += wlength;
                    // At an offset the character belongs to the next word, so that word starts
                    // with length 1.
                    if (isStringBreakPoint) {
                        curWordLength = 1;
                        wlength = charLengths[k];
                    } else {
                        curWordLength = 0;
                        wlength = 0;
                    }
                    // A newline always ends a line, even a short one.
                    if (curchar == '\n') {
                        if (type == 1) lines[ntext] = new String(chars, tstart, k - tstart);
                        ntext++;
                        tstart = k + 1;
                        curtextplace = 0;
                    }
                } else {
                    // '\u00ac' is measured as a space but does not break the line
                    if (curchar == '\u00ac') wlength += spaceSize; else
                    wlength += charLengths[k];
                    if (!isStringBreakPoint) curWordLength++;
                }
                if (isStringBreakPoint) curstringOffsetPos++;
            }
            // The first pass only counts lines to size the array.
            if (type == 0) lines = new String[ntext];
        }
        for (int k = 0; k < lines.length; k++) lines[k] = replaceNotSigns(lines[k]);
        return lines;
    }

    public final void scrollByKeys(int pixels, long time) {
        // Speed is pixels * 12 * 512 / time, so 10 pixels over 100 gives 61440/100 = 614; a time
        // of zero throws ArithmeticException. Bit 0x40000 adds it and is checked before 0x80000,
        // which subtracts it.
        int movementSpeed = (int) ((pixels * 12 << 8 << 1) / time);
        if ((activeKeys & 0x40000) != 0) scrollPos += movementSpeed; else
        if ((activeKeys & 0x80000) != 0) scrollPos -= movementSpeed;
    }

    // The part of an angle unit, in 200ths, that earlier calls have not yet added.
    private static int swingRemainder;

    public static void advanceSwing(long ms) {
        // State 2 raises the angle by 32 per 200 ms, so 50 ms adds 1600/200 = 8. A remainder is
        // kept for the next call, so frames of a few ms still add up. The angle is capped at
        // centerAngle + 33 and also stored in lastAngle for state 3.
        if (gameState == 2) {
            int next = angle + (swingRemainder += 32 * (int) ms) / 200;
            swingRemainder %= 200;
            if (next > centerAngle + 32) next = centerAngle + 33;
            angle = next;
            lastAngle = next;
            return;
        }
        if (gameState == 3) {
            // dialType scaled to 256ths of 180, so 47 gives 66.
            int j = (dialType << 8) / 180;
            // The rate depends on the state 2 end angle. With centerAngle 256 and lastAngle 288 it
            // is 144 - 96 = 48, and the cap is 576 + j, or 642 with j 66.
            int angleModifier = lastAngle > centerAngle ? (lastAngle >> 1) - 96 : (lastAngle >> 5) + 32;
            int next = angle + (swingRemainder += angleModifier * (int) ms) / 200;
            swingRemainder %= 200;
            if (next > (centerAngle + 32 << 1) + j) next = (centerAngle + 32 << 1) + j;
            angle = next;
        }
    }

/*
 * Drives a per-frame game state machine: update reads the inputFlags and activeKeys bit sets,
 * advances whichever state gameState names, and hands state changes to handleState or startAsyncMode.
 * Transition states 10, 8, 7, 24 and 30 first step animStep by 2 until it reaches 16 and then
 * commit, and while labelStrings is non-null a frame only feeds time to scrollByKeys. Every value
 * lives in static fields shared across frames, so each state relies on what earlier states left
 * there. Position, heading, statistics tallies and scroll offsets all persist this way.
 */

    /**
     * Transitions run first, then the labelStrings early return, then the per-state switch, so a
     * transition that commits at 16 still reaches the switch in the same frame.
     */
    public final void update(long dt) {
        short strokes;
        byte par;
        
        // Mirrors angle about centerAngle + 32 unless club is 16; with centerAngle 0 and
        // angle 70, 64 - 70 gives -6. lastAngle keeps the unmirrored value for state 3, and the
        // return skips the rest of the frame.
        if (gameState == 2 && ((inputFlags & 0x100000) != 0 || angle > centerAngle + 32)) {
            handleState(3);
            lastAngle = angle;
            if (club != 16) {
                angle = (centerAngle + 32 << 1) - angle;
            }
            return;
        }
        if (gameState == 10 || gameState == 8) {
            // animStep moves by 2 away from its sign and zero means idle: from 2 it reaches 16
            // after seven frames, and an even negative start counts up and stops at 0.
            if (animStep < 0) {
                animStep += 2;
            } else if (animStep > 0) {
                animStep += 2;
            }
            if (gameState == 10) {
                // At 16 the commit clears labelStrings so the switch runs again, then calls
                // renderStep, chooseClub and startAsyncMode(10) in that order.
                if (animStep == 16) {
                    labelStrings = null;
                    if (renderStepIndex != -2) {
                        flushColumns();
                    }
                    renderStepIndex = 0;
                    renderStep();
                    chooseClub();
                    startAsyncMode(10);
                } else if (animStep == 0 && (inputFlags & 0x100020) != 0) {
                    // Key pressed: start the transition
                    animStep = 2;
                }
            } else if (gameState == 8) {
                // During the state 8 transition the position is held at the last rest point every
                // frame.
                posX = lastX;
                posY = lastY;
                if (animStep == 16) {
                    labelStrings = null;
                    // dropChosen, chosen when the key was pressed, picks prevX/prevY over
                    // lastX/lastY; the choice is copied back into lastX/lastY so it becomes the
                    // new rest point.
                    if (dropChosen) {
                        posX = prevX;
                        posY = prevY;
                    } else {
                        posX = lastX;
                        posY = lastY;
                    }
                    lastX = posX;
                    lastY = posY;
                    savedLiePercent = (byte) liePercent;
                    // steerAngle's result is stored in viewHeading and then aimHeading, and
                    // renderHeading and the cursor copy it so every view starts from the same point.
                    aimHeading = viewHeading = steerAngle(posX, posY);
                    renderHeading = viewHeading;
                    cursorX = posX;
                    cursorY = posY;
                    if (renderStepIndex != -2) {
                        flushColumns();
                    }
                    renderStepIndex = 0;
                    renderStep();
                    chooseClub();
                    startAsyncMode(10);
                } else if ((inputFlags & 0x3100000) != 0 && animStep < 2) {
                    animStep = 2;
                    dropChosen = (inputFlags & 0x2000000) != 0;
                }
            }
        } else if (gameState == 7 || gameState == 24 || gameState == 30) {
            if (animStep < 0) {
                animStep += 2;
            } else if (animStep > 0) {
                animStep += 2;
            }
            if (animStep == 16) {
                labelStrings = null;
                // State 7 goes to 5 or 7 depending on pendingLevel, 30 goes to 0, and 24 sets
                // state 6 directly, without handleState.
                if (gameState == 7) {
                    if (pendingLevel == -1) {
                        handleState(5);
                    } else {
                        handleState(7);
                    }
                } else if (gameState == 30) {
                    handleState(0);
                } else {
                    setSoftKeys(-1, 4);
                    animPhase = 0;
                    gameState = 6;
                    // Sounds are stopped and the trackers reset to -1 before the result sound
                    // plays: 130 when stageResult is positive, 129 otherwise.
                    stopSounds();
                    currentSoundId = -1;
                    lastSoundIndex = -1;
                    pendingSound = -1;
                    playSound(stageResult > 0 ? 130 : 129, 0, 1);
                }
            } else if ((inputFlags & 0x100000) != 0 && animStep < 2) {
                animStep = 2;
            }
        }
        
        if (labelStrings != null) {
            // Only this call sees dt while labels are shown; the switch below stays frozen until a
            // commit nulls labelStrings.
            scrollByKeys(labelStrings.length, dt);
            return;
        }
        
        switch (gameState) {
            case 3:
                // range is dialType scaled from 180 to 256 units: dialType 90 gives 128.
                int range = (dialType << 8) / 180;
                if (angle > (centerAngle + 32 << 1) - range
                        && ((inputFlags & 0x100000) != 0 || angle >= (centerAngle + 32 << 1) + range)) {
                    // angleDelta is the offset from the pivot 2 * (centerAngle + 32), scaled by
                    // turnScale / range; pivot 64, angle 96, range 128 and turnScale 10 give 32 *
                    // 256 * 10 / 128 >> 8 = 2.
                    angleDelta = angle - (centerAngle + 32 << 1);
                    angleDelta = ((angleDelta << 8) * turnScale / range) >> 8;
                    angle = lastAngle;
                    if (club != 16) {
                        // shotType shrinks the restored angle: lastAngle 128 becomes 100 for type
                        // 1, 85 for type 2 and 64 for type 4, while type 3 is only counted.
                        if (shotType == 1) {
                            angle = lastAngle * 200 >> 8;
                            statistics[24]++;
                        } else if (shotType == 2) {
                            angle = lastAngle * 170 >> 8;
                            statistics[25]++;
                        } else if (shotType == 4) {
                            angle = lastAngle >> 1;
                            statistics[23]++;
                        } else if (shotType == 3) {
                            statistics[26]++;
                        }
                    }
                    // Slots 22, 21 and 20 count positive, negative and zero deltas.
                    if (angleDelta > 0) {
                        statistics[22]++;
                    } else if (angleDelta < 0) {
                        statistics[21]++;
                    } else {
                        statistics[20]++;
                    }
                    handleState(4);
                }
                break;
            case 5:
                hitCounts[currentHole]++;
                statistics[28]++;
                
                // cellType -2 or 3 with ammoLeft below zero hands off to the state 10 or state 8
                // transition before any goal check.
                if (cellType == -2 && ammoLeft < 0) {
                    handleState(10);
                } else if (cellType == 3 && ammoLeft < 0) {
                    handleState(8);
                } else {
                    int shotDistance;
                    // Keeps the longest distance between the rest point and the current position
                    // in statistics[12].
                    if ((shotDistance = distanceApprox(lastX - posX, lastY - posY)) > statistics[12])
                     {
                        statistics[12] = shotDistance;
                    }
                    // The levelTable entry is treated as 1-based, so an entry of 0 would index -1
                    // and throw.
                    par = holePars[levelTable[currentStage][currentHole + 2] - 1];
                    strokes = hitCounts[currentHole];
                    
                    if (posX == goalX && posY == goalY) {
                        statistics[3]++;
                        if (strokes == 1) statistics[14]++;
                        
                        // margin = par - hits picks the slot: par 4 with 6 hits gives -2 and
                        // statistics[10]; margins 0 to 3 map to slots 4 to 7, and larger ones to
                        // 8.
                        int margin = par - strokes;
                        if (margin >= 0) {
                            switch (margin) {
                                case 0: statistics[4]++;
                                        break;
                                case 1: statistics[5]++;
                                        break;
                                case 2: statistics[6]++;
                                        break;
                                case 3: statistics[7]++;
                                        break;
                                default: statistics[8]++;
                            }
                        } else {
                            switch (margin) {
                                case -1: statistics[9]++;
                                         break;
                                case -2: statistics[10]++;
                                         break;
                                default: statistics[11]++;
                            }
                        }
                        
                        // statistics[13] records the distance only when club is 16.
                        if (club == 16 && shotDistance > statistics[13]) {
                            statistics[13] = shotDistance;
                        }
                        handleState(6);
                    } else {
                        if (cellType == 8) {
                            if (strokes <= par - 2) greenInRegulation = 1;
                        }
                        
                        if (cellType == 2) statistics[18]++;
                        
                        // The miss path commits the position exactly as the state 8 transition
                        // does.
                        lastX = posX;
                        lastY = posY;
                        savedLiePercent = (byte) liePercent;
                        aimHeading = viewHeading = steerAngle(posX, posY);
                        renderHeading = viewHeading;
                        cursorX = posX;
                        cursorY = posY;
                        if (renderStepIndex != -2) flushColumns();
                        renderStepIndex = 0;
                        renderStep();
                        chooseClub();
                        startAsyncMode(10);
                    }
                }
                break;
            case 1:
                // Moves on only when the dial sits at 64, 75; otherwise any bit
                // outside 0x3000000, the 0x100000 bit included, returns to state 0.
                if ((inputFlags & 0x100000) != 0 && dialX == 64 && dialY == 75) {
                    handleState(2);
                } else if ((inputFlags & 0xFCFFFFFF) != 0) {
                    handleState(0);
                }
                break;
            case 0:
                if ((inputFlags & 0x100000) != 0) {
                    handleState(1);
                } else {
                    // aimHeading may move by 16 per frame only while within 368 of cameraHeading,
                    // unless renderStepIndex is not -2; otherwise it becomes the view heading and
                    // startAsyncMode(10) fires.
                    if (aimHeading >= cameraHeading - 368 && aimHeading <= cameraHeading + 368 
                            || renderStepIndex != -2) {
                        if ((activeKeys & 0x10000) != 0) {
                            aimHeading -= 16;
                        } else if ((activeKeys & 0x20000) != 0) {
                            aimHeading += 16;
                        }
                        if (cellType != 8) {
                            int clubStep = ((inputFlags & 0x80000) != 0 ? 1 : 0)
                                          - ((inputFlags & 0x40000) != 0 ? 1 : 0);
                            if (clubStep != 0) {
                                // Cycle through 17 values, skipping 1, 3 and 5
                                while (true) {
                                    // Adding 17 keeps the modulo non-negative: club 0 moving
                                    // -1 becomes 16, and 2 moving -1 lands on skipped 1 and goes
                                    // on to 0.
                                    club = (byte) ((club + 17 + clubStep) % 17);
                                    if (club != 1 && club != 3 && club != 5) {
                                        break;
                                    }
                                }
                            }
                            if (club != 16 && (inputFlags & 0x800) != 0) {
                                // shotType cycles 0 to 4 on the 0x800 bit, but only while
                                // club is not 16.
                                shotType++;
                                if (shotType >= 5) shotType = 0;
                            }
                        }
                        // If nextRandom(384) returns a value below 384, shifting by 7 gives 0 to
                        // 2, so wind[1] drifts by -1, 0 or +1.
                        wind[1] += (nextRandom(384) >> 7) - 1;
                    } else {
                        renderStepIndex = 0;
                        renderHeading = viewHeading = aimHeading;
                        startAsyncMode(10);
                    }
                }
                break;
            case 4:
                // frameCounter follows tickCount % 8 until it first reaches 7, then holds
                // there.
                if (frameCounter < 7) {
                    frameCounter = tickCount % 8;
                }
                // stepPhysics runs every frame once tickCount passes 4 for shotType 4, or 6
                // otherwise; a false return ends the flight.
                if (tickCount > (shotType == 4 ? 4 : 6)) {
                    if (!stepPhysics()) {
                        // Reaching the goal vibrates for 200 and goes through state 11 before 12;
                        // any other stop goes straight to 12.
                        if (posX == goalX && posY == goalY) {
                            vibrate(200);
                        }
                        if (posX == goalX && posY == goalY) {
                            handleState(11);
                            frameCounter = 0;
                        } else {
                            frameCounter = 0;
                            handleState(12);
                        }
                    }
                }
                break;
            case 11:
                if (tickCount > 4) {
                    handleState(12);
                }
                break;
            case 12:
                // frameCounter follows tickCount % 4 until 3, and after tickCount passes
                // 20 state 7 begins.
                if (frameCounter < 3) {
                    frameCounter = tickCount % 4;
                }
                if (tickCount > 20) {
                    handleState(7);
                }
                break;
            case 6:
            case 29:
                // Each frame scrolls half a step, since << 7 is half of 256: cellWidth wide
                // horizontally, rowHeight vertically.
                int cellWidth = stringWidth(fontId, "00") + 4;
                if (contentWidth > maxWidth) {
                    if ((activeKeys & 0x10000) != 0 && scrollX > 0) {
                        scrollX -= cellWidth << 7;
                    } else if ((activeKeys & 0x20000) != 0) {
                        scrollX += cellWidth << 7;
                    }
                    if (scrollX < 0) scrollX = 0;
                    // The limit is the overflow in fixed point: contentWidth 300 with maxWidth 240
                    // clamps scrollX to 60 << 8 = 15360.
                    if (scrollX > contentWidth - maxWidth << 8) 
                        scrollX = contentWidth - maxWidth << 8;
                }
                if (contentHeight > maxHeight) {
                    if ((activeKeys & 0x40000) != 0 && scrollY > 0) {
                        scrollY -= rowHeight << 7;
                    } else if ((activeKeys & 0x80000) != 0) {
                        scrollY += rowHeight << 7;
                    }
                    if (scrollY < 0) scrollY = 0;
                    if (scrollY > contentHeight - maxHeight << 8) 
                        scrollY = contentHeight - maxHeight << 8;
                }
                // blinkTimer accumulates dt and wraps from above 5000 to -5000, repeating a cycle
                // of about 10000.
                if ((blinkTimer = (int) (blinkTimer + dt)) > 5000) {
                    blinkTimer = -5000;
                }
                // These input bits close the page: labelTexts is dropped before startAsyncMode(11).
                if ((inputFlags & 0x1100400) != 0) {
                    labelTexts = null;
                    startAsyncMode(11);
                }
                break;
            default:
                break;
        }
    }

/*
 * Draws one full frame of the playing screen from shared static state, in layer order: the top
 * band and back buffer, the aiming dots, wind-blown particles, an overhead map with goal and
 * player, the projected ball with its ground shadow, HUD text, the wind indicator, the status bar
 * and the overlays. Nearly all inputs are static fields that other code fills in, so drawScene
 * only reads them. The exceptions are the particle array and the HUD offsets, which it changes on
 * every call. Each section sets its own clip and resets it to the full 128x128 screen before the
 * next section runs.
 */

   /**
    * Every projection below uses the same pattern: a fixed-point offset divided by depth plus
    * 5120. That keeps the aiming dots, the particles and the ball on one perspective.
    */
   public final void drawScene(Graphics graphics) {
      this.setFont(graphics, fontId);
      boolean statsMode = gameState == 6;
      // Stats mode and run modes 5 and 8 suppress every overlay. The back buffer and the ball are
      // still drawn.
      boolean hideHud = statsMode || runMode == 5 || runMode == 8;
      graphics.setColor(10070698);
      graphics.fillRect(0, 0, 128, 37);
      // The back buffer fills everything under the 37-pixel band, so it must be drawn before any
      // overlay or it would hide them.
      graphics.drawImage(backBuffer, 0, 37, Graphics.TOP | Graphics.LEFT);

      // aiming line in the 3D view
      if((gameState == 0 || gameState == 1) && !hideHud) {
         // Example: if predictDistance returns 50, then reach is 100/5 = 20.
         int reach = (predictDistance() << 1) / 5;

         for(int step = 0; step < 8; ++step) {
            int dist = reach;
            if(step > 0) {
               dist = 0;
               if(reach > 8) {
                  // Step 0 marks the full reach. Steps 1 to 7 are spaced reach/8 apart and shifted
                  // by tickCount so the dots crawl forward. With reach 20 the spacing is 2, so
                  // step 7 lands at 12 or 13. At reach 8 or less, every dot after step 0 sits at
                  // distance 0.
                  dist = (reach >> 3) * (step - 1) + tickCount % (reach >> 3);
               }
            }

            // Rotates the aim offset into camera space using the aim angle relative to the camera
            // heading. Dividing by depth then gives the screen column and the ground row.
            int side = dist * sinDeg(aimHeading - cameraHeading >> 4);
            int depth = dist * cosDeg(aimHeading - cameraHeading >> 4) + 5120;
            int screenX = (side >> 16) + side * 77 / depth + 64;
            int baseY = 67 + 158720 / depth;
            // The terrain height is sampled at the world point the dot lies over, so the dot
            // follows the ground instead of a flat plane.
            int height = heightAt(cameraX + (dist * sinDeg(aimHeading >> 4) >> 2), cameraY - (dist * cosDeg(aimHeading >> 4) >> 2));
            int perspective = 630784 / depth;
            int screenY = baseY - ((height - cameraGroundHeight) * perspective >> 7);
            // The first dot is drawn as a two-pixel-wide post whose height scales with
            // perspective. Every later dot is a two-pixel tick.
            if(step == 0) {
               graphics.setColor(10066176);
               graphics.drawLine(screenX, screenY, screenX, screenY - (perspective * 30 >> 8) - 4);
               graphics.setColor(13421568);
               graphics.drawLine(screenX + 1, screenY, screenX + 1, screenY - (perspective * 30 >> 8) - 4);
            } else {
               graphics.setColor(-65536);
               graphics.drawLine(screenX, screenY, screenX, screenY - 1);
            }
         }
      }

      // falling particles drifting with the wind
      if(rainCounter > 0 && !hideHud) {
         // The wind vector is rotated into camera space the same way as the aim, using the
         // strength in wind[0] and the direction in wind[1].
         int windX = wind[0] * sinDeg((wind[1] << 2) - (cameraHeading >> 4)) >> 10;
         int windZ = -(wind[0] * cosDeg((wind[1] << 2) - (cameraHeading >> 4))) >> 10;
         graphics.setColor(12186357);
         this.setClipRect(graphics, 0, 18, 128, 91);

         for(int k = 0; k < 192; k += 3) {
            // A live particle drifts by half the wind and falls faster when the wind is stronger.
            // A dead one respawns with a new random offset and a random depth of at least 1.
            if(rainDrops[k + 1] > 0 && rainDrops[k + 2] > 0) {
               rainDrops[k] += windX >> 1;
               rainDrops[k + 1] -= 16 + (wind[0] >> 2);
               rainDrops[k + 2] += windZ >> 1;
            } else {
               rainDrops[k] = (short)(nextRandom(384) - 192);
               // A particle whose height is exactly -64 respawns anywhere from nextRandom(256).
               // All others restart near the top, at 240 plus up to 15.
               rainDrops[k + 1] = (short)(rainDrops[k + 1] == -64?nextRandom(256):240 + nextRandom(16));
               rainDrops[k + 2] = (short)(nextRandom(nextRandom(512) + 1) + 1);
            }

            if(rainDrops[k + 1] > 0 && rainDrops[k + 2] > 0) {
               // Example: at depth 32 the size is 65536/512 + 16 = 144. The horizontal offset is
               // then scaled by 144*128/4096, which is 4.5 pixels per unit.
               int size = 65536 / (256 + (rainDrops[k + 2] << 3)) + 16;
               int dropX = 64 + (rainDrops[k] * size << 7 >> 12);
               int dropY = 48 + (size * 91 >> 8) - (rainDrops[k + 1] * size * 91 >> 14);
               graphics.drawLine(dropX, dropY, dropX + (windX * size << 7 >> 14), dropY + (size * 91 >> 11));
               // Setting the height to 0 kills a particle that has left the screen on the side the
               // wind is pushing toward. It respawns on the next frame.
               if(dropX < 0 && windX < 0 || dropX > 128 && windX > 0) {
                  rainDrops[k + 1] = 0;
               }
            }
         }

         this.setClipRect(graphics, 0, 0, 128, 128);
      }

      // minimap
      if(!hideHud) {
         // scale has 8 fractional bits. The map offsets shift by 8 while positions shift by 16, so
         // positions carry 8 more fractional bits than the offsets.
         int mapWidth = (maxX - mapOffsetX) * scale >> 8;
         int mapHeight = (maxY - mapOffsetY) * scale >> 8;
         int originX = mapOffsetX * scale >> 8;
         int originY = mapOffsetY * scale >> 8;
         // Addition binds tighter than the shift, so this is (138 - mapWidth) >> 1. For a map 100
         // pixels wide, mapLeft is 19.
         int mapLeft = 10 + (128 - mapWidth) >> 1;
         this.setClipRect(graphics, mapLeft, 2 + (30 - mapHeight >> 1), mapWidth, mapHeight);
         graphics.drawImage(mapImage, mapLeft, 2 + (30 - mapHeight >> 1), Graphics.TOP | Graphics.LEFT);
         int goalScreenX = (goalX * scale >> 16) - originX + 3 + (mapLeft - 2);
         int goalScreenY = (goalY * scale >> 16) - originY + 2 + (30 - mapHeight >> 1);
         drawFrame(graphics, iconIds[5], 0, goalScreenX - 3, goalScreenY - 6, Graphics.TOP | Graphics.LEFT);
         int playerX = (posX * scale >> 16) - originX + 2 + (mapLeft - 2);
         int playerY = (posY * scale >> 16) - originY + 2 + (30 - mapHeight >> 1);
         if(gameState == 0 || gameState == 1) {
            // The minimap aim line uses the same predictDistance value as the 3D aiming dots, so
            // both show the same reach.
            int aimLength = (predictDistance() * scale >> 7) / 5;
            int aimX = playerX + (aimLength * sinDeg(aimHeading >> 4) >> 10);
            int aimY = playerY - (aimLength * cosDeg(aimHeading >> 4) >> 10);
            graphics.setColor(16711680);
            graphics.drawLine(playerX, playerY, aimX, aimY);
            graphics.setColor(16776960);
            graphics.drawLine(aimX, aimY, aimX, aimY);
            graphics.drawArc(aimX - 3, aimY - 3, 6, 6, 0, 360);
         }

         int ground = heightAt(posX, posY);
         // Skips the player marker at the goal, for cellType -2, and for cellType 3 when the ball
         // rests on the ground. altitude is stored at twice the height scale, which is why it is
         // halved before the comparison.
         if(cellType != -2 && (cellType != 3 || altitude >> 1 != ground) && (posX != goalX || posY != goalY)) {
            graphics.setColor(4473924);
            graphics.drawLine(playerX - 1, playerY - 1, playerX, playerY - 1);
            graphics.drawLine(playerX - 2, playerY, playerX + 1, playerY);
            graphics.drawLine(playerX - 1, playerY + 1, playerX, playerY + 1);
            // A grey cross marks the ground position. The coloured marker is raised above it by
            // the height over the ground, scaled through scale.
            int markerY = playerY - ((altitude - (ground << 1)) * scale >> 14);
            // Once freePlayStage is set, the colour always comes from stageEquipment row 0. Row 0 is
            // also used when currentStage itself is 12.
            byte stage = freePlayStage != -1 ? 12 : currentStage;
            drawMarker(graphics, ballColors[stageEquipment[stage == 12 ? 0 : stage][0]], playerX, markerY);
         }

         this.setClipRect(graphics, 0, 0, 128, 128);
         int frameX = mapLeft;
         // The frame's top edge sits two pixels above the clip used for the map image, which
         // starts at 2 + (30 - mapHeight) / 2.
         int frameY = 30 - mapHeight >> 1;
         graphics.setColor(10070698);
         graphics.drawRect(frameX - 2, frameY, mapWidth + 3, mapHeight + 3);
         graphics.setColor(7833736);
         graphics.drawLine(frameX - 1, frameY + 1, frameX + mapWidth, frameY + 1);
         graphics.drawLine(frameX - 1, frameY + 1, frameX - 1, frameY + mapHeight + 1);
         graphics.setColor(12307660);
         graphics.drawLine(frameX - 1, frameY + mapHeight + 2, frameX + mapWidth, frameY + mapHeight + 2);
         graphics.drawLine(frameX + mapWidth, frameY + 2, frameX + mapWidth, frameY + mapHeight + 2);
      }

      // ball in the 3D view
      this.setClipRect(graphics, 2, 35, 128, 91);
      // The ball is hidden at the goal, in state 8, and in states 11 and 12 while cellType is 3.
      if((posX != goalX || posY != goalY) && gameState != 8 && (cellType != 3 || gameState != 11 && gameState != 12)) {
         int dx = posX - cameraX;
         int dy = posY - cameraY;
         // The ball shrinks with its distance from the camera, as given by isqrt. When that
         // distance exceeds 9880, the division yields 0 and the ball is skipped.
         int size = 15000 / (isqrt(dx * dx + dy * dy) + 5120);
         if(size > 0) {
            int sin = sinDeg(cameraHeading >> 4);
            int negCos = -cosDeg(cameraHeading >> 4);
            int depth = (dx * sin + dy * negCos >> 8) + 5120;
            int lateral = -dx * negCos + dy * sin >> 8;
            // A point at or behind the camera would give a zero or negative divisor. Depth is
            // forced to 64 instead so the divisions below stay positive.
            if(depth <= 0) {
               depth = 64;
            }

            int screenX = 64 + (lateral >> 16) + lateral * 77 / depth;
            int baseY = 67 + 158720 / depth;
            int perspective = 630784 / depth;
            int ground = heightAt(posX, posY);
            // The lift is the ball's height above the terrain in heightAt units. shotType 4
            // multiplies it by four.
            int lift = (altitude >> 1) - ground;
            if(shotType == 4) {
               lift = (altitude << 1) - (ground << 2);
            }

            graphics.setColor(0);
            // The black square at ground level is drawn first so that the raised ball square
            // covers it where the two overlap.
            graphics.fillRect(screenX - (size >> 1), baseY - ((ground - cameraGroundHeight) * perspective >> 7), size, size - 1);

            byte stage = freePlayStage != -1 ? 12 : currentStage;
            int colorIndex = stageEquipment[stage == 12 ? 0 : stage][0];
            graphics.setColor(ballColors[colorIndex]);
            graphics.fillRect(screenX - (size >> 1), baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 1, size, size);
            graphics.setColor(ballColors[colorIndex + 5]);
            // Corner pixels use the colour five entries after the ball colour. A size-2 ball gets
            // two diagonal pixels. For even sizes, the (size + 1 & 1) term pulls the right-hand
            // corners one pixel inward.
            if(size == 2) {
               graphics.drawRect(screenX, baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX - 1, baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7), 0, 0);
            } else if(size > 2) {
               graphics.drawRect(screenX - (size >> 1), baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX + (size >> 1) - (size + 1 & 1), baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 1, 0, 0);
               graphics.drawRect(screenX - (size >> 1), baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 2 + size, 0, 0);
               graphics.drawRect(screenX + (size >> 1) - (size + 1 & 1), baseY - ((ground + lift - cameraGroundHeight) * perspective >> 7) - 2 + size, 0, 0);
            }
         }
      }

      this.setClipRect(graphics, 0, 0, 128, 128);
      if(!hideHud) {
         // Halving on every frame makes any offset set elsewhere slide back toward 0. An
         // arithmetic shift leaves -1 at -1.
         titleOffsetX >>= 1;
         titleOffsetY >>= 1;
         String distanceText = this.formatDistance(distanceApprox(goalX - posX, goalY - posY), cellType);
         if(gameState != 4 && gameState != 1 && gameState != 2 && gameState != 3) {
            if(posX != goalX || posY != goalY) {
               // levelTable stores the hole id of each hole as a 1-based number. It is turned
               // into a 0-based index into holePars and shown again 1-based in the title.
               int holeIndex = levelTable[currentStage][2 + currentHole] - 1;
               String title = replaceTag(this.getString(336), String.valueOf(holeIndex + 1));
               String prefix = "";
               // When ammoLeft is negative, the hit count for the current index, plus one, is put
               // in front of the count.
               if(ammoLeft < 0) {
                  prefix = String.valueOf(hitCounts[currentHole] + 1);
               }

               String detail = prefix + "(" + holePars[holeIndex] + ") " + distanceText;
               int titleWidth = stringWidth(fontId, title);
               int detailWidth = stringWidth(fontId, detail);
               int width = titleWidth > detailWidth ? titleWidth : detailWidth;
               drawString(graphics, title, 2 + titleOffsetX + (width - titleWidth >> 1), titleOffsetY + 48 - rowHeight, Graphics.TOP | Graphics.LEFT, -1);
               drawString(graphics, detail, 2 + titleOffsetX + (width - detailWidth >> 1), titleOffsetY + 48 + 1 - rowHeight + rowHeight, Graphics.TOP | Graphics.LEFT, -1);
            }
         } else {
            drawString(graphics, distanceText, 2, 48, Graphics.TOP | Graphics.LEFT, -1);
         }
      }

      if(!hideHud && (gameState == 0 || gameState == 1 || gameState == 2 || gameState == 3)) {
         graphics.setColor(2114);
         graphics.fillRect(0, 114, 128, 8);
         // wind indicator
         if(cellType != 8 && wind[0] != 0) {
            hudOffsetX >>= 1;
            hudOffsetY >>= 1;
            // Example: a wind strength of 8 gives (80 >> 4) + 3 = 8 as the shown number. Measuring
            // the width of "00" has no effect on the drawing.
            String windText = replaceTag(this.getString(337), String.valueOf((wind[0] * 10 >> 4) + 3));
            stringWidth(fontId, "00");
            drawString(graphics, windText, 114 + hudOffsetX, 59 + hudOffsetY, Graphics.HCENTER | Graphics.TOP, -1);
            graphics.setColor(skyColors[weatherIndex]);
            graphics.fillRect(106 + hudOffsetX, 38 + hudOffsetY, 16, 16);
            graphics.setColor(16777215);
            graphics.drawRect(106 + hudOffsetX, 38 + hudOffsetY, 16, 16);
            graphics.setClip(107 + hudOffsetX, 39 + hudOffsetY, 15, 15);
            int windAngle = (wind[1] << 2) - (cameraHeading >> 4);
            int dirX = sinDeg(windAngle) >> 2;
            int dirY = cosDeg(windAngle) >> 2;
            // The flow phase runs from -128 to 127 and advances with stateTime, faster in stronger
            // wind. That makes the five arrows scroll across the 16-pixel box.
            int flow = (stateTime * 3 * wind[0] << 1 & 0xff) - 128;
            graphics.setColor(-16777216);

            // Rows -2 to 2 are 256 units apart along the wind direction. Each row draws two lines
            // from its tip, which together form an arrowhead.
            for(int row = -2; row < 3; ++row) {
               int arrowX = dirX * ((row << 8) + flow) >> 8;
               int arrowY = (dirY * ((row << 8) + flow) >> 8) + 512;
               int tipY = 20 - (arrowY * 24 >> 10);
               int tipX = 8 + ((16 + (tipY + 4 << 4) / 24) * arrowX >> 10);
               graphics.drawLine(tipX + 106 + hudOffsetX, tipY + 38 + hudOffsetY,
                       114 + ((16 + (tipY + 4 << 4) / 24) * (arrowX - dirX - dirY) >> 10) + hudOffsetX,
                       58 - (24 * (arrowY - dirY + dirX) >> 10) + hudOffsetY);
               graphics.drawLine(tipX + 106 + hudOffsetX, tipY + 38 + hudOffsetY,
                       114 + ((16 + (tipY + 4 << 4) / 24) * (arrowX - dirX + dirY) >> 10) + hudOffsetX,
                       58 - (24 * (arrowY - dirY - dirX) >> 10) + hudOffsetY);
            }

            // setClip is called directly here, so the full clip is restored by hand before the
            // status bar.
            graphics.setClip(0, 0, 128, 128);
         }

         if(!hideHud) {
            byte current = club;
            String status;
            // Candidates 0 to 4 show their number plus one, giving 1 to 5. Candidates 5 to 13 are
            // renumbered 1 to 9 under a second label. 14 and 15 have fixed labels, and anything
            // above uses label 343.
            if(current <= 4) {
               status = replaceTag(this.getString(339), String.valueOf(club + 1));
            } else if(current <= 13) {
               status = replaceTag(this.getString(340), String.valueOf(club + 1 - 5));
            } else if(current == 14) {
               status = this.getString(341);
            } else if(current == 15) {
               status = this.getString(342);
            } else {
               status = this.getString(343);
            }

            String suffix = null;
            if(shotType == 2) {
               suffix = "Bu";
            } else if(shotType == 1) {
               suffix = "Pu";
            } else if(shotType == 4) {
               suffix = "C";
            } else if(shotType == 3) {
               suffix = "B";
            }

            if(suffix != null) {
               status = status + " (" + suffix + ")";
            }

            int shotDistance = predictDistance();
            String valueText;
            // For club 16 on cellType 8, the shown value is tripled, after being quartered
            // when atGoal is set. Example: 40 becomes 10 at the goal, shown as 30.
            if(current == 16 && cellType == 8) {
               if(atGoal) {
                  shotDistance >>= 2;
               }

               valueText = replaceTag(this.getString(333), String.valueOf(shotDistance * 3));
            } else {
               valueText = replaceTag(this.getString(332), String.valueOf(shotDistance));
            }

            drawString(graphics, status + " " + valueText, 4, 117, Graphics.VCENTER | Graphics.LEFT, -1);
            stringWidth(fontId, valueText);
            // Values from computeChance above 100 are shown as 100%.
            int chance = this.computeChance(savedLiePercent);
            drawString(graphics, (chance > 100 ? 100 : chance) + "%", 124, 117, Graphics.VCENTER | Graphics.RIGHT, -1);
         }

         boolean showDial = gameState == 1 || gameState == 2 || gameState == 3;
         if(showDial) {
            drawDial(graphics, dialX, dialY);
         }
      }

      if(!hideHud && labelStrings != null) {
         // The menu's x position moves in steps of 230/16 per animStep, and its height grows four
         // pixels for each step of rowHeight.
         paintMenu(graphics, 4 + (230 * animStep >> 4), 66, 120, (rowHeight << 2) + 4, labelStrings);
      }

      if(statsMode) {
         this.drawStatsPanel(graphics);
      }

      // Stats mode and state 8 replace the soft-key arrows with paintContent. Otherwise, a value
      // of -2 in either soft-key field shows that side's arrow.
      if(statsMode || gameState == 8) {
         this.paintContent(graphics);
      } else {
         if(rightSoftKeyId == -2) {
            drawArrowButton(graphics, true);
         }

         if(leftSoftKeyId == -2) {
            drawArrowButton(graphics, false);
         }

      }
   }

   /**
    * Draws three rows at y 126, 125 and 124, with widths 0, 2 and 4 around the offset. That makes
    * a small triangle that is widest at the top, at x 4 or x 123.
    */
   private static void drawArrowButton(Graphics graphics, boolean leftSide) {
       graphics.setColor(0x842);
       int offset = leftSide ? 4 : 123;
       for (int i = 0; i < 3; i++) {
           int y = 0x7e - i;
           int width = i << 1;
           graphics.drawLine(offset - i, y, (offset - i) + width, y);
       }
   }

   /**
    * Draws a grey ring around a 2x2 centre in the given colour.
    */
   private static void drawMarker(Graphics graphics, int color, int x, int y) {
       graphics.setColor(0x888888);
       graphics.drawLine(x - 1, y - 1, x, y - 1);
       graphics.drawLine(x - 2, y, x - 2, y + 1);
       graphics.drawLine(x + 1, y, x + 1, y + 1);
       graphics.drawLine(x - 1, y + 2, x, y + 2);
       graphics.setColor(color);
       graphics.drawLine(x - 1, y, x, y);
       graphics.drawLine(x - 1, y + 1, x, y + 1);
   }

    /**
     * Scales the overflow of textWidth past visibleWidth, plus one, by an animPhase ramp out of
     * 300. It returns 0 when the text fits, and never returns a negative value.
     */
    public static int marqueeOffset(int visibleWidth, int textWidth) {
        int offset = 0;
        if (textWidth > visibleWidth) {
            int total = (textWidth - visibleWidth) + 1;
            int phase = animPhase;
            // animPhase below 750 gives 0. From 750 to 1049 the value ramps up, and from 1050 to
            // 3299 it holds at 300. From 3300 the value is taken from abs(animPhase - 3600), and
            // at 3600 or above animPhase itself is reset to 0.
            if (animPhase >= 750) {
                if (phase < 1050) {
                    phase = animPhase - 750;
                } else if (phase < 3300) {
                    phase = 300;
                } else if (phase < 3600) {
                    phase = abs(animPhase - 3600);
                } else {
                    phase = 0;
                    animPhase = 0;
                }
            } else {
                phase = 0;
            }
            // Example: visibleWidth 10 and textWidth 19 give a total of 10. At animPhase 900 the
            // phase is 150, so the offset is 5. At 2000 the offset is the full 10.
            offset = (total * phase) / 300;
        }
        return offset < 0 ? 0 : offset;
    }

/*
 * Draws parts of a full-screen game canvas laid out for a 128 by 128 pixel screen, and runs a few
 * small integer calculations used by the game. These are a scrollable statistics table with scroll
 * bars, a needle-and-arc dial, a bounce simulation that yields a distance, a percentage formula,
 * and a point-in-polygon lookup on map regions. Almost all inputs are static fields that must be
 * filled before these methods run. Speeds, heights and scroll positions use 8.8 fixed point, so a
 * shift right by 8 gives whole units.
 */

  /**
   * Draws the table for currentStage. The left column holds row labels, the header line holds cell
   * numbers, and the body shows one cellTable row per shownRows entry. rowHeight serves as
   * the row height throughout.
   */
  private void drawStatsPanel(Graphics g) {
    if (labelTexts == null) {
      return;
    }
    g.setClip(0, 0, 128, 128);
    // Modes 2 and 4 switch the subtitle from label 11 to label 12 and allow trend rows.
    int matchPlay = (levelTable[currentStage][0] == 2 || levelTable[currentStage][0] == 4) ? 1 : 0;
    // True only for stages 2 and up; stages 0 and 1 show just the last listed row.
    boolean allRows = (3 >> currentStage & 1) == 0;
    int n = levelTable[currentStage][1];
    // How many (n+1)-sized groups follow the two header ints. This decides which label set the
    // left column uses and which rows hold the trend inputs.
    int numGroups = (levelTable[currentStage].length - 2) / (n + 1);
    // Cell count including total columns. For n below 9 it is n data cells plus one total. For n
    // of 9 it is 9 data cells plus two totals at cells 9 and 10. Any larger n gives 21 cells: data
    // at 0 to 8 and 10 to 18, totals at 9, 19 and 20.
    int cellCount = n < 9 ? n + 1 : n == 9 ? 11 : 21;
    int cellWidth = stringWidth(fontId, "00") + 4;
    int totalWidth = stringWidth(fontId, labelTexts[3]) + 4;
    int signWidth = stringWidth(fontId, "+/-") + 2;
    fillRectColor(g, 2, 6 - rowHeight, 124, 103 + rowHeight + 2, 26);
    fillRectColor(g, 4, 10, 120, 99, 27);
    drawString(g, getString(158), 64, 10 - rowHeight + 1, Graphics.HCENTER | Graphics.TOP, -1);
    int titleWidth = stringWidth(fontId, labelTexts[0]);
    int titleX = 65;
    // A title wider than 118 pixels is clipped to a 118-pixel band and moved by half its overflow
    // minus marqueeOffset(118, titleWidth).
    if (titleWidth > 118) {
      titleX = 65 + ((titleWidth - 118 >> 1) - marqueeOffset(118, titleWidth));
      g.setClip(5, 14, 118, rowHeight);
    }
    drawString(g, labelTexts[0], titleX, 14, Graphics.HCENTER | Graphics.TOP, -1);
    if (titleWidth > 118) {
      g.setClip(0, 0, 128, 128);
    }
    int lineY = 14 + rowHeight;
    drawString(g, labelTexts[matchPlay != 0 ? 12 : 11], 64, lineY, Graphics.HCENTER | Graphics.TOP, -1);
    int rowY = lineY + rowHeight;
    int headerY = rowY + rowHeight;
    int labelWidth = max(stringWidth(fontId, labelTexts[1]), stringWidth(fontId, labelTexts[7]));
    for (int i = 15; i < 15 + numGroups; ++i) {
      labelWidth = max(labelWidth, stringWidth(fontId, labelTexts[i]));
    }
    int tableTop = headerY;
    g.setColor(-14966273);
    g.fillRect(6, headerY, maxWidth + labelWidth + 4, rowHeight);
    drawString(g, labelTexts[5], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
    // Labels below the header are clipped to the visible height, then moved up by the vertical
    // scroll.
    g.setClip(8, headerY + rowHeight + 2, labelWidth, maxHeight);
    headerY += rowHeight + 2 - (scrollY >> 8);
    drawString(g, labelTexts[13], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
    headerY += rowHeight;
    if (numGroups > 1) {
      for (int i = 0; i < 2; ++i) {
        drawString(g, labelTexts[i + 15], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
        headerY += rowHeight;
      }
      drawString(g, labelTexts[7], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
      headerY += rowHeight;
      drawString(g, labelTexts[17], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
      headerY += rowHeight;
      drawString(g, labelTexts[1], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
      headerY += rowHeight;
      drawString(g, labelTexts[8], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
    } else {
      if (allRows) {
        drawString(g, labelTexts[15], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
        headerY += rowHeight;
      }
      drawString(g, labelTexts[1], 8, headerY, Graphics.TOP | Graphics.LEFT, -1);
    }
    g.setClip(0, 0, 128, 128);
    g.setColor(-14966273);
    // Two offset lines form the divider between the label column and the scrolled cells.
    g.drawLine(labelWidth + 8 + 1, tableTop + rowHeight + 2, labelWidth + 8 + 1, tableTop + rowHeight + 2 + maxHeight);
    g.drawLine(labelWidth + 8 + 2, tableTop + rowHeight + 4, labelWidth + 8 + 2, tableTop + rowHeight + 4 + maxHeight);
    int clipX = labelWidth + 8 + 2;
    int clipY = tableTop + rowHeight + 2;
    // Cells start just right of the labels, minus the horizontal scroll in pixels.
    int cellX = 8 + (labelWidth + 2 - (scrollX >> 8));
    int dataIndex = 0;
    int trendUp = 0;
    int trendDown = 0;
    int cell = 0;
    // cell counts every column while dataIndex counts only data columns, so total columns do not
    // use up levelTable entries.
    while (cell < cellCount) {
      int cellY = tableTop;
      int isTotal = 0;
      String label = "";
      if (n < 9) {
        if (cell == cellCount - 1) {
          isTotal = 1;
          label = labelTexts[4];
        }
      } else if (cell == 9) {
        isTotal = 1;
        String totalLabel;
        if (levelTable[currentStage][2] == 1) {
          totalLabel = labelTexts[3];
        } else {
          totalLabel = labelTexts[2];
        }
        label = totalLabel;
      } else if (cell == 10 && n == 9) {
        isTotal = 1;
        label = labelTexts[4];
      } else if (cell == 19) {
        isTotal = 1;
        label = labelTexts[2];
      } else if (cell == 20) {
        isTotal = 1;
        label = labelTexts[4];
      }
      g.setClip(clipX + 1, 0, maxWidth - 1, 128);
      if (isTotal != 0) {
        drawString(g, label, cellX + (totalWidth >> 1), cellY, Graphics.HCENTER | Graphics.TOP, -1);
        int valueIndex = dataIndex;
        // Reference comparison works because label is always one of these same array elements, and
        // it chooses total slot 18, 19 or 20.
        if (label == labelTexts[3]) {
          valueIndex = 18;
        } else if (label == labelTexts[2]) {
          valueIndex = 19;
        } else if (label == labelTexts[4]) {
          drawString(g, "+/-", cellX + totalWidth + (signWidth >> 1), cellY, Graphics.HCENTER | Graphics.TOP, -1);
          valueIndex = 20;
        }
        cellY += rowHeight + 2 - (scrollY >> 8);
        g.setClip(clipX + 1, clipY, maxWidth - 1, maxHeight);
        drawString(g, new StringBuffer().append("").append(cellTable[valueIndex]).toString(), cellX + (totalWidth >> 1), cellY, Graphics.HCENTER | Graphics.TOP, -1);
        int valueY = cellY + rowHeight;
        for (int k = 0; k < shownRows.length; ++k) {
          if (allRows || k == shownRows.length - 1) {
            drawString(g, new StringBuffer().append("").append(cellTable[22 * (shownRows[k] & 127) + valueIndex]).toString(), cellX + (totalWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
            // Only slot 20 has a difference column. A zero difference shows label 14, and a
            // positive one gets a leading plus.
            if (valueIndex == 20) {
              String diff = new StringBuffer().append("").append(cellTable[22 * (shownRows[k] & 127) + valueIndex + 1]).toString();
              if (cellTable[22 * (shownRows[k] & 127) + valueIndex + 1] == 0) {
                diff = labelTexts[14];
              } else if (cellTable[22 * (shownRows[k] & 127) + valueIndex + 1] > 0) {
                diff = new StringBuffer().append("+").append(diff).toString();
              }
              drawString(g, diff, cellX + totalWidth + (signWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
            }
            valueY += rowHeight;
          }
        }
        cellX += totalWidth;
        cell = cell + 1;
      } else {
        int entry = levelTable[currentStage][dataIndex + 2];
        drawString(g, new StringBuffer().append("").append(entry).toString(), cellX + (cellWidth >> 1), cellY, Graphics.HCENTER | Graphics.TOP, -1);
        // Marks the cell at currentHole with frame imageSlots[37].
        if (dataIndex == currentHole) {
          drawFrame(g, imageSlots[37], 0, cellX + (cellWidth >> 1), cellY + (rowHeight >> 1) + 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        cellY += rowHeight + 2 - (scrollY >> 8);
        g.setClip(clipX + 1, clipY, maxWidth - 1, maxHeight);
        drawString(g, new StringBuffer().append("").append(holePars[entry - 1]).toString(), cellX + (cellWidth >> 1), cellY, Graphics.HCENTER | Graphics.TOP, -1);
        int valueY = cellY + rowHeight;
        // The two rows just past the group count are compared cell by cell. trendUp and trendDown
        // run as opposite tallies across all data cells drawn so far, even cells whose values stay
        // hidden.
        if (cellTable[22 * (numGroups + 2) + dataIndex] < cellTable[22 * (numGroups + 3) + dataIndex]) {
          ++trendUp;
          --trendDown;
        } else if (cellTable[22 * (numGroups + 2) + dataIndex] > cellTable[22 * (numGroups + 3) + dataIndex]) {
          --trendUp;
          ++trendDown;
        }
        // Cells after currentHole show only their number and par, with no row values.
        if (dataIndex <= currentHole) {
          for (int k = 0; k < shownRows.length; ++k) {
            if (allRows || k == shownRows.length - 1) {
              // A trend shows only when the mode allows it, the row is flagged, and blinkTimer is
              // positive. Zero shows label 6, a value above 9 in size shows "++" or blanks, and
              // other values show "+n" or blanks, so negative trends appear blank.
              if (matchPlay != 0 && (shownRows[k] & 128) != 0 && blinkTimer > 0) {
                int trend = (shownRows[k] & 127) == numGroups + 2 ? trendUp : trendDown;
                if (trend == 0) {
                  drawString(g, labelTexts[6], cellX + (cellWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
                } else if (abs(trend) > 9) {
                  drawString(g, trend > 0 ? "++" : "  ", cellX + (cellWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
                } else {
                  String sign = trend > 0 ? new StringBuffer().append("+").append(trend).toString() : "  ";
                  drawString(g, sign, cellX + (cellWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
                }
              } else {
                drawString(g, new StringBuffer().append("").append(cellTable[22 * (shownRows[k] & 127) + dataIndex]).toString(), cellX + (cellWidth >> 1), valueY, Graphics.HCENTER | Graphics.TOP, -1);
              }
              valueY += rowHeight;
            }
          }
        }
        cellX += cellWidth;
        dataIndex = dataIndex + 1;
        cell = cell + 1;
      }
    }
    int barY = clipY;
    g.setClip(0, 0, 128, 128);
    // Scroll bars appear only when content exceeds the viewport. This also keeps total greater
    // than length, which drawScrollBar divides by.
    if (contentHeight > maxHeight) {
      drawScrollBar(g, labelWidth + 8 + maxWidth + 4 + 1, barY, maxHeight, scrollY >> 8, contentHeight, false);
    }
    if (contentWidth > maxWidth) {
      drawScrollBar(g, labelWidth + 8 + 2, barY + maxHeight + 4, maxWidth, scrollX >> 8, contentWidth, true);
    }
  }

  /**
   * The thumb length is proportional to length/total, with a minimum of 2. For example, length 60,
   * total 120 and position 30 give track 56, thumb 28 and offset 30*28/60 = 14, drawn 2 pixels
   * into a 5-pixel trough. Callers must pass total greater than length.
   */
  public static void drawScrollBar(Graphics g, int x, int y, int length, int position, int total, boolean horizontal) {
    int track = length - 4;
    int thumb = track * length / total;
    if (thumb < 2) {
      thumb = 2;
    }
    int thumbOffset = position * (track - thumb) / (total - length);
    if (horizontal) {
      g.setColor(100);
      g.fillRect(x, y, length, 5);
      g.setColor(2714525);
      g.fillRect(x + thumbOffset + 2, y + 1, thumb, 3);
    } else {
      g.setColor(100);
      g.fillRect(x, y, 5, length);
      g.setColor(6270180);
      g.fillRect(x + 1, y + thumbOffset + 2, 3, thumb);
    }
  }

  /**
   * For distances of 256 and above, string 332 shows the whole part (512 gives 2); region 8 always
   * uses the other branch. Otherwise string 333 shows distance*3 >> 8, so 128 gives 1.
   */
  public final String formatDistance(int distance, int region) {
    String text;
    if (distance >= 256 && region != 8) {
      text = getString(332);
      text = replacePlaceholder(4, text, String.valueOf(distance >> 8));
    } else {
      text = getString(333);
      text = replacePlaceholder(4, text, String.valueOf(distance * 3 >> 8));
    }
    return text;
  }

  /**
   * Draws the dial background, an optional state icon, a tick at lastAngle, and a filled arc from
   * 0 to angle. Both angles are scaled so that centerAngle+32 maps to dialScale+24 degrees.
   */
  private static void drawDial(Graphics g, int x, int y) {
    dialScale = 180 * centerAngle >> 8;
    int height = iconImages[0].getHeight();
    g.drawImage(iconImages[0], x - 27, y - (height >> 1), Graphics.TOP | Graphics.LEFT);
    int iconIndex = 1;
    // dialType 25 picks icon 1, 47 picks icon 2, and anything else picks icon 3. dialOffsets holds
    // an x,y pair per icon.
    if (dialType != 25) {
      if (dialType == 47) {
        iconIndex = 2;
      } else {
        iconIndex = 3;
      }
    }
    if (club != 16 && gameState == 3) {
      g.drawImage(iconImages[iconIndex], x - 27 + dialOffsets[iconIndex - 1 << 1], y - (height >> 1) + dialOffsets[(iconIndex - 1 << 1) + 1], Graphics.TOP | Graphics.LEFT);
    }
    int left = x - 29;
    int top = y - ((height >> 1) + 2);
    int dialHeight = height + 1;
    int curAngle = angle;
    int prevAngle = lastAngle;
    // angles past the end of the scale are mirrored back onto it
    if (curAngle > centerAngle + 32) {
      // With centerAngle 64 the limit is 96, so an angle of 110 becomes 82. With dialScale 45 that
      // sweeps 82*69/96 = 58 degrees.
      curAngle = (centerAngle + 32 << 1) - curAngle;
    }
    int sweep = curAngle * (dialScale + 24) / (centerAngle + 32);
    if (prevAngle > centerAngle + 32) {
      prevAngle = (centerAngle + 32 << 1) - prevAngle;
    }
    int markerAngle = prevAngle * (dialScale + 24) / (centerAngle + 32);
    // groups of five: color, angle, x offset of first line, x offset of second line, inset
    int[] angles = new int[]{15876884, markerAngle, 0, 1, 12};
    for (int k = 0; k < angles.length / 5; ++k) {
      int deg = angles[k * 5 + 1];
      g.setColor(angles[k * 5]);
      // The tick length goes from 80 at 0 degrees down to 32 at 180 degrees, so ticks shorten
      // around the dial.
      int span = 80 - (deg < 0 ? -deg : deg > 180 ? 360 - deg : deg) * 48 / 180;
      int sin = sinDeg(deg);
      int cos = cosDeg(deg);
      int x1 = 27 - (((sin * (256 - angles[k * 5 + 4])) * 27) >> 18) + 1;
      int y1 = (dialHeight >> 1) + (((cos * (256 - angles[k * 5 + 4])) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      int x2 = 27 - (((sin * (256 - span + angles[k * 5 + 4])) * 27) >> 18) + 1;
      int y2 = (dialHeight >> 1) + (((cos * (256 - span + angles[k * 5 + 4])) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      // Each line is drawn twice, one pixel apart, to make it two pixels thick.
      g.drawLine(left + x1 + angles[k * 5 + 2], top + y1, left + x2 + angles[k * 5 + 2], top + y2);
      g.drawLine(left + x1 + angles[k * 5 + 3], top + y1, left + x2 + angles[k * 5 + 3], top + y2);
    }
    // fill the swept arc one degree at a time
    g.setColor(15876884);
    // Steps toward sweep in whichever direction its sign gives; a sweep of zero draws nothing.
    int step = sweep < 0 ? -1 : 1;
    for (int deg = 0; deg != sweep; deg += step) {
      int span = 80 - (deg < 0 ? -deg : deg > 180 ? 360 - deg : deg) * 48 / 180;
      int sin = sinDeg(deg);
      int cos = cosDeg(deg);
      int x1 = 27 - ((sin * 244 * 27) >> 18) + 1;
      int y1 = (dialHeight >> 1) + ((cos * 244 * ((dialHeight >> 1) - 2)) >> 18) + 1;
      int x2 = 27 - (((sin * (256 - span + 12)) * 27) >> 18) + 1;
      int y2 = (dialHeight >> 1) + (((cos * (256 - span + 12)) * ((dialHeight >> 1) - 2)) >> 18) + 1;
      g.drawLine(left + x1, top + y1, left + x2, top + y2);
      g.drawLine(left + x1 + 1, top + y1, left + x2 + 1, top + y2);
    }
  }

  // Steps the motion until it comes to rest and returns the distance, rounded to a multiple of 5.
  private int predictDistance() {
    int height = 0;
    int distance = 0;
    // Ground type 8 uses decayTable row 8, and every other type uses row 1.
    int row = cellType == 8 ? 8 : 1;
    // The loop starts from the velY and velZ values present after computeForces(false)
    // runs.
    computeForces(false);
    // Runs while the speed is above 16.0 in 8.8 fixed point or the object is still in the air.
    // Each step applies a gravity of 5.0 to velZ.
    while (velY > 4096 || height > 0) {
      distance += velY >> 8;
      velZ -= 1280;
      if ((height += velZ >> 8) < 0) {
        int bounce = decayTable[row * 5] & 0xFF;
        // A positive rainCounter lowers the bounce factor by 16 out of 256, but never to 16 or
        // below.
        if (rainCounter > 0 && bounce > 16) {
          bounce -= 16;
        }
        height = 0;
        velY = velY * bounce >> 8;
        // On landing, the vertical motion flips upward, divided by byte 3 of the row. In the air,
        // speed only loses 6/256 each step.
        velZ = -(velZ >> 8) / decayTable[row * 5 + 3] << 8;
      } else {
        velY = velY * 250 >> 8;
      }
    }
    // Adding 2 before dividing rounds to the nearest 5: 23 becomes 25 and 22 becomes 20.
    return ((distance >> 8) + 2) / 5 * 5;
  }

  /**
   * The base grows with club: 0 to 4 give 11 to 15, and 5 to 13 give 28 to 52 in steps of 3.
   * Candidates 14 and 15 give 60 and 70, and any other value gives 5.
   */
  private static int computeChance(int percent) {
    int base;
    if (club <= 4) {
      base = 10 + (club + 1);
    } else if (club <= 13) {
      base = 25 + (club + 1 - 5) * 3;
    } else if (club == 14) {
      base = 60;
    } else if (club == 15) {
      base = 70;
    } else {
      base = 5;
    }
    if (shotType != 0) {
      // Any bonus halves the gap to 100, so 28 becomes 64.
      base = 100 - ((100 - base) >> 1);
    }
    int factor = 256 + shotStats[2] * 6 + (shotStats[3] << 1)
        + accelX[1] * 3;
    int scaled = base * factor >> 8;
    if (shotType == 4) {
      return 100;
    }
    // Blends percent with the scaled base, weighted by percent itself. With percent 50 and scaled
    // 28 this gives (2500 + 392)/100 = 28, and percent 100 always gives 100.
    return (percent * percent + (100 - percent) * (scaled * scaled) / 100) / 100;
  }

  // Returns -2 outside the map bounds, otherwise the id of the topmost polygon containing the point, or 0.
  private int findRegionAt(int x, int y) {
    // Map bounds are checked on coordinates shifted right by 4.
    int tileX = x >> 4;
    int tileY = y >> 4;
    if (!(tileX >= (mapOffsetX << 4) && tileY >= (mapOffsetY << 4) && tileX < (maxX << 4) && tileY < (maxY << 4))) {
      return -2;
    }
    // Goes from the last region to the first, so later entries win where regions overlap.
    for (int k = objects.length - 1; k >= 0; --k) {
      if (((tileX >= objects[k][1]) && (tileY >= objects[k][2]) && (tileX <= objects[k][3]) && (tileY <= objects[k][4])) || (objects[k][1] == objects[k][2])) {
        // Vertex pairs are read only as listed: the last vertex is never joined back to the first.
        int vertexEnd = objects[k].length - 2;
        // Vertex y values are doubled and shifted by half a unit, so no vertex lies exactly on the
        // test row. That keeps the product test below from ever being zero.
        int edgeStartY = (objects[k][6] - tileY << 1) - 1;
        int inside = 0;
        // even-odd test: count edges crossed by a ray from the point
        for (int point = 5; point < vertexEnd; point += 2) {
          int edgeEndY = (objects[k][point + 3] - tileY << 1) - 1;
          if (edgeStartY * edgeEndY < 0) {
            if (edgeStartY > 0) {
              // The cross-multiplied intersection x, measured from the point, is positive when the
              // edge crosses to the right of the point. The else branch runs the same test with
              // the endpoints swapped.
              if (((((objects[k][point] - tileX << 1) - 1) * (edgeStartY - edgeEndY)) - (edgeStartY * (objects[k][point] - objects[k][point + 2] << 1))) > 0) {
                inside = (inside == 0) ? 1 : 0;
              }
            } else {
              if (((((objects[k][point + 2] - tileX << 1) - 1) * (edgeEndY - edgeStartY)) - (edgeEndY * (objects[k][point + 2] - objects[k][point] << 1))) > 0) {
                inside = (inside == 0) ? 1 : 0;
              }
            }
          }
          edgeStartY = edgeEndY;
        }
        if (inside != 0) {
          return objects[k][0];
        }
      }
    }
    return 0;
  }

/*
 * Simulates a ball's flight, bounce and roll in fixed-point integer arithmetic, and supplies
 * sound, vibration and text-drawing helpers for a Nokia full-screen canvas. computeForces turns
 * the club, shotType, shotPower, liePercent and a random spread into starting horizontal
 * velocities and vertical speed. stepPhysics then advances those values one frame per call against
 * terrain heights and region codes until the ball stops. All shot state is held in shared static
 * fields, so computeForces must run before the first stepPhysics call of a shot. Angles go through
 * degree-based sine and cosine scaled by 1024, and text drawing expands two ligature characters
 * into overlapping letter pairs.
 */

    /**
     * Fills velX, velY and velZ for a new shot; fromSwing selects the path that uses
     * shotPower, computeChance, the aim heading and a random spread, while false aims
     * at 180 degrees. With all config values zero the base power i starts at 1300.
     */
    private void computeForces(boolean fromSwing) {
        int i = 1300 + shotStats[0] * 12 + accelX[1] * 10 + (accelY[0] << 3);
        if (fromSwing) {
            if (shotPower <= 256 && club != 16) {
                // Quadratic easing of shotPower: 128 gives 256 - (128 * 128 >> 8) = 192, so
                // 1300 becomes 975 rather than half.
                i = i * (256 - ((256 - shotPower) * (256 - shotPower) >> 8)) >> 8;
            } else {
                // Above 256, or for club 16, power scales linearly, so 384 gives 150 percent.
                i = i * shotPower >> 8;
            }
            if (atGoal) {
                i >>= 2;
            }
        } else if (club != 16) {
            // Non-fromSwing shots shrink power by 244/256, 228/256 or one half for bonus types 1, 2
            // and 4.
            if (shotType == 1) {
                i = i * 244 >> 8;
            } else if (shotType == 2) {
                i = i * 228 >> 8;
            } else if (shotType == 4) {
                i >>= 1;
            }
        }
        int chance = 0;
        if (fromSwing) {
            chance = computeChance(liePercent);
            // A chance of 100 leaves power unchanged; 50 gives 100 - 2500 / 100 = 75 percent.
            i = i * (100 - ((100 - chance) * (100 - chance) / 100)) / 100;
        }
        if (rainCounter > 0 && club != 16) {
            i = i * 254 >> 8;
        }
        int power;
        int pitch;
        // Low candidates: loft is 11 for 0 and 23 for 4; pitch becomes 15 + (loft - 15 >> 1), so
        // loft 11 gives pitch 13.
        if (club <= 4) {
            int loft = 3 * club + 11;
            // Since cosDeg is scaled by 1024, >> 18 leaves about i * 350 / 256 before the cosine
            // factor.
            power = i * 350 * cosDeg((loft << 1) - 5) >> 18;
            pitch = 15 + (loft - 15 >> 1);
        } else if (club != 16) {
            int loft;
            // Candidates 5 to 13 give loft 15 to 47; 14 and 15 use the steeper 6 * club - 32,
            // giving 52 and 58.
            if (club <= 13) {
                loft = (club << 2) - 5;
            } else {
                loft = club * 6 - 32;
            }
            power = i * 280 * cosDeg(loft + 5) >> 18;
            pitch = 25 + (loft - 25 >> 1);
        } else {
            pitch = 0;
            power = i * 200 >> 8;
        }
        if (club != 16) {
            if (shotType == 1) {
                pitch >>= 1;
            } else if (shotType == 2) {
                // Bonus type 2 moves pitch one eighth of the way toward 50: pitch 18 becomes 50 -
                // 28 = 22.
                pitch = 50 - ((50 - pitch) * 7 >> 3);
            }
        }
        if (shotType == 4 && fromSwing) {
            // Bonus type 4 forces a low pitch of 5 and multiplies power by 320/256.
            pitch = 5;
            power = power * 320 >> 8;
        }
        if (shotType == 3 && fromSwing) {
            pitch = pitch * 288 >> 8;
        }
        int heading = fromSwing ? aimHeading >> 4 : 180;
        if (fromSwing && (chance = computeChance(liePercent)) != 100) {
            if (shotPower > 256) {
                // High shotPower lowers the chance figure: 384 halves it via (512 - 384) /
                // 256.
                chance = chance * (512 - shotPower) >> 8;
            }
            int roll;
            // Only a roll that reaches chance degrades the shot; twice shotStats[3] is taken from
            // the roll first, so a higher value makes this less likely.
            if ((roll = nextRandom(101) - (shotStats[3] << 1)) >= chance) {
                // With chance 80 and roll 90, power keeps 30/40 and pitch keeps 60/70.
                power = power * (120 - roll) / (120 - chance);
                pitch = pitch * (150 - roll) / (150 - chance);
                // With shotStats[2] and shotStats[3] both zero, spread is 16 and the heading
                // offset is nextRandom(33) - 16.
                int spread = 16 - ((shotStats[2] << 1) - shotStats[3] >> 1);
                int headingOffset = nextRandom((spread << 1) + 1) - spread;
                heading += headingOffset;
                shotCurve += headingOffset >> 1;
            }
        }
        if (shotType == 3 && fromSwing) {
            bounceCount = 4;
        }
        // sin and cos are each scaled by 1024, so the >> 2 and >> 10 shifts leave velX and velY at
        // power * 256 times the unit direction, in the same 8-bit fixed point as positions;
        // heading 0 points toward negative y.
        velX = (power * sinDeg(heading) >> 2) * cosDeg(pitch) >> 10;
        velY = (power * -cosDeg(heading) >> 2) * cosDeg(pitch) >> 10;
        // Vertical speed is one third of the upward component at the same scale.
        velZ = (power * sinDeg(pitch) >> 2) / 3;
        if (bounceCount != 0) {
            // Bounce strength grows by 29 per degree of pitch from 654 at pitch 31; >> 14 leaves
            // the deltas at up to 16 times this value.
            int bounce = 654 + 29 * (pitch - 31);
            bounceDeltaX = (bounce * sinDeg(heading) >> 2) * cosDeg(pitch) >> 14;
            bounceDeltaY = (bounce * -cosDeg(heading) >> 2) * cosDeg(pitch) >> 14;
        }
        if (fromSwing) {
            // Moving shots keep two fifths of the horizontal speed and one fifth of the vertical
            // speed.
            velX = (velX << 1) / 5;
            velY = (velY << 1) / 5;
            velZ /= 5;
            // The terrain rise from lastX, lastY to one step ahead is added to vertical speed
            // after the << 8 conversion, so an uphill start launches higher.
            int height =
                heightAt(lastX + (velX >> 8), lastY + (velY >> 8));
            velZ += height - heightAt(lastX, lastY) << 8;
        }
    }

    // Advances the ball by one frame; returns whether it is still moving
    private boolean stepPhysics() {
        // Kept for the liePercent blend once the ball stops.
        int initialVelZ = GameCanvas.velZ;
        boolean moving = true;
        // One substep per frame when shotClub is 16 or shotType is 4, otherwise two.
        int steps = (shotClub == 16 || shotType == 4) ? 1 : 2;
        while (steps-- != 0 && moving) {
            posX += GameCanvas.velX >> 8;
            posY += GameCanvas.velY >> 8;
            GameCanvas.velZ -= 256 * friction >> 8;
            // altitude is doubled, so one unit of vertical speed raises the compared height by
            // half a unit.
            altitude += GameCanvas.velZ >> 8;
            if ((hitType = findRegionAt(posX, posY)) == -2) {
                pendingSound = -1;
                moving = false;
            } else {
                int groundHeight = heightAt(posX, posY);
                // Offsets in 16-unit cells; goalDistanceSq below 6 means within about 2.4 cells of
                // the goal.
                int dx = goalX - posX >> 4;
                int dy = goalY - posY >> 4;
                int goalDistanceSq = dx * dx + dy * dy;
                if (altitude >> 1 <= groundHeight) {
                    int oldVelX = GameCanvas.velX;
                    int oldVelY = GameCanvas.velY;
                    altitude = groundHeight << 1;
                    if (!hitSeen) {
                        hitSeen = true;
                        // A first landing with downward speed above 5 units in region 4 counts
                        // achievement 31.
                        if (GameCanvas.velZ >> 8 < -5
                            && hitType == 4) {
                            statistics[31]++;
                        }
                    }
                    if (bounceCount != 0) {
                        moving = true;
                        // With bounceCount 4 the first bounce removes nothing, then a quarter, a
                        // half and three quarters of the bounce deltas.
                        GameCanvas.velX -= (bounceDeltaX * (4 - bounceCount) / 4);
                        GameCanvas.velY -= (bounceDeltaY * (4 - bounceCount) / 4);
                        GameCanvas.velZ >>= 1;
                        bounceCount--;
                    }
                    if (goalDistanceSq < 6) {
                        // Below a speed of 128 whole units per substep the ball settles exactly on
                        // the goal.
                        if ((GameCanvas.velX >> 8) * (GameCanvas.velX >> 8)
                            + (GameCanvas.velY >> 8) * (GameCanvas.velY >> 8) < 16384) {
                            moving = false;
                            posX = goalX;
                            posY = goalY;
                            short hits;
                            if ((hits = hitCounts[currentHole]) != 0
                                && hits != (holePars[currentHole] - 4)
                                && hits != (holePars[currentHole] - 3)
                                && hits != (holePars[currentHole] - 2)) {
                                int lastHit = (holePars[currentHole] - 1);
                            }
                            pendingSound = -1;
                        } else {
                            // Faster balls are halved and pulled toward the goal by half of the
                            // offset, and the low bit of the velocity sum adds 1 or 2 units of
                            // hop.
                            GameCanvas.velX = (GameCanvas.velX >> 1) + ((goalX - posX) << 7);
                            GameCanvas.velY = (GameCanvas.velY >> 1) + ((goalY - posY) << 7);
                            GameCanvas.velZ += ((GameCanvas.velX + GameCanvas.velY & 0x1) + 1 << 8);
                        }
                    } else if (hitType == 3) {
                        moving = false;
                        pendingSound = -1;
                    } else {
                        // decayTable holds five bytes per region: [0] is the kept fraction of
                        // speed out of 256 (masked to read it unsigned), [1] and [2] bound the
                        // next liePercent, and [3] divides the slope correction, so it must not be
                        // zero.
                        int damping = decayTable[hitType * 5] & 0xff;
                        // Rain removes a further 16/256 of speed, unless damping is already 16 or
                        // less.
                        if (rainCounter > 0 && damping > 16) {
                            damping -= 16;
                        }
                        GameCanvas.velX = GameCanvas.velX * damping >> 8;
                        GameCanvas.velY = GameCanvas.velY * damping >> 8;
                        int slope = (heightAt(posX + (GameCanvas.velX >> 8),
                            posY + (GameCanvas.velY >> 8))
                            - heightAt(posX, posY));
                        // Vertical speed moves toward the terrain slope ahead by (slope - current)
                        // / divisor, so a divisor of 1 snaps to twice the slope minus the current
                        // speed.
                        GameCanvas.velZ = (slope
                            + (slope - (GameCanvas.velZ >> 8))
                            / decayTable[hitType * 5 + 3]) << 8;
                        // The height difference across 256 units pushes the ball downhill; region
                        // 8 shifts by 7 instead of 6 and so doubles the push.
                        GameCanvas.velX -= ((heightAt(posX + 128, posY)
                            - heightAt(posX - 128, posY)) * 3) << (hitType == 8 ? 7 : 6);
                        GameCanvas.velY -= ((heightAt(posX, posY + 128)
                            - heightAt(posX, posY - 128)) * 3) << (hitType == 8 ? 7 : 6);
                    }
                    int deltaVelX = oldVelX - GameCanvas.velX;
                    int deltaVelY = oldVelY - GameCanvas.velY;
                    // Stops once speed is under 16 whole units per substep and this contact
                    // changed velocity by under one unit.
                    if ((GameCanvas.velX >> 6) * (GameCanvas.velX >> 6)
                        + (GameCanvas.velY >> 6) * (GameCanvas.velY >> 6) < 4096
                        && (deltaVelX >> 6) * (deltaVelX >> 6)
                        + (deltaVelY >> 6) * (deltaVelY >> 6) < 16) {
                        moving = false;
                    }
                } else {
                    // Air drag keeps 250/256 of horizontal speed per substep.
                    GameCanvas.velX = GameCanvas.velX * 250 >> 8;
                    GameCanvas.velY = GameCanvas.velY * 250 >> 8;
                    // Wind grows with altitude and fades with accelY[1]: at altitude 0 and
                    // accelY[1] 0 the factor is 128 * 512 >> 7 = 512, and accelY[1] of 16 cancels
                    // it.
                    int windForce = (wind[0]
                        * (((altitude >> 6) + 128)
                        * (512 - (accelY[1] << 5)) >> 7));
                    // The >> 14 turns the scaled sine times the force into one sixteenth of the
                    // force along direction wind[1] * 4 degrees.
                    GameCanvas.velX += sinDeg(wind[1] << 2) * windForce >> 14;
                    GameCanvas.velY -= cosDeg(wind[1] << 2) * windForce >> 14;
                    if (angleDelta != 0) {
                        // Rotates the velocity by a small angle proportional to shotCurve,
                        // bending the flight sideways.
                        int curvedX = (GameCanvas.velX - (3 * shotCurve * GameCanvas.velY >> 13));
                        int curvedY = (GameCanvas.velY + (3 * shotCurve * GameCanvas.velX >> 13));
                        GameCanvas.velX = curvedX;
                        GameCanvas.velY = curvedY;
                    }
                    int heightAboveGround = (altitude >> 1) - groundHeight;
                    // Near the goal and below height 64, the offset to the goal is taken from the
                    // velocity and 0 to 7 units come off vertical speed.
                    if (goalDistanceSq < 5 && heightAboveGround < 64) {
                        GameCanvas.velX -= goalX - posX << 8;
                        GameCanvas.velY -= goalY - posY << 8;
                        GameCanvas.velZ -= (GameCanvas.velX + GameCanvas.velY & 0x7) << 8;
                    } else if (hitType == 5 && heightAboveGround < 128) {
                        // Java remainders keep the sign, so this matches only when the velocity
                        // sum is positive; the same sum then picks a new direction from 0 to 359
                        // degrees.
                        if ((GameCanvas.velX + GameCanvas.velY) % 40 == 16) {
                            // Half the speed in whole units; the following >> 2 scales it back to
                            // 8-bit fixed point along the new angle.
                            int speed = (isqrt((GameCanvas.velX >> 8) * (GameCanvas.velX >> 8) + (GameCanvas.velY >> 8) * (GameCanvas.velY >> 8)) >> 1);
                            int angle = (GameCanvas.velX + GameCanvas.velY) % 360;
                            GameCanvas.velX = speed * cosDeg(angle) >> 2;
                            GameCanvas.velY = speed * sinDeg(angle) >> 2;
                            GameCanvas.velZ -= 8 + (GameCanvas.velX + GameCanvas.velY & 0xf) << 8;
                            statistics[29]++;
                        } else if (heightAboveGround > 32) {
                            // Above height 32 in region 5, speed drops to 240/256 plus a jitter of
                            // (velX % 9 - 4) whole units.
                            GameCanvas.velX = (GameCanvas.velX * 240 >> 8) + (GameCanvas.velX % 9 - 4 << 8);
                            GameCanvas.velY = (GameCanvas.velY * 240 >> 8) + (GameCanvas.velY % 9 - 4 << 8);
                            GameCanvas.velZ -= (GameCanvas.velX + GameCanvas.velY & 0x1) << 8;
                        }
                    } else if (hitType == 9 && heightAboveGround < 32) {
                        // Low over region 9 the jitter is larger, from the remainder mod 33 minus
                        // 16.
                        GameCanvas.velX = (GameCanvas.velX * 240 >> 8) + (GameCanvas.velX % 33 - 16 << 8);
                        GameCanvas.velY = (GameCanvas.velY * 240 >> 8) + (GameCanvas.velY % 33 - 16 << 8);
                        GameCanvas.velZ -= (GameCanvas.velX + GameCanvas.velY & 0x3) << 8;
                    }
                }
                if (hitType != 3) {
                    prevX = posX;
                    prevY = posY;
                }
            }
        }
        // A stop on ordinary ground sets liePercent for the next shot; a stop from region 3 or -2
        // leaves it unchanged.
        if (!moving
            && (hitType != -2 && hitType != 3)) {
            // Blend is clamped to 0..256; a hard landing, with a large negative starting vertical
            // speed, raises it.
            int blend
                = (GameCanvas.velX + GameCanvas.velY) % 257 - (initialVelZ >> 8 << 1);
            if (blend < 0) {
                blend = 0;
            } else if (blend > 256) {
                blend = 256;
            }
            // Interpolates between row bytes [1] and [2]: with 60 and 100 and blend 128, liePercent
            // becomes 80.
            int newLiePercent = (decayTable[cellType * 5 + 1]
                + ((decayTable[cellType * 5 + 2]
                - decayTable[cellType * 5 + 1]) * blend >> 8));
            // Rain scales liePercent to 224/256 unless it is exactly 100.
            if (rainCounter > 0 && newLiePercent != 100) {
                newLiePercent = newLiePercent * 224 >> 8;
            }
            liePercent = newLiePercent;
        }
        // Updated after the liePercent lookup, so that lookup used the region from the previous call.
        cellType = hitType;
        // Remaining bounces keep the ball moving even after a stop, except in regions 3 and -2.
        if (bounceCount != 0 && hitType != 3 && hitType != -2) {
            moving = true;
        }
        return moving;
    }

    /**
     * Returns about 2.5 times the Euclidean length: (3, 4) gives 5 * 5 >> 1 = 12. Outside ±2048
     * the coordinates are divided by 8 before squaring to keep the products inside int range, then
     * multiplied by 20; (4000, 0) gives 2500 << 2 = 10000.
     */
    private static int distanceApprox(int x, int y) {
        return ((x < 2048 && x > -2048 && y < 2048 && y > -2048)
            ? 5 * isqrt(x * x + y * y) >> 1
            : 5 * isqrt((x >> 3) * (x >> 3) + (y >> 3) * (y >> 3)) << 2);
    }

    /**
     * Acts only when bit 0x2 of settingFlags is set; a positive duration starts vibration at
     * strength 50 for that many milliseconds, and zero or less stops it.
     */
    private void vibrate(int duration) {
        if ((settingFlags & 0x2) != 0) {
            if (duration > 0) {
                DeviceControl.startVibra(50, duration);
                vibrationEndTime = System.currentTimeMillis() + duration;
                return;
            }
            DeviceControl.stopVibra();
            vibrationEndTime = 0L;
        }
    }

    /**
     * Runs only when bit 0x1 of settingFlags is set and index differs from the last request. A
     * negative index plays nothing but is still recorded.
     */
    public final void playSound(int index, int unusedParam, int loops) {
        if ((settingFlags & 0x1) > 0 && lastSoundIndex != index) {
            int priority = 0;
            play:
            if (index >= 0) {
                for (int slot = 0; slot < sounds.length; slot++) {
                    // State 0: still playing
                    if (sounds[slot] != null && sounds[slot].getState() == Sound.SOUND_PLAYING) {
                        // The request is abandoned only while activeSoundPriority exceeds the
                        // request's priority of 0; otherwise every playing sound is stopped first.
                        if (priority < activeSoundPriority) break play;
                        sounds[slot].stop();
                    }
                }

                // loadSound returns the slot holding the sound, or -1, in which case nothing
                // plays.
                int slot = loadSound(index);
                if (slot != -1) {
                    sounds[slot].play(loops);
                    activeSoundPriority = priority;
                }
            }
            // Recorded even when playback was abandoned or failed, so the same index is ignored
            // until stopSound.
            lastSoundIndex = index;
        }
    }

    /**
     * Stops every slot holding this sound index and clears lastSoundIndex so the next playSound of it
     * is not ignored.
     */
    public final void stopSound(int index) {
        for (int slot = 0; slot < sounds.length; slot++) {
            if (sounds[slot] != null && soundIds[slot] == index) {
                sounds[slot].stop();
            }
        }
        currentSoundId = -1;
        lastSoundIndex = -1;
    }

    // Replaces the placeholder "%number%" in the text
    private static String replacePlaceholder(int number, String text, String replacement) {
        // When any % is present the tag for number must exist, since indexOf would return -1 and
        // substring would throw.
        if (text.indexOf("%") == -1) return text;

        // One-digit numbers give tags like %7% of length 3, two-digit ones like %12% of length 4.
        int tagLength = number < 10 ? 3 : 4;
        int i = text.indexOf(new StringBuffer("%").append(number).append("%").toString());
        // For "Hole %4% done" with replacement "x", i is 5 and the result is "Hole x" plus "
        // done".
        String result = new StringBuffer(text.substring(0, i)).append(replacement).toString();
        if (i != text.length() - tagLength) result = new StringBuffer(result).append(text.substring(i + tagLength)).toString();

        return result;
    }

    /**
     * tag is the text to search and text the replacement for its %4% placeholder.
     */
    private static String replaceTag(String text, String replacement) { return replacePlaceholder(4, text, replacement); }

    /**
     * Empty overrides, so pointer input has no effect on this canvas.
     */
    public void pointerPressed(int x, int y) {}
    public void pointerReleased(int x, int y) {}
    public void pointerDragged(int x, int y) {}

    // Integer square root by Newton's method; non-positive values are returned unchanged
    private static int isqrt(int value) {
        if (value > 0) {
            int rootGuess;
            int newGuess = value;
            do {
                rootGuess = newGuess;
                // Newton step: for 10 the guesses run 10, 5, 3, 3, so the floor root 3 is
                // returned.
                newGuess = rootGuess + value / rootGuess >> 1;
            } while (newGuess < rootGuess && newGuess > 0);
            return rootGuess;
        } else return value;
    }

    // Fixed-point arctangent approximation for the vector (opposite, adjacent)
    private static int atan2Approx(int opposite, int adjacent) {
        if (adjacent == 0 && opposite == 0) return 0;
        // Scales the vector until its larger component lies between 2048 and 4096, keeping
        // precision while the squares stay inside int range.
        while (opposite < 2048 && adjacent < 2048 && opposite > -2048 && adjacent > -2048) {
            opposite <<= 1;
            adjacent <<= 1;
        }
        while (opposite > 4096 || adjacent > 4096 || opposite < -4096 || adjacent < -4096) {
            opposite >>= 1;
            adjacent >>= 1;
        }
        int absOpposite = opposite > 0? opposite : -opposite;
        int absAdjacent = adjacent > 0? adjacent : -adjacent;
        // Uses the ratio of the smaller component to the hypotenuse, scaled by 1024, and the
        // offsets 0, 1440 and 2880 place the result in its quadrant.
        int result = absAdjacent > absOpposite? 0 : -1440;
        int quotient = (absAdjacent > absOpposite? opposite : adjacent) << 10;
        quotient /= isqrt(opposite * opposite + adjacent * adjacent);
        if (absAdjacent > absOpposite){
            if (adjacent > 0) result += 2880;
            else quotient = -quotient;
        } else {
            if (opposite > 0) result += 2880;
            else quotient = -quotient;
        }
        // Evaluates an odd polynomial in the ratio, with each product shifted by 20 to stay in
        // range, then divides to reach the output scale.
        return result + (absAdjacent > absOpposite? -1 : 1) * ((quotient * (1024 + (quotient * quotient * (171 + (quotient * quotient * (77 + quotient * quotient * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
    }

    // Sine of an angle in degrees, scaled by 1024
    private static int sinDeg(int angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // Symmetry identities bring any angle into -45..45 degrees, where the short series is
        // accurate.
        if (angle > 135) return sinDeg(180 - angle);
        if (angle > 45) return cosDeg(angle - 90);
        if (angle < -135) return -sinDeg(angle + 180);
        if (angle < -45) return -cosDeg(angle + 90);
        angle *= 143;
        angle >>= 3; // Degrees to radians scaled by 1024
        // Taylor series: x - x^3/6 + x^5/120
        int result = 0;
        result += angle;
        // x squared over 2, kept at the 1024 scale by the >> 11.
        int angleSquared = angle * angle >> 11;
        // x cubed over 6 at the 1024 scale.
        int cubeTerm = (angleSquared * angle) / 3 >> 10;
        result -= cubeTerm;
        // Adds x^5/120 as the cube term times x squared over 20; sinDeg(30) gives 536 - 24 + 0 =
        // 512, exactly half of 1024.
        result += ((cubeTerm * angle >> 12) * angle / 5) >> 10;
        return result;
    }

    // Cosine of an angle in degrees, scaled by 1024
    private static int cosDeg(int angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // Reduced to -45..45 as in sinDeg; cosDeg(60) becomes sinDeg(30) = 512.
        if (angle > 135) return -cosDeg(180 - angle);
        if (angle > 45) return sinDeg(90 - angle);
        if (angle < -135) return -cosDeg(angle + 180);
        if (angle < -45) return sinDeg(angle + 90);
        angle *= 143;
        angle >>= 3; // Degrees to radians scaled by 1024

        // Taylor series: 1 - x^2/2 + x^4/24
        int result = 0;
        result += 1024;
        int angleSquared = angle * angle >> 11;
        result -= angleSquared;
        // Adds x^4/24 as x squared over 2, times x over 3, times x over 4096.
        result += ((angleSquared * angle / 3 >> 10) * angle) >> 12;
        return result;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back negative.
     */
    public static final int abs(int absValue) { return absValue < 0? -absValue : absValue; }
    public static final int min(int minVal0, int minVal1) { return minVal0 < minVal1? minVal0 : minVal1; }
    private static int max(int maxVal0, int maxVal1) { return maxVal0 > maxVal1? maxVal0 : maxVal1; }

    // Draws text; the ligature characters 0x9C and 0x8C are drawn as two overlapping glyphs
    public final void drawChars(Graphics g, String aString, char[] aCharArray, int offset, int length, int xPos, int yPos, int anchor, int forcedCharWidth) {
        if (yPos >= -32 && yPos <= 160) { // Skip text that is far off-screen
            if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0) { // VCENTER or BOTTOM anchor
                if ((anchor & Graphics.VCENTER) != 0) {
                    // TOP is drawn in place of VCENTER or BOTTOM, so y is raised by 5 or 12 pixels
                    // to approximate the original anchor.
                    yPos -= 5;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    yPos -= 12;
                }
                anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM); // Replace the vertical anchor...
                anchor |= Graphics.TOP; // ...with TOP
            }
            g.setColor(fontColors[currentFont]);
            // Every text path draws two pixels lower than the requested y.
            yPos += 2;
            // -1 selects proportional widths from the font; any other value draws each character
            // that many pixels apart.
            if (forcedCharWidth == -1) {
                if (aString != null) {
                    int lowerCaseIndex = aString.indexOf('\u009c');
                    int upperCaseIndex = aString.indexOf('\u008c');
                    int start = 0;
                    int nextX;
                    if (lowerCaseIndex != -1 || upperCaseIndex != -1) {
                        // Only the ligature that occurs first is kept, so each loop pass draws up
                        // to the next one.
                        if (lowerCaseIndex > -1 && (lowerCaseIndex < upperCaseIndex || upperCaseIndex == -1)) {
                            upperCaseIndex = -1;
                        } else {
                            lowerCaseIndex = -1;
                        }
                        if ((anchor & Graphics.BOTTOM) != 0) {
                            yPos -= rowHeight;
                        }
                        // The pieces are drawn with TOP|LEFT, so HCENTER or RIGHT are
                        // applied here by shifting x by all or half of the text width.
                        switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
                            case Graphics.HCENTER:
                                xPos -= stringWidth(currentFont, aString) >> 1;
                                break;
                            case Graphics.RIGHT:
                                xPos -= stringWidth(currentFont, aString);
                        }

                        do {
                            if (lowerCaseIndex != -1) {
                                g.drawString(aString.substring(start, lowerCaseIndex), xPos, yPos, Graphics.TOP | Graphics.LEFT);
                                nextX = xPos + stringWidth(currentFont, aString.substring(start, lowerCaseIndex));
                                // The second letter overlaps the first by 2 pixels for the
                                // lower-case pair and by 1 for the upper-case pair, matching
                                // charWidth.
                                g.drawString("c", nextX, yPos, Graphics.TOP | Graphics.LEFT);
                                nextX += charWidth(currentFont, 'c') - 2;
                                g.drawString("e", nextX, yPos, Graphics.TOP | Graphics.LEFT);
                                xPos = nextX + charWidth(currentFont, 'e');
                                start = lowerCaseIndex + 1;
                            } else {
                                g.drawString(aString.substring(start, upperCaseIndex), xPos, yPos, Graphics.TOP | Graphics.LEFT);
                                nextX = xPos + stringWidth(currentFont, aString.substring(start, upperCaseIndex));
                                g.drawString("C", nextX, yPos, Graphics.TOP | Graphics.LEFT);
                                nextX += charWidth(currentFont, 'C') - 1;
                                g.drawString("E", nextX, yPos, Graphics.TOP | Graphics.LEFT);
                                xPos = nextX + charWidth(currentFont, 'E');
                                start = upperCaseIndex + 1;
                            }
                            lowerCaseIndex = aString.indexOf('\u009c', start);
                            upperCaseIndex = aString.indexOf('\u008c', start);
                            if (lowerCaseIndex > -1 && (lowerCaseIndex < upperCaseIndex || upperCaseIndex == -1)) {
                                upperCaseIndex = -1;
                            } else {
                                lowerCaseIndex = -1;
                            }
                        } while (lowerCaseIndex != -1 || upperCaseIndex != -1);
                        // Draws the text after the last ligature, or nothing when the string ends
                        // with one.
                        g.drawString(aString.substring(start, aString.length()), xPos, yPos, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Without ligatures the whole string goes to a single drawString call with
                        // the adjusted anchor.
                        g.drawString(aString, xPos, yPos, anchor);
                    }
                } else {
                    // Character arrays are drawn one glyph at a time, advancing x by charWidth,
                    // with ligatures expanded the same way.
                    for (int i = offset; i < offset + length; ++i) {
                        if (aCharArray[i] == '\u009c') {
                            g.drawChar('c', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'c') - 2;
                            g.drawChar('e', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'e');
                        } else if (aCharArray[i] == '\u008c') {
                            g.drawChar('C', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'C') - 1;
                            g.drawChar('E', xPos, yPos, anchor);
                            xPos += charWidth(currentFont, 'E');
                        } else {
                            g.drawChar(aCharArray[i], xPos, yPos, anchor);
                            xPos += charWidth(currentFont, aCharArray[i]);
                        }
                    }
                }
            } else {
                // Fixed-width characters
                int totalWidth;
                // For HCENTER or RIGHT, x moves back by half or all of length * forcedCharWidth.
                if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                    totalWidth = length * forcedCharWidth;
                    if ((anchor & Graphics.HCENTER) != 0) xPos -= totalWidth >> 1;
                    else if ((anchor & Graphics.RIGHT) != 0) xPos -= totalWidth;
                }
                for (int i = 0; i < length; ++i) {
                    // Reads from the string when given, otherwise from the array, starting at
                    // offset.
                    g.drawChar(aString != null? aString.charAt(offset + i) : aCharArray[offset + i], xPos, yPos, Graphics.TOP | Graphics.LEFT);
                    xPos += forcedCharWidth;
                }
            }
        }
    }

    /**
     * A ligature's width is the second letter minus the overlap used by drawChars plus the first
     * letter: with 'c' and 'e' both 5 pixels wide, 0x9C measures 8.
     */
    public static int charWidth(int index, char aChar) {
        int width = 0;
        if (aChar == '\u009c') {
            width += fonts[index].charWidth('e') - 2;
            aChar = 'c';
        } else if (aChar == '\u008c') {
            width += fonts[index].charWidth('E') - 1;
            aChar = 'C';
        }
        return width + fonts[index].charWidth(aChar);
    }
}
