/*
 * Shows a full-screen list of strings with a rounded selection box, a header title, a right soft
 * key label, an optional image above the rows and a scroll bar drawn through ProgressBar for a
 * second after input. Key and pointer callbacks only record state in fields. The thread started by
 * the constructor runs run(), which turns that state into animated moves, activation through
 * PageNavigator or going back, and repaints until running turns false. Fields are shared between
 * the event callbacks and that thread. The selection methods are synchronized. In landscape,
 * painting goes to Ui's offscreen image, which is then rotated onto the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ListCanvas extends Canvas implements Runnable {
    /**
     * The list viewport in logical coordinates, set by computeLayout. rowHeight comes from
     * Ui.itemHeight.
     */
    private int listX, listY, listWidth, listHeight, rowHeight;
    private int borderColor, selectionColor, highlightTextColor, textColor;
    /**
     * selectedIndex is an absolute item index. topIndex is the item drawn at the top of the
     * viewport, shifted up by pixelOffset while dragging.
     */
    private int selectedIndex, topIndex;
    private boolean selectPending;
    /**
     * Offsets used only during animateScroll. Both are 0 at rest, which is also a condition for
     * the marquee to run.
     */
    private int slideOffset, scrollPixels;
    /**
     * Truncated milliseconds. The scroll bar is drawn while less than 1000 ms have passed since
     * this value, and autoScroll pushes it 10 s ahead.
     */
    private int lastInputTime;
    private int contentHeight;
    private String marqueeText = new String();
    /**
     * State of the back-and-forth text scroll for a wide selected item. marqueeIndex is -1 when
     * nothing has been captured, and marqueeSpeed is ±2 pixels per paint.
     */
    private int marqueeX, marqueeY, marqueeTextWidth, marqueeSpeed, marqueeStartTime, marqueeIndex;
    private boolean marqueeActive;
    private String[] items;
    /**
     * True when an item is wider than screenWidth - 18. Such items are drawn left-aligned and
     * clipped instead of centered.
     */
    private boolean[] itemScrollable;
    private String title, actionText;
    /**
     * 0 means no key. keyRepeated sets repeatKey and run replays it through keyPressed on every
     * loop, while pendingKey carries one key from the event thread to run.
     */
    private int repeatKey, pendingKey;
    private Image headerImage;
    private boolean selectionChanged;
    /**
     * pixelOffset is the part of a row scrolled past topIndex by dragging. dragDirection is 1 when
     * moving content up, 2 when moving it down and 0 otherwise.
     */
    private int pointerY, pixelOffset, dragY, dragDirection;
    private boolean running, backRequested, dimRequested, scrolling;

    /**
     * The title is shortened by fitText. backLabel is the right key label, image is optional and
     * shown above the list, and selected is the number of steps past the first item for the
     * initial selection. The thread starts only after layout and the first paint.
     */
    public ListCanvas(String title, String backLabel, String[] items, Image image, int selected) {
        selectPending = false;
        marqueeActive = false;
        selectionChanged = true;
        backRequested = false;
        dimRequested = false;
        scrolling = false;
        setFullScreenMode(true);
        lastInputTime = 0;
        pendingKey = 0;
        repeatKey = 0;
        scrollPixels = 0;
        slideOffset = 0;
        topIndex = 0;
        selectedIndex = 0;
        marqueeStartTime = 0;
        marqueeSpeed = 0;
        marqueeTextWidth = 0;
        marqueeY = 0;
        marqueeX = 0;
        pixelOffset = 0;
        pointerY = 0;
        dragDirection = 0;
        dragY = 0;
        marqueeIndex = -1;
        this.title = Ui.fitText(title);
        actionText = backLabel;
        this.items = items;
        updateItemScrollable();
        borderColor = Ui.palette[8];
        selectionColor = Ui.palette[7];
        textColor = Ui.palette[1];
        highlightTextColor = Ui.palette[2];
        rowHeight = Ui.itemHeight;
        // Total height of all rows, for example 12 items of 20 pixels give 240. It decides whether
        // the list scrolls.
        contentHeight = items.length * rowHeight;
        if (image != null) {
            headerImage = image;
        }
        computeLayout();
        // The scroll bar exists only when the rows overflow the viewport. Setting lastInputTime
        // shows it for the first second.
        if (contentHeight > listHeight) {
            ProgressBar.setup(Ui.screenWidth - 4, listY, listHeight, listHeight / rowHeight, listHeight / rowHeight, items.length);
            lastInputTime = (int) System.currentTimeMillis();
        }
        System.gc();
        // Steps selectNext from item 0 so topIndex follows the selection. Because selectNext
        // wraps, 6 steps on 5 items end on index 1.
        skipItems(selected);
        running = true;
        // The first frame is painted synchronously before the worker thread begins repainting.
        repaintNow();
        new Thread(this).start();
    }

    /**
     * Recomputes the wide-item flags from the current items and screen width, so it must run again
     * after setItems or an orientation change.
     */
    private void updateItemScrollable() {
        itemScrollable = null;
        Vector vector = new Vector();
        for (int i = 0; i < items.length; i++) {
            vector.addElement(Integer.toString(Ui.mainFont.stringWidth(items[i]) > Ui.screenWidth - 18 ? 1 : 0));
        }
        itemScrollable = new boolean[vector.size()];
        for (int i = 0; i < itemScrollable.length; i++) {
            itemScrollable[i] = Integer.parseInt((String) vector.elementAt(i)) != 0;
        }
    }

    /**
     * serviceRepaints waits until paint has finished, so each animation frame is shown before the
     * caller changes the offsets again.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Sets the viewport. With an image, rows that would not fit under the image with one spare
     * line start right below it and fill to the footer. Otherwise they are centered at their
     * natural height. Without an image, a short list is centered unless links are shown. Else it
     * starts under the header and fills to the footer, shrinking to contentHeight when links are
     * shown. Example: screenHeight 320 and content 100 give y = 160 - 50 = 110.
     */
    private void computeLayout() {
        int height;
        int y;
        if (headerImage != null) {
            if (contentHeight > Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight + headerImage.getHeight() + Ui.lineHeight)) {
                y = Ui.headerHeight + headerImage.getHeight();
                height = Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight + headerImage.getHeight());
            } else {
                y = (Ui.screenHeight / 2) - (contentHeight / 2);
                height = contentHeight;
            }
        } else if (contentHeight < Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight) && !PageNavigator.isLinksShown()) {
            height = contentHeight;
            y = (Ui.screenHeight / 2) - (contentHeight / 2);
        } else {
            y = Ui.headerHeight;
            height = Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight);
            if (PageNavigator.isLinksShown() && contentHeight < height) {
                height = contentHeight;
            }
        }
        listX = 5;
        listY = y;
        listWidth = Ui.screenWidth - 10;
        listHeight = height;

    }

    /**
     * Draws background and chrome first, then the scroll bar, the clipped selection box and rows,
     * then the marquee over the selected row and finally the optional dim overlay.
     */
    private void paintList(Graphics graphics) {
        graphics.setFont(Ui.mainFont);
        Ui.drawBackground(graphics);
        // A partly scrolled first row counts as passed, so the scroll bar's first visible row is
        // topIndex + 1 when pixelOffset is nonzero.
        Ui.drawImageDialog(title, actionText, contentHeight, listHeight, listHeight / rowHeight, topIndex + (pixelOffset == 0 ? 0 : 1), headerImage, graphics);
        if (((int) System.currentTimeMillis() - lastInputTime) < 1000 && contentHeight > listHeight) {
            ProgressBar.draw(graphics);
        }
        graphics.setClip(listX, listY, listWidth, listHeight);
        drawSelection(graphics, slideOffset);
        int centerX = Ui.screenWidth / 2;
        graphics.setColor(textColor);
        int length = items.length;
        if (length > 0) {
            // Drawing starts one row above topIndex when there is one, so the row sliding in from
            // above during an upward animation is present. For example, with topIndex 3, listY 40
            // and rowHeight 20, row 2 is drawn at 20, clipped, and row 3 at 40.
            int row = topIndex > 0 ? topIndex - 1 : topIndex;
            int y = topIndex > 0 ? listY + scrollPixels - pixelOffset - rowHeight : listY + scrollPixels - pixelOffset;
            // Centers a text line in its row, for example rowHeight 24 and lineHeight 16 give 4.
            int textOffset = (rowHeight / 2) - (Ui.lineHeight / 2);
            while (true) {
                if (row >= length) {
                    break;
                }
                if (row == selectedIndex) {
                    graphics.setColor(highlightTextColor);
                    // Once per selection change, a wide selected item's marquee is captured at the
                    // row's current y. It starts moving left (speed -2) after the 800 ms pause
                    // that marqueeActive with a fresh start time gives.
                    if (selectionChanged) {
                        if (itemScrollable[row]) {
                            marqueeText = items[selectedIndex];
                            marqueeIndex = selectedIndex;
                            marqueeTextWidth = Ui.mainFont.stringWidth(marqueeText);
                            marqueeX = listX + 4;
                            marqueeY = y + textOffset;
                            marqueeSpeed = -2;
                            marqueeActive = true;
                            marqueeStartTime = (int) System.currentTimeMillis();
                        }
                        selectionChanged = false;
                    }
                }
                if (itemScrollable[row]) {
                    // Wide items are inset 4 pixels and clipped on both sides, and the full clip
                    // is restored for the next row.
                    graphics.setClip(listX + 4, listY, listWidth - 8, listHeight);
                    graphics.drawString(items[row], listX + 4, y + textOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(listX, listY, listWidth, listHeight);
                } else {
                    graphics.drawString(items[row], centerX, y + textOffset, Graphics.TOP | Graphics.HCENTER);
                }
                if (row == selectedIndex) {
                    graphics.setColor(textColor);
                }
                y += rowHeight;
                // Stops after the first row whose top lies below the viewport.
                if (y > listY + listHeight) {
                    break;
                }
                row++;
            }
        }
        // The marquee runs only when the list is at rest and the captured item is still selected.
        // It repaints the box over the static text and draws the text at marqueeX.
        if (!selectionChanged && !scrolling && scrollPixels == 0 && slideOffset == 0 && dragDirection == 0 && marqueeIndex == selectedIndex) {
            graphics.setClip(listX + 4, listY, listWidth - 8, listHeight);
            // While marqueeActive is true the text pauses. After 800 ms the pause ends and the
            // text moves by marqueeSpeed on each paint.
            if (marqueeActive && ((int) System.currentTimeMillis() - marqueeStartTime) > 800) {
                marqueeActive = false;
            }
            if (!marqueeActive) {
                // When the text's right end has come inside the right inset it turns to +2 and
                // pauses again. When its left edge has moved past the left inset it turns to -2
                // and pauses.
                if (marqueeX + marqueeTextWidth < (listX + listWidth) - 4) {
                    marqueeActive = true;
                    marqueeSpeed = 2;
                    marqueeStartTime = (int) System.currentTimeMillis();
                } else if (marqueeX > listX + 4) {
                    marqueeActive = true;
                    marqueeSpeed = -2;
                    marqueeStartTime = (int) System.currentTimeMillis();
                }
                marqueeX += marqueeSpeed;
            }
            drawSelection(graphics, slideOffset);
            graphics.setColor(highlightTextColor);
            graphics.drawString(marqueeText, marqueeX, marqueeY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(textColor);
        }
        if (dimRequested) {
            // Darkens the list area with a half-transparent black overlay.
            if (!PageNavigator.isLinksShown() && !PageNavigator.isSettingsShown() && PageNavigator.isTextItem(selectedIndex)) {
                graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
                // One int per pixel for the full width between header and footer. It is drawn with
                // alpha processing, and the flag is cleared so the overlay appears for one frame
                // request only.
                int[] overlay = new int[Ui.screenWidth * (Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight))];
                for (int i = 0; i < overlay.length; i++) {
                    overlay[i] = 2130706432;
                }
                graphics.drawRGB(overlay, 0, Ui.screenWidth, 0, Ui.headerHeight, Ui.screenWidth, Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight), true);
            }
            dimRequested = false;
        }
    }

    public final void paint(Graphics graphics) {
        if (Ui.landscape) {
            // Landscape is drawn off-screen and rotated onto the canvas.
            graphics.setClip(0, 0, Ui.screenHeight, Ui.screenWidth);
            Ui.offscreenGraphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
            paintList(Ui.offscreenGraphics);
            // The canvas clip uses the physical size, which is the swap of Ui's logical size.
            graphics.drawRegion(Ui.offscreenImage, 0, 0, Ui.offscreenImage.getWidth(), Ui.offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // In portrait the logical and physical sizes match, so the canvas is painted directly.
        graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
        paintList(graphics);
    }

    public final void keyPressed(int key) {
        // Soft key and '0' are handled here. Any other key waits in pendingKey for run().
        pendingKey = key;
        if (key == KeyCodes.getRightSoftKey()) {
            backRequested = true;
            pendingKey = 0;
        } else if (key == KEY_NUM0 && !PageNavigator.isLinksShown()) {
            rotateScreen();
            pendingKey = 0;
        }
    }

    /**
     * Clearing both stops run from replaying a held key.
     */
    public final void keyReleased(int key) {
        pendingKey = 0;
        repeatKey = 0;
    }

    /**
     * run re-sends this key through keyPressed on every loop, with a 10 ms sleep, until the key is
     * released.
     */
    public final void keyRepeated(int key) {
        repeatKey = key;
    }

    /**
     * In landscape the physical touch point is turned into logical coordinates: logical x is the
     * physical y, and logical y is screenHeight minus the physical x.
     */
    public final void pointerPressed(int x, int y) {
        int logicalY = y;
        if (Ui.landscape) {
            logicalY = Ui.screenHeight - x;
        }
        pointerY = logicalY;
        // Zone 2 acts as the right soft key, zone 3 toggles orientation unless links are shown,
        // and other zones do nothing here.
        int hitZone = Ui.hitZone(Ui.landscape ? y : x, pointerY);
        if (hitZone != 0) {
            switch (hitZone) {
                case 2:
                    keyPressed(KeyCodes.getRightSoftKey());
                    break;
                case 3:
                    if (!PageNavigator.isLinksShown()) {
                        rotateScreen();
                        break;
                    }
                    break;
            }
            lastInputTime = (int) System.currentTimeMillis();
        } else {
            int logicalX = Ui.landscape ? y : x;
            selectPending = false;
            // Tapping another row selects it. Tapping the selected row activates it as if FIRE
            // were pressed.
            if (logicalX > listX && logicalX < listX + listWidth && logicalY > listY && logicalY < listY + listHeight) {
                // Pixel top of the selected row inside the viewport. A tap outside that row
                // selects the row under it, found by integer division. For example, listY 40,
                // pixelOffset 5, rowHeight 20, topIndex 2 and tap y 87 give 2 + (87 - 35) / 20 =
                // 4.
                int selectedTop = (selectedIndex - topIndex) * rowHeight;
                if (logicalY <= (listY - pixelOffset) + selectedTop || logicalY >= (listY - pixelOffset) + selectedTop + rowHeight) {
                    selectedIndex = topIndex + ((logicalY - (listY - pixelOffset)) / rowHeight);
                    selectionChanged = true;
                } else {
                    selectPending = true;
                }
            }
            if (selectPending) {
                // Activation goes through keyPressed as FIRE, so run opens the item exactly as for
                // the key.
                keyPressed(getKeyCode(FIRE));
            }
        }
    }

    /**
     * Ends a drag. pointerY restarts from the next press.
     */
    public final void pointerReleased(int x, int y) {
        selectionChanged = false;
        dragDirection = 0;
        dragY = 0;
        pointerY = 0;
    }

    /**
     * Scrolls the view by the finger's movement since the last event without moving the selection.
     * selectionChanged makes the next paint recapture the marquee at the row's new position.
     */
    public final void pointerDragged(int x, int y) {
        selectionChanged = true;
        dragDirection = 0;
        if (!Ui.landscape) {
            dragY = y;
        } else {
            dragY = Ui.screenHeight - x;
        }
        if (contentHeight > listHeight) {
            if (dragY < pointerY) {
                dragDirection = 1;
                // The absolute scroll in pixels plus the new movement is split back into a whole
                // row and a remainder. For example, rowHeight 20, topIndex 2, pixelOffset 5 and an
                // 18-pixel move give 63, which becomes topIndex 3 and pixelOffset 3.
                int offset = (topIndex * rowHeight) + pixelOffset + (pointerY - dragY);
                if (listHeight + offset < contentHeight) {
                    topIndex = offset / rowHeight;
                    pixelOffset = offset - (topIndex * rowHeight);
                } else if (contentHeight > listHeight) {
                    // Stops at the end so the last row's bottom meets the viewport's bottom. For
                    // example, 10 items, listHeight 70 and rowHeight 20 give topIndex 6 and
                    // pixelOffset 10, a scroll of 130 = 200 - 70.
                    topIndex = (items.length - (listHeight / rowHeight)) - 1;
                    pixelOffset = ((items.length - topIndex) * rowHeight) - listHeight;
                }
            } else if (dragY > pointerY) {
                dragDirection = 2;
                int offset = ((topIndex * rowHeight) + pixelOffset) - (dragY - pointerY);
                // Moving back past the start clamps the view to the first row.
                if (offset > 0) {
                    topIndex = offset / rowHeight;
                    pixelOffset = offset - (topIndex * rowHeight);
                } else {
                    pixelOffset = 0;
                    topIndex = 0;
                }
            }
            lastInputTime = (int) System.currentTimeMillis();
        }
        // Each drag event measures from the previous one, so movement is applied incrementally.
        pointerY = dragY;
    }

    private void skipItems(int count) {
        topIndex = 0;
        selectedIndex = 0;
        for (int i = 0; i < count; i++) {
            selectNext();
        }
    }

    /**
     * Replaces the rows and resets the partial scroll and the marquee. selectionChanged makes the
     * next paint capture the marquee again.
     */
    public final void setItems(String[] items) {
        this.items = items;
        updateItemScrollable();
        pixelOffset = 0;
        marqueeStartTime = 0;
        marqueeSpeed = 0;
        marqueeTextWidth = 0;
        marqueeY = 0;
        marqueeX = 0;
        marqueeIndex = -1;
        marqueeActive = false;
        selectionChanged = true;
    }

    /**
     * slide shifts the box vertically during the slide animation. palette[15] is the corner radius.
     */
    private void drawSelection(Graphics graphics, int slide) {
        graphics.setColor(selectionColor);
        // The box top is listY + slide + (selectedIndex - topIndex) * rowHeight - pixelOffset. The
        // border is one pixel smaller so it lies inside the fill.
        graphics.fillRoundRect(listX, listY + slide + ((selectedIndex - topIndex) * rowHeight) - pixelOffset, listWidth, rowHeight, Ui.palette[15], Ui.palette[15]);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(listX, listY + slide + ((selectedIndex - topIndex) * rowHeight) - pixelOffset, listWidth - 1, rowHeight - 1, Ui.palette[15], Ui.palette[15]);
    }

    /**
     * Swaps the logical size, then recomputes everything that depends on it: wide flags, layout
     * and scroll bar. It re-scrolls to the same selection from the top, clears the marquee and
     * rescales the chrome images to the new width at their own height.
     */
    private synchronized void rotateScreen() {
        Ui.toggleOrientation();
        updateItemScrollable();
        computeLayout();
        skipItems(selectedIndex);
        pixelOffset = 0;
        marqueeStartTime = 0;
        marqueeSpeed = 0;
        marqueeTextWidth = 0;
        marqueeY = 0;
        marqueeX = 0;
        marqueeIndex = -1;
        marqueeActive = false;
        selectionChanged = true;
        if (contentHeight > listHeight) {
            ProgressBar.setup(Ui.screenWidth - 4, listY, listHeight, listHeight / rowHeight, listHeight / rowHeight, items.length);
            lastInputTime = (int) System.currentTimeMillis();
        }
        Ui.headerImage = MediaUtil.scaleImage(Ui.headerImage, Ui.screenWidth, Ui.headerImage.getHeight());
        Ui.footerImage = MediaUtil.scaleImage(Ui.footerImage, Ui.screenWidth, Ui.footerImage.getHeight());
    }

    /**
     * Scrolls by one row when the new selection's bottom passes the viewport. For example, with
     * listHeight 60 and rowHeight 20, moving from 2 to 3 gives 80 > 60, so topIndex grows. Past
     * the last item both indices wrap to 0.
     */
    private synchronized void selectNext() {
        if (selectedIndex < items.length - 1) {
            selectedIndex++;
            if (((selectedIndex - topIndex) * rowHeight) + rowHeight > listHeight && topIndex < items.length - 1) {
                topIndex++;
            }
        } else {
            topIndex = 0;
            selectedIndex = 0;
        }
    }

    /**
     * Scrolls up when the selection moves above topIndex. Before the first item it wraps to the
     * last. When the rows overflow, topIndex is set to show the last page, for example 10 items
     * with 3 visible rows give topIndex 7.
     */
    private synchronized void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex == topIndex - 1 && topIndex > 0) {
                topIndex--;
                return;
            }
            return;
        }
        selectedIndex = items.length - 1;
        if (contentHeight > listHeight) {
            topIndex = (items.length - 1) - ((listHeight / rowHeight) - 1);
        }
    }

    /**
     * Moves a third of a row per frame, painting each step. With moveList the whole list moves;
     * otherwise only the selection box slides. Both offsets return to 0 so the following select
     * call takes over.
     */
    private void animateScroll(boolean down, boolean moveList) {
        // The step is an integer third, so rowHeight 20 gives step 6 and frames at offsets 0, 6,
        // 12 and 18.
        int step = rowHeight / 3;
        for (int offset = 0; offset < rowHeight; offset += step) {
            if (offset > rowHeight) {
                offset = rowHeight;
            }
            if (moveList) {
                scrollPixels = down ? -offset : offset;
            } else {
                slideOffset = down ? offset : -offset;
            }
            repaintNow();
        }
        scrollPixels = 0;
        slideOffset = 0;
    }

    /**
     * Runs the selection through items.length - 1 steps, one frame each, with the highlight shown
     * in normal text color and the scroll bar kept visible. A new key arriving in pendingKey stops
     * it early.
     */
    private void autoScroll(boolean backwards) throws InterruptedException {
        scrolling = true;
        pendingKey = 0;
        int savedHighlight = highlightTextColor;
        highlightTextColor = textColor;
        lastInputTime = ((int) System.currentTimeMillis()) + 10000;
        int count = 0;
        while (true) {
            if (count >= items.length - 1) {
                break;
            }
            if (backwards) {
                selectPrevious();
            } else {
                selectNext();
            }
            if (pendingKey != 0) {
                break;
            }
            repaintNow();
            Thread.sleep(1);
            count++;
        }
        highlightTextColor = savedHighlight;
        scrolling = false;
    }

    private void scrollDownAnimated() throws InterruptedException {
        // The list itself must move when the row after the selection would not fully fit. For
        // example, listHeight 60, rowHeight 20 and the selection in view row 1 give 20 + 40 = 60,
        // which is not more than 60, so only the box slides.
        boolean moveList = (((selectedIndex - topIndex) * rowHeight) + (rowHeight << 1)) > listHeight;
        if (selectedIndex == items.length - 1) {
            // At the last item a single press walks back to the first item through
            // autoScroll(true). A held key stays put there.
            if (repeatKey == 0) {
                autoScroll(true);
            }
        } else if (repeatKey == 0) {
            animateScroll(true, moveList);
            selectNext();
        } else {
            selectNext();
        }
        selectionChanged = true;
    }

    private void scrollUpAnimated() throws InterruptedException {
        // The list moves when the selection is already the top visible row.
        boolean moveList = selectedIndex == topIndex;
        if (selectedIndex == 0) {
            // At the first item a single press walks forward to the last item.
            if (repeatKey == 0) {
                autoScroll(false);
            }
        } else if (repeatKey == 0) {
            animateScroll(false, moveList);
            selectPrevious();
        } else {
            selectPrevious();
        }
        selectionChanged = true;
    }

    /**
     * Each loop replays a held key, handles one pending key, acts on a back request, repaints and
     * sleeps 1 ms. Any exception, including interruption, ends the thread quietly.
     */
    public final void run() {
        try {
            while (running) {
                if (repeatKey != 0) {
                    keyPressed(repeatKey);
                    Thread.sleep(10);
                }
                if (pendingKey != 0) {
                    // pendingKey is cleared only in the matched cases. Keys with no matching
                    // action stay pending until keyReleased clears them.
                    int key = pendingKey;
                    try {
                        // In landscape, left and right take over from up and down. Key codes
                        // without a game action throw IllegalArgumentException, which is ignored.
                        switch (getGameAction(key)) {
                            case UP:
                                if (!Ui.landscape) {
                                    scrollUpAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case LEFT:
                                if (Ui.landscape) {
                                    scrollDownAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case RIGHT:
                                if (Ui.landscape) {
                                    scrollUpAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case DOWN:
                                if (!Ui.landscape) {
                                    scrollDownAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case FIRE:
                                // An empty list, such as a page that could not be read, has no
                                // item to open.
                                if (items.length == 0) {
                                    pendingKey = 0;
                                    break;
                                }
                                // Dimming needs a display with at least 256 alpha levels.
                                // repaintNow puts the dimmed frame on screen before selectItem is
                                // called.
                                if (NDGE.display.numAlphaLevels() >= 256) {
                                    dimRequested = true;
                                    repaintNow();
                                }
                                // A true result from selectItem ends this list's loop. A false
                                // result outside the link and settings screens falls back to going
                                // back.
                                if (PageNavigator.selectItem(items[selectedIndex], selectedIndex)) {
                                    running = false;
                                } else if (!PageNavigator.isLinksShown() && !PageNavigator.isSettingsShown()) {
                                    backRequested = true;
                                }
                                pendingKey = 0;
                                break;
                            default:
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                    }
                    lastInputTime = (int) System.currentTimeMillis();
                }
                if (backRequested) {
                    // A true result from goBack ends the loop, and the flag is cleared either way
                    // so one request acts once.
                    backRequested = PageNavigator.goBack(true);
                    if (backRequested) {
                        running = false;
                    }
                    backRequested = false;
                }
                // After the loop has been told to stop, no further frame is drawn.
                if (running) {
                    repaintNow();
                }
                Thread.sleep(1);
            }
        } catch (Exception e2) {
        }
    }
}
