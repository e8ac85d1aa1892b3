package com.dalteria.security.providers.cognito;

public class CognitoSecurityService$CognitoSecurityGroupDto {
    public String group;
    public String cognitoGroupName;
    public String collections;
    public String role;
    public String documentFilter;
    public int priority;
    public String iamRoleArn;
}
