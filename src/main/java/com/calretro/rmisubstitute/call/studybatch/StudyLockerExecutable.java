/*
 * Applies one lock mode to each study on its owning device and returns the phonebook's lock result
 * per study ID. The OWNER type makes BatchStudyCaller route each study toward its owner.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiLockResult;

import java.util.HashMap;
import java.util.Map;

public class StudyLockerExecutable extends AbstractStudyMapExecutable<RmiLockResult>{
	private static final long serialVersionUID = 1L;

	public static final String CALLNAME=CALLPREFIX+"StudyLocker";

	public enum StudyLockMode{
		LOCK,
		BREAKANDLOCK,
		BREAKONLY;
	}
	
	private final StudyLockMode m_lockMode;
	/**
	 * Lock ID per study; a study without an entry passes null, as every study does with the
	 * one-argument constructor.
	 */
	private final Map<String, String> m_lockIds;
	
	public StudyLockerExecutable(StudyLockMode pLockMode){
		this(pLockMode, new HashMap<String, String>());
	}

	public StudyLockerExecutable(StudyLockMode pLockMode, Map<String, String> pLockIds){
		super(ExecType.OWNER);
		
		m_lockMode = pLockMode;
		m_lockIds  = pLockIds;
	}

	@Override
	public HashMap<String, RmiLockResult> runLocal(RMIContext rmiCtx) throws Exception {
		HashMap<String, RmiLockResult> ret= new HashMap<String, RmiLockResult>();
		for (String study:m_studies){
			RmiLockResult result=RmiSubstituteStub.getPhonebook().studyLocker(rmiCtx, study, m_lockMode, m_lockIds.get(study));
			ret.put(study, result);
		}
		return ret;
	}

	@Override
	protected StudyLockerExecutable getClone() {
		// The clone shares this lock-ID map, so every device's copy looks up the same IDs.
		return new StudyLockerExecutable(m_lockMode, m_lockIds);
	}

	@Override
	public String getCallName() {
		return CALLNAME;
	}

}
