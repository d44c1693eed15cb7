/*
 * Holds three environment variables read once at class initialization; unset ones stay null.
 */
package com.ixravan;

public class Envs {

    public static String auth_service = System.getenv("AUTH_SERVICE");
    public static String dataKey = System.getenv("DATA_KEY");
    public static String mongo_uri = System.getenv("MONGO_URI");
}
