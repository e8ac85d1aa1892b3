package com.dalteria.ecommerce.abtest;

public enum ABTestScheduler$ScheduleStatus {
	SCHEDULED, COMPLETED, CANCELLED
}
