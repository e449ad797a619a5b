package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;

class TabPhotoResponse implements Util.getImage.AsyncResponse {
  final ChoosePhoto$36 tab;
  final int startIndex;

  TabPhotoResponse(ChoosePhoto$36 tab, int startIndex) {
    this.tab = tab;
    this.startIndex = startIndex;
  }

  public void processFinish(AlbumModel.Photo[] photos) {
    if (photos != null)
      for (int j = 0; j < photos.length; j++) {
        // Results fill the list from startIndex onward; any slot past the list's end is dropped,
        // so a list that has shrunk meanwhile never throws.
        if (this.startIndex + j < this.tab.photo.mGalleryList.size())
          if (photos[j] != null && this.tab.photo.mAdapter != null) {
            this.tab.photo.mGalleryList.set(this.startIndex + j, photos[j]);
            this.tab.photo.mAdapter.notifyItemChanged(this.startIndex + j);
          }
      }
  }
}
