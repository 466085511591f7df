package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import multime.MultiME;

/**
 * Static string table loaded from a resource file.
 */
public final class StringTable
{
    static
    {
        MultiME.classLoaded("ea");
    }

    /** Loaded strings, by index. */
    public static String strings[]=new String[86];

    /** Instance whose class is used to locate resources. */
    private static StringTable instance=new StringTable();

    /**
     * Loads the language file.
     *
     * @param file full resource path
     * @throws IOException on I/O error, missing file or unexpected string count
     */
    public static final void load(final String file)throws IOException
    {
        final InputStream is=MultiME.getResourceAsStream(instance.getClass(),file,"ea");
        if (is==null)
            throw new IOException(file+": File not found");
        final DataInputStream dis=new DataInputStream(is);
        final String all,sizes;
        try
        {
            all=dis.readUTF();
            sizes=dis.readUTF();
        }
        finally
        {
            // Closing in finally releases the stream even when readUTF throws.
            dis.close();
        }
        // The count is checked before any slot is written, so a file with the wrong count leaves
        // strings untouched.
        if (sizes.length()!=86)
            throw new IOException("Wrong string count: "+sizes.length());
        for (int i=0, p=0; i<86; ++i)
        {
            final int len=sizes.charAt(i)&0xffff;
            // Each char of sizes is the length of the next slice of all, so slices are
            // consecutive: lengths 3 and 5 give all[0,3) and all[3,8).
            strings[i]=all.substring(p,p+=len);
        }
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("ea");
        strings=new String[86];
        instance=new StringTable();
    }

    public static void staticSuperCleaningRoutine()
    {
        strings=null;
    }
}
