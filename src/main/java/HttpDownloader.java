/*
 * Downloads a URL on a background thread into a byte array, with percent progress and
 * cancellation. download resets url, progress, cancelled and data, then starts a new thread whose
 * run calls fetch. Callers poll progress, which fetch sets to 100 last on every exit path, and
 * then read data or getText. A response other than HTTP_OK or an exception leaves data null. The
 * static helpers build hex strings and random padded digit strings from Engine.random.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends Thread {
	
	public byte[] data;
	
	public int state;

	private int bytesRead;
	
	
	public String url;
	
	
	public volatile int progress;
	
	
	public volatile boolean cancelled;
	
	
	public HttpDownloader() {

		this.data = null;
		this.state = 1;
	}
	
	
	public final void download( String url ) {
		
		this.url = url;
		this.progress = 0;
		this.cancelled = false;
		this.data = null;
		
		new Thread( this ).start();
	}
	
	
	public final void run() {
		
		// The outcome shows only in data and progress.
		try {
			
			fetch( url );
		}
		
		catch ( IOException ioe ) {}
	}
	
	
	private void fetch( String url ) throws IOException {

		HttpConnection c = null;

		InputStream is = null;
		
		int result;
		
		int expectedLength;

		this.progress = 0;
		
		try {
			
			// open http connection
			c = (HttpConnection) Connector.open( url, Connector.READ_WRITE );

			c.setRequestProperty( "X-Online-Host", "www.download.example:8008" );

			// Other responses leave data null.
			if ( c.getResponseCode() == HttpConnection.HTTP_OK ) {

				is = c.openInputStream();

				// get length of content, falling back to 2048 when unknown
				expectedLength = (int)c.getLength();
				// A missing or non-positive length becomes 2048, and the loop then stops after at
				// most 2048 bytes.
				if ( expectedLength <= 0 ) {
					
					expectedLength = 2048;
				}
				
				// initialize storage for incoming data, grown as bytes arrive
				this.data = new byte[ Math.min( expectedLength, 2048 ) ];

				this.bytesRead = 0;

				while ( ( result = is.read() ) != -1 ) {

					if ( this.bytesRead >= this.data.length ) {

						// With an expected length of 5000, the buffer grows from 2048 to 4096 and
						// then, since 4096 exceeds 2500, straight to 5000.
						int size = ( this.data.length > expectedLength / 2 ) ?
								   expectedLength : 
								   this.data.length * 2;
						byte[] grown = new byte[ size ];
						System.arraycopy( this.data, 0, grown, 0, this.bytesRead );
						this.data = grown;
					}

					this.data[ this.bytesRead ] = (byte)result;
					// Bytes past the expected length are never read, so the buffer never has to
					// grow beyond it.
					if ( ++this.bytesRead >= expectedLength ) {
						
						// returning as the content length is reached
						break;
					}
					
					if ( this.cancelled ) {
						
						return;
					}
					
					// For example, 1000 of 4000 bytes gives 25.
					this.progress = ( this.bytesRead * 100 ) / expectedLength;
				}
			}
		} catch ( Exception e ) {
			
			// Any failure throws away the partial buffer.
			this.bytesRead = 0;
			this.data = null;
		} finally {

			// This block also runs on cancel, when data keeps only the bytes read so far.
			if ( is != null ) {
				try {
					is.close();
				} catch ( IOException e ) {}
			}

			if ( c != null ) {
				try {
					c.close();
				} catch ( IOException e ) {}
			}

			System.gc();
			
			// done with http
			this.progress = 100;
		}
	}
	
	
	public final String getText() {
		
		String content = Engine.decodeText( this.data );
		if ( content == null ) {
			
			return "";
		}
		
		return content.trim();
	}
	
	
	public static final String xorHex( int value, int key ) {

		return Integer.toHexString( value ^ key );
	}
	
	
	public static final String randomPad( int value ) {

		char a = randomChar( 'A', 'Z' );  
		String s = String.valueOf( value );
		char[] b = s.toCharArray();
		// The result is one random letter and then each character of the value followed by a
		// random digit, so 42 gives something like "Q4723".
		char[] d = new char[ b.length * 2 + 1 ];
		d[ 0 ] = a;

		int i = 0;
		while ( i < b.length ) {

			d[ i * 2 + 1 ] = b[ i ];
			d[ i * 2 + 2 ] = randomChar( '0', '9' );
			i++;
		}

		return String.valueOf( d );
	}


	private static char randomChar( char low, char high ) {  

		// Random character from low to high inclusive.
		low += Math.abs( Engine.random.nextInt() ) % ( high - low + 1 );

		return low;
	}
	
	
	public static final int randomDigits( int length ) {

		int i = 1;
		int x = 0;
		while ( x < length ) {			
			
			i *= 10;			
			x++;
		}

		// For a length of 3, i is 1000 and the result is in 0..999, with no leading zeros added.
		return Math.abs( Engine.random.nextInt() ) % i;
	}
	
}
