/*
 * VolleyError subtype that adds no state; only its type sets it apart.
 */
package com.selvivia.android.volley;

@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {}
