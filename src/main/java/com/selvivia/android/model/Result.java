/*
 * Subclasses add the payload; success is false unless a step sets it.
 */
package com.selvivia.android.model;

/**
 * Base of the results that background steps post on the event bus; success tells whether the
 * step worked.
 */
public class Result {

    public boolean success;

}
