/*
 * Records whether native inference can run here: a usable flag, the chosen backend, a device name,
 * a reason and a diagnostics map. Instances come only from the two factories, which set the flag
 * and backend together. A separate static string array, shared by all callers, is read and
 * replaced through a getter and setter and starts with four slots.
 */
package com.dalteria.searchai.inference.hardware;

import com.dalteria.searchai.inference.NativeInferenceBackend;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable result describing whether native inference is usable on this host, the backend that was
 * selected, and diagnostic detail.
 */
public final class NativeInferenceAvailability {

  private final boolean available;
  private final NativeInferenceBackend backend;
  private final String device;
  private final String reason;
  private final Map<String, Object> diagnostics;

  private NativeInferenceAvailability(boolean available, NativeInferenceBackend backend,
      String device, String reason, Map<String, Object> diagnostics) {
    this.available = available;
    this.backend = backend;
    // Null device or reason becomes an empty string, so these accessors never return null.
    this.device = device == null ? "" : device;
    this.reason = reason == null ? "" : reason;
    // A null map becomes a new empty insertion-ordered map; any other map is stored as given.
    this.diagnostics = diagnostics == null ? new LinkedHashMap<>() : diagnostics;
  }

  public static NativeInferenceAvailability available(NativeInferenceBackend backend, String device,
      Map<String, Object> diagnostics) {
    return new NativeInferenceAvailability(true, backend, device, "", diagnostics);
  }

  public static NativeInferenceAvailability unavailable(String reason,
      Map<String, Object> diagnostics) {
    // Unavailable results always carry backend NONE and an empty device.
    return new NativeInferenceAvailability(false, NativeInferenceBackend.NONE, "", reason,
        diagnostics);
  }

  public boolean available() {
    return available;
  }

  public NativeInferenceBackend backend() {
    return backend;
  }

  public String device() {
    return device;
  }

  public String reason() {
    return reason;
  }

  public Map<String, Object> diagnostics() {
    return diagnostics;
  }


  private static String[] state;

  static {
    // The field has no initializer, so at class load this finds null and installs an array of four
    // null entries.
    if (getState() == null) {
      setState(new String[4]);
    }
  }

  public static void setState(String[] state) {
    NativeInferenceAvailability.state = state;
  }

  public static String[] getState() {
    return state;
  }

}
