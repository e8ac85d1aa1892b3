/*
 * Pairs a Drupal content type's machine name with its display label in a mutable bean; both start
 * null and are stored without checks.
 */
package com.dalteria.scanner.akka.to.drupal;

public class DrupalContentType {

	private String machineName;

	private String label;

	public DrupalContentType() {
		super();

	}

	public String getMachineName() {
		return this.machineName;
	}

	public void setMachineName(final String machineName) {
		this.machineName = machineName;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

}
