/*
 * Drives Step1Frame and Step2Frame as a user would, pressing their buttons on the Swing event
 * thread and then reading the receipt file back line by line. Before each test the JavaPOS
 * registry is reloaded, which undoes any prop edits, and OutputFile is aimed at a fresh temporary
 * file. After each test the open window gets a closing event and the file is deleted. Props set on
 * the POSPrinter entry before a window opens choose how the device behaves: cover state, paper,
 * line width, or an output path that cannot be opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jpos.POSPrinter;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the windows as the programs do, on the printer that jpos.xml registers, and reads what
 * it printed.
 */
public class StepFramesTest {

	/**
	 * A new temporary file for each test, so a test reads only its own receipt.
	 */
	File receipt;
	JFrame frame;

	@Before
	public void setUp(  ) throws Exception {
		// set edits the shared entry in place, and unregisteredPrinterWarns removes it, so this
		// reload restores both before the next test.
		JposServiceLoader.getManager(  ).reloadEntryRegistry(  );
		receipt = File.createTempFile( "receipt", ".txt" );
		set( "OutputFile", receipt.getPath(  ) );
	}

	@After
	public void tearDown(  ) throws Exception {
		if( frame != null ) {
			// A WINDOW_CLOSING event, rather than a plain dispose, runs whatever closing handlers
			// the window registered.
			SwingUtilities.invokeAndWait( (  ) -> frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) ) );
		}
		receipt.delete(  );
	}

	static void set( String prop, Object value ) {
		JposEntry entry = JposServiceLoader.getManager(  ).getEntryRegistry(  ).getJposEntry( "POSPrinter" );
		entry.modifyPropertyValue( prop, value );
	}

	// Waits until the events queued so far, the window's opening among them, have been handled.
	static void flush(  ) throws Exception {
		SwingUtilities.invokeAndWait( (  ) -> { } );
	}

	// Closes the warning that the opening window shows and returns its message.
	static String warning(  ) throws Exception {
		flush(  );
		for( Window window : Window.getWindows(  ) ) {
			if( window instanceof JDialog && window.isShowing(  ) ) {
				// A dialog made for a JOptionPane holds the pane as the first component of its
				// content pane, and the message is read from it there.
				JOptionPane pane = ( JOptionPane )( ( JDialog )window ).getContentPane(  ).getComponent( 0 );
				// Disposing ends the modal dialog, and the flush that follows lets the event
				// thread finish what came after it before the test checks the window.
				SwingUtilities.invokeAndWait( window::dispose );
				flush(  );
				return ( String )pane.getMessage(  );
			}
		}
		// Null when no dialog is showing, so any test that expects a warning then fails its
		// assertEquals.
		return null;
	}

	<T extends JFrame> T open( T opened ) throws Exception {
		// Only the last window opened is kept, so tests that open several call tearDown between
		// them.
		frame = opened;
		flush(  );
		return opened;
	}

	List<String> printNormal(  ) throws Exception {
		Step1Frame step1 = open( new Step1Frame(  ) );
		// invokeAndWait returns only after the click's handlers finish, so the file is complete
		// when it is read.
		SwingUtilities.invokeAndWait( step1.jButton_PrintNormal::doClick );
		return Files.readAllLines( receipt.toPath(  ) );
	}

	// Close disposes the window, and another control can then claim the printer.
	static void assertCloseGivesThePrinterBack( JFrame window, JButton close ) throws Exception {
		SwingUtilities.invokeAndWait( close::doClick );
		assertFalse( window.isDisplayable(  ) );
		POSPrinter other = new POSPrinter(  );
		other.open( "POSPrinter" );
		// A timeout of 0 makes the stub try its lock once, so this throws unless the window has
		// let the printer go.
		other.claim( 0 );
		other.release(  );
		other.close(  );
	}

	@Test
	public void step1PrintsTheSampleReceipt(  ) throws Exception {
		String text = String.join( "\n", printNormal(  ) );
		// At 48 columns the double-width title is 14 columns long, so centring adds (48 - 14) / 2
		// = 17 spaces.
		assertTrue( text, text.startsWith( "[logo 1]\n                 R e c e i p t \n" ) );
		for( String item : new String[] { "Chicken", "Hamburger", "Pizza", "Lemons", "Drink", "Tax(5%)", "T o t a l", "Payment", "Change" } ) {
			assertTrue( item, text.contains( item ) );
		}
		// The trailing dashes are the cut line, which the printer draws RecLineChars wide, so this
		// assumes jpos.xml sets 48.
		assertTrue( text, text.endsWith( "T h a n k   y o u \n" + "-".repeat( 48 ) ) );
	}

	@Test
	public void step1CloseGivesThePrinterBack(  ) throws Exception {
		Step1Frame step1 = open( new Step1Frame(  ) );
		assertCloseGivesThePrinterBack( step1, step1.jButton_Close );
	}

	@Test
	public void step2PrintsTheBitmapFirstAndTheBarcodeBeforeThankYou(  ) throws Exception {
		Step2Frame step2 = open( new Step2Frame(  ) );
		SwingUtilities.invokeAndWait( step2.jButton_PrintBitmap::doClick );
		List<String> lines = Files.readAllLines( receipt.toPath(  ) );
		// The bitmap text is 38 characters, so centring at 48 columns adds (48 - 38) / 2 = 5
		// spaces. The barcode line is 43, giving 2, and its 10 digits get 19.
		assertEquals( "     [bitmap 1: javapos.bmp, 256 dots wide]", lines.get( 0 ) );
		assertEquals( "  [Code 39 barcode 1234567890, 40 x 512 dots]", lines.get( lines.size(  ) - 4 ) );
		assertEquals( "                   1234567890", lines.get( lines.size(  ) - 3 ) );
		assertTrue( lines.get( lines.size(  ) - 2 ).contains( "T h a n k" ) );
	}

	@Test
	public void step2CloseGivesThePrinterBack(  ) throws Exception {
		Step2Frame step2 = open( new Step2Frame(  ) );
		assertCloseGivesThePrinterBack( step2, step2.jButton_Close );
	}

	@Test
	public void printerHeldByAnotherControlWarnsAndDisablesPrinting(  ) throws Exception {
		POSPrinter other = new POSPrinter(  );
		other.open( "POSPrinter" );
		// This control holds the lock file, so the window's own claim cannot succeed.
		other.claim( 0 );
		try {
			Step1Frame step1 = open( new Step1Frame(  ) );
			assertEquals( "Fails to get the exclusive access for the device.", warning(  ) );
			assertFalse( step1.jButton_PrintNormal.isEnabled(  ) );
		} finally {
			// Closing drops the lock, so later tests can claim the printer again.
			other.close(  );
		}
	}

	@Test
	public void unregisteredPrinterWarns(  ) throws Exception {
		JposServiceLoader.getManager(  ).getEntryRegistry(  ).removeJposEntry( "POSPrinter" );
		open( new Step1Frame(  ) );
		assertEquals( "This device has not been registered, or cannot use.", warning(  ) );
	}

	@Test
	public void failingToEnableWarns(  ) throws Exception {
		set( "OutputFile", new File( receipt.getPath(  ) + ".missing", "receipt.txt" ).getPath(  ) );
		// OutputFile names a file inside a folder that does not exist, so opening it for appending
		// fails and enabling ends in JPOS_E_OFFLINE.
		open( new Step2Frame(  ) );
		assertEquals( "Now the device is disable to use.", warning(  ) );
	}

	@Test
	public void nothingIsPrintedWithTheCoverOpenOrThePaperOut(  ) throws Exception {
		set( "CoverOpen", "true" );
		// With the cover open or the paper out, nothing reaches the file, which reads back as zero
		// lines.
		assertEquals( 0, printNormal(  ).size(  ) );
		// A fresh registry and a new file, so only RecEmpty is set in the second run.
		tearDown(  );
		setUp(  );
		set( "RecEmpty", "true" );
		assertEquals( 0, printNormal(  ).size(  ) );
	}

	@Test
	public void everyAmountEndsAtTheLineWidth(  ) throws Exception {
		for( int width : new int[] { 32, 48, 68 } ) {
			set( "RecLineChars", width );
			for( String line : printNormal(  ) ) {
				// Only amount lines contain $, and each must end exactly in the last column, so at
				// width 32 its length is 32.
				if( line.contains( "$" ) ) assertEquals( line, width, line.length(  ) );
			}
			tearDown(  );
			setUp(  );
		}
	}

	@Test
	public void aLineWidthWithNoLayoutPrintsNoItems(  ) throws Exception {
		set( "RecLineChars", 40 );
		// 40 is not among the widths tested above, and only the header and footer are expected to
		// print.
		String text = String.join( "\n", printNormal(  ) );
		assertTrue( text, text.contains( "R e c e i p t" ) && text.contains( "T h a n k   y o u" ) );
		assertFalse( text, text.contains( "Chicken" ) );
	}
}
