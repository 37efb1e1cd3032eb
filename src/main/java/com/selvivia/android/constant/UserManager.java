/*
 * Holds the logged-in user's ID and username as mutable statics shared across the whole process.
 */
package com.selvivia.android.constant;

public class UserManager {

    public static long LOGGED_IN_USER_ID;
    public static String LOGGED_IN_USERNAME;

}
