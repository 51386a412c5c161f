/*
 * Base for serializable executables run against an RMIContext: subclasses implement run, and
 * getDevTypesToCall names the peer types to call, RmiPeerType.PC unless overridden.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.io.Serializable;
import java.util.Set;

/**
 * the parent class of serializable executables.
 * 
 */
public abstract class RmiExecutable implements Serializable{

	private static final long serialVersionUID = -8645440544995484840L;

	protected static final RmiHelper HELPER=RmiSubstituteStub.getHelper();

	protected static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();
	
	/**
	 * Subclasses override this to target other peer types.
	 */
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PC;
	}

	public abstract Serializable run(RMIContext ctx) throws Exception;

}
