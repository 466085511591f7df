/*
 * Loads UI text from UTF-16LE resource files. loadLanguageList reads /langSetup.txt into
 * langSetup, which holds pairs of a language name at even indices and its string file name at the
 * following odd index. loadLanguage opens the file for one pair and replaces strings with its
 * contents, which getString then returns by id. readStrings and readLine share the static buffer,
 * valueStart, valueEnd and hasValue, so each extracted value must be copied out before the next
 * readLine call.
 */
package unnamed;

import java.io.DataInputStream;

import multime.MultiME;

public final class LanguageStrings
{

    public LanguageStrings()
    {
    }

    public static void loadLanguageList()
    {
        DataInputStream dsm;
        try
        {
            if((dsm = ResourceLoader.openResource("/langSetup.txt")) != null)
            {
                langSetup = readStrings(dsm);
                if(langSetup == null)
                {
                    MultiME.out.println("error reading /langSetup.txt");
                }
                if(dsm != null)
                    ResourceLoader.closeResource(dsm);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: with six entries in langSetup there are three languages, and idx 1 opens "/" plus
     * langSetup[3]. The old strings are kept if the file cannot be opened.
     */
    public static void loadLanguage(int idx)
    {
        DataInputStream dsm;
        if(idx < langSetup.length >> 1 && (dsm = ResourceLoader.openResource((new StringBuffer()).append("/").append(langSetup[(idx << 1) + 1]).toString())) != null)
        {
            if(strings != null)
                clearStrings();
            strings = readStrings(dsm);
            if(strings == null)
            {
                MultiME.out.println((new StringBuffer()).append("error reading ").append(langSetup[(idx << 1) + 1]).toString());
            }
            if(dsm != null)
                ResourceLoader.closeResource(dsm);
        }
    }

    public static int getLanguageCount()
    {
        return langSetup.length >> 1;
    }

    /**
     * Language idx has its name at index idx*2.
     */
    public static String getLanguageName(int idx)
    {
        if(idx < langSetup.length >> 1)
            return langSetup[idx << 1];
        else
            return "langset error";
    }

    // file starts with a UTF-16 byte order mark, then a line holding the string count
    private static String[] readStrings(DataInputStream dsm)
    {
        MultiME.out.println("read from stream");
        if(dsm != null)
        {
            try
            {
                // readUnsignedShort reads big-endian, so the little-endian byte order mark bytes
                // FF FE give 0xFFFE.
                if(dsm.readUnsignedShort() == 65534)
                {
                    if(!readLine(dsm))
                        return null;
                    int numStrings;
                    // The first line's quoted value is parsed as the number of strings that
                    // follow.
                    String strings[] = new String[numStrings = Integer.parseInt(new String(buffer, valueStart, valueEnd - valueStart))];
                    int stringCount = 0;
                    // Lines without a quoted value are skipped without using a slot; if the stream
                    // ends early, the remaining slots stay null.
                    while(stringCount < numStrings && readLine(dsm))
                    {
                        if(hasValue)
                        {
                            strings[stringCount++] = new String(buffer, valueStart, valueEnd - valueStart);
                            hasValue = false;
                        }
                        // Reports progress on a 0 to 256 scale; for 40 strings, after 10 it passes
                        // 64.
                        ResourceLoader.finishIfDone((stringCount * 256) / numStrings, true);
                    }

                    ResourceLoader.countRead();
                    MultiME.out.println((new StringBuffer()).append("numStrings expected: ").append(numStrings).toString());
                    MultiME.out.println((new StringBuffer()).append("acutal count: ").append(stringCount).toString());
                    return strings;
                }
                MultiME.out.println("Not a valid unicode file");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        MultiME.out.println("DER SKETE EN MEGA FEJL!!");
        return null;
    }

    // reads one CRLF-terminated UTF-16LE line and records the quoted value in buffer
    private static boolean readLine(DataInputStream inStream)
    {
        int pos = 0;
        char lastChar = ' ';
        boolean inString = false;
        hasValue = false;
        valueStart = 0;
        valueEnd = 0;
        try
        {
            char newChar;
            // Each char is built low byte first, and the loop ends only on a CR followed by LF;
            // lone CR or LF chars are dropped.
            for(; (newChar = (char)(inStream.readUnsignedByte() + (inStream.readUnsignedByte() << 8))) != '\n' || lastChar != '\r'; lastChar = newChar)
            {
                if(newChar == '\n' || newChar == '\r')
                    continue;
                if(inString)
                {
                    if(newChar == '"')
                    {
                        // The value ends at pos, so valueStart and valueEnd index into buffer,
                        // which the next call overwrites.
                        valueEnd = pos;
                        hasValue = true;
                        inString = false;
                        continue;
                    }
                    if(pos < buffer.length)
                        if(lastChar == '\\')
                        {
                            // The backslash was already stored at pos-1 and is replaced in place;
                            // with an unknown escape the backslash stays and the second char is
                            // dropped. A quote after a backslash still closes the value, because
                            // the quote test runs first.
                            if(newChar == 'n')
                                buffer[pos - 1] = '\n';
                            else
                            if(newChar == 'b')
                                buffer[pos - 1] = '\b';
                            else
                            if(newChar == 't')
                                buffer[pos - 1] = '\t';
                            else
                                MultiME.out.println((new StringBuffer()).append("encountered unrecognized escape character! :").append(lastChar).append(newChar).toString());
                        } else
                        {
                            buffer[pos++] = newChar;
                        }
                    else
                        MultiME.out.println("KLanguage.buffer overflow!");
                } else
                if(newChar == '"' && !hasValue)
                {
                    inString = true;
                    valueStart = pos;
                }
            }

            return true;
        }
        catch(Exception e)
        {
            MultiME.out.println((new StringBuffer()).append("Exception: ").append(e.toString()).toString());
            e.printStackTrace();
        }
        // At end of stream the read throws, so a final line without CRLF still counts if its
        // quoted value was closed.
        return hasValue;
    }

    private static void clearStrings()
    {
        if(strings != null)
        {
            for(int i = 0; i < strings.length; i++)
            {
                strings[i] = null;
            }

            strings = null;
        }
    }

    public static boolean isLoaded()
    {
        if(strings != null)
            return true;
        else
            return false;
    }

    /**
     * loadLanguage must have filled strings before this is called; ids past the end return
     * "langfault".
     */
    public static String getString(int id)
    {
        if(id < strings.length)
            return strings[id];
        else
            return "langfault";
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("dk");
        buffer = new char[2048];
    }

    public static void staticSuperCleaningRoutine()
    {
        strings = null;
        langSetup = null;
        hasValue = false;
        valueStart = 0;
        valueEnd = 0;
        buffer = null;
    }

    private static String strings[];
    private static String langSetup[];
    private static boolean hasValue;
    private static int valueStart;
    private static int valueEnd;
    private static char buffer[];

    static
    {
        MultiME.classLoaded("dk");
        buffer = new char[2048];
    }

}
