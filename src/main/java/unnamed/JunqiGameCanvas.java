/*
 * Runs the client of a networked two- or four-player Junqi game on a 208-pixel MIDP canvas. It
 * lays out the local army, lets the player swap pieces before the start, moves pieces checked
 * against a road and rail track graph, and trades board, move, draw, surrender and settings
 * packets through the room controller. onPacket updates the cell store, the turn and the prompts,
 * and key presses drive the cursor, menus and prompts. A java.util.Timer chain animates the
 * waiting spinner and counts prompts down, while onTick runs the move clock under a shared lock.
 * All cell access goes through cellValue and setCell, and startGame must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is both the screen and the listener. startGame registers it with the room controller,
 * so callbacks such as onPacket, onTick and onCommand arrive here, and the menu panels report
 * button presses to onMenuItemAction.
 */
public final class JunqiGameCanvas extends Canvas
  implements GameCallback, UpdateListener, CommandListener, MenuListener
{
  private MIDlet midlet;
  private Display display;
  public MenuItem[] menuButtons;
  public MenuController menuController;
  private Image[][] buttonImages;
  public ChatScreen chatScreen;
  /**
   * Path-search flags. pathBlocked is set when a one-step road link is taken, so no further step
   * may follow it. stepUsed is set once any rail link is taken, after which a road link is
   * refused. tryStep saves and restores both around every branch.
   */
  private boolean pathBlocked;
  private boolean stepUsed;
  /**
   * Column and row of the last landing cell, written by applyMove. When another side has moved,
   * handleMoveAck maps them into screen coordinates to put the cursor there.
   */
  private int lastMoveCol;
  private int lastMoveRow;
  /**
   * Side to move, 0 to 3. Four-seat games step through 0, 1, 2, 3 and skip finished sides;
   * two-seat games alternate between 0 and 2 through 2 - currentSide.
   */
  private int currentSide;
  /**
   * Set by isValidMove when the probed cell is not a station. hasNoMoves keeps walking a ray only
   * while this is true.
   */
  private boolean offTrack;
  /**
   * Counts expired move clocks on the local turn. checkMoveLimit sends a slow-move notice up to
   * the fifth and the 32777 packet from the sixth on; handleSlowMoveNotice adds a warning at
   * exactly five.
   */
  private int delayCount;
  private boolean gameStarted;
  /**
   * True between the fire press that picks a piece and the press that tries its move. tryMove and
   * keyPressed use it to tell a pick from a move.
   */
  private boolean pieceSelected;
  /**
   * Both are indexed by side 0..3. sideDefeated is set when a side's flag falls. sideFinished
   * marks sides removed by eliminateSide; advanceTurn skips them, and they decide whether a
   * partnership has lost.
   */
  private boolean[] sideDefeated;
  private boolean[] sideFinished;
  /**
   * sideDeltas holds the last result per side (-1 lost, 1 won, 0 unscored) and sideTotals the
   * running sums; sendSideTotals sends both.
   */
  private int[] sideDeltas;
  private int[] sideTotals;
  /**
   * Rules in force, taken from applyFullState or handleSettingsChange. When bombFlyEnabled is set,
   * isValidMove lets kind 12 turn on the rail the way kind 8 always may.
   */
  private boolean bombFlyEnabled;
  private boolean mineBlastEnabled;
  /**
   * Seat number worked out in setupGame and copied into boardState[1]. placeBoardPieces then
   * zeroes this field, so later code reads boardState[1] instead.
   */
  private int mySeat;
  /**
   * Chooses the 512-int region of boardState where cells live. placeBoardPieces sets it to 1
   * before any cell is written. Changing it between a write and a read makes existing cells
   * unreadable.
   */
  private int generation;
  /**
   * Board row and column of the selected piece, -1 when there is none. handleMoveAck, tryMove and
   * hasNoMoves set them, and isValidMove reads them as the move's origin.
   */
  private int selCol;
  private int selRow;
  /**
   * The side value from the last move-ack packet. isValidMove compares it with selCol * selRow to
   * choose the starting pathFlag.
   */
  private int lastMoveCode;
  /**
   * Number of occupied seats, counted by loadPlayers. The code has separate branches for 2 and for
   * 4.
   */
  private int seatCount;
  /**
   * Bit of the last step's direction: 64 up, 128 down, 16 left, 32 right, and 1, 2, 4, 8 for the
   * diagonal link kinds. It is -1 at the start of a path, so the first step passes any turn check.
   */
  private int moveDirBits;
  /**
   * Bit 0 set means the search may change direction.
   */
  private int pathFlag;
  /**
   * Track graph in a 33 by 33 grid. The station for board cell (r, c) is at [2r][2c], and the link
   * between two neighbours sits at the odd index between them.
   */
  private int[][] trackMap;
  /**
   * Slot 1 holds the local side and slot 0 another header value. Cells start at index 2 plus the
   * generation offset, and a second region is read alongside them (see cellValue).
   */
  private int[] boardState;
  /**
   * actionGroup holds the five game buttons stacked at actionBarX/Y; menuGroup holds the
   * six-button bar along the bottom edge.
   */
  private MenuPanel actionGroup;
  private MenuPanel menuGroup;
  private MenuItem[] actionButtons;
  private Image[] statusIcons;
  private Image[][] actionIcons;
  /**
   * Set after the first buildMenus, so images and panels are created once per canvas.
   */
  private boolean uiBuilt;
  /**
   * Time of the last heartbeat and free-memory check in onTick. onSessionReady starts it.
   */
  private long lastMemCheck;
  private PlayerInfo[] playerInfos;
  private LayoutRect[] playerRects;
  /**
   * True while the local move clock is counting and drawn.
   */
  private boolean timerActive;
  private LayoutRect[] timerRects;
  /**
   * Seconds left on the move clock. resetTimerCounter and pauseTimer refill it to moveTimeLimit,
   * and onTick counts it down.
   */
  private int timerSeconds;
  /**
   * Bookkeeping for onTick: the last tick time seen (0 means the next tick becomes the baseline)
   * and the milliseconds carried below a whole second.
   */
  private long lastTickTime = 0L;
  private long leftoverMillis = 0L;
  /**
   * Guards timerSeconds, lastTickTime, leftoverMillis and timerPaused between the clock methods
   * and onTick.
   */
  private Object lock;
  /**
   * Indicator slot whose clock is drawn. advanceTurn sets it to seatCount - 1, the local box, and
   * drawTimer only draws when it is 3 with four seats or 1 with two.
   */
  private int timerSeat = 3;
  /**
   * While true, onTick keeps its time base moving but takes no seconds off.
   */
  private boolean timerPaused;
  /**
   * When true, checkTurnTimer also repaints the chat icon corner every second. It is cleared when
   * chat is switched off.
   */
  private boolean chatOpen;

  /**
   * Indexed [x][y] by cursorCell. Cursor moves skip every entry that is 0 or less: the -1 cells
   * outside the cross and the 0 cells in the centre.
   */
  private int[][] boardLayout = { 
    { -1, -1, -1, -1, -1, -1, 30, 50, 30, 50, 30, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 30, 40, 30, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 61, 10, 10, 10, 60, -1, -1, -1, -1, -1, -1 }, 
    { 30, 10, 10, 10, 10, 61, 10, 0, 10, 0, 10, 60, 10, 10, 10, 10, 30 }, 
    { 50, 10, 40, 30, 40, 10, 0, -1, 0, -1, 0, 10, 40, 30, 40, 10, 50 }, 
    { 30, 10, 30, 40, 30, 10, 10, 0, 10, 0, 10, 10, 30, 40, 30, 10, 30 }, 
    { 50, 10, 40, 30, 40, 10, 0, -1, 0, -1, 0, 10, 40, 30, 40, 10, 50 }, 
    { 30, 10, 10, 10, 10, 60, 10, 0, 10, 0, 10, 61, 10, 10, 10, 10, 30 }, 
    { -1, -1, -1, -1, -1, -1, 60, 10, 10, 10, 61, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 30, 40, 30, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1, -1 }, 
    { -1, -1, -1, -1, -1, -1, 30, 50, 30, 50, 30, -1, -1, -1, -1, -1, -1 } };

  /**
   * Screen (x, y) of the cursor box. (-1, -1) hides it during other sides' turns and blocks cursor
   * keys.
   */
  private int[] cursorCell = { -1, -1 };
  /**
   * Screen cell of the picked piece, or the landing cell of the last move; (-1, -1) means none.
   */
  private int[] targetCell = { -1, -1 };
  /**
   * True while the five game buttons hold key focus. Up and down then move between the buttons
   * instead of moving the cursor.
   */
  private boolean actionMenuOpen;
  /**
   * Set once the local layout has been sent, or found in a full-state packet, so tryMove refuses
   * further swaps.
   */
  private boolean movePending;
  /**
   * Seconds per move: 30 by default, otherwise from the server or from accepted settings. The
   * options screen only accepts 30 to 3600.
   */
  private int moveTimeLimit;
  /**
   * Timer behind the spinner and message chains. startTimer replaces it on every step, and the
   * finishing steps set it to null.
   */
  private Timer timer = new Timer();
  /**
   * showSpinner marks that another side is moving; spinnerFrame is the source x of the current
   * 20-pixel frame.
   */
  private boolean showSpinner;
  private int spinnerFrame;
  /**
   * Moves played, raised by advanceTurn each time the turn passes. It is XORed with side numbers
   * in surrender, timeout and draw packets and compared with minMoves.
   */
  private int roundCount;
  /**
   * Intermediate cells of the current or last path. The landing cell itself is not counted.
   */
  private int pathCount;
  /**
   * (x, y) of each intermediate path cell. The capacity of 120 also caps the path count read from
   * move results.
   */
  private int[][] pathCells;
  /**
   * Destination column and row of the running path search; tryStep succeeds when it reaches them.
   */
  private int pathTargetX;
  private int pathTargetY;
  /**
   * Each flag hides its button (draw, surrender) for the rest of the round once the request has
   * gone out.
   */
  private boolean drawSent;
  private boolean giveUpSent;
  /**
   * True while a message box is showing. It blocks menu actions, holds the clock back and sends
   * keys to the message.
   */
  private boolean messageActive;
  /**
   * Height of one text line in lineHeight units.
   */
  private int visibleLines;
  /**
   * Character offsets of the wrapped lines. Slot 0 is always the start of the text, later slots
   * hold the breaks and then the text length, and a 0 after slot 0 ends the list.
   */
  private int[] lineBreaks;
  /**
   * Seconds left before the message closes by itself. The value 1000 marks the layout-pick prompt,
   * which has no countdown and uses a full-height panel.
   */
  private int messageTimer;
  /**
   * showButtons chooses a Yes/No pair over a single button; buttonFocusYes says which of the pair
   * is focused and therefore what an unanswered prompt sends.
   */
  private boolean showButtons;
  private String messageText;
  private boolean buttonFocusYes;
  /**
   * What the open prompt expects. 1 is a reply to a draw offer, 2 a reply to a settings request, 3
   * the player's own draw request and 4 the player's own surrender. Types 0, 10, 11 and 100 send
   * nothing when the prompt closes.
   */
  private short messageType;
  private Form settingsForm;
  private ChoiceGroup settingsChoices;
  private Command okCommand;
  private Command cancelCommand;
  private ChoiceGroup blastChoices;
  private TextField turnLimitField;
  private boolean timeLimitEditable;
  private int[][] armyCells;
  private String savedLayout;
  /**
   * layoutCells holds (row, col, value) for each piece of a layout snapshot, 25 per seat.
   * layoutCodes holds the previewed side's kinds in armyCells order for saveLayout(false).
   * layoutSide is the side being previewed, and layoutPicking marks that prompt.
   */
  private int[][] layoutCells;
  private int[] layoutCodes;
  private int layoutSide;
  private boolean layoutPicking;
  private boolean waitingReply;
  /**
   * Set when the local move has been sent or the clock ran out. tryMove ignores further presses
   * until advanceTurn clears it on the next local turn.
   */
  private boolean turnEnded;
  private Image[] gameImages;
  /**
   * Whether the six-button bar is shown. While it is true, arrow keys go to the menu panels
   * instead of the board.
   */
  private boolean menuShown;
  private int wrapWidth;
  private int charWidth;
  private int lineHeight;
  /**
   * Pixel sizes. pieceSize is the avatar edge, cellSize the pitch between board cells,
   * pieceDrawSize the piece sprite edge, and boardOffsetX/Y the board origin.
   */
  private byte pieceSize;
  private int actionIconW;
  private int actionIconH;
  private int buttonH;
  private byte cellSize;
  private byte pieceDrawSize;
  private byte boardOffsetY;
  private byte boardOffsetX;
  private int seatLeftX;
  private int seatLeftY;
  private int seatTopX;
  private int seatTopY;
  private int seatRightX;
  private int seatRightY;
  private int seatBottomX;
  private int seatBottomY;
  private int indicatorLeftX;
  private int indicatorLeftY;
  private int indicatorTopX;
  private int indicatorTopY;
  private int indicatorRightX;
  private int indicatorRightY;
  private int timerBoxX;
  private int timerBoxY;
  private int labelX;
  private int labelY;
  private int actionBarX;
  private int actionBarY;
  /**
   * Cell value under the cursor, drawn as a one-character tile when positive; -1 hides the tile.
   */
  private int labelCode;
  private byte optionPages;
  private byte optionPage;
  /**
   * Each y packs page * 1000 + y for items pushed beyond the first page, so y / 1000 gives the
   * page and y % 1000 the row position.
   */
  private int[] optionXs;
  private int[] optionYs;
  private int optionStartY;
  private int rowHeight;
  private int selectedOption;
  private int optionCount;
  private boolean optionsOpen;
  /**
   * Values edited on the options screen. They take effect only when the apply key is pressed in
   * keyPressed.
   */
  private boolean soundOption;
  private boolean chatOffOption;
  private boolean autoReadyOption;
  private boolean bombFlyOption;
  private boolean mineBlastOption;
  private int moveLimitOption;
  private TextBox turnLimitBox;
  /**
   * Room controller. The network, players, seat, spectating flag and name all come from it, and
   * startGame registers this canvas as its listener.
   */
  private RoomCanvas controller;
  private StartInfo gameInfo;
  public boolean hasNewChat;
  private boolean chatVisible;
  /**
   * Screen to bring back when chat closes; it is cleared once used.
   */
  public Displayable returnScreen;
  public static int boardColor = 6528512;
  /**
   * Rounds that must be played before draws and surrenders are allowed and before a result is
   * scored.
   */
  private int minMoves;
  public String helpText;

  public JunqiGameCanvas(MIDlet paramMIDlet, RoomCanvas paramRoomCanvas)
  {
    // The 25 army positions as board (row, col) in side 0's frame: rows 11 to 16, columns 6 to 10,
    // without the five cells that stay empty. The same order is used by the default layout in
    // placeBoardPieces, the pieces array in applyFullState and the letter strings of saveLayout
    // and loadLayout.
    this.armyCells = new int[][] { 
      { 11, 6 }, { 11, 7 }, { 11, 8 }, { 11, 9 }, { 11, 10 }, { 12, 6 }, { 12, 8 }, { 12, 10 }, 
      { 13, 6 }, { 13, 7 }, { 13, 9 }, { 13, 10 }, { 14, 6 }, { 14, 8 }, { 14, 10 }, { 15, 6 }, 
      { 15, 7 }, { 15, 8 }, { 15, 9 }, { 15, 10 }, { 16, 6 }, { 16, 7 }, { 16, 8 }, { 16, 9 }, 
      { 16, 10 } };
    // charWidth and lineHeight are the pixel units in which layoutText and drawMessage size the
    // message box.
    this.charWidth = 4;
    this.lineHeight = 4;
    // onSessionReady replaces this with 50 for four seats and 20 otherwise.
    this.minMoves = 50;
    this.helpText = 
      "游戏规则：\n开始作战前，棋盘上只显示自己的棋子，并给用户一个默认阵型，此时用户可以调换棋子，当阵型令用户满意时，可以按下“保存布阵”把当前的阵型存盘，下次使用时可以按下“装入布阵”直接调入。排兵布阵结束，按下“大军出征”，用户的大军就推进到了对方的棋盘上，等对方也按下“大军出征”按钮后，游戏就开始了。\n布阵时注意：炸弹不能放在第一排；地雷只能放在最后两排；军旗只能放在大本营；行营中不能放子。\n走子规则：\n地图上有两种道路：公路（赭黄色）、铁路（黑白相间）。在公路上，棋子每次只能走一步；在铁路上，只要没有棋子阻隔，移动就不受限制。但遇到铁路直角拐弯时，除了“工兵”允许通过外，其他棋子不能通过。另外，大本营中的棋子以及“地雷”，不能移动。\n吃子规则：\n军棋棋子的大小顺序是：司令、军、师、旅、团、营、连、排、兵，小棋遇大棋被吃，相同棋子相遇，则同归于尽；兵能挖地雷；炸弹可于敌子同归于尽。除工兵和炸弹外，其他棋子遇地雷皆败。\n\n功能选项：\n返回：关闭系统菜单，返回游戏界面。\n聊天室：可以同参与游戏的玩家聊天。\n设置：游戏的功能设置。\n用户: 查看用户信息。\n帮助：游戏的使用方法。\n退出：返回到游戏大厅，游戏将会退出。\n\n游戏按钮：\n大军出征：布阵完成准备开始游戏。\n保存布阵：保存当前的布阵图下次可以直接调用。\n装入布阵：装入保存的布阵图。\n祈求和平：提出和棋请求。\n投降自刎：认输。";

    ScreenUtil.setup(this, true);
    this.midlet = paramMIDlet;
    this.controller = paramRoomCanvas;
    this.display = Display.getDisplay(this.midlet);
    this.lock = new Object();
    // 2048 ints cover generation 1. Cell data reaches index 2 + 512 + 288 = 802 and the second
    // region reaches 2 + 1024 + 576 = 1602.
    this.boardState = new int[2048];
    this.sideFinished = new boolean[4];
    this.sideDefeated = new boolean[4];
    this.sideDeltas = new int[4];
    this.sideTotals = new int[4];
    // Room for 120 intermediate cells. handleMoveResult clamps incoming path counts to this size.
    this.pathCells = new int[120][2];
    // 33 = 2 * 17 - 1: one slot for each board cell and one between each pair of neighbours.
    this.trackMap = new int[33][33];
    // Twenty slots, so at most nineteen entries after the start offset.
    this.lineBreaks = new int[20];
    this.layoutCodes = new int[25];
    // Text wider than 168 pixels is wrapped. At charWidth 4 the box is then 42 columns wide.
    this.wrapWidth = 168;

    // Fixed geometry for the 208 by 208 screen. The board origin is (18, 11), cells are 10 pixels
    // apart and sprites 9 pixels wide, so column 16 starts at 18 + 160 = 178.
    this.pieceSize = 20;
    this.cellSize = 10;
    this.pieceDrawSize = 9;
    this.boardOffsetY = 11;
    this.boardOffsetX = 18;
    // Avatar positions for the left, top, right and bottom seats, with spinner indicators beside
    // the first three. The bottom seat uses the numeric clock box at (47, 155) instead.
    this.seatLeftX = 21;
    this.seatLeftY = 50;
    this.seatTopX = 134;
    this.seatTopY = 12;
    this.seatRightX = 169;
    this.seatRightY = 121;
    this.seatBottomX = 56;
    this.seatBottomY = 165;
    this.indicatorLeftX = 41;
    this.indicatorLeftY = 50;
    this.indicatorTopX = 134;
    this.indicatorTopY = 32;
    this.indicatorRightX = 149;
    this.indicatorRightY = 121;
    this.timerBoxX = 47;
    this.timerBoxY = 155;
    // Top-left corner of the game-button column and of the piece label tile.
    this.actionBarX = 137;
    this.actionBarY = 141;
    this.labelX = 46;
    this.labelY = 124;

    // Key shortcuts and further sections are appended to the help text shown by menu button 4 and
    // key 9.
    this.helpText = new StringBuffer().append(this.helpText)
      .append("\n\n快捷键：\n　左软键：唤醒／隐藏功能菜单。\n　右软键：控制游戏按钮“大军出征”、“保存布阵”、“装入布阵”、“祈求和平”、“投降自刎”。\n\n　3：进入聊天室\n　9：游戏帮助\n　＊：声音开关\n　＃：聊天信息开关")
      .append("\n\n示例客服电话：\n000-0000000。\n示例客服信箱：\nsupport@mail.example。")
      .append("\n\n示例手机游戏主页：\nhttp://games.example。")
      .toString();

    // One text line expressed in lineHeight units. With a 12-pixel font, 12 / 4 + 1 = 4, so each
    // wrapped line advances 16 pixels.
    this.visibleLines = (ScreenUtil.font.getHeight() / this.lineHeight + 1);
  }

  /**
   * Reads all images from one resource and cuts up three sheets. Index 6 gives two 8 by 8 status
   * icons, index 7 a 5 by 2 grid of game-button icons, and index 4 a 6 by 2 grid of menu-bar
   * buttons. The three source sheets are dropped afterwards; indexes 1, 2, 3, 5, 8 and 9 stay for
   * the menu hint, chat icon, piece sprites, board, clock digits and spinner.
   */
  private final void loadImages()
  {
    this.gameImages = UiHelper.readImages(getClass().getResourceAsStream("/gameres.png"));

    this.statusIcons = UiHelper.splitImageRow(this.gameImages[6], 8, 8, 2, 0);
    // Each icon cell is a fifth of the sheet wide and half its height.
    this.actionIconW = (this.gameImages[7].getWidth() / 5);
    this.actionIconH = (this.gameImages[7].getHeight() / 2);
    this.actionIcons = UiHelper.splitImageGrid(this.gameImages[7], this.actionIconW, this.actionIconH, 5, 2);
    this.buttonH = (this.gameImages[4].getHeight() / 2);
    this.buttonImages = UiHelper.splitImageGrid(this.gameImages[4], this.gameImages[4].getWidth() / 6, this.buttonH, 6, 2);
    this.gameImages[4] = null; this.gameImages[6] = null; this.gameImages[7] = null;
  }

  /**
   * True when the start info's seat number is 4 or more; setupGame then subtracts 4 from it.
   */
  private final boolean isFourSeats()
  {
    if (this.gameInfo.seat >= 4)
    {
      return true;
    }
    return false;
  }

  /**
   * Registers this canvas as the controller's listener, closes the options screen and sets up the
   * match. The result is setupGame's, which is false when there is no network or no pending
   * packet.
   */
  public final boolean startGame(StartInfo paramGameInfo)
  {
    this.gameInfo = paramGameInfo;
    this.controller.listener = this;

    this.optionsOpen = false;
    return setupGame(this.gameInfo);
  }

  /**
   * Creates the chat screen once, only when chat is enabled in the session and no chat screen
   * exists yet.
   */
  public final void openChat()
  {
    if ((UiHelper.session.chatEnabled) && (this.chatScreen == null)) {
      this.chatScreen = new ChatScreen(this, UiHelper.world.display, this.controller);
    }
  }

  /**
   * Lets the room controller reset the match, then asks the VM for a garbage collection.
   */
  private final void returnToRoom()
  {
    this.controller.resetMatch();
    System.gc();
  }

  /**
   * The canvas is in front again, so the chat screen is no longer visible.
   */
  public final void showNotify()
  {
    this.chatVisible = false;
  }

  /**
   * Code 1 means a chat message arrived: the new-message icon is flagged unless chat is on screen,
   * and its 12-pixel corner is repainted. Code 2 means the chat screen closed: the saved
   * returnScreen, if any, is shown and cleared.
   */
  public final void onChatAction(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      if (!this.chatVisible) {
        this.hasNewChat = true;
      }
      repaintRegion(2);
      break;
    case 2:
      this.chatVisible = false;

      if (null != this.returnScreen) {
        this.display.setCurrent(this.returnScreen);
      }
      this.returnScreen = null;
      return;
    default:
      break;
    }
  }

  /**
   * Opens the chat screen and returns true. It shows a notice and returns false when chat is
   * disabled in the session, or when the room chat has not been joined; in the second case it also
   * calls sendChatSetting(true).
   */
  public final boolean enterChat()
  {
    if (!UiHelper.session.chatEnabled) {
      DialogBox dialog = new DialogBox();

      dialog.notice("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
      return false;
    }

    if (!this.controller.chatOpen) {
      DialogBox dialog = new DialogBox();

      dialog.notice("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
      this.controller.sendChatSetting(true);
      return false;
    }

    this.chatVisible = true;
    this.hasNewChat = false;

    if (null == this.chatScreen) {
      this.chatScreen = new ChatScreen(this, UiHelper.world.display, this.controller);
    }

    this.chatScreen.show(true);
    repaintRegion(2);
    return true;
  }

  /**
   * Draws either the options screen or the game. The game layers are: background, avatars with
   * online marks, menu panels, waiting spinner, move clock, board image, pieces, cursor and target
   * boxes, menu hint, chat icon, piece label, and last any message box. Many callers repaint only
   * part of this through repaintRegion.
   */
  public final void paint(Graphics g)
  {
    // The options screen replaces the game drawing entirely. Items 3 to 5 exist only when
    // openSettings offered six items.
    if (this.optionsOpen) {
      UiHelper.drawBackground(g);
      g.setColor(0);
      UiHelper.drawHeader(g, "游戏设置");

      if (this.optionPages > 1) {
        // items on the first page have y values below 1000
        byte page;
        if ((page = this.optionPage) == 1) page = 0;

        // An item is drawn when the thousands part of its y matches the page, and items on later
        // pages are shifted back by optionPage * 1000. Example: y 2032 on page 2 is drawn at 32.
        if (this.optionYs[0] / 1000 == page) {
          UiHelper.drawCheckbox(g, "声音提示开", this.soundOption, this.optionXs[0], 
            this.optionYs[0] - (this.optionYs[0] > 1000 ? this.optionPage * 1000 : 0), 1);
        }
        if (this.optionYs[1] / 1000 == page) {
          UiHelper.drawCheckbox(g, "禁用聊天室", this.chatOffOption, this.optionXs[1], 
            this.optionYs[1] - (this.optionYs[1] > 1000 ? this.optionPage * 1000 : 0), 1);
        }
        if (this.optionYs[2] / 1000 == page) {
          UiHelper.drawCheckbox(g, "匹配后自动举手", this.autoReadyOption, this.optionXs[2], 
            this.optionYs[2] - (this.optionYs[2] > 1000 ? this.optionPage * 1000 : 0), 1);
        }
        if (this.optionCount > 3) {
          if (this.optionYs[3] / 1000 == page) {
            UiHelper.drawCheckbox(g, "炸弹满天飞", this.bombFlyOption, this.optionXs[3], 
              this.optionYs[3] - (this.optionYs[3] > 1000 ? this.optionPage * 1000 : 0), 1);
          }
          if (this.optionYs[4] / 1000 == page) {
            UiHelper.drawCheckbox(g, "地雷炸弹", this.mineBlastOption, this.optionXs[4], 
              this.optionYs[4] - (this.optionYs[4] > 1000 ? this.optionPage * 1000 : 0), 1);
          }
          if (this.optionYs[5] / 1000 == page) {
            UiHelper.drawLabelValue(g, "每步限时(30~3600)秒", 
              new StringBuffer().append("").append(this.moveLimitOption).toString(), 
              this.optionXs[5], 
              this.optionYs[5] - (this.optionYs[5] > 1000 ? this.optionPage * 1000 : 0));
          }
        }
      } else {
        UiHelper.drawCheckbox(g, "声音提示开", this.soundOption, this.optionXs[0], this.optionYs[0], 1);
        UiHelper.drawCheckbox(g, "禁用聊天室", this.chatOffOption, this.optionXs[1], this.optionYs[1], 1);
        UiHelper.drawCheckbox(g, "匹配后自动举手", this.autoReadyOption, this.optionXs[2], this.optionYs[2], 1);
        if (this.optionCount > 3) {
          UiHelper.drawCheckbox(g, "炸弹满天飞", this.bombFlyOption, this.optionXs[3], this.optionYs[3], 1);
          UiHelper.drawCheckbox(g, "地雷炸弹", this.mineBlastOption, this.optionXs[4], this.optionYs[4], 1);
          UiHelper.drawLabelValue(g, "每步限时(30~3600)秒", 
            new StringBuffer().append("").append(this.moveLimitOption).toString(), 
            this.optionXs[5], this.optionYs[5]);
        }
      }

      // The selection frame uses the same page shift, so it lands on the selected item whatever
      // page is showing.
      UiHelper.drawSelectionBorder(g, this.optionXs[this.selectedOption] - 2, this.optionYs[this.selectedOption] - (
        this.optionYs[this.selectedOption] > 1000 ? this.optionPage * 1000 : 0) - 2, 206, ScreenUtil.rowHeight - 1);
      // The confirm and back buttons sit one row height above the bottom edge; their keys are
      // handled in keyPressed.
      UiHelper.drawButton(g, "确定", 2, 208 - this.rowHeight, 59, this.rowHeight - 1);
      UiHelper.drawButton(g, "返回", 147, 208 - this.rowHeight, 59, this.rowHeight - 1);
      UiHelper.drawScrollArrows(g, this.optionPages, this.optionPage);
      return;
    }

    // The game view starts with a full 208 by 208 fill in the static boardColor.
    g.setColor(boardColor);
    g.fillRect(0, 0, 208, 208);

    g.setColor(255);

    for (int l = 0; l < this.seatCount; l++) {
      // Avatar sprites come from the controller's shared image, two side by side. avatarId 3 uses
      // source x 3 % 2 * 20 = 20.
      UiHelper.drawClippedImage(this.playerRects[l].x, this.playerRects[l].y, this.pieceSize, this.pieceSize, 
        this.controller.avatarImage, this.playerInfos[l].avatarId % 2 * this.pieceSize, 0, g, true);

      // Only players marked online (status 4, see markPlayerOnline) get an icon, so statusIcons[1]
      // is the one drawn here.
      if (this.playerInfos[l].status == 4) {
        g.drawImage(
          this.statusIcons[(this.playerInfos[l].status == 2 ? 0 : 1)], 
          this.playerRects[l].x - 2, 
          this.playerRects[l].y + this.pieceSize - 8, 
          20);
      }
    }

    // Panels are painted before the board image and the pieces, so anything the board covers is
    // drawn over them.
    if (this.menuController != null) {
      this.menuController.paint(g);
    }

    if (this.showSpinner) {
      // The spinner marks whose turn it is. With two seats it always uses indicator 0, the top
      // slot; with four seats rotateDirection turns the side into a slot relative to the local
      // player.
      int j = this.seatCount == 2 ? 0 : rotateDirection(this.currentSide);
      UiHelper.drawClippedImage(
        this.timerRects[j].x, 
        this.timerRects[j].y, 
        20, 
        20, 
        this.gameImages[9], 
        this.spinnerFrame, 
        0, 
        g, 
        true);
    }

    if (this.timerActive) {
      drawTimer(g);
    }

    // The board image sits 2 pixels right of and below the cell origin used for pieces.
    g.drawImage(this.gameImages[5], this.boardOffsetX + 2, this.boardOffsetY + 2, 20);

    drawBoardPieces(g);

    // Both boxes use screen (x, y) cells, and -1 in either coordinate hides a box.
    if ((this.cursorCell[0] >= 0) && (this.cursorCell[1] >= 0)) {
      g.setColor(16776960);
      g.drawRect(this.cursorCell[0] * this.cellSize + this.boardOffsetX - 1, 
        this.cursorCell[1] * this.cellSize + this.boardOffsetY - 1, 
        this.pieceDrawSize + 1, this.pieceDrawSize + 1);
    }
    if ((this.targetCell[0] >= 0) && (this.targetCell[1] >= 0)) {
      g.setColor(16711680);
      g.drawRect(this.targetCell[0] * this.cellSize + this.boardOffsetX - 1, 
        this.targetCell[1] * this.cellSize + this.boardOffsetY - 1, 
        this.pieceDrawSize + 1, this.pieceDrawSize + 1);
    }

    // While the menu bar is hidden, a small image is drawn in the bottom-left corner instead.
    if (!this.menuShown) {
      g.drawImage(this.gameImages[1], 2, 208 - this.buttonH, 20);
    }

    // Drawn in the same 12-pixel corner that repaintRegion(2) refreshes.
    if ((this.hasNewChat) && (UiHelper.session.chatEnabled)) {
      g.drawImage(this.gameImages[2], 196, 1, 20);
    }

    // The label is drawn only for a positive labelCode. Messages are drawn last so they cover
    // everything else.
    if (this.labelCode > 0) drawPieceLabel(g);
    if (this.messageTimer > 0) drawMessage(g);
  }

  /**
   * Draws a small tile for labelCode. labelCode / 100 picks the side's fill, border and shadow
   * colours, and labelCode % 100 - 1 picks one character of the label string. Example: 305 gives
   * side 3's colours and character index 4. The tile is charSize + 4 pixels square at labelX,
   * labelY.
   */
  public final void drawPieceLabel(Graphics paramGraphics)
  {
    int i = this.labelCode % 100 - 1;
    int j = this.labelCode / 100;

    // Each colour array is indexed by side 0..3 and refilled for the border and shadow passes.
    int[] arrayOfInt = { 10491928, 5732951, 7356544, 3026478 };

    paramGraphics.setColor(arrayOfInt[j]);
    paramGraphics.fillRect(this.labelX, this.labelY, ScreenUtil.charSize + 4, ScreenUtil.charSize + 4);

    arrayOfInt[0] = 14976618; arrayOfInt[1] = 11587494; arrayOfInt[2] = 12619206; arrayOfInt[3] = 12829635;
    paramGraphics.setColor(arrayOfInt[j]);
    paramGraphics.drawRect(this.labelX, this.labelY, ScreenUtil.charSize + 4, ScreenUtil.charSize + 4);

    arrayOfInt[0] = 6622477; arrayOfInt[1] = 1785115; arrayOfInt[2] = 4202323; arrayOfInt[3] = 0;
    paramGraphics.setColor(arrayOfInt[j]);
    paramGraphics.drawLine(this.labelX + 1, this.labelY + ScreenUtil.charSize + 4, this.labelX + ScreenUtil.charSize + 4, this.labelY + ScreenUtil.charSize + 4);
    paramGraphics.drawLine(this.labelX + ScreenUtil.charSize + 4, this.labelY, this.labelX + ScreenUtil.charSize + 4, this.labelY + ScreenUtil.charSize + 4);

    paramGraphics.setColor(16777215);
    paramGraphics.drawString("军师旅团营连排兵旗司雷炸".substring(i, i + 1), 
      this.labelX + 2, 
      this.labelY + 2, 
      20);
  }

  /**
   * Handles presses from both panels, and does nothing while a message box or the options screen
   * is up. Menu-bar buttons: 0 hides the bar, 1 opens chat, 2 settings, 3 user info, 4 help and 5
   * exit after a confirmation. Game buttons 0 to 4 start the battle, save, load, ask for a draw
   * and surrender, and each is ignored while waitingReply is set.
   */
  public final void onMenuItemAction(Object paramObject, int paramInt)
  {
    if ((this.messageActive) || (this.optionsOpen)) {
      return;
    }

    if ((paramObject instanceof MenuItem)) {
      // Every press first sends UI command 6, the same command keyPressed sends on most keys.
      UiHelper.sendCommand(6);

      // Spectators, and players before the start, get a plain exit question (dialog 1). During a
      // game the forced-exit warning uses dialog 7, which onCommand only acts on while the game is
      // running.
      if (paramObject == this.menuButtons[5]) {
        if (this.controller.spectating) {
          UiHelper.showDialogWithCallback("提示", "您是否要退出旁观返回大厅？", this, 1);
          return;
        }
        if (this.gameStarted) {
          UiHelper.showDialogWithCallback("提示", "强行退出游戏将被扣分，您是否要强行退出游戏？", this, 7);
        } else {
          UiHelper.showDialogWithCallback("提示", "您是否要退出游戏？", this, 1);
        }
      } else if (paramObject == this.menuButtons[0]) {
        showMenu(false);
        repaintRegion(10);
      } else if (paramObject == this.menuButtons[2]) {
        openSettings();
      } else if (paramObject == this.menuButtons[3]) {
        // With two seats both players are shown in one dialog: seatIndexOf(gameSeat) finds the
        // local entry and 1 minus it finds the other. With four seats the controller's own user
        // view is used.
        if (this.seatCount == 2) {
          StringBuffer localStringBuffer = new StringBuffer();

          localStringBuffer.append(new StringBuffer().append("本家：\n").append(UiHelper.buildUserInfo(this.playerInfos[seatIndexOf(this.controller.gameSeat)].player, false)).toString());
          localStringBuffer.append(new StringBuffer().append("\n\n对家：\n").append(UiHelper.buildUserInfo(this.playerInfos[(1 - seatIndexOf(this.controller.gameSeat))].player, false)).toString());

          DialogBox dialog = new DialogBox();

          dialog.show("用户信息", localStringBuffer.toString(), this, 10, "返回 ", 1);
        } else {
          this.controller.showUserInfo(false);
        }
      } else if (paramObject == this.menuButtons[1]) {
        enterChat();
      } else if (paramObject == this.menuButtons[4]) {
        DialogBox dialog = new DialogBox();

        dialog.show("帮助", this.helpText, this, 10, "返回 ", 1);
      }

      // Game buttons are checked after the menu buttons, and each branch returns, so only one
      // action runs per press.
      if ((paramObject == this.actionButtons[0]) && (!this.waitingReply)) {
        sendBoardState();
        return;
      }
      if ((paramObject == this.actionButtons[1]) && (!this.waitingReply)) {
        // Save and load show a ten-second notice through the message timer, with type 100 so
        // nothing is sent when it closes.
        if (saveLayout(true))
        {
          this.messageText = "成功保存当前布阵图！您可以使用“装入布阵”调出保存的布阵图。";
        } else {
          this.messageText = "保存失败！可能由于您的手机存储空间比较小不能正常保存当前布阵图。";
        }
        this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 100;
        startTimer(this.messageTimer, 25L, 1);
        closeActionMenu();
        return;
      }
      if ((paramObject == this.actionButtons[2]) && (!this.waitingReply)) {
        if (loadLayout())
        {
          this.messageText = "成功装入布阵图！";
        } else {
          this.messageText = "装入布阵图失败！可能由于您没有在手机中存入过布阵图。";
        }
        this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 100;
        startTimer(this.messageTimer, 25L, 1);
        closeActionMenu();
        return;
      }
      // requestDraw and requestSurrender only open a prompt; the packet goes out when the player
      // confirms.
      if ((paramObject == this.actionButtons[3]) && (!this.waitingReply)) {
        requestDraw();
        closeActionMenu();
        return;
      }
      if ((paramObject == this.actionButtons[4]) && (!this.waitingReply)) {
        requestSurrender();
        closeActionMenu();
      }
    }
  }

  public final void onMenuItemSelected(Object paramObject, boolean paramBoolean)
  {
  }

  /**
   * Records whether chat is in front, clears the new-chat flag when it is, and switches back to
   * the saved returnScreen if one was stored.
   */
  public final void setChatActive(boolean paramBoolean)
  {
    this.chatVisible = paramBoolean;
    if (paramBoolean) this.hasNewChat = false;

    if (null != this.returnScreen) {
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
    }

    this.returnScreen = null;
  }

  /**
   * Prepares a new match. It drops old seat data, loads players, builds the UI, fixes the local
   * side, resets board and turn, announces not-ready and opens chat. Returns false without a
   * network or without the controller's pending packet; otherwise returns onSessionReady's result.
   */
  private final boolean setupGame(StartInfo paramGameInfo)
  {
    clearSeatData();

    if (this.controller.network == null) {
      return false;
    }
    this.waitingReply = false;

    loadPlayers();
    buildMenus();

    // Seat numbers of 4 or more are reduced by 4 before use, so 6 becomes 2.
    if (isFourSeats())
    {
      paramGameInfo.seat -= 4;
    }

    this.mySeat = paramGameInfo.seat;

    MessagePacket localMessagePacket;
    // The controller's pending packet must be present before the game can be set up.
    if ((localMessagePacket = this.controller.pendingPacket) == null) {
      return false;
    }

    boolean bool = onSessionReady(localMessagePacket);

    // In two-seat games an odd gameSeat lowers the local side by one. Example: seat 3 with
    // gameSeat 3 gives side 2.
    if ((this.seatCount == 2) && ((this.controller.gameSeat == 1) || (this.controller.gameSeat == 3)))
    {
      this.mySeat -= 1;
    }

    // From here on boardState[1] is the local side. It must be set before resetBoard, because
    // resetTurnState rotates the default army into this side's quadrant.
    this.boardState[1] = this.mySeat;
    this.currentSide = 0;
    this.layoutPicking = false;
    this.moveTimeLimit = 30;
    this.bombFlyEnabled = false;
    this.mineBlastEnabled = false;

    this.hasNewChat = false;

    for (int i = 0; i < this.seatCount; i++) {
      this.sideTotals[i] = 0;
    }
    // Order matters: the board is reset first, then the not-ready status is sent, which reads
    // boardState[1], then chat and the UI flags follow.
    resetBoard();
    sendReadyStatus(false);
    openChat();

    this.turnEnded = false;
    this.messageActive = false;
    this.messageTimer = 0;

    showMenu(false);

    // Spectators get no game buttons.
    if (this.controller.spectating) {
      for (int i = 0; i < this.actionButtons.length; i++)
        this.actionButtons[i].visible = false;
      return bool;
    }
    // On a player's first game only the three layout buttons show, and a ten-second tip opens
    // after 5 ms instead of the usual 25.
    if (!this.controller.introShown) {
      for (int i = 0; i < this.actionButtons.length; i++) {
        this.actionButtons[i].visible = (i <= 2);
      }

      this.messageText = "嘿，指挥官！手机右软键控制屏幕右下角的三个按钮。布阵结束后，按下“大军出征”按钮，你的大军就出发了！";
      this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 100;
      startTimer(this.messageTimer, 5L, 1);
      return bool;
    }

    return bool;
  }

  /**
   * Starts the heartbeat interval used by onTick and sets how many rounds must pass before draws,
   * surrenders and scoring count: 50 with four seats, 20 otherwise. Always returns true.
   */
  private final boolean onSessionReady(MessagePacket paramMessagePacket)
  {
    this.lastMemCheck = System.currentTimeMillis();
    this.minMoves = (this.seatCount == 4 ? 50 : 20);
    return true;
  }

  public final void showNetworkError()
  {
    UiHelper.showAlert("提示", "网络连接已经断开，请点击确定进入大厅。", this.controller);
  }

  /**
   * Picks the message by whether sends are still queued: a backlog gets the blocked-network text,
   * an empty queue the server-timeout text.
   */
  public final void onDisconnectTimeout(int paramInt, long paramLong)
  {
    if (NetworkManager.getPendingCount() > 0) {
      DialogBox dialog = new DialogBox();
      dialog.show("提示消息", "您手机网络已阻塞，请稍候或者退出游戏重新进入。", this);
      return;
    }
    DialogBox dialog = new DialogBox();
    dialog.show("提示消息", "您手机与服务器联系超时，可能网络已中断，建议您退出游戏重新进入。", this);
  }

  /**
   * Builds the images, the six-button menu bar, the five game buttons and the two dialog commands
   * once; later calls return at once. An exception while loading images makes the result false.
   */
  public final boolean buildMenus()
  {
    boolean bool = true;

    if (!this.uiBuilt) {
      try
      {
        loadImages();
      } catch (Exception localException) {
        bool = false;
      }
      LayoutRect rect = new LayoutRect(0, 0);

      this.menuController = new MenuController(this);

      rect.setBounds(0, 0, 208, 208);
      this.menuGroup = new MenuPanel(rect);
      this.menuGroup.showFrame = false;
      this.menuGroup.setListener(this);

      this.menuButtons = new MenuItem[6];
      for (int i = 0; i < this.menuButtons.length; i++) {
        // Bar buttons share the width evenly, 208 / 6 = 34 pixels each, along the bottom buttonH
        // pixels. They stay hidden until showMenu.
        rect.x = (i * (208 / this.menuButtons.length));
        rect.y = (208 - this.buttonH);
        rect.width = (208 / this.menuButtons.length);
        rect.height = this.buttonH;
        this.menuButtons[i] = new MenuItem(rect);
        this.menuButtons[i].setImages(this.buttonImages[i][0], this.buttonImages[i][1], null, null);
        this.menuButtons[i].visible = false;
        this.menuGroup.addItem(this.menuButtons[i]);
      }

      this.menuGroup.visible = true;

      rect.setBounds(0, 0, 208, 208);
      this.actionGroup = new MenuPanel(rect);
      this.actionGroup.showFrame = false;
      this.actionGroup.setListener(this);

      this.actionButtons = new MenuItem[5];
      for (int i = 0; i < this.actionButtons.length; i++) {
        this.actionButtons[i] = new MenuItem();
        this.actionButtons[i].setImages(this.actionIcons[i][0], this.actionIcons[i][1], null, this.actionIcons[i][1]);
        // At first only the three layout buttons (start, save, load) are visible, and spectators
        // see none.
        this.actionButtons[i].visible = (i <= 2);
        if (this.controller.spectating) {
          this.actionButtons[i].visible = false;
        }
        this.actionGroup.addItem(this.actionButtons[i]);
      }

      // Buttons 0 to 2 stack downward one pixel apart. Buttons 3 and 4 reuse roughly the slots of
      // 1 and 2, which is possible because setMenuEnabled never shows both groups together.
      for (int i = 0; i < 5; i++) {
        rect.setBounds(
          this.actionBarX, 
          i == 3 ? this.actionBarY + this.actionIconH : 
          i == 4 ? this.actionBarY + 2 * this.actionIconH : 
          this.actionBarY + i * (this.actionIconH + 1), 
          this.actionIconW, 
          this.actionIconH);
        this.actionButtons[i].layout(rect);
      }
      this.menuController.addPanel(this.actionGroup);
      this.menuController.addPanel(this.menuGroup);
      // Shared OK and Cancel commands for the move-time text box.
      this.okCommand = new Command("确定", Command.OK, 1);
      this.cancelCommand = new Command("取消", Command.CANCEL, 2);
      this.uiBuilt = true;
      return bool;
    }

    return bool;
  }

  /**
   * Rebuilds the track graph, puts the default army in side 0's rows, then lets resetTurnState
   * rotate it to the local side. The order matters because the rotation reads the cells just
   * placed.
   */
  public final void resetBoard()
  {
    setupBoardLayout();
    placeBoardPieces();
    resetTurnState();
  }

  /**
   * Fills the 33 by 33 track grid. Even slots are stations with codes 1 to 3, and odd slots are
   * links. 11 and 12 are one-step horizontal and vertical roads, 13 and 14 one-step diagonals, 21
   * and 22 horizontal and vertical rail, 23 to 26 diagonal rail, and 27 to 34 further straight
   * rail codes accepted by canStep.
   */
  public final void setupBoardLayout()
  {
    for (int i = 0; i < 33; i++) {
      for (int j = 0; j < 33; j++) {
        this.trackMap[i][j] = 0;
      }
    }

    // Grid rows 0 to 10 describe one arm (board rows 0 to 5) in grid columns 12 to 20 (board
    // columns 6 to 10); the loop below copies that arm to the other three.
    this.trackMap[0][12] = 3; this.trackMap[0][13] = 11; this.trackMap[0][14] = 1; this.trackMap[0][15] = 11; this.trackMap[0][16] = 3; this.trackMap[0][17] = 11; this.trackMap[0][18] = 1; this.trackMap[0][19] = 11; this.trackMap[0][20] = 3;
    this.trackMap[1][12] = 12; this.trackMap[1][14] = 12; this.trackMap[1][16] = 12; this.trackMap[1][18] = 12; this.trackMap[1][20] = 12;
    this.trackMap[2][12] = 3; this.trackMap[2][13] = 21; this.trackMap[2][14] = 3; this.trackMap[2][15] = 21; this.trackMap[2][16] = 3; this.trackMap[2][17] = 21; this.trackMap[2][18] = 3; this.trackMap[2][19] = 21; this.trackMap[2][20] = 3;
    this.trackMap[3][12] = 22; this.trackMap[3][13] = 13; this.trackMap[3][14] = 12; this.trackMap[3][15] = 14; this.trackMap[3][16] = 12; this.trackMap[3][17] = 13; this.trackMap[3][18] = 12; this.trackMap[3][19] = 14; this.trackMap[3][20] = 22;
    this.trackMap[4][12] = 3; this.trackMap[4][13] = 11; this.trackMap[4][14] = 2; this.trackMap[4][15] = 11; this.trackMap[4][16] = 3; this.trackMap[4][17] = 11; this.trackMap[4][18] = 2; this.trackMap[4][19] = 11; this.trackMap[4][20] = 3;
    this.trackMap[5][12] = 22; this.trackMap[5][13] = 14; this.trackMap[5][14] = 12; this.trackMap[5][15] = 13; this.trackMap[5][16] = 12; this.trackMap[5][17] = 14; this.trackMap[5][18] = 12; this.trackMap[5][19] = 13; this.trackMap[5][20] = 22;
    this.trackMap[6][12] = 3; this.trackMap[6][13] = 11; this.trackMap[6][14] = 3; this.trackMap[6][15] = 11; this.trackMap[6][16] = 2; this.trackMap[6][17] = 11; this.trackMap[6][18] = 3; this.trackMap[6][19] = 11; this.trackMap[6][20] = 3;
    this.trackMap[7][12] = 22; this.trackMap[7][13] = 13; this.trackMap[7][14] = 12; this.trackMap[7][15] = 14; this.trackMap[7][16] = 12; this.trackMap[7][17] = 13; this.trackMap[7][18] = 12; this.trackMap[7][19] = 14; this.trackMap[7][20] = 22;
    this.trackMap[8][12] = 3; this.trackMap[8][13] = 11; this.trackMap[8][14] = 2; this.trackMap[8][15] = 11; this.trackMap[8][16] = 3; this.trackMap[8][17] = 11; this.trackMap[8][18] = 2; this.trackMap[8][19] = 11; this.trackMap[8][20] = 3;
    this.trackMap[9][12] = 22; this.trackMap[9][13] = 14; this.trackMap[9][14] = 12; this.trackMap[9][15] = 13; this.trackMap[9][16] = 12; this.trackMap[9][17] = 14; this.trackMap[9][18] = 12; this.trackMap[9][19] = 13; this.trackMap[9][20] = 22;
    this.trackMap[10][12] = 3; this.trackMap[10][13] = 21; this.trackMap[10][14] = 3; this.trackMap[10][15] = 21; this.trackMap[10][16] = 3; this.trackMap[10][17] = 21; this.trackMap[10][18] = 3; this.trackMap[10][19] = 21; this.trackMap[10][20] = 3;
    // Grid rows 11 to 21, the central area with its corner codes in columns 11 and 21, are written
    // out in full; the loop does not copy them.
    this.trackMap[11][11] = 26; this.trackMap[11][12] = 28; this.trackMap[11][16] = 22; this.trackMap[11][20] = 30; this.trackMap[11][21] = 24;
    this.trackMap[12][11] = 27; this.trackMap[12][12] = 3; this.trackMap[12][13] = 21; this.trackMap[12][14] = 21; this.trackMap[12][15] = 21; this.trackMap[12][16] = 3; this.trackMap[12][17] = 21; this.trackMap[12][18] = 21; this.trackMap[12][19] = 21; this.trackMap[12][20] = 3; this.trackMap[12][21] = 29;
    this.trackMap[13][12] = 22; this.trackMap[13][16] = 22; this.trackMap[13][20] = 22;
    this.trackMap[14][12] = 22; this.trackMap[14][16] = 22; this.trackMap[14][20] = 22;
    this.trackMap[15][12] = 22; this.trackMap[15][16] = 22; this.trackMap[15][20] = 22;
    this.trackMap[16][11] = 21; this.trackMap[16][12] = 3; this.trackMap[16][13] = 21; this.trackMap[16][14] = 21; this.trackMap[16][15] = 21; this.trackMap[16][16] = 3; this.trackMap[16][17] = 21; this.trackMap[16][18] = 21; this.trackMap[16][19] = 21; this.trackMap[16][20] = 3; this.trackMap[16][21] = 21;
    this.trackMap[17][12] = 22; this.trackMap[17][16] = 22; this.trackMap[17][20] = 22;
    this.trackMap[18][12] = 22; this.trackMap[18][16] = 22; this.trackMap[18][20] = 22;
    this.trackMap[19][12] = 22; this.trackMap[19][16] = 22; this.trackMap[19][20] = 22;
    this.trackMap[20][11] = 33; this.trackMap[20][12] = 3; this.trackMap[20][13] = 21; this.trackMap[20][14] = 21; this.trackMap[20][15] = 21; this.trackMap[20][16] = 3; this.trackMap[20][17] = 21; this.trackMap[20][18] = 21; this.trackMap[20][19] = 21; this.trackMap[20][20] = 3; this.trackMap[20][21] = 31;
    this.trackMap[21][11] = 23; this.trackMap[21][12] = 34; this.trackMap[21][16] = 22; this.trackMap[21][20] = 32; this.trackMap[21][21] = 25;

    // mirror the first arm onto the other three, swapping horizontal and vertical link codes
    for (int i = 0; i < 11; i++) {
      for (int j = 12; j < 21; j++) {
        // Example: trackMap[0][13] = 11 is copied unchanged to [32][19], the half-turn position,
        // and copied as 12 to [19][32] and [13][0], where the link runs the other way.
        int k = this.trackMap[i][j];

        this.trackMap[(32 - i)][(32 - j)] = k;
        switch (k) {
        case 11:
          k = 12; break;
        case 12:
          k = 11; break;
        case 21:
          k = 22; break;
        case 22:
          k = 21; break;
        default:
          break;
        }
        this.trackMap[(32 - j)][(32 - i)] = k;
        this.trackMap[j][i] = k;
      }
    }
  }

  /**
   * Switches the cell store to generation 1 and clears all 289 cells. Except for spectators, it
   * then writes the default 25-piece army into side 0's rows 11 to 16 as plain kinds 1 to 12;
   * resetTurnState later moves it to the local side.
   */
  public final void placeBoardPieces()
  {
    // generation must be set before any setCell, since it decides where cells are stored.
    // boardState[0] and the mySeat field are reset here as well.
    this.generation = 1;
    this.boardState[0] = 2; this.mySeat = 0;

    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        setCell(i, j, 0);
      }
    }

    if (!this.controller.spectating) {
      setCell(11, 6, 5);
      setCell(11, 7, 8);
      setCell(11, 8, 1);
      setCell(11, 9, 8);
      setCell(11, 10, 5);
      setCell(12, 6, 7);
      setCell(12, 8, 6);
      setCell(12, 10, 7);
      setCell(13, 6, 2);
      setCell(13, 7, 12);
      setCell(13, 9, 12);
      setCell(13, 10, 2);
      setCell(14, 6, 4);
      setCell(14, 8, 6);
      setCell(14, 10, 4);
      setCell(15, 6, 3);
      setCell(15, 7, 10);
      setCell(15, 8, 8);
      setCell(15, 9, 3);
      setCell(15, 10, 11);
      setCell(16, 6, 11);
      setCell(16, 7, 9);
      setCell(16, 8, 11);
      setCell(16, 9, 7);
      setCell(16, 10, 6);
    }
  }

  /**
   * Clears all per-round state: clock, spinner, selection, round count, side flags and
   * sent-request flags. It puts the cursor on screen cell (6, 11), moves the army to the local
   * quadrant and shows the layout buttons.
   */
  public final void resetTurnState()
  {
    this.showSpinner = false;
    setTimerActive(false);

    this.timerPaused = false;
    this.drawSent = false; this.giveUpSent = false;
    this.lastMoveCode = 0; this.delayCount = 0; this.gameStarted = false; this.pieceSelected = false;

    this.selCol = -1; this.selRow = -1; this.lastMoveCol = -1; this.lastMoveRow = -1;
    // (6, 11) is the screen position of the first army cell, board row 11, column 6 for side 0.
    this.cursorCell[0] = 6; this.cursorCell[1] = 11;
    this.targetCell[0] = -1; this.targetCell[1] = -1; this.roundCount = 0; this.movePending = false;

    for (int i = 0; i < 4; i++) this.sideFinished[i] = false;
    for (int i = 0; i < 4; i++) this.sideDefeated[i] = false;
    for (int i = 0; i < 4; i++) this.sideDeltas[i] = 0;

    // Side 0 keeps the army in place. Any other side moves each piece with a value from 1 to 99
    // into its own quadrant and adds side * 100; with side 2, the 5 at (11, 6) becomes 205 at (5,
    // 10). These moves match mapCoordinates rotations 3, 2 and 1 for sides 1, 2 and 3.
    if (this.boardState[1] != 0)
    {
      for (int i = 11; i < 17; i++) {
        for (int j = 6; j < 11; j++) {
          int k;
          if ((k = cellValue(i, j)) > 0 && k < 100) {
            setCell(i, j, 0);
            if (this.boardState[1] == 2) {
              setCell(16 - i, 16 - j, k + 200);
            }
            else if (this.boardState[1] == 3) {
              setCell(16 - j, i, k + 300);
            }
            else if (this.boardState[1] == 1)
              setCell(j, 16 - i, k + 100);
          }
        }
      }
    }
    // Switches the buttons back to the layout set.
    setMenuEnabled(false);
    this.turnEnded = false;
  }

  /**
   * Spectators send nothing. A ready flag first sends a 22-byte packet. Every call then sends the
   * local side, with the top bit set when ready (side 2 ready gives 0x80000002), and stores the
   * flag in the session.
   */
  public final void sendReadyStatus(boolean paramBoolean)
  {
    if (this.controller.spectating) return;

    MessagePacket localMessagePacket;
    if (paramBoolean) {
      localMessagePacket = new MessagePacket(22);

      localMessagePacket.setInt(0, 562);
      localMessagePacket.setInt(4, 14);
      localMessagePacket.setShort(8, paramBoolean ? (short) 1 : (short) 0);
      localMessagePacket.setShort(10, (short) 1);
      this.controller.network.send(localMessagePacket, -1);
    }

    UiHelper.session.ready = paramBoolean;

    localMessagePacket = new MessagePacket(12);

    localMessagePacket.setInt(0, -2147450870);
    localMessagePacket.setInt(4, 0);
    localMessagePacket.setInt(8, paramBoolean ? this.boardState[1] | 0x80000000 : this.boardState[1]);
    this.controller.network.send(localMessagePacket, -1);
  }

  /**
   * Routes each incoming packet by its code to a handler. Unknown codes are ignored, and the
   * result is always true.
   */
  public final boolean onPacket(int paramInt, MessagePacket paramMessagePacket)
  {
    switch (paramInt) {
    case -2147483134:
      returnToRoom();
      break;
    case -2147483093:
      handlePlayerList(paramMessagePacket);
      break;
    case -2147450878:
      handleMoveResult(paramMessagePacket);
      break;
    case -2147450876:
      handleDrawReply(paramMessagePacket);
      break;
    case -2147450875:
      handleLayoutSnapshot(paramMessagePacket);
      break;
    case -2147450873:
      handleSettingsChange(paramMessagePacket);
      break;
    case -2147450870:
      applyCells(paramMessagePacket);
      break;
    case 553:
      markPlayerOnline(paramMessagePacket);
      break;
    case 554:
      markPlayerOffline(paramMessagePacket);
      break;
    case 32768:
      applyBoardSnapshot(paramMessagePacket);
      break;
    case 32769:
      handleMoveAck(paramMessagePacket);
      break;
    case 32771:
      handleStartTurn(paramMessagePacket);
      break;
    case 32772:
      handleDrawOffer(paramMessagePacket);
      break;
    case 32774:
      applyFullState(paramMessagePacket);
      break;
    case 32775:
      handleSettingsRequest(paramMessagePacket);
      break;
    case 32776:
      handleSlowMoveNotice(paramMessagePacket);
      break;
    case 32777:
      handleDefeatNotice(paramMessagePacket);
      break;
    case 32779:
      handleCheckMove(paramMessagePacket);
      break;
    default:
      break;
    }

    return true;
  }

  /**
   * Applies one side's layout from a board packet. Offset 8 names the side, and cell (i, j) sits
   * at 12 + 68 * i + 4 * j. Only values of that side are written: with side 2 the value 205 is
   * applied, while 0, 5 or 305 leave the local cell unchanged.
   */
  private final void applyBoardSnapshot(MessagePacket paramMessagePacket)
  {
    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        int k;
        if ((k = paramMessagePacket.getInt(12 + 4 * i * 34 / 2 + 4 * j)) > 100 * paramMessagePacket.getInt(8)
          && k < 100 * paramMessagePacket.getInt(8) + 100)
        {
          setCell(i, j, k);
        }
      }
    }
    repaintRegion(-1);
  }

  // cells are stored obfuscated: xor with row*col and offset by a shadow entry
  public final int cellValue(int paramInt1, int paramInt2)
  {
    int i = paramInt1 * 17;
    int j = this.generation * 512;

    return (this.boardState[(2 + j + i + paramInt2)] - this.boardState[(2 + j * 2 + 2 * (i + paramInt2))] ^ paramInt2 * paramInt1) - this.generation;
  }

  /**
   * Inverse of cellValue: adds generation, XORs with row * col, then adds the second-region entry.
   * Arguments are row then column, and there is no bounds check, so values read from packets are
   * first tested with isBoardCell.
   */
  public final void setCell(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramInt1 * 17;
    int j = this.generation * 512;

    this.boardState[(2 + j + i + paramInt2)] = (paramInt3 + this.generation ^ paramInt2 * paramInt1);

    this.boardState[(2 + j + i + paramInt2)] += this.boardState[(2 + j * 2 + 2 * (i + paramInt2))];
  }

  /**
   * Restores a whole game from a full-state packet. The side to move is at 8, the round count at
   * 12, totals at 16, rule flags and limit at 44 to 52, defeated and finished flags at 72 and 88,
   * the phase at 32 and the selection at 36 and 40. Cells start at 104, each XORed with the side
   * to move. waitingReply blocks the game buttons and the fire key until handlePlayerList or a new
   * setupGame clears it.
   */
  private final void applyFullState(MessagePacket paramMessagePacket)
  {
    this.waitingReply = true;
    boolean hasFlag = false;
    this.currentSide = paramMessagePacket.getInt(8);

    for (int j = 0; j < 17; j++) {
      for (int k = 0; k < 17; k++) {
        int l = paramMessagePacket.getInt(104 + 4 * j * 34 / 2 + 4 * k) ^ this.currentSide;

        if (!this.controller.spectating) {
          // If any decoded cell has kind 1 (value % 100 == 1), movePending is set, which makes
          // tryMove refuse layout swaps. Spectators never set it.
          hasFlag = l % 100 == 1 ? true : hasFlag;
        }
        setCell(j, k, l);
      }
    }
    for (int j = 0; j < 4; j++) this.sideTotals[j] = paramMessagePacket.getInt(16 + j * 4);
    for (int j = 0; j < 4; j++) this.sideDefeated[j] = (paramMessagePacket.getInt(72 + j * 4) != 0);
    for (int j = 0; j < 4; j++) this.sideFinished[j] = (paramMessagePacket.getInt(88 + j * 4) != 0);

    this.bombFlyEnabled = (paramMessagePacket.getInt(44) != 0);
    this.mineBlastEnabled = (paramMessagePacket.getInt(48) != 0);
    this.moveTimeLimit = paramMessagePacket.getInt(52);
    this.movePending = hasFlag;

    // Phase 2 means layout again, and the default army is written back. For a non-zero local side
    // it is rotated by seatCount - side with four seats (side 1 uses 3) or by the side itself with
    // two. Any other phase sets gameStarted when it is 1 and shows the in-game buttons.
    if (paramMessagePacket.getInt(32) == 2) {
      if (this.boardState[1] != 0) {
        int[] arrayOfInt1 = { -1, -1 };
        int[] pieces = { 5, 8, 1, 8, 5, 7, 6, 7, 2, 12, 12, 2, 4, 6, 4, 3, 10, 8, 3, 
          11, 11, 9, 11, 7, 6 };

        for (int n = 0; n < 25; n++) {
          mapCoordinates(
            this.armyCells[n][0], 
            this.armyCells[n][1], 
            this.seatCount == 2 ? this.boardState[1] : 
            this.seatCount - this.boardState[1], 
            arrayOfInt1);
          setCell(arrayOfInt1[0], arrayOfInt1[1], pieces[n] + 100 * this.boardState[1]);
        }
      }
      else {
        setCell(11, 6, 5);
        setCell(11, 7, 8);
        setCell(11, 8, 1);
        setCell(11, 9, 8);
        setCell(11, 10, 5);
        setCell(12, 6, 7);
        setCell(12, 8, 6);
        setCell(12, 10, 7);
        setCell(13, 6, 2);
        setCell(13, 7, 12);
        setCell(13, 9, 12);
        setCell(13, 10, 2);
        setCell(14, 6, 4);
        setCell(14, 8, 6);
        setCell(14, 10, 4);
        setCell(15, 6, 3);
        setCell(15, 7, 10);
        setCell(15, 8, 8);
        setCell(15, 9, 3);
        setCell(15, 10, 11);
        setCell(16, 6, 11);
        setCell(16, 7, 9);
        setCell(16, 8, 11);
        setCell(16, 9, 7);
        setCell(16, 10, 6);
      }
    }
    else {
      this.gameStarted = (paramMessagePacket.getInt(32) == 1);
      setMenuEnabled(true);
    }

    this.roundCount = 0;
    if (this.gameStarted) {
      // advanceTurn(false) prepares the clock, spinner and cursor for currentSide without passing
      // the turn; the round count is restored after it.
      advanceTurn(false);

      this.roundCount = paramMessagePacket.getInt(12);
    }

    // -1 at offset 36 means nothing is selected, and the cursor returns to (6, 11). Otherwise the
    // selection and the cursor both take the values sent.
    if (paramMessagePacket.getInt(36) != -1) {
      this.selCol = paramMessagePacket.getInt(36);
      this.selRow = paramMessagePacket.getInt(40);
      this.cursorCell[0] = paramMessagePacket.getInt(36);
      this.cursorCell[1] = paramMessagePacket.getInt(40);
      return;
    }
    this.selRow = -1;
    this.selCol = -1;
    this.cursorCell[0] = 6; this.cursorCell[1] = 11;
  }

  /**
   * Announces that the side to move let its clock run out, then passes the turn. For the local
   * side the time limit can no longer be edited, and at exactly the fifth delay a last warning is
   * added. onMoveFinished with -1969 also clears the selection.
   */
  private final void handleSlowMoveNotice(MessagePacket paramMessagePacket)
  {
    this.messageText = new StringBuffer()
      .append("［")
      .append(this.playerInfos[seatIndexOf(this.currentSide)].userName)
      .append("］")
      .append("大军行动迟缓，贻误战机！")
      .toString();
    if (this.currentSide == this.boardState[1]) this.timeLimitEditable = false;

    if ((this.currentSide == this.boardState[1]) && 
      (this.delayCount == 5)) {
      this.messageText = new StringBuffer()
        .append(this.messageText)
        .append("您已经5次拖延战机！如再拖延战机，您的军队将会自动撤出战场。")
        .toString();
    }

    onMoveFinished(0, 0, -1969);
    this.showButtons = false; this.messageActive = true; this.messageTimer = 10;
    startTimer(this.messageTimer, 25L, 1);
  }

  /**
   * Starts play: the game is marked running, the target box is cleared and the current side's turn
   * is prepared without rotating.
   */
  private final void handleStartTurn(MessagePacket paramMessagePacket)
  {
    this.gameStarted = true;
    this.targetCell[1] = -1;
    this.targetCell[0] = -1;
    advanceTurn(false);

    UiHelper.sendCommand(8);
  }

  /**
   * Decodes the selection the mover announced in sendPieceMove. Dividing by 1997 and XORing with
   * currentSide + 197 restores the column: for side 0 and column 8, 8 ^ 197 = 205 is sent as
   * 409385, and 409385 / 1997 = 205, 205 ^ 197 = 8. The row uses 1969 and 169 in the same way.
   * This only works while currentSide is the sender's side.
   */
  private final void handleMoveAck(MessagePacket paramMessagePacket)
  {
    this.selCol = (paramMessagePacket.getInt(12) / 1997 ^ this.currentSide + 197);
    this.selRow = (paramMessagePacket.getInt(16) / 1969 ^ this.currentSide + 169);

    this.lastMoveCode = paramMessagePacket.getInt(8);

    // For another side's move, the cursor jumps to the last landing cell in screen coordinates and
    // the label shows what is there.
    if (this.currentSide != this.boardState[1]) {
      mapCoordinates(this.lastMoveCol, this.lastMoveRow, 
        this.seatCount == 2 ? this.boardState[1] : 
        this.boardState[1] == 0 ? 0 : this.seatCount - this.boardState[1], 
        this.cursorCell);

      updateLabelCode();
    }
    repaintRegion(-1);
  }

  /**
   * Applies the outcome of a move: landing column and row at 12 and 16, outcome at 20, path count
   * at 48, and results at 32 to 44 for sides whose flags fell. The moving piece is read from the
   * selection that handleMoveAck set, so that packet must arrive first.
   */
  private final void handleMoveResult(MessagePacket paramMessagePacket)
  {
    boolean bool = false;

    int j = paramMessagePacket.getInt(12); int k = paramMessagePacket.getInt(16); int l = paramMessagePacket.getInt(24); int i1 = paramMessagePacket.getInt(28);
    if (!isBoardCell(k, j)) {
      return;
    }
    int i2 = cellValue(this.selRow, this.selCol);

    // Outcome 3 empties the landing cell, 2 leaves its occupant, and anything else puts the moving
    // piece there. Each branch sends a different UI command.
    if (paramMessagePacket.getInt(20) == 3) {
      setCell(k, j, 0);
      UiHelper.sendCommand(7);
    }
    else {
      if (paramMessagePacket.getInt(20) != 2) {
        setCell(k, j, i2);
      }
      UiHelper.sendCommand(1);
    }

    if (paramMessagePacket.getInt(20) > 0) bool = true;

    // The path count is clamped to 0..120, the size of pathCells.
    int count = paramMessagePacket.getInt(48);
    this.pathCount = count < 0 ? 0 : Math.min(count, this.pathCells.length);
    for (int i = 0; i < this.pathCount; i++) {
      this.pathCells[i][0] = paramMessagePacket.getInt(40 + i * 4);
      this.pathCells[i][1] = paramMessagePacket.getInt(40 + (i + 1) * 4);
    }

    // applyMove erases the origin and marks the landing cell, which is why the origin value had to
    // be read first.
    applyMove(j, k, i2, bool);

    // A result of 4 at offset 40 stops here, before flag and elimination handling.
    if (paramMessagePacket.getInt(40) == 4) {
      return;
    }

    // the flag positions of defeated sides are packed into the high and low halves
    if ((paramMessagePacket.getInt(32) > 0) && isSide(l)) {
      this.sideDefeated[l] = true;
      int packed;
      int col = (packed = (paramMessagePacket.getInt(44) & ~0xffff) / 65536) & 0xFF;
      if (isBoardCell(col, (packed - col) / 256)) {
        setCell(col, (packed - col) / 256, 9 + l * 100);
      }
    }
    if ((paramMessagePacket.getInt(36) > 0) && isSide(i1)) {
      this.sideDefeated[i1] = true;
      int packed;
      int col = (packed = paramMessagePacket.getInt(44) & 0xFFFF) & 0xFF;
      if (isBoardCell(col, (packed - col) / 256)) {
        setCell(col, (packed - col) / 256, 9 + i1 * 100);
      }
    }

    // Result 5 means a flag was taken. The loser at offset 24 is eliminated with a message naming
    // the winner at offset 28. When eliminateSide ends the round, the turn is not advanced,
    // because resetTurnState has already restarted everything.
    if ((paramMessagePacket.getInt(40) == 5) && isSide(l) && (seatIndexOf(l) >= 0) && (seatIndexOf(i1) >= 0)) {
      if (eliminateSide(l, new StringBuffer()
        .append("［")
        .append(this.playerInfos[seatIndexOf(l)].userName)
        .append("］军旗被［")
        .append(this.playerInfos[seatIndexOf(i1)].userName)
        .append("］擒获！［")
        .append(this.playerInfos[seatIndexOf(l)].userName)
        .append("］全军覆没。")
        .toString())) {
        return;
      }
      if (this.seatCount == 2) {
        setTimerActive(false);
        return;
      }
    }
    // Otherwise the turn passes to the next side that has not finished.
    advanceTurn(true);
  }

  /**
   * Guard for side numbers read from packets: only 0..3 index the side arrays.
   */
  private final boolean isSide(int side) {
    return (side >= 0) && (side < this.sideDefeated.length);
  }

  /**
   * True for a row and column inside the 17 by 17 board.
   */
  private final boolean isBoardCell(int row, int col) {
    return (row >= 0) && (row < 17) && (col >= 0) && (col < 17);
  }

  /**
   * Starting resets the countdown to the full limit; stopping pauses it and refills it. In both
   * cases the clock box is repainted.
   */
  private final void setTimerActive(boolean paramBoolean) {
    if (paramBoolean) {
      resetTimerCounter();
      this.timerActive = true;
    } else {
      pauseTimer();
      this.timerActive = false;
    }

    repaintRegion(1);
  }

  /**
   * Draws the local clock as 7 by 8 digit sprites from the digit strip, digit d at source x 7 * d,
   * right-aligned in a box sized by the limit's digit count. It draws only for the local slot,
   * with no spinner and no blocking prompt, and not while the count still equals the limit.
   * Example: limit 120 with 45 left gives a box 21 wide, 4 at x + 7 and 5 at x + 14.
   */
  private final void drawTimer(Graphics paramGraphics) {
    if (this.timerActive && (this.timerSeat == 3 && this.seatCount == 4 || this.timerSeat == 1 && this.seatCount == 2) 
      && !this.showSpinner && (this.messageType > 2 || !this.messageActive))
    {
      if (this.moveTimeLimit == this.timerSeconds) return;
      // At ten seconds or less, every repaint sends UI command 9.
      if (this.timerSeconds <= 10) {
        UiHelper.sendCommand(9);
      }
      LayoutRect rect = this.timerRects[(this.seatCount - 1)];
      int s = this.timerSeconds;
      paramGraphics.setColor(0);
      paramGraphics.fillRect(rect.x, rect.y, 
        this.moveTimeLimit > 999 ? 28 : this.moveTimeLimit > 99 ? 21 : 14, 
        8);

      if (s < 10) {
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 21 : this.moveTimeLimit > 99 ? 14 : this.moveTimeLimit > 10 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * s, 0, paramGraphics, true);
        return;
      }
      if (s < 100) {
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 14 : this.moveTimeLimit > 99 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * (s / 10), 0, paramGraphics, true);
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 21 : this.moveTimeLimit > 99 ? 14 : this.moveTimeLimit > 10 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * (s - s / 10 * 10), 0, paramGraphics, true);
        return;
      }
      if (s < 1000) {
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * (s / 100), 0, paramGraphics, true);
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 14 : this.moveTimeLimit > 99 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * (s % 100 / 10), 0, paramGraphics, true);
        UiHelper.drawClippedImage(rect.x + (this.moveTimeLimit > 999 ? 21 : this.moveTimeLimit > 99 ? 14 : this.moveTimeLimit > 10 ? 7 : 0), 
          rect.y, 7, 8, this.gameImages[8], 7 * (s % 100 - s % 100 / 10 * 10), 0, paramGraphics, true);
        return;
      }
      // Four-digit counts get one 7-pixel column per digit. Example: 1234 gives rest 234 and tens
      // 34.
      int rest = s - s / 1000 * 1000;
      int tens = rest - rest / 100 * 100;
      UiHelper.drawClippedImage(rect.x, rect.y, 7, 8, this.gameImages[8], 7 * (s / 1000), 0, paramGraphics, true);
      UiHelper.drawClippedImage(rect.x + 7, rect.y, 7, 8, this.gameImages[8], 7 * (rest / 100), 0, paramGraphics, true);
      UiHelper.drawClippedImage(rect.x + 14, rect.y, 7, 8, this.gameImages[8], 7 * (tens / 10), 0, paramGraphics, true);
      UiHelper.drawClippedImage(rect.x + 21, rect.y, 7, 8, this.gameImages[8], 7 * (tens - tens / 10 * 10), 0, paramGraphics, true);
    }
  }

  /**
   * Runs under the lock so onTick never sees half a reset. A zero lastTickTime makes the next tick
   * a new baseline, the carry is dropped and the count is refilled.
   */
  private final void resetTimerCounter()
  {
    synchronized (this.lock) {
      this.lastTickTime = 0L;
      this.leftoverMillis = 0L;
      this.timerSeconds = this.moveTimeLimit;
    }
  }

  /**
   * Under the lock: stops the countdown and refills it. onTick still moves its time base forward
   * while paused.
   */
  private final void pauseTimer() {
    synchronized (this.lock) {
      this.timerPaused = true;
      this.timerSeconds = this.moveTimeLimit;
    }
  }

  /**
   * Receives the current time in milliseconds. Roughly every 59 seconds it sends a network
   * heartbeat and, with under 100 KB free, asks for a collection. While the clock runs, elapsed
   * time plus the carried remainder become whole seconds. Example: last tick 10000, now 11700 and
   * carry 500 give 2200 ms, so 2 seconds come off and 200 are carried.
   */
  public final void onTick(long paramLong)
  {
    if (paramLong - this.lastMemCheck > 59000L) {
      if (this.controller.network != null) this.controller.network.sendHeartbeat();

      this.lastMemCheck = paramLong;

      if (Runtime.getRuntime().freeMemory() < 102400L) {
        System.gc();
        Thread.yield();
      }
    }

    if (this.timerActive) {
      synchronized (this.lock) {
        // After a reset the baseline is zero, so the first tick counts nothing.
        if (0L == this.lastTickTime) {
          this.lastTickTime = paramLong;
        }

        long l = paramLong - this.lastTickTime + this.leftoverMillis;
        this.lastTickTime = paramLong;

        if (l < 1000L) {
          this.leftoverMillis = l;
          return;
        }

        int i = (int)(l / 1000L);
        this.leftoverMillis = (l % 1000L);
        // While paused the carry is still updated, but no seconds come off.
        if (!this.timerPaused) {
          this.timerSeconds -= i;
        }
        checkTurnTimer();
      }
    }
  }

  /**
   * At zero the count is refilled, and checkMoveLimit reports the delay once per turn because of
   * turnEnded. turnEnded also stops tryMove from sending a late move.
   */
  private final void checkTurnTimer()
  {
    if (this.timerSeconds <= 0) {
      this.timerSeconds = this.moveTimeLimit;
      if (!this.turnEnded) {
        checkMoveLimit();
      }
      this.turnEnded = true;
    }
    if (this.chatOpen) {
      repaintRegion(2);
    }
    if (this.timerActive) {
      repaintRegion(1);
    }
  }

  /**
   * Only for the local player during a game. It counts the delay; up to the fifth it sends the
   * 8-byte 32776 notice. From the sixth it sends the 32-byte 32777 packet with side ^ roundCount
   * and the player's name, the same layout sendDrawOrGiveUp uses when giving up.
   */
  private final void checkMoveLimit() {
    if ((!this.controller.spectating) && 
      (this.currentSide == this.boardState[1]) && 
      (this.gameStarted)) {
      this.delayCount += 1;

      if (this.delayCount > 5) {
        MessagePacket localMessagePacket = new MessagePacket(32);

        localMessagePacket.setInt(0, 32777);
        localMessagePacket.setInt(4, 24);
        localMessagePacket.setInt(8, this.currentSide ^ this.roundCount);
        localMessagePacket.setBytes(12, this.controller.myName.getBytes(), this.controller.myName.getBytes().length);
        this.controller.network.send(localMessagePacket, -1);
        return;
      }
      MessagePacket localMessagePacket = new MessagePacket(8);

      localMessagePacket.setInt(0, 32776);
      localMessagePacket.setInt(4, 0);
      this.controller.network.send(localMessagePacket, -1);
    }
  }

  /**
   * Builds per-seat rectangles. Index seatCount - 1 is the local bottom seat, whose timerRects
   * entry is the 28 by 10 digit box; the others are 20 by 20 spinner spots. Two seats use only the
   * top and bottom positions.
   */
  private final void createLayouts()
  {
    this.timerRects = new LayoutRect[this.seatCount];
    this.playerRects = new LayoutRect[this.seatCount];

    if (this.seatCount == 2) {
      this.timerRects[0] = new LayoutRect(this.indicatorTopX, this.indicatorTopY, 20, 20);
      this.timerRects[1] = new LayoutRect(this.timerBoxX, this.timerBoxY, 28, 10);
      this.playerRects[0] = new LayoutRect(this.seatTopX, this.seatTopY);
      this.playerRects[1] = new LayoutRect(this.seatBottomX, this.seatBottomY);
      return;
    }
    this.timerRects[0] = new LayoutRect(this.indicatorLeftX, this.indicatorLeftY, 20, 20);
    this.timerRects[1] = new LayoutRect(this.indicatorTopX, this.indicatorTopY, 20, 20);
    this.timerRects[2] = new LayoutRect(this.indicatorRightX, this.indicatorRightY, 20, 20);
    this.timerRects[3] = new LayoutRect(this.timerBoxX, this.timerBoxY, 28, 10);
    this.playerRects[0] = new LayoutRect(this.seatLeftX, this.seatLeftY);
    this.playerRects[1] = new LayoutRect(this.seatTopX, this.seatTopY);
    this.playerRects[2] = new LayoutRect(this.seatRightX, this.seatRightY);
    this.playerRects[3] = new LayoutRect(this.seatBottomX, this.seatBottomY);
  }

  /**
   * Repaints one area and waits for it through serviceRepaints, so timer threads continue only
   * after the screen is updated. 1 is the local clock, 2 the chat icon corner, 3 and 6 the current
   * side's indicator, 4 the game-button column and 10 the menu bar. Any other value, such as -1,
   * repaints the whole screen.
   */
  private final void repaintRegion(int paramInt)
  {
    int x = 0; int y = 0; int i = 208; int j = 208;

    switch (paramInt) {
    case 1:
      // Case 1 repaints the local box, timerRects[seatCount - 1], and repaints nothing when
      // timerSeat is out of range.
      if ((this.timerSeat >= 0) && (this.timerSeat < this.timerRects.length)) {
        x = this.timerRects[(this.seatCount - 1)].x;
        y = this.timerRects[(this.seatCount - 1)].y;
        i = 30; j = 8;
        break;
      }
      return;
    case 2:
      x = 196; y = 0;
      i = 12; j = 12;
      break;
    case 3:
      x = this.timerRects[rotateDirection(this.currentSide)].x;
      y = this.timerRects[rotateDirection(this.currentSide)].y;
      i = 20; j = 20;
      break;
    case 4:
      x = this.actionBarX; y = this.actionBarY;
      i = this.actionIconW; j = this.actionIconH * 4;
      break;
    case 6:
      x = this.timerRects[rotateDirection(this.currentSide)].x;
      y = this.timerRects[rotateDirection(this.currentSide)].y;
      i = this.timerRects[rotateDirection(this.currentSide)].width;
      j = this.timerRects[rotateDirection(this.currentSide)].height;
      break;
    case 10:
      x = 0; y = 208 - this.buttonH;
      i = 208; j = this.buttonH;
      break;
    default:
      break;
    }

    repaint(x, y, i, j);
    serviceRepaints();
  }

  /**
   * Sends the whole board as 289 decoded ints after the local side: 12 + 289 * 4 = 1168 bytes,
   * 1160 after the 8-byte header. Afterwards the layout is locked (movePending), the in-game
   * buttons replace the layout ones and button focus is released.
   */
  public final void sendBoardState()
  {
    MessagePacket localMessagePacket;
    (localMessagePacket = new MessagePacket(1168)).setInt(0, 32768);
    localMessagePacket.setInt(4, 1160);
    localMessagePacket.setInt(8, this.boardState[1]);

    int offset = 12;
    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        localMessagePacket.setInt(offset, this.cellValue(i, j));
        offset += 4;
      }
    }

    this.controller.network.send(localMessagePacket, -1);
    this.movePending = true;
    setMenuEnabled(true);
    closeActionMenu();
  }

  /**
   * Draws every non-empty cell rotated so the local side is at the bottom: mapCoordinates with
   * rotation 3 - side, then x from 16 minus the second result. For side 0, cell (row, col) lands
   * at screen (col, row). The sprite column is the kind (kind 13 uses column 0) and the sprite row
   * is the owning side, value / 100.
   */
  public final void drawBoardPieces(Graphics paramGraphics)
  {
    int[] arrayOfInt = { 0, 0 };

    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        int k;
        if ((k = cellValue(i, j)) != 0) {
          mapCoordinates(j, i, 3 - this.boardState[1], arrayOfInt);
          int l = k >= 100 ? k % 100 : k;

          UiHelper.drawClippedImage(
            (16 - arrayOfInt[1]) * this.cellSize + this.boardOffsetX, 
            arrayOfInt[0] * this.cellSize + this.boardOffsetY, 
            this.pieceDrawSize, 
            this.pieceDrawSize, 
            this.gameImages[3], 
            l == 13 ? 0 : l * this.pieceDrawSize, 
            k / 100 * this.pieceDrawSize, paramGraphics, true);
        }
      }
    }
  }

  /**
   * Rotates (i, j) by a number of quarter turns into out: 0 keeps it, 1 gives (16 - j, i), 2 gives
   * (16 - i, 16 - j) and 3 gives (j, 16 - i). Example: (11, 6) under 2 becomes (5, 10). Other
   * counts leave out unchanged.
   */
  public final void mapCoordinates(int i, int j, int paramInt3, int[] arrayOfInt)
  {
    switch (paramInt3) {
    case 0:
      arrayOfInt[0] = i;
      arrayOfInt[1] = j;
      return;
    case 1:
      arrayOfInt[0] = (16 - j);
      arrayOfInt[1] = i;
      return;
    case 2:
      arrayOfInt[0] = (16 - i);
      arrayOfInt[1] = (16 - j);
      return;
    case 3:
      arrayOfInt[0] = j;
      arrayOfInt[1] = (16 - i);
      break;
    default:
      break;
    }
  }

  /**
   * Removes every piece of the side and marks it finished. The round ends with two seats, or when
   * the side's partner is already finished. Then the losers get -1 and the winners +1, short
   * rounds are zeroed, the totals are updated and sent, the board is reset and true is returned.
   * Otherwise the message is shown and false returned, so the caller passes the turn.
   */
  public final boolean eliminateSide(int paramInt, String paramString)
  {
    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        int m;
        if ((m = cellValue(i, j)) > 100 * paramInt && m < 100 * paramInt + 100) {
          setCell(i, j, 0);
        }
      }
    }

    int partner = 0;
    int next;
    int nextPartner = 0;
    // Example with four seats and side 3: partner 5 - 4 = 1, next 0, nextPartner 2. With two seats
    // the sides are 0 and 2, so the winner is the partner.
    if ((partner = paramInt + 2) > 3) partner -= 4;
    if (this.seatCount == 4) {
      if ((next = paramInt + 1) > 3) next = 0;
      if ((nextPartner = next + 2) > 3) nextPartner -= 4;
    }
    else {
      next = partner;
    }
    boolean over = false;
    this.sideFinished[paramInt] = true;
    if ((this.seatCount == 4) && (this.sideFinished[partner])) over = true;
    else if (this.seatCount == 2) over = true;

    if (over) {
      if (this.seatCount == 4) {
        this.sideDeltas[paramInt] = -1;
        this.sideDeltas[partner] = -1;
        this.sideDeltas[next] = 1;
        this.sideDeltas[nextPartner] = 1;
      }
      else {
        this.sideDeltas[paramInt] = -1;
        this.sideDeltas[next] = 1;
      }

      // The local result picks the UI command, 5 for a win and 4 otherwise, before any zeroing
      // below.
      if (this.sideDeltas[this.boardState[1]] == 1) UiHelper.sendCommand(5); else {
        UiHelper.sendCommand(4);
      }
      // Rounds shorter than minMoves end unscored.
      if (this.roundCount < this.minMoves) {
        for (int i = 0; i < 4; i++) {
          this.sideDeltas[i] = 0;
        }
      }
      for (int i = 0; i < 4; i++) {
        this.sideTotals[i] += this.sideDeltas[i];
      }
      // The side to move is advanced before sending, so the totals packet carries the next
      // starter.
      if (this.seatCount == 4) {
        this.currentSide += 1;
        if (this.currentSide > this.seatCount - 1) this.currentSide = 0;
      }
      else this.currentSide = (2 - this.currentSide);
      sendSideTotals();

      this.messageText = paramString;
      this.showButtons = false; this.messageActive = true; this.messageTimer = 10;
      startTimer(this.messageTimer, 25L, 1);
      // placeBoardPieces and resetTurnState start a fresh layout phase.
      placeBoardPieces();
      resetTurnState();
      return true;
    }

    this.messageText = paramString;
    this.showButtons = false; this.messageActive = true; this.messageTimer = 10;
    startTimer(this.messageTimer, 25L, 1);
    UiHelper.sendCommand(3);
    return false;
  }

  /**
   * Runs one step after the given delay: mode 0 advances the spinner through restartTimer, mode 1
   * counts the message down through tickTimer. The previous Timer is cancelled and replaced on
   * each call, so at most one step is pending. Each step schedules the next by calling back here,
   * forming a chain.
   */
  public final void startTimer(final int paramInt1, final long paramLong, final int paramInt2)
  {
    if (this.timer != null) this.timer.cancel();
    this.timer = new Timer();
    TimerTask localTimerTask = new TimerTask() {
      public final void run() {
        // A step whose chain was ended elsewhere, with timer set to null, does nothing.
        if (timer != null) {
          switch (paramInt2) {
          case 0:
            restartTimer(paramInt1, paramLong, 0);
            return;
          case 1:
            tickTimer(paramInt1, paramLong, 1);
            break;
          default:
            break;
          }
        }
      }
    };
    this.timer.schedule(localTimerTask, paramLong);
  }

  /**
   * Spinner step, synchronized with tickTimer. While showSpinner is set, the frame moves 0, 20,
   * 40, 60, 80 and back to 0, the screen is repainted and the next step is scheduled with the same
   * delay. Otherwise the chain ends.
   */
  private final synchronized void restartTimer(int paramInt1, long paramLong, int paramInt2)
  {
    if (this.showSpinner) {
      this.spinnerFrame = (this.spinnerFrame + 20 > 80 ? 0 : this.spinnerFrame + 20);
      repaintRegion(-1);
      startTimer(paramInt1, paramLong, paramInt2);
      return;
    }
    repaintRegion(-1);
    this.timer.cancel();
    this.timer = null;
  }

  /**
   * Message countdown. While the first argument is positive, each step takes one off messageTimer
   * and reschedules a second later; at zero the message is hidden and the next step gets -1. That
   * last step ends the chain, sends any pending answer and restarts the local clock or the
   * spinner. Example: messageTimer 10 gives ten steps, the first after the initial delay, then a
   * final step a second later.
   */
  private final synchronized void tickTimer(int paramInt1, long paramLong, int paramInt2)
  {
    if (paramInt1 > 0) {
      this.messageTimer -= 1;
      if (this.messageTimer <= 0) {
        paramInt1 = -1; this.messageActive = false;
      }
      startTimer(paramInt1, 1000L, paramInt2);
      repaintRegion(-1);
      return;
    }
    this.messageActive = false;
    this.timer.cancel(); this.timer = null;

    // sendPendingReply acts on messageType. Handlers that have already answered set it to 0 or
    // 100, so no second reply goes out.
    sendPendingReply();
    if (this.gameStarted) {
      if (this.currentSide == this.boardState[1]) {
        this.showSpinner = false;
        // The local clock restarts only when messageType is below 3. After the player's own draw
        // or surrender request it stays off.
        if (this.messageType < 3) {
          setTimerActive(true);
        }
        this.timerPaused = false;
      } else if (this.gameStarted) {
        this.showSpinner = true;
        startTimer(1, 250L, 0);
      }
    }
    this.messageType = 0;
    repaintRegion(-1);
  }

  /**
   * Sets up whose turn it is, and does nothing before the game starts. With true, the turn first
   * passes to the next side not finished (four seats count 0 to 3, two seats swap 0 and 2) and
   * roundCount grows by one. The local side then gets its clock, cursor and a no-move check; other
   * sides get the spinner and a hidden cursor.
   */
  public final void advanceTurn(boolean paramBoolean) {
    if (!this.gameStarted) return;

    this.labelCode = -1;

    if (paramBoolean) {
      do {
        if (this.seatCount == 4) {
          this.currentSide += 1;
          if (this.currentSide > 3) this.currentSide = 0;
        }
        else
        {
          this.currentSide = (2 - this.currentSide);
        }
      } while (this.sideFinished[this.currentSide]);

      this.roundCount += 1;
    }

    if (this.currentSide == this.boardState[1]) {
      this.turnEnded = false;
      this.showSpinner = false;
      this.timerSeat = (this.seatCount - 1);
      // The clock starts only if no message is showing; the message countdown starts it when the
      // message closes.
      setTimerActive(!this.messageActive);
      this.timerPaused = false;

      // The cursor starts on the last landing cell if one is marked, and on (6, 11) otherwise.
      this.cursorCell[0] = (this.targetCell[0] != -1 ? this.targetCell[0] : 6);
      this.cursorCell[1] = (this.targetCell[0] != -1 ? this.targetCell[1] : 11);
      this.targetCell[1] = -1;
      this.targetCell[0] = -1;

      // With no legal move left, the local player sends the same packet as giving up, carrying
      // side ^ roundCount.
      if (hasNoMoves()) {
        MessagePacket localMessagePacket;
        (localMessagePacket = new MessagePacket(32)).setInt(0, 32777);
        localMessagePacket.setInt(4, 24);
        localMessagePacket.setInt(8, this.boardState[1] ^ this.roundCount);
        localMessagePacket.setBytes(12, this.controller.myName.getBytes(), this.controller.myName.getBytes().length);
        this.controller.network.send(localMessagePacket, -1);
      }

      this.pieceSelected = false;
      repaintRegion(-1);
      return;
    }
    this.showSpinner = (!this.messageActive);
    setTimerActive(false);

    this.cursorCell[1] = -1;
    this.cursorCell[0] = -1;
    // Messages of type 3 or more (the player's own requests) are dropped so the spinner can start
    // at once.
    if (this.messageType > 2) {
      this.showSpinner = true; this.messageActive = false; this.messageTimer = 0;
      startTimer(1, 250L, 0);
      return;
    }
    if (!this.messageActive)
      startTimer(1, 250L, 0);
  }

  /**
   * false shows layout buttons 0 to 2 (start, save, load); true shows in-game buttons 3 and 4
   * (draw, surrender) unless already used this round. Spectators get none. The button column is
   * repainted.
   */
  public final void setMenuEnabled(boolean paramBoolean)
  {
    if (this.controller.spectating) {
      for (int i = 0; i < 5; i++) {
        this.actionButtons[i].visible = false;
      }

      return;
    }

    for (int i = 0; i < 5; i++) {
      this.actionButtons[i].visible = (i < 3 ? !paramBoolean : paramBoolean);
    }

    if (paramBoolean)
    {
      this.actionButtons[3].visible = (!this.drawSent);
      this.actionButtons[4].visible = (!this.giveUpSent);
    }

    repaintRegion(4);
  }

  /**
   * Shows or hides the six-button bar together with its panel. Showing it focuses the first
   * button, and hiding it clears focus.
   */
  private final void showMenu(boolean paramBoolean) {
    this.menuGroup.visible = paramBoolean;

    for (int i = 0; i < this.menuButtons.length; i++) {
      this.menuButtons[i].visible = paramBoolean;
    }

    if (paramBoolean) this.menuGroup.setFocus(this.menuButtons[0]); else {
      this.menuGroup.clearFocus();
    }
    this.menuShown = paramBoolean;
  }

  /**
   * Records the landing cell and marks it as the target box in screen coordinates, using the same
   * rotation as handleMoveAck. It then empties the origin found through selRow and selCol and
   * clears them.
   */
  public final void applyMove(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean) {
    this.lastMoveCol = paramInt1;
    this.lastMoveRow = paramInt2;

    mapCoordinates(this.lastMoveCol, this.lastMoveRow, 
      this.seatCount == 2 ? 
      this.boardState[1] : 
      this.boardState[1] == 0 ? 0 : this.seatCount - this.boardState[1], 
      this.targetCell);

    setCell(this.selRow, this.selCol, 0);
    this.selRow = -1;
    this.selCol = -1;
  }

  /**
   * Passes the turn. Only code -1969 (slow-move notices) also clears the selection; -1998
   * (surrender notices) keeps it.
   */
  public final void onMoveFinished(int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt3 != -1998 && paramInt3 == -1969) {
      this.selRow = -1;
      this.selCol = -1;
    }
    advanceTurn(true);
  }

  /**
   * Turns a side into an indicator index relative to the local side, so the local side always maps
   * to 3, the bottom clock box. Local 0 subtracts 1, local 1 adds 2, local 2 adds 1, all wrapping
   * within 0..3, and local 3 keeps the side. Example: local 1 and side 3 give 1.
   */
  public final int rotateDirection(int paramInt)
  {
    switch (this.boardState[1]) {
    case 0:
      paramInt = paramInt - 1 < 0 ? 3 : paramInt - 1;
      break;
    case 1:
      paramInt = paramInt + 2 > 3 ? paramInt - 2 : paramInt + 2;
      break;
    case 2:
      paramInt = paramInt + 1 > 3 ? 0 : paramInt + 1;
      break;
    default:
      break;
    }
    return paramInt;
  }

  /**
   * Finds the playerInfos index whose level equals the side. With two seats the side is first
   * raised by one when gameSeat plus side is odd; gameSeat 1 and side 2 look for level 3. Returns
   * -1 when no player matches.
   */
  private final int seatIndexOf(int paramInt)
  {
    if ((this.seatCount == 2) && ((this.controller.gameSeat + paramInt) % 2 == 1)) paramInt++;
    for (int i = 0; i < this.seatCount; i++) {
      if (this.playerInfos[i].level == paramInt) return i;
    }
    return -1;
  }

  /**
   * Accepts a surrender or timeout notice only when the XORed side equals the side to move; side 2
   * sent in round 7 arrives as 5, and 5 ^ 7 = 2. The side is eliminated with a message, and if the
   * round goes on the turn passes without clearing the selection.
   */
  private final void handleDefeatNotice(MessagePacket paramMessagePacket)
  {
    int i = paramMessagePacket.getInt(8);
    paramMessagePacket.getCString(12);
    if ((i ^ this.roundCount) != this.currentSide) {
      return;
    }
    String str = new StringBuffer()
      .append("［")
      .append(paramMessagePacket.getCString(12))
      .append("］")
      .append("面对滚滚乌江，痛心疾首：“非吾不能，天亡我也！”说罢，横刀自刎")
      .toString();

    if (!eliminateSide(this.currentSide, str)) onMoveFinished(0, 0, -1998);
  }

  /**
   * Acts on the target cell, the picked piece, and the cursor. In a game with nothing picked yet,
   * it announces the target piece through sendPieceMove. With a piece picked, it validates the
   * move to the cursor and sends the path. Before the game, it swaps the two cells of the local
   * army when the placement rules allow. Returns false when a rule refuses the action.
   */
  public final boolean tryMove() {
    int[] arrayOfInt1 = { this.targetCell[0], this.targetCell[1] };
    int[] arrayOfInt2 = { this.cursorCell[0], this.cursorCell[1] };
    toSeatCoords(arrayOfInt1); toSeatCoords(arrayOfInt2);

    // Kind of the target piece relative to the local side: own pieces give 1 to 12, while other
    // sides' pieces and empty cells give other values.
    int i2 = cellValue(arrayOfInt1[0], arrayOfInt1[1]) - this.boardState[1] * 100;

    if (this.gameStarted) {
      if (this.turnEnded) return false;
      if (!this.pieceSelected) {
        // These eight screen cells are the headquarters cells of the four arms. Pieces there, like
        // mines (kind 11), cannot be picked.
        if (((this.targetCell[1] == 16) || (this.targetCell[1] == 0)) && ((this.targetCell[0] == 7) || (this.targetCell[0] == 9)) 
          || ((this.targetCell[1] == 7) || (this.targetCell[1] == 9)) && ((this.targetCell[0] == 16) || (this.targetCell[0] == 0)))
        {
          updateTarget(true); return false;
        }
        if (i2 == 11) {
          updateTarget(true); return false;
        }
        int[] arrayOfInt3 = { -1, -1 };
        mapCoordinates(this.targetCell[0], this.targetCell[1], 
          this.boardState[1] == 3 ? 0 : 3 - this.boardState[1], 
          arrayOfInt3);

        if (this.turnEnded) return false;
        // Sends column then row of the picked piece in board coordinates; handleMoveAck on every
        // client turns them into the selection.
        sendPieceMove(arrayOfInt1[1], arrayOfInt1[0]);
        this.pieceSelected = true;
      } else {
        // Pointing at an own or allied piece drops the selection instead of moving.
        if (isSideCell(1)) {
          this.selRow = -1; this.selCol = -1;
          updateTarget(true); return false;
        }
        if (isSideCell(2)) {
          this.selRow = -1; this.selCol = -1;
          updateTarget(true); return false;
        }
        this.selCol = arrayOfInt1[1];
        this.selRow = arrayOfInt1[0];
        // A valid move ends the local turn at once, pausing the clock and setting turnEnded before
        // the path is sent, so a late clock expiry or a second press cannot send again.
        if (isValidMove(arrayOfInt2[1], arrayOfInt2[0]))
        {
          if (this.turnEnded) return false;

          this.timerPaused = true;
          this.turnEnded = true;
          sendPathSnapshot(arrayOfInt2[1], arrayOfInt2[0], i2);
          this.pieceSelected = true;
        } else { this.pieceSelected = true; }
      }
    }
    else {
      // Layout phase, and nothing may change once the layout was sent. i3 is the kind of the
      // cursor piece. The rules are checked in screen coordinates, where the local army always
      // fills rows 11 to 16.
      if (this.movePending) return false;
      int i3 = cellValue(arrayOfInt2[0], arrayOfInt2[1]) - this.boardState[1] * 100;

      // placement rules: bombs not on the front row, mines only on the last two rows,
      // the flag only in a headquarters, nothing in a camp
      if ((i2 == 12) && (this.cursorCell[1] == 11)) {
        updateTarget(true); return false;
      }
      if ((i3 == 12) && (this.targetCell[1] == 11)) {
        updateTarget(true); return false;
      }
      // Example: moving a mine to screen row 14 fails because 14 < 15.
      if ((i2 == 11) && (this.cursorCell[1] < 15)) {
        updateTarget(true); return false;
      }
      if ((i3 == 11) && (this.targetCell[1] < 15)) {
        updateTarget(true); return false;
      }
      if ((i2 == 9) && ((this.cursorCell[1] != 16) || ((this.cursorCell[0] != 7) && (this.cursorCell[0] != 9)))) {
        updateTarget(true); return false;
      }
      if ((i3 == 9) && ((this.targetCell[1] != 16) || ((this.targetCell[0] != 7) && (this.targetCell[0] != 9)))) {
        updateTarget(true); return false;
      }
      // The camp cells are (7, 12), (9, 12), (8, 13), (7, 14) and (9, 14) in screen coordinates;
      // only the cursor cell is tested against them.
      if (((this.cursorCell[0] == 7) || (this.cursorCell[0] == 9)) && ((this.cursorCell[1] == 12) || (this.cursorCell[1] == 14)) 
        || (this.cursorCell[0] == 8) && (this.cursorCell[1] == 13)) {
        updateTarget(true); return false;
      }
      // Each kind is written back with the local side's hundreds added. updateTarget(false) then
      // leaves the target on the cursor cell, so keyPressed sees cursor and target equal and
      // clears the selection.
      setCell(arrayOfInt1[0], arrayOfInt1[1], i3 + this.boardState[1] * 100);
      setCell(arrayOfInt2[0], arrayOfInt2[1], i2 + this.boardState[1] * 100);
      updateTarget(false);
    }

    return true;
  }

  /**
   * true clears the target box; false moves it onto the cursor.
   */
  public final void updateTarget(boolean paramBoolean)
  {
    this.targetCell[0] = (paramBoolean ? -1 : this.cursorCell[0]);
    this.targetCell[1] = (paramBoolean ? -1 : this.cursorCell[1]);
  }

  /**
   * Tells whether the target (0) or the cursor (1 or 2) holds a piece of the local side (0 and 1)
   * or of its partner (2). The partner is side + 2, wrapped, with four seats; with two seats, 2
   * checks the local side again.
   */
  public final boolean isSideCell(int paramInt) {
    int[] arrayOfInt = { -1, -1 };

    if (paramInt == 0) {
      arrayOfInt[0] = this.targetCell[0]; arrayOfInt[1] = this.targetCell[1];
    } else {
      arrayOfInt[0] = this.cursorCell[0]; arrayOfInt[1] = this.cursorCell[1];
    }

    toSeatCoords(arrayOfInt);

    int j = cellValue(arrayOfInt[0], arrayOfInt[1]);

    if (paramInt == 2) {
      int i = this.seatCount == 4 ? 
        this.boardState[1] + 2 > 3 ? this.boardState[1] - 2 : 
        this.boardState[1] + 2 : 
        this.boardState[1];

      if ((j > i * 100) && (j < i * 100 + 100)) {
        return true;
      }
    } else if ((j > this.boardState[1] * 100) && (j < this.boardState[1] * 100 + 100)) {
      return true;
    }
    return false;
  }

  /**
   * Turns a screen (x, y) into board (row, col) for the local side, the inverse of the drawing
   * rotation. Example for side 1: screen (6, 11) becomes (6, 5), where resetTurnState put side 1's
   * first piece.
   */
  public final void toSeatCoords(int[] paramArrayOfInt)
  {
    int i = paramArrayOfInt[0]; int j = paramArrayOfInt[1];
    switch (this.boardState[1]) {
    case 0:
      paramArrayOfInt[0] = j; paramArrayOfInt[1] = i;
      return;
    case 1:
      paramArrayOfInt[0] = i;
      paramArrayOfInt[1] = (16 - j);
      return;
    case 2:
      paramArrayOfInt[0] = (16 - j);
      paramArrayOfInt[1] = (16 - i);
      return;
    case 3:
      paramArrayOfInt[0] = (16 - i);
      paramArrayOfInt[1] = j;
      break;
    default:
      break;
    }
  }

  /**
   * Checks a move of the selected piece to (col, row) and leaves the path found in pathCells. The
   * destination must be a station, must not be an occupied code-2 station, and must not hold the
   * mover's own or an allied piece. Pieces of kind 11 and pieces on code-1 stations never move.
   */
  public final boolean isValidMove(int paramInt1, int paramInt2) {
    this.offTrack = false;
    this.pathCount = 0;

    // Arguments are column then row, while cellValue takes row then column.
    if ((paramInt1 < 0) || (paramInt1 >= 17) || (paramInt2 < 0) || (paramInt2 >= 17)) return false;

    // Example: destination column 6, row 3 reads trackMap[6][12], which is 3, a station.
    if ((this.trackMap[(paramInt2 * 2)][(paramInt1 * 2)] < 1) || (this.trackMap[(paramInt2 * 2)][(paramInt1 * 2)] > 3)) {
      this.offTrack = true;
      return false;
    }

    // A code-2 station cannot be entered while occupied, so a piece there cannot be attacked.
    if ((this.trackMap[(paramInt2 * 2)][(paramInt1 * 2)] == 2) && (cellValue(paramInt2, paramInt1) > 0)) return false;

    int j = cellValue(this.selRow, this.selCol);
    int k = cellValue(paramInt2, paramInt1);

    // allies in four-player mode cannot attack each other
    if ((this.seatCount == 4) && (j > 0) && (k > 0)
      && (((j + k > 200) && (j + k < 300)) || ((j + k > 400) && (j + k < 500))))
    {
      return false;
    }

    int i;
    // Targets of the mover's own side are refused.
    if ((i = cellValue(paramInt2, paramInt1)) > 0 && ((j > 300) && (i > 300) || (j < 100) && (i < 100)
      || (j > 100) && (j < 200) && (i > 100) && (i < 200)
      || (j > 200) && (j < 300) && (i > 200) && (i < 300))) {
      return false;
    }

    // Strips the side hundreds to leave the kind, so 312 becomes 12.
    if (j > 300) j -= 300;
    if (j > 200) j -= 200;
    if (j > 100) j -= 100;
    // Pieces of kind 11, and any piece standing on a code-1 station, cannot move.
    if ((j != 11) && (this.trackMap[(this.selRow * 2)][(this.selCol * 2)] != 1))
    {
      this.pathTargetX = paramInt1; this.pathTargetY = paramInt2;

      // pathFlag starts as 1 when lastMoveCode exceeds selCol * selRow. Kind 8 always, and kind 12
      // when bombFlyEnabled is set, may turn.
      if (this.lastMoveCode > this.selCol * this.selRow) this.pathFlag = 1; else
        this.pathFlag = 0;
      if (j == 8) this.pathFlag = 1;

      if ((this.bombFlyEnabled) && (j == 12)) {
        this.pathFlag = 1;
      }

      // When turns are allowed, a search without turns runs first and the turning search runs only
      // if it fails, so a straight route wins.
      if (this.pathFlag == 1) {
        this.pathFlag = 0;
        boolean bool;
        if (bool = findPath(this.selCol, this.selRow, 0)) {
          return bool;
        }
        this.pathFlag = 1;
      }
      return findPath(this.selCol, this.selRow, 0);
    }
    return false;
  }

  /**
   * Mode 0 searches from (x, y) in all eight first directions, keeps the shortest success and
   * repeats it so pathCells holds that route. Modes 1 to 8 take one step in a fixed direction (1
   * up-left, then clockwise to 8 left) if canStep allows it, and continue through tryStep.
   */
  public final boolean findPath(int paramInt1, int paramInt2, int paramInt3)
  {
    int j = 0; int k = 0;
    boolean bool = false;

    switch (paramInt3) {
    case 0:
      // try every first direction and keep the one giving the shortest path
      int i = 99999;

      int l = 0;

      // Every trial starts with an empty path, no road or rail used and moveDirBits -1, so the
      // first step passes any turn check. clearPathMarks removes the visit marks between trials.
      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 1)) {
        i = this.pathCount; l = 1;
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 2))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 2;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 3))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 3;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 4))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 4;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 5))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 5;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 6))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 6;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 7))
      {
        if (i > this.pathCount) {
          i = this.pathCount;
          l = 7;
        }
      }
      clearPathMarks();

      this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

      if (findPath(paramInt1, paramInt2, 8))
      {
        if (i > this.pathCount) {
          l = 8;
        }
      }
      clearPathMarks();
      bool = false;
      // The winning direction is searched again because the trials overwrote pathCells. l stays 0
      // when nothing was found, and the result is then false.
      if (l > 0) {
        this.pathCount = 0; this.stepUsed = false; this.pathBlocked = false; this.moveDirBits = -1;

        bool = findPath(paramInt1, paramInt2, l);
        clearPathMarks();
      }
      break;
    case 1:
      j = paramInt1 - 1; k = paramInt2 - 1;
      break;
    case 2:
      j = paramInt1; k = paramInt2 - 1;
      break;
    case 3:
      j = paramInt1 + 1; k = paramInt2 - 1;
      break;
    case 4:
      j = paramInt1 + 1; k = paramInt2;
      break;
    case 5:
      j = paramInt1 + 1; k = paramInt2 + 1;
      break;
    case 6:
      j = paramInt1; k = paramInt2 + 1;
      break;
    case 7:
      j = paramInt1 - 1; k = paramInt2 + 1;
      break;
    case 8:
      j = paramInt1 - 1; k = paramInt2;
      break;
    default:
      break;
    }

    // A step needs a direction and a link that canStep accepts; tryStep decides whether the path
    // ends there or goes on.
    if ((paramInt3 > 0) && (canStep(paramInt1, paramInt2, j, k))) {
      bool = tryStep(j, k);
    }
    return bool;
  }

  /**
   * Takes the +1000 visit mark off every marked cell, so empty cells are 0 again.
   */
  public final void clearPathMarks()
  {
    for (int i = 0; i < 17; i++)
      for (int j = 0; j < 17; j++) {
        int k;
        if ((k = cellValue(i, j)) >= 1000)
          setCell(i, j, k - 1000);
      }
  }

  /**
   * Announces the picked piece: the local side at 8, then the column XORed with side + 197 and
   * multiplied by 1997, and the row XORed with side + 169 and multiplied by 1969. handleMoveAck
   * decodes this form.
   */
  private final void sendPieceMove(int paramInt1, int paramInt2)
  {
    MessagePacket localMessagePacket;
    (localMessagePacket = new MessagePacket(20)).setInt(0, 32769);
    localMessagePacket.setInt(4, 12);

    localMessagePacket.setInt(8, this.boardState[1]);
    localMessagePacket.setInt(12, (paramInt1 ^ this.boardState[1] + 197) * 1997);
    localMessagePacket.setInt(16, (paramInt2 ^ this.boardState[1] + 169) * 1969);
    this.controller.network.send(localMessagePacket, -1);
  }

  // a step on a road link may be taken once; rail links may be chained, and a
  // turn on the rail is allowed only when pathFlag permits it
  public final boolean canStep(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    if ((paramInt1 < 0) || (paramInt1 >= 17) || (paramInt2 < 0) || (paramInt2 >= 17) || (paramInt3 < 0) || (paramInt3 >= 17) || (paramInt4 < 0) || (paramInt4 >= 17)) return false;

    if (paramInt1 == paramInt3) {
      int i;
      if (paramInt2 > paramInt4) {
        // Going up counts as continuing after up (64) or diagonal bits 2 and 8. The -1 at a path
        // start has every bit set.
        boolean bool = ((this.moveDirBits & 0x40) > 0) || ((this.moveDirBits & 0x2) > 0) || ((this.moveDirBits & 0x8) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 64;
        i = this.trackMap[(paramInt4 * 2 + 1)][(paramInt3 * 2)];
      } else {
        boolean bool = ((this.moveDirBits & 0x80) > 0) || ((this.moveDirBits & 0x1) > 0) || ((this.moveDirBits & 0x4) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 128;
        i = this.trackMap[(paramInt4 * 2 - 1)][(paramInt3 * 2)];
      }

      // Road link 12 is allowed only as the first step and never after rail. It sets pathBlocked,
      // so nothing can follow it.
      if (i == 12) {
        if (!this.pathBlocked && !this.stepUsed) {
          this.pathBlocked = true; return true;
        }
        return false;
      }
      // Rail codes for vertical moves. A rail step is refused after a road step and marks the path
      // as using rail.
      if ((i != 22) && (i != 28) && (i != 30) && (i != 32) && (i != 34)) return false;
      if (this.pathBlocked) return false;
      this.stepUsed = true; return true;
    }

    if (paramInt2 == paramInt4) {
      int i;
      if (paramInt1 > paramInt3) {
        boolean bool = ((this.moveDirBits & 0x1) > 0) || ((this.moveDirBits & 0x8) > 0) || ((this.moveDirBits & 0x10) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 16;
        i = this.trackMap[(paramInt4 * 2)][(paramInt3 * 2 + 1)];
      } else {
        boolean bool = ((this.moveDirBits & 0x2) > 0) || ((this.moveDirBits & 0x4) > 0) || ((this.moveDirBits & 0x20) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 32;
        i = this.trackMap[(paramInt4 * 2)][(paramInt3 * 2 - 1)];
      }

      if (i == 11) {
        if (!this.pathBlocked && !this.stepUsed) {
          this.pathBlocked = true; return true;
        }
        return false;
      }
      if ((i != 21) && (i != 27) && (i != 29) && (i != 31) && (i != 33)) return false;
      if (this.pathBlocked) return false;
      this.stepUsed = true; return true;
    }

    // Diagonal moves read the link at the odd-odd slot between the four cells. 13 and 14 are
    // one-step links, and 23 to 26 are rail links with their own turn rules.
    if (paramInt1 > paramInt3)
    {
      if (paramInt2 > paramInt4) {
        int i = this.trackMap[(paramInt2 * 2 - 1)][(paramInt1 * 2 - 1)];

        if (i == 13) {
          if (!this.pathBlocked && !this.stepUsed) {
            this.pathBlocked = true; return true;
          }
          return false;
        }
        if (i == 23) {
          if (this.pathBlocked) return false;
          boolean bool = ((this.moveDirBits & 0x40) > 0) || ((this.moveDirBits & 0x8) > 0) || ((this.moveDirBits & 0x2) > 0);

          if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

          this.moveDirBits = 1;
          this.stepUsed = true; return true;
        }
        if (i == 24) {
          if (this.pathBlocked) return false;
          boolean bool = ((this.moveDirBits & 0x10) > 0) || ((this.moveDirBits & 0x8) > 0) || ((this.moveDirBits & 0x1) > 0);

          if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

          this.moveDirBits = 2;
          this.stepUsed = true; return true;
        }
        return false;
      }
      int i = this.trackMap[(paramInt4 * 2 - 1)][(paramInt1 * 2 - 1)];

      if (i == 14) {
        if (!this.pathBlocked && !this.stepUsed) {
          this.pathBlocked = true; return true;
        }
        return false;
      }
      if (i == 25) {
        if (this.pathBlocked) return false;
        boolean bool = ((this.moveDirBits & 0x10) > 0) || ((this.moveDirBits & 0x8) > 0) || ((this.moveDirBits & 0x1) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 4;
        this.stepUsed = true; return true;
      }
      if (i == 26) {
        if (this.pathBlocked) return false;
        boolean bool = ((this.moveDirBits & 0x80) > 0) || ((this.moveDirBits & 0x4) > 0) || ((this.moveDirBits & 0x1) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 8;
        this.stepUsed = true; return true;
      }
      return false;
    }

    if (paramInt2 > paramInt4) {
      int i = this.trackMap[(paramInt2 * 2 - 1)][(paramInt1 * 2 + 1)];

      if (i == 14) {
        if (!this.pathBlocked && !this.stepUsed) {
          this.pathBlocked = true; return true;
        }
        return false;
      }
      if (i == 25) {
        if (this.pathBlocked) return false;
        boolean bool = ((this.moveDirBits & 0x40) > 0) || ((this.moveDirBits & 0x8) > 0) || ((this.moveDirBits & 0x2) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 4;
        this.stepUsed = true; return true;
      }
      if (i == 26) {
        if (this.pathBlocked) return false;
        boolean bool = ((this.moveDirBits & 0x20) > 0) || ((this.moveDirBits & 0x4) > 0) || ((this.moveDirBits & 0x2) > 0);

        if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

        this.moveDirBits = 8;
        this.stepUsed = true; return true;
      }
      return false;
    }

    int i = this.trackMap[(paramInt4 * 2 - 1)][(paramInt1 * 2 + 1)];

    if (i == 13) {
      if (!this.pathBlocked && !this.stepUsed) {
        this.pathBlocked = true; return true;
      }
      return false;
    }
    if (i == 23) {
      if (this.pathBlocked) return false;
      boolean bool = ((this.moveDirBits & 0x20) > 0) || ((this.moveDirBits & 0x4) > 0) || ((this.moveDirBits & 0x2) > 0);

      if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

      this.moveDirBits = 1;
      this.stepUsed = true; return true;
    }
    if (i == 24) {
      if (this.pathBlocked) return false;
      boolean bool = ((this.moveDirBits & 0x80) > 0) || ((this.moveDirBits & 0x4) > 0) || ((this.moveDirBits & 0x1) > 0);

      if ((!bool) && ((this.pathFlag & 0x1) <= 0)) return false;

      this.moveDirBits = 2;
      this.stepUsed = true; return true;
    }
    return false;
  }

  /**
   * Continues a path at (x, y). Reaching pathTarget succeeds even on an occupied cell, while an
   * occupied intermediate cell stops the path. Otherwise the cell is marked (+1000, so later steps
   * see it as occupied and never loop back) and appended to pathCells. Each direction is then
   * tried in turn, with the path state restored before the next one.
   */
  public final boolean tryStep(int paramInt1, int paramInt2)
  {
    if ((this.pathTargetX == paramInt1) && (this.pathTargetY == paramInt2))
      return true;
    int i;
    if ((i = cellValue(paramInt2, paramInt1)) > 0) {
      return false;
    }
    // mark the cell as visited
    setCell(paramInt2, paramInt1, i + 1000);
    this.pathCells[this.pathCount][0] = paramInt1;
    this.pathCells[this.pathCount][1] = paramInt2;
    this.pathCount += 1;

    // Path length, direction and road/rail flags are saved, so every direction starts from the
    // same state.
    int j = this.pathCount;
    int k = this.moveDirBits;
    boolean bool1 = this.pathBlocked;
    boolean bool2 = this.stepUsed;

    if (findPath(paramInt1, paramInt2, 1)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 2)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 3)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 4)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 5)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 6)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 7)) return true;
    this.pathCount = j;
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    if (findPath(paramInt1, paramInt2, 8)) return true;
    // On failure the cell is removed from pathCells but keeps its mark until clearPathMarks, so
    // other branches of the same trial skip it.
    this.pathCount = (j - 1);
    this.moveDirBits = k;
    this.pathBlocked = bool1;
    this.stepUsed = bool2;
    return false;
  }

  /**
   * Sends the move only while the clock has time and it is the local turn: side, destination
   * column and row, then pathCount cell pairs. The packet is sized from the pathCount left by
   * tryMove's check; isValidMove runs again to refill pathCells before they are copied.
   */
  private final void sendPathSnapshot(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((this.timerSeconds != 0) && (this.currentSide == this.boardState[1])) {
      MessagePacket localMessagePacket;
      (localMessagePacket = new MessagePacket(24 + this.pathCount * 8)).setInt(0, 32770);
      localMessagePacket.setInt(4, 16 + this.pathCount * 8);
      localMessagePacket.setInt(8, this.boardState[1]);
      localMessagePacket.setInt(12, paramInt1);
      localMessagePacket.setInt(16, paramInt2);
      localMessagePacket.setInt(20, this.pathCount);
      if (isValidMove(paramInt1, paramInt2)) {
        for (int i = 0; i < this.pathCount; i++) {
          localMessagePacket.setInt(24 + i * 8, this.pathCells[i][0]);
          localMessagePacket.setInt(28 + i * 8, this.pathCells[i][1]);
        }
      }
      this.controller.network.send(localMessagePacket, -1);
    }
  }

  /**
   * Answers a check request by validating a move from the current selection to the column at 12
   * and the row at 16, and replies 1 or 0.
   */
  private final void handleCheckMove(MessagePacket paramMessagePacket)
  {
    MessagePacket localMessagePacket;
    (localMessagePacket = new MessagePacket(20)).setInt(0, -2147450869);
    localMessagePacket.setInt(4, 0);
    if (isValidMove(paramMessagePacket.getInt(12), paramMessagePacket.getInt(16))) {
      localMessagePacket.setInt(8, 1);
    }
    else
    {
      localMessagePacket.setInt(8, 0);
    }
    this.controller.network.send(localMessagePacket, -1);
  }

  // returns true when no piece of the side to move has a legal move
  public final boolean hasNoMoves()
  {
    for (int i = 0; i < 17; i++) {
      for (int j = 0; j < 17; j++) {
        int k;
        if ((k = cellValue(i, j)) > this.currentSide * 100 && k < this.currentSide * 100 + 100) {
          this.selCol = j;
          this.selRow = i;

          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j - l, i - l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j + l, i + l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j + l, i - l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j - l, i + l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j, i + l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j, i - l))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j + l, i))
              return false;
            if (!this.offTrack) {
              break;
            }
          }
          for (int l = 1; l <= 17; l++) {
            if (isValidMove(j - l, i))
              return false;
            if (!this.offTrack)
              break;
          }
        }
      }
    }
    return true;
  }

  /**
   * Sends the four totals, the four deltas each as (delta + 326) ^ 0xEB, and the next side to
   * move. Deltas -1, 0 and 1 go out as 430, 429 and 428. Spectators send nothing.
   */
  private final void sendSideTotals() {
    if (this.controller.spectating)
      return;
    MessagePacket localMessagePacket;
    (localMessagePacket = new MessagePacket(44)).setInt(0, 32773);
    localMessagePacket.setInt(4, 36);
    localMessagePacket.setInt(8, this.sideTotals[0]);
    localMessagePacket.setInt(12, this.sideTotals[1]);
    localMessagePacket.setInt(16, this.sideTotals[2]);
    localMessagePacket.setInt(20, this.sideTotals[3]);
    localMessagePacket.setInt(24, this.sideDeltas[0] + 326 ^ 0xEB);
    localMessagePacket.setInt(28, this.sideDeltas[1] + 326 ^ 0xEB);
    localMessagePacket.setInt(32, this.sideDeltas[2] + 326 ^ 0xEB);
    localMessagePacket.setInt(36, this.sideDeltas[3] + 326 ^ 0xEB);
    localMessagePacket.setInt(40, this.currentSide);
    this.controller.network.send(localMessagePacket, -1);
  }

  /**
   * Ends the wait started by applyFullState, which frees the fire key and the game buttons again,
   * and repaints.
   */
  private final void handlePlayerList(MessagePacket paramMessagePacket) {
    int i = paramMessagePacket.getInt(16);
    int j = 20;
    for (int k = 0; k < i; k++) {
      for (int l = 0; l < this.seatCount; l++) {
        this.playerInfos[l].userName.compareTo(paramMessagePacket.getCString(j));
      }
      j += 24;
    }
    this.waitingReply = false;
    repaintRegion(-1);
  }

  /**
   * Shows another player's draw offer with Yes and No, No focused. It is shown when the length
   * field is 0 or the XORed side matches the side to move. Type 1 makes an unanswered prompt send
   * No when its ten seconds run out.
   */
  private final void handleDrawOffer(MessagePacket paramMessagePacket)
  {
    if ((paramMessagePacket.getInt(4) == 0) || ((paramMessagePacket.getInt(8) ^ this.roundCount) == this.currentSide)) {
      this.messageText = new StringBuffer()
        .append("［")
        .append(paramMessagePacket.getCString(12))
        .append("］")
        .append("派来了和平使者：请您同意和棋吧！再打下去也不会有结果的。如果您同意和棋，请按“是”。")
        .toString();
      this.showButtons = true; this.messageActive = true; this.messageTimer = 10; this.buttonFocusYes = false;
      this.messageType = 1;
      startTimer(this.messageTimer, 25L, 1);
    }
  }

  /**
   * 1 at offset 8 means everyone agreed: the deltas are zeroed and sent, and a new layout phase
   * starts. Either way a notice of type 100 follows, which expects no answer.
   */
  private final void handleDrawReply(MessagePacket paramMessagePacket)
  {
    if (paramMessagePacket.getInt(8) == 1) {
      for (int i = 0; i < 4; i++) this.sideDeltas[i] = 0;
      sendSideTotals();
      this.messageText = "本次战役以和平相处结束了。如果要继续游戏，可以再次布阵出征！如果想退出，可以按下“退出”按钮。";

      this.showButtons = false; this.messageActive = true; this.messageTimer = 10;
      startTimer(this.messageTimer, 25L, 1);
      this.messageType = 100;
      placeBoardPieces();
      resetTurnState();
      return;
    }
    this.messageText = "对不起，至少有一个游戏者不同意和棋请求。游戏必须继续。如果想退出，只能在本局游戏结束时按“退出”按钮。";

    this.showButtons = false; this.messageActive = true; this.messageTimer = 10;
    startTimer(this.messageTimer, 25L, 1);
    this.messageType = 100;
  }

  /**
   * Draws the message box centred on screen, sized by layoutText in charWidth and lineHeight
   * units. It holds the wrapped lines, either a Yes/No pair or a single button, and the seconds
   * left. messageTimer 1000 marks the layout-pick prompt: a full-height panel, no countdown and a
   * preview of the chosen side's army.
   */
  private final void drawMessage(Graphics paramGraphics)
  {
    if (this.messageText.length() < 1) {
      return;
    }
    int[] arrayOfInt = { 0, 0 };
    layoutText(ScreenUtil.font.stringWidth(this.messageText), arrayOfInt);

    // Example with 42 columns and 4 line units: width (42 + 6) * 4 = 192, so the left edge is (208
    // - 192) / 2 = 8; height (4 + 9) * 4 = 52, so the top is 78.
    int i = (208 - (arrayOfInt[0] + 6) * this.charWidth) / 2;
    int j = (208 - (arrayOfInt[1] + 4 + 5) * this.lineHeight) / 2;

    if (this.messageTimer == 1000) {
      paramGraphics.setColor(13421772);
      paramGraphics.fillRect(i, this.lineHeight, 208 - (i << 1), 208 - (this.lineHeight << 1));
      j = this.lineHeight;
    } else {
      paramGraphics.setColor(13421772);
      paramGraphics.fillRect(i, j, 
        (arrayOfInt[0] + 6) * this.charWidth, 
        (arrayOfInt[1] + 4 + 5) * this.lineHeight);
    }

    paramGraphics.setColor(14616614);
    // A box taller than one line draws each stored slice, with line k starting (k - 1) *
    // visibleLines * lineHeight below the first.
    if (this.visibleLines != arrayOfInt[1]) {
      for (int k = 1; k < 20; k++) {
        if (this.lineBreaks[k] != 0)
          paramGraphics.drawString(
            this.messageText.substring(this.lineBreaks[(k - 1)], this.lineBreaks[k]), 
            i + 3 * this.charWidth, 
            j + 2 * this.lineHeight + (k - 1) * this.visibleLines * this.lineHeight, 
            20);
      }
    }
    else
    {
      paramGraphics.drawString(this.messageText, 
        i + 3 * this.charWidth, 
        j + 2 * this.lineHeight, 
        20);
    }

    if (this.showButtons) {
      UiHelper.drawClippedImage(
        i + 3 * this.charWidth, 
        j + (arrayOfInt[1] + 4) * this.lineHeight, 
        30, 16, 
        DialogBox.buttonImage, 
        0, 0, 
        paramGraphics, true);
      UiHelper.drawClippedImage(
        i + (arrayOfInt[0] + 3) * this.charWidth - 30, 
        j + (arrayOfInt[1] + 4) * this.lineHeight, 
        30, 16, 
        DialogBox.buttonImage, 
        30, 0, 
        paramGraphics, true);
      paramGraphics.setColor(16645449);

      if (this.buttonFocusYes) {
        paramGraphics.drawRect(i + 3 * this.charWidth - 1, 
          j + (arrayOfInt[1] + 4) * this.lineHeight - 1, 32, 18);
        paramGraphics.drawRect(i + 3 * this.charWidth, 
          j + (arrayOfInt[1] + 4) * this.lineHeight, 30, 16);
      }
      else {
        paramGraphics.drawRect(i + (arrayOfInt[0] + 3) * this.charWidth - 30 - 1, j + (arrayOfInt[1] + 4) * this.lineHeight - 1, 32, 18);
        paramGraphics.drawRect(i + (arrayOfInt[0] + 3) * this.charWidth - 30, j + (arrayOfInt[1] + 4) * this.lineHeight, 30, 16);
      }
    }
    else {
      UiHelper.drawClippedImage(89, j + (arrayOfInt[1] + 4) * this.lineHeight, 30, 16, DialogBox.buttonImage, 60, 0, 
        paramGraphics, true);
      paramGraphics.setColor(16645449);
      paramGraphics.drawRect(88, j + (arrayOfInt[1] + 4) * this.lineHeight - 1, 32, 18);
      paramGraphics.drawRect(89, j + (arrayOfInt[1] + 4) * this.lineHeight, 30, 16);
    }
    if (this.messageTimer < 1000) {
      paramGraphics.setColor(255);
      paramGraphics.drawString(String.valueOf(this.messageTimer), 
        i + arrayOfInt[0] * this.charWidth + 6 * this.charWidth - ScreenUtil.font.stringWidth(String.valueOf(this.messageTimer)), 
        j + (arrayOfInt[1] + 4) * this.lineHeight, 20);
      return;
    }
    int[] arrayOfInt1 = { 0, 0 };

    // Preview: each snapshot piece of layoutSide is rotated back to side 0's frame. Its kind is
    // recorded in layoutCodes at the matching armyCells index for saveLayout(false), and it is
    // drawn on an 11-pixel grid.
    for (int k = 0; k < this.seatCount * 25; k++) {
      if ((this.layoutCells[k][2] > this.layoutSide * 100) && (this.layoutCells[k][2] < (this.layoutSide + 1) * 100)) {
        mapCoordinates(this.layoutCells[k][0], this.layoutCells[k][1], this.layoutSide, arrayOfInt1);

        for (int m = 0; m < 25; m++)
        {
          if ((arrayOfInt1[0] == this.armyCells[m][0]) && (arrayOfInt1[1] == this.armyCells[m][1])) {
            this.layoutCodes[m] = (this.layoutCells[k][2] % 100);
            break;
          }
        }

        UiHelper.drawClippedImage(
          arrayOfInt1[1] * (this.cellSize + 1) + this.boardOffsetX - 2, 
          arrayOfInt1[0] * (this.cellSize + 1) + this.boardOffsetY, 
          this.pieceDrawSize, 
          this.pieceDrawSize, 
          this.gameImages[3], 
          this.layoutCells[k][2] % 100 * this.pieceDrawSize, 
          this.layoutCells[k][2] / 100 * this.pieceDrawSize, 
          paramGraphics, true);
      }
    }
  }

  // wraps the message text; a name in ［］ brackets is never split across lines
  public final void layoutText(int paramInt, int[] paramArrayOfInt)
  {
    if (paramInt > this.wrapWidth) {
      for (int i = 0; i < 20; i++) {
        this.lineBreaks[i] = 0;
      }
      paramArrayOfInt[0] = (this.wrapWidth / this.charWidth);
      paramArrayOfInt[1] = this.visibleLines;
      int j = 0; int k = 0; int l = 0; int i1 = 0;
      for (int i2 = 0; i2 < this.messageText.length(); i2++)
      {
        if (this.messageText.substring(i2, i2 + 1).compareTo("［") == 0) {
          i1 = 1; k = i2;
        }
        else if (this.messageText.substring(i2, i2 + 1).compareTo("］") == 0)
        {
          if (i1 != 0) {
            l += ScreenUtil.font.stringWidth(this.messageText.substring(i2, i2 + 1));
          }
          i1 = 0;
        }
        if (i1 != 0)
        {
          l += ScreenUtil.font.stringWidth(this.messageText.substring(i2, i2 + 1));

          if (j + l + ScreenUtil.font.stringWidth("］") >= this.wrapWidth) {
            paramArrayOfInt[1] += this.visibleLines;

            for (int i3 = 1; i3 < 20; i3++) {
              if (this.lineBreaks[i3] == 0) {
                this.lineBreaks[i3] = k;
                break;
              }
            }
            i1 = 0;
            k = 0;
            j = l;
            l = 0;
          }
        }
        else {
          if (l == 0) j += ScreenUtil.font.stringWidth(this.messageText.substring(i2, i2 + 1));
          else {
            j += l; l = 0;
          }
          if (j >= this.wrapWidth) {
            paramArrayOfInt[1] += this.visibleLines; i1 = 0;

            for (int i3 = 1; i3 < 20; i3++) {
              if (this.lineBreaks[i3] == 0) {
                this.lineBreaks[i3] = (l == 0 ? i2 : k);
                break;
              }
            }
            k = 0;
            j = l;
            l = 0;
          }
        }
      }
      for (int i = 1; i < 20; i++) {
        if (this.lineBreaks[i] == 0) {
          this.lineBreaks[i] = this.messageText.length();
          return;
        }
      }
      return;
    }
    int i = paramInt / this.charWidth;
    if (paramInt % this.charWidth != 0) i++;
    paramArrayOfInt[0] = i;
    paramArrayOfInt[1] = this.visibleLines;
  }

  /**
   * Collects every non-empty cell of a board packet into layoutCells as (row, col, value). Only a
   * full board of 25 pieces per seat opens the pick prompt, with layoutSide 0, Yes focused,
   * messageTimer 1000 and the countdown chain stopped, so the prompt stays until answered.
   * gameStarted is cleared in any case.
   */
  private final void handleLayoutSnapshot(MessagePacket paramMessagePacket) {
    for (int i = 0; i < this.seatCount * 25; i++) {
      this.layoutCells[i][2] = 0;
      this.layoutCells[i][1] = 0;
      this.layoutCells[i][0] = 0;
    }

    int count = 0;
    for (int j = 0; j < 17; j++) {
      for (int i1 = 0; i1 < 17; i1++) {
        int value;
        if ((value = paramMessagePacket.getInt(12 + 4 * j * 34 / 2 + 4 * i1)) > 0) {
          this.layoutCells[count][0] = j;
          this.layoutCells[count][1] = i1;
          this.layoutCells[count][2] = value;
          count++;
        }
      }
    }

    this.gameStarted = false;
    if (count == this.seatCount * 25) {
      this.layoutSide = 0;
      this.messageText = (
        new StringBuffer()
        .append("您要保存［")
        .append(this.playerInfos[seatIndexOf(this.layoutSide)].userName)
        .append("］的布阵吗?(按")
        .append(String.valueOf("上下键选择"))
        .append("查看其他人的布阵。)")
        .toString());
      this.showButtons = true; this.messageActive = true; this.buttonFocusYes = true; this.messageTimer = 1000;

      if (this.timer != null) this.timer.cancel();
      this.timer = null;

      this.layoutPicking = true;
      repaintRegion(-1);
    }
  }

  /**
   * Builds the prompt for another player's settings change from the name at 8, the two rule flags
   * at 28 and 32 and the limit at 36. Players get Yes and No with Yes focused and type 2, so
   * letting it run out sends Yes; spectators only get the text.
   */
  private final void handleSettingsRequest(MessagePacket paramMessagePacket) {
    this.messageText = new StringBuffer()
      .append("［")
      .append(paramMessagePacket.getCString(8))
      .append("］")
      .append("请求改变设置：").toString();

    if (paramMessagePacket.getInt(28) > 0) {
      this.messageText = new StringBuffer()
        .append(this.messageText)
        .append("设置").toString();
    }
    else this.messageText = new StringBuffer()
        .append(this.messageText)
        .append("取消").toString();
    this.messageText = new StringBuffer()
      .append(this.messageText)
      .append("炸弹满天飞，")
      .toString();

    if (paramMessagePacket.getInt(32) > 0) {
      this.messageText = new StringBuffer()
        .append(this.messageText)
        .append("设置").toString();
    }
    else this.messageText = new StringBuffer()
        .append(this.messageText)
        .append("取消").toString();
    this.messageText = new StringBuffer()
      .append(this.messageText)
      .append("地雷炸弹，每步限时 ")
      .toString();

    this.messageText = (
      new StringBuffer()
      .append(this.messageText)
      .append(String.valueOf(paramMessagePacket.getInt(36)))
      .append(" 秒。如果您同意，请按“是”按钮，否则按“否”按钮。")
      .toString());

    if (!this.controller.spectating) {
      this.showButtons = true; this.messageActive = true; this.messageTimer = 10; this.buttonFocusYes = true;
      this.messageType = 2;
      startTimer(this.messageTimer, 25L, 1);
    }
  }

  /**
   * Sends the answer for a prompt that closed unanswered. Types 1 and 2 send the reply packet with
   * 1 for Yes and 0 for No, then clear the type. Types 3 and 4 send the player's own draw or
   * surrender only if Yes was focused. Types 0, 10, 11 and 100 send nothing.
   */
  public final void sendPendingReply() {
    if (this.controller.spectating) {
      return;
    }
    if ((this.messageType != 0) && (this.messageType != 100) && 
      (this.messageType != 10) && (this.messageType != 11)) {
      if (this.messageType < 3) {
        MessagePacket localMessagePacket = new MessagePacket(12);

        switch (this.messageType) {
        case 1:
          localMessagePacket.setInt(0, -2147450876);
          break;
        case 2:
          localMessagePacket.setInt(0, -2147450873);
          break;
        default:
          break;
        }

        localMessagePacket.setInt(4, 0);

        if (this.buttonFocusYes) localMessagePacket.setInt(8, 1); else {
          localMessagePacket.setInt(8, 0);
        }
        this.controller.network.send(localMessagePacket, -1);
        this.messageType = 0;
        return;
      }
      if (this.buttonFocusYes) {
        sendDrawOrGiveUp(this.messageType == 3);
      }
    }
  }

  /**
   * On agreement (1 at offset 8) the two rule flags and the limit are applied; otherwise they
   * stay. In both cases a notice follows whose type sends nothing when it closes.
   */
  private final void handleSettingsChange(MessagePacket paramMessagePacket)
  {
    if (paramMessagePacket.getInt(8) == 1) {
      this.bombFlyEnabled = (paramMessagePacket.getInt(12) == 1);
      this.mineBlastEnabled = (paramMessagePacket.getInt(16) == 1);
      this.moveTimeLimit = paramMessagePacket.getInt(20);

      this.messageText = "全部玩家已同意改变游戏设置。";

      this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 0;
      startTimer(this.messageTimer, 25L, 1);
      return;
    }
    this.messageText = "有游戏者不同意改变设置。";

    this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 11;
    startTimer(this.messageTimer, 25L, 1);
  }

  /**
   * Overwrites all 289 cells with the raw values from the packet, at the same offsets as
   * applyBoardSnapshot. Only spectators repaint at once.
   */
  private final void applyCells(MessagePacket paramMessagePacket)
  {
    for (int j = 0; j < 17; j++) {
      for (int k = 0; k < 17; k++) {
        setCell(j, k, paramMessagePacket.getInt(12 + 4 * j * 34 / 2 + 4 * k));
      }
    }
    if (this.controller.spectating) repaintRegion(-1);
  }

  /**
   * Moves focus from the focused game button to the previous (true) or next visible one, wrapping
   * within 0 to 4. Setting i to 10 ends the outer loop after one move.
   */
  public final void moveActionFocus(boolean paramBoolean) {
    for (int i = 0; i < 5; i++) {
      if (this.actionButtons[i].isFocused()) {
        int k = i;
        do
        {
          k = paramBoolean ? 
            k - 1 < 0 ? 4 : k - 1 : 
            k + 1 > 4 ? 0 : k + 1;
        } while (!this.actionButtons[k].visible);

        this.actionGroup.setFocus(this.actionButtons[k]);

        i = 10;
      }
    }
  }

  /**
   * Drops key focus from the game buttons, so the arrow keys drive the cursor again.
   */
  public final void closeActionMenu()
  {
    this.actionGroup.clearFocus();
    this.actionMenuOpen = false;
  }

  /**
   * Only on the local turn of a running game. Before minMoves rounds, a four-second notice states
   * the limit. Otherwise a Yes/No prompt of type 3 opens with No focused, so it lapses if left
   * unanswered.
   */
  public final void requestDraw()
  {
    if (!this.gameStarted) return;

    if (this.currentSide != this.boardState[1]) return;

    if (this.roundCount < this.minMoves) {
      this.messageText = new StringBuffer()
        .append("只有在整个战局移动")
        .append(this.minMoves).append("步后才可以进行该操作。")
        .toString();
      this.showButtons = false; this.messageActive = true; this.messageTimer = 4; this.messageType = 100;
      startTimer(this.messageTimer, 25L, 1);
      return;
    }
    this.messageText = "您要求和棋吗？";
    this.showButtons = true; this.messageActive = true; this.messageTimer = 10; this.buttonFocusYes = false;
    this.messageType = 3;
    startTimer(this.messageTimer, 25L, 1);
  }

  /**
   * true sends a draw offer and false a surrender, each with side ^ roundCount at 8 and the name
   * bytes from 12, and hides that button for the round. Type 100 afterwards keeps the closing
   * prompt from sending again.
   */
  public final void sendDrawOrGiveUp(boolean paramBoolean)
  {
    MessagePacket localMessagePacket = new MessagePacket(32);

    if (paramBoolean) {
      localMessagePacket.setInt(0, 32772);
      this.drawSent = true;
    } else {
      localMessagePacket.setInt(0, 32777);
      this.giveUpSent = true;
    }

    localMessagePacket.setInt(4, 24);

    System.out.println(new StringBuffer()
      .append("m_iTotRount = ")
      .append(this.roundCount)
      .append(", m_pnMatStone[LOCAL_MAN] = ")
      .append(this.boardState[1])
      .append(", ")
      .append(String.valueOf(this.boardState[1] ^ this.roundCount))
      .toString());
    localMessagePacket.setInt(8, this.boardState[1] ^ this.roundCount);

    localMessagePacket.setBytes(12, this.controller.myName.getBytes(), this.controller.myName.getBytes().length);
    this.controller.network.send(localMessagePacket, -1);
    setMenuEnabled(true);
    this.messageType = 100;
  }

  /**
   * Same conditions as requestDraw; the prompt is type 4 and defaults to No.
   */
  public final void requestSurrender() {
    if (!this.gameStarted) return;

    if (this.currentSide != this.boardState[1]) return;

    if (this.roundCount < this.minMoves) {
      this.messageText = new StringBuffer()
        .append("只有在整个战局移动")
        .append(this.minMoves).append("步后才可以进行该操作。")
        .toString();
      this.showButtons = false; this.messageActive = true; this.messageTimer = 4; this.messageType = 100;
      startTimer(this.messageTimer, 25L, 1);
      return;
    }
    this.messageText = "您确定投降吗？";
    this.showButtons = true; this.messageActive = true; this.messageTimer = 10; this.buttonFocusYes = false;
    this.messageType = 4;
    startTimer(this.messageTimer, 25L, 1);
  }

  /**
   * Builds the options screen. Six items, adding the bomb, mine and time-limit rules, appear only
   * on the local first turn of a running game and not for spectators; otherwise there are three.
   * Items are spaced one row apart from y 32, overflowing ones are paged, and the current values
   * are copied into the editable option fields.
   */
  private final void openSettings()
  {
    if ((this.gameStarted) && (this.roundCount == 0) && 
      (this.currentSide == this.boardState[1]) && 
      (!this.controller.spectating)) {
      this.optionCount = 6;
      this.timeLimitEditable = true;
    }
    else {
      this.optionCount = 3;
    }

    this.selectedOption = 0;
    this.optionsOpen = false;

    ScreenUtil.font.stringWidth("游戏设置");

    this.optionXs = new int[this.optionCount];
    this.optionYs = new int[this.optionCount];
    this.rowHeight = ScreenUtil.rowHeight;

    this.optionStartY = 32;
    this.optionYs[0] = this.optionStartY;
    this.optionXs[0] = 2;

    for (int i = 1; i < this.optionCount; i++) {
      this.optionXs[i] = 2;
      this.optionYs[i] = (this.optionYs[(i - 1)] + ScreenUtil.rowHeight);
    }

    this.optionPages = 1;
    this.optionPage = 1;

    // items that do not fit are moved to further pages, encoded as page * 1000 + y
    if (this.optionYs[(this.optionCount - 1)] + ScreenUtil.rowHeight > 208 - this.rowHeight) {
      // Example with a 30-pixel row: y runs 32 to 182 and 182 + 30 > 178, so items below y 148
      // move. Item 4 becomes 2032 and item 5 becomes 2062, both on page 2.
      for (int i = 1; i < this.optionCount; i++)
      {
        int j;
        if ((j = this.optionYs[i]) > 1000) j %= 1000;

        if (j > 208 - ScreenUtil.rowHeight - ScreenUtil.rowHeight) {
          this.optionPages++;
          this.optionYs[i] = (this.optionYs[0] + this.optionPages * 1000);

          if (i < this.optionCount) {
            for (int k = i + 1; k < this.optionCount; k++) {
              this.optionYs[k] = (this.optionYs[(k - 1)] + ScreenUtil.rowHeight);
            }
          }
        }
      }
    }

    this.optionsOpen = true;

    this.soundOption = GameState.soundEnabled;
    this.chatOffOption = (!UiHelper.session.chatEnabled);
    this.autoReadyOption = UiHelper.session.autoReady;
    this.bombFlyOption = this.bombFlyEnabled;
    this.mineBlastOption = this.mineBlastEnabled;
    this.moveLimitOption = this.moveTimeLimit;

    repaintRegion(-1);
  }

  /**
   * From the time-limit text box, OK stores the typed number as the pending limit and falls back
   * to the current limit when the text is not a number. Either command returns to the canvas. The
   * range is checked only when the options are applied.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (paramDisplayable == this.settingsForm) {
      if (paramCommand == this.okCommand) {
        applySettingsForm();
      }
      UiHelper.world.display.setCurrent(this);
      return;
    }
    if (paramDisplayable == this.turnLimitBox) {
      if (paramCommand == this.okCommand) {
        try {
          this.moveLimitOption = Integer.parseInt(this.turnLimitBox.getString());
        } catch (Exception localException) {
          this.moveLimitOption = this.moveTimeLimit;
        }
      }
      UiHelper.world.display.setCurrent(this);
    }
  }

  private final void applySettingsForm()
  {
    GameState.soundEnabled = this.settingsChoices.isSelected(0);
    boolean chatEnabled = !this.settingsChoices.isSelected(1);
    if (UiHelper.session.chatEnabled != chatEnabled) {
      UiHelper.session.chatEnabled = chatEnabled;
      if (!chatEnabled) {
        this.chatOpen = false;
      }
      this.controller.sendChatSetting(chatEnabled);
    }
    UiHelper.session.autoReady = this.settingsChoices.isSelected(2);
    if (this.timeLimitEditable) {
      this.timeLimitEditable = false;
      this.timerPaused = true;
      int limit;
      try {
        limit = Integer.parseInt(this.turnLimitField.getString());
      } catch (Exception localException) {
        limit = 30;
      }
      if ((limit > 3600) || (limit < 30)) {
        this.messageText = "注意：“每步时限”的范围必须在30-3600秒之间，请您重新进行设置。";
        this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 100;
        startTimer(this.messageTimer, 25L, 1);
        return;
      }
      MessagePacket localMessagePacket;
      (localMessagePacket = new MessagePacket(40)).setInt(0, 32775);
      localMessagePacket.setInt(4, 32);
      localMessagePacket.setBytes(8, this.controller.myName.getBytes(), this.controller.myName.getBytes().length);
      localMessagePacket.setInt(28, this.blastChoices.isSelected(0) ? 1 : 0);
      localMessagePacket.setInt(32, this.blastChoices.isSelected(1) ? 1 : 0);
      localMessagePacket.setInt(36, limit);
      this.controller.network.send(localMessagePacket, -1);
    }
  }

  /**
   * Saves a 25-letter layout to the record store: from the picked side's layoutCodes when false,
   * or from the local board through encodeLayout when true. Kind k becomes the letter at index k,
   * so kind 5 is 'f'. A string shorter than 25 means pieces are missing, and nothing is saved.
   */
  public final boolean saveLayout(boolean paramBoolean) {
    byte[] data = null;
    if (!paramBoolean) {
      String letters = "abcdefghijklmn";
      this.savedLayout = "";
      for (int i = 0; i < 25; i++)
        this.savedLayout = new StringBuffer()
          .append(this.savedLayout)
          .append(letters.substring(this.layoutCodes[i], this.layoutCodes[i] + 1))
          .toString();
    } else {
      encodeLayout();
    }
    if (this.savedLayout.length() < 25) return false;
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream;
      (localDataOutputStream = new DataOutputStream(localByteArrayOutputStream)).writeUTF(this.savedLayout);
      data = localByteArrayOutputStream.toByteArray();

      localByteArrayOutputStream.close();
      localDataOutputStream.close();
    }
    catch (Exception localException)
    {
    }

    RecordStore store = null;
    try {
      // The store keeps one record. It is added when the store does not hold exactly one record
      // and overwritten otherwise; any failure returns false.
      if ((store = RecordStore.openRecordStore("JQManual", true)).getNumRecords() != 1)
        store.addRecord(data, 0, data.length);
      else
        store.setRecord(1, data, 0, data.length);
      return true;
    } catch (Exception localException) {
      return false;
    } finally {
      try { store.closeRecordStore(); } catch (Exception localException) { }
    }
  }

  // each piece of the own layout is stored as one letter
  public final void encodeLayout()
  {
    String str = "abcdefghijklmn";
    this.savedLayout = "";
    int[] arrayOfInt = { -1, -1 };
    for (int i = 0; i < 25; i++)
    {
      mapCoordinates(
        this.armyCells[i][0], 
        this.armyCells[i][1], 
        this.seatCount == 2 ? 
        this.boardState[1] : 
        this.boardState[1] == 0 ? 0 : 4 - this.boardState[1], 
        arrayOfInt);

      int j;
      if ((j = cellValue(arrayOfInt[0], arrayOfInt[1]) - 100 * this.boardState[1]) > 0)
        this.savedLayout = new StringBuffer()
          .append(this.savedLayout)
          .append(str.substring(j, j + 1))
          .toString();
    }
  }

  /**
   * Reads record 1 and writes each letter's index plus the local side's hundreds into the matching
   * rotated army cell. A missing store or record throws, and the method returns false.
   */
  public final boolean loadLayout()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("JQManual", false);
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));

      this.savedLayout = new DataInputStream(localByteArrayInputStream).readUTF();

      if (this.savedLayout != null) {
        String letters = "abcdefghijklmn";
        int[] arrayOfInt = { -1, -1 };

        for (int i = 0; i < 25; i++) {
          mapCoordinates(
            this.armyCells[i][0], 
            this.armyCells[i][1], 
            this.seatCount == 2 ? 
            this.boardState[1] : 
            this.boardState[1] == 0 ? 0 : 4 - this.boardState[1], 
            arrayOfInt);

          setCell(arrayOfInt[0], arrayOfInt[1], 
            this.boardState[1] * 100 + 
            letters.indexOf(this.savedLayout.substring(i, i + 1)));
        }
      }

      store.closeRecordStore();
      return true;
    } catch (Exception localException) {
      return false;
    }
  }

  /**
   * Dialog 1, the exit question: No returns to the canvas and anything else goes back to the room.
   * Dialog 7, the forced exit: only Yes during a running game leaves. The server-message dialog
   * always returns to the room, and dialogs 814 and 10 go back to the canvas on Back.
   */
  public final void onCommand(int result, int dialogId)
  {
    if (dialogId == 1) {
      if (result == DialogBox.NO) {
        this.display.setCurrent(this);
        return;
      }
      returnToRoom();
      return;
    }
    if (dialogId == 7) {
      if (result != DialogBox.YES) {
        this.display.setCurrent(this);
        return;
      }
      if (this.gameStarted) {
        returnToRoom();
        UiHelper.world.display.setCurrent(this.controller);
        return;
      }
    }
    else {
      if (dialogId == 20050225) {
        returnToRoom();
        return;
      }
      if (dialogId == 814) {
        if (result == DialogBox.BACK) {
          UiHelper.world.display.setCurrent(this);
          return;
        }
      }
      else if ((dialogId == 10) && (result == DialogBox.BACK)) {
        UiHelper.world.display.setCurrent(this);
      }
    }
  }

  /**
   * Shows the server's text in a confirm dialog whose id makes onCommand return to the room.
   */
  public final void onServerMessage(int paramInt, String paramString)
  {
    UiHelper.showConfirm("提示", paramString, this, 20050225);
  }

  /**
   * Marks players whose name matches the fixed 20-byte string at offset 8 as online (status 4),
   * which paint shows with an icon.
   */
  public final void markPlayerOnline(MessagePacket paramMessagePacket) {
    for (int i = 0; i < this.playerInfos.length; i++) {
      if (this.playerInfos[i].userName.compareTo(paramMessagePacket.getFixedString(8, 20)) == 0)
        this.playerInfos[i].status = 4;
    }
    repaintRegion(-1);
  }

  /**
   * Marks the matching player offline (status 1), which removes the icon.
   */
  public final void markPlayerOffline(MessagePacket paramMessagePacket)
  {
    for (int i = 0; i < this.playerInfos.length; i++) {
      if (this.playerInfos[i].userName.compareTo(paramMessagePacket.getFixedString(8, 20)) == 0) {
        this.playerInfos[i].status = 1;
      }
    }
    repaintRegion(-1);
  }

  /**
   * Handles keys in three layers. The options screen takes every key while open, then an open
   * message box, then the game screen with shortcuts, cursor movement, selection and menu panels.
   * Each key is first passed through UiHelper.passThrough.
   */
  public final void keyPressed(int paramInt)
  {
    int i = UiHelper.passThrough(paramInt);

    if (this.optionsOpen) {
      // Options keys: fire or 5 toggles the item, right, 6, down or 8 moves to the next, left, 4,
      // up or 2 to the previous, -6 or 1 applies, and -7 or 3 leaves without applying.
      if ((i != -5) && (i != KEY_NUM5)) {
        if ((i != MenuItemState.KEY_RIGHT) && (i != KEY_NUM6) && (i != MenuItemState.KEY_DOWN) && (i != KEY_NUM8)) {
          if ((i != MenuItemState.KEY_LEFT) && (i != KEY_NUM4) && (i != MenuItemState.KEY_UP) && (i != KEY_NUM2)) {
            if ((i != -6) && (i != KEY_NUM1)) {
              if ((i == -7) || (i == KEY_NUM3)) {
                this.optionsOpen = false;
                repaint();
              }
              return;
            }

            // Applying copies the pending sound, chat and auto-ready values, and sends a changed
            // chat setting to the room.
            this.optionsOpen = false;
            GameState.soundEnabled = this.soundOption;
            if (UiHelper.session.chatEnabled == this.chatOffOption) {
              UiHelper.session.chatEnabled = (!this.chatOffOption);
              if (this.chatOffOption) this.chatOpen = false;
              this.controller.sendChatSetting(!this.chatOffOption);
            }

            UiHelper.session.autoReady = this.autoReadyOption;

            // Rule changes are requested only when six items were offered and the limit is still
            // editable. A limit outside 30 to 3600 shows a notice instead; otherwise the settings
            // request goes to the other players.
            if ((this.optionCount > 3) && (this.timeLimitEditable)) {
              this.timeLimitEditable = false;
              this.timerPaused = true;
              int j;
              try {
                j = this.moveLimitOption;
              }
              catch (Exception localException)
              {
                j = 30;
              }

              if ((j > 3600) || (j < 30)) {
                this.messageText = "注意：“每步时限”的范围必须在30-3600秒之间，请您重新进行设置。";
                this.showButtons = false; this.messageActive = true; this.messageTimer = 10; this.messageType = 100;
                startTimer(this.messageTimer, 25L, 1);
                return;
              }

              MessagePacket localMessagePacket;
              (localMessagePacket = new MessagePacket(40)).setInt(0, 32775);
              localMessagePacket.setInt(4, 32);

              localMessagePacket.setBytes(8, this.controller.myName.getBytes(), this.controller.myName.getBytes().length);
              localMessagePacket.setInt(28, this.bombFlyOption ? 1 : 0);
              localMessagePacket.setInt(32, this.mineBlastOption ? 1 : 0);
              localMessagePacket.setInt(36, this.moveLimitOption);
              this.controller.network.send(localMessagePacket, -1);
            }
            repaint();
            return;
          }

          if (this.selectedOption <= 0) {
            this.selectedOption = (this.optionCount - 1);
          } else this.selectedOption -= 1;

          // With several pages, the page follows the selected item, and page 0 is shown as 1.
          if (this.optionPages > 1) {
            this.optionPage = (byte)(this.optionYs[this.selectedOption] / 1000);
            if (this.optionPage == 0) this.optionPage++;
          }

          repaint();
          return;
        }
        if (this.selectedOption >= this.optionCount - 1) {
          this.selectedOption = 0;
        } else this.selectedOption += 1;

        if (this.optionPages > 1) {
          this.optionPage = (byte)(this.optionYs[this.selectedOption] / 1000);
          if (this.optionPage == 0) this.optionPage++;
        }

        repaint();
        return;
      }
      toggleOption();
      return;
    }

    // While a message shows: left and right swap the Yes/No focus, up and down cycle the previewed
    // side during layout picking, and fire answers or dismisses.
    if (this.messageActive) {
      if ((i != -5) && (i != KEY_NUM5)) {
        if (i == MenuItemState.KEY_LEFT) {
          UiHelper.sendCommand(6);
          if (this.showButtons) this.buttonFocusYes = (!this.buttonFocusYes);
          repaintRegion(-1);
          return;
        }
        if (i == MenuItemState.KEY_RIGHT) {
          UiHelper.sendCommand(6);
          if (this.showButtons) this.buttonFocusYes = (!this.buttonFocusYes);
          repaintRegion(-1);
          return;
        }
        if (i == MenuItemState.KEY_UP) {
          if (this.layoutPicking) {
            UiHelper.sendCommand(6);
            // With two seats the step is 2, so only sides 0 and 2 are visited. With four seats, up
            // from 3 wraps to 0 and down from 0 goes to 3.
            this.layoutSide += (this.seatCount == 2 ? 2 : 1);
            if (this.seatCount == 4) {
              if (this.layoutSide > 3) this.layoutSide = 0;
            }
            else if ((this.seatCount == 2) && (this.layoutSide > 2)) this.layoutSide = 0;

            this.messageText = (
              new StringBuffer()
              .append("您要保存［")
              .append(this.playerInfos[seatIndexOf(this.layoutSide)].userName)
              .append("］的布阵图吗?(上下键选择其他人的布阵图。)")
              .toString());

            this.showButtons = true; this.messageActive = true; this.buttonFocusYes = true; this.messageTimer = 1000;
            repaintRegion(-1);
            return;
          }
        }
        else if ((i == MenuItemState.KEY_DOWN) && (this.layoutPicking)) {
          UiHelper.sendCommand(6);
          this.layoutSide -= (this.seatCount == 2 ? 2 : 1);
          if (this.layoutSide < 0) this.layoutSide = (this.seatCount == 2 ? 2 : 3);
          this.messageText = (
            new StringBuffer()
            .append("您要保存［")
            .append(this.playerInfos[seatIndexOf(this.layoutSide)].userName)
            .append("］的布阵图吗?(上下键选择其他人的布阵图。)")
            .toString());

          this.showButtons = true; this.messageActive = true; this.buttonFocusYes = true; this.messageTimer = 1000;
          repaintRegion(-1);
        }
      } else {
        UiHelper.sendCommand(6);
        // During a game, a Yes/No answer is sent at once and the message closes. Setting
        // messageType to 0 or 100 keeps the countdown chain from replying again.
        if ((this.showButtons) && (!this.waitingReply)) {
          if (this.gameStarted) {
            if (this.messageType < 3) {
              MessagePacket localMessagePacket = new MessagePacket(12);

              switch (this.messageType) {
              case 1:
                localMessagePacket.setInt(0, -2147450876);
                break;
              case 2:
                localMessagePacket.setInt(0, -2147450873);
                break;
              default:
                break;
              }

              localMessagePacket.setInt(4, 0);

              if (this.buttonFocusYes) localMessagePacket.setInt(8, 1); else {
                localMessagePacket.setInt(8, 0);
              }
              this.controller.network.send(localMessagePacket, -1);
              this.messageType = 0;
            } else if (this.buttonFocusYes) {
              sendDrawOrGiveUp(this.messageType == 3);
            }

            this.messageActive = false; this.messageTimer = 0;
            return;
          }
          // In layout picking, Yes saves the previewed side through saveLayout(false) and shows a
          // six-second result; No closes the prompt.
          if (this.layoutPicking) {
            if (this.buttonFocusYes) {
              if (saveLayout(false)) this.messageText = "成功保存当前布阵图！您可以使用“装入布阵”调出保存的布阵图。"; else {
                this.messageText = "保存失败！可能由于您的手机存储空间比较小不能正常保存当前布阵图。";
              }
              this.showButtons = false; this.messageTimer = 6; this.messageType = 100;
              startTimer(this.messageTimer, 25L, 1);
            } else {
              this.messageType = 0; this.messageTimer = 0; this.messageActive = false;
            }

            this.layoutPicking = false;
            repaintRegion(-1);
            return;
          }
          // A prompt that still carries the picking hint re-enters picking mode.
          if (this.messageText.indexOf("(上下键选择") >= 0)
          {
            this.layoutPicking = true;
            return;
          }
        } else {
          // Prompts without buttons are dismissed, and type 100 is kept so the closing step sends
          // nothing.
          this.messageTimer = 0;
          this.messageType = this.messageType == 100 ? this.messageType : 0;
          this.messageActive = false;

          if (!this.gameStarted) {
            repaintRegion(-1);
            return;
          }
        }
      }
      return;
    }

    // Game screen: 9 help, * sound, 3 chat and # chat on or off act immediately, even for
    // spectators.
    UiHelper.sendCommand(6);

    if (i == KEY_NUM9) {
      UiHelper.showNotice("帮助", this.helpText);
      return;
    }
    if (i == KEY_STAR) {
      GameState.soundEnabled = (!GameState.soundEnabled);
      return;
    }
    if (i == KEY_NUM3) {
      enterChat();
      return;
    }
    if (i == KEY_POUND) {
      UiHelper.session.chatEnabled = (!UiHelper.session.chatEnabled);
      return;
    }

    // The nested tests mean: fire or 5 selects or moves; up, 2, down and 8 move the cursor or the
    // game-button focus; left, 4, right and 6 move the cursor only while no menu is open; -6
    // toggles the menu bar; -7 focuses the game buttons. Spectators only get the menu toggle here.
    if ((i != -5) && (i != KEY_NUM5)) {
      if ((i != MenuItemState.KEY_UP) && (i != KEY_NUM2) || (this.controller.spectating)) {
        if ((i != MenuItemState.KEY_DOWN) && (i != KEY_NUM8) || (this.controller.spectating)) {
          if ((i != MenuItemState.KEY_LEFT) && (i != KEY_NUM4) || (this.actionMenuOpen) || (this.menuShown) || (this.controller.spectating)) {
            if ((i != MenuItemState.KEY_RIGHT) && (i != KEY_NUM6) || (this.actionMenuOpen) || (this.menuShown) || (this.controller.spectating)) {
              if (i == -6) {
                showMenu(!this.menuShown);
                repaintRegion(-1);
              } else if ((i == -7) && (!this.controller.spectating)) {
                if (!this.actionMenuOpen) {
                  for (int j = 0; j < this.actionButtons.length; j++) {
                    if (this.actionButtons[j].visible) {
                      this.actionMenuOpen = true;
                      this.actionGroup.setFocus(this.actionButtons[j]);
                      this.menuGroup.visible = false;
                      this.menuShown = false;
                    }
                  }
                } else {
                  closeActionMenu();
                }
                repaintRegion(-1);
              }
            } else {
              if ((this.cursorCell[0] == -1) || (this.cursorCell[1] == -1)) return;

              // Cursor moves wrap around the 17 columns or rows and skip cells whose boardLayout
              // entry is 0 or less. Example: right from (10, 3) passes the empty columns and wraps
              // to (6, 3).
              do
                this.cursorCell[0] = (this.cursorCell[0] == 16 ? 0 : this.cursorCell[0] + 1);
              while (this.boardLayout[this.cursorCell[0]][this.cursorCell[1]] <= 0);

              updateLabelCode();
              repaintRegion(-1);
            }
          } else {
            if ((this.cursorCell[0] == -1) || (this.cursorCell[1] == -1)) return;

            do
              this.cursorCell[0] = (this.cursorCell[0] == 0 ? 16 : this.cursorCell[0] - 1);
            while (this.boardLayout[this.cursorCell[0]][this.cursorCell[1]] <= 0);

            updateLabelCode();
            repaintRegion(-1);
          }
        } else {
          if ((!this.actionMenuOpen) && (!this.menuShown)) {
            if ((this.cursorCell[0] == -1) || (this.cursorCell[1] == -1)) return;

            do
              this.cursorCell[1] = (this.cursorCell[1] == 16 ? 0 : this.cursorCell[1] + 1);
            while (this.boardLayout[this.cursorCell[0]][this.cursorCell[1]] <= 0);

            updateLabelCode();
          } else if (this.actionMenuOpen) {
            moveActionFocus(false);
            return;
          }
          repaintRegion(-1);
        }
      } else {
        if ((!this.actionMenuOpen) && (!this.menuShown)) {
          if ((this.cursorCell[0] == -1) || (this.cursorCell[1] == -1)) return;

          do
            this.cursorCell[1] = (this.cursorCell[1] == 0 ? 16 : this.cursorCell[1] - 1);
          while (this.boardLayout[this.cursorCell[0]][this.cursorCell[1]] <= 0);

          updateLabelCode();
        } else if (this.actionMenuOpen) {
          moveActionFocus(true);
          return;
        }
        repaintRegion(-1);
      }
    } else if ((!this.waitingReply) && (!this.actionMenuOpen) && (!this.menuShown) && (!this.controller.spectating)) {
      // Fire needs either a piece already picked or the cursor on an own piece, and acts only
      // during layout or on the local turn.
      if ((!this.pieceSelected) && (!isSideCell(1))) return;
      if ((!this.gameStarted) || (this.currentSide == this.boardState[1]))
      {
        boolean moveAfter = false;
        // With a target already picked, tryMove runs first on the old pair. Otherwise the new
        // target is picked below, and in a game tryMove then announces it.
        if ((this.targetCell[0] != -1) && (this.targetCell[1] != -1)) tryMove(); else
          moveAfter = true;
        // Pressing fire on the target again deselects it. Otherwise the cursor becomes the target
        // only when nothing was picked, and after a move both are cleared.
        if ((this.cursorCell[0] == this.targetCell[0]) && (this.cursorCell[1] == this.targetCell[1]))
        {
          this.targetCell[1] = -1;
          this.targetCell[0] = -1;
          this.pieceSelected = false;
        } else {
          this.targetCell[0] = (this.pieceSelected ? -1 : this.cursorCell[0]);
          this.targetCell[1] = (this.pieceSelected ? -1 : this.cursorCell[1]);
          this.pieceSelected = ((this.targetCell[0] == -1) && (this.targetCell[1] == -1) ? false : this.pieceSelected);
        }
        if ((this.gameStarted) && (moveAfter))
          tryMove();
      }
      repaintRegion(-1);
    }

    // With a menu open, left and right close the game buttons and up closes the menu bar. Every
    // other key goes to the menu controller.
    if ((this.actionMenuOpen) || (this.menuShown)) {
      if ((this.actionMenuOpen) && ((i == MenuItemState.KEY_LEFT) || (i == KEY_NUM4) || (i == MenuItemState.KEY_RIGHT) || (i == KEY_NUM6)))
      {
        closeActionMenu();
        return;
      }
      if ((this.menuShown) && ((i == MenuItemState.KEY_UP) || (i == KEY_NUM2)))
      {
        showMenu(false);
        repaintRegion(10);
        return;
      }
      this.menuController.handleKey(i);
    }
  }

  public final void pointerReleased(int paramInt1, int paramInt2)
  {
  }

  /**
   * Reads the cell under the cursor, converted to board coordinates, into labelCode. Kind 13 is
   * hidden with -1, and an empty cell gives 0, which paint skips.
   */
  private final void updateLabelCode()
  {
    if ((this.cursorCell[0] >= 0) && (this.cursorCell[1] >= 0)) {
      int[] arrayOfInt = { this.cursorCell[0], this.cursorCell[1] };
      toSeatCoords(arrayOfInt);

      int i = cellValue(arrayOfInt[0], arrayOfInt[1]);

      this.labelCode = (i % 100 != 13 ? i : -1);
    }
  }

  /**
   * Rebuilds playerInfos from the controller's players that have a name, copying level, name,
   * player and avatar. It then sizes layoutCells for 25 pieces per seat and creates the seat
   * rectangles. seatCount is recounted here, and every per-seat array follows it.
   */
  public final void loadPlayers()
  {
    this.seatCount = 0;

    int l = 0;

    // first pass counts the occupied seats, second pass fills the player infos
    for (int i2 = 0; i2 < 2; i2++) {
      for (int i3 = 0; i3 < this.controller.players.length; i3++) {
        if (this.controller.players[i3].userName != null) {
          if (i2 == 1) {
            this.playerInfos[l].reset();
            this.playerInfos[l].level = this.controller.players[i3].level;
            this.playerInfos[l].userName = this.controller.players[i3].userName;
            this.playerInfos[l].player = this.controller.players[i3];
            this.playerInfos[l].state = 0;
            this.playerInfos[l].avatarId = this.controller.players[i3].avatarId;
            this.controller.players[i3].userName.getBytes();
            l++;
          }
          else
          {
            this.seatCount += 1;
          }
        }
      }
      if (i2 == 0) {
        this.playerInfos = new PlayerInfo[this.seatCount];
        for (int i3 = 0; i3 < this.seatCount; i3++) {
          this.playerInfos[i3] = new PlayerInfo();
        }
        l = 0;
      }
    }

    this.layoutCells = new int[this.seatCount * 25][3];

    createLayouts();
  }

  /**
   * Releases the previous match's per-seat objects before loadPlayers rebuilds them; does nothing
   * on the first game.
   */
  private final void clearSeatData()
  {
    if (this.playerInfos == null) return;

    for (int i = 0; i < this.seatCount; i++) {
      this.playerInfos[i] = null;
      this.timerRects[i] = null;
      this.playerRects[i] = null;
    }
    this.layoutCells = null;
  }

  /**
   * Fire on an item flips its pending value. Item 5 instead opens a text box holding the current
   * pending limit, whose OK and Cancel come back through commandAction.
   */
  private final void toggleOption()
  {
    if (!this.optionsOpen) return;

    switch (this.selectedOption) {
    case 0:
      this.soundOption = (!this.soundOption);
      repaint();
      return;
    case 1:
      this.chatOffOption = (!this.chatOffOption);
      repaint();
      return;
    case 2:
      this.autoReadyOption = (!this.autoReadyOption);
      repaint();
      return;
    case 3:
      this.bombFlyOption = (!this.bombFlyOption);
      repaint();
      return;
    case 4:
      this.mineBlastOption = (!this.mineBlastOption);
      repaint();
      return;
    case 5:
      this.turnLimitBox = null;
      if (this.turnLimitBox == null) {
        this.turnLimitBox = new TextBox("", new StringBuffer()
          .append("")
          .append(this.moveLimitOption)
          .toString(), 20, TextField.ANY);

        this.turnLimitBox.addCommand(this.okCommand);
        this.turnLimitBox.addCommand(this.cancelCommand);
        this.turnLimitBox.setCommandListener(this);
      }
      UiHelper.world.display.setCurrent(this.turnLimitBox);
      repaint();
      break;
    default:
      break;
    }
  }
}
