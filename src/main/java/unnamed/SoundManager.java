/*
 * Loads tone-format sounds from resources and plays them on two channels, looping music and short
 * effects, with all state held in static fields. loadAllSounds must run before any play call;
 * until then the Sound fields are null. The musicOn and soundAvailable flags gate every start and
 * stop, and an exception while playing clears soundAvailable until staticClinitSuperClone resets
 * it. staticSuperCleaningRoutine releases every sound and disables playback.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import com.nokia.mid.sound.Sound;

import multime.FakeMIDlet;
import multime.MultiME;

public class SoundManager {
    static {
        MultiME.classLoaded("el");
    }

    private static Sound currentMusic = null;
    private static boolean musicPlaying;
    private static boolean musicOn = true;
    private static Sound currentSfx = null;
    private static boolean sfxSuspended = false;
    private static boolean sfxPlaying;
    private static boolean musicSuspended;
    private static Sound ferrariSound;
    private static Sound menuSound;
    private static Sound lights1Sound;
    private static Sound lights2Sound;
    private static Sound klikSound;
    private static Sound klik2Sound;
    private static Sound klik3Sound;
    private static Sound lapMarkSound;
    private static Sound endSound;
    private static Sound newLevelSound;
    private static Sound collisionSound;
    private static Sound spareSoundG;
    private static Sound spareSoundE;
    private static Sound spareSoundD;
    private static boolean soundAvailable = true;
    private static int currentIndex;
    /**
     * Shared read buffer, so sounds longer than 1000 bytes are cut to their first 1000. It is null
     * after a full load, and loadSound works again only once staticClinitSuperClone reallocates
     * it.
     */
    private static byte[] buffer = new byte[1000];

    public static Sound loadSound(FakeMIDlet midlet, String name) throws IOException {
        DataInputStream in = new DataInputStream(MultiME.getResourceAsStream(midlet.getClass(), name, "el"));
        // Reads repeat until end of stream or a full buffer, so data holds every byte returned.
        int length = 0;
        int n;
        while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
            length += n;
        }
        // Copies exactly the bytes read, so no Sound sees leftover data from the shared buffer.
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, data.length);

        Sound s = new Sound(data, Sound.FORMAT_TONE);
        in.close();
        return s;
    }
    public static void loadAllSounds(FakeMIDlet midlet) {
        // The first failure stops loading: later sounds stay null and soundAvailable goes false,
        // so every play call does nothing.
        try {
            MultiME.out.println("Loading ferrari.ott");
            ferrariSound = loadSound(midlet, "/ferrari.ott");
            MultiME.out.println("Loading menu.ott");
            menuSound = loadSound(midlet, "/menu.ott");
            MultiME.out.println("Loading lights1.ott");
            lights1Sound = loadSound(midlet, "/lights1.ott");
            MultiME.out.println("Loading lights2.ott");
            lights2Sound = loadSound(midlet, "/lights2.ott");
            MultiME.out.println("Loading klik.ott");
            klikSound = loadSound(midlet, "/klik.ott");
            MultiME.out.println("Loading klik2.ott");
            klik2Sound = loadSound(midlet, "/klik2.ott");
            MultiME.out.println("Loading klik3.ott");
            klik3Sound = loadSound(midlet, "/klik3.ott");
            MultiME.out.println("Loading end.ott");
            endSound = loadSound(midlet, "/end.ott");
            MultiME.out.println("Loading newlevel.ott");
            newLevelSound = loadSound(midlet, "/newlevel.ott");
            MultiME.out.println("Loading lapmark.ott");
            lapMarkSound = loadSound(midlet, "/lapmark.ott");
            MultiME.out.println("Loading collision.ott");
            collisionSound = loadSound(midlet, "/collision.ott");
            buffer = null;
        } catch (Exception exc) {
            soundAvailable = false;
            exc.printStackTrace();
        }
        sfxPlaying = false;

        musicSuspended = false;

        currentIndex = -1;
    }

    public static void setMusicEnabled(boolean enabled) {
        // Stopping comes before musicOn changes because both stop methods do nothing while musicOn
        // is false.
        stopMusic();
        stopSfx();

        setVolume(0);

        musicOn = enabled;
    }    private static void playMusic(Sound sound, boolean loop, int ignoredParam) {
        // Only one music sound plays at a time, and the current one is stopped before the next
        // starts. Looping asks for 100 repetitions, otherwise one; the third argument is unused.
        try {
            if (musicOn && soundAvailable) {
                if (musicPlaying) {
                    currentMusic.stop();
                    musicPlaying = false;
                }
                int loopCount = (loop) ? 100 : 1;
                sound.play(loopCount);
                musicPlaying = true;
                currentMusic = sound;
            }
        } catch (Exception exc) {
            // Any failure disables effects as well, since soundAvailable gates both channels.
            soundAvailable = false;
        }
    }

    public static void playEngine() {
        playMusic(ferrariSound, true, 100);
    }

    public static void playMenu() {
        playMusic(menuSound, true, 50);
    }

    public static void stopMusic() {
        if (musicOn && soundAvailable && musicPlaying) {
            currentMusic.stop();
            currentMusic = null;
            musicPlaying = false;
        }
    }    private static void playSfx(Sound sound, boolean loop) {
        try {
            // Effects have their own current sound and flag but share musicOn with music, so music
            // off silences them too; a looping effect asks for count 0.
            if (musicOn && soundAvailable) {
                if (sfxPlaying) {
                    currentSfx.stop();
                    sfxPlaying = false;
                }
                int loopCount = (loop) ? 0 : 1;
                sound.play(loopCount);
                sfxPlaying = true;
                currentSfx = sound;
            }
        } catch (Exception exc) {
            soundAvailable = false;
        }
    }

    public static void playLights() {
        playSfx(lights1Sound, false);
    }

    public static void playLights2() {
        playSfx(lights2Sound, false);
    }

    public static void pauseSounds() {
    }

    public static void resumeSounds() {
    }

    public static void updateSounds() {
    }

    public static void playCollision() {
        playSfx(collisionSound, false);
    }

    public static void playLapMark() {
        playSfx(lapMarkSound, false);
    }

    public static void playEnd() {
        playSfx(endSound, false);
    }

    public static void playNewLevel() {
        playSfx(newLevelSound, false);
    }

    public static void stopSfx() {
        if (musicOn && soundAvailable && sfxPlaying) {
            currentSfx.stop();
            currentSfx = null;
            sfxPlaying = false;
        }
    }

    public static void setVolume(int ignoredLevel) {
    }

    public static void setSuspended(boolean suspend) {
        try {
            // Only records the flag; nothing being played is touched.
            if (suspend && !sfxSuspended) {
                sfxSuspended = true;
            }
            if (!suspend && sfxSuspended) {
                sfxSuspended = false;
            }
        } catch (Exception exc) {
        }
    }    public static void tick() {
    }
    public static void staticClinitSuperClone() {
        // Restores the starting flag values and reallocates the read buffer so that sounds can be
        // loaded again.
        MultiME.classLoaded("el");
        musicOn = true;
        currentSfx = null;
        currentMusic = null;
        soundAvailable = true;
        buffer = new byte[1000];
        sfxSuspended = false;
    }
    public static void staticSuperCleaningRoutine() {
        // Drops every sound and sets musicOn and soundAvailable false, so play and stop calls do
        // nothing until staticClinitSuperClone runs.
        musicOn = false;
        sfxPlaying = false;
        currentSfx = null;
        musicPlaying = false;
        currentMusic = null;
        musicSuspended = false;
        ferrariSound = null;
        menuSound = null;
        lights1Sound = null;
        lights2Sound = null;
        klikSound = null;
        klik2Sound = null;
        klik3Sound = null;
        lapMarkSound = null;
        endSound = null;
        newLevelSound = null;
        collisionSound = null;
        spareSoundG = null;
        spareSoundE = null;
        spareSoundD = null;
        currentIndex = 0;
        soundAvailable = false;
        buffer = null;
        sfxSuspended = false;
    }
}
