/*
 * Serves text generation on the CPU. start loads the model file into a MoeGgufRunner once.
 * generate and generateStream render the prompt, turn the request options into sampling settings
 * and run the runner while holding one permit of a fair semaphore sized by maxInflight. A request
 * that finds no free permit waits up to queueTimeoutMs, or none at all when shedding is requested,
 * and then fails with an overload error. health and capabilities report the runner state and
 * configured limits, and shutdown drops the runner so that later requests fail.
 */
package com.dalteria.searchai.inference.runtime.cpu;

import com.dalteria.searchai.inference.NativeInferenceBackend;
import com.dalteria.searchai.inference.NativeInferenceCapabilities;
import com.dalteria.searchai.inference.NativeInferenceException;
import com.dalteria.searchai.inference.NativeInferenceHealth;
import com.dalteria.searchai.inference.NativeInferenceRequest;
import com.dalteria.searchai.inference.NativeInferenceResult;
import com.dalteria.searchai.inference.NativeTokenCallback;
import com.dalteria.searchai.inference.SearchAINativeInferenceRuntime;
import com.dalteria.searchai.inference.config.NativeInferenceConfig;
import com.dalteria.searchai.inference.hardware.NativeInferenceAvailability;
import com.dalteria.searchai.inference.runtime.NativePromptRenderer;
import com.dalteria.searchai.inference.runtime.cpu.engine.MoeGgufRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Text runtime on the CPU: loads the configured GGUF model into a {@link MoeGgufRunner} and serves up to
 * {@code maxInflight} generations at once; further requests wait up to {@code queueTimeoutMs} for a slot. A JSON
 * response format or guided-JSON request constrains the output to a JSON object or array.
 */
public final class CpuNativeInferenceRuntime implements SearchAINativeInferenceRuntime {
    private final NativeInferenceConfig config;
    private final NativeInferenceAvailability availability;
    /**
     * Fair, so waiting requests get permits in arrival order. It has at least one permit even when
     * maxInflight is zero or negative.
     */
    private final Semaphore slots;
    /**
     * Counts only generations that returned a result.
     */
    private final AtomicLong served = new AtomicLong();
    /**
     * Volatile so that request threads see the runner published by start or cleared by shutdown
     * without locking; readers copy it into a local once.
     */
    private volatile MoeGgufRunner runner;
    /**
     * Last load error or the shutdown note, reported by health and by the not-started error.
     */
    private volatile String failure = "";

    public CpuNativeInferenceRuntime(NativeInferenceConfig config, NativeInferenceAvailability availability) {
        this.config = config;
        this.availability = availability;
        this.slots = new Semaphore(Math.max(1, config.maxInflight()), true);
    }

    /** The configured model file: the model path, or {@code <modelsDir>/<model>.gguf}. */
    Path modelFile() throws NativeInferenceException {
        // Example: model "qwen" with modelsDir /m resolves to /m/qwen.gguf, and "qwen.gguf" gets
        // no second suffix. An explicit modelPath takes precedence over both.
        Path path = config.modelPath();
        if (path == null && config.modelsDir() != null && config.model() != null) {
            path = config.modelsDir().resolve(config.model().endsWith(".gguf") ? config.model() : config.model() + ".gguf");
        }
        if (path == null || !Files.isRegularFile(path)) {
            throw new NativeInferenceException("Model file not found: " + (path == null ? "(none configured)" : path));
        }
        return path;
    }

    @Override
    public synchronized void start() throws NativeInferenceException {
        // Synchronized with shutdown; a second start after a successful one does nothing.
        if (runner != null) {
            return;
        }
        if (!config.enableText()) {
            throw new NativeInferenceException("Text generation is disabled for provider " + config.providerKey());
        }
        // The runner is published only after init succeeds, so a failed load leaves health
        // reporting it unavailable, with the failure message.
        MoeGgufRunner r = new MoeGgufRunner(modelFile());
        try {
            r.init();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString keeps at least the class name.
            failure = e.getMessage() == null ? e.toString() : e.getMessage();
            throw new NativeInferenceException("Could not load model: " + failure, e);
        }
        runner = r;
        failure = "";
    }

    @Override
    public NativeInferenceHealth health() {
        // Reads the runner once, so available, modelLoaded and reason agree even if shutdown runs
        // at the same time.
        MoeGgufRunner r = runner;
        return NativeInferenceHealth.builder()
                .available(r != null)
                .backend(NativeInferenceBackend.CPU.wire())
                .device(availability.device())
                .model(config.model())
                .modelLoaded(r != null)
                .textEnabled(config.enableText())
                .visionEnabled(false)
                .maxContext(config.maxContext())
                .maxInflight(config.maxInflight())
                .reason(r != null ? "" : failure.isEmpty() ? "not started" : failure)
                .metrics(java.util.Map.of("served", served.get(), "inflight", config.maxInflight() - slots.availablePermits()))
                .build();
    }

    @Override
    public NativeInferenceCapabilities capabilities() {
        return new NativeInferenceCapabilities(config.enableText(), false, false, true,
                config.maxContext(), config.maxTokens(), config.maxInflight());
    }

    @Override
    public NativeInferenceResult generate(NativeInferenceRequest request) throws NativeInferenceException {
        return run(request, null);
    }

    @Override
    public void generateStream(NativeInferenceRequest request, NativeTokenCallback callback) throws NativeInferenceException {
        // Errors from run go to onError instead of being thrown, and onComplete runs only after a
        // successful result. Tokens reach onToken as the runner's sink while generation runs.
        NativeInferenceResult result;
        try {
            result = run(request, callback::onToken);
        } catch (NativeInferenceException e) {
            callback.onError(e);
            return;
        }
        callback.onComplete(result);
    }

    private NativeInferenceResult run(NativeInferenceRequest request, MoeGgufRunner.TokenSink sink) throws NativeInferenceException {
        // A local copy, so a concurrent shutdown cannot clear the runner in the middle of a
        // request.
        MoeGgufRunner r = runner;
        if (r == null) {
            throw new NativeInferenceException("CPU runtime is not started: " + failure);
        }
        // These checks run before acquire, so a rejected request never holds a permit.
        if (request.hasImages()) {
            throw new NativeInferenceException("Image input is not supported by the CPU text runtime");
        }
        if (request.guidedRegex() != null && !request.guidedRegex().isEmpty()) {
            throw new NativeInferenceException("Regex-guided output is not supported by the CPU text runtime");
        }
        // acquire sits outside the try, so a failed acquire never reaches the finally and releases
        // a permit it did not get.
        acquire(request);
        // Timing starts once the permit is held, so queue wait is not part of latencyMs.
        long start = System.nanoTime();
        try {
            MoeGgufRunner.Gen gen = r.generate(NativePromptRenderer.render(request), sampling(request), sink);
            served.incrementAndGet();
            return NativeInferenceResult.builder()
                    .text(gen.text())
                    .finishReason(gen.finish())
                    .promptTokens(gen.promptTokens())
                    .completionTokens(gen.genTokens())
                    .backend(NativeInferenceBackend.CPU.wire())
                    .model(request.model() != null ? request.model() : config.model())
                    .latencyMs(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start))
                    .build();
        } catch (RuntimeException e) {
            // Runtime failures from rendering or generation are rewrapped, so callers see only
            // NativeInferenceException; the finally still releases the permit.
            throw new NativeInferenceException("Generation failed: " + e.getMessage(), e);
        } finally {
            slots.release();
        }
    }

    private void acquire(NativeInferenceRequest request) throws NativeInferenceException {
        try {
            // shedOnOverload means a zero wait, so tryAcquire returns at once. A negative
            // configured timeout is clamped to zero.
            long wait = request.shedOnOverload() ? 0 : Math.max(0, config.queueTimeoutMs());
            if (!slots.tryAcquire(wait, TimeUnit.MILLISECONDS)) {
                throw new NativeInferenceException("All " + config.maxInflight() + " generation slots are busy",
                        new RejectedExecutionException("overloaded"));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before reporting the failure.
            Thread.currentThread().interrupt();
            throw new NativeInferenceException("Interrupted while waiting for a generation slot", e);
        }
    }

    /** Request decoding options, with the token budget capped by the provider's maximum. */
    MoeGgufRunner.Sampling sampling(NativeInferenceRequest request) {
        MoeGgufRunner.Sampling sp = new MoeGgufRunner.Sampling();
        // Example: with a provider maximum of 256, a request for 500 gets 256 and a request for
        // 100 gets 100; zero or a negative value gets 256.
        sp.maxTokens = request.maxTokens() > 0 ? Math.min(request.maxTokens(), config.maxTokens()) : config.maxTokens();
        sp.temperature = request.temperature();
        // A non-positive topP falls back to 1.0, as does a non-positive repetitionPenalty below;
        // the other values pass through unchanged.
        sp.topP = request.topP() > 0 ? request.topP() : 1.0;
        sp.topK = request.topK();
        sp.minP = request.minP();
        sp.repetitionPenalty = request.repetitionPenalty() > 0 ? request.repetitionPenalty() : 1.0;
        sp.frequencyPenalty = request.frequencyPenalty();
        sp.presencePenalty = request.presencePenalty();
        sp.seed = request.seed();
        sp.minTokens = request.minTokens();
        sp.ignoreEos = request.ignoreEos();
        sp.stops = request.stop();
        sp.stopTokenIds = request.stopTokenIds();
        sp.logitBias = request.logitBias();
        // && binds tighter than ||, so JSON mode is on for any guided-JSON request, or for a
        // response format whose type is not "text". "text".equals is false for null, so a format
        // without a type also turns it on.
        sp.jsonMode = request.guidedJson() != null || request.responseFormat() != null
                && !"text".equals(request.responseFormat().get("type"));
        return sp;
    }

    @Override
    public synchronized void shutdown() {
        // Requests already running keep the runner they copied and finish; only new requests fail
        // with "shut down".
        runner = null;
        failure = "shut down";
    }
}
