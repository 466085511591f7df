/*
 * Plays the sounds listed in the static parallel tables, where index i of soundFiles, mimeIndexes,
 * setIds and exclusive describes one sound and mimeIndexes selects its entry in mimeTypes and
 * typeEnabled. Construction stores the instance and runs initialize, which checks that the tables
 * have equal lengths and sizes players to match. loadSet then creates one Player for each enabled
 * sound in a set, and unloadSet releases them. playInternal starts a sound by its global table
 * index and keeps it in currentPlayer until stopCurrent stops it. All state is static, so one set
 * and one current sound exist at a time.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import multime.MultiME;

public final class AudioManager
{

    public AudioManager()
        throws Exception
    {
        // loadSet uses instance.getClass() to find resources, so an AudioManager must be constructed before
        // any set is loaded.
        instance = this;
        initialize();
    }

    /**
     * Runs only once because of the initialized flag. It opens a MIDI device player, prefetches
     * and deallocates it, then closes it; a failure there is only logged, so construction still
     * succeeds.
     */
    private static void initialize()
        throws Exception
    {
        if(initialized)
            return;
        currentSet = -1;
        // The tables are indexed together by sound number, so a length mismatch would make loadSet
        // or playInternal read past the end of one of them.
        if(soundFiles.length != mimeIndexes.length || soundFiles.length != setIds.length || soundFiles.length != exclusive.length)
            throw new Exception("Incosistant audio resource arrays");
        currentPlayer = -1;
        initialized = true;
        setLoaded = false;
        players = new Player[soundFiles.length];
        try
        {
            Player p;
            p = Manager.createPlayer("device://midi");
            try
            {
                p.prefetch();
                p.deallocate();
            }
            finally
            {
                p.close();
            }
        }
        catch(Exception e)
        {
            MultiME.out.println("exception!");
        }
    }

    /**
     * Leaves initialized set but players null, so a later loadSet or playInternal on the same
     * class state finds no player array.
     */
    public static void releaseAll()
    {
        stopCurrent();
        unloadSet();
        players = null;
    }

    /**
     * Example: loadSet(5) matches indices 5 to 13 and creates nine AMR players in slots 5 to 13 of
     * players, keeping each slot at its global index. Calling it again with the loaded set only
     * stops the current sound and keeps the players. Any failure, including an empty set, is
     * rethrown unchecked through rethrow.
     */
    public static void loadSet(int setID)
    {
        try
        {
            if(!initialized)
                throw new Exception("KAudio not initialized");
            MultiME.out.println((new StringBuffer()).append("load set: ").append(setID).toString());
            if(setLoaded)
            {
                if(currentSet == setID)
                {
                    stopCurrent();
                    return;
                }
                unloadSet();
            }
            int totalItems = 0;
            int i = 0;
            while(i < setIds.length)
            {
                // A sound counts only if its MIME type is enabled, so disabling a type can make a
                // set empty and fail below.
                if(setIds[i] == setID && typeEnabled[mimeIndexes[i]])
                {
                    totalItems++;
                }
                i++;
            }
            if(totalItems <= 0)
                throw new Exception((new StringBuffer()).append("Set ").append(setID).append(" is empty").toString());
            // currentSet is set before the players are built, so a failure part way leaves
            // setLoaded false, which blocks playInternal, while unloadSet can still release the
            // players already created.
            currentSet = setID;
            for(int j = 0; j < soundFiles.length; j++)
            {
                if(setIds[j] != setID || !typeEnabled[mimeIndexes[j]])
                {
                    continue;
                }
                MultiME.out.println((new StringBuffer()).append("load: ").append(soundFiles[j]).toString());
                ResourceLoader.finishIfDone(128, true);
                InputStream istm = MultiME.getResourceAsStream(instance.getClass(), soundFiles[j], "dj");
                MultiME.out.println((new StringBuffer()).append("created input stream to: ").append(soundFiles[j]).toString());
                ResourceLoader.finishIfDone(256, true);
                players[j] = Manager.createPlayer(istm, mimeTypes[mimeIndexes[j]]);
                MultiME.out.println((new StringBuffer()).append("created player to: ").append(soundFiles[j]).toString());
                ResourceLoader.countRead();
            }

            setLoaded = true;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Releases only when a set was selected; every non-null player is deallocated and closed, and
     * its slot cleared.
     */
    public static void unloadSet()
    {
        stopCurrent();
        if(currentSet != -1)
        {
            for(int i = 0; i < players.length; i++)
            {
                if(players[i] != null)
                {
                    players[i].deallocate();
                    players[i].close();
                    players[i] = null;
                }
            }

            currentSet = -1;
            setLoaded = false;
        }
    }

    /**
     * Counts table entries for the set without checking typeEnabled, unlike loadSet, so it can
     * report sounds that loadSet would not create.
     */
    public static int countInSet(int setID)
    {
        int totalItems = 0;
        for(int i = 0; i < setIds.length; i++)
        {
            if(setIds[i] == setID)
                totalItems++;
        }

        return totalItems;
    }

    /**
     * Compares only currentSet, which loadSet assigns before its players are built.
     */
    public static boolean isSetLoaded(int setID)
    {
        MultiME.out.println("isloaded?");
        if(currentSet == setID)
        {
            MultiME.out.println("yep!");
            return true;
        }
        MultiME.out.println("nope!");
        return false;
    }

    /**
     * Returns true whatever playInternal reports.
     */
    public static boolean play(int resourceID, boolean forceMute)
    {
        playInternal(resourceID, defaultPriority, forceMute);
        return true;
    }

    public static void playSound(int resourceID, boolean forceMute)
    {
        startPlayback(resourceID, forceMute);
    }

    private static void startPlayback(int resourceID, boolean forceMute)
    {
        playInternal(resourceID, 256, forceMute);
    }

    /**
     * idx is the global table index, not a position within the set; a negative idx throws inside
     * the try and ends in a false result. Example: with music at index 1 playing, idx 5 is not
     * exclusive and returns true without playing, while idx 6 is exclusive and, at equal priority
     * 256, stops the music first. An exclusive sound with lower priority takes the non-exclusive
     * path.
     */
    private static boolean playInternal(int idx, int priority, boolean forceMute)
    {
        try
        {
            if(initialized && setLoaded && idx < players.length && players[idx] != null)
            {
                // In MMAPI, state 400 is Player.STARTED.
                if(exclusive[idx] && priority >= currentPriority)
                {
                    stopCurrent();
                } else
                if(currentPlayer != -1)
                {
                    // a non-exclusive sound does not interrupt one that is still playing
                    if(players[currentPlayer].getState() == 400)
                        return true;
                    stopCurrent();
                }
                MultiME.out.println("play!");
                if(players[idx] != null)
                {
                    MultiME.out.println("player er ikke null!");
                    try
                    {
                        // The volume is fixed at level 40; forceMute true gives a loop count of
                        // -1, which MMAPI treats as looping without end, otherwise the sound plays
                        // once.
                        currentPriority = priority;
                        players[idx].prefetch();
                        players[idx].realize();
                        ((VolumeControl)players[idx].getControl("VolumeControl")).setLevel(40);
                        players[idx].setLoopCount(forceMute ? -1 : 1);
                        players[idx].start();
                        if(players[idx].getState() == 400)
                            MultiME.out.println("is playing!!");
                        currentPlayer = idx;
                        if(players[idx].getState() == 400)
                            MultiME.out.println("is playing!!");
                        else
                            MultiME.out.println((new StringBuffer()).append("currentState: ").append(players[idx].getState()).toString());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    MultiME.out.println((new StringBuffer()).append("players[num]").append(idx).append("var null!!").toString());
                    currentPlayer = -1;
                }
                return true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        MultiME.out.println("won't play!");
        return false;
    }

    /**
     * Spins with Thread.yield until the player leaves STARTED, then deallocates it, so the next
     * prefetch starts from released resources. currentPlayer is reset only if no exception occurs.
     */
    public static void stopCurrent()
    {
        if(currentPlayer != -1 && players != null)
        {
            try
            {
                MultiME.out.println("stop current!");
                if(players[currentPlayer] != null)
                {
                    if(players[currentPlayer].getState() == 400)
                    {
                        players[currentPlayer].stop();
                        do
                        {
                            if(players[currentPlayer].getState() != 400)
                                break;
                            Thread.yield();
                        } while(true);
                    }
                    players[currentPlayer].deallocate();
                }
                currentPlayer = -1;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the tables and flags to the same values as the field initializers.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("dj");
        soundFiles = new String[] {
            "title.mid", "inGame01.mid", "inGame02.mid", "inGame03.mid", "inGame04.mid", "pickup02.amr", "Explosion01.amr", "highBeep02.amr", "lowBeep01.amr", "missleShoot05.amr", 
            "acc01.amr", "collide02.amr", "releaseGrenade01.amr", "genericExplosion.amr"
        };
        mimeIndexes = new int[] {
            0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 
            2, 2, 2, 2
        };
        setIds = new int[] {
            0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 
            5, 5, 5, 5
        };
        exclusive = new boolean[] {
            true, true, true, true, true, false, true, false, false, false, 
            false, false, false, false
        };
        mimeTypes = new String[] {
            "audio/midi", "audio/x-wav", "audio/amr"
        };
        typeEnabled = new boolean[] {
            true, true, true
        };
        initialized = false;
        defaultPriority = 256;
        currentPriority = 256;
        players = null;
    }

    /**
     * Clears the shared state; currentSet and currentPlayer become 0 here rather than -1.
     */
    public static void staticSuperCleaningRoutine()
    {
        instance = null;
        initialized = false;
        defaultPriority = 0;
        currentPriority = 0;
        setLoaded = false;
        currentSet = 0;
        currentPlayer = 0;
        players = null;
    }

    // throws any Throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The unchecked cast lets a checked Throwable pass through loadSet, which declares no
        // exceptions; at the call site T is inferred as an unchecked type, and the leading throw
        // tells the compiler control does not continue.
        throw (T)thrown;
    }

    static
    {
        MultiME.classLoaded("dj");
    }

    private static AudioManager instance;
    private static String soundFiles[] = {
        "title.mid", "inGame01.mid", "inGame02.mid", "inGame03.mid", "inGame04.mid", "pickup02.amr", "Explosion01.amr", "highBeep02.amr", "lowBeep01.amr", "missleShoot05.amr", 
        "acc01.amr", "collide02.amr", "releaseGrenade01.amr", "genericExplosion.amr"
    };
    private static int mimeIndexes[] = {
        0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 
        2, 2, 2, 2
    };
    private static int setIds[] = {
        0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 
        5, 5, 5, 5
    };
    private static boolean exclusive[] = {
        true, true, true, true, true, false, true, false, false, false, 
        false, false, false, false
    };
    private static String mimeTypes[] = {
        "audio/midi", "audio/x-wav", "audio/amr"
    };
    private static boolean typeEnabled[] = {
        true, true, true
    };
    private static boolean initialized = false;
    private static int defaultPriority = 256;
    private static int currentPriority = 256;
    private static boolean setLoaded;
    private static int currentSet;
    private static int currentPlayer;
    private static Player players[] = (Player[])null;

}
