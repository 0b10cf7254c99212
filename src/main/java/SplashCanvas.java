import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Shown while MenuScreen.initGraphics loads the entries: the splash image over a loading bar that
 * runs from 0 to 100.
 */
public class SplashCanvas
    extends FullCanvas
{

    public SplashCanvas()
    {
        splashImage = MenuScreen.loadResource(this, "/splash.gif");
    }

    public void setProgress(int value)
    {
        progress = value;
        repaint();
        // serviceRepaints paints before this returns, so each step shows while the loading thread
        // keeps working.
        serviceRepaints();
    }

    public void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        MenuScreen.drawSprite(DirectUtils.getDirectGraphics(graphics), splashImage, 0, 0, 0);
        // The bar stands 20 px above the bottom, with a 2 px gap inside its outline.
        graphics.setColor(MenuScreen.HIGHLIGHT_COLOR);
        graphics.drawRect(20, getHeight() - 20, getWidth() - 41, 9);
        // On a screen 176 px wide the inner bar is 132 px, so at 50 it fills 66 px.
        graphics.fillRect(22, getHeight() - 18, ((getWidth() - 44) * progress) / 100, 6);
    }

    int progress;
    short splashImage[];
}
