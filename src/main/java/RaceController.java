final class RaceController
{
   /**
    * Six key sequences matched in parallel by processCheatKey. Each row completes on its own when
    * its bytes arrive in order, and the row index picks the effect in processCheatKey's switch.
    */
   private static final byte[][] cheatSequences = {
      { 42, 57, 57, 48, 49 },
      { 42, 57, 57, 48, 50 },
      { 42, 57, 57, 48, 51 },
      { 42, 57, 57, 48, 52 },
      { 42, 57, 57, 48, 53 },
      { 42, 57, 57, 48, 54 },
   };

   /**
    * Position of the next expected byte in each row of cheatSequences. A matching key advances it.
    * A completed row or any mismatching key puts it back to 0.
    */
   private static int[] cheatProgress = new int[6];

   // ball speed kept per frame on the ground (/256); 0 would stop a rolling ball at once
   public static int frictionFactor = 240;

   /**
    * Hint progress for gameMode 2, stored as one triple per step: [0] is set once the hint has
    * been shown, [1] holds the strategyMask bits that must be present for it to show (0 means any
    * zone), and [2] is set once its task is done. initState fills 15 triples.
    */
   private static int[] strategyState;
   /**
    * Ball zone for the gameMode 2 hints, rebuilt each open-play frame as exactly one bit. 8 means
    * inside the box at the high-y end, 2 the crossing zone, 4 not ahead of centre for side 0, and
    * 1 anywhere else.
    */
   private static int strategyMask;
   /**
    * Frames before another hint may be shown. Each show or completion sets it to 150, and gameMode
    * 2 open play decrements it once per frame, so a new hint appears at least 150 frames after the
    * previous hint event.
    */
   private static int strategyCooldown;
   /**
    * Set by the action key during kickoff subtype 8. A side holding control bit 2 leaves the
    * kickoff only when the timer has run out and this flag is set. The flag is cleared as the
    * kickoff ends.
    */
   private static boolean sendPending;

   /**
    * When set, a touch recorded on slot 0 is credited to this car on the opposite side, both for a
    * goal and for the goal-flag check in open play. dispatchEvent clears it after every counted
    * goal.
    */
   public static int[] parriedShooter;
   /**
    * Side and slot credited with the last touch when open play sees the goal flag 0x100. They are
    * copied from the packed toucher in actorVars[14], or from parriedShooter.
    */
   public static int selectedSide;
   public static int selectedSlot;
   /**
    * Car the short pass goes to. moveCursor, fillNeighborTable and the aim events set it.
    * triggerGridEvent and tryThroughBall pack its slot [13] into the kicker's target [25]. A
    * finished substitution redirects it to the incoming car.
    */
   public static int[] passReceiver;
   /**
    * Car the long pass goes to. triggerGridEvent uses it only for flag 2, and passes fall back to
    * passReceiver when it is null.
    */
   public static int[] longPassReceiver;
   /**
    * Receivers and rival chosen by the restart events 67108864 and 536870912 and by event 1
    * subtype 32. The short receiver steps toward its facing, the long receiver is the car nearest
    * the random aim point, and duelOpponent is its marker or the receiver itself.
    */
   public static int[] shortReceiver;
   public static int[] longReceiver;
   public static int[] duelOpponent;
   public static int[] pendingPlayer;
   public static int[] nearestPlayer;
   /**
    * Cleared when the through-ball countdown moves from state 1 to state 2.
    */
   public static int[] flashingReceiver;

   /**
    * Frames until a pending whistle fires in open play, where 0 means none. processCheatKey arms
    * it. On reaching 0, whistleReason 2 or 4 awards a free kick and reason 3 dispatches event
    * 131072 with the card event 65536 as its follow-up.
    */
   public static int whistleTimer;
   public static int whistleReason;
   /**
    * Side that committed the foul. awardFreeKick gives the restart to activeSide ^ 1, and the card
    * event counts against it.
    */
   public static int activeSide;

   /**
    * Car taking the current set piece. Several handlers wait for taker[22] to reach 12 before they
    * move on. Some events set it to null, which the checks below guard against only in places.
    */
   public static int[] taker;
   /**
    * Aim point for restarts: [0] and [1] are pitch x and y, and [2] is the height across the goal
    * mouth, clamped to 0..687 when aiming at goal. initState allocates 13 ints.
    */
   public static int[] cursorPos;

   /**
    * Key bit of a held direction while aiming a penalty or a close free kick. It indexes
    * sideOffsetX and sideOffsetY and is reset to 0 when the key is released.
    */
   private static int aimDirection;

   /**
    * Per-frame displacement of the ball during the last scripted-flight frame. restoreSpeed and
    * the net and line checks in updateBall copy it back into the velocity slots [3..5] to turn the
    * curve into free motion.
    */
   private static int savedSpeedX;
   private static int savedSpeedY;
   private static int savedSpeedZ;

   /**
    * Car taking the current penalty or turn kick, fixed in the 1024/8192 setup, and restartSide
    * records the side taking it.
    */
   public static int[] penaltyTaker;
   public static int restartSide;

   /**
    * Request flags set by onGridEvent and triggerGridEvent and read by ActorScript and the
    * gameMode 2 hint steps. initState clears most of them, and some restarts clear fireRequested,
    * longPassRequested and pushRequested again.
    */
   public static boolean throughBallRequested;
   public static boolean comboRequestedB;
   public static boolean comboRequestedA;
   public static boolean fireRequested;
   public static boolean longPassRequested;
   public static boolean crossRequested;
   public static boolean extraFlag;

   public static int statCounter;
   /**
    * Rule set. 5 runs the ScriptRunner tutorial and returns early each frame. 3, and 1 in stage 4,
    * play alternating turn kicks. 2 has hints, and 4 uses modeTimer after dead balls.
    */
   public static int gameMode;
   /**
    * Side in possession or taking the current restart. setStage, awardFreeKick, startNextTurn and
    * the dead-ball event 4 change it, and most per-side reads index unitFlags and actorSlots with
    * it.
    */
   public static int activeIndex;
   /**
    * Countdown in frames for the turn-based modes. When it reaches 0, updateFrame scores the last
    * kick and starts the next turn. In gameMode 4 it is only counted down.
    */
   public static int modeTimer;
   /**
    * Current event, held as a single power of two: 2 is open play, 4 a dead-ball pause, 8 a stage
    * end, 128 the results screen, and the others are set pieces and substitution steps.
    * eventSubtype refines events 1, 64 and 1024.
    */
   public static int eventMask;
   /**
    * Follow-up event passed to delay events. When event 4, 131072, 262144 or 524288 ends, it
    * dispatches eventParamA as the mask and eventParamB as the subtype.
    */
   public static int eventParamA;
   private static int eventParamB;
   /**
    * Frames left in the current event. Most events count it down in updateFrame, and a key press
    * can zero it through eventPending to skip the wait.
    */
   public static int eventTimer;
   public static int eventSubtype;

   /**
    * gameMode 5 key states: holdRequested while pass key 16 is held by a defending side, and
    * chargeRequested while a shot key is held. Each is cleared on release.
    */
   public static boolean holdRequested;
   public static boolean chargeRequested;

   /**
    * Wall-clock start of the running stage, truncated to int. Subtracting two truncated values
    * still gives the right difference for spans below about 24 days.
    */
   public static int startTime;
   /**
    * Scaled match clock for the current stage, recomputed by updateClock from elapsedMillis and
    * clockSecondMillis.
    */
   public static int clockMinutes;
   public static int clockSeconds;
   /**
    * Real milliseconds per scaled clock second, set by setMatchLength.
    */
   private static int clockSecondMillis;
   /**
    * Stage index 0..5. It selects rows of stageDurations and halfStartMinutes, and stage 4
    * switches gameMode 1 to turn kicks.
    */
   public static int stage;
   /**
    * Real milliseconds per scaled clock minute. Backdating startTime by stageLimit times this
    * value jumps the clock to the stage limit.
    */
   public static int clockMinuteMillis;

   /**
    * Y line per side that a through ball is measured against: the gap from passReceiver to the
    * other side's line decides whether tryThroughBall is attempted.
    */
   public static int[] offsideLines;

   /**
    * Clock minute at which each stage starts, read by code outside this class.
    */
   public static final byte[] halfStartMinutes = new byte[]{ 0, 45, 90, 105, 120, 0 };
   /**
    * Regular minutes per stage. Stage 4 holds -1, so its stageLimit is -1 and updateClock reports
    * time up at once; updateFrame never checks the clock in stage 4 of gameMode 1.
    */
   private static final byte[] halfMinutes = new byte[]{ 45, 45, 15, 15, -1, 0 };
   /**
    * Largest random number of extra minutes that initState adds to each stage.
    */
   private static final byte[] stoppageMinutes = new byte[]{ 1, 3, 1, 1, 0, 0 };

   /**
    * Stage lengths rolled once per initState: halfMinutes plus 0..stoppageMinutes. Example: stage
    * 1 becomes 45 plus 0 to 3, so 45..48 minutes.
    */
   private static byte[] stageDurations;
   /**
    * Minutes the running stage lasts. updateClock reports time up once clockMinutes goes above it.
    */
   private static byte stageLimit;

   /**
    * Choice read when a stage ends in gameMode 1 with playMode 2. Together with a tied score it
    * decides between exiting and playing on.
    */
   public static int lastChoice;
   public static boolean inputLocked;
   /**
    * Ball position saved when the dead-ball event 4 begins. Throw-ins, corners and goal kicks are
    * placed relative to it.
    */
   public static int[] deadBallPos;

   // per cell: [0] = count, [1..9] = actor ids
   private static byte[][][] gridCells;

   /**
    * Set when the skip key (0x40) is seen and kept until an event that ignores skipping clears it,
    * so one press outlives the frame that consumed keyFlags.
    */
   public static boolean skipPending;
   /**
    * Set when a header is requested, cleared when the ball lands.
    */
   public static boolean headerRequested;

   /**
    * Slot in activeIndex's team that the pass cursor is on. moveCursor walks it through
    * neighborTable, and fillNeighborTable starts it on the car nearest the ball.
    */
   private static int cursorSlot;

   /**
    * Counts of gauge shots and chip shots released, for code outside this class.
    */
   public static int gaugeShotCount = 0;
   public static int chipShotCount = 0;
   public static int unusedCounter = 0;
   /**
    * Frame count wrapped to 16 bits. Its low bits pace periodic work: reselection on (frameCounter
    * & 3) == 2, and team updates on 3 and 6 of each 8 frames.
    */
   public static int frameCounter = 0;

   /**
    * Per-event defaults, two ints each: a timer and a paramA override, indexed by log2Ceil(mask)
    * << 1. A value above 0 replaces what dispatchEvent was given, and a value of -1 leaves it.
    */
   private static int[] bonusSpeeds;
   /**
    * Defaults used only when dispatchEvent gets a positive subtype, three ints per event indexed
    * by log2Ceil(mask) * 3: a timer, a paramA override and a paramB override. Values of -1 leave
    * the given values.
    */
   private static int[] bonusDurations;

   /**
    * The player side's lead before the current goal is counted. It picks the scorer's celebration
    * command.
    */
   private static int scoreGap;

   /**
    * Event interrupted by a substitution. It is restored when the substitution sequence reaches
    * subtype 67108864.
    */
   private static int savedEventMask;
   private static int savedEventSubtype;
   private static int savedEventParamA;
   private static int savedEventParamB;

   /**
    * Line event found by updateBall this frame. 1 and 2 are the low-x and high-x touchlines, 8 and
    * 4 are past the y = 0 and y = 32015 end lines wide of goal, 32 and 16 are goals at those ends,
    * and 0 is none. Post and bar hits give 4 only in the turn modes.
    */
   private static int collisionType;

   /**
    * Squared distance shifted right by 8 from the last findNearestPlayer or findNearestOther call.
    * 4194304 means nothing was found.
    */
   public static int elapsedGap;

   /**
    * Requests a change of the controlled car. A defending side's pass key sets it, and the next
    * reselection frame clears it and excludes the current car.
    */
   public static boolean pursuing = false;
   public static boolean targetHighlighted;
   public static boolean selectedHighlighted;
   /**
    * Ball inside the crossing zone this frame, set by updateBall. It turns pass requests into
    * crosses in triggerGridEvent.
    */
   public static boolean inGoalArea;

   /**
    * Maps the 4 direction bits to an octant 0..7, with heading = octant * 32. onGridEvent indexes
    * it with a single key bit to test double taps.
    */
   private static int[] keyOctants;

   public static boolean pushRequested = false;
   public static boolean tapRequested = false;
   public static boolean waitingCpu = false;
   public static boolean sliding = false;
   public static boolean sharpTurn = false;
   public static boolean reverseRequested;

   /**
    * Cursor step per direction key bit, indexed by the bit value: 1 gives x -65, 2 gives x +65, 4
    * gives height +65 and 8 gives height -65. The x step is mirrored at the low-y end.
    */
   private static int[] sideOffsetX;
   private static int[] sideOffsetY;

   /**
    * A key arrived during a waiting event. The handlers in updateFrame advance early when it is
    * set. dispatchEvent clears it unless the event being left has bit 4.
    */
   public static boolean eventPending;

   /**
    * Frames since the last steering change, set to 3 or 5 by applyKeyDirection and counted down
    * each frame.
    */
   public static int turnCooldown;
   /**
    * Pitch spot of the current foul. awardFreeKick and isAtStart read it, and event 268435456
    * places the ball on it.
    */
   public static int freeKickX;
   public static int freeKickY;
   /**
    * Car being carded. bookedPlayer is only redirected by substitutions here.
    */
   public static int[] offender;
   public static int[] bookedPlayer;

   /**
    * Set by a double tap toward the car's facing and cleared by releasing that direction. While
    * set, holds do not steer.
    */
   public static boolean escapeRequested = false;

   /**
    * Milliseconds run in the current stage, saved by updateClock so resumeClock can continue from
    * it after a pause.
    */
   public static int elapsedMillis = 0;

   /**
    * Per key bit row, [0] and [1] hold tick stamps of the last two presses, [2] counts held frames
    * and [3] says which stamp slot is filled next. A stamp of 0 counts as empty.
    */
   private static int[][] gridStates;
   /**
    * Pairs of key bits whose presses within sensitivityB ticks form the combos onGridEvent(256, j)
    * reports.
    */
   private static int[][] gridOffsets = new int[][]{ { 1, 2 }, { 2, 1 }, { 4, 8 }, { 8, 4 } };

   /**
    * Key bits seen on the previous decode, used to find press and release edges.
    */
   public static int lastGridEvents;

   /**
    * Held frames that make a hold, ticks within which two presses make a double tap for every key
    * but 16, and that window for key 16.
    */
   private static int sensitivityA = 3;
   private static int sensitivityB = 3;
   private static int sensitivityC = 4;
   /**
    * Tick stamped on each key edge. It advances once per updateGridStates call, not per frame.
    */
   private static int tickCounter = 0;
   /**
    * Keeps key decoding running for 5 frames after any key activity, so releases and tap timeouts
    * are still seen after keyFlags goes to 0.
    */
   private static int shakeTimer = 0;

   /**
    * Per side, slot of the car taking the next turn kick. startNextTurn decrements it before use,
    * so the start value 11 gives slot 10 first.
    */
   private static int[] turnSlots;
   /**
    * Turn kicks taken in the turn-based stage. Its parity gives the kicking side, and cycle >> 1
    * gives the round.
    */
   public static int cycle;
   /**
    * Per side, result of each of five rounds of turn kicks, written by recordResult.
    */
   public static boolean[][] playerSlotDone2;

   /**
    * Frames until the next crowd sound during set pieces. It is reset to 24 after each sound, so
    * sounds come 26 frames apart.
    */
   private static int spawnTimer;

   // four neighbour slots per car, -1 when none
   private static byte[] neighborTable;

   /**
    * Feeds one key code to all six sequences at once. A mismatching key resets that row without
    * testing the key as a new start. Every effect except row 0 needs GameScreen.mode 6 and open
    * play (eventMask 2).
    */
   public static void processCheatKey(int key)
   {
      for (int i = 0; i < 6; i++)
      {
         // Rows are advanced independently, so one keystream can move several rows whose bytes
         // agree.
         if (cheatSequences[i][cheatProgress[i]] == key)
         {
            cheatProgress[i]++;
            if (cheatProgress[i] == cheatSequences[i].length)
            {
               // Rewinding on completion lets the same sequence be entered again straight away.
               cheatProgress[i] = 0;

               switch (i)
               {
                  case 0:
                     GameScreen.showFps = !GameScreen.showFps;
                     break;
                  case 1:
                     if (GameScreen.mode == 6 && eventMask == 2)
                     {
                        // A stage-0 jump moves to stage 1 first, so stageLimit comes from
                        // stageDurations before the clock is backdated.
                        if (stage == 0)
                        {
                           stage = 1;
                           stageLimit = stageDurations[stage];
                        }

                        // Sets the player side's score [6] to 3 and the other side's to 0, then
                        // forces the stage to end.
                        int side = getPlayerSide();
                        ActorScript.unitFlags[side][6] = 3;
                        ActorScript.unitFlags[side ^ 1][6] = 0;
                        // Backdates startTime so that the next updateClock sees stageLimit *
                        // clockMinuteMillis ms already elapsed. With the usual clock scale that puts
                        // clockMinutes above stageLimit, so the time-up path runs at once.
                        startTime = (int) System.currentTimeMillis() - stageLimit * clockMinuteMillis;
                     }
                     break;
                  case 2:
                     if (GameScreen.mode == 6 && eventMask == 2)
                     {
                        if (stage == 0)
                        {
                           stage = 1;
                           stageLimit = stageDurations[stage];
                        }

                        int side = getPlayerSide();
                        // Mirror of row 1: the player side gets 0 and the other side 3.
                        ActorScript.unitFlags[side][6] = 0;
                        ActorScript.unitFlags[side ^ 1][6] = 3;
                        startTime = (int) System.currentTimeMillis() - stageLimit * clockMinuteMillis;
                     }
                     break;
                  case 3:
                     if (GameScreen.mode == 6 && eventMask == 2)
                     {
                        if (stage == 0)
                        {
                           stage = 1;
                           stageLimit = stageDurations[stage];
                        }

                        int side = getPlayerSide();
                        // Both scores become 0 before the forced time-up.
                        ActorScript.unitFlags[side][6] = 0;
                        ActorScript.unitFlags[side ^ 1][6] = 0;
                        startTime = (int) System.currentTimeMillis() - stageLimit * clockMinuteMillis;
                     }
                     break;
                  case 4:
                     if (GameScreen.mode == 6 && eventMask == 2)
                     {
                        // Reason 3 whistles a foul at the ball's spot 10 frames later. It leads to
                        // the card event against a random car of the side in possession.
                        whistleReason = 3;
                        freeKickX = ActorScript.actorVars[0];
                        freeKickY = ActorScript.actorVars[1];
                        activeSide = activeIndex;
                        // abs(nextRandom()) % 11 picks a slot from 0 to 10, so the keeper can be
                        // chosen.
                        offender = ActorScript.actorSlots[activeIndex][MathUtil.abs(MathUtil.nextRandom()) % 11];
                        whistleTimer = 10;
                     }
                     break;
                  case 5:
                     if (GameScreen.mode == 6 && eventMask == 2)
                     {
                        // actorVars[14] packs the last toucher as slot << 1 | side. That car
                        // becomes the offender, and the other side gets the reason-4 free kick.
                        int side = ActorScript.actorVars[14] & 1;
                        int[] car = ActorScript.actorSlots[side][ActorScript.actorVars[14] >> 1];
                        // The whistle delay shrinks as actorVars[3] grows and as actorVars[4] grows.
                        // Example: [3] = 0 and [4] = 15 give 256 / 16 + 5 = 21 frames.
                        whistleTimer = (256 - ActorScript.actorVars[3]) / (ActorScript.actorVars[4] + 1) + 5;
                        whistleReason = 4;
                        freeKickX = car[0];
                        freeKickY = car[1];
                        activeSide = side ^ 1;
                        offender = car;
                     }
                     break;
                  default:
                     break;
               }
            }
         }
         else
         {
            cheatProgress[i] = 0;
         }
      }
   }

   public RaceController()
   {
   }

   public static void reset()
   {
      initState();
   }

   /**
    * Handles the game-state hooks. State 0 builds the input tables and the formations. State 2
    * picks the first stage unless a saved match is resuming. Any exception only sets
    * GameScreen.changed to 1.
    */
   public static void onGameState(int state)
   {
      try
      {
         switch (state)
         {
            case 0:
               gridStates = new int[8][4];
               for (int i = 0; i < 8; i++)
               {
                  clearGridCell(i);
               }

               // keyOctants values let a direction mask be looked up directly. sideOffsetX and
               // sideOffsetY are indexed by a key bit, so entries 1, 2, 4 and 8 carry the steps.
               keyOctants = new int[]{ 0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0 };
               sideOffsetX = new int[]{ 0, -65, 65, 0, 0, 0, 0, 0, 0 };
               sideOffsetY = new int[]{ 0, 0, 0, 0, 65, 0, 0, 0, -65 };

               Formation.init();
               break;
            case 1:
               break;
            case 2:
               // playMode 3 starts at the stage stored in settings[1]. Otherwise gameMode 1 and 2
               // start at 0, gameMode 3 at the turn stage 4, and gameMode 5 at the script stage 5.
               if (!CarTable.resumePending)
               {
                  if (CarTable.playMode == 3)
                  {
                     setStage(CarTable.settings[1]);
                  }
                  else if (gameMode == 1 || gameMode == 2)
                  {
                     setStage(0);
                  }
                  else if (gameMode == 3)
                  {
                     setStage(4);
                  }
                  else if (gameMode == 5)
                  {
                     setStage(5);
                  }
               }
               break;
            default:
               break;
         }
      }
      catch (Exception e)
      {
         GameScreen.changed = 1;
      }
   }

   /**
    * Advances everything by one frame. The gameMode 5 tutorial runs its script and returns early.
    * Otherwise the order is: decode keys, step the gauge and the through-ball countdown, handle
    * skipping and possession, run the current event's branch, count down the turn modes, check the
    * clock, then move the ball, separate actors and run ActorScript. Stuck-ball recovery and crowd
    * sound come last.
    */
   public static void updateFrame(boolean requestDraw)
   {
      boolean checkTimeCheat = false;
      boolean spawnRequested = false;
      // Masking keeps the counter in 0..65535, which is enough for the low-bit pacing tests below.
      frameCounter = frameCounter + 1 & 0xFFFF;

      if (requestDraw)
      {
         // A draw request resumes the clock from elapsedMillis, so time spent paused is not
         // counted.
         resumeClock();
      }

      if (gameMode == 5)
      {
         ScriptRunner.update();
         // In the tutorial, keys are decoded only during script opcodes 4, 7 and 15.
         if (ScriptRunner.opcode == 4 || ScriptRunner.opcode == 7 || ScriptRunner.opcode == 15)
         {
            updateGridStates(SoundManager.keyFlags, 0);
         }

         // stunTimer counts down only while it is 0 or more. When it first goes below 0 and the
         // ball has flag 0x8000, the ball flags are cleared and bit 0x08000000 is cleared on
         // parryKeeper[10].
         if (ActorScript.stunTimer >= 0 && --ActorScript.stunTimer < 0 && (ActorScript.actorVars[10] & 0x8000) != 0)
         {
            ActorScript.actorVars[10] = 0;
            ActorScript.parryKeeper[10] &= 0xf7ffffff;
         }

         if ((SoundManager.keyFlags & 0x40) != 0 || skipPending)
         {
            // hintFlags[1] becomes 1 only when skipping from the results screen (event 128).
            if (eventMask == 128)
            {
               CarTable.hintFlags[1] = 1;
            }
            else
            {
               CarTable.hintFlags[1] = 0;
            }
            skipPending = true;
            SoundManager.keyFlags = 0;
         }
         return;
      }

      // The pre-decrement winds shakeTimer down every frame. Once it reaches 0 with no keys held,
      // decoding stops until a key arrives.
      if (--shakeTimer > 0 || SoundManager.keyFlags != 0)
      {
         updateGridStates(SoundManager.keyFlags, 0);
      }

      if (ComboTracker.state == 1)
      {
         // A running gauge is stepped every frame, not only on key frames.
         updateGauge();
      }

      // The through-ball countdown only runs while all four conditions hold. Any other frame forces
      // throughBallState back to 0, which cancels a pending call.
      if (eventMask == 2 && ActorScript.throughBallState != 0 && (ActorScript.actorVars[10] & 0x80) != 0
         && (ActorScript.unitFlags[activeIndex][0] & 2) == 2)
      {
         // Post-decrement: the state changes on the frame when the timer is already 0 or below,
         // one frame after it reaches 0.
         if (ActorScript.throughBallTimer-- <= 0)
         {
            switch (ActorScript.throughBallState)
            {
               case 1:
                  // State 1 waits up to 9999 frames, then gives a 24-frame state 2 window before
                  // the call lapses to 0.
                  ActorScript.throughBallState = 2;
                  ActorScript.throughBallTimer = 24;
                  flashingReceiver = null;
                  break;
               case 2:
                  ActorScript.throughBallState = 0;
                  break;
               default:
                  break;
            }
         }
      }
      else
      {
         ActorScript.throughBallState = 0;
      }

      // Skipping is allowed outside the stage end, the results screen and the final whistle. The
      // delay events 131072 and 524288 leave it pending instead of consuming keyFlags.
      if (eventMask != 8 && eventMask != 128 && eventMask != 1073741824
         && ((SoundManager.keyFlags & 0x40) != 0 || skipPending))
      {
         if (eventMask != 131072 && eventMask != 524288)
         {
            CarTable.hintFlags[1] = 0;
            skipPending = true;
            SoundManager.keyFlags = 0;
         }
      }
      else
      {
         skipPending = false;
      }

      // Counts frames for the side in possession. The loop below moves the possession bit 4 to
      // activeIndex only after this count passes that side's threshold [2], which applyTeamSetup
      // sets.
      ActorScript.unitFlags[activeIndex][1]++;

      for (int i = 0; i < 2; i++)
      {
         if (((ActorScript.unitFlags[i][0] & 4) == 4 && activeIndex != i
            || (ActorScript.unitFlags[i][0] & 4) == 0 && activeIndex == i)
            && ActorScript.unitFlags[activeIndex][1] > ActorScript.unitFlags[i][2])
         {
            ActorScript.unitFlags[i][0] &= ~4;
            ActorScript.unitFlags[i][0] |= activeIndex == i ? 4 : 0;
         }
      }

      // Event 1 is a chain of subtypes: 4096 waits for a start, then 1, 2, 4 and 8 prepare the
      // kickoff, which ends in open play. Other subtypes handle goals, delays and substitutions.
      // Set-piece events ask for crowd sounds through spawnRequested.
      if (eventMask == 1)
      {
         spawnRequested = true;

         if (eventSubtype == 4096)
         {
            if ((gameMode == 1 || gameMode == 6) && CarTable.playMode != 3)
            {
               CarTable.setCamera(28, 332);
            }

            // Key 0x20, or gameMode 2, skips the walk-on: both teams run command 1 and every car
            // is placed at once.
            if ((SoundManager.keyFlags & 0x20) != 0 || gameMode == 2)
            {
               CarTable.setCamera(28, 28);
               ActorScript.runCommand(0, 1);
               ActorScript.runCommand(1, 1);
               Formation.placeAll();
               SoundManager.keyFlags = 0;
            }

            if (eventPending)
            {
               ActorScript.runCommand(0, 4);
               ActorScript.runCommand(1, 4);
               dispatchEvent(1, 1, -1, -1);
            }

            // Post-decrement with a timer of 1 from dispatchEvent: the second frame at this
            // subtype moves on, unless the key did so earlier.
            if (ActionTable.autoStart && eventTimer-- == 0)
            {
               dispatchEvent(1, 1, -1, -1);
            }
         }
         else if (eventSubtype == 1)
         {
            if ((gameMode == 1 || gameMode == 6) && CarTable.playMode != 3)
            {
               CarTable.setCamera(28, 332);
            }

            if ((SoundManager.keyFlags & 0x20) != 0)
            {
               CarTable.setCamera(28, 28);
               ActorScript.runCommand(0, 1);
               ActorScript.runCommand(1, 1);
               Formation.placeAll();
               SoundManager.keyFlags = 0;
            }

            if (eventPending)
            {
               Formation.placeAll();
               dispatchEvent(1, 2, -1, -1);
            }

            if (--eventTimer <= 0)
            {
               dispatchEvent(1, 2, -1, -1);
            }

            // The ball is held on the centre spot, half of the pitch size 16942 by 32015, so
            // nothing moves it during the walk-on.
            ActorScript.actorVars[0] = 8471;
            ActorScript.actorVars[1] = 16007;
            ActorScript.actorVars[2] = 0;
         }
         else if (eventSubtype == 2)
         {
            // Subtype 2 lasts one frame: one animation step, then straight to subtype 4.
            Formation.animateKickoff();
            eventTimer--;
            dispatchEvent(1, 4, -1, -1);
            ActorScript.actorVars[0] = 8471;
            ActorScript.actorVars[1] = 16007;
            ActorScript.actorVars[2] = 0;
         }
         else if (eventSubtype == 4)
         {
            if (eventPending)
            {
               eventTimer = 1;
            }

            Formation.animateKickoff();

            // When the timer ends, the two kickoff cars are snapped to the spots dispatchEvent
            // sent them to. These are the highest non-sent-off slot at x 7959, and the next at
            // 8983, 512 either side of the centre.
            if (--eventTimer <= 0)
            {
               Formation.placeAll();

               int firstSlot = 0;
               for (int slot = 10; slot > 0; slot--)
               {
                  // [43] == 2 marks a car with two cards. Such cars are skipped by every selection
                  // in this class.
                  if (ActorScript.actorSlots[activeIndex][slot][43] != 2)
                  {
                     ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][slot], activeIndex, 7959, 16007, 5);
                     firstSlot = slot;
                     ActorScript.actorSlots[activeIndex][slot][0] = 7959;
                     ActorScript.actorSlots[activeIndex][slot][1] = 16007;
                     break;
                  }
               }

               for (int slot = 10; slot > 0; slot--)
               {
                  if (ActorScript.actorSlots[activeIndex][slot][43] != 2 && slot != firstSlot)
                  {
                     ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][slot], activeIndex, 8983, 16007, 6);
                     ActorScript.actorSlots[activeIndex][slot][0] = 8983;
                     ActorScript.actorSlots[activeIndex][slot][1] = 16007;
                     break;
                  }
               }

               dispatchEvent(1, 8, -1, -1);
            }
         }
         else if (eventSubtype == 8)
         {
            if (eventPending)
            {
               sendPending = true;
            }

            Formation.animateKickoff();

            // A side without control bit 2 kicks off when the timer ends. A side with it also
            // needs sendPending, so the player starts the kickoff.
            if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0 && --eventTimer <= 0
               || (ActorScript.unitFlags[activeIndex][0] & 2) == 2 && --eventTimer <= 0 && sendPending)
            {
               dispatchEvent(2, -1, -1, -1);
               ActionTable.setState(5, 0);

               // The first eligible car from slot 10 down gets command 0. The next gets a target
               // from chooseTarget and command 10, and for a player-controlled side it becomes the
               // controlled car.
               int selectedIndex = 0;
               for (int i = 10; i > 0; i--)
               {
                  if (ActorScript.actorSlots[activeIndex][i][43] != 2)
                  {
                     ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][i], activeIndex, 0, 0, 0);
                     selectedIndex = i;
                     break;
                  }
               }

               for (int i = 10; i > 0; i--)
               {
                  if (ActorScript.actorSlots[activeIndex][i][43] != 2 && i != selectedIndex)
                  {
                     ActorScript.chooseTarget(ActorScript.actorVars, ActorScript.actorSlots[activeIndex][i], 1);
                     ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][i], activeIndex, 0, 0, 10);
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                     {
                        ActorScript.activeUnit2 = ActorScript.actorSlots[activeIndex][i];
                     }
                     break;
                  }
               }

               sendPending = false;
            }
         }
         else if ((eventSubtype & 0x600) != 0)
         {
            if (--eventTimer <= 0)
            {
               if (gameMode != 3 && (gameMode != 1 || stage != 4))
               {
                  int side;
                  // side is 0 when the ball lies at the end that bit 1 of unitFlags[0][0] selects,
                  // and 1 otherwise. gameMode 1 then gives the kickoff to the other side.
                  if (ActorScript.actorVars[1] < 16007 && (ActorScript.unitFlags[0][0] & 1) == 1
                     || ActorScript.actorVars[1] > 16007 && (ActorScript.unitFlags[0][0] & 1) == 0)
                  {
                     side = 0;
                  }
                  else
                  {
                     side = 1;
                  }

                  if (gameMode == 1)
                  {
                     activeIndex = side ^ 1;
                  }
                  else if (gameMode == 2)
                  {
                     activeIndex = 0;
                  }

                  ActorScript.actorVars[0] = 8471;
                  ActorScript.actorVars[1] = 16007;
                  ActorScript.runCommand(0, 1);
                  ActorScript.runCommand(1, 1);

                  // Outside gameMode 2, kickoff subtype 4 is reached through event 131072, so a
                  // pending substitution can be shown first. gameMode 2 goes straight to it with
                  // paramA 2.
                  if (gameMode != 2)
                  {
                     dispatchEvent(131072, -1, 1, 4);
                  }
                  else
                  {
                     dispatchEvent(1, 4, 2, -1);
                  }
               }
               else
               {
                  modeTimer = 1;
               }
            }
         }
         else if (eventSubtype == 1048576)
         {
            if (eventTimer-- <= 0)
            {
               // Generic delay: after the timer, the event named by the stored parameters is
               // dispatched. Example: (1, 1048576, 1, 1024) becomes event 1 subtype 1024 nine
               // frames later.
               dispatchEvent(eventParamA, eventParamB, -1, -1);
            }
         }
         else if (eventSubtype == 32)
         {
            // Subtype 32 lets the clock run.
            checkTimeCheat = true;
         }
         else if (eventSubtype == 8388608)
         {
            if (--eventTimer <= 0)
            {
               // After the wait set by dispatchEvent, the substitution walk starts.
               dispatchEvent(1, 16777216, -1, -1);
            }
         }
         else if (eventSubtype == 16777216 || eventSubtype == 33554432)
         {
            // substitution: the incoming car walks on, the outgoing one walks off
            int[] incomingPlayer = ActorScript.actionCounts[ActorScript.incomingIndex];
            int[] outgoingPlayer = ActorScript.actionCounts[ActorScript.outgoingIndex];

            int side = getPlayerSide();
            // The incoming car is moved, turned, animated and projected every frame of the walk.
            ActorScript.updateUnit(incomingPlayer, ActorScript.unitFlags[side], side);
            ActorScript.turnToHeading(incomingPlayer);
            ActorScript.moveSprite(incomingPlayer, side);
            ActionTable.advanceAnimation(incomingPlayer);

            if (eventSubtype == 16777216)
            {
               // When the outgoing car has walked off (x < 0), the walk moves to its second
               // subtype, which waits for the incoming car.
               if (outgoingPlayer[0] < 0)
               {
                  dispatchEvent(1, 33554432, -1, -1);
               }
            }
            else
            {
               ActionTable.projectToScreen(incomingPlayer[0], incomingPlayer[1], incomingPlayer[2]);

               int leftTopX = ActionTable.screenPos[0] - ActionTable.cameraX;
               int leftTopY = ActionTable.screenPos[1] - ActionTable.cameraY;
               int halfWidth = ActionTable.playerSpriteW;
               int halfHeight = ActionTable.playerSpriteH;
               // The swap completes when the incoming car is off the visible screen area or has
               // reached its home position [18],[19].
               if (leftTopX + halfWidth < 0 || leftTopX - halfWidth > ActionTable.screenWidth || leftTopY + halfHeight < 0
                  || leftTopY - halfHeight > ActionTable.viewHeight
                  || incomingPlayer[0] == incomingPlayer[18] && incomingPlayer[1] == incomingPlayer[19])
               {
                  // Updates the roster markers: the outgoing entry drops 0x10 and gains 0x40, and
                  // the incoming entry drops 0x20.
                  CarTable.markers[0][ActorScript.outgoingSlot * 3 + 2][0] &= ~0x10;
                  CarTable.markers[0][ActorScript.outgoingSlot * 3 + 2][0] |= 0x40;
                  CarTable.markers[0][ActorScript.incomingSlot * 3 + 2][0] &= ~0x20;

                  ActorScript.actorSlots[side][incomingPlayer[13]] = incomingPlayer;
                  // The incoming car faces 0 or 128 depending on the player side's bit 1, as
                  // setStage sets for every car.
                  if ((ActorScript.unitFlags[getPlayerSide()][0] & 1) == 0)
                  {
                     incomingPlayer[53] = 0;
                  }
                  else
                  {
                     incomingPlayer[53] = 128;
                  }

                  // Every static reference to the outgoing array is moved to the incoming car, so
                  // no selection keeps pointing at a car that has left.
                  if (passReceiver == outgoingPlayer)
                     passReceiver = incomingPlayer;
                  if (longPassReceiver == outgoingPlayer)
                     longPassReceiver = incomingPlayer;
                  if (taker == outgoingPlayer)
                     taker = incomingPlayer;
                  if (bookedPlayer == outgoingPlayer)
                     bookedPlayer = incomingPlayer;
                  if (flashingReceiver == outgoingPlayer)
                     flashingReceiver = incomingPlayer;
                  if (shortReceiver == outgoingPlayer)
                     shortReceiver = incomingPlayer;
                  if (longReceiver == outgoingPlayer)
                     longReceiver = incomingPlayer;
                  if (duelOpponent == outgoingPlayer)
                     duelOpponent = incomingPlayer;
                  if (pendingPlayer == outgoingPlayer)
                     pendingPlayer = incomingPlayer;
                  if (nearestPlayer == outgoingPlayer)
                     nearestPlayer = incomingPlayer;
                  if (parriedShooter == outgoingPlayer)
                     parriedShooter = incomingPlayer;

                  // More queued changes start the next walk. Otherwise subtype 67108864 waits 5
                  // frames and restores the saved event.
                  if (isReplaying())
                  {
                     dispatchEvent(1, 8388608, -1, -1);
                  }
                  else
                  {
                     dispatchEvent(1, 67108864, -1, -1);
                  }
               }
            }
         }
         else if (eventSubtype == 67108864 && --eventTimer <= 0)
         {
            dispatchEvent(savedEventMask, savedEventSubtype, savedEventParamA, savedEventParamB);
         }
      }
      else if (eventMask == 2)
      {
         // Open play: the clock runs, and the hint, goal, whistle and car reselection logic
         // follow.
         checkTimeCheat = true;

         if (ActorScript.stunTimer >= 0 && --ActorScript.stunTimer < 0 && (ActorScript.actorVars[10] & 0x8000) != 0)
         {
            ActorScript.actorVars[10] = 0;
            ActorScript.parryKeeper[10] &= 0xf7ffffff;
         }

         // gameMode 2 hints: each frame at most one step is shown or completed.
         // ActionTable.hintIndex receives the step, 15 plus the completion code, or -1.
         if (gameMode == 2)
         {
            strategyMask = 0;
            if (isInsideGrid(ActorScript.actorVars, 1))
            {
               strategyMask |= 8;
            }
            else if (isInCrossingZone())
            {
               strategyMask |= 2;
            }
            else if (!isAheadOfCenter(0))
            {
               strategyMask |= 4;
            }
            else
            {
               strategyMask |= 1;
            }

            int offset = 0;
            int keyBits = 0;
            strategyCooldown--;
            boolean triggered = false;
            int hint;
            found:
            {
               // Hints are processed only while ActionTable.phase is 5. The scan goes from step 0,
               // so the lowest eligible unshown step wins.
               if (ActionTable.phase == 5)
               {
                  int step = 0;
                  while (step < 15)
                  {
                     // A step shows when unshown, its zone bits are 0 or match strategyMask, and
                     // the cooldown has run out. Example: step 7 holds 2 in [1], so it shows only
                     // while the ball is in the crossing zone.
                     if (strategyState[offset] == 0
                        && (strategyState[offset + 1] == 0 || (strategyMask & strategyState[offset + 1]) != 0)
                        && strategyCooldown < 0)
                     {
                        strategyState[offset] = 1;
                        strategyCooldown = 150;
                        hint = step;
                        break found;
                     }

                     // A shown step with no completion yet checks its own trigger. Example: step 7
                     // completes on crossRequested with code 6, which gives hint 21.
                     if (strategyState[offset] == 1 && strategyState[offset + 2] == 0)
                     {
                        switch (step)
                        {
                           case 1:
                              if (escapeRequested)
                              {
                                 triggered = true;
                                 keyBits = 8;
                              }
                              break;
                           case 4:
                              if (fireRequested)
                              {
                                 triggered = true;
                                 keyBits = 1;
                              }
                              break;
                           case 5:
                              if (longPassRequested)
                              {
                                 triggered = true;
                                 keyBits = 0;
                              }
                              break;
                           case 7:
                              if (crossRequested)
                              {
                                 triggered = true;
                                 keyBits = 6;
                              }
                              break;
                           case 8:
                              if (pushRequested && ActorScript.shotType == 2)
                              {
                                 triggered = true;
                                 keyBits = 4;
                              }
                              break;
                           case 9:
                              if (pushRequested && ActorScript.shotType == 0)
                              {
                                 triggered = true;
                                 keyBits = 2;
                              }
                              break;
                           case 10:
                              if (ActorScript.activeUnit2 != null && ActorScript.activeUnit2[22] == 98)
                              {
                                 triggered = true;
                                 keyBits = 5;
                              }
                              break;
                           case 11:
                              if (ActorScript.activeUnit2 != null && ActorScript.activeUnit2[22] == 108)
                              {
                                 triggered = true;
                                 keyBits = 5;
                              }
                              break;
                           case 12:
                              if (headerRequested)
                              {
                                 triggered = true;
                                 keyBits = 7;
                              }
                              break;
                           case 14:
                              if (pushRequested && ActorScript.shotType == 1)
                              {
                                 triggered = true;
                                 keyBits = 3;
                              }
                              break;
                           default:
                              break;
                        }
                     }

                     if (triggered)
                     {
                        strategyState[offset + 2] = 1;
                        strategyCooldown = 150;
                        // Completion hints are numbered from 15 upward (15 + keyBits), so one int
                        // carries both kinds: ActionTable shows text 251 + hint.
                        hint = keyBits + 15;
                        break found;
                     }

                     step++;
                     offset += 3;
                  }
               }
               hint = -1;
            }

            ActionTable.hintIndex = hint;
         }

         // Flag 0x100 is the goal flag set by updateBall. The credited car is the last toucher, or
         // parriedShooter when slot 0 touched last.
         if ((ActorScript.actorVars[10] & 0x100) != 0)
         {
            int touch = ActorScript.actorVars[14];
            int[] car = ActorScript.actorSlots[touch & 1][touch >> 1];
            int touchSide = touch & 1;
            selectedSide = touch & 1;
            selectedSlot = touch >> 1;
            // A touch by slot 0 is credited to parriedShooter, when one is set, on the opposite side.
            if (touch >> 1 == 0 && parriedShooter != null)
            {
               car = parriedShooter;
               selectedSide ^= 1;
               selectedSlot = parriedShooter[13];
            }

            playSound(6);

            if (gameMode != 3 && (gameMode != 1 || stage != 4))
            {
               // Compares the ball's end with the credited car's facing [53]. One outcome goes to
               // goal subtype 1024 after the 9-frame delay and counts matchStats column 9 for a
               // player side. The other goes to 512 and rewrites the packed toucher.
               if (ActorScript.actorVars[1] < 16007 && car[53] == 0 || ActorScript.actorVars[1] > 16007 && car[53] == 128)
               {
                  dispatchEvent(1, 1048576, 1, 1024);
                  if ((ActorScript.unitFlags[touch & 1][0] & 2) == 2)
                  {
                     ActorScript.matchStats[car[45]][9]++;
                  }
               }
               else
               {
                  dispatchEvent(1, 1048576, 1, 512);
                  ActorScript.actorVars[14] = car[13] << 1 | touchSide;
               }
            }

            // Clears the controlled car and both pass targets so nothing is selected during the
            // celebration.
            ActorScript.activeUnit2 = null;
            passReceiver = null;
            longPassReceiver = null;
         }
         else
         {
            // Counts open-play frames for the side in possession.
            ActorScript.unitFlags[activeIndex][7]++;

            // The whistle fires on the frame whistleTimer drops from 1 to 0.
            if (whistleTimer > 0 && --whistleTimer == 0)
            {
               if (whistleReason == 2 || whistleReason == 4)
               {
                  awardFreeKick(whistleReason, true);
               }
               if (whistleReason == 3)
               {
                  dispatchEvent(131072, -1, 65536, -1);
               }
            }

            // Every fourth frame, decides whether the car under control should be reselected
            // (engageTarget) and, if so, picks the best car for the side with control bit 2.
            if ((frameCounter & 3) == 2)
            {
               int cpuSide = 0;
               boolean engageTarget;
               decide:
               {
                  if (ComboTracker.state == 1)
                  {
                     engageTarget = false;
                  }
                  else
                  {
                     // cpuSide is 0 unless side 0 lacks control bit 2, then 1.
                     if ((ActorScript.unitFlags[0][0] & 2) == 0)
                     {
                        cpuSide = 1;
                     }

                     // 4096 is 16 units of 256. A controlled car that far from the ball while the
                     // side not equal to cpuSide has possession is always reselected.
                     if (activeIndex != cpuSide && ActorScript.activeUnit2 != null)
                     {
                        int dX = ActorScript.activeUnit2[0] - ActorScript.actorVars[0];
                        int dY = ActorScript.activeUnit2[1] - ActorScript.actorVars[1];
                        if (MathUtil.sqrt(dX * dX + dY * dY) > 4096)
                        {
                           engageTarget = true;
                           break decide;
                        }
                     }

                     // No controlled car, or a ball without flag 0x80, also forces reselection.
                     if (ActorScript.activeUnit2 == null || (ActorScript.actorVars[10] & 0x80) == 0)
                     {
                        engageTarget = true;
                     }
                     else
                     {
                        int action = ActorScript.activeUnit2[22];
                        if (activeIndex == cpuSide && action != 0)
                        {
                           engageTarget = false;
                        }
                        else if (pursuing || ActorScript.activeUnit2[24] > 0 && ActorScript.activeUnit2[22] != 32)
                        {
                           engageTarget = true;
                        }
                        else
                        {
                           // heading is the ball's travel angle. diff is the absolute angular gap
                           // on the 0..255 circle, folded to 0..128.
                           int heading = MathUtil.angle(ActorScript.actorVars[3], ActorScript.actorVars[4]);
                           int distance = ActorScript.activeUnit2[27];
                           int facing = ActorScript.activeUnit2[26] + 128 & 0xFF;
                           int diff;
                           if ((diff = facing - heading) < 0)
                           {
                              diff = -diff;
                           }
                           if (diff > 128)
                           {
                              diff = 256 - diff;
                           }

                           // A car close to the ball (car[27] < 19) and facing within 64 of the
                           // ball's path is kept.
                           if (distance < 19 && diff < 64)
                           {
                              engageTarget = false;
                           }
                           else if (ActorScript.kickReceiver != null)
                           {
                              int direction = ActorScript.activeUnit2[26] & 0xFF;
                              // With a kick receiver set, the test depends on whether the car's
                              // facing lies within 64 of 0 while the possession side has bit 1
                              // set, or outside that range while it is clear. Cars passing it are
                              // kept up to distance 39, the others up to 23.
                              if ((ActorScript.unitFlags[activeIndex][0] & 1) == 1 && (direction > 192 || direction < 64)
                                 || (ActorScript.unitFlags[activeIndex][0] & 1) == 0 && direction <= 192 && direction >= 64)
                              {
                                 if (distance < 39)
                                 {
                                    engageTarget = false;
                                 }
                                 else
                                 {
                                    engageTarget = true;
                                 }
                              }
                              else if (distance < 23)
                              {
                                 engageTarget = false;
                              }
                              else
                              {
                                 engageTarget = true;
                              }
                           }
                           else
                           {
                              engageTarget = true;
                           }
                        }
                     }
                  }
               }

               if (engageTarget)
               {
                  // Candidate holders, each {distance, slot}, starting at 1000 and slot -1. They
                  // are scored in priority order: close, far facing one way, near facing the other
                  // way, then simply closest.
                  int[] bestTarget = { 1000, -1 };
                  int[] targetA = { 1000, -1 };
                  int[] targetB = { 1000, -1 };
                  int[] targetC = { 1000, -1 };

                  int heading = MathUtil.angle(ActorScript.actorVars[3], ActorScript.actorVars[4]);

                  int side = 0;
                  if ((ActorScript.unitFlags[0][0] & 2) == 0)
                  {
                     side = 1;
                  }

                  for (int j = 1; j < 11; j++)
                  {
                     int[] car;
                     // Candidates are outfield cars with no wait [24] (or action 69), not in
                     // actions 37 or 38, not sent off, and, when a switch was requested, not the
                     // currently controlled car.
                     if (((car = ActorScript.actorSlots[side][j])[24] <= 0 || car[22] == 69) && car[22] != 38
                        && car[22] != 37 && car[43] != 2
                        && (!pursuing || ActorScript.activeUnit2 == null || j != ActorScript.activeUnit2[13]))
                     {
                        int distance;
                        int direction;
                        // For a ball in scripted flight the distance is measured to the curve's
                        // end point, so the car that will meet the ball is chosen.
                        if ((ActorScript.actorVars[10] & 0x20) == 0)
                        {
                           distance = car[27];
                           direction = car[26] + 128 & 0xFF;
                        }
                        else
                        {
                           // ballCurve holds the flight curve at quarter scale, so its end point
                           // is scaled up by 4 before it is compared with car positions.
                           int dX = (ActorScript.ballCurve[0][9] << 2) - car[0] >> 8;
                           int dY = (ActorScript.ballCurve[0][10] << 2) - car[1] >> 8;
                           distance = MathUtil.sqrt(dX * dX + dY * dY);
                           direction = MathUtil.angle(dX, dY);
                        }

                        int diff;
                        if ((diff = direction - heading) < 0)
                        {
                           diff = -diff;
                        }
                        if (diff > 128)
                        {
                           diff = 256 - diff;
                        }

                        // Both branches store the same candidate. A car under 19 becomes
                        // bestTarget whatever its facing.
                        if (distance < bestTarget[0] && distance < 19 && diff < 64)
                        {
                           bestTarget[0] = distance;
                           bestTarget[1] = j;
                        }
                        else if (distance < bestTarget[0] && distance < 19)
                        {
                           bestTarget[0] = distance;
                           bestTarget[1] = j;
                        }
                        else
                        {
                           // Beyond 19, the facing decides which band applies: the direction the
                           // side attacks (bit 1) allows up to 39, and the other direction up to
                           // 23.
                           int facing = car[26] & 0xFF;
                           if ((ActorScript.unitFlags[activeIndex][0] & 1) == 1 && (facing > 192 || facing < 64)
                              || (ActorScript.unitFlags[activeIndex][0] & 1) == 0 && facing <= 192 && facing >= 64)
                           {
                              if (distance < 39 && distance < targetA[0])
                              {
                                 targetA[0] = distance;
                                 targetA[1] = j;
                              }
                           }
                           else if (distance < 23 && distance < targetB[0])
                           {
                              targetB[0] = distance;
                              targetB[1] = j;
                           }
                        }

                        if (distance < targetC[0])
                        {
                           targetC[0] = distance;
                           targetC[1] = j;
                        }
                     }
                  }

                  // Only a player-controlled side has its controlled car replaced. The new car
                  // gets command 13 unless it already runs 13 or 10.
                  if ((ActorScript.unitFlags[side][0] & 2) == 2)
                  {
                     if (bestTarget[1] > 0)
                     {
                        ActorScript.activeUnit2 = ActorScript.actorSlots[side][bestTarget[1]];
                     }
                     else if (targetA[1] > 0)
                     {
                        ActorScript.activeUnit2 = ActorScript.actorSlots[side][targetA[1]];
                     }
                     else if (targetB[1] > 0)
                     {
                        ActorScript.activeUnit2 = ActorScript.actorSlots[side][targetB[1]];
                     }
                     else if (targetC[1] > 0)
                     {
                        ActorScript.activeUnit2 = ActorScript.actorSlots[side][targetC[1]];
                     }

                     if (ActorScript.activeUnit2 != null && ActorScript.activeUnit2[22] != 13
                        && ActorScript.activeUnit2[22] != 10)
                     {
                        ActorScript.executeCommand(ActorScript.activeUnit2, side, 0, 0, 13);
                     }
                  }

                  pursuing = false;
               }
            }

            if (gameMode != 3 && (gameMode != 1 || stage != 4))
            {
               // Outside the turn modes, team targets and positions are refreshed on frames 3 and
               // 6 of every 8, so each runs once per 8 frames.
               if ((frameCounter & 7) == 3)
               {
                  Formation.updateTeams();
               }
               else if ((frameCounter & 7) == 6)
               {
                  Formation.updatePositions();
               }
            }
         }
      }
      else if (eventMask == 4)
      {
         ActorScript.activeUnit2 = null;
         // Dead-ball pause: no car is controlled. When the timer ends, the follow-up in
         // eventParamA and eventParamB is dispatched, with detours for reason-4 fouls, turn modes
         // and substitution points.
         if (--eventTimer <= 0)
         {
            // Throw-ins and most restarts go straight on. A reason-4 foul passes through 524288,
            // which waits for a key. Goal kicks (paramA 67108864) and paramB 131072 go through
            // 131072 outside gameMode 2, so substitutions can be shown first.
            if (eventParamB != 131072 && eventParamA != 67108864)
            {
               if (whistleReason == 4)
               {
                  dispatchEvent(524288, -1, eventParamA, eventParamB);
               }
               else if (gameMode != 3 && (gameMode != 1 || stage != 4))
               {
                  dispatchEvent(eventParamA, eventParamB, -1, -1);
               }
               else
               {
                  // Turn modes never restart play here. modeTimer 1 makes the next frame score the
                  // kick and set up the next turn.
                  modeTimer = 1;
               }
            }
            else if (gameMode != 2)
            {
               dispatchEvent(131072, -1, eventParamA, eventParamB);
            }
            else
            {
               dispatchEvent(eventParamA, eventParamB, -1, -1);
            }
         }
      }
      else if (eventMask == 16777216)
      {
         spawnRequested = true;
         // Throw-in: the pass receiver is stopped unless it is already in action 36 or 1. Once the
         // taker reaches action 12, the aim event 32 starts.
         if (passReceiver != null && passReceiver[22] != 36 && passReceiver[22] != 1)
         {
            ActorScript.executeCommand(passReceiver, -1, 0, 0, 0);
         }
         if (taker[22] == 12)
         {
            dispatchEvent(32, -1, -1, -1);
         }
      }
      else if (eventMask == 32)
      {
         // Throw aim for a player side: the receiver and cursor follow cursorSlot, which the
         // direction keys move.
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
         {
            passReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
            cursorPos[0] = passReceiver[0];
            cursorPos[1] = passReceiver[1];
         }
      }
      else if (eventMask == 16)
      {
         // Event 16 waits until the ball is back between x 1 and 16941, then resumes open play.
         if (ActorScript.actorVars[0] > 1 && ActorScript.actorVars[0] < 16941)
         {
            dispatchEvent(2, -1, -1, -1);
         }
      }
      else if (eventMask == 64)
      {
         // Corner stages: 131072 waits for the taker, 262144 aims, and 524288 counts down to open
         // play.
         if (eventSubtype == 131072)
         {
            spawnRequested = true;
            if (taker != null && taker[22] == 12)
            {
               dispatchEvent(64, 262144, -1, -1);
            }
         }
         else if (eventSubtype == 262144)
         {
            if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0)
            {
               // A side without control bit 2 aims at the teammate nearest the cursor, clamped
               // into the goal end. Example at the low-y end: a car at y 7000 gives cursor y 6400,
               // and x is kept within 3840..13102.
               int[] car = findNearestOther(cursorPos, activeIndex, 0, taker);
               cursorPos[0] = car[0];
               cursorPos[1] = car[1];
               if (ActorScript.actorVars[1] < 16007)
               {
                  cursorPos[1] = MathUtil.min(cursorPos[1], 6400);
                  cursorPos[1] = MathUtil.max(cursorPos[1], 100);
               }
               else
               {
                  cursorPos[1] = MathUtil.min(cursorPos[1], 31915);
                  cursorPos[1] = MathUtil.max(cursorPos[1], 25615);
               }
               cursorPos[0] = MathUtil.max(cursorPos[0], 3840);
               cursorPos[0] = MathUtil.min(cursorPos[0], 13102);
            }
            else
            {
               longPassReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
               cursorPos[0] = longPassReceiver[0];
               cursorPos[1] = longPassReceiver[1];
            }
         }
         else if (eventSubtype == 524288 && --eventTimer == 0)
         {
            dispatchEvent(2, -1, -1, -1);
         }
      }
      else if (eventMask == 268435456)
      {
         // Free kick: once the taker reaches action 12, the aim event 8192 starts. paramA 2048
         // marks a close-range kick by a player side, and 4096 any other kick.
         spawnRequested = true;
         if (taker != null && taker[22] == 12)
         {
            if (isAtStart() && (ActorScript.unitFlags[activeIndex][0] & 2) == 2)
            {
               dispatchEvent(8192, -1, 2048, -1);
            }
            else
            {
               dispatchEvent(8192, -1, 4096, -1);
            }
         }
      }
      else if ((eventMask & 0x24000100) != 0)
      {
         Formation.updateTeams();
         if (eventMask == 536870912)
         {
            checkTimeCheat = true;
         }
      }
      else if (eventMask == 8192)
      {
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0)
         {
            // Free-kick aim for a side without control bit 2. Each car past the cursor in its
            // attack direction becomes the new cursor, so the scan ends on the car farthest
            // upfield.
            for (int k = 1; k < 11; k++)
            {
               if (ActorScript.actorSlots[activeIndex][k] != taker
                  && ((ActorScript.unitFlags[activeIndex][0] & 1) == 0 && ActorScript.actorSlots[activeIndex][k][1] > cursorPos[1]
                     || (ActorScript.unitFlags[activeIndex][0] & 1) == 1 && ActorScript.actorSlots[activeIndex][k][1] < cursorPos[1]))
               {
                  cursorPos[0] = ActorScript.actorSlots[activeIndex][k][0];
                  cursorPos[1] = ActorScript.actorSlots[activeIndex][k][1];
                  passReceiver = ActorScript.actorSlots[activeIndex][k];
               }
            }
         }
         else if (isAtStart())
         {
            if (CarTable.hintFlags[104] == 0 && getPlayerSide() == activeIndex)
            {
               ActionTable.startTransition(473, 0);
               CarTable.hintFlags[104] = 1;
            }

            // A held direction moves the aim 65 per frame across the goal mouth, x 7447..9495
            // (1024 either side of centre) and height 0..687. x is mirrored at the low-y end.
            if (aimDirection > 0)
            {
               if (cursorPos[1] < 16007)
               {
                  cursorPos[0] -= sideOffsetX[aimDirection];
               }
               else
               {
                  cursorPos[0] += sideOffsetX[aimDirection];
               }
               cursorPos[2] += sideOffsetY[aimDirection];
               cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
               cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
               cursorPos[2] = MathUtil.max(cursorPos[2], 0);
               cursorPos[2] = MathUtil.min(cursorPos[2], 687);
               checkTimeCheat = false;
            }
         }
         else
         {
            // Otherwise the aim is the pass receiver at cursorSlot.
            passReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
            cursorPos[0] = passReceiver[0];
            cursorPos[1] = passReceiver[1];
         }
      }
      else if (eventMask == 1024 && eventSubtype == 8192)
      {
         // Penalty setup: once the taker reaches action 12, the aim stage 16384 starts. Until then
         // the taker walks to 1536 short of the ball on the centre side, in the turn modes only
         // after eventTimer runs out.
         if (penaltyTaker != null && penaltyTaker[22] == 12)
         {
            dispatchEvent(1024, 16384, 1024, 5);
         }
         else if (gameMode != 3 && (gameMode != 1 || stage != 4) || eventTimer-- <= 0)
         {
            ActorScript.executeCommand(penaltyTaker, -1, ActorScript.actorVars[0],
               ActorScript.actorVars[1] + (ActorScript.actorVars[1] < 16007 ? 1536 : -1536), 11);
         }
      }
      else if (eventMask == 1024 && eventSubtype == 16384)
      {
         // Penalty aim. The first time the player side aims, a hint is shown once, and in the turn
         // modes that frame also moves the aim.
         if (gameMode != 3 && (gameMode != 1 || stage != 4))
         {
            if (CarTable.hintFlags[102] == 0 && getPlayerSide() == activeIndex)
            {
               ActionTable.startTransition(473, 0);
               CarTable.hintFlags[102] = 1;
            }
         }
         else if (CarTable.hintFlags[100] == 0 && getPlayerSide() == activeIndex)
         {
            ActionTable.startTransition(473, 0);
            CarTable.hintFlags[100] = 1;
            if (cursorPos[1] < 16007)
            {
               cursorPos[0] -= sideOffsetX[aimDirection] >> 1;
            }
            else
            {
               cursorPos[0] += sideOffsetX[aimDirection] >> 1;
            }
            cursorPos[2] += sideOffsetY[aimDirection];
            cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
            cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
            cursorPos[2] = MathUtil.max(cursorPos[2], 0);
            cursorPos[2] = MathUtil.min(cursorPos[2], 687);
         }

         // The player side steers the aim at half the free-kick step in x. For the other side, the
         // shot is requested at once with shotType 3.
         if (activeIndex == getPlayerSide())
         {
            if (aimDirection > 0)
            {
               if (cursorPos[1] < 16007)
               {
                  cursorPos[0] -= sideOffsetX[aimDirection] >> 1;
               }
               else
               {
                  cursorPos[0] += sideOffsetX[aimDirection] >> 1;
               }
               cursorPos[2] += sideOffsetY[aimDirection];
               cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
               cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
               cursorPos[2] = MathUtil.max(cursorPos[2], 0);
               cursorPos[2] = MathUtil.min(cursorPos[2], 687);
            }
         }
         else
         {
            ActorScript.shotType = 3;
            pushRequested = true;
         }
         checkTimeCheat = false;
      }
      else if (eventMask != 4096)
      {
         if (eventMask == 128)
         {
            // Results screen: the timer is pinned at 100 and the clock is off. Keys 0x50 move from
            // screen 2 or 9 to 10, and from 10 back to the menu. Key 0x20 swaps screens 2 and 9.
            eventTimer = 100;
            checkTimeCheat = false;
            CarTable.drawState = 1;
            if ((SoundManager.keyFlags & 0x50) != 0)
            {
               switch (CarTable.screenId)
               {
                  case 2:
                  case 9:
                     // the held key would reach screen 10 on the next frame: mode 6 copies the
                     // held keys into keyFlags
                     SoundManager.pendingFlags = 0;
                     CarTable.setScreen(10);
                     break;
                  case 10:
                     CarTable.selection = -1;
                     CarTable.resumePending = false;
                     clearMarkers();
                     GameScreen.setMode(3);
                     break;
                  default:
                     break;
               }
            }
            else if ((SoundManager.pendingFlags & 0x20) != 0)
            {
               SoundManager.pendingFlags = 0;
               switch (CarTable.screenId)
               {
                  case 2:
                     CarTable.setScreen(9);
                     break;
                  case 9:
                     CarTable.setScreen(2);
                     break;
                  default:
                     break;
               }
            }
         }
         else if (eventMask == 8)
         {
            // Stage end: once the timer expires, every one of the 256 energy values recovers, 1250
            // after an odd stage and 312 after an even one, capped at 5000. Then the match goes to
            // the interval, to another stage, or to the final whistle.
            if (--eventTimer == 0)
            {
               int recovery;
               if ((stage & 1) == 1)
               {
                  recovery = 1250;
               }
               else
               {
                  recovery = 312;
               }
               for (int i = 0; i < 256; i++)
               {
                  CarTable.energy[i] += recovery;
                  CarTable.energy[i] = MathUtil.min(CarTable.energy[i], 5000);
               }

               // Stages 0 and 2 always lead to the interval screen in mode 7. In the other stages,
               // gameMode 1 with playMode 2 may continue when the score is level and lastChoice
               // allows it.
               if (stage != 0 && stage != 2)
               {
                  if (gameMode == 1 && CarTable.playMode == 2)
                  {
                     boolean freePlay = false;
                     boolean exitRace = false;

                     if (lastChoice != 0 && ActorScript.unitFlags[0][6] == ActorScript.unitFlags[1][6])
                     {
                        // Example: tied after stage 1 with lastChoice 2 jumps to stage 3 and
                        // continues. lastChoice 1 or 3 continues from stage 1. After stage 3,
                        // lastChoice 1 ends the match.
                        if (stage == 1 && (lastChoice == 1 || lastChoice == 3))
                        {
                           freePlay = true;
                        }
                        else if (stage == 1 && lastChoice == 2)
                        {
                           stage = 3;
                           freePlay = true;
                        }
                        else if (stage == 3 && lastChoice == 1)
                        {
                           exitRace = true;
                        }
                        else if (stage == 3)
                        {
                           freePlay = true;
                        }
                     }
                     else
                     {
                        exitRace = true;
                     }

                     if (exitRace)
                     {
                        dispatchEvent(1073741824, -1, -1, -1);
                     }

                     if (freePlay)
                     {
                        GameScreen.setMode(7);
                        CarTable.hintFlags[1] = 1;
                        CarTable.setScreen(2);
                        skipPending = true;
                     }
                  }
                  else
                  {
                     dispatchEvent(1073741824, -1, -1, -1);
                  }
               }
               else
               {
                  GameScreen.setMode(7);
                  CarTable.hintFlags[1] = 1;
                  CarTable.setScreen(2);
                  skipPending = true;
               }

               SoundManager.keyFlags = 0;
            }
         }
         else if (eventMask == 1073741824)
         {
            // Final whistle: at eventTimer 20 the win or loss sound is picked from the player
            // side's score. When the timer is done and ActionTable.phase is 5, results are
            // recorded once.
            if (eventTimer == 20)
            {
               if (ActorScript.unitFlags[getPlayerSide()][6] > ActorScript.unitFlags[getPlayerSide() ^ 1][6])
               {
                  playSound(1);
               }
               else
               {
                  playSound(2);
               }
            }

            if (--eventTimer <= 0 && ActionTable.phase == 5)
            {
               if (gameMode == 3)
               {
                  GameScreen.selected = -1;
                  CarTable.resumePending = false;
                  clearMarkers();
                  GameScreen.setMode(3);
               }
               else
               {
                  for (int j = 0; j < 2; j++)
                  {
                     // For the side with control bit 2, column 10 of all 20 match-stat rows is
                     // incremented when the opponent scored 0, and its man of the match is found.
                     if ((ActorScript.unitFlags[j][0] & 2) == 2)
                     {
                        if (ActorScript.unitFlags[j ^ 1][6] == 0)
                        {
                           for (int k = 0; k < 20; k++)
                           {
                              ActorScript.matchStats[k][10]++;
                           }
                        }
                        ActorScript.manOfMatch = ActorScript.findManOfMatch(j);
                     }
                  }

                  if (CarTable.playMode == 1)
                  {
                     GameScreen.selected = 36;
                     // playMode 1 season bookkeeping for each of 20 cars. Cars neither in the
                     // final eleven nor in any substitution get full energy 5000. The two 3-bit
                     // fields are stepped toward 0, and stats[carId + 40] is cleared.
                     for (int carId = 0; carId < 20; carId++)
                     {
                        int side = getPlayerSide();
                        boolean match = false;

                        for (int j = 0; j < 11; j++)
                        {
                           if (carId == ActorScript.actorSlots[side][j][45])
                           {
                              match = true;
                           }
                        }

                        for (int j = 0; j < CarTable.changeCount << 1; j++)
                        {
                           if (carId == ActorScript.actionCounts[j][45])
                           {
                              match = true;
                           }
                        }

                        if (!match)
                        {
                           CarTable.energy[carId] = 5000;
                        }

                        // Bits 3..5 hold a countdown set by red cards. Example: 0x20 gives 4,
                        // which becomes 3. A value of 1 drops to 0 instead of staying.
                        int k = (CarTable.stats[carId] & 0x38) >> 3;
                        CarTable.stats[carId] &= ~0x38;
                        if (k > 1)
                        {
                           k--;
                           CarTable.stats[carId] |= k << 3;
                        }

                        int rank = (CarTable.stats[carId] & 0x1C0) >> 6;
                        CarTable.stats[carId] &= ~0x1C0;
                        if (rank > 1)
                        {
                           rank--;
                           CarTable.stats[carId] |= rank << 6;
                        }

                        CarTable.stats[carId + 40] = 0;
                     }

                     // Records: [61] is the most goals conceded and [63] the most scored. [65] and
                     // [69] are the largest defeat and win margins, with their scores. Each record
                     // copies stats[60] next to it.
                     if (CarTable.stats[61] < ActorScript.unitFlags[getPlayerSide() ^ 1][6])
                     {
                        CarTable.stats[61] = ActorScript.unitFlags[getPlayerSide() ^ 1][6];
                        CarTable.stats[62] = CarTable.stats[60];
                     }

                     if (CarTable.stats[63] < ActorScript.unitFlags[getPlayerSide()][6])
                     {
                        CarTable.stats[63] = ActorScript.unitFlags[getPlayerSide()][6];
                        CarTable.stats[64] = CarTable.stats[60];
                     }

                     if (ActorScript.unitFlags[getPlayerSide() ^ 1][6] > ActorScript.unitFlags[getPlayerSide()][6]
                        && CarTable.stats[65] < ActorScript.unitFlags[getPlayerSide() ^ 1][6] - ActorScript.unitFlags[getPlayerSide()][6])
                     {
                        CarTable.stats[65] = ActorScript.unitFlags[getPlayerSide() ^ 1][6] - ActorScript.unitFlags[getPlayerSide()][6];
                        CarTable.stats[68] = CarTable.stats[60];
                        CarTable.stats[66] = ActorScript.unitFlags[getPlayerSide() ^ 1][6];
                        CarTable.stats[67] = ActorScript.unitFlags[getPlayerSide()][6];
                     }

                     if (ActorScript.unitFlags[getPlayerSide()][6] > ActorScript.unitFlags[getPlayerSide() ^ 1][6]
                        && CarTable.stats[69] < ActorScript.unitFlags[getPlayerSide()][6] - ActorScript.unitFlags[getPlayerSide() ^ 1][6])
                     {
                        CarTable.stats[69] = ActorScript.unitFlags[getPlayerSide()][6] - ActorScript.unitFlags[getPlayerSide() ^ 1][6];
                        CarTable.stats[72] = CarTable.stats[60];
                        CarTable.stats[70] = ActorScript.unitFlags[getPlayerSide() ^ 1][6];
                        CarTable.stats[71] = ActorScript.unitFlags[getPlayerSide()][6];
                     }

                     CarTable.stats[73] = ActorScript.manOfMatch;
                     CarTable.saveRecord(CarTable.energy, 32, true);
                     CarTable.saveRecord(CarTable.stats, 31, true);
                  }
                  else if (CarTable.playMode == 3)
                  {
                     // playMode 3 unlocks the bonus when side 0 wins by at least settings[5].
                     if (ActorScript.unitFlags[0][6] >= ActorScript.unitFlags[1][6] + CarTable.settings[5])
                     {
                        CarTable.bonusUnlocked = true;
                     }
                     GameScreen.selected = 22;
                  }
                  else
                  {
                     GameScreen.selected = 2;
                  }

                  if (gameMode == 1 && CarTable.playMode != 3)
                  {
                     dispatchEvent(128, -1, -1, -1);
                  }
                  else if (!SoundManager.isPlaying() || eventTimer < -100)
                  {
                     CarTable.resumePending = false;
                     clearMarkers();
                     GameScreen.setMode(3);
                  }
               }
            }
         }
         else
         {
            // Events 131072 and 524288 wait for a key (eventPending). Event 262144 continues at
            // once, and each forwards its stored follow-up with paramA 2.
            if (eventMask == 131072 || eventMask == 524288)
            {
               if (eventPending)
               {
                  dispatchEvent(eventParamA, eventParamB, 2, -1);
               }
               return;
            }

            if (eventMask == 262144)
            {
               dispatchEvent(eventParamA, eventParamB, 2, -1);
               return;
            }

            // Card event: after its timer, and unless the offender is walking off with action 75,
            // the reason-2 free kick is awarded with no whistle sound.
            if (eventMask == 65536 && offender[22] != 75 && --eventTimer <= 0)
            {
               awardFreeKick(2, false);
            }
         }
      }

      if (gameMode == 4 && modeTimer > 0)
      {
         modeTimer--;
      }

      // Turn modes: when modeTimer falls to 0, the kick is over. The turn counts [15] are copied
      // into the scores [6], and the shoot-out either ends or sets up the next kick.
      if ((gameMode == 3 || gameMode == 1 && stage == 4) && modeTimer > 0 && --modeTimer == 0)
      {
         cycle++;

         if (gameMode == 3 || gameMode == 1 && stage == 4)
         {
            ActorScript.unitFlags[0][6] = ActorScript.unitFlags[0][15];
            ActorScript.unitFlags[1][6] = ActorScript.unitFlags[1][15];
         }

         // Within the first 10 kicks, it ends when one side leads by more than the kicks the other
         // has left. Example: cycle 6, side 0 leads 3 to 0, and 3 > 0 + (5 - 3) ends it. From
         // cycle 10, any difference after an even cycle ends it.
         if (cycle >= 10 && (cycle & 1) == 0 && ActorScript.unitFlags[0][15] != ActorScript.unitFlags[1][15]
            || cycle < 10 && (ActorScript.unitFlags[0][15] > ActorScript.unitFlags[1][15] + (5 - cycle / 2)
               || ActorScript.unitFlags[1][15] > ActorScript.unitFlags[0][15] + (5 - (cycle + 1) / 2)))
         {
            dispatchEvent(1073741824, -1, -1, -1);
         }
         else
         {
            // The next kick is placed on the spot 2808 from the high-y goal line (32015 - 2808 =
            // 29207).
            ActorScript.actorVars[0] = 8471;
            ActorScript.actorVars[1] = 29207;
            ActorScript.actorVars[10] = 0;
            ActorScript.resetBall(ActorScript.actorVars);
            startNextTurn();
         }
      }

      if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 1 && stage == 4)
      {
         checkTimeCheat = false;
      }

      if (checkTimeCheat && updateClock() > 0)
      {
         // When time is up, the stage waits while the side in possession has the ball in the last
         // quarter it attacks (beyond 24011, or below 8003). A stage over by more than 5 minutes
         // ends anyway, and a stage never ends during a goal or a flight marked 0x40.
         boolean timeCheat = !((ActorScript.unitFlags[activeIndex][0] & 1) == 0 && ActorScript.actorVars[1] - 24011 > 0
            || (ActorScript.unitFlags[activeIndex][0] & 1) == 1 && ActorScript.actorVars[1] - 8003 < 0);

         if (clockMinutes - stageLimit > 5)
         {
            timeCheat = true;
         }

         if ((ActorScript.actorVars[10] & 0x140) != 0)
         {
            timeCheat = false;
         }

         if (timeCheat)
         {
            dispatchEvent(8, -1, -1, -1);
         }
      }

      // The results screen freezes ball physics and collisions.
      if (eventMask != 128)
      {
         updateBall();
         resolveCollisions();
      }

      ActorScript.updateFrame();

      // ActorScript events are not run in open play or on the results screen.
      if (eventMask != 128 && eventMask != 2)
      {
         ActorScript.updateEvents();
      }

      if (turnCooldown > 0)
      {
         turnCooldown--;
      }

      // Stuck-ball recovery: counter [16] counts frames with a motionless ball in open play, or
      // with flags 0x800 or 0x8000. After 35 frames, or 10 with no owner flag 0x80, the car
      // nearest the ball by home position on each side is sent to it.
      if (eventMask == 2 && MathUtil.abs(ActorScript.actorVars[3]) == 0 && MathUtil.abs(ActorScript.actorVars[4]) == 0
         || (ActorScript.actorVars[10] & 0x800) != 0 || (ActorScript.actorVars[10] & 0x8000) != 0)
      {
         ActorScript.actorVars[16]++;
         if (ActorScript.actorVars[16] > 35 || ActorScript.actorVars[16] > 10 && (ActorScript.actorVars[10] & 0x80) == 0
            || (ActorScript.actorVars[10] & 0x800) != 0 || (ActorScript.actorVars[10] & 0x8000) != 0)
         {
            for (int i = 0; i < 2; i++)
            {
               int[] car = findNearestPlayer(ActorScript.actorVars, i, 1);
               if ((ActorScript.unitFlags[i][0] & 2) == 0)
               {
                  // A side without control bit 2 does not send its last toucher. The controlled
                  // car gets command 13 unless it is in one of the listed actions, and the other
                  // cars get 34.
                  if (car == ActorScript.actorSlots[ActorScript.actorVars[14] & 1][ActorScript.actorVars[14] >> 1])
                  {
                     continue;
                  }
               }
               else if (car == ActorScript.activeUnit2 && car[22] != 13 && car[22] != 95 && car[22] != 92 && car[22] != 96
                  && car[22] != 77 && car[22] != 65 && car[22] != 88 && car[22] != 10 && car[40] != 0)
               {
                  ActorScript.executeCommand(car, i, 0, 0, 13);
                  continue;
               }
               ActorScript.executeCommand(car, i, 0, 0, 34);
            }
         }
      }
      else
      {
         ActorScript.actorVars[16] = 0;
      }

      // Crowd sound during set pieces. The post-decrement test plus the reset to 24 spaces the
      // sounds 26 frames apart.
      if (spawnRequested && spawnTimer-- < 0)
      {
         playSound(3);
         spawnTimer = 24;
      }
   }

   /**
    * Interrupts the listed aiming and set-piece states for a substitution. The state is saved and
    * event 1 subtype 8388608 starts, and the 67108864 step dispatches the saved event back when
    * the substitution is shown.
    */
   public static void flushEvent()
   {
      if (eventMask == 16777216 || eventMask == 32 || eventMask == 268435456 || eventMask == 8192 || eventMask == 67108864
         || eventMask == 512 || eventMask == 64 && (eventSubtype == 131072 || eventSubtype == 262144)
         || eventMask == 1 && (eventSubtype == 4 || eventSubtype == 8))
      {
         savedEventMask = eventMask;
         savedEventSubtype = eventSubtype;
         savedEventParamA = eventParamA;
         savedEventParamB = eventParamB;
         dispatchEvent(1, 8388608, -1, -1);
      }
   }

   /**
    * Changes the current event and runs its entry work. Callers pass -1 for unused subtype or
    * parameters. The bonus tables may replace the timer and parameters, and several branches call
    * dispatchEvent again to chain events.
    */
   public static void dispatchEvent(int nextEventMask, int subtype, int paramA, int paramB)
   {
      int[] probe = new int[13];
      // The previous mask and subtype are kept for the deferral test and for the event-specific
      // checks below.
      int typeBuffer1 = eventMask;
      int typeBuffer2 = eventSubtype;

      if ((eventMask & 4) == 0)
      {
         eventPending = false;
      }

      // while substitutions are pending, defer the event until they are shown
      if (isReplaying() && subtype != 8388608 && nextEventMask != 65536
         && (typeBuffer1 == 131072 || typeBuffer1 == 524288 || typeBuffer1 == 65536
            || typeBuffer1 == 1 && (typeBuffer2 == 33554432 || typeBuffer2 == 1)
            || nextEventMask == 16777216 || nextEventMask == 1 && subtype == 4))
      {
         // A deferral that arrives during the walk's second subtype keeps the event saved earlier
         // instead of overwriting it.
         if (typeBuffer1 != 1 || typeBuffer2 != 33554432)
         {
            savedEventMask = nextEventMask;
            savedEventSubtype = subtype;
            savedEventParamA = paramA;
            savedEventParamB = paramB;
         }
         nextEventMask = 1;
         subtype = 8388608;
         paramA = -1;
         paramB = -1;
      }

      eventMask = nextEventMask;
      eventSubtype = subtype;
      eventParamA = paramA;
      eventParamB = paramB;

      if (typeBuffer1 == 4 && nextEventMask == 4)
      {
         eventMask = nextEventMask;
      }

      // Every positive mask first gets its default timer, 100 frames from initState except 30 at
      // bonusSpeeds[6]. paramA is replaced only when a value above 0 is stored there. The branches
      // below then overwrite the timer for most events.
      int index = MathUtil.log2Ceil(nextEventMask) << 1;
      if (nextEventMask > 0)
      {
         if (bonusSpeeds[index] > 0)
         {
            eventTimer = bonusSpeeds[index];
         }
         if (bonusSpeeds[index + 1] > 0)
         {
            eventParamA = bonusSpeeds[index + 1];
         }
      }

      if (subtype > 0)
      {
         // The subtype defaults are indexed by the mask, not the subtype, so every subtype of one
         // event shares the same three entries.
         int subIndex = MathUtil.log2Ceil(nextEventMask) * 3;
         if (bonusDurations[subIndex] > 0)
         {
            eventTimer = bonusDurations[subIndex];
         }
         if (bonusDurations[subIndex + 1] > 0)
         {
            eventParamA = bonusDurations[subIndex + 1];
         }
         if (bonusDurations[subIndex + 2] > 0)
         {
            eventParamB = bonusDurations[subIndex + 2];
         }
      }

      if (nextEventMask == 262144)
      {
         // Event 262144 starts pending, so updateFrame forwards it on its first frame.
         eventPending = true;
      }
      else if (nextEventMask == 1)
      {
         if (subtype == 4096)
         {
            eventTimer = 1;
         }
         else if (subtype == 1)
         {
            // Walk-on: both teams run command 4, the sound plays, and the walk lasts 70 frames.
            ActorScript.runCommand(0, 4);
            ActorScript.runCommand(1, 4);
            playSound(4);
            eventTimer = 70;
         }
         else if (subtype == 2)
         {
            Formation.startKickoff();
         }
         else if (subtype == 4)
         {
            // Kickoff setup: the two highest non-sent-off slots walk to 512 either side of the
            // centre spot. updateFrame snaps them there when the 50-frame wait ends.
            eventTimer = 50;

            int idx = 0;
            for (int i = 10; i > 0; i--)
            {
               if (ActorScript.actorSlots[activeIndex][i][43] != 2)
               {
                  ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][i], activeIndex, 7959, 16007, 5);
                  idx = i;
                  break;
               }
            }

            for (int i = 10; i > 0; i--)
            {
               if (ActorScript.actorSlots[activeIndex][i][43] != 2 && i != idx)
               {
                  ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][i], activeIndex, 8983, 16007, 6);
                  break;
               }
            }
            CarTable.setCamera(28, 28);
         }
         else if (subtype == 8)
         {
            CarTable.setCamera(28, 28);
            // Ball reset on the centre spot with velocity and all flags cleared, 10 frames before
            // play.
            ActorScript.actorVars[0] = 8471;
            ActorScript.actorVars[1] = 16007;
            ActorScript.actorVars[2] = 0;
            ActorScript.actorVars[3] = 0;
            ActorScript.actorVars[4] = 0;
            ActorScript.actorVars[5] = 0;
            ActorScript.actorVars[10] = 0;
            playSound(5);
            eventTimer = 10;
         }
         else if (subtype == 1048576)
         {
            eventTimer = 9;
         }
         else if (subtype == 512 || subtype == 1024)
         {
            // Goal: 80-frame celebration. Outside the turn modes and gameMode 4, the score [6] of
            // the side opposite scoringSide is incremented, and scoringSide runs command 7.
            eventTimer = 80;
            if (gameMode != 4 && gameMode != 3 && (gameMode != 1 || stage != 4))
            {
               int scoringSide;
               if (ActorScript.actorVars[1] < 16007)
               {
                  scoringSide = (ActorScript.unitFlags[0][0] & 1) == 0 ? 0 : 1;
               }
               else
               {
                  scoringSide = (ActorScript.unitFlags[0][0] & 1) == 1 ? 0 : 1;
               }

               // scoreGap is taken before the increment. Example: player side 1-0 up, then 1 stays
               // 1 whichever side scores now.
               scoreGap = ActorScript.unitFlags[getPlayerSide()][6] - ActorScript.unitFlags[getPlayerSide() ^ 1][6];
               ActorScript.unitFlags[scoringSide ^ 1][6]++;
               ActorScript.runCommand(scoringSide, 7);

               int touch = ActorScript.actorVars[14];
               int[] scorer = ActorScript.actorSlots[touch & 1][touch >> 1];
               ActorScript.lastToucherSlot = touch >> 1;
               // Credits parriedShooter when slot 0 touched last, rewriting the packed toucher.
               if (touch >> 1 == 0 && parriedShooter != null)
               {
                  scorer = parriedShooter;
                  ActorScript.lastToucherSlot = parriedShooter[13];
                  // Credits parriedShooter: the packed toucher becomes slot 0 on the flipped side.
                  touch = touch & 1 ^ 1;
                  ActorScript.actorVars[14] = touch;
               }

               // A goal by the player side adds 1 to the low byte of stats[carId + 20]. Example:
               // 0x0203 becomes 0x0204. It also adds 1 to match column 5.
               if ((touch & 1) == getPlayerSide())
               {
                  int carId = ActorScript.actorSlots[touch & 1][ActorScript.lastToucherSlot][45];
                  int count = CarTable.stats[carId + 20] & 0xFF;
                  count++;
                  CarTable.stats[carId + 20] &= ~0xFF;
                  CarTable.stats[carId + 20] |= count;
                  ActorScript.matchStats[carId][5]++;
               }

               // When the credited car is not on scoringSide, it celebrates. roll is 0..4. A draw
               // or a one-goal deficit picks 101 or 129 by roll parity. A lead picks 127, 101, 99,
               // or 129 for rolls 3 and 4. A larger deficit picks 127.
               if ((touch & 1) != scoringSide)
               {
                  int roll = (MathUtil.nextRandom() & 0xFF) % 5;
                  int targetX;
                  if (scorer[0] > 8471)
                  {
                     targetX = 16942;
                  }
                  else
                  {
                     targetX = 0;
                  }
                  int targetY = 16007;
                  int action;
                  if (scoreGap != 0 && scoreGap != -1)
                  {
                     if (scoreGap > 0)
                     {
                        switch (roll)
                        {
                           case 0:
                              action = 127;
                              break;
                           case 1:
                              action = 101;
                              break;
                           case 2:
                              action = 99;
                              break;
                           default:
                              action = 129;
                              break;
                        }
                     }
                     else
                     {
                        action = 127;
                     }
                  }
                  else if ((roll & 1) == 0)
                  {
                     action = 101;
                  }
                  else
                  {
                     action = 129;
                  }

                  // Commands 101 and 129 run 3072 units diagonally from the scorer toward the
                  // centre line, and the others head to a touchline at y 16007.
                  if (action == 101 || action == 129)
                  {
                     targetX = ActorScript.actorVars[0] > 8471 ? scorer[0] + 3072 : scorer[0] - 3072;
                     targetY = scorer[1] > 16007 ? scorer[1] - 3072 : scorer[1] + 3072;
                  }
                  ActorScript.executeCommand(scorer, touch & 1, targetX, targetY, action);
               }
            }
            parriedShooter = null;
         }
         else if (subtype == 32)
         {
            // Subtype 32: the keeper of the side in possession gets home x 2340 either side of
            // centre (6131 or 10811) by its half, and home y 3159 or 28856 by bit 1. Then the
            // short receiver is chosen and everyone else reforms.
            ActorScript.activeUnit2 = null;
            taker = null;

            int[] keeper;
            if ((keeper = ActorScript.actorSlots[activeIndex][0])[0] < 8471)
            {
               keeper[14] = 6131;
            }
            else
            {
               keeper[14] = 10811;
            }

            int keeperY = 3159;
            if ((ActorScript.unitFlags[activeIndex][0] & 1) == 1)
            {
               keeperY = 28856;
            }
            ActorScript.actorSlots[activeIndex][0][15] = keeperY;

            Formation.updateTeams();

            boolean receiverChosen = false;
            for (int side = 0; side < 2; side++)
            {
               for (int j = 1; j < 11; j++)
               {
                  int[] car;
                  if ((car = ActorScript.actorSlots[side][j])[43] != 2)
                  {
                     // The short receiver is slot 1 when the ball is left of centre, or the slot
                     // listed second in the side's formation layout when right. It steps about 20
                     // units along its facing with command 17.
                     if (side == activeIndex && !receiverChosen
                        && (j == 1 && ActorScript.actorVars[0] <= 8471
                           || j == Formation.layouts[ActorScript.unitFlags[side][4]][1] && ActorScript.actorVars[0] > 8471))
                     {
                        shortReceiver = car;
                        ActorScript.executeCommand(car, -1, car[18], car[19] + (-MathUtil.sinTable[car[53] + 64 & 0xFF] * 20 >> 16), 17);
                        receiverChosen = true;
                     }
                     else if (car[22] == 14)
                     {
                        car[23] = 71;
                     }
                     else
                     {
                        ActorScript.executeCommand(car, side, car[18], car[19], 71);
                     }
                  }
               }
            }
         }
         else if (subtype == 8388608)
         {
            // Each change uses a pair in changeSlots: outgoing at 2n and incoming at 2n + 1. The
            // outgoing record becomes the car now in the incoming car's slot [13].
            ActorScript.outgoingIndex = CarTable.changeCount << 1;
            ActorScript.incomingIndex = (CarTable.changeCount << 1) + 1;
            ActorScript.outgoingSlot = CarTable.changeSlots[ActorScript.outgoingIndex];
            ActorScript.incomingSlot = CarTable.changeSlots[ActorScript.incomingIndex];
            ActorScript.actionCounts[ActorScript.outgoingIndex] =
               ActorScript.actorSlots[getPlayerSide()][ActorScript.actionCounts[ActorScript.incomingIndex][13]];
            eventTimer = 5;
            CarTable.setScreen(6);
         }
         else if (subtype == 16777216)
         {
            int side = getPlayerSide();
            // The incoming car starts just off the pitch at x -256 on the halfway line, and takes
            // the outgoing car's home and pending action. The outgoing car walks to x -2560.
            // changeCount advancing ends isReplaying once it equals appliedChangeCount.
            ActorScript.actionCounts[ActorScript.incomingIndex][0] = -256;
            ActorScript.actionCounts[ActorScript.incomingIndex][1] = 16007;
            ActorScript.actionCounts[ActorScript.incomingIndex][14] = ActorScript.actionCounts[ActorScript.outgoingIndex][0];
            ActorScript.actionCounts[ActorScript.incomingIndex][15] = ActorScript.actionCounts[ActorScript.outgoingIndex][1];
            ActorScript.actionCounts[ActorScript.incomingIndex][23] = ActorScript.actionCounts[ActorScript.outgoingIndex][23];
            ActorScript.executeCommand(ActorScript.actionCounts[ActorScript.outgoingIndex], side, -2560, 16007, 121);
            ActorScript.executeCommand(ActorScript.actionCounts[ActorScript.incomingIndex], side, 0, 0, 122);
            CarTable.changeCount++;
         }
         else if (subtype == 67108864)
         {
            eventTimer = 5;
         }
      }
      else if (nextEventMask == 2)
      {
         // Open play cancels any whistle, resumes the clock and clears the goal flag.
         whistleTimer = 0;
         resumeClock();
         ActorScript.actorVars[10] &= ~0x100;
      }
      else if (nextEventMask == 4)
      {
         // Dead ball: whistles unless in the turn modes or the follow-up is a free kick or penalty
         // (paramA bits 0x10000400), since awardFreeKick sounds those. The ball spot is saved for
         // the restart.
         if ((gameMode != 1 || stage != 4) && gameMode != 3 && (paramA & 0x10000400) == 0)
         {
            playSound(14);
         }

         deadBallPos[0] = ActorScript.actorVars[0];
         deadBallPos[1] = ActorScript.actorVars[1];
         deadBallPos[2] = ActorScript.actorVars[2];

         eventTimer = 25;
         // gameMode 1 hands possession to the other side and moves the possession bit 4 with it.
         // Other modes always give it to side 0.
         if (gameMode == 1)
         {
            activeIndex ^= 1;
            ActorScript.unitFlags[0][0] &= ~4;
            ActorScript.unitFlags[1][0] &= ~4;
            ActorScript.unitFlags[0][0] |= (short) (activeIndex == 0 ? 4 : 0);
            ActorScript.unitFlags[1][0] |= (short) (activeIndex == 1 ? 4 : 0);
         }
         else
         {
            activeIndex = 0;
         }

         if (gameMode == 4 && typeBuffer1 == 2)
         {
            modeTimer = 20;
         }

         // Only the goal flag 0x100 survives into the pause.
         ActorScript.actorVars[10] &= 0x100;
      }
      else if (nextEventMask == 128)
      {
         CarTable.setScreen(9);
      }
      else if (nextEventMask == 2048)
      {
         if (CarTable.hintFlags[105] == 0 && getPlayerSide() == activeIndex)
         {
            ActionTable.startTransition(473, 1);
            CarTable.hintFlags[105] = 1;
         }
      }
      else if (nextEventMask == 268435456)
      {
         // Free kick: the ball is put on the foul spot at rest, teams reform, and a taker chosen
         // by pickTaker walks behind it. A hint is shown once.
         CarTable.setCamera(28, 28);
         SoundManager.keyFlags = 0;
         taker = null;
         ActorScript.activeUnit2 = null;

         for (int i = 0; i < 5; i++)
         {
            ActorScript.actorVars[i] = 0;
         }
         ActorScript.actorVars[0] = freeKickX;
         ActorScript.actorVars[1] = freeKickY;

         Formation.updateTeams();
         Formation.snapPositions();

         // Aim point 1024 from centre on the far side of the ball, on the goal line the side
         // attacks. Example: ball x 6000 aims at x 9495.
         int aimX = ((ActorScript.actorVars[0] < 8471 ? 1 : -1) << 10) + 8471;
         int aimY;
         if ((ActorScript.unitFlags[activeIndex][0] & 1) == 1)
         {
            aimY = 0;
         }
         else
         {
            aimY = 32015;
         }

         // MathUtil.angle takes the deltas already divided by 256. The offsets place the car 1280 units
         // behind the point along the aim line.
         int angle = MathUtil.angle(aimX - ActorScript.actorVars[0] >> 8, aimY - ActorScript.actorVars[1] >> 8);
         int[] car;
         ActorScript.executeCommand(taker = car = ActorScript.pickTaker(1, activeIndex), activeIndex,
            ActorScript.actorVars[0] - ((MathUtil.sinTable[angle & 0xFF] >> 8) * 1280 >> 8),
            ActorScript.actorVars[1] - ((MathUtil.sinTable[angle + 64 & 0xFF] >> 8) * 1280 >> 8), 11);

         fillNeighborTable(car);

         // gameMode 4 puts the taker at its target at once instead of walking.
         if (gameMode == 4)
         {
            car[0] = car[14];
            car[1] = car[15];
         }

         if (CarTable.hintFlags[107] == 0 && getPlayerSide() == activeIndex)
         {
            ActionTable.startTransition(476, 0);
            CarTable.hintFlags[107] = 1;
         }
      }
      else if (nextEventMask == 16777216)
      {
         ActorScript.activeUnit2 = null;
         passReceiver = null;
         longPassReceiver = null;

         Formation.updateTeams();

         // Throw-in: the ball goes 256 outside the touchline nearest the saved spot. The taker is
         // the first non-sent-off outfield slot on that half, or slot 10 wherever it is.
         ActorScript.actorVars[0] = deadBallPos[0] + (deadBallPos[0] < 8471 ? -256 : 256);
         ActorScript.actorVars[1] = deadBallPos[1];
         ActorScript.actorVars[2] = 0;
         ActorScript.actorVars[3] = 0;
         ActorScript.actorVars[4] = 0;
         ActorScript.actorVars[5] = 0;

         for (int j = 1; j < 11; j++)
         {
            int[] car = ActorScript.actorSlots[activeIndex][j];
            if ((j == 10 || car[0] < 8471 && deadBallPos[0] < 8471 || car[0] > 8471 && deadBallPos[0] > 8471) && car[43] != 2)
            {
               taker = car;
               ActorScript.executeCommand(car, -1, deadBallPos[0] + (deadBallPos[0] < 8471 ? -256 : 256), deadBallPos[1], 11);
               return;
            }
         }
         // Slot 10 sent off and no teammate on that half: the nearest teammate throws.
         ActorScript.executeCommand(taker = ActorScript.pickTaker(0, activeIndex), -1, ActorScript.actorVars[0], deadBallPos[1], 11);
      }
      else if (nextEventMask == 32)
      {
         // Throw aim for a player side: the neighbour table is built around the taker, and the
         // cursor starts on the nearest teammate.
         fireRequested = false;
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
         {
            fillNeighborTable(taker);
            passReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
            longPassReceiver = null;
            cursorPos[0] = passReceiver[0];
            cursorPos[1] = passReceiver[1];
         }
      }
      else if (nextEventMask == 16)
      {
         eventTimer = 5;
      }
      else if (nextEventMask == 1024)
      {
         switch (eventSubtype)
         {
            case 8192:
            {
               // Penalty setup: 22 frames. Outside the turn modes, the defending keeper is placed
               // and the ball goes on the spot 2808 from the nearer goal line. Turn kicks always
               // use the high-y spot 29207.
               eventTimer = 22;
               if (gameMode != 3 && (gameMode != 1 || stage != 4))
               {
                  Formation.updateTeams();
                  Formation.placeGoalie(activeIndex ^ 1, ActorScript.actorSlots[activeIndex ^ 1][0]);
               }

               ActorScript.activeUnit2 = null;
               ActorScript.actorVars[0] = 8471;
               if (gameMode != 3 && (gameMode != 1 || stage != 4))
               {
                  if (ActorScript.actorVars[1] < 16007)
                  {
                     ActorScript.actorVars[1] = 2808;
                  }
                  else
                  {
                     ActorScript.actorVars[1] = 29207;
                  }
               }
               else
               {
                  ActorScript.actorVars[1] = 29207;
               }
               ActorScript.actorVars[10] = 0;
               ActorScript.actorVars[2] = 0;
               ActorScript.resetBall(ActorScript.actorVars);

               int[] car;
               // The taker is picked by pickTaker(2) in a match, or is the car in turnSlots in the
               // turn modes.
               taker = car = gameMode != 3 && (gameMode != 1 || stage != 4)
                  ? ActorScript.pickTaker(2, activeIndex)
                  : ActorScript.actorSlots[activeIndex][turnSlots[activeIndex]];
               penaltyTaker = car;
               restartSide = activeIndex;

               // The aim starts at the goal centre, half the crossbar height (343 of 687), on the
               // goal line at y 0 or 32015.
               cursorPos[0] = 8471;
               cursorPos[2] = 343;
               if (gameMode != 3 && (gameMode != 1 || stage != 4) && ActorScript.actorVars[1] <= 16007)
               {
                  cursorPos[1] = 0;
               }
               else
               {
                  cursorPos[1] = 32015;
               }
               break;
            }
            case 16384:
               if (activeIndex != getPlayerSide())
               {
                  // A side without control bit 2 adds random offsets up to about half the goal
                  // width in x and half the height.
                  cursorPos[0] += MathUtil.nextRandom() % 2048 / 2;
                  cursorPos[2] += MathUtil.nextRandom() % 687 / 2;
               }
               break;
            case 32768:
               if (gameMode != 3 && (gameMode != 1 || stage != 4))
               {
                  if (CarTable.hintFlags[103] == 0 && getPlayerSide() == activeIndex)
                  {
                     ActionTable.startTransition(473, 1);
                     CarTable.hintFlags[103] = 1;
                  }
               }
               else if (CarTable.hintFlags[101] == 0 && getPlayerSide() == activeIndex)
               {
                  ActionTable.startTransition(473, 1);
                  CarTable.hintFlags[101] = 1;
               }
               break;
            default:
               break;
         }
      }
      else if (nextEventMask == 64)
      {
         switch (eventSubtype)
         {
            case 131072:
            {
               ActorScript.activeUnit2 = null;
               // Corner: the ball goes 150 in from both edges at the corner nearest the saved
               // spot. The taker stands 1024 outside, both keepers get command 71, and the aim
               // starts 3200 from that goal line.
               ActorScript.actorVars[0] = deadBallPos[0] < 8471 ? 150 : 16792;
               ActorScript.actorVars[1] = deadBallPos[1] < 16007 ? 150 : 31865;
               ActorScript.actorVars[2] = 0;
               ActorScript.actorVars[3] = 0;
               ActorScript.actorVars[4] = 0;
               ActorScript.actorVars[5] = 0;

               int[] car;
               taker = car = ActorScript.pickTaker(0, activeIndex);
               Formation.updateTeams();
               ActorScript.executeCommand(car, -1,
                  ActorScript.actorVars[0] + (ActorScript.actorVars[0] < 8471 ? -1024 : 1024),
                  ActorScript.actorVars[1], 11);

               for (int i = 0; i < 2; i++)
               {
                  ActorScript.executeCommand(ActorScript.actorSlots[i][0], -1, 0, 0, 71);
               }

               Formation.arrangeRestart();

               cursorPos[0] = 8471;
               cursorPos[1] = 3200;
               cursorPos[2] = 0;
               if (ActorScript.actorVars[1] > 16007)
               {
                  cursorPos[1] = 32015 - cursorPos[1];
               }
               break;
            }
            case 262144:
            {
               fireRequested = false;
               longPassRequested = false;

               for (int j = 1; j < 11; j++)
               {
                  int[] car = ActorScript.actorSlots[activeIndex][j];
                  int posY = car[1];
                  // y is measured from the goal the side attacks. Each attacker within 8003 of it,
                  // other than the taker, gets its nearest opponent sent 192 units in front of its
                  // home on the ball side (command 117).
                  if ((ActorScript.unitFlags[activeIndex][0] & 1) == 0)
                  {
                     posY = 32015 - posY;
                  }
                  if (posY >= 0 && posY <= 8003 && ActorScript.actorSlots[activeIndex][j] != taker)
                  {
                     int[] marker = findNearestPlayer(ActorScript.actorSlots[activeIndex][j], activeIndex ^ 1, 0);
                     int angle = MathUtil.angle(ActorScript.actorSlots[activeIndex][j][14] - ActorScript.actorVars[0] >> 8,
                        ActorScript.actorSlots[activeIndex][j][15] - ActorScript.actorVars[1] >> 8);
                     int sx = ActorScript.actorSlots[activeIndex][j][14] - ((MathUtil.sinTable[angle & 0xFF] >> 8) * 192 >> 8);
                     int sy = ActorScript.actorSlots[activeIndex][j][15] - ((MathUtil.sinTable[angle + 64 & 0xFF] >> 8) * 192 >> 8);
                     ActorScript.executeCommand(marker, activeIndex ^ 1, sx, sy, 117);
                  }
               }

               cursorPos[0] = 8471;
               cursorPos[1] = 3200;
               cursorPos[2] = 0;
               if (ActorScript.actorVars[1] > 16007)
               {
                  cursorPos[1] = 32015 - cursorPos[1];
               }

               // A player side builds the neighbour table for choosing a receiver, and a hint is
               // shown once.
               if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
               {
                  fillNeighborTable(taker);
                  longPassReceiver = null;
               }

               if (CarTable.hintFlags[106] == 0 && getPlayerSide() == activeIndex)
               {
                  ActionTable.startTransition(475, 0);
                  CarTable.hintFlags[106] = 1;
               }
               break;
            }
            case 524288:
               eventTimer = 5;
               break;
            default:
               break;
         }
      }
      else if (nextEventMask == 67108864)
      {
         // Goal kick: all selections are cleared. The ball sits 2340 from centre and 1405 from the
         // goal line on the half where it went out. The keeper walks to the kick spot, and the
         // short receiver and the others reform.
         taker = null;
         ActorScript.activeUnit2 = null;
         shortReceiver = null;
         longReceiver = null;
         duelOpponent = null;
         eventTimer = 20;

         ActorScript.actorVars[0] = 8471 + (deadBallPos[0] < 8471 ? -2340 : 2340);
         if (deadBallPos[0] < 8471)
         {
            ActorScript.actorVars[0] = 6131;
         }
         else
         {
            ActorScript.actorVars[0] = 10811;
         }

         if (deadBallPos[1] < 16007)
         {
            ActorScript.actorVars[1] = 1405;
         }
         else
         {
            ActorScript.actorVars[1] = 30610;
         }

         ActorScript.actorVars[2] = 0;
         ActorScript.actorVars[3] = 0;
         ActorScript.actorVars[4] = 0;
         ActorScript.actorVars[5] = 0;

         Formation.updateTeams();

         int kickSpotX = ActorScript.actorVars[0];
         int kickSpotY = deadBallPos[1] < 16007 ? 512 : 32015;
         ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][0], activeIndex, kickSpotX, kickSpotY, 11);

         boolean receiverChosen = false;
         for (int side = 0; side < 2; side++)
         {
            for (int j = 1; j < 11; j++)
            {
               int[] car;
               if ((car = ActorScript.actorSlots[side][j])[43] != 2)
               {
                  if (side == activeIndex && !receiverChosen
                     && (j == 1 && ActorScript.actorVars[0] <= 8471
                        || j == Formation.layouts[ActorScript.unitFlags[side][4]][1] && ActorScript.actorVars[0] > 8471))
                  {
                     shortReceiver = car;
                     ActorScript.executeCommand(car, -1, car[18], car[19] + (-MathUtil.sinTable[car[53] + 64 & 0xFF] * 20 >> 16), 17);
                     receiverChosen = true;
                  }
                  else
                  {
                     ActorScript.executeCommand(car, side, car[18], car[19], 71);
                  }
               }
            }
         }

         // Aim a quarter pitch width past the ball plus a random multiple of 256, near halfway.
         // The receiver and its marker are the cars of each side nearest it by home position.
         cursorPos[0] = ActorScript.actorVars[0] + (4235 + (MathUtil.nextRandom() % 5 << 8));
         cursorPos[1] = 16007 + (MathUtil.nextRandom() % 10 << 8);

         int[] receiver = findNearestPlayer(cursorPos, activeIndex, 1);
         int[] marker = findNearestPlayer(cursorPos, activeIndex ^ 1, 1);
         findNearestPlayer(probe, activeIndex, 1);
         findNearestPlayer(probe, activeIndex ^ 1, 1);

         int angle = MathUtil.angle(receiver[14] - ActorScript.actorVars[0] >> 8, receiver[15] - ActorScript.actorVars[1] >> 8);
         int sx = receiver[14] - ((MathUtil.sinTable[angle & 0xFF] >> 8) * 192 >> 8);
         int sy = receiver[15] - ((MathUtil.sinTable[angle + 64 & 0xFF] >> 8) * 192 >> 8);

         // The marker is sent 192 units in front of the receiver's home. duelOpponent is the
         // marker when the kicking side holds control bit 2 and the receiver otherwise, and
         // gameMode 2 decides by activeIndex.
         longReceiver = receiver;
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
         {
            duelOpponent = marker;
         }
         else
         {
            duelOpponent = receiver;
         }

         ActorScript.executeCommand(marker, activeIndex ^ 1, sx, sy, 117);

         if (gameMode == 2)
         {
            if (activeIndex == 1)
            {
               duelOpponent = marker;
            }
            else
            {
               duelOpponent = receiver;
            }
         }
      }
      else if (nextEventMask == 256)
      {
         eventTimer = 10;
      }
      else if (nextEventMask == 536870912)
      {
         // Keeper restart: same receiver and marker setup as the goal kick, with the keeper on
         // command 12 and the aim at the ball's x without a random offset.
         taker = null;
         ActorScript.activeUnit2 = null;
         shortReceiver = null;
         longReceiver = null;
         duelOpponent = null;
         eventTimer = 20;

         ActorScript.executeCommand(ActorScript.actorSlots[activeIndex][0], activeIndex, 0, 0, 12);
         Formation.updateTeams();

         boolean receiverChosen = false;
         for (int side = 0; side < 2; side++)
         {
            for (int j = 1; j < 11; j++)
            {
               int[] car;
               if ((car = ActorScript.actorSlots[side][j])[43] != 2)
               {
                  if (side == activeIndex && !receiverChosen
                     && (j == 1 && ActorScript.actorVars[0] <= 8471
                        || j == Formation.layouts[ActorScript.unitFlags[side][4]][1] && ActorScript.actorVars[0] > 8471))
                  {
                     shortReceiver = car;
                     ActorScript.executeCommand(car, side, car[18], car[19] + (-(MathUtil.sinTable[car[53] + 64 & 0xFF] * 20) >> 16), 17);
                     receiverChosen = true;
                  }
                  else
                  {
                     ActorScript.executeCommand(car, side, car[18], car[19], 71);
                  }
               }
            }
         }

         cursorPos[0] = ActorScript.actorVars[0];
         cursorPos[1] = 16007 + (MathUtil.nextRandom() % 10 << 8);

         int[] receiver = findNearestPlayer(cursorPos, activeIndex, 0);
         int[] marker = findNearestPlayer(cursorPos, activeIndex ^ 1, 0);

         int angle = MathUtil.angle(receiver[14] - ActorScript.actorVars[0] >> 8, receiver[15] - ActorScript.actorVars[1] >> 8);
         int sx = receiver[14] - ((MathUtil.sinTable[angle & 0xFF] >> 8) * 192 >> 8);
         int sy = receiver[15] - ((MathUtil.sinTable[angle + 64 & 0xFF] >> 8) * 192 >> 8);

         longReceiver = receiver;
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
         {
            duelOpponent = marker;
         }
         else
         {
            duelOpponent = receiver;
         }

         ActorScript.executeCommand(marker, activeIndex ^ 1, sx, sy, 117);

         if (gameMode == 2)
         {
            if (activeIndex == 1)
            {
               duelOpponent = marker;
            }
            else
            {
               duelOpponent = receiver;
            }
         }
      }
      else if (nextEventMask == 8192)
      {
         // Free-kick aim: the shot requests are reset and 30 frames are given.
         fireRequested = false;
         longPassRequested = false;
         pushRequested = false;
         eventTimer = 30;

         // Starts at the centre spot, so that the loop below moves it to a car beyond halfway.
         cursorPos[0] = 8471;
         cursorPos[1] = 16007;

         Formation.animateKickoff();

         // A side without control bit 2 aims at its farthest-forward teammate and sends the
         // nearest other car there with command 1.
         if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0)
         {
            for (int k = 1; k < 11; k++)
            {
               if (ActorScript.actorSlots[activeIndex][k] != taker
                  && ((ActorScript.unitFlags[activeIndex][0] & 1) == 0 && ActorScript.actorSlots[activeIndex][k][1] > cursorPos[1]
                     || (ActorScript.unitFlags[activeIndex][0] & 1) == 1 && ActorScript.actorSlots[activeIndex][k][1] < cursorPos[1]))
               {
                  cursorPos[0] = ActorScript.actorSlots[activeIndex][k][0];
                  cursorPos[1] = ActorScript.actorSlots[activeIndex][k][1];
               }
            }

            int[] car;
            ActorScript.executeCommand(car = findNearestOther(cursorPos, activeIndex, 0, taker), activeIndex,
               cursorPos[0], cursorPos[1], 1);
            car[23] = 0;

            cursorPos[0] = car[0];
            cursorPos[1] = car[1];
         }
         else if (isAtStart())
         {
            cursorPos[0] = 8471;
            cursorPos[2] = 343;
            if (ActorScript.actorVars[1] > 16007)
            {
               cursorPos[1] = 32015;
            }
            else
            {
               cursorPos[1] = 0;
            }
         }
         else
         {
            fillNeighborTable(taker);
            passReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
            cursorPos[0] = passReceiver[0];
            cursorPos[1] = passReceiver[1];
         }
      }
      else if (nextEventMask == 8)
      {
         // Stage end: with a decided score after stage 1, 3 or later, the leader runs command 6
         // and the other side 7. Otherwise both run 6, with a different sound.
         eventTimer = 20;
         if (stage != 0 && stage != 2 && ActorScript.unitFlags[0][6] != ActorScript.unitFlags[1][6])
         {
            if (ActorScript.unitFlags[0][6] > ActorScript.unitFlags[1][6])
            {
               ActorScript.runCommand(0, 6);
               ActorScript.runCommand(1, 7);
            }
            else
            {
               ActorScript.runCommand(0, 7);
               ActorScript.runCommand(1, 6);
            }
            playSound(12);
         }
         else
         {
            ActorScript.runCommand(0, 6);
            ActorScript.runCommand(1, 6);
            playSound(13);
         }
      }
      else if (nextEventMask == 1073741824)
      {
         eventTimer = 30;
      }
      else if (nextEventMask == 131072)
      {
         // 131072 and 524288 forward their follow-up at once, so when nothing defers the dispatch
         // they never stay current.
         dispatchEvent(eventParamA, eventParamB, -1, -1);
      }
      else if (nextEventMask == 524288)
      {
         dispatchEvent(eventParamA, eventParamB, -1, -1);
      }
      else if (nextEventMask == 65536)
      {
         // Card: everyone stops for 50 frames, and the offender's card count [43] goes up by 1.
         ActorScript.runCommand(0, 0);
         ActorScript.runCommand(1, 0);
         eventTimer = 50;

         int carId = offender[45];
         int markerSlot = offender[54];

         for (int side = 0; side < 2; side++)
         {
            for (int j = 1; j < 11; j++)
            {
               ActorScript.executeCommand(ActorScript.actorSlots[side][j], side, 0, 0, 0);
            }
         }

         offender[43]++;

         // A player-side car's first card adds to a 3-bit warning count in stats[carId]. Example:
         // 4 becomes 5, which sets 0x10 and resets the count. It also adds to byte 1 of
         // stats[carId + 20].
         if ((ActorScript.unitFlags[activeSide ^ 1][0] & 2) == 2 && offender[43] == 1)
         {
            int warnings = CarTable.stats[carId] & 7;
            warnings++;
            CarTable.stats[carId] &= ~7;
            if (warnings >= 5)
            {
               CarTable.stats[carId] |= 0x10;
               warnings = 0;
            }
            CarTable.stats[carId] |= warnings;

            int count = CarTable.stats[carId + 20] >> 8 & 0xFF;
            count++;
            CarTable.stats[carId + 20] &= ~0xFF00;
            CarTable.stats[carId + 20] |= count << 8;
         }

         // A second card counts on the side's [11] and sends the car off to x -512 with command
         // 75. A first card counts on [12] and plays command 76.
         if (offender[43] == 2)
         {
            ActorScript.unitFlags[activeSide ^ 1][11]++;
            ActorScript.executeCommand(offender, activeSide, -512, 16007, 75);
         }
         else
         {
            ActorScript.unitFlags[activeSide ^ 1][12]++;
            ActorScript.executeCommand(offender, activeSide, 0, 0, 76);
         }

         // The roster marker gets bit 1 for a first card and 2 for a second.
         int markerTeam = activeSide == getPlayerSide() ? 1 : 0;
         char mark = (char) (offender[43] == 1 ? 1 : 2);
         CarTable.markers[markerTeam][markerSlot * 3 + 2][0] |= mark;

         // A player-side sending-off with no running ban sets the 3-bit countdown to 4 (0x20) and
         // adds to byte 2 of stats[carId + 20].
         if ((ActorScript.unitFlags[activeSide ^ 1][0] & 2) == 2 && offender[43] == 2 && (CarTable.stats[carId] & 0x38) >> 3 == 0)
         {
            CarTable.stats[carId] |= 0x20;
            int count = CarTable.stats[carId + 20] >> 16 & 0xFF;
            count++;
            CarTable.stats[carId + 20] &= ~0xFF0000;
            CarTable.stats[carId + 20] |= count << 16;
         }
      }
   }

   /**
    * True while substitutions are queued but not yet walked on, that is while CarTable.changeCount
    * differs from appliedChangeCount.
    */
   private static boolean isReplaying()
   {
      return CarTable.changeCount != CarTable.appliedChangeCount;
   }

   /**
    * Moves the ball one frame, along its Bezier curve or under gravity and friction. It then
    * checks the goal lines, posts, bar and net and raises line events in open play. The ball is
    * entered into the collision grid last.
    */
   public static void updateBall()
   {
      boolean gridEvent = false;
      boolean spinEvent = false;
      int oldX = ActorScript.actorVars[0];
      int clampX = oldX;
      int oldY = ActorScript.actorVars[1];
      int oldZ = ActorScript.actorVars[2];

      if (ActorScript.actorVars[1] / 256 > 148)
      {
         clampX = MathUtil.max(clampX, 0);
      }

      // The previous position, clamped into the pitch 0..16941 by 0..32014, is the start point for
      // line-crossing tests.
      int oV_X = MathUtil.max(clampX, 0);
      int oV_Y = MathUtil.max(oldY, 0);
      int oV_Z = MathUtil.max(oldZ, 0);
      int maxSizeX = MathUtil.min(oV_X, 16941);
      int maxSizeY = MathUtil.min(oV_Y, 32014);

      // Scripted flight: [3] is curve time 0..256, advanced by [4] per frame, so [4] = 16 takes 16
      // frames. When time would reach 256, the ball lands on the curve's end and continues with
      // the last saved displacement.
      if ((ActorScript.actorVars[10] & 0x20) != 0 && (ActorScript.actorVars[10] & 0x400) == 0
         || (ActorScript.actorVars[10] & 0x40) != 0)
      {
         if (ActorScript.actorVars[3] + ActorScript.actorVars[4] >= 256)
         {
            ActorScript.actorVars[3] = 256;
            interpolatePoint(ActorScript.actorVars, ActorScript.actorVars[3], ActorScript.ballCurve[0]);
            restoreSpeed();
         }
         else
         {
            ActorScript.actorVars[3] += ActorScript.actorVars[4];
            interpolatePoint(ActorScript.actorVars, ActorScript.actorVars[3], ActorScript.ballCurve[0]);
            savedSpeedX = ActorScript.actorVars[0] - maxSizeX;
            savedSpeedY = ActorScript.actorVars[1] - maxSizeY;
            savedSpeedZ = ActorScript.actorVars[2] - oV_Z;
         }
      }
      else
      {
         // Free flight: gravity takes 109 from vertical speed each frame while above ground.
         int oVdX = ActorScript.actorVars[3];
         int oVdY = ActorScript.actorVars[4];
         if (ActorScript.actorVars[2] > 0)
         {
            ActorScript.actorVars[5] -= 109;
         }
         int oVdZ = ActorScript.actorVars[5];

         ActorScript.actorVars[0] += oVdX;
         ActorScript.actorVars[1] += oVdY;
         ActorScript.actorVars[2] += oVdZ;

         if (ActorScript.actorVars[2] < 0)
         {
            ActorScript.actorVars[2] = 0;
            // Landing slower than 218 stops vertical motion. Faster impacts bounce: horizontal
            // speed keeps 180/256 and vertical keeps half. Example: -400 becomes +200.
            if (oVdZ > -218 && oVdZ < 218)
            {
               ActorScript.actorVars[5] = 0;
            }
            else
            {
               ActorScript.actorVars[5] = -ActorScript.actorVars[5];
               ActorScript.actorVars[3] = ActorScript.actorVars[3] * 180 >> 8;
               ActorScript.actorVars[4] = ActorScript.actorVars[4] * 180 >> 8;
               ActorScript.actorVars[5] = ActorScript.actorVars[5] << 7 >> 8;
            }
            ActorScript.actorVars[10] &= ~0x2000;
            ActorScript.actorVars[10] &= ~0x10000;
            headerRequested = false;
            ActorScript.airTarget = null;
         }

         // Rolling friction applies only on the ground and without flag 0x4000, using 222/256 with
         // 0x8000. Speeds under 20 snap to 0 so the ball comes to rest.
         if (ActorScript.actorVars[2] == 0 && (ActorScript.actorVars[10] & 0x4000) == 0)
         {
            int friction = frictionFactor;
            if ((ActorScript.actorVars[10] & 0x8000) != 0)
            {
               friction = 222;
            }
            ActorScript.actorVars[3] = ActorScript.actorVars[3] * friction >> 8;
            ActorScript.actorVars[4] = ActorScript.actorVars[4] * friction >> 8;

            if (ActorScript.actorVars[3] < 20 && ActorScript.actorVars[3] > -20)
            {
               ActorScript.actorVars[3] = 0;
            }
            if (ActorScript.actorVars[4] < 20 && ActorScript.actorVars[4] > -20)
            {
               ActorScript.actorVars[4] = 0;
            }
         }
      }

      int newX = ActorScript.actorVars[0];
      int newY = ActorScript.actorVars[1];
      int newZ = ActorScript.actorVars[2];

      inGoalArea = isInCrossingZone();
      collisionType = 0;

      if ((ActorScript.actorVars[10] & 0x100) == 0)
      {
         gridEvent = true;
         // Outside open play and stage end, no line event is raised.
         if (eventMask != 2 && eventMask != 8)
         {
            if ((newY <= 1 && newY > -921 || newY > 32014 && newY <= 32936) && ActorScript.actorVars[2] <= 687)
            {
               gridEvent = true;
            }
         }
         else
         {
            if (maxSizeX >= 0 && newX < 0)
            {
               collisionType = 1;
            }

            if (maxSizeY >= 0 && newY < 0)
            {
               int deltaY;
               // hX and hZ are where the path crosses y = 0, interpolated in 8.8 fixed point.
               // Example: (8000, 256) to (8100, -256) gives slope -50 and hX 8050.
               int hX = ((0 - maxSizeY) * ((deltaY = newY - maxSizeY) != 0 ? (newX - maxSizeX << 8) / deltaY : 0) >> 8) + maxSizeX;
               int hZ = ((0 - maxSizeY) * (newY - maxSizeY != 0 ? (newZ - oV_Z << 8) / (newY - maxSizeY) : 0) >> 8) + oV_Z;
               // Within 51 of either post (x 7447 or 9495) below the bar, the ball rebounds off
               // the post. A bar hit (height 636..687) bounces back at two thirds speed. The turn
               // modes count both as a missed kick (4).
               if ((hX > 7447 && hX < 7498 || hX > 9444 && hX < 9495) && hZ < 687)
               {
                  ActorScript.actorVars[1] = 0;
                  ActorScript.actorVars[0] = hX;
                  ActorScript.actorVars[4] = -ActorScript.actorVars[4];
                  ActorScript.actorVars[10] = 0;
                  if (gameMode == 3 || gameMode == 1 && stage == 4)
                  {
                     collisionType = 4;
                  }
               }
               else if (hX > 7447 && hX < 9495 && hZ < 687 && hZ > 636)
               {
                  ActorScript.actorVars[1] = 0;
                  ActorScript.actorVars[0] = hX;
                  ActorScript.actorVars[4] = -((ActorScript.actorVars[4] << 1) / 3);
                  if (gameMode == 3 || gameMode == 1 && stage == 4)
                  {
                     collisionType = 4;
                  }
               }
               else if (hX > 7447 && hX < 9495 && hZ < 687)
               {
                  ActorScript.actorVars[0] = MathUtil.min(ActorScript.actorVars[0], 9495);
                  ActorScript.actorVars[0] = MathUtil.max(ActorScript.actorVars[0], 7447);
                  newX = ActorScript.actorVars[0];
                  collisionType = 32;
                  spinEvent = true;
                  gridEvent = false;
                  ActorScript.actorVars[10] |= 0x100;
               }
               else
               {
                  // Any other crossing is out past the end line.
                  collisionType = 8;
                  gridEvent = true;
               }
            }

            if (maxSizeX < 16942 && newX >= 16942)
            {
               collisionType = 2;
            }

            if (maxSizeY < 32015 && newY >= 32015)
            {
               // Same tests at the high-y end with division guarded by a positive y step. The bar
               // rebound halves speed here, a goal gives 16, and gameMode 4 then waits 20 frames.
               int hX = ((32015 - maxSizeY) * (newY - maxSizeY > 0 ? (newX - maxSizeX << 8) / (newY - maxSizeY) : 0) >> 8) + maxSizeX;
               int hZ = ((32015 - maxSizeY) * (newY - maxSizeY > 0 ? (newZ - oV_Z << 8) / (newY - maxSizeY) : 0) >> 8) + oV_Z;
               if ((hX > 7447 && hX < 7498 || hX < 9495 && hX > 9444) && hZ < 687)
               {
                  ActorScript.actorVars[0] = hX;
                  ActorScript.actorVars[1] = 32014;
                  ActorScript.actorVars[4] = -ActorScript.actorVars[4];
                  if (gameMode == 3 || gameMode == 1 && stage == 4)
                  {
                     collisionType = 4;
                  }
               }
               else if (hX > 7447 && hX < 9495 && hZ < 687 && hZ > 636)
               {
                  ActorScript.actorVars[1] = 32014;
                  ActorScript.actorVars[0] = hX;
                  ActorScript.actorVars[4] = -(ActorScript.actorVars[4] >> 1);
                  if (gameMode == 3 || gameMode == 1 && stage == 4)
                  {
                     collisionType = 4;
                  }
               }
               else if (hX > 7447 && hX < 9495 && hZ < 687)
               {
                  ActorScript.actorVars[0] = MathUtil.min(ActorScript.actorVars[0], 9495);
                  ActorScript.actorVars[0] = MathUtil.max(ActorScript.actorVars[0], 7447);
                  newX = ActorScript.actorVars[0];
                  ActorScript.actorVars[10] |= 0x100;
                  spinEvent = true;
                  gridEvent = false;
                  collisionType = 16;
                  if (gameMode == 4)
                  {
                     modeTimer = 20;
                  }
               }
               else
               {
                  collisionType = 4;
                  gridEvent = true;
               }
            }
         }
      }
      else
      {
         spinEvent = true;
      }

      // Inside the net, speed keeps 200/256 per frame. The ball is held in the net box, 921 deep,
      // x 7448..9494 and at most 687 high, with walls halving speed.
      if (spinEvent)
      {
         ActorScript.actorVars[3] = ActorScript.actorVars[3] * 200 >> 8;
         ActorScript.actorVars[4] = ActorScript.actorVars[4] * 200 >> 8;
         ActorScript.actorVars[5] = ActorScript.actorVars[5] * 200 >> 8;

         if (newY <= 0 || newY >= 32015)
         {
            if (maxSizeY <= 32936 && newY > 32936)
            {
               ActorScript.actorVars[1] = 32935;
               ActorScript.actorVars[3] = ActorScript.actorVars[3] >> 1;
               ActorScript.actorVars[4] = -ActorScript.actorVars[4] >> 1;
            }
            if (maxSizeY >= -921 && newY < -921)
            {
               ActorScript.actorVars[1] = -920;
               ActorScript.actorVars[3] = ActorScript.actorVars[3] >> 1;
               ActorScript.actorVars[4] = -ActorScript.actorVars[4] >> 1;
            }

            int horSide = maxSizeX - 8471;
            int nHorSide = newX - 8471;
            if (horSide >= -1024 && nHorSide < -1024)
            {
               ActorScript.actorVars[0] = 7448;
               ActorScript.actorVars[3] = -ActorScript.actorVars[3] >> 1;
               ActorScript.actorVars[4] = ActorScript.actorVars[4] >> 1;
            }
            if (horSide <= 1024 && nHorSide > 1024)
            {
               ActorScript.actorVars[0] = 9494;
               ActorScript.actorVars[3] = -ActorScript.actorVars[3] >> 1;
               ActorScript.actorVars[4] = ActorScript.actorVars[4] >> 1;
            }
            if (oV_Z <= 687 && newZ > 687)
            {
               ActorScript.actorVars[2] = 687;
            }
         }
      }

      // Ball outside the goal hitting the net from the side, the back or the top: a scripted
      // flight is turned back into free motion, the goal flag is cleared, and the ball bounces off
      // at half speed.
      if (gridEvent)
      {
         if (oldX <= 7447 && newX > 7447 && (newY <= 1 && newY > -921 || newY >= 32014 && newY <= 32936)
            && ActorScript.actorVars[2] <= 687)
         {
            if ((ActorScript.actorVars[10] & 0x60) != 0 && (ActorScript.actorVars[10] & 0x400) == 0)
            {
               ActorScript.actorVars[3] = savedSpeedX;
               ActorScript.actorVars[4] = savedSpeedY;
               ActorScript.actorVars[5] = savedSpeedZ;
               ActorScript.actorVars[10] = 0;
            }
            collisionType = 0;
            ActorScript.actorVars[10] &= ~0x100;
            ActorScript.actorVars[0] = 7447;
            ActorScript.actorVars[3] >>= 1;
            ActorScript.actorVars[3] = -ActorScript.actorVars[3];
            ActorScript.actorVars[4] >>= 1;
         }

         if (oldX >= 9495 && newX < 9495 && (newY <= 1 && newY > -921 || newY >= 32014 && newY <= 32936)
            && ActorScript.actorVars[2] <= 687)
         {
            if ((ActorScript.actorVars[10] & 0x60) != 0 && (ActorScript.actorVars[10] & 0x400) == 0)
            {
               ActorScript.actorVars[3] = savedSpeedX;
               ActorScript.actorVars[4] = savedSpeedY;
               ActorScript.actorVars[5] = savedSpeedZ;
               ActorScript.actorVars[10] = 0;
            }
            collisionType = 0;
            ActorScript.actorVars[10] &= ~0x100;
            ActorScript.actorVars[0] = 9495;
            ActorScript.actorVars[3] >>= 1;
            ActorScript.actorVars[3] = -ActorScript.actorVars[3];
            ActorScript.actorVars[4] >>= 1;
         }

         if (newX >= 7447 && newX < 9495 && (oldY > 32936 && newY < 32936 || oldY < -921 && newY > -921))
         {
            if ((ActorScript.actorVars[10] & 0x60) != 0 && (ActorScript.actorVars[10] & 0x400) == 0)
            {
               ActorScript.actorVars[3] = savedSpeedX;
               ActorScript.actorVars[4] = savedSpeedY;
               ActorScript.actorVars[5] = savedSpeedZ;
               ActorScript.actorVars[10] = 0;
            }
            ActorScript.actorVars[10] &= ~0x100;
            if (ActorScript.actorVars[1] > 32015)
            {
               ActorScript.actorVars[1] = 32937;
            }
            else
            {
               ActorScript.actorVars[1] = -922;
            }
            ActorScript.actorVars[3] >>= 1;
            ActorScript.actorVars[4] >>= 1;
            ActorScript.actorVars[4] = -ActorScript.actorVars[4];
         }

         if (oldZ >= 687 && newZ < 687 && newX > 7447 && newX < 9495
            && (newY <= 1 && newY >= -921 || newY >= 32014 && newY <= 32936))
         {
            if ((ActorScript.actorVars[10] & 0x60) != 0 && (ActorScript.actorVars[10] & 0x400) == 0)
            {
               ActorScript.actorVars[3] = savedSpeedX;
               ActorScript.actorVars[4] = savedSpeedY;
               ActorScript.actorVars[5] = savedSpeedZ;
               ActorScript.actorVars[10] = 0;
            }
            collisionType = 0;
            ActorScript.actorVars[10] &= ~0x100;
            ActorScript.actorVars[2] = 687;
            if (ActorScript.actorVars[5] < 0)
            {
               ActorScript.actorVars[5] = -(ActorScript.actorVars[5] * 200) >> 8;
            }
         }
      }

      // An open-play line event. gameMode 4 waits 20 frames. The turn modes score the kick (a win
      // only for 16) and pause. A dribbling toucher (action 9) is stopped.
      if ((eventMask & 2) != 0 && collisionType != 0)
      {
         if (gameMode == 4)
         {
            modeTimer = 20;
         }
         else if (gameMode == 3 || gameMode == 1 && stage == 4)
         {
            if (modeTimer <= 0)
            {
               recordResult(collisionType == 16);
            }
            dispatchEvent(4, -1, 4, -1);
         }

         int touch = ActorScript.actorVars[14];
         if (ActorScript.actorSlots[touch & 1][touch >> 1][22] == 9)
         {
            ActorScript.executeCommand(ActorScript.actorSlots[touch & 1][touch >> 1], touch & 1, 0, 0, 0);
         }

         // Any remaining flight flag is replaced by free motion using this frame's displacement.
         if ((ActorScript.actorVars[10] & 0x60) != 0)
         {
            ActorScript.actorVars[10] &= ~0x20;
            ActorScript.actorVars[3] = ActorScript.actorVars[0] - maxSizeX;
            ActorScript.actorVars[4] = ActorScript.actorVars[1] - maxSizeY;
            ActorScript.actorVars[5] = ActorScript.actorVars[2] - oV_Z;
         }

         // Touchlines lead to a dead ball and then the throw-in event. A kick receiver is released
         // first.
         if ((collisionType & 3) != 0)
         {
            if (ActorScript.kickReceiver != null)
            {
               ActorScript.executeCommand(ActorScript.kickReceiver, -1, ActorScript.kickReceiver[18], ActorScript.kickReceiver[19], 1);
               ActorScript.kickReceiver = null;
            }
            dispatchEvent(4, -1, 16777216, -1);
         }

         // End lines: matching the side in possession's bit 1 against which end line was crossed
         // picks a corner (64/131072) or a goal kick (67108864). gameMode 2 decides by the end
         // alone.
         if ((collisionType & 0xC) != 0)
         {
            if (ActorScript.kickReceiver != null)
            {
               ActorScript.executeCommand(ActorScript.kickReceiver, -1, ActorScript.kickReceiver[18], ActorScript.kickReceiver[19], 1);
               ActorScript.kickReceiver = null;
            }

            if (gameMode == 1 && stage != 4 || gameMode == 4)
            {
               if ((ActorScript.unitFlags[activeIndex][0] & 1) == 0 && collisionType == 8
                  || (ActorScript.unitFlags[activeIndex][0] & 1) == 1 && collisionType == 4)
               {
                  dispatchEvent(4, -1, 64, 131072);
                  playSound(8);
               }
               else
               {
                  dispatchEvent(4, -1, 67108864, -1);
               }
            }
            else if (gameMode == 2)
            {
               if (collisionType == 8)
               {
                  dispatchEvent(4, -1, 67108864, -1);
               }
               else
               {
                  dispatchEvent(4, -1, 64, 131072);
               }
            }
         }
      }

      // The ball takes collision id 30, which resolveCollisions treats as the ball, in events with
      // bits 0x4001542 (2, 64, 256, 1024, 4096 and 67108864). Flag 0x200 keeps it out.
      if ((ActorScript.actorVars[10] & 0x200) == 0 && (eventMask & 0x4001542) != 0)
      {
         updateGridCells(ActorScript.actorVars, 30);
      }
   }

   /**
    * Ends a scripted flight: velocity becomes the last frame's displacement and flags 0x20 and
    * 0x40 are cleared. A ball below ground is lifted to 0 and bounced at 100/256 speed.
    */
   public static void restoreSpeed()
   {
      ActorScript.actorVars[3] = savedSpeedX;
      ActorScript.actorVars[4] = savedSpeedY;
      ActorScript.actorVars[5] = savedSpeedZ;
      ActorScript.actorVars[10] &= ~0x60;
      if (ActorScript.actorVars[2] < 0)
      {
         ActorScript.actorVars[2] = 0;
         ActorScript.actorVars[5] = -ActorScript.actorVars[5];
         ActorScript.actorVars[3] = ActorScript.actorVars[3] * 100 >> 8;
         ActorScript.actorVars[4] = ActorScript.actorVars[4] * 100 >> 8;
         ActorScript.actorVars[5] = ActorScript.actorVars[5] * 100 >> 8;
      }
   }

   /**
    * Finds the outfield car of side nearest origin, skipping origin itself, sent-off cars and cars
    * marking (action 117). Squared distances stay below 2^31 within the pitch. With no match it
    * returns null and sets elapsedGap to 4194304.
    */
   public static int[] findNearestPlayer(int[] origin, int side, int params)
   {
      int bestScore = 1073741824;
      int[] nearest = null;

      for (int i = 1; i < 11; i++)
      {
         if (ActorScript.actorSlots[side][i] != origin && ActorScript.actorSlots[side][i][43] != 2
            && ActorScript.actorSlots[side][i][22] != 117)
         {
            int dX;
            int dY;
            // Bit 0 of params measures to home positions [18],[19] and bit 2 requires the car to
            // lie within 50 of origin[17].
            if ((params & 1) == 0)
            {
               dX = origin[0] - ActorScript.actorSlots[side][i][0];
               dY = origin[1] - ActorScript.actorSlots[side][i][1];
            }
            else
            {
               dX = origin[0] - ActorScript.actorSlots[side][i][18];
               dY = origin[1] - ActorScript.actorSlots[side][i][19];
            }

            // With bit 2 of params, a car is accepted only when the angle from it to origin is
            // within 50 of origin[17] on the 0..255 circle.
            if (dX * dX + dY * dY < bestScore
               && ((params & 4) == 0 || MathUtil.circularDistance(MathUtil.angle(dX, dY), origin[17]) < 50))
            {
               bestScore = dX * dX + dY * dY;
               nearest = ActorScript.actorSlots[side][i];
            }
         }
      }
      elapsedGap = bestScore >> 8;
      return nearest;
   }

   /**
    * Like findNearestPlayer, measured to current positions, also skipping excluded, and without
    * the marking filter.
    */
   private static int[] findNearestOther(int[] origin, int side, int params, int[] excluded)
   {
      int bestScore = 1073741824;
      int[] nearest = null;

      for (int i = 1; i < 11; i++)
      {
         if (ActorScript.actorSlots[side][i] != origin && ActorScript.actorSlots[side][i] != excluded
            && ActorScript.actorSlots[side][i][43] != 2)
         {
            int dX = origin[0] - ActorScript.actorSlots[side][i][0];
            int dY = origin[1] - ActorScript.actorSlots[side][i][1];
            if (dX * dX + dY * dY < bestScore)
            {
               bestScore = dX * dX + dY * dY;
               nearest = ActorScript.actorSlots[side][i];
            }
         }
      }
      elapsedGap = bestScore >> 8;
      return nearest;
   }

   /**
    * True when the ball is wide of the central strip x 5897..11045 and within 4213 of the end
    * line. y is mirrored when the side not in possession has bit 1.
    */
   private static boolean isInCrossingZone()
   {
      int posX = ActorScript.actorVars[0];
      int posY = ActorScript.actorVars[1];

      if (activeIndex == 1 && (ActorScript.unitFlags[0][0] & 1) == 1
         || activeIndex == 0 && (ActorScript.unitFlags[1][0] & 1) == 1)
      {
         posY = 32015 - posY;
      }

      if (posX >= 5897 && posX <= 11045 || posY >= 4213)
      {
         return false;
      }
      return true;
   }

   /**
    * True within 10671 (a third of 32015) of the y = 0 end, after mirroring when the possession
    * side's bit 1 is clear.
    */
   public static boolean isInAttackingThird(int[] positionArray)
   {
      int posY = positionArray[1];
      if ((ActorScript.unitFlags[activeIndex][0] & 1) == 0)
      {
         posY = 32015 - posY;
      }

      if (posY >= 0 && posY <= 10671)
      {
         return true;
      }
      return false;
   }

   /**
    * True when the foul spot lies within that third and inside x 2823..14119, which counts as
    * shooting range for free kicks.
    */
   public static boolean isAtStart()
   {
      int posX = freeKickX;
      int posY = freeKickY;

      if ((ActorScript.unitFlags[activeIndex][0] & 1) == 0)
      {
         posY = 32015 - posY;
      }

      if (posY >= 0 && posY <= 10671 && posX > 2823 && posX < 14119)
      {
         return true;
      }
      return false;
   }

   /**
    * True inside the box: x within 5148 of centre and y within 4213 of the y = 0 line (checkFlag
    * 0) or of the y = 32015 line (checkFlag 1).
    */
   public static boolean isInsideGrid(int[] position, int checkFlag)
   {
      int offsetX = position[0] - 8471;
      int posY = position[1];

      if (offsetX > -5149 && offsetX < 5149
         && (checkFlag == 0 && posY > 0 && posY < 4213 || checkFlag == 1 && posY > 27802 && posY < 32015))
      {
         return true;
      }
      return false;
   }

   /**
    * True when the ball is in the half at y 16007 or below, after mirroring by side's bit 1.
    */
   private static boolean isAheadOfCenter(int side)
   {
      int y = ActorScript.actorVars[1];

      if ((ActorScript.unitFlags[side][0] & 1) == 1)
      {
         y = 32015 - y;
      }

      if (y <= 16007)
      {
         return true;
      }
      return false;
   }

   /**
    * Awards the restart for a foul by activeSide. It counts it on [13] for phase 4 or [10]
    * otherwise, then pauses for a penalty when the spot is in the box, or for a free kick
    * otherwise. Every outfield car is stopped.
    */
   private static void awardFreeKick(int phase, boolean withSound)
   {
      int posX = freeKickX;
      int posY = freeKickY;

      if ((ActorScript.unitFlags[activeSide][0] & 1) == 0)
      {
         posY = 32015 - posY;
      }

      activeIndex = activeSide ^ 1;

      if (phase == 4)
      {
         ActorScript.unitFlags[activeSide ^ 1][13]++;
         if (withSound)
         {
            playSound(9);
         }
      }
      else
      {
         ActorScript.unitFlags[activeSide ^ 1][10]++;
         if (withSound)
         {
            playSound(10);
         }
      }

      // The box test after mirroring: within 4213 of the goal line and x 3322..13620.
      if (posY <= 4213 && posX >= 3322 && posX <= 13620)
      {
         dispatchEvent(4, -1, 1024, 8192);
      }
      else
      {
         dispatchEvent(4, -1, 268435456, -1);
      }

      if (ActorScript.activeUnit2 != null)
      {
         ActorScript.activeUnit2 = null;
      }

      for (int i = 0; i < 2; i++)
      {
         for (int j = 1; j < 11; j++)
         {
            ActorScript.executeCommand(ActorScript.actorSlots[i][j], i, 0, 0, 0);
         }
      }
   }

   // cubic Bezier through four control points, time in 0..256
   public static void interpolatePoint(int[] position, int time, int[] startPos)
   {
      // The four weights sum to 256³ >> 12 = 4096. With the final >> 10 the result is four times
      // the control point mix. Example: time 0 gives start * 4. Control points must be stored at
      // quarter scale.
      int inv = 256 - time;
      int a = inv * inv * inv >> 12;
      int b = 3 * (inv * inv) * time >> 12;
      int c = inv * 3 * (time * time) >> 12;
      int d = time * time * time >> 12;

      position[0] = startPos[0] * a + startPos[3] * b + startPos[6] * c + startPos[9] * d >> 10;
      position[1] = startPos[1] * a + startPos[4] * b + startPos[7] * c + startPos[10] * d >> 10;
      position[2] = startPos[2] * a + startPos[5] * b + startPos[8] * c + startPos[11] * d >> 10;
   }

   /**
    * A through ball is only tried outside the crossing zone. It returns whether it was requested.
    */
   public static boolean tryThroughBall()
   {
      if (!inGoalArea)
      {
         throughBallRequested = true;
         // The target is packed as slot << 1 | side, in the same layout as actorVars[14].
         // passReceiver must not be null here.
         ActorScript.activeUnit2[25] = passReceiver[13] << 1 | activeIndex;
         return true;
      }
      return false;
   }

   public static void triggerGridEvent(int gridFlag)
   {
      // Flags 1 and 3 need passReceiver, and any other flag falls back to 1 when there is no
      // target. Without a valid car the request becomes 0, which waits for the CPU.
      if (gridFlag != 1 && gridFlag != 3)
      {
         if (longPassReceiver == null)
         {
            if (passReceiver != null)
            {
               gridFlag = 1;
            }
            else
            {
               gridFlag = 0;
            }
         }
      }
      else if (passReceiver == null)
      {
         gridFlag = 0;
      }

      // 0 asks the CPU side to play the ball. 1 is a pass and 3 a sliding pass to passReceiver. 2
      // is a long pass to longPassReceiver.
      switch (gridFlag)
      {
         case 0:
            waitingCpu = true;
            break;
         case 3:
            sliding = true;
            // fall through
         case 1:
            fireRequested = true;
            selectedHighlighted = true;
            ActorScript.activeUnit2[25] = passReceiver[13] << 1 | activeIndex;
            break;
         case 2:
            longPassRequested = true;
            targetHighlighted = true;
            ActorScript.activeUnit2[25] = longPassReceiver[13] << 1 | activeIndex;
            break;
         default:
            break;
      }

      // Inside the crossing zone every request becomes a cross.
      if (inGoalArea)
      {
         crossRequested = true;
         fireRequested = false;
         longPassRequested = false;
         waitingCpu = false;
      }
   }

   /**
    * Steers the controlled car from a direction mask. The target octant is compared with the ball
    * heading [15] >> 5. A gap of two octants turns one octant at a time with a 3-frame cooldown.
    * Other gaps jump straight to the target with a 5-frame cooldown. The effect then depends on
    * the car's action.
    */
   public static void applyKeyDirection(int[] actorSlot, int direction)
   {
      if (direction != 0)
      {
         // keyOctants maps the 4 direction bits to an octant 0..7. Opposing or empty combinations
         // map to 0.
         int steeringAngle = keyOctants[direction];
         int i = ActorScript.actorVars[15] >> 5;
         int k = steeringAngle - i;

         // These cases give the wraparound gaps their sign. Example: target 0 from octant 6 counts
         // as +2, so the heading steps to 7.
         if (steeringAngle == 1 && i == 7)
         {
            k = 2;
         }
         if (steeringAngle == 7 && i == 1)
         {
            k = -2;
         }
         if (steeringAngle == 0 && i == 6)
         {
            k = 2;
         }
         if (steeringAngle == 6 && i == 0)
         {
            k = -2;
         }

         int l = k;
         if (k < 0)
         {
            l = -l;
         }
         if (l == 2)
         {
            int buffer;
            if (k > 0)
            {
               buffer = i + 1;
            }
            else
            {
               buffer = i - 1;
            }
            steeringAngle = buffer & 7;
            turnCooldown = 3;
         }
         else
         {
            turnCooldown = 5;
         }

         int heading = steeringAngle << 5;

         // Dribbling (action 9) turns the ball heading directly. A turn over 110 of 256 marks
         // sharpTurn.
         if (actorSlot[22] == 9)
         {
            int turn;
            if ((turn = MathUtil.abs(ActorScript.actorVars[15] - heading)) > 128)
            {
               turn = 256 - turn;
            }
            if (turn > 110 && actorSlot[22] != 32 && !sharpTurn)
            {
               sharpTurn = true;
            }
            ActorScript.actorVars[15] = heading;
            return;
         }

         // Chasing (action 13): a car within 16 of its facing and under 15 from the ball keeps its
         // line. When a dribbling rival is closer, it aims 512 units ahead of the rival, 16 to one
         // side of its facing.
         if (actorSlot[22] == 13)
         {
            int[] buffer = ActorScript.actorSlots[activeIndex][ActorScript.actorVars[14] >> 1];
            int diff;
            if ((diff = actorSlot[26] - heading) < 0)
            {
               diff = -diff;
            }
            if (diff > 128)
            {
               diff = 255 - diff;
            }

            if (diff < 16 && actorSlot[27] < 15)
            {
               if ((ActorScript.actorVars[10] & 0x80) != 0 && buffer[22] == 9 && buffer[27] < actorSlot[27])
               {
                  int offset;
                  int dir_ = (offset = actorSlot[26] - buffer[17]) > 0 ? 1 : -1;
                  if (offset < -128 || offset > 128)
                  {
                     dir_ = -dir_;
                  }

                  if (dir_ == -1)
                  {
                     heading = MathUtil.angle(buffer[0] + (MathUtil.sinTable[buffer[17] + 16 & 0xFF] << 1 >> 8) - actorSlot[0],
                        buffer[1] + (MathUtil.sinTable[buffer[17] + 16 + 64 & 0xFF] << 1 >> 8) - actorSlot[1]);
                  }
                  else
                  {
                     heading = MathUtil.angle(buffer[0] + (MathUtil.sinTable[buffer[17] - 16 & 0xFF] << 1 >> 8) - actorSlot[0],
                        buffer[1] + (MathUtil.sinTable[buffer[17] - 16 + 64 & 0xFF] << 1 >> 8) - actorSlot[1]);
                  }
               }
               else
               {
                  heading = actorSlot[26];
               }
            }
            actorSlot[16] = heading;
            return;
         }

         // Action 12 only sets the target heading. Action 10 also sets facing and ball heading.
         if (actorSlot[22] == 12)
         {
            actorSlot[16] = heading;
            return;
         }

         if (actorSlot[22] == 10)
         {
            actorSlot[16] = heading;
            actorSlot[17] = heading;
            ActorScript.actorVars[15] = actorSlot[16];
         }
      }
   }

   /**
    * Scores a car's distance from the ball as about distance / 512, using only integers. Example:
    * 4096 units gives sqrt(256) / 2 = 8, then 256 / 32 = 8. Distance 0 gives 256 / 4 = 64.
    */
   public static int distanceScore(int[] actorVars, int[] car)
   {
      int dX = car[0] - actorVars[0];
      int dY = car[1] - actorVars[1];
      int buffer;
      int divisor;

      if ((buffer = MathUtil.sqrt(dX * dX + dY * dY >> 16) / 2) != 0)
      {
         divisor = 256 / buffer;
      }
      else
      {
         divisor = 4;
      }

      return 256 / divisor;
   }

   /**
    * Enters an actor into the collision grid with cells 2048 units wide, x cells 0..11 and y cells
    * 0..19. It adds the actor to its own cell and to each neighbour its radius [11] reaches. A
    * full cell (9 ids) drops it.
    */
   public static void updateGridCells(int[] unitFrame, int carID)
   {
      byte actorID = (byte) carID;
      int topZ = MathUtil.min(MathUtil.max(unitFrame[1] + unitFrame[11] >> 11, 0), 19);
      int midZ = MathUtil.min(MathUtil.max(unitFrame[1] - unitFrame[11] >> 11, 0), 19);
      int topX = MathUtil.min(MathUtil.max(unitFrame[0] - unitFrame[11] >> 11, 0), 11);
      int botX = MathUtil.min(MathUtil.max(unitFrame[0] + unitFrame[11] >> 11, 0), 11);
      int midX = MathUtil.min(MathUtil.max(unitFrame[0] >> 11, 0), 11);
      int zPos = MathUtil.min(MathUtil.max(unitFrame[1] >> 11, 0), 19);

      // Example: x 4100 and radius 200 give cells 1 and 2 in x, since 3900 >> 11 is 1, so the
      // actor is added to both.
      if (zPos != topZ && gridCells[midX][topZ][0] < 9)
      {
         gridCells[midX][topZ][gridCells[midX][topZ][0]++ + 1] = actorID;
      }
      if (zPos != midZ && gridCells[midX][midZ][0] < 9)
      {
         gridCells[midX][midZ][gridCells[midX][midZ][0]++ + 1] = actorID;
      }
      if (midX != topX && gridCells[topX][zPos][0] < 9)
      {
         gridCells[topX][zPos][gridCells[topX][zPos][0]++ + 1] = actorID;
      }
      if (midX != botX && gridCells[botX][zPos][0] < 9)
      {
         gridCells[botX][zPos][gridCells[botX][zPos][0]++ + 1] = actorID;
      }
      if (zPos != topZ && midX != topX && gridCells[topX][topZ][0] < 9)
      {
         gridCells[topX][topZ][gridCells[topX][topZ][0]++ + 1] = actorID;
      }
      if (zPos != midZ && midX != topX && gridCells[topX][midZ][0] < 9)
      {
         gridCells[topX][midZ][gridCells[topX][midZ][0]++ + 1] = actorID;
      }
      if (zPos != topZ && midX != botX && gridCells[botX][topZ][0] < 9)
      {
         gridCells[botX][topZ][gridCells[botX][topZ][0]++ + 1] = actorID;
      }
      if (zPos != midZ && midX != botX && gridCells[botX][midZ][0] < 9)
      {
         gridCells[botX][midZ][gridCells[botX][midZ][0]++ + 1] = actorID;
      }
      if (gridCells[midX][zPos][0] < 9)
      {
         gridCells[midX][zPos][gridCells[midX][zPos][0]++ + 1] = actorID;
      }
   }

   /**
    * Tests every pair of ids sharing a grid cell and empties each cell's count as it goes, so the
    * grid must be filled again before the next call. A pair sharing several cells is tested and
    * separated in each.
    */
   public static void resolveCollisions()
   {
      for (int row = 0; row < 13; row++)
      {
         for (int col = 0; col < 21; col++)
         {
            byte colliders = gridCells[row][col][0];
            gridCells[row][col][0] = 0;
            if (colliders > 1)
            {
               for (int a = 1; a < colliders; a++)
               {
                  for (int b = a + 1; b <= colliders; b++)
                  {
                     byte actorA = gridCells[row][col][a];
                     byte actorB = gridCells[row][col][b];
                     // Ids below 30 are cars packed as slot << 1 | side. Two cars that touch are
                     // pushed apart and lose their contact flags before new ones are set.
                     if (actorA < 30 && actorB < 30)
                     {
                        if (collides(ActorScript.actorSlots[actorA & 1][actorA >> 1], ActorScript.actorSlots[actorB & 1][actorB >> 1]))
                        {
                           int[] vehicleA = ActorScript.actorSlots[actorA & 1][actorA >> 1];
                           int[] vehicleB = ActorScript.actorSlots[actorB & 1][actorB >> 1];
                           vehicleA[10] &= 0xfdffffff;
                           vehicleB[10] &= 0xfdffffff;
                           vehicleA[10] &= 0xfbffffff;
                           vehicleB[10] &= 0xfbffffff;
                           vehicleA[10] &= ~0x100;
                           vehicleB[10] &= ~0x100;
                           vehicleA[10] &= ~0x80;
                           vehicleB[10] &= ~0x80;

                           // When one car is the controlled car shielding (0x200) and one is
                           // dribbling, the angle between them decides which gets 0x80 and which
                           // gets 0x100.
                           if (ActorScript.activeUnit2 != null
                              && (vehicleA == ActorScript.activeUnit2 || vehicleB == ActorScript.activeUnit2)
                              && ((vehicleA[10] & 0x200) != 0 || (vehicleB[10] & 0x200) != 0)
                              && (vehicleA[22] == 9 || vehicleB[22] == 9))
                           {
                              if (MathUtil.angle(vehicleA[0] - vehicleB[0], vehicleA[1] - vehicleB[1]) > 180)
                              {
                                 vehicleA[10] |= 0x80;
                                 vehicleB[10] |= 0x100;
                              }
                              else
                              {
                                 vehicleA[10] |= 0x100;
                                 vehicleB[10] |= 0x80;
                              }
                           }

                           // The dribbler loses 6 from [6], not below 96. The other car gets
                           // 0x2000000 with a vibration when in action 91, or 0x4000000 otherwise.
                           if (vehicleA[22] == 9)
                           {
                              vehicleA[6] -= 6;
                              vehicleA[6] = MathUtil.max(vehicleA[6], 96);
                              if (vehicleB[22] == 91)
                              {
                                 vehicleB[10] |= 0x2000000;
                                 SoundManager.vibrate(200);
                              }
                              else
                              {
                                 vehicleB[10] |= 0x4000000;
                              }
                           }
                           else if (vehicleB[22] == 9)
                           {
                              vehicleB[6] -= 6;
                              vehicleB[6] = MathUtil.max(vehicleB[6], 96);
                              if (vehicleA[22] == 91)
                              {
                                 vehicleA[10] |= 0x2000000;
                                 SoundManager.vibrate(200);
                              }
                              else
                              {
                                 vehicleA[10] |= 0x4000000;
                              }
                           }
                        }
                     }
                     else if (actorA == 30 || actorB == 30)
                     {
                        int[] player;
                        if ((player = actorA == 30 ? ActorScript.actorSlots[actorB & 1][actorB >> 1]
                           : ActorScript.actorSlots[actorA & 1][actorA >> 1])[40] == 0 && (player[10] & 0x800000) != 0)
                        {
                           ActorScript.actorVars[16] = 0;
                        }
                        else if (collides(ActorScript.actorVars, player))
                        {
                           ActorScript.actorVars[16] = 0;
                           if ((eventMask & 2) != 0 || eventMask == 256 && player[13] == 0 || eventMask == 4096 && player[22] == 22
                              || eventMask == 64 && player[22] == 18 || eventMask == 1024 && player[22] == 63)
                           {
                              if (player[13] == 0)
                              {
                                 player[10] |= 0x400;
                              }
                              player[10] |= 0x400;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Pushes two overlapping circles apart along the line between them by the overlap r_a + r_b -
    * dist. An actor with bit 1 in [10] does not move, and the other takes the whole push. Example:
    * radii 100 and 100 at 150 apart move each 25.
    */
   public static void separateActors(int[] actorA, int[] actorB)
   {
      int dX = actorA[0] - actorB[0];
      int dY = actorA[1] - actorB[1];
      int dist = MathUtil.sqrt(dX * dX + dY * dY);
      int distB = actorA[11] + actorB[11] - dist;
      int distA;

      if ((actorA[10] & 1) != 0)
      {
         distA = 0;
      }
      else if ((actorB[10] & 1) != 0)
      {
         distA = distB;
         distB = 0;
      }
      else
      {
         distA = distB >> 1;
         distB >>= 1;
      }

      // Angles put x along sin and y along the sin shifted by 64, so 0 is +y and 64 is +x. Exact
      // overlap with zero push still nudges actorA by 2.
      int dir = MathUtil.angle(dX, dY);
      if (distA == 0 && distB == 0)
      {
         distA = 2;
      }
      actorB[0] -= MathUtil.sinTable[dir] * distB >> 16;
      actorB[1] -= MathUtil.sinTable[dir + 64 & 0xFF] * distB >> 16;
      actorA[0] += MathUtil.sinTable[dir] * distA >> 16;
      actorA[1] += MathUtil.sinTable[dir + 64 & 0xFF] * distA >> 16;
   }

   /**
    * Circles overlapping in x,y whose height spans [z, z + [12]] also overlap. It separates them
    * as a side effect, so a true result means they were moved.
    */
   private static boolean collides(int[] actorA, int[] actorB)
   {
      int dX = actorA[0] - actorB[0];
      int dY = actorA[1] - actorB[1];
      int reach = actorA[11] + actorB[11];

      if (dX * dX + dY * dY <= reach * reach)
      {
         int az = actorA[2];
         int ah = actorA[12];
         int bz = actorB[2];
         int bh = actorB[12];

         if (az <= bz && az + ah >= bz || bz <= az && bz + bh >= az)
         {
            separateActors(actorA, actorB);
            return true;
         }
      }
      return false;
   }

   /**
    * Copies one team's set-up into its unitFlags row: formation [4] from carData[1], [5] from [2],
    * possession threshold [2] from [4], [14] from [10], and five kit colours from [5..9]. The
    * formation is then applied.
    */
   public static void applyTeamSetup(int incomingID, int[] carData)
   {
      int i = 5;
      ActorScript.unitFlags[incomingID][4] = (short) carData[1];
      ActorScript.unitFlags[incomingID][5] = (short) carData[2];
      ActorScript.unitFlags[incomingID][2] = (short) carData[4];
      for (int j = 0; j < 5; j++)
      {
         ActionTable.kitPalette[incomingID][j] = carData[i++];
      }
      ActorScript.unitFlags[incomingID][14] = (short) carData[10];
      Formation.applyFormation(incomingID, ActorScript.unitFlags[incomingID][4]);
   }

   /**
    * Scales the real minutes a 90-minute match lasts into real milliseconds. Example: realMinutes
    * = 90 gives clockSecondMillis = 1000 ms per clock second and clockMinuteMillis = 60000 ms.
    * realMinutes = 45 gives 500 and 30000.
    */
   public static void setMatchLength(int realMinutes)
   {
      // Computed in 8.8 fixed point so the /90 keeps a fraction. Example: 60 gives (15360 * 1000 /
      // 90) >> 8 = 666.
      clockSecondMillis = (realMinutes << 8) * 1000 / 90 >> 8;
      clockMinuteMillis = (realMinutes * 60 << 8) / 90 * 1000 >> 8;
      clockSeconds = 0;
      clockMinutes = 0;
      elapsedMillis = 0;
      startTime = (int) System.currentTimeMillis();
      resumeClock();
   }

   /**
    * Moves startTime so the clock continues from elapsedMillis, dropping any wall time spent since
    * the last updateClock.
    */
   public static void resumeClock()
   {
      startTime = (int) System.currentTimeMillis() - elapsedMillis;
      updateClock();
   }

   /**
    * Returns 1 once the scaled clock passes stageLimit, and 0 before. Example: clockSecondMillis
    * 1000 and 2,760,000 ms elapsed give 2757 s, which is 45:57, still 0 for stageLimit 45.
    */
   private static int updateClock()
   {
      elapsedMillis = (int) System.currentTimeMillis() - startTime;
      // The "+ 1" keeps the divisor non-zero when clockSecondMillis is 0. clockMinutes counts scaled clock
      // minutes and clockSeconds counts the seconds within the current minute.
      clockMinutes = elapsedMillis / (clockSecondMillis + 1) / 60;
      clockSeconds = elapsedMillis / (clockSecondMillis + 1) % 60;

      if (clockMinutes > stageLimit)
      {
         return 1;
      }
      return 0;
   }

   /**
    * Clears both press stamps and the slot pointer. The hold count [2] is left and reset by the
    * next press.
    */
   private static void clearGridCell(int row)
   {
      gridStates[row][0] = 0;
      gridStates[row][1] = 0;
      gridStates[row][3] = 0;
   }

   // detects tap, double tap, hold and release per key bit
   private static void updateGridStates(int gridEvents, int channel)
   {
      // Highlights are rebuilt every call, and tickCounter stamps every edge in this call.
      selectedHighlighted = false;
      targetHighlighted = false;
      int gridDelta = tickCounter++;
      int gridRow = 0;

      int bit = 1;
      while (bit <= 128)
      {
         int gridThreshold;
         if (bit == 16)
         {
            gridThreshold = sensitivityC;
         }
         else
         {
            gridThreshold = sensitivityB;
         }

         int prevBit = lastGridEvents & bit;
         int thisBit;
         if ((thisBit = gridEvents & bit) != 0)
         {
            shakeTimer = 5;
            // Press edge: the tick goes into the next stamp slot. Two stamps closer than the
            // threshold make a double tap (1) and clear the row, so no single tap follows.
            if (prevBit != thisBit)
            {
               gridStates[gridRow][gridStates[gridRow][3]] = gridDelta;
               gridStates[gridRow][2] = 0;
               gridStates[gridRow][3] ^= 1;

               int first = gridStates[gridRow][0];
               int second = gridStates[gridRow][1];
               if (first != 0 && second != 0 && MathUtil.abs(first - second) < gridThreshold)
               {
                  onGridEvent(bit, 1);
                  clearGridCell(gridRow);
               }
            }
            else
            {
               gridStates[gridRow][2]++;
               if (gridStates[gridRow][2] == sensitivityA)
               {
                  onGridEvent(bit, 2);
                  clearGridCell(gridRow);
               }
            }

            if (bit == 16 && (ActorScript.unitFlags[activeIndex][0] & 2) == 2)
            {
               if (passReceiver != null)
               {
                  selectedHighlighted = true;
               }
               if (longPassReceiver != null)
               {
                  targetHighlighted = true;
               }
            }
         }
         else if (prevBit != 0)
         {
            shakeTimer = 5;
            onGridEvent(bit, 3);
         }

         int pressedAt;
         // A first press older than the threshold with no second press is a single tap (0).
         // Example: threshold 3 and a press at tick 100 report the tap at tick 103 unless a second
         // press arrives by tick 102.
         if ((pressedAt = gridStates[gridRow][0]) != 0 && MathUtil.abs(gridDelta - pressedAt) >= gridThreshold)
         {
            onGridEvent(bit, 0);
            clearGridCell(gridRow);
         }

         bit <<= 1;
         gridRow++;
      }

      // Two keys of a gridOffsets pair pressed within sensitivityB ticks report combo j on row 256
      // and clear both rows.
      for (int j = 0; j < 4; j++)
      {
         int cellA = MathUtil.log2Ceil(gridOffsets[j][0]);
         int cellB = MathUtil.log2Ceil(gridOffsets[j][1]);
         int gsA = gridStates[cellA][0];
         int gsB = gridStates[cellB][0];
         if (gsA != 0 && gsB != 0 && MathUtil.abs(gsA - gsB) < sensitivityB)
         {
            onGridEvent(256, j);
            clearGridCell(cellA);
            clearGridCell(cellB);
         }
      }

      lastGridEvents = gridEvents;
   }

   /**
    * Acts on one decoded key event. row is the key bit (1, 2, 4 and 8 directions, 16 pass, 32 and
    * 128 shoot, 64 skip, 256 combos). column is 0 tap, 1 double tap, 2 hold and 3 release, or the
    * combo index for row 256.
    */
   private static void onGridEvent(int row, int column)
   {
      // flagsClear means the ball has none of flags 0x20, 0x40 and 0x80. A defending side acts
      // only then.
      boolean flagsClear = (ActorScript.actorVars[10] & 0xE0) == 0;
      switch (row)
      {
         case 1:
         case 2:
         case 4:
         case 8:
            switch (column)
            {
               case 0:
                  if (gameMode != 5)
                  {
                     // Tap moves the receiver cursor in pass-aim states for a player side. For a
                     // close free kick it moves the aim by half a step, clamped into the goal
                     // mouth.
                     if (((eventMask & 0x2020) != 0 && !isAtStart() || eventMask == 64 || eventSubtype == 262144)
                        && (ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                     {
                        moveCursor(row);
                     }
                     else if (eventMask == 8192 && isAtStart())
                     {
                        if (cursorPos[1] < 16007)
                        {
                           cursorPos[0] -= sideOffsetX[row] >> 1;
                        }
                        else
                        {
                           cursorPos[0] += sideOffsetX[row] >> 1;
                        }
                        cursorPos[2] += sideOffsetY[row] >> 1;
                        cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                        cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                        cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                        cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                     }

                     if (ActorScript.activeUnit2 != null)
                     {
                        applyKeyDirection(ActorScript.activeUnit2, row);
                     }

                     // Penalty aim moves a full step in x and half in height per tap.
                     if (eventMask == 1024 && eventSubtype == 16384)
                     {
                        if (cursorPos[1] < 16007)
                        {
                           cursorPos[0] -= sideOffsetX[row];
                        }
                        else
                        {
                           cursorPos[0] += sideOffsetX[row];
                        }
                        cursorPos[2] += sideOffsetY[row] >> 1;
                        cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                        cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                        cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                        cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                        return;
                     }
                  }
                  break;
               case 1:
               {
                  int facing;
                  if (ActorScript.activeUnit2 != null && (ActorScript.unitFlags[activeIndex][0] & 2) == 0)
                  {
                     facing = ActorScript.activeUnit2[17] >> 5;
                  }
                  else
                  {
                     facing = ActorScript.actorVars[15] >> 5;
                  }

                  int octant;
                  // A double tap counts when the car faces the key's octant or one octant either
                  // side, as with key 2 (octant 0) and facings 7, 0 or 1.
                  if ((octant = keyOctants[row]) == 0 && (facing == 0 || facing == 1 || facing == 7)
                     || octant == 2 && (facing == 2 || facing == 3 || facing == 1)
                     || octant == 4 && (facing == 4 || facing == 5 || facing == 3)
                     || octant == 6 && (facing == 6 || facing == 7 || facing == 5))
                  {
                     escapeRequested = true;
                  }

                  if (eventMask == 1024 && eventSubtype == 16384)
                  {
                     if (cursorPos[1] < 16007)
                     {
                        cursorPos[0] -= sideOffsetX[row];
                     }
                     else
                     {
                        cursorPos[0] += sideOffsetX[row];
                     }
                     cursorPos[2] += sideOffsetY[row];
                     cursorPos[0] = MathUtil.max(cursorPos[0], 7447);
                     cursorPos[0] = MathUtil.min(cursorPos[0], 9495);
                     cursorPos[2] = MathUtil.max(cursorPos[2], 0);
                     cursorPos[2] = MathUtil.min(cursorPos[2], 687);
                     return;
                  }
                  break;
               }
               case 2:
                  // Hold steers continuously: the row is cleared so the next hold period starts
                  // again. In penalty or free-kick aim, the held direction is kept in
                  // aimDirection.
                  if (ActorScript.activeUnit2 != null && !escapeRequested && gameMode != 5)
                  {
                     applyKeyDirection(ActorScript.activeUnit2, row);
                     gridStates[MathUtil.log2Ceil(row)][2] = 0;
                     clearGridCell(MathUtil.log2Ceil(row));
                  }

                  if (eventMask == 1024 && eventSubtype == 16384 || eventMask == 8192)
                  {
                     aimDirection = row;
                  }

                  if (((eventMask & 0x2020) != 0 && !isAtStart() || eventMask == 64 || eventSubtype == 262144)
                     && (ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                  {
                     moveCursor(row);
                     return;
                  }
                  break;
               case 3:
                  escapeRequested = false;
                  aimDirection = 0;
                  break;
               default:
                  break;
            }
            return;
         case 16:
            switch (column)
            {
               case 0:
                  // Waiting events (4, 65536, 16777216, 67108864, 268435456), kickoff and corner
                  // set-up, and penalty set-up are skipped ahead by zeroing the timer, except
                  // kickoff subtype 2.
                  if ((eventMask & 0x15010004) != 0 || eventMask == 1 && (eventSubtype & 0x380160f) != 0
                     || eventMask == 64 && eventSubtype == 131072 || eventMask == 1024 && eventSubtype == 8192)
                  {
                     if (eventSubtype != 2)
                     {
                        eventTimer = 0;
                     }
                     eventPending = true;
                  }

                  if (gameMode == 5)
                  {
                     if (passReceiver != null)
                     {
                        fireRequested = true;
                        crossRequested = true;
                        return;
                     }
                     break;
                  }

                  if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                  {
                     // Open play with the ball: a long receiver is run onto with command 10. A
                     // through ball is tried when the receiver is within 3840 of the opposing line
                     // along its facing. Otherwise a pass or cross is requested, as mode 3 or 2.
                     if (eventMask == 2)
                     {
                        if (longReceiver != null)
                        {
                           ActorScript.ballCurve[0][11]++;
                           ActorScript.executeCommand(longReceiver, activeIndex, 0, 0, 10);
                        }

                        if (ActorScript.activeUnit2 != null && (ActorScript.actorVars[10] & 0x40) == 0)
                        {
                           if (passReceiver != null && ActorScript.throughBallState != 2)
                           {
                              int facing = passReceiver[53];
                              // direction is sin at facing + 64 shifted right by 16, giving the y
                              // sign of the car's facing.
                              int direction = MathUtil.sinTable[facing + 64 & 0xFF] >> 16;
                              int gap;
                              // gap is the distance left to the opposing line along the car's
                              // facing. Under 3840 units a through ball is tried first.
                              if ((gap = (offsideLines[activeIndex ^ 1] - passReceiver[1]) * direction) > 0 && gap < 3840
                                 && tryThroughBall())
                              {
                                 break;
                              }
                           }

                           triggerGridEvent(1);
                           if (!fireRequested && !crossRequested)
                           {
                              break;
                           }
                           ActorScript.requestKick(ActorScript.activeUnit2, fireRequested ? 3 : 2);
                           return;
                        }
                        break;
                     }

                     // Throw aim: with no receiver, the teammate nearest the taker is picked. Then
                     // the target is packed into the taker's [25].
                     if (eventMask == 32)
                     {
                        if (passReceiver != null)
                        {
                           selectedHighlighted = true;
                           fireRequested = true;
                           taker[25] = passReceiver[13] << 1 | activeIndex;
                           return;
                        }
                        selectedHighlighted = true;
                        fireRequested = true;
                        passReceiver = findNearestOther(taker, activeIndex, 0, passReceiver);
                        taker[25] = passReceiver[13] << 1 | activeIndex;
                        return;
                     }

                     // Goal kick or keeper restart: once the taker is ready and a short receiver
                     // exists, the restart is released for a short pass.
                     if ((eventMask & 0x24000000) != 0)
                     {
                        if (taker != null && taker[22] == 12 && shortReceiver != null)
                        {
                           longReceiver = null;
                           duelOpponent = null;
                           Formation.releaseRestart();
                           fireRequested = true;
                           return;
                        }
                        break;
                     }

                     // Only the free-kick aim (0x2000) and the corner aim subtype 262144 fall
                     // through to fireRequested. Ready penalties go to the shot stage 32768, and
                     // close free kicks to event 2048.
                     if ((eventMask & 0x2000) == 0 && (eventSubtype & 0x40000) == 0)
                     {
                        if (eventMask == 1024 && taker[22] == 12)
                        {
                           if (taker != null && eventSubtype == 16384)
                           {
                              dispatchEvent(1024, 32768, 2, -1);
                              return;
                           }
                           break;
                        }

                        if (eventMask == 8192 && taker[22] == 12 && isAtStart() && taker != null)
                        {
                           dispatchEvent(2048, -1, 2, -1);
                           return;
                        }
                        break;
                     }

                     fireRequested = true;
                     return;
                  }

                  // A defending side's pass key asks for a car switch at the next reselection
                  // frame.
                  pursuing = true;
                  return;
               case 1:
                  if ((eventMask & 0x15010004) != 0 || eventMask == 1 && (eventSubtype & 0x380160f) != 0
                     || eventMask == 64 && eventSubtype == 131072 || eventMask == 1024 && eventSubtype == 8192)
                  {
                     if (eventSubtype != 2)
                     {
                        eventTimer = 0;
                     }
                     eventPending = true;
                  }

                  if (gameMode == 5)
                  {
                     reverseRequested = true;
                     return;
                  }

                  if (ActorScript.activeUnit2 != null)
                  {
                     // Double tap by a defending side with a loose or flying ball runs command 91.
                     // An attacking side in open play gets a sliding pass through
                     // triggerGridEvent(3).
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) != 2 && !flagsClear)
                     {
                        ActorScript.executeCommand(ActorScript.activeUnit2, 0, 0, 0, 91);
                        return;
                     }

                     if (eventMask == 2 && ActorScript.activeUnit2 != null && (ActorScript.actorVars[10] & 0x40) == 0)
                     {
                        triggerGridEvent(3);
                        if (!sliding && !crossRequested)
                        {
                           break;
                        }
                        ActorScript.requestKick(ActorScript.activeUnit2, sliding ? 3 : 2);
                        return;
                     }
                  }
                  break;
               case 2:
                  if ((eventMask & 0x15010004) != 0 || eventMask == 1 && (eventSubtype & 0x380160f) != 0
                     || eventMask == 64 && eventSubtype == 131072 || eventMask == 1024 && eventSubtype == 8192)
                  {
                     if (eventSubtype != 2)
                     {
                        eventTimer = 0;
                     }
                     eventPending = true;
                  }

                  // Hold: the tutorial sets long-pass or hold flags. In a match, an attacking
                  // side, or a loose ball, triggers a long pass, and a ready penalty starts its
                  // shot stage.
                  if (gameMode == 5)
                  {
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                     {
                        longPassRequested = true;
                        crossRequested = true;
                     }
                     else
                     {
                        holdRequested = true;
                     }
                  }
                  else if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2 || flagsClear)
                  {
                     if (eventMask == 1024 && taker[22] == 12)
                     {
                        if (taker != null && eventSubtype == 16384)
                        {
                           dispatchEvent(1024, 32768, 2, -1);
                        }
                     }
                     else if (ActorScript.activeUnit2 != null && (ActorScript.actorVars[10] & 0x40) == 0)
                     {
                        triggerGridEvent(2);
                        if (longPassRequested || fireRequested || crossRequested)
                        {
                           ActorScript.requestKick(ActorScript.activeUnit2, longPassRequested ? 4 : fireRequested ? 3 : 2);
                        }
                     }
                  }

                  if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2)
                  {
                     if ((eventMask & 0x24000000) != 0 && taker != null && taker[22] == 12 && duelOpponent != null)
                     {
                        Formation.releaseRestart();
                        longPassRequested = true;
                        return;
                     }
                     break;
                  }

                  // A defending player-controlled car shields by setting 0x200 while the key is
                  // held. Release clears it.
                  if ((ActorScript.unitFlags[activeIndex ^ 1][0] & 2) == 2 && ActorScript.activeUnit2 != null)
                  {
                     ActorScript.activeUnit2[10] |= 0x200;
                     return;
                  }
                  break;
               case 3:
                  if (gameMode == 5)
                  {
                     holdRequested = false;
                     if (ComboTracker.state == 1)
                     {
                        ComboTracker.finish();
                     }
                  }

                  if (ActorScript.activeUnit2 != null)
                  {
                     ActorScript.activeUnit2[10] &= ~0x200;
                  }

                  // Releasing the key also ends a running gauge on a chasing car and runs command
                  // 91.
                  if (ComboTracker.state == 1 && (ActorScript.unitFlags[activeIndex ^ 1][0] & 2) == 2
                     && ActorScript.activeUnit2 != null && ActorScript.activeUnit2[22] == 13)
                  {
                     ComboTracker.finish();
                     ActorScript.executeCommand(ActorScript.activeUnit2, 0, 0, 0, 91);
                  }
                  break;
               default:
                  break;
            }
            return;
         case 32:
         case 128:
            switch (column)
            {
               case 0:
                  if (gameMode == 5)
                  {
                     // the tutorial's shot is a match's tap shot (shotType 2), not that of a kick before it
                     pushRequested = true;
                     ActorScript.shotType = 2;
                     return;
                  }

                  // A shot needs a started clock (clockMinutes > 0) except in gameMode 2.
                  if (ActorScript.activeUnit2 != null && (clockMinutes > 0 || gameMode == 2))
                  {
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) != 2 && !flagsClear)
                     {
                        break;
                     }

                     // A ball marked 0x2000 calls for a header, kick mode 5.
                     if ((ActorScript.actorVars[10] & 0x2000) != 0)
                     {
                        headerRequested = true;
                        ActorScript.requestKick(ActorScript.activeUnit2, 5);
                        return;
                     }

                     // The own half is judged from the defending side when the side in possession
                     // is not player-controlled. From there a tap is a push with shotType 2. Ahead
                     // of centre it is a tap shot, mode 1.
                     int side = activeIndex;
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0)
                     {
                        side = activeIndex ^ 1;
                     }

                     if (!isAheadOfCenter(side))
                     {
                        pushRequested = true;
                        ActorScript.shotType = 2;
                        ActorScript.requestKick(ActorScript.activeUnit2, 0);
                        return;
                     }

                     tapRequested = true;
                     ActorScript.requestKick(ActorScript.activeUnit2, 1);
                     return;
                  }

                  if (taker != null && eventMask == 1024 && taker[22] == 12 && eventSubtype == 16384)
                  {
                     dispatchEvent(1024, 32768, 2, -1);
                     return;
                  }
                  break;
               case 1:
                  // Double tap: a header when 0x2000 is set, otherwise a chip, shotType 1. The
                  // tutorial only records the flags.
                  if (ActorScript.activeUnit2 != null && ((ActorScript.unitFlags[activeIndex][0] & 2) == 2 || flagsClear))
                  {
                     if ((ActorScript.actorVars[10] & 0x2000) != 0)
                     {
                        headerRequested = true;
                        if (gameMode != 5)
                        {
                           ActorScript.requestKick(ActorScript.activeUnit2, 5);
                           return;
                        }
                     }
                     else
                     {
                        chipShotCount++;
                        pushRequested = true;
                        ActorScript.shotType = 1;
                        if (gameMode != 5)
                        {
                           ActorScript.requestKick(ActorScript.activeUnit2, 0);
                           return;
                        }
                     }
                  }
                  break;
               case 2:
                  if (gameMode == 5)
                  {
                     // the release shoots with the bar's accuracy, as a match's gauge shot (shotType 0)
                     chargeRequested = true;
                     ActorScript.shotType = 0;
                     return;
                  }

                  if ((ActorScript.unitFlags[activeIndex][0] & 2) != 2 && !flagsClear)
                  {
                     break;
                  }

                  // The turn modes drop the controlled car so a hold charges the penalty gauge
                  // below.
                  if (gameMode == 3 || gameMode == 1 && stage == 4)
                  {
                     ActorScript.activeUnit2 = null;
                  }

                  if (ActorScript.activeUnit2 != null)
                  {
                     if (eventMask == 2)
                     {
                        if ((ActorScript.actorVars[10] & 0x2000) != 0)
                        {
                           headerRequested = true;
                           ActorScript.requestKick(ActorScript.activeUnit2, 5);
                           return;
                        }

                        int side = activeIndex;
                        if ((ActorScript.unitFlags[activeIndex][0] & 2) == 0)
                        {
                           side = activeIndex ^ 1;
                        }

                        // From the own half in gameMode 1 or 2, a hold starts a 3000 ms gauge
                        // scaled by the car's [28]. Otherwise it is a tap shot.
                        if (!isAheadOfCenter(side) && (gameMode == 1 || gameMode == 2))
                        {
                           ActorScript.shotType = 0;
                           // Starts a 3000 ms gauge of type 0, whose band width updateGauge
                           // derives from the distance.
                           ComboTracker.start(2, 3000, 1, ActorScript.activeUnit2[28]);
                           updateGauge();
                           return;
                        }

                        tapRequested = true;
                        ActorScript.requestKick(ActorScript.activeUnit2, 1);
                        return;
                     }

                     ActorScript.activeUnit2 = null;
                     return;
                  }

                  if (taker != null)
                  {
                     // Penalty shot stage: the gauge runs with no time limit. Event 2048 gives
                     // 3000 ms.
                     if (eventMask == 1024 && taker[22] == 12)
                     {
                        if (eventSubtype == 32768)
                        {
                           ActorScript.shotType = 3;
                           ComboTracker.start(1, 9999999, 2, 0);
                           updateGauge();
                           return;
                        }
                     }
                     else if (eventMask == 2048 && taker[22] == 12)
                     {
                        ActorScript.shotType = 3;
                        ComboTracker.start(1, 3000, 2, 0);
                        updateGauge();
                        return;
                     }
                  }
                  break;
               case 3:
                  if (gameMode == 5)
                  {
                     chargeRequested = false;
                  }

                  // Releasing ends the gauge and kicks with the value reached, mode 0.
                  if (ComboTracker.state == 1)
                  {
                     ComboTracker.finish();
                     if ((ActorScript.unitFlags[activeIndex][0] & 2) == 2 || flagsClear)
                     {
                        pushRequested = true;
                        gaugeShotCount++;
                        ActorScript.requestKick(ActorScript.activeUnit2, 0);
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 64:
            // The skip key is stored as pending during the delay events 131072, 262144 and 524288,
            // unless the screen mode is 7.
            if ((eventMask & 0xE0000) != 0 && GameScreen.mode != 7)
            {
               eventPending = true;
               return;
            }
            break;
         case 256:
            switch (column)
            {
               case 0:
               case 1:
                  if (gameMode == 5)
                  {
                     comboRequestedA = true;
                     return;
                  }

                  // Combos by a dribbling player-controlled car, with the ball not in flight 0x40:
                  // combos 0 and 1 run command 108, and 2 and 3 run 98. Each counts column 2 of
                  // the car's match stats.
                  if (ActorScript.activeUnit2 != null && (ActorScript.unitFlags[activeIndex][0] & 2) == 2
                     && ActorScript.activeUnit2[22] == 9 && (ActorScript.actorVars[10] & 0x40) == 0)
                  {
                     ActorScript.matchStats[ActorScript.activeUnit2[45]][2]++;
                     ActorScript.executeCommand(ActorScript.activeUnit2, 0, 0, 0, 108);
                     return;
                  }
                  break;
               case 2:
               case 3:
                  if (gameMode == 5)
                  {
                     comboRequestedB = true;
                     return;
                  }

                  if (ActorScript.activeUnit2 != null && (ActorScript.unitFlags[activeIndex][0] & 2) == 2
                     && ActorScript.activeUnit2[22] == 9 && (ActorScript.actorVars[10] & 0x40) == 0)
                  {
                     ActorScript.matchStats[ActorScript.activeUnit2[45]][2]++;
                     ActorScript.executeCommand(ActorScript.activeUnit2, 0, 0, 0, 98);
                  }
                  break;
               default:
                  break;
            }
            return;
         default:
            break;
      }
   }

   /**
    * Enters a stage: sets its length, resets ball and clock, gives the kickoff to stage % 2, and
    * dispatches the stage's opening event. Stage 4 sets up the turn kicks, and stage 5 the
    * tutorial script.
    */
   public static void setStage(int newStage)
   {
      stage = newStage;
      stageLimit = stageDurations[stage];
      ActorScript.resetBall(ActorScript.actorVars);

      clockMinutes = 0;
      clockSeconds = 0;
      elapsedMillis = 0;

      if (gameMode == 5)
      {
         activeIndex = 0;
      }
      else
      {
         // Possession alternates by stage: stage 1 gives side 1 bit 4. The other side gets bit 1,
         // and every car's facing [53] follows its side's bit 1 (0 or 128).
         activeIndex = newStage % 2;
      }

      for (int i = 0; i < 2; i++)
      {
         ActorScript.unitFlags[i][0] &= ~5;
         ActorScript.unitFlags[i][0] |= (short) ((activeIndex == i ? 4 : 0) | (activeIndex == i ? 0 : 1));

         for (int j = 0; j < 11; j++)
         {
            ActorScript.actorSlots[i][j][53] = (ActorScript.unitFlags[i][0] & 1) == 0 ? 0 : 128;
         }
      }

      switch (newStage)
      {
         case 0:
            // Both branches open the walk-on wait. Outside gameMode 1 the teams are placed at
            // once, as the skip key would do.
            if (gameMode == 1)
            {
               dispatchEvent(1, 4096, -1, -1);
            }
            else
            {
               dispatchEvent(1, 4096, -1, -1);
               CarTable.setCamera(28, 28);
               ActorScript.runCommand(0, 1);
               ActorScript.runCommand(1, 1);
               Formation.placeAll();
               SoundManager.keyFlags = 0;
            }
            break;
         case 1:
         case 2:
         case 3:
            dispatchEvent(1, 1, -1, -1);
            break;
         case 4:
            // Turn kicks: both sides start at slot 11 so the first kick is from slot 10, and the
            // turn counts [15] and round results are reset. Keepers face 128 and outfield cars 0.
            turnSlots = new int[2];
            playerSlotDone2 = new boolean[2][5];
            turnSlots[0] = 11;
            turnSlots[1] = 11;
            cycle = 0;

            for (int i = 0; i < 2; i++)
            {
               ActorScript.unitFlags[i][15] = 0;
               for (int j = 0; j < 5; j++)
               {
                  playerSlotDone2[i][j] = false;
               }
            }

            startNextTurn();
            ActorScript.activeUnit2 = null;

            for (int i = 0; i < 2; i++)
            {
               ActorScript.actorSlots[i][0][17] = 128;
               for (int j = 1; j < 11; j++)
               {
                  ActorScript.actorSlots[i][j][17] = 0;
               }
            }
            break;
         case 5:
            ScriptRunner.phase = 0;
            ScriptRunner.state = 0;
            ScriptRunner.counter = 0;
            ScriptRunner.enabled = true;

            // The tutorial starts with the first six values of every car cleared, including
            // position.
            for (int i = 0; i < 2; i++)
            {
               for (int j = 0; j < 11; j++)
               {
                  for (int k = 0; k < 6; k++)
                  {
                     ActorScript.actorSlots[i][j][k] = 0;
                  }
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Steps the running gauge. It rebuilds the target bands for the gauge kind, clamps them to
    * 0..100, and moves the needle 1 per 12 ms of real time, bouncing between 0 and 100. When
    * duration has elapsed it sets state 2.
    */
   public static void updateGauge()
   {
      if (ComboTracker.state == 1)
      {
         int[] soundArray = new int[4];

         // Kind 1 has two bands around 25 and 75. Their half-width shrinks with distance from the
         // goal centre and grows with param, within 4..46. The band nearer the ball's side is
         // narrowed by a quarter of the angle to the goal.
         if (ComboTracker.kind == 1)
         {
            int offsetX;
            if (ActorScript.actorVars[0] > 8471)
            {
               offsetX = ActorScript.actorVars[0] - 8471 >> 8;
            }
            else
            {
               offsetX = 8471 - ActorScript.actorVars[0] >> 8;
            }

            int distanceY;
            int offsetY;
            if (ActorScript.actorVars[1] < 16007)
            {
               distanceY = ActorScript.actorVars[1];
               offsetY = ActorScript.actorVars[1] >> 8;
            }
            else
            {
               distanceY = 32015 - ActorScript.actorVars[1];
               offsetY = 32015 - ActorScript.actorVars[1] >> 8;
            }

            int angle = MathUtil.angle(offsetX, offsetY);
            int leftBias;
            int rightBias;
            if (ActorScript.actorVars[0] > 8471)
            {
               leftBias = 0;
               rightBias = angle >> 2;
            }
            else
            {
               leftBias = angle >> 2;
               rightBias = 0;
            }

            int distanceX = MathUtil.abs(8471 - ActorScript.actorVars[0]);
            int width;
            int left = MathUtil.max((width = MathUtil.min(MathUtil.max(((1000000
               / (MathUtil.sqrt(distanceY * distanceY + distanceX * distanceX) + 3500) * 350 / 1000 >> 1)
               + (ComboTracker.param >> 1)) * 42 / 100, 4), 46)) - leftBias, 0);
            int right = MathUtil.max(width - rightBias, 0);

            soundArray[0] = 25 - left;
            soundArray[1] = left + 25;
            soundArray[2] = 75 - right;
            soundArray[3] = right + 75;
         }
         else if (ComboTracker.kind == 2)
         {
            // Kind 2 has one band centred where the aim sits in the goal mouth, 21..79. Example:
            // cursor 8471 gives centre 50. A taker [28] of 80 adds 10 to width 35, giving 28..72.
            int baseY = (cursorPos[0] - 7447 << 8) / 2048;
            int center = MathUtil.min(MathUtil.max(baseY * 100 >> 8, 21), 79);
            int size = MathUtil.max(taker[28] - 50, 0) / 3;
            int lR = size + 35;

            soundArray[0] = center - lR / 2;
            soundArray[1] = center + lR / 2;
         }
         else if (ComboTracker.kind == 0 && ActorScript.activeUnit2 != null)
         {
            // Kind 0 has one band at 50, wider the closer the controlled car is to the ball,
            // within 8..75. Example: 768 apart with param 0 gives 33, so 34..66.
            int dX2 = MathUtil.abs(ActorScript.activeUnit2[0] - ActorScript.actorVars[0]);
            int dY2 = MathUtil.abs(ActorScript.activeUnit2[1] - ActorScript.actorVars[1]);
            int pX = MathUtil.min(MathUtil.max((100 - MathUtil.sqrt(dX2 * dX2 + dY2 * dY2) * 100 / 1536
               + (ComboTracker.param >> 2)) * 67 / 100, 8), 75);

            soundArray[0] = 50 - pX / 2;
            soundArray[1] = 50 + pX / 2;
         }

         // Only the first rangeCount pairs are clamped, and ComboTracker receives a fresh array
         // each call.
         for (int i = 0; i < ComboTracker.rangeCount << 1; i++)
         {
            soundArray[i] = MathUtil.max(soundArray[i], 0);
            soundArray[i] = MathUtil.min(soundArray[i], 100);
         }
         ComboTracker.ranges = soundArray;

         if (ComboTracker.state == 1)
         {
            ComboTracker.delta = System.currentTimeMillis() - ComboTracker.lastTime;
            ComboTracker.elapsed += ComboTracker.delta;
            ComboTracker.lastTime = System.currentTimeMillis();
            if (ComboTracker.elapsed >= ComboTracker.duration)
            {
               ComboTracker.state = 2;
               return;
            }

            // Example: a 120 ms gap moves the needle 10. Reaching 100 or 0 reverses its direction.
            long step = ComboTracker.delta / 12L;
            if (ComboTracker.rising)
            {
               if ((ComboTracker.value = (int) (ComboTracker.value + step)) > 100)
               {
                  ComboTracker.value = 100;
                  ComboTracker.rising = !ComboTracker.rising;
                  return;
               }
            }
            else if ((ComboTracker.value = (int) (ComboTracker.value - step)) < 0)
            {
               ComboTracker.value = 0;
               ComboTracker.rising = !ComboTracker.rising;
            }
         }
      }
   }

   /**
    * Moves the pass cursor to the neighbour in the key's direction. Key 4 uses entry 0, 8 uses 1,
    * 2 uses 2 and 1 uses 3. A -1 entry keeps the current slot, and passReceiver is always set from
    * cursorSlot.
    */
   private static void moveCursor(int direction)
   {
      if (direction == 4)
      {
         if (neighborTable[cursorSlot << 2] != -1)
         {
            cursorSlot = neighborTable[cursorSlot << 2];
         }
      }
      else if (direction == 8)
      {
         if (neighborTable[(cursorSlot << 2) + 1] != -1)
         {
            cursorSlot = neighborTable[(cursorSlot << 2) + 1];
         }
      }
      else if (direction == 2)
      {
         if (neighborTable[(cursorSlot << 2) + 2] != -1)
         {
            cursorSlot = neighborTable[(cursorSlot << 2) + 2];
         }
      }
      else if (direction == 1 && neighborTable[(cursorSlot << 2) + 3] != -1)
      {
         cursorSlot = neighborTable[(cursorSlot << 2) + 3];
      }
      passReceiver = ActorScript.actorSlots[activeIndex][cursorSlot];
   }

   /**
    * Starts the next turn kick: the side from cycle parity and its next slot counting down,
    * wrapping from 1 to 10 and skipping sent-off cars. Both keepers are stopped, and penalty
    * set-up 1024/8192 is dispatched with its follow-up stage 16384.
    */
   private static void startNextTurn()
   {
      activeIndex = cycle & 1;

      // The loop relies on at least one outfield car not being sent off, or it never ends.
      do
      {
         turnSlots[activeIndex]--;
         if (turnSlots[activeIndex] < 1)
         {
            turnSlots[activeIndex] = 10;
         }
      } while (ActorScript.actorSlots[activeIndex][turnSlots[activeIndex]][43] == 2);

      ActorScript.executeCommand(ActorScript.actorSlots[0][0], 0, 0, 0, 0);
      ActorScript.executeCommand(ActorScript.actorSlots[1][0], 1, 0, 0, 0);

      dispatchEvent(1024, 8192, 1024, 16384);
      Formation.arrangeTurn();
      Formation.placeGoalie(activeIndex ^ 1, ActorScript.actorSlots[activeIndex ^ 1][0]);

      ActorScript.runCommand(0, 5);
      ActorScript.runCommand(1, 5);
   }

   /**
    * Stores the kick's result under its side and round (cycle >> 1) % 5. A score adds to the
    * side's [15] and plays the goal sound. modeTimer 20 delays the next turn.
    */
   public static void recordResult(boolean win)
   {
      playerSlotDone2[cycle & 1][(cycle >> 1) % 5] = win;
      modeTimer = 20;
      if (win)
      {
         ActorScript.unitFlags[cycle & 1][15]++;
         playSound(6);
      }
   }

   /**
    * Maps skill 0..100 linearly to 6000 down to 1000. Example: 50 gives 3500.
    */
   public static int speedForSkill(int skill)
   {
      return (100 - skill) * 5000 / 100 + 1000;
   }

   /**
    * Returns the first side holding control bit 2, or -1 when neither does. Callers index arrays
    * with the result.
    */
   public static int getPlayerSide()
   {
      int side = -1;

      if ((ActorScript.unitFlags[0][0] & 2) == 2)
      {
         side = 0;
      }
      else if ((ActorScript.unitFlags[1][0] & 2) == 2)
      {
         side = 1;
      }

      return side;
   }

   /**
    * For a player side with the ball and a controlled car whose [35] is at least 50, either arms a
    * long wait (state 1) or a 24-frame window (state 2). Example: [35] 70 gives i 3, so state 1
    * follows when abs(nextRandom() % 3) is 0. At 100 and above, i ≤ 0 and state 2 always follows.
    */
   public static void rollThroughBallDelay()
   {
      if ((ActorScript.actorVars[10] & 0x80) != 0 && (ActorScript.unitFlags[activeIndex][0] & 2) == 2
         && ActorScript.activeUnit2 != null && ActorScript.activeUnit2[35] >= 50)
      {
         int i;
         if ((i = 5 - (ActorScript.activeUnit2[35] - 50) / 10) > 0 && MathUtil.abs(MathUtil.nextRandom() % i) == 0)
         {
            ActorScript.throughBallState = 1;
            ActorScript.throughBallTimer = 9999;
            return;
         }
         ActorScript.throughBallState = 2;
         ActorScript.throughBallTimer = 24;
      }
   }

   /**
    * Maps a game sound id to a loaded sound slot. Most ids stop the playing sound first. Unloaded
    * slots are skipped, with fallbacks for ids 6, 12 and 13.
    */
   public static void playSound(int i)
   {
      int buffer = MathUtil.abs(MathUtil.nextRandom());
      switch (i)
      {
         case 0:
            if (SoundManager.isLoaded(0))
            {
               SoundManager.stopSound();
               SoundManager.play(0, 6);
            }
            break;
         case 1:
            if (SoundManager.isLoaded(1))
            {
               SoundManager.stopSound();
               SoundManager.play(1, 1);
            }
            break;
         case 2:
            if (SoundManager.isLoaded(2))
            {
               SoundManager.stopSound();
               SoundManager.play(2, 1);
            }
            break;
         case 3:
         {
            // Crowd sound 3 picks up to three slots by random bits, repeating slots 11 and 12 up
            // to 3 and 2 times.
            int sndGroup = buffer & 0xF;
            if (SoundManager.isLoaded(11) && (sndGroup & 2) != 0)
            {
               int repeat = MathUtil.abs(MathUtil.nextRandom()) % 3;
               for (int j = 0; j <= repeat; j++)
               {
                  SoundManager.play(11, 9);
               }
            }
            if (SoundManager.isLoaded(12) && (sndGroup & 4) != 0)
            {
               int repeat = MathUtil.abs(MathUtil.nextRandom()) % 2;
               for (int j = 0; j <= repeat; j++)
               {
                  SoundManager.play(12, 9);
               }
            }
            if (SoundManager.isLoaded(10) && (sndGroup & 8) != 0)
            {
               SoundManager.play(10, 9);
            }
            break;
         }
         case 4:
         case 11:
            if (SoundManager.isLoaded(6))
            {
               SoundManager.stopSound();
               SoundManager.play(6, 1);
            }
            break;
         case 5:
         case 7:
         case 8:
         case 9:
         case 14:
         case 15:
            if (SoundManager.isLoaded(3))
            {
               SoundManager.stopSound();
               SoundManager.play(3, 1);
            }
            break;
         case 6:
            SoundManager.vibrate(2000);
            // Goal sound 6 vibrates. It plays slot 7 or 8 when loaded, 7 when 8 is missing or when
            // the random roll % 10 is 6 or more, and falls back to slot 6.
            if (!SoundManager.isLoaded(8) && !SoundManager.isLoaded(7))
            {
               if (SoundManager.isLoaded(6))
               {
                  SoundManager.stopSound();
                  SoundManager.play(6, 1);
               }
               break;
            }
            SoundManager.stopSound();
            if (SoundManager.isLoaded(7) && (!SoundManager.isLoaded(8) || buffer % 10 >= 6))
            {
               SoundManager.play(7, 1);
            }
            else
            {
               SoundManager.play(8, 1);
            }
            break;
         case 10:
            if (SoundManager.isLoaded(9))
            {
               SoundManager.stopSound();
               SoundManager.play(9, 1);
            }
            break;
         case 12:
            if (SoundManager.isLoaded(5))
            {
               SoundManager.stopSound();
               SoundManager.play(5, 9);
            }
            else if (SoundManager.isLoaded(3))
            {
               SoundManager.stopSound();
               for (int j = 0; j < 3; j++)
               {
                  SoundManager.play(3, 9);
               }
            }
            break;
         case 13:
            if (SoundManager.isLoaded(4))
            {
               SoundManager.stopSound();
               SoundManager.play(4, 9);
            }
            else if (SoundManager.isLoaded(3))
            {
               SoundManager.stopSound();
               SoundManager.play(3, 9);
               SoundManager.play(3, 9);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Resets the controller for a new match: selections, request flags, the empty collision grid,
    * the per-event timer defaults and the stage lengths. The stoppage time is rolled again each
    * call.
    */
   public static void initState()
   {
      clockMinutes = 0;
      neighborTable = new byte[44];
      // Triples per hint step as described at strategyState. Example: step 8's zone is 8, so it
      // shows only with the ball in the box. Zone 16 is never set by strategyMask.
      strategyState = new int[]{ 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 16,
         0, 0, 2, 0, 0, 8, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 4, 0, 0, 4, 0 };
      strategyCooldown = 0;

      nearestPlayer = null;
      passReceiver = null;
      longPassReceiver = null;

      deadBallPos = new int[13];
      cursorPos = new int[13];
      offsideLines = new int[2];

      activeIndex = 0;
      tapRequested = false;
      throughBallRequested = false;
      fireRequested = false;
      longPassRequested = false;
      crossRequested = false;
      pushRequested = false;
      sharpTurn = false;
      reverseRequested = false;
      waitingCpu = false;
      sendPending = false;
      inGoalArea = false;
      pursuing = false;
      inputLocked = false;
      eventPending = false;
      pursuing = false;
      sliding = false;
      eventMask = 0;

      gridCells = new byte[13][21][10];
      scoreGap = 0;

      for (int i = 0; i < 13; i++)
      {
         for (int j = 0; j < 21; j++)
         {
            gridCells[i][j][0] = 0;
         }
      }

      turnCooldown = 0;
      statCounter = 0;
      modeTimer = 0;

      // 39 pairs of timer 100 and paramA -1. Only bonusSpeeds[6] differs, with timer 30.
      bonusSpeeds = new int[78];
      for (int i = 0; i < 78; i += 2)
      {
         bonusSpeeds[i] = 100;
         bonusSpeeds[i + 1] = -1;
      }
      bonusSpeeds[6] = 30;

      bonusDurations = new int[36];
      for (int i = 0; i < 36; i += 3)
      {
         bonusDurations[i] = 100;
         bonusDurations[i + 1] = -1;
         bonusDurations[i + 2] = -1;
      }

      stageDurations = new byte[6];
      for (int i = 0; i < 6; i++)
      {
         stageDurations[i] = halfMinutes[i];
         if (stoppageMinutes[i] > 0)
         {
            // abs(nextRandom() % (n + 1)) gives 0..n extra minutes for a stage whose stoppage
            // maximum is n.
            stageDurations[i] += (byte) MathUtil.abs(MathUtil.nextRandom() % (stoppageMinutes[i] + 1));
         }
      }
   }

   /**
    * Builds each outfield slot's four neighbours relative to car (usually the taker), excluding
    * car itself. The cursor then starts on the teammate nearest the ball, which also becomes
    * passReceiver.
    */
   private static void fillNeighborTable(int[] car)
   {
      for (int i = 1; i < 44; i++)
      {
         neighborTable[i] = -1;
      }

      for (int j = 1; j < 11; j++)
      {
         neighborTable[j << 2] = pickNeighbor(0, ActorScript.actorSlots[activeIndex][j], car);
         neighborTable[(j << 2) + 1] = pickNeighbor(1, ActorScript.actorSlots[activeIndex][j], car);
         neighborTable[(j << 2) + 2] = pickNeighbor(2, ActorScript.actorSlots[activeIndex][j], car);
         neighborTable[(j << 2) + 3] = pickNeighbor(3, ActorScript.actorSlots[activeIndex][j], car);
      }

      int[] nearest;
      cursorSlot = (nearest = findNearestOther(ActorScript.actorVars, activeIndex, 0, car))[13];
      passReceiver = nearest;
   }

   /**
    * Returns the best slot in one direction from origin, or -1. Directions are 0 toward -x, 1
    * toward +x, 2 toward +y and 3 toward -y. Candidates must lie within 60 of that angle, and the
    * score is squared distance weighted by angular deviation.
    */
   private static byte pickNeighbor(int dir, int[] origin, int[] excluded)
   {
      int distance = 1073741824;
      byte bestSlot = -1;

      for (int k = 1; k < 11; k++)
      {
         int[] candidate;
         if ((candidate = ActorScript.actorSlots[activeIndex][k]) != origin && candidate != excluded && candidate[43] != 2)
         {
            int dX = candidate[0] - origin[0];
            int dY = candidate[1] - origin[1];
            int buffer = dX * dX + dY * dY >> 8;
            int dAngle = MathUtil.angle(dX, dY);

            if (dir == 0)
            {
               int score = buffer * (1 + (MathUtil.circularDistance(192, dAngle) << 4));
               if (dX < 0 && score < distance && MathUtil.circularDistance(192, dAngle) <= 60)
               {
                  distance = score;
                  bestSlot = (byte) k;
               }
            }
            else if (dir == 1)
            {
               int score = buffer * (1 + MathUtil.circularDistance(64, dAngle) << 4);
               if (dX > 0 && score < distance && MathUtil.circularDistance(64, dAngle) <= 60)
               {
                  distance = score;
                  bestSlot = (byte) k;
               }
            }
            else if (dir == 2)
            {
               int score = buffer * (1 + MathUtil.circularDistance(0, dAngle) << 4);
               if (dY > 0 && score < distance && MathUtil.circularDistance(0, dAngle) <= 60)
               {
                  distance = score;
                  bestSlot = (byte) k;
               }
            }
            else if (dir == 3)
            {
               int score = buffer * (1 + MathUtil.circularDistance(128, dAngle) << 4);
               if (dY < 0 && score < distance && MathUtil.circularDistance(128, dAngle) <= 60)
               {
                  distance = score;
                  bestSlot = (byte) k;
               }
            }
         }
      }

      return bestSlot;
   }

   /**
    * Resets ActorScript's markers and clears bits 0x70 on the 20 roster entries, which removes the
    * substitution marks before the next match.
    */
   public static void clearMarkers()
   {
      ActorScript.resetMarkers();
      for (int i = 0; i < 20; i++)
      {
         CarTable.markers[0][i * 3 + 2][0] &= ~0x70;
      }
   }
}
