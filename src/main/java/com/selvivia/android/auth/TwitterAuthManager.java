/*
 * Declares an empty class with no fields or methods.
 */
package com.selvivia.android.auth;

public class TwitterAuthManager {

}
