/*
 * Carries study parameters, a list of event property sets and a script context to the target
 * device, where run passes all three to the phonebook's doSyncStudy and returns its string result.
 * It reports itself as sessionless.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiScriptContext;

import java.util.ArrayList;
import java.util.Properties;

public class SyncStudyCall extends AbstractSingleCall<String>
{

    private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "SyncStudyCall";
	/**
	 * These three fields are stored as given in the constructor and passed unchanged to
	 * doSyncStudy.
	 */
	private final ArrayList<Properties> m_events;
	private final Properties m_params;
	private final RmiScriptContext m_rsc;
	
	@Override
	public final String getCallName() {
		
		return CALLNAME;
		
	}
	
	public SyncStudyCall( Properties params, ArrayList<Properties> events, RmiScriptContext rsc) {
		
		m_params = params;
		m_events = events;
		m_rsc = rsc;
		
	}
	
	@Override
	public String run( final RMIContext context ) throws Exception {
	
		// The result string comes straight from the phonebook; this call adds no handling of its
		// own.
		return RmiSubstituteStub.getPhonebook().doSyncStudy( context, m_params, m_events, m_rsc );
		
	}

    @Override
    public boolean sessionless()
    {
        // True, so this call reports that it needs no session.
        return true;
    }	
}
