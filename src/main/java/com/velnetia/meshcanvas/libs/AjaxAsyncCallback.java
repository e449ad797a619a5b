/*
 * Passes a finished request's result to a Util.ajaxCallback: state 0 calls success with the body,
 * 1 calls timeout, and any other state calls error with the code. complete then follows every
 * outcome.
 */
package com.velnetia.meshcanvas.libs;

class AjaxAsyncCallback implements Util.ajaxAsync.AsyncResponse {

    final Util.ajaxCallback cb;

    AjaxAsyncCallback(Util.ajaxCallback callback) {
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
