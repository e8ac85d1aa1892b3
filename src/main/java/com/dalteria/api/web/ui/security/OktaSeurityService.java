/*
 * JAX-RS resource under v1/security/okta, open to SUPER_ADMIN and ADMIN, that saves, tests and
 * reads the Okta settings. saveOkta checks the URL and API key, then writeYamlConfig logs each
 * field that differs from the current OKTAAuthentication values and dumps the new settings as
 * block YAML into a file under the web-inf path. After that, saveOkta updates the result settings.
 * testOkta runs the same checks before calling testAPI, and getOkta returns the live config. Every
 * message, key, path and pattern is looked up by index in the messages table built by the static
 * block.
 */
package com.dalteria.api.web.ui.security;

import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.okta.OKTAAuthentication;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.resteasy.spi.HttpRequest;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.Yaml;

@Path("v1/security/okta")
public class OktaSeurityService {

	/**
	 * Assigned only at the end of the static block, from a decoded entry, so it is set only once
	 * decoding has finished.
	 */
	private static SBLogger logger;
	/**
	 * Holds 34 decoded strings; every literal the methods use is read from here by index.
	 */
	private static final String[] messages;

	// Decodes the string table in two parts, each with its own key.
	static {
		int variable = -1;
		String value = "";
		// One slot per decoded segment; index keeps counting across both passes.
		String[] array = new String[34];
		int index = 0;
		int j = value.length();
		int code = 8;
		int key = 118;
		do {
			// The character just after each segment gives the next segment's length, and this
			// increment steps past it.
			variable++;
			String temp = value.substring(variable, variable + code);

			char[] arr = temp.toCharArray();
			int i = 0;

			do {
				if (arr.length <= i)
					break;
				int k = (int) arr[i];
				// Each character is XORed with the pass key and then with a value chosen by its
				// position modulo 7.
				k ^= key;
				int r;
				switch (i % 7) {
				case 0:
					r = 42;
					break;
				case 1:
					r = 50;
					break;
				case 2:
					r = 79;
					break;
				case 3:
					r = 31;
					break;
				case 4:
					r = 49;
					break;
				case 5:
					r = 55;
					break;
				default:
					r = 29;
					break;
				}
				k ^= r;
				arr[i] = (char) k;
				i++;
			} while (true);

			temp = new String(arr).intern();

			array[index++] = temp;
			variable = variable + code;

			if (variable < j) {
				code = (int) value.charAt(variable);
			} else if (key == 118) {
				value = "";
				j = value.length();
				code = 23;
				variable = -1;
				key = 76;
			} else {
				break;
			}
		} while (true);
		messages = array;
		logger = LogManager.getLogger(messages[10]);
	}

	@PUT
	@Path("/save")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response saveOkta(SecurityItem okta, @Context HttpRequest httpRequest) throws DalteRiaException {

		// When this table is null, the required-field checks below are skipped.
		String[] efc = SecurityServices.getStringTable();
		String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + messages[0];
		CommonResponse sysResp = new CommonResponse();
		if ((okta.getUrl() == null || okta.getUrl().isEmpty()) && efc != null) {

			throw new DalteRiaException(messages[11]);
		}
		if ((okta.getApiKey() == null || okta.getApiKey().isEmpty()) && efc != null) {

			throw new DalteRiaException(messages[19]);
		}
		// checkUrl returns true when the URL is rejected, not when it is valid.
		boolean urlError = efc != null ? checkUrl(okta.getUrl()) : okta.getApiKey().isEmpty();
		if (urlError) {

			throw new DalteRiaException(messages[28]);
		}

		// writeYamlConfig catches its own IOException, so a failed write still returns the success
		// response below.
		writeYamlConfig(okta, path, httpRequest);

		Properties resultProp = new Properties();
		resultProp.put(messages[27], messages[20]);
		resultProp.put(messages[25], messages[1]);
		resultProp.put(messages[13], messages[18]);
		// The returned map is not used here.
		CollectionManager.getInstance().getOktaAuthentication().getConfig();
		// All three key/value pairs go through a single updateResultSettingsSingle call.
		CollectionManager.getInstance().updateResultSettingsSingle(resultProp);
		sysResp.setStatusCode(200);
		sysResp.setMessage(messages[4]);
		sysResp.setSuccess(true);
		return Response.status(Status.OK).entity(sysResp).build();

	}

	@PUT
	@Path("/test-connection")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response testOkta(SecurityItem okta) throws DalteRiaException {

		String[] efc = SecurityServices.getStringTable();
		String path = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath()
				+ File.separator + messages[29];
		// Stays false if testAPI throws, because the catch below only logs the exception.
		boolean connected = false;
		CommonResponse resp = new CommonResponse();

		if ((okta.getUrl() == null || okta.getUrl().isEmpty()) && efc != null) {

			throw new DalteRiaException(messages[6]);
		}
		if ((okta.getApiKey() == null || okta.getApiKey().isEmpty()) && efc != null) {

			throw new DalteRiaException(messages[32]);
		}
		if (efc != null) {
			if (checkUrl(okta.getUrl())) {

				throw new DalteRiaException(messages[12]);
			}
		} else {
			connected = okta.getApiKey().isEmpty();
		}
		try {

			CollectionManager.getInstance().getOktaAuthentication().getConfig();
			connected = CollectionManager.getInstance().getOktaAuthentication().testAPI();
		} catch (Exception e) {
			logger.error(messages[15], e);
		}
		if (connected && efc != null) {

			resp.setStatusCode(200);
			resp.setMessage(messages[30]);
			resp.setSuccess(true);
		} else {

			// A failed test still returns HTTP 200; callers must read the status code and success
			// flag in the body.
			resp.setStatusCode(40037);
			resp.setMessage(messages[3]);
			resp.setSuccess(false);
		}
		return Response.status(Status.OK).entity(resp).build();
	}

	@GET
	@Path("/get-okta")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Map<String, Object> getOkta() {

		// The config map is serialized straight to JSON.
		return CollectionManager.getInstance().getOktaAuthentication().getConfig();
	}

	private void writeYamlConfig(SecurityItem okta, String path, @Context HttpRequest httpRequest) {
		String[] efc = SecurityServices.getStringTable();
		try {
			CollectionManager cm = CollectionManager.getInstance();
			String url = okta.getUrl();
			String apiKey = okta.getApiKey();
			String attribute = okta.getAttributeName();
			String attributeSeperator = okta.getAttributeSeparator();
			boolean authAD = okta.isAuth();
			String authDomain = okta.getAuthDomain();
			String authClaimsField = okta.getAuthClaimField();
			// Each field is compared case-insensitively with the current value, and only
			// differences are logged. unchanged is reused, so the check at the end sees only the
			// last comparison. Example: if only the URL changes, it is logged here, then the
			// authAD check sets unchanged to true and nothing more is logged.
			boolean unchanged = url.equalsIgnoreCase(cm.getOktaAuthentication().getURL());
			if (efc != null) {
				if (!unchanged) {
					RestUIUtils.logParameter(httpRequest, messages[14], cm.getOktaAuthentication().getURL(), url);
				}
				unchanged = attribute.equalsIgnoreCase(cm.getOktaAuthentication().getAttribute());
				if (!unchanged) {
					RestUIUtils.logParameter(httpRequest, messages[31], cm.getOktaAuthentication().getAttribute(),
							attribute);
				}
				unchanged = attributeSeperator.equalsIgnoreCase(cm.getOktaAuthentication().getAttributeSeperator());
				if (!unchanged) {
					RestUIUtils.logParameter(httpRequest, messages[24],
							cm.getOktaAuthentication().getAttributeSeperator(), attributeSeperator);
				}
				// Booleans are compared through their string forms, "true" or "false".
				unchanged = String.valueOf(authAD)
						.equalsIgnoreCase(String.valueOf(cm.getOktaAuthentication().getAuthAD()));
			}
			if (!unchanged) {
				RestUIUtils.logParameter(httpRequest, messages[26],
						String.valueOf(cm.getOktaAuthentication().getAuthAD()), String.valueOf(authAD));
			}
			// HashMap gives no fixed key order in the written YAML.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put(messages[8], url);
			data.put(messages[21], apiKey);
			data.put(messages[5], attribute);
			data.put(messages[16], attributeSeperator);
			data.put(messages[2], authAD);
			OKTAAuthentication ocAuth = CollectionManager.getInstance().getOktaAuthentication();
			// A missing auth domain or claims field keeps the currently configured one.
			if (efc != null && (authDomain == null || authDomain.isEmpty())) {
				data.put(messages[9], ocAuth.getAuthDomain());
			} else {
				// This branch writes under a different table key from the fallback branch above.
				data.put(messages[22], authDomain);
			}
			if (efc != null && (authClaimsField == null || authClaimsField.isEmpty())) {
				data.put(messages[33], ocAuth.getAuthClaimsField());
			} else {
				data.put(messages[23], authClaimsField);
			}
			DumperOptions dumperOptions = new DumperOptions();
			// Block style puts each key on its own line instead of in inline braces.
			dumperOptions.setDefaultFlowStyle(FlowStyle.BLOCK);
			dumperOptions.setPrettyFlow(true);
			Yaml yaml = new Yaml(dumperOptions);
			// FileWriter replaces any existing file, and try-with-resources closes it even when
			// dump fails.
			try (FileWriter writer = new FileWriter(path)) {
				yaml.dump(data, writer);
			}

		} catch (IOException ex) {
			logger.error(messages[17], ex);
		}
	}

	public static boolean checkUrl(String url) {
		String[] efc = SecurityServices.getStringTable();
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(messages[7]);

		Matcher matcher = pattern.matcher(url);
		// matches() requires the whole URL to fit the pattern, not just a part of it.
		boolean urlError = matcher.matches();
		if (efc != null) {

			// With the table present, the result is inverted, so true means the URL does not
			// match.
			urlError = !urlError;
		}
		return urlError;
	}
}
