import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    private Image frames[][]; //first index selects the palette variation, second index the sheet image
    private byte data[]; //sprite data for multiple frames
    private short frameStarts[]; //indexes of the starting sub-image of each frame
    private int chunkOffsets[]; //offsets of the data chunks used by the sprite
    private byte chunkSizes[]; //sizes in bytes (2 or 4) of the elements of each chunk used by the sprite
    private short widths[]; //cached frame widths
    private int imageCount; //the number of images that make up the sprite's sheet
    private int spriteCount; //the number of sub-sprites contained in the sprite
    private int rowCount; //the number of precompiled palettes of the frames
    private Object compiled; //object built from the .rff file of a bitmap font (null for other sprites)

    public Sprite() {
        frames = null;
        data = null;
        frameStarts = null;
        chunkOffsets = null;
        chunkSizes = null;
        widths = null;
        imageCount = 0;
        spriteCount = 0;
        rowCount = 0;
        compiled = null;
    }

    //Removes all references to allocated resources of the sprite and runs the garbage collector cycle.
    public final void release() {
        // Clears every image slot as well as the arrays, so no palette copy stays referenced
        // before the collection runs.
        if (frames != null) {
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < imageCount; j++)
                    frames[i][j] = null;
                frames[i] = null;
            }
        }
        frames = null;
        data = null;
        frameStarts = null;
        chunkOffsets = null;
        chunkSizes = null;
        widths = null;
        compiled = null;
        System.gc();
    }

    //Creates a sprite from a sprite file, a bitmap font or a single image.
    public static Sprite load(String fileName) {
        Sprite result;
        result = new Sprite();
        // On failure the caller gets null rather than a partly filled sprite.
        if (!loadSprite(fileName, result, null, 0, 0, 0, false)) {
            result = null; //release the sprite on a loading error
            System.gc();
        }
        return result;
    }

    public static Sprite loadWithData(String fileName, byte paletteData[], int paletteOffset, int colorCount, int paletteCount, boolean strideFromHeader) {
        Sprite result;
        result = new Sprite();
        if (!loadSprite(fileName, result, paletteData, paletteOffset, colorCount, paletteCount, strideFromHeader)) {
            result = null; //release the sprite on a loading error
            System.gc();
        }
        return result;
    }

    //Returns a width of the provided frame, in pixels.
    public final int getFrameWidth(int frameIndex) {
        int result = -1;
        // Returns -1 for an index out of range or an unloaded sprite.
        if ((frameIndex >= 0) && (frameIndex < spriteCount) && (imageCount > 0)) {
            if ((data != null) && (compiled == null)) {
                if (widths != null) //was the width of the frame cached at load time?
                    return widths[frameIndex];
                //if not, calculate the bounding box of the frame from its underlying sub-images
                int subCount = data[chunkOffsets[1] + frameIndex] & 31;
                int srcPos = chunkOffsets[5] + frameStarts[frameIndex] * chunkSizes[5],
                        srcOffPos = chunkOffsets[6] + frameStarts[frameIndex] * chunkSizes[6];
                int minX = 0, maxX = 0, srcOffsetX = 0;
                for (int i = 0; i < subCount; i++) {
                    int x;
                    //get the width and the offset of the sub-image
                    if (chunkSizes[5] == 4) {
                        // Bit 0 of each stored size selects the sheet image, so shifting it out
                        // gives the pixel size. Example: a stored 0x15 gives width 10.
                        x = ((data[srcPos] & 255) | ((data[srcPos + 1] & 255) << 8)) >> 1;
                        if (chunkOffsets[6] > 0)
                            srcOffsetX = (data[srcOffPos] & 255) | (data[srcOffPos + 1] << 8);
                    } else {
                        x = (data[srcPos] & 255) >> 1;
                        if (chunkOffsets[6] > 0)
                            srcOffsetX = data[srcOffPos];
                    }
                    //update the bounding box
                    if ((i == 0) || (srcOffsetX < minX))
                        minX = srcOffsetX;
                    if ((i == 0) || ((srcOffsetX + x) > maxX))
                        maxX = srcOffsetX + x;
                    srcPos += chunkSizes[5];
                    srcOffPos += chunkSizes[6];
                }
                return maxX - minX;
            } else
                return frames[0][0].getWidth();
        }
        return result;
    }

    //Returns a height of the provided frame, in pixels.
    public final int getFrameHeight(int frameIndex) {
        int result = -1;
        if ((frameIndex >= 0) && (frameIndex < spriteCount) && (imageCount > 0)) {
            if ((data != null) && (compiled == null)) {
                //calculate the height by reading the bounding box of the frame from its underlying sub-images
                int subCount = data[chunkOffsets[1] + frameIndex] & 31;
                int srcPos = chunkOffsets[5] + frameStarts[frameIndex] * chunkSizes[5],
                        srcOffPos = chunkOffsets[6] + frameStarts[frameIndex] * chunkSizes[6];
                int minY = 0, maxY = 0, srcOffsetY = 0;
                for (int i = 0; i < subCount; i++) {
                    int y;
                    //get the height and the offset of the sub-image
                    if (chunkSizes[5] == 4) {
                        y = ((data[srcPos + 2] & 255) | ((data[srcPos + 3] & 255) << 8)) >> 1;
                        if (chunkOffsets[6] > 0)
                            srcOffsetY = (data[srcOffPos + 2] & 255) | (data[srcOffPos + 3] << 8);
                    } else {
                        y = (data[srcPos + 1] & 255) >> 1;
                        if (chunkOffsets[6] > 0)
                            srcOffsetY = data[srcOffPos + 1];
                    }
                    //update the bounding box
                    if ((i == 0) || (srcOffsetY < minY))
                        minY = srcOffsetY;
                    if ((i == 0) || ((srcOffsetY + y) > maxY))
                        maxY = srcOffsetY + y;
                    srcPos += chunkSizes[5];
                    srcOffPos += chunkSizes[6];
                }
                return maxY - minY;
            } else
                return frames[0][0].getHeight();
        }
        return result;
    }

    //Draws a frame with the given palette at (x, y), positioned by the anchor flags.
    public final void draw(Graphics graphics, int x, int y, int frameIndex, int paletteIndex, int anchor, int reserved) {
        int destPos, destX, destY, srcX, srcY, srcOffsetX = 0, srcOffsetY = 0;
        // Fonts and plain images draw the whole first image with its top-left corner at (x, y),
        // ignoring frame, palette and anchor.
        if ((data == null) || (compiled != null)) {
            if ((frames != null) && (frames[0] != null))
                graphics.drawImage(frames[0][0], x, y, 20);
            return;
        }
        if ((frameIndex < 0) || (frameIndex >= spriteCount) || (paletteIndex < 0) || (paletteIndex >= rowCount))
            return;
        //adjust the anchor point location according to the anchor flags
        if ((anchor & 1) != 0) {
            x -= getFrameWidth(frameIndex) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= getFrameWidth(frameIndex);
        }
        if ((anchor & 2) != 0) {
            y -= getFrameHeight(frameIndex) >> 1;
        } else if ((anchor & 32) != 0) {
            y -= getFrameHeight(frameIndex);
        }
        int subCount = data[chunkOffsets[1] + frameIndex];
        //extract the number of sub-images making up the frame
        subCount = subCount & 31;
        int flip;
        //read the frame mirroring flag
        if (((data[chunkOffsets[1] + frameIndex] >> 7) & 1) == 1)
            flip = Sprite.VFLIP;
        else
            flip = Sprite.TRANS_NONE;
        int ax = 0, ay = 0; //read the anchor point offsets
        if (chunkOffsets[3] > 0) {
            destPos = chunkOffsets[3] + frameIndex * chunkSizes[3];
            if (chunkSizes[3] == 4) {
                ax = (data[destPos] & 255) | ((data[destPos + 1] & 255) << 8);
                ay = (data[destPos + 2] & 255) | ((data[destPos + 3] & 255) << 8);
            } else {
                ax = data[destPos] & 255;
                ay = data[destPos + 1] & 255;
            }
        }
        destPos = chunkOffsets[4] + frameStarts[frameIndex] * chunkSizes[4];
        int srcPos = chunkOffsets[5] + frameStarts[frameIndex] * chunkSizes[5],
                srcOffPos = chunkOffsets[6] + frameStarts[frameIndex] * chunkSizes[6];
        //iterate over all sub-images
        int storedW = 0, storedH = 0;
        if (chunkSizes[4] == 4) {  //16-bit values
            for (int i = 0; i < subCount; i++) {
                //get the source position of the sub-image
                srcX = (data[destPos] & 255) | ((data[destPos + 1] & 255) << 8);
                srcY = (data[destPos + 2] & 255) | ((data[destPos + 3] & 255) << 8);
                storedW = (data[srcPos] & 255) | ((data[srcPos + 1] & 255) << 8);
                storedH = (data[srcPos + 2] & 255) | ((data[srcPos + 3] & 255) << 8);
                if (chunkOffsets[6] > 0) {
                    srcOffsetX = (data[srcOffPos] & 255) | (data[srcOffPos + 1] << 8);
                    srcOffsetY = (data[srcOffPos + 2] & 255) | (data[srcOffPos + 3] << 8);
                }
                int sheet;
                int sx, sy;
                // The low bits of the stored width and height pick one of up to four sheet images.
                // Example: width bit 1 and height bit 0 select image 2.
                sheet = ((storedW & 1) << 1) | (storedH & 1); //index of the sheet image
                sx = storedW >> 1;
                sy = storedH >> 1;
                // For a mirrored frame, x is reflected around the anchor point, so the sub-image
                // width is subtracted and the anchor x is added. The anchor y applies either way.
                destY = y + srcOffsetY - ay;
                if (flip == 2) {
                    destX = x - sx - srcOffsetX + ax;
                } else {
                    destX = x + srcOffsetX - ax;
                }
                graphics.drawRegion(frames[paletteIndex][sheet], srcX, srcY, sx, sy, flip, destX, destY, 20);
                destPos += chunkSizes[4];
                srcPos += chunkSizes[5];
                srcOffPos += chunkSizes[6];
            }
        } else { //8-bit values (default)
            for (int i = 0; i < subCount; i++) {
                //get the source position of the sub-image
                srcX = data[destPos] & 255;
                srcY = data[destPos + 1] & 255;
                storedW = data[srcPos] & 255;
                storedH = data[srcPos + 1] & 255;
                if (chunkOffsets[6] > 0) {
                    srcOffsetX = data[srcOffPos];
                    srcOffsetY = data[srcOffPos + 1];
                }
                int sheet;
                int sx, sy;
                sheet = ((storedW & 1) << 1) | (storedH & 1);
                sx = storedW >> 1;
                sy = storedH >> 1;
                destY = y + srcOffsetY - ay;
                if (flip == 2) {
                    destX = x - sx - srcOffsetX + ax;
                } else {
                    destX = x + srcOffsetX - ax;
                }
                graphics.drawRegion(frames[paletteIndex][sheet], srcX, srcY, sx, sy, flip, destX, destY, 20);
                destPos += chunkSizes[4];
                srcPos += chunkSizes[5];
                srcOffPos += chunkSizes[6];
            }
        }
    }

    public final Object getFont(int paletteIndex) {
        if ((paletteIndex >= 0) && (paletteIndex < rowCount) && (compiled != null)) {
            // In modes 5 to 7, a seven-palette font only has usable rows 0 and 5, so every other
            // index is folded onto one of them. Index 2 in mode 7 depends on CarTable.variant.
            if ((rowCount == 7) && ((GameScreen.mode == 5) || (GameScreen.mode == 6) || (GameScreen.mode == 7))) {
                if ((paletteIndex == 2) && (GameScreen.mode == 7)) {
                    if (CarTable.variant == 2) {
                        paletteIndex = 5;
                    } else {
                        paletteIndex = 0;
                    }
                } else if ((paletteIndex != 5) && (paletteIndex != 0)) {
                    paletteIndex = 5;
                }
            }
            // Installs the compiled font, then wraps it with the chosen palette's image.
            ByteStream.restoreState(compiled);
            return ByteStream.createSnapshot(frames[paletteIndex][0]);
        } else
            return null;
    }

    private static final char chunkTags[][] = {{'H', 'D'}, {'F', 'R'}, {'F', 'M'}, {'F', 'b'}, {'S', 'b'},
            {'D', 'b'}, {'O', 'b'}, {'f', 'H'}, {'f', 'A'}, {'f', 'U'}};
    private static StringBuffer nameBuffer = new StringBuffer(32);
    private static final int VFLIP = 2, TRANS_NONE = 0;

    /**
     * Chunks start after a 4-byte file header. Each chunk has a 2-character tag and a 16-bit
     * little-endian payload length, and the payload offset is returned. Example: a tag at 4 with
     * length 6 returns 8, and the next tag is at 14.
     */
    private static int findChunk(byte bytes[], char first, char second) {
        int h;
        h = 4;
        while (h < bytes.length) {
            if ((bytes[h] == first) && (bytes[h + 1] == second))
                return h + 4;
            h += 4 + ((bytes[h + 2] & 255) | ((bytes[h + 3] & 255) << 8));
        }
        return -1;
    }

    private static int readShort(Sprite sprite, int offset) {
        return (sprite.data[offset] & 255) | ((sprite.data[offset + 1] & 255) << 8);
    }

    private static boolean loadSprite(String fileName, Sprite Sprite, byte paletteData[], int paletteOffset, int colorCount, int paletteCount, boolean strideFromHeader) {
        int subIndex;
        boolean success = false;
        int framePos; //Current offsets in the sprite data
        if (fileName.endsWith("font.png") || fileName.endsWith("fft.png")) {
            //if the file is a bitmap font, just create it
            nameBuffer.setLength(0);
            nameBuffer.append(fileName);
            // Replace the 4-character extension. Example: "menufont.png" becomes "menufont.rff".
            nameBuffer.setLength(fileName.length() - 4);
            nameBuffer.append(".rff"); //data file of the font
            Sprite.data = ResourceLoader.loadBytes(nameBuffer.toString());
            Sprite.compiled = ByteStream.decodeFont(null, Sprite.data);
            Sprite.imageCount = 1;
            Sprite.spriteCount = 1;
            success = true;
        } else if (fileName.endsWith(".spr")) {
            //Load a compiled sprite file
            subIndex = 0;
            Sprite.data = ResourceLoader.loadBytes(fileName);
            if (Sprite.data != null) {
                //prepare all offsets of the loaded chunks
                Sprite.chunkOffsets = new int[10];
                Sprite.chunkSizes = new byte[10];
                for (int chunk = 0; chunk < 10; chunk++) {
                    Sprite.chunkOffsets[chunk] = findChunk(Sprite.data, Sprite.chunkTags[chunk][0], Sprite.chunkTags[chunk][1]);
                    //determine the size of the chunk elements in bytes
                    Sprite.chunkSizes[chunk] = 2;
                    // A 'b' chunk that is missing is looked up under its 's' tag, whose elements
                    // are 4 bytes (two 16-bit values) instead of 2.
                    if ((Sprite.chunkTags[chunk][1] == 'b') && (Sprite.chunkOffsets[chunk] == -1)) {
                        Sprite.chunkOffsets[chunk] = findChunk(Sprite.data, Sprite.chunkTags[chunk][0], 's');
                        Sprite.chunkSizes[chunk] = 4;
                    }
                }
                subIndex = 1;
                if (Sprite.chunkOffsets[0] > 0)
                    Sprite.imageCount = Sprite.data[Sprite.chunkOffsets[0] + 4] & 255;
            }
            if (subIndex != 0) {
                int frameCount, aliasCount;
                frameCount = readShort(Sprite, Sprite.chunkOffsets[0]);
                aliasCount = readShort(Sprite, Sprite.chunkOffsets[0] + 2);
                Sprite.spriteCount = frameCount;
                //read the subsprite frame offsets
                Sprite.frameStarts = new short[frameCount];
                subIndex = 0;
                int frame = 0;
                framePos = Sprite.chunkOffsets[1];
                int aliasPos = Sprite.chunkOffsets[2];
                for (frame = 0; frame < frameCount; frame++) {
                    // Alias entries are pairs of 16-bit values (aliased frame, source frame), read
                    // in increasing frame order. An aliased frame uses none of the sub-images. The
                    // loop after this one gives it its source frame's start.
                    if ((aliasCount <= 0) || (readShort(Sprite, aliasPos) != frame)) {
                        Sprite.frameStarts[frame] = (short) subIndex;
                        subIndex += Sprite.data[framePos] & 31;
                    } else {
                        aliasPos += 4;
                    }
                    framePos++;
                }
                aliasPos = Sprite.chunkOffsets[2];
                for (frame = 0; frame < aliasCount; frame++) {
                    Sprite.frameStarts[readShort(Sprite, aliasPos)] = Sprite.frameStarts[readShort(Sprite, aliasPos + 2)];
                    aliasPos += 4;
                }
                // The widths array is assigned only after the loop, so getFrameWidth still
                // computes each value from the sub-images instead of reading the cache.
                if (Sprite.chunkOffsets[7] > 0) { //cache frame widths
                    short cachedWidths[];
                    cachedWidths = new short[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        cachedWidths[j] = (short) Sprite.getFrameWidth(j);
                    }
                    Sprite.widths = cachedWidths;
                }
                success = true;
            }
        } else {
            //all other files (presumably PNGs) are treated as a one-sprite cut out
            Sprite.imageCount = 1;
            Sprite.spriteCount = 1;
            success = true;
        }
        // Without palette data there is a single row, row 0, holding the images exactly as loaded.
        Sprite.rowCount = 1;
        if (paletteData != null)
            Sprite.rowCount = paletteCount;
        if (success)
            success = loadImages(fileName, Sprite, null, paletteData, paletteOffset, colorCount, paletteCount, strideFromHeader);
        return success;
    }

    private static boolean loadImages(String fileName, Sprite sprite, byte reserved[], byte paletteData[], int paletteOffset, int colorCount,
                                      int paletteCount, boolean strideFromHeader) {
        boolean success;
        int digitPos; //position of the variable number of the loaded file name
        success = true;
        nameBuffer.setLength(0);
        nameBuffer.append(fileName);
        nameBuffer.setLength(fileName.length() - 4);
        if (sprite.imageCount > 1) {
            // Multi-image sheets are named with one suffix character, '0' plus the image index.
            // Example: "car.spr" gives "car_0.png", "car_1.png" and so on.
            nameBuffer.append("_0");
            digitPos = nameBuffer.length() - 1;
        } else
            digitPos = 0; //unused
        nameBuffer.append(".png");
        //load all sprite images
        sprite.frames = new Image[sprite.rowCount][sprite.imageCount];
        try {
            for (int h = 0; h < sprite.imageCount; h++) {
                if (sprite.imageCount > 1)
                    nameBuffer.setCharAt(digitPos, (char) (h + '0'));
                if (paletteData == null)
                    sprite.frames[0][h] = ResourceLoader.loadImage(nameBuffer.toString());
                else {
                    int fileSize = 0;
                    int paletteStart;
                    fileSize = ResourceLoader.getResourceSize(nameBuffer.toString());
                    byte fileBytes[];
                    if ((fileBytes = ResourceLoader.loadBytes(nameBuffer.toString())) != null) {
                        paletteStart = -1; //Palette not found!
                        // PNG chunks begin after the 8-byte signature. Each chunk is length, type,
                        // data and CRC, which is why the step is the data length plus 12.
                        for (int chunkPos = 8; chunkPos < fileSize; ) {
                            if ((fileBytes[chunkPos + 4] == 'P') && (fileBytes[chunkPos + 5] == 'L') && (fileBytes[chunkPos + 6] == 'T')
                                    && (fileBytes[chunkPos + 7] == 'E')) {
                                paletteStart = chunkPos + 8;
                                break;
                            }
                            chunkPos += (((fileBytes[chunkPos] & 255) << 24) | ((fileBytes[chunkPos + 1] & 255) << 16)
                                            | ((fileBytes[chunkPos + 2] & 255) << 8) | (fileBytes[chunkPos + 3] & 255))
                                    + 4 + 4 + 4;
                        }
                        byte original[];
                        int paletteSrc, row, paletteStride;
                        //dump the original PNG bytes to a new buffer and replace the palette with the supplied one
                        original = new byte[fileBytes.length];
                        System.arraycopy(fileBytes, 0, original, 0, fileBytes.length);
                        // Palette rows are either packed back to back (3 bytes per colour) or
                        // spaced by the 16-bit stride stored at bytes 4 and 5 of the palette data.
                        if (!strideFromHeader)
                            paletteStride = colorCount * 3;
                        else
                            paletteStride = (paletteData[4] & 255) | ((paletteData[5] & 255) << 8);
                        paletteSrc = paletteOffset;
                        for (row = 0; row < paletteCount; row++) {
                            //tell the GC to gather garbage to free up space for palette copies of the image
                            System.gc();
                            byte[] copy;
                            int pos;
                            copy = new byte[original.length];
                            System.arraycopy(original, 0, copy, 0, original.length);
                            // When no PLTE chunk is found, every row receives an unchanged copy of
                            // the image.
                            if (paletteStart > 0) {
                                for (pos = 0; pos < colorCount * 3; pos++) {
                                    copy[paletteStart + pos] = paletteData[paletteSrc + pos];
                                }
                                //recompute the CRC of the PLTE chunk, starting at its type field
                                pos = paletteStart - 4;
                                byte[] pi = copy;
                                int bit;
                                int t;
                                int crc = -1;
                                int value;
                                int k;
                                // The length gets 4 added so the CRC covers the 4-byte type plus
                                // the palette data. The result is written right after the data.
                                t = (((pi[pos - 4] & 255) << 24) | ((pi[pos - 3] & 255) << 16)
                                        | ((pi[pos - 2] & 255) << 8) | (pi[pos - 1] & 255)) + 4;
                                for (k = 0; k < t; k++) {
                                    value = (crc ^ pi[pos + k]) & 255;
                                    for (bit = 0; bit < 8; bit++) {
                                        if ((value & 1) != 0) {
                                            value = (value >>> 1) ^ -306674912;
                                        } else {
                                            value = value >>> 1;
                                        }
                                    }
                                    crc = value ^ (crc >>> 8);
                                }
                                bit = pos + t;
                                t = ~crc;
                                pi[bit] = (byte) (t >> 24);
                                pi[bit + 1] = (byte) (t >> 16);
                                pi[bit + 2] = (byte) (t >> 8);
                                pi[bit + 3] = (byte) t;
                            }
                            // The source moves on by one stride even when a row's image is
                            // skipped, so rows stay aligned with their palettes.
                            paletteSrc += paletteStride;
                            // For seven-palette sprites in mode 5, only rows 0 and 5 of a font get
                            // images and the other rows stay null. That is why getFont remaps
                            // the palette index to 5 or 0.
                            if ((sprite.rowCount != 7) || (((GameScreen.mode == 5) && (sprite.compiled != null)) && ((row == 5) || (row == 0)) || ((sprite.compiled == null) || (GameScreen.mode != 5)))) {
                                sprite.frames[row][h] = Image.createImage(copy, 0, fileSize);
                                System.gc();
                                //the width is read but not used
                                sprite.frames[row][h].getWidth();
                            }
                        }
                        System.gc();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while creating images makes the whole load fail, and the public loaders
            // then return null.
            success = false;
        }
        return success;
    }
}
