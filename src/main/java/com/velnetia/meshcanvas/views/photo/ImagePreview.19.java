package com.velnetia.meshcanvas.views.photo;

import android.view.View;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ImagePreview extends nuPhotoPage {
	static View mView;
	ArrayList<BorderInfo> curBorderInfo;
	FrameModels.FrameModel frameItem;
	Integer[] frameSet;
	SubBorderBarAdapter mAdapterS;
	String[] pageNameList;
	boolean quickView;
	byte[] cMap;
	String productGroup;
	String productName;
	int curFrameOrder;
	int imgId;
	int curCtxIndex;
	boolean drawing;
	int canvasNum;
	int curCanvas;
	int frameSetIndex;
	boolean updateAllFrames;
	ImageModels imageList;
	FrameModels frameList;

	class BorderSet {
		ArrayList<Integer> set;
		int setNum;

		BorderSet() {
		}

		BorderSet(ArrayList<Integer> t1, int setNumArg) {
			set = t1;
			setNum = setNumArg;
		}

	}

	void switchOrientation(int layoutIndex) {
		if (!drawing) {
			if (curBorderInfo.get(frameItem.borderId).layouts.size() == 1) {
				new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_singleLayoutMsg).show();
			} else {
				Util.updateLog("Switch layout orientation on frame #" + this.curFrameOrder);
				// The toast only warns that the change applies to all frames; the branch below
				// does the actual work.
				if (productName.equals("canvas6")) {
					Util.showToast(mView, WordingModels.wordingCurrent.image_preview_canvas6_apply_all);
				}
				// Set before any redraw, so repeated taps are ignored by the guard above until
				// drawing is cleared.
				drawing = true;
				int oldLayoutId = frameItem.layoutId;
				// -1 advances to the next layout
				int newLayoutId = layoutIndex == -1 ? frameItem.layoutId + 1 : layoutIndex;
				frameItem.layoutId = newLayoutId;
				if (productName.equals("canvas6")) {
					// canvas6 applies the chosen layout to every frame
					int savedFrameOrder = this.curFrameOrder;
					// Read the current frame's border and layout before the loop, because the loop
					// reassigns frameItem.
					int borderId = frameItem.borderId;
					int appliedLayoutId = frameItem.layoutId;
					// Every frame gets the current frame's border and the chosen layout, not its
					// own border.
					for (int order = 0; order < frameList.size(); order++) {
						frameItem = frameList.get(order);
						frameItem.uploaded = false;
						frameItem.thumbNeedUpdate = true;
						allocateImage(0, order, true, false,
								new BorderSet(new ArrayList<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(borderId)})), 1),
								appliedLayoutId, 0);
					}
					this.curFrameOrder = savedFrameOrder;
					// Point frameItem back at the current frame, since the loop left it on the
					// last one.
					frameItem = frameList.get(savedFrameOrder);
					if (mAdapterS != null) {
						mAdapterS.updateIconBackground(oldLayoutId, frameItem.layoutId);
					}
				} else {
					frameItem.uploaded = false;
					frameItem.thumbNeedUpdate = true;
					allocateImage(0, this.curFrameOrder, true, false,
							new BorderSet(new ArrayList<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(frameItem.borderId)})), 1),
							newLayoutId, 0);
				}
				drawFrame(false);
			}
		}
	}

	void switchRotation() {
		Util.NewLog("ImagePreview", "Switch Rotation");
		Util.updateLog("Switch image rotation on frame #" + curFrameOrder + " image box #" + this.imgId);
		ArrayList<Integer> rotateImg = frameItem.rotateImg;
		FrameModels.Layout layout = frameItem.layout;
		// rotate a quarter turn, wrapping after four steps
		rotateImg.set(imgId, rotateImg.get(imgId).intValue() + 1);
		// Keeps each rotation step in 0..3, for example 3 + 1 = 4, then 4 % 4 = 0.
		rotateImg.set(imgId, rotateImg.get(imgId).intValue() % 4);
		frameItem.rotateImg = rotateImg;
		frameItem.uploaded = false;
		frameItem.thumbNeedUpdate = true;
		// Resetting the index and cMap here makes the next draw start fresh for the rotated image.
		curCtxIndex = -1;
		if (AppInfo.filterEnable) {
			cMap = new byte[0];
		}
		drawImage(layout, 2, false);
		updateView();
		drawCanvas();
	}

	void updateFilter() {
		if (!drawing) {
			Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
			FrameModels.Layout layout = frameItem.layout;
			frameItem.uploaded = false;
			frameItem.thumbNeedUpdate = true;
			// Only this path sets quickView; updateFilterForce leaves it as it is.
			quickView = true;
			updateAllFrames = true;
			// Redrawing restarts from the first frame in frameSet, or from frame 0 when frameSet
			// is null or empty.
			frameSetIndex = 0;
			if (frameSet != null && frameSet.length > 0) {
				curFrameOrder = frameSet[0];
			} else {
				curFrameOrder = 0;
			}
			drawing = true;
			prepareFrame(false);
		}
	}

	void updateFilterForce() {
		if (!drawing) {
			Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
			FrameModels.Layout layout = frameItem.layout;
			frameItem.uploaded = false;
			updateAllFrames = true;
			frameSetIndex = 0;
			// Unlike updateFilter, this expects frameSet to hold at least one entry.
			curFrameOrder = frameSet[0];
			drawing = true;
			prepareFrame(false);
		} else {
			// retry once the current drawing has finished
			Util.setTimeout(new Util.timeoutCallback() {
				@Override
				public void runCallback() {
					ImagePreview.this.updateFilterForce();
				}
			}, 50);
		}
	}

	void initHeader() {
		Header header = (Header) mView.findViewById(R.id.image_preview_header);
		String prevFormat;
		switch (productGroup) {
			case "GROUP_KEYCHAIN":
			case "GROUP_CANVAS":
			case "GROUP_MAGNET":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				break;
			case "GROUP_PHOTO":
				prevFormat = getString(R.string.image_preview_headerPrevA);
				break;
			case "GROUP_PHOTOSTICKER":
				prevFormat = getString(R.string.image_preview_headerPrevD);
				break;
			case "GROUP_CALENDAR":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				break;
			case "GROUP_BOOK":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				break;
			default:
				prevFormat = "";
				break;
		}
		// The count starts at 0 here and renderHeader fills in the real value; an unknown group
		// gets an empty label.
		header.setPrevButton(String.format(prevFormat, Integer.valueOf(0)), new Header.HeaderListener() {
			@Override
			public void onClick() {
				// Going back marks every frame as not uploaded.
				ImagePreview.this.frameList.forEach(new FrameModels.modelCallback() {
					@Override
					public void callback(FrameModels.FrameModel model) {
						model.uploaded = false;
					}
				});
				ImagePreview.this.goPrev(false);
			}
		});
	}

	void renderHeader() {
		Header header = (Header) mView.findViewById(R.id.image_preview_header);
		int count = 0;
		for (int order = 0; order < frameList.size(); order++) {
			// The count is the sum of the count field of every frame.
			count += ((FrameModels.FrameModel) frameList.get(order)).count;
		}
		String prevFormat = "";
		String title = "";
		switch (productGroup) {
			case "GROUP_KEYCHAIN":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				// Integer division halves the total, for example 7 becomes 3.
				count /= 2;
				if (pageNameList.length > 0) {
					// Titles are set only when pageNameList is non-empty, and curCanvas must then
					// be a valid index into it.
					title = pageNameList[curCanvas];
				}
				break;
			case "GROUP_PHOTO":
				prevFormat = getString(R.string.image_preview_headerPrevA);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_PHOTOSTICKER":
				prevFormat = getString(R.string.image_preview_headerPrevD);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_CANVAS":
			case "GROUP_MAGNET":
				prevFormat = getString(R.string.image_preview_headerPrevC);
				if (pageNameList.length > 0) {
					title = String.format(Locale.US, WordingModels.wordingCurrent.image_preview_photoPage,
							pageNameList[curCanvas], Integer.valueOf(canvasNum));
				}
				break;
			case "GROUP_CALENDAR":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				// Calendars and books count images, not frame copies.
				count = imageList.size();
				if (pageNameList.length > 0) {
					title = pageNameList[curCanvas];
				}
				break;
			case "GROUP_BOOK":
				prevFormat = getString(R.string.image_preview_headerPrevB);
				count = imageList.size();
				if (pageNameList.length > 0) {
					title = pageNameList[curCanvas];
				}
				break;
			default:
				break;
		}
		header.setPrevButton(String.format(prevFormat, Integer.valueOf(count))).setTitle(title);
	}

}
