// The 22 players, the ball and the two teams of a match. Every frame each player acts on its command
// [22] (team AI, the human side's cursor player, the goalkeepers), touches and tackles are settled,
// kicks are launched, fouls and offsides are called, and set pieces are taken to end each restart.
final class ActorScript
{
   // players: [side][slot][field], slot 0 is the goalkeeper
   public static int[][][] actorSlots = new int[2][11][55];
   // the ball
   public static int[] actorVars = new int[18];
   // the keeper whose parry stunned the ball; RaceController clears his lock bit 0x08000000
   public static int[] parryKeeper = new int[18];
   // per-team state and match counters
   public static short[][] unitFlags = new short[2][16];

   public static int[] activeUnit2;
   public static int[] kickReceiver;
   public static int[] ballHolder;
   public static int[] crossTarget;
   public static int[] airTarget;

   // substitution rows: 2n outgoing, 2n+1 incoming
   public static int[][] actionCounts;
   public static int actionIndex;
   public static int currentSlot;
   public static int incomingIndex;
   public static int outgoingIndex;
   public static int incomingSlot;
   public static int outgoingSlot;

   public static int[][] matchStats = new int[20][16];
   public static int[][] ballCurve = new int[1][12];

   public static int shotType;
   public static int throughBallState;
   public static int throughBallTimer;
   public static int stunTimer;
   public static int manOfMatch;
   public static int lastToucherSlot;
   public static int humanHoldsBall;

   // speeds in pitch units per frame
   private static final int WALK = 90;
   private static final int RUN = 200;
   private static final int SPRINT = 250;
   private static final int DRIBBLE = 180;

   // kicks: peak height (0 rolls along the ground), speed, ball flags of the flight
   private static final int[] kicks = { 0, 0, 0, 1300, 430, 0x20, 1000, 460, 0x2020, 90, 720, 0x40, 1500, 420, 0x40,
      450, 280, 0x20, 2200, 500, 0x20 };
   private static final int PASS = 0;
   private static final int LOB = 3;
   private static final int CROSS = 6;
   private static final int SHOT = 9;
   private static final int CHIP = 12;
   private static final int THROW = 15;
   private static final int CLEAR = 18;

   // timed commands: command, animation, frames
   private static final int[] timed = { 14, 2, 6, 22, 6, 9, 37, 9, 16, 76, 5, 36, 85, 0, 6, 91, 3, 10, 92, 12, 12,
      98, 8, 8, 108, 8, 8, 127, 4, 50 };
   // commands that walk or run to [14],[15]: command, the command on arrival (-1 stays)
   private static final int[] moves = { 1, 0, 5, -1, 6, -1, 11, 12, 17, -1, 71, 0, 75, 0, 99, 127, 101, 127, 117, -1,
      121, -1, 122, -1, 129, 127 };

   // per side, the player who runs for the ball
   private static int[][] chasers = new int[2][];
   // where a chaser runs: the end of the ball's flight, or a little ahead of it
   private static int aimX;
   private static int aimY;
   // a kick asked for just before the player reaches the ball (first-time pass or shot)
   private static int[] queued;
   private static int queuedKind;
   private static int queuedTimer;
   // the set piece under way: its receiver and the event that follows the kick
   private static int[] kickTo;
   private static int nextMask;
   private static int nextSub;
   // the last shooter (credited for a goal the keeper parries in) and the keeper's guess of the shot
   private static int[] shooter;
   private static int guessX;
   // frames since the current event began
   private static int eventClock;
   private static int lastMask;
   private static int lastSub;
   private static int[] spot = new int[2];
   // shoot-out: the heading the player's keeper dives to (0 none yet), chosen from the run-up on
   private static int diveTo;

   public static void initTables()
   {
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = actorSlots[side][slot];
            player[13] = slot;
            // collision radius and height (world units), pace 1.0 (x256)
            player[11] = 120;
            player[12] = 500;
            player[6] = 256;
            // animation entry of /players.anim: keeper stand, stand
            player[51] = slot == 0 ? 10 : 0;
            // roster id (energy, stats, matchStats) and the CarTable.markers row, within the team
            player[45] = slot;
            player[54] = slot;
            // Side 0 faces heading 0, and side 1 faces the opposite way (128).
            player[16] = player[17] = side == 0 ? 0 : 128;
            // kicking skill and through-ball sense grow from the defence to the attack
            player[28] = slot == 0 ? 30 : 55 + slot * 3;
            player[35] = 30 + slot * 5;
         }
      }
      // These are the ball's collision radius and height, as [11] and [12] are for a player. The
      // ball starts at (8471, 16007).
      actorVars[11] = 40;
      actorVars[12] = 60;
      actorVars[0] = 8471;
      actorVars[1] = 16007;
      // substitution rows, 2 per change (CarTable.changeSlots holds 10)
      actionCounts = new int[18][];
      resetMarkers();
   }

   public static void updateFrame()
   {
      int[] b = actorVars;
      if (RaceController.eventMask == 128)
      {
         return;
      }
      boolean play = RaceController.eventMask == 2;
      // possession lasts as long as the ball's flag: a whistle clears it
      if (ballHolder != null && (b[10] & 0x80) == 0)
      {
         release();
      }
      if (play)
      {
         int[] holder = ballHolder;
         for (int side = 0; side < 2; side++)
         {
            for (int slot = 0; slot < 11; slot++)
            {
               int[] u = actorSlots[side][slot];
               if ((u[10] & 0x400) != 0)
               {
                  touch(u, side);
               }
               if ((u[10] & 0x2000000) != 0)
               {
                  slideHit(u, side, holder);
               }
               // RaceController's challenge: 0x80 won the ball off the holder, 0x100 bounced off
               if ((u[10] & 0x80) != 0 && ballHolder != null && (b[14] & 1) != side
                  && dist(ballHolder[0] - u[0], ballHolder[1] - u[1]) < 400)
               {
                  steal(u, side);
               }
               if ((u[10] & 0x100) != 0 && u != ballHolder)
               {
                  // A player who bounced off a challenge is busy for 6 frames.
                  u[24] = 6;
               }
            }
         }
      }
      aim();
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] u = actorSlots[side][slot];
            // The touch, slide and challenge flags read in the loop above are cleared here, so
            // each one is acted on only once.
            u[10] &= ~0x6000580;
            // sent off; in training the other side has only its keeper
            if (u[43] == 2 && u[22] != 75 || RaceController.gameMode == 2 && side == 1 && slot > 0)
            {
               continue;
            }
            sight(u, b);
            updateUnit(u, unitFlags[side], side);
            turnToHeading(u);
            moveSprite(u, side);
            RaceController.updateGridCells(u, slot << 1 | side);
         }
      }
      int[] h = ballHolder;
      if (h != null)
      {
         // at the feet, or in the keeper's hands
         int reach = (b[10] & 0x200) != 0 ? 120 : 280;
         // sinTable reads 65536 as 1.0, with 256 steps to a turn. [17] is kept to 0..255 by
         // turnToHeading, so it needs no mask here.
         int x = h[0] + (MathUtil.sinTable[h[17]] * reach >> 16);
         int y = h[1] + (MathUtil.sinTable[h[17] + 64 & 0xFF] * reach >> 16);
         b[3] = h[3];
         b[4] = h[4];
         b[5] = 0;
         b[0] = x;
         b[1] = y;
         b[2] = (b[10] & 0x200) != 0 ? 300 : 0;
      }
      // a walked-on substitute is drawn from actorSlots from now on
      int[] r = actionCounts[actionIndex];
      // The row counts as walked on once RaceController has put it into actorSlots under its slot
      // [13].
      if (r != null && RaceController.getPlayerSide() >= 0 && actorSlots[RaceController.getPlayerSide()][r[13]] == r)
      {
         actionIndex = actionCounts.length - 1;
      }
      // A queued kick lapses 12 frames after it was asked for.
      queuedTimer--;
      // a shoot-out kick that is neither scored nor saved nor out ends when the ball stops
      if (play && shootout() && RaceController.modeTimer <= 0 && h == null && b[3] == 0 && b[4] == 0 && (b[10] & 0x60) == 0)
      {
         RaceController.recordResult(false);
      }
      if (play && RaceController.gameMode == 5)
      {
         tutorialKick(h);
      }
      if (play && RaceController.gameMode != 5)
      {
         int[] u = activeUnit2;
         if (u != null && u == h)
         {
            // Pass options are refreshed every fourth frame.
            if ((RaceController.frameCounter & 3) == 0)
            {
               passOptions(u, actorVars[14] & 1);
            }
            if (RaceController.throughBallRequested)
            {
               // [25] holds slot << 1 | side, as actorVars[14] does. A lead of 2000 always makes a
               // LOB.
               pass(u, actorSlots[u[25] & 1][u[25] >> 1], 2000);
            }
         }
         else
         {
            RaceController.passReceiver = null;
            RaceController.longPassReceiver = null;
         }
         clearRequests();
         RaceController.throughBallRequested = false;
         RaceController.tapRequested = false;
         RaceController.sliding = false;
         RaceController.sharpTurn = false;
         RaceController.waitingCpu = false;
      }
   }

   public static void updateEvents()
   {
      int m = RaceController.eventMask;
      int sub = RaceController.eventSubtype;
      // eventClock restarts whenever the event or its subtype changes, so CPU takers wait 30
      // frames into each restart.
      if (m != lastMask || sub != lastSub)
      {
         lastMask = m;
         lastSub = sub;
         eventClock = 0;
      }
      eventClock++;
      int side = RaceController.activeIndex;
      int[] t = RaceController.taker;
      int[] k = actorSlots[side][0];
      int[] c = RaceController.cursorPos;
      boolean cpu = (unitFlags[side][0] & 2) == 0;
      boolean go = cpu ? eventClock > 30 : RaceController.fireRequested;
      if (m == 1024)
      {
         if (sub == 8192)
         {
            diveTo = 0;
         }
         else if (cpu)
         {
            diveKeys();
         }
      }
      if (m == 1 && sub == 32)
      {
         // the keeper who caught the ball walks to the edge of his box, then restarts play
         if (k[22] == 12)
         {
            RaceController.dispatchEvent(536870912, -1, -1, -1);
         }
         else
         {
            // Repeats of the command already running are ignored, so calling this every frame does
            // not restart the walk.
            executeCommand(k, side, 0, 0, 11);
         }
      }
      else if ((m & 0x24000000) != 0)
      {
         // goal kick, or the keeper's ball from his hands: short to shortReceiver or long to the receiver
         if (k[22] == 12)
         {
            RaceController.taker = t = k;
         }
         if (t != null && t[22] == 12 && (go || RaceController.longPassRequested))
         {
            int[] to = cpu || RaceController.longReceiver == null ? RaceController.duelOpponent : RaceController.longReceiver;
            int kind = LOB;
            if (!cpu && RaceController.fireRequested && RaceController.shortReceiver != null)
            {
               to = RaceController.shortReceiver;
               kind = PASS;
            }
            if (to != null)
            {
               setPiece(t, to, kind, to[0], to[1], 0, 2, -1);
            }
         }
      }
      else if (t != null && t[22] == 12)
      {
         if (m == 32 && go)
         {
            int[] to = cpu ? RaceController.findNearestPlayer(t, side, 0) : RaceController.passReceiver;
            if (to != null)
            {
               setPiece(t, to, THROW, to[0], to[1], 0, 16, -1);
            }
         }
         else if (m == 64 && sub == 262144 && go)
         {
            setPiece(t, cpu ? RaceController.findNearestPlayer(c, side, 0) : RaceController.longPassReceiver, CROSS, c[0], c[1], 0,
               64, 524288);
         }
         else if (m == 8192 && cpu && go)
         {
            if (RaceController.isAtStart())
            {
               shot(t, 500, SHOT);
            }
            else
            {
               pass(t, RaceController.passReceiver, 300);
            }
         }
         else if (m == 8192 && go && RaceController.passReceiver != null)
         {
            pass(t, RaceController.passReceiver, 300);
         }
         else if (m == 8192 && !cpu && RaceController.isAtStart() && eventClock > 30)
         {
            // a direct free kick: aimed in 8192, shot in 2048
            RaceController.dispatchEvent(2048, -1, 2, -1);
         }
         else if (m == 1024 && sub == 16384 && cpu && eventClock > 12)
         {
            // The CPU penalty waits 12 frames, then aims within 300 of the cursor's x.
            setPiece(t, null, SHOT, jitter(c[0], 300), c[1], c[2], 2, -1);
         }
      }
      if (RaceController.gameMode != 5)
      {
         clearRequests();
      }
   }

   public static void executeCommand(int[] actor, int side, int x, int y, int command)
   {
      int[] u = actor;
      // A zero target means keep the current one, so repeating the running command with no new
      // target leaves its timer alone. Calling it every frame is therefore harmless. The point (0,
      // 0) can never be set as a target.
      if (u[22] == command && (x == 0 && y == 0 || x == u[14] && y == u[15]))
      {
         return;
      }
      if (u == ballHolder)
      {
         // the holder already has what 10, 13 and 34 ask for; set-piece and skill states keep the ball
         if (command == 10 || command == 13 || command == 34)
         {
            return;
         }
         // Only these commands keep possession; any other command drops the ball.
         if (command != 9 && command != 11 && command != 12 && command != 85 && command != 98 && command != 108)
         {
            release();
         }
      }
      u[22] = command;
      int i = find(timed, command);
      // Timed commands count [7] down to endAction. All other commands get 0 and run until they
      // are replaced.
      u[7] = i >= 0 ? timed[i + 2] : 0;
      if (x != 0 || y != 0)
      {
         u[14] = x;
         u[15] = y;
      }
      else if (command == 71)
      {
         u[14] = u[18];
         u[15] = u[19];
      }
      else if (command == 10)
      {
         u[14] = aimX;
         u[15] = aimY;
      }
      if (command == 91)
      {
         // busy: RaceController moves the human's cursor on and leaves the slider sliding
         u[16] = u[17];
         // The slide runs along the current facing at 300 and loses a quarter of that each frame
         // (300, 225, 168, ...). [9] stays 0 until the slide hits something.
         u[8] = 300;
         u[9] = 0;
         u[24] = 10;
      }
      else if (command == 37)
      {
         // Getting up keeps touch() away from the player for 16 frames.
         u[24] = 16;
      }
      else if (command == 122)
      {
         // the walk-on ends exactly on the home point, where RaceController swaps the player in
         u[18] = u[14];
         u[19] = u[15];
         actionIndex = currentSlot = incomingIndex;
      }
   }

   // team-wide: 0 stop, 1 reset, 4 walk to the line-up, 5 wait (shoot-out), 6 cheer, 7 dejected
   public static void runCommand(int side, int n)
   {
      // A draw counts as not won.
      boolean won = unitFlags[side][6] > unitFlags[side ^ 1][6];
      for (int slot = 0; slot < 11; slot++)
      {
         int[] u = actorSlots[side][slot];
         if (n == 1)
         {
            if (u == ballHolder)
            {
               release();
            }
            u[10] = 0;
            u[23] = 0;
            u[24] = 0;
         }
         // Only 4, 6 (when won) and 7 map to their own commands. Every other n, including 5, gives
         // 0.
         executeCommand(u, side, 0, 0, n == 4 ? 71 : n == 6 && won ? 127 : n == 7 ? 76 : 0);
      }
   }

   // the human's kick: 0 shot, 1 clearance, 2 cross, 3 pass to [25] (lofted through ball while
   // RaceController.sliding), 4 long pass to [25], 5 header or volley; null takes the set piece's shot
   public static void requestKick(int[] actor, int kind)
   {
      int[] u = actor;
      // The error is 150 at ComboTracker status 2; otherwise it is 300 plus 12 per step of
      // distance, so distance 10 gives 420.
      int err = ComboTracker.getStatus() == 2 ? 150 : 300 + ComboTracker.getDistance() * 12;
      if (u == null)
      {
         int[] t = RaceController.taker;
         int[] c = RaceController.cursorPos;
         if (t != null && t[22] == 12)
         {
            setPiece(t, null, SHOT, jitter(c[0], err), c[1], MathUtil.abs(jitter(c[2], err >> 2)), 2, -1);
         }
         return;
      }
      // A kick asked for before the player has the ball, or while the ball is in the keeper's
      // hands, waits up to 12 frames for take().
      if (u != ballHolder || (actorVars[10] & 0x200) != 0)
      {
         queued = u;
         queuedKind = kind;
         queuedTimer = 12;
         return;
      }
      int side = sideOf(u);
      int dir = u[53] == 0 ? 1 : -1;
      int[] to = actorSlots[u[25] & 1][u[25] >> 1];
      switch (kind)
      {
         case 0:
         case 5:
            shot(u, kind == 5 || shotType == 2 ? 500 : shotType == 1 ? 400 : err, shotType == 1 ? CHIP : SHOT);
            break;
         case 1:
         case 2:
            // Clearances land within 4000 of the centre line and 15000 upfield, kept to
            // 1500..30500. Crosses land within 1200 of the centre line, near the goal he attacks.
            spot[0] = jitter(8471, kind == 1 ? 4000 : 1200);
            spot[1] = kind == 1 ? MathUtil.max(1500, MathUtil.min(u[1] + dir * 15000, 30500)) : (dir > 0 ? 30015 : 2000);
            kick(u, RaceController.findNearestPlayer(spot, side, 0), kind == 1 ? CLEAR : CROSS, spot[0], spot[1], 0);
            break;
         default:
            pass(u, to, kind == 4 ? 1500 : RaceController.sliding ? 2000 : 300);
            break;
      }
   }

   // the set piece's taker, whom the caller makes the player the restart waits on (taker): the
   // best kicker for a penalty, else the nearest to the ball
   public static int[] pickTaker(int kind, int side)
   {
      int[] best = RaceController.findNearestPlayer(actorVars, side, 0);
      // The loop runs only for a penalty (kind 2). The nearest player is kept unless a non-keeper
      // who is not sent off kicks better.
      for (int slot = 1; kind == 2 && slot < 11; slot++)
      {
         int[] u = actorSlots[side][slot];
         if (u[43] != 2 && u[28] > best[28])
         {
            best = u;
         }
      }
      return best;
   }

   public static void resetBall(int[] ball)
   {
      release();
      ball[3] = ball[4] = ball[5] = 0;
      ball[10] = 0;
      ball[13] = 0;
      ball[15] = ball[16] = ball[17] = 0;
      for (int i = 0; i < 12; i++)
      {
         ballCurve[0][i] = 0;
      }
      kickReceiver = crossTarget = null;
      stunTimer = -1;
   }

   // man of the match: goals, saves, tackles, skill moves and clean sheets, less own goals
   public static int findManOfMatch(int side)
   {
      int best = -1;
      int id = 0;
      for (int k = 0; k < 20; k++)
      {
         int[] a = matchStats[k];
         // Example: one [5] and two [1] score 8 + 4 = 12. Ties keep the lower id, and if every
         // score is below 0 the result is id 0.
         int score = a[5] * 8 + a[4] * 3 + a[1] * 2 + a[2] + a[10] - a[9] * 4;
         if (score > best)
         {
            best = score;
            id = k;
         }
      }
      return id;
   }

   // turns actor to face target and makes it actor's move target
   public static void chooseTarget(int[] target, int[] actor, int mode)
   {
      actor[14] = target[0];
      actor[15] = target[1];
      actor[16] = actor[17] = sight(actor, target);
   }

   // u's angle [26] and distance [27] to the point t; returns the angle
   private static int sight(int[] u, int[] t)
   {
      int dx = t[0] - u[0];
      int dy = t[1] - u[1];
      u[26] = MathUtil.angle(dx, dy);
      // [27] counts in steps of 256 units, so 1000 units reads 3.
      u[27] = dist(dx, dy) >> 8;
      return u[26];
   }

   // one step of the player's command: sets the heading [16] and the speed [5] that moveSprite uses
   public static void updateUnit(int[] actor, short[] team, int side)
   {
      int[] u = actor;
      int[] b = actorVars;
      boolean play = RaceController.eventMask == 2;
      // the tutorial's script moves its players; in a shoot-out only the keepers play
      boolean ai = play && RaceController.gameMode != 5 && (u[13] == 0 || !shootout());
      boolean human = u == activeUnit2 && (team[0] & 2) != 0;
      boolean keys = human && (SoundManager.keyFlags & 0xF) != 0;
      int run = RaceController.escapeRequested ? SPRINT : RUN;
      u[5] = 0;
      if (u[24] > 0)
      {
         // While [24] is positive, touch() ignores the player unless he slides, and aim() never
         // picks him to chase.
         u[24]--;
      }
      if (u[7] > 0 && --u[7] == 0)
      {
         endAction(u, side);
      }
      int st = u[22];
      // restart positions and a cursor or ball that moved on end with the kick
      if (play && (st == 5 || st == 6 || st == 11 || st == 12 || st == 17 || st == 117 || st == 13 && !human
         || st == 9 && u != ballHolder) || (st == 10 || st == 34) && (ballHolder != null || !play))
      {
         u[22] = st = 0;
      }
      switch (st)
      {
         case 0:
            if (ai && u[13] == 0)
            {
               keeper(u, side);
            }
            else if (ai && !human)
            {
               think(u, side);
            }
            else if (keys)
            {
               u[5] = run;
            }
            else
            {
               // Otherwise he faces the ball; sight() sets [26] every frame.
               u[16] = u[26];
            }
            break;
         case 9:
            u[20]++;
            if (human)
            {
               if (keys)
               {
                  u[16] = b[15];
                  u[5] = RaceController.escapeRequested ? SPRINT : DRIBBLE;
               }
            }
            else if (ai)
            {
               aiHolder(u, side);
            }
            break;
         case 98:
         case 108:
            // skill moves: a step aside or a burst ahead, past any tackle
            u[16] = (human ? b[15] : u[17]) + (st == 98 ? 48 : 0) & 0xFF;
            u[5] = SPRINT;
            break;
         case 10:
         case 34:
            if (keys)
            {
               u[5] = run;
            }
            else if (st == 10 && u[27] > 6 && (b[10] & 0x60) + MathUtil.abs(b[3]) + MathUtil.abs(b[4]) > 60)
            {
               chase(u, u[14], u[15]);
            }
            else
            {
               chase(u, aimX, aimY);
            }
            break;
         case 13:
            if (keys)
            {
               u[5] = run;
            }
            break;
         case 18:
         case 63:
            // run up to the ball and take the set piece
            if (dist(b[0] - u[0], b[1] - u[1]) <= u[11] + b[11] + 80)
            {
               launch(u);
            }
            else
            {
               goTo(u, b[0], b[1], RUN * 3 / 4);
            }
            break;
         case 22:
            // The thrower holds the ball overhead at 450 until endAction launches the throw.
            b[0] = u[0];
            b[1] = u[1];
            b[2] = 450;
            b[3] = b[4] = b[5] = 0;
            break;
         case 91:
         case 92:
            // Slides and dives move at [8], which loses a quarter each frame.
            u[5] = u[8];
            u[8] = u[8] * 3 >> 2;
            if (st == 92 && play)
            {
               reach(u, side, 330);
            }
            break;
         default:
            int i = find(moves, st);
            if (i < 0)
            {
               u[16] = u[26];
            }
            else if (goTo(u, u[14], u[15], st == 75 || st == 121 || st == 122 ? WALK : RUN))
            {
               u[16] = st == 5 || st == 6 ? u[53] : u[26];
               if (moves[i + 1] >= 0)
               {
                  executeCommand(u, side, 0, 0, moves[i + 1]);
               }
            }
            break;
      }
   }

   // turns the facing [17] toward the heading [16], at most 32 a frame
   public static void turnToHeading(int[] actor)
   {
      // Shifting the difference up and back sign-extends it to -128..127, so the turn goes the
      // short way round. With facing 250 and heading 10, d is 16 and the new facing is 10.
      int d = actor[16] - actor[17] << 24 >> 24;
      actor[17] = actor[17] + MathUtil.max(-32, MathUtil.min(32, d)) & 0xFF;
   }

   // moves the player [5] units along [16] and picks its animation [51]
   public static void moveSprite(int[] actor, int side)
   {
      int[] u = actor;
      int v = u[5];
      if (v > 0)
      {
         // condition [6] and, on the human side, stamina slow a player down
         v = v * (512 + u[6]) / 768;
         // [6] is pace × 256: 256 leaves v unchanged, and 384 gives 7/6 of it.
         if ((unitFlags[side][0] & 2) != 0)
         {
            int e = CarTable.energy[u[45]];
            // Energy 5000 keeps full speed and 0 cuts it to 3/4. Running at RUN or faster drains
            // one point every fourth frame.
            v = v * (15000 + e) / 20000;
            if (u[5] >= RUN && e > 0 && (RaceController.frameCounter & 3) == 0)
            {
               CarTable.energy[u[45]]--;
            }
         }
         u[3] = MathUtil.sinTable[u[16] & 0xFF] * v >> 16;
         u[4] = MathUtil.sinTable[u[16] + 64 & 0xFF] * v >> 16;
         u[0] += u[3];
         u[1] += u[4];
         if (RaceController.eventMask == 2)
         {
            // During play players stay within 400 of x 0..16942 and within 900 of y 0..32015, the
            // range aim() keeps to.
            u[0] = MathUtil.max(-400, MathUtil.min(u[0], 17342));
            u[1] = MathUtil.max(-900, MathUtil.min(u[1], 32915));
         }
      }
      else
      {
         u[3] = u[4] = 0;
      }
      int i = find(timed, u[22]);
      int a;
      if (i >= 0)
      {
         a = timed[i + 1];
      }
      else if (u[13] == 0)
      {
         a = u == ballHolder ? 13 : v > 0 ? 11 : 10;
      }
      else if (v == 0)
      {
         a = 0;
      }
      else
      {
         a = u == ballHolder ? 15 : u[5] <= WALK ? 16 : 1;
      }
      // the keeper's own set: kick, dive, hold or stand
      if (u[13] == 0 && a < 10)
      {
         a = a == 2 ? 14 : 10;
      }
      if (a != u[51])
      {
         u[51] = a;
         // A new animation starts again from frame 0.
         u[50] = 0;
      }
   }

   public static void resetMarkers()
   {
      activeUnit2 = kickReceiver = ballHolder = crossTarget = null;
      queued = kickTo = shooter = null;
      for (int k = 0; k < 20; k++)
      {
         for (int i = 0; i < 16; i++)
         {
            matchStats[k][i] = 0;
         }
      }
      // This needs actionCounts, so initTables allocates it before calling here.
      for (int k = 0; k < actionCounts.length; k++)
      {
         actionCounts[k] = new int[55];
      }
      // ActionTable draws row actionIndex every frame: while no substitute walks on it is the last
      // row, a player who has walked off far from the pitch
      actionIndex = actionCounts.length - 1;
      actionCounts[actionIndex][0] = -30000;
      actionCounts[actionIndex][22] = 121;
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] u = actorSlots[side][slot];
            u[10] = u[22] = u[23] = u[24] = u[43] = 0;
         }
      }
      stunTimer = -1;
   }

   // the ends of timed commands
   private static void endAction(int[] u, int side)
   {
      int st = u[22];
      int next = 0;
      if (st == 22)
      {
         launch(u);
         return;
      }
      if (st == 14)
      {
         next = u[23];
         u[23] = 0;
      }
      else if (st == 91)
      {
         next = 37;
      }
      else if (u == ballHolder)
      {
         next = 9;
      }
      // Setting -1 makes the next command always differ from the current one, so executeCommand's
      // repeat check cannot drop it.
      u[22] = -1;
      executeCommand(u, side, 0, 0, next);
   }

   // team AI of an outfield player in play: the side's chaser runs for the ball (and, on a CPU side,
   // slides at the holder), the others keep to their home points
   private static void think(int[] u, int side)
   {
      int[] h = ballHolder;
      if (u == chasers[side])
      {
         chase(u, aimX, aimY);
         // Only a CPU side slides in: within 520 of the holder, facing within 24 of the ball, with
         // a 1 in 40 chance each frame.
         if ((unitFlags[side][0] & 2) == 0 && h != null && dist(h[0] - u[0], h[1] - u[1]) < 520 && rnd(40) == 0
            && MathUtil.circularDistance(u[17], u[26]) < 24)
         {
            executeCommand(u, side, 0, 0, 91);
         }
      }
      else if (goTo(u, u[18], u[19], dist(u[18] - u[0], u[19] - u[1]) > 2500 ? RUN : 110))
      {
         u[16] = u[26];
      }
   }

   // runs for the ball: toward (x, y), then straight into the ball once close
   private static void chase(int[] u, int x, int y)
   {
      // Within 400 of the target, or under 768 from the ball, he runs straight at the ball.
      if (u[27] < 3 || dist(x - u[0], y - u[1]) < 400)
      {
         u[16] = u[26];
         u[5] = RUN;
      }
      else if (goTo(u, x, y, RUN))
      {
         u[16] = u[26];
      }
   }

   // the CPU's player on the ball: shoots in range, crosses from the wing, passes when pressed or
   // when a team-mate is better placed, otherwise dribbles at goal around the nearest opponent
   private static void aiHolder(int[] u, int side)
   {
      int dir = u[53] == 0 ? 1 : -1;
      // [53] = 0 attacks the goal at y = 32015.
      int gy = u[53] == 0 ? 32015 : 0;
      int toGoal = dist(8471 - u[0], gy - u[1]);
      int[] o = RaceController.findNearestPlayer(u, side ^ 1, 0);
      int press = o == null ? 99999 : dist(o[0] - u[0], o[1] - u[1]);
      // The keeper always clears. An outfield player clears when he is more than 25000 from the
      // goal he attacks and an opponent is within 1200.
      if (u[13] == 0 || (gy - u[1]) * dir > 25000 && press < 1200)
      {
         requestKick(u, 1);
         return;
      }
      if (u[20] > 5)
      {
         // He shoots from inside 5500, or 1 frame in 20 from inside 9500. The shot's error is a
         // tenth of the distance.
         if (toGoal < 5500 || toGoal < 9500 && rnd(20) == 0)
         {
            shot(u, toGoal / 10, SHOT);
            return;
         }
         // He crosses from more than 4200 off centre and within 5000 of the goal line, 1 frame in
         // 6.
         if (MathUtil.abs(u[0] - 8471) > 4200 && (gy - u[1]) * dir < 5000 && rnd(6) == 0)
         {
            requestKick(u, 2);
            return;
         }
         int[] m;
         // He passes 1 frame in 5 when an opponent is within 900, and 1 frame in 70 otherwise.
         if ((press < 900 && rnd(5) == 0 || rnd(70) == 0) && (m = bestMate(u, side)) != null)
         {
            pass(u, m, 300);
            return;
         }
      }
      // He dribbles toward the goal line at a point halfway between his own x and the centre.
      int h = MathUtil.angle(8471 + (u[0] - 8471) / 2 - u[0], gy - u[1]);
      if (o != null && press < 1600)
      {
         // d is the opponent's bearing off the dribbling line, sign-extended. If he is within a
         // quarter turn either way, the holder swerves 40 away: heading 0 with the opponent at +20
         // becomes 216.
         int d = MathUtil.angle(o[0] - u[0], o[1] - u[1]) - h << 24 >> 24;
         if (d > -64 && d < 64)
         {
            h -= d > 0 ? 40 : -40;
         }
      }
      u[16] = h & 0xFF;
      u[5] = DRIBBLE;
   }

   // the team-mate to pass to: ahead, free of opponents and not too far
   private static int[] bestMate(int[] u, int side)
   {
      int dir = u[53] == 0 ? 1 : -1;
      int best = -1 << 30;
      int[] pick = null;
      for (int slot = 1; slot < 11; slot++)
      {
         int[] m = actorSlots[side][slot];
         int d = dist(m[0] - u[0], m[1] - u[1]);
         if (m != u && m[43] != 2 && d > 1500 && d < 15000)
         {
            int[] o = RaceController.findNearestPlayer(m, side ^ 1, 0);
            int free = o == null ? 4000 : MathUtil.min(dist(o[0] - m[0], o[1] - m[1]), 4000);
            // The score is the ground gained toward goal, plus twice the space to the nearest
            // opponent (at most 4000), minus a third of the distance. 6000 ahead, 3000 free and
            // 6000 away scores 6000 + 6000 - 2000 = 10000. Team-mates under 1500 or over 15000
            // away are never picked.
            int score = (m[1] - u[1]) * dir + free * 2 - d / 3;
            if (score > best)
            {
               best = score;
               pick = m;
            }
         }
      }
      return pick;
   }

   // the goalkeeper: on the line between ball and goal, across to a shot and diving at it, out for a
   // loose ball in his box
   private static void keeper(int[] u, int side)
   {
      int[] b = actorVars;
      // in the shoot-out every kick is at the goal at y = 32015, and only the keeper in it plays
      boolean shootout = shootout();
      if (shootout && u != actorSlots[RaceController.activeIndex ^ 1][0])
      {
         return;
      }
      // end 0 defends the goal at y = 0. The shoot-out value 128 picks the goal at 32015.
      int end = shootout ? 128 : u[53];
      int gy = end == 0 ? 0 : 32015;
      int dir = end == 0 ? 1 : -1;
      boolean box = RaceController.isInsideGrid(b, end == 0 ? 0 : 1);
      if (shootout && (unitFlags[side][0] & 2) != 0)
      {
         // the player's keeper stays in the middle, or dives to the side he chose
         diveKeys();
         if (diveTo != 0 && (b[10] & 0x40) != 0)
         {
            u[16] = diveTo;
            u[8] = 280;
            diveTo = 0;
            executeCommand(u, side, 0, 0, 92);
         }
         reach(u, side, 220);
         return;
      }
      // This catches a shot whose curve ends within 200 of his goal line. The curve's end is
      // multiplied back up to world units.
      if ((b[10] & 0x40) != 0 && MathUtil.abs((ballCurve[0][10] << 2) - gy) < 200)
      {
         // t is the number of frames left in the flight: the progress [3] still to go out of 256,
         // at [4] per frame.
         int t = (256 - b[3]) / (b[4] + 1);
         int dx = guessX - u[0];
         if (t <= 5 && MathUtil.abs(dx) > 160)
         {
            u[16] = dx > 0 ? 64 : 192;
            // He dives only in the last 5 frames, and only when the guess is more than 160 away.
            // The dive is fast enough to cover the gap, up to 280: 600 away with 3 frames left
            // gives 150 + 60 = 210.
            u[8] = MathUtil.min(MathUtil.abs(dx) / (t + 1) + 60, 280);
            executeCommand(u, side, 0, 0, 92);
         }
         else
         {
            goTo(u, guessX, gy + dir * 250, 180);
         }
         reach(u, side, 220);
         return;
      }
      if (box && ballHolder == null && (b[10] & 0x20) == 0 && u[27] < 12)
      {
         chase(u, b[0], b[1]);
         return;
      }
      int d = dist(b[0] - 8471, b[1] - gy);
      // He stands a sixth of the ball's offset from the centre line. He is a tenth of the ball's
      // distance off his line, kept within 200..1300, so a ball 8000 away puts him 800 out.
      if (goTo(u, 8471 + (b[0] - 8471) / 6, gy + dir * MathUtil.max(200, MathUtil.min(d / 10, 1300)), 150))
      {
         u[16] = u[26];
      }
   }

   // the player's keeper dives up the screen (UP or LEFT, toward x = 0) or down it (DOWN or RIGHT)
   private static void diveKeys()
   {
      int k = SoundManager.keyFlags;
      if ((k & 0xF) != 0)
      {
         diveTo = (k & 5) != 0 ? 192 : 64;
      }
   }

   // a keeper within r of a shot at his goal saves it
   private static void reach(int[] k, int side, int r)
   {
      int[] b = actorVars;
      if ((b[10] & 0x40) != 0 && b[2] < 650 && dist(b[0] - k[0], b[1] - k[1]) < r && (k[10] & 0x08000000) == 0)
      {
         save(k, side);
      }
   }

   // the keeper catches the ball (then walks out with it) or parries it away
   private static void save(int[] k, int side)
   {
      int[] b = actorVars;
      stat(k, side, 4);
      // In the shoot-out every save ends the kick, and the ball is always held.
      if (shootout())
      {
         RaceController.recordResult(false);
      }
      // Outside the shoot-out, 3 saves in 4 are caught.
      if (rnd(4) != 0 || shootout())
      {
         take(k, side);
         b[10] |= 0x200;
         k[22] = 0;
         if (!shootout())
         {
            RaceController.dispatchEvent(1, 32, -1, -1);
         }
         return;
      }
      release();
      // Only 0x8000 is left, so the ball is no longer a shot and reach() cannot save it again. It
      // spins sideways away from the keeper and out from his goal.
      b[10] = 0x8000;
      b[3] = k[0] < b[0] ? 260 : -260;
      b[4] = k[53] == 0 ? 160 : -160;
      b[5] = 220;
      stunTimer = 12;
      parryKeeper = k;
      k[10] |= 0x08000000;
      mark(k, side);
      RaceController.parriedShooter = shooter;
   }

   // a player touched the ball: he takes it, tackles the holder, blocks a shot or pokes it on
   private static void touch(int[] u, int side)
   {
      int[] b = actorVars;
      int[] h = ballHolder;
      int f = b[10];
      // Touches are ignored for the holder himself, a busy player unless he is sliding, a locked
      // keeper, a player getting up, and anyone whose team-mate holds the ball.
      if (u == h || u[24] > 0 && u[22] != 91 || (u[10] & 0x08000000) != 0 || u[22] == 37 || h != null && (b[14] & 1) == side)
      {
         return;
      }
      if (u[22] == 91)
      {
         // a slide that reaches the ball knocks it on: a fair tackle
         u[9] = 1;
         if (h != null)
         {
            stat(u, side, 1);
         }
         release();
         b[3] = MathUtil.sinTable[u[17]] * 220 >> 16;
         b[4] = MathUtil.sinTable[u[17] + 64 & 0xFF] * 220 >> 16;
         b[5] = 0;
         b[10] = 0;
         mark(u, side);
      }
      else if (h != null)
      {
         // a new holder and a skill move are safe from it
         if (h[20] > 6 && h[22] != 98 && h[22] != 108 && rnd(8) == 0)
         {
            steal(u, side);
         }
      }
      else if (u[13] == 0 && (b[14] & 1) != side && RaceController.isInsideGrid(b, u[53] == 0 && !shootout() ? 0 : 1))
      {
         save(u, side);
      }
      else if ((f & 0x40) != 0)
      {
         // a blocked shot flies back
         b[3] = jitter(0, 200);
         // The block sends the ball back toward where the shot started.
         b[4] = (ballCurve[0][1] << 2) > b[1] ? 180 : -180;
         b[5] = 120;
         b[10] = 0;
         mark(u, side);
      }
      else
      {
         take(u, side);
         // a CPU player meets a cross first time
         if ((f & 0x2000) != 0 && (unitFlags[side][0] & 2) == 0 && rnd(2) == 0)
         {
            shot(u, 600, SHOT);
         }
      }
   }

   private static void steal(int[] u, int side)
   {
      stat(u, side, 1);
      take(u, side);
   }

   // a slide that hits the holder before the ball brings him down: a foul, perhaps a card
   private static void slideHit(int[] u, int side, int[] h)
   {
      if (u[22] != 91 || h == null || h == u || u[9] != 0)
      {
         return;
      }
      u[9] = 1;
      // The holder falls (37) whether or not a whistle follows. Only the first stop, called while
      // whistleTimer is 0, counts.
      executeCommand(h, -1, 0, 0, 37);
      if (RaceController.whistleTimer == 0)
      {
         // Phase 3 comes 1 time in 2 when the slider faces within 64 of the holder's own facing,
         // otherwise 1 time in 6.
         callStop(rnd(MathUtil.circularDistance(u[17], h[17]) < 64 ? 2 : 6) == 0 ? 3 : 2, 3, h, side ^ 1, u);
      }
   }

   // a foul or offside is called: the phase and its timer, the spot, the side awarded and the offender
   private static void callStop(int phase, int timer, int[] spot, int side, int[] offender)
   {
      RaceController.whistleReason = phase;
      RaceController.whistleTimer = timer;
      RaceController.freeKickX = spot[0];
      RaceController.freeKickY = spot[1];
      RaceController.activeSide = side;
      RaceController.offender = RaceController.bookedPlayer = offender;
   }

   // u gains the ball
   private static void take(int[] u, int side)
   {
      // release() runs first, so the previous holder loses his 0x2000 flag.
      release();
      ballHolder = u;
      u[10] |= 0x2000;
      // [20] restarts the hold count. A steal needs it past 6, and aiHolder waits until it is past
      // 5.
      u[20] = 0;
      // The ball's flags become exactly 0x80, which ends any flight, shot or parry flag.
      actorVars[10] = 0x80;
      mark(u, side);
      kickReceiver = crossTarget = null;
      RaceController.parriedShooter = null;
      // an offside pass that the defenders cut out is no offside
      if (RaceController.whistleReason == 4 && side == RaceController.activeSide)
      {
         RaceController.whistleTimer = 0;
      }
      executeCommand(u, side, 0, 0, 9);
      // the human takes over his side's player on the ball; his keeper plays it by himself
      if ((unitFlags[side][0] & 2) != 0 && u[13] != 0)
      {
         activeUnit2 = u;
         RaceController.rollThroughBallDelay();
      }
      if (queued == u && queuedTimer > 0)
      {
         // The timer is zeroed before the call so the queued kick fires only once.
         queuedTimer = 0;
         requestKick(u, queuedKind);
      }
   }

   private static void release()
   {
      if (ballHolder != null)
      {
         ballHolder[10] &= ~0x2000;
      }
      ballHolder = null;
      actorVars[10] &= ~0x280;
   }

   // u touched the ball last; his side is in possession
   private static void mark(int[] u, int side)
   {
      actorVars[14] = u[13] << 1 | side;
      if (RaceController.activeIndex != side)
      {
         // A change of possession clears this side's [1].
         unitFlags[side][1] = 0;
      }
      RaceController.activeIndex = side;
   }

   private static void pass(int[] u, int[] to, int lead)
   {
      if (to == null)
      {
         return;
      }
      int side = sideOf(u);
      int dir = u[53] == 0 ? 1 : -1;
      // The lead runs toward the goal attacked, and the target y stays within 300..31715. For
      // example, y 20000 with lead 300 gives 20300.
      int y = MathUtil.max(300, MathUtil.min(to[1] + dir * lead, 31715));
      // a pass to a team-mate beyond the second-last defender, the ball and halfway is offside
      if (RaceController.eventMask == 2 && RaceController.whistleTimer == 0 && (to[1] - RaceController.offsideLines[side ^ 1]) * dir > 0
         && (to[1] - actorVars[1]) * dir > 0 && (to[1] - 16007) * dir > 0)
      {
         callStop(4, 12, to, side ^ 1, to);
      }
      if (RaceController.eventMask == 2)
      {
         // In play a pass goes long if the lead is over 300 or the distance over 7000. From a set
         // piece it goes long over 6000.
         kick(u, to, lead > 300 || dist(to[0] - u[0], y - u[1]) > 7000 ? LOB : PASS, to[0], y, 0);
      }
      else
      {
         setPiece(u, to, dist(to[0] - u[0], y - u[1]) > 6000 ? LOB : PASS, to[0], y, 0, 2, -1);
      }
   }

   // a shot at the corner away from the keeper (the middle when he is off his line), off by up to err
   private static void shot(int[] u, int err, int kind)
   {
      int gy = u[53] == 0 ? 32014 : 1;
      int[] k = actorSlots[sideOf(u) ^ 1][0];
      // He aims 550..849 from the centre, on the side away from the keeper, while the keeper is
      // within 2500 of his goal's centre. Otherwise he aims at the middle.
      int aim = dist(k[0] - 8471, k[1] - gy) > 2500 ? 0 : 550 + rnd(300);
      // The error scales by (160 - kicking skill) / 100, so skill 85 gives 3/4 of err.
      int x = jitter(8471 + (k[0] < 8471 ? aim : -aim), err * (160 - u[28]) / 100);
      int z = MathUtil.abs(jitter(150, 150 + err / 3));
      if (RaceController.eventMask == 2)
      {
         kick(u, null, kind, x, gy, z);
      }
      else
      {
         setPiece(u, null, kind, x, gy, z, 2, -1);
      }
   }

   // the set piece's taker runs up (18 corner, 63 other kicks), throws (22) or kicks from his hands
   private static void setPiece(int[] t, int[] to, int kind, int x, int y, int z, int mask, int sub)
   {
      // The taker's [14], [15], [20] and [21] hold the kick until launch() reads them. [20] is
      // otherwise the hold count.
      t[14] = x;
      t[15] = y;
      t[20] = z;
      t[21] = kind;
      kickTo = to;
      nextMask = mask;
      nextSub = sub;
      if (t == ballHolder)
      {
         launch(t);
      }
      else
      {
         executeCommand(t, -1, 0, 0, kind == THROW ? 22 : RaceController.eventMask == 64 ? 18 : 63);
      }
   }

   private static void launch(int[] t)
   {
      kick(t, kickTo, t[21], t[14], t[15], t[20]);
      // The next event is dispatched only after the ball is away.
      RaceController.dispatchEvent(nextMask, nextSub, -1, -1);
   }

   // launches the ball from where it lies to (x, y, z): rolled, or along the curve ballCurve[0]
   private static void kick(int[] u, int[] to, int kind, int x, int y, int z)
   {
      int[] b = actorVars;
      int[] c = ballCurve[0];
      int side = sideOf(u);
      int flags = kicks[kind + 2];
      if ((flags & 0x40) != 0)
      {
         // a shot's curve ends on this side of the goal line; the ball crosses it rolling on
         y = MathUtil.max(1, MathUtil.min(y, 32014));
      }
      int dx = x - b[0];
      int dy = y - b[1];
      int d = dist(dx, dy);
      release();
      if (kicks[kind] == 0)
      {
         // a roll goes v * 256 / (256 - friction) units: enough to reach (x, y) with pace left
         int v = d * (256 - RaceController.frictionFactor) / 256 + 50;
         b[2] = 0;
         b[3] = dx * v / d;
         b[4] = dy * v / d;
         b[5] = 0;
      }
      else
      {
         // start, two handles raised to 4/3 of the peak, end; all at quarter scale
         c[0] = b[0] >> 2;
         c[1] = b[1] >> 2;
         c[2] = b[2] >> 2;
         c[9] = x >> 2;
         c[10] = y >> 2;
         c[11] = z >> 2;
         for (int i = 0; i < 3; i++)
         {
            // On a cubic curve, raising both handles by h lifts the midpoint by 3h/4. Here h is
            // peak/3 at quarter scale, which is 4/3 of the peak in world units, so the ball tops
            // out at the peak.
            c[3 + i] = c[i] + (c[9 + i] - c[i]) / 3;
            c[6 + i] = c[i] + (c[9 + i] - c[i]) * 2 / 3;
         }
         c[5] += kicks[kind] / 3;
         c[8] += kicks[kind] / 3;
         b[3] = 0;
         // [3] is the progress along the curve, out of 256, and [4] is its step per frame, so a
         // flight lasts about d / speed frames. A LOB (speed 430) over 8600 units steps 12, about
         // 21 frames. The clamp keeps every flight between 2 and about 43 frames.
         b[4] = MathUtil.min(MathUtil.max(256 * kicks[kind + 1] / d, 6), 128);
      }
      if (to == null)
      {
         flags &= ~0x2000;
      }
      b[10] = flags;
      b[16] = 0;
      crossTarget = (flags & 0x2000) != 0 ? to : null;
      mark(u, side);
      kickReceiver = to;
      RaceController.parriedShooter = null;
      if (kind == SHOT || kind == CHIP)
      {
         shooter = u;
         // The keeper dives for a point within 450 of the true aim, not at the aim itself.
         guessX = jitter(x, 450);
      }
      if (to != null)
      {
         executeCommand(to, side, x, y, 10);
      }
      // Command 14 hands over to the command in [23] when its frames end, so the kicker returns to
      // idle. [24] = 6 keeps touch() from giving him the ball straight back.
      u[23] = 0;
      executeCommand(u, side, 0, 0, 14);
      u[24] = 6;
   }

   // The tutorial: humanHoldsBall is 1 while the player's side holds the ball (ScriptRunner's last
   // lesson waits for a shot then). The kick a lesson waited for is left in RaceController's
   // request flags; the player's unit makes it as RaceController's keys would in a match.
   private static void tutorialKick(int[] h)
   {
      humanHoldsBall = h != null && (unitFlags[sideOf(h)][0] & 2) != 0 ? 1 : 0;
      // The first request wins, in this order: push, header, long pass, fire or slide, cross.
      int kind = RaceController.pushRequested ? 0 : RaceController.headerRequested ? 5 : RaceController.longPassRequested ? 4
         : RaceController.fireRequested || RaceController.sliding ? 3 : RaceController.crossRequested ? 2 : -1;
      if (kind >= 0 && activeUnit2 != null)
      {
         requestKick(activeUnit2, kind);
         clearRequests();
         RaceController.headerRequested = false;
         RaceController.sliding = false;
      }
   }

   // the human holder's pass options: passReceiver nearest in front, longPassReceiver furthest upfield
   private static void passOptions(int[] h, int side)
   {
      int best = 1 << 30;
      int far = 4000;
      int dir = h[53] == 0 ? 1 : -1;
      int[] sel = null;
      int[] tgt = null;
      for (int slot = 1; slot < 11; slot++)
      {
         int[] m = actorSlots[side][slot];
         int dx = m[0] - h[0];
         int dy = m[1] - h[1];
         int d = dist(dx, dy);
         int off = MathUtil.circularDistance(MathUtil.angle(dx, dy), h[17]);
         if (m != h && m[43] != 2)
         {
            // Cost is the distance plus 96 per step off the facing, so a player a quarter turn off
            // pays 6144 more. Team-mates within 800 are skipped.
            if (d > 800 && d + off * 96 < best)
            {
               best = d + off * 96;
               sel = m;
            }
            // The long option must be within 56 of the facing and more than 4000 upfield.
            if (off < 56 && dy * dir > far)
            {
               far = dy * dir;
               tgt = m;
            }
         }
      }
      RaceController.passReceiver = sel;
      // There is no long option when it would be the same player as the short one.
      RaceController.longPassReceiver = tgt == sel ? null : tgt;
   }

   // aim point, offside lines and each side's chaser
   private static void aim()
   {
      int[] b = actorVars;
      // A ball in flight is aimed at its curve's end, in world units. A rolling ball is aimed six
      // frames ahead.
      if ((b[10] & 0x60) != 0 && (b[10] & 0x400) == 0)
      {
         aimX = ballCurve[0][9] << 2;
         aimY = ballCurve[0][10] << 2;
      }
      else
      {
         aimX = b[0] + b[3] * 6;
         aimY = b[1] + b[4] * 6;
      }
      aimX = MathUtil.max(0, MathUtil.min(aimX, 16942));
      aimY = MathUtil.max(0, MathUtil.min(aimY, 32015));
      for (int side = 0; side < 2; side++)
      {
         boolean up = (unitFlags[side][0] & 1) == 0;
         // the second-last player from the own goal line, never past halfway
         int first = 16007;
         int second = 16007;
         int[] prev = chasers[side];
         int best = 1 << 30;
         chasers[side] = null;
         for (int slot = 0; slot < 11; slot++)
         {
            int[] u = actorSlots[side][slot];
            if (u[43] == 2)
            {
               continue;
            }
            // This is the distance from the side's own goal line; "up" sides defend y = 0.
            int y = up ? u[1] : 32015 - u[1];
            if (y < first)
            {
               second = first;
               first = y;
            }
            else if (y < second)
            {
               second = y;
            }
            // This is a Manhattan distance. The last chaser gets an 800 bonus, so the role does
            // not flip between two nearly equal players every frame.
            int d = MathUtil.abs(aimX - u[0]) + MathUtil.abs(aimY - u[1]) - (u == prev ? 800 : 0);
            // Keepers, busy players, players on any command other than 0 or 34, and the human's
            // player never chase.
            if (slot > 0 && u[24] <= 0 && (u[22] == 0 || u[22] == 34) && u != activeUnit2 && d < best)
            {
               best = d;
               chasers[side] = u;
            }
         }
         RaceController.offsideLines[side] = up ? second : 32015 - second;
         // beside the human's own player, a team-mate only helps out close to the ball
         if (ballHolder != null && (actorVars[14] & 1) == side || (unitFlags[side][0] & 2) != 0 && best > 4000)
         {
            chasers[side] = null;
         }
      }
   }

   private static void clearRequests()
   {
      RaceController.fireRequested = false;
      RaceController.longPassRequested = false;
      RaceController.crossRequested = false;
      RaceController.pushRequested = false;
   }

   // heads u for (x, y) at speed; true once u stands there
   private static boolean goTo(int[] u, int x, int y, int speed)
   {
      int dx = x - u[0];
      int dy = y - u[1];
      // Snapping onto the point once it is within one step stops the player overshooting and
      // turning back.
      if (dist(dx, dy) <= speed)
      {
         u[0] = x;
         u[1] = y;
         return true;
      }
      u[16] = MathUtil.angle(dx, dy);
      u[5] = speed;
      return false;
   }

   // counts a tackle (1) or save (4) of a human-side player for the man of the match
   private static void stat(int[] u, int side, int i)
   {
      if ((unitFlags[side][0] & 2) != 0)
      {
         // matchStats has 20 rows, so roster ids [45] must stay below 20.
         matchStats[u[45]][i]++;
      }
   }

   private static boolean shootout()
   {
      return RaceController.gameMode == 3 || RaceController.gameMode == 1 && RaceController.stage == 4;
   }

   private static int sideOf(int[] u)
   {
      // Any row not found in actorSlots[1] counts as side 0.
      return actorSlots[1][u[13]] == u ? 1 : 0;
   }

   private static int find(int[] table, int code)
   {
      // timed has rows of 3 and the other tables rows of 2; only the first column is matched.
      int step = table == timed ? 3 : 2;
      for (int i = 0; i < table.length; i += step)
      {
         if (table[i] == code)
         {
            return i;
         }
      }
      return -1;
   }

   // distance, to 4 units, without overflowing across the pitch
   static int dist(int dx, int dy)
   {
      dx >>= 2;
      dy >>= 2;
      // Coordinates reach about 33000, and the square of that passes the int range. Quartered
      // first, two squares stay near 136 million. For example, dist(3000, 4000) = sqrt(750² +
      // 1000²) << 2 = 1250 << 2 = 5000.
      return MathUtil.sqrt(dx * dx + dy * dy) << 2;
   }

   private static int rnd(int n)
   {
      // The mask keeps the value non-negative, so the result is 0..n-1. n must be positive.
      return (MathUtil.nextRandom() & 0x7FFFFFFF) % n;
   }

   private static int jitter(int v, int err)
   {
      // Java's % keeps the sign of nextRandom, so the offset lies within -err..err. err must not
      // be negative.
      return v + MathUtil.nextRandom() % (err + 1);
   }
}
