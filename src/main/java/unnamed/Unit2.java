/*
 * Runs one fighter unit on a tile board: physics, aiming, damage, death and respawn, plus its
 * on-screen drawing and HUD panel. Each game tick, updatePhase dispatches by phase. Phase 0 runs
 * tick, which consumes the one-tick command bits in stateFlags to jump, walk, climb and aim. Phase
 * 1 plays the death hop and a respawn effect, and phase 2 plays the arrival effect before
 * returning to phase 0. Vertical motion goes pixel by pixel through moveWithVelocity, which
 * depends on isOnGround for slope and rider contact, while damage arrives through takeDamage or
 * performAction and render and drawHud read the resulting state each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 {
    /**
     * Body sprite. Its x is treated as the horizontal center and its y as the bottom edge, as
     * getBodyRect shows.
     */
    public BonusSprite sprite = null;
    /**
     * Aim pointer owned by this unit; created in the constructor and released in release. Its
     * angle and snappedAngle drive the aim poses, and its mode, staminaCost, freeSlots and
     * damageBonus feed stamina use and combat.
     */
    public Steering steering;
    /**
     * One-tick command bits, cleared near the end of tick: 1 runs the aim branch, 2 walks left, 4
     * walks right, 8 lets the jump countdown run, 16 requests climbing, 32 allows jump boost, 64
     * triggers the death hop. addFlag(0) clears them all.
     */
    public int stateFlags = 0;

    /**
     * Pending walk direction: in tick, 1 sets bit 2 (left) and 0 sets bit 4 (right); every landing
     * resets it to -1.
     */
    public byte moveDir = -1;
    /**
     * Size of the collision box used by getBodyRect and passed to the Board collision probes.
     */
    public byte bodyWidth = 16;
    public byte bodyHeight = 16;
    /**
     * Tile cell of the feet, refreshed at the end of each tick.
     */
    public short tileX;
    public short tileY;
    public byte team;
    /**
     * 1-based unit type from the constructor; it picks the stats row and the HUD portrait (index -
     * 1).
     */
    public byte index = 0;
    public boolean visible = false;
    /**
     * When set, takeDamage and performAction ignore every hit and update charges no stamina.
     */
    public boolean invulnerable = false;
    /**
     * Jump countdown: set to 2 on landing and decremented by tick while bit 8 is set; reaching 1
     * launches the first jump and reaching 0 the second.
     */
    private byte jumpTimer;
    /**
     * Ticks of extra upward push left in the current jump; set to 4 on landing.
     */
    private byte jumpBoostTimer = 0;
    /**
     * Vertical speed in pixels per tick, positive downward; moveWithVelocity steps it one pixel at
     * a time and adds 4 on each airborne tick.
     */
    public short velocityY = 0;

    /**
     * Set by tick when bit 16 meets a climbable cell; while set, ground contact does not stop a
     * fall.
     */
    private boolean climbing = false;
    public boolean isHuman = false;
    public byte lives;
    public short hp;
    public short maxHp;
    /**
     * Aim stamina in the range 0..120; restoreStamina caps it, and drawHud shows it as the
     * seven-cell bar.
     */
    public short stamina;
    /**
     * Damage of a type -1 hit in performAction, before damageReduction is taken off.
     */
    public short attackRange = 6;
    public short walkSpeed = 2;
    /**
     * Subtracted from every hit in performAction.
     */
    private short damageReduction = 2;
    public short baseSpeed = 0;
    /**
     * Horizontal step per walk call. tick resets it to baseSpeed once shieldTimer runs out. A
     * value of baseSpeed + 4 enables the trail effect and the wider map-edge margin.
     */
    public short currentSpeed = 0;
    /**
     * Added to a negative velocityY during jump boost, so -3 makes the rise stronger.
     */
    public byte gravity = -3;
    public boolean flashing = false;
    public boolean stunned = false;
    /**
     * Changed through setControlled; while true the unit cannot aim (isControlled) and canAct
     * returns false.
     */
    public boolean controlled;
    /**
     * Set by checkProximityTarget when an AI unit and the player come close; updateAimPose clears
     * it on the ground and forces animation 24.
     */
    private boolean engaged;
    /**
     * Whether the body box overlaps the board's view rectangle; set in updateInRange.
     */
    public boolean inRange;
    /**
     * True while update is advancing the steering and false once it halts; animation 24 loops
     * while this is set.
     */
    public boolean moving;
    /**
     * Ticks left in the current hit reaction. While non-zero, further hits are ignored and
     * isStunned is true; once it reaches zero, tick resets actionState to -1.
     */
    private byte hitCooldown = 0;
    /**
     * Ticks left of recovery. While positive, isInvincible is true and render draws the recovery
     * overlay, counting this down once per drawn frame.
     */
    public byte recoverTimer = 0;
    /**
     * Type 2 hits landed in the current combo; comboTimer counts ticks since the last one, and
     * after 30 ticks tick clears the count.
     */
    private byte comboCount = 0;
    private short comboTimer = 0;
    /**
     * Wait before respawning in phase 1; single-player AI units count it up to 50.
     */
    private int respawnTimer = 0;
    /**
     * Absorbs hits while shieldTimer is positive: each takeDamage costs 5 shield instead of hp.
     */
    public short shield = 100;
    public int shieldTimer = 30;
    /**
     * Static, so the trail delay counter is shared by all units.
     */
    public static int walkFrames = 0;
    /**
     * Static landing counter, incremented by moveWithVelocity when a jump or fall animation ends
     * on the ground.
     */
    public static int jumpCount = 0;
    /**
     * Static count of checkGrab calls; human units skip grabbing until it reaches 3.
     */
    public static int checkCount = 0;
    /**
     * Cycles through 0..97; update acts only when it is 1 mod 3, so the steering advances every
     * third call.
     */
    private byte tickCounter = 0;
    /**
     * Hit reaction shown by drawAction: -1 none, 0 flinch, 1 knockback, 2 knocked down, 3 after a
     * five-hit combo.
     */
    public byte actionState;
    /**
     * True while standing on another unit; grabIndex is that unit's slot in the board's unit
     * array, or -1 when none.
     */
    public boolean grabbing = false;
    public byte grabIndex = -1;
    /**
     * True while render shows the phase 1/2 effect sprite in place of the body.
     */
    public boolean throwing = false;
    /**
     * Set when lives run out after a death; it also stops setControlled from playing animation 23.
     */
    public boolean dead = false;
    /**
     * Static effect sheet shared by every unit's effectSprite; loadSprites replaces it and release
     * drops it.
     */
    public static ImageLoader effectSheet = null;
    public BonusSprite effectSprite = null;
    /**
     * 0 alive, 1 dying and waiting to respawn, 2 playing the arrival effect; set through setPhase.
     */
    public byte phase;
    public boolean hidden = false;
    /**
     * Feet y at the simulated apex in measureJump.
     */
    public int jumpPeakY = 0;
    /**
     * Grows by currentSpeed on each step where velocityY is positive.
     */
    public int trajectoryX = -1;
    /**
     * Cycles through 0..6 in updateAnimation; each time it wraps, flashing is cleared.
     */
    public int blinkTimer = 0;
    /**
     * Results of measureJump; 0 means not yet measured.
     */
    public int cachedJumpHeight = 0;
    public int cachedDoubleJumpHeight = 0;
    /**
     * velocityY as of the previous recordJump call, used to detect the apex.
     */
    private int lastVelocityY = 0;
    /**
     * AI driver for non-human units; tick updates it each tick, and it is switched to mode 2 when
     * capture passes to its team.
     */
    public AiBehavior behavior;

    /**
     * Draws the unit for the current frame. In phases 1 and 2 it shows the effect sprite while
     * throwing. In phase 0 it shows the body or a hit effect, the aim pointer, the boost trail and
     * the control marker, then plays the recovery overlay, which also counts recoverTimer down
     * once per drawn frame.
     */
    public final void render() {
        Graphics g = MainGameCanvas.graphics;
        Board level = MainGameCanvas.level;
        switch (phase) {
            case 1:
            case 2:
                if (throwing) {
                    effectSprite.flipped = sprite.flipped;
                    effectSprite.x = sprite.x;
                    effectSprite.y = sprite.y;
                    effectSprite.draw(g, level.cameraX, level.cameraY);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so shifting x left by half the
                    // icon width centers the respawn icon over the effect, 3 px above its y.
                    if (phase == 2) {
                        DrawUtils.resetClip();
                        g.drawImage(Assets.respawnIcon, effectSprite.x - Assets.respawnIcon.getWidth() / 2 - level.cameraX, effectSprite.y - level.cameraY - 3, 20);
                        return;
                    }
                } else {
                    sprite.draw(g, level.cameraX, level.cameraY);
                }
                break;

            case 0:
                if (actionState != -1) {
                    drawAction(g, level);
                } else {
                    sprite.draw(g, level.cameraX, level.cameraY);
                    // Animation 4 is the death hop, during which the aim pointer is hidden.
                    if (sprite.animation != 4) {
                        steering.drawAim();
                    }
                    // The trail needs the boosted speed, more than 15 counted frames and walk
                    // animation 1; it is drawn mirrored and 10 px lower than the body.
                    if (currentSpeed == baseSpeed + 4) {
                        walkFrames++;
                        if (walkFrames > 15 && sprite.animation == 1) {
                            effectSprite.setAnimation(8);
                            effectSprite.flipped = !sprite.flipped;
                            effectSprite.x = sprite.x;
                            effectSprite.y = sprite.y + 10;
                            effectSprite.draw(g, level.cameraX, level.cameraY);
                            effectSprite.nextFrame();
                        }
                    }
                }

                // Two tiles above the feet.
                int labelY = sprite.y - 2 * level.tileHeight;

                // The marker strip holds five equal cells; cell 3 marks a human and cell 2 an AI.
                // For example, a 100 px strip has 20 px cells, and the human cell starts at x 60.
                // In multiplayer with getBtMode() non-zero the two cells are swapped.
                if (controlled) {
                    if (GameLogic.multiplayer) {
                        if (MainGameCanvas.getBtMode() == 0) {
                            int clipX = ((isHuman ? 3 : 2) * Assets.markerIcons.getWidth() / 5);
                            DrawUtils.drawRegion(g, Assets.markerIcons, clipX, 0, Assets.markerIcons.getWidth() / 5, Assets.markerIcons.getHeight(), 0, sprite.x - level.cameraX - 5, labelY - level.cameraY, 20);
                        } else {
                            int clipX = ((isHuman ? 2 : 3) * Assets.markerIcons.getWidth() / 5);
                            DrawUtils.drawRegion(g, Assets.markerIcons, clipX, 0, Assets.markerIcons.getWidth() / 5, Assets.markerIcons.getHeight(), 0, sprite.x - level.cameraX - 5, labelY - level.cameraY, 20);
                        }
                    } else {
                        int clipX = ((isHuman ? 3 : 2) * Assets.markerIcons.getWidth() / 5);
                        DrawUtils.drawRegion(g, Assets.markerIcons, clipX, 0, Assets.markerIcons.getWidth() / 5, Assets.markerIcons.getHeight(), 0, sprite.x - level.cameraX - 5, labelY - level.cameraY, 20);
                    }
                }
                // Because this runs per drawn frame, recovery length is counted in frames rendered
                // in phase 0.
                if (recoverTimer > 0) {
                    updateAnimation(g, level);
                    recoverTimer--;
                }
                break;
        }
    }

    /**
     * Draws the recovery overlay over the body. Once recoverTimer is 2 or less it clears
     * actionState. It then picks the overlay: looping animation 6 while flashing with more than 5
     * ticks left, animation 7 when stunned or near the end, otherwise frame 3 of animation 0.
     */
    public final void updateAnimation(Graphics g, Board level) {
        if (recoverTimer <= 2) {
            actionState = -1;
        }
        if (blinkTimer > 5) {
            if (flashing) {
                flashing = false;
            }
            blinkTimer = 0;
        } else {
            blinkTimer++;
        }

        // A stun ends when animation 7 reaches its last frame; that also zeroes recoverTimer,
        // ending invincibility early.
        if (flashing && recoverTimer > 5) {
            effectSprite.setAnimation(6);
        } else if (stunned) {
            effectSprite.setAnimation(7);
            if (effectSprite.isAtLastFrame()) {
                stunned = false;
                recoverTimer = 0;
            }
        } else if (recoverTimer <= 5) {
            effectSprite.setAnimation(7);
        } else {
            effectSprite.setAnimation(0);
            effectSprite.frame = 3;
        }

        // Animation 7 does not follow the body, so it stays where it was last placed.
        if (effectSprite.animation != 7) {
            effectSprite.flipped = sprite.flipped;
            effectSprite.x = sprite.x;
            effectSprite.y = sprite.y;
        }

        effectSprite.draw(g, level.cameraX, level.cameraY);

        // Animation 6 keeps looping; every other overlay stops on its last frame.
        switch (effectSprite.animation) {
            case 6:
                effectSprite.nextFrame();
                break;
            default:
                if (!effectSprite.isAtLastFrame()) {
                    effectSprite.nextFrame();
                }
                break;
        }
    }

    /**
     * Draws the body during a hit reaction. In state 0 the hit effect 3 replaces the body once
     * hitCooldown drops below 2, and state 2 shows effect 2 instead of the body. Any other state,
     * including 3, draws nothing here.
     */
    public final void drawAction(Graphics g, Board level) {
        switch (actionState) {
            case 0:
                if (hitCooldown < 2) {
                    effectSprite.setAnimation(3);
                    effectSprite.flipped = sprite.flipped;
                    effectSprite.x = sprite.x;
                    effectSprite.y = sprite.y;
                    effectSprite.draw(g, level.cameraX, level.cameraY);
                    return;
                }
                sprite.draw(g, level.cameraX, level.cameraY);
                if (sprite.animation != 4) {
                    steering.drawAim();
                }
                break;

            case 1:
                sprite.draw(g, level.cameraX, level.cameraY);
                break;

            case 2:
                effectSprite.setAnimation(2);
                effectSprite.flipped = sprite.flipped;
                effectSprite.x = sprite.x;
                effectSprite.y = sprite.y;
                effectSprite.draw(g, level.cameraX, level.cameraY);
                effectSprite.nextFrame();
                return;
        }
    }

    /**
     * Draws one HUD panel for this unit. The local unit's panel sits at (4, 4). Each other unit
     * takes the next slot from the shared GameLogic.hudSlot counter: 0 top right, 1 left at y 255,
     * 2 right at y 255. A slot of 3 or more leaves the panel at (0, 0).
     */
    public final void drawHud() {
        Graphics g = MainGameCanvas.graphics;
        BitmapFont font = MainGameCanvas.blueFont;

        DrawUtils.resetClip();

        // In single player the human is local; in multiplayer it is the host's team in mode 0 or
        // the client's team in mode 1.
        boolean isSelf;
        if (GameLogic.multiplayer) {
            if ((MainGameCanvas.getBtMode() == 0 && team == GameLogic.hostTeam) || (MainGameCanvas.getBtMode() == 1 && team == GameLogic.clientTeam)) {
                isSelf = true;
            } else {
                isSelf = false;
            }
        } else {
            isSelf = isHuman;
        }

        int bx = 0, by = 0;
        if (isSelf) {
            bx = 4;
            by = 4;
        } else {
            switch (GameLogic.hudSlot) {
                case 0:
                    bx = 236 - Assets.hudFrames[0].getWidth();
                    by = 4;
                    break;
                case 1:
                    bx = 4;
                    by = 255;
                    break;
                case 2:
                    bx = 236 - Assets.hudFrames[0].getWidth();
                    by = 255;
                    break;
            }
            GameLogic.hudSlot++;
        }

        g.drawImage(Assets.hudFrames[0], bx, by, 20);

        // The HP bar is four 1 px lines in three shades, of length hpBarWidth * hp / maxHp; with
        // width 60, hp 45 and maxHp 90 it is 30 px long.
        DrawUtils.drawLine(bx + GameLogic.hpBarX, by + GameLogic.hpBarY + 0, bx + GameLogic.hpBarX + GameLogic.hpBarWidth * hp / maxHp, by + GameLogic.hpBarY + 0, 0x205DE1);
        DrawUtils.drawLine(bx + GameLogic.hpBarX, by + GameLogic.hpBarY + 1, bx + GameLogic.hpBarX + GameLogic.hpBarWidth * hp / maxHp, by + GameLogic.hpBarY + 1, 0x61B2FF);
        DrawUtils.drawLine(bx + GameLogic.hpBarX, by + GameLogic.hpBarY + 2, bx + GameLogic.hpBarX + GameLogic.hpBarWidth * hp / maxHp, by + GameLogic.hpBarY + 2, 0x0C41B5);
        DrawUtils.drawLine(bx + GameLogic.hpBarX, by + GameLogic.hpBarY + 3, bx + GameLogic.hpBarX + GameLogic.hpBarWidth * hp / maxHp, by + GameLogic.hpBarY + 3, 0x205DE1);

        // The stamina bar is seven copies of the cell image clipped to ssW * 7 * stamina / 120;
        // stamina 60 with 8 px cells shows 28 px. The clip height of 500 leaves the vertical
        // extent open.
        int ssW = Assets.hudFrames[1].getWidth();
        g.setClip(bx + GameLogic.staminaBarX, by + GameLogic.staminaBarY, ssW * 7 * stamina / 120, 500);
        for (int i = 0; i < 7; i++) {
            g.drawImage(Assets.hudFrames[1], bx + GameLogic.staminaBarX + i * ssW, by + GameLogic.staminaBarY, 20);
        }

        DrawUtils.resetClip();
        // Below the frame: marker cell 3 for the local unit or cell 2 otherwise, then the score,
        // then, at 3/7 of the strip width, cell 0 or 1 with the lives count.
        DrawUtils.drawRegion(g, Assets.markerIcons, (2 + (isSelf ? 1 : 0)) * Assets.markerIcons.getWidth() / 5, 0, Assets.markerIcons.getWidth() / 5, Assets.markerIcons.getHeight(), 0, bx, by + 1 + Assets.hudFrames[0].getHeight(), 20);
        MainGameCanvas.graphics.setFont(MainGameCanvas.defaultFont);
        g.setColor(0xFF9900);
        if (!isSelf) {
            font.drawString(g, "" + MainGameCanvas.enemyScore, bx + GameLogic.textX, by + GameLogic.textY + 1 + Assets.hudFrames[0].getHeight(), 10, font.spacing, 20);
        } else {
            font.drawString(g, "" + MainGameCanvas.playerScore, bx + GameLogic.textX, by + GameLogic.textY + 1 + Assets.hudFrames[0].getHeight(), 10, font.spacing, 20);
        }

        int levelLabelX = 3 * Assets.markerIcons.getWidth() / 7;
        DrawUtils.drawRegion(g, Assets.markerIcons, (isSelf ? 0 : 1) * Assets.markerIcons.getWidth() / 5, 0, Assets.markerIcons.getWidth() / 5, Assets.markerIcons.getHeight(), 0, bx + levelLabelX, by + 1 + Assets.hudFrames[0].getHeight(), 20);
        // index is 1-based, hence index - 1.
        g.drawImage(Assets.portraits[this.index - 1], bx + 5, by + 5, 20);
        if (!isSelf) {
            font.drawString(g, "" + this.lives, bx + levelLabelX + GameLogic.textX, by + GameLogic.textY + 1 + Assets.hudFrames[0].getHeight(), 10, font.spacing, 20);
        } else {
            font.drawString(g, "" + this.lives, bx + levelLabelX + GameLogic.textX, by + GameLogic.textY + 1 + Assets.hudFrames[0].getHeight(), 10, font.spacing, 20);
        }
    }

    /**
     * Advances aiming; tick calls it while bit 1 is set and stamina remains. It refreshes the aim
     * pose on every call, but steps the steering and charges stamina only on every third call.
     */
    public final void update() {
        updateAimPose();

        tickCounter++;
        tickCounter %= 98;
        // Passing values are 1, 4, ... 97; after 97 the counter wraps to 0 and 1 comes two calls
        // later, so one interval per cycle is shorter.
        if (tickCounter % 3 != 1) {
            return;
        }

        if (stamina <= 0 || sprite.animation == 24) {
            moving = false;
            steering.halt();
        } else {
            moving = true;
            steering.advance();
            // Stamina is charged per step only for a non-zero steering mode, never while
            // invulnerable or in game mode 2. It is clamped at 0, so 3 left with a cost of 5 gives
            // 0.
            if (steering.mode != 0 && !invulnerable && MainGameCanvas.gameMode != 2) {
                stamina -= steering.staminaCost;
                if (stamina < 0) {
                    stamina = 0;
                }
            }
        }

        if (velocityY > 0) {
            trajectoryX += currentSpeed;
        }
    }

    private final boolean isControlled() {
        if (controlled) {
            return true;
        }
        return false;
    }

    /**
     * Aim handling when update cannot run: it keeps the pose current, turns an AI toward the
     * player, and halts the steering when stamina is gone, the unit is controlled or it is in
     * animation 24.
     */
    private final void updateAimFallback() {
        updateAimPose();

        if (!isHuman) {
            if (MainGameCanvas.player.sprite.x > sprite.x) {
                sprite.flipped = false;
            } else {
                sprite.flipped = true;
            }
        }

        if (stamina <= 0 || isControlled() || sprite.animation == 24) {
            moving = false;
            steering.halt();
        }

        if (velocityY > 0) {
            trajectoryX += currentSpeed;
        }
    }

    /**
     * Starts the death hop: animation 4, with an 8 px/tick upward kick applied at once.
     */
    public final void die() {
        sprite.setAnimation(4);
        velocityY = -8;
        moveWithVelocity();
    }

    // Picks the aiming animation from the steering angle (ground or air set).
    public final void updateAimPose() {
        // An angle below 180 faces right (unflipped) and above 180 faces left; exactly 180 keeps
        // the current facing.
        if (sprite.flipped && steering.angle < 180) {
            sprite.flipped = false;
        } else if (!sprite.flipped && steering.angle > 180) {
            sprite.flipped = true;
        }

        // On the ground, a unit that cannot aim, for lack of stamina, because it is controlled,
        // because the steering has no free slots or because it is engaged, drops into animation
        // 24, and the engaged mark is spent. In the air it keeps its pose.
        if (isOnGround()) {
            if (stamina <= 0 || isControlled() || steering.freeSlots() == 0 || engaged) {
                engaged = false;
                sprite.setAnimation(24);
                return;
            }
        } else {
            if (stamina <= 0 || isControlled() || steering.freeSlots() == 0 || engaged) {
                return;
            }
        }

        // Snapped angles come in 30-degree steps; mirror pairs such as 30 and 330 share one pose
        // because the flip already shows the side. Ground poses run from 15 down to 9 and air
        // poses from 22 down to 16 as the angle nears 180; other values leave the animation
        // unchanged.
        if (isOnGround()) {
            switch (steering.snappedAngle) {
                case 0:
                case 360:
                    sprite.setAnimation(15);
                    break;
                case 30:
                case 330:
                    sprite.setAnimation(14);
                    break;
                case 60:
                case 300:
                    sprite.setAnimation(13);
                    break;
                case 90:
                case 270:
                    sprite.setAnimation(12);
                    break;
                case 120:
                case 240:
                    sprite.setAnimation(11);
                    break;
                case 150:
                case 210:
                    sprite.setAnimation(10);
                    break;
                case 180:
                    sprite.setAnimation(9);
                    break;
                default:
                    System.out.println("============================================");
                    break;
            }
        } else {
            switch (steering.snappedAngle) {
                case 0:
                case 360:
                    sprite.setAnimation(22);
                    break;
                case 30:
                case 330:
                    sprite.setAnimation(21);
                    break;
                case 60:
                case 300:
                    sprite.setAnimation(20);
                    break;
                case 90:
                case 270:
                    sprite.setAnimation(19);
                    break;
                case 120:
                case 240:
                    sprite.setAnimation(18);
                    break;
                case 150:
                case 210:
                    sprite.setAnimation(17);
                    break;
                case 180:
                    sprite.setAnimation(16);
                    break;
                default:
                    System.out.println("============================================");
                    break;
            }
        }
    }

    /**
     * Applies a generic hit. It is ignored during hitCooldown or invulnerability, and while
     * shieldTimer runs with shield left it costs 5 shield and no hp. Otherwise hp drops by damage
     * / 10 in integer math, so 25 costs 2 and anything under 10 costs nothing, and a 3-tick flinch
     * starts.
     */
    public final void takeDamage(int damage) {
        if (hitCooldown > 0) {
            return;
        }
        if (invulnerable) {
            return;
        }
        if (shieldTimer > 0 && shield > 0) {
            shield -= 5;
            return;
        }
        hitCooldown = 3;
        hp -= damage / 10;
        actionState = 0;
        // Death means hp below 0, so exactly 0 survives. hp is refilled at once and setPhase(1)
        // starts the death hop; the human message and counter fire only if the unit was not
        // already in phase 1.
        if (hp < 0) {
            hp = maxHp;
            if (phase != 1) {
                if (isHuman) {
                    MainGameCanvas.statGold++;
                    MainGameCanvas.showMessage("BAN DA CHET!", -1, (byte) 1);
                }
            }
            setPhase((byte) 1);
            if (GameLogic.multiplayer && team == GameLogic.hostTeam) {
                NetworkSender.sendDeath();
            }
            if (lives < 0) {
                System.out.println("!!!!!!!!!!!" + (isHuman ? "no life-hero" : "no life-monster") + MainGameCanvas.frameCounter);
            }
        }
        // In multiplayer only the host team's unit reports; hp and lives are sent after every
        // applied hit, including a fatal one.
        if (GameLogic.multiplayer && team == GameLogic.hostTeam) {
            NetworkSender.sendHp(hp, lives);
        }
    }

    /**
     * Applies a hit of the given type. Type -1 is a knockback that can strike during
     * invincibility. Type 1 knocks down for 25 ticks. Type 2 builds a combo that stuns once more
     * than 4 hits land. Damage is reduced by the damageReduction stat.
     */
    public final void performAction(int actionType, short damage) {
        // Gates in order: a running cooldown blocks every hit, recovery blocks all but type -1,
        // and a knocked-down (state 2) or invulnerable unit takes nothing.
        if (hitCooldown > 0) {
            return;
        }
        if (isInvincible() && actionType != -1) {
            return;
        }
        if (actionState == 2) {
            return;
        }
        if (invulnerable) {
            return;
        }
        // Base damage adds the steering's damageBonus and subtracts damageReduction. Type -1
        // replaces it with attackRange - damageReduction, for example 6 - 2 = 4, ignoring the
        // damage argument.
        int finalDamage = damage + steering.damageBonus - damageReduction;
        switch (actionType) {
            case -1:
                // A knockback during recovery also stuns, so updateAnimation ends recovery when
                // the stun animation finishes.
                if (isInvincible()) {
                    recoverTimer = 5;
                    stunned = true;
                }
                hitCooldown = 4;
                actionState = 1;
                finalDamage = attackRange - damageReduction;
                break;
            case 0:
            case 3:
                actionState = 0;
                hitCooldown = 1;
                break;
            case 1:
                actionState = 2;
                hitCooldown = 25;
                break;
            // comboTimer restarts on each type 2 hit, and tick drops the count after 30 quiet
            // ticks. The fifth hit inside that window (count above 4) switches to state 3 with 60
            // ticks of recovery; that hit still does damage.
            case 2:
                if (actionState == 3) {
                    break;
                }
                comboCount++;
                comboTimer = 0;
                if (comboCount > 4) {
                    actionState = 3;
                    hitCooldown = 3;
                    recoverTimer = 60;
                    comboCount = 0;
                } else {
                    actionState = 0;
                    hitCooldown = 1;
                }
                break;
        }
        // A knockback clears all command bits and sets bit 64, so the next tick runs die for the
        // hop.
        switch (actionState) {
            case 1:
                addFlag(0);
                addFlag(64);
                break;
        }
        // The death check works as in takeDamage, but kills of non-human units are also counted.
        hp -= finalDamage;
        if (hp < 0) {
            hp = maxHp;
            if (phase != 1) {
                if (!isHuman) {
                    MainGameCanvas.statKills++;
                    MainGameCanvas.showMessage("GIET DUOC DOI PHUONG ROI!", -1, (byte) 1);
                } else {
                    MainGameCanvas.statGold++;
                    MainGameCanvas.showMessage("BAN DA CHET!", -1, (byte) 1);
                }
            }
            setPhase((byte) 1);
            if (GameLogic.multiplayer && team == GameLogic.hostTeam) {
                NetworkSender.sendDeath();
            }
        }
        if (GameLogic.multiplayer && team == GameLogic.hostTeam) {
            NetworkSender.sendHp(hp, lives);
        }
    }

    /**
     * Loads the effect sheet, reading the raw resource only if Assets has not already cached it,
     * and gives this unit a new effect sprite. effectSheet is static, so each call replaces the
     * sheet field shared by all units.
     */
    public final void loadSprites() {
        effectSheet = null;
        if (Assets.effectData == null) {
            Assets.effectData = Assets.loadResource("res/effect");
        }
        effectSheet = ImageLoader.load("effect", Assets.effectData);
        effectSprite = null;
        effectSprite = new BonusSprite(effectSheet);
    }

    /**
     * Collision box centered on x with its bottom at the feet; with x 100, y 200 and the default
     * 16 by 16 it spans (92, 184) to (108, 200).
     */
    public final Box getBodyRect() {
        Box rect = new Box();
        rect.width = bodyWidth;
        rect.height = bodyHeight;
        rect.x = sprite.x - rect.width / 2;
        rect.y = sprite.y - rect.height;
        return rect;
    }

    /**
     * Box of the current animation frame, built from the sprite's frame offsets; each call
     * allocates a new Box.
     */
    public final Box getHitRect() {
        Box rect = new Box();
        rect.x = sprite.x + sprite.getOffsetX();
        rect.y = sprite.y + sprite.getOffsetY();
        rect.width = sprite.getWidth();
        // Height of the sprite frame, not a y coordinate.
        rect.height = getSpriteHeight();
        return rect;
    }

    public final int getSpriteHeight() {
        return sprite.getHeight();
    }

    /**
     * Gaining control plays animation 23 once unless the unit is dead; tick holds the unit in that
     * animation until it finishes.
     */
    public final void setControlled(boolean c) {
        if (!this.controlled && c && !dead) {
            sprite.setAnimation(23);
        }
        this.controlled = c;
    }

    /**
     * 0 is the clear command, not a bit; any other value is ORed in.
     */
    public final void addFlag(int flag) {
        if (flag == 0) {
            stateFlags = 0;
        } else if ((stateFlags & flag) == 0) {
            stateFlags |= flag;
        }
    }

    public final void updateInRange() {
        Board level = MainGameCanvas.level;
        Box target = level.getViewRect();
        inRange = GameLogic.intersects(getBodyRect(), target);
    }

    /**
     * True while hitCooldown runs, whatever hit type set it.
     */
    public final boolean isStunned() {
        if (hitCooldown != 0) {
            return true;
        }
        return false;
    }

    public final boolean isInvincible() {
        if (recoverTimer > 0) {
            return true;
        }
        return false;
    }

    // Returns an attack command for the AI when the player is close or on one of the two aiming lines, else null.
    public final byte[] seekTarget() {
        // Only single-player AI units on the ground look for the player, and not while the player
        // is knocked down, in a hit cooldown or out of view.
        if (isHuman) {
            return null;
        }
        if (GameLogic.multiplayer) {
            return null;
        }
        if (!isOnGround()) {
            return null;
        }
        Unit2 player = MainGameCanvas.player;
        if (player.actionState == 2) {
            return null;
        }
        if (player.hitCooldown > 0) {
            return null;
        }
        Board level = MainGameCanvas.level;
        Box hitRect = new Box();
        byte[] result = new byte[2];
        if (!player.inRange) {
            return null;
        }
        getHitRect();

        Box playerHitRect = player.getHitRect();
        // px, py is the steering pointer's tip; tx, ty is the center of the player's frame box.
        int px = this.steering.pointer.x + this.steering.pointer.tipOffsetX();
        int py = this.steering.pointer.y + this.steering.pointer.tipOffsetY();
        int tx = playerHitRect.x + playerHitRect.width / 2;
        int ty = playerHitRect.y + playerHitRect.height / 2;
        hitRect.x = player.sprite.x + player.sprite.getOffsetX();
        hitRect.y = player.sprite.y + player.sprite.getOffsetY();
        hitRect.width = player.sprite.getWidth();
        hitRect.height = player.sprite.getHeight();

        // Close range means the tip is within 24 px on both axes; a tip at (100, 50) and a center
        // at (120, 70) qualify. The unit then turns toward the target.
        if (Math.abs(px - tx) < 24 && Math.abs(py - ty) < 24) {
            if (player.inRange) {
                result[0] = 0;
                result[1] = GameLogic.hostTeam;
            } else {
                result[0] = 1;
                result[1] = 0;
            }
            if (tx > px) {
                this.sprite.flipped = false;
            } else {
                this.sprite.flipped = true;
            }
            return result;
        }

        // A controlled unit attacks only by body distance, under two tiles horizontally and one
        // tile vertically, and never along the aim line.
        if (controlled) {
            if (Math.abs(player.sprite.x - this.sprite.x) < 2 * level.tileWidth && Math.abs(player.sprite.y - this.sprite.y) < level.tileHeight) {
                result[0] = 0;
                result[1] = GameLogic.hostTeam;
                return result;
            } else {
                return null;
            }
        }
        if (this.steering.freeSlots() <= 0) {
            return null;
        }
        if (player.isInvincible()) {
            return null;
        }
        // Probes the aim line in 16 px steps with a 5 by 5 box, offset by -2 to center it on the
        // line. sin and cos are scaled by 10000, so at step 48 with cos 5000 the probe is 24 px
        // out in x. The march stops at the first solid cell or past the map edges.
        int lineLen = 0;
        int sinVal1 = GameLogic.sin(this.steering.angle);
        int cosVal1 = GameLogic.cos(this.steering.angle);

        while (true) {
            int sx = px + lineLen * cosVal1 / 10000 - 2;
            int sy = py + lineLen * sinVal1 / 10000 - 2;
            if (level.getSolid(sx, sy) != 0) {
                break;
            }
            if (GameLogic.overlaps(sx, sy, 5, 5, hitRect.x, hitRect.y, hitRect.width, hitRect.height)) {
                if (!player.inRange) {
                    result[0] = 1;
                    result[1] = 0;
                } else {
                    result[0] = 0;
                    result[1] = GameLogic.hostTeam;
                }
                return result;
            }
            if (sx < 0 || sx > level.columns * level.tileWidth || sy < 0 || sy > level.rows * level.tileHeight) {
                break;
            }
            lineLen += 16;
        }

        // 180 - (angle - 180) equals 360 - angle, the mirrored aim (300 for 60), which
        // updateAimPose shows as the same pose facing the other way. A hit along it turns the AI
        // around and shifts its angle by 180.
        int mirrorAngle = 180 - (this.steering.angle - 180);
        int sinVal2 = GameLogic.sin(mirrorAngle);
        int cosVal2 = GameLogic.cos(mirrorAngle);
        int lineLen2 = 0;
        while (true) {
            int mx = px + lineLen2 * cosVal2 / 10000;
            int my = py + lineLen2 * sinVal2 / 10000;
            if (level.getSolid(mx, my) != 0) {
                return null;
            }
            if (GameLogic.overlaps(mx, my, 5, 5, hitRect.x, hitRect.y, hitRect.width, hitRect.height)) {
                if (!player.inRange) {
                    result[0] = 1;
                    result[1] = 0;
                } else {
                    result[0] = 0;
                    result[1] = GameLogic.hostTeam;
                }
                if (!isHuman) {
                    if (this.steering.angle < 180) {
                        this.sprite.flipped = true;
                        this.steering.angle = (short) (180 + this.steering.angle);
                    } else {
                        this.sprite.flipped = false;
                        this.steering.angle = (short) (this.steering.angle - 180);
                    }
                }
                return result;
            }
            if (mx < 0 || mx > level.columns * level.tileWidth) {
                return null;
            }
            if (my < 0 || my > level.rows * level.tileHeight) {
                return null;
            }
            lineLen2 += 16;
        }
    }

    /**
     * Tests ground contact and may move the unit while doing so. Standing on another unit counts
     * first, and checkGrab can attach or detach a rider here. On slope tiles the surface height
     * comes from the x offset within the tile, and feet below it are pushed down by tileHeight / 6
     * and reported as airborne.
     */
    public final boolean isOnGround() {
        if (grabbing || checkGrab()) {
            switch (sprite.animation) {
                case 3:
                case 7:
                case 8:
                    sprite.setAnimation(0);
                    break;
            }
            return true;
        }
        Board level = MainGameCanvas.level;
        // With 16 px tiles and an x offset of 8, the type 1 surface is 12 px above the tile bottom
        // and type 4 is 4 px above. So 4 and 1 are the lower and upper halves of a slope rising to
        // the right by 1 px per 2 px, and 8 and 2 mirror it rising to the left.
        switch (level.getSlopeType(this)) {
            case 1:
                if (sprite.y > (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (sprite.x % level.tileWidth + level.tileWidth) / 2) {
                    sprite.y = sprite.y + level.tileHeight / 6;
                    return false;
                }
                return true;
            case 2:
                if (sprite.y > (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth + level.tileWidth) / 2) {
                    sprite.y = sprite.y + level.tileHeight / 6;
                    return false;
                }
                return true;
            case 4:
                if (sprite.y > (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - sprite.x % level.tileWidth / 2) {
                    sprite.y = sprite.y + level.tileHeight / 6;
                    return false;
                }
                // On the lower halves, while a jump is still pending, feet above the line are
                // pulled down onto it, so the unit follows the slope downhill.
                if (jumpTimer != 0 && sprite.y < (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - sprite.x % level.tileWidth / 2) {
                    sprite.y = sprite.y / level.tileHeight * level.tileHeight + level.tileHeight - sprite.x % level.tileWidth / 2;
                }
                return true;
            case 8:
                if (sprite.y > (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth) / 2) {
                    sprite.y = sprite.y + level.tileHeight / 6;
                    return false;
                }
                if (jumpTimer != 0 && sprite.y < (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth) / 2) {
                    sprite.y = sprite.y / level.tileHeight * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth) / 2;
                }
                return true;
            // Flat solid types defer to the board's own contact test; any other type counts as
            // air.
            case 16:
            case 64:
            case 128:
                if (level.getGroundContact(this) == 0) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Attaches this unit to an active unit whose bounds overlap its frame box. With feet less than
     * 10 px above that unit's y, or below it, a fall faster than 8 is needed; higher up, a fall
     * speed of 1 to 7. The rider is placed 1 px above the carrier, registered with setRider, and
     * its walk direction cleared; a carrier no longer overlapping is released.
     */
    public final boolean checkGrab() {
        Unit[] otherUnits = MainGameCanvas.level.units;
        // Returns false when the unit array is empty or its first slot is null.
        if (otherUnits == null || otherUnits.length <= 0) {
            return false;
        }
        if (otherUnits[0] == null) {
            return false;
        }
        checkCount++;
        if (isHuman && checkCount < 3) {
            return false;
        }

        for (int i = 0; i < otherUnits.length; i++) {
            if (otherUnits[i].active) {
                if (GameLogic.overlaps(otherUnits[i].getBounds().x, otherUnits[i].getBounds().y, otherUnits[i].getBounds().width, otherUnits[i].getBounds().height, getHitRect().x, getHitRect().y, getHitRect().width, getHitRect().height)) {
                    if (sprite.y + 10 > otherUnits[i].sprite.y) {
                        if (velocityY > 8) {
                            grabbing = true;
                            sprite.y = otherUnits[i].sprite.y - 1;
                            otherUnits[i].setRider(this, true, this.team);
                            grabIndex = (byte) i;
                            moveDir = -1;
                            return true;
                        }
                    } else if (velocityY > 0 && velocityY < 8) {
                        grabbing = true;
                        sprite.y = otherUnits[i].sprite.y - 1;
                        otherUnits[i].setRider(this, true, this.team);
                        grabIndex = (byte) i;
                        moveDir = -1;
                        return true;
                    }
                } else if (grabIndex == i) {
                    if (!GameLogic.overlaps(otherUnits[i].getBounds().x, otherUnits[i].getBounds().y, otherUnits[i].getBounds().width, otherUnits[i].getBounds().height, getHitRect().x, getHitRect().y, getHitRect().width, getHitRect().height)) {
                        otherUnits[grabIndex].setRider(this, false, this.team);
                        grabbing = false;
                        grabIndex = -1;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Per-tick driver. Phase 0 runs tick and then applies a queued heal to the client team's unit,
     * where -1 means nothing is queued.
     */
    public final void updatePhase() {
        switch (phase) {
            case 0:
                tick();
                if (GameLogic.pendingHeal >= 0) {
                    MainGameCanvas.players[GameLogic.clientTeam].heal(GameLogic.pendingHeal);
                    GameLogic.pendingHeal = -1;
                }
                break;
            case 1:
                // Phase 1: animation 4 plays the hop, drifting while airborne. When it lands on
                // its last frame it switches to animation 0 and costs a life, and while in
                // animation 0 effect 5 runs with throwing set, so render shows the effect instead
                // of the body.
                Board level = MainGameCanvas.level;
                switch (sprite.animation) {
                    case 0:
                        sprite.nextFrame();
                        throwing = true;
                        effectSprite.setAnimation(5);
                        break;

                    case 4:
                        if (sprite.isAtLastFrame()) {
                            if (isOnGround()) {
                                sprite.setAnimation(0);
                                moveWithVelocity();
                                recordJump(true);
                                actionState = -1;
                                hitCooldown = 0;
                                lives--;
                                // Out of lives: if this was the capture team's AI, each other live
                                // AI on another team gets mode 2. captureTeam changes inside the
                                // loop, so later units are compared against the newly chosen team.
                                if (lives <= 0) {
                                    dead = true;
                                    if (!isHuman && team == GameLogic.captureTeam) {
                                        for (int i = 0; i < MainGameCanvas.players.length; i++) {
                                            if (!MainGameCanvas.players[i].isHuman && MainGameCanvas.players[i].team != GameLogic.captureTeam && !MainGameCanvas.players[i].dead) {
                                                MainGameCanvas.players[i].behavior.setMode((byte) 2);
                                                GameLogic.captureTeam = MainGameCanvas.players[i].team;
                                                LogScreen.log("change the monster's ai to capture++" + i);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!isOnGround()) {
                                // A flipped unit moves baseSpeed - 3 px per tick to the right when
                                // not blocked, for example 2 px for baseSpeed 5; an unflipped one
                                // moves the same amount left.
                                if (sprite.flipped) {
                                    switch (level.collideRight(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                                        case -1:
                                        case 0:
                                            sprite.moveX(baseSpeed - 3);
                                            break;
                                    }
                                } else {
                                    switch (level.collideLeft(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                                        case -1:
                                        case 0:
                                            sprite.moveX(-(baseSpeed - 3));
                                            break;
                                    }
                                }
                            }
                            sprite.nextFrame();
                        }
                        moveWithVelocity();
                        recordJump(true);
                        break;
                }
                switch (effectSprite.animation) {
                    case 5:
                        // When effect 5 ends, single-player AI units wait 50 ticks on respawnTimer
                        // while others respawn at once. A locked hero respawn resets the timer,
                        // and since the unit is human it is set back to 50 the next tick, so the
                        // respawn is retried every tick.
                        if (effectSprite.isAtLastFrame()) {
                            hp = maxHp;
                            if (!GameLogic.multiplayer) {
                                if (isHuman) {
                                    respawnTimer = 50;
                                } else {
                                    respawnTimer++;
                                }
                            } else {
                                respawnTimer = 50;
                            }
                            if (respawnTimer >= 50) {
                                if (!isHuman || !level.heroRespawnLocked) {
                                    hp = maxHp;
                                    respawn();
                                    setPhase((byte) 2);
                                    effectSprite.setAnimation(4);
                                }
                                respawnTimer = 0;
                            }
                        } else {
                            effectSprite.nextFrame();
                        }
                        break;
                }
                break;
            case 2:
                // Phase 2: the arrival effect 4 plays through, then the unit returns to phase 0
                // idle with full hp.
                if (effectSprite.animation != 4) {
                    effectSprite.setAnimation(4);
                }
                switch (effectSprite.animation) {
                    case 4:
                        if (effectSprite.isFinished()) {
                            throwing = false;
                            setPhase((byte) 0);
                            sprite.setAnimation(0);
                            hp = maxHp;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Moves the unit to a spawn point from level.spawns, marks that spawn and centers the camera
     * where the branch does so, then faces the map center, resets the aim mode (which refills
     * stamina) and clears combat state. In multiplayer the local side uses the hero spawn and the
     * other side the enemy spawn.
     */
    public final void respawn() {
        Board level = MainGameCanvas.level;
        Player[] others = level.spawns;
        if (!GameLogic.multiplayer) {
            if (isHuman) {
                sprite.x = others[level.heroSpawn].sprite.x;
                sprite.y = others[level.heroSpawn].sprite.y;
                level.centerCameraOn(sprite.x, sprite.y);
                level.getHeroSpawnMarker().setState((byte) 2);
                setControlled(false);
            } else {
                sprite.x = others[level.enemySpawn].sprite.x;
                sprite.y = others[level.enemySpawn].sprite.y;
                level.getEnemySpawnMarker().setState((byte) 2);
                setControlled(false);
            }
        } else if ((MainGameCanvas.getBtMode() == 0 && team == GameLogic.hostTeam) || (MainGameCanvas.getBtMode() == 1 && team == GameLogic.clientTeam)) {
            sprite.x = others[level.heroSpawn].sprite.x;
            sprite.y = others[level.heroSpawn].sprite.y;
            level.centerCameraOn(sprite.x, sprite.y);
            level.getHeroSpawnMarker().setState((byte) 2);
            setControlled(false);
        } else if ((MainGameCanvas.getBtMode() == 1 && team == GameLogic.hostTeam) || (MainGameCanvas.getBtMode() == 0 && team == GameLogic.clientTeam)) {
            sprite.x = others[level.enemySpawn].sprite.x;
            sprite.y = others[level.enemySpawn].sprite.y;
            level.centerCameraOn(sprite.x, sprite.y);
            level.getEnemySpawnMarker().setState((byte) 2);
            setControlled(false);
        }
        // A unit in the right half of the map faces left.
        if (sprite.x > (level.tileWidth * level.columns) / 2) {
            sprite.flipped = true;
        } else {
            sprite.flipped = false;
        }

        setAiMode((byte) 0);
        if (GameLogic.multiplayer) {
            NetworkSender.sendAiMode((byte) 0, (byte) -1);
        }
        resetState();
        level.onUnitRespawned();
    }

    /**
     * Clearing shieldTimer also makes the next tick reset currentSpeed to baseSpeed.
     */
    private final void resetState() {
        recoverTimer = 0;
        actionState = -1;
        hitCooldown = 0;
        shieldTimer = 0;
        sprite.setAnimation(0);
        addFlag(0);
        grabbing = false;
    }

    /**
     * Runs one phase 0 step, in an order that matters. Timers and the AI run first so this tick's
     * commands are in stateFlags. Then come the jump countdown and boost, vertical motion, the aim
     * or idle branch, and walking and climbing. Finally the flags are cleared, the animation
     * advances, and position-derived state is refreshed.
     */
    public final void tick() {
        this.steering.update();

        if (hitCooldown > 0) {
            hitCooldown--;
            // A knocked-down human can pick a side with input codes 4 and 8; the matching walk bit
            // is queued for this tick, and in multiplayer the move is sent.
            if (actionState == 2) {
                if (isHuman) {
                    if (InputHandler.isHeld(4)) {
                        sprite.flipped = true;
                    } else if (InputHandler.isHeld(8)) {
                        sprite.flipped = false;
                    }
                    if (sprite.flipped) {
                        addFlag(0);
                        addFlag(2);
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendMoveLeft();
                        }
                    } else {
                        addFlag(0);
                        addFlag(4);
                        if (GameLogic.multiplayer) {
                            NetworkSender.sendMoveRight();
                        }
                    }
                }
            }
        } else {
            actionState = -1;
        }
        // Any raised currentSpeed lasts only while shieldTimer runs.
        if (shieldTimer > 0) {
            shieldTimer--;
        } else {
            currentSpeed = baseSpeed;
        }
        if (comboTimer > 30) {
            comboCount = 0;
        } else {
            comboTimer++;
        }
        checkGrab();
        if (!isHuman) {
            behavior.update();
        }

        Board level = MainGameCanvas.level;
        // Animation 23 freezes the unit until it finishes; this path returns before stateFlags is
        // cleared, so queued bits carry over to the next tick.
        if (sprite.animation == 23) {
            if (sprite.isFinished()) {
                sprite.setAnimation(0);
            }
            return;
        }

        int jumpTriggered = 0;

        // Landing sets jumpTimer to 2. A tick with bit 8 drops it to 1 and starts animation 7 at
        // -16; another tick with bit 8 drops it to 0 for a second launch at -20 with animation 8.
        // A unit in falling animation 3 does not launch.
        if (jumpTimer > 0 && (stateFlags & 8) != 0) {
            jumpTimer--;
            switch (jumpTimer) {
                case 0:
                    if (sprite.animation != 3) {
                        jumpTriggered = 1;
                        velocityY = -20;
                        if (MainGameCanvas.missionIndex == 8 && MainGameCanvas.gameMode == 2) {
                            MainGameCanvas.setPendingChoice((byte) 9);
                        }
                    }
                    break;
                case 1:
                    if (sprite.animation != 3) {
                        sprite.setAnimation(7);
                        velocityY = -16;
                    }
                    break;
            }
        }
        // Boost works only during the first jump (jumpTimer still 1) while rising. Each tick adds
        // gravity -3, so -16 becomes -19, for at most 4 ticks.
        if (jumpTimer >= 1 && velocityY < 0 && jumpBoostTimer > 0 && (stateFlags & 32) != 0) {
            jumpBoostTimer--;
            velocityY += gravity;
        }

        moveWithVelocity();

        // Walking on the ground skips aiming. Otherwise bit 1 aims, bit 64 hops, and with neither
        // bit any aim pose falls back to idle or airborne.
        if (isOnGround() && (moveDir == 1 || moveDir == 0 || (stateFlags & 2) != 0 || (stateFlags & 4) != 0)) {
        } else {
            if ((stateFlags & 1) != 0) {
                // setAiMode refills stamina to 120, so after this reset the check below passes and
                // update runs.
                if (stamina <= 0 && steering.mode != 0) {
                    setAiMode((byte) 0);
                    if (GameLogic.multiplayer) {
                        NetworkSender.sendAiMode((byte) 0, (byte) -1);
                    }
                }
                if (stamina > 0 && !isControlled() && !engaged) {
                    update();
                } else {
                    updateAimFallback();
                }
            } else if ((stateFlags & 64) != 0) {
                die();
            } else {
                // Resetting the counter makes the next aim start the every-third-call cycle from
                // the beginning.
                tickCounter = 0;
                switch (sprite.animation) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        sprite.setAnimation(0);
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        sprite.setAnimation(7);
                        break;
                }
            }
        }

        if (moveDir == 1) {
            stateFlags |= 2;
        } else if (moveDir == 0) {
            stateFlags |= 4;
        }

        int movedLeft = 1, movedRight = 1;
        if ((stateFlags & 2) != 0) {
            moveLeft();
        } else {
            movedLeft = 0;
        }
        if ((stateFlags & 4) != 0) {
            moveRight();
        } else {
            movedRight = 0;
        }
        if ((stateFlags & 16) != 0 && level.isClimbable(sprite.x, sprite.y)) {
            climbing = true;
            if (MainGameCanvas.missionIndex == 7 && MainGameCanvas.gameMode == 2) {
                MainGameCanvas.setPendingChoice((byte) 8);
            }
        }
        // Commands last one tick; any bit set after this line is read on the next tick.
        stateFlags = 0;

        switch (sprite.animation) {
            case 0:
                sprite.nextFrame();
                break;
            // Walk animation 1 falls back to idle when neither walk bit moved the unit.
            case 1:
                if (movedLeft == 0 && movedRight == 0) {
                    sprite.setAnimation(0);
                } else {
                    sprite.nextFrame();
                }
                break;
            case 3:
            case 7:
            default:
                sprite.nextFrame();
                break;
            case 4:
                if (sprite.isAtLastFrame()) {
                    if (isOnGround()) {
                        sprite.setAnimation(0);
                    }
                } else {
                    if (!isOnGround()) {
                        if (sprite.flipped) {
                            switch (level.collideRight(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                                case -1:
                                case 0:
                                    sprite.moveX(baseSpeed - 3);
                                    break;
                            }
                        } else {
                            switch (level.collideLeft(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                                case -1:
                                case 0:
                                    sprite.moveX(-(baseSpeed - 3));
                                    break;
                            }
                        }
                    }
                    sprite.nextFrame();
                }
                moveWithVelocity();
                recordJump(true);
                break;
            case 8:
                if (sprite.isFinished()) {
                    sprite.setAnimation(7);
                }
                break;
            // Animation 24 loops while the steering moves; otherwise it plays out, and at frame 2
            // it sets bit 1 after the clear above, so aiming resumes on the next tick.
            case 24:
                if (moving) {
                    sprite.nextFrame();
                    break;
                }
                if (sprite.isAtLastFrame()) {
                    sprite.setAnimation(0);
                    break;
                } else if (sprite.frame == 2) {
                    addFlag(1);
                    sprite.nextFrame();
                    break;
                } else {
                    sprite.nextFrame();
                    break;
                }
        }

        // A second jump launched this tick overrides any animation chosen above.
        if (jumpTriggered != 0) {
            sprite.setAnimation(8);
        }

        steering.syncPosition();
        checkProximityTarget();
        updateInRange();
        tileX = (short) (sprite.x / level.tileWidth);
        tileY = (short) (sprite.y / level.tileHeight);
    }

    /**
     * Each unit keeps the engaged mark until its own updateAimPose spends it on the ground by
     * forcing animation 24.
     */
    public final void checkProximityTarget() {
        Unit2 player = MainGameCanvas.player;
        if (!isHuman && Math.abs(player.sprite.x - sprite.x) < 35 && Math.abs(player.sprite.y - sprite.y) < 20) {
            engaged = true;
            player.engaged = true;
        }
    }

    public final void heal(int amount) {
        hp += amount;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * The cap of 120 is the level at which the HUD bar is full.
     */
    public final void restoreStamina(int amount) {
        stamina += amount;
        if (stamina > 120) {
            stamina = 120;
        }
    }

    /**
     * Walks one step left. If facing right it only turns, mirroring the aim angle to 360 - angle,
     * and does not move this tick; with bit 1 set the sprite keeps its facing and only the aim
     * turns.
     */
    public final void moveLeft() {
        Board level = MainGameCanvas.level;
        if (!sprite.flipped) {
            if ((stateFlags & 1) == 0) {
                sprite.flipped = true;
            }
            steering.angle = (short) (180 - (steering.angle - 180));
            return;
        }
        int n;
        switch (n = level.getSlopeType(this)) {
            case -1:
            case 0:
                break;
            default:
                if (sprite.animation != 7 && sprite.animation != 8) {
                    sprite.setAnimation(1);
                }
                break;
        }
        // Slope types 1 and 4 rise to the right, so moving left descends them, and 2 and 8 rise to
        // the left and are climbed. A slope reported by collideLeft is entered the same way.
        switch (n) {
            case 1:
            case 4:
                descendSlopeLeft();
                return;
            case 2:
            case 8:
                climbSlopeLeft();
                return;
            default: {
                switch (level.collideLeft(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                    case -1:
                    case 0:
                        sprite.moveX(-currentSpeed);
                        // Keeps 16 px from the left map edge, or 32 px at boosted speed.
                        if (sprite.x < 16) {
                            sprite.x = 16;
                        }
                        if (currentSpeed == baseSpeed + 4 && sprite.x < 32) {
                            sprite.x = 32;
                        }
                        break;
                    case 1:
                    case 4:
                        descendSlopeLeft();
                        return;
                    case 2:
                    case 8:
                        climbSlopeLeft();
                        return;
                }
            }
        }
    }

    /**
     * Moves up the slope at half the horizontal speed in integer math, so speed 3 gives 3 left and
     * 1 up, then snaps to the surface. Leaving the slope puts the feet on the bottom edge of the
     * current tile, so y 37 with 16 px tiles becomes 48.
     */
    public final void climbSlopeLeft() {
        Board level = MainGameCanvas.level;
        sprite.moveX(-currentSpeed);
        sprite.moveY(-currentSpeed / 2);
        snapToSlope(true);
        switch (level.getSlopeType(this)) {
            case -1:
            case 0:
                sprite.y = (sprite.y / level.tileHeight + 1) * level.tileHeight;
                break;
        }
    }

    public final void climbSlopeRight() {
        Board level = MainGameCanvas.level;
        sprite.moveX(currentSpeed);
        sprite.moveY(-currentSpeed / 2);
        snapToSlope(true);
        switch (level.getSlopeType(this)) {
            case -1:
            case 0:
                sprite.y = (sprite.y / level.tileHeight + 1) * level.tileHeight;
                break;
        }
    }

    /**
     * Moves full speed right and half speed down, then snaps to the surface.
     */
    public final void descendSlopeRight() {
        sprite.moveX(currentSpeed);
        sprite.moveY(currentSpeed / 2);
        snapToSlope(true);
    }

    /**
     * Downhill steps to the left are 2 px shorter and 1 px lower than the speed gives, so speed 4
     * yields 2 left and 1 down.
     */
    public final void descendSlopeLeft() {
        Board level = MainGameCanvas.level;
        sprite.moveX(-currentSpeed + 2);
        sprite.moveY(currentSpeed / 2 - 1);
        snapToSlope(true);
        switch (level.getSlopeType(this)) {
            case -1:
            case 0:
                sprite.y = (sprite.y / level.tileHeight + 1) * level.tileHeight;
                break;
        }
    }

    /**
     * Mirror of moveLeft: turning maps the angle to 360 - angle, slopes 1 and 4 are climbed and 2
     * and 8 descended.
     */
    public final void moveRight() {
        Board level = MainGameCanvas.level;
        if (sprite.flipped) {
            if ((stateFlags & 1) == 0) {
                sprite.flipped = false;
            }
            steering.angle = (short) (180 + (180 - steering.angle));
            return;
        }
        int n;
        switch (n = level.getSlopeType(this)) {
            case -1:
            case 0:
                break;
            default:
                if (sprite.animation != 7 && sprite.animation != 8) {
                    sprite.setAnimation(1);
                }
                break;
        }
        switch (n) {
            case 1:
            case 4:
                climbSlopeRight();
                return;
            case 2:
            case 8:
                descendSlopeRight();
                return;
            default: {
                switch (level.collideRight(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                    case -1:
                    case 0:
                        sprite.moveX(currentSpeed);
                        // Keeps 16 px from the right map edge, or 32 px at boosted speed.
                        if (sprite.x > level.tileWidth * level.columns - 16) {
                            sprite.x = level.tileWidth * level.columns - 16;
                        }
                        if (currentSpeed == baseSpeed + 4 && sprite.x > level.tileWidth * level.columns - 32) {
                            sprite.x = level.tileWidth * level.columns - 32;
                        }
                        break;
                    case 1:
                    case 4:
                        climbSlopeRight();
                        return;
                    case 2:
                    case 8:
                        descendSlopeRight();
                        return;
                }
            }
        }
    }

    /**
     * Entering phase 1 starts the death hop at once; entering phase 2 refills hp.
     */
    public final void setPhase(byte newPhase) {
        phase = newPhase;
        switch (phase) {
            case 1:
                die();
                break;
            case 2:
                hp = maxHp;
                break;
        }
    }

    // Simulates a jump (type 1 single, type 2 double) without moving the unit and caches the height reached.
    public final int measureJump(int type) {
        // A cached height of 0 counts as unmeasured, so a zero result is recomputed on every call.
        if (type == 1 && cachedJumpHeight != 0) {
            return cachedJumpHeight;
        }
        if (type == 2 && cachedDoubleJumpHeight != 0) {
            return cachedDoubleJumpHeight;
        }

        // Saves every field the simulation changes; the sprite goes through saveState, and y is
        // also put back explicitly.
        sprite.saveState();
        short prevVelY = velocityY;
        int startGY = sprite.y;
        short vtY = velocityY;
        int prevFlags = stateFlags;
        byte prevBoostTimer = jumpBoostTimer;
        byte prevJT = jumpTimer;
        boolean prevClimbing = climbing;
        int prevTrajectoryX = trajectoryX;

        // Without a ceiling, the boosts give steps of 19, 18, 17 and 16 px, then 12, 8 and 4, so a
        // single jump measures 94 px. A double jump relaunches at -20 at the first apex and
        // measures up to the second.
        velocityY = -16;
        jumpBoostTimer = 4;
        jumpTimer = (byte) (type - 1);
        trajectoryX = sprite.x;

        while (true) {
            if (jumpBoostTimer > 0) {
                jumpBoostTimer--;
                velocityY += gravity;
            }
            applyJumpStep();

            // The apex is where the velocity turns from negative to zero or positive.
            if (prevVelY < 0 && velocityY >= 0) {
                if (jumpTimer <= 0) {
                    jumpPeakY = sprite.y;
                    jumpTimer = prevJT;
                    jumpBoostTimer = prevBoostTimer;
                    stateFlags = prevFlags;
                    velocityY = vtY;
                    climbing = prevClimbing;
                    trajectoryX = prevTrajectoryX;
                    sprite.y = startGY;
                    if (type == 1) {
                        cachedJumpHeight = sprite.y - jumpPeakY;
                    } else {
                        cachedDoubleJumpHeight = sprite.y - jumpPeakY;
                    }
                    sprite.restoreState();
                    return sprite.y - jumpPeakY;
                }
                jumpTimer--;
                velocityY = -20;
            }
            prevVelY = velocityY;
            trajectoryX += currentSpeed;
        }
    }

    /**
     * Grants jump permission for tick: bit 8 when grounded, or at the apex while a jump remains
     * and flag is true; bit 32 always. When called after tick clears the flags, the bits are read
     * on the next tick.
     */
    public final void recordJump(boolean flag) {
        if (isOnGround()) {
            stateFlags |= 8;
        }
        stateFlags |= 32;
        if (lastVelocityY < 0 && velocityY >= 0 && flag && jumpTimer > 0) {
            stateFlags |= 8;
            lastVelocityY = velocityY;
        }
        lastVelocityY = velocityY;
    }

    /**
     * Same pixel stepping as moveWithVelocity, used by measureJump, but it does not stop for
     * grabbing, adds no extra lift during the first jump and does not count landings.
     */
    public final void applyJumpStep() {
        Board level = MainGameCanvas.level;
        int n = Math.abs(velocityY);
        for (byte i = 0; i < n; i++) {
            if (velocityY < 0) {
                if (level.canMoveUp(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                    sprite.moveY(-1);
                } else {
                    velocityY = 0;
                }
            } else if (velocityY > 0) {
                switch (sprite.animation) {
                    case 7:
                    case 8:
                        sprite.setAnimation(3);
                        break;
                }
                if (isOnGround()) {
                    if (climbing) {
                        sprite.moveY(1);
                    } else {
                        switch (sprite.animation) {
                            case 3:
                            case 7:
                            case 8:
                                sprite.setAnimation(0);
                                break;
                        }
                        moveDir = -1;
                        jumpTimer = 2;
                        jumpBoostTimer = 4;
                        velocityY = 0;
                        snapToSlope(false);
                    }
                } else {
                    sprite.moveY(1);
                    climbing = false;
                }
            }
        }
        if (velocityY >= 0 && isOnGround()) {
            if (!climbing) {
                switch (sprite.animation) {
                    case 3:
                    case 7:
                    case 8:
                        sprite.setAnimation(0);
                        break;
                }
                moveDir = -1;
                velocityY = 0;
                jumpTimer = 2;
                jumpBoostTimer = 4;
            } else {
                velocityY += 4;
                if (velocityY >= 0) {
                    sprite.setAnimation(3);
                }
            }
        } else {
            if (sprite.animation == 1) {
                sprite.setAnimation(7);
            }
            velocityY += 4;
            climbing = false;
        }
    }

    /**
     * Moves one pixel per unit of velocityY, so collisions are checked at every pixel. Rising
     * stops at a blocked cell; falling stops on ground, which resets the jump counters and snaps
     * to a slope, unless climbing lets the unit sink through. Afterwards, 4 px/tick of gravity is
     * added while airborne.
     */
    public final void moveWithVelocity() {
        if (grabbing) {
            return;
        }
        Board level = MainGameCanvas.level;
        int n = Math.abs(velocityY);
        for (byte i = 0; i < n; i++) {
            if (velocityY < 0) {
                if (level.canMoveUp(sprite.x, sprite.y, bodyWidth, bodyHeight)) {
                    sprite.moveY(-1);
                } else {
                    velocityY = 0;
                }
                // During the first jump, each step past the 15th adds 2 px more, so -19 gives 3
                // extra steps and 6 px.
                if (jumpTimer == 1 && Math.abs(i) > 15) {
                    sprite.moveY(-2);
                }
            } else if (velocityY > 0) {
                switch (sprite.animation) {
                    case 7:
                    case 8:
                        sprite.setAnimation(3);
                        break;
                }
                if (isOnGround()) {
                    if (climbing) {
                        sprite.moveY(1);
                    } else {
                        switch (sprite.animation) {
                            case 3:
                            case 7:
                            case 8:
                                sprite.setAnimation(0);
                                jumpCount++;
                                break;
                        }
                        moveDir = -1;
                        jumpTimer = 2;
                        jumpBoostTimer = 4;
                        velocityY = 0;
                        snapToSlope(false);
                    }
                } else {
                    sprite.moveY(1);
                    climbing = false;
                }
            }
        }
        // A unit standing still on the ground also lands here every tick, keeping jumpTimer and
        // boost ready. A climbing unit keeps falling and shows animation 3 once its velocity is
        // not negative.
        if (velocityY >= 0 && isOnGround()) {
            if (!climbing) {
                switch (sprite.animation) {
                    case 3:
                    case 7:
                    case 8:
                        sprite.setAnimation(0);
                        jumpCount++;
                        break;
                }
                moveDir = -1;
                velocityY = 0;
                jumpTimer = 2;
                jumpBoostTimer = 4;
            } else {
                velocityY += 4;
                if (velocityY >= 0) {
                    sprite.setAnimation(3);
                }
            }
        } else {
            // Walking off an edge turns the walk animation into the airborne one.
            if (sprite.animation == 1) {
                sprite.setAnimation(7);
            }
            velocityY += 4;
            climbing = false;
        }
    }

    // Puts the unit's feet on the surface of the slope tile it stands in.
    public final void snapToSlope(boolean justMovedDown) {
        // Reads the tile under the feet from tileMap, where -1 is empty, and its flags pick the
        // same formulas as isOnGround. Flat solid types 16, 64 and 128 move the feet to the tile's
        // top edge only when the argument is true, as it is for slope walking; landings pass
        // false.
        Board level = MainGameCanvas.level;
        int n = -1;
        if (level.tileMap[sprite.y / level.tileHeight][sprite.x / level.tileWidth] != -1) {
            n = level.tileFlags[level.tileMap[sprite.y / level.tileHeight][sprite.x / level.tileWidth]];
        }
        switch (n) {
            case 1:
                sprite.y = (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (sprite.x % level.tileWidth + level.tileWidth) / 2;
                break;
            case 2:
                sprite.y = (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth + level.tileWidth) / 2;
                return;
            case 4:
                sprite.y = (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - sprite.x % level.tileWidth / 2;
                return;
            case 8:
                sprite.y = (sprite.y / level.tileHeight) * level.tileHeight + level.tileHeight - (level.tileWidth - sprite.x % level.tileWidth) / 2;
                return;
            case 16:
            case 64:
            case 128:
                if (justMovedDown) {
                    sprite.y = (sprite.y / level.tileHeight) * level.tileHeight;
                }
                return;
        }
    }

    /**
     * Stats come from unitStats row type - 1, so type is 1-based. Columns are 0 attackRange, 1
     * walkSpeed, 2 damageReduction, 3 baseSpeed, 5 hp.
     */
    public Unit2(int type, ImageLoader spr, ImageLoader st) {
        this.index = (byte) type;
        engaged = false;
        controlled = false;
        attackRange = (short) GameLogic.unitStats[type - 1][0];
        walkSpeed = (short) GameLogic.unitStats[type - 1][1];
        damageReduction = (short) GameLogic.unitStats[type - 1][2];
        baseSpeed = (short) GameLogic.unitStats[type - 1][3];
        hp = maxHp = (short) GameLogic.unitStats[type - 1][5];
        // Starts walking at base speed, with lives from startLives and full stamina of 120.
        currentSpeed = baseSpeed;
        lives = GameLogic.startLives;
        stamina = 120;
        sprite = new BonusSprite(spr);
        if (steering != null) {
            steering.release();
        }
        steering = new Steering(st, this, (byte) 0);
        loadSprites();
        setPhase((byte) 0);
    }

    /**
     * Sets and resets the steering mode, and refills stamina to 120 as a side effect.
     */
    public final void setAiMode(byte mode) {
        steering.mode = mode;
        steering.resetMode();
        stamina = 120;
    }

    public final void setBehavior(AiBehavior ai) {
        behavior = ai;
        behavior.attach(this);
    }

    public final boolean canAct() {
        if (controlled) {
            return false;
        }
        return true;
    }

    /**
     * Drops this unit's sprites and steering. effectSheet and Assets.effectData are shared, so
     * this clears them for all units, and the next loadSprites reads the resource again.
     */
    public final void release() {
        sprite = null;
        steering.release();
        steering = null;
        effectSprite = null;
        effectSheet = null;
        Assets.effectData = null;
        System.gc();
    }
}
