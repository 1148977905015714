/*
 * Holds state shared across the application's screens as statics: fonts, logical screen size and
 * orientation, palette colors, chrome images and a settings array. It also provides helpers to
 * persist settings and draw screen chrome. loadSettings and saveSettings keep settings[1] to
 * settings[4] in the record store "NDGE_Config" as four decimal-text records in a fixed order. The
 * drawing helpers lay out header and footer images, a clock, soft key labels and the ProgressBar
 * position. toggleOrientation swaps the logical width and height and provides the offscreen image
 * that landscape screens draw into before rotating it.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Ui {
    public static Font mainFont, labelFont;
    /**
     * Logical size. In landscape these are the physical dimensions swapped by toggleOrientation,
     * so layout code always works in logical coordinates.
     */
    public static int screenWidth, screenHeight;
    public static int lineHeight, itemHeight;
    public static boolean landscape, musicEnabled;
    public static int headerHeight, footerHeight;
    public static byte[] buffer;
    public static byte[] markerBytes = new byte[]{64, 36, 94, 38};
    public static byte[] pathBytes = new byte[]{47, 115, 121, 115, 47, 115, 121, 115, 46, 100, 97, 116};
    /**
     * Indices used in this class: 0 background fill, 1 dialog text, 4 soft key labels, 9 and 10
     * clock text and shadow, and 16, where nonzero enables the background image.
     */
    public static int[] palette;

    private static Calendar clock;
    public static Image backgroundImage, backgroundImageLandscape, headerImage, footerImage, offscreenImage;
    public static String musicFile;
    public static Graphics offscreenGraphics;

    public static final String[] settingLabels = new String[]{
        "Звук: ",
        "Громкость: ",
        "Постоянная подсветка: ",
        "Яркость подсветки: ",
        "Фоновое изображение: "
    };


    public static int[] settings;

    /**
     * Record 1 feeds settings[1], and so on through record 4, each parsed from decimal text. A
     * missing store gets the defaults 100, 1, 80 and 1.
     */
    public static void loadSettings() {
        RecordStore recordStore = null;
        try {
            try {
                recordStore = RecordStore.openRecordStore("NDGE_Config", false);
                // A missing record or a non-numeric value throws into the last inner catch,
                // leaving that setting and the later ones unchanged; the store is closed after it.
                settings[1] = Integer.parseInt(new String(recordStore.getRecord(1)));
                settings[2] = Integer.parseInt(new String(recordStore.getRecord(2)));
                settings[3] = Integer.parseInt(new String(recordStore.getRecord(3)));
                settings[4] = Integer.parseInt(new String(recordStore.getRecord(4)));
            } catch (RecordStoreNotFoundException e) {
                settings[1] = 100;
                settings[2] = 1;
                settings[3] = 80;
                settings[4] = 1;
            } catch (Exception e) {
            }
            recordStore.closeRecordStore();
        } catch (Exception e2) {
        }
    }


    public static void saveSettings() {
        try {
            // Deleting first means the new store gives its records ids 1 to 4 in the order they
            // are added, which is the order loadSettings reads. A missing store is ignored.
            RecordStore.deleteRecordStore("NDGE_Config");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("NDGE_Config", true);
            try {
                byte[] volume = Integer.toString(settings[1]).getBytes();
                byte[] lights = Integer.toString(settings[2]).getBytes();
                byte[] brightness = Integer.toString(settings[3]).getBytes();
                byte[] background = Integer.toString(settings[4]).getBytes();
                recordStore.addRecord(volume, 0, volume.length);
                recordStore.addRecord(lights, 0, lights.length);
                recordStore.addRecord(brightness, 0, brightness.length);
                recordStore.addRecord(background, 0, background.length);
            } finally {
                // A failed add still closes the store
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Shortens text that would reach the limit. The prefix grows one character at a time until its
     * width reaches limit - 10, then the last character is dropped and "..." is added. In
     * landscape the limit also leaves room for the label drawMenuDialog puts on the right soft
     * key, plus 10.
     */
    public static String fitText(String text) {
        int end = 0;
        int limit = screenWidth;
        if (landscape) {
            limit -= labelFont.stringWidth("Назад") + 10;
        }
        if (labelFont.stringWidth(text) >= limit) {
            while (true) {
                if (end > text.length()) {
                    break;
                } else if (labelFont.stringWidth(text.substring(0, end)) >= limit - 10) {
                    text = text.substring(0, end - 1) + "...";
                    break;
                } else {
                    end++;
                }
            }
        }
        return text;
    }


    // Maps a touch point to a soft-key zone in the header or footer; 0 means no zone.
    public static int hitZone(int x, int y) {
        int zone = 0;
        // Portrait: header is 3, footer left half 1, footer right half 2. Landscape: header right
        // half 2, header left half 3, footer right half 1. Bounds are strict, so x exactly at
        // screenWidth / 2 in the footer gives 0.
        if (y <= 0 || y >= headerHeight) {
            if (y > screenHeight - footerHeight && y < screenHeight) {
                if (x <= 0 || x >= screenWidth / 2) {
                    if (x > screenWidth / 2 && x < screenWidth) {
                        zone = 2;
                        if (landscape) {
                            zone = 1;
                        }
                    }
                } else if (!landscape) {
                    zone = 1;
                }
            }
        } else if (!landscape) {
            zone = 3;
        } else if (x > screenWidth / 2) {
            zone = 2;
        } else {
            zone = 3;
        }
        return zone;
    }

    public static void drawBackground(Graphics graphics) {
        // The palette color is filled first, so the screen is covered even when no background
        // image is drawn.
        graphics.setColor(palette[0]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (palette[16] != 0) {
            if (landscape) {
                graphics.drawImage(backgroundImageLandscape, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Swapping width and height keeps all layout in logical terms. In landscape a new offscreen
     * image of the logical size is created for painters to rotate onto the canvas, and in portrait
     * it is dropped.
     */
    public static void toggleOrientation() {
        landscape = !landscape;
        int width = screenWidth;
        screenWidth = screenHeight;
        screenHeight = width;
        if (landscape) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        } else {
            offscreenImage = null;
            offscreenGraphics = null;
        }
        System.gc();
    }

    private static void drawHeaderFooter(Graphics graphics) {
        graphics.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(footerImage, 0, screenHeight - footerHeight, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSoftKeys(String title, String leftLabel, String rightLabel, Graphics graphics) {
        // Labels are centered vertically in their bar, for example headerHeight 30 and font height
        // 14 give y 8. The main font is restored at the end.
        int height = labelFont.getHeight();
        graphics.setFont(labelFont);
        graphics.setColor(palette[4]);
        // In portrait: the title is centered in the header, leftLabel is at the footer left,
        // rightLabel at the footer right. In landscape: the title is at the header left, leftLabel
        // at the footer right, rightLabel at the header right.
        graphics.drawString(title, landscape ? 5 : screenWidth / 2, (headerHeight / 2) - (height / 2), landscape ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(leftLabel, landscape ? screenWidth - 5 : 5, screenHeight - ((footerHeight / 2) + (height / 2)), landscape ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT);
        graphics.drawString(rightLabel, screenWidth - 5, landscape ? (headerHeight / 2) - (height / 2) : screenHeight - ((footerHeight / 2) + (height / 2)), Graphics.TOP | Graphics.RIGHT);
        graphics.setFont(mainFont);
    }

    private static void drawClock(Graphics graphics) {
        clock = Calendar.getInstance();
        // Single digits get a leading zero, so 9 and 5 become "09:05".
        String hours = Integer.toString(clock.get(Calendar.HOUR_OF_DAY));
        String minutes = Integer.toString(clock.get(Calendar.MINUTE));
        if (hours.length() == 1) {
            hours = "0" + hours;
        }
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }
        String time = hours + ":" + minutes;
        int x = screenWidth / 2;
        int y = screenHeight - ((footerHeight / 2) + (lineHeight / 2));
        graphics.setColor(palette[10]);
        // A copy offset by 2 pixels in palette[10] is drawn first as a shadow under the centered
        // footer time.
        graphics.drawString(time, x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(palette[9]);
        graphics.drawString(time, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawConfirmDialog(String message, Graphics graphics) {
        // No background is filled here, only the chrome and a centered message line. The soft keys
        // get two fixed labels and an empty title.
        drawHeaderFooter(graphics);
        graphics.setFont(mainFont);
        graphics.setColor(palette[1]);
        graphics.drawString(message, screenWidth / 2, (screenHeight / 2) - (lineHeight / 2), Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys("", "Да", "Нет", graphics);
    }

    public static void drawImageDialog(String title, String rightLabel, int contentHeight, int listHeight, int rowsPerPage, int firstRow, Image image, Graphics graphics) {
        // The scroll bar moves only when the content is taller than the list. The position is the
        // first visible row plus the rows per page.
        if (contentHeight > listHeight) {
            ProgressBar.setPosition(firstRow + rowsPerPage);
        }
        drawHeaderFooter(graphics);
        drawClock(graphics);
        drawSoftKeys(title, "", rightLabel, graphics);
        if (image != null) {
            graphics.drawImage(image, screenWidth / 2, headerHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawMenuDialog(String title, int contentHeight, int position, int viewHeight, boolean hasLinks, boolean comments, Graphics graphics) {
        // Same rule as drawImageDialog, but the position is used as given.
        if (contentHeight > viewHeight) {
            ProgressBar.setPosition(position);
        }
        drawHeaderFooter(graphics);
        drawClock(graphics);
        // The left label is the links label when there are links, otherwise the comments label
        // when comments is set, otherwise empty.
        drawSoftKeys(title, hasLinks ? "Ссылки" : comments ? "Добавить" : "", "Назад", graphics);
    }
}
