/*
 * Keeps a table of call names with the version this peer supports, and caches such tables per
 * remote device so callers can check whether a device offers a call and at what version. The
 * static block lists every known call at version 0, drops the calls the active phonebook reports
 * as unimplemented, and freezes the result. The abstract methods are the per-call operations an
 * implementation supplies, such as studyLocker for StudyLockerExecutable.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.calretro.rmisubstitute.param.CheckedStudies;
import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.RmiScriptContext;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public abstract class RmiSubstitutePhoneBook {

	/**
	 * Unmodifiable, and built once when the class initializes.
	 */
	public static final Map<String, Integer> OWNVERSIONMAP;
	static{
		// Mutable while it is filled; it is wrapped as unmodifiable at the end.
		Map<String, Integer> map=new HashMap<String, Integer>();
		toMap(map, "GetSessionInfo");
		toMap(map, "SyncStudyCall");

		toMap(map, "StudyExecutable.ForwardebleCollector");
		toMap(map, "StudyExecutable.ForwardDevCollector");
		toMap(map, "StudyExecutable.ForwardHostChecker");
		toMap(map, "StudyExecutable.GetUncompressedSizes");
		toMap(map, "StudyExecutable.StudyDeletable");
		toMap(map, "StudyExecutable.StudyDeletor");
		toMap(map, "StudyExecutable.StudyForwarder");
		toMap(map, "StudyExecutable.StudyGetLockInfo");
		// Uses the executable's constant, CALLPREFIX plus StudyLocker, which matches the style of
		// the literal names around it.
		toMap(map, StudyLockerExecutable.CALLNAME);
		toMap(map, "StudyExecutable.StudyUnlocker");
		
		toMap(map, "DataCollector.PartitionMaps");
		toMap(map, "DataCollector.DotcomIDs");
		toMap(map, "DataCollector.GetDBLogs");
		toMap(map, "DataCollector.PreValidate");
		toMap(map, "DataCollector.StatServerStatus");
		toMap(map, "DataCollector.StatTasksInfo");
		toMap(map, "DataCollector.StatUsers");
		toMap(map, "DataCollector.Validate");
		
		// Reads RmiSubstituteStub's phonebook during class initialization, so that phonebook must
		// be obtainable before this class is first used; a null list removes nothing.
		Collection<String> unimplmentedCalls=RmiSubstituteStub.getPhonebook().getUnimplmentedCalls();
		if (unimplmentedCalls!=null){
			for (String call:unimplmentedCalls){
				map.remove(call);
			}
		}
			
		OWNVERSIONMAP=Collections.unmodifiableMap(map);
	}
	private static void toMap(Map<String, Integer> map, String callName) {
		toMap(map, 0, callName);
	}

	/**
	 * A name seen again keeps the larger version: a stored 0 followed by 2 gives 2, and a later 0
	 * leaves 2.
	 */
	private static void toMap(Map<String, Integer> map, Integer v, String callName) {
		if (!map.containsKey(callName)){
			map.put(callName, v);
		}else{
			Integer i = map.get(callName);
			map.put(callName, Math.max(v, i));	
		}
	}
	
	/**
	 * Static and shared by every caller; entries are added or replaced but never removed here.
	 */
	private static Map<String, Map<String, Integer>> CALLVERSIONMAP=new HashMap<String, Map<String,Integer>>();
	
	/**
	 * Replaces any cached table for the device, so later lookups for it skip the query.
	 */
	static void registerVersionMap(String dev, Map<String, Integer> verTable){
		CALLVERSIONMAP.put(dev, verTable);
	}
	
	/**
	 * A device is queried again on every lookup until queryPhoneBook returns a non-null table. The
	 * result is null when that table lacks the call or cannot be read yet.
	 */
	public static Integer getCallVersion(String dev, String callName) {
		// A device registered with a null table counts as present, so it is not queried and every
		// lookup for it returns null.
		if (!CALLVERSIONMAP.containsKey(dev)){
			Map<String, Integer> queryPhoneBook = RMISubstituteCore.queryPhoneBook(dev);
			if (queryPhoneBook!=null)
				CALLVERSIONMAP.put(dev, queryPhoneBook);
		}
		Map<String, Integer> verTable = CALLVERSIONMAP.get(dev);
		return verTable == null ? null : verTable.get(callName);
	}

	abstract public RmiSessionInfo getSessionInfo(RMIContext pCtx, String pClientIDnStudyUID) throws Exception;

	abstract public HashSet<String> forwardDevCollector(RMIContext pCtx) throws Exception;

	abstract public CheckedStudies forwardableStudiesCollector(RMIContext pCtx, String[] pStudies) throws Exception;

	abstract public void forwardHostChecker(String pStudyInstanceUID) throws Exception;

	abstract public HashSet<String> studyDeletable(RMIContext pCtx, String[] pStudy) throws Exception;

	abstract public void studyDeletor(RMIContext pCtx, String[] pStudies, String pStudyUID, boolean pIgnoreError, String[] pPeerIDs, boolean pPartitialDel) throws Exception;

	abstract public HashSet<String> studyForwarder(RMIContext pCtx, String[] pStudies, String[] pSOPIUIDs, String pTargetDevID, HashMap<String, Boolean> pStudyShouldFloat, HashMap<String, Boolean> pStudyForwComplt) throws Exception;

	abstract public RmiLockDescriptor studyGetLockInfo(RMIContext pCtx, String pStudy) throws Exception;

	/**
	 * pLockId may be null when the locker has no ID for the study.
	 */
	abstract public RmiLockResult studyLocker(RMIContext pCtx, String pStudyInstUID, StudyLockerExecutable.StudyLockMode pMode, String pLockId) throws Exception;
	
	abstract public RmiLockResult studyUnlocker(RMIContext pCtx, String pStudyInstUID, String pLockId, boolean pForce) throws Exception;

	abstract public HashMap<String, Long> getUncompressedSizes(String[] pStudy) throws Exception;

	/**
	 * Read once by the static block; the names returned here are left out of OWNVERSIONMAP.
	 */
	abstract public Collection<String> getUnimplmentedCalls();

	abstract public HashMap<String, String> mergeValidateResult(HashMap<String, String> pResult);

	abstract public String getDBLogs(String[] pLogTable, Properties pConditions, String[] pFilter, RMIContext pCtx);

	abstract public HashMap<String, HashMap<String, Properties>> getPartitionMaps(RMIContext pCtx) throws Exception;

	abstract public HashMap<String, ArrayList<String>> getStatUsers(RMIContext pCtx, int pTypes);

	abstract public HashMap<String, String[]> getStatServerStatus(RMIContext pCtx);

	abstract public HashMap<String, Integer> getStatTasksInfo(RMIContext pCtx);

	abstract public String doSyncStudy(RMIContext pCtx, Properties pSyncCriteria, ArrayList<Properties> pSyncItems, RmiScriptContext pContext) throws Exception;

}
