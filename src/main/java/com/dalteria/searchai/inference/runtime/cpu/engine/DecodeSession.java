/*
 * Holds everything one decode request needs while it runs: the runner, its KV cache, state and
 * workspace, the sink that receives tokens, and the text built so far. Fields are package-visible,
 * and inputs, outputs, position, generated and status are non-final, so engine code can advance
 * them in place. The latch lets another thread block until the request is counted down once.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.util.concurrent.CountDownLatch;

/**
 * State for one in-flight decode request: its {@link DecodeState}, the next-position
 * activations, accumulated text, and a completion latch.
 */
final class DecodeSession {

    final MoeGgufRunner runner;
    final DecodeState state;
    final DecodeWorkspace workspace;
    final int limit;
    final MoeGgufRunner.TokenSink sink;
    final int eosId;
    /** Accumulated text. */
    final StringBuilder text = new StringBuilder();

    float[] inputs;   // next-position activations
    float[] outputs;
    int position;
    int generated = 0;

    String status = DEFAULT_STATUS;
    /**
     * Count of one, so a single countDown releases every thread waiting in await.
     */
    final CountDownLatch done = new CountDownLatch(1);

    DecodeSession(MoeGgufRunner runner, float[] inputs, int position, KvCache kvCache,
                  DecodeState state, DecodeWorkspace workspace, int limit,
                  MoeGgufRunner.TokenSink sink, int eosId) {
        this.runner = runner;
        this.inputs = inputs;
        this.position = position;
        this.kvCache = kvCache;
        this.state = state;
        this.workspace = workspace;
        this.limit = limit;
        this.sink = sink;
        this.eosId = eosId;
    }

    private static final String DEFAULT_STATUS;

    static {
        char[] chars = "".toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int key;
            switch (idx % 7) {
                case 0: key = 67; break;
                case 1: key = 73; break;
                case 2: key = 83; break;
                case 3: key = 121; break;
                case 4: key = 121; break;
                case 5: key = 17; break;
                default: key = 44; break;
            }
            chars[idx] = (char) (chars[idx] ^ (71 ^ key));
        }
        DEFAULT_STATUS = new String(chars).intern();
    }

    /**
     * Declared after the static block, yet still a blank final: the constructor's assignment is
     * its only write.
     */
    final KvCache kvCache;
}
