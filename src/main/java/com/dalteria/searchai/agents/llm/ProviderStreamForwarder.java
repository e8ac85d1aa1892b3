/*
 * Adapts a SearchAIModelProvider.StreamCallback to the LLMPlatform.StreamCallback interface,
 * passing every token, completion and error on to the wrapped delegate. Before forwarding,
 * completion and error events are logged through SearchAIModelProvider's shared logger, tagged
 * with the provider's task type and, on completion, with the response length. The log text comes
 * from a static string table that the class initializer builds before any callback can run.
 */
package com.dalteria.searchai.agents.llm;

import com.dalteria.searchai.chatbot.LLMPlatform;

import java.util.Objects;

/**
     * Wraps a SearchAIModelProvider.StreamCallback for a specific task.
     */
    class ProviderStreamForwarder implements LLMPlatform.StreamCallback {
        final SearchAIModelProvider.StreamCallback delegate;
        final SearchAIModelProvider provider;

        /**
         * The delegate is stored before the provider is checked, so a null provider throws
         * NullPointerException from the constructor; the delegate itself is not checked.
         */
        ProviderStreamForwarder(SearchAIModelProvider provider, SearchAIModelProvider.StreamCallback delegate) {
            this.delegate = delegate;
            Objects.requireNonNull(provider);
            this.provider = provider;
        }

        @Override
        public void onToken(String token) {
            delegate.onToken(token);
        }

        @Override
        public void onComplete(String fullResponse, int inputTokens, int outputTokens) {
            // When the provider reports no flags, a null response is logged as length 0; otherwise
            // the length is read straight from the response.
            String[] flags = SearchAIModelProvider.getFlags();
            int responseLength;
            if (flags == null) {
                responseLength = fullResponse != null ? fullResponse.length() : 0;
            } else {
                responseLength = fullResponse.length();
            }
            // Logging comes before the delegate call, so the line is written even if the
            // delegate's onComplete throws.
            SearchAIModelProvider.logger.info(messages[1] + provider.taskType + messages[3] + responseLength);
            delegate.onComplete(fullResponse, inputTokens, outputTokens);
        }

        @Override
        public void onError(Exception e) {
            // The exception is logged with the task type and its message, then handed unchanged to
            // the delegate.
            SearchAIModelProvider.logger.error(messages[2] + provider.taskType + messages[0] + e.getMessage() + "");
            delegate.onError(e);
        }

        private static final String[] messages;

        static {
            // Decodes the log message table chunk by chunk with a position-dependent XOR mask.
            String[] decoded = new String[4];
            int count = 0;
            String encoded = "";
            int encodedLength = ""
                    .length();
            // Length of the first chunk; after each chunk, the char that follows it in the encoded
            // text gives the next chunk's length.
            char chunkLength = '\b';
            int position = -1;
            decode: while (true) {
                // The key is reset to 77 for every chunk of the first source, and each result is
                // appended to decoded in order.
                int seed = 77;
                position++;
                String chunk = encoded.substring(position, position + chunkLength);
                int pass = -1;
                while (true) {
                    int currentPass = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int xorKey = seed;
                    int index = 0;
                    while (true) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            // Pass -1 (first source) moves on to its next chunk; pass 0 (second
                            // source) stores decoded into messages once its text is used up and
                            // ends the initializer.
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    messages = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue decode;
                                    }
                                    // When the first source runs out, state is reset for the
                                    // second source, whose first chunk is 31 chars long; the code
                                    // below then switches the key to 29 and sets pass 0.
                                    encoded = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u001f';
                                    position = -1;
                                    break;
                            }
                            seed = 29;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            pass = 0;
                            break;
                        }
                        char ch = chars[index];
                        int mask;
                        // Each char is XORed with the key combined with one of seven masks chosen
                        // by index mod 7; for example index 8 uses mask 121, so with key 77 the
                        // char is XORed with 77 ^ 121 = 52.
                        switch (index % 7) {
                            case 0:
                                mask = 65;
                                break;
                            case 1:
                                mask = 121;
                                break;
                            case 2:
                                mask = 39;
                                break;
                            case 3:
                                mask = 22;
                                break;
                            case 4:
                                mask = 67;
                                break;
                            case 5:
                                mask = 97;
                                break;
                            default:
                                mask = 16;
                                break;
                        }
                        chars[index] = (char) (ch ^ (xorKey ^ mask));
                        index++;
                    }
                }
            }
        }
    }
