package com.dalteria.searchai.agents.schedule;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Builder for ScheduledAgentJob.
 */
public class ScheduledAgentJob$Builder {
    private final ScheduledAgentJob job = new ScheduledAgentJob();

    public ScheduledAgentJob$Builder id(String id) {
        job.id = id;
        return this;
    }

    public ScheduledAgentJob$Builder name(String name) {
        job.name = name;
        return this;
    }

    public ScheduledAgentJob$Builder description(String desc) {
        job.description = desc;
        return this;
    }

    public ScheduledAgentJob$Builder agentName(String name) {
        job.agentName = name;
        return this;
    }

    public ScheduledAgentJob$Builder query(String query) {
        job.query = query;
        return this;
    }

    public ScheduledAgentJob$Builder cronExpression(String cron) {
        job.cronExpression = cron;
        return this;
    }

    public ScheduledAgentJob$Builder status(ScheduledAgentJob.Status status) {
        job.status = status;
        return this;
    }

    public ScheduledAgentJob$Builder collection(String col) {
        job.collection = col;
        return this;
    }

    public ScheduledAgentJob$Builder collections(List<String> cols) {
        job.collections = cols;
        return this;
    }

    public ScheduledAgentJob$Builder parameters(Map<String, Object> params) {
        job.parameters = params;
        return this;
    }

    public ScheduledAgentJob$Builder notificationType(ScheduledAgentJob.NotificationType type) {
        job.notificationType = type;
        return this;
    }

    public ScheduledAgentJob$Builder webhookUrl(String url) {
        job.webhookUrl = url;
        return this;
    }

    public ScheduledAgentJob$Builder webhookHeaders(Map<String, String> headers) {
        job.webhookHeaders = headers;
        return this;
    }

    public ScheduledAgentJob$Builder emailRecipients(List<String> recipients) {
        job.emailRecipients = recipients;
        return this;
    }

    public ScheduledAgentJob$Builder emailSubjectTemplate(String template) {
        job.emailSubjectTemplate = template;
        return this;
    }

    public ScheduledAgentJob$Builder notifyOnSuccess(boolean notify) {
        job.notifyOnSuccess = notify;
        return this;
    }

    public ScheduledAgentJob$Builder notifyOnFailure(boolean notify) {
        job.notifyOnFailure = notify;
        return this;
    }

    public ScheduledAgentJob$Builder storeOutput(boolean store) {
        job.storeOutput = store;
        return this;
    }

    public ScheduledAgentJob$Builder outputIndexName(String index) {
        job.outputIndexName = index;
        return this;
    }

    public ScheduledAgentJob$Builder maxRuns(int max) {
        job.maxRuns = max;
        return this;
    }

    public ScheduledAgentJob$Builder expiresAt(Instant expires) {
        job.expiresAt = expires;
        return this;
    }

    public ScheduledAgentJob build() {
        return job;
    }
}
