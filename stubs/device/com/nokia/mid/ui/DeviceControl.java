/*
 * Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * A phone sets its backlight here; this stand-in keeps the last level it was given and prints
 * it, so that a run shows what the MIDlet asked for. Not part of the MIDlet jar: it is built
 * into the separate stubs jar and put on the emulator's class path.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
  // Last brightness given to setLights, -1 before the first call
  public static int lastLevel = -1;

  public static void setLights(int num, int level)
  {
    lastLevel = level;
    System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
  }
}
