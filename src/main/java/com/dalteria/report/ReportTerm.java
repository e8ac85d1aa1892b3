package com.dalteria.report;

import com.dalteria.index.SBLogger;

import java.io.Serializable;

/**
 * REPORT TERM stores a word & its appearance count
 *
 */
public class ReportTerm implements Comparable, Serializable
{	
	/**
	 * 1L Serial Version
	 */	
	private static final long serialVersionUID = 1L;
	
	private String term;
	
	private int count;
	
	/**
	 * Constructor initialize term & count of the report item.
	 * @param term
	 * @param count
	 */	
	public ReportTerm(String term, int count)
	{
		this.term = term;
		this.count = count;
		if (SBLogger.getStrings() == null) ESReportEngine.setLoggers(new SBLogger[3]);
	}	

	public String getTerm()
	{
		return term;
	}

	public void setTerm(String term)
	{
		this.term = term;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
	
	public void addCount()
	{
		this.count += 1;
	}
	
	/**
	 * Function compare to, orders terms by descending count
	 * @param object
	 */	
	@Override
	public int compareTo(Object object)
	{
		SBLogger[] loggers = ESReportEngine.getLoggers();
		int ret = 0;
		ReportTerm anotherTerm = (ReportTerm) object;
		if (loggers != null)
		{
			if(count > anotherTerm.count) ret = -1;
			else if (loggers != null && this.count == anotherTerm.count)
				ret = 0;
			else ret = 1;
		}
		else if (count < anotherTerm.count) ret = 1;
		return ret;
		}
}
