// Stand-in for GPUImage 1.x's dissolve blend of two inputs (not served by any registry); not
// rendered in this build.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDissolveBlendFilter extends GPUImageTwoInputFilter {

    public GPUImageDissolveBlendFilter() {
        // GPUImage's version passes its dissolve shader; this passes null.
        super(null);
    }
}
