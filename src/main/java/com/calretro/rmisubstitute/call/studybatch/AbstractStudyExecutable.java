/*
 * Wraps an operation on a set of studies as a serializable call: run refuses a null or empty study
 * list, else hands over to runLocal. cloneFor makes a fresh instance through getClone carrying a
 * subset of the studies, one copy per device, and combineResults folds the per-device results into
 * one value.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractStudyExecutable<T extends Serializable> extends RmiSubstituteCall<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ExecType{
		HUB, OWNER;
	}

	/**
	 * Read by BatchStudyCaller: HUB keeps studies on this peer unless the peer is DB-only, while
	 * OWNER routes each study toward its owner.
	 */
	final ExecType m_type;
	
	protected static final String CALLPREFIX="StudyExecutable."; 

	protected String[] m_studies;
	
	public AbstractStudyExecutable(ExecType pType) {
		m_type=pType;
	}
	
	void setStudies(String[] parStudies){
		m_studies=parStudies;
	}

	@Override
	public final T run(RMIContext rmiCtx) throws Exception {
		//also make sure the study parameter is filled up.
		if (m_studies==null||m_studies.length==0){
			throw new LocalException("ERROR: Missing parameter: parStudy");
		}else{
			return runLocal(rmiCtx);
		}
	}
	
	AbstractStudyExecutable<T> cloneFor(String[] parStudies) {
		AbstractStudyExecutable<T> ret=getClone();
		ret.setStudies(parStudies);
		
		return ret;
	}
	
	protected abstract AbstractStudyExecutable<T> getClone();

	public abstract T runLocal(RMIContext rmiCtx) throws Exception;

	protected abstract T combineResults(Map<String, T> parResultmap);
	
	/**
	 * Throws by default; it is reached when a target's call status is DOWNGRADE.
	 */
	public Map<String, T> callDowngraded(RMIContext pCtx, String pHubId, String[] pStudies) {
		throw new RuntimeException("the Call "+getClass().getName()+" needs to implements callDowngraded.");
	}

	public Map<String, T> handleMissingBatchCall(RMIContext ctx, String hubId) throws LocalException {
		throw new LocalException("handleMissingCall not implemented");
	}

}
