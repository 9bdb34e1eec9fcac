/*
 * Drives every screen of the puzzle game from a periodic timer: each run() call draws one frame
 * for the state the canvas reports, advances that state's animation, picks the next state, then
 * flushes the canvas's off-screen buffer. The task keeps only per-screen counters, a few images
 * and two sprites; the board, other sprites, sounds, scores and save data live on the canvas and
 * are reached through its accessors. Most motion uses one easing rule, moving a coordinate a fifth
 * of the remaining distance plus one pixel per tick so it lands exactly on its target, and many
 * steps wait for that exact landing before accepting fire. Transitions made here include title 0
 * to menu 1, new game 3 into level intro 9, intro to board reveal 11, slide 13 and refill 15 to
 * line clear 14, line clear to refill 15 or level end 12, level end to bonus 8 and back to intro
 * 9, time-out in play 16 to game over 10, and game over to name entry 5 or the score list 2.
 */
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
 * Timer task that runs one frame of the game on every tick. The canvas state
 * selects what is animated and drawn; at the end the buffer is flushed.
 */
final class GameLoopTask extends TimerTask {
    /**
     * Names that pair with highScores by index, loaded from the canvas on the first tick of the
     * highscore list. Null means they must be loaded again, so each transition into state 2 made
     * here first sets it to null, and leaving the list clears it too.
     */
    private String[] highScoreNames;
    /**
     * Five score slots passed to canvas.loadScores to be filled. The constructor reads them only
     * to see whether any score exists, the list draws only positive slots, and game over uses slot
     * 4 as the score that must be beaten to enter a name.
     */
    private int[] highScores;

    /**
     * Two sprites cut from the same 150x60 sheet, created on the first time-out in play and then
     * reused. Game over reads their positions without a null check, so that state depends on play
     * having created them before switching to it.
     */
    private Sprite gameOverSpriteOne;
    private Sprite gameOverSpriteTwo;

    /**
     * Holds the intro logo until title tick 51, when it is replaced by the title banner that the
     * menu draws at the top of the screen.
     */
    private Image titleImage;
    /**
     * Drawn full screen, anchored top-left, on title ticks 20 to 50.
     */
    private Image splashImage;
    /**
     * Holds the intro tile during the title and is set to null at tick 51. The menu's confirm
     * prompt then reuses this field, loading its own image on the first tick that finds it null.
     */
    private Image tileImage;

    /**
     * General tick counter shared by several states: the intro timeline, the level intro's setup
     * flag, the reveal and clear timelines of the board, the line animation in state 14 and the
     * counted-up time bonus shown in state 8. Each state that uses it resets it on entry or exit.
     */
    private int stepCounter;
    /**
     * Second shared counter: the number of tile overdraws in the intro, the current help page in
     * state 7, the bonus added per tick in state 8, the countdown of the second line-clear phase
     * in state 14, and a scratch copy of a cell value during the board reveal.
     */
    private int pageIndex;
    /**
     * Bonus computed when the last line of a level is cleared; state 8 counts stepCounter up to
     * this value before it accepts fire.
     */
    private int timeBonus;
    /**
     * Position in the scripted demo on help page 4. Values 0 to 20 index the cursor target tables,
     * and the switch over it changes the demo board cells at certain steps.
     */
    private int tutorialStep;

    /* owning game canvas */
    private final ScarabCanvas canvas;

    /**
     * Takes the canvas whose graphics, sprites, sounds and state every tick uses; loads the intro
     * images and reads stored scores so the main menu label can reflect whether any scores exist.
     */
    public GameLoopTask(final ScarabCanvas canvas) {
        this.canvas = canvas;

        highScoreNames = null;
        highScores = new int[5];
        gameOverSpriteOne = null;
        gameOverSpriteTwo = null;

        titleImage = null;
        splashImage = null;
        tileImage = null;

        // The intro branch runs while the incremented counter is below 20, so starting at -40
        // gives it the values -39 to 19, that is 59 ticks of logo and tiles before the splash
        // appears.
        stepCounter = -40;
        // The intro draws the same tile column pageIndex times per tick and lowers the count by
        // one each tick; after 20 ticks the count is zero or less and the loop draws nothing for
        // the rest of that phase.
        pageIndex = 20;

        /* load the intro images */
        try {
            // The three loads run in order inside one try, so a failure leaves the failing image
            // and every one after it null; the error is only printed and the constructor goes on.
            titleImage = Image.createImage("/lg.png");
            splashImage = Image.createImage("/splash.png");
            tileImage = Image.createImage("/b.png");
        } catch (final IOException e) {
            e.printStackTrace();
        }

        /* initial highscore data; mark the menu entry when there are none */
        canvas.loadScores(highScores);
        // All five slots at zero or below count as no scores, and the third main menu label is
        // replaced by the asterisk-prefixed text; with at least one positive slot the label is
        // left as the canvas set it.
        if (highScores[0] <= 0 && highScores[1] <= 0 && highScores[2] <= 0 && highScores[3] <= 0 && highScores[4] <= 0) {
            canvas.getMainMenuItems()[2] = "*HIGHSCORES";
        }
    }

    /*
     * main game loop iterates over the canvas states. At the bottom it flushes
     * the buffer onto the screen.
     */
    public final void run() {
        // A hidden canvas skips the whole frame without cancelling the task, so drawing resumes on
        // the first tick after the canvas is shown again.
        if (!this.canvas.isShown()) {
            return;
        }

        // When the canvas no longer reports running, the else branch cancels this timer task and
        // it is not called again; restarting the loop needs a new task scheduled on a timer.
        if (this.canvas.isRunning()) {
            switch (canvas.getState()) {
                case 0: { // title
                    // Title timeline: ticks up to 19 draw the logo and tiles, 20 to 50 the splash,
                    // tick 51 swaps images and moves the shadow sprite to the bottom, and later
                    // ticks ease that sprite's y toward 30 until the menu takes over.
                    stepCounter++;
                    if (stepCounter < 20) {
                        // The logo is centred horizontally and its top sits at one third of the
                        // screen height.
                        canvas.getLoopGraphics().drawImage(titleImage, canvas.getScreenWidth() / 2, canvas.getScreenHeight() / 3,
                                Graphics.HCENTER | Graphics.TOP);

                        // All k passes draw the same eight tiles at the same spots, 20 px apart
                        // from y 30, so the only change between ticks is how many times they are
                        // drawn over each other.
                        for (int k = pageIndex; k > 0; k--) {
                            for (int j = 0; j < 8; j++) {
                                canvas.getLoopGraphics().drawImage(tileImage, canvas.getScreenWidth() / 2, 30 + (j * 20), Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        pageIndex--;
                    } else if (stepCounter >= 20 && stepCounter <= 50) {
                        // Anchor 0 is treated as top-left, so the splash covers the screen from
                        // the origin; six tiles are then drawn over it in the same column as
                        // before.
                        canvas.getLoopGraphics().drawImage(splashImage, 0, 0, 0);
                        for (int j = 0; j < 6; j++) {
                            canvas.getLoopGraphics().drawImage(tileImage, canvas.getScreenWidth() / 2, 30 + (j * 20), Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (stepCounter == 51) {
                        // Clearing the field here lets the menu's confirm branch see that its own
                        // image has not been loaded yet.
                        tileImage = null;
                        /* load the title image */
                        try {
                            // On failure the old logo stays in the field and the menu draws that
                            // instead of the banner.
                            titleImage = Image.createImage("/tl.png");
                        } catch (final IOException e) {
                            System.out.println("cant create titleImage " + e);
                            e.printStackTrace();
                        }
                        // In this state the shadow sprite is never painted; its y serves only as
                        // the position of the eased title animation, starting at the screen
                        // height.
                        canvas.getCursorShadow().setPosition(0, canvas.getScreenHeight());
                    } else {
                        /* final animated title smoothing */
                        int titleY = canvas.getCursorShadow().getY();
                        // Easing with divisor 20: from y 160 the step is 130/20 + 1 = 7, giving
                        // 153. The step never exceeds the remaining distance, so the value lands
                        // on 30 exactly instead of passing it.
                        if (titleY < 30) {
                            titleY += ((30 - titleY) / 20) + 1;
                        } else if (titleY > 30) {
                            titleY -= ((titleY - 30) / 20) + 1;
                        }

                        // The background is repainted every tick so the previous frame does not
                        // remain under the banner.
                        canvas.getBackground().paint(canvas.getLoopGraphics());

                        canvas.getCursorShadow().setPosition(0, titleY);
                        canvas.getLoopGraphics().drawImage(titleImage, canvas.getScreenWidth() / 2, 15, Graphics.HCENTER | Graphics.TOP);

                        // Only an exact landing on 30 ends the intro: both counters reset, the
                        // main menu is installed at level 0, and the pending key is cleared so a
                        // press made during the intro does not carry into the menu.
                        if (titleY == 30) {
                            stepCounter = 0;
                            pageIndex = 0;

                            canvas.setCurrentMenu(canvas.getMainMenuItems());
                            canvas.menuLevel = 0;
                            canvas.setState(1);
                            canvas.setPendingKey(0);
                        }
                    }
                }
                break;
                case 1: { // menu
                    // Resetting the page here on every menu tick means the help pages always open
                    // at page 0.
                    pageIndex = 0;
                    // The clip must be widened again because states 13, 14 and 15 leave it
                    // narrowed to a single cell or to the board area.
                    canvas.getLoopGraphics().setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());

                    // draw complete background image first
                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    // draw the title picture
                    if (!canvas.isResumeAvailable() && canvas.menuLevel != 7) {
                        canvas.getLoopGraphics().drawImage(titleImage, canvas.getScreenWidth() / 2, -5, Graphics.HCENTER | Graphics.TOP);
                    }

                    // Menu level 7 eases the message sprite toward (23, 50) with divisor 5 on both
                    // axes and shows its frame 1; while a new-game or difficulty confirmation is
                    // pending, an extra image is drawn above it.
                    if (canvas.menuLevel == 7) {
                        int animX = canvas.getMessageSprite().getX();
                        if (animX < 23) {
                            animX += ((23 - animX) / 5) + 1;
                        } else if (animX > 23) {
                            animX -= ((animX - 23) / 5) + 1;
                        }
                        int animY = canvas.getMessageSprite().getY();
                        if (animY < 50) {
                            animY += ((50 - animY) / 5) + 1;
                        } else if (animY > 50) {
                            animY -= ((animY - 50) / 5) + 1;
                        }

                        canvas.getMessageSprite().setPosition(animX, animY);

                        if (canvas.isNewGameConfirm() || canvas.isDifficultyConfirm()) {
                            // Loaded once and kept: the field stays set after this, so later
                            // confirmations reuse it without loading again.
                            if (tileImage == null) {
                                try {
                                    tileImage = Image.createImage("/lose.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            canvas.getLoopGraphics().drawImage(tileImage, canvas.getScreenWidth() / 2, 15, Graphics.HCENTER | Graphics.TOP);
                        }

                        canvas.getMessageSprite().setFrame(1);
                        canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                    } else if (canvas.isResumeAvailable()) {
                        int animY = canvas.getMessageSprite().getY();
                        final int mainY = canvas.getBoardY();
                        if (animY < mainY) {
                            animY += ((mainY - animY) / 5) + 1;
                        } else if (animY > mainY) {
                            animY -= ((animY - mainY) / 5) + 1;
                        }

                        canvas.getMessageSprite().setPosition(27, animY);
                        canvas.getMessageSprite().setFrame(2);
                        canvas.getMessageSprite().paint(canvas.getLoopGraphics());
                    }

                    // Menu navigation is left to the canvas; a state it sets here takes effect on
                    // the next tick, since this switch has already chosen its case.
                    canvas.updateMenu();
                }
                break;
                case 2: { // highscore list
                    /* on the first tick load names and scores */
                    if (highScoreNames == null) {
                        highScoreNames = canvas.loadScores(highScores);

                        canvas.getLoopGraphics().setColor(0x00ffffff);

                        canvas.getTitleSprite().setFrame(1);
                        break;
                    }

                    // Each later tick repaints the background and eases the title sprite toward
                    // (30, 20).
                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    int fadeX = canvas.getTitleSprite().getX();
                    if (fadeX < 30) {
                        fadeX += ((30 - fadeX) / 5) + 1;
                    } else if (fadeX > 30) {
                        fadeX -= ((fadeX - 30) / 5) + 1;
                    }

                    int fadeY = canvas.getTitleSprite().getY();
                    if (fadeY < 20) {
                        fadeY += ((20 - fadeY) / 5) + 1;
                    } else if (fadeY > 20) {
                        fadeY -= ((fadeY - 20) / 5) + 1;
                    }

                    canvas.getTitleSprite().setPosition(fadeX, fadeY);
                    canvas.getTitleSprite().paint(canvas.getLoopGraphics());

                    // Only slots with a positive score are listed, 15 px apart from y 75, with the
                    // name left-aligned at x 22 and the score right-aligned at x 150; empty slots
                    // leave a gap in the list.
                    for (int j = 0; j < 5; j++) {
                        if (highScores[j] > 0) {
                            canvas.getLoopGraphics().setFont(canvas.getSmallFont());
                            canvas.getLoopGraphics().drawString(highScoreNames[j], 22, 75 + (j * 15), Graphics.LEFT | Graphics.TOP);
                            canvas.getLoopGraphics().drawString("" + highScores[j], 150, 75 + (j * 15), Graphics.RIGHT | Graphics.TOP);
                        }
                    }

                    int messageY = canvas.getMessageSprite().getY();
                    // The message sprite slides to 45 px above the bottom edge, at x 22.
                    final int targetY = canvas.getScreenHeight() - 45;

                    if (messageY < targetY) {
                        messageY += ((targetY - messageY) / 5) + 1;
                    } else if (messageY > targetY) {
                        messageY -= ((messageY - targetY) / 5) + 1;
                    }

                    canvas.getMessageSprite().setPosition(22, messageY);
                    canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                    /* if at target position & 'Fire' then clean up and go to main menu */
                    if (messageY == targetY && canvas.getPendingKey() == -5) {
                        canvas.menuCursor = 0;

                        canvas.setResumeAvailable(false);
                        canvas.setCurrentMenu(canvas.getMainMenuItems());
                        canvas.menuLevel = 0;
                        canvas.setState(1);
                        highScoreNames = null;
                        canvas.setPendingKey(0);
                        break;
                    }
                    // Called with its result discarded on every tick that does not leave the list,
                    // as other states also do while they wait for fire.
                    canvas.getKeyStates();
                }
                break;
                // A new game starts at level 0 with three die sides and score 0, then falls into
                // the intro with stepCounter 0 so its setup block raises the level to 1.
                case 3: { // initialise new game
                    canvas.setLevel(0);
                    canvas.setDieSides(3);
                    canvas.setScore(0);
                    stepCounter = 0;
                }
                // falls through
                case 9: { // level intro
                    // Checked on every intro tick, so the first sound restarts whenever volume is
                    // on and that player is not in the started state.
                    if (canvas.getVolume() > 0 && canvas.getSounds()[0].getState() != Player.STARTED) {
                        try {
                            canvas.getSounds()[0].start();
                        } catch (final MediaException ex) {
                            ex.printStackTrace();
                        }
                    }

                    /* initialise starting variables for the next level */
                    if (stepCounter == 0) {
                        canvas.initSounds();

                        canvas.setLevel(canvas.getLevel() + 1);
                        // Time grows with the level: level 1 gives (1 + 1) * 30 = 60 seconds.
                        canvas.setLevelTime((1 + canvas.getLevel()) * 30);

                        // A quarter of the base time is added per difficulty step: at level 1 with
                        // difficulty 2 that is 15 * 2 = 30, for 90 seconds in total.
                        canvas.addLevelTime((canvas.getLevelTime() / 4) * canvas.getDifficulty());

                        canvas.setLinesMade(0);

                        // Raising the counter first makes every later tick take the animation
                        // branch instead of running setup again.
                        stepCounter++;

                        /* and now the board */
                        canvas.generateBoard();

                        // The title sprite starts at the screen centre and the message sprite at
                        // the top so both ease into place on the following ticks.
                        canvas.getTitleSprite().setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight() / 2);
                        canvas.getTitleSprite().setFrame(0);
                        canvas.getMessageSprite().setFrame(0);
                        canvas.getMessageSprite().setPosition(canvas.getScreenWidth() / 2, 0);

                        // Setting 9 explicitly makes a game begun in state 3 continue in the intro
                        // branch on later ticks instead of falling through setup again.
                        canvas.setState(9);
                        canvas.setLevelDone(false);
                        canvas.setPendingKey(0);
                    } else {
                        stepCounter++;

                        /* smooth animation for title */
                        canvas.getBackground().paint(canvas.getLoopGraphics());

                        // Title sprite eases toward (30, 20), the same spot used by the list and
                        // bonus screens.
                        int animX = canvas.getTitleSprite().getX();
                        if (animX < 30) {
                            animX += ((30 - animX) / 5) + 1;
                        } else if (animX > 30) {
                            animX -= ((animX - 30) / 5) + 1;
                        }

                        int animY = canvas.getTitleSprite().getY();
                        if (animY < 20) {
                            animY += ((20 - animY) / 5) + 1;
                        } else if (animY > 20) {
                            animY -= ((animY - 20) / 5) + 1;
                        }

                        canvas.getTitleSprite().setPosition(animX, animY);
                        canvas.getTitleSprite().paint(canvas.getLoopGraphics());

                        /* info about the level */
                        canvas.drawText("LEVEL", 15, 67, false, false);
                        canvas.drawText("NO:", 15, 82, false, false);
                        canvas.drawText("TIME", 15, 105, false, false);
                        canvas.drawText("LIMIT", 15, 120, false, false);

                        canvas.drawText("LINES", 15, 143, false, false);
                        canvas.drawText("TOGO:", 15, 158, false, false);

                        // Levels above 300 draw the values at x 90 instead of 105. Lines to go is
                        // level + 1 minus lines made, so level 1 with no lines shows 2, matching
                        // the completion test in state 14.
                        if (canvas.getLevel() > 300) {
                            canvas.drawText("" + canvas.getLevel(), 90, 68, false, false);
                            canvas.drawText("" + canvas.getLevelTime(), 90, 113, false, false);
                            canvas.drawText("" + (1 + canvas.getLevel() - canvas.getLinesMade()), 90, 158, false, false);
                        } else {
                            canvas.drawText("" + canvas.getLevel(), 105, 68, false, false);
                            canvas.drawText("" + canvas.getLevelTime(), 105, 113, false, false);
                            canvas.drawText("" + (1 + canvas.getLevel() - canvas.getLinesMade()), 105, 158, false, false);
                        }

                        // wait for fire once the message sprite has arrived
                        int messageY = canvas.getMessageSprite().getY();
                        // The message sprite eases to 30 px above the bottom edge at x 22 before
                        // fire is accepted.
                        final int targetY = canvas.getScreenHeight() - 30;
                        if (messageY < targetY) {
                            messageY += ((targetY - messageY) / 5) + 1;
                        } else if (messageY > targetY) {
                            messageY -= ((messageY - targetY) / 5) + 1;
                        }
                        canvas.getMessageSprite().setPosition(22, messageY);
                        canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                        // Fire, read as a bit of getKeyStates, counts only once the sprite has
                        // landed; the intro music stops, the fill colour used by the reveal's cell
                        // rectangles is set, and the reveal starts at tick 0.
                        if (messageY == targetY && (canvas.getKeyStates() & ScarabCanvas.FIRE_PRESSED) != 0) {
                            try {
                                canvas.getSounds()[0].stop();
                            } catch (final MediaException ex) {
                                ex.printStackTrace();
                            }
                            canvas.getLoopGraphics().setColor(0x00fbcb22);
                            canvas.setState(11);
                            stepCounter = 0;
                            canvas.setPendingKey(0);
                        } else {
                            canvas.getKeyStates();
                        }
                    }
                }
                break;
                case 4: { // continue a saved game
                    // Save bytes hold little-endian fields: 0-1 level, 2-3 lines made, 4-6 score,
                    // 7-9 level time, and flags in byte 10. Each byte is masked, so a negative
                    // byte counts 0 to 255: bytes 0x2C and 0x01 give 0x012C, level 300.
                    canvas.setLevel(canvas.getSaveData()[1] << 8 & 0xff00 | canvas.getSaveData()[0] & 0xff);
                    // A saved level of 0, which play writes on time-out, means no game can be
                    // continued, so a new game starts instead.
                    if (canvas.getLevel() == 0) {
                        canvas.setState(3);
                        break;
                    }
                    canvas.setLinesMade(canvas.getSaveData()[3] << 8 & 0xff00 | canvas.getSaveData()[2] & 0xff);

                    canvas.setScore(canvas.getSaveData()[6] << 16 & 0xff0000 | canvas.getSaveData()[5] << 8 & 0xff00 | canvas.getSaveData()[4] & 0xff);

                    canvas.setLevelTime(canvas.getSaveData()[9] << 16 & 0xff0000 | canvas.getSaveData()[8] << 8 & 0xff00 | canvas.getSaveData()[7] & 0xff);

                    // The level counts as done when flag bit 0x20 is set or when lines made
                    // already equal level + 1.
                    canvas.setLevelDone((canvas.getSaveData()[10] & 0x20) == 32 || canvas.getLevel() == canvas.getLinesMade() - 1);

                    stepCounter = 0;
                    // A finished level keeps stepCounter at 0, so the intro's setup tick moves on
                    // to the next level; an unfinished one starts at 1, skips setup and replays
                    // the same level on a newly generated board with the restored time and lines.
                    if (canvas.isLevelDone()) {
                        stepCounter = 0;
                    } else {
                        stepCounter = 1;
                        canvas.generateBoard();
                    }

                    canvas.getTitleSprite().setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight() / 2);
                    canvas.getTitleSprite().setFrame(0);

                    canvas.getMessageSprite().setFrame(0);
                    // The message sprite starts at (5, 0) here, rather than centred as in setup,
                    // and eases to its intro target from there.
                    canvas.getMessageSprite().setPosition(5, 0);
                    canvas.setState(9);

                    // Music starts once here; the intro also restarts it on any tick where it is
                    // not playing and volume is on.
                    if (canvas.getVolume() > 0) {
                        try {
                            canvas.getSounds()[0].start();
                        } catch (final MediaException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
                case 5: { // name entry
                    canvas.getBackground().paint(canvas.getLoopGraphics());
                    canvas.getLoopGraphics().setFont(canvas.getBoldFont());
                    // nextInt() % 30 ranges from -29 to 29, so each channel falls in 11 to 69 and
                    // the prompt colour changes on every tick.
                    canvas.getLoopGraphics().setColor( // flickering text color
                            40 + canvas.getRng().nextInt() % 30, // red
                            40 + canvas.getRng().nextInt() % 30, // green
                            40 + canvas.getRng().nextInt() % 30); // blue

                    // The prompt is drawn at the board's top edge, centred on the screen.
                    canvas.getLoopGraphics().drawString("*** ENTER YOUR NAME ***", canvas.getScreenWidth() / 2, canvas.getBoardY(),
                            Graphics.HCENTER | Graphics.TOP);

                    // The message sprite is shown only after at least one character position has
                    // been used.
                    if (canvas.getNameIndex() > 0)
                        canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                    // Name characters start 45 px left of the centre; the underscore below sits 15
                    // px further right per entered position, so index 2 puts it at centre - 15.
                    canvas.drawText(new String(canvas.getNameChars()), (canvas.getScreenWidth() / 2 - 45), 105, true, false);

                    canvas.getLoopGraphics().drawString("__", (canvas.getScreenWidth() / 2 - 45) + (canvas.getNameIndex() * 15), 122, Graphics.LEFT | Graphics.BOTTOM);

                    /* when the name is finished save it and show the hi-scores */
                    if (!canvas.isEnteringName()) {
                        canvas.saveHighScore();
                        canvas.setEnteringName(false);
                        // Sprites are placed away from their list targets so they ease in when the
                        // list opens.
                        canvas.getTitleSprite().setPosition(30, canvas.getScreenHeight() / 2);
                        canvas.getTitleSprite().setFrame(1);
                        canvas.getMessageSprite().setPosition(5, 0);
                        canvas.getMessageSprite().setFrame(0);

                        highScoreNames = null;
                        canvas.setState(2);
                        canvas.setPendingKey(0);
                    }
                }
                break;
                case 7: { // help pages
                    // Help pages sit side by side one screen width apart: page p's centre is at
                    // animX + p * width, and the target for animX is width/2 - p * width. With
                    // width 176 on page 1 the target is -88, putting page 1's text at 88, the
                    // centre.
                    int targetX = canvas.getScreenWidth() / 2 - (pageIndex * canvas.getScreenWidth());
                    int animX = canvas.getTitleSprite().getX();
                    if (animX < targetX) {
                        animX += ((targetX - animX) / 5) + 1;
                    } else if (animX > targetX) {
                        animX -= ((animX - targetX) / 5) + 1;
                    }

                    // The title sprite's x is the scroll position for every help page; its y is
                    // fixed at 100.
                    canvas.getTitleSprite().setPosition(animX, 100);

                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    canvas.getLoopGraphics().setFont(canvas.getSmallFont());

                    // The arrows, back label and back icons appear only once the scroll has landed
                    // exactly.
                    if (animX == targetX) {
                        // arrows only when the page has stopped scrolling
                        canvas.getLoopGraphics().setColor(153, 193, 204);

                        // arrow for previous page
                        if (pageIndex != 0) {
                            canvas.getLoopGraphics().fillTriangle(22, 30 + (canvas.getScreenWidth() / 2 - 80), 30, 30 + (canvas.getScreenWidth() / 2 - 7 - 80), 30, 30 + (canvas.getScreenWidth() / 2 + 7 - 80));
                        }
                        // arrow for next page
                        if (pageIndex != 5) {
                            canvas.getLoopGraphics().fillTriangle(canvas.getScreenWidth() - 15 - 7, 30 + (canvas.getScreenWidth() / 2 - 80), canvas.getScreenWidth() - 30, 30 + (canvas.getScreenWidth() / 2 - 7 - 80), canvas.getScreenWidth() - 30, 30 + (canvas.getScreenWidth() / 2 + 7 - 80));
                        }
                        // back text
                        canvas.drawText(" BACK", (canvas.getScreenWidth() / 2 - 37 - 7), (120 + canvas.getBoardY()) + 15 + 5, true, false);

                        // back arrow icons, the right one mirrored
                        canvas.getCursorShadow().setFrame(42);
                        canvas.getCursorShadow().setTransform(Sprite.TRANS_NONE);
                        canvas.getCursorShadow().setPosition(canvas.getScreenWidth() / 2 - 60 - 7 + 3, (canvas.getBoardY() + 120) + 5);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        canvas.getCursorShadow().setTransform(Sprite.TRANS_MIRROR);
                        canvas.getCursorShadow().setPosition(canvas.getScreenWidth() / 2 + 30 - 7, (canvas.getBoardY() + 120) + 5);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                    }

                    /* page number */
                    canvas.getLoopGraphics().setColor(0x00ffffff);
                    // The page number is drawn centred and does not scroll, one-based out of six.
                    canvas.getLoopGraphics().drawString("HELP: " + (pageIndex + 1) + "/6", canvas.getScreenWidth() / 2, 15, Graphics.HCENTER | Graphics.TOP);

                    // Page 0 text sits at animX and is also drawn while page 1 is current, so it
                    // stays visible as it scrolls out to the left.
                    if (pageIndex == 0 || pageIndex == 1) {
                        canvas.getLoopGraphics().drawString("Match the Farm Animal", animX, 30, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("Images to score points. ", animX, 45, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("Complete the rows ", animX, 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("and columns by moving", animX, 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("the cursor and", animX, 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("pressing the fire button ", animX, 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("before time runs out.", animX, 120, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("If all the cells of a", animX, 135, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("row or column are of", animX, 150, Graphics.HCENTER | Graphics.TOP);
                    }

                    // Page 1 text, one screen width to the right of page 0, is drawn while pages 0
                    // to 2 are current.
                    if (pageIndex == 0 || pageIndex == 1 || pageIndex == 2) {
                        canvas.getLoopGraphics().drawString("same Image, a chain", animX + canvas.getScreenWidth(), 30, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("is made and you will", animX + canvas.getScreenWidth(), 45, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("be awarded the score", animX + canvas.getScreenWidth(), 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("depending on the points ", animX + canvas.getScreenWidth(), 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("the Image holds.The faster", animX + canvas.getScreenWidth(), 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("you go the more you score", animX + canvas.getScreenWidth(), 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("as you get a time bonus.", animX + canvas.getScreenWidth(), 120, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("after each level. Time", animX + canvas.getScreenWidth(), 135, Graphics.HCENTER | Graphics.TOP);
                    }

                    // Page 2 text, two screen widths to the right, is drawn for pages 1 to 3.
                    if (pageIndex == 1 || pageIndex == 2 || pageIndex == 3) {
                        canvas.getLoopGraphics().drawString("bonus will depend on", animX + (canvas.getScreenWidth() << 1), 30, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("the time left and the", animX + (canvas.getScreenWidth() << 1), 45, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("difficulty level of your", animX + (canvas.getScreenWidth() << 1), 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("game. You will earn", animX + (canvas.getScreenWidth() << 1), 75, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("highest time bonus for", animX + (canvas.getScreenWidth() << 1), 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("difficulty set as HARD and", animX + (canvas.getScreenWidth() << 1), 105, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("lowest for EASY. You should", animX + (canvas.getScreenWidth() << 1), 120, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("also go for high scoring", animX + (canvas.getScreenWidth() << 1), 135, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("chains in order to", animX + (canvas.getScreenWidth() << 1), 150, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("achieve higher scores.", animX + (canvas.getScreenWidth() << 1), 165, Graphics.HCENTER | Graphics.TOP);
                    }

                    // Page 3 lists the points for each tile; animX + 3 * width - width/2 is page
                    // 3's left edge, so icons sit 15 and 90 px in and the values are centred 75
                    // and 150 px in.
                    if (pageIndex == 4 || pageIndex == 3 || pageIndex == 2) {
                        canvas.getLoopGraphics().drawString("Following are the", animX + (canvas.getScreenWidth() * 3), 30, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("respective points for", animX + (canvas.getScreenWidth() * 3), 45, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("each Image", animX + (canvas.getScreenWidth() * 3), 60, Graphics.HCENTER | Graphics.TOP);

                        // The two filled rectangles are drawn only when page 3 is current, not
                        // during the scroll from its neighbours.
                        if (pageIndex == 3) {
                            canvas.getLoopGraphics().setColor(0x00fbcb22);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + 10, (canvas.getBoardY() + 20) + 10, 37, 90);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + 85, (canvas.getBoardY() + 20) + 10, 37, 90);
                        }

                        // Colour 0 is set for the point values drawn in the large font below the
                        // icons.
                        canvas.getLoopGraphics().setColor(0);
                        canvas.getCursorShadow().setTransform(Sprite.TRANS_NONE);
                        canvas.getCursorShadow().setFrame(0);
                        canvas.getCursorShadow().setPosition(animX + 15 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 75);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                        canvas.getLoopGraphics().setFont(canvas.getLargeFont());
                        canvas.getLoopGraphics().drawString("5", animX + 75 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().setFont(canvas.getSmallFont());
                        canvas.getLoopGraphics().drawString("points", animX + 75 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 105, Graphics.HCENTER | Graphics.TOP);

                        canvas.getCursorShadow().setFrame(1);
                        canvas.getCursorShadow().setPosition(animX + 15 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 120);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                        canvas.getLoopGraphics().setFont(canvas.getLargeFont());
                        canvas.getLoopGraphics().drawString("7", animX + 75 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 135, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().setFont(canvas.getSmallFont());
                        canvas.getLoopGraphics().drawString("points", animX + 75 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 150, Graphics.HCENTER | Graphics.TOP);

                        canvas.getCursorShadow().setFrame(2);
                        canvas.getCursorShadow().setPosition(animX + 90 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 75);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        canvas.getLoopGraphics().setFont(canvas.getLargeFont());
                        canvas.getLoopGraphics().drawString("10", animX + 150 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 90, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().setFont(canvas.getSmallFont());
                        canvas.getLoopGraphics().drawString("points", animX + 150 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 105, Graphics.HCENTER | Graphics.TOP);

                        canvas.getCursorShadow().setFrame(3);
                        canvas.getCursorShadow().setPosition(animX + 90 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 120);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        canvas.getLoopGraphics().setFont(canvas.getLargeFont());
                        canvas.getLoopGraphics().drawString("15", animX + 150 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 135, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().setFont(canvas.getSmallFont());
                        canvas.getLoopGraphics().drawString("points", animX + 150 + (canvas.getScreenWidth() * 3) - (canvas.getScreenWidth() / 2), 150, Graphics.HCENTER | Graphics.TOP);
                    }

                    // Page 5 text is drawn for pages 3 to 5, with the icon at frame 43 drawn 20 px
                    // left of the page's centre.
                    if (pageIndex == 5 || pageIndex == 4 || pageIndex == 3) {
                        canvas.getLoopGraphics().drawString("You cannot move the", animX + (canvas.getScreenWidth() * 5), 45, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("Hammer. It is", animX + (canvas.getScreenWidth() * 5), 60, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("an obstacle for you.", animX + (canvas.getScreenWidth() * 5), 75, Graphics.HCENTER | Graphics.TOP);

                        canvas.getLoopGraphics().drawString("If you want to pause", animX + (canvas.getScreenWidth() * 5), 135, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("the game anytime press", animX + (canvas.getScreenWidth() * 5), 150, Graphics.HCENTER | Graphics.TOP);
                        canvas.getLoopGraphics().drawString("RSK(Right Soft Key)", animX + (canvas.getScreenWidth() * 5), 165, Graphics.HCENTER | Graphics.TOP);

                        canvas.getCursorShadow().setTransform(Sprite.TRANS_NONE);
                        canvas.getCursorShadow().setFrame(43);
                        canvas.getCursorShadow().setPosition(canvas.getScreenWidth() / 2 - 20 + animX + (canvas.getScreenWidth() * 5) - (canvas.getScreenWidth() / 2), 90);
                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                    }

                    // animated tutorial board
                    if (pageIndex == 6 || pageIndex == 5 || pageIndex == 4) {
                        if (pageIndex == 4) {
                            canvas.getLoopGraphics().setColor(0x00fbcb22);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX(), canvas.getBoardY() + 40, 160, 120);

                            canvas.getLoopGraphics().setColor(0x00ffffff);
                        }

                        // Demo row 0 comes from movedCells and rows 1 and 2 from the two
                        // savedCells rows, 40 px per cell from page 4's left edge plus boardX; -1
                        // marks an empty cell, which is skipped.
                        for (int k = 0; k < 4; k++) {
                            if (canvas.getMovedCells()[k] != -1) {
                                canvas.getCursorShadow().setFrame(canvas.getMovedCells()[k]);
                                canvas.getCursorShadow().setPosition(canvas.getBoardX() + ((k * 40) + animX + (canvas.getScreenWidth() * 4) - (canvas.getScreenWidth() / 2)), canvas.getBoardY() + 40);
                                canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                            }
                        }
                        for (int k = 0; k < 4; k++) {
                            if (canvas.getSavedCells()[0][k] != -1) {
                                canvas.getCursorShadow().setFrame(canvas.getSavedCells()[0][k]);
                                canvas.getCursorShadow().setPosition(canvas.getBoardX() + ((k * 40) + animX + (canvas.getScreenWidth() * 4) - (canvas.getScreenWidth() / 2)), (canvas.getBoardY() + 80));
                                canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                            }
                            if (canvas.getSavedCells()[1][k] != -1) {
                                canvas.getCursorShadow().setFrame(canvas.getSavedCells()[1][k]);
                                canvas.getCursorShadow().setPosition(canvas.getBoardX()
                                        + ((k * 40) + animX + (canvas.getScreenWidth() * 4) - (canvas.getScreenWidth() / 2)), (canvas.getBoardY() + 120));
                                canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                            }
                        }

                        // once the page is in place, glide the cursor through the tutorial steps
                        if (animX == canvas.getScreenWidth() / 2 - 4 * canvas.getScreenWidth()) {
                            // The two tables give the demo cursor's column and row for steps 0 to
                            // 20: target x is boardX + col * 40 and y is boardY + row * 40 + 40,
                            // so step 0 aims at column 3 of the top demo row.
                            final int[] offsetGoToX = new int[]{3, 2, 1, 1, 2, 3, 3, 2, 1, 0, 0, 0, 1, 1, 1, 0, 0, 3, 3, 3, 3};
                            final int[] offsetGoToY = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 1, 0, 0, 1, 2, 2, 1, 1, 0, 1, 1};
                            final int targetXHand;
                            final int animXHand = canvas.getCursorSprite().getX();

                            // From step 21 on, the cursor is held at column 0 and y boardY + 120,
                            // the last demo row.
                            if (tutorialStep < 21) {
                                targetXHand = (canvas.getBoardX() + offsetGoToX[tutorialStep] * 40);
                            } else {
                                targetXHand = (canvas.getBoardX());
                            }
                            int newX = animXHand;
                            // The eased values go into new variables so the arrival tests below
                            // compare them with this tick's targets.
                            if (animXHand < targetXHand) {
                                newX = animXHand + ((targetXHand - animXHand) / 5) + 1;
                            } else if (animXHand > targetXHand) {
                                newX = animXHand - (((animXHand - targetXHand) / 5) + 1);
                            }

                            final int targetYHand;
                            final int animYHand = canvas.getCursorSprite().getY();
                            if (tutorialStep < 21) {
                                targetYHand = (canvas.getBoardY() + offsetGoToY[tutorialStep] * 40) + 40;
                            } else {
                                targetYHand = (canvas.getBoardY() + 120);
                            }
                            int newY = animYHand;
                            if (animYHand < targetYHand) {
                                newY = animYHand + ((targetYHand - animYHand) / 5) + 1;
                            } else if (animYHand > targetYHand) {
                                newY = animYHand - (((animYHand - targetYHand) / 5) + 1);
                            }

                            // Frame 41 is the same cursor frame that the reveal and refill states
                            // set before play resumes.
                            canvas.getCursorSprite().setFrame(41);
                            canvas.getCursorSprite().setPosition(newX, newY);
                            canvas.getCursorSprite().paint(canvas.getLoopGraphics());

                            // Steps 12 to 20 each show a caption and, once the cursor has landed,
                            // either advance at once or play a 40 px slide in 5 px animStep
                            // increments, 8 ticks, before advancing and writing the moved frame
                            // back into the demo arrays.
                            switch (tutorialStep) {
                                case 12:
                                    canvas.getLoopGraphics().drawString("To push the actors in", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("empty block press 5", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // The top-row cell at position 1 is removed and drawn sliding
                                    // right by animStep; after 8 ticks its frame 2 is stored in
                                    // position 2.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getMovedCells()[1] = -1;

                                        canvas.getCursorShadow().setFrame(2);
                                        canvas.getCursorShadow().setPosition(canvas.getBoardX() + 40 + canvas.getAnimStep(), canvas.getBoardY() + 40);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getMovedCells()[2] = 2;
                                        }
                                    }
                                    break;
                                case 13:
                                    canvas.getLoopGraphics().drawString("To push the actors in", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("empty block press 5", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    if (newY == targetYHand && newX == targetXHand) {
                                        tutorialStep++;
                                    }
                                    break;
                                case 14:
                                    canvas.getLoopGraphics().drawString("Go to the final", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("actor and press 5", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // Positions 1 of both saved rows are cleared and their frames
                                    // 0 and 3 slide up one row; afterwards the top row holds 0 at
                                    // position 1 and saved row 0 holds 3 there.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getSavedCells()[0][1] = -1;
                                        canvas.getSavedCells()[1][1] = -1;

                                        canvas.getCursorShadow().setFrame(0);
                                        canvas.getCursorShadow().setPosition(canvas.getBoardX() + 40, (canvas.getBoardY() + 80) - canvas.getAnimStep());
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        canvas.getCursorShadow().setFrame(3);
                                        canvas.getCursorShadow().setPosition(canvas.getBoardX() + 40, (canvas.getBoardY() + 120) - canvas.getAnimStep());
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getMovedCells()[1] = 0;
                                            canvas.getSavedCells()[0][1] = 3;
                                        }
                                    }
                                    break;
                                case 15:
                                    canvas.getLoopGraphics().drawString("Go to the final", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("actor and press 5", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // Saved row 1's first cell slides right by one cell and is
                                    // stored as frame 2 in position 1.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getSavedCells()[1][0] = -1;

                                        canvas.getCursorShadow().setFrame(2);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + canvas.getAnimStep()), canvas.getBoardY() + 120);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getSavedCells()[1][1] = 2;
                                        }
                                    }
                                    break;
                                case 16:
                                    canvas.getLoopGraphics().drawString("Also move circular", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("to save time", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // Saved row 0's first cell slides down one row and is stored
                                    // as frame 1 in saved row 1.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getSavedCells()[0][0] = -1;

                                        canvas.getCursorShadow().setFrame(1);
                                        canvas.getCursorShadow().setPosition(canvas.getBoardX(), (canvas.getBoardY() + 80) + canvas.getAnimStep());
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getSavedCells()[1][0] = 1;
                                        }
                                    }
                                    break;
                                case 17:
                                    canvas.getLoopGraphics().drawString("Also move circular", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("to save time", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // Three cells of saved row 0 slide left one place together;
                                    // afterwards positions 0 to 2 hold frame 3 and position 3
                                    // stays empty.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getSavedCells()[0][1] = -1;
                                        canvas.getSavedCells()[0][2] = -1;
                                        canvas.getSavedCells()[0][3] = -1;

                                        canvas.getCursorShadow().setFrame(3);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + 40) - canvas.getAnimStep(), canvas.getBoardY() + 80);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        canvas.getCursorShadow().setFrame(3);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + 80) - canvas.getAnimStep(), canvas.getBoardY() + 80);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        canvas.getCursorShadow().setFrame(3);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + 120) - canvas.getAnimStep(), canvas.getBoardY() + 80);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getSavedCells()[0][0] = 3;
                                            canvas.getSavedCells()[0][1] = 3;
                                            canvas.getSavedCells()[0][2] = 3;
                                        }
                                    }
                                    break;
                                case 18:
                                    canvas.getLoopGraphics().drawString("Push multiple actors", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("to save time", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // The last top-row cell slides down into the empty slot at the
                                    // end of saved row 0.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.getMovedCells()[3] = -1;

                                        canvas.getCursorShadow().setFrame(3);
                                        canvas.getCursorShadow().setPosition(canvas.getBoardX() + 120, (canvas.getBoardY() + 40) + canvas.getAnimStep());
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());

                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            canvas.getSavedCells()[0][3] = 3;
                                        }
                                    }
                                    break;
                                case 19:
                                    canvas.getLoopGraphics().drawString("Go to the final", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("actor and press 5", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    if (newY == targetYHand && newX == targetXHand) {
                                        tutorialStep++;
                                    }
                                    break;
                                case 20:
                                    canvas.getLoopGraphics().drawString("Plan, than move", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    canvas.getLoopGraphics().drawString("time is very crucial", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                    // After the landing it waits 8 more ticks, then calls
                                    // vibra(1000) if vibration is on and starts the second sound
                                    // if volume is on.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        canvas.addAnimStep(5);
                                        if (canvas.getAnimStep() >= 40) {
                                            canvas.setAnimStep(0);
                                            tutorialStep++;
                                            if (canvas.isVibrationOn()) {
                                                canvas.getMidlet().vibra(1000);
                                            }
                                            if (canvas.getVolume() > 0) {
                                                try {
                                                    canvas.getSounds()[1].start();
                                                } catch (final MediaException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Steps 0 to 11 show movement captions and advance on landing.
                                // Steps 21 to 29 add 4 to each frame of saved row 0 and steps 30
                                // to 32 subtract 4, advancing once per tick and again on landing;
                                // past that, each tick moves to the next help page.
                                default:
                                    if (tutorialStep < 3) {
                                        canvas.getLoopGraphics().drawString("To move left press 4", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    } else if (tutorialStep < 5) {
                                        canvas.getLoopGraphics().drawString("To move down press 8", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    } else if (tutorialStep < 8) {
                                        canvas.getLoopGraphics().drawString("To move right press 6", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    } else if (tutorialStep < 10) {
                                        canvas.getLoopGraphics().drawString("To move up press 2", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                    } else if (tutorialStep < 12) {
                                        canvas.getLoopGraphics().drawString("If u cross one edge you", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                        canvas.getLoopGraphics().drawString("will appear on other side", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);
                                    } else if (tutorialStep > 20 && tutorialStep < 30) {
                                        canvas.getLoopGraphics().drawString("Go for high scoring", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                        canvas.getLoopGraphics().drawString("actors to set records", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                        canvas.getSavedCells()[0][0] += 4;
                                        canvas.getSavedCells()[0][1] += 4;
                                        canvas.getSavedCells()[0][2] += 4;
                                        canvas.getSavedCells()[0][3] += 4;
                                        tutorialStep++;
                                    } else if (tutorialStep >= 30 && tutorialStep < 33) {
                                        canvas.getLoopGraphics().drawString("Be a topper set", animX + (canvas.getScreenWidth() << 2), 45, Graphics.HCENTER | Graphics.TOP);
                                        canvas.getLoopGraphics().drawString("unbreakable record", animX + (canvas.getScreenWidth() << 2), (45 + canvas.getSmallFont().getHeight()), Graphics.HCENTER | Graphics.TOP);

                                        canvas.getSavedCells()[0][0] -= 4;
                                        canvas.getSavedCells()[0][1] -= 4;
                                        canvas.getSavedCells()[0][2] -= 4;
                                        canvas.getSavedCells()[0][3] -= 4;
                                        tutorialStep++;
                                    } else {
                                        pageIndex++;
                                    }

                                    // The shared landing check below also applies to the
                                    // frame-changing steps, so with the cursor held in place they
                                    // can advance by two per tick.
                                    if (newY == targetYHand && newX == targetXHand) {
                                        tutorialStep++;
                                    }
                                    break;
                            }
                        }
                    }

                    // fire leaves the help, left/right turn the pages
                    if (canvas.getPendingKey() == -5) {
                        canvas.setState(1);
                        pageIndex = 0;

                        for (int k = 0; k < 4; k++) {
                            canvas.getMovedCells()[k] = -1;
                            canvas.getSavedCells()[0][k] = -1;
                            canvas.getSavedCells()[1][k] = -1;
                        }
                    } else if (canvas.getPendingKey() == 1 && pageIndex < 5) {
                        pageIndex += canvas.getPendingKey();
                        // Start layout of the demo: the top row has position 2 empty, saved row 0
                        // holds 1, 0, 3, 3 and saved row 1 holds 2, 3, 43, 1, with step and
                        // animStep back at 0.
                        if (pageIndex == 4) { // set up the tutorial board
                            tutorialStep = 0;
                            canvas.setAnimStep(0);
                            canvas.getMovedCells()[0] = 0;
                            canvas.getMovedCells()[1] = 2;
                            canvas.getMovedCells()[2] = -1;
                            canvas.getMovedCells()[3] = 3;

                            canvas.getSavedCells()[0][0] = 1;
                            canvas.getSavedCells()[0][1] = 0;
                            canvas.getSavedCells()[0][2] = 3;
                            canvas.getSavedCells()[0][3] = 3;
                            canvas.getSavedCells()[1][0] = 2;
                            canvas.getSavedCells()[1][1] = 3;
                            canvas.getSavedCells()[1][2] = 43;
                            canvas.getSavedCells()[1][3] = 1;
                        }
                    } else if (canvas.getPendingKey() == -1 && pageIndex > 0) {
                        pageIndex += canvas.getPendingKey();
                        if (pageIndex == 4) { // set up the tutorial board
                            tutorialStep = 0;
                            canvas.setAnimStep(0);
                            canvas.getMovedCells()[0] = 0;
                            canvas.getMovedCells()[1] = 2;
                            canvas.getMovedCells()[2] = -1;
                            canvas.getMovedCells()[3] = 3;

                            canvas.getSavedCells()[0][0] = 1;
                            canvas.getSavedCells()[0][1] = 0;
                            canvas.getSavedCells()[0][2] = 3;
                            canvas.getSavedCells()[0][3] = 3;
                            canvas.getSavedCells()[1][0] = 2;
                            canvas.getSavedCells()[1][1] = 3;
                            canvas.getSavedCells()[1][2] = 43;
                            canvas.getSavedCells()[1][3] = 1;
                        }
                    }
                    // Clearing the key here makes one press turn exactly one page.
                    canvas.setPendingKey(0);
                }
                break;
                case 8: { // score and time bonus
                    // As in the intro, the first sound restarts on any tick where volume is on and
                    // it is not in the started state.
                    if (canvas.getVolume() > 0 && canvas.getSounds()[0].getState() != Player.STARTED) {
                        try {
                            canvas.getSounds()[0].start();
                        } catch (final MediaException ex) {
                            ex.printStackTrace();
                        }
                    }

                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    /* smooth animation for title */
                    int animX = canvas.getTitleSprite().getX();
                    if (animX < 30) {
                        animX += ((30 - animX) / 5) + 1;
                    } else if (animX > 30) {
                        animX -= ((animX - 30) / 5) + 1;
                    }

                    int animY = canvas.getTitleSprite().getY();
                    if (animY < 20) {
                        animY += ((20 - animY) / 5) + 1;
                    } else if (animY > 20) {
                        animY -= ((animY - 20) / 5) + 1;
                    }

                    canvas.getTitleSprite().setPosition(animX, animY);
                    canvas.getTitleSprite().paint(canvas.getLoopGraphics());

                    // Shows the score before the bonus, the bonus counted so far, and their sum,
                    // which grows as the count rises.
                    canvas.drawText("SCORE", 15, 67, false, false);
                    canvas.drawText("" + canvas.getScore(), 15, 82, false, false);
                    canvas.drawText("TIME BONUS", 15, 105, false, false);
                    canvas.drawText("" + stepCounter, 15, 120, false, false);

                    canvas.drawText("TOTAL", 15, 143, false, false);
                    canvas.drawText("" + (canvas.getScore() + stepCounter), 15, 158, false, false);

                    // once the bonus has counted up, wait for fire
                    if (stepCounter >= timeBonus) {
                        int messageY = canvas.getMessageSprite().getY();
                        final int targetY = canvas.getScreenHeight() - 30;
                        if (messageY < targetY) {
                            messageY += ((targetY - messageY) / 5) + 1;
                        } else if (messageY > targetY) {
                            messageY -= ((messageY - targetY) / 5) + 1;
                        }
                        canvas.getMessageSprite().setPosition(22, messageY);
                        canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                        // Fire adds the counted bonus to the score, resets both counters and
                        // returns to the intro with stepCounter 0, whose setup tick then advances
                        // to the next level.
                        if (messageY == targetY && (canvas.getKeyStates() & ScarabCanvas.FIRE_PRESSED) != 0) {
                            canvas.getTitleSprite().setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight() / 2);
                            canvas.getTitleSprite().setFrame(1);
                            canvas.setState(9);
                            // add the time bonus to the score
                            canvas.addScore(stepCounter);
                            stepCounter = 0;
                            pageIndex = 0;
                            canvas.getKeyStates();
                        } else {
                            canvas.getKeyStates();
                        }
                    } else {
                        // The step was set to timeBonus / 20 when this state was entered: a bonus
                        // of 150 counts by 7 and reaches 150 on the 22nd tick, the last step cut
                        // by Math.min; a bonus under 20 gives step 0 and counts by one.
                        if (pageIndex > 0) {
                            stepCounter = Math.min(stepCounter + pageIndex, timeBonus);
                        } else {
                            stepCounter++;
                        }
                    }
                }
                break;
                case 10: { // game over
                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    // The message sprite eases to 30 px above the bottom at x 22, the spot play
                    // already placed it at.
                    int animY = canvas.getMessageSprite().getY();
                    final int targetY = canvas.getScreenHeight() - 30;
                    if (animY < targetY) {
                        animY = animY + ((targetY - animY) / 5) + 1;
                    } else if (animY > targetY) {
                        animY -= ((animY - targetY) / 5) + 1;
                    }

                    canvas.getMessageSprite().setPosition(22, animY);
                    canvas.getMessageSprite().setFrame(0);
                    canvas.getMessageSprite().paint(canvas.getLoopGraphics());

                    /* slide the game over sprites in */
                    int animX = gameOverSpriteOne.getX();
                    if (animX < 15) {
                        animX += ((15 - animX) / 5) + 1;
                    } else if (animX > 15) {
                        animX -= ((animX - 15) / 5) + 1;
                    }

                    animY = gameOverSpriteOne.getY();
                    if (animY < 30) {
                        animY += ((30 - animY) / 5) + 1;
                    } else if (animY > 30) {
                        animY -= ((animY - 30) / 5) + 1;
                    }
                    gameOverSpriteOne.setPosition(animX, animY);
                    gameOverSpriteOne.paint(canvas.getLoopGraphics());

                    animX = gameOverSpriteTwo.getX();
                    if (animX < 15) {
                        animX += ((15 - animX) / 5) + 1;
                    } else if (animX > 15) {
                        animX -= ((animX - 15) / 5) + 1;
                    }

                    animY = gameOverSpriteTwo.getY();
                    if (animY < 90) {
                        animY += ((90 - animY) / 5) + 1;
                    } else if (animY > 90) {
                        animY -= ((animY - 90) / 5) + 1;
                    }
                    gameOverSpriteTwo.setPosition(animX, animY);
                    gameOverSpriteTwo.paint(canvas.getLoopGraphics());

                    // animX and animY now hold the second sprite's eased values, so fire counts
                    // only once that sprite has landed; its result is used once here.
                    if (animY == 90 && animX == 15 && (canvas.getKeyStates() & ScarabCanvas.FIRE_PRESSED) != 0) {
                        // A score above slot 4 starts name entry with six blank characters and the
                        // entry flag set; otherwise the list opens directly. Both paths clear the
                        // resume flag.
                        if (canvas.getScore() > highScores[4]) {
                            // new highscore: let the player enter a name
                            canvas.setLevelTime(0);

                            canvas.getNameChars()[0] = ' ';
                            canvas.getNameChars()[1] = ' ';
                            canvas.getNameChars()[2] = ' ';
                            canvas.getNameChars()[3] = ' ';
                            canvas.getNameChars()[4] = ' ';
                            canvas.getNameChars()[5] = ' ';

                            canvas.setEnteringName(true);
                            canvas.setState(5);

                            canvas.getMessageSprite().setPosition(22, canvas.getScreenHeight() - 30);
                            canvas.getMessageSprite().setFrame(0);
                            canvas.setPendingKey(0);
                            canvas.setResumeAvailable(false);
                        } else {
                            canvas.getTitleSprite().setPosition(15, canvas.getScreenHeight() / 2);
                            canvas.getTitleSprite().setFrame(1);
                            canvas.getMessageSprite().setPosition(22, canvas.getScreenHeight() - 30);
                            canvas.getMessageSprite().setFrame(0);

                            highScoreNames = null;
                            canvas.setState(2);
                            canvas.setPendingKey(0);
                            canvas.setResumeAvailable(false);
                        }
                    }

                    // Clearing the key on every tick keeps presses made during the animation from
                    // reaching the next state.
                    canvas.setPendingKey(0);
                }
                break;
                case 11: // board appears
                    // Reveal timeline: ticks 1 to 19 glide the cell rectangles into the grid, tick
                    // 20 draws only the background, 21 to 26 step the tile frames, and from 27 the
                    // level clock starts.
                    stepCounter++;
                    canvas.getBackground().paint(canvas.getLoopGraphics());

                    if (stepCounter < 20) {
                        // cells glide into their board positions
                        for (int i = 3; i >= 0; i--) {
                            for (int j = 3; j >= 0; j--) {
                                int animX = canvas.getCellPositions()[i][j][0];
                                int targetX = (canvas.getBoardX() + (i * 40));
                                if (animX < targetX) {
                                    animX += ((targetX - animX) / 5) + 1;
                                } else if (animX > targetX) {
                                    animX -= ((animX - targetX) / 5) + 1;
                                }
                                int animY = canvas.getCellPositions()[i][j][1];
                                // targetX is reused here as the y target of the same cell.
                                targetX = (canvas.getBoardY() + (j * 40));
                                if (animY < targetX) {
                                    animY += ((targetX - animY) / 5) + 1;
                                } else if (animY > targetX) {
                                    animY -= ((animY - targetX) / 5) + 1;
                                }
                                canvas.getCellPositions()[i][j][0] = animX;
                                canvas.getCellPositions()[i][j][1] = animY;

                                canvas.getLoopGraphics().fillRect(animX, animY, 40, 40);
                            }
                        }
                    } else if (stepCounter > 20 && stepCounter < 27) {
                        for (int i = 3; i >= 0; i--) {
                            for (int j = 3; j >= 0; j--) {
                                canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (i * 40), canvas.getBoardY() + (j * 40), 40, 40);

                                // pageIndex is only a scratch copy of the cell value in this
                                // state.
                                pageIndex = (canvas.getBoard().getCell(i, j));
                                // step the tiles back through their animation frames
                                if (pageIndex > 0 && pageIndex <= 28) {
                                    canvas.getBoard().setCell(i, j, canvas.getBoard().getCell(i, j) - 4);
                                }
                            }
                        }
                        canvas.getBoard().paint(canvas.getLoopGraphics());
                    } else if (stepCounter >= 27) {
                        // start the level clock
                        canvas.setEndTime((int) ((System.currentTimeMillis() / 1000)) + canvas.getLevelTime());

                        // Progress is saved as soon as the clock starts, so a continued game
                        // restores this level.
                        canvas.saveProgress(true);
                        canvas.getCursorSprite().setFrame(41);

                        canvas.redrawHud();
                    }
                    break;
                case 12: { // board disappears
                    // The cell rectangles are drawn at their stored positions on every tick, so
                    // cells moved off screen below vanish one by one.
                    canvas.getBackground().paint(canvas.getLoopGraphics());
                    for (int i = 3; i >= 0; i--) {
                        for (int j = 3; j >= 0; j--) {
                            canvas.getLoopGraphics().fillRect(canvas.getCellPositions()[i][j][0], canvas.getCellPositions()[i][j][1], 40, 40);
                        }
                    }

                    stepCounter++;
                    // Ticks 1 to 6 repaint the board and add 4 to each cell value up to 24, the
                    // reverse of the reveal's stepping.
                    if (stepCounter < 7) {
                        canvas.getBoard().paint(canvas.getLoopGraphics());
                        for (int i = 3; i >= 0; i--) {
                            for (int j = 3; j >= 0; j--) {
                                if (canvas.getBoard().getCell(i, j) <= 24) {
                                    canvas.getBoard().setCell(i, j, canvas.getBoard().getCell(i, j) + 4);
                                }
                            }
                        }
                    } else if (stepCounter >= 7 && stepCounter <= 22) {
                        // move one random cell that is still on screen off to the right
                        int random = Math.abs(canvas.getRng().nextInt());

                        // random % 16 picks a start index; the loop walks forward, wrapping at 16,
                        // to the first cell whose x is not past the screen width, and i / 4 and i
                        // % 4 give its two grid indexes.
                        int i = random % 16;

                        while (canvas.getCellPositions()[i / 4][i % 4][0] > canvas.getScreenWidth()) {
                            i++;
                            i = i % 16;
                        }
                        canvas.getCellPositions()[i / 4][i % 4][0] = canvas.getScreenWidth() + 5;
                    } else {
                        // On tick 23 the sprites are placed for the bonus screen and the state
                        // switches to 8.
                        stepCounter = 0;
                        canvas.getTitleSprite().setPosition(30, canvas.getScreenHeight() / 2);
                        canvas.getTitleSprite().setFrame(2);
                        canvas.getMessageSprite().setFrame(0);
                        canvas.getMessageSprite().setPosition(5, 0);

                        canvas.setState(8);
                        canvas.getBackground().paint(canvas.getLoopGraphics());

                        canvas.setPendingKey(0);

                        // Sets the bonus screen's per-tick step: a bonus of 150 gives 7.
                        pageIndex = timeBonus / 20;
                        canvas.getKeyStates();
                        canvas.setPendingKey(0);
                    }
                }
                break;
                case 13: { // cells slide after a move
                    // Slide after a move: the cells between the cursor and the empty cell move one
                    // cell toward the gap, 5 px per tick for 8 ticks. movedCells holds their
                    // frames by position along the line.
                    canvas.getCursorShadow().setTransform(Sprite.TRANS_NONE);
                    if (canvas.getCursorCol() < canvas.getEmptyCol()) {
                        // Cursor before the gap: cells from just before the gap back to the cursor
                        // move forward by animStep; the branches below cover the other three
                        // directions.
                        for (int i = canvas.getEmptyCol() - 1; i >= canvas.getCursorCol(); i--) {
                            canvas.getCursorShadow().setFrame(canvas.getMovedCells()[i]);
                            canvas.getCursorShadow().setPosition(canvas.getBoardX() + (i * 40) + canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40));
                            // Each moving cell is clipped to its own square and filled with the
                            // current colour before the sprite is painted, so the previous frame's
                            // image is cleared under it.
                            canvas.getLoopGraphics().setClip(canvas.getBoardX() + (i * 40) + canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40), 40, 40);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (i * 40) + canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40), 40, 40);
                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        }
                    } else if (canvas.getCursorCol() > canvas.getEmptyCol()) {
                        for (int i = canvas.getEmptyCol() + 1; i <= canvas.getCursorCol(); i++) {
                            canvas.getCursorShadow().setFrame(canvas.getMovedCells()[i]);
                            canvas.getCursorShadow().setPosition(canvas.getBoardX() + (i * 40) - canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40));
                            canvas.getLoopGraphics().setClip(canvas.getBoardX() + (i * 40) - canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40), 40, 40);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (i * 40) - canvas.getAnimStep(), canvas.getBoardY() + (canvas.getCursorRow() * 40), 40, 40);
                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        }
                    } else if (canvas.getCursorRow() < canvas.getEmptyRow()) {
                        for (int i = canvas.getEmptyRow() - 1; i >= canvas.getCursorRow(); i--) {
                            canvas.getCursorShadow().setFrame(canvas.getMovedCells()[i]);
                            canvas.getCursorShadow().setPosition(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) + (canvas.getAnimStep()));
                            canvas.getLoopGraphics().setClip(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) + (canvas.getAnimStep()), 40, 40);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) + (canvas.getAnimStep()), 40, 40);
                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        }
                    } else if (canvas.getCursorRow() > canvas.getEmptyRow()) {
                        for (int i = canvas.getEmptyRow() + 1; i <= canvas.getCursorRow(); i++) {
                            canvas.getCursorShadow().setFrame(canvas.getMovedCells()[i]);
                            canvas.getCursorShadow().setPosition(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) - (canvas.getAnimStep()));
                            canvas.getLoopGraphics().setClip(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) - (canvas.getAnimStep()), 40, 40);
                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (canvas.getCursorCol() * 40), canvas.getBoardY() + (i * 40) - (canvas.getAnimStep()), 40, 40);
                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                        }
                    }

                    // After 8 ticks the moved cells are written to the board by the canvas and the
                    // board is checked for a completed line, which leads to the line animation.
                    canvas.addAnimStep(5);
                    if (canvas.getAnimStep() >= 40) {
                        canvas.placeMovedCells();

                        stepCounter = 0;

                        canvas.setAnimStep(0);

                        // a completed line starts the line animation
                        if (canvas.checkWin(true)) {
                            canvas.setState(14);
                            break;
                        }
                        canvas.getCursorSprite().setFrame(41);
                        canvas.redrawHud();
                    }
                }
                break;
                case 14: { // completed line
                    // Phase one, 10 ticks: each winning cell is set to winningCell + stepCounter *
                    // 4, so its frame moves by 4 per tick, reaching +36 on step 9; the board is
                    // painted before the change, so the picture lags one tick.
                    if (stepCounter < 10) {
                        int targetX = canvas.getBoardX();
                        int targetY = canvas.getBoardY();
                        // The clip is narrowed to the 160x160 board and stays narrowed until the
                        // menu or the level end widens it.
                        canvas.getLoopGraphics().setClip(targetX, targetY, 160, 160);

                        canvas.getLoopGraphics().fillRect(targetX, targetY, 160, 160);
                        canvas.getBoard().paint(canvas.getLoopGraphics());
                        if (canvas.isWinHorizontal()) {
                            for (int c = 0; c < 4; c++) {
                                canvas.getBoard().setCell(canvas.getWinLine(), c, canvas.getWinningCell() + (stepCounter << 2));
                            }
                        } else {
                            for (int c = 0; c < 4; c++) {
                                canvas.getBoard().setCell(c, canvas.getWinLine(), canvas.getWinningCell() + (stepCounter << 2));
                            }
                        }

                        stepCounter++;
                        // Set on every phase-one tick; after the tenth, phase two runs 4 ticks.
                        pageIndex = 4;
                    } else if (pageIndex > 0) {
                        // Phase two: pageIndex 4 to 1 gives winningCell + 36, +32, +28 and +24,
                        // playing the frames back downward.
                        int clearLimit = pageIndex * (4);
                        int targetX = canvas.getBoardX();
                        int targetY = canvas.getBoardY();
                        canvas.getLoopGraphics().setClip(targetX, targetY, 160, 160);

                        canvas.getBoard().paint(canvas.getLoopGraphics());
                        if (canvas.isWinHorizontal()) {
                            for (int c = 0; c < 4; c++) {
                                canvas.getBoard().setCell(canvas.getWinLine(), c, canvas.getWinningCell() + clearLimit + 20);
                            }
                        } else {
                            for (int c = 0; c < 4; c++) {
                                canvas.getBoard().setCell(c, canvas.getWinLine(), canvas.getWinningCell() + clearLimit + 20);
                            }
                        }

                        pageIndex--;
                    } else {
                        stepCounter = 0;

                        canvas.setAnimStep(0);
                        // The line scores four times the points of its tile: points 10 give 40.
                        // winningCell is one-based, hence the - 1.
                        canvas.addScore((canvas.getAnimalPoints()[canvas.getWinningCell() - 1]) << 2);

                        canvas.incrementLinesMade();

                        // all lines of the level done
                        if (canvas.getLevel() == (canvas.getLinesMade() - 1)) {
                            try {
                                canvas.getSounds()[3].stop();
                            } catch (final MediaException ex) {
                                ex.printStackTrace();
                            }
                            if (canvas.getVolume() > 0) {
                                try {
                                    canvas.getSounds()[0].start();
                                } catch (final MediaException ex) {
                                    ex.printStackTrace();
                                }
                            }

                            canvas.setState(12);
                            canvas.getLoopGraphics().setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());

                            // Bonus is the seconds left times 3, plus that times the difficulty
                            // over 2 with integer division: 20 seconds at difficulty 2 gives 60,
                            // then 60 + 120 / 2 = 120.
                            timeBonus = (int) (canvas.getEndTime() - (System.currentTimeMillis() / 1000));

                            timeBonus = timeBonus * 3;
                            timeBonus = timeBonus + timeBonus * canvas.getDifficulty() / 2;

                            // The done flag is saved with the progress, so continuing this save
                            // goes straight to the next level.
                            canvas.setLevelDone(true);
                            canvas.saveProgress(true);
                            break;
                        }

                        // new cells that come in to replace the line
                        for (int k = 0; k < 4; k++) {
                            canvas.getMovedCells()[k] = Math.abs(canvas.getRng().nextInt() % canvas.getDieSides());
                        }
                        // The first new frame is then shifted by one: 0 becomes 1 and any other
                        // value is lowered by 1.
                        if (canvas.getMovedCells()[0] == 0) {
                            canvas.getMovedCells()[0]++;
                        } else {
                            canvas.getMovedCells()[0]--;
                        }

                        canvas.setState(15);

                        if (canvas.isWinHorizontal()) {
                            switch (canvas.getWinLine()) {
                                case 1:
                                    for (int i = 0; i < 4; i++) {
                                        canvas.getSavedCells()[0][i] = (canvas.getBoard().getCell(0, i)) - 1;
                                    }
                                    canvas.getBoard().fillCells(0, 0, 1, 4, 0);
                                    break;
                                case 2:
                                    for (int i = 0; i < 4; i++) {
                                        canvas.getSavedCells()[0][i] = (canvas.getBoard().getCell(3, i)) - 1;
                                    }
                                    canvas.getBoard().fillCells(3, 0, 1, 4, 0);
                                    break;
                                default:
                                    break;
                            }

                            canvas.getBoard().fillCells(canvas.getWinLine(), 0, 1, 4, 0);
                        } else {
                            switch (canvas.getWinLine()) {
                                case 1:
                                    for (int i = 0; i < 4; i++) {
                                        canvas.getSavedCells()[0][i] = (canvas.getBoard().getCell(i, 0)) - 1;
                                    }
                                    canvas.getBoard().fillCells(0, 0, 4, 1, 0);
                                    break;
                                case 2:
                                    for (int i = 0; i < 4; i++) {
                                        canvas.getSavedCells()[0][i] = (canvas.getBoard().getCell(i, 3)) - 1;
                                    }
                                    canvas.getBoard().fillCells(0, 3, 4, 1, 0);
                                    break;
                                default:
                                    break;
                            }
                            canvas.getBoard().fillCells(0, canvas.getWinLine(), 4, 1, 0);
                        }
                    }
                }
                break;
                case 15: { // new cells slide in
                    canvas.getCursorShadow().setTransform(Sprite.TRANS_NONE);
                    // cases 0 and 1 go on to slide in the new line from the edge
                    drawIncoming: {
                        if (canvas.isWinHorizontal()) {
                            switch (canvas.getWinLine()) {
                                case 0:
                                    break;
                                case 1:
                                    for (int j = 0; j < 4; j++) {
                                        if (canvas.getSavedCells()[0][j] != -1) {
                                            canvas.getCursorShadow().setFrame(canvas.getSavedCells()[0][j]);
                                            canvas.getCursorShadow().setPosition((canvas.getBoardX() + canvas.getAnimStep()), ((canvas.getBoardY() + (j * 40))));
                                            canvas.getLoopGraphics().setClip((canvas.getBoardX() + canvas.getAnimStep()), (canvas.getBoardY() + (j * 40)), 40, 40);
                                            canvas.getLoopGraphics().fillRect((canvas.getBoardX() + canvas.getAnimStep()), (canvas.getBoardY() + (j * 40)), 40, 40);
                                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int j = 0; j < 4; j++) {
                                        if (canvas.getSavedCells()[0][j] != -1) {
                                            canvas.getCursorShadow().setFrame(canvas.getSavedCells()[0][j]);
                                            canvas.getCursorShadow().setPosition((canvas.getBoardX() + (120 - canvas.getAnimStep())), ((canvas.getBoardY() + (j * 40))));
                                            canvas.getLoopGraphics().setClip((canvas.getBoardX() + (120 - canvas.getAnimStep())), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                            canvas.getLoopGraphics().fillRect((canvas.getBoardX() + (120 - canvas.getAnimStep())), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        }
                                    }
                                    // falls through
                                case 3:
                                    for (int j = 0; j < 4; j++) {
                                        canvas.getCursorShadow().setFrame(canvas.getMovedCells()[j]);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + (160 - canvas.getAnimStep())), ((canvas.getBoardY() + (j * 40))));
                                        canvas.getLoopGraphics().setClip(canvas.getBoardX() + (160 - canvas.getAnimStep()), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                        canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (160 - canvas.getAnimStep()), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                    }
                                    break drawIncoming;
                                default:
                                    break drawIncoming;
                            }
                            for (int j = 0; j < 4; j++) {
                                canvas.getCursorShadow().setFrame(canvas.getMovedCells()[j]);
                                canvas.getCursorShadow().setPosition((canvas.getBoardX() - 40 + canvas.getAnimStep()), ((canvas.getBoardY() + (j * 40))));
                                canvas.getLoopGraphics().setClip(canvas.getBoardX() - 40 + canvas.getAnimStep(), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                canvas.getLoopGraphics().fillRect(canvas.getBoardX() - 40 + canvas.getAnimStep(), ((canvas.getBoardY() + (j * 40))), 40, 40);
                                canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                            }
                        } else {
                            // The vertical branch mirrors the one above, using the second board
                            // index and y instead of x.
                            switch (canvas.getWinLine()) {
                                case 0:
                                    break;
                                case 1:
                                    for (int j = 0; j < 4; j++) {
                                        if (canvas.getSavedCells()[0][j] != -1) {
                                            canvas.getCursorShadow().setFrame(canvas.getSavedCells()[0][j]);
                                            canvas.getCursorShadow().setPosition((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + canvas.getAnimStep())));
                                            canvas.getLoopGraphics().setClip((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + canvas.getAnimStep())), 40, 40);
                                            canvas.getLoopGraphics().fillRect((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + canvas.getAnimStep())), 40, 40);
                                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int j = 0; j < 4; j++) {
                                        if (canvas.getSavedCells()[0][j] != -1) {
                                            canvas.getCursorShadow().setFrame(canvas.getSavedCells()[0][j]);
                                            canvas.getCursorShadow().setPosition((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + (120 - (canvas.getAnimStep())))));
                                            canvas.getLoopGraphics().setClip((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + (120 - canvas.getAnimStep()))), 40, 40);
                                            canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (j * 40), ((canvas.getBoardY() + (120 - canvas.getAnimStep()))), 40, 40);
                                            canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                        }
                                    }
                                    // falls through
                                case 3:
                                    for (int j = 0; j < 4; j++) {
                                        canvas.getCursorShadow().setFrame(canvas.getMovedCells()[j]);
                                        canvas.getCursorShadow().setPosition((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + (160 - canvas.getAnimStep()))));
                                        canvas.getLoopGraphics().setClip((canvas.getBoardX() + (j * 40)), ((canvas.getBoardY() + (160 - canvas.getAnimStep()))), 40, 40);
                                        canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (j * 40), ((canvas.getBoardY() + (160 - canvas.getAnimStep()))), 40, 40);
                                        canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                                    }
                                    break drawIncoming;
                                default:
                                    break drawIncoming;
                            }
                            for (int j = 0; j < 4; j++) {
                                canvas.getCursorShadow().setFrame(canvas.getMovedCells()[j]);
                                canvas.getCursorShadow().setPosition(
                                        (canvas.getBoardX() + (j * 40)), canvas.getBoardY() - 40 + canvas.getAnimStep());
                                canvas.getLoopGraphics().setClip((canvas.getBoardX() + (j * 40)), canvas.getBoardY() - 40 + canvas.getAnimStep(), 40, 40);
                                canvas.getLoopGraphics().fillRect(canvas.getBoardX() + (j * 40), canvas.getBoardY() - 40 + canvas.getAnimStep(), 40, 40);
                                canvas.getCursorShadow().paint(canvas.getLoopGraphics());
                            }
                        }
                    }
                    // After 8 ticks of 5 px the slid cells are written to the board.
                    canvas.addAnimStep(5);
                    if (canvas.getAnimStep() >= 40) {
                        // write the slid cells into the board
                        placeIncoming: {
                            if (canvas.isWinHorizontal()) {
                                switch (canvas.getWinLine()) {
                                    case 0:
                                        break;
                                    case 1:
                                        for (int j = 0; j < 4; j++) {
                                            if (canvas.getSavedCells()[0][j] != -1) {
                                                canvas.getBoard().setCell(1, j, canvas.getSavedCells()[0][j] + 1);
                                            }
                                        }
                                        break;
                                    case 2:
                                        for (int j = 0; j < 4; j++) {
                                            if (canvas.getSavedCells()[0][j] != -1) {
                                                canvas.getBoard().setCell(2, j, canvas.getSavedCells()[0][j] + 1);
                                            }
                                        }
                                        // falls through
                                    case 3:
                                        for (int j = 0; j < 4; j++) {
                                            canvas.getBoard().setCell(3, j, canvas.getMovedCells()[j] + 1);
                                        }
                                        break placeIncoming;
                                    default:
                                        break placeIncoming;
                                }
                                for (int j = 0; j < 4; j++) {
                                    canvas.getBoard().setCell(0, j, canvas.getMovedCells()[j] + 1);
                                }
                            } else {
                                switch (canvas.getWinLine()) {
                                    case 0:
                                        break;
                                    case 1:
                                        for (int j = 0; j < 4; j++) {
                                            if (canvas.getSavedCells()[0][j] != -1) {
                                                canvas.getBoard().setCell(j, 1, canvas.getSavedCells()[0][j] + 1);
                                            }
                                        }
                                        break;
                                    case 2:
                                        for (int j = 0; j < 4; j++) {
                                            if (canvas.getSavedCells()[0][j] != -1) {
                                                canvas.getBoard().setCell(j, 2, canvas.getSavedCells()[0][j] + 1);
                                            }
                                        }
                                        // falls through
                                    case 3:
                                        for (int j = 0; j < 4; j++) {
                                            canvas.getBoard().setCell(j, 3, canvas.getMovedCells()[j] + 1);
                                        }
                                        break placeIncoming;
                                    default:
                                        break placeIncoming;
                                }
                                for (int j = 0; j < 4; j++) {
                                    canvas.getBoard().setCell(j, 0, canvas.getMovedCells()[j] + 1);
                                }
                            }
                        }

                        canvas.setAnimStep(0);
                        // The refilled board can complete another line at once, which chains
                        // straight into a new line animation.
                        if (canvas.checkWin(true)) {
                            canvas.setState(14);
                            break;
                        }
                        canvas.getCursorSprite().setFrame(41);

                        canvas.redrawHud();
                    }
                }
                break;
                case 16: { // playing
                    // Cursor movement is left to the canvas; this state then draws the remaining
                    // seconds and watches the end time.
                    canvas.updateCursor();

                    // remaining time
                    if (canvas.getLevel() > 300) {
                        // Remaining seconds are end time minus the current time in whole seconds,
                        // shown as 0 once negative; levels above 300 draw them at x 60 instead of
                        // 120.
                        int clock = (int) (canvas.getEndTime() - (System.currentTimeMillis() / 1000));
                        if (clock < 0) {
                            canvas.drawText("0 ", 60, 29, false, false);
                        } else {
                            canvas.drawText("" + clock + " ", 60, 29, false, false);
                        }
                    } else {
                        int clock = (int) (canvas.getEndTime() - (System.currentTimeMillis() / 1000));
                        if (clock < 0) {
                            canvas.drawText("0 ", 120, 29, false, false);
                        } else {
                            canvas.drawText("" + clock + " ", 120, 29, false, false);
                        }
                    }

                    // last ten seconds: alarm sound, time out: game over
                    if (canvas.getEndTime() - (System.currentTimeMillis() / 1000) <= 10) {
                        if (canvas.getEndTime() - (System.currentTimeMillis() / 1000) < 0) {
                            // Level 0 is saved, which state 4 treats as no game to continue, and
                            // the alarm sound is stopped.
                            canvas.setLevel(0);
                            canvas.saveProgress(true);
                            try {
                                canvas.getSounds()[3].stop();
                            } catch (final MediaException ex) {
                                ex.printStackTrace();
                            }
                            // The sprites are created only on the first time-out and reused after
                            // that; a failed load is printed and leaves them null.
                            if (gameOverSpriteOne == null) {
                                try {
                                    gameOverSpriteOne = new Sprite(Image.createImage("/go.png"), 150, 60);
                                    gameOverSpriteTwo = new Sprite(Image.createImage("/go.png"), 150, 60);
                                    gameOverSpriteTwo.setFrame(1);
                                } catch (final Exception ex) {
                                    System.out.println("cant create game over Sprite" + ex);
                                }
                            }
                            // random start positions for the game over sprites
                            switch (canvas.getRng().nextInt() % 5) {
                                case -4:
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth(), canvas.getScreenHeight() / 2);
                                    gameOverSpriteOne.setPosition(0, canvas.getScreenHeight());
                                    break;
                                case -3:
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth(), 0);
                                    gameOverSpriteOne.setPosition(0, canvas.getScreenHeight());
                                    break;
                                case -2:
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth() / 2, 0);
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight());
                                    break;
                                case -1:
                                    gameOverSpriteOne.setPosition(0, 0);
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth(), canvas.getScreenHeight());
                                    break;
                                case 1:
                                    gameOverSpriteTwo.setPosition(0, 0);
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth(), canvas.getScreenHeight());
                                    break;
                                case 2:
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth() / 2, 0);
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight());
                                    break;
                                case 3:
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth(), 0);
                                    gameOverSpriteTwo.setPosition(0, canvas.getScreenHeight());
                                    break;
                                case 4:
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth(), canvas.getScreenHeight() / 2);
                                    gameOverSpriteTwo.setPosition(0, canvas.getScreenHeight() / 2);
                                    break;
                                default:
                                    gameOverSpriteTwo.setPosition(canvas.getScreenWidth() / 2, 0);
                                    gameOverSpriteOne.setPosition(canvas.getScreenWidth() / 2, canvas.getScreenHeight());
                                    break;
                            }

                            // The second continue-menu label is replaced by its asterisk-prefixed
                            // text.
                            canvas.getContinueMenuItems()[1] = "*CONTINUE";
                            // The message sprite is placed at its game-over target at once, so
                            // only the two sprites slide in.
                            canvas.setState(10);
                            canvas.getMessageSprite().setFrame(0);
                            canvas.getMessageSprite().setPosition(22, canvas.getScreenHeight() - 30);
                            break;
                        }
                        if (canvas.getVolume() > 0
                                && canvas.getSounds()[3].getState() != Player.STARTED) {
                            try {
                                canvas.getSounds()[3].start();
                            } catch (final MediaException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                break;
                default: {
                    // Any state number without a case starts a new game on the next tick.
                    canvas.setState(3);
                }
                break;
            }
            // Every tick that reaches the switch, including cases that break out early, ends here,
            // pushing the off-screen buffer to the display.
            canvas.flushGraphics();

        } else {
            /* stop the loop */
            this.cancel();
        }
    }
}
