// Declared for the build (issue 2); the players', ball's and teams' behaviour comes with its own issues.
final class ActorScript
{
   // players: [side][slot][field], slot 0 is the goalkeeper
   public static int[][][] actorSlots = new int[2][11][55];
   // the ball
   public static int[] actorVars = new int[18];
   public static int[] prevActorVars = new int[18];
   // per-team state and match counters
   public static short[][] unitFlags = new short[2][16];

   public static int[] activeUnit2;
   public static int[] currentTarget;
   public static int[] trackedUnit;
   public static int[] focusUnit;
   public static int[] airTarget;

   // substitution rows: 2n outgoing, 2n+1 incoming
   public static int[][] actionCounts;
   public static int actionIndex;
   public static int currentSlot;
   public static int incomingIndex;
   public static int outgoingIndex;
   public static int incomingSlot;
   public static int outgoingSlot;

   public static int[][] actorCount = new int[20][16];
   public static int[][] actorCount2 = new int[1][12];

   public static int shotType;
   public static int pitState;
   public static int pitCounter;
   public static int stunTimer;
   public static int selectedIndex;
   public static int lastToucherSlot;
   public static int mode;

   public static void initTables()
   {
   }

   public static void updateFrame()
   {
   }

   public static void updateEvents()
   {
   }

   public static void executeCommand(int[] actor, int side, int x, int y, int command)
   {
   }

   public static void runCommand(int side, int n)
   {
   }

   public static void planWaypoint(int[] actor, int kind)
   {
   }

   public static int[] selectCar(int kind, int side)
   {
      return null;
   }

   public static void resetUnit(int[] unit)
   {
   }

   public static int findBestIndex(int side)
   {
      return 0;
   }

   public static void chooseTarget(int[] target, int[] actor, int mode)
   {
   }

   public static void updateUnit(int[] actor, short[] team, int side)
   {
   }

   public static void smoothSteering(int[] actor)
   {
   }

   public static void moveSprite(int[] actor, int side)
   {
   }

   public static void resetMarkers()
   {
   }
}
