/*
 * Answers device-tree questions from network.properties, which is loaded once with the class: its
 * devices list, owner.<study> keys and each device's port, parent, backup and dbonly keys.
 * Relations and routes come from walking parent links, starting from the device.id system
 * property.
 */
package hoststub;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in of the host device software: the device tree, read from network.properties instead of
 * the host's database. The device id is the system property device.id, read once per JVM.
 */
public class StubDotcomHelper implements RmiDotcomHelper {

	//********************
	// private members
	//********************
	
		private static final Properties NETWORK = loadNetwork();
		private static final String SELFID = System.getProperty( "device.id" );
		
	//**************************
	// private static methods
	//**************************
	
		private static Properties loadNetwork() {
			
			Properties network = new Properties();
			try( InputStream in = StubDotcomHelper.class.getResourceAsStream( "/network.properties" ) ) {
				network.load( in );
			} catch( IOException e ) {
				throw new UncheckedIOException( e );
			}
			return network;
			
		}
		
		static String setting( String key ) {
			
			return NETWORK.getProperty( key );
			
		}
		
		static List<String> settingList( String key ) {
			
			String value = setting( key );
			return value == null ? new ArrayList<String>() : Arrays.asList( value.split( "," ) );
			
		}
		
		private static String parentOf( String deviceId ) {
			
			return setting( deviceId + ".parent" );
			
		}
		
		private static String backupOf( String deviceId ) {
			
			return setting( deviceId + ".backup" );
			
		}
		
		private static boolean isDbOnly( String deviceId ) {
			
			return Boolean.parseBoolean( setting( deviceId + ".dbonly" ) );
			
		}
		
		/**
		 * @return the code of deviceId's relation to this device, or 0 when it has none
		 */
		private static char relationOf( String deviceId ) {
			
			if( deviceId.equals( parentOf( SELFID ) ) ) return 'P';
			if( SELFID.equals( parentOf( deviceId ) ) ) return 'C';
			if( deviceId.equals( backupOf( SELFID ) ) ) return 'B';
			if( SELFID.equals( backupOf( deviceId ) ) ) return 'S';
			return 0;
			
		}
		
		private static boolean isBelow( String root, String deviceId ) {
			
			for( String d = deviceId; d != null; d = parentOf( d ) ) {
				if( d.equals( root ) ) return true;
			}
			return false;
			
		}
		
	//*******************
	// public methods
	//*******************
	
		@Override
		public Properties checkPeer( String address, String peerTypes ) {
			
			// Matches only the configured host address, then returns the first device in list
			// order whose relation code is one of the letters in peerTypes.
			if( ! setting( "host" ).equals( address ) ) return null;
			for( String deviceId : settingList( "devices" ) ) {
				char relation = relationOf( deviceId );
				if( relation != 0 && peerTypes.indexOf( relation ) >= 0 ) {
					Properties peer = new Properties();
					peer.setProperty( "ID", deviceId );
					return peer;
				}
			}
			return null;
			
		}
		
		@Override
		public String getSelfDeviceID() {
			
			return SELFID;
			
		}
		
		@Override
		public String getParentDeviceID() {
			
			return parentOf( SELFID );
			
		}
		
		@Override
		public boolean isSelfDbOnly() {
			
			return isDbOnly( SELFID );
			
		}
		
		@Override
		public boolean isParentDbOnly() {
			
			return isDbOnly( parentOf( SELFID ) );
			
		}
		
		@Override
		public String getDeviceTowardOwner( String studyInstanceUID ) {
			
			String owner = setting( "owner." + studyInstanceUID );
			return SELFID.equals( owner ) ? null : getServerNameTowards( owner );
			
		}
		
		/**
		 * The child on the way down to the device, else the backup target when it is that device,
		 * else the parent.
		 */
		@Override
		public String getServerNameTowards( String deviceId ) {
			
			for( String child : selfChildren() ) {
				if( isBelow( child, deviceId ) ) return child;
			}
			if( deviceId != null && deviceId.equals( backupOf( SELFID ) ) ) return deviceId;
			return parentOf( SELFID );
			
		}
		
		@Override
		public String selfBackupTarget() {
			
			return backupOf( SELFID );
			
		}
		
		@Override
		public String[] selfChildren() {
			
			List<String> children = new ArrayList<String>();
			for( String deviceId : settingList( "devices" ) ) {
				if( SELFID.equals( parentOf( deviceId ) ) ) children.add( deviceId );
			}
			return children.toArray( new String[children.size()] );
			
		}
		
		@Override
		public URL getUrl( String pDeviceID, String pPageName ) throws LocalException {
			
			String port = setting( pDeviceID + ".port" );
			if( port == null ) throw new LocalException( "Unknown device " + pDeviceID );
			try {
				return new URL( "http://" + setting( "host" ) + ":" + port + pPageName );
			} catch( MalformedURLException e ) {
				throw new LocalException( e.getMessage() );
			}
			
		}
		
		@Override
		public String getParentIDFromDB() {
			
			return getParentDeviceID();
			
		}
		
		@Override
		public boolean amIDBOnly() {
			
			return isSelfDbOnly();
			
		}
		
		@Override
		public String getBackupTargetFromDB() {
			
			return selfBackupTarget();
			
		}
		
		@Override
		public String[] getChildrenFromDB() {
			
			return selfChildren();
			
		}
		
		@Override
		public String readSelfID() {
			
			return SELFID;
			
		}
	
}
