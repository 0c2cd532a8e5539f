/*
 * Holds a user's display name, app ID and secret key; DorvovanCloudAPI logs the name, sends the ID
 * as appId and signs with the key.
 */
package com.dorvovan.cloud_api;

public class DorvovanCloudUser {

    private String name;            public  String getName()    {   return name;        }
    private String APP_ID;          public  String getID()      {   return APP_ID;      }
    private String SECRET_KEY;      public  String getKey()     {   return SECRET_KEY;  }

    public DorvovanCloudUser(String userName, String appId, String secretKey) {

        name        = userName;
        APP_ID      = appId;
        SECRET_KEY  = secretKey;
    }

}
