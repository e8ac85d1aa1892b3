package com.dalteria.secured;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.okta.OKTAAuthentication;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class SecuredServlet extends HttpServlet {
	private SBLogger logger = null;

	private static final SBLogger classLogger;

	private static final String[] STRINGS;

	static {
		// Decodes the string table; the first segment of each blob has a fixed length,
		// every later segment is preceded by a character holding its length.
		String[] decoded = new String[87];
		int count = 0;
		String[] blobs = { "", "" };
		int[] firstLengths = { '\u000e', '\u0014' };
		int[] keys = { 65, 34 };
		int[] mask = { 37, 55, 113, 82, 107, 53, 41 };
		for (int blob = 0; blob < blobs.length; blob++) {
			String data = blobs[blob];
			int length = data.length();
			int segmentLength = firstLengths[blob];
			int position = 0;
			while (true) {
				char[] chars = data.substring(position, position + segmentLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					chars[k] = (char) (chars[k] ^ (keys[blob] ^ mask[k % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= length) {
					break;
				}
				segmentLength = data.charAt(position);
				position++;
			}
		}
		STRINGS = decoded;
		classLogger = LogManager.getLogger(STRINGS[38]);
	}

	public void init() throws ServletException {
		logger = LogManager.getLogger(STRINGS[56]);
	}

	private void logRequestDetails(HttpServletRequest request, String action, String oldValue, String newValue) {
		StringBuffer logMessage = new StringBuffer();
		HttpSession session = request.getSession(true);
		String userInfo = STRINGS[64];
		if (session.getAttribute(STRINGS[47]) != null && !session.getAttribute(STRINGS[35]).equals("")) {
			userInfo = (String) session.getAttribute(STRINGS[35]);
		}
		logMessage.append(STRINGS[23])
				.append(userInfo + STRINGS[61])
				.append(request.getRemoteAddr() + STRINGS[6])
				.append(STRINGS[44] + action + STRINGS[6])
				.append(oldValue + STRINGS[6])
				.append(newValue + STRINGS[6])
				.append(STRINGS[86]);
		logger.info(logMessage);

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) { 
		doGetOrPost(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		doGetOrPost(request, response);
	}
		private void saveLdapConfig(HttpServletRequest request) {
			try {
				String ldapServerURL = request.getParameter(STRINGS[78]);
				String ldapDomainName = request.getParameter(STRINGS[3]);
				String ldapUserName = request.getParameter(STRINGS[29]);
				String ldapSearchBase = request.getParameter(STRINGS[36]);
				String ldapSecuredType = request.getParameter(STRINGS[83]);
	
				boolean isEqual = false;
	
				CollectionManager collectionManager = CollectionManager.getInstance();
				isEqual = ldapDomainName.equalsIgnoreCase(collectionManager.getLdapAuthentication().getUsername());
				if(!isEqual) {
					logRequestDetails(request,STRINGS[75],collectionManager.getLdapAuthentication().getUsername(),ldapDomainName);
				}
				isEqual = ldapServerURL.equalsIgnoreCase(collectionManager.getLdapAuthentication().getURL());
				if(!isEqual) {
					logRequestDetails(request,STRINGS[18],collectionManager.getLdapAuthentication().getURL(),ldapServerURL);
				}
				isEqual = ldapSearchBase.equalsIgnoreCase(collectionManager.getLdapAuthentication().getSearchBase());
				if(!isEqual) {
					logRequestDetails(request,STRINGS[79],collectionManager.getLdapAuthentication().getSearchBase(),ldapSearchBase);
				}
				isEqual = ldapSecuredType.equalsIgnoreCase(collectionManager.getLdapAuthentication().getSecuredType());
				if(!isEqual) {
					logRequestDetails(request,STRINGS[74],collectionManager.getLdapAuthentication().getSecuredType(),ldapSecuredType);
				}

				ConfigFile.addLdapConfig(ldapServerURL, ldapDomainName, ldapUserName, ldapSearchBase);
			} catch (Exception e) {
				classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
			}
		}



	@SneakyThrows
	private void saveOktaConfig(HttpServletRequest request, String filePath) {
		try {
			String oktaServerURL = request.getParameter(STRINGS[45]);
			String oktaAuthToken = request.getParameter(STRINGS[10]);
			String oktaAuthAttribute = request.getParameter(STRINGS[26]);
			String oktaAttributeSeparator = request.getParameter(STRINGS[11]);
			boolean wrongPassword = Boolean.parseBoolean(request.getParameter(STRINGS[32]));

			Map data = new HashMap();
			data.put(STRINGS[45], oktaServerURL);
			data.put(STRINGS[62], oktaAuthToken);
			data.put(STRINGS[14], oktaAuthAttribute);
			data.put(STRINGS[66], oktaAttributeSeparator);
			data.put(STRINGS[80], wrongPassword);
			boolean isEqual = false;
			CollectionManager collectionManager = CollectionManager.getInstance();
			isEqual = oktaServerURL.equalsIgnoreCase(collectionManager.getOktaAuthentication().getURL());
			if (!isEqual) {
				logRequestDetails(request, STRINGS[60], collectionManager.getOktaAuthentication().getURL(), oktaServerURL);
			}
			isEqual = oktaAuthAttribute.equalsIgnoreCase(collectionManager.getOktaAuthentication().getAttribute());
			if (!isEqual) {
				logRequestDetails(request, STRINGS[76], collectionManager.getOktaAuthentication().getAttribute(), oktaAuthAttribute);
			}
			isEqual = oktaAttributeSeparator.equalsIgnoreCase(collectionManager.getOktaAuthentication().getAttributeSeperator());
			if (!isEqual) {
				logRequestDetails(request, STRINGS[7], collectionManager.getOktaAuthentication().getAttributeSeperator(), oktaAttributeSeparator);
			}
			// keep the current auth domain and claims field in the saved file


			OKTAAuthentication collectionOktaAuthentication = CollectionManager.getInstance().getOktaAuthentication();

			data.put(STRINGS[85], collectionOktaAuthentication.getAuthDomain());
			data.put(STRINGS[8], collectionOktaAuthentication.getAuthClaimsField());

			DumperOptions options = new DumperOptions();
			options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
			options.setPrettyFlow(true);

			Yaml yaml = new Yaml(options);

			try (FileWriter fileWriter = new FileWriter(filePath)) {
				yaml.dump(data, fileWriter);
			}

		} catch (IOException e) {
			classLogger.errorWithClassInfo("", e, false, SecuredServlet.class);
		}
	}
	@SneakyThrows
	public void doGetOrPost(HttpServletRequest request, HttpServletResponse response) {
		String securedConfigPath = CollectionManager.getRealBasePath()+ File.separator + CollectionManager.getWebInfPath()+ File.separator + STRINGS[59];
		String oktaConfigPath = CollectionManager.getRealBasePath()+ File.separator + CollectionManager.getWebInfPath()+ File.separator + STRINGS[48];
		String userAction = request.getParameter(STRINGS[72]);



			if(userAction.equalsIgnoreCase(STRINGS[73])) {
				saveOktaConfig(request,oktaConfigPath);
				Properties properties=new Properties();
				properties.put(STRINGS[15],STRINGS[57]);
				properties.put(STRINGS[39],STRINGS[5]);
				properties.put(STRINGS[0],STRINGS[53]);
				CollectionManager.getInstance().getOktaAuthentication().getConfig();
				CollectionManager.getInstance().updateResultSettingsSingle(properties);


			}
			if (userAction.equalsIgnoreCase(STRINGS[42])) {
				Properties data=new Properties();
				String tokenpresent=request.getParameter(STRINGS[71]);
				if (tokenpresent.equalsIgnoreCase(STRINGS[84])) {
					data.put(STRINGS[70], STRINGS[40]);
					data.put(STRINGS[49], STRINGS[53]);
					data.put(STRINGS[58], STRINGS[53]);
				}
				else if (tokenpresent.equalsIgnoreCase(STRINGS[50])) {
					data.put(STRINGS[70], STRINGS[53]);
					data.put(STRINGS[49], STRINGS[53]);
					data.put(STRINGS[58], STRINGS[40]);
				}
				else if (tokenpresent.equalsIgnoreCase(STRINGS[12])) {
					data.put(STRINGS[70], STRINGS[53]);
					data.put(STRINGS[49], STRINGS[40]);
					data.put(STRINGS[58], STRINGS[53]);
				}
				else{
					data.put(STRINGS[70], STRINGS[53]);
					data.put(STRINGS[49], STRINGS[53]);
					data.put(STRINGS[58], STRINGS[53]);
				}
				CollectionManager.getInstance().updateResultSettingsSingle(data);
			}


			else if(userAction.equalsIgnoreCase(STRINGS[65])) {
				Properties properties=new Properties();

				properties.put(STRINGS[49],STRINGS[53]);
				CollectionManager.getInstance().updateResultSettingsSingle(properties);
			}
			else if(userAction.equalsIgnoreCase(STRINGS[82])){
				saveOktaConfig(request, oktaConfigPath);
				boolean flag = false;
				response.setContentType(STRINGS[52]);

				try {
					CollectionManager.getInstance().getOktaAuthentication().getConfig();
					flag = CollectionManager.getInstance().getOktaAuthentication().testAPI();
				} catch (Exception e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
				PrintWriter writer = null;
				try {
					writer = response.getWriter();
				} catch (IOException e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
				if (writer != null) writer.println(flag);
			}


			else if(userAction.equalsIgnoreCase(STRINGS[67])) {
				saveLdapConfig(request);
				String ldapAppDomain = request.getParameter(STRINGS[68]);
				String password = request.getParameter(STRINGS[4]);
				CollectionManager.getInstance().getLdapAuthentication().getConfig();
				boolean flag = CollectionManager.getInstance().getLdapAuthentication().authenticate(ldapAppDomain,password);
				response.setContentType(STRINGS[37]);
				try {
					response.getWriter().println(flag);
				} catch (IOException e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
			}
			else if(userAction.equalsIgnoreCase(STRINGS[41])) {
				saveLdapConfig(request);
				Properties properties=new Properties();
				properties.put(STRINGS[58],STRINGS[40]);
				properties.put(STRINGS[70],STRINGS[53]);
				properties.put(STRINGS[49],STRINGS[53]);
				CollectionManager.getInstance().getLdapAuthentication().getConfig();
				CollectionManager.getInstance().updateResultSettingsSingle(properties);
			}

			else if(userAction.equalsIgnoreCase(STRINGS[54])) {
				String groupName = request.getParameter(STRINGS[27]);
				String groupSource = request.getParameter(STRINGS[81]);
				String groupType = request.getParameter(STRINGS[13]);
				String securePostion = request.getParameter(STRINGS[77]);
				String groupData = request.getParameter(STRINGS[69]);
				String[] groupResults = request.getParameterValues(STRINGS[9]);
				
				if (securePostion == null) {
					securePostion = STRINGS[53];
				} else {
					securePostion = STRINGS[40];
				}
				String unsecurePostion = request.getParameter(STRINGS[2]);
				if (unsecurePostion == null) {
					unsecurePostion = STRINGS[53];
				}
				
				// combine the selected result values into one string
				String groupResultStr = String.join("",groupResults);
				
				
				boolean status = ConfigFile.addSecurityGroup(groupName, groupSource, groupType, groupResultStr,groupData, securePostion, unsecurePostion);
				HttpSession session = request.getSession(true);
				session.setAttribute(STRINGS[34], Boolean.toString(status));
				try {
					response.sendRedirect(STRINGS[17]);
				} catch (IOException e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
			}

			else if(userAction.equalsIgnoreCase(STRINGS[30])) {
				String groupName = request.getParameter(STRINGS[20]);
				ConfigFile.deleteSecurityGroup(groupName);
				HttpSession session = request.getSession(true);
				session.setAttribute(STRINGS[28], STRINGS[40]);
				try {
					response.sendRedirect(STRINGS[63]);
				} catch (IOException e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
			}

			else if (userAction.equalsIgnoreCase(STRINGS[19])) {
				String name = request.getParameter(STRINGS[20]);
				String source = request.getParameter(STRINGS[1]);
				String type = request.getParameter(STRINGS[21]);
				String groupResult = request.getParameter(STRINGS[22]);
				String data = request.getParameter(STRINGS[33]);
				String securePostion = request.getParameter(STRINGS[51]);
				String unsecurePostion = request.getParameter(STRINGS[24]);
				if (unsecurePostion == null) {
					unsecurePostion = STRINGS[53];
				}
				boolean status = ConfigFile.updateSecuritygroup(name, source, type, groupResult, data, securePostion, unsecurePostion);
				HttpSession session = request.getSession(true);
				session.setAttribute(STRINGS[43], Boolean.toString(status));
				try {
					response.sendRedirect(STRINGS[63]);
				} catch (IOException e) {
					classLogger.errorWithClassInfo("", e, false,SecuredServlet.class);
				}
			}
			

			else if (userAction.equalsIgnoreCase(STRINGS[25])) {
				String groupName = request.getParameter(STRINGS[20]);
				try {
					response.setContentType(STRINGS[31]);
					response.getWriter().write(ConfigFile.getGroup(groupName));
				} catch (IOException e) {
					classLogger.error(STRINGS[16] + e.getMessage(), e);
				}
			}

			if(userAction.equalsIgnoreCase(STRINGS[55])){
				Properties properties=new Properties();
				properties.put(STRINGS[58],STRINGS[53]);
				CollectionManager.getInstance().updateResultSettingsSingle(properties);
			}

			if (userAction.equalsIgnoreCase(STRINGS[46])) {
				CollectionManager.getInstance().getLdapAuthentication();
			}

		}
		
	}
