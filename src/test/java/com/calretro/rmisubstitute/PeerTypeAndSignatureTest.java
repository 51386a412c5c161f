/*
 * Checks that each peer type's code maps back to it, that a set round-trips through its string
 * form, and how codes invert, and that a signature made with this JVM's private key verifies with
 * TOP's public key for the same payload only.
 */
package com.calretro.rmisubstitute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;

public class PeerTypeAndSignatureTest {

	@Test
	public void peerTypeCodesAndTheirInversion() {
		for( RmiPeerType type : RmiPeerType.values() ) assertEquals( type, RmiPeerType.forCode( type.getCode() ) );
		assertEquals( RmiPeerType.HB, RmiPeerType.stringToSet( RmiPeerType.setToString( RmiPeerType.HB ) ) );
		// 'H' inverts to 'P', and BACKUP_TARGET inverts to 'S'.
		assertEquals( Character.valueOf( 'P' ), RmiPeerType.getInvertedPeerType( 'H' ) );
		assertEquals( Character.valueOf( 'S' ), RmiPeerType.getInvertedPeerType( RmiPeerType.BACKUP_TARGET ) );
	}

	@Test
	public void signsAndVerifiesAPayload() throws Exception {
		PrivateKey key = RMISubstituteCore.HELPER.getPrivateKey();
		PublicKey publicKey = RMISubstituteCore.HELPER.getPublicKey( "TOP" );
		String signature = RMISubstituteCore.sign( "1234567", key );
		assertTrue( RMISubstituteCore.verify( "1234567", signature, publicKey ) );
		// One changed digit is enough for verification to fail.
		assertFalse( RMISubstituteCore.verify( "1234568", signature, publicKey ) );
	}

}
