/*
 * A JSON-bound holder for chatbot settings from the admin UI. Here it only nests ChatBotPrompts:
 * three independent prompt texts with plain getters and setters and no checks of their own.
 */
package com.dalteria.searchai.chatbot;

/** Settings of a chatbot as the admin UI sends them. */
public class ChatBotSettings {

    /** The primary prompts of a chatbot; a prompt left null is not changed, an empty one reverts to the default. */
    public static class ChatBotPrompts {
        private String standaloneQuestion;
        private String prompt;
        private String questionClassifier;

        public String getStandaloneQuestion() { return standaloneQuestion; }
        public void setStandaloneQuestion(String standaloneQuestion) { this.standaloneQuestion = standaloneQuestion; }

        public String getPrompt() { return prompt; }
        public void setPrompt(String prompt) { this.prompt = prompt; }

        public String getQuestionClassifier() { return questionClassifier; }
        public void setQuestionClassifier(String questionClassifier) { this.questionClassifier = questionClassifier; }
    }
}
