// Stand-in for GPUImage 1.x's chain of filters (not served by any registry); not rendered in
// this build.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters = new ArrayList<>();

    public GPUImageFilterGroup() {
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter != null) {
            // GPUImage also rebuilds its merged filter list here; this stub keeps none.
            filters.add(filter);
        }
    }
}
