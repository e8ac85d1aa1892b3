package com.normenix.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;

class ComboBoxListener implements ActionListener
{
	final LicenseTool owner;

	ComboBoxListener(LicenseTool owner)
	{
		this.owner = Objects.requireNonNull(owner);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		String selected = (String)((JComboBox)ev.getSource()).getSelectedItem();
		if (selected.equals(strings[3]))
		{
			owner.fields[owner.dateFieldIndex].setText(strings[2]);
		}
		else if (selected.equals(strings[0]))
		{
			owner.fields[owner.dateFieldIndex].setText(strings[1]);
		}
	}

    private static final String[] strings;

    // Decodes the string table of this class in two parts, each with its own data and salt.
    static{
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '\u0006';
        int pos = -1;
        int salt = 86;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (salt ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0005';
            pos = -1;
            salt = 90;
            lastPart = true;
        }
        strings = decoded;
    }
}
