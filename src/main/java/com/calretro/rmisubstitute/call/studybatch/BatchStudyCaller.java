/*
 * Spreads a batch of studies across devices and gathers the per-device results. makeCall groups
 * studies by the device toward their owner. It starts one thread per device, which picks a
 * missing, downgraded or remote path from the call status, and meanwhile runs this peer's share on
 * the calling thread. After every thread is joined, the first collected failure is rethrown;
 * otherwise the map of results is returned, which makeCallCombined folds through combineResults.
 */
package com.calretro.rmisubstitute.call.studybatch;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.RmiSubstituteStub;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class BatchStudyCaller{
	/**
	 * Only add is synchronized because worker threads only add, through the uncaught handler, and
	 * the set is read only after every join.
	 */
	private static class LimitedConcurrentHashSet<T> extends HashSet<T> {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized boolean add(T pEle) {
			return super.add(pEle);
		}
	}

	protected static final RmiHelper HELPER=RmiSubstituteStub.getHelper();
	protected static final RmiDotcomHelper DOTCOMHELPER=RmiSubstituteStub.getDotcomHelper();
	
	public static <T extends Serializable> T makeCallCombined(final RMIContext ctx, final String[] studies, final AbstractStudyExecutable<T> executable) throws Exception{
		final Map<String, T> result = makeCall(ctx, studies, executable);
		return executable.combineResults(result);
	}
	
	public static <T extends Serializable> Map<String, T> makeCall(final RMIContext ctx, final String[] studies, final AbstractStudyExecutable<T> executable) throws Exception{
		//1. figure out the targets
		Map<String, Vector<String>> devs=new TreeMap<String, Vector<String>>();
		// A set, so a study listed twice runs once locally; repeats routed to a device stay in
		// that device's Vector.
		final Set<String> selfCalls=new HashSet<String>();
		for (String study:studies){
			final String tar;
				
			// HUB on a peer that is not DB-only keeps every study local: studies {a, b} give
			// selfCalls {a, b} and no threads at all.
			if (AbstractStudyExecutable.ExecType.HUB.equals(executable.m_type)&&(!DOTCOMHELPER.isSelfDbOnly())){
				//call here.
				tar=null;
				selfCalls.add(study);
			}else{
				tar=DOTCOMHELPER.getDeviceTowardOwner(study);
				// No device toward the owner means this peer holds the study, so it runs locally.
				if (tar==null){
					selfCalls.add(study);
				}else{
					Vector<String> studs = devs.get(tar);
					if (studs==null){
						studs=new Vector<String>();
						devs.put(tar, studs);
					}
	
					studs.add(study);
				}
			}
		}
		final Set<Thread> threads=new HashSet<Thread>();
		final LimitedConcurrentHashSet<Exception> exceps=new LimitedConcurrentHashSet<Exception>();
		Thread.UncaughtExceptionHandler handler=new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread pT, Throwable pE) {
				// Workers always throw a RuntimeException whose cause is an RMIException, so
				// getCause yields that RMIException.
				exceps.add((Exception)(pE.getCause()));
			}
		};
		
		// Workers and the calling thread write at once; each device adds the map its path returns,
		// and the local share adds one entry under the self ID.
		final Map<String, T> results=new ConcurrentHashMap<String, T>();
		
		//2. loop through the device to run the calls.
		for (final String target:devs.keySet()) {
			final String[] targetStudies=devs.get(target).toArray(new String[]{});
			final Thread doCall=new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						RmiSubstituteCall.CallStatus status=executable.getStatus(target);
						if (status==RmiSubstituteCall.CallStatus.MISSING){
							results.putAll(executable.handleMissingBatchCall(ctx, target));
						}else if (status == RmiSubstituteCall.CallStatus.DOWNGRADE){
							results.putAll(executable.callDowngraded(ctx, target, targetStudies));
						}else{
							results.putAll(doInvoke(ctx, target, targetStudies, executable));
						}
					} catch (Exception pE) {
						// Keeps an RMIException as the direct cause so the handler can unwrap it.
						if (pE instanceof RMIException){
							throw new RuntimeException(pE);
						}else{
							throw new RuntimeException(new RMIException(pE));
						}
					}
				}
			});
			doCall.setUncaughtExceptionHandler(handler);
			threads.add(doCall);
			doCall.start();
		}
		
		if (selfCalls.size()>0){
			//do the job here locally
			results.put(DOTCOMHELPER.getSelfDeviceID(), executable.cloneFor(selfCalls.toArray(new String[selfCalls.size()])).run(ctx));
		}
		
		//3. wait for all to return
		for (Thread thread:threads){
			try {
				thread.join();
			} catch (InterruptedException pEx) {
				// An interrupted join is handed to defaultCatch and the wait moves on to the next
				// thread.
				HELPER.defaultCatch(pEx);
			}
		}		
		// a device whose share failed fails the whole call
		if (!exceps.isEmpty()){
			// Only one failure is thrown, picked by set iteration order, and results already
			// gathered are dropped.
			throw exceps.iterator().next();
		}

		return results;
	}

	static <T extends Serializable> Map<String, T> doInvoke(final RMIContext ctx, final String peerId, final String[] studies, AbstractStudyExecutable<T> executable)
		throws ClassNotFoundException, SQLException, LocalException, IOException, RMIException {
		// Names BatchStudyCaller.makeCall for the peer, with its studies and the executable as
		// arguments; the reply is cast unchecked to the result map.
		return (Map<String, T>) RMISubstituteCore.invokeThere(ctx, peerId, BatchStudyCaller.class, "makeCall", new Object[]{studies, executable});
	}
}
