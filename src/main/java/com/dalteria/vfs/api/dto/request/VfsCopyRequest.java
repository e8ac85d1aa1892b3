/*
 * Jackson-bound body holding two paths, from and to, as plain strings; unknown JSON properties are
 * ignored instead of failing the parse.
 */
package com.dalteria.vfs.api.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VfsCopyRequest {
    private String from;
    private String to;

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
}
