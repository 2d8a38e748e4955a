/*
 * Stand-in for a receipt printer and its JavaPOS service, for machines without the device.
 * jpos.xml registers it as "POSPrinter". It prints plain text lines on the file named by the
 * prop OutputFile and reads its other settings from the props of its jpos.xml entry. Only the
 * members that the windows call are served; any other member throws JPOS_E_ILLEGAL.
 */
import static jpos.JposConst.JPOS_E_DISABLED;
import static jpos.JposConst.JPOS_E_ILLEGAL;
import static jpos.JposConst.JPOS_E_NOEXIST;
import static jpos.JposConst.JPOS_E_OFFLINE;
import static jpos.JposConst.JPOS_E_TIMEOUT;
import static jpos.POSPrinterConst.PTR_BCS_Code39;
import static jpos.POSPrinterConst.PTR_BC_TEXT_BELOW;
import static jpos.POSPrinterConst.PTR_BM_CENTER;
import static jpos.POSPrinterConst.PTR_BM_LEFT;
import static jpos.POSPrinterConst.PTR_BM_RIGHT;
import static jpos.POSPrinterConst.PTR_TP_TRANSACTION;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.POSPrinterService13;

public class StandInPOSPrinter implements JposServiceInstanceFactory, InvocationHandler {

	// ESC|[number][letters] escape sequences and the raw command FS p n m (print stored logo n).
	static final Pattern COMMAND = Pattern.compile( "\u001b\\|(\\d*)([a-z]*[A-Z])|\u001cp(.)." );

	JposEntry entry;
	FileLock lock;
	Writer out;
	// Output held since transactionPrint( PTR_TP_TRANSACTION ), or null outside a transaction.
	StringBuilder held;
	// Each stored bitmap number's printed line and alignment.
	Map<Integer, Object[]> bitmaps = new HashMap<Integer, Object[]>(  );

	public StandInPOSPrinter(  ) {
	}

	StandInPOSPrinter( JposEntry entry ) {
		this.entry = entry;
	}

	public JposServiceInstance createInstance( String logicalName, JposEntry entry ) {
		return ( JposServiceInstance )Proxy.newProxyInstance( getClass(  ).getClassLoader(  ),
				new Class[] { POSPrinterService13.class, JposServiceInstance.class }, new StandInPOSPrinter( entry ) );
	}

	public Object invoke( Object proxy, Method method, Object[] args ) throws Exception {
		String name = method.getName(  );
		if( ( name.startsWith( "print" ) || name.equals( "transactionPrint" ) ) && out == null ) {
			throw new JposException( JPOS_E_DISABLED, "The printer is not enabled" );
		}
		// Getters answer from the jpos.xml props of the entry, so a cover or paper state is
		// whatever the entry says rather than what a device senses.
		if( name.startsWith( "get" ) && entry.hasPropertyWithName( name.substring( 3 ) ) ) {
			String value = String.valueOf( entry.getPropertyValue( name.substring( 3 ) ) );
			return method.getReturnType(  ) == int.class ? Integer.valueOf( value ) : Boolean.valueOf( value );
		}
		switch( name ) {
		case "getDeviceServiceVersion":
			return 1003000;
		// These three do nothing in this stub, whereas a real service connects to the device on
		// open and changes print quality on setRecLetterQuality.
		case "open":
		case "setRecLetterQuality":
		case "deleteInstance":
			return null;
		case "claim":
			claim( ( Integer )args[0] );
			return null;
		case "setDeviceEnabled":
			setDeviceEnabled( ( Boolean )args[0] );
			return null;
		case "release":
		case "close":
			setDeviceEnabled( false );
			if( lock != null ) {
				lock.channel(  ).close(  );
				lock = null;
			}
			return null;
		case "setBitmap":
			setBitmap( ( Integer )args[0], ( String )args[2], ( Integer )args[3], ( Integer )args[4] );
			return null;
		case "transactionPrint":
			if( ( Integer )args[1] == PTR_TP_TRANSACTION ) {
				held = new StringBuilder(  );
			}
			else if( held != null ) {
				String block = held.toString(  );
				held = null;
				write( block );
			}
			return null;
		case "clearOutput":
			held = null;
			return null;
		case "printNormal":
			// The station in args[0] is ignored and everything goes to one file, where a real
			// printer prints on the station that is asked for.
			printNormal( ( String )args[1] );
			return null;
		case "printBarCode":
			int symbology = ( Integer )args[2];
			int alignment = ( Integer )args[5];
			// Barcodes, like bitmaps, come out as one text line naming them rather than as printed
			// dots.
			write( align( "[" + ( symbology == PTR_BCS_Code39 ? "Code 39" : "symbology " + symbology ) + " barcode " + args[1] + ", "
					+ args[3] + " x " + args[4] + " dots]", alignment ) );
			if( ( Integer )args[6] == PTR_BC_TEXT_BELOW ) {
				write( align( ( String )args[1], alignment ) );
			}
			return null;
		}
		throw new JposException( JPOS_E_ILLEGAL, name + " is not served by the stand-in printer" );
	}

	int prop( String name ) {
		return Integer.parseInt( String.valueOf( entry.getPropertyValue( name ) ) );
	}

	// Exclusive access across controls and programs: a lock on a file in the temporary folder.
	void claim( int timeout ) throws Exception {
		FileChannel lockChannel = FileChannel.open( Paths.get( System.getProperty( "java.io.tmpdir" ), entry.getLogicalName(  ) + ".lock" ),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE );
		long end = System.currentTimeMillis(  ) + timeout;
		while( true ) {
			try {
				lock = lockChannel.tryLock(  );
			} catch( OverlappingFileLockException e ) {
			}
			if( lock != null ) return;
			if( System.currentTimeMillis(  ) >= end ) {
				lockChannel.close(  );
				throw new JposException( JPOS_E_TIMEOUT, "The printer is claimed by another control" );
			}
			Thread.sleep( 50 );
		}
	}

	// Enabling opens the output file for appending, as a real service opens its port.
	void setDeviceEnabled( boolean enabled ) throws Exception {
		if( out != null ) {
			out.close(  );
			out = null;
		}
		if( enabled ) {
			try {
				out = new FileWriter( String.valueOf( entry.getPropertyValue( "OutputFile" ) ), true );
			} catch( IOException e ) {
				throw new JposException( JPOS_E_OFFLINE, "Cannot open the output file", e );
			}
		}
	}

	void setBitmap( int number, String fileName, int width, int alignment ) throws JposException {
		File file = new File( fileName );
		try {
			if( ImageIO.read( file ) == null ) throw new IOException( "Not an image" );
		} catch( IOException e ) {
			throw new JposException( JPOS_E_NOEXIST, "Cannot read the bitmap " + fileName, e );
		}
		bitmaps.put( number, new Object[] { "[bitmap " + number + ": " + file.getName(  ) + ", " + width + " dots wide]", alignment } );
	}

	// Renders each line of data as plain text, RecLineChars columns wide.
	void printNormal( String data ) throws Exception {
		StringBuilder text = new StringBuilder(  );
		String[] lines = data.split( "\n", -1 );
		for( int i = 0; i < lines.length; i++ ) {
			if( i == lines.length - 1 && lines[i].isEmpty(  ) ) break;
			StringBuilder line = new StringBuilder(  );
			int alignment = PTR_BM_LEFT;
			boolean wide = false;
			int from = 0;
			Matcher m = COMMAND.matcher( lines[i] );
			// Escape sequences not handled below, such as bold or underline, are dropped without
			// effect here, while a real printer applies them.
			while( m.find(  ) ) {
				appendText( line, lines[i].substring( from, m.start(  ) ), wide );
				from = m.end(  );
				String code = m.group( 2 );
				if( m.group( 3 ) != null ) {
					line.append( "[logo " + ( int )m.group( 3 ).charAt( 0 ) + "]" );
				}
				else if( code.equals( "cA" ) ) {
					alignment = PTR_BM_CENTER;
				}
				else if( code.equals( "rA" ) ) {
					alignment = PTR_BM_RIGHT;
				}
				else if( code.equals( "C" ) && ( m.group( 1 ).equals( "2" ) || m.group( 1 ).equals( "4" ) ) ) {
					wide = true;
				}
				else if( code.equals( "fP" ) ) {
					// The feed-and-cut sequence draws a dashed line RecLineChars wide here instead
					// of cutting the paper.
					line.append( "-".repeat( prop( "RecLineChars" ) ) );
				}
				else if( code.equals( "B" ) && bitmaps.containsKey( Integer.valueOf( m.group( 1 ) ) ) ) {
					Object[] bitmap = bitmaps.get( Integer.valueOf( m.group( 1 ) ) );
					line.append( bitmap[0] );
					alignment = ( Integer )bitmap[1];
				}
			}
			appendText( line, lines[i].substring( from ), wide );
			text.append( align( line.toString(  ), alignment ) );
		}
		write( text.toString(  ) );
	}

	// A double width character takes two columns.
	static void appendText( StringBuilder line, String text, boolean wide ) {
		for( char c : text.toCharArray(  ) ) {
			line.append( wide ? c + " " : c + "" );
		}
	}

	// PTR_BM_CENTER and PTR_BC_CENTER centre the line; PTR_BM_RIGHT and PTR_BC_RIGHT right-align it.
	String align( String line, int alignment ) {
		int space = Math.max( 0, prop( "RecLineChars" ) - line.length(  ) );
		int left = alignment == PTR_BM_CENTER ? space / 2 : alignment == PTR_BM_RIGHT ? space : 0;
		return " ".repeat( left ) + line + "\n";
	}

	void write( String text ) throws IOException {
		if( held != null ) {
			held.append( text );
			return;
		}
		out.write( text );
		out.flush(  );
	}
}
