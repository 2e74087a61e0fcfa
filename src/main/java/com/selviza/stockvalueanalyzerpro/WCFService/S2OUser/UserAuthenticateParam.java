/*
 * Bundles a user name and password into one parameter object, stored exactly as given.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.S2OUser;

public class UserAuthenticateParam
{
    public String userName;
    public String userPassword;

    public UserAuthenticateParam(String userName, String userPassword)
    {
        this.userName = userName;
        this.userPassword = userPassword;
    }
}
