/*
 * Adapts native streaming events to a chat platform stream callback, passing tokens and errors
 * through and reducing a completed result to its text and token counts.
 */
package com.dalteria.searchai.inference;

import com.dalteria.searchai.chatbot.LLMPlatform;

import java.util.Objects;

/** Forwards {@link NativeTokenCallback} events to an {@link LLMPlatform.StreamCallback}. */
class StreamCallbackAdapter implements NativeTokenCallback {
      final LLMPlatform.StreamCallback callback;

      StreamCallbackAdapter(SearchAINativeProvider provider, LLMPlatform.StreamCallback callback) {
         this.callback = callback;
         // The provider is only null-checked, not stored, so a null provider fails construction.
         Objects.requireNonNull(provider);
      }

      @Override
      public void onToken(String token) {
         callback.onToken(token);
      }

      @Override
      public void onComplete(NativeInferenceResult result) {
         callback.onComplete(result.text(), result.promptTokens(), result.completionTokens());
      }

      @Override
      public void onError(Exception error) {
         // Replaces the interface default that rethrows, so failures reach the platform callback
         // instead of propagating.
         callback.onError(error);
      }
   }
