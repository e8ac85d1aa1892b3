package com.dalteria.scheduler;

import com.dalteria.featuredresult.FeaturedResultDAO;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job to deactivate ads that have passed their expiry date.
 */
public class AdCleanupJob implements Job {

    @Override
    public void execute(JobExecutionContext jdc) throws JobExecutionException {
        FeaturedResultDAO.getInstance().deactivateExpiredAds();
    }
}
