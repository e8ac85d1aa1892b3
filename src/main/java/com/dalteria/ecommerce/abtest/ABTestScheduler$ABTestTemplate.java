package com.dalteria.ecommerce.abtest;

/** A reusable A/B test definition: the two ranking configurations and the test settings. */
public class ABTestScheduler$ABTestTemplate {
	public final String id;
	public final String name;
	public final String description;
	public final ProductSearchConfig controlConfig;
	public final ProductSearchConfig variantConfig;
	public final ABTestScheduler$TestSettings settings;

	public ABTestScheduler$ABTestTemplate(String id, String name, String description, ProductSearchConfig controlConfig,
			ProductSearchConfig variantConfig, ABTestScheduler$TestSettings settings) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.controlConfig = controlConfig;
		this.variantConfig = variantConfig;
		this.settings = settings != null ? settings : new ABTestScheduler$TestSettings();
	}
}
