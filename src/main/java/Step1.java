/**
 * Entry point that only constructs a Step1Frame, the program's window.
 */
public class Step1 {
	public static void main( String[] args ) {
		new Step1Frame(  );
	}
}
