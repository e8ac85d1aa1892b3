package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

public final class ParFor {
    /** Pooled worker count. Try to leave one core free. */
    static final int workerCap = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);

    /** Full core count; sizes the shared pool and is divided among active fan-outs. */
    static final int coreCount = Math.max(1, Runtime.getRuntime().availableProcessors());

	private static int[] scratchLocal = new int[3];

    /** Active fan-out count; above one, {@link #run} divides the cores by it. */
    public static final AtomicInteger ACTIVE = new AtomicInteger(0);

    private static final int SERIAL_LIMIT = 800;

    /** Per-thread flag: while set, {@link #run} executes the body on the calling thread. */
    public static final ThreadLocal<Boolean> SERIAL = ThreadLocal.withInitial(() -> false);

    /** Shared compute pool and the dispatcher used while at most one fan-out is active. */
    static final ForkJoinPool pool = new ForkJoinPool(coreCount);
    static final ParForWorkers serialRunner = new ParForWorkers();

    /** Run {@code body(lo, hi)} over {@code [0, n)}; splits across the pool unless a single worker or the serial flag applies. */
    public static void run(int n, Range body) {
    	if (n <= 0) return;
    	if (workerCap <= 1 || SERIAL.get()) {
    		body.run(0, n);
    		return;
    	}
    	if (ACTIVE.get() <= 1) {
    		serialRunner.dispatch(n, body);
    		return;
    	}
        int threads = Math.min(Math.max(1, coreCount / ACTIVE.get()), n);
        if (threads <= 1) {
        	body.run(0, n);
        	return;
        }
        int tpc = (n + threads - 1) / threads;
        pool.invoke(new RangeTask(body, 0, n, tpc));
    }

	public static void setScratch(final int[] scratch) {
		scratchLocal = scratch;
	}
	
	public static int[] getScratch() {
		return scratchLocal;
	}

    public interface Range { void run(int lo, int hi); }
}
