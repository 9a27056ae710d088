package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes RFB protocol messages over a pair of streams.
 *
 */
public final class RfbStream {

	public DataInputStream input;
	public OutputStream output;

	public boolean initialized = false;
	public int versionMajor, versionMinor;
	public String serverName;
	public int framebufferWidth, framebufferHeight, bitsPerPixel;

	public int rectCount, rectX, rectY, rectWidth, rectHeight, encoding;
	
	public RfbStream(DataInputStream in, OutputStream out) throws IOException {
		input = in;
		output = out;
	}

	public final void close() {
		try {
			input.close();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===== Handshaking methods =====

	/*
	 * Reads the server protocol version out of the ProtocolVersion message.
	 */
	public final void readServerVersion() throws IOException {
		byte[] versionBuf = new byte[12]; // "RFB xxx.yyy\n"
		// Exactly 12 bytes. "RFB 003.008\n" gives versionMajor 3 and versionMinor 8, and any other
		// shape is rejected.
		input.readFully(versionBuf);
		if (versionBuf[0] != 'R' || versionBuf[1] != 'F' || versionBuf[2] != 'B' || versionBuf[3] != ' '
				|| versionBuf[4] < '0' || versionBuf[4] > '9' || versionBuf[5] < '0' || versionBuf[5] > '9'
				|| versionBuf[6] < '0' || versionBuf[6] > '9' || versionBuf[7] != '.' || versionBuf[8] < '0'
				|| versionBuf[8] > '9' || versionBuf[9] < '0' || versionBuf[9] > '9' || versionBuf[10] < '0'
				|| versionBuf[10] > '9' || versionBuf[11] != '\n')
			throw new IOException("This is not an RFB server");
		versionMajor = (versionBuf[4] - '0') * 100 + (versionBuf[5] - '0') * 10 + (versionBuf[6] - '0');
		versionMinor = (versionBuf[8] - '0') * 100 + (versionBuf[9] - '0') * 10 + (versionBuf[10] - '0');
	}

	/*
	 * Send the client protocol version, which is always 3.3.
	 */
	public final void writeClientVersion() throws IOException {
		// The client answers 3.3 whatever the server offered, which fixes the rest of the
		// handshake to the 3.3 layout.
		output.write("RFB 003.003\n".getBytes("ISO8859_1"));
		output.flush();
	}

	/**
	 * Reads the security type selected by the server. A server error message is reported as an IOException.
	 * 
	 * @return the type of security selected by the server.
	 * @throws IOException
	 */
	public final int readSecurityType() throws IOException {
		// In RFB 3.3 the server picks the type and sends it as a 4-byte value. Type 0 is followed
		// by a length-prefixed reason, which becomes the exception message.
		int securityType = input.readInt();
		switch (securityType) {
		case 0: // error
			int length = input.readInt();
			throw new IOException(readString(length));
		case 1: // none
			break;
		case 2: // VNC
			break;
		default:
			throw new IOException("Unknown authentication scheme from RFB server " + securityType);
		}
		return securityType;
	}

	public final void writeSharedFlag(boolean share) throws IOException {
		// ClientInit is this single byte; nonzero asks the server to keep other clients connected.
		output.write(share ? 1 : 0);
		output.flush();
	}

	/*
	 * Reads the server initialisation message
	 */
	public final void readServerInit() throws IOException {
		// screen size
		framebufferWidth = input.readUnsignedShort();
		framebufferHeight = input.readUnsignedShort();

		// PIXEL_FORMAT
		bitsPerPixel = input.readUnsignedByte();
		// Every pixel-format field must be consumed to keep the stream aligned, but only bits per
		// pixel is kept.
		input.readUnsignedByte(); // depth
		input.readUnsignedByte(); // byte-order
		input.readUnsignedByte(); // true-colour flag
		input.readUnsignedShort(); // red-max
		input.readUnsignedShort(); // green-max
		input.readUnsignedShort(); // blue-max
		input.readUnsignedByte(); // red-shift
		input.readUnsignedByte(); // green-shift
		input.readUnsignedByte(); // blue-shift

		// pad
		byte[] padding = new byte[3];
		input.readFully(padding);

		// session name
		int nameLength = input.readInt();
		serverName = readString(nameLength);

		initialized = true;
	}

	// ===== Server message-handling methods =====

	public final int readMessageType() throws IOException {
		// Returns -1 at end of stream instead of throwing.
		return input.read();
	}

	public final void readFramebufferUpdateHeader() throws IOException {
		input.readByte(); // padding
		rectCount = input.readUnsignedShort();
	}

	public final void readRectHeader() throws IOException {
		rectX = input.readUnsignedShort();
		rectY = input.readUnsignedShort();
		rectWidth = input.readUnsignedShort();
		rectHeight = input.readUnsignedShort();
		encoding = input.readInt();
		// The rectangle must lie inside the framebuffer: at width 800, x 700 with width 200
		// reaches 900 and is rejected. Both terms are 16-bit, so the sum cannot overflow.
		if (rectX + rectWidth > framebufferWidth || rectY + rectHeight > framebufferHeight)
			throw new IOException("Framebuffer update rectangle too large: " + rectWidth + "x" + rectHeight + " at ("
					+ rectX + "," + rectY + ")");
	}
	
	public final String readServerCutText() throws IOException {
		byte[] padding = new byte[3];
		input.readFully(padding);
		int length = input.readInt();
		return readString(length);
	}

	/*
	 * Reads a string of the given length, buffering it as the data arrives.
	 */
	private String readString(int length) throws IOException {
		// readInt is signed, so a length of 2^31 or more arrives negative.
		if (length < 0)
			throw new IOException("Invalid string length from RFB server: " + length);
		// The buffer grows in chunks as bytes arrive, so a large claimed length takes memory only
		// for data actually received. A zero length skips the loop and returns an empty string.
		int chunkSize = Math.min(length, 4096);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunkSize);
			input.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return new String(buf.toByteArray(), "ISO8859_1");
	}

	// ===== Client message-handling methods =====

	/*
	 * Request an update of the given framebuffer region.
	 */
	public final void sendFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
		byte b[] = new byte[10];
		b[0] = 3; // framebuffer update request
		b[1] = (byte) (incremental ? 1 : 0); // incremental
		// Each value goes out as 16-bit big-endian, so only its low 16 bits are sent: x = 300
		// becomes 0x01, 0x2C.
		b[2] = (byte) ((x >> 8) & 0xff); // x-position
		b[3] = (byte) (x & 0xff);
		b[4] = (byte) ((y >> 8) & 0xff); // y-position
		b[5] = (byte) (y & 0xff);
		b[6] = (byte) ((w >> 8) & 0xff); // width
		b[7] = (byte) (w & 0xff);
		b[8] = (byte) ((h >> 8) & 0xff); // height
		b[9] = (byte) (h & 0xff);
		output.write(b);
		output.flush();
	}

	/*
	 * Set new pixel format, remembering the bits per pixel locally.
	 */
	public final void sendSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian,
			boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift)
			throws IOException {

		// This overwrites the value from ServerInit, since later pixel data arrives in the format
		// set here.
		this.bitsPerPixel = bitsPerPixel;

		// build the message
		byte[] b = new byte[20];
		b[0] = 0; // set pixel format
		// 3 bytes padding
		b[4] = (byte) bitsPerPixel; // bits per pixel
		b[5] = (byte) depth; // depth
		b[6] = (byte) (bigEndian ? 1 : 0); // big-endian-flag
		b[7] = (byte) (trueColour ? 1 : 0); // true-colour-flag
		b[8] = (byte) ((redMax >> 8) & 0xff); // red-max
		b[9] = (byte) (redMax & 0xff);
		b[10] = (byte) ((greenMax >> 8) & 0xff); // green-max
		b[11] = (byte) (greenMax & 0xff);
		b[12] = (byte) ((blueMax >> 8) & 0xff); // blue-max
		b[13] = (byte) (blueMax & 0xff);
		b[14] = (byte) redShift; // red-shift
		b[15] = (byte) greenShift; // green-shift
		b[16] = (byte) blueShift; // blue-shift
		// 3 bytes padding

		output.write(b);
		output.flush();
	}

	/*
	 * Informs the server of the encoding schemes we can handle.
	 */
	public final void sendSetEncodings(int[] encodings, int count) throws IOException {
		// The message is four header bytes plus four per encoding, so count 2 gives 12 bytes, and
		// count must not exceed encodings.length. Values are written as 32-bit two's complement,
		// so negative encodings pass through.
		byte[] b = new byte[4 + 4 * count];
		b[0] = 2; // set encodings
		// b[1]: padding
		b[2] = (byte) ((count >> 8) & 0xff);
		b[3] = (byte) (count & 0xff);
		for (int i = 0; i < count; i++) {
			int enc = encodings[i];
			b[4 + 4 * i] = (byte) ((enc >> 24) & 0xff);
			b[5 + 4 * i] = (byte) ((enc >> 16) & 0xff);
			b[6 + 4 * i] = (byte) ((enc >> 8) & 0xff);
			b[7 + 4 * i] = (byte) (enc & 0xff);				
		}
		output.write(b);
		output.flush();
	}

	/*
	 * Indicates key presses and releases to the server. "keysym" indicates the actual key pressed (a valid X11 keysym).
	 */
	public final void sendKeyEvent(int keysym, boolean down) throws IOException {
		byte[] b = new byte[8];
		b[0] = 4; // key event
		b[1] = (byte) (down ? 1 : 0); // down-flag
		b[2] = 0; // padding
		b[3] = 0; // padding
		b[4] = (byte) ((keysym >> 24) & 0xff); // x11 keysym
		b[5] = (byte) ((keysym >> 16) & 0xff);
		b[6] = (byte) ((keysym >> 8) & 0xff);
		b[7] = (byte) (keysym & 0xff);
		output.write(b, 0, 8);
		output.flush();
	}
	
	/*
	 * Sends text as a press/release pair per character.
	 * Control characters (below 32) are sent as keysym 0xFF00 | char, all others as is.
	 */
	public final void sendText(char[] chars) throws IOException {
		// 16 bytes per character, a press and a release message, gathered so the whole text goes
		// out in one write and flush.
		byte[] b = new byte[chars.length * 16];
		int i = 0;
		for (int j = 0 ; j < chars.length ; j++) {
			int keysym = chars[j];
			// Control characters map into the 0xFF00 range: '\r' (13) becomes 0xFF0D and '\b' (8)
			// becomes 0xFF08, the same keysyms the key list sends for Enter and Backspace.
			if (keysym < 32) // control character
				keysym |= 0xff00;
			for (int k = 0 ; k < 2 ; k++) {
				b[i++] = 4; // key event
				b[i++] = (byte) (1 - k); // down-flag
				b[i++] = 0; // padding
				b[i++] = 0; // padding
				b[i++] = (byte) ((keysym >> 24) & 0xff); // x11 keysym
				b[i++] = (byte) ((keysym >> 16) & 0xff);
				b[i++] = (byte) ((keysym >> 8) & 0xff);
				b[i++] = (byte) (keysym & 0xff);
			}
		}
		output.write(b, 0, i);
		output.flush();
	}

	/*
	 * Read the colour map entries (pixel value to RGB intensity mapping).
	 */
	public final int[] readColourMap() throws IOException {
		input.readByte(); // padding
		// The first-colour field is read only to stay aligned; entry 0 of the returned array is
		// the first colour sent.
		input.readUnsignedShort(); // first colour
		int colourCount = input.readUnsignedShort();
		
		// read whole map into buffer first
		byte[] b = new byte[colourCount * 6]; // { R1, G1, B1, R2, ... } as 16-bit values
		input.readFully(b);
		
		// unpack colours into array, using the high byte of each value
		int[] palette = new int[colourCount];
		// Each colour is three 16-bit values and only each high byte is kept, so R 0xFFFF, G
		// 0x8000, B 0x0000 gives 0xFF8000.
		for (int i = 0; i < colourCount; i++)
			palette[i] = (((b[6 * i + 0] & 0xff) << 16) | ((b[6 * i + 2] & 0xff) << 8) | (b[6 * i + 4] & 0xff));
		
		return palette;
	}

	/*
	 * Indicate a change in the mouse position.
	 */
	public final void sendPointerEvent(int x, int y, int buttonMask) throws IOException {
		byte[] b = new byte[6];
		b[0] = 5; // pointer event message
		b[1] = (byte) buttonMask;
		b[2] = (byte) ((x >> 8) & 0xff);
		b[3] = (byte) (x & 0xff);
		b[4] = (byte) ((y >> 8) & 0xff);
		b[5] = (byte) (y & 0xff);
		output.write(b);
		output.flush();
	}
}
