// Stand-in for GPUImage 1.x's shader filter base class (not served by any registry). No GL
// program is ever built in this build, so onInitialized is never called.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    /** The GL program id; 0 since no program is built in this build. */
    protected int mGLProgId;

    private final String fragmentShader;

    public GPUImageFilter() {
        // GPUImage's no-argument filter uses its pass-through shaders; this keeps a null shader.
        this(null);
    }

    public GPUImageFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    /** Called after the GL program is built; subclasses look up their uniforms here. */
    public void onInitialized() {
    }

    /** Would set an int uniform on the GL thread; there is no GL program in this build. */
    protected void setInteger(int location, int intValue) {
    }
}
