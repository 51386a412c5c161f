/*
 * Lists the five peer roles, each with a one-character code, and converts between roles, codes and
 * code strings. A static block fills a code-to-role map and a map from each role to the role on
 * the other side of the link. Fixed immutable sets name the combinations of roles that callers
 * choose from.
 */
package com.calretro.rmisubstitute;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum RmiPeerType {

	//********************
	// constants
	//********************

		BACKUP_SOURCE    ( 'S' ), 
		BACKUP_TARGET    ( 'B' ), 
		CHILD            ( 'C' ), 
		HUB              ( 'H' ), 
		PARENT           ( 'P' );
	
	//********************
	// private members
	//********************
	
		// constants
		private static Map<RmiPeerType, RmiPeerType> PEER_TYPE_INVERTER = new HashMap<RmiPeerType, RmiPeerType>();
		/**
		 * Filled in the static block, which runs after all constants exist, so each code field is
		 * already set.
		 */
		private static Map<Character, RmiPeerType> CHAR_RPT_MAP = new HashMap<Character, RmiPeerType>(); 

		//instance
		private char code;
		
	//****************
	// constructor
	//****************
	
	static {
		
		PEER_TYPE_INVERTER.put( CHILD, PARENT );
		// The inversion is not one-to-one: HUB maps to PARENT, but PARENT maps back to CHILD, so
		// getInvertedPeerType('H') returns 'P'.
		PEER_TYPE_INVERTER.put( HUB, PARENT );
		PEER_TYPE_INVERTER.put( PARENT, CHILD );
		PEER_TYPE_INVERTER.put( BACKUP_TARGET, BACKUP_SOURCE );
		PEER_TYPE_INVERTER.put( BACKUP_SOURCE, BACKUP_TARGET );

		CHAR_RPT_MAP.put( BACKUP_SOURCE.code, BACKUP_SOURCE );
		CHAR_RPT_MAP.put( BACKUP_TARGET.code, BACKUP_TARGET );
		CHAR_RPT_MAP.put( CHILD.code, CHILD );
		CHAR_RPT_MAP.put( HUB.code, HUB );
		CHAR_RPT_MAP.put( PARENT.code, PARENT );
		
	}
	private RmiPeerType( final char code ) {
		
		this.code = code;
		
	}
	
	//*******************
	// constant sets
	//*******************
	
		public static final Set<RmiPeerType> PCB = Collections.unmodifiableSet( new HashSet<RmiPeerType>( Arrays.asList( PARENT, CHILD, BACKUP_TARGET ) ) );
		/**
		 * Each set is wrapped as unmodifiable, so callers share it and cannot change it.
		 */
		public static final Set<RmiPeerType> HB = Collections.unmodifiableSet( new HashSet<RmiPeerType>( Arrays.asList( HUB, BACKUP_TARGET ) ) );
		public static final Set<RmiPeerType> B = Collections.unmodifiableSet( new HashSet<RmiPeerType>( Arrays.asList( BACKUP_TARGET ) ) );
		public static final Set<RmiPeerType> C = Collections.unmodifiableSet( new HashSet<RmiPeerType>( Arrays.asList( CHILD ) ) );
		public static final Set<RmiPeerType> PC = Collections.unmodifiableSet( new HashSet<RmiPeerType>( Arrays.asList( PARENT, CHILD ) ) );

		public static Character getInvertedPeerType( RmiPeerType v ) {
			
			// Every constant has an entry, so only a null argument makes get return null and this
			// line throw NullPointerException.
			return PEER_TYPE_INVERTER.get( v ).code;
			
		}
		
		public static Character getInvertedPeerType( Character c ) {
			
			// An unknown code makes forCode return null, which then fails in the call above.
			return getInvertedPeerType( forCode( c ) );
			
		}

		public static String setToString( final Set<RmiPeerType> types ) {
			
			// One character per role, so the set size is the exact length; the order follows
			// HashSet iteration.
			StringBuilder r = new StringBuilder( types.size() );
			for( RmiPeerType t : types ) r.append( t.getCode() );
			return r.toString();
			
		}
		
		public static Set<RmiPeerType> stringToSet( final String types ) {
			
			Set<RmiPeerType> r = new HashSet<RmiPeerType>();
			// "PC" yields {PARENT, CHILD}; a character with no role adds null to the set.
			for( char c : types.toCharArray() ) r.add( forCode( c ) );
			return r;
			
		}
		
		public static RmiPeerType forCode( Character c ) {
			
			return CHAR_RPT_MAP.get( c );
			
		}
		
	//*******************
	// public methods
	//*******************
	
		public char getCode() {
			
			return code;
			
		}
	
}
