package com.dalteria.ecommerce.abtest;

public enum ABTestScheduler$PipelineStatus {
	CREATED, RUNNING, COMPLETED, FAILED
}
