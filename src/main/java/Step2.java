/**
 * Entry point that only constructs a Step2Frame, the program's window.
 */
public class Step2 {
	public static void main( String[] args ) {
		new Step2Frame(  );
	}
}
