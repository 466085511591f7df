package multime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * The launcher's rules for resources and record stores, while a game runs, and what happens
 * when the phone ends the launcher.
 */
public class MultiMETest {

    @After
    public void backToTheLauncher() {
        Emulator.endGame();
    }

    @Test
    public void eachGameReadsItsOwnFolderAndKeepsItsOwnRecordStores() throws Exception {
        Emulator.boot();
        Emulator.start("TalnoVio.Main");
        Emulator.waitIn("TalnoVio.MenuCanvas.runMenu");

        // Absolute paths are looked for in the game's folder first, relative ones only there.
        assertNotNull(MultiME.getResourceAsStream(String.class, "/RacerDemo/Data/r6", "x"));
        assertNotNull(MultiME.getResourceAsStream(String.class, "RacerDemo/Data/r6", "x"));
        assertNull(MultiME.getResourceAsStream(String.class, "/talnovio/none", "x"));
        try {
            MultiME.createImage("/none.png", "x");
            fail();
        } catch (java.io.IOException e) {
        }

        // Another game's store of the same name stays apart.
        RecordStore other = RecordStore.openRecordStore("start.AppData", true);
        other.addRecord(new byte[] {1}, 0, 1);
        other.closeRecordStore();
        try {
            MultiME.openRecordStore("AppData", false, "x");
            fail();
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore own = MultiME.openRecordStore("AppData", true, "x");
        assertEquals(0, own.getNumRecords());
        own.closeRecordStore();
        String[] names = MultiME.listRecordStores("x");
        java.util.Arrays.sort(names);
        assertArrayEquals(new String[] {"AppData", "Racer"}, names);
        MultiME.deleteRecordStore("AppData", "x");
        assertArrayEquals(new String[] {"Racer"}, MultiME.listRecordStores("x"));
        assertEquals(1, RecordStore.openRecordStore("start.AppData", false).getNumRecords());
    }

    @Test
    public void destroyingTheLauncherDestroysTheRunningGame() throws Exception {
        Emulator.boot();
        Emulator.start("TalnoVio.Main");
        Emulator.waitIn("TalnoVio.MenuCanvas.runMenu");
        MultiME.instance.destroyApp(true);
        // TalnoVio's destroyApp takes its canvas off the display.
        assertNull(MultiME.game.display.getCurrent());
    }

    @Test
    public void aGamePausedWithTheLauncherGoesOnWhenTheLauncherResumes() throws Exception {
        Emulator.boot();
        MIDletAccess launcher = MIDletBridge.getMIDletAccess(MultiME.instance);
        Emulator.start("unnamed.GameMIDlet");
        Emulator.waitIn("unnamed.GameMIDlet.run");
        // The game's thread leaves its loop on pause, and a new one runs it on resume.
        launcher.pauseApp();
        while (threadsIn("unnamed.GameMIDlet", "run") > 0) {
            Thread.sleep(50);
        }
        launcher.startApp();
        Emulator.waitIn("unnamed.GameMIDlet.run");
        Emulator.endGame();

        // TalnoVio's startApp runs the whole game and never returns: no second one starts.
        Emulator.start("TalnoVio.Main");
        Emulator.waitIn("TalnoVio.MenuCanvas.runMenu");
        Object menu = Emulator.current();
        launcher.pauseApp();
        launcher.startApp();
        Thread.sleep(500);
        assertEquals(1, threadsIn("TalnoVio.Main", "startApp"));
        assertEquals(menu, Emulator.current());
    }

    private static int threadsIn(String type, String method) {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(type) && frame.getMethodName().equals(method)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void everyClassLoadsAsTheStartCommandsRewriteIt() throws Exception {
        // The tests load the games without MicroEmulator's class rewriting; the start commands
        // load them with it (MIDletClassLoader, as --appclasspath does).
        Emulator.boot();
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath("target/classes");
        MIDletClassLoader loader = new MIDletClassLoader(MultiMETest.class.getClassLoader());
        loader.configure(config, true);
        for (String name : new String[] {"org.microemu.Injected", "org.microemu.app.util.MIDletThread",
                "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask"}) {
            loader.disableClassPreporcessing(name); // as MicroEmulator's start does
        }
        java.nio.file.Path classes = java.nio.file.Paths.get("target/classes");
        StringBuilder failed = new StringBuilder();
        for (Object file : java.nio.file.Files.walk(classes).toArray()) {
            String name = classes.relativize((java.nio.file.Path) file).toString();
            // The stand-in servers run outside the emulator.
            if (name.endsWith(".class") && !name.matches("(score|ad)server/.*")) {
                try {
                    Class.forName(name.replace(".class", "").replace('/', '.'), true, loader);
                } catch (LinkageError e) {
                    failed.append(name).append(": ").append(e).append('\n');
                }
            }
        }
        assertEquals("", failed.toString());
    }
}
