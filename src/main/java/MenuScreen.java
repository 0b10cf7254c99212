/*
 * Runs a full-screen canvas with four animated loops (the block game, the menu, the high score
 * list and the help text), each on its own thread, plus a small GIF decoder that turns resources
 * into short-pixel sprites. initGraphics must run before any loop, because it creates backBuffer
 * and frameImage and loads every sprite and sound; later calls to it return at once. A loop keeps
 * going while its Thread field equals the current thread, run picks the loop by that identity, and
 * stopThreads clears every field so each loop ends at its next check. Most loops copy a static
 * layer from frameImage into backBuffer each tick and add moving parts; paint only copies
 * backBuffer. Key handlers store the game action in pendingAction for the loops to consume, and
 * pass FIRE and screen changes to the midlet.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the menu, score list, help and the block game. Drawing goes to
 * backBuffer, and paint only copies it.
 */
public class MenuScreen
    extends FullCanvas
    implements Runnable
{

    public void setMidlet(RegistrationMidlet registrationmidlet)
    {
        // The constructor sets this, so the sound, vibration and lights options that the methods
        // below read are available from the start.
        midlet = registrationmidlet;
    }

    /**
     * Stops the last sound started here before playing the new one, so at most one of them plays
     * at a time. Device errors are swallowed, so a failing sound never breaks a loop.
     */
    public void playSound(Sound sound, boolean loop)
    {
        if(!midlet.soundOn)
            return;
        try
        {
            if(currentSound != null)
                currentSound.stop();
            // currentSound is updated before play, so even if play throws, the next call still
            // stops this sound.
            currentSound = sound;
            // In the Nokia Sound API a loop count of 0 repeats without end and 1 plays once.
            sound.play(loop ? 0 : 1);
        }
        catch(Exception exception) { }
    }

    public void vibrate(int frequency, int duration)
    {
        // Does nothing when the vibration option is off, and errors from the device are ignored.
        if(!midlet.vibrationOn)
            return;
        try
        {
            DeviceControl.startVibra(frequency, duration);
        }
        catch(Exception exception) { }
    }

    public void setLights(int light, int brightness)
    {
        // With the lights option off, the light is set to brightness 0.
        if(midlet.lightsOn)
            DeviceControl.setLights(light, brightness);
        else
            DeviceControl.setLights(light, 0);
    }

    // image[0] = width, image[1] = height, image[2] = transparency flag, pixels (ARGB 4444) from index 7
    public static void drawSprite(DirectGraphics directgraphics, short image[], int x, int y, int manipulation)
    {
        // A null image makes image[0] throw inside this try, so a sprite that failed to load is
        // skipped and leaves a gap instead of ending the calling loop. Each row is image[0] shorts
        // long, so the scanlength equals the width.
        try
        {
            directgraphics.drawPixels(image, image[2] > 0, 7, image[0], x, y, image[0], image[1], manipulation, 4444);
        }
        catch(Exception exception) { }
    }

    // Reads the next LZW code of codeSize bits from the GIF data sub-blocks
    static int readCode(InputStream inputstream)
        throws IOException
    {
        // bitCount is the number of unread bits left in bitBuffer. When it reaches 0, a fresh byte
        // is loaded before any bits are taken.
        if(bitCount == 0)
        {
            if(blockLength <= 0)
            {
                blockPos = 0;
                // A GIF data stream is cut into sub-blocks, each preceded by a length byte, and
                // blockLength counts the bytes left in the current one. A length of 0 or an end of
                // stream loads no new bytes.
                blockLength = inputstream.read();
                if(blockLength > 0)
                {
                    for(int i = 0; i < blockLength; i++)
                        blockBuffer[i] = (byte)inputstream.read();

                }
            }
            bitBuffer = blockBuffer[blockPos++] & 0xff;
            bitCount = 8;
            blockLength--;
        }
        // The unread high bits of the current byte become the low bits of the code, because GIF
        // packs codes least significant bit first. Example: with bitCount 3, bitBuffer >> 5 keeps
        // the top 3 bits.
        codeBits = bitBuffer >> 8 - bitCount;
        // Whole bytes are shifted in above the bits already gathered until there are at least
        // codeSize bits. Inside this loop, bitCount counts the bits gathered rather than the bits
        // left.
        for(; codeSize > bitCount; bitCount += 8)
        {
            if(blockLength <= 0)
            {
                blockPos = 0;
                blockLength = inputstream.read();
                if(blockLength > 0)
                {
                    for(int j = 0; j < blockLength; j++)
                        blockBuffer[j] = (byte)inputstream.read();

                }
            }
            bitBuffer = blockBuffer[blockPos++] & 0xff;
            codeBits |= bitBuffer << bitCount;
            blockLength--;
        }

        // What remains are the unused high bits of the last byte loaded, and the next call starts
        // from them. Example: codeSize 9 with 3 bits left gathers 3 + 8 = 11 bits, keeps 9 and
        // leaves bitCount 2.
        bitCount -= codeSize;
        // bitMasks[n] has the low n bits set, which cuts the gathered bits to exactly codeSize.
        // The table goes up to 12, the largest GIF code size.
        return codeBits & bitMasks[codeSize];
    }

    static int readShort(InputStream inputstream)
        throws IOException
    {
        // GIF stores 16-bit values little-endian. Java evaluates the left read first, so the first
        // byte becomes the low one.
        return inputstream.read() | inputstream.read() << 8;
    }

    /**
     * Decodes the GIF stored at the given entry index of the midlet's data. On any failure it
     * prints the index and a stack trace and returns null, which drawSprite tolerates.
     */
    public static short[] loadImage(int index)
    {
        try
        {
            return decodeGif(RegistrationMidlet.openEntry(index));
        }
        catch(Exception exception)
        {
            System.out.println("ERROR: " + index);
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes a GIF from a named class resource. If the resource is missing, getResourceAsStream
     * returns null, the first read throws, and null is returned without a message.
     */
    public static short[] loadResource(Object owner, String name)
    {
        try
        {
            return decodeGif(new DataInputStream(owner.getClass().getResourceAsStream(name)));
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Decodes the first image of a GIF into the layout drawSprite expects: width, height and a
     * transparency flag, four shorts left unset, then width * height ARGB 4444 pixels row by row.
     * It reads fixed offsets instead of parsing flags, so it relies on a global colour table, at
     * most one extension before the image, no local colour table and no interlacing. Decoder state
     * lives in static fields shared with readCode, so two decodes must not run at the same time.
     */
    public static short[] decodeGif(InputStream inputstream)
        throws Exception
    {
        byte buffer[] = new byte[1028];
        int out = 7;
        // This reads the six-byte signature and version, but only the first three bytes are
        // compared.
        inputstream.read(buffer, 0, 6);
        if(buffer[0] != 71 || buffer[1] != 73 || buffer[2] != 70)
            return null;
        // These seven bytes are the logical screen descriptor. The low three bits n of its packed
        // field (buffer[4]) give 2^(n+1) palette entries. Example: n = 7 gives 2 << 7 = 256
        // colours.
        inputstream.read(buffer, 0, 7);
        int colors = 2 << (buffer[4] & 7);
        short palette[] = new short[colors];
        // Each 8-bit RGB component keeps only its top four bits, and alpha is set to fully opaque.
        // Example: RGB (255, 128, 0) becomes 0xF, 0x8, 0x0 under alpha 0xF, giving 0xFF80.
        for(int c = 0; c < colors; c++)
            palette[c] = (short)(0xf000 | (inputstream.read() >> 4) << 8 | (inputstream.read() >> 4) << 4 | inputstream.read() >> 4);

        boolean transparent = false;
        // In this branch the 12 bytes are read as a graphic control extension followed by the
        // start of the image descriptor. buffer[2] holds the extension's flags and buffer[5] its
        // transparent colour index, and that palette entry becomes 0, which is fully transparent
        // in ARGB 4444.
        if(inputstream.read() == 33)
        {
            inputstream.read(buffer, 0, 12);
            transparent = (buffer[2] & 1) > 0;
            if(transparent)
                palette[buffer[5] & 0xff] = 0;
        } else
        {
            // Otherwise the byte just read starts the image descriptor, and these four bytes are
            // the image's left and top position, which are skipped.
            inputstream.read(buffer, 0, 4);
        }
        int width = readShort(inputstream);
        int height = readShort(inputstream);
        // Seven header shorts come before the pixels. pixels[2] tells drawPixels whether to honour
        // the alpha bits.
        short pixels[] = new short[width * height + 7];
        pixels[0] = (short)width;
        pixels[1] = (short)height;
        pixels[2] = transparent ? (short)1 : 0;
        // The image descriptor's packed flags byte is read into the scratch buffer and not used.
        inputstream.read(buffer, 1, 1);
        // This is the LZW minimum code size. Values outside 2 to 9 make the method return null.
        int minCodeSize = inputstream.read();
        if(minCodeSize < 2 || 9 < minCodeSize)
            return null;
        // The tables hold the 4096 codes of 12-bit LZW plus one, and they are allocated again on
        // every decode.
        pixelStack = new byte[4097];
        suffixTable = new byte[4097];
        prefixTable = new short[4097];
        // Codes start one bit wider than the minimum size. Example: minCodeSize 8 gives codeSize
        // 9, clearCode 256, endCode 257 and first table code 258, and the width grows when
        // nextCode reaches 512.
        codeSize = minCodeSize + 1;
        maxCode = 1 << codeSize;
        clearCode = 1 << minCodeSize;
        endCode = clearCode + 1;
        firstCode = endCode + 1;
        nextCode = firstCode;
        bitCount = 0;
        blockLength = 0;
        // firstChar is the first pixel of the last string decoded and oldCode is the previous
        // code. stackTop is the depth of pixelStack, which collects a string's pixels in reverse.
        int firstChar = 0;
        int oldCode = 0;
        int stackTop = 0;
        do
        {
            int code;
            if((code = readCode(inputstream)) == endCode)
                break;
            // A clear code resets the code width and empties the table. The code after it,
            // skipping repeated clears, is one palette index: it is output directly and seeds
            // oldCode.
            if(code == clearCode)
            {
                codeSize = minCodeSize + 1;
                nextCode = firstCode;
                maxCode = 1 << codeSize;
                do
                    code = readCode(inputstream);
                while(code == clearCode);
                if(code == endCode)
                    break;
                // If the first code after a clear is not a root code, index 0 is used in its
                // place.
                if(code >= nextCode)
                    code = 0;
                firstChar = code;
                oldCode = code;
                pixels[out++] = palette[code];
            } else
            {
                // entry walks the prefix chain of code from the string's last pixel back to its
                // root, and each step pushes one suffix pixel.
                int entry = code;
                // A code that is not in the table yet is the one about to be defined. It decodes
                // as the previous string plus that string's first pixel, so firstChar is pushed
                // first and the walk starts from oldCode.
                if(entry >= nextCode)
                {
                    entry = oldCode;
                    pixelStack[stackTop++] = (byte)firstChar;
                }
                for(; entry >= firstCode; entry = prefixTable[entry])
                    pixelStack[stackTop++] = suffixTable[entry];

                // The root left in entry is a palette index and is the first pixel of the string.
                pixelStack[stackTop++] = (byte)entry;
                // The new table entry is the previous string extended by this string's first
                // pixel. Entries are added only while nextCode is below maxCode.
                if(nextCode < maxCode)
                {
                    firstChar = entry;
                    suffixTable[nextCode] = (byte)firstChar;
                    prefixTable[nextCode++] = (short)oldCode;
                    oldCode = code;
                }
                // When the table fills the current width, the width grows by one bit, up to the
                // 12-bit GIF limit. Example: with codeSize 9, nextCode reaching 512 makes maxCode
                // 1024 and codeSize 10.
                if(nextCode >= maxCode && codeSize < 12)
                {
                    maxCode <<= 1;
                    codeSize++;
                }
                // Popping reverses the stack, so the pixels come out in order and go straight into
                // the row-major pixel array.
                while(stackTop > 0) 
                    pixels[out++] = palette[pixelStack[--stackTop] & 0xff];
            }
        } while(true);
        inputstream.close();
        return pixels;
    }

    /**
     * The board has 14 rows of 6 columns. Rows 0-3 lie above the visible area (drawBoard shows
     * rows 4-13) and hold a new piece as it enters. particles has PARTICLE_LIMIT slots of five
     * ints. flashTimer starts above 300, so no sparkle is drawn until one is chosen. Images and
     * sounds come later, from initGraphics.
     */
    public MenuScreen(RegistrationMidlet registrationmidlet)
    {
        beepSound = new Sound(440, 50L);
        items = new Vector();
        board = new byte[14][6];
        currentPiece = new byte[3];
        nextPiece = new byte[3];
        redrawNeeded = true;
        clearMarks = new boolean[14][6];
        particles = new int[PARTICLE_LIMIT][5];
        flashTimer = 1000;
        setMidlet(registrationmidlet);
    }

    /**
     * The assignment finishes before start is called, so run already sees this thread in its
     * field. Starting one loop does not clear the other fields.
     */
    public void startGameThread()
    {
        (gameThread = new Thread(this)).start();
    }

    /**
     * Only stores the list and flags the menu. runMenu adopts it on its next tick and resets the
     * selection to 0 when the number of commands changes.
     */
    public void setCommands(Command newCommands[])
    {
        pendingCommands = newCommands;
        menuDirty = true;
    }

    public void startMenuThread()
    {
        (menuThread = new Thread(this)).start();
    }

    public void startHighScoreThread()
    {
        (highScoreThread = new Thread(this)).start();
    }

    public void startHelpThread()
    {
        (helpThread = new Thread(this)).start();
    }

    /**
     * Clearing the fields ends each loop at its next identity check. The threads are not joined or
     * interrupted, so a loop may finish the tick it is in. A game loop stopped this way with
     * gameOver set records the score.
     */
    public void stopThreads()
    {
        helpThread = null;
        highScoreThread = null;
        menuThread = null;
        gameThread = null;
    }

    /**
     * backBuffer receives each finished frame, and frameImage holds static layers (board, menu,
     * help logo) that loops copy in before drawing moving parts. Progress is reported to the
     * splash canvas after each load, and the increments add up to 87.
     */
    public void initGraphics(SplashCanvas splashcanvas)
    {
        if(backBuffer != null)
            return;
        // The loops index sineTable with values from 0 to 255 (often masked with & 0xff) and scale
        // its entries with >> 7.
        sineTable = RegistrationMidlet.readEntry(64);
        int progress = 0;
        backBuffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = backBuffer.getGraphics();
        backDirect = DirectUtils.getDirectGraphics(bufferGraphics);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        frameImage = Image.createImage(getWidth(), getHeight());
        frameGraphics = frameImage.getGraphics();
        frameDirect = DirectUtils.getDirectGraphics(frameGraphics);
        logoImage = loadImage(1);
        splashcanvas.setProgress(progress += 5);
        menuBackground = loadImage(2);
        splashcanvas.setProgress(progress += 5);
        boardBackground = loadImage(3);
        splashcanvas.setProgress(progress += 5);
        blockTiles = new short[5][];
        particleImages = new short[5][];
        for(int n = 0; n < 5; n++)
        {
            blockTiles[n] = loadImage(4 + n);
            splashcanvas.setProgress(++progress);
            particleImages[n] = loadImage(9 + n);
            splashcanvas.setProgress(++progress);
        }

        nextPieceImage = loadImage(14);
        splashcanvas.setProgress(progress += 2);
        explosionFrames = new short[3][];
        for(int n = 0; n < 3; n++)
        {
            explosionFrames[n] = loadImage(15 + n);
            splashcanvas.setProgress(progress += 2);
        }

        comboIcons = new short[4][];
        for(int n = 0; n < 4; n++)
        {
            comboIcons[n] = loadImage(20 + n);
            splashcanvas.setProgress(progress += 2);
        }

        wildCellImages = new short[3][];
        for(int n = 0; n < 3; n++)
        {
            wildCellImages[n] = loadImage(24 + n);
            splashcanvas.setProgress(progress += 2);
        }

        digitImages = new short[10][];
        for(int n = 0; n < 10; n++)
        {
            digitImages[n] = loadImage(33 + n);
            splashcanvas.setProgress(++progress);
        }

        gameOverBanner = loadImage(43);
        splashcanvas.setProgress(progress += 4);
        comboSound = new Sound(RegistrationMidlet.readEntry(81), 5);
        splashcanvas.setProgress(progress += 3);
        dropSound = new Sound(RegistrationMidlet.readEntry(80), 5);
        splashcanvas.setProgress(progress += 3);
        levelUpSound = new Sound(RegistrationMidlet.readEntry(83), 5);
        splashcanvas.setProgress(progress += 5);
        gameOverSound = new Sound(RegistrationMidlet.readEntry(82), 5);
        splashcanvas.setProgress(progress += 5);
        bounceSound = new Sound(RegistrationMidlet.readEntry(84), 5);
        splashcanvas.setProgress(progress += 5);
        moveSound = new Sound(RegistrationMidlet.readEntry(85), 5);
        splashcanvas.setProgress(progress += 5);
    }

    public int getScore()
    {
        return score;
    }

    /**
     * Redraws the static game layer into frameImage: the background, the settled cells of rows
     * 4-13 clipped to the well, then the two-digit level and five-digit score. runGame calls it
     * only when redrawNeeded is set, so most frames need only one image copy.
     */
    void drawBoard()
    {
        drawSprite(frameDirect, boardBackground, 0, 0, 0);
        // The clip matches the well: 6 cells of 18 px make it 108 wide and 10 rows make it 180
        // high, starting one pixel above the screen top.
        frameGraphics.setClip(BOARD_LEFT, -1, 108, 180);
        // Board row i + 4 is drawn at screen row i, so rows 0-3 never appear here.
        for(int i = 0; i < VISIBLE_ROWS; i++)
        {
            for(int j = 0; j < 6; j++)
                if(board[i + 4][j] > 0)
                    drawCell(frameDirect, board[i + 4][j], BOARD_LEFT + j * CELL_SIZE, -1 + i * CELL_SIZE);

        }

        frameGraphics.setClip(0, 0, getWidth(), getHeight());
        // The level is shown as two digits, and runGame caps it at 99, so level / 10 stays a
        // single digit.
        drawSprite(frameDirect, digitImages[level / 10], 40, 187, 0);
        drawSprite(frameDirect, digitImages[level % 10], 53, 187, 0);
        // Five digits are drawn right to left at x 155, 142, 129, 116 and 103, taking the last
        // digit each time. Example: score 1234 shows as 01234, and a score above 99999 shows only
        // its last five digits.
        int value = score;
        for(int x = 155; x >= 103; x -= 13)
        {
            drawSprite(frameDirect, digitImages[value % 10], x, 187, 0);
            value /= 10;
        }

    }

    /**
     * Makes the previewed piece current and rolls a new preview. Colours are drawn with the bound
     * min(5, 4 + level / 3), so the bound is 4 for levels 1-2 and 5 from level 3. A piece of three
     * equal colours is rolled again.
     */
    void spawnPiece()
    {
        for(int j = 0; j < 3; j++)
            currentPiece[j] = nextPiece[j];

        do
            for(int i = 0; i < 3; i++)
                nextPiece[i] = (byte)(RegistrationMidlet.nextRandom(Math.min(5, 4 + level / 3)) + 1);

        while(nextPiece[0] == nextPiece[1] && nextPiece[0] == nextPiece[2]);
        // A larger last chain makes a wild cell (6) in the middle of the preview more likely.
        // lastCombo is reset to 0 below, so it affects only one roll.
        if(RegistrationMidlet.nextRandom(6) < lastCombo)
            nextPiece[1] = 6;
        // The game ends when column 2 of row 4, the top visible cell under the entry column, is
        // occupied.
        if(board[4][2] > 0)
        {
            playSound(gameOverSound, false);
            gameOver = true;
            animTick = 0;
        }
        // The piece restarts vertical at column 2 (36 = 2 * 18) at the very top, with 72 px, four
        // rows, of fall queued so it drops straight into view.
        pieceX = 36;
        pieceY = 0;
        dropProgress = 72;
        lastCombo = 0;
        horizontal = false;
    }

    /**
     * The board is cleared before spawning so the game-over test in spawnPiece passes. Two spawns
     * are needed: the first promotes whatever preview was left, and the second makes a freshly
     * rolled preview current and rolls another.
     */
    public void resetGame()
    {
        level = 1;
        score = 0;
        piecesThisLevel = 0;
        dropInterval = 2500;
        dropTimer = 2500;
        gameOver = false;
        redrawNeeded = true;
        for(int j = 0; j < 14; j++)
            for(int i = 0; i < 6; i++)
                board[j][i] = 0;

        spawnPiece();
        spawnPiece();
    }

    // Marks and removes every cell that is part of three matching cells in a line
    boolean clearMatches()
    {
        // Each removed cell adds points * (comboCount + 1), and points rise 5, 10, 15 and so on
        // within one pass. Example: a first clear of three cells with comboCount 0 scores 5 + 10 +
        // 15 = 30, and the same clear one step later in a chain scores twice that.
        int points = 5;
        boolean cleared = false;
        // Marks go into a separate array first, so overlapping lines, such as a cross or a line of
        // four, are all removed in the same pass.
        for(int row = 4; row < 14; row++)
        {
            for(int col = 0; col < 6; col++)
                clearMarks[row][col] = false;

        }

        for(int row = 4; row < 14; row++)
        {
            for(int col = 0; col < 6; col++)
            {
                byte cell;
                if((cell = board[row][col]) == 0)
                    continue;
                // Three cells match when the AND of their masks is non-zero, meaning they share a
                // colour bit. A wild cell (-1) fits any position, and empty cells (mask 0) never
                // match. Each test treats the current cell as the middle of the line, so the
                // bounds keep both neighbours on the board.
                if(col > 0 && col < 5 && (PIECE_MASKS[board[row][col - 1]] & PIECE_MASKS[cell] & PIECE_MASKS[board[row][col + 1]]) != 0)
                {
                    clearMarks[row][col + 1] = true;
                    clearMarks[row][col] = true;
                    clearMarks[row][col - 1] = true;
                }
                // The vertical and diagonal tests may read row 3 above the visible area, but marks
                // are acted on only in rows 4-13.
                if(row < 13 && (PIECE_MASKS[board[row - 1][col]] & PIECE_MASKS[cell] & PIECE_MASKS[board[row + 1][col]]) != 0)
                {
                    clearMarks[row + 1][col] = true;
                    clearMarks[row][col] = true;
                    clearMarks[row - 1][col] = true;
                }
                if(col > 0 && col < 5 && row < 13 && (PIECE_MASKS[board[row - 1][col - 1]] & PIECE_MASKS[cell] & PIECE_MASKS[board[row + 1][col + 1]]) != 0)
                {
                    clearMarks[row + 1][col + 1] = true;
                    clearMarks[row][col] = true;
                    clearMarks[row - 1][col - 1] = true;
                }
                if(col > 0 && col < 5 && row < 13 && (PIECE_MASKS[board[row + 1][col - 1]] & PIECE_MASKS[cell] & PIECE_MASKS[board[row - 1][col + 1]]) != 0)
                {
                    clearMarks[row - 1][col + 1] = true;
                    clearMarks[row][col] = true;
                    clearMarks[row + 1][col - 1] = true;
                }
            }

        }

        // Each removed cell spawns up to three particles around its screen position. Field 2 picks
        // the sprite (a random colour for a wild cell), field 3 a starting wobble phase, and field
        // 4 the flight progress that runGame advances.
        particleCount = 0;
        for(int row = 4; row < 14; row++)
        {
            for(int col = 0; col < 6; col++)
            {
                if(!clearMarks[row][col])
                    continue;
                byte cell = board[row][col];
                for(int n = 0; n < 3; n++)
                    if(particleCount < PARTICLE_LIMIT)
                    {
                        particles[particleCount][0] = BOARD_LEFT + col * CELL_SIZE + RegistrationMidlet.nextRandom(CELL_SIZE) - 8;
                        particles[particleCount][1] = -1 + (row - 4) * CELL_SIZE + RegistrationMidlet.nextRandom(CELL_SIZE) - 8;
                        particles[particleCount][2] = cell == 6 ? RegistrationMidlet.nextRandom(5) : cell - 1;
                        particles[particleCount][3] = 64 + RegistrationMidlet.nextRandom(128);
                        particles[particleCount][4] = 0;
                        particleCount++;
                    }

                score += points * (comboCount + 1);
                points += 5;
                board[row][col] = 0;
                cleared = true;
            }

        }

        // A successful pass plays the combo sound and raises the chain counter, capped at 4. It
        // also sets settleTimer so that the gaps close 1000 ms later.
        if(cleared)
        {
            flashTimer = 1000;
            playSound(comboSound, false);
            comboCount = Math.min(comboCount + 1, 4);
            settleTimer = 1000;
        }
        return cleared;
    }

    /**
     * Lets every cell fall to the lowest free row of its column. Non-empty cells are copied down
     * to target from the bottom up, and what is left above is zeroed. The landing sound and
     * vibration play only when a cell really moved. Setting clearTimer then brings clearMatches
     * 500 ms later, which keeps the collapse and clear chain going.
     */
    void collapseColumns()
    {
        int moved = 0;
        for(int col = 0; col < 6; col++)
        {
            int target = 13;
            byte previous = 1;
            for(int row = 13; row >= 4;)
            {
                if(board[row][col] != 0)
                {
                    board[target--][col] = board[row][col];
                    // previous holds the cell below, starting with the floor, so a cell moves
                    // only when the one below it is empty.
                    if(previous == 0)
                        moved = 1;
                }
                previous = board[row][col];
                row--;
            }

            // Rows from target up to row 4 are now empty. The hidden rows 0-3 are not touched.
            while(target >= 4)
                board[target--][col] = 0;
        }

        if(moved != 0)
        {
            playSound(dropSound, false);
            vibrate(100, 25);
        }
        // Dropping particleCount to 0 ends the flight of the last clear's particles.
        particleCount = 0;
        clearTimer = 500;
    }

    /**
     * cell must be 1 to 6. Cell 6 is the wild cell, animated by cycling three frames that change
     * every four ticks.
     */
    void drawCell(DirectGraphics directgraphics, int cell, int x, int y)
    {
        if(cell == 6)
            drawSprite(directgraphics, wildCellImages[(animTick >> 2) % 3], x, y, 0);
        else
            drawSprite(directgraphics, blockTiles[cell - 1], x, y, 0);
    }

    /**
     * Every thread started by the start methods enters here and runs the loop whose field holds
     * it. A thread whose field was replaced or cleared before it got here runs nothing and ends.
     */
    public void run()
    {
        if(Thread.currentThread() == gameThread)
            runGame();
        else
        if(Thread.currentThread() == menuThread)
            runMenu();
        else
        if(Thread.currentThread() == highScoreThread)
            runHighScores();
        else
        if(Thread.currentThread() == helpThread)
            runHelp();
    }

    // Text slides in from the left or right, alternating every 16 pixel rows
    void drawShadowText(Graphics graphics, int color, String text, int x, int y, int anchor)
    {
        int drawX;
        // Bit 4 of y picks the side. The table index is (animTick - y / 2 + 10) * 8 clamped to
        // 0..64, so lower lines start later and stop moving once the index reaches 64. Example: y
        // = 40 reaches index 64 at animTick 18.
        if((y >> 4 & 1) == 0)
        {
            drawX = x - 174 + ((sineTable[Math.max(0, Math.min(64, (animTick - y / 2 + 10) * 8))] * 176) >> 7);
        } else
        {
            drawX = x + 174 - ((sineTable[Math.max(0, Math.min(64, (animTick - y / 2 + 10) * 8))] * 176) >> 7);
        }
        // The black copy 2 px down and right is the shadow. It is drawn first so the coloured text
        // covers it.
        graphics.setColor(0);
        graphics.drawString(text, drawX + 2, y + 2, anchor);
        graphics.setColor(color);
        graphics.drawString(text, drawX, y, anchor);
    }

    /**
     * Builds the about text once and wraps it into lines, then loops. UP or DOWN held in
     * pendingAction scrolls by 4 px per tick between 0 and maxScroll. Each frame copies frameImage
     * (the logo) and draws the title, scroll bar and visible lines. animTick starts at 1000, so
     * the slide-in in drawShadowText is already finished.
     */
    void runHelp()
    {
        int textWidth = getWidth() - 8;
        int textHeight = getHeight() - 26;
        int left = 2;
        int top = 16;
        // This is the system face in bold at small size, in MIDP Font constants.
        Font font = Font.getFont(0, 1, 8);
        int lineHeight = font.getHeight();
        animTick = 1000;
        drawSprite(frameDirect, logoImage, 0, 0, 0);
        String text = midlet.getString(200) + "\n" +
                "\u00a9 2002\n" +
                "Sample Games\n\n" +
                "www.samplegames.example\n\n" +
                "Version: " + midlet.getAppProperty("MIDlet-Version");
        String title = midlet.getString(2);
        Vector lines = new Vector();
        int pos = 0;
        helpScroll = 0;
        int advance;
        // Break the text into lines that fit the text width
        for(; pos < text.length(); pos += advance)
        {
            String rest = text.substring(pos);
            String line;
            int newline;
            // A line ends at the next newline when the text before it fits. Adding one to advance
            // skips the newline itself.
            if((newline = rest.indexOf('\n')) != -1 && font.stringWidth(rest.substring(0, newline)) <= textWidth)
            {
                advance = newline;
                line = rest.substring(0, advance);
                advance++;
            } else
            {
                int nextBreak;
                // Otherwise words are added while the text up to the next break still fits. Breaks
                // fall just after spaces, and advance keeps the last break that fitted, so the
                // first word is taken even when it alone is too wide.
                if((nextBreak = rest.indexOf(' ')) != -1)
                {
                    do
                    {
                        advance = nextBreak;
                        int spaceOffset;
                        if(nextBreak < rest.length() && (spaceOffset = rest.substring(nextBreak).indexOf(' ')) != -1)
                            nextBreak += spaceOffset + 1;
                        else
                            nextBreak = rest.length();
                    } while(advance < rest.length() && font.stringWidth(rest.substring(0, nextBreak)) <= textWidth);
                } else
                {
                    // With no space left, characters are added one at a time while the text fits,
                    // and at least one is always taken. A character that follows a backslash is
                    // kept with it, so the pair is never split.
                    advance = 0;
                    do
                        advance++;
                    while(advance < rest.length() && rest.charAt(advance - 1) == '\\'
                            || advance < rest.length() && font.stringWidth(rest.substring(0, advance)) <= textWidth);
                }
                line = rest.substring(0, advance);
            }
            lines.addElement(line);
        }

        // All lines plus one spare line, less the visible height. Text that fits does not scroll.
        int maxScroll = Math.max(0, (lines.size() + 1) * lineHeight - textHeight);
        for(; helpThread == Thread.currentThread(); animTick++)
        {
            // Scrolling is not consumed here, so it repeats every tick until keyReleased clears
            // the action.
            if(pendingAction == 1)
                helpScroll = Math.max(0, helpScroll - 4);
            else
            if(pendingAction == 6)
                helpScroll = Math.min(maxScroll, helpScroll + 4);
            bufferGraphics.drawImage(frameImage, 0, 0, 20);
            bufferGraphics.setFont(font);
            drawShadowText(bufferGraphics, HIGHLIGHT_COLOR, title, left, 2, 20);
            bufferGraphics.setColor(HIGHLIGHT_COLOR);
            bufferGraphics.drawRect(getWidth() - 8, top, 6, textHeight);
            // The thumb is top (16) px high and travels over textHeight - top px. It stays at the
            // top when the text does not scroll.
            bufferGraphics.fillRect(getWidth() - 8, top + (helpScroll * (textHeight - top)) / Math.max(1, maxScroll), 6, top);
            bufferGraphics.setClip(left, top, textWidth, textHeight);
            int y = top - helpScroll % lineHeight;
            for(int index = helpScroll / lineHeight; y < top + textHeight && index < lines.size(); index++, y += lineHeight)
                drawShadowText(bufferGraphics, -1, (String)lines.elementAt(index), left, y, 20);

            bufferGraphics.setClip(0, 0, getWidth(), getHeight());
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(5L);
            }
            catch(Exception exception) { }
        }

    }

    /**
     * Formats every line once into lines[], then redraws them each tick in the same order. The
     * branches that fill the array and those that draw it must therefore match. Rows are 16 px
     * apart, with one blank row before the TOP line.
     */
    void runHighScores()
    {
        int width = getWidth();
        int lineHeight = 16;
        animTick = 0;
        // Holds 5 lines plus 3 per entry. With the tries line present, 6 entries use 23 of the
        // 25 slots.
        String lines[] = new String[25];
        int count = 0;
        lines[count++] = midlet.getString(1);
        lines[count++] = midlet.getString(32);
        lines[count++] = "" + midlet.bestScore;
        if(midlet.entryCount != 0)
        {
            if(midlet.tries > 0)
                lines[count++] = midlet.getString(30) + " " + midlet.tries;
            lines[count++] = "TOP " + midlet.entryCount;
            for(int n = 0; n < midlet.entryCount; n++)
            {
                lines[count++] = "" + (n + 1);
                // Names longer than 12 characters are cut to 10 plus two dots, so a shortened name
                // stays 12 characters long.
                if(midlet.entryNames[n].length() > 12)
                    lines[count++] = midlet.entryNames[n].substring(0, 10) + "..";
                else
                    lines[count++] = midlet.entryNames[n];
                lines[count++] = "" + midlet.entryValues[n];
            }

        } else
        {
            lines[count++] = midlet.getString(29);
        }
        for(; highScoreThread == Thread.currentThread(); animTick++)
        {
            // Each frame starts by drawing the logo straight into backBuffer rather than by
            // copying frameImage.
            drawSprite(backDirect, logoImage, 0, 0, 0);
            int line = 0;
            drawShadowText(bufferGraphics, -1, lines[line++], width / 2, 2, 17);
            int y = 25;
            drawShadowText(bufferGraphics, HIGHLIGHT_COLOR, lines[line++], width / 2, y, 17);
            y += lineHeight;
            drawShadowText(bufferGraphics, -1, lines[line++], width / 2, y, 17);
            y += lineHeight;
            if(midlet.entryCount != 0)
            {
                if(midlet.tries > 0)
                {
                    drawShadowText(bufferGraphics, HIGHLIGHT_COLOR, lines[line++], width / 2, y, 17);
                    y += lineHeight;
                }
                y += lineHeight;
                drawShadowText(bufferGraphics, -1, lines[line++], width / 2, y, 17);
                y += lineHeight;
                for(int n = 0; n < midlet.entryCount; n++)
                {
                    // Anchor 24 is TOP | RIGHT and 20 is TOP | LEFT, so the rank ends at x 12, the
                    // name starts at 15, and the value ends at the right edge.
                    drawShadowText(bufferGraphics, HIGHLIGHT_COLOR, lines[line++], 12, y, 24);
                    drawShadowText(bufferGraphics, -1, lines[line++], 15, y, 20);
                    drawShadowText(bufferGraphics, HIGHLIGHT_COLOR, lines[line++], width - 2, y, 24);
                    y += lineHeight;
                }

            } else
            {
                drawShadowText(bufferGraphics, -1, lines[line++], width / 2, y + lineHeight, 17);
            }

            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(5L);
            }
            catch(Exception exception) { }
        }

    }

    /**
     * Keeps the static part of the menu in frameImage (logo, background and a black outline of
     * each label) and rebuilds it only when menuDirty is set. Each tick it applies UP or DOWN once
     * and then resets pendingAction, so a held key moves one step. It then draws the labels, the
     * selected one in white, two bobbing block sprites beside the selection, and falling
     * particles.
     */
    void runMenu()
    {
        int width = getWidth();
        int height = getHeight();
        menuDirty = true;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        Font font = Font.getFont(0, 1, 8);
        do
        {
            if(menuThread != Thread.currentThread())
                break;
            if(menuDirty)
            {
                menuDirty = false;
                // The selection is kept when a new list has the same length, and reset to 0
                // otherwise or on the first build. setCommands must have supplied pendingCommands
                // before this loop starts.
                if(commands == null || pendingCommands.length != commands.length)
                    selectedIndex = 0;
                commands = pendingCommands;
                drawSprite(frameDirect, logoImage, 0, 0, 0);
                drawSprite(frameDirect, menuBackground, 0, 0, 0);
                frameGraphics.setColor(0);
                frameGraphics.setFont(font);
                for(int index = 0; index < commands.length; index++)
                {
                    // Five offset black copies form an outline around each label, and the coloured
                    // label is drawn over it every tick at the same spot.
                    int y = 105 + index * 20;
                    frameGraphics.drawString(commands[index].getLabel(), width / 2 - 1, y - 1, 17);
                    frameGraphics.drawString(commands[index].getLabel(), width / 2 + 1, y - 1, 17);
                    frameGraphics.drawString(commands[index].getLabel(), width / 2 - 1, y, 17);
                    frameGraphics.drawString(commands[index].getLabel(), width / 2, y + 1, 17);
                    frameGraphics.drawString(commands[index].getLabel(), width / 2 + 2, y + 2, 17);
                }

            }
            if(pendingAction == 1)
            {
                // Adding length - 1 instead of subtracting 1 keeps the value non-negative, so UP
                // wraps from the top to the bottom. Example: with 4 items, index 0 gives (0 + 3) %
                // 4 = 3.
                selectedIndex = (selectedIndex + commands.length - 1) % commands.length;
                playSound(moveSound, false);
            } else
            if(pendingAction == 6)
            {
                selectedIndex = (selectedIndex + 1) % commands.length;
                playSound(moveSound, false);
            }
            // keyPressed passes selectedCommand to the midlet when FIRE is pressed.
            selectedCommand = commands[selectedIndex];
            pendingAction = NO_ACTION;
            bufferGraphics.drawImage(frameImage, 0, 0, 20);
            bufferGraphics.setFont(font);
            for(int index = 0; index < commands.length; index++)
            {
                int color = index != selectedIndex ? HIGHLIGHT_COLOR : -1;
                bufferGraphics.setColor(color);
                bufferGraphics.drawString(commands[index].getLabel(), width / 2, 105 + index * 20, 17);
            }

            int labelWidth = Font.getDefaultFont().stringWidth(selectedCommand.getLabel());
            // animTick << 4 & 0xff steps 16 table entries per tick, so the bob repeats every 16
            // ticks. leftX subtracts and rightX adds the same scaled value, so the two sprites
            // move apart and together in mirror image.
            int leftX = (width - labelWidth) / 2 - 32 - ((sineTable[animTick << 4 & 0xff] * 6) >> 7);
            int arrowY = 101 + selectedIndex * 20;
            int rightX = (width + labelWidth) / 2 + 14 + ((sineTable[animTick << 4 & 0xff] * 6) >> 7);
            drawSprite(backDirect, blockTiles[0], leftX, arrowY, 0);
            drawSprite(backDirect, blockTiles[0], rightX, arrowY, 0);
            // Every second tick, one particle is placed in the first free slot, where an x of 0
            // marks a slot as free. Spawns alternate between the right and left sprite. When all
            // PARTICLE_LIMIT slots are busy, nothing is spawned, and field 3 holds the starting
            // fall speed.
            if((animTick & 1) == 0)
            {
                int slot = 0;
                while(slot < PARTICLE_LIMIT && particles[slot][0] != 0)
                    slot++;
                if(slot < PARTICLE_LIMIT)
                {
                    particles[slot][0] = ((animTick >> 1 & 1) != 0 ? rightX : leftX) + RegistrationMidlet.nextRandom(18) - 8;
                    particles[slot][1] = arrowY + RegistrationMidlet.nextRandom(18) - 8;
                    particles[slot][2] = RegistrationMidlet.nextRandom(5);
                    particles[slot][3] = RegistrationMidlet.nextRandom(3);
                }
            }
            // Each particle falls by its speed, and the speed grows by 1 per tick, so the fall
            // speeds up. Passing the bottom edge frees the slot.
            for(int p = 0; p < PARTICLE_LIMIT; p++)
            {
                if(particles[p][0] == 0)
                    continue;
                drawSprite(backDirect, particleImages[particles[p][2]], particles[p][0], particles[p][1], 0);
                if((particles[p][1] += particles[p][3]) >= height)
                    particles[p][0] = 0;
                particles[p][3]++;
            }

            repaint();
            serviceRepaints();
            animTick++;
            try
            {
                Thread.sleep(5L);
            }
            catch(Exception exception) { }
        } while(true);
    }

    /**
     * Measures the elapsed milliseconds each tick and drives a small state machine. While
     * clearTimer runs, matches are checked when it expires. While settleTimer runs, the columns
     * collapse when it expires. Otherwise the falling piece moves. Any exception ends the loop
     * with a stack trace.
     */
    void runGame()
    {
        try
        {
            // last starts 10 ms back, so the first delta is positive.
            long last = System.currentTimeMillis() - 10L;
            long total = 0L;
            redrawNeeded = true;
            pendingAction = NO_ACTION;
            do
            {
                if(gameThread != Thread.currentThread())
                    break;
                long now = System.currentTimeMillis();
                long delta = now - last;
                last = now;
                total += delta;
                flashTimer += delta;
                // After 300 ms without a sparkle, each tick has a random chance of one on a random
                // visible cell, and it is kept only when that cell is occupied. It then shows
                // three explosion frames of 100 ms each.
                if(flashTimer > 300 && RegistrationMidlet.nextRandom(5) == 0)
                {
                    int flashCol = RegistrationMidlet.nextRandom(6);
                    int flashRow = RegistrationMidlet.nextRandom(VISIBLE_ROWS);
                    if(board[4 + flashRow][flashCol] != 0)
                    {
                        flashX = BOARD_LEFT + flashCol * CELL_SIZE + RegistrationMidlet.nextRandom(8) - 4;
                        flashY = -1 + flashRow * CELL_SIZE + RegistrationMidlet.nextRandom(8) - 4;
                        flashTimer = 0;
                    }
                }
                if(!gameOver)
                    if(clearTimer > 0)
                    {
                        clearTimer -= delta;
                        if(clearTimer <= 0)
                            if(clearMatches())
                            {
                                redrawNeeded = true;
                            } else
                            {
                                // The chain is over. piecesThisLevel counts placed pieces, so every
                                // 8th piece brings a level-up.
                                lastCombo = comboCount - 1;
                                comboCount = 0;
                                if(piecesThisLevel == 8)
                                {
                                    piecesThisLevel = 0;
                                    level = Math.min(level + 1, 99);
                                    // The drop interval shrinks by 300 ms per level, down to a
                                    // floor of 100 ms. Example: level 2 gives 2700 - 600 = 2100
                                    // ms, and from level 9 on it is 100 ms.
                                    dropInterval = Math.max(100, 2700 - level * 300);
                                    playSound(levelUpSound, false);
                                    redrawNeeded = true;
                                } else
                                {
                                    playSound(bounceSound, false);
                                }
                            }
                    } else
                    if(settleTimer > 0)
                    {
                        settleTimer -= delta;
                        if(settleTimer <= 0)
                        {
                            collapseColumns();
                            redrawNeeded = true;
                        }
                    } else
                    {
                        // Timed falling starts only once the piece is fully in view, at pieceY 72.
                        // Each time dropTimer runs out, one more cell of fall is queued and the
                        // interval is added back, so overshoot carries into the next drop.
                        if(pieceY >= 72 && (dropTimer -= delta) < 0)
                        {
                            dropTimer += dropInterval;
                            dropProgress += CELL_SIZE;
                        }
                        // Falling and sliding never happen in the same tick. A slide moves 3 px
                        // per tick, and otherwise the piece falls DROP_STEP px per tick while
                        // queued fall remains. Both steps divide 18, so the piece always reaches
                        // whole-cell positions.
                        if(moveDir == 0)
                        {
                            if(dropProgress > 0)
                            {
                                dropProgress -= DROP_STEP;
                                pieceY += DROP_STEP;
                            }
                        } else
                        if(moveDir < 0)
                            pieceX -= 3;
                        else
                        if(moveDir > 0)
                            pieceX += 3;
                        // col and row are the cell of the piece's top cell (vertical) or left cell
                        // (horizontal), counted from hidden row 0. They round down between cell
                        // positions.
                        int col = pieceX / CELL_SIZE;
                        int row = pieceY / CELL_SIZE;
                        // UP rotates the colours upward, for example [a, b, c] becomes [b, c, a].
                        // It works at any pixel position and is used once.
                        if(pendingAction == 1)
                        {
                            byte first = currentPiece[0];
                            currentPiece[0] = currentPiece[1];
                            currentPiece[1] = currentPiece[2];
                            currentPiece[2] = first;
                            pendingAction = NO_ACTION;
                            playSound(moveSound, false);
                        }
                        // Moves are decided only at whole-cell positions, so the piece never stops
                        // between cells. LEFT, RIGHT and DOWN stay pending until the key is
                        // released, so they repeat; UP and FIRE are used once. A vertical piece
                        // needs the three cells beside it free, a horizontal one the cell beside
                        // its end.
                        if(pieceX % CELL_SIZE == 0 && pieceY % CELL_SIZE == 0)
                        {
                            // A slide ends at each cell boundary, and a held key starts the next
                            // one from here.
                            moveDir = 0;
                            if(pendingAction == 2 && col > 0 && board[row][col - 1] == 0 && (horizontal || board[row + 1][col - 1] == 0 && board[row + 2][col - 1] == 0))
                            {
                                moveDir = -1;
                            } else
                            if(pendingAction == 5 && ((!horizontal && col < 5 && board[row][col + 1] == 0 && board[row + 1][col + 1] == 0 && board[row + 2][col + 1] == 0) || (horizontal && col < 3 && board[row][col + 3] == 0)))
                            {
                                moveDir = 1;
                            } else
                            if(pendingAction == 6)
                            {
                                // While DOWN is held, one extra cell of fall is queued at each
                                // whole-cell stop on top of the timed drop, so the piece keeps
                                // falling at DROP_STEP per tick.
                                dropProgress += CELL_SIZE;
                            } else
                            if(pendingAction == 8)
                            {
                                // FIRE turns the piece about its middle cell. A vertical piece
                                // goes to row + 1, spanning col - 1 to col + 1, and those cells
                                // must be empty. The reverse checks column col + 1, rows row - 1
                                // to row + 1, so it needs a row below the piece.
                                if(!horizontal && col > 0 && col < 5 && board[row + 1][col - 1] == 0 && board[row + 1][col] == 0 && board[row + 1][col + 1] == 0)
                                {
                                    // The new top-left is one column left and one row down, so the
                                    // middle cell stays in place. Example: a vertical piece at col
                                    // 3, row 5 becomes horizontal at col 2, row 6.
                                    pieceX -= CELL_SIZE;
                                    pieceY += CELL_SIZE;
                                    playSound(moveSound, false);
                                    horizontal = true;
                                    col = pieceX / CELL_SIZE;
                                    row = pieceY / CELL_SIZE;
                                } else
                                if(horizontal && row < 13 && board[row - 1][col + 1] == 0 && board[row][col + 1] == 0 && board[row + 1][col + 1] == 0)
                                {
                                    pieceX += CELL_SIZE;
                                    pieceY -= CELL_SIZE;
                                    playSound(moveSound, false);
                                    horizontal = false;
                                    col = pieceX / CELL_SIZE;
                                    row = pieceY / CELL_SIZE;
                                }
                                // FIRE is used up even when the turn was blocked.
                                pendingAction = NO_ACTION;
                            }
                        }
                        // A vertical piece lands on the floor, where row 11 puts its bottom on row
                        // 13, or on a filled cell under its bottom. A horizontal piece lands on
                        // the floor or on any filled cell under its three cells.
                        if((!horizontal && (row == 11 || board[row + 3][col] != 0)) || (horizontal && (row == 13 || board[row + 1][col] != 0 || board[row + 1][col + 1] != 0 || board[row + 1][col + 2] != 0)))
                        {
                            if(!horizontal)
                            {
                                for(int n = 0; n < 3; n++)
                                    board[row + n][col] = currentPiece[n];

                            } else
                            {
                                for(int n = 0; n < 3; n++)
                                    board[row][col + n] = currentPiece[n];

                            }
                            // Placing writes the colours in order, top to bottom or left to right.
                            // settleTimer 1 makes collapseColumns run on the next tick, and that
                            // starts the match checks.
                            piecesThisLevel++;
                            settleTimer = 1;
                            spawnPiece();
                            redrawNeeded = true;
                        }
                    }
                if(redrawNeeded)
                {
                    drawBoard();
                    redrawNeeded = false;
                }
                bufferGraphics.drawImage(frameImage, 0, 0, 20);
                // Cleared cells fly towards the score display while wobbling
                for(int p = 0; p < particleCount; p++)
                {
                    // Field 4 is flight progress in 128ths and grows by 7 each tick. It moves the
                    // sprite from its start towards (130, 208) by (target - start) * progress >>
                    // 7, for example from x 70 at progress 64 to 70 + 30 = 100. Field 3 turns a
                    // circular wobble around that path.
                    int wobble = 5 + ((sineTable[particles[p][4] & 0xff] * 20) >> 7);
                    drawSprite(backDirect, particleImages[particles[p][2]], particles[p][0] + (((130 - particles[p][0]) * particles[p][4]) >> 7) + ((sineTable[particles[p][3] & 0xff] * wobble) >> 7), particles[p][1] + (((208 - particles[p][1]) * particles[p][4]) >> 7) + ((sineTable[64 + particles[p][3] & 0xff] * wobble) >> 7), 0);
                    particles[p][3] += 4;
                    particles[p][4] += 7;
                }

                // flashTimer / 100 is 0, 1 or 2 for the first 300 ms.
                if(flashTimer < 300)
                    drawSprite(backDirect, explosionFrames[flashTimer / 100], flashX, flashY, 0);
                // Subtracting the four hidden rows (72 px) turns board pixels into screen pixels.
                // A vertical piece's cell n goes to pieceY + (n - 4) * 18 - 1 and a horizontal one
                // to pieceY - 73, and the clip hides the part still above the well.
                bufferGraphics.setClip(BOARD_LEFT, -1, 108, 180);
                if(!horizontal)
                {
                    for(int n = 0; n < 3; n++)
                        drawCell(backDirect, currentPiece[n], BOARD_LEFT + pieceX, -1 + (n - 4) * CELL_SIZE + pieceY);

                } else
                {
                    for(int n = 0; n < 3; n++)
                        drawCell(backDirect, currentPiece[n], BOARD_LEFT + pieceX + n * CELL_SIZE, -73 + pieceY);

                }
                // In the preview box, while pieceY < 27 the current piece slides down out of view
                // at twice the fall speed. From pieceY 27 to 54 the next piece slides in from
                // above, and from 54 on it rests at y 48.
                bufferGraphics.setClip(149, 46, 21, 56);
                if(pieceY < 27)
                {
                    for(int n = 0; n < 3; n++)
                        drawCell(backDirect, currentPiece[n], 151, 48 + n * CELL_SIZE + pieceY * 2);

                } else
                {
                    for(int n = 0; n < 3; n++)
                        drawCell(backDirect, nextPiece[n], 151, 48 - Math.max(0, 54 - pieceY) * 2 + n * CELL_SIZE);

                }
                drawSprite(backDirect, nextPieceImage, 149, 46, 0);
                bufferGraphics.setClip(0, 0, getWidth(), getHeight());
                // For chains of 2 or more, the combo icon blinks, shown 4 ticks out of every 8.
                // comboCount 2 to 4 picks icons 0 to 2.
                if(comboCount > 1 && (animTick & 7) < 4)
                    drawSprite(backDirect, comboIcons[comboCount - 2], 58, 70, 0);
                // spawnPiece resets animTick at game over, so the table index climbs 0, 8, 16 and
                // so on to 80 and stays there, leaving the banner at rest.
                if(gameOver)
                    drawSprite(backDirect, gameOverBanner, 21, -70 + ((sineTable[Math.min(animTick << 3, 80)] * 140) >> 7), 0);
                repaint();
                serviceRepaints();
                animTick++;
                try
                {
                    Thread.sleep(5L);
                }
                catch(Exception exception) { }
            } while(true);
            // The loop ends only when gameThread no longer holds this thread, and the score is
            // recorded only if the game had ended.
            if(gameOver)
                midlet.recordScore();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void paint(Graphics graphics)
    {
        // Before initGraphics has created backBuffer, nothing is drawn. Anchor 20 is TOP | LEFT.
        if(backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 20);
    }

    public void keyPressed(int keyCode)
    {
        // Only UP (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8) are stored, and other keys leave
        // the pending action as it was. The screen in charge is the first non-null thread field,
        // checked in the order game, menu, high scores, help.
        int action = getGameAction(keyCode);
        if(action == 2 || action == 5 || action == 6 || action == 1 || action == 8)
            pendingAction = action;
        if(gameThread != null)
        {
            // FIRE on the game-over screen stops the loop, which then records the score.
            if(action == 8 && gameOver)
                stopThreads();
            // During the game, key codes -6 and -7 switch the midlet to screen 1.
            if(keyCode == -6 || keyCode == -7)
                midlet.showScreen(1);
        } else
        if(menuThread != null)
        {
            if(action == 8)
            {
                playSound(dropSound, false);
                // FIRE passes the highlighted command to the midlet's commandAction.
                midlet.commandAction(selectedCommand, this);
            }
        } else
        if(highScoreThread != null)
        {
            if(action == 8)
                midlet.showScreen(1);
        } else
        if(helpThread != null && action == 8)
            midlet.showScreen(1);
    }

    public void keyReleased(int keyCode)
    {
        // Releasing any key clears the action. This ends held LEFT, RIGHT and DOWN in the game and
        // scrolling in help.
        pendingAction = NO_ACTION;
    }

    public RegistrationMidlet midlet;
    /**
     * This is the last sound started, which playSound stops before starting the next.
     */
    Sound currentSound;
    Sound beepSound;
    Vector items;
    static final int bitMasks[] = {
        0, 1, 3, 7, 15, 
        31, 63, 127, 255, 511, 
        1023, 2047, 4095
    };
    /**
     * This LZW state is shared by decodeGif and readCode, and decodeGif resets the widths and
     * counters at the start of each image.
     */
    static int codeSize;
    static int clearCode;
    static int endCode;
    static int firstCode;
    static int maxCode;
    static int nextCode;
    static int blockLength;
    static int bitCount;
    /**
     * Holds one GIF data sub-block, at most 255 bytes after its length byte.
     */
    static byte blockBuffer[] = new byte[257];
    static byte pixelStack[];
    static byte suffixTable[];
    static short prefixTable[];
    static int bitBuffer;
    static int codeBits;
    static int blockPos;
    static final int TABLE_SIZE = 4096;
    byte sineTable[];
    static final int INITIAL_SPEED = 5;
    /**
     * Pixels the piece falls per tick; 18 / 6 = 3 ticks per cell.
     */
    static final int DROP_STEP = 6;
    /**
     * Screen x of the well's left edge, added to every board x.
     */
    static final int BOARD_LEFT = 34;
    /**
     * Matches none of the game action codes the loops test.
     */
    static final int NO_ACTION = -1;
    static final int MOVE_STEP = 6;
    /**
     * Board rows 4 to 13 are the ones shown on screen.
     */
    static final int VISIBLE_ROWS = 10;
    static final int CELL_SIZE = 18;
    static final int CELL_PIXELS = 18;
    /**
     * Indexed [row][col]: 0 is empty, 1 to 5 are colours and 6 is the wild cell. Rows 0-3 are
     * hidden.
     */
    byte board[][];
    byte currentPiece[];
    byte nextPiece[];
    boolean redrawNeeded;
    boolean clearMarks[][];
    static final int PARTICLE_LIMIT = 45;
    boolean gameOver;
    /**
     * Piece position in pixels from column 0 and hidden row 0. pieceY 72 is the first visible row.
     */
    int pieceX;
    int pieceY;
    /**
     * Pixels of fall still queued. The piece falls only while this is positive.
     */
    int dropProgress;
    /**
     * Slide direction: -1 left, 1 right, 0 none. It is reset at each whole-cell position.
     */
    int moveDir;
    /**
     * Written by the key handlers and read, and sometimes cleared, by whichever loop is running.
     */
    int pendingAction;
    int level;
    int score;
    int dropTimer;
    int dropInterval;
    /**
     * Countdowns in milliseconds. A positive value pauses piece movement until it expires.
     */
    int settleTimer;
    int clearTimer;
    /**
     * Five ints per slot. In the game they are x, y, sprite, wobble phase and progress. In the
     * menu they are x (0 means free), y, sprite and fall speed.
     */
    int particles[][];
    int particleCount;
    /**
     * Number of passes in the current chain, up to 4. It is reset when a pass clears nothing.
     */
    int comboCount;
    /**
     * Pieces placed since the last level-up. The 8th one raises the level.
     */
    int piecesThisLevel;
    int flashX;
    int flashY;
    /**
     * Milliseconds since the last sparkle.
     */
    int flashTimer;
    // One bit per colour; the wild cell (6) matches every colour
    static final int PIECE_MASKS[] = {
        0, 1, 2, 4, 8, 
        16, -1
    };
    /**
     * Chain length minus one, taken when a chain ends. spawnPiece uses it once to weigh the chance
     * of a wild cell.
     */
    int lastCombo;
    static final int HIGHLIGHT_COLOR = 0xffba58;
    Sound comboSound;
    Sound bounceSound;
    Sound levelUpSound;
    Sound dropSound;
    Sound moveSound;
    Sound gameOverSound;
    Thread gameThread;
    Thread menuThread;
    Thread highScoreThread;
    Thread helpThread;
    Image backBuffer;
    Image frameImage;
    Graphics bufferGraphics;
    Graphics frameGraphics;
    DirectGraphics backDirect;
    DirectGraphics frameDirect;
    /**
     * Frame counter shared by all loops. runHelp, runHighScores and spawnPiece at game over reset
     * it for their own animations.
     */
    int animTick;
    short blockTiles[][];
    short explosionFrames[][];
    short particleImages[][];
    short boardBackground[];
    short nextPieceImage[];
    short wildCellImages[][];
    short gameOverBanner[];
    short comboIcons[][];
    short digitImages[][];
    short logoImage[];
    short menuBackground[];
    /**
     * The command list currently shown. setCommands stores a new list in pendingCommands until
     * runMenu adopts it.
     */
    Command commands[];
    Command pendingCommands[];
    Command selectedCommand;
    int selectedIndex;
    /**
     * Pixels scrolled in the help text, from 0 to maxScroll.
     */
    int helpScroll;
    boolean menuDirty;
    /**
     * Orientation of the falling piece. spawnPiece resets it to vertical.
     */
    boolean horizontal;


}
