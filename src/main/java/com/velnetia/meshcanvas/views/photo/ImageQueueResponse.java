/*
 * Replaces gallery entries from index onward with the loaded photos, skipping nulls and slots past
 * the list's end. It then refreshes the current page view and calls removeImageQueue, even when
 * the result is null.
 */
package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;

class ImageQueueResponse implements Util.getImage.AsyncResponse {
  final ChoosePhoto photo;

  final int index;

  ImageQueueResponse(ChoosePhoto photo, int index) {
    this.photo = photo;
    this.index = index;
  }

  public void processFinish(AlbumModel.Photo[] photos) {
    if (photos != null)
      for (int j = 0; j < photos.length; j++) {
        if (this.index + j < this.photo.mGalleryList.size() &&
          photos[j] != null)
          this.photo.mGalleryList.set(this.index + j, photos[j]);
      }
    ChoosePhoto.PageFragment.updateCurrentView(false);
    this.photo.removeImageQueue();
  }
}
