package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.LocalException;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Device identity and topology lookups. BatchStudyCaller treats a null from getDeviceTowardOwner
 * as meaning the study is handled on this peer.
 */
public interface RmiDotcomHelper {

	/**
	 * Declared to throw Throwable, so callers have to catch every kind of failure.
	 */
	Properties checkPeer(String address, String peerTypes) throws Throwable;

	/**
	 * get self's ID.
	 * @return String  device id;
	 */
	String getSelfDeviceID();

	/**
	 * read parent ID from the DB.
	 * 
	 * @return device ID
	 * @throws LocalException
	 */
	String getParentDeviceID() throws LocalException;

	/**
	 * indicate this peer is a DB only peer.
	 * @return true if DB only.
	 */
	boolean isSelfDbOnly();

	/**
	 * is my parent a DB only peer.
	 * 
	 * @return true if my parent is DB only
	 */
	boolean isParentDbOnly();

	/**
	 * determine which child is taking forwards to a study.
	 * 
	 * @param studyInstanceUID
	 * @return deviceID
	 */
	String getDeviceTowardOwner(String studyInstanceUID);
	
	/**
	 * return a readable server name for an peer id
	 * 
	 * @param deviceId
	 * @return server name
	 */
	String getServerNameTowards(String deviceId) throws Exception;

	String selfBackupTarget() throws Exception;

	/**
	 * Returns the child device IDs of this peer.
	 */
	String[] selfChildren() throws Exception;

	URL getUrl(String pDeviceID, String pPageName) throws LocalException;

	/**
	 * please get parent ID from DB.
	 * @return parent device ID
	 */
	String getParentIDFromDB() throws SQLException;

	/**
	 * am i a DB only peer.
	 * @return true when i am a DB only peer.
	 */
	boolean amIDBOnly();

	/**
	 * get backup target from DB.
	 * 
	 * @return backup target or null if none
	 */
	String getBackupTargetFromDB() throws SQLException;

	/**
	 * please get children from DB.
	 * 
	 * @return an array of String for children or empty array if has none.
	 */
	String[] getChildrenFromDB() throws SQLException;

	/**
	 * Get my own ID from the DB.
	 * 
	 * @return my deviceID.
	 */
	String readSelfID();

}
