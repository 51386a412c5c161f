/*
 * Collects helper services for the call layer: base64 conversion, session creation for a call,
 * logging, default exception handling, key lookup for this peer and for other devices, and
 * classifying the cause of a remote failure.
 */
package com.calretro.rmisubstitute.iface;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface RmiHelper {
	//base64 helpers
	String base64EncodeToString(byte[] in);
	byte[] parseBase64Binary(String in);

	<T extends Serializable> String createSession(RmiSubstituteCall<T> pCall, RMIContext rmiCtx);

	String toString(Object obj);

	void ERRORLOG(String pMessage);
	void ERRORLOG(String pSource, String pMessage);

	void defaultCatch(Throwable pEx);

	PrivateKey getPrivateKey();

	PublicKey getPublicKey(String pDeviceID);
	
	RMIException.RemoteCauseType getCauseType(Exception pE);	
}
