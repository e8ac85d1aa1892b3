/*
 * Keeps one process-wide Quartz scheduler that runs fixed maintenance jobs, per-collection index
 * and refresh jobs, and daily per-alert percolator jobs. The private constructor registers the
 * fixed jobs, starts the scheduler and then puts it in standby, and setSchedules later resumes it,
 * clears a collection's jobs and re-adds each Schedule through scheduleJob. Per-collection jobs
 * are keyed by job class name in a group named after the collection ID, and their triggers by that
 * name plus a shared suffix, which is how getNextTrigger and removeJobs find them again.
 * cronString turns a start date and a frequency into a Quartz cron expression. Constants and log
 * texts come from a string table filled in the static initializer, which also sets up the logger.
 */
package com.dalteria.scheduler;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.index.percolate.PercolatorScheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleManager {
	/**
	 * Appended to a job name to form its trigger name; getNextTrigger rebuilds the IndexJob
	 * trigger key with the same rule, so both must stay in step.
	 */
	private static final String TRIGGER_NAME_SUFFIX;
	private static final String CLUSTER_GROUP;
	private static final String DEFAULT_TRIGGER_GROUP;
    /**
     * Stays null if the factory throws in the constructor, which is why isInStandbyMode and resume
     * test it before use.
     */
    private Scheduler scheduler=null;
    private static ScheduleManager instance;
    private final static SBLogger LOG;
    /**
     * Synchronized so concurrent first calls build only one instance; the first call also runs all
     * scheduler setup, so it has side effects.
     */
    public static synchronized ScheduleManager getInstance(){
        if(instance==null)
            instance=new ScheduleManager();
        return instance;
    }

    /**
     * Each start method catches its own exceptions, so one failing registration does not stop the
     * next; only a failure of getScheduler skips everything after it.
     */
    private ScheduleManager(){
        try{
        	SchedulerFactory sf = new StdSchedulerFactory();
        	 scheduler=sf.getScheduler();
        	 startSystemSchedules();
        	 startLogCleanupSchedulers();
        	 startClusterJob();
        	 startChatBotConfigUpdateJob();
             startDeleteTempDirScheduler();
             scheduler.start();
             SimpleDateFormat datef = new SimpleDateFormat(STRINGS[47]);
             Date date=new Date();
             LOG.info(datef.format(date) + STRINGS[63]);
             // Jobs stay registered, but no trigger fires until resume or start is called, as
             // setSchedules does.
             scheduler.standby();
        }catch(SchedulerException se){
            LOG.errorWithClassInfo("" , se, false, ScheduleManager.class);
        }
    }

    /**
     * Does nothing unless this node is the master, and schedules nothing for an empty timestamp; a
     * null timestamp throws on equals and ends in the outer catch.
     */
    public void scheduleJob(int collectionID,Schedule schedule){
    	try{
    	if(CollectionManager.getInstance().isMaster()) {
    		String dateString=STRINGS[3];
    		SimpleDateFormat dateFormat =new SimpleDateFormat(dateString);
    		String starttime= schedule.getTimestamp();
    		if(!starttime.equals("")){
    			try{
    				Date jobDate=dateFormat.parse(starttime);
    				// The parsed instant is read as wall-clock fields in the zone named by
    				// STRINGS[46], and those fields are copied into a default-zone calendar. For
    				// example, if the instant reads 09:30:15 on a given date in that zone, the
    				// start date becomes 09:30:15 local time on that date, with milliseconds
    				// zeroed.
    				Calendar jobCal=Calendar.getInstance(TimeZone.getTimeZone(STRINGS[46]));
    				jobCal.setTime(jobDate);

    				Calendar currentCal = Calendar.getInstance();
    				currentCal.set(Calendar.YEAR, jobCal.get(Calendar.YEAR));
    				currentCal.set(Calendar.MONTH, jobCal.get(Calendar.MONTH));
    				currentCal.set(Calendar.DAY_OF_MONTH, jobCal.get(Calendar.DAY_OF_MONTH));
    				currentCal.set(Calendar.HOUR_OF_DAY, jobCal.get(Calendar.HOUR_OF_DAY));
    				currentCal.set(Calendar.MINUTE, jobCal.get(Calendar.MINUTE));
    				currentCal.set(Calendar.SECOND, jobCal.get(Calendar.SECOND));
    				currentCal.set(Calendar.MILLISECOND, 0);

    				Date startdate = currentCal.getTime();
    				
    				SimpleDateFormat dateFormat1 = new SimpleDateFormat(STRINGS[64]);
    				TimeZone tz = Calendar.getInstance().getTimeZone();
    				dateFormat1.setTimeZone(tz);    	
    				String timeStamp1 =  dateFormat1.format(startdate);
    				LOG.info(STRINGS[9] + collectionID + STRINGS[50] + schedule.getAction() + STRINGS[4] + timeStamp1);
    				// The IndexJob check and the refresh check below are independent, so the
    				// refresh path still runs after an IndexJob is scheduled.
    				if(schedule.getAction().equals(STRINGS[37])) {										
    					scheduleJob(collectionID,IndexJob.class, startdate,schedule.getFrequency());						
    				}
    				Collection col=CollectionManager.getInstance().getCollection(collectionID);
    				// An unknown collection returns only after any IndexJob has already been
    				// scheduled.
    				if(col == null) 
    					return;
    				int collectionType=col.getCollectionType();
    				boolean triggerRefresh=false;
    				if(schedule.getAction().equals(STRINGS[16])) {
    					triggerRefresh=true;
    				}
    				// A RefreshJob is added only when the collection type is 100 and the action
    				// equals STRINGS[16].
    				if (collectionType == 100 && triggerRefresh) {
    					scheduleJob(collectionID,RefreshJob.class, startdate,schedule.getFrequency());
    					LOG.info(STRINGS[54]);
    				}
    			}catch(ParseException pe){
    				// Logs the input together with the expected pattern; nothing is scheduled for
    				// this Schedule.
    				LOG.error(STRINGS[20]+starttime+STRINGS[56]+dateFormat.toPattern(), pe);
    			} 
    		}
    	}
    	}catch(Exception e) {
    		LOG.errorWithClassInfo(STRINGS[59], e, false, ScheduleManager.class);	
    	}
    }

    /**
     * Resumes a standby scheduler first, so newly added triggers can fire. It then deletes the
     * collection's old jobs, because re-adding an existing job key makes Quartz throw. Only the
     * table's values are used. An empty table just clears the collection, and a value that is not
     * a Schedule throws and stops the remaining entries.
     */
    public void setSchedules(int collectionID, Hashtable schedules){
    	try{
    		if(isInStandbyMode())
    		{
    			LOG.info(STRINGS[10]);
    			resume();
    			LOG.info(STRINGS[17]+(isInStandbyMode()?STRINGS[57]:STRINGS[38]));
    		}
    		removeJobs(collectionID);
    		Iterator it = schedules.keySet().iterator();
    		while (it.hasNext()) {
    			Schedule schedule = (Schedule)schedules.get(it.next());
    			scheduleJob(collectionID,schedule);
    		}
    	}catch(Exception e){
    		LOG.errorWithClassInfo(STRINGS[49], e, false, ScheduleManager.class);
    	}
    }

    /**
     * The job key is the class name in the group named after the collection ID, and the collection
     * ID is also put in the job data map. Quartz rejects a job key that already exists with a
     * SchedulerException, which is logged here and leaves the old job in place.
     */
    public void scheduleJob(int collectionID, Class jobClass, Date startDate,String frequency) {

        try{
            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.getName(), "" + collectionID).build();
            job.getJobDataMap().put(STRINGS[61], collectionID);
            // A frequency equal to STRINGS[6] gives one firing at startDate; any other goes
            // through cronString.
            if(frequency.equals(STRINGS[6])) {
            	SimpleTrigger trigger = (SimpleTrigger) TriggerBuilder.newTrigger().withIdentity(jobClass.getName()+TRIGGER_NAME_SUFFIX, "" + collectionID).startAt(startDate).forJob(jobClass.getName(), "" + collectionID).build();
	            scheduler.scheduleJob(job, trigger);
            }else {
            	// If CronScheduleBuilder cannot parse the expression it throws a RuntimeException,
            	// which the SchedulerException catch here does not cover, so it reaches the
            	// caller.
            	String cronString=cronString(startDate, frequency);
            	
				// No startAt is set, so the cron trigger is live from now; startDate only supplies
				// the expression's fields.
				CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(jobClass.getName()+TRIGGER_NAME_SUFFIX, "" + collectionID).withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
	            scheduler.scheduleJob(job, trigger);
            }
           
        }catch(SchedulerException se){
            LOG.errorWithClassInfo(STRINGS[52] , se, false, ScheduleManager.class);
        }
    }

    /**
     * Runs the percolator (alert) job of {@code alertName} every day at the time of day of {@code lastRun},
     * first at the next such time; the job data hold the alert name; the job reads the e-mail address from the stored alert.
     */
    public void schedulePercolatorJob(Class jobClass, Date lastRun, String emailAddress, String alertName) {
        try {
            // Moves forward one day at a time until the time lies after the current time. For
            // example, with lastRun yesterday at 08:00 and now 10:00, today 08:00 is not later, so
            // the first run is tomorrow at 08:00. A null lastRun starts from now, so the first run
            // is 24 hours later.
            Calendar next = Calendar.getInstance();
            if (lastRun != null) {
                next.setTime(lastRun);
            }
            while (!next.getTime().after(new Date())) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Keyed by alert name in the percolator group; scheduling the same alert again without
            // removing it first makes Quartz throw, and the error is logged.
            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(alertName, PERCOLATOR_GROUP).build();
            job.getJobDataMap().put(PercolatorScheduler.getPercolatorIdKey(), alertName);
            // The 24-hour interval is a fixed length of time, so firings keep that spacing rather
            // than a fixed clock time across daylight-saving changes.
            Trigger trigger = TriggerBuilder.newTrigger().withIdentity(alertName + TRIGGER_NAME_SUFFIX, PERCOLATOR_GROUP)
                    .startAt(next.getTime())
                    .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(24).repeatForever())
                    .build();
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException se) {
            LOG.errorWithClassInfo("", se, false, ScheduleManager.class);
        }
    }

    /** Removes the percolator (alert) job of {@code alertName}. */
    public void removePercolatorJob(Class jobClass, String alertName) {
        try {
            // Quartz deleteJob also removes the job's triggers and just returns false when no such
            // job exists.
            scheduler.deleteJob(JobKey.jobKey(alertName, PERCOLATOR_GROUP));
        } catch (SchedulerException se) {
            LOG.errorWithClassInfo("", se, false, ScheduleManager.class);
        }
    }

    /**
     * Must be the same group in schedulePercolatorJob and removePercolatorJob for deletion to find
     * the job.
     */
    private static final String PERCOLATOR_GROUP = "percolator";

    /**
     * Looks only at the IndexJob trigger. Returns null when none is scheduled, when the lookup
     * fails, or when a one-shot trigger has nothing left to fire.
     */
    public Date getNextTrigger(int collectionID){
    	Date triggerDate=null;
    	try {
    		Trigger trigger=scheduler.getTrigger(new TriggerKey(IndexJob.class.getName()+TRIGGER_NAME_SUFFIX,""+collectionID));
    		if(trigger==null) 
    			return triggerDate;	
    		
    		triggerDate=trigger.getNextFireTime();
    	}catch(SchedulerException se){
    		LOG.error(STRINGS[18]+collectionID+STRINGS[19]+se.getMessage(), se);
    	}
    	return triggerDate;
    }

    /**
     * If one deletion throws, the deletions after it are skipped.
     */
    public void removeJobs(int collectionID){
    	try{
    		scheduler.deleteJob(JobKey.jobKey(IndexJob.class.getName(), "" + collectionID));
    		scheduler.deleteJob(JobKey.jobKey(RefreshJob.class.getName(), "" + collectionID));
    		scheduler.deleteJob(JobKey.jobKey(ClearJob.class.getName(), "" + collectionID));
    	}catch(SchedulerException se){
    		LOG.errorWithClassInfo(STRINGS[45] , se, false, ScheduleManager.class);
    	}
    
    }

    /**
     * The second field always comes from the start time. Fields taken from the calendar get a
     * leading space so they join as separate cron fields, and the rest come from the string table.
     * The checks are separate ifs, not else-ifs, and a frequency matching no branch yields an
     * empty string. Fields are read in the default time zone; for a Tuesday at 14:05:30 the
     * STRINGS[2] branch uses the numbers 30, 5, 14 and 3 for seconds, minutes, hours and day of
     * week.
     */
    public  String cronString(Date startDate, String frequency) {
        StringBuffer buffer = new StringBuffer();
    	String second="";
        String minutes="";
        String hours="";
        String dayofmonth="";
        String month="";
        String dayofweek="";
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if(frequency.equals(STRINGS[30])) {
    		second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=STRINGS[31];
        	hours=STRINGS[32];
        	dayofmonth=STRINGS[26];
        	month=STRINGS[26];
        	dayofweek=STRINGS[34];
    	}
        if(frequency.equals(STRINGS[15])) {
    		second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=STRINGS[25];
        	hours=STRINGS[26];
        	dayofmonth=STRINGS[26];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        if(frequency.equals(STRINGS[8])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=STRINGS[26];
        	hours=STRINGS[26];
        	dayofmonth=STRINGS[26];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        if(frequency.equals(STRINGS[36])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=(" ")+startCal.get(Calendar.HOUR_OF_DAY);
        	dayofmonth=(" ")+startCal.get(Calendar.DAY_OF_MONTH)+STRINGS[0];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        if(frequency.equals(STRINGS[62])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=(" ")+startCal.get(Calendar.HOUR_OF_DAY);
        	dayofmonth=(" ")+startCal.get(Calendar.DAY_OF_MONTH)+STRINGS[53];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];        	
    	}
        if(frequency.equals(STRINGS[58])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=STRINGS[26];
        	dayofmonth=STRINGS[26];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        if(frequency.equals(STRINGS[5])){
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=(" ")+startCal.get(Calendar.HOUR_OF_DAY);
        	dayofmonth=STRINGS[26];
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        if(frequency.equals(STRINGS[2])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=(" ")+startCal.get(Calendar.HOUR_OF_DAY);
        	dayofmonth=STRINGS[13];
        	month=STRINGS[26];
        	// Calendar numbers Sunday as 1, as Quartz does, so DAY_OF_WEEK can be used without
        	// conversion.
        	dayofweek=(" ")+startCal.get(Calendar.DAY_OF_WEEK);
    	}
        if(frequency.equals(STRINGS[24])) {
        	second=second.valueOf(startCal.get(Calendar.SECOND));
    		minutes=(" ")+startCal.get(Calendar.MINUTE);
        	hours=(" ")+startCal.get(Calendar.HOUR_OF_DAY);
        	dayofmonth=(" ")+startCal.get(Calendar.DAY_OF_MONTH);
        	month=STRINGS[26];
        	dayofweek=STRINGS[13];
    	}
        buffer.append(second).append(minutes).append(hours).append(dayofmonth).append(month).append(dayofweek);
        return buffer.toString();
    }
    
   
	/**
	 * The run time comes from the clock when this is called, so it depends on when the manager was
	 * first created. This method also starts the scheduler itself, before the constructor later
	 * sets it to standby.
	 */
	public void startSystemSchedules(){
	    try{
	    	JobDetail job = JobBuilder.newJob(AdCleanupJob.class).withIdentity(AdCleanupJob.class.getName(), STRINGS[60]).build();
	    	String cronString=cronString(new Date(), STRINGS[5]);
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(AdCleanupJob.class.getName()+STRINGS[39],STRINGS[23])
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
            scheduler.scheduleJob(job, trigger);
	    	scheduler.start();
	    } catch (Exception e){
	    	LOG.errorWithClassInfo("" , e, false, ScheduleManager.class);
	    }
	}
	
	public void startLogCleanupSchedulers(){
	    try{
	    	JobDetail job = JobBuilder.newJob(CleanLogFilesJob.class).withIdentity(CleanLogFilesJob.class.getName(), STRINGS[43]).build();
	    	// Like the other fixed cron jobs, the schedule is derived from the current time
	    	// through cronString.
	    	String cronString=cronString(new Date(), STRINGS[22]);
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(CleanLogFilesJob.class.getName()+STRINGS[35], STRINGS[28])
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
            scheduler.scheduleJob(job, trigger);
	    } catch (Exception e){
	    	LOG.errorWithClassInfo("" , e, false, ScheduleManager.class);
	    }
	}
	
	public void startDeleteTempDirScheduler(){
	    try{
	    	JobDetail job = JobBuilder.newJob(DeleteTempDirFilesJob.class).withIdentity(DeleteTempDirFilesJob.class.getName(), STRINGS[55]).build();
	    	String cronString=cronString(new Date(), STRINGS[5]);
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(DeleteTempDirFilesJob.class.getName()+STRINGS[11], STRINGS[41])
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronString)).build();
            scheduler.scheduleJob(job, trigger);
	    } catch (Exception e){
	    	LOG.errorWithClassInfo("" , e, false, ScheduleManager.class);
	    }
	}
	
	public void startClusterJob(){
	    try{
	    	JobDetail job = JobBuilder.newJob(ClusterJob.class).withIdentity(ClusterJob.class.getName(), CLUSTER_GROUP).build();
            // Fires every 30 seconds without end, starting as soon as the scheduler runs; the job
            // and the trigger share CLUSTER_GROUP.
            Trigger trigger =TriggerBuilder.newTrigger().withIdentity(ClusterJob.class.getName()+STRINGS[42], CLUSTER_GROUP)
            		.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(30).repeatForever())
                    .build();
            scheduler.scheduleJob(job, trigger);
	    } catch (Exception e){
	    	LOG.errorWithClassInfo("" , e, false, ScheduleManager.class);
	    }
	}
	
	public void startChatBotConfigUpdateJob(){
	    try{
	    	JobDetail job = JobBuilder.newJob(ChatBotConfigUpdateJob.class).withIdentity(ChatBotConfigUpdateJob.class.getName(), STRINGS[7]).build();
            // Fires once a minute without end; the trigger uses DEFAULT_TRIGGER_GROUP rather than
            // the job's group.
            Trigger trigger =TriggerBuilder.newTrigger().withIdentity(ChatBotConfigUpdateJob.class.getName()+STRINGS[12], DEFAULT_TRIGGER_GROUP)
            		.withSchedule(SimpleScheduleBuilder.repeatMinutelyForever())
                    .build();
            scheduler.scheduleJob(job, trigger);
	    } catch (Exception e){
	    	LOG.errorWithClassInfo("" , e, false, ScheduleManager.class);
	    }
	}

   /**
    * A shut-down Quartz scheduler cannot be started again, and the singleton keeps the same
    * reference, so later scheduling calls on it fail and are logged.
    */
   public void shutdown(){
       try{
           scheduler.shutdown();
       }catch(SchedulerException se){
           LOG.errorWithClassInfo("" , se, false, ScheduleManager.class);
       }
   }
   
   
    /**
     * Reports false both when no scheduler exists and when the query fails, so callers cannot tell
     * these cases apart from running.
     */
    public boolean isInStandbyMode(){
		try{
			if(scheduler!=null){
				return scheduler.isInStandbyMode();
			}
		}catch(SchedulerException se){
			LOG.errorWithClassInfo(STRINGS[27], se, false, ScheduleManager.class);
		}
		return false;
	}
   
   /**
    * Starts the scheduler only from standby; in any other state it only logs.
    */
   public void resume(){
       try{
    	   if(scheduler!=null && scheduler.isInStandbyMode()){
    		   scheduler.start();
    		   LOG.info(STRINGS[1]);
    	   }else
    		   LOG.info(STRINGS[14]) ;   
       }catch(SchedulerException se){
           LOG.errorWithClassInfo(STRINGS[33] , se, false, ScheduleManager.class);
       }
   }

    /**
     * Gets a scheduler from a new factory without going through getInstance, and runs ClusterJob
     * every second.
     */
    public static void main(String[] args){
        SchedulerFactory sf = new StdSchedulerFactory();
        try{
            Scheduler scheduler=sf.getScheduler();
            JobDetail job = JobBuilder.newJob(ClusterJob.class).withIdentity(ClusterJob.class.getName(), STRINGS[21]).build();
            SimpleTrigger trigger = TriggerBuilder.newTrigger().withIdentity(ClusterJob.class.getName()+ STRINGS[44], CLUSTER_GROUP)
                    .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever())
                    .build();
             scheduler.scheduleJob(job, trigger);
             scheduler.start();
        }catch(SchedulerException se){
            LOG.errorWithClassInfo("", se, false, ScheduleManager.class);
        }
    }
    /**
     * Holds 65 entries, filled once in the static initializer; the rest of the class refers to
     * them by index.
     */
    private static final String STRINGS[];
    // Decodes the length-prefixed, XOR-masked string table
    static {
        // Each chunk's length comes from the character just after the previous chunk, and each
        // decoded chunk becomes the next table entry in order. The loop covers two data blocks,
        // each with its own key and its own first chunk length.
        String[] decoded = new String[65];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = 2;
        int pos = -1;
        int key = 14;
        boolean lastBlock = false;
        while (true) {
            pos++;
            // pos was advanced past the length character, so the chunk starts at the first data
            // character.
            char[] ac = data.substring(pos, pos + partLength).toCharArray();
            for (int i1 = 0, j1 = ac.length; i1 < j1; i1++) {
                char c = ac[i1];
                int k1;
                switch (i1 % 7) {
                    case 0:
                        k1 = 14;
                        break;

                    case 1:
                        k1 = 20;
                        break;

                    case 2:
                        k1 = 95;
                        break;

                    case 3:
                        k1 = 4;
                        break;

                    case 4:
                        k1 = 12;
                        break;

                    case 5:
                        k1 = 2;
                        break;

                    default:
                        k1 = 60;
                        break;
                }
                // The mask is key XOR a constant chosen by position mod 7. For example, with key
                // 14 at position 1, the mask is 14 ^ 20 = 26.
                ac[i1] = (char) (c ^ (key ^ k1));
            }
            // Interned so equal entries share one instance.
            decoded[count++] = new String(ac).intern();
            // Reads the next chunk length from the character after this chunk and keeps going
            // while data remain.
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // Switches to the second block, which has its own key and first chunk length; after
            // that block the loop ends.
            data = "";
            dataLength = data.length();
            partLength = 18;
            pos = -1;
            key = 65;
            lastBlock = true;
        }
        STRINGS = decoded;
        // Assigned only once the table is filled, because these static finals and the logger name
        // all come from it.
        TRIGGER_NAME_SUFFIX = STRINGS[48];
        DEFAULT_TRIGGER_GROUP = STRINGS[40];
        CLUSTER_GROUP = STRINGS[29];
        LOG = LogManager.getLogger(STRINGS[51]);
    }
}
