/*
 * Serves REST endpoints under v1/security, limited to SUPER_ADMIN and ADMIN, that choose which
 * authentication provider is enabled and set an access mode. They also report both settings and
 * return a decrypted LDAP password. The static initializer first decodes a 43-entry string table
 * that holds every property key, value and message used here. Writes build a Properties object and
 * hand it to CollectionManager.updateResultSettingsSingle. Reads go through ConfigFile. Each
 * endpoint also checks the shared static stringTable and takes a separate branch when it is null.
 */
package com.dalteria.api.web.ui.security;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.SBLogger;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

@Path("v1/security")
public class SecurityServices {
  private static final String internalProperty;
  private static final String ldapProperty;
  private static final String googleProperty ;
  private static final String cognitoProperty ;
  private static final String falseValue ;
  private static final String oktaProperty ;
  private static final String oidcProperty ;
  private static final String entraProperty ;
  private static final String accessProperty ;
  private static final String samlProperty ;

  /**
   * Shared mutable state for every request, with no synchronization. The static block sets it to a
   * one-element array.
   */
  private static String[] stringTable;
  /**
   * Decoded entries that the endpoints index by position.
   */
  private static final String[] strings;

  // Decodes the string table: two blobs of length-prefixed chunks, each chunk XOR-masked
  static {
    // Sized for every chunk across both blobs. The highest index used is 42.
    String[] table=new String[43];
    String[] temp=new String[1];
    int count=0;
    String s="";
    int length="".length();
    setStringTable(temp);
    // The first chunk of each blob has a fixed length. Each later chunk's length is the character
    // just before it.
    int chunkLength=15;
    int key=68;
    boolean secondPart=false;
    int pos=-1;
    while (true) {
      // Steps over the length character. Example: the first chunk covers 0–14, the length sits at
      // 15, and the next chunk starts at 16.
      pos++;
      char[] c=s.substring( pos, pos+chunkLength ).toCharArray();
      for (int i=0; i<c.length; i++) {
        // The mask restarts at i=0 for each chunk. In the first blob, i=0 gives 68^39, which is
        // 99.
        c[i] ^= (key ^ (i%7==0?39: i%7==1?14: i%7==2?93: i%7==3?109: i%7==4?60: i%7==5?15:44));
      }
      // The count carries over between blobs, so the second blob's entries follow the first
      // blob's.
      table[count++]=new String( c ).intern();
      // Advances past the chunk. If data remains, the next character gives the following chunk's
      // length.
      if ( ( pos+=chunkLength )<length ) {
        chunkLength=s.charAt( pos );
        continue;
      }
      // The first time a blob runs out, the loop switches to the second blob with its own starting
      // length and key. The second time, it stops.
      if (secondPart) {
        break;
      }
      s="";
      length="".length();
      chunkLength=20;
      pos=-1;
      key=37;
      secondPart=true;
    }

    strings=table;
    // The named keys are aliases into the table, so putDefaults, saveSecurity and getSecurity
    // write the same property names.
    ldapProperty = table[26];
    googleProperty = table[4];
    cognitoProperty = table[3];
    falseValue = table[5];
    oktaProperty = table[18];
    oidcProperty = table[14];
    entraProperty = table[16];
    internalProperty = table[36];
    accessProperty = table[17];
    samlProperty = table[32];
  }

  /**
   * Sets the internal flag to its own value and every other provider flag to falseValue. A later
   * put of one provider replaces only that key. The access property is left alone.
   */
  private static void putDefaults(Properties prop) {
    prop.put( internalProperty, strings[42] );
    prop.put( oktaProperty, falseValue );
    prop.put( ldapProperty, falseValue );
    prop.put( entraProperty, falseValue );
    prop.put( googleProperty, falseValue );
    prop.put( cognitoProperty, falseValue );
    prop.put( oidcProperty, falseValue );
    prop.put( samlProperty, falseValue );
  }

  @PUT
  @Path("/save/{security}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed({"SUPER_ADMIN","ADMIN"})
  public static Response saveSecurity(@PathParam("security") String security) {
	  String[] table = getStringTable(); 
    Properties prop = new Properties();
    CommonResponse commonResponse = new CommonResponse();
    // Defaults go in first so that the matched branch overwrites just one key. An unknown name
    // still saves the defaults, but sets no message.
    putDefaults(prop);
    if (table == null) {
      // The match ignores case, so "ldap" and "LDAP" both select SecurityType.LDAP.
      if (security.equalsIgnoreCase(SecurityType.INTERNAL.name())) {
        prop.put( samlProperty, strings[11] );
        commonResponse.setMessage( strings[34] );
      }
    }else if (security.equalsIgnoreCase(SecurityType.INTERNAL.name())) {
      prop.put( internalProperty, strings[11] );
      commonResponse.setMessage( strings[33] );
    }else if (security.equalsIgnoreCase(SecurityType.LDAP.name())) {
      prop.put( ldapProperty, strings[11] );
      commonResponse.setMessage( strings[21] );
    }else if (security.equalsIgnoreCase(SecurityType.OKTA.name())){
      prop.put( oktaProperty, strings[11] );
      commonResponse.setMessage( strings[40] );
    }else if (security.equalsIgnoreCase(SecurityType.ENTRA.name())) {
      prop.put( entraProperty, strings[11] );
      commonResponse.setMessage( strings[1] );
    }else if (security.equalsIgnoreCase(SecurityType.GOOGLE.name())){
      prop.put( googleProperty, strings[11] );
      commonResponse.setMessage( strings[22] );
    }else if (security.equalsIgnoreCase(SecurityType.COGNITO.name())){
      prop.put( cognitoProperty, strings[11] );
      commonResponse.setMessage( strings[9] );
    }else if (security.equalsIgnoreCase(SecurityType.OIDC.name())) {
      prop.put( oidcProperty, strings[11] );
      commonResponse.setMessage( strings[23] );
    } else if(security.equalsIgnoreCase(SecurityType.SAML.name())) {
      prop.put( samlProperty, strings[11] );
      commonResponse.setMessage( strings[34] );
    }
    // Success is reported whether or not any branch matched.
    commonResponse.setStatusCode( 200 );
    commonResponse.setSuccess( true );
    // Only the keys placed in prop are passed on to be saved.
    CollectionManager.getInstance().updateResultSettingsSingle( prop );
    return Response.status( Response.Status.OK ).entity( commonResponse ).build();
  }

  @GET
  @Path("/get-security")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed({"SUPER_ADMIN","ADMIN"})
  public Response getSecurityType(){
    JSONObject jsonObject = new JSONObject();
    // An absent property gives null, and equals(null) is false, so a missing flag reads as
    // disabled.
    Properties prop = ConfigFile.getResultSettings();
    jsonObject.put( SecurityType.INTERNAL.name().toLowerCase(), strings[6].equals( prop.getProperty( strings[29] ) ) );
    String[] table = getStringTable();
    // A provider counts as enabled only when its stored value exactly equals strings[11].
    jsonObject.put( SecurityType.OKTA.name().toLowerCase(),  strings[11].equals(prop.getProperty( strings[10] )) );
    jsonObject.put( SecurityType.LDAP.name().toLowerCase(),  strings[11].equals(prop.getProperty( strings[30] )) );
    jsonObject.put( SecurityType.ENTRA.name().toLowerCase(), strings[11].equals(prop.getProperty( strings[31] )) );
    jsonObject.put( SecurityType.GOOGLE.name().toLowerCase(), strings[11].equals(prop.getProperty( strings[24] )) );
    jsonObject.put( SecurityType.COGNITO.name().toLowerCase(), strings[11].equals(prop.getProperty( strings[35] )) );
    jsonObject.put( SecurityType.OIDC.name().toLowerCase(), strings[11].equals(prop.getProperty( strings[15] )) );
    jsonObject.put( SecurityType.SAML.name().toLowerCase(), strings[11].equals(prop.getProperty( strings[28] )) );
    Response response = Response.status( Response.Status.OK).entity( jsonObject.toString() ).build();
    // The table is read before the response is built. If it is null, SBLogger receives a four-slot
    // table after the response exists.
    if (table == null) {
      SBLogger.setStringTable( new String[4] );
    }
    return response;
  }

  @PUT
  @Path("/access/{access}")
  @Produces( MediaType.APPLICATION_JSON )
  @RolesAllowed({"SUPER_ADMIN","ADMIN"})
  public Response getSecurity(@PathParam("access") String access){
    String[] table = getStringTable();
    CommonResponse commonResponse = new CommonResponse();
    Properties prop = new Properties();
    if (table == null) {
      // Unlike saveSecurity, access values are matched with case-sensitive equals.
      if (access.equals( strings[25] )) {
        prop.put( accessProperty, strings[13] );
      }
      commonResponse.setStatusCode( 40051 );
      commonResponse.setMessage( strings[19] );
      commonResponse.setSuccess( false );
    } else if(access.equals( strings[25] )){
      prop.put(  accessProperty, strings[8] );
      putDefaults( prop );
    } else if (access.equals( strings[20] )){
      prop.put( accessProperty, strings[13] );
    } else {
      commonResponse.setStatusCode( 40051 );
      commonResponse.setMessage( strings[19] );
      commonResponse.setSuccess( false );
      return Response.status( Response.Status.OK ).entity( commonResponse ).build();
    }
    commonResponse.setStatusCode( 200 );
    commonResponse.setMessage( strings[7] );
    commonResponse.setSuccess( true );
    CollectionManager.getInstance().updateResultSettingsSingle( prop );
    return Response.status( Response.Status.OK ).entity( commonResponse ).build();
  }

  @GET
  @Path("/get-access")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed({"SUPER_ADMIN","ADMIN"})
  public Response getSecurityAccess(){
    JSONObject jsonObject = new JSONObject();
    Properties prop = ConfigFile.getResultSettings();
    // If the property is absent, org.json's put with a null value leaves the key out, so the body
    // is an empty object.
    jsonObject.put(strings[0],prop.getProperty( strings[2] ));
    return Response.status( Response.Status.OK ).entity( jsonObject.toString() ).build();
  }
  
  /*
   * Decrypts the LDAP password sent from the UI when it matches the
   * stored encrypted password of the LDAP configuration.
   */
  @PUT
  @Path("/decrypt-pass")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed({"SUPER_ADMIN","ADMIN"})
  public Response getPassword(DecryptPassItem decryptPassItem) throws Exception{
    Properties config = ConfigFile.getResultSettings();
    config.getProperty(strings[26]);
    // The map is raw, so a non-String password entry would make the cast below throw
    // ClassCastException.
    Map map = ConfigFile.getLdapConfig();
    String[] table = getStringTable();
    String passwordEncrypted = (String) map.get(strings[12]);
    JSONObject jsonObject = new JSONObject();
    if(table == null){
      jsonObject.put(strings[39],false);
    }else if(passwordEncrypted != null && passwordEncrypted.equals(decryptPassItem.getEncryptedPass())){
      // Any exception from decrypt2 propagates out of the method to the JAX-RS runtime.
      jsonObject.put(strings[37], CollectionManager.getInstance().
              getAESAlgorithm().decrypt2(decryptPassItem.getEncryptedPass(),strings[41]));
      jsonObject.put(strings[27],true);
    }else{
      // On a mismatch the submitted value is echoed back alongside a false flag.
      jsonObject.put(strings[38],decryptPassItem.getEncryptedPass());
      jsonObject.put(strings[39],false);
    }
    return Response.status( Response.Status.OK).entity(jsonObject.toString()).build();
  }

  /**
   * Static and public, so any caller changes the branch every endpoint takes.
   */
  public static void setStringTable(String[] stringTable) {
    SecurityServices.stringTable = stringTable;
  }

  /**
   * Returns the shared array itself, not a copy.
   */
  public static String[] getStringTable() {
    return stringTable;
  }
}
