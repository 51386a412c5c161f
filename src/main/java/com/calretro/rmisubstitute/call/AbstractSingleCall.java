/*
 * Base for calls that compute one serializable value in run on the target device. Its defaults for
 * a missing operation and a downgraded call both throw, so a subclass that can reach those paths
 * must override them.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;

import java.io.Serializable;

public abstract class AbstractSingleCall<T extends Serializable>
    extends RmiSubstituteCall<T>
{

  private static final long serialVersionUID = 1L;
	
	//*****************
	// abstract
	//*****************
	
		public abstract T run( RMIContext context ) throws Exception;

	//****************
	// defaults
	//****************
	
		public T handleMissingCall( RMIContext context, String missingOperation ) throws LocalException {
			
			// Thrown as a LocalException, so the caller sees a local failure rather than a remote
			// one.
			throw new LocalException( "handleMissingCall not implemented" );
			
		}
	
		public T callDowngraded( RMIContext context, String oldRemoteCallName ) {
			
			// Unchecked, unlike the default above, so it is not declared.
			throw new RuntimeException( "the Call " + this.getClass().getName() + " needs to implements callDowngraded." );
			
		}
		
}
