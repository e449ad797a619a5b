/*
 * Appends one page of fetched photos to mGalleryList and refreshes whichever adapters exist. It
 * then clears getPhotosInProgress and decrements curAlbum.preLoadNum, even when the result is
 * null. getPhotosRecursive requests the next page only while preLoadNum stays positive,
 * googlePagination is non-empty and forceStopGetPhotoApi is unset.
 */
package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;
import com.velnetia.meshcanvas.models.AppInfo;

class GalleryPageResponse implements Util.getImage.AsyncResponse {
  final ChoosePhoto photo;

  final int albumType;

  GalleryPageResponse(ChoosePhoto photo, int albumType) {
    this.photo = photo;
    this.albumType = albumType;
  }

  public void processFinish(AlbumModel.Photo[] photos) {
    if (photos != null) {
      for (int j = 0; j < photos.length; j++) {
        boolean keepPhoto = true;
        // skip the first photo of the page if it repeats the last one already listed
        if (j == 0) {
          int i = this.photo.mGalleryList.size();
          if (i > 0 && this.albumType == 0) {
            String newPath = photos[j].fullPath;
            String lastPath = this.photo.mGalleryList.get(this.photo.mGalleryList.size() - 1).fullPath;
            // For albumType 0, the check compares the path suffixes that start at the last
            // AppInfo.GooglePhotoTagS. If the tag is missing (-1) or at index 0 in either path,
            // the check is skipped and the photo is kept.
            i = newPath.lastIndexOf(AppInfo.GooglePhotoTagS);
            int k = lastPath.lastIndexOf(AppInfo.GooglePhotoTagS);
            if (i > 0 && k > 0) {
              newPath = newPath.substring(i);
              lastPath = lastPath.substring(k);
              if (newPath.equals(lastPath))
                keepPhoto = false;
            }
          }
        }
        if (keepPhoto)
          this.photo.mGalleryList.add(photos[j]);
      }
      if (this.photo.mAdapter != null)
        this.photo.mAdapter.notifyDataSetChanged();
      if (this.photo.vAdapter != null)
        this.photo.vAdapter.notifyDataSetChanged();
    }
    this.photo.getPhotosInProgress = false;
    AlbumModel.curAlbum.preLoadNum--;
    // An empty googlePagination zeroes preLoadNum, ending the chain of page requests.
    if (AlbumModel.curAlbum.googlePagination.length() == 0)
      AlbumModel.curAlbum.preLoadNum = 0;
    if (!this.photo.forceStopGetPhotoApi) {
      if (AlbumModel.curAlbum.preLoadNum > 0)
        this.photo.getPhotosRecursive(this.albumType);
    } else {
      // A forced stop also resets preLoadNum, so no further page is requested.
      AlbumModel.curAlbum.preLoadNum = 0;
    }
  }
}
