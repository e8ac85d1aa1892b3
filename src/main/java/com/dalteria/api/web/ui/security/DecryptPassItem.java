/*
 * Carries the single encrypted password value that the decrypt-pass endpoint reads from the JSON
 * request body.
 */
package com.dalteria.api.web.ui.security;

public class DecryptPassItem {
  private String encryptedPass;

  public String getEncryptedPass() {
    return encryptedPass;
  }

  public void setEncryptedPass(String encryptedPass) {
    this.encryptedPass = encryptedPass;
  }
}
