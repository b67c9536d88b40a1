/*
 * Completion callback for a background cache-file delete; it keeps the service and path but
 * ignores the result.
 */
package com.ralvaza;

final class DeleteFinishedCallback implements DeleteFileTask.DeleteFileCallback {
    final AudioCacheService service;
    final String filePath;

    DeleteFinishedCallback(AudioCacheService service, String path) {
        this.service = service;
        this.filePath = path;
    }

    @Override
    public void onDeleteFinished(boolean deleted) {
    }
}
