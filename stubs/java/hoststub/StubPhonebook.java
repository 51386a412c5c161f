/*
 * Keeps this device's study locks in a map in memory, guarded by the object's monitor. Session
 * info and study syncs come back as objects or text naming this device. The calls it lacks are
 * read from the <self>.unimplemented key, and every other call throws
 * UnsupportedOperationException.
 */
package hoststub;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable.StudyLockMode;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.CheckedStudies;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in of the host device software: the phonebook of the device that runs it, with its study
 * locks in memory. The calls that nothing in the library makes are not part of the stand-in.
 */
public class StubPhonebook extends RmiSubstitutePhoneBook {

	/**
	 * The session info of one session id on one device.
	 */
	public static class SessionInfo extends RmiSessionInfo {
		private static final long serialVersionUID = 1L;
		private final String m_sessionId;
		private final String m_deviceId;
		
		SessionInfo( String sessionId, String deviceId ) {
			m_sessionId = sessionId;
			m_deviceId = deviceId;
		}
		
		@Override
		public String toString() {
			return "session " + m_sessionId + " on " + m_deviceId;
		}
	}
	
	/**
	 * Whether a study was locked on a device, and who holds its lock now.
	 */
	public static class LockResult extends RmiLockResult {
		private static final long serialVersionUID = 1L;
		private final String m_deviceId;
		private final boolean m_locked;
		private final String m_holder;
		
		LockResult( String deviceId, boolean locked, String holder ) {
			m_deviceId = deviceId;
			m_locked = locked;
			m_holder = holder;
		}
		
		public boolean isLocked() {
			return m_locked;
		}
		
		@Override
		public String toString() {
			return ( m_locked ? "done on " : "refused on " ) + m_deviceId + ", held by lock id " + m_holder;
		}
	}
	
	//********************
	// private members
	//********************
	
		// lock id by study; a study without an entry is free, one held under a null id has a null value
		private final Map<String, String> m_locks = new HashMap<String, String>();
		
		private static String selfId() {
			
			return RmiSubstituteStub.getDotcomHelper().getSelfDeviceID();
			
		}
		
		private static UnsupportedOperationException notInStandIn() {
			
			return new UnsupportedOperationException( "not part of the stand-in device" );
			
		}
		
	//*******************
	// the stand-in's calls
	//*******************
	
		@Override
		public RmiSessionInfo getSessionInfo( RMIContext pCtx, String pClientIDnStudyUID ) throws Exception {
			
			if( pClientIDnStudyUID == null || pClientIDnStudyUID.isEmpty() ) throw new Exception( "No session id given." );
			return new SessionInfo( pClientIDnStudyUID, selfId() );
			
		}
		
		@Override
		public synchronized RmiLockResult studyLocker( RMIContext pCtx, String pStudyInstUID, StudyLockMode pMode, String pLockId ) {
			
			// BREAKONLY always frees the study and reports success. LOCK is refused only when the
			// study is held under a different id; any other mode takes the lock over. Example: if
			// the study is held by example-X, LOCK with example-Y is refused and still held by
			// example-X, while LOCK with example-X succeeds again.
			boolean free = ! m_locks.containsKey( pStudyInstUID );
			if( pMode == StudyLockMode.BREAKONLY ) {
				m_locks.remove( pStudyInstUID );
				return new LockResult( selfId(), true, null );
			}
			if( pMode == StudyLockMode.LOCK && ! free && ! Objects.equals( m_locks.get( pStudyInstUID ), pLockId ) ) {
				return new LockResult( selfId(), false, m_locks.get( pStudyInstUID ) );
			}
			m_locks.put( pStudyInstUID, pLockId );
			return new LockResult( selfId(), true, pLockId );
			
		}
		
		@Override
		public String doSyncStudy( RMIContext pCtx, Properties pSyncCriteria, ArrayList<Properties> pSyncItems, RmiScriptContext pContext ) {
			
			StringBuilder events = new StringBuilder();
			for( Properties item : pSyncItems ) events.append( events.length() == 0 ? "" : ", " ).append( new TreeMap<Object, Object>( item ) );
			return selfId() + " synced " + new TreeMap<Object, Object>( pSyncCriteria ) + " with " + pSyncItems.size() + " events: " + events;
			
		}
		
		/**
		 * Runs while RmiSubstitutePhoneBook loads, before this class's own statics are set.
		 */
		@Override
		public Collection<String> getUnimplmentedCalls() {
			
			return StubDotcomHelper.settingList( selfId() + ".unimplemented" );
			
		}
		
	//*******************
	// not in the stand-in
	//*******************
	
		@Override
		public HashSet<String> forwardDevCollector( RMIContext pCtx ) {
			throw notInStandIn();
		}
		
		@Override
		public CheckedStudies forwardableStudiesCollector( RMIContext pCtx, String[] pStudies ) {
			throw notInStandIn();
		}
		
		@Override
		public void forwardHostChecker( String pStudyInstanceUID ) {
			throw notInStandIn();
		}
		
		@Override
		public HashSet<String> studyDeletable( RMIContext pCtx, String[] pStudy ) {
			throw notInStandIn();
		}
		
		@Override
		public void studyDeletor( RMIContext pCtx, String[] pStudies, String pStudyUID, boolean pIgnoreError, String[] pPeerIDs, boolean pPartitialDel ) {
			throw notInStandIn();
		}
		
		@Override
		public HashSet<String> studyForwarder( RMIContext pCtx, String[] pStudies, String[] pSOPIUIDs, String pTargetDevID, HashMap<String, Boolean> pStudyShouldFloat, HashMap<String, Boolean> pStudyForwComplt ) {
			throw notInStandIn();
		}
		
		@Override
		public RmiLockDescriptor studyGetLockInfo( RMIContext pCtx, String pStudy ) {
			throw notInStandIn();
		}
		
		@Override
		public RmiLockResult studyUnlocker( RMIContext pCtx, String pStudyInstUID, String pLockId, boolean pForce ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, Long> getUncompressedSizes( String[] pStudy ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, String> mergeValidateResult( HashMap<String, String> pResult ) {
			throw notInStandIn();
		}
		
		@Override
		public String getDBLogs( String[] pLogTable, Properties pConditions, String[] pFilter, RMIContext pCtx ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, HashMap<String, Properties>> getPartitionMaps( RMIContext pCtx ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, ArrayList<String>> getStatUsers( RMIContext pCtx, int pTypes ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, String[]> getStatServerStatus( RMIContext pCtx ) {
			throw notInStandIn();
		}
		
		@Override
		public HashMap<String, Integer> getStatTasksInfo( RMIContext pCtx ) {
			throw notInStandIn();
		}
	
}
