/*
 * Static methods that another device runs when asked by class and method name; each receives the
 * incoming RMIContext as its first parameter, ahead of the arguments the caller sends.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.GetSessionInfo;
import com.calretro.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Static methods that DeviceNetworkTest calls on other devices by class and method name.
 */
public class Probe {

	/**
	 * Answers with the tag, this device's id, the chain and the device just before it, e.g. "x@TOP
	 * A->TOP caller A".
	 */
	public static String where( RMIContext context, String tag ) {
		return tag + "@" + RmiSubstituteStub.getDotcomHelper().getSelfDeviceID() + " " + context + " caller " + context.getCallerDevice();
	}
	public static String fails( RMIContext context ) throws Exception {
		// The caller gets this message back inside an RMIException prefixed with this device's id.
		throw new IllegalStateException( "no such record" );
	}
	/**
	 * Runs a HUB batch onward from this device with the incoming context, so the chain goes on; a
	 * TreeMap makes the answer sorted and Serializable.
	 */
	public static Serializable hubBatch( RMIContext context, String[] studies ) throws Exception {
		return new TreeMap<String, String>( BatchStudyCaller.makeCallCombined( context, studies,
			new DeviceNetworkTest.StudyWhere( AbstractStudyExecutable.ExecType.HUB, GetSessionInfo.CALLNAME ) ) );
	}
	public static Serializable unserializable( RMIContext context, String tag ) {
		// The value is a plain Object, so the answer cannot be serialized for the reply; the tag
		// is not used.
		return new HashMap<String, Object>( Collections.singletonMap( "thread", new Object() ) );
	}

}
