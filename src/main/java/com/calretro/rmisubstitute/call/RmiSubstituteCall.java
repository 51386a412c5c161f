package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.iface.RmiExecutable;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.io.Serializable;

/**
 * The base of every call: a named executable whose version on the target device decides whether
 * it can be sent there.
 */
public abstract class RmiSubstituteCall<T extends Serializable> extends RmiExecutable {

	private static final long serialVersionUID = 1L;

	public enum CallStatus {
		MISSING,
		DOWNGRADE,
		CURRENT
	}
	
	//*****************
	// abstract
	//*****************
	
		/**
		 * The name under which the phonebooks register this call.
		 */
		public abstract String getCallName();
	
	//****************
	// defaults
	//****************
	
		/**
		 * A sessionless call runs on the target without the caller's session.
		 */
		public boolean sessionless() {
			
			return false;
			
		}
		
	//*******************
	// public methods
	//*******************
	
		/**
		 * MISSING when the device lacks the call, DOWNGRADE when it has an older version than this
		 * device, else CURRENT.
		 */
		public CallStatus getStatus( String deviceId ) {
			
			Integer remote = RmiSubstitutePhoneBook.getCallVersion( deviceId, getCallName() );
			if( remote == null ) return CallStatus.MISSING;
			Integer own = RmiSubstitutePhoneBook.OWNVERSIONMAP.get( getCallName() );
			if( own != null && remote < own ) return CallStatus.DOWNGRADE;
			return CallStatus.CURRENT;
			
		}
	
}
