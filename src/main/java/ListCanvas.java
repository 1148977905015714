import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen list driven by the run() thread. Key callbacks mostly set fields (pendingKey,
 * repeatKey, backRequested) that the thread acts on.
 */
public final class ListCanvas extends Canvas implements Runnable {
    private int listX, listY, listWidth, listHeight, rowHeight;
    private int borderColor, selectionColor, highlightTextColor, textColor;
    private int selectedIndex, topIndex;
    private boolean selectPending;
    private int slideOffset, scrollPixels;
    private int lastInputTime;
    private int contentHeight;
    private String marqueeText = new String();
    private int marqueeX, marqueeY, marqueeTextWidth, marqueeSpeed, marqueeStartTime, marqueeIndex;
    private boolean marqueeActive;
    private String[] items;
    private boolean[] itemScrollable;
    private String title, actionText;
    private int repeatKey, pendingKey;
    private Image headerImage;
    private boolean selectionChanged;
    private int pointerY, pixelOffset, dragY, dragDirection;
    private boolean running, backRequested, dimRequested, scrolling;

    /**
     * str is the title, shortened by fitText. str2 is the right key label, image is optional and
     * shown above the list, and i is the number of steps past the first item for the initial
     * selection. The thread starts only after layout and the first paint.
     */
    public ListCanvas(String str, String str2, String[] strArr, Image image, int i) {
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
        title = Ui.fitText(str);
        actionText = str2;
        items = strArr;
        updateItemScrollable();
        borderColor = Ui.palette[8];
        selectionColor = Ui.palette[7];
        textColor = Ui.palette[1];
        highlightTextColor = Ui.palette[2];
        rowHeight = Ui.itemHeight;
        // Total height of all rows, e.g. 12 items × 20 px = 240.
        contentHeight = items.length * rowHeight;
        if (image != null) {
            headerImage = image;
        }
        computeLayout();
        // The scroll bar is set up only when not all rows fit. Rows per page is listHeight /
        // rowHeight, e.g. 200 / 20 = 10.
        if (contentHeight > listHeight) {
            ProgressBar.setup(Ui.screenWidth - 4, listY, listHeight, listHeight / rowHeight, listHeight / rowHeight, items.length);
            lastInputTime = (int) System.currentTimeMillis();
        }
        System.gc();
        // Stepping uses selectNext, so a count past the last item wraps back to the start.
        skipItems(i);
        running = true;
        repaintNow();
        new Thread(this).start();
    }

    /**
     * Items wider than the screen minus 18 px are drawn left-aligned and may run as a marquee.
     * This must be recomputed whenever the items or the width change.
     */
    private void updateItemScrollable() {
        itemScrollable = null;
        Vector vector = new Vector();
        for (int i = 0; i < items.length; i++) {
            String str = items[i];
            vector.addElement(Integer.toString(Ui.mainFont.stringWidth(str) > Ui.screenWidth - 18 ? 1 : 0));
        }
        itemScrollable = new boolean[vector.size()];
        for (int i2 = 0; i2 < itemScrollable.length; i2++) {
            itemScrollable[i2] = Integer.parseInt((String) vector.elementAt(i2)) != 0;
        }
    }

    /**
     * Paints synchronously so the worker thread's state changes are visible before it continues.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * With a header image, the list goes below it, or is centered if it fits. Without an image, a
     * short list is centered unless links are shown. Otherwise the list fills the space between
     * header and footer and shrinks to the content when links are shown. Screen 320, header 30,
     * footer 30 and content 100 give y 110 and height 100.
     */
    private void computeLayout() {
        int i;
        int i2;
        if (headerImage != null) {
            if (contentHeight > Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight + headerImage.getHeight() + Ui.lineHeight)) {
                i2 = Ui.headerHeight + headerImage.getHeight();
                i = Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight + headerImage.getHeight());
            } else {
                i2 = (Ui.screenHeight / 2) - (contentHeight / 2);
                i = contentHeight;
            }
        } else if (contentHeight < Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight) && !PageNavigator.isLinksShown()) {
            i = contentHeight;
            i2 = (Ui.screenHeight / 2) - (contentHeight / 2);
        } else {
            i2 = Ui.headerHeight;
            i = Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight);
            if (PageNavigator.isLinksShown() && contentHeight < i) {
                i = contentHeight;
            }
        }
        listX = 5;
        listY = i2;
        listWidth = Ui.screenWidth - 10;
        listHeight = i;

    }

    private void paintList(Graphics graphics) {
        graphics.setFont(Ui.mainFont);
        Ui.drawBackground(graphics);
        // When partly scrolled, the bar counts one more row.
        Ui.drawImageDialog(title, actionText, contentHeight, listHeight, listHeight / rowHeight, topIndex + (pixelOffset == 0 ? 0 : 1), headerImage, graphics);
        // The scroll bar stays visible for 1 s after the last input.
        if (((int) System.currentTimeMillis() - lastInputTime) < 1000 && contentHeight > listHeight) {
            ProgressBar.draw(graphics);
        }
        graphics.setClip(listX, listY, listWidth, listHeight);
        drawSelection(graphics, slideOffset);
        int i = scrollPixels;
        int i2 = Ui.screenWidth / 2;
        graphics.setColor(textColor);
        int length = items.length;
        if (length > 0) {
            // Drawing starts one row above topIndex so a partly scrolled-off row still shows.
            int i3 = topIndex > 0 ? topIndex - 1 : topIndex;
            int i4 = topIndex > 0 ? listY + i - pixelOffset - rowHeight : listY + i - pixelOffset;
            int i5 = (rowHeight / 2) - (Ui.lineHeight / 2);
            while (true) {
                int i6 = i3;
                if (i6 >= length) {
                    break;
                }
                if (i6 == selectedIndex) {
                    graphics.setColor(highlightTextColor);
                    // The marquee starts at the selected row's position and waits 800 ms before
                    // moving left.
                    if (selectionChanged) {
                        if (itemScrollable[i6]) {
                            marqueeText = items[selectedIndex];
                            marqueeIndex = selectedIndex;
                            marqueeTextWidth = Ui.mainFont.stringWidth(marqueeText);
                            marqueeX = listX + 4;
                            marqueeY = i4 + i5;
                            marqueeSpeed = -2;
                            marqueeActive = true;
                            marqueeStartTime = (int) System.currentTimeMillis();
                        }
                        selectionChanged = false;
                    }
                }
                if (itemScrollable[i6]) {
                    graphics.setClip(listX + 4, listY, listWidth - 8, listHeight);
                    graphics.drawString(items[i6], listX + 4, i4 + i5, 20);
                    graphics.setClip(listX, listY, listWidth, listHeight);
                } else {
                    graphics.drawString(items[i6], i2, i4 + i5, 17);
                }
                if (i6 == selectedIndex) {
                    graphics.setColor(textColor);
                }
                i4 += rowHeight;
                // Stops after the first row that extends past the bottom edge.
                if (i4 > listY + listHeight) {
                    break;
                }
                i3 = i6 + 1;
            }
        }
        // The marquee runs only while the list is still: no new selection, auto-scroll, animation
        // or drag, and the marquee belongs to the selected row. The selection box is redrawn over
        // the static text before the moving text is drawn.
        if (!selectionChanged && !scrolling && scrollPixels == 0 && slideOffset == 0 && dragDirection == 0 && marqueeIndex == selectedIndex) {
            graphics.setClip(listX + 4, listY, listWidth - 8, listHeight);
            // After each 800 ms pause the text moves 2 px per frame. Reaching either edge starts a
            // new pause and reverses the direction.
            if (marqueeActive && ((int) System.currentTimeMillis() - marqueeStartTime) > 800) {
                marqueeActive = false;
            }
            if (!marqueeActive) {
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
            graphics.drawString(marqueeText, marqueeX, marqueeY, 20);
            graphics.setColor(textColor);
        }
        if (dimRequested) {
            // Darkens the list area with a half-transparent black overlay.
            if (!PageNavigator.isLinksShown() && !PageNavigator.isSettingsShown() && PageNavigator.isTextItem(selectedIndex)) {
                graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
                // A full-width buffer for the area between header and footer is allocated on each
                // dimmed frame.
                int[] iArr = new int[Ui.screenWidth * (Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight))];
                for (int i7 = 0; i7 < iArr.length; i7++) {
                    iArr[i7] = 2130706432;
                }
                graphics.drawRGB(iArr, 0, Ui.screenWidth, 0, Ui.headerHeight, Ui.screenWidth, Ui.screenHeight - (Ui.headerHeight + Ui.footerHeight), true);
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
            // Transform 5 is Sprite.TRANS_ROT90. The canvas clip uses the physical size, which is
            // the swap of Ui's logical size.
            graphics.drawRegion(Ui.offscreenImage, 0, 0, Ui.offscreenImage.getWidth(), Ui.offscreenImage.getHeight(), 5, 0, 0, 20);
            return;
        }
        graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
        paintList(graphics);
    }

    public final void keyPressed(int i) {
        // Soft key and '0' (48) are handled here. Any other key waits in pendingKey for run().
        pendingKey = i;
        if (i == KeyCodes.getRightSoftKey()) {
            backRequested = true;
            pendingKey = 0;
        } else if (i == 48 && !PageNavigator.isLinksShown()) {
            rotateScreen();
            pendingKey = 0;
        }
    }

    public final void keyReleased(int i) {
        // Releasing a key stops repeat and drops any key not yet processed.
        pendingKey = 0;
        repeatKey = 0;
    }

    public final void keyRepeated(int i) {
        repeatKey = i;
    }

    public final void pointerPressed(int i, int i2) {
        int i3 = i2;
        // Converts the physical point to logical landscape coordinates: y becomes screenHeight -
        // x, and x becomes the physical y.
        if (Ui.landscape) {
            i3 = Ui.screenHeight - i;
        }
        pointerY = i3;
        int hitZone = Ui.hitZone(Ui.landscape ? i2 : i, pointerY);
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
            int i4 = Ui.landscape ? i2 : i;
            int i5 = pointerY;
            selectPending = false;
            // Tapping another row selects it. Tapping the selected row activates it as if FIRE
            // (game action 8) were pressed.
            if (i4 > listX && i4 < listX + listWidth && i5 > listY && i5 < listY + listHeight) {
                int i6 = (selectedIndex - topIndex) * rowHeight;
                if (i5 <= (listY - pixelOffset) + i6 || i5 >= (listY - pixelOffset) + i6 + rowHeight) {
                    // With listY 40, pixelOffset 5, rowHeight 20 and a tap at y 87: (87 - 35) / 20
                    // = 2, so topIndex + 2.
                    selectedIndex = topIndex + ((i5 - (listY - pixelOffset)) / rowHeight);
                    selectionChanged = true;
                } else {
                    selectPending = true;
                }
            }
            if (selectPending) {
                keyPressed(getKeyCode(8));
            }
        }
    }

    public final void pointerReleased(int i, int i2) {
        selectionChanged = false;
        dragDirection = 0;
        dragY = 0;
        pointerY = 0;
    }

    /**
     * Dragging scrolls by pixels. The offset topIndex * rowHeight + pixelOffset moves by the
     * finger distance, clamped at both ends. With rowHeight 20, topIndex 3 and pixelOffset 5,
     * dragging up 30 px gives 95, so topIndex 4 and pixelOffset 15.
     */
    public final void pointerDragged(int i, int i2) {
        selectionChanged = true;
        dragDirection = 0;
        if (!Ui.landscape) {
            dragY = i2;
        } else {
            dragY = Ui.screenHeight - i;
        }
        if (contentHeight > listHeight) {
            if (dragY < pointerY) {
                dragDirection = 1;
                int i5 = (topIndex * rowHeight) + pixelOffset + (pointerY - dragY);
                if (listHeight + i5 < contentHeight) {
                    topIndex = i5 / rowHeight;
                    pixelOffset = i5 - (topIndex * rowHeight);
                } else if (contentHeight > listHeight) {
                    // Bottom clamp puts the last row at the list bottom. With 12 items, listHeight
                    // 190 and rowHeight 20: topIndex 2, pixelOffset 10.
                    topIndex = (items.length - (listHeight / rowHeight)) - 1;
                    pixelOffset = ((items.length - topIndex) * rowHeight) - listHeight;
                }
            } else if (dragY > pointerY) {
                dragDirection = 2;
                int i6 = ((topIndex * rowHeight) + pixelOffset) - (dragY - pointerY);
                if (i6 > 0) {
                    topIndex = i6 / rowHeight;
                    pixelOffset = i6 - (topIndex * rowHeight);
                } else {
                    pixelOffset = 0;
                    topIndex = 0;
                }
            }
            lastInputTime = (int) System.currentTimeMillis();
        }
        // Storing the current point makes each event move the list only by the distance since the
        // previous one.
        pointerY = dragY;
    }

    private void skipItems(int i) {
        // Recomputes topIndex from the top, so after rotation the same item is selected with
        // scrolling fitted to the new listHeight.
        topIndex = 0;
        selectedIndex = 0;
        for (int i2 = 0; i2 < i; i2++) {
            selectNext();
        }
    }

    /**
     * Resets the marquee so the new selected text is measured on the next paint.
     */
    public final void setItems(String[] strArr) {
        items = strArr;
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
     * i shifts the box vertically during the slide animation. palette[15] is the corner radius.
     */
    private void drawSelection(Graphics graphics, int i) {
        graphics.setColor(selectionColor);
        graphics.fillRoundRect(listX, listY + i + ((selectedIndex - topIndex) * rowHeight) - pixelOffset, listWidth, rowHeight, Ui.palette[15], Ui.palette[15]);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(listX, listY + i + ((selectedIndex - topIndex) * rowHeight) - pixelOffset, listWidth - 1, rowHeight - 1, Ui.palette[15], Ui.palette[15]);
    }

    private synchronized void rotateScreen() {
        // Dimensions must be swapped before widths, layout and selection are recomputed. Header
        // and footer images are rescaled to the new width.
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

    private synchronized void selectNext() {
        // Past the last item the selection wraps to the first. The list scrolls one row when the
        // selected row would extend below the list.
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

    private synchronized void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex == topIndex - 1 && topIndex > 0) {
                topIndex--;
                return;
            }
            return;
        }
        // Wraps to the last item and shows the last page. With 12 items and 10 visible rows,
        // topIndex becomes 2.
        selectedIndex = items.length - 1;
        if (contentHeight > listHeight) {
            topIndex = (items.length - 1) - ((listHeight / rowHeight) - 1);
        }
    }

    /**
     * Moves a third of a row per frame, painting each step. With z2 the whole list moves;
     * otherwise only the selection box slides. Both offsets return to 0 so the following select
     * call takes over.
     */
    private void animateScroll(boolean z, boolean z2) {
        int i = rowHeight / 3;
        for (int i2 = 0; i2 < rowHeight; i2 += i) {
            if (i2 > rowHeight) {
                i2 = rowHeight;
            }
            if (z2) {
                scrollPixels = z ? -i2 : i2;
            } else {
                slideOffset = z ? i2 : -i2;
            }
            repaintNow();
        }
        scrollPixels = 0;
        slideOffset = 0;
    }

    /**
     * Walks through every item, one per frame, to wrap to the other end. Highlight matches the
     * normal text color so no row stands out. Any new key stops the walk. lastInputTime set 10 s
     * ahead keeps the scroll bar shown.
     */
    private void autoScroll(boolean z) throws InterruptedException {
        scrolling = true;
        pendingKey = 0;
        int i = highlightTextColor;
        highlightTextColor = textColor;
        lastInputTime = ((int) System.currentTimeMillis()) + 10000;
        int i2 = 0;
        while (true) {
            if (i2 >= items.length - 1) {
                break;
            }
            if (z) {
                selectPrevious();
            } else {
                selectNext();
            }
            if (pendingKey != 0) {
                break;
            }
            repaintNow();
            Thread.sleep(1);
            i2++;
        }
        highlightTextColor = i;
        scrolling = false;
    }

    private void scrollDownAnimated() throws InterruptedException {
        // True when the next row would extend past the bottom, so the list moves instead of the
        // box.
        boolean z = (((selectedIndex - topIndex) * rowHeight) + (rowHeight << 1)) > listHeight;
        if (selectedIndex == items.length - 1) {
            if (repeatKey == 0) {
                autoScroll(true);
            }
        } else if (repeatKey == 0) {
            animateScroll(true, z);
            selectNext();
        } else {
            selectNext();
        }
        selectionChanged = true;
    }

    private void scrollUpAnimated() throws InterruptedException {
        // At the top visible row, moving up scrolls the list instead of the box.
        boolean z = selectedIndex == topIndex;
        if (selectedIndex == 0) {
            if (repeatKey == 0) {
                autoScroll(false);
            }
        } else if (repeatKey == 0) {
            animateScroll(false, z);
            selectPrevious();
        } else {
            selectPrevious();
        }
        selectionChanged = true;
    }

    public final void run() {
        try {
            while (running) {
                if (repeatKey != 0) {
                    // A held key is fed back as a new press every loop.
                    keyPressed(repeatKey);
                    Thread.sleep(10);
                }
                if (pendingKey != 0) {
                    int i = pendingKey;
                    try {
                        // Game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. In landscape,
                        // left and right take over from up and down. Key codes without a game
                        // action throw IllegalArgumentException, which is ignored.
                        switch (getGameAction(i)) {
                            case 1:
                                if (!Ui.landscape) {
                                    scrollUpAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case 2:
                                if (Ui.landscape) {
                                    scrollDownAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case 5:
                                if (Ui.landscape) {
                                    scrollUpAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case 6:
                                if (!Ui.landscape) {
                                    scrollDownAnimated();
                                }
                                pendingKey = 0;
                                break;
                            case 8:
                                // An empty list, such as a page that could not be read, has no
                                // item to open.
                                if (items.length == 0) {
                                    pendingKey = 0;
                                    break;
                                }
                                // The dim overlay needs 256 or more alpha levels.
                                if (NDGE.display.numAlphaLevels() >= 256) {
                                    dimRequested = true;
                                    repaintNow();
                                }
                                // A true result ends this list's loop. Otherwise, unless links or
                                // settings are shown, going back is requested.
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
                    // When goBack returns true, this list's loop ends.
                    backRequested = PageNavigator.goBack(true);
                    if (backRequested) {
                        running = false;
                    }
                    backRequested = false;
                }
                if (running) {
                    repaintNow();
                }
                Thread.sleep(1);
            }
        } catch (Exception e2) {
        }
    }
}
