package com.calretro.rmisubstitute;

/**
 * A failure on this device while planning or reading a remote call: a refusal, a failed reply or
 * a loop seen before the call is sent.
 */
public class LocalException extends Exception {

	private static final long serialVersionUID = 1L;

	//****************
	// constructors
	//****************
	
		public LocalException( String msg ) {
			
			super( msg );
			
		}
	
}
