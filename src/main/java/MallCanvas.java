/*
 * Runs a mall guide on a MIDP phone. One Canvas draws the cover, a loading animation and a
 * zoomable floor map made of lines, and the same object builds every List and Form screen and
 * handles their commands. Navigation goes through gotoPage, which shows the screen for a numeric
 * page id and then stores that id in page. paint, keyPressed, keyRepeated, pointerPressed and
 * onCommand all branch on page, so each of them sees the screen that gotoPage last set. Shop and
 * category data come from two bundled text files, read in initGUI into a flat table of five fields
 * per shop and a per-category offset table. Server work is staged as a ':-:'-joined request in
 * pendingRequest before moving to page 22, and handleResponse parses the ':--:'-separated replies
 * into lists and the next page.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * Holds nearly all app state. Most of it is in instance fields, but the string and image fields
 * are static, so a second instance would share them.
 */
final class MallCanvas extends Canvas {

    /**
     * Owner MIDlet. Its display shows each screen, and it is registered as the command listener on
     * every List, Form and TextBox built here, so commands reach onCommand through it.
     */
    MainMidlet midlet;

    /**
     * Backing store for the 20-slot settings vector that getSetting and setSetting read and write.
     */
    private SettingStore settingStore = new SettingStore("setting", null);
    /**
     * Backing store for inboxList. The inbox is loaded once in initGUI and saved again after every
     * bookmark, redeem, PM record or delete.
     */
    private SettingStore inboxStore = new SettingStore("inbox", null);

    // Sends the registration and invitation SMS
    SmsSender smsSender = new SmsSender("10000");
    AppConfig appConfig = new AppConfig();
    /**
     * Created once in initGUI. It then runs the animation task again and again for as long as the
     * timer lives.
     */
    protected Timer timer;

    /**
     * Text for info page 17. Each caller sets it just before calling gotoPage(17).
     */
    private static String infoMessage = "";
    /**
     * Header text on the map pages. When it is wider than the screen, it is stored twice with
     * spaces between the copies and is drawn scrolling.
     */
    static String locationLabel = "";

    // Request handed to the loader thread
    static String pendingRequest = "";
    /**
     * Body of update page 8, taken from the third field of a UM reply.
     */
    private static String updateText = "";

    /**
     * Title and body of popup page 25. Its OK command leads on to the cover page.
     */
    static String popupBody = "";
    static String popupTitle = "";
    /**
     * Raw record of the item last opened in detail. Bookmark appends it to the inbox, and so does
     * a successful ERC redeem reply.
     */
    private static String currentBookmark = "";
    /**
     * Name of the shop last placed on the map. It is appended to locationLabel after the floor
     * name.
     */
    private static String currentShopName = "";
    /**
     * Coupon code and value, saved when a coupon is opened so that Redeem can send them again in
     * its ERC request.
     */
    private static String couponValue = "";
    private static String couponCode = "";
    /**
     * Sent to the server in the UM update request and drawn at the top-left of the cover page.
     */
    private static String versionText = "1.0.0";

    /**
     * Cover art, chosen in initGUI by screen size. paint skips it when it failed to load.
     */
    private static Image coverImage;
    /**
     * Pin drawn with its bottom centre on the target shop's position.
     */
    private static Image pinImage;
    /**
     * Horizontal strip of square icons that drawMarker cuts up. This one is used at every zoom
     * level where scaleWidth is 1.
     */
    private static Image smallIcon;
    /**
     * Larger icon strip, used by drawMarker only at double zoom.
     */
    private static Image largeIcon;
    /**
     * Loading-screen image. It is shown through a 20 by 20 clip window and shifted to animate.
     */
    private static Image loadingImage;
    private static Image updateIcon;
    private static Image inviteIcon;
    private static Image inboxIcon;
    private static Image directoryIcon;
    private static Image ecouponIcon;
    private static Image eventIcon;
    private static Image promoIcon;
    private static Image mallLocatorIcon;
    private static Image mallInfoIcon;
    private static Image exitIcon;
    private static Image floorPlanIcon;
    private static Image feedbackIcon;
    /**
     * Marker for the start shop in route mode, centred on currentX, currentY.
     */
    private static Image startImage;

    /**
     * Category names chosen so far, one per level below the root. Every code path that changes it
     * also changes catPos, so its size equals catPos.
     */
    private Vector categoryPath = new Vector();
    /**
     * Distinct names offered at the current category level, in first-seen order, so index i
     * matches list item i.
     */
    private Vector categoryChoices = new Vector();
    /**
     * One entry per line of the category file, each a ':-:'-joined path. Line j pairs with line j
     * of the shop file through categoryOffsets.
     */
    private Vector categoryTable = new Vector();
    /**
     * Flat shop table with five fields per shop: name, location text holding a floor tag such as
     * '(G ', product, map position 'x,y' or empty, and contact number with an optional 'E' before
     * the extension.
     */
    private Vector shopTable = new Vector();
    /**
     * Coupon records from E2C replies, stored without their leading record type.
     */
    private Vector couponVector = new Vector();
    private Vector settingVector = new Vector();
    /**
     * Matching shops copied from shopTable in the same five-field layout.
     */
    private Vector searchResults = new Vector();
    /**
     * Five fields of the shop opened last, in shopTable order. The description page and the map
     * commands read it.
     */
    private Vector selectedShop = new Vector();
    /**
     * Event and promotion records from EU and P2U replies. Each record is kept without its type
     * prefix and must contain ':-:'.
     */
    private Vector eventList = new Vector();
    private Vector promotionList = new Vector();
    /**
     * Saved bookmarks. Each entry must contain ':-:', because the inbox list shows the text before
     * it.
     */
    private Vector inboxList = new Vector();
    /**
     * Id of the screen on show. It is set at the end of gotoPage, and every input handler reads it
     * to decide what a key or command means.
     */
    int page;
    /**
     * Tick counter read by the loading animation. Above 360, the cancel hint is drawn and back
     * keys take effect.
     */
    int ctr;
    /**
     * Cached canvas size. paint refreshes it each time, because switching to full-screen mode
     * changes the height.
     */
    int screenWidth = 0;
    private int screenHeight = 0;

    // Text scrolling position
    int textXpos = 0;

    // Shop category selected
    private int selectedShopCategory = 0;
    /**
     * Pan offset in unscaled map units, added to each point before scaling. It is kept between
     * -(mapWidth - screenWidth) and 0.
     */
    private int mapX = 0;
    private int mapY = 0;
    /**
     * Page to return to from info page 17 and when leaving map page 6. Callers set it before
     * moving there.
     */
    private int targetPage;
    /**
     * Target shop position in map units, converted from the shop's stored coordinates.
     */
    private int pendingX;
    private int pendingY;
    /**
     * Start shop position in route mode. A value of -1 means no start is known, and then the start
     * marker is not drawn.
     */
    private int currentX = -1;
    private int currentY = -1;
    /**
     * Target floor, 1 to 4 from lower ground upward. It picks the floor drawn when currentFloor is
     * -1, and it picks the extents in updateMapSize.
     */
    private int pendingFloor = 0;
    // Map zoom: a map point is drawn at (point + offset) * scaleWidth / scaleHeight, on both axes
    private int scaleWidth = 1;
    /**
     * scaleWidth is 1 or 2 and scaleHeight is 1 to 3, and the zoom keys never raise both above 1.
     * That gives scale factors of 2, 1, 1/2 and 1/3.
     */
    private int scaleHeight = 1;
    /**
     * Scrollable map size in screen pixels. updateMapSize resets it for each zoom level and floor.
     */
    private int mapWidth = 510;
    private int mapWidthDefault = 510;
    private int mapHeight = 400;
    private int mapHeightDefault = 400;
    /**
     * Depth of the category browser, 0 at the root.
     */
    private int catPos = 0;
    /**
     * Floor of the route start, 1 to 4. It is -1 outside route mode, and leaving page 40 by key
     * resets it.
     */
    private int currentFloor = -1;
    /**
     * Index of the first shopTable field for each category line, plus one end entry. It is
     * allocated one longer than categoryTable before loadTable fills it.
     */
    private static int[] categoryOffsets;

    // Tokens
    private String[] tokens;

    /**
     * Cleared by the first call to gotoPage.
     */
    boolean initialized = true;
    /**
     * True once a target position is known. The pin and start marker are drawn only then, and
     * gotoPage(6) keeps the pan instead of resetting it.
     */
    private boolean locatedFlag = false;
    /**
     * Drawing the pin and the start marker also requires this flag.
     */
    boolean zoomFlag = true;
    /**
     * Set when a UM reply's second field is '1'. It adds Download to the update page and is
     * cleared before each update check.
     */
    private boolean updatableFlag = false;
    boolean redirected = false;

    // Ticker
    private Ticker ticker = new Ticker("www.mallvendor.example     www.mallvendor.example     www.mallvendor.example");

    // Forms
    Form registerForm;
    private Form searchPopulation;
    private Form shopDescription;
    private Form updateScreen;
    private Form detail;
    private Form feedback;
    private Form mallInfo;

    // Lists
    private List menu;
    private List categPopulation;
    private List shopPopulation;
    private List eventPopulation;
    private List promotionPopulation;
    private List couponList;
    private List directoryList;
    private List floorList;
    private List inboxPopulation;

    // Inputs
    private TextBox contactNumber;

    // Commands
    private Command cmdSelectButton;
    private Command cmdExit;
    private Command cmdBackButton;
    private Command cmdSearchButton;
    private Command cmdDescriptionButton;
    private Command cmdSendButton;
    private Command cmdCancelButton;
    private Command cmdRegisterButton;
    private Command cmdOKButton;
    /**
     * A second Search command, so that the category list's search, which opens page 5, is told
     * apart from the search form's own Search, which runs the query.
     */
    private Command cmdSearchShop;
    private Command cmdGMap;
    private Command cmdCheckUpdateCommand;
    private Command cmdCallCommand;
    private Command cmdDownloadCommand;
    /**
     * One Delete command serves the inbox list and the inbox detail page.
     */
    private Command cmdDeleteCommand;
    private Command cmdWebsiteCommand;
    private Command cmdMLocationCommand;
    private Command cmdMoreInfoCommand;
    private Command cmdBookmarkCommand;
    private Command cmdRedeemCommand;
    private Command cmdMallServiceCommand;
    private Command cmdMallAmenitiesCommand;
    private Command cmdMallTransportCommand;
    private Command cmdMallInfoCommand;
    private Command cmdTakeMeThereCommand;
    private Command cmdRouteCommand;
    // Font
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Seeded from the clock, so randomToken gives a different sequence on each run.
     */
    private static Random random = new Random(new Date().getTime());

    public MallCanvas(MainMidlet parent) {
        initGUI(parent);
    }

    /**
     * Reads the screen size, loads both data files and all images, builds every Command and starts
     * the animation timer. The screen size must be read before the cover image is chosen, and
     * categoryOffsets must exist before loadTable writes into it.
     */
    private void initGUI(MainMidlet parent) {
        this.midlet = parent;

        // Full-screen mode is requested only when the microedition.profiles property names 2.0,
        // 2.1 or 3.0. setFullScreenMode exists only from MIDP 2.0 on.
        if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0 || System.getProperty("microedition.profiles").indexOf("2.1", 0) >= 0 || System.getProperty("microedition.profiles").indexOf("3.0", 0) >= 0) {
            setFullScreenMode(true);
        }
        // Read once here. paint updates these values later if the size changes, as it does once
        // full-screen mode takes effect.
        if (screenHeight == 0) {
            screenHeight = getHeight();
        }
        if (screenWidth == 0) {
            screenWidth = getWidth();
        }
        // cid is fixed, so the data branch below always runs.
        String cid = "ikano";

        categoryTable.removeAllElements();
        shopTable.removeAllElements();

        if (cid.equals("ikano")) {
            categoryTable = loadTextListFile("/ikanocategory.txt");

            // One offset per category line plus an end marker. loadTable writes into this static
            // array, so it must be allocated before that call.
            categoryOffsets = new int[categoryTable.size() + 1];

            shopTable = loadTable("/ikanoshop.txt");
        }

        // Creating main image object
        if (screenWidth >= 240 && screenHeight >= 300) {
            // Both dimensions must reach a threshold. For example, a 176 by 208 screen fails the
            // 220 height and falls through to the smallest cover.
            coverImage = loadMenuImage("cover240");
        } else if (screenWidth >= 176 && screenHeight >= 220) {
            coverImage = loadMenuImage("cover176");
        } else {
            coverImage = loadMenuImage("cover128");
        }
        // Each name resolves to '/name.png' in the jar. Any image that fails to load stays null.
        pinImage = loadMenuImage("pin02");
        startImage = loadMenuImage("start");

        smallIcon = loadMenuImage("allicon15");
        largeIcon = loadMenuImage("allicon30");
        loadingImage = loadMenuImage("Loading");
        inboxIcon = loadMenuImage("inbox");
        directoryIcon = loadMenuImage("directory");
        ecouponIcon = loadMenuImage("ecoupon");
        eventIcon = loadMenuImage("event");
        promoIcon = loadMenuImage("promo");
        mallLocatorIcon = loadMenuImage("malllocator");
        mallInfoIcon = loadMenuImage("mallinfo");
        exitIcon = loadMenuImage("exit");
        floorPlanIcon = loadMenuImage("floorplan");
        feedbackIcon = loadMenuImage("feedback");
        updateIcon = loadMenuImage("update");
        inviteIcon = loadMenuImage("invite");
        // Restores the bookmarks saved in earlier sessions.
        inboxList = inboxStore.load();

        cmdSelectButton = new Command("Select", Command.OK, 0);
        cmdExit = new Command("Quit", Command.EXIT, 1);
        cmdBackButton = new Command("Back", Command.BACK, 1);
        cmdSearchButton = new Command("Search", Command.OK, 0);
        cmdSearchShop = new Command("Search", Command.OK, 0);
        cmdDescriptionButton = new Command("Description", Command.OK, 0);
        cmdSendButton = new Command("Send", Command.OK, 0);
        cmdCancelButton = new Command("Cancel", Command.BACK, 1);
        cmdRegisterButton = new Command("Register", Command.OK, 0);
        cmdOKButton = new Command("OK", Command.OK, 0);
        cmdGMap = new Command("Go Map", Command.OK, 0);
        cmdCheckUpdateCommand = new Command("Check Update", Command.OK, 0);
        cmdCallCommand = new Command("Call", Command.OK, 0);
        cmdDownloadCommand = new Command("Download", Command.OK, 0);
        cmdDeleteCommand = new Command("Delete", Command.OK, 0);
        cmdWebsiteCommand = new Command("Website", Command.OK, 0);
        cmdMLocationCommand = new Command("Mall Location", Command.OK, 0);
        cmdMoreInfoCommand = new Command("More Info", Command.OK, 0);
        cmdBookmarkCommand = new Command("Bookmark", Command.OK, 0);
        cmdRedeemCommand = new Command("Redeem", Command.OK, 0);
        cmdMallServiceCommand = new Command("Mall Service", Command.OK, 0);
        cmdMallAmenitiesCommand = new Command("Mall Amenities", Command.OK, 0);
        cmdMallTransportCommand = new Command("Mall Transport", Command.OK, 0);
        cmdMallInfoCommand = new Command("Mall Info", Command.OK, 0);
        cmdTakeMeThereCommand = new Command("Take Me There", Command.OK, 0);
        cmdRouteCommand = new Command("Route", Command.OK, 0);

        // The guard keeps a repeat call from starting a second timer. Timer.schedule with a period
        // starts the task at once and repeats it with 83 ms between runs.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new AnimationTask(this), 0L, 83L);
        }
    }

    /**
     * Draws the Canvas pages: 0 and 2 (cover), 6 and 40 (map), and 22 and 26 (loading). Any other
     * page gets only the light background, since those pages display a List or Form instead of the
     * canvas.
     */
    public final void paint(Graphics g) {
        // The size is re-read on every paint so that layout follows a change of display mode.
        if (screenHeight != getHeight()) {
            screenHeight = getHeight();
        }
        if (screenWidth != getWidth()) {
            screenWidth = getWidth();
        }
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(250, 250, 250);
        g.fillRect(0, 0, screenWidth, screenHeight);
        switch (page) {
            // Cover screen
            case 0:
            case 2:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (coverImage != null) {
                    g.drawImage(coverImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0x000000);
                g.drawString(versionText, 1, 1, Graphics.TOP | Graphics.LEFT);
                break;

            // Mall map
            case 6:
            case 40:
                g.setColor(0xf7, 0xf7, 0xf7);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);

                // In route mode (currentFloor set) the start floor is drawn; otherwise the target
                // floor from pendingFloor is drawn. With pendingFloor still 0, no floor is drawn.
                if (currentFloor > -1) {
                    if (currentFloor == 1) {
                        drawLowerGroundMap(g);
                    } else if (currentFloor == 2) {
                        drawGroundMap(g);
                    } else if (currentFloor == 3) {
                        drawFirstFloorMap(g);
                    } else if (currentFloor == 4) {
                        drawSecondFloorMap(g);
                    }
                } else {
                    if (pendingFloor == 1) {
                        drawLowerGroundMap(g);
                    } else if (pendingFloor == 2) {
                        drawGroundMap(g);
                    } else if (pendingFloor == 3) {
                        drawFirstFloorMap(g);
                    } else if (pendingFloor == 4) {
                        drawSecondFloorMap(g);
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                // Header bar: a black band one pixel taller than the white band over it leaves a
                // one-pixel line under the header. Map y values are offset by font height + 2 so
                // that the map starts below it.
                g.fillRect(0, 0, screenWidth, font.getHeight() + 3);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, font.getHeight() + 2);
                g.setColor(0x000000);
                // Short labels are centred. Long ones start at x = 20 - textXpos, so the text
                // shifts left as textXpos grows.
                if (font.stringWidth(locationLabel) < screenWidth) {
                    g.drawString(locationLabel, screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(locationLabel, 20 - textXpos, 1, Graphics.TOP | Graphics.LEFT);
                }
                // Markers appear only once a target has been located.
                if (locatedFlag && zoomFlag) {
                    // The pin is drawn when not routing, or when the target lies on the floor
                    // being drawn.
                    if (pendingFloor == currentFloor || currentFloor == -1) {
                        // Same transform as drawLine. For example, pendingX 300 and mapX -250 at
                        // double zoom give x = (300 - 250) * 2 / 1 = 100.
                        g.drawImage(pinImage, (((pendingX + mapX) * scaleWidth) / scaleHeight), (((pendingY + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    if (currentX > -1 && currentY > -1 && currentFloor > -1) {
                        g.drawImage(startImage, (((currentX + mapX) * scaleWidth) / scaleHeight), (((currentY + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                g.setColor(0x000000);
                // Footer bar mirrors the header. Its hints match keyPressed: 1 zooms in, 3 is a
                // back key that zooms out, and 0 falls through to leaving the map.
                g.fillRect(0, getHeight() - font.getHeight() - 3, screenWidth, font.getHeight() + 3);
                g.setColor(0xFFFFFF);
                g.fillRect(0, getHeight() - font.getHeight() - 2, screenWidth, font.getHeight() + 2);
                g.setColor(0x000000);
                g.drawString("1:IN", 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString("0:EXIT", getWidth() / 2, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString("3:OUT", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                break;

            /*
             * THE LOADING ANIMATION!
             */
            case 26:
            case 22:
                g.setColor(0xf7, 0xf7, 0xf7);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (loadingImage != null) {
                    g.setFont(font);
                    g.setColor(0x000000);
                    g.drawString("REQUESTING", screenWidth / 2 - font.stringWidth("REQUESTING") / 2, screenHeight / 2 - 20, Graphics.BOTTOM | Graphics.LEFT);

                    // Clips to a 20 by 20 window just below the centre. The image is drawn 20
                    // pixels higher per frame, where frame = (ctr / 2) % 4, so a different band
                    // shows every two ticks. For example, ctr 6 gives frame 3 and an offset of -60
                    // + 40 = -20.
                    g.setClip(screenWidth / 2 - 10, screenHeight / 2, 20, 20);
                    g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2 - ((ctr / 2) % 4) * 20 + 40, Graphics.VCENTER | Graphics.HCENTER);
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                // After 360 ticks, a hint in the bottom right shows the way out. keyPressed
                // accepts back keys only past the same threshold.
                if (ctr > 360 && page == 22) {
                    g.drawString("3:Cancel", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                } else if (ctr > 360 && page == 26) {
                    g.drawString("3:Exit", getWidth() - 1, getHeight() - font.getHeight() - 1, Graphics.TOP | Graphics.RIGHT);
                }
                break;
        }
    }

    /**
     * Draws the lower ground floor in map units: outline, shop blocks filled with rectangles,
     * slanted areas filled with drawThickLine, icon markers, then names. Every point goes through
     * the same pan and zoom transform, so this floor also has its own, wider and shorter, extents
     * in updateMapSize.
     */
    private void drawLowerGroundMap(Graphics g) {

        drawLine(g, 6, 42, 6, 77, 0x000000);
        drawLine(g, 6, 77, 1, 77, 0x000000);
        drawLine(g, 1, 77, 1, 84, 0x000000);
        drawLine(g, 1, 84, 6, 84, 0x000000);
        drawLine(g, 6, 84, 6, 105, 0x000000);
        drawLine(g, 6, 105, 310, 105, 0x000000);
        drawLine(g, 310, 105, 571, 119, 0x000000);
        drawLine(g, 571, 119, 571, 132, 0x000000);
        drawLine(g, 571, 132, 624, 135, 0x000000);
        drawLine(g, 624, 135, 661, 153, 0x000000);
        drawLine(g, 661, 153, 699, 141, 0x000000);
        drawLine(g, 699, 141, 699, 48, 0x000000);
        drawLine(g, 699, 48, 633, 13, 0x000000);
        drawLine(g, 633, 13, 622, 31, 0x000000);
        drawLine(g, 622, 31, 598, 27, 0x000000);
        drawLine(g, 598, 27, 601, 18, 0x000000);
        drawLine(g, 601, 18, 570, 1, 0x000000);
        drawLine(g, 570, 1, 522, 1, 0x000000);
        drawLine(g, 522, 1, 519, 47, 0x000000);
        drawLine(g, 519, 47, 400, 47, 0x000000);
        drawLine(g, 400, 47, 400, 30, 0x000000);
        drawLine(g, 400, 30, 338, 30, 0x000000);
        drawLine(g, 338, 30, 338, 36, 0x000000);
        drawLine(g, 338, 36, 6, 42, 0x000000);

        fillScaledRect(g, 16, 42, 29, 55, 0xFFFF00);
        fillScaledRect(g, 29, 42, 48, 55, 0xFFFF00);
        fillScaledRect(g, 48, 41, 59, 55, 0xFFFF00);
        fillScaledRect(g, 59, 41, 72, 55, 0xFFFF00);
        fillScaledRect(g, 85, 41, 116, 54, 0xFFFF00);
        fillScaledRect(g, 116, 40, 155, 52, 0xFFFFFF);
        drawLine(g, 130, 52, 142, 52, 0xFFFFFF);
        fillScaledRect(g, 155, 39, 173, 51, 0xFFFF00);
        fillScaledRect(g, 173, 39, 193, 51, 0xFFFF00);
        fillScaledRect(g, 274, 55, 296, 65, 0xFFFF00);
        fillScaledRect(g, 296, 55, 317, 65, 0xFFFF00);
        fillScaledRect(g, 317, 55, 335, 65, 0xFFFF00);
        fillScaledRect(g, 335, 30, 384, 63, 0xFFFF00);
        fillScaledRect(g, 369, 53, 384, 63, 0xFFFF00);
        fillScaledRect(g, 384, 30, 400, 64, 0xFFFF00);
        fillScaledRect(g, 400, 53, 422, 65, 0xFFFF00);
        fillScaledRect(g, 422, 53, 445, 66, 0xFFFF00);
        fillScaledRect(g, 422, 47, 468, 56, 0xFFFFFF);
        drawLine(g, 439, 56, 464, 56, 0xFFFFFF);
        fillScaledRect(g, 468, 47, 478, 68, 0xFFFF00);
        fillScaledRect(g, 478, 47, 489, 68, 0xFFFF00);
        fillScaledRect(g, 489, 47, 501, 69, 0xFFFF00);
        fillScaledRect(g, 501, 47, 513, 69, 0xFFFF00);
        fillScaledRect(g, 513, 47, 528, 70, 0xFFFF00);
        fillScaledRect(g, 528, 47, 545, 60, 0xFFFF00);
        fillScaledRect(g, 528, 60, 545, 71, 0xFFFF00);
        fillScaledRect(g, 519, 1, 545, 47, 0xFFFF00);
        fillScaledRect(g, 545, 1, 578, 16, 0xFFFF00);
        // Slanted areas that axis-aligned rectangles cannot cover are filled as bands of shifted
        // lines. The black lines drawn right after them put back the edges that the fill painted
        // over.
        drawThickLine(g, 578, 16, 598, 27, 7, 0xFFFF00);
        drawThickLine(g, 622, 31, 686, 66, 14, 0xFFFF00);

        drawLine(g, 634, 38, 641, 25, 0x000000);
        drawLine(g, 641, 25, 647, 29, 0x000000);
        drawLine(g, 642, 42, 652, 23, 0x000000);
        drawLine(g, 622, 31, 686, 66, 0x000000);
        drawLine(g, 651, 47, 662, 29, 0x000000);
        drawLine(g, 661, 52, 673, 34, 0x000000);
        drawLine(g, 686, 66, 697, 49, 0x000000);
        drawLine(g, 578, 17, 598, 27, 0x000000);

        fillScaledRect(g, 27, 74, 56, 105, 0xFFFF00);
        fillScaledRect(g, 50, 65, 65, 86, 0xFFFF00);
        fillScaledRect(g, 69, 86, 95, 105, 0xFFFF00);
        fillScaledRect(g, 95, 85, 119, 105, 0xFFFF00);
        fillScaledRect(g, 119, 84, 141, 105, 0xFFFF00);
        fillScaledRect(g, 141, 83, 164, 105, 0xFFFF00);
        fillScaledRect(g, 164, 82, 186, 105, 0xFFFF00);
        fillScaledRect(g, 186, 87, 208, 105, 0xFFFF00);
        fillScaledRect(g, 208, 86, 231, 105, 0xFFFF00);
        fillScaledRect(g, 231, 85, 249, 105, 0xFFFF00);
        fillScaledRect(g, 278, 87, 297, 99, 0xFFFF00);
        fillScaledRect(g, 301, 82, 341, 105, 0xFFFF00);
        fillScaledRect(g, 341, 81, 352, 107, 0xFFFF00);

        fillScaledRect(g, 352, 82, 396, 109, 0xFFFF00);
        fillScaledRect(g, 396, 86, 418, 110, 0xFFFF00);
        fillScaledRect(g, 418, 84, 441, 111, 0xFFFF00);
        fillScaledRect(g, 441, 86, 464, 112, 0xFFFF00);
        fillScaledRect(g, 464, 87, 487, 113, 0xFFFF00);
        fillScaledRect(g, 487, 88, 509, 114, 0xFFFF00);
        fillScaledRect(g, 509, 89, 543, 115, 0xFFFF00);
        fillScaledRect(g, 543, 92, 560, 116, 0xFFFF00);
        fillScaledRect(g, 560, 93, 579, 133, 0xFFFF00);

        drawThickLine(g, 580, 131, 636, 143, 95, 0xFFFF00);
        drawThickLine(g, 662, 87, 699, 107, 68, 0xFFFF00);
        drawThickLine(g, 647, 116, 686, 136, 87, 0xFFFF00);

        drawLine(g, 647, 116, 672, 68, 0x000000);
        drawLine(g, 672, 68, 700, 82, 0x000000);
        drawLine(g, 662, 87, 700, 107, 0x000000);
        drawLine(g, 647, 116, 686, 136, 0x000000);
        drawLine(g, 686, 136, 700, 107, 0x000000);

        drawLine(g, 579, 93, 605, 99, 0x000000);
        drawLine(g, 589, 134, 605, 99, 0x000000);
        drawLine(g, 607, 134, 621, 107, 0x000000);
        drawLine(g, 605, 99, 621, 107, 0x000000);
        drawLine(g, 648, 121, 621, 107, 0x000000);
        drawLine(g, 636, 143, 648, 121, 0x000000);

        // The last argument picks an icon from the marker strip by its index.
        drawMarker(g, 136, 32, 7);
        drawMarker(g, 464, 33, 7);
        drawMarker(g, 631, 96, 7);

        drawMarker(g, 150, 66, 1);
        drawMarker(g, 598, 51, 1);

        // Names are drawn only while scaleHeight is 1, that is at 1:1 and at double zoom. When
        // zoomed out they would overlap.
        if (scaleHeight == 1) {
            drawLabel(g, "JUSTLIFE", 523, 17, 2, 0x000000);
            drawLabel(g, "TRAVEL", 34, 75, 2, 0x000000);
            drawLabel(g, "FOR", 40, 85, 2, 0x000000);
            drawLabel(g, "ALL", 40, 95, 2, 0x000000);
        }
    }

    /**
     * Draws the ground floor with the same helpers and the same label rule as the lower ground
     * floor. Its coordinates share the map space of floors 2 to 4, which the x*500/794 and
     * y*333/529 conversion targets.
     */
    private void drawGroundMap(Graphics g) {
        drawLine(g, 21, 21, 22, 272, 0x000000);
        drawLine(g, 22, 272, 58, 269, 0x000000);
        drawLine(g, 58, 269, 58, 280, 0x000000);
        drawLine(g, 58, 280, 285, 270, 0x000000);
        drawLine(g, 285, 270, 281, 284, 0x000000);
        drawLine(g, 281, 284, 298, 290, 0x000000);
        drawLine(g, 298, 290, 303, 276, 0x000000);
        drawLine(g, 303, 276, 383, 307, 0x000000);
        drawLine(g, 383, 307, 376, 328, 0x000000);
        drawLine(g, 376, 328, 420, 328, 0x000000);
        drawLine(g, 420, 328, 500, 109, 0x000000);
        drawLine(g, 500, 109, 484, 87, 0x000000);
        drawLine(g, 484, 87, 251, 2, 0x000000);
        drawLine(g, 251, 2, 21, 21, 0x000000);

        fillScaledRect(g, 21, 21, 113, 215, 0x66CC00);
        fillScaledRect(g, 21, 155, 60, 215, 0x66CC00);

        fillScaledRect(g, 113, 17, 189, 207, 0x66CC00);

        fillScaledRect(g, 189, 22, 265, 199, 0x66CC00);
        fillScaledRect(g, 265, 160, 296, 183, 0x66CC00);
        fillScaledRect(g, 265, 183, 296, 203, 0x66CC00);

        drawLine(g, 264, 148, 302, 44, 0x000000);
        drawLine(g, 302, 44, 356, 64, 0x000000);
        drawLine(g, 356, 64, 320, 167, 0x000000);
        drawLine(g, 341, 106, 287, 86, 0x000000);
        drawLine(g, 322, 100, 300, 161, 0x000000);
        drawLine(g, 300, 161, 264, 148, 0x000000);
        drawLine(g, 307, 141, 272, 127, 0x000000);
        drawLine(g, 314, 120, 280, 107, 0x000000);
        drawLine(g, 320, 167, 443, 213, 0x000000);
        drawLine(g, 443, 213, 465, 152, 0x000000);
        drawLine(g, 465, 152, 482, 161, 0x000000);

        drawLine(g, 365, 299, 397, 209, 0x000000);
        drawLine(g, 397, 209, 438, 225, 0x000000);
        drawLine(g, 438, 225, 417, 283, 0x000000);
        drawLine(g, 417, 283, 377, 268, 0x000000);
        drawLine(g, 388, 240, 445, 262, 0x000000);
        drawLine(g, 365, 299, 422, 321, 0x000000);
        // With y1 222 and z 213, this gives a band of 9 lines at 1:1, each shifted one pixel right
        // and up. The black lines that follow outline it.
        drawThickLine(g, 320, 222, 347, 230, 213, 0x66CC00);
        drawLine(g, 320, 222, 347, 230, 0x000000);
        drawLine(g, 347, 230, 350, 222, 0x000000);
        drawLine(g, 350, 222, 322, 212, 0x000000);
        drawLine(g, 322, 212, 320, 222, 0x000000);
        drawLine(g, 331, 217, 329, 223, 0x000000);
        drawLine(g, 339, 227, 341, 220, 0x000000);

        fillScaledRect(g, 4, 271, 24, 289, 0x66CC00);

        fillScaledRect(g, 58, 252, 97, 278, 0x66CC00);
        fillScaledRect(g, 97, 247, 119, 277, 0x66CC00);
        fillScaledRect(g, 119, 245, 143, 276, 0x66CC00);

        fillScaledRect(g, 143, 244, 163, 275, 0x66CC00);

        fillScaledRect(g, 173, 242, 206, 268, 0x66CC00);
        drawLine(g, 86, 227, 86, 232, 0x000000);
        drawLine(g, 86, 232, 146, 228, 0x000000);
        drawLine(g, 146, 227, 146, 222, 0x000000);
        drawLine(g, 146, 222, 86, 227, 0x000000);
        drawLine(g, 86, 230, 146, 225, 0x000000);

        drawLine(g, 278, 212, 275, 223, 0x000000);
        drawLine(g, 275, 223, 352, 252, 0x000000);
        drawLine(g, 352, 252, 356, 240, 0x000000);
        drawLine(g, 356, 240, 278, 212, 0x000000);
        drawLine(g, 282, 219, 349, 244, 0x000000);

        drawMarker(g, 180, 257, 7);
        drawMarker(g, 341, 289, 7);

        drawMarker(g, 118, 225, 1);
        drawMarker(g, 313, 233, 1);

        drawMarker(g, 472, 203, 4);
        drawMarker(g, 461, 226, 6);
        drawMarker(g, 432, 223, 2);
        if (scaleHeight == 1) {
            drawLabel(g, "ACE HARDWARE", 72, 88, 2, 0x000000);
            drawLabel(g, "PADINI", 152, 85, 2, 0x000000);
            drawLabel(g, "CONCEPT", 152, 95, 2, 0x000000);
            drawLabel(g, "STORE", 152, 105, 2, 0x000000);
            drawLabel(g, "BRANDS", 229, 72, 2, 0x000000);
            drawLabel(g, "OUTLET", 229, 82, 2, 0x000000);
            drawLabel(g, "COLD STORAGE", 420, 119, 2, 0x000000);
            drawLabel(g, "CROCS", 203, 255, 2, 0x000000);
        }
    }

    /**
     * Draws the first floor. drawBuilding supplies the two L-shaped blocks; the rest uses the same
     * rectangles, lines, markers and zoom-dependent names as the other floors.
     */
    private void drawFirstFloorMap(Graphics g) {

        drawLine(g, 21, 21, 30, 278, 0x000000);
        drawLine(g, 30, 278, 267, 261, 0x000000);
        drawLine(g, 267, 261, 345, 291, 0x000000);
        drawLine(g, 345, 291, 333, 328, 0x000000);
        drawLine(g, 333, 328, 344, 332, 0x000000);
        drawLine(g, 344, 332, 359, 295, 0x000000);
        drawLine(g, 359, 295, 383, 307, 0x000000);
        drawLine(g, 383, 307, 376, 328, 0x000000);
        drawLine(g, 376, 328, 420, 328, 0x000000);
        drawLine(g, 420, 328, 500, 109, 0x000000);
        drawLine(g, 500, 109, 484, 87, 0x000000);
        drawLine(g, 484, 87, 251, 2, 0x000000);
        drawLine(g, 251, 2, 21, 21, 0x000000);

        drawBuilding(g, 23, 21, 54, 35, 113, 205, 0xFF9900);
        fillScaledRect(g, 113, 39, 173, 204, 0xFF9900);

        drawBuilding(g, 28, 224, 77, 251, 156, 271, 0xFF9900);
        fillScaledRect(g, 138, 228, 164, 244, 0xFF9900);

        fillScaledRect(g, 172, 222, 227, 264, 0xFF9900);
        fillScaledRect(g, 227, 221, 249, 262, 0xFF9900);

        drawLine(g, 176, 30, 177, 204, 0x000000);
        drawLine(g, 177, 204, 250, 198, 0x000000);
        drawLine(g, 250, 198, 250, 191, 0x000000);
        drawLine(g, 250, 191, 274, 189, 0x000000);
        drawLine(g, 274, 189, 274, 195, 0x000000);
        drawLine(g, 274, 195, 427, 251, 0x000000);
        drawLine(g, 427, 251, 466, 149, 0x000000);
        drawLine(g, 466, 149, 482, 158, 0x000000);

        drawLine(g, 176, 30, 248, 22, 0x000000);
        drawLine(g, 248, 22, 348, 60, 0x000000);
        drawLine(g, 348, 60, 351, 52, 0x000000);
        drawLine(g, 351, 52, 370, 60, 0x000000);
        drawLine(g, 370, 60, 373, 47, 0x000000);

        drawLine(g, 422, 315, 366, 292, 0x000000);
        drawLine(g, 366, 292, 377, 261, 0x000000);
        drawLine(g, 377, 261, 402, 248, 0x000000);
        drawLine(g, 402, 248, 445, 265, 0x000000);
        // With y1 292 and z 248, this band is 44 lines deep at 1:1 and 88 at double zoom.
        drawThickLine(g, 367, 292, 422, 315, 248, 0xFF9900);

        drawLine(g, 83, 218, 83, 224, 0x000000);
        drawLine(g, 83, 224, 144, 219, 0x000000);
        drawLine(g, 144, 219, 144, 213, 0x000000);
        drawLine(g, 144, 213, 83, 218, 0x000000);
        drawLine(g, 84, 221, 144, 216, 0x000000);

        drawLine(g, 273, 216, 269, 228, 0x000000);
        drawLine(g, 269, 228, 347, 257, 0x000000);
        drawLine(g, 347, 257, 351, 245, 0x000000);
        drawLine(g, 351, 245, 273, 216, 0x000000);
        drawLine(g, 276, 223, 345, 249, 0x000000);

        drawLine(g, 263, 190, 263, 152, 0x000000);
        drawLine(g, 263, 152, 284, 152, 0x000000);
        drawLine(g, 284, 152, 362, 181, 0x000000);
        drawLine(g, 362, 181, 346, 221, 0x000000);

        drawMarker(g, 179, 254, 7);
        drawMarker(g, 344, 275, 7);

        drawMarker(g, 115, 217, 1);
        drawMarker(g, 310, 234, 1);

        drawMarker(g, 26, 147, 4);
        drawMarker(g, 471, 213, 4);
        drawMarker(g, 464, 234, 6);
        drawMarker(g, 449, 264, 2);
        drawMarker(g, 27, 166, 0);
        drawMarker(g, 440, 219, 0);
        drawMarker(g, 475, 188, 5);

        if (scaleHeight == 1) {
            drawLabel(g, "MACY", 72, 88, 2, 0x000000);
            drawLabel(g, "AUSSINO", 150, 85, 2, 0x000000);
            drawLabel(g, "HARVEY NORMAN", 320, 119, 2, 0x000000);
            drawLabel(g, "AUTHENTEAK", 315, 185, 2, 0x000000);
            drawLabel(g, "FITNESS CONCEPT", 100, 257, 2, 0x000000);
        }
    }

    /**
     * Draws the second floor in the same way as the first, with its own blocks, outline details,
     * markers and names, filled in a different colour.
     */
    private void drawSecondFloorMap(Graphics g) {
        drawLine(g, 21, 21, 30, 278, 0x000000);
        drawLine(g, 30, 278, 267, 261, 0x000000);
        drawLine(g, 267, 261, 383, 307, 0x000000);
        drawLine(g, 383, 307, 376, 328, 0x000000);
        drawLine(g, 376, 328, 420, 328, 0x000000);
        drawLine(g, 420, 328, 500, 109, 0x000000);
        drawLine(g, 500, 109, 484, 87, 0x000000);
        drawLine(g, 484, 87, 251, 2, 0x000000);
        drawLine(g, 251, 2, 21, 21, 0x000000);

        drawBuilding(g, 23, 21, 54, 35, 133, 205, 0x33CCFF);
        fillScaledRect(g, 133, 39, 255, 200, 0x33CCFF);

        drawBuilding(g, 28, 224, 77, 251, 161, 272, 0x33CCFF);
        drawLine(g, 117, 251, 118, 272, 0x000000);
        fillScaledRect(g, 138, 228, 164, 244, 0x33CCFF);
        fillScaledRect(g, 173, 228, 205, 264, 0x33CCFF);
        fillScaledRect(g, 205, 226, 227, 263, 0x33CCFF);

        fillScaledRect(g, 227, 224, 249, 262, 0x33CCFF);

        drawLine(g, 260, 30, 260, 196, 0x000000);
        drawLine(g, 260, 196, 293, 184, 0x000000);
        drawLine(g, 293, 184, 298, 170, 0x000000);
        drawLine(g, 298, 170, 339, 185, 0x000000);
        drawLine(g, 339, 185, 380, 75, 0x000000);
        drawLine(g, 380, 75, 260, 30, 0x000000);
        drawLine(g, 380, 75, 421, 91, 0x000000);
        drawLine(g, 421, 91, 429, 68, 0x000000);
        drawLine(g, 339, 185, 409, 212, 0x000000);

        drawLine(g, 442, 130, 399, 244, 0x000000);
        drawLine(g, 399, 244, 429, 256, 0x000000);
        drawLine(g, 429, 256, 466, 155, 0x000000);
        drawLine(g, 466, 155, 482, 161, 0x000000);
        drawLine(g, 442, 130, 487, 145, 0x000000);

        drawLine(g, 422, 315, 366, 292, 0x000000);
        drawLine(g, 366, 292, 377, 261, 0x000000);
        drawLine(g, 377, 261, 402, 248, 0x000000);
        drawLine(g, 402, 248, 445, 265, 0x000000);
        drawThickLine(g, 367, 292, 422, 315, 248, 0x33CCFF);

        drawLine(g, 83, 218, 83, 224, 0x000000);
        drawLine(g, 83, 224, 144, 219, 0x000000);
        drawLine(g, 144, 219, 144, 213, 0x000000);
        drawLine(g, 144, 213, 83, 218, 0x000000);
        drawLine(g, 84, 221, 144, 216, 0x000000);

        drawLine(g, 273, 216, 269, 228, 0x000000);
        drawLine(g, 269, 228, 347, 257, 0x000000);
        drawLine(g, 347, 257, 351, 245, 0x000000);
        drawLine(g, 351, 245, 273, 216, 0x000000);
        drawLine(g, 276, 223, 345, 249, 0x000000);

        drawMarker(g, 179, 254, 7);
        drawMarker(g, 344, 275, 7);

        drawMarker(g, 115, 217, 1);
        drawMarker(g, 310, 234, 1);

        drawMarker(g, 26, 147, 4);
        drawMarker(g, 471, 213, 4);
        drawMarker(g, 464, 234, 6);
        drawMarker(g, 449, 264, 2);

        drawMarker(g, 27, 166, 0);
        drawMarker(g, 440, 219, 0);
        drawMarker(g, 475, 188, 5);
        if (scaleHeight == 1) {
            drawLabel(g, "THE", 70, 80, 2, 0x000000);
            drawLabel(g, "PET", 70, 90, 2, 0x000000);
            drawLabel(g, "SAFARI", 70, 100, 2, 0x000000);
            drawLabel(g, "POPULAR", 180, 85, 2, 0x000000);
            drawLabel(g, "BOOKSTORE", 180, 95, 2, 0x000000);
            drawLabel(g, "BARANG BARANG", 310, 119, 2, 0x000000);
            drawLabel(g, "EUPHONY MUSICAL", 74, 257, 2, 0x000000);
            drawLabel(g, "ALL IT", 408, 116, 2, 0x000000);
            drawLabel(g, "HYPERMARKET", 408, 126, 2, 0x000000);
        }
    }

    // Draws a band of parallel lines, shifted diagonally up to the height given by z
    private void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int z, int color) {

        int newX1 = (((x1 + mapX) * scaleWidth) / scaleHeight);
        int newY1 = (((y1 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newX2 = (((x2 + mapX) * scaleWidth) / scaleHeight);
        int newY2 = (((y2 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        // z goes through the y transform, so the line count scales with zoom. For example, y1 131
        // and z 95 give 36 lines at 1:1 and 72 at double zoom. If z is not above y1, nothing is
        // drawn.
        int newZ1 = (((z + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int distanceZ = (newY1 - newZ1);

        g.setColor(color);
        for (int index = 0; index < distanceZ; index++) {
            g.drawLine(newX1 + index, newY1 - index, newX2 + index, newY2 - index);
        }
    }

    /**
     * Holds the map transform that every drawing helper repeats: screen = (map + pan) * scaleWidth
     * / scaleHeight, with font height + 2 added to y for the header. For example, x 100 and mapX
     * -20 at 1/3 zoom give 80 / 3 = 26 under integer division.
     */
    private void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {

        int newX1 = (((x1 + mapX) * scaleWidth) / scaleHeight);
        int newY1 = (((y1 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newX2 = (((x2 + mapX) * scaleWidth) / scaleHeight);
        int newY2 = (((y2 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        g.setColor(color);
        g.drawLine(newX1, newY1, newX2, newY2);

    }

    // Draws an L-shaped block made of two joined rectangles
    private void drawBuilding(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {

        // The top block spans x1 to x2 and y1 to y2. The bottom block spans x1 to x3 and y2 to y3,
        // so x3 must lie to the right of x2 for an L shape.
        int newX1 = (((x1 + mapX) * scaleWidth) / scaleHeight);
        int newY1 = (((y1 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newX2 = (((x2 + mapX) * scaleWidth) / scaleHeight);
        int newY2 = (((y2 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newX3 = (((x3 + mapX) * scaleWidth) / scaleHeight);
        int newY3 = (((y3 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int topWidth = newX2 - newX1;
        int topHeight = newY2 - newY1;
        int bottomWidth = newX3 - newX1;
        int bottomHeight = newY3 - newY2;

        g.setColor(color);
        g.fillRect(newX1, newY1, topWidth, topHeight);
        g.setColor(0x999999);
        g.drawRect(newX1, newY1, topWidth, topHeight);
        g.setColor(color);
        // Filling the bottom block paints over the top block's lower edge between x1 and x2. The
        // grey lines that follow then outline the joined shape without an inner seam.
        g.fillRect(newX1, newY2, bottomWidth, bottomHeight);
        g.setColor(0x999999);
        g.drawLine(newX2, newY2, newX3, newY2);
        g.drawLine(newX3, newY2, newX3, newY3);
        g.drawLine(newX1, newY3, newX3, newY3);
        g.drawLine(newX1, newY2, newX1, newY3);
    }

    // iconIndex selects the icon within the horizontal icon strip
    private void drawMarker(Graphics g, int markerX, int markerY, int iconIndex) {
        // Icons are square, with a side equal to the strip height. The clip exposes one square
        // centred on the point, and the strip is shifted left by side * iconIndex. For example,
        // side 15 and index 7 shift it 105 pixels, so the eighth icon shows.
        int newLocationX = (((markerX + mapX) * scaleWidth) / scaleHeight);
        int newLocationY = (((markerY + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        // Small icons are used at every level where scaleWidth is 1; large icons only at double
        // zoom.
        if (scaleWidth == 1) {
            g.setClip(newLocationX - smallIcon.getHeight() / 2, newLocationY - smallIcon.getHeight() / 2, smallIcon.getHeight(), smallIcon.getHeight());
            g.drawImage(smallIcon, newLocationX - smallIcon.getHeight() / 2 - (smallIcon.getHeight() * iconIndex), newLocationY - smallIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(newLocationX - largeIcon.getHeight() / 2, newLocationY - largeIcon.getHeight() / 2, largeIcon.getHeight(), largeIcon.getHeight());
            g.drawImage(largeIcon, newLocationX - largeIcon.getHeight() / 2 - (largeIcon.getHeight() * iconIndex), newLocationY - largeIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full clip; otherwise all later drawing would be confined to the marker
        // square.
        g.setClip(0, 0, getWidth(), getHeight());

    }

    /**
     * Fills the rectangle from corner (rx1, ry1) to (rx2, ry2) in map units and outlines it in
     * black. For example, 16..29 by 42..55 at 1:1 becomes a 13 by 13 box.
     */
    private void fillScaledRect(Graphics g, int rx1, int ry1, int rx2, int ry2, int color) {

        int newRectLowerAreaX = (((rx1 + mapX) * scaleWidth) / scaleHeight);
        int newRectLowerAreaY = (((ry1 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newRectUpperAreaX = (((rx2 + mapX) * scaleWidth) / scaleHeight);
        int newRectUpperAreaY = (((ry2 + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        int newWidth = newRectUpperAreaX - newRectLowerAreaX;
        int newHeight = newRectUpperAreaY - newRectLowerAreaY;
        g.setColor(color);
        g.fillRect(newRectLowerAreaX, newRectLowerAreaY, newWidth, newHeight);
        g.setColor(0x000000);
        g.drawRect(newRectLowerAreaX, newRectLowerAreaY, newWidth, newHeight);

    }

    /**
     * Draws text centred horizontally with its top at the transformed point. The color and fifth
     * arguments are not used, and the text is always black.
     */
    private void drawLabel(Graphics g, String text, int labelX, int labelY, int unused, int color) {
        g.setFont(font);
        int newX = (((labelX + mapX) * scaleWidth) / scaleHeight);
        int newY = (((labelY + mapY) * scaleWidth) / scaleHeight) + font.getHeight() + 2;
        g.setColor(0x000000);
        g.drawString(text, newX, newY, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
    }

    /**
     * Shows the screen for a page id, then stores the id in page, repaints and asks for garbage
     * collection. The cases read the old page before that update at the end, and ids without a
     * case, such as 27 or 33 to 37, still become page without changing the display.
     */
    public final void gotoPage(int gotoPage) {
        System.out.println("GOTOPAGE:" + gotoPage);
        switch (gotoPage) {
            case 0:
                // The canvas is shown before HomeLoader starts.
                midlet.display.setCurrent(this);
                new HomeLoader(this).start();
                break;
            case 1:
                // Returning to the menu restarts the category browser at the root, keeping catPos
                // and categoryPath in step.
                catPos = 0;
                categoryPath.removeAllElements();
                if (menu == null) {
                    menu = new List("Main Menu", List.IMPLICIT);
                    menu.setTicker(ticker);
                    menu.append("Inbox", inboxIcon);
                    menu.append("Directory", directoryIcon);
                    menu.append("Floor Plan", floorPlanIcon);
                    menu.append("Events", eventIcon);
                    menu.append("Promotions", promoIcon);
                    menu.append("E-Coupon", ecouponIcon);
                    menu.append("Mall Info", mallInfoIcon);
                    menu.append("Find Mall", mallLocatorIcon);
                    menu.append("Feedback", feedbackIcon);
                    menu.append("Invite Friends", inviteIcon);
                    menu.append("Update", updateIcon);
                    menu.append("Quit", exitIcon);
                    menu.addCommand(cmdSelectButton);
                    menu.addCommand(cmdExit);
                }
                menu.setCommandListener(midlet);
                midlet.display.setCurrent(menu);
                break;
            case 2:
                midlet.display.setCurrent(this);
                // page is set here, ahead of the usual update, so the first repaint already draws
                // the cover before SplashTask starts.
                page = gotoPage;
                repaint();
                new SplashTask(this).start();
                break;
            case 4:
                if (shopPopulation == null) {
                    shopPopulation = new List("Shop List", List.IMPLICIT);
                    shopPopulation.setTicker(ticker);
                    shopPopulation.addCommand(cmdBackButton);
                }
                // Commands are removed first, and Description is added back only when the category
                // has shops, so the placeholder row never offers it.
                shopPopulation.removeCommand(cmdDescriptionButton);
                shopPopulation.removeCommand(cmdRouteCommand);
                shopPopulation.deleteAll();
                // Walks this category's slice of shopTable in steps of five, taking each name. For
                // example, offsets 10 and 25 list the shops whose names sit at 10, 15 and 20.
                for (int i = categoryOffsets[selectedShopCategory]; i < categoryOffsets[selectedShopCategory + 1]; i += 5) {
                    shopPopulation.append((String) shopTable.elementAt(i), null);
                }
                if (shopPopulation.size() > 0) {
                    shopPopulation.addCommand(cmdDescriptionButton);
                } else {
                    shopPopulation.append("No stores found", null);
                }
                shopPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(shopPopulation);
                break;
            case 5:
            case 39:
                // Pages 5 and 39 share this form. onCommand uses the page id to send results to
                // page 20 (Description) or page 38 (Route).
                searchPopulation = new Form("Search");
                searchPopulation.append(new TextField("Search", "", 40, TextField.ANY));
                searchPopulation.addCommand(cmdSearchButton);
                searchPopulation.addCommand(cmdBackButton);
                searchPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(searchPopulation);
                break;
            case 6:
            case 40:
                // Without a target, the map starts at its top-left; then the pan is clamped. The
                // negative limit is applied first, so when the map is narrower than the screen
                // that limit turns positive and the next check pulls it back to 0.
                updateMapSize();
                if (!locatedFlag) {
                    mapY = 0;
                    mapX = 0;
                }
                if ((-mapX) > (mapWidth - screenWidth)) {
                    mapX = -(mapWidth - screenWidth);
                }
                if ((-mapY) > (mapHeight - screenHeight)) {
                    mapY = -(mapHeight - screenHeight);
                }
                if (mapX > 0) {
                    mapX = 0;
                }
                if (mapY > 0) {
                    mapY = 0;
                }
                midlet.display.setCurrent(this);
                break;
            // e-coupon
            case 7:
                couponList = new List("Coupon", List.IMPLICIT);
                couponList.setTicker(ticker);
                for (int i = 0; i < couponVector.size(); i++) {
                    // The text before the first ':-:' is the title shown.
                    couponList.append(((String) couponVector.elementAt(i)).substring(0, ((String) couponVector.elementAt(i)).indexOf(":-:")), null);
                }
                couponList.addCommand(cmdSelectButton);
                couponList.addCommand(cmdBackButton);
                couponList.setCommandListener(midlet);
                midlet.display.setCurrent(couponList);
                break;
            // Update midlet
            case 8:
                updateScreen = new Form("Update Midlet");
                updateScreen.append(updateText);
                if (updatableFlag) {
                    updateScreen.addCommand(cmdDownloadCommand);
                }
                updateScreen.addCommand(cmdBackButton);
                updateScreen.setCommandListener(midlet);
                midlet.display.setCurrent(updateScreen);
                break;

            case 9:
                if (categPopulation == null) {
                    categPopulation = new List("Choose A Category", List.IMPLICIT);
                    categPopulation.setTicker(ticker);
                    categPopulation.addCommand(cmdBackButton);
                    categPopulation.addCommand(cmdSearchShop);
                }
                // Coming back from the shop list (page 4) keeps the earlier choices and selection.
                // Any other arrival rebuilds them for the current path.
                if (page != 4) {
                    categPopulation.deleteAll();
                    categoryChoices.removeAllElements();
                    System.out.println("Populate:" + catPos);
                    for (int i = 0; i < categoryTable.size(); i++) {
                        String[] currentTokens;
                        // A line without a separator is a single-level path.
                        if (((String) categoryTable.elementAt(i)).indexOf(":-:") > -1) {
                            currentTokens = splitByString((String) categoryTable.elementAt(i), ":-:");
                        } else {
                            currentTokens = new String[1];
                            currentTokens[0] = (String) categoryTable.elementAt(i);
                        }
                        if (currentTokens.length > catPos) {
                            System.out.println("Check exist:" + currentTokens[catPos]);
                        }
                        boolean exist = false;
                        boolean insertable = true;
                        // A line qualifies only if it is deeper than the current path and its
                        // first tokens equal the path; its token at catPos is then offered once.
                        // For example, 'Food:-:Cafe', 'Food:-:Bakery' and 'Fashion' give Food and
                        // Fashion at the root, and Cafe and Bakery under Food.
                        if (currentTokens.length <= categoryPath.size()) {
                            insertable = false;
                        }

                        if (insertable) {
                            for (int j = 0; j < categoryPath.size(); j++) {
                                if (!currentTokens[j].equals(categoryPath.elementAt(j))) {
                                    insertable = false;
                                }
                            }
                        }
                        if (insertable) {
                            for (int j = 0; j < categoryChoices.size(); j++) {
                                if (currentTokens[catPos].equals(categoryChoices.elementAt(j))) {
                                    exist = true;
                                }
                            }
                        }
                        if (!exist && insertable) {
                            categoryChoices.addElement(currentTokens[catPos]);
                        }
                    }
                    for (int i = 0; i < categoryChoices.size(); i++) {
                        categPopulation.append((String) categoryChoices.elementAt(i), null);
                    }
                }
                categPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(categPopulation);
                break;
            case 10:
                registerForm = new Form("Register");

                registerForm.append("Please register to use the application, the registration is free. A SMS may be charge by your telco to send out this registration SMS");
                registerForm.append(new TextField("Name", "", 40, TextField.ANY));
                // onCommand checks only that six characters were entered, not that they form a
                // real date.
                registerForm.append(new TextField("D.O.B(DDMMYY)", "", 6, TextField.NUMERIC));
                ChoiceGroup rbGender = new ChoiceGroup("Gender", Choice.EXCLUSIVE);
                rbGender.append("Male", null);
                rbGender.append("Female", null);
                registerForm.append(rbGender);
                registerForm.addCommand(cmdRegisterButton);
                registerForm.addCommand(cmdExit);
                registerForm.setCommandListener(midlet);
                midlet.display.setCurrent(registerForm);
                break;

            case 11: {
                Form registrationOK = new Form("Registration Complete");
                registrationOK.append("Thank you for registering. We hope this application is useful for you.");
                registrationOK.addCommand(cmdOKButton);
                registrationOK.setCommandListener(midlet);
                midlet.display.setCurrent(registrationOK);
                break;
            }
            case 12: {
                Form errorScreen = new Form("Error input!");
                errorScreen.append("Please enter all the field correctly.");
                errorScreen.addCommand(cmdOKButton);
                errorScreen.setCommandListener(midlet);
                midlet.display.setCurrent(errorScreen);
                break;
            }
            case 13:
            case 21:
                // Shared by page 13 (reached from a category) and page 21 (reached from search).
                // Back from each returns to its own list.
                shopDescription = new Form("Shop Description");
                shopDescription.append(selectedShop.elementAt(0) + "\n\n");
                shopDescription.append("Location: " + selectedShop.elementAt(1) + "\n\n");
                if (!((String) selectedShop.elementAt(2)).equals("")) {
                    shopDescription.append("Product: " + selectedShop.elementAt(2) + "\n\n");
                }
                String shownNumber = (String) selectedShop.elementAt(4);
                // An 'E' in the stored number marks an extension. For example, '555E12' is shown
                // as '555 EXT 12'.
                if (shownNumber.indexOf("E") > -1) {
                    shownNumber = shownNumber.substring(0, shownNumber.indexOf("E")) + " EXT " + shownNumber.substring(shownNumber.indexOf("E") + 1, shownNumber.length());
                }
                if (!shownNumber.trim().equals("")) {
                    shopDescription.append("Contact Number: " + shownNumber + "\n");
                }
                shopDescription.addCommand(cmdMoreInfoCommand);
                // Go Map is offered only when the shop has a map position. Take Me There is always
                // added.
                if (!((String) selectedShop.elementAt(3)).equals("")) {
                    shopDescription.addCommand(cmdGMap);
                }
                if (!shownNumber.trim().equals("")) {
                    shopDescription.addCommand(cmdCallCommand);
                }
                shopDescription.addCommand(cmdTakeMeThereCommand);
                shopDescription.addCommand(cmdBackButton);
                shopDescription.setCommandListener(midlet);
                midlet.display.setCurrent(shopDescription);
                break;
            case 14: {
                Form helpScreen = new Form("Help!");
                helpScreen.append("Search - Search the mall for requested keyword.\n" +
                        "Directory - Search the mall by category based.\n" +
                        "Promotions - Check the mall for current promotions.\n" +
                        "Events - Check the mall for current events\n" +
                        "Invite Friends - Invite another friend to use this application\n" +
                        "Update - Update Apps\n" +
                        "Help - Read help on using this application\n" +
                        "Quit - Exit this application\n\n\n" +
                        "MAP KEY\nRight soft key or 0 - Quit map\nKeypad 1 - Zoom In\nKeypad 2 - Zoom Out\n\n");

                helpScreen.addCommand(cmdBackButton);
                helpScreen.setCommandListener(midlet);
                midlet.display.setCurrent(helpScreen);
                break;
            }
            case 15:
                eventPopulation = new List("Events", List.IMPLICIT);
                eventPopulation.setTicker(ticker);
                for (int i = 0; i < eventList.size(); i++) {
                    eventPopulation.append(((String) eventList.elementAt(i)).substring(0, ((String) eventList.elementAt(i)).indexOf(":-:")), null);
                }
                eventPopulation.addCommand(cmdSelectButton);
                eventPopulation.addCommand(cmdBackButton);
                eventPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(eventPopulation);
                break;
            case 16:
                promotionPopulation = new List("Promotion", List.IMPLICIT);
                promotionPopulation.setTicker(ticker);
                for (int i = 0; i < promotionList.size(); i++) {
                    promotionPopulation.append(((String) promotionList.elementAt(i)).substring(0, ((String) promotionList.elementAt(i)).indexOf(":-:")), null);
                }
                promotionPopulation.addCommand(cmdSelectButton);
                promotionPopulation.addCommand(cmdBackButton);
                promotionPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(promotionPopulation);
                break;
            case 17: {
                Form infoScreen = new Form("Info!");
                infoScreen.append(infoMessage);
                infoScreen.addCommand(cmdBackButton);
                infoScreen.setCommandListener(midlet);
                midlet.display.setCurrent(infoScreen);
                break;
            }
            case 18:
                if (directoryList == null) {
                    directoryList = new List("Directory", List.IMPLICIT);
                    directoryList.setTicker(ticker);
                    directoryList.append("Category", null);
                    directoryList.append("Floor", null);
                    directoryList.addCommand(cmdSelectButton);
                    directoryList.addCommand(cmdBackButton);
                }
                directoryList.setCommandListener(midlet);
                midlet.display.setCurrent(directoryList);
                break;
            case 19:
                if (floorList == null) {
                    floorList = new List("Floor", List.IMPLICIT);
                    floorList.setTicker(ticker);
                    floorList.append("Lower Ground Floor", null);
                    floorList.append("Ground Floor", null);
                    floorList.append("First Floor", null);
                    floorList.append("Second Floor", null);
                    floorList.addCommand(cmdSelectButton);
                    floorList.addCommand(cmdBackButton);
                }
                floorList.setCommandListener(midlet);
                midlet.display.setCurrent(floorList);
                break;
            case 20:
            case 38:
                shopPopulation = new List("Shop List", List.IMPLICIT);
                shopPopulation.setTicker(ticker);
                // Page 20 opens the shop description. Page 38 is the start-shop list used in route
                // planning.
                if (gotoPage == 20) {
                    shopPopulation.addCommand(cmdDescriptionButton);
                } else {
                    shopPopulation.addCommand(cmdRouteCommand);
                }
                shopPopulation.addCommand(cmdBackButton);
                if (page != 6) {
                    shopPopulation.deleteAll();
                    // searchResults holds five fields per shop, so every fifth element is a shop
                    // name.
                    for (int i = 0; i < searchResults.size(); i += 5) {
                        String shopName = (String) searchResults.elementAt(i);
                        shopPopulation.append(shopName, null);
                    }
                }
                shopPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(shopPopulation);
                break;

            case 22:
                midlet.display.setCurrent(this);
                // Starts LoadComponent only when a request is staged. Otherwise the loading screen
                // just shows.
                if (!pendingRequest.equals("")) {
                    new LoadComponent(this).start();
                }
                break;
            case 23:
            case 24:
            case 30:
            case 32:
                detail = new Form("Description");
                // tokens hold the selected record's fields: title, description, then an optional
                // start and end. tokens[3] is read only when tokens[2] is non-empty.
                detail.append(new StringItem(tokens[0], ""));
                detail.append("\n\nDescription: " + tokens[1] + "\n\n");
                if (!tokens[2].equals("")) {
                    detail.append("Duration: " + tokens[2] + " to " + tokens[3] + "\n\n");
                }
                // Events (23) and promotion details (24) can be bookmarked, coupons (30) redeemed,
                // and inbox items (32) deleted.
                if (gotoPage == 23) {
                    detail.addCommand(cmdBookmarkCommand);
                }
                if (gotoPage == 24) {
                    detail.addCommand(cmdBookmarkCommand);
                }
                if (gotoPage == 30) {
                    detail.addCommand(cmdRedeemCommand);
                }
                if (gotoPage == 32) {
                    detail.addCommand(cmdDeleteCommand);
                }
                detail.addCommand(cmdBackButton);
                detail.setCommandListener(midlet);
                midlet.display.setCurrent(detail);
                break;
            case 25: {
                Form popup = new Form(popupTitle);
                popup.append(popupBody);
                popup.addCommand(cmdOKButton);
                popup.setCommandListener(midlet);
                midlet.display.setCurrent(popup);
                break;
            }
            case 26:
                midlet.display.setCurrent(this);
                new RegisterTask(this).start();
                break;

            case 28:
                feedback = new Form("FeedBack");
                feedback.append("Want to see improvements?\nGive us your feedback!");
                feedback.append(new TextField("Title", "", 40, TextField.ANY));
                feedback.append(new TextField("Description", "", 250, TextField.ANY));
                feedback.addCommand(cmdSendButton);
                feedback.addCommand(cmdBackButton);
                feedback.setCommandListener(midlet);
                midlet.display.setCurrent(feedback);
                break;
            case 29:
                mallInfo = new Form("Mall Info");
                mallInfo.append("We would like to welcome you to our Family where we bring all your home needs under one roof. Our objective is to make you feel at home while you shop. At PARKSIDE, your shopping needs are the centre of everything we do. Bringing you homely experience at PARKSIDE, we hold closely to our hearts the homely values when we think of your shopping experience.\nKeeping in mind what is important for a family, we have made the mall Elderly, Disabled, Kids and Pets Friendly. The mall is designed for all age groups of people and pets. At PARKSIDE, you can expect to have fun while you shop with your family with our festive and monthly themes.\nOn top of that, we believe in giving support to selected social activities both locally and globally, where our help can make a difference. We aim to be environmentally friendly in our way of doing business.\nOur vision is to create a better everyday life for the many people. It inspires us all and keeps us committed in delivering convenient, safe, satisfying and family-friends shopping to over 17.5 million shoppers each year.");
                mallInfo.append("\nOperating Times:\n10.00 am \u2013 10.00pm, daily");
                mallInfo.addCommand(cmdCallCommand);
                mallInfo.addCommand(cmdWebsiteCommand);
                mallInfo.addCommand(cmdMLocationCommand);
                mallInfo.addCommand(cmdBackButton);
                mallInfo.setCommandListener(midlet);
                midlet.display.setCurrent(mallInfo);
                break;
            case 31:
                inboxPopulation = new List("Inbox", List.IMPLICIT);
                inboxPopulation.setTicker(ticker);
                // Titles come from the text before the first ':-:', as in the other lists.
                for (int i = 0; i < inboxList.size(); i++) {
                    inboxPopulation.append(((String) inboxList.elementAt(i)).substring(0, ((String) inboxList.elementAt(i)).indexOf(":-:")), null);
                }
                inboxPopulation.addCommand(cmdSelectButton);
                // Delete is offered only when the inbox has something to remove.
                if (inboxList.size() > 0) {
                    inboxPopulation.addCommand(cmdDeleteCommand);
                }
                inboxPopulation.addCommand(cmdBackButton);
                inboxPopulation.setCommandListener(midlet);
                midlet.display.setCurrent(inboxPopulation);
                break;
        }
        // These lines run for every id, whether or not it has a case.
        this.initialized = false;
        this.page = gotoPage;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * A held key on the map pans 50 map units times the zoom per repeat, twice the single-press
     * step. For example, that is 16 at 1/3 zoom and 100 at double zoom.
     */
    protected final void keyRepeated(int keycode) {

        int gameAction = 0;
        // The soft-key codes -6 and -7 are kept away from getGameAction, which throws
        // IllegalArgumentException for codes that are not valid key codes. They stay at gameAction
        // 0.
        if (!(keycode == -6 || keycode == -7)) {
            gameAction = getGameAction(keycode);
        }
        switch (page) {
            case 6:
            case 40:
                if (gameAction == Canvas.UP) {
                    // Moving up raises mapY toward 0, and the cap stops the map's top edge from
                    // moving below the header.
                    mapY = mapY + ((50 * scaleWidth) / scaleHeight);
                    if (mapY > 0) {
                        mapY = 0;
                    }
                    repaint();
                } else if (gameAction == Canvas.RIGHT) {
                    if (mapWidth > screenWidth) {
                        // Scrolls right only when the map is wider than the screen. The lower
                        // limit keeps the map's right edge on screen.
                        mapX = mapX - ((50 * scaleWidth) / scaleHeight);
                        System.out.println(mapWidth);
                        System.out.println(screenWidth);
                        if ((-mapX) > (mapWidth - screenWidth)) {
                            mapX = -(mapWidth - screenWidth);
                        }
                        System.out.println(mapX);
                    }
                    repaint();
                } else if (gameAction == Canvas.LEFT) {
                    mapX = mapX + ((50 * scaleWidth) / scaleHeight);
                    if (mapX > 0) {
                        mapX = 0;
                    }
                    repaint();
                } else if (gameAction == Canvas.DOWN) {
                    if (mapHeight > screenHeight) {
                        mapY = mapY - ((50 * scaleWidth) / scaleHeight);
                        if ((-mapY) > (mapHeight - screenHeight)) {
                            mapY = -(mapHeight - screenHeight);
                        }
                    }
                    repaint();
                }
                break;
        }
    }

    /*
     * BACK KEY CHECK!
     */
    private static boolean isBackKey(int keycode) {
        // Back keys are -22, 22, -7 and the 3 key. On the map they zoom out, and on the loading
        // pages they cancel.
        if (keycode == -22 || keycode == 22 || keycode == -7 || keycode == KEY_NUM3) {
            return true;
        }
        return false;
    }

    /**
     * Turns taps into key presses. The bottom tenth of the screen is a strip split in thirds, and
     * the area above is a 3 by 3 grid of moves. On a 240 by 320 screen the strip starts below y
     * 288, the rows split at 96 and 192, and the columns split at 80 and 160, so a tap at (200,
     * 50) sends UP and then RIGHT.
     */
    protected final void pointerPressed(int x, int y) {
        if (page == 22 || page == 26) {
            // On the loading pages only the right third of the strip counts; it sends -7, a back
            // key.
            if (y > (screenHeight - (screenHeight / 10)) && (x > ((screenWidth / 3) << 1)))
                keyPressed(-7);
        } else if (page == 6 || page == 40) {
            // In the strip, the left third zooms in (-6), the right third zooms out (-7), and the
            // middle sends 0 to leave the map.
            if (y > (screenHeight - (screenHeight / 10)) && (x < (screenWidth / 3)))
                keyPressed(-6);
            else if (y > (screenHeight - (screenHeight / 10)) && (x > ((screenWidth / 3) << 1)))
                keyPressed(-7);
            else if (y > (screenHeight - (screenHeight / 10)))
                keyPressed(KEY_NUM0);
            else if (y < ((screenHeight - (screenHeight / 10)) / 3) && x < (screenWidth / 3)) {
                keyPressed(getKeyCode(UP));
                keyPressed(getKeyCode(LEFT));
            } else if (y < ((screenHeight - (screenHeight / 10)) / 3) && x > ((screenWidth / 3) << 1)) {
                keyPressed(getKeyCode(UP));
                keyPressed(getKeyCode(RIGHT));
            } else if (y < ((screenHeight - (screenHeight / 10)) / 3)) {
                keyPressed(getKeyCode(UP));
            } else if (y < ((((screenHeight - (screenHeight / 10)) / 3) << 1)) && x < (screenWidth / 3)) {
                keyPressed(getKeyCode(LEFT));
            } else if (y < ((((screenHeight - (screenHeight / 10)) / 3) << 1)) && x > ((screenWidth / 3) << 1)) {
                keyPressed(getKeyCode(RIGHT));
            } else {
                // Bottom area scrolls down, combined with a sideways scroll at the edges
                if (x < (screenWidth / 3)) {
                    keyPressed(getKeyCode(LEFT));
                } else if (x > ((screenWidth / 3) << 1)) {
                    keyPressed(getKeyCode(RIGHT));
                }
                keyPressed(getKeyCode(DOWN));
            }
        }
    }

    /*
     * KEYPRESSED!
     */
    protected final void keyPressed(int keycode) {

        // Handles single presses. On the map it zooms, pans by 25 units times the zoom, or leaves
        // the map. On the loading pages it cancels once ctr has passed 360.
        int gameAction = 0;
        if (!(keycode == -6 || keycode == -7)) {
            gameAction = getGameAction(keycode);
        }
        switch (page) {
            case 6:
            case 40:
                // Zoom in goes from 1/3 to 1/2 to 1/1 to 2/1 and stops there. scaleHeight is
                // lowered first, so both factors never exceed 1 at the same time.
                if (keycode == -21 || keycode == 21 || keycode == 23 || keycode == -23 || keycode == -6 || keycode == KEY_NUM1) {
                    if (scaleHeight != 1) {
                        scaleHeight--;
                    } else {
                        if (scaleWidth < 2) {
                            scaleWidth++;
                        }
                    }
                    // The new extents are set first; then the pan is clamped to them in the same
                    // order as in gotoPage.
                    updateMapSize();
                    if ((-mapX) > (mapWidth - screenWidth)) {
                        mapX = -(mapWidth - screenWidth);
                    }
                    if ((-mapY) > (mapHeight - screenHeight)) {
                        mapY = -(mapHeight - screenHeight);
                    }
                    if (mapX > 0) {
                        mapX = 0;
                    }
                    if (mapY > 0) {
                        mapY = 0;
                    }
                    repaint();
                } else if (isBackKey(keycode)) {
                    if (scaleWidth != 1) {
                        scaleWidth--;
                    } else {
                        if (scaleHeight < 3) {
                            scaleHeight++;
                        }
                    }
                    updateMapSize();
                    if ((-mapX) > (mapWidth - screenWidth)) {
                        mapX = -(mapWidth - screenWidth);
                    }
                    if ((-mapY) > (mapHeight - screenHeight)) {
                        mapY = -(mapHeight - screenHeight);
                    }
                    if (mapX > 0) {
                        mapX = 0;
                    }
                    if (mapY > 0) {
                        mapY = 0;
                    }
                    repaint();
                } else if (gameAction == Canvas.UP) {
                    mapY = mapY + ((25 * scaleWidth) / scaleHeight);
                    if (mapY > 0) {
                        mapY = 0;
                    }
                    repaint();
                } else if (gameAction == Canvas.RIGHT) {
                    if (mapWidth > screenWidth) {
                        mapX = mapX - ((25 * scaleWidth) / scaleHeight);
                        System.out.println(mapWidth);
                        System.out.println(screenWidth);
                        if ((-mapX) > (mapWidth - screenWidth)) {
                            mapX = -(mapWidth - screenWidth);
                        }
                        System.out.println(mapX);
                    }
                    repaint();
                } else if (gameAction == Canvas.LEFT) {
                    mapX = mapX + ((25 * scaleWidth) / scaleHeight);
                    if (mapX > 0) {
                        mapX = 0;
                    }
                    repaint();
                } else if (gameAction == Canvas.DOWN) {
                    if (mapHeight > screenHeight) {
                        mapY = mapY - ((25 * scaleWidth) / scaleHeight);
                        System.out.println(mapHeight);
                        System.out.println(screenHeight);
                        if ((-mapY) > (mapHeight - screenHeight)) {
                            mapY = -(mapHeight - screenHeight);
                        }
                    }
                    repaint();
                } else {
                    // Any other key leaves the map. Route mode clears currentFloor and returns to
                    // the shop description; the plain map returns to targetPage.
                    if (page == 40) {
                        currentFloor = -1;
                        gotoPage(13);
                    } else {
                        gotoPage(targetPage);
                    }
                }
                break;

            // animation
            case 22:
                // ctr must pass 360 before a back key is accepted. From page 22 it returns to the
                // menu, and from page 26 to the cover.
                if (ctr > 360 && isBackKey(keycode)) {
                    gotoPage(1);
                }
                break;
            case 26:
                if (ctr > 360 && isBackKey(keycode)) {
                    gotoPage(2);
                }
                break;
        }
    }

    // Scrollable map extent for the current zoom level and floor
    private void updateMapSize() {
        // Sets the extent for each zoom level in screen pixels, with the lower ground floor (1)
        // wider and shorter than the other floors. For example, 1/1 on floors 2 to 4 uses the
        // defaults of 510 by 400. Combinations not listed leave the old extents.
        if (scaleHeight == 1 && scaleWidth == 2) {
            if (pendingFloor == 1) {
                mapWidth = 830;
                mapHeight = 500;
            } else {
                mapWidth = 630;
                mapHeight = 500;
            }
        } else if (scaleHeight == 1 && scaleWidth == 1) {
            if (pendingFloor == 1) {
                mapWidth = 720;
                mapHeight = 203;
            } else {
                mapWidth = mapWidthDefault;
                mapHeight = mapHeightDefault;
            }
        } else if (scaleHeight == 2 && scaleWidth == 1) {
            if (pendingFloor == 1) {
                mapWidth = 480;
                mapHeight = 300;
            } else {
                mapWidth = 280;
                mapHeight = 300;
            }
        } else if (scaleHeight == 3 && scaleWidth == 1) {
            if (pendingFloor == 1) {
                mapWidth = 250;
                mapHeight = 200;
            } else {
                mapWidth = 200;
                mapHeight = 200;
            }
        }
    }

    /*
     * COMMAND ACTION!
     */
    public final void onCommand(Command choice) {
        // Branches are tested top to bottom and the first match wins, so a command checked without
        // a page condition is handled there on every page. This first branch finishes route
        // planning: the start shop picked on page 38 is looked up by name, ignoring case, in
        // shopTable.
        if ((choice == cmdRouteCommand || choice == List.SELECT_COMMAND) && page == 38) {
            // Locate the user's starting shop and compare its floor with the target floor
            System.out.println("TARGET LOCATION FLOOR:" + pendingFloor);
            System.out.println("TARGET LOCATION (X,Y):(" + pendingX + "," + pendingY + ")");
            for (int i = 0; i < shopTable.size(); i += 5) {
                if (shopPopulation.getString(shopPopulation.getSelectedIndex()).toUpperCase().equals(((String) shopTable.elementAt(i)).toUpperCase())) {
                    // The floor comes from the tag in the location field. If no tag matches,
                    // currentFloor keeps its earlier value.
                    if (((String) shopTable.elementAt(i + 1)).indexOf("(LG ") > -1) {
                        locationLabel = "Lower Ground Floor";
                        currentFloor = 1;
                    } else if (((String) shopTable.elementAt(i + 1)).indexOf("(G ") > -1) {
                        locationLabel = "Ground Floor";
                        currentFloor = 2;
                    } else if (((String) shopTable.elementAt(i + 1)).indexOf("(F ") > -1) {
                        locationLabel = "First Floor";
                        currentFloor = 3;
                    } else if (((String) shopTable.elementAt(i + 1)).indexOf("(S ") > -1) {
                        locationLabel = "Second Floor";
                        currentFloor = 4;
                    }
                    if (!((String) shopTable.elementAt(i + 3)).equals("")) {
                        if (currentFloor == 1) {
                            // Stored positions use a different scale per floor: lower ground uses
                            // x*700/1235 and y*153/270, the other floors x*500/794 and y*333/529.
                            // For example, '617,135' on lower ground gives (349, 76), and
                            // '397,264' elsewhere gives (250, 166).
                            currentX = ((Integer.parseInt(((String) shopTable.elementAt(i + 3)).substring(0, ((String) shopTable.elementAt(i + 3)).indexOf(",")))) * 700) / 1235;
                            currentY = ((Integer.parseInt(((String) shopTable.elementAt(i + 3)).substring(((String) shopTable.elementAt(i + 3)).indexOf(",") + 1, ((String) shopTable.elementAt(i + 3)).length()))) * 153) / 270;
                        } else {
                            currentX = ((Integer.parseInt(((String) shopTable.elementAt(i + 3)).substring(0, ((String) shopTable.elementAt(i + 3)).indexOf(",")))) * 500) / 794;
                            currentY = ((Integer.parseInt(((String) shopTable.elementAt(i + 3)).substring(((String) shopTable.elementAt(i + 3)).indexOf(",") + 1, ((String) shopTable.elementAt(i + 3)).length()))) * 333) / 529;
                        }
                    }
                    currentShopName = ((String) shopTable.elementAt(i));
                    locationLabel += " : " + currentShopName;
                    // A label wider than the screen is doubled with six spaces between the copies,
                    // so the scroll in paint shows it repeating.
                    if (font.stringWidth(locationLabel) > screenWidth) {
                        locationLabel += "      " + locationLabel;
                    }
                    break;
                }
            }

            System.out.println("CURRENT LOCATION FLOOR:" + currentFloor);
            System.out.println("CURRENT LOCATION (X,Y):(" + currentX + "," + currentY + ")");
            // Different floors lead to the info page with a hint, and Back there returns through
            // targetPage 40 to the map. The same floor goes straight to page 40. Both cases start
            // zoomed out to 1/3.
            if (currentFloor > pendingFloor) {
                targetPage = 40;
                scaleHeight = 3;
                scaleWidth = 1;
                // For example, a start on floor 3 and a target on floor 1 give 'go down 2 floor'.
                infoMessage = "Please go down " + (currentFloor - pendingFloor) + " floor and use this feature again";
                gotoPage(17);
            } else if (pendingFloor > currentFloor) {
                targetPage = 40;
                scaleHeight = 3;
                scaleWidth = 1;
                infoMessage = "Please go up " + (pendingFloor - currentFloor) + " floor and use this feature again";
                gotoPage(17);
            } else {
                scaleHeight = 3;
                scaleWidth = 1;
                gotoPage(40);
            }
        } else if (choice == cmdTakeMeThereCommand) {
            // Take Me There stores the opened shop as the target, then asks for the start shop
            // through search page 39.
            String shopLocation = (String) selectedShop.elementAt(1);
            System.out.println(shopLocation);

            if (shopLocation.indexOf("(LG ") > -1) {
                pendingFloor = 1;
                locationLabel = "Lower Ground Floor";
            } else if (shopLocation.indexOf("(G ") > -1) {
                pendingFloor = 2;
                locationLabel = "Ground Floor";
            } else if (shopLocation.indexOf("(F ") > -1) {
                pendingFloor = 3;
                locationLabel = "First Floor";
            } else if (shopLocation.indexOf("(S ") > -1) {
                pendingFloor = 4;
                locationLabel = "Second Floor";
            }
            // A shop without a position keeps locatedFlag false, so neither marker is drawn.
            if (((String) selectedShop.elementAt(3)).equals("")) {
                locatedFlag = false;
            } else {
                if (pendingFloor == 1) {
                    pendingX = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(0, ((String) selectedShop.elementAt(3)).indexOf(",")))) * 700) / 1235;
                    pendingY = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(((String) selectedShop.elementAt(3)).indexOf(",") + 1, ((String) selectedShop.elementAt(3)).length()))) * 153) / 270;
                } else {
                    pendingX = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(0, ((String) selectedShop.elementAt(3)).indexOf(",")))) * 500) / 794;
                    pendingY = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(((String) selectedShop.elementAt(3)).indexOf(",") + 1, ((String) selectedShop.elementAt(3)).length()))) * 333) / 529;
                }

                locatedFlag = true;
                // Pans so that the target sits 50 units from the top-left. For example, pendingX
                // 300 gives mapX -250 and a screen x of 50 at 1:1, before gotoPage clamps the pan.
                mapX = -pendingX + 50;
                mapY = -pendingY + 50;
                currentShopName = (String) selectedShop.elementAt(0);
                locationLabel += " : " + currentShopName;
                if (font.stringWidth(locationLabel) > screenWidth) {
                    locationLabel += "      " + locationLabel;
                }
            }
            gotoPage(39);
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 33) {
            ((List) null).getSelectedIndex();
            gotoPage(34);
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 36) {
            ((List) null).getSelectedIndex();
            gotoPage(35);
        } else if (choice == cmdMallServiceCommand) {
            gotoPage(33);
        } else if (choice == cmdMallAmenitiesCommand) {
            gotoPage(36);
        } else if (choice == cmdMallInfoCommand) {
            gotoPage(29);
        } else if (choice == cmdMallTransportCommand) {
            gotoPage(37);
        } else if (choice == cmdSendButton && page == 28) {
            // Items 1 and 2 are the title and description fields; item 0 is the prompt text.
            if (((TextField) feedback.get(1)).getString().trim().equals("") || ((TextField) feedback.get(2)).getString().trim().equals("")) {
                targetPage = page;
                infoMessage = "Please do not leave the field empty!";
                gotoPage(17);
            } else {
                String dataTitle = ((TextField) feedback.get(1)).getString();
                String dataDescription = ((TextField) feedback.get(2)).getString();
                targetPage = 1;
                // Request fields are joined with ':-:', and the title and description are joined
                // with '|' into one field. targetPage 1 makes Back on any info page that follows
                // return to the menu.
                pendingRequest = "FB:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + dataTitle + "|" + dataDescription;
                gotoPage(22);
            }
        } else if (choice == cmdDeleteCommand) {
            // Used on the inbox list and the inbox detail page. On both, inboxPopulation's
            // selection still names the entry.
            if (inboxPopulation.size() > 0) {
                inboxList.removeElementAt(inboxPopulation.getSelectedIndex());
                inboxStore.save(inboxList);
                gotoPage(31);
            }
        } else if (choice == cmdBookmarkCommand) {
            // currentBookmark holds the raw record of the event or promotion detail currently
            // shown.
            inboxList.addElement(currentBookmark);
            inboxStore.save(inboxList);
            targetPage = page;
            infoMessage = "Item Bookmark!";
            gotoPage(17);
        } else if (choice == cmdRedeemCommand) {
            // Uses the code and value saved when the coupon was opened on page 7.
            pendingRequest = "ERC:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6) + ":-:" + couponCode + ":-:" + couponValue;
            gotoPage(22);
        } else if (choice == cmdSendButton) {
            // Reached from the invite TextBox; the feedback send was already caught above by its
            // page check.
            if (contactNumber.getString().trim().equals("")) {
                targetPage = page;
                infoMessage = "Please enter a phone number to send!";
                gotoPage(17);
            } else {
                smsSender.message = "Visit get.mallvendor.example on your mobile browser to download MyMall for all phone types";
                smsSender.send(contactNumber.getString(), 0);
                gotoPage(1);
            }
        } else if (choice == cmdOKButton) {
            // OK on the popup leads to the cover, and OK on registration success leads to the
            // menu. On any other screen, such as the input error page, it returns to registration.
            if (page == 25) {
                gotoPage(2);
            } else if (page == 11) {
                gotoPage(1);
            } else {
                gotoPage(10);
            }
        } else if (choice == cmdCancelButton) {
            gotoPage(1);
        } else if (choice == cmdExit) {
            gotoPage(2);
        } else if (choice == cmdRegisterButton) {
            // Registration needs a non-empty name and a date of birth of exactly six characters.
            // Item 0 of the form is the prompt text.
            if (((TextField) registerForm.get(2)).getString().length() == 6 && ((TextField) registerForm.get(1)).getString().length() > 0) {
                gotoPage(26);
            } else {
                gotoPage(12);
            }
        } else if (choice == cmdBackButton) {
            // Back sends most screens to the menu and steps the others back to the list they came
            // from. On page 9 it climbs one category level, keeping catPos and categoryPath in
            // step, and at the root it returns to the menu.
            if (page == 4) {
                gotoPage(9);
            } else if (page == 5 || page == 14 || page == 15 || page == 16 || page == 18 || page == 8 || page == 27 || page == 19
                    || page == 28 || page == 29 || page == 36 || page == 33 || page == 37 || page == 7 || page == 31) {
                gotoPage(1);
            } else if (page == 39) {
                gotoPage(13);
            } else if (page == 38) {
                gotoPage(39);
            } else if (page == 13) {
                gotoPage(4);
            } else if (page == 34) {
                gotoPage(33);
            } else if (page == 35) {
                gotoPage(36);
            } else if (page == 21) {
                gotoPage(20);
            } else if (page == 20) {
                gotoPage(5);
            } else if (page == 9) {
                if (catPos != 0) {
                    catPos--;
                    categoryPath.removeElementAt(categoryPath.size() - 1);
                    gotoPage(9);
                } else {
                    gotoPage(1);
                }
            } else if (page == 17) {
                // Callers set targetPage before showing page 17. One that does not set it returns
                // to whatever value was stored last.
                gotoPage(targetPage);
            } else if (page == 23) {
                gotoPage(15);
            } else if (page == 24) {
                gotoPage(16);
            } else if (page == 30) {
                gotoPage(7);
            } else if (page == 32) {
                gotoPage(31);
            }
        } else if (choice == cmdSearchButton) {
            // Removes any earlier message, so only the search field, item 0, remains.
            while (searchPopulation.size() > 1) {
                searchPopulation.delete(1);
            }
            if (((TextField) searchPopulation.get(0)).getString().equals("")) {
                searchPopulation.append("Please do not leave search field empty");
            } else {
                boolean matchFound = false;
                searchResults.removeAllElements();
                for (int i = 0; i < shopTable.size(); i += 5) {
                    // A case-insensitive substring match on the name (field 0) or product (field
                    // 2). All five fields of each hit are copied.
                    if (((String) shopTable.elementAt(i)).toUpperCase().indexOf(((TextField) searchPopulation.get(0)).getString().toUpperCase()) > -1 || ((String) shopTable.elementAt(i + 2)).toUpperCase().indexOf(((TextField) searchPopulation.get(0)).getString().toUpperCase()) > -1) {
                        matchFound = true;
                        searchResults.addElement(shopTable.elementAt(i));
                        searchResults.addElement(shopTable.elementAt(i + 1));
                        searchResults.addElement(shopTable.elementAt(i + 2));
                        searchResults.addElement(shopTable.elementAt(i + 3));
                        searchResults.addElement(shopTable.elementAt(i + 4));
                    }
                }
                if (matchFound) {
                    // The form serves plain search (page 5, results on page 20) and route planning
                    // (page 39, start-shop list on page 38).
                    if (page == 5) {
                        gotoPage(20);
                    } else {
                        gotoPage(38);
                    }
                } else {
                    searchPopulation.append("No Match Found");
                }
            }
        } else if (choice == cmdGMap) {
            // Go Map parses the target the same way as Take Me There, but opens the plain map and
            // comes back to this page through targetPage.
            String shopLocation = (String) selectedShop.elementAt(1);
            System.out.println(shopLocation);

            if (shopLocation.indexOf("(LG ") > -1) {
                pendingFloor = 1;
                locationLabel = "Lower Ground Floor";
            } else if (shopLocation.indexOf("(G ") > -1) {
                pendingFloor = 2;
                locationLabel = "Ground Floor";
            } else if (shopLocation.indexOf("(F ") > -1) {
                pendingFloor = 3;
                locationLabel = "First Floor";
            } else if (shopLocation.indexOf("(S ") > -1) {
                pendingFloor = 4;
                locationLabel = "Second Floor";
            }
            if (((String) selectedShop.elementAt(3)).equals("")) {
                locatedFlag = false;
            } else {
                if (pendingFloor == 1) {
                    pendingX = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(0, ((String) selectedShop.elementAt(3)).indexOf(",")))) * 700) / 1235;
                    pendingY = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(((String) selectedShop.elementAt(3)).indexOf(",") + 1, ((String) selectedShop.elementAt(3)).length()))) * 153) / 270;
                } else {
                    pendingX = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(0, ((String) selectedShop.elementAt(3)).indexOf(",")))) * 500) / 794;
                    pendingY = ((Integer.parseInt(((String) selectedShop.elementAt(3)).substring(((String) selectedShop.elementAt(3)).indexOf(",") + 1, ((String) selectedShop.elementAt(3)).length()))) * 333) / 529;
                }

                locatedFlag = true;
                mapX = -pendingX + 50;
                mapY = -pendingY + 50;
                currentShopName = (String) selectedShop.elementAt(0);
                locationLabel += " : " + currentShopName;
                if (font.stringWidth(locationLabel) > screenWidth) {
                    locationLabel += "      " + locationLabel;
                }
            }
            targetPage = page;
            gotoPage(6);
        } else if (choice == cmdSearchShop) {
            gotoPage(5);
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 15) {
            if (eventPopulation.size() > 0) {
                System.out.println(eventList.elementAt(eventPopulation.getSelectedIndex()));
                currentBookmark = (String) eventList.elementAt(eventPopulation.getSelectedIndex());
                tokens = splitByString((String) eventList.elementAt(eventPopulation.getSelectedIndex()), ":-:");
                gotoPage(23);
            }
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 31) {
            if (inboxPopulation.size() > 0) {
                System.out.println(inboxList.elementAt(inboxPopulation.getSelectedIndex()));
                currentBookmark = (String) inboxList.elementAt(inboxPopulation.getSelectedIndex());
                tokens = splitByString((String) inboxList.elementAt(inboxPopulation.getSelectedIndex()), ":-:");
                gotoPage(32);
            }
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 7) {
            if (couponList.size() > 0) {
                // Opening a coupon sends an EDC request with fields 1 and 2 of its record; the EDC
                // reply then opens page 30.
                tokens = splitByString((String) couponVector.elementAt(couponList.getSelectedIndex()), ":-:");
                targetPage = 7;
                couponCode = tokens[1];
                couponValue = tokens[2];
                pendingRequest = "EDC:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6) + ":-:" + tokens[1] + ":-:" + tokens[2];
                gotoPage(22);
            }
        } else if (choice == cmdDeleteCommand && page == 15) {
            if (eventPopulation.size() > 0) {
                eventList.removeElementAt(eventPopulation.getSelectedIndex());
                gotoPage(15);
            }
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 19) {
            // Floor plan: the list index becomes pendingFloor 1 to 4, and the map opens at its
            // top-left without a pin.
            mapY = 0;
            mapX = 0;
            locatedFlag = false;
            pendingFloor = floorList.getSelectedIndex() + 1;
            if (pendingFloor == 1) {
                locationLabel = "Lower Ground Floor";
            } else if (pendingFloor == 2) {
                locationLabel = "Ground Floor";
            } else if (pendingFloor == 3) {
                locationLabel = "First Floor";
            } else if (pendingFloor == 4) {
                locationLabel = "Second Floor";
            }
            targetPage = page;
            gotoPage(6);
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 16) {
            if (promotionPopulation.size() > 0) {
                // Promotion details are fetched with a PDU request; the reply opens page 24.
                tokens = splitByString((String) promotionList.elementAt(promotionPopulation.getSelectedIndex()), ":-:");
                targetPage = 16;
                pendingRequest = "PDU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6) + ":-:" + tokens[1] + ":-:" + tokens[2];
                gotoPage(22);
            }
        } else if (choice == cmdDeleteCommand && page == 16) {
            if (promotionPopulation.size() > 0) {
                promotionList.removeElementAt(promotionPopulation.getSelectedIndex());
                gotoPage(16);
            }
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 18) {
            if (directoryList.getSelectedIndex() == 0) {
                gotoPage(9);
            } else if (directoryList.getSelectedIndex() == 1) {
                gotoPage(19);
            }
        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 1) {
            // Menu indices follow the order in which gotoPage(1) appends the entries.
            if (menu.getSelectedIndex() == 0) {
                gotoPage(31);
            } else if (menu.getSelectedIndex() == 1) {
                gotoPage(9);
            } else if (menu.getSelectedIndex() == 2) {
                gotoPage(19);
            } else if (menu.getSelectedIndex() == 3) {
                targetPage = 15;
                // All three server lists are cleared first, so the checks at the end of
                // handleResponse see only what this request returns.
                eventList.removeAllElements();
                promotionList.removeAllElements();
                couponVector.removeAllElements();
                pendingRequest = "EU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if (menu.getSelectedIndex() == 4) {
                targetPage = 16;
                eventList.removeAllElements();
                promotionList.removeAllElements();
                couponVector.removeAllElements();
                pendingRequest = "P2U:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if (menu.getSelectedIndex() == 5) {
                targetPage = 7;
                eventList.removeAllElements();
                promotionList.removeAllElements();
                couponVector.removeAllElements();
                pendingRequest = "E2C:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(6);
                gotoPage(22);
            } else if (menu.getSelectedIndex() == 6) {
                gotoPage(29);
            } else if (menu.getSelectedIndex() == 7) {
                try {
                    midlet.platformRequest("http://maps.google.com.my/maps?ll=3.156328,101.612259&spn=0.00601,0.00869&z=17");
                } catch (ConnectionNotFoundException ex) {
                    System.out.println("Unable to open google map " + ex);
                }
            } else if (menu.getSelectedIndex() == 8) {
                gotoPage(28);
            } else if (menu.getSelectedIndex() == 9) {
                if (contactNumber == null) {
                    contactNumber = new TextBox("Enter phone number to invite", "", 20, TextField.PHONENUMBER);
                    contactNumber.addCommand(cmdSendButton);
                    contactNumber.addCommand(cmdCancelButton);
                } else {
                    contactNumber.setString("");
                }
                contactNumber.setCommandListener(midlet);
                midlet.display.setCurrent(contactNumber);
            } else if (menu.getSelectedIndex() == 10) {
                // Cleared so that Download appears only if this check's UM reply allows it.
                updatableFlag = false;
                pendingRequest = "UM:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + versionText;
                gotoPage(22);
            } else if (menu.getSelectedIndex() == 11) {
                gotoPage(2);
            } else if (menu.getSelectedIndex() == 12) {
                gotoPage(27);
            }

        } else if ((choice == cmdSelectButton || choice == List.SELECT_COMMAND) && page == 9) {
            boolean found = false;
            String parentCategory = "";
            // Builds the ':-:' path of the choice. A path equal to a full category line is a leaf,
            // and its line index selects the shop slice; otherwise the browser goes one level
            // deeper. For example, path [Food] with the choice Cafe gives 'Food:-:Cafe'.
            String selectedName = categPopulation.getString(categPopulation.getSelectedIndex());
            for (int j = 0; j < categoryPath.size(); j++) {
                if (j == 0) {
                    parentCategory = (String) categoryPath.elementAt(0);
                } else {
                    parentCategory += ":-:" + categoryPath.elementAt(j);
                }
            }
            String selectedCategory;
            if (parentCategory.equals("")) {
                selectedCategory = selectedName;
            } else {
                selectedCategory = parentCategory + ":-:" + selectedName;
            }
            for (int j = 0; j < categoryTable.size(); j++) {
                if (((String) categoryTable.elementAt(j)).equals(selectedCategory)) {
                    selectedShopCategory = j;
                    found = true;
                    break;
                }
            }
            if (found) {
                gotoPage(4);
            } else {
                categoryPath.addElement(selectedName);
                catPos++;
                gotoPage(9);
            }
        } else if ((choice == cmdDescriptionButton || choice == List.SELECT_COMMAND) && (page == 4 || page == 20)) {
            // Ignores the placeholder row. The shop is found by name, ignoring case, and the first
            // match wins; if none matches, selectedShop keeps the previous shop.
            if (!shopPopulation.getString(0).equals("No stores found")) {
                for (int j = 0; j < shopTable.size(); j += 5) {
                    if (shopPopulation.getString(shopPopulation.getSelectedIndex()).toUpperCase().equals(((String) shopTable.elementAt(j)).toUpperCase())) {
                        selectedShop.removeAllElements();
                        selectedShop.addElement(shopTable.elementAt(j));
                        selectedShop.addElement(shopTable.elementAt(j + 1));
                        selectedShop.addElement(shopTable.elementAt(j + 2));
                        selectedShop.addElement(shopTable.elementAt(j + 3));
                        selectedShop.addElement(shopTable.elementAt(j + 4));
                        break;
                    }
                }
                // A category path leads to page 13 and a search to page 21, so Back returns to the
                // right list.
                if (page == 4) {
                    gotoPage(13);
                } else {
                    gotoPage(21);
                }
            }
        } else if (choice == cmdCallCommand && page == 29) {
            try {
                midlet.platformRequest("tel:+10005550100");
            } catch (Exception e) {
            }
        } else if (choice == cmdMoreInfoCommand) {
            try {
                midlet.platformRequest("http://www.mallvendor.example/ikano/" + toAlphanumeric((String) selectedShop.elementAt(0)));
            } catch (ConnectionNotFoundException ex) {
                System.out.println("Unable to open url " + ex);
            }
        } else if (choice == cmdWebsiteCommand) {
            try {
                midlet.platformRequest("http://www.parkside-mall.example");
            } catch (ConnectionNotFoundException ex) {
                System.out.println("Unable to open google map " + ex);
            }
        } else if (choice == cmdMLocationCommand) {
            try {
                midlet.platformRequest("http://maps.google.com.my/maps?ll=3.156328,101.612259&spn=0.00601,0.00869&z=17");
            } catch (ConnectionNotFoundException ex) {
                System.out.println("Unable to open google map " + ex);
            }
        } else if (choice == cmdCallCommand) {
            String number = ((String) selectedShop.elementAt(4));
            if (!number.equals("")) {
                // Drop the extension part before dialing
                if (number.indexOf("E") > -1) {
                    number = number.substring(0, number.indexOf("E"));
                }
                try {
                    // For example, a stored '555E12' dials tel:555.
                    midlet.platformRequest("tel:" + number);
                } catch (Exception e) {
                }
            } else {
                infoMessage = "Contact number do not exist for this shop";
                gotoPage(17);
            }
        } else if (choice == cmdCheckUpdateCommand) {
            targetPage = page;
            pendingRequest = "CU:-:" + getSetting(9) + ":-:" + getSetting(4) + ":-:" + getSetting(5) + ":-:" + getSetting(8) + ":-:" + getSetting(6);
            gotoPage(22);
        } else if (choice == cmdDownloadCommand) {
            try {
                // Opens the address held in setting slot 7.
                midlet.platformRequest(getSetting(7));
            } catch (ConnectionNotFoundException ex) {
                System.out.println("Unable to issue update request " + ex);
            }
        }
    }

    /**
     * Lowercases the text and keeps only a to z and 0 to 9. For example, 'Shop No.1!' becomes
     * 'shopno1'. The result forms the last path segment of the More Info address.
     */
    private static String toAlphanumeric(String inputString) {
        String tempValue = inputString.toLowerCase();
        String parseString = "";
        for (int i = 0; i < tempValue.length(); i++) {
            switch (tempValue.charAt(i)) {
                case 'z':
                case 'y':
                case 'x':
                case 'w':
                case 'v':
                case 'u':
                case 't':
                case 's':
                case 'r':
                case 'q':
                case 'p':
                case 'o':
                case 'n':
                case 'm':
                case 'l':
                case 'k':
                case 'j':
                case 'i':
                case 'h':
                case 'g':
                case 'f':
                case 'e':
                case 'd':
                case 'c':
                case 'b':
                case 'a':
                case '9':
                case '8':
                case '7':
                case '6':
                case '5':
                case '4':
                case '3':
                case '2':
                case '1':
                case '0':
                    parseString += tempValue.charAt(i);
                    break;
            }
        }
        return parseString;
    }

    /**
     * Reads a jar resource into one trimmed string per line. A last line without a newline is
     * kept, blank lines give empty strings, and a missing resource gives an empty vector. Each
     * byte becomes one char, so only single-byte text reads back intact.
     */
    private static Vector loadTextListFile(final String file) {
        Vector list = new Vector();
        // file.getClass() is String's class, and the leading '/' makes the path absolute from the
        // jar root.
        InputStream is = file.getClass().getResourceAsStream(file);
        int c = 0;
        StringBuffer sb = new StringBuffer();
        try {
            if (is != null) {
                while ((c = is.read()) != -1) {
                    if (c == '\n') {
                        // trim also drops a '\r' left over from CRLF line endings.
                        list.addElement(sb.toString().trim());
                        sb.delete(0, sb.length());
                        continue;

                    } else {
                        sb.append((char) c);
                    }
                }
                if (sb.length() != 0) {
                    list.addElement(sb.toString().trim());
                }
                is.close();
                return list;
            }

        } catch (IOException err) {
            System.out.println("Error " + err);
        }
        return list;
    }

    // Reads '|'-separated shop fields; each line starts a new category whose start index goes into categoryOffsets
    private static Vector loadTable(String file) {
        // Fields end at '|' and are counted in j, and each newline stores j as the start of the
        // next category. For example, a first line of ten fields and a second of five give offsets
        // 0, 10 and 15.
        Vector list = new Vector();
        InputStream is = file.getClass().getResourceAsStream(file);

        int c = 0;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int j = 0;
        // Category 0 starts at field 0. categoryOffsets must already be sized to
        // categoryTable.size() + 1.
        categoryOffsets[i++] = 0;
        try {
            if (is != null) {
                while ((c = is.read()) != -1) {
                    if (c == '|') {
                        list.addElement(sb.toString().trim());
                        sb.delete(0, sb.length());
                        j++;
                        continue;
                    } else if (c == '\n') {
                        categoryOffsets[i++] = j;
                        continue;
                    } else {
                        sb.append((char) c);
                    }
                }

                // Closes the last category when the file does not end with a newline. When it
                // does, i already equals the length and nothing more is written.
                if (i < categoryOffsets.length) {
                    categoryOffsets[i] = j;
                }
                is.close();
                return list;
            }

        } catch (IOException err) {
            System.out.println("Error " + err);
        }
        return list;
    }

    //Loading the image from the application package.
    private static Image loadMenuImage(String filename) {
        // Any failure to create the image returns null.
        Image theImage = null;

        try {
            theImage = Image.createImage("/" + filename + ".png");
        } catch (Exception e) {
        }

        return theImage;
    }

    /**
     * Sleeps the calling thread; an interruption only ends the wait early.
     */
    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception err) {
        }
    }

    /**
     * Requests a repaint and flushes it at once with serviceRepaints, so the current page is
     * redrawn as soon as visibility changes.
     */
    protected final void showNotify() {
        repaint();
        serviceRepaints();
    }

    protected final void hideNotify() {
        repaint();
        serviceRepaints();
    }

    /**
     * Replaces every occurrence, rescanning from the start each time. The replacement must not
     * contain target, or the loop never ends.
     */
    private static String replaceAll(String source, String target, String replacement) {
        while (source.indexOf(target) > -1) {
            source = source.substring(0, source.indexOf(target)) + replacement + source.substring(source.indexOf(target) + target.length(), source.length());
        }
        return source;
    }

    /*
     * Parses a server response made of ":--:"-separated records.
     */
    public final void handleResponse(String data) {
        // Records are split on ':--:' and fields on ':-:', with field 0 naming the type. The list
        // types EU, E2C and P2U collect records and choose a screen after the loop; the other
        // types act at once, and when one reply causes several page changes the last one stays on
        // screen.
        System.out.println("RECEIVE INFO:" + data);
        // Turns each two-character backslash-n sequence into a real newline.
        data = replaceAll(data, "\\n", "\n");
        data = data.trim();
        System.out.println("RECEIVE REPLACE:" + data);
        String dataArray[];
        boolean proceedScreening = false;
        dataArray = splitByString(data, ":--:");
        for (int i = 0; i < dataArray.length; i++) {
            String data2[] = splitByString(dataArray[i], ":-:");
            if (data2[0].equals("UM")) {
                System.out.println("UPDATE MIDLET");
                if (data2[1].equals("1")) {
                    updatableFlag = true;
                }
                updateText = data2[2];
                gotoPage(8);
            } else if (data2[0].equals("EU")) {
                System.out.println("ADD EVENT");
                // indexOf + 3 skips the type and its separator. For example, 'EU:-:Sale:-:x'
                // stores 'Sale:-:x'.
                eventList.addElement(dataArray[i].substring(dataArray[i].indexOf(":-:") + 3));
                proceedScreening = true;
            } else if (data2[0].equals("E2C")) {
                System.out.println("ADD COUPON");
                couponVector.addElement(dataArray[i].substring(dataArray[i].indexOf(":-:") + 3));
                proceedScreening = true;
            } else if (data2[0].equals("P2U")) {
                System.out.println("ADD PROMOTION");
                promotionList.addElement(dataArray[i].substring(dataArray[i].indexOf(":-:") + 3));
                proceedScreening = true;
            } else if (data2[0].equals("PDU")) {
                currentBookmark = dataArray[i].substring(dataArray[i].indexOf(":-:") + 3);
                tokens = splitByString(currentBookmark, ":-:");
                gotoPage(24);
            } else if (data2[0].equals("EDC")) {
                currentBookmark = dataArray[i].substring(dataArray[i].indexOf(":-:") + 3);
                tokens = splitByString(currentBookmark, ":-:");
                gotoPage(30);
            } else if (data2[0].equals("ERC")) {
                // On success, the coupon from the EDC reply is bookmarked and saved. On failure,
                // the server's third field is shown.
                if (data2[1].equals("1")) {
                    inboxList.addElement(currentBookmark);
                    inboxStore.save(inboxList);
                    infoMessage = "Coupon Redeem!";
                    gotoPage(17);
                } else {
                    infoMessage = data2[2];
                    gotoPage(17);
                }
            } else if (data2[0].equals("NU")) {
                System.out.println("NO UPDATE");
                infoMessage = data2[1];
                gotoPage(17);
            } else if (data2[0].equals("Error") || data2[0].equals("ERROR")) {
                System.out.println("ERROR");
                infoMessage = data2[1];

                gotoPage(17);
            } else if (data2[0].equals("SU")) {
                System.out.println("CHANGE SETTING");
                // Copies reply fields into setting slots 1, 2, 4, 7, 6 and 10, and leaves slot 4
                // unchanged when the reply sends '0'. Each setSetting call saves the store.
                setSetting(data2[1], 1);
                setSetting(data2[2], 2);
                if (!data2[3].equals("0")) {
                    setSetting(data2[3], 4);
                }
                setSetting(data2[4], 7);
                setSetting(data2[5], 6);
                setSetting(data2[6], 10);

            } else if (data2[0].equals("PM")) {

                // The two extra separators give the record an empty third token. For example, a
                // payload 'T:-:D' becomes 'T:-:D:-::-:', which splits into T, D and an empty
                // string, so the detail page finds tokens[2] empty and skips the duration line.
                inboxList.addElement(dataArray[i].substring(dataArray[i].indexOf(":-:") + 3) + ":-::-:");
                inboxStore.save(inboxList);

            } else if (data2[0].equals("LI")) {
            } else if (data2[0].equals("UD")) {
                System.out.println("UD");
                if (data2[1].equals("1")) {
                    infoMessage = "SUCCESS";
                } else {
                    infoMessage = "FAIL";
                }
                gotoPage(17);
            } else if (data2[0].equals("FB")) {
                infoMessage = "Your feedback have been submitted. Thank you.";
                gotoPage(17);

            }
        }

        // Runs only after list records arrive. The checks run in order, so a reply holding several
        // kinds ends on coupons, then promotions, then events.
        if (eventList.size() > 0 && proceedScreening) {
            gotoPage(15);
        }
        if (promotionList.size() > 0 && proceedScreening) {
            gotoPage(16);
        }
        if (couponVector.size() > 0 && proceedScreening) {
            gotoPage(7);
        }
    }

    /**
     * Splits on every occurrence of divide, keeping empty pieces in the middle but dropping one
     * empty last piece. For example, 'a:-::-:b' gives a, '' and b; 'a:-:' gives just a; and ''
     * gives an empty array.
     */
    private static String[] splitByString(String _source, String divide) {
        String result[];
        Vector word = new Vector();
        while (_source.indexOf(divide) > -1) {
            word.addElement(_source.substring(0, _source.indexOf(divide)));
            _source = _source.substring(_source.indexOf(divide) + divide.length(), _source.length());
        }
        if (!_source.equals("")) {
            word.addElement(_source);
        }
        result = new String[word.size()];
        for (int i = 0; i < word.size(); i++) {
            result[i] = word.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Builds a token of tokenLength characters drawn from src with the clock-seeded Random.
     */
    public static String randomToken(int tokenLength) {
        char[] src = {'Q', 'i', 'z', 'o', 'W', '1', 'p', 'E', 'x', 'R', 'u', '2', 'T', 'y', 'c', 'Y', 't', '3', 'U', 'r', '4', 'I', 'q', 'v', 'O', 'b', 'P', 'w', '5', 'L', 'n', 'K', 'e', '6', 'J', 'm', 'H', '7', 'G', '7', 'F', '8', 'D', 'l', 'S', 'k', 'A', '8', 'Z', 'j', 'X', '0', 'C', 'h', 'V', 'g', 'a', 'B', 'f', 'N', 'd', 'M', 's',};
        String temp = "";
        try {
            for (int i = 0; i < tokenLength; i++) {
                // Math.abs(Integer.MIN_VALUE) stays negative, so the index would be out of range
                // and throw. The catch then returns the fixed fallback instead of a partial token.
                int n = Math.abs(random.nextInt()) % src.length;
                temp = temp + src[n];
            }
        } catch (Exception err) {
            temp = "JhIHsgB0Y9EV1HDjKeukC82GdJhNMEJ3k6W7dHAJ4au5esAiSKDaJA64fl3di71Ow";
        }
        return temp;
    }

    /**
     * Replaces slot n and saves the whole vector at once. The vector is reloaded whenever it holds
     * fewer than 20 slots, which includes the first call, since the field starts empty.
     */
    public final void setSetting(String data, int n) {
        if (settingVector == null || settingVector.size() < 20) {
            settingVector = settingStore.load();
            populateSetting(settingVector);
        }
        settingVector.removeElementAt(n);
        settingVector.insertElementAt(data, n);
        settingStore.save(settingVector);
    }

    /**
     * Uses the same lazy load as setSetting. n must fall in the 0 to 19 range that populateSetting
     * provides.
     */
    public final String getSetting(int n) {
        if (settingVector == null || settingVector.size() < 20) {
            settingVector = settingStore.load();
            populateSetting(settingVector);
        }
        return (String) settingVector.elementAt(n);
    }

    /**
     * Fills a store that holds fewer than 20 slots by appending 20 defaults in slot order and
     * saving them. An empty store therefore ends with slots 0 to 19 as listed.
     */
    private void populateSetting(Vector data) {
        if (data.size() < 20) {
            data.addElement("0"); //0
            data.addElement("http://www.mallvendor.example/mobile/index.php"); //1
            data.addElement("+10005550101"); //2
            data.addElement("1.0.0"); //3
            data.addElement(""); //4
            data.addElement("0");//5
            data.addElement("0");//6
            data.addElement("http://www.mallvendor.example/mymall/ikano.jad"); //7
            data.addElement("0");//8
            data.addElement("ikano");//9
            data.addElement("http://www.mallvendor.example/mymall/bb/ikano.jad");//10
            data.addElement(""); //11
            data.addElement(""); //12
            data.addElement(""); //13
            data.addElement(""); //14
            data.addElement(""); //15
            data.addElement(""); //16
            data.addElement(""); //17
            data.addElement(""); //18
            data.addElement(""); //19
            settingStore.save(data);
        }
    }
}
