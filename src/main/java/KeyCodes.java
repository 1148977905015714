/**
 * Holds the soft key codes that key handlers compare against. They start at -6 and -7 and change
 * only in detectKeyCodes, which checks the platform property and then tries to load vendor
 * classes.
 */
public final class KeyCodes
{
  private static int leftSoftKey = -6;
  private static int rightSoftKey = -7;

  public static void detectKeyCodes()
  {
    String platform;
    if ((platform = System.getProperty("microedition.platform")) == null)
    {
        return;
    }
    String s = platform.toLowerCase();
    // A matching platform name, a missing property or a loadable vibration class keeps the
    // defaults; only the two later class probes replace them.
    if ((s.indexOf("ericsson") != -1) | (s.indexOf("nokia") != -1))
    {
        return;
    }
    try
    {
      Class.forName("com.samsung.util.Vibration");
      return;
    } catch (Throwable e)
    {
    }
    try
    {
      Class.forName("com.siemens.mp.io.file.FileConnection");
      leftSoftKey = -1;
      rightSoftKey = -4;
      return;
    } catch (Throwable e)
    {
    }
    try
    {
      Class.forName("com.motorola.io.file.FileConnection");
      leftSoftKey = -21;
      rightSoftKey = -22;
    } catch (Throwable e)
    {
    }
  }

  public static int getLeftSoftKey()
  {
    return leftSoftKey;
  }

  public static int getRightSoftKey()
  {
    return rightSoftKey;
  }
}
