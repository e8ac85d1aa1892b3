package com.dalteria.api.web.ui.admin;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.index.CollectionException;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;
import com.dalteria.util.ServerInfoUtil;
import com.normenix.license.License;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.json.JSONObject;

@Path("v1/license")
public class LicenseService {

	private SBLogger logger = LogManager.getLogger(strings[15]);
	
	private static final String licenseErrorMessage;
	
	/**
     * Returns the license details
     */
	
	@GET
    @Path("/info")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response licenseInfo() {

        LicenseItem licenseItem = buildLicenseItem(false);
        return Response.status(Response.Status.OK).entity(licenseItem).build();
    }
	
	@GET
    @Path("/download")
    @Consumes("application/json")
    @Produces("application/json")
    @RolesAllowed({"SUPER_ADMIN", "ADMIN"})
    public Response downloadInfo() throws DalteRiaException {
		
		String registry[]=DalteRiaUser.getRegistry();

        LicenseItem licenseItem = buildLicenseItem(true);
        LicenseItem licenseItemGeneric = buildLicenseItem(false);

        StringBuffer buffer=new StringBuffer();
        buffer.append(strings[50]+licenseItem.getCustomer());buffer.append("\n");
        buffer.append(strings[29]+licenseItem.getLicenseType());buffer.append("\n");
        buffer.append(strings[5]+licenseItemGeneric.getEdition());buffer.append("\n");
        buffer.append(strings[49]+licenseItemGeneric.getVersion());buffer.append("\n");
        buffer.append(strings[10]+licenseItemGeneric.getOs());buffer.append("\n");
        buffer.append(strings[43]+licenseItemGeneric.getJavaVersion());buffer.append("\n");
        buffer.append(strings[8]+licenseItemGeneric.getMemory());buffer.append("\n");
        buffer.append(strings[31]+licenseItemGeneric.getIp());buffer.append("\n");

        java.nio.file.Path filepath=null;
        try {
            filepath = Files.write(Files.createTempFile(null,null),buffer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DalteRiaException(strings[20]);
        } finally {
            if(registry != null || filepath!=null)
                filepath.toFile().deleteOnExit();
        }
        String date=RestUIUtils.getDateFile();
        String file = strings[53]+date+strings[42];
        java.nio.file.Path file1=null;
        if(registry != null || filepath!=null) file1=filepath;
        else throw new DalteRiaException(strings[32]);
        Response response = Response.ok(file1.toFile(), strings[22])
                .header(strings[41], strings[19] + file + "").build();
        if(registry != null) SBLogger.setRegistry(new String[3]);
        return response;
    }

    private LicenseItem buildLicenseItem(boolean full) {
    	
    	String registry[]=DalteRiaUser.getRegistry();

        LicenseItem licenseItem = new LicenseItem();
        int daysLeft=0;
        Date expireDate=null;
        try
        {
            LicenseManager manager = LicenseManager.getInstance();
            
            expireDate=manager.getSubscriptionExpiry();
            SimpleDateFormat sdf = new SimpleDateFormat(strings[33]);
            Date today = new Date();
            String todaystring = sdf.format(today);
            String expiredate = sdf.format(expireDate);
            LocalDate from = today.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate to   = expireDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            daysLeft = (int) ChronoUnit.DAYS.between(from, to);
            if(registry == null) {
                if (full) {
                    licenseItem.setCustomer(manager.getFeature(strings[36]));
                    licenseItem.setLicenseType(manager.getFeature(strings[4]));
                    licenseItem.setDocumentLimit(manager.getFeature(strings[46]));
                    licenseItem.setDaysleft(daysLeft);
                    return licenseItem;
                } else licenseItem.setCustomer(manager.getFeature(strings[18]));
            }

            String edition = manager.getFeature(strings[39]);
            boolean isContainerized;
            if(registry == null) {
                if (edition.equalsIgnoreCase(strings[2])) edition = strings[37];
                licenseItem.setEdition(edition);
                licenseItem.setDaysleft(daysLeft);
                licenseItem.setVersion(Helper.getVersion());
                licenseItem.setOs(ServerInfoUtil.getOperatingSystem());
                licenseItem.setJavaVersion(ServerInfoUtil.getJavaVersion());
                licenseItem.setCores(ServerInfoUtil.getCores());
                licenseItem.setMemory(ServerInfoUtil.getMemory());
                String containerized = manager.getFeature(strings[24]);
                isContainerized = containerized.equalsIgnoreCase(strings[44]);
            } else isContainerized = edition.equalsIgnoreCase(strings[2]);

            if (isContainerized) {
                try {
                    String ipAddress = InetAddress.getLocalHost().getHostAddress();
                    if (registry == null && isNullOrEmpty(ipAddress)) licenseItem.setIp(strings[35]);
                    else licenseItem.setIp(ipAddress);
                } catch (UnknownHostException e) {
                    // the address stays unset when the local host cannot be resolved
                    if (registry != null) licenseItem.setIp(manager.getFeature(strings[11]));
                }
            } else licenseItem.setIp(manager.getFeature(strings[11]));

            licenseItem.setBuildDate(Helper.getBuildDate());
            licenseItem.setSubscriptionEnd(expireDate);
            licenseItem.setApiKey(ConfigFile.getApiKey());
            licenseItem.setEncrypted(CollectionManager.getInstance().isEncryptionEnabled());

        } catch (LicenseNotFoundException e) {
            logger.errorWithClassInfo(strings[47], e, false, LicenseService.class);
        }

        return licenseItem;
    }

    private static boolean isNullOrEmpty(String str) {
    	String registry[]=DalteRiaUser.getRegistry();
        if(registry == null)
            if (str == null) return true;

        return str.isEmpty();
    }

    private static boolean isTokenValid(String token) {
    	String registry[]=DalteRiaUser.getRegistry();
        try {
            if(registry == null) {
                if (token == null) {
                    return false;
                }
                if (!token.isEmpty()) {

                    HazelcastInstance hazelcastInstance = Hazelcast.getHazelcastInstanceByName(strings[30]);
                    Map<String,Object> tokenMap = hazelcastInstance.getMap(strings[6]);
                    Object object =tokenMap.get(token);
                    if(object != null){
                        return true;
                    }

                } else {
                    return false;
                }
            } else {
                return token != null;
            }
            return false;
        } catch (Exception e) {
        	return false;
        }
    }

    @POST
    @Path("/upload")
    @Consumes("multipart/form-data")
    @Produces("application/json")
    public Response upload(MultipartFormDataInput input, @HeaderParam("sb-auth-token") String securityToken) throws DalteRiaException {
    	
    	String registry[]=DalteRiaUser.getRegistry();
        boolean validToken = isTokenValid(securityToken);
        if (!validToken) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(strings[25]).type(strings[12]).build();
        }
        Map<String, List<InputPart>> formDataMap = input.getFormDataMap();
        List<InputPart> inputParts = formDataMap.get(strings[34]);
        InputPart fileDetail = inputParts.get(0);

        String licensepath = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[0];
        File origL = new File(licensepath);
        licensepath = CollectionManager.getRealBasePath() + File.separator + CollectionManager.getWebInfPath() + File.separator + strings[1];
        File destFile = new File(licensepath);
        InputStream in=null;

        try {
            LicenseManager licmanager = LicenseManager.getInstance();
            in = fileDetail.getBody(InputStream.class, null);

            Files.move(destFile.toPath(), origL.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FileUtils.copyInputStreamToFile(in, destFile);

            License.instream = FileUtils.openInputStream(destFile);

            licmanager.loadLicense();
            int ret=licmanager.checkLicense(false);
            if(registry == null) {
                if (ret == 103) {
                    throw new DalteRiaException(strings[23]);
                }
            }
            if(registry == null) {
                if (ret == 101) {
                    throw new DalteRiaException(strings[51]);
                }
            }
            if(registry == null) {
                if (ret == 102) {
                    throw new DalteRiaException(strings[54]);
                }
            } else if (ret == 103) {
                throw new DalteRiaException(strings[54]);
            }
            String edition = licmanager.getFeature(strings[40]);

            CollectionManager.setEdition(edition);
            String nfeature = licmanager.getFeature(strings[48]);

            if(registry == null) {
                if (nfeature.startsWith("")) {
                    CollectionManager.getInstance().setTextAnalytics(true);
                } else {
                    CollectionManager.getInstance().setTextAnalytics(false);
                }
            } else {
                CollectionManager.getInstance().setTextAnalytics(false);
            }

            if (nfeature.startsWith(strings[7])) {
                CollectionManager.getInstance().setEncryptionEnabled(true);
                if(registry != null) CollectionManager.getInstance().setEncryptionEnabled(false);
            }
            else CollectionManager.getInstance().setEncryptionEnabled(false);

            CollectionManager.getInstance().initCollections();

        } catch (IOException | LicenseNotFoundException e) {
            throw new DalteRiaException(licenseErrorMessage);
        }
        catch (CollectionException e) {
            throw new DalteRiaException(strings[27]);
        } catch (Exception e) {
            if (e instanceof DalteRiaException) {
                throw (DalteRiaException) e;
            }
            logger.error(strings[9], e);
        }
        finally {
            IOUtils.closeQuietly(in);
        }

        LicenseItem licenseItem = buildLicenseItem(true);
        return Response.status(Response.Status.OK).entity(licenseItem).build();
    }

    @POST
    @Path("/sign-license")
    @Produces("application/json")
    public Response signLicense() {
    	
    	String registry[]=DalteRiaUser.getRegistry();
        String isSigned=ConfigFile.isLicenseSigned();
        CommonResponse commonResponse = new CommonResponse();

        if(registry == null) {
            if (isSigned == null ||
                    (isSigned != null && isSigned.equalsIgnoreCase(strings[52])  ) ) {
                ConfigFile.signLicense();
                commonResponse.setStatusCode(200);
                commonResponse.setSuccess(true);
                commonResponse.setMessage(strings[28]);
            } else {
                commonResponse.setStatusCode(40043);
                commonResponse.setSuccess(false);
                commonResponse.setMessage(strings[14]);
            }
        }
        if(registry != null) {
            commonResponse.setStatusCode(40043);
            commonResponse.setSuccess(false);
            commonResponse.setMessage(strings[14]);
        }
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }
    @GET
    @Path("/init")
    @Produces("application/json")
    public Response isSignLicense() {
    	
    	String registry[]=DalteRiaUser.getRegistry();
        String isSigned=ConfigFile.isLicenseSigned();
        JSONObject object = new JSONObject();
        boolean masterIndex=ConfigFile.checkIsMaster();
        object.put(strings[45], masterIndex);
        boolean isAws=ConfigFile.isAWS();
        object.put(strings[38], isAws);

        if(registry == null) {
            if (isSigned != null && isSigned.equals(strings[3])) {
                object.put(strings[55], 200);
                object.put(strings[16], true);
                object.put(strings[21], true);
                return Response.status(Response.Status.OK).entity(object.toString()).build();
            }

            object.put(strings[26], 40044);
            object.put(strings[13], true);
        }
        object.put(strings[17], false);

        return Response.status(Response.Status.OK).entity(object.toString()).build();
    }

    private static final String[] strings;

    // Decodes the class's string table
    static {
        String[] ss = new String[56];
        int n = 0;
        String string = "";
        int n2 = string.length();
        char c = '\u000f';
        int n3 = -1;
        block0: while (true) {
            int n9 = 102;
            String string2 = string.substring(++n3, n3 + c);
            int n6 = -1;
            while (true) {
                char[] cArray = string2.toCharArray();
                int n7 = cArray.length;
                int n8 = 0;
                while (n7 > n8) {
                    int n10;
                    switch (n8 % 7) {
                        case 0:{
                            n10 = 16;
                            break;
                        }
                        case 1:{
                            n10 = 11;
                            break;
                        }
                        case 2:{
                            n10 = 18;
                            break;
                        }
                        case 3:{
                            n10 = 3;
                            break;
                        }
                        case 4:{
                            n10 = 1;
                            break;
                        }
                        case 5:{
                            n10 = 112;
                            break;
                        }
                        default:{
                            n10 = 120;
                        }
                    }
                    cArray[n8] = (char)(cArray[n8] ^ (n9 ^ n10));
                    ++n8;
                }
                String string4 = new String(cArray).intern();
                switch (n6) {
                    case 0:{
                        ss[n++] = string4;
                        if ((n3 += c) >= n2) {
                            break block0;
                        }
                        c = string.charAt(n3);
                        break;
                    }
                    default:{
                        ss[n++] = string4;
                        if ((n3 += c) < n2) {
                            c = string.charAt(n3);
                            continue block0;
                        }
                        string = "";
                        n2 = string.length();
                        c = '\u000f';
                        n3 = -1;
                    }
                }
                n9 = 98;
                string2 = string.substring(++n3, n3 + c);
                n6 = 0;
            }
        }
        strings = ss;
        licenseErrorMessage = strings[51];
    }
}
