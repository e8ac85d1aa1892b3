/*
 * Jackson-bound body carrying a path, runtime, argument and input lists, an output directory, a
 * timeout, a network flag and a token, with unknown JSON properties ignored. Building an instance
 * also reads the static logger array held by VfsVolumeRequest and may set SBLogger state.
 */
package com.dalteria.vfs.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VfsExecRequest {
    private String path;
    private String runtime;
    /**
     * Both lists start empty, so their getters return null only if a setter is given null, for
     * example by an explicit JSON null.
     */
    private List<String> args = new ArrayList<>();
    private List<String> inputs = new ArrayList<>();
    private String outputDir;
    /**
     * timeoutSec stays 0 and allowNetwork false when the JSON omits them.
     */
    private int timeoutSec;
    private boolean allowNetwork;
    private String apiToken;

    public VfsExecRequest() {
        // Calling getLoggers first initializes VfsVolumeRequest, whose static block fills a null
        // array, so this branch runs only after setLoggers(null); it then sets SBLogger state to a
        // five-slot array of nulls.
        SBLogger[] loggers = VfsVolumeRequest.getLoggers();
        if (loggers == null) {
            SBLogger.setState(new String[5]);
        }
    }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getRuntime() { return runtime; }
    public void setRuntime(String runtime) { this.runtime = runtime; }
    public List<String> getArgs() { return args; }
    public void setArgs(List<String> args) { this.args = args; }
    public List<String> getInputs() { return inputs; }
    public void setInputs(List<String> inputs) { this.inputs = inputs; }
    public String getOutputDir() { return outputDir; }
    public void setOutputDir(String outputDir) { this.outputDir = outputDir; }
    public int getTimeoutSec() { return timeoutSec; }
    public void setTimeoutSec(int timeoutSec) { this.timeoutSec = timeoutSec; }
    public boolean isAllowNetwork() { return allowNetwork; }
    public void setAllowNetwork(boolean allowNetwork) { this.allowNetwork = allowNetwork; }
    public String getApiToken() { return apiToken; }
    public void setApiToken(String apiToken) { this.apiToken = apiToken; }
}
