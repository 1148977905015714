import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shared screen metrics, fonts, palette, images and settings. All fields are static, so an
 * orientation swap is seen by every screen at once.
 */
public final class Ui {
    public static Font mainFont, labelFont;
    public static int screenWidth, screenHeight;
    public static int lineHeight, itemHeight;
    public static boolean landscape, configDirty;
    public static int headerHeight, footerHeight;
    public static byte[] buffer;
    public static byte[] markerBytes = new byte[]{64, 36, 94, 38};
    public static byte[] pathBytes = new byte[]{47, 115, 121, 115, 47, 115, 121, 115, 46, 100, 97, 116};
    public static int[] palette;

    private static Calendar clock;
    public static Image backgroundImage, backgroundImageLandscape, headerImage, footerImage, offscreenImage;
    public static String statusText;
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
     * Loads settings 1 to 4 from "NDGE_Config", one decimal string per record, with record ID
     * equal to the settings index. If the store does not exist, fixed defaults are used.
     * settings[0] is not touched.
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


    /**
     * The store is deleted and recreated so that the four records get IDs 1 to 4 in this order,
     * which loadSettings depends on.
     */
    public static void saveSettings() {
        try {
            // Deletion throws when no store exists yet, as on the first save, and that is ignored.
            RecordStore.deleteRecordStore("NDGE_Config");
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("NDGE_Config", true);
            try {
                byte[] bArr = Integer.toString(settings[1]).getBytes();
                byte[] bytes = Integer.toString(settings[2]).getBytes();
                byte[] bytes2 = Integer.toString(settings[3]).getBytes();
                byte[] bytes3 = Integer.toString(settings[4]).getBytes();
                // The add order must match getRecord(1) to getRecord(4) in loadSettings.
                recordStore.addRecord(bArr, 0, bArr.length);
                recordStore.addRecord(bytes, 0, bytes.length);
                recordStore.addRecord(bytes2, 0, bytes2.length);
                recordStore.addRecord(bytes3, 0, bytes3.length);
            } finally {
                // A failed add still closes the store
                recordStore.closeRecordStore();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Cuts str and appends "..." when it is too wide. In landscape the width of "Назад" plus 10 px
     * is reserved. With width 240 and "Назад" 40 px wide, the limit is 190. The cut lands before
     * the first character whose prefix reaches 180 px.
     */
    public static String fitText(String str) {
        int i = 0;
        int i2 = screenWidth;
        if (landscape) {
            i2 -= labelFont.stringWidth("Назад") + 10;
        }
        // Strings narrower than the limit are returned unchanged.
        if (labelFont.stringWidth(str) >= i2) {
            while (true) {
                int i3 = i;
                if (i3 > str.length()) {
                    break;
                } else if (labelFont.stringWidth(str.substring(0, i3)) >= i2 - 10) {
                    str = new StringBuffer().append(str.substring(0, i3 - 1)).append("...").toString();
                    break;
                } else {
                    i = i3 + 1;
                }
            }
        }
        return str;
    }


    // Maps a touch point to a soft-key zone in the header or footer; 0 means no zone.
    public static int hitZone(int i, int i2) {
        int i3 = 0;
        // Header: portrait gives 3; landscape gives 2 on the right half and 3 on the left. Footer:
        // portrait gives 1 on the left and 2 on the right; landscape gives 1 on the right and 0 on
        // the left. Edges are exclusive, so x exactly at screenWidth / 2 hits nothing.
        if (i2 <= 0 || i2 >= headerHeight) {
            if (i2 > screenHeight - footerHeight && i2 < screenHeight) {
                if (i <= 0 || i >= screenWidth / 2) {
                    if (i > screenWidth / 2 && i < screenWidth) {
                        i3 = 2;
                        if (landscape) {
                            i3 = 1;
                        }
                    }
                } else if (!landscape) {
                    i3 = 1;
                }
            }
        } else if (!landscape) {
            i3 = 3;
        } else if (i > screenWidth / 2) {
            i3 = 2;
        } else {
            i3 = 3;
        }
        return i3;
    }

    public static void drawBackground(Graphics graphics) {
        graphics.setColor(palette[0]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // A nonzero palette[16] enables the background image. The solid fill comes first so areas
        // it leaves uncovered are still painted.
        if (palette[16] != 0) {
            if (landscape) {
                graphics.drawImage(backgroundImageLandscape, 0, 0, 20);
            } else {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            }
        }
    }

    /**
     * Swaps the logical width and height. Only landscape needs the off-screen buffer, so it is
     * released in portrait before gc.
     */
    public static void toggleOrientation() {
        landscape = !landscape;
        int i = screenWidth;
        screenWidth = screenHeight;
        screenHeight = i;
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
        graphics.drawImage(headerImage, 0, 0, 20);
        graphics.drawImage(footerImage, 0, screenHeight - footerHeight, 20);
    }

    private static void drawSoftKeys(String str, String str2, String str3, Graphics graphics) {
        int height = labelFont.getHeight();
        graphics.setFont(labelFont);
        graphics.setColor(palette[4]);
        // Anchors 20, 17 and 24 are TOP|LEFT, TOP|HCENTER and TOP|RIGHT. In portrait: str is
        // centered in the header, str2 is at the footer left, str3 at the footer right. In
        // landscape: str is at the header left, str2 at the footer right, str3 at the header
        // right.
        graphics.drawString(str, landscape ? 5 : screenWidth / 2, (headerHeight / 2) - (height / 2), landscape ? 20 : 17);
        graphics.drawString(str2, landscape ? screenWidth - 5 : 5, screenHeight - ((footerHeight / 2) + (height / 2)), landscape ? 24 : 20);
        graphics.drawString(str3, screenWidth - 5, landscape ? (headerHeight / 2) - (height / 2) : screenHeight - ((footerHeight / 2) + (height / 2)), 24);
        graphics.setFont(mainFont);
    }

    private static void drawClock(Graphics graphics) {
        clock = Calendar.getInstance();
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE. Single digits get a leading zero, so 9 and
        // 5 become "09:05".
        String num = Integer.toString(clock.get(11));
        String num2 = Integer.toString(clock.get(12));
        if (num.length() == 1) {
            num = new StringBuffer().append("0").append(num).toString();
        }
        if (num2.length() == 1) {
            num2 = new StringBuffer().append("0").append(num2).toString();
        }
        String stringBuffer = new StringBuffer().append(num).append(":").append(num2).toString();
        int i = screenWidth / 2;
        int i2 = screenHeight - ((footerHeight / 2) + (lineHeight / 2));
        graphics.setColor(palette[10]);
        // A shadow copy 2 px down and right is drawn first so the palette[9] text sits on top.
        graphics.drawString(stringBuffer, i + 2, i2 + 2, 17);
        graphics.setColor(palette[9]);
        graphics.drawString(stringBuffer, i, i2, 17);
    }

    public static void drawConfirmDialog(String str, Graphics graphics) {
        drawHeaderFooter(graphics);
        graphics.setFont(mainFont);
        graphics.setColor(palette[1]);
        graphics.drawString(str, screenWidth / 2, (screenHeight / 2) - (lineHeight / 2), 17);
        // The empty first label leaves the header key blank.
        drawSoftKeys("", "Да", "Нет", graphics);
    }

    public static void drawImageDialog(String str, String str2, int i, int i2, int i3, int i4, Image image, Graphics graphics) {
        // The scroll bar moves only when the content is taller than the list. The position i4 + i3
        // is the first visible row plus the rows per page.
        if (i > i2) {
            ProgressBar.setPosition(i4 + i3);
        }
        drawHeaderFooter(graphics);
        drawClock(graphics);
        drawSoftKeys(str, "", str2, graphics);
        if (image != null) {
            graphics.drawImage(image, screenWidth / 2, headerHeight, 17);
        }
    }

    public static void drawMenuDialog(String str, int i, int i2, int i3, boolean z, boolean z2, Graphics graphics) {
        // Same rule as drawImageDialog, but the position i2 is used as given.
        if (i > i3) {
            ProgressBar.setPosition(i2);
        }
        drawHeaderFooter(graphics);
        drawClock(graphics);
        drawSoftKeys(str, z ? "Ссылки" : z2 ? "Добавить" : "", "Назад", graphics);
    }
}
