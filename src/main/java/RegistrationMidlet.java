import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The start class. Loads the canvas behind the splash screen, keeps the options and the score
 * table, and carries out the commands that the canvas hands it.
 */
public class RegistrationMidlet
    extends MIDlet
    implements CommandListener, Runnable
{

    public RegistrationMidlet()
    {
        soundOn = true;
        vibrationOn = true;
        lightsOn = true;
        // The score table holds six entries, and recordScore counts on six as its limit.
        entryNames = new String[6];
        entryValues = new int[6];
    }

    public void startApp()
    {
        // A resumed MIDlet keeps the screen it had.
        if(display != null)
            return;
        display = Display.getDisplay(this);
        splash = new SplashCanvas();
        display.setCurrent(splash);
        // Loading runs on its own thread so that the splash can repaint while run builds the
        // canvas.
        new Thread(this).start();
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // canvas is still null if the MIDlet is destroyed before run has built it.
        if(canvas != null)
            canvas.stopThreads();
    }

    public void run()
    {
        canvas = new MenuScreen(this);
        // initGraphics gets the splash so that it can move the loading bar.
        canvas.initGraphics(splash);
        // The priority of each command is its number: 1-5 are screens for showScreen, 6 is exit,
        // 7-9 switch the options and 10 takes a name.
        mainCommands = new Command[] {
            new Command(getString(3), Command.SCREEN, 2), new Command(getString(4), Command.SCREEN, 3), new Command(getString(5), Command.SCREEN, 4), new Command(getString(6), Command.SCREEN, 5), new Command(getString(7), Command.EXIT, 6)
        };
        splash.setProgress(100);
        showScreen(1);
    }

    // Data entries are resources named by their number
    public static DataInputStream openEntry(int index)
    {
        return new DataInputStream(RegistrationMidlet.class.getResourceAsStream("/" + index));
    }

    public static byte[] readEntry(int index)
    {
        return readResource("/" + index);
    }

    static byte[] readResource(String name)
    {
        try
        {
            InputStream stream = RegistrationMidlet.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing resource gives a null stream, and the exception that follows makes this
            // return null.
            for(int b; (b = stream.read()) != -1;)
                bytes.write(b);

            stream.close();
            return bytes.toByteArray();
        }
        catch(Exception exception)
        {
            System.out.println("ERROR: " + name);
            return null;
        }
    }

    public static int nextRandom(int n)
    {
        return random.nextInt(n);
    }

    public String getString(int index)
    {
        if(strings == null)
        {
            // One string a line as number=text. A line without a number goes on the string above
            // it after a line break.
            String text = new String(readResource("/strings.txt"));
            // Numbers must stay between 0 and 255.
            String table[] = new String[256];
            int number = 0;
            for(int start = 0, end; start < text.length(); start = end + 1)
            {
                if((end = text.indexOf('\n', start)) == -1)
                    end = text.length();
                String line = text.substring(start, end);
                try
                {
                    // A line without '=', or with no number before it, throws here and is handled
                    // as a continuation line.
                    number = Integer.parseInt(line.substring(0, line.indexOf('=')));
                    table[number] = line.substring(line.indexOf('=') + 1);
                }
                catch(Exception exception)
                {
                    table[number] = table[number] + "\n" + line;
                }
            }

            strings = table;
        }
        // A number that strings.txt does not define gives null.
        return strings[index];
    }

    public void showScreen(int screen)
    {
        // 1 is the main menu, 2 a new game, 3 the high scores, 4 the options and 5 the help text.
        canvas.stopThreads();
        display.setCurrent(canvas);
        if(screen == 1 || screen == 4)
        {
            canvas.setCommands(screen == 1 ? mainCommands : optionCommands());
            canvas.startMenuThread();
        } else
        if(screen == 2)
        {
            canvas.resetGame();
            canvas.setLights(0, 100);
            canvas.startGameThread();
        } else
        if(screen == 3)
        {
            canvas.startHighScoreThread();
        } else
        {
            // Any number besides 1 to 4 opens the help.
            canvas.startHelpThread();
        }
    }

    // Each label shows the option's state, so the array is made anew after every switch
    Command[] optionCommands()
    {
        return new Command[] {
            new Command(getString(8) + " " + getString(soundOn ? 11 : 12), Command.SCREEN, 7), new Command(getString(9) + " " + getString(vibrationOn ? 11 : 12), Command.SCREEN, 8), new Command(getString(10) + " " + getString(lightsOn ? 11 : 12), Command.SCREEN, 9), new Command(getString(13), Command.BACK, 1)
        };
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The priority is the command's id. Back has priority 1, so it returns to the main menu.
        int id = command.getPriority();
        if(id <= 5)
        {
            showScreen(id);
        } else
        if(id == 6)
        {
            // MIDP does not call destroyApp after notifyDestroyed, so the threads are stopped here
            // first.
            destroyApp(true);
            notifyDestroyed();
        } else
        if(id == 10)
        {
            // newEntry is the slot that recordScore left blank for this name.
            entryNames[newEntry] = nameBox.getString();
            showScreen(3);
        } else
        {
            if(id == 7)
                soundOn = !soundOn;
            else
            if(id == 8)
                vibrationOn = !vibrationOn;
            else
                lightsOn = !lightsOn;
            if(id == 9)
                canvas.setLights(0, 100);
            canvas.setCommands(optionCommands());
        }
    }

    // Called by the game thread when a finished game is left
    public void recordScore()
    {
        int score = canvas.getScore();
        // The best score and the count of tries are updated even when the score does not enter the
        // table.
        bestScore = Math.max(bestScore, score);
        tries++;
        // The table is kept highest first; a score below six others does not enter.
        newEntry = entryCount;
        // This walks up only past lower scores, so an equal score already in the table stays above
        // the new one.
        while(newEntry > 0 && entryValues[newEntry - 1] < score)
            newEntry--;
        // This is reached only when the table is full and all six scores are at least as high.
        if(newEntry == 6)
        {
            showScreen(3);
            return;
        }
        // When the table is full, the shift below drops its last entry. For example, 70 entering
        // {90,80,80,60,50,20} takes slot 3, 60 and 50 move down, and 20 falls off.
        entryCount = Math.min(entryCount + 1, 6);
        for(int n = entryCount - 1; n > newEntry; n--)
        {
            entryNames[n] = entryNames[n - 1];
            entryValues[n] = entryValues[n - 1];
        }

        entryNames[newEntry] = "";
        entryValues[newEntry] = score;
        // A name can have at most 20 characters.
        nameBox = new TextBox(getString(14), "", 20, TextField.ANY);
        nameBox.addCommand(new Command(getString(15), Command.OK, 10));
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    static Random random = new Random();
    Display display;
    SplashCanvas splash;
    MenuScreen canvas;
    Command mainCommands[];
    String strings[];
    TextBox nameBox;
    int newEntry;
    boolean soundOn;
    boolean vibrationOn;
    boolean lightsOn;
    int bestScore;
    int tries;
    int entryCount;
    String entryNames[];
    int entryValues[];
}
