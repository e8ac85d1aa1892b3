package com.dalteria.ecommerce.abtest;

/** How often a scheduled test starts. */
public enum ABTestScheduler$ScheduleType {
	ONCE, DAILY, WEEKLY
}
