package hoststub;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.studybatch.BatchStudyCaller;
import com.calretro.rmisubstitute.call.studybatch.StudyLockerExecutable;
import com.calretro.rmisubstitute.param.RmiLockResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The example, run as device A of the stand-in network while TOP, B and BK run: it collects a
 * value from every device, then locks studies on the devices that own them.
 */
public class Example {

	public static void main( String[] args ) throws Exception {
		
		RMIContext context = new RMIContext();
		
		System.out.println( "Collected from every device:" );
		for( Map.Entry<String, String> e : new TreeMap<String, String>( new DotcomIdsCollector().run( context ) ).entrySet() ) {
			System.out.println( "  " + e.getKey() + ": " + e.getValue() );
		}
		
		Map<String, String> lockIds = new HashMap<String, String>();
		String[] studies = { "STUDY-A1", "STUDY-B1", "STUDY-TOP1" };
		for( String study : studies ) lockIds.put( study, "example-" + study );
		Map<String, HashMap<String, RmiLockResult>> locks = BatchStudyCaller.makeCall( context, studies,
			new StudyLockerExecutable( StudyLockerExecutable.StudyLockMode.LOCK, lockIds ) );
		
		System.out.println( "Locks by owning device:" );
		for( Map.Entry<String, HashMap<String, RmiLockResult>> e : new TreeMap<String, HashMap<String, RmiLockResult>>( locks ).entrySet() ) {
			System.out.println( "  " + e.getKey() + ": " + new TreeMap<String, RmiLockResult>( e.getValue() ) );
		}
		
	}
	
}
