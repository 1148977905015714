/*
 * Full-screen two-choice prompt that draws a confirm dialog over the background or plain black.
 * Its own thread repaints until a soft key or touch zone sets the choice to 1 (left) or 2 (right).
 * Callers poll getChoice, which reads 0 until then. In landscape the screen is drawn to the shared
 * offscreen image in portrait dimensions and rotated 90 degrees onto the device.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class PromptCanvas extends Canvas implements Runnable
{
  private String message;
  private int choice;
  private boolean useBackground;
  private boolean running;

  public PromptCanvas(String message, boolean useBackground)
  {
    setFullScreenMode(true);
    this.useBackground = useBackground;
    this.message = message;
    choice = 0;
    running = true;
    new Thread(this).start();
  }

  public final int getChoice()
  {
    return choice;
  }

  private void drawScreen(Graphics g)
  {
    g.setFont(Ui.mainFont);
    if (useBackground)
    {
      Ui.drawBackground(g);
    } else
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
    }
    Ui.drawConfirmDialog(message, g);
  }

  public final void paint(Graphics g)
  {
    if (Ui.landscape)
    {
      // The device clip uses swapped dimensions because the rotated image is screenHeight pixels
      // wide.
      g.setClip(0, 0, Ui.screenHeight, Ui.screenWidth);
      Ui.offscreenGraphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
      drawScreen(Ui.offscreenGraphics);
      g.drawRegion(Ui.offscreenImage,
        0,
        0, 
        Ui.offscreenImage.getWidth(),
        Ui.offscreenImage.getHeight(),
        Sprite.TRANS_ROT90,
        0,
        0,
        Graphics.TOP | Graphics.LEFT);
    } else
    {
      g.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
      drawScreen(g);
    }
  }

  protected final void keyPressed(int key)
  {
    if (key == KeyCodes.getLeftSoftKey())
    {
      choice = 1;
    } else if (key == KeyCodes.getRightSoftKey())
    {
      choice = 2;
    }
  }

  protected final void pointerPressed(int x, int y)
  {
    int hitKey;
    if (
      (hitKey = Ui.hitZone(Ui.landscape ? y : x, Ui.landscape ? Ui.screenHeight - x : y)) 
        == 1)
    {
      choice = 1;
    } else if (hitKey == 2)
    {
      choice = 2;
    }
  }

  public final void run()
  {
    try
    {
      // Redraws about every 10 ms plus paint time while running is true and no choice is made.
      while (running && choice == 0)
      {
        repaint();
        serviceRepaints();
        Thread.sleep(10);
      }
    } catch (InterruptedException e)
    {
    }
  }
}
