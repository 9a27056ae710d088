/*
 * Shows a window onto a remote VNC desktop on a MIDP canvas and turns phone keys into VNC pointer
 * events, key events and update requests. initViewport must run first, since it sizes the view and
 * creates the off-screen frameBuffer. updateRegion draws palette-indexed pixels into that buffer,
 * and paint copies it to the screen. keyPressed works in one of three modes, cycled by the star
 * key: panning the view, moving and clicking a pointer, or sending keys. Updates, key handling and
 * painting all read the same shared fields for view offset, pointer position, remote size and
 * mode, and setStatus overlays a text line and a busy marker.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.quamefen.vnc.vnc2go.VNC2Go;

/**
 * Handles display, and passes key and pointer events to the VNC client.
 */
public final class VncCanvas extends Canvas {
    /**
     * offsetX/offsetY are the view's top-left corner in remote-desktop coordinates, and
     * pointerX/pointerY are also remote coordinates. mode is 0 for panning, 1 for pointer and 2
     * for keyboard.
     */
    public int viewWidth, viewHeight, offsetX, offsetY, remoteWidth, remoteHeight, pointerX, pointerY, moveStep, mode;
    public String statusText;
    public boolean busyFlag;
    /**
     * Maps each unsigned byte value 0 to 255 to an RGB colour; it must be filled before
     * updateRegion runs.
     */
    public int[] palette;
    public Image frameBuffer;
    public VNC2Go vnc;

    // Sending updates to the VNC server is done by the VNC class.
    public VncCanvas( VNC2Go vnc, Display display) {
        this.vnc = vnc;
    }

    public final void initViewport(int width, int height) {
        // A value of -1 means use the canvas's own size on that axis.
        viewWidth = width == -1 ? getWidth() : width;
        viewHeight = height == -1 ? getHeight() : height;
        offsetX = 0;
        offsetY = 0;
        // Until updateRegion reports the real desktop size, the remote area is assumed to equal
        // the view, so panning cannot move the offset above zero.
        remoteWidth = viewWidth;
        remoteHeight = viewHeight;
        pointerX = 10;
        pointerY = 10;
        moveStep = 10;
        mode = 0;
        statusText = null;
        busyFlag = false;
        frameBuffer = null;
        frameBuffer = Image.createImage(viewWidth, viewHeight);
        System.out.println("width= "+width+", height="+height);
    }

    /**
     * Handler for key events. Relays  to VNC object.
     */
    public final void keyPressed(int keyCode) {
        //handle a few extras
        int action = this.getGameAction(keyCode);
        System.out.println("got keyCode="+keyCode+", action="+action+", keyname="+this.getKeyName(keyCode));

        // Only these five game actions are remapped, so the direction pad and fire key behave
        // exactly like 2, 8, 4, 6 and 5 in every mode; other keys keep their own code.
        switch (action) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
        }
        // The prefix increment runs before the modulo, so mode cycles 0, 1, 2, 0. The key code
        // stays KEY_STAR, so it matches no case below, although mode 1 still sends a zero-mask
        // pointer event.
        if (keyCode == KEY_STAR) {
            mode = ++mode % 3;
            repaint();
            serviceRepaints();
        }

        switch (mode) {
            case 0:
                // panning around the screen
                switch (keyCode) {
                    case KEY_NUM8:
                        // Panning moves by a whole view and clamps to the far edge. Example: with
                        // viewHeight 200 and remoteHeight 480, presses move offsetY from 0 to 200,
                        // then to 280 instead of 400.
                        offsetY += viewHeight;
                        if (offsetY > remoteHeight - viewHeight)
                            offsetY = remoteHeight - viewHeight;
                        break;
                    case KEY_NUM6:
                        offsetX += viewWidth;
                        if (offsetX > remoteWidth - viewWidth)
                            offsetX = remoteWidth - viewWidth;
                        break;
                    case KEY_NUM2:
                        offsetY -= viewHeight;
                        if (offsetY < 0) offsetY = 0;
                        break;
                    case KEY_NUM4:
                        offsetX -= viewWidth;
                        if (offsetX < 0) offsetX = 0;
                        break;
                    case KEY_NUM5:
                        // centre the pointer in the view
                        pointerX = offsetX + viewWidth / 2;
                        pointerY = offsetY + viewHeight / 2;
                        vnc.sendPointerEvent(pointerX, pointerY, 0);
                        vnc.requestUpdate(offsetX,offsetY,viewWidth,viewHeight,false);
                }
                break;
            case 1:
                // mouse pointer mode: 2/4/6/8 move the pointer, 1/3/5/7/9 send button masks
                switch (keyCode) {
                    case KEY_NUM2:
                        //point up
                        pointerY -= moveStep;
                        // The pointer is kept inside the visible view. Only when it reaches the
                        // edge and more desktop lies beyond does the view scroll by half its size
                        // and request fresh pixels.
                        if (pointerY < offsetY) pointerY = offsetY;
                        vnc.sendPointerEvent(pointerX, pointerY, 0);
                        if ((pointerY == offsetY) && (offsetY > 0)) {
                            offsetY -= viewHeight / 2;
                            if (offsetY < 0) offsetY = 0;
                            vnc.requestUpdate(offsetX, offsetY, viewWidth, viewHeight, false);
                        }
                        break;
                    case KEY_NUM8:
                        //point down
                        pointerY += moveStep;
                        // The last visible row is offsetY + viewHeight - 1, which is why the edge
                        // test on the next branch compares against that value and not offsetY +
                        // viewHeight.
                        if (pointerY >= offsetY + viewHeight)
                            pointerY = offsetY + viewHeight - 1;
                        vnc.sendPointerEvent(pointerX, pointerY, 0);
                        if ((pointerY == (offsetY + viewHeight - 1)) && (offsetY < (remoteHeight - viewHeight))) {
                            offsetY += viewHeight / 2;
                            if (offsetY > remoteHeight - viewHeight)
                                offsetY = remoteHeight - viewHeight;
                            vnc.requestUpdate(offsetX, offsetY, viewWidth, viewHeight,false);
                        }
                        break;
                    case KEY_NUM4:
                        //point left
                        pointerX -= moveStep;
                        if (pointerX < offsetX) pointerX = offsetX;
                        vnc.sendPointerEvent(pointerX, pointerY, 0);
                        if ((pointerX == offsetX) && (offsetX > 0)) {
                            offsetX -= viewWidth / 2;
                            if (offsetX < 0) offsetX = 0;
                            vnc.requestUpdate(offsetX, offsetY, viewWidth, viewHeight,false);
                        }
                        break;
                    case KEY_NUM6:
                        //point right
                        pointerX += moveStep;
                        // Example: viewWidth 176, offsetX 0, pointerX 170, step 10 gives 180,
                        // which is clamped to 175. If remoteWidth is 640, offsetX then moves to
                        // 88.
                        if (pointerX >= offsetX + viewWidth)
                            pointerX = offsetX + viewWidth - 1;
                        vnc.sendPointerEvent(pointerX, pointerY, 0);
                        if ((pointerX == (offsetX + viewWidth - 1)) && (offsetX < (remoteWidth - viewWidth))) {
                            offsetX += viewWidth / 2;
                            if (offsetX > remoteWidth - viewWidth)
                                offsetX = remoteWidth - viewWidth;
                            vnc.requestUpdate(offsetX, offsetY, viewWidth, viewHeight,false);
                        }
                        break;
                    case KEY_NUM7:
                        // Keys 1, 3, 5, 7 and 9 each send a single-bit button mask at the current
                        // position without moving it.
                        vnc.sendPointerEvent(pointerX, pointerY, 8);
                        break;
                    case KEY_NUM1:
                        vnc.sendPointerEvent(pointerX, pointerY, 4);
                        break;
                    case KEY_NUM3:
                        vnc.sendPointerEvent(pointerX, pointerY, 2);
                        break;
                    case KEY_NUM9:
                        vnc.sendPointerEvent(pointerX, pointerY, 16);
                        break;
                    case KEY_NUM5:
                        vnc.sendPointerEvent(pointerX, pointerY, 1);
                        break;
                }
                // Runs after every key in this mode, so each button mask sent above is followed by
                // a release with mask 0. Movement keys thus send mask 0 twice.
                vnc.sendPointerEvent(pointerX, pointerY, 0);
                repaint();
                serviceRepaints();
                break;
            case 2:
                //keyboard
                int keypressed = 0;
                switch (keyCode) {
                    case KEY_NUM2:
                        keypressed = 0xff52;
                        break;
                    case KEY_NUM8:
                        keypressed = 0xff54;
                        break;
                    case KEY_NUM6:
                        keypressed = 0xff53;
                        break;
                    case KEY_NUM4:
                        keypressed = 0xff51;
                        break;
                    case KEY_NUM5:
                        //OK (return) button
                        keypressed = 0xff0d;
                        break;
                    case KEY_NUM9:
                        keypressed = 0xff1b; //Escape
                        break;
                    case KEY_NUM7:
                        keypressed = 0xffff; //delete
                        break;
                    case KEY_NUM1:
                        keypressed = 0xff09; //Tab
                        break;
                    case KEY_NUM3:
                        // Key 3 sends a plain space character rather than a value from the 0xff
                        // range.
                        keypressed = ' ';
                        break;
                }
                if (keypressed != 0) {
                    // The key value goes out as a one-element char array; the view is refreshed
                    // afterwards so the effect shows on screen.
                    vnc.sendText(new char[]{(char)keypressed});
                    vnc.requestUpdate(offsetX, offsetY, viewWidth, viewHeight,false);
                }
                break;
        }
        System.out.println("looking at (" + offsetX + "," + offsetY + "), pointer at (" + pointerX + "," + pointerY + ") in mode " + mode);
    }

    /**
     * Paints the screen on repaint() or when revealing the display.
     */
    public final void paint(Graphics g) {
        System.out.println("Painting (mode =" + mode+")");
        //draw the current buffer.
        g.drawImage(frameBuffer, 0, 0, 0);

        //if we're in pointer mode, draw the pointer as an inverse square
        if (mode == 1) {
            //draw a border
            g.setColor(0x000000);
            // The pointer is converted to view coordinates by subtracting the offset: a black
            // 4-pixel outline one pixel up and left, with a 2-pixel white square inside it.
            g.drawRect(pointerX - offsetX - 1, pointerY - offsetY - 1, 3, 3);
            //draw the pointer itself
            g.setColor(0xffffff);
            g.drawRect(pointerX - offsetX, pointerY - offsetY, 1, 1);
        }

        // Draw the status line if we have one
        if (statusText != null) {
            g.setColor(0x000000);
            // The status bar is a fixed 20-pixel black band across the top, drawn over the frame,
            // with white centred text.
            g.fillRect(0, 0, viewWidth, 20);
            g.setColor(0xffffff);
            g.drawString(statusText, viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        // Draw the icon (bottom-right corner) if needed
        if (busyFlag) {
            g.setColor(0x000000);
            // The busy marker is a small black rounded square near the bottom-right corner, with a
            // green centre inset by one pixel.
            g.fillRoundRect(viewWidth - 5, viewHeight - 9, 5, 5, 2, 2);
            g.setColor(0x00ff00);
            g.fillRoundRect(viewWidth - 4, viewHeight - 8, 3, 3, 2, 2);
        }

        //draw the mode flag in the corner
        int modecolour = 0xffffff;
        // Mode 0 keeps a space, so nothing visible is drawn there.
        char modeflag = ' ';
        switch (mode) {
            case 1:
                modecolour = 0x0000ff;
                modeflag = 'P';
                break;
            case 2:
                modecolour = 0x00ff00;
                modeflag = 'K';
                break;
        }
        g.setColor(0x000000);
        // The character is drawn twice, black then in colour one pixel to the right, giving it a
        // dark shadow against any background.
        g.drawChar(modeflag, viewWidth - 12, viewHeight - 15, 0);
        g.setColor(modecolour);
        g.drawChar(modeflag, viewWidth - 11, viewHeight - 15, 0);
    }

    /**
     * Draws a palette-indexed update into the frame buffer, relative to the
     * current offset, one line per run of equal colour.
     */
    public final void updateRegion(byte[] data, int x, int y, int w, int h, int remoteWidth, int remoteHeight) {
        //aww sheez... javabytes are signed :-(
        this.remoteWidth = remoteWidth;
        // Stored for later panning limits, whether or not this rectangle is drawn.
        this.remoteHeight = remoteHeight;
        System.out.println("Updating on x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + ",datasize=" + (data == null ? 0 : data.length) + "(" + (data == null || data.length == 0 ? 0xff : data[0]) + ")");
        // Skips the rectangle when it lies completely outside the view on either axis. A rectangle
        // that partly overlaps is drawn, and the clip removes the off-screen pixels.
        if ((x + w <= offsetX) || (x >= offsetX + viewWidth) || (y + h <= offsetY) || (y >= offsetY + viewHeight)) {
            //this update is off the current screen - ignore it
            System.out.println("update is offscreen. ignoring");
        } else {
            //this is the right region. 
            int xfrombuf = x - offsetX;
            // Converts the rectangle's corner from remote coordinates to frameBuffer coordinates.
            // It may be negative when the rectangle starts above or left of the view.
            int yfrombuf = y - offsetY;
            Graphics g = frameBuffer.getGraphics();
            g.clipRect(0, 0, viewWidth, viewHeight);
            for (int j = 0; j < h; j++) {
                // data holds w*h palette indices row by row, so a row starts at j * w.
                int rowstart = j * w;
                for (int i = 0; i < w; i++) {
                    byte colour8bit = data[i + rowstart];
                    // Masking with 0xff turns the signed byte into an index from 0 to 255.
                    g.setColor(palette[colour8bit & 0xff]);
                    int width = 1;
                    // Extends the run while the following bytes in the same row match. Example: a
                    // row 5,5,5,7 gives one 3-pixel line and one 1-pixel line.
                    while ((i + width < w) && (data[i + width + rowstart] ==
                            colour8bit)) {
                        width++;
                    }
                    g.drawLine(xfrombuf + i, yfrombuf + j, xfrombuf + i + width - 1, yfrombuf + j);
                    // Jumps past the run; the loop's own increment then lands on the first pixel
                    // of a different colour.
                    i += width - 1;
                }
            }
        }
        //flip the display
        System.out.println("Finished update - repainting");
        // Repaints even for ignored updates.
        repaint();
        serviceRepaints();
    }

    public final void setStatus(String s, boolean busy) {
        // Passing null removes the status bar, and busy controls the corner marker; both show on
        // the immediate repaint.
        statusText = s;
        busyFlag = busy;
        repaint();
        serviceRepaints();
    }
}
