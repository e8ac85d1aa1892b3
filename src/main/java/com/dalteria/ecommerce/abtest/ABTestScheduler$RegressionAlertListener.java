package com.dalteria.ecommerce.abtest;

public interface ABTestScheduler$RegressionAlertListener {
	void onRegressionDetected(ABTestScheduler$RegressionAlert alert);
}
