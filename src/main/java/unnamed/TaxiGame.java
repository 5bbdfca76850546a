/*
 * Runs the whole game as one state machine. setState performs each state's entry work, and update,
 * paint, handleKey and handleKeyRelease each switch on the static state field. Menu and dialog
 * choices come back through onMenuEvent as numeric action ids, which change settings, open further
 * menus or dialogs, or call setState; in mode 2, triggerEvent shows numbered event dialogs over
 * the running drive. While driving, updateScene advances the objects, scene and session, places
 * the car, shadow and effect nodes, then calls updateCamera to ease cameraYaw and cameraPitch
 * towards targetYaw and targetPitch. Settings and high scores persist together in one record, and
 * a running game in a second.
 */
package unnamed;

import crazytaxi.CTMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

/**
 * Main game controller: states, menus, dialogs, camera and persistence.
 * Angles are fixed point values where 23592960 is a full turn and 11796480 half a turn.
 */
public final class TaxiGame
{
  /**
   * Which purchase the payment screen in state 101 was opened for (0, 1 or 2), set by tryPayment;
   * update reads it to decide where to go once ReturnCode.update reports result 1 or 2.
   */
  public static int payMode;
  /**
   * Real-clock time of the previous update; realFrameTime is the real milliseconds since then, and
   * state 2 uses it in place of the game-clock frameTime.
   */
  private int lastRealTime;
  public int realFrameTime;
  /**
   * Game clock of the latest update; frameTime is the milliseconds since the previous one and
   * drives every timer, animation and camera step in this class.
   */
  private int currentTime;
  private int frameTime;
  /**
   * currentTime when setState last ran; handleKey and handleKeyRelease ignore input for 250 ms
   * after it, so a key held during a screen change does not act on the new screen.
   */
  private int stateStartTime;
  /**
   * Milliseconds left before music is stopped; changing the music setting on the pause menu sets
   * it to 1500 so the new level is heard briefly, and update counts it down.
   */
  private int musicTimer;
  /**
   * Static so getGameState can report it without an instance; setState is the usual writer, but
   * onMenuEvent assigns 3 and 8 directly when moving between the pause menu and its help screens,
   * skipping entry actions.
   */
  private static int state;
  private int previousState;
  /**
   * Starts at 2, so the first entry into state 2 loads the default splash image and leaves the
   * index at 3; update only re-enters state 2 while the index is below 3, so one splash is shown.
   */
  private int splashIndex = 2;
  /**
   * Shared timer: counts the 2000 ms splash down in state 2, and counts up to 1750 ms per revealed
   * line on the results menu.
   */
  private int timer;
  private int menuId = -1;
  private int previousMenuId = -1;
  /**
   * Id last passed to showDialog; handleKey lets the paused state route keys to the dialog only
   * when this is 20000.
   */
  private int dialogId = -1;
  /**
   * Main-menu entry to highlight when the menu is rebuilt; it also remembers which of entries 0, 1
   * or 2 was chosen when dialog 19000 interrupted it, so action 19001 can carry that choice on.
   */
  private int selectedItem = 1;
  /**
   * How many result lines drawResults reveals, 0 to 6; update advances it every 1750 ms while menu
   * 7 is shown.
   */
  private int resultStep;
  /**
   * Milliseconds the camera keeps following the passenger picked by focusPassenger, set to 4000
   * and counted down by trackPassenger; once negative, updateScene advances the session phase.
   */
  private int trackTimer;
  /**
   * Set when action 13 is pressed while driving, so that only the matching release pauses the
   * game.
   */
  private boolean pausePressed;
  /**
   * lastKey and lastKeyTime are written after every handled press; handleDriveKeyPress compares
   * against them to detect a second press of the same key within 500 ms.
   */
  private int lastKey;
  private int lastKeyTime;
  /**
   * Next loading step for loadPart; state 5 reuses it to count the single startGamePart step.
   */
  private int loadIndex;
  /**
   * Heights of sprite frames 4 and 9, taken in loadPart; text boxes and bottom menus are laid out
   * between them.
   */
  private int headerHeight;
  private int footerHeight;
  private OptionMenu menu;
  private DialogPanel dialog;
  private Image splashImage;
  /**
   * String ids shown on the two soft keys, -1 hiding that key; keyToAction maps the same ids back
   * to actions when a soft key is pressed.
   */
  private int leftSoftLabel;
  private int rightSoftLabel;
  public ObjectManager objects;
  public SceneView scene;
  public GameSession session;
  private TextBox textBox;
  private NameEntry nameEntry;
  /**
   * eventDelay counts down the 1000 ms before a deferred event shows, pendingEvent holds that
   * event, and lastEvent is the event whose dialog was last shown, so resuming from pause and the
   * left soft key can show it again.
   */
  private int eventDelay;
  private int pendingEvent;
  private int lastEvent;
  public boolean active;
  /**
   * Milliseconds added on every update, reset when a drive starts and when state 7 is entered.
   */
  public long playTime = 0L;
  /**
   * Incremented on each paint of states 6 and 7.
   */
  public int frameCount = 0;
  private TextRenderer hudFont;
  private TextRenderer mainFont;
  private TextRenderer labelFont;
  public TileSheet sprites;
  public TileSheet icons;
  public boolean demoMode = false;
  /**
   * Demo play budget in milliseconds of game clock, counted down only while demoTimerRunning is
   * set; below zero the demo expires.
   */
  private int demoTimeLeft = 120000;
  /**
   * Saved in the settings record; loadPart adds one per start in demo mode, and a count above 3
   * expires the demo at once.
   */
  private int demoLaunchCount = 0;
  private boolean demoTimerRunning = false;
  /**
   * Once set, setState rewrites every requested state to 11.
   */
  private boolean demoExpired = false;
  /**
   * 1 only when the Demomode property is "wap" and Demomode-Url is present; menu 11 then uses
   * string 7 and shows the left soft key 137, whose action 15 opens demoUrl.
   */
  private int upsellMode = 0;
  private String demoUrl = null;
  /**
   * True only while paint draws the text box of a text menu (ids 5, 8, 9 and 11).
   */
  public static boolean textScreenActive = false;
  public static int screenWidth = 240;
  public static int screenHeight = 320;
  /**
   * Mirrors whether state is 8; setState writes it on every change.
   */
  public static boolean paused = false;
  /**
   * Set to (4 - settings[3]) * 33 when the music setting changes: setting 1 gives 99, 2 gives 66,
   * 3 gives 33.
   */
  public static int soundVolume = 66;
  /**
   * Makes the next playMusic call restart its track even if it is already playing, so a volume
   * change takes effect.
   */
  private boolean restartMusic = false;
  public SoundPromptScreen soundPrompt;
  private int currentMusic = -1;
  /**
   * Counts loadPart calls, including repeats of part 6; the loading bar scales its width by this
   * over 426.
   */
  public int loadProgress = 0;
  /**
   * Index 0 feeds session.baseTime, 1 the number of released units, 2 and 3 the two sound switches
   * (3 also sets the volume and controls music), 4 vibration, 5 becomes 1 on event 21; 6 and 7 are
   * only reset and saved.
   */
  public int[] settings = new int[8];
  /**
   * Four score tables of 10 entries of 8 bytes, 4 * 10 * 8 = 320 bytes, saved with the settings.
   */
  public byte[] highScores = new byte[320];
  private Platform platform;
  /**
   * Scratch rectangle shared by layout and drawing code; its contents are only valid until the
   * next method that sets it.
   */
  private ScreenRect rect = new ScreenRect();
  /**
   * Bonuses of +30 s left to use with the left soft key in mode 0; a payment result of 2 sets it
   * to 3, and ReturnCode value 1 mirrors it as count + 1.
   */
  public static int bonusTimeCount = 0;
  public int cameraYaw;
  public int cameraPitch;
  public Vector3i cameraDirection = new Vector3i();
  public Vector3i cameraGroundPos = new Vector3i();
  public int targetYaw;
  public int targetPitch;
  public int yawSpeed;
  public int pitchSpeed;
  /**
   * 0 follows the car with easing, 1 moves at fixed rates to targets set by setTargetAngles, 2
   * copies the current angles into the targets so the camera holds still.
   */
  public int cameraMode;

  public static int getGameState() {
    return state;
  }

  public final int getScreenWidth()
  {
    return getPlatformWidth();
  }

  public final int getScreenHeight()
  {
    return getPlatformHeight();
  }

  /**
   * Order matters: stateStartTime and paused are set before the entry action, so the 250 ms key
   * guard starts now; returning to state 6 from pause skips the start-of-drive setup, so resuming
   * neither resets the camera nor releases units again.
   */
  public final void setState(int newState)
    throws IOException
  {
    int oldState = state;
    // After expiry the demo can only reach the demo-over screen, whatever state was asked for.
    if ((this.demoMode) && (this.demoExpired))
    {
      newState = 11;
    }
    state = newState;
    this.previousState = oldState;
    this.stateStartTime = this.currentTime;
    if (state == 8)
      paused = true;
    else
    {
      paused = false;
    }

    switch (state) {
    case 0:
      this.loadIndex = 0;
      this.soundPrompt = new SoundPromptScreen(240, 320);
      return;
    case 1:
      // Runs loading part 0, which builds the dialog and loads settings; the post-increment leaves
      // loadIndex at 1 before loadPart runs, so a retry decrement inside loadPart still works.
      loadPart(this.loadIndex++);
      return;
    case 2:
      switch (this.splashIndex) {
      case 0:
        this.splashImage = GameUtil.loadImage(270, false);
        break;
      case 1:
        this.splashImage = GameUtil.loadImage(271, false);
        break;
      default:
        this.splashImage = GameUtil.loadImage(272, false);
        break;
      }
      // The splash lasts 2000 ms of real time, counted down by update.
      this.timer = 2000;
      this.splashIndex++;
      return;
    case 3:
      // The demo budget starts running when the main menu is first reached.
      if (this.demoMode) {
        this.demoTimerRunning = true;
      }
      this.dialog.close();
      this.splashImage = GameUtil.loadImage(273, false);
      this.menu.setFonts(this.mainFont, this.mainFont);
      setSoftLabels(127, 128);
      showMenu(0);
      playMusic(0);
      return;
    case 4:
      return;
    case 5:
      // Resetting loadIndex makes update run startGamePart(0) once before moving to state 6.
      this.loadIndex = 0;
      this.session.reset();
      this.objects.updateUnits();
      return;
    case 6:
      if (oldState != 8)
      {
        this.session.setPhase(1);
        // Target is the car's heading with the usual camera tilt, 327680 units short of a full
        // turn; the camera starts half a turn plus one unit away, so delta wraps to 11796479 and
        // the intro swings in one fixed direction. At yaw speed 4000 per ms it takes about
        // 11796479 / 4000 = 2949 ms.
        setTargetAngles(this.objects.car.yaw, this.objects.car.pitch + 23265280);
        setCameraAngles(this.targetYaw + 11796480 + 1, this.targetPitch + 0);
        setCameraSpeed(4000, 125);
        this.cameraMode = 1;
        this.objects.world.reset();
        // Mode 2 starts at unit 0's cell and releases no units; other modes release settings[1] *
        // 5 + 5, e.g. 10 for the default setting 1.
        if (this.session.mode == 2) {
          this.session.setStart(this.objects.findUnitCell(0));
          this.objects.releaseUnits(0);
        }
        else {
          this.objects.releaseUnits(this.settings[1] * 5 + 5);
        }
        playMusic(1);
        this.playTime = 0L;
        return;
      }
      break;
    case 7:
      // The left soft key offers label 136 in mode 2 and 137 in mode 0; both map to action 15,
      // which handleDriveKeyRelease handles.
      if (this.session.mode == 2)
      {
        setSoftLabels(136, 130);
      }
      else if (this.session.mode == 0) {
        setSoftLabels(137, 130);
      }
      else {
        setSoftLabels(-1, 130);
      }
      // Coming from the intro the camera switches to following the car and the session enters
      // phase 2; coming from pause the car is stopped instead.
      if (oldState == 6)
      {
        this.cameraMode = 0;
        this.session.setPhase(2);
      }
      else if (oldState == 8) {
        this.objects.car.stop();
      }
      this.playTime = 0L;
      return;
    case 8:
      setSoftLabels(127, 131);
      stopMusic();
      this.menu.setFonts(this.labelFont, this.labelFont);
      showMenu(4);
      this.dialog.close();
      return;
    case 9:
      setSoftLabels(-1, 135);
      // Phase 8 is set while an event is deferred; when its dialog opens, the camera goes back to
      // following the car and the phase back to 2.
      if (this.session.phase == 8)
      {
        this.cameraMode = 0;
        this.session.setPhase(2);
        return;
      }
      break;
    case 10:
    case 11:
      // The menu may not exist yet, because loadPart(0) can enter state 11 on an expired demo
      // before part 2 has built it.
      if (this.menu == null)
        loadPart(2);
      if (this.dialog != null) {
        this.dialog.close();
      }
      showMenu(11);
      return;
    case 100:
      if (this.dialog != null)
        this.dialog.close();
      // Clearing the pending key keeps a key pressed just before from answering the exit prompt.
      Platform.pendingKey = 0;
      break;
    default:
      break;
    }
  }

  private void playMusic(int track)
  {
    // currentMusic records the request even when music is off, so that a later call can compare
    // against it.
    if (this.currentMusic != track)
      this.currentMusic = track;
    if ((track >= 0) && (track < 2))
    {
      if (this.settings[3] == 0)
      {
        return;
      }
      // An already playing track is left alone unless restartMusic is set; any track outside 0..1
      // stops all sound.
      if ((!Platform.isPlaying(track)) || (this.restartMusic)) {
        Platform.stopSound();
        Platform.playSound(track, -1);
        this.restartMusic = false;
      }
      return;
    }
    Platform.stopSound();
  }

  private void stopMusic()
  {
    Platform.stopSound();
    this.currentMusic = -1;
  }

  public TaxiGame(Platform platform)
  {
    this.platform = platform;
  }

  public final void init()
    throws IOException
  {
    loadResources();
  }

  private void loadResources()
    throws IOException
  {
    // Primes currentTime so that the first update gets a sensible frame time.
    int lastTime = this.currentTime;
    this.currentTime = GameUtil.getTime();
    this.frameTime = (this.currentTime - lastTime);

    GameUtil.loadFont(256, -1, 257, true);
    this.mainFont = GameUtil.loadFont(263, -1, 265, true);
    this.labelFont = GameUtil.loadFont(264, -1, 265, true);
    GameUtil.loadFont(258, -1, 259, true);
    this.hudFont = GameUtil.loadFont(274, -1, 275, true);
    GameUtil.finishLoading();

    setState(0);

    String upsell = Platform.midlet.getAppProperty("Upsell-Function");
    if (upsell != null)
    {
      upsell.compareTo("static");
    }

    // Any value of the Demomode property turns demo mode on; only "wap" with a Demomode-Url also
    // enables the upsell link.
    String demo = Platform.midlet.getAppProperty("Demomode");
    if (demo == null)
    {
      this.demoMode = false;
    }
    else
    {
      this.demoMode = true;
    }

    if ((demo != null) && (demo.compareTo("wap") == 0))
    {
      this.demoUrl = Platform.midlet.getAppProperty("Demomode-Url");
      if (this.demoUrl != null)
        this.upsellMode = 1;
    }
  }

  private void loadPart(int part)
    throws IOException
  {
    // Parts must run in order: the session (3) precedes the objects (4), which the scene (5, 6)
    // and session.init (8) need, and part 9's resetCamera needs the car.
    this.loadProgress++;
    switch (part) {
    case 0:
      this.sprites = GameUtil.loadTileSheet(266, -1, 267, false);
      this.icons = GameUtil.loadTileSheet(268, -1, 269, false);

      this.sprites.setFrame(4);
      this.headerHeight = this.sprites.getFrameHeight();
      this.sprites.setFrame(9);
      this.footerHeight = this.sprites.getFrameHeight();

      this.dialog = new DialogPanel();
      this.dialog.setListener(this);
      this.dialog.setTileSheet(this.sprites);
      this.dialog.setStyle(1);
      this.dialog.setAlignment(3);
      this.dialog.setPosition(0, 0);
      // The dialog takes 7/8 of the screen width, e.g. 210 of 240 pixels.
      this.dialog.setSize(getScreenWidth() - (getScreenWidth() >> 3), getScreenHeight());
      this.dialog.setColors(-1, -1);
      this.dialog.setBackground(11, -1, -1);
      this.dialog.setArrowFrames(23, 24);
      this.dialog.setFonts(this.mainFont, this.mainFont);
      this.dialog.modal = true;
      this.dialog.setMargins(5, 5, 5, 5);
      this.dialog.setTextOffset(5, 14);
      this.dialog.setButtonPadding(2, 2);
      this.dialog.setButtonSpacing(2, 2);
      this.dialog.titleAlign = 1;
      this.dialog.messageAlign = 1;

      // Settings must be loaded before the launch count is bumped, so the count builds on the
      // saved value.
      loadSettings();

      if (this.demoMode) {
        this.demoLaunchCount++;
      }

      // The fourth start in demo mode (count above 3) expires the demo instead of showing the
      // opening dialog.
      if ((this.demoMode) && (this.demoLaunchCount > 3))
      {
        this.demoExpired = true;
        setState(11);
      }
      else {
        showDialog(18000);
      }

      // While event 21 has not yet set settings[5] and the full game is unlocked, the main menu
      // highlights entry 3, which starts mode 2.
      if ((this.settings[5] == 0) && (ReturnCode.getValue(0) >= 3)) {
        this.selectedItem = 3;
      }
      break;
    case 1:
      break;
    case 2:
      this.menu = new OptionMenu();
      this.menu.setStyle(11);
      this.menu.setTileSheet(this.sprites);
      this.menu.setSpacing(0, 1);
      this.menu.setArrowFrames(23, 24);
      this.menu.setListener(this);
      this.menu.setBackground(11, -1, -1);
      this.menu.setPadding(2, 2, 5);
      this.menu.setNavigation(true, true);
      this.menu.setFonts(this.mainFont, this.mainFont);
      return;
    case 3:
      this.session = new GameSession();
      // Round base time from the time setting: the default 3 gives 3 * 5000 + 35000 = 50000 ms.
      this.session.baseTime = (this.settings[0] * 5000 + 35000);
      return;
    case 4:
      this.objects = new ObjectManager();
      this.objects.initialize(this, this.session);
      return;
    case 5:
      this.scene = new SceneView();
      this.scene.game = this;
      return;
    case 6:
      if (!this.scene.load(this.objects)) {
        // Undoes the caller's increment so part 6 is tried again on the next call until scene.load
        // succeeds.
        this.loadIndex -= 1;
        return;
      }
      return;
    case 7:
      this.scene.session = this.session;
      this.scene.font = this.hudFont;
      return;
    case 8:
      this.session.init(this.platform, this, this.objects, this.scene);
      this.session.car = this.objects.car;
      return;
    case 9:
      resetCamera();
      // Sound slots 0 and 1 are the two looping tracks that playMusic plays.
      Platform.loadSound(0, 770);
      Platform.loadSound(1, 768);
      return;
    default:
      return;
    }
    Image.createImage("/num.png");
  }

  private void startGamePart(int part)
    throws IOException
  {
    // Only step 0 exists; mode 3 restores the saved game here, before the scene is reset.
    if ((part >= 0) && (part < 1))
    {
      if (this.session.mode == 3) {
        loadGame();
      }
      Platform.freeSound(1);
      // Slot 1 is reloaded with a resource chosen from 768 upward by GameUtil.random(2), so the
      // driving track can vary between rounds.
      Platform.loadSound(1, 768 + GameUtil.random(2));
      this.scene.resetScene();
      return;
    }
  }

  private void drawBackground(GameGraphics paramGameGraphics)
  {
    this.sprites.setFrame(4);
    int topHeight = this.sprites.getFrameHeight();
    int topX = 0;

    // The do-while loops draw at least one tile each, and stop once the next tile would start past
    // the screen edge or the bottom bar.
    do
    {
      this.sprites.draw(paramGameGraphics, topX, 0);
    } while ((topX += this.sprites.getFrameWidth()) < getScreenWidth());

    this.sprites.setFrame(5);
    int bottomHeight = this.sprites.getFrameHeight();
    int bottomX = 0;

    int bottomY = getScreenHeight() - bottomHeight;

    do
    {
      this.sprites.draw(paramGameGraphics, bottomX, bottomY);
    } while ((bottomX += this.sprites.getFrameWidth()) < getScreenWidth());

    // The clip keeps the edge and fill tiles out of the top and bottom bars.
    this.rect.set(0, topHeight, getScreenWidth(), getScreenHeight() - bottomHeight - topHeight);
    paramGameGraphics.saveClip();
    paramGameGraphics.clipRect(this.rect);

    this.sprites.setFrame(3);
    int edgeWidth = this.sprites.getFrameWidth();
    int edgeX = getScreenWidth() - edgeWidth;
    int edgeY = topHeight;

    do
    {
      this.sprites.draw(paramGameGraphics, edgeX, edgeY);
    } while ((edgeY += this.sprites.getFrameHeight()) < getScreenHeight() - bottomHeight);

    this.sprites.setFrame(2);
    // One column more than fits whole, drawn right to left from the edge strip, covers the partial
    // tile at the left; e.g. width 240, edge 16, tile 32 gives 224 / 32 + 1 = 8 tiles from x 192
    // down to -32.
    int columns = 1 + (getScreenWidth() - edgeWidth) / this.sprites.getFrameWidth();
    int tileWidth = this.sprites.getFrameWidth();
    int rowY = topHeight;

    do
    {
      int tileX = getScreenWidth() - edgeWidth - tileWidth;

      for (int column = 0; column < columns; column++) {
        this.sprites.draw(paramGameGraphics, tileX, rowY);

        tileX -= tileWidth;
      }
    } while ((rowY += this.sprites.getFrameHeight()) < getScreenHeight() - bottomHeight);

    paramGameGraphics.restoreClip();
  }

  public final void onMenuEvent(int kind, int id, int value)
    throws IOException
  {
    // Kind 4 events carry a slider value for ids 30 to 34 and store it in settings right away.
    if (kind == 4)
    {
      switch (id) {
      case 30:
        // Uses the same formula as loadPart part 3, so the next round gets the new base time, e.g.
        // value 5 gives 60000 ms.
        this.session.baseTime = (value * 5000 + 35000);
        this.settings[0] = value;
        return;
      case 31:
        this.settings[1] = value;
        return;
      case 32:
        this.settings[3] = value;
        // Sound stays enabled while either switch is on; music setting 0 also stops music and
        // cancels any pending stop.
        Platform.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
        if (this.settings[3] == 0) {
          stopMusic();
          this.musicTimer = 0;
          return;
        }
        soundVolume = (4 - this.settings[3]) * 33;
        this.restartMusic = true;
        playMusic(0);
        // On the pause menu the new music level plays for 1500 ms, then the music timer stops it.
        if (state == 8) {
          this.musicTimer = 1500;
          return;
        }
        this.musicTimer = 0;
        return;
      case 33:
        this.settings[2] = value;
        Platform.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
        return;
      case 34:
        this.settings[4] = value;
        Platform.setVibrationEnabled(this.settings[4] != 0);
        // A 500 ms buzz confirms the change where the device can vibrate.
        if (Platform.canVibrate()) {
          Platform.vibrate(500);
          break;
        }
        return;
      default:
        break;
      }
      return;
    }
    if (kind == 2)
    {
      // Kind 2 events for the help topics swap the text box to that topic's string.
      switch (id) {
      case 801:
      case 802:
      case 803:
      case 804:
      case 805:
      case 807:
      case 808:
      case 809:
      case 810:
      case 811:
        // Ids 807 to 811 belong to the pause-menu copy of the help list; subtracting 6 maps them
        // onto 801 to 805, so both lists show strings 56 to 60, e.g. 809 becomes 803 and string
        // 58.
        if (id > 805) {
          id -= 6;
        }

        this.rect.set(4, 48, getScreenWidth() - 8, getScreenHeight() - 64 - 32);
        this.textBox = new TextBox(this.mainFont, GameUtil.getString(56 + id - 801), this.rect, this.sprites, 23, 24, 0, 0);
        break;
      default:
        break;
      }
      return;
    }
    if (kind == 0)
    {
      // ids 5120..5142 trigger the event with the same offset
      if ((id >= 5120) && (id < 5143))
      {
        triggerEvent(id - 5120);
        return;
      }
      switch (id)
      {
      case -10:
        showMenu(11);
        return;
      case -9:
        showMenu(8);
        return;
      // If the main menu offers item 9 (a saved game), starting anew first asks to overwrite it
      // with dialog 19000; selectedItem lets 19001 resume this choice.
      case 0:
        this.selectedItem = 0;
        if (this.menu.hasItem(9)) {
          showDialog(19000);
          return;
        }
        this.session.mode = 0;
        this.objects.car.setModel(0);
        setState(5);
        return;
      case 1:
        this.selectedItem = 1;
        // A ReturnCode value 0 of exactly 2 sends the player to payment mode 0 instead of car
        // selection.
        if ((ReturnCode.getValue(0) < 3) && (ReturnCode.getValue(0) >= 2))
        {
          tryPayment(-1, 0);
          return;
        }
        if (this.menu.hasItem(9)) {
          showDialog(19000);
          return;
        }
        this.session.mode = 0;
        showMenu(1);
        return;
      case 2:
        this.selectedItem = 2;
        if (this.menu.hasItem(9)) {
          showDialog(19000);
          return;
        }
        showMenu(2);
        return;
      case 3:
        this.session.mode = 2;
        this.objects.car.setModel(0);
        setState(5);
        return;
      case 4:
        showMenu(3);
        return;
      case 5:
        showMenu(6);
        return;
      case 6:
        showDialog(15000);
        return;
      case 7:
        showMenu(5);
        return;
      case 8:
        showDialog(16000);
        return;
      case 9:
        // Mode 3 makes startGamePart restore the saved game.
        this.session.mode = 3;
        setState(5);
        return;
      case 10:
        this.objects.car.setModel(id - 10);
        setState(5);
        return;
      case 11:
      case 12:
      case 13:
        // Models 1 to 3 need ReturnCode value 2 set; otherwise payment mode 2 opens, which returns
        // to car selection afterwards.
        if (ReturnCode.getValue(2) == 0) {
          tryPayment(-1, 2);
          return;
        }
        this.objects.car.setModel(id - 10);
        setState(5);
        return;
      case 14:
        // Back from car selection returns to the round-length menu if one was chosen, else to the
        // main menu.
        if (this.session.mode == 1) {
          showMenu(2);
          return;
        }
        showMenu(0);
        return;
      case 20:
      case 21:
      case 22:
        this.session.mode = 1;
        // value is the round length set in showMenu(2): 180000, 300000 or 600000 ms.
        this.session.setTotalTime(value);
        showMenu(1);
        return;
      case 23:
        showMenu(0);
        this.menu.select(2);
        return;
      case 36:
        showDialog(17000);
        return;
      case 37:
        showMenu(0);
        this.menu.select(4);
        return;
      case 40:
        playMusic(1);
        this.musicTimer = 0;
        // Resuming from a pause taken over an event dialog shows that dialog again; otherwise the
        // drive resumes in the intro if the session is still in phase 1.
        if ((state == 8) && (this.previousState == 9))
        {
          showEventDialog(this.lastEvent);
          setState(9);
          return;
        }
        if (this.session.phase == 1) {
          setState(6);
          return;
        }
        setState(7);
        return;
      case 41:
        showMenu(81);
        // State is set directly so the scene is kept behind the help screen; actions 806 to 811
        // later set state 8 directly to return.
        state = 3;
        return;
      case 42:
        showDialog(20000);
        return;
      case 50:
        this.textBox = null;
        showMenu(0);
        this.menu.setNavigation(true, true);
        this.menu.select(7);
        return;
      case 60:
      case 61:
      case 62:
      case 63:
        return;
      case 64:
      {
        int fromMainMenu = 0;
        // previousMenuId is 0 only when the scores were opened from the main menu; after a round,
        // back leads to payment mode 0 while ReturnCode value 0 is below 3.
        if (this.previousMenuId == 0)
          fromMainMenu = 1;
        this.menu.setNavigation(true, true);
        if ((ReturnCode.getValue(0) < 3) && (this.previousMenuId != 0))
        {
          tryPayment(-1, 0);
        }
        else {
          showMenu(0);
        }
        if (fromMainMenu != 0) {
          this.menu.select(5);
          return;
        }
        return;
      }
      case 70:
        // A cash total that would place in the table goes to name entry first; otherwise straight
        // to the score tables.
        if (getRank(this.session.cash) >= 0) {
          showMenu(10);
          return;
        }
        showMenu(6);
        return;
      case 110:
        this.textBox = null;
        showMenu(0);
        this.menu.setNavigation(true, true);
        this.menu.select(-10);
        return;
      // Both exit paths open the exit prompt in state 100, where update waits for
      // SoundPromptScreen's choice.
      case 112:
      case 16001:
        setState(100);
        return;
      // Back from the main-menu help returns to the main menu with the help entry (-9)
      // highlighted.
      case 800:
      case 801:
      case 802:
      case 803:
      case 804:
      case 805:
        this.textBox = null;
        showMenu(0);
        this.menu.setNavigation(true, true);
        this.menu.select(-9);
        return;
      // Back from the pause-menu help rebuilds the pause menu with the help entry highlighted,
      // setting state 8 directly so setState's entry work is skipped.
      case 806:
      case 807:
      case 808:
      case 809:
      case 810:
      case 811:
        this.textBox = null;
        showMenu(4);
        this.menu.setNavigation(true, true);
        this.menu.select(41);
        state = 8;
        return;
      case 900:
        this.textBox = null;
        this.menu.setNavigation(true, true);
        showMenu(0);
        this.menu.select(6);
        return;
      case 1000:
      {
        this.menu.setNavigation(true, true);
        showMenu(6);
        // The table follows the round: mode 1 uses tables 1 to 3 by round length, mode 0 table 0,
        // and any other mode leaves -1, which insertScore ignores.
        int table = -1;

        if (this.session.mode == 1) {
          switch (this.session.totalTime) {
          case 180000:
            table = 1;
            break;
          case 300000:
            table = 2;
            break;
          case 600000:
            table = 3;
            break;
          default:
            break;
          }
        }
        else if (this.session.mode == 0)
        {
          table = 0;
        }
        insertScore(table, this.session.cash);
        // insertScore reads the name from nameEntry, so it can only be released after the insert.
        this.nameEntry = null;
        return;
      }
      case 5200:
        this.dialog.close();
        setState(3);
        return;
      case 15001:
        // Opens the advertising page, saves the settings, then exits.
        SoundPromptScreen.enableAd();
        SoundPromptScreen.openAdPage(Platform.midlet);
        saveSettings();
        this.platform.exit();
        return;
      case 15002:
        this.dialog.close();
        return;
      case 16002:
        this.dialog.close();
        return;
      case 17001:
        // After clearing, the break falls to the shared dialog close below the switch.
        clearHighScores();
        break;
      case 17002:
        break;
      case 18001:
        return;
      case 18002:
      case 18003:
        return;
      case 19001:
        // Deleting the save removes item 9 from the main menu, then the choice remembered in
        // selectedItem proceeds as if no save had existed.
        GameUtil.deleteRecord("crazytaxi_savegame.dat");

        if (this.selectedItem == 0) {
          this.session.mode = 0;
          this.objects.car.setModel(0);
          setState(5);
          this.dialog.close();
          return;
        }
        if (this.selectedItem == 1) {
          this.session.mode = 0;
          showMenu(1);
          this.dialog.close();
          return;
        }
        if (this.selectedItem == 2) {
          showMenu(2);
        }
        this.dialog.close();
        return;
      case 19002:
        this.dialog.close();
        return;
      case 20001:
        setState(3);
        return;
      case 20002:
        this.dialog.close();
        return;
      default:
        return;
      }
      this.dialog.close();
      return;
    }
  }

  public final void showMenu(int id)
  {
    // Rebuilds the single shared OptionMenu for screen id. Each addItem call takes the kind
    // onMenuEvent later receives, the action id, a string id and, last, the value sent back;
    // backAction is the action fired by the back key.
    this.previousMenuId = this.menuId;
    this.menuId = id;
    this.menu.setAnimation(5, 1000, 250, true);
    switch (id) {
    case 0:
      setSoftLabels(127, 129);

      this.menu.clear();
      this.menu.setLayout(2);

      // The continue entry appears only when a save exists and the full game is unlocked, and it
      // becomes the highlighted entry.
      if ((GameUtil.recordExists("crazytaxi_savegame.dat")) && (ReturnCode.getValue(0) >= 3))
      {
        this.menu.addItem(2, 9, 22, 0, 0, 0);
        this.selectedItem = 9;
      }

      this.menu.addItem(2, 1, 13, 0, 0, 0);

      if ((!this.demoMode) && (ReturnCode.getValue(0) >= 3)) {
        this.menu.addItem(2, 2, 14, 0, 0, 0);
      }
      if (ReturnCode.getValue(0) >= 3) {
        this.menu.addItem(2, 3, 15, 0, 0, 0);
      }
      this.menu.addItem(2, 6, 18, 0, 0, 0);
      this.menu.addItem(2, 4, 16, 0, 0, 0);
      this.menu.addItem(2, 5, 17, 0, 0, 0);
      this.menu.addItem(2, -9, 19, 0, 0, 0);
      this.menu.addItem(2, 7, 20, 0, 0, 0);

      if (this.demoMode)
        this.menu.addItem(2, -10, 23, 0, 0, 0);
      this.menu.addItem(2, 8, 21, 0, 0, 0);

      // Back on the main menu asks to exit via dialog 16000.
      this.menu.backAction = 8;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - 48);
      this.menu.setSize(getScreenWidth() - 32, 55);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      this.menu.select(this.selectedItem);
      return;
    case 1:
      setSoftLabels(127, 128);

      this.menu.clear();
      this.menu.setLayout(2);

      this.menu.addItem(2, 10, 25, 0, 0, 0);
      if (ReturnCode.getValue(0) >= 3) {
        this.menu.addItem(2, 11, 26, 0, 0, 0);
        this.menu.addItem(2, 12, 27, 0, 0, 0);
        this.menu.addItem(2, 13, 28, 0, 0, 0);
      }

      this.menu.backAction = 14;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - 48);
      this.menu.setSize(getScreenWidth() - 32, 55);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();

      // In demo mode the first car is chosen at once, so the demo never waits on car selection.
      if (this.demoMode) {
        try {
          this.menu.handleAction(0);
          return;
        }
        catch (Exception ex)
        {
          return;
        }
      }
      break;
    case 2:
      setSoftLabels(127, 128);

      this.menu.clear();
      this.menu.setLayout(0);

      // The last argument is the round length in ms, which comes back to onMenuEvent as value.
      this.menu.addItem(2, 20, 30, 0, 0, 180000);
      this.menu.addItem(2, 21, 31, 0, 0, 300000);
      this.menu.addItem(2, 22, 32, 0, 0, 600000);
      this.menu.addItem(2, 23, 33, 0, 0, 0);
      this.menu.backAction = 23;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
      this.menu.setSize(getScreenWidth() - 8, getScreenHeight() - 64);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 3:
      setSoftLabels(127, 128);

      this.menu.clear();
      this.menu.setLayout(0);

      // Sliders are seeded from the saved settings, so they open at their current values.
      this.menu.addItem(4, 30, 35, 99, 8, this.settings[0]);
      this.menu.addItem(4, 31, 36, 96, 3, this.settings[1]);
      this.menu.addItem(4, 32, 37, 225, 4, this.settings[3]);
      this.menu.addItem(4, 34, 39, 92, 2, this.settings[4]);
      this.menu.addItem(2, 36, 41, 0, 0, 0);
      this.menu.addItem(2, 37, 42, 0, 0, 0);

      this.menu.backAction = 37;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
      this.menu.setSize(getScreenWidth() - 8, getScreenHeight() - 64);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 4:
      setSoftLabels(127, 131);
      this.menu.setFonts(this.labelFont, this.labelFont);

      this.menu.clear();
      this.menu.setLayout(0);

      this.menu.addItem(2, 40, 44, 0, 0, 0);
      this.menu.addItem(4, 32, 37, 225, 4, this.settings[3]);
      this.menu.addItem(4, 34, 39, 92, 2, this.settings[4]);
      this.menu.addItem(2, 41, 45, 0, 0, 0);
      this.menu.addItem(2, 42, 46, 0, 0, 0);
      this.menu.backAction = 40;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() >> 1);
      this.menu.setSize(getScreenWidth(), getScreenHeight());
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 5:
    {
      setSoftLabels(-1, 128);

      // Text area below the header and two text lines, above the taller bar; e.g. header and
      // footer 20 and font height 12 on a 320 pixel screen give y 44 and height 320 - 20 - 20 - 48
      // = 232.
      this.rect.set(4, this.headerHeight + (this.mainFont.height << 1), getScreenWidth() - 8, getScreenHeight() - this.headerHeight - Math.max(this.headerHeight, this.footerHeight) - (this.mainFont.height << 2));

      String str = GameUtil.getString(63);
      int versionIndex = str.indexOf("%s");

      // the about text holds a %s placeholder for the MIDlet version
      if (versionIndex != -1) {
        str = str.substring(0, versionIndex) + Platform.midlet.getAppProperty("MIDlet-Version") +
          str.substring(versionIndex + 2, str.length());
      }

      this.textBox = new TextBox(this.mainFont, str, this.rect, this.sprites, 23, 24, 0, 0);

      // With navigation off and no items, up and down reach the text box as scrolling in
      // handleKey.
      this.menu.setNavigation(false, false);
      this.menu.clear();
      this.menu.setLayout(2);

      this.menu.backAction = 50;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - Math.max(this.headerHeight, this.footerHeight) - this.mainFont.height);
      this.menu.setSize(getScreenWidth(), getScreenHeight());
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    }
    case 6:
      setSoftLabels(-1, 128);

      this.menu.setNavigation(false, false);
      this.menu.clear();
      this.menu.setLayout(2);

      // Items 60 to 63 pick the score table; paint draws table selectedId - 60.
      this.menu.addItem(2, 60, 107, 0, 0, 0);
      this.menu.addItem(2, 61, 108, 0, 0, 0);
      this.menu.addItem(2, 62, 109, 0, 0, 0);
      this.menu.addItem(2, 63, 110, 0, 0, 0);

      this.menu.backAction = 64;
      this.menu.setPosition(getScreenWidth() >> 1, 24);
      this.menu.setSize(getScreenWidth() - 32, 55);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 7:
      setSoftLabels(-1, -1);
      this.menu.clear();
      this.menu.addItem(2, 70, 62, 0, 0, 0);

      this.menu.backAction = 70;
      this.menu.setLoop(false);
      this.menu.build();
      // Starts the result reveal from the first line; update then advances resultStep every 1750
      // ms.
      this.timer = 0;
      this.resultStep = 0;
      return;
    case 8:
    case 81:
      setSoftLabels(-1, 128);

      this.rect.set(4, this.headerHeight + (this.mainFont.height << 1), getScreenWidth() - 8, getScreenHeight() - this.headerHeight - Math.max(this.headerHeight, this.footerHeight) - (this.mainFont.height << 2));

      this.textBox = new TextBox(this.mainFont, GameUtil.getString(56), this.rect, this.sprites, 23, 24, 0, 0);

      this.menu.clear();
      this.menu.setLayout(2);

      // Both ids show the same help list; the 807 to 811 copy and back action 806 return to the
      // pause menu instead of the main menu.
      if (id == 8) {
        this.menu.addItem(2, 801, 51, 0, 0, 0);
        this.menu.addItem(2, 802, 52, 0, 0, 0);
        this.menu.addItem(2, 803, 53, 0, 0, 0);
        this.menu.addItem(2, 804, 54, 0, 0, 0);
        this.menu.addItem(2, 805, 55, 0, 0, 0);
        this.menu.backAction = 800;
      } else {
        this.menu.setFonts(this.mainFont, this.mainFont);

        this.menu.addItem(2, 807, 51, 0, 0, 0);
        this.menu.addItem(2, 808, 52, 0, 0, 0);
        this.menu.addItem(2, 809, 53, 0, 0, 0);
        this.menu.addItem(2, 810, 54, 0, 0, 0);
        this.menu.addItem(2, 811, 55, 0, 0, 0);
        this.menu.backAction = 806;
      }

      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - Math.max(this.headerHeight, this.footerHeight) - this.mainFont.height);
      this.menu.setSize(getScreenWidth(), getScreenHeight());
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      // Both variants report menu 8, so paint and handleKey treat them alike.
      this.menuId = 8;
      return;
    case 9:
      setSoftLabels(-1, 128);

      this.rect.set(4, this.headerHeight + (this.mainFont.height << 1), getScreenWidth() - 8, getScreenHeight() - this.headerHeight - Math.max(this.headerHeight, this.footerHeight) - (this.mainFont.height << 2));

      this.textBox = new TextBox(this.mainFont, GameUtil.getString(48), this.rect, this.sprites, 23, 24, 0, 0);

      this.menu.setNavigation(false, false);
      this.menu.clear();
      this.menu.setLayout(2);

      this.menu.backAction = 900;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - Math.max(this.headerHeight, this.footerHeight) - this.mainFont.height);
      this.menu.setSize(getScreenWidth(), getScreenHeight());
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 10:
      setSoftLabels(135, -1);
      this.nameEntry = null;

      // Shift binds looser than minus, so y is (height - font height) / 2, e.g. (320 - 12) / 2 =
      // 154, centring one text line.
      this.rect.set(0, getScreenHeight() - this.mainFont.height >> 1, getScreenWidth(), this.mainFont.height);

      this.nameEntry = new NameEntry(this.mainFont, "AAA", this.rect, 3, 0, 1);

      this.menu.setNavigation(false, false);
      this.menu.clear();
      this.menu.setLayout(2);

      this.menu.addItem(2, 1000, 2, 0, 0, 0);
      this.menu.backAction = 1000;
      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - 24 - 10);
      this.menu.setSize(getScreenWidth() - 32, 55);
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    case 11:
    {
      this.rect.set(4, this.headerHeight + (this.mainFont.height << 1), getScreenWidth() - 8, getScreenHeight() - this.headerHeight - Math.max(this.headerHeight, this.footerHeight) - (this.mainFont.height << 2));

      String prefix;
      // The prefix string is added only when this screen is a demo-over screen (state 10 or 11).
      if ((state != 10) && (state != 11)) {
        prefix = "";
      } else {
        prefix = GameUtil.getString(5);
      }

      String message;
      int action;
      if (this.upsellMode == 0)
      {
        message = prefix + GameUtil.getString(6);
        // From the main menu, action 110 goes back to it; from elsewhere, action 112 opens the
        // exit prompt.
        if (state != 3) {
          setSoftLabels(-1, 129);
          action = 112;
        } else {
          setSoftLabels(-1, 128);
          action = 110;
        }
      }
      else
      {
        message = prefix + GameUtil.getString(7);
        if (state != 3) {
          setSoftLabels(137, 129);
          action = 112;
        } else {
          setSoftLabels(137, 128);
          action = 110;
        }
      }

      this.textBox = new TextBox(this.mainFont, message, this.rect, this.sprites, 23, 24, 0, 0);

      this.menu.setNavigation(false, false);
      this.menu.clear();
      this.menu.setLayout(2);

      // The back key exits once the demo has expired and returns to the main menu otherwise.
      if (this.demoExpired)
      {
        this.menu.addItem(2, action, 62, 0, 0, 0);
        this.menu.backAction = 112;
      }
      else
      {
        this.menu.addItem(2, action, 62, 0, 0, 0);
        this.menu.backAction = 110;
      }

      this.menu.setPosition(getScreenWidth() >> 1, getScreenHeight() - Math.max(this.headerHeight, this.footerHeight) - this.mainFont.height);
      this.menu.setSize(getScreenWidth(), getScreenHeight());
      this.menu.setOffset(0, 0);
      this.menu.setLoop(false);
      this.menu.build();
      return;
    }
    default:
      // Unknown ids leave the menu untouched but mark no menu as current.
      this.menuId = -1;
      break;
    }
  }

  private void showDialog(int id)
  {
    this.dialogId = id;
    this.dialog.close();

    // Sized to 7/8 by 3/4 of the screen, e.g. 210 by 240 on 240 by 320. Each dialog has buttons id
    // + 1 and id + 2, and the default action is the button labelled with string 125.
    this.dialog.setSize(getScreenWidth() - (getScreenWidth() >> 3), getScreenHeight() - (getScreenHeight() >> 2));

    switch (id)
    {
    case 15000:
      this.dialog.title = text(18);
      this.dialog.message = text(230);
      this.dialog.addButton(0, 15002, 125);
      this.dialog.addButton(0, 15001, 124);
      this.dialog.defaultAction = 15002;
      break;
    case 16000:
      this.dialog.title = text(114);
      this.dialog.message = text(115);
      this.dialog.addButton(0, 16002, 125);
      this.dialog.addButton(0, 16001, 124);
      this.dialog.defaultAction = 16002;
      break;
    case 17000:
      this.dialog.title = text(116);
      this.dialog.message = text(117);
      this.dialog.addButton(0, 17002, 125);
      this.dialog.addButton(0, 17001, 124);
      this.dialog.defaultAction = 17002;
      break;
    case 18000:
      this.dialog.title = text(118);
      this.dialog.message = text(119);
      this.dialog.addButton(0, 18001, 124);
      this.dialog.addButton(0, 18002, 125);
      this.dialog.defaultAction = 18002;
      break;
    case 19000:
      this.dialog.title = text(120);
      this.dialog.message = text(121);
      this.dialog.addButton(0, 19002, 125);
      this.dialog.addButton(0, 19001, 124);
      this.dialog.defaultAction = 19002;
      break;
    case 20000:
      this.dialog.title = text(122);
      this.dialog.message = text(123);
      this.dialog.addButton(0, 20002, 125);
      this.dialog.addButton(0, 20001, 124);
      this.dialog.defaultAction = 20002;
      break;
    default:
      break;
    }

    this.dialog.open();
  }

  private void showEventDialog(int event)
  {
    this.dialog.close();
    this.dialog.setSize(getScreenWidth() - (getScreenWidth() >> 3), getScreenHeight() - (getScreenHeight() >> 2));
    // Event n uses title string 151 + n and message 174 + n.
    this.dialog.title = text(151 + event);
    this.dialog.message = text(174 + event);

    // Action 40 resumes driving; event 6 chains into event 7 through 5127, and event 5 leaves to
    // the main menu through 5200.
    int action = 40;
    if (event == 6)
      action = 5127;
    else if (event == 5) {
      action = 5200;
    }
    this.dialog.addButton(0, action, -1);
    this.dialog.defaultAction = action;
    this.dialog.open();
  }

  public final void triggerEvent(int event)
  {
    // Events only exist in mode 2; ids outside 0 to 22 are dropped.
    if (this.session.mode != 2)
      return;
    try
    {
      if ((event < 0) || (event >= 23))
        return;
      // later events are delayed so the car can come to a stop first
      if ((this.pendingEvent == -1) && (event > 7) && (event != 21))
      {
        // update's state 7 branch counts eventDelay down, holding the car still, then calls back
        // here with pendingEvent set, which lets the event through.
        this.session.setPhase(8);
        this.eventDelay = 1000;
        this.pendingEvent = event;
        return;
      }
      if (this.pendingEvent != -1)
      {
        this.pendingEvent = -1;
      }

      if (event == 21)
      {
        // Event 21 marks settings[5], which stops loadPart from highlighting the mode 2 entry at
        // the next start.
        this.settings[5] = 1;
      }

      this.dialog.close();
      this.dialog.setSize(getScreenWidth() - (getScreenWidth() >> 3), getScreenHeight() - (getScreenHeight() >> 2));
      this.dialog.title = text(151 + event);
      this.dialog.message = text(174 + event);
      int action = 40;
      if (event == 6)
        action = 5127;
      else if (event == 5)
        action = 5200;
      this.dialog.addButton(0, action, -1);
      this.dialog.defaultAction = action;
      this.dialog.open();

      switch (event)
      {
      case 4:
        // Event 4 places the car at a fixed position, stops it and resets its physics and the
        // camera yaw.
        this.objects.car.setPosition(2785280, 1212416);
        this.objects.car.setVelocity(0);
        this.objects.car.resetPhysics();
        this.cameraYaw = 0;
        break;
      case 12:
        this.session.setSpecialEvent(1);
        break;
      case 15:
        this.session.setSpecialEvent(0);
        break;
      case 18:
        this.session.setSpecialEvent(2);
        break;
      default:
        // Other events from 6 on clear the session target and any special event.
        if (event >= 6)
        {
          this.session.target = null;
          this.session.setSpecialEvent(-1);
        }
        break;
      }

      this.lastEvent = event;
      setState(9);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  private static int readKeyBits()
  {
    int bits;
    // Turns the pending key into the bit flags SoundPromptScreen and ReturnCode expect: 1 and 14
    // give 16, 17 gives 64, 18 gives 128, and anything else 0.
    switch (Platform.readPendingKey())
    {
    case 1:
    case 14:
      bits = 16;
      break;
    case 17:
      bits = 64;
      break;
    case 18:
      bits = 128;
      break;
    default:
      bits = 0;
      break;
    }

    // Clearing the key makes each press count only once.
    Platform.pendingKey = 0;

    return bits;
  }

  private void tryPayment(int extra, int newOptions) {
    stopMusic();
    System.out.println("logic pay !!!");
    // Modes 1 and 2 only open while ReturnCode value 0 is at least 3; mode 0 always opens.
    if ((newOptions != 0) && (ReturnCode.getValue(0) < 3))
    {
      return;
    }
    System.out.println("logic pay go!!!!!!!!!!!");
    // Resets ReturnCode's page and ready flag so the payment screen starts from its first page.
    ReturnCode.step = 0;
    ReturnCode.ready = false;
    payMode = newOptions;

    try
    {
      setState(101);
      return;
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      return;
    }
  }

  public final void update(int time)
    throws IOException
  {
    // time is the game clock in ms.
    this.frameTime = (time - this.currentTime);
    this.currentTime = time;
    int realTime = GameUtil.getRealTime();
    this.realFrameTime = realTime - this.lastRealTime;
    this.lastRealTime = realTime;

    // Demo time is game-clock time; when it runs out the demo expires and the demo-over screen
    // shows.
    if ((this.demoMode) && (this.demoTimerRunning))
    {
      this.demoTimeLeft -= this.frameTime;
      if (this.demoTimeLeft < 0)
      {
        this.demoExpired = true;
        this.demoTimerRunning = false;
        setState(11);
      }
    }
    if (state == 2) {
      // Splash timing follows the real clock rather than the game clock.
      this.frameTime = this.realFrameTime;
    }
    this.playTime += this.frameTime;
    // State 9 updates its dialog itself.
    if ((this.dialog != null) && (this.dialog.visible) && (state != 9)) {
      this.dialog.update(this.frameTime);
    }
    switch (state) {
    case 0:
      setState(1);
      return;
    case 1:
      // The sound prompt answers 1 for sound on at the default levels, 2 for sound off, and 3 once
      // done, which saves the choice and moves on to the splash.
      switch (this.soundPrompt.update(readKeyBits()))
      {
      case 1:
        this.settings[3] = 2;
        this.settings[2] = 2;
        soundVolume = 66;
        Platform.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
        break;
      case 2:
        this.settings[3] = 0;
        this.settings[2] = 0;
        Platform.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
        break;
      case 3:
        this.dialog.close();
        saveSettings();
        setState(2);
        break;
      default:
        break;
      }
      Platform.pendingKey = 0;
      return;
    case 2:
      this.timer -= this.frameTime;
      // While splashes remain, an expired timer shows the next one; otherwise one loading part
      // runs per update until loadIndex passes 10.
      if ((this.timer <= 0) && (this.splashIndex < 3))
      {
        setState(2);
      }
      else if (this.loadIndex <= 10)
      {
        loadPart(this.loadIndex);
        this.loadIndex++;
      }
      // In demo mode the budget starts once the splash is done and loading complete.
      if ((this.demoMode) && (this.splashIndex == 3) && (this.timer <= 0) && (this.loadIndex >= 10))
      {
        this.demoTimerRunning = true;
        return;
      }
      return;
    case 3:
      if (this.menuId == 7)
      {
        // Each of the six result steps takes 1750 ms: drawResults animates during the first 1250
        // ms, then the next line follows, so all six lines show after 10.5 s.
        if (this.resultStep < 6)
        {
          if (this.timer < 1750) {
            this.timer += this.frameTime;
          }
          if (this.timer >= 1750) {
            this.timer = 0;
            this.resultStep += 1;
          }
        }
        break;
      }
      if (this.menuId == 10)
      {
        this.nameEntry.update();
        break;
      }
      if ((this.menuId == 3) && (this.musicTimer > 0))
      {
        this.musicTimer -= this.frameTime;
        if (this.musicTimer <= 0) {
          stopMusic();
        }
      }
      break;
    case 4:
      // Loading normally finished during the splash, so this state just passes to the main menu.
      if (this.loadIndex < 10)
      {
        loadPart(this.loadIndex);
        this.loadIndex += 1;
      }
      if (this.loadIndex >= 1) {
        setState(3);
        return;
      }
      return;
    case 5:
      if (this.loadIndex < 1)
      {
        startGamePart(this.loadIndex);
        this.loadIndex += 1;
      }
      if (this.loadIndex >= 1) {
        setState(6);
        return;
      }
      return;
    case 6:
      updateScene();
      // The intro ends once the camera lands exactly on its target; outside mode 2 the following
      // triggerEvent(0) returns without effect.
      if (isCameraAligned()) {
        setState(7);

        if (this.session.mode == 2) {
          triggerEvent(6);
          return;
        }
        triggerEvent(0);
        return;
      }
      return;
    case 7:
      // While an event is pending the car is stopped and put in gear 4 on every update, since
      // eventDelay never exceeds 1000, until the event fires.
      if (this.eventDelay > 0)
      {
        this.eventDelay -= this.frameTime;
        if (this.eventDelay <= 0)
        {
          triggerEvent(this.pendingEvent);
          this.eventDelay = 0;
        }
        if (this.eventDelay <= 1000) {
          this.objects.car.stop();
          this.objects.car.setGear(4);
        }
      }
      updateScene();
      return;
    case 8:
      break;
    case 9:
      this.dialog.update(this.frameTime);
      return;
    case 100:
    {
      readKeyBits();
      // Choice 0 exits, 1 also sets CTMIDlet.exitRequested before exiting, and any other value
      // keeps waiting.
      switch (SoundPromptScreen.getExitChoice())
      {
      case 0:
        break;
      case 1:
        CTMIDlet.exitRequested = true;
        break;
      default:
        return;
      }
      saveSettings();
      this.platform.exit();
      return;
    }
    case 101:
      // Result 1 or 2 returns to the screen the payment was opened from; in mode 1 result 1
      // resumes the round (ending it via phase 7 if time had run out), and result 2 grants three
      // bonuses.
      switch (ReturnCode.update(readKeyBits(), 0, payMode)) {
      case 1:
        switch (payMode) {
        case 0:
          setState(3);
          showMenu(0);
          return;
        case 1:
          setState(7);
          if (this.session.timeLeft < 0) {
            this.session.setPhase(7);
          }
          playMusic(1);
          return;
        case 2:
          setState(3);
          showMenu(1);
          break;
        default:
          break;
        }
        return;
      case 2:
        switch (payMode) {
        case 0:
          setState(3);
          showMenu(0);
          return;
        case 1:
          bonusTimeCount = 3;
          ReturnCode.setValue(1, (byte)(1 + bonusTimeCount));
          setState(7);
          playMusic(1);
          return;
        case 2:
          setState(3);
          showMenu(1);
          return;
        default:
          return;
        }
      default:
        break;
      }
      return;
    default:
      return;
    }
    // States 3 and 8 reach here: the menu animates and a pending music stop is counted down.
    this.menu.update(this.frameTime);
    if (this.musicTimer > 0)
    {
      this.musicTimer -= this.frameTime;
      if (this.musicTimer <= 0) {
        stopMusic();
        return;
      }
    }
  }

  /** Darkens an area with diagonal lines. */
  private static void drawShade(GameGraphics paramGameGraphics, ScreenRect area)
  {
    // Draws black diagonals two pixels apart from the top edge and then from the left edge, each
    // cut to stay inside the area; e.g. on 240 by 320 the line at x 100 has length min(239 - 100,
    // 319) = 139.
    for (int x = area.x; x < area.x + area.width - 1; x += 2)
    {
      int length;
      if (area.x + area.width - 1 - x > area.height - 1) {
        length = area.height - 1;
      } else {
        length = area.x + area.width - 1 - x;
      }
      paramGameGraphics.drawLine(x, area.y, x + length, area.y + length, -16777216);
    }

    for (int y = area.y + 2; y < area.y + area.height - 1; y += 2)
    {
      int length;
      if (area.y + area.height - 1 - y > area.width - 1) {
        length = area.width - 1;
      } else {
        length = area.y + area.height - 1 - y;
      }
      paramGameGraphics.drawLine(area.x, y, area.x + length, y + length, -16777216);
    }
  }

  public final void paint(GameGraphics paramGameGraphics)
  {
    switch (state) {
    case 0:
    case 1:
      this.soundPrompt.paint(paramGameGraphics.graphics);
      return;
    // State 4 falls into the splash drawing once an image is set.
    case 4:
      if (this.splashImage == null)
        return;
    case 2:
    {
      paramGameGraphics.fillRect(null, -1);
      paramGameGraphics.drawImage(this.splashImage, getScreenWidth() - this.splashImage.getWidth() >> 1, getScreenHeight() - this.splashImage.getHeight() >> 1);

      // After the last splash: string 1 once loading is complete, otherwise string 3 above a
      // loading bar.
      if ((this.splashIndex == 3) && (this.timer <= 0))
      {
        if (this.loadIndex >= 10) {
          TextRenderer.drawString(paramGameGraphics, text(1), getScreenWidth() - this.mainFont.stringWidth(text(1)) >> 1, getScreenHeight() - this.headerHeight - (this.mainFont.height << 1), 1);
          return;
        }
        TextRenderer.drawString(paramGameGraphics, text(3), getScreenWidth() - this.mainFont.stringWidth(text(3)) >> 1, getScreenHeight() - this.headerHeight - (this.mainFont.height << 1), 0);

        // loading bar
        this.rect.set(4, getScreenHeight() - this.headerHeight - (this.mainFont.height << 1), getScreenWidth() - 8, this.mainFont.height);
        paramGameGraphics.fillFramedRect(this.rect, -6291456, -1);
        this.rect.setInset(this.rect, 2, 2);
        // Bar width scales with loadProgress over 426, e.g. 100 calls fill about a quarter of the
        // inner width.
        this.rect.width = (this.rect.width * this.loadProgress / 426);
        paramGameGraphics.fillRect(this.rect, -65536);
        return;
      }
      break;
    }
    case 3:
    case 10:
    case 11:
      // Car selection and results draw whole screens of their own instead of the shared menu.
      if (this.menuId == 1) {
        drawCarSelect(paramGameGraphics);
        return;
      }
      if (this.menuId == 7) {
        drawResults(paramGameGraphics);
        return;
      }

      drawBackground(paramGameGraphics);
      this.menu.paint(paramGameGraphics);

      switch (this.menuId)
      {
      case 0:
        textScreenActive = false;
        if (this.menu.layout == 2)
        {
          paramGameGraphics.drawImage(this.splashImage, getScreenWidth() - this.splashImage.getWidth() >> 1, getScreenHeight() - this.splashImage.getHeight() >> 1);
        }
        if (this.demoMode)
        {
          String string = text(4);
          TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.mainFont.stringWidth(string) >> 1, this.headerHeight + (this.mainFont.height >> 1), 0);
        }
        break;
      case 2:
      {
        textScreenActive = false;
        String string = text(29);
        TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.mainFont.stringWidth(string) >> 1, this.headerHeight + (this.mainFont.height >> 1), 0);
        break;
      }
      case 3:
      {
        textScreenActive = false;
        String string = text(34);
        TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.mainFont.stringWidth(string) >> 1, this.headerHeight + (this.mainFont.height >> 1), 0);
        break;
      }
      case 5:
      case 8:
      case 9:
      case 11:
      {
        textScreenActive = true;
        String string;
        if (this.menuId == 5) {
          string = text(61);
        } else if (this.menuId == 9) {
          string = text(47);
        } else if (this.menuId == 11) {
          string = text(23);
        } else {
          string = text(50);
        }
        TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.mainFont.stringWidth(string) >> 1, this.headerHeight + (this.mainFont.height >> 1), 0);
        this.textBox.paint(paramGameGraphics);
        textScreenActive = false;
        break;
      }
      case 6:
      {
        textScreenActive = false;
        // The selected item id minus 60 picks the table, so moving along items 60 to 63 switches
        // the table shown.
        drawHighScores(paramGameGraphics, this.menu.getSelectedId() - 60, 0, this.headerHeight + (this.mainFont.height << 1), getScreenWidth(), getScreenHeight() - (this.headerHeight << 1) - this.mainFont.height * 3);
        // Requests garbage collection on paints whose millisecond clock is a multiple of 1000.
        if (System.currentTimeMillis() % 1000L == 0L) {
          System.gc();
        }
        break;
      }
      case 10:
      {
        textScreenActive = false;
        String string = text(89);
        TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.mainFont.stringWidth(string) >> 1, (getScreenHeight() - this.mainFont.height >> 1) - this.mainFont.height, 0);
        this.nameEntry.paint(paramGameGraphics);
        break;
      }
      default:
        break;
      }
      drawSoftKeys(paramGameGraphics);
      if ((this.dialog != null) && (this.dialog.visible)) {
        this.dialog.paint(paramGameGraphics);
        return;
      }
      break;
    case 5:
      return;
    case 6:
    case 7:
      this.scene.paint(paramGameGraphics);
      this.frameCount += 1;
      return;
    case 8:
    {
      // Pause screen: the frozen scene, darkened, with the menu and a yellow title above it.
      this.scene.paint(paramGameGraphics);
      this.rect.set(0, 0, getScreenWidth(), getScreenHeight());
      drawShade(paramGameGraphics, this.rect);
      this.menu.paint(paramGameGraphics);

      String string = text(43);
      TextRenderer.drawString(paramGameGraphics, string, getScreenWidth() - this.hudFont.stringWidth(string) >> 1, (getScreenHeight() - this.menu.getHeight() >> 1) - (this.hudFont.height << 1), 16776960);

      // Only the quit confirmation reaches the pause screen's dialog.
      if ((this.dialog.visible) && (this.menuId == 4))
      {
        this.dialog.paint(paramGameGraphics);
      }
      drawSoftKeys(paramGameGraphics);
      return;
    }
    case 9:
      this.scene.paint(paramGameGraphics);
      this.rect.set(0, 0, getScreenWidth(), getScreenHeight());
      drawShade(paramGameGraphics, this.rect);
      this.dialog.paint(paramGameGraphics);
      drawSoftKeys(paramGameGraphics);
      break;
    case 101:
      drawBackground(paramGameGraphics);
      ReturnCode.paint(paramGameGraphics.graphics, getScreenWidth() >> 1, 35, 200, 220, payMode);
      // Soft keys appear only once the payment screen is ready; page 1 adds the right key.
      if (!ReturnCode.ready) {
        return;
      }
      switch (ReturnCode.page) {
      case 1:
        setSoftLabels(135, 128);
        break;
      default:
        setSoftLabels(135, -1);
        break;
      }
      drawSoftKeys(paramGameGraphics);
      return;
    default:
      break;
    }
  }

  private int getRank(int cash)
  {
    // Returns the place 0 to 9 in the current round's table that cash would take, needing a
    // strictly higher score; -1 for no cash or no place. E.g. stored 500, 300, 0 and cash 400 give
    // 1.
    if (cash <= 0) {
      return -1;
    }
    int table = -1;

    if (this.session.mode == 1)
    {
      switch (this.session.totalTime) {
      case 180000:
        table = 1;
        break;
      case 300000:
        table = 2;
        break;
      case 600000:
        table = 3;
        break;
      default:
        break;
      }
    }
    else if (this.session.mode == 0)
    {
      table = 0;
    }
    for (int rank = 0; rank < 10; rank++) {
      if (cash > getScore(table, rank))
      {
        return rank;
      }
    }
    return -1;
  }

  /** Score tables hold 10 entries of 8 bytes each: a 4 byte score and a 3 letter name. */
  private void insertScore(int table, int score)
  {
    // Tables outside 0 to 3 are ignored.
    if ((table >= 0) && (table < 4))
    {
      int base = table * 80;
      int rank = -1;

      // Strictly greater means a tie places below the existing score.
      for (int i = 0; i < 10; i++) {
        if (score > getScore(table, i))
        {
          rank = i;
          break;
        }
      }
      if ((rank > -1) && (rank < 10))
      {
        // Moves entries rank to 8 down one slot, dropping entry 9, to free the slot at rank.
        for (int i = 9; i > rank; i--) {
          for (int b = 0; b < 8; b++)
          {
            this.highScores[(base + i * 8 + b)] = this.highScores[(base + (i - 1) * 8 + b)];
          }
        }
        int offset = base + rank * 8;
        // Stored low byte first, so 0x00012345 becomes 45 23 01 00; getScore reassembles it the
        // same way.
        this.highScores[(offset + 0)] = ((byte)(score & 0xFF));
        this.highScores[(offset + 1)] = ((byte)(score >>> 8 & 0xFF));
        this.highScores[(offset + 2)] = ((byte)(score >>> 16 & 0xFF));
        this.highScores[(offset + 3)] = ((byte)(score >>> 24 & 0xFF));

        if (this.nameEntry.text != null)
        {
          int length;
          if ((length = this.nameEntry.text.length()) > 3)
            length = 3;

          System.arraycopy(
            this.nameEntry.text.getBytes(), 0, this.highScores, base + rank * 8 + 4, length);

          // A short name is padded with zero bytes up to three.
          if (length < 3) {
            for (int i = 0; i < 3 - length; i++)
              this.highScores[(base + rank * 8 + 4 + 3 - 1 - i)] = 0;
            return;
          }
        }
        return;
      }
      return;
    }
  }

  private int getScore(int table, int rank) {
    int offset = table * 80 + rank * 8;

    // Masks each byte to 0..255 before shifting, so sign extension of the signed bytes cannot
    // spill into higher bits.
    return this.highScores[(offset + 0)] & 0xFF | (this.highScores[(offset + 1)] & 0xFF) << 8 | (this.highScores[(offset + 2)] & 0xFF) << 16 | (this.highScores[(offset + 3)] & 0xFF) << 24;
  }

  private void drawHighScores(GameGraphics paramGameGraphics, int table, int x, int y, int width, int height)
  {
    if ((table >= 0) && (table < 4))
    {
      int rowHeight;
      // height / 11 fits a header row and ten score rows; textOffset centres the font vertically
      // in a row.
      int textOffset = (rowHeight = height / 11) - this.labelFont.height >> 1;
      int base = table * 80;
      int centerX = x + (width >> 1);
      int centerY = y + (height >> 1);
      int nameWidth = this.labelFont.stringWidth(text(111));
      int scoreWidth = this.labelFont.stringWidth(text(112));
      int rankWidth = this.labelFont.stringWidth(text(113));
      int gap;
      // The space left after the three headings is split into four gaps; e.g. width 240 and
      // headings 40, 50 and 60 give gap 22 and centres at 42, 109 and 186.
      int nameX = (gap = width - (nameWidth + scoreWidth + rankWidth) >> 2) + (nameWidth >> 1);
      int scoreX = (gap << 1) + nameWidth + (scoreWidth >> 1);
      int rankX = (gap << 1) + gap + nameWidth + scoreWidth + (rankWidth >> 1);

      this.rect.set(centerX - (width >> 1), centerY - (height >> 1), width, rowHeight);
      paramGameGraphics.fillRect(this.rect, -65536);

      TextRenderer.drawString(paramGameGraphics, text(111), nameX - (this.labelFont.stringWidth(text(111)) >> 1), this.rect.y + textOffset, 16777215);
      TextRenderer.drawString(paramGameGraphics, text(112), scoreX - (this.labelFont.stringWidth(text(112)) >> 1), this.rect.y + textOffset, 16777215);
      TextRenderer.drawString(paramGameGraphics, text(113), rankX - (this.labelFont.stringWidth(text(113)) >> 1), this.rect.y + textOffset, 16777215);

      this.rect.y += rowHeight;

      for (int row = 0; row < 10; row++)
      {
        // Rows alternate between two greys.
        paramGameGraphics.fillRect(this.rect, (row & 1) != 0 ? -6908266 : -8947849);

        int offset = base + row * 8;
        int score;
        String str;
        // Empty slots (score 0 or below) show placeholders instead of a name.
        if ((score = getScore(table, row)) > 0)
          str = GameUtil.formatCash(score);
        else
          str = "-.--";
        TextRenderer.drawString(paramGameGraphics, str, scoreX - (this.labelFont.stringWidth(str) >> 1), this.rect.y + textOffset, 16777215);

        try
        {
          // Names are read as three ASCII bytes; if decoding fails, str keeps the score text and
          // that is drawn as the name.
          if (score > 0)
            str = new String(this.highScores, offset + 4, 3, "US-ASCII");
          else
            str = "---";
        }
        catch (Exception ex)
        {
        }

        TextRenderer.drawString(paramGameGraphics, str, nameX - (this.labelFont.stringWidth(str) >> 1), this.rect.y + textOffset, 16777215);

        String rankName = GameUtil.getString(80 + GameSession.getRank(score));
        TextRenderer.drawString(paramGameGraphics, rankName, rankX - (this.labelFont.stringWidth(rankName) >> 1), this.rect.y + textOffset, 16777215);

        this.rect.y += rowHeight;
      }
      return;
    }
  }

  /** Round results, revealed one line at a time as resultStep advances. */
  private void drawResults(GameGraphics paramGameGraphics)
  {
    // Steps reveal customers (1), cash (2), round time (3) and place (4); step 5 slides the car
    // right while the rank icon comes in from the left, and step 6 adds the prompt.
    drawBackground(paramGameGraphics);

    int lineHeight = this.labelFont.height;
    this.rect.set(0, this.headerHeight, getScreenWidth(), lineHeight);
    paramGameGraphics.fillRect(this.rect, -16777216);
    this.rect.y += lineHeight;
    this.rect.height = getScreenHeight() - lineHeight - (this.headerHeight << 1);
    paramGameGraphics.fillRect(this.rect, -1);

    int shakeX = 0;
    int shakeY = 0;
    // During the last 500 ms of step 5 the content shakes by up to 4 pixels each way; the
    // translate is undone before the prompt is drawn.
    if ((this.resultStep == 5) && (this.timer > 1250))
    {
      shakeX = GameUtil.random(8) - 4;
      shakeY = GameUtil.random(8) - 4;
      paramGameGraphics.translate(shakeX, shakeY);
    }

    this.icons.setFrame(this.objects.car.model + 4);
    int contentHeight = lineHeight * 6 + this.icons.getFrameHeight();
    // The remaining height is shared out as seven equal gaps between the icon row and the text
    // lines.
    int spacing = (this.rect.height - contentHeight) / 7;

    String title = text(66);
    TextRenderer.drawString(paramGameGraphics, title, getScreenWidth() - this.labelFont.stringWidth(title) >> 1, this.headerHeight, 16777215);

    int slide = 0;
    if ((this.resultStep == 5) && (this.timer <= 1250))
      slide = (getScreenWidth() >> 2) * this.timer / 1250;
    else if (this.resultStep >= 5) {
      slide = getScreenWidth() >> 2;
    }

    int carX = (getScreenWidth() >> 1) + slide;
    this.icons.draw(paramGameGraphics, carX - (this.icons.getFrameWidth() >> 1), this.rect.y + spacing);
    String carName = text(25 + this.objects.car.model);
    TextRenderer.drawString(paramGameGraphics, carName, carX - (this.mainFont.stringWidth(carName) >> 1), this.rect.y + spacing + this.icons.getFrameHeight(), 0);

    if (this.resultStep >= 5)
    {
      int rankX = -(getScreenWidth() >> 2) + (slide << 1);
      this.icons.setFrame(12 + GameSession.getRank(this.session.cash));
      // The rank icon only appears after its slide has finished, while its label is drawn
      // throughout.
      if ((this.resultStep == 6) || (this.timer > 1250)) {
        this.icons.draw(paramGameGraphics, rankX - (this.icons.getFrameWidth() >> 1), this.rect.y + spacing);
      }
      String rankLabel = text(71);
      TextRenderer.drawString(paramGameGraphics, rankLabel, rankX - (this.mainFont.stringWidth(rankLabel) >> 1), this.rect.y + spacing + this.icons.getFrameHeight(), 0);
    }

    this.icons.setFrame(this.objects.car.model + 4);
    this.rect.y += spacing + this.icons.getFrameHeight() + lineHeight + spacing;

    if (this.resultStep >= 1)
    {
      TextRenderer.drawString(paramGameGraphics, text(67), 8, this.rect.y, 0);
      int customers = this.session.customers;
      if ((this.resultStep == 1) && (this.timer <= 1250)) {
        // Counts up from zero during the first 1250 ms of its step, e.g. 12 customers show as 6 at
        // 625 ms.
        customers = customers * this.timer / 1250;
      }
      TextRenderer.drawStringAnchored(paramGameGraphics, String.valueOf(customers), getScreenWidth() - 8, this.rect.y, 0, 24);
      this.rect.y += spacing + lineHeight;

      if (this.resultStep >= 2)
      {
        TextRenderer.drawString(paramGameGraphics, text(68), 8, this.rect.y, 0);
        int cash = this.session.cash;
        if ((this.resultStep == 2) && (this.timer <= 1250)) {
          cash = cash * this.timer / 1250;
        }
        TextRenderer.drawStringAnchored(paramGameGraphics, GameUtil.formatCash(cash), getScreenWidth() - 8, this.rect.y, 0, 24);
        this.rect.y += spacing + lineHeight;

        if (this.resultStep >= 3)
        {
          TextRenderer.drawString(paramGameGraphics, text(69), 8, this.rect.y, 0);
          int seconds = this.session.totalTime / 1000;
          if ((this.resultStep == 3) && (this.timer <= 1250)) {
            seconds = seconds * this.timer / 1250;
          }
          String time;
          // Formats as m:ss, e.g. 185 s gives "3:05" and 45 s gives "0:45".
          if (seconds >= 60) {
            time = seconds / 60 + ":";
            seconds %= 60;
          } else {
            time = "0:";
          }
          if (seconds < 10) {
            time = time + "0";
          }
          TextRenderer.drawStringAnchored(paramGameGraphics, time + seconds, getScreenWidth() - 8, this.rect.y, 0, 24);
          this.rect.y += spacing + lineHeight;

          if (this.resultStep >= 4)
          {
            TextRenderer.drawString(paramGameGraphics, text(70), 8, this.rect.y, 0);
            int place;
            String placeText;
            // Place shows getRank + 1, or string 88 when the cash misses the table.
            if ((place = getRank(this.session.cash)) < 0) {
              placeText = text(88);
            } else {
              placeText = String.valueOf(place + 1);
            }
            TextRenderer.drawStringAnchored(paramGameGraphics, placeText, getScreenWidth() - 8, this.rect.y, 0, 24);
            this.rect.y += spacing + lineHeight;
          }
        }
      }
    }

    paramGameGraphics.translate(-shakeX, -shakeY);

    if (this.resultStep == 6)
    {
      String str = GameUtil.getString(1);
      TextRenderer.drawString(paramGameGraphics, str, getScreenWidth() - this.mainFont.stringWidth(str) >> 1, this.rect.y, 0);
    }
  }

  private void drawSoftKeys(GameGraphics paramGameGraphics)
  {
    this.sprites.setFrame(9);
    int barHeight = this.sprites.getFrameHeight();
    // Label width is frame 9's width minus its height; labels are centred in that width from each
    // screen edge.
    int labelWidth = this.sprites.getFrameWidth() - barHeight;
    if (this.leftSoftLabel >= 0)
    {
      this.sprites.draw(paramGameGraphics, 0, getScreenHeight() - barHeight);
      String str = text(this.leftSoftLabel);
      TextRenderer.drawString(paramGameGraphics, str, labelWidth - this.labelFont.stringWidth(str) >> 1, getScreenHeight() - (barHeight >> 1) - (this.labelFont.height >> 1), 16777215);
    }
    if (this.rightSoftLabel >= 0)
    {
      this.sprites.setFrame(10);
      this.sprites.draw(paramGameGraphics, getScreenWidth() - labelWidth - barHeight, getScreenHeight() - barHeight);
      String str = text(this.rightSoftLabel);
      // The right label is centred in the same width measured from the right edge: x = width -
      // (labelWidth + textWidth) / 2.
      TextRenderer.drawString(paramGameGraphics, str, getScreenWidth() - (labelWidth + this.labelFont.stringWidth(str) >> 1), getScreenHeight() - (barHeight >> 1) - (this.labelFont.height >> 1), 16777215);
    }
  }

  private void setSoftLabels(int left, int right)
  {
    this.leftSoftLabel = left;
    this.rightSoftLabel = right;
  }

  private void drawCarSelect(GameGraphics paramGameGraphics)
  {
    drawBackground(paramGameGraphics);

    int titleY = this.headerHeight + 4;
    // Menu ids 10 to 13 are the four cars, so this gives 0 to 3.
    int selected = this.menu.getSelectedId() - 10;
    String title = text(24);
    TextRenderer.drawString(paramGameGraphics, title, getScreenWidth() - this.mainFont.stringWidth(title) >> 1, titleY, 0);

    int iconY = titleY + (this.mainFont.height + 4);
    this.icons.setFrame(0);
    this.sprites.setFrame(0);
    // Four icons and two arrows, with 4 pixel margins and gaps, leave the rest split into three
    // gaps between icons.
    int gap = (getScreenWidth() - this.icons.getFrameWidth() * 4 - (this.sprites.getFrameWidth() << 1) - 16) / 3;
    int arrowOffset = this.icons.getFrameHeight() - this.sprites.getFrameHeight() >> 1;
    this.sprites.draw(paramGameGraphics, 4, iconY + arrowOffset);
    this.sprites.setFrame(1);
    this.sprites.draw(paramGameGraphics, getScreenWidth() - 4 - this.sprites.getFrameWidth(), iconY + arrowOffset);

    int iconX = this.sprites.getFrameWidth() + 8;
    for (int car = 0; car < 4; car++)
    {
      this.icons.setFrame(car);
      // The selected car uses its highlighted frame 4 + car; frame 8 + car is the large picture
      // drawn below.
      if (car == selected) {
        this.icons.setFrame(4 + car);
      }
      this.icons.draw(paramGameGraphics, iconX, iconY);
      iconX += this.icons.getFrameWidth() + gap;
    }

    int nameY = iconY + (this.icons.getFrameHeight() + 4);
    String carName = text(25 + selected);
    TextRenderer.drawString(paramGameGraphics, carName, getScreenWidth() - this.mainFont.stringWidth(carName) >> 1, nameY, 0);

    int pictureY = nameY + (this.mainFont.height + 4);
    this.icons.setFrame(selected + 8);
    this.icons.draw(paramGameGraphics, getScreenWidth() - this.icons.getFrameWidth() >> 1, pictureY + (getScreenHeight() - pictureY - 12 >> 1) - (this.icons.getFrameHeight() >> 1));

    drawSoftKeys(paramGameGraphics);
  }

  /** Maps a soft key label to the action it stands for. */
  private static int keyToAction(int label)
  {
    // Lets the soft keys act like the fire (14), back (13) and special (15) keys according to
    // their label; unknown labels give 0, which no handler uses.
    switch (label) {
    case 127:
    case 132:
    case 134:
    case 135:
      return 14;
    case 128:
    case 129:
    case 130:
    case 131:
      return 13;
    case 136:
    case 137:
      return 15;
    default:
      return 0;
    }
  }

  public final boolean handleKey(int keyCode, int action)
    throws IOException
  {
    // Keys within 250 ms of a state change are swallowed, though still reported as handled.
    if (this.currentTime < this.stateStartTime + 250)
    {
      return true;
    }

    if (action == 17)
      action = keyToAction(this.leftSoftLabel);
    if (action == 18) {
      action = keyToAction(this.rightSoftLabel);
    }

    switch (state)
    {
    case 0:
    case 1:
    case 2:
    case 4:
      // On the start-up screens back exits; fire on the last splash, after loading, opens the main
      // menu.
      if (action == 13) {
        saveSettings();
        this.platform.exit();
        break;
      }
      if ((this.dialog != null) && (this.dialog.visible))
      {
        switch (action) {
        case 1:
        case 14:
          this.dialog.handleAction(0);
          break;
        case 2:
          this.dialog.handleAction(2);
          break;
        case 3:
          this.dialog.handleAction(1);
          break;
        case 13:
          this.dialog.handleAction(5);
          break;
        default:
          break;
        }
        break;
      }
      if (((action != 14) && (action != 1)) || (state != 2) || (this.splashIndex != 3) || (this.timer > 0) || (this.loadIndex < 10))
      {
        break;
      }
      setState(4);
      break;
    case 3:
    case 8:
    case 10:
    case 11:
      // Results accept no keys until the last step is shown.
      if ((state == 3) && (this.menuId == 7) && (this.resultStep != 6)) break;
      if ((state == 3) && (this.menuId == 10)) {
        // Name entry consumes keys itself; fire or back confirms only when the name has three
        // letters.
        if ((!this.nameEntry.handleKey(keyCode, action)) &&
          ((action == 14) || (action == 1) || (action == 13)) &&
          (this.nameEntry.text.length() == 3))
        {
          this.menu.handleAction(0);
        }
        break;
      }
      if ((this.menuId == 11) && (action == 15)) {
        try {
          // Exits when the platform wants the app closed before opening demoUrl; a refused request
          // is ignored.
          if (Platform.midlet.platformRequest(this.demoUrl))
          {
            GameUtil.shutdown();
            this.platform.exit();
          }
          break;
        } catch (SecurityException ex) {
          break;
        }
      }
      if ((this.dialog != null) && (this.dialog.visible) &&
        ((state == 3) || ((state == 8) && (this.dialogId == 20000))))
      {
        switch (action) {
        case 1:
        case 14:
          this.dialog.handleAction(0);
          break;
        case 2:
          this.dialog.handleAction(2);
          break;
        case 3:
          this.dialog.handleAction(1);
          break;
        case 13:
          this.dialog.handleAction(5);
          break;
        default:
          break;
        }
        break;
      }
      switch (action) {
      case 1:
      case 14:
        this.menu.handleAction(0);
        break;
      case 2:
        if ((this.menuId != 8) && (this.menuId != 5) && (this.menuId != 9)) {
          // Layout 2 menus ignore up and down; there left and right move the selection instead.
          if (this.menu.layout != 2)
            this.menu.handleAction(2);
          break;
        }
        // On the text screens (menus 5, 8 and 9), up and down scroll the text box.
        this.textBox.scrollUp();
        break;
      case 3:
        if ((this.menuId != 8) && (this.menuId != 5) && (this.menuId != 9)) {
          if (this.menu.layout != 2)
            this.menu.handleAction(1);
          break;
        }
        this.textBox.scrollDown();
        break;
      case 4:
        if (this.menu.layout == 2) {
          this.menu.handleAction(2);
          break;
        }
        this.menu.handleAction(4);
        break;
      case 5:
        if (this.menu.layout == 2) {
          this.menu.handleAction(1);
          break;
        }
        this.menu.handleAction(3);
        break;
      case 13:
        this.menu.handleAction(5);
        break;
      default:
        break;
      }
      break;
    case 6:
    case 7:
    {
      handleDriveKeyPress(action);
      break;
    }
    case 9:
      switch (action) {
      case 1:
      case 14:
        this.dialog.handleAction(0);
        break;
      case 2:
        // Event dialogs map up and down to dialog actions 4 and 3, unlike the 2 and 1 used on menu
        // screens.
        this.dialog.handleAction(4);
        break;
      case 3:
        this.dialog.handleAction(3);
        break;
      case 13:
        this.dialog.handleAction(5);
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }

    // Recorded after handling, so handleDriveKeyPress compares the current press with the previous
    // one.
    this.lastKey = action;
    this.lastKeyTime = this.currentTime;

    return true;
  }

  public final boolean handleKeyRelease(int keyCode, int action)
    throws IOException
  {
    if (this.currentTime < this.stateStartTime + 250) {
      return true;
    }
    if (action == 17)
      action = keyToAction(this.leftSoftLabel);
    if (action == 18)
      action = keyToAction(this.rightSoftLabel);
    switch (state)
    {
    case 6:
    case 7:
    {
      handleDriveKeyRelease(action);
      break;
    }
    default:
      break;
    }
    return true;
  }

  public static int getPlatformWidth()
  {
    return Platform.getWidth();
  }

  public static int getPlatformHeight()
  {
    return Platform.getHeight();
  }

  private static void applyClip(ScreenRect clip)
  {
    Platform.setClip(clip);
  }

  public final void onPause()
    throws IOException
  {
    Platform.pauseAudio();

    saveSettings();

    // A drive in progress, including an open event dialog, is switched to the pause menu.
    if ((state == 7) || (state == 6) || (state == 9))
      setState(8);
  }

  public static void pauseSound()
  {
    Platform.pauseAudio();
  }

  private static String text(int id)
  {
    return GameUtil.getString(id);
  }

  private static void toFixedPoint(Vector3i from, Vector3i to)
  {
    int x = from.x;
    int y = from.y;
    int z = from.z;
    // World units to scene units: multiply by 8 and shift x and z by 262144; e.g. x 32768 maps to
    // 0.
    to.x = ((x << 3) - 262144);
    to.y = (y << 3);
    to.z = ((z << 3) - 262144);
  }

  private static void toWorldPoint(Vector3i from, Vector3i to)
  {
    int x = from.x;
    int y = from.y;
    int z = from.z;
    // Inverse of toFixedPoint; the arithmetic shift rounds down, so 0 maps back to 32768.
    to.x = (x + 262144 >> 3);
    to.y = (y >> 3);
    to.z = (z + 262144 >> 3);
  }

  public static int atan2Angle(int dx, int dz) {
    // Converts GameUtil.fixedAtan2 to game angle units; dx 0 is set directly to a quarter turn
    // (5898240) or three quarters (17694720) by the sign of dz, and the result is brought into 0
    // up to a full turn.
    int angle = GameUtil.fixedMul(GameUtil.fixedAtan2(dz, dx), 3754936);
    if (dx == 0) {
      if (dz >= 0)
        angle = 5898240;
      else {
        angle = 17694720;
      }
    }
    while (angle >= 23592960)
      angle -= 23592960;
    while (angle < 0)
      angle += 23592960;
    return angle;
  }

  private void updateScene()
    throws IOException
  {
    this.scene.getCamera();
    Transformable carNode = this.scene.carNode;
    Node shadowNode = this.scene.shadowNode;
    Node effectNode = this.scene.effectNode;

    // Objects and scene advance first; the session is held during the intro (state 6) so its clock
    // does not run.
    this.objects.tick(this.frameTime);
    this.scene.update(this.frameTime);
    if (state != 6)
      this.session.update(this.frameTime);

    // Yaw turns about the vertical axis, then pitch about x, then roll about z.
    carNode.setOrientation(GameUtil.toFloat(this.objects.car.yaw), 0.0F, 1.0F, 0.0F);
    carNode.postRotate(GameUtil.toFloat(this.objects.car.pitch), 1.0F, 0.0F, 0.0F);
    carNode.postRotate(GameUtil.toFloat(this.objects.car.roll), 0.0F, 0.0F, 1.0F);

    Vector3i position = new Vector3i();
    toFixedPoint(this.objects.car.position, position);
    carNode.setTranslation(GameUtil.toFloat(position.x), GameUtil.toFloat(position.y), GameUtil.toFloat(position.z));

    if (this.objects.car.isEffectVisible())
    {
      effectNode.setRenderingEnable(true);
      effectNode.setOrientation(GameUtil.toFloat(this.objects.car.yaw), 0.0F, 1.0F, 0.0F);
      effectNode.postRotate(GameUtil.toFloat(this.objects.car.pitch), 1.0F, 0.0F, 0.0F);
      effectNode.postRotate(GameUtil.toFloat(this.objects.car.roll), 0.0F, 0.0F, 1.0F);
      effectNode.setTranslation(GameUtil.toFloat(position.x), GameUtil.toFloat(position.y), GameUtil.toFloat(position.z));
    }
    else
    {
      effectNode.setRenderingEnable(false);
    }

    shadowNode.setRenderingEnable(true);
    shadowNode.setOrientation(GameUtil.toFloat(this.objects.car.yaw), 0.0F, 1.0F, 0.0F);
    shadowNode.postRotate(GameUtil.toFloat(this.objects.car.shadowPitch), 1.0F, 0.0F, 0.0F);
    shadowNode.postRotate(GameUtil.toFloat(this.objects.car.shadowRoll), 0.0F, 0.0F, 1.0F);

    // Shadow sits on the ground height under the car, scaled by 8 like toFixedPoint, 4096 above it
    // and offset 8192 in x.
    int groundY = (this.objects.world.getHeight(this.objects.car.getX(), this.objects.car.getZ()) << 3) + 4096;
    shadowNode.setTranslation(GameUtil.toFloat(position.x + 8192), GameUtil.toFloat(groundY), GameUtil.toFloat(position.z));

    // The passenger model rides with the car while carried and during phase 4.
    if ((this.session.hasPassenger()) || (this.session.phase == 4))
    {
      this.scene.passengerNode.setTranslation(GameUtil.toFloat(position.x), GameUtil.toFloat(position.y), GameUtil.toFloat(position.z));
      this.scene.passengerNode.setOrientation(GameUtil.toFloat(this.objects.car.yaw), 0.0F, 1.0F, 0.0F);
    }

    updateCamera();

    // In phase 3 the camera follows the walking passenger until it arrives or trackTimer runs out,
    // then the phase advances; phase 7 advances once the camera is aligned.
    if ((state == 7) && (this.cameraMode == 1) && (this.session.phase == 3))
    {
      int index = this.session.passengerIndex;
      if ((!this.objects.getPassenger(index).hasArrived()) && (this.trackTimer >= 0))
      {
        trackPassenger(this.session.passengerIndex);
      }
      else
      {
        this.session.advancePhase();
      }
    }
    else if ((state == 7) && (this.cameraMode == 1) && (this.session.phase == 7) && (isCameraAligned()))
    {
      this.session.advancePhase();
    }

    applyClip(null);
  }

  private boolean handleDriveKeyPress(int key)
    throws IOException
  {
    // While the session is not controllable only the pause key gets through.
    if ((!this.session.isControllable()) && (key != 13)) {
      return true;
    }
    // a second press of the same key within 500 ms gives the stronger input
    switch (key)
    {
    case 1:
    case 14:
      // A second fire press within 500 ms selects gear 6 instead of 4, e.g. presses at 1000 and
      // 1300 ms.
      if (((this.lastKey != 14) && (this.lastKey != 1)) || (this.currentTime - this.lastKeyTime >= 500))
      {
        this.objects.car.setGear(4);
        break;
      }
      this.objects.car.setGear(6);
      break;
    case 2:
      // Each direction has a doubled form within 500 ms: up gives gear 3 over 1, down gives gear 6
      // over -1, and left and right give steering 2 or -2 over 1 or -1.
      if ((this.lastKey == 2) && (this.currentTime - this.lastKeyTime < 500))
      {
        this.objects.car.setGear(3);
        break;
      }
      this.objects.car.setGear(1);
      break;
    case 3:
      if ((this.lastKey == 3) && (this.currentTime - this.lastKeyTime < 500))
      {
        this.objects.car.setGear(6);
        break;
      }
      this.objects.car.setGear(-1);
      break;
    case 4:
      if ((this.lastKey == 4) && (this.currentTime - this.lastKeyTime < 500))
      {
        this.objects.car.setSteering(2);
        break;
      }
      this.objects.car.setSteering(1);
      break;
    case 5:
      if ((this.lastKey == 5) && (this.currentTime - this.lastKeyTime < 500))
      {
        this.objects.car.setSteering(-2);
        break;
      }
      this.objects.car.setSteering(-1);
      break;
    case 13:
      // Pause waits for the release, so releasing a key held across a state change cannot pause.
      this.pausePressed = true;
      break;
    default:
      break;
    }

    return true;
  }

  private boolean handleDriveKeyRelease(int key)
    throws IOException
  {
    if ((!this.session.isControllable()) && (key != 13)) {
      return true;
    }
    switch (key)
    {
    case 1:
    case 14:
      // Releasing any drive key returns gear or steering to neutral.
      this.objects.car.setGear(0);
      break;
    case 2:
      this.objects.car.setGear(0);
      break;
    case 3:
      this.objects.car.setGear(0);
      break;
    case 4:
      this.objects.car.setSteering(0);
      break;
    case 5:
      this.objects.car.setSteering(0);
      break;
    case 13:
      if (this.pausePressed)
      {
        this.pausePressed = false;
        System.out.println("trying to pause game!");
        setState(8);
      }
      break;
    case 15:
      // Left soft key: shows the last event dialog again, then in mode 0 with the full game
      // unlocked uses a 30 s bonus, or offers payment mode 1 when none are left.
      if (this.lastEvent != -1)
        triggerEvent(this.lastEvent);
      System.out.println("left softkey!");
      if ((this.session.mode == 0) && (ReturnCode.getValue(0) >= 3))
      {
        if (bonusTimeCount > 0)
        {
          this.scene.showMessage("+30\u79d2", 1500, 0);
          bonusTimeCount--;
          ReturnCode.setValue(1, (byte)(1 + bonusTimeCount));
          // The bonus adds 30000 ms both to timeLeft and through session.addTime, and updates the
          // count mirrored in ReturnCode.
          this.session.timeLeft = this.session.timeLeft + 30000;
          this.session.addTime(30000);
          break;
        }
        if (bonusTimeCount == 0) {
          tryPayment(-1, 1);
        }
      }
      break;
    default:
      break;
    }

    return true;
  }

  public final void deactivate()
  {
    this.active = false;
  }

  public final void activate()
  {
    this.active = true;
  }

  public final void selectAlternateView()
    throws IOException
  {
    this.scene.setViewMode(5);
  }

  public final void selectSideView()
    throws IOException
  {
    this.scene.setViewMode(4);
    // Turns the camera to a quarter turn from the car's heading at the intro rates.
    setTargetAngles(this.objects.car.yaw + 5898240, this.cameraPitch);
    setCameraSpeed(4000, 125);
    this.cameraMode = 1;
  }

  /** Sends the passenger to the nearer side of the car and turns the camera towards it. */
  public final void focusPassenger(int index)
  {
    Passenger passenger = this.objects.getPassenger(index);
    int angle = atan2Angle(this.objects.car.getX() - passenger.x, this.objects.car.getZ() - passenger.z);
    // The two candidate spots lie 8126 units either side of the car along a direction taken from
    // its yaw; squared distances pick the spot nearer the passenger, and the flag records which
    // side was used.
    int offsetX = GameUtil.fixedMul(GameUtil.fixedCos(GameUtil.fixedMul(this.objects.car.yaw, 1144) + 102944), 8126);
    int offsetZ = GameUtil.fixedMul(GameUtil.fixedSin(GameUtil.fixedMul(this.objects.car.yaw, 1144) + 102944), 8126);
    int rightX = this.objects.car.getX() + offsetX;
    int rightZ = this.objects.car.getZ() + offsetZ;
    int leftX = this.objects.car.getX() - offsetX;
    int leftZ = this.objects.car.getZ() - offsetZ;
    if (GameUtil.fixedMul(passenger.x - rightX, passenger.x - rightX) + GameUtil.fixedMul(passenger.z - rightZ, passenger.z - rightZ)
        < GameUtil.fixedMul(passenger.x - leftX, passenger.x - leftX) + GameUtil.fixedMul(passenger.z - leftZ, passenger.z - leftZ))
    {
      passenger.moveTo(rightX, rightZ, 700);
      passenger.flags[1] = 0;
    }
    else
    {
      passenger.moveTo(leftX, leftZ, 700);
      passenger.flags[1] = 1;
    }
    // The camera then turns towards the passenger and follows it for 4000 ms through
    // trackPassenger.
    this.objects.activatePassenger(index);
    this.scene.clearMarkers();
    this.objects.selectPassenger(index);
    setTargetAngles(angle, this.cameraPitch);
    setCameraSpeed(4000, 125);
    this.cameraMode = 1;
    this.scene.showPassenger(index);
    this.trackTimer = 4000;
  }

  private void trackPassenger(int index)
  {
    Passenger passenger = this.objects.getPassenger(index);
    // Faster than focusPassenger's rates (8000 and 250), so the camera keeps up with the walking
    // passenger.
    setTargetAngles(atan2Angle(this.objects.car.getX() - passenger.x, this.objects.car.getZ() - passenger.z), this.cameraPitch);
    setCameraSpeed(8000, 250);
    this.cameraMode = 1;
    if (this.objects.world.tracking) {
      this.objects.world.setTarget(this.objects.world.target, 1);
    }
    this.trackTimer -= this.frameTime;
  }

  public final void lookBehind()
  {
    // Target pitch mirrors the car's pitch with the usual tilt; delta wraps to within half a turn.
    int pitch = -this.objects.car.pitch;
    int target = pitch + 23265280;
    int delta = target - this.cameraPitch;
    while (delta > 11796480)
      delta -= 23592960;
    while (delta < -11796480)
      delta += 23592960;
    int speed;
    // Pitch speed is scaled so pitch finishes when the half-turn yaw does: a half-turn delta gives
    // 4000, a quarter turn 2000; never below 1.
    if ((speed = (int)Math.abs(delta * 4000L / 11796480L)) == 0) {
      speed = 1;
    }
    // Half a turn minus one unit fixes the direction of the yaw swing.
    setTargetAngles(this.cameraYaw + 11796480 - 1, target);
    setCameraSpeed(4000, speed);
    this.cameraMode = 1;
  }

  private void resetCamera()
  {
    // Snaps the camera behind the car with no easing, in follow mode.
    this.cameraYaw = this.objects.car.yaw;
    this.cameraPitch = this.objects.car.pitch + 23265280;
    this.cameraMode = 0;
    this.targetPitch = this.cameraPitch;
    this.targetYaw = this.cameraYaw;
  }

  /** Moves an angle towards a target, either eased or at a fixed rate per millisecond. */
  public final int approachAngle(int current, int target, int rate, boolean linear)
  {
    // Delta is wrapped into plus or minus half a turn so the shorter way round is taken.
    int result = target;
    if (target != current)
    {
      int delta = result - current;
      while (delta > 11796480)
        delta -= 23592960;
      while (delta < -11796480)
        delta += 23592960;
      int step;
      if (!linear) {
        // Eased step is delta * (1 - rate / (frameTime + rate)) with 65536 as 1.0; e.g. rate 70 *
        // 65536 and a 30 ms frame move 30% of the way, so longer frames move further.
        step = GameUtil.fixedMul(delta, 65536 - GameUtil.fixedDiv(rate, (this.frameTime << 16) + rate));
      } else {
        // Linear step is rate * frameTime, capped at the remaining distance so the angle lands
        // exactly on the target, as isCameraAligned needs.
        if ((step = rate * this.frameTime) > Math.abs(delta))
          step = Math.abs(delta);
        if (delta < 0)
          step = -step;
      }
      result = current + step;
      while (result >= 23592960)
        result -= 23592960;
      while (result < 0)
        result += 23592960;
      return result;
    }
    return result;
  }

  private void updateCamera() {
    Camera camera = this.scene.getCamera();

    Vector3i position = new Vector3i();
    toFixedPoint(this.objects.car.position, position);

    if (this.cameraMode == 0)
    {
      this.targetYaw = this.objects.car.yaw;
      this.targetPitch = this.objects.car.pitch + 23265280;
    }
    else if (this.cameraMode == 2)
    {
      this.targetYaw = this.cameraYaw;
      this.targetPitch = this.cameraPitch;
    }

    int yaw;
    if (this.cameraMode == 0)
      yaw = approachAngle(this.cameraYaw, this.targetYaw, 4587520, false);
    else
      yaw = approachAngle(this.cameraYaw, this.targetYaw, this.yawSpeed, true);

    Vector3i direction = new Vector3i();
    direction.x = GameUtil.fixedSin(GameUtil.fixedMul(yaw, 1144));
    direction.z = GameUtil.fixedCos(GameUtil.fixedMul(yaw, 1144));
    this.cameraYaw = yaw;

    int pitch;
    if (this.cameraMode == 0)
      pitch = approachAngle(this.cameraPitch, this.targetPitch, 6553600, false);
    else
      pitch = approachAngle(this.cameraPitch, this.targetPitch, this.pitchSpeed, true);
    this.cameraPitch = pitch;

    // camera distance grows with the car's speed
    int speed = this.objects.car.speed;
    if (this.objects.car.boosting)
      speed += this.objects.car.boostSpeed;
    int distance;
    if (this.objects.car.speed >= 0)
      distance = speed * 256 / this.objects.car.maxSpeed * 256 + 196608 + 32768;
    else
      distance = speed * 256 / this.objects.car.maxReverseSpeed * 256 + 196608 + 32768;

    int height = 73728;
    int angle = GameUtil.fixedMul(this.cameraPitch - 23265280, 1144);
    // Rotates the (height, distance) offset by the pitch beyond the base tilt; at the base tilt it
    // is exactly height up and distance back.
    int offsetY = GameUtil.fixedMul(height, GameUtil.fixedCos(angle)) - GameUtil.fixedMul(distance, GameUtil.fixedSin(angle));
    int offsetBack = GameUtil.fixedMul(height, GameUtil.fixedSin(angle)) + GameUtil.fixedMul(distance, GameUtil.fixedCos(angle));
    position.x += GameUtil.fixedMul(direction.x, offsetBack);
    position.y += offsetY;
    position.z += GameUtil.fixedMul(direction.z, offsetBack);

    // keep the camera above the ground
    toWorldPoint(position, this.cameraGroundPos);
    int ground = this.objects.world.getHeight(this.cameraGroundPos.z, this.cameraGroundPos.x);
    // A camera below the ground by less than 8192 over solid ground is lifted to 2048 above it.
    if ((this.cameraGroundPos.y < ground) && (this.cameraGroundPos.y + 8192 > ground) && (this.objects.world.isSolid(this.cameraGroundPos.z, this.cameraGroundPos.x)))
    {
      this.cameraGroundPos.y = ground + 2048;
      toFixedPoint(this.cameraGroundPos, position);
    }

    int pitchAngle;
    int cos = GameUtil.fixedCos(pitchAngle = GameUtil.fixedMul(this.cameraPitch, 1144));
    // Viewing direction: the horizontal yaw direction, reversed and scaled by the pitch cosine,
    // with the pitch sine as y.
    this.cameraDirection.x = GameUtil.fixedMul(-direction.x, cos);
    this.cameraDirection.y = GameUtil.fixedSin(pitchAngle);
    this.cameraDirection.z = GameUtil.fixedMul(-direction.z, cos);

    camera.setOrientation(GameUtil.toFloat(this.cameraYaw), 0.0F, 1.0F, 0.0F);
    camera.postRotate(GameUtil.toFloat(this.cameraPitch), 1.0F, 0.0F, 0.0F);
    camera.setTranslation(GameUtil.toFloat(position.x), GameUtil.toFloat(position.y), GameUtil.toFloat(position.z));
    this.scene.setCamera(camera, this.cameraYaw >> 16);
  }

  private void setCameraAngles(int yaw, int pitch)
  {
    // Both angles are wrapped into 0 up to a full turn before use; cameraDirection is rebuilt the
    // same way updateCamera builds it.
    while (yaw >= 23592960)
      yaw -= 23592960;
    while (yaw < 0) {
      yaw += 23592960;
    }
    this.cameraYaw = yaw;

    while (pitch >= 23592960)
      pitch -= 23592960;
    while (pitch < 0)
      pitch += 23592960;
    this.cameraPitch = pitch;

    this.cameraDirection.x = GameUtil.fixedSin(GameUtil.fixedMul(this.cameraYaw, 1144));
    this.cameraDirection.y = 0;
    this.cameraDirection.z = GameUtil.fixedCos(GameUtil.fixedMul(this.cameraYaw, 1144));

    int pitchAngle;
    int cos = GameUtil.fixedCos(pitchAngle = GameUtil.fixedMul(this.cameraPitch, 1144));
    this.cameraDirection.x = GameUtil.fixedMul(-this.cameraDirection.x, cos);
    this.cameraDirection.y = GameUtil.fixedSin(pitchAngle);
    this.cameraDirection.z = GameUtil.fixedMul(-this.cameraDirection.z, cos);
  }

  private void setTargetAngles(int yaw, int pitch)
  {
    while (yaw >= 23592960)
      yaw -= 23592960;
    while (yaw < 0) {
      yaw += 23592960;
    }
    this.targetYaw = yaw;

    while (pitch >= 23592960)
      pitch -= 23592960;
    while (pitch < 0)
      pitch += 23592960;
    this.targetPitch = pitch;
  }

  private void setCameraSpeed(int yawSpeed, int pitchSpeed)
  {
    this.yawSpeed = yawSpeed;
    this.pitchSpeed = pitchSpeed;
  }

  private boolean isCameraAligned()
  {
    // Needs exact equality, which only linear moves in approachAngle guarantee to reach.
    if ((this.targetPitch == this.cameraPitch) && (this.targetYaw == this.cameraYaw)) {
      return true;
    }
    return false;
  }

  public final void drawBorder(GameGraphics paramGameGraphics, ScreenRect area)
  {
    // Changes area in place, so its position and size end up fitted to the frame.
    // this.rect serves as scratch.
    this.rect.width = area.width;

    // Top strip: caps from frames 12 and 14, with frame 13 tiled between under a clip.
    this.sprites.setFrame(12);
    this.sprites.draw(paramGameGraphics, area.x, area.y);
    this.rect.width -= this.sprites.getFrameWidth();
    this.rect.x = (area.x + this.sprites.getFrameWidth());

    this.sprites.setFrame(14);
    this.sprites.draw(paramGameGraphics, area.x + area.width - this.sprites.getFrameWidth(), area.y);

    this.rect.width -= this.sprites.getFrameWidth();
    this.rect.y = area.y;
    this.rect.height = this.sprites.getFrameHeight();

    paramGameGraphics.setClip(this.rect);

    this.sprites.setFrame(13);
    for (int x = this.rect.x; x < this.rect.x + this.rect.width; x += this.sprites.getFrameWidth()) {
      this.sprites.draw(paramGameGraphics, x, area.y);
    }

    paramGameGraphics.restoreClip();
    // The area shrinks below the strip and the corner height before filling, then grows by the
    // edge frames to tile the top and bottom edges (19, 21) and the sides (22, 20).
    area.y += this.sprites.getFrameHeight();
    area.height -= this.sprites.getFrameHeight();
    this.sprites.setFrame(15);

    int cornerWidth = this.sprites.getFrameWidth();
    int cornerHeight = this.sprites.getFrameHeight();
    area.y += cornerHeight;
    area.height -= cornerHeight;
    paramGameGraphics.fillRect(area, -3618616);
    this.sprites.draw(paramGameGraphics, area.x - cornerWidth, area.y - cornerHeight);
    this.sprites.setFrame(16);
    this.sprites.draw(paramGameGraphics, area.x + area.width, area.y - cornerHeight);
    this.sprites.setFrame(17);
    this.sprites.draw(paramGameGraphics, area.x + area.width, area.y + area.height);
    this.sprites.setFrame(18);
    this.sprites.draw(paramGameGraphics, area.x - cornerWidth, area.y + area.height);
    this.sprites.setFrame(19);
    int edgeWidth = this.sprites.getFrameWidth();
    int edgeHeight = this.sprites.getFrameHeight();

    area.height += (edgeHeight << 1);
    area.y -= edgeHeight;
    paramGameGraphics.setClip(area);
    int edgeX = area.x;
    int bottomY = area.y + area.height - edgeHeight;
    for (; edgeX < area.x + area.width; edgeX += edgeWidth)
    {
      this.sprites.setFrame(19);
      this.sprites.draw(paramGameGraphics, edgeX, area.y);
      this.sprites.setFrame(21);
      this.sprites.draw(paramGameGraphics, edgeX, bottomY);
    }

    paramGameGraphics.restoreClip();
    this.sprites.setFrame(22);

    int sideWidth = this.sprites.getFrameWidth();
    int sideHeight = this.sprites.getFrameHeight();

    area.height -= sideHeight;
    area.width += (sideWidth << 1);
    area.x -= sideWidth;
    paramGameGraphics.setClip(area);
    int rightX = area.x + area.width - sideWidth;
    for (int sideY = area.y + sideHeight; sideY < area.y + area.height; sideY += sideHeight)
    {
      this.sprites.setFrame(22);
      this.sprites.draw(paramGameGraphics, area.x, sideY);
      this.sprites.setFrame(20);
      this.sprites.draw(paramGameGraphics, rightX, sideY);
    }

    paramGameGraphics.restoreClip();
  }

  private void resetSettings()
  {
    // Defaults: time setting 3, unit setting 1, both sound switches 2, vibration on, and flags
    // cleared.
    this.settings[0] = 3;
    this.settings[1] = 1;
    this.settings[2] = 2;
    this.settings[3] = 2;
    this.settings[4] = 1;
    this.settings[5] = 0;
    this.settings[6] = 0;
    this.settings[7] = 0;
  }

  private void clearHighScores()
  {
    for (int i = 0; i < 320; i++) {
      this.highScores[i] = 0;
    }
  }

  public final void saveSettings()
  {
    DataOutputStream out = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);

      // Layout: magic 21074, version 6, eight ints, 320 score bytes and one byte of launch count
      // (0 outside demo mode), 361 bytes in all.
      out.writeInt(21074);
      out.writeInt(6);
      for (int i = 0; i < 8; i++) {
        out.writeInt(this.settings[i]);
      }
      for (int i = 0; i < 320; i++) {
        out.writeByte(this.highScores[i]);
      }

      if (this.demoMode)
        out.writeByte(this.demoLaunchCount);
      else {
        out.writeByte(0);
      }

      // Any failure is swallowed; the stream is closed in finally either way.
      GameUtil.saveRecord("settings.dat", 1, bytes.toByteArray());
      return;
    }
    catch (Exception ex)
    {
    }
    finally {
      GameUtil.close(out);
    }
  }

  private void loadSettings()
  {
    int loaded = 0;
    int magic = 0;
    int version = 0;
    DataInputStream in = null;
    try
    {
      byte[] data;
      if ((data = GameUtil.loadRecord("settings.dat", 1)) != null)
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        in = new DataInputStream(bytes);
        magic = in.readInt();
        version = in.readInt();

        for (int i = 0; i < 8; i++) {
          this.settings[i] = in.readInt();
        }
        for (int i = 0; i < 320; i++) {
          this.highScores[i] = in.readByte();
        }

        // Read as a signed byte, matching how saveSettings wrote it.
        this.demoLaunchCount = in.readByte();
        loaded = 1;
      }
    }
    catch (Exception ex)
    {
      loaded = 0;
    }
    finally {
      GameUtil.close(in);
    }

    // A missing record, any read failure, or a wrong magic or version restores the defaults.
    if ((loaded == 0) || (magic != 21074) || (version != 6))
    {
      resetSettings();
    }
    // Applies the loaded sound switches, since no menu has yet done so.
    Platform.setSoundEnabled(this.settings[2] != 0 || this.settings[3] != 0);
  }

  public final void saveGame(int passengerIndex)
  {
    // That passenger's position becomes the car position on load. Nothing is saved in demo mode.
    if (this.demoMode) {
      return;
    }
    DataOutputStream out = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);

      // Layout: format 8, magic 4387, seven session and car ints, the passenger index, then the
      // count and indices of removed passengers.
      out.writeInt(8);
      out.writeInt(4387);
      out.writeInt(this.session.mode);
      out.writeInt(this.session.totalTime);
      out.writeInt(this.session.timeLeft);
      out.writeInt(this.session.cash);
      out.writeInt(this.session.extraScore);
      out.writeInt(this.session.customers);
      out.writeInt(this.objects.car.model);
      out.writeInt(passengerIndex);

      // passengers in state -1 are stored by index
      int removed = 0;
      // Counted first so the count can precede the list it describes.
      for (int i = 0; i < this.objects.world.count; i++) {
        if (this.objects.getPassenger(i).state == -1) {
          removed++;
        }
      }
      out.writeInt(removed);

      for (int i = 0; i < this.objects.world.count; i++) {
        if (this.objects.getPassenger(i).state == -1)
          out.writeInt(i);
      }
      GameUtil.saveRecord("crazytaxi_savegame.dat", 1, bytes.toByteArray());
      return;
    }
    catch (Exception ex)
    {
    }
    finally {
      GameUtil.close(out);
    }
  }

  private void loadGame()
  {
    int loaded = 0;
    int magic = 0;
    int formatId = 0;
    DataInputStream in = null;
    try
    {
      byte[] data;
      if ((data = GameUtil.loadRecord("crazytaxi_savegame.dat", 1)) != null)
      {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);

        in = new DataInputStream(bytes);
        System.out.println("inside load block");
        formatId = in.readInt();
        magic = in.readInt();

        // Values are applied as they are read, so a failure part way leaves the earlier ones in
        // place.
        int mode = in.readInt();
        this.session.mode = mode;
        System.out.println("loaded game mode " + mode);

        int totalTime = in.readInt();
        this.session.setTotalTime(totalTime);
        System.out.println("total time " + totalTime);

        int timeLeft = in.readInt();
        this.session.timeLeft = timeLeft;
        System.out.println("total time left " + timeLeft);

        int cash = in.readInt();
        this.session.setCash(cash);
        System.out.println("total cash left " + cash);

        this.session.extraScore = in.readInt();
        this.session.customers = in.readInt();

        this.objects.car.setModel(in.readInt());
        int passengerIndex = in.readInt();
        Passenger passenger = this.objects.getPassenger(passengerIndex);
        // The car restarts at the saved passenger's position.
        this.objects.car.setPosition(passenger.x, passenger.z);

        int removedCount = in.readInt();
        for (int i = 0; i < removedCount; i++)
          this.objects.removePassenger(in.readInt());
        loaded = 1;
      }
    } catch (Exception ex) {
      loaded = 0;
      System.out.println("LOAD GAME EXCEPTION");
    } finally {
      GameUtil.close(in);
    }

    // The format and magic check only decides whether success is logged.
    if ((loaded != 0) && (magic == 4387) && (formatId == 8))
    {
      System.out.println("Load finished ok");
      return;
    }
  }
}
