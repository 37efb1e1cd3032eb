package com.selvivia.android.camera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class TrailsInputFilter extends GPUImageFilterGroup {

    private int mFrame;
    private int mFrameLocation;

    /**
     * Chains a dissolve blend followed by a buffer filter when the group is constructed.
     */
    public TrailsInputFilter() {
        super();
        GPUImageDissolveBlendFilter dissolveBlendFilter = new GPUImageDissolveBlendFilter();
        addFilter(dissolveBlendFilter);

        GPUImageBuffer imageBuffer = new GPUImageBuffer();
        addFilter(imageBuffer);
    }
}
