// Stand-in for GPUImage 1.x's colour lookup-table filter (not served by any registry). The
// lookup bitmap is set with setBitmap; it is not applied in this build.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {

    public GPUImageLookupFilter() {
        // GPUImage's version passes its lookup shader; this passes null.
        super(null);
    }
}
