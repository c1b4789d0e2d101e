/*
 * Runs the game on a Canvas, one frame per run() call. Each call copies the keys pressed since the
 * last frame into keysPressed and repaints. paint then sends gameState 1 to GameScreen's menu
 * screens, state 2 to its in-game menus and state 3 to updatePlay and drawStage. Play has three
 * targets at fixed x that take three punches each; the hero walks, punches and loses energy when
 * touching a standing target. Clearing a section either loads the next checkpoint or ends the
 * stage with a save and a menu. The constructor must fill levelLimits before loadStage runs, and
 * onLoadComplete then resets score and energy and switches to play.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameCore extends Canvas {

   /**
    * Set once at the start of each frame; punch, contact and pause timing all measure against it.
    */
   public static long currentTime;
   public static long startMillis;
   /**
    * 1 runs the menu screens, 2 the in-game menus and 3 the play.
    */
   public static int gameState;
   /**
    * The keys held, as bits: 16 left, 32 right, 64 up, 128 down, 8 | 512 fire, 512 the left soft
    * key, 256 the right soft key and 0x1000 the pound key.
    */
   public static int keyState;
   /**
    * Copied from keysNew once per frame and held until the next, so isKeyPressed reports a press
    * for one frame only.
    */
   private static int keysPressed;
   /**
    * Filled by keyPressed between frames; run copies and clears it under the same lock that
    * keyPressed holds.
    */
   private static int keysNew;
   public static int currentProfile;
   public static int levelIndex;
   public static int subStage;
   public static int checkpoint;
   public static boolean isChallenge;
   public static boolean tutorialSeen;
   public static int score;
   /**
    * The hero's energy is flags >> 8, 86 when full.
    */
   public static int flags;
   /**
    * The data table: sprite frames of 6 shorts each and, at 3719, the last checkpoint of each
    * campaign stage.
    */
   public static short[] levelLimits;
   private static Random random = new Random();
   private boolean started;

   /**
    * Offset of the hero's frames in levelLimits: frame 0 is standing, and drawStage picks frame 1
    * for 200 ms after a punch.
    */
   private static final int HERO_FRAMES = 3400;
   private static final int GROUND = 290;
   /**
    * Centre x of each target; drawStage anchors the image there, bottom at GROUND.
    */
   private static final int[] TARGET_X = new int[] {
      130, 175, 220
   };
   /**
    * Indices into GameScreen.images; loadStage picks one at random for each target.
    */
   private static final int[] TARGET_IMAGES = new int[] {
      16, 18, 21, 22, 27
   };
   /**
    * Punches each target still needs; 0 means smashed, so the target is neither drawn nor blocks
    * the hero.
    */
   private static int[] targetHits = new int[3];
   private static int[] targetImage = new int[3];
   private static int stageId;
   private static int lastCheckpoint;
   private static int heroX;
   private static boolean heroFacingLeft;
   private static long punchTime;
   private static long hitTime;


   public GameCore() {
      // Read in order as big-endian shorts; any failure is swallowed and leaves the rest of the
      // table 0.
      levelLimits = new short[3726];
      try {
         DataInputStream d = new DataInputStream( getClass().getResourceAsStream( "/gamedata.bin" ) );
         for ( int i = 0; i < levelLimits.length; i++ ) {
            levelLimits[i] = d.readShort();
         }
         d.close();
      }
      catch ( Exception e ) {
      }
   }


   /**
    * One frame: takes the keys pressed since the last frame, paints and waits out 50 ms.
    */
   public void run() {
      startMillis = System.currentTimeMillis();
      currentTime = startMillis;
      synchronized ( this ) {
         keysPressed = keysNew;
         keysNew = 0;
      }
      repaint();
      serviceRepaints();
      // A frame that took 18 ms sleeps 32 ms; one that took over 50 ms does not sleep.
      long wait = 50L - ( System.currentTimeMillis() - startMillis );
      if ( wait > 0 ) {
         try {
            Thread.sleep( wait );
         } catch ( Exception e ) {
         }
      }
   }


   protected void paint( Graphics g ) {
      GameScreen.theGraphics = g;
      // GameScreen.init runs on the first paint only, which also starts the menu screens.
      if ( !started ) {
         started = true;
         GameScreen.init();
         gameState = 1;
      }
      switch ( gameState ) {
         case 1:
            GameScreen.update();
            break;
         case 2:
            // A menu opened from play draws the stage beneath it.
            if ( GameScreen.savedActiveMode == 3 ) {
               drawStage();
            }
            GameScreen.paint( g );
            break;
         case 3:
            updatePlay();
            drawStage();
            break;
      }
   }


   private int keyBit( int keyCode ) {
      // Soft keys and pound are matched by raw code before game actions are looked up.
      switch ( keyCode ) {
         case -6:
            return 512;
         case -7:
            return 256;
         case KEY_POUND:
            return 0x1000;
      }
      switch ( getGameAction( keyCode ) ) {
         case LEFT:
            return 16;
         case RIGHT:
            return 32;
         case UP:
            return 64;
         case DOWN:
            return 128;
         case FIRE:
            // Fire sets both bits, so it also counts as the left soft key; the soft key alone
            // never sets 8, the punch bit.
            return 8 | 512;
      }
      return 0;
   }


   protected synchronized void keyPressed( int keyCode ) {
      int bit = keyBit( keyCode );
      keyState |= bit;
      keysNew |= bit;
   }


   protected void keyReleased( int keyCode ) {
      // Clears only the held bit; a press released within one frame still reaches keysPressed
      // through keysNew.
      keyState &= ~keyBit( keyCode );
   }


   /**
    * Forgets every key, so the key that closed one screen does not act on the next.
    */
   public static void init() {
      keyState = 0;
      keysPressed = 0;
      keysNew = 0;
   }


   public static boolean isKeyPressed( int mask ) {
      return ( keysPressed & mask ) != 0;
   }


   public static boolean isKeyHeld( int mask ) {
      return ( keyState & mask ) != 0;
   }


   protected void hideNotify() {
      // On menus this stops music and asks to quit; in play it pauses; an open in-game menu is
      // left as it is.
      if ( gameState == 1 ) {
         GameScreen.stopMusic();
         GameScreen.openQuitMenu();
      } else if ( gameState == 3 ) {
         enterMenu( true );
      }
   }


   public static void beginDraw() {
      GameScreen.theGraphics.setClip( 0, 0, 240, 320 );
   }


   public static int nextRandom() {
      // The shift clears the sign bit, so callers can take % of the result as an index.
      return random.nextInt() >>> 1;
   }


   /**
    * An angle of 0 to 511 is one turn. Returns the sine scaled by 1024.
    */
   public static int sineOffset( int angle ) {
      // For example, 128 gives 1024 and 384 gives -1024.
      return (int)( Math.sin( angle * Math.PI / 256 ) * 1024 );
   }


   /**
    * Draws a frame defined at levelLimits[ offset + frame * 6 ] with its top-left corner moved by
    * the frame's offset from (x, y). A flipped frame is mirrored, offset included.
    */
   public static void drawFrame( int offset, int x, int y, int frame, int image, boolean flip,
      int last )
   {
      // The six shorts are the source x, y, width and height, then the x and y offsets. Flipped
      // with width 40 and offset 5, dx becomes -45.
      int i = offset + frame * 6;
      int w = levelLimits[i + 2];
      int dx = levelLimits[i + 4];
      if ( flip ) {
         dx = - dx - w;
      }
      GameScreen.theGraphics.drawRegion( GameScreen.images[image], levelLimits[i], levelLimits[i + 1],
         w, levelLimits[i + 3], flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
         x + dx, y + levelLimits[i + 5], Graphics.TOP | Graphics.LEFT );
   }


   /**
    * Works out the stage id of levelIndex and subStage and its last checkpoint. A challenge level
    * has none.
    */
   public static void loadLevel() {
      // Level 0 is stage 0, level 1 stages 1 and up by subStage, and level 2 stage 5.
      if ( levelIndex == 0 ) {
         stageId = 0;
      } else if ( levelIndex == 1 ) {
         stageId = 1 + subStage;
      } else {
         stageId = levelIndex + 3;
      }
      // The table holds 3726 entries, so 3719 + stageId stays in range up to stage 6.
      lastCheckpoint = levelIndex < 4 ? levelLimits[ 3719 + stageId ] : Integer.MAX_VALUE;
   }


   /**
    * Lays out the section of the current checkpoint.
    */
   public static boolean loadStage() {
      loadLevel();
      heroX = 20;
      heroFacingLeft = false;
      punchTime = 0L;
      // Starting hitTime now gives the hero one second before the first contact damage.
      hitTime = currentTime;
      for ( int i = 0; i < 3; i++ ) {
         targetHits[i] = 3;
         targetImage[i] = TARGET_IMAGES[ nextRandom() % TARGET_IMAGES.length ];
      }
      return true;
   }


   public static void onLoadComplete() {
      score = 0;
      flags = 0x5600;
      GameScreen.pauseTime = 0L;
      gameState = 3;
   }


   private static void updatePlay() {
      if ( isKeyPressed( 256 ) ) {
         enterMenu( true );
         return;
      }

      // The nearest standing target is the first one, as the hero cannot pass one.
      int near = -1;
      // Going downward leaves near at the lowest standing index.
      for ( int i = 2; i >= 0; i-- ) {
         if ( targetHits[i] > 0 ) {
            near = i;
         }
      }
      if ( isKeyHeld( 16 ) ) {
         heroFacingLeft = true;
         heroX = Math.max( heroX - 4, 14 );
      } else if ( isKeyHeld( 32 ) ) {
         heroFacingLeft = false;
         // Walking right stops 30 px short of the nearest target, at 100 for target 0, so a punch
         // from there is always in reach.
         heroX = Math.min( heroX + 4, near < 0 ? 226 : TARGET_X[near] - 30 );
      }

      if ( isKeyPressed( 8 ) ) {
         punchTime = currentTime;
         // A punch lands only facing right within 30 px: sound 3 for each hit, 1 more when the
         // target falls, 2 for a miss.
         if ( near >= 0 && !heroFacingLeft && TARGET_X[near] - heroX <= 30 ) {
            GameScreen.playSound( 3 );
            if ( --targetHits[near] == 0 ) {
               score += 100;
               tutorialSeen = true;
               GameScreen.playSound( 1 );
            }
         } else {
            GameScreen.playSound( 2 );
         }
      }

      // Touching is being at the 30 px limit, whichever way the hero faces. Each second of contact
      // costs 8 energy: from 86, the eleventh hit reaches -2 and fells the hero.
      if ( near >= 0 && targetHits[near] > 0 && TARGET_X[near] - heroX <= 30
         && currentTime - hitTime > 1000L )
      {
         hitTime = currentTime;
         flags -= 0x800;
         GameScreen.playSound( 7 );
         if ( flags >> 8 <= 0 ) {
            GameScreen.playSound( 0 );
            // Levels below 4 offer a retry; the others end with menu 4.
            if ( levelIndex < 4 ) {
               showRetryMenu();
            } else {
               GameScreen.openMenu( (byte)4 );
               GameScreen.addMenuItem( LanguageLoader.strings[38], false );
               GameScreen.addMenuItem( LanguageLoader.strings[25], true );
            }
            return;
         }
      }

      if ( targetHits[0] + targetHits[1] + targetHits[2] == 0 ) {
         GameScreen.playSound( 5 );
         // Moving to the next checkpoint keeps score and energy. After the last one, the stage id
         // plus one is recorded as a rank, the checkpoint resets and the game is saved.
         if ( checkpoint < lastCheckpoint ) {
            checkpoint++;
            loadStage();
         } else {
            if ( GameScreen.bestRank < stageId + 1 ) {
               GameScreen.bestRank = (byte)( stageId + 1 );
            }
            if ( GameScreen.unlockedRanks < stageId + 1 ) {
               GameScreen.unlockedRanks = (byte)( stageId + 1 );
            }
            checkpoint = 0;
            GameScreen.saveGame();
            GameScreen.openMenu( (byte)2 );
            GameScreen.addMenuItem( LanguageLoader.strings[37], false );
            GameScreen.addMenuItem( LanguageLoader.strings[25], true );
         }
      }
   }


   private static void drawStage() {
      Graphics g = GameScreen.theGraphics;
      beginDraw();
      g.drawImage( GameScreen.images[5], 0, 0, Graphics.TOP | Graphics.LEFT );
      for ( int i = 0; i < 3; i++ ) {
         if ( targetHits[i] > 0 ) {
            g.drawImage( GameScreen.images[ targetImage[i] ], TARGET_X[i], GROUND,
               Graphics.BOTTOM | Graphics.HCENTER );
         }
      }
      drawFrame( HERO_FRAMES, heroX, GROUND, currentTime - punchTime < 200L ? 1 : 0, 12,
         heroFacingLeft, -1 );
      g.setColor( 0x00c000 );
      // The bar is as wide in pixels as the energy.
      g.fillRect( 4, 4, flags >> 8, 8 );
      GameScreen.drawScoreAndTime( score );
      // The hint stays until the first target is smashed.
      if ( !tutorialSeen ) {
         g.setFont( GameScreen.smallFont );
         GameScreen.drawOutlinedString( LanguageLoader.strings[39], 120, 150,
            Graphics.TOP | Graphics.HCENTER, 16777215, 2105376 );
      }
   }


   /**
    * Opens the pause menu. Pausing freezes the clock that drawScoreAndTime shows.
    */
   public static void enterMenu( boolean pausing ) {
      if ( pausing ) {
         // Stores the seconds of play so far. With runTime 1000 and currentTime 6500 it is 5, and
         // resumeGame at 9000 sets runTime 4000, so 5 seconds still show.
         GameScreen.pauseTime = ( currentTime - GameScreen.runTime ) / 1000L;
      }
      GameScreen.openMenu( (byte)0 );
      GameScreen.addMenuItem( LanguageLoader.strings[24], false );
      GameScreen.addMenuItem( LanguageLoader.strings[25], true );
      // Item position 2, where GameScreen.paint swaps the label.
      GameScreen.addMenuItem( LanguageLoader.strings[ GameScreen.soundOn ? 30 : 31 ], true );
      GameScreen.addMenuItem( LanguageLoader.strings[14], true );
      GameScreen.addMenuItem( LanguageLoader.strings[16], true );
   }


   public static void resumeGame() {
      GameScreen.runTime = currentTime - GameScreen.pauseTime * 1000L;
      GameScreen.pauseTime = 0L;
   }


   public static void showRetryMenu() {
      GameScreen.openMenu( (byte)3 );
      GameScreen.addMenuItem( LanguageLoader.strings[36], false );
      GameScreen.addMenuItem( LanguageLoader.strings[20], true );
      GameScreen.addMenuItem( LanguageLoader.strings[21], true );
   }


   public static void quitGame() {
      GameScreen.showTitleMenu( 0 );
   }
}
