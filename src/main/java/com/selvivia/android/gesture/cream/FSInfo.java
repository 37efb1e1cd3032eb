package com.selvivia.android.gesture.cream;

import java.io.Serializable;

/**
 * A filter-store purchase, handed to ReanimateFSService as an intent extra and sent to the
 * server as the body of a purchase verification.
 */
public class FSInfo implements Serializable {
}
