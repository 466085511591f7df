/*
 * Loads a named resource of sprites into a table keyed by one-byte ids. It first reads a header of
 * per-sprite lengths, types and ids, then reads each sprite's data from the stream in header
 * order. Static read helpers decode big-endian values and add each byte count to a shared counter
 * that drives GameScreen's progress percentage and repaint. beginProgress saves GameScreen.state
 * and switches it to 3; endProgress restores it and hides the progress display. getSprite looks up
 * a loaded SpriteSheet by id.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import multime.MultiME;

final class SpriteLoader
{
	private static int total;
	private static int loaded;
	private String resourceName = null;
	private Hashtable sprites = null;
	public static int savedState;
	
	static 
	{
		MultiME.classLoaded("dx");
		total = -1;
		loaded = 0;
	}

	private static short
		toUnsignedByte ( byte _b )
	{
		// Maps a signed byte to 0..255, so -1 becomes 255.
		return _b < 0  ?  ( short ) ( _b + 256 )  :  ( short ) _b;
	}

	private static int
		readIntAt ( final byte[] _b, int _o )
	{
		// Big-endian order: bytes 00 00 01 2C at _o give 300.
		return toUnsignedByte( _b[ _o++ ] ) << 24 | toUnsignedByte( _b[ _o++ ] ) << 16 | toUnsignedByte( _b[ _o++ ] ) << 8 | toUnsignedByte( _b[ _o ] );
	}

	static final int
		readInt( InputStream s ) throws IOException
	{
		advanceProgress( 4 );
		return ( s.read() & 0xff ) << 24 | ( s.read() & 0xff ) << 16 | ( s.read() & 0xff ) << 8 | s.read() & 0xff;
	}

	static final int
		readUnsignedShort( final InputStream s ) throws IOException
	{
		advanceProgress( 2 );
		return ( s.read() & 0xff ) << 8 | s.read() & 0xff;
	}

	
	static final short
		readUnsignedByte( final InputStream s ) throws IOException
	{
		advanceProgress( 1 );
		return ( short ) s.read();	
	}

	static final int
		readFully( final InputStream s, final byte[] buf, int offset, int length ) throws IOException
	{
		int count = 0;
		do
		{
			int chunk;
			// Reads at most 1024 bytes per call and reports progress after each chunk, so the bar
			// can move during a large read.
			if( ( chunk = length - count ) > 1024 ) chunk = 1024;
			int i;
			// Stops early when the stream returns no data, so callers must compare the returned
			// count with the requested length.
			if( ( i = s.read( buf, offset, chunk ) ) < 1 ) return count;
			count += i;
			offset += i;
			advanceProgress( i );
		} while( count < length );
		return count;
	}

	static final void
		skipFully( final InputStream s, final int length ) throws IOException
	{
		int skipped = 0;
		do
		{
			int n;
			// Returns quietly if skip makes no progress, so fewer than length bytes may be
			// skipped.
			if( ( n = ( int )s.skip( ( long )( length - skipped ) ) ) < 1 ) return;
			skipped += n;
			advanceProgress( n );
		} while( skipped < length );
	}

	final void
		clear()
	{
			sprites = null;
			resourceName = null;
			System.gc();
	}
	
	final void
		load( String resourceName, boolean showProgress ) throws IOException
	{
		try
		{
			// Asking for the resource already loaded does nothing and keeps the current table.
			if( resourceName.equals( this.resourceName ) ) return;
			clear();
			InputStream is;
			if( ( is = MultiME.getResourceAsStream( resourceName.getClass(), resourceName, "dx") ) == null ) throw new IOException( resourceName + " not found" );
			// length is the byte size of the header block that follows, and nSprites is the number
			// of 6-byte entries in it.
			int length = readInt( is );
			int nSprites = readUnsignedShort( is );
			byte[] buf = new byte[ length ];
			
			if( readFully( is, buf, 0, length ) != length ) throw new IOException();
			int pos = 0;
			// Without progress display, endProgress still runs after state is saved; it sets total
			// to -1, so later reads are not counted, and restores the same state.
			if( showProgress ) beginProgress( totalSize( buf ) );
			else { savedState = GameScreen.state; endProgress(); }
			sprites = new Hashtable( nSprites );
			for( int i = 0; i < nSprites; i++ )
			{
				// Each header entry holds a 4-byte data length, a type byte and an id byte, while
				// the sprite data itself comes from the stream.
				int spriteLength = readIntAt( buf, pos );
				pos += 4;
				byte type	= buf[ pos++ ];
				byte uid		= buf[ pos++ ];
				switch( type )
				{
					case 5:
							SpriteSheet sprite;
							// SpriteSheet parses type 5 data straight from the stream, and the
							// header length is not used for it.
							sprites.put( new Integer( ( int ) uid ), sprite = new SpriteSheet( is ) );
							System.gc();
							break;
					default:
							byte[] s = new byte[ spriteLength ];
							readFully( is, s, 0, s.length );
							sprites.put( new Integer( ( int ) uid ), s );
				}
			}
			is.close();
			endProgress();
		}catch( Throwable t )
		{
			// Rethrown unchanged; callers catch the IOException that load declares.
			throw sneakyThrow( t );
		}
		
	}

	// The header holds 6-byte entries, each starting with a 4-byte length.
	private static int
		totalSize( final byte[] buf )
	{
		int result = 0;
		for( int pos = 0; pos < buf.length; pos +=6 ) result += readIntAt( buf, pos );
		return result;
	}

	final SpriteSheet
		getSprite( final int index )
	{
		SpriteSheet sprite;
		// An id that was never loaded throws a RuntimeException naming that id.
		if( ( sprite = ( SpriteSheet ) sprites.get( new Integer( index ) ) ) == null ) throw new RuntimeException( new StringBuffer( "sprite #" ).append( index ).append( " not loaded" ).toString() );
		return sprite;
	}

	private static void
		beginProgress( final int size )
	{
		try
		{
			ResourceLoader.parsedData = TextLayout.encodeText(LanguageStrings.getString(0),0);
			// total becomes the sum of all sprite lengths, so loaded/total follows the sprite data
			// read after this point.
			total = size;
			loaded = 0;
			savedState = GameScreen.state; 
			GameScreen.state = 3;
		}catch(Exception e)
		{
			MultiME.out.println("der var ikke loaded noget sprog endnu!!!");
			ResourceLoader.parsedData = TextLayout.encodeText("Please Wait", 0);
			total = size;
			loaded = 0;
			savedState = GameScreen.state;
			GameScreen.state = 3;
		}
		
	}

	private static void
		endProgress()
	{
		MultiME.out.println();
		total = -1;
		GameScreen.progressVisible = false;
		GameScreen.state = savedState;
	}

	private static void
		advanceProgress( final int nBytes )
	{
		// Counts bytes only while total > 0. With 150 of 600 bytes loaded the percentage is 25,
		// and setProgress and a repaint happen only when that value changes.
		if( total > 0 )
		if( ( loaded += nBytes )             * 100  /  total != GameScreen.getProgress() )
		{
			GameScreen.setProgress( loaded * 100 / total, true );
			GameScreen.paintFrame();
		}
	}
	public static void staticClinitSuperClone()
	{
		// Repeats the static initializer, so the progress fields return to their starting values.
		MultiME.classLoaded("dx");
		total = -1;
		loaded = 0;
	}
	
	public static void staticSuperCleaningRoutine()
	{
		// total becomes 0 here rather than -1, and either value stops advanceProgress from
		// counting.
		total = 0;
		loaded = 0;
		savedState = 0;
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException
		sneakyThrow( Throwable thrown ) throws T
	{
		throw ( T ) thrown;
	}
}
