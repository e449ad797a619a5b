/*
 * Shows the download progress for a network border on the shared spinner and then hands the
 * border's URL and paths to the canvas view once the download ends. The success flag is never
 * checked, so the spinner stops and loadNetBorderDone runs on success and on failure alike.
 */
package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.WordingModels;

class BorderDownloadResponse implements Util.getBitmapFromURL.AsyncResponse
{
    /**
     * These values are only held so they can be passed back unchanged to loadNetBorderDone.
     */
    final String borderURL, fullPath, addOnPath;
    final ImagePreview.CanvasView canvasView;

    BorderDownloadResponse(ImagePreview.CanvasView canvasView, String borderURL, String fullPath, String addOnPath)
    {
        this.canvasView = canvasView;
        this.borderURL = borderURL;
        this.fullPath = fullPath;
        this.addOnPath = addOnPath;
    }

    @Override
    public void processFinish(boolean success)
    {
        Main.mSpinner.stop();

        canvasView.loadNetBorderDone(borderURL, fullPath, addOnPath);
    }

    @Override
    public void processOnProgress(int progress)
    {
        // The progress value goes to the spinner together with the current download-border
        // wording; the meaning of the trailing true is defined by the spinner.
        Main.mSpinner.update(progress, WordingModels.wordingCurrent.image_preview_downloadBorder, true);
    }
};
