package net.quamefen.vnc.vnc2go;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.RecordSettings;
import unnamed.VncCanvas;
import unnamed.VncConnectionThread;

/**
 * The VNC2Go MIDlet.
 * 
 */
public class VNC2Go extends MIDlet implements CommandListener {

	public Display display;
	public VncCanvas canvas;

	// commands
	public Command exitCommand, cancelCommand, connectCommand, disconnectCommand, textCommand, okCommand, keysCommand;

	// form elements
	public Form connectForm;
	public TextField hostField, passwordField, widthField, heightField;
	public ChoiceGroup bufferChoice;
	public Form textForm;
	public TextField textField;
	public List keyList;
	public String[] keyNames;
	public char[][] keySequences;
	public boolean[][] keyDownFlags;

	// the session
	public VncConnectionThread session;

	/**
	 * Start the MIDlet
	 */
	public void startApp() {
		// startApp can run again after pauseApp, which drops everything but the canvas and the
		// session, so every command and screen below is rebuilt on each call.
		display = Display.getDisplay(this);

		// Create commands
		exitCommand = new Command("Exit", Command.EXIT, 1);
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		connectCommand = new Command("Connect", Command.SCREEN, 1);
		textCommand = new Command("Text", Command.SCREEN, 2);
		keysCommand = new Command("Keys", Command.SCREEN, 3);
		disconnectCommand = new Command("Disconnect", Command.SCREEN, 4);

		// Create components
		if (canvas == null)
			canvas = new VncCanvas(this, display);
		// The canvas outlives pauseApp, so it is created only once; pauseApp strips its commands
		// and listener, and they are added back here.
		canvas.addCommand(textCommand);
		canvas.addCommand(keysCommand);
		canvas.addCommand(disconnectCommand);
		canvas.setCommandListener(this);

		connectForm = new Form("VNC Connection");
		hostField = new TextField("VNC Host[:port]", null, 256, TextField.ANY);
		passwordField = new TextField("Password", null, 8, TextField.PASSWORD);
		widthField = new TextField("Width", null, 4, TextField.NUMERIC);
		heightField = new TextField("Height", null, 4, TextField.NUMERIC);
		// A single MULTIPLE choice works as a checkbox; its one flag is read into a one-element
		// array on connect.
		bufferChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Optimized Buffering" }, null);
		connectForm.append(hostField);
		connectForm.append(passwordField);
		connectForm.append(widthField);
		connectForm.append(heightField);
		connectForm.append(bufferChoice);
		connectForm.addCommand(exitCommand);
		connectForm.addCommand(connectCommand);
		connectForm.setCommandListener(this);

		textForm = new Form("Enter Text");
		textField = new TextField("Enter Text", "", 256, TextField.ANY);
		textForm.append(textField);
		textForm.addCommand(okCommand);
		textForm.addCommand(exitCommand);
		textForm.setCommandListener(this);
		
		keyNames = new String[] {
				"Enter", "Escape", "Backspace", "Tab", "Space",
				"Shift Down", "Shift Up", "Ctrl Down", "Ctrl Up", "Alt Down", "Alt Up",
				"Ctrl-Alt-Del", "Ctrl-Shift-Esc", "Ctrl-Esc", "Alt-F4"
		};
		final char XK_Delete = 0xFFFF;
		// Row r holds the keysyms sent for keyNames[r], so the three arrays must keep the same
		// order and row count.
		keySequences = new char [][] {
				// these are XK_symbols, except ASCII which is used for XK_space
				new char[] { 0xFF0D }, new char[] { 0xFF1B }, new char[] { 0xFF08 }, new char[] { 0xFF09 }, new char[] { ' ' },
				// these are pairs of down/up xkeysyms which may be sent individually
				new char[] { 0xFFE1 }, new char[] { 0xFFE1 }, // shift
				new char[] { 0xFFE3 }, new char[] { 0xFFE3 }, // ctrl
				new char[] { 0xFFE9 }, new char[] { 0xFFE9 }, // alt
				// these are pre-configured sequences, separated to modifiers and actual symbols 
				new char[] { 0xFFE3, 0xFFE9, XK_Delete, XK_Delete, 0xFFE9, 0xFFE3 }, // ctrl-alt-del
				new char[] { 0xFFE3, 0xFFE1, 0xFF1B, 0xFF1B, 0xFFE1, 0xFFE3 }, // ctrl-shift-esc
				new char[] { 0xFFE3, 0xFF1B, 0xFF1B, 0xFFE3 }, // ctrl-esc
				new char[] { 0xFFE9, 0xFFC1, 0xFFC1, 0xFFE9 }, // alt-f4
		};
		// Each flag is the down state for the keysym at the same position in keySequences, so row
		// lengths must match. Ctrl-Esc becomes Ctrl down, Esc down, Esc up, Ctrl up. Single-key
		// rows send only a press, and the Down/Up rows let a modifier stay held across other
		// input.
		keyDownFlags = new boolean[][] {
				new boolean[] { true },
				new boolean[] { true },
				new boolean[] { true },
				new boolean[] { true },
				new boolean[] { true },
				new boolean[] { true },
				new boolean[] { false },
				new boolean[] { true },
				new boolean[] { false },
				new boolean[] { true },
				new boolean[] { false },
				new boolean[] { true, true, true, false, false, false },
				new boolean[] { true, true, true, false, false, false },
				new boolean[] { true, true, false, false },
				new boolean[] { true, true, false, false },
		};
		keyList = new List("Send Keys", Choice.EXCLUSIVE, keyNames, null);
		keyList.addCommand(okCommand);
		keyList.addCommand(cancelCommand);
		keyList.setCommandListener(this);

		// some minimal persistence
		try {
			// If the store fails, the error is only logged. Fields keep whatever was set so far,
			// and the connect form still appears. Width and height default to the canvas size.
			RecordSettings.open(this);
			hostField.setString(RecordSettings.getString("host", ""));
			widthField.setString(RecordSettings.getString("width", Integer.toString(canvas.getWidth())));
			heightField.setString(RecordSettings.getString("height", Integer.toString(canvas.getHeight())));
			boolean doBuffering = RecordSettings.getBoolean("buffer", true);
			bufferChoice.setSelectedFlags(new boolean[] { doBuffering });
		} catch (Exception e) {
			e.printStackTrace();
		}

		// create the vnc session; one kept from before pauseApp is stopped, as the form replaces it
		if (session != null)
			session.stop();
		session = new VncConnectionThread(this);

		// display and run connect form
		display.setCurrent(connectForm);
	}

	/**
	 * Pause the MIDlet.
	 */
	public void pauseApp() {

		// The canvas is kept across pause, so all its commands must go here; otherwise startApp
		// would add a second set.
		canvas.removeCommand(exitCommand); // delete commands so that we can
		canvas.removeCommand(cancelCommand); // construct them again later if
		canvas.removeCommand(connectCommand); // needed
		canvas.removeCommand(disconnectCommand);
		canvas.removeCommand(textCommand);
		canvas.removeCommand(keysCommand);
		canvas.setCommandListener(null);

		connectForm.removeCommand(exitCommand); // delete commands so that we can
		connectForm.removeCommand(connectCommand); // construct them again later if
		connectForm.setCommandListener(null); // needed

		textForm.removeCommand(exitCommand); // delete commands so that we can
		textForm.removeCommand(okCommand); // construct them again later if
		textForm.setCommandListener(null); // needed
		
		keyList.removeCommand(okCommand); // delete commands so that we can
		keyList.removeCommand(cancelCommand); // construct them again later if
		keyList.setCommandListener(null); // needed

		display = null;
		exitCommand = cancelCommand = connectCommand = disconnectCommand = textCommand = okCommand = keysCommand = null;
		connectForm = null;
		hostField = passwordField = null;
		textForm = null;
		textField = null;
		keyList = null;
		keyNames = null;
		keySequences = null;
	}

	/**
	 * Destroy the MIDlet
	 */
	public void destroyApp(boolean unconditional) {
		try {
			RecordSettings.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// destroyApp ends the MIDlet itself, so the Exit command on the connect form can go
		// through it.
		notifyDestroyed();
	}

	/*
	 * Respond to commands, including exit
	 */
	public void commandAction(Command command, Displayable displayable) {
		System.out.println("Command: " + command.getLabel() + ", Displayable: " + displayable);
		try {
			if (displayable == canvas) { // our canvas command
				if (command == disconnectCommand)
					disconnect("Disconnected");
				else if (command == textCommand)
					display.setCurrent(textForm);
				else if (command == keysCommand)
					display.setCurrent(keyList);
			} else if (displayable == textForm) { // text OK / exit command
				// Any command here, Exit included, returns to the canvas; only OK sends the text.
				String text = textField.getString();
				if (command == okCommand && text != null)
					session.sendKeys(text.toCharArray());
				display.setCurrent(canvas);
			} else if (displayable == keyList) { // send keys
				if (command == okCommand) {
					// The selected index picks matching rows of keySequences and keyDownFlags;
					// each keysym goes out in order with its own down flag.
					int selectedIndex = keyList.getSelectedIndex();
					char[] sequence = keySequences[selectedIndex];
					for (int i = 0 ; i < sequence.length ; i++)
						sendKey(sequence[i], keyDownFlags[selectedIndex][i]);
				}
				display.setCurrent(canvas);
			} else if (displayable == connectForm) { // connect form commands
				if (command == exitCommand) {
					destroyApp(false);
					return;
				} else if (command == connectCommand) {
					try {
						String host = hostField.getString();
						if (host.length() == 0)
							throw new IllegalArgumentException("No host specified");
						String password = passwordField.getString();

						int port = 5900; // default port
						// Text after the first colon is the port: "host:5901" gives 5901, while
						// "host:" keeps 5900. A bad port throws NumberFormatException, which is
						// caught below as "Invalid host/port".
						int i = host.indexOf(':');
						if (i >= 0) { // an optional port was specified
							if (i < host.length() - 1)
								port = Integer.parseInt(host.substring(i + 1).trim());
							host = host.substring(0, i).trim();
						}

						// remote display dimensions
						int w = 0;
						int h = 0;
						// Empty fields take the canvas size. Values outside 1..canvas size are
						// treated like parse errors, so one alert covers both.
						try {
							w = (widthField.getString().length() == 0) ? canvas.getWidth() : Integer.parseInt(widthField
									.getString());
							if (w < 1 || w > canvas.getWidth())
								throw new NumberFormatException();
							h = (heightField.getString().length() == 0) ? canvas.getHeight() : Integer.parseInt(heightField
									.getString());
							if (h < 1 || h > canvas.getHeight())
								throw new NumberFormatException();
						} catch (NumberFormatException nfe) {
							disconnect("invalid display width/height");
							return;
						}

						boolean[] doBuffering = new boolean[1];
						bufferChoice.getSelectedFlags(doBuffering);

						// save persistent settings
						try {
							// Settings are saved only after validation; a failed save is logged
							// and the connection goes ahead.
							RecordSettings.setString("host", hostField.getString());
							RecordSettings.setString("width", String.valueOf(w));
							RecordSettings.setString("height", String.valueOf(h));
							RecordSettings.setBoolean("buffer", doBuffering[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// initialize canvas and connect
						canvas.initViewport(w, h);
						display.setCurrent(canvas);
						session.connect(host, port, password, doBuffering[0]);
					} catch (Exception e) {
						disconnect("Invalid host/port");
					}
				}
			}
		} catch (Exception e) {
			// Any other failure ends in an error alert that stays until dismissed.
			System.out.println("Error: " + e);
			Alert a = new Alert("ERROR", e.getMessage(), null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a);
		}
	}

	// disconnect with a message
	public final void disconnect(String message) {
		System.out.println("Disconnecting: " + message);
		// Stops the session first, then shows a warning that must be dismissed and leads back to
		// the connect form.
		session.stop();
		Alert alert = new Alert("Disconnected", message, null, AlertType.WARNING);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, connectForm);
		System.out.println("Disconnected");
	}

	/*
	 * Request a partial update of the display.
	 */
	public final void requestUpdate(int x, int y, int w, int h, boolean incremental) {
		session.requestUpdate(x, y, w, h, incremental);
	}

	// repaint current view
	public final void repaint(boolean incremental) {
		// Requests the region now visible on the canvas, from its offset and view size.
		requestUpdate(canvas.offsetX, canvas.offsetY, canvas.viewWidth, canvas.viewHeight, incremental);
	}

	// update a region on the canvas
	public final void drawRect(byte[] data, int x, int y, int w, int h, int remoteWidth, int remoteHeight) {
		canvas.updateRegion(data, x, y, w, h, remoteWidth, remoteHeight);
	}

	public final void setPalette(int[] palette) {
		canvas.palette = palette;
	}

	public final void setStatus(String status, boolean busy) {
		System.out.println("Notifying: " + status + " (transferring=" + busy + ")");
		canvas.setStatus(status, busy);
	}

	public final void sendPointerEvent(int x, int y, int buttonMask) {
		session.sendPointer(x, y, buttonMask);
	}

	public final void sendText(char[] chars) {
		session.sendKeys(chars);
	}

	public final void sendKey(char key, boolean down) {
		session.sendKey(key, down);
	}

}
