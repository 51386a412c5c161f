package hoststub;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in of the host device software: its utilities, logging to standard error. Every device of
 * the stand-in network makes the same RSA key pair from one fixed seed, so calls and replies are
 * signed and checked for real without a key store.
 */
public class StubHelper implements RmiHelper {

	//********************
	// private members
	//********************
	
		private static final String KEY_SEED = "stand-in network key pair";
		private static final KeyPair KEYS = makeKeys();
		
	//**************************
	// private static methods
	//**************************
	
		private static KeyPair makeKeys() {
			
			try {
				SecureRandom random = SecureRandom.getInstance( "SHA1PRNG" );
				random.setSeed( KEY_SEED.getBytes( StandardCharsets.UTF_8 ) );
				KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
				generator.initialize( 2048, random );
				return generator.generateKeyPair();
			} catch( GeneralSecurityException e ) {
				throw new IllegalStateException( e );
			}
			
		}
		
	//*******************
	// public methods
	//*******************
	
		@Override
		public String base64EncodeToString( byte[] in ) {
			
			return Base64.getEncoder().encodeToString( in );
			
		}
		
		@Override
		public byte[] parseBase64Binary( String in ) {
			
			return Base64.getDecoder().decode( in );
			
		}
		
		/**
		 * The stand-in keeps no sessions, so every caller is accepted.
		 */
		@Override
		public <T extends Serializable> String createSession( RmiSubstituteCall<T> pCall, RMIContext rmiCtx ) {
			
			return null;
			
		}
		
		@Override
		public String toString( Object obj ) {
			
			if( obj instanceof Throwable ) {
				StringWriter trace = new StringWriter();
				( (Throwable) obj ).printStackTrace( new PrintWriter( trace ) );
				return trace.toString();
			}
			if( obj instanceof Object[] ) return Arrays.deepToString( (Object[]) obj );
			return String.valueOf( obj );
			
		}
		
		@Override
		public void ERRORLOG( String pMessage ) {
			
			System.err.println( "[" + System.getProperty( "device.id" ) + "] " + pMessage );
			
		}
		
		@Override
		public void ERRORLOG( String pSource, String pMessage ) {
			
			ERRORLOG( pSource + ": " + pMessage );
			
		}
		
		@Override
		public void defaultCatch( Throwable pEx ) {
			
			ERRORLOG( toString( pEx ) );
			
		}
		
		@Override
		public PrivateKey getPrivateKey() {
			
			return KEYS.getPrivate();
			
		}
		
		/**
		 * @return the network's key for a device of the network, else null
		 */
		@Override
		public PublicKey getPublicKey( String pDeviceID ) {
			
			return StubDotcomHelper.settingList( "devices" ).contains( pDeviceID ) ? KEYS.getPublic() : null;
			
		}
		
		@Override
		public RMIException.RemoteCauseType getCauseType( Exception pE ) {
			
			return pE instanceof RMIException ? ( (RMIException) pE ).GetRemoteCauseType() : RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
			
		}
	
}
