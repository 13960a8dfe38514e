/*
 * Drives the in-match pitch view. loadStage loads sprites, palettes, animation tables and
 * precomputed pitch corners, one numbered group per call. updateFrame then picks a camera target
 * from RaceController and ActorScript state, eases the camera toward it, projects every unit, the
 * ball, markers, nets and corners, and files them into depth buckets. render paints pitch lines,
 * the depth-ordered drawables, cursors, particles, arrows, the score and clock strip and a banded
 * overlay from what updateFrame left in spritePos, spriteMeta and depthBuckets. projectToScreen
 * writes its result into the shared screenPos array, so every caller copies it out before the next
 * projection, and the overlay steps through phase, phaseTick and phaseTimer as driven by setState
 * and startTransition.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. updateFrame reads arrays that loadStage allocates in stages 0, 2, 3, 4
 * and 6 (sprite slots, ball offsets, animation tables, corner points, particles), and render reads
 * the pitch tables that bindTables binds, so both kinds of setup must come before the first frame.
 */
final class ActionTable {

   // height of the pitch view above the HUD strip
   public static int viewHeight;
   /**
    * Counts render calls. updateFrame compares it against 1 and 22 for the event-1024 camera, and
    * render uses its parity for arrow blinking and its multiples of 12 for the clock refresh.
    */
   private static int frameCount;
   public static boolean redrawFlag;
   /**
    * Top-left of the view in projected screen coordinates; every draw subtracts cameraX and
    * cameraY from projected positions. updateFrame clamps only the x value at 0 before easing, so
    * cameraY may go negative.
    */
   public static int cameraX;
   public static int cameraY;

   private static Image ballImage;

   // pitch line polylines
   private static int[] rightHalfLines = null;
   private static int[] leftPenaltyLines = null;
   private static int[] rightPenaltyLines = null;
   private static int[] leftGoalLines = null;
   private static int[] rightGoalLines = null;
   private static int[] leftHalfLines = null;
   // arc / box sizes, centres and angles
   private static int[] boxSizes = null;
   private static int[] boxPositions = null;
   private static int[] arcAngles = null;

   /**
    * Set to 240 by loadStage, while render also uses the literals 240 and 320 for its clips and
    * fills, so the two must agree.
    */
   public static int screenWidth = 0;
   public static int screenHeight = 0;

   // projected pitch corners
   private static int[][] cornerPoints = null;
   // world positions of the four goal posts
   private static int[][] cornerOffsets = {
      { 7447, 0},
      { 9495, 0},
      { 7447, 32015},
      { 9495, 32015}
   };
   private static Sprite netSprite = null;
   private static int netWidth;
   private static int netHeight;

   // screen positions of the net sprites
   private static int[] netPositions = null;
   /**
    * Horizontal screen leads that updateFrame adds to the projected target: passDistX is a third,
    * stepDistX a tenth and sideStepY a sixth of screenWidth, so 80, 24 and 40 pixels for width
    * 240; all three are set in stage 6.
    */
   private static int passDistX;
   private static int stepDistX;
   private static int sideStepY;
   /**
    * When false, updateFrame multiplies followSpeed by 8 before capping the camera step; it is set
    * only for the event-128 sweep and camera mode 7 and is cleared at the start of every frame.
    */
   private static boolean snapToTarget;
   /**
    * Largest camera move per frame in whole pixels, reset to 7 each frame; it is compared against
    * steps held in 1/256 pixel units, so 7 without snapToTarget becomes a cap of 56 pixels.
    */
   private static int followSpeed;
   /**
    * Chooses how updateFrame picks its target and persists across frames: 0 follows the ball
    * position in actorVars, 1 the ball holder or ball, 2 the unit in cameraTarget, 3 keeps the
    * fixed point already in targetX and targetY, 6 the aiming cursor, 7 the event-128 sweep, 8
    * cameraTarget shifted 0x300 in x.
    */
   private static int cameraMode;
   /**
    * Unit array followed in modes 2 and 8; it is compared by reference to decide whether a
    * retarget is new, and it must be non-null whenever those modes run.
    */
   private static int[] cameraTarget;
   /**
    * Camera aim in pitch coordinates, kept across frames so modes without a case of their own
    * reuse it; with xFromTarget or yFromTarget set, targetY or targetX is read as a screen value
    * instead.
    */
   private static int targetX;
   private static int targetY;
   /**
    * Which end the mode-7 sweep is heading for: -1 before the first arrival, then 1 while aiming
    * at y 32015 and 0 while aiming at y 0.
    */
   private static int lastSide;
   /**
    * When set, updateFrame clamps targetX to 0xA00..0x3D2E (2560..15662) and targetY to 0..32015
    * before projecting, so the view cannot be aimed past those bounds.
    */
   private static boolean clampTarget;
   /**
    * When set, the camera's y is taken from targetX minus half the view height, and with
    * xFromTarget its x from targetY minus half the width, skipping the projection. updateFrame
    * clears both at the start of each frame.
    */
   private static boolean yFromTarget;
   private static boolean xFromTarget;
   /**
    * When set, the next updateFrame jumps straight to the computed position, stores it as the
    * easing base and clears the flag, so no easing happens across a cut.
    */
   private static boolean snapCamera;
   /**
    * Camera position after the previous frame's easing; the next frame steps from here toward the
    * new target.
    */
   private static int lastCameraX;
   private static int lastCameraY;
   // result of projectToScreen
   public static int[] screenPos = new int[2];
   /**
    * Picks the colour of the left half outline in render: 0 draws it in 0xBAE896, any other value
    * in 0xA6D482.
    */
   public static int teamSide;

   private static Sprite pointerSprite;
   /**
    * Screen x,y pairs for the three arrow markers, copied by render from the depth pass (types 4
    * to 6) and read back by the arrow pass later in the same render.
    */
   private static short[] markerPos;
   /**
    * Blink alternation per arrow: each blinking frame flips the entry and picks f of 1 or 5 for
    * that arrow's draw.
    */
   private static boolean[] markerToggle;

   private static Sprite penaltySprite;
   /**
    * Six-character clock text created as " 00:00"; render overwrites positions 0 to 2 and 4 to 5,
    * leaving the colon at 3, and drawHud rebuilds it for the tally text.
    */
   private static ByteString timerText;
   /**
    * Two characters shared by both score draws; each draw fills it just before use.
    */
   private static ByteString scoreText;
   // last drawn score of team A
   private static int lastScoreA;
   // last drawn score of team B
   private static int lastScoreB;
   private static Sprite cardSprite;

   /**
    * Running offset for card icons, reset to 3 on each info draw and advanced by each drawn icon's
    * width plus 2 so the next icon sits further left.
    */
   private static int iconCursor;

   /**
    * Values last drawn on the info line; a change sets needsRepaint so the next render clears the
    * strip and redraws them.
    */
   private static int lastTeamId;
   private static int lastKitId;
   private static int lastStaminaBar;

   /**
    * Baseline for the score and clock labels, one row above viewHeight (271 for a 272-row view).
    */
   private static int textY;
   private static int infoY;
   private static int staminaY;
   /**
    * Requests that the next render clear the HUD strip and mark it dirty; set when a shown score,
    * unit or stamina value changes and every frame in phases 1, 3 and 4.
    */
   public static boolean needsRepaint;
   /**
    * True on a frame whose strip was just cleared; labels, score digits, cards and the stamina bar
    * draw only on such frames, so each repaint paints them once.
    */
   private static boolean hudDirty;

   /**
    * One table per animation type (low two bits of playerAnimMeta field 1): a little-endian 32-bit
    * record count, then that many 8-byte records of frame number and signed dx, dy, dz.
    */
   private static byte[][] ballData = null;

   /**
    * Body sprites indexed [animation type][0], types 0 to 2, loaded in stage 0.
    */
   private static Sprite[][] playerSprites = null;
   /**
    * Leg overlays: [0] is drawn with the body's flip and [1] always unflipped.
    */
   private static Sprite[] legSprites = null;
   public static int playerSpriteW = 0;
   public static int playerSpriteH = 0;

   /**
    * Seven bytes per animation entry, filled in stage 3: field 0 is a direction bitmask, field 1
    * holds the type in its low two bits, field 2 equal to 1 means looping, field 5 is ticks per
    * frame and field 6 the frame count.
    */
   public static byte[][] playerAnimMeta = null;
   /**
    * Frame numbers as [entry][direction 0..7][frame]; directions whose record is absent stay null,
    * and findSpriteFrame searches around them.
    */
   public static short[][][] playerFrames = null;

   /**
    * For each animation type, the leg frame to draw for each body frame; an entry equal to the
    * array's own length means that frame has no legs.
    */
   private static short[][] legFrames = null;

   private static int[] kitColorsA;
   private static int[] kitColorsB;

   /**
    * Three rows of five RGB colours; rows 0 and 1 feed the two body palettes built in stage 0, so
    * they must be filled before that stage runs.
    */
   public static int[][] kitPalette = new int[3][5];

   /**
    * Step of the banded overlay: 0 and 4 draw a one-row band with sliding lines, 1 a growing band,
    * 2 the full band, 3 a shrinking band, and 5 hides it. updateFrame advances it and setState
    * restarts it.
    */
   public static int phase;
   /**
    * Band geometry, read from CarTable.bandRect on the first tick of phase 0; until then it stays
    * 0.
    */
   private static int hudTop;
   private static int hudWidth;
   private static int hudHeight;
   /**
    * Clip rectangle of the band for the current frame; render sets both to 0 around the draw that
    * measures the band.
    */
   public static int hudDrawY;
   public static int hudDrawH;
   /**
    * Frames spent in the current phase; setState sets it to -1 so the increment at the end of
    * updateFrame makes the first tick 0.
    */
   private static int phaseTick;
   /**
    * Counts down in updateFrame whenever the plain advance test fails, which covers phases 2 and 5
    * and the first ticks of the others; setState accepts any new state once it is negative.
    */
   private static int phaseTimer;
   /**
    * Forces the HUD strip and band to redraw; render clears it once the band has drawn and again
    * at its end.
    */
   public static boolean forceRedraw;

   // 4 ints per particle: x, y, colour, size phase
   private static int[] particles;
   /**
    * Counts updateFrame calls; after 45 the particle budget drains by 160 per frame.
    */
   private static int idleTicks;
   /**
    * Number of particles drawn, in 8.8 fixed point; render draws particleBudget >> 8 of them, so
    * the initial 64 << 8 = 16384 drains to zero in 103 frames at 160 per frame.
    */
   private static int particleBudget;
   private static int particleCount;
   private static boolean particlesOn;
   private static boolean particlesEnabled = true;

   public static int pendingLoad;
   /**
    * Public request for a hint band; updateFrame consumes any value of 0 or more through
    * startTransition and resets it to -1.
    */
   public static int hintIndex = -1;
   public static boolean autoStart;

   // screen positions of drawables: 0-21 players, 44 ball shadow, 45 ball,
   // 46-48 markers, 49-52 nets, 53 extra actor, 54-57 pitch corners
   private static int[][] spritePos = null;
   // per visible drawable: type, side, slot, index into spritePos
   private static int[][] spriteMeta = null;

   /**
    * Number of spriteMeta rows filled this frame; depthBuckets stores these indices as bytes, so
    * it must stay below 128, which the 58 slots satisfy.
    */
   private static int spriteCount = 0;

   /**
    * One entry per two view rows plus 20 extra entries for the markers placed past the bottom;
    * each holds a spriteMeta index or -1 when empty.
    */
   private static byte[] depthBuckets;
   private static int depthCount;

   /**
    * Sort key per spritePos slot in projected rows before the camera is subtracted; updateFrame
    * fills only the slots it keeps, and the depth pass subtracts cameraY.
    */
   private static int[] spriteSortY = null;

   /**
    * These assignments copy nothing, so these fields share their arrays with GameTables. The
    * writes below therefore change GameTables.angles as well.
    */
   public static void bindTables() {
      // netPositions holds four x,y pairs; render draws net i at entries 2i and 2i+1 in
      // pitch-projected coordinates.
      netPositions = GameTables.netOrigins;
      rightHalfLines = GameTables.rightHalfOutline;
      leftPenaltyLines = GameTables.leftPenaltyArea;
      rightPenaltyLines = GameTables.rightPenaltyArea;
      leftGoalLines = GameTables.leftGoalArea;
      rightGoalLines = GameTables.rightGoalArea;
      leftHalfLines = GameTables.leftHalfOutline;
      boxSizes = GameTables.markSizes;
      boxPositions = GameTables.markCentres;
      arcAngles = GameTables.angles;

      // Entries 10 to 13 are the start and extent angles of arcs 5 and 6, which render reads as
      // arcAngles[2i] and arcAngles[2i+1].
      arcAngles[12] = 143;
      arcAngles[13] = 101;
      arcAngles[10] = 294;
      arcAngles[11] = 105;
   }

   /**
    * Each call loads one numbered group: stages 0 and 1 act in the first switch, stages 0, 2, 3, 4
    * and 6 in the second, and other numbers only set the screen fields. Exceptions in the first
    * switch are swallowed, while those in the second reach the outer catch.
    */
   public static void loadStage(int stage) {
      try {
         // Fixes a 240x320 screen with a 272-row pitch view, leaving 48 rows for the HUD strip.
         screenWidth = 240;
         screenHeight = 320;

         viewHeight = 272;

         redrawFlag = true;

         try {
            switch (stage) {
               case 0:
                  byte[] pointerData = ResourceLoader.loadBytes("/pointers_newpal.bin");
                  // Bytes 4 and 5 hold a little-endian 16-bit stride; the record count is the
                  // bytes after the 8-byte header divided by it, and stride / 3 is passed as the
                  // RGB entries per record.
                  int pointerStride = (pointerData[4] & 0xFF) | ((pointerData[5] & 0xFF) << 8);
                  int pointerCount = (pointerData.length - 8) / pointerStride;
                  pointerSprite = Sprite.loadWithData("/pointers_new.spr", pointerData, 8, pointerStride / 3, pointerCount, true);
                  markerPos = new short[6];
                  markerToggle = new boolean[3];
                  textY = viewHeight - 1;
                  timerText = new ByteString(6, 1);
                  timerText.append(" 00:00");
                  scoreText = new ByteString(2, 1);
                  cardSprite = Sprite.load("/mcards.spr");
                  // Puts the info line one text line height plus 8 rows above the bottom edge;
                  // staminaY sits 12 rows below it.
                  infoY = screenHeight - CarTable.getLineHeight(0) - 2 - 7 + 1;
                  staminaY = infoY + 12;
                  needsRepaint = true;
                  break;

               case 1:
                  penaltySprite = Sprite.load("/penalties.spr");
                  phase = 5;
                  break;
            }
         } catch (Exception ex) {
         }

         switch (stage) {
            case 0:
               // Only entry 2 of each list is read below, as colour slots 5, 6 and 9.
               kitColorsA = new int[]{0xFFD7A1, 0x895E4F, 0xC49A78, 0xA5B3BA};
               kitColorsB = new int[]{0xEEDD66, 0x775441, 0x222222, 0xC17B28};
               playerSprites = new Sprite[3][1];
               legSprites = new Sprite[2];

               // Ten colour slots matching buildKitTable's ten groups: 0 to 4 a kitPalette row, 5
               // and 6 kitColorsA[2], 7 zero, 8 a fixed colour, 9 kitColorsB[2].
               int[] colors = new int[10];
               colors[7] = 0;
               colors[8] = 0x394C43;
               // kit and colors are one array: every edit to colors changes the input of the next
               // buildKitTable call.
               int[] kit = colors;

               colors[0] = kitPalette[1][0];
               colors[1] = kitPalette[1][1];
               colors[2] = kitPalette[1][2];
               colors[3] = kitPalette[1][3];
               colors[4] = kitPalette[1][4];

               // Two 93-byte palettes back to back, each 31 colours of 3 bytes, matching the 31
               // colours and 2 palettes the sprite loads below request.
               byte[] palettes = new byte[31 * 6];
               colors[0] = kitPalette[0][0];
               colors[1] = kitPalette[0][1];
               colors[2] = kitPalette[0][2];
               colors[3] = kitPalette[0][3];
               colors[4] = kitPalette[0][4];

               colors[5] = kitColorsA[2];
               colors[6] = kitColorsA[2];

               colors[9] = kitColorsB[2];

               // buildKitTable reads kit when called, so palette0 comes from kitPalette row 0
               // before colors is refilled with row 1 for palette1.
               byte[] palette0 = buildKitTable(kit);
               colors[0] = kitPalette[1][0];
               colors[1] = kitPalette[1][1];
               colors[2] = kitPalette[1][2];
               colors[3] = kitPalette[1][3];
               colors[4] = kitPalette[1][4];

               colors[5] = kitColorsA[2];
               colors[6] = kitColorsA[2];

               colors[9] = kitColorsB[2];
               byte[] palette1 = buildKitTable(kit);

               System.arraycopy(palette0, 0, palettes, 0, 31 * 3);
               System.arraycopy(palette1, 0, palettes, 31 * 3, 31 * 3);

               // All five sprites share the same two palettes; the body index 0, 1, 2 matches the
               // animation type taken from playerAnimMeta field 1.
               playerSprites[2][0] = Sprite.loadWithData("/gk.spr", palettes, 0, 31, 2, false);
               playerSprites[1][0] = Sprite.loadWithData("/of.spr", palettes, 0, 31, 2, false);
               playerSprites[0][0] = Sprite.loadWithData("/dg.spr", palettes, 0, 31, 2, false);

               legSprites[0] = Sprite.loadWithData("/legs_medium.spr", palettes, 0, 31, 2, false);
               legSprites[1] = Sprite.loadWithData("/legskin_medium.spr", palettes, 0, 31, 2, false);

               legFrames = new short[3][];
               legFrames[2] = ResourceLoader.loadShorts("/gkl");
               legFrames[1] = ResourceLoader.loadShorts("/ofl");
               legFrames[0] = ResourceLoader.loadShorts("/dgl");

               // Frame 0 of the type-2 body gives the size used for every unit and the extra actor
               // when updateFrame culls them.
               playerSpriteW = playerSprites[2][0].getFrameWidth(0);
               playerSpriteH = playerSprites[2][0].getFrameHeight(0);

               System.gc();

               // 58 slots: 0 to 21 units and 44 to 57 ball, markers, nets, extra actor and
               // corners; the cull in updateFrame never selects slots 22 to 43.
               spritePos = new int[58][2];
               spriteMeta = new int[58][4];
               // (320 + 40) >> 1 = 180 buckets: screenHeight rounded up to even plus 40 rows for
               // the markers forced to rows 357 to 359, halved because each bucket spans two rows.
               depthCount = ((screenHeight + 1) & ~1) + 40 >> 1;
               depthBuckets = new byte[depthCount];
               spriteSortY = new int[58];
               break;

            case 2:
               // The net frame size becomes the cull margin for the four net slots.
               netSprite = Sprite.load("/net_multibox_new_lowheap.spr");

               netWidth = netSprite.getFrameWidth(0);
               netHeight = netSprite.getFrameHeight(0);

               System.gc();

               ballImage = ResourceLoader.loadImage("/sfball.png");

               ballData = new byte[3][];

               ballData[2] = ResourceLoader.loadBytes("/ball_data_goalkeeper.bin");
               ballData[0] = ResourceLoader.loadBytes("/ball_data_common.bin");
               ballData[1] = ResourceLoader.loadBytes("/ball_data_outfield.bin");
               break;
            case 3:
               // Header: bytes 0 to 2 are skipped and byte 3 is the format; from format 2 on, byte
               // 4 holds flags where bit 0 means one-byte frame numbers, bit 1 clear means no
               // extra block per direction, and bit 2 means one frame count per entry.
               String str = "/players.anim";

               int fileSize = ResourceLoader.getResourceSize(str);
               byte[] animData = ResourceLoader.readBytes(str, fileSize);

               int pos = 0;
               boolean singleByteFrames = false;
               int entries = 0;
               boolean hasExtraData = true;

               int flags = 0;
               pos++;
               pos++;
               int sharedFrameCount = 0;

               pos++;
               pos++;
               int format = (animData[3] & 0xFF);

               if (format >= 2) {
                  pos++;
                  flags = animData[4] & 0xFF;
                  if ((flags & 0x1) != 0) singleByteFrames = true;
                  if ((flags & 0x2) == 0) hasExtraData = false;
                  if ((flags & 0x4) != 0) sharedFrameCount = 1;
               }

               // Entry count, 16-bit little-endian, read low byte first.
               int lowByte = animData[pos++] & 0xFF;
               entries = animData[pos++] & 0xFF;
               entries <<= 8;
               entries |= lowByte;

               playerAnimMeta = new byte[entries][7];
               playerFrames = new short[entries][8][];

               // After the count, 2 bytes are skipped, then 2 bytes per entry, then 2 more before
               // the entry records begin.
               int extraBytes = 0;
               pos++;
               int frameTotal = 0;
               pos++;
               for (int skip = 0; skip < entries; skip++) {
                  pos++;
                  pos++;
               }
               pos++;
               pos++;
               for (int entry = 0; entry < entries; entry++) {
                  // Six bytes per entry fill fields 0 to 5; field 6 is kept for the frame count
                  // read below.
                  for (int field = 0; field < 7; field++) {
                     if (field == 6) continue;
                     playerAnimMeta[entry][field] = animData[pos++];
                  }
                  // With a shared count, one 16-bit little-endian frame count precedes the
                  // direction records and applies to all of them.
                  if (sharedFrameCount != 0) {
                     frameTotal = (animData[pos++] & 0xFF);
                     frameTotal |= ((animData[pos++] & 0xFF) << 8);
                     playerAnimMeta[entry][6] = (byte) frameTotal;
                  }
                  // one frame list per direction bit set in field 0
                  for (int dirIndex = 0; dirIndex < 8; dirIndex++) {
                     // Counts the set bits of field 0 by clearing the lowest one each pass; e.g.
                     // 0x81 gives 2, so two direction records follow and the loop stops at
                     // dirIndex 2.
                     int mask = playerAnimMeta[entry][0] & 0xFF;
                     int dirCount = 0;
                     for (; mask != 0; mask &= mask - 1) {
                        dirCount++;
                     }
                     if (dirIndex >= dirCount) {
                        break;
                     }
                     // The direction byte indexes the 8-slot frame array, so it must lie in 0..7.
                     int direction = animData[pos++] & 0xFF;
                     // Without a shared count each direction has its own, but only the first
                     // direction's count is stored in field 6, which advanceAnimation uses for
                     // every direction.
                     if (sharedFrameCount == 0) {
                        frameTotal = animData[pos++] & 0xFF;
                        frameTotal |= ((animData[pos++] & 0xFF) << 8);
                        if (dirIndex == 0) {
                           playerAnimMeta[entry][6] = (byte) frameTotal;
                        }
                     }
                     if (hasExtraData) {
                        extraBytes = (animData[pos++] & 0xFF);
                        extraBytes |= ((animData[pos++] & 0xFF) << 8);
                     }
                     // Each direction owns its own frame array; a later record for the same
                     // direction replaces the earlier one.
                     playerFrames[entry][direction] = new short[frameTotal];
                     for (int frame = 0; frame < frameTotal; frame++) {
                        int low = (animData[pos++] & 0xFF);
                        int high;
                        // Frame numbers are 16-bit little-endian, or single bytes with a high byte
                        // of 0 when flag bit 0 is set.
                        if (!singleByteFrames) {
                           high = (animData[pos++] & 0xFF);
                        } else {
                           high = 0;
                        }
                        playerFrames[entry][direction][frame] = (short) ((high << 8) | low);
                     }
                     // The extra block's length was read before the frames; its bytes are skipped
                     // unread.
                     if (hasExtraData) {
                        for (int skip = 0; skip < extraBytes; skip++) {
                           pos++;
                        }
                     }
                  }
               }

               // Rewrites a positive field 3 as field 4 minus field 3, e.g. 2 and 10 become 8;
               // zero or negative values stay.
               for (int entry = 0; entry < entries; entry++) {
                  if (playerAnimMeta[entry][3] > 0) {
                     playerAnimMeta[entry][3] = (byte) (playerAnimMeta[entry][4] - playerAnimMeta[entry][3]);
                  }
               }
               break;
            case 4:
               // Projects four pitch corners once at z 0; projectToScreen ignores the camera, so
               // these stay valid and updateFrame copies them into slots 54 to 57 each frame.
               cornerPoints = new int[4][2];
               projectToScreen(0, 0, 0);
               cornerPoints[0][0] = screenPos[0];
               cornerPoints[0][1] = screenPos[1];

               projectToScreen(0, 32015, 0);
               cornerPoints[1][0] = screenPos[0];
               cornerPoints[1][1] = screenPos[1];

               projectToScreen(16942, 0, 0);
               cornerPoints[2][0] = screenPos[0];
               cornerPoints[2][1] = screenPos[1];

               projectToScreen(16942, 32015, 0);
               cornerPoints[3][0] = screenPos[0];
               cornerPoints[3][1] = screenPos[1];
               break;

            case 6:
               passDistX = screenWidth / 3;
               stepDistX = screenWidth / 10;
               sideStepY = screenWidth / 6;

               particleCount = 64;

               particles = new int[256];

               int idx = 0;
               for (int i = 0; i < particleCount; i++, idx += 4) {
                  // Random x in 0..239 and y in 0..318: an 8-bit random times the size, shifted
                  // right by 8.
                  particles[idx] = ((MathUtil.nextRandom() & 0xff) * 240) >> 8;
                  particles[idx + 1] = ((MathUtil.nextRandom() & 0xff) * 320) >> 8;

                  // Two random bits per channel, scaled by 64 and raised by 64, then packed as
                  // 0xRRGGBB below.
                  int rgb_r = (MathUtil.nextRandom() & 0x3) << 6;
                  rgb_r += 64;

                  int rgb_g = (MathUtil.nextRandom() & 0x3) << 6;
                  rgb_g += 64;

                  int rgb_b = (MathUtil.nextRandom() & 0x3) << 6;
                  rgb_b += 64;

                  particles[idx + 2] = (rgb_r << 16) | (rgb_g << 8) | rgb_b;
                  particles[idx + 3] = 0;
               }

               // Every particle starts visible; the budget shrinks later once idleTicks passes 45.
               particleBudget = particleCount << 8;
               if (RaceController.gameMode == 1) {
                  particlesOn = true;
               } else {
                  particlesOn = false;
               }
               redrawFlag = true;
               break;
         }

         System.gc();

      } catch (Exception ex) {
         // Any exception from the second switch or the final collection sets GameScreen.changed to
         // 1.
         GameScreen.changed = 1;
      }
   }

   /**
    * Drops the per-match sprites, text buffers and drawable arrays; kit colours, animation tables,
    * leg frames, particles, corner points and markerToggle stay. updateFrame and render need
    * loadStage again before they can run.
    */
   public static void releaseResources() {
      try {
         playerSprites = null;
         legSprites = null;
         spritePos = null;
         spriteMeta = null;
         depthBuckets = null;
         spriteSortY = null;
         pointerSprite = null;
         markerPos = null;
         timerText = null;
         scoreText = null;
         cardSprite = null;
         penaltySprite = null;
         ballImage = null;
         ballData = null;
         netSprite = null;

         System.gc();
      } catch (Exception ex) {
         GameScreen.changed = 1;
      }
   }

   /**
    * Moves the view and prepares the frame render paints: picks and eases the camera, projects and
    * culls all drawables into spriteMeta, files them into depthBuckets, moves particles and
    * advances the overlay phase. It also writes ActorScript.actorVars[0..2] when a unit's
    * animation carries the ball.
    */
   public static void updateFrame() {
      // training: a hint RaceController starts (0..14) or marks done (15 + key) shows in the band
      if (hintIndex >= 0) {
         startTransition(251, hintIndex);
         hintIndex = -1;
      }
      ActorScript.actorVars[13] = 0;
      // Per-frame overrides are reset here and set again by the cases that need them, while
      // cameraMode, the targets and clampTarget carry over from the last frame.
      yFromTarget = false;
      xFromTarget = false;
      followSpeed = 7;
      snapToTarget = false;

      // First choose a camera mode from the event in eventMask; cases that test the current mode
      // switch only when it differs, so a held mode is not set up again each frame.
      switch (RaceController.eventMask) {
         case 1:
            switch (RaceController.eventSubtype) {
               case 1:
                  if (cameraMode != 2) {
                     cameraMode = 2;
                     cameraTarget = ActorScript.actorSlots[0][0];
                     clampTarget = false;
                  }
                  break;
               case 2:
                  // Stage 0 aims at a fixed point, kept by mode 3; other stages follow the ball.
                  if (RaceController.stage == 0) {
                     cameraMode = 3;
                     targetX = 8471;
                     targetY = 8003;
                  } else {
                     cameraMode = 0;
                  }
                  break;
               case 4:
               case 8:
                  cameraMode = 0;
                  break;
               case 512:
                  if (cameraMode != 8) {
                     cameraMode = 8;
                     cameraTarget = ActorScript.actorSlots[RaceController.selectedSide][RaceController.selectedSlot];
                     clampTarget = false;
                  }
                  break;
               case 16777216:
               case 33554432:
                  // Retargets when the followed unit changed too, and snaps rather than easing to
                  // it.
                  if ((cameraMode != 2) || (cameraTarget != ActorScript.actionCounts[ActorScript.currentSlot])) {
                     cameraMode = 2;
                     cameraTarget = ActorScript.actionCounts[ActorScript.currentSlot];
                     snapCamera = true;
                     clampTarget = false;
                  }
                  break;
               case 67108864:
                  if (cameraMode != 0) {
                     cameraMode = 0;
                     snapCamera = true;
                  }
                  break;
            }
            break;
         case 2:
            // Outside game modes 5 and 2: follow the cross target when actorVars[10] has 0x2000
            // without 0x10000, or the long receiver when it has 0x20 without 0x400, once
            // actorVars[3] reaches 128; below 128 the mode stays. Otherwise follow the holder with
            // clamping.
            if (RaceController.gameMode != 5 && RaceController.gameMode != 2) {
               if ((ActorScript.actorVars[10] & 0x2000) != 0 && (ActorScript.actorVars[10] & 0x10000) == 0) {
                  if (ActorScript.actorVars[3] >= 128) {
                     cameraMode = 2;
                     cameraTarget = ActorScript.crossTarget;
                  }
               } else if (RaceController.longReceiver != null && (ActorScript.actorVars[10] & 0x20) != 0
                       && (ActorScript.actorVars[10] & 0x400) == 0) {
                  if (ActorScript.actorVars[3] >= 128) {
                     cameraMode = 2;
                     cameraTarget = RaceController.longReceiver;
                  }
               } else {
                  cameraMode = 1;
                  clampTarget = true;
               }
            } else {
               cameraMode = 0;
               clampTarget = true;
            }
            break;
         case 16:
         case 2048:
         case 4096:
            // Applies only to sides whose unitFlags bit 1 is set, as in the cases below; otherwise
            // the previous mode carries over.
            if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 2) == 2) {
               cameraMode = 2;
               cameraTarget = RaceController.taker;
            }
            break;
         case 32:
         case 8192:
            if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 2) == 2) {
               // At the start the camera follows the cursor when one exists; later it follows the
               // pass receiver.
               if (RaceController.isAtStart()) {
                  if (RaceController.cursorPos != null) {
                     cameraMode = 6;
                  }
               } else {
                  cameraMode = 2;
                  cameraTarget = RaceController.passReceiver;
               }
            }
            break;
         case 64:
            if (RaceController.eventSubtype == 524288) {
               if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 2) == 2) {
                  cameraMode = 2;
                  cameraTarget = RaceController.taker;
               }
            } else if (RaceController.eventSubtype == 262144) {
               if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 2) == 2) {
                  cameraMode = 2;
                  cameraTarget = RaceController.passReceiver;
               }
            }
            break;
         case 128:
            // Starts the sweep only once: targetX -64 and targetY screenWidth are read as screen
            // positions because both FromTarget flags are set for this frame.
            if (cameraMode != 7) {
               lastSide = -1;
               targetX = -64;
               targetY = screenWidth;
               yFromTarget = true;
               xFromTarget = true;
               clampTarget = false;
               followSpeed = 12;
               snapToTarget = true;
               cameraMode = 7;
            }
            break;
         case 1024:
            // frameCount 1 snaps to a fixed point; after frame 22 the camera follows the cursor,
            // the penalty taker or the ball depending on the subtype bits and the taker's field
            // 22.
            if (frameCount == 1) {
               cameraMode = 3;
               snapCamera = true;
               targetX = 8471;
               targetY = 16007;
            } else if (frameCount > 22) {
               if ((RaceController.eventSubtype & 0x6000) != 0) {
                  if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 2) {
                     if (RaceController.taker[22] == 12) {
                        if (RaceController.cursorPos != null) {
                           cameraMode = 6;
                        }
                     } else {
                        if (RaceController.cycle == 0) {
                           if (RaceController.cursorPos != null) {
                              cameraMode = 2;
                              cameraTarget = RaceController.penaltyTaker;
                           }
                        }
                     }
                  }
               } else {
                  cameraMode = 0;
               }
            }
            break;

         default:
            cameraMode = 0;
            break;
      }

      // Then turn the mode into a target in pitch coordinates.
      switch (cameraMode) {
         case 0:
            // The ball is used only while its y lies strictly between -0x300 and 0x800F; outside
            // that range the previous target is kept.
            if ((ActorScript.actorVars[1] > -0x300) && ActorScript.actorVars[1] < (0x800F)) {
               targetX = ActorScript.actorVars[0];
               targetY = ActorScript.actorVars[1];
            }
            break;
         case 1:
            // With actorVars[10] flag 0x80, the ball holder is followed (the same array when it
            // equals activeUnit2); without a holder, the ball.
            if ((ActorScript.actorVars[10] & 0x80) != 0) {
               if ((ActorScript.ballHolder != null) && (ActorScript.activeUnit2 != null) && (ActorScript.ballHolder == ActorScript.activeUnit2)) {
                  targetX = ActorScript.activeUnit2[0];
                  targetY = ActorScript.activeUnit2[1];
               } else {
                  if (ActorScript.ballHolder != null) {
                     targetX = ActorScript.ballHolder[0];
                     targetY = ActorScript.ballHolder[1];
                  } else {
                     if ((ActorScript.actorVars[1] > -0x300) && ActorScript.actorVars[1] < (0x800F)) {
                        targetX = ActorScript.actorVars[0];
                        targetY = ActorScript.actorVars[1];
                     }
                  }
               }
            } else {
               if ((ActorScript.actorVars[1] > -0x300) && ActorScript.actorVars[1] < (0x800F)) {
                  targetX = ActorScript.actorVars[0];
                  targetY = ActorScript.actorVars[1];
               }
            }
            break;
         case 2:
            // Both FromTarget flags are cleared again so this mode is always projected.
            targetX = cameraTarget[0];
            targetY = cameraTarget[1];
            yFromTarget = false;
            xFromTarget = false;
            break;
         case 7:
            // Mode 7 sends the camera between two ends: the camera's y comes from targetX, x from
            // projecting targetY, and the first aim is y 32015. When the view settles within 5
            // pixels, cameraX below 280 picks y 32015 and above 280 picks y 0, and speed drops to
            // 3.
            targetX = (screenHeight >> 1) + -64;
            yFromTarget = true;

            snapToTarget = true;

            if (lastSide >= 0) {
               followSpeed = 4;
            } else {
               targetY = 32015;
            }

            int realX, realY;

            projectToScreen(targetX, targetY, 0);

            if (!yFromTarget) {
               realY = (screenPos[1] - (screenHeight >> 1));
            } else {
               realY = targetX - (screenHeight >> 1);
            }

            if (!xFromTarget) {
               realX = screenPos[0] - (screenWidth >> 1);
            } else {
               realX = targetY - (screenWidth >> 1);
            }

            // Arrival means within 5 pixels on both axes of the computed view position.
            boolean camA = (cameraX >= realX - 5 && cameraX <= realX + 5);
            camA = (camA && (cameraY >= realY - 5 && cameraY <= realY + 5));
            if (camA) {
               // Exactly 280 matches neither test, so the current end is kept.
               if (cameraX < 280 && lastSide != 1) {
                  lastSide = 1;
                  targetY = 32015;
               }

               if (cameraX > 280 && lastSide != 0) {
                  lastSide = 0;
                  targetY = 0;
               }

               targetX = -64;
               yFromTarget = true;

               followSpeed = 3;
            }
            break;
         case 8:
            // Aims 0x300 below the followed unit in the first coordinate.
            targetX = cameraTarget[0] - 0x300;
            targetY = cameraTarget[1];
            yFromTarget = false;
            xFromTarget = false;
            break;
         case 6:
            targetX = RaceController.cursorPos[0];
            targetY = RaceController.cursorPos[1];
            break;
      }

      // 0xA00 is 2560 and 0x3D2E is 15662.
      if (clampTarget) {
         if (targetX < (0xA00)) {
            targetX = (0xA00);
         }
         if (targetX > (0x3D2E)) {
            targetX = (0x3D2E);
         }
         if (targetY < 0) {
            targetY = 0;
         }
         if (targetY > 32015) {
            targetY = 32015;
         }

      }

      // Projects the final target; the lead code below shifts this projected x before it becomes
      // the camera position.
      projectToScreen(targetX, targetY, 0);

      // lead the camera in the direction the tracked unit is facing
      if (cameraMode == 1 && (ActorScript.actorVars[10] & 0x80) != 0 && ActorScript.ballHolder != null && ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0x2)) {
         boolean inward = false;
         boolean outward = false;
         int[] tracked = ActorScript.ballHolder;

         // Heading values strictly between 0x40 and 0xC0 count as inward, exactly 0x40 or 0xC0 as
         // neither, and all others as outward; e.g. 0x80 is inward and 0x10 outward.
         int heading = tracked[17];
         if (heading <= 0xC0 && heading >= 0x40) {
            if (heading < 0xC0 && heading > 0x40) {
               inward = true;
            }
         } else {
            outward = true;
         }

         // Bit 0 of the side's unitFlags picks which way the screen lead goes. Unit state 85 gets
         // no small step.
         if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x1) == 0x1) {
            // E.g. bit 0 set and an inward heading moves the projected x 80 pixels left, so the
            // view leads that way.
            if (inward) {
               screenPos[0] -= passDistX;
            } else if (outward && ActorScript.ballHolder[22] != 85) {
               screenPos[0] -= stepDistX;
            }
         } else {
            if (inward && ActorScript.ballHolder[22] != 85) {
               screenPos[0] += stepDistX;
            } else if (outward) {
               screenPos[0] += passDistX;
            }
         }
      } else if ((ActorScript.actorVars[10] & 0x80) != 0 && (ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0 && ActorScript.ballHolder != null) {
         int[] tracked = ActorScript.ballHolder;

         int heading = tracked[17];
         if (heading <= 0xC0 && heading >= 0x40) {
            if (heading < 0xC0 && heading > 0x40) {
               screenPos[0] -= sideStepY;
            }
         } else {
            screenPos[0] += sideStepY;
         }
      }

      // Centres the view on the target: x from the projection or from targetY, y from the
      // projection or from targetX, minus half the width or half the pitch view height (136).
      if (!xFromTarget) {
         cameraX = screenPos[0] - (screenWidth >> 1);
      } else {
         cameraX = targetY - (screenWidth >> 1);
      }

      if (!yFromTarget) {
         cameraY = screenPos[1] - (viewHeight >> 1);
      } else {
         cameraY = targetX - (viewHeight >> 1);
      }

      if (cameraX < 0) {
         cameraX = 0;
      }

      // Easing in 1/256 pixel units: the gap to the new position is divided by 4 or 6, capped to
      // plus or minus followSpeed pixels and added to the last position. E.g. a 120-pixel gap
      // gives 30720 / 6 = 5120, or 20 pixels, under the cap of 56.
      int slx, suy, snx, svy;
      slx = (cameraX - lastCameraX) << 8;
      suy = (cameraY - lastCameraY) << 8;

      if (!snapCamera) {
         // actorVars[10] with 0x20 but not 0x400, or with 0x40, or with 0x2000 selects the quicker
         // divisor 4.
         if (((ActorScript.actorVars[10] & 0x20) != 0 && (ActorScript.actorVars[10] & 0x400) == 0)
                 || ((ActorScript.actorVars[10] & 0x40) != 0) | ((ActorScript.actorVars[10] & 0x2000) != 0)) {
            snx = slx / 4;
            svy = suy / 4;
         } else {
            snx = slx / 6;
            svy = suy / 6;
         }

         if (!snapToTarget) {
            followSpeed <<= 3;
         }

         if (snx > followSpeed << 8) {
            snx = followSpeed << 8;
         }

         if (svy > followSpeed << 8) {
            svy = followSpeed << 8;
         }

         if (snx < -followSpeed << 8) {
            snx = -followSpeed << 8;
         }

         if (svy < -followSpeed << 8) {
            svy = -followSpeed << 8;
         }

         // The shift rounds toward negative infinity, so a small negative step still moves one
         // pixel while a positive step under 256 moves none.
         cameraX = lastCameraX + (snx >> 8);
         cameraY = lastCameraY + (svy >> 8);

         lastCameraX = cameraX;
         lastCameraY = cameraY;
      } else {
         // Snap: the computed position stands, and it becomes the base for the next frame's
         // easing.
         snapCamera = false;
         lastCameraX = cameraX;
         lastCameraY = cameraY;
      }

      // Marker slots start far off each frame; the unit loop overwrites them for matching units,
      // with later units winning.
      spritePos[46][0] = -999;
      spritePos[46][1] = -999;
      spritePos[47][0] = -999;
      spritePos[47][1] = -999;
      spritePos[48][0] = -999;
      spritePos[48][1] = -999;

      for (int side = 0; side < 2; side++) {
         for (int slot = 0; slot < 11; slot++) {
            int[] player = ActorScript.actorSlots[side][slot];
            // In gameMode 2, side 1 contributes only slot 0.
            if (RaceController.gameMode == 2 && side == 1 && slot > 0) {
               continue;
            }

            // Units with field 43 equal to 2 are skipped unless field 22 is 75.
            if (player[43] == 2 && player[22] != 75) {
               continue;
            }

            // Flag 0x2000 marks a unit whose animation carries the ball: its animation advances
            // here, even off view, the cull loop skips it, and the ball moves to the offset listed
            // for the current frame.
            if ((player[10] & 0x2000) != 0) {
               advanceAnimation(player);

               int index = playerAnimMeta[player[51]][1] & 0x3;
               int frame = findSpriteFrame(player);
               // Record count, a little-endian 32-bit value in the first four bytes of the table
               // for this animation type.
               int count = ((ballData[index][0] & 0xFF) | ((ballData[index][1] & 0xFF) << 8) | ((ballData[index][2] & 0xFF) << 16) | ((ballData[index][3] & 0xFF) << 24));

               // move the ball to the offset stored for the current frame
               for (int k = 0; k < count; ++k) {
                  // Records are 8 bytes from offset 4, e.g. k 2 starts at 20: frame number, then
                  // signed 16-bit dx, dy and dz. Every matching record is applied, the last one
                  // winning.
                  int moff = 4 + (k << 3);
                  int tmpn = (ballData[index][moff + 1] & 0xFF) << 8;
                  tmpn = (tmpn | (ballData[index][moff] & 0xFF));
                  if (tmpn == frame) {
                     short dx = (short) ((ballData[index][moff + 3] & 0xFF) << 8);
                     dx |= (short) (ballData[index][moff + 2] & 0xFF);

                     short dy = (short) ((ballData[index][moff + 5] & 0xFF) << 8);
                     dy |= (short) (ballData[index][moff + 4] & 0xFF);

                     short dz = (short) ((ballData[index][moff + 7] & 0xFF) << 8);
                     dz |= (short) (ballData[index][moff + 6] & 0xFF);
                     ActorScript.actorVars[0] = player[0] + dx;
                     ActorScript.actorVars[1] = player[1] + dy;
                     ActorScript.actorVars[2] = player[2] + dz;
                  }
               }
            }

            projectToScreen(player[0], player[1], player[2]);

            spritePos[(side * 11) + slot][0] = screenPos[0];
            spritePos[(side * 11) + slot][1] = screenPos[1];

            // The sort key adds the height term a second time: a unit at z 100 gets (100 * -2384)
            // >> 16 = -4, so it sorts 4 rows further up.
            spriteSortY[(side * 11) + slot] = spritePos[(side * 11) + slot][1] + ((player[2] * -2384) >> 16);

            // Markers apply only to sides with unitFlags bit 1: slot 46 is the controlled unit,
            // slot 0 in events 256 or 16384, or the taker in events with bit 0x2000; 47 the pass
            // or short receiver; 48 the long pass or long receiver or duel opponent.
            if ((ActorScript.unitFlags[side][0] & 0x2) == 0x2) {
               if ((player == ActorScript.activeUnit2)
                       || (((RaceController.eventMask == 256
                       || RaceController.eventMask == 16384)
                       && slot == 0))
                       || ((player == RaceController.taker) && ((RaceController.eventMask & 0x2000) != 0))) {
                  projectToScreen(player[0], player[1], player[2]);
                  spritePos[46][0] = screenPos[0];
                  spritePos[46][1] = screenPos[1];
                  spriteSortY[46] = spritePos[46][1];
               } else {
                  if ((player == RaceController.passReceiver) || (player == RaceController.shortReceiver)) {
                     projectToScreen(player[0], player[1], player[2]);
                     spritePos[47][0] = screenPos[0];
                     spritePos[47][1] = screenPos[1];
                     spriteSortY[47] = spritePos[47][1];
                  } else {
                     if ((player == RaceController.longPassReceiver) || (player == RaceController.longReceiver)
                             || (player == RaceController.duelOpponent)) {
                        projectToScreen(player[0], player[1], player[2]);
                        spritePos[48][0] = screenPos[0];
                        spritePos[48][1] = screenPos[1];
                        spriteSortY[48] = spritePos[48][1];
                     }
                  }
               }
            }
         }
      }

      // The shadow is projected at ground level and the ball at its height; the ball takes the
      // shadow's sort key.
      projectToScreen(ActorScript.actorVars[0], ActorScript.actorVars[1], 0);
      spritePos[44][0] = screenPos[0];
      spritePos[44][1] = screenPos[1];
      spriteSortY[44] = spritePos[44][1];

      projectToScreen(ActorScript.actorVars[0], ActorScript.actorVars[1], ActorScript.actorVars[2]);
      spritePos[45][0] = (screenPos[0]);
      spritePos[45][1] = (screenPos[1]);

      spriteSortY[45] = spriteSortY[44];
      if (RaceController.eventMask == 4 && (ActorScript.actorVars[10] & 0x100) == 0) {
         spriteSortY[45] -= 10;
      }

      // The nets are sorted by their projected post positions, but render draws them at the fixed
      // netPositions entries.
      for (int i = 0; i < 4; i++) {
         projectToScreen(cornerOffsets[i][0], cornerOffsets[i][1], 0);
         spritePos[49 + i][0] = (screenPos[0]);
         spritePos[49 + i][1] = (screenPos[1]);
         spriteSortY[49 + i] = spritePos[49 + i][1];

         // Posts 0 and 2 sort 10 rows lower while actorVars[10] flag 0x100 is clear and 10 rows
         // higher while it is set.
         if (i == 0 || i == 2) {
            if ((ActorScript.actorVars[10] & 0x100) == 0) {
               spriteSortY[49 + i] += 10;
            } else if ((ActorScript.actorVars[10] & 0x100) != 0) {
               spriteSortY[49 + i] -= 10;
            }

         }
      }

      // The extra actor is shown only while its field 22 is non-zero; its sort key gets the same
      // second height term as units.
      if (ActorScript.actionCounts[ActorScript.actionIndex] != null && ActorScript.actionCounts[ActorScript.actionIndex][22] != 0) {
         projectToScreen(ActorScript.actionCounts[ActorScript.actionIndex][0], ActorScript.actionCounts[ActorScript.actionIndex][1], ActorScript.actionCounts[ActorScript.actionIndex][2]);
         spritePos[53][0] = screenPos[0];
         spritePos[53][1] = screenPos[1];

         spriteSortY[53] = spritePos[53][1] + ((ActorScript.actionCounts[ActorScript.actionIndex][2] * -2384 >> 16));
      } else {
         // No extra actor: one sprite width left of the view, so the cull below drops slot 53.
         spritePos[53][0] = cameraX - playerSpriteW;
      }

      // Corners reuse the positions projected once in stage 4.
      for (int i = 0; i < 4; i++) {
         spritePos[54 + i][0] = (cornerPoints[i][0]);
         spritePos[54 + i][1] = (cornerPoints[i][1]);
         spriteSortY[54 + i] = spritePos[54 + i][1];
      }

      // Converts every slot, including the unused ones, from projected to view coordinates.
      for (int i = 0; i < 58; i++) {
         spritePos[i][0] -= cameraX;
         spritePos[i][1] -= cameraY;
      }

      spriteCount = 0;

      // Culls with a margin of one sprite size for units and the extra actor and one net size for
      // nets; corners must lie strictly inside the view; shadow, ball and markers are kept
      // regardless of position.
      for (int i = 0; i < 58; i++) {
         if (((i < 22) || (i == 53)) && spritePos[i][0] > -playerSpriteW
                 && spritePos[i][0] < screenWidth + playerSpriteW
                 && spritePos[i][1] > -playerSpriteH && spritePos[i][1] < viewHeight + playerSpriteH
                 || (i >= 49 && i < 53) && spritePos[i][0] > -netWidth
                 && spritePos[i][0] < screenWidth + netWidth
                 && spritePos[i][1] > -netHeight && spritePos[i][1] < viewHeight + netHeight
                 || (i >= 54 && i < 58) && spritePos[i][0] > 0 && spritePos[i][0] < screenWidth && spritePos[i][1] > 0
                 && spritePos[i][1] < viewHeight
                 || (i >= 44 && i < 46)
                 || (i >= 46 && i < 49)) {

            int index = spriteCount;

            // Type codes: 0 unit, 2 shadow, 3 ball, 4 to 6 markers, 7 to 10 nets, 12 extra actor,
            // 13 to 16 corners. For units, side and slot come from i / 11 and the remainder, e.g.
            // i 14 gives side 1, slot 3.
            if (i < 22) {
               spriteMeta[index][0] = 0;
               spriteMeta[index][1] = i / 11;
               spriteMeta[index][2] = (i - (((i / 11) * 11))) % 11;

               // Units without flag 0x2000 animate only while in view.
               if ((ActorScript.actorSlots[spriteMeta[index][1]][spriteMeta[index][2]][10] & 0x2000) == 0) {
                  advanceAnimation(ActorScript.actorSlots[spriteMeta[index][1]][spriteMeta[index][2]]);
               }
            } else if (i == 44) {
               spriteMeta[index][0] = 2;
            } else if (i == 45) {
               spriteMeta[index][0] = 3;
            } else if (i == 46) {
               spriteMeta[index][0] = 4;
            } else if (i == 47) {
               spriteMeta[index][0] = 5;
            } else if (i == 48) {
               spriteMeta[index][0] = 6;
            } else if (i < 53) {
               spriteMeta[index][0] = 7 + (i - 49);
            } else if (i == 53) {
               spriteMeta[index][0] = 12;
               spriteMeta[index][1] = RaceController.getPlayerSide();

               spriteMeta[index][2] = ActorScript.actionCounts[ActorScript.actionIndex][13];
            } else if (i < 58) {
               spriteMeta[index][0] = 13 + (i - 54);
            }

            spriteMeta[index][3] = i;
            spriteCount++;
         }
      }

      // -1 marks an empty bucket for both the filing below and render.
      for (int i = 0; i < depthCount; i++) {
         depthBuckets[i] = (byte) -1;
      }

      // sort drawables into depth buckets by their sort keys, in view y
      for (byte this_ind = 0; this_ind < spriteCount; this_ind++) {
         // Keys are capped at screenHeight so normal entries stay within the bucket range; markers
         // are then forced to rows 359, 358 and 357, past every other key, so they land in the
         // last buckets.
         int y = spriteSortY[spriteMeta[this_ind][3]] - cameraY;

         if (y > screenHeight) {
            y = screenHeight;
         }

         if (spriteMeta[this_ind][0] == 4) {
            y = screenHeight + 39;
         } else if (spriteMeta[this_ind][0] == 5) {
            y = screenHeight + 38;
         } else if (spriteMeta[this_ind][0] == 6) {
            y = screenHeight + 37;
         }

         // Two rows per bucket, negatives in bucket 0. On a clash, keys at or below row 80
         // (screenHeight / 4) walk toward earlier buckets and keys above it toward later ones, so
         // each bucket holds one index.
         int bucket = y >> 1;

         if (bucket < 0) {
            bucket = 0;
         }

         if (bucket < depthCount) {
            while (depthBuckets[bucket] >= 0) {
               if (y >= screenHeight >> 2) {
                  bucket--;
               } else {
                  bucket++;
               }
            }

            depthBuckets[bucket] = this_ind;
         }
      }

      // Each particle moves 1 to 4 rows down and one column left per frame, and its size phase
      // steps through 0 to 5 by the same amount.
      if (particlesEnabled || particlesOn) {
         int idx = 0;
         for (int i = 0; i < particleCount; i++, idx += 4) {
            int x = (MathUtil.nextRandom() & 0x3) + 1;
            particles[idx + 3] = ((particles[idx + 3] + x) % 6);
            particles[idx + 1] += x;
            particles[idx]--;
         }
      }

      // idleTicks is not reset here, so after 45 frames the budget drains every frame until it
      // reaches 0 and particlesOn clears.
      if ((++idleTicks) > 45) {
         particleBudget -= 160;
         if (particleBudget <= 0) {
            particleBudget = 0;
            particlesOn = false;
         }
      }

      // In gameMode 5 the timer is held at 2, so phase 2 never times out there.
      if (phase == 2 && RaceController.gameMode == 5) {
         phaseTimer = 2;
      }

      // Phases other than 2 and 5 advance once phaseTick passes 4; phase 2 advances when
      // phaseTimer runs out and phaseTick passes 4. Before leaving phase 2, the CarTable scroll
      // moves one step while room remains and the hold restarts at 20 frames.
      if (phase != 5
              && (phase != 2 && phaseTick > 4)
              || (--phaseTimer <= 0 && phase == 2 && phaseTick > 4)) {
         if (phase == 2
                 && CarTable.scrollOffset + CarTable.scrollStep < CarTable.scrollMax) {
            CarTable.scrollOffset += CarTable.scrollStep;
            phaseTimer = 20;
            phaseTick = 0;
            // Returns before the increment so phaseTick stays 0 for the new page.
            return;
         } else {
            ++phase;
            phaseTick = 0;
         }
      }

      ++phaseTick;
   }

   /**
    * Paints one frame from what updateFrame left: grass and pitch lines, arcs and boxes, the
    * ground cursor, the depth-ordered drawables, the raised cursor, particles, the ComboTracker
    * bar, arrows, the HUD strip, messages, the band overlay and drawHud. In gameMode 5 it also
    * switches CarTable screens, and it counts frames at the end.
    */
   public static void render(Graphics g) {
      int i, row, type;

      g.setClip(0, 0, 240, 320);
      int[] player = null;

      g.setClip(0, 0, 240, viewHeight);

      // The fill covers 240x320, but the clip limits it to the pitch view rows.
      g.setColor(0x559922);
      g.fillRect(0, 0, 240, 320);

      g.setClip(0, 0, 240, viewHeight);

      if (teamSide == 0) {
         g.setColor(0xBAE896);
      } else {
         g.setColor(0xA6D482);
      }

      // 14 entries are 7 points and 6 segments; the 8-entry lists below are 4 points and 3
      // segments.
      drawPolyline(g, leftHalfLines, 0, 14);

      if (teamSide == 0) {
         g.setColor(0xBAE896);
      } else {
         g.setColor(0xA6D482);
      }

      drawPolyline(g, rightHalfLines, 0, 14);
      drawPolyline(g, leftPenaltyLines, 0, 8);
      drawPolyline(g, rightPenaltyLines, 0, 8);
      drawPolyline(g, leftGoalLines, 0, 8);
      drawPolyline(g, rightGoalLines, 0, 8);

      g.setColor(0xBAE896);

      // Ten marks: the first seven are arcs centred at boxPositions[2i..2i+1], sized by boxSizes
      // and angled by arcAngles at the same indices, skipped when off view; the last three are
      // filled boxes drawn without that test. E.g. i 5 uses indices 10 and 11.
      for (i = 0; i < 10; i++) {
         if (i < 7) {
            int x = boxPositions[i << 1] - (boxSizes[i << 1] >> 1);
            int y = boxPositions[(i << 1) + 1] - (boxSizes[(i << 1) + 1] >> 1);

            int w = boxSizes[i << 1];
            int h = boxSizes[(i << 1) + 1];
            int sa = arcAngles[i << 1];
            int ea = arcAngles[(i << 1) + 1];

            if (x + w < cameraX || x > cameraX + 240 || y + h < cameraY || y > cameraY + viewHeight) {
               // off screen
            } else {
               g.drawArc(x - cameraX, y - cameraY, w, h, sa, ea);
            }
         } else {

            int x = boxPositions[i << 1] - (boxSizes[i << 1] >> 1);
            int y = boxPositions[(i << 1) + 1] - (boxSizes[(i << 1) + 1] >> 1);

            int w = boxSizes[i << 1];
            int h = boxSizes[(i << 1) + 1];

            g.fillRect(x - cameraX, y - cameraY, w, h);
         }
      }

      // Ground cursor: a small cross at the aim point at z 0, drawn before the units so they cover
      // it.
      if ((RaceController.eventMask == 1024 && RaceController.eventSubtype == 16384) || (RaceController.eventMask == 8192 && RaceController.isAtStart())) {
         if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0x2) {
            projectToScreen(RaceController.cursorPos[0], RaceController.cursorPos[1], 0);
            screenPos[0] -= cameraX;
            screenPos[1] -= cameraY;

            g.setClip(0, 0, 240, viewHeight);
            g.setColor(0xFF00FF);
            g.setColor(0x408008);
            g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
            g.fillRect(screenPos[0] - 1, screenPos[1] - 2, 2, 4);
         }
      }

      int row_z;

      // Buckets are painted in ascending order, so drawables with lower keys go first and later
      // ones cover them.
      for (row_z = 0; row_z < depthCount; row_z++) {
         i = depthBuckets[row_z];

         if (i < 0) {
            continue;
         }

         if (spriteMeta[i][0] == 0 || spriteMeta[i][0] == 12) {
            if (spriteMeta[i][0] == 0) {
               player = ActorScript.actorSlots[spriteMeta[i][1]][spriteMeta[i][2]];
            } else {
               player = ActorScript.actionCounts[ActorScript.actionIndex];
            }

            // Needs playerAnimMeta and playerFrames from stage 3 and a valid animation entry in
            // field 51.
            int index = findSpriteFrame(player);
            // Bit 8 is the side parity, used as the flip. Bits 6 and 7 are the animation type,
            // which picks the body sprite. Bits 0 to 4 copy parts of player[44].
            row = ((spriteMeta[i][1] & 0x1) << 8)
                    | ((playerAnimMeta[player[51]][1] & 0x3) << 6)
                    | (((player[44] >> 3) & 0x3) << 3)
                    | (((player[44] >> 1) & 0x3) << 1)
                    | (player[44] & 0x1);

            g.setClip(0, 0, 240, viewHeight);

            // Sprites are anchored 12 pixels left and 25 above the projected point.
            int x = (spritePos[spriteMeta[i][3]][0]) - 12;
            int y = (spritePos[spriteMeta[i][3]][1]) - 25;

            // Only bits 6 to 7 and bit 8 of row are used here: the body type and the flip.
            int animType = (row >> 6) & 0x3;

            int flip = (row >> 8) & 0x1;
            playerSprites[animType][0].draw(g, x, y, index, flip, 0, 0);

            // The leg table maps each body frame to a leg frame, with the array length meaning
            // none.
            if (legFrames[animType][index] != legFrames[animType].length) {
               legSprites[0].draw(g, x, y, legFrames[animType][index], flip, 0, 0);
               legSprites[1].draw(g, x, y, legFrames[animType][index], 0, 0, 0);
            }
         } else if (spriteMeta[i][0] == 2) {
            g.setClip(0, 0, 240, viewHeight);
            // The shadow entry also draws the ball: a dark 3x2 shadow, then a 4x4 image region 2
            // left and 3 above the projected ball. Types 3 and 13 to 16 get no branch here.
            g.setColor(0x2A5511);

            int xs = spritePos[spriteMeta[i][3]][0];
            int ys = spritePos[spriteMeta[i][3]][1];

            g.fillRect(xs - 2, ys - 2, 3, 2);

            projectToScreen(ActorScript.actorVars[0], ActorScript.actorVars[1], ActorScript.actorVars[2]);

            screenPos[0] -= cameraX;
            screenPos[1] -= cameraY;
            screenPos[0] -= 2;
            screenPos[1] -= 3;

            xs = screenPos[0];
            ys = screenPos[1];

            // drawRegion throws for a region outside the image, so it runs only when the image is
            // at least 4x4; anchor 20 is TOP | LEFT.
            if (4 <= ballImage.getWidth() && 4 <= ballImage.getHeight()) {
               g.drawRegion(ballImage, 0, 0, 4, 4, 0, xs, ys, 20);
            }
         } else if (spriteMeta[i][0] == 4 || spriteMeta[i][0] == 5 || spriteMeta[i][0] == 6) {
            // Markers only record their view position here; the arrow pass below draws them.
            markerPos[(spriteMeta[i][0] - 4) << 1] = (short) spritePos[spriteMeta[i][3]][0];
            markerPos[((spriteMeta[i][0] - 4) << 1) + 1] = (short) spritePos[spriteMeta[i][3]][1];
         } else if (spriteMeta[i][0] >= 7 && spriteMeta[i][0] <= 10) {
            int index = spriteMeta[i][0] - 7;
            // Nets are drawn at their fixed netPositions pair, frame i, not at the projected post
            // positions used for sorting.
            netSprite.draw(g, netPositions[index << 1] - cameraX, netPositions[(index << 1) + 1] - cameraY, index, 0, 20,
                    0);
         }
      }

      // Raised cursor: the same aim point at its height, with a taller cross drawn after the
      // drawables so it stays on top.
      if ((RaceController.eventMask == 1024 && RaceController.eventSubtype == 16384) || (RaceController.eventMask == 8192 && RaceController.isAtStart())) {
         if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0x2) {
            projectToScreen(RaceController.cursorPos[0], RaceController.cursorPos[1], RaceController.cursorPos[2]);
            screenPos[0] -= cameraX;
            screenPos[1] -= cameraY;

            g.setClip(0, 0, 240, viewHeight);
            g.setColor(0xFF00FF);
            g.setColor(0xF8F800);
            g.fillRect(screenPos[0] - 4, screenPos[1] - 1, 8, 2);
            g.fillRect(screenPos[0] - 1, screenPos[1] - 4, 2, 8);
         }
      }

      // Particles are shown only outside gameMode 5 and only for event 1 with subtype 4096 or 1.
      if (RaceController.gameMode != 5) {
         if (RaceController.eventMask == 1) {
            if (RaceController.eventSubtype == 4096 || RaceController.eventSubtype == 1) {
               if (particlesEnabled || particlesOn) {

                  g.setClip(0, 0, 240, viewHeight);

                  int h;
                  int idx = 0;
                  // Only particleBudget >> 8 particles are drawn. Size phases 0 to 2 give heights
                  // 3 to 1 in the base colour, phases 3 to 5 heights 0 to 2 with 0x333333 added.
                  for (i = 0; i < (particleBudget >> 8); i++, idx += 4) {
                     if (particles[idx + 3] < 3) {
                        h = 3 - particles[idx + 3];
                        g.setColor(particles[idx + 2]);
                     } else {
                        h = particles[idx + 3] - 3;
                        g.setColor(particles[idx + 2] + 0x333333);
                     }

                     // Positions wrap: e.g. x 10 with cameraX 50 gives -40 & 0xFFFF = 65496, and
                     // 65496 % 240 = 216. The y wraps by 320, subtracts the height and is halved.
                     g.fillRect(((particles[idx] - cameraX) & 0xFFFF) % 240,
                             ((((particles[idx + 1] - cameraY) & 0xFFFF) % 320) - h) >> 1, 3, h);

                     // Particles leaving the 240x320 area respawn at a random point.
                     if (particles[idx] > 240 || particles[idx + 1] > 320) {
                        particles[idx] = ((MathUtil.nextRandom() & 0xff) * 240) >> 8;
                        particles[idx + 1] = ((MathUtil.nextRandom() & 0xff) * 320) >> 8;
                     }
                  }
               }
            }
         }
      }

      // In gameMode 5, ScriptRunner state 1 shows screen 5 with counters 444 and the level, state
      // 4 screen 5 with 374, and states 6 or 7 screen 11.
      if (GameScreen.mode != 0x7 && RaceController.gameMode == 5) {
         if (ScriptRunner.state == 1) {
            forceRedraw = true;
            CarTable.counters[2] = 444;
            CarTable.counters[3] = ScriptRunner.level;
            CarTable.setScreen(5);
            CarTable.drawState = 1;
         } else {
            // The counters[2] test makes state 4 switch the screen only once.
            if (ScriptRunner.state == 4 && CarTable.counters[2] != 374) {
               forceRedraw = true;
               CarTable.counters[2] = 374;
               CarTable.counters[3] = 0;
               CarTable.setScreen(5);
               CarTable.drawState = 1;
            } else if (ScriptRunner.state == 6 || ScriptRunner.state == 7) {
               forceRedraw = true;
               CarTable.setScreen(11);
               CarTable.drawState = 1;
            }
         }
      }

      int hx = -1;
      int hy = -1;

      // The bar sits 16 pixels left of the controlled unit, or of the taker in subtype 32768 or
      // event 2048, and 33 rows above it.
      if (ComboTracker.state == 1) {
         if (ActorScript.activeUnit2 != null) {
            projectToScreen(ActorScript.activeUnit2[0], ActorScript.activeUnit2[1], ActorScript.activeUnit2[2]);
            screenPos[0] -= (cameraX + 16);
            screenPos[1] -= cameraY;

            hx = (screenPos[0]);
            hy = (screenPos[1]);
         } else {
            if (RaceController.eventSubtype == (32768) || RaceController.eventMask == (2048)) {
               projectToScreen(RaceController.taker[0], RaceController.taker[1], 0);
               screenPos[0] -= (cameraX + 16);
               screenPos[1] -= cameraY;

               hx = (screenPos[0]);
               hy = (screenPos[1]);
            }
         }

         int bhi = hx + 4;

         g.setClip(0, 0, 240, viewHeight);
         g.setColor(0xDF0F12);
         g.fillRect(hx + 4, hy - 33, 24, 6);

         for (i = 0; i < ComboTracker.rangeCount; i++) {
            // Ranges and value are in thousandths, scaled to pixels from the bar's left edge; each
            // range draws under its own clip.
            int rsx = bhi + (((ComboTracker.ranges[(i << 1)]) * 240) / 1000);
            int rex = bhi + (((ComboTracker.ranges[(i << 1) + 1]) * 240) / 1000);

            g.setClip(rsx, hy - 33, rex - rsx, 6);
            g.setColor(0x53DF0F);
            g.fillRect(rsx, hy - 33, rex - rsx, 6);
         }

         g.setClip(0, 0, 240, viewHeight);

         int chx = hx + ((ComboTracker.value * 230) / 1000);

         g.setColor(0xFFFFFF);
         g.fillRect(chx + 4, hy - 33, 1, 6);
      }

      /* ARROWS */

      if (RaceController.eventMask != 1 || (RaceController.eventSubtype & 0x100f) == 0) {
         // Arrows are drawn outside event 1, or in event 1 when the subtype has none of the bits
         // 0x100f.
         g.setClip(0, 0, 240, viewHeight);

         for (row_z = 0; row_z < 3; row_z++) {
            boolean blink = false;

            // markerPos was filled by the depth pass of this same render.
            screenPos[0] = (markerPos[row_z << 1]);
            screenPos[1] = (markerPos[(row_z << 1) + 1]);

            if (screenPos[0] == -999 && screenPos[1] == -999) {
               continue;
            }

            if (GameScreen.mode == 0x7) {
               continue;
            }

            int[] arrowPos = screenPos;

            int idx = row_z;

            int f = 0;

            // Arrow 0 marks the controlled unit, 1 the pass receiver and 2 the long receiver; each
            // is skipped when its target is missing or the event hides it, and f picks the sprite
            // variant (4 for arrow 1, 2 for arrow 2).
            switch (idx) {
               case 1:
                  if (RaceController.passReceiver != null || RaceController.shortReceiver != null) {
                     if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) != 0) {
                        f = 4;
                     } else {
                        continue;
                     }
                  } else {
                     continue;
                  }
                  break;
               case 0:
                  if (ComboTracker.state == 1 || RaceController.eventMask == 67108864) {
                     continue;
                  }
                  break;
               case 2:
                  if (RaceController.longPassReceiver == null && RaceController.longReceiver == null && RaceController.duelOpponent == null) {
                     continue;
                  }
                  if (RaceController.eventMask == (8192)) {
                     continue;
                  }
                  if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) != 0) {
                     f = 2;

                     // An arrow 2 left of the view in events 67108864 or 536870912 is reprojected
                     // onto the duel opponent.
                     if (arrowPos[0] < 0) {
                        if (RaceController.eventMask == (67108864) || RaceController.eventMask == (536870912)) {
                           if (RaceController.duelOpponent != null) {
                              projectToScreen(RaceController.duelOpponent[0], RaceController.duelOpponent[1], RaceController.duelOpponent[2]);
                              arrowPos[0] -= cameraX;
                              arrowPos[1] -= cameraY;
                           }
                        }
                     }
                  } else {
                     continue;
                  }
                  break;
            }

            boolean flashing = false;

            // No arrows in gameMode 3 or in gameMode 1 stage 4.
            if (RaceController.gameMode == 3
                    || (RaceController.gameMode == 1 && RaceController.stage == 4)) {
               // no arrows in these modes
            } else {
               if (RaceController.eventMask == 1 && (RaceController.eventSubtype & 0x1ea00) != 0) {
                  continue;
               }

               if ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0x2) {
                  if ((ActorScript.actorVars[10] & 0x20) != 0) {
                     continue;
                  }

                  // With a highlight active, arrows 1 and 2 flash, except that arrow 1 is skipped
                  // when a long pass receiver exists outside event 0x40.
                  if (RaceController.selectedHighlighted || RaceController.targetHighlighted) {
                     if (idx == 1 || idx == 2) {
                        if (RaceController.longPassReceiver != null && idx == 1 && RaceController.eventMask != (0x40)) {
                           continue;
                        }

                        flashing = true;
                     }
                  }

                  if (RaceController.eventMask != (67108864) && RaceController.flashingReceiver != null) {
                     if (RaceController.flashingReceiver == RaceController.passReceiver && idx == 1) {
                        flashing = true;
                     }

                     if (RaceController.flashingReceiver == RaceController.longPassReceiver && idx == 2) {
                        flashing = true;
                     }
                  }
               }

               // Flashing arrows blink on odd frames, and each blink flips markerToggle,
               // alternating f between 1 and 5.
               if (flashing) {
                  if (((frameCount & 0x1) != 0)) {
                     blink = true;
                  }
               }

               if (blink) {
                  if (markerToggle[idx]) {
                     f = 1;
                     markerToggle[idx] = false;
                  } else {
                     f = 5;
                     markerToggle[idx] = true;
                  }
               }

               if (idx == 1 || idx == 2) {
                  int[] receiver = (idx == 1) ? RaceController.passReceiver : RaceController.longPassReceiver;

                  // Arrow 1 needs passReceiver and arrow 2 longPassReceiver, even when another
                  // receiver field passed the earlier test.
                  if (receiver == null) {
                     continue;
                  }

                  // f is 3 once the unit is past the opposing side's offsideLines entry. Bit 0 of
                  // the player side's unitFlags sets the direction of that comparison.
                  if ((CarTable.sideState == 1 && (ActorScript.unitFlags[RaceController.getPlayerSide()][0] & 0x1) == 0x1 && receiver[1] < RaceController.offsideLines[RaceController.getPlayerSide() ^ 1])
                          || ((ActorScript.unitFlags[RaceController.getPlayerSide()][0] & 0x1) == 0 && receiver[1] > RaceController.offsideLines[RaceController.getPlayerSide() ^ 1])) {
                     f = 3;
                  }
               }

               // The arrow sits 10 pixels left and 40 above the unit.
               arrowPos[0] -= 10;
               arrowPos[1] -= 40;

               int cy = viewHeight;
               int cf = 0;

               int j = pointerSprite.getFrameWidth(0);
               int k = pointerSprite.getFrameHeight(0);

               // Arrows with both coordinates negative are not drawn; the rest are pushed onto the
               // view, and cf ends as 1 at the left edge, 3 at the right edge, 2 at the top edge
               // alone and 0 otherwise.
               if (arrowPos[0] >= 0 || arrowPos[1] >= 0) {
                  // clamp the arrow to the screen edges
                  if (arrowPos[0] < 0) {
                     cf++;
                     arrowPos[0] = 0;

                     if (arrowPos[1] < 0) {
                        arrowPos[1] = 0;
                     } else if (arrowPos[1] > cy - j) {
                        arrowPos[1] = cy - j;
                     }
                  } else {
                     if (arrowPos[0] > screenWidth - k) {
                        cf += 3;

                        arrowPos[0] = (screenWidth - k) - k;

                        if (arrowPos[1] < 0) {
                           arrowPos[1] = 0;
                        } else if (arrowPos[1] > cy - j) {
                           arrowPos[1] = cy - j;
                        }
                     }
                  }

                  if (arrowPos[1] < 0) {
                     cf += 2;
                     arrowPos[1] = 0;
                  } else {
                     if (arrowPos[1] > cy - k) {
                        arrowPos[1] = (cy - k) - k;
                     }
                  }

                  int[] marked = null;
                  switch (idx) {
                     case 0:
                        marked = ActorScript.activeUnit2;
                        break;

                     case 1:
                        marked = RaceController.passReceiver;
                        break;

                     case 2:
                        marked = RaceController.longPassReceiver;
                        break;
                  }

                  if (marked != null) {

                     // Marked units whose CarTable.markers entry has flag 8 use cf 4, replacing
                     // the edge frame.
                     if ((CarTable.markers[0][(marked[54] * 3 + 2)][0] & 8) != 0) {
                        cf = 4;
                     }

                     pointerSprite.draw(g, arrowPos[0], arrowPos[1], cf, f, 0, 0);
                  }
               }
            }
         }
      } /* END ARROWS */

      /* HUD */
      if (needsRepaint && (phase != 2 || phase != 3 && phase != 4 && phase != 5) || forceRedraw) {
         // Clears the strip below the pitch view in dark green when a repaint is due or forced,
         // and sets hudDirty so this frame redraws the labels.
         g.setColor(0x3F00);
         g.setClip(0, viewHeight, 240, (320 - viewHeight));
         g.fillRect(0, viewHeight, 240, (320 - viewHeight));
         hudDirty = true;
         needsRepaint = false;
      }

      if (RaceController.gameMode != 5) {
         // Phases 1, 3 and 4 repaint the strip every frame while the band moves over it.
         if (phase == 1 || phase == 3 || phase == 4) {
            needsRepaint = true;
         }
         // While CarTable shows screen 7 outside phases 3 to 5, the strip is neither repainted nor
         // redrawn.
         if (phase != 3 && phase != 4 && phase != 5 && CarTable.screenId == 7) {
            needsRepaint = false;
            hudDirty = false;
            // the pitch is repainted every frame, so the held hint band is too (as band 6 below)
            forceRedraw = true;
         }
         // Events with any of the bits 0x40000088 hide the score, clock and info line.
         if (GameScreen.mode != 7 && (RaceController.eventMask & 0x40000088) == 0) {
            if (RaceController.gameMode != 2 && !(RaceController.eventMask == 1 && RaceController.eventSubtype == (512) && RaceController.getPlayerSide() == (ActorScript.actorVars[14] & 1))) {
               if (RaceController.eventMask != 1 || (RaceController.eventSubtype & 0x1003) == 0 || hudDirty) {
                  g.setClip(0, 0, 240, 320);

                  if (hudDirty) {
                     CarTable.drawLabel(g, 40, textY, 0, CarTable.digitIcons[0], 3, (5), 20);
                     CarTable.drawLabel(g, 155, textY, 0, CarTable.digitIcons[1], 3, (5), 20);
                  }

                  // Field 6 of each side's unitFlags is shown as its score; a change from the last
                  // drawn value requests a repaint, and digits draw only on dirty frames, e.g. 7
                  // as " 7" and 12 as "12".
                  short scr_test = ActorScript.unitFlags[0][6];

                  if (lastScoreA != scr_test) {
                     needsRepaint = true;
                  }

                  lastScoreA = scr_test;

                  if (hudDirty) {
                     if (scr_test >= 10) {
                        scoreText.setCharAt(0, (char) ((scr_test / 10) + '0'));
                        scoreText.setCharAt(1, (char) ((scr_test % 10) + '0'));
                     } else {
                        scoreText.setCharAt(0, ' ');
                        scoreText.setCharAt(1, (char) (scr_test + '0'));
                     }

                     CarTable.drawLabel(g, 65, textY, 0, scoreText, 2, (5), 20);
                  }

                  scr_test = ActorScript.unitFlags[1][6];

                  if (lastScoreB != scr_test) {
                     needsRepaint = true;
                  }

                  lastScoreB = scr_test;

                  if (hudDirty) {
                     if (scr_test >= 10) {
                        scoreText.setCharAt(0, (char) ((scr_test / 10) + '0'));
                        scoreText.setCharAt(1, (char) ((scr_test % 10) + '0'));
                     } else {
                        scoreText.setCharAt(0, ' ');
                        scoreText.setCharAt(1, (char) (scr_test + '0'));
                     }

                     CarTable.drawLabel(g, 180, textY, 0, scoreText, 2, (5), 20);
                  }
               }

               // The clock redraws every 12 frames during events 2 or 0x20000000 or subtype 32, or
               // on a dirty frame; its box is cleared first.
               if ((RaceController.eventMask != 1 || (RaceController.eventSubtype & 0x1003) == 0)
                       && RaceController.gameMode != 3
                       && RaceController.stage != 4
                       && ((frameCount % 12 == 0 && (RaceController.eventMask == (2) || RaceController.eventMask == (0x20000000) || RaceController.eventSubtype == (32))) || hudDirty)) {
                  g.setColor(0x3F00);
                  g.fillRect(97, viewHeight, 42, 12);

                  // Minutes are drawn every 12 frames during play, and the seconds come from
                  // clockSeconds.
                  int val = RaceController.halfStartMinutes[RaceController.stage] + RaceController.clockMinutes;

                  // E.g. 105 minutes writes "1", "0", "5"; 45 writes "4", "5" into positions 1 and
                  // 2 and leaves position 0 as it was.
                  if (val >= 100) {
                     timerText.setCharAt(0, (char) ((val / 100) + '0'));
                     timerText.setCharAt(1, (char) (((val - 100) / 10) + '0'));
                  } else {
                     timerText.setCharAt(1, (char) ((val / 10) + '0'));
                  }

                  timerText.setCharAt(2, (char) ((val % 10) + '0'));

                  timerText.setCharAt(4, (char) ((RaceController.clockSeconds / 10) + '0'));
                  timerText.setCharAt(5, (char) ((RaceController.clockSeconds % 10) + '0'));

                  CarTable.drawLabel(g, 97, textY, 0, timerText, 6, (5), 20);
                  if (hudDirty && CarTable.screenId == 6 && phase == 2) {
                     forceRedraw = true;
                  }
               }
            }
            // The info line picks a unit: normally the controlled unit or else the long pass
            // receiver; in gameMode 3 or event 1024 the penalty taker on the restart side; in pass
            // events the pass receiver.
            if (phase == 5) {
               int[] tc;
               int tco;

               int team_c = RaceController.getPlayerSide();

               if (RaceController.gameMode != 3 && RaceController.eventMask != (1024)) {
                  if (ActorScript.activeUnit2 != null) {
                     tc = ActorScript.activeUnit2;
                  } else {
                     tc = RaceController.longPassReceiver;
                  }
               } else {
                  tc = RaceController.penaltyTaker;
                  team_c = RaceController.restartSide;
               }

               if ((RaceController.eventMask & 0x20) != 0
                       || ((RaceController.eventMask & 0x40) != 0 && (RaceController.eventSubtype & 0x40000) != 0)
                       || ((RaceController.eventMask & 0x2000) != 0 && !RaceController.isAtStart() && RaceController.passReceiver != null)) {
                  tc = RaceController.passReceiver;
               }

               // set when there is no unit to show
               int noPlayer = 0;

               // noPlayer is 1 when no unit can be shown; the stamina bar then reads 0.
               if (tc == null) {
                  if (((RaceController.eventMask & 0x2400c300) == 0
                          && (RaceController.eventMask != 1 || (RaceController.eventSubtype & 0x30) == 0))
                          || (ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) != 0x2) {
                     noPlayer = 1;
                  } else {
                     tc = ActorScript.actorSlots[RaceController.getPlayerSide()][0];
                  }
               }

               // The name, cards and position draw only outside events 8 and 0x40000000, outside
               // event 1 subtypes with bits 0x1003, and when a unit was found.
               if (RaceController.eventMask != (8)
                       && RaceController.eventMask != (0x40000000)
                       && (tc != null || ((ActorScript.unitFlags[RaceController.activeIndex][0] & 0x2) == 0x2 && RaceController.eventSubtype == (262144)) || RaceController.gameMode == 3 || RaceController.eventMask == 1024)
                       && (RaceController.eventMask != 1 || (RaceController.eventSubtype & 0x1003) == 0)
                       && noPlayer == 0) {
                  tco = tc[13];
                  if (lastTeamId != team_c || lastKitId != tco) {
                     needsRepaint = true;
                  }

                  lastTeamId = team_c;
                  lastKitId = tco;

                  if (hudDirty) {
                     int glyphSet;

                     if (team_c == RaceController.getPlayerSide()) {
                        glyphSet = 0;
                     } else {
                        glyphSet = 1;
                     }

                     // The name comes from markers row 3 * tc[54], set 0 when the unit is on the
                     // player's side and set 1 otherwise.
                     char[] glyph = CarTable.markers[glyphSet][(tc[54]) * 3];

                     ByteString label = CarTable.makeText(glyph, 0, -1);

                     CarTable.drawLabel(g, 32, infoY, 0, label, label.length, (5), 20);

                     // The position label index comes from the side's unitFlags[0][4] layout and
                     // the unit's field 13, offset by 46.
                     int tx_len = CarTable.setLabel(label, CarTable.positionLabels[ActorScript.unitFlags[0][4]][tc[13]] + 46, 0);

                     CarTable.drawLabel(g, 19, infoY, 0, label, tx_len, (5), 1);
                  }

                  g.setClip(0, 0, 240, 320);

                  // draw cards
                  iconCursor = 3;

                  // Card icons stack leftward from x = 240 - 3 card widths + 25, each shifted by
                  // iconCursor.
                  int xps = 240 - cardSprite.getFrameWidth(0) * 3;

                  if (hudDirty && tc[43] == 0x1) {
                     cardSprite.draw(g, (xps + 25) - (iconCursor), infoY + 3, 0x1, 0, 24, 0);

                     iconCursor += cardSprite.getFrameWidth(0x1) + 2;
                  }
                  if (hudDirty && (tc[10] & 0x1000000) != 0) {
                     cardSprite.draw(g, (xps + 25) - (iconCursor), infoY + 3, 0x3, 0, 24, 0);
                     iconCursor += cardSprite.getFrameWidth(0x3) + 2;
                  }
                  if (hudDirty
                          && (RaceController.eventSubtype != 4) && (RaceController.eventSubtype != 8)
                          && ((CarTable.markers[0][(tc[54]) * 3 + 2][0] & 0x8) != 0)) {
                     cardSprite.draw(g, (xps + 25) - (iconCursor), infoY + 3, 0x6, 0, 24, 0);
                  }
               }

               int staminaBar;

               if (noPlayer != 0) {
                  staminaBar = 0;
               } else {
                  // Stamina width is energy * 64 / 5000 + 1, e.g. energy 2500 gives 33; with no
                  // unit it is 0.
                  staminaBar = ((CarTable.energy[tc[45]] << 6) / (5000)) + 1;
               }

               if (lastStaminaBar != staminaBar) {
                  needsRepaint = true;
               }

               lastStaminaBar = staminaBar;

               if (hudDirty) {
                  g.setColor(0x3F00);
                  g.setColor(0x53DF0F);

                  // The full 64-pixel bar is drawn in green, then the part past staminaBar is
                  // covered in background green.
                  g.fillRect(10, staminaY, 64, 2);

                  g.setColor(0x3F00);
                  g.fillRect(10 + staminaBar, staminaY, 64 - staminaBar, 2);
               }
               // Apart from the screen-7 case, hudDirty is cleared only here, so outside phase 5
               // it stays set.
               hudDirty = false;
            }
            // Event 1 with subtype bit 0 shows both team labels at rows 40 and 80 in the pitch
            // area, with scores after stage 0 and a time line at row 60 in stage 0.
            if (RaceController.eventMask == 1 && (RaceController.eventSubtype & 1) != 0) {
               CarTable.labelBuffer.setLength(0);
               CarTable.labelBuffer.append(CarTable.labelTexts[0]);
               if (RaceController.stage != 0) {
                  CarTable.labelBuffer.append(" " + ActorScript.unitFlags[0][6]);
               }
               CarTable.drawLabel(g, screenWidth >> 1, ((screenHeight >> 4) << 1), 0, CarTable.labelBuffer, CarTable.labelBuffer.length, (3), 17);
               if (RaceController.stage == 0) {
                  CarTable.setLabel(CarTable.timeText, 334, 7);
                  CarTable.drawLabel(g, screenWidth >> 1, (screenHeight >> 4) * 3, 0, CarTable.timeText, CarTable.timeText.length, (3), 17);
               }
               CarTable.labelBuffer.setLength(0);
               CarTable.labelBuffer.append(CarTable.labelTexts[1]);
               if (RaceController.stage != 0) {
                  CarTable.labelBuffer.append(" " + ActorScript.unitFlags[1][6]);
               }
               CarTable.drawLabel(g, screenWidth >> 1, ((screenHeight >> 4) << 2), 0, CarTable.labelBuffer, CarTable.labelBuffer.length, (3), 17);
            }
         }

         if (GameScreen.mode != (0x7)) {
            // type selects a message passed to CarTable.setLabel with 334; it stays -1 when no
            // message applies, and nothing is drawn.
            type = -1;

            if (RaceController.eventMask == (4)) {
               switch (RaceController.eventParamA) {
                  case 64:
                     type = 1;
                     break;

                  case 16777216:
                     type = 0;
                     break;

                  case 67108864:
                     type = 2;
                     break;

                  case 268435456:
                     if (RaceController.whistleReason == 4) {
                        type = 19;
                     } else {
                        type = 3;
                     }
                     break;
               }
            } else if (RaceController.eventMask == 1) {
               if (RaceController.eventSubtype == (8)) {
                  switch (RaceController.stage) {
                     case 0:
                        if (RaceController.clockMinutes < 1) {
                           type = 4;
                        }

                        break;

                     case 1:
                        if (RaceController.clockMinutes < 1) {
                           type = 5;
                        }

                        break;

                     case 2:
                     case 3:
                        if (RaceController.clockMinutes < 1) {
                           type = 6;
                        }
                        break;
                  }
               } else if (RaceController.eventSubtype == (512)) {
                  type = 16;
               } else if (RaceController.eventSubtype == (1024)) {
                  type = 15;
               }
            } else if (RaceController.eventMask == (65536)) {
               if (RaceController.whistleReason == (0x3)) {
                  if (RaceController.bookedPlayer[43] == 2) {
                     type = 13;
                  } else {
                     type = 12;
                  }
               }
            } else {
               if (RaceController.eventMask == 0x8) {
                  switch (RaceController.stage) {
                     case 0:
                        type = 8;
                        break;

                     case 1:
                     case 3:
                        type = 20;
                        break;
                     case 2:
                        type = 18;
                        break;
                  }
               } else {
                  if (RaceController.eventMask == 0x40000000) {
                     // The result message compares the player's side score with the other side's:
                     // win 9, draw 10, loss 11.
                     short sa = ActorScript.unitFlags[RaceController.getPlayerSide()][6];
                     short sb = ActorScript.unitFlags[RaceController.getPlayerSide() ^ 1][6];

                     if (sa > sb) {
                        type = 9;
                     } else if (sa == sb) {
                        type = 10;
                     } else {
                        type = 11;
                     }
                  } else if (RaceController.eventSubtype == (8192) && RaceController.stage != 4) {
                     type = 17;
                  }
               }
            }

            if (type >= 0) {
               g.setClip(0, 0, 240, 320);

               // setLabel returns the text length, which replaces type as the count of characters
               // to draw.
               type = CarTable.setLabel(CarTable.timeText, 334, type);

               CarTable.drawLabel(g, screenWidth >> 1, screenHeight >> 1, 0, CarTable.timeText, type, (3), 1);
            }

         }

      }

      // The band overlay runs only outside phase 5 and for the CarTable screens listed; otherwise
      // CarTable draws on its own.
      if (phase != 5 && (CarTable.screenId == -37 || CarTable.screenId == -38 || CarTable.screenId == -39 || CarTable.screenId == 6 || CarTable.screenId == 5 || CarTable.screenId == 7)) {

         int col1, py, pth, col2;

         if (phase != 2 || forceRedraw) {
            forceRedraw = false;

            hudDrawY = hudTop;
            hudDrawH = hudHeight;

            // Band geometry per phase: e.g. hudHeight 96 at phase 1 tick 2 gives y = top + 48 - 24
            // and height 48; phase 3 runs the same steps in reverse.
            switch (phase) {
               case 0:
               case 4:
                  hudDrawY = hudTop + (hudHeight >> 1);
                  hudDrawH = 1;
                  break;
               case 1:
                  hudDrawY = hudTop + (hudHeight >> 1) - ((hudHeight / 8) * (phaseTick));
                  hudDrawH = (hudHeight / 4) * phaseTick;
                  break;
               case 3:
                  hudDrawY = hudTop + (hudHeight >> 1) - ((hudHeight / 8) * (4 - phaseTick));
                  hudDrawH = (hudHeight / 4) * (4 - phaseTick);
                  break;
            }

            g.setClip(0, hudDrawY, hudWidth, hudDrawH);
            if (phase == 1 || phase == 2 || phase == 3) {
               g.setColor(0x228A35);
               g.fillRect(0, hudTop, hudWidth, hudHeight);
            }

            if (phase == 0 || phase == 4) {
               // The first tick of phase 0 draws with a zero-height band, then reads the band
               // geometry from CarTable.bandRect.
               if (phase == 0 && phaseTick == 0) {
                  py = hudDrawY;
                  pth = hudDrawH;

                  hudDrawY = 0;
                  hudDrawH = 0;

                  CarTable.drawState = 1;

                  CarTable.draw(g);

                  hudDrawY = py;
                  hudDrawH = pth;

                  hudTop = CarTable.bandRect[1];
                  hudWidth = screenWidth;

                  hudHeight = CarTable.bandRect[3];
               }

               CarTable.fadeScreen(0, (5), 255, 0x2);

            } else {
               CarTable.drawState = 1;
               CarTable.draw(g);
            }

            // reset to the full screen clip
            g.setClip(0, 0, 240, 320);

            col1 = 0;
            col2 = 0;

            // In phases 0 and 4 two horizontal lines brighten by 0x555555 per tick and slide a
            // quarter width per tick: phase 0 in from the right edge, phase 4 out to the left.
            if (phase == 0 || phase == 4) {
               col1 = 0x555555 * (phaseTick);
               col2 = (screenWidth / 4) * phaseTick;

               if (phase == 0) {
                  col2 = screenWidth - col2;
               } else {
                  col2 = -col2;
               }
            }

            g.setColor(col1);
            g.drawLine(col2, hudDrawY, col2 + 240 - 1, hudDrawY);
            g.drawLine(col2, hudDrawY + hudDrawH - 1, col2 + 240 - 1, hudDrawY + hudDrawH - 1);
         }

         CarTable.resetView();
      } else {
         CarTable.draw(g);
      }

      forceRedraw = false;

      if (RaceController.gameMode != (5)) {
         if (GameScreen.mode != (0x7)) {
            if (RaceController.eventMask != (0x80)) {
               drawHud(g);
            }
         }
      }

      ++frameCount;
   }

   /**
    * Draws len / 2 - 1 segments from a flat x,y list, minus the camera; axis-aligned segments use
    * one-pixel fillRect and others drawLine. A segment is skipped only when both ends lie past the
    * same view edge. The type argument is not read.
    */
   private static void drawPolyline(Graphics g, int[] polyline, int type, int len) {
      int i;

      for (i = 0; i < len - 2; i += 2) {
         int x = polyline[i] - cameraX;
         int y = polyline[i + 1] - cameraY;
         int x1 = polyline[i + 2] - cameraX;
         int y1 = polyline[i + 2 + 1] - cameraY;

         if ((x >= 0 || x1 >= 0) && (x <= 240 || x1 <= 240) && (y >= 0 || y1 >= 0) && (y <= viewHeight || y1 <= viewHeight)) {
            if (x == x1) {
               g.fillRect(x, y, 1, y1 - y);
            } else if (y == y1) {
               if (x < x1) {
                  g.fillRect(x, y, x1 - x, 1);
               } else {
                  g.fillRect(x1, y, x - x1, 1);
               }
            } else {
               g.drawLine(x, y, x1, y1);
            }
         }
      }
   }

   // perspective projection of a pitch position into screenPos
   public static void projectToScreen(int i, int y, int z) {
      // Integer fixed point: the first coordinate i sets screen y and y sets screen x. E.g. (0, 0,
      // 0) comes out at (252, 21) after the final 75/100 scaling, and z then lifts the point by z
      // * 2384 / 65536 rows.
      int cut = (32015 - y);

      // Scales i by 1509 / 256, then by (1024 - (99840 - scaled) * 1024 / 294982) / 1024.
      int xZ = ((i * 1509) >> 8);

      int xZm = (99840 - xZ) << 10;
      xZm /= 294982;
      xZm = 1024 - xZm;

      xZ = ((xZ * xZm) >> 10);

      // yZ is a spread factor in 1/16 units that grows with xZ, so the same y offset covers more
      // screen x at larger i.
      int yZ = (99840 - xZ) * 118;

      yZ >>= 8;

      yZ = 149760 - yZ;
      yZ >>= 4;

      int dy = cut;

      // 16007 - cut equals y - 16008, so positions are spread either side of the centre value
      // 149760 in proportion to yZ.
      int yZm = ((16007 - dy)) * yZ;
      yZm /= 16007;
      yZm <<= 4;

      yZm = 149760 + yZm;

      screenPos[0] = (yZm >> 8) + 158;
      screenPos[1] = (xZ >> 8) + 28;

      screenPos[0] = (screenPos[0] * 75) / 100;
      screenPos[1] = (screenPos[1] * 75) / 100;

      // A positive z moves the point up the screen, e.g. z 1000 by 37 rows.
      screenPos[1] += (z * -2384) >> 16;
   }

   /**
    * Shown only in game mode 3 or stage 4: five icons per side and the tallies from unitFlags
    * field 15.
    */
   private static void drawHud(Graphics g) {
      int player_sid;
      int id;
      int x1;

      if (RaceController.gameMode == 3 || RaceController.stage == 4) {
         g.setClip(0, 0, 240, viewHeight);

         for (player_sid = 0; player_sid < 2; player_sid++) {
            x1 = 9;

            if (player_sid == 1) {
               x1 = 91;
            }

            for (id = 0; id < 5; id++) {
               // Icons before ((cycle % 10) + 1 - side) / 2 draw frame 2 when playerSlotDone2 is
               // set and frame 1 otherwise; the rest draw frame 0. E.g. cycle 3 gives side 0 two
               // such icons and side 1 one.
               if (id < (((RaceController.cycle % 10) + (1 - player_sid)) >> 1)) {
                  if (RaceController.playerSlotDone2[player_sid][id]) {
                     penaltySprite.draw(g, x1 + (penaltySprite.getFrameWidth(0) * id), 21, 0x2, 0, 20, 0);
                  } else {
                     penaltySprite.draw(g, x1 + (penaltySprite.getFrameWidth(0) * id), 21, 0x1, 0, 20, 0);
                  }

               } else {
                  penaltySprite.draw(g, x1 + (penaltySprite.getFrameWidth(0) * id), 21, 0x0, 0, 20, 0);
               }
            }
         }

         // Outside gameMode 3 the tallies replace the clock text, so render's clock rewrites it
         // later.
         if (RaceController.gameMode != 3) {
            timerText.setLength(0);
            timerText.append(ActorScript.unitFlags[0][0xF]);

            timerText.append(" : ");
            timerText.append(ActorScript.unitFlags[1][0xF]);

            CarTable.drawLabel(g, 61, textY, 0, timerText, timerText.length, (5), 20);
         }
      }
   }

   // sprite frame for the unit's current animation, nearest available direction first
   private static int findSpriteFrame(int[] player) {
      int index, col1;
      int fd = -1;
      int col2 = 0;
      int offset = 0;

      if (player[22] == 9) {
         if ((player[10] & 0x1000000) != 0) {
            player[50] = player[50];
         }
      }

      index = player[51];
      // Field 17 is rounded to one of 8 directions by adding 16 and dividing by 32, e.g. 0x70
      // gives (112 + 16) >> 5 = 4.
      col1 = (player[17] + 16) & 0xFF;
      col1 = col1 >> 5;

      if (player[50] < 0) {
         player[50] = 0;
      }

      // player[50] counts ticks, and field 5 is the ticks per frame.
      col2 = player[50] / (playerAnimMeta[player[51]][5]);

      // Tries direction d + offset, then d - offset, widening offset until one has frames; e.g. d
      // 2 with only direction 4 present finds it at offset 2.
      do {
         try {
            if (playerFrames[index][(col1 + offset) & 0x7] != null) {
               fd = playerFrames[index][(col1 + offset) & 0x7][col2];
            } else if (playerFrames[index][(col1 - offset) & 0x7] != null) {
               fd = playerFrames[index][(col1 - offset) & 0x7][col2];
            } else {
               offset++;
            }
         } catch (Exception e) {
         }
      } while (fd == -1);

      return fd;
   }

   /**
    * Adds one tick; once ticks / ticks per frame reaches the frame count, looping animations
    * (field 2 equal to 1) restart at 0 and the rest hold the last frame's final tick. E.g. 4
    * frames of 3 ticks: tick 12 becomes 0, or 11 when not looping.
    */
   public static void advanceAnimation(int[] player) {
      ++player[50];

      if ((player[50] / (playerAnimMeta[player[51]][5])) >= playerAnimMeta[player[51]][6]) {
         if (playerAnimMeta[player[51]][2] == 1) {
            player[50] = 0;
         } else {
            player[50] = (playerAnimMeta[player[51]][6] * (playerAnimMeta[player[51]][5])) - 1;
         }
      }
   }

   // builds a 31-entry RGB palette from the kit colours, with shaded steps
   private static byte[] buildKitTable(int[] kitColors) {
      int i, row, channel, m, p, alpha;

      // Layout: entry 0 stays zero, then one block per group: 3 shades for most, 6 for group 6, 1
      // zero entry for group 7 and 2 fixed colours for group 8, giving 1 + 18 + 6 + 1 + 2 + 3 = 31
      // entries. Groups 7 and 8 do not read their kitColors entry but still consume it.
      int destination_pos = 0;
      int destination_cells = 3;
      int colorIndex = 0;

      byte[] sprite_table = new byte[93];

      destination_pos += 3;

      int max_colors = 10;

      for (i = 0; i < max_colors; i++) {
         destination_cells = 3;

         if (i == 6) {
            destination_cells = 6;
         } else if (i == 8) {
            destination_cells = 0;

            sprite_table[destination_pos++] = 57;
            sprite_table[destination_pos++] = 76;
            sprite_table[destination_pos++] = 67;
            sprite_table[destination_pos++] = 58;
            sprite_table[destination_pos++] = 104;
            sprite_table[destination_pos++] = 34;

         } else if (i == 7) {
            destination_cells = 0;

            destination_pos += 3;
         }

         for (row = 0; row < destination_cells; row++) {
            for (channel = 0; channel < 3; channel++) {
               m = kitColors[colorIndex];
               // Channel 0 takes bits 16 to 23, channel 1 bits 8 to 15 and channel 2 bits 0 to 7.
               m = (m >> ((2 - channel) << 3)) & 0xFF;
               alpha = m;

               // In the 6-step group each step darkens a channel by 25 above 0x50 and by 15
               // otherwise; in 3-step groups step r darkens by (50 - 10r) * r, i.e. 0, 40 and 60.
               // Results stop at 0.
               if (destination_cells == 6) {
                  if (m > 0x50) {
                     alpha -= row * 25;
                  } else {
                     alpha -= row * 15;
                  }
               } else {
                  p = 50 - (row * 10);
                  alpha -= p * row;
               }

               if (alpha < 0x0) {
                  alpha = 0x0;
               }

               if (destination_pos < 93) {
                  sprite_table[destination_pos + channel] = (byte) alpha;
               }
            }
            destination_pos += 3;
         }
         colorIndex++;
      }

      return sprite_table;
   }

   /**
    * Restarts the overlay at the given state only when going from hidden to 0, from held to 3, or
    * once phaseTimer is negative; phaseTick -1 becomes 0 after updateFrame's increment. The timer
    * and forceRedraw are set on every call.
    */
   public static void setState(int state, int st) {
      if ((phase == 5 && state == 0)
              || (phase == 2 && state == 3)
              || phaseTimer < 0) {
         phase = state;
         phaseTick = -1;
      }

      phaseTimer = st;

      forceRedraw = true;
   }

   /**
    * Shows CarTable screen 7 with sideValues[0] = idxA + idxB, e.g. 251 + 3 = 254 for hint 3 from
    * updateFrame, then opens the band with a hold of 84.
    */
   public static void startTransition(int idxA, int idxB) {
      forceRedraw = true;

      CarTable.setScreen(7);
      CarTable.sideValues[0] = idxA + idxB;
      CarTable.drawState = 1;

      setState(0, 84);
   }
}
