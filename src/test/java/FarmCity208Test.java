/*
 * Plays the FarmCity208 MIDlet through the Phone helper, which starts it once and shares one
 * ScarabCanvas across all tests. Each test begins on the main menu, presses keys, waits for the
 * canvas state or menu level it expects, then checks the canvas fields. Tests run in name order
 * because state carries over between them through the running MIDlet and its stored data: test08
 * answers a saved-game prompt that test07's save brings up, test12 expects the 5000 score saved by
 * test05, and test99 ends the MIDlet, so it must come last. Some tests build a fresh ScarabCanvas
 * to check a game rule directly, without the game loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, played through its keys in the running MIDlet; then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FarmCity208Test {
    /**
     * The same object in every test, because Phone.start returns its cached canvas after the first
     * call.
     */
    private ScarabCanvas canvas;

    /**
     * Whatever screen the previous test left, this brings the game back to the top-level main menu
     * with no resume offered, so menu positions in each test count from a known start.
     */
    @Before
    public void mainMenu() {
        canvas = Phone.start();
        // State 0 lasts until the intro is over; every other check here needs that state gone.
        Phone.waitFor("the end of the intro", () -> canvas.getState() != 0);
        if (canvas.getState() != 1 || canvas.menuLevel != 0 || canvas.isResumeAvailable()) {
            canvas.setResumeAvailable(false);
            canvas.setCurrentMenu(canvas.getMainMenuItems());
            canvas.menuLevel = 0;
            canvas.setState(1);
        }
        // Phone.choose only moves down, so the cursor must start at item 0 for its item numbers to
        // match.
        canvas.menuCursor = 0;
    }

    /** START, NEW GAME (YES when a saved game is dropped), then fire on the level intro up to play */
    private void newGame() {
        Phone.choose(0);
        Phone.waitFor("the START menu", () -> canvas.menuLevel == 2);
        Phone.choose(0);
        Phone.waitFor("a new game", () -> canvas.getState() == 9 || canvas.menuLevel == 7);
        // Menu level 7 is the YES/NO prompt, which appears here only when a saved game exists.
        if (canvas.menuLevel == 7) {
            Phone.choose(1);
        }
        Phone.waitForState(9);
        // Fire is ignored until the intro's message has arrived, so it is pressed repeatedly until
        // the state leaves 9.
        Phone.fireUntil("the board", () -> canvas.getState() != 9);
        Phone.waitForState(16);
    }

    /**
     * rows is indexed [row][col] while setCell takes (col, row), so the literals in the tests read
     * as the board looks on screen.
     */
    private static void setBoard(ScarabCanvas target, int[][] rows) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                target.getBoard().setCell(col, row, rows[row][col]);
            }
        }
    }

    /**
     * Uses the same [row][col] layout as setBoard, so its result compares directly with those
     * literals.
     */
    private int[][] board() {
        int[][] rows = new int[4][4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                rows[row][col] = canvas.getBoard().getCell(col, row);
            }
        }
        return rows;
    }

    /**
     * Presses only RIGHT and DOWN. Because the cursor wraps from 3 back to 0, as test03 checks, it
     * still reaches any cell.
     */
    private void cursorTo(int col, int row) {
        while (canvas.getCursorCol() != col) {
            Phone.press(Phone.RIGHT);
        }
        while (canvas.getCursorRow() != row) {
            Phone.press(Phone.DOWN);
        }
    }

    private int savedLevel() {
        // Reads the saved level as a little-endian 16-bit value. The masks undo byte sign
        // extension: bytes {2, 1} give 1 << 8 | 2 = 258, and a byte of -1 counts as 255.
        return canvas.getSaveData()[1] << 8 & 0xff00 | canvas.getSaveData()[0] & 0xff;
    }

    @Test
    public void test01StartRunsIntoMainMenuWithHighscoresDisabled() {
        // The leading '*' marks a disabled item. This holds only while no high score has been
        // stored, which is why this test runs first.
        assertEquals("*HIGHSCORES", canvas.getMainMenuItems()[2]);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.menuCursor);
        Phone.press(Phone.DOWN);
        // The disabled item 2 is skipped, so one DOWN from 1 lands on 3.
        assertEquals(3, canvas.menuCursor);
    }

    @Test
    public void test02NewGameShowsLevelOneThenTheBoard() throws InterruptedException {
        Phone.choose(0);
        Phone.waitFor("the START menu", () -> canvas.menuLevel == 2);
        Phone.choose(0);
        Phone.waitForState(9);
        assertEquals(1, canvas.getLevel());
        assertEquals(60, canvas.getLevelTime());
        // With level 1 this sum is 2 only when linesMade is 0; test04 checks the same sum at level
        // 2.
        assertEquals(2, 1 + canvas.getLevel() - canvas.getLinesMade());
        Phone.fireUntil("the board", () -> canvas.getState() != 9);
        Phone.waitForState(16);
        int empty = 0;
        for (int[] row : board()) {
            for (int cell : row) {
                assertTrue("cell " + cell, cell >= 0 && cell <= 4);
                empty += cell == 0 ? 1 : 0;
            }
        }
        // A fresh board has values 1 to 4 in every cell but exactly one empty cell, 0.
        assertEquals(1, empty);

        // a line left by the random fill makes a new board, without the vibration of a line made
        int[] vibrations = {0};
        // A one-element array lets the lambda hand back the MIDlet it builds.
        FarmCity208[] counting = new FarmCity208[1];
        // made on a thread of its own, so that it does not take the running MIDlet's place
        Thread maker = new Thread(() -> counting[0] = new FarmCity208() {
            public void vibra(int tempo) {
                vibrations[0]++;
            }
        });
        maker.start();
        // join makes sure counting[0] is set before the canvas is built on it.
        maker.join();
        // This canvas calls vibra on the counting MIDlet, so any vibration from generateBoard
        // would show up in the count.
        ScarabCanvas rules = new ScarabCanvas(counting[0]);
        for (int seed = 0; seed < 20; seed++) {
            rules.getRng().setSeed(seed);
            rules.generateBoard();
        }
        assertTrue(rules.isVibrationOn());
        // Vibration is switched on, yet twenty seeded fills vibrate zero times.
        assertEquals(0, vibrations[0]);
    }

    @Test
    public void test03CursorWrapsAndFireSlidesCellsUnlessAHammerIsInTheWay() {
        newGame();
        cursorTo(0, 0);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(3, canvas.getCursorCol());
        assertEquals(3, canvas.getCursorRow());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.getCursorCol());
        assertEquals(0, canvas.getCursorRow());

        // The empty cell is at (0,0). Firing at (2,0) slides the cells at columns 1 and 2 one step
        // toward it, and the empty cell moves to the fired spot.
        setBoard(canvas, new int[][] {{0, 1, 2, 3}, {2, 3, 4, 1}, {3, 4, 1, 2}, {4, 1, 2, 3}});
        cursorTo(2, 0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16);
        assertArrayEquals(new int[][] {{1, 2, 0, 3}, {2, 3, 4, 1}, {3, 4, 1, 2}, {4, 1, 2, 3}}, board());

        // The empty cell is now at (2,0). Firing at (2,3) moves column 2 from 0,4,1,2 to 4,1,2,0.
        cursorTo(2, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16);
        assertArrayEquals(new int[][] {{1, 2, 4, 3}, {2, 3, 1, 1}, {3, 4, 2, 2}, {4, 1, 0, 3}}, board());

        // A value of 44 on the path from (2,0) to the empty cell at (2,3) stops the slide. Nothing
        // animates, so the state and board are checked right after the press.
        canvas.getBoard().setCell(2, 1, 44);
        int[][] blocked = board();
        cursorTo(2, 0);
        Phone.press(Phone.FIRE);
        assertEquals(16, canvas.getState());
        assertArrayEquals(blocked, board());
    }

    @Test
    public void test04LinesScoreAndTheLastOneEndsTheLevel() {
        newGame();
        int score = canvas.getScore();
        // A fixed seed makes the refill of the cleared line repeatable.
        canvas.getRng().setSeed(208);
        // Column 0 holds 1 in rows 1 to 3. Firing at (1,0) slides the 1 into the empty (0,0),
        // which completes a vertical line of four 1s.
        setBoard(canvas, new int[][] {{0, 1, 2, 3}, {1, 2, 3, 4}, {1, 3, 4, 2}, {1, 4, 2, 3}});
        cursorTo(1, 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the line", () -> canvas.getLinesMade() == 1);
        // The first line scores 5 points per cell: 4 cells give 20.
        assertEquals(score + 5 * 4, canvas.getScore());
        Phone.waitForState(16);
        int[][] rows = board();
        for (int row = 0; row < 4; row++) {
            assertTrue("new cell " + rows[row][0], rows[row][0] >= 1 && rows[row][0] <= 4);
        }
        // The cleared column is refilled with values 1 to 4, and the cell the 1 left, (1,0), stays
        // empty.
        assertEquals(0, rows[0][1]);

        // Firing at (1,1) moves its 3 up into the empty (1,0), so row 0 becomes 3,3,3,3.
        setBoard(canvas, new int[][] {{3, 0, 3, 3}, {1, 3, 2, 4}, {2, 1, 4, 2}, {4, 2, 1, 3}});
        cursorTo(1, 1);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        // The second line scores 10 points per cell, adding 40. It is the last line level 1 needs,
        // so the state moves to 12 and then 8.
        assertEquals(score + 5 * 4 + 10 * 4, canvas.getScore());
        Phone.waitForState(8);
        Phone.fireUntil("the next level", () -> canvas.getState() == 9);
        Phone.waitFor("level 2", () -> canvas.getLevel() == 2);
        // At level 2 the sum is 3 with linesMade back at 0, so linesMade is reset for each level.
        assertEquals(3, 1 + canvas.getLevel() - canvas.getLinesMade());
    }

    @Test
    public void test05TimeOutEndsTheGameAndAHighScoreTakesAName() {
        newGame();
        canvas.setScore(5000);
        // An end time one second in the past makes the level clock run out on the next tick.
        canvas.setEndTime((int) (System.currentTimeMillis() / 1000) - 1);
        Phone.waitForState(10);
        assertEquals("*CONTINUE", canvas.getContinueMenuItems()[1]);
        // Once the game has ended, CONTINUE is disabled and the saved level reads 0.
        assertEquals(0, savedLevel());

        Phone.fireUntil("the name entry", () -> canvas.getState() == 5);
        // A char key passes its character code as the key code.
        Phone.press('1');
        Phone.press('2');
        Phone.press('2');
        assertEquals('B', canvas.getNameChars()[1]);
        assertEquals(2, canvas.getNameIndex());
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
        int[] scores = new int[5];
        String[] names = canvas.loadScores(scores);
        // The stored name is padded to six characters. This 5000 score stays in storage for
        // test12.
        assertEquals("-B    ", names[0]);
        assertEquals(5000, scores[0]);
        // With a score stored, HIGHSCORES loses its '*' and becomes selectable.
        assertEquals(" HIGHSCORES", canvas.getMainMenuItems()[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        assertEquals(0, canvas.menuLevel);
    }

    @Test
    public void test06PauseSavesAndResumeMovesTheClockOn() {
        newGame();
        int endTime = canvas.getEndTime();
        long pausedAt = System.currentTimeMillis();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
        assertEquals(1, canvas.menuLevel);
        // Waiting more than 2.1 seconds makes sure at least two whole-second boundaries pass on
        // the game's seconds clock.
        Phone.waitFor("a second of pause", () -> System.currentTimeMillis() - pausedAt > 2100);
        Phone.press(Phone.FIRE);
        Phone.waitForState(16);
        // Resuming pushes the end time forward by the paused seconds, so the level keeps its
        // remaining time.
        assertTrue("clock " + (canvas.getEndTime() - endTime), canvas.getEndTime() - endTime >= 2);
    }

    @Test
    public void test07ContinueResumesTheGameLeftThroughThePauseMenu() {
        newGame();
        canvas.setLinesMade(1);
        canvas.setScore(345);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
        // The seconds left at the moment of pausing, for comparison after the reload.
        int remaining = canvas.getEndTime() - (int) (System.currentTimeMillis() / 1000);
        Phone.choose(3);
        Phone.waitFor("YES/NO", () -> canvas.menuLevel == 7);
        Phone.choose(1);
        Phone.waitFor("the main menu", () -> canvas.menuLevel == 0);
        assertEquals(" CONTINUE", canvas.getContinueMenuItems()[1]);

        // Zeroing the fields in memory proves the values checked below come back from the save,
        // not from the old fields.
        canvas.setLinesMade(0);
        canvas.setScore(0);
        Phone.choose(0);
        Phone.waitFor("the START menu", () -> canvas.menuLevel == 2);
        Phone.choose(1);
        Phone.waitForState(9);
        assertEquals(1, canvas.getLevel());
        assertEquals(1, canvas.getLinesMade());
        assertEquals(345, canvas.getScore());
        // One second of slack covers the rounding of both times to whole seconds.
        assertTrue("clock " + canvas.getLevelTime() + " of " + remaining, Math.abs(canvas.getLevelTime() - remaining) <= 1);
    }

    @Test
    public void test08OptionsAreSavedAndReadBack() {
        Phone.choose(1);
        Phone.waitFor("OPTIONS", () -> canvas.menuLevel == 3);
        Phone.choose(0);
        Phone.waitFor("SOUNDS", () -> canvas.menuLevel == 4);
        Phone.choose(1);
        Phone.waitFor("OPTIONS", () -> canvas.menuLevel == 3);
        // SOUNDS item 1 sets volume 33.
        assertEquals(33, canvas.getVolume());
        Phone.choose(1);
        Phone.waitFor("VIBRATIONS", () -> canvas.menuLevel == 5);
        Phone.choose(1);
        Phone.waitFor("OPTIONS", () -> canvas.menuLevel == 3);
        assertFalse(canvas.isVibrationOn());
        Phone.choose(1);
        Phone.waitFor("VIBRATIONS", () -> canvas.menuLevel == 5);
        Phone.choose(0);
        Phone.waitFor("OPTIONS", () -> canvas.menuLevel == 3);
        assertTrue(canvas.isVibrationOn());

        // Changing difficulty while test07's saved game exists asks YES/NO. Answer 1 drops the
        // save, as the disabled CONTINUE and level 0 show.
        Phone.choose(2);
        Phone.waitFor("YES/NO for the saved game", () -> canvas.menuLevel == 7);
        Phone.choose(1);
        Phone.waitFor("DIFFICULTY", () -> canvas.menuLevel == 6);
        assertEquals("*CONTINUE", canvas.getContinueMenuItems()[1]);
        assertEquals(0, savedLevel());
        Phone.choose(2);
        Phone.waitFor("OPTIONS", () -> canvas.menuLevel == 3);
        assertEquals(-1, canvas.getDifficulty());

        // A new canvas on the same MIDlet reads every option back from storage, so all four values
        // were persisted.
        ScarabCanvas readBack = new ScarabCanvas(Phone.midlet);
        assertEquals(33, readBack.getVolume());
        assertTrue(readBack.isVibrationOn());
        assertEquals(-1, readBack.getDifficulty());
        assertEquals("*CONTINUE", readBack.getContinueMenuItems()[1]);
    }

    @Test
    public void test09HelpTurnsSixPagesWithTheTutorialOnPageFive() {
        int[] tutorialStart = {0, 2, -1, 3};
        Phone.choose(3);
        Phone.waitForState(7);
        // LEFT is pressed on the first page before turning forward.
        Phone.press(Phone.LEFT);
        for (int page = 0; page < 4; page++) {
            Phone.press(Phone.RIGHT);
        }
        // After four RIGHT presses the help is on page five, and the tutorial's moved-cell state
        // is at its start.
        assertArrayEquals(tutorialStart, canvas.getMovedCells());
        Phone.waitFor("the tutorial to push a cell", () -> canvas.getMovedCells()[1] == -1);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Filling with 9 shows that going back to the tutorial page resets the moved cells, rather
        // than leaving them as they were.
        Arrays.fill(canvas.getMovedCells(), 9);
        Phone.press(Phone.LEFT);
        assertArrayEquals(tutorialStart, canvas.getMovedCells());

        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        // Leaving help clears all moved cells to -1.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, canvas.getMovedCells());
    }

    @Test
    public void test10CheckWinFindsColumnsAndRows() {
        ScarabCanvas rules = new ScarabCanvas(Phone.midlet);
        // generateBoard runs on the fresh canvas before its cells are overwritten.
        rules.generateBoard();
        TiledLayer board = rules.getBoard();
        setBoard(rules, new int[][] {{0, 1, 3, 2}, {2, 3, 3, 4}, {3, 4, 3, 1}, {4, 1, 3, 2}});
        // Column 2 is all 3s. A full column gives isWinHorizontal true, with winLine set to the
        // column index and winningCell to the cell value.
        assertTrue(rules.checkWin(true));
        assertTrue(rules.isWinHorizontal());
        assertEquals(2, rules.getWinLine());
        assertEquals(3, rules.getWinningCell());

        board.setCell(2, 0, 1);
        assertFalse(rules.checkWin(true));
        // winLine is -1 when no line is found.
        assertEquals(-1, rules.getWinLine());

        board.setCell(0, 3, 2);
        board.setCell(2, 3, 2);
        board.setCell(1, 3, 2);
        // Row 3 is now 2,2,2,2. A full row gives isWinHorizontal false, with winLine set to the
        // row index.
        assertTrue(rules.checkWin(true));
        assertFalse(rules.isWinHorizontal());
        assertEquals(3, rules.getWinLine());
        assertEquals(2, rules.getWinningCell());
    }

    @Test
    public void test11PlaceMovedCellsPutsSlidCellsOneStepTowardTheEmptyCell() {
        ScarabCanvas rules = new ScarabCanvas(Phone.midlet);
        rules.generateBoard();
        TiledLayer board = rules.getBoard();
        setBoard(rules, new int[][] {{1, 2, 3, 0}, {2, 3, 4, 1}, {3, 4, 1, 2}, {4, 1, 2, 3}});
        // setPendingKey and updateCursor drive the cursor directly, without the game loop. One
        // RIGHT puts the cursor at (1,0).
        rules.setPendingKey(GameCanvas.RIGHT_PRESSED);
        rules.updateCursor();
        rules.setPendingKey(GameCanvas.FIRE_PRESSED);
        rules.updateCursor();
        // placeMovedCells finishes the slide at once: the 2 and 3 each move one step toward the
        // empty (3,0).
        rules.placeMovedCells();
        assertEquals(1, board.getCell(0, 0));
        assertEquals(0, board.getCell(1, 0));
        assertEquals(2, board.getCell(2, 0));
        assertEquals(3, board.getCell(3, 0));

        // Column 1 becomes 2,3,4,0. Firing at (1,0) again shifts it to 0,2,3,4.
        board.setCell(1, 0, 2);
        board.setCell(1, 3, 0);
        rules.setPendingKey(GameCanvas.FIRE_PRESSED);
        rules.updateCursor();
        rules.placeMovedCells();
        assertEquals(0, board.getCell(1, 0));
        assertEquals(2, board.getCell(1, 1));
        assertEquals(3, board.getCell(1, 2));
        assertEquals(4, board.getCell(1, 3));
    }

    @Test
    public void test12HighScoreLandingBetweenTwoMovesTheLowerDown() {
        ScarabCanvas rules = new ScarabCanvas(Phone.midlet);
        int[] scores = {300, 100, 200};
        for (int score : scores) {
            // The name's first letter records each score: 300 gives 'D', 100 gives 'B', 200 gives
            // 'C'.
            rules.getNameChars()[0] = (char) ('A' + score / 100);
            rules.setScore(score);
            rules.saveHighScore();
        }
        int[] table = new int[5];
        String[] names = rules.loadScores(table);
        // The table holds five entries in descending order, with test05's 5000 on top. The 200
        // goes in between 300 and 100, moving the 100 down, and the unused last slot reads 0.
        assertArrayEquals(new int[] {5000, 300, 200, 100, 0}, table);
        assertEquals('D', names[1].charAt(0));
        assertEquals('C', names[2].charAt(0));
        assertEquals('B', names[3].charAt(0));
    }

    @Test
    public void test99ExitAsksAndYesEndsTheMidlet() {
        Phone.choose(4);
        Phone.waitFor("YES/NO", () -> canvas.menuLevel == 7);
        // NO (item 0) returns to the main menu with the game still running.
        Phone.choose(0);
        Phone.waitFor("the main menu", () -> canvas.menuLevel == 0);
        assertEquals(1, canvas.getState());
        Phone.choose(4);
        Phone.waitFor("YES/NO", () -> canvas.menuLevel == 7);
        Phone.choose(1);
        // YES stops the game loop and destroys the MIDlet. That is why this test's name sorts
        // last.
        Phone.waitFor("the end of the game loop", () -> !canvas.isRunning());
        Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
