// Declared for the build (issue 2); the pitch markings' values come with their own issue.
final class GameTables
{
   // polylines of the pitch markings, (x, y) pairs in world pixels
   public static int[] gridCoords = new int[14];
   public static int[] anchors = new int[14];
   public static int[] slotCoordsA = new int[8];
   public static int[] slotCoordsB = new int[8];
   public static int[] slotCoordsC = new int[8];
   public static int[] slotCoordsD = new int[8];
   // (w, h) and centre (x, y) of items 0..9: arcs 0..6, then fills 7..9
   public static int[] sizes = new int[20];
   public static int[] positions = new int[20];
   // (start, extent) of arcs 0..6; ActionTable writes those of arcs 5 and 6
   public static int[] angles = new int[14];
   // top-left (x, y) of the net sprite frames 0..3
   public static int[] rectangles = new int[8];
}
