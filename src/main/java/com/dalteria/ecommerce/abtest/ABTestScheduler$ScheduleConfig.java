package com.dalteria.ecommerce.abtest;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;

// ========== Data Classes ==========

public class ABTestScheduler$ScheduleConfig {
	public ABTestScheduler$ScheduleType type;
	public Instant scheduledTime;
	public LocalTime dailyTime;
	public DayOfWeek weeklyDay;

	public static ABTestScheduler$ScheduleConfig once(Instant time) {
		ABTestScheduler$ScheduleConfig config = new ABTestScheduler$ScheduleConfig();
		config.type = ABTestScheduler$ScheduleType.ONCE;
		config.scheduledTime = time;
		return config;
	}

	public static ABTestScheduler$ScheduleConfig daily(LocalTime time) {
		ABTestScheduler$ScheduleConfig config = new ABTestScheduler$ScheduleConfig();
		config.type = ABTestScheduler$ScheduleType.DAILY;
		config.dailyTime = time;
		return config;
	}

	public static ABTestScheduler$ScheduleConfig weekly(DayOfWeek day, LocalTime time) {
		ABTestScheduler$ScheduleConfig config = new ABTestScheduler$ScheduleConfig();
		config.type = ABTestScheduler$ScheduleType.WEEKLY;
		config.weeklyDay = day;
		config.dailyTime = time;
		return config;
	}
}
