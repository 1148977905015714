/*
 * Every 7 seconds after construction, its own Timer sets device light 0 to the level in
 * Ui.settings[3].
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

public final class LightFlashTask extends TimerTask
{
  public LightFlashTask()
  {
    new Timer().scheduleAtFixedRate(this, 7000, 7000);
  }

  public final void run()
  {
    DeviceControl.setLights(0, Ui.settings[3]);
  }
}
