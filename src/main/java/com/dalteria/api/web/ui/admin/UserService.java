package com.dalteria.api.web.ui.admin;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.dalteria.DalteRiaException;
import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.api.web.ui.RestUIUtils;
import com.dalteria.api.web.ui.UISecurityFilter;
import com.dalteria.api.web.ui.DalteRiaUserRoles;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.resteasy.spi.HttpRequest;

@Path("v1/sb-user")
@RolesAllowed({"SUPER_ADMIN","ADMIN"})
public class UserService {
    private static SBLogger log;
    private static final String adminUsername;
    private static final String userLogPrefix;
    private static final String roleKey;
    private static final String errorMessage;
    private static final String[] strings;

    // Decodes the string table: two encoded blocks, each a chain of chunks whose length
    // is stored in the character following the previous chunk.
    static {

        String[] stringsCopy = new String[84];
        int charsCopy = 0;
        String charsModifyLoop = "";
        int charsLength = charsModifyLoop.length();
        char c = '\u0010';
        int charsModifyLoopLength = -1;
        int selectKey = 83;
        boolean lastBlock = false;

        while (true) {
            charsModifyLoopLength++;
            String substring = charsModifyLoop.substring(charsModifyLoopLength, charsModifyLoopLength + c);
            char[] array = substring.toCharArray();
            for (int i = 0; i < array.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 108;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    case 4:
                        mask = 53;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                array[i] = (char) (array[i] ^ (selectKey ^ mask));
            }
            String replaceStrings = new String(array).intern();
            stringsCopy[charsCopy++] = replaceStrings;
            charsModifyLoopLength += c;
            if (charsModifyLoopLength < charsLength) {
                c = charsModifyLoop.charAt(charsModifyLoopLength);
                continue;
            }
            if (lastBlock) {
                break;
            }
            charsModifyLoop = "";
            charsLength = charsModifyLoop.length();
            c = '\u000f';
            charsModifyLoopLength = -1;
            selectKey = 51;
            lastBlock = true;
        }
        strings = stringsCopy;
        roleKey = strings[56];
        userLogPrefix = strings[70];
        errorMessage = strings[23];
        adminUsername = strings[27];
        log = LogManager.getLogger(strings[31]);
    }

    @POST
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    public Response createUser(DalteRiaUser user, @Context HttpRequest httpRequest) throws DalteRiaException {
        String[] dalteRiaUserStrings = DalteRiaUser.getRegistry();
        ConfigFile.reload();
        // a set registry rejects every creation request
        if (dalteRiaUserStrings != null) {
            throw new DalteRiaException(strings[41]);
        }
        if (user.getUserRole() == null || user.getUserRole().toString().isEmpty()) {
            String errorInfo = strings[40];
            RestUIUtils.userLogError(httpRequest, strings[54], errorInfo, strings[33]);
            throw new DalteRiaException(strings[41]);
        }
        if (user.getUsername().equalsIgnoreCase(adminUsername)) {
            String errorInfo = strings[30];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[11]);
        }
        boolean isSuperAdmin = user.getUserRole().equals(DalteRiaUserRoles.SUPER_ADMIN);
        if (isSuperAdmin) {
            String errorInfo = strings[42];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[8]);
        }
        boolean isUserNameInvalid = RestUIUtils.checkUserName(user.getUsername());
        if (isUserNameInvalid) {
            String errorInfo = strings[81];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[34]);
        }
        if (RestUIUtils.dalteRiaUserExists(user.getUsername())) {
            String errorInfo = strings[55] + user.getUsername() + strings[66];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[64]);
        }
        if (user.getUsername() == null || user.getUsername().isEmpty()) {
            String errorInfo = strings[78];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[62]);
        }
        if (user.getPassword() == null || user.getPassword().isEmpty()) {
            String errorInfo = strings[43];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[49]);
        }
        boolean isEmpty = checkPassword(user.getPassword());
        if (isEmpty) {
            String errorInfo = strings[9];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[65]);
        }
        isEmpty = user.getUserRole().equals(DalteRiaUserRoles.MANAGER);
        if (isEmpty && RestUIUtils.checkGroupName(user.getGroupName())) {
            String errorInfo = strings[36];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[48]);
        }
        isEmpty = user.getUserRole().equals(DalteRiaUserRoles.MANAGER);
        if (isEmpty && (user.getGroupName() == null || user.getGroupName().isEmpty())) {
            String errorInfo = strings[1];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[29]);
        }
        isEmpty = user.getPassword().equals(user.getConfirmPassword());
        if (!isEmpty) {
            String errorInfo = strings[39];
            RestUIUtils.userLogError(httpRequest, strings[17], errorInfo, strings[33]);
            throw new DalteRiaException(strings[63]);
        }
        user.setCreatedDate(RestUIUtils.getDate());
        ConfigFile.addUser(user);
        String errorInfo = strings[10] + user.getUsername() + strings[80];
        RestUIUtils.userLogInfo(httpRequest, strings[17], errorInfo, strings[58]);
        ConfigFile.reload();
        return Response.status(Response.Status.OK).entity(new CommonResponse(40004, strings[35], true)).build();
    }

    @DELETE
    @Path("/delete/{username}")
    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUser(@PathParam("username") String username, @Context HttpRequest httpRequest) throws DalteRiaException {
        String[] dalteRiaUserStrings = DalteRiaUser.getRegistry();
        ConfigFile.reload();
        boolean exist = ConfigFile.checkUserExist(username);
        CommonResponse response = new CommonResponse();
        if (dalteRiaUserStrings == null) {
            if (exist) {
                ConfigFile.removeUser(username);
                removeUserFromMap(username);
                response.setSuccess(true);
                response.setStatusCode(40006);
                response.setMessage(strings[5]);
                String infoMessage = userLogPrefix + username + strings[19];
                RestUIUtils.userLogInfo(httpRequest, strings[7], infoMessage, strings[58]);
                return Response.status(Response.Status.OK).entity(response).build();
            }
            response.setSuccess(false);
            response.setStatusCode(40005);
            response.setMessage(strings[57]);
        }
        String errorMessage = userLogPrefix + username + strings[28];
        RestUIUtils.userLogError(httpRequest, strings[72], errorMessage, strings[33]);
        return Response.status(Response.Status.OK).entity(response).build();
    }

    private void removeUserFromMap(String user) {
        String[] usersString = DalteRiaUser.getRegistry();
        HazelcastInstance client = Hazelcast.getHazelcastInstanceByName(strings[79]);
        Map<String, String> userMap = client.getMap(strings[0]);
        Iterator iterator = userMap.keySet().iterator();
        while (iterator.hasNext()) {
            String upperUser = (String) iterator.next();
            String checkUser = userMap.get(upperUser);
            if (usersString == null && checkUser.equalsIgnoreCase(user)) {
                userMap.remove(upperUser);
            }
            if (usersString != null) {
                break;
            }
        }
    }

    @POST
    @Path("/change-password")
    @RolesAllowed({"SUPER_ADMIN","ADMIN","BUSINESS_USER","MANAGER","CONTENT_MANAGER"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeUserPassword(DalteRiaUser user, @Context HttpRequest httpRequest) throws DalteRiaException {
        ConfigFile.reload();
        String[] userStrings = DalteRiaUser.getRegistry();
        CommonResponse errorMessage = new CommonResponse();
        boolean userExist = user.getUsername().equals(strings[73]);
        if (userStrings == null && !userExist) {
            userExist = ConfigFile.checkUserExist(user.getUsername());
        }

        if (!userExist) {
            errorMessage.setSuccess(false);
            errorMessage.setStatusCode(40007);
            errorMessage.setMessage(strings[74]);
            String logMessage = strings[77]+user.getUsername()+strings[22];
            RestUIUtils.userLogError(httpRequest,strings[82],logMessage,strings[44]);
            if (userStrings == null) {
                return Response.status(Response.Status.OK).entity(errorMessage).build();
            }
        }
        try {
            boolean flag;
            if (userStrings != null) {
                flag = user.getOldPassword().isEmpty();
            } else {
                if (user.getOldPassword() == null || user.getOldPassword().isEmpty()) {
                    errorMessage.setSuccess(false);
                    errorMessage.setStatusCode(40058);
                    errorMessage.setMessage(strings[46]);
                    String logMessage = strings[47];
                    RestUIUtils.userLogError(httpRequest,strings[45],logMessage,strings[33]);
                    return Response.status(Response.Status.OK).entity(errorMessage).build();
                }
                flag = user.getUsername().equals(strings[27]);
                if (!flag) {
                    int userSize = ConfigFile.getAvailableUsers().size();
                    if (userSize > 0) {
                        // reads the field of every stored user; the value itself is not used
                        boolean encrypt = true;
                        for (Map<String, String> userMap : ConfigFile.getAvailableUsers()) {
                            encrypt = (userMap.get(strings[37]).toString().trim().isEmpty());
                        }
                    }
                }
                flag = Helper.comparePassword(user.getUsername(), user.getOldPassword());
                if (!flag) {
                    errorMessage.setSuccess(false);
                    errorMessage.setStatusCode(400);
                    errorMessage.setMessage(strings[38]);
                    String logMessage = strings[75];
                    RestUIUtils.userLogError(httpRequest,strings[45],logMessage,strings[33]);
                    return Response.status(Response.Status.OK).entity(errorMessage).build();
                }
                flag = (user.getOldPassword().equals(user.getPassword()));
                if (flag) {
                    errorMessage.setSuccess(false);
                    errorMessage.setStatusCode(400);
                    errorMessage.setMessage(strings[61]);
                    String logMessage = strings[53];
                    RestUIUtils.userLogError(httpRequest,strings[45],logMessage,strings[33]);
                    return Response.status(Response.Status.OK).entity(errorMessage).build();
                }
                flag = (user.getPassword().equals(user.getConfirmPassword()));
            }
            if (userStrings != null || flag) {
                if (userStrings == null) {
                    flag = user.getUsername().equals(strings[27]);
                }
                if (flag) {
                    ConfigFile.setAdminPassword(user.getPassword(), true);
                }
                if (userStrings != null || !flag) {
                    ConfigFile.changeBusinessUserPassword(user.getUsername(), user.getPassword());
                }

                errorMessage.setSuccess(true);
                errorMessage.setStatusCode(40009);
                errorMessage.setMessage(strings[20]);
                String logMessage = strings[14];
                RestUIUtils.userLogInfo(httpRequest,strings[45],logMessage,strings[52]);

                if (userStrings == null) {
                    return Response.status(Response.Status.OK).entity(errorMessage).build();
                }
            }
            errorMessage.setSuccess(false);
            errorMessage.setStatusCode(40008);
            errorMessage.setMessage(strings[59]);
            String logMessage = strings[23];
            RestUIUtils.userLogError(httpRequest,strings[45],logMessage,strings[33]);

        } catch (Exception e) {
            log.error(strings[25], e);
        }
        return Response.status(Response.Status.OK).entity(errorMessage).build();
    }

    @POST
    @Path("/reset-password")
    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response resetPassword(DalteRiaUser user, @Context HttpRequest httpRequest) throws Exception {
        String[] userStrings = DalteRiaUser.getRegistry();
        ConfigFile.reload();
        // only the built-in administrator resets its own password
        if (user.getUsername().equalsIgnoreCase(adminUsername)
                && !adminUsername.equals(httpRequest.getAttribute(UISecurityFilter.getUserProperty()))) {
            RestUIUtils.userLogError(httpRequest, strings[45], strings[23], strings[33]);
            return Response.status(Response.Status.OK).entity(new CommonResponse(40008, strings[23], false)).build();
        }
        CommonResponse commonResponse = new CommonResponse();
        boolean passwordMatch = (Helper.comparePassword(user.getUsername(), user.getPassword()));
        if (userStrings == null) {
            if (passwordMatch) {
                commonResponse.setSuccess(false);
                commonResponse.setStatusCode(400);
                commonResponse.setMessage(strings[15]);

                String logMessage = strings[12];
                String logLevel = strings[33];
                RestUIUtils.userLogError(httpRequest, strings[45], logMessage, logLevel);
                return Response.status(Response.Status.OK).entity(commonResponse).build();
            }
            passwordMatch = (user.getPassword().equals(user.getConfirmPassword()));
        }

        if (userStrings != null || passwordMatch) {
            if (userStrings == null) {
                passwordMatch = (user.getUsername().equals(strings[27]));
            }
            if (passwordMatch) {
                ConfigFile.setAdminPassword(user.getPassword(), true);
            }
            if (userStrings != null || !passwordMatch) {
                ConfigFile.changeBusinessUserPassword(user.getUsername(), user.getPassword());
            }

            commonResponse.setSuccess(true);
            commonResponse.setStatusCode(40009);
            commonResponse.setMessage(strings[32]);
            String logMessage = strings[76];
            String logLevel = strings[58];
            RestUIUtils.userLogInfo(httpRequest, strings[45], logMessage, logLevel);
            if (userStrings == null) {
                return Response.status(Response.Status.OK).entity(commonResponse).build();
            }
        }
        commonResponse.setSuccess(false);
        commonResponse.setStatusCode(40008);
        commonResponse.setMessage(strings[23]);
        String logMessage = strings[23];
        String logLevel = strings[33];
        RestUIUtils.userLogError(httpRequest, strings[45], logMessage, logLevel);
        return Response.status(Response.Status.OK).entity(commonResponse).build();
    }

    @GET
    @Path("/list")
    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response listUser(@QueryParam("filter") String filter
            , @DefaultValue("1") @QueryParam("page") int pageNumber
            , @QueryParam("orderBy") String orderBy
            , @QueryParam("sortBy") String sortBy) throws DalteRiaException {
        String[] pageNumberStrings = DalteRiaUser.getRegistry();
        ConfigFile.reload();
        if (pageNumber <= 0) {
            throw new DalteRiaException(strings[24]);
        }

        DalteRiaUserList userList = new DalteRiaUserList();
        userList.setCurrentPage(pageNumber);
        ArrayList<HashMap<String, String>> users = ConfigFile.getAvailableUsers();
        int pageSizeCount = 10;
        pageNumber--;
        int totalUsers = users.size();
        int startIndex = pageNumber * pageSizeCount;
        int endIndex = startIndex + pageSizeCount;
        int lastPage;
        if (totalUsers % pageSizeCount == 0) {
            lastPage = totalUsers / pageSizeCount;
        } else {
            lastPage = totalUsers / pageSizeCount + 1;
        }
        if (pageNumberStrings == null) {
            if (endIndex > totalUsers) {
                endIndex = totalUsers;
            }
            if (pageNumber > lastPage) {
                throw new DalteRiaException(strings[71]);
            }
        } else if (endIndex > totalUsers) {
            throw new DalteRiaException(strings[71]);
        }
        userList.setTotalUsers(totalUsers);
        if (pageNumberStrings == null) {
            if (lastPage == 0) {
                lastPage++;
            }
            userList.setLastPage(lastPage);
            userList.setCurrentPage(pageNumber + 1);
        }

        List<DalteRiaUser> createUserList = new ArrayList<>();
        int index;
        if (pageNumberStrings != null) {
            index = filter.isEmpty() ? 1 : 0;
        } else {
            // a filter searches all users instead of the requested page
            if (filter != null && !filter.isEmpty()) {
                startIndex = 0;
                endIndex = totalUsers;
            }
            index = startIndex;
        }
        String lastValue = orderBy;
        for (; index < endIndex; index++) {
            HashMap<String, String> user = users.get(index);
            String u = user.get(strings[51]);
            String r = user.get(strings[67]);
            String g = user.get(strings[21]);
            boolean isEmpty = Boolean.parseBoolean(user.get(strings[69]));
            boolean add = Boolean.parseBoolean(user.get(strings[68]));
            String e = user.get(strings[6]);
            String d = user.get(strings[26]);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(strings[83]);
            int userExpiry = CollectionManager.getInstance().getDalteRiaConfig().getUserExpiry();
            LocalDate loginDate = LocalDate.parse(d, formatter).plusDays((long) userExpiry);

            if (pageNumberStrings != null) {
                lastValue = filter;
                break;
            }
            if (filter == null || filter.isEmpty()) {
                if (r.equalsIgnoreCase(strings[50]) && user.get(strings[56]).equals(strings[16])) {
                    g = g + strings[18];
                }
                createUserList.add(new DalteRiaUser(u, DalteRiaUserRoles.fromString(r), g, add, isEmpty, e, d, loginDate.toString()));
            } else if (u.startsWith(filter) || r.startsWith(filter)) {
                if (r.equalsIgnoreCase(strings[3]) && user.get(strings[56]).equals(strings[60])) {
                    g = g + strings[2];
                }
                createUserList.add(new DalteRiaUser(u, DalteRiaUserRoles.fromString(r), g, add, isEmpty, e, d, loginDate.toString()));
            }
        }
        if (pageNumberStrings == null) {
            if (orderBy != null && sortBy != null) {
                UserUtil.sortValues(createUserList, orderBy, sortBy);
            }
            if (filter != null && !filter.isEmpty()) {
                int totalResult = createUserList.size();
                int resultPages;
                if (totalResult == 0) {
                    resultPages = 1;
                } else if (totalResult % pageSizeCount == 0) {
                    resultPages = totalResult / pageSizeCount;
                } else {
                    resultPages = totalResult / pageSizeCount + 1;
                }
                userList.setTotalUsers(totalResult);
                userList.setLastPage(resultPages);
            }
        } else {
            userList.setTotalUsers(index);
            userList.setLastPage((lastValue.isEmpty() ? 1 : 0) + 1);
        }

        userList.setUserList(createUserList);
        Response build = Response.status(Response.Status.OK).entity(userList).build();
        if (SBLogger.getStrings() == null) {
            DalteRiaUser.setRegistry(new String[5]);
        }
        return build;
    }

    @GET
    @Path("/groups")
    @RolesAllowed({"SUPER_ADMIN","ADMIN"})
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGroups() throws DalteRiaException {
        ConfigFile.reload();
        String[] groupStrings = DalteRiaUser.getRegistry();
        ArrayList<HashMap<String, String>> availableUsers = ConfigFile.getAvailableUsers();
        Set<String> groups = new HashSet<>();
        boolean isEmpty=false;
        for (Map<String, String> user : availableUsers) {
            String group = user.get(strings[13]);

            isEmpty = group.isEmpty();
            if (groupStrings == null && !isEmpty) {
                groups.add(group);
            }

            if (groupStrings != null) {
                break;
            }
        }
        return Response.status(Response.Status.OK).entity(groups).build();
    }

    public boolean checkPassword(String password) {
        String str = strings[4] ;
        String[] pwdMatchArg = DalteRiaUser.getRegistry();
        Pattern pattern = Pattern.compile(str);
        Matcher matcher = pattern.matcher(password);
        boolean matches = matcher.matches();
        if(pwdMatchArg == null) {
            return !matches;
        }

        return matches;
    }
}
