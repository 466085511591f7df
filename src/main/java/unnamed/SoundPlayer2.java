/*
 * Plays one of six MIDI resources at a time through a lazily created singleton of MMAPI players,
 * gated by a static hold level. ensureInstance builds the players, and play, stop3 and resume
 * forward to the instance but do nothing before it exists. hold sets the level and resumes;
 * release stops playback and zeroes the level, and playback only starts while the level is
 * positive. Stopping a started player records its index and media time in static fields, so resume
 * can restart it from that point.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import multime.MultiME;

public final class SoundPlayer2
{
    static
    {
        MultiME.classLoaded("eb");
    }

    /** Singleton instance. */
    public static SoundPlayer2 instance=null;

    /** Sound level (<code>0</code> = sound off; playback only starts while positive). */
    private static int holdCount=0;

    /** File extensions. */
    private static String extensions[]={".mid",".wav"};

    /** File name prefixes. */
    private static String names[]={"s0","s1","s2","s3","s4","s5"};

    /** Media type index per sound (<code>0</code> = MIDI, otherwise WAV). */
    private static int types[]={0,0,0,0,0,0};

    /** Loaded player instances. */
    private Player players[];

    /** Current player (starts with <code>-1</code>). */
    private int current=-1;

    /** A saved index for playback continuation after suspension (<code>-1</code> if not present). */
    private static int pending=-1;

    /** Stored playback time in the player after suspension. */
    private static long mediaTime=-1;
    /**
     * Must run before play, stop3 or resume have any effect; the constructor loads every sound at
     * once.
     */
    static final void ensureInstance()
    {
        if (instance==null)
            instance=new SoundPlayer2();
    }

    static final boolean isHeld(){return holdCount!=0;}

    /**
     * The level is set before resuming because resumeCurrent returns early while it is not
     * positive.
     */
    static final void hold(){holdCount=60;resume();}

    /**
     * Stops first so that the current player's position is recorded as pending before playback is
     * disabled.
     */
    static final void release(){stop3();holdCount=0;}

    public static final void stop3()
    {
        if (instance!=null)
            instance.stopCurrent();
    }

    public static final void play(final int num)
    {
        if (instance!=null)
            instance.playIndex(num);
    }

    public static final void resume()
    {
        if (instance!=null)
            instance.resumeCurrent();
    }

    /** Creates players for all sound resources. */
    private SoundPlayer2()
    {
        // One slot per name: slot i loads "/"+names[i] plus the extension chosen by types[i], for
        // example "/s0.mid", with loop count 1. A slot stays null if its resource is missing or
        // fails to load.
        players=new Player[names.length];
        for (int i=0; i<players.length; ++i)
            players[i]=createPlayer("/"+names[i]+extensions[types[i]],types[i],1);
    }

    /**
     * Loads and creates a player from the given resource.
     *
     * @param file resource name
     * @param mime media type index
     * @param loop loop count
     * @return realized player or <code>null</code>
     */
    private final Player createPlayer(final String file,final int mime,final int loop)
    {
        final InputStream is=MultiME.getResourceAsStream(getClass(),file,"eb");
        Player plr=null;
        if (is!=null)
            try
            {
                // Media type 0 maps to audio/midi and anything else to audio/x-wav; realizing here
                // keeps that loading work out of playIndex.
                if ((plr=Manager.createPlayer(is,mime==0?"audio/midi":"audio/x-wav"))!=null)
                    plr.realize();
                plr.setLoopCount(loop);
            }
            catch(final Exception e)
            {
                MultiME.out.println("wrong sound:"+file);
                e.printStackTrace();
                // A failed player is closed and null is returned, so the other methods treat that
                // sound as absent.
                if (plr!=null)
                    plr.close();
                plr=null;
            }
        return plr;
    }

    /**
     * Starts playback of the specified file.
     *
     * @param num file index
     */
    private void playIndex(final int num)
    {
        MultiME.out.println("Sound._play("+num+")");
        if (players==null)
            return;
        if (num<0||num>=players.length)
            return;
        if (players[num]==null)
            return;
        try
        {
            // A request for the sound that is already started is ignored, so it is not restarted
            // from the beginning.
            if (current==num)
            {
                if (players[num].getState()==Player.STARTED)
                    return;
            }
            else
                stopCurrent();
            // current is recorded even when nothing starts, so a later stop or resume acts on this
            // index.
            current=num;
            if (holdCount>0)
            {
                players[num].prefetch();
                players[num].start();
            }
        }
        catch(final Exception e)
        {
            // On failure current is reset so that later calls treat no sound as active.
            current=-1;
            e.printStackTrace();
        }
    }

    /** Stops playback of the current file. */
    private void stopCurrent()
    {
        if (players==null)
            return;
        if (current<0)
            return;
        if (players[current]==null)
            return;
        try
        {
            // Only a started player records a resume point; MMAPI returns TIME_UNKNOWN (-1) when
            // the time is not known, and that is stored as 0.
            if (players[current].getState()==Player.STARTED)
            {
                pending=current;
                mediaTime=players[current].getMediaTime();
                if (mediaTime==-1)
                    mediaTime=0L;
            }
            else
                pending=-1;
            // stop and deallocate release the player's resources but leave current unchanged,
            // which resumeCurrent relies on.
            if (players[current].getState()!=Player.CLOSED)
            {
                players[current].stop();
                players[current].deallocate();
            }
        }
        catch(final Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Resumes playback of the saved file. */
    private void resumeCurrent()
    {
        // Resumes only after stopCurrent has recorded a started sound, and only while the hold
        // level is positive.
        if (pending<0)
            return;
        if (players==null)
            return;
        if (current<0||current>=players.length)
            return;
        if (players[current]==null)
            return;
        if (holdCount<=0)
            return;
        try
        {
            if (players[current].getState()!=Player.CLOSED)
            {
                players[current].prefetch();
                if (pending==current)
                    try { players[current].setMediaTime(mediaTime); } catch(final Exception e) {}
                players[current].start();
            }
            pending=-1;
        }
        catch(final Exception e)
        {
            // On failure the player is deallocated and both current and pending are reset, so no
            // later resume retries it.
            if (players[current].getState()!=Player.CLOSED)
                players[current].deallocate();
            current=-1;
            pending=-1;
            e.printStackTrace();
        }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("eb");
        instance=null;
        holdCount=0;
        extensions=new String[]{".mid",".wav"};
        names=new String[]{"s0","s1","s2","s3","s4","s5"};
        types=new int[]{0,0,0,0,0,0};
        pending=-1;
        mediaTime=-1L;
    }

    public static void staticSuperCleaningRoutine()
    {
        instance=null;
        holdCount=0;
        pending=0;
        mediaTime=0L;
    }
}
