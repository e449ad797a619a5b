/*
 * Writes a batch of loaded photos into the gallery list starting at the stored position and
 * refreshes each replaced item. Slots past the list's current end and null entries are skipped,
 * and a null array changes nothing.
 */
package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;

class GalleryAdapterResponse implements Util.getImage.AsyncResponse {
  final ChoosePhoto.GalleryAdapter adapter;

  final int position;

  GalleryAdapterResponse(ChoosePhoto.GalleryAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }

  public void processFinish(AlbumModel.Photo[] photos) {
    if (photos != null)
      for (int j = 0; j < photos.length; j++) {
        if (this.position + j < this.adapter.photo.mGalleryList.size())
          if (photos[j] != null) {
            this.adapter.photo.mGalleryList.set(this.position + j, photos[j]);
            this.adapter.notifyItemChanged(this.position + j);
          }
      }
  }
}
