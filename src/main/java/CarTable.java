// Declared for the build (issue 2); the front end's behaviour comes with its own issues.
import javax.microedition.lcdui.Graphics;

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
   public static int[] rowHeights = new int[4];
   public static int scrollOffset;
   public static int scrollStep;
   public static int scrollMax;
   public static int scrollX;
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
   public static int[][] rowTable;

   public static ByteString[] labelTexts = new ByteString[2];
   public static ByteString[] digitIcons = new ByteString[2];
   public static ByteString labelBuffer;
   public static ByteString timeText;
   public static ByteString scoreText;
   public static ByteString[][] scoreCache;

   public static void init(GameScreen screen)
   {
   }

   public static void update(int subMode, int step, int selected, int unused)
   {
   }

   public static void advance()
   {
   }

   public static void reset()
   {
   }

   public static void refresh()
   {
   }

   public static void clearState()
   {
   }

   public static void draw(Graphics g, int frame, int frameLimit)
   {
   }

   public static void draw(Graphics g)
   {
   }

   public static void updateState(int keys, boolean ready)
   {
   }

   public static void setScreen(int id)
   {
   }

   public static void setCamera(int leftTextId, int rightTextId)
   {
   }

   public static void saveRecord(int[] data, int recordId, boolean flag)
   {
   }

   public static void drawLabel(Graphics g, int x, int y, int offset, ByteString text, int length, int font, int anchor)
   {
   }

   public static int setLabel(ByteString dst, int textBase, int index)
   {
      return 0;
   }

   public static ByteString makeText(char[] chars, int offset, int length)
   {
      return null;
   }

   public static int getDigitWidth(int font)
   {
      return 0;
   }

   public static void fadeScreen(int a, int font, int b, int anchor)
   {
   }

   public static void resetView()
   {
   }
}
