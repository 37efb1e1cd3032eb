/*
 * Enumerates the three push platforms a device can target.
 */
package com.velvaren.model;

public enum Platform {
	IOS,
	SAFARI,
    ANDROID_GCM
}
