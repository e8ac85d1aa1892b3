package com.normenix.tool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

/**
 * The CloseWindowListener is used to free the resources when the license creation window is closed.
 * @see LicenseTool
 **/
class CloseWindowListener extends WindowAdapter
{
	final LicenseTool owner;

	CloseWindowListener(LicenseTool owner)
	{
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		owner.dispose();
		System.exit(0);
	}

}
