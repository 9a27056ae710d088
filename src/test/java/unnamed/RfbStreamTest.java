/*
 * Feeds RfbStream canned server bytes from a byte array, with its output going to a buffer that is
 * never read. Each test calls one read method and checks either the parsed fields or the
 * IOException it throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The checks RfbStream makes on what a server sends; the bytes it writes are checked by the job tests.
 */
public class RfbStreamTest {

	static RfbStream server(byte[] bytes) throws IOException {
		return new RfbStream(new DataInputStream(new ByteArrayInputStream(bytes)), new ByteArrayOutputStream());
	}

	static void assertRefused(String bytes) throws IOException {
		try {
			// ISO8859_1 turns each character into exactly one byte, so the stream sees the 12
			// bytes as written.
			server(bytes.getBytes("ISO8859_1")).readServerVersion();
			fail("accepted " + bytes);
		} catch (IOException e) {
			assertEquals("This is not an RFB server", e.getMessage());
		}
	}

	@Test
	public void versionMustBeRfbWithTwoThreeDigitNumbers() throws IOException {
		RfbStream rfb = server("RFB 003.008\n".getBytes("ISO8859_1"));
		rfb.readServerVersion();
		assertEquals(3, rfb.versionMajor);
		assertEquals(8, rfb.versionMinor);
		assertRefused("RFX 003.008\n");
		// The minor number has only two digits, padded by a space to keep the length at 12.
		assertRefused("RFB 003.08 \n");
		// A space takes the place of the closing newline.
		assertRefused("RFB 003.008 ");
	}

	@Test(expected = IOException.class)
	public void securityTypesOtherThanNoneAndVncAreRefused() throws IOException {
		server(new byte[] { 0, 0, 0, 5 }).readSecurityType();
	}

	@Test
	public void rectanglesMustLieInsideTheFramebuffer() throws IOException {
		// 2,88 is 600 and 2,188 is 700; 600 + 200 reaches exactly the width of 800, but 700 + 200
		// = 900 passes it.
		RfbStream rfb = server(new byte[] { 2, 88, 0, 0, 0, (byte) 200, 0, 10, 0, 0, 0, 0, // 600,0 200x10
				2, (byte) 188, 0, 0, 0, (byte) 200, 0, 10, 0, 0, 0, 0 }); // 700,0 200x10
		rfb.framebufferWidth = 800;
		rfb.framebufferHeight = 600;
		rfb.readRectHeader();
		assertEquals(600, rfb.rectX);
		try {
			rfb.readRectHeader();
			fail();
		} catch (IOException e) {
			assertEquals("Framebuffer update rectangle too large: 200x10 at (700,0)", e.getMessage());
		}
	}

	@Test(expected = IOException.class)
	public void cutTextWithANegativeLengthIsRefused() throws IOException {
		// After three padding bytes, 0x80000000 is read as a signed int, giving a negative length.
		server(new byte[] { 0, 0, 0, (byte) 0x80, 0, 0, 0 }).readServerCutText();
	}
}
