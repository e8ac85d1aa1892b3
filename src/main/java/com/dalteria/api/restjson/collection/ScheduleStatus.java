/*
 * Schedule frequency and timestamp, both kept as raw strings with no parsing here; unknown JSON
 * keys are ignored and null fields are left out when written.
 */
package com.dalteria.api.restjson.collection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
class ScheduleStatus {
    

    /**
     * Both fields start null and have no annotation, so their JSON keys are "frequency" and
     * "timestamp" and they appear only once set.
     */
    private String frequency;
    private String timestamp;

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
    
}
