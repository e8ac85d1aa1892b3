package com.normenix.tool;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.normenix.license.License;
import com.normenix.license.SignatureUtil;
import com.normenix.util.ByteHex;
import com.normenix.util.DateParser;
import com.normenix.util.FileUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The LicenseTool class creates license file.
 **/
public class LicenseTool extends JFrame implements Serializable
{

	private transient SBLogger logger;

	private static final String PROP_LICENSE;

	private static final String FIELDS_FILE;

	private static final String PROP_PUBLIC_KEY;

	/**
	  List of license field names.
	  **/
	String[] fieldNames;

	/**
	   Array of JTextField object.
	  **/
	JTextField[] fields;

	String expiryDate;

	String reminderDate;

	private String todayDate;

	/**
	  Property object to hold the license field values.
	  **/
	Properties properties;

	/**
	  Its a combo box to store the license types.
	  **/
	JComboBox licenseTypeCombo;

	JComboBox durationCombo;

	/**
	  javax.swing.JTextArea object to display the information.
	  **/
	JTextArea infoArea;

	/**
	 * Its a button to generate license.
	 **/
	JButton generateButton;

	/**
	  Its the button object to save the license information
	  **/
	JButton saveButton;

	/**
	  This object disposes the window and exits when the window is closed.
	  **/
	private transient WindowListener closeListener;

	/**
	  Its the public key value used to sign the license information.
	  **/
	private byte[] publicKey;

	/**
	  Its used for closing the license creation window.
	  **/
	JButton closeButton;

	/**
	  Its the License object.
	  **/
	transient License license;

	/**
	  This path is used to create the license file in.
	  **/
	private String basePath;

	private static final long monthMillis = 30 * 24 * 60 * 60 * 1000L;

	int dateFieldIndex;

	/**
	  Creates licenseTool object.
	  @param basepath path the license file is created in.
	  **/
	public LicenseTool(String basepath)
	{
		super(strings[6]);
		this.expiryDate = "";
		this.reminderDate = "";
		this.todayDate = "";
		this.logger = LogManager.getLogger(strings[19]);
		this.closeListener = new CloseWindowListener(this);
		this.basePath = basepath;
		this.properties = new Properties();
		List fieldList = new ArrayList();
		try
		{
			FileUtil fileUtil = new FileUtil(strings[9]);
			fileUtil.read(fieldList, this.properties);
		}
		catch (Exception ex)
		{
			this.logger.errorWithClassInfo(strings[11], ex, false, LicenseTool.class);
			System.exit(-1);
		}
		this.fieldNames = ((String[])fieldList.toArray(new String[0]));
		Properties properties = new Properties();
		try
		{
			properties.load(ClassLoader.getSystemResourceAsStream(strings[18]));
		}
		catch (Exception ex)
		{
			this.logger.errorWithClassInfo(strings[13], ex, false, LicenseTool.class);
			System.exit(-1);
		}
		String key = properties.getProperty(strings[7]);
		this.publicKey = ByteHex.convert(key);
		this.license = License.newLicense();
		setBackground(Color.lightGray);
		int width = 300;
		int height = 500;
		if (this.fieldNames.length > 3)
		{
			width = 540;
			height = 300;
		}
		if (this.fieldNames.length > 7)
		{
			width = 800;
			height = 100;
		}
		setSize(width, 600);
		setLocation(height, 50);
		initComponents();
	}

	/**
	   Initialises the license tool window components.
	  **/
	private void initComponents()
	{
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(2, 12);
		calendar.add(5, -1);
		DateParser currentDate = new DateParser(new Date(calendar.getTimeInMillis()));
		StringBuffer temp = new StringBuffer(10);
		temp.append(currentDate.getYear()).append('-').append(currentDate.getMonth()).append('-').append(currentDate.getDayOfMonth());

		this.expiryDate = temp.toString();

		java.util.Date reminder = new java.util.Date(System.currentTimeMillis() + monthMillis);
		currentDate = new DateParser(reminder);
		temp = new StringBuffer(10);
		temp.append(currentDate.getYear()).append('-').append(currentDate.getMonth()).append('-').append(currentDate.getDayOfMonth());

		this.reminderDate = temp.toString();

		currentDate = new DateParser(new Date(System.currentTimeMillis()));
		temp = new StringBuffer(10);
		temp.append(currentDate.getYear()).append('-').append(currentDate.getMonth()).append('-').append(currentDate.getDayOfMonth());

		this.todayDate = temp.toString();
		this.generateButton = new JButton(strings[20]);
		this.saveButton = new JButton(strings[23]);
		this.closeButton = new JButton(strings[0]);
		this.infoArea = new JTextArea();
		this.infoArea.setText(strings[4]);
		this.infoArea.setEditable(false);
		this.fields = new JTextField[this.fieldNames.length + 1];
		for (int i = 0; i < this.fieldNames.length; i++)
		{
			this.fields[i] = new JTextField(14);
			String value = this.properties.getProperty(this.fieldNames[i]);
			String trimmed = value.trim();
			if (trimmed.equals(strings[15]))
				this.dateFieldIndex = i;
			if (value != null)
				this.fields[i].setText(value.trim());
			if (this.fieldNames[i].equals(strings[22]))
				this.fields[i].setText(this.todayDate);
		}
		this.fields[this.fieldNames.length] = new JTextField(14);
		JPanel comboPanel = new JPanel();
		comboPanel.setLayout(new GridLayout(10, 2));
		JPanel licPanel = new JPanel();
		licPanel.add(new JLabel(padLabel(strings[21])));
		String[] licTypes = { strings[24], strings[12] };
		this.licenseTypeCombo = new JComboBox(licTypes);
		licPanel.add(this.licenseTypeCombo);
		comboPanel.add(licPanel);
		ComboBoxListener listener = new ComboBoxListener(this);
		this.licenseTypeCombo.addActionListener(listener);

		JPanel amzPanel = new JPanel();
		amzPanel.add(new JLabel(padLabel(strings[14])));
		String[] amzTypes = { strings[1], strings[10] };
		this.durationCombo = new JComboBox(amzTypes);
		amzPanel.add(this.durationCombo);
		comboPanel.add(amzPanel);
		AmazonItem lis = new AmazonItem(this);
		this.durationCombo.addActionListener(lis);

		for (int i = 0; i < this.fieldNames.length; i++)
		{
			JPanel pp = new JPanel();
			pp.add(new JLabel(padLabel(this.fieldNames[i])));
			pp.add(this.fields[i]);
			comboPanel.add(pp);
		}
		JPanel rem = new JPanel();
		rem.add(new JLabel(padLabel(strings[16])));
		rem.add(this.fields[this.fieldNames.length]);
		this.fields[this.fieldNames.length].setText(this.reminderDate);
		comboPanel.add(rem);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(this.generateButton);
		buttonPanel.add(this.saveButton);
		buttonPanel.add(this.closeButton);
		Container content = getContentPane();
		JScrollPane pane = new JScrollPane(this.infoArea);
		content.add(pane, strings[3]);
		content.add(buttonPanel, strings[25]);
		content.add(comboPanel, strings[5]);
		ApiKeyMapTypeReference buttonListener = new ApiKeyMapTypeReference(this);
		this.generateButton.addActionListener(buttonListener);
		this.closeButton.addActionListener(buttonListener);
		this.saveButton.addActionListener(buttonListener);
		addWindowListener(this.closeListener);
	}

	private boolean isValidDate(String value)
	{
		java.util.Date date = DateParser.toUtilDate(value);
		return date != null;
	}

	public void create()
		throws Exception
	{
		String content = this.license.format();
		String sig = SignatureUtil.sign(content, this.publicKey);
		this.license.setSignature(sig);
		this.license.create(this.basePath);
	}

	/**
	  Pads the label with spaces to 16 characters, cutting longer labels.
	  **/
	private String padLabel(String label)
	{
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < 16; i++)
		{
			if (i < label.length())
			{
				buff.append(label.substring(i, i + 1));
			}
			else
			{
				buff.append(" ");
			}
		}
		return buff.toString();
	}

	public static void main(String[] args)
	{
		String basepath = "";
		if (args.length > 0)
		{
			basepath = args[0];
		}
		LicenseTool licenseTool = new LicenseTool(basepath);
		licenseTool.setVisible(true);
	}

	private static final String[] strings;
	private static String[] stringTable;

	public static void setStringTable(String[] strings) {
		stringTable = strings;
	}

	public static String[] getStringTable() {
		return stringTable;
	}

	// Decodes the string table of this class in two parts, each with its own data and salt.
	static{
		String[] decoded = new String[26];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '\u0005';
		int pos = -1;
		int salt = 35;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 82;
						break;
					case 1:
						mask = 58;
						break;
					case 2:
						mask = 103;
						break;
					case 3:
						mask = 27;
						break;
					case 4:
						mask = 42;
						break;
					case 5:
						mask = 55;
						break;
					default:
						mask = 110;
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
			chunkLength = '\u0004';
			pos = -1;
			salt = 114;
			lastPart = true;
		}
		strings = decoded;
		PROP_LICENSE = strings[8];
		FIELDS_FILE = strings[2];
		PROP_PUBLIC_KEY = strings[17];
	}
}
