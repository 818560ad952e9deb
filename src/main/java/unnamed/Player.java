/*
 * Runs one level object whose action byte picks its kind: actions 0 to 3 are the flag and scoring
 * kinds that the capture code checks, and higher actions are pickups that heal a unit, restore its
 * stamina or speed it up. A pickup waits hidden in phase 0, rolls a new action, is placed at the
 * target point in phase 1 while animation 8 plays, and then goes live in phase 2; being taken or
 * timing out plays animation 9, whose end returns it to phase 0. setTargetX and setTargetY must be
 * called before phase 1 is entered, since that phase copies the target into the sprite. In
 * multiplayer, spawns, expiry and pickups are sent to the other device through NetworkSender.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player {

    public BonusSprite sprite = null;
    /**
     * 0 hides the object (draw skips it and a pickup counts toward its next spawn), 1 places it at
     * the target point, and 2 makes it live for the pickup checks.
     */
    public byte phase;
    /**
     * Values 0 to 3 are the flag and scoring kinds; values above 3 are pickups rolled with
     * GameLogic.random(4, 8).
     */
    public byte action;
    private int targetX;
    private int targetY;
    /**
     * Vertical speed in pixels per update; a negative value moves the item up.
     */
    private short speedY;
    /**
     * One counter serves two waits: updates spent hidden before a spawn roll, then updates spent
     * live before expiry.
     */
    private short tickCount;
    /**
     * Copied from pendingAction by applyPendingAction and used as the heal amount of action 7.
     */
    public byte lastAction = 1;
    public byte pendingAction = 1;
    public boolean visible = false;

    public Player(ImageLoader bonusImage) {
        sprite = new BonusSprite(bonusImage);
    }

    /**
     * Makes the object live at once with its action's resting animation, without spawn animation 8
     * and without moving it to the target point; action 7 takes its animation from pendingAction.
     */
    public final void act() {
        setPhase((byte) 2);
        switch (action) {
            case 0:
                sprite.setAnimation(10);
                return;
            case 1:
                sprite.setAnimation(11);
                return;
            case 2:
                sprite.setAnimation(12);
                return;
            case 3:
                sprite.setAnimation(13);
                return;
            case 4:
                sprite.setAnimation(2);
                return;
            case 5:
                sprite.setAnimation(4);
                return;
            case 6:
                sprite.setAnimation(6);
                return;
            case 7:
                applyPendingAction();
                return;
            default:
                sprite.setAnimation(10);
                return;
        }
    }

    /**
     * A 25 by 13 box centred on sprite.x with its bottom edge at sprite.y: for a sprite at (100,
     * 60) it starts at (88, 47).
     */
    public final Box getHitBox() {
        Box box = new Box();
        box.x = sprite.x - 12;
        box.y = sprite.y - 13;
        box.width = 25;
        box.height = 13;
        return box;
    }

    public final void setTargetX(int x) {
        // Stored as a short, so values outside -32768 to 32767 wrap; 40000 becomes -25536.
        targetX = (short) x;
    }

    public final void setTargetY(int y) {
        targetY = (short) y;
    }

    /**
     * Phase 0 restarts the tick counter and phase 1 moves the sprite to the stored target; phase 2
     * changes neither, so tickCount carries over from the spawn wait.
     */
    public final void setPhase(byte newPhase) {
        phase = newPhase;
        switch (newPhase) {
            case 0:
                tickCount = 0;
                return;
            case 1:
                sprite.x = targetX;
                sprite.y = targetY;
            default:
        }
    }

    /**
     * index is this object's slot, and it is sent with the spawn, expiry, stamina, hp and
     * item-value messages so the peer updates the same item.
     */
    public final void update(int index) {
        Board level = MainGameCanvas.level;
        updateVisible();
        // Actions 0 to 3 skip the spawn timer and go straight on to the animation and pickup code,
        // as do pickups outside phase 0.
        switch (action) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            default:
                if (phase == 0) {
                    // tickCount also counts how long a pickup has been active in phase 2.
                    // Resetting to phase 0 clears it.
                    ++tickCount;
                    // A hidden pickup waits 50 updates and then rolls a new action. In multiplayer
                    // only the side whose getBtMode() is 0 rolls and sends the result; on the
                    // other side the count just keeps rising.
                    if (tickCount >= 50) {
                        if (GameLogic.multiplayer) {
                            if (MainGameCanvas.getBtMode() == 0) {
                                action = (byte) GameLogic.random(4, 8);
                                if (action == 7) {
                                    // Only action 7 needs a pendingAction, which later selects
                                    // animation 16, 18 or 20 and the heal amount.
                                    pendingAction = (byte) GameLogic.random(1, 3);
                                }
                                sprite.setAnimation(8);
                                setPhase((byte) 1);
                                NetworkSender.sendItemSpawned(index, action, pendingAction);
                            }
                        } else {
                            action = (byte) GameLogic.random(4, 8);
                            sprite.setAnimation(8);
                            if (action == 7) {
                                pendingAction = (byte) GameLogic.random(1, 3);
                            }
                            setPhase((byte) 1);
                        }
                    }
                    return;
                }
        }
        // The two nested switches fall through: move runs only when the animation is not 8 and the
        // action is not 0 or 1, so items stay put during the spawn animation and actions 0 and 1
        // are never moved by gravity here.
        switch (sprite.animation) {
            default:
                switch (action) {
                    default:
                        move();
                    case 0:
                    case 1:
                }
            case 8:
        }
        switch (sprite.animation) {
            default:
                sprite.nextFrame();
                break;
            case 8:
                // When spawn animation 8 ends, the item switches to its own animation and goes
                // live; action 7 gets 16, 18 or 20 from pendingAction.
                if (sprite.isFinished()) {
                    switch (action) {
                        case 4:
                            sprite.setAnimation(2);
                            break;
                        case 5:
                            sprite.setAnimation(4);
                            break;
                        case 6:
                            sprite.setAnimation(6);
                            break;
                        case 7:
                            applyPendingAction();
                            break;
                        case 8:
                            sprite.setAnimation(22);
                            break;
                    }
                    setPhase((byte) 2);
                }
                break;
            case 9:
                // End of the vanish animation: phase 0 hides the item and restarts tickCount, so a
                // pickup waits another 50 hidden updates before its next roll.
                if (sprite.isFinished()) {
                    setPhase((byte) 0);
                }
                break;
            case 14:
                // Animations 14 and 15, which the scoring code starts on the goals, settle into 12
                // and 13 once they finish.
                if (sprite.isFinished()) {
                    sprite.setAnimation(12);
                }
                break;
            case 15:
                if (sprite.isFinished()) {
                    sprite.setAnimation(13);
                }
                break;
        }
        // A taken or expired item plays its vanish animation (9) and is not taken again meanwhile.
        if (phase == 2 && sprite.animation != 9) {
            Unit2[] players = MainGameCanvas.players;
            // Expiry applies only to pickups outside gameMode 2; in gameMode 2 the short-circuit
            // skips ++tickCount, so the counter does not grow. In single player tickCount is
            // already 50 when the item spawns, so it expires after 150 live updates. In
            // multiplayer only the getBtMode() 0 side expires it, sends the expiry and returns
            // before the pickup check.
            if (MainGameCanvas.gameMode != 2 && ++tickCount >= 200 && action > 3) {
                if (GameLogic.multiplayer) {
                    if (MainGameCanvas.getBtMode() == 0) {
                        NetworkSender.sendItemExpired((byte) index);
                        sprite.setAnimation(9);
                        return;
                    }
                } else {
                    sprite.setAnimation(9);
                    return;
                }
            }
            Box hitBox = getHitBox();
            for (int i = 0; i < players.length; ++i) {
                // Only a player whose phase is 0, whose animation is neither 3 nor 7 and whose hit
                // rectangle overlaps this item's box can take it.
                if (players[i].phase != 0 || players[i].sprite.animation == 7 || players[i].sprite.animation == 3 || !GameLogic.intersects(players[i].getHitRect(), hitBox)) {
                    continue;
                }
                switch (action) {
                    case 0:
                        // In multiplayer action 0 can be taken only by the local player on the
                        // getBtMode() 0 side, which then reports the capture; offline only the
                        // local player can take it.
                        if (GameLogic.multiplayer) {
                            if (GameLogic.playerIndex == i && MainGameCanvas.getBtMode() == 0) {
                                setPhase((byte) 0);
                                players[i].setControlled(true);
                                LogScreen.log("red flag is capture");
                                if (GameLogic.multiplayer) {
                                    NetworkSender.sendFlagTaken((byte) 0);
                                }
                            }
                        } else if (i == GameLogic.playerIndex) {
                            setPhase((byte) 0);
                            players[i].setControlled(true);
                            if (MainGameCanvas.missionIndex == 10 && MainGameCanvas.gameMode == 2) {
                                MainGameCanvas.setPendingChoice((byte) 11);
                            } else if (GameLogic.showFlagHint) {
                                MainGameCanvas.showMessage("BAN DA CUOP DC CO! CAN THAN! BAN KO THE BAN VA TRUOT XUONG TU 1 NEN DAT KHI DANG GIU CO. ", -1, (byte) 3);
                                GameLogic.showFlagHint = false;
                                continue;
                            }
                        }
                        break;
                    case 1:
                        if (GameLogic.multiplayer) {
                            if (GameLogic.playerIndex == i && MainGameCanvas.getBtMode() == 1) {
                                setPhase((byte) 0);
                                players[i].setControlled(true);
                                LogScreen.log("blue flag is capture");
                                if (GameLogic.multiplayer) {
                                    NetworkSender.sendFlagTaken((byte) 1);
                                }
                            }
                            continue;
                        }
                        // Offline, action 1 is taken only by a unit other than the local player
                        // whose behavior.mode is 2.
                        if (i != GameLogic.playerIndex && players[i].behavior.mode == 2) {
                            setPhase((byte) 0);
                            players[i].setControlled(true);
                            continue;
                        }
                        break;
                    case 2:
                        if (GameLogic.multiplayer) {
                            // Scoring: a unit with controlled set clears it, the player's flag
                            // object returns to phase 2, playerScore rises by one and the player's
                            // goal plays animation 14. In multiplayer only human units on the
                            // getBtMode() 0 side score here; offline only the local player does.
                            if (MainGameCanvas.getBtMode() == 0 && players[i].isHuman && players[i].controlled) {
                                players[i].setControlled(false);
                                level.getPlayerFlag().setPhase((byte) 2);
                                MainGameCanvas.playerScore++;
                                level.getPlayerGoal().sprite.setAnimation(14);
                                if (GameLogic.multiplayer) {
                                    NetworkSender.sendFlagScored((byte) 0);
                                }
                            }
                        } else if (i == GameLogic.playerIndex && players[i].controlled) {
                            players[i].setControlled(false);
                            level.getPlayerFlag().setPhase((byte) 2);
                            MainGameCanvas.playerScore++;
                            level.getPlayerGoal().sprite.setAnimation(14);
                            if (MainGameCanvas.missionIndex == 11 && MainGameCanvas.gameMode == 2) {
                                MainGameCanvas.setPendingChoice((byte) 12);
                            }
                        }
                        break;
                    case 3:
                        if (GameLogic.multiplayer) {
                            if (MainGameCanvas.getBtMode() == 1 && players[i].isHuman && players[i].controlled) {
                                players[i].setControlled(false);
                                level.getEnemyFlag().setPhase((byte) 2);
                                MainGameCanvas.enemyScore++;
                                MainGameCanvas.showMessage("NO CUOP DC CO ROI KIA!", -1, (byte) 1);
                                level.getEnemyGoal().sprite.setAnimation(15);
                                if (GameLogic.multiplayer) {
                                    NetworkSender.sendFlagScored((byte) 1);
                                }
                            }
                        } else if (i != GameLogic.playerIndex && players[i].controlled) {
                            players[i].setControlled(false);
                            level.getEnemyFlag().setPhase((byte) 2);
                            MainGameCanvas.enemyScore++;
                            MainGameCanvas.showMessage("NO CUOP DC CO ROI KIA!", -1, (byte) 1);
                            level.getEnemyGoal().sprite.setAnimation(15);
                        }
                        break;
                    case 4:
                        sprite.setAnimation(9);
                        // Restores 120 stamina and switches off every steering slot of that unit.
                        players[i].restoreStamina(120);
                        for (int j = 0; j < players[i].steering.slots.length; ++j) {
                            players[i].steering.slots[j].active = false;
                        }
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendStamina(players[i].stamina, (byte) index);
                        }
                        if (MainGameCanvas.missionIndex == 4 && MainGameCanvas.gameMode == 2) {
                            MainGameCanvas.setPendingChoice((byte) 5);
                            break;
                        }
                        break;
                    case 5:
                        sprite.setAnimation(9);
                        // Heals a tenth of maxHp by integer division: maxHp 250 heals 25, and
                        // maxHp below 10 heals 0.
                        players[i].heal(players[i].maxHp / 10);
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendHpValue(players[i].hp, (byte) index);
                        }
                        break;
                    case 6:
                        sprite.setAnimation(9);
                        players[i].heal(players[i].maxHp);
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendHpValue(players[i].hp, (byte) index);
                        }
                        break;
                    case 7:
                        if (GameLogic.multiplayer) {
                            // In multiplayer only hidden units take action 7, healing lastAction
                            // points.
                            if (players[i].hidden) {
                                sprite.setAnimation(9);
                                players[i].heal(lastAction);
                                NetworkSender.sendItemValue(lastAction, (byte) index);
                            }
                        } else if (!(players[i].isHuman && (!players[i].isHuman || !players[i].hidden)
                                || !players[i].isHuman && GameLogic.random(0, 2) == 1)) {
                            sprite.setAnimation(9);
                            players[i].heal(lastAction);
                            if (MainGameCanvas.missionIndex == 9 && MainGameCanvas.gameMode == 2) {
                                MainGameCanvas.setPendingChoice((byte) 10);
                            }
                        }
                        break;
                    case 8:
                        sprite.setAnimation(9);
                        // Sets speed to baseSpeed + 4 and shieldTimer to 200; the network message
                        // carries no index or values.
                        players[i].currentSpeed = (short) (players[i].baseSpeed + 4);
                        players[i].shieldTimer = 200;
                        if (GameLogic.showSpeedHint && players[i].isHuman) {
                            MainGameCanvas.showMessage("BAN NHAT DUOC GIAY SIEU TOC! BAN CO THE DI CHUYEN NHANH HON.", -1, (byte) 3);
                            GameLogic.showSpeedHint = false;
                        }
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendSpeedBoost();
                        }
                        break;
                }
            }
        }
    }

    public final void draw() {
        // Phase 0 is not drawn; phases 1 and 2 draw relative to the level camera.
        if (phase == 0) {
            return;
        }
        Graphics g = MainGameCanvas.graphics;
        Board level = MainGameCanvas.level;
        sprite.draw(g, level.cameraX, level.cameraY);
    }

    public final void move() {
        // Negative speedY means rising. Each unit moves 1 px, and the move stops
        // early when blocked.
        int absSpeed = Math.abs(speedY);
        for (int i = 0; i < absSpeed; ++i) {
            if (speedY < 0) {
                if (MainGameCanvas.level.canMoveUp(sprite.x, sprite.y, 25, 13)) {
                    sprite.moveY(-1);
                    continue;
                }
                speedY = 0;
                continue;
            }
            if (speedY >= 0) {
                // Results -1 and 0 let the item drop a pixel; any other value stops the fall.
                switch (MainGameCanvas.level.getGroundBelow(this)) {
                    case -1:
                    case 0:
                        sprite.moveY(1);
                        break;
                    default:
                        speedY = 0;
                }
            }
        }
        short ground = MainGameCanvas.level.getGroundBelow(this);
        // While still rising, keep slowing down regardless of what is below
        if (speedY < 0) {
            ground = -1;
        }
        // Gravity then adds 4 per update while rising or unsupported. Starting from speedY -10 the
        // item rises 10, 6 and 2 px over three updates, after which speedY is 2 and it falls 2, 6,
        // 10 px and so on until something stops it.
        switch (ground) {
            case -1:
            case 0:
                speedY = (short) (speedY + 4);
                return;
            default:
                if (speedY < 0) {
                    return;
                }
                speedY = 0;
                return;
        }
    }

    /**
     * pendingAction 1, 2 or 3 picks animation 16, 18 or 20, and any other value keeps the current
     * animation. lastAction is copied either way, so with pendingAction 2 the item shows animation
     * 18 and later heals 2.
     */
    public final void applyPendingAction() {
        switch (pendingAction) {
            case 1:
                sprite.setAnimation(16);
                break;
            case 2:
                sprite.setAnimation(18);
                break;
            case 3:
                sprite.setAnimation(20);
                break;
        }
        lastAction = pendingAction;
    }

    public final void updateVisible() {
        Board level = MainGameCanvas.level;
        Box viewRect = level.getViewRect();
        // visible is true when the collision box overlaps the view rect.
        visible = GameLogic.intersects(this.getCollisionBox(), viewRect);
    }

    /**
     * getWidth and getHeight give 25 by 13, so this box equals getHitBox's box, since 25 / 2 is
     * 12.
     */
    public final Box getCollisionBox() {
        Box box = new Box();
        box.width = getWidth();
        box.height = getHeight();
        box.x = (sprite.x - box.width / 2);
        box.y = (sprite.y - box.height);
        return box;
    }

    /** Where the item stands: its anchor point in the level. */
    public final Box getPosition() {
        Box box = new Box();
        box.x = sprite.x;
        box.y = sprite.y;
        return box;
    }

    public final int getWidth() {
        return 25;
    }

    public final int getHeight() {
        return 13;
    }

    /**
     * After this the sprite is null, so update, draw and the box methods must not be called again.
     */
    public final void release() {
        sprite = null;
    }
}
