package com.dalteria.scheduler;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This job clears log file older than 14 days
 *
 */
public class CleanLogFilesJob implements Job {

    private String logDir = "";
    private static final int retentionDays = 14;

    public List<File> getFiles() {
        boolean isMasterInstance = Schedule.isSuspended();
        logDir = CollectionManager.getRealBasePath() + File.separator + strings[2];
        File dir = new File(logDir);
        List<File> logFiles = new ArrayList<File>();

        for(File f : FileUtils.listFiles(dir, null, false)) {
            boolean containsPattern = f.getName().contains(strings[0]);

            if(!isMasterInstance && !containsPattern) {
                logFiles.add(f);
            }

            if(isMasterInstance)
                break;
        }

        if(SBLogger.getFlowState() == null)
            Schedule.setSuspended(!isMasterInstance);

        return logFiles;
    }

    @Override
    public void execute(JobExecutionContext arg0) throws JobExecutionException {
        deleteFilesOlderThanNdays();
    }

    public void deleteFilesOlderThanNdays() {

        boolean isMasterInstance = Schedule.isActive();
        File directory = new File(CollectionManager.getRealBasePath() + File.separator + strings[1]);
        if(isMasterInstance)
            if(!directory.exists()) {
                return;
            }
        File[] listFiles = directory.listFiles();
        long purgeTime = System.currentTimeMillis() - (retentionDays * 24 * 60 * 60 * 1000);
        for(File listFile : listFiles) {
            if(isMasterInstance) {
                if (listFile.lastModified() < purgeTime) {
                    if(!listFile.delete()) {
                        continue;
                    }
                }
            }
            if(!isMasterInstance)
                break;
        }
    }

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] table = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0005';
        int position = -1;
        while (true) {
            position++;
            char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chunk.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    case 4:
                        mask = 9;
                        break;
                    case 5:
                        mask = 63;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chunk[k] = (char) (chunk[k] ^ (34 ^ mask));
            }
            table[count++] = new String(chunk).intern();
            if ((position += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(position);
        }
        strings = table;
    }
}
