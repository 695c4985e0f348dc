/*
 * Runs a J2ME block-breaking game on a fixed 240x320 screen. `run` plays the startup logo and
 * title reveal, loads resources, asks for language and sound, and then loops over a numbered menu
 * state machine for campaign play, quick play, options, reset, about, help, scores and exit.
 * `playLevel` runs one level as a frame loop: it reads keys, launches balls, steps physics through
 * `Game`, draws through `drawGame`, and returns a result code. `run` turns that code into stars,
 * unlocks, lives and saved score. Nearly all state is static and shared with `Game`. `run` must
 * start first, because it sets `graphics` and loads the images that the drawing methods use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlockGame {
   /**
    * Graphics of `blockBuffer`. `playLevel` creates it only when it is null, and `run` sets it to
    * null after every level, so each new buffer gets its own context.
    */
   private static Graphics bufferGraphics;
   public static Graphics graphics;
   public static Image introImage;
   private static boolean softkeyBarShown;
   private static boolean progressReset;
   /**
    * Hit-spark slots, used together with `hitY` and `hitFrame` at the same index. `addHit` and
    * `drawGame` only touch slots 0–3.
    */
   private static int[] hitX;
   private static int[] hitY;
   /**
    * 0 marks a free slot. A value n draws `hitFrames[n - 1]` and then rises by one each drawn
    * frame until it passes the image count.
    */
   private static int[] hitFrame;
   /**
    * Milliseconds after `launchTime` before a ball launches by itself, when the player has lives
    * and no ball is in play.
    */
   private static int autoLaunchDelay = 3000;
   private static int idleCounter;
   /**
    * Vertical pixel shift for each stacked block layer. `playLevel` sets it to 11 every frame, so
    * layer 2 of a cell is drawn 22 pixels above layer 0.
    */
   private static int layerOffset;
   /**
    * Recounted by `drawGame` each frame as the number of ball slots with a nonzero state.
    * `playLevel` uses it to gate launches and to detect the end of a level.
    */
   public static int ballCount;
   /**
    * Score shown in the HUD. `drawCounter` moves it toward `roundScore` by a fifth of the gap per
    * unpaused frame.
    */
   private static int displayedScore;
   /**
    * Score of the level in progress. In quick mode `playLevel` starts it from `totalScore`, so it
    * carries over across quick levels.
    */
   public static int roundScore;
   /**
    * Campaign total, to which `roundScore` is added after each won level. In quick mode `run` sets
    * it equal to `roundScore`.
    */
   public static int totalScore;
   public static boolean quickMode;
   /**
    * One-shot flag: the next `drawGame` draws the paddle 4 pixels lower, then clears the flag.
    */
   public static boolean paddleBump;
   private static String[] gameOverTexts;
   /**
    * Set from outside to open the in-level pause menu on the next unpaused frame of `playLevel`.
    * `showPauseMenu` also clears it.
    */
   public static boolean pauseRequested;
   public static Image[] bonusImages;
   /**
    * `Game.time()` value before which a ball cannot be launched. It is set 150 s ahead at level
    * start, so nothing launches until the level intro ends and moves it to 500 ms ahead.
    */
   public static long launchTime;
   /**
    * Divisor for the logo shapes. A shape unit spans 10000 / scale pixels, so scale 20 gives 500
    * pixels per unit and the final 6818 gives about 1.47.
    */
   private static int logoScaleX;
   private static int logoScaleY;
   /**
    * Screen point that the logo shape coordinates are measured from, set to the middle of the
    * 240x320 screen.
    */
   private static long logoCenterX;
   private static long logoCenterY;
   /**
    * Lives for each paddle type: index 0 for quick play, indexes 1 and 2 for the two campaign
    * paddle types. `run` caps each at 5.
    */
   public static short[] lives = new short[3];
   public static int paddleType;
   public static final short[] multipliers = {1, 2, 4};
   public static int auxValue;
   public static int auxFlags;
   public static boolean firstRun = true;
   public static int[] directionOffsets = {0, -15, 0, 15};
   public static long startTime;
   public static int auxCounter;
   public static Image overlayImage;
   /**
    * Level index picked by the level selection screen, or picked at random in quick play.
    */
   private static int selectedLevel;
   /**
    * -1 means no block set is loaded, so the first `loadBlockSet` call always loads.
    */
   private static int currentBlockSet = -1;
   /**
    * Set after the first start of play has loaded the sounds and images. No shown code clears it,
    * so that load runs once per `run`.
    */
   private static boolean gameResourcesLoaded = false;
   /**
    * 1-based menu choice of the current language. -1 before any choice, so the first
    * `chooseLanguage` always applies one.
    */
   private static int currentLanguage = -1;
   public static boolean playing;
   public static boolean inPauseMenu = false;
   public static byte[] waveTable = {15, 17, 18, 20, 21, 22, 24, 25, 26, 27, 28, 29, 29, 30, 30, 30, 30, 30, 29, 29, 28, 27,
         26, 25, 24, 23, 21, 20, 18, 17, 15, 14, 12, 11, 9, 8, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5,
         6, 7, 9, 10, 12, 13};
   /**
    * Counts odd frames after the logo reaches full size. Values below 10 drive a red flash; the
    * logo loop ends after 60.
    */
   private static int introStep;
   private static boolean introDone;
   /**
    * Advances once per unpaused frame. Its low bits pace animations: bit 0 halves the dust and
    * explosion rate, and bits 1 and 3 drive blinking.
    */
   public static int frameCounter;
   /**
    * While set, `playLevel` launches one queued ball whenever `queueDelay` drops below 0. It then
    * resets the delay to 25, giving one ball per 26 frames until `queuedBalls` is empty.
    */
   public static boolean launchingQueue;
   public static int queueDelay;
   public static int queuedBalls;
   public static int collectedItems;
   public static boolean paused = false;
   private static int resultStep;
   /**
    * Animation count returned by `Game.updateAnimations` in `drawGame`. A level cannot end while
    * it is nonzero.
    */
   public static int pendingAnimations;
   /**
    * While true, `drawGame` shows the whole seconds left until `countdownEnd`, then clears the
    * flag and unpauses the game.
    */
   public static boolean countdownActive;
   public static long countdownEnd;
   private static String[] hintTexts;
   /**
    * Destructible blocks summed from `Game.columnBlocks` by `drawGame`. It stays 0 in demo mode
    * because the counting loop is skipped there.
    */
   private static int remainingBlocks;
   /**
    * 0 until exactly one destructible block remains after the first launch. After that it holds
    * the `Game.time()` at which blocks start being removed automatically.
    */
   private static long stuckTimer;
   /**
    * Fireball trail history: one row of six positions per ball slot, newest first. An x of 0 marks
    * an unused entry.
    */
   public static int[][] trailX;
   public static int[][] trailY;
   private static Image[] dustFrames;
   private static Image[] leftPortraits;
   private static Image[] rightPortraits;
   private static Image[] hitFrames;
   private static Image[] paddleFrames;
   private static Image[] chargeFrames;
   private static Image digitsImage;
   public static Image fieldImage;
   private static Image blockBuffer;
   private static Image crackImage;
   private static Image metalBlockImage;
   public static Image ballImage;
   public static Image ballFlashImage;
   /**
    * Indexed as [variant][kind]. The variant comes from bits 6–7 of the block value and the kind
    * from its low five bits. Only kinds 1–8 are filled.
    */
   private static Image[][] blockImages;
   private static Image cannonImage;
   private static Image aimImage;
   /**
    * Green channel of the six outer trail circles, shifting them from orange toward pure red as
    * they age.
    */
   private static int[] fireGreens = {128, 108, 78, 48, 19, 0};
   /**
    * Blue and green channels of the four inner trail circles, running from white through yellow
    * toward orange.
    */
   private static int[] coreBlues = {255, 0, 0, 0};
   private static int[] coreGreens = {255, 255, 192, 128};
   /**
    * 1 while the level is not cleared, 0 once `Game.levelCleared()` reports it cleared. The value
    * is refreshed after every frame and forced to 1 when the player runs out of balls and lives.
    */
   public static int blocksLeft;
   public static int gemCount;
   /**
    * Balls left for the level in progress. `run` copies it from `lives` before `playLevel` and
    * writes it back afterwards.
    */
   public static short currentLives;
   /**
    * `Game.time()` after which the message chosen by `messageIndex` is dropped. `messageIndex` -1
    * means no message.
    */
   public static long messageEnd;
   public static int messageIndex;
   public static boolean aimShown;
   /**
    * Bits 0 and 1 lower the left and right side cannons by 7 pixels for one frame. `drawGame`
    * zeroes the value after drawing.
    */
   public static int cannonFlash;
   /**
    * While true, `drawGame` leaves the softkey mode alone, so the end-of-level screen keeps mode
    * 3.
    */
   public static boolean drawingEndScreen;
   private static Image[] explosionFrames;
   /**
    * Twenty explosion slots. 0 is free; n shows `explosionFrames[n - 1]`.
    */
   private static int[] explosionFrame = new int[20];
   private static int[] explosionX = new int[20];
   private static int[] explosionY = new int[20];
   /**
    * Dust animation per field cell; 154 cells are 11 columns by 14 rows. A nonzero `dustLength`
    * marks the cell as active.
    */
   private static int[] dustFrame = new int[154];
   private static int[] dustLength = new int[154];
   /**
    * Ten floating-text slots. `textLife` counts frames left, and 0 means free.
    */
   private static int[] textX = new int[10];
   private static int[] textY = new int[10];
   private static String[] textValue = new String[10];
   private static int[] textLife = new int[10];
   // logo drawing commands: {2, r, g, b} sets the colour, {7, x, y, w, h} fills a scaled rectangle
   private static short[][] logoShapes = {{2, 255, 0, 0}, {7, -200, -200, 300, 300}, {2, 255, 255, 255}, {7, -57, -9, 3, 18},
         {7, -50, -9, 3, 18}, {7, -50, -9, 13, 3}, {7, -40, -9, 3, 18}, {7, -33, -2, 5, 3}, {7, -24, -9, 3, 18},
         {7, -24, -9, 15, 3}, {7, -24, -2, 10, 3}, {7, -5, -9, 3, 18}, {7, -5, 6, 15, 3}, {7, 8, -9, 3, 18},
         {7, 15, -9, 3, 10}, {7, 15, -9, 17, 3}, {7, 29, -1, 3, 10}, {7, 15, -1, 17, 3}, {7, 15, 6, 17, 3},
         {7, 36, -9, 3, 18}, {7, 43, -9, 15, 18}, {2, 255, 0, 0}, {7, 46, -6, 9, 12}};

   /**
    * Refills all three life counts to 5, zeroes both scores and mirrors these values into `Game`'s
    * saved fields. With `rewind`, it also moves campaign progress back to a restart level, clears
    * results from that level on, and saves.
    */
   private static void resetLives(boolean rewind) {
      lives[0] = 5;
      lives[1] = 5;
      lives[2] = 5;
      roundScore = 0;
      totalScore = 0;
      Game.savedLivesType1 = 5;
      Game.savedLivesType2 = 5;
      Game.savedScore = 0;
      if (rewind) {
         int level;
         // The restart level is the start of the current block of ten, or two levels before the
         // unlocked one if that is later. For example, 27 gives 20, which is below 25, so 25 is
         // used; 21 gives 20, which is not below 19, so 20 is kept.
         if ((level = 10 * (Game.unlockedLevel / 10)) < Game.unlockedLevel - 2) {
            level = Game.unlockedLevel - 2;
         }
         for (int i = level; i < Game.levelResults.length; i++) {
            Game.levelResults[i] = 0;
            // Level states of 2 or more drop by 2; lower states stay as they are. `resetProgress`
            // applies the same step to every level.
            if (Game.levelStates[i] >= 2) {
               Game.levelStates[i] -= 2;
            }
         }
         // The restart level is unlocked again and becomes both the unlocked level and the last
         // level.
         Game.unlockLevel(level, true);
         Game.unlockedLevel = level;
         Game.lastLevel = level;
         Game.saveProgress();
      }
   }

   /**
    * Does a full wipe of lives, high score, unlocked level, stars and level states, then saves.
    * `progressReset` tells the menu loop in `run` to restart level selection from level 0 on its
    * next pass.
    */
   private static void resetProgress() {
      resetLives(false);
      Game.highScore = 0;
      Game.unlockedLevel = 0;
      for (int i = 0; i < Game.levelResults.length; i++) {
         Game.levelResults[i] = 0;
      }
      for (int i = 0; i < Game.levelStates.length; i++) {
         if (Game.levelStates[i] >= 2) {
            Game.levelStates[i] -= 2;
         }
      }
      Game.saveProgress();
      progressReset = true;
   }

   /**
    * Loads block images for one set. It returns at once in demo mode or when the set is already
    * loaded. Kinds 1–6 come from paletted files whose names join the set number and kind digit:
    * set 0 kind 3 reads "blk_03", and set 12 kind 3 reads "blk_123". Row 1 uses the "blk_h"
    * prefix.
    */
   public static void loadBlockSet(int blockSet) {
      if (Game.demoMode) {
         return;
      }
      if (blockSet == currentBlockSet) {
         return;
      }
      // With the old array dropped here, the null check below always builds fresh rows, while the
      // crack and metal images are loaded only once.
      blockImages = null;
      if (crackImage == null) {
         crackImage = Game.loadImage((short) 9280, (short) -5741);
      }
      if (metalBlockImage == null) {
         metalBlockImage = Game.loadImage((short) -19825, (short) 32604);
      }
      if (blockImages == null) {
         blockImages = new Image[2][];
         blockImages[0] = new Image[9];
         blockImages[1] = new Image[9];
      }
      for (int i = 1; i <= 6; i++) {
         blockImages[0][i] = Game.loadPalettedImage("blk_" + blockSet + i + ".pim", "blk_" + blockSet + i + ".ppl");
      }
      // Kinds 7 and 8 come from fixed images that do not depend on the set. Row 1 reuses row 0's
      // kind 8 image.
      blockImages[0][7] = Game.loadImage((short) -14757, (short) 2952);
      blockImages[0][8] = Game.loadImage((short) 24079, (short) -27684);
      for (int i = 1; i <= 6; i++) {
         blockImages[1][i] = Game.loadPalettedImage("blk_h" + blockSet + i + ".pim", "blk_h" + blockSet + i + ".ppl");
      }
      blockImages[1][7] = Game.loadImage((short) -17089, (short) 28908);
      blockImages[1][8] = blockImages[0][8];
      blockImages[0][1].getWidth();
      blockImages[0][1].getHeight();
      // The set number is stored last, so a later call with the same number returns early only
      // after a complete load.
      currentBlockSet = blockSet;
   }

   /**
    * Draws the intro image with the story text box. When not animated, it draws one frame and
    * returns, keeping `introImage` loaded. When animated, it redraws every 20 ms with eight sparks
    * and softkeys until key bit 0 is set, then releases the image and runs garbage collection.
    */
   private static void showStory(boolean animated) {
      if (introImage == null) {
         introImage = Game.loadImage((short) -25178, (short) 20597);
      }
      String text = Game.getText(0);
      if (hitFrames == null && animated) {
         hitFrames = new Image[4];
         for (int i = 0; i < 4; i++) {
            hitFrames[i] = Game.loadPalettedImage("hit2_" + i + ".pim", "hit2_" + i + ".ppl");
         }
      }
      int[] sparkX = new int[8];
      int[] sparkY = new int[8];
      int[] sparkTime = new int[8];
      for (int i = 0; i < 8; i++) {
         // Each spark gets a spot at 83 plus `random() % 71` across and 195 plus `random() % 16`
         // down, and a random start within its 80-frame cycle.
         sparkX[i] = 83 + Game.random() % 71;
         sparkY[i] = 195 + Game.random() % 16;
         sparkTime[i] = Game.random() % 80;
      }
      Game.readKeys();
      do {
         Game.waitFrame(20);
         Game.readKeys();
         graphics.setClip(0, 0, 240, 320);
         int color = graphics.getColor();
         graphics.setColor(0, 0, 0);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(color);
         graphics.drawImage(introImage, 0, 0, 0);
         if (animated) {
            for (int i = 0; i < 8; i++) {
               sparkTime[i]++;
               // A spark restarts at a new spot after 80 frames.
               if (sparkTime[i] > 80) {
                  sparkTime[i] = 0;
                  sparkX[i] = 83 + Game.random() % 71;
                  sparkY[i] = 195 + Game.random() % 16;
               }
               // The four hit images show for 4 frames each, so a spark is visible for the first
               // 16 frames of its cycle and hidden for the rest.
               if (sparkTime[i] < hitFrames.length << 2) {
                  graphics.drawImage(hitFrames[sparkTime[i] / 4], sparkX[i], sparkY[i], 0);
               }
            }
         }
         Game.drawTextBox(0, 106, 240, 320, text, 0, 0, 999, true);
         if (animated) {
            Game.softkeysVisible = true;
            Game.softkeyMode = 1;
            Game.drawSoftkeys();
         }
         Game.canvas.flushScreen();
         // The one-frame mode returns before `endFrame`, key clearing and image release.
         if (!animated) {
            return;
         }
         Game.endFrame();
      } while ((Game.keys & 1) == 0);
      Game.clearKeys(false);
      introImage = null;
      System.gc();
      System.gc();
      Game.sleep(100L);
   }

   /**
    * Repeats the language menu until it returns 1–5; any other result, such as the 9999 that other
    * callers treat as cancel, asks again. Returns false when the same language is picked again, so
    * callers can skip reloading texts.
    */
   private static boolean chooseLanguage() {
      short[] languageIds = {133, -24943, -9097, 3400, 20266};
      String[] languages = {"ENGLISH", "FRANCAIS", "DEUTSCH", "ESPANOL", "ITALIANO"};
      int index = 0;
      int choice;
      while ((choice = Game.showMenu(languages, false, 0, 0, true, 1)) <= 0 || choice > 5) {}
      if (choice == currentLanguage) {
         return false;
      }
      currentLanguage = choice;
      Game.setLanguage(languageIds[choice - 1]);
      return true;
   }

   /**
    * Blocks until the pause menu returns option 1, then clears the pause flags and resets the
    * screen.
    */
   public static void showPauseMenu() {
      inPauseMenu = true;
      pauseRequested = false;
      while (Game.showMenu(Game.pauseMenu, false, 0, 2, true, 1) != 1) {}
      pauseRequested = false;
      inPauseMenu = false;
      Game.resetScreen();
   }

   public static void run(Graphics g) {
      try {
         graphics = g;
         Game.screenGraphics = g;
         currentLives = 5;
         pauseRequested = false;
         playing = true;
         // A red full-screen fill is flushed before `Game.init()`, so the screen already shows the
         // logo's red while init runs.
         graphics.setColor(255, 0, 0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
         Game.canvas.flushScreen();
         Game.init();
         int step = 0;
         Image logo = Game.loadImage((short) 3875, (short) -15632);
         int logoDone = 0;
         logoScaleX = 20;
         logoScaleY = 20;
         logoCenterX = 120L;
         logoCenterY = 160L;
         while (!introDone) {
            Game.waitFrame(20);
            // The logo grows only on odd frames, that is every other 20 ms frame.
            if ((frameCounter & 1) == 1) {
               if (logoScaleY < 6818) {
                  // Each step adds 30 plus a fifteenth of the scale: 20 becomes 51, then 84, and
                  // so on, growing faster as it goes, until both values are capped at 6818.
                  logoScaleX += 30 + logoScaleX / 15;
                  logoScaleY += 30 + logoScaleY / 15;
                  if (logoScaleX > 6818) {
                     logoScaleX = 6818;
                  }
                  if (logoScaleY > 6818) {
                     logoScaleY = 6818;
                  }
               } else {
                  // Once full size, `introStep` counts odd frames. The post-increment test ends
                  // the intro when the step was already 60.
                  logoDone = 1;
                  if (introStep++ == 60) {
                     introDone = true;
                  }
               }
            }
            Game.readKeys();
            // Only the press edge of key bit 0 counts. A press during growth jumps to full size
            // with `introStep` at 10, which skips the red flash. A press after that ends the
            // intro.
            if ((Game.keys & 1) > 0 && (Game.previousKeys & 1) == 0) {
               if (logoDone != 0) {
                  introDone = true;
               } else {
                  logoScaleY = 6818;
                  introStep = 10;
               }
            }
            if (logoDone != 0) {
               if (introStep < 10) {
                  // Steps 0–9 fade the red flash. Green and blue run 250, 200, … 50, reach 0 at
                  // step 5, and climb back to 200 at step 9.
                  if (introStep < 5) {
                     graphics.setColor(255, (5 - introStep) * 50, (5 - introStep) * 50);
                  } else {
                     graphics.setColor(255, (introStep - 5) * 50, (introStep - 5) * 50);
                  }
                  graphics.fillRect(0, 0, 240, 320);
               } else {
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, 0, 240, 320);
                  graphics.drawImage(logo, (240 - logo.getWidth()) / 2, (320 - logo.getHeight()) / 2, 0);
                  graphics.setColor(0, 0, 0);
                  // The credit line is centred and its top sits one and a half font heights above
                  // the bottom edge.
                  graphics.drawString("(C) EXAMPLE GAMES 2006",
                        (240 - graphics.getFont().stringWidth("(C) EXAMPLE GAMES 2006")) / 2,
                        320 - 3 * graphics.getFont().getHeight() / 2, 0);
               }
            } else {
               Graphics target = graphics;
               short[][] shapes = logoShapes;
               // Runs the shape commands. Position and size scale as 10000 × value / scale around
               // the centre. At scale 6818, {7, -57, -9, 3, 18} fills x 120 - 83 = 37, y 160 - 13
               // = 147, width 4 and height 26.
               for (int i = 0; i < shapes.length; i++) {
                  switch (shapes[i][0]) {
                     case 2:
                        target.setColor(shapes[i][1], shapes[i][2], shapes[i][3]);
                        break;
                     case 7:
                        target.fillRect((int) logoCenterX + 10000 * shapes[i][1] / logoScaleX,
                              (int) logoCenterY + 10000 * shapes[i][2] / logoScaleY,
                              10000 * shapes[i][3] / logoScaleX, 10000 * shapes[i][4] / logoScaleY);
                        break;
                     default:
                        break;
                  }
               }
            }
            Game.canvas.flushScreen();
            // `frameCounter` stays still while paused, so the odd-frame logo pacing stops too.
            if (!paused) {
               frameCounter++;
            }
            Game.endFrame();
         }
         // Reveals the title image centred on a white screen. `reveal` rises 3 pixels per pass up
         // to 234, with a 10 ms sleep between passes.
         Image title = Game.loadImage((short) 18565, (short) -31402);
         int titleY = (320 - title.getHeight()) / 2;
         int titleX = (240 - title.getWidth()) / 2;
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setClip(titleX, titleY, title.getWidth(), title.getHeight());
         for (int reveal = 0; reveal < 235; reveal += 3) {
            Game.readKeys();
            // The first press jumps straight to the full image height. A second press sets 9999,
            // which ends the loop after this pass.
            if ((Game.keys & 1) > 0 && (Game.previousKeys & 1) == 0) {
               if (reveal < title.getHeight()) {
                  reveal = title.getHeight();
               } else {
                  reveal = 9999;
               }
            }
            graphics.setClip(titleX, titleY, title.getWidth(), 320);
            graphics.fillRect(titleX, titleY, 200, 320);
            if (reveal < title.getHeight()) {
               graphics.setClip(titleX, titleY, title.getWidth(), reveal);
            } else {
               graphics.setClip(titleX, titleY, title.getWidth(), title.getHeight());
            }
            graphics.drawImage(title, titleX, titleY, 0);
            int sourceLine = 0;
            if (reveal < title.getHeight()) {
               // stretch the not yet revealed part of the title downwards, line by line
               for (int line = reveal; line < 320; line++) {
                  // Because `line` and `sourceLine` rise together, each one-pixel clip from
                  // `reveal` downwards shows image row `reveal`, smearing that row down the
                  // screen.
                  graphics.setClip(titleX, titleY + line, title.getWidth(), 1);
                  graphics.drawImage(title, titleX, titleY + sourceLine, 0);
                  sourceLine++;
               }
            }
            Game.canvas.flushScreen();
            Game.sleep(10L);
         }
         graphics.setClip(0, 0, 240, 320);
         // Fades from white to the blue also used by `wipeScreen`, before loading starts.
         fade(graphics, true);
         startTime = System.currentTimeMillis();
         System.gc();
         System.gc();
         Game.sleep(100L);
         Game.loading = true;
         Game.initStage(2);
         Game.loadArchive(0, (short) 24694, (short) -21083, (short) 4300, (byte) 8, (short) 24080, 0, 5);
         Game.initTexts();
         Game.loading = true;
         // Sound stays off until the sound menu has been answered below.
         SoundPlayer.enabled = false;
         chooseLanguage();
         Game.soundOn = false;
         Game.soundMenu = Game.loadTexts(45, -1);
         int soundChoice;
         // The menu is asked again while it returns 0 or 9999, so the player must pick. Choice 1
         // turns sound on; any other choice turns it off and stores 0.
         for (soundChoice = 0; soundChoice == 0 || soundChoice == 9999; soundChoice = Game.showMenu(Game.soundMenu, false, 0, 2, true, 1)) {}
         Game.settingsSet[0] = true;
         Game.settings[0] = (short) (soundChoice == 1 ? 1 : 0);
         SoundPlayer.enabled = Game.soundOn = Game.settings[0] == 1;
         Game.loadArchive(1, (short) -5483, (short) 10054, (short) -26065, (byte) 3, (short) -11021, 1, 2);
         // Draws one static frame of the story screen before the loads below run.
         showStory(false);
         SoundPlayer.init(8);
         SoundPlayer.load(7, "theme", 1);
         Game.levelData = Game.loadResource((short) -17461);
         Game.levelExtras = Game.loadResource((short) 20712);
         Game.levelStates = Game.loadTable((short) 3803);
         Game.firstLaunch = false;
         // Seeds the random generator from the clock, so quick-play levels and effects vary from
         // run to run.
         Game.setSeed((int) System.currentTimeMillis());
         System.currentTimeMillis();
         Game.setTimeOffset(0L);
         System.gc();
         System.gc();
         Game.sleep(100L);
         graphics.setClip(0, 0, 240, 320);
         System.gc();
         System.gc();
         Game.sleep(100L);
         Game.setLoadingProgress(50);
         Game.loadGameData();
         Game.loading = false;
         firstRun = false;
         SoundPlayer.setVolume(Game.volume);
         SoundPlayer.play(7, 1);
         SoundPlayer.sync();
         // This time the story animates and waits for key bit 0 with the theme playing.
         showStory(true);
         Game.loading = true;
         Game.reloadTexts();
         // Every level up to the saved unlocked level is unlocked again.
         for (int level = 0; level <= Game.unlockedLevel; level++) {
            Game.unlockLevel(level, true);
         }
         int needGc = 0;
         int menuState = 0;
         int nextLevel = 0;
         // Campaign lives and score are restored from the saved values. Quick-play lives always
         // start at 5.
         lives[0] = 5;
         lives[1] = (short) Game.savedLivesType1;
         lives[2] = (short) Game.savedLivesType2;
         totalScore = Game.savedScore;
         gameOverTexts = Game.loadTexts(55, -1);
         Game.loading = false;
         playing = false;
         pauseRequested = false;
         // Each pass runs the branch for `menuState`. The branches are separate `if`s, so a state
         // set by one branch runs later in the same pass: picking option 1 on the main menu goes
         // straight into the campaign branch.
         while (true) {
            if (needGc != 0) {
               System.gc();
               needGc = 0;
            }
            if (progressReset) {
               nextLevel = 0;
               progressReset = false;
            }
            // The theme restarts whenever it has stopped, except while a play state is active.
            if (menuState != 1 && menuState != 2 && !SoundPlayer.isPlaying(7, -1)) {
               SoundPlayer.play(7, 1);
            }
            if (menuState == 0) {
               nextLevel = 0;
               // 9999 keeps the main menu. Results 1 and 2 enter play, and other values select the
               // branches below.
               if ((menuState = Game.showMenu(Game.mainMenu, false, 0, 0, true, 1)) == 9999) {
                  menuState = 0;
               }
               if (menuState == 1 || menuState == 2) {
                  int chosen = menuState;
                  Game.resetScreen();
                  SoundPlayer.stopAll();
                  SoundPlayer.sync();
                  System.gc();
                  Game.resetScreen();
                  // The first start of play loads sounds, portraits, effects, bonus images,
                  // digits, block set 0, trail arrays and physics tables. After that,
                  // `gameResourcesLoaded` skips this work.
                  if (!gameResourcesLoaded) {
                     Game.loading = true;
                     SoundPlayer.load(1, "boy_speak", 7);
                     SoundPlayer.load(2, "girl_speak", 7);
                     SoundPlayer.load(3, "genie", 7);
                     SoundPlayer.load(4, "all3gems", 1);
                     SoundPlayer.load(5, "rounddone", 1);
                     SoundPlayer.load(6, "gameover", 1);
                     SoundPlayer.load(0, "map_theme", 1);
                     leftPortraits = new Image[2];
                     rightPortraits = new Image[2];
                     leftPortraits[0] = Game.loadImage((short) 7959, (short) -11580);
                     leftPortraits[1] = Game.loadImage((short) 12883, (short) -128);
                     rightPortraits[0] = Game.loadImage((short) -29294, (short) 16449);
                     rightPortraits[1] = Game.loadImage((short) -24362, (short) 27909);
                     explosionFrames = new Image[7];
                     for (int i = 0; i < explosionFrames.length; i++) {
                        explosionFrames[i] = Game.loadPalettedImage("explosion2_" + i + ".pim", "explosion2_" + i + ".ppl");
                     }
                     if (overlayImage == null) {
                        overlayImage = Game.loadImage((short) -1247, (short) 14066);
                     }
                     metalBlockImage = Game.loadImage((short) -19825, (short) 32604);
                     bonusImages = new Image[4];
                     bonusImages[0] = Game.loadImage((short) -6730, (short) 10341);
                     bonusImages[1] = Game.loadImage((short) -14200, (short) 1371);
                     bonusImages[2] = Game.loadImage((short) -10223, (short) 5570);
                     bonusImages[3] = Game.loadImage((short) 3660, (short) -15457);
                     digitsImage = Game.loadImage((short) -4792, (short) 8347);
                     dustFrames = new Image[8];
                     for (int i = 0; i < dustFrames.length; i++) {
                        dustFrames[i] = Game.loadPalettedImage("c_dust_" + i + ".pim", "c_dust_" + i + ".ppl");
                     }
                     aimImage = Game.loadImage((short) 1929, (short) -13734);
                     loadBlockSet(0);
                     cannonImage = Game.loadImage((short) 21533, (short) -26162);
                     if (hitFrames == null) {
                        hitFrames = new Image[4];
                        for (int i = 0; i < 4; i++) {
                           hitFrames[i] = Game.loadPalettedImage("hit2_" + i + ".pim", "hit2_" + i + ".ppl");
                        }
                     }
                     trailX = new int[10][];
                     trailY = new int[10][];
                     for (int i = 0; i < 10; i++) {
                        trailX[i] = new int[6];
                        trailY[i] = new int[6];
                     }
                     Game.initEffects();
                     Game.resetItems();
                     Game.initField();
                     Game.setBackground(0);
                     Game.loading = true;
                     hitFrame = new int[20];
                     hitX = new int[20];
                     hitY = new int[20];
                     Game.initPhysics();
                     hintTexts = Game.loadTexts(37, -1);
                     Game.bounceTable = Game.loadTable((short) -8746);
                     Game.loading = false;
                     gameResourcesLoaded = true;
                  }
                  // When both campaign paddle types have no lives left, all counts are refilled
                  // before play.
                  if (lives[1] == 0 && lives[2] == 0) {
                     resetLives(false);
                  }
                  roundScore = 0;
                  // Campaign play continues from the saved total. Quick play starts from zero with
                  // 5 quick-play lives.
                  if (chosen == 1) {
                     totalScore = Game.savedScore;
                  } else {
                     totalScore = 0;
                     lives[0] = 5;
                  }
               }
            }
            if (menuState == 1) {
               quickMode = false;
               lives[1] = (short) Game.savedLivesType1;
               lives[2] = (short) Game.savedLivesType2;
               SoundPlayer.stop(7);
               SoundPlayer.sync();
               // -1 from level selection returns to the main menu and stops all sound.
               if ((selectedLevel = Game.selectLevel(graphics, nextLevel)) == -1) {
                  menuState = 0;
                  SoundPlayer.stopAll();
                  SoundPlayer.sync();
                  continue;
               }
               nextLevel = selectedLevel;
               // The chosen paddle type's lives move into `currentLives` and the stored count is
               // zeroed while the level plays. A negative result puts the remainder back.
               currentLives = lives[paddleType];
               lives[paddleType] = 0;
               int result = playLevel(selectedLevel);
               playing = false;
               bufferGraphics = null;
               Game.clearKeys(false);
               // -2 means quit to the main menu and -1 means quit to level selection. In both
               // cases no stars or score are added.
               if (result < 0) {
                  if (result == -2) {
                     menuState = 0;
                  }
                  lives[paddleType] = currentLives;
                  needGc = 1;
               }
               short stars = (short) result;
               if (result > 0) {
                  totalScore += roundScore;
                  // `result` is the star count. Results store stars in the high byte and keep the
                  // low byte. When a level beats its old stars, the gain decides how many locked
                  // later levels to unlock: a first clear with 2 stars unlocks 2, and going from 1
                  // to 3 stars unlocks 2 more.
                  int unlocks = result;
                  // results hold the stars in the high byte
                  if (Game.levelResults[nextLevel] >> 8 < stars) {
                     if (Game.levelResults[nextLevel] >> 8 > 0) {
                        unlocks = stars - (Game.levelResults[nextLevel] >> 8);
                     }
                     Game.levelResults[nextLevel] = (short) ((stars << 8) + (Game.levelResults[nextLevel] & 0xff));
                     for (int level = nextLevel + 1; level < Game.levelStates.length; level++) {
                        // Unlocking stops after the first barrier level. The barrier level itself
                        // can still be unlocked if unlocks remain.
                        if (unlocks > 0 && Game.isLevelLocked(level)) {
                           Game.unlockLevel(level, true);
                           unlocks--;
                        }
                        if (Game.isLevelBarrier(level)) {
                           break;
                        }
                     }
                  }
                  // Level 49 is the final level, so clearing it shows the ending and returns to
                  // the main menu.
                  if (nextLevel == 49) {
                     showEnding();
                     menuState = 0;
                  }
                  nextLevel++;
                  needGc = 1;
               }
               if (lives[paddleType] > 5) {
                  lives[paddleType] = 5;
               }
               if (Game.highScore < totalScore) {
                  Game.highScore = totalScore;
               }
               // Game over once both campaign paddle types have no lives left.
               if (lives[1] + lives[2] == 0) {
                  int done = 0;
                  int newRecord = 0;
                  SoundPlayer.play(6, 1);
                  Game.gameOverMenu[2] = totalScore + " " + gameOverTexts[0];
                  // The high score was already raised to `totalScore` above, so this branch runs
                  // whenever the total equals the high score.
                  if (Game.highScore <= totalScore) {
                     newRecord = 1;
                     Game.gameOverMenu[3] = gameOverTexts[1];
                     Game.highScore = totalScore;
                  } else {
                     Game.gameOverMenu[3] = gameOverTexts[2] + " " + Game.highScore;
                  }
                  Game.gameOverMenu[5] = gameOverTexts[4];
                  while (done == 0) {
                     if (newRecord != 0) {
                        // While waiting, the record line switches between the text and an empty
                        // string every 500 ms. It is checked each time `showMenu` returns.
                        if (System.currentTimeMillis() / 500L % 2L == 0L) {
                           Game.gameOverMenu[3] = gameOverTexts[1];
                        } else {
                           Game.gameOverMenu[3] = "";
                        }
                     }
                     int choice = Game.showMenu(Game.gameOverMenu, false, 0, 5, true, 1);
                     Game.clearKeys(false);
                     if (choice == 1) {
                        // Retry goes to the start of the block of ten before the last level. For
                        // example, last level 23 gives 22 / 10 × 10 = 20, and last level 0 gives
                        // 0.
                        nextLevel = (Game.lastLevel - 1) / 10 * 10;
                        done = 1;
                     }
                     if (choice == 2) {
                        menuState = 0;
                        done = 1;
                     }
                  }
                  SoundPlayer.stop(6);
                  // Refills lives, zeroes scores and rewinds campaign progress, then saves.
                  resetLives(true);
               }
               if (Game.promptEnabled && Game.showPrompt() == -2) {
                  menuState = 0;
               }
               // Lives and total are saved after every campaign level, whatever its result.
               Game.savedLivesType1 = lives[1];
               Game.savedLivesType2 = lives[2];
               Game.savedScore = totalScore;
               Game.saveProgress();
            }
            if (menuState == 2) {
               SoundPlayer.stop(7);
               SoundPlayer.sync();
               quickMode = true;
               // Quick play picks a random index below the count of unlocked levels, with at least
               // 1 level counted.
               int unlocked = 0;
               for (int level = 0; level < Game.levelStates.length; level++) {
                  if (!Game.isLevelLocked(level)) {
                     unlocked++;
                  }
               }
               if (unlocked == 0) {
                  unlocked = 1;
               }
               // Indexes whose next level is a multiple of ten move down by one: 9 becomes 8 and
               // 19 becomes 18.
               if (((selectedLevel = Game.random() % unlocked) + 1) % 10 == 0) {
                  selectedLevel--;
               }
               paddleType = 1 + Game.random() % 2;
               currentLives = lives[0];
               int result = playLevel(selectedLevel);
               playing = false;
               bufferGraphics = null;
               // `playLevel` starts quick-mode `roundScore` from `totalScore`, so copying it back
               // carries the score into the next quick level.
               totalScore = roundScore;
               lives[0] = currentLives;
               if (lives[0] > 5) {
                  lives[0] = 5;
               }
               Game.clearKeys(false);
               if (result == -1) {
                  needGc = 1;
                  selectedLevel = 0;
                  menuState = 0;
               }
               // Quick-play game over. Row 5 of the shared game-over menu is swapped for the
               // quick-play text and restored afterwards.
               if (lives[0] == 0) {
                  Game.gameOverMenu[2] = totalScore + " " + gameOverTexts[0];
                  if (Game.highScore < totalScore) {
                     Game.gameOverMenu[3] = gameOverTexts[1];
                     Game.highScore = totalScore;
                  } else {
                     Game.gameOverMenu[3] = gameOverTexts[2] + " " + Game.highScore;
                  }
                  String previous = Game.gameOverMenu[5];
                  Game.gameOverMenu[5] = gameOverTexts[3];
                  int done = 0;
                  while (done == 0) {
                     int choice = Game.showMenu(Game.gameOverMenu, false, 0, 5, true, 1);
                     Game.clearKeys(false);
                     // Retrying clears the quick-play score and refills its 5 lives.
                     if (choice == 1) {
                        roundScore = 0;
                        totalScore = 0;
                        lives[0] = 5;
                        done = 1;
                     }
                     if (choice == 2) {
                        menuState = 0;
                        done = 1;
                     }
                  }
                  Game.gameOverMenu[5] = previous;
               }
            }
            if (menuState == 4) {
               int choice;
               // Any nonzero options result saves progress. The entry three from the end opens the
               // language menu, and the entry two from the end opens the reset menu.
               if ((choice = Game.showMenu(Game.optionsMenu, false, 0, 2, true, -1)) != 0) {
                  Game.saveProgress();
               }
               // After a language change, the text tables are reloaded. Tables that are only
               // loaded on demand are reloaded only if already present.
               if (choice == Game.optionsMenu.length - 2 - 1 && chooseLanguage()) {
                  Game.loading = true;
                  Game.resetScreen();
                  Game.reloadTexts();
                  if (Game.extraTexts != null) {
                     Game.extraTexts = Game.loadTexts(38, -1);
                  }
                  if (Game.titleText != null) {
                     Game.loadTexts(42, -1);
                     Game.titleText = Game.lastTexts[0];
                  }
                  Game.helpTexts = Game.loadTexts(43, -1);
                  Game.aboutTexts = Game.loadTexts(44, -1);
                  hintTexts = Game.loadTexts(37, -1);
                  gameOverTexts = Game.loadTexts(55, -1);
                  Game.labelTexts = Game.loadTexts(40, -1);
                  Game.loadTexts(41, -1);
                  new String(Game.lastTexts[0]);
                  new String(Game.lastTexts[1]);
                  if (Game.messages != null) {
                     Game.messages = Game.loadTexts(24, -1);
                  }
                  Game.loadingText = Game.getText(1);
                  Game.loading = false;
               }
               if (choice == Game.optionsMenu.length - 2) {
                  // The reset confirmation is state 41; leaving it always goes back to options
                  // (state 4).
                  menuState = 41;
                  Game.menuSelection = 5;
               }
               if (choice == 9999) {
                  menuState = 0;
               }
            }
            if (menuState == 41) {
               int choice;
               // 1 and 9999 go back without changes; 2 wipes all progress first.
               if ((choice = Game.showMenu(Game.resetMenu, false, 0, 4, true, -1)) == 1) {
                  menuState = 4;
               } else if (choice == 2) {
                  resetProgress();
                  menuState = 4;
               } else if (choice == 9999) {
                  menuState = 4;
               }
            }
            if (menuState == 5) {
               // The about and help texts load on first use and are kept afterwards.
               if (Game.aboutTexts == null) {
                  Game.aboutTexts = Game.loadTexts(44, -1);
               }
               if (Game.showMenu(Game.aboutTexts, true, 0, 0, true, -1) == 9999 && menuState == 5) {
                  menuState = 0;
               }
            }
            if (menuState == 6) {
               if (Game.helpTexts == null) {
                  Game.helpTexts = Game.loadTexts(43, -1);
               }
               if (Game.showMenu(Game.helpTexts, true, 0, 0, true, -1) == 9999) {
                  menuState = 0;
               }
            }
            if (menuState == 7) {
               // The score menu shows the high score in row 1, and any positive choice goes back
               // to the main menu.
               Game.scoreMenu[1] = "" + Game.highScore;
               int choice = Game.showMenu(Game.scoreMenu, false, 0, 3, true, -1);
               int selected = 0;
               if (choice > 0) {
                  menuState = 0;
               }
            }
            if (menuState == 8) {
               Game.clearKeys(false);
               int choice;
               // Confirming exit saves, stops sound, fades to white, sets `Game.quit` and leaves
               // `run`.
               if ((choice = Game.showMenu(Game.exitMenu, false, 0, 2, true, -1)) == 1) {
                  Game.saveProgress();
                  SoundPlayer.stopAll();
                  SoundPlayer.sync();
                  fade(graphics, false);
                  Game.quit = true;
                  return;
               }
               if (choice == 2 || choice == 9999) {
                  menuState = 0;
               }
            }
            // Each pass ends by unpausing `Game`, so no menu branch leaves it paused.
            Game.setPaused(false);
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Releases the level field, shows message 33, then animates four drifting waves and a rocking
    * boat behind the ending text until key bit 0 is pressed.
    */
   private static void showEnding() {
      Game.releaseField();
      Game.resetItems();
      Game.scrollOffset = 0;
      Game.showMessage(33, 2);
      String text = Game.getText(2228224);
      // Sets the fill colour that the clear in the loop below uses.
      graphics.setColor(43, 129, 193);
      graphics.setClip(0, 0, 240, 320);
      for (int i = 0; i < 4; i++) {
         if (Game.waveImages[i] == null) {
            Game.waveImages[i] = Game.loadPalettedImage("wave" + i + ".pim", "wave" + i + ".ppl");
         }
      }
      int[] waveX = new int[4];
      int[] waveY = new int[4];
      for (int i = 0; i < 4; i++) {
         waveX[i] = Game.random() % 240;
         waveY[i] = Game.random() % 320;
      }
      if (Game.boatImages == null) {
         Game.boatImages = new Image[4];
         for (int i = 0; i < Game.boatImages.length; i++) {
            Game.boatImages[i] = Game.loadPalettedImage("boat" + i + ".pim", "boat" + i + ".ppl");
         }
      }
      Game.softkeysVisible = true;
      Game.softkeyMode = 1;
      Game.readKeys();
      while ((Game.keys & 1) == 0) {
         Game.waitFrame(20);
         Game.readKeys();
         graphics.fillRect(0, 0, 240, 320);
         long now = System.currentTimeMillis();
         for (int i = 0; i < 4; i++) {
            // Waves drift one pixel left per 20 ms frame. Past -94 they re-enter at x 240 with a
            // new y.
            waveX[i]--;
            if (waveX[i] < -94) {
               waveX[i] = 240;
               waveY[i] = 2 * Game.random() % 320;
            }
            // Adding the wave index to the 200 ms step staggers the wave frames so they do not
            // animate in step.
            short frame = Game.waveAnimation[(int) ((now / 200L + i) % Game.waveAnimation.length)];
            graphics.drawImage(Game.waveImages[frame], waveX[i], waveY[i], 0);
         }
         graphics.drawImage(Game.boatImages[Game.boatAnimation[(int) (System.currentTimeMillis() / 250L % Game.boatAnimation.length)]], 102, 199, 0);
         Game.drawTextBox(24, 24, 192, 272, text, 0, 0, 10000, true);
         Game.drawSoftkeys();
         Game.canvas.flushScreen();
         Game.endFrame();
      }
      Game.clearKeys(false);
   }

   /**
    * With `toBlue` false, it fades black to white in steps of 4: 64 frames from 0 to 252, with 4
    * ms sleeps. With `toBlue` true, it fades white toward the blue backdrop, lowering red by 5,
    * green by 3 and blue by 2 until each passes its limit.
    */
   private static void fade(Graphics g, boolean toBlue) {
      int level = 0;
      if (!toBlue) {
         while (level <= 255) {
            g.setColor(level, level, level);
            g.fillRect(0, 0, 240, 320);
            level += 4;
            Game.canvas.flushScreen();
            Game.sleep(4L);
         }
         return;
      }
      int changing = 255;
      int blue = 255;
      int green = 255;
      int red = 255;
      if (toBlue) {
         // The loop ends after a frame in which no channel changed. Red needs 43 steps (ending at
         // 40), green 42 (129) and blue 31 (193), so 44 frames are drawn and the last is (40, 129,
         // 193).
         while (changing >= 0) {
            g.setColor(red, green, blue);
            g.fillRect(0, 0, 240, 320);
            changing = -1;
            if (red > 43) {
               red -= 5;
               changing = 1;
            }
            if (green > 129) {
               green -= 3;
               changing = 1;
            }
            if (blue > 193) {
               changing = 1;
               blue -= 2;
            }
            Game.canvas.flushScreen();
            Game.sleep(4L);
         }
         return;
      }
   }

   /**
    * Takes the first free slot among 0–3. When all four are busy, the hit is dropped.
    */
   public static void addHit(int x, int y) {
      for (int i = 0; i < 4; i++) {
         if (hitFrame[i] == 0) {
            hitFrame[i] = 1;
            hitX[i] = x;
            hitY[i] = y;
            return;
         }
      }
   }

   /**
    * Plays one level and returns: 0 when demo mode finishes or the tutorial is failed; 1 at any
    * quick-mode end; the `Game.showResults` value after a campaign end; 1–3 for pause choices 4–7;
    * -1 for quit to level selection; and -2 for quit to the main menu.
    */
   public static int playLevel(int level) {
      SoundPlayer.stopAll();
      SoundPlayer.sync();
      SoundPlayer.stop(0);
      SoundPlayer.stop(7);
      System.gc();
      Game.setupLevel(11, 210, 283, level);
      Game.prepareLevel();
      // Effect arrays are reallocated because the end of every level sets them to null.
      textLife = new int[10];
      explosionFrame = new int[20];
      hitFrame = new int[20];
      dustFrame = new int[154];
      int type;
      // Charge images load only for paddle type 1. Paddle images are named by type and frame, so
      // type 2 frame 1 reads "paddle_21".
      if ((type = paddleType) == 1) {
         chargeFrames = null;
         chargeFrames = new Image[3];
         for (int i = 0; i < chargeFrames.length; i++) {
            chargeFrames[i] = Game.loadPalettedImage("charge_" + i + ".pim", "charge_" + i + ".ppl");
         }
      }
      paddleFrames = null;
      paddleFrames = new Image[3];
      for (int i = 0; i < paddleFrames.length; i++) {
         String name = "paddle_" + type + "" + i;
         paddleFrames[i] = Game.loadPalettedImage(name + ".pim", name + ".ppl");
      }
      resultStep = 0;
      collectedItems = 0;
      if (!Game.demoMode) {
         roundScore = 0;
      }
      // Quick mode continues from the running total instead of zero.
      if (quickMode) {
         roundScore = totalScore;
      }
      Game.resetPaddle();
      Game.comboCount = 0;
      stuckTimer = 0L;
      gemCount = 0;
      blocksLeft = 1;
      ballCount = 0;
      displayedScore = 0;
      Game.cannonsActive = false;
      Game.bulletData = new int[20];
      Game.powerUps[0] = false;
      Game.gemsCollected = 0;
      Game.gemBonus = 0;
      idleCounter = 0;
      Game.resetEffects();
      int scoreAdded = 0;
      int messageShown = 0;
      int endScreenDone = 0;
      int flags = 0;
      pendingAnimations = 0;
      graphics.setClip(0, 0, 240, 320);
      Game.buildField();
      Game.drawHud();
      // The 209x198 buffer keeps a copy of the field background starting 16 pixels in. `drawGame`
      // copies a 19-pixel strip back from it to erase a column before redrawing its blocks.
      if (blockBuffer == null && !Game.demoMode) {
         blockBuffer = Image.createImage(209, 198);
      }
      if (!Game.demoMode) {
         if (bufferGraphics == null) {
            bufferGraphics = blockBuffer.getGraphics();
         }
         bufferGraphics.drawImage(fieldImage, -16, 0, 0);
      }
      aimShown = false;
      // Stays 1 until a ball is in play. It blocks the cleared-level check and the single-block
      // timer before the first launch.
      int firstLaunch = 1;
      int pauseMenuOpen = 0;
      launchTime = Game.time() + 150000L;
      // 0 here; the real value is set from `Game.levelCleared()` after each frame.
      blocksLeft = 0;
      Game.bonusDelay = 1000;
      Game.showHint = false;
      messageIndex = -1;
      displayedScore = roundScore;
      Game.invalidate(0, 0, 240, 320);
      // The tutorial opens with the message for its step: steps 0–4 map to messages 23, 26, 28, 30
      // and 32.
      if (Game.tutorialMode) {
         int[] tutorialMessages = {23, 26, 28, 30, 32};
         Game.showMessage(tutorialMessages[Game.tutorialStep], 1);
         Game.invalidate(0, 0, 240, 320);
      }
      Game.setSoftkeys(Game.launchSoftkeys, false);
      boolean wasLoading = Game.loading;
      Game.loading = false;
      Game.loading = wasLoading;
      // Demo mode shows message 0 for two seconds.
      if (Game.demoMode) {
         messageIndex = 0;
         messageEnd = Game.time() + 2000L;
      }
      pauseRequested = false;
      playing = true;
      while (true) {
         Game.waitFrame(40);
         if (Game.demoMode && Game.demoFinished()) {
            return 0;
         }
         // when a single block is left for too long, clear one block every frame
         if (firstLaunch == 0 && remainingBlocks == 1 && !Game.specialLevel && !Game.tutorialMode) {
            // The first time one destructible block remains, a 15 s timer starts. On level 0
            // outside quick mode and with hints on, a hint message and a 3 s countdown pause also
            // start. After the timer, each frame hits the first destructible block in layer 0 and
            // takes back one gem if any are held.
            if (stuckTimer == 0L) {
               if (Game.currentLevel == 0 && !quickMode && Game.hintsEnabled) {
                  Game.showMessage(35, 1);
                  Game.invalidate(0, 0, 240, 320);
                  Game.setPaused(true);
                  countdownActive = true;
                  paused = true;
                  countdownEnd = System.currentTimeMillis() + 3000L;
               }
               stuckTimer = Game.time() + 15000L;
            } else if (stuckTimer < Game.time()) {
               for (int cell = 0; cell < 154; cell++) {
                  if (Game.blockLayers[0][cell] > 0 && !Game.isIndestructible(Game.blockLayers[0][cell] & 0x1f)) {
                     Game.hitBlock(-2, cell);
                     break;
                  }
               }
               if (gemCount > 0) {
                  gemCount--;
                  Game.gemsCollected--;
               }
            }
         }
         if (firstLaunch != 0 && ballCount >= 1) {
            firstLaunch = 0;
         }
         // Reset every frame because `drawGame` uses it for all layer offsets.
         layerOffset = 11;
         Game.readKeys();
         // A level ends when no balls or lives are left, or when it is cleared after the first
         // launch. In both cases it also waits for queued balls and running animations to finish.
         if ((ballCount == 0 && currentLives == 0 || blocksLeft == 0 && firstLaunch == 0) && queuedBalls == 0 && pendingAnimations == 0) {
            // Running out of balls and lives counts as failure even when the field is also clear.
            if (ballCount == 0 && currentLives == 0) {
               blocksLeft = 1;
            }
            Game.cannonsActive = false;
            // Win path: tutorial steps 0–3 show their closing message (25, 27, 29, 31), the
            // round-done sound plays, and `roundScore` is added to the saved score only once.
            if (ballCount == 0 && blocksLeft == 0) {
               if (Game.tutorialMode && Game.tutorialStep < 4) {
                  int[] tutorialMessages = {25, 27, 29, 31};
                  Game.showMessage(tutorialMessages[Game.tutorialStep], 1);
               }
               SoundPlayer.play(5, 1);
               if (scoreAdded == 0) {
                  Game.savedScore += roundScore;
                  scoreAdded = 1;
               }
            }
            // Quick mode skips the failure screen and ends at once.
            if (quickMode) {
               endScreenDone = 1;
            }
            // Failure screen: the first time, with hints on, it shows a random hint chosen from 12
            // texts for paddle type 1 or 10 texts otherwise. It keeps drawing until the message
            // state returns to 0, and key bits 1 or 4 dismiss it.
            if (blocksLeft > 0 && endScreenDone == 0) {
               if (messageShown == 0 && Game.hintsEnabled) {
                  if (paddleType == 1) {
                     Game.setMessage(Game.getText(1376256 + Game.random() % 12));
                  } else {
                     Game.setMessage(Game.getText(1310720 + Game.random() % 10));
                  }
                  messageShown = 1;
                  paused = true;
               }
               drawingEndScreen = true;
               drawGame();
               drawingEndScreen = false;
               if (Game.messageState() == 0) {
                  endScreenDone = 1;
                  paused = false;
               }
               Game.softkeyMode = 3;
               Game.drawSoftkeys();
               Game.invalidate(0, 320 - Game.softkeyHeight, 240, Game.softkeyHeight);
               if ((Game.keys & 1) > 0 || (Game.keys & 4) > 0) {
                  Game.dismiss(4, null);
               }
            }
            // Releases the level's images and effect arrays, and `Game.releaseLevel()` frees the
            // field before returning.
            if (blocksLeft == 0 || endScreenDone != 0) {
               Game.resetScreen();
               fieldImage = null;
               textLife = null;
               dustFrame = null;
               explosionFrame = null;
               hitFrame = null;
               Game.bulletData = null;
               blockBuffer = null;
               Game.releaseLevel();
               if (quickMode) {
                  return 1;
               }
               // A failed tutorial returns 0 without showing results.
               if (Game.tutorialMode && blocksLeft > 0) {
                  return 0;
               }
               Game.softkeysVisible = true;
               playing = false;
               int result = Game.showResults(Game.currentLevel, collectedItems, Game.gemsCollected, Game.gemBonus, roundScore);
               resultStep++;
               wipeScreen();
               resultStep = 0;
               Game.softkeysVisible = false;
               return result;
            }
         } else {
            if (!paused) {
               // `level` stops being the level index here: any value above -1 means the level
               // intro is still running. A key press speeds the intro. When `updateIntro(false)`
               // reports it finished, `level` becomes -1, play softkeys appear, launching opens in
               // 500 ms and hints start at once in the tutorial or after 20 s otherwise.
               if (level > -1) {
                  if ((Game.keys & 1) > 0 && (Game.previousKeys & 1) == 0) {
                     Game.updateIntro(true);
                  }
                  if (!Game.updateIntro(false)) {
                     level = -1;
                     Game.setSoftkeys(Game.playSoftkeys, true);
                     launchTime = Game.time() + 500L;
                     if (Game.tutorialMode) {
                        Game.nextHintTime = Game.time();
                     } else {
                        Game.nextHintTime = Game.time() + 20000L;
                     }
                  }
               } else {
                  if ((Game.keys & 1) > 0 && (Game.previousKeys & 1) == 0) {
                     // A press launches when no ball is in play and `launchTime` has passed.
                     // Without a press, a ball launches by itself 3 s (`autoLaunchDelay`) later.
                     // Each successful launch costs one life, but queued balls do not.
                     if (currentLives > 0 && ballCount == 0 && launchTime < Game.time() && Game.launchBall()) {
                        currentLives--;
                     }
                  } else if (currentLives > 0 && ballCount == 0 && launchTime + autoLaunchDelay < Game.time() && Game.launchBall()) {
                     currentLives--;
                  }
                  if (launchingQueue && --queueDelay < 0) {
                     queueDelay = 25;
                     if (queuedBalls > 0) {
                        queuedBalls--;
                        Game.launchBall();
                     } else {
                        launchingQueue = false;
                     }
                  }
                  // Passes key bits 0x08, 0x10, 0x40 and 0x01 as four flags.
                  Game.handleInput((Game.keys & 8) > 0, (Game.keys & 0x10) > 0, (Game.keys & 0x40) > 0, (Game.keys & 1) > 0);
               }
               // The pause key's press edge (bit 4) or an outside request opens the pause menu.
               // Keys are cleared only when the key caused it.
               if ((Game.keys & 4) > 0 && (Game.previousKeys & 4) == 0 || pauseRequested) {
                  if (!pauseRequested) {
                     Game.clearKeys(false);
                  }
                  pauseRequested = false;
                  paused = true;
                  pauseMenuOpen = 1;
                  Game.setPaused(true);
                  Game.keys = 0;
               }
               Game.updateBalls();
            }
            // Drawing is skipped on the frame that opens the pause menu.
            if (pauseMenuOpen == 0) {
               drawGame();
            }
         }
         if (paused && pauseMenuOpen != 0) {
            int choice;
            if (quickMode) {
               choice = Game.showMenu(Game.quickPauseMenu, false, 0, 2, false, -1);
            } else {
               choice = Game.showMenu(Game.levelPauseMenu, false, 0, 2, false, -1);
            }
            // Choice 7 unlocks all 50 levels and gives every starless level one star (256 is 1 in
            // the high byte), then ends like choice 4.
            if (choice == 7) {
               for (int i = 0; i < 50; i++) {
                  Game.unlockLevel(i, true);
                  if (Game.levelResults[i] >> 8 < 1) {
                     Game.levelResults[i] = 256;
                  }
               }
               choice = 4;
            }
            // Choices 4–6 end the level with 1–3 stars.
            if (choice >= 4 && choice <= 6) {
               paused = false;
               return choice - 3;
            }
            // Resuming starts a 3 s countdown. Before the first launch, outside demo mode, the
            // countdown ends at once.
            if (choice == 1 || choice == 9999) {
               pauseRequested = false;
               pauseMenuOpen = 0;
               countdownActive = true;
               countdownEnd = System.currentTimeMillis() + 3000L;
               if (firstLaunch != 0 && !Game.demoMode) {
                  countdownEnd = System.currentTimeMillis();
               }
               Game.invalidate(0, 0, 240, 320);
               Game.pauseSnapshot = null;
            }
            // Both quit choices release the level and wipe the screen. Choice 3 returns -2 (main
            // menu) and choice 2 returns -1 (level selection).
            if (choice == 2 || choice == 3) {
               pauseRequested = false;
               fieldImage = null;
               textLife = null;
               dustFrame = null;
               explosionFrame = null;
               hitFrame = null;
               Game.bulletData = null;
               blockBuffer = null;
               Game.releaseLevel();
               wipeScreen();
               paused = false;
               if (choice == 3) {
                  return -2;
               }
               Game.pauseSnapshot = null;
               return -1;
            }
         }
         if (Game.fadeState == 0 && !paused) {
            graphics.setClip(0, 0, 240, 320);
            Game.drawOverlay();
         }
         Game.canvas.flushScreen();
         // Refreshed after drawing, so the next frame's end check sees the state produced by this
         // frame.
         if (Game.levelCleared()) {
            blocksLeft = 0;
         } else {
            blocksLeft = 1;
         }
         Game.endFrame();
         if (!paused) {
            frameCounter++;
         }
      }
   }

   /**
    * Covers the screen with the blue backdrop in 40x53 tiles, left to right and top to bottom,
    * flushing after each tile. That is six tiles per row on rows 0, 53, … 318, so 42 tiles with a
    * 5 ms sleep each.
    */
   private static void wipeScreen() {
      Game.clearKeys(false);
      graphics.setColor(43, 129, 193);
      for (int y = 0; y < 320; y += 53) {
         int x = 0;
         while (x < 240) {
            graphics.setClip(x, y, 40, 53);
            graphics.fillRect(x, y, 40, 53);
            x += 40;
            Game.canvas.flushScreen();
            Game.sleep(5L);
         }
      }
   }

   /**
    * Moves `shown` toward `target` by a fifth of the gap, at least 1, except while paused, and
    * never moves it down. Going from 0 to 1000 shows 200, then 360, then 488. It pads with zeros
    * to `digits` and draws at y 7, the value every caller passes.
    */
   private static int drawCounter(Graphics g, int target, int shown, int digits, int x, int y) {
      if (shown < target && !paused) {
         int step;
         if ((step = (target - shown) / 5) == 0) {
            step = 1;
         }
         shown += step;
      }
      String text;
      for (text = "" + shown; text.length() < digits; text = "0" + text) {}
      drawDigits(g, text, x, 7);
      return shown;
   }

   /**
    * Draws right-aligned: the last character goes at `x` and each earlier one 9 pixels further
    * left. The digits image is a vertical strip of 11-pixel glyphs, so a 9x11 clip with the image
    * shifted up by digit × 11 shows one glyph. For "305", the 3 is drawn 18 pixels left of `x`
    * with the strip 33 pixels up.
    */
   private static void drawDigits(Graphics g, String text, int x, int y) {
      for (int i = 0; i < text.length(); i++) {
         int digit = text.charAt(text.length() - i - 1) - 48;
         g.setClip(x - i * 9, y, 9, 11);
         Game.drawImage(digitsImage, x - i * 9, y - digit * 11);
      }
   }

   /**
    * Draws one game frame and updates state that `playLevel` relies on. It recounts `ballCount`,
    * `remainingBlocks` and `pendingAnimations`, redraws dirty block columns into `fieldImage`, and
    * advances the dust, spark, explosion and floating-text animations. It also ends a finished
    * countdown by unpausing. The field is drawn at offset x 16, y 38.
    */
   public static void drawGame() {
      graphics.setClip(0, 0, 240, 320);
      if (240 > fieldImage.getWidth()) {
         int color = graphics.getColor();
         graphics.setColor(0, 0, 0);
         graphics.setClip(0, 0, 0, 320);
         graphics.fillRect(0, 0, 0, 320);
         graphics.setClip(240, 0, 0, 320);
         graphics.fillRect(240, 0, 0, 320);
         graphics.setColor(color);
      }
      Game.drawBackground(fieldImage, 0, 0);
      Game.drawHud();
      graphics.setClip(0, 0, 240, 320);
      // Passing the same value as target and shown draws lives and gems without rolling; only the
      // score rolls.
      drawCounter(graphics, currentLives, currentLives, 2, 63, 7);
      displayedScore = drawCounter(graphics, roundScore, displayedScore, 7, 144, 7);
      graphics.setClip(0, 0, 240, 320);
      Game.drawImage(Game.icons[0], 168, 7);
      drawCounter(graphics, gemCount, gemCount, 2, 190, 7);
      graphics.setClip(0, 0, 240, 320);
      if (Game.tutorialMode && Game.tutorialArrow) {
         Game.drawTutorial();
      }
      Image paddle;
      // Paddle frame priority: power-up 6 uses frame 2, then power-up 16 uses frame 0, otherwise
      // frame 1.
      if (Game.powerUps[6]) {
         paddle = paddleFrames[2];
      } else if (Game.powerUps[16]) {
         paddle = paddleFrames[0];
      } else {
         paddle = paddleFrames[1];
      }
      int paddleX = 16 + Game.paddleX() - paddle.getWidth() / 2;
      int paddleY = 38 + Game.paddleY();
      // During a shake the paddle jitters by random() % 3 - 1 on each axis.
      if (Game.shakeTime > 0) {
         paddleX += Game.random() % 3 - 1;
         paddleY += Game.random() % 3 - 1;
      }
      if (paddleBump) {
         paddleY += 4;
         paddleBump = false;
      }
      // With power-up 8, a white line across the field flashes under the paddle one frame in every
      // 16.
      if (Game.powerUps[8] && (frameCounter & 0xf) == 15) {
         graphics.setColor(255, 255, 255);
         graphics.drawLine(16, paddleY + 5, 226, paddleY + 5);
         Game.invalidate(16, paddleY + 5, 211, 1);
      }
      Game.drawImage(paddle, paddleX, paddleY);
      // Charge above 50 shows frame 0. From 400 it shows frame 1, and from 850 frame 2 blinks in
      // 2-frame steps on bit 1 of `frameCounter`.
      if (Game.charge > 50) {
         if (Game.charge < 400) {
            Game.drawImage(chargeFrames[0], paddleX + paddle.getWidth() / 2 - 12, paddleY + 3);
         } else if (Game.charge < 850) {
            Game.drawImage(chargeFrames[1], paddleX + paddle.getWidth() / 2 - 12, paddleY + 3);
         } else if ((frameCounter & 2) > 0) {
            Game.drawImage(chargeFrames[2], paddleX + paddle.getWidth() / 2 - 12, paddleY + 3);
         }
      }
      graphics.setClip(0, 0, 240, 320);
      if (Game.powerUps[3]) {
         Game.drawActiveCannons();
      } else if (paddleType == 2 && !Game.powerUps[0]) {
         if (Game.cannonsActive) {
            Game.drawActiveCannons();
         } else {
            Game.drawCannons();
         }
      }
      graphics.setClip(0, 0, 240, 320);
      // Power-up 4 draws cannons at both paddle edges. Each is lowered 7 pixels when its
      // `cannonFlash` bit is set.
      if (Game.powerUps[4]) {
         Game.drawImage(cannonImage, paddleX - 8, paddleY + 27 - 36 + (cannonFlash & 1) * 7);
         Game.drawImage(cannonImage, paddleX + paddle.getWidth() - 8, paddleY + 27 - 36 + ((cannonFlash & 2) >> 1) * 7);
      }
      cannonFlash = 0;
      graphics.setColor(0, 0, 170);
      Graphics fieldGraphics = fieldImage.getGraphics();
      remainingBlocks = 0;
      if (!Game.demoMode) {
         // redraw the changed columns of the block field into the background image
         for (int column = 0; column < 11; column++) {
            // A dirty column resets its block count, erases its 19-pixel strip from `blockBuffer`
            // and redraws all 14 rows. Each higher layer sits `layerOffset` pixels up. Block value
            // bits: kind in the low 5, 0x20 for metal, 0xc0 for the image row, 0x4000 for the
            // crack overlay. Cell 25 is row 2, column 3, so its layer 1 is drawn at x 73, y 39 +
            // 32 - 11 = 60.
            if (Game.columnDirty[column]) {
               Game.columnBlocks[column] = 0;
               int x = 16 + column * 19;
               fieldGraphics.setClip(x, 0, 19, blockBuffer.getHeight());
               fieldGraphics.drawImage(blockBuffer, 16, 0, 0);
               Game.invalidate(x, 0, 19, blockBuffer.getHeight());
               for (int row = 0; row < 14; row++) {
                  int cell = row * 11 + column;
                  for (int layer = 0; layer < 4; layer++) {
                     if ((Game.blockLayers[layer][cell] & 0x1f) > 0) {
                        short block = Game.blockLayers[layer][cell];
                        int kind = block & 0x1f;
                        if (!Game.isIndestructible(kind)) {
                           Game.columnBlocks[column]++;
                        }
                        int offset = 0;
                        if ((block & 0x20) > 0) {
                           fieldGraphics.drawImage(metalBlockImage, x, 39 + (row << 4) - layerOffset * layer, 0);
                        } else {
                           fieldGraphics.drawImage(blockImages[(block & 0xc0) >> 6][kind], x, 39 + (row << 4) - layerOffset * layer, 0);
                        }
                        if ((block & 0x4000) > 0) {
                           fieldGraphics.drawImage(crackImage, x, 39 + (row << 4) - layerOffset * layer, 0);
                        }
                     } else if (layer > 0) {
                        // An empty layer above 0 ends the stack for this cell. An empty layer 0
                        // still lets layers 1 and up be checked.
                        layer = 100;
                     }
                  }
               }
               Game.columnDirty[column] = false;
            }
            // Columns that are not dirty keep their previous count, so the total always covers all
            // 11 columns.
            remainingBlocks += Game.columnBlocks[column];
         }
         graphics.setClip(0, 0, 240, 320);
         for (int column = 0; column < 11; column++) {
            for (int row = 0; row < 14; row++) {
               int cell = row * 11 + column;
               // Dust frames advance on odd unpaused frames. Frames 0–7 are drawn, and the slot
               // clears once the frame is past 8 and past length × 6: length 3 clears at frame 19,
               // length 1 at frame 9.
               if (dustLength[cell] > 0) {
                  int dustCell = cell;
                  int dustRow = row;
                  int x = 16 + column * 19;
                  int y = 38 + (dustRow << 4);
                  if (dustFrame[dustCell] < 8) {
                     Game.drawImage(dustFrames[dustFrame[dustCell]], x - 9, y + 5);
                  }
                  if ((frameCounter & 1) == 1 && !paused) {
                     dustFrame[dustCell]++;
                  }
                  if (dustFrame[dustCell] > 8 && dustFrame[dustCell] > dustLength[dustCell] * 6) {
                     dustFrame[dustCell] = 0;
                     dustLength[dustCell] = 0;
                  }
               }
            }
         }
      }
      if (!Game.demoMode) {
         for (int i = 0; i < 10; i++) {
            // Bullet positions are in physics units divided by the scale. An x above 0 marks an
            // active bullet.
            if (Game.bulletX[i] > 0) {
               Game.drawImage(Game.bulletImage, 16 + Game.bulletX[i] / Game.scaleX - 4, 38 + Game.bulletY[i] / Game.scaleY - 4);
            }
         }
      }
      ballCount = 0;
      for (int ball = 0; ball < 9; ball++) {
         if (Game.ballState[ball] != 0) {
            ballCount++;
            int x = 16 + Game.ballX[ball] / Game.scaleX - 7;
            int y = 38 + Game.ballY[ball] / Game.scaleY - 7;
            // Hitting a bomb draws an explosion 30 pixels up-left of it and reverses the ball. A
            // fireball (state 2) drops to state 1 with its vertical speed halved.
            if (Game.checkBomb(x, y)) {
               addExplosion(Game.bombX - 30, Game.bombY - 30);
               Game.ballDx[ball] = -Game.ballDx[ball];
               Game.ballDy[ball] = -Game.ballDy[ball];
               if (Game.ballState[ball] == 2) {
                  Game.ballState[ball] = 1;
                  Game.ballDy[ball] /= 2;
               }
            }
            if (Game.ballState[ball] == 2) {
               // fireball trail
               graphics.setColor(255, 255, 255);
               // The outer circles shrink from 16 to 11 pixels and the core circles from 9 to 6,
               // all drawn at stored top-left positions.
               for (int i = 0; i < 6; i++) {
                  graphics.setColor(255, fireGreens[i], 0);
                  if (trailX[ball][i] != 0) {
                     int size = 16 - i;
                     graphics.fillArc(trailX[ball][i], trailY[ball][i], size, size, 0, 360);
                     Game.invalidate(trailX[ball][i], trailY[ball][i], size, size);
                  }
               }
               for (int i = 0; i < 4; i++) {
                  graphics.setColor(255, coreGreens[i], coreBlues[i]);
                  if (trailX[ball][i] != 0) {
                     int size = 9 - i;
                     graphics.fillArc(trailX[ball][i], trailY[ball][i], size, size, 0, 360);
                     Game.invalidate(trailX[ball][i], trailY[ball][i], size, size);
                  }
               }
               // The history shifts one step, dropping the oldest entry, and stores this frame's
               // position at index 0. A ball at x 0 leaves no circle.
               for (int i = 4; i >= 0; i--) {
                  trailX[ball][i + 1] = trailX[ball][i];
                  trailY[ball][i + 1] = trailY[ball][i];
               }
               trailX[ball][0] = x;
               trailY[ball][0] = y;
            }
            // Power-up 13 shows the ball 8 frames on and 8 off. Power-up 18 swaps in the flash
            // image on even frames.
            if (!Game.powerUps[13] || (frameCounter & 8) > 0) {
               if (Game.powerUps[18] && (frameCounter & 1) <= 0) {
                  Game.drawImage(ballFlashImage, x, y);
               } else {
                  Game.drawImage(ballImage, x, y);
               }
            }
            graphics.setClip(x, y, 14, 14);
            // The ball's cell comes from its physics position. Layers 1–3 of a block 2 columns
            // wide and 4 rows tall starting there are redrawn inside the ball's 14x14 clip, so
            // raised blocks cover the ball. The first empty layer stops each stack.
            int column = (Game.ballX[ball] - Game.fieldOffset) / Game.cellSize;
            int row = (Game.ballY[ball] - Game.fieldOffset) / Game.cellSize;
            if (!Game.demoMode) {
               // redraw the upper block layers over the ball
               for (int c = column; c < column + 2 && c < 11; c++) {
                  for (int r = row; r < row + 4 && r < 14; r++) {
                     int cell = r * 11 + c;
                     for (int layer = 1; layer < 4; layer++) {
                        if (Game.blockLayers[layer][cell] > 0) {
                           short block = Game.blockLayers[layer][cell];
                           graphics.drawImage((block & 0x20) > 0 ? metalBlockImage : blockImages[(block & 0xc0) >> 6][block & 0x1f], 16 + c * 19 - layer * 0,
                                 38 + (r << 4) - layerOffset * layer, 0);
                        } else {
                           layer = 10;
                        }
                     }
                  }
               }
            }
            graphics.setClip(0, 0, 240, 320);
         }
      }
      // Before launch, the ball sits on the paddle with an aim marker swinging from `bounceTable`,
      // stepped every 100 ms horizontally and every 50 ms vertically. A table value of 50 gives 12
      // × (25 - 25) / 10 = 0 horizontal offset.
      if (ballCount == 0 && currentLives > 0 && launchTime < Game.time() && Game.canLaunch()) {
         Game.drawImage(ballImage, 16 + Game.paddleX() - 7, paddleY - 14);
         Game.drawImage(aimImage, 16 + Game.paddleX() - 5 + 12 * (Game.bounceTable[(int) (Game.time() / 100L % Game.bounceTable.length)] / 2 - 25) / 10,
               paddleY - 5 - 5 - 12 * (Game.bounceTable[(int) (Game.time() / 50L % Game.bounceTable.length)] / 4) / 10);
         if (!aimShown) {
            aimShown = true;
         }
      }
      // Sparks step on every drawn frame, even when paused, and free their slot after the last of
      // the four images.
      for (int i = 0; i < 4; i++) {
         if (hitFrame[i] > 0) {
            Game.drawImage(hitFrames[hitFrame[i] - 1], 0 + hitX[i] - 7, hitY[i] - 6);
            hitFrame[i]++;
            if (hitFrame[i] > hitFrames.length) {
               hitFrame[i] = 0;
            }
         }
      }
      // Explosions step on odd unpaused frames through all seven images, then free their slot.
      for (int i = 0; i < explosionFrame.length; i++) {
         if (explosionFrame[i] > 0) {
            Game.drawImage(explosionFrames[explosionFrame[i] - 1], explosionX[i], explosionY[i]);
            if ((frameCounter & 1) == 1 && !paused) {
               explosionFrame[i]++;
            }
            if (explosionFrame[i] > explosionFrames.length) {
               explosionFrame[i] = 0;
            }
         }
      }
      pendingAnimations = Game.updateAnimations();
      // Power-up 0 is forced on every frame for paddle type 1.
      if (paddleType == 1) {
         Game.powerUps[0] = true;
      }
      // Floating texts live 10 unpaused frames and rise one pixel per frame. With the offset, a
      // two-character text at x 100 puts its glyphs at 100 and 109.
      for (int i = 0; i < textLife.length; i++) {
         if (textLife[i] > 0) {
            drawDigits(graphics, textValue[i], textX[i] + textValue[i].length() * 9 / 2, textY[i]);
            if (!paused) {
               textY[i]--;
               textLife[i]--;
            }
         }
      }
      Game.drawItems();
      // Message priority rises from the hint, to the indexed message, to the countdown.
      String message = null;
      if (Game.showHint && ballCount > 0) {
         message = hintTexts[1];
      }
      if (messageIndex > -1) {
         message = Game.messages[messageIndex];
      }
      if (countdownActive) {
         long now = System.currentTimeMillis();
         if (countdownEnd > now) {
            // Shows 1 plus the whole seconds left: 2500 ms left shows "3" and 999 ms shows "1".
            message = "" + (1L + (countdownEnd - now) / 1000L);
         } else {
            countdownActive = false;
            paused = false;
            Game.setPaused(false);
         }
      }
      if (message != null) {
         // An expired message is still drawn on this frame; `messageIndex` -1 takes effect on the
         // next one.
         if (messageEnd < Game.time()) {
            messageIndex = -1;
         }
         // Bit 8 of the clock makes the message blink 256 ms on and 256 ms off.
         if ((System.currentTimeMillis() & 0x100L) > 0L) {
            int width = Game.textWidth(message, 0);
            graphics.setClip(0, 0, 240, 320);
            Game.drawText((240 - width) / 2, (320 - Game.fontHeights[0]) / 2, message, 0);
            Game.invalidate((240 - width) / 2, (320 - Game.fontHeights[0]) / 2, width, Game.fontHeights[0]);
         }
      }
      // While the message state stays 1, the softkey strip is repainted each frame. Otherwise the
      // flag clears and `launchTime` goes to 0, so launching is allowed at once.
      if (softkeyBarShown) {
         if (Game.messageState() == 1) {
            Game.invalidate(0, 320 - Game.softkeyHeight, 240, Game.softkeyHeight);
         } else {
            softkeyBarShown = false;
            launchTime = 0L;
         }
      }
      if (!drawingEndScreen) {
         Game.softkeysVisible = true;
         Game.softkeyMode = 4;
      }
      int row = 0;
      int bottomGap;
      // When the field image is shorter than the screen, the strip below it is filled black.
      if ((bottomGap = 320 - fieldImage.getHeight()) > 0) {
         int color = graphics.getColor();
         graphics.setColor(0, 0, 0);
         graphics.setClip(0, 320 - bottomGap, 240, bottomGap);
         graphics.fillRect(0, 320 - bottomGap, 240, bottomGap);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(color);
      }
      // Softkeys are hidden while the resume countdown runs.
      if (!countdownActive) {
         Game.drawSoftkeys();
      }
   }

   /**
    * Takes the first free of the 20 slots. When all are busy, the explosion is dropped.
    */
   private static void addExplosion(int x, int y) {
      for (int i = 0; i < 20; i++) {
         if (explosionFrame[i] == 0) {
            explosionFrame[i] = 1;
            explosionX[i] = x;
            explosionY[i] = y;
            return;
         }
      }
   }

   /**
    * The cell splits into column `cell % 11` and row `cell / 11`, and the explosion sits 15 pixels
    * up-left of the block. Cell 25 (column 3, row 2) puts it at x 58, y 55.
    */
   public static void explodeBlock(int cell) {
      addExplosion(16 + cell % 11 * 19 - 15, 38 + (cell / 11 << 4) - 15);
   }

   /**
    * Restarts the cell's dust at frame 0. `length` keeps the slot active for about length × 6
    * advances.
    */
   public static void addDust(int column, int row, int length) {
      int cell = row * 11 + column;
      dustFrame[cell] = 0;
      dustLength[cell] = length;
   }

   /**
    * Takes the first free of the 10 slots for 10 frames. When all are busy, the text is dropped.
    */
   public static void addFloatingText(String text, int x, int y) {
      for (int i = 0; i < textLife.length; i++) {
         if (textLife[i] == 0) {
            textLife[i] = 10;
            textX[i] = x;
            textY[i] = y;
            textValue[i] = text;
            return;
         }
      }
   }
}
