package net.quamefen.vnc.vnc2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.RecordSettings;
import unnamed.VncConnectionThread;

/**
 * Runs each job through the MIDlet in MicroEmulator's Headless device, with a scripted RFB server on
 * 127.0.0.1 that answers the MIDlet and checks the bytes it sends.
 */
public class VNC2GoTest {

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	VNC2Go midlet;
	ServerSocket server;
	Socket peer;
	DataInputStream in; // what the MIDlet sends
	DataOutputStream out; // what the server sends
	Displayable lastAlert;

	@Before
	public void start() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", VNC2Go.class.getName() });
		else
			launch();
		midlet = (VNC2Go) MIDletBridge.getCurrentMIDlet();
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
	}

	@After
	public void exit() throws Exception {
		endSession();
		server.close();
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			midlet.destroyApp(true);
		RecordStore.deleteRecordStore("config");
	}

	@Test
	public void startShowsTheFormWithDefaultsThenWithTheStoredSettings() throws Exception {
		await(() -> midlet.display.getCurrent() == midlet.connectForm);
		assertEquals("VNC Connection", midlet.connectForm.getTitle());
		assertEquals("", midlet.hostField.getString());
		assertEquals("176", midlet.widthField.getString());
		assertEquals("176", midlet.heightField.getString());
		assertTrue(midlet.bufferChoice.isSelected(0));

		connect("", 100, 50, false);
		endSession();
		midlet.destroyApp(true);
		midlet = launch();
		assertEquals("127.0.0.1:" + server.getLocalPort(), midlet.hostField.getString());
		assertEquals("100", midlet.widthField.getString());
		assertEquals("50", midlet.heightField.getString());
		assertFalse(midlet.bufferChoice.isSelected(0));
	}

	// buffered and not
	@Test
	public void connectWithPasswordShowsTheDesktopAndStoresTheSettings() throws Exception {
		for (boolean buffered : new boolean[] { false, true }) {
			connect("secret", 64, 32, buffered);
			out.writeInt(2); // VNC authentication
			for (int i = 0; i < 16; i++)
				out.write(i);
			// the challenge 00..0f encrypted with "secret" (known answer, OpenSSL)
			expect(0xee, 0x22, 0x53, 0x9f, 0x33, 0xa5, 0x98, 0x3e, 0xc1, 0x2f, 0x9c, 0x2e, 0xdb, 0xc9, 0x95, 0xdd);
			out.writeInt(0);
			init(64, 32);
			palette();
			rect(3, 2, 1, 1, 0);
			out.write(1);
			expectUpdate(1, 0, 0, 64, 32);
			assertPixels(RED, 3, 2);
			assertSame(midlet.canvas, midlet.display.getCurrent());
			assertEquals("127.0.0.1:" + server.getLocalPort(), RecordSettings.getString("host", null));
			assertEquals("64", RecordSettings.getString("width", null));
			assertEquals("32", RecordSettings.getString("height", null));
			assertEquals(buffered, RecordSettings.getBoolean("buffer", !buffered));
			endSession();
		}
	}

	@Test
	public void refusedInputEndsInAnAlert() throws Exception {
		String[][] cases = { { "", "176", "176" }, { "127.0.0.1:x", "176", "176" }, { "127.0.0.1", "0", "176" },
				{ "127.0.0.1", "176", "177" } };
		String[] alerts = { "Invalid host/port", "Invalid host/port", "invalid display width/height",
				"invalid display width/height" };
		await(() -> midlet.display.getCurrent() == midlet.connectForm);
		for (int i = 0; i < cases.length; i++) {
			midlet.hostField.setString(cases[i][0]);
			midlet.widthField.setString(cases[i][1]);
			midlet.heightField.setString(cases[i][2]);
			midlet.commandAction(midlet.connectCommand, midlet.connectForm);
			assertEquals(alerts[i], alert());
		}
	}

	// failures on the way to and from the server
	@Test
	public void serverFailuresEndInAnAlert() throws Exception {
		connect("wrong", 64, 32, true);
		out.writeInt(2);
		out.write(new byte[16]);
		in.readFully(new byte[16]);
		out.writeInt(1);
		assertEquals("VNC authentication failed", alert());
		endSession();

		connect("", 64, 32, true);
		out.writeInt(0);
		out.writeInt(8);
		out.writeBytes("too many");
		assertEquals("too many", alert());
		endSession();

		connected(64, 32, 64, 32);
		rect(0, 0, 1, 1, 7);
		assertEquals("Unsupported RFB rectangle encoding 7", alert());
		endSession();

		connected(64, 32, 64, 32);
		rect(0, 0, 4, 4, 2);
		out.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 3, 0, 0, 0, 2, 0, 1 }); // one subrect, 2 wide at x=3
		assertTrue(alert().startsWith("Invalid subrectangle"));
		endSession();

		connected(64, 32, 64, 32);
		out.write(9);
		assertEquals("Unknown RFB message type 9", alert());
		endSession();

		// The emulator shows the canvas asynchronously: with the canvas already shown, the session's
		// first status repaint waits for it, and a refused connection's alert cannot be covered.
		midlet.display.setCurrent(midlet.canvas);
		await(() -> midlet.display.getCurrent() == midlet.canvas);
		server.close();
		fill("127.0.0.1:" + server.getLocalPort(), "", 64, 32, true);
		midlet.commandAction(midlet.connectCommand, midlet.connectForm);
		assertTrue(alert().startsWith("cannot connect to 127.0.0.1:" + server.getLocalPort()));
	}

	@Test
	public void updatesOfEachEncodingAreDrawnThroughThePalette() throws Exception {
		connected(64, 32, 64, 32);
		palette();
		rect(0, 0, 2, 1, 0); // Raw
		out.write(new byte[] { 1, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		rect(4, 0, 4, 4, 2); // RRE: background 1, a 2x2 subrect of 3 at 1,1
		out.write(new byte[] { 0, 0, 0, 1, 1, 3, 0, 1, 0, 1, 0, 2, 0, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		rect(8, 0, 4, 4, 4); // CoRRE: the same with byte coordinates
		out.write(new byte[] { 0, 0, 0, 1, 1, 3, 1, 1, 2, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		// Hextile, two tiles: background 1, foreground 3 and a 1x1 subrect at 2,0; then a raw 4x2 tile of 2
		rect(0, 8, 20, 2, 5);
		out.write(new byte[] { 14, 1, 3, 1, 0x20, 0x00, 1, 2, 2, 2, 2, 2, 2, 2, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		out.write(new byte[] { 3, 0, 0, 0, 0, 0, 0, 5 }); // server cut text
		out.writeBytes("hello");
		out.write(2); // bell
		rect(2, 0, 1, 1, 0);
		out.write(3);
		expectUpdate(1, 0, 0, 64, 32);

		assertPixels(RED, 0, 0, 4, 0, 7, 3, 8, 0, 11, 3, 0, 8, 15, 9);
		assertPixels(GREEN, 1, 0, 16, 8, 19, 9);
		assertPixels(BLUE, 2, 0, 5, 1, 6, 2, 9, 1, 2, 8);
		assertPixels(WHITE, 20, 9);
	}

	@Test
	public void hextileKeepsColoursAcrossTilesAndSkipsSubrectsOutsideTheTile() throws Exception {
		connected(64, 32, 64, 32);
		palette();
		rect(0, 0, 32, 16, 5);
		// tile 1: background 1, coloured subrects: 2x2 of 3 at 0,0 and one of 2 reaching past the tile
		// tile 2: no background (1 is kept), foreground 2 with a 1x1 subrect at 0,0
		out.write(new byte[] { 26, 1, 2, 3, 0x00, 0x11, 2, (byte) 0xF0, 0x10, 12, 2, 1, 0x00, 0x00 });
		expectUpdate(1, 0, 0, 64, 32);
		assertPixels(BLUE, 1, 1);
		assertPixels(RED, 15, 0, 17, 0, 31, 15);
		assertPixels(GREEN, 16, 0);
	}

	@Test
	public void rectanglesTooLargeForMemoryAreSkippedByTheirEncodedLength() throws Exception {
		int width = 49981, height = 42966; // width * height bytes are more than a Java array may hold
		connected(width, height, 64, 32);
		palette();
		rect(0, 0, width, height, 2); // RRE
		out.write(new byte[] { 0, 0, 0, 1, 1, 3, 0, 1, 0, 1, 0, 2, 0, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		rect(0, 0, width, height, 4); // CoRRE
		out.write(new byte[] { 0, 0, 0, 1, 1, 3, 1, 1, 2, 2 });
		expectUpdate(1, 0, 0, 64, 32);
		// Hextile: a raw tile, a tile with both colours and two coloured subrects, empty tiles, and the
		// last tile raw at its 13x6 size
		byte[] tiles = new byte[3124 * 2686 + 256 + 9 + 78];
		tiles[0] = 1;
		byte[] second = { 30, 1, 3, 2, 2, 0x00, 0x11, 3, 0x22, 0x00 };
		System.arraycopy(second, 0, tiles, 257, second.length);
		tiles[tiles.length - 79] = 1;
		rect(0, 0, width, height, 5);
		out.write(tiles);
		expectUpdate(1, 0, 0, 64, 32);
		rect(0, 0, 1, 1, 0);
		out.write(2);
		expectUpdate(1, 0, 0, 64, 32);
		assertPixels(GREEN, 0, 0);
	}

	@Test
	public void panModeMovesTheViewByAScreenAndFireCentresThePointer() throws Exception {
		connectedToWideDesktop();
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM8);
		assertEquals(100, midlet.canvas.offsetX);
		assertEquals(50, midlet.canvas.offsetY);
		press(midlet.canvas.getKeyCode(Canvas.LEFT), Canvas.KEY_NUM2);
		assertEquals(0, midlet.canvas.offsetX);
		assertEquals(0, midlet.canvas.offsetY);
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
		expectPointer(0, 150, 75);
		expectUpdate(0, 100, 50, 100, 50);
	}

	@Test
	public void updateOverlappingTheViewEdgeIsDrawnWhereItOverlaps() throws Exception {
		connectedToWideDesktop();
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM8);
		rect(96, 46, 8, 8, 0); // reaches into the view at 100,50 from left and top
		out.write(new byte[64]);
		expectUpdate(1, 100, 50, 100, 50);
		rect(0, 0, 8, 8, 0); // wholly outside
		for (int i = 0; i < 64; i++)
			out.write(7);
		expectUpdate(1, 100, 50, 100, 50);
		assertPixels(0, 3, 0, 0, 3);
		assertPixels(WHITE, 4, 4);
	}

	@Test
	public void pointerModeMovesClicksAndScrollsAtTheEdge() throws Exception {
		connectedToWideDesktop();
		press(Canvas.KEY_STAR, Canvas.KEY_NUM6);
		expectPointer(0, 10, 10);
		expectPointer(0, 20, 10);
		expectPointer(0, 20, 10);
		int[] keys = { Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			expectPointer(1 << i, 20, 10);
			expectPointer(0, 20, 10);
		}
		press(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8);
		for (int y = 20; y < 49; y += 10) {
			expectPointer(0, 20, y);
			expectPointer(0, 20, y);
		}
		expectPointer(0, 20, 49); // the bottom edge scrolls the view down by half a screen
		expectUpdate(0, 0, 25, 100, 50);
		expectPointer(0, 20, 49);
		Image screen = Image.createImage(176, 176);
		midlet.canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 19, 23, 1, 1); // the pointer's outline at 20,49 - 25 - 1
		assertEquals(0, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void keyboardModeSendsCursorAndEditingKeys() throws Exception {
		connected(64, 32, 64, 32);
		press(Canvas.KEY_STAR, Canvas.KEY_STAR);
		expectPointer(0, 10, 10); // the pointer mode passed on the way
		int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5,
				Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM1, Canvas.KEY_NUM3 };
		int[] keysyms = { 0xff52, 0xff54, 0xff51, 0xff53, 0xff0d, 0xff1b, 0xffff, 0xff09, ' ' };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			expectKey(1, keysyms[i]);
			expectKey(0, keysyms[i]);
			expectUpdate(0, 0, 0, 64, 32);
		}
	}

	@Test
	public void textCommandSendsTheTextAndExitSendsNothing() throws Exception {
		connected(64, 32, 64, 32);
		midlet.commandAction(midlet.textCommand, midlet.canvas);
		await(() -> midlet.display.getCurrent() == midlet.textForm);
		midlet.textField.setString("A\b");
		midlet.commandAction(midlet.exitCommand, midlet.textForm);
		await(() -> midlet.display.getCurrent() == midlet.canvas);
		midlet.commandAction(midlet.okCommand, midlet.textForm);
		expectKey(1, 'A');
		expectKey(0, 'A');
		expectKey(1, 0xff08); // control characters go as 0xFF00 keysyms
		expectKey(0, 0xff08);
	}

	@Test
	public void keysCommandSendsTheChosenSequenceAndCancelSendsNothing() throws Exception {
		connected(64, 32, 64, 32);
		midlet.commandAction(midlet.keysCommand, midlet.canvas);
		await(() -> midlet.display.getCurrent() == midlet.keyList);
		midlet.keyList.setSelectedIndex(0, true);
		midlet.commandAction(midlet.cancelCommand, midlet.keyList);
		midlet.keyList.setSelectedIndex(11, true); // Ctrl-Alt-Del
		midlet.commandAction(midlet.okCommand, midlet.keyList);
		midlet.keyList.setSelectedIndex(6, true); // Shift Up
		midlet.commandAction(midlet.okCommand, midlet.keyList);
		expectKey(1, 0xffe3);
		expectKey(1, 0xffe9);
		expectKey(1, 0xffff);
		expectKey(0, 0xffff);
		expectKey(0, 0xffe9);
		expectKey(0, 0xffe3);
		expectKey(0, 0xffe1);
	}

	@Test
	public void disconnectEndsTheSessionAndConnectingAgainWorks() throws Exception {
		connected(64, 32, 64, 32);
		midlet.commandAction(midlet.disconnectCommand, midlet.canvas);
		assertEquals("Disconnected", alert());
		assertEquals(-1, in.read());
		endSession();
		connected(64, 32, 64, 32);
	}

	@Test
	public void exitClosesTheSettingsAndEndsTheMidlet() throws Exception {
		midlet.commandAction(midlet.exitCommand, midlet.connectForm);
		assertNull(RecordSettings.store);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseAndResumeKeepOneSetOfWorkingCommands() throws Exception {
		connected(64, 32, 64, 32);
		midlet.pauseApp();
		midlet.startApp();
		assertEquals("Disconnected", alert()); // the session from before the pause ends
		assertEquals(-1, in.read());
		endSession();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertEquals(3, ((Vector<?>) commands.invoke(midlet.canvas)).size());
		connected(64, 32, 64, 32);
		midlet.commandAction(midlet.keysCommand, midlet.canvas);
		await(() -> midlet.display.getCurrent() == midlet.keyList);
	}

	@Test
	public void recordSettingsMatchWholeKeysAndReplaceValues() throws Exception {
		RecordSettings.setString("ab", "1");
		RecordSettings.setString("a", "2");
		RecordSettings.setString("a", "3");
		RecordSettings.setBoolean("b", false);
		assertEquals("1", RecordSettings.getString("ab", null));
		assertEquals("3", RecordSettings.getString("a", null));
		assertFalse(RecordSettings.getBoolean("b", true));
		RecordSettings.setString("a", null);
		assertEquals("none", RecordSettings.getString("a", "none"));
		assertEquals("1", RecordSettings.getString("ab", null));
	}

	// Starts the MIDlet again in the running emulator, as the phone does on a later start.
	static VNC2Go launch() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return (VNC2Go) MIDletBridge.getCurrentMIDlet();
	}

	// ===== the scripted server =====

	void fill(String host, String password, int width, int height, boolean buffered) {
		midlet.hostField.setString(host);
		midlet.passwordField.setString(password);
		midlet.widthField.setString(String.valueOf(width));
		midlet.heightField.setString(String.valueOf(height));
		midlet.bufferChoice.setSelectedFlags(new boolean[] { buffered });
	}

	// Presses Connect and answers up to the security type, as an RFB 3.8 server.
	void connect(String password, int width, int height, boolean buffered) throws Exception {
		fill("127.0.0.1:" + server.getLocalPort(), password, width, height, buffered);
		midlet.commandAction(midlet.connectCommand, midlet.connectForm);
		peer = server.accept();
		peer.setSoTimeout(5000);
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
		out.writeBytes("RFB 003.008\n");
		byte[] version = new byte[12];
		in.readFully(version);
		assertEquals("RFB 003.003\n", new String(version, "ISO8859_1"));
	}

	// Answers ClientInit with a desktop of this size; checks the pixel format, encodings and first request.
	void init(int width, int height) throws Exception {
		expect(0); // not shared
		out.writeShort(width);
		out.writeShort(height);
		out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		out.writeInt(4);
		out.writeBytes("test");
		expect(0, 0, 0, 0, 8, 8, 0, 0, 0, 7, 0, 7, 0, 3, 0, 3, 6, 0, 0, 0);
		expect(2, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 4, 0, 0, 0, 2, 0, 0, 0, 0);
		expectUpdate(0, 0, 0, midlet.canvas.viewWidth, midlet.canvas.viewHeight);
	}

	void connected(int width, int height, int viewWidth, int viewHeight) throws Exception {
		connect("", viewWidth, viewHeight, true);
		out.writeInt(1); // no authentication
		init(width, height);
	}

	// A 200x100 desktop in a 100x50 view; the first update, outside the view, gives the canvas the desktop's size.
	void connectedToWideDesktop() throws Exception {
		connected(200, 100, 100, 50);
		rect(199, 99, 1, 1, 0);
		out.write(0);
		expectUpdate(1, 0, 0, 100, 50);
	}

	// Colours 0 to 3: black, red, green, blue; only each value's high byte counts.
	void palette() throws Exception {
		out.write(new byte[] { 1, 0, 0, 0, 0, 4 });
		int[] values = { 0, 0, 0, 0xFF12, 0x34, 0x56, 0x78, 0xFF9A, 0xBC, 0, 0, 0xFFFF };
		for (int value : values)
			out.writeShort(value);
	}

	// A framebuffer update of one rectangle; its data follows.
	void rect(int x, int y, int width, int height, int encoding) throws Exception {
		out.write(new byte[] { 0, 0, 0, 1 });
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(width);
		out.writeShort(height);
		out.writeInt(encoding);
	}

	void expect(int... bytes) throws Exception {
		for (int i = 0; i < bytes.length; i++)
			assertEquals("byte " + i, bytes[i] & 0xff, in.readUnsignedByte());
	}

	void expectUpdate(int incremental, int x, int y, int width, int height) throws Exception {
		expect(3, incremental, x >> 8, x, y >> 8, y, width >> 8, width, height >> 8, height);
	}

	void expectPointer(int mask, int x, int y) throws Exception {
		expect(5, mask, x >> 8, x, y >> 8, y);
	}

	void expectKey(int down, int keysym) throws Exception {
		expect(4, down, 0, 0, 0, 0, keysym >> 8, keysym);
	}

	void press(int... keyCodes) {
		for (int keyCode : keyCodes)
			midlet.canvas.keyPressed(keyCode);
	}

	// Checks the frame buffer's colour at each x, y pair.
	void assertPixels(int colour, int... xy) {
		int[] rgb = new int[1];
		for (int i = 0; i < xy.length; i += 2) {
			midlet.canvas.frameBuffer.getRGB(rgb, 0, 1, xy[i], xy[i + 1], 1, 1);
			assertEquals("pixel " + xy[i] + "," + xy[i + 1], colour, rgb[0] & 0xFFFFFF);
		}
	}

	// Waits for an alert that was not there before and gives its text.
	String alert() throws Exception {
		await(() -> midlet.display.getCurrent() instanceof Alert && midlet.display.getCurrent() != lastAlert);
		lastAlert = midlet.display.getCurrent();
		return ((Alert) lastAlert).getString();
	}

	// Stops the session, closes the server's end and waits for the session thread to finish.
	void endSession() throws Exception {
		midlet.session.stop();
		if (peer != null)
			peer.close();
		peer = null;
		await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(VncConnectionThread.class.getName()))));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 100);
			Thread.sleep(50);
		}
	}
}
