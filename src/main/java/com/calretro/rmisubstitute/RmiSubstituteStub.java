package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

import java.util.ServiceLoader;

/**
 * Hands the library the implementations that the device software embedding it registers for
 * java.util.ServiceLoader (META-INF/services). Each is looked up on first use and kept: the static
 * initializer of RmiSubstitutePhoneBook asks for the phonebook while the phonebook is being
 * created, so that inner lookup may find it first.
 */
public final class RmiSubstituteStub {

	//********************
	// private members
	//********************
	
		private static volatile RmiHelper m_helper;
		private static volatile RmiDotcomHelper m_dotcomHelper;
		private static volatile RmiSubstitutePhoneBook m_phonebook;
		
	//**************************
	// private static methods
	//**************************
	
		private static <T> T load( Class<T> type ) {
			
			return ServiceLoader.load( type ).iterator().next();
			
		}
		
	//*******************
	// public methods
	//*******************
	
		public static RmiHelper getHelper() {
			
			if( m_helper == null ) m_helper = load( RmiHelper.class );
			return m_helper;
			
		}
		
		public static RmiDotcomHelper getDotcomHelper() {
			
			if( m_dotcomHelper == null ) m_dotcomHelper = load( RmiDotcomHelper.class );
			return m_dotcomHelper;
			
		}
		
		public static RmiSubstitutePhoneBook getPhonebook() {
			
			if( m_phonebook == null ) {
				RmiSubstitutePhoneBook found = load( RmiSubstitutePhoneBook.class );
				if( m_phonebook == null ) m_phonebook = found;
			}
			return m_phonebook;
			
		}
	
}
