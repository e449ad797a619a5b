/*
 * Does the same dispatch for the cloud-album task: state 0 goes to success, 1 to timeout, and any
 * other state to error, then complete runs. Progress values are forwarded unchanged.
 */
package com.velnetia.meshcanvas.libs;

class AjaxCloudAlbumCallback implements Util.ajaxAsyncCloudAlbum.AsyncResponse {

    final Util.ajaxCallback cb;

    AjaxCloudAlbumCallback(Util.ajaxCallback callback) {
        cb = callback;
    }

    @Override
    public void processFinish(Util.ajaxResponse res) {
        if (res.state == 0)
            cb.success(res.response);
        else if (res.state == 1)
            cb.timeout(res.code);
        else
            cb.error(res.code);

        cb.complete();
    }

    @Override
    public void processOnProgress(int progress) {
        cb.onProgress(progress);
    }
}
