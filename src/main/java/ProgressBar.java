/*
 * Draws a vertical bar image that slides along a track maxValue pixels tall, in proportion to a
 * position. setColors must come before setup, because setup builds a 4-pixel-wide image with one
 * row per segment using both colors. setPosition then stores a value relative to the start, and
 * draw turns it into a pixel offset. All state is static, so only one bar exists at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar
{
  private static int originX;
  private static int originY;
  private static int length;
  private static int border;
  private static int span;
  private static int position;
  private static int maxValue;
  private static int segments;
  private static int fillColor;
  private static int backColor;
  private static Image barImage;

  public static void setup(int x, int y, int max, int visible, int start, int total)
  {
    originX = x;
    originY = y;
    maxValue = max;
    length = visible;
    border = start;
    span = total - border;
    position = border;
    // Bar rows scale with length. Length 100, max 200, total 400 gives 50. A total of 0 divides by
    // zero.
    segments = length * maxValue / (span + border);
    // Four pixels per row: back, fill, fill, back
    int[] argbData = new int[4 * segments];
    for (int i = 0; i < argbData.length; i += 4)
    {
      argbData[i + 3] = argbData[i] = backColor;
      argbData[i + 2] = argbData[i + 1] = fillColor;
    }
    // The first and last rows get transparent corners and a back-colored middle, which rounds the
    // bar's ends; these writes need at least one row.
    argbData[argbData.length - 1] = 0;
    argbData[argbData.length - 4] = 0;
    argbData[3] = 0;
    argbData[0] = 0;

    argbData[argbData.length - 2] = backColor;
    argbData[argbData.length - 3] = backColor;
    argbData[2] = backColor;
    argbData[1] = backColor;
    barImage = Image.createRGBImage(argbData, 4, segments, true);
    System.gc();
  }

  public static void setColors(int fill, int back)
  {
    fillColor = fill;
    backColor = back;
  }

  public static void setPosition(int pos)
  {
    position = pos;
    position -= border;

  }

  public static void draw(Graphics g)
  {
    int offset;
    // Offset runs from 0 at the start to maxValue - segments at the total. With max 200, 50 rows,
    // start 100 and total 400, setPosition(250) stores 150, giving 50 * 150 / 300 = 25 pixels.
    offset = maxValue - segments;
    offset *= position;
    offset /= span;
    g.drawImage(barImage, originX, originY + offset,
            Graphics.TOP | Graphics.LEFT);
  }
}
