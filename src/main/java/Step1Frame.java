/*
 * Shows a small window with one button that prints a sample receipt on the JavaPOS printer
 * registered under the logical name "POSPrinter". The frame owns one POSPrinter for its whole
 * life. When the window first opens, processWindowEvent opens, claims and enables it. The print
 * button then sends a buffered transaction to the receipt station. The Close button and the
 * window's close box both run closing, which shuts down the device and disposes of the frame.
 * Printing depends on the open sequence having succeeded, because a JavaPOS device must be claimed
 * and enabled before it accepts output.
 */
import static jpos.POSPrinterConst.PTR_S_RECEIPT;
import static jpos.POSPrinterConst.PTR_TP_NORMAL;
import static jpos.POSPrinterConst.PTR_TP_TRANSACTION;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import jpos.JposException;
import jpos.POSPrinter;

/**
 * 
 * Print receipt.
 * 
 */
public class Step1Frame extends JFrame {

	/**
	 * Created with the frame but not usable until open, claim and enable succeed in
	 * processWindowEvent; every print and shutdown call goes through this one instance.
	 */
	POSPrinter ptr = new POSPrinter();

	JPanel contentPane;
	JPanel jPanel_Receipt = new JPanel(  );
	TitledBorder titledBorder1;
	GridBagLayout gridBagLayout1 = new GridBagLayout(  );
	GridBagLayout gridBagLayout2 = new GridBagLayout(  );
	JButton jButton_PrintNormal = new JButton( );
	JButton jButton_Close = new JButton(  );

	//Construct the frame
	public Step1Frame(  ) {
		// No WindowListener is registered, so without this mask processWindowEvent would receive
		// no window events and the device would never be opened or closed.
		enableEvents( AWTEvent.WINDOW_EVENT_MASK );
		try {
			jbInit();
			// jbInit must run first so the layout has components to measure; pack then replaces
			// the 300 by 300 size set in jbInit with the layout's preferred size. Making the frame
			// visible raises WINDOW_OPENED, which starts the device open sequence.
			pack();
			setVisible( true );
		}
		catch( Exception e ) {
			// If jbInit throws, pack and setVisible are skipped, so the frame is never shown and
			// the printer is never opened.
			e.printStackTrace(  );
		}
	}

	//Component initialization
	private void jbInit(  ) throws Exception  {
		contentPane = ( JPanel )this.getContentPane(  );
		// Etched border with a white highlight and a grey shadow, titled "Receipt", drawn around
		// the panel that holds the print button.
		titledBorder1 = new TitledBorder( BorderFactory.createEtchedBorder( Color.white,new Color( 134, 134, 134 ) ), "Receipt" );
		contentPane.setLayout( gridBagLayout1 );
		this.setSize( new Dimension( 300, 300 ) );
		this.setTitle( "Step 1  Print Normal" );
		jPanel_Receipt.setLayout( gridBagLayout2 );
		jPanel_Receipt.setBorder( titledBorder1 );
		jButton_PrintNormal.setText( "Print Normal" );
		jButton_PrintNormal.addActionListener( new ActionListener(  ) {
			public void actionPerformed( ActionEvent e ) {
				jButton_PrintNormal_actionPerformed( e );
			}
		} );
		jButton_Close.setText( "Close" );
		jButton_Close.addActionListener( new ActionListener(  ) {
			public void actionPerformed( ActionEvent e ) {
				jButton_Close_actionPerformed( e );
			}
		} );
		// The receipt panel sits in row 0 with 15 pixels above it and 20 pixels of internal
		// padding each way. Inside it, the print button gets 130 extra pixels of width and fills
		// horizontally. The Close button sits in row 1, pinned to the right.
		contentPane.add( jPanel_Receipt, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 15, 0, 0, 0 ), 20, 20 ) );
		jPanel_Receipt.add( jButton_PrintNormal, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 10 ), 130, 0 ) );
		contentPane.add( jButton_Close, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 15, 0, 0, 0 ), 0, 0 ) );
	}
	//Opens the printer when the window opens and releases it when the window closes
	protected void processWindowEvent( WindowEvent e ) {
		// The superclass handles the event first, so the frame's default close operation still
		// runs before closing disposes of it.
		super.processWindowEvent( e );
		if( e.getID(  ) == WindowEvent.WINDOW_CLOSING ) {
			closing();
		}
		else if( e.getID(  ) == WindowEvent.WINDOW_OPENED ) {
			// Each step needs the one before it. A failure shows a warning and returns, leaving
			// the later steps undone. Only a claim failure also disables the print button.
			try{
				ptr.open( "POSPrinter" );
			} catch( JposException ex ){
				JOptionPane.showMessageDialog( this, "This device has not been registered, or cannot use.", "", JOptionPane.WARNING_MESSAGE );
				return;
			}

			try{
				// Waits up to 1000 milliseconds for exclusive access; JavaPOS counts the claim
				// timeout in milliseconds.
				ptr.claim( 1000 );
			} catch( JposException ex ){
				JOptionPane.showMessageDialog( this, "Fails to get the exclusive access for the device.", "", JOptionPane.WARNING_MESSAGE );
				jButton_PrintNormal.setEnabled( false );
				return;
			}

			try{
				ptr.setDeviceEnabled( true );
			} catch( JposException ex ){
				JOptionPane.showMessageDialog( this, "Now the device is disable to use.", "", JOptionPane.WARNING_MESSAGE );
				return;
			}

			try{
				// Letter quality is optional, so a failure here is ignored and the device stays
				// enabled for printing.
				ptr.setRecLetterQuality( true );
			} catch( JposException e1 ){
			}
		}
	}

	void jButton_PrintNormal_actionPerformed( ActionEvent e ){
		// Casting the code to char and appending an empty string makes a one-character String. It
		// is used as the prefix of JavaPOS escape sequences such as ESC|cA for centered text and
		// ESC|bC for bold.
		String ESC = ( char )27 + "";
		String LF = ( char )10 + "";

		try{
			// An open cover or an empty receipt ends the method silently, before any transaction
			// starts, so nothing is buffered and no message is shown.
			if( ptr.getCoverOpen() || ptr.getRecEmpty() ) return;

			// From here on the service buffers output and prints it only when the matching
			// PTR_TP_NORMAL call ends the transaction. If an exception interrupts it, the catch
			// block clears what was buffered.
			ptr.transactionPrint( PTR_S_RECEIPT, PTR_TP_TRANSACTION );

			String LOGO1 = ( char )1 + "";
			String FS = ( char )28 + "";
			// A raw control string built from characters 28 and 1 rather than a JavaPOS escape
			// sequence, so its effect depends on the printer's own command set.
			ptr.printNormal( PTR_S_RECEIPT, FS + "p" + LOGO1 + "0" + LF );

			ptr.printNormal( PTR_S_RECEIPT, ESC+"|cA" + ESC+"|4C" + ESC+"|bC" + "Receipt" + LF + LF );
			ptr.printNormal( PTR_S_RECEIPT, ESC+"|rA" + ESC+"|bC" + "TEL (123)-456-7890" + LF );
			ptr.printNormal( PTR_S_RECEIPT, ESC+"|cA" + ESC+"|bC" + "Thank you for coming to our shop!" + LF + LF );

			// Item lines are padded by hand to exactly the receipt's column count, so prices end
			// at the right margin. Only 32, 48 and 68 columns are covered; any other width prints
			// the header and footer with no items.
			if( ptr.getRecLineChars() == 32 ){
				ptr.printNormal( PTR_S_RECEIPT, "Chicken                   $10.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Hamburger                 $20.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Pizza                     $30.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Lemons                    $40.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Drink                     $50.00" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Excluded tax             $150.00" + LF );
				// ESC|uC underlines the tax line, which still fills all 32 columns: 7 characters,
				// 20 spaces and 5 for the amount.
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|uC" + "Tax(5%)                    $7.50" + LF );
				// ESC|2C prints double width, so only 16 characters are written to fill the 32
				// columns.
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + ESC+"|2C" + "Total    $157.50" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Payment                  $200.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Change                    $42.50" + LF );
			}

			if( ptr.getRecLineChars() == 48 ){
				ptr.printNormal( PTR_S_RECEIPT, "Chicken                                   $10.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Hamburger                                 $20.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Pizza                                     $30.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Lemons                                    $40.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Drink                                     $50.00" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Excluded tax                             $150.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|uC" + "Tax(5%)                                    $7.50" + LF );
				// Double width again: 24 characters here fill the 48 columns.
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + ESC+"|2C" + "Total            $157.50" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Payment                                  $200.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Change                                    $42.50" + LF );
			}

			if( ptr.getRecLineChars() == 68 ){
				ptr.printNormal( PTR_S_RECEIPT, "Chicken                                                       $10.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Hamburger                                                     $20.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Pizza                                                         $30.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Lemons                                                        $40.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Drink                                                         $50.00" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, "Excluded tax                                                 $150.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|uC" + "Tax(5%)                                                        $7.50" + LF );
				// Written at double width, so the text is half the 68-column line.
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + ESC+"|2C" + "Total                      $157.50" + LF + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Payment                                                      $200.00" + LF );
				ptr.printNormal( PTR_S_RECEIPT, ESC+"|bC" + "Change                                                        $42.50" + LF );
			}

			// Centered, double-size, bold closing line printed after the item block, whatever the
			// width was.
			ptr.printNormal( PTR_S_RECEIPT, ESC+"|cA" + ESC+"|4C" + ESC+"|bC" + "Thank you" + LF );
			// ESC|100fP feeds the paper and makes a full cut, the last output of the transaction.
			ptr.printNormal( PTR_S_RECEIPT, ESC+"|100fP" );

			// Ends the transaction, so all the buffered lines print together.
			ptr.transactionPrint( PTR_S_RECEIPT, PTR_TP_NORMAL );
		} catch( JposException ex ){
			ex.printStackTrace();
			try{
				// Discards whatever the failed transaction had buffered so it does not print
				// later; a failure here is only logged.
				ptr.clearOutput();
			} catch( JposException clear ){
				clear.printStackTrace();
			}
		}
	}

	void jButton_Close_actionPerformed( ActionEvent e ){
		// Same shutdown path as the window's close box, so both ways leave the device closed.
		closing();
	}

	/**
	 * Undoes the opening steps in reverse order. An exception while disabling skips the release,
	 * but the device is always closed, which also releases it, and the frame is always disposed.
	 */
	void closing(){
		try{
			ptr.setDeviceEnabled( false );
			ptr.release();
		} catch( JposException e ){
		}
		try{
			ptr.close();
		} catch( JposException e ){
		}
		dispose();
	}
}
