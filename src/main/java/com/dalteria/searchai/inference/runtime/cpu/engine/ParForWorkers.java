package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

final class ParForWorkers {
        private final Thread[] threads;
        private volatile int generation = 0;
        // Written before the generation bump; workers read them only after observing a new
        // generation, so every worker sees the total/body of the current dispatch.
        private volatile int limit;
        private volatile ParFor.Range range;
        private final AtomicInteger active = new AtomicInteger(0);
        private static final String threadNamePrefix;

        static {
            char[] chars = "".toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int key;
                switch (idx % 7) {
                    case 0: key = 91; break;
                    case 1: key = 117; break;
                    case 2: key = 32; break;
                    case 3: key = 4; break;
                    case 4: key = 77; break;
                    case 5: key = 61; break;
                    default: key = 28; break;
                }
                chars[idx] = (char) (chars[idx] ^ (14 ^ key));
            }
            threadNamePrefix = new String(chars).intern();
        }

        ParForWorkers() {
            threads = new Thread[ParFor.workerCap - 1];
            for (int w = 1; w < ParFor.workerCap; w++) {
                final int tid = w;
                final var thread = new Thread(() -> workerLoop(tid), threadNamePrefix + tid);
                thread.setDaemon(true);
                threads[w - 1] = thread;
                thread.start();
            }
        }

        private void runChunk(int tid) {
            int chunk = (limit + ParFor.workerCap - 1) / ParFor.workerCap;  // ceil division
            int from = tid * chunk, to = Math.min(limit, from + chunk);
            if (from < to) range.run(from, to);
        }

        private void workerLoop(int tid) {
            int lastSeen = 0;
            while (true) {
                int spins = 0;
                while (generation == lastSeen) {             // acquire-load: cheap, no CAS
                    if (++spins < 800) Thread.onSpinWait();  // spin briefly
                    else LockSupport.park(this);             // then park; unpark() from dispatch wakes
                }
                lastSeen = generation;
                try { runChunk(tid); }
                catch (Throwable t) { /* swallow: the decrement below MUST run, or the dispatcher spins forever */ }
                finally { active.decrementAndGet(); }        // this worker's writes → caller's acquire-read
            }
        }

        void dispatch(int total, ParFor.Range body) {
            range = body;                                          // publish body + total for this generation
            limit = total;                            // (published by the increment below)
            active.set(ParFor.workerCap);                           // all workers participate (some may get 0 rows)
            generation++;                                          // RELEASE publish (volatile write)
            for (var thread : threads) LockSupport.unpark(thread);      // wake parked workers (no-op if already unparked)
            try { runChunk(0); }                             // caller owns chunk 0; always decrements even if the body throws
            finally { active.decrementAndGet(); }
            while (active.get() != 0) Thread.onSpinWait();               // ACQUIRE: all workers' writes now visible
        }

    }
