/**
 * Holds text in a byte array in one of two layouts. Byte mode stores one byte per character, with
 * characters above 0x7F mapped through ByteStream's extended encoding; character mode stores each
 * character as two bytes, high byte first. The low seven bits of mode pick the layout and the 0x80
 * bit marks an instance as modifiable, which only the (len, mode) constructor sets; append,
 * setCharAt and setLength do nothing without it. Appends write after the current length into a
 * buffer sized once at construction.
 */
public final class ByteString
{
	// mode - 1 if ASCII characters optimized, 0 if character-based
	public byte	mode;
	// offset
	public int	offset;
	// length
	public short	length;
	// actual bytes
	public byte	bytes[];
	// byte array to hold string/integer conversions
	private byte digits[];
	/***
	 * default constructor which is used in concat to create
	 * ByteString instances.
	 */
	public ByteString() {
	}

	public final static int copyBytes(byte src[], int srcOff, byte dst[], int dstOff, short srcLen, int srcMode, int dstMode) {
		// Returns the number of destination bytes written: for 3 source characters, 6 in character
		// mode (0) and 3 otherwise.
		int i = 0, dstLen = (dstMode == 0?(srcLen << 1):srcLen);

		if ((srcMode == dstMode) || (srcMode == 1 && dstMode != 0)) {
			// same mode copies are just copies. also, byte modes are promotable
			System.arraycopy(src, srcOff, dst, dstOff, dstLen);
		}
		else {
			// promote byte mode into character mode
			for (i = srcOff; i < srcOff + srcLen; i++) {
				// Masks to 0..255 so bytes above 0x7F are not sign-extended into negative shorts.
				short c = (short) (src[i] & 0xFF);

				// Bytes above 0x7F are not plain ASCII and go through ByteStream.decodeExtended before
				// being stored as two bytes.
				if (c > 0x7F) {
					c = ByteStream.decodeExtended(c);
				}

				// High byte first, matching the order charAt reads back.
				dst[dstOff++] = (byte) (c >> 8);
				dst[dstOff++] = (byte) (c);
			}
		}

		return dstLen;
	}

	/**
	 * constructs a byte-mode ByteString instance from a string.
	 */
	private ByteString(String s) {
		// copying constructor to make a ByteString of a real string
			mode    = 1;
			offset  = 0;
			// Each char is narrowed to its low byte by the cast below, and no modifiable flag is
			// set.
			length  = (short) s.length();
			bytes   = new byte[length];

			for (int i = 0; i < length; i++) {
				bytes[i] = (byte) s.charAt(i);
			}
	}

	public ByteString(char src[], int offset, int length) {
		mode    = 0;
		this.offset  = 0;
		this.length  = (short) length;
		// Two bytes per character; the copy starts at index 0 however far into src the characters
		// began.
		bytes   = new byte[length << 1];
	
		for (int i = 0; i < length; i++) {
			int j = i << 1;

			bytes[j] = (byte) (src[offset + i] >> 8);
			bytes[j+1] = (byte) src[offset + i];
		}
	}

	public ByteString(int len, int mode) {
		// mode requested
		this.mode |= 0xFFFFFF80;
		this.mode |= mode;
		// allocate with increased size, because of stuffing.
		bytes = new byte[(mode==0?(len << 1):len)];

		this.offset = 0;
		this.length = 0;
	}

	private boolean isModifiable() {
		if ((this.mode & 0xFFFFFF80) != 0)
			return true;
		else
			return false;
	}

	final public ByteString append(ByteString b) {
		if (!isModifiable())
			return this;

		byte lModeAppendee = 0x7F;
		// Masking with 0x7F strips the modifiable flag so only the layout mode is compared.
		byte rModeAppendee = (byte) (b.mode & lModeAppendee);
		byte lModeAppender = 0x7F;
		byte rModeAppender = (byte) (this.mode & lModeAppender);
		int offset;
	
		// Refuses only a character-mode source into a byte-mode target, since two-byte characters
		// cannot be narrowed.
		if ((rModeAppender != rModeAppendee) && (rModeAppendee != 1) && 
			(rModeAppender != 0))
			return this;
	
		// The write position is the end of the current text, counted in bytes for the target's
		// layout.
		offset = this.offset + (rModeAppender==0?(length << 1):length);
		copyBytes(b.bytes, b.offset, this.bytes, offset, b.length, rModeAppendee, rModeAppender);
	
		this.length += b.length;
		return this;
	}

	final public ByteString append(String s) {
		if (!isModifiable())
			return this;

		short oldLength = length;

		// Length is raised before writing; setCharAt does not check it against the new length.
		this.length += s.length();
		
		for (int i = 0; i < s.length(); i++)
			setCharAt(oldLength + i, s.charAt(i));

		return this;
	}

	final public ByteString append(int v) {
		ByteString result = this;

		if (!isModifiable())
			return result;
		if (digits == null)
			digits = new byte[11];

		int k = 10, modulo;
		// A long holds the magnitude so negating Integer.MIN_VALUE does not overflow.
		long dividee = v;
	
		if (v < 0)
			dividee = -dividee;
	
		for (modulo = 10; modulo >= 0; modulo--) {
			// Digits are filled right to left; OR with '0' equals adding because 0..9 fit in its
			// zero low nibble. For -205, k ends at 8, the sign goes to 7, and 4 bytes "-205" are
			// appended.
			digits[modulo] = (byte) ('0' | (dividee % 10L));
			dividee = dividee / 10;
			if (digits[modulo] != '0')
				k = modulo;
		}
		if (v < 0) {
			digits[--k] = '-';
		}
	
		short appendLength = (short) (11 - k);
	
		byte mode = (byte) (result.mode & 0x7F);
		copyBytes(digits, k, result.bytes,
			result.offset + (mode == 0 ? (result.length << 1) : result.length),
			appendLength, 1, mode);
		result.length += appendLength;
	
		return result;
	}

	public final void setCharAt(int i, char ch) {
		if (!isModifiable())
			return;

		byte mode = (byte) (this.mode & 0x7F);
		short val = (short) ch;
		int offset;

		// In byte mode, characters above 0x7F are re-encoded before the low byte is stored.
		if ((val & 0xFFFF) > 0x7F && mode != 0)
			val = ByteStream.encodeExtended(val);

		offset = this.offset + (mode==0 ? (i << 1) : i);

		if (mode == 0) {
			bytes[offset++] = (byte) (val >> 8);
		}
		bytes[offset] = (byte) val;
	}

	final short charAt(int i) {
		// Character mode joins two unsigned bytes; byte mode returns the raw unsigned byte.
		if ((mode & 0x7F) == 0) {
			int offset = this.offset + (i << 1);
			return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset+1] & (0xFF)));
		}
		else
			return (short) (bytes[this.offset + i] & 0xFF);
	}

	public final String toString() {
		short i;
		StringBuffer s = new StringBuffer();
	
		for (i = 0; i < length; i++)
			s.append((char) charAt(i));
		return s.toString();
	}

	public final ByteString concat() {
		// s is an empty byte-mode string, so the result copies this text in this layout.
		ByteString s = new ByteString("");
		ByteString result;

		byte lModeAppendee = 0x7F;
		byte rModeAppendee = (byte) (s.mode & lModeAppendee);
		byte lModeAppender = 0x7F;
		byte rModeAppender = (byte) (this.mode & lModeAppender);

		result = new ByteString();
		result.length = (short) (this.length + s.length);
		result.offset = 0;
		if ((rModeAppender != rModeAppendee) && (rModeAppendee != 1)) {
			result.mode = 0;
		}
		else {
			// The masked mode carries no modifiable flag, so the returned copy ignores later
			// appends.
			result.mode = rModeAppender;
		}
		result.bytes = new byte[(result.mode==0?(result.length << 1):result.length)];

		int res = copyBytes(this.bytes, this.offset, result.bytes, 0,
			this.length, rModeAppender, result.mode);
		res += copyBytes(s.bytes, s.offset, result.bytes, res, s.length,
			rModeAppendee, result.mode);

		return result;
	}

	public final void setLength(int l) {
		if (!isModifiable())
			return;

		// Only the count changes; stored bytes are left as they are.
		this.length = (short) l;
	}
}
