/*
 * Sets up and drives the browser's main screen. The constructor reads platform properties, display
 * capabilities and which vendor classes exist, and from these sets the static device flags on
 * BrowserWindow. It then starts itself on a thread whose run method benchmarks the device, builds
 * the command table, loads the stored lists and opens the start page. Windows sit in the static
 * windows vector used as a stack: the last element is on top, and painting goes upward from the
 * lowest visible window. Key codes pass through normalizeKey and mapKeyDirection before handleKey
 * fires a soft key command or hands the key to the top window. Pointer input is hit-tested against
 * the windows first and then the soft key bar, and PeriodicTask timers drive key repeat, the
 * clock, progress repaints and hints.
 */
package unnamed;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Main canvas of the browser: detects the device, owns the window stack,
 * routes key, pointer and command input and paints the soft key and title bars.
 */
public final class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Canonical code of the key being auto-repeated, set in __keyPressed; paint feeds it back
     * through handleKey with a growing repeat count.
     */
    public int heldKey;
    public static int launchMode;
    public static int launchCount;
    public static PeriodicTask pendingTask;
    /**
     * Time the startup screen last saw downloadStep change; within one step the bar creeps forward
     * for up to 30 seconds after this time.
     */
    public static long lastTickTime;
    /**
     * Earliest time onRepeatTimer may fire the next repeat; set to press time plus
     * BrowserWindow.repeatDelay, then moved forward 40 ms per repeat, and also used for the 20
     * second idle cut-off.
     */
    public long repaintAt;
    /**
     * Set when scheduleRepaint starts its task; drawSoftkeys counts 512 ms steps from here to
     * animate the loading dots.
     */
    public static long startTime;
    /**
     * Startup stage counter bumped by run; the startup bar fills 256 * (1 + paintCount) out of
     * 1280, so each stage adds a fifth.
     */
    public int paintCount = 0;
    /**
     * Typed addresses, oldest first; addRecent moves a repeated entry to the end, and the history
     * list shows them newest first.
     */
    public static Vector recentEntries;
    /**
     * Fixed-size command table addressed by constant indices; leftCmd, rightCmd and middleCmd hold
     * indices into it, and slot 23 is the blank placeholder shown on an unused soft key.
     */
    public static Command[] commands;
    /**
     * What the current pointer press hit: a BrowserWindow, a soft key Command, or null; while it
     * is non-null the key handlers ignore keys.
     */
    private Object pressedTarget;
    /**
     * False until run has finished startup; paint shows the startup screen and handleKey ignores
     * keys until this is true and starting is false.
     */
    private boolean ready;
    private Image benchmarkImage;
    /**
     * Raw code of the last pressed key; a release is only handled when its raw code equals this,
     * and __keyReleased then sets it to Integer.MAX_VALUE so a second release is ignored.
     */
    private int lastKey;
    public static String clientName;
    public static PeriodicTask hintTask;
    public static String versionString;
    public static int levelCount;
    public static boolean optionFlag;
    public static String extraInfo;
    public static String revision;
    public static boolean starting;
    /**
     * Clock string painted in the middle of the soft key bar when no middle command is set;
     * refreshed by refreshTitle.
     */
    private String clockText;
    public static String statusText;
    public static int statusCode;
    /**
     * Key hold state: -1 means no key held, 0 right after a press, and each repeat delivered in
     * paint increments it before passing it to handleKey.
     */
    public int state;
    /**
     * Timer started when '#' or '*' is pressed as a speed dial prefix; while it is set
     * mapKeyDirection leaves digits unrotated, and closeCurrent cancels it.
     */
    public PeriodicTask softTask;
    /**
     * Incremented on each pointer press; a long press timer remembers the value it saw so that
     * only the still-current press can trigger onLongPress.
     */
    private int pressCount;
    /**
     * Speed dial prefix ('#' or '*') waiting for its second key, or 0 when none; drawSoftkeys
     * shows it in the bar.
     */
    public int pendingKey;
    private PeriodicTask longPressTask;
    public static boolean offlineMode;
    public static boolean roamingMode;
    /**
     * Cleared when the page at pageUrl(66) is loaded; while false, drawSoftkeys schedules the hint
     * task instead of showing the speed dial keys on a flag-2 window.
     */
    public static boolean hintSeen;
    public static boolean indicatorForced;
    /**
     * Commands last added to this displayable when native commands are used; drawSoftkeys rebuilds
     * the command set only when one of leftCmd, rightCmd or middleCmd differs from these.
     */
    public static int prevMiddle;
    /**
     * When true the next commandAction call is swallowed and the flag is cleared; set after some
     * back key presses and, on certain devices, when a text editor opens.
     */
    public boolean suppressCommand = false;
    private TimerTask repaintTask;
    public static boolean indicatorOn;
    public static int leftCmd;
    public static int rightCmd;
    /**
     * Height in pixels of the soft key bar at the bottom of the logical screen, computed in
     * buildIcons.
     */
    public static int softkeyHeight;
    public static int barHeight;
    public static int middleCmd;
    public static int prevLeft;
    public static int prevRight;
    public static boolean showOk;
    /**
     * Keys isAllowedKey accepts when the top window does not carry flag 16.
     */
    private static int[] passthroughKeys;
    /**
     * One colour per row of the title bar, sampled from column 0 of the scaled skin slice in
     * buildIcons and reused for the soft key bar gradient.
     */
    public int[] barColors;
    /**
     * 40 ms timer that calls onRepeatTimer while a key is held; it cancels itself after 20 seconds
     * of no repeats and is recreated by the next press.
     */
    public PeriodicTask keyRepeatTask;
    /**
     * Global page history; each element is an Object[] entry whose slot 8 holds the cached Page,
     * which the memory routines trim or clear.
     */
    public static Vector historyPages;
    /**
     * Set by the repeat timer or by native key repeats; paint consumes it by delivering one repeat
     * of heldKey.
     */
    private boolean repaintPending;
    /**
     * Key sequence that checkSecretSequence compares against the last keys pressed; keyHistory has
     * the same length.
     */
    private static int[] secretSequence;
    /**
     * Time of the last left soft key release, or -1; a left soft key press within 100 ms of it is
     * taken as a bounce when softKeyDebounce is on.
     */
    private static long lastSoftRelease;
    private int[] keyHistory;
    private static boolean softKeyBounce;
    /**
     * The real screen Graphics while paint draws into the off-screen buffer, so the buffer can be
     * copied to the screen at the end of each slice.
     */
    private static Graphics graphicBuf;
    /**
     * Window stack; index 0 is the root window made in run and the last element is the top window
     * that receives keys.
     */
    static Vector windows;
    /**
     * Whether the soft key bar was shown on the last paint; when needsSoftkeys changes, paint
     * flips this and relayouts every window because the usable height changed.
     */
    private boolean lastInteractive;
    public static int iconSize;
    public boolean pointerMode;
    /**
     * Logical screen width; in landscape it is the physical height, with contentHeight the logical
     * height and surfaceW and surfaceH the physical canvas size.
     */
    public static int screenW;
    public static int lastSpinner;
    public static int contentHeight;
    public static int surfaceW;
    public static int surfaceH;
    public static byte[] resourceData;
    public Renderer renderer;
    public Image startupImg;
    private int tickCount;
    /**
     * 42 skin colours read from row 21 of the skin image; indices used here include 0 and 37 for
     * title text, 1 and 2 for soft key labels, 26 for outlines and 21 to 30, 38 and 39 for the
     * progress bar.
     */
    public static int[] palette;
    public Image barImage;
    public Image keyImage;
    public Image signalIcon;
    public Image indicatorIcon;
    public Image softIcon;
    public static Image edgeRotatedImage;
    public Image topShadow;
    public Image softIconDim;
    public int softIconOffset;
    public Image shadowImage;
    public static Image cornerTopLeft;
    public static Image cornerBottomLeft;
    public static Image screenBgImage;
    public static Image edgeImage;
    public static Image cornerTopRight;
    public boolean longPressActive;
    /**
     * animRequested marks that a frame is already queued so requestFrame does not queue another;
     * animating asks paint to schedule one more frame; animPhase is the frame time interpolate
     * measures against.
     */
    private static boolean animRequested;
    private static boolean animating;
    private static int animPhase;
    private static Graphics screenBgGraphic;
    private static Sprite screenBgSprite;
    /**
     * Address entry box, reused between uses unless BrowserWindow.recreateTextBox is set, in which
     * case showInputBox makes a new one each time.
     */
    public TextBox inputBox;
    public TimerTask clockTask;
    public Timer timer;

    static {
        // Same defaults as staticClinitSuperClone sets; keep the two in step when a default
        // changes.
        MultiME.classLoaded("");
        extraInfo = "";
        statusText = "";
        revision = "0";
        launchMode = 1;
        levelCount = 3;
        commands = new Command[39];
        passthroughKeys = new int[]{};
        secretSequence = new int[]{};
        lastSoftRelease = -1;
        windows = new Vector<>();
        starting = true;
        lastSpinner = -1;
        recentEntries = new Vector<>();
    }

    /**
     * Cancels any pending long press task and clears the long press state; when nothing is pending
     * it only resets the fields.
     */
    private void cancelLongPress() {
        if (longPressTask != null) {
            longPressTask.cancel();
        }
        longPressActive = false;
        longPressTask = null;
    }

    /**
     * Probes the device in a fixed order: property strings and display capabilities, then a base
     * deviceType, then per-type tweaks, then capability tests such as the sprite check. Stored
     * settings are loaded only after every probe flag is set, then the menu fonts and full-screen
     * mode are chosen. The canvas is made current and run continues the startup on its own thread.
     */
    public BrowserCanvas() {
        state = -1;
        // keyHistory is as long as the secret sequence so checkSecretSequence can compare the two
        // position by position.
        keyHistory = new int[secretSequence.length];
        pendingKey = 0;
        tickCount = 0;
        inputBox = null;
        clockText = "";
        // One Timer serves every PeriodicTask and the long press tasks, so their callbacks run one
        // after another on the same timer thread.
        timer = new Timer();

        // the canvas registers itself with the MIDlet
        Browser.instance = this;

        BrowserWindow.openStore("eurls");
        BrowserWindow.openStore("");
        BrowserWindow.openStore("");
        BrowserWindow.initDefaults();
        BrowserWindow.userAgent = Browser.midlet.getAppProperty("Operette-UA");

        // A missing property becomes an empty string and both strings are lower-cased, so the
        // tests below need no null checks and match case-insensitively.
        String platformProp = BrowserWindow.getProperty("microedition.platform");
        String pf = platformProp == null ? "" : platformProp.toLowerCase();
        String modelProp = BrowserWindow.getProperty("device.model");
        String dm = modelProp == null ? "" : modelProp.toLowerCase();

        // Browser.instance is this canvas, set just above, so the capability calls below query it.
        // With 256 alpha levels both hasAlpha and hasSmoothAlpha are true; with 4 only hasAlpha;
        // with 2 neither.
        int alpha = Browser.display.numAlphaLevels();
        BrowserWindow.hasAlpha = alpha > 2;
        BrowserWindow.hasSmoothAlpha = alpha > 4;
        BrowserWindow.isTouchCapable = Browser.instance.hasPointerEvents();
        BrowserWindow.hasDragSupport = Browser.instance.hasPointerMotionEvents();

        BrowserWindow.vendorApi = BrowserWindow.checkEncoded(new char[]{});
        if (!BrowserWindow.vendorApi) {
            BrowserWindow.vendorApi = BrowserWindow.checkEncoded(new char[]{});
        }

        // check file API availability
        BrowserWindow.deviceFileApi = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // MIDP checkPermission returns 1 for allowed, 0 for denied and -1 when the answer is not
        // yet known; the type 1 branch below keeps the file API only when both values are
        // non-zero.
        BrowserWindow.fileReadPermission = Browser.midlet.checkPermission("javax.microedition.io.Connector.file.read");
        BrowserWindow.fileWritePermission = Browser.midlet.checkPermission("javax.microedition.io.Connector.file.write");

        // platform overrides
        if (BrowserWindow.userAgent != null && BrowserWindow.userAgent.toLowerCase().indexOf("sagem") >= 0) {
            // A user agent naming that vendor presets type 5 with swapped soft keys; the platform
            // tests below may still replace deviceType.
            BrowserWindow.deviceType = 5;
            BrowserWindow.swapSoftkeys = true;
        }
        if (pf.startsWith("")) {
            BrowserWindow.deviceType = 8;
        }
        // Picks the base deviceType from the platform string: one prefix gives 7, the listed
        // platform names give 0, and any other platform goes through the vendor class and property
        // probes; when none matches, deviceType keeps the value it already had.
        if (pf.startsWith("rim wireless")) {
            BrowserWindow.deviceType = 7;
        } else if (pf.indexOf("nokia") < 0 && !pf.equals("siemens_sx1")
                && !pf.equals("sendo x") && !pf.equals("panasonic x700")) {
            if (pf.indexOf("palm") >= 0 && !pf.startsWith("windows ce")) {
                BrowserWindow.deviceType = 6;
            } else if (BrowserWindow.classExists("")) {
                BrowserWindow.deviceType = 2;
            } else if (BrowserWindow.classExists("com.motorola.phonebook.PhoneBookRecord")
                    || BrowserWindow.classExists("com.motorola.Dialer")
                    || BrowserWindow.classExists("com.motorola.phone.Dialer")
                    || BrowserWindow.classExists("com.motorola.graphics.j3d.Light")
                    || BrowserWindow.classExists("com.motorola.lwt.ComponentScreen")
                    || BrowserWindow.classExists("com.motorola.game.GameScreen")
                    || BrowserWindow.classExists("com.motorola.funlight.FunLight")
                    || BrowserWindow.classExists("com.motorola.multimedia.Lighting")
                    || BrowserWindow.classExists("com.motorola.io.ConnectorEvent")
                    || BrowserWindow.classExists("com.motorola.extensions.ScalableJPGImage")
                    || BrowserWindow.getProperty("batterylevel") != null
                    || BrowserWindow.getProperty("BatteryLevel") != null) {
                // Any one of these vendor classes, or either spelling of a battery level property,
                // is enough to mark type 1.
                BrowserWindow.deviceType = 1;
            } else if (pf.indexOf("sonyericsson") >= 0 || pf.equals("symbian os")
                    || BrowserWindow.getProperty("com.sonyericsson.IMEI") != null
                    || BrowserWindow.getProperty("com.sonyericsson.imei") != null) {
                // Type 3 is chosen from the platform string or from either spelling of a vendor
                // IMEI property.
                BrowserWindow.deviceType = 3;
            } else if (BrowserWindow.classExists("com.samsung.util.AudioClip")
                    || BrowserWindow.classExists("com.samsung.util.LCDLight")
                    || BrowserWindow.classExists("com.samsung.util.SM")
                    || BrowserWindow.classExists("com.samsung.util.SMS")
                    || BrowserWindow.classExists("com.samsung.util.Vibration")
                    || dm.startsWith("")) {
                BrowserWindow.deviceType = 4;
            } else if (pf.startsWith("sagem")) {
                // Here the platform string itself matched, so the soft key swap set from the user
                // agent is turned off again while type 5 is kept.
                BrowserWindow.swapSoftkeys = false;
                BrowserWindow.deviceType = 5;
            }
        } else {
            // Every platform named in the outer test, or containing the vendor substring, becomes
            // type 0.
            BrowserWindow.deviceType = 0;
        }

        // The runtime class probe result is reused by the type 1, default and type -1 branches
        // further down.
        boolean jblend = BrowserWindow.classExists("com.jblend.util.Case");
        String profiles = BrowserWindow.getProperty("microedition.profiles");
        int vw = Browser.instance.getWidth();
        int vh = Browser.instance.getHeight();
        int numColors = Browser.display.numColors();
        String configuration;
        int configMatch = (configuration = BrowserWindow.getProperty("microedition.configuration")) != null
                && configuration.indexOf("") >= 0 ? 1 : 0;
        // Screens 128 pixels wide or less count as small, except on type 3 devices.
        if (vw <= 128 && BrowserWindow.deviceType != 3) {
            BrowserWindow.smallScreen = true;
        }
        // Becomes 1 for type 7 and for the carrier class or profile test; then the SMS class probe
        // near the end of the constructor is skipped and smsSupported keeps its earlier value.
        int skipSms = 0;

        // ---- device-specific settings ----
        switch (BrowserWindow.deviceType) {
            // Type 0 starts with keypad 4; the platform checks below can raise it to 10 with
            // native text input and toggle native input on or off for particular models.
            case 0:
                BrowserWindow.keypadType = 4;
                if (pf.indexOf("") != -1 || pf.indexOf("") != -1
                        || pf.startsWith("nokia9300/") || pf.startsWith("")
                        || pf.startsWith("nokia9500/")) {
                    BrowserWindow.keypadType = 10;
                    BrowserWindow.nativeTextInput = true;
                }
                if (pf.startsWith("nokian") || pf.startsWith("")
                        || System.getProperty("com.nokia.mid.countrycode") != null
                        || pf.startsWith("nokia6124") || pf.startsWith("nokia6120")
                        || pf.startsWith("nokia6121") || pf.startsWith("nokia5700")
                        || pf.startsWith("nokia6110") || pf.startsWith("nokia5500")) {
                    BrowserWindow.nativeTextInput = true;
                }
                if (pf.startsWith("")) {
                    BrowserWindow.nativeTextInput = false;
                }
                // A touch screen on these types selects touch layout 1.
                if (BrowserWindow.isTouchCapable) {
                    BrowserWindow.touchLayout = 1;
                }
                break;
            case 1:
                // A second vendor class picks keypad 6 over 5.
                if (BrowserWindow.classExists("com.mot.iden.multimedia.Lighting")) {
                    BrowserWindow.keypadType = 6;
                } else {
                    BrowserWindow.keypadType = 5;
                }
                if (BrowserWindow.isTouchCapable) {
                    BrowserWindow.touchLayout = 1;
                }
                break;
            case 2:
                BrowserWindow.keypadType = 7;
                if (pf.startsWith("")) {
                    BrowserWindow.keypadType = 0;
                }
                break;
            case 3:
                if (pf.indexOf("") == -1 && pf.indexOf("") == -1) {
                    BrowserWindow.nativeTextInput = true;
                }
                // Type 3 defaults to keypad 3; a platform string naming that OS switches it to
                // keypad 0.
                BrowserWindow.keypadType = 3;
                if (pf.indexOf("symbian") >= 0) {
                    BrowserWindow.keypadType = 0;
                } else if (pf.indexOf("") >= 0) {
                    BrowserWindow.keypadType = 0;
                } else if (pf.indexOf("") >= 0 || pf.indexOf("") >= 0 || pf.indexOf("") >= 0) {
                    BrowserWindow.keypadType = 10;
                }
                break;
            case 4:
                BrowserWindow.keypadType = 8;
                break;
            case 6:
                BrowserWindow.keypadType = 13;
                BrowserWindow.nativeTextInput = true;
                break;
            case 7:
                BrowserWindow.keypadType = 0;
                BrowserWindow.nativeTextInput = true;
                break;
            // Covers every type without its own case, including 5 and 8 and any unmatched value.
            default:
                BrowserWindow.keypadType = 2;
                // Emulator platforms keep the non-touch layout even when pointer events are
                // reported.
                if (BrowserWindow.isTouchCapable && pf.indexOf("emulator") == -1) {
                    BrowserWindow.touchLayout = 1;
                }
                if (BrowserWindow.deviceType == 8 && pf.startsWith("")) {
                    break;
                } else if (pf.indexOf("motoq") >= 0) {
                    BrowserWindow.nativeTextInput = false;
                    BrowserWindow.keypadType = 10;
                    BrowserWindow.touchLayout = 1;
                    BrowserWindow.nativeKeyRepeat = true;
                } else if (pf.indexOf("palm treo 700w") >= 0) {
                    BrowserWindow.nativeTextInput = true;
                    BrowserWindow.keypadType = 10;
                    BrowserWindow.nativeKeyRepeat = true;
                } else if (jblend || pf.equals("jbed-fastdac") || pf.indexOf("windows") >= 0
                        || pf.indexOf("intent") >= 0
                        || (pf.equals("jbed") && vh > 128 && vw > 128)) {
                    BrowserWindow.touchLayout = 1;
                }
                break;
        }

        // SprintPCS variant
        if (BrowserWindow.classExists("com.sprintpcs.util.System") && BrowserWindow.keypadType == 2) {
            // Runs after the switch, so only a device still at keypad 2 from the default branch is
            // moved to keypad 9 with native text input.
            BrowserWindow.keypadType = 9;
            BrowserWindow.nativeTextInput = true;
        }

        // normalizeKey maps a key by its position in keyMapFrom to the character at the same
        // position in keyMapTo, so each To string must be at least as long as its From string.
        String defaultKeyMap = "";
        String ericssonKeyMap = "";

        // Type 0 width rules: below 176 pixels gives the compact layout; exactly 176 gives the
        // large heap flag, native text input and layout hint 150.
        if (BrowserWindow.deviceType == 0) {
            if (vw < 176) {
                BrowserWindow.compactLayout = true;
            }
            if (vw == 176) {
                BrowserWindow.largeHeap = true;
                BrowserWindow.nativeTextInput = true;
                BrowserWindow.layoutHint = 150;
            }
            if (vw == 240 && vh == 248 && configMatch != 0) {
                BrowserWindow.simpleGraphics = true;
            }
            if (pf.indexOf("3220") >= 0) {
                BrowserWindow.slowDevice = true;
            }
            if (pf.startsWith("") && BrowserWindow.compareVersion(pf, "") <= 0) {
                BrowserWindow.softKeyDebounce = true;
            } else if (pf.startsWith("") && BrowserWindow.compareVersion(pf, "/04.60") <= 0) {
                BrowserWindow.softKeyDebounce = true;
            } else if (pf.startsWith("") && BrowserWindow.compareVersion(pf, "") <= 0) {
                BrowserWindow.softKeyDebounce = true;
            } else if (pf.startsWith("") && BrowserWindow.compareVersion(pf, "") <= 0) {
                BrowserWindow.softKeyDebounce = true;
            }
            // Per-model flags for type 0; the version check for one model turns the device file
            // API off on firmware that compareVersion ranks below the given value.
            if (pf.startsWith("nokia3230/")) {
                BrowserWindow.restoreFullScreen = true;
            }
            if (pf.startsWith("nokia6260/")) {
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia6280/")) {
                BrowserWindow.reducedCache = true;
            }
            if (pf.startsWith("nokia6600/")) {
                BrowserWindow.restoreFullScreen = true;
                BrowserWindow.recreateTextBox = true;
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia6620/")) {
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia6630/")) {
                BrowserWindow.confirmInput = true;
                BrowserWindow.reducedCache = true;
                if (BrowserWindow.compareVersion(pf, "/6.03.40") < 0) {
                    BrowserWindow.deviceFileApi = false;
                }
            }
            if (pf.startsWith("nokia6670/")) {
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia6680/")) {
                BrowserWindow.slowStorage = true;
            }
            if (pf.startsWith("nokia7610/")) {
                BrowserWindow.restoreFullScreen = true;
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia7710/")) {
                BrowserWindow.restoreFullScreen = true;
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.startsWith("nokia9300/") || pf.startsWith("")) {
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.wideScreen = true;
            }
            if (pf.startsWith("nokia9500/")) {
                BrowserWindow.fewerIcons = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.wideScreen = true;
            }
            if (pf.startsWith("")) {
                BrowserWindow.wideScreen = true;
            }
            BrowserWindow.keyMapFrom = "";
            BrowserWindow.keyMapTo = defaultKeyMap;
        }

        // Type 3 screens up to 176 pixels wide get both the compact layout and rgbWorkaround,
        // which createGradients reads.
        if (BrowserWindow.deviceType == 3) {
            if (vw <= 176) {
                BrowserWindow.compactLayout = true;
            }
            if (pf.indexOf("") >= 0 || pf.indexOf("") >= 0 || pf.indexOf("") >= 0) {
                BrowserWindow.swallowBack = true;
                if (pf.indexOf("") < 0) {
                    BrowserWindow.altSoftkeyType = true;
                }
            }
            if (pf.indexOf("") >= 0) {
                BrowserWindow.noFullScreen = true;
                BrowserWindow.hasExitCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (pf.indexOf("symbian") >= 0) {
                BrowserWindow.hasExitCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            // Devices with the multipart messaging class but without AMMS cap editor text at 2475
            // characters.
            if (BrowserWindow.classExists("javax.wireless.messaging.MultipartMessage")
                    && !BrowserWindow.classExists("javax.microedition.amms.GlobalManager")) {
                BrowserWindow.maxTextSize = 2475;
            }
            if (pf.startsWith("sonyericssonp1") || pf.startsWith("sonyericssonm600")) {
                BrowserWindow.keyMapFrom = "";
                BrowserWindow.keyMapTo = ericssonKeyMap;
            }
            if (vw <= 176) {
                BrowserWindow.rgbWorkaround = true;
            }
        }

        // Type 1 keeps the file API only with both permissions not denied, handles keys on
        // release, and caps text and image sizes.
        if (BrowserWindow.deviceType == 1) {
            BrowserWindow.deviceFileApi = BrowserWindow.deviceFileApi && BrowserWindow.fileReadPermission != 0
                    && BrowserWindow.fileWritePermission != 0;
            BrowserWindow.handleOnRelease = true;
            BrowserWindow.maxTextSize = 1024;
            BrowserWindow.imageLimit = 290;
            if (vw <= 176) {
                BrowserWindow.compactMenus = true;
            }
            if (vw >= 240) {
                BrowserWindow.squareRotationBuffer = true;
            }
            if (pf.indexOf("symbian") >= 0) {
                BrowserWindow.hasExitCommand = true;
                BrowserWindow.skipBenchmark = true;
            }
            if (jblend) {
                BrowserWindow.hasAlpha = false;
                BrowserWindow.hasSmoothAlpha = false;
                BrowserWindow.keyMapFrom = "";
                BrowserWindow.keyMapTo = defaultKeyMap;
            }
            // This class marks a reduced-capability model, so animations, transparency, fancy
            // fonts and tables are all switched off and a single connection is used.
            if (BrowserWindow.classExists("com.mot.iden.multimedia.Lighting")) {
                BrowserWindow.compactScreen = true;
                BrowserWindow.fastScroll = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.noAnimations = true;
                BrowserWindow.simpleTables = true;
                BrowserWindow.plainFonts = true;
                BrowserWindow.noTransparency = true;
                BrowserWindow.singleConnection = true;
            }
        }

        if (BrowserWindow.deviceType == 4) {
            if (dm.startsWith("")) {
                BrowserWindow.qwertyKeypad = true;
                BrowserWindow.pointerScale = 2;
            }
            if (pf.equals("") && alpha == 2 && configMatch != 0 && vw == 240 && vh == 286
                    && numColors == 65536) {
                BrowserWindow.smallTextBox = true;
                BrowserWindow.maxTextSize = 256;
            }
            // Exact screen width, height, colour depth and alpha levels identify the models that
            // get each quirk flag here.
            if (vw == 240 && vh == 279 && numColors == 65536 && alpha == 256 && configMatch != 0) {
                BrowserWindow.touchQuirk = true;
            }
            // Narrow type 4 screens with only two alpha levels use the one-bit alpha path.
            if (vw <= 176 && alpha == 2) {
                BrowserWindow.monoAlpha = true;
            }
            BrowserWindow.samsungDevice = true;
            // A 320 x 186 screen with 65536 colours and 65536 alpha levels gets the slow blit
            // flag.
            if (vw == 320 && vh == 186 && numColors == 65536 && alpha == 65536) {
                BrowserWindow.slowBlit = true;
            }
            BrowserWindow.fastScroll = true;
            // These three exact screen sizes select the compact screen layout.
            if (vw == 128 && vh == 144 || vw == 176 && vh == 204 || vw == 220 && vh == 160) {
                BrowserWindow.compactScreen = true;
            }
            BrowserWindow.squareRotationBuffer = true;
            if (pf.startsWith("") || BrowserWindow.userAgent != null
                    && (BrowserWindow.userAgent.indexOf("") != -1 || BrowserWindow.userAgent.indexOf("") != -1)) {
                BrowserWindow.deviceFileApi = false;
            }
        }

        if (pf.indexOf("") < 0 && pf.indexOf("") < 0) {
            if (BrowserWindow.deviceType == 2) {
                // Type 2 devices get fixed fonts, simple tables, native key repeat, forced double
                // buffering and no scaling benchmark.
                BrowserWindow.fixedFont = true;
                BrowserWindow.simpleTables = true;
                BrowserWindow.skipBenchmark = true;
                BrowserWindow.nativeKeyRepeat = true;
                BrowserWindow.forceDoubleBuffer = true;
                if (vw < 176) {
                    BrowserWindow.compactLayout = true;
                }
                if (pf.indexOf("") >= 0) {
                    BrowserWindow.fullRepaint = true;
                }
                if (pf.indexOf("") >= 0 || pf.indexOf("") >= 0) {
                    BrowserWindow.siemensKeys = true;
                }
                if (pf.indexOf("") >= 0 || pf.indexOf("") >= 0
                        || pf.indexOf("") >= 0 || pf.indexOf("") >= 0) {
                    BrowserWindow.avoidSprites = true;
                }
            }
        } else {
            BrowserWindow.simpleGraphics = true;
            BrowserWindow.deviceType = 2;
        }

        if (BrowserWindow.deviceType == 8 && pf.startsWith("")) {
            BrowserWindow.handleOnRelease = true;
            BrowserWindow.nativeCommands = true;
        }

        // Type 6 devices repaint through PeriodicTask instead of the canvas, poll every 2000 ms
        // and avoid sprites and smooth blits.
        if (BrowserWindow.deviceType == 6) {
            BrowserWindow.nativeKeyRepeat = true;
            BrowserWindow.pointerQuirk = true;
            BrowserWindow.externalRepaint = true;
            BrowserWindow.pollInterval = 2000;
            BrowserWindow.slowBlit = true;
            BrowserWindow.avoidSprites = true;
            BrowserWindow.compactMenus = true;
            BrowserWindow.palmDevice = true;
            BrowserWindow.slowDevice = true;
            BrowserWindow.layoutHint = 79;
            // Double buffering is forced only when the platform canvas is not already
            // double-buffered.
            if (!Browser.instance.isDoubleBuffered()) {
                BrowserWindow.forceDoubleBuffer = true;
            }
        }

        // Type 7 uses the platform's own command menu instead of painted soft keys, repaints
        // through PeriodicTask and skips the SMS probe.
        if (BrowserWindow.deviceType == 7) {
            BrowserWindow.keyMapFrom = "";
            BrowserWindow.keyMapTo = defaultKeyMap;
            BrowserWindow.blackBerry = true;
            BrowserWindow.nativeCommands = true;
            BrowserWindow.externalRepaint = true;
            BrowserWindow.avoidSprites = true;
            skipSms = 1;
        }

        // Type -1 is the value left when none of the platform tests above assigned a type.
        if (BrowserWindow.deviceType == -1) {
            if (pf.startsWith("")) {
                BrowserWindow.nativeCommands = true;
            }
            if (pf.startsWith("windows ce")) {
                BrowserWindow.simpleGraphics = true;
                if (!Browser.instance.hasPointerEvents() || pf.indexOf("palm treo 700w") >= 0) {
                    BrowserWindow.nativeCommands = true;
                }
                BrowserWindow.pointerQuirk = true;
            }
            if (jblend) {
                BrowserWindow.handleOnRelease = true;
                if (pf.equals("") && vw == 320 && vh == 186 || vw == 240 && vh == 268) {
                    Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // bold text that is not wider than plain text is not really bold
                    if (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
                            .stringWidth(BrowserWindow.getText(7)) <= plainFont.stringWidth(BrowserWindow.getText(7))) {
                        BrowserWindow.plainFonts = true;
                    }
                }
            } else if (pf.equals("")) {
                BrowserWindow.simpleGraphics = true;
                if (vw == 128 && vh == 129) {
                    BrowserWindow.suppressFirstCommand = true;
                }
            }
            if (pf.equals("jbed")) {
                BrowserWindow.jbedDevice = true;
                BrowserWindow.extendedKeys = true;
                if (vw == 128 && (vh == 110 || vh == 142)) {
                    BrowserWindow.suppressFirstCommand = true;
                }
            }
            if (pf.equals("jbed-fastdac")) {
                BrowserWindow.nativeCommands = true;
                BrowserWindow.simpleGraphics = true;
                BrowserWindow.maxTextSize = 260;
            }
            if (pf.equals("intent jte")) {
                if (!Browser.instance.hasPointerEvents()) {
                    BrowserWindow.nativeCommands = true;
                }
                BrowserWindow.intentDevice = true;
            }
            // One exact screen configuration is treated as a touch device with drag support and
            // pointer scale 2 even though the probes did not report it.
            if (pf.equals("jbed-fastbcc") && vw == 240 && vh == 325 && numColors == 65536
                    && alpha == 256 && configMatch != 0) {
                BrowserWindow.pointerScale = 2;
                BrowserWindow.isTouchCapable = true;
                BrowserWindow.hasDragSupport = true;
            }
            if (BrowserWindow.userAgent != null && BrowserWindow.userAgent.toLowerCase().indexOf("") >= 0) {
                BrowserWindow.squareRotationBuffer = false;
            } else {
                BrowserWindow.squareRotationBuffer = true;
            }
            if (pf.startsWith("maui") || pf.startsWith("")) {
                BrowserWindow.avoidSprites = true;
            }
        }

        // The carrier class or profile enables extended keys and skips the SMS probe; untyped
        // devices also get screen-specific key and alpha tweaks.
        if (BrowserWindow.classExists("com.sprintpcs.util.System")
                || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {
            BrowserWindow.extendedKeys = true;
            skipSms = 1;
            if (BrowserWindow.deviceType == -1) {
                if (vw == 176 && (vh == 177 || vh == 182) || vw == 128 && vh == 136) {
                    BrowserWindow.handleOnRelease = true;
                }
                if (vw == 176 && vh == 185 && numColors == 65536 && alpha == 256) {
                    BrowserWindow.hasSmoothAlpha = false;
                }
                if (Browser.instance.hasRepeatEvents() && alpha == 256) {
                    BrowserWindow.nativeKeyRepeat = true;
                }
            }
        }

        // SMS counts as supported only when both the connection and text message classes are
        // present.
        if (skipSms == 0) {
            BrowserWindow.smsSupported = BrowserWindow.classExists("javax.wireless.messaging.MessageConnection")
                    && BrowserWindow.classExists("javax.wireless.messaging.TextMessage");
        }

        // Two user-agent prefixes skip the sprite rotation test; every other device runs it.
        if (BrowserWindow.userAgent != null
                && (BrowserWindow.userAgent.startsWith("Samsung-SPHA900")
                        || BrowserWindow.userAgent.startsWith("Samsung-SPHA920"))) {
            BrowserWindow.skipSpriteTest = true;
        } else {
            // paint a rotated sprite twice and check that the second paint
            // left the expected pixel empty; otherwise sprite rotation is unreliable
            Image sliceImg = Image.createImage(10, 20);
            Graphics sliceGfx = sliceImg.getGraphics();
            Image spriteImg = Image.createImage(10, 10);
            Sprite sprite = new Sprite(spriteImg);
            Graphics spriteGfx = spriteImg.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            spriteGfx.setColor(0);
            spriteGfx.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(sliceGfx);
            spriteGfx.setColor(0xFFFFFF);
            spriteGfx.fillRect(0, 0, 10, 10);
            spriteGfx.setColor(0);
            spriteGfx.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(sliceGfx);
            int[] buff = new int[1];
            // With a correct 90 degree clockwise transform, the black block at sprite columns 5 to
            // 9 and rows 0 to 4 lands at slice columns 5 to 9 and rows 15 to 19, so pixel (9, 19)
            // must read black. A device that kept the sprite image as first painted would leave it
            // white there, and any non-black value sets avoidSprites.
            sliceImg.getRGB(buff, 0, 1, 9, 19, 1, 1);
            if ((buff[0] & 0xFFFFFF) != 0) {
                BrowserWindow.avoidSprites = true;
            }
        }

        // Stored settings are read only now, after every probe flag has been set.
        BrowserWindow.loadSettings();
        BrowserWindow.applySettings();
        BrowserWindow.initLocale();

        // Renderer needs the optional file API; any Throwable, such as a missing class, turns the
        // file API flag off instead of stopping startup.
        if (BrowserWindow.deviceFileApi) {
            try {
                renderer = new Renderer();
            } catch (Throwable e) {
                BrowserWindow.deviceFileApi = false;
            }
        }

        // Each separator is appended only when the part after it is non-empty, so an empty
        // distributor or variant leaves no stray space.
        clientName = new StringBuffer().append(BrowserWindow.productName).append(" hifi")
                .append(BrowserWindow.distributor.length() > 0 ? " " : "").append(BrowserWindow.distributor)
                .append(BrowserWindow.buildVariant.length() > 0 ? " " : "").append(BrowserWindow.buildVariant)
                .append("").toString();
        versionString = new StringBuffer().append(BrowserWindow.productName).append("/4.1.11355/hifi/")
                .append(BrowserWindow.distributor).append("/").append(BrowserWindow.buildVariant).toString();

        pointerMode = BrowserWindow.isTouchCapable;
        // 1 is Font.STYLE_BOLD; on devices flagged for plain fonts the bold menu fonts fall back
        // to plain.
        int boldStyle = !BrowserWindow.plainFonts ? 1 : 0;

        // initialise menu fonts
        BrowserWindow.menuFonts = new Font[6];
        // Even indices hold plain fonts and odd indices the bold or fallback style, in pairs for
        // small, medium and large.
        BrowserWindow.menuFonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        BrowserWindow.menuFonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        BrowserWindow.menuFonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        BrowserWindow.menuFonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        BrowserWindow.menuFonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        BrowserWindow.menuFonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);

        // Full-screen mode is used only when this canvas paints its own soft keys.
        if (!BrowserWindow.noFullScreen && !BrowserWindow.nativeCommands) {
            setFullScreenMode(true);
        }

        // Making the canvas current before the thread starts lets the startup screen paint while
        // run does the slow work.
        Browser.display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Builds the screen-width translucent shadows drawn under the title bar and above the soft key
     * bar. paint calls this lazily, and sizeChanged drops both images so they are rebuilt at the
     * new width.
     */
    private void createGradients() {
        int sw = screenW;
        if (BrowserWindow.rgbWorkaround) {
            int size;
            int[] temp = new int[size = sw * 10];
            for (int i = 0; i < size; i++) {
                temp[i] = -1;
            }
            Image.createRGBImage(temp, sw, 10, false);
        }
        // Four rows with alpha falling from 0xB3 to 0x1A give the shadow below the title bar a
        // fade.
        int[] temp = new int[sw << 2];
        for (int i = 0; i < sw; i++) {
            temp[i] = 0xB3000000;
            temp[i + sw] = 0x73000000;
            temp[i + 2 * sw] = 0x33000000;
            temp[i + 3 * sw] = 0x1A000000;
        }
        shadowImage = Image.createRGBImage(temp, sw, 4, true);
        // A single row at alpha 0x73 is the shadow line drawn just above the soft key bar.
        int[] line = new int[sw];
        for (int i = 0; i < sw; i++) {
            line[i] = 0x73000000;
        }
        topShadow = Image.createRGBImage(line, sw, 1, true);
    }

    /**
     * Runs on the timer thread one second after a press and is synchronized with the pointer
     * handlers. For example, a press that scheduled with count 5 does nothing if another press has
     * already raised pressCount to 6.
     */
    private synchronized void onLongPress(int press) {
        // only the press that scheduled the timer may trigger the long press
        if (press == pressCount && pressedTarget != null) {
            ((BrowserWindow) pressedTarget).longPress();
        }
    }

    /**
     * Relayouts every window, used after size, font, skin or soft key bar changes.
     */
    private static void refreshWindows() {
        for (int i = 0; i < windows.size(); i++) {
            ((BrowserWindow) windows.elementAt(i)).relayout();
        }
    }

    /**
     * The new window goes on top of the stack and is built and laid out before the repaint
     * request, so the first paint already sees its final layout.
     */
    public final void openWindow(String name, String title, int level, BrowserWindow parent) {
        BrowserWindow window = new BrowserWindow(level, parent);
        windows.addElement(window);
        window.buildForm(name, null, title);
        window.relayout();
        if (BrowserWindow.externalRepaint) {
            PeriodicTask.requestPaint();
            return;
        }
        repaint();
    }

    /**
     * Loads the URL into the current top window rather than adding a window; a null URL does
     * nothing. Loading the start or home page marks homeLoaded once and saves the settings.
     */
    public final synchronized void pushWindow(String url, String params, String title) {
        if (url != null) {
            if (BrowserWindow.baseUrl(url).equals(BrowserWindow.pageUrl(66))) {
                hintSeen = false;
            }
            // homeLoaded is saved only on its first change, not on every later visit to the home
            // page.
            if (!BrowserWindow.homeLoaded && (url.equals(BrowserWindow.pageUrl(65))
                    || url.equals(BrowserWindow.homeUrl))) {
                BrowserWindow.homeLoaded = true;
                BrowserWindow.saveSettings(false);
            }
            topWindow().buildForm(url, params, title);
        }
    }

    /**
     * A flag-16 window gets its request cancelled before removal. closeCurrent then runs, which
     * also clears a pending speed dial prefix and may close a dialog on page 76 that is now on
     * top.
     */
    public final void closeWindow(BrowserWindow window) {
        // let the window cancel any in-flight request first
        if (window.isFlagged(16)) {
            window.request.cancel();
        }
        // Marked closed before removal so code still holding the window can tell it is gone.
        window.closed = true;
        windows.removeElement(window);
        closeCurrent();
        repaint();
    }

    /**
     * An hour outside 0 to 23 means take the hour from the calendar; a null calendar means take
     * the current time. In 24 hour mode hour 9 and minute 5 give "09:05"; in 12 hour mode hour 13
     * gives "1:05" and hour 0 gives "12:05", followed by the suffix chosen by am.
     */
    public static String formatTime(int hour, boolean local, Calendar calendar) {
        Calendar cal = calendar != null ? calendar : BrowserWindow.now(false, local);
        if (hour < 0 || hour > 23) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        int minute = cal.get(Calendar.MINUTE);
        if (BrowserWindow.use24Hour) {
            return new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(":")
                    .append(minute < 10 ? "0" : "").append(minute).toString();
        }
        // Hours 12 to 23 count as the second half of the day and are reduced by 12, then 0 is
        // shown as 12.
        boolean am = true;
        if (hour >= 12) {
            am = false;
            hour -= 12;
        }
        return new StringBuffer().append(hour == 0 ? 12 : hour).append(":").append(minute < 10 ? "0" : "")
                .append(minute).append(am ? "" : "").toString();
    }

    public static void showOverlay(String title, String message) {
        StringBuffer text = new StringBuffer();
        BrowserWindow.appendQuoted(text.append(""), title);
        if (message != null) {
            BrowserWindow.appendQuoted(text.append(""), message);
        }
        topWindow().buildForm(new StringBuffer().append("overlay:").append(BrowserWindow.pageUrl(70)).toString(),
                null, text.toString());
    }

    /**
     * Keeps a sliding window of the last keys. When the whole window equals secretSequence it
     * toggles BrowserWindow.debugMode, deletes a record store and vibrates for 500 ms.
     */
    private void checkSecretSequence(int key) {
        if (keyHistory.length == 0) {
            return;
        }
        // shift the new key into the history
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = key;
        // The loop stops at the first mismatch, so the toggle only happens when every position
        // matches up to the last index.
        for (int i = 0; keyHistory[i] == secretSequence[i]; i++) {
            if (i == keyHistory.length - 1) {
                if (!BrowserWindow.debugMode) {
                    BrowserWindow.debugMode = true;
                } else {
                    BrowserWindow.debugMode = false;
                }
                try {
                    MultiME.deleteRecordStore("", "");
                } catch (Throwable t) {
                }
                Browser.display.vibrate(500);
                return;
            }
        }
    }

    /**
     * Same as showOverlay with the title from text 37.
     */
    public static void showOverlayText(String text) {
        showOverlay(BrowserWindow.getText(37), text);
    }

    /**
     * Reloads the window showing the given internal page unless it already has a page pending;
     * force reloads it anyway. Returns true when a reload was started.
     */
    public static boolean activateWindow(int page, boolean force) {
        BrowserWindow window = findWindow(BrowserWindow.pageUrl(page));
        if (window != null && (force || window.pendingPage == null)) {
            window.reloadRequested = true;
            window.reload();
            return true;
        }
        return false;
    }

    /**
     * Setting state to -1 stops automatic key repeat, since onRepeatTimer and paint only repeat
     * while it is zero or more.
     */
    private void resetHold() {
        state = -1;
    }

    /**
     * Centres text vertically in the soft key bar: half the bar height up from the bottom, minus
     * half of the font height plus the label correction buildIcons stored at index font + 6. For
     * example contentHeight 320, bar 20, font height 14 and correction 2 give y = 320 - 10 - 1 - 8
     * = 301.
     */
    private static void paintLabelCentered(Graphics graphics, int font, String text, int x, int anchor) {
        BrowserWindow.drawText(graphics, font, text, x, contentHeight - (softkeyHeight >> 1) - 1
                - (BrowserWindow.fontHeight(font) + BrowserWindow.glyphTop[font + 6] >> 1), anchor);
    }

    /**
     * Stops the progress repaint task started by scheduleRepaint, so the next scheduleRepaint call
     * starts a fresh one.
     */
    public final void cancelPending() {
        if (repaintTask != null) {
            repaintTask.cancel();
            repaintTask = null;
        }
    }

    /**
     * Chooses the cheapest repaint that covers the soft key bar: the whole screen when fullRepaint
     * is set, a PeriodicTask request on externally repainted devices, or just the bar once startup
     * is done.
     */
    public final void requestRepaint() {
        if (BrowserWindow.fullRepaint) {
            repaint();
            return;
        }
        int y = contentHeight - softkeyHeight;
        int w = screenW;
        int h = softkeyHeight;
        if (BrowserWindow.externalRepaint) {
            PeriodicTask.requestPaint();
            return;
        }
        // With contentHeight 320, softkeyHeight 20 and width 240 this repaints (0, 300, 240, 20)
        // in portrait.
        if (ready && !starting) {
            // only the soft key bar needs repainting
            int sx = 0;
            int sy = Math.max(y, 0);
            // In landscape the logical bottom bar is a physical column at the left edge, so width
            // and height swap, for example (0, 0, 20, 240).
            if (BrowserWindow.landscape) {
                repaint(sx, 0, y + h - sy, w - sx);
                return;
            }
            repaint(sx, sy, w - sx, y + h - sy);
            return;
        }
        repaint();
    }

    /**
     * Only one progress task runs at a time; it fires every 500 ms, and resetting startTime
     * restarts the loading dot animation.
     */
    public final void scheduleRepaint() {
        if (repaintTask == null) {
            startTime = System.currentTimeMillis();
            repaintTask = new PeriodicTask(1);
            timer.schedule(repaintTask, 0L, 500);
        }
    }

    /**
     * Shows the address box. A reused box first loses every optional command so the ones added
     * below under a condition disappear again when that condition is false. The main window (flag
     * 1) must exist and have a base page, since its URL is read.
     */
    public final void showInputBox(String prefillText) {
        if (BrowserWindow.restoreFullScreen) {
            setFullScreenMode(false);
        }
        if (BrowserWindow.recreateTextBox) {
            inputBox = createInputBox();
        } else {
            // clear stale commands on the reused box first
            inputBox.removeCommand(commands[9]);
            inputBox.removeCommand(commands[10]);
            inputBox.removeCommand(commands[15]);
            inputBox.removeCommand(commands[18]);
            inputBox.removeCommand(commands[14]);
            inputBox.removeCommand(commands[11]);
        }
        // OK, Cancel and Clear are always offered; the history and current address commands only
        // when they have something to fill in.
        inputBox.addCommand(commands[9]);
        inputBox.addCommand(commands[10]);
        inputBox.addCommand(commands[11]);
        if (recentEntries.size() > 0) {
            inputBox.addCommand(commands[15]);
        }
        // Command 18 fills in the current address, so it is offered only when the main page is not
        // an internal page.
        if (BrowserWindow.pageIndex(findWindowByFlag(1).basePage.url) == -1) {
            inputBox.addCommand(commands[18]);
        }
        addExitCommand(inputBox);
        inputBox.setCommandListener(this);
        if (prefillText == null) {
            inputBox.setString("");
        } else {
            inputBox.setString(prefillText);
        }
        Browser.display.setCurrent(inputBox);
    }

    private static void addExitCommand(Screen screen) {
        if (screen != null && BrowserWindow.hasExitCommand) {
            screen.addCommand(commands[14]);
        }
    }

    /**
     * Trims cached pages at one level lighter than recoverMemory; for example releaseMemory(2)
     * calls navigateStack(1, 2).
     */
    public final void releaseMemory(int level) {
        navigateStack(level - 1, level);
    }

    /**
     * recoverMemory(2) calls navigateStack(2, 1): stale cached pages are collected and trimmed,
     * windows keep level 1 pages and the image cache is flushed.
     */
    public static void recoverMemory(int level) {
        navigateStack(level, level - 1);
    }

    /**
     * Needs at least one window, since topWindow returns null on an empty stack.
     */
    public static Page currentPage() {
        return topWindow().basePage;
    }

    /**
     * In landscape logical y runs against physical x; with surfaceW 240 a tap at physical x 40
     * gives logical y 200.
     */
    private static int mapPointerY(int x, int y) {
        if (BrowserWindow.landscape) {
            return surfaceW - x;
        }
        return y;
    }

    /**
     * Recomputes leftCmd, rightCmd and the busy state without painting, so hit tests and key
     * handling use the current soft key assignment.
     */
    private void repaintSoftkeys() {
        drawSoftkeys(null);
    }

    private static int mapPointerX(int x, int y) {
        if (BrowserWindow.landscape) {
            return y;
        }
        return x;
    }

    /**
     * Second half of startup on its own thread: measures the screen, runs the speed benchmarks,
     * builds the command table, the icons and the root window, loads and repairs the stored lists,
     * then opens the start page. The canvas is repainted and serviced between stages so the
     * startup bar advances as paintCount grows.
     */
    public final void run() {
        setCommandListener(this);
        BrowserWindow.onUserActivity();
        // Physical size first; in landscape the logical width and height are the physical ones
        // swapped.
        screenW = surfaceW = getWidth();
        contentHeight = surfaceH = getHeight();
        if (BrowserWindow.landscape) {
            screenW = surfaceH;
            contentHeight = surfaceW;
        }
        // Called with the current value, so no rotation work runs; it only sets whether the left
        // soft key label is shown in the title bar.
        setLandscape(BrowserWindow.landscape);
        if (BrowserWindow.showClock) {
            if (clockTask == null) {
                // tick on the next full minute, then every minute
                clockTask = new PeriodicTask(2);
                int seconds = Calendar.getInstance().get(Calendar.SECOND);
                // The first tick waits until just after the next minute starts; at second 20 the
                // delay is 41 seconds.
                timer.scheduleAtFixedRate(clockTask, (61 - seconds) * 1000, 60000L);
                refreshTitle();
            }
        } else if (clockTask != null) {
            clockTask.cancel();
            clockTask = null;
            requestRepaint();
        }
        paintCount++;
        // measure image scaling speed
        if (BrowserWindow.scaleBenchmark < 0) {
            // The benchmark counts how many shrink steps of 2 pixels fit in one second, up to 10;
            // a device skipping the benchmark is treated as having managed 3.
            benchmarkImage = Image.createImage(80, 80);
            if (!BrowserWindow.skipBenchmark) {
                long end = System.currentTimeMillis() + 1000;
                do {
                    benchmarkImage = BrowserWindow.scaleImage(benchmarkImage, 0,
                            80 - (BrowserWindow.scaleBenchmark << 1), 1, true);
                    BrowserWindow.scaleBenchmark++;
                } while (System.currentTimeMillis() < end && BrowserWindow.scaleBenchmark < 10);
            } else {
                BrowserWindow.scaleBenchmark = 3;
            }
            // Devices below BrowserWindow.scaleThreshold scaling steps lose animations.
            if (BrowserWindow.scaleBenchmark < BrowserWindow.scaleThreshold) {
                BrowserWindow.noAnimations = true;
                BrowserWindow.animationsEnabled = false;
            }
        }
        // measure full screen blit speed
        if (BrowserWindow.blitBenchmark < 0) {
            // Counts full-screen blits in half a second; type 0 needs at least 87, others at least
            // 10, or animations are turned off.
            benchmarkImage = Image.createImage(surfaceW, surfaceH);
            Graphics graphics = Image.createImage(surfaceW, surfaceH).getGraphics();
            long end = System.currentTimeMillis() + 500;
            do {
                BrowserWindow.blitBenchmark++;
                graphics.drawImage(benchmarkImage, 0, 0, 20);
            } while (System.currentTimeMillis() < end);
            int minBlits = 10;
            if (BrowserWindow.deviceType == 0) {
                minBlits = 87;
            }
            if (BrowserWindow.blitBenchmark < minBlits) {
                BrowserWindow.animationsEnabled = false;
            }
        }
        // Paints and waits for the startup stage to appear before the slower steps below.
        repaint();
        serviceRepaints();
        // On the type-7 devices flagged in the constructor these commands are taken off the
        // canvas; the null checks let this run before the table is filled below.
        if (BrowserWindow.blackBerry) {
            if (commands[10] != null) {
                removeCommand(commands[10]);
            }
            if (commands[7] != null) {
                removeCommand(commands[7]);
            }
        }
        // MIDP command types: 4 OK, 3 CANCEL, 2 BACK, 6 STOP, 8 ITEM, 1 SCREEN and 7 EXIT. The
        // defaults are adjusted per device so each command lands on the expected native key.
        int okType = 4;
        int cancelType = 3;
        int backType = 2;
        int stopType = 6;
        int itemType = 8;
        switch (BrowserWindow.deviceType) {
            case 2:
                cancelType = 8;
                break;
            case 3:
                cancelType = 2;
                break;
            default:
                break;
        }
        // With the platform's own command menu, most commands become SCREEN type and OK becomes
        // ITEM.
        if (BrowserWindow.nativeCommands) {
            itemType = 1;
            backType = 1;
            stopType = 1;
            cancelType = 1;
            okType = 8;
        }
        if (BrowserWindow.blackBerry) {
            stopType = 3;
            backType = 3;
            cancelType = 3;
        }
        if (BrowserWindow.altSoftkeyType) {
            cancelType = 8;
        }
        if (BrowserWindow.qwertyKeypad) {
            okType = 3;
            cancelType = 8;
        }
        // The array index is the command's identity: commandUrl, handleKey and drawSoftkeys
        // compare against these slots, so an index must not be reused for another meaning.
        commands[0] = new Command(BrowserWindow.getText(28), 1, 1);
        commands[1] = new Command(BrowserWindow.getText(43), 1, 1);
        commands[2] = new Command(BrowserWindow.getText(70), 1, 1);
        commands[10] = new Command(BrowserWindow.getText(1), cancelType, 10);
        commands[3] = new Command(BrowserWindow.getText(3), stopType, 20);
        commands[15] = new Command(BrowserWindow.getText(6), 8, 20);
        commands[18] = new Command(BrowserWindow.getText(106), 8, 20);
        commands[11] = new Command(BrowserWindow.getText(19), itemType, 20);
        commands[17] = new Command(BrowserWindow.getText(5), 1, 20);
        commands[12] = new Command(BrowserWindow.getText(4), backType, 10);
        commands[14] = new Command(BrowserWindow.getText(10), 7, 10);
        commands[4] = new Command(BrowserWindow.getText(4), backType, 10);
        commands[5] = new Command(BrowserWindow.getText(11), okType, 1);
        commands[6] = new Command(BrowserWindow.getText(12), cancelType, 10);
        commands[8] = new Command(BrowserWindow.getText(62), 1, 1);
        commands[9] = new Command(BrowserWindow.getText(0), okType, 1);
        commands[7] = new Command(BrowserWindow.getText(17), 1, 1);
        commands[16] = new Command(BrowserWindow.getText(66), 1, 10);
        commands[13] = new Command(BrowserWindow.getText(104), 1, 1);
        commands[19] = new Command(BrowserWindow.getText(108), 8, 20);
        commands[20] = new Command(BrowserWindow.getText(21), 1, 1);
        commands[21] = new Command(BrowserWindow.getText(109), 1, 1);
        commands[22] = new Command(BrowserWindow.getText(135), 1, 1);
        commands[37] = new Command(BrowserWindow.getText(35), 1, 1);
        commands[38] = new Command(BrowserWindow.getText(3), backType, 1);
        commands[27] = new Command(BrowserWindow.getText(168), 1, 1);
        commands[28] = new Command("", 1, 1);
        commands[29] = new Command(BrowserWindow.getText(15), okType, 1);
        commands[24] = new Command(BrowserWindow.getText(138), 1, 1);
        commands[25] = new Command(BrowserWindow.getText(28), 1, 1);
        commands[26] = new Command(BrowserWindow.getText(14), cancelType, 10);
        commands[36] = new Command(BrowserWindow.getText(156), okType, 1);
        // The blank placeholder is created only once, so it stays the same object across repeated
        // runs.
        if (commands[23] == null) {
            commands[23] = new Command("", 2, 1);
        }
        // Both soft keys start blank until drawSoftkeys assigns them.
        leftCmd = 23;
        rightCmd = 23;
        // Made after the commands because showInputBox adds command objects from the table to it.
        inputBox = createInputBox();
        // buildIcons measures the labels of commands 0 to 14, so it must run after the table is
        // filled.
        buildIcons();
        BrowserWindow.initLayout();
        if (BrowserWindow.isTouchCapable) {
            // Touch slop is 1/26 of the shorter side but at least 6 pixels; a 240 x 320 screen
            // gives 9, a 128 pixel wide one gives 6.
            BrowserWindow.touchSlop = Math.max(6, Math.min(surfaceW, surfaceH) / 26);
        }
        // The root window at level 1 is the base of the stack; closeAbove and clearCaches rely on
        // a window at index 0.
        windows.addElement(new BrowserWindow(1, null));
        // A missing stored history starts as an empty vector with room for 30 entries.
        historyPages = BrowserWindow.loadList(true, "", 0);
        if (historyPages == null) {
            historyPages = new Vector<>(30);
        }
        BrowserWindow.bookmarks = BrowserWindow.loadList(true, "", 0);
        BrowserWindow.speedDials = BrowserWindow.loadList(true, "", 0);
        BrowserWindow.searchEngines = BrowserWindow.loadList(true, "", 0);
        if (BrowserWindow.bookmarks == null) {
            BrowserWindow.bookmarks = new Vector<>();
        }
        boolean freshDials = false;
        if (BrowserWindow.speedDials == null) {
            BrowserWindow.speedDials = new Vector<>();
            freshDials = true;
        }
        // Pads the speed dial list to 9 slots with empty entries so the '#' and '*' dials can
        // index every slot.
        while (BrowserWindow.speedDials.size() < 9) {
            Object[] entry = BrowserWindow.createEntry();
            entry[5] = new Integer(83);
            entry[6] = new Integer(0);
            BrowserWindow.speedDials.addElement(entry);
        }
        // With no stored engines the defaults from list 67 are used; otherwise resetDefaultEngine
        // replaces only the first engine with the default one and saves the list.
        if (BrowserWindow.searchEngines == null) {
            BrowserWindow.searchEngines = BrowserWindow.loadList(false, null, 67);
        } else if (BrowserWindow.resetDefaultEngine) {
            Vector defaults = BrowserWindow.loadList(false, null, 67);
            if (defaults.size() > 0) {
                BrowserWindow.searchEngines.setElementAt(defaults.elementAt(0), 0);
            }
            BrowserWindow.saveList(BrowserWindow.searchEngines, false);
        }
        // import the default bookmarks once
        if (!BrowserWindow.bookmarksImported) {
            Vector defaults = BrowserWindow.loadList(false, null, 66);
            int dialIndex = 0;
            for (int i = 0; i < defaults.size(); i++) {
                Object[] entry = (Object[]) defaults.elementAt(i);
                // Only external addresses are imported, and an address already bookmarked,
                // compared after normalizeUrl, is skipped.
                if (BrowserWindow.pageIndex((String) entry[0]) == -1) {
                    String url = BrowserWindow.normalizeUrl((String) entry[0]);
                    boolean exists = false;
                    for (int j = 0; j < BrowserWindow.bookmarks.size(); j++) {
                        if (BrowserWindow.normalizeUrl((String) ((Object[]) BrowserWindow.bookmarks.elementAt(j))[0])
                                .equals(url)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // Defaults marked with flag 1 fill the speed dial slots from the first
                        // one, but only when the dial list was newly created; the others are
                        // appended to the bookmarks.
                        if (BrowserWindow.hasFlag(entry, 1)) {
                            if (freshDials) {
                                BrowserWindow.speedDials.setElementAt(entry, dialIndex++);
                            }
                        } else {
                            BrowserWindow.bookmarks.addElement(entry);
                        }
                    }
                }
            }
            BrowserWindow.saveList(BrowserWindow.bookmarks, true);
            BrowserWindow.saveList(BrowserWindow.speedDials, true);
        }
        // Set even when the import block was skipped, so the defaults are imported at most once.
        BrowserWindow.bookmarksImported = true;
        // give bookmarks with duplicate ids new ids
        if (!BrowserWindow.duplicatesFixed) {
            boolean changed = false;
            // Compares every pair of bookmarks. The earlier entry of the first matching pair gets
            // one new id and is then forgotten, while every later match also gets a new id; a kind
            // other than 97 or 82 is reset to 65 with the new id.
            for (int i = 0; i < BrowserWindow.bookmarks.size() - 1; i++) {
                Object[] entry = (Object[]) BrowserWindow.bookmarks.elementAt(i);
                byte[] id = (byte[]) entry[7];
                for (int j = i + 1; j < BrowserWindow.bookmarks.size(); j++) {
                    Object[] other = (Object[]) BrowserWindow.bookmarks.elementAt(j);
                    if (BrowserWindow.sameId(id, (byte[]) other[7])) {
                        changed = true;
                        // entry is set to null after its first renumbering, so one entry is not
                        // renumbered again for further matches.
                        if (entry != null) {
                            if (BrowserWindow.intAt(entry, 5) != 97 && BrowserWindow.intAt(entry, 5) != 82) {
                                entry[5] = new Integer(65);
                            }
                            entry[7] = BrowserWindow.newId();
                            entry = null;
                        }
                        if (BrowserWindow.intAt(other, 5) != 97 && BrowserWindow.intAt(other, 5) != 82) {
                            other[5] = new Integer(65);
                        }
                        other[7] = BrowserWindow.newId();
                    }
                }
            }
            // The done flag is saved only when a duplicate was found, so the check runs again at
            // each start until one is.
            if (changed) {
                BrowserWindow.duplicatesFixed = true;
                BrowserWindow.saveList(BrowserWindow.bookmarks, false);
                BrowserWindow.saveSettings(false);
            }
        }
        // A heap above 200000 bytes counts as large; a heap smaller than four bytes per screen
        // pixel plus 50000 disables sprites, for example 357200 bytes on a 240 x 320 screen.
        BrowserWindow.measureMemory();
        if (BrowserWindow.heapSize > 200000L) {
            BrowserWindow.largeHeap = true;
        }
        if (BrowserWindow.heapSize < (getWidth() * getHeight() << 2) + 50000) {
            BrowserWindow.avoidSprites = true;
        }
        paintCount++;
        repaint();
        serviceRepaints();
        boolean startPageOpened = false;
        // Before setup is complete the start page opens first and processStartup is called until
        // starting turns false; if setup is still incomplete, run stops here and the skin images
        // are not loaded.
        if (!BrowserWindow.setupComplete) {
            startPageOpened = true;
            BrowserWindow.homeLoaded = false;
            openStartPage();
            while (starting) {
                BrowserWindow.processStartup(this, 0);
            }
            if (!BrowserWindow.setupComplete) {
                ready = true;
                repaint();
                return;
            }
        }
        // A skin image exactly one pixel wide selects the thin skin.
        if (!BrowserWindow.simpleGraphics) {
            Image image = BrowserWindow.loadImage(6);
            BrowserWindow.thinSkin = image != null && image.getWidth() == 1;
        }
        loadImages();
        paintCount++;
        repaint();
        serviceRepaints();
        // The start page is opened only once, whichever path reached it.
        if (!startPageOpened) {
            openStartPage();
        }
        ready = true;
        repaint();
        serviceRepaints();
        BrowserWindow.saveSettings(false);
    }

    /**
     * Opens a full-screen text editor for the current field after stopping the current page's
     * loading. The size limit starts at the larger of 5524 and the text length, or
     * BrowserWindow.maxTextSize when that is set. The limit shrinks by a tenth each time the
     * device refuses the box: 5524, 4972, 4475 and so on. At 255 or less no editor is shown.
     */
    public static void showTextEditor(String title, String text, int constraints, boolean withHelp) {
        Page page = currentPage();
        if (page != null) {
            page.stopLoading();
        }
        // The text is cut to the current limit before each attempt so the TextBox constructor
        // accepts it.
        int max = Math.max(5524, text.length());
        if (BrowserWindow.maxTextSize > 0) {
            max = BrowserWindow.maxTextSize;
        }
        // shrink the size until the device accepts the text box
        while (max > 255) {
            if (text.length() > max) {
                text = text.substring(0, max);
            }
            TextBox box;
            try {
                box = new TextBox("", text, max, constraints);
            } catch (Throwable e) {
                // An exception from the TextBox constructor is taken as the size being too large,
                // so the limit shrinks and the loop tries again.
                max -= max / 10;
                continue;
            }
            if (title == null) {
                title = BrowserWindow.getText(40);
            }
            // The title shows the size the device actually granted, such as "Edit (4972)".
            box.setTitle(new StringBuffer().append(title).append(" (").append(box.getMaxSize()).append(")").toString());
            box.addCommand(commands[9]);
            box.addCommand(commands[10]);
            if (withHelp) {
                box.addCommand(commands[19]);
            }
            addExitCommand(box);
            // Devices flagged to fire a spurious command when an editor opens have that first
            // command swallowed by commandAction.
            Browser.instance.suppressCommand = BrowserWindow.suppressFirstCommand;
            box.setCommandListener(Browser.instance);
            Browser.display.setCurrent(box);
            break;
        }
        // editorUsed is saved once, the first time an editor is requested.
        if (!BrowserWindow.editorUsed) {
            BrowserWindow.editorUsed = true;
            BrowserWindow.saveSettings(false);
        }
    }

    /**
     * Frees memory held by cached pages. A level of 2 or more, or a negative one, first collects
     * stale cached pages from the global and per-window histories and trims them. Then every
     * window trims to keepLevel and, from level 1 up, the image cache is flushed. On
     * OutOfMemoryError every cached page not currently shown is dropped instead.
     */
    private static void navigateStack(int level, int keepLevel) {
        try {
            // A negative level limits the victims to the five least recently used pages; a level
            // of 2 or more makes every stale page a victim.
            if (level >= 2 || level < 0) {
                Vector victims = new Vector<>();
                Vector entries = new Vector<>();
                for (int i = historyPages.size() - 1; i >= 0; i--) {
                    collectStale(level, victims, entries, (Object[]) historyPages.elementAt(i));
                }
                for (int i = 0; i < windows.size(); i++) {
                    BrowserWindow window = (BrowserWindow) windows.elementAt(i);
                    for (int j = window.history.size() - 1; j >= 0; j--) {
                        collectStale(level, victims, entries, (Object[]) window.history.elementAt(j));
                    }
                }
                // Victims are trimmed to level 2 and detached from their entries; other stale
                // pages are only trimmed to keepLevel + 1.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    Object[] entry = (Object[]) entries.elementAt(i);
                    Page page = (Page) entry[8];
                    if (victims.contains(page)) {
                        page.trim(2);
                        entry[8] = null;
                    } else {
                        page.trim(keepLevel + 1);
                    }
                }
            }
            // Runs from the top window down for every level, including 0 and 1 where no history
            // scan happens.
            for (int i = windows.size(); i-- > 0;) {
                ((BrowserWindow) windows.elementAt(i)).trimPages(keepLevel);
            }
            if (keepLevel >= 1) {
                BrowserWindow.flushImages(null);
            }
        } catch (OutOfMemoryError e) {
            // drop every cached page that is not currently shown
            for (int i = 0; i < historyPages.size(); i++) {
                // A page that is still some window's base page stays cached, so the visible
                // content survives.
                Object[] entry = (Object[]) historyPages.elementAt(i);
                Page page = (Page) entry[8];
                if (page != null && page.window.basePage != page) {
                    entry[8] = null;
                }
            }
            for (int i = 0; i < windows.size(); i++) {
                BrowserWindow window = (BrowserWindow) windows.elementAt(i);
                for (int j = 0; j < window.history.size(); j++) {
                    Object[] entry = (Object[]) window.history.elementAt(j);
                    Page page = (Page) entry[8];
                    if (page != null && page.window.basePage != page) {
                        entry[8] = null;
                    }
                }
            }
        }
        // Runs after both the normal and the out-of-memory path so the dropped pages are collected
        // at once.
        System.gc();
    }

    /**
     * Adds an entry with a cached page to entries once, skipping pages that are their window's
     * current base page. For a negative level victims stays sorted by lastAccess, oldest first,
     * and keeps five. For example with lastAccess 10 to 50 held, a page at 5 is inserted first and
     * the page at 50 is dropped.
     */
    private static void collectStale(int level, Vector victims, Vector entries, Object[] entry) {
        Page page;
        // entries.contains stops an entry reachable from two histories from being counted twice.
        if ((page = (Page) entry[8]) != null && !entries.contains(entry) && page.window.basePage != page) {
            entries.addElement(entry);
            if (!victims.contains(page)) {
                if (level < 0) {
                    // keep only the five least recently used pages
                    int pos;
                    // Finds the first victim accessed later than this page, so equal times keep
                    // their arrival order.
                    for (pos = 0; pos < victims.size() && ((Page) victims.elementAt(pos)).lastAccess <= page.lastAccess; pos++) {
                    }
                    victims.insertElementAt(page, pos);
                    if (victims.size() > 5) {
                        victims.removeElementAt(victims.size() - 1);
                        return;
                    }
                } else {
                    victims.addElement(page);
                }
            }
        }
    }

    /**
     * Drops the cached pages of the global history and of the root window's history; other
     * windows' histories keep theirs.
     */
    public static void clearCaches() {
        for (int i = 0; i < historyPages.size(); i++) {
            ((Object[]) historyPages.elementAt(i))[8] = null;
        }
        BrowserWindow window = (BrowserWindow) windows.firstElement();
        for (int i = 0; i < window.history.size(); i++) {
            ((Object[]) window.history.elementAt(i))[8] = null;
        }
    }

    public final void openUrl(String url) {
        pushWindow(url, null, null);
    }

    /**
     * True while the home page has not yet been loaded and a download address is configured; the
     * startup screen and the start page then follow the download instead.
     */
    private static boolean isSilentDownload() {
        if (!BrowserWindow.homeLoaded && BrowserWindow.downloadUrl != null && BrowserWindow.downloadUrl.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The first silent download start sets downloadStep to -1 so the startup bar begins without
     * partial steps.
     */
    private void openStartPage() {
        if (isSilentDownload()) {
            if (!BrowserWindow.downloadStarted) {
                BrowserWindow.downloadStarted = true;
                BrowserWindow.downloadStep = -1;
            }
            openUrl(BrowserWindow.downloadUrl);
            return;
        }
        openUrl(BrowserWindow.pageUrl(65));
    }

    /**
     * 524292 is TextField.URL (4) combined with NON_PREDICTIVE (0x80000); devices that reject it
     * get a 200 character unrestricted box.
     */
    private static TextBox createInputBox() {
        try {
            return new TextBox(BrowserWindow.getText(39), "", 400, 524292);
        } catch (IllegalArgumentException e) {
            return new TextBox(BrowserWindow.getText(39), "", 200, 0);
        }
    }

    /**
     * Searches from the top of the stack, so the topmost window showing that URL is returned, or
     * null.
     */
    public static BrowserWindow findWindow(String name) {
        for (int i = windows.size(); i-- > 0;) {
            BrowserWindow window = (BrowserWindow) windows.elementAt(i);
            if (window.basePage != null && name.equals(window.basePage.url)) {
                return window;
            }
        }
        return null;
    }

    /**
     * Searches from the top of the stack, so the topmost window with that flag is returned, or
     * null.
     */
    public static BrowserWindow findWindowByFlag(int flag) {
        for (int i = windows.size(); i-- > 0;) {
            BrowserWindow window = (BrowserWindow) windows.elementAt(i);
            if (window.isFlagged(flag)) {
                return window;
            }
        }
        return null;
    }

    /**
     * Decides which keys count as allowed: a press of an allowed key starts automatic repeat, and
     * while locked only allowed keys get through. With handleOnRelease, keys that are not allowed
     * wait for their release.
     */
    private static boolean isAllowedKey(int key) {
        if (hasTopWindow()) {
            // With a flag-16 window on top, every key except select, the left soft key and the
            // right soft key counts, and the right soft key also counts when command 26 is on it.
            if (key != -5 && key != -6 && (key != -7 || rightCmd == 26)) {
                return true;
            }
            return false;
        }
        int[] keys = passthroughKeys;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a change of orientation the icons are rebuilt and sizeChanged(-1, -1) forces the size
     * recalculation, since -1 never equals the stored size. A page laid out to fit the width
     * reloads when its width no longer matches, and a wider page can trigger a warning overlay.
     * softkeyInTitle is then set for both the changed and unchanged case.
     */
    public final void setLandscape(boolean landscape) {
        if (landscape != BrowserWindow.landscape) {
            BrowserWindow.landscape = landscape;
            // Even if the rebuild throws, softkeyInTitle is set to the same value as the code
            // after the block would set before the error is rethrown.
            try {
                Browser.instance.buildIcons();
                Browser.instance.sizeChanged(-1, -1);
                BrowserWindow window = findWindowByFlag(1);
                if (window != null && window.basePage != null) {
                    // Only fit-to-width pages are reloaded; others stay as laid out and may
                    // instead get the warning.
                    if (window.basePage.fitsWidth) {
                        if (window.basePage.contentWidth != screenW) {
                            window.reloadRequested = true;
                            window.reload();
                        }
                    } else if (window.basePage.contentWidth > screenW && BrowserWindow.warnWideContent) {
                        openUrl(new StringBuffer().append("overlay:").append(BrowserWindow.pageUrl(126)).toString());
                    }
                }
            } catch (Throwable e) {
                // The XOR matches the rule below: the label moves to the title in landscape
                // without touch, and wide screens over 300 pixels invert that.
                BrowserWindow.softkeyInTitle = (landscape && !BrowserWindow.isTouchCapable)
                        ^ (BrowserWindow.wideScreen && surfaceW > 300);
                throw e;
            }
        }
        // For example landscape without touch on a 320 pixel wide screen gives inTitle true, which
        // the wide screen rule turns into false.
        boolean inTitle = landscape && !BrowserWindow.isTouchCapable;
        if (BrowserWindow.wideScreen && surfaceW > 300) {
            BrowserWindow.softkeyInTitle = !inTitle;
            return;
        }
        BrowserWindow.softkeyInTitle = inTitle;
    }

    /**
     * Measures the soft key fonts, sizes the soft key and title bars and cuts the skin image into
     * the palette, bar, key and signal images. Because heights change, it ends by flushing images
     * and relayouting every window. It reads the labels of commands 0 to 14, so the command table
     * must be filled first.
     */
    public final void buildIcons() {
        // -128 marks an extent as not yet measured so measureFont can widen it from the labels
        // that follow.
        BrowserWindow.glyphBottom[BrowserWindow.fontIndex(0)] = -128;
        BrowserWindow.glyphTop[BrowserWindow.fontIndex(0)] = -128;
        BrowserWindow.glyphBottom[BrowserWindow.fontIndex(1)] = -128;
        BrowserWindow.glyphTop[BrowserWindow.fontIndex(1)] = -128;
        // measure the glyph extents of all soft key labels
        for (int i = 0; i <= 14; i++) {
            BrowserWindow.measureFont(BrowserWindow.fontIndex(0), commands[i].getLabel());
            BrowserWindow.measureFont(BrowserWindow.fontIndex(1), commands[i].getLabel());
        }
        for (int i = 20; i <= 23; i++) {
            BrowserWindow.measureFont(BrowserWindow.fontIndex(0), BrowserWindow.getText(i));
            BrowserWindow.measureFont(BrowserWindow.fontIndex(1), BrowserWindow.getText(i));
        }
        // Slots 6 and 7 copy the label extents of the two soft key fonts; after the reference
        // measure below they hold the difference, which paintLabelCentered uses as a centring
        // correction.
        BrowserWindow.glyphTop[6] = BrowserWindow.glyphBottom[BrowserWindow.fontIndex(0)];
        BrowserWindow.glyphTop[7] = BrowserWindow.glyphBottom[BrowserWindow.fontIndex(1)];
        BrowserWindow.glyphBottom[6] = BrowserWindow.glyphBottom[BrowserWindow.fontIndex(0)];
        BrowserWindow.glyphBottom[7] = BrowserWindow.glyphBottom[BrowserWindow.fontIndex(1)];
        for (int i = 0; i < 6; i++) {
            BrowserWindow.glyphBottom[i] = -128;
            BrowserWindow.glyphTop[i] = -128;
            BrowserWindow.measureFont(i, "");
        }
        BrowserWindow.glyphTop[6] -= BrowserWindow.glyphBottom[BrowserWindow.fontIndex(0)];
        BrowserWindow.glyphTop[7] -= BrowserWindow.glyphBottom[BrowserWindow.fontIndex(1)];
        BrowserWindow.glyphBottom[6] -= BrowserWindow.glyphBottom[BrowserWindow.fontIndex(0)];
        BrowserWindow.glyphBottom[7] -= BrowserWindow.glyphBottom[BrowserWindow.fontIndex(1)];
        // The soft key bar is the taller line height plus 3; touch devices other than type 6 add 4
        // more, and a qwerty keypad adds 6 on top of that.
        softkeyHeight = Math.max(BrowserWindow.lineHeight(0), BrowserWindow.lineHeight(1)) + 3;
        barHeight = Math.max(10, BrowserWindow.fontHeight(1)) + 3;
        if (BrowserWindow.isTouchCapable && BrowserWindow.deviceType != 6) {
            softkeyHeight += (BrowserWindow.qwertyKeypad ? 1 : 0) * 6 + 4;
        }
        // Small bars are raised to a minimum: a height of 12 becomes 14, 15 stays 15, 16 becomes
        // 18 and 20 stays 20.
        softkeyHeight = Math.max(softkeyHeight, softkeyHeight < 16 ? 14 : 18);
        palette = new int[42];
        barColors = new int[barHeight];
        Image image;
        // A skin resource in the JAR wins over the stored skin image 68; with neither, the palette
        // stays all zero and barImage is null.
        if ((image = BrowserWindow.loadResourceImage("/s.png")) == null) {
            image = BrowserWindow.loadImage(68);
        }
        if (image != null) {
            // the skin image holds the palette in row 21 and the bar icons
            image.getRGB(palette, 0, 42, 0, 21, 42, 1);
            for (int i = 0; i < 42; i++) {
                palette[i] = palette[i] & ~0;
            }
            // The signal and indicator icons are 20 x 22 cells at x 62 and 82, present only in
            // skins wide enough to hold them, and scaled to the title bar height.
            if (image.getWidth() > 62) {
                signalIcon = BrowserWindow.scaleImage(Image.createImage(image, 62, 0, 20, 22, 0), 1, barHeight, 1, false);
            }
            if (image.getWidth() > 82) {
                indicatorIcon = BrowserWindow.scaleImage(Image.createImage(image, 82, 0, 20, 22, 0), 1, barHeight, 1, false);
            }
            // The 20 x 20 cell at x 42 becomes the speed dial key image at one pixel less than the
            // soft key bar height.
            keyImage = BrowserWindow.scaleImage(Image.createImage(image, 42, 0, 20, 20, 0), 0, softkeyHeight - 1, 1, false);
            // The 42 x 22 bar slice is scaled to barHeight and kept as barImage; its first column
            // supplies one gradient colour per bar row.
            Image.createImage(image = BrowserWindow.scaleImage(Image.createImage(image, 0, 0, 42, 22, 0), 1, barHeight, 1,
                    false), 0, 0, 1, barHeight, 0).getRGB(barColors, 0, 1, 0, 0, 1, barHeight);
        }
        barImage = image;
        BrowserWindow.colors = palette;
        // Page icons are at most 16 pixels and leave at least 4 pixels of the bar free.
        iconSize = Math.min(16, barHeight - 4);
        BrowserWindow.flushImages(null);
        refreshWindows();
    }

    /**
     * Loads the soft key icon, the page status icons, the corner images and the signal icons; the
     * Page icon arrays and resourceData are static caches filled only on the first call.
     */
    public final void loadImages() {
        byte[] data = BrowserWindow.loadData(8);
        Object[] decoded = new Object[3];
        BrowserWindow.decodeImage(data, 0, data.length, 256, decoded);
        // On bars lower than 18 pixels the icon is scaled to 12 pixels high and its width is
        // recomputed from the new pixel count.
        if (softkeyHeight < 18) {
            decoded[0] = BrowserWindow.scalePixels((int[]) decoded[0], ((Integer) decoded[1]).intValue(),
                    ((Integer) decoded[2]).intValue(), 12, 1, true);
            decoded[1] = new Integer(((int[]) decoded[0]).length / 12);
            decoded[2] = new Integer(12);
        }
        softIcon = Image.createRGBImage((int[]) decoded[0], (Integer) decoded[1], (Integer) decoded[2], true);
        // Centres the icon in the soft key bar; paint subtracts the offset from the bar bottom.
        softIconOffset = (softkeyHeight - softIcon.getHeight() >> 1) - 1;
        softIconDim = BrowserWindow.tintImage(decoded, barColors, -softIconOffset);
        // The status sheet holds four 11 x 10 icons stacked from y 0; with alpha support the 4 x 4
        // corners and the 1 x 4 edge come from below them at y 40 and 44.
        if (Page.statusIcons == null) {
            Page.statusIcons = new Image[4];
            Image sheet;
            if ((sheet = BrowserWindow.loadImage(2)) != null) {
                Page.statusIcons[0] = BrowserWindow.cropImage(sheet, 0, 0, 11, 10, 0);
                Page.statusIcons[1] = BrowserWindow.cropImage(sheet, 0, 10, 11, 10, 0);
                Page.statusIcons[2] = BrowserWindow.cropImage(sheet, 0, 20, 11, 10, 0);
                Page.statusIcons[3] = BrowserWindow.cropImage(sheet, 0, 30, 11, 10, 0);
                if (BrowserWindow.hasAlpha) {
                    cornerTopLeft = BrowserWindow.cropImage(sheet, 0, 40, 4, 4, 0);
                    cornerTopRight = BrowserWindow.cropImage(sheet, 4, 40, 4, 4, 0);
                    cornerBottomLeft = BrowserWindow.cropImage(sheet, 0, 44, 4, 4, 0);
                    edgeImage = BrowserWindow.cropImage(sheet, 4, 44, 1, 4, 0);
                    edgeRotatedImage = BrowserWindow.cropImage(sheet, 4, 44, 1, 4, 6);
                }
            }
        }
        // Smooth alpha devices load up to six icons from image 71 on, dropping the last when fewer
        // icons are wanted or an exit command is shown; others load five from image 77.
        if (Page.signalIcons == null) {
            Page.signalIcons = new Image[6];
            if (BrowserWindow.hasSmoothAlpha) {
                int count = !BrowserWindow.fewerIcons && !BrowserWindow.hasExitCommand ? 6 : 5;
                for (int i = 0; i < count; i++) {
                    Page.signalIcons[i] = BrowserWindow.loadImage(71 + i);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    Page.signalIcons[i] = BrowserWindow.loadImage(77 + i);
                }
            }
        }
        // Loaded once and kept in a static for the lifetime of the class.
        if (resourceData == null) {
            resourceData = BrowserWindow.loadData(3);
        }
    }

    /**
     * Maps a command to the internal URL that carries out its action, matching by object identity
     * against the table. Commands without a mapping, such as the blank slot 23, give null, and
     * openUrl(null) does nothing, so a blank soft key is inert.
     */
    private static String commandUrl(Command command) {
        if (command == commands[0]) {
            return new StringBuffer().append("menu:").append(BrowserWindow.pageUrl(66)).toString();
        }
        if (command == commands[11]) {
            return new StringBuffer().append("dialog:").append(BrowserWindow.pageUrl(32)).toString();
        }
        if (command == commands[2]) {
            return new StringBuffer().append("menu:").append(BrowserWindow.pageUrl(68)).toString();
        }
        if (command == commands[4]) {
            return BrowserWindow.pageUrl(81);
        }
        if (command == commands[3]) {
            return BrowserWindow.pageUrl(110);
        }
        if (command == commands[9] || command == commands[36]) {
            return BrowserWindow.pageUrl(113);
        }
        if (command == commands[10]) {
            return BrowserWindow.pageUrl(114);
        }
        if (command == commands[1] || command == commands[29]) {
            return BrowserWindow.pageUrl(115);
        }
        if (command == commands[7]) {
            return BrowserWindow.pageUrl(116);
        }
        if (command == commands[5]) {
            return BrowserWindow.pageUrl(121);
        }
        if (command == commands[6]) {
            return BrowserWindow.pageUrl(122);
        }
        if (command == commands[12] || command == commands[38]) {
            return BrowserWindow.pageUrl(117);
        }
        if (command == commands[13]) {
            return BrowserWindow.homeUrl;
        }
        if (command == commands[20]) {
            return BrowserWindow.pageUrl(92);
        }
        if (command == commands[22]) {
            return BrowserWindow.pageUrl(96);
        }
        if (command == commands[8]) {
            return BrowserWindow.pageUrl(93);
        }
        if (command == commands[21]) {
            return BrowserWindow.pageUrl(94);
        }
        if (command == commands[17]) {
            return BrowserWindow.pageUrl(83);
        }
        if (command == commands[37]) {
            return "openp:http://www.browser.example/help/faq/#signed";
        }
        if (command == commands[27]) {
            return BrowserWindow.pageUrl(59);
        }
        if (command == commands[24]) {
            return BrowserWindow.pageUrl(51);
        }
        if (command == commands[25]) {
            return new StringBuffer().append("menu:").append(BrowserWindow.pageUrl(128)).toString();
        }
        if (command == commands[26]) {
            return BrowserWindow.pageUrl(132);
        }
        return null;
    }

    /**
     * Handles every command, from the canvas and from the text boxes and lists shown by this
     * class. The checks run in a set order: the MultiME preview, the swallow flag, stop while
     * input is pending, exit, closing a page 76 dialog, and then canvas commands become URLs.
     * Commands from other screens either return to the canvas or route the entered text.
     * Synchronized with the key and pointer handlers, which call it directly.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        // a command fired right after another one is swallowed once
        if (suppressCommand) {
            suppressCommand = false;
            return;
        }
        // Stop during a pending input submission only stops the page load and keeps the soft keys
        // as they are.
        if (command == commands[3] && topWindow().inputPending) {
            currentPage().stopLoading();
            return;
        }
        // A back command produced by the -11 key on flagged devices arms the swallow flag, so the
        // next command that arrives is ignored.
        if (BrowserWindow.swallowBack && command == commands[4] && lastKey == -11) {
            suppressCommand = true;
        }
        if (command == commands[14]) {
            Browser.exit();
            return;
        }
        // Any command first closes a page 76 dialog if one is on top, and that command is then
        // consumed.
        if (closeCurrent()) {
            return;
        }
        // Canvas soft key commands are carried out by loading the URL from commandUrl.
        if (displayable == this) {
            openUrl(commandUrl(command));
            return;
        }
        // Back and Cancel return to the canvas, except from a List where they go back to the
        // address box.
        Displayable switchTo = this;
        if (command != commands[4] && command != commands[10]) {
            // Commands other than OK, list select and help switch nowhere here: history opens a
            // list, 18 copies the current address into the box, and Clear empties it.
            if (command != commands[9] && command != List.SELECT_COMMAND && command != commands[19]) {
                switchTo = null;
                if (command == commands[15]) {
                    // show the list of recently typed addresses
                    if (BrowserWindow.restoreFullScreen) {
                        setFullScreenMode(false);
                    }
                    List list = new List(BrowserWindow.getText(6), 3);
                    for (int i = recentEntries.size() - 1; i >= 0; i--) {
                        list.append((String) recentEntries.elementAt(i), null);
                    }
                    list.setSelectCommand(commands[9]);
                    list.addCommand(commands[4]);
                    addExitCommand(list);
                    list.setCommandListener(this);
                    Browser.display.setCurrent(list);
                } else if (command == commands[18]) {
                    try {
                        BrowserWindow window;
                        if (BrowserWindow.pageIndex((window = findWindowByFlag(1)).basePage.url) == -1) {
                            inputBox.setString(window.basePage.url);
                        }
                    } catch (Throwable e) {
                        inputBox.setString("");
                    }
                } else if (command == commands[11] && inputBox != null && displayable == inputBox) {
                    inputBox.setString("");
                }
            } else if (displayable instanceof List) {
                // Selecting a history entry copies it into the address box and shows the box
                // again.
                List list = (List) displayable;
                int selectedIndex;
                if ((selectedIndex = list.getSelectedIndex()) >= 0) {
                    inputBox.setString(list.getString(selectedIndex));
                }
                switchTo = inputBox;
            } else if (displayable instanceof TextBox) {
                String text = ((TextBox) displayable).getString();
                // normalise line separators in text coming back from a TextBox
                if (currentPage() != null && currentPage().formMode != 97 && text.indexOf(10) != -1
                        || text.indexOf(8232) != -1 || text.indexOf(8233) != -1) {
                    StringBuffer clean = new StringBuffer(text);
                    // Separators are converted before the newline pass so they get the same
                    // treatment as typed newlines.
                    BrowserWindow.replaceChar(clean, 8233, 10);
                    BrowserWindow.replaceChar(clean, 8232, 10);
                    if (currentPage().formMode != 97) {
                        BrowserWindow.replaceChar(clean, 10, displayable == inputBox ? 0 : 32);
                    }
                    text = clean.toString();
                }
                // Text is routed by context: help opens page 47, a flag-16 window takes it
                // directly, page 109 runs a search with the selected engine, input type 127 fills
                // and submits a form field, page 60 opens a new window, and anything else the page
                // does not handle is treated as an address.
                if (command == commands[19]) {
                    openUrl(BrowserWindow.pageUrl(47));
                } else if (topWindow().isFlagged(16)) {
                    topWindow().submitText(text);
                } else if (BrowserWindow.pageIndex(currentPage().url) == 109) {
                    openLink((String) BrowserWindow.entryAt(BrowserWindow.searchEngines, BrowserWindow.selectedEngine)[0], text);
                } else if (topWindow().inputType == 127) {
                    // setInput returning 0 shows the overlay from page 46 instead of submitting;
                    // any Throwable leaves submitted false so the soft keys stay unchanged.
                    Page page = null;
                    BrowserWindow window = null;
                    boolean submitted = false;
                    try {
                        page = currentPage();
                        window = topWindow();
                        if (page.setInput(text) == 0) {
                            window.buildForm(new StringBuffer().append("overlay:").append(BrowserWindow.pageUrl(46))
                                    .toString(), null, null);
                        } else {
                            page.submit(1);
                            submitted = true;
                        }
                    } catch (Throwable e) {
                    }
                    // While the submission runs, the page's soft keys are saved and replaced by
                    // commands 24 and 3, and the pending flag lets Stop stop the load.
                    if (submitted) {
                        window.inputPending = true;
                        page.savedLeftCommand = page.leftCommand;
                        page.savedRightCommand = page.rightCommand;
                        page.leftCommand = 24;
                        page.rightCommand = 3;
                    }
                } else if (BrowserWindow.pageIndex(currentPage().url) == 60) {
                    BrowserWindow.show(new BrowserWindow(this, text));
                } else if (!currentPage().handleText(text, false)) {
                    // addRecent stores the text in the history and opens it.
                    addRecent(text);
                }
                // Devices needing confirmation get a 50 ms alert, which returns to the canvas by
                // itself, instead of an immediate switch.
                if (BrowserWindow.confirmInput) {
                    Alert alert = new Alert(BrowserWindow.productName, BrowserWindow.getText(22), null, AlertType.INFO);
                    alert.setTimeout(50);
                    Browser.display.setCurrent(alert, this);
                    switchTo = null;
                }
            }
        } else if (displayable instanceof List) {
            // Leaving the history list with Back or Cancel returns to the address box, not the
            // canvas.
            switchTo = inputBox;
        }
        // restore fullscreen when returning to the canvas
        if (BrowserWindow.restoreFullScreen && switchTo == this) {
            setFullScreenMode(true);
        }
        // A null target means the screen was already switched above or should stay as it is.
        if (switchTo != null) {
            Browser.display.setCurrent(switchTo);
        }
    }

    /**
     * True when the top window exists and carries flag 16; normalizeKey, mapKeyDirection,
     * isAllowedKey and needsSoftkeys all change behaviour while this holds.
     */
    private static boolean hasTopWindow() {
        BrowserWindow window;
        if ((window = topWindow()) != null && window.isFlagged(16)) {
            return true;
        }
        return false;
    }

    /**
     * Turns a raw device key code into the codes the rest of the class uses: -6 and -7 for the
     * soft keys, -5 for select, -8 for clear, Canvas game actions 1, 6, 2 and 5 for the
     * directions, and digits, '#' and '*' unchanged. Rules are tried in order, from input-window
     * keys and the device key map through key names and known code tables to getGameAction, and
     * the first match wins.
     */
    private int normalizeKey(int key) {
        boolean editing = hasTopWindow();
        if (editing && BrowserWindow.mapInputKey(key, -1, false) != -1) {
            return key;
        }
        // The clear and back keys map to this value: -7, or -6 in landscape, becoming -8 when
        // command 2 is on the left soft key or a flag-16 window is on top.
        int useLeftSoftkey = -7;
        if (BrowserWindow.landscape) {
            useLeftSoftkey = -6;
        }
        int cancelKey = useLeftSoftkey;
        if (leftCmd == 2 || editing) {
            useLeftSoftkey = -8;
        }
        // getKeyName throws IllegalArgumentException for codes the device does not define, so a
        // failure only leaves the name null.
        String keyName = null;
        try {
            keyName = getKeyName(key);
        } catch (Throwable t) {
        }
        int substIdx;
        // The device key map replaces a code by the character at the same position in keyMapTo.
        if (BrowserWindow.keyMapFrom != null && (substIdx = BrowserWindow.keyMapFrom.indexOf((char) key)) >= 0) {
            return BrowserWindow.keyMapTo.charAt(substIdx);
        }
        // Type 3 soft and back codes are fixed here before any name test; -11 becomes the cancel
        // key except on page 60, which takes the raw code.
        if (BrowserWindow.deviceType == 3) {
            if (key == -14) {
                return -6;
            }
            if (key == -13) {
                return -7;
            }
            if (key == -20 || key == -22) {
                return 0;
            }
            if (key == -11) {
                if (currentPage() != null && currentPage().url.equals(BrowserWindow.pageUrl(60))) {
                    return key;
                }
                return cancelKey;
            }
        }
        // Names are compared in lower case; a name containing "soft" ending in 1 or starting with
        // "left" is the left soft key, and ending in 2 or 4 or starting with "right" the right
        // one.
        if (keyName != null) {
            String name = keyName.toLowerCase();
            if (name.equals("sk2(left)")) {
                return -6;
            }
            if (name.equals("sk1(right)")) {
                return -7;
            }
            if (BrowserWindow.swapSoftkeys && key == -7) {
                return -6;
            }
            if (BrowserWindow.swapSoftkeys && key == -6) {
                return -7;
            }
            if (key == 105) {
                return -6;
            }
            if (key == -20 && name.equals("symbol")) {
                return -11;
            }
            if (name.indexOf("soft") >= 0) {
                char last = name.charAt(name.length() - 1);
                if (last == '1' || name.startsWith("left")) {
                    return -6;
                }
                if (last == '2' || last == '4' || name.startsWith("right")) {
                    return -7;
                }
            }
            if (name.equals("clear") || name.equals("backspace") || name.equals("back")) {
                return useLeftSoftkey;
            }
            if (name.equals("select") || name.equals("") || name.equals("send") || name.equals("fire")
                    || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                return -5;
            }
            if (name.equals("") || name.equals("navi-up") || name.equals("up arrow")) {
                return 1;
            }
            if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow")) {
                return 6;
            }
            if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow")) {
                return 2;
            }
            if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow")) {
                return 5;
            }
            if (name.equals("sidedown") || name.equals("")) {
                return -10;
            }
            if (name.equals("sideup") || name.equals("")) {
                return -9;
            }
            if (BrowserWindow.blackBerry) {
                if (pendingKey == 0 && (name.equals("0") || name.equals("space"))) {
                    return 56;
                }
                if (name.equals("trackball")) {
                    return -5;
                }
                if (name.equals("escape")) {
                    return key;
                }
                if (name.equals("backspace")) {
                    return useLeftSoftkey;
                }
            }
            if (name.equals("") || name.equals("")) {
                return -6;
            }
            if (name.equals("") || name.equals("")) {
                return -7;
            }
        }
        // These two codes are dropped as 0 on the named device types only; on others they fall
        // through to the tables below.
        if (key == -11 && BrowserWindow.deviceType == 0) {
            return 0;
        }
        if (key == -22 && BrowserWindow.deviceType == 2) {
            return 0;
        }
        // Codes used by various devices for the soft keys, select and clear are folded into the
        // canonical values.
        if (key == -6 || key == -21 || key == 21 || key == 65 || key == 66 || key == -202
                || key == 113 || key == 57345) {
            return -6;
        }
        if (key == -7 || key == -22 || key == 22 || key == 67 || key == 68
                || key == 106 || key == -203 || key == 112 || key == 57346) {
            return -7;
        }
        if (key == -5 || key == -10 || key == -20 || key == 20 || key == 23
                || key == -14 || key == -26 || key == -200 || key == 13) {
            return -5;
        }
        if (key == -8 || key == -11 || key == -16 || key == -19 || key == -204) {
            return useLeftSoftkey;
        }
        // Digits '0' to '9' (48 to 57), '#' and '*' are returned before getGameAction so number
        // keys never turn into directions, for example '2' into UP.
        switch (key) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return key;
            default:
                // Any other code becomes its game action if it has one, with FIRE (8) mapped to
                // select; codes without one are returned raw.
                int action;
                try {
                    action = getGameAction(key);
                } catch (Throwable t) {
                    return key;
                }
                if (action != 0) {
                    // FIRE maps to the select key
                    if (action == 8) {
                        return -5;
                    }
                    return action;
                }
                return key;
        }
    }

    /**
     * Keeps the OK command off or on the canvas; it is removed only when it is not on the left
     * soft key, and added when no other command occupies the soft keys.
     */
    public final void setOkShown(boolean visible) {
        if (!visible && leftCmd != 1) {
            removeCommand(commands[1]);
        } else if (leftCmd != 36 && middleCmd == 23 && (!topWindow().isFlagged(8) || leftCmd != 7)) {
            addCommand(commands[1]);
        }
        showOk = visible;
    }

    /**
     * In landscape the arrow keys rotate with the screen so up on the keypad still moves up on
     * screen. Keys a flag-16 window uses for input are left alone.
     */
    private int mapKeyDirection(int key) {
        if (hasTopWindow() && BrowserWindow.mapInputKey(key, -1, false) != -1) {
            return key;
        }
        if (BrowserWindow.landscape) {
            switch (key) {
                case 1:
                    return 2;   // UP -> LEFT
                case 2:
                    return 6;   // LEFT -> DOWN
                case 5:
                    return 1;   // RIGHT -> UP
                case 6:
                    return 5;   // DOWN -> RIGHT
                default:
                    // Digits rotate only while no speed dial prefix timer runs, so the second key
                    // of a dial keeps its face value.
                    if (softTask == null) {
                        switch (key) {
                            case 50:
                                return 52; // '2' -> '4'
                            case 52:
                                return 56; // '4' -> '8'
                            case 54:
                                return 50; // '6' -> '2'
                            case 56:
                                return 54; // '8' -> '6'
                            default:
                                break;
                        }
                    }
                    // Wide screens over 300 pixels keep the soft keys unswapped.
                    if (BrowserWindow.wideScreen && surfaceW > 300) {
                        break;
                    }
                    if (key == -6) {
                        return -7;
                    }
                    if (key == -7) {
                        return -6;
                    }
                    break;
            }
        }
        return key;
    }

    /**
     * Returns the topmost window containing the point, else the soft key command under it, else
     * null. The bar is split into three zones, with the left and right zones each at least a third
     * of the width.
     */
    private Object hitTest(int x, int y) {
        // see if any window claims the point first
        for (int i = windows.size(); i-- > 0;) {
            BrowserWindow window = (BrowserWindow) windows.elementAt(i);
            if (window.contains(x, y)) {
                return window;
            }
        }
        // Recomputes the soft key assignment so the zones below match what was last drawn.
        repaintSoftkeys();
        if (needsSoftkeys() && y > contentHeight - softkeyHeight) {
            // With width 240, a 30 pixel left label and a 40 pixel right label, leftEnd 34 is
            // raised to 80 and rightStart 196 is lowered to 160; x below 80 hits the left key, 80
            // to 160 the middle, above 160 the right.
            int leftEnd = BrowserWindow.stringWidth(1, commands[leftCmd].getLabel()) + 4;
            int rightStart = rightCmd == 12
                    ? screenW - BrowserWindow.stringWidth(1, commands[rightCmd].getLabel()) - softIcon.getWidth() - 6
                    : screenW - BrowserWindow.stringWidth(1, commands[rightCmd].getLabel()) - 4;
            // each soft key covers at least a third of the bar
            if (leftEnd < screenW / 3) {
                leftEnd = screenW / 3;
            }
            // The right zone also covers the soft key icon when command 12 is on the right.
            if (rightStart > screenW / 3 << 1) {
                rightStart = screenW / 3 << 1;
            }
            if (x < leftEnd) {
                return commands[leftCmd];
            }
            if (x >= leftEnd && x <= rightStart) {
                return commands[middleCmd];
            }
            if (x > rightStart) {
                return commands[rightCmd];
            }
        }
        return null;
    }

    /**
     * Runs every 40 ms on the timer thread. Repeats are not delivered here: the method only marks
     * one as due and asks for a frame, and paint sends it through handleKey.
     */
    public final synchronized void onRepeatTimer() {
        long now = System.currentTimeMillis();
        // The next repeat is due 40 ms later, so a held key repeats about 25 times a second after
        // the initial delay.
        if (state >= 0 && now >= repaintAt) {
            repaintAt = now + 40;
            repaintPending = true;
            requestFrame();
            return;
        }
        // stop the timer after a long idle period
        if (now >= repaintAt + 20000) {
            // After 20 seconds with no repeat due the timer stops, and the next key press starts a
            // new one.
            keyRepeatTask.cancel();
            keyRepeatTask = null;
        }
    }

    /**
     * Clears any speed dial prefix and its timer, closes a dialog showing page 76 if it is on top,
     * and repaints the bar. Returns whether a window was closed. Needs a top window.
     */
    private boolean closeCurrent() {
        boolean closed = false;
        pendingKey = 0;
        if (softTask != null) {
            softTask.cancel();
            softTask = null;
        }
        // Only a dialog (flag 8) showing that page is closed here; other dialogs stay.
        if (topWindow().isFlagged(8) && currentPage().url.equals(BrowserWindow.pageUrl(76))) {
            closeWindow(topWindow());
            closed = true;
        }
        requestRepaint();
        return closed;
    }

    /**
     * Handles one canonical key with its repeat count, ignored until startup is done. Speed dial
     * prefixes come first, then the soft keys, the clear key on list pages and the middle command.
     * Every other key goes to the top window's keyPressed.
     */
    private void handleKey(int key, int repeat) {
        if (ready && !starting) {
            repaintSoftkeys();
            pointerMode = false;
            if (hintTask != null) {
                hintTask.cancel();
                hintTask = null;
            }
            // The type 3 back code acts as the Back command directly.
            if (BrowserWindow.deviceType == 3 && key == -11) {
                commandAction(commands[4], this);
                return;
            }
            BrowserWindow window = topWindow();
            // Speed dial keys work on the main window (flag 1), and on dialogs (flag 8) for every
            // key except the arrows.
            boolean shortcuts;
            if (window.isFlagged(1)) {
                shortcuts = true;
            } else if (window.isFlagged(8)) {
                shortcuts = key != 1 && key != 6 && key != 2 && key != 5;
            } else {
                shortcuts = false;
            }
            if (shortcuts) {
                // For example '#' then '3' within 1.5 seconds: the first press stores 35 in
                // pendingKey, and the second calls speedDialUrl(35, '3') and opens the result.
                int prefix = pendingKey;
                if (BrowserWindow.qwertyKeypad && "".indexOf(key) != -1) {
                    switch (key) {
                        case 115:
                            key = 42;
                            break;
                        case 121:
                        case 122:
                            key = 35;
                            break;
                        default:
                            break;
                    }
                }
                // second key of a '#' or '*' speed dial
                if (prefix != 0) {
                    if (BrowserWindow.homeLoaded && !starting) {
                        String url = BrowserWindow.speedDialUrl(prefix, key, false);
                        closeCurrent();
                        openUrl(url);
                    }
                    return;
                }
                // A prefix starts only once the home page has loaded, nothing is loading and the
                // main window is on top; otherwise '#' and '*' are simply consumed.
                if (key == 35 || key == 42) {
                    if (BrowserWindow.homeLoaded && !starting && !drawSoftkeys(null) && window.isFlagged(1)) {
                        pendingKey = key;
                        requestRepaint();
                        softTask = new PeriodicTask(4);
                        timer.schedule(softTask, 1500);
                    }
                    return;
                }
            }
            // Soft keys fire whatever command is currently assigned; with the platform command
            // menu the platform sends commands itself, so these keys do nothing here.
            if (key == -6) {
                if (BrowserWindow.nativeCommands) {
                    return;
                }
                commandAction(commands[leftCmd], this);
            } else if (key == -7) {
                if (BrowserWindow.nativeCommands) {
                    return;
                }
                commandAction(commands[rightCmd], this);
            } else if (key == -8 && window != null && window.basePage != null && window.selectionIndex() != -1) {
                // The clear key on these list pages opens the page's item dialog for the selected
                // entry; on page 109 only entries after the first have one.
                int page = BrowserWindow.pageIndex(window.basePage.url);
                int dialog = -1;
                switch (page) {
                    case 90:
                        dialog = 99;
                        break;
                    case 91:
                        dialog = 50;
                        break;
                    case 109:
                        if (window.selectionIndex() > 0) {
                            dialog = 43;
                            break;
                        }
                        dialog = -1;
                        break;
                    case 136:
                        dialog = 139;
                        break;
                    default:
                        break;
                }
                if (dialog != -1) {
                    openUrl(new StringBuffer().append("dialog:").append(BrowserWindow.pageUrl(dialog)).toString());
                }
            } else if (key == -5 && middleCmd > 0 && middleCmd != 23 && middleCmd != 29) {
                // Command 28 in the middle forwards to the left soft key command when one is set.
                if (middleCmd == 28 && leftCmd > -1) {
                    commandAction(commands[leftCmd], this);
                    return;
                }
                commandAction(commands[middleCmd], this);
                return;
            }
            // Soft key presses reach here too, so the window also sees them after the command ran.
            window.keyPressed(key, repeat);
            if (BrowserWindow.externalRepaint) {
                PeriodicTask.requestPaint();
                return;
            }
            repaint();
        }
    }

    /**
     * The three public key callbacks pass codes to MultiME; the __key methods below hold this
     * class's own handling.
     */
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Finishes a pointer press: the final position is passed as a drag first, then the release
     * goes to a pressed type-1 window, or fires the pressed soft key only if the pointer is still
     * over it. Clearing pressedTarget at the end lets keys through again.
     */
    public final synchronized void pointerReleased(int x, int y) {
        BrowserWindow.onUserActivity();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputSource(1);
        if (BrowserWindow.locked) {
            return;
        }
        int px = mapPointerX(x, y);
        int py = mapPointerY(x, y);
        // The drag call may switch the target to another window or drop a soft key target the
        // pointer has left.
        pointerDragged(x, y);
        Object target = pressedTarget;
        if (target instanceof BrowserWindow && ((BrowserWindow) target).type == 1) {
            ((BrowserWindow) pressedTarget).pointerReleased(px, py);
        } else if (hitTest(px, py) == pressedTarget && pressedTarget instanceof Command) {
            commandAction((Command) pressedTarget, this);
            requestRepaint();
        }
        // Cleared for every release, even one that fired nothing.
        pressedTarget = null;
    }

    /**
     * Queries for http addresses are URL-encoded before buildUrl combines them; for other schemes
     * the query is passed as typed.
     */
    public final void openLink(String url, String query) {
        if (url.startsWith("http://")) {
            query = BrowserWindow.encodeUrl(query, true);
        }
        openUrl(new StringBuffer().append("").append(BrowserWindow.buildUrl(url, "", query)).toString());
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    /**
     * Starts a pointer press: cancels any long press and key repeat and counts the press. Soft
     * keys fire menus at once and highlight otherwise. A type-1 window first closes every window
     * above it.
     */
    public final synchronized void pointerPressed(int x, int y) {
        cancelLongPress();
        resetHold();
        pointerMode = true;
        // The long press timer below captures this count so only this press can trigger it.
        pressCount++;
        BrowserWindow.onUserActivity();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputSource(1);
        if (BrowserWindow.locked) {
            return;
        }
        int px = mapPointerX(x, y);
        int py = mapPointerY(x, y);
        // Coordinates are mapped to the logical screen before the hit test, while the raw ones are
        // passed on to pointerReleased.
        pressedTarget = hitTest(px, py);
        if (pressedTarget instanceof Command) {
            // menu soft keys open on press
            if (BrowserWindow.hasPrefix(commandUrl((Command) pressedTarget), "menu:")) {
                pointerReleased(x, y);
                // After the menu opens, the rest of this press is routed to the new top window so
                // dragging and releasing select in the menu.
                pressedTarget = topWindow();
            }
            requestRepaint();
            return;
        }
        Object target = pressedTarget;
        // A press that closed popups above a window is consumed unless that window has flag 2;
        // then pressedTarget is cleared so drags and the release do nothing.
        if (target instanceof BrowserWindow && ((BrowserWindow) target).type == 1) {
            if (!closeAbove((BrowserWindow) pressedTarget) || ((BrowserWindow) pressedTarget).isFlagged(2)) {
                // fire a long press if this press is still held after a second
                timer.schedule(new TimerTask() {
                    private final int press = pressCount;

                    public void run() {
                        onLongPress(press);
                    }
                }, 1000);
                ((BrowserWindow) pressedTarget).pointerPressed(px, py);
                return;
            }
            // Presses on windows of other types are not tracked.
            pressedTarget = null;
        }
    }

    /**
     * Stores the trimmed text at the end of the history, moving an existing copy, then opens it.
     * The oldest entry goes only when more than 30 are held, so the list settles at 31 entries.
     */
    public final void addRecent(String url) {
        String trimmed;
        if (!(trimmed = url.trim()).equals("") && trimmed.length() > 0) {
            // Removing the earlier copy first keeps each address once and moves it to the newest
            // position.
            if (recentEntries.contains(trimmed)) {
                recentEntries.removeElement(trimmed);
            }
            if (recentEntries.size() > 30) {
                recentEntries.removeElement(recentEntries.firstElement());
            }
            recentEntries.addElement(trimmed);
            openUrl(new StringBuffer().append("").append(trimmed).toString());
        }
    }

    /**
     * Pops windows until target is on top and returns whether any closed; while a progress value
     * is shown nothing is closed.
     */
    public final boolean closeAbove(BrowserWindow target) {
        if (BrowserWindow.progressValue >= 0) {
            return false;
        }
        boolean closed = false;
        BrowserWindow top;
        while ((top = (BrowserWindow) windows.elementAt(windows.size() - 1)) != target) {
            closeWindow(top);
            closed = true;
        }
        return closed;
    }

    /**
     * Routes drags to the pressed type-1 window, passing the drag to another type-1 window with
     * flag 2 when the pointer moves over it. A drag that leaves a pressed soft key cancels that
     * press and removes its highlight.
     */
    public final synchronized void pointerDragged(int x, int y) {
        BrowserWindow.onUserActivity();
        BrowserWindow.recordInput(x);
        BrowserWindow.recordInput(y);
        BrowserWindow.setInputSource(1);
        if (BrowserWindow.locked) {
            return;
        }
        int px = mapPointerX(x, y);
        int py = mapPointerY(x, y);
        Object target = pressedTarget;
        if (target instanceof BrowserWindow && ((BrowserWindow) target).type == 1) {
            // Switching targets mid-drag lets a drag slide from one flag-2 window into another.
            Object hit = hitTest(px, py);
            if (hit instanceof BrowserWindow && ((BrowserWindow) hit).type == 1 && ((BrowserWindow) hit).isFlagged(2)) {
                pressedTarget = hit;
            }
            ((BrowserWindow) pressedTarget).pointerDragged(px, py);
            return;
        }
        // Leaving the pressed soft key clears the target, so the release fires nothing.
        if (hitTest(px, py) != pressedTarget) {
            pressedTarget = null;
            requestRepaint();
        }
    }

    /**
     * The soft key bar is hidden only when the screen is in full-screen mode with no flag-16
     * window and the current page has no soft key commands, or when the platform menu is used, and
     * nothing is loading. drawSoftkeys(null) also refreshes leftCmd and rightCmd as a side effect.
     */
    public final boolean needsSoftkeys() {
        if ((BrowserWindow.fullScreen && !hasTopWindow()
                && (windows.size() <= 0 || currentPage().leftCommand <= 0 && currentPage().rightCommand <= 0)
                || BrowserWindow.nativeCommands) && !drawSoftkeys(null)) {
            return false;
        }
        return true;
    }

    /**
     * Not idle only when the last input was a key and the top window has a page; paint draws the
     * top window's overlay only then.
     */
    public final boolean isIdle() {
        if (!pointerMode && topWindow().basePage != null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null only when the stack is empty; otherwise the last window added.
     */
    public static BrowserWindow topWindow() {
        if (windows.isEmpty()) {
            return null;
        }
        return (BrowserWindow) windows.lastElement();
    }

    /**
     * Stops key repeat when the canvas is hidden, since the release may never arrive.
     */
    public final synchronized void hideNotify() {
        resetHold();
    }

    /**
     * Hour -1 makes formatTime take the hour from the current local time.
     */
    public final void refreshTitle() {
        clockText = formatTime(-1, true, null);
    }

    /**
     * The title bar is drawn unless the screen is full-screen and the soft key label is not moved
     * into the title or the bar is not needed.
     */
    public final boolean isInteractive() {
        if (BrowserWindow.fullScreen && (!BrowserWindow.softkeyInTitle || !needsSoftkeys())) {
            return false;
        }
        return true;
    }

    /**
     * Window layouts depend on the full-screen flag, so all are relayouted before the repaint.
     */
    public final void toggleFullScreen() {
        BrowserWindow.fullScreen = !BrowserWindow.fullScreen;
        refreshWindows();
        repaint();
    }

    /**
     * A shown canvas starts with no key held and a full repaint.
     */
    public final synchronized void showNotify() {
        resetHold();
        repaint();
    }

    /**
     * Updates the logical and physical sizes after the canvas changed size. The shadow images and
     * any mismatched off-screen buffer are dropped and every page layout is invalidated. Nothing
     * happens before run has stored the first size, or when the size is unchanged.
     */
    public final synchronized void sizeChanged(int w, int h) {
        // setLandscape calls this with -1 and -1, which always differs from a stored size and
        // forces the update.
        if (surfaceW != 0 && surfaceH != 0 && (w != surfaceW || h != surfaceH)) {
            int width = getWidth();
            int height = getHeight();
            if (BrowserWindow.landscape) {
                screenW = height;
                contentHeight = width;
            } else {
                contentHeight = height;
                screenW = width;
            }
            surfaceW = width;
            surfaceH = height;
            topShadow = null;
            shadowImage = null;
            // Recomputes softkeyInTitle for the new width; the orientation is unchanged, so no
            // rotation work runs.
            setLandscape(BrowserWindow.landscape);
            for (int i = 0; i < windows.size(); i++) {
                BrowserWindow window;
                if ((window = (BrowserWindow) windows.elementAt(i)).basePage != null) {
                    window.basePage.invalidateLayout();
                }
            }
            refreshWindows();
            // The buffer is kept only if it still matches the logical screen; the landscape square
            // buffer is narrower and is released here on any size change.
            if (screenBgImage != null && (screenBgImage.getWidth() != screenW
                    || screenBgImage.getHeight() != contentHeight)) {
                // release the off-screen buffer and its accounted memory
                int imageSize = screenBgImage.getWidth() * screenBgImage.getHeight() << 1;
                // Counted as 2 bytes per pixel, doubled above 65536 colours; 240 x 320 gives
                // 153600 or 307200 bytes, the same amount paint added.
                if (Browser.display.numColors() > 65536) {
                    imageSize <<= 1;
                }
                BrowserWindow.imageMemory -= imageSize;
                screenBgSprite = null;
                screenBgImage = null;
            }
            repaint();
        }
    }

    /**
     * Queues at most one repaint per frame; type 6 devices paint at once. animating asks paint to
     * request another frame after this one.
     */
    public static void requestFrame() {
        if (!animRequested) {
            animRequested = true;
            Browser.instance.repaint();
            // These devices service the repaint immediately instead of leaving it queued.
            if (BrowserWindow.deviceType == 6) {
                Browser.instance.serviceRepaints();
            }
        }
        animating = true;
    }

    /**
     * Returns the animated value between start and target for the current frame, or target once
     * 160 ms have passed since startedAt, the value is reached or animations are off. While
     * moving, it keeps frames coming by setting the animation flags.
     */
    public static int interpolate(int current, int target, int start, int startedAt) {
        if (!BrowserWindow.animationsEnabled) {
            return target;
        }
        // eased movement from start to target over 160 ms
        int elapsed = Math.max(0, animPhase - startedAt);
        // startedAt is compared with animPhase, the millisecond clock paint stores as an int at
        // the start of each frame.
        if (current != target && elapsed < 160) {
            animRequested = true;
            animating = true;
            // The factor e(160(160 + e) - e²)/160³ runs from 0 to 1 over 160 ms and slows towards
            // the end; at 80 ms it is 0.625, so a move from 0 to 100 shows 62. The long arithmetic
            // avoids overflow, as 1000 * 160 * 25600 already exceeds an int.
            return start + (int) ((long) (target - start) * elapsed * (160 * (160 + elapsed) - elapsed * elapsed)
                    / 4096000L);
        }
        return target;
    }

    /**
     * Works out the soft key commands, the progress state and the bar text, and paints them when
     * given a Graphics. With null it only recomputes, which needsSoftkeys, hitTest and handleKey
     * rely on. Returns whether a progress bar is active, and false when no main window exists.
     */
    private boolean drawSoftkeys(Graphics graphics) {
        boolean busy = true;
        int total = 0;
        int done = 0;
        StringBuffer status = new StringBuffer();
        int style = 0;
        // Both soft keys are reset to blank on every call; only the branches below set them.
        leftCmd = 23;
        rightCmd = 23;
        // Progress sources are tried in order: the lock screen, a global progress value, a file
        // transfer and then the page load.
        if (BrowserWindow.locked) {
            total = 160;
            done = BrowserWindow.lockProgress;
        } else if (BrowserWindow.progressValue >= 0) {
            // Style 2 appends a percentage to the text.
            total = BrowserWindow.progressMax;
            done = BrowserWindow.progressValue;
            style = 2;
        } else if (BrowserWindow.deviceFileApi
                && (Browser.instance.renderer.downloadProgress >= 0 || BrowserWindow.uploadProgress >= 0)) {
            // When both are active the transfer with the larger progress count is shown, with Stop
            // on the right.
            boolean uploading = BrowserWindow.uploadProgress > Browser.instance.renderer.downloadProgress;
            total = uploading ? BrowserWindow.uploadTotal : Browser.instance.renderer.downloadTotal;
            done = uploading ? BrowserWindow.uploadProgress : Browser.instance.renderer.downloadProgress;
            rightCmd = 3;
            status.append(uploading ? "Uploading " : "Downloading ").append(done / 1000).append('/').append(total / 1000)
                    .append("");
        } else {
            // Without a main window there is nothing to show and the bar counts as not busy.
            if (findWindowByFlag(1) == null) {
                return false;
            }
            Page page;
            if ((page = findWindowByFlag(1).activePage()) == null && findWindowByFlag(4) != null) {
                page = findWindowByFlag(4).activePage();
            }
            // While a page loads, an open dialog's commands take the soft keys; otherwise the
            // right key shows stop command 38 when the page can stop, else command 3.
            if (page != null && !page.complete) {
                BrowserWindow dialog;
                if ((dialog = findWindowByFlag(8)) != null && dialog.basePage != null) {
                    leftCmd = dialog.basePage.leftCommand;
                    rightCmd = dialog.basePage.rightCommand;
                } else if (page != null && page.canStop()) {
                    rightCmd = 38;
                } else {
                    rightCmd = 3;
                }
                // Load states 1 and 2 show animated dots; states 3 and 4 show loaded and total
                // kilobytes.
                total = page.totalSize();
                done = page.progress();
                switch (page.loadState) {
                    case 1:
                        status.append(BrowserWindow.getText(20));
                        style = 1;
                        break;
                    case 2:
                        status.append(BrowserWindow.getText(22));
                        style = 1;
                        break;
                    case 3:
                    case 4:
                        status.append(BrowserWindow.getText(23));
                        status.append(' ').append(page.bytesLoaded() / 1000).append('/').append(total / 1000).append("");
                        break;
                    default:
                        break;
                }
            } else {
                // A finished page means no progress bar, and the top window's progress display is
                // hidden.
                busy = false;
                topWindow().hideProgress();
            }
        }
        // with native commands, keep the displayable's commands in sync with the soft keys
        if (BrowserWindow.nativeCommands) {
            // With the platform menu the command set is rebuilt only when one of the three soft
            // key commands changed since the last rebuild.
            if (leftCmd != prevLeft || rightCmd != prevRight || middleCmd != prevMiddle) {
                if (!starting) {
                    if (BrowserWindow.nativeCommands) {
                        // Every command except the blank slots 23 and 28 is removed and only those
                        // now on a soft key are added back; the middle command is not added,
                        // except on type-7 devices.
                        for (int i = 0; i < commands.length; i++) {
                            if (commands[i] != null && i != 23 && i != 28) {
                                removeCommand(commands[i]);
                                if (leftCmd == i || rightCmd == i || middleCmd == i) {
                                    // On type-7 devices OK goes through setOkShown and the exit
                                    // command is always present.
                                    if (BrowserWindow.blackBerry) {
                                        if (i == 1) {
                                            showOk = true;
                                        } else {
                                            addCommand(commands[i]);
                                        }
                                    } else if (i != middleCmd) {
                                        addCommand(commands[i]);
                                    }
                                }
                            }
                        }
                        // Remembering the set avoids removing and re-adding commands on every
                        // call.
                        prevLeft = leftCmd;
                        prevRight = rightCmd;
                        prevMiddle = middleCmd;
                    }
                    if (BrowserWindow.blackBerry) {
                        addCommand(commands[14]);
                        setOkShown(showOk);
                    }
                }
            }
            // With the platform menu and nothing loading there is nothing to paint.
            if (!busy) {
                return false;
            }
        }
        // Called without Graphics, the method only reports whether a progress bar is active.
        if (graphics == null) {
            return busy;
        }
        int leftWidth = 0;
        int rightWidth = 0;
        int y = contentHeight - softkeyHeight;
        int w = screenW;
        int h = softkeyHeight;
        // With the platform menu the labels are not painted, but a progress bar still is.
        if (!BrowserWindow.nativeCommands) {
            graphics.setColor(palette[26]);
            graphics.drawLine(0, y, w - 1, y);
            int pad;
            // When the soft key bar is taller than the title bar gradient, the gap above the
            // gradient is filled with its first colour.
            if ((pad = Math.max(0, h - barHeight)) > 0) {
                BrowserWindow.fillRect(graphics, 0, y + 1, screenW, pad, barColors[0]);
            }
            pad++;
            // The gradient rows are drawn below the outline line and any filler rows.
            for (int i = 0; i < barHeight; i++) {
                graphics.setColor(barColors[i]);
                graphics.drawLine(0, y + i + pad, w - 1, y + i + pad);
            }
            String left = commands[leftCmd].getLabel();
            String right = commands[rightCmd].getLabel();
            String middle = commands[middleCmd].getLabel();
            // With the label moved to the title, the left side of the bar stays empty; paintBar
            // draws it.
            if (BrowserWindow.softkeyInTitle) {
                left = "";
            }
            // Every label except the blank one gets 4 pixels of padding.
            leftWidth = BrowserWindow.stringWidth(0, left) + (leftCmd != 23 && !BrowserWindow.softkeyInTitle ? 4 : 0);
            int rightText = BrowserWindow.stringWidth(0, right);
            int rightDelta = rightCmd - 23;
            // adds 4 pixels of padding unless the command is the empty one
            rightWidth = rightText + ((rightDelta | -rightDelta) >>> 31 << 2);
            int middleText = BrowserWindow.stringWidth(1, middle);
            int middleDelta = middleCmd - 23;
            // The expression adds 4 for any index other than 23; for command 12, delta -11 gives
            // 4, and for command 23, delta 0 gives 0.
            int middleWidth = middleText + ((middleDelta | -middleDelta) >>> 31 << 2);
            // Each side label may use at most half of what the middle label leaves; with width 240
            // and a 40 pixel middle label that is 100 pixels each.
            if (leftWidth >= w - middleWidth >> 1 || rightWidth >= w - middleWidth >> 1) {
                left = BrowserWindow.truncate(0, left, (w - middleWidth >> 1) - 1, ".");
                leftWidth = BrowserWindow.stringWidth(0, left);
                right = BrowserWindow.truncate(0, right, (w - middleWidth >> 1) - 1, ".");
                rightWidth = BrowserWindow.stringWidth(0, right);
            }
            // The icon is shown for commands 12 and 38, and for command 3 while the active page
            // can stop.
            int showIcon = rightCmd != 12 && rightCmd != 38
                    && (rightCmd != 3 || topWindow().activePage() == null || !topWindow().activePage().canStop()) ? 0 : 1;
            if (softIcon != null) {
                int wanted = showIcon;
                if (softIcon.getWidth() + 1 + rightWidth < (w - middleWidth >> 1) - 1) {
                    showIcon = wanted & 1;
                } else {
                    showIcon = wanted & 0;
                }
            }
            if (showIcon != 0) {
                rightWidth += softIcon.getWidth();
            }
            // A pressed soft key is drawn highlighted in colour 2; an unpressed one uses colour 1.
            graphics.setColor(palette[1]);
            if (pressedTarget == commands[leftCmd] && commands[leftCmd] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, 0, y, leftWidth, softkeyHeight - 1);
                graphics.setColor(palette[2]);
            }
            paintLabelCentered(graphics, 0, left, 2, 20);
            graphics.setColor(palette[1]);
            if (pressedTarget == commands[rightCmd] && commands[rightCmd] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, w - rightWidth, y, rightWidth, softkeyHeight - 1);
                graphics.setColor(palette[2]);
                if (showIcon != 0) {
                    graphics.drawImage(softIcon, w - rightWidth + 1, contentHeight - softIcon.getHeight() - softIconOffset, 20);
                }
            } else if (showIcon != 0) {
                graphics.drawImage(softIconDim, w - rightWidth + 1, contentHeight - softIcon.getHeight() - softIconOffset, 20);
            }
            paintLabelCentered(graphics, 0, right, w - 2, 24);
            if (pressedTarget == commands[middleCmd] && commands[middleCmd] != commands[23]) {
                BrowserWindow.drawHighlight(graphics, (w >> 1) - (middleWidth >> 1), y, middleWidth, softkeyHeight - 1);
                graphics.setColor(palette[2]);
            }
            if (!BrowserWindow.softkeyInTitle) {
                paintLabelCentered(graphics, 1, middle, w >> 1, 17);
            }
        }
        // The progress bar fills the gap between the two side labels.
        if (busy) {
            // progress bar between the soft key labels
            int barY = contentHeight - softkeyHeight;
            int barW = screenW - rightWidth - leftWidth;
            int barH = softkeyHeight;
            int x = leftWidth;
            // done is clamped to 0..total, so a value beyond the total shows a full bar.
            int value = BrowserWindow.clamp(done, 0, total);
            graphics.setColor(palette[26]);
            graphics.drawRect(x, barY, barW - 1, barH);
            x++;
            barY++;
            barW -= 2;
            // For example a 100 pixel gap leaves 98 inside the outline, and 30 of 60 done fills 49
            // pixels; a total of 0 fills nothing.
            int filled = total != 0 ? barW * value / total : 0;
            BrowserWindow.fillGradient(graphics, x, barY, filled, barH, palette[38], palette[39]);
            int rest = barW - filled;
            BrowserWindow.fillGradient(graphics, x + filled, barY, rest, barH, palette[29], palette[30]);
            // Up to three bevel columns are drawn at the fill edge, each only when the unfilled
            // part is wide enough for it.
            if (rest >= 1) {
                graphics.setColor(palette[21]);
                graphics.drawLine(x + filled, barY, x + filled, barY + barH - 2);
            }
            if (rest >= 2) {
                graphics.setColor(palette[22]);
                graphics.drawLine(x + 1 + filled, barY, x + 1 + filled, barY + barH - 2);
                graphics.drawLine(x + 1 + filled, barY, barW, barY);
            }
            if (rest >= 3) {
                graphics.setColor(palette[23]);
                graphics.drawLine(x + 2 + filled, barY + 1, x + 2 + filled, barY + barH - 2);
                graphics.drawLine(x + 2 + filled, barY + 1, barW, barY + 1);
            }
            graphics.setColor(palette[28]);
            // For example 45 of 60 appends " 75%"; the divisor is at least 1, so a zero total
            // gives 0%.
            if (style == 2) {
                status.append(' ').append(value * 100 / Math.max(total, 1)).append('%');
            }
            int length = status.length();
            int textWidth = BrowserWindow.stringWidth(0, status.toString());
            if (style == 1) {
                // animated dots
                status.append("...".substring(0, (int) (System.currentTimeMillis() - startTime >> 9) & 3));
            }
            // The width used for centring was measured before the dots were added, so the text
            // does not move while they animate.
            String text = status.toString();
            // Overflowing text is truncated with the dots, or with "...", as the ellipsis.
            if ((barW - textWidth >> 1) + BrowserWindow.stringWidth(0, text) > barW) {
                status.delete(0, length);
                if (style != 1) {
                    status.insert(0, "...");
                }
                text = BrowserWindow.truncate(0, text, barW, status.toString());
                textWidth = BrowserWindow.stringWidth(0, text);
            }
            paintLabelCentered(graphics, 0, text, x + (barW >> 1) - (textWidth >> 1), 20);
        } else if (middleCmd == 23) {
            // The clock or speed dial keys are drawn only if half of their width fits next to each
            // label; with width 240 and a 40 pixel clock each label must stay below 99 pixels.
            int clockWidth = BrowserWindow.stringWidth(0, clockText);
            if (leftWidth + (clockWidth >> 1) + 1 < w >> 1 && rightWidth + (clockWidth >> 1) + 1 < w >> 1) {
                // A pending prefix is shown with a blank second key; otherwise the keys of a speed
                // dial leading to the current page are looked up.
                int first = pendingKey;
                char second = ' ';
                Page page;
                String target;
                // show the speed dial keys that lead to the current page
                if (first == 0 && (page = topWindow().basePage) != null && page.hasShortcut()
                        && (target = topWindow().basePage.shortcutUrl()) != null) {
                    char[] keys = new char[2];
                    if (BrowserWindow.hasPrefix(target, "speeddial:")) {
                        target = target.substring(12);
                    }
                    search:
                    for (int k = 0; k < 2; k++) {
                        char prefix = "#*".charAt(k);
                        for (int j = 0; j < "".length(); j++) {
                            char digit = "".charAt(j);
                            String url;
                            if ((url = BrowserWindow.speedDialUrl(prefix, digit, false)) != null && (url.equals(target)
                                    || url.equals(new StringBuffer().append("").append(target).toString())
                                    || url.equals(new StringBuffer().append("nint:").append(target).toString())
                                    || url.startsWith("feed:start") && target.startsWith("feed:start"))) {
                                keys[0] = prefix;
                                keys[1] = digit;
                                break search;
                            }
                        }
                    }
                    // On a flag-2 window the first sight of a matching dial schedules the hint
                    // task instead of showing the keys.
                    if (topWindow().isFlagged(2) && !hintSeen) {
                        if (keys[0] != '\0' && hintTask == null) {
                            hintTask = new PeriodicTask(24);
                            timer.schedule(hintTask, 1500);
                        }
                    } else {
                        first = keys[0];
                        second = keys[1];
                    }
                }
                // Two key images meet at the centre, the prefix on the left and the digit on the
                // right; without keys the clock is shown.
                if (first != 0) {
                    graphics.drawImage(keyImage, (w >> 1) - 1, y + 1, 24);
                    graphics.drawImage(keyImage, w >> 1, y + 1, 20);
                    graphics.setColor(palette[31]);
                    paintLabelCentered(graphics, 1, String.valueOf((char) first), (w - keyImage.getWidth() >> 1) - 1, 17);
                    paintLabelCentered(graphics, 1, String.valueOf(second), w + keyImage.getWidth() >> 1, 17);
                } else {
                    graphics.setColor(palette[1]);
                    paintLabelCentered(graphics, 0, clockText, w >> 1, 17);
                }
            }
        }
        return busy;
    }

    /**
     * Paints the startup screen until run has finished, then the window stack. Drawing goes
     * through an off-screen buffer when double buffering is forced or the screen is rotated.
     * Pending key repeats are delivered here, and another frame is requested while animations run.
     * Any Throwable while drawing ends in recoverMemory(2).
     */
    public final synchronized void paint(Graphics graphics) {
        if (!ready || starting) {
            // startup screen with progress bar
            try {
                BrowserWindow.fillRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 16777215);
                if (startupImg == null) {
                    startupImg = BrowserWindow.loadImage(69);
                }
                if (startupImg != null) {
                    graphics.drawImage(startupImg, getWidth() >> 1, getHeight() >> 1, 3);
                }
                // Five startup stages of 256 out of 1280; paintCount 2 gives 768, so the bar is
                // 60% of its 80% width.
                int total = 1280;
                int progress = 256 * (1 + paintCount);
                StringBuffer text;
                // A silent download adds 512 per part to the total; the current part creeps
                // forward over 30 seconds while downloadStep stays the same.
                if (isSilentDownload()) {
                    text = new StringBuffer(BrowserWindow.getText(113));
                    total = 1280 + 512 * BrowserWindow.downloadParts.length;
                    if (BrowserWindow.downloadDone) {
                        progress += 512 * BrowserWindow.downloadParts.length;
                    } else {
                        progress += 512 * Math.max(0, BrowserWindow.downloadStep);
                        // When the step changed, the time and step are recorded and no creep is
                        // added for this paint.
                        if (BrowserWindow.downloadStep == lastSpinner && BrowserWindow.downloadStep != -1) {
                            progress += 512 * BrowserWindow.clamp((int) (System.currentTimeMillis() - lastTickTime), 0, 30000)
                                    / 30000;
                        } else {
                            lastTickTime = System.currentTimeMillis();
                            lastSpinner = BrowserWindow.downloadStep;
                        }
                    }
                } else {
                    text = new StringBuffer(BrowserWindow.getText(134));
                }
                // The bar is 10 pixels high, starts at a tenth of the width and sits 15 pixels
                // plus one font height above the bottom, with the status text below it.
                int boxY = getHeight() - BrowserWindow.menuFonts[0].getHeight() - 15;
                graphics.setColor(11277844);
                // Width = 0.8 * width * progress / total, worked in integers.
                graphics.fillRect(getWidth() / 10, boxY, (getWidth() << 3) * progress / (10 * total), 10);
                graphics.setColor(0);
                graphics.drawRect(getWidth() / 10, boxY, (getWidth() << 3) / 10, 10);
                graphics.setColor(0);
                graphics.setFont(BrowserWindow.menuFonts[0]);
                graphics.drawString(text.toString(), getWidth() >> 1, getHeight() - 2, 33);
                return;
            } catch (Throwable t) {
            }
        } else {
            startupImg = null;
            // The buffer is created lazily on the first frame that needs it and dropped by
            // sizeChanged when the size changes.
            if (BrowserWindow.forceDoubleBuffer || BrowserWindow.landscape) {
                if (screenBgImage == null) {
                    try {
                        // The landscape buffer holds the logical screen, physical height by
                        // physical width, and is drawn to the screen through a sprite rotated 90
                        // degrees; the square variant is only as wide as the shorter side and is
                        // filled in slices.
                        if (BrowserWindow.landscape) {
                            // rotated rendering goes through a sprite
                            screenBgImage = Image.createImage(BrowserWindow.squareRotationBuffer
                                    ? Math.min(surfaceH, surfaceW) : surfaceH, surfaceW);
                            screenBgSprite = new Sprite(screenBgImage);
                            screenBgSprite.setTransform(Sprite.TRANS_ROT90);
                            screenBgSprite.setPosition(0, 0);
                        } else {
                            screenBgImage = Image.createImage(surfaceW, surfaceH);
                        }
                        // A failure to create the buffer frees cached pages and skips this frame
                        // instead of painting unbuffered.
                        screenBgGraphic = screenBgImage.getGraphics();
                        // accounted at the size the buffer was made, as sizeChanged releases it
                        int imageSize = screenBgImage.getWidth() * screenBgImage.getHeight() << 1;
                        if (Browser.display.numColors() > 65536) {
                            imageSize <<= 1;
                        }
                        // Added here and subtracted in sizeChanged with the same size formula, so
                        // the accounted image memory stays balanced.
                        BrowserWindow.imageMemory += imageSize;
                    } catch (Throwable t) {
                        recoverMemory(2);
                        return;
                    }
                }
                // From here on graphics is the buffer, and graphicBuf holds the screen for the
                // copy at the end of each slice.
                try {
                    graphicBuf = graphics;
                    graphics = screenBgGraphic;
                    graphics.setClip(0, 0, screenBgImage.getWidth(), screenBgImage.getHeight());
                } catch (Throwable t) {
                    recoverMemory(2);
                    return;
                }
            }
            try {
                // Cleared first so only animations that ask again during this frame keep the
                // frames coming.
                animating = false;
                // automatic key repeat
                if (repaintPending && state >= 0) {
                    handleKey(heldKey, ++state);
                }
                repaintPending = false;
                // Every interpolate call in this frame measures time from this value.
                animPhase = (int) System.currentTimeMillis();
                int sliceWidth;
                // For example logical width 320 with a 240 pixel buffer paints a first slice of 80
                // pixels, then one of 240; the translation makes each slice start at buffer x 0.
                for (int offset = 0; offset < screenW; offset += sliceWidth) {
                    if (BrowserWindow.landscape) {
                        // paint in slices as wide as the rotation buffer
                        sliceWidth = offset == 0 && screenW != screenBgImage.getWidth()
                                ? screenW % screenBgImage.getWidth() : screenBgImage.getWidth();
                        graphics.translate(-offset - graphics.getTranslateX(), -graphics.getTranslateY());
                        graphics.setClip(-graphics.getTranslateX(), 0, sliceWidth, screenBgImage.getHeight());
                    } else {
                        sliceWidth = screenW;
                    }
                    // When the bar appears or disappears the windows are relayouted before they
                    // paint.
                    if (lastInteractive != needsSoftkeys()) {
                        lastInteractive = !lastInteractive;
                        refreshWindows();
                    }
                    // The top-down pass ticks every window, notes the topmost window with flag 21
                    // and finds the lowest window not hidden behind an opaque window above it.
                    int topmost = -1;
                    int firstVisible = 0;
                    BrowserWindow cover = null;
                    for (int i = windows.size() - 1; i >= 0; i--) {
                        BrowserWindow window = (BrowserWindow) windows.elementAt(i);
                        // The soft key and title bars are drawn right after this window, so
                        // windows above it paint over the bars.
                        if (topmost < 0 && window.isFlagged(21)) {
                            topmost = i;
                        }
                        // tick receives whether a key is currently held.
                        window.tick(state >= 0);
                        // skip windows that are completely covered
                        if (cover == null || !window.covers(cover) || cover.isTransparent()) {
                            firstVisible = i;
                            cover = window;
                        }
                    }
                    // Painting starts at the lowest visible window and goes up, so upper windows
                    // cover lower ones.
                    for (; firstVisible < windows.size(); firstVisible++) {
                        BrowserWindow window = (BrowserWindow) windows.elementAt(firstVisible);
                        window.paint(graphics);
                        // The bars and shadows are only redrawn when the clip reaches them.
                        if (topmost == firstVisible) {
                            if (lastInteractive) {
                                if (graphics.getClipY() + graphics.getClipHeight() > contentHeight - softkeyHeight) {
                                    drawSoftkeys(graphics);
                                }
                                if (!window.hasOwnShadow()
                                        && graphics.getClipY() + graphics.getClipHeight() > contentHeight - softkeyHeight - 1
                                        && BrowserWindow.hasAlpha) {
                                    if (topShadow == null) {
                                        createGradients();
                                    }
                                    graphics.drawImage(topShadow, 0, contentHeight - softkeyHeight - 1, 20);
                                }
                            }
                            // The shadow under the title bar extends 4 pixels below it.
                            if (isInteractive()) {
                                if (graphics.getClipY() < barHeight) {
                                    paintBar(graphics);
                                }
                                if (graphics.getClipY() < barHeight + 4 && BrowserWindow.hasAlpha) {
                                    if (shadowImage == null) {
                                        createGradients();
                                    }
                                    graphics.drawImage(shadowImage, 0, barHeight, 20);
                                }
                            }
                        }
                    }
                    // The top window's overlay is drawn last, over everything.
                    if (!isIdle()) {
                        topWindow().paintOverlay(graphics);
                    }
                    // Each slice is copied to the screen as soon as it is painted; in landscape
                    // the rotated sprite is positioned at the slice's physical offset.
                    if (BrowserWindow.forceDoubleBuffer || BrowserWindow.landscape) {
                        if (BrowserWindow.landscape) {
                            graphicBuf.setClip(0, 0, surfaceW, surfaceH);
                            screenBgSprite.setPosition(0, offset);
                            screenBgSprite.paint(graphicBuf);
                        } else {
                            graphicBuf.drawImage(screenBgImage, 0, 0, 20);
                        }
                    }
                }
                // A running animation requests the next frame right away.
                if (animating) {
                    if (BrowserWindow.externalRepaint) {
                        PeriodicTask.requestPaint();
                        return;
                    }
                    repaint();
                    return;
                }
                // When the last animated frame finishes, the busy flag is cleared and the current
                // page is notified.
                if (animRequested) {
                    animRequested = false;
                    PeriodicTask.busy = false;
                    PeriodicTask.notifyPage(currentPage());
                    return;
                }
                return;
            } catch (Throwable t) {
            }
        }
        // Reached only through a caught Throwable, which frees cached pages.
        recoverMemory(2);
    }

    /**
     * Paints the title bar: the gradient, the left soft key label when it is moved into the title,
     * the skin bar image, the signal and indicator icons, the page title and the page icon. Items
     * are placed from the right edge inward, each reducing the space left for the title. Needs a
     * window with flag 5.
     */
    private void paintBar(Graphics g) {
        Image icon = null;
        String title = null;
        int iconOffset = 0;
        int textX = 2;
        int signal = 0;
        // The title, icon and signal level come from the topmost window with flag 5.
        Page page = findWindowByFlag(5).basePage;
        int right = screenW;
        for (int i = 0; i < barHeight; i++) {
            g.setColor(barColors[i]);
            g.drawLine(0, i, right, i);
        }
        // The moved soft key label is drawn first at the right edge, and the rest of the bar
        // starts to its left.
        if (BrowserWindow.softkeyInTitle && !BrowserWindow.nativeCommands) {
            String label = commands[leftCmd].getLabel();
            g.setColor(palette[1]);
            BrowserWindow.drawText(g, 1, label, right - 2, 1, 24);
            right -= BrowserWindow.stringWidth(1, label) + 4;
        }
        if (page != null) {
            title = page.title;
            icon = page.icon();
            signal = page.signalLevel;
            if (icon != null) {
                textX = 2 + (4 + iconSize);
            }
        }
        // Type 0 portrait screens of these exact heights shift the text and icon right by a fixed
        // offset; other heights use none.
        if (!BrowserWindow.landscape && BrowserWindow.deviceType == 0) {
            switch (getHeight()) {
                case 160:
                    iconOffset = 13;
                    break;
                case 208:
                    iconOffset = 17;
                    break;
                case 320:
                    iconOffset = 22;
                    break;
                case 416:
                    iconOffset = 28;
                    break;
                default:
                    break;
            }
        }
        int textLeft = textX + iconOffset;
        // The clip is limited to the bar height so the bar image and signal icon cannot spill
        // below it.
        if (barImage != null) {
            BrowserWindow.setClip(g, g.getClipX(), g.getClipY(), g.getClipWidth(), barHeight);
            g.drawImage(barImage, right, 0, 24);
            right -= barImage.getWidth();
            // A signal level of 2 or more shows the icon; level 2 also draws a cross through it.
            if (signal > 1) {
                g.drawImage(signalIcon, right, barHeight - signalIcon.getHeight() >> 1, 24);
                if (signal < 3) {
                    // strike through a weak signal
                    g.setColor(0);
                    g.drawLine(right - 1, 0, right - signalIcon.getWidth(), signalIcon.getHeight() - 2);
                    g.drawLine(right + 1, 0, right - signalIcon.getWidth() + 2, signalIcon.getHeight() - 2);
                    g.setColor(16776960);
                    g.drawLine(right, 0, right - signalIcon.getWidth() + 1, signalIcon.getHeight() - 2);
                }
                right -= signalIcon.getWidth();
            }
            BrowserWindow.resetClip(g);
        }
        // The indicator icon is shown while indicatorOn or indicatorForced is set.
        if (indicatorOn || indicatorForced) {
            g.drawImage(indicatorIcon, right, barHeight - indicatorIcon.getHeight() >> 1, 24);
            right -= indicatorIcon.getWidth();
        }
        // The title is truncated to the space between the text start and the nearest icon on the
        // right.
        if (title != null) {
            String shown = BrowserWindow.truncate(1, title, right - textLeft, null);
            g.setColor(palette[0]);
            BrowserWindow.drawText(g, 1, shown, textLeft, 1, 20);
            int space;
            // the first word of the product name gets its own colour on internal pages
            if (BrowserWindow.pageIndex(page.url) != -1 && shown.equals(BrowserWindow.productName)
                    && (space = shown.indexOf(32)) != -1) {
                // On internal pages whose title is exactly the product name, the first word is
                // drawn again in colour 37.
                g.setColor(palette[37]);
                BrowserWindow.drawText(g, 1, shown.substring(0, space), textLeft, 1, 20);
            }
        }
        // The page icon is centred vertically in the bar.
        if (icon != null) {
            g.drawImage(icon, iconOffset + 2, barHeight - iconSize - 1 >> 1, 20);
        }
    }

    /**
     * Restores the static defaults the static initialiser sets; it must run before the class is
     * used again after staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("");
        extraInfo = "";
        statusText = "";
        revision = "0";
        launchMode = 1;
        levelCount = 3;
        commands = new Command[39];
        passthroughKeys = new int[]{};
        secretSequence = new int[]{};
        lastSoftRelease = -1;
        windows = new Vector<>();
        starting = true;
        lastSpinner = -1;
        recentEntries = new Vector<>();
    }

    /**
     * Handles a key press. The raw code is filtered by the lock, a held pointer, soft key bounce
     * and device quirks, then normalised and rotated, and goes to handleKey unless it waits for
     * its release. An allowed key starts automatic repeat. Any Throwable frees cached pages
     * instead of propagating.
     */
    public void __keyPressed(int keyCode) {
        try {
            BrowserWindow.onUserActivity();
            BrowserWindow.recordInput(keyCode);
            // While locked only allowed keys get through.
            if (BrowserWindow.locked && !isAllowedKey(normalizeKey(keyCode))) {
                return;
            }
            // Keys are ignored while a pointer press is in progress.
            if (pressedTarget != null) {
                return;
            }
            // ignore a left soft key that bounces within 100 ms
            if (BrowserWindow.softKeyDebounce && keyCode == -6) {
                if (lastSoftRelease + 100 > System.currentTimeMillis()) {
                    softKeyBounce = true;
                    return;
                }
            }
            if (BrowserWindow.deviceType == -1 && keyCode == lastKey + 100) {
                getKeyName(keyCode);
            }
            // This key code is ignored on the flagged device.
            if (BrowserWindow.intentDevice && keyCode == 59440) {
                return;
            }
            // The raw code is stored, so the release is matched before normalisation.
            lastKey = keyCode;
            // On type 3 the back code switches to release handling for this press; its release
            // switches it back.
            if (keyCode == -11 && BrowserWindow.deviceType == 3) {
                BrowserWindow.handleOnRelease = true;
            }
            // Normalised first, then rotated for landscape.
            keyCode = mapKeyDirection(normalizeKey(keyCode));
            resetHold();
            cancelLongPress();
            // With release handling, keys that are not allowed are processed in __keyReleased
            // instead.
            if (BrowserWindow.handleOnRelease && !isAllowedKey(keyCode)) {
                return;
            }
            // The secret sequence sees normalised codes.
            checkSecretSequence(keyCode);
            handleKey(keyCode, 0);
            // Only allowed keys repeat: state 0 marks the key as held, and the first repeat waits
            // repeatDelay milliseconds.
            if (isAllowedKey(keyCode)) {
                heldKey = keyCode;
                state = 0;
                repaintAt = System.currentTimeMillis() + BrowserWindow.repeatDelay;
                synchronized (this) {
                    // One 40 ms timer serves all held keys; devices with native repeat use
                    // keyRepeated events instead.
                    if (!BrowserWindow.nativeKeyRepeat && keyRepeatTask == null) {
                        keyRepeatTask = new PeriodicTask(0);
                        timer.schedule(keyRepeatTask, 40, 40);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure during key handling, such as running out of memory, frees cached pages.
            recoverMemory(2);
        }
    }

    /**
     * Devices with native repeat mark a repeat as due and ask for a frame; paint delivers it when
     * a key is held. Other devices ignore these events and use the timer.
     */
    public void __keyRepeated(int keyCode) {
        if (BrowserWindow.locked) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        // The code is normalised and rotated the same way as a press so isAllowedKey judges the
        // same key.
        if (BrowserWindow.nativeKeyRepeat && isAllowedKey(mapKeyDirection(normalizeKey(keyCode)))) {
            repaintPending = true;
            requestFrame();
        }
    }

    /**
     * Handles a key release: tracks the left soft key bounce, matches the release to the last
     * press, stops key repeat and processes keys that were waiting for their release.
     */
    public void __keyReleased(int keyCode) {
        BrowserWindow.onUserActivity();
        BrowserWindow.recordInput(keyCode);
        BrowserWindow.setInputSource(8);
        if (BrowserWindow.locked && !isAllowedKey(normalizeKey(keyCode))) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        // Any release clears the bounce time; a left soft key release records it, unless this
        // release belongs to a press that was discarded as a bounce.
        if (BrowserWindow.softKeyDebounce) {
            lastSoftRelease = -1;
            if (keyCode == -6) {
                if (softKeyBounce) {
                    softKeyBounce = false;
                    return;
                }
                lastSoftRelease = System.currentTimeMillis();
            }
            softKeyBounce = false;
        }
        // Releases of keys other than the last pressed one are ignored.
        if (keyCode != lastKey) {
            return;
        }
        // Integer.MAX_VALUE never equals a real code, so a duplicate release is ignored.
        lastKey = Integer.MAX_VALUE;
        resetHold();
        // Normalised the same way as the press so isAllowedKey gives the same answer.
        keyCode = mapKeyDirection(normalizeKey(keyCode));
        // keys that are not handled on press are handled on release
        if (BrowserWindow.handleOnRelease && !isAllowedKey(keyCode)) {
            checkSecretSequence(keyCode);
            handleKey(keyCode, 0);
            // The type 3 back key leaves release handling once it has been processed.
            if (keyCode == -11 && BrowserWindow.deviceType == 3) {
                BrowserWindow.handleOnRelease = false;
            }
        }
    }

    /**
     * Resets every static field to zero, false or null, including windows and commands-related
     * indices; until staticClinitSuperClone runs again, methods that read windows or the palette
     * cannot be used.
     */
    public static void staticSuperCleaningRoutine() {
        launchMode = 0;
        launchCount = 0;
        pendingTask = null;
        lastTickTime = 0L;
        startTime = 0L;
        recentEntries = null;
        clientName = null;
        hintTask = null;
        versionString = null;
        levelCount = 0;
        optionFlag = false;
        extraInfo = null;
        revision = null;
        starting = false;
        statusText = null;
        statusCode = 0;
        offlineMode = false;
        roamingMode = false;
        hintSeen = false;
        indicatorForced = false;
        prevMiddle = 0;
        indicatorOn = false;
        leftCmd = 0;
        rightCmd = 0;
        softkeyHeight = 0;
        barHeight = 0;
        middleCmd = 0;
        prevLeft = 0;
        prevRight = 0;
        showOk = false;
        historyPages = null;
        lastSoftRelease = 0L;
        softKeyBounce = false;
        graphicBuf = null;
        windows = null;
        iconSize = 0;
        screenW = 0;
        lastSpinner = 0;
        contentHeight = 0;
        surfaceW = 0;
        surfaceH = 0;
        resourceData = null;
        palette = null;
        edgeRotatedImage = null;
        cornerTopLeft = null;
        cornerBottomLeft = null;
        screenBgImage = null;
        edgeImage = null;
        cornerTopRight = null;
        animRequested = false;
        animating = false;
        animPhase = 0;
        screenBgGraphic = null;
        screenBgSprite = null;
    }
}
