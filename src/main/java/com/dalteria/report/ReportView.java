/*
 * A collection view that also carries query counts per week, day and hour as plain ints, each zero
 * until set.
 */
package com.dalteria.report;

import com.dalteria.admin.view.CollectionView;

public class ReportView extends CollectionView {

	private int queriesPerWeek;
	private int queriesPerDay;
	private int queriesPerHour;
	
	public int getQueriesPerWeek() {
		return queriesPerWeek;
	}
	public void setQueriesPerWeek(int queriesPerWeek) {
		this.queriesPerWeek = queriesPerWeek;
	}
	public int getQueriesPerDay() {
		return queriesPerDay;
	}
	public void setQueriesPerDay(int queriesPerDay) {
		this.queriesPerDay = queriesPerDay;
	}
	public int getQueriesPerHour() {
		return queriesPerHour;
	}
	public void setQueriesPerHour(int queriesPerHour) {
		this.queriesPerHour = queriesPerHour;
	}

	
	
}
