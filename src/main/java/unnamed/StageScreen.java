/*
 * Runs the game's in-world screen as an integer state machine. setState resets the counters and
 * cursors for the new state, handleKey sends key codes to that state's handler, update advances
 * the timed animations, and paint draws the scene the state selects. A battle cycles through the
 * command menu (5), a plain or skill attack (7 or 10) and the enemy's reply (8), and ends in
 * defeat (9) or rewards (11, then 12 on a level-up). A small interpreter runs six-byte commands
 * from world.commands between scriptStart and scriptEnd. Commands that take time switch to a
 * waiting state, and states 21, 22, 23 and 24 call advanceScript when their wait ends.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage/battle screen controller. Holds the sub-state machine
 * covering map walks, battles, item selection, upgrades, shops, the shared
 * text box, and results.
 */
public final class StageScreen {

    /**
     * Values used in this class: 0 map walk, 3 and 13 world.draw view, 4 chapter dialogue, 5
     * battle menu, 6 skill menu, 7 attack, 8 enemy turn, 9 defeat, 10 skill attack, 11 rewards, 12
     * level-up, 15 and 16 shops, 17 and 18 item lists, 19 shop dialog, and 21 to 24 script waits.
     */
    public int state; // current sub-state; drives input handling, update and painting
    public GameController host; // back reference to the GameController that owns this screen

    public PlayerState world; // the gameplay model: player stats, inventory and level config
    public boolean scriptRunning = false; // true while a quest line's scripts execute

    /**
     * Reset to 0 by setState(6). It indexes world.skillCosts and world.skillLevels, sets the
     * damage multiplier in applyDamage and sets how many sprite copies drawSkill draws.
     */
    private int selectedSkill = 0; // highlighted skill in the skill menu; also scales skill damage

    private int frameCount; // per-substate tick counter driving each screen's animation pacing

    /**
     * Four two-character labels, drawn by drawBattleMenu at offset i*2. Their order matches the
     * menuCursor values that handleMenuKey acts on: 0 attack, 1 skills, 2 items, 3 status view.
     */
    private String menuLabels = "攻击招式物品状态";
    /**
     * Four four-character skill names, indexed by selectedSkill*4.
     */
    private String skillNames = "万佛朝宗狂风刀法含沙射影浪子回头";
    private int menuCursor; // highlighted row in the battle, item and shop menus
    /**
     * Damage of the current strike. 0 means it has not landed yet. applyDamage uses that to apply
     * damage once per strike, and drawBattleScene uses it to skip the shake, the ring and the
     * number.
     */
    private int damageShown;

    /**
     * Grows through 2, 4, 8 and 48 over a strike's frames. drawRing switches to a dotted stroke
     * above 40.
     */
    private int hitEffect = 0; // diameter of the hit ring

    private Image enemySprite; // enemy sprite
    private Image playerSprite; // player sprite
    private int enemyFrame; // enemy pose frame
    private int enemyX = 102; // enemy draw origin X on the battle screen
    private int enemyY = 43; // enemy draw origin Y
    private int playerX = 53; // player draw origin X
    private int playerY = 78; // player draw origin Y
    private int playerFrame; // player pose frame

    /**
     * Equipment shop page, wrapped with a count of 2. Each page holds six rows, so the entry index
     * is page*6 + menuCursor.
     */
    private int page = 0;
    /**
     * Two two-character page titles, cut out with substring(2*page, 2*page + 2).
     */
    private String shopPageNames = "武器盔甲";
    /**
     * Six six-character descriptions, one per item row, cut out at menuCursor*6 by both highlight
     * boxes.
     */
    private String itemLabels = "补充40体力补充90体力补充全部体力补充30内力补充80内力补充全部法力";

    /**
     * Chooses the text in drawShopDialog and the key reactions in handleDialogKey. Values 3 to 13
     * are handled there, and runEvent sets 3 or 5 before entering state 19.
     */
    public int dialogState = 0;

    public Image skillImage; // sprite that flies towards the enemy during a skill attack

    /**
     * Position of the flying skill sprite. setState(10) starts it at the player sprite's top-right
     * corner, and update then moves it 5 pixels right and 5 up on each of frames 5 to 8.
     */
    private int skillX;
    private int skillY;
    /**
     * Enemy stats for the current battle, set by startBattle or startCustomBattle. applyDamage
     * lowers hp, and update tests it against 0 to decide whether the battle is won.
     */
    public int maxHp;
    public int hp;
    public int attack;
    public int defense;

    private IsoMap tileMap; // background map drawn during this battle

    private int textLine; // current dialogue line
    /**
     * Character index in scriptText of the first character on the current page. It is advanced by
     * textStep on each confirm and is not reset between lines.
     */
    private int textOffset;
    /**
     * Characters drawn on the last paint, at most two rows of nine. handleScrollKey adds it to
     * textOffset and textPos.
     */
    private int textStep;
    /**
     * Characters of the current line already paged past. It returns to 0 when the line is
     * finished.
     */
    private int textPos;
    /**
     * Number of lines in the loaded chapter, read from the chapter record in "/t".
     */
    private int textLineCount;
    private byte[] lineLengths; // per line: character count, then speaker index

    private String scriptText = ""; // dialogue text of the current chapter

    /**
     * First command index of the running quest line. advanceScript clears it when the line ends.
     */
    private int scriptStart;
    private int scriptEnd; // end index of the running quest line's command range
    private int scriptPos; // index of the command currently being executed
    /**
     * Set by opcode 13 when its test holds. A later opcode 14 then clears it and skips the command
     * after the 14. A pattern of 13, A, 14, B therefore runs A when the test holds and B when it
     * fails.
     */
    private boolean conditionMet = false;
    /**
     * Count that state 23 waits for before continuing the script. Opcode 9 sets it from its
     * operand, and opcode 11 sets it to 10.
     */
    private int waitFrames = 0;
    private int actionCode; // direction of the scripted move

    /**
     * Updates left in state 21 before the script advances. Opcode 0 sets it to twice its third
     * byte.
     */
    private int actionTimer;
    /**
     * 0 walks the hero in direction actionCode; any other value steps the figure.
     */
    private int actionFlag;

    /**
     * Text shown in the state-24 box. drawMessageBox breaks it into rows of seven characters.
     */
    private String message;

    /**
     * State starts at 0 because it is never set here. The enemy stats and tileMap stay unset until
     * a battle starts.
     */
    public StageScreen(GameController host) {
        this.host = host;

        world = new PlayerState(this.host);
    }

    /**
     * Every call zeroes frameCount and menuCursor, so entering a state, even the current one,
     * restarts its timing and puts the cursor on the first row. Each case then resets only the
     * fields its state reads.
     */
    public final void setState(int newState) {
        state = newState;
        frameCount = 0;
        menuCursor = 0;
        switch (state) {
            case 0: {
                // Going back to the map drops the references to the battle's enemy sprite and
                // backdrop.
                enemySprite = null;

                tileMap = null;
                return;
            }
            case 4: {
                textLine = 0;
                textOffset = 0;
                textStep = 0;
                textPos = 0;
                return;
            }
            case 5:
            case 7:
            case 8: {
                // These states start with both sprites in their rest pose and damageShown at 0.
                // That zero is what lets applyDamage land the next strike.
                playerFrame = 0;
                enemyFrame = 0;
                damageShown = 0;
                hitEffect = 0;
                return;
            }
            case 6: {
                selectedSkill = 0;
                break;
            }
            case 10: {
                playerFrame = 0;
                enemyFrame = 0;
                damageShown = 0;
                hitEffect = 0;

                // The skill sprite starts at the top-right corner of the player sprite, so
                // playerSprite and skillImage must already be loaded.
                skillX = (playerX + playerSprite.getWidth());

                skillY = (playerY - skillImage.getHeight());
                return;
            }
            case 11: {
                // On entering the reward state the battle music stops and world.gainRewards is
                // called, once per entry.
                AudioPlayer.stop();

                world.gainRewards();
                return;
            }
            case 12: {
                return;
            }
            case 15: {
                // The equipment shop always opens on its first page.
                page = 0;
                return;
            }
        }
    }

    /**
     * Draws the current state. Paints in states 22 and 24 also move the script forward, so those
     * steps only happen while paint is being called.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 21:
            case 23: {
                host.mapView.drawMap(g);
                return;
            }
            case 3:
            case 13: {
                world.draw(g);
                return;
            }
            case 4: {
                host.mapView.drawMap(g);
                drawScrollingText(g);
                return;
            }
            case 5:
            case 6: {
                this.tileMap.drawTilesLarge(g);
                drawBattleScene(g);
                drawBattleMenu(g);
                return;
            }
            case 7:
            case 8: {
                this.tileMap.drawTilesLarge(g);
                drawBattleScene(g);
                return;
            }
            case 9: {
                // The defeat screen covers the whole 176 by 204 area. Only key 21, handled in
                // handleKey, leaves it.
                GameController.drawFrame(g, 0, 0, 176, 204);

                g.setColor(0);
                g.drawString("完了完了...", 176 >> 1, 64, 17);
                g.drawString("死翘翘了~！", 176 >> 1, 102, 17);
                host.drawOutlinedText(g, "返回菜单", 0);
                return;
            }
            case 10: {
                this.tileMap.drawTilesLarge(g);
                drawBattleScene(g);

                // The skill sprite is visible only on frames 5 to 10. That covers its flight on
                // frames 5 to 8 and the start of the hit ring.
                if (frameCount > 4 && frameCount < 11) {
                    drawSkill(g);
                }
                return;
            }
            case 11:
            case 12: {
                drawResult(g);
                return;
            }
            case 15:
            case 16: {
                drawShop(g);
                return;
            }
            case 17:
            case 18: {
                drawItemList(g);
                return;
            }
            case 19: {
                host.mapView.drawMap(g);
                drawShopDialog(g);
                return;
            }
            case 22: {
                // Loading screen. Each paint runs one loadStep of the map view and shows progress
                // as frameIndex out of frameCount.
                host.fillScreen(g, 0xfff9f4);

                host.mapView.loadStep();

                g.setColor(0);
                g.drawString("场景读取中", 176 >> 1, 102, 17);

                drawBar(g, 68, 129, 40, host.mapView.frameCount, host.mapView.frameIndex, 0xfff9f4, 0);
                // When loading is complete the camera is centred on the hero and the next command
                // runs. Opcode 3 set frameIndex to 0 before entering this state.
                if (host.mapView.frameIndex == host.mapView.frameCount) {
                    centerCamera();

                    advanceScript();
                }
                return;
            }
            case 24: {
                // The box stays up for the first four updates after showMessage; update, not
                // paint, raises frameCount. After that the script continues, or the map returns if
                // no script is running.
                if (frameCount < 4) {
                    host.mapView.drawMap(g);
                    drawMessageBox(g);
                } else if (scriptRunning) {
                    advanceScript();
                } else {
                    setState(0);
                }
                return;
            }
        }
    }

    /**
     * Passes the key code to the current state's handler; states not listed ignore keys. In most
     * handlers 21 acts as back and 20, 22 or 53 as confirm, and paired codes such as 1 and 50 do
     * the same move.
     */
    public final void handleKey(int key) {
        switch (state) {
            case 0: {
                handleMainKey(key);
                break;
            }
            case 4: {
                handleScrollKey(key);
                break;
            }
            case 5: {
                handleMenuKey(key);
                break;
            }
            case 6: {
                handleSkillMenuKey(key);
                break;
            }
            case 9: {
                // On the defeat screen only key 21 responds, by setting host.nextState to 1.
                if (key == 21) {
                    host.nextState = 1;
                }
                break;
            }
            case 3: {
                // State 3 hands back through host.nextState 20. State 13, the same view opened
                // from the battle menu, returns to the battle menu instead.
                if (key == 21) {
                    host.nextState = 20;
                }
                break;
            }
            case 13: {
                if (key == 21) {
                    setState(5);
                }
                break;
            }
            case 15: {
                handleEquipShopKey(key);
                break;
            }
            case 16: {
                handleBuyKey(key);
                break;
            }
            case 17:
            case 18: {
                handleItemKey(key);
                break;
            }
            case 19: {
                handleDialogKey(key);
                break;
            }
        }
    }

    /**
     * Item list with six rows, used in state 17 (opened from the battle menu) and state 18.
     * Confirm passes the row to world.useItem. Back returns to the battle menu from 17, and from
     * 18 sets host.nextState to 20.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case 1:
            case 50: {
                menuCursor = GameController.wrapDecrement(menuCursor, 6, true);
                break;
            }
            case 6:
            case 56: {
                menuCursor = GameController.wrapIncrement(menuCursor, 6, true);
                break;
            }
            case 20:
            case 22:
            case 53: {
                if (menuCursor != 6) {
                    world.useItem(menuCursor);
                } else if (state == 18) {
                    world.useItem(menuCursor);
                }
                return;
            }
            case 21: {
                if (state == 18) {
                    host.nextState = 20;
                }
                if (state == 17) {
                    setState(5);
                }
                break;
            }
        }
    }

    /**
     * Herb shop list (state 16) with six rows. Confirm and back both end in the shop dialog state
     * 19, with dialogState choosing the text shown there.
     */
    private void handleBuyKey(int key) {
        switch (key) {
            case 1:
            case 50: {
                menuCursor = GameController.wrapDecrement(menuCursor, 6, true);
                break;
            }
            case 6:
            case 56: {
                menuCursor = GameController.wrapIncrement(menuCursor, 6, true);
                break;
            }
            case 20:
            case 22:
            case 53: {
                // The item price is herbPrices of the row; each purchase adds exactly one to that
                // item's count.
                if (world.gold >= world.herbPrices[menuCursor]) {
                    // With 50 gold and a price of 30, gold drops to 20 and dialog 7 follows. With
                    // 20 gold, nothing changes and dialog 8 follows.
                    world.gold -= world.herbPrices[menuCursor];

                    world.itemCounts[menuCursor]++;

                    dialogState = 7;
                } else {
                    dialogState = 8;
                }
                setState(19);
                return;
            }
            case 21: {
                // Leaving the list shows dialog 4 before returning to the map.
                dialogState = 4;

                setState(19);
                return;
            }
        }
    }

    /**
     * Equipment shop (state 15). Only rows up to killCount/3 can be reached: with killCount 7 rows
     * 0 to 2 are open, and a move that would land past row 2 is ignored. Keys 2/52 and 5/54 switch
     * between the two pages.
     */
    private void handleEquipShopKey(int key) {
        int i;
        switch (key) {
            case 1:
            case 50: {
                if ((i = GameController.wrapDecrement(menuCursor, 6, false)) > world.killCount / 3) {
                    return;
                }
                menuCursor = i;
                return;
            }
            case 6:
            case 56: {
                if ((i = GameController.wrapIncrement(menuCursor, 6, false)) > world.killCount / 3) {
                    return;
                }
                menuCursor = i;
                return;
            }
            case 2:
            case 52: {
                page = GameController.wrapDecrement(page, 2, true);
                return;
            }
            case 5:
            case 54: {
                page = GameController.wrapIncrement(page, 2, true);
                return;
            }
            case 20:
            case 22:
            case 53: {
                // A locked row cannot be bought even if the cursor is on it.
                if (menuCursor > world.killCount / 3) {
                    return;
                }
                // Page 1, row 2 is entry 8. The price is twice world.entryValues[8].
                int entryIndex = (page * 6) + menuCursor;
                if (world.gold >= world.entryValues[entryIndex] * 2) {
                    // Gold is taken only when world.equip accepts the item. A refusal shows dialog
                    // 9 and leaves gold as it was, and too little gold shows dialog 10.
                    if (world.equip(entryIndex)) {

                        world.gold -= world.entryValues[entryIndex] * 2;

                        dialogState = 11;
                    } else {
                        dialogState = 9;
                    }
                } else {
                    dialogState = 10;
                }
                setState(19);
                return;
            }
            case 21: {
                // Leaving shows dialog 6 before the map returns.
                dialogState = 6;
                setState(19);
                return;
            }
        }
    }

    /**
     * Map walking: 49, 57, 51 and 55 call world.moveLeft, moveRight, moveUp and moveDown, and the
     * camera is re-centred after each step. Key 22 sets host.nextState to 20.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case 22: {
                host.nextState = 20;
                break;
            }
            case 49: {
                world.moveLeft();

                centerCamera();
                break;
            }
            case 57: {
                world.moveRight();

                centerCamera();
                break;
            }
            case 51: {
                world.moveUp();

                centerCamera();
                return;
            }
            case 55: {
                world.moveDown();

                centerCamera();
                return;
            }
        }
    }

    /**
     * Keys in state 19 depend on dialogState. From a greeting (3 or 5), 22 opens the matching shop
     * and 21 returns to the map. After a purchase attempt (7 to 11), 21 first shows that shop's
     * farewell text (4 or 6), and only the farewell's 21 returns to the map.
     */
    private void handleDialogKey(int key) {
        switch (dialogState) {
            case 3: {
                if (key == 22) {
                    setState(16);
                }
                if (key == 21) {
                    setState(0);
                }
                break;
            }
            case 6:
            case 4: {
                if (key == 21) {
                    setState(0);
                }
                break;
            }
            case 5: {
                if (key == 22) {
                    setState(15);
                }
                if (key == 21) {
                    setState(0);
                }
                break;
            }
            case 8:
            case 7: {
                if (key == 22) {
                    setState(16);
                }
                if (key == 21) {
                    dialogState = 4;
                    setState(19);
                }
                break;
            }
            case 11:
            case 10:
            case 9: {
                if (key == 22) {
                    setState(15);
                }
                if (key == 21) {
                    dialogState = 6;
                    setState(19);
                }
                break;
            }
            case 12: {
                if (key == 22) {
                    host.nextState = 1;
                }
                if (key == 21) {
                    host.nextState = 20;
                }
                break;
            }
            case 13: {
                if (key == 22) {
                    // Confirming the overwrite prompt calls world.save before handing back.
                    // Cancelling hands back without saving.
                    world.save();

                    host.nextState = 20;
                }
                if (key == 21) {
                    host.nextState = 20;
                }
                break;
            }
        }
    }

    /**
     * Four battle commands, wrapped with a count of 4. While world.skillCount is 0, slot 1 is
     * stepped over by a second move in the same direction, so the cursor never rests on the hidden
     * skill entry.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 1:
            case 50:
            case 52:
            case 2: {
                menuCursor = GameController.wrapDecrement(menuCursor, 4, true);
                if (world.skillCount == 0) {
                    if (menuCursor == 1) {
                        menuCursor = GameController.wrapDecrement(menuCursor, 4, true);
                    }
                }
                break;
            }
            case 6:
            case 56:
            case 5:
            case 54: {
                menuCursor = GameController.wrapIncrement(menuCursor, 4, true);
                if (world.skillCount == 0) {
                    if (menuCursor == 1) {
                        menuCursor = GameController.wrapIncrement(menuCursor, 4, true);
                    }
                }
                return;
            }
            case 20:
            case 22:
            case 53: {
                // 0 starts a plain attack (7). 1 opens the skill menu (6), but only when a skill
                // is known. 2 opens the item list (17), and 3 shows the status view (13).
                switch (menuCursor) {
                    case 0: {
                        setState(7);
                        break;
                    }
                    case 1: {
                        if (world.skillCount != 0) {
                            setState(6);
                        }
                        break;
                    }
                    case 3: {
                        setState(13);
                        break;
                    }
                    case 2: {
                        setState(17);
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Skill menu (state 6). Confirm needs mp at least the skill's cost: with mp 10 and cost 12 the
     * key is ignored and the menu stays open. Otherwise it pays the cost, raises that skill's
     * level counter and starts the skill attack (10).
     */
    private void handleSkillMenuKey(int key) {
        switch (key) {
            case 20:
            case 22:
            case 53: {
                if (world.mp < world.skillCosts[selectedSkill]) {
                    return;
                }
                world.mp -= world.skillCosts[selectedSkill];
                world.skillLevels[selectedSkill]++;
                setState(10);
                return;
            }
            case 21: {
                setState(5);
                break;
            }
            case 5:
            case 54:
            case 6:
            case 56: {
                // Selection wraps within the learned skills, skillCount entries.
                selectedSkill = GameController.wrapIncrement(selectedSkill, world.skillCount, true);

                return;
            }
            case 1:
            case 50:
            case 2:
            case 52: {
                selectedSkill = GameController.wrapDecrement(selectedSkill, world.skillCount, true);

                return;
            }
        }
    }

    public final void runEvent() {
        // world.hitArg 1 and 2 open the two shop greetings; 3 and 4 move the player to fixed
        // positions.
        switch (world.hitArg) {
            case 2: {
                dialogState = 5;
                setState(19);
                break;
            }
            case 4: {
                world.setPosition(0, 12, 12);
                return;
            }
            case 3: {
                world.setPosition(1, 56, 56);
                return;
            }
            case 1: {
                dialogState = 3;
                setState(19);
                break;
            }
        }
    }

    /**
     * Called once per frame. It raises frameCount and then runs the timed steps of states 7, 8,
     * 10, 11, 12, 21 and 23; other states only count frames.
     */
    public final void update() {
        frameCount++;
        switch (state) {
            case 7: {
                // Attack timeline: pose 1 on frames 2 and 3, damage on frame 4, and the ring at 2,
                // 4, 8 and 48 on frames 7, 8, 10 and 11. After frame 11 the battle ends in rewards
                // if the enemy's hp is 0 or less; otherwise the enemy takes its turn.
                if (frameCount < 4) {
                    if (frameCount > 1) {
                        playerFrame = 1;
                    }
                } else {
                    playerFrame = 0;
                }

                if (frameCount == 4) {
                    applyDamage();
                }
                if (frameCount == 7) {
                    hitEffect = 2;
                }
                if (frameCount == 8) {
                    hitEffect = 4;
                }

                if (frameCount == 10) {
                    hitEffect = 8;
                }

                if (frameCount == 11) {
                    hitEffect = 48;
                }
                if (frameCount > 11) {
                    if (hp <= 0) {
                        setState(11);
                    } else {
                        setState(8);
                    }
                    return;
                }
                break;
            }
            case 8: {
                // The enemy turn follows the same timeline but returns to the battle menu. If
                // applyDamage kills the player it has already switched to state 9, which zeroes
                // frameCount, so this case does not run again.
                if (frameCount < 4) {
                    if (frameCount > 1) {
                        enemyFrame = 1;
                    }
                } else {
                    enemyFrame = 0;
                }

                if (frameCount == 4) {
                    applyDamage();
                }
                if (frameCount == 7) {
                    hitEffect = 2;
                }
                if (frameCount == 8) {
                    hitEffect = 4;
                }

                if (frameCount == 10) {
                    hitEffect = 8;
                }

                if (frameCount == 11) {
                    hitEffect = 48;
                }
                if (frameCount > 11) {
                    setState(5);
                    return;
                }
                break;
            }
            case 10: {
                // Skill timeline: player pose 1 from frame 4, and the sprite flies on frames 5 to
                // 8 (20 pixels right and 20 up in total). The ring starts on frame 9 and damage
                // lands on frame 11. From frame 15 the battle ends or the enemy answers.
                if (frameCount > 3) {
                    playerFrame = 1;
                }

                if (frameCount > 4 && frameCount < 9) {
                    skillX += 5;
                    skillY -= 5;
                } else if (frameCount >= 9 && frameCount < 15) {
                    if (frameCount == 9) {
                        hitEffect = 2;
                    }
                    if (frameCount == 11) {
                        hitEffect = 4;
                        applyDamage();
                    }
                    if (frameCount == 13) {
                        hitEffect = 8;
                    }
                    if (frameCount == 14) {
                        hitEffect = 48;
                    }
                } else if (frameCount >= 15) {
                    if (hp <= 0) {
                        setState(11);
                    } else {
                        setState(8);
                    }
                    return;
                }
                break;
            }

            case 11: {
                // Rewards stay on screen for ten updates. Then a level-up shows state 12;
                // otherwise the map returns and world.interact is called.
                if (frameCount > 10) {
                    if (world.tryLevelUp()) {
                        setState(12);
                    } else {
                        setState(0);

                        world.interact();
                    }
                    return;
                }
                break;
            }
            case 12: {
                // The level-up screen lasts 20 updates, long enough for drawResult to reveal its
                // last line at frame 14.
                if (frameCount > 20) {
                    setState(0);

                    world.interact();
                }
                break;
            }
            case 21: {
                // The hero's or the figure's step below runs on every update, including the one that
                // advances the script. actionTimer of 2×param gives 2×param timed steps before the advance.
                if (actionTimer > 0) {
                    actionTimer--;
                } else {
                    advanceScript();
                }

                // The camera is re-centred only when the hero moves. When the figure moves, the
                // scroll is left as it is.
                if (actionFlag == 0) {
                    switch (actionCode) {
                        case 3:
                            world.moveUp();
                            break;
                        case 2:
                            world.moveDown();
                            break;
                        case 1:
                            world.moveRight();
                            break;
                        case 0:
                            world.moveLeft();
                            break;
                    }

                    centerCamera();
                } else {
                    world.stepFigure();
                }
                return;
            }
            case 23: {
                // frameCount is raised a second time here, so state 23 counts two per update. With
                // waitFrames 10, the wait ends on the sixth update, when frameCount reaches 12.
                frameCount++;
                if (frameCount > waitFrames) {
                    waitFrames = 0;

                    // Resetting world.tick clears the special pose 4 that opcode 11 sets, so the
                    // hero is drawn from the walking strips again.
                    world.tick = 0;

                    advanceScript();
                }
                break;
            }
        }
    }

    /**
     * Draws the hero (which 0) or the script figure (any other value) at its tile's pixel position
     * minus the scroll. It picks one 16 by 26 cell from the strip for the current direction.
     */
    public final void paintActor(Graphics g, int which) {
        int dirIndex;
        int animFrame; // map-sprite facing direction and animation frame for drawing
        int originX, originY;

        Image leftImage;
        Image downImage;
        Image upImage;
        Image rightImage;

        if (which == 0) {
            originX = world.toPixelX(world.tileX, world.tileY) - host.mapView.scrollX;
            originY = PlayerState.toPixelY(world.tileX, world.tileY) - host.mapView.scrollY;

            animFrame = world.tick;

            dirIndex = world.facing;

            // Player tick 4 (set by opcode 11) draws image 9 whole, and reuses the playerSprite
            // field to hold it.
            if (animFrame == 4) {

                playerSprite = host.loader.loadImage(9);
                g.drawImage(playerSprite, originX, originY, 20);

                return;
            }

            leftImage = host.heroLeftImage;
            downImage = host.heroDownImage;
            upImage = host.heroUpImage;
            rightImage = host.heroRightImage;
        } else {
            originX = world.toPixelX(world.figureX, world.figureY) - host.mapView.scrollX;
            originY = PlayerState.toPixelY(world.figureX, world.figureY) - host.mapView.scrollY;

            animFrame = world.frame;

            dirIndex = world.direction;

            leftImage = host.figureLeftImage;
            downImage = host.figureDownImage;
            upImage = host.figureUpImage;
            rightImage = host.figureRightImage;
        }

        // Frames 0 and 2 both use cell 0 and frame 3 uses cell 2, so a four-frame walk cycle shows
        // cells 0, 1, 0, 2.
        switch (animFrame) {
            case 0:
            case 2: {
                animFrame = 0;
                break;
            }
            case 3: {
                animFrame = 2;
                break;
            }
        }

        // The strips for directions 3 and 1 are read from the right end (column 2 - frame); those
        // for 0 and 2 are read from column frame. On frame 1 every strip uses x 16, and on frame 0
        // the first pair uses x 32 and the second x 0.
        switch (dirIndex) {
            case 3: {
                GameController.drawClipped(g, upImage, originX, originY, 16 * (2 - animFrame), 0, 16, 26);

                break;
            }
            case 0: {
                GameController.drawClipped(g, leftImage, originX, originY, (animFrame << 4), 0, 16, 26);

                break;
            }
            case 1: {
                GameController.drawClipped(g, rightImage, originX, originY, (2 - animFrame) << 4, 0, 16, 26);

                break;
            }
            case 2: {
                GameController.drawClipped(g, downImage, originX, originY, (animFrame << 4), 0, 16, 26);

                break;
            }
        }
    }

    /**
     * Scrolls so the hero sits at the middle of the 176 by 204 view: its pixel position minus 88
     * horizontally and minus 102 vertically, raised to 0 if negative. At pixel x 60, scrollX
     * becomes 0 rather than -28. An axis whose centred flag is set is left alone.
     */
    public final void centerCamera() {
        int currentX = world.toPixelX(world.tileX, world.tileY);
        int currentY = PlayerState.toPixelY(world.tileX, world.tileY);

        if (!host.mapView.centeredX) {
            host.mapView.scrollX = currentX - (176 >> 1);

            if (host.mapView.scrollX < 0) {
                host.mapView.scrollX = 0;
            }

            if (host.mapView.scrollX > (host.mapView.width * 32) - 22) {
                host.mapView.scrollX = (host.mapView.width * 32) - 176;
            }
        }
        if (!host.mapView.centeredY) {
            host.mapView.scrollY = currentY - (204 >> 1);

            if (host.mapView.scrollY < 0) {
                host.mapView.scrollY = 0;
            }

            if (host.mapView.scrollY > (host.mapView.height * 16) - 22) {
                host.mapView.scrollY = (host.mapView.height * 16) - 204;
            }
        }
    }

    /**
     * The same centring as centerCamera, but for a given tile, converted with the map view's own
     * projection instead of the hero's.
     */
    private void centerCameraAt(int tileX, int tileY) {
        int currentX = host.mapView.toScreenX(tileX, tileY);
        int currentY = IsoMap.toScreenY(tileX, tileY);

        if (!host.mapView.centeredX) {
            host.mapView.scrollX = currentX - (176 >> 1);

            if (host.mapView.scrollX < 0) {
                host.mapView.scrollX = 0;
            }

            if (host.mapView.scrollX > (host.mapView.width * 32) - 22) {
                host.mapView.scrollX = (host.mapView.width * 32) - 176;
            }
        }
        if (!host.mapView.centeredY) {
            host.mapView.scrollY = currentY - (204 >> 1);

            if (host.mapView.scrollY < 0) {
                host.mapView.scrollY = 0;
            }

            if (host.mapView.scrollY > (host.mapView.height * 16) - 22) {
                host.mapView.scrollY = (host.mapView.height * 16) - 204;
            }
        }
    }

    /**
     * Draws four 44-pixel buttons side by side at y 139, with the selected one raised 4 pixels.
     * The skill button is left out while no skill has been learned.
     */
    private void drawBattleMenu(Graphics g) {
        int y;

        for (int i = 0; i < 4; i++) {
            y = 139;

            // the skill entry is hidden until a skill has been learned
            if (world.skillCount == 0 && i == 1) {
                continue;
            }

            if (i == menuCursor) {
                y -= 4;
            }

            GameController.drawInnerFrame(g, i * 44, y, 44, 25);

            g.setColor(0);
            g.drawSubstring(menuLabels, i * 2, 2, (i * 44) + 22, y + 4, 17);
        }

        // In the skill menu, a frame at the top right lists the learned skills 19 pixels apart,
        // with the selected one drawn in blue (0xff) and the rest in black.
        if (state == 6) {
            GameController.drawFrame(g, 88, 2, 76, 84);

            for (int i = 0; i < world.skillCount; i++) {
                if (i == selectedSkill) {
                    g.setColor(0xff);
                } else {
                    g.setColor(0);
                }

                g.drawSubstring(skillNames, i * 4, 4, 88 + 38, 2 + (i * 19) + 4, 17);
            }
        }
    }

    private void drawBattleScene(Graphics g) {
        // Both battle sprites are reloaded on every paint: the player uses image 8+pose, the enemy
        // image hitArg*2+pose.
        playerSprite = null;
        playerSprite = host.loader.loadImage(8 + playerFrame);

        enemySprite = null;
        enemySprite = host.loader.loadImage((world.hitArg * 2) + enemyFrame);

        drawStatusPanel(g, 164);

        int hpTextColor = 0;
        int hpTextX = 0;

        int hpTextY = 0;
        int effectX = 0;
        int effectY = 0;

        int enemyShakeX = 0;
        int playerShakeX = 0;
        int effectColor = 0;

        // Skill attacks draw the ring in 0xd3c8f4; every other strike leaves it black.
        if (state == 10) {
            hpTextColor = 0xd3c8f4;
        }

        // Until damage lands, only the poses are drawn. Each pose step moves the player 4 pixels
        // right and up, and the enemy 4 pixels left and down.
        if (damageShown == 0) {
            g.drawImage(playerSprite, playerX + (playerFrame * 4), playerY - (playerFrame * 4), 20);

            g.drawImage(enemySprite, enemyX - (enemyFrame * 4), enemyY + (enemyFrame * 4), 20);

            return;
        }

        int enemyWidth = enemySprite.getWidth();
        int enemyHeight = enemySprite.getHeight();

        int playerWidth = playerSprite.getWidth();
        int playerHeight = playerSprite.getHeight();

        effectColor = 0xff0000;

        // The target shakes sideways by frameCount % 7 - 3, between -3 and 3 pixels. The ring is
        // centred on the target's sprite and the damage number is placed beside it.
        if (state == 7 || state == 10) {
            hpTextX = enemyX + enemyWidth - 8;
            hpTextY = playerY - 8;

            effectX = enemyX + (enemyWidth >> 1);
            effectY = enemyY + (enemyHeight >> 1);

            enemyShakeX = (frameCount % 7) - 3;
        } else if (state == 8) {
            hpTextX = playerX;
            hpTextY = playerY - 8;

            effectX = playerX + (playerWidth >> 1);
            effectY = playerY + (playerHeight >> 1);

            playerShakeX = (frameCount % 7) - 3;
        }

        g.drawImage(playerSprite, playerX + playerShakeX + (playerFrame * 4), playerY - (playerFrame * 4), 20);

        g.drawImage(enemySprite, enemyX + enemyShakeX - (enemyFrame * 4), enemyY + (enemyFrame * 4), 20);

        drawRing(g, effectX, effectY, hitEffect, hpTextColor);
        drawShadowText(g, hpTextX, hpTextY, effectColor);
    }

    /**
     * Draws a circle whose diameter is radius, centred on cx, cy. Diameters above 40 (only the
     * final 48) use stroke style 1, the dotted style of Graphics; smaller ones are solid.
     */
    private static void drawRing(Graphics g, int cx, int cy, int radius, int color) {
        if (radius > 40) {
            g.setStrokeStyle(1);
        } else {
            g.setStrokeStyle(0);
        }

        g.setColor(color);
        g.drawArc(cx - (radius >> 1), cy - (radius >> 1), radius, radius, 0, 360);
    }

    /**
     * Writes "-n" in the given colour, then again in black one pixel down and right, so the black
     * copy is drawn over the first.
     */
    private void drawShadowText(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawString("-" + damageShown, x, y, 0x14);

        g.setColor(0);
        g.drawString("-" + damageShown, x + 1, y + 1, 0x14);
    }

    /**
     * State 11 lists the experience and gold gained. State 12 shows the old and new level, for
     * example 4-->5 when level 5 was reached with one level gained, then reveals the four stat
     * gains at frames 8, 10, 12 and 14.
     */
    private void drawResult(Graphics g) {
        GameController.drawFrame(g, 21, 120, 133, 84);

        g.setColor(0);
        if (state == 11) {
            g.drawString("获得经验值  " + world.expDrop, 88, 134, 17);

            g.drawString("获得银两  " + world.goldDrop, 88, 154, 17);

            return;
        }
        if (state == 12) {
            g.drawString("等级   " + (world.level - world.levelsGained) + "-->" + world.level, 88, 128, 17);

            if (frameCount < 8) {
                return;
            }
            g.drawString("生命 +" + world.hpGain, 25, 146, 0x14);

            if (frameCount < 10) {
                return;
            }
            g.drawString("内力 +" + world.mpGain, 92, 146, 0x14);

            if (frameCount < 12) {
                return;
            }
            g.drawString("攻击 +" + world.attackGain, 25, 166, 0x14);

            if (frameCount < 14) {
                return;
            }
            g.drawString("防御 +" + world.defenseGain, 92, 166, 0x14);
        }
    }

    /**
     * State 16 lists six herbs with prices and a detail box. State 15 shows a page title on the
     * top row and equipment entries one row lower, at twice their entryValues, listing only rows
     * up to killCount/3.
     */
    private void drawShop(Graphics g) {
        GameController.drawFrame(g, 0, 0, 176, 204);

        g.setColor(0xcc6565);

        if (state == 16) {
            g.fillRect(8, 28 + (menuCursor * 21), 176 - (8 << 1), 21);

            g.setColor(0);
            for (int i = 0; i < 6; i++) {
                g.drawSubstring(world.herbNames, i * 4, 4, 44, 28 + (i * 21), 17);

                g.drawString(world.herbPrices[i] + " 两银子", 176 - 44, 28 + (i * 21), 17);
            }

            drawPriceHighlight(g);
        }
        if (state == 15) {
            // The equipment rows start one row below the herb rows, so the highlight is drawn at
            // menuCursor + 1.
            g.fillRect(8, 28 + ((menuCursor + 1) * 21), 176 - (8 << 1), 21);

            g.setColor(0);
            g.drawString(shopPageNames.substring(2 * page, (2 * page) + 2) + "(4,6切换)", 176 >> 1, 28, 17);

            for (int i = 0; i < 6; i++) {
                if (i <= world.killCount / 3) {
                    int weaponIndex = (page * 6) + i;

                    // Names sit in five-character slots, so entry k covers characters 5k to 5k+4;
                    // entry 8 starts at character 40.
                    g.drawSubstring(
                            "木剑   铁剑   钢剑   精钢剑  青虹剑  倚天剑  布衣   皮甲   锁子甲  金丝甲  天蚕甲  软猬甲  铜剑   大刀   绝世好剑 七星剑  流星剑  小李飞刀 斩龙剑  伏魔剑  屠龙刀  硬皮甲  铁甲   青铜甲  古铜甲  玄铁甲  乌金甲  乾坤甲  青龙甲  斩龙甲  ",
                            weaponIndex * 5, 5, 44, 28 + ((i + 1) * 21), 17);
                    g.drawString((world.entryValues[weaponIndex] * 2) + "两银子", 176 - 44, 28 + ((i + 1) * 21), 17);
                }
            }
        }
        host.drawText(g, "付钱", 0);
        host.drawOutlinedText(g, "离开", 0);
    }

    /**
     * Nothing is drawn when the row's count is 0, so blank rows get no box.
     */
    private void drawItemHighlight(Graphics g) {
        if (world.itemCounts[menuCursor] == 0) {
            return;
        }

        g.setColor(0);
        g.fillRect(44, 28 + (menuCursor * 21) + 19, 114, 38);

        g.setColor(0xffffff);
        g.drawRect(44, 28 + (menuCursor * 21) + 19, 114, 38);
        g.setColor(0xffff00);
        g.drawSubstring(itemLabels, menuCursor * 6, 6, 101, 28 + (menuCursor * 21) + 19 + 9, 17);
    }

    /**
     * The same box as drawItemHighlight but 24 pixels higher, and drawn whatever the stock.
     */
    private void drawPriceHighlight(Graphics g) {
        g.setColor(0);
        g.fillRect(44, 4 + (menuCursor * 21) + 19, 114, 38);

        g.setColor(0xffffff);
        g.drawRect(44, 4 + (menuCursor * 21) + 19, 114, 38);
        g.setColor(0xffff00);
        g.drawSubstring(itemLabels, menuCursor * 6, 6, 101, 4 + (menuCursor * 21) + 19 + 9, 17);
    }

    /**
     * Only rows with a positive count are written, each at its fixed row position, so rows for
     * used-up items stay blank. With nothing in stock, one message replaces the list and no detail
     * box is drawn.
     */
    private void drawItemList(Graphics g) {
        GameController.drawFrame(g, 0, 0, 176, 204);

        g.setColor(0xcc6565);
        g.fillRect(8, 28 + (menuCursor * 21), 176 - (8 << 1), 21);

        g.setColor(0);

        boolean noItems = true;

        for (int i = 0; i < 6; i++) {
            if (world.itemCounts[i] > 0) {
                noItems = false;

                g.drawSubstring(world.herbNames, i * 4, 4, 44, 28 + (i * 21), 17);

                g.drawString("数量 " + world.itemCounts[i], 176 - 44, 28 + (i * 21), 17);
            }
        }

        if (noItems) {
            g.drawString("无任何可用物品", 176 >> 1, 28, 17);
        } else {
            drawItemHighlight(g);
        }

        host.drawText(g, "使用", 0);
        host.drawOutlinedText(g, "返回", 0);
    }

    /**
     * Draws a 65-pixel frame along the bottom with two centred lines for the current dialogState.
     * Soft-key labels are drawn through host.drawText and host.drawOutlinedText; any other value
     * leaves the frame empty.
     */
    private void drawShopDialog(Graphics g) {
        GameController.drawFrame(g, 0, 139, 176, 65);

        g.setColor(0);
        switch (dialogState) {
            case 3:

                g.drawString("小伙子,", (176 >> 1), 143, 17);

                g.drawString("想要买什么?", (176 >> 1), 162, 17);

                host.drawText(g, "购买", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;
            case 4:
                g.drawString("一定要做好准备,", (176 >> 1), 143, 17);

                g.drawString("才可以上路!", (176 >> 1), 162, 17);

                host.drawOutlinedText(g, "离开", 0);
                return;
            case 5:
                g.drawString("小伙子,", (176 >> 1), 143, 17);

                g.drawString("要买装备么?", (176 >> 1), 162, 17);

                host.drawText(g, "购买", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;

            case 6:
                g.drawString("欢迎常来看看,", 176 >> 1, 143, 17);
                g.drawString("店家常进些新货的。", (176 >> 1), 162, 17);
                host.drawOutlinedText(g, "离开", 0);
                return;

            case 7:
                g.drawString("多谢光顾，", 176 >> 1, 143, 17);
                g.drawString("还要什么吗?", (176 >> 1), 162, 17);
                host.drawText(g, "继续", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;
            case 8:
                g.drawString("你的钱不够。", 176 >> 1, 143, 17);
                g.drawString("要点别的么?", (176 >> 1), 162, 17);
                host.drawText(g, "购买", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;

            case 9:
                g.drawString("这个没你身上的好,", 176 >> 1, 143, 17);
                g.drawString("我可是童叟无欺。", (176 >> 1), 162, 17);
                host.drawText(g, "继续", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;
            case 10:
                g.drawString("你的钱不够,", 176 >> 1, 143, 17);
                g.drawString("想办法赚点钱先吧。", (176 >> 1), 162, 17);
                host.drawText(g, "购买", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;
            case 11:
                g.drawString("新装备已经覆盖了,", (176 >> 1), 143, 17);
                g.drawString("旧装备", (176 >> 1), 162, 17);
                host.drawText(g, "继续", 0);
                host.drawOutlinedText(g, "离开", 0);
                return;

            case 12:

                g.drawString("阿星，", (176 >> 1), 143, 17);

                g.drawString("要休息一会吗？", (176 >> 1), 162, 17);

                host.drawText(g, "离开", 0);
                host.drawOutlinedText(g, "返回", 0);
                return;
            case 13:
                g.drawString("要把记录覆盖在", (176 >> 1), 143, 17);
                g.drawString("原档案上吗？", (176 >> 1), 162, 17);
                host.drawText(g, "确定", 0);
                host.drawOutlinedText(g, "取消", 0);
                return;
        }
    }

    private void drawSkill(Graphics g) {
        g.drawImage(skillImage, skillX, skillY, 20);

        // higher skills draw more copies of the sprite
        if (selectedSkill == 0) {
            return;
        }
        g.drawImage(skillImage, skillX - 6, skillY - 6, 20);

        if (selectedSkill == 1) {
            return;
        }
        g.drawImage(skillImage, skillX + 6, skillY + 6, 20);

        if (selectedSkill == 2) {
            return;
        }
        g.drawImage(skillImage, skillX - 12, skillY - 12, 20);
    }

    public final void startBattle(int enemyIndex) {
        // hitArg is set to the enemy index, and drawBattleScene uses it to choose the enemy image.
        // Each stat is the world table value plus killCount/15, so after 30 kills an enemy with 20
        // hp starts at 22.
        world.hitArg = enemyIndex;

        AudioPlayer.stop();

        enemySprite = host.loader.loadImage(enemyIndex * 4);

        int difficultyBonus = world.killCount / 15;

        maxHp = world.enemyHp[enemyIndex] + difficultyBonus;
        hp = maxHp;

        attack = world.enemyAttacks[enemyIndex] + difficultyBonus;
        defense = world.enemyDefenses[enemyIndex] + difficultyBonus;

        // The battle backdrop is a new IsoMap whose first argument is 6; startCustomBattle uses 2.
        tileMap = new IsoMap(6, 6, 6);

        setState(5);
        // The battle music starts after the AudioPlayer.stop above.
        host.battleMusic.apply();
    }

    /**
     * Like startBattle, but hp, attack and defense come from script parameters. The kill bonus is
     * added to attack and defense but not to hp.
     */
    private void startCustomBattle(int enemyIndex, int hp, int attackBase, int defenseBase) {
        world.hitArg = enemyIndex;

        AudioPlayer.stop();

        enemySprite = host.loader.loadImage(enemyIndex * 4);

        int difficultyBonus = world.killCount / 15;

        maxHp = hp;
        this.hp = hp;

        attack = attackBase + difficultyBonus;
        defense = defenseBase + difficultyBonus;

        tileMap = new IsoMap(2, 6, 6);

        setState(5);
        host.battleMusic.apply();
    }

    /**
     * Damage is the attacker's attack minus the defender's defense, with a minimum of 1: attack 10
     * against defense 12 still deals 1. Because of the check on damageShown, calls within one
     * strike after the first change nothing.
     */
    private void applyDamage() {
        if (damageShown != 0) {
            return;
        }
        if (state == 7) {
            if (world.attack > defense) {
                damageShown = world.attack - defense;
            } else {
                damageShown = 1;
            }

            hp -= damageShown;
            return;
        }
        if (state == 8) {
            if (attack > world.defense) {
                damageShown = attack - world.defense;
            } else {
                damageShown = 1;
            }

            world.hp -= damageShown;

            // A killing enemy hit stops the music and switches to the defeat screen at once.
            if (world.hp <= 0) {
                AudioPlayer.stop();
                setState(9);
            }
        } else if (state == 10) {
            if (world.attack > defense) {
                damageShown = world.attack - defense;
            } else {
                damageShown = 1;
            }

            // The skill multiplier is selectedSkill+2: the first skill doubles damage (3 becomes 6)
            // and the fourth multiplies it by 5.
            damageShown *= selectedSkill + 2;
            hp -= damageShown;
        }
    }

    /**
     * Draws a 40-pixel-high panel at y with the hero's HP and MP bars on the left and the enemy's
     * HP bar on the right.
     */
    private void drawStatusPanel(Graphics g, int y) {
        GameController.drawFrame(g, 0, y, 176, 40);

        drawBar(g, 16, y + 8, 40, world.maxHp, world.hp, 0xffffff, 0xff0000);
        drawBar(g, 16, y + 24, 40, world.maxMp, world.mp, 0xffffff, 0xff);
        drawBar(g, 120, y + 8, 40, maxHp, hp, 0xffffff, 0xff0000);
    }

    /**
     * Fills val*width/max pixels: 30 of 120 in a 40-pixel bar fills 10. color paints the whole bar
     * first and bgColor paints the filled part over it. Nothing is drawn when max is 0 or less,
     * which also prevents a division by zero, or when val is negative.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int max, int val, int color, int bgColor) {
        if (max <= 0) {
            return;
        }
        if (val < 0) {
            return;
        }
        int filled = val * width / max;
        g.setColor(0);
        g.drawRect(x, y, width, 6);
        g.setColor(color);
        g.fillRect(x, y, width, 6);
        g.setColor(bgColor);
        g.fillRect(x, y, filled, 6);
    }

    public final void loadChapter(int chapterIndex) {
        // world.hitArg is shared with battles and shop events, and is overwritten here with
        // the chapter index.
        world.hitArg = chapterIndex;
        // setState(4) runs before the text is read, so the paging counters are already zero when
        // the new text and line table arrive.
        setState(4);

        scriptText = readChapterText(chapterIndex);
    }

    // Reads a chapter's line table and UTF-8 text from the "/t" resource.
    private String readChapterText(int chapterIndex) {
        String chapterText = null;

        try {
            DataInputStream dataStream = new DataInputStream("".getClass().getResourceAsStream("/t"));

            // Layout of "/t": a one-byte chapter count and a two-byte line count, then a 6-byte
            // record per chapter, then 2 bytes per line, then the text block.
            int chapterCount = dataStream.readUnsignedByte();
            int lineCount = dataStream.readUnsignedShort();

            // Chapter 2's record starts after 12 bytes. The record gives the start line, the line
            // count, the text offset and the text length. The remaining records are then skipped,
            // leaving the stream at the line table.
            dataStream.skip(chapterIndex * 6);

            int startLine = dataStream.readUnsignedByte();
            textLineCount = dataStream.readByte();
            int startOffset = dataStream.readUnsignedShort();
            int textLength = dataStream.readUnsignedShort();
            dataStream.skip((chapterCount - chapterIndex - 1) * 6);

            // Each call also replaces lineLengths and textLineCount and clears scriptText,
            // including when opcode 19 uses it for a message.
            lineLengths = new byte[textLineCount * 2];

            dataStream.skip(startLine * 2);
            dataStream.readFully(lineLengths);
            dataStream.skip((lineCount - startLine - textLineCount) * 2);

            scriptText = "";
            // startOffset counts from the start of the text block, which begins right after the
            // last line entry.
            dataStream.skip(startOffset);

            byte[] buffer = new byte[textLength];
            dataStream.readFully(buffer);

            chapterText = new String(buffer, 0, textLength, "UTF-8");

            dataStream.close();
        } catch (Exception e) {
        }
        // chapterText stays null if any step above throws, because the catch block is empty.
        return chapterText;
    }

    /**
     * Writes up to two rows of nine characters of the current line, starting at textOffset, with
     * the speaker's name in a tab above. For a 22-character line the pages show 9+9 and then 4;
     * textStep records each count so the next confirm pages exactly past it.
     */
    private void drawScrollingText(Graphics g) {
        GameController.drawFrame(g, 0, 146, 176, 58);

        g.setColor(0x6b4338);
        g.fillRect(2, 125 + 1, 37 << 1, 21);

        g.setColor(0);
        g.drawRoundRect(1, 125, (37 << 1) + 1, 20, 2, 2);

        g.setColor(0xffffff);
        // Speaker names sit in four-character slots, chosen by the second byte of the line's
        // entry, so speaker 3 starts at character 12.
        g.drawSubstring("道士  阿星  农夫  书生  黄忠  小二  路人  关羽  张飞  刘备  诸葛亮 守城士兵年青女子老板娘 星河员工小和尚 张世平 老妪  药店学徒杜信  曹军士兵孙权兵士林俊杰 ",
                lineLengths[(textLine << 1) + 1] * 4, 4, 4, 127, 20);

        g.setColor(0);

        int charsInLine = lineLengths[textLine << 1];

        textStep = 0;

        int visibleChars = 9;

        if (charsInLine - textPos < 9) {
            visibleChars = charsInLine - textPos;
        }

        textStep += visibleChars;
        g.drawSubstring(scriptText, textOffset, visibleChars, 6, 156, 20);

        int startOffset = textOffset + visibleChars;
        int shownPos = textPos + visibleChars;

        // A line that ends within the first row leaves the second row empty.
        if (charsInLine == shownPos) {
            return;
        }
        visibleChars = 9;

        if (charsInLine - shownPos < 9) {
            visibleChars = charsInLine - shownPos;
        }

        textStep += visibleChars;
        g.drawSubstring(scriptText, startOffset, visibleChars, 6, 175, 20);
    }

    /**
     * Confirm pages forward by textStep. Once textPos reaches the line length the next line
     * starts, and after the last line world.interact is called. Key 21 calls world.interact
     * straight away, skipping the rest.
     */
    private void handleScrollKey(int key) {
        switch (key) {
            case 20:
            case 53: {
                textOffset += textStep;

                textPos += textStep;

                if (textPos >= lineLengths[textLine << 1]) {
                    textPos = 0;

                    textLine++;

                    if (textLine >= textLineCount) {
                        world.interact();
                        return;
                    }
                }
                break;
            }
            case 21: {
                world.interact();
                break;
            }
        }
    }

    public final void startScript(int scriptIndex) {
        scriptRunning = true;
        conditionMet = false;

        // The range runs from scriptStarts[i] up to, not including, the next line's start. The
        // last line ends at world.commandCount.
        scriptStart = world.scriptStarts[scriptIndex];
        scriptPos = scriptStart;

        if (scriptIndex == world.scriptCount - 1) {
            scriptEnd = world.commandCount;
        } else {
            scriptEnd = world.scriptStarts[scriptIndex + 1];
        }
        runCommand(scriptPos);
    }

    /**
     * Moves to the next command of the running line. At the end it zeroes the range, returns to
     * the map and clears scriptRunning. With no script running it only returns to the map.
     */
    public final void advanceScript() {
        if (!scriptRunning) {
            setState(0);

            System.out.println("end script");
        } else {
            // Commands that finish at once call this method again from inside runCommand. A chain
            // of such commands therefore runs through nested calls until one command waits.
            scriptPos++;
            if (scriptPos >= scriptEnd) {
                scriptEnd = 0;
                scriptStart = 0;
                scriptPos = 0;

                setState(0);

                scriptRunning = false;
            } else {
                runCommand(scriptPos);
            }
        }
    }

    // Each script command is 6 bytes: opcode, unsigned operand, then three parameters.
    private void runCommand(int commandIndex) {
        int opcode = world.commands[commandIndex * 6];

        int operand = world.commands[(commandIndex * 6) + 1];

        // The operand is brought into 0..255 by adding 256 when it is negative; the later
        // parameters get no such adjustment.
        if (operand < 0) {
            operand += 256;
        }
        int paramByte2 = world.commands[(commandIndex * 6) + 2];

        int paramByte3 = world.commands[(commandIndex * 6) + 3];

        int paramByte4 = world.commands[(commandIndex * 6) + 4];
        switch (opcode) {
            case 0: {
                // Timed move. Operand 1 also turns the figure to direction paramByte2, and state
                // 21 then runs 2*paramByte3 timed updates.
                actionFlag = operand;
                actionCode = paramByte2;

                actionTimer = paramByte3 * 2;

                if (operand == 1) {
                    world.direction = paramByte2;
                }
                setState(21);
                return;
            }
            case 1: {
                loadChapter(operand);
                return;
            }
            case 2: {
                startBattle(operand);
                return;
            }
            case 3: {
                // Level change: loading progress is reset, the loading state is entered and the
                // level is recorded. State 22's paint then loads the map and continues the script.
                host.mapView.frameIndex = 0;
                setState(22);
                IsoMap.currentLevel = operand;
                return;
            }
            case 4: {
                // Shows the current level's place name, three characters per level taken from
                // placeNames.
                showMessage(host.mapView.placeNames.substring(IsoMap.currentLevel * 3, (IsoMap.currentLevel * 3) + 3));

                return;
            }
            case 5: {
                // Only operand 0 does anything here, starting the map music. The script then moves
                // on either way.
                switch (operand) {
                    case 0:
                        host.mapMusic.play();
                        break;
                }
                advanceScript();
                return;
            }
            case 6: {
                // Positions are stored halved in the script, so a parameter of 6 places the hero
                // at 12.
                world.setPosition(operand, paramByte2 * 2, paramByte3 * 2);

                advanceScript();
                return;
            }
            case 7: {
                centerCamera();
                advanceScript();
                return;
            }
            case 8: {
                centerCameraAt(operand, paramByte2);
                advanceScript();
                return;
            }
            case 9: {
                // Waits through state 23. The count rises by two per update there, so operand 20
                // lasts about ten updates.
                waitFrames = operand;
                setState(23);
                return;
            }
            case 10: {
                world.facing = operand;

                advanceScript();
                return;
            }
            case 11: {
                // Sets pose 4, which paintActor draws as image 9 whole, for ten counts of state
                // 23.
                world.tick = 4;
                waitFrames = 10;
                setState(23);
                return;
            }
            case 12: {
                startScript(operand);
                return;
            }
            case 13: {
                // when the condition fails the following command is skipped
                if (compareOp(readOperand(operand), paramByte2, paramByte3)) {
                    conditionMet = true;
                } else {
                    scriptPos++;
                }
                advanceScript();
                return;
            }
            case 14: {
                // Reached after an opcode 13 whose test held: the command after this one is
                // skipped as the else part.
                if (conditionMet) {
                    conditionMet = false;
                    scriptPos++;
                }

                advanceScript();
                return;
            }
            case 15: {
                world.markRegionDone(operand, paramByte2, paramByte3);
                advanceScript();
                return;
            }
            case 16: {
                startCustomBattle(operand, paramByte2, paramByte3, paramByte4);
                return;
            }
            case 17: {
                // Places the script figure at twice the given coordinates with direction
                // paramByte3, restarting its frame at 0.
                world.figureShown = true;

                world.figureX = operand * 2;
                world.figureY = paramByte2 * 2;

                world.direction = paramByte3;
                world.frame = 0;

                advanceScript();
                return;
            }
            case 18: {
                world.figureShown = false;

                advanceScript();
                return;
            }
            case 19: {
                showMessage(readChapterText(operand));
                return;
            }
            case 20: {
                world.resetRegion(operand, paramByte2, paramByte3);
                advanceScript();
                return;
            }
            case 21: {
                world.skillCount++;

                // Learns the next skill. The name is the four-character slot skillCount-1 of
                // skillNames, so skillCount must stay at most 4.
                showMessage("悟得" + skillNames.substring((world.skillCount - 1) * 4, world.skillCount * 4));
                return;
            }
            case 22: {
                // The next command runs first, and only then is host.nextState set to 18.
                advanceScript();

                host.nextState = 18;
                return;
            }
            case 23: {
                // Restores the hero's HP and MP to their maxima.
                world.hp = world.maxHp;

                world.mp = world.maxMp;
                advanceScript();
                return;
            }
            case 24: {
                adjustStat(operand, paramByte2);
                advanceScript();
                return;
            }
            case 25: {
                // Same as opcode 24 with the amount negated, so a parameter of 3 lowers the stat
                // by 3.
                adjustStat(operand, -paramByte2);
                advanceScript();
                return;
            }
            case 26: {
                // Targets the tile in front of the hero: the hero position halved, then moved by
                // facing (3 lowers y, 1 raises x, 0 lowers x, 2 raises y). A hero at 10, 14 with
                // facing 1 marks tile 6, 7 on the current level.
                int tileX = world.tileX >> 1;
                int tileY = world.tileY >> 1;

                switch (world.facing) {
                    case 3:
                        tileY--;
                        break;
                    case 1:
                        tileX++;
                        break;
                    case 0:
                        tileX--;
                        break;
                    case 2:
                        tileY++;
                        break;
                }
                world.markRegionDone(IsoMap.currentLevel, tileX, tileY);
                advanceScript();
                return;
            }
        }
    }

    /**
     * Selector 0 or 1 reads that equipment slot, 2 reads killRank, 3 spirit, 4 strength and 5
     * agility. Any other selector reads as 0.
     */
    private int readOperand(int operandSelector) {
        int operandValue = 0;

        switch (operandSelector) {
            case 5: {
                operandValue = world.agility;
                break;
            }
            case 4: {
                operandValue = world.strength;
                break;
            }
            case 0:
            case 1: {
                operandValue = world.equipSlots[operandSelector];

                break;
            }
            case 3: {
                operandValue = world.spirit;
                break;
            }
            case 2: {
                operandValue = world.killRank();
                break;
            }
        }
        return operandValue;
    }

    /**
     * Only selectors 3, 4 and 5 change a stat; any other selector changes nothing.
     */
    private void adjustStat(int statSelector, int delta) {
        switch (statSelector) {
            case 4: {
                world.strength += delta;
                break;
            }
            case 5: {
                world.agility += delta;
                break;
            }
            case 3: {
                world.spirit += delta;
                break;
            }
        }
    }

    /**
     * Comparison 0 tests greater than, 1 equal and 2 less than. Any other comparison code counts
     * as true.
     */
    private static boolean compareOp(int leftValue, int comparison, int rightValue) {
        switch (comparison) {
            case 0: {
                if (leftValue > rightValue) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (leftValue == rightValue) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (leftValue < rightValue) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    public final void showMessage(String text) {
        // setState(24) zeroes frameCount, which paint uses to keep the box up for four updates.
        message = text;

        setState(24);
    }

    /**
     * Splits the message into full rows of seven characters plus a shorter last row. Under seven
     * characters the box is 23 pixels per character wide and 57 high; otherwise it is 133 wide and
     * (full rows + 3) * 19 high. For 16 characters: 2 full rows, 2 left over, height 95, centred
     * in the view.
     */
    private void drawMessageBox(Graphics g) {
        int charCount;
        int remainder = (charCount = message.length()) % 7;

        int fullLines;
        int boxWidth;
        int boxHeight;

        if ((fullLines = (charCount - remainder) / 7) == 0) {
            boxWidth = remainder * 23;

            boxHeight = 57;
        } else {
            boxWidth = 133;

            boxHeight = (fullLines + 3) * 19;
        }
        GameController.drawFrame(g, (176 - boxWidth) >> 1, (204 - boxHeight) >> 1, boxWidth, boxHeight);

        g.setColor(0);
        for (int i = 0; i < fullLines; i++) {
            g.drawSubstring(message, i * 7, 7, (176 >> 1), ((204 - boxHeight) >> 1) + ((i + 1) * 19), 17);
        }
        if (remainder != 0) {
            g.drawSubstring(message, fullLines * 7, remainder, (176 >> 1), ((204 - boxHeight) >> 1) + ((fullLines + 1) * 19), 17);
        }
    }
}
