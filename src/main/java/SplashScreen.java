/*
 * Startup screen. The constructor loads the settings file, the saved settings, key codes, fonts,
 * and the header, footer and background images into shared Ui fields, then starts a thread. That
 * thread fades in the first frame and holds it for up to 2 seconds. It then optionally asks about
 * sound, starts music, shows a full-screen logo for up to 3 seconds and opens the main menu page.
 * A key press or touch clears the static fadeActive flag, which cuts short the current fade or
 * wait.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable
{
  private static Image splashImage;

  private static boolean fadeActive;
  private boolean destroyOnStart;

  private static void loadSettings()
  {
    // The buffer must exist before the two decodeText calls below read Ui.buffer[0].
    Ui.buffer = new byte[9];
    Ui.palette = new int[18];
    LineReader reader = new LineReader("/sys/settings.txt", false);
    Resources.loadMarkers(Ui.markerBytes);
    // Each of the 18 lines holds a value before a '-'. "yes" gives 1 and "no" gives 0. A plain
    // number is parsed as is, and a value with commas is a color, so "0,128,255" becomes 33023.
    for (int i = 0; i < Ui.palette.length; i++)
    {
      String s = reader.readLine();
      String s1 = s.substring(0, s.indexOf('-')).trim();
      if (s1.equals("yes"))
      {
        Ui.palette[i] = 1;
        continue;
      }
      if (s1.equals("no"))
      {
        Ui.palette[i] = 0;
        continue;
      }
      if (s1.indexOf(',') < 0)
      {
        Ui.palette[i] = Integer.parseInt(s1);
        continue;
      }
      Ui.palette[i] = parseColor(s1);
    }

    // The two lines after the palette are text-encoded; the part before '-' names the music file
    // in the first and the client user agent in the second.
    String s = TextCodec.decodeText(reader.readLine(), Ui.buffer[0]);
    Ui.musicFile = s.substring(0, s.indexOf('-'));
    s = TextCodec.decodeText(reader.readLine(), Ui.buffer[0]);
    CommentClient.userAgent = s.substring(0, s.indexOf('-'));
    reader.release();
    // The marker bytes are no longer referenced once loadMarkers has used them, so they can be
    // collected.
    Ui.markerBytes = null;

  }

  public SplashScreen()
  {
    setFullScreenMode(true);
    fadeActive = false;
    destroyOnStart = false;
    
    loadSettings();

    Ui.settings = new int[5];
    Ui.loadSettings();
    // The saved setting replaces the file's palette[16], which decides below whether background
    // images load.
    Ui.palette[16] = Ui.settings[4];
    KeyCodes.detectKeyCodes();
    Resources.loadPaths(Ui.pathBytes);
    Ui.mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Ui.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Ui.lineHeight = Ui.mainFont.getHeight();

    if (hasPointerEvents())
    {
      // Touch devices get rows twice the font height, so 14 becomes 28; key devices get 16.
      Ui.itemHeight = Ui.lineHeight << 1;
    } else
    {
      Ui.itemHeight = Ui.lineHeight + 2;
    }
    if (Ui.palette[16] != 0)
    {
      Ui.backgroundImage = MediaUtil.loadImage("/img/background.png");
      // Backgrounds are stretched to the exact screen size; the landscape image uses swapped width
      // and height.
      if (Ui.backgroundImage.getWidth() != getWidth() | Ui.backgroundImage.getHeight() != getHeight())
      {
        Ui.backgroundImage = MediaUtil.scaleImage(Ui.backgroundImage, getWidth(), getHeight());
      }
      Ui.backgroundImageLandscape = MediaUtil.loadImage("/img/background_rotate.png");
      if (Ui.backgroundImageLandscape.getWidth() != getHeight() | Ui.backgroundImageLandscape.getHeight() != getWidth())
      {
        Ui.backgroundImageLandscape = MediaUtil.scaleImage(Ui.backgroundImageLandscape, getHeight(), getWidth());
      }
    }
    Ui.headerImage = MediaUtil.loadImage("/img/soft_up.png");
    if (Ui.headerImage.getWidth() != getWidth())
    {
      Ui.headerImage = MediaUtil.scaleImage(Ui.headerImage, getWidth(), Ui.headerImage.getHeight());
    }
    // On screens taller than 320 pixels, the header and footer are stretched to at least 40 pixels
    // tall.
    if (getHeight() > 320 && Ui.headerImage.getHeight() < 40)
    {
      Ui.headerImage =
        MediaUtil.scaleImage(Ui.headerImage, Ui.headerImage.getWidth(),
                40);
    }
    Ui.footerImage = MediaUtil.loadImage("/img/soft_down.png");
    if (Ui.footerImage.getWidth() != getWidth())
    {
      Ui.footerImage = MediaUtil.scaleImage(Ui.footerImage, getWidth(),
              Ui.footerImage.getHeight());
    }
    if (getHeight() > 320 && Ui.footerImage.getHeight() < 40)
    {
      Ui.footerImage =
        MediaUtil.scaleImage(Ui.footerImage, Ui.footerImage.getWidth(),
                40);
    }
    // These heights are read after scaling, so layout matches the images that are drawn.
    Ui.headerHeight = Ui.headerImage.getHeight();
    Ui.footerHeight = Ui.footerImage.getHeight();
    splashImage = Resources.loadFrame(0);
    Ui.screenWidth = getWidth();
    Ui.screenHeight = getHeight();
    Ui.landscape = false;
    Ui.musicEnabled = false;
    // Progress bar colors come from palette entries 5 and 6 and must be set before any
    // ProgressBar.setup.
    ProgressBar.setColors(
      Ui.palette[5], Ui.palette[6]
    );
    Ui.pathBytes = null;
    String s = Resources.loadString(1);
    // The resource string has the form "prefix | property"; the tail substring covers its full
    // length, so "ab | Key" yields prefix "ab" and property "Key".
    String prefix = s.substring(0, s.indexOf('|')).trim();
    String tail = s.substring(s.indexOf('|') + 1, s.length());
    String property = tail.substring(0, tail.length()).trim();
    // Quit at start when the descriptor entry doesn't begin with the expected prefix
    if (!NDGE.midlet.getAppProperty(property).startsWith(prefix))
    {
      destroyOnStart = true;
    }
    // Light flashing starts only when settings[2] is nonzero and the DeviceControl class loads;
    // otherwise nothing is scheduled.
    if (Ui.settings[2] != 0)
    {
      try
      {
        Class.forName("com.nokia.mid.ui.DeviceControl");
        new LightFlashTask();
      } catch (ClassNotFoundException ignored)
      {
      }
    }
    new Thread(this).start();
  }

  // Parses "r,g,b" or "a,r,g,b" into a packed int
  private static int parseColor(String s)
  {
    // Splits on commas, skipping an empty last piece. With more than three parts the first is
    // alpha and the next three are red, green and blue, so "255,128,0" gives 0xFF8000 and
    // "10,255,128,0" adds 10 << 24 to that.
    Vector v = new Vector();
    do
    {
      if (s == null || s.length() == 0)
      {
        break;
      }
      int i;
      if ((i = s.indexOf(',')) == -1)
      {
        if (s.length() != 0)
        {
          v.addElement(s);
        }
        break;
      }
      v.addElement(s.substring(0, i));
      s = s.substring(i + 1, s.length());
    } while (true);
    int index;
    int result = index = 0;
    if (v.size() > 3)
    {
      result = Integer.parseInt((String) v.elementAt(0)) << 24;
      index++;
    }
    return result +
            (Integer.parseInt((String) v.elementAt(index)) << 16) +
            (Integer.parseInt((String) v.elementAt(index + 1)) << 8) +
            Integer.parseInt((String) v.elementAt(index + 2));
  }

  public final void paint(Graphics g)
  {
    // The image is centered, so a 100-wide image on a 240-wide screen starts at x 70; while
    // fadeActive is false only black is drawn.
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (fadeActive)
    {
        g.drawImage(
            splashImage,
            getWidth() / 2 -
            splashImage.getWidth() / 2,
            getHeight() / 2 -
            splashImage.getHeight() / 2,
            Graphics.TOP | Graphics.LEFT);
    }
  }

  private void refresh()
  {
    repaint();
    serviceRepaints();
  }

  protected final void keyPressed(int key)
  {
    // Clearing fadeActive breaks the fade loop and ends any pause in progress, so a key skips
    // ahead.
    if (fadeActive)
    {
      fadeActive = false;
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    if (fadeActive)
    {
      fadeActive = false;
    }
  }

  // Busy-waits until the time has passed or the user skips the splash
  private static void pause(long time)
  {
    long startTime = System.currentTimeMillis();
    while (fadeActive && System.currentTimeMillis() - startTime < time)
    {
    }
  }

  public final void run()
  {
    try
    {
      if (destroyOnStart)
      {
        NDGE.midlet.destroyApp(true);
      }
      // A splash wider than the screen is scaled to a square with sides equal to the screen width.
      if (splashImage.getWidth() > getWidth())
      {
        splashImage = MediaUtil.scaleImage(splashImage, getWidth(), getWidth());
      }
      // With full alpha support the image fades in from alpha 30 to 245 in steps of 5, which is 44
      // steps about 30 ms apart; otherwise it is shown at once.
      if (NDGE.display.numAlphaLevels() >= 256)
      {
          int alpha = 0;
          splashImage = MediaUtil.applyAlpha(splashImage, alpha);
          fadeActive = true;
          for (alpha = 30; alpha < 250; alpha += 5)
          {
              if (!fadeActive)
              {
                  break;
              }
              splashImage = MediaUtil.applyAlpha(splashImage, alpha);
              refresh();
              pause(30);
          }
      } else
      {
        fadeActive = true;
        refresh();
      }
      // While fadeActive is still true the image is held for up to 2 s; a skip during the fade
      // makes this pause return at once.
      pause(2000);
      fadeActive = false;
      // The splash image and the resource cache are released before the prompt and music load.
      splashImage = null;
      System.gc();
      Resources.clearCache();
      // A nonzero palette[17] shows the sound prompt. This thread polls every 1 ms until a choice
      // is set. Choice 1 sets settings[0] and musicEnabled.
      if (Ui.palette[17] != 0)
      {
        PromptCanvas canvas = new PromptCanvas("Включить звук?", false);
        NDGE.display.setCurrent(canvas);
        while (canvas.getChoice() == 0)
        {
          Thread.sleep(1);
        }
        if (canvas.getChoice() == 1)
        {
          Ui.musicEnabled = true;
          Ui.settings[0] = 1;
        }
        System.gc();
      }
    } catch (Exception ignored)
    {
    }
    // musicEnabled is true here when sound was accepted in the prompt. The file is named by
    // Ui.musicFile.
    if (Ui.musicEnabled)
    {
      MediaUtil.loadSound("/snd/" + Ui.musicFile);
      MediaUtil.startPlayback();
    }
    
    
    // The logo is stretched to the screen size recorded in the constructor and reuses the splash
    // fields and the same skip flag.
    splashImage = MediaUtil.loadImage("/img/logo.png");
            
      if (
              splashImage.getWidth() != Ui.screenWidth |
              splashImage.getHeight() != Ui.screenHeight
        )
      {
            splashImage = MediaUtil.scaleImage(splashImage, Ui.screenWidth, Ui.screenHeight);
    }
    fadeActive = true;
    NDGE.display.setCurrent(this);
      refresh();
      // The logo stays for up to 3 seconds or until a key or touch clears fadeActive.
      pause(3000);
      fadeActive = false;
      splashImage = null;
      System.gc();
      // Navigation state is reset before the main menu file opens as the first page.
      PageNavigator.reset();
      PageNavigator.openPage("Меню", "/sys/main.mnu", 0);
  }
}
