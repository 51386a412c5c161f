/*
 * Collects one value per device and merges them into a map keyed by device id. Without a target
 * peer, run starts a thread per eligible neighbour (parent, children, backup target), skips the
 * device that made the call, computes runSingle locally meanwhile, then joins the threads and
 * merges their maps, failing on a repeated id. With a target peer, the collector runs locally if
 * the target is this device, or is forwarded towards it through the server named by DOTCOMHELPER.
 */
package com.calretro.rmisubstitute.call.datacollector;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMILoopException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.call.AbstractSingleCall;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDataCollector<T extends Serializable>
    extends AbstractSingleCall<HashMap<String, T>>
    implements Serializable
{

    protected static final String CALLPREFIX = "DataCollector.";
  private static final long serialVersionUID = 1L;

	/**
	 * Null selects fan-out; run(context, peerId) sets it, and run(context) then takes the
	 * single-peer path for any collector carrying a value.
	 */
	private String m_singlePeerId = null;
	
	//*************
	// internal
	//*************
	
		private class RemoteTask implements Runnable {
	
			/**
			 * Written by the worker thread and read only after join, which makes the writes
			 * visible to the collecting thread.
			 */
			final String m_deviceId;
			HashMap<String, T> m_result;
			Exception m_exception;
			
			private final RMIContext m_context;
			private final AbstractDataCollector<T> m_adc;
			
			RemoteTask(
				final RMIContext context, 
				final AbstractDataCollector<T> adc, 
				final String deviceId ) {
				
				m_context = context;
				m_adc = adc;
				m_deviceId = deviceId;
				
			}
		
			public void run() {
				
		    	try {
		    		
		            // On success m_result is set; on failure m_exception holds the cause and the
		            // result stays null.
		            m_result = RMISubstituteCore.invokeThere( m_context, m_deviceId, m_adc );
		            
		    	} catch( Exception ex ) {
	
		    		m_exception = ex;
		    		
		    	}
	    		
			}
			
		}
		
		private class RemoteThread extends Thread {
			
			final RemoteTask m_task;
			
			RemoteThread( final RemoteTask task ) {
				
				super( task );
				m_task = task;
				
			}
			
		}

	//********************
	// private methods
	//********************
	
		public Set<RmiPeerType> getDevTypesToCall() {
			
			return RmiPeerType.PCB;
			
		}
		
		private HashMap<String, T> runSinglePeer( RMIContext context ) throws Exception {

			String selfId = DOTCOMHELPER.getSelfDeviceID();
			// Targeting this device gives a one-entry map from the local run, with no remote hop.
			if( selfId.equals( m_singlePeerId ) ) {
				HashMap<String, T> result = new HashMap<String, T>();
				result.put( selfId, runSingle( context ) );
				return result;
			}
			
			String server = DOTCOMHELPER.getServerNameTowards( m_singlePeerId );
			if( server==null ) {
				HELPER.ERRORLOG( "Error: DotcomConfig.getConfig().getServerNameTowards( deviceId ); returns null" );  			
			}
			// The same collector, with m_singlePeerId still set, goes to the next server, which
			// repeats this routing.
			return RMISubstituteCore.invokeThere( context, server, this );
			
		}
		
	//*******************
	// public methods
	//*******************
	
		public HashMap<String, T> run( RMIContext context, String peerId ) throws Exception {

			m_singlePeerId = peerId;
			return runSinglePeer( context );
			
		}

		@SuppressWarnings("unchecked")
        public HashMap<String, T> run( RMIContext context ) throws Exception {
			
			if( m_singlePeerId != null ) return runSinglePeer( context );
			
			// The calling device is left out of every group below, so the request is not sent back
			// where it came from.
			String peerId = context.getCallerDevice();
			
			Set<RemoteThread> tasks = new HashSet<RemoteThread>();
			
			Set<RmiPeerType> typesToCall = getDevTypesToCall();
			
			// parent
			String parent = getParent();
			if( parent != null && ( ! parent.equals( peerId ) ) && typesToCall.contains( RmiPeerType.PARENT ) ) {
	
				RemoteThread task = new RemoteThread( new RemoteTask( context, this, parent ) );
				task.start();
				tasks.add( task );
					
			}
	
			// children
			if( typesToCall.contains( RmiPeerType.CHILD ) || 
			    ( typesToCall.contains( RmiPeerType.HUB ) && amIDBOnly() ) ) {
				
				String[] children = getChildren();
				for( String counterPeerId: children ) {
				
					if( ! counterPeerId.equals( peerId ) ) {
						
						RemoteThread task = new RemoteThread( new RemoteTask( context, this, counterPeerId ) );
						task.start();
						tasks.add( task );
							
					}
					
				}
				
			}	
			
			// backup target
			if( typesToCall.contains( RmiPeerType.BACKUP_TARGET ) ) {
				
				String target = getBackupTarget();
				if( target != null && ( ! target.equals( peerId ) ) ) {
					
					RemoteThread task = new RemoteThread( new RemoteTask( context, this, target ) );
					task.start();
					tasks.add( task );
					
				}
				
			} 
			
			// run locally
			HashMap<String, T> result = new HashMap<String, T>();
			// Runs while the remote threads are still working; a local failure is logged and
			// rethrown without waiting for them.
			try {
				
				result.put( getSelfId(), runSingle( context ) );

			} catch( Exception e ) {
				
				HELPER.ERRORLOG( "AbstractDataCollector error: " + e.getMessage() );
				throw e;
				
			}
			
			// collect results
			for( RemoteThread task: tasks ) {
				
				// isAlive is only a shortcut; join on a finished thread returns at once.
				if(task.isAlive())
					task.join();
			
				if( task.m_task.m_result != null ) {
					
					HashMap<String, T> taskResult = task.m_task.m_result;
					for( String key: taskResult.keySet() ) {
						
						T v = taskResult.get( key );
						// A non-null previous value means two sources reported the same device id,
						// e.g. the id answered by both a child and the backup target.
						if( result.put( key, v ) != null )
							throw new RMILoopException( context, key, "Duplicate id detected: " + key );
						
					}
					
				} else {
					
					// The first thread with no result ends the merge by rethrowing its stored
					// exception; threads later in the set are not joined.
					throw task.m_task.m_exception;
					
				}
				
			}
			
            // Hook for subclasses to reshape the merged map; the default returns it unchanged.
            return doPostJob(result);
			
		}
		
	//****************
	// defaults
	//****************
	
		protected String getParent() throws Exception {
			
			// These defaults read the topology from DOTCOMHELPER and can be overridden to supply
			// other values.
			return DOTCOMHELPER.getParentDeviceID();
			
		}
		
		protected boolean amIDBOnly() throws Exception {
			
			return DOTCOMHELPER.isSelfDbOnly();
			
		}
		
		protected String getBackupTarget() throws Exception	{
			return DOTCOMHELPER.selfBackupTarget();
		}

		protected String[] getChildren() throws Exception {
			
			return DOTCOMHELPER.selfChildren();
			
		}
		
		protected String getSelfId() throws Exception {
			
			return DOTCOMHELPER.getSelfDeviceID();
			
		}
		
		protected HashMap<String, T> doPostJob(final HashMap<String, T> ret) {
			return ret;
		}
		
	//*****************
	// abstract
	//*****************
	
		protected abstract T runSingle( RMIContext context ) throws Exception;
	
	}
