/*
 * Runs when the duration combo box changes. It computes an expiry date and writes it both to the
 * owner's expiryDate and to its date field.
 */
package com.normenix.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import javax.swing.JComboBox;

import com.normenix.util.DateParser;

/**
 * Sets the expiry date of the licence being created from the chosen duration:
 * the first choice gives a year from today, the second a month.
 **/
class AmazonItem implements ActionListener
{
	final LicenseTool owner;

	AmazonItem(LicenseTool owner)
	{
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Index 0 means twelve months, and any other index means one month.
		int months = ((JComboBox) ev.getSource()).getSelectedIndex() == 0 ? 12 : 1;
		Calendar calendar = new GregorianCalendar();
		calendar.add(Calendar.MONTH, months);
		// Stepping back one day makes the term end the day before the same date, e.g. one month
		// from the 15th ends on the 14th.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		DateParser date = new DateParser(new Date(calendar.getTimeInMillis()));
		// The parts are joined without padding, e.g. month 3 gives "-3-", which DateParser's
		// "uuuu-M-d" pattern reads back.
		owner.expiryDate = date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth();
		owner.fields[owner.dateFieldIndex].setText(owner.expiryDate);
	}
}
