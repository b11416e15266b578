/*
 * Pairs an error with the file descriptor it concerns; only the error is exposed.
 */
package com.selnenia.ddgmobilesdk;

public class ErrorFileDescriptor {

    private ErrorEntity errorEntity;
    private SdkFileDescriptor fileDescriptor;

    public ErrorFileDescriptor(ErrorEntity errorEntity, SdkFileDescriptor fileDescriptor) {
        this.errorEntity = errorEntity;
        this.fileDescriptor = fileDescriptor;
    }

    public ErrorEntity getErrorEntity() {
        return errorEntity;
    }
}
