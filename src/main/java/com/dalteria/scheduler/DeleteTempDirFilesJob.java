/*
 * Quartz job that, on each trigger, delegates to the index utilities' routine for deleting
 * temporary files.
 */
package com.dalteria.scheduler;

import com.dalteria.util.IndexUtils;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Scheduler to delete temporary files.
 */
public class DeleteTempDirFilesJob implements Job {
    @Override
    public void execute(JobExecutionContext jdc) throws JobExecutionException {
        IndexUtils.deleteTempFiles();
    }
}
