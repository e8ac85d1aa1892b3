package com.dalteria.logging;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Index Lifecycle Management (ILM) Scheduler for automated index retention policy execution.
 * 
 * <p>This scheduler runs the OpenSearch ILM retention policy at a configured daily time.</p>
 * 
 * <p><b>Features:</b></p>
 * <ul>
 *   <li>Runs at configurable daily times (e.g., 02:00 AM)</li>
 *   <li>Uses OpenSearch ILM policy to manage retention</li>
 *   <li>Non-blocking scheduling using ScheduledExecutorService</li>
 *   <li>Can be manually triggered for immediate retention check</li>
 * </ul>
 * 
 * @see OpenSearchILMManager
 */
public class ILMScheduler {
    
    private static final SBLogger logger;
    
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static ScheduledExecutorService executor = null;
    private static ScheduledFuture<?> scheduledTask = null;
    
    // Scheduled time configuration (hour in 24-hour format)
    private static int hour = 2;      // Default: 2 AM
    private static int minute = 0;    // Default: :00 minutes
    private static long intervalHours = 24;  // Run once per day by default
    
    private ILMScheduler() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Start the ILM scheduler with daily execution.
     * 
     * The scheduler will run at the configured time each day to apply the
     * OpenSearch ILM policy. If already running, this method returns without action.
     */
    public static synchronized void start() {
        if (running.get()) {
            logger.info(messages[23]);
            return;
        }
        
        try {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, messages[6]);
                t.setDaemon(true);
                return t;
            });
            
            // Calculate initial delay to next scheduled hour:minute
            long initialDelayMinutes = minutesUntilNextRun();
            
            // Schedule daily execution
            scheduledTask = executor.scheduleAtFixedRate(
                ILMScheduler::runScheduledRetention,
                initialDelayMinutes,
                intervalHours * 60,  // Convert hours to minutes
                TimeUnit.MINUTES
            );
            
            running.set(true);
            LocalDateTime nextRun = LocalDateTime.now().plusMinutes(initialDelayMinutes);
            logger.info(messages[0] + nextRun);
            logger.info(messages[9] + intervalHours + messages[17] + String.format(messages[1], hour, minute));
            
        } catch (Exception e) {
            logger.error(messages[14] + e.getMessage(), e);
        }
    }
    
    /**
     * Stop the ILM scheduler gracefully.
     * 
     * Any currently executing retention task will be allowed to complete,
     * but no new executions will be scheduled. This method blocks until
     * the scheduler has stopped or the timeout expires.
     */
    public static synchronized void stop() {
        if (!running.get()) {
            return;
        }
        
        try {
            if (scheduledTask != null) {
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
            
            if (executor != null) {
                executor.shutdown();
                
                // Wait up to 10 seconds for graceful shutdown
                try {
                    if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                executor = null;
            }
            
            running.set(false);
            logger.info(messages[5]);
            
        } catch (Exception e) {
            System.err.println(messages[8] + e.getMessage());
        }
    }
    
    /**
     * Check if the scheduler is currently running.
     * 
     * @return true if the scheduler is running
     */
    public static boolean isRunning() {
        return running.get();
    }
    
    /**
     * Set the daily execution time.
     * 
     * @param hour Hour in 24-hour format (0-23)
     * @param minute Minute (0-59)
     */
    public static void setScheduledTime(int hour, int minute) {
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException(messages[24]);
        }
        if (minute < 0 || minute > 59) {
            throw new IllegalArgumentException(messages[4]);
        }
        
        ILMScheduler.hour = hour;
        ILMScheduler.minute = minute;
        
        // If running, need to restart to apply new time
        boolean wasRunning = running.get();
        if (wasRunning) {
            stop();
            start();
        }
        
        // Save configuration
        saveConfigInBackground();
    }
    
    /**
     * Set the execution interval in hours.
     * 
     * @param hours Interval in hours (minimum 1, default 24 for daily)
     */
    public static void setIntervalHours(long hours) {
        if (hours < 1) {
            throw new IllegalArgumentException(messages[19]);
        }
        
        ILMScheduler.intervalHours = hours;
        
        // If running, need to restart to apply new interval
        boolean wasRunning = running.get();
        if (wasRunning) {
            stop();
            start();
        }
        
        // Save configuration
        saveConfigInBackground();
    }
    
    /**
     * Get the current scheduler configuration.
     * 
     * @return Map containing scheduler time, interval, and status information
     */
    public static Map<String, Object> getScheduleInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put(messages[21], running.get());
        info.put(messages[12], String.format(messages[15], hour, minute));
        info.put(messages[26], intervalHours);
        
        if (running.get() && scheduledTask != null) {
            long nextRunMinutes = scheduledTask.getDelay(TimeUnit.MINUTES);
            LocalDateTime nextRun = LocalDateTime.now().plusMinutes(nextRunMinutes);
            info.put(messages[22], nextRun.toString());
            info.put(messages[10], nextRunMinutes);
        }
        
        return info;
    }
    
    /**
     * Manually trigger retention policy immediately, regardless of schedule.
     * 
     * The execution is performed synchronously on the calling thread.
     * 
     * @return The result of the retention policy application, or 0 on failure
     */
    public static int triggerRetentionNow() {
        logger.info(messages[2]);
        return applyRetentionNow();
    }
    
    /**
     * Calculate minutes until next scheduled retention run.
     * 
     * @return Minutes until next run
     */
    private static long minutesUntilNextRun() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextRun = now.with(LocalTime.of(hour, minute));
        
        // If next run time has already passed today, schedule for tomorrow
        if (now.isAfter(nextRun)) {
            nextRun = nextRun.plusDays(1);
        }
        
        return Duration.between(now, nextRun).toMinutes();
    }
    
    /**
     * Execute the scheduled ILM policy application.
     * 
     * This method is called by the scheduler at each scheduled interval.
     */
    private static void runScheduledRetention() {
        try {
            logger.info(messages[16] + LocalDateTime.now());
            
            int result = OpenSearchILMManager.applyRetentionPolicy();
            
            logger.info(messages[29] + result + messages[18]);
            
            // Also ensure template is up to date
            OpenSearchILMManager.createLogIndexTemplate();
            
        } catch (Exception e) {
            logger.error(messages[11] + e.getMessage(), e);
        }
    }
    
    /**
     * Apply the ILM policy immediately.
     * 
     * @return The result of the retention policy application, or 0 on failure
     */
    private static int applyRetentionNow() {
        try {
            logger.info(messages[3] + LocalDateTime.now());
            
            int result = OpenSearchILMManager.applyRetentionPolicy();
            
            logger.info(messages[27] + result + messages[28]);
            return result;
            
        } catch (Exception e) {
            logger.error(messages[13] + e.getMessage(), e);
            return 0;
        }
    }
    
    /**
     * Save current scheduler configuration in background.
     * Called internally after changing the scheduled time or interval.
     */
    private static void saveConfigInBackground() {
        if (LoggingConfigPersistence.isInitialized()) {
            Thread saveThread = new Thread(() -> {
                try {
                    LoggingConfigPersistence.saveConfiguration();
                } catch (Exception e) {
                    System.err.println(messages[20] + e.getMessage());
                }
            }, messages[25]);
            saveThread.setDaemon(true);
            saveThread.start();
        }
    }
    
    private static final String[] messages;
    static {
        // Decode the message table: two encoded blocks of length-prefixed parts,
        // each character XORed with the block key and a position-dependent mask
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int partLength = '3';
        int key = 122;
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 44;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < dataLength) {
                partLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = data.length();
            partLength = '\t';
            key = 127;
            offset = -1;
        }
        messages = decoded;
        logger = LogManager.getLogger(messages[7]);
    }

}
