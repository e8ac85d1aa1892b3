/*
 * Dispatches the licence tool's button clicks by comparing the event source with the owner's
 * buttons. Generate builds a new licence from the form fields. Save asks the owner to create it
 * and reports the result in the info area.
 */
package com.normenix.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import com.normenix.license.License;
import com.normenix.util.DateParser;

/**
 * Handles the buttons of the licence tool: generate takes the entered values into the licence and shows
 * the text to be signed, save signs the licence and writes its file, close ends the tool.
 **/
class ApiKeyMapTypeReference implements ActionListener
{
	final LicenseTool owner;

	ApiKeyMapTypeReference(LicenseTool owner)
	{
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == owner.closeButton)
		{
			owner.dispose();
			// Ends the whole JVM once the window has been disposed.
			System.exit(0);
		}
		else if (source == owner.generateButton)
		{
			generate();
		}
		else if (source == owner.saveButton)
		{
			try
			{
				owner.create();
				owner.infoArea.setText("Licence saved.");
			}
			catch (Exception e)
			{
				// A failure is shown in the info area instead of being thrown, so the tool stays
				// open.
				owner.infoArea.setText("Licence not saved: " + e.getMessage());
			}
		}
	}

	private void generate()
	{
		String expiry = owner.fields[owner.dateFieldIndex].getText().trim();
		// The date is checked first, so a bad date leaves the previous licence in place.
		if (DateParser.toUtilDate(expiry) == null)
		{
			owner.infoArea.setText("Invalid expiry date (year-month-day): " + expiry);
			return;
		}
		owner.license = License.newLicense();
		for (int i = 0; i < owner.fieldNames.length; i++)
		{
			// fieldNames and fields are parallel arrays: the i-th name labels the i-th text field.
			owner.license.setFeature(owner.fieldNames[i], owner.fields[i].getText().trim());
		}
		owner.infoArea.setText(owner.license.format());
	}
}
