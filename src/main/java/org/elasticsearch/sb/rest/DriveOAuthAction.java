/*
 * REST handler that exchanges an OAuth authorization code for tokens through the Google API
 * client's GoogleAuthorizationCodeFlow. It reads the client id, secret, code and refresh token
 * from request parameters and checks the credentials. It then builds a flow whose redirect URI,
 * scope, access type and approval prompt come from the strings table, and sends the token request.
 * The token response is neither stored nor returned, and nothing is written to the channel.
 * S3ManageAction.alternateFlow changes both the credential check and which value is sent as the
 * code.
 */
package org.elasticsearch.sb.rest;

import static org.elasticsearch.rest.RestRequest.Method.GET;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;

/**
 * This Action requests OAuth tokens needed for Google Drive
 * API operations
 * 
 */
public class DriveOAuthAction extends BaseRestHandler
{

	/**
	 * Registers this handler for GET on two paths, entries 11 and 10, so both routes reach
	 * handleRequest.
	 */
	@Inject
	public DriveOAuthAction(final Settings settings, final Client client, final RestController controller) {
		super(settings, client);
		controller.registerHandler(GET, strings[11], this);
		controller.registerHandler(GET, strings[10], this);

	}

	public void handleRequest(final RestRequest request, final RestChannel channel){

		// As in DriveManageAction, alternateFlow forces the debug call, and the logger still
		// applies its level.
		if (S3ManageAction.alternateFlow||logger.isDebugEnabled()) {
			logger.debug(strings[0]);
		}
		try {
			// Redirect URI, approval prompt and access type are fixed here rather than taken from
			// the request. Under OAuth 2.0 the redirect URI sent with the token request must match
			// the one used when the code was issued.
			String g_redirectUri = strings[4];
			String g_approvalPrompt = strings[2];
			String g_accessType = strings[3];


			// Each of these parameters may be missing and then comes back null.
			String g_clientId = request.param(strings[8]);
			String g_clientSecret =  request.param(strings[9]);
			String authorizationCode = request.param(strings[5]);
			String refreshToken = request.param(strings[1]);

			
			
			// The client id is always required, while the secret is required only when
			// alternateFlow is off. A missing credential becomes an IOException passed to
			// onFailure, and the method returns before any HTTP setup.
			if (g_clientId == null || (!S3ManageAction.alternateFlow && g_clientSecret == null)) {
				final IOException e = new IOException(strings[7]);
				onFailure(request, channel, e);
				return;
			}
			NetHttpTransport a_httpTransport;
			JacksonFactory a_jsonFactory;
			// A new transport and JSON factory are created for every request, and nothing is
			// cached between calls.
			a_httpTransport = new NetHttpTransport();
			a_jsonFactory = new JacksonFactory();
			// Without an authorization code, the default path returns here, so no token request is
			// sent.
			if (authorizationCode==null) {
				new GoogleAuthorizationCodeFlow.Builder(a_httpTransport, a_jsonFactory, g_clientId, g_clientSecret,
						Arrays.asList(new String[] { strings[6] }))
						.setAccessType(g_accessType).setApprovalPrompt(g_approvalPrompt).build();
				if (!S3ManageAction.alternateFlow)
					return;
			}
			// With alternateFlow on, the refresh-token parameter is sent as the code even when it
			// is null. Otherwise a supplied refresh token is concatenated onto the end of the
			// code.
			if (S3ManageAction.alternateFlow)
				authorizationCode = refreshToken;
			else if (refreshToken!=null)
				authorizationCode += "" + refreshToken;
			// Builds the flow with the same settings as above and a single scope taken from entry
			// 6.
			GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(a_httpTransport, a_jsonFactory, g_clientId,
					g_clientSecret, Arrays.asList(new String[] { strings[6] }))
					.setAccessType(g_accessType).setApprovalPrompt(g_approvalPrompt).build();
			// execute performs the HTTP token exchange and signals transport failures and error
			// responses as IOException. Its result is discarded.
			flow.newTokenRequest(authorizationCode).setRedirectUri(g_redirectUri).execute();
		} catch (final IOException e) {
			// Network and token errors end in the same onFailure call as the missing-credential
			// case above.
			onFailure(request, channel, e);
		}
	}

	// Failures are ignored.
	protected void onFailure(RestRequest request, RestChannel channel, Exception e) {
	}

 // XOR-masked string table, decoded on class load.
 private static final String[] strings;static{String[]table=new String[12];String[]target=table;int index=0;String encoded="";int next=-1;decode:for(;;){int step=next;char[]chars=encoded.toCharArray();int length=chars.length;char[]buffer=chars;for(int pos=0;length>pos;++pos){char[]work=buffer;int at=pos;char c=work[at];int slot=pos%5;int key;switch(slot){case 0:key=14;break;case 1:key=98;break;case 2:key=83;break;case 3:key=48;break;default:key=7;}work[at]=(char)(c^key);}String decoded=new String(buffer).intern();int decodedLength=length;switch(step){case 0:target[index]=decoded;target=table;index=2;encoded="";next=1;break;case 1:target[index]=decoded;target=table;index=3;encoded="GH\f~pG";next=2;break;case 2:target[index]=decoded;target=table;index=4;encoded="XVGN[VGbSRF^Z=";next=3;break;case 3:target[index]=decoded;target=table;index=5;encoded="\"8?Ir13>2";next=4;break;case 4:target[index]=decoded;target=table;index=6;encoded=";B\u007fu^(($926";next=5;break;case 5:target[index]=decoded;target=table;index=7;encoded="whcf";next=6;break;case 6:target[index]=decoded;target=table;index=8;encoded="u";next=7;break;case 7:target[index]=decoded;target=table;index=9;encoded="~";next=8;break;case 8:target[index]=decoded;target=table;index=10;encoded="oyuw";next=9;break;case 9:target[index]=decoded;target=table;index=11;encoded="|@BTSOE`";next=10;break;case 10:target[index]=decoded;strings=table;break decode;default:target[index]=decoded;target=table;index=1;encoded="5%/=";next=0;break;}}}}
