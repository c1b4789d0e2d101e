/*
 * Plays the game through MicroEmulator's Headless runner by sending key codes to Hulk.gameCanvas.
 * It tells where the game is by polling static fields of GameScreen and GameCore, reading the
 * private ones by reflection. start, restart and stop manage the MIDlet; waitScreen and waitMenu
 * wait for a screen or menu to settle; press, hold and choose move through menus. smashNext,
 * smashSection and fall play the stage. Tests share the game's static state in this JVM, so
 * tearDown stops the game after each, while restart keeps the in-memory record store so saves
 * carry over.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the game headless in MicroEmulator, in this JVM, by its keys.
 */
public class HulkTest {

   /**
    * -6 and -7 are the codes GameCore.keyBit maps directly; the others reach it through
    * getGameAction.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

   /** Starts the game from the JAD and waits for the language screen. */
   static void start( boolean cheats ) throws Exception {
      String jad = "Hulk.jad";
      if ( cheats ) {
         // A JAD with the turnonthecheats property, deleted when the JVM exits.
         File f = File.createTempFile( "cheats", ".jad" );
         f.deleteOnExit();
         FileWriter w = new FileWriter( f );
         w.write( "MIDlet-Version: 1.0.0\nturnonthecheats: 1\n" );
         w.close();
         jad = f.getPath();
      }
      // The 240 by 320 screen matches GameCore's clip, and the system class loader lets the test
      // read the same static classes the game runs on.
      Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
         "--rms", "memory", "Hulk", "--propertiesjad", jad } );
      // Screen 25 asks for the language.
      waitScreen( 25 );
   }

   /** Ends the game and starts it again in the same emulator, so the saves stay. */
   static void restart() throws Exception {
      stop();
      ( (Common)MIDletBridge.getMicroEmulator() ).initMIDlet( true );
      waitScreen( 25 );
   }

   static void stop() throws Exception {
      Hulk.running = false;
      // Waits until the emulator no longer holds a Hulk, then pauses before anything starts again.
      waitFor( () -> !( MIDletBridge.getCurrentMIDlet() instanceof Hulk ) );
      Thread.sleep( 700 );
   }

   @After
   public void tearDown() throws Exception {
      stop();
   }

   static void waitFor( BooleanSupplier condition ) throws Exception {
      // Polls every 50 ms for up to 400 tries, about 20 seconds, then asserts a last check.
      for ( int i = 0; i < 400 && !condition.getAsBoolean(); i++ ) {
         Thread.sleep( 50 );
      }
      assertTrue( "timed out", condition.getAsBoolean() );
   }

   /** The screens without a menu, whose slide never ends. */
   static final String MENULESS = " 4 5 6 7 17 ";

   /** Waits for a screen to settle, its menu slid in, ready for keys. */
   static void waitScreen( int screen ) throws Exception {
      BooleanSupplier settled = () -> GameScreen.activeScreenIdx == screen && GameCore.gameState == 1
         && ( GameScreen.subScreen == 0 || MENULESS.indexOf( " " + screen + " " ) >= 0 );
      waitFor( settled );
      // Checked twice 100 ms apart, so a screen that only passes through does not count.
      Thread.sleep( 100 );
      waitFor( settled );
   }

   static void press( int... keys ) throws Exception {
      for ( int key : keys ) {
         // With 50 ms frames, the 110 ms gap in hold puts each press in its own frame, since
         // presses within one frame merge into one bit.
         hold( key, 60 );
      }
   }

   static void hold( int key, int millis ) throws Exception {
      Hulk.gameCanvas.keyPressed( key );
      Thread.sleep( millis );
      Hulk.gameCanvas.keyReleased( key );
      Thread.sleep( 110 );
   }

   /** Picks the item the given number of steps down and waits for the next screen. */
   static void choose( int downs, int next ) throws Exception {
      for ( int i = 0; i < downs; i++ ) {
         press( DOWN );
      }
      press( FIRE );
      waitScreen( next );
   }

   static Object get( Class c, String name ) throws Exception {
      // Static fields only: the receiver passed is null.
      Field f = c.getDeclaredField( name );
      f.setAccessible( true );
      return f.get( null );
   }

   static String[] menu() throws Exception {
      // The front-end screen's menu, while menuItem reads the in-game menu's Vector.
      return (String[])get( GameScreen.class, "screenMenuItems" );
   }

   static String menuItem( int i ) throws Exception {
      return (String)( (java.util.Vector)get( GameScreen.class, "menuItems" ) ).elementAt( i );
   }

   static String text( int i ) {
      return LanguageLoader.strings[i];
   }

   /** From the language screen: English, PLAY, STORY, the story, START, into play. */
   static void newStoryGame() throws Exception {
      // Screen 2 is the main menu, 1 the play menu and 17 the story.
      choose( 0, 2 );
      choose( 0, 1 );
      choose( 0, 17 );
      press( SOFT1 );
      waitFor( () -> GameCore.gameState == 3 );
   }

   /** Walks up to the nearest standing target and punches it down. */
   static void smashNext() throws Exception {
      int score = GameCore.score;
      int[] hits = (int[])get( GameCore.class, "targetHits" );
      // Picks the first standing target, as updatePlay does.
      int near = hits[0] > 0 ? 0 : hits[1] > 0 ? 1 : 2;
      // The hero stops 30 px short of it.
      while ( (Integer)get( GameCore.class, "heroX" ) < 100 + 45 * near ) {
         hold( RIGHT, 150 );
      }
      // Up to 20 presses until the score moves; a target needs three hits, so it should rise by
      // exactly 100.
      for ( int i = 0; i < 20 && GameCore.score == score; i++ ) {
         press( FIRE );
      }
      assertEquals( score + 100, GameCore.score );
   }

   static void smashSection() throws Exception {
      int checkpoint = GameCore.checkpoint;
      // Full energy for each section, so that slow key timing here does not fell the hero.
      GameCore.flags = 0x5600;
      // Stops once the checkpoint changes or play gives way to the stage-end menu.
      for ( int i = 0; i < 3 && GameCore.gameState == 3 && GameCore.checkpoint == checkpoint; i++ ) {
         smashNext();
      }
   }

   /** Walks into the next target with one hit of energy left and waits for the hero to fall. */
   static void fall() throws Exception {
      // Energy 8; one contact costs 0x800 and takes it to 0, which fells the hero after the
      // one-second gap since the last hit.
      GameCore.flags = 0x800;
      for ( int i = 0; i < 40 && GameCore.gameState == 3; i++ ) {
         hold( RIGHT, 100 );
      }
      waitFor( () -> GameCore.gameState == 2 );
   }

   /** Another screen takes the display for a while, as a call would. */
   static void hideAndShow() throws Exception {
      // Showing another Displayable makes the canvas get hideNotify.
      Display.getDisplay( Hulk.midlet ).setCurrent( new Form( "" ) );
      Thread.sleep( 300 );
      Display.getDisplay( Hulk.midlet ).setCurrent( Hulk.gameCanvas );
   }

   static void waitMenu( int type ) throws Exception {
      waitFor( () -> GameCore.gameState == 2 && GameScreen.currentMenuType == type );
      // A pause after the menu opens, before keys are sent.
      Thread.sleep( 150 );
   }

   // The front end.

   @Test
   public void openingSlidesTheSplashShakesTheLogoAndAsksTheLanguage() throws Exception {
      // Clears the screen left by an earlier game in this JVM.
      GameScreen.activeScreenIdx = 0;
      Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
         "--rms", "memory", "Hulk", "--propertiesjad", "Hulk.jad" } );
      // Screen 51 is the first; the loop then records each change of screen until the language
      // screen.
      waitFor( () -> GameScreen.activeScreenIdx == 51 );
      StringBuilder seen = new StringBuilder();
      int frames = 0;
      // The screen is read once a pass, as the game may move on between two reads.
      for ( int i = 0, screen; i < 600 && ( screen = GameScreen.activeScreenIdx ) != 25; i++ ) {
         String s = screen + " ";
         if ( !seen.toString().endsWith( s ) ) {
            seen.append( s );
         }
         if ( screen == 52 && (Short)get( GameScreen.class, "screenStep" ) == 6 ) {
            frames++;
         }
         Thread.sleep( 40 );
      }
      assertEquals( "51 52 53 ", seen.toString() );
      assertTrue( "the logo reached its last frame", frames > 0 );
      assertEquals( "English ", menu()[0] );
   }

   @Test
   public void choosingALanguageShowsTheMainMenuInIt() throws Exception {
      start( false );
      // The second language's first main menu item and text 9 are checked.
      choose( 1, 2 );
      assertEquals( "JOUER", menu()[0] );
      assertEquals( "MENU", text( 9 ) );
      // Without turnonthecheats the pound key does nothing.
      press( 35 );
      Thread.sleep( 300 );
      assertEquals( 2, GameScreen.activeScreenIdx );

      // Every language file holds all 191 entries; only 32, 58, 59 and 188 keep their case.
      for ( int i = 0; i < 6; i++ ) {
         // Cleared first, so assertNotNull shows this load filled the last entry.
         LanguageLoader.strings[190] = null;
         LanguageLoader.loadLanguage( i );
         assertNotNull( text( 190 ) );
         assertEquals( text( 11 ).toUpperCase(), text( 11 ) );
         assertNotEquals( text( 59 ).toUpperCase(), text( 59 ) );
         assertTrue( text( 7 ).length() > 0 && text( 39 ).length() > 0 && text( 180 ).length() > 0 );
      }
   }

   @Test
   public void soundTogglesItsLabelAndIsKeptAfterARestart() throws Exception {
      start( false );
      choose( 0, 2 );
      // The second main menu item opens screen 3, whose first item shows the sound label.
      choose( 1, 3 );
      boolean was = GameScreen.soundOn;
      assertEquals( text( was ? 30 : 31 ), menu()[0] );
      choose( 0, 3 );
      assertEquals( !was, GameScreen.soundOn );
      assertEquals( text( was ? 31 : 30 ), menu()[0] );
      press( SOFT2 );
      waitScreen( 2 );

      restart();
      // Only the record store can carry the setting across the restart.
      assertEquals( !was, GameScreen.soundOn );
   }

   @Test
   public void highScoresShowFiveTablesAndReturn() throws Exception {
      start( false );
      choose( 0, 2 );
      // The third main menu item opens the high score tables, screen 4.
      choose( 2, 4 );
      assertEquals( 0, GameCore.currentProfile );
      press( RIGHT );
      assertEquals( 1, GameCore.currentProfile );
      // Two steps left from table 1 land on 4, so the five tables wrap around.
      press( LEFT, LEFT );
      assertEquals( 4, GameCore.currentProfile );
      press( SOFT2 );
      waitScreen( 2 );
      // Back on the main menu the cursor sits on the high scores item.
      assertEquals( 2, get( GameScreen.class, "textSelectedIndex" ) );
   }

   @Test
   public void helpScrollsAndReturns() throws Exception {
      start( false );
      choose( 0, 2 );
      choose( 3, 6 );
      // initialTextOffsetY falls as the help text scrolls down and rises as it scrolls up.
      int top = (Integer)get( GameScreen.class, "initialTextOffsetY" );
      hold( DOWN, 300 );
      int down = (Integer)get( GameScreen.class, "initialTextOffsetY" );
      assertTrue( down < top );
      hold( UP, 300 );
      assertTrue( (Integer)get( GameScreen.class, "initialTextOffsetY" ) > down );
      press( SOFT2 );
      waitScreen( 2 );
   }

   @Test
   public void aboutRollsTheVersionAndCreditsAndReturns() throws Exception {
      start( false );
      choose( 0, 2 );
      choose( 4, 7 );
      assertTrue( GameScreen.textLines.contains( "VERSION 1.0.0" ) );
      assertTrue( GameScreen.textLines.contains( "Thanks for playing!" ) );
      // No key is pressed: the about screen returns to the main menu by itself.
      waitScreen( 2 );
   }

   @Test
   public void exitAsksAndYesEndsTheGame() throws Exception {
      start( false );
      choose( 0, 2 );
      choose( 5, 8 );
      choose( 0, 2 );
      // The menu comes back with its cursor on EXIT.
      choose( 0, 8 );
      press( UP, FIRE );
      waitFor( () -> GameScreen.activeScreenIdx == 51 );
      waitFor( () -> !Hulk.running );
      stop();

      start( false );
      // The right soft key on the language screen also ends the game.
      press( SOFT2 );
      waitFor( () -> !Hulk.running );
   }

   @Test
   public void hidingTheGameOnAMenuShowsThePausePrompt() throws Exception {
      start( false );
      choose( 0, 2 );
      choose( 3, 6 );
      // On a menu screen hideNotify opens the quit menu, type 21; FIRE on its first item returns
      // to help.
      hideAndShow();
      waitMenu( 21 );
      assertEquals( text( 24 ), menuItem( 0 ) );
      assertEquals( text( 25 ), menuItem( 1 ) );
      press( FIRE );
      waitScreen( 6 );
   }

   // Play.

   @Test
   public void aNewStoryGameLoadsTheStageAndShowsTheHint() throws Exception {
      start( false );
      newStoryGame();
      assertEquals( 0, GameCore.levelIndex );
      assertEquals( 0, GameCore.checkpoint );
      assertEquals( 0x5600, GameCore.flags );
      assertFalse( GameCore.tutorialSeen );
      // images[5] is the backdrop drawStage draws first.
      assertNotNull( GameScreen.images[5] );
   }

   @Test
   public void smashingASectionScoresAndMovesToTheNextCheckpoint() throws Exception {
      start( false );
      newStoryGame();
      smashNext();
      // Smashing the first target turns the hint off.
      assertTrue( GameCore.tutorialSeen );
      smashSection();
      assertEquals( 1, GameCore.checkpoint );
      assertEquals( 300, GameCore.score );
      // loadStage gave the next section fresh targets of three hits.
      assertEquals( 3, ( (int[])get( GameCore.class, "targetHits" ) )[0] );
   }

   @Test
   public void finishingL1UnlocksL2AndOneChallengeLevel() throws Exception {
      start( false );
      newStoryGame();
      // Stage 0's last checkpoint is 2, so three sections finish it and open menu 2.
      for ( int i = 0; i < 3; i++ ) {
         smashSection();
      }
      waitMenu( 2 );
      assertEquals( text( 37 ), menuItem( 0 ) );
      press( FIRE );
      waitScreen( 2 );

      restart();
      choose( 0, 2 );
      choose( 0, 1 );
      // After L1 the play menu holds two items, and its second opens one challenge level.
      assertEquals( 2, menu().length );
      choose( 1, 16 );
      assertEquals( 1, menu().length );
      press( SOFT2 );
      waitScreen( 1 );
      choose( 0, 15 );
      // The first play menu item, then FIRE, starts level 1 at subStage 0, stage id 1.
      press( FIRE );
      waitFor( () -> GameCore.gameState == 3 );
      assertEquals( 1, GameCore.levelIndex );
      assertEquals( 0, GameCore.subStage );
   }

   @Test
   public void fallingInTheCampaignAsksToTryAgain() throws Exception {
      start( false );
      newStoryGame();
      fall();
      waitMenu( 3 );
      assertEquals( text( 36 ), menuItem( 0 ) );
      press( FIRE );
      waitFor( () -> GameCore.gameState == 3 );
      // Retrying restores full energy.
      assertEquals( 0x5600, GameCore.flags );

      fall();
      waitMenu( 3 );
      // The retry menu's second item opens menu 1; FIRE on that menu's first item returns to the
      // retry menu, and UP then FIRE goes to the main menu.
      press( DOWN, FIRE );
      waitMenu( 1 );
      assertEquals( text( 27 ), menuItem( 0 ) );
      press( FIRE );
      waitMenu( 3 );
      press( DOWN, FIRE );
      waitMenu( 1 );
      press( UP, FIRE );
      waitScreen( 2 );
   }

   @Test
   public void thePauseMenuResumesTogglesSoundShowsHelpAndExits() throws Exception {
      start( false );
      newStoryGame();
      // After 1.2 s of play pauseTime is at least 1; the 1.5 s spent paused must not add to the
      // shown time.
      Thread.sleep( 1200 );
      press( SOFT2 );
      waitMenu( 0 );
      long paused = GameScreen.pauseTime;
      assertTrue( paused >= 1 );
      Thread.sleep( 1500 );
      press( FIRE );
      waitFor( () -> GameCore.gameState == 3 );
      assertEquals( paused, ( GameCore.currentTime - GameScreen.runTime ) / 1000L );

      press( SOFT2 );
      waitMenu( 0 );
      boolean was = GameScreen.soundOn;
      // Item 2 toggles sound and swaps its own label; item 3 opens help, menu 20; item 4 opens
      // menu 1.
      press( DOWN, FIRE );
      assertEquals( !was, GameScreen.soundOn );
      assertEquals( text( was ? 31 : 30 ), menuItem( 2 ) );
      press( DOWN, FIRE );
      waitMenu( 20 );
      press( SOFT2 );
      waitMenu( 0 );
      press( DOWN, DOWN, DOWN, FIRE );
      waitMenu( 1 );
      press( FIRE );
      waitMenu( 0 );
      press( UP, FIRE );
      waitMenu( 1 );
      press( UP, FIRE );
      waitScreen( 2 );
   }

   @Test
   public void aChallengeEndsInGameOverAndAHighScoreTakesANameKeptAfterARestart() throws Exception {
      start( false );
      // A save that has finished L1, which opens the first challenge level.
      GameScreen.bestRank = 1;
      GameScreen.saveGame();
      choose( 0, 2 );
      choose( 0, 1 );
      choose( 1, 16 );
      press( FIRE );
      waitFor( () -> GameCore.gameState == 3 );
      // Challenge levels start at levelIndex 4, so falling gives game over rather than a retry.
      assertEquals( 4, GameCore.levelIndex );
      // As if 22 targets were smashed: beats the third row, 2000.
      GameCore.score = 2200;
      fall();
      waitMenu( 4 );
      assertEquals( text( 38 ), menuItem( 0 ) );
      press( FIRE );
      // Screen 5 takes the name for the high score table.
      waitScreen( 5 );
      press( DOWN, RIGHT, RIGHT, RIGHT );
      waitScreen( 2 );

      restart();
      choose( 0, 2 );
      choose( 2, 4 );
      // The third row of table 0 holds the entry.
      assertEquals( "BAA", new String( ( (char[][][])get( GameScreen.class, "names" ) )[0][2] ) );
      assertEquals( 2200, ( (int[][])get( GameScreen.class, "scores" ) )[0][2] );
   }

   @Test
   public void theStageSelectorStartsTheChosenStageAtTheChosenCheckpoint() throws Exception {
      start( true );
      choose( 0, 2 );
      // With cheats, pound on the main menu opens the stage selector, screen 14.
      press( 35 );
      waitScreen( 14 );
      press( DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT );
      assertEquals( 2, GameCore.checkpoint );
      press( FIRE );
      waitFor( () -> GameCore.gameState == 3 );
      assertEquals( 2, GameCore.levelIndex );
      assertEquals( 2, GameCore.checkpoint );

      // Each stage id maps back to its stage and to its last checkpoint in the data table.
      int[] last = { 2, 1, 1, 1, 1, 2, 3 };
      for ( int stage = 0; stage < 7; stage++ ) {
         GameScreen.setStage( stage );
         GameCore.loadLevel();
         assertEquals( stage, get( GameCore.class, "stageId" ) );
         assertEquals( last[stage], get( GameCore.class, "lastCheckpoint" ) );
      }
   }

   @Test
   public void hidingTheGameInPlayOpensThePauseMenu() throws Exception {
      start( false );
      newStoryGame();
      hideAndShow();
      // In play hideNotify pauses through enterMenu, opening menu 0.
      waitMenu( 0 );
      assertEquals( text( 25 ), menuItem( 1 ) );
   }
}
