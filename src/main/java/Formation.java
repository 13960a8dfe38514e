/**
 * Team placement: the formations, each player's home point [18],[19], and the line-ups for the
 * kick-off and the restarts. Homes are worked out in a normalized half, x across the pitch and a
 * depth measured from the side's own goal line, then turned by the side's direction bit
 * (unitFlags[side][0] & 1; 0 attacks toward y = 32015).
 */
final class Formation
{
   // [formation]: players per line from the goal out (keeper, defence, midfield, attack). Slots run
   // line by line and along each line from x = 0 to x = 16942, so [1], the number of defenders, is
   // also the slot of the defender on the far wing from slot 1.
   public static int[][] layouts = { { 1, 4, 4, 2 }, { 1, 4, 3, 3 }, { 1, 3, 5, 2 } };

   // per line: kick-off depth, how far the line follows the ball (/256), depth limits in play
   private static final int[][] lines = {
      { 256, 13, 256, 1400 },
      { 4500, 115, 1200, 17000 },
      { 9000, 170, 3000, 24000 },
      { 13300, 200, 5500, 29000 }
   };

   // corner spots (x, distance from the goal line): five for the attackers, then ten for the
   // defenders
   private static final int[] cornerSpots = {
      8471, 1500, 7300, 2500, 9700, 2500, 8471, 4000, 6200, 4600,
      7200, 250, 9700, 250, 6800, 1200, 8471, 1000, 10100, 1200,
      7600, 2300, 9400, 2300, 8471, 3300, 6000, 3600, 11000, 3600
   };

   // [side][slot]: line and x of the slot in the side's formation
   private static int[][] slotLine = new int[2][11];
   private static int[][] slotX = new int[2][11];

   public static void init()
   {
      for (int side = 0; side < 2; side++)
      {
         // Must run before setHomes, which reads slotLine and slotX.
         applyFormation(side, ActorScript.unitFlags[side][4]);
      }
   }

   public static void applyFormation(int side, int formationId)
   {
      // Each layout sums to 11, so slots 0..10 are all filled. Example: four defenders give x =
      // 3388, 6776, 10165, 13553; the lone keeper gets 8471, the centre.
      int slot = 0;
      for (int line = 0; line < 4; line++)
      {
         int n = layouts[formationId][line];
         for (int k = 1; k <= n; k++)
         {
            slotLine[side][slot] = line;
            slotX[side][slot++] = 16942 * k / (n + 1);
         }
      }
   }

   /**
    * The kick-off line-up at once: the ball at rest on the centre spot and every player on his
    * home in his own half.
    */
   public static void placeAll()
   {
      for (int i = 0; i < 6; i++)
      {
         ActorScript.actorVars[i] = 0;
      }
      ActorScript.actorVars[0] = 8471;
      // The centre spot is half the pitch width 16942 and half its length 32015.
      ActorScript.actorVars[1] = 16007;
      setHomes(0, true);
      setHomes(1, true);
      snapPositions();
   }

   public static void startKickoff()
   {
      for (int side = 0; side < 2; side++)
      {
         setHomes(side, true);
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player[43] != 2)
            {
               // releaseRestart later frees players whose [22] is 71 or 117.
               ActorScript.executeCommand(player, side, player[18], player[19], 71);
            }
         }
      }
   }

   /**
    * Every frame of a held set piece: idle players who are off their home walk back to it, the
    * others face the ball. Takers and players on the ball are left alone.
    */
   public static void animateKickoff()
   {
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player[22] == 0 && player[43] != 2)
            {
               // This is a Manhattan distance. Within 256 units the player counts as home and only
               // turns to face the ball.
               if (MathUtil.abs(player[0] - player[18]) + MathUtil.abs(player[1] - player[19]) > 256)
               {
                  ActorScript.executeCommand(player, side, player[18], player[19], 71);
               }
               else
               {
                  player[16] = ballAngle(player);
               }
            }
         }
      }
   }

   public static void updateTeams()
   {
      setHomes(0, false);
      setHomes(1, false);
   }

   // Idle players take their home as their target; the AI walks them there.
   public static void updatePositions()
   {
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player[22] == 0 && player != ActorScript.activeUnit2)
            {
               player[14] = player[18];
               player[15] = player[19];
            }
         }
      }
   }

   public static void snapPositions()
   {
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            if (ActorScript.actorSlots[side][slot][43] != 2)
            {
               place(ActorScript.actorSlots[side][slot]);
            }
         }
      }
   }

   // The keeper on the middle of the goal line of the half that holds the ball.
   public static void placeGoalie(int side, int[] keeper)
   {
      keeper[18] = 8471;
      // The goal line is the one of the half that holds the ball: y 0 below 16007, otherwise
      // 32015.
      keeper[19] = ActorScript.actorVars[1] < 16007 ? 0 : 32015;
      place(keeper);
   }

   /**
    * Corner: five attackers of the side taking it go into the box, its other outfield players to
    * their homes, and the defenders to the marking spots. The taker and the keepers are sent by
    * the caller.
    */
   public static void arrangeRestart()
   {
      int goalY = ActorScript.actorVars[1] < 16007 ? 0 : 32015;
      for (int side = 0; side < 2; side++)
      {
         boolean attacking = side == RaceController.activeIndex;
         int k = attacking ? 0 : 5;
         for (int slot = 10; slot > 0; slot--)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player[43] != 2 && player != RaceController.taker)
            {
               if (k < (attacking ? 5 : 15) && (!attacking || slotLine[side][slot] > 1))
               {
                  player[18] = cornerSpots[k << 1];
                  // Depth is measured from the goal line: 1500 becomes y 1500 near y = 0, or 30515
                  // near y = 32015.
                  player[19] = MathUtil.abs(goalY - cornerSpots[(k << 1) + 1]);
                  k++;
               }
               ActorScript.executeCommand(player, side, player[18], player[19], 71);
            }
         }
      }
   }

   // Shoot-out: everyone but the kicker and the keeper in goal lines up in one row across the
   // centre circle, the sides alternating, so that no one stands on a kicker's way to the spot.
   public static void arrangeTurn()
   {
      int[] keeper = ActorScript.actorSlots[RaceController.activeIndex ^ 1][0];
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player != RaceController.taker && player != keeper && player[43] != 2)
            {
               // There are 22 interleaved places from 5871 to 11331, all 400 units short of the
               // halfway line.
               player[18] = 5871 + (slot * 2 + side) * 260;
               player[19] = 15607;
               place(player);
            }
         }
      }
   }

   // The restart is taken: players held on their spots go back to the team play.
   public static void releaseRestart()
   {
      for (int side = 0; side < 2; side++)
      {
         for (int slot = 0; slot < 11; slot++)
         {
            int[] player = ActorScript.actorSlots[side][slot];
            if (player[22] == 71 || player[22] == 117)
            {
               // Command 0 at (0, 0) ends the hold.
               ActorScript.executeCommand(player, side, 0, 0, 0);
            }
         }
      }
   }

   /**
    * Writes the side's homes [18],[19]: the formation spot, which in play follows the ball (and
    * moves up while the side is attacking, bit 4). At a restart the other side keeps 9.15 m (2342
    * units) from the ball.
    */
   private static void setHomes(int side, boolean kickoff)
   {
      int dir = ActorScript.unitFlags[side][0] & 1;
      int ballX = ActorScript.actorVars[0];
      int ballY = ActorScript.actorVars[1];
      // Depth is the ball's distance from this side's own goal line.
      int ballDepth = dir == 0 ? ballY : 32015 - ballY;
      // Only the side not taking the restart keeps its distance; the kick-off and eventMask 2
      // never apply it.
      boolean restart = !kickoff && RaceController.eventMask != 2 && side != RaceController.activeIndex;
      for (int slot = 0; slot < 11; slot++)
      {
         int[] line = lines[slotLine[side][slot]];
         int x = slotX[side][slot];
         int depth = line[0];
         if (!kickoff)
         {
            // x drifts toward the ball by line[1] / 512 of the gap. For the attack line (200) that
            // is 100/256, about 39%.
            x += (ballX - x) * (line[1] >> 1) >> 8;
            // Depth shifts with the ball's distance from halfway. Example: defence (115) with the
            // ball at depth 26007 gives 4500 + 10000 * 115 / 256 = 8992.
            depth += (ballDepth - 16007) * line[1] >> 8;
            if (slot > 0 && (ActorScript.unitFlags[side][0] & 4) != 0)
            {
               // The keeper (slot 0) never pushes up.
               depth += 1500;
            }
            // The clamp comes after the push-up, so bit 4 cannot move a line past its depth
            // limits.
            depth = MathUtil.min(MathUtil.max(depth, line[2]), line[3]);
         }
         int y = dir == 0 ? depth : 32015 - depth;
         if (restart && slot > 0)
         {
            int dx = x - ballX;
            int dy = y - ballY;
            // The coordinates are quartered before dist and the result is scaled back, so the
            // distance is only accurate to about 4 units.
            int dist = ActorScript.dist(dx >> 2, dy >> 2) << 2;
            if (dist < 2342)
            {
               // A player exactly on the ball has no direction, so he is moved back toward his own
               // goal. This also keeps dist from being 0 in the division below.
               if (dx == 0 && dy == 0)
               {
                  dy = dir == 0 ? -16 : 16;
                  dist = 16;
               }
               // The player is pushed out along the ball-to-player line to 2342 units, then kept
               // 512 units inside the touch lines. Near a line, this clamp can leave him closer
               // than 2342.
               x = MathUtil.min(MathUtil.max(ballX + dx * 2342 / dist, 512), 16430);
               y = MathUtil.min(MathUtil.max(ballY + dy * 2342 / dist, 256), 31759);
            }
         }
         ActorScript.actorSlots[side][slot][18] = x;
         ActorScript.actorSlots[side][slot][19] = y;
      }
   }

   // Puts the player on his home at once, standing and facing the ball.
   private static void place(int[] player)
   {
      // The target [14],[15] is set to the home too, so the AI does not walk the player away.
      player[0] = player[14] = player[18];
      player[1] = player[15] = player[19];
      player[2] = player[3] = player[4] = player[5] = 0;
      player[16] = player[17] = ballAngle(player);
   }

   private static int ballAngle(int[] player)
   {
      // The offsets are scaled down by 256 before the angle lookup.
      return MathUtil.angle(ActorScript.actorVars[0] - player[0] >> 8, ActorScript.actorVars[1] - player[1] >> 8);
   }
}
