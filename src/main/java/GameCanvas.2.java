/*
 * Serves as a MIDP full-screen canvas base that caches decoded images, draws sprite-sheet frames
 * with rotation and mirroring, and stores and edits length-prefixed text records. loadImage
 * decodes a resource into one of 128 slots, filling imageSizes, frameData and images. The draw
 * methods then read those arrays through getFrameProperty to anchor and offset a frame before
 * drawImageRegion draws it. Text records share one byte layout between loadIdsFile, encodeString,
 * getString and replaceText. Fonts, currentFont and textTable are static and shared by every
 * instance. A slot must be loaded before it is drawn, and loadIdsFile must run before getString or
 * getTextData.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {

	private static long startTime;

	private byte[][] dataBuffers = new byte[2][];

	private static byte[][] sharedData;

	private static byte[] sharedBytes;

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
	 * Built on first use by drawImageRegion; indexes 0-3 are rotations and 4-7 add the
	 * DirectGraphics horizontal flip to the same rotations.
	 */
	private static short[] transforms;

	private static Font[] fonts = new Font[2];

	/**
	 * A value of -1 marks a slot that holds a system font rather than one loaded from a resource.
	 */
	private static int[] fontResources = new int[2];

	private static short[][] bitmapFonts = new short[2][];

	/**
	 * Stays -1 until setFont is first called.
	 */
	private static int currentFont = -1;

	/**
	 * One encoded record per text id from loadIdsFile; an entry is null where the file stored an
	 * empty record.
	 */
	private static byte[][] textTable;

	private static long lastTime;

	private Sound[] sounds = new Sound[3];

	public GameMidlet midlet;

	public static int counter;

	public static byte selection = -1;

	public static int status;

	private static boolean active;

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
		if ((data = loadResource(resourceId)) != null) {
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
				byte[] palette = loadResource(paletteId);
				// Mode 1 is one byte per pixel with no further packing.
				if ((flags & 3) == 1) {
					images[slot] = new Image[1];
					byte[] pixels = new byte[data.length - offset];
					System.arraycopy(data, offset, pixels, 0, pixels.length);
					images[slot][0] = createIndexedImage(imageSizes[slot << 1], imageSizes[(slot << 1) + 1], 8, palette, pixels, true);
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
								images[slot][frame] = createIndexedImage(frameWidth, frameHeight, 8, palette, framePixels, false);
							}
						}
					} else {
						images[slot] = new Image[1];
						images[slot][0] = createIndexedImage(width, height, 8, palette, pixels, false);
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
		// Bits 1 and 8 are the MIDP horizontal-centre and right anchors; 2 and 0x20 are
		// vertical-centre and bottom.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 0x20) != 0) {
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
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 0x20) != 0) {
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
		int count = 0;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (transforms == null) {
			transforms = new short[]{0, 270, 180, 90, 8192, 8462, 8372, 8282};
		}
		short manipulation = transforms[transform];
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
			// Anchor 20 is the MIDP top-left anchor.
			directGraphics.drawImage(images[image][0], x - getFrameProperty(image, frame, transform, 8), y - getFrameProperty(image, frame, transform, 9), 20, manipulation);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
		directGraphics.drawImage(images[image][frame], x, y, 20, manipulation);
	}

	public final void loadIdsFile(int file)
	{
		textTable = null;
		byte[] data;
		// The file begins with a record count. Each record starts with a flags byte, and a zero
		// byte stands for an empty record one byte long.
		if ((data = readFile(getFileName(file), -1)) != null) {
			short count;
			textTable = new byte[count = readShort(data, 0)][];
			int offset = 2;
			for (int index = 0; index < count; index++) {
				byte flags;
				if ((flags = data[offset]) != 0) {
					short indexCount = (flags & 4) != 0 ? readShort(data, offset + 3) : (short) 0;
					int charSize = flags & 3;
					short length = readShort(data, offset + 1);
					// The record is a three-byte header, then length characters of charSize bytes
					// each. When bit 4 of the flags is set, a two-byte index count and one or two
					// bytes per index follow. Flags 1 with length 5 and no indices takes 8 bytes.
					int size = 3 + length * charSize + (indexCount != 0 ? 2 + indexCount * (length > 255 ? 2 : 1) : 0);
					textTable[index] = new byte[size];
					System.arraycopy(data, offset, textTable[index], 0, size);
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

	public byte[] getTextData(int index)
	{
		return textTable[index];
	}

	/**
	 * Returns null for an empty record. Any index list after the characters is ignored.
	 */
	public final String getString(int index)
	{
		byte[] data;
		if ((data = getTextData(index)) != null) {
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
		int textOffset = (indexCount = (data[0] & 4) != 0 ? readShort(data, 3) : (short) 0) != 0 ? 5 : 3;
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
		int insertOffset = (insertIndexCount = (insert[0] & 4) != 0 ? readShort(insert, 3) : (short) 0) != 0 ? 5 : 3;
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
			if (fonts[k] != null && fonts[k].getFace() == 64 && fonts[k].getStyle() == 0 && fonts[k].getSize() == 8
					&& fontResources[k] == -1) {
				return k;
			}
		}
		for (int k = 0; k < 2; k++) {
			if (fonts[k] == null && bitmapFonts[k] == null) {
				fonts[k] = Font.getFont(64, 0, 8);
				fontResources[k] = -1;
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
		if ((anchor & 2) != 0) {
			y -= lineHeight * count >> 1;
		}
		if ((anchor & 0x20) != 0) {
			y -= lineHeight * count;
		}
		// The horizontal anchor bits are kept and top is forced, so each line is drawn downward
		// from its own y.
		int lineAnchor = anchor & 0xd | 0x10;
		for (int k = 0; k < count; k++) {
			drawString(graphics, lines[k], x, y + lineHeight * k, lineAnchor, -1);
		}
	}
}
