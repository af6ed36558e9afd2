/*
 * Tests the Gomoku MIDlet in a windowless MicroEmulator by feeding key codes to its canvas and
 * checking menus, cursor movement, moves, wins, saving and exit. startEmulator builds the emulator
 * once for the class. Each test then calls start or newGame, which build a MIDlet, wait for its
 * canvas and keep the canvas and its ai for the asserts. Tests stage positions by setting stones
 * straight on ai's board, poll ai.thinking for the computer's reply, and read fields of the
 * canvas, ai and MIDlet. stop shuts the ai and timer down after every test.
 */
package Gomoku;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the MIDlet inside MicroEmulator's MIDP with no window, set up as its headless launcher
 * does, and drives it through GomokuCanvas.keyPressed.
 */
public class GomokuTest
{
    /**
     * Set by each call to start; a second start in one test replaces all three.
     */
    private Gomoku_2 midlet;
    private GomokuCanvas canvas;
    private GomokuAi ai;

    @BeforeClass
    public static void startEmulator()
    {
        // The context pairs a no-UI display component with the J2SE input method, display and font
        // manager, so the MIDP classes can draw and read keys without a window.
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up through the class of whichever MIDlet is current at the time
            // of the call.
            public InputStream getResourceAsStream(String name)
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        // The --rms memory option asks for in-memory record stores, so saved data lives only as
        // long as this JVM and start(true) can wipe it.
        new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
    }

    /** Creates and starts the MIDlet as MicroEmulator does; a fresh start empties the record stores. */
    private void start(boolean fresh) throws Exception
    {
        // The context is bound to the test thread before Gomoku_2 is built, which lets
        // context.getMIDletAccess() start that MIDlet without being handed it.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        if (fresh) MIDletBridge.getRecordStoreManager().deleteStores();
        midlet = new Gomoku_2();
        context.getMIDletAccess().startApp();
        // setCurrent is carried out on the emulator's event thread
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) Thread.sleep(20);
        canvas = (GomokuCanvas) Display.getDisplay(midlet).getCurrent();
        ai = canvas.ai;
    }

    @After
    public void stop()
    {
        // Lets the ai thread end and stops the MIDlet's timer, so no thread from one test runs on
        // into the next.
        if (ai != null) ai.exitMIDlet = true;
        if (midlet != null) midlet.timer.cancel();
    }

    private void press(int key) { canvas.keyPressed(key); }

    private void press(int key, int times) { for (int i = 0; i < times; i++) press(key); }

    /**
     * The key code the canvas maps to FIRE, which opens menus and picks the selected item.
     */
    private int fire() { return canvas.getKeyCode(Canvas.FIRE); }

    private void newGame() throws Exception
    {
        start(true);
        // The first fire opens the intro menu on item 1, and the second starts a game from it.
        press(fire());
        press(fire());
        assertEquals(Gomoku_2.MODEGAME, midlet.mode);
    }

    private void waitForReply() throws InterruptedException
    {
        // Waits at most 500 rounds of 20 ms, about ten seconds, for the computer's move.
        for (int i = 0; i < 500 && ai.thinking; i++) Thread.sleep(20);
        assertFalse("the computer answers", ai.thinking);
    }

    private int count(int stone)
    {
        int n = 0;
        for (int i = 0; i < ai.BOARDHEIGHT; i++)
            for (int j = 0; j < ai.BOARDWIDTH; j++)
                if (ai.gameBoard[i][j] == stone) n++;
        return n;
    }

    @Test
    public void introMenuOpensOnFireWithoutContinueAndMinus12ClosesIt() throws Exception
    {
        start(true);
        press(fire());
        assertTrue(canvas.menuMode);
        assertTrue(canvas.shortMenu);
        // With no game to continue the short menu starts at item 1, as item 0 is not offered.
        assertEquals(1, canvas.menuSelItemInd);
        press(-12);
        assertFalse(canvas.menuMode);
        assertEquals(Gomoku_2.MODEINTRO, midlet.mode);
    }

    @Test
    public void menuSelectionWrapsBothWays() throws Exception
    {
        start(true);
        press(fire());
        // On the intro menu '2' moves up and '8' down, so the selection runs 1 to 4 and wraps: 1
        // up gives 4, and 1 down twice gives 2.
        press('2');
        assertEquals(4, canvas.menuSelItemInd);
        press('8');
        assertEquals(1, canvas.menuSelItemInd);
        press(canvas.getKeyCode(Canvas.UP));
        assertEquals(4, canvas.menuSelItemInd);
        press(canvas.getKeyCode(Canvas.DOWN), 2);
        assertEquals(2, canvas.menuSelItemInd);
    }

    @Test
    public void levelAndBoardSizeStopAtTheirBoundsAndContinueStartsTheNewSize() throws Exception
    {
        newGame();
        press(fire());
        assertFalse("a game in play offers Continue", canvas.shortMenu);
        press('8');
        assertEquals(2, canvas.menuSelItemInd);
        press('4');
        // Item 2 sets the level, which stays between 1 and 2: '4' at 1 leaves 1, and two presses
        // of '6' stop at 2.
        assertEquals(1, ai.plys);
        press('6', 2);
        assertEquals(2, ai.plys);
        press('8');
        press('6');
        assertEquals(15, ai.BOARDWIDTH);
        // Item 3 sets the board size: '6' at 15 stays 15, and seven presses of '4' stop at 9 after
        // six steps; then '6' makes a 10 by 10 board.
        press('4', 7);
        assertEquals(9, ai.BOARDWIDTH);
        press('6');
        assertEquals(10, ai.BOARDHEIGHT);
        // From item 3, two downs give 4 and then wrap to 0, the Continue item offered during a
        // game.
        press('8', 2);
        assertEquals(0, canvas.menuSelItemInd);
        press(fire());
        assertFalse(canvas.menuMode);
        // The new 10 by 10 board puts the cursor at 10 / 2 = 5 in both directions.
        assertEquals(5, canvas.selX);
        assertEquals(5, canvas.selY);
    }

    @Test
    public void newGameCentresTheCursor() throws Exception
    {
        newGame();
        // The 15 by 15 board centres the cursor at 7, and the asserts fix scrY as selY minus upY:
        // 7 - 3 = 4.
        assertEquals(7, canvas.selX);
        assertEquals(7, canvas.selY);
        assertEquals(3, canvas.upY);
        assertEquals(4, canvas.scrY);
    }

    @Test
    public void cursorClampsAtTheEdgesAndScrollsTheVisibleRows() throws Exception
    {
        newGame();
        press('2', 20);
        assertEquals(0, canvas.selY);
        assertEquals(0, canvas.upY);
        press(canvas.getKeyCode(Canvas.DOWN), 20);
        // At the bottom edge upY is 6, so scrY is 14 - 6 = 8.
        assertEquals(14, canvas.selY);
        assertEquals(6, canvas.upY);
        assertEquals(canvas.selY - canvas.upY, canvas.scrY);
        press('4', 20);
        assertEquals(0, canvas.selX);
        press(canvas.getKeyCode(Canvas.RIGHT), 20);
        assertEquals(14, canvas.selX);
        // a full repaint draws only the rows in the window: none of row 14 below it
        press('2', 20);
        ai.setStone(14, 7, GomokuAi.CX);
        press(fire());
        Thread.sleep(200);
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.clearDisplay = true;
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Samples the pixel computed from column 7 and row 14, where the cross was set; the test
        // expects it to be still white because that row is above the scrolled window.
        screen.getRGB(pixel, 0, 1, 2 + 7*6 + 2, 2 + 14*6 + 2, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        // the board shrunk under the cursor and the menu left with -12: 6 brings it back on
        press('8', 2);
        press('4');
        press(-12);
        press('6');
        assertEquals(13, canvas.selX);
    }

    @Test
    public void eachMoveIsAnsweredAndAnOccupiedCellIsIgnored() throws Exception
    {
        newGame();
        // '5' places a cross under the cursor at 7,7, and the computer then adds exactly one
        // nought.
        press('5');
        waitForReply();
        assertEquals(GomokuAi.CX, ai.gameBoard[7][7]);
        assertEquals(1, count(GomokuAi.C0));
        // A second press on the same cell starts no reply and leaves both counts at one.
        press('5');
        assertFalse(ai.thinking);
        assertEquals(1, count(GomokuAi.CX));
        assertEquals(1, count(GomokuAi.C0));
    }

    @Test
    public void fiveCrossesWinAndGameOverMenuStartsAgain() throws Exception
    {
        newGame();
        // Crosses on row 7 at columns 3 to 6, so '5' at column 7 completes five and ends the game
        // at once, without a reply.
        for (int j = 3; j < 7; j++) ai.setStone(7, j, GomokuAi.CX);
        press('5');
        assertEquals(Gomoku_2.MODEGAMEOVER, midlet.mode);
        assertEquals(GomokuAi.CX, ai.winner);
        assertEquals(GomokuAi.CX, ai.player);
        press(fire());
        assertTrue(canvas.shortMenu);
        assertEquals(1, canvas.menuSelItemInd);
        press(fire());
        assertEquals(Gomoku_2.MODEGAME, midlet.mode);
        assertEquals(0, count(GomokuAi.CX));
    }

    @Test
    public void fiveNoughtsLose() throws Exception
    {
        newGame();
        // Four noughts on row 0 at columns 0 to 3; the expected reply at 0,4 makes five for the
        // computer.
        for (int j = 0; j < 4; j++) ai.setStone(0, j, GomokuAi.C0);
        press('5');
        waitForReply();
        assertEquals(GomokuAi.C0, ai.gameBoard[0][4]);
        assertEquals(Gomoku_2.MODEGAMEOVER, midlet.mode);
        assertEquals(GomokuAi.C0, ai.winner);
        assertEquals(GomokuAi.C0, ai.player);
    }

    @Test
    public void levelTwoPlaysItsWinningMove() throws Exception
    {
        newGame();
        ai.plys = 2;
        for (int j = 0; j < 4; j++) ai.setStone(0, j, GomokuAi.C0);
        press('5');
        waitForReply();
        assertEquals(GomokuAi.C0, ai.gameBoard[0][4]);
    }

    @Test
    public void aFullBoardEndsTheGameWithNoWinner() throws Exception
    {
        start(true);
        press(fire());
        // From item 1, two downs reach the size item, six lefts take 15 to 9, and two ups return
        // to item 1, which fire starts.
        press('8', 2);
        press('4', 6);
        press('2', 2);
        press(fire());
        assertEquals(9, ai.BOARDWIDTH);
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 9; j++)
                if (i != 4 || j != 4) ai.setStone(i, j, (j / 2 + i) % 2 + 1);
        press('5');
        assertEquals(Gomoku_2.MODEGAMEOVER, midlet.mode);
        assertEquals(GomokuAi.CEMPTY, ai.winner);
        assertFalse(ai.thinking);
    }

    @Test
    public void exitFromTheMenuAndKeyMinus12EndTheMIDlet() throws Exception
    {
        start(true);
        press(fire());
        // Three downs from item 1 reach item 4; firing it should let the ai thread finish within
        // the two-second join.
        press('8', 3);
        press(fire());
        ai.thinkThread.join(2000);
        assertFalse(ai.thinkThread.isAlive());
        newGame();
        press(-12);
        ai.thinkThread.join(2000);
        assertFalse(ai.thinkThread.isAlive());
    }

    @Test
    public void aSavedGameComesBackWithContinue() throws Exception
    {
        newGame();
        press(fire());
        press('8');
        // Raises the level to 2 and shrinks the board from 15 to 12, then the ups return to item 0
        // and fire continues on the new board.
        press('6');
        press('8');
        press('4', 3);
        press('2', 3);
        press(fire());
        press('5');
        waitForReply();
        press('2', 3);
        press(fire());
        // Copies the 12 rows and the cursor before leaving the game, to compare them after the
        // restart.
        int[][] board = new int[12][];
        for (int i = 0; i < 12; i++) board[i] = (int[]) ai.gameBoard[i].clone();
        int selY = canvas.selY, upY = canvas.upY;
        press('8', 4);
        press(fire());

        // A restart with fresh set to false keeps the record stores, so the size, level, board and
        // cursor must come back from what was saved.
        start(false);
        assertEquals(12, ai.BOARDWIDTH);
        assertEquals(2, ai.plys);
        press(fire());
        assertFalse(canvas.shortMenu);
        // As a game can be continued, the menu offers Continue, and the second fire goes back to
        // the saved game rather than a new one.
        press(fire());
        assertEquals(Gomoku_2.MODEGAME, midlet.mode);
        for (int i = 0; i < 12; i++) assertArrayEquals(board[i], ai.gameBoard[i]);
        assertEquals(selY, canvas.selY);
        assertEquals(upY, canvas.upY);
    }
}
