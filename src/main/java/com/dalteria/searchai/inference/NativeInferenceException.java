/*
 * Checked exception for native inference failures that carries a message and, when given, the
 * underlying cause, so callers must catch or declare it.
 */
package com.dalteria.searchai.inference;

public class NativeInferenceException extends Exception {
   private static final long serialVersionUID = 1L;

   public NativeInferenceException(String message) {
      super(message);
   }

   public NativeInferenceException(String message, Throwable cause) {
      super(message, cause);
   }
}
