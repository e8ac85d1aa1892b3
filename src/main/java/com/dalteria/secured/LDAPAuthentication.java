/*
 * Reads the LDAP settings from ConfigFile into one map that every getter and bind reads, so
 * calling getConfig changes the server and accounts used by later calls. Sign-in either binds
 * directly as the given name or, when a custom service account is set, binds as that account,
 * finds the user's entry and binds again with its DN. Group mapping looks the entry up again,
 * turns each memberOf value into its common name, and compares those names with the configured
 * security groups.
 */
package com.dalteria.secured;

import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;


/**
 * Signs users in against the configured LDAP / Active Directory server (JNDI simple bind) and maps
 * their directory groups to the program's security groups.
 */
public class LDAPAuthentication {

    private static final SBLogger log = LogManager.getLogger(LDAPAuthentication.class.getName());

    /** A configured security group and the role it grants. */
    public static class SecurityGroup {
        private final String name;
        private final String role;

        public SecurityGroup(String name, String role) {
            this.name = name;
            this.role = role;
        }

        public String getName() { return name; }
        public String getRole() { return role; }
    }

    /**
     * Replaced, never merged, on each getConfig, and never null because a null read becomes an
     * empty map.
     */
    private Map<String, String> config = new HashMap<>();

    public LDAPAuthentication() {
        getConfig();
    }

    /** (Re)reads the LDAP settings. */
    public Map<String, String> getConfig() {
        Map<String, String> read = ConfigFile.getLdapConfig();
        config = read == null ? new HashMap<>() : read;
        return config;
    }

    public String getURL() { return config.getOrDefault("url", ""); }
    public String getUsername() { return config.getOrDefault("username", ""); }
    public String getSearchBase() { return config.getOrDefault("searchbase", ""); }
    public String getSecuredType() { return config.getOrDefault("securedtype", ""); }
    /** Service account that looks users up before their own bind (search-and-bind); empty when unset. */
    public String getCustomUsername() { return config.getOrDefault("customusername", ""); }
    public String getCustomPassword() { return config.getOrDefault("custompassword", ""); }

    /**
     * The bind happens in the InitialDirContext constructor, so a wrong password surfaces here as
     * a NamingException, and callers must close the returned context.
     */
    private DirContext bind(String principal, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getURL());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return new InitialDirContext(env);
    }

    /** Binds as the user; a blank name or password never passes (LDAP would take it as an anonymous bind). */
    public boolean authenticate(String username, String password) {
        // The name is rejected when blank but the password only when empty, so a password of
        // spaces still reaches the server.
        if (username == null || username.isBlank() || password == null || password.isEmpty()) {
            return false;
        }
        try {
            // Only the bind's success matters, so the context is closed at once; wrong credentials
            // and an unreachable server both yield false.
            bind(username, password).close();
            return true;
        } catch (NamingException e) {
            log.info("LDAP sign-in of " + username + " failed: " + e.getMessage());
            return false;
        }
    }

    /** Looks the user's entry up with the service account, then binds with that entry's DN and the user's password. */
    public boolean authenticateCustom(String username, String password) {
        // Without a custom account this always returns false.
        if (username == null || username.isBlank() || password == null || password.isEmpty()
                || getCustomUsername().isEmpty()) {
            return false;
        }
        try {
            SearchResult entry = findUser(username);
            // The user's password is checked against the full DN the search found, through
            // authenticate, so the same blank-input rules apply again.
            return entry != null && authenticate(entry.getNameInNamespace(), password);
        } catch (NamingException e) {
            log.info("LDAP lookup of " + username + " failed: " + e.getMessage());
            return false;
        }
    }

    private SearchResult findUser(String username) throws NamingException {
        String account = username.contains("\\") ? username.substring(username.indexOf('\\') + 1) : username;
        // Binds as the custom account when set, else as the configured username with the
        // "password" setting.
        DirContext ctx = bind(getCustomUsername().isEmpty() ? getUsername() : getCustomUsername(),
                getCustomUsername().isEmpty() ? config.getOrDefault("password", "") : getCustomPassword());
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[] { "memberOf" });
            NamingEnumeration<SearchResult> results = ctx.search(getSearchBase(),
                    "(|(sAMAccountName={0})(userPrincipalName={0})(uid={0})(mail={0}))", new Object[] { account }, controls);
            return results.hasMore() ? results.next() : null;
        } finally {
            // Closed in finally so the service context is released even when the search throws.
            ctx.close();
        }
    }

    /** Common names of the directory groups the user is a member of (empty when the user is not found). */
    public String[] getUserTokens(String username) throws NamingException {
        // A separate lookup from the one done at sign-in, so it needs the service or configured
        // account to bind.
        SearchResult entry = findUser(username);
        List<String> tokens = new ArrayList<>();
        Attribute memberOf = entry == null ? null : entry.getAttributes().get("memberOf");
        if (memberOf != null) {
            // One token per group DN, duplicates kept, in the order the server returns them.
            for (NamingEnumeration<?> values = memberOf.getAll(); values.hasMore();) {
                tokens.add(commonName(values.next().toString()));
            }
        }
        return tokens.toArray(new String[0]);
    }

    /** The CN of a distinguished name ("CN=Sales,OU=Groups,DC=x" gives "Sales"); other values as they are. */
    static String commonName(String dn) {
        // Only the first RDN is inspected, so "CN=Sales,OU=Groups" yields "Sales" while
        // "OU=Groups,CN=Sales" is returned whole.
        String first = dn.split(",", 2)[0].trim();
        return first.regionMatches(true, 0, "CN=", 0, 3) ? first.substring(3) : dn;
    }

    public String[] getUserTokensforLog(String username) throws NamingException {
        String[] tokens = getUserTokens(username);
        log.info("LDAP groups of " + username + ": " + String.join(", ", tokens));
        return tokens;
    }

    /** Signs the user in and returns the first security group matching one of their directory groups, else null. */
    public String authenticateWithGroup(String username, String password) throws NamingException {
        boolean ok = getCustomUsername().isEmpty() ? authenticate(username, password) : authenticateCustom(username, password);
        // A failed sign-in and a sign-in with no matching group both yield null, so callers cannot
        // tell them apart from the result.
        return ok ? matchGroup(getUserTokens(username)) : null;
    }

    /** Security group of a user Okta signed in, from their directory groups; null when none matches. */
    public String authorizeforOKTA(String username) throws NamingException {
        return matchGroup(getUserTokens(username));
    }

    private String matchGroup(String[] tokens) {
        // Configured groups are tried in listed order against all of the user's tokens, so the
        // first configured group that matches wins, whatever the token order.
        for (HashMap<String, Object> group : ConfigFile.getLdapSecurityGroups()) {
            Object directoryGroup = group.get("data");
            for (String token : tokens) {
                // The configured data may be a full DN or a bare name; both become a CN compared
                // ignoring case, so "CN=Sales,DC=x" matches token "sales".
                if (directoryGroup != null && token.equalsIgnoreCase(commonName(directoryGroup.toString()))) {
                    return String.valueOf(group.get("name"));
                }
            }
        }
        return null;
    }

    /** The configured security group of this name (its role in "result"), or null. */
    public SecurityGroup getSecurityGroup(String name) {
        for (HashMap<String, Object> group : ConfigFile.getLdapSecurityGroups()) {
            if (name != null && name.equalsIgnoreCase(String.valueOf(group.get("name")))) {
                Object result = group.get("result");
                // The group keeps the caller's spelling of the name, not the configured one, and a
                // missing result gives a null role.
                return new SecurityGroup(name, result == null ? null : result.toString());
            }
        }
        return null;
    }
}
