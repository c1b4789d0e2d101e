/*
 * Runs the game's front end. Each frame, update() draws the screen chosen by activeScreenIdx and
 * reads its input, covering the splash and logo sequence, the title, sound, high-score, help,
 * about, play and level menus, and the step-by-step asset loader. paint() draws the in-game
 * overlay menus built with openMenu and addMenuItem. Screen menus share one slide-in, select and
 * slide-out cycle in updateMenu, driven by subScreen, textSelectedIndex and backPressed, and each
 * show method calls changeScreen before filling screenMenuItems. Images and sound players are
 * loaded lazily into static arrays, and settings plus five-row score tables for five profiles live
 * in a 157-byte record read by loadSave and rewritten whole by saveGame.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen {

   /**
    * Splash animation position in pixels, advanced 8 per frame by drawSplash; the opening slide
    * ends past 400 and the closing one past 240.
    */
   static int slideX;
   /**
    * Saved in byte 2 and looked up in RANK_TO_LEVEL by saveGame, so it must stay within 0 to 7;
    * setStage also takes it as the stage to continue from.
    */
   static byte bestRank;
   static byte unlockedRanks;
   static byte extraFlags;
   /**
    * Shake amplitude for the logo screen, set to 24 and lowered by 3 per frame; it has to stay a
    * multiple of 3 so that shakeTime >> 1 is never 0 when used as a divisor.
    */
   private static int shakeTime;
   /**
    * Time of the last accepted playSound call or sound load; playSound drops any request within
    * 200 ms of it.
    */
   private static long lastSoundTime;
   /**
    * Index into the 45-character name alphabet for the letter under the cursor during initials
    * entry.
    */
   static int charPos;
   /**
    * Row of the score table being edited, or -1 while only viewing.
    */
   static int scoreRow;
   /**
    * When nonzero, drawScoreAndTime shows this many seconds instead of the running clock.
    */
   static long pauseTime;
   /**
    * Game time at which the level finished loading; the clock shows seconds elapsed since then.
    */
   static long runTime;
   private static final int[] PROFILE_LEVEL_IMAGES = new int[] {
      1, 2, 2, 3, 4
   };
   /**
    * Maps bestRank to the number of unlocked challenge profiles; saveGame raises maxRank to this
    * value, e.g. bestRank 4 gives 3.
    */
   private static final byte[] RANK_TO_LEVEL = new byte[] {
      0, 1, 2, 2, 3, 3, 4, 5
   };
   /**
    * Sound setting, saved in byte 1; playSound and resumeMusic do nothing while it is false.
    */
   static boolean soundOn;
   /**
    * playSound(i) plays "/" + SOUND_FILES[i] + ".wav", loaded in three ranges: 0 to 2 on the
    * splash, 3 to 5 on the logo screen and 6 to 8 on screen 53.
    */
   private static final String[] SOUND_FILES = new String[] {
      "thud", "explosion", "hulk_grunt", "punch", "human_scream", "pickup", "hulk_transform", "take_hit", "electric_zap"
   };
   /**
    * One realized player per sound file; a slot left null by a failed load is skipped by
    * playSound.
    */
   private static Player[] audioPlayers = new Player[SOUND_FILES.length];
   /**
    * Title music player; stopMusic sets it to null, and resumeMusic then creates a new one.
    */
   private static Player midiPlayer;
   /**
    * Nine title colours built by buildGradient with n = 8, indexed 0 to 8 by drawWaveText.
    */
   private static int[] waveColors;
   public static short subScreen = 0;
   /**
    * Initials indexed [profile][row][letter], saved as one byte per letter.
    */
   private static char[][][] names = new char[5][5][3];
   /**
    * Scores indexed [profile][row], highest first; each is saved in three bytes, so bits above
    * 16777215 are not kept.
    */
   private static int[][] scores = new int[5][5];
   /**
    * Slide-out step in 16.16 fixed point, reset to 2 pixels by changeScreen and doubled each frame
    * by updateMenu.
    */
   private static int scrollLimit;
   /**
    * Menu x position in 16.16 fixed point; changeScreen starts it at 360 pixels, past the right
    * edge.
    */
   private static int scrollOffset;
   /**
    * Per-screen counter: the loading entry on screen 50, the one-second stage on 52 and the frame
    * count on 53 and 54.
    */
   private static short screenStep;
   /**
    * The index is the image slot: loadImage(i) reads "/" + IMAGE_NAMES[i] + ".png" into images[i],
    * while slot 5 is filled per level by update().
    */
   private static final String[] IMAGE_NAMES = new String[]{
      "splash", "mforma0", "mforma1", "marvelpunch", "banner", "level_",
      "menubartop", "menubarbot", "rifle", "flames", "hud", "ingame", "hulk", "particles",
      "rocket_01", "laser_dome", "cars", "explosion", "oil_drum", "soundeffects", "energy",
      "tank", "turrets", "antenna", "forcefield", "helicopter_02", "bomb", "buster_bot"};
   private static final int NUM_IMAGES = IMAGE_NAMES.length;
   public static Image[] images = new Image[NUM_IMAGES];
   /**
    * Order in which loading screen 50 fetches assets, one entry per frame.
    */
   private static final short[] LOAD_STEP_IMAGES = new short[] {
      4, 12, 5, 8, 9, 10, 20, 11, 13, 14, 15,
      16, 17, 18, 19, 21, 22, 23, 24, 25, 26, 27, 512
   };
   public static long currentTime;
   public static long fadeStartTime;
   public static final LanguageLoader languageLoader = new LanguageLoader();
   /**
    * Overlay type set by openMenu; it decides how paint reacts to confirm.
    */
   public static byte currentMenuType;
   /**
    * Overlay items added by addMenuItem and drawn by paint.
    */
   private static Vector menuItems = new Vector();
   /**
    * One flag per overlay item, with room for 16; only selectable items can be highlighted.
    */
   private static boolean[] menuItemSelectable = new boolean[16];
   /**
    * Number of selectable overlay items; textSelectedIndex in paint counts only these.
    */
   private static int selectableCount;
   /**
    * Overlay box size, measured once in paint while menuPixelW is 0; setting it back to 0 forces a
    * new measurement.
    */
   private static int menuPixelW;
   private static int menuPixelH;
   /**
    * gameState from before the first overlay opened, restored when play resumes.
    */
   public static int savedActiveMode;
   public static int activeScreenIdx;
   /**
    * Highlighted item in both the screen menus and the overlays; on the initials screen it is the
    * letter position, 0 to 2.
    */
   private static int textSelectedIndex;
   public static Font smallFont;
   public static Font normalFont;
   public static Font mediumFont;
   public static Font largeFont;
   public static int FONT_HEIGHT_S, FONT_HEIGHT_N, FONT_HEIGHT_M, FONT_HEIGHT_L;
   public static Graphics theGraphics;
   /**
    * Items of the current screen menu; drawScreen runs updateMenu only while this is not null.
    */
   private static String[] screenMenuItems;
   /**
    * Lines from wrapText for the text screens; they are dropped on exit so the memory can be
    * reclaimed.
    */
   public static Vector textLines;
   /**
    * Screen y of the first text line, changed by scrolling.
    */
   private static int initialTextOffsetY;
   private static int finalTextOffsetY;
   /**
    * Soft key labels; null hides that label.
    */
   private static String vkLeft;
   private static String vkRight;
   /**
    * Set when the back key closes a screen menu, so update() can tell back from confirm once
    * subScreen reaches 3.
    */
   private static boolean backPressed;
   /**
    * Number of unlocked challenge profiles; only saveGame raises it.
    */
   public static byte maxRank;
   /**
    * Whether the quit prompt came from the pause overlay, which decides where declining it
    * returns.
    */
   private static boolean fromPause;
   /**
    * True for the opening splash that leads to the logo, false for the closing one that ends the
    * program.
    */
   private static boolean initialSlideState;


   /**
    * Sets up fonts, colours, music and the saved data, then starts the splash.
    */
   public static void init() {
      currentTime = 0L;

      smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
      // Small-font lines get one extra pixel of spacing, and every wrapped-text layout uses this
      // height.
      FONT_HEIGHT_S = smallFont.getHeight() + 1;
      normalFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
      FONT_HEIGHT_N = normalFont.getHeight();
      mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
      FONT_HEIGHT_M = mediumFont.getHeight();
      largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
      FONT_HEIGHT_L = largeFont.getHeight();

      // theGraphics must already be set when init runs.
      theGraphics.setFont( mediumFont );

      // Nine-step colour ramp for titles, read by drawWaveText.
      waveColors = buildGradient( 10523072, 6902679, 8 );

      // Image 6 is the bar drawScreen places at the top, and several layouts use its height.
      loadImage( 6 );
      // Music is only prepared here; resumeMusic starts it once the title menu shows.
      startMusic();
      // loadSave sets soundOn, which resumeMusic checks later.
      loadSave();
      startSplash( true );
   }


   public static void update() {
      GameCore.beginDraw();

      // Each case draws its screen and handles its input for the current frame; subScreen 3 means
      // a screen menu has finished sliding out.
      switch ( activeScreenIdx ) {
         case 1: {
            drawScreen( languageLoader.strings[ 10 ] );
            if ( subScreen ==  3 ) {
               if ( backPressed ) {
                  showTitleMenu( 0 );
               } else if ( textSelectedIndex == 0 ) {
                  // Continues from the saved stage, mapped to a level by setStage.
                  setStage( bestRank );

                  GameCore.isChallenge = false;
                  // With nothing unlocked yet, showStoryIntro runs first, and it resets saved
                  // progress.
                  if ( bestRank == 0 && unlockedRanks == 0 ) {
                     showStoryIntro();
                  } else {
                     showContinueMenu();
                  }
               } else {
                  GameCore.isChallenge = true;
                  // Zero makes drawScoreAndTime show the running clock rather than a frozen value.
                  pauseTime = 0L;
                  showChallengeMenu();
               }
            }
            break;
         }

         case 2: {
            drawScreen( languageLoader.strings[9] );

            // With cheats on, key mask 0x1000 opens the level select from the title menu.
            if ( Hulk.cheatsEnabled && GameCore.isKeyPressed( 0x1000 ) ) {
               showLevelSelect();
            }

            if ( subScreen == 3 ) {
               // Item order follows showTitleMenu's list, and each screen later returns to the
               // title with its own index highlighted.
               switch ( textSelectedIndex ) {
                  case 0:
                     showPlayMenu();
                     break;
                  case 1:
                     showSoundMenu(0);
                     break;
                  case 2:
                     showHighScores( false );
                     break;
                  case 3:
                     showHelp();
                     break;
                  case 4:
                     showAbout();
                     break;
                  case 5:
                     showConfirmMenu();
                     break;
               }
            }

            break;
         }

         case 3: {
            // Sound menu.
            drawScreen( languageLoader.strings[12] );

            if ( subScreen == 3 ) {
               if ( backPressed ) {
                  showTitleMenu( 1 );
               } else {
                  switch ( textSelectedIndex ) {
                     case 0:
                        soundOn = !soundOn;
                        if ( soundOn ) {
                           resumeMusic();
                        } else {
                           stopAllSounds();
                        }
                        // Update sound prefs in save file.
                        saveGame();
                        break;
                  }
                  // Rebuilding the one-item menu updates its label to the new soundOn and keeps
                  // the highlight.
                  showSoundMenu( textSelectedIndex );
               }
            }
            break;
         }

         case 4:
         case 5: {
            updateHighScores();
            break;
         }

         case 6: {
            updateHelp();
            break;
         }

         case 7: {
            updateAbout();
            break;
         }

         case 8: {
            drawScreen( languageLoader.strings[1] );
            if ( subScreen ==  3 ) {
               // The highlight starts on item 1 (see showConfirmMenu); confirming item 0 runs the
               // closing splash, which ends the program.
               if ( !backPressed && textSelectedIndex != 1 ) {
                  startSplash( false );
               } else {
                  showTitleMenu( 5 );
               }
            }
            break;
         }

         case 14: {
            // Level select entries read GameCore.levelLimits from index 3719 on to find each
            // level's last checkpoint.
            final int indexOffset = 3720 - 1;
            int MAX_CHECKPOINT_INDEX = GameCore.levelLimits[ indexOffset + textSelectedIndex ];

            // Key masks 16 and 32 step the checkpoint within 0 and the level's limit.
            if ( GameCore.isKeyPressed( 16 ) && GameCore.checkpoint > 0 ) {
               GameCore.checkpoint--;
            }
            if ( GameCore.isKeyPressed( 32 ) && GameCore.checkpoint < MAX_CHECKPOINT_INDEX ) {
               GameCore.checkpoint++;
            }

            drawScreen( "SELECT LEVEL" );
            theGraphics.setFont( normalFont );
            drawOutlinedString( new StringBuffer().append( "Checkpoint:" ).append( GameCore.checkpoint ).toString(),
               2, 28, Graphics.TOP | Graphics.LEFT,
               16777215, 8421504 );

            // Clamping after drawing covers switching to a level with fewer checkpoints.
            if ( GameCore.checkpoint > MAX_CHECKPOINT_INDEX ) {
               GameCore.checkpoint = MAX_CHECKPOINT_INDEX;
            }

            if ( subScreen == 3 ) {
               if ( backPressed ) {
                  showPlayMenu();
               } else {
                  setStage( textSelectedIndex );
                  GameCore.loadLevel();
                  startGame();
               }
            }
            break;
         }

         case 15: {
            drawScreen( languageLoader.strings[7] );

            if ( subScreen == 3 ) {
               if ( backPressed ) {
                  showPlayMenu();
               } else {
                  if ( textSelectedIndex == 0 ) {
                     // Item 0 asks for confirmation on screen 18, with wrapped text above a
                     // two-item menu that starts on item 1.
                     wrapText( languageLoader.strings[183], 236, smallFont );
                     initialTextOffsetY = images[6].getHeight() + 4;
                     changeScreen( 18, 0, 19 );
                     textSelectedIndex = 1;
                     screenMenuItems = new String[] {
                        languageLoader.strings[20], languageLoader.strings[21]
                     };
                  } else {
                     startGame();
                  }
               }
            }
            break;
         }

         case 16: {
            drawScreen( languageLoader.strings[8] );
            if ( subScreen == 3 ) {
               if ( backPressed ) {
                  showPlayMenu();
               } else {
                  // Challenge item i selects profile i and level index i + 4.
                  GameCore.currentProfile = textSelectedIndex;
                  GameCore.levelIndex = textSelectedIndex + 4;
                  startGame();
               }
            }
            break;
         }

         case 17: {
            updateStoryIntro();
            break;
         }

         case 18: {
            drawScrollPanel( languageLoader.strings[7], false );
            updateMenu();

            if ( subScreen == 3 ) {
               // Confirming the first item goes to showStoryIntro, which resets saved progress.
               if ( !backPressed && textSelectedIndex != 1 )
               {
                  showStoryIntro();
               } else {
                  showContinueMenu();
               }
            }
            break;
         }

         case 25: {
            drawScreen( "HULK" );
            GameCore.beginDraw();
            theGraphics.setColor( 10523072 );
            theGraphics.setFont( mediumFont );
            // The soft key labels come from the highlighted language, so they change while
            // browsing.
            theGraphics.drawString(
               languageLoader.selectLabels[ textSelectedIndex ], 1, 321, Graphics.BOTTOM | Graphics.LEFT );
            theGraphics.drawString(
               languageLoader.exitLabels[ textSelectedIndex ], 239, 321, Graphics.BOTTOM | Graphics.RIGHT );

            if ( subScreen == 3 ) {
               if ( backPressed ) {
                  Hulk.running = false;
                  // Returning here skips the final beginDraw.
                  return;
               } else {
                  LanguageLoader.loadLanguage( textSelectedIndex );
                  showTitleMenu( 0 );
               }
            }
            break;
         }

         // Loads the level assets, one step per frame.
         case 50: {
            // Each frame tries one entry; a failed load leaves screenStep unchanged, so the same
            // entry is retried next frame.
            if ( screenStep < LOAD_STEP_IMAGES.length )
            {
               boolean status = false;
               short imageId = LOAD_STEP_IMAGES[ screenStep ];
               if ( imageId == 512 ) {
                  // 512 marks the stage data rather than an image.
                  status = GameCore.loadStage();
               }
               else if ( imageId == 5 ) {
                  // Image 5 is the level graphic, reloaded for each level.
                  if ( images[5] != null ) {
                     // Dropping the old level image before creating the new one lets its memory be
                     // reclaimed first.
                     images[5] = null;
                     System.gc();
                  }
                  try {
                     int levelIdx;
                     // PROFILE_LEVEL_IMAGES maps profiles 0 to 4 to level images 1, 2, 2, 3, 4.
                     if ( GameCore.isChallenge ) {
                        // Challenge levels pick the image by profile.
                        levelIdx = PROFILE_LEVEL_IMAGES[GameCore.currentProfile];
                     }
                     else {
                        // Story levels use image levelIndex + 1, e.g. level 0 loads
                        // "/level_1.png".
                        levelIdx = GameCore.levelIndex + 1;
                     }
                     images[5] = Image.createImage( "/level_" + levelIdx + ".png" );
                     status = true;
                  } catch ( Exception e ) {
                     status = false;
                  }
               }
               else {
                  status = loadImage( imageId );
               }
               if ( status ) {
                  screenStep++;

                  final int BAR_WIDTH = 224;
                  final int MX = 8;
                  // 224 / 23 entries rounds down to 9 pixels per step, so after 22 steps the bar
                  // is 198 wide; the check below fills all 224 on step 23.
                  final int BSZ = (BAR_WIDTH / LOAD_STEP_IMAGES.length) * screenStep;

                  int w = BSZ;
                  // Fills the whole progress bar at the end.
                  if ( BSZ > BAR_WIDTH || screenStep == LOAD_STEP_IMAGES.length ) {
                     w = BAR_WIDTH;
                  }

                  drawScreen( languageLoader.strings[57] );
                  int LOAD_BAR_Y_POS = 307;
                  // Draw the progress bar.
                  theGraphics.setColor( 12594477 );
                  theGraphics.drawRect( MX - 1, LOAD_BAR_Y_POS + 2, BAR_WIDTH + 1, MX - 1 );
                  theGraphics.setColor( 16770075 );
                  theGraphics.drawRect( MX - 1, LOAD_BAR_Y_POS, BAR_WIDTH + 1, MX - 1 );
                  theGraphics.fillRect( MX, LOAD_BAR_Y_POS, w, MX - 1 );
               }
            }
            else {
               // After the last entry GameCore takes over, and runTime becomes the origin for
               // drawScoreAndTime.
               GameCore.onLoadComplete();
               runTime = GameCore.currentTime;
            }
            break;
         }

         case 51: {
            drawSplash();
            break;
         }

         // Shaking logo screen.
         case 52: {
            int ATX = 120;
            int ATY = 148;

            // The first two frames count up; the second loads sounds 3 to 5 and starts the
            // one-second timer.
            if ( screenStep < 2 ) {
               if ( ++screenStep == 2 ) {
                  loadSounds( SOUND_FILES, 3, 6 );
                  fadeStartTime = GameCore.currentTime;
               }
            } else {
               long STEP_DURATION = 1000L; // 1 sec
               if ( GameCore.currentTime - fadeStartTime > STEP_DURATION ) {
                  fadeStartTime = GameCore.currentTime;
                  screenStep++;
                  // Steps 3 to 6 each shake the logo, and step 7 moves on to screen 53.
                  if ( screenStep >= 7 ) {
                     activeScreenIdx = 53;
                     fadeStartTime = GameCore.currentTime;
                     screenStep = 0;
                     break;
                  } else {
                     shakeTime = 24;
                     // Step 6 plays sound 1 and the earlier steps play sound 3.
                     if ( screenStep == 6 ) {
                        playSound( 1 );
                     } else {
                        playSound( 3 );
                     }
                  }
                  if ( screenStep == 6 ) {
                     // Image 0 is loaded ahead for screen 53.
                     loadImage(0);
                  }
               }
            }

            if ( shakeTime > 0 ) {
               // With shakeTime 24 the offset is nextRandom() % 12 - 6, e.g. -6 to 5 for a
               // non-negative random value; the amplitude falls 24, 21, ... 3, where % 1 gives 0,
               // and then the shake stops.
               ATX += GameCore.nextRandom() % (shakeTime >> 1) - (shakeTime >> 2);
               ATY += GameCore.nextRandom() % (shakeTime >> 1) - (shakeTime >> 2);
               shakeTime -= 3;
            }

            // The logo frame follows the step: step 2 draws frame 0, and step 6 or later draws
            // frame 4.
            int primeidx = screenStep - 2;
            if ( primeidx < 0 ) {
               primeidx = 0;
            } else if ( primeidx > 4 ) {
               primeidx = 4;
            }

            GameCore.beginDraw();
            theGraphics.setColor( 0x000000 );
            theGraphics.fillRect( 0, 0, 240, 320 );

            GameCore.drawFrame( 3296, ATX, ATY, primeidx, 3, false, -1 );

            GameCore.beginDraw();
            theGraphics.setFont( smallFont );
            theGraphics.setColor( 0xffffff );
            theGraphics.drawString( "TM & \u00A9 2005 EXAMPLE LICENSOR", 120, 316,
               Graphics.BOTTOM | Graphics.HCENTER );
            break;
         }

         case 53: {
            // Leaves after 2 seconds, but not before the third frame, so the loads on frame 2 have
            // run.
            if ( GameCore.currentTime - fadeStartTime > 2000L &&
               screenStep > 2 )
            {
               unloadImages();
               showLanguageMenu();
               break;
            }

            GameCore.beginDraw();
            theGraphics.drawImage( images[0], 120, 160,
               Graphics.VCENTER | Graphics.HCENTER );

            screenStep++;
            if ( screenStep == 2 ) {
               loadSounds( SOUND_FILES, 6, 9 );
               loadImage(7);
            }
            break;
         }

         // Centered text page.
         case 54: {
            GameCore.beginDraw();
            theGraphics.setColor( 0x000000 );
            theGraphics.fillRect( 0, 0, 240, 320 );
            theGraphics.setFont( smallFont );
            // Centers the block vertically, e.g. 10 lines of height 13 start at (320 - 130) / 2 =
            // 95.
            int MTY = 320 - (textLines.size() * FONT_HEIGHT_S);
            MTY >>= 1;
            for ( int i = 0; i < textLines.size(); i++ )
            {
               drawOutlinedString(
                  (String)textLines.elementAt(i), 120, MTY, Graphics.HCENTER|Graphics.TOP,
                  16777215, 2105376 );
               MTY += FONT_HEIGHT_S;
            }
            screenStep++;
            // The first frame preloads image 3, and the credits start 4 seconds after
            // fadeStartTime.
            if ( screenStep == 1) {
               loadImage(3);
            } else if ( GameCore.currentTime - fadeStartTime > 4000L ) {
               startCredits();
            }
            break;
         }
      }
      GameCore.beginDraw();
   }


   /**
    * Maps stage ids 0 to 6 to the level-select labels: 0 is level 0, 1 to 4 are level 1 with
    * sub-stage 0 to 3, 5 is level 2 and 6 is level 3; any other id only resets the sub-stage.
    */
   static void setStage( int stageId ) {
      GameCore.subStage = 0;
      switch ( stageId ) {
         case 0:
            GameCore.levelIndex = 0;
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            GameCore.levelIndex = 1;
            GameCore.subStage = stageId - 1;
            break;
         case 5:
            GameCore.levelIndex = 2;
            break;
         case 6:
            GameCore.levelIndex = 3;
            break;
      }
   }


   /**
    * Runs one frame of the screen-menu cycle: it moves the highlight, slides and draws the list,
    * and turns confirm or back into the slide-out.
    */
   private static void updateMenu() {
      int menuItemsCount = screenMenuItems.length;
      int x = 121;
      int MOY;
      // subScreen 1 slides the menu in and 0 takes input. 2 slides it out after a choice, and 3
      // tells update() to act on textSelectedIndex and backPressed.
      switch ( subScreen ) {
         case 0:
            // Key 128 moves to the next item and key 64 to the previous one, both wrapping around.
            if ( GameCore.isKeyPressed( 128 ) ) {
               textSelectedIndex++;
               if ( textSelectedIndex == menuItemsCount ) {
                  textSelectedIndex = 0;
               }
            } else if ( GameCore.isKeyPressed( 64 ) ) {
               if ( textSelectedIndex == 0 ) {
                  textSelectedIndex = menuItemsCount - 1;
               } else {
                  textSelectedIndex--;
               }
            }
            break;
         case 1:
            // Eases halfway to x = 121 each frame: from 360 the x runs 240, 180, 150, 135, 128,
            // 124, 122, and input starts on that seventh frame.
            scrollOffset += ( x << 16 )  - scrollOffset >> 1;
            x = scrollOffset >> 16;
            if ( x <= 122 ) {
               subScreen = 0;
            }
            break;
         case 2:
            // Accelerates by 2, 4, 8 and more pixels per frame; from about 122 it passes 359 on
            // the seventh frame (122 + 254), which ends the cycle.
            scrollOffset += scrollLimit;
            scrollLimit <<= 1;
            x = scrollOffset >> 16;
            if ( x >= 359 ) {
               subScreen = 3;
            }
            break;
      }

      // Screen 18 places the menu below its text.
      if ( activeScreenIdx == 18 ) {
         // On screen 18 the list starts 8 pixels below the wrapped text.
         MOY = initialTextOffsetY + (textLines.size() * FONT_HEIGHT_S) + 8;
      } else {
         // Centers the list around y 132 with 14 pixels per item, e.g. two items start at 118.
         MOY = 132 - ( ( 14 * screenMenuItems.length ) >> 1 );
      }

      for ( int i = 0; i < screenMenuItems.length; i++ ) {
         GameCore.beginDraw();
         if ( i == textSelectedIndex ) {
            theGraphics.setFont( largeFont );

            // After a confirm the chosen item blinks, shown while bit 0x80 of the time is clear;
            // otherwise the highlight bobs by GameCore.sineOffset of the time.
            if ( !backPressed && subScreen == 2 ) {
               if ( (GameCore.currentTime & 0x80) == 0 ) {
                  drawOutlinedString( screenMenuItems[i], 121, (MOY - 2),
                     Graphics.TOP | Graphics.HCENTER,
                     16777215, 12594477 );
               }
            } else {
               int MIX = GameCore.sineOffset( (int)(GameCore.currentTime & 0x1ff) ) >> 9;
               drawOutlinedString( screenMenuItems[i], x, (MOY - 2) + MIX,
                  Graphics.TOP | Graphics.HCENTER,
                  16770075, 12594477 );
            }
         } else {
            theGraphics.setFont( mediumFont );
            drawOutlinedString( screenMenuItems[i], x, MOY,
               Graphics.TOP | Graphics.HCENTER,
               10855845, 4408131 );
         }
         MOY += 18;
      }
      if ( subScreen == 0 ) {
         if ( GameCore.isKeyPressed( 512 ) ) {
            subScreen = 2;
         } else if ( GameCore.isKeyPressed( 256 ) && activeScreenIdx != 2 ) {
            backPressed = true;
            subScreen = 2;
         }
      }
   }


   /**
    * Handles both the score table (screen 4) and initials entry (screen 5), then draws them.
    */
   private static void updateHighScores() {
      String NAME_SYMBOLS =" .*!$@#?~";
      final String NAME_CHARS ="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" + NAME_SYMBOLS;

      boolean nameEntryScreen = activeScreenIdx == 5;

      boolean inputKeyPressed = false;
      boolean nextKeyPressed = false;

      if ( nameEntryScreen ) {
         // 0x110 and 0x220 each combine two key masks (256 with 16, 512 with 32), so either key of
         // a pair moves the letter cursor.
         if ( GameCore.isKeyPressed( 0x110 ) && textSelectedIndex > 0 ) {
            textSelectedIndex--;
            charPos = NAME_CHARS.indexOf( names[GameCore.currentProfile][scoreRow][textSelectedIndex] );
         } else if ( GameCore.isKeyPressed( 0x220 ) ) {
            // Moving past the third letter saves the tables and returns to the title menu.
            if ( textSelectedIndex >= 2 ) {
               saveGame();
               showTitleMenu( 0 );
               return;
            } else {
               textSelectedIndex++;
               charPos = NAME_CHARS.indexOf( names[GameCore.currentProfile][scoreRow][textSelectedIndex] );

            }
         } else if ( GameCore.isKeyPressed( 64 ) ) {
            inputKeyPressed = true;
            if ( charPos > 0 ) {
               charPos--;
            } else {
               // charPos wraps around the 45 letters of NAME_CHARS.
               charPos = NAME_CHARS.length() - 1;
            }
         }
         else if ( GameCore.isKeyPressed( 128 ) ) {
            nextKeyPressed = true;
            if ( charPos < NAME_CHARS.length() - 1 ) {
               charPos++;
            } else {
               charPos = 0;
            }
         }
         // The current letter is rewritten from charPos every frame.
         names[GameCore.currentProfile][scoreRow][textSelectedIndex] = NAME_CHARS.charAt(charPos);
      }
      else {
         if ( GameCore.isKeyPressed( 256 ) ) {
            showTitleMenu( 2 );
         } else if ( GameCore.isKeyPressed( 16 ) ) {
            if ( GameCore.currentProfile == 0 ) {
               GameCore.currentProfile = 4;
            } else {
               GameCore.currentProfile--;
            }
         } else if ( GameCore.isKeyPressed( 32 ) ) {
            if ( GameCore.currentProfile == 4 ) {
               GameCore.currentProfile = 0;
            } else {
               GameCore.currentProfile++;
            }
         }
      }

      drawScreen( languageLoader.strings[13] );

      int MOY = images[6].getHeight() + 2;

      final int MX = 121;
      theGraphics.setFont( largeFont );

      if ( nameEntryScreen ) {
         // The cursor arrows sit at 104 + 16 per letter, the same x as the letter drawn below.
         int TSX = (textSelectedIndex << 4) + 104;

         // The arrow above lights on key 64 and the arrow below on key 128, in the frame of the
         // press.
         theGraphics.setColor( inputKeyPressed && !nextKeyPressed ? 16777215 : 6902679 );
         for ( int i = 0; i < 4; i++ ) {
            theGraphics.fillRect( TSX - i, MOY + i, i << 1, 1 );
         }
         theGraphics.setColor( !inputKeyPressed && nextKeyPressed ? 16777215 : 6902679 );
         for ( int i = 0; i < 4; i++ ) {
            theGraphics.fillRect( TSX - i, MOY + FONT_HEIGHT_L + 10 - i, i << 1, 1 );
         }
         for ( int i = 0; i < 3; i++ ) {
            drawOutlinedString( String.valueOf( names[GameCore.currentProfile][scoreRow][i] ),
               104 + (i << 4), MOY + 5,
               Graphics.TOP | Graphics.HCENTER,
               16770075, 12594477 );
         }
      }
      else if ( (GameCore.keyState & 8) != 0 ) {
         // The profile name is flanked by arrows while bit 8 of GameCore.keyState is set.
         drawOutlinedString( "< " + languageLoader.strings[176 + GameCore.currentProfile] + " >", MX, MOY + 5,
            Graphics.TOP | Graphics.HCENTER,
            16770075, 12594477 );
      }
      else {
         drawOutlinedString( languageLoader.strings[176 + GameCore.currentProfile], MX, MOY + 5,
            Graphics.TOP | Graphics.HCENTER,
            16770075, 12594477 );
      }

      MOY += FONT_HEIGHT_L + 14;
      theGraphics.setFont( smallFont );
      for ( int i = 0; i < 5; i++ ) {
         int tmpcolour = 16777215;
         // scoreRow is -1 when viewing, so no row is highlighted.
         if ( i == scoreRow ) {
            tmpcolour = 16770075;
         }
         drawOutlinedString( String.valueOf( names[GameCore.currentProfile][i] ), 69, MOY,
            Graphics.TOP | Graphics.LEFT,
            tmpcolour, 4408131 );
         drawOutlinedString( String.valueOf( scores[GameCore.currentProfile][i]), 159, MOY,
            Graphics.TOP | Graphics.RIGHT,
            tmpcolour, 4408131 );
         MOY += FONT_HEIGHT_S + 2;
      }
   }


   private static void showPlayMenu() {
      GameCore.gameState = 1;
      changeScreen( 1, 0, 19 );
      textSelectedIndex = 0;
      // The second item, challenge mode, appears only once maxRank is above 0.
      if ( maxRank > 0 ) {
         screenMenuItems = new String[] { languageLoader.strings[7], languageLoader.strings[8] };
      } else {
         screenMenuItems = new String[] { languageLoader.strings[7] };
      }
   }


   private static void showSoundMenu( int optionId ) {
      changeScreen( 3, 0, 19 );
      textSelectedIndex = optionId;
      screenMenuItems = new String[] {
         languageLoader.strings[ soundOn ? 30 : 31 ]
      };
   }


   /**
    * Editing opens screen 5 with the cursor on the first letter of row scoreRow; viewing opens
    * screen 4 at profile 0 with no row highlighted and no left soft key.
    */
   private static void showHighScores( boolean editing ) {
      int screenIdx;
      if ( editing ) {
         screenIdx = 5;

         // Start editing at the first letter.
         charPos = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".indexOf( names[ GameCore.currentProfile ][ scoreRow ][ 0 ] );
      }
      else {
         screenIdx = 4;
         scoreRow = -1;
         // Start from the beginning of profiles
         GameCore.currentProfile = 0;
      }
      changeScreen( screenIdx, editing ? 0 : -1, 19 );
      textSelectedIndex = 0;
      // With no menu items, drawScreen does not run updateMenu on these screens.
      screenMenuItems = null;
   }


   private static void showConfirmMenu() {
      changeScreen( 8, 0, 19 );
      // The highlight starts on item 1, so an immediate confirm returns to the title menu.
      textSelectedIndex = 1;
      screenMenuItems = new String[] {
         languageLoader.strings[20], languageLoader.strings[21]
      };
   }


   /**
    * Nulls screenMenuItems and resets backPressed, so callers set the items and cursor
    * afterwards. A key index of -1 hides that soft key label.
    */
   private static void changeScreen( int screenIdx, int leftKey, int rightKey ) {
      scrollLimit = 131072;
      backPressed = false;
      screenMenuItems = null;
      System.gc();
      activeScreenIdx = screenIdx;
      // Every screen change also reinitialises GameCore and puts it in gameState 1.
      GameCore.init();
      GameCore.gameState = 1;

      if ( leftKey == -1 ) {
         vkLeft = null;
      } else {
         vkLeft = languageLoader.strings[leftKey];
      }

      if ( rightKey == -1 ) {
         vkRight = null;
      } else {
         vkRight = languageLoader.strings[rightKey];
      }

      // fadeStartTime doubles as the start time of timed screens.
      fadeStartTime = GameCore.currentTime;
      // The menu starts its slide-in from x = 360.
      scrollOffset = 360 << 16;
      subScreen = 1;
   }


   /**
    * Sets GameCore.startMillis to the current system time and reinitialises GameCore; startGame
    * calls it after changeScreen.
    */
   private static void resetClock() {
      screenMenuItems = null;
      GameCore.startMillis = System.currentTimeMillis();
      GameCore.init();
   }


   /**
    * Draws the string twice: first in SHADOW, 1 pixel lower when smallFont is current and 2 pixels
    * lower otherwise, then in COLOR at the given point.
    */
   public static void drawOutlinedString( final String STR, int X, int Y, int ANCHOR,
      final int COLOR, final int SHADOW )
   {
      theGraphics.setColor( SHADOW );
      if ( theGraphics.getFont() == smallFont ) {
         theGraphics.drawString( STR, X, Y + 1, ANCHOR );
      } else {
         theGraphics.drawString( STR, X, Y + 2, ANCHOR );
      }
      theGraphics.setColor( COLOR );
      theGraphics.drawString( STR, X, Y, ANCHOR );
   }


   /**
    * Stops the music, switches to loading screen 50 with no soft keys and starts loading from its
    * first entry.
    */
   public static void startGame() {
      stopMusic();
      changeScreen( 50, -1, -1 );
      resetClock();
      screenStep = 0;
   }


   /**
    * Starts an empty overlay of the given type; the caller adds the items afterwards with
    * addMenuItem.
    */
   public static void openMenu( byte mode ) {
      menuItems.removeAllElements();
      // The state from before the first overlay is kept, so opening one overlay from another
      // (pause to quit prompt) still restores the original state.
      if ( GameCore.gameState != 2 ) {
         savedActiveMode = GameCore.gameState;
      }
      GameCore.gameState = 2;
      menuPixelH = 0;
      menuPixelW = 0;
      currentMenuType = mode;
      textSelectedIndex = 0;
      selectableCount = 0;
   }


   public static void addMenuItem( String item, boolean selectable ) {
      menuItems.addElement( item );
      // The flag index is the item count - 1, so the 17th item would overflow the 16-slot array.
      menuItemSelectable[menuItems.size() - 1] = selectable;
      if ( selectable ) {
         selectableCount++;
      }
   }


   /**
    * Draws the in-game menu that is currently open and handles its input.
    */
   public static void paint( Graphics g ) {
      // Type 21 first blanks the whole screen behind its box.
      if ( currentMenuType == 21 ) {
         theGraphics.setColor( 0x000000 );
         theGraphics.fillRect( 0, 0, 240, 320 );
      }

      // Type 20 is the help text opened from the pause overlay; back sets gameState 3 and calls
      // GameCore.enterMenu(false).
      if ( currentMenuType == 20 ) {
         drawScrollPanel( languageLoader.strings[14], true );
         if ( GameCore.isKeyPressed( 256 ) ) {
            GameCore.gameState = 3;
            GameCore.enterMenu( false );
         }
      } else {
         theGraphics = g;
         theGraphics.setFont( largeFont );

         final int menuSize = menuItems.size();
         if ( menuSize > 0 ) {
            if ( menuPixelW == 0 ) {
               // Height is one large-font row per item plus 22 pixels of margin, e.g. 4 rows of 20
               // give 102; the width is the widest item plus 10.
               menuPixelH = menuSize * FONT_HEIGHT_L + 8 + 14;
               for ( int i = 0; i < menuSize; i++ ) {
                  int width = largeFont.stringWidth( (String)menuItems.elementAt( i ) );
                  if ( width > menuPixelW ) {
                     menuPixelW = width + 10;
                  }
               }
            }

            byte selFound = 0;
            // MMY is the box's left x and MNY its top y, each centered on the 240 by 320 screen.
            int MMY = 240 - menuPixelW >> 1;
            int MNY = 320 - menuPixelH >> 1;

            GameCore.beginDraw();
            theGraphics.setColor( 0x00 );
            theGraphics.fillRect( MMY, MNY, menuPixelW, menuPixelH );
            theGraphics.setColor( 0xff, 0xe4, 0x1b );
            theGraphics.drawRect( MMY - 1, MNY - 1, menuPixelW + 1, menuPixelH + 1 );
            theGraphics.setClip( MMY, MNY, menuPixelW, menuPixelH );

            // Find the first selectable item.
            short firstSelectable;
            for ( firstSelectable = 0; !menuItemSelectable[firstSelectable]; firstSelectable++ ) {
               if ( firstSelectable >= menuSize ) {
                  break;
               }
            }

            // The top bar image is placed so its bottom edge is 14 pixels below the header rows
            // (MNY + ROFF + 14), with a filled band above it; the first selectable row starts 5
            // pixels lower, at ROY.
            int ehp = images[6].getHeight() - 14;
            final int ROFF = firstSelectable * FONT_HEIGHT_L;
            final int ROY = MNY + ROFF + 5 + 14;
            int ROY_CLIP = ROFF - ehp;
            theGraphics.setColor( 6902679 );
            theGraphics.fillRect( MMY, MNY, menuPixelW, ROY_CLIP );
            theGraphics.drawImage( images[6], MMY, MNY + ROY_CLIP, Graphics.TOP|Graphics.LEFT );
            MNY += 6;

            for ( int i = 0; i < menuSize; i++ ) {
               // Selectable items restart at ROY, and the non-selectable headers are drawn plainly
               // from MNY + 6.
               if ( menuItemSelectable[i] ) {
                  if ( selFound == 0 ) {
                     MNY = ROY;
                  }
                  if ( textSelectedIndex == selFound ) {
                     theGraphics.setFont( largeFont );
                     int MIX = GameCore.sineOffset( (int)(GameCore.currentTime & 0x1FF) ) >> 9;
                     drawOutlinedString( ((String)menuItems.elementAt( i ) ), 120, MNY - 2 + MIX,
                        Graphics.TOP | Graphics.HCENTER,
                        16770075, 12594477 );
                  } else {
                     theGraphics.setFont( mediumFont );
                     drawOutlinedString( ((String)menuItems.elementAt( i ) ), 120, MNY,
                        Graphics.TOP | Graphics.HCENTER,
                        10855845, 4408131 );
                  }
                  selFound++;
               }
               else {
                  theGraphics.setColor( 10523072 );
                  theGraphics.drawString( ((String)menuItems.elementAt( i )), 120, MNY,
                     Graphics.TOP | Graphics.HCENTER );
               }
               MNY += FONT_HEIGHT_L;
            }

            if ( GameCore.isKeyPressed( 512 ) ) {
               switch ( currentMenuType ) {
               // Type 0 is the pause overlay: resume, sound toggle, help, then the quit prompt for
               // any later item.
               case 0:
                  if ( textSelectedIndex == 0 ) {
                     GameCore.gameState = savedActiveMode;
                     GameCore.resumeGame();
                  }
                  else if ( textSelectedIndex == 1 ) {
                     soundOn = !soundOn;
                     // Update sound prefs in save file.
                     saveGame();
                     // Resetting the width makes paint measure the box again for the new label.
                     menuPixelW = 0;
                     if ( soundOn ) {
                        // The sound label sits at list position 2 while being selectable item 1.
                        menuItems.setElementAt( languageLoader.strings[30], 2 );
                     } else {
                        menuItems.setElementAt( languageLoader.strings[31], 2 );
                     }
                  }
                  else if ( textSelectedIndex == 2 ) {
                     showHelp();
                     openMenu( (byte)20 );
                  }
                  else {
                     showQuitConfirm( true );
                  }
                  break;

               // Type 1 is the quit prompt: item 0 goes to the title menu, and item 1 returns to
               // the pause overlay or, when not opened from pause, to the retry menu.
               case 1:
                  if ( textSelectedIndex == 0 ) {
                     showTitleMenu( 0 );
                  } else {
                     if ( fromPause ) {
                        GameCore.enterMenu( false );
                     } else {
                        GameCore.showRetryMenu();
                     }
                  }
                  break;

               case 2:
                  GameCore.quitGame();
                  break;

               // Type 3: item 0 restores the saved state, sets GameCore.flags and reloads and
               // restarts the stage; item 1 opens the quit prompt.
               case 3:
                  if ( textSelectedIndex == 0 ) {
                     GameCore.gameState = savedActiveMode;
                     GameCore.flags = 0x5600;
                     GameCore.loadStage();
                     GameCore.onLoadComplete();
                  } else {
                     showQuitConfirm( false );
                  }
                  break;

               // Type 4 places GameCore.score at the first row of the current profile it strictly
               // beats; with 3000, 2500, 2000, 1500 and 1000, a score of 2200 takes row 2, the
               // 2000 and 1500 rows move down and 1000 is dropped, and a tie does not enter.
               case 4: {
                  boolean found = false;

                  for ( scoreRow = 0; scoreRow < 5; scoreRow++ ) {
                     if ( GameCore.score > scores[GameCore.currentProfile][scoreRow] ) {
                        // Shift the lower entries down.
                        for ( int j = 4; j > scoreRow; j-- ) {
                           for ( int k = 0; k < 3; k++ ) {
                              names[GameCore.currentProfile][j][k] = names[GameCore.currentProfile][j - 1][k];
                           }
                           scores[GameCore.currentProfile][j] = scores[GameCore.currentProfile][j - 1];
                        }

                        // Initialize new entry.
                        for ( int j = 0; j < 3; j++ ) {
                           names[GameCore.currentProfile][scoreRow][j] = 'A';
                        }
                        scores[GameCore.currentProfile][scoreRow] = GameCore.score;
                        found = true;
                        showHighScores( true );
                        break;
                     }
                  }
                  if ( !found ) {
                     showTitleMenu( 0 );
                  }
                  break;
               }

               // Type 21 (openQuitMenu) resumes the music and play.
               case 21:
                  resumeMusic();
                  GameCore.gameState = 1;
                  break;
               }
            }


            // Overlay navigation wraps within the selectable items only.
            if ( selectableCount > 0 ) {
               if ( GameCore.isKeyPressed( 64 ) ) {
                  if ( textSelectedIndex == 0 ) {
                     textSelectedIndex = selectableCount - 1;
                  } else {
                     textSelectedIndex -= 1;
                  }
               } else if ( GameCore.isKeyPressed( 128 ) ) {
                  if ( textSelectedIndex == selectableCount - 1 ) {
                     textSelectedIndex = 0;
                  } else {
                     textSelectedIndex++;
                  }
               }
            }
         }
      }
   }


   /**
    * Builds a quit prompt with two headers and two choices and highlights the second; the first
    * header depends on whether the saved state is 1.
    */
   private static void showQuitConfirm( boolean fromPauseMenu ) {
      fromPause = fromPauseMenu;
      openMenu( (byte)1 );
      if ( savedActiveMode == 1 ) {
         addMenuItem( languageLoader.strings[28], false );
      } else {
         addMenuItem( languageLoader.strings[27], false );
      }

      addMenuItem( languageLoader.strings[29], false );
      addMenuItem( languageLoader.strings[20], true );
      addMenuItem( languageLoader.strings[21], true );
      textSelectedIndex = 1;
   }


   private static void showHelp() {
      changeScreen( 6, -1, 19 );
      wrapText( languageLoader.strings[59], 236, smallFont );
      initialTextOffsetY = images[6].getHeight() + 2;
      finalTextOffsetY = ( - (textLines.size() * FONT_HEIGHT_S ) ) +
         ( ( 320 - images[7].getHeight() ) - 2 );
   }


   private static void updateHelp() {
      if ( GameCore.isKeyPressed( 256 ) ) {
         textLines = null;
         System.gc();
         // Returns with item 3 highlighted, the entry that opened help.
         showTitleMenu( 3 );
      } else {
         drawScrollPanel( languageLoader.strings[14], true );
      }
   }


   /**
    * Draws textLines from initialTextOffsetY under the two bars with the title and soft keys; when
    * scrollable, holding key 128 or 64 moves the text 8 pixels per frame between finalTextOffsetY
    * and the bar's bottom + 2, and arrows show which way it can still move.
    */
   private static void drawScrollPanel( String title, boolean scrollable ) {
      int x;
      // Screen 18 uses x 121 to line up with its menu.
      if ( activeScreenIdx == 18 ) {
         x = 121;
      } else {
         x = 120;
      }
      int y = initialTextOffsetY;
      GameCore.beginDraw();
      theGraphics.setFont( smallFont );
      theGraphics.setColor( 0x000000 );
      theGraphics.fillRect( 0, 0, 240, 320 );
      for ( int i = 0; y < 320 && i < textLines.size(); y += FONT_HEIGHT_S, i++ ) {
         // Lines above the top are skipped unless partly visible, and the loop stops once y passes
         // the bottom.
         if ( y > -FONT_HEIGHT_S ) {
            drawOutlinedString( (String)textLines.elementAt( i ), x, y,
               Graphics.TOP | Graphics.HCENTER,
               16777215, 2105376 );
         }
      }
      // The bars are drawn after the text, so they cover lines scrolled beneath them.
      theGraphics.drawImage( images[6], 0, 0, Graphics.TOP | Graphics.LEFT );
      theGraphics.drawImage( images[7], 0, 320, Graphics.BOTTOM | Graphics.LEFT );
      theGraphics.setFont( mediumFont );
      drawWaveText( title );
      drawSoftKeys();

      if ( scrollable ) {
         boolean canScrollUp = initialTextOffsetY < images[6].getHeight() + 2;
         boolean canScrollDown = initialTextOffsetY > finalTextOffsetY;
         if ( canScrollDown && GameCore.isKeyHeld( 128 ) ) {
            initialTextOffsetY -= 8;
         } else if ( canScrollUp && GameCore.isKeyHeld( 64 ) ) {
            initialTextOffsetY += 8;
         }

         if ( canScrollUp ) {
            // The up arrow is a dark shadow followed by a lighter triangle that turns white while
            // the key is held.
            theGraphics.setColor( 12594477 );
            for ( int i = 4; i < 6; i++ ) {
               theGraphics.drawLine( 120 - i, 304 + i, 120 + i, 304 + i );
            }
            if ( GameCore.isKeyHeld( 64 ) ) {
               theGraphics.setColor( 16777215 );
            } else {
               theGraphics.setColor( 16770075 );
            }
            for ( int i = 0; i < 6; i++ ) {
               theGraphics.drawLine( 120 - i, 302 + i, 120 + i, 302 + i );
            }
         }
         if ( canScrollDown ) {
            drawDownArrow();
         }
      }
   }


   /**
    * Draws the same two-layer triangle pointing down near the bottom edge; updateAbout also uses
    * it.
    */
   private static void drawDownArrow() {
      theGraphics.setColor( 12594477 );
      for ( int i = 0; i < 6; i++ ) {
         theGraphics.drawLine( 120 - i, 317 - i, 120 + i, 317 - i );
      }
      if ( GameCore.isKeyHeld( 128 ) ) {
         theGraphics.setColor( 16777215 );
      } else {
         theGraphics.setColor( 16770075 );
      }
      for ( int i = 0; i < 6; i++ ) {
         theGraphics.drawLine( 120 - i, 315 - i, 120 + i, 315 - i );
      }
   }


   /**
    * Opens the title menu with the given item highlighted, reloading the save and resuming the
    * music each time; the item order fixes the case numbers in update() for screen 2.
    */
   public static void showTitleMenu( int selected ) {
      changeScreen( 2, 0, -1 );
      textSelectedIndex = selected;
      screenMenuItems = new String[] {
         languageLoader.strings[11], languageLoader.strings[12], languageLoader.strings[13],
         languageLoader.strings[14], languageLoader.strings[15], languageLoader.strings[16]
      };
      loadSave();
      resumeMusic();
   }


   /**
    * Splits the text into lines that fit the given width, also breaking at newlines.
    */
   public static void wrapText( String text, int maxWidth, Font font ) {
      int length = text.length();
      textLines = new Vector();
      int lineStart = 0;
      // wordEnd is where the first word not yet placed on the current line begins.
      int wordEnd = 0;
      int newline = text.indexOf( "\n", 0 );
      while ( lineStart < length ) {
         if ( wordEnd >= length ) {
            textLines.addElement( text.substring( lineStart, wordEnd ) );
            lineStart = length;
            continue;
         }
         int space = text.indexOf( " ", wordEnd );
         if ( space == -1 ) {
            space = length - 1;
         }
         // When the next word reaches past a newline, the text up to the newline becomes a line,
         // after first splitting off the placed words if that span is too wide.
         if ( newline != -1 && space > newline ) {
            if ( wordEnd > lineStart && font.stringWidth( text.substring( lineStart, newline ) ) > maxWidth ) {
               textLines.addElement( text.substring( lineStart, wordEnd - 1 ) );
               lineStart = wordEnd;
            }
            textLines.addElement( text.substring( lineStart, newline ) );
            wordEnd = lineStart = newline + 1;
            newline = text.indexOf( "\n", lineStart );
            continue;
         }
         // With a width that fits "one two", the text "one two three" places "one" and "two",
         // emits "one two" when "three" does not fit, and puts "three" on the next line.
         if ( font.stringWidth( text.substring( lineStart, space ) ) > maxWidth ) {
            // A single word wider than maxWidth gets a line of its own, split off on the next pass.
            if ( wordEnd == lineStart ) {
               wordEnd = space + 1;
               continue;
            }
            // wordEnd - 1 drops the space before the word that did not fit.
            textLines.addElement( text.substring( lineStart, wordEnd - 1 ) );
            lineStart = wordEnd;
            continue;
         }
         wordEnd = space + 1;
      }
   }


   /**
    * Back returns to the play menu and confirm starts the game; otherwise the text scrolls.
    */
   private static void updateStoryIntro() {
      if ( GameCore.isKeyPressed( 256 ) ) {
         textLines = null;
         System.gc();
         showPlayMenu();
      } else if(GameCore.isKeyPressed(512)) {
         textLines = null;
         System.gc();
         startGame();
      }
      else {
         drawScrollPanel(languageLoader.strings[7], true);
      }
   }


   private static void showStoryIntro() {
      // Clears bestRank, unlockedRanks, the tutorial flag and every score table, and saves, before
      // showing the story.
      resetProgress();
      changeScreen( 17, 22, 19 );
      wrapText( languageLoader.strings[58], 238, smallFont );
      initialTextOffsetY = images[6].getHeight() + 4;
      finalTextOffsetY = ( - (textLines.size() * FONT_HEIGHT_S ) ) +
         ( ( 320 - images[7].getHeight() ) - 2 );
   }


   private static void showAbout() {
      changeScreen( 7, -1, 19 );
      // Parts are joined with "\n" so wrapText breaks the lines there; Hulk.appVersion follows
      // strings[35].
      String text = new StringBuffer()
         .append( languageLoader.strings[34] )
         .append( "\n" )
         .append( languageLoader.strings[35] )
         .append( " " )
         .append( Hulk.appVersion )
         .append("\n")
         .append("\n")
         .append( languageLoader.strings[188] )
         .append("\n")
         .append("\n")
         .append( languageLoader.strings[32] )
         .toString();
      wrapText( text, 238, smallFont );
      initialTextOffsetY = images[6].getHeight() + 8;
      finalTextOffsetY = ( - (textLines.size() * FONT_HEIGHT_S ) ) +
         ( ( 320 - images[7].getHeight() ) - 2 );
   }


   /**
    * Back leaves at once. Otherwise the text scrolls after a 3-second pause, 1 pixel a frame or 4
    * while key 128 is held, and holding that key during the pause backdates fadeStartTime to skip
    * the wait. Reaching the end restarts the timer, and 3 seconds later the title menu returns
    * with item 4 highlighted.
    */
   private static void updateAbout() {
      if ( GameCore.isKeyPressed( 256 ) ) {
         textLines = null;
         System.gc();
         showTitleMenu( 4 );
      } else if ( initialTextOffsetY > finalTextOffsetY ) {
         if ( GameCore.currentTime - fadeStartTime > 3000L ) {
            if ( GameCore.isKeyHeld( 128 ) ) {
               initialTextOffsetY -= 4;
            } else {
               initialTextOffsetY--;
            }
            if ( initialTextOffsetY <= finalTextOffsetY ) {
               fadeStartTime = GameCore.currentTime;
            }
         } else if ( GameCore.isKeyHeld( 128 ) ) {
            fadeStartTime = GameCore.currentTime - 3000L;
         }

         drawScrollPanel( languageLoader.strings[15], false );
         drawDownArrow();
      } else if ( GameCore.currentTime - fadeStartTime > 3000L ) {
         textLines = null;
         System.gc();
         showTitleMenu( 4 );
      } else {
         drawScrollPanel( languageLoader.strings[15], false );
      }
   }


   /**
    * Begins splash screen 51, opening at startup and closing on exit, loading images 1 and 2
    * first.
    */
   private static void startSplash( boolean opening ) {
      initialSlideState = opening;
      activeScreenIdx = 51;
      slideX = 0;
      loadImage( 1 );
      loadImage( 2 );
      if ( !opening ) {
         stopMusic();
      }
      fadeStartTime = System.currentTimeMillis();
   }


   private static void drawSplash() {
      final int SPLASH_LEFT_ALIGNMENT = Graphics.TOP | Graphics.LEFT;

      // Frame n has slideX = 8n: the closing splash stops the program on frame 31 (248 > 240), and
      // the opening one reaches the credits on frame 51 (408 > 400).
      slideX += 8;
      int slide;
      if ( !initialSlideState ) {
         slide = -120;
         if ( slideX > 240) {
            Hulk.running = false;
         }
      } else {
         if ( slideX > 400 ) {
            startCredits();
            return;
         } else {
            // The opening slide moves left from 232 by 8 pixels each frame.
            slide = 240 - slideX;
         }
      }

      final int IH = images[2].getHeight();
      final int HIH = IH - 35;
      // MX and MY center image 2; its top 35 rows are a strip, and HIH rows lie below it.
      final int MY = 320 - IH >> 1;
      final int MX = 240 - images[2].getWidth() >> 1;
      final int SC_WIDTH = MX + ( images[2].getWidth() - 9 );

      theGraphics.setColor( 0x000000 );
      theGraphics.fillRect( 0, 0, 240, 320 );
      theGraphics.drawImage( images[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER );

      if ( !initialSlideState ) {
         theGraphics.setColor( 0xffffff );
         theGraphics.setFont( smallFont );
         theGraphics.drawString( "games.example", 120, 280, Graphics.BOTTOM|Graphics.HCENTER );
         theGraphics.drawString( "\u00A92005 Example Studio", 120,
            40, Graphics.TOP|Graphics.HCENTER );
      }

      // Once the slide reaches MX, the strip is drawn whole and the lower part is revealed: e.g.
      // slide = MX - 40 gives halfWidth 40, an 80-pixel window at x 80 to 160 with white lines at
      // its edges.
      if ( slide <= MX && initialSlideState ) {
         theGraphics.setClip( 0, MY, 240, 35 );
         theGraphics.drawImage( images[2], MX, MY, SPLASH_LEFT_ALIGNMENT );
         int halfWidth = MX - slide;

         // Past 130 the whole lower part is drawn, and the first three sounds are loaded the first
         // time.
         if ( halfWidth > 130 ) {
            theGraphics.setClip( 0, MY + 35, 240, HIH );
            theGraphics.drawImage( images[2], MX, MY, SPLASH_LEFT_ALIGNMENT );
            if ( audioPlayers[0] == null ) {
               loadSounds( SOUND_FILES, 0, 3 );
            }
         } else {
            // Reveal the lower part from the center outwards.
            final int MG = 120 - halfWidth;
            final int SR = MG + ( halfWidth << 1 );

            theGraphics.setClip( MG, MY + 35, halfWidth << 1, HIH );
            theGraphics.drawImage( images[2], MX, MY, SPLASH_LEFT_ALIGNMENT );
            theGraphics.setColor( 0xffffff );
            theGraphics.fillRect( SR - 1, MY + 35, 1, HIH );
            theGraphics.fillRect( MG, MY + 35, 1, HIH );
         }
      } else {
         // Until then a 37-pixel piece from the strip's left end is drawn at slide, and the strip
         // from slide + 37 up to SC_WIDTH is drawn in place.
         final int MC = slide + 37;
         final int SQ = SC_WIDTH - MC;

         theGraphics.setClip( MC, MY, SQ, 35 );
         theGraphics.drawImage( images[2], MX, MY, SPLASH_LEFT_ALIGNMENT );
         theGraphics.setClip( slide, MY, 37, 35 );
         theGraphics.drawImage( images[2], slide, MY, SPLASH_LEFT_ALIGNMENT );
      }
   }


   /**
    * screenStep starts at 1, so the next frame's increment to 2 loads the sounds.
    */
   private static void startCredits() {
      activeScreenIdx = 52;
      fadeStartTime = GameCore.currentTime;
      loadImage(3);
      screenStep = 1;
   }


   private static void showLanguageMenu() {
      GameCore.gameState = 1;
      changeScreen( 25, -1, -1 );

      // The items are set after changeScreen, which clears them.
      textSelectedIndex = 0;
      screenMenuItems = languageLoader.languageNames;
   }


   /**
    * Loads the slot on first use; returns true if it is loaded now or already was, and false on
    * any failure, leaving the slot null.
    */
   public static boolean loadImage( int index ) {
      if ( images[index] == null ) {
         try {
            images[index] = Image.createImage( "/" + IMAGE_NAMES[index] + ".png" );
            return true;
         }
         catch ( Exception e ) {
            return false;
         }
      }
      return true;
   }


   /**
    * Frees slots 0 to 3, the splash and logo images, once the logo screens are over.
    */
   public static void unloadImages() {
      for ( int i = 0; i < NUM_IMAGES; i++ ) {
         if (
            i == 1 || i == 2 || i == 0 || i == 3 ) {
            images[i] = null;
         }
      }

      System.gc();
   }


   /**
    * Clears the screen and draws the menu bars, the title, the soft keys and
    * the current menu.
    */
   private static void drawScreen( final String TOP_TITLE_TEXT ) {
      GameCore.beginDraw();
      theGraphics.setColor( 0x000000 );
      theGraphics.fillRect( 0, 0, 240, 320 );

      theGraphics.drawImage( images[7], 0, 320, Graphics.BOTTOM | Graphics.LEFT );
      theGraphics.drawImage( images[6], 0, 0, Graphics.TOP | Graphics.LEFT );

      if ( TOP_TITLE_TEXT != null ) {
         // The title's colour stays set, and drawSoftKeys reads it as the label colour; with no
         // title a fixed colour is set instead.
         drawWaveText( TOP_TITLE_TEXT );
      } else {
         theGraphics.setColor( 10523072 );
      }
      drawSoftKeys();
      if ( screenMenuItems != null ) {
         updateMenu();
      }
   }


   /**
    * Draws vkLeft and vkRight in the current colour; during the slide-out the pressed side turns
    * white, the right one for back and the left one for confirm.
    */
   private static final void drawSoftKeys()
   {
      final int SINDEX = 1;
      final int MARGIN = 1;
      int concl = theGraphics.getColor();
      int concr = concl;

      if ( subScreen == 2 ) {
         if ( backPressed ) {
            concr = 0xffffff;
         } else {
            concl = 0xffffff;
         }
      }
      theGraphics.setFont( mediumFont );

      if ( vkLeft != null ) {
         theGraphics.setColor( concl );
         theGraphics.drawString( vkLeft, SINDEX, 320 - MARGIN, Graphics.BOTTOM | Graphics.LEFT );
      }

      if ( vkRight != null ) {
         theGraphics.setColor( concr );
         theGraphics.drawString( vkRight, 240 - SINDEX, 320 - MARGIN,
            Graphics.BOTTOM | Graphics.RIGHT );
      }
   }


   /**
    * Creates color values for use in gradients.
    */
   private static int[] buildGradient( int a, int b, int n ) {
      final int[] GRADIENT = new int[n + 1];

      // The last element is stored first to define the range.
      GRADIENT[n] = b;
      GRADIENT[0] = a;

      // Fill in the midpoints, halving the step each pass.
      int QNB = n;
      // For n = 8 the passes set 4 from 0 and 8, then 2 and 6, then 1, 3, 5 and 7.
      do {
         QNB >>= 1;

         for ( int i = QNB; i < n; i += QNB ) {
            if ( i % (QNB << 1) != 0 )
            {
               final int A0 = GRADIENT[i - QNB];
               final int A1 = GRADIENT[i + QNB];

               // Rounded-up average per colour channel: adding the XOR of each channel's low bit
               // makes every channel sum even, so the shift moves no bit into the neighbouring
               // channel; e.g. 0x000001 and 0x000002 give 0x000002.
               GRADIENT[i] = (A0 + A1 + ((A0 ^ A1) & 0x10101)) >>> 1;
            }
         }

      } while ( QNB > 1 );

      return GRADIENT;
   }


   /**
    * Draws the title one character at a time at y 3, with 5 extra pixels between letters.
    */
   private static void drawWaveText( final String STR ) {
      final int STRLENGTH = STR.length();

      theGraphics.setFont( mediumFont );

      // Center the spaced-out title horizontally.
      int MX = 240 - (
         mediumFont.stringWidth( STR ) + (( STRLENGTH - 1 ) * 5)
      ) >> 1;

      GameCore.beginDraw();
      int i = 0;

      if ( subScreen == 2 ) {
         // Pick the title colour from the slide position.
         i = (scrollOffset - 120 >> 19) - 14;

         if ( i < 0 ) {
            i = 0;
         } else if ( i > 8 ) {
            i = 8;
         }
      }

      theGraphics.setColor( waveColors[ i ] );
      for ( i = 0; i < STRLENGTH; i++ ) {
         theGraphics.drawString( STR.substring( i, i + 1 ), MX, 3, Graphics.TOP|Graphics.LEFT );
         MX += 5 + mediumFont.stringWidth( STR.substring( i, i + 1 ) );
      }
   }


   /**
    * Draws SCORE and an m:ss clock at the top right, plus an icon frame left of the clock; e.g.
    * 125 seconds shows "2:05".
    */
   static void drawScoreAndTime( final int SCORE ) {
      theGraphics.setFont( mediumFont );

      drawOutlinedString( Integer.toString( SCORE ), 238, 2,
         Graphics.TOP | Graphics.RIGHT,
         16770075, 12594477 );

      int k;
      if ( pauseTime != 0L ) {
         k = (int)pauseTime;
      } else {
         k = (int)((GameCore.currentTime - runTime) / 1000L);
      }

      String ostr = Integer.toString( k / 60 ) + ":";

      String s = Integer.toString( k % 60 );
      if ( s.length() == 1 ) {
         ostr = ostr + "0";
      }
      ostr += s;

      drawOutlinedString( ostr, 238, 8 + (FONT_HEIGHT_M),
         Graphics.TOP | Graphics.RIGHT,
         16770075, 12594477 );

      GameCore.drawFrame( 1056, 234 - mediumFont.stringWidth( ostr ),
         10 + (FONT_HEIGHT_M << 1), 15, 11, false, -1 );
   }


   /**
    * Level select opened by the cheat key; the labels match setStage ids 0 to 6, and the
    * checkpoint starts at 0.
    */
   private static void showLevelSelect() {
      changeScreen( 14, 0, 19 );
      textSelectedIndex = 0;
      GameCore.checkpoint = 0;
      screenMenuItems = new String[] {
         "L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4"
      };
   }


   private static void showContinueMenu() {
      changeScreen( 15, 0, 19 );
      // The highlight starts on item 1, which starts the game directly.
      textSelectedIndex = 1;
      screenMenuItems = new String[] {
         languageLoader.strings[5], languageLoader.strings[6]
      };
   }


   private static void showChallengeMenu() {
      changeScreen( 16, 0, 19 );
      textSelectedIndex = 0;
      GameCore.checkpoint = 0;
      // One item per unlocked profile, named from strings[176] on.
      screenMenuItems = new String[maxRank];

      for ( int i = 0; i < maxRank; i++ ) {
         screenMenuItems[i] = languageLoader.strings[176 + i];
      }
   }


   /**
    * Creates and realizes players for the indices in [loadIndexFrom, loadIndexTo); a failure for
    * any file is ignored.
    */
   private static void loadSounds( String[] sfx, int loadIndexFrom, int loadIndexTo ) {
      for ( int i = loadIndexFrom; i < loadIndexTo; i++ ) {
         try {
            InputStream is = Hulk.midlet.getClass().getResourceAsStream( "/" + sfx[i] + ".wav" );
            audioPlayers[i] = Manager.createPlayer( is, "audio/x-wav" );
            audioPlayers[i].realize();
         }
         catch ( Exception e ) {
         }
      }
      // Resetting the throttle means sounds requested within 200 ms of a load are dropped.
      lastSoundTime = GameCore.currentTime;
   }


   public static void playSound( int index )
   {
      // The throttle covers every index: any request within 200 ms of the last one is dropped, and
      // the time is updated even with sound off.
      if ( GameCore.currentTime - lastSoundTime > 200L ) {
         lastSoundTime = GameCore.currentTime;
         // A sound that is still playing is not restarted.
         if ( soundOn && audioPlayers[index] != null && audioPlayers[index].getState() != Player.STARTED ) {
            try {
               audioPlayers[index].start();
            }
            catch ( Exception e ) {
            }
         }
      }
   }


   private static void stopSound( int index ) {
      if ( audioPlayers[index] != null ) {
         try {
            audioPlayers[index].stop();
         } catch ( Exception e ) {
         }
      }
   }


   /**
    * Stops every effect player and then releases the music.
    */
   private static void stopAllSounds() {
      for ( int i = 0; i < audioPlayers.length; i++ ) {
         stopSound( i );
      }
      stopMusic();
   }


   /**
    * Creates a realized, prefetched MIDI player from "/theme.mid" and waits 250 ms; after a
    * failure midiPlayer may stay null.
    */
   private static void startMusic() {
      try {
         midiPlayer = Manager.createPlayer( Hulk.midlet.getClass().getResourceAsStream( "/theme.mid" ), "audio/midi" );
         midiPlayer.realize();
         midiPlayer.prefetch();
         try {
            Thread.sleep( 250L );
         } catch ( Exception e ) {
         }
      }
      catch ( Exception e ) {
      }
   }


   /**
    * Stops the music, waits 500 ms, then releases and nulls the player so resumeMusic builds a new
    * one.
    */
   public static void stopMusic() {
      if ( midiPlayer != null ) {
         try {
            midiPlayer.stop();
            try {
               Thread.sleep( 500L );
            } catch ( Exception e ) {
            }
            midiPlayer.deallocate();
            midiPlayer.close();
            midiPlayer = null;
            System.gc();
         }
         catch ( Exception e ) {
         }
      }
   }

   /**
    * Plays only on screens below 50 and only with sound on, looping without end (-1); a missing
    * player throws inside the try and is ignored.
    */
   public static void resumeMusic() {
      if ( activeScreenIdx < 50 ) {
         if ( soundOn ) {
            if ( midiPlayer == null ) {
               startMusic();
            }
            try {
               midiPlayer.setLoopCount( -1 );
               midiPlayer.start();
            }
            catch ( Exception e ) {
            }
         }
      }
   }


   /**
    * Reads record 1: byte 0 must be 20, bytes 1 to 6 hold sound, bestRank, unlockedRanks, the
    * tutorial flag, extraFlags and maxRank, and then come 25 entries of 6 bytes, three initials
    * and a score, profile by profile.
    */
   private static void loadSave() {
      byte[] buf = null;
      try {
         RecordStore rs;
         // With create set to false, a missing store throws RecordStoreNotFoundException, which
         // resets progress.
         rs = RecordStore.openRecordStore( "hulksave", false );
         if ( rs != null ) {
            if ( rs.getNumRecords() > 0 ) {
               buf = rs.getRecord( 1 );
            }
            rs.closeRecordStore();

            // A store with no records leaves buf null; reading it throws, and the generic catch
            // resets progress.
            if ( buf[0] != 20 ) {
               resetProgress();
            } else {
               soundOn = buf[1] == 1;
               GameCore.tutorialSeen = buf[4] == 1;
               bestRank = buf[2];
               extraFlags = buf[5];
               unlockedRanks = buf[3];
               maxRank = buf[6];
               int boffset = 7;

               for ( int i = 0; i < 5; i++ ) {
                  for ( int j = 0; j < 5; j++ ) {
                     names[i][j][0] = (char)buf[boffset];
                     names[i][j][1] = (char)buf[boffset + 1];
                     names[i][j][2] = (char)buf[boffset + 2];
                     // Scores are three bytes, least significant first: 0x70, 0x11, 0x01 read back
                     // as 70000.
                     int tot = (buf[boffset + 3] & 0xff);
                     tot |= ((buf[boffset + 4] & 0xff) << 8 );
                     tot |= ((buf[boffset + 5] & 0xff) << 16 );
                     scores[i][j] = tot;
                     boffset += 6;
                  }
               }
            }
         }
         else {
            resetProgress();
         }
      } catch ( RecordStoreNotFoundException e ) {
         resetProgress();
      } catch ( Exception e ) {
         resetProgress();
      }
   }


   /**
    * Row j of every profile gets the letter 'A' + j three times and the score 3000 - 500j, so AAA
    * 3000 down to EEE 1000; soundOn and maxRank keep their values, and the result is saved at
    * once.
    */
   private static void resetProgress() {
      unlockedRanks = 0;
      bestRank = 0;

      extraFlags = 0x56;
      setStage( 0 );
      GameCore.tutorialSeen = false;
      for ( int i = 0; i < names.length; i++ ) {
         for ( int j = 0; j < 5; j++ ) {
            names[i][j][0] = (char)('A' + j);
            names[i][j][1] = (char)('A' + j);
            names[i][j][2] = (char)('A' + j);
            scores[i][j] = 3000 - (j * 500);
         }
      }

      saveGame();
   }


   public static void saveGame()
   {
      // 157 bytes: 7 header bytes plus 25 entries of 6.
      byte[] buf = new byte[ 157 ];
      buf[0] = 20;
      buf[1] = (byte)(soundOn ? 1 : 0);
      buf[3] = unlockedRanks;
      buf[4] = (byte)(GameCore.tutorialSeen ? 1 : 0);
      buf[5] = extraFlags;
      buf[2] = bestRank;
      // bestRank must be 0 to 7 for this lookup.
      byte levelIdx = RANK_TO_LEVEL[buf[2]];
      if ( levelIdx > maxRank ) {
         maxRank = levelIdx;
      }
      buf[6] = maxRank;
      int boffset = 7;

      for ( int i = 0; i < 5; i++ ) {
         for ( int j = 0; j < 5; j++ ) {
            buf[boffset] = (byte)names[i][j][0];
            buf[boffset + 1] = (byte)names[i][j][1];
            buf[boffset + 2] = (byte)names[i][j][2];

            buf[boffset + 3] = (byte)(scores[i][j] & 0xff);
            buf[boffset + 4] = (byte)((scores[i][j] >> 8) & 0xff);
            buf[boffset + 5] = (byte)((scores[i][j] >> 16) & 0xff);
            boffset += 6;
         }
      }

      // Save the file.
      try {
         RecordStore rs = RecordStore.openRecordStore( "hulksave", true );
         // loadSave reads record id 1, so an existing store is deleted and recreated to keep the
         // new data as its first record.
         if ( rs.getNumRecords() == 0 ) {
            rs.addRecord( buf, 0, buf.length );
         } else {
            rs.closeRecordStore();
            // Replace the old store with a fresh one holding the new record.
            RecordStore.deleteRecordStore("hulksave");
            rs = RecordStore.openRecordStore( "hulksave", true );
            rs.addRecord( buf, 0, buf.length );
         }
         rs.closeRecordStore();
      }
      catch ( Exception e ) {
      }
   }


   /**
    * Opens the quit prompt menu.
    */
   public static void openQuitMenu()
   {
      openMenu( (byte)21 );
      // One header and one selectable item; confirming it in paint (type 21) resumes the music and
      // play.
      addMenuItem( languageLoader.strings[24], false );
      addMenuItem( languageLoader.strings[25], true );
   }

}
