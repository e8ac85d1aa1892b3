/*
 * A Quartz job that reads the collection id from the group of its job key and asks the collection
 * manager to refresh that collection. An IOException is rethrown as a JobExecutionException so
 * Quartz records the failure.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;

import java.io.IOException;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that refreshes a file system collection. {@link ScheduleManager} files the job under the collection's id as its group.
 */
public class RefreshJob implements Job {

	@Override
	public void execute(JobExecutionContext jdc) throws JobExecutionException {
		// The group must be a decimal integer; any other group throws NumberFormatException before
		// the refresh starts.
		int collectionId = Integer.parseInt(jdc.getJobDetail().getKey().getGroup());
		try {
			CollectionManager.getInstance().refresh(collectionId);
		} catch (IOException e) {
			throw new JobExecutionException(e);
		}
	}
}
