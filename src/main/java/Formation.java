/*
 * Holds one team of players read from a bundled binary stats resource, and moves that team through
 * kickoffs, set restarts, passes and fired balls. The constructor reads 22 player records, adjusts
 * them by team type and direction, sorts them by slot, then calls reset to place the first
 * unitCount of them. Most methods pick a unit by a score over positions, reassign selected and
 * hasBall, and write positions or targets that Player2.update later acts on. Many fields are
 * static, so every Formation shares one cursor, one mode and one set of ball-flight values, and
 * updateState reads the mode that the other methods set. Positions pair posY with cursorX across a
 * 0 to 6500 width, and posX with cursorY along a 0 to 12000 length.
 */
import java.io.InputStream;
import java.util.Random;

public final class Formation
{
  /**
   * Column index into RugbyCanvas.teamNames and the entry number in the resource's offset table;
   * the constructor raises negative values to 0.
   */
  public int type;
  public String name;
  public String description;
  /**
   * Either 0 or 1; toggleSide and rebuildLineup flip it, and many placement and selection rules
   * branch on it.
   */
  public int side;
  /**
   * Sign of play along posX; offsets such as 1000 * direction push units ahead, and the
   * constructor multiplies the configured depths by it.
   */
  public int direction;
  /**
   * Index into units of the unit the team acts through; it starts at -1 and reset makes it 2.
   */
  public int selected;
  /**
   * Holds 22 entries once loading succeeds; most loops only touch the first unitCount, and
   * swapUnit draws replacements from index 8 upward.
   */
  public Player2[] units;
  public int points;
  public int index;
  /**
   * Seeded from the clock and shared by all teams, so rolls differ between runs.
   */
  public static Random random = new Random(System.currentTimeMillis());
  public int distance;
  public static boolean paused = false;
  public boolean active;
  /**
   * Game phase number shared by both teams; methods here set it and updateState switches on it.
   */
  public static int mode;
  /**
   * Number of units given targets by assignForward; it stops growing at unitCount, and retreatOne
   * lowers it but does nothing once it is 1.
   */
  public int stage;
  /**
   * Counterpart of stage for assignBackward; clearStates sets it back to 0.
   */
  public int altStage;
  public int injured;
  public int sinBinned;
  /**
   * Static, so the last team constructed decides 7 or 15 for both teams, and every team's loops
   * use it.
   */
  public static int unitCount = 7;
  public static int stepCount = 5;
  public static int resetDelay = 5;
  public boolean attacking = false;
  public static boolean autoFight = false;
  public static boolean reverse = false;
  public static boolean spawning = false;
  public boolean anyBlocked = false;
  /**
   * These five values are added to the stats as they load: A to speed, B to posA, C to fatigueRate
   * in hundreds, spacingA to posB and spacingB to posC.
   */
  public int startBoostA;
  public int startBoostB;
  public int startBoostC;
  public int spacingA;
  public int spacingB;
  /**
   * Added to offsetX at load, where it is 0; setBaseOffset records the value it last applied.
   */
  public int extraOffset;
  public int baseOffset;
  /**
   * Across-field focus point, compared with posY; cursorY is its along-field partner, compared
   * with posX.
   */
  public static int cursorX;
  public static int cursorY;
  /**
   * Across and along coordinates the ball leaves from, set by tryMove and fire.
   */
  public static int originX;
  public static int originY;
  /**
   * Where fire projects the ball to end before any edge trimming.
   */
  public static int projX;
  public static int projY;
  /**
   * Ball movement per step; stepX runs across the field on the posY axis and stepY along it on the
   * posX axis, as the projections in fire show.
   */
  public static int stepX;
  public static int stepY;
  public static int typeIndex;
  /**
   * Number of ball steps for the current throwIn or fire; both also store halfTravel from it.
   */
  public static int travel;
  /**
   * Reach used by tryMove, in the same units as positions.
   */
  public static int range;
  /**
   * Pause counts set by fire; updateState treats travel equal to pauseX as the moment a unit may
   * take the ball, and edge trimming sets both to -1.
   */
  public static int pauseY;
  public static int pauseX;
  public static int halfTravel;
  /**
   * Becomes 1 when throwIn, tryMove or fire releases the ball, and 0 again when a unit in
   * updateState takes it.
   */
  public static int moveFlag = 0;
  /**
   * Seven scratch unit indexes, -1 meaning empty; each method reuses them with its own meaning,
   * and slots[0] often holds a search result that selected then copies.
   */
  public int[] slots;
  /**
   * Scratch values for the nearest-unit searches; their last values stay readable after each call.
   */
  public int candidate = -1;
  public int bestScore = -1;
  public int deltaScore = -1;
  public int deltaX = 0;
  public int deltaY = 0;
  /**
   * Unit picked in setupFormation by highest posC and used by throwIn.
   */
  public int leader = -1;
  /**
   * Set to 0 by setupFormation; advanceRotation reduces it modulo the slot count to choose
   * selected.
   */
  public int rotation = -1;

  /**
   * Set by fire when its random roll comes up 1 for a ball projected off the field.
   */
  public static boolean blocked = false;


  public Formation(int type, int side, int direction)
  {
    // Negative types fall back to team 0, so the name lookups and the offset table read stay in
    // range at the low end.
    if(type < 0){
      type = 0;
    }
    // resetDelay is static, so every new team sets the shared value to 12.
    resetDelay = 12;
    points = 0;
    this.type = type;
    name = RugbyCanvas.teamNames[0][this.type];
    description = RugbyCanvas.teamNames[1][this.type];
    this.direction = direction;
    selected = -1;
    distance = 1;
    stage = 0;
    altStage = 0;

    injured = 0;
    sinBinned = 0;
    extraOffset = 0;
    // Always seven entries, enough for the 15-player formations that fill slots 0 to 6.
    slots = new int[7];


    for(int i = 0; i < slots.length; i++)
    {
      slots[i] = -1;
    }

    // Example: type 5 with direction 1 adds 1 to speed, posA and fatigue, and 2 to posB and posC;
    // with direction -1 the two spacings drop to 1. Types not listed use the default branch.
    switch(type)
    {
    case 0:
    case 1:
    case 2:
      startBoostA = 1;
      startBoostB = 1;
      startBoostC = 1;
      spacingA = 2;
      spacingB = 2;
      break;
    case 3:
    case 7:
    case 9:
      if(direction < 0)
      {
        startBoostA = 0;
        startBoostB = 0;
        startBoostC = 0;
        spacingA = 1;
        spacingB = 1;
        break;}
      startBoostA = 1;
      startBoostB = 1;
      startBoostC = 1;
      spacingA = 1;
      spacingB = 1;
      break;
    case 4:
    case 5:
    case 6:
      if(direction < 0)
      {
        startBoostA = 1;
        startBoostB = 1;
        startBoostC = 1;
        spacingA = 1;
        spacingB = 1;
        break;}
      startBoostA = 1;
      startBoostB = 1;
      startBoostC = 1; 
      spacingA = 2;
      spacingB = 2;
      break;
    default:
      if(direction < 0)
      {
        startBoostA = 0;
        startBoostB = 0;
        startBoostC = 0;
        spacingA = 0;
        spacingB = 0;
        break;}
      startBoostA = 1;
      startBoostB = 1;
      startBoostC = 1;
      spacingA = 1;
      spacingB = 1;
      break;
    }
    try
    {
      InputStream inputstream;
      // the header holds one little-endian offset per team, 4 bytes each
      (inputstream = "/Stats.dat".getClass().getResourceAsStream("/Stats.dat")).skip(4 * this.type);
      int i;
      int j;
      int k;
      // Reads a 32-bit little-endian value after the team's header entry and skips that many bytes
      // from there, so each offset counts from the end of its own entry. Example: type 2 skips 8
      // bytes, reads bytes 8 to 11, then skips the offset from byte 12.
      inputstream.skip((k = ((k = (j = (i = inputstream.read()) + (inputstream.read() << 8)) + (inputstream.read() << 16)) + (inputstream.read() << 24))));
      // All 22 records are read whatever unitCount is, so the units beyond the active ones are
      // always filled.
      units = new Player2[22];
      // && binds tighter than ||, so game mode 0 reads save byte 13 and any other mode reads byte
      // 14; a zero there means 7 players, anything else 15.
      if(RugbyCanvas.gameMode == 0 && RugbyCanvas.saveData[13] == 0 || (RugbyCanvas.gameMode != 0 && RugbyCanvas.saveData[14] == 0))
      {
        unitCount = 7;
      }else{
        unitCount = 15;
      }
      for(int l = 0; l < units.length; l++)
      {
        units[l] = new Player2();
        // Record layout: one length byte, that many single-byte characters, then rating, speed,
        // posA, posB and posC, three skipped bytes, offsetX, fatigue, and two position codes.
        int i1 = (i = inputstream.read());
        String s = "";
        for(int j1 = 0; j1 < i1; j1++)
        {
          // Each byte becomes one char, so names only hold codes 0 to 255.
          s = new StringBuffer().append(s).append((char)inputstream.read()).toString();
        }

        units[l].playerName = s;
        units[l].rating = inputstream.read();
        units[l].setSpeed(inputstream.read() + startBoostA);
        units[l].posA = inputstream.read() + startBoostB;
        units[l].posB = inputstream.read() + spacingA;
        units[l].posC = inputstream.read() + spacingB;
        inputstream.skip(3L);
        units[l].offsetX = inputstream.read() + extraOffset;
        // Example: a stored 3 with startBoostC 1 gives 400.
        units[l].fatigueRate = inputstream.read() * 100 + startBoostC * 100;
        // The first code chooses the 7-player layout and the second the 15-player layout; only the
        // one matching unitCount is used.
        int k1 = (i = inputstream.read());
        int i2 = (j = inputstream.read());
        if(unitCount == 7)
        {
          // Each code maps to a fixed second argument and a third argument scaled by direction, so
          // one table serves both ends; codes not listed, 0 included, fall back to code 0 with
          // 3000 and 100.
          switch(k1)
          {
          case 1:
            units[l].configure(k1, 2000, 100 * this.direction);
            break;

          case 2:
            units[l].configure(k1, 4500, 100 * this.direction);
            break;

          case 3:
            units[l].configure(k1, 3250, 500 * this.direction);
            break;

          case 4:
            units[l].configure(k1, 1000, 1000 * this.direction);
            break;

          case 5:
            units[l].configure(k1, 3250, 1000 * this.direction);
            break;

          case 6:
            units[l].configure(k1, 5500, 1000 * this.direction);
            break;

          case 7:
            units[l].configure(k1, 3250, 1500 * this.direction);
            break;

          default:
            units[l].configure(0, 3000, 100 * this.direction);
            break;
          }
        }else{
          // Same scheme for the fifteen codes of the larger side.
          switch(i2)
          {
          case 1:
            units[l].configure(i2, 2250, 100 * this.direction);
            break;

          case 2:
            units[l].configure(i2, 3250, 100 * this.direction);
            break;

          case 3:
            units[l].configure(i2, 4250, 100 * this.direction);
            break;

          case 4:
            units[l].configure(i2, 2700, 500 * this.direction);
            break;

          case 5:
            units[l].configure(i2, 3750, 500 * this.direction);
            break;

          case 6:
            units[l].configure(i2, 1700, 500 * this.direction);
            break;

          case 7:
            units[l].configure(i2, 4700, 500 * this.direction);
            break;

          case 8:
            units[l].configure(i2, 3200, 1000 * this.direction);
            break;

          case 9:
            units[l].configure(i2, 4200, 1000 * this.direction);
            break;

          case 10:
            units[l].configure(i2, 2250, 1000 * this.direction);
            break;

          case 11:
            units[l].configure(i2, 700, 1000 * this.direction);
            break;

          case 12:
            units[l].configure(i2, 5200, 1000 * this.direction);
            break;

          case 13:
            units[l].configure(i2, 1200, 1500 * this.direction);
            break;

          case 14:
            units[l].configure(i2, 5750, 1500 * this.direction);
            break;

          case 15:
            units[l].configure(i2, 3250, 1500 * this.direction);
            break;

          default:
            units[l].configure(0, 3000, 100 * this.direction);
            break;
          }
        }

        units[l].setLeash(30, 30);
      }

      inputstream.close();
      // Bubble sort by slot, with slots of 0 or less treated as 100 so unnumbered players sink to
      // the end; equal slots never swap, which keeps file order. Example: slots 3, 0, 1 end as 1,
      // 3, 0.
      boolean flag = true;
      while(flag)
      {
        flag = false;
        for(int k2 = 0; k2 < units.length - 1; k2++)
        {
          int j2 = units[k2].slot;
          int l2 = units[k2 + 1].slot;
          if(j2 <= 0)
          {
            j2 = 100;
          }
          if(l2 <= 0)
          {
            l2 = 100;
          }
          if(j2 > l2)
          {
            Player2 player2 = units[k2];
            units[k2] = units[k2 + 1];
            units[k2 + 1] = player2;
            flag = true;
          }
        }

      }
    }
    catch(Exception exception) {
      exception.getMessage();
    }
    reset(side);
  }

  public final void reset(int i)
  {
    // Clears the shared pause flag for both teams.
    paused = false;
    side = i;
    // The parameter is reused as the kickoff depth. It is 60 in tenths of the field's coordinate
    // unit and is multiplied by 100 below. The receiving side (1) is pushed back by 20 in the
    // direction of play. Example: direction -1 gives 40, which is posX 4000.
    i = 60;
    if(side == 1)
    {
      i += 20 * direction;
    }
    // Takes the ball from the previous carrier before unit 2 becomes carrier; -1 means there is
    // none yet.
    if(selected != -1)
    {
      units[selected].hasBall = false;
    }
    // Unit index 2 always starts with the ball. It is the anchor that every other unit's posX is
    // offset from, so it must be placed before the loop.
    selected = 2;
    units[selected].posX = i * 100;
    for(int j = 0; j < unitCount; j++)
    {
      if(j != selected)
      {
        // Each other unit stands at its sign offset along posX from the anchor.
        units[j].posX = units[selected].posX + units[j].sign;
      }
      units[j].posY = units[j].homeX;
      units[j].hasTargetY = false;
      units[j].hasTargetX = false;
      // With both target flags and the state cleared, every active unit is idle and the selection
      // methods will consider it.
      units[j].state = 0;
    }

    // Only side 0 gets the ball at kickoff, and the shared cursor jumps onto the carrier.
    if(side == 0)
    {
      units[selected].hasBall = true;
      cursorX = units[selected].posY;
      cursorY = units[selected].posX;
    }
    // Ends with one forward step for every active unit, then mode 1.
    moveForward();
    mode = 1;
  }

  public final void shiftPositions(int i)
  {
    // Applies to all 22 units, not just the active ones; fatigueRate moves by a hundred per point
    // to match its load scale. Example: -1 lowers posA by 1 and fatigueRate by 100.
    for(int j = 0; j < units.length; j++)
    {
      units[j].maxSpeed += i;
      units[j].posA += i;
      units[j].posB += i;
      units[j].posC += i;
      units[j].offsetX += i;
      units[j].fatigueRate += i * 100;
    }

  }

  public final void setBaseOffset(int i)
  {
    // Overwrites offsetX rather than adding to it, for all 22 units.
    for(int j = 0; j < units.length; j++)
    {
      units[j].offsetX = i + baseOffset;
    }

    extraOffset = i + baseOffset;
  }

  public final void toggleSide()
  {
    if(side == 0)
    {
      side = 1;
    } else
    {
      side = 0;
    }
    // The carrier goes idle, then resetTargets sends every other active unit to its line for the
    // new side.
    units[selected].state = 0;
    resetTargets();
  }

  public final void prepareStart()
  {
    for(int i = 0; i < unitCount; i++)
    {
      // Lines units up just off the field at -1, -21, -41 and so on, then takes one Right step
      // each. Example: index 3 starts at -61.
      units[i].posY = -(20 * i + 1);
      units[i].moveRight();
    }

  }

  public final void resetPositions()
  {
    for(int i = 0; i < unitCount; i++)
    {
      units[i].posY = units[i].homeX;
      // moveForward runs once for every unit placed, not once after the loop.
      moveForward();
    }

    // The cursor follows the carrier only when side is 0.
    if(side == 0)
    {
      cursorX = units[selected].posY;
      cursorY = units[selected].posX;
    }
  }

  public final void moveForward()
  {
    // Forward is Up for positive direction and Down otherwise; the other move methods mirror this,
    // with back swapping the two and the diagonal ones keeping their Right or Left part. A
    // direction of 0 takes the else branch.
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveUp();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveDown();
      }

    }
  }

  public final void moveForwardRight()
  {
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveUpRight();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveDownRight();
      }

    }
  }

  public final void moveRight()
  {
    // Sideways moves ignore direction.
    for(int i = 0; i < unitCount; i++)
    {
      units[i].moveRight();
    }

  }

  public final void moveBackRight()
  {
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveDownRight();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveUpRight();
      }

    }
  }

  public final void moveBack()
  {
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveDown();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveUp();
      }

    }
  }

  public final void moveBackLeft()
  {
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveDownLeft();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveUpLeft();
      }

    }
  }

  public final void moveLeft()
  {
    for(int i = 0; i < unitCount; i++)
    {
      units[i].moveLeft();
    }

  }

  public final void moveForwardLeft()
  {
    if(direction > 0)
    {
      for(int i = 0; i < unitCount; i++)
      {
        units[i].moveUpLeft();
      }

    } else
    {
      for(int j = 0; j < unitCount; j++)
      {
        units[j].moveDownLeft();
      }

    }
  }

  public final void clearCounters()
  {
    // Zeroes velocities of active units only; the others keep theirs.
    for(int i = 0; i < unitCount; i++)
    {
      units[i].velY = 0;
      units[i].velX = 0;
    }

  }

  public final void resetTargets()
  {
    for(int i = 0; i < unitCount; i++)
    {
      // Units in state 7 or above are left alone, keeping their state and targets.
      if(units[i].state >= 7)
      {
        continue;
      }
      if(i != selected)
      {
        // Side 1 lines units up at their sign offset from the carrier; side 0 sends them all to
        // the cursor's depth. Each goes to its home lane across the field.
        if(side == 1)
        {
          units[i].targetPosX = units[selected].posX + units[i].sign;
        } else
        {
          units[i].targetPosX = cursorY;
        }
        units[i].hasTargetY = true;
        units[i].targetPosY = units[i].homeX;
        units[i].hasTargetX = true;
      }
      // The carrier also returns to state 0, but gets no new target.
      units[i].state = 0;
    }

    moveForward();
  }

  public final void rebuildLineup()
  {
    // Side flips first, so the ball is given at the end only if the team was on side 0 when
    // called.
    if(side == 0)
    {
      side = 1;
    } else
    {
      side = 0;
    }
    // Clamps the cursor so the formation fits: across to 1000 to 5500, along to 2000 to 10000.
    // Example: cursorX 6000 becomes 5500 and cursorY 500 becomes 2000.
    if(cursorX - 1000 < 0)
    {
      cursorX = 1000;
    } else
    if(cursorX + 1000 > 6500)
    {
      cursorX = 5500;
    }
    if(cursorY - 2000 < 0)
    {
      cursorY = 2000;
    } else
    if(cursorY + 2000 > 12000)
    {
      cursorY = 10000;
    }
    for(int i = 0; i < slots.length; i++)
    {
      slots[i] = -1;
    }

    // Units in state 10 or 11 are skipped throughout the ranking.
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].state == 10 || units[j].state == 11)
      {
        continue;
      }
      // Insertion into a short ranking by posA, highest first, in slots 1 to 3 for 7 players or 1
      // to 6 for 15; ties keep the earlier unit and lower entries fall off the end. Example with
      // posA 5, 8, 6, 7 for units 0 to 3: slots 1 to 3 end as units 1, 3 and 2, and unit 0 drops
      // out.
      if(unitCount == 7)
      {
        if(slots[1] == -1)
        {
          slots[1] = j;
        } else
        if(units[j].posA > units[slots[1]].posA)
        {
          slots[3] = slots[2];
          slots[2] = slots[1];
          slots[1] = j;
        } else
        if(slots[2] == -1)
        {
          slots[2] = j;
        } else
        if(units[j].posA > units[slots[2]].posA)
        {
          slots[3] = slots[2];
          slots[2] = j;
        } else
        if(slots[3] == -1)
        {
          slots[3] = j;
        } else
        if(units[j].posA > units[slots[3]].posA)
        {
          slots[3] = j;
        }
        continue;
      }
      if(slots[1] == -1)
      {
        slots[1] = j;
      } else
      if(units[j].posA > units[slots[1]].posA)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = slots[2];
        slots[2] = slots[1];
        slots[1] = j;
      } else
      if(slots[2] == -1)
      {
        slots[2] = j;
      } else
      if(units[j].posA > units[slots[2]].posA)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = slots[2];
        slots[2] = j;
      } else
      if(slots[3] == -1)
      {
        slots[3] = j;
      } else
      if(units[j].posA > units[slots[3]].posA)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = j;
      } else
      if(slots[4] == -1)
      {
        slots[4] = j;
      } else
      if(units[j].posA > units[slots[4]].posA)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = j;
      } else
      if(slots[5] == -1)
      {
        slots[5] = j;
      } else
      if(units[j].posA > units[slots[5]].posA)
      {
        slots[6] = slots[5];
        slots[5] = j;
      } else
      if(slots[6] == -1)
      {
        slots[6] = j;
      } else
      if(units[j].posA > units[slots[6]].posA)
      {
        slots[6] = j;
      }
    }

    // Slot 0 goes to the highest-posC unit left out of the ranking; with 7 players slots 4 to 6
    // are -1, which no unit index matches.
    for(int k = 0; k < unitCount; k++)
    {
      if(k != slots[1] && k != slots[2] && k != slots[3] && k != slots[4] && k != slots[5] && k != slots[6])
      {
        if(units[k].state == 10 || units[k].state == 11)
        {
          continue;
        }
        if(slots[0] == -1)
        {
          slots[0] = k;
        } else
        if(units[k].posC > units[slots[0]].posC)
        {
          slots[0] = k;
        }
      }
    }

    // All unitCount units, state 10 or 11 included, move 1000 ahead of the cursor on their home
    // lane and face the direction of play with frame 0 or 4.
    for(int l = 0; l < unitCount; l++)
    {
      units[l].posX = cursorY + 1000 * direction;
      units[l].posY = units[l].homeX;
      units[l].dirty = true;
      units[l].velY = 0;
      units[l].velX = 0;
      if(direction > 0)
      {
        Player2 player2 = units[l];
        units[l].frame = 0;
        player2.dirIndex = 0;
      } else
      {
        Player2 player2_1 = units[l];
        units[l].frame = 4;
        player2_1.dirIndex = 4;
      }
    }

    // Example with cursorX 3000, cursorY 6000 and direction 1: slot 0 stands at 6300 along, and
    // slots 1 to 3 at 6100 along and 3000, 2900 and 3100 across.
    units[slots[0]].posY = cursorX;
    units[slots[0]].posX = cursorY + 300 * direction;
    units[slots[1]].posY = cursorX;
    units[slots[1]].posX = cursorY + 100 * direction;
    units[slots[2]].posY = cursorX - 100;
    units[slots[2]].posX = cursorY + 100 * direction;
    units[slots[3]].posY = cursorX + 100;
    units[slots[3]].posX = cursorY + 100 * direction;
    // Seven-player teams leave slots 4 to 6 empty, so only the larger side places them.
    if(unitCount != 7)
    {
      units[slots[4]].posY = cursorX - 50;
      units[slots[4]].posX = cursorY + 100 * direction;
      units[slots[5]].posY = cursorX + 50;
      units[slots[5]].posX = cursorY + 100 * direction;
      units[slots[6]].posY = cursorX;
      units[slots[6]].posX = cursorY + 200 * direction;
    }
    // Only placed units get state 5; the rest keep their state.
    for(int i1 = 0; i1 < slots.length; i1++)
    {
      if(slots[i1] >= 0)
      {
        units[slots[i1]].state = 5;
      }
    }

    // Slot 0 becomes carrier; it holds the ball only when the flip left side at 1.
    units[selected].hasBall = false;
    selected = slots[0];
    if(side == 1)
    {
      units[selected].hasBall = true;
    }
    clearCounters();
  }

  private void setupFormation()
  {
    int k;
    // Snaps the cursor to the nearer side edge, 0 or 6500, and sets k to +1 or -1 pointing from
    // that edge into the field, so all across offsets below grow inward. Example: cursorX 4000
    // gives edge 6500 and k -1.
    if(cursorX > 3250)
    {
      k = -1;
      cursorX = 6500;
    } else
    {
      k = 1;
      cursorX = 0;
    }
    int l = -1;
    leader = -1;
    for(int i = 0; i < slots.length; i++)
    {
      slots[i] = -1;
    }

    // The leader is the unit with the highest posC that is not in state 10 or 11. Every unit's stance
    // is reset here.
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].state != 10 && units[j].state != 11)
      {
        if(leader == -1)
        {
          leader = j;
        } else
        if(units[j].posC > units[leader].posC)
        {
          leader = j;
        }
      }
      units[j].stance = 0;
    }

    // Only side 1 gives the leader a stance, signed inward by k; throwIn later doubles it.
    if(side == 1)
    {
      units[leader].stance = 1 * k;
    }
    // l is the active unit with the highest posB; it may also be the leader, and then the leader
    // placement below overwrites its position.
    for(int i1 = 0; i1 < unitCount; i1++)
    {
      if(units[i1].state == 10 || units[i1].state == 11)
      {
        continue;
      }
      if(l == -1)
      {
        l = i1;
      } else
      if(units[i1].posB > units[l].posB)
      {
        l = i1;
      }
    }

    // The remaining active units are ranked by rating into slots 0 to 2 for 7 players or 0 to 6
    // for 15, highest first, with the same insertion pattern as rebuildLineup.
    for(int j1 = 0; j1 < unitCount; j1++)
    {
      if(j1 == leader || j1 == l || units[j1].state == 10 || units[j1].state == 11)
      {
        continue;
      }
      if(unitCount == 7)
      {
        if(slots[0] == -1)
        {
          slots[0] = j1;
        } else
        if(units[j1].rating > units[slots[0]].rating)
        {
          slots[2] = slots[1];
          slots[1] = slots[0];
          slots[0] = j1;
        } else
        if(slots[1] == -1)
        {
          slots[1] = j1;
        } else
        if(units[j1].rating > units[slots[1]].rating)
        {
          slots[2] = slots[1];
          slots[1] = j1;
        } else
        if(slots[2] == -1)
        {
          slots[2] = j1;
        } else
        if(units[j1].rating > units[slots[2]].rating)
        {
          slots[2] = j1;
        }
        continue;
      }
      if(slots[0] == -1)
      {
        slots[0] = j1;
      } else
      if(units[j1].rating > units[slots[0]].rating)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = slots[2];
        slots[2] = slots[1];
        slots[1] = slots[0];
        slots[0] = j1;
      } else
      if(slots[1] == -1)
      {
        slots[1] = j1;
      } else
      if(units[j1].rating > units[slots[1]].rating)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = slots[2];
        slots[2] = slots[1];
        slots[1] = j1;
      } else
      if(slots[2] == -1)
      {
        slots[2] = j1;
      } else
      if(units[j1].rating > units[slots[2]].rating)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = slots[2];
        slots[2] = j1;
      } else
      if(slots[3] == -1)
      {
        slots[3] = j1;
      } else
      if(units[j1].rating > units[slots[3]].rating)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = slots[3];
        slots[3] = j1;
      } else
      if(slots[4] == -1)
      {
        slots[4] = j1;
      } else
      if(units[j1].rating > units[slots[4]].rating)
      {
        slots[6] = slots[5];
        slots[5] = slots[4];
        slots[4] = j1;
      } else
      if(slots[5] == -1)
      {
        slots[5] = j1;
      } else
      if(units[j1].rating > units[slots[5]].rating)
      {
        slots[6] = slots[5];
        slots[5] = j1;
      } else
      if(slots[6] == -1)
      {
        slots[6] = j1;
      } else
      if(units[j1].rating > units[slots[6]].rating)
      {
        slots[6] = j1;
      }
    }

    // Ranked units get armed set; nothing here clears it on the others.
    for(int k1 = 0; k1 < slots.length; k1++)
    {
      if(slots[k1] >= 0)
      {
        units[slots[k1]].armed = true;
      }
    }

    for(int l1 = 0; l1 < unitCount; l1++)
    {
      if(units[l1].state != 10 && units[l1].state != 11)
      {
        units[l1].posY = units[l1].homeX;
        units[l1].posX = cursorY + 1000 * direction;
      }
      // State 6 goes to every unit, including those in state 10 or 11 that were left in place.
      units[l1].state = 6;
    }
    int i2;
    if(unitCount == 7)
    {
      i2 = 3;
    } else
    {
      i2 = 1;
    }
    // Ranked units stand in a row from the edge, 100 ahead of the cursor. Example with cursorX 0:
    // seven players use 600, 900 and 1200 across; fifteen use 600, 700 and so on to 1200.
    for(int j2 = 0; j2 < slots.length; j2++)
    {
      if(slots[j2] >= 0)
      {
        units[slots[j2]].posY = cursorX + (6 + i2 * j2) * 100 * k;
        units[slots[j2]].posX = cursorY + 100 * direction;
      }
    }

    // Unit l stands 1200 in from the edge and 800 ahead.
    units[l].posY = cursorX + 1200 * k;
    units[l].posX = cursorY + 800 * direction;
    // On side 1 the leader holds the ball on the edge at the cursor; otherwise it stands 700 in
    // and 500 ahead.
    if(side == 1)
    {
      units[leader].posY = cursorX;
      units[leader].posX = cursorY;
      units[leader].hasBall = true;
    } else
    {
      units[leader].posY = cursorX + 700 * k;
      units[leader].posX = cursorY + 500 * direction;
    }
    // The first ranked unit becomes selected, and rotation restarts at 0.
    rotation = 0;
    selected = slots[0];
  }

  public final void prepareOpposingTeam()
  {
    // Side must be set before setupFormation, which reads it for the leader's stance, ball and
    // place.
    side = 0;
    setupFormation();
  }

  public final void prepareThrowingTeam()
  {
    side = 1;
    setupFormation();
  }

  public final void advanceRotation()
  {
    if(unitCount == 7)
    {
      // Java's % keeps the sign, so Math.abs maps a negative rotation onto a valid slot. Example:
      // -4 % 3 is -1, selecting slots[1]. Rotation is not advanced here; the caller changes it
      // first.
      rotation %= 3;
      selected = slots[Math.abs(rotation)];
    } else{
      rotation %= 7;
      selected = slots[Math.abs(rotation)];
    }

  }

  public final void throwIn()
  {
    // Doubles the leader's stance, so the ±1 set by setupFormation becomes ±2.
    units[leader].stance *= 2;
    // Across-field gap from the leader to the receiver; the leader then steps Left from the high
    // edge or Right from the low edge.
    deltaScore = units[leader].posY - units[selected].posY;
    if(cursorX > 3250)
    {
      units[leader].moveLeft();
    } else
    {
      units[leader].moveRight();
    }
    stepY = 0;
    // The integer division happens before the multiply by 6, so a small table value can give 0. In
    // that case stepX is raised to 1 before travel is computed.
    stepX = Player2.scaledDirections[units[leader].frame][0] / (RugbyCanvas.defaultSpeed * 2) * 6;
    if(stepX == 0)
    {
      stepX = 1;
    }
    // Travel is the gap in steps, rounded up when the remainder exceeds half a step. Example: gap
    // 950 and stepX 60 give 15 steps with 50 left, so 16. A negative gap leaves a negative
    // remainder, so it is never rounded up.
    travel = Math.abs(deltaScore / stepX);
    if(deltaScore % stepX > stepX / 2)
    {
      travel++;
    }
    // Mode 18 with moveFlag 1 puts the ball in flight, and the leader lets go of it.
    mode = 18;
    halfTravel = travel / 2;
    moveFlag = 1;
    pauseY = 0;
    units[leader].hasBall = false;
  }

  public final void assignForward()
  {
    // Stops once every active unit has been counted.
    if(stage == unitCount)
    {
      return;
    }
    slots[0] = -1;
    deltaScore = 0;
    bestScore = 6500;
    for(int i = 0; i < unitCount; i++)
    {
      // Only idle units strictly ahead of the carrier in the direction of play are scored; with
      // direction 0 none qualifies.
      if(units[i].state == 0)
      {
        if(units[selected].posX - units[i].posX >= 0 || direction <= 0)
        {
          if(units[selected].posX - units[i].posX <= 0 || direction >= 0)
          {
            continue;
          }
        }
        // Manhattan distance to the cursor; the first candidate sets bestScore and later ones must
        // beat it, so ties keep the lower index.
        deltaScore = Math.abs(cursorX - units[i].posY) + Math.abs(cursorY - units[i].posX);
        if(slots[0] == -1)
        {
          bestScore = deltaScore;
          slots[0] = i;
        } else
        if(deltaScore < bestScore)
        {
          bestScore = deltaScore;
          slots[0] = i;
        }
      } else
      if(units[i].state == 1)
      {
        // A unit already in state 1 means an assignment is still running, so nothing new is
        // assigned, even if a candidate was found earlier.
        return;
      }
    }

    if(slots[0] == -1)
    {
      return;
    }
    // stage counts assignments, and its new value picks an offset from the carrier; stage 1 and
    // stage 7 or more use the default, half a step ahead. Example: stage 3 sends the pick 50 less
    // across, level with the carrier.
    stage++;
    switch(stage)
    {
    case 2:
      units[slots[0]].targetPosY = units[selected].posY + 50;
      units[slots[0]].targetPosX = units[selected].posX;
      break;

    case 3:
      units[slots[0]].targetPosY = units[selected].posY - 50;
      units[slots[0]].targetPosX = units[selected].posX;
      break;

    case 4:
      units[slots[0]].targetPosY = units[selected].posY + 33;
      units[slots[0]].targetPosX = units[selected].posX + (100 * direction) / 2;
      break;

    case 5:
      units[slots[0]].targetPosY = units[selected].posY - 33;
      units[slots[0]].targetPosX = units[selected].posX;
      break;

    case 6:
      units[slots[0]].targetPosY = units[selected].posY;
      units[slots[0]].targetPosX = units[selected].posX + (100 * direction) / 2;
      break;

    default:
      units[slots[0]].targetPosY = units[selected].posY;
      units[slots[0]].targetPosX = units[selected].posX + (100 * direction) / 2;
      break;
    }
    // Targets across are kept inside 1 to 6499.
    if(units[slots[0]].targetPosY >= 6499)
    {
      units[slots[0]].targetPosY = 6499;
    } else
    if(units[slots[0]].targetPosY <= 1)
    {
      units[slots[0]].targetPosY = 1;
    }
    units[slots[0]].hasTargetX = true;
    units[slots[0]].hasTargetY = true;
    // moveMode records the stage, which retreatOne uses to find this unit again.
    units[slots[0]].moveMode = stage;
    units[slots[0]].state = 1;
  }

  public final void retreatOne()
  {
    // Stage 1 is the floor; nothing changes there.
    if(stage == 1)
    {
      return;
    }
    stage--;
    // The carrier aims 200 across per index above 1 and 500 ahead. Near the low edge it is held at
    // 100 and sent 700 ahead; past 6500 the across offset is mirrored. Example: index 4 at posY
    // 6000 aims for 6600, which becomes 5400.
    units[selected].targetPosY = units[selected].posY + 200 * (selected - 1);
    units[selected].targetPosX = units[selected].posX + 500 * direction;
    if(units[selected].targetPosY < 100)
    {
      units[selected].targetPosY = 100;
      units[selected].targetPosX = units[selected].posX + 700 * direction;
    } else
    if(units[selected].targetPosY > 6500)
    {
      units[selected].targetPosY = units[selected].posY + 200 * (1 - selected);
    }
    units[selected].hasTargetX = true;
    units[selected].hasTargetY = true;
    // The next carrier is the first unit in state 2 whose moveMode equals the lowered stage; if
    // none matches, selected stays unchanged.
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].moveMode == stage && units[i].state == 2)
      {
        selected = i;
        break;
      }
    }

  }

  public final void assignBackward()
  {
    // Same selection as assignForward, but counted in altStage, held back by any unit in state 3
    // and using the offsets below; the pick goes to state 3 with patrolMode set to altStage.
    if(altStage == unitCount)
    {
      return;
    }
    slots[0] = -1;
    deltaScore = 0;
    bestScore = 6500;
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state == 0)
      {
        if(units[selected].posX - units[i].posX >= 0 || direction <= 0)
        {
          if(units[selected].posX - units[i].posX <= 0 || direction >= 0)
          {
            continue;
          }
        }
        deltaScore = Math.abs(cursorX - units[i].posY) + Math.abs(cursorY - units[i].posX);
        if(slots[0] == -1)
        {
          bestScore = deltaScore;
          slots[0] = i;
        } else
        if(deltaScore < bestScore)
        {
          bestScore = deltaScore;
          slots[0] = i;
        }
      } else
      if(units[i].state == 3)
      {
        return;
      }
    }

    if(slots[0] == -1)
    {
      return;
    }
    altStage++;
    // Example: altStage 4 sends the pick 100 less across, level with the carrier.
    switch(altStage)
    {
    case 2:
      units[slots[0]].targetPosY = units[selected].posY;
      units[slots[0]].targetPosX = units[selected].posX + 100 * direction;
      break;

    case 3:
      units[slots[0]].targetPosY = units[selected].posY + 50;
      units[slots[0]].targetPosX = units[selected].posX + 100 * direction;
      break;

    case 4:
      units[slots[0]].targetPosY = units[selected].posY - 100;
      units[slots[0]].targetPosX = units[selected].posX;
      break;

    case 5:
      units[slots[0]].targetPosY = units[selected].posY - 50;
      units[slots[0]].targetPosX = units[selected].posX + 100 * direction;
      break;

    case 6:
      units[slots[0]].targetPosY = units[selected].posY + 100;
      units[slots[0]].targetPosX = units[selected].posX;
      break;

    default:
      units[slots[0]].targetPosY = units[selected].posY + 100;
      units[slots[0]].targetPosX = units[selected].posX;
      break;
    }
    if(units[slots[0]].targetPosY >= 6499)
    {
      units[slots[0]].targetPosY = 6499;
    } else
    if(units[slots[0]].targetPosY <= 1)
    {
      units[slots[0]].targetPosY = 1;
    }
    units[slots[0]].hasTargetX = true;
    units[slots[0]].hasTargetY = true;
    units[slots[0]].state = 3;
    units[slots[0]].patrolMode = altStage;
  }

  public final boolean clearStates()
  {
    altStage = 0;
    units[selected].state = 0;
    // State 4 becomes 8 and every other state, 3 included, becomes 0; the result is always true.
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state == 4)
      {
        units[i].state = 8;
      } else
      if(units[i].state == 3)
      {
        units[i].state = 0;
      } else
      {
        units[i].state = 0;
      }
    }

    return true;
  }

  public final void chooseMove()
  {
    int i = 0;
    // Counts active units with lower posY than the carrier to decide which side to search first.
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].posY < units[selected].posY)
      {
        i++;
      }
    }

    // With more than half lower, tryIntercept, which looks at higher posY, goes first; otherwise
    // tryPursuit does. If both fail, every unit gets fresh targets and mode becomes 12.
    if(i > unitCount / 2)
    {
      if(!tryIntercept() && !tryPursuit())
      {
        resetTargets();
        mode = 12;
      }
    } else
    if(!tryPursuit() && !tryIntercept())
    {
      resetTargets();
      mode = 12;
    }
  }

  public final boolean tryPursuit()
  {
    // Side 0 only hands selection to the idle unit nearest the cursor, without moving the ball.
    if(side == 0)
    {
      if(findNearestIdle() == null)
        return false;
      selected = slots[0];
      mode = 12;
      return true;
    }
    slots[0] = -1;
    deltaX = 0;
    deltaY = 0;
    deltaScore = 0;
    bestScore = 6500;
    // On side 1 the search keeps idle units with lower posY than the carrier and picks the
    // smallest squared distance; squares fit in int, since 6500² plus 12000² is about 186 million.
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state != 0)
        continue;
      deltaX = units[selected].posY - units[i].posY;
      if(deltaX > 0 || side == 0)
      {
        deltaY = units[selected].posX - units[i].posX;
        deltaX *= deltaX;
        deltaY *= deltaY;
        deltaScore = deltaX + deltaY;
        if(slots[0] == -1)
        {
          bestScore = deltaScore;
          slots[0] = i;
        } else
        if(deltaScore < bestScore)
        {
          bestScore = deltaScore;
          slots[0] = i;
        }
      }
    }

    if(slots[0] == -1)
    {
      return false;
    } else
    {
      try
      {
        // The last computed deltas are passed, but tryMove recomputes them when the carrier has
        // the ball and ignores them otherwise. Any exception there counts as no move.
        return tryMove(slots[0], deltaX, deltaY);
      }
      catch(Exception exception)
      {
        exception.getMessage();
      }
      return false;
    }
  }

  public final boolean tryIntercept()
  {
    if(side == 0)
    {
      if(findNearestIdle() == null)
        return false;
      selected = slots[0];
      mode = 12;
      return true;
    }
    slots[0] = -1;
    deltaX = 0;
    deltaY = 0;
    deltaScore = 0;
    // The first candidate replaces this starting bestScore, so its value has no effect.
    bestScore = -6500;
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state != 0)
        continue;
      // Mirror of tryPursuit: only idle units with higher posY than the carrier count.
      deltaX = units[selected].posY - units[i].posY;
      if(deltaX < 0 || side == 0)
      {
        deltaY = units[selected].posX - units[i].posX;
        deltaX *= deltaX;
        deltaY *= deltaY;
        deltaScore = deltaX + deltaY;
        if(slots[0] == -1)
        {
          bestScore = deltaScore;
          slots[0] = i;
        } else
        if(deltaScore < bestScore)
        {
          bestScore = deltaScore;
          slots[0] = i;
        }
      }
    }

    if(slots[0] == -1)
    {
      return false;
    } else
    {
      try
      {
        return tryMove(slots[0], deltaX, deltaY);
      }
      catch(Exception exception)
      {
        exception.getMessage();
      }
      return false;
    }
  }

  private boolean tryMove(int i, int j, int k)
  {
    if(units[selected].hasBall)
    {
      // j is the receiver's gap across and k the carrier's lead along the field over the receiver.
      j = units[i].posY - units[selected].posY;
      k = units[selected].posX - units[i].posX;
      // Reach grows by 300 for every two points of posC. Example: posC 5 gives 900 and posC 4
      // gives 600.
      range = (units[selected].posC + 1) / 2 * 3 * 100;
      if(Math.abs(j) < range && Math.abs(k) < range)
      {
        // Within 100 on both axes the ball changes hands at once and play returns to mode 12.
        if(Math.abs(j) <= 100 && Math.abs(k) <= 100)
        {
          units[selected].hasBall = false;
          selected = i;
          units[selected].hasBall = true;
          mode = 12;
          return true;
        }
        // distance is the shorter of the two gaps; the receiver then takes one forward step.
        if(Math.abs(j) < Math.abs(k))
        {
          distance = Math.abs(j);
        } else
        {
          distance = Math.abs(k);
        }
        if(direction > 0)
        {
          units[i].moveUp();
        } else
        {
          units[i].moveDown();
        }
        int l;
        // Steps for the ball to cover the shorter axis at the receiver's speed. At least 1 so the
        // later divisions are valid. velX must be non-zero here or this division throws.
        if((l = Math.abs(distance / units[i].velX)) == 0)
        {
          l = 1;
        }
        // how far ahead of the carrier the receiver will be after l steps
        int i1 = (units[i].posX + units[i].velX * l) - units[selected].posX;
        // A receiver that would end behind the carrier stops the pass: always when direction is
        // not positive, and for positive direction only when minSpeed is 0 or mode is 14 or 16.
        // The ball's step then copies the carrier's velocity.
        if(direction > 0)
        {
          if(i1 < 0 && (RugbyCanvas.minSpeed == 0 || mode == 14 || mode == 16))
          {
            stepX = units[selected].velY;
            stepY = units[selected].velX;
            return false;
          }
        } else
        if(i1 > 0)
        {
          stepX = units[selected].velY;
          stepY = units[selected].velX;
          return false;
        }
        // Per-step ball movement spreads the gaps over l steps, rounded up by a remainder test.
        // Example: j 400, k -200, receiver velX 50 and a lead of 400 after the step: distance 200,
        // l 4, stepY 100, stepX 100, and stepCount |50 / 100| is 0, raised to 1.
        stepY = i1 / l;
        if(distance == 0)
        {
          distance = 1;
        }
        if(i1 % distance > i1 / 2)
        {
          stepY++;
        }
        stepX = j / l;
        if(j % distance > j / 2)
        {
          stepX++;
        }
        if(Math.abs(stepX) > Math.abs(stepY))
        {
          stepCount = Math.abs(units[i].velX / stepX);
        } else
        {
          stepCount = Math.abs(units[i].velX / stepY);
        }
        if(stepCount == 0)
        {
          stepCount = 1;
        }
        // Mode 13 with moveFlag 1 puts the ball in flight from the carrier's spot, and the
        // receiver becomes selected before it has the ball.
        mode = 13;
        moveFlag = 1;
        originX = units[selected].posY;
        originY = units[selected].posX;
        units[selected].hasBall = false;
        selected = i;
        return true;
      }
      // Out of reach: no pass, and the ball's step follows the carrier.
      stepX = units[selected].velY;
      stepY = units[selected].velX;
      return false;
    }
    // Without the ball there is nothing to pass.
    return false;
  }

  public final void regroupAtCursor()
  {
    // Same cursor clamp as rebuildLineup.
    if(cursorX - 1000 < 0)
    {
      cursorX = 1000;
    } else
    if(cursorX + 1000 > 6500)
    {
      cursorX = 5500;
    }
    if(cursorY - 2000 < 0)
    {
      cursorY = 2000;
    } else
    if(cursorY + 2000 > 12000)
    {
      cursorY = 10000;
    }
    int l = -1;
    for(int i = 0; i < unitCount; i++)
    {
      // dirty is set on every unit, even those skipped as state 10 or 11.
      units[i].dirty = true;
      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      if(l == -1)
      {
        l = i;
      } else
      if(units[i].posB > units[l].posB)
      {
        l = i;
      }
    }

    // The highest-posB active unit takes the ball at the cursor; the rest line up on their home
    // lanes at their sign offset along the field, all stopped and facing the direction of play.
    units[selected].hasBall = false;
    selected = l;
    units[selected].hasBall = true;
    units[selected].posX = cursorY;
    units[selected].posY = cursorX;
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].state == 10 || units[j].state == 11)
      {
        continue;
      }
      if(j != selected)
      {
        units[j].posX = units[selected].posX + units[j].sign;
        units[j].posY = units[j].homeX;
      }
      units[j].hasTargetY = false;
      units[j].hasTargetX = false;
      units[j].velY = 0;
      units[j].velX = 0;
      if(direction > 0)
      {
        Player2 player2 = units[j];
        units[j].frame = 0;
        player2.dirIndex = 0;
      } else
      {
        Player2 player2_1 = units[j];
        units[j].frame = 4;
        player2_1.dirIndex = 4;
      }
    }

  }

  public final void lineUpAtCursor()
  {
    bestScore = 6500;
    slots[0] = -1;
    int l = 0;
    // Picks the unit whose home lane is nearest cursorX, scanning only up to index unitCount - 2;
    // ties keep the lower index.
    for(int i = 0; i < unitCount - 1; i++)
    {

      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      l = Math.abs(units[i].homeX - cursorX);
      if(l < bestScore)
      {
        bestScore = l;
        slots[0] = i;
      }
    }

    // The old carrier loses the ball, and the new pick gets no ball here.
    units[selected].hasBall = false;
    selected = slots[0];
    for(int j = 0; j < unitCount; j++)
    {
      units[j].dirty = true;
      if(units[j].state == 10 || units[j].state == 11)
      {
        continue;
      }
      // Active units stand 1000 ahead of the cursor on their home lanes, stopped and facing
      // forward.
      units[j].posX = cursorY + 1000 * direction;
      units[j].posY = units[j].homeX;
      units[j].hasTargetY = false;
      units[j].hasTargetX = false;
      units[j].velY = 0;
      units[j].velX = 0;
      if(direction > 0)
      {
        Player2 player2 = units[j];
        units[j].frame = 0;
        player2.dirIndex = 0;
      } else
      {
        Player2 player2_1 = units[j];
        units[j].frame = 4;
        player2_1.dirIndex = 4;
      }
    }
  }

  public final void setSideOne()
  {
    side = 1;
    units[selected].hasBall = false;
    // A cursor within 1000 of either end moves to 3200 or 8800, and across it is fixed at 3300.
    // Example: cursorY 11500 becomes 8800.
    if(cursorY - 1000 < 0)
    {
      cursorY = 3200;
    } else
    if(cursorY + 1000 > 12000)
    {
      cursorY = 8800;
    }
    cursorX = 3300;
    for(int i = 0; i < unitCount; i++)
    {
      units[i].dirty = true;
      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      // Active units stand 1500 ahead of that line on their home lanes, and no unit holds the
      // ball.
      units[i].posX = cursorY + 1500 * direction;
      units[i].posY = units[i].homeX;
      units[i].hasTargetY = false;
      units[i].hasTargetX = false;
      units[i].velY = 0;
      units[i].velX = 0;
      if(direction > 0)
      {
        Player2 player2 = units[i];
        units[i].frame = 0;
        player2.dirIndex = 0;
      } else
      {
        Player2 player2_1 = units[i];
        units[i].frame = 4;
        player2_1.dirIndex = 4;
      }
    }

  }

  public final void setSideZero()
  {
    side = 0;
    bestScore = 6500;
    slots[0] = -1;
    int i1 = 0;
    // The carrier is the unit whose home lane is nearest 3300 across, again scanning only up to
    // index unitCount - 2.
    for(int i = 0; i < unitCount - 1; i++)
    {

      units[i].dirty = true;
      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      i1 = Math.abs(units[i].homeX - 3300);
      if(i1 < bestScore)
      {
        bestScore = i1;
        slots[0] = i;
      }
    }

    units[selected].hasBall = false;
    selected = slots[0];
    units[selected].hasBall = true;
    // Only the carrier moves onto cursorX; every active unit stands level with cursorY.
    units[selected].posY = cursorX;
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].state == 10 || units[j].state == 11)
      {
        continue;
      }
      units[j].posX = cursorY;
      if(j != selected)
      {
        units[j].posY = units[j].homeX;
      }
      units[j].hasTargetY = false;
      units[j].hasTargetX = false;
      units[j].velY = 0;
      units[j].velX = 0;
      if(direction > 0)
      {
        Player2 player2 = units[j];
        units[j].frame = 0;
        player2.dirIndex = 0;
      } else
      {
        Player2 player2_1 = units[j];
        units[j].frame = 4;
        player2_1.dirIndex = 4;
      }
    }

  }

  public final void formCenter()
  {
    // Depth 100 for direction -1 and 20 for direction +1, in hundreds. Example: 20 becomes posX
    // 2000.
    int l = 60 + 40 * direction * -1;
    slots[0] = -1;
    // The highest-posB active unit, ties to the lower index, takes the ball.
    for(int i = 0; i < unitCount; i++)
    {
      units[i].dirty = true;
      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      if(slots[0] == -1)
      {
        slots[0] = i;
      } else
      if(units[i].posB > units[slots[0]].posB)
      {
        slots[0] = i;
      }
    }

    units[selected].hasBall = false;
    selected = slots[0];
    units[selected].hasBall = true;
    // It stands at the depth above and at cursorX; the rest stand 1000 ahead of it.
    units[selected].posX = l * 100;
    units[selected].posY = cursorX;
    for(int j = 0; j < unitCount; j++)
    {
      if(units[j].state != 10 && units[j].state != 11)
      {
        if(j != selected)
        {
          units[j].posX = units[selected].posX + 1000 * direction;
        }
        units[j].velY = 0;
        units[j].velX = 0;
      }
      // Velocities and both attack flags are cleared on all unitCount units, including those in
      // state 10 or 11.
      units[j].velY = 0;
      units[j].velX = 0;
      units[j].quickAttack = false;
      units[j].heavyAttack = false;
    }

    // index goes back to 0 unless the shared reverse flag is set.
    if(!reverse)
    {
      index = 0;
    }
  }

  public final void resetLine()
  {
    units[selected].hasBall = false;
    // Depth 11000 for direction 1 and 1000 for direction -1; no unit keeps the ball.
    int l = (60 + 50 * direction) * 100;
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state == 10 || units[i].state == 11)
      {
        continue;
      }
      units[i].posY = units[i].homeX;
      units[i].posX = l;
      units[i].velY = 0;
      units[i].velX = 0;
      units[i].quickAttack = false;
      units[i].heavyAttack = false;
    }

  }

  public final int chooseBehavior()
  {
    // k is a reach scaled from posB and RugbyCanvas.defaultSpeed. Example: posB 6 and defaultSpeed
    // 2 give (60 - 8) * 30, which is 1560.
    int k = (units[selected].posB * 10 - 4 * (units[selected].posB / 3)) * ((10 * RugbyCanvas.defaultSpeed) / 4 * 6);
    deltaScore = 0;
    // Distance from the 1000 or 11000 line, chosen by direction; within 3000 the result is 6.
    if(direction > 0)
    {
      deltaScore = Math.abs(units[selected].posX - 1000);
    } else
    {
      deltaScore = Math.abs(units[selected].posX - 11000);
    }
    if(deltaScore < 3000)
    {
      return 6;
    }
    // If the reach from posY passes 6500 the carrier takes a forward Right step; if the reach
    // exceeds posY it takes a forward Left step. Either returns 7, and -1 means no change.
    if((k + units[selected].posY) > 6500)
    {
      if(direction > 0)
      {
        units[selected].moveUpRight();
      } else
      {
        units[selected].moveDownRight();
      }
      return 7;
    }
    if((k - units[selected].posY) > 0)
    {
      if(direction > 0)
      {
        units[selected].moveUpLeft();
      } else
      {
        units[selected].moveDownLeft();
      }
      return 7;
    } else
    {
      return -1;
    }
  }

  public final boolean anyBehind()
  {
    for(int i = 0; i < unitCount; i++)
    {
      if(i == selected)
      {
        continue;
      }
      // True once any unit other than the carrier is behind the cursor's depth in the direction of
      // play; direction 0 always gives false.
      if(cursorY - units[i].posX > 0 && direction > 0)
      {
        return true;
      }
      if(cursorY - units[i].posX < 0 && direction < 0)
      {
        return true;
      }
    }

    return false;
  }

  // sends the ball from the selected unit along its facing
  public final void fire(int i)
  {
    // Steps are the facing table value over twice defaultSpeed, times 12, twice the throwIn
    // factor; the integer division comes first, so a small entry gives a step of 0.
    mode = 15;
    stepY = Player2.scaledDirections[units[selected].frame][1] / (RugbyCanvas.defaultSpeed * 2) * 12;
    stepX = Player2.scaledDirections[units[selected].frame][0] / (RugbyCanvas.defaultSpeed * 2) * 12;
    typeIndex = units[selected].frame;
    originX = units[selected].posY;
    originY = units[selected].posX;
    // travel scales with posB and the power i, and the pauses with both in coarser steps. Example:
    // i 8 and posB 6 give travel 48 and pauses of 2 * 2 = 4.
    travel = units[selected].posB * i;
    pauseX = pauseY = (i / 4) * (units[selected].posB / 3);
    projX = originX + stepX * travel;
    projY = originY + stepY * travel;
    // anyBlocked is only refreshed for a positive sign and direction; otherwise it keeps its last
    // value.
    if(units[selected].sign > 0 && direction > 0)
    {
      anyBlocked = anyBehind();
    }
    // The field plus a 100 margin is the allowed area for the projected point.
    if(projX > 6600 || projX < -100 || projY > 12100 || projY < -100)
    {
      // A random roll below posB * 5, or below 5 when posB is 0, decides the outcome: 1 sets
      // blocked and keeps the full travel, and anything else trims travel by the steps past the
      // edge and sets both pauses to -1. Example: projX 7000 with stepX 40 removes 10 steps.
      int j = units[selected].posB != 0 ? Math.abs(random.nextInt() % (units[selected].posB * 5)) : Math.abs(random.nextInt() % 5);
      if(j == 1)
      {
        blocked = true;
      } else
      {
        blocked = false;
        deltaScore = 0;
        if(projX > 6600)
        {
          deltaScore = projX - 6600;
          deltaScore = Math.abs(deltaScore / stepX);
          travel -= deltaScore;
          pauseY = pauseX = -1;
        } else
        if(projX < -100)
        {
          deltaScore = projX + 100;
          deltaScore = Math.abs(deltaScore / stepX);
          travel -= deltaScore;
          pauseY = pauseX = -1;
        } else
        if(projY > 12100)
        {
          deltaScore = projY - 12100;
          deltaScore = Math.abs(deltaScore / stepY);
          travel -= deltaScore;
          pauseY = pauseX = -1;
        } else
        if(projY < -100)
        {
          deltaScore = projY + 100;
          deltaScore = Math.abs(deltaScore / stepY);
          travel -= deltaScore;
          pauseY = pauseX = -1;
        }
      }
    }
    // With pauseY at -1 the midpoint becomes (travel + 1) / 2.
    halfTravel = (travel - pauseY) / 2;
    moveFlag = 1;
    units[selected].hasBall = false;
  }

  public final Player2 swapUnit(Player2 outgoing)
  {
    Player2 replacement = null;
    int i = -1;
    // Indexes from 8 up form the reserve bench. Equal cost wins over a heavier but different unit
    // only while its stamina is above half of the current pick.
    for(int j = 8; j < units.length; j++)
    {
      // Units in state 9 are never chosen.
      if(units[j].state == 9)
      {
        continue;
      }
      if(replacement == null)
      {
        replacement = units[j];
        i = j;
        continue;
      }
      // With the same fatigueRate as the outgoing unit, a candidate needs more than half the
      // current pick's stamina; otherwise it needs more stamina outright.
      if(units[j].fatigueRate == outgoing.fatigueRate)
      {
        if(units[j].stamina > replacement.stamina / 2L)
        {
          replacement = units[j];
          i = j;
        }
        continue;
      }
      if(units[j].stamina > replacement.stamina)
      {
        replacement = units[j];
        i = j;
      }
    }

    if(replacement != null)
    {
      // The replacement inherits the outgoing lane, sign, velocity and facing, enters at 5 across
      // and 6000 along, and heads to its line as in resetTargets.
      replacement.homeX = outgoing.homeX;
      replacement.sign = outgoing.sign;
      replacement.velY = outgoing.velY;
      replacement.velX = outgoing.velX;
      replacement.frame = outgoing.frame;
      replacement.posY = 5;
      replacement.posX = 6000;
      if(side == 1)
      {
        replacement.targetPosX = units[selected].posX + replacement.sign;
      } else
      {
        replacement.targetPosX = cursorY;
      }
      replacement.hasTargetY = true;
      replacement.targetPosY = replacement.homeX;
      replacement.hasTargetX = true;
      // A unit's index is its slot number less one; the replacement takes over the outgoing slot.
      replacement.slot = outgoing.slot;
      // The outgoing unit takes the index the replacement left. With no eligible unit nothing
      // changes and null is returned.
      units[outgoing.slot - 1] = replacement;
      units[i] = outgoing;
    }
    return replacement;
  }

  public final Player2 findNearestIdle()
  {
    // Manhattan distance from each idle active unit to the cursor; ties keep the lower index. The
    // index stays in slots[0] for callers, and null means no idle unit.
    slots[0] = -1;
    deltaScore = 0;
    bestScore = 6500;
    for(int i = 0; i < unitCount; i++)
    {
      if(units[i].state != 0)
      {
        continue;
      }
      deltaScore = Math.abs(cursorX - units[i].posY) + Math.abs(cursorY - units[i].posX);
      if(slots[0] == -1)
      {
        bestScore = deltaScore;
        slots[0] = i;
      } else
      if(deltaScore < bestScore)
      {
        bestScore = deltaScore;
        slots[0] = i;
      }
    }

    if(slots[0] == -1)
    {
      return null;
    } else
    {
      return units[slots[0]];
    }
  }

  public final void updateState()
  {
    // Animations advance for all 22 units every call, even when RugbyCanvas.state 3 stops the
    // rest.
    for(int i = 0; i < units.length; i++)
    {
      units[i].animation.update();
    }
    if(RugbyCanvas.state == 3)
    {
      return;
    }
    label0:
    switch(mode)
    {
    // Mode 15 follows fire: the idle unit nearest the cursor runs to it and the others to their
    // lanes at its depth.
    case 15:
      findNearestIdle();
      int i1 = 0;
      do
      {
        if(i1 >= unitCount)
        {
          break;
        }
        if(units[i1].state >= 7)
        {
          i1++;
          continue;
        }
        if(i1 == slots[0])
        {
          units[i1].targetPosY = cursorX;
          units[i1].targetPosX = cursorY;
          units[i1].hasTargetX = true;
          units[i1].hasTargetY = true;
        } else
        {
          units[i1].targetPosY = units[i1].homeX;
          units[i1].targetPosX = cursorY;
          units[i1].hasTargetX = true;
          units[i1].hasTargetY = true;
        }
        i1++;
      } while(true);
      // When travel equals pauseX, the first active unit within 100 of the cursor on both axes
      // takes the ball. A random roll from 0 to posC * 10 - 1 that comes out 1 gives mode 2 with
      // attacking set; otherwise side 0 goes to mode 20 and side 1 to mode 12. Taken or not, the
      // case ends here.
      if(travel == pauseX)
      {
        i1 = 0;
        do
        {
          if(i1 >= unitCount)
          {
            break label0;
          }
          if(units[i1].state >= 7 || Math.abs(units[i1].posY - cursorX) > 100 || Math.abs(units[i1].posX - cursorY) > 100)
          {
            i1++;
            continue;
          }
          units[selected].hasBall = false;
          selected = i1;
          units[selected].hasBall = true;
          stepX = units[selected].velY;
          stepY = units[selected].velX;
          typeIndex = units[selected].frame;
          travel = 0;
          moveFlag = 0;
          i1 = Math.abs(random.nextInt() % (units[i1].posC * 10));
          if(i1 == 1)
          {
            mode = 2;
            attacking = true;
          } else
          if(side == 0)
          {
            mode = 20;
          } else
          {
            mode = 12;
          }
          units[selected].state = 0;
          resetTargets();
          // Setting i1 to unitCount ends the scan, and the next pass leaves the whole switch.
          i1 = unitCount;
        } while(true);
      }
      // Otherwise the check below runs only once moveFlag is 0.
      if(moveFlag != 0)
        break;
      for(int j1 = 0; j1 < unitCount; j1++)
      {
        if(units[j1].state >= 7 || Math.abs(units[j1].posY - cursorX) > 100 || Math.abs(units[j1].posX - cursorY) > 100)
        {
          continue;
        }
        units[selected].hasBall = false;
        selected = j1;
        units[selected].hasBall = true;
        stepX = units[selected].velY;
        stepY = units[selected].velX;
        typeIndex = units[selected].frame;
        if(side == 0)
        {
          mode = 20;
        } else
        {
          mode = 12;
        }
        units[selected].state = 0;
        resetTargets();
        j1 = unitCount;
      }

      break;

    case 16:
      // Idle units spread across in even bands of 65 over the units not yet counted by altStage,
      // in hundreds. Example: 7 players and altStage 2 give 1300, 2600, 3900 and so on, each 200
      // ahead of the carrier plus its sign. With a divisor of 0 the catch keeps 40.
      int j = 40;
      try
      {
        j = 65 / (unitCount - altStage);
      }
      catch(Exception exception)
      {
        exception.getMessage();
      }
      int k1 = 1;
      for(int k = 0; k < unitCount; k++)
      {
        if(units[k].state != 0)
        {
          continue;
        }
        units[k].targetPosY = j * 100 * k1;
        units[k].targetPosX = units[selected].posX + (200 * direction + units[k].sign);
        units[k].hasTargetX = true;
        units[k].hasTargetY = true;
        k1++;
      }

      break;

    case 17:
      // Same spread as mode 16, counted by stage.
      int l = 65 / (unitCount - stage);
      int l1 = 1;
      for(int l2 = 0; l2 < unitCount; l2++)
      {
        if(units[l2].state != 0)
        {
          continue;
        }
        units[l2].targetPosY = l * 100 * l1;
        units[l2].targetPosX = units[selected].posX + (200 * direction + units[l2].sign);
        units[l2].hasTargetX = true;
        units[l2].hasTargetY = true;
        l1++;
      }

      break;

    case 14:
      // Mode 14: the idle unit nearest the cursor and the carrier head for it; other idle units
      // fan out 400 across per index above 1 and 200 ahead, with the same edge rules as retreatOne
      // but 300 ahead at the low edge.
      findNearestIdle();
      for(int i2 = 0; i2 < unitCount; i2++)
      {
        if(units[i2].state != 0)
        {
          continue;
        }
        if(i2 != slots[0] && i2 != selected)
        {
          units[i2].targetPosY = units[selected].posY + 400 * (i2 - 1);
          units[i2].targetPosX = units[selected].posX + (200 * direction + units[i2].sign);
          if(units[i2].targetPosY < 100)
          {
            units[i2].targetPosY = 100;
            units[i2].targetPosX = units[selected].posX + (300 * direction + units[i2].sign);
          } else
          if(units[i2].targetPosY > 6500)
          {
            units[i2].targetPosY = units[selected].posY + 400 * (1 - i2);
          }
        } else
        {
          units[i2].targetPosY = cursorX;
          units[i2].targetPosX = cursorY;
        }
        units[i2].hasTargetX = true;
        units[i2].hasTargetY = true;
      }

      break;

    case 13:
      // Mode 13 acts only while the ball is in flight and side is 0.
      if(moveFlag != 1 || side != 0)
      {
        break;
      }
      for(int j2 = 0; j2 < unitCount; j2++)
      {
        if(units[j2].state != 0)
        {
          continue;
        }
        // Once any idle unit is within 50 of the cursor, the shared spawning flag is set; from
        // then on each idle unit checked rolls below 11 - posC, or 2 if that is 0, and a 0 takes
        // the ball. Example: posC 8 gives a 1 in 3 chance. A miss clears the flag.
        if(Math.abs(units[j2].posY - cursorX) < 50 && Math.abs(units[j2].posX - cursorY) < 50)
        {
          spawning = true;
        }
        if(!spawning)
        {
          continue;
        }
        int j3;
        if((j3 = 11 - units[j2].posC) == 0)
        {
          j3 = 2;
        }
        if((j3 = Math.abs(random.nextInt() % j3)) != 0)
        {
          spawning = false;
          continue;
        }
        units[selected].hasBall = false;
        selected = j2;
        units[selected].hasBall = true;
        stepX = units[selected].velY;
        stepY = units[selected].velX;
        typeIndex = units[selected].frame;
        moveFlag = 0;
        mode = 20;
        resetTargets();
        j2 = unitCount;
      }

      break;
    }
    // For direction 1 on side 1 outside mode 7, the nearest unit within reach on each side of the
    // carrier is marked. Reach is (posC + 1) / 2 * 3 in hundreds, and gaps are divided by 100
    // first; colors of all unitCount units are cleared beforehand.
    if(direction > 0 && side == 1 && mode != 7)
    {
      candidate = -1;
      deltaX = 0;
      deltaY = 0;
      deltaScore = 0;
      bestScore = 6500;
      for(int k2 = 0; k2 < unitCount; k2++)
      {
        units[k2].color = 0;
        if(units[k2].state >= 7)
        {
          continue;
        }
        deltaX = (units[selected].posY - units[k2].posY) / 100;
        deltaY = (units[selected].posX - units[k2].posX) / 100;
        int k3 = (units[selected].posC + 1) / 2 * 3;
        if(deltaX > 0 && Math.abs(deltaX) <= k3 && Math.abs(deltaY) <= k3)
        {
          deltaX *= deltaX;
          deltaY *= deltaY;
          deltaScore = deltaX + deltaY;
          if(candidate == -1)
          {
            bestScore = deltaScore;
            candidate = k2;
          } else
          if(deltaScore < bestScore)
          {
            bestScore = deltaScore;
            candidate = k2;
          }
        }
      }

      if(candidate != -1)
      {
        units[candidate].color = 3381742;
      }
      candidate = -1;
      deltaX = 0;
      deltaY = 0;
      deltaScore = 0;
      bestScore = -6500;
      // The second pass takes the other side, higher posY; the carrier itself has gap 0 and is
      // never marked.
      for(int l3 = 0; l3 < unitCount; l3++)
      {
        if(units[l3].state >= 7)
        {
          continue;
        }
        deltaX = (units[selected].posY - units[l3].posY) / 100;
        deltaY = (units[selected].posX - units[l3].posX) / 100;
        int l4 = (units[selected].posC + 1) / 2 * 3;
        if(deltaX < 0 && Math.abs(deltaX) <= l4 && Math.abs(deltaY) <= l4)
        {
          deltaX *= deltaX;
          deltaY *= deltaY;
          deltaScore = deltaX + deltaY;
          if(candidate == -1)
          {
            bestScore = deltaScore;
            candidate = l3;
          } else
          if(deltaScore < bestScore)
          {
            bestScore = deltaScore;
            candidate = l3;
          }
        }
      }

      if(candidate != -1)
      {
        units[candidate].color = 3381742;
      }
    }
    for(int k4 = 0; k4 < unitCount; k4++)
    {
      // Each active unit updates against selected + 1, which matches the slot numbering swapUnit
      // relies on, plus the carrier's position, the side and the carrier's maxSpeed.
      units[k4].update(selected + 1, units[selected].posY, units[selected].posX, side, units[selected].maxSpeed);
    }

  }
}
