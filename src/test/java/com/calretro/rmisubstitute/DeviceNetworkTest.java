/*
 * Starts three device JVMs, TOP, B and BK, then drives calls at them from this JVM and checks what
 * comes back: signatures on raw posts, phonebook reads, static-method and executable calls,
 * fallbacks where a call is missing, exception kinds, collectors over the tree, study batches
 * routed by owner, study locks, and the device chain kept in RMIContext. The devices are started
 * once for the class and share their state across tests; for example, the lock state of STUDY-B2
 * lives on B between calls. The nested executables are sent to the devices, which load them from
 * the same class path, so they are public, static and Serializable.
 */
package com.calretro.rmisubstitute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.rmisubstitute.call.GetSessionInfo;
import com.calretro.rmisubstitute.call.SyncStudyCall;
import com.calretro.rmisubstitute.call.studybatch.AbstractStudyExecutable;
import com.calretro.rmisubstitute.call.studybatch.AbstractStudyMapExecutable;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable.StudyLockMode;
import com.calretro.rmisubstitute.iface.RmiExecutable;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.RmiLockResult;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import hoststub.DotcomIdsCollector;
import hoststub.StubPhonebook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in devices TOP, B and BK run in their own JVMs; this JVM is device A and calls them
 * through the library.
 */
public class DeviceNetworkTest {

	/**
	 * Filled by startDevices in launch order and emptied of life by stopDevices; a device that
	 * fails to start is not in it.
	 */
	private static final List<Process> DEVICES = new ArrayList<Process>();

	/**
	 * Each device runs the java binary of this JVM with this JVM's class path, so Probe and the
	 * nested classes here can be loaded there. Output and errors go together into
	 * target/device-<id>.log. A device counts as up once its port accepts a socket; the port comes
	 * from getUrl(dev, "/").
	 */
	@BeforeClass
	public static void startDevices() throws Exception {
		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		for( String dev : new String[] { "TOP", "B", "BK" } ) {
			DEVICES.add( new ProcessBuilder( java, "-Ddevice.id=" + dev, "-cp", System.getProperty( "java.class.path" ), "hoststub.StubDevice" )
				.redirectErrorStream( true ).redirectOutput( new File( "target/device-" + dev + ".log" ) ).start() );
		}
		for( String dev : new String[] { "TOP", "B", "BK" } ) {
			URL url = RmiSubstituteStub.getDotcomHelper().getUrl( dev, "/" );
			// Tries 0 to 300 give 301 connection attempts with 300 sleeps of 100 ms, about 30
			// seconds per device, before the last connection error is thrown and the class fails.
			for( int tries = 0;; tries++ ) {
				try( Socket s = new Socket( url.getHost(), url.getPort() ) ) {
					break;
				} catch( Exception e ) {
					if( tries == 300 ) throw e;
					Thread.sleep( 100 );
				}
			}
		}
	}

	/**
	 * Destroys every process before waiting on any, so they shut down side by side rather than one
	 * after another.
	 */
	@AfterClass
	public static void stopDevices() throws Exception {
		for( Process p : DEVICES ) p.destroy();
		for( Process p : DEVICES ) p.waitFor();
	}

	//*********************************
	// what the devices run for a test
	//*********************************

		public static class WhereExecutable extends RmiExecutable {
			private static final long serialVersionUID = 1L;
			/**
			 * Runs on the target and answers with its own id and the chain it arrived with, e.g.
			 * "B A->B" when sent from A to B.
			 */
			@Override
			public Serializable run( RMIContext ctx ) {
				return DOTCOMHELPER.getSelfDeviceID() + " " + ctx;
			}
		}

		/** SyncStudyCall with the fallbacks of a call that a device may lack. */
		public static class FallbackSync extends SyncStudyCall {
			private static final long serialVersionUID = 1L;
			/**
			 * Empty parameters, no events and a fresh script context; only the fallbacks below
			 * matter to the tests.
			 */
			public FallbackSync() {
				super( new Properties(), new ArrayList<Properties>(), new RmiScriptContext() );
			}
			/**
			 * The tests expect this string, e.g. "missing on B", as the answer when the target
			 * lacks SyncStudyCall.
			 */
			@Override
			public String handleMissingCall( RMIContext context, String deviceId ) {
				return "missing on " + deviceId;
			}
			/**
			 * CallVersionTest expects this string when the target holds an older version of the
			 * call.
			 */
			@Override
			public String callDowngraded( RMIContext context, String deviceId ) {
				return "downgraded on " + deviceId;
			}
		}

		/** Answers, for each study, the device that ran it; where the call is missing, says so. */
		public static class StudyWhere extends AbstractStudyMapExecutable<String> {
			private static final long serialVersionUID = 1L;
			/**
			 * Kept because the superclass constructor takes only the type, and getClone needs both
			 * to build an equal executable.
			 */
			private final ExecType m_execType;
			private final String m_callName;
			StudyWhere( ExecType type, String callName ) {
				super( type );
				m_execType = type;
				m_callName = callName;
			}
			@Override
			public String getCallName() {
				return m_callName;
			}
			/**
			 * A new instance with the same exec type and call name; nothing else of this one is
			 * carried over.
			 */
			@Override
			protected AbstractStudyExecutable<HashMap<String, String>> getClone() {
				return new StudyWhere( m_execType, m_callName );
			}
			/**
			 * Maps each study of this share to the device that ran it, e.g. {STUDY-B1=B} for B's
			 * share under OWNER.
			 */
			@Override
			public HashMap<String, String> runLocal( RMIContext ctx ) {
				HashMap<String, String> r = new HashMap<String, String>();
				for( String study : m_studies ) r.put( study, DOTCOMHELPER.getSelfDeviceID() );
				return r;
			}
			/**
			 * A one-entry result keyed by hubId whose map holds hubId under "missing", so after
			 * combining, get("missing") names the device whose share lacked the call.
			 */
			@Override
			public Map<String, HashMap<String, String>> handleMissingBatchCall( RMIContext ctx, String hubId ) {
				return Collections.singletonMap( hubId, new HashMap<String, String>( Collections.singletonMap( "missing", hubId ) ) );
			}
		}

		/** The host's uncompressed sizes, which the stand-in phonebook cannot give. */
		public static class SizesExecutable extends AbstractStudyMapExecutable<Long> {
			private static final long serialVersionUID = 1L;
			SizesExecutable() {
				super( ExecType.OWNER );
			}
			@Override
			public String getCallName() {
				return CALLPREFIX + "GetUncompressedSizes";
			}
			@Override
			protected AbstractStudyExecutable<HashMap<String, Long>> getClone() {
				return new SizesExecutable();
			}
			/**
			 * Asks the phonebook of the device it runs on; aShareThatFailsOnADeviceIsThrown
			 * depends on this failing on B.
			 */
			@Override
			public HashMap<String, Long> runLocal( RMIContext ctx ) throws Exception {
				return RmiSubstituteStub.getPhonebook().getUncompressedSizes( m_studies );
			}
		}

		/** Every device reports under the same id. */
		public static class SameIdCollector extends DotcomIdsCollector {
			private static final long serialVersionUID = 1L;
			/**
			 * Every device answers under "same", so collecting from more than one device gives a
			 * duplicate id.
			 */
			@Override
			protected String getSelfId() {
				return "same";
			}
		}

	//*****************
	// the jobs
	//*****************

		/**
		 * Posts a call to TOP as another device would and returns the response's headers. The call is
		 * signed over its CRC-32 when signedPayload is empty, over signedPayload otherwise, and not
		 * at all when it is null. The last dropped bytes of the call are not sent.
		 */
		private static Map<String, List<String>> post( String signedPayload, int dropped ) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The CRC is fed by the same stream that fills bytes, so the default signature covers
			// exactly the serialized call.
			CRC32 crc = new CRC32();
			// The body is one Object[] of the context followed by the executable; the path names
			// the executable's class.
			new ObjectOutputStream( new CheckedOutputStream( bytes, crc ) ).writeObject( new Object[] { new RMIContext(), new WhereExecutable() } );
			HttpURLConnection c = (HttpURLConnection) RmiSubstituteStub.getDotcomHelper().getUrl( "TOP", "/RMISubstitute/WhereExecutable" ).openConnection();
			c.setDoOutput( true );
			if( signedPayload != null ) {
				// Signed with this device's private key and sent in the "Signature" header.
				c.setRequestProperty( "Signature", RMISubstituteCore.sign( signedPayload.isEmpty() ? Long.toString( crc.getValue() ) : signedPayload, RMISubstituteCore.HELPER.getPrivateKey() ) );
			}
			try( OutputStream os = c.getOutputStream() ) {
				// The CRC was taken over the whole stream, so with dropped above zero the signed
				// value no longer matches what arrives.
				os.write( bytes.toByteArray(), 0, bytes.size() - dropped );
			}
			// getInputStream waits for the reply and throws on an HTTP error status, so these
			// tests expect even a refused call to come back with a success status and a result
			// code header.
			c.getInputStream().close();
			return c.getHeaderFields();
		}

		@Test
		public void servesASignedCallAndSignsTheReply() throws Exception {
			Map<String, List<String>> headers = post( "", 0 );
			// The call ran on TOP and its reply carries a signature of its own.
			assertEquals( "invokeSucceeded", headers.get( "invokeResultCode" ).get( 0 ) );
			assertTrue( headers.containsKey( "Signature" ) );
		}

		@Test
		public void refusesAnUnsignedOrTamperedCall() throws Exception {
			// No signature header at all.
			assertEquals( "invokeAuthFailed", post( null, 0 ).get( "invokeResultCode" ).get( 0 ) );
			// A signature over another value than the body's CRC.
			assertEquals( "invokeAuthFailed", post( "12345", 0 ).get( "invokeResultCode" ).get( 0 ) );
			// a call cut short is refused before it is read
			assertEquals( "invokeAuthFailed", post( "", 1 ).get( "invokeResultCode" ).get( 0 ) );
		}

		@Test
		public void readsAPhonebookLessItsUnimplementedCalls() {
			// B's phonebook lists GetSessionInfo at version 0 but not SyncStudyCall, while TOP
			// lists SyncStudyCall at version 0.
			Map<String, Integer> b = RMISubstituteCore.queryPhoneBook( "B" );
			assertEquals( Integer.valueOf( 0 ), b.get( GetSessionInfo.CALLNAME ) );
			assertFalse( b.containsKey( SyncStudyCall.CALLNAME ) );
			assertEquals( Integer.valueOf( 0 ), RmiSubstitutePhoneBook.getCallVersion( "TOP", SyncStudyCall.CALLNAME ) );
			// this JVM serves no calls, so A's phonebook cannot be read
			assertNull( RmiSubstitutePhoneBook.getCallVersion( "A", SyncStudyCall.CALLNAME ) );
		}

		@Test
		public void callsAStaticMethodThere() throws Exception {
			// The argument list omits the context: Probe.where receives it as its first parameter,
			// chained A->TOP, with A as caller.
			assertEquals( "x@TOP A->TOP caller A", RMISubstituteCore.invokeThere( new RMIContext(), "TOP", Probe.class, "where", new Object[] { "x" } ) );
		}

		@Test
		public void runsAnExecutableThere() throws Exception {
			// The executable ran on B, with the chain A->B.
			assertEquals( "B A->B", RMISubstituteCore.invokeThere( new RMIContext(), "B", new WhereExecutable() ) );
		}

		@Test
		public void sendsASingleCallOrFallsBackWhereItIsMissing() throws Exception {
			// B lacks SyncStudyCall, so the FallbackSync missing-call answer comes back.
			assertEquals( "missing on B", RMISubstituteCore.invokeThere( new RMIContext(), "B", new FallbackSync() ) );
			// TOP has the call, so it really runs there.
			assertTrue( RMISubstituteCore.invokeThere( new RMIContext(), "TOP", new FallbackSync() ).startsWith( "TOP synced" ) );
		}

		@Test
		public void executesOnTop() throws Exception {
			// A context already chained A->TOP, passed as Probe.where's own first argument.
			RMIContext top = new RMIContext();
			top.addDevID( "TOP" );
			// executeOnTop is given no device; the expected answer shows it ran on TOP with caller
			// A.
			assertEquals( "y@TOP A->TOP caller A", RMISubstituteCore.executeOnTop( new RMIContext(), Probe.class, "where", new Object[] { top, "y" } ) );
		}

		@Test
		public void returnsARemoteExceptionNamingItsDevice() throws Exception {
			try {
				// Probe.fails throws on TOP; the failure comes back as an RMIException naming TOP
				// as its source, with the message prefixed by "TOP: " and the cause type
				// UNKNOWNEXCEPTION.
				RMISubstituteCore.invokeThere( new RMIContext(), "TOP", Probe.class, "fails", new Object[0] );
				fail();
			} catch( RMIException e ) {
				assertEquals( "TOP", e.getSourceDevice() );
				assertTrue( e.getMessage().startsWith( "TOP: no such record||" ) );
				assertEquals( RMIException.RemoteCauseType.UNKNOWNEXCEPTION, e.GetRemoteCauseType() );
			}
		}

		@Test
		public void refusalsFailedRepliesAndCirclesAreLocalExceptions() throws Exception {
			// BK is no parent or child of A: checkPeer refuses
			assertLocalException( "refused", "BK", "where" );
			// Probe.unserializable returns a map holding a plain Object, which cannot be
			// serialized, so the reply cannot come back.
			assertLocalException( "failed to return", "TOP", "unserializable" );
			// A is this device and already first in the chain, so adding it again is a circle.
			assertLocalException( "Circle detected", "A", "where" );
		}

		/**
		 * Sends "z" as the tag. Only LocalException is caught, so an RMIException or any other
		 * failure fails the test; the message is also the assertion text.
		 */
		private static void assertLocalException( String expected, String device, String method ) throws Exception {
			try {
				RMISubstituteCore.invokeThere( new RMIContext(), device, Probe.class, method, new Object[] { "z" } );
				fail();
			} catch( LocalException e ) {
				assertTrue( e.getMessage(), e.getMessage().contains( expected ) );
			}
		}

		@Test
		public void collectsFromEveryDeviceOrFromOne() throws Exception {
			// Collecting with no device gathers from the whole tree, A included, keyed by device
			// id.
			HashMap<String, String> all = new DotcomIdsCollector().run( new RMIContext() );
			assertEquals( new HashSet<String>( Arrays.asList( "A", "TOP", "B", "BK" ) ), all.keySet() );
			// Each answer starts with its own key followed by " (", as
			// DotcomIdsCollector.runSingle formats it.
			for( Map.Entry<String, String> e : all.entrySet() ) assertTrue( e.getValue().startsWith( e.getKey() + " (" ) );
			// Naming BK collects from BK alone.
			assertEquals( Collections.singleton( "BK" ), new DotcomIdsCollector().run( new RMIContext(), "BK" ).keySet() );
		}

		@Test(expected = RMILoopException.class)
		public void aDuplicateIdIsALoop() throws Exception {
			// Several devices answer under "same", and the duplicate is thrown as
			// RMILoopException.
			new SameIdCollector().run( new RMIContext() );
		}

		@Test
		public void runsAStudyBatchWhereTheStudiesLive() throws Exception {
			String[] studies = { "STUDY-A1", "STUDY-B1", "STUDY-TOP1" };
			// OWNER splits the studies by owner, so each device answers only for its own, keyed by
			// device.
			Map<String, HashMap<String, String>> owner = BatchStudyCaller.makeCall( new RMIContext(), studies,
				new StudyWhere( AbstractStudyExecutable.ExecType.OWNER, GetSessionInfo.CALLNAME ) );
			// A TreeMap sorts the keys so that the string compares in a fixed order.
			assertEquals( "{A={STUDY-A1=A}, B={STUDY-B1=B}, TOP={STUDY-TOP1=TOP}}", new TreeMap<String, Object>( owner ).toString() );
			// HUB started from A answers every study on A itself.
			assertEquals( "{STUDY-A1=A, STUDY-B1=A, STUDY-TOP1=A}", new TreeMap<String, String>( BatchStudyCaller.makeCallCombined( new RMIContext(), studies,
				new StudyWhere( AbstractStudyExecutable.ExecType.HUB, GetSessionInfo.CALLNAME ) ) ).toString() );
			// B lacks SyncStudyCall: TOP takes the missing-call fallback for B's share
			assertEquals( "B", BatchStudyCaller.makeCallCombined( new RMIContext(), new String[] { "STUDY-B1" },
				new StudyWhere( AbstractStudyExecutable.ExecType.OWNER, SyncStudyCall.CALLNAME ) ).get( "missing" ) );
			// TOP is DB only: a HUB call goes toward the owners, and runs on TOP for the study TOP owns
			assertEquals( "{STUDY-B1=B, STUDY-TOP1=TOP}", RMISubstituteCore.invokeThere( new RMIContext(), "TOP", Probe.class, "hubBatch",
				new Object[] { new String[] { "STUDY-B1", "STUDY-TOP1" } } ).toString() );
		}

		@Test(expected = RMIException.class)
		public void aShareThatFailsOnADeviceIsThrown() throws Exception {
			// B's share fails on B, and makeCall throws it as RMIException instead of leaving B
			// out of the result.
			BatchStudyCaller.makeCall( new RMIContext(), new String[] { "STUDY-B1" }, new SizesExecutable() );
		}

		/**
		 * Locks or breaks STUDY-B2 on its owner under lockId. The result is cast to
		 * StubPhonebook.LockResult to read whether the study is now locked.
		 */
		private static boolean lock( StudyLockMode mode, String lockId ) throws Exception {
			HashMap<String, RmiLockResult> r = BatchStudyCaller.makeCallCombined( new RMIContext(), new String[] { "STUDY-B2" },
				new StudyLockerExecutable( mode, Collections.singletonMap( "STUDY-B2", lockId ) ) );
			return ( (StubPhonebook.LockResult) r.get( "STUDY-B2" ) ).isLocked();
		}

		@Test
		public void locksStudiesOnTheirOwners() throws Exception {
			// Traced in order: "one" locks, and relocking under "one" holds; "two" is refused;
			// BREAKANDLOCK hands it to "two", so "one" is refused; BREAKONLY frees it, and "one"
			// locks again. Each step depends on B keeping the state of the one before.
			assertTrue( lock( StudyLockMode.LOCK, "one" ) );
			assertTrue( lock( StudyLockMode.LOCK, "one" ) );
			assertFalse( lock( StudyLockMode.LOCK, "two" ) );
			assertTrue( lock( StudyLockMode.BREAKANDLOCK, "two" ) );
			assertFalse( lock( StudyLockMode.LOCK, "one" ) );
			assertTrue( lock( StudyLockMode.BREAKONLY, null ) );
			assertTrue( lock( StudyLockMode.LOCK, "one" ) );
		}

		@Test
		public void getsSessionInfo() throws Exception {
			// A session id gives an answer naming the session and TOP; an empty id is refused on
			// TOP and comes back as RMIException with that message.
			assertEquals( "session s-7 on TOP", RMISubstituteCore.invokeThere( new RMIContext(), "TOP", new GetSessionInfo( "s-7" ) ).toString() );
			try {
				RMISubstituteCore.invokeThere( new RMIContext(), "TOP", new GetSessionInfo( "" ) );
				fail();
			} catch( RMIException e ) {
				assertTrue( e.getMessage().contains( "No session id given." ) );
			}
		}

		@Test
		public void syncsAStudy() throws Exception {
			Properties params = new Properties();
			params.setProperty( "study", "STUDY-TOP1" );
			Properties event = new Properties();
			event.setProperty( "event", "arrived" );
			// TOP echoes the parameters and the single event it got.
			assertEquals( "TOP synced {study=STUDY-TOP1} with 1 events: {event=arrived}",
				RMISubstituteCore.invokeThere( new RMIContext(), "TOP", new SyncStudyCall( params, new ArrayList<Properties>( Arrays.asList( event ) ), new RmiScriptContext() ) ) );
		}

		@Test
		public void keepsTheChainOfDevices() {
			// A new context holds only this device, A, so it has no caller yet.
			RMIContext context = new RMIContext();
			assertNull( context.getCallerDevice() );
			assertTrue( context.addDevID( "TOP" ) );
			// A is already in the chain and is refused; the caller is now the second-last entry,
			// A.
			assertFalse( context.addDevID( "A" ) );
			assertEquals( "A", context.getCallerDevice() );
			assertEquals( "A->TOP", context.toString() );
		}

}
