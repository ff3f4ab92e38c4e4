/*
 * Models one on-field rugby player: its position, velocity, stamina and action state, and how it
 * is drawn. Each tick a caller passes the selected slot, two origin coordinates and the owning
 * side to update. That sets the marker colour and hitLevel and, in the movement modes of
 * Formation.mode, runs the per-state behaviour that picks targets, steers through updatePath,
 * drains stamina and clamps the position to the field. render then picks an animation sequence
 * from state, frame and the attack flags and draws a marker. Several fields are static, so side,
 * mirrored, staminaDrain and the screen coordinates are shared by every player.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents an on-field player in a rugby match, managing movement, animation, and game state
 */
public final class Player2 {
    
    // Direction and state flags
    public static boolean mirrored = false;
    public AnimatedSprite animation;
    /**
     * When state is 6, render maps stance values 1, 2, -1 and -2 to pose sequences 28, 29, 26 and
     * 27.
     */
    public int stance;
    public boolean armed;
    public boolean facingRight;
    /**
     * Step sizes for the eight directions, in the same order as unitDirections, each scaled by
     * RugbyCanvas.defaultSpeed. Diagonals use 5 against 7 on the straight axes because 7 divided
     * by the square root of two is about 4.95, so a diagonal step covers roughly the same
     * distance. The first component feeds velY and the second feeds velX.
     */
    public static int[][] scaledDirections = { 
        {0, -7 * RugbyCanvas.defaultSpeed}, {5 * RugbyCanvas.defaultSpeed, -5 * RugbyCanvas.defaultSpeed}, {7 * RugbyCanvas.defaultSpeed, 0}, {5 * RugbyCanvas.defaultSpeed, 5 * RugbyCanvas.defaultSpeed}, {0, 7 * RugbyCanvas.defaultSpeed}, {-5 * RugbyCanvas.defaultSpeed, 5 * RugbyCanvas.defaultSpeed}, {-7 * RugbyCanvas.defaultSpeed, 0}, {-5 * RugbyCanvas.defaultSpeed, -5 * RugbyCanvas.defaultSpeed} 
    };
    /**
     * Unit signs for the same eight directions, so updatePath can turn a pair of -1/0/1 steering
     * signs back into a direction index by searching this table.
     */
    public static int[][] unitDirections = { 
        {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1} 
    };
    /**
     * Fixed at class load as fractions of RugbyCanvas.matchLength and compared with millisecond
     * differences; a match length of 160000 gives a 20000 ms stun and a 10000 ms knockback.
     */
    public static final long stunTime = RugbyCanvas.matchLength / 8;
    public static final long knockbackTime = RugbyCanvas.matchLength / 16;
    /**
     * Shared by all players: the stamina lost per fatigue interval while moving, and the amount
     * regained per interval in recovery modes.
     */
    public static int staminaDrain = 1;
    public static int defaultHits = 5;
    /**
     * Static, so the most recent update call sets it for every player; updateBehavior reads it to
     * choose between the side-0 chasing logic and the side-1 logic.
     */
    public static int side = 0;
    /**
     * The constructor sets 0; negative values make select and render draw nothing.
     */
    public int state = -1;
    /**
     * Index into both direction tables. It stays -1 until a move method sets it, and updatePath
     * and updateBehavior index the tables with it.
     */
    public int dirIndex = -1;
    public int frame = -1;
    /**
     * Counts down on each updatePath call that leaves the velocity unchanged; at zero the facing
     * frame switches to the current direction and the count restarts at 5.
     */
    public int stepCounter = 5;
    /**
     * Set by configure. A positive sign selects RugbyCanvas.homeTeam and a negative one awayTeam,
     * and it decides on which side of selectedOrigin targets are offset.
     */
    public int sign = 0;
    /**
     * Reference coordinate on the posY axis: the leash checks measure against it, and a stun or
     * knockback sends the player back to it.
     */
    public int homeX = 0;
    /**
     * posY is kept within 1 to 6499 and is passed as the first coordinate to
     * RugbyCanvas.isOnScreen; posX is kept within 100 to 11900 and is passed as the second.
     */
    public int posY = 0;
    public int posX = 0;
    /**
     * targetPosY is compared with posY and is guarded by hasTargetX, while targetPosX is compared
     * with posX and is guarded by hasTargetY, so each flag governs the target of the other name.
     */
    public int targetPosY = -1;
    public int targetPosX = -1;
    /**
     * Per-tick displacement added to posY and posX; the prev pair holds the velocity from before
     * the last change so updatePath can tell whether steering altered it.
     */
    public int velY = 0;
    public int velX = 0;
    public int prevVelY = 0;
    public int prevVelX = 0;
    /**
     * Steering signs of -1, 0 or 1 that updatePath looks up in unitDirections; dirX steers posY
     * and dirY steers posX.
     */
    public int dirX = 0;
    public int dirY = 0;
    public boolean hasTargetX = false;
    public boolean hasTargetY = false;
    /**
     * In field units, set by setLeash as multiples of 100. leashX bounds how far the anchor may
     * sit from the team origin, and leashY bounds the player's predicted distance from its anchor.
     */
    public int leashX = 0;
    public int leashY = 0;
    /**
     * For side 0: 3 for the selected slot, 2 within 100 units on both axes of the point passed to
     * update, 1 within 200, otherwise 0.
     */
    public int hitLevel = 0;
    public int color = 0;
    // Identification and stats
    public int slot = -1;
    public String playerName = "Kevin";
    /**
     * fatigueRate scales the interval between stamina changes, and moveMode and patrolMode pick
     * target offsets in states 1 and 3. speedScale is maxSpeed lowered as stamina falls, and
     * updateBehavior never leaves it below 1.
     */
    public int rating = 0, maxSpeed = 0, posA = 0, posB = 0, posC = 0, offsetX = 0, fatigueRate = 0, moveMode = -1, patrolMode = -1, speedScale = 0;
    
    /**
     * stamina runs from 0 to 500. The four Start fields time states 7, 8, 10 and 11, with 0
     * meaning the timer has not started, and lastTickTime marks the last stamina change.
     */
    public long stamina = 0, lastTickTime = 0, stunStart = 0, knockbackStart = 0, attackStart = 0, dodgeStart = 0;
    
    public boolean hasBall = false, heavyAttack = false, quickAttack = false, blocking = false, dirty;
    public static int screenX, screenY;
    
    /**
     * Draws sprite 41 at the player's screen position.
     */
    public final void select() {
        // Nothing is drawn while state is negative or the position is off screen; the sprite goes
        // at the RugbyCanvas screen coordinates rather than at the player's own fields.
        if(state < 0) return;
        if(!RugbyCanvas.isOnScreen(posY, posX)) return;
        RugbyCanvas.drawSprite(41, RugbyCanvas.screenX, RugbyCanvas.screenY, Graphics.HCENTER|Graphics.VCENTER);
    }
    
    /**
     * Draws the player
     */
    public final void render(Graphics g) {
        // In RugbyCanvas state 3 the current sequence is drawn at the canvas's screen coordinates,
        // with no visibility test and no sequence update.
        if(RugbyCanvas.state == 3) {
            animation.draw(g, RugbyCanvas.screenX, RugbyCanvas.screenY, facingRight);
        } else {
            // The field position goes in first so the visibility test can use it; afterwards the
            // shared fields take the canvas's screen coordinates, which the marker drawing below
            // uses.
            screenX = posY;
            screenY = posX;
        
            if(state < 0) return;
            if(!RugbyCanvas.isOnScreen(screenX, screenY)) return;
            screenX = RugbyCanvas.screenX;
            screenY = RugbyCanvas.screenY;
            
            // Runs before any sequence is chosen, so the cleared flags already shape this frame;
            // mirrored is static, so clearing it affects every player.
            if(dirty) {
                blocking = false;
                mirrored = false;
                heavyAttack = false;
                quickAttack = false;
                dirty = false;
            }
            
            // Blocking takes priority over state. frame/2 maps frames 0-7 onto four sequences, for
            // example frame 5 gives 2 and sequence 30, while frame 8 or above leaves the previous
            // sequence in place.
            if(blocking) {
                if(frame/2 == 0) { 
                    animation.setSequence(33);
                } else if(frame/2 == 1) {
                    animation.setSequence(31);
                } else if(frame/2 == 2) {
                    animation.setSequence(30);
                } else if(frame/2 == 3) {
                    animation.setSequence(32);
                }
            } else {
                switch(state) {
                    case 0: 
                        // Modes 1 and 9 use the first block of direction sequences; other modes
                        // add 8, so frame 3 gives sequence 11.
                        if(Formation.mode == 1 || Formation.mode == 9) {
                            animation.setSequence(frame);
                        } else {
                            animation.setSequence(frame + 8);
                        }
                    break;
                    // States 1 and 3 share one sequence pair and states 2, 4 and 5 another, each
                    // chosen by the sign of the team.
                    case 1: 
                    case 3: 
                        if(sign > 0) {
                            animation.setSequence(8);
                        } else {
                            animation.setSequence(12);
                        }
                    break;
                    case 2:
                    case 4:
                    case 5:
                        if(sign > 0) {
                            animation.setSequence(17);
                        } else {
                            animation.setSequence(16);
                        }
                    break;
                    default:
                        // For the remaining states, modes 16 and 17 reuse the state 1 sequences.
                        // Otherwise state 6 picks a stance or armed pose, and other states play a
                        // heavy, quick or plain directional sequence.
                        if(Formation.mode == 17 || Formation.mode == 16) {
                            if(sign > 0) {
                                animation.setSequence(8);
                            } else {
                                animation.setSequence(12);
                            }
                        } else if(state == 6) {
                            // Stance poses also set the shared mirrored flag, which the armed
                            // branch below reads on this or another player's render.
                            if(stance == 1) { 
                                animation.setSequence(26+2);
                                mirrored = false;
                            } else if(stance == 2) {
                                animation.setSequence(27+2);
                                mirrored = true;
                            } else if(stance == -1) {
                                animation.setSequence(24+2);
                                mirrored = false;
                            } else if(stance == -2) {
                                animation.setSequence(25+2);
                                mirrored = true;
                            } else if(mirrored && armed) {
                                if(sign > 0) {
                                    animation.setSequence(24);
                                } else {
                                    animation.setSequence(25);
                                }
                            } else {
                                animation.setSequence(frame);
                            }
                        } else if(heavyAttack) {
                            // frame/4 splits frames 0-3 and 4-7 between the two heavy-attack
                            // sequences.
                            if(frame/4 == 0) { 
                                animation.setSequence(22);
                            } else {
                                animation.setSequence(23);
                            }
                        } else if(quickAttack) {
                            // Same buckets as blocking: frames 0-1, 2-3, 4-5 and 6-7 map to 21,
                            // 19, 18 and 20.
                            if(frame / 2 == 0) {
                                animation.setSequence(21);
                            } else if(frame / 2 == 1) {
                                animation.setSequence(19);
                            } else if(frame / 2 == 2) {
                                animation.setSequence(18);
                            } else if(frame / 2 == 3) {
                                animation.setSequence(20);
                            }
                        } else {
                            animation.setSequence(frame);
                        }
                    break;
                }
            }
            animation.draw(g, RugbyCanvas.screenX, RugbyCanvas.screenY, facingRight);
            
            // marker triangle above the player in the current color
             if(!RugbyCanvas.dialogActive && Formation.mode != 0) {
                // The marker is skipped while a dialog is up or in mode 0, for colour 0 or below,
                // and for a negative-sign player whose colour is 0x3399EE.
                if((sign < 0 && color == 0x3399EE) || (color <= 0)) { 
                    return;
                }
                // Filled downward triangle of five rows, narrowing from 9 pixels wide to 1,
                // between 36 and 32 pixels above screenY.
                g.setColor(color);
                g.drawLine(screenX - 4, screenY - 64 + 28, screenX + 4, screenY - 64 + 28);
                g.drawLine(screenX - 3, screenY - 64 + 29, screenX + 3, screenY - 64 + 29);
                g.drawLine(screenX - 2, screenY - 64 + 30, screenX + 2, screenY - 64 + 30);
                g.drawLine(screenX - 1, screenY - 64 + 31, screenX + 1, screenY - 64 + 31);
                g.drawLine(screenX - 0, screenY - 64 + 32, screenX + 0, screenY - 64 + 32);

                // Black outline: two diagonals meeting one row below the fill's tip, and a top
                // edge one row above the fill.
                g.setColor(0);
                g.drawLine(screenX, screenY - 64 + 33, screenX - 5, screenY - 64 + 28);
                g.drawLine(screenX, screenY - 64 + 33, screenX + 5, screenY - 64 + 28);
                g.drawLine(screenX - 5, screenY - 64 + 27, screenX + 5, screenY - 64 + 27);
            }
        }
    }
    
    /**
     * called to initalize the object
     */
    public Player2() {
        // A player starts in state 0 with stamina 500, the same cap that recovery in update uses.
        hitLevel = 0;
        stamina = 500;
        state = 0;
        animation = new AnimatedSprite();
    }
    
    /**
     * Sets the player's slot, anchor and direction
     */
    public final void configure(int slotIndex, int anchor, int direction) {
        slot = slotIndex;
        // facingRight and sign both come from direction, so a positive value faces right and
        // counts toward the home team's statistics.
        facingRight = (direction > 0);
        sign = direction;
        homeX = anchor;
    }
    
    /**
     * Sets the leash value
     */
    public final void setLeash(int leashXValue, int leashYValue) {
        // Given in hundreds of field units; setLeash(5, 10) gives 500 and 1000.
        leashX = leashXValue * 100;
        leashY = leashYValue * 100;
    }
    
    /**
     * Sets the player speed
     */
    public final void setSpeed(int speedValue) {
        // speedScale starts at maxSpeed; updateBehavior later lowers it from maxSpeed as stamina
        // falls.
        maxSpeed = speedValue;
        speedScale = speedValue;
    }
    
    /**
     * sets the player direction
     */
    public final void moveUp() {
        // Each move method sets the direction index and facing frame together. It divides before
        // multiplying, so remainders are dropped: with defaultSpeed 1 and speedScale 3, up gives
        // velY 0 and velX -7/4*3, where -7/4 truncates to -1, giving -3.
        dirIndex = 0;
        frame = 0;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveUpRight() {
        // With defaultSpeed 2 and speedScale 2, 10/4 truncates to 2, so velY is 4 and velX is -4.
        dirIndex = 1;
        frame = 1;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveRight() {
        dirIndex = 2;
        frame = 2;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveDownRight() {
        dirIndex = 3;
        frame = 3;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveDown() {
        dirIndex = 4;
        frame = 4;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveDownLeft() {
        dirIndex = 5;
        frame = 5;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveLeft() {
        dirIndex = 6;
        frame = 6;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }

    /**
     * sets the player direction
     */
    public final void moveUpLeft() {
        dirIndex = 7;
        frame = 7;
        prevVelY = velY;
        velY = scaledDirections[dirIndex][0] / 4 * speedScale;
        prevVelX = velX;
        velX = scaledDirections[dirIndex][1] / 4 * speedScale;
    }
    
    /**
     * updates the player path
     */
    public final boolean updatePath() {
        // Each phase becomes 1 once its axis has no target left to reach.
        int phaseX = 0;
        int phaseY = 0;

        // hasTargetX steers posY toward targetPosY one sign at a time. In mode 12 a player already
        // heading away gives the target up instead of turning, and an exact match also ends it;
        // either way dirX falls back to the current direction, when one is set.
        if (hasTargetX) {
            if (posY < targetPosY) {
                if ((dirX < 0) && (Formation.mode == 12)) {
                    phaseX = 1;
                } else {
                    dirX = 1;
                }
            } else if (posY > targetPosY) {
                if ((dirX > 0) && (Formation.mode == 12)) {
                    phaseX = 1;
                } else {
                    dirX = -1;
                }
            } else {
                phaseX = 1;
            }

            if (phaseX != 0) {
                if (dirIndex >= 0) dirX = unitDirections[dirIndex][0];
                hasTargetX = false;
            }
        } else {
            // Without a target the axis follows dirIndex when one is set.
            if (dirIndex >= 0) {
                dirX = unitDirections[dirIndex][0];
            }
            phaseX = 1;
        }

        // Same rules for posX against targetPosX under hasTargetY.
        if (hasTargetY) {
            if (posX < targetPosX) {
                if ((dirY < 0) && (Formation.mode == 12)) {
                    phaseY = 1;
                } else {
                    dirY = 1;
                }
            } else if (posX > targetPosX) {
                if ((dirY > 0) && (Formation.mode == 12)) {
                    phaseY = 1;
                } else {
                    dirY = -1;
                }
            } else {
                phaseY = 1;
            }

            if (phaseY != 0) {
                if (dirIndex >= 0) dirY = unitDirections[dirIndex][1];
                hasTargetY = false;
            }
        } else {
            if (dirIndex >= 0) {
                dirY = unitDirections[dirIndex][1];
            }
            phaseY = 1;
        }

        // Finds the direction matching the steering pair; for example dirX 1 with dirY -1 gives
        // index 1. A pair of 0 and 0 matches nothing and leaves velocity and frame alone. Setting
        // direction to the table length ends the loop after a match.
        int direction = 0;
        while (direction < unitDirections.length) {
            if ((dirX == unitDirections[direction][0]) && (dirY == unitDirections[direction][1])) {
                prevVelY = velY;
                prevVelX = velX;
                velY = scaledDirections[direction][0] / 4 * speedScale;
                velX = scaledDirections[direction][1] / 4 * speedScale;
                // Only unchanged velocities count down, and the counter is not reset on a change,
                // so the facing frame updates after five such calls in total.
                if ((prevVelY == velY) && (prevVelX == velX)) {
                    stepCounter--;
                }
                if (stepCounter <= 0) {
                    frame = direction;
                    stepCounter = 5;
                }
                if (!hasTargetY) {
                    dirY = 0;
                }
                if (!hasTargetX) {
                    dirX = 0;
                }
                direction = scaledDirections.length;
            }
            direction++;
        }

        // Returns false once both axes are finished and true while either still pursues a target.
        if ((phaseY != 0) && (phaseX != 0)) {
            return false;
        }
        return true;
    }
    
    /**
     * updates AI state
     */
    private void updateBehavior(int selectedSlot, int teamOrigin, int selectedOrigin, int enemyCount) {
        // teamOrigin lies on the posY axis and selectedOrigin on the posX axis, matching the dataY
        // and dataX that update passes in.
        switch(state) {
            case 0: 
                // Players that are not selected pick targets and drift within their leash; the
                // selected player just keeps moving and pays staminaDrain per interval.
                if(slot != selectedSlot) {
                    if(sign > 0) {
                        // On side 1, a player still behind selectedOrigin + sign with no posX
                        // target yet is sent to that line.
                        if(posX < selectedOrigin + sign && !hasTargetY && side == 1) {
                            targetPosX = selectedOrigin + sign;
                            hasTargetY = true;
                        }
                        if(side == 0 && Formation.mode != 14 && Formation.mode != 16 && Formation.mode != 17) {
                            // The product of the two distances to the Formation cursor serves as a
                            // closeness test; 20 by 40 gives 800, below the 900 limit.
                            int opfActive = Math.abs(posX-Formation.cursorY) * Math.abs(posY-Formation.cursorX);
                            // A player short of the cursor that is as fast as enemyCount, or
                            // close, heads past the cursor along the Formation step. The offset is
                            // the smaller axis distance, capped at 300: distances of 500 and 100
                            // give targetPosX = cursorY + stepY*100.
                            if(posX < Formation.cursorY && ((maxSpeed >= enemyCount) || opfActive < 900) && Formation.mode != 15) {
                                opfActive = 0;
                                opfActive = Math.abs(posX-Formation.cursorY);
                                if(Math.abs(posY-Formation.cursorX) < opfActive) opfActive = Math.abs(posY-Formation.cursorX);
                                if(opfActive > 300) opfActive = 300;
                                targetPosX = Formation.cursorY + Formation.stepY*opfActive;
                                targetPosY = Formation.cursorX + Formation.stepX*opfActive;
                                // A target past 11000 falls back to the cursor itself; targetPosY
                                // is held between 100 and 6400, with values above 6500 pulled to
                                // 6400.
                                if(targetPosX > 11000) {
                                    targetPosX = Formation.cursorY;
                                    targetPosY = Formation.cursorX;
                                }
                                if(targetPosY < 100) targetPosY = 100;
                                else if(targetPosY > 6500) targetPosY = 6400;
                                hasTargetY = true;
                                hasTargetX = true;
                            } else {
                                // Otherwise only posX aims at the cursor, and posY also does so in
                                // mode 15.
                                targetPosX = Formation.cursorY;
                                hasTargetY = true;
                                if(Formation.mode == 15) {
                                    targetPosY = Formation.cursorX;
                                    hasTargetX = true;
                                }
                            }
                        }
                    } else {
                        // Mirror of the positive-sign branch, which also requires a negative
                        // Formation.stepY and falls back to the cursor when targetPosX drops below
                        // 100.
                        if(posX > selectedOrigin + sign && !hasTargetY && side == 1) {
                            targetPosX = selectedOrigin + sign;
                            hasTargetY = true;
                        }
                        if(side == 0 && Formation.mode != 14 && Formation.mode != 16 && Formation.mode != 17) {
                            int opfActive = Math.abs(posX-Formation.cursorY) * Math.abs(posY-Formation.cursorX);
                            if(posX > Formation.cursorY && Formation.stepY < 0 && ((maxSpeed >= enemyCount) || opfActive < 900) && Formation.mode != 15) {
                                opfActive = 0;
                                opfActive = Math.abs(posX-Formation.cursorY);
                                if(Math.abs(posY-Formation.cursorX) < opfActive) opfActive = Math.abs(posY-Formation.cursorX);
                                if(opfActive > 300) opfActive = 300;
                                targetPosX = Formation.cursorY + Formation.stepY*opfActive;
                                targetPosY = Formation.cursorX + Formation.stepX*opfActive;
                                if(targetPosX < 100) {
                                    targetPosX = Formation.cursorY;
                                    targetPosY = Formation.cursorX;
                                }
                                if(targetPosY < 100) targetPosY = 100;
                                else if(targetPosY > 6500) targetPosY = 6400;
                                hasTargetY = true;
                                hasTargetX = true;
                            } else {
                                targetPosX = Formation.cursorY;
                                hasTargetY = true;
                                if(Formation.mode == 15) {
                                    targetPosY = Formation.cursorX;
                                    hasTargetX = true;
                                }
                            }
                        }
                    }
                    
                    if(hasTargetX || hasTargetY) updatePath();
                    
                    // With no posY target the player holds while its anchor is leashX or more from
                    // the team origin. Within 500 of the origin it backs off at a sixth of a step;
                    // otherwise it drifts a sixth of a step unless that would leave it leashY or
                    // more from its anchor.
                    if(!hasTargetX) {
                        if(Math.abs(homeX - teamOrigin) >= leashX) {
                            velY = 0;
                        } else if (Math.abs(posY - teamOrigin) <= 500) {
                            // Evaluated left to right: a step of 7 is negated, divided by 6 and
                            // scaled, so with speedScale 2, -7/6 is -1 and the result is -2.
                            velY = scaledDirections[dirIndex][0] * -1/6 * speedScale;
                        } else {
                            int op = posY + velY;
                            if(Math.abs(homeX-op) >= leashY) velY = 0;
                            else velY = scaledDirections[dirIndex][0] / 6 * speedScale;
                        }
                    }
                    
                    // Players that are not selected lose one point per
                    // fatigueRate*(matchLength/180000)+1 ms; with matchLength 360000 and
                    // fatigueRate 10 that is every 21 ms.
                    if(System.currentTimeMillis() - lastTickTime >= fatigueRate*(RugbyCanvas.matchLength/180000) + 1) {
                        stamina = stamina - 1;
                        lastTickTime = System.currentTimeMillis();
                        if(stamina < 0) stamina = 0;
                    }
                } else {
                    // A stationary selected player is nudged to a sixth of a step in its current
                    // direction.
                    if((velX == 0) && velY == 0) {
                        velY = scaledDirections[dirIndex][0] / 6 * speedScale;
                        velX = scaledDirections[dirIndex][1] / 6 * speedScale;
                    }

                    if(System.currentTimeMillis() - lastTickTime >= fatigueRate*(RugbyCanvas.matchLength/180000)) {
                        stamina = stamina - staminaDrain;
                        lastTickTime = System.currentTimeMillis();
                        if(stamina < 0) stamina = 0;
                    }
                }
                
                // Inside this case state is always 0, so stamina decides: an exhausted player
                // moves at a fifth of its velocity, and mode 13 divides normal movement by
                // Formation.stepCount.
                if(stamina > 0 && state != 9) {
                    if(Formation.mode == 13) {
                        posX = posX + velX / Formation.stepCount;
                        posY = posY + velY / Formation.stepCount;
                    } else {
                        posX = posX + velX;
                        posY = posY + velY;
                    }
                } else {
                    posX = posX + velX / 5;
                    posY = posY + velY / 5;
                }
                
                // scale speed down as stamina drops
                if(stamina > 85) speedScale = maxSpeed;
                else if(stamina > 70) speedScale = maxSpeed - 1;
                else if(stamina > 55) speedScale = maxSpeed - 2;
                else if(stamina > 40) speedScale = maxSpeed - 3;
                else if(stamina > 25) speedScale = maxSpeed - 4;
                else if(stamina > 10) speedScale = maxSpeed - 5;
                
                // Above this, speedScale follows stamina in bands of 15, from full speed above 85
                // down to maxSpeed - 5 above 10, and is unchanged at 10 or below. With maxSpeed 4
                // and stamina 30, 4 - 4 gives 0, which this line raises to 1.
                if(speedScale <= 0) speedScale = 1;
                
                // Reaching a boundary drops the target for that axis and resets that velocity to a
                // sixth of a step.
                if(posY >= 6499) {
                    velY = scaledDirections[dirIndex][0] / 6 * speedScale;
                    posY = 6499;
                    hasTargetX = false;
                } else if (posY <= 1) {
                    velY = scaledDirections[dirIndex][0] / 6 * speedScale;
                    posY = 1;
                    hasTargetX = false;
                }
                if(posX >= 11900) {
                    velX = scaledDirections[dirIndex][1] / 6 * speedScale;
                    posX = 11900;
                    hasTargetY = false;
                } else if (posX <= 100) {
                    velX = scaledDirections[dirIndex][1] / 6 * speedScale;
                    posX = 100;
                    hasTargetY = false;
                }
                // Side-1 players outside mode 15 take their facing frame from Formation.typeIndex
                // instead of from steering.
                if(side == 1 && Formation.mode != 15) frame = Formation.typeIndex; 
                break;
            case 1: 
                // Arriving within 50 units on both axes moves state 1 to state 2 and makes this
                // player the team's selection, stored as slot - 1.
                if((hasTargetX || hasTargetY) && (Math.abs(posY - targetPosY) < 50) && (Math.abs(posX - targetPosX) < 50)) {
                    state = 2;
                    if(sign > 0) { 
                        RugbyCanvas.homeTeam.selected = slot - 1;
                    } else {
                        RugbyCanvas.awayTeam.selected = slot - 1;
                    }
                } else {
                    // While a target is set it is recomputed every tick from the current origins,
                    // so the player follows them; moveMode picks the offset and sign picks the
                    // side of selectedOrigin.
                    if(hasTargetX || hasTargetY) {
                        switch(moveMode) {
                            case 2: 
                                targetPosY = teamOrigin + 50;
                                targetPosX = selectedOrigin;
                            break;
                            case 3: 
                            targetPosY = teamOrigin - 50;
                            targetPosX = selectedOrigin;
                            break;
                            case 4: 
                            targetPosY = teamOrigin + 33;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                    targetPosX = selectedOrigin - 50;
                                }
                            break;
                            case 5: 
                                targetPosY = teamOrigin - 33;
                                targetPosX = selectedOrigin;
                            break;
                            case 6: 
                                targetPosY = teamOrigin;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                   targetPosX = selectedOrigin - 50;
                                }
                            break;
                            default: 
                                targetPosY = teamOrigin;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                    targetPosX = selectedOrigin - 50;
                                }
                            break;
                        }
                        // Only targetPosY is clamped here; targetPosX is left to the position
                        // clamp at the end.
                        if(targetPosY >= 6499) {
                            targetPosY = 6499;
                        } else if (targetPosY <= 1) {
                            targetPosY = 1;
                        }
                        hasTargetX = true;
                        hasTargetY = true;
                        updatePath();
                    }
                    posX = posX + velX;
                    posY = posY + velY;
                    if(System.currentTimeMillis() - lastTickTime >= fatigueRate*(RugbyCanvas.matchLength/180000)) {
                        stamina = stamina - staminaDrain;
                        lastTickTime = System.currentTimeMillis();
                        if(stamina < 0) stamina = 0;
                    }
                }
            break;
            case 2: 
            case 4: 
                // Velocity is divided by speedScale, so speedScale 3 turns a step of 9 into 3.
                posX = posX + velX / speedScale;
                posY = posY + velY / speedScale;
                if(System.currentTimeMillis() - lastTickTime >= fatigueRate*(RugbyCanvas.matchLength/180000)) {
                    stamina = stamina - staminaDrain;
                    lastTickTime = System.currentTimeMillis();
                    if(stamina < 0) stamina = 0;
                }
            break;
            case 3: 
                // State 3 ends in state 4; on side 1 the player also takes over the team's
                // selection and the hasBall flag from the previously selected unit.
                if((hasTargetX || hasTargetY) && (Math.abs(posY - targetPosY) < 50) && (Math.abs(posX - targetPosX) < 50)) {
                    state = 4;
                    if(sign > 0 && side == 1) { 
                        RugbyCanvas.homeTeam.units[RugbyCanvas.homeTeam.selected].hasBall = false;
                        RugbyCanvas.homeTeam.selected = slot - 1;
                        hasBall = true;
                    } else if(sign < 0 && side == 1) { 
                        RugbyCanvas.awayTeam.units[RugbyCanvas.awayTeam.selected].hasBall = false;
                        RugbyCanvas.awayTeam.selected = slot - 1;
                        hasBall = true;
                    }
                } else {
                    if(hasTargetX || hasTargetY) {
                        // Offsets follow the moveMode pattern of state 1 but reach 100 units
                        // either side of teamOrigin.
                        switch(patrolMode) {
                            case 3: 
                                targetPosY = teamOrigin + 50;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                   targetPosX = selectedOrigin - 50;
                                }
                            break;
                            case 4: 
                                targetPosY = teamOrigin - 100;
                                targetPosX = selectedOrigin;
                            break;
                            case 2: 
                                targetPosY = teamOrigin;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                   targetPosX = selectedOrigin - 50;
                                }
                            break;
                            case 6: 
                                targetPosY = teamOrigin + 100;
                                targetPosX = selectedOrigin;
                            break;
                            case 5: 
                                targetPosY = teamOrigin - 50;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                    targetPosX = selectedOrigin - 50;
                                }
                            break;
                            default: 
                                targetPosY = teamOrigin;
                                if(sign > 0) {
                                    targetPosX = selectedOrigin + 50;
                                } else {
                                   targetPosX = selectedOrigin - 50;
                                }
                            break;
                        }
                        if(targetPosY >= 6499) {
                            targetPosY = 6499;
                        } else if (targetPosY <= 1) {
                            targetPosY = 1;
                        }
                        hasTargetX = true;
                        hasTargetY = true;
                        updatePath();
                    }
                    posX = posX + velX;
                    posY = posY + velY;
                    if(System.currentTimeMillis() - lastTickTime >= fatigueRate*(RugbyCanvas.matchLength/180000)) {
                        stamina = stamina - staminaDrain;
                        lastTickTime = System.currentTimeMillis();
                        if(stamina < 0) stamina = 0;
                    }
                }
            break;
            case 7: 
                // Timed states use 0 as not started: the first tick stamps the time and a later
                // tick ends the state. State 7 lasts 100 frames of RugbyCanvas.frameMillis, 5000
                // ms with 50 ms frames.
                if(attackStart == 0) {
                    attackStart = System.currentTimeMillis();
                } else if(System.currentTimeMillis() - attackStart > RugbyCanvas.frameMillis * 100L) {
                    attackStart = 0;
                    state = 0;
                }
            break;
            case 8: 
                // Lasts half as long as state 7; in mode 16 with patrolMode 1 it returns to state
                // 4 instead of 0.
                if(dodgeStart == 0) {
                    dodgeStart = System.currentTimeMillis();
                } else if(System.currentTimeMillis() - dodgeStart > RugbyCanvas.frameMillis * 100L / 2L) {
                    dodgeStart = 0;
                    if((Formation.mode == 16) && (patrolMode == 1)) {
                        state = 4;
                    } else {
                        state = 0;
                    }
                }
            break;
            case 10: 
                // A stun halts the player at once; after stunTime it returns to state 0, lowers
                // the team's sinBinned count and targets its anchor and selectedOrigin + sign.
                if(stunStart == 0) {
                    stunStart = System.currentTimeMillis();
                    velX = 0;
                    velY = 0;
                } else if(System.currentTimeMillis() - stunStart > stunTime) {
                    stunStart = 0;
                    state = 0;
                    if(sign > 0) {
                        RugbyCanvas.homeTeam.sinBinned = RugbyCanvas.homeTeam.sinBinned - 1;
                    } else {
                        RugbyCanvas.awayTeam.sinBinned = RugbyCanvas.awayTeam.sinBinned - 1;
                    }
                    targetPosX = selectedOrigin + sign;
                    targetPosY = homeX;
                    hasTargetY = true;
                    hasTargetX = true;
                }
            break;
            case 11: 
                // Same pattern over knockbackTime, lowering the injured count instead.
                if(knockbackStart == 0) {
                    velX = 0;
                    velY = 0;
                    knockbackStart = System.currentTimeMillis();
                } else if(System.currentTimeMillis() - knockbackStart > knockbackTime) {
                    knockbackStart = 0;
                    state = 0;
                    targetPosX = selectedOrigin + sign;
                    targetPosY = homeX;
                    hasTargetY = true;
                    hasTargetX = true;
                    if(sign > 0) {
                        RugbyCanvas.homeTeam.injured = RugbyCanvas.homeTeam.injured - 1;
                    } else {
                        RugbyCanvas.awayTeam.injured = RugbyCanvas.awayTeam.injured - 1;
                    }
                }
            break;
        }
        // Final clamp for every state, timed ones included, dropping the target on any axis that
        // reached an edge.
        if(posY >= 6499) {
            posY = 6499;
            hasTargetX = false;
        } else if(posY <= 1) {
            posY = 1;
            hasTargetX = false;
        }
        if(posX >= 11900) {
            posX = 11900;
            hasTargetY = false;
        } else if(posX <= 100) {
            posX = 100;
            hasTargetY = false;
        }
    }
    
    /**
     * updates the player state
     */
    public final void update(int dataSelected, int dataY, int dataX, int owner, int enemyCount) {
        // Written first, so updateBehavior for this player sees this call's owner.
        side = owner;
        if(side == 0) {
            // On side 0 only the selected slot gets a visible marker; 000000 is an octal zero,
            // which render treats as no marker.
            if(slot == dataSelected) {
                color = 0xff0000;
                hitLevel = 3;
            } else if(Math.abs(dataY-posY) <= 100 && Math.abs(dataX-posX) <= 100) {
                color = 000000;
                hitLevel = 2;
            } else if((Math.abs(dataY-posY) <= 200 && Math.abs(dataX-posX) <= 200)) {
                color = 000000;
                hitLevel = 1;
            } else {
                color = 000000;
                hitLevel = 0;
            }
        } else {
            // On side 1 other players keep their previous colour unless their sign is negative or
            // the mode is 7.
            if(slot == dataSelected) {
                color = 0x2222AA;
            } else if(sign < 0 || Formation.mode == 7) {
                color = 0x000000;
            }
        }

        // Only these modes move players; dataY and dataX become teamOrigin and selectedOrigin.
        if(Formation.mode == 12 || Formation.mode == 15 || Formation.mode == 13 || Formation.mode == 14 || Formation.mode == 16 || Formation.mode == 17) {
            updateBehavior(dataSelected, dataY, dataX, enemyCount);
        } else if(Formation.mode == 3 || Formation.mode == 4) {
            // recover stamina
            if(System.currentTimeMillis() - lastTickTime >= fatigueRate * staminaDrain) {
                // Modes 3 and 4 restore staminaDrain points every fatigueRate*staminaDrain ms up
                // to 500; other modes leave the player untouched.
                stamina = stamina + staminaDrain;
                lastTickTime = System.currentTimeMillis();
                if (stamina > 500) {
                    stamina = 500;
                }
            }
        }
    }
}
