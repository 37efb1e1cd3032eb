/*
 * Two verification kinds, NEW and CHANGE; the enum carries no behavior.
 */
package com.selvivia.android.constant;

public enum VerifyType {
    NEW,
    CHANGE,
}
