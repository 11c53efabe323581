/*
 * Loads a text resource as an array of strings, decoding two bytes per character and splitting on
 * '|'.
 */
package unnamed;

import java.io.InputStream;

public class TextResourceLoader
{
	public TextResourceLoader()
    {
	}

	// reads '|'-separated records from a UTF-16LE text resource
	public final String[] readRecords( String resourceName, int recordCount )
	{
		String[] result = null;
		InputStream			is = null;
		try
		{
			Class				cl;

			//open resource
			StringBuffer buffer = new StringBuffer();
			byte[] inBuffer = new byte[ 2 ];
			short val = 0;
			// The class object serves only to call getResourceAsStream with the absolute path "/"
			// + name + ".txt".
			cl = Class.forName( "java.io.DataInputStream" );

			if ( cl != null ) {
				 is = cl.getResourceAsStream( "/" + resourceName + ".txt" );
			 }

			if ( is != null ) {
			 	result = new String[ recordCount ];
				int recordIndex = 0;
				// the first two bytes are skipped
				int bytesRead = is.read( inBuffer );

				// Stops at end of stream or at an odd trailing byte. Text after the last '|' is
				// never stored, and unfilled slots stay null.
				while ( bytesRead != -1 && ( bytesRead = is.read( inBuffer ) ) == 2 ) {
					val = 0;

				 	// use little endian order
					val |= ( inBuffer[ 1 ] << 8 );
					val |= ( inBuffer[ 0 ] & 0xff );


					if ( val == 0x007c ) {	// split at pipe character
	                    result[ recordIndex ] = buffer.toString();
						++recordIndex;
						// Returns as soon as recordCount records are filled; the rest of the
						// stream is not read.
						if ( recordIndex == recordCount )
							return result;

						buffer = new StringBuffer();
					} else {
						buffer.append( ( char )val );
					}
				}
	  		}
	    } catch( Exception e ) {
		    // Any read failure makes the whole result null.
		    result = null;
		} finally {
			try {
				if ( is != null )
					is.close();
			} catch( Exception e ) {}
		}

		return result;
	}
}
