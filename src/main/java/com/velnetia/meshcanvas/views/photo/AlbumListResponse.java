/*
 * Receives the loaded album list and keeps only albums marked valid. It appends them to whatever
 * the shared AlbumModel.albumArray already holds, placing albums whose thumbnail path contains
 * "system/media" after all the others. It then marks the owning ChooseProduct as ready.
 */
package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AlbumModel;

import java.util.ArrayList;

class AlbumListResponse implements Util.getAlbum.AsyncResponse {
  final ChooseProduct product;
  final int tag;
  final boolean goIntro;

  AlbumListResponse(ChooseProduct product, int tag, boolean goIntro) {
    this.product = product;
    this.tag = tag;
    this.goIntro = goIntro;
  }

  public void processFinish(ArrayList<AlbumModel.Album> albums) {
    Util.updateLog("Album number " + albums.size());
    ArrayList systemAlbums = new ArrayList();
    for (int i = 0; i < albums.size(); i++) {
      AlbumModel.Album album = albums.get(i);
      if (album.valid) {
        if (album.albumThumbnail.contains("system/media")) {
          systemAlbums.add(album);
        } else {
          AlbumModel.albumArray.add(album);
        }
      }
    }
    // System albums are appended in a second pass, so they keep their relative order but all land
    // after the other albums; e.g. input [system A, user B, system C] yields B, A, C.
    for (int i = 0; i < systemAlbums.size(); i++)
      AlbumModel.albumArray.add((AlbumModel.Album)systemAlbums.get(i));
    Util.updateLog("Valid album number " + AlbumModel.albumArray.size());
    this.product.accessingAlbum = false;
    this.product.albumReady = true;
    // With tag -1 only the two flags change and setProduct is not called.
    if (this.tag != -1)
      this.product.setProduct(this.tag, this.goIntro);
  }
}
