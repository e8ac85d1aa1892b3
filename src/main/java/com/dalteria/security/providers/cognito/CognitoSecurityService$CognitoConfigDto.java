package com.dalteria.security.providers.cognito;

public class CognitoSecurityService$CognitoConfigDto {
    public String region;
    public String userPoolId;
    public String clientId;
    public String clientSecret;
    public String identityPoolId;
    public String domain;
    public String usernameClaim;
    public String emailClaim;
    public String groupsClaim;
    public boolean validateTokenUse;
    public String expectedTokenUse;
    public boolean useIdentityPool;
    public String authenticatedRoleArn;
    public int clockSkewSeconds;

    public CognitoSecurityService$CognitoConfigDto() {
        this.usernameClaim = STRINGS[2];
        this.emailClaim = STRINGS[0];
        this.groupsClaim = STRINGS[3];
        this.validateTokenUse = true;
        this.expectedTokenUse = STRINGS[1];
        this.useIdentityPool = false;
        this.clockSkewSeconds = 60;
    }

    private static final String[] STRINGS;

    // Decodes the encoded string table used by this class.
    static {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        outer:
        while (true) {
            int key = 89;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0010';
                                pos = -1;
                                break;
                        }
                        key = 73;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        mode = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 102;
                            break;
                        case 1:
                            mask = 40;
                            break;
                        case 2:
                            mask = 98;
                            break;
                        case 3:
                            mask = 20;
                            break;
                        case 4:
                            mask = 121;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 35;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
