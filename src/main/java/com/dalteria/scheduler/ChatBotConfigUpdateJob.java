/*
 * Quartz job that runs the settings sync only while the schedule is active and this instance is
 * not the master.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ChatBotConfigUpdateJob implements Job {

	@Override
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if(Schedule.isActive()) {
			if(!CollectionManager.getInstance().isMaster())
				SettingsSyncJob.getInstance().doJob();
		}
	}

}
