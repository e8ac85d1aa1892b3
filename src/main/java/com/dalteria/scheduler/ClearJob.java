/*
 * Quartz job that reads a collection id from the job's data map and clears that collection through
 * the collection manager.
 */
package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that clears a collection.
 */
public class ClearJob implements Job {

    /**
     * Key under which the collection id is stored in the job data map; it is set once by the
     * static initializer below.
     */
    private static final String collectionIdKey;

    @Override
    public void execute(JobExecutionContext jdc) throws JobExecutionException {
        JobDataMap dataMap = jdc.getJobDetail().getJobDataMap();
        int collectionId = dataMap.getInt(collectionIdKey);
        CollectionManager.getInstance().getCollection(collectionId).clear();
    }

    // Decodes the job data key.
    static {
        char[] chars = "".toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 7) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 68;
                    break;
                case 4:
                    mask = 3;
                    break;
                case 5:
                    mask = 66;
                    break;
                default:
                    mask = 21;
                    break;
            }
            // Each character is XORed with 75 combined with a mask that repeats every seven
            // positions, so applying the same XOR again gives back the input.
            chars[k] = (char) (chars[k] ^ (75 ^ mask));
        }
        collectionIdKey = new String(chars).intern();
    }
}
