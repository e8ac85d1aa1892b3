/*
 * Delivers agent notifications over two channels from one shared singleton: JSON POSTs through a
 * reused HttpClient, and plain-text mail through Jakarta Mail. notifyJobResult is the main path.
 * It decides from the job whether this outcome is wanted and builds one payload. That payload is
 * then posted to the webhook or turned into an e-mail. Failures on that path are logged and
 * reported as false, not thrown. The SMTP settings are read once, when the singleton is created,
 * so later changes to the system properties have no effect.
 */
package com.dalteria.searchai.agents.notification;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.searchai.agents.schedule.ScheduledAgentJob;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends the notifications of the agents: JSON posts to webhooks and e-mails through SMTP. The SMTP server is read
 * from the system properties {@code dalteria.agents.smtp.host}, {@code .port}, {@code .username}, {@code .password}
 * and {@code .from}.
 */
public class AgentNotificationService {

	private static final SBLogger logger = LogManager.getLogger(AgentNotificationService.class.getName());
	private static final AgentNotificationService INSTANCE = new AgentNotificationService();
	/**
	 * Ten seconds bounds both the connection to a webhook and the whole request.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(10);
	/**
	 * Longer outputs are cut to this many characters plus "..." in both webhook payloads and
	 * e-mail bodies.
	 */
	private static final int MAX_TEXT = 2000;

	private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Read once at construction; with no host, sendEmail refuses every e-mail.
	 */
	final String smtpHost = System.getProperty("dalteria.agents.smtp.host");
	/**
	 * Defaults to 587; sendEmail always enables STARTTLS.
	 */
	final String smtpPort = System.getProperty("dalteria.agents.smtp.port", "587");
	final String smtpUsername = System.getProperty("dalteria.agents.smtp.username");
	final String smtpPassword = System.getProperty("dalteria.agents.smtp.password");
	final String smtpFrom = System.getProperty("dalteria.agents.smtp.from");

	public static AgentNotificationService getInstance() {
		return INSTANCE;
	}

	/** Posts the payload as JSON with the headers; true when the webhook answers 2xx. */
	public boolean sendWebhook(String url, Map<String, String> headers, Map<String, Object> payload)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(payload)));
		if (headers != null) {
			// Caller headers are added after Content-Type. HttpRequest.Builder.header adds a value
			// and does not replace one, so a caller's Content-Type is sent as a second value.
			headers.forEach(request::header);
		}
		// The response body is discarded; only the status class counts. Example: 204 / 100 = 2
		// means success, while 404 / 100 = 4 is logged and gives false.
		int status = httpClient.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
		if (status / 100 != 2) {
			logger.warn("Agent webhook " + url + " answered " + status);
		}
		return status / 100 == 2;
	}

	/** Posts a test event to the url; true when it answers 2xx. */
	public boolean testWebhook(String url) {
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("event", "test");
		payload.put("timestamp", Instant.now().toString());
		try {
			return sendWebhook(url, null, payload);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees the interruption after
			// getting false.
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception e) {
			logger.warn("Agent webhook test of " + url + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Tells the job's webhook or e-mail recipients how a run ended, when the job asks for it for that outcome.
	 * Returns whether a notification was sent.
	 */
	public boolean notifyJobResult(ScheduledAgentJob job, String executionId, boolean success, String output,
			String error) {
		// Nothing is sent when the type is missing or NONE, or when the job does not want this
		// outcome: a success needs notifyOnSuccess and a failure needs notifyOnFailure.
		if (job.getNotificationType() == null || job.getNotificationType() == ScheduledAgentJob.NotificationType.NONE
				|| (success ? !job.isNotifyOnSuccess() : !job.isNotifyOnFailure())) {
			return false;
		}
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("event", success ? "scheduled_job_succeeded" : "scheduled_job_failed");
		payload.put("jobId", job.getId());
		payload.put("jobName", job.getName());
		payload.put("agentName", job.getAgentName());
		payload.put("executionId", executionId);
		payload.put("success", success);
		// Only the output is truncated; the error text goes into the payload whole.
		payload.put("output", truncate(output));
		payload.put("error", error);
		payload.put("timestamp", Instant.now().toString());
		try {
			// Every type other than WEBHOOK that gets past the check above is handled as e-mail.
			if (job.getNotificationType() == ScheduledAgentJob.NotificationType.WEBHOOK) {
				// A webhook job without a URL gives false without sending any request.
				return job.getWebhookUrl() != null && sendWebhook(job.getWebhookUrl(), job.getWebhookHeaders(), payload);
			}
			String subject = subject(job, success);
			String body = "Job: " + job.getName() + "\nAgent: " + job.getAgentName() + "\nExecution: " + executionId
					+ "\nStatus: " + (success ? "SUCCESS" : "FAILED") + "\n\n"
					+ (success ? truncate(output) : "Error: " + error);
			return sendEmail(job.getEmailRecipients(), subject, body);
		} catch (InterruptedException e) {
			// Same interrupt handling as testWebhook.
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception e) {
			logger.warn("Notification of job " + job.getId() + " failed: " + e.getMessage());
			return false;
		}
	}

	/** The job's subject template with {jobName}, {agentName} and {status} filled in, or a default subject. */
	static String subject(ScheduledAgentJob job, boolean success) {
		String status = success ? "SUCCESS" : "FAILED";
		String template = job.getEmailSubjectTemplate();
		if (template == null || template.isBlank()) {
			return "Agent job " + job.getName() + ": " + status;
		}
		// Each placeholder is replaced wherever it occurs, and a null name becomes the text
		// "null". Example: the template "{jobName} {status}" for a failed job named daily gives
		// "daily FAILED".
		return template.replace("{jobName}", String.valueOf(job.getName()))
				.replace("{agentName}", String.valueOf(job.getAgentName())).replace("{status}", status);
	}

	private boolean sendEmail(List<String> recipients, String subject, String body) throws MessagingException {
		if (recipients == null || recipients.isEmpty() || smtpHost == null) {
			logger.warn("Agent e-mail not sent: no recipients or no SMTP server");
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", smtpPort);
		props.put("mail.smtp.starttls.enable", "true");
		// Authentication is on only with a non-empty username; a password alone does not turn it
		// on.
		boolean auth = smtpUsername != null && !smtpUsername.isEmpty();
		props.put("mail.smtp.auth", String.valueOf(auth));
		Session session = auth ? Session.getInstance(props, new SmtpAuthenticator(this)) : Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		// The sender falls back from the from property to the username, then to a fixed local
		// address.
		message.setFrom(new InternetAddress(smtpFrom != null ? smtpFrom : smtpUsername != null ? smtpUsername : "agents@localhost"));
		for (String recipient : recipients) {
			// A malformed address throws AddressException, a kind of MessagingException, before
			// anything is sent. notifyJobResult then logs it and returns false.
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
		}
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// Opens a connection to the SMTP server for this one message; true means the server took
		// it.
		Transport.send(message);
		return true;
	}

	private static String truncate(String text) {
		// Example: 2500 characters become the first 2000 plus "...", 2003 in all; null and short
		// texts pass through unchanged.
		return text == null || text.length() <= MAX_TEXT ? text : text.substring(0, MAX_TEXT) + "...";
	}

    /**
         * Validation result holder.
         */
        public static class ValidationResult {
            private final boolean valid;
            private final String errorMessage;

            public ValidationResult(boolean valid, String errorMessage) {
                this.valid = valid;
                this.errorMessage = errorMessage;
            }

            public boolean isValid() {
                return valid;
            }

            public String getErrorMessage() {
                return errorMessage;
            }

        }
}
