package com.dalteria.searchai.agents.notification;

/**
     * Validation result holder.
     */
    public class AgentNotificationService$ValidationResult {
        private final boolean valid;
        private final String errorMessage;

        public AgentNotificationService$ValidationResult(boolean valid, String errorMessage) {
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
