/*
 * Requests session information for one session id by handing the stored id and the call context to
 * the phonebook; it reports itself as sessionless.
 */
package com.calretro.rmisubstitute.call;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

public class GetSessionInfo extends AbstractSingleCall<RmiSessionInfo>
{

    private static final long serialVersionUID = 1L;
	public static final String CALLNAME = "GetSessionInfo";
	/**
	 * Set once in the constructor and sent with the call as its only argument.
	 */
	private final String m_sessionid;
	
	@Override
	public final String getCallName() {
		
		return CALLNAME;
		
	}
	
	public GetSessionInfo( final String sessionid ) {
		
		m_sessionid = sessionid;
		
	}
	
	@Override
	public RmiSessionInfo run( final RMIContext context ) throws Exception {
	
		return RmiSubstituteStub.getPhonebook().getSessionInfo( context, m_sessionid );
		
	}
    @Override
    public boolean sessionless()
    {
        // True, so this call reports that it needs no session, which suits a request for session
        // details.
        return true;
    }
}
