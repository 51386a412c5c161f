package com.calretro.rmisubstitute;

/**
 * A call came back to a device that it had already passed.
 */
public class RMILoopException extends RMIException {

	private static final long serialVersionUID = 1L;

	//****************
	// constructors
	//****************
	
		RMILoopException( RMIContext context, String msg ) {
			
			super( RemoteCauseType.CALLOOPEXCEPTION, msg );
			
		}
		
		public RMILoopException( RMIContext context, String deviceId, String msg ) {
			
			this( context, msg );
			
		}
	
}
