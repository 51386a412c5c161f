/*
 * Registers version maps for the devices OLD, NEW and NONE in this JVM's phonebook and checks the
 * status that FallbackSync reads for each.
 */
package com.calretro.rmisubstitute.iface;

import static org.junit.Assert.assertEquals;

import com.calretro.rmisubstitute.DeviceNetworkTest.FallbackSync;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.RmiSubstituteCall.CallStatus;
import com.calretro.rmisubstitute.call.SyncStudyCall;

import java.util.Collections;

import org.junit.Test;

public class CallVersionTest {

	@Test
	public void anOlderVersionIsDowngradedAndALackingOneMissing() throws Exception {
		// The test expects -1 to be below this device's own version of SyncStudyCall and 1 not to
		// be; the registration stays for the rest of this JVM.
		RmiSubstitutePhoneBook.registerVersionMap( "OLD", Collections.singletonMap( SyncStudyCall.CALLNAME, -1 ) );
		RmiSubstitutePhoneBook.registerVersionMap( "NEW", Collections.singletonMap( SyncStudyCall.CALLNAME, 1 ) );
		RmiSubstitutePhoneBook.registerVersionMap( "NONE", Collections.<String, Integer>emptyMap() );
		// An older version on OLD gives DOWNGRADE, so invokeThere returns the callDowngraded
		// answer.
		assertEquals( "downgraded on OLD", RMISubstituteCore.invokeThere( new RMIContext(), "OLD", new FallbackSync() ) );
		assertEquals( CallStatus.CURRENT, new FallbackSync().getStatus( "NEW" ) );
		// An empty map lacks the call, so getVersion gives null and the status is MISSING.
		assertEquals( CallStatus.MISSING, new FallbackSync().getStatus( "NONE" ) );
	}

}
