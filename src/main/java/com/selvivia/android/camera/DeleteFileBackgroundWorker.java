/*
 * A background job that deletes one file and reports true when the file is gone or was never
 * there, or the result of File.delete otherwise.
 */
package com.selvivia.android.camera;

import com.selvivia.android.utils.BackgroundJob;

import java.io.File;

public class DeleteFileBackgroundWorker implements BackgroundJob.BackgroundWorker<Boolean> {

    private final File draftFile;

    public DeleteFileBackgroundWorker(File draftFile) {
        this.draftFile = draftFile;
    }

    @Override
    public Boolean doWork() {
        // A null or missing file counts as success, so repeated deletes of the same draft return
        // true.
        if(draftFile != null && draftFile.exists()){
            return draftFile.delete();
        }else{
            return true;
        }
    }

    @Override
    public void receiveResult(Boolean deleted) {

    }

    @Override
    public void onError(Throwable t) {

    }
}
