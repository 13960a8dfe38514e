/*
 * Draws text with a bitmap font and serves localized strings from paged resources, all through
 * static state. A font is an Object[] of seven entries (image, header bytes, sorted character
 * keys, 256-entry character index, glyph offsets, glyph data, variant). decodeFont or
 * createSnapshot builds it, and restoreState makes it current by copying its arrays into the
 * static fields that measureRange, computeLineBreaks, drawGlyphs and drawLines read. Text needs
 * setMidlet before parseHeader, which builds the page tables; loadPage fills shared slots from
 * resources, and getText returns ByteString views into them. setLocale rereads locale-dependent
 * pages and the charmap, and remapHighChars re-indexes codes 128 to 255 of the current font
 * through that charmap; setGraphics must be called before any drawing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static methods for loading localized text pages and character maps, and
 * for measuring, wrapping and drawing text with bitmap fonts.
 */
public final class ByteStream {
	/**
	 * The current font array, as returned by getState; when it is non-null, loadCharmap re-indexes
	 * the font's high characters at once.
	 */
	private static Object state;
	private static Object sourceImage;
	/**
	 * When not -1, drawGlyphs still advances the pen but skips drawRegion; createSnapshot always
	 * sets -1.
	 */
	private static int variant;

	/**
	 * Font header: [2] glyph height, [3] ascent, [4] added to the line pitch, [5] extra advance
	 * for absent glyphs, [6] advance added to every glyph, [7] drawRegion transform, [8] pen
	 * direction, [9] line direction, [10] the charset id the high characters were last indexed
	 * for.
	 */
	private static byte[] headerBytes;
	/**
	 * charKeys is sorted by unsigned value; charIndex maps codes 0 to 255 to positions in
	 * charKeys; charValues holds each position's glyph offset plus a trailing -1 that lookups of
	 * absent keys land on.
	 */
	private static short[] charIndex, charKeys, charValues;
	/**
	 * Per glyph: an advance byte, a part count, then six bytes per part (source x, source y,
	 * signed x offset, signed y offset, width, height).
	 */
	private static byte[] glyphData;
	/**
	 * The 128 character codes for bytes 128 to 255 of the current charset, read by loadCharmap;
	 * must stay sorted for encodeExtended.
	 */
	private static short[] extendedCharMap;
	/**
	 * Scratch array that computeLineBreaks reuses and grows when the caller passes no array.
	 */
	private static short[] breakBuffer;
	
	private static byte loadMode;
	/**
	 * Indexed by real slot; several virtual pages can share a slot, and loadedPage records which
	 * one the slot currently holds.
	 */
	private static byte[][] textPages;
	private static short[][] pageOffsets;
	/**
	 * pageIndex maps a virtual page to its slot; pageFlags keeps the top two bits of the page
	 * table byte, where 0x40 marks a page that is read from locale 0 whatever the current locale.
	 */
	private static byte[] pageIndex, pageFlags;
	private static short[][] pageSizes;
	/**
	 * Per virtual page the string count; per slot the largest text size and the largest offset
	 * count of any page sharing it, so one allocation fits every page of that slot.
	 */
	private static short[] pageCounts, maxSizes, pageCapacity;
	private static byte[] loadedPage;
	/**
	 * charsetIds gives each locale's charset; a set bit i in charsetMask means charset i has a
	 * 256-byte block in the charmap resource.
	 */
	private static byte[] charsetIds;
	private static int charsetMask;
	
	private static String[] localeNames;
	private static byte[] localeSets;
	private static byte localeIndex = 0;

    private static int[] drawPos = new int[2];
    /**
     * Candidate offsets for one glyph part, picked by the two axis indexes computed in drawGlyphs.
     */
    private static int[] glyphOffsets = new int[4];
	
	private static byte[] readBuffer = new byte[2];
	private static Graphics graphics;
	/**
	 * Set by setLocale so that loadPage rereads pages already held in their slot.
	 */
	private static boolean reloading = false;
	static MIDlet midlet;
	
	/**
	 * Builds a font array in the seven-entry order that restoreState reads. Bytes 1 to 7 of src
	 * become the header, and big-endian counts at offsets 8 and 10 precede the keys, their glyph
	 * offsets and the glyph blocks. Entry 10 is set to 1, so restoreState re-indexes the high half
	 * whenever the locale's charset is above 1.
	 */
	public static Object decodeFont(Image sourceRef, byte[] src) {
		int offset = 8, i;
		byte[] magic = new byte[11];
		System.arraycopy(src, 1, magic, 0, 7);
		magic[7] = 0;
		magic[8] = magic[0];
		magic[9] = magic[1];
		short mappingCount = readShort(src, offset);
		offset += 2;
		short maxIndex = readShort(src, offset);
		offset += 2;
		
		short[] mapping = new short[mappingCount];
		for (i = 0; i < mappingCount; i++) {
			mapping[i] = readShort(src, offset);
			offset += 2;
		}
		
		// The extra -1 entry is what binarySearch's not-found result (mappingCount) indexes, so an
		// absent key yields no glyph.
		short[] sizes = new short[mappingCount+1];
		for (i = 0; i < mappingCount; i++) {
			sizes[i] = readShort(src, offset);
			offset += 2;
		}
		sizes[mappingCount] = -1;

		// Two bytes (advance and part count) per glyph plus six per part, with maxIndex taken as
		// the total part count.
		byte[] blocks = new byte[(mappingCount << 1) + maxIndex*6];
		System.arraycopy(src, offset, blocks, 0, blocks.length);
		
		short[] charMap = new short[256];
		for (i = 0; i < 128; i++) {
			// Only codes 0 to 127 are indexed here; the upper half stays 0 until remapHighChars
			// fills it. An absent code gets mappingCount, e.g. with 90 keys a code not among them
			// maps to 90 and so to the -1 sentinel.
			charMap[i] = (short)binarySearch(mapping, i, 0, mappingCount-1);
		}
	
		// header, character keys, low character index, glyph offsets, glyph data
		Object[] SRC = new Object[] { magic, mapping, charMap, sizes, blocks };
		magic[10] = 1;

		// Two more slots hold the image in front and the variant at the end.
		Object[] OBJ = new Object[SRC.length + 2];
		int idx = 0;
		OBJ[idx++] = sourceRef;
		for (i = 0; i < SRC.length; i++) {
			OBJ[idx++] = SRC[i];
		}
		OBJ[idx++] = new Integer(-1);
		return OBJ;
	}

	/**
	 * Packs the current font arrays with a new image into a fresh seven-entry array and makes it
	 * current. The arrays are shared with the previous state, not copied, and variant is -1, so
	 * the result draws.
	 */
	public static Object createSnapshot(Image source) {
		Object SRC[] = null;
		state = sourceImage = null;
		sourceImage = source;
		variant = -1;
		SRC = new Object[] { sourceImage, headerBytes, charKeys, charIndex, charValues, glyphData, new Integer(variant) };
		return (state = SRC);
	}

	/**
	 * Clears every font field first, so a null argument leaves no font active. Otherwise it adopts
	 * the arrays by reference, so a later remapHighChars writes into this state's own character
	 * index.
	 */
	public static void restoreState(Object state) {
		ByteStream.state = headerBytes = null;
		sourceImage = null;
		charKeys = charIndex = charValues = null;
		glyphData = null;
		if (state != null) {
			headerBytes = (byte[])((Object[])state)[1];
			sourceImage = ((Object[])state)[0];
			variant = ((Integer)((Object[])state)[6]).intValue();
			charKeys = (short[]) ((Object[])state)[2];
			charIndex = (short[]) ((Object[])state)[3];
			charValues = (short[]) ((Object[])state)[4];
			glyphData = (byte[]) ((Object[])state)[5];
			// Re-index the high half only when the font was last indexed for another charset and
			// the locale's charset has a charmap (above 1).
			if (charsetIds != null && headerBytes[10] != charsetIds[localeIndex] && charsetIds[localeIndex] > 1) {
				remapHighChars();
			}
		}
		ByteStream.state = state;
	}

	public static Object getState() {
		return state;
	}

	/**
	 * Folds each of header bytes 0 and 1 into one direction value by OR-ing its two nibbles, e.g.
	 * 0x10 gives 1 and 0x40 gives 4. It also clears the drawRegion transform.
	 */
	public static void mirrorAlignment(int alignment) {
		headerBytes[8] = (byte)((headerBytes[0] & 0xF) | ((headerBytes[0] & 0xFF) >> 4));
		headerBytes[9] = (byte)((headerBytes[1] & 0xF) | ((headerBytes[1] & 0xFF) >> 4));
		headerBytes[7] = 0;
	}

	public static int getHeight() {
		return headerBytes[2];
	}
	
	/**
	 * Ascent and byte 4 are read unsigned and byte 2 signed; the sum is the line pitch.
	 */
	public static int getTotalHeight() {
		return (headerBytes[3] & 0xFF) + (headerBytes[4] & 0xFF) + headerBytes[2];
	}
	
    public static void drawText(ByteString text, int x, int y, int flags) {
        drawGlyphs(text, 0, text.length, x, y, flags);
    }

    /**
     * Direction 1 moves right, 4 left, 2 down and 8 up; any other value leaves the position
     * unchanged.
     */
    private static void moveDrawPosition(int[] delta, int by) {
        if (headerBytes[8] == 1) {
            delta[0] += by;
        } else if (headerBytes[8] == 4) {
            delta[0] -= by;
        } else if (headerBytes[8] == 2) {
            delta[1] += by;
        } else if (headerBytes[8] == 8) {
            delta[1] -= by;
        }
    }
    
	/**
	 * Draws the range glyph by glyph from a pen position that moveDrawPosition advances along
	 * header byte 8. Anchor bits shift the start first: 8 right-aligns and 1 centres on the
	 * measured width, while 0x40 lifts the start by the ascent and 0x20 by the full line height.
	 * Each part's position comes from glyphOffsets, with one index per screen axis.
	 */
	public static void drawGlyphs(ByteString text, int offset, int length, int x, int y, int alignment) {
		int drawnGlyphW = 0, drawnGlyphH = 0;
        int ascent, totalHeight, advance;
		boolean hidden;
		byte align, align2, glyphAlignX, glyphAlignY;
		
		ascent = headerBytes[3] & 0xFF;
		
		totalHeight = getTotalHeight();
		align = headerBytes[8];
		align2 = headerBytes[9];
		hidden = variant != -1;
		
		
		// Example: a width of 40 with bit 1 gives -20, moving the start back by half the text
		// along the pen direction.
		if ((alignment & 8) != 0)
			drawnGlyphW = -measureRange(text, offset, length);
		else if ((alignment & 1) != 0)
			drawnGlyphW = -(measureRange(text, offset, length) >> 1);
		
				
		if ((alignment & 0x40) != 0)
			drawnGlyphH = -ascent;
		else if ((alignment & 0x20) != 0)
			drawnGlyphH = -totalHeight;

		// The width shift follows the pen direction and the height shift the perpendicular axis,
		// so for direction 2 the width moves y and the height moves x.
		if (align == 1) {
			x += drawnGlyphW;
			y += drawnGlyphH;
		} else if (align == 4) {
			x -= drawnGlyphW;
			y -= drawnGlyphH;
		} else if (align == 2) {
			x -= drawnGlyphH;
			y += drawnGlyphW;
		} else if (align == 8) {
			x -= drawnGlyphH;
			y -= drawnGlyphW;
		}

        drawPos[0] = x;
        drawPos[1] = y;

		int i, charCode, codePage, srcXOff, srcYOff, count;
		int w, h;
		byte pxOff, pyOff;

		short glyph, pageOff;

		codePage = text.mode & 0x7F;
		// Each index picks from glyphOffsets: on the pen axis 0 or 2 by the sign of the direction,
		// on the other axis from header byte 9. Example: pen direction 1 with line direction 2
		// gives x index 0 (pxOff) and y index 3 (ascent - pyOff - h).
		glyphAlignX = (byte)((align & 0x5) != 0? (align & 0x4) >> 1 : ((align2 & 1) << 1) + ((~align2 & 2) >> 1));
		glyphAlignY = (byte)((align & 0xA) != 0? (align & 0x8) >> 2 : (align2 & 2) + (~align2 & 1));

		for (i = offset; i < offset + length; i++) {
			// soft hyphens are only drawn at the end of the range
			if ((charCode = text.charAt(i)) == 173 && i != offset + length - 1) {
				continue;
			}
			// A code with no glyph gets header bytes 5 plus 6 as its advance.
			advance = getAdvance(glyph = findGlyph((short)charCode, codePage)); 
			if (glyph == -1) {
				// An absent non-space glyph is drawn as a green box with a red cross, and the
				// previous colour is restored afterwards.
				if (charCode != 32) {
					int color = graphics.getColor();
					graphics.setColor(0, 255, 0);
					graphics.fillRect(drawPos[0], drawPos[1], advance, totalHeight);
					graphics.setColor(255, 0, 0);
					graphics.drawLine(drawPos[0], drawPos[1], drawPos[0] + advance, drawPos[1] + totalHeight);
					graphics.drawLine(drawPos[0], drawPos[1] + totalHeight, drawPos[0] + advance, drawPos[1]);
					graphics.setColor(color);
				}
				moveDrawPosition(drawPos, advance);
				continue;
			}
			// Skip the advance byte; the next byte is the part count.
			pageOff = (short)(glyph + 1);
			count = glyphData[pageOff++] & 0xFF;
			for (int j = 0; j < count; j++) {
				srcXOff = glyphData[pageOff++] & 0xFF;
				srcYOff = glyphData[pageOff++] & 0xFF;
				pxOff = glyphData[pageOff++];
				pyOff = glyphData[pageOff++];
				w = glyphData[pageOff++] & 0xFF;
				h = glyphData[pageOff++] & 0xFF;
				// Entries 0 and 1 offset the part's origin; entries 2 and 3 are the negated
				// offsets of its opposite corner, used when an axis runs backwards.
				glyphOffsets[0] = pxOff;
				glyphOffsets[1] = pyOff - ascent;
				glyphOffsets[2] = -pxOff - w;
				glyphOffsets[3] = ascent - pyOff - h;
				drawnGlyphW = drawPos[0] + glyphOffsets[glyphAlignX];
				drawnGlyphH = drawPos[1] + glyphOffsets[glyphAlignY];
				
				// drawRegion treats anchor 0 as top-left.
				if (!hidden) {
					graphics.drawRegion((Image)sourceImage, srcXOff, srcYOff, w, h, headerBytes[7], drawnGlyphW, drawnGlyphH, 0);
				}
			}
            moveDrawPosition(drawPos, advance);
		}
	}
	
	/**
	 * Draws lines from an array laid out by computeLineBreaks: lines[0] is the line count,
	 * lines[1..count] are the start offsets, then come the text length and the end-of-line code.
	 * It draws entries from to from+count-1, each one line pitch further along header byte 9.
	 */
	public static void drawLines(ByteString text, short[] lines, int from, int count, int x, int y, int alignment) {
		int startPoint = 0, totalHeight, lineInc = 0, lineDec = 0, i;
		short eol, ws = 0;

		totalHeight = getTotalHeight();
		
		// The vertical anchor bits apply to the whole block, so they are consumed here and cleared
		// before drawGlyphs sees them. The subtraction happens before the shift: 3 lines of pitch
		// 12 with glyph height 10 give (36 - 10) >> 1 = 13.
		if ((alignment & 2) != 0) {
			startPoint = lines[0] * totalHeight - headerBytes[2] >> 1;
			alignment &= ~2;
		} else if ((alignment & 0x20) != 0) {
			startPoint = lines[0] * totalHeight - headerBytes[2];
			alignment &= ~0x20;
		}
		alignment |= 0x10;

		// Line direction 1 stacks lines rightward, 4 leftward, 2 downward and any other value
		// upward, with the block offset applied against that direction.
		if (headerBytes[9] == 1) {
			x -= startPoint;
			lineInc = totalHeight;
		} else if (headerBytes[9] == 4) {
			x += startPoint;
			lineInc = -totalHeight;
		} else if (headerBytes[9] == 2) {
			y -= startPoint;
			lineDec = totalHeight;
		} else {
			y += startPoint;
			lineDec = -totalHeight;
		}

		// The end-of-line code sits right after the length sentinel.
		eol = lines[(lines[0] & 0xFFFF) + 2];
		for (i = from; i < from + count; i++) {
			int olast = lines[i] & 0xFFFF;
			int olen = (lines[i + 1] & 0xFFFF) - olast;
			// A trailing end-of-line code or space is not drawn; a soft hyphen is kept, since it
			// ends the range.
			if ((ws = text.charAt((lines[i + 1] & 0xFFFF) - 1)) == eol || ws == 32)
				olen--;
			drawGlyphs(text, olast, olen, x, y, alignment);
			x += lineInc;
			y += lineDec;
		}
	}

	/**
	 * Header byte 6 is added to every advance; an absent glyph adds header byte 5, and a found one
	 * adds its advance byte in glyphData.
	 */
	private static int getAdvance(short glyph) {
		int size = headerBytes[6] & 0xFF;
		return glyph == -1? size + (headerBytes[5] & 0xFF) : size + (glyphData[glyph & 0xFFFF] & 0xFF);
	}
	
	/**
	 * Mode 0 looks codes up in the sorted keys and lands on the -1 sentinel when a code is absent;
	 * other modes use the 256-entry index directly.
	 */
	private static short findGlyph(short code, int mode) {
		if (mode == 0)
			return charValues[binarySearch(charKeys, code, 0, charKeys.length-1)];
		// Codes 128 and up are usable only when the text's charset is the current locale's, since
		// the high half is indexed for that charset alone.
		if (code >= 128 && mode != charsetIds[localeIndex])
			return -1;
		return charValues[charIndex[code] & 0xFFFF];
	}
	
	public static short[] layoutLines(ByteString text, int width) {
		return computeLineBreaks(text, 0, text.length, null, width, (short)'|');
	}
	
	
	/**
	 * Greedy word wrap. lineW is the current line's width, word is the width since the last break
	 * point, and last is the index of the last space or soft hyphen on this line (-1 if none). A
	 * passed array is filled in place and never grown, so it needs room for the line count plus
	 * three entries; otherwise breakBuffer is used and an exact-length copy is returned.
	 */
	public static short[] computeLineBreaks(ByteString text, int offset, int length, short[] lines, int maxW, short eol) {
		boolean allocate = lines == null;
		if (allocate) {
			if (breakBuffer == null) {
				breakBuffer = new short[50];
			}
			lines = breakBuffer;
		}
		int i, lineW = 0, word = 0, last = -1, l = 0, advance, codePage;
		short charCode;

		codePage = text.mode & 0x7F;
		lines[1] = 0;
		l = 2;
		for (i = 0; i < length; i++) {
			charCode = text.charAt(i);

			// Keep spare entries for this break and the two trailing sentinels.
			if (l + 3 >= lines.length && allocate) {
				breakBuffer = new short[lines.length + 50];
				System.arraycopy(lines, 0, breakBuffer, 0, lines.length);
				lines = breakBuffer;
			}
			boolean A = charCode == eol;
			
			// The next line starts after the end-of-line code; the code stays in this line, and
			// drawLines drops it.
			if (A) {
				lines[l++] = (short)(i + 1);
				lineW = 0;
				word = 0;
				last = -1;
				continue;
			}
			advance = getAdvance(findGlyph(charCode, codePage)); 
			lineW += advance;
			word += advance;
			// Example with advance 5 and maxW 20 on "aa bb": at the second b the width is 25, so a
			// break goes after the space (index 3) and the new line starts with width 10.
			if (lineW > maxW) {
				// With no break point on this line, the break goes before the current character,
				// which starts the new line.
				if (last == -1) {
					lines[l++] = (short)i;
					lineW = advance;
					word = 0;
					continue;
				} else {
					// Break after the last space; the characters since then, of width word, open
					// the new line.
					lines[l++] = (short)(last + 1);
					if (charCode == 32 || charCode == 173) {
						last = i;
						lineW = word;
						word = 0;
						continue;
					}
					last = -1;
					lineW = word;
					word = 0;
					continue;
				}
			}
			// Remember the break point; the space's own advance stays in lineW.
			if (charCode == 32 || charCode == 173) {
				last = i;
				word = 0;
				continue;
			}
		}
		// l - 1 counts the start entries from index 1, which is the number of lines.
		lines[0] = (short)((short)l - 1);
		lines[l++] = (short)length;
		lines[l] = eol;
		// Returning a copy leaves breakBuffer free for the next call.
		if (allocate) {
			short[] ret = new short[l+1];
			System.arraycopy(lines, 0, ret, 0, ret.length);
			lines = ret;
		}
		return lines;
	}
	
	public static int measureWidth(ByteString string) {
		return measureRange(string, 0, string.length);
	}
	
	public static int measureRange(ByteString string, int from, int length) {
		int ret = 0;
		int codePage = string.mode & 0x7F;
		for (int i = from; i < from+length; i++)
			// as in drawGlyphs, a soft hyphen takes space only at the end of the range
			if (string.charAt(i) != 173 || i == from + length - 1)
				ret += getAdvance(findGlyph(string.charAt(i), codePage));
		return ret;
	}

	
	

	/**
	 * True only if the page's slot has text and was last filled with this page.
	 */
	private static boolean isPageLoaded(int page) {
		int srcOff = pageIndex[page];
		if (textPages[srcOff] != null && loadedPage[srcOff] == page) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the page's string count, first reading the page into its slot unless it is already
	 * there; setLocale forces a reread through reloading. An IOException while reading leaves the
	 * slot partly filled and loadedPage unchanged.
	 */
	public static int loadPage(int page) {
		if (isPageLoaded(page) && !reloading) {
			return pageCounts[page];
		}
		int i, charcount, offCount;
		InputStream is = null;
		try {
			// Pages flagged 0x40 come from locale 0's resource and use locale 0's sizes.
			offCount = (pageFlags[page] & 0x40) == 0? localeIndex : 0;
			if (loadMode == 0) {
				is = midlet.getClass().getResourceAsStream("/t_" + localeNames[offCount]);
				
				// Mode 0 keeps all pages of a locale in one resource, so earlier pages are
				// skipped: each takes two bytes per offset (count + 1 of them) plus its text
				// bytes. Pages flagged 0x40 are skipped only when reading locale 0's resource.
				for (i = 1; i < page; i++) {
					if ((pageFlags[i] & 0x40) == 0 || offCount == 0) {
						is.skip((long)((pageCounts[i] + 1) << 1) + (pageSizes[offCount][i] & 0xFFFF));
					}
				}
			} else if (loadMode == 1) {
				is = midlet.getClass().getResourceAsStream("/t_" + localeNames[offCount] + page);
			}
			
			charcount = pageCounts[page] + 1;
			int destOff = pageIndex[page];
			
			// Slot arrays are allocated once, at the largest size of any page sharing the slot,
			// and then reused.
			if (pageOffsets[destOff] == null) {
				pageOffsets[destOff] = new short[pageCapacity[destOff]];
			}
			for (i = 0; i < charcount; i++) {
				readBuffer[0] = (byte)is.read();
				readBuffer[1] = (byte)is.read();
				pageOffsets[destOff][i] = readShort(readBuffer, 0);
			}
			if (textPages[destOff] == null) {
				textPages[destOff] = new byte[maxSizes[destOff] & 0xFFFF];
			}
			for (i = 0; i < (pageSizes[offCount][page] & 0xFFFF); i++) {
				textPages[destOff][i] = (byte)is.read();
			}
			// The slot is marked only after a full read.
			loadedPage[pageIndex[page]] = (byte)page;
			is.close();
		} catch (IOException ex) {
		}
		
		return pageCounts[page];
	}

	
	/*
	 * Parses the text resource header: the locale names, the page table and
	 * the first page. Returns the number of locales, or 0 when no MIDlet is
	 * set or the header version is not supported.
	 */
	public static int parseHeader(byte[] source) {
		int i, j; 
		
		int pos = 0;
		if (midlet == null)
			return 0;

		// Only version 1 is accepted; it is followed by the load mode, a 24-bit charset mask, the
		// page 0 string count, and the locale and page counts.
		byte version = source[pos++];
		if (version != 1)
			return 0;
		loadMode = source[pos++];
		i = (source[pos++] & 0xFF) << 16;
		i |= (source[pos++] & 0xFF) << 8;
		i |= source[pos++] & 0xFF;
		charsetMask = i;

		short firstPageSize = readShort(source, pos);
		pos += 2;
		
		byte localeCount = source[pos++];
		int realPages = source[pos++];
		int virtualPages = source[pos++];
		
		// Both page counts are stored minus one.
		realPages++;
		virtualPages++;

		byte[] byt;
		charsetIds = new byte[localeCount];
		localeNames = new String[localeCount];
		localeSets = new byte[localeCount];
		pageCounts = new short[virtualPages];
		pageFlags = new byte[virtualPages];
		pageIndex = new byte[virtualPages];
		pageSizes = new short[localeCount][virtualPages];
		maxSizes = new short[virtualPages];
		pageCapacity = new short[virtualPages];
		loadedPage = new byte[virtualPages];
		
		textPages = new byte[realPages][];
		pageOffsets = new short[realPages][];
		
		pageCounts[0] = firstPageSize;
		short s = (short)(firstPageSize + 1);

		// Each locale entry is a 5-byte name (trimmed), a charset id, a set byte and, if page 0
		// has strings, count + 1 offsets. Example: 2 locales with 3 strings give 8 offsets, with
		// locale 1's at 4 to 7.
		for (i = 0; i < localeCount; i++) {
			localeNames[i] = new String(source, pos, 5).trim();
			pos += 5;
			charsetIds[i] = source[pos++];
			localeSets[i] = source[pos++];
			
			if (firstPageSize > 0) {
				if (pageOffsets[0] == null) {
					pageOffsets[0] = new short[localeCount * s];
				}
				for (j = 0; j < s; j++) {
					pageOffsets[0][i * s + j] = readShort(source, pos);
					pos += 2;
				}
			}
		}
		if (firstPageSize > 0) {
			// All locales' page 0 text is stored together, so the last offset of the last locale
			// is its total size.
			s = pageOffsets[0][localeCount * s - 1];
			byt = textPages[0] = new byte[s];
			System.arraycopy(source, pos, byt, 0, s);
			pos += s;
		}
		// Each virtual page has a byte with flags in its top two bits and the slot in its low six,
		// then its string count, then one text size per locale.
		for (i = 1; i < virtualPages; i++) {
			pageFlags[i] = (byte)(source[pos] & 0xC0);
			pageIndex[i] = (byte)(source[pos] & 0x3F);
			pos++;
			pageCounts[i] = readShort(source, pos);
			pos += 2;
			
			// Track the per-slot maxima that loadPage allocates.
			if (pageCounts[i] + 1 > pageCapacity[pageIndex[i]]) {
				pageCapacity[pageIndex[i]] = (short)(pageCounts[i] + 1);
			}
			for (j = 0; j < localeCount; j++) {
				pageSizes[j][i] = readShort(source, pos);
				if ((pageSizes[j][i] & 0xFFFF) > (maxSizes[pageIndex[i]] & 0xFFFF))
					maxSizes[pageIndex[i]] = pageSizes[j][i];
				pos += 2;
			}
		}
		// The charmap is loaded for whichever locale is current when the header is parsed.
		if (charsetIds[localeIndex] > 1) {
			loadCharmap(charsetIds[localeIndex]);
		}
		return localeCount;
	}
	

	
	/**
	 * Returns page 0's string 5 as stored for locale idx, whatever the current locale. Page 0 text
	 * here takes two bytes per character, hence the halved length.
	 */
	public static ByteString getLineSpan(int idx, ByteString dst) {
		int off = 5 + (pageCounts[0] + 1) * idx;

		if (dst == null) {
			dst = new ByteString();
		}
		dst.bytes = textPages[0];
		dst.offset = pageOffsets[0][off];
		dst.length = (short)(pageOffsets[0][off+1] - pageOffsets[0][off] >> 1);
		dst.mode = 0;
		
		return dst;
	}
	
	public static ByteString getText(int code, ByteString dst) {
		int page = -1, stack = 0;

		// Example: counts {4, 10, 6} and code 16 stop at page 2 with a running total of 20, so the
		// local index is 16 - 14 = 2. The page must already be in its slot, and code must be below
		// the total of all counts.
		for (int i = 0; i < pageCounts.length; i++) {
			stack += pageCounts[i];
			if (code < stack) {
				page = i;
				break;
			}
		}
		code -= (stack - pageCounts[page]);
		// Page 0 holds every locale's offsets, locale i's from i * (count+1).
		if (page == 0)
			code += localeIndex * (pageCounts[0] + 1);
		
		int off = pageIndex[page];
		if (dst == null) {
			dst = new ByteString();
		}
		dst.bytes = textPages[off];
		dst.offset = pageOffsets[off][code] & 0xFFFF;
		dst.length = (short)((pageOffsets[off][code+1] & 0xFFFF) - (pageOffsets[off][code] & 0xFFFF));
		int mode = charsetIds[localeIndex];
		// Pages with either flag bit use mode 0, whose text takes two bytes per character.
		if ((pageFlags[page] & ~0x3F) != 0) {
			mode = 0;
		}
		if (mode == 0) {
			dst.length >>= 1;
		}
		dst.mode = (byte)mode;
		return dst;
	}
	
	/**
	 * Changes locale when i is in range, then rereads every held page that depends on locale. It
	 * also loads the new charset's charmap if that charset differs and is above 1. Returns whether
	 * the current index now equals i, which is also true when i was already current.
	 */
	public static boolean setLocale(int i) {
		byte old = localeIndex; 
		if (localeNames != null && i >= 0 && i < localeNames.length) {
			localeIndex = (byte)i;
		}
		if (localeIndex != old) {
			reloading = true;
			for (int j = 1; j < pageIndex.length; j++) {
				if (isPageLoaded(j) && (pageFlags[j] & 0x40) == 0) {
					loadPage(j);
				}
			}
			reloading = false;

			if (charsetIds[localeIndex] != charsetIds[old] && charsetIds[localeIndex] > 1) {
				loadCharmap(charsetIds[localeIndex]);
			}
		}
		return localeIndex == i;
	}
	
	public static void setMidlet(MIDlet midlet) {
		ByteStream.midlet = midlet;
	}

    // locale detection

    public static int resolveLocale(int method) {
        /*
         * Returns a locale index for the current application, based on the
         * Force-Locale property and the system locale.
         * If method = -1, return the locale best suited for this application.
         * Otherwise, the given index is returned unchanged.
         */
        
		if (localeNames.length == 1) {
			return 0;
		}
        // Force-Locale is read before the method check, but its value matters only when method is
        // -1.
        String forced = midlet.getAppProperty("Force-Locale");
                
        String[] L = new String[localeNames.length];
        System.arraycopy(localeNames, 0, L, 0, L.length);
        
        if (method != -1)
            return method;
        
        // auto is 1 for "menu", 3 for "auto-" followed by a preferred locale, 4 for any other
        // value, and 2 when the property is unset or shorter than two characters.
        int auto;
        if (forced == null) {
            auto = 2;
        } else if ((forced = forced.toLowerCase().trim()).length() < 2) {
            auto = 2;
        } else if (forced.equals("menu")) {
            auto = 1;
        } else if (forced.startsWith("auto-")) {
            auto = 3;
            forced = forced.substring(5);
        } else {
            auto = 4;
        }
            
        // A copy of the names is shortened: a name longer than two characters becomes its
        // two-letter prefix when no other name starts with that prefix. For example {"en-us",
        // "de-de"} become {"en", "de"}, while {"en-us", "en-gb"} stay.
        for (int i = 0; i < L.length; i++) {
            if (L[i].length() > 2) {
                String pre = L[i].substring(0, 2);
                boolean unique = true;
                for (int j = 0; j < L.length; j++) {
                    if (i != j) {
                        if (L[j].startsWith(pre)) {
                            unique = false;
                            break;
                        }
                    }
                }
                if (unique)
                    L[i] = pre;
            }
        }
        if (auto == 2 || auto == 3 || auto == 1) {
            method = matchSystemLocale(L);
            // Menu mode encodes a system match i as -1 - i, e.g. 2 becomes -3; no match stays -1.
            if (auto == 1 && method > -1)
                method = -1 - method;
        }
        // Mode 3 falls back to the forced prefix only if the system locale gave no match; mode 4
        // tries the forced value first.
        if (auto == 4 || (auto == 3 && method == -1)) {
            for (int i = 0; i < L.length; i++) {
                if (forced.startsWith(L[i])) {
                    method = i;
                    break;
                }
            }
        }
        // Mode 4 falls back to the system locale.
        if (auto == 4 && method == -1) {
            method = matchSystemLocale(L);
        }
        return method;
    }
    

	public static void setGraphics(Graphics g) {
		graphics = null;
		graphics = g;
	}

	/**
	 * Big-endian and signed: bytes 0x01 0x2C read as 300.
	 */
	public static short readShort(byte[] string, int index) {
		return (short) (((string[index] & 0xFF) << 8) | ((string[index+1] & 0xFF) << 0));
	}
	
	/**
	 * Returns the search position plus 128, or 128 plus the map length when the code is absent.
	 */
	static short encodeExtended(short charCode) {
		return (short)(binarySearch(extendedCharMap, charCode, 0, extendedCharMap.length-1) + 128);
	}
	
	static short decodeExtended(short offset) {
		return extendedCharMap[offset - 128];
	}

	/**
	 * Walks the names in order: the first name that extends the system locale returns -1, and the
	 * first that prefixes it returns its index. Example: system "en-us" with {"de", "en"} gives 1,
	 * and system "en" with {"en-us", "en-gb"} gives -1. A property that is unset or shorter than
	 * two characters gives -1.
	 */
	private static byte matchSystemLocale(String[] L) {
		
        // Locale matching
		byte match = -1;
		String dynamicOverride;
        
		// default locale
		if ((dynamicOverride = System.getProperty("microedition.locale")) != null) {
			int len;
			if ((len = (dynamicOverride = dynamicOverride.toLowerCase().trim()).length()) < 2)
				return -1;
			for (int i = 0; i < L.length; i++) {
				if (L[i].length() > len) {
					if (L[i].startsWith(dynamicOverride))
						return -1;
				}
				if (dynamicOverride.startsWith(L[i])) {
					match = (byte)i;
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * Recursive search over unsigned 16-bit values, which must be sorted ascending between start
	 * and end. Returns the match index, or where.length when absent; e.g. {32, 65, 97} gives 1 for
	 * 65 and 3 for 66.
	 */
	private static int binarySearch(short[] where, int what, int start, int end) {
		if (start > end)
			return where.length;
	
		int cmp, next = (start + end) >> 1;

		if (what == (cmp = where[next] & 0xFFFF))
			return next;
		return what < cmp?
			binarySearch(where, what, start, next - 1) :
			binarySearch(where, what, next + 1, end);
	}
	
	/**
	 * Loads the 128-entry map for charset idx from the charmap resource, where each earlier
	 * charset with a mask bit takes 256 bytes. Example: with mask bits 2 and 3 set, idx 4 skips
	 * 512 bytes.
	 */
	private static void loadCharmap(byte idx) {
        int count = 0, i;
        InputStream is;
        
        
        for (i = 1; i < idx; i++) {
            if ((charsetMask & 1 << i) != 0) 
                count++;
        }
        if (extendedCharMap == null) {
            extendedCharMap = new short[128];
        }
        try {
            is = midlet.getClass().getResourceAsStream("/charmap");
            is.skip((long)(count << 8));
            
            for (i = 0; i < 128; i++) {
                readBuffer[0] = (byte)is.read();
                readBuffer[1] = (byte)is.read();
                extendedCharMap[i] = readShort(readBuffer, 0);
            }
            is.close();
        } catch (IOException ex) {
        }
        // A current font is re-indexed at once, so its high characters follow the new map.
        if (state != null) {
            remapHighChars();
        }
    }       
	
	/**
	 * Points each code 128 to 255 at its character's position in the sorted keys, or at the -1
	 * sentinel when the font lacks that character.
	 */
	private static void remapHighChars() {
		for (short i = 128; i < 256; i++) {
			// index the upper half through the current charmap
			charIndex[i] = (short)binarySearch(charKeys, decodeExtended(i), 0, charKeys.length - 1);
		}
		// Recorded so that restoreState skips the remap while the charset stays the same.
		headerBytes[10] = charsetIds[localeIndex];
	}
}
