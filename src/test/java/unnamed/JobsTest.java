/*
 * Plays whole jobs of the game end to end through the Game harness, with one fresh emulated
 * GameApp per test: device key codes go into the canvas, the loop is stepped by hand, and
 * controller, hero and screen fields are read by name, or pixel colours are counted in the painted
 * 176x204 image. Game.key presses, releases and steps once, so each assertion sees the state after
 * that step. walk places the hero by tileX and tileY and holds a digit for one step, so the map's
 * own move runs from there. Sound stays off because Game zeroes the volume, except where a test
 * turns it back on.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job of the game, played through GameApp in MicroEmulator. */
public class JobsTest {

    @Test
    public void startShowsTitleWithBlinkingPrompt() throws Exception {
        // Game's constructor has already run one step, so state 0 is the screen the game opens on.
        Game game = new Game();
        assertEquals(0, game.num(game.controller, "state"));
        boolean shown = false, hidden = false;
        // Both phases must appear within eight steps. The band counts as covered by the prompt
        // when more than 100 of its 176*16 pixels stray from the flat title colour 0x5A1414, and
        // as hidden otherwise.
        for (int i = 0; i < 8; i++) {
            game.step(1);
            // the prompt at y 144 covers the flat title image while the frame counter is below 4
            if (game.count(0x5A1414, 0, 144, 176, 16) < 176 * 16 - 100) shown = true; else hidden = true;
        }
        assertTrue(shown && hidden);
        // Game.key presses, releases and then steps once, so the state read next already includes
        // that step's changeState.
        game.key(Game.DOWN);
        assertEquals(1, game.num(game.controller, "state"));
    }

    @Test
    public void startMenuWrapsGreysContinueShowsHelpAndStartsAGame() throws Exception {
        // FIRE on the title opens the start menu before the cursor is tested.
        Game game = new Game().key(Game.FIRE);
        // UP from entry 0 wraps to 3, the last of four entries; two DOWNs then wrap through 0 and
        // land on 1.
        game.key(Game.UP);
        assertEquals(3, game.num(game.controller, "menuIndex"));
        game.key(Game.DOWN, Game.DOWN);
        assertEquals(1, game.num(game.controller, "menuIndex"));
        // 继续游戏 is grey, not black like 游戏说明 below it
        assertEquals(0, game.count(0, 60, 48 + 19, 56, 19));
        // The entry below has black pixels, so the zero count above comes from the grey colour and
        // not from an empty row; rows are 19 px apart from y 48.
        assertTrue(game.count(0, 60, 48 + 38, 56, 19) > 0);
        // FIRE on the grey entry leaves the menu as it is, since Game() deleted the record store
        // and there is no save.
        game.key(Game.FIRE);
        assertEquals(1, game.num(game.controller, "state"));

        // DOWN moves to entry 2, the help, and FIRE opens it as state 4.
        game.key(Game.DOWN, Game.FIRE);
        assertEquals(4, game.num(game.controller, "state"));
        // Two RIGHTs are expected to leave helpPage at 1, not 2.
        game.key(Game.RIGHT, Game.RIGHT);
        assertEquals(1, game.num(game.app, "helpPage"));
        // SOFT_RIGHT reaches toGameKey as 21, the right soft key, under the 返回 label that drawHelp
        // draws at the bottom right.
        game.key(Game.SOFT_RIGHT);
        assertEquals(1, game.num(game.controller, "state"));

        // FIRE starts a new game: sub-state 22 at once, then settle steps until the map takes
        // keys.
        game.key(Game.FIRE);
        assertEquals(22, game.sub());
        game.settle();
        // The map runs as state 16, with the hero in column 8 and mapView.width 32.
        assertEquals(16, game.num(game.controller, "state"));
        assertEquals(8, game.num(game.world(), "tileX"));
        assertEquals(32, game.num(game.controller, "mapView.width"));
    }

    @Test
    public void walkingFollowsTheCameraAndStopsAtWalls() throws Exception {
        // newGame leaves the level 0 map settled, so the scroll read here is its starting value.
        Game game = new Game().newGame();
        int scroll = game.num(game.controller, "mapView.scrollY");
        // 55 is the '7' digit code, which toGameKey passes through unchanged; held for 30 steps it
        // reaches onKeyHeld on every step, and the asserts read it as a walk toward larger tileY.
        game.hold(55, 30);
        // row 14 is a wall: the hero stops in row 13, on tile 27
        assertEquals(27, game.num(game.world(), "tileY"));
        // The camera followed the hero, since scrollY grew, and the hero colour 0x2850C8 shows on
        // more than 100 pixels.
        assertTrue(game.num(game.controller, "mapView.scrollY") > scroll);
        assertTrue(game.count(0x2850C8, 0, 0, 176, 204) > 100);
        // the house on cell 6,14 hides the hero on 6,13 behind it, not on 6,15 before it
        Object world = game.world();
        game.set(world, "tileX", 12);
        game.set(world, "tileY", 26);
        // The hero was moved by setting fields, so centerCamera is called to bring the view onto
        // it before the next paint.
        game.call(game.get(game.controller, "menuScreen"), "centerCamera");
        // At tileY 26 none of the hero colour shows; at tileY 30 it is drawn again.
        assertEquals(0, game.step(1).count(0x2850C8, 0, 0, 176, 204));
        game.set(world, "tileY", 30);
        assertTrue(game.step(1).count(0x2850C8, 0, 0, 176, 204) > 100);
        // a map without entries still draws the hero
        game.set(game.controller, "mapView.entryCount", 0);
        assertTrue(game.step(1).count(0x2850C8, 0, 0, 176, 204) > 100);
    }

    @Test
    public void mapTriggersFire() throws Exception {
        // Each walk sets the tile through fields and holds a digit for one step; settle then waits
        // out any script the trigger started.
        Game game = new Game().newGame();
        Object world = game.world();
        // 51 is the '3' digit code. Stepping from (4,6) picks up gold, to 40, and the hero is
        // still on row 6.
        game.walk(4, 6, 51).settle();
        assertEquals(40, game.num(world, "gold"));
        assertEquals(6, game.num(world, "tileY"));
        game.walk(8, 6, 51).settle();
        // The next pickup sets equipment slot 0 to entry 2. The one reached from column 12 leaves
        // the slot at 2 but still marks regionDone[2].
        assertEquals(2, ((int[]) game.get(world, "equipSlots"))[0]);
        game.walk(12, 6, 51).settle();
        assertEquals(2, ((int[]) game.get(world, "equipSlots"))[0]);
        assertEquals(1, ((byte[]) game.get(world, "regionDone"))[2]);

        // The entry reached from (4,11) opens sub-state 4, which SOFT_RIGHT closes again.
        game.walk(4, 11, 55);
        assertEquals(4, game.sub());
        game.key(Game.SOFT_RIGHT);
        assertEquals(0, game.sub());
        // From (16,11) and from (20,11) two shop dialogs open, as dialogState 3 and 5, and
        // SOFT_RIGHT leaves each of them.
        game.walk(16, 11, 55);
        assertEquals(3, game.num(game.controller, "menuScreen.dialogState"));
        game.key(Game.SOFT_RIGHT);
        game.walk(20, 11, 55);
        assertEquals(5, game.num(game.controller, "menuScreen.dialogState"));
        game.key(Game.SOFT_RIGHT);
        // From (20,15) a door moves the hero to column 56, and from (52,51) another one brings it
        // back to column 12.
        game.walk(20, 15, 55);
        assertEquals(56, game.num(world, "tileX"));
        game.walk(52, 51, 55);
        assertEquals(12, game.num(world, "tileX"));
        // (16,7) starts a battle as sub-state 5, and the battle and music tests reuse it.
        game.walk(16, 7, 55);
        assertEquals(5, game.sub());
    }

    @Test
    public void battleWithAttackItemStatusSkillThenVictoryLevelUpAndDeath() throws Exception {
        Game game = new Game().newGame();
        Object world = game.world(), stage = game.get(game.controller, "menuScreen");
        game.walk(16, 7, 55);
        assertEquals(5, game.sub());
        // FIRE picks the first command; until(8) waits for the exchange and until(5) for the
        // command choice to come back.
        game.key(Game.FIRE).until(8).until(5);
        // Damage is attack less defense in both directions: the enemy loses 20-3 of its 30, the
        // hero loses 12-5 of its 60.
        assertEquals(30 - (20 - 3), game.num(stage, "hp"));
        assertEquals(60 - (12 - 5), game.num(world, "hp"));

        // With hero hp at 10, DOWN DOWN FIRE opens the item list and FIRE uses the first item,
        // adding 40 for 50.
        game.set(world, "hp", 10);
        game.key(Game.DOWN, Game.DOWN, Game.FIRE).key(Game.FIRE);
        assertEquals(50, game.num(world, "hp"));
        // SOFT_RIGHT closes the list, UP and FIRE reach sub-state 13, and SOFT_RIGHT leaves it
        // again.
        game.key(Game.SOFT_RIGHT, Game.UP, Game.FIRE);
        assertEquals(13, game.sub());
        game.key(Game.SOFT_RIGHT);

        // DOWN, FIRE, FIRE casts the first skill: sub-state 10, with mp down to 15.
        game.key(Game.DOWN, Game.FIRE).key(Game.FIRE);
        assertEquals(10, game.sub());
        assertEquals(15, game.num(world, "mp"));
        game.until(11);
        // The enemy, at 13 after the first exchange, takes twice 20-3: 13 - 34 = -21.
        assertEquals(13 - 17 * 2, game.num(stage, "hp"));
        assertTrue(game.num(world, "gold") >= 10 + 4);
        game.until(12);
        // Victory leads through sub-state 12 to level 2, then back to the map, with regionDone[3]
        // set for this battle's trigger.
        assertEquals(2, game.num(world, "level"));
        game.until(0);
        assertEquals(1, ((byte[]) game.get(world, "regionDone"))[3]);

        // The second battle is started by hand with hero hp at 1. The enemy's hit leads to
        // sub-state 9, and SOFT_RIGHT from there returns to the start menu, state 1.
        game.call(stage, "startBattle", 0);
        game.set(world, "hp", 1);
        game.key(Game.FIRE).until(9).key(Game.SOFT_RIGHT).step(1);
        assertEquals(1, game.num(game.controller, "state"));
    }

    @Test
    public void shopsSellWithinMoneyAndKills() throws Exception {
        Game game = new Game().newGame();
        Object world = game.world(), stage = game.get(game.controller, "menuScreen");
        // At the (16,11) shop, SOFT_LEFT then FIRE buys the first item: gold goes from 10 to 6 and
        // item 0 count reaches 2.
        game.walk(16, 11, 55).key(Game.SOFT_LEFT, Game.FIRE);
        assertEquals(6, game.num(world, "gold"));
        assertEquals(2, ((int[]) game.get(world, "itemCounts"))[0]);
        // Two UPs reach an entry that is expected to be too dear: dialogState 8, with gold still
        // 6.
        game.key(Game.SOFT_LEFT, Game.UP, Game.UP, Game.FIRE);
        assertEquals(8, game.num(stage, "dialogState"));
        assertEquals(6, game.num(world, "gold"));
        // Two SOFT_RIGHTs back out of the shop to sub-state 0.
        game.key(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        assertEquals(0, game.sub());

        // Taking the equipment at (8,6) first sets slot 0 to 2, as in mapTriggersFire, before the
        // (20,11) shop opens.
        game.walk(8, 6, 51).settle();
        game.walk(20, 11, 55).key(Game.SOFT_LEFT, Game.DOWN);
        // In this shop's list DOWN leaves menuCursor at 0.
        assertEquals(0, game.num(stage, "menuCursor"));
        game.key(Game.FIRE);
        // FIRE on that entry gives dialogState 9, and SOFT_LEFT RIGHT FIRE gives 10; gold and
        // defense are set only after these.
        assertEquals(9, game.num(stage, "dialogState"));
        game.key(Game.SOFT_LEFT, Game.RIGHT, Game.FIRE);
        assertEquals(10, game.num(stage, "dialogState"));
        // With 12 gold and 3 kills the same choice goes through: gold drops to 0 and defense
        // becomes 5 + 6.
        game.set(world, "gold", 12);
        game.set(world, "killCount", 3);
        game.key(Game.SOFT_LEFT, Game.RIGHT, Game.FIRE);
        assertEquals(11, game.num(stage, "dialogState"));
        assertEquals(0, game.num(world, "gold"));
        assertEquals(5 + 6, game.num(world, "defense"));
        // Here DOWN does move the cursor, to 1.
        game.key(Game.SOFT_LEFT, Game.DOWN);
        assertEquals(1, game.num(stage, "menuCursor"));
        game.key(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        assertEquals(0, game.sub());
    }

    @Test
    public void inGameMenuSavesTogglesSoundShowsStatusUsesItemsAndQuits() throws Exception {
        Game game = new Game().newGame();
        Object world = game.world(), saver = game.get(world, "saver");
        // SOFT_LEFT on the map opens the in-game menu, state 20, and FIRE on its first entry
        // returns to the map.
        game.key(Game.SOFT_LEFT);
        assertEquals(20, game.num(game.controller, "state"));
        game.key(Game.FIRE).step(1);
        assertEquals(16, game.num(game.controller, "state"));

        // On the save entry, SOFT_RIGHT cancels, so the byte read through readByte stays 0.
        game.key(Game.SOFT_LEFT, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT);
        assertEquals(0, ((Number) game.call(saver, "readByte", 268500992)).intValue());
        // After DOWN, FIRE, SOFT_LEFT the byte reads 1, and the menu, state 20, is still open.
        game.key(Game.DOWN, Game.FIRE, Game.SOFT_LEFT).step(1);
        assertEquals(1, ((Number) game.call(saver, "readByte", 268500992)).intValue());
        assertEquals(20, game.num(game.controller, "state"));

        // Game muted the sound at start, so the toggle entry turns the volume back to 128.
        game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(128, game.num(null, "AudioPlayer.volume"));
        // The next entry shows the status as sub-state 3.
        game.key(Game.DOWN, Game.FIRE).step(1);
        assertEquals(3, game.sub());
        game.key(Game.SOFT_RIGHT).step(1);
        // Four DOWNs reach the items, and with hp at 10 the first item again brings it to 50.
        game.set(world, "hp", 10);
        game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE).step(1).key(Game.FIRE);
        assertEquals(50, game.num(world, "hp"));
        game.key(Game.SOFT_RIGHT).step(1);
        // the six-entry menu stops at its ends: UP stays on 0
        game.key(Game.UP, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT).step(1);
        assertEquals(20, game.num(game.controller, "state"));
        // Six DOWNs stop on the last entry, and FIRE then SOFT_LEFT quit to the start menu, state
        // 1.
        game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_LEFT).step(1);
        assertEquals(1, game.num(game.controller, "state"));
    }

    @Test
    public void aSaveSurvivesARestart() throws Exception {
        Game game = new Game().newGame();
        game.set(game.world(), "gold", 77);
        // Gold of 77 is saved through the menu; exit then runs destroyApp, which ends the loop and
        // frees the audio player.
        game.key(Game.SOFT_LEFT, Game.DOWN, Game.FIRE, Game.SOFT_LEFT).step(1);
        game.call(game.app, "exit");

        // Game(true) keeps the record store, so FIRE, DOWN, FIRE picks 继续游戏, and the saved 77 gold
        // comes back.
        Game again = new Game(true).key(Game.FIRE, Game.DOWN, Game.FIRE).settle();
        assertEquals(16, again.num(again.controller, "state"));
        assertEquals(77, again.num(again.world(), "gold"));
    }

    @Test
    public void scriptsRunEveryOpcodeFromTheMap() throws Exception {
        Game game = new Game().newGame();
        Object world = game.world(), stage = game.get(game.controller, "menuScreen");
        byte[] done = (byte[]) game.get(world, "regionDone");
        // The gold at (4,6) is taken first. Setting hp to 10 lets the later full heal show.
        game.walk(4, 6, 51).settle();
        game.set(world, "hp", 10);
        // (4,15) starts a script at once: scriptRunning and regionDone[7] are already set before
        // any of its steps.
        game.walk(4, 15, 55);
        assertTrue((Boolean) game.get(stage, "scriptRunning"));
        assertEquals(1, done[7]);
        // In sub-state 4 a figure is shown at x 10 - 5; FIRE, at most 20 times, pages through the
        // text until the script moves on.
        game.until(4);
        assertTrue((Boolean) game.get(world, "figureShown"));
        assertEquals(10 - 5, game.num(world, "figureX"));
        for (int i = 0; i < 20 && game.sub() == 4; i++) {
            game.key(Game.FIRE);
        }
        // Past the dialog the figure is hidden again. The script has marked regionDone[9], left
        // [0] clear, healed the hero in full, and changed spirit, strength and skillCount.
        game.until(5);
        assertFalse((Boolean) game.get(world, "figureShown"));
        // the hero placed at 20 stepped back off the trigger to 19, then walked three steps
        assertEquals(22, game.num(world, "tileY"));
        assertEquals(1, done[9]);
        assertEquals(0, done[0]);
        assertEquals(game.num(world, "maxHp"), game.num(world, "hp"));
        assertEquals(2, game.num(world, "spirit"));
        assertEquals(-1, game.num(world, "strength"));
        assertEquals(2, game.num(world, "skillCount"));

        // With enemy hp at 1 one FIRE wins the battle, and the script then loads level 1 with the
        // hero in column 6.
        game.set(stage, "hp", 1);
        game.key(Game.FIRE).settle();
        assertEquals(1, game.num(null, "IsoMap.currentLevel"));
        assertEquals(6, game.num(world, "tileX"));
        // the silver's icon on level 1
        assertTrue(game.count(0xF0AA14, 0, 0, 176, 204) > 100);

        // On level 1, (6,11) starts a battle against an enemy with 60 maxHp and 60 attack.
        game.walk(6, 11, 55).until(5);
        assertEquals(60, game.num(stage, "maxHp"));
        assertEquals(60, game.num(stage, "attack"));
        // setState 0 ends that battle by hand; the entry from (12,5) leads to the credits, state
        // 18, within ten steps.
        game.call(stage, "setState", 0);
        game.walk(12, 5, 55).step(10);
        assertEquals(18, game.num(game.controller, "state"));
    }

    @Test
    public void creditsScrollAndGoBackToTheStartMenu() throws Exception {
        Game game = new Game().newGame();
        // startScript 3 runs the credits script straight from the map.
        game.call(game.get(game.controller, "menuScreen"), "startScript", 3);
        game.step(10);
        assertEquals(18, game.num(game.controller, "state"));
        // While the credits show, frameCounter rises by one each step.
        int counter = game.num(game.controller, "frameCounter");
        game.step(2);
        assertEquals(counter + 2, game.num(game.controller, "frameCounter"));
        game.key(Game.SOFT_RIGHT);
        assertEquals(1, game.num(game.controller, "state"));
    }

    @Test
    public void musicPlaysOnlyWhileTheSoundIsOn() throws Exception {
        Game game = new Game();
        // Game muted the sound at start, so the volume is set back to 128. apply only creates a
        // player while the volume is not 0.
        game.set(null, "AudioPlayer.volume", 128);
        // play makes mapMusic the current tune and starts it: state 400.
        game.call(game.get(game.controller, "mapMusic"), "play");
        assertEquals(400, playing(game));
        // The third in-game menu entry turns the sound off: volume 0, and no current tune with a
        // player.
        game.newGame().key(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(0, game.num(null, "AudioPlayer.volume"));
        assertEquals(-1, playing(game));
        // A battle started while the sound is off still leaves no player.
        game.key(Game.SOFT_RIGHT).walk(16, 7, 55);
        assertEquals(5, game.sub());
        assertEquals(-1, playing(game));

        // The battle is ended by hand and the sound turned back on; the next battle makes
        // battleMusic the current tune, and it plays.
        game.call(game.get(game.controller, "menuScreen"), "setState", 0);
        game.key(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT).walk(16, 7, 55);
        assertSame(game.get(game.controller, "battleMusic"), game.get(null, "AudioPlayer.current"));
        assertEquals(400, playing(game));
    }

    /** The state of the tune that sounds now (400 started), or -1 when none has a player. */
    private static int playing(Game game) throws Exception {
        // AudioPlayer.current and its player are read as field paths; getState is the MMAPI Player
        // state.
        Object tune = game.get(null, "AudioPlayer.current");
        Object player = tune == null ? null : game.get(tune, "player");
        return player == null ? -1 : ((Number) game.call(player, "getState")).intValue();
    }
}
