/*
 * Wraps an exception from a substitute call so its message, cause chain and stack trace can be
 * carried to another device. The constructor takes over the wrapped exception's frames and cuts
 * them after the outermost RMISubstituteCore frame, and rebuilds each cause as a plain Exception
 * holding only its message. The device id is captured from SELFID at construction, so getMessage
 * on a device with a different SELFID adds that id and the trace set by addLocalTrace.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.util.Arrays;

public class RMIException extends Exception {

	public enum RemoteCauseType {
		UNKNOWNEXCEPTION,
		AUTHEXCEPTION,
		LOCKEXCEPTION,
		CALLOOPEXCEPTION
	}
	
	/**
	 * Frames of this class mark where trimStackTrace cuts.
	 */
	private static final String CORE_CLASS_NAME = RMISubstituteCore.class.getCanonicalName();

	//********************
	// private members
	//********************

		// trace infos
		private Exception m_localTrace;
		
		// class members
		private static final long serialVersionUID = 1L;
		private static RmiHelper HELPER = RmiSubstituteStub.getHelper();
		private static RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
		/**
		 * Read once per class load; each instance copies it into m_devId at construction.
		 */
		protected static String SELFID = DOTCOMHELPER.getSelfDeviceID();
		
		// instance members
		private final String m_devId = SELFID;
		private final String m_msgPrefix;
		private final RemoteCauseType m_remoteCauseType;
	
		
	//**************************
	// private static methods
	//**************************
	
		private static void trimStackTrace( Exception e ) {
			
			StackTraceElement[] stack = e.getStackTrace();
			int length = stack.length;
			try {
				
				// keep frames up to the outermost RMISubstituteCore frame
				while( length > 0 && ! CORE_CLASS_NAME.equals( stack[length - 1].getClassName() ) ) length--;				
				// With no core frame at all, length reaches 0 and the trace is left as it was.
				if( length > 0 ) e.setStackTrace( Arrays.copyOf( stack, length ) );
				
			} catch( Throwable t ) {
				
				HELPER.ERRORLOG( "processing the exception " + HELPER.toString( e ) + " caused " );
				HELPER.defaultCatch( t );
				
			}
			
		}
		
		private static Exception getTrimmedGenericExceptionWithCauses( Throwable e ) {
			
			if( e == null ) return null;
			// Recurses down the cause chain first, so the copy has the same depth with every
			// original type replaced by Exception, ending in null.
			Exception r = new Exception( e.getMessage(), getTrimmedGenericExceptionWithCauses( e.getCause() ) );
			trimStackTrace( r );
			return r;
			
		}
	
	//****************
	// constructors
	//****************
	
		public RMIException( Exception e ) {
			
			this( e, "" );
		
		}
		
		RMIException( RemoteCauseType remoteCauseType, String msg ) {
			
			super( msg );
			
			m_remoteCauseType = remoteCauseType;
			m_msgPrefix = "";
			
		}
		
		RMIException( Exception e, String msgPrefix ) {
			
			// The wrapped exception itself is not the cause: only its causes are copied, and its
			// own frames become this exception's trace below.
			super( e.getMessage(), getTrimmedGenericExceptionWithCauses( e.getCause() ) );
			
			m_remoteCauseType = HELPER.getCauseType( e );
			m_msgPrefix = msgPrefix;
			setStackTrace( e.getStackTrace() );
			
			trimStackTrace( this );
			
		}
		
	//***********************
	// protected methods
	//***********************
	
		void addLocalTrace( Exception trace ) {
			
			m_localTrace = trace;
			
		}
		
	//****************
	// overridden
	//****************

		@Override
		public String getMessage() {
			
			if( SELFID.equals( m_devId ) ) {
				return m_msgPrefix + super.getMessage();
			} else {
				return m_devId + ": " + m_msgPrefix + super.getMessage() + "||" + HELPER.toString( m_localTrace );
			}
			
		}

	//*******************
	// public methods
	//*******************
	
		public String getSourceDevice() {
			
			return m_devId;
			
		}
	
	    public RemoteCauseType GetRemoteCauseType()
	    {
	        return m_remoteCauseType;
	    }
	
}
