// Declared for the build (issue 2); the team placement's behaviour comes with its own issues.
final class Formation
{
   // indexed by the formation id, unitFlags[side][4]
   public static int[][] layouts;

   public static void init()
   {
   }

   public static void applyFormation(int side, int formationId)
   {
   }

   public static void placeAll()
   {
   }

   public static void startKickoff()
   {
   }

   public static void animateKickoff()
   {
   }

   public static void updateTeams()
   {
   }

   public static void updatePositions()
   {
   }

   public static void snapPositions()
   {
   }

   public static void placeGoalie(int side, int[] keeper)
   {
   }

   public static void arrangeRestart()
   {
   }

   public static void arrangeTurn()
   {
   }

   public static void releaseRestart()
   {
   }
}
