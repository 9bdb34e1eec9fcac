import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding the game state, menus, 4 by 4 board, record stores and sounds. init starts a
 * timer that runs GameLoopTask every 30 ms.
 */
public final class ScarabCanvas extends GameCanvas {
	private int[] animalPoints = new int[] {
		5,7,10,15
	};
	/**
	 * 是否有继续游戏，如果有，继续游戏菜单的文字
	 * 失去焦点的时候为true。
	 */
	private boolean resumeAvailable = false;
	/**
	 * 本关的线都已连成，保存在设置字节的第5位 (0x20)
	 */
	private boolean levelDone = false;
	/**
	 * 当前的等级
	 */
	private int level = 1;
	/**
	 * 本关已经连成的线数
	 */
	private int linesMade;
	/**
	 * 目前的总分
	 */
	private int score;
	/**
	 * 振动是否开启
	 */
	private boolean vibrationOn = true;
	/**
	 * 完成后重新开始？YES/NO
	 */
	private boolean newGameConfirm;
	/**
	 * 如果更换难度的是new game？
	 */
	private boolean difficultyConfirm;
	/**
	 * 本关的时间限制，单位是秒
	 */
	private int levelTime;
	/**
	 * 时间限制的结束时刻，单位是秒
	 */
	private int endTime;
	/** 
	 * 记录游戏停止时间，更新endTime
	 */
	private long pauseStart;

	/**
	 * 当前的画面状态
	 */
	private int state;

	/** incase of pause, a resume will know where to go */
	private int savedState;
	/** 
	 * 色子的面
	 */
	private int dieSides = 3;
	/** 
	 * 游戏的难度: 1 easy, 0 normal, -1 hard
	 */
	private int difficulty;

	/** 音量，0，33，66，100 */
	private int volume = 66;

	/** 菜单的层级 */
	public int menuLevel;
	/** 返回主程式 */
	private FarmCity208 midlet;
	/** 当前选择 */
	public int menuCursor;
	/** 当前的菜单内容 */
	private String[] currentMenu;
	/** MAIN Menu选择 */
	private String[] mainMenuItems = {
		" START"
		, " OPTIONS"
		,
		" HIGHSCORES"
		, " HELP"
		, " EXIT"
	};
	/** Continue Menu选择 */
	private String[] continueMenuItems = {
		" NEW GAME"
		, " CONTINUE"
		, " BACK"
	};
	/** OPTIONS Menu选择 */
	private String[] optionsMenuItems = {
		" SOUNDS"
		, " VIBRATIONS"
		, " DIFFICULTY"
		, " BACK"
	};
	/** VOLUME Menu选择 */
	private String[] volumeItems = {
		" OFF", " LOW", " MEDIUM"
		, " HIGH", " BACK"
	};
	/** ON/OFF Menu选择 */
	private String[] onOffItems = {
		" ON", " OFF", " BACK"
	};
	/** YES,NO Menu选择 */
	private String[] yesNoItems = {
		" NO", " YES"
	};
	/** DIFFICULTY Menu选择 */
	private String[] difficultyItems = {
		" EASY", " NORMAL"
		, " HARD", " BACK"
	};
	/** PAUSE Menu选择 */
	private String[] pauseMenuItems = {
		" RESUME", " SOUNDS"
		, " VIBRATIONS", " MAIN MENU"
	};

	/**色子的棋盘*/
	private TiledLayer board;
	/**加载的背景*/
	private Sprite background;
	/**加载的光标*/
	private Sprite cursorSprite;
	/**加载的第二个光标，镜像显示*/
	private Sprite cursorShadow;
	/**加载的字体文件*/
	private Sprite fontSprite;
	/**加载的标题*/
	private Sprite titleSprite;
	/**加载的消息*/
	private Sprite messageSprite;
	/** Random screen positions for every board cell */
	private int[][][] cellPositions;
	/** Position  */
	private int boardX;
	private int boardY;
	/** Animation counter, advanced in steps of 5 */
	private int animStep;

	/** Screen size */
	private int screenWidth = 176;
	/**
	 * The layout uses these fixed sizes, not the canvas size.
	 */
	private int screenHeight = 220;

	/** Cursor Position on Board */
	private int cursorCol;
	private int cursorRow;
	/** Position of the empty cell on the board */
	private int emptyCol;
	private int emptyRow;
	/** indicating wheather win or not with line if winLine == -1 then no win happend or winLine is index of line */
	private int winLine = -1;

	/** horizontal winning line then true, else false  */
	private boolean winHorizontal;
	/** die faces taken off the board during the last move, used to undo it */
	private int[] movedCells = {
		-1, -1, -1, -1
	};
	private int[][] savedCells = {
		{
			-1, -1, -1, -1
		}
		, {
			-1, -1, -1, -1
		}
	};

	/**
	 * Value of the cells in the last line checkWin found.
	 */
	private int winningCell;
	/** Game Loop Graphics */
	private Graphics gfx;
	/** when we pause or exit we need to finish */
	private boolean running;
	/** key input waiting to be handled */
	private int pendingKey;
	/** Logics for Randomization */
	private Random rng;
	/** DEFAULT Font */
	private Font smallFont;
	/** BOLD small Font */
	private Font boldFont;
	/** BOLD large Font */
	private Font largeFont;
	/** recordStore */
	private RecordStore store;
	/** progress and settings buffer */
	private byte saveData[] = new byte[11];
	/** for High Score */
	private char nameChars[] = {
		' ', ' ', ' '
		, ' ', ' ', ' '
	};
	/** 最大的长度*/
	private static int maxNameLength = 6;
	/**正在输入名字*/
	private boolean enteringName;

	/**
	 * Number of name characters entered, from 0 to 6.
	 */
	private int nameIndex;

	/**
	 * Key of the last multi-tap press, -1 until one is made.
	 */
	private int lastKey = -1;
	/** 重复按键的截止时间 */
	private long lastKeyTime;
	/** 重复按这个键*/
	private int keyRepeatCount;
	/** 2 S */
	private static long keyRepeatWindow = 2000;
	/** Sound Files will be loaded into this AND INDEX = action's seriel number */
	private Player sounds[];

	public ScarabCanvas(FarmCity208 midlet) {
		// Passing false keeps key events going to keyPressed and keyReleased.
		super(false);
		this.midlet = midlet;
		// Full screen mode is set before getGraphics and before anything is drawn.
		setFullScreenMode(true);
		gfx = getGraphics();
		gfx.setColor(0);
		gfx.fillRect(0, 0, screenWidth, screenHeight);
		rng = new Random();
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		gfx.setFont(smallFont);
		// This centres the 160 pixel board: boardX is (176 - 160) / 2 = 8, and boardY is 10 + 35 =
		// 45, which leaves room above for the HUD text.
		boardX = (screenWidth - 160) / 2;
		boardY = (screenHeight - 200) / 2;
		boardY += 35;
		try {
			cursorSprite = new Sprite(Image.createImage("/img.png"), 40, 40);
			fontSprite = new Sprite(Image.createImage("/font.png"), 15, 15);
			cursorShadow = new Sprite(Image.createImage("/img.png"), 40, 40);
			background = new Sprite(Image.createImage("/m.png"), screenWidth, screenHeight);
			titleSprite = new Sprite(Image.createImage("/tt.png"), 120, 45);
			titleSprite.setPosition(screenWidth / 2, screenHeight / 2);
			messageSprite = new Sprite(Image.createImage("/msg.png"), 135, 15);
			messageSprite.setPosition(screenWidth / 2, 0);
		}
		catch (IOException e) {
			// A missing image is only logged, and every sprite from that one onward stays null.
			System.out.println("cant find art assets" + e);
			e.printStackTrace();
		}
		// Settings are read before initSounds so that the saved volume is applied to the players.
		loadSettings();
		initScoreStore();
		initSounds();
	}

	/** Reads the saved level and the sound, vibration and difficulty options */
	private void loadSettings() {
		try {
			store = RecordStore.openRecordStore("scarabsDB", true);
			saveData = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("cant open recordStore for reading" + e);
			try {
				store.closeRecordStore();
			}
			catch (Exception ex) {
			}
			// Without a readable record 1 the field defaults stay and CONTINUE is disabled.
			continueMenuItems[1] = "*CONTINUE";
			return;
		}
		// Rebuilds the 16-bit level from bytes 0 and 1, low byte first, so bytes 0x2C and 0x01
		// give 300. Masking with 0xff keeps a negative byte from spreading its sign bits.
		level = saveData[1] << 8 & 0xff00 | saveData[0] & 0xff;
		// Level 0 means there is no game to continue, and the '*' prefix disables that menu item.
		if (level == 0) {
			continueMenuItems[1] = "*CONTINUE";
		}
		// Only the lowest two bits hold the volume step. Step 3 reads back as 99, which still maps
		// to step 3 through volume / 33.
		volume = (saveData[10] & 3) * 33;
		if ((saveData[10] & 4) == 0) {
			vibrationOn = false;
		}
		else {
			vibrationOn = true;
		}
		difficulty = 0;
		// Bit 3 means easy and bit 4 means hard. saveProgress never sets both, and neither set
		// means normal.
		if ((saveData[10] & 8) == 8) {
			difficulty = 1;
		}
		else if ((saveData[10] & 0x10) == 16) {
			difficulty = -1;
		}
	}

	/** Creates five empty high score records if the score store is empty */
	private void initScoreStore() {
		try {
			store = RecordStore.openRecordStore("SscoresDB", true);
			if (store.getNumRecords() > 0) {
				store.closeRecordStore();
			}
			else {
				// Five zeroed 14-byte records give loadScores and saveHighScore the record IDs 1
				// to 5 they read, and any positive score beats their zero score.
				byte[] emptyRecord = new byte[14];
				store.addRecord(emptyRecord, 0, 14);
				store.addRecord(emptyRecord, 0, 14);
				store.addRecord(emptyRecord, 0, 14);
				store.addRecord(emptyRecord, 0, 14);
				store.addRecord(emptyRecord, 0, 14);
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
	}

	/** Starts the game loop timer */
	protected final void init() {
		running = true;
		Timer timer = new Timer();
		// The first tick comes after 30 ms and then every 30 ms, about 33 per second, on the
		// Timer's own thread.
		timer.schedule(new GameLoopTask(this), 30L, 30L);
	}

	/**
	 * Moves the board cursor, or slides dice toward the empty cell, according to the pending key states
	 */
	public final void updateCursor() {
		// pendingKey holds the game key bitmask from keyPressed and is cleared at the end, so one
		// press moves at most once.
		int keys = pendingKey;

		if (pendingKey == 0) {
			return;
		}

		int w = 40;
		int h = 40;
		int moved = 0;
		int x = boardX + cursorCol * 40;
		int y = boardY + cursorRow * 40;
		// The old cursor cell is first filled and repainted from the board, so the cursor leaves
		// no trace behind.
		gfx.setClip(x, y, w, h);
		gfx.fillRect(x, y, w, h);
		board.paint(gfx);

		// card selected *
		if ((keys & FIRE_PRESSED) != 0 && board.getCell(cursorCol, cursorRow) != 5
				&& board.getCell(cursorCol, cursorRow) != 0) {
			// looking for the empty cell in the cursor's row
			boolean foundEmpty = false;
			// The empty cell is searched for in the cursor's row first, and in its column only if
			// the row has none. A move is only possible along that line.
			for (int i = 0; i < 4; i++) {
				if (board.getCell(i, cursorRow) == 0) {
					foundEmpty = true;
					emptyCol = i;
					emptyRow = cursorRow;
					// empty cell left of the cursor *
					if (emptyCol < cursorCol) {
						// checking card whether is locked or not
						boolean foundLock = false;

						// The lock scan runs from the cell next to the empty one up to and
						// including the cursor cell. Any lock on the way, or under the cursor,
						// blocks the whole move.
						for (int j = (emptyCol + 1); j <= cursorCol; j++) {
							if (board.getCell(j, cursorRow) == 44) { // LOCK
								foundLock = true;
								break;
							}
						}
						if (!foundLock) {
							for (int j = (emptyCol + 1); j <= cursorCol; j++) {
								// Every die between the empty cell and the cursor is lifted into
								// movedCells, indexed by its column and stored one lower.
								// placeMovedCells adds the 1 back, so the two must stay in step.
								movedCells[j] = board.getCell(j, cursorRow) - 1;
								board.setCell(j, cursorRow, 0);
							}
							moved = 1;
						}
					}
					// empty cell right of the cursor *
					else {
						// checking card whether is locked or not 
						boolean foundLock = false;

						for (int j = (emptyCol - 1); j >= cursorCol; j--) {
							if (board.getCell(j, cursorRow) == 44) { // LOCK
								foundLock = true;
								break;
							}
						}
						if (!foundLock) {
							for (int j = emptyCol - 1; j >= cursorCol; j--) {
								movedCells[j] = board.getCell(j, cursorRow) - 1;
								board.setCell(j, cursorRow, 0);
							}
							moved = 1;
						}
					}
					break;
				}
			}

			// no empty cell in the row, looking in the cursor's column
			if (!foundEmpty) {
				for (int i = 0; i < 4; i++) {
					if (board.getCell(cursorCol, i) == 0) {
						emptyCol = cursorCol;
						emptyRow = i;
						// empty cell above the cursor *
						if (emptyRow < cursorRow) {
							// checking card whether is locked or not 
							boolean foundLock = false;

							for (int j = (emptyRow + 1); j <= cursorRow; j++) {
								if (board.getCell(cursorCol, j) == 44) {
									foundLock = true;
									break;
								}
							}
							if (!foundLock) {
								for (int j = (emptyRow + 1); j <= cursorRow; j++) {
									// Here movedCells is indexed by row; it is the same array the
									// row case indexes by column.
									movedCells[j] = board.getCell(cursorCol, j) - 1;
									board.setCell(cursorCol, j, 0);
								}
								moved = 1;
							}
						}
						// empty cell below the cursor *
						else {
							// checking card whether is locked or not 
							boolean foundLock = false;

							for (int j = (emptyRow - 1); j >= cursorRow; j--) {
								if (board.getCell(cursorCol, j) == 44) {
									foundLock = true;
									break;
								}
							}
							if (!foundLock) {
								for (int j = emptyRow - 1; j >= cursorRow; j--) {
									movedCells[j] = board.getCell(cursorCol, j) - 1;
									board.setCell(cursorCol, j, 0);
								}
								moved = 1;
							}
						}
						break;
					}
				}
			}
			if (moved == 1) {
				// Setting cursor position to zero
				board.setCell(cursorCol, cursorRow, 0);
				// The lifted cells stay empty until placeMovedCells writes them back. emptyCol and
				// emptyRow still name the old empty cell, and placeMovedCells works out the
				// direction from them.
				state = 13;
			}
			else {
				// the move is blocked
				if (volume > 0) {
					try {
						sounds[2].start();
					}
					catch (MediaException ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
		// moving cursor up *
		else if ((keys & UP_PRESSED) != 0) {
			// The cursor wraps around on every edge of the 4 by 4 board.
			if (cursorRow == 0) {
				cursorRow = 3;
			}
			else {
				cursorRow--;
			}
		}
		// moving cursor down *
		else if ((keys & DOWN_PRESSED) != 0) {
			if (cursorRow == 3) {
				cursorRow = 0;
			}
			else {
				cursorRow++;
			}
		}
		// moving cursor left *
		else if ((keys & LEFT_PRESSED) != 0) {
			if (cursorCol == 0) {
				cursorCol = 3;
			}
			else {
				cursorCol--;
			}
		}
		// moving cursor right
		else if ((keys & RIGHT_PRESSED) != 0) {
			if (cursorCol == 3) {
				cursorCol = 0;
			}
			else {
				cursorCol++;
			}
		}
		// setting cursor to, new cursor position *
		x = boardX + cursorCol * 40;
		y = boardY + cursorRow * 40;
		gfx.setClip(x, y, w, h);
		gfx.fillRect(x, y, w, h);
		board.paint(gfx);
		cursorSprite.setPosition(x, y);
		cursorSprite.paint(gfx);
		// The clip is reset to the full screen so that later drawing is not cut to the cursor
		// cell.
		gfx.setClip(0, 0, screenWidth, screenHeight);
		pendingKey = 0;
	}

	public final void redrawHud() {
		gfx.setClip(0, 0, screenWidth, screenHeight);
		background.paint(gfx);
		// Display Level & Score Details
		drawText("SCORE" + score, 0, 15, false, false);
		// Lines still to make are level + 1 minus those made, so level 3 with one line made shows
		// 3.
		drawText("TOGO" + (level + 1 - linesMade), 0, 0, false, false);
		// 关卡大于300了，就单独看
		if (level > 300) {

			// Remaining seconds are measured against the wall clock and shown as 0 once negative.
			int remSecs = (int) (endTime - (System.currentTimeMillis() / 1000));
			if (remSecs < 0) {
				// 时间到 TIME0
				drawText("TIME0", 0, 29, false, false);
			}
			else {
				drawText("TIME" + remSecs, 0, 29, false, false);
			}

		}
		else {
			int remSecs = (int) (endTime - (System.currentTimeMillis() / 1000));
			if (remSecs < 0) {
				// 时间到 TIMELEFT0
				drawText("TIMELEFT0", 0, 29, false, false);
			}
			else {
				drawText("TIMELEFT" + remSecs, 0, 29, false, false);
			}

		}
		gfx.setColor(0xfbcb22);
		// The board area is filled with the board colour before the layer paints over it.
		gfx.setClip(boardX, boardY, 4 * 40, 4 * 40);
		gfx.fillRect(boardX, boardY, 4 * 40, 4 * 40);
		board.paint(gfx);
		/** painting cursor **/
		gfx.setClip(boardX + cursorCol * 40, boardY + cursorRow * 40, 40, 40);
		cursorSprite.setPosition(boardX + cursorCol * 40, boardY + cursorRow * 40);
		cursorSprite.paint(gfx);
		// The HUD is drawn once and then state 16 is set, and drawText erases under spaces only in
		// that state.
		state = 16;
	}

	/** Puts the dice lifted by the last move back onto the board, each one cell nearer the empty cell */
	public final void placeMovedCells() {
		// Each lifted die is put one cell nearer the old empty cell, which closes that gap and
		// leaves the cursor cell empty. With the empty cell in column 0 and the cursor in column
		// 3, columns 0 to 2 are written.
		if (cursorCol < emptyCol) {
			for (int i = emptyCol - 1; i >= cursorCol; i--) {
				board.setCell((i + 1), cursorRow, movedCells[i] + 1);
			}
		}
		else if (cursorCol > emptyCol) {
			for (int i = emptyCol + 1; i <= cursorCol; i++) {
				board.setCell((i - 1), cursorRow, movedCells[i] + 1);
			}
		}
		else {
			// An equal column means the move ran along the column, so rows are shifted instead.
			if (cursorRow < emptyRow) {
				for (int i = emptyRow - 1; i >= cursorRow; i--) {
					board.setCell(cursorCol, (i + 1), movedCells[i] + 1);
				}
			}
			else if (cursorRow > emptyRow) {
				for (int i = emptyRow + 1; i <= cursorRow; i++) {
					board.setCell(cursorCol, (i - 1), movedCells[i] + 1);
				}
			}
		}
	}

	/**
	 * Checks whether any column or row holds four equal cells; if so, remembers the line and, if alert is true,
	 * vibrates and plays the win sound
	 */
	public final boolean checkWin(boolean alert) {
		// checking value of cell
		for (int i = 0; i < 4; i++) {
			// getCell takes the column first, so this loop compares the four cells of column i,
			// and winHorizontal is set true for such a line.
			if (((board.getCell(i, 0)) == (board.getCell(i, 1)))
					&& ((board.getCell(i, 0)) == (board.getCell(i, 2)))
					&& ((board.getCell(i, 0)) == (board.getCell(i, 3)))) {
				winHorizontal = true;
				winLine = i;
				winningCell = board.getCell(i, 0);
				// With alert false the check is silent, which is how breakUpLines uses it while
				// building a board.
				if (alert && vibrationOn) {
					midlet.vibra(1000);
				}
				// 播放音乐，如果音量不为0
				if (alert && (volume > 0)) {
					try {
						sounds[1].start();
					}
					catch (MediaException me) {
						me.printStackTrace();
					}
				}
				return true;
			}
		}

		// This loop compares the four cells of row i.
		for (int i = 0; i < 4; i++) {
			if (((board.getCell(0, i)) == (board.getCell(1, i)))
					&& ((board.getCell(0, i)) == (board.getCell(2, i)))
					&& ((board.getCell(0, i)) == (board.getCell(3, i)))) {
				winHorizontal = false;
				winLine = i;
				winningCell = board.getCell(0, i);
				if (alert && vibrationOn) {
					midlet.vibra(1000);
				}
				if (alert && (volume > 0)) {
					// if sound is on
					try {
						sounds[1].start();
					}
					catch (MediaException ex) {
						ex.printStackTrace();
					}
				}
				return true;
			}
		}
		// winLine is -1 whenever no line is found.
		winLine = -1;
		return false;
	}

	/**
	 * Generates a new board: random dice, the empty cell, locked cells depending on the level, and random start
	 * positions for every cell
	 */
	public final void generateBoard() {

		int n = 0;
		int i = 0;
		int j = 0;

		// First Check for Board Layer, if found already use that one; otherwise, create a new one
		if (board == null) {
			try {
				Image img = Image.createImage("/img.png");
				board = new TiledLayer(4, 4, img, 40, 40);
				board.setPosition(boardX, boardY);
				cellPositions = new int[4][4][2];
			}
			catch (Exception e) {
			}
		}//end of if
		// 六级以上的
		if (level > 6) {
			// Above level 6 the dice always have three sides, whatever dieSides was set to.
			dieSides = 3;
		}
		// Now Update the content of the Board Layer
		for (i = 0; i < 4; i++) {
			for (j = 0; j < 4; j++) {
				// With dieSides 3, nextInt() % 3 lies in -2 to 2, so after the abs and the two
				// additions the value lies in 1 to 4.
				board.setCell(i, j, Math.abs(rng.nextInt() % dieSides + 1) + 1);
			}
		}//end of for
		// 设置为0
		emptyCol = 0;
		emptyRow = 0;
		// The empty cell always starts at (0,0).
		board.setCell(0, 0, 0);
		if ((level >= 4) && (level <= 6)) {
			// The loop bounds give level - 4 locks: none on level 4, one on level 5 and two on
			// level 6. Levels 10 to 12 likewise give 0 to 2 locks, and every level above 12 gets
			// two. Two locks may land on the same cell.
			for (i = 3; i < (level - 1); i++) {
				int col = Math.abs(rng.nextInt() % 4);
				int row = Math.abs(rng.nextInt() % 4);
				// checking for (0,0)
				if (board.getCell(col, row) == 0) {
					// The only empty cell at this point is (0,0), so a lock aimed there goes to
					// (1,1) instead.
					board.setCell(col + 1, row + 1, 44);
				}
				else {
					board.setCell(col, row, 44);
				}
			}//end of for
		}//end of if
		else if ((level >= 10) && (level <= 12)) {
			for (i = 9; i < (level - 1); i++) {
				int col = Math.abs(rng.nextInt() % 4);
				int row = Math.abs(rng.nextInt() % 4);
				// checking for (0,0)
				if (board.getCell(col, row) == 0) {
					board.setCell(col + 1, row + 1, 44);
				}
				else {
					board.setCell(col, row, 44);
				}
			}//end of for
		}//end of esleif
		else if ((level > 12) && (level <= 25)) {
			for (i = 0; i < 2; i++) {
				int col = Math.abs(rng.nextInt() % 4);
				int row = Math.abs(rng.nextInt() % 4);
				// checking for (0,0)
				if (board.getCell(col, row) == 0) {
					board.setCell(col + 1, row + 1, 44);
				}
				else {
					board.setCell(col, row, 44);
				}
			}//end of for
		}//end of esleif
		else if (level > 25) {
			for (i = 0; i < 2; i++) {
				int col = Math.abs(rng.nextInt() % 4);
				int row = Math.abs(rng.nextInt() % 4);
				// checking for (0,0)
				if (board.getCell(col, row) == 0) {
					board.setCell(col + 1, row + 1, 44);
				}
				else {
					board.setCell(col, row, 44);
				}
			}//end of for
		}

		/** If both neighbours of the empty corner are locked, the empty cell is moved to another corner */
		if (board.getCell(1, 0) == 44) {
			if ((board.getCell(0, 1)) == 44) {

				// The empty cell moves to (3,3) unless both neighbours of that corner are locked
				// too, in which case it moves to (0,3).
				if (((board.getCell(2, 3)) == 44) && ((board.getCell(3, 2)) == 44)) {
					board.setCell(0, 0, board.getCell(3, 3));
					board.setCell(3, 3, 0);
					emptyCol = 3;
					emptyRow = 3;
				}
				else {
					board.setCell(0, 0, board.getCell(0, 3));
					board.setCell(0, 3, 0);
					emptyCol = 0;
					emptyRow = 3;
				}
			}
		}
		/** Breaking up lines that are already complete; a board made anew by it is already done */
		if (breakUpLines()) {
			// When breakUpLines generated a new board, that call has already done the steps below.
			// Returning here keeps the +24 offset from being applied twice.
			return;
		}

		for (i = 3; i >= 0; i--) {
			for (j = 3; j >= 0; j--) {
				try {
					// Each cell gets a random start position on screen.
					cellPositions[i][j][0] = Math.abs(rng.nextInt() % screenWidth);
					cellPositions[i][j][1] = Math.abs(rng.nextInt() % screenHeight);
					n = board.getCell(i, j);
					// Adding
					if ((n > 0) && (n <= 28)) {
						board.setCell(i, j, n + 24);
					}
				}
				catch (IndexOutOfBoundsException ioobe) {
					System.out.println("big trouble temp : " + n);
				}
			}//end of for
		}//end of for
	}

	/**
	 * Breaks up columns and rows whose four cells are already equal after the random fill; returns true if a line
	 * was left and a new board was generated instead.
	 */
	private boolean breakUpLines() {

		// col-wise checking
		for (int i = 0; i < 4; i++) {
			// A full column is broken by swapping its top cell with the top of the next column. If
			// that cell holds the same value, the top cell becomes 1, or 2 when the value is 1.
			// The last column swaps with column 2.
			int tempValue = board.getCell(i, 0);
			// 找到当前的列当中的所有数据，他们是否相等。
			if ((tempValue == board.getCell(i, 1))
					&& (tempValue == board.getCell(i, 2))
					&& (tempValue == board.getCell(i, 3))) {
				// 同一列都相等：和下一列的第一个格子交换，如果值一样就换成别的数值。
				if (i == 3) {
					if (tempValue == board.getCell(2, 0)) {
						board.setCell(3, 0, (tempValue == 1) ? 2 : 1);
					}
					else {
						board.setCell(3, 0, board.getCell(2, 0));
						board.setCell(2, 0, tempValue);
					}
				}
				else if (tempValue == board.getCell(i + 1, 0)) {
					board.setCell(i, 0, (tempValue == 1) ? 2 : 1);
				}
				else {
					board.setCell(i, 0, board.getCell(i + 1, 0));
					board.setCell((i + 1), 0, tempValue);
				}
			}
		}//end of for
		// row-wise checking
		for (int j = 0; j < 4; j++) {
			int tempValue = board.getCell(0, j);
			if ((board.getCell(0, j) == board.getCell(1, j))
					&& (board.getCell(0, j) == board.getCell(2, j))
					&& (board.getCell(0, j) == board.getCell(3, j))) {
				if (j == 3) {
					if (tempValue == board.getCell(0, 2)) {
						board.setCell(0, 3, (tempValue == 1) ? 2 : 1);
					}
					else {
						board.setCell(0, 3, board.getCell(0, 2));
						board.setCell(0, 2, tempValue);
					}
				}
				else if (tempValue == board.getCell(0, j + 1)) {
					board.setCell(0, j, (tempValue == 1) ? 2 : 1);
				}
				else {
					// swap by replacing
					board.setCell(0, j, board.getCell(0, j + 1));
					board.setCell(0, j + 1, tempValue);
				}
			}
			// The board is checked silently after every row. If a line is still left, the whole
			// board is generated again, recursively, until none remains.
			if (checkWin(false)) {
				generateBoard();
				return true;
			}
			// 两个邻格都是3的时候，把空格移到(3,3)
			else if ((board.getCell(1, 0) == 3) && (board.getCell(0, 1) == 3)) {
				board.setCell(0, 0, 1);
				board.setCell(3, 3, 0);
			}
		}//end of for
		return false;
	}

	public final void updateMenu() {
		cursorShadow.setFrame(42);
		cursorShadow.setTransform(Sprite.TRANS_MIRROR); // 半个sprite对称画下来
		cursorSprite.setFrame(42);
		/** -5 means the fire key was pressed */
		if (pendingKey == -5) {
			pendingKey = 0;
			switch (menuLevel) {
				case 0:
				// main Menu
				{
					// Choosing any main menu action ends the pause, so BACK in the submenus leads
					// to the main menu.
					resumeAvailable = false;
					switch (menuCursor) {
						case 0: // start
							currentMenu = continueMenuItems;
							menuLevel = 2;
							break;
						case 1: // options
							currentMenu = optionsMenuItems;
							menuLevel = 3;
							break;
						case 2: // highscores
							titleSprite.setPosition(screenWidth / 2,
									screenHeight / 2);
							titleSprite.setFrame(1);
							messageSprite.setPosition(screenWidth / 2, 0);
							messageSprite.setFrame(0);
							state = 2;
							break;
						case 3: // help
							if (board == null) {
								generateBoard();
							}
							titleSprite.setPosition(screenWidth + (screenWidth / 2), 100);
							state = 7; // HELP
							break;
						case 4: // exit
						default:
							menuCursor = 0;
							currentMenu = yesNoItems;
							menuLevel = 7;
							messageSprite.setPosition(screenWidth / 2, 0);
							break;
					}
					break;
				}
				case 1: // pause Menu;
				{
					switch (menuCursor) {
						case 0: // resume
							resumeAvailable = false;
							cursorSprite.setFrame(41);
							// The HUD is redrawn and the time spent paused is added to endTime, so
							// the pause is not charged; 12.9 seconds paused adds 12.
							if (savedState == 16) { // paused during PlayCanvas
								redrawHud();
								int elapsedTime = (int) ((System.currentTimeMillis() - pauseStart) / 1000);
								endTime += elapsedTime;
								return;
							}
							state = savedState;
							// States 12 and above run the level clock, so it is moved by the pause
							// as well. State 12 also restarts the looped sound.
							if (state >= 12) {
								int elapsedTime = (int) ((System.currentTimeMillis() - pauseStart) / 1000);
								endTime += elapsedTime;
								// SOUNDLOOP if volume is greater than 0
								if ((state == 12) && (volume > 0)) {
									try {
										// SOUNDLOOP
										sounds[0].start();
									}
									catch (MediaException ex1) {
										ex1.printStackTrace();
									}
								}
							}
							pendingKey = 0;
							break;
						case 1: // sounds
							// The cursor starts on the current volume: 66 / 33 is 2, which is
							// MEDIUM.
							menuCursor = (volume / 33);
							currentMenu = volumeItems;
							menuLevel = 4;
							break;
						case 2: // vibrations
							if (vibrationOn) {
								menuCursor = 0;
							}
							else {
								menuCursor = 1;
							}
							currentMenu = onOffItems;
							menuLevel = 5;
							break;
						case 3: // main Menu
							menuCursor = 0;
							currentMenu = yesNoItems;
							menuLevel = 7;
							break;
					}
					break;
				}
				case 2: // start
				{
					switch (menuCursor) {
						case 0: // new game
							// With nothing to continue, a new game starts without a confirmation.
							if (continueMenuItems[1].charAt(0) == '*') {
								state = 3;
								break;
							}
							newGameConfirm = true;
							menuCursor = 0;
							currentMenu = yesNoItems;
							menuLevel = 7;
							messageSprite.setPosition((screenWidth / 2), 0);
							break;
						case 1: // continue
							state = 4;
							break;
						case 2: // back
						default:
							currentMenu = mainMenuItems;
							menuLevel = 0;
							break;
					}
					break;
				}
				case 3: // options
				{
					switch (menuCursor) {
						case 0: // sounds
							menuCursor = (volume / 33);
							currentMenu = volumeItems;
							menuLevel = 4;
							break;
						case 1: // vibrations
							if (vibrationOn) {
								menuCursor = 0;
							}
							else {
								menuCursor = 1;
							}
							currentMenu = onOffItems;
							menuLevel = 5;
							break;
						case 2: // difficulty
							// With no saved game the difficulty menu opens at once. Otherwise a
							// YES/NO confirmation comes first, because a difficulty change resets
							// the level.
							if (continueMenuItems[1].charAt(0) == '*') {
								if (difficulty == 1) {
									menuCursor = 0;
								}
								else if (difficulty == 0) {
									menuCursor = 1;
								}
								else {
									menuCursor = 2;
								}
								currentMenu = difficultyItems;
								menuLevel = 6;
								break;
							}
							difficultyConfirm = true;
							menuCursor = 0;
							currentMenu = yesNoItems;
							menuLevel = 7;
							messageSprite.setPosition((screenWidth / 2), 0);
							break;
						case 3: // back
							if (resumeAvailable) {
								currentMenu = pauseMenuItems;
								menuLevel = 1;
								break;
							}
							currentMenu = mainMenuItems;
							menuLevel = 0;
							break;
						default:
							break;
					}
					break;
				}
				case 4: // sounds
				{
					switch (menuCursor) {
						case 0:
							volume = 0;
							saveProgress(false);
							initSounds();
							break;
						case 1:
							volume = 33;
							saveProgress(false);
							initSounds();
							break;
						case 2:
							volume = 66;
							saveProgress(false);
							initSounds();
							break;
						case 3:
							volume = 100;
							saveProgress(false);
							initSounds();
							break;
						case 4: // back
						default:
							break;
					}
					if (resumeAvailable) {
						currentMenu = pauseMenuItems;
						menuLevel = 1;
						break;
					}
					currentMenu = optionsMenuItems;
					menuLevel = 3;
					break;
				}
				case 5: // vebrations
				{
					switch (menuCursor) {
						case 0:
							vibrationOn = true;
							midlet.vibra(1000);
							saveProgress(false);
							break;
						case 1:
							vibrationOn = false;
							saveProgress(false);
							break;
						case 2: // back
						default:
							break;
					}
					if (resumeAvailable) {
						currentMenu = pauseMenuItems;
						menuLevel = 1;
						break;
					}
					currentMenu = optionsMenuItems;
					menuLevel = 3;
					break;
				}
				case 6: // difficulty
				{
					switch (menuCursor) {
						case 0:
							difficulty = 1;
							// 等级重置并保存
							level = 0;
							saveProgress(true);
							break;
						case 1:
							difficulty = 0;
							level = 0;
							saveProgress(true);
							break;
						case 2:
							difficulty = -1;
							level = 0;
							saveProgress(true);
							break;
						case 3: // back
						default:
							break;
					}
					currentMenu = optionsMenuItems;
					menuLevel = 3;
					break;
				}
				case 7: // yes no
				{
					// The YES/NO menu serves four questions. difficultyConfirm, newGameConfirm and
					// resumeAvailable are tested in that order to tell which one is being
					// answered, and with none set it is the exit question.
					switch (menuCursor) {
						case 0: // no
							if (difficultyConfirm) {
								menuCursor = 0;
								currentMenu = optionsMenuItems;
								menuLevel = 3;
								difficultyConfirm = false;
								break;
							}
							if (newGameConfirm) {

								menuCursor = 0;
								currentMenu = continueMenuItems;
								menuLevel = 2;
								newGameConfirm = false;
								break;
							}
							if (resumeAvailable) {
								menuCursor = 0;
								currentMenu = pauseMenuItems;
								menuLevel = 1;
								break;
							}
							menuCursor = 0;
							currentMenu = mainMenuItems;
							menuLevel = 0;
							break;
						case 1:
							if (difficultyConfirm) {
								difficultyConfirm = false;
								if (difficulty == 1) {
									menuCursor = 0;
								}
								else if (difficulty == 0) {
									menuCursor = 1;
								}
								else {
									menuCursor = 2;
								}
								currentMenu = difficultyItems;
								menuLevel = 6;
								continueMenuItems[1] = "*CONTINUE";
								// make the level 0 & difficulty
								level = 0;
								// save progress
								saveProgress(true);
								break;
							}
							if (newGameConfirm) {
								continueMenuItems[1] = "*CONTINUE";
								state = 3; // game one
								newGameConfirm = false;
								break;
							}
							if (resumeAvailable) {
								// Leaving a paused game for the main menu makes CONTINUE
								// available.
								continueMenuItems[1] = " CONTINUE";
								resumeAvailable = false;
								currentMenu = mainMenuItems;
								menuLevel = 0;
								break;
							}
							// exit
							running = false;
							// SOUNDLOOP
							try {
								sounds[3].stop();
								sounds[0].stop();
							}
							catch (MediaException mex) {
								mex.printStackTrace();
							}
							midlet.destroyApp(true);
							midlet.notifyDestroyed();
							break;
						default:
							break;
					}
					break;
				}
			}
			// The volume, vibration and difficulty menus keep the cursor set above on the current
			// option, while all other menus start at the top.
			if ((menuLevel != 6) && (menuLevel != 4) && (menuLevel != 5)) {
				menuCursor = 0;
			}
		}
		// moving the selection, skipping disabled items marked with '*'
		do {
			// Steps by pendingKey (-1 or 1) with wrap-around and keeps stepping past items that
			// start with '*'.
			menuCursor = menuCursor + pendingKey;
			if (menuCursor == -1) { // from top to bottom
				menuCursor = currentMenu.length - 1;
			}
			else if (menuCursor == currentMenu.length) { // from bottom to
				// top
				menuCursor = 0;
			}
		}
		while (currentMenu[menuCursor].charAt(0) == '*');
		// drawing menu
		for (int i = 0; i < currentMenu.length; i++) {
			// Each item is centred at 15 pixels per glyph, with rows 20 pixels apart, so " START"
			// gets x = 88 - 45 - 7 = 36.
			drawText(currentMenu[i], (screenWidth / 2)
							- ((currentMenu[i].length() * 15) / 2) - 7
					, boardY + ((i * 40) / 2) + 30 + 10
					, i == menuCursor, currentMenu[i].charAt(0) == '*');
		}
		pendingKey = 0;
		// setting cursor positions keep the current position of cursor
		int x = cursorSprite.getX() - 12;
		// taking position of current menu to selected menu
		int targetX = (screenWidth / 2) - ((currentMenu[menuCursor].length() * 15) / 2) - 7 + 3;
		if (x < targetX) {
			// The cursor eases toward its target by a third of the distance plus one pixel per
			// frame and never overshoots; from 10 toward 40 it moves to 21.
			x = (x + ((targetX - x) / 3) + 1);
		}
		else if (x > targetX) {
			x = (x - ((x - targetX) / 3) - 1);
		}
		int y = cursorSprite.getY();
		int targetY = boardY + ((menuCursor * 40) / 2) + 30 - 3 - 1;
		if (y < targetY) {
			y = (y + ((targetY - y) / 3) + 1);
		}
		else if (y > targetY) {
			y = (y - ((y - targetY) / 3) - 1);
		}
		cursorSprite.setPosition(x, y);
		cursorSprite.paint(gfx);
		// paint the cursor
		int shadowX = cursorShadow.getX();
		// The mirrored shadow tracks the right end of the item while the cursor tracks the left
		// end.
		int shadowTargetX = (screenWidth / 2) + ((currentMenu[menuCursor].length() * 15) / 2) - 7 - 7;
		if (shadowX < shadowTargetX) {
			shadowX = (shadowX + ((shadowTargetX - shadowX) / 3) + 1);
		}
		else if (shadowX > shadowTargetX) {
			shadowX = (shadowX - ((shadowX - shadowTargetX) / 3) - 1);
		}
		int shadowY = cursorShadow.getY();
		if (shadowY < targetY) {
			shadowY = (shadowY + ((targetY - shadowY) / 3) + 1);
		}
		else if (shadowY > targetY) {
			shadowY = (shadowY - ((shadowY - targetY) / 3) - 1);
		}
		cursorShadow.setPosition(shadowX, shadowY);
		cursorShadow.paint(gfx);

	}

	//显示文字
	public final void drawText(String str, int x, int y, boolean selected, boolean disabled) {
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			// 字母
			if (c >= 'A' && c <= '\\') {
				if (selected) { // writing selected menu
					fontSprite.setFrame(38);
				}
				else {
					if (disabled) { // writing disabled item
						fontSprite.setFrame(36);
					}
					else {
						fontSprite.setFrame(37);
					}
				}
				gfx.setClip(x + (i * 15), y, 15, 15);
				fontSprite.setPosition(x + (i * 15), y);
				fontSprite.paint(gfx);
				// Letter frames start at 'A', and digits use c - 22, so '0' is frame 26.
				fontSprite.setFrame(c - 'A');
				fontSprite.paint(gfx);
				// 判断数字
			}
			else if (c >= '0' && c <= ';') {
				if (selected) { // writting selected menu
					fontSprite.setFrame(38);
				}
				else {
					if (disabled) { // writing disabled item
						fontSprite.setFrame(37);
					}
					else {
						fontSprite.setFrame(36);
					}
				}
				gfx.setClip(x + (i * 15), y, 15, 15);
				fontSprite.setPosition(x + (i * 15), y);
				fontSprite.paint(gfx);
				fontSprite.setFrame(c - 22); 
				fontSprite.paint(gfx);
			}
			// 如果是:
			if (c == ':') {
				if (selected) {
					fontSprite.setFrame(38);
				}
				else {
					if (disabled) {
						fontSprite.setFrame(36);
					}
					else {
						fontSprite.setFrame(37);
					}
				}
				gfx.setClip(x + (i * 15), y, 15, 15);
				fontSprite.setPosition(x + (i * 15), y);
				fontSprite.paint(gfx);
				fontSprite.setFrame(41);
				fontSprite.paint(gfx);
			}
			else {
				// this is for score
				if ((c == ' ') && (state == 16)) {
					// In state 16 a space repaints the background under it, which wipes whatever
					// was drawn in that cell before.
					gfx.setClip(x + (i * 15), y, 15, 15);
					background.paint(gfx);
				}
			}
		}
		gfx.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Called when the canvas is hidden, for example by an incoming call. Saves the progress, stops the sounds and
	 * switches to the pause menu.
	 */
	protected final void hideNotify() {
		// Progress is saved before the sounds stop and the state changes, while it still holds the
		// running level.
		if (state >= 13) { // means we are in PLAY STATE
			saveProgress(true);
		}
		// stopping sounds
		try {
			sounds[3].stop();
			sounds[0].stop();
		}
		catch (MediaException ex1) {
			ex1.printStackTrace();
		}//end of catch
		// States 10 and above are paused: the state is kept in savedState, and pauseStart marks
		// when the clock stopped.
		if (state >= 10) { // from play state
			menuCursor = 0;
			resumeAvailable = true;
			savedState = state;
			currentMenu = pauseMenuItems;
			menuLevel = 1;
			state = 1;
			pauseStart = System.currentTimeMillis();
		}
	}

	/**
	 * Called when this Canvas is about to become visible.
	 */
	protected final void showNotify() {
	}

	/**
	 * Saves the options and, if withLevel is true, the level, lines, score and remaining time into the progress store
	 */
	public final void saveProgress(boolean withLevel) {
		// SAVE LEVEL & SCORE \\
		if (withLevel) {
			int remainingTime;
			remainingTime = (int) (endTime - (System.currentTimeMillis() / 1000));
			// 到时间了并且等级不为0的时候
			if ((remainingTime < 0) && (level != 0)) {
				// When the clock has already run out, the stored time is rebuilt from the level:
				// (level + 1) * 30 plus a quarter of levelTime per difficulty step. For example,
				// level 3 with levelTime 120 gives 120 + 30 = 150 on easy, 120 on normal and 90 on
				// hard.
				remainingTime = ((level + 1) * 30) + ((levelTime / 4) * difficulty);
			}
			// 因为一个字节有8位，最多是255.
			saveData[0] = (byte) level;
			saveData[1] = (byte) (level >>> 8);
			saveData[2] = (byte) linesMade;
			saveData[3] = (byte) (linesMade >>> 8);
			saveData[4] = (byte) score;
			saveData[5] = (byte) (score >>> 8);
			saveData[6] = (byte) (score >>> 16);
			saveData[7] = (byte) remainingTime;
			saveData[8] = (byte) (remainingTime >>> 8);
			saveData[9] = (byte) (remainingTime >>> 16);
		}
		// save the Sounds & Vibrator options as well;
		// bits 0-1 volume, bit 2 vibration, bits 3-4 difficulty, bit 5 levelDone
		saveData[10] = 0;
		// A volume of 0, 33, 66 or 100 becomes step 0 to 3 by integer division, since 100 / 33 is
		// 3.
		saveData[10] = (byte) (volume / 33); // 0 (off) to 3 (max)
		if (vibrationOn) {
			saveData[10] = (byte) (saveData[10] | 4);
		}
		if (difficulty == 1) {
			saveData[10] = (byte) (saveData[10] | 8);
		}
		else if (difficulty == -1) {
			saveData[10] = (byte) (saveData[10] | 16);
		}
		if (levelDone) {
			saveData[10] = (byte) (saveData[10] | 32);
		}
		try {
			// opening if already an store exist then dont override it
			store = RecordStore.openRecordStore("scarabsDB", true);
			// setting data in store
			if (store.getNumRecords() > 0) {
				// The progress is always record 1, and the first addRecord on an empty store
				// creates that ID.
				store.setRecord(1, saveData, 0, 11);
			}
			else {
				store.addRecord(saveData, 0, 11);
			}
			// closing store
			store.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
	}

	/**
	 * Reads the five high score records; returns the names and fills scoresArray with the scores
	 */
	public final String[] loadScores(int[] scoresArray) {
		byte[] data = null;
		String[] namesArray = new String[5];
		try {
			store = RecordStore.openRecordStore("SscoresDB", true);
			data = store.getRecord(1);
			// name in bytes 0-5, score in bytes 6-8
			namesArray[0] = new String(data, 0, 6);
			// The score is three bytes, low byte first, each masked so a negative byte adds no
			// sign bits; bytes 0x10, 0x27, 0x00 give 10000.
			scoresArray[0] = (data[6] & 0x000000FF) | (data[7] << 8 & 0x0000FF00) | (data[8] << 16 & 0x00FF0000);
			data = store.getRecord(2);
			namesArray[1] = new String(data, 0, 6);
			scoresArray[1] = (data[6] & 0x000000FF) | (data[7] << 8 & 0x0000FF00) | (data[8] << 16 & 0x00FF0000);
			data = store.getRecord(3);
			namesArray[2] = new String(data, 0, 6);
			scoresArray[2] = (data[6] & 0x000000FF) | (data[7] << 8 & 0x0000FF00) | (data[8] << 16 & 0x00FF0000);
			data = store.getRecord(4);
			namesArray[3] = new String(data, 0, 6);
			scoresArray[3] = (data[6] & 0x000000FF) | (data[7] << 8 & 0x0000FF00) | (data[8] << 16 & 0x00FF0000);
			data = store.getRecord(5);
			namesArray[4] = new String(data, 0, 6);
			scoresArray[4] = (data[6] & 0x000000FF) | (data[7] << 8 & 0x0000FF00) | (data[8] << 16 & 0x00FF0000);
			store.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("cant open scores recordStore " + e);
			// Any failure here, including a missing record, disables the HIGHSCORES item, and
			// names not yet read stay null.
			mainMenuItems[2] = "*HIGHSCORES"; // disable HIGHSCORES
		}
		return namesArray;
	}

	/**
	 * Inserts the current score with the entered name into the high score table if it is high enough
	 */
	public final void saveHighScore() {
		// Scores of zero or less are never entered.
		if (score <= 0) {
			return;
		}
		int place = -1;
		int[] scoreArray = new int[5];
		byte[][] records = new byte[14][5];
		try {
			store = RecordStore.openRecordStore("SscoresDB", true);
			records[0] = store.getRecord(1);
			scoreArray[0] = (records[0][6] & 0x000000FF) | (records[0][7] << 8 & 0x0000FF00) | (
							records[0][8] << 16 & 0x00FF0000);
			records[1] = store.getRecord(2);
			scoreArray[1] = (records[1][6] & 0x000000FF) | (records[1][7] << 8 & 0x0000FF00) | (
							records[1][8] << 16 & 0x00FF0000);
			records[2] = store.getRecord(3);
			scoreArray[2] = (records[2][6] & 0x000000FF) | (records[2][7] << 8 & 0x0000FF00) | (
							records[2][8] << 16 & 0x00FF0000);
			records[3] = store.getRecord(4);
			scoreArray[3] = (records[3][6] & 0x000000FF) | (records[3][7] << 8 & 0x0000FF00) | (
							records[3][8] << 16 & 0x00FF0000);
			records[4] = store.getRecord(5);
			scoreArray[4] = (records[4][6] & 0x000000FF) | (records[4][7] << 8 & 0x0000FF00) | (
							records[4][8] << 16 & 0x00FF0000);
			// Scanning from the bottom up leaves place at the highest rank the score beats. With
			// stored scores 900, 500, 300, 0, 0, a score of 400 gets place 2.
			for (int i = 4; i >= 0; i--) {
				if (score > scoreArray[i]) {
					place = i;
				}
			}
			if (place != -1) {
				// Each record from place onward moves one rank lower and the fifth one is dropped.
				// Copying from the bottom up moves every record before it can be overwritten.
				for (int i = 4; i > (place - 1) && i > 0; i--) {
					System.arraycopy(records[i - 1], 0, records[i], 0, 14);
				}
				// Each name char is cast to a byte, so only its low 8 bits are kept.
				records[place][0] = (byte) nameChars[0]; // name stored
				records[place][1] = (byte) nameChars[1]; // name stored
				records[place][2] = (byte) nameChars[2]; // name stored
				records[place][3] = (byte) nameChars[3]; // name stored
				records[place][4] = (byte) nameChars[4]; // name stored
				records[place][5] = (byte) nameChars[5]; // name stored
				records[place][6] = (byte) score; // score stored
				records[place][7] = (byte) (score >>> 8);
				records[place][8] = (byte) (score >>> 16);
				// Only the ranks from place onward changed, so only those records are written
				// back.
				for (int i = place; i < 5; i++) {
					store.setRecord((i + 1), records[i], 0, 14);
				}
				// enable scores
				mainMenuItems[2] = " HIGHSCORES";
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("cant open scores recordStore for updation" + e);
			// disable scores
			mainMenuItems[2] = "*HIGHSCORES";
			return;
		}
	}

	/** Handles the pause soft key and the navigation keys of the menus and the board */
	public final void keyPressed(int keyCode) {
		// Key -7 pauses only during play, in the same way hideNotify does.
		if ((keyCode == -7) && (state >= 10)) {
			try {
				sounds[3].stop();
				sounds[0].stop();
			}
			catch (MediaException ex1) {
				ex1.printStackTrace();
			}//end of catch
			if (state >= 13) { // means we are in PLAY STATE
				saveProgress(true);
			}
			currentMenu = pauseMenuItems;
			menuLevel = 1;
			menuCursor = 0;
			savedState = state;
			state = 1;
			pauseStart = System.currentTimeMillis();
			resumeAvailable = true;
			return;
		}
		if (state == 1) { // for menus
			// Menus take up and down, as game keys or as keypad 2 and 8, as a step of -1 or 1,
			// while -5 and keypad 5 act as fire.
			if ((keyCode == -1) || (keyCode == '2')) {
				pendingKey = -1;
				return;
			}
			else if ((keyCode == -2) || (keyCode == '8')) {
				pendingKey = 1;
				return;
			}
			else if ((keyCode == -5) || (keyCode == '5')) {
				pendingKey = -5;
				return;
			}
		}
		else if ((state == 7) || (state == 2)) { // for help & highscores
			// Help and high scores page with left and right.
			if ((keyCode == -3) || (keyCode == '4')) {
				pendingKey = -1;
				return;
			}
			else if ((keyCode == -4) || (keyCode == '6')) {
				pendingKey = 1;
				return;
			}
			else if ((keyCode == -5) || (keyCode == '5')) {
				pendingKey = -5;
				return;
			}
		}
		else if (state == 16) {
			// pendingKey will have the game key states
			pendingKey = getKeyStates();
		}
	}

	/**
	 * Handles name entry for the high score table with multi-tap key input
	 */
	public final void keyReleased(int keyCode) {
		// 因为高分窗口才是true
		if (enteringName) {
			if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
				// A press of the same key inside the two second window replaces the last character
				// instead of adding one. For that reason nameIndex steps back here, and every
				// branch below advances it again.
				if (lastKey == keyCode && lastKeyTime > System.currentTimeMillis() && nameIndex > 0) {
					nameIndex--;
					keyRepeatCount++;
					lastKeyTime = System.currentTimeMillis() + keyRepeatWindow;
					lastKey = keyCode;
					switch (keyCode) {
						case KEY_NUM1:// number 1: the dash and 1 in turn
							// Key 1 alternates on each repeat: even counts give '-' and odd counts
							// give '1'.
							nameChars[nameIndex] = (keyRepeatCount % 2 == 0) ? '-' : (char) keyCode;
							nameIndex++;
							return;
						case KEY_NUM7:// number 7
						{
							// Key 7 holds four letters, so here the digit comes at repeat 4
							// instead of 3.
							if (keyRepeatCount < 4) {
								// Multi-tap letters come from the digit code. KEY_NUM2 is '2'
								// (50), so keyCode + 15 + 2 * (keyCode - 50) gives 'A' for 2, 'D'
								// for 3 and 'P' for 7, and adding keyRepeatCount steps through
								// that key's letters.
								nameChars[nameIndex] = (char) (keyCode + 15 + (2 * (keyCode - 50)) + keyRepeatCount);
								nameIndex++;
							}
							else if (keyRepeatCount == 4) {
								nameChars[nameIndex] = (char) keyCode;
								nameIndex++;
							}
							else {
								keyRepeatCount = 0;
								nameChars[nameIndex] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
								nameIndex++;
							}
							return;
						}
						case KEY_NUM8: {
							// TUV Number 8
							if (keyRepeatCount < 3) {
								nameChars[nameIndex] = (char) ('T' + keyRepeatCount);
								nameIndex++;
							}
							else if (keyRepeatCount == 3) {
								nameChars[nameIndex] = (char) keyCode;
								nameIndex++;
							}
							else {
								keyRepeatCount = 0;
								nameChars[nameIndex] = 'T';
								nameIndex++;
							}
							return;
						}
						case KEY_NUM9: {
							if (keyRepeatCount < 4) {
								nameChars[nameIndex] = (char) ('W' + keyRepeatCount);
								nameIndex++;
							}
							else if (keyRepeatCount == 4) {
								nameChars[nameIndex] = (char) keyCode;
								nameIndex++;
							}
							else {
								keyRepeatCount = 0;
								nameChars[nameIndex] = 'W';
								nameIndex++;
							}
							return;
						}
						default: {
							// Keys 2 to 6 carry three letters. Repeats 0 to 2 give the letters,
							// repeat 3 gives the digit, and the next press resets the count and
							// wraps back to the first letter, so key 2 gives A, B, C, 2, A.
							if (keyRepeatCount < 3) {
								// this code will take care of the pressed key, it is bcoz of special arrangement of
								// characters here
								nameChars[nameIndex] = (char) (keyCode + 15 + (2 * (keyCode - 50)) + keyRepeatCount);
								nameIndex++;
							}
							else if (keyRepeatCount == 3) {
								nameChars[nameIndex] = (char) keyCode;
								nameIndex++;
							}
							else {
								keyRepeatCount = 0;
								nameChars[nameIndex] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
								nameIndex++;
							}
							return;
						}
					}
				}
				// A fresh key press adds a character only while fewer than maxNameLength (6) are
				// entered, which matches the six name bytes of a score record.
				if (nameIndex < maxNameLength) {
					keyRepeatCount = 0;
					lastKeyTime = System.currentTimeMillis() + keyRepeatWindow;
					lastKey = keyCode;
					switch (keyCode) {
						case KEY_NUM1:// number 1
							nameChars[nameIndex] = '-';
							nameIndex++;
							return;
						case KEY_NUM7:// number 7
							// PQRS Number 7
							nameChars[nameIndex] = 'P';
							nameIndex++;
							return;
						case KEY_NUM8:// number 8
							// TUV Number 8
							nameChars[nameIndex] = 'T';
							nameIndex++;
							return;
						case KEY_NUM9:// number 9
							// WXYZ Number 9
							nameChars[nameIndex] = 'W';
							nameIndex++;
							return;
						default:
							nameChars[nameIndex] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
							nameIndex++;
							return;
					}
				}
			}
			else {
				if ((keyCode == -8 || keyCode == -6) && nameIndex > 0) {
					nameIndex--;
					nameChars[nameIndex] = ' ';
					lastKeyTime = System.currentTimeMillis();
				}
				else if ((keyCode == -4)) {
					// Setting lastKeyTime to now closes the repeat window, so the next digit press
					// starts a new character even if it is the same key.
					lastKeyTime = System.currentTimeMillis();
				}
				else if ((keyCode == -5 || keyCode == -7) && nameIndex >= 1) {
					enteringName = false;
					return;
				}
				return;
			}
		}
	}// end of keyReleased

	/** Loads the sound players once, then applies the volume or stops all sounds if the volume is zero */
	public final void initSounds() {
		// Players are created only once, and later calls only change the volume.
		if (sounds == null) {
			// init SoundPlayer;
			String[] soundFiles = {
				"/tts.mid" // looped
				, "/scr.mid" // played on a win
				, "/err.mid" // played on a blocked move
				, "/wrn.mid"
			};
			String soundFileExt = "mid";
			sounds = new Player[6];
			for (int i = 0; i < sounds.length; i++) {
				try {
					InputStream is = getClass().getResourceAsStream(soundFiles[i]);
					if (soundFiles[i].endsWith(soundFileExt)) {
						sounds[i] = Manager.createPlayer(is, "audio/midi");
					}
					else {
						sounds[i] = Manager.createPlayer(is, "audio/X-wav");
					}
					sounds[i].realize();
				}
				catch (Exception ex) {
					System.out.println(" " + ex.getMessage());
				}
			}
			// 循环
			sounds[0].setLoopCount(-1);
		}//end of if
		//控制声音加大或者减少
		if (volume > 0) {
			VolumeControl vc;
			vc = (VolumeControl) sounds[0].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) sounds[0].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) sounds[1].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) sounds[2].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) sounds[3].getControl("VolumeControl");
			vc.setLevel(volume);
		}//end of if
		else {
			// At volume 0 every player is stopped.
			try {
				sounds[0].stop();
				sounds[1].stop();
				sounds[2].stop();
				sounds[3].stop();
			}
			catch (MediaException ex1) {
				ex1.printStackTrace();
			}//end of catch
		}
	}

	/** Game loop graphics */
	public final Graphics getLoopGraphics() {
		return gfx;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final int getBoardX() {
		return boardX;
	}

	public final int getBoardY() {
		return boardY;
	}

	public final Sprite getBackground() {
		return background;
	}

	public final Sprite getCursorSprite() {
		return cursorSprite;
	}

	public final Sprite getCursorShadow() {
		return cursorShadow;
	}

	public final Sprite getTitleSprite() {
		return titleSprite;
	}

	public final Sprite getMessageSprite() {
		return messageSprite;
	}

	public final Font getSmallFont() {
		return smallFont;
	}

	public final Font getBoldFont() {
		return boldFont;
	}

	public final Font getLargeFont() {
		return largeFont;
	}

	public final TiledLayer getBoard() {
		return board;
	}

	/** Random screen positions for every board cell */
	public final int[][][] getCellPositions() {
		return cellPositions;
	}

	public final Random getRng() {
		return rng;
	}

	public final Player[] getSounds() {
		return sounds;
	}

	public final FarmCity208 getMidlet() {
		return midlet;
	}

	/** Progress and settings buffer */
	public final byte[] getSaveData() {
		return saveData;
	}

	/** Points of each animal */
	public final int[] getAnimalPoints() {
		return animalPoints;
	}

	public final String[] getMainMenuItems() {
		return mainMenuItems;
	}

	public final String[] getContinueMenuItems() {
		return continueMenuItems;
	}

	public final int getState() {
		return state;
	}

	public final boolean isRunning() {
		return running;
	}

	public final int getPendingKey() {
		return pendingKey;
	}

	public final boolean isResumeAvailable() {
		return resumeAvailable;
	}

	public final boolean isNewGameConfirm() {
		return newGameConfirm;
	}

	public final boolean isDifficultyConfirm() {
		return difficultyConfirm;
	}

	public final int getLevel() {
		return level;
	}

	public final int getScore() {
		return score;
	}

	/** Lines made in this level */
	public final int getLinesMade() {
		return linesMade;
	}

	/** Seconds of the level clock */
	public final int getLevelTime() {
		return levelTime;
	}

	/** End of the level clock, in seconds */
	public final int getEndTime() {
		return endTime;
	}

	public final int getDifficulty() {
		return difficulty;
	}

	public final int getDieSides() {
		return dieSides;
	}

	public final int getVolume() {
		return volume;
	}

	public final boolean isVibrationOn() {
		return vibrationOn;
	}

	public final boolean isLevelDone() {
		return levelDone;
	}

	public final int getCursorCol() {
		return cursorCol;
	}

	public final int getCursorRow() {
		return cursorRow;
	}

	/** Column of the empty cell */
	public final int getEmptyCol() {
		return emptyCol;
	}

	/** Row of the empty cell */
	public final int getEmptyRow() {
		return emptyRow;
	}

	public final int getWinLine() {
		return winLine;
	}

	public final boolean isWinHorizontal() {
		return winHorizontal;
	}

	public final int getWinningCell() {
		return winningCell;
	}

	public final int[] getMovedCells() {
		return movedCells;
	}

	public final int[][] getSavedCells() {
		return savedCells;
	}

	public final char[] getNameChars() {
		return nameChars;
	}

	public final int getNameIndex() {
		return nameIndex;
	}

	public final boolean isEnteringName() {
		return enteringName;
	}

	/** Animation counter, advanced in steps of 5 */
	public final int getAnimStep() {
		return animStep;
	}

	public final void setState(int value) {
		state = value;
	}

	public final void setCurrentMenu(String[] value) {
		currentMenu = value;
	}

	public final void setPendingKey(int value) {
		pendingKey = value;
	}

	public final void setResumeAvailable(boolean value) {
		resumeAvailable = value;
	}

	public final void setLevel(int value) {
		level = value;
	}

	public final void setScore(int value) {
		score = value;
	}

	/** Sets the lines made in this level */
	public final void setLinesMade(int value) {
		linesMade = value;
	}

	public final void setLevelTime(int value) {
		levelTime = value;
	}

	public final void setEndTime(int value) {
		endTime = value;
	}

	public final void setDieSides(int value) {
		dieSides = value;
	}

	public final void setLevelDone(boolean value) {
		levelDone = value;
	}

	public final void setEnteringName(boolean value) {
		enteringName = value;
	}

	/** Sets the animation counter */
	public final void setAnimStep(int value) {
		animStep = value;
	}

	/** Advances the animation counter */
	public final void addAnimStep(int value) {
		animStep += value;
	}

	public final void addScore(int value) {
		score += value;
	}

	/** Adds the difficulty's share of the level's time to the level clock */
	public final void addLevelTime(int value) {
		levelTime += value;
	}

	/** One more line made in this level */
	public final void incrementLinesMade() {
		linesMade++;
	}
}//end of Scarab's Canvas
