/*
 * Runs one RFB (VNC) client session on its own thread. connect stores the parameters and starts
 * run, which opens a socket and performs the version handshake and security negotiation (none, or
 * a DES challenge). It then exchanges the init messages, sets pixel format and encodings, and
 * loops decoding server messages, handing decoded pixels and palettes to the viewer. Other threads
 * call stop to end the loop, and call requestUpdate, sendPointer, sendKeys and sendKey to write
 * through rfb, which exists only once run has created it. Any exception ends the session, and the
 * finally block closes the streams, wakes waiters on this object and reports the reason to the
 * viewer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.quamefen.vnc.vnc2go.VNC2Go;

/** Connects to a VNC server and processes the messages it sends.
*/

public final class VncConnectionThread implements Runnable {


	/**
	 * Created inside run; the send methods dereference it, so calling them before run reaches that
	 * point throws NullPointerException.
	 */
	public RfbStream rfb;
	public String host;
	public int port;
	public String password;
	public int[] encodings;
	public boolean buffered; 	
	/**
	 * Volatile because stop writes it from another thread while run polls it between messages and
	 * in the idle wait loop.
	 */
	public volatile boolean stopped;
	public VNC2Go viewer;


	public VncConnectionThread(VNC2Go viewer) {
		this.viewer = viewer;
	}


	/**
	 * run only notices the flag while idle or between messages, so a message that is already being
	 * decoded finishes first.
	 */
	public final void stop() {
		synchronized(this) {
			stopped = true;
		}
	}


	public final void connect(String host, int port, String password, boolean buffered) {
		this.host = host;
		this.port = port;
		this.password = password;
		this.buffered = buffered;
		// Hextile, CoRRE, RRE, Raw
		encodings = new int[] { 5, 4, 2, 0 };
		// Reset here so that calling connect again after stop runs the message loop again.
		stopped = false;
		System.out.println("connecting to " +  host + " : " + port);
		// Each call starts a new thread, and that thread reads the fields set above.
		new Thread(this).start();
	}


	// note: this method is run inside a separate thread!

	public void run() {
		StreamConnection conn = null;
		// The default reason, reported when the loop ends through stop; a caught exception
		// replaces it with its message.
		String why = "Disconnected";
		try {
			viewer.setStatus("Connecting", true);
			try {
				// Any connection failure is rethrown as a RuntimeException, so it reaches the
				// catch below and becomes the disconnect reason.
				conn = (StreamConnection) Connector.open("socket://" + host + ":" + port);
			} catch (Throwable e) {
				throw new RuntimeException("cannot connect to " + host + ":" + port + "(" + e + ")");
			}

			InputStream in = conn.openInputStream();
			// ReadAheadInputStream's available adds its buffered bytes to the socket's count, so
			// data already pulled into the 2048-byte buffer is not missed.
			if (buffered) in = new ReadAheadInputStream(in, 2048);
			DataInputStream dataIn = new DataInputStream(in);
			DataOutputStream dataOut = conn.openDataOutputStream();

			viewer.setStatus("Connected", true);

			rfb = new RfbStream(dataIn, dataOut);

			// handshake protocol version 
			viewer.setStatus("Recv version...", true);
			rfb.readServerVersion();
			System.out.println("server supports RFB protocol version " + rfb.versionMajor + "." + rfb.versionMinor);
			viewer.setStatus("Send version...", true);

			rfb.writeClientVersion();
            
			// authenticate connection
			System.out.println("authenticating...");
			viewer.setStatus("Authenticating", true);
			int secscheme = rfb.readSecurityType();
			// Only scheme 1 (none) and scheme 2 (VNC authentication) are handled; any other value
			// ends the session.
			switch (secscheme) {
			case 1: // no authentication
				// none needed
				System.out.println("No authentication needed");
				break;

			case 2: // VNC authentication
				// process VNC authentication challenge
				System.out.println("Processing VNC authentication");
				byte[] challenge = new byte[16];
				rfb.input.readFully(challenge);
				byte[] key = new byte[8];
				byte[] pwbytes = password.getBytes("ISO8859_1");
				// The password is truncated or zero-padded to exactly 8 key bytes; for example, a
				// 6-byte password leaves the last 2 key bytes at 0.
				System.arraycopy(pwbytes, 0, key, 0, Math.min(pwbytes.length, key.length));
				DesCipher des = new DesCipher(key);

				// Each 8-byte half of the challenge is encrypted in place, and the encrypted
				// challenge is the response sent back to the server.
				des.encrypt(challenge, 0, challenge, 0);
				des.encrypt(challenge, 8, challenge, 8);
				rfb.output.write(challenge);
				rfb.output.flush();
				// The server replies 0 for success, 1 for failure or 2 for too many attempts;
				// anything but 0 ends the session.
				int authResult = rfb.input.readInt();
				switch (authResult) {
				case 0:        			
					System.out.println("VNC authentication succeeded"); 
					break;
				case 1:   
					throw new RuntimeException("VNC authentication failed");
				case 2:   	
					throw new RuntimeException("VNC authentication failed - too many attempts");
				default:
					throw new RuntimeException("Unknown VNC authentication result " + authResult);
				}
				break;
			default:
				throw new RuntimeException("Unsupported authentication scheme (" + secscheme + ")");
			}

			// attempt to initialize connection
			viewer.setStatus("Initializing", true);
			System.out.println("sending client init");
			// A shared flag of false asks the server for exclusive use of the desktop.
			rfb.writeSharedFlag(false);


			// This call will confirm desktop details
			System.out.println("getting server init");
			rfb.readServerInit();


			System.out.println("Desktop name is " + rfb.serverName);
			System.out.println("Desktop size is " + rfb.framebufferWidth + " x " + rfb.framebufferHeight);

			// The rectangle decoding below takes its bytes per pixel from rfb.bitsPerPixel, not
			// from these arguments.
			rfb.sendSetPixelFormat(8, 8, false, false, 7, 7, 3, 0, 3, 6);


			// set default colour map for 8-bit colour

			int[] cm = new int[256];
			// This identity palette maps index i to value i until a SetColourMapEntries message
			// (case 1) replaces it.
			for (int i = 0; i < cm.length; i++) cm[i] = i;
			viewer.setPalette(cm);


			System.out.println("pixel format set");

			// When rfb is not initialized, no encodings are sent.
			if (rfb.initialized) {
				rfb.sendSetEncodings(encodings, encodings.length);
				System.out.println("Set encodings");
			}

			// all done at this point
			System.out.println("Connection phase complete");
			viewer.setStatus("Updating", true);
			viewer.repaint(false);

			System.out.println("Got initial screen");

			// free up UI
			viewer.setStatus(null, false);

			// Main loop
			while (!stopped) {


				System.out.println("Reading message...");
				viewer.setStatus(null, false);

				// block on non-blocking read on input stream until something arrives
				while ((rfb.input.available() == 0) && (!stopped)) {
					try { Thread.sleep(50); } catch (InterruptedException e) {}
				}
				// continue re-tests the loop condition, which now exits.
				if (stopped) continue;

				// indicate remote screen activity
				viewer.setStatus(null, true);

				// A failed read of the type byte becomes -1, which case -1 turns into a
				// "Disconnected from host" error.
				int msgtype;
				// read message type, which is always the first byte
				try { msgtype = rfb.readMessageType(); }
				catch (IOException e) { msgtype = -1; }
				// Timing starts at the message type, so each rectangle's logged time includes the
				// rectangles decoded before it in the same update.
				long start = System.currentTimeMillis();
				switch (msgtype) {

				// cutting text received
				case 3:

					// Clipboard text from the server is only logged.
					String text = rfb.readServerCutText();
					System.out.println("Got ServerCutText: " + text);
					break;

					// bell!
				case 2:
					// Prints the BEL character.
					System.out.print((char) 7);
					break;

					// framebuffer update
				case 0:
					// The header sets rfb.rectCount; each rectangle header then sets the position,
					// size and encoding used below.
					rfb.readFramebufferUpdateHeader();
					{
						for (int i = 0; i < rfb.rectCount; i++) {
							rfb.readRectHeader();
							// determine size and position of screen rectangle we need to represent
							int x = rfb.rectX;
							int y = rfb.rectY;
							int w = rfb.rectWidth;
							int h = rfb.rectHeight;

							// bytes per pixel

							int Bpp = rfb.bitsPerPixel / 8;
							// Rejects rectangles outside the framebuffer; for example, on a
							// 640-wide screen, x=600 and w=50 give 650 > 640. The long product
							// keeps w*h*Bpp from overflowing int before the array size is
							// computed.
							if (x < 0 || y < 0 || w < 0 || h < 0
									|| x + w > rfb.framebufferWidth || y + h > rfb.framebufferHeight
									|| (long) w * h * Bpp > Integer.MAX_VALUE)
								throw new IOException("Invalid rectangle: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
							byte[] pixels;
							int nSubrects;
							switch (rfb.encoding) {
							case 0: // Raw
								System.out.println("Getting raw rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
								try {
									// Raw data is w*h*Bpp bytes in row order.
									pixels = new byte[w * h * Bpp];
									rfb.input.readFully(pixels);
									long finish = System.currentTimeMillis();
									System.out.println("Got raw rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + " in " + (finish-start) + " ms");
									viewer.drawRect(pixels, x, y, w, h, rfb.framebufferWidth, rfb.framebufferHeight);
								} catch (OutOfMemoryError e) {
									// Reading the data row by row into a small buffer still
									// consumes the whole rectangle, so the next read starts at the
									// next rectangle or message.
									System.out.println("Caught " + e);
									// skip the rectangle line by line
									byte[] scanline = new byte[w * Bpp];
									for (int k = 0; k < h; k++)
										rfb.input.readFully(scanline);


									System.out.println("Discarded frame update");
								}
								break;

							case 2: // RRE
							case 4: // CoRRE
								// CoRRE sends subrectangle positions and sizes as single bytes,
								// while RRE sends them as 2-byte values.
								boolean corre = rfb.encoding == 4;
								System.out.println("Getting " + (corre ? "CoRRE" : "RRE") + " rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
								try {
									pixels = new byte[w * h * Bpp];
									int sx, sy, sw, sh;
									// The count of subrectangles and the background pixel come
									// before the subrectangles.
									nSubrects = rfb.input.readInt();
									byte[] background = new byte[Bpp];
									rfb.input.readFully(background);
									// fill the entire rectangle with this color
									for (int j = 0; j < w * h; j++)
										System.arraycopy(background, 0, pixels, j * Bpp, Bpp);
									// then draw subrects of different color over it
									byte[] colour = new byte[Bpp];
									for (int j = 0; j < nSubrects; j++) {
										rfb.input.readFully(colour);
										if (corre) {
											sx = rfb.input.readUnsignedByte();
											sy = rfb.input.readUnsignedByte();
											sw = rfb.input.readUnsignedByte();
											sh = rfb.input.readUnsignedByte();
										} else {
											sx = rfb.input.readUnsignedShort();
											sy = rfb.input.readUnsignedShort();
											sw = rfb.input.readUnsignedShort();
											sh = rfb.input.readUnsignedShort();
										}
										// Coordinates are unsigned, so only the far edges need
										// checking against the rectangle.
										if (sx + sw > w || sy + sh > h)
											throw new IOException("Invalid subrectangle: x=" + sx + ",y=" + sy + ",w=" + sw + ",h=" + sh);
										// m is the column and n the row, so each pixel's offset is
										// (n*w+m)*Bpp.
										for (int m = sx; m < sx + sw; m++)
											for (int n = sy; n < sy + sh; n++)
												System.arraycopy(colour, 0, pixels, (n * w + m) * Bpp, Bpp);
									}
									long finish = System.currentTimeMillis();
									System.out.println("Got (Co)RRE rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + " in " + (finish-start) + " ms");
									viewer.drawRect(pixels, x, y, w, h, rfb.framebufferWidth, rfb.framebufferHeight);
								} catch (OutOfMemoryError e) {
									System.out.println("Caught " + e);
									// skip the background pixel, then each subrectangle's pixel and position
									nSubrects = rfb.input.readInt();
									byte[] subrect = new byte[Bpp + (corre ? 4 : 8)];
									rfb.input.readFully(subrect, 0, Bpp);
									for (int k = 0; k < nSubrects; k++)
										rfb.input.readFully(subrect);

									System.out.println("Discarded frame update");
								}

								break;

							case 5: // Hextile
								System.out.println("Getting Hextile rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h);
								try {
									pixels = new byte[w * h * Bpp];

									final int tilesize = 16;
									// Tiles are 16 pixels square, and a partial last column or row
									// is narrower. For w=40, xlen becomes 3 with a last tile 8
									// wide; for w=32, xlen is 2 and xremainder becomes 16.
									int xlen = w / tilesize;
									int xremainder = w % tilesize;
									if (xremainder > 0) { xlen++; } else { xremainder = tilesize; } // last tile has special width 
									int ylen = h / tilesize;
									int yremainder = h % tilesize;
									if (yremainder > 0) { ylen++; } else { yremainder = tilesize; } // last tile has special height
									int xtilesize;
									int ytilesize;

									byte[] background = new byte[Bpp];
									byte[] foreground = new byte[Bpp];
									byte[] colour = new byte[Bpp];

									// for each tile ...
									for (int yt = 0; yt < ylen; yt++) {
										for (int xt = 0; xt < xlen; xt++) {

											xtilesize = ((xt < (xlen - 1)) ? tilesize : xremainder);
											ytilesize = ((yt < (ylen - 1)) ? tilesize : yremainder);
											int xpos = xt * tilesize;
											int ypos = yt * tilesize;

											// try to process ...
											int subencoding = rfb.input.readUnsignedByte();
											// Bit 1 marks a raw tile of xtilesize*ytilesize*Bpp
											// bytes, and the other bits of that tile are ignored.
											if ((subencoding & 1) != 0) {
												// special case: raw tile
												byte[] tile = new byte[xtilesize * ytilesize * Bpp];
												rfb.input.readFully(tile);
												// draw the tile, line by line
												for (int ir = 0; ir < ytilesize; ir++) 
													System.arraycopy(tile, ir * xtilesize, pixels, ((ypos + ir) * w + xpos) * Bpp, xtilesize * Bpp);
												// done
												continue;
											}

											// anything else needs a background colour
											if ((subencoding & 2) != 0) 
												rfb.input.readFully(background);
											// fill tile with background colour
											for (int j = xpos; j < xpos + xtilesize; j++)
												for (int k = ypos; k < ypos + ytilesize; k++)
													System.arraycopy(background, 0, pixels, (k * w + j) * Bpp, Bpp);
											// read foreground colour if present, else keep the previous one
											if ((subencoding & 4) != 0)
												rfb.input.readFully(foreground);

											// give up if no subrectangles are encoded in tile
											if ((subencoding & 8) == 0) continue;
											// The subrectangle count is one unsigned byte, 0 to
											// 255.
											nSubrects = rfb.input.readUnsignedByte();
											// When bit 16 is set, each subrectangle carries its
											// own pixel before its position.
											boolean coloured = (subencoding & 16) != 0;

											// process subrectangles ...
											int ixy, iwh, ix, iy, iw, ih;
											// set colour to foreground, it may be overwritten by coloured subrects
											System.arraycopy(foreground, 0, colour, 0, Bpp);

											for (int jr = 0; jr < nSubrects; jr++) {
												try {
													// process encoded subrectangle ...
													// - if the encoding is coloured, read the colour
													// - read dimension of subrectangle

													if (coloured) rfb.input.readFully(colour);
													// Position and size are packed as nibbles, and size
													// is stored minus one. ixy=0x35 gives x=3, y=5, and
													// iwh=0x21 gives w=3, h=2.
													ixy = rfb.input.readUnsignedByte();
													ix = (ixy >> 4 ) & 0xf;
													iy = ixy & 0xf;
													iwh = rfb.input.readUnsignedByte();
													iw = (iwh >> 4 ) & 0xf;
													iw++;
													ih = iwh & 0xf;
													ih++;
													// A subrectangle that falls outside the tile has
													// already been read, so it is skipped without
													// drawing.
													if (ix + iw > xtilesize || iy + ih > ytilesize)
														continue;
													// draw the subrect on top of current tile
													for (int js = ypos + iy; js < ypos + iy + ih; js++)
														for (int ks = xpos + ix; ks < xpos + ix + iw; ks++)
															System.arraycopy(colour, 0, pixels, (js * w + ks) *Bpp, Bpp);
												} catch (RuntimeException e) { 
													e.printStackTrace();
													// continue with the remaining subrectangles; a failed read ends the connection
												}
											}

										}

									}
									long finish = System.currentTimeMillis();
									System.out.println("Got Hextile rect: x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + " in " + (finish-start) + " ms");
									// The viewer receives the whole rectangle once, after all its
									// tiles are decoded.
									viewer.drawRect(pixels, x, y, w, h, rfb.framebufferWidth, rfb.framebufferHeight);
								} catch (OutOfMemoryError e) {
									System.out.println("Caught " + e);
									viewer.setStatus("out of memory", true);
									// skip the rectangle tile by tile, each as long as its sub-encoding
									// says; 255 coloured subrectangles are its longest part
									byte[] skipped = new byte[255 * (Bpp + 2)];
									// Walks the same 16-pixel tile grid; with w=40, xpos takes the
									// values 0, 16 and 32, and the last tile is min(16,8)=8 wide.
									for (int ypos = 0; ypos < h; ypos += 16)
										for (int xpos = 0; xpos < w; xpos += 16) {
											int subencoding = rfb.input.readUnsignedByte();
											if ((subencoding & 1) != 0) {
												// The raw tile size is at most 16*16*Bpp, which is
												// less than 255*(Bpp+2) for Bpp up to 4.
												rfb.input.readFully(skipped, 0, Math.min(16, w - xpos) * Math.min(16, h - ypos) * Bpp);
												continue;
											}
											// Skips the background pixel and the foreground pixel,
											// but only those the sub-encoding says are present.
											rfb.input.readFully(skipped, 0, ((subencoding & 2) != 0 ? Bpp : 0) + ((subencoding & 4) != 0 ? Bpp : 0));
											// Each subrectangle is 2 bytes, or Bpp+2 when
											// coloured; 255 of them fill the skip buffer exactly.
											if ((subencoding & 8) != 0)
												rfb.input.readFully(skipped, 0, rfb.input.readUnsignedByte() * ((subencoding & 16) != 0 ? Bpp + 2 : 2));
										}


									System.out.println("Discarded frame update");
								}
								break;

							// Any encoding other than 0, 2, 4 or 5 ends the session.
							default:
								// unsupported rectangle encoding
								throw new IOException("Unsupported RFB rectangle encoding " + rfb.encoding);

							}
							// Tell the viewer to draw the image we've got
							viewer.repaint(true);
						}

					}
					break;


					// set colour map entries
				case 1:
					{
						System.out.println("Getting SetColourMapEntries");
						// The server's colour map replaces the current palette.
						int[] newcols = rfb.readColourMap();
						for (int i = 0; i < newcols.length; i++) System.out.print(i + "=" + newcols[i] + ",");
						viewer.setPalette(newcols);
						System.out.println("Got SetColourMapEntries");
					}
					break;

					// message type could not be read
				case -1:
					throw new RuntimeException("Disconnected from host");
				default:
					throw new IOException("Unknown RFB message type " + msgtype);
				}

			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			why = e.getMessage();      
		} catch (IOException e) {
			e.printStackTrace();
			why = e.getMessage();
		} catch (Throwable e) {
			e.printStackTrace();
			why = e.getMessage();
		} finally {
			// rfb is closed before the connection, and a failure while closing is only logged.
			try { if (rfb != null) rfb.close(); if (conn != null) conn.close(); } catch (IOException e) { e.printStackTrace(); }
			// Wakes any thread waiting on this object's monitor for the session to end.
			synchronized(this) { notifyAll(); }
			// The viewer gets either "Disconnected" or the message of the exception that ended the
			// session.
			viewer.disconnect(why);
		}

		System.out.println("Connection closed.");		
	}


	public final void requestUpdate(int x, int y, int w, int h, boolean incremental) {
		System.out.println("Requesting update on x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + ",incremental=" + incremental);
		// A failed send is logged and closes rfb instead of throwing to the caller.
		try { rfb.sendFramebufferUpdateRequest(x, y, w, h, incremental); }
		catch (IOException e) { e.printStackTrace(); rfb.close(); }
	}


	public final void sendPointer(int x, int y, int buttonMask) {
		System.out.println("Setting pointer to x=" + x + ",y=" + y + ",buttonMask=" + buttonMask);
		try {
			rfb.sendPointerEvent(x, y, buttonMask);
		} catch (IOException e) { e.printStackTrace(); rfb.close(); }
	}


	public final void sendKeys(char[] keys) {
		try {
			// A null key array sends nothing.
			if (keys != null) {
				System.out.println("writing keys " + new String(keys));
				rfb.sendText(keys);
			}
		} catch (IOException e) { e.printStackTrace(); rfb.close(); }
	}

	public final void sendKey(char keysym, boolean pressed) {
		try {
			System.out.println("writing key " + keysym + (pressed ? " down" :  " up"));
			// Sends one key press or release for the given keysym.
			rfb.sendKeyEvent(keysym, pressed);
		} catch (IOException e) { e.printStackTrace(); rfb.close(); }
	}

}
