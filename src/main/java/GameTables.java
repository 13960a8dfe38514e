/**
 * Pitch markings and net positions in world pixels, the output space of
 * ActionTable.projectToScreen before the camera is subtracted. There the pitch is a trapezoid: touch
 * line y = 21 from x 252 to 861 at the top and y = 313 from 118 to 996 at the bottom, halfway line
 * x = 557, goal posts at (204,124) (189,160) and (909,124) (925,160).
 */
final class GameTables
{
   // the two halves as open 7-point outlines; vertical segments run downward (drawPolyline)
   public static int[] leftHalfOutline = { 557, 21, 557, 313, 118, 313, 189, 160, 204, 124, 252, 21, 557, 21 };
   public static int[] rightHalfOutline = { 557, 21, 557, 313, 996, 313, 925, 160, 909, 124, 861, 21, 557, 21 };
   // penalty areas (40.3 x 16.5 m) and goal areas, three sides each
   public static int[] leftPenaltyArea = { 234, 62, 318, 62, 258, 240, 151, 240 };
   /**
    * Each area is an open 4-point polyline: from the goal line out, across, and back to the goal
    * line.
    */
   public static int[] rightPenaltyArea = { 879, 62, 795, 62, 855, 240, 962, 240 };
   public static int[] leftGoalArea = { 214, 103, 244, 103, 210, 184, 177, 184 };
   public static int[] rightGoalArea = { 899, 103, 869, 103, 903, 184, 936, 184 };
   // (w, h) and centre (x, y) of items 0..9: the centre circle, the corner arcs at (252,21)
   // (861,21) (118,313) (996,313), the two penalty arcs, then the centre and penalty spots
   public static int[] markSizes = { 105, 81, 12, 6, 12, 6, 16, 12, 16, 12, 105, 81, 105, 81, 3, 3, 3, 3, 3, 3 };
   /**
    * The spots share centres with other items: 7 (centre spot) with 0, 8 with arc 5 and 9 with arc
    * 6. Sizes shrink with the trapezoid's perspective, hence w differs from h.
    */
   public static int[] markCentres = { 557, 142, 252, 21, 861, 21, 118, 313, 996, 313, 260, 142, 853, 142,
      557, 142, 260, 142, 853, 142 };
   // (start, extent) of arcs 0..6, in degrees: each corner arc spans the angle between its touch
   // line and its slanted goal line; ActionTable.bindTables writes those of arcs 5 and 6
   public static int[] angles = { 0, 360, 245, 115, 180, 115, 0, 65, 115, 65, 294, 105, 143, 101 };
   // top-left (x, y) of the net sprite frames 0..3: upper and lower half of each goal
   public static int[] netOrigins = { 163, 97, 163, 133, 907, 97, 907, 133 };
}
