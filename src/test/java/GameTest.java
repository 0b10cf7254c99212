import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest
    extends Suite
{

    // FIRE on the menu's first command
    static void newGame() throws Exception
    {
        // An earlier test may have left the menu.
        if(canvas.menuThread == null)
            midlet.showScreen(1);
        // Once the menu shows New game as selected, FIRE starts a game.
        Suite.waitFor(() -> canvas.selectedCommand == midlet.mainCommands[0]);
        Suite.press(canvas, Suite.FIRE);
        assertNotNull(canvas.gameThread);
    }

    @Test
    public void piecesLandClearInChainsLevelUpAndTheGameEndsIntoTheScoreTable() throws Exception
    {
        newGame();
        // The piece's bottom cell makes three of colour 1; its middle then falls between two of colour 3
        canvas.board[13][0] = canvas.board[13][1] = 1;
        canvas.board[13][3] = canvas.board[13][4] = 3;
        canvas.currentPiece[0] = 2;
        canvas.currentPiece[1] = 3;
        canvas.currentPiece[2] = 1;
        // This is set so that the landing reaches level 2.
        canvas.piecesThisLevel = 7;
        // After the landing, the next piece must become the current one.
        byte next[] = (byte[])canvas.nextPiece.clone();
        canvas.keyPressed(Suite.DOWN);
        // The piece lands in column 2: 2 in row 11, 3 in row 12 and 1 in row 13.
        Suite.waitFor(() -> canvas.board[11][2] == 2);
        canvas.keyReleased(Suite.DOWN);
        // This gives the game thread time to take the next piece.
        Thread.sleep(20);
        assertArrayEquals(next, canvas.currentPiece);
        Suite.waitFor(() -> canvas.level == 2);
        // 5 + 10 + 15, then the same again doubled by the chain
        assertEquals(90, canvas.score);
        // After both clears, the top cell has fallen to the bottom row.
        assertEquals(2, canvas.board[13][2]);
        assertEquals(0, canvas.board[13][0] + canvas.board[13][4]);
        assertEquals(2100, canvas.dropInterval);
        // DOWN is held so that pieces keep dropping until the board is full.
        canvas.keyPressed(Suite.DOWN);
        Suite.waitFor(() -> canvas.gameOver);
        canvas.keyReleased(Suite.DOWN);
        // FIRE leaves the finished game, and recordScore opens the name box.
        Suite.press(canvas, Suite.FIRE);
        Suite.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
        midlet.nameBox.setString("Ann");
        // Only the priority 10 matters, because commandAction reads the id from it.
        midlet.commandAction(new Command("OK", Command.OK, 10), midlet.nameBox);
        assertNotNull(canvas.highScoreThread);
        assertEquals(1, midlet.entryCount);
        assertEquals("Ann", midlet.entryNames[0]);
        assertEquals(canvas.score, midlet.entryValues[0]);
        assertEquals(canvas.score, midlet.bestScore);
        assertEquals(1, midlet.tries);
    }

    @Test
    public void eitherSoftKeyLeavesAGame() throws Exception
    {
        newGame();
        Suite.press(canvas, Suite.SOFT_LEFT);
        assertNull(canvas.gameThread);
        assertNotNull(canvas.menuThread);
    }

    // Holds the game in a clear wait while a horizontal piece is put at row, col
    static void placeHorizontal(int row, int col) throws Exception
    {
        // While the clear wait holds the game thread, the fields below can be set without it
        // moving the piece. The sleep lets the thread reach that wait.
        canvas.clearTimer = 1000000;
        Thread.sleep(50);
        for(int r = 0; r < 14; r++)
            for(int c = 0; c < 6; c++)
                canvas.board[r][c] = 0;
        canvas.settleTimer = 0;
        canvas.dropTimer = 1000000;
        canvas.dropProgress = 0;
        canvas.moveDir = 0;
        canvas.horizontal = true;
        // Each cell is 18 px.
        canvas.pieceX = col * 18;
        canvas.pieceY = row * 18;
    }

    // The key is held while the game goes on
    static void hold(int keyCode) throws Exception
    {
        canvas.keyPressed(keyCode);
        // This ends the clear wait that placeHorizontal set.
        canvas.clearTimer = 0;
    }

    @Test
    public void upCyclesFireTurnsAndAHorizontalPieceMovesByItsOwnRow() throws Exception
    {
        newGame();
        byte piece[] = (byte[])canvas.currentPiece.clone();
        Suite.press(canvas, Suite.UP);
        // UP moves each colour one place up and the top one to the bottom.
        assertArrayEquals(new byte[] { piece[1], piece[2], piece[0] }, canvas.currentPiece);
        Suite.press(canvas, Suite.FIRE);
        assertTrue(canvas.horizontal);
        // Over the empty bottom row, both ways
        placeHorizontal(12, 1);
        hold(Suite.LEFT);
        Suite.waitFor(() -> canvas.pieceX == 0);
        canvas.keyReleased(Suite.LEFT);
        placeHorizontal(12, 1);
        hold(Suite.RIGHT);
        // 54 is column 3, where the three cells reach the last column.
        Suite.waitFor(() -> canvas.pieceX == 54);
        canvas.keyReleased(Suite.RIGHT);
        // A filled cell beside its end stops it; one below the next column does not
        placeHorizontal(5, 1);
        // The piece covers columns 1 to 3, so this cell lies just past its right end.
        canvas.board[5][4] = 4;
        hold(Suite.RIGHT);
        Thread.sleep(300);
        assertEquals(18, canvas.pieceX);
        canvas.keyReleased(Suite.RIGHT);
        placeHorizontal(5, 1);
        canvas.board[7][0] = 4;
        hold(Suite.LEFT);
        Suite.waitFor(() -> canvas.pieceX == 0);
        canvas.keyReleased(Suite.LEFT);
        // FIRE on the way into the bottom row, where there is no room to turn, lands it as it is
        placeHorizontal(12, 1);
        canvas.pieceY += 6;
        canvas.dropProgress = 12;
        hold(Suite.FIRE);
        // The thread dying here would mean that the turn failed on the bottom row.
        Suite.waitFor(() -> canvas.board[13][3] != 0 || !canvas.gameThread.isAlive());
        assertTrue(canvas.gameThread.isAlive());
    }

    @Test
    public void matchesClearInEveryLineAndTheWildCellMatchesAnyColour() throws Exception
    {
        MenuScreen screen = new MenuScreen(midlet);
        byte board[][] = screen.board;
        // A column, a diagonal and an anti-diagonal of one colour each, a wild cell between two
        // of colour 4, and one between colours 1 and 2 that stays
        board[11][0] = board[12][0] = board[13][0] = 1;
        board[9][1] = board[10][2] = board[11][3] = 2;
        board[7][3] = board[6][4] = board[5][5] = 3;
        board[13][3] = board[13][5] = 4;
        // 6 is the wild cell.
        board[13][4] = 6;
        board[4][0] = 1;
        board[4][1] = 6;
        board[4][2] = 2;
        assertTrue(screen.clearMatches());
        int left = 0;
        for(int row = 4; row < 14; row++)
            for(int col = 0; col < 6; col++)
                if(board[row][col] != 0)
                    left++;
        // Only row 4 remains, because the wild cell between colours 1 and 2 makes no line.
        assertEquals(3, left);
        // 12 cells: 5 + 10 + ... + 60
        assertEquals(390, screen.score);
        assertFalse(screen.clearMatches());
    }
}
