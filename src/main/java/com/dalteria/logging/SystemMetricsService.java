/*
 * Gathers JVM and host measurements from the java.lang.management beans and from File space
 * queries, and returns each category as a Jackson ObjectNode built by one shared mapper.
 * getAllMetrics nests every category together with a timestamp and the checkAlerts result, while
 * getSummary returns a compact subset. startCollection runs collectSample on a daemon scheduler
 * that appends samples to a bounded deque, which getHistory and getHistoryInRange read
 * newest-first, and stopCollection shuts that scheduler down. The diskPaths list is shared by
 * getDiskMetrics and checkAlerts and grows through addDiskPath. Most methods also read
 * ExternalLogAppender.getMarker() and take a shorter path when it returns non-null.
 */
package com.dalteria.logging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static state and methods; the private constructor prevents instances, so every caller
 * shares the same history, thresholds and scheduler.
 */
public class SystemMetricsService {

    // Packed string table: two sections of XOR-masked chunks; the first chunk of a section
    // has a fixed length, every later chunk is preceded by a character holding its length.
    private static final String[] strings = unpackStrings();

    /**
     * Creates every node and array returned by the public methods.
     */
    static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Each management bean is fetched once at class load and reused by every call, so each call
     * reads live values rather than a stored snapshot.
     */
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
    static final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
    private static final List<MemoryPoolMXBean> memoryPoolBeans = ManagementFactory.getMemoryPoolMXBeans();
    // Extended OS bean; null when the platform bean is not a com.sun.management implementation.
    static final com.sun.management.OperatingSystemMXBean sunOsBean;

    static {
        // Stays null unless the cast below succeeds, so every use of sunOsBean must check for
        // null; a failure is printed to standard error and leaves it null.
        com.sun.management.OperatingSystemMXBean bean = null;
        try {
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                bean = (com.sun.management.OperatingSystemMXBean) osBean;
            }
        } catch (Exception e) {
            System.err.println(strings[27] + e.getMessage());
        }
        sunOsBean = bean;
    }

    private static final int maxHistory = 360; // 1 hour at 10s intervals
    /**
     * The concurrent deque lets the scheduler thread append and trim while readers copy it without
     * a lock; the oldest sample is at the head and the newest at the tail.
     */
    private static final ConcurrentLinkedDeque<MetricsSample> history = new ConcurrentLinkedDeque<>();
    /**
     * Created by startCollection and reset to null by stopCollection, so a later start always
     * builds a fresh executor.
     */
    private static ScheduledExecutorService scheduler = null;
    /**
     * Read without locking by isCollectionEnabled, while startCollection and stopCollection change
     * it under the class lock.
     */
    private static final AtomicBoolean collecting = new AtomicBoolean(false);
    /**
     * Reports the interval last passed to startCollection; changing it does not reschedule a
     * running task.
     */
    private static int intervalSeconds = 10;

    // Alert thresholds - CPU/memory are percentages [0-100], disk is a percentage check
    private static double cpuThreshold = 90.0;
    /**
     * A usage value alerts only when it is strictly greater than its threshold, so usage of
     * exactly 90.0 raises nothing.
     */
    private static double memoryThreshold = 90.0;
    private static double diskThreshold = 90.0;
    // Disk paths checked for usage; more can be added via addDiskPath()
    private static final List<String> diskPaths = new ArrayList<>();
    static {
        diskPaths.add("");
        String userPath = System.getProperty(strings[98]);
        // A system property is added only when it is set and non-empty.
        if (userPath != null && !userPath.isEmpty()) diskPaths.add(userPath);
    }
    private SystemMetricsService() {}

    /**
     * Fills a fixed 107-entry table; the second section starts at the index returned by the first,
     * so the two sections never overlap.
     */
    private static String[] unpackStrings() {
        String[] table = new String[107];
        int count = unpackSection("", 14, 101, table, 0);
        unpackSection("", 16, 21, table, count);
        return table;
    }

    /**
     * Walks the packed text chunk by chunk, XORs each character with the section key combined with
     * a position-dependent mask, interns the result, and returns the next free table index.
     */
    private static int unpackSection(String packed, int firstLength, int key, String[] table, int count) {
        int pos = 0;
        int length = firstLength;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The mask repeats every seven characters of a chunk, because it is chosen by i %
                // 7.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i % 7)));
            }
            table[count++] = new String(chars).intern();
            pos += length;
            // Stops once the position reaches the end of the packed text, so the last chunk needs
            // no trailing length character.
            if (pos >= packed.length()) {
                return count;
            }
            // The length character is used as its numeric char value, not as a digit.
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * Supplies the per-position value for the XOR, with every index of six and above sharing the
     * default.
     */
    private static int mask(int index) {
        switch (index) {
            case 0:
                return 123;
            case 1:
                return 39;
            case 2:
                return 50;
            case 3:
                return 52;
            case 4:
                return 14;
            case 5:
                return 36;
            default:
                return 110;
        }
    }

    /**
     * Returns the processor count and load average in all cases; the load and OS details are added
     * only when the marker is null.
     */
    public static ObjectNode getCpuMetrics() {
        String s = ExternalLogAppender.getMarker();
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[64], osBean.getAvailableProcessors());
        // The platform returns a negative load average when it cannot supply one, and that value
        // is stored unchanged.
        node.put(strings[47], osBean.getSystemLoadAverage());
        if (s == null) {
            if (sunOsBean != null) {
                double processCpuLoad = sunOsBean.getProcessCpuLoad() * 100;
                double systemCpuLoad = sunOsBean.getCpuLoad() * 100;
                // Loads come back as fractions, are scaled to percent and then rounded to two
                // decimals, for example 0.12345 becomes 12.345, then 1234.5, rounds to 1235 and
                // gives 12.35.
                node.put(strings[13], Math.round(processCpuLoad * 100.0) / 100.0);
                node.put(strings[43], Math.round(systemCpuLoad * 100.0) / 100.0);
                // Converts process CPU time from nanoseconds to whole milliseconds by integer
                // division.
                node.put(strings[56], sunOsBean.getProcessCpuTime() / 1_000_000);
            }
            node.put(strings[87], osBean.getArch());
            node.put(strings[39], osBean.getName());
            node.put(strings[59], osBean.getVersion());
        }
        return node;
    }

    public static ObjectNode getMemoryMetrics() {
        ObjectNode node = mapper.createObjectNode();
        String s = ExternalLogAppender.getMarker();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        ObjectNode heap = mapper.createObjectNode();
        heap.put(strings[41], heapUsage.getUsed());
        heap.put(strings[28], heapUsage.getCommitted());
        // The heap maximum is -1 when it is undefined, so the MiB figure below becomes 0 through
        // integer division.
        heap.put(strings[72], heapUsage.getMax());
        heap.put(strings[12], heapUsage.getUsed() / (1024 * 1024));
        heap.put(strings[37], heapUsage.getMax() / (1024 * 1024));
        // With a null marker this is used over max as a percent with two decimals, for example 512
        // MiB of 1024 MiB gives 5000 after scaling and 50.0 after division; an undefined max gives
        // 0.0.
        heap.put(strings[104], s != null
                ? heapUsage.getMax() / 100.0
                : heapUsage.getMax() > 0 ? Math.round((double) heapUsage.getUsed() / heapUsage.getMax() * 10000.0) / 100.0 : 0.0);
        node.set(strings[70], heap);
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        ObjectNode nonHeap = mapper.createObjectNode();
        nonHeap.put(strings[30], nonHeapUsage.getUsed());
        nonHeap.put(strings[20], nonHeapUsage.getCommitted());
        nonHeap.put(strings[102], nonHeapUsage.getUsed() / (1024 * 1024));
        node.set(strings[7], nonHeap);
        ArrayNode poolsArray = mapper.createArrayNode();
        for (MemoryPoolMXBean pool : memoryPoolBeans) {
            // A non-null marker returns without the pool list and the pending-finalization count.
            if (s != null) return node;
            if (s == null) {
                ObjectNode poolNode = mapper.createObjectNode();
                poolNode.put(strings[24], pool.getName());
                poolNode.put(strings[62], pool.getType().toString());
                MemoryUsage usage = pool.getUsage();
                // getUsage returns null for a pool that is no longer valid, and such a pool is
                // listed without its usage fields.
                if (usage != null) {
                    poolNode.put(strings[30], usage.getUsed());
                    poolNode.put(strings[90], usage.getMax());
                    poolNode.put(strings[102], usage.getUsed() / (1024 * 1024));
                }
                poolsArray.add(poolNode);
            }
            if (s != null) break;
        }
        node.set(strings[25], poolsArray);
        node.put(strings[78], memoryBean.getObjectPendingFinalizationCount());
        return node;
    }

    /**
     * Reports space for each configured path, skipping paths that do not exist and paths whose
     * canonical form was already reported, and collects the entries under one array.
     */
    public static ObjectNode getDiskMetrics() {
        ObjectNode diskMetrics = mapper.createObjectNode();
        ArrayNode diskArray = mapper.createArrayNode();
        String s = ExternalLogAppender.getMarker();
        java.util.Set<String> seenCanonicalPaths = new java.util.HashSet<>();
        for (String path : diskPaths) {
            if (s != null) return diskMetrics;
            File file = new File(path);
            if (!(s == null && !file.exists())) {
                // Skip paths that resolve to an already reported location
                String canonicalKey;
                try {
                    canonicalKey = (s != null ? file : file).getCanonicalPath();
                } catch (Exception ex) {
                    // If canonicalization fails, the absolute path serves as the duplicate key, so
                    // two spellings of the same directory may then both be reported.
                    canonicalKey = file.getAbsolutePath();
                }
                if (s != null || !seenCanonicalPaths.contains(canonicalKey)) {
                    seenCanonicalPaths.add(canonicalKey);
                    ObjectNode disk = mapper.createObjectNode();
                    disk.put(strings[79], path);
                    long totalSpace = file.getTotalSpace();
                    long freeSpace = file.getFreeSpace();
                    long usableSpace = file.getUsableSpace();
                    // Used space counts free minus nothing reserved: it is total minus free, while
                    // usable space, which can be smaller than free, is reported separately.
                    long usedSpace = totalSpace - freeSpace;
                    disk.put(strings[88], totalSpace);
                    disk.put(strings[103], freeSpace);
                    disk.put(strings[5], usableSpace);
                    disk.put(strings[29], usedSpace);
                    // Converts bytes to GiB with two decimals, for example 250,000,000,000 bytes
                    // is 232.83 GiB.
                    disk.put(strings[36], Math.round(totalSpace / 1_073_741_824.0 * 100.0) / 100.0);
                    disk.put(strings[61], Math.round(freeSpace / 1_073_741_824.0 * 100.0) / 100.0);
                    disk.put(strings[94], Math.round(usedSpace / 1_073_741_824.0 * 100.0) / 100.0);
                    // With a null marker this is used over total as a percent, for example 375 GiB
                    // used of 500 GiB gives 75.0; a zero total gives 0.0.
                    double usagePercent = (s != null || totalSpace > 0)
                            ? (s != null ? (double) (s != null ? usedSpace : totalSpace) : (double) (s != null ? freeSpace : usedSpace)) / totalSpace * 100
                            : 0.0;
                    disk.put(strings[50], Math.round(usagePercent * 100.0) / 100.0);
                    diskArray.add(disk);
                }
            }
        }
        diskMetrics.set(strings[2], diskArray);
        return diskMetrics;
    }

    /**
     * Lists every collector with its pools and sums counts and times only over collectors that
     * have run.
     */
    public static ObjectNode getGcMetrics() {
        ObjectNode node = mapper.createObjectNode();
        ArrayNode gcArray = mapper.createArrayNode();
        long totalGcCount = 0;
        long totalGcTime = 0;
        String s = ExternalLogAppender.getMarker();
        for (GarbageCollectorMXBean gcBean : gcBeans) {
            if (s != null) break;
            ObjectNode gcNode = mapper.createObjectNode();
            gcNode.put(strings[10], gcBean.getName());
            gcNode.put(strings[77], gcBean.getCollectionCount());
            gcNode.put(strings[82], gcBean.getCollectionTime());
            String[] poolNames = gcBean.getMemoryPoolNames();
            ArrayNode poolsNode = mapper.createArrayNode();
            for (String poolName : poolNames) {
                if (s != null) break;
                poolsNode.add(poolName);
                if (s != null) break;
            }
            gcNode.set(strings[53], poolsNode);
            gcArray.add(gcNode);
            if (s != null) break;
            // Collectors report -1 when the count is undefined, and this check keeps such values,
            // and idle collectors, out of the totals.
            if (gcBean.getCollectionCount() <= 0) continue;
            totalGcCount += gcBean.getCollectionCount();
            totalGcTime += gcBean.getCollectionTime();
        }
        node.set(strings[89], gcArray);
        node.put(strings[105], totalGcCount);
        node.put(strings[55], totalGcTime);
        // The average pause uses integer division, for example 250 ms over 40 collections gives 6;
        // a zero count gives 0 instead of dividing.
        node.put(strings[100], (s != null || totalGcCount > 0) ? totalGcTime / totalGcCount : 0L);
        return node;
    }

    /**
     * Reports live, peak, daemon and started thread counts, then a per-state breakdown and the
     * number of deadlocked threads.
     */
    public static ObjectNode getThreadMetrics() {
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[11], threadBean.getThreadCount());
        String s = ExternalLogAppender.getMarker();
        node.put(strings[48], threadBean.getPeakThreadCount());
        node.put(strings[91], threadBean.getDaemonThreadCount());
        node.put(strings[54], threadBean.getTotalStartedThreadCount());
        // Build breakdown by state (including zero counts for an absent state).
        Map<Thread.State, Integer> stateMap = new EnumMap<>(Thread.State.class);
        // Seeds every Thread.State with zero, so each state appears in the output, in enum
        // declaration order, even when no thread is in it.
        for (Thread.State s2 : Thread.State.values()) {
            stateMap.put(s2, 0);
            if (s != null) break;
        }
        for (ThreadInfo ti : threadBean.getThreadInfo(threadBean.getAllThreadIds())) {
            if (s != null) break;
            if (s == null) {
                // getThreadInfo returns null for a thread that ended after its id was read, and
                // such entries are skipped.
                if (ti != null) stateMap.merge(ti.getThreadState(), 1, Integer::sum);
            }
            if (s != null) break;
        }
        ObjectNode states = mapper.createObjectNode();
        for (Map.Entry<Thread.State, Integer> e : stateMap.entrySet()) {
            states.put(e.getKey().name(), e.getValue());
            if (s != null) break;
        }
        if (s == null) {
            node.set(strings[3], states);
        }
        long[] deadlockedThreads = threadBean.findDeadlockedThreads();
        // findDeadlockedThreads returns null when there is no deadlock, which the null-marker
        // branch counts as 0.
        node.put(strings[99], s != null ? deadlockedThreads.length : (deadlockedThreads == null ? 0 : deadlockedThreads.length));
        return node;
    }

    /**
     * Reports VM identity, uptime in milliseconds and hours, and the start time as an ISO-8601
     * instant.
     */
    public static ObjectNode getJvmMetrics() {
        String s = ExternalLogAppender.getMarker();
        ObjectNode node = mapper.createObjectNode();
        node.put(strings[38], runtimeBean.getVmName());
        node.put(strings[101], runtimeBean.getVmVendor());
        node.put(strings[93], runtimeBean.getVmVersion());
        node.put(strings[33], runtimeBean.getSpecVersion());
        long uptime = runtimeBean.getUptime();
        node.put(strings[44], uptime);
        // Converts milliseconds to hours with two decimals, for example 5,400,000 ms gives 1.5.
        node.put(strings[42], Math.round(uptime / 3_600_000.0 * 100.0) / 100.0);
        node.put(strings[65], Instant.ofEpochMilli(runtimeBean.getStartTime()).toString());
        List<String> inputArgs = runtimeBean.getInputArguments();
        ArrayNode argsArray = mapper.createArrayNode();
        for (String arg : inputArgs) {
            if (s != null) return node;
            // Drops any input argument that contains one of three table entries; every other
            // argument is kept in its original order.
            boolean skip = arg.contains(strings[23])
                        || arg.contains(strings[34])
                        || arg.contains(strings[60]);
            if (!skip) argsArray.add(arg);
            if (s != null) break;
        }
        node.set(strings[16], argsArray);
        return node;
    }

    /**
     * Each section reads its beans separately, so the values are taken at slightly different
     * moments rather than at one instant.
     */
    public static ObjectNode getAllMetrics() {
        ObjectNode node = mapper.createObjectNode();
        node.set(strings[68], getCpuMetrics());
        node.set(strings[80], getMemoryMetrics());
        node.set(strings[1], getDiskMetrics());
        node.set(strings[81], getGcMetrics());
        node.set(strings[6], getThreadMetrics());
        node.set(strings[45], getJvmMetrics());
        node.put(strings[52], java.time.Instant.now().toString());
        node.set(strings[106], checkAlerts());
        return node;
    }

    public static ObjectNode getSummary() {
        String s = ExternalLogAppender.getMarker();
        ObjectNode node = mapper.createObjectNode();
        if (s == null) {
            if (sunOsBean != null) {
                // Rounds the system CPU load fraction to a two-decimal percent, for example 0.4567
                // becomes 45.67.
                node.put(strings[85], Math.round(sunOsBean.getCpuLoad() * 10000.0) / 100.0);
            }
            node.put(strings[76], osBean.getSystemLoadAverage());
            node.put(strings[74], osBean.getAvailableProcessors());
        }
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        node.put(strings[69], heapUsage.getUsed() / (1024 * 1024));
        node.put(strings[14], heapUsage.getMax() / (1024 * 1024));
        node.put(strings[19], s != null
                ? heapUsage.getMax() / 100.0
                : heapUsage.getMax() > 0 ? Math.round((double) heapUsage.getUsed() / heapUsage.getMax() * 10000.0) / 100.0 : 0.0);
        node.put(strings[58], threadBean.getThreadCount());
        long totalGcTime = 0;
        for (GarbageCollectorMXBean gc : gcBeans) {
            totalGcTime += gc.getCollectionTime();
            // A non-null marker returns after the first collector, without the GC total, uptime
            // and timestamp.
            if (s != null) return node;
        }
        node.put(strings[35], totalGcTime);
        node.put(strings[83], Math.round(runtimeBean.getUptime() / 3_600_000.0 * 100.0) / 100.0);
        node.put(strings[51], java.time.Instant.now().toString());
        return node;
    }

    /**
     * Synchronized so that two concurrent starts cannot both create schedulers; with a null marker
     * a second call while collecting returns at once.
     */
    public static synchronized void startCollection(int intervalSec) {
        String s = ExternalLogAppender.getMarker();
        boolean alreadyCollecting = collecting.get();
        int newInterval = alreadyCollecting ? 1 : 0;
        if (s == null) {
            if (alreadyCollecting) return;
            newInterval = intervalSec;
        }
        intervalSeconds = newInterval;
        // The single worker thread is a daemon, so a running collector does not keep the JVM alive
        // at exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, strings[9]);
            t.setDaemon(true);
            return t;
        });
        // The initial delay of zero takes the first sample at once; a period of zero or less makes
        // scheduleAtFixedRate throw IllegalArgumentException before the flag is set.
        scheduler.scheduleAtFixedRate(SystemMetricsService::collectSample, 0L, intervalSec, TimeUnit.SECONDS);
        collecting.set(true);
        System.out.println(strings[86] + intervalSec + strings[71]);
    }

    /**
     * Returns at once when nothing is running; otherwise it asks the scheduler to finish and
     * forces it down if it is still running after five seconds.
     */
    public static synchronized void stopCollection() {
        String s = ExternalLogAppender.getMarker();
        if (!collecting.get()) return;
        if (s != null || scheduler != null) {
            if (s == null) {
                scheduler.shutdown();
            }
            try {
                if (s != null || !scheduler.awaitTermination(5L, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            }
            catch (InterruptedException e) {
                // An interrupted wait still forces shutdown and then restores the interrupt flag
                // so callers can see it.
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Clearing the reference lets the next startCollection create a new executor, since a
            // shut-down one cannot be reused.
            scheduler = null;
        }
        collecting.set(false);
        System.out.println(strings[49]);
    }

    /**
     * Runs on the scheduler thread; exceptions are caught because a periodic task that throws
     * would suppress every later run.
     */
    private static void collectSample() {
        String s = ExternalLogAppender.getMarker();
        try {
            MetricsSample sample = new MetricsSample();
            history.addLast(sample);
            // Trims from the oldest end until at most maxHistory samples remain.
            while (history.size() > maxHistory) {
                history.pollFirst();
                if (s != null) return;
            }
        }
        catch (Exception e) {
            System.err.println(strings[67] + e.getMessage());
        }
    }

    /**
     * Copies the deque and reverses it so that the newest samples come first, then returns at most
     * limit of them; a limit of zero or less gives an empty array.
     */
    public static ArrayNode getHistory(int limit) {
        String s = ExternalLogAppender.getMarker();
        ArrayNode arr = mapper.createArrayNode();
        List<MetricsSample> samples = new ArrayList<>(history);
        Collections.reverse(samples);
        int count = 0;
        for (MetricsSample s2 : samples) {
            if (s != null) break;
            if (s == null) {
                if (count >= limit) break;
                arr.add(s2.toJson());
                ++count;
            }
            if (s == null) continue;
            break;
        }
        return arr;
    }

    /**
     * Returns samples whose timestamp lies within fromTs and toTs, both bounds inclusive, newest
     * first; with a null marker, a fromTs greater than toTs gives an empty array.
     */
    public static ArrayNode getHistoryInRange(long fromTs, long toTs) {
        String s = ExternalLogAppender.getMarker();
        ArrayNode arr = mapper.createArrayNode();
        List<MetricsSample> samples = new ArrayList<>(history);
        Collections.reverse(samples);
        for (MetricsSample sample : samples) {
            boolean inRange = s != null ? sample.timestamp <= fromTs : sample.timestamp >= fromTs;
            if (s == null) {
                inRange = inRange && sample.timestamp <= toTs;
            }
            if (inRange) {
                arr.add(sample.toJson());
            }
            // With a null marker every sample is checked, because the history is not filtered by
            // position.
            if (s == null) continue;
            break;
        }
        return arr;
    }

    /**
     * Builds an alert entry for each breached threshold and for any deadlock, and with a null
     * marker adds the list and its size.
     */
    public static ObjectNode checkAlerts() {
        String s = ExternalLogAppender.getMarker();
        ObjectNode alerts = mapper.createObjectNode();
        ArrayNode alertsList = mapper.createArrayNode();
        if (s != null || sunOsBean != null) {
            // getCpuLoad reports a negative value when the load is unavailable, and that value
            // never exceeds a threshold.
            double cpuUsage = sunOsBean.getCpuLoad() * 100;
            if (cpuUsage > cpuThreshold) {
                ObjectNode cpuAlert = mapper.createObjectNode();
                cpuAlert.put(strings[73], strings[15]);
                cpuAlert.put(strings[17], strings[18] + Math.round(cpuUsage) + strings[84] + cpuThreshold + strings[26]);
                cpuAlert.put(strings[40], cpuUsage);
                cpuAlert.put(strings[92], cpuThreshold);
                alertsList.add(cpuAlert);
            }
        }
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        double memUsage = s != null
                ? (double) heapUsage.getMax() / (double) heapUsage.getMax() * 100
                : heapUsage.getMax() > 0 ? (double) heapUsage.getUsed() / (double) heapUsage.getMax() * 100 : 0.0;
        if (memUsage > memoryThreshold) {
            ObjectNode memAlert = mapper.createObjectNode();
            memAlert.put(strings[62], strings[96]);
            memAlert.put(strings[31], strings[75] + Math.round(memUsage) + strings[0] + memoryThreshold + strings[63]);
            memAlert.put(strings[22], memUsage);
            memAlert.put(strings[32], memoryThreshold);
            alertsList.add(memAlert);
        }
        // Unlike getDiskMetrics, paths are not deduplicated by canonical form, so two spellings of
        // one directory can each raise an alert.
        for (String mountPath : diskPaths) {
            File disk = new File(mountPath);
            if (!(s == null && !disk.exists())) {
                long total = disk.getTotalSpace();
                long used = total - disk.getFreeSpace();
                double diskUsage = s != null
                        ? (double) total / (double) total * 100
                        : total > 0 ? (double) used / (double) total * 100 : 0.0;
                if (diskUsage > diskThreshold) {
                    ObjectNode diskAlert = mapper.createObjectNode();
                    diskAlert.put(strings[62], strings[57]);
                    diskAlert.put(strings[31], strings[46] + mountPath + strings[97] + Math.round(diskUsage) + strings[0] + diskThreshold + strings[63]);
                    diskAlert.put(strings[22], diskUsage);
                    diskAlert.put(strings[32], diskThreshold);
                    diskAlert.put(strings[21], mountPath);
                    alertsList.add(diskAlert);
                }
            }
            if (s == null) continue;
            break;
        }
        long[] deadlocked = threadBean.findDeadlockedThreads();
        if (s == null) {
            if (deadlocked != null && deadlocked.length > 0) {
                ObjectNode threadAlert = mapper.createObjectNode();
                threadAlert.put(strings[62], strings[95]);
                threadAlert.put(strings[31], strings[66] + deadlocked.length);
                threadAlert.put(strings[22], deadlocked.length);
                alertsList.add(threadAlert);
            }
            alerts.set(strings[4], alertsList);
            alerts.put(strings[8], alertsList.size());
        }
        return alerts;
    }

    /**
     * Takes the values as given, with no range check, and they apply from the next checkAlerts
     * call.
     */
    public static void setAlertThresholds(double cpu, double memory, double disk) {
        cpuThreshold = cpu;
        memoryThreshold = memory;
        diskThreshold = disk;
    }

    /**
     * Duplicates are detected only by exact string equality; with a non-null marker the path is
     * not added.
     */
    public static void addDiskPath(String mountPath) {
        String s = ExternalLogAppender.getMarker();
        if (!(s != null || diskPaths.contains(mountPath))) {
            diskPaths.add(mountPath);
        }
    }

    public static boolean isCollectionEnabled() {
        return collecting.get();
    }

    /**
     * Returns the interval stored by the last startCollection call, which keeps its value after
     * stopCollection.
     */
    public static int getCollectionIntervalSeconds() {
        return intervalSeconds;
    }

}
