import javax.microedition.lcdui.Graphics;

/**
 * The front end: start-up loading (text, fonts, records), the start prompt, the main menu, the
 * loading screens, labels drawn for ActionTable, records 31/32, the pause, interval, result,
 * statistics, season, cup and challenge screens, substitutions, and the bands over the pitch.
 * Screens are lists of text ids (listItems) with rows above them; setScreen picks a screen's
 * list, choose acts on the chosen text id.
 */
final class CarTable
{
   // the product catalogue of mode 8
   public static Menu menu;
   public static boolean inputReady;

   // id of the screen currently open, -1 for none
   public static int screenId;
   // > 0: repaint the screen completely
   public static int drawState;
   // [2] text base and [3] offset of screen 5
   public static int[] counters = new int[4];
   public static int[] stageValues = new int[2];
   public static int[] sideValues = new int[1];
   // band rectangle {x, y, w, h}
   public static int[] bandRect = new int[4];
   public static int scrollOffset;
   public static int scrollStep;
   public static int scrollMax;
   public static int scrollX;
   // cursor of the open list, -1 for none
   public static int selection;
   public static boolean resetPending;
   public static boolean resumePending;
   public static int layoutMode;
   public static int variant;
   public static int sideState;

   public static int playMode;
   public static int[] settings;
   public static boolean bonusUnlocked;
   public static int[] hintFlags;
   // record 31
   public static int[] stats = new int[74];
   // record 32, stamina per player id
   public static int[] energy = new int[256];

   public static int changeCount;
   public static int appliedChangeCount;
   public static int[] changeSlots;
   // [team][p * 3] name, [team][p * 3 + 2][0] flags
   public static char[][][] markers = new char[2][60][];
   public static int[][] positionLabels;

   public static ByteString[] labelTexts = new ByteString[2];
   public static ByteString[] digitIcons = new ByteString[2];
   public static ByteString labelBuffer = new ByteString(48, 0);
   public static ByteString timeText = new ByteString(64, 0);
   public static ByteString scoreText = new ByteString(2, 0);
   public static ByteString[][] scoreCache = new ByteString[1][1];

   // Fonts by index: 0 small white, 1 small yellow, 2 small black, 3 big white, 4 big yellow,
   // 5 small white (HUD). Each is a palette row of one of the two font sheets.
   public static Object[] fonts = new Object[6];
   private static final String[] fontFiles = { "/smallfont.png", "/bigfont.png" };
   /**
    * Pairs of sheet index and palette row for each font: font 3 is {1, 0}, row 0 of the big sheet.
    */
   private static final byte[] fontRows = { 0, 0, 0, 1, 0, 2, 1, 0, 1, 1, 0, 0 };
   // Sheet palette slots: 0 transparent, 1 glyph, 2 outline. Rows: white, yellow, black.
   private static final byte[] fontPalettes = { 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, -1, -40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1 };
   // pages of /t_hdr after page 0 (tools/text/build.py)
   private static final int textPages = 2;

   // start prompt (screen 1): sound, vibration, start
   private static final short[] promptItems = { 101, 102, 105 };
   // main menu: season, cup, challenge, training, penalties, tutorial, continue, more games, exit
   private static final short[] mainItems = { 110, 111, 112, 113, 114, 115, 116, 117, 118 };
   // lesson end (screen 11): next lesson, try again, quit
   private static final short[] lessonItems = { 391, 392, 122 };
   // gameMode and playMode of the match entries 113..115
   private static final byte[] matchModes = { 2, 0, 3, 0, 5, 0 };
   // challenges 132..134: start stage, goals of the two sides at the start, margin to win by
   private static final byte[] challenges = { 1, 0, 1, 1, 1, 1, 1, 2, 3, 2, 2, 1 };
   // caption of the interval screen by the stage that ended
   private static final short[] intervalCaptions = { 342, 354, 352, 354 };
   // statistics screen: unitFlags index of rows 138..143 (goals, possession, fouls, offsides,
   // yellow and red cards)
   private static final byte[] statFlags = { 6, 7, 10, 13, 12, 11 };
   /**
    * The pause and interval screens drop the substitution entry once appliedChangeCount reaches
    * this.
    */
   private static final int maxChanges = 3;
   // list items: text ids, or -1 - p for player p of the human squad
   private static short[] listItems = new short[12];
   private static int listSize;
   private static int listTitle;
   // panel rows: label (as list items) and four values (-1 blank, <= -2 text id -v)
   private static int[] rows = new int[16 * 5];
   private static int rowCount;
   private static boolean showScore;
   private static int caption;
   private static int footer;
   /**
    * Set by update's selected argument, opened by refresh and then cleared, so a later refresh
    * opens the main menu.
    */
   private static int latchedScreen = -1;
   private static boolean vibration;
   // in-match soft labels (setCamera), left and right
   private static int[] softLabels = { 28, 28 };
   // the pause screen that the substitution screens return to, and the player chosen to go off
   private static int pauseScreen;
   private static int changeOut;

   private static ByteString textSpan = new ByteString();
   private static ByteString lineText = new ByteString(64, 0);
   private static ByteString nameText = new ByteString(32, 0);
   // the band's text (band 6 builds its own) and its laid-out lines, kept while bandKey, the
   // band and its text id, stays the same
   private static ByteString bandText = new ByteString(64, 0);
   private static short[] bandLines;
   /**
    * -1 makes the first band lay out its lines.
    */
   private static int bandKey = -1;

   public static void init(GameScreen screen)
   {
      // update's step 2 reads menu, so init must run before the first loading step.
      menu = new Catalogue();
      settings = new int[6];
      hintFlags = new int[108];
      changeSlots = new int[10];
      screenId = -1;
      layoutMode = 1;
      // fixed teams (names for the season screen too): 20 players per squad: name, (unused), flags
      String[] names = { "Reds", "Blues" };
      String[] codes = { "RED", "BLU" };
      for (int side = 0; side < 2; side++)
      {
         labelTexts[side] = new ByteString(8, 0).append(names[side]);
         digitIcons[side] = new ByteString(3, 0).append(codes[side]);
         for (int p = 0; p < 20; p++)
         {
            markers[side][p * 3] = (codes[side] + " " + (p + 1)).toCharArray();
            // A one-char array, so setupTeams and choosePlayer change the flags in place.
            markers[side][p * 3 + 2] = new char[1];
         }
      }
   }

   /** One loading step; subMode 2 start-up, 1 menus, 3 match. Every step may run again. */
   public static void update(int subMode, int step, int selected, int unused)
   {
      // -1 keeps whatever screen was latched before.
      if (selected != -1)
      {
         latchedScreen = selected;
      }
      switch (step)
      {
      case 0:
         // The header and locale are read only at start-up; the text pages are loaded again in
         // every phase.
         if (subMode == 2)
         {
            ByteStream.parseHeader(ResourceLoader.loadBytes("/t_hdr"));
            ByteStream.setLocale(ByteStream.resolveLocale(-1));
         }
         for (int p = 1; p <= textPages; p++)
         {
            ByteStream.loadPage(p);
         }
         break;
      case 1:
         // The fonts are built once; later phases skip this step.
         if (fonts[0] == null)
         {
            Sprite[] sheets = new Sprite[fontFiles.length];
            for (int i = 0; i < sheets.length; i++)
            {
               sheets[i] = Sprite.loadWithData(fontFiles[i], fontPalettes, 0, 3, 3, false);
            }
            for (int i = 0; i < fonts.length; i++)
            {
               fonts[i] = sheets[fontRows[i << 1]].getFont(fontRows[(i << 1) + 1]);
            }
            menu.fonts = new Object[] { fonts[2], fonts[0], fonts[1], fonts[2], fonts[0] };
         }
         break;
      case 2:
         if (subMode == 2)
         {
            // loadRecord keeps the values when there is no record, so stamina starts at 5000 and
            // is replaced by record 32 only if it exists.
            loadRecord(stats, 31);
            restEnergy();
            loadRecord(energy, 32);
            // The products are built once, and only if there are ids; the main menu shows entry
            // 117 only when productSlots is not empty.
            if (menu.productIds != null && menu.productSlots == null)
            {
               menu.initProducts();
            }
         }
         break;
      case 3:
         if (subMode == 2)
         {
            setScreen(1);
         }
         break;
      }
   }

   /** Releases what the previous phase loaded; the fonts and text stay for every phase. */
   public static void advance()
   {
      System.gc();
   }

   public static void reset()
   {
      listSize = 0;
      screenId = -1;
      // Each draw counts drawState down by one, so the next five frames repaint the whole screen.
      drawState = 5;
   }

   public static void refresh()
   {
      setScreen(latchedScreen);
      latchedScreen = -1;
      // a screen without a list (11 after the last lesson) falls back to the main menu
      if (listSize == 0)
      {
         setScreen(-1);
      }
      ByteStream.restoreState(fonts[0]);
      drawState = 5;
   }

   /** Start of play: closes the loading card; a continued match's clock goes on from where it stood. */
   public static void clearState()
   {
      closeScreen();
      resetPending = false;
      RaceController.resumeClock();
   }

   private static void closeScreen()
   {
      screenId = -1;
      listSize = rowCount = 0;
      showScore = false;
   }

   /** Sets up a match of gameMode/playMode and loads it (mode 5). */
   static void startMatch(int gameMode, int play)
   {
      RaceController.gameMode = gameMode;
      playMode = play;
      changeCount = appliedChangeCount = 0;
      resumePending = false;
      resetPending = true;
      // Play mode 1 is the season, whose stamina carries over between matches; every other mode
      // rests all players to 5000.
      if (play != 1)
      {
         restEnergy();
      }
      // setupTeams reads playMode and the season stats, so playMode must be set first.
      setupTeams();
      // a match left to the menu is given up; clears the previous match's cards and substitutions
      RaceController.clearMarkers();
      GameScreen.setMode(5);
   }

   private static void restEnergy()
   {
      for (int i = 0; i < energy.length; i++)
      {
         energy[i] = 5000;
      }
   }

   // Fixed teams (names and HUD codes are set in init): position labels, kits and line-ups. Side 0
   // is the human side. The direction bits are those RaceController.setStage(0) gives (side 0
   // attacks toward y = 32015), so Formation.placeAll shows both teams in their own halves from the
   // first frame.
   static void setupTeams()
   {
      // shirt, shorts, socks, keeper shirt, keeper shorts and gloves (ActionTable.kitPalette, via
      // setup[5..9] given to RaceController.applyTeamSetup)
      int[][] kits = { { 0xD01818, 0xF8F8F8, 0xD01818, 0x28A028, 0x202020 },
                       { 0x2040D8, 0x2040D8, 0xF8F8F8, 0xE8C020, 0x303030 } };
      // position label per formation and slot: text id 46 + value (GK, LB, CB, RB, LM, CM, RM,
      // LW, CF, RW, DM, AM, LWB, RWB), for Formation.layouts 4-4-2, 4-3-3, 3-5-2
      positionLabels = new int[][] { { 0, 1, 2, 2, 3, 4, 5, 5, 6, 8, 8 },
                               { 0, 1, 2, 2, 3, 5, 10, 5, 7, 8, 9 },
                               { 0, 2, 2, 2, 12, 5, 11, 5, 13, 8, 8 } };
      for (int side = 0; side < 2; side++)
      {
         // a new match: score and match counts start from 0
         for (int k = 0; k < 16; k++)
         {
            ActorScript.unitFlags[side][k] = 0;
         }
         // line-up by squad number; in the season, suspended players are left out
         for (int slot = 0, p = 0; slot < 11; slot++, p++)
         {
            while (side == 0 && playMode == 1 && (stats[p] & 0x1F8) != 0)
            {
               p++;
            }
            // player() finds a squad player by [54]; choosePlayer sets [45] and [54] the same way
            // for the player coming on.
            ActorScript.actorSlots[side][slot][45] = ActorScript.actorSlots[side][slot][54] = p;
         }
         // cards cleared
         for (int p = 0; p < 20; p++)
         {
            markers[side][p * 3 + 2][0] = 0;
         }
         ActorScript.unitFlags[side][0] = (short) (side == 0 ? 2 : 1);
         // [1] formation (0 4-4-2, 1 4-3-3), [4] frames of possession before the side attacks,
         // [5..9] kit colours
         int[] setup = new int[11];
         // Side 0 gets formation 0 (4-4-2) and side 1 formation 1 (4-3-3).
         setup[1] = side;
         setup[4] = 48;
         System.arraycopy(kits[side], 0, setup, 5, 5);
         RaceController.applyTeamSetup(side, setup);
      }
      // Runs after both sides' setup, so both teams are placed together.
      Formation.placeAll();
      // 4 gives 44 ms per clock second: a half of 45 minutes lasts about 2 minutes
      RaceController.setMatchLength(4);
   }

   /** The loading screen of modes 0, 3 and 5; frame runs from -2 to frameLimit + 1. */
   public static void draw(Graphics g, int frame, int frameLimit)
   {
      g.setClip(0, 0, 240, 320);
      g.setColor(0x103818);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xffffff);
      g.drawRect(40, 190, 159, 9);
      // Width goes from 0 at frame -2 to 156 at frameLimit. With frameLimit 10 and frame 3: 156 *
      // 5 / 12 = 65 pixels.
      g.fillRect(42, 192, 156 * MathUtil.min(frame + 2, frameLimit + 2) / (frameLimit + 2), 6);
      if (fonts[3] != null)
      {
         // The fonts are loaded in step 1, so the first loading frames show only the bar.
         drawText(g, 106, 120, 160, 3, Graphics.TOP | Graphics.HCENTER);
      }
   }

   public static void draw(Graphics g)
   {
      ByteStream.setGraphics(g);
      switch (screenId)
      {
      // the bands that ActionTable opens and closes over the pitch
      case 5:
      case 6:
      case 7:
         if (ActionTable.phase != 5)
         {
            drawBand();
         }
         break;
      default:
         if (listSize + rowCount > 0 || showScore)
         {
            drawPanel(g);
         }
         break;
      }
      // The soft labels are drawn only while no panel is open over the pitch.
      if (GameScreen.mode == 6 && listSize + rowCount == 0 && !showScore)
      {
         g.setClip(0, 0, 240, 320);
         drawText(g, softLabels[0], 2, ActionTable.viewHeight - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
         // the resting label names the left soft key only
         if (softLabels[1] != softLabels[0])
         {
            drawText(g, softLabels[1], 238, ActionTable.viewHeight - 2, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
      if (drawState > 0)
      {
         drawState--;
      }
   }

   /** Band 5 (tutorial), 6 (substitution) or 7 (hint): its text paged by scrollOffset, and its rectangle. */
   private static void drawBand()
   {
      // The key of band 6 is both slots (outgoing << 8 | incoming), so either change rebuilds its
      // text.
      int id = screenId == 6 ? ActorScript.outgoingSlot << 8 | ActorScript.incomingSlot
         : screenId == 5 ? stageValues[0] + stageValues[1] : sideValues[0];
      // The band number in the low three bits keeps the same id in two bands apart. This is
      // computed before bandKey is updated below.
      boolean changed = (id << 3 | screenId) != bandKey;
      // text(id) shares one span, so s is read again every frame; only the line layout is kept.
      ByteString s = screenId == 6 ? bandText : text(id);
      if (screenId == 6 && changed)
      {
         bandText.setLength(0);
         bandText.append(text(149)).append("|").append(text(150)).append(" ");
         bandText.append(makeText(markers[0][ActorScript.outgoingSlot * 3], 0, -1)).append("|");
         bandText.append(text(151)).append(" ");
         bandText.append(makeText(markers[0][ActorScript.incomingSlot * 3], 0, -1));
      }
      // Lines are laid out and measured in font 0, so it must be set before layoutLines and
      // getTotalHeight.
      ByteStream.restoreState(fonts[0]);
      if (changed)
      {
         bandKey = id << 3 | screenId;
         bandLines = ByteStream.layoutLines(s, 224);
      }
      short[] lines = bandLines;
      int height = ByteStream.getTotalHeight();
      // At most four lines are shown. With 6 lines of height 12: scrollStep 48, scrollMax 72, y =
      // 120 - 24 - 6 = 90, h = 60.
      int shown = MathUtil.min(lines[0], 4);
      scrollStep = shown * height;
      scrollMax = lines[0] * height;
      bandRect[1] = 120 - (scrollStep >> 1) - 6;
      bandRect[3] = scrollStep + 12;
      if (screenId == 5)
      {
         // the lesson band: in the strip below the pitch, clear of the players, and of one height
         // for every lesson text, as the texts change while it is open
         bandRect[1] = ActionTable.viewHeight;
         bandRect[3] = 320 - ActionTable.viewHeight;
      }
      // Line numbers count from 1, as lines[0] holds the count. scrollOffset 48 at height 12 gives
      // first = 5, and min(4, 6 - 5 + 1) = 2 lines are drawn.
      int first = scrollOffset / height + 1;
      ByteStream.drawLines(s, lines, first, MathUtil.min(shown, lines[0] - first + 1), 120, bandRect[1] + 6,
         Graphics.TOP | Graphics.HCENTER);
   }

   /** Title, score line, caption, rows and list: full screen in the menus, a panel over the pitch in play. */
   private static void drawPanel(Graphics g)
   {
      boolean full = GameScreen.mode < 6;
      int small = getLineHeight(0) - 1;
      int big = getLineHeight(3) + 4;
      // in play the panel stays above the HUD strip, which is not repainted under it
      int step = MathUtil.min(24, (full ? 220 : ActionTable.viewHeight - 48) / MathUtil.max(listSize, 1));
      // This sum must match the y steps below, or the panel background will not cover what is
      // drawn.
      int height = big + 8 + (showScore ? big : 0) + (caption >= 0 ? big : 0) + rowCount * small
         + (rowCount > 0 ? 8 : 0) + listSize * step + (footer >= 0 ? small : 0);
      // The subtraction binds before the shift: (viewHeight - height) >> 1 centres the panel in
      // the view.
      int y = full ? 24 : ActionTable.viewHeight - height >> 1;
      g.setClip(0, 0, 240, 320);
      g.setColor(0x103818);
      if (full)
      {
         g.fillRect(0, 0, 240, 320);
      }
      else
      {
         g.fillRect(8, y - 8, 224, height + 16);
      }
      drawText(g, listTitle, 120, y, 4, Graphics.TOP | Graphics.HCENTER);
      y += big + 8;
      if (showScore)
      {
         lineText.setLength(0);
         lineText.append(labelTexts[0]).append(" ").append(ActorScript.unitFlags[0][6]).append(" - ");
         lineText.append(ActorScript.unitFlags[1][6]).append(" ").append(labelTexts[1]);
         drawLabel(g, 120, y, 0, lineText, lineText.length, 3, Graphics.TOP | Graphics.HCENTER);
         y += big;
      }
      if (caption >= 0)
      {
         drawText(g, caption, 120, y, 3, Graphics.TOP | Graphics.HCENTER);
         y += big;
      }
      for (int r = 0; r < rowCount * 5; r += 5, y += small)
      {
         drawItem(g, rows[r], 16, y, 0, Graphics.TOP | Graphics.LEFT);
         for (int c = 1; c < 5; c++)
         {
            if (rows[r + c] <= -2)
            {
               // Value columns end at x 128, 158, 188 and 218.
               drawText(g, -rows[r + c], 98 + c * 30, y, 1, Graphics.TOP | Graphics.RIGHT);
            }
            else if (rows[r + c] >= 0)
            {
               lineText.setLength(0);
               lineText.append(rows[r + c]);
               drawLabel(g, 98 + c * 30, y, 0, lineText, lineText.length, 0, Graphics.TOP | Graphics.RIGHT);
            }
         }
      }
      if (rowCount > 0)
      {
         y += 8;
      }
      // a list alone stays centred
      if (full && y < 160 - (listSize * step >> 1))
      {
         y = 160 - (listSize * step >> 1);
      }
      for (int i = 0; i < listSize; i++, y += step)
      {
         if (i == selection)
         {
            g.setColor(0x2e7a44);
            g.fillRect(20, y - 3, 200, step - 2);
         }
         drawItem(g, listItems[i], 120, y, i == selection ? 4 : 3, Graphics.TOP | Graphics.HCENTER);
      }
      if (footer >= 0)
      {
         drawText(g, footer, 120, y, 0, Graphics.TOP | Graphics.HCENTER);
      }
      if (full)
      {
         drawText(g, 107, 4, 316, 0, Graphics.BOTTOM | Graphics.LEFT);
      }
   }

   /** A list item or row label: a text id (with its setting for 101 and 102), or a squad player's name. */
   private static void drawItem(Graphics g, int item, int x, int y, int font, int anchor)
   {
      lineText.setLength(0);
      if (item < 0)
      {
         // Item -1 - p is squad player p: -3 is player 2.
         lineText.append(makeText(markers[0][(-1 - item) * 3], 0, -1));
      }
      else
      {
         lineText.append(text(item));
      }
      if (item == 101 || item == 102)
      {
         lineText.append(": ");
         lineText.append(text((item == 101 ? SoundManager.isEnabled() : vibration) ? 103 : 104));
      }
      drawLabel(g, x, y, 0, lineText, lineText.length, font, anchor);
   }

   /** Menu input of modes 1, 4 and 7: up/down move, fire or left soft choose, right soft back. */
   public static void updateState(int keys, boolean ready)
   {
      if (ready)
      {
         drawState = 5;
      }
      // ActionTable draws CarTable over a held band only on request, and the pitch under the
      // soft-key labels is repainted every frame: the lesson band is requested every frame.
      if (screenId == 5 && GameScreen.mode == 6)
      {
         ActionTable.forceRedraw = true;
      }
      // In mode 6 the keys belong to RaceController and ScriptRunner.
      if (listSize == 0 || GameScreen.mode == 6)
      {
         return;
      }
      if ((keys & 12) != 0)
      {
         // Up adds listSize - 1, which is -1 modulo listSize: from 0 in a list of 3 the cursor
         // goes to 2.
         selection = (selection + ((keys & 4) != 0 ? listSize - 1 : 1)) % listSize;
         drawState = 1;
      }
      else if ((keys & 0x53) != 0)
      {
         // Any of these keys reaches choose, but only bits 0x50 act on entries other than the two
         // settings.
         choose(listItems[selection], keys);
      }
      else if ((keys & 0x20) != 0 && listItems[listSize - 1] == 1)
      {
         // right soft is Back on the screens that have one
         choose(1, 0x10);
      }
   }

   /** Acts on the chosen entry, named by its text id; left and right only change settings. */
   private static void choose(int item, int keys)
   {
      drawState = 1;
      switch (item)
      {
      // The two settings toggle on any choose key, including left and right.
      case 101:
         SoundManager.setEnabled(!SoundManager.isEnabled());
         return;
      case 102:
         SoundManager.setVibrationEnabled(vibration = !vibration);
         return;
      }
      if ((keys & 0x50) == 0)
      {
         return;
      }
      if (item < 0)
      {
         choosePlayer(-1 - item);
         return;
      }
      if (item >= 113 && item <= 115)
      {
         // the tutorial starts at lesson 0; state 0 keeps a lesson state out of other matches
         ScriptRunner.level = 0;
         ScriptRunner.state = 0;
         // Two bytes per entry: 114 gives gameMode 3 and playMode 0.
         startMatch(matchModes[(item - 113) << 1], matchModes[((item - 113) << 1) + 1]);
         return;
      }
      if (item >= 128 && item <= 130)
      {
         // cup tie-break if the tie is drawn: 1 extra time, 2 penalties, 3 both
         RaceController.lastChoice = item - 127;
         startMatch(1, 2);
         return;
      }
      if (item >= 132 && item <= 134)
      {
         // Four bytes per challenge: 133 gives start stage 1, goals 1 to 1, and a margin of 2.
         int c = (item - 132) << 2;
         settings[1] = challenges[c];
         settings[5] = challenges[c + 3];
         startMatch(1, 3);
         // Set after startMatch, because setupTeams clears unitFlags.
         ActorScript.unitFlags[0][6] = challenges[c + 1];
         ActorScript.unitFlags[1][6] = challenges[c + 2];
         return;
      }
      switch (item)
      {
      case 0:
      case 1:
         // OK on a result screen, Back: the substitution screens return to the pause screen
         setScreen(screenId == 12 || screenId == 13 ? pauseScreen : -1);
         break;
      case 105:
         GameScreen.setMode(2);
         break;
      case 110:
         setScreen(36);
         break;
      case 111:
         setScreen(14);
         break;
      case 112:
         setScreen(15);
         break;
      case 116:
         // RaceController resumes the suspended match instead of starting a stage
         resetPending = true;
         GameScreen.setMode(5);
         break;
      case 117:
         GameScreen.setMode(8);
         break;
      case 118:
         GameScreen.setState(4);
         break;
      case 120:
         // Resume: the clock goes on from where it stood, and substitutions asked for are shown
         RaceController.resumeClock();
         play();
         // flushEvent runs only if substitutions were queued during this pause.
         if (appliedChangeCount != changeCount)
         {
            RaceController.flushEvent();
         }
         break;
      case 121:
         setScreen(12);
         break;
      case 122:
         // Quit: the main menu offers to continue the match (not a tutorial lesson)
         resumePending = RaceController.gameMode != 5;
         if (!resumePending)
         {
            RaceController.clearMarkers();
         }
         ScriptRunner.state = 0;
         closeScreen();
         GameScreen.selected = -1;
         GameScreen.setMode(3);
         break;
      case 124:
         // the interval is over: the next period kicks off
         RaceController.setStage(RaceController.stage + 1);
         hintFlags[1] = 0;
         play();
         break;
      case 125:
         // Counted before startMatch, which reads the season stats through setupTeams.
         stats[60]++;
         startMatch(1, 1);
         break;
      case 391:
         // Falls through into 392, so the next lesson is loaded the same way as a retry.
         ScriptRunner.level++;
         // the next lesson starts as a retry of it does
      case 392:
         // ScriptRunner's state 0 loads the lesson again and sets it up
         ScriptRunner.state = 0;
         play();
         break;
      }
   }

   /** Back to play from mode 7; the HUD strip under the panel is repainted. */
   private static void play()
   {
      closeScreen();
      ActionTable.forceRedraw = true;
      RaceController.skipPending = false;
      GameScreen.setMode(6);
   }

   /**
    * Substitution (screens 12 and 13): player p goes off, then p comes on for him at the next
    * stoppage, in the outgoing player's place and role (RaceController shows it on resume).
    */
   private static void choosePlayer(int p)
   {
      if (screenId == 12)
      {
         changeOut = p;
         setScreen(13);
         return;
      }
      // Each substitution takes two entries of changeSlots. Ten entries hold five, which is more
      // than maxChanges.
      int n = appliedChangeCount << 1;
      // changeOut was picked on screen 12, which lists only players that player() finds on the
      // pitch.
      int[] out = player(changeOut);
      int[] in = new int[out.length];
      // A copy of the outgoing player's slot, so the player coming on takes his place and role.
      System.arraycopy(out, 0, in, 0, out.length);
      in[43] = 0;
      in[45] = in[54] = p;
      ActorScript.actionCounts[n + 1] = in;
      changeSlots[n] = changeOut;
      changeSlots[n + 1] = p;
      // 0x10 keeps the player going off out of screen 12. 0x20 keeps the player coming on out of
      // screen 13, which skips both flags (0x60).
      markers[0][changeOut * 3 + 2][0] |= 0x10;
      markers[0][p * 3 + 2][0] |= 0x20;
      // Resume compares this count with changeCount to decide whether to flush the event.
      appliedChangeCount++;
      setScreen(pauseScreen);
   }

   /** Squad player p of the human side if he is on the pitch, else null. */
   private static int[] player(int p)
   {
      for (int slot = 0; slot < 11; slot++)
      {
         if (ActorScript.actorSlots[RaceController.getPlayerSide()][slot][54] == p)
         {
            return ActorScript.actorSlots[RaceController.getPlayerSide()][slot];
         }
      }
      return null;
   }

   private static void addRow(int label, int a, int b, int c, int d)
   {
      if (rowCount < 16)
      {
         int r = rowCount++ * 5;
         rows[r] = label;
         rows[r + 1] = a;
         rows[r + 2] = b;
         rows[r + 3] = c;
         rows[r + 4] = d;
      }
   }

   /** Opens screen id: sets its list, title and rows; the scroll is reset only when the id changes. */
   public static void setScreen(int id)
   {
      // ActionTable opens the band only when it is newly opened, or again while ActionTable is in
      // phase 5.
      if ((id == 5 || id == 6) && (id != screenId || ActionTable.phase == 5))
      {
         // the bands shown in play; nothing else opens ActionTable's band for them
         ActionTable.setState(0, 60);
      }
      // Reopening the same screen, as refresh does, keeps its scroll and cursor.
      if (id != screenId)
      {
         scrollOffset = 0;
         selection = 0;
      }
      screenId = id;
      drawState = 5;
      listSize = rowCount = 0;
      caption = footer = -1;
      showScore = id == 2 || id == 9 || id == 10 || id == 22;
      listTitle = 162;
      // A local copy, also used as scratch by screens 2 and 9.
      int[] score = { ActorScript.unitFlags[0][6], ActorScript.unitFlags[1][6] };
      switch (id)
      {
      case -1:
         listTitle = 109;
         for (int i = 0; i < mainItems.length; i++)
         {
            if ((mainItems[i] != 116 || resumePending) && (mainItems[i] != 117 || (menu.productSlots != null && menu.productSlots.length > 0)))
            {
               listItems[listSize++] = mainItems[i];
            }
         }
         break;
      case 1:
         listTitle = 100;
         System.arraycopy(promptItems, 0, listItems, 0, listSize = promptItems.length);
         break;
      case 5:
         // the tutorial band shows text counters[2] + counters[3]; a new text starts on its first line
         if (stageValues[0] != counters[2] || stageValues[1] != counters[3])
         {
            stageValues[0] = counters[2];
            stageValues[1] = counters[3];
            scrollOffset = 0;
         }
         break;
      case 11:
         // lesson end: next lesson, try again, quit. After the last lesson (mode 4; the band has
         // shown text 374) the tutorial is over and refresh() opens the main menu.
         if (GameScreen.mode == 4)
         {
            ScriptRunner.state = 0;
            break;
         }
         listTitle = 390;
         System.arraycopy(lessonItems, 0, listItems, 0, listSize = lessonItems.length);
         break;
      case 0:
      case 3:
         // pause: resume, substitution (matches), quit
         pauseScreen = id;
         listTitle = 123;
         listItems[listSize++] = 120;
         // Substitutions are offered only from pause screen 0, not from 3.
         if (id == 0 && appliedChangeCount < maxChanges)
         {
            listItems[listSize++] = 121;
         }
         listItems[listSize++] = 122;
         break;
      case 2:
         // the human side's result; in mode 7 the interval, in mode 6 RaceController's keys
         score[0] -= score[1];
         // The difference is flipped so that a positive value always means the human side leads.
         score[0] = RaceController.getPlayerSide() == 0 ? score[0] : -score[0];
         // The difference is clamped to -1..1: a lead gives caption 343, a draw 344, a deficit
         // 345.
         caption = 344 - MathUtil.min(1, MathUtil.max(-1, score[0]));
         footer = 146;
         if (GameScreen.mode == 7)
         {
            pauseScreen = 2;
            // The stage is masked to 0..3 to index the four captions.
            caption = intervalCaptions[RaceController.stage & 3];
            footer = -1;
            listItems[listSize++] = 124;
            if (appliedChangeCount < maxChanges)
            {
               listItems[listSize++] = 121;
            }
         }
         else if (GameScreen.mode == 4)
         {
            footer = -1;
            listItems[listSize++] = 0;
         }
         break;
      case 9:
         listTitle = 137;
         footer = 146;
         for (int i = 0; i < statFlags.length; i++)
         {
            score[0] = ActorScript.unitFlags[0][statFlags[i]];
            score[1] = ActorScript.unitFlags[1][statFlags[i]];
            if (i == 1)
            {
               // Possession as a percentage: 300 and 100 frames give 75 and 25. With no frames the
               // result is 0 and 100.
               int frames = MathUtil.max(1, score[0] + score[1]);
               score[0] = score[0] * 100 / frames;
               score[1] = 100 - score[0];
            }
            addRow(138 + i, -1, score[0], -1, score[1]);
         }
         break;
      case 10:
         footer = 145;
         addRow(144, -1, -1, -1, -1);
         addRow(-1 - ActorScript.manOfMatch, -1, -1, -1, -1);
         break;
      case 12:
      case 13:
         // substitution: a player on the pitch goes off, a squad player on the bench comes on
         // titles 147, 148
         listTitle = 135 + id;
         for (int p = 0; p < 20; p++)
         {
            int[] on = player(p);
            int flags = markers[0][p * 3 + 2][0];
            if (id == 12 ? on != null && on[43] != 2 && (flags & 0x10) == 0
                  : on == null && (flags & 0x60) == 0 && (playMode != 1 || (stats[p] & 0x1F8) == 0)
                     && listSize < 11)
            {
               listItems[listSize++] = (short) (-1 - p);
            }
         }
         listItems[listSize++] = 1;
         break;
      case 14:
      case 15:
         // cup tie-break (title 127) or challenge (131): the three entries after the title, back
         listTitle = id == 14 ? 127 : 131;
         for (int i = 1; i <= 3; i++)
         {
            listItems[listSize++] = (short) (listTitle + i);
         }
         listItems[listSize++] = 1;
         break;
      case 22:
         listTitle = 131;
         // With a margin of 2, a 3-1 score wins (caption 135) and a 2-1 score does not (136).
         caption = score[0] >= score[1] + settings[5] ? 135 : 136;
         listItems[listSize++] = 0;
         break;
      case 36:
         // season: matches played, records with the match they were set in, last man of the match,
         // and the squad's goals, bookings, dismissals and matches still suspended
         listTitle = 126;
         addRow(152, -1, -1, -1, stats[60]);
         // Negative values are text ids: -158 draws text 158.
         addRow(163, -1, -1, -158, -164);
         addRow(153, -1, -1, stats[63], stats[64]);
         addRow(154, -1, -1, stats[61], stats[62]);
         addRow(155, -1, -1, stats[69], stats[72]);
         addRow(156, -1, -1, stats[65], stats[68]);
         if (stats[60] > 0)
         {
            addRow(144, -1, -1, -1, -1);
            addRow(-1 - stats[73], -1, -1, -1, -1);
         }
         addRow(157, -158, -159, -160, -161);
         for (int p = 0; p < 20; p++)
         {
            if (stats[p + 20] != 0 || (stats[p] & 0x38) != 0)
            {
               // stats[p + 20] packs three byte counts. Bits 3..5 of stats[p] hold a count from 0
               // to 7.
               addRow(-1 - p, stats[p + 20] & 0xff, stats[p + 20] >> 8 & 0xff, stats[p + 20] >> 16 & 0xff,
                  (stats[p] & 0x38) >> 3);
            }
         }
         listItems[listSize++] = 125;
         listItems[listSize++] = 1;
         break;
      }
      // Keeps the cursor inside a list that got shorter, for example after a substitution.
      if (selection < 0 || selection >= listSize)
      {
         selection = 0;
      }
   }

   /** The in-match soft labels (text ids), drawn over the pitch in mode 6. */
   public static void setCamera(int leftTextId, int rightTextId)
   {
      softLabels[0] = leftTextId;
      softLabels[1] = rightTextId;
   }

   /** Saves data as 4-byte big-endian ints in record store "rec<id>" (flag: always true). */
   public static void saveRecord(int[] data, int recordId, boolean flag)
   {
      byte[] bytes = new byte[data.length << 2];
      for (int i = 0; i < bytes.length; i++)
      {
         // Byte i is a byte of data[i >> 2], high byte first: i = 5 takes data[1] >> 16.
         bytes[i] = (byte)(data[i >> 2] >> (24 - ((i & 3) << 3)));
      }
      ResourceLoader.saveRecord("rec" + recordId, bytes, bytes.length);
   }

   /** Reads back what saveRecord wrote; data keeps its values when there is no record. */
   private static void loadRecord(int[] data, int recordId)
   {
      byte[] bytes = ResourceLoader.readRecord("rec" + recordId);
      // Only as many ints as both the record and data hold are read; a shorter record leaves the
      // rest of data as it was.
      for (int i = 0; bytes != null && i < data.length && (i << 2) < bytes.length; i++)
      {
         data[i] = 0;
         for (int j = 0; j < 4; j++)
         {
            data[i] = (data[i] << 8) | (bytes[(i << 2) + j] & 0xff);
         }
      }
   }

   /** The text of id; the span is shared, so it is valid until the next call. */
   static ByteString text(int id)
   {
      return ByteStream.getText(id, textSpan);
   }

   private static void drawText(Graphics g, int id, int x, int y, int font, int anchor)
   {
      ByteString s = text(id);
      drawLabel(g, x, y, 0, s, s.length, font, anchor);
   }

   public static void drawLabel(Graphics g, int x, int y, int offset, ByteString text, int length, int font, int anchor)
   {
      ByteStream.setGraphics(g);
      ByteStream.restoreState(fonts[font]);
      ByteStream.drawGlyphs(text, offset, length, x, y, anchor);
   }

   /** Puts text textBase + index into dst (a mode-0 buffer) and returns its length. */
   public static int setLabel(ByteString dst, int textBase, int index)
   {
      dst.setLength(0);
      dst.append(text(textBase + index));
      return dst.length;
   }

   /** A modifiable copy of chars; length -1 takes them up to a '\0' or the end. */
   public static ByteString makeText(char[] chars, int offset, int length)
   {
      if (length < 0)
      {
         // Scans up to the first '\0' or the end of chars.
         for (length = 0; offset + length < chars.length && chars[offset + length] != 0; length++)
         {
         }
      }
      // One shared buffer, valid only until the next makeText call, so callers append the result
      // at once.
      nameText.setLength(length);
      for (int i = 0; i < length; i++)
      {
         nameText.setCharAt(i, chars[offset + i]);
      }
      return nameText;
   }

   /** The line height of font. */
   public static int getLineHeight(int font)
   {
      // Restores the previous font so the caller's drawing state is unchanged.
      Object current = ByteStream.getState();
      ByteStream.restoreState(fonts[font]);
      int height = ByteStream.getTotalHeight();
      ByteStream.restoreState(current);
      return height;
   }

   /** Band phases 0 and 4: nothing to fade, as ActionTable repaints the whole view every frame. */
   public static void fadeScreen(int a, int font, int b, int anchor)
   {
   }

   /** After each band frame: the band keeps its text, scroll and rectangle until it closes. */
   public static void resetView()
   {
   }
}
