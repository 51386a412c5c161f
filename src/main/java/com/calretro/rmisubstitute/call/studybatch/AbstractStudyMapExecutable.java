package com.calretro.rmisubstitute.call.studybatch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A study executable whose result on each device is a map keyed by study.
 */
public abstract class AbstractStudyMapExecutable<T extends Serializable> extends AbstractStudyExecutable<HashMap<String, T>> {
	private static final long serialVersionUID = 1L;

	public AbstractStudyMapExecutable(ExecType pType) {
		super(pType);
	}

	/**
	 * Merges the maps of all devices into one map keyed by study.
	 */
	@Override
	protected HashMap<String, T> combineResults(Map<String, HashMap<String, T>> parResultmap) {
		HashMap<String, T> ret=new HashMap<String, T>();
		for (HashMap<String, T> devResult:parResultmap.values()){
			ret.putAll(devResult);
		}
		return ret;
	}

}
