/*
 * Quartz job that hands off to the cluster job handler unless the schedule is suspended or this
 * instance is master.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ClusterJob implements Job {

	@Override
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		
		if(Schedule.isSuspended() )
			return;
		
		if (CollectionManager.getInstance().isMaster()) return;

		ClusterJobHandler.getInstance().doJob();
		
	}	

}
