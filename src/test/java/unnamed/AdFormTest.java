/*
 * Drives the ad wrapper end to end in the emulator. A local AdServer is started once, on the port
 * of the manifest's Gateway URL. Each test starts a wrapper from the launcher's List, presses
 * commands and clicks items by reflection, and waits on form titles. Assertions read the server's
 * logged request parameters through last(), and the wrapper's record stores through toc() and
 * record(). Tests return to the launcher's List, which the next start() waits for, and the static
 * started field lets the @After hook end a wrapper that a failed test left running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

import adserver.AdServer;
import multime.Emulator;
import multime.MultiME;

/**
 * The ad form's jobs through its wrappers, started from the launcher's list, against the ad
 * server stand-in on 127.0.0.1 (its port from the Gateway app property).
 */
public class AdFormTest {

    /**
     * Shared by every test; the unreachable-server test stops it and builds a new one on the same
     * port in its finally block, so later tests and stop() see a live instance.
     */
    static AdServer server;

    /**
     * Taken from the manifest so that the expected login URL matches the port that the wrapper
     * itself is given.
     */
    static int port;

    @BeforeClass
    public static void boot() throws Exception {
        Manifest jad = new Manifest(new FileInputStream("src/main/jad/MANIFEST.MF"));
        port = new URL(jad.getMainAttributes().getValue("mainmidlet-Gateway")).getPort();
        // The server is listening before Emulator.boot, so it is up by the time any wrapper sends
        // its first request.
        server = new AdServer(port);
        Emulator.boot();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void welcomeLoginAndStartAdLeadToTheGame() throws Exception {
        // adCaching false makes the wrapper fetch each ad live, which the AdCaching=false
        // parameter checked below confirms.
        AdForm form = start("unnamed.WRAPPER", "mainmidlet", false);
        assertEquals("AdPortal", form.getTitle());
        press("Start Game");
        waitForm("Welcome");
        // The login reply is spread over table-of-contents records 1 to 3 and three separate
        // stores; the auth store joins subscriber and hash with ", ".
        Hashtable login = last();
        assertEquals("http://127.0.0.1:" + port + "/Login", login.get("Url"));
        assertEquals("YOUR_GAME_ID", login.get("GameID"));
        String user = toc("mainmidlet", 1, null);
        String subscriber = toc("mainmidlet", 2, null);
        String hash = toc("mainmidlet", 3, null);
        assertEquals(subscriber + ", " + hash, record("mainmidlet.hovrauth"));
        assertEquals(user, record("mainmidlet.hovruser"));
        assertEquals("YOUR_GAME_ID", record("mainmidlet.hovrgameid"));

        press("Start Game");
        waitForm("Ad st");
        assertEquals("st", last().get("GamePlacement"));
        assertEquals("false", last().get("AdCaching"));
        assertEquals(subscriber, last().get("SubscriberID"));
        press("Goto Game");
        waitForGame();
        // exitApp ends the wrapper and hands back to the launcher, whose List must show before the
        // game can be started on its own.
        form.navigator.exitApp();
        Emulator.waitFor(List.class);

        // The game on its own, after its classes were cleaned at the wrapper's end.
        Emulator.start("unnamed.MainMidlet");
        // waitForGame skips the SplashCanvas, so it returns only once the game's own Canvas is
        // current.
        waitForGame();
        assertTrue(MainCanvas.inputEnabled);
        Emulator.endGame();
    }

    @Test
    public void theServerPageBrowsesLinksMenuAndForms() throws Exception {
        AdForm form = start("unnamed.WRAPPER", "mainmidlet", false);
        login();
        waitForm("Ad st");
        // one plain image, one image that links (element 3)
        ImageItem plain = (ImageItem) find(form, ImageItem.class, 0);
        ImageItem link = (ImageItem) find(form, ImageItem.class, 1);
        // The plain image has no item command listener; the linking one has a LinkCommand, which
        // click() below calls with the item's default command.
        assertNull(call(plain, Item.class, "getItemCommandListener"));
        assertTrue(call(link, Item.class, "getItemCommandListener") instanceof LinkCommand);
        // Only two images exist, so the third lookup runs past the form and returns null.
        assertEquals(null, find(form, ImageItem.class, 2));
        click(link);
        waitForm("Page");
        assertEquals("http://127.0.0.1:" + port + "/Page", last().get("Url"));

        // the server's menu opens its URL in the form and is logged
        press("More ads");
        waitForm("Ad st");
        assertTrue(((String) last().get("Url")).endsWith("/GetAd?GamePlacement=st"));
        // Record 5 of the table of contents holds the log; opening the server's menu entry appends
        // MenuID=1 to it.
        assertEquals("MenuID=1", toc("mainmidlet", 5, null));

        ((TextField) find(form, TextField.class, 0)).setString("Zoë");
        ((TextField) find(form, TextField.class, 1)).setString("1234");
        ((ChoiceGroup) find(form, ChoiceGroup.class, 0)).setSelectedIndex(1, true);
        // Send is a StringItem found by its exact text and clicked like a link; the Sent form then
        // lists each submitted field as name=value, with choice index 1 showing as Color=blue.
        click(text(form, "Send"));
        waitForm("Sent");
        text(form, "Name=Zoë");
        text(form, "Pin=1234");
        text(form, "Color=blue");
        text(form, "Placement=st");
        form.navigator.exitApp();
        Emulator.waitFor(List.class);
    }

    @Test
    public void cachedAdsShowOnceAsASlideshowAndAreSkippedWhileFresh() throws Exception {
        AdForm form = start("unnamed.WRAPPER", "mainmidlet", true);
        login();
        // With caching on, the first ad request uses placement mx and its result is shown as a
        // cached-ad slideshow.
        waitForm("Cached ad");
        assertEquals("mx", last().get("GamePlacement"));
        assertEquals("true", last().get("AdCaching"));
        // Continue and then Goto Game bring up the next cached st ad, and a different
        // TransactionID shows that the slideshow advanced.
        String first = shownAd(form, "st");
        press("Continue");
        command("Goto Game");
        String second = shownAd(form, "st");
        assertFalse(first.equals(second));
        // The log joins one TransactionID pair per shown ad with &, in the order the ads were
        // shown.
        String log = toc("mainmidlet", 5, null);
        assertEquals("TransactionID=" + first + "&TransactionID=" + second, log);
        press("Goto Game");
        waitForGame();
        form.navigator.exitApp();

        // the start ads were shown once; while TimeLast + MinAdTTL lies ahead the game starts
        int requests = server.requests.size();
        // The one-argument start leaves the stores and the AdCaching property as they are, so the
        // cache and the log carry over.
        form = start("unnamed.WRAPPER");
        press("Start Game");
        waitForGame();
        assertEquals(requests, server.requests.size());
        assertEquals(log + "&TransactionID=0", toc("mainmidlet", 5, null));
        form.navigator.exitApp();

        // once it has passed, new ads are downloaded and the log goes with the request
        toc("mainmidlet", 6, "" + (System.currentTimeMillis() - AdServer.MIN_AD_TTL - 1000));
        form = start("unnamed.WRAPPER");
        press("Start Game");
        waitForm("Cached ad");
        // The download request carries the whole stored log as its Log parameter.
        assertEquals(log + "&TransactionID=0", last().get("Log"));
        command("Continue");
        // cleared with the download; the ad shown since is logged
        assertEquals("TransactionID=" + shownAd(form, "st"), toc("mainmidlet", 5, null));
        form.navigator.exitApp();
        Emulator.waitFor(List.class);
    }

    @Test
    public void anUnreachableServerIsShownWhenDebuggingAndTheGameIsOffered() throws Exception {
        // Debug must be set before the wrapper starts; it is removed in finally so that the other
        // tests run without it.
        Emulator.setAppProperty("mainmidlet-Debug", "true");
        try {
            start("unnamed.WRAPPER", "mainmidlet", false);
            // The server stops only after the form is up, so the Start Game request is the one
            // that meets a refused connection.
            server.stop();
            press("Start Game");
            Alert alert = (Alert) Emulator.waitFor(Alert.class);
            assertEquals("Error", alert.getTitle());
            assertTrue(alert.getString(), alert.getString().startsWith("java.net.ConnectException"));
        } finally {
            // Rebuilt in finally even when an assertion fails, since later tests and the
            // @AfterClass stop() use this field.
            server = new AdServer(port);
            Emulator.setAppProperty("mainmidlet-Debug", null);
        }
        // Dismissing the alert leaves the form titled Sending..., and it still offers Goto Game,
        // so the game stays reachable without the server.
        press("OK");
        waitForm("Sending...");
        press("Goto Game");
        waitForGame();
    }

    @Test
    public void deniedNetworkShowsExitAndHelp() throws Exception {
        // Every method of this proxy throws SecurityException, so any http connection the wrapper
        // opens fails as it would with network access refused.
        ConnectorDelegate denied = (ConnectorDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {ConnectorDelegate.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        throw new SecurityException("network access denied");
                    }
                });
        start("unnamed.WRAPPER", "mainmidlet", true);
        // Registered once the wrapper is up, and unregistered in finally so that http works again
        // for later tests.
        ImplFactory.registerGCF("http", denied);
        try {
            press("Start Game");
            AdForm form = waitForm("Error");
            assertEquals("Please allow network access.", ((StringItem) form.get(0)).getText());
            // command() waits until Help is on the error screen and throws if it never appears.
            command("Help");
        } finally {
            ImplFactory.unregistedGCF("http", denied);
        }
        press("Exit");
        Emulator.waitFor(List.class);
    }

    @Test
    public void theExitAdEndsTheMidletAndALoginFromTheAppPropertiesIsKept() throws Exception {
        // With the login in the app properties, the first Start Game goes straight to the st ad
        // with a single request, with no Welcome step.
        jadLogin("42");
        try {
            start("demo.Test", "mainmidlet2", false);
            // The auth record is subscriber, comma, space, hash, as jadLogin builds it: "42" and
            // "h42".
            assertEquals("42, h42", record("mainmidlet2.hovrauth"));
            int requests = server.requests.size();
            press("Start Game");
            waitForm("Ad st");
            assertEquals(requests + 1, server.requests.size());
            assertEquals("42", last().get("SubscriberID"));
            assertEquals("2", last().get("GameID"));
            press("Goto Game");
            waitForGame();
            // destroyApp(false) lets the wrapper show its exit ad (placement en) before the midlet
            // ends, instead of ending at once.
            destroyApp(false);
            waitForm("Ad en");
            assertEquals("en", last().get("GamePlacement"));
            press("Exit");
            Emulator.waitFor(List.class);
        } finally {
            jadLogin(null);
        }
    }

    @Test
    public void cachedExitAdsEndWithExitAndWithoutThemTheMidletEndsAtOnce() throws Exception {
        jadLogin("43");
        try {
            // Caching on: both the start ads and the exit ads come from the cache.
            start("demo.Test", "mainmidlet2", true);
            press("Start Game");
            waitForm("Cached ad");
            press("Continue");
            press("Goto Game");
            waitForGame();
            destroyApp(false);
            AdForm form = waitForm("Cached ad");
            shownAd(form, "en");
            press("Continue");
            // command("Exit") waits until Exit is offered after Continue, that is, until the next
            // cached en ad is reached.
            command("Exit");
            shownAd(form, "en");
            press("Exit");
            Emulator.waitFor(List.class);

            // Restarted without clearing, so the ads are still fresh: no ad is shown at the start
            // or at the end, and the midlet ends straight away.
            start("demo.Test");
            press("Start Game");
            waitForGame();
            destroyApp(false);
            Emulator.waitFor(List.class);
            String log = toc("mainmidlet2", 5, null);
            // The last two log entries are 0 for the start and %2D1, the URL-encoded -1, for the
            // exit.
            assertTrue(log, log.endsWith("&TransactionID=0&TransactionID=%2D1"));
        } finally {
            jadLogin(null);
        }
    }

    /** The system asks the launcher to end, as it may, which asks the running game. */
    static void destroyApp(boolean unconditional) throws Exception {
        // MultiME keeps its running instance in a private static field and destroyApp is not
        // public, so both are reached by reflection.
        Field instance = MultiME.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method destroy = MultiME.class.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(instance.get(null), unconditional);
    }

    /** A login in demo.Test's app properties (under the short names), or none. */
    static void jadLogin(String subscriber) throws Exception {
        // The three properties are set or removed together, so a login in the app properties is
        // always whole or absent.
        Emulator.setAppProperty("mainmidlet2-UserName", subscriber == null ? null : "ann");
        Emulator.setAppProperty("mainmidlet2-SubID", subscriber);
        Emulator.setAppProperty("mainmidlet2-Hash", subscriber == null ? null : "h" + subscriber);
    }

    @Test
    public void theTableOfContentsTakesOnlyAWholeLoginAndGrowsToTheRecordWritten() throws Exception {
        // no game runs here: the stores are named "null.<name>"
        clear("null");
        // A login without its subscriber writes nothing and returns false, so the cache is not
        // complete and the store does not exist yet.
        assertFalse(AdCacheManager.writeToc("ann", "h1", null));
        assertFalse(AdCacheManager.isCacheComplete());
        try {
            AdCacheManager.openTocStore(false);
            fail("a part login made the table of contents");
        } catch (RecordStoreNotFoundException e) {
        }
        // A whole login creates the store, and isCacheComplete then holds.
        assertTrue(AdCacheManager.writeToc("ann", "h1", "7"));
        assertTrue(AdCacheManager.isCacheComplete());
        // a page without a login leaves it as it is
        assertFalse(AdCacheManager.writeToc(null, null, null));
        // Record 2 still holds the subscriber "7" written above.
        assertEquals("7", toc("null", 2, null));

        RecordStore ts = AdCacheManager.openTocStore(false);
        // Writing record 9 into a shorter store adds records up to it, so the next record id
        // becomes 10.
        AdCacheManager.writeString(ts, 9, "x");
        assertEquals(10, ts.getNextRecordID());
        // Record 6 was never given a value, so readLong returns the default passed in.
        assertEquals(-1L, AdCacheManager.readLong(ts, 6, -1L));
        // Writing null empties the record, and readString then falls back to its default.
        AdCacheManager.writeString(ts, 9, null);
        assertEquals("none", AdCacheManager.readString(ts, 9, "none"));
        ts.closeRecordStore();
        // Null input gives false from loadCache and null from loadFromStore.
        assertFalse(AdCacheManager.loadCache(null, true));
        assertNull(AdCacheManager.loadFromStore(null, "AdCache0"));
    }

    /** Waits until the wrapped game has shown its own screen (after any loading screen). */
    static void waitForGame() throws InterruptedException {
        // 400 polls 50 ms apart give the game up to 20 seconds.
        for (int n = 0; n < 400; n++) {
            // SplashCanvas is itself a Canvas, so it is excluded to get past the loading screen.
            if (Emulator.current() instanceof Canvas && !(Emulator.current() instanceof SplashCanvas)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start: " + Emulator.current());
    }

    /** Welcome, login, and Start Game again. */
    static void login() throws Exception {
        press("Start Game");
        waitForm("Welcome");
        press("Start Game");
    }

    /** The ad form of the wrapper started last. */
    static AdForm started;

    /** A test that failed half-way leaves its wrapper running: it ends here. */
    @After
    public void end() throws Exception {
        if (started != null) {
            // notifyDestroyed ends the wrapper, so the next test's start() finds the launcher's
            // List.
            started.midlet.notifyDestroyed();
            started = null;
        }
    }

    /** Starts a wrapper from the launcher's list with its folder's stores cleared. */
    static AdForm start(String entry, String folder, boolean adCaching) throws Exception {
        // Waiting for the launcher's List first means no earlier midlet is still using the stores
        // that are about to be deleted.
        Emulator.waitFor(List.class);
        clear(folder);
        // The wrapper reads AdCaching as the string "true" or "false".
        Emulator.setAppProperty(folder + "-AdCaching", "" + adCaching);
        return start(entry);
    }

    static AdForm start(String entry) throws Exception {
        Emulator.start(entry);
        // Kept in started so that end() can close this wrapper if the test fails.
        return started = waitForm("AdPortal");
    }

    static void clear(String folder) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, which the loop condition covers.
        for (int n = 0; stores != null && n < stores.length; n++) {
            // The prefix includes the dot, so clearing "mainmidlet" leaves the "mainmidlet2."
            // stores alone.
            if (stores[n].startsWith(folder + ".")) {
                // MicroEmulator keeps one handle a store: one close ends every open
                RecordStore.openRecordStore(stores[n], false).closeRecordStore();
                RecordStore.deleteRecordStore(stores[n]);
            }
        }
    }

    /** Sets a record of the table of contents (null reads it), and gives it back. */
    static String toc(String folder, int id, String value) throws Exception {
        // Opened with create false, so a missing table of contents throws
        // RecordStoreNotFoundException instead of being made here.
        RecordStore toc = RecordStore.openRecordStore(folder + ".hovrtoc", false);
        try {
            if (value != null) {
                AdCacheManager.writeString(toc, id, value);
            }
            // Read back after any write, so the caller sees what the store now holds.
            return AdCacheManager.readString(toc, id, null);
        } finally {
            toc.closeRecordStore();
        }
    }

    static String record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Record 1 is the first record added, decoded with the platform's default charset.
            return new String(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The parameters of the last request that the stand-in got. */
    static Hashtable last() {
        // requests is a Vector of Hashtables, one per request, in the order received.
        return (Hashtable) server.requests.lastElement();
    }

    /** Waits up to twenty seconds for the ad form showing that title, its request done. */
    static AdForm waitForm(String title) throws Exception {
        // loadThread is private; the form counts as ready only when it has no loader or its loader
        // has finished, so the request is done before any assertion.
        Field loader = AdForm.class.getDeclaredField("loadThread");
        loader.setAccessible(true);
        for (int n = 0; n < 400; n++) {
            Displayable d = Emulator.current();
            if (d instanceof AdForm && title.equals(d.getTitle())) {
                Thread thread = (Thread) loader.get(d);
                if (thread == null || !thread.isAlive()) {
                    return (AdForm) d;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ad form " + title + ", but " + Emulator.current().getTitle());
    }

    static Object call(Object target, Class type, String method) throws Exception {
        // The method is looked up on the given type, not on the target's class, so non-public
        // methods declared in Item or Displayable are found for their subclasses too.
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Waits for the current screen's command with that label. */
    static Command command(String label) throws Exception {
        for (int n = 0; n < 400; n++) {
            // getCommands here gives a Vector, and it is polled because a screen may add its
            // commands after it is shown.
            Object[] commands = ((java.util.Vector) call(Emulator.current(), Displayable.class,
                    "getCommands")).toArray();
            for (int i = 0; i < commands.length; i++) {
                if (((Command) commands[i]).getLabel().equals(label)) {
                    return (Command) commands[i];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no command " + label + " on " + Emulator.current().getTitle());
    }

    /** Chooses a command of the current screen, as its soft key or menu does. */
    static void press(String label) throws Exception {
        Command c = command(label);
        Displayable d = Emulator.current();
        ((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
    }

    /** Clicks an item: its default command goes to its listener. */
    static void click(Item item) throws Exception {
        // defaultCommand is private to Item, so it is read by reflection.
        Field command = Item.class.getDeclaredField("defaultCommand");
        command.setAccessible(true);
        ((ItemCommandListener) call(item, Item.class, "getItemCommandListener")).commandAction(
                (Command) command.get(item), item);
    }

    /** The n-th item of that type in the form, or null. */
    static Item find(AdForm form, Class type, int n) {
        for (int i = 0; i < form.size(); i++) {
            // n counts down on each match: with n = 1 the first image is skipped and the second is
            // returned.
            if (type.isInstance(form.get(i)) && n-- == 0) {
                return form.get(i);
            }
        }
        return null;
    }

    /** The TransactionID of the cached ad shown, which must be one for that placement. */
    static String shownAd(AdForm form, String placement) {
        String text = ((StringItem) form.get(0)).getText();
        assertTrue(text, text.startsWith("Ad ") && text.endsWith(" (" + placement + ")"));
        // For a text such as "Ad 17 (st)", the substring from index 3 to the next space gives
        // "17".
        return text.substring(3, text.indexOf(' ', 3));
    }

    static StringItem text(AdForm form, String text) {
        for (int i = 0; i < form.size(); i++) {
            // The match must be exact, and a missing item fails the test straight away.
            if (form.get(i) instanceof StringItem && text.equals(((StringItem) form.get(i)).getText())) {
                return (StringItem) form.get(i);
            }
        }
        throw new AssertionError("no item " + text);
    }
}
