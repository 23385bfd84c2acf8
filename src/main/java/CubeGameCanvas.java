/*
 * Runs a two-player or player-versus-computer game on a 4x4x4 cube, where pieces drop to the
 * lowest free level of a column and four in a line wins. It also drives the menu, help, option and
 * pause screens that surround the game. run() loops on its own thread: it calls handleInput for
 * the key mapped by keyPressed, eases the view values held in settings with updateAnimation, then
 * repaints through paintScene. Menus come from the screens table, where each row holds a title id,
 * two soft-key labels and item ids. scanBoard counts open lines for each player; updateTurn uses
 * it to detect a win, and computerMove uses it to score every column.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that is also the game loop (Runnable); its commandAction is empty, so soft keys are
 * handled only as raw key codes -6 and -7.
 */
final class CubeGameCanvas extends SceneCanvas implements Runnable, CommandListener {
  /**
   * Used only to exit from the quit-confirmation screen.
   */
  private MainMIDlet midlet;
  /**
   * Last pressed key after mapKey; run() clears it after each handleInput call, so a press acts on
   * exactly one frame.
   */
  private int key;
  /**
   * One bit for the key currently held: 1 fire, 2 left, 4 right, 8 up, 16 down, 32 num1, 64 num7.
   * A new press replaces the value and any release clears it, so at most one held key is tracked.
   */
  private int heldKeys;
  /**
   * Frames counted since fpsStartTime; run() resets both every two seconds.
   */
  private int frameCount;
  private long fpsStartTime;
  boolean paused;
  /**
   * Set by resumeGame so that run() restarts the music on the loop thread.
   */
  boolean resumeRequested = false;
  /**
   * Set by pauseGame so that run() stops the music on the loop thread.
   */
  boolean stopMusicRequested = false;
  /**
   * True only at difficulty 0; markWinningMove does nothing unless it is set.
   */
  boolean easyMode = false;
  private Image splashImage;
  private Image titleImage;
  private Image logoImage;
  private Image backgroundImage;
  private Image sceneImage;
  /**
   * Three meshes read from data.tmr. Each is handed to setMesh together with its coordinates,
   * colours and texture coordinates.
   */
  private int[][] meshStrips;
  /**
   * Board spacing unit, replaced by settings[0]. A column x is drawn at (x * 2 - 3) * cellSize, so
   * with 40 the four columns sit at -120, -40, 40 and 120.
   */
  private int cellSize;
  private Image boardTexture;
  private Image firstTexture;
  private Image secondTexture;
  private short[][] meshCoords;
  private byte[][] meshTexCoords;
  private byte[][] meshColors;
  // 4x4x4 board, index = x + y * 4 + z * 16
  private byte[] board;
  /**
   * 2 means the cursor places pieces; 1 means the arrow keys turn the view. toggleSide flips
   * between them.
   */
  private byte controlMode;
  /**
   * Cursor column, always clamped to 0..3 by moveCursor.
   */
  private int cursorX;
  private int cursorY;
  /**
   * 1 or 2. It is also the row read from the line-count tables.
   */
  private byte currentPlayer;
  /**
   * 1 pits player 1 against the computer as player 2; 2 is two humans.
   */
  private byte gameType;
  /**
   * Menu index 0..3 from screen 12; it selects computerPieces and the computer's skill.
   */
  private byte difficulty;
  /**
   * Texture index of each side's piece, or -1 until chosen; loadPieces does nothing while either
   * is negative.
   */
  private byte firstPiece;
  private byte secondPiece;
  private byte boardPiece;
  /**
   * Indexed [side][k]: row 0 counts lines with k empty cells; rows 1 and 2 count lines holding k
   * pieces of that player and none of the opponent's. Column 4 therefore counts completed lines.
   */
  private int[][] lineCounts;
  /**
   * One scratch count table per board column, used for trial drops.
   */
  private int[][][][] moveCounts;
  /**
   * Images 0..5 and 10 onward are menu icons, reached by screen entries above 100 (entry - 101);
   * images 6..9 are the four frames of the selection arrows.
   */
  private Image[] icons;
  private String[] texts;
  /**
   * Integers from main.tmr. Triples at 1/2/6, 8/9/13 and 15/16/20 are a current value, its target
   * and its easing speed (see updateAnimation); the others are limits, per-key steps, start values
   * and language file ids.
   */
  private int[] settings;
  private int languageCount;
  /**
   * Raw image bytes for each piece texture plus one extra; decoded only when loadPieces needs
   * them.
   */
  private byte[][] textureData;
  private int textureCount;
  /**
   * The computer's piece for each difficulty 0..3.
   */
  private byte[] computerPieces;
  /**
   * Clips: 0 intro, 1..3 looping music for sound modes 1..3, 4 win tune, 5 tune for a computer
   * win, 6 the drop click in sound mode 4.
   */
  private byte[][] sounds;
  private int marginX;
  private int marginY;
  private int screen;
  private int previousScreen;
  private int selection;
  private int itemCount;
  /**
   * Slide-in offset. setScreen sets it to 100 and paintScreen lowers it by 10 per frame, so
   * screens settle after ten frames; soft-key labels appear only once it reaches 0.
   */
  private int slideOffset;
  private int animationTick;
  private int rotation;
  /**
   * Frames of the post-game scatter; pieces are drawn while it is below 16.
   */
  private int explodeStep;
  private int wrappedLines;
  private int visibleLines;
  /**
   * Absolute time at which the current screen acts by itself; 0 means no timer.
   */
  private long timeout;
  /**
   * Frames to wait before a held key scrolls a text screen again.
   */
  private int repeatDelay;
  private int arrowFrame;
  /**
   * True on the text screens 4..6, where selection is the top line shown rather than a menu item.
   */
  private boolean scrollable;
  /**
   * One row per screen id: [0] title text id (19 draws the title image, -1 none), [1] left and [2]
   * right soft-key text ids, [3..] items. Items above 100 are icons and -1 marks an unused slot.
   */
  int[][] screens;

  public final void keyPressed(int keyCode) {
    // While paused, any key only resumes the game and is not otherwise acted on.
    if (this.paused) {
      resumeGame();
      return;
    }
    // Only the keys listed below set a held bit; any other key leaves heldKeys as it was.
    this.key = mapKey(keyCode);
    switch (this.key) {
      case -5:
        this.heldKeys = 1;
        break;
      case -4:
        this.heldKeys = 4;
        break;
      case -3:
        this.heldKeys = 2;
        break;
      case -2:
        this.heldKeys = 16;
        break;
      case -1:
        this.heldKeys = 8;
        break;
      case KEY_NUM1:
        this.heldKeys = 32;
        break;
      case KEY_NUM7:
        this.heldKeys = 64;
        break;
    }
  }

  public final void keyReleased(int keyCode) {
    // The mapped value is discarded; any release clears whichever key was held.
    mapKey(keyCode);
    this.heldKeys = 0;
  }

  public final int mapKey(int keyCode) {
    // Soft-key codes pass through unchanged so that handleInput can read them as -6 and -7.
    if (keyCode == -6) return -6;
    if (keyCode == -7) return -7;
    switch (keyCode) {
      // These digits keep their own codes. num1 and num7 raise and lower the view.
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM3:
      case KEY_NUM7:
      case KEY_NUM9:
        return keyCode;
      // The keypad 2/4/5/6/8 cross maps onto the same internal codes as the game actions: -1 up,
      // -3 left, -5 fire, -4 right, -2 down.
      case KEY_NUM2:
        return -1;
      case KEY_NUM4:
        return -3;
      case KEY_NUM5:
        return -5;
      case KEY_NUM6:
        return -4;
      case KEY_NUM8:
        return -2;
      default:
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
          case UP:
            return -1;
          case LEFT:
            return -3;
          case RIGHT:
            return -4;
          case DOWN:
            return -2;
          case FIRE:
            return -5;
          default:
            return keyCode;
        }
    }
  }

  public final void showNotify() {
  }

  public final void hideNotify() {
    pauseGame();
  }

  public final void pauseGame() {
    this.stopMusicRequested = true;
    this.paused = true;
    this.resumeRequested = false;
    this.heldKeys = 0;
  }

  public final void resumeGame() {
    this.paused = false;
    this.resumeRequested = true;
    this.heldKeys = 0;
  }

  public final void loadGameResources() {
    // Chunks are read strictly in file order, so the sequence of reads below must match the layout
    // of main.tmr and then data.tmr.
    this.data.open("/main.tmr");
    this.settings = this.data.readInts();
    this.cellSize = this.settings[0];
    // Distances in settings are stored in cell units and become absolute by scaling with cellSize;
    // index 20 is used as a right-shift count instead.
    this.settings[15] = (this.cellSize * this.settings[15]);
    this.settings[16] = (this.cellSize * this.settings[16]);
    this.settings[17] = (this.cellSize * this.settings[17]);
    this.settings[18] = (this.cellSize * this.settings[18]);
    this.settings[19] = (this.cellSize * this.settings[19]);
    this.settings[20] = (this.cellSize >> this.settings[20]);
    this.settings[21] = (this.cellSize * this.settings[21]);
    this.marginX = this.settings[22];
    this.marginY = this.settings[23];
    this.textureCount = this.settings[24];
    this.icons = new Image[10 + this.textureCount];
    this.textureData = new byte[1 + this.textureCount][];
    // The piece-choice menu lists one icon per texture; entry 111 + i maps to icon 10 + i.
    for (int i = 0; i < this.textureCount; i++)
      this.screens[10][3 + i] = (111 + i);
    this.languageCount = this.settings[25];
    // The six language slots of screen 9 take ids from settings 26..31, overwriting the
    // placeholders in the table.
    for (int i = 0; i < 6; i++)
      this.screens[9][3 + i] = this.settings[(26 + i)];
    byte[] imageData = this.data.readChunk();
    this.splashImage = Image.createImage(imageData, 0, imageData.length);
    imageData = this.data.readChunk();
    this.titleImage = Image.createImage(imageData, 0, imageData.length);
    imageData = this.data.readChunk();
    this.logoImage = Image.createImage(imageData, 0, imageData.length);
    imageData = this.data.readChunk();
    this.backgroundImage = Image.createImage(imageData, 0, imageData.length);
    for (int i = 0; i < this.icons.length; i++) {
      imageData = this.data.readChunk();
      this.icons[i] = Image.createImage(imageData, 0, imageData.length);
    }
    for (int i = 0; i < 7; i++)
      this.sounds[i] = this.data.readChunk();
    // Called while main.tmr is still open, between the sound chunks and the opening of data.tmr.
    super.loadResources();
    this.data.open("/data.tmr");
    for (int i = 0; i < this.textureData.length; i++)
      this.textureData[i] = this.data.readChunk();
    byte[] sceneData = this.data.readChunk();
    for (int i = 0; i < 3; i++) {
      this.meshCoords[i] = this.data.readShorts();
      this.meshTexCoords[i] = this.data.readBytes();
      this.meshStrips[i] = this.data.readInts();
      this.meshColors[i] = this.data.readBytes();
    }
    this.data.close();
    // Collects garbage before and after decoding the scene image, so its raw bytes can be freed
    // once it exists.
    System.gc();
    this.sceneImage = Image.createImage(sceneData, 0, sceneData.length);
    System.gc();
    // The first two counts match the three meshes set below and the five appearance slots 0..4
    // filled by loadPieces.
    initRenderer(3, 5, 50);
    for (int i = 0; i < 3; i++)
      setMesh(i, this.meshCoords[i], this.meshColors[i], this.meshTexCoords[i], this.meshStrips[i]);
    setBackgroundImage(this.sceneImage);

    // No textures are built until both sides have chosen a piece.
    this.firstPiece = -1;
    this.secondPiece = -1;

    // Puts the texture-smoothing label (id 43) into the options menu and the pause menu.
    this.screens[3][5] = 43;
    this.screens[8][7] = 43;

    // When the flag is false it is set true and then toggled back, so its value is unchanged but
    // the menu labels are set to the "off" text and kept in step with it.
    if (!GameData.textureSmoothing) {
      GameData.textureSmoothing = (!GameData.textureSmoothing);
      toggleTextureSmoothing();
    }
    playMidi(this.sounds[0], false);
    setScreen(0);
  }

  final void refreshState()
  {
    // Resets each view value to its start value. Axes 1 and 2 start with current equal to target;
    // axis 3's target comes from settings[21], so it eases in.
    this.settings[1] = this.settings[7];
    this.settings[8] = this.settings[14];
    this.settings[15] = this.settings[18];
    this.settings[2] = this.settings[1];
    this.settings[9] = this.settings[8];
    this.settings[16] = this.settings[21];
    // Empties all 64 cells.
    for (int i = 0; i < 64; i++)
      this.board[i] = 0;
    loadPieces(this.firstPiece, this.secondPiece);
    if (this.difficulty == 0) {
      this.easyMode = true;
    } else
      this.easyMode = false;
  }

  final void loadPieces(byte first, byte second) {
    if ((first < 0) || (second < 0)) {
      return;
    }
    // boardPiece (5) selects the board's texture from the same table as the pieces.
    this.boardTexture = Image.createImage(this.textureData[this.boardPiece], 0, this.textureData[this.boardPiece].length);
    this.firstTexture = Image.createImage(this.textureData[first], 0, this.textureData[first].length);
    this.secondTexture = Image.createImage(this.textureData[second], 0, this.textureData[second].length);

    // Slots 0..2 are the board and the two plain pieces; slots 3 and 4 reuse the piece textures
    // with the flag set, for highlighted pieces.
    setAppearance(0, this.boardTexture, false, 5);
    setAppearance(1, this.firstTexture, false, first);
    setAppearance(2, this.secondTexture, false, second);
    setAppearance(3, this.firstTexture, true, first + 10);
    setAppearance(4, this.secondTexture, true, second + 10);
  }

  final void startRound()
  {
    // Coming from the scatter screen, the sound mode is re-applied so that the music loop replaces
    // the win tune.
    if (this.screen == 16) {
      setSoundMode(GameData.soundMode);
    }
    refreshState();
    // A random side 1 or 2 is picked. updateTurn flips it at once, so the other side moves first,
    // which is still random.
    this.currentPlayer = ((byte)(this.data.random(2) + 1));
    // Set to placing so that updateTurn's toggleSide leaves the player in view mode.
    this.controlMode = 2;
    updateTurn();

    // updateTurn has already routed the computer's turn to screen 15. In a two-player game this
    // skips the hand-over screen 14 for the opening move.
    if ((this.currentPlayer != 2) || (this.gameType != 1)) {
      setScreen(13);
    }
  }

  final String getText(int index)
  {
    // Returns " " when no valid language is selected or no texts are loaded.
    if ((GameData.language >= 0) && (GameData.language < this.languageCount) && (this.texts != null) && (this.texts.length >= index)) {
      return this.texts[index];
    }
    return " ";
  }

  final void toggleSide()
  {
    this.controlMode = (byte)(this.controlMode == 2 ? 1 : 2);

    // The left soft-key label of the play screen names the other mode: 11 while placing, 12 while
    // viewing.
    this.screens[13][1] = (this.controlMode == 2 ? 11 : 12);
    // Swaps the second view target between settings[10] and settings[11]; if it holds neither, it
    // goes to settings[10].
    this.settings[9] = (this.settings[9] == this.settings[10] ? this.settings[11] : this.settings[10]);
  }

  final void updateTurn()
  {
    this.currentPlayer = (byte)(this.currentPlayer == 2 ? 1 : 2);

    // Title id 8 for player 1, 9 for player 2 in a two-player game, 10 for the computer.
    int title = this.currentPlayer == 1 ? 8 : (this.gameType == 2) ? 9 : 10;
    this.screens[13][0] = title;
    this.screens[14][0] = title;
    this.screens[17][0] = title;
    // Each change of turn also flips between placing and viewing.
    toggleSide();
    // Player 1's completed lines are checked before player 2's.
    scanBoard(this.lineCounts, false);
    if (this.lineCounts[1][4] != 0) {
      showResult((byte)1);
      return;
    }
    if (this.lineCounts[2][4] != 0) {
      showResult((byte)2);
      return;
    }
    // The computer's turn goes to screen 15, where handleInput makes the move after a short delay.
    // Player 1 against the computer goes straight to play; two humans see hand-over screen 14
    // first.
    if ((this.currentPlayer == 2) && (this.gameType == 1)) {
      setScreen(15);
      return;
    }
    if ((this.currentPlayer == 1) && (this.gameType == 1)) {
      setScreen(13);
      return;
    }

    setScreen(14);
  }

  final void showResult(byte winner)
  {
    // Marking rewrites every completed line's pieces to 3 or 4, which paintBoard draws blinking
    // and spinning.
    scanBoard(this.lineCounts, true);
    this.data.sleep(2000L);
    // The separate tune (sounds[5]) plays only when the computer wins.
    if ((winner == 2) && (this.gameType == 1))
      playMidi(this.sounds[5], false);
    else
      playMidi(this.sounds[4], false);
    // 40 when the computer wins, 38 when the human beats the computer, and 41 or 42 for player 1
    // or 2 in a two-player game.
    this.screens[17][0] = ((winner == 2) && (this.gameType == 1) ? 40 : this.gameType == 1 ? 38 : winner == 1 ? 41 : 42);

    setScreen(17);
  }

  public CubeGameCanvas(MainMIDlet midlet)
  {
    this.meshStrips = new int[3][];
    this.cellSize = 40;
    this.meshCoords = new short[3][];
    this.meshTexCoords = new byte[3][];
    this.meshColors = new byte[3][];
    this.board = new byte[64];
    this.controlMode = 1;
    this.boardPiece = 5;
    this.lineCounts = new int[3][5];
    // One 3x5 count table per board column.
    this.moveCounts = new int[4][4][3][5];
    this.computerPieces = new byte[] { 4, 2, 1, 3 };
    this.sounds = new byte[7][];
    this.marginX = 5;
    this.marginY = 5;
    this.screen = -1;
    this.previousScreen = -2;
    this.selection = 0;
    this.itemCount = 0;
    this.slideOffset = 0;
    this.animationTick = 0;
    this.rotation = 0;
    this.explodeStep = 0;
    this.wrappedLines = 0;
    this.visibleLines = 0;
    this.timeout = 0L;
    this.repeatDelay = 0;
    this.arrowFrame = 0;
    this.scrollable = false;

    // The screens table must exist before loadGameResources, which writes icon and language ids
    // into it.
    this.screens = new int[][] { { -1, -1, -1 }, { -1, -1, -1 }, { 19, 5, 6, 0, 1, 2, 3, 4 }, { 2, 5, 7, 14, 16, -1, -1 }, { 3, -1, 27, 28 }, { 4, -1, 27, 29 }, { 23, 32, 31, 24 }, { 20, 5, 7, 21, 22 }, { 17, 5, 7, 18, 13, 14, 3, -1 }, { 16, 5, 7, 101, 102, 103, 104, 105, 106 }, { 50, 5, 7, -1, -1, -1, -1, -1, -1, -1 }, { 51, 5, 7, -1, -1, -1, -1, -1, -1, -1 }, { 33, 5, 7, 34, 35, 36, 53 }, { 8, 12, 27 }, { 8, 5, -1, 37 }, { 10, -1, -1, 39 }, { 30, 31, 32, -1 }, { 38, 5, -1 } };

    this.midlet = midlet;
    loadGameResources();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
  }

  final void loadLanguage(byte language) {
    GameData.language = language;
    // Any out-of-range index falls back to language 0.
    if ((GameData.language < 0) || (GameData.language >= this.languageCount)) {
      GameData.language = 0;
    }
    // The language file name is built from the id stored in settings[26 + language].
    this.data.open("/l" + this.settings[(26 + GameData.language)] + ".tmr");
    this.texts = this.data.readStrings();
    // The version string is inserted after text 29, followed by text 45.
    this.texts[29] = this.texts[29].concat(GameData.version).concat(this.texts[45]);
    this.data.close();
    System.gc();
    GameData.loadOrSave(true);
  }

  final void setSoundMode(byte mode)
  {
    byte soundMode;
    // The mode wraps modulo 5, so repeated increments from the menus cycle 0,1,2,3,4,0.
    GameData.soundMode = (soundMode = (byte)(mode % 5));
    // Modes 0 and 4 stop the music; 4 is also the only mode with the drop click in handleInput.
    // Modes 1..3 loop sounds[1..3].
    if ((soundMode <= 0) || (soundMode == 4))
      playMidi(null, false);
    else {
      playMidi(this.sounds[(1 + (soundMode - 1))], true);
    }
    // Every menu entry showing any sound label (ids 14, 15, 47, 48, 49) is rewritten to the label
    // for the new mode. For example, mode 3 gives 48.
    for (int row = 0; row < this.screens.length; row++) {
      for (int col = 0; col < this.screens[row].length; col++) {
        if ((this.screens[row][col] != 14) && (this.screens[row][col] != 15) && (this.screens[row][col] != 47) && (this.screens[row][col] != 48) && (this.screens[row][col] != 49))
        {
          continue;
        }
        this.screens[row][col] = (soundMode == 0 ? 15 : soundMode == 1 ? 14 : soundMode == 2 ? 47 : soundMode == 3 ? 48 : 49);
      }
    }

    GameData.loadOrSave(true);
  }

  final void toggleTextureSmoothing()
  {
    GameData.textureSmoothing = (!GameData.textureSmoothing);
    // Every smoothing label (43 on, 44 off) in every screen row is updated to the new state.
    for (int row = 0; row < this.screens.length; row++) {
      for (int col = 0; col < this.screens[row].length; col++) {
        if ((this.screens[row][col] != 43) && (this.screens[row][col] != 44))
        {
          continue;
        }
        this.screens[row][col] = (GameData.textureSmoothing ? 43 : 44);
      }
    }

    // Rebuilds the piece appearances after the flag changes.
    loadPieces(this.firstPiece, this.secondPiece);
    GameData.loadOrSave(true);
  }

  final void toggleOption()
  {
    GameData.option = (byte)(GameData.option == 0 ? 1 : 0);
    GameData.loadOrSave(true);
  }

  final void setScreen(int id) {
    this.previousScreen = this.screen;
    this.screen = id;
    // Leaving a screen resets its per-visit state. The switch below may adjust it, and the
    // previous-screen switch may then override the selection.
    this.selection = 0;
    this.slideOffset = 100;
    this.scrollable = false;
    this.timeout = 0L;
    // By default every slot after the three header entries counts as an item.
    this.itemCount = this.screens[this.screen].length - 3;
    switch (this.screen) {
    case 1:
      // Falls through: screen 1 re-applies the sound mode; screens 0 and 1 skip the slide-in;
      // screens 0, 1 and 14 all get a three-second timer.
      setSoundMode(GameData.soundMode);
    case 0:
      this.slideOffset = 0;
    case 14:
      this.timeout = (this.data.time() + 3000L);
      break;
    case 2:
      // Restores the options screen's right soft-key label, which the first-run language step
      // changes to 18.
      this.screens[3][2] = 7;
      break;
    case 3:
    case 8:
    case 9:
    case 10:
    case 11:
      // count the menu entries up to the first unused slot
      this.itemCount = 0;
      // Entries stop at the first -1, so the piece menus, rebuilt with a -1 end marker, show only
      // their valid pieces.
      while ((this.itemCount < this.screens[this.screen].length - 3) && (this.screens[this.screen][(3 + this.itemCount)] >= 0)) {
        this.itemCount += 1;
      }
      break;
    case 4:
    case 5:
    case 6:
      // Help and text screens wrap their single text, with 4 pixels spare on each side.
      this.wrappedLines = super.wrapText(getText(this.screens[this.screen][3]), super.width - 8);
      this.scrollable = true;
      break;
    case 12:
      // Coming back from the piece menu, the difficulty chosen before stays selected; otherwise
      // item 1.
      if (this.previousScreen == 10) this.selection = this.difficulty; else
        this.selection = 1;
      break;
    case 13:
      this.slideOffset = 0;
      break;
    case 15:
      // The computer waits half a second before moving.
      this.timeout = (this.data.time() + 500L);
      this.slideOffset = 0;
      break;
    case 16:
      this.explodeStep = 0;
      this.animationTick = 0;
      break;
    case 17:
      // When the game ends in placing mode, the view is switched and its target set to
      // settings[10].
      if (this.controlMode != 1) {
        toggleSide();
        this.settings[9] = this.settings[10];
        this.animationTick = 0;
      }
      break;
    }

    // Returning from a sub-screen puts the selection back on the item that led to it. For example,
    // leaving help (4) selects item 3, and leaving the smoothing note (6) selects item 4 on the
    // pause menu or item 2 elsewhere.
    switch (this.previousScreen) {
    case 3:
    case 9:
      if (this.screen == 9) { this.selection = GameData.language; } else {
        if (this.screen == 3) { this.selection = 1; } else {
          if (this.screen == 6) this.selection = 0; else
            this.selection = 2;
        }
      }
      break;
    case 4:
      this.selection = 3;
      break;
    case 5:
      this.selection = 4;
      break;
    case 6:
      if (this.screen == 8) this.selection = 4; else
        this.selection = 2; break;
    }
  }

  final void paintPaused(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, super.width, super.height);
    drawBoxedText(getText(46), 12, super.width >> 1, super.height >> 1, -1, -1, g);

    drawBoxedText(getText(5), 17, this.marginX, super.height - this.marginY, -1, -1, g);
  }

  final void paintBackground(Graphics g) {
    g.drawImage(this.backgroundImage, 0, 0, 0);
  }

  final void paintScreen(Graphics g)
  {
    // Starts from the full height and subtracts the title row and soft-key row, leaving the area
    // in which items are centred.
    int available = super.height;

    // Screens 13 and above draw over the 3D scene instead of the background image.
    if (this.screen < 13) {
      paintBackground(g);
    }
    if (this.screens[this.screen][0] >= 0) {
      if (this.screens[this.screen][0] == 19) {
        // The title image slides down from height * 100 / 150 below its rest position as
        // slideOffset falls to 0.
        g.drawImage(this.titleImage, super.width - this.titleImage.getWidth() >> 1, this.marginY + this.slideOffset * super.height / 150, 0);
      } else {
        // On the scatter and result screens the title is boxed in fixed colours and slides in;
        // elsewhere it is static.
        drawBoxedText(getText(this.screens[this.screen][0]), 44, super.width >> 1, this.marginY + ((this.screen == 17) || (this.screen == 16) ? this.slideOffset * super.height / 150 : 0), (this.screen == 17) || (this.screen == 16) ? 4210943 : -1, (this.screen == 17) || (this.screen == 16) ? 16777215 : -1, g);
      }

      available -= super.lineHeight + this.marginY;
    }
    if (this.screens[this.screen][1] >= 0) {
      if (this.slideOffset <= 0) {
        drawBoxedText(getText(this.screens[this.screen][1]), 17, this.marginX, super.height - this.marginY, -1, -1, g);
      }

      available -= super.lineHeight + this.marginY;
    }
    if (this.screens[this.screen][2] >= 0) {
      if (this.slideOffset <= 0) {
        drawBoxedText(getText(this.screens[this.screen][2]), 18, super.width - this.marginX, super.height - this.marginY, -1, -1, g);
      }

      // Both soft keys share the bottom row, so the right label reserves space only when there is
      // no left label.
      if (this.screens[this.screen][1] < 0) {
        available -= super.lineHeight + this.marginY;
      }
    }
    if ((this.screen == 4) || (this.screen == 5) || (this.screen == 6)) {
      g.setClip(0, 0, super.width, super.height);
      // The arrows show whether the text can scroll further up or down.
      if (this.selection > 0) drawTriangleUp((super.width >> 1) - super.lineHeight, super.height - super.lineHeight - 2, super.lineHeight, super.lineHeight, 4210943, 16777215, g);
      if (this.selection < this.itemCount - 1) { drawTriangleDown((super.width >> 1) + super.lineHeight, super.height - super.lineHeight - 2, super.lineHeight, super.lineHeight, 4210943, 16777215, g);
      }
      this.visibleLines = (available / (super.lineHeight + this.marginY) - 1);
      int top;
      if (this.wrappedLines > this.visibleLines) {
        // For long text, itemCount becomes the number of scroll positions. With 12 wrapped lines
        // and 8 visible that is 5, so selection runs 0..4 as the index of the top line.
        this.itemCount = (this.wrappedLines - this.visibleLines + 1);
        top = super.lineHeight + this.marginY + (super.lineHeight + this.marginY >> 1);
      } else {
        // Short text is centred vertically in the available rows.
        top = (this.visibleLines - this.wrappedLines + 2) * (super.lineHeight + this.marginY) >> 1;
      }
      for (int line = 0; line < this.visibleLines; line++) {
        if ((this.screens[this.screen][3] < 0) || (line + this.selection >= this.wrappedLines))
        {
          continue;
        }
        // The x offset slideOffset squared / 10 starts 1000 pixels to the right and shrinks
        // quickly, so the text slides in and slows down.
        drawWrappedLine(getText(this.screens[this.screen][3]), line + this.selection, 12, (super.width >> 1) + this.slideOffset * this.slideOffset / 10, top + line * (super.lineHeight + this.marginY), g);
      }
    }
    else
    {
      // Centres the menu. With available 200, four items and 20-pixel rows, y starts at 60, so the
      // first item lands at 80.
      int y = (available - this.itemCount * (super.lineHeight + this.marginY)) >> 1;
      for (int item = 0; item < this.itemCount; item++) {
        y += super.lineHeight + this.marginY + this.slideOffset * super.height / 150;

        int entry = this.screens[this.screen][(3 + item)];
        int itemWidth = 0;
        if (entry > 100)
          itemWidth = this.icons[(entry - 101)].getWidth();
        else if (this.screens[this.screen][(3 + item)] >= 0) {
          itemWidth = super.measureWidth(getText(this.screens[this.screen][(3 + item)]), -1, -1);
        }
        if ((this.selection == item) && (itemWidth > 0)) {
          // The selected entry gets an animated arrow on each side, spaced by its measured width;
          // arrowFrame cycles through icons 6..9.
          g.drawImage(this.icons[(6 + this.arrowFrame)], (super.width - itemWidth >> 1) - this.marginX - this.icons[(6 + this.arrowFrame)].getWidth(), y - 2 + this.slideOffset * super.height / 400, 0);

          g.drawImage(this.icons[(6 + this.arrowFrame)], (super.width + itemWidth >> 1) + this.marginX, y - 2 + this.slideOffset * super.height / 400, 0);

          this.arrowFrame += 1;
          this.arrowFrame %= 4;
        }
        if (entry > 100) {
          drawBoxedText(" ", (this.selection == item ? 32 : 0) | 4 | 8, super.width >> 1, y, -1, -1, g);

          g.drawImage(this.icons[(entry - 101)], super.width >> 1, y, Graphics.TOP | Graphics.HCENTER);

          // An icon taller than one line pushes the following items down by the difference.
          if (this.icons[(entry - 101)].getHeight() > super.lineHeight) {
            y += this.icons[(entry - 101)].getHeight() - super.lineHeight;
          }
        }
        else if (this.screens[this.screen][(3 + item)] >= 0) {
          drawBoxedText(getText(this.screens[this.screen][(3 + item)]), (this.selection == item ? 32 : 0) | 4 | 8, (super.width >> 1) - 1, y + this.slideOffset * super.height / 400, -1, -1, g);
        }
      }
    }

    // Drops the slide offset by 10 per frame; paintScene clamps negatives to 0.
    this.slideOffset -= 10;
  }

  public final byte getCell(int x, int y, int z)
  {
    // No bounds check: index x + 4y + 16z, so (1, 2, 3) is cell 57. Callers must stay within 0..3.
    return this.board[(x + y * 4 + z * 16)];
  }
  public final byte getCellSafe(int x, int y, int z) {
    // Any cell outside the cube reads as empty.
    if (x < 0) return 0;
    if (y < 0) return 0;
    if (z < 0) return 0;
    if (x >= 4) return 0;
    if (y >= 4) return 0;
    if (z >= 4) return 0;
    return getCell(x, y, z); }

  // a negative z drops the piece onto the lowest free level of the column
  public final boolean setCell(int x, int y, int z, byte value) {
    // Returns false for a column outside the board or a full column.
    if (x < 0) return false;
    if (y < 0) return false;
    if (x >= 4) return false;
    if (y >= 4) return false;
    if (z >= 4) return false;
    if (z < 0) {
      int level = 0;
      while ((level < 4) && (
        (getCellSafe(x, y, level) != 0)))
      {
        level++;
      }

      if (level < 4) this.board[(x + y * 4 + level * 16)] = value; else
        return false;
    }
    else {
      this.board[(x + y * 4 + z * 16)] = value;
    }
    return true;
  }

  // a negative z removes the topmost piece of the column
  public final boolean clearCell(int x, int y, int z) {
    // Returns false for a column outside the board or an empty column.
    if (x < 0) return false;
    if (y < 0) return false;
    if (x >= 4) return false;
    if (y >= 4) return false;
    if (z >= 4) return false;
    if (z < 0) {
      int level = 3;
      while ((level >= 0) && (
        (getCellSafe(x, y, level) == 0)))
      {
        level--;
      }

      if (level >= 0) this.board[(x + y * 4 + level * 16)] = 0; else
        return false;
    }
    else {
      this.board[(x + y * 4 + z * 16)] = 0;
    }
    return true;
  }
  public final boolean resetHighlights() {
    for (int i = 0; i < 64; i++)
    {
      // Turns highlighted pieces 3 and 4 back into plain pieces 1 and 2.
      if (this.board[i] == 3) this.board[i] = 1;
      if (this.board[i] != 4) continue; this.board[i] = 2;
    }

    return true;
  }

  public final void paintBoard(Graphics g) {
    if (this.controlMode == 2) {
      // While placing, a piece of the current player floats above the cursor column, one level
      // above the top layer.
      renderObject(2, this.currentPlayer == 1 ? 1 : 2, (this.cursorX * 2 - 3) * this.cellSize, (this.cellSize >> 1) + 4 * this.cellSize, (this.cursorY * 2 - 3) * this.cellSize, 0);
    }
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        for (int z = 0; z < 4; z++) {
          int highlight = 0;
          if ((this.controlMode == 2) && (x == this.cursorX) && (y == this.cursorY)) {
            highlight = 2;
          }
          // Finds the lowest empty cell of the column, draws the landing marker there and stops; a
          // full column gets no marker, and none are drawn during the scatter.
          if ((getCellSafe(x, y, z) != 0) || (this.screen == 16))
          {
            continue;
          }
          // The marker uses appearance 3 (highlighted) in the cursor column and 1 elsewhere.
          renderObject(1, 1 + highlight, (x * 2 - 3) * this.cellSize, z * this.cellSize, (y * 2 - 3) * this.cellSize, 0);

          break;
        }

        for (int z = 3; z >= 0; z--) {
          int highlight = 0;
          if ((this.controlMode == 2) && (x == this.cursorX) && (y == this.cursorY)) {
            highlight = 2;
          }
          this.rotation = 0;
          byte cell;
          if ((cell = getCellSafe(x, y, z)) != 0)
          {
            int model = 1;
            switch (cell) {
            case 1:
              model = 1 + highlight; break;
            case 2:
              model = 2 + highlight; break;
            case 3:
              // Highlighted pieces alternate between highlighted and plain appearance every three
              // ticks and turn 10 degrees per tick. At tick 7, 7 / 3 is 2, so the plain appearance
              // is used at 70 degrees.
              model = ((this.animationTick / 3 & 0x1) != 0 ? 3 : 1);
              this.rotation = this.animationTick * 10 % 360;
              break;
            case 4:
              model = ((this.animationTick / 3 & 0x1) != 0 ? 4 : 2);
              this.rotation = this.animationTick * 10 % 360;
              break;
            }

            // During the scatter only plain pieces move outward with explodeStep and vanish after
            // 16 steps; highlighted winning pieces stay in place.
            if ((this.screen == 16) && ((cell == 1) || (cell == 2)))
            {
              if (this.explodeStep < 16) {
                int[] position = scaleVector((x * 2 - 3) * this.cellSize, (this.cellSize >> 1) + z * this.cellSize, (y * 2 - 3) * this.cellSize, this.explodeStep);

                renderObject(2, model, position[0], position[1], position[2], this.rotation);
              }
            }
            else {
              renderObject(2, model, (x * 2 - 3) * this.cellSize, (this.cellSize >> 1) + z * this.cellSize, (y * 2 - 3) * this.cellSize, this.rotation);
            }
          }
        }
      }
    }

    // Mesh 0 with appearance 0 is the board itself, drawn at the origin.
    renderObject(0, 0, 0, 0, 0, 0);
  }

  public final void paintScene(Graphics g)
  {
    if (this.paused) {
      paintPaused(g);
      return;
    }
    // paintScreen can push slideOffset below zero; it is clamped here before any drawing.
    if (this.slideOffset < 0) this.slideOffset = 0;

    switch (this.screen) {
    case 0:
      g.setColor(0);
      g.fillRect(0, 0, super.width, super.height);
      g.drawImage(this.splashImage, super.width - this.splashImage.getWidth() >> 1, super.height - this.splashImage.getHeight() >> 1, 0);

      break;
    case 1:
      g.setColor(0);
      g.fillRect(0, 0, super.width, super.height);
      g.drawImage(this.logoImage, super.width - this.logoImage.getWidth() >> 1, super.height - this.logoImage.getHeight() >> 1, 0);

      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
      paintScreen(g);
      break;
    case 13:
      // Falls through on purpose. Screen 13 clears highlights 50 ticks after they are set; 13 and
      // 17 advance animationTick; 13, 16 and 17 advance explodeStep; every game screen renders the
      // scene and then its overlay text.
      if (this.animationTick > 50L) resetHighlights();
    case 17:
      this.animationTick += 1;
    case 16:
      this.explodeStep += 1;
    case 14:
    case 15:
      super.renderBackground(g, this.settings[1], this.settings[8], this.settings[15]);
      paintBoard(g);
      super.endRender(g);
      paintScreen(g);
      break;
    }
  }

  public final void updateAnimation(int speed)
  {
    for (int axis = 0; axis < 3; axis++) {
      int base = 7 * axis;
      // Moves each current value toward its target by settings[base + 6] * speed / 100, and snaps
      // to the target within one step. A speed setting of 30 and speed 50 give a step of 15, so 0
      // reaches 90 in six calls.
      int step = this.settings[(base + 6)] * speed / 100;
      if (this.settings[(base + 1)] < this.settings[(base + 2)] - step) {
        this.settings[(base + 1)] += step;
      } else if (this.settings[(base + 1)] > this.settings[(base + 2)] + step) {
        this.settings[(base + 1)] -= step;
      } else
        this.settings[(base + 1)] = this.settings[(base + 2)];
    }
  }

  public final void moveCursor(int dx, int dy, int dz)
  {
    if (this.controlMode == 2) {
      // map the key direction onto the board according to the camera angle
      int angle;
      // Normalises the view angle minus 45 into 0..359, so each 90-degree quadrant picks a mapping
      // that keeps arrow keys moving on screen in the same direction. For an angle of 100, 55
      // falls in quadrant 0, and right (dx = 1) moves cursorY down by one.
      for (angle = this.settings[1] - 45; angle < 0; angle += 360);
      for (; angle >= 360; angle -= 360);
      int moveX;
      int moveY;
      int quadrant = angle / 90;
      switch (quadrant) {
      case 0:
        moveX = -dz; moveY = -dx; break;
      case 1:
        moveX = -dx; moveY = dz; break;
      case 2:
        moveX = dz; moveY = dx; break;
      default:
        moveX = dx; moveY = -dz; break;
      }
      this.cursorX += moveX; this.cursorY += moveY;

      this.cursorX = (this.cursorX <= 0 ? 0 : this.cursorX >= 3 ? 3 : this.cursorX);
      this.cursorY = (this.cursorY <= 0 ? 0 : this.cursorY >= 3 ? 3 : this.cursorY);
    }
    else {
      // In view mode, up and down pick one of two targets for the second view value.
      if (dz > 0) this.settings[9] = this.settings[11]; else
        if (dz < 0) this.settings[9] = this.settings[10];
      // Turning is accepted only after the previous turn has finished easing. Wrapping both values
      // by 360 keeps them bounded without a visible jump.
      if (this.settings[2] == this.settings[1]) {
        if (this.settings[2] >= 360) { this.settings[2] -= 360; this.settings[1] -= 360; }
        if (this.settings[2] <= -360) { this.settings[2] += 360; this.settings[1] += 360;
        }
        this.settings[2] += (dx * this.settings[5]);
        // The new target is clamped to settings[3]..settings[4].
        this.settings[2] = (this.settings[2] < this.settings[3] ? this.settings[3] : this.settings[2] > this.settings[4] ? this.settings[4] : this.settings[2]);
      }

      // num1/num7 change the third value's target by settings[19], again only when settled, and
      // clamp it to settings[17]..settings[18].
      if (this.settings[16] == this.settings[15]) {
        this.settings[16] -= dy * this.settings[19];
        this.settings[16] = (this.settings[16] < this.settings[17] ? this.settings[17] : this.settings[16] > this.settings[18] ? this.settings[18] : this.settings[16]);
      }
    }
  }

  // tallies one line of four cells into counts; with mark set a completed line is highlighted
  public final boolean checkLine(int x, int y, int z, int dx, int dy, int dz, int[][] counts, boolean mark)
  {
    // Indexed by cell value 0..4, so tally[0] counts empty cells.
    byte[] tally = new byte[6];
    for (int i = 0; i < 3; i++) tally[i] = 0;

    for (int i = 0; i < 4; i++)
      tally[getCell(x + dx * i, y + dy * i, z + dz * i)]++;

    // Highlighted pieces count as their owner's. For cells 1, 0, 3, 1 this gives tally[1] = 3,
    // tally[2] = 0 and tally[0] = 1.
    tally[1] = ((byte)(tally[1] + tally[3]));
    tally[2] = ((byte)(tally[2] + tally[4]));
    // A line holding both players' pieces is dead and is counted in column 0 for both.
    if ((tally[1] > 0) && (tally[2] > 0)) { tally[1] = 0; tally[2] = 0; }

    // Row 0 records empties, rows 1 and 2 the owner's pieces; the example above increments
    // counts[0][1], counts[1][3] and counts[2][0].
    for (int i = 0; i < 3; i++) counts[i][tally[i]]++;

    // True only for a completed line, whether marked or not.
    if ((tally[1] != 4) && (tally[2] != 4)) return false;

    if (mark) {
      for (int i = 0; i < 4; i++) {
        // z is non-negative here, so setCell writes the exact cell and the line's cells are
        // rewritten to 3 for player 1 or 4 for player 2.
        clearCell(x + dx * i, y + dy * i, z + dz * i);
        setCell(x + dx * i, y + dy * i, z + dz * i, tally[1] == 4 ? (byte)3 : (byte)4);
      }

      return true;
    }
    return true;
  }

  public final boolean scanBoard(int[][] counts, boolean mark)
  {
    // Counts are cleared first, so one table always describes a single board state.
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 5; j++)
        counts[i][j] = 0;
    // 48 lines parallel to the axes: 16 along each of x, y and z.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        checkLine(0, j, i, 1, 0, 0, counts, mark);

        checkLine(j, 0, i, 0, 1, 0, counts, mark);

        checkLine(j, i, 0, 0, 0, 1, counts, mark);
      }

    }

    // 24 diagonals lying in planes: six per index i.
    for (int i = 0; i < 4; i++) {
      checkLine(0, i, 0, 1, 0, 1, counts, mark);

      checkLine(3, i, 0, -1, 0, 1, counts, mark);

      checkLine(i, 0, 0, 0, 1, 1, counts, mark);

      checkLine(i, 3, 0, 0, -1, 1, counts, mark);

      checkLine(0, 0, i, 1, 1, 0, counts, mark);

      checkLine(0, 3, i, 1, -1, 0, counts, mark);
    }

    // The four space diagonals, making 76 lines in all.
    checkLine(0, 0, 0, 1, 1, 1, counts, mark);

    checkLine(3, 0, 0, -1, 1, 1, counts, mark);

    checkLine(0, 3, 0, 1, -1, 1, counts, mark);

    checkLine(3, 3, 0, -1, -1, 1, counts, mark);

    // Reports a completed line for the current player only.
    if (counts[this.currentPlayer][4] != 0) return true;

    return false;
  }

  public final long scoreLines(int[][] counts, int player)
  {
    // Weights lines of 1, 2, 3 and 4 pieces by 1, 100, 10000 and 1000000. Two threes and one four
    // score 20000 + 1000000 = 1020000.
    return counts[player][1] + counts[player][2] * 100L + counts[player][3] * 10000L + counts[player][4] * 1000000L;
  }
  public final boolean computerMove() {
    long bestScore = 0L; int bestX = -1; int bestY = -1;
    this.animationTick = 0;

    // Random offsets rotate the scan start. Since only a strictly higher score replaces the best,
    // ties go to whichever column is scanned first.
    int offsetX = this.data.random(4);
    int offsetY = this.data.random(4);
    int chance = this.data.random(64);

    int skill;
    // Skill is 5, 9, 15 or 0 for difficulty 0..3; countdown starts at it.
    int countdown = skill = this.difficulty == 0 ? 5 : this.difficulty == 1 ? 9 : this.difficulty == 2 ? 15 : 0;

    // try every column for both players and keep the best scoring one
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++)
      {
        // For each column, the computer's own drop is scored for attack, then the opponent's drop
        // on the same column is scored for blocking. The trial piece is removed each time.
        int x = (row + offsetX) % 4;
        int y = (col + offsetY) % 4;

        if (setCell(x, y, -1, this.currentPlayer)) {
          scanBoard(this.moveCounts[x][y], false);

          clearCell(x, y, -1);
          long score = scoreLines(this.moveCounts[x][y], this.currentPlayer);
          // Decremented before every comparison; when countdown hits exactly 1 the plain
          // comparison is skipped. The candidate then wins only if it scores 10000 or more and
          // data.random(64) is at least 32 - skill. At difficulty 3 countdown goes 0, -1, back to
          // 0 and never reaches 1.
          if ((--countdown != 1 && score > bestScore) || (score > bestScore && score >= 10000L && this.data.random(64) >= 32 - skill))
          {
            bestX = x; bestY = y; bestScore = score;
          }
        }
        // Falling below zero restarts the countdown at skill.
        if (countdown < 0) countdown = skill;

        if (setCell(x, y, -1, this.currentPlayer == 1 ? (byte)2 : (byte)1))
        {
          scanBoard(this.moveCounts[x][y], false);

          clearCell(x, y, -1);
          long score = scoreLines(this.moveCounts[x][y], this.currentPlayer == 1 ? 2 : 1);
          if ((--countdown != 1 && score > bestScore) || (score > bestScore && score >= 10000L && this.data.random(64) >= 32 - skill))
          {
            bestX = x; bestY = y; bestScore = score;
          }
        }
        if (countdown < 0) countdown = skill;
      }
    }

    // Below hard difficulty, with no three-in-a-line or better at stake, a roll under 32 - skill
    // discards the choice and the first free column in scan order is used.
    if ((bestScore < 10000L) && (this.difficulty < 3) && (chance < 32 - skill))
    {
      bestY = bestX = -1;
    }
    if ((bestX >= 0) && (bestY >= 0) &&
      (setCell(bestX, bestY, -1, this.currentPlayer == 1 ? (byte)3 : (byte)4))) {
      return markWinningMove();
    }

    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++) {
        if (setCell((row + offsetX) % 4, (col + offsetY) % 4, -1, this.currentPlayer == 1 ? (byte)3 : (byte)4))
        {
          return markWinningMove();
        }
      }
    }
    // Only reached when every column is full.
    return false;
  }
  public final boolean markWinningMove() {
    // Only in easy mode: a trial piece for the current player is dropped in each column. At the
    // first column that completes a line, the line's cells are marked and only the trial piece is
    // removed, so its other pieces stay highlighted.
    if (this.easyMode) {
      for (int x = 0; x < 4; x++) {
        for (int y = 0; y < 4; y++) {
          if (setCell(x, y, -1, this.currentPlayer))
          {
            if (scanBoard(this.moveCounts[x][y], true)) {
              clearCell(x, y, -1);
              return true;
            }
            clearCell(x, y, -1);
          }
        }
      }
      return false;
    }
    return false;
  }

  public final void handleInput() {
    // The play, scatter and result screens have their own key handling; all other screens share
    // the menu logic in default.
    switch (this.screen) {
    case 13:
    case 16:
    case 17:
      switch (this.key) {
      case -7:
        // From the scatter screen the right soft key returns to screen 1, and from play to the
        // pause menu; on the result screen it does nothing.
        if (this.screen == 16) { setScreen(1); } else {
          if (this.screen != 17) setScreen(8);
        }
        break;
      case -6:
        if (this.screen == 17) {
          setScreen(16);
        }
        else if (this.screen == 16) {
          startRound();
        } else {
          // Switching to placing uses the view target settings[11], switching to viewing uses
          // settings[10].
          if (this.controlMode == 1) {
            toggleSide();
            this.settings[9] = this.settings[11];
          } else {
            toggleSide();
            this.settings[9] = this.settings[10];
          }
        }
        break;
      case -5:
        if (this.screen == 17) {
          setScreen(16);
        }
        else if (this.screen == 16) {
          startRound();
        } else {
          // Fire first clears the computer's blinking highlight. In view mode it switches to
          // placing; in placing mode it drops a piece, and nothing happens if the column is full.
          resetHighlights();
          if (this.controlMode == 1) {
            toggleSide();
            this.settings[9] = this.settings[11];
          }
          else if (setCell(this.cursorX, this.cursorY, -1, this.currentPlayer))
          {
            if (GameData.soundMode == 4) playMidi(this.sounds[6], false);
            updateTurn();
          }
        }

        break;
      case -4:
        moveCursor(1, 0, 0); break;
      case -3:
        moveCursor(-1, 0, 0); break;
      case -2:
        moveCursor(0, 0, -1); break;
      case -1:
        moveCursor(0, 0, 1); break;
      // Key 0 means no new press this frame. In view mode a held key keeps turning the view, one
      // step each time moveCursor finds the previous step settled.
      case 0:
        if (this.controlMode == 1) {
          if ((this.heldKeys & 0x2) != 0) moveCursor(-1, 0, 0);
          if ((this.heldKeys & 0x4) != 0) moveCursor(1, 0, 0);
          if ((this.heldKeys & 0x20) != 0) moveCursor(0, 1, 0);
          if ((this.heldKeys & 0x40) != 0) moveCursor(0, -1, 0);
        }
        break;
      case KEY_NUM1:
        moveCursor(0, 1, 0); break;
      case KEY_NUM7:
        moveCursor(0, -1, 0); break;
      }
      break;
    case 14:
      if (this.key != 0) { setScreen(13); return; } break;
    case 15:
      // After the half-second delay the computer moves. The extra toggleSide cancels the one
      // inside updateTurn, so the control mode and view target stay as they were on entering
      // screen 15.
      if (this.timeout > 0L) {
        if (this.data.time() > this.timeout) {
          this.timeout = 0L;
          computerMove();
          toggleSide();
          updateTurn();
          return;
        }
      }
      break;
    default:
      // An expired timer acts as a fire press; this is how the splash and logo screens advance
      // after three seconds.
      if (this.timeout > 0L) {
        if (this.data.time() > this.timeout) {
          this.timeout = 0L;
          this.key = -5;
        }
      }
      if (this.key == -6) this.key = -5;
      // Fire during a slide-in only finishes the slide.
      if ((this.key == -5) &&
        (this.slideOffset > 0)) {
        this.slideOffset = 0;
        this.key = 0;
      }

      if (this.repeatDelay > 0) this.repeatDelay -= 1;
      // On text screens a held direction scrolls once every three frames.
      if ((this.key == 0) && (this.scrollable) && (this.repeatDelay == 0)) {
        if (((this.heldKeys & 0x2) != 0) || ((this.heldKeys & 0x8) != 0))
          this.key = -1;
        else if (((this.heldKeys & 0x4) != 0) || ((this.heldKeys & 0x10) != 0))
          this.key = -2;
      }
      if ((this.key == -1) || (this.key == -3)) {
        // Menus wrap from the first item to the last; text screens stop at the top line.
        this.selection = (this.selection <= 0 ? this.scrollable ? this.selection : this.itemCount - 1 : this.selection - 1);
        if (this.selection < 0) { this.selection = 0; }
        this.repeatDelay = 2;
      } else if ((this.key == -2) || (this.key == -4)) {
        // Menus wrap from the last item to the first; text screens stop at the last scroll
        // position.
        this.selection = (this.selection >= this.itemCount - 1 ? this.scrollable ? this.selection : 0 : this.selection + 1);
        if (this.selection >= this.itemCount) this.selection = (this.itemCount - 1);
        if (this.selection < 0) this.selection = 0;
        this.repeatDelay = 2;
      }
      else if (this.key == -5) {
        switch (this.screen) {
        case 0:
          // The splash image is dropped once shown, so its memory can be collected.
          this.splashImage = null;
          System.gc();
          setScreen(1); break;
        case 1:
          // With no language saved yet, the default language is loaded and the options screen
          // opens with right soft-key label 18 to prompt a choice.
          if (GameData.language < 0)
          {
            loadLanguage((byte)GameData.defaultLanguage);
            this.screens[3][2] = 18;
            setScreen(3);
          } else {
            loadLanguage(GameData.language);
            setScreen(2);
          }
          break;
        case 2:
          switch (this.selection) {
          // Against the computer, difficulty is chosen first; two players go straight to piece
          // selection.
          case 0:
            this.gameType = 1;
            setScreen(12); break;
          case 1:
            this.gameType = 2;
            setScreen(10); break;
          case 2:
            setScreen(3); break;
          case 3:
            setScreen(4); break;
          case 4:
            setScreen(5); break;
          }
          break;
        case 3:
          switch (this.selection) {
          case 0:
            setSoundMode(++GameData.soundMode); break;
          case 1:
            setScreen(9); break;
          case 2:
            // The smoothing change is applied immediately. Screen 6 then explains it, and its
            // right soft key toggles it back.
            toggleTextureSmoothing(); setScreen(6); break;
          case 3:
            toggleOption(); break;
          }
          break;
        case 5:
          setScreen(2); break;
        case 6:
          setScreen(this.previousScreen); break;
        case 7:
          switch (this.selection) {
          case 0:
            playMidi(null, false);
            this.midlet.exit();

            break;
          case 1:
            setScreen(2); break;
          }
          break;
        case 8:
          switch (this.selection) {
          case 0:
            setScreen(13); break;
          case 1:
            setScreen(1); break;
          case 2:
            setSoundMode(++GameData.soundMode); break;
          case 3:
            setScreen(4); break;
          case 4:
            toggleTextureSmoothing(); setScreen(6); break;
          }
          break;
        case 9:
          loadLanguage((byte)this.selection);
          setScreen(3);

          break;
        case 10:
        case 11:
          // Piece entries are 111 + texture index, so subtracting 111 gives the piece chosen.
          if (this.screen == 11) this.secondPiece = (byte)(this.screens[this.screen][(3 + this.selection)] - 111); else this.firstPiece = (byte)(this.screens[this.screen][(3 + this.selection)] - 111);
          if ((this.gameType == 2) && (this.screen == 10)) {
            // offer the second player every piece except the first player's
            int slot = 0;
            for (int piece = 0; piece < this.textureCount; piece++) {
              if (piece == this.firstPiece) continue;
              // Player 2's list skips player 1's piece and ends with a -1 marker. With five
              // textures and firstPiece 2 it holds 111, 112, 114, 115, then -1 at slot 7.
              this.screens[11][(3 + slot++)] = (111 + piece);
            }

            this.screens[11][(3 + this.textureCount - 1)] = -1;

            setScreen(11); break;
          }
          startRound();

          break;
        case 12:
          {
            this.difficulty = (byte)this.selection;
            // The computer's piece follows the difficulty, and the player's menu then lists every
            // other piece.
            this.secondPiece = this.computerPieces[this.difficulty];
            int slot = 0;
            for (int piece = 0; piece < this.textureCount; piece++) {
              if (piece == this.secondPiece) continue;
              this.screens[10][(3 + slot++)] = (111 + piece);
            }

            this.screens[10][(3 + this.textureCount - 1)] = -1;
            setScreen(10);
            break;
          }
        }
      } else if (this.key == -7) {
        switch (this.screen) {
        case 0:
        case 1:
        case 3:
        case 5:
        case 7:
        case 12:
          setScreen(2);

          break;
        case 2:
          setScreen(7); break;
        case 4:
          setScreen(this.previousScreen); break;
        case 6:
          // Declining on screen 6 toggles the smoothing back to what it was before.
          toggleTextureSmoothing();
          setScreen(this.previousScreen); break;
        case 8:
          setScreen(13); break;
        case 9:
          setScreen(3); break;
        case 10:
          if (this.gameType == 1) setScreen(12); else
            setScreen(2); break;
        case 11:
          setScreen(10); break;
        }
      }
    }
  }

  public final void run()
  {
    this.fpsStartTime = System.currentTimeMillis();

    while (true) {
      try {
        this.data.sleep(0L);
        // While paused, input and animation stop but music requests are still served and the pause
        // screen still repaints.
        if (!this.paused) {
          handleInput();
          this.key = 0;

          // Only game screens (13 and above) ease the view values, scaled by data.frameTime.
          if (this.screen >= 13) updateAnimation((int)this.data.frameTime);
        }
        if (this.stopMusicRequested) {
          playMidi(null, false);
          this.stopMusicRequested = false;
        }
        if (this.resumeRequested) {
          setSoundMode(GameData.soundMode);
          this.resumeRequested = false;
        }
        repaint();
        // Waits for the paint to finish before sleeping, so each loop pass draws one complete
        // frame.
        serviceRepaints();
        if (System.currentTimeMillis() - this.fpsStartTime > 2000L) {
          this.fpsStartTime = System.currentTimeMillis();
          this.frameCount = 0;
        }
        this.frameCount += 1;

        // The play screen runs at a 40 ms pause per frame, all others at 100 ms.
        this.data.sleep(this.screen == 13 ? 40L : 100L);
      }
      catch (Exception exception)
      {
      }
    }
  }
}
