package com.calretro.rmisubstitute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The chain of device ids that a call has passed, starting with the device that made it. It
 * travels with every call; each device adds itself on arrival.
 */
public class RMIContext implements Serializable {

	private static final long serialVersionUID = 1L;

	//********************
	// private members
	//********************
	
		final List<String> m_lDevices = new ArrayList<String>();
		
		// the request that brought this context here; it stays on this device
		private transient HttpServletRequest m_request;
	
	//****************
	// constructors
	//****************
	
		public RMIContext() {
			
			m_lDevices.add( RmiSubstituteStub.getDotcomHelper().getSelfDeviceID() );
			
		}
		
	//*******************
	// public methods
	//*******************
	
		/**
		 * @return false when the device is already in the chain
		 */
		public boolean addDevID( String devId ) {
			
			if( m_lDevices.contains( devId ) ) return false;
			return m_lDevices.add( devId );
			
		}
		
		public void setRequest( HttpServletRequest request ) {
			
			m_request = request;
			
		}
		
		/**
		 * @return the device just before this one in the chain, null at the top of a call
		 */
		public String getCallerDevice() {
			
			int size = m_lDevices.size();
			return size < 2 ? null : m_lDevices.get( size - 2 );
			
		}
		
	//****************
	// overridden
	//****************
	
		@Override
		public String toString() {
			
			StringBuilder r = new StringBuilder();
			for( String devId : m_lDevices ) r.append( r.length() == 0 ? "" : "->" ).append( devId );
			return r.toString();
			
		}
	
}
