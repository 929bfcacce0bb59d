/*
 * JUnit tests that walk the MIDlet's shop features through MidletDriver, starting from the already
 * registered phone that StartJobsTest.registered() returns. Each step picks a list entry or
 * presses a command, waits until the canvas reports the expected page and screen title, then
 * checks list rows, form text, which commands exist or canvas fields read by reflection. Links the
 * MIDlet asks the phone to open are checked in the console text printed since a mark, because
 * those commands change no screen. paint() draws the canvas into an offscreen image, so a map page
 * that cannot be drawn fails the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/*
 * Directory, Search, the shop page, Take Me There, Floor Plan, Inbox, Mall Info and Find Mall,
 * run on the phone alone with the mall's data.
 */
public class DirectoryJobsTest {

    @Test
    public void directoryClimbsCategoriesAndShowsAShop() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Directory");
        // The top category list has six rows; picking one stays on page 9 and refills the list
        // with that category's subcategories.
        assertEquals(6, ((List) phone.waitFor(9, "Choose A Category")).size());
        phone.select("Fashion");
        phone.waitFor(9, "Choose A Category");
        assertEquals("Men", ((List) phone.screen()).getString(0));
        phone.select("Kids");
        List shops = (List) phone.waitFor(4, "Shop List");
        // An empty category still lists one placeholder row, and without a Description command
        // that row cannot open a shop.
        assertEquals("No stores found", shops.getString(0));
        assertFalse(phone.hasCommand("Description"));
        phone.command("Back");
        phone.waitFor(9, "Choose A Category");
        phone.select("Men");
        shops = (List) phone.waitFor(4, "Shop List");
        assertEquals(2, shops.size());
        phone.select("Brands Outlet");
        phone.waitFor(13, "Shop Description");
        String page = phone.text();
        assertTrue(page, page.contains("Brands Outlet") && page.contains("Location: Lot G.30 (G Floor)")
                && page.contains("Product: Jeans, T-shirts") && page.contains("Contact Number: 0376105678 EXT 12"));

        // The mark is taken before the commands, so waitForRequest only matches URLs requested
        // after this point.
        int mark = MidletDriver.mark();
        phone.command("Call");
        MidletDriver.waitForRequest(mark, "tel:0376105678");
        phone.command("More Info");
        MidletDriver.waitForRequest(mark, "http://www.mallvendor.example/ikano/brandsoutlet");

        phone.command("Go Map");
        // A null title waits for the canvas itself rather than a titled screen.
        phone.waitFor(6, null);
        assertEquals(2, phone.canvasInt("pendingFloor"));
        // The expected values use the same integer division as the canvas: 364 * 500 / 794 = 229
        // and 122 * 333 / 529 = 76.
        assertEquals(364 * 500 / 794, phone.canvasInt("pendingX"));
        assertEquals(122 * 333 / 529, phone.canvasInt("pendingY"));
        assertEquals("Ground Floor : Brands Outlet", MidletDriver.field(phone.canvas().getClass(), "locationLabel"));
        paint(phone);
        // Key '0' leaves the map and returns to the shop page it came from.
        phone.press('0');
        phone.waitFor(13, "Shop Description");

        phone.command("Back");
        phone.waitFor(4, "Shop List");
        phone.command("Back");
        // The second Back climbs from the subcategory list to the six top categories checked
        // below.
        phone.command("Back");
        phone.waitFor(9, "Choose A Category");
        assertEquals(6, ((List) phone.screen()).size());
        phone.select("Services");
        shops = (List) phone.waitFor(4, "Shop List");
        assertEquals(3, shops.size());
        assertEquals("Info Counter", shops.getString(2));
    }

    @Test
    public void searchFindsByNameOrProductInAnyCase() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Directory");
        phone.waitFor(9, "Choose A Category");
        phone.command("Search");
        phone.waitFor(5, "Search");
        // An empty search shows a warning on the same Search form instead of a result list.
        search(phone, "");
        assertTrue(phone.text().contains("Please do not leave search field empty"));
        search(phone, "no such shop");
        assertTrue(phone.text().contains("No Match Found"));
        // The next search replaces the earlier warning rather than adding to it.
        assertFalse(phone.text().contains("Please do not leave"));
        // Mixed case still matches, showing the search ignores case.
        search(phone, "pADINI");
        assertEquals("Padini Concept Store", ((List) phone.waitFor(20, "Shop List")).getString(0));
        phone.command("Back");
        phone.waitFor(5, "Search");
        search(phone, "LINEN");
        // The single result's name does not contain the term, so the match comes from other shop
        // data.
        assertEquals(1, ((List) phone.waitFor(20, "Shop List")).size());
        phone.command("Description");
        phone.waitFor(21, "Shop Description");
        assertTrue(phone.text().contains("Aussino"));
        // A shop without a contact number shows no Contact Number line and offers no Call command.
        assertFalse(phone.text().contains("Contact Number"));
        assertFalse(phone.hasCommand("Call"));
        assertTrue(phone.hasCommand("Go Map"));
        phone.command("Back");
        phone.waitFor(20, "Shop List");
        assertTrue(phone.hasCommand("Description"));
        // The search result list on page 20 offers Description; Route belongs only to the Take Me
        // There list on page 38.
        assertFalse(phone.hasCommand("Route"));
        phone.command("Back");
        phone.waitFor(5, "Search");
        search(phone, "info counter");
        phone.waitFor(20, "Shop List");
        phone.command("Description");
        phone.waitFor(21, "Shop Description");
        // This shop's page is the reverse of the previous one: Call but no Go Map.
        assertFalse(phone.hasCommand("Go Map"));
        assertTrue(phone.hasCommand("Call"));
    }

    @Test
    public void takeMeThereRoutesOnOneFloorOrSaysWhereToGo() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        openShop(phone, "crocs");
        phone.command("Take Me There");
        // Take Me There opens its own search on page 39, whose result list on page 38 carries
        // Route.
        phone.waitFor(39, "Search");
        search(phone, "ace");
        phone.waitFor(38, "Shop List");
        phone.command("Route");
        phone.waitFor(40, null);
        assertEquals(2, phone.canvasInt("currentFloor"));
        // Worked value: 114 * 500 / 794 = 71 after integer division.
        assertEquals(114 * 500 / 794, phone.canvasInt("currentX"));
        assertEquals(3, phone.canvasInt("scaleHeight"));
        paint(phone);
        phone.press('0');
        phone.waitFor(13, "Shop Description");
        // Leaving the route map sets currentFloor back to -1.
        assertEquals(-1, phone.canvasInt("currentFloor"));

        phone.command("Take Me There");
        phone.waitFor(39, "Search");
        search(phone, "justlife");
        phone.waitFor(38, "Shop List");
        phone.command("Route");
        phone.waitFor(17, "Info!");
        // When the destination is on another floor, an Info! page on 17 gives the direction
        // instead of a route; Back from it still shows the map of floor 1 labelled with the
        // destination.
        assertTrue(phone.text().contains("Please go up 1 floor and use this feature again"));
        phone.command("Back");
        phone.waitFor(40, null);
        assertEquals(1, phone.canvasInt("currentFloor"));
        assertEquals("Lower Ground Floor : Justlife", MidletDriver.field(phone.canvas().getClass(), "locationLabel"));
        paint(phone);
        phone.press('0');
        phone.waitFor(13, "Shop Description");
        phone.command("Back");
        phone.waitFor(4, "Shop List");
        // Back from the shop page lands on the directory's shop list, which offers Description and
        // not Route.
        assertTrue(phone.hasCommand("Description"));
        assertFalse(phone.hasCommand("Route"));
    }

    @Test
    public void floorPlanScrollsAndZoomsWithinTheMap() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        Canvas canvas = (Canvas) phone.canvas();
        phone.select("Floor Plan");
        phone.waitFor(19, "Floor");
        for (int floor = 0; floor < 4; floor++) {
            List floors = (List) phone.screen();
            phone.select(floors.getString(floor));
            phone.waitFor(6, null);
            // Row i of the floor list opens the map with pendingFloor i + 1; key '0' returns to
            // the list each time.
            assertEquals(floor + 1, phone.canvasInt("pendingFloor"));
            paint(phone);
            phone.press('0');
            phone.waitFor(19, "Floor");
        }
        phone.select("Ground Floor");
        phone.waitFor(6, null);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        phone.press(canvas.getKeyCode(Canvas.RIGHT));
        // One press of RIGHT moves mapX by 25, while one held (repeated) DOWN moves mapY by 50.
        assertEquals(-25, phone.canvasInt("mapX"));
        phone.hold(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(-50, phone.canvasInt("mapY"));
        for (int i = 0; i < 20; i++) {
            phone.hold(canvas.getKeyCode(Canvas.RIGHT));
        }
        // Twenty more held RIGHTs would go far past the edge; mapX stops at -(510 - width).
        assertEquals(-(510 - width), phone.canvasInt("mapX"));
        phone.press('1');
        // Key '1' zooms in, here to scaleWidth 2 with a map 630 wide.
        assertEquals(2, phone.canvasInt("scaleWidth"));
        assertEquals(630, phone.canvasInt("mapWidth"));
        paint(phone);
        phone.press('3');
        phone.press('3');
        phone.press('3');
        phone.press('3');
        // Four presses of '3' stop at scaleWidth 1 and scaleHeight 3, and the map offsets are
        // pulled back within the smaller map; mapY stays 0 when the map is shorter than the
        // screen.
        assertEquals(1, phone.canvasInt("scaleWidth"));
        assertEquals(3, phone.canvasInt("scaleHeight"));
        assertEquals(-(200 - width), phone.canvasInt("mapX"));
        assertEquals(Math.min(0, height - 200), phone.canvasInt("mapY"));
        paint(phone);

        // The bottom bar: left zooms in, right zooms out, the middle leaves; above it, a touch scrolls toward its third
        int bar = height - height / 10;
        // A touch at the bottom left zooms in, taking scaleHeight from 3 to 2.
        phone.touch(2, height - 2);
        assertEquals(2, phone.canvasInt("scaleHeight"));
        int mapX = phone.canvasInt("mapX");
        int mapY = phone.canvasInt("mapY");
        phone.touch(width / 2, bar - 2);
        // A touch just above the bar in the middle moves mapY by -12.
        assertEquals(mapY - 12, phone.canvasInt("mapY"));
        phone.touch(2, 2);
        // A touch at the top left moves only mapX, by +12.
        assertEquals(mapX + 12, phone.canvasInt("mapX"));
        assertEquals(mapY, phone.canvasInt("mapY"));
        phone.touch(width - 2, height - 2);
        assertEquals(3, phone.canvasInt("scaleHeight"));
        // A touch at the bottom middle leaves the map for the floor list.
        phone.touch(width / 2, height - 2);
        phone.waitFor(19, "Floor");
    }

    @Test
    public void inboxShowsAndDeletesAnItem() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        // The message is fed straight to handleResponse, as if a reply had come from the server;
        // its escaped "\n" becomes a real line break on the description page.
        phone.call("handleResponse", new Class[] {String.class}, new Object[] {"PM:-:Sale:-:Half price today\\nAll day"});
        phone.select("Inbox");
        phone.waitFor(31, "Inbox");
        phone.select("Sale");
        phone.waitFor(32, "Description");
        // The description page shows the title, blank lines, then "Description: " and the body
        // split at the line break.
        assertTrue(phone.text().contains("Sale\n\n\nDescription: Half price today\nAll day"));
        phone.command("Delete");
        assertEquals(0, ((List) phone.waitFor(31, "Inbox")).size());
        // The emptied inbox no longer offers Delete.
        assertFalse(phone.hasCommand("Delete"));
    }

    @Test
    public void mallInfoAndFindMallOpenTheMallsLinks() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        int mark = MidletDriver.mark();
        // Find Mall opens the map link without changing page; Mall Location on the Mall Info page
        // requests the same link.
        phone.select("Find Mall");
        String map = "http://maps.google.com.my/maps?ll=3.156328,101.612259&spn=0.00601,0.00869&z=17";
        MidletDriver.waitForRequest(mark, map);
        phone.select("Mall Info");
        phone.waitFor(29, "Mall Info");
        assertTrue(phone.text().contains("Operating Times"));
        mark = MidletDriver.mark();
        phone.command("Call");
        MidletDriver.waitForRequest(mark, "tel:+10005550100");
        phone.command("Website");
        MidletDriver.waitForRequest(mark, "http://www.parkside-mall.example");
        phone.command("Mall Location");
        MidletDriver.waitForRequest(mark, map);
        phone.command("Back");
        // Back from Mall Info returns to the main menu on page 1.
        phone.waitFor(1, "Main Menu");
    }

    private static void search(MidletDriver phone, String text) throws Exception {
        // Types into the field labelled Search and presses the Search command, without waiting for
        // any result page.
        phone.type("Search", text);
        phone.command("Search");
    }

    /** Opens the description of the one shop that a search finds. */
    private static void openShop(MidletDriver phone, String search) throws Exception {
        phone.select("Directory");
        phone.waitFor(9, "Choose A Category");
        phone.command("Search");
        phone.waitFor(5, "Search");
        search(phone, search);
        // The search must find exactly one shop, since Description opens the first row of the
        // list.
        phone.waitFor(20, "Shop List");
        phone.command("Description");
        phone.waitFor(21, "Shop Description");
    }

    /** Paints the canvas as the phone does; a map that cannot be drawn throws. */
    private static void paint(MidletDriver phone) throws Exception {
        Canvas canvas = (Canvas) phone.canvas();
        // An offscreen image the size of the canvas stands in for the phone's screen.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Runs through call(), so paint happens on the event thread and an exception inside it
        // fails the test.
        phone.call("paint", new Class[] {Graphics.class}, new Object[] {screen.getGraphics()});
    }
}
