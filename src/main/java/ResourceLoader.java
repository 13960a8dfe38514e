/*
 * Finds game resources either as plain files or as entries inside .cat archives, and keeps small
 * byte records in the record store. init() reads the text index /flen.txt, whose lines pair a name
 * with a size, then loadIndex() reads the hash table of each listed archive. Loads first try the
 * file itself. Failing that, findHash() locates the entry by name hash and skipToResource() opens
 * the archive and skips to the entry's data. init() must run first, because every lookup reads
 * midlet, scratch and the tables it sets up.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {
    private static String   indexText = "";
    private static String[] resourceNames;
    /**
     * Holds one int array per archive as hash/size pairs: entry n has its hash at 2n and its size
     * at 2n + 1.
     */
    private static int[][]  resourceTable;
    private static byte[]   scratch;
    private static MIDlet   midlet;

    public static void init(MIDlet midletApp) {
        int capacity = 256;
        midlet = midletApp;
        scratch = new byte[6];

        // If /flen.txt is missing or a read fails, the exception is swallowed and indexText stays
        // empty. The index then lists no archives, so every size lookup returns -1.
        try {
            InputStream in = midlet.getClass().
                    getResourceAsStream("/flen.txt"); // "/flen.txt" lists the loaded files with their sizes as text
            int pointer = 0;
            StringBuffer textBuf = new StringBuffer(256);
                    int singleByte;
            for (; (singleByte = in.read()) >= 0; pointer++) {
                if (pointer > capacity) {
                    capacity += 64;
                    textBuf.ensureCapacity(capacity);
                    }
                textBuf.append((char)singleByte);
                }

            indexText = textBuf.toString();
            in.close();
        } catch (Exception ex) {
                }
            System.gc();
        loadIndex();
    }

    public static int getResourceSize(String name) {
        int index = 0;
        do { // indexText is the contents of /flen.txt
            int space;
            // Compares only the first space - index characters of name, case-insensitively,
            // against the line's name field.
            if ((space = indexText.indexOf(' ', index)) > 0 && name.regionMatches(true, 0, indexText, index,
                     space - index))
                {
                int start = space + 1;
                // The -1 leaves out the character just before each newline, so each index line
                // needs a character there after the number, such as a carriage return.
                int end = indexText.indexOf('\n', start) - 1;
                return Integer.parseInt(indexText.substring(start, end));
                }
        } while ((index = indexText.indexOf('\n', index) + 1) > 0);

        int res = 0;
        // findHash packs archive and entry as (buf << 16) | i, where i is the even index of the
        // hash. For example, archive 1, entry 3 gives 65542, and its size sits at
        // resourceTable[1][7].
        if ((res = findHash(name)) >= 0)
            return resourceTable[res >> 16][1 + (res & 0xffff)];
        else
            return -1;
    }

    public static Image loadImage(String resourceName) {
        Image img = null;
        byte imageFile[] = null;
                int size;

        try {
            // A plain resource file is tried first; an archive entry is used only when that call
            // throws.
            img = Image.createImage(resourceName);
            System.gc();
        } catch (Exception ex) {
            if ((size = getResourceSize(resourceName)) > 0 &&
                    (imageFile = readBytes(resourceName, size)) != null) {
                img = Image.createImage(imageFile, 0, size);
                System.gc();
                }
        }

        return img;
    }

    public static byte[] readBytes(String fileName, int len) {
        byte data[] = null;
        InputStream input = null;
        if ((input = openStream(fileName)) != null) {
            data = new byte[len];
            readFully(input, data, 0, len);
            
            try {
                input.close();
            } catch (Exception ex) {
                }
        }
        return data;
    }

    public static byte[] loadBytes(String fileName) {
        byte data[] = null;
                int size;
        if ((size = getResourceSize(fileName)) > 0)
            data = readBytes(fileName, size);
        return data;
    }

    public static short[] loadShorts(String fileName) {
        short s[] = null;
        InputStream input = null;
        int len;
        // As in loadBytes, a file the index and archives do not size is not read.
        if ((len = getResourceSize(fileName)) >= 0 && (input = openStream(fileName)) != null) {
                int i;
            // Values are little-endian 16-bit; an odd final byte is not read, so len 5 gives two
            // shorts.
            s = new short[len >> 1];
            for (i = 0; i < len >> 1; i++) {
                readFully(input, scratch, 0, 2);
                s[i] = (short)((scratch[0] & 0xff) | ((scratch[1] & 0xff) << 8));
            }

            try {
                input.close();
            } catch (Exception ex) {
                }
        }

        return s;
    }

    public static byte[] readRecord(String recordName) {
        byte recordData[] = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            System.gc();
            // Only the first record the enumeration yields is returned; any failure, including a
            // missing store, gives null.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            recordData = recordStore.getRecord(recordEnum.nextRecordId());
        } catch (Exception ex) {
        }
        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return recordData;
    }

    public static boolean saveRecord(String recordName, byte data[], int len) {
        RecordStore recordStore = null;
        boolean saved = true;
        try {
            // Deleting the store first leaves exactly the one record added below. A failed delete,
            // as when no store exists yet, is ignored.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ex) {
        }
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            recordStore.addRecord(data, 0, len);
        } catch (Exception ex) {
            saved = false;
        }
        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
        } catch (Exception ex) {
            saved = false;
        }

        return saved;
    }

    /**
     * Loops because read may return fewer bytes than asked. It stops quietly at end of stream or
     * on an exception, so callers cannot tell that a read was partial.
     */
    private static void readFully(InputStream input, byte dst[], int offset, int bytesRead) {
                do {
                    int cnt;
                if(bytesRead <= 0)
                        break;
                try {
                    if((cnt = input.read(dst, offset, bytesRead)) < 0)
                            break;
                    offset += cnt;
                    bytesRead -= cnt;
                } catch (Exception ex) {
                    break;
                    }
                } while(true);
        return;
    }

    private static InputStream openStream(String res) {
        InputStream stream = null;
        try {
            stream = midlet.getClass().getResourceAsStream(res);
        } catch (Exception ex) {
        }
        // When the name is not a plain file it is tried as an archive entry; the result is null
        // when its hash matches no entry.
        if (stream == null)
            stream = skipToResource(res);
        return stream;
    }

    private static void loadIndex() {
        String ext = ".cat";
        // first pass counts the .cat archives, second pass reads their tables
        for (int pass = 0; pass < 2; pass++) {
            int pos = 0;
            int idx = 0;
            do {
                int space;
                // A line names an archive when the four characters before its space are .cat, in
                // any case.
                if ((space = indexText.indexOf(' ', pos)) > 0 && ext.regionMatches(true, 0, indexText, space - 4, 4)) {
                    if (pass == 1) {
                        resourceNames[idx] = indexText.substring(pos, space);
                        
                        InputStream in;
                        try {
                            in = midlet.getClass().getResourceAsStream(resourceNames[idx]);
                            readFully(in, scratch, 0, 4);
                            // Header: marker bytes 68 and 33, then a little-endian 16-bit entry
                            // count. The count is doubled because each entry takes two ints, so a
                            // count of 3 makes an int[6].
                            if (scratch[0] == 68 && scratch[1] == 33) {
                                int catCount = ((scratch[2] & 0xff) | ((scratch[3] & 0xff) << 8)) << 1;
                                resourceTable[idx] = new int[catCount];
                                for (int item = 0; item < resourceTable[idx].length >> 1; item++) {
                                    readFully(in, scratch, 0, 6);
                                    resourceTable[idx][item << 1] = (scratch[0] & 0xff) | ((scratch[1] & 0xff) << 8)
                        | ((scratch[2] & 0xff) << 16) | ((scratch[3] & 0xff) << 24); // little-endian name hash
                                    resourceTable[idx][(item << 1) + 1] = (scratch[4] & 0xff) | ((scratch[5] & 0xff) << 8); // little-endian size
                                }
                            }
                            in.close();
                        } catch (Exception ex) {
                        }
                    }
                    idx++;
                }
            } while ((pos = indexText.indexOf('\n', pos) + 1) > 0);

            // Pass 0 only counts, so pass 1 fills arrays sized to that count; both passes must
            // accept exactly the same lines.
            if (pass == 0) {
                resourceNames = new String[idx];
                resourceTable = new int[idx][];
            }
        }
    }

    private static InputStream skipToResource(String name) {
        InputStream stream = null;
                int res;
        if ((res = findHash(name)) >= 0) {
            int item = res & 0xffff;
            int buf = res >> 16;
            try {
                stream = midlet.getClass().getResourceAsStream(resourceNames[buf]);
                
                // Data starts after the 4-byte header and 6 bytes per entry (length × 3, since
                // length is twice the count), then after the sizes of all earlier entries. For the
                // second of two entries that is 4 + 12 + the size of the first.
                int skipCnt = 4 + resourceTable[buf].length * 3;
                for (int i = 0; i < item; i += 2) {
                    skipCnt += resourceTable[buf][i + 1];
                }
                for (; skipCnt > 0;) {
                        int waste;
                    // skip may skip fewer bytes than asked, so it repeats until skipCnt reaches
                    // zero.
                    if ((waste = (int)stream.skip(skipCnt)) < 0)
                            break;
                    skipCnt -= waste;
                }

            } catch (Exception ex) {
                }
        }

        return stream;
    }

    private static int findHash(String name) {
        // The hash starts at 5381 and multiplies by 33 per character, wrapping in 32-bit int
        // arithmetic. The first character is left out, so "/a" and "xa" hash alike.
        int hash = 5381;
        for (int i = 1; i < name.length(); i++)
            hash = hash * 33 + name.charAt(i);

        for (int buf = 0; buf < resourceTable.length; buf++) {
            // an archive without the marker has no table
            for (int i = 0; resourceTable[buf] != null && i < resourceTable[buf].length; i += 2) {
                if (resourceTable[buf][i] == hash)
                    return (buf << 16) | i;
                }
        }
        return -1;
    }
}
