/*
 * Adds only a private, initially empty list of byte arrays to GPUImageFilter.
 */
package com.selvivia.android.camera.filter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageBuffer extends GPUImageFilter {
    private List<byte[]> bufferedFramebuffers = new ArrayList<byte[]>();
}
