package hoststub;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.datacollector.AbstractDataCollector;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Stand-in of the host device software: a collector that every device knows. Each device answers
 * with its place in the tree and the JVM that it runs in.
 */
public class DotcomIdsCollector extends AbstractDataCollector<String> {

	private static final long serialVersionUID = 1L;
	public static final String CALLNAME = CALLPREFIX + "DotcomIDs";
	
	@Override
	public String getCallName() {
		
		return CALLNAME;
		
	}
	
	@Override
	protected String runSingle( RMIContext context ) throws Exception {
		
		return getSelfId() + " (parent " + getParent() + ", children " + Arrays.toString( getChildren() )
			+ ", backup target " + getBackupTarget() + ", JVM " + ManagementFactory.getRuntimeMXBean().getName() + ")";
		
	}
	
}
