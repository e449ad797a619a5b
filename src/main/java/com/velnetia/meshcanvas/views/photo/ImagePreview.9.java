package com.velnetia.meshcanvas.views.photo;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order preview page that counts the meshes in frameList, prices them and fills the summary views.
 * The coupon checks below feed their result back into the same summary.
 */
public class ImagePreview extends nuPhotoPage {
	static View mView;
	float setPrice, surplusPrice;
	String productName;
	int deliverType, meshNum, rewardUsed;
	float coupon;
	String couponString, currencyCode, dollarSign;
	Float costPure;
	FrameModels frameList;
	AddressModels addressList;
	String amountMsg, localeCountry;
	OrderModel order;
	boolean currencyTruncate;

	/**
	 * Does nothing once the page is detached. Otherwise it redraws on the UI thread in a fixed
	 * order: base price, rewards, coupon, tax, then total. Along the way it stores order.count,
	 * order.cost, costPure and amountMsg.
	 */
	void updateOrderSummary() {
		if (isAdded() == false) return;

		Main.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				//count the meshes used (3x1 layouts count as three)
				meshNum = 0;
				for (int i = 0;i < frameList.size();i ++) {
					String model = frameList.get(i).layout.borderName;
					boolean is3x1 = (
							model.equals("canvas20x20-icon-3x1") ||
							model.equals("canvas20x30-icon-port3x1") ||
							model.equals("canvas20x30-icon-land3x1"));
					// A 3x1 layout uses three meshes per copy, so a count of 2 adds 6.
					if (is3x1 == false)
						meshNum += frameList.get(i).count;
					else
						meshNum += frameList.get(i).count * 3;
				}
				//update deliver info
				String deliverText = getDeliveryInfo();
				Info deliverTextInfo = (Info) mView.findViewWithTag("deliverText");
				deliverTextInfo.setInfoText2(deliverText);

				//price by number of meshes
				float arranged = setPrice;
				// setPrice covers the first three meshes and each extra one adds surplusPrice; 5
				// meshes cost setPrice + 2 * surplusPrice. The JP single-price branch is reached
				// only with three or fewer meshes, where 2 meshes cost 2 * setPrice / 3.
				if (meshNum > 3)
					arranged += (float) (meshNum - 3) * surplusPrice;
                else if (Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)
                    arranged = meshNum * (setPrice/3);

                // Rounds to cents, so 12.346 becomes 12.35. For whole-unit currencies the fraction
                // is then dropped, so 12.35 becomes 12.
                arranged = (float) (Math.floor(Math.round(arranged * 100)) / 100);
                if (currencyTruncate) {
                    arranged = (float) (Math.floor(arranged));
                }

				// This is set before the minimum check, so order.count holds meshNum even when the
				// order is too small.
				order.count = meshNum;

				//pick wording by product
				String priceFormat = currencyTruncate ? ".0f" : ".2f";
				String productNow = ProductInfo.curProduct.productId == 502 ?
						ProductInfo.curProduct.nameShort + " Special Offer 8\"x8\"" :
						ProductInfo.curProduct.nameShort;
				String m1 = "", m2 = "";
				// Any other product name leaves both wordings empty. A null productName makes the
				// switch throw NullPointerException.
				switch (productName) {
					case "canvas":
					case "canvas_USsp":
					case "canvas_US":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas;
						break;
					case "canvas2":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info2;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas2;
						break;
					case "canvas3":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info3;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas3;
						break;
					case "canvas4":
					case "canvas4_USsp":
					case "canvas4_US":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info4;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas4;
						break;
					case "canvas5":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info5;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas5;
						break;
					case "canvas6":
						m1 = WordingModels.wordingCurrent.canvas_preview_item_info6;
						m2 = WordingModels.wordingCurrent.canvas_preview_notEnoughCanvas6;
						break;
				}

				//hide shipping option when it is not to be shown
				if (mView.findViewWithTag("Shipping2Text") != null && mView.findViewWithTag("switchWrapper") != null) {
					mView.findViewWithTag("Shipping2Text").setBackgroundDrawable(
							hideShippingChoice() ? null : getResources().getDrawable(R.drawable.bottom_line)
					);
					mView.findViewWithTag("switchWrapper").setVisibility(
							hideShippingChoice() ? View.GONE : View.VISIBLE
					);
				}

				//if not enough
				boolean skip = (
						(meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP))
				);

				if (skip) {
					((OptionText) mView.findViewWithTag("itemNum")).setText("");
					((OptionText) mView.findViewWithTag("itemCost")).setText(m2);
					mView.findViewWithTag("rewardText").setVisibility(View.GONE);
					mView.findViewWithTag("couponText").setVisibility(View.GONE);
					mView.findViewWithTag("taxText").setVisibility(View.GONE);
					((TextView) mView.findViewWithTag("footerButton")).setText(WordingModels.wordingCurrent.canvas_preview_moreCanvas);
				} else {
					//prepare and fill in item info
					String scurrency = "";
					float shipping = 0;
					// Fast shipping is added only for up to usShipNum meshes with deliverType 1
					// and a US receiver. Here a missing receiverCountry counts as US rather than
					// falling back to geoCountry.
					if (meshNum <= AppInfo.usShipNum && deliverType == 1 &&
							AppInfo.showShippingChoice && Main.localStorage.getString("receiverCountry", "US").equals("US")) {
						scurrency = String.format(Locale.US, WordingModels.wordingCurrent.canvas_preview_shipping_price, AppInfo.shippingFastPrice);
						shipping = AppInfo.shippingFastPrice;
					}
					float itemcurrency = arranged + shipping;
					((OptionText) mView.findViewWithTag("itemNum")).setText(String.format(Locale.US, m1, meshNum, scurrency));
					((OptionText) mView.findViewWithTag("itemCost")).setText(String.format(Locale.US, "%s%" + priceFormat, dollarSign, itemcurrency));
					// costPure includes shipping but not rewards, coupon or tax, and the coupon
					// request uses it as its base amount. It stays null until a large enough order
					// has been priced once, which blocks coupon checks.
					costPure = itemcurrency;
					// amountMsg holds entries ended by ";". The item entry shows the price without
					// shipping and appends the shipping wording separately.
					amountMsg = "*" + productNow + " Qty " + meshNum + " " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, itemcurrency - shipping) + scurrency + ";";
					amountMsg += "Handling&Shipping fee " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, 0.0f) + ";";

					//deduct rewards if proper
					rewardUsed = 0;
					// Rewards apply only to "canvas" with more than three meshes: 4 meshes use
					// one, more use two if available. Each is worth surplusPrice; with
					// surplusPrice 10, 6 meshes and 5 rewards, the result is -20 with 3 left.
					if (AppInfo.rewardNum > 0 && meshNum > 3 && productName.equals("canvas")) {
						if (meshNum == 4)
							rewardUsed = 1;
						else
							rewardUsed = (AppInfo.rewardNum >= 2) ? 2 : 1;
						mView.findViewWithTag("rewardText").setVisibility(View.VISIBLE);
						String rewardFormat = (rewardUsed == 1) ?
								WordingModels.wordingCurrent.canvas_preview_reward_format.replace(AppInfo.rewardPlural, AppInfo.rewardUnit) :
								WordingModels.wordingCurrent.canvas_preview_reward_format;
						((OptionText) mView.findViewWithTag("rewardTextContent")).setText(String.format(Locale.US, rewardFormat, rewardUsed));
						((OptionText) mView.findViewWithTag("rewardCost")).setText(String.format(Locale.US, "-%s%" + priceFormat, dollarSign, rewardUsed * surplusPrice));
						amountMsg += "Free tiles " + String.format(Locale.US, "-%s%" + priceFormat, dollarSign, rewardUsed * surplusPrice) + "(" + rewardUsed + " used, " + (AppInfo.rewardNum - rewardUsed) + " left);";
						// The reward amount is rounded to cents before it is subtracted, and the
						// result is rounded again.
						itemcurrency = (float) (Math.floor(Math.round((itemcurrency - (float) (Math.floor(Math.round(rewardUsed * surplusPrice * 100)) / 100)) * 100)) / 100);
					} else {
						mView.findViewWithTag("rewardText").setVisibility(View.GONE);
					}

					//apply coupon if any
					if (coupon > 0) {
						// This floors the stored coupon field itself, not just the displayed
						// value.
						if (currencyTruncate) {
							coupon = (float) Math.floor(coupon);
						}

						mView.findViewWithTag("couponText").setVisibility(View.VISIBLE);
						((OptionText) mView.findViewWithTag("couponCost")).setText(String.format(Locale.US, "-%s%" + priceFormat, dollarSign, coupon));
						amountMsg += "Coupon " + String.format(Locale.US, "-%s%" + priceFormat, dollarSign, coupon) + ";";
						itemcurrency = (float) (Math.floor(Math.round((itemcurrency - (float) (Math.floor(Math.round(coupon * 100)) / 100)) * 100)) / 100);
					} else {
						mView.findViewWithTag("couponText").setVisibility(View.GONE);
					}

					//apply tax, show it if it is not 0
					float tax = AppInfo.tax_ratio * itemcurrency;
					if (currencyTruncate) {
						tax = (float) (Math.floor(tax));
					}
					tax = (float) (Math.floor(Math.round(tax * 100)) / 100);
					String taxSt = String.format(Locale.US, "%.2f", tax);

					if (taxSt.equals("0.00")) {
						mView.findViewWithTag("taxText").setVisibility(View.GONE);
					} else {
						mView.findViewWithTag("taxText").setVisibility(View.VISIBLE);
						((OptionText) mView.findViewWithTag("taxCost")).setText(String.format(Locale.US, "%s%" + priceFormat, dollarSign, tax));
					}

					amountMsg += "Tax " + String.format(Locale.US, "%s%" + priceFormat, dollarSign, tax) + ";";
					// The total is rounded to cents and then truncated for whole-unit currencies.
					arranged = (float) (Math.floor(Math.round((itemcurrency + tax) * 100)) / 100);
					if (currencyTruncate) {
						arranged = (float) (Math.floor(arranged));
					}

					String checkOutCost = currencyCode.equals("JPY") ?
							String.format(Locale.US, "(%s%" + priceFormat + ")", dollarSign, arranged) :
							String.format(Locale.US, "(%s%" + priceFormat + ")", dollarSign, arranged);

					//fill checkout section
					String confirmText = WordingModels.wordingCurrent.canvas_preview_confirm_order + " " + checkOutCost;
					amountMsg += String.format(Locale.US, "%s%" + priceFormat + " in total;", dollarSign, arranged);
					order.cost = arranged;
					//add support card
					if (localeCountry.equals("JP") && AppInfo.support_card.length() > 0) {
						confirmText += "\n" + AppInfo.support_card;
						SpannableString ss = new SpannableString(confirmText);
						ss.setSpan(new RelativeSizeSpan(0.75f), confirmText.indexOf("\n"), confirmText.length(), 0);
						((TextView) mView.findViewWithTag("footerButton")).setText(ss);
					} else {
						((TextView) mView.findViewWithTag("footerButton")).setText(confirmText);
					}
				}
			}
		});
	}

	//check coupon
	void checkCoupon(final boolean displayFeedback) {
		// A coupon needs the same minimum order and an already priced summary. If either is
		// missing, any applied coupon is cleared and the summary redrawn.
		if ((meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) ||
            costPure == null) {
			(new Alert("alert")).setMsg(WordingModels.wordingCurrent.image_preview_coupon_not_enough_canvas).show();
			if (coupon > 0) {
				coupon = 0;
				updateOrderSummary();
			}
		} else {
			Main.mSpinner.start(WordingModels.wordingCurrent.spinner_checkCoupon);
			Util.updateLog("Check coupon");

            String orderCountry = "";
            // The country comes from the active address, else receiverCountry, else geoCountry,
            // defaulting to US.
            if (addressList.size() > 0) {
                orderCountry = addressList.getById(addressList.activeId).countryCode;
            } else {
                String localeSt = Main.localStorage.getString("receiverCountry", "");
                orderCountry = localeSt.length() > 0 ? localeSt : Main.localStorage.getString("geoCountry", "US");
            }

			Map<String, String> query = new HashMap<>(6);
			query.put("cpid", couponString);
			query.put("ver_no", "DROID_#_" + AppInfo.appVersion);
			// Products 501 and 502 are sent as 50, in the form "id:meshNum".
			query.put("product", ((ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502) ? 50 : ProductInfo.curProduct.productId) + ":" + meshNum);
			// Rewards are taken off the amount, but shipping stays in it.
			query.put("amount", Float.toString(costPure - rewardUsed * surplusPrice));
            query.put("platform", "1");
            query.put("rec_country", orderCountry);

            Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, query, null, 0), new Util.ajaxCallback() {
				public void success(String res) {
					Main.mSpinner.stop();
                    // When the response is not JSON, parsed stays false. The coupon then keeps its
                    // previous value and the order is submitted as if no feedback were wanted.
                    boolean parsed = false;
                    JSONObject json = null;
					try {
						json = new JSONObject(res);
                        parsed = true;
						if (json.getInt("flag") == 0) {
							coupon = Util.getJSONFloat(json, "coupon_num", 0);
                            // Coupon values are kept to whole cents.
                            coupon = (float)(Math.floor(Math.round(coupon * 100)) / 100);
						} else {
							coupon = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateOrderSummary();
                    if (displayFeedback && parsed) {
                        (new Alert("alert")).setMsg(Util.getJSONString(json, "msg", "")).show();
                    } else {
                        //auto submit after check coupon
                        uploadOrder();
                    }
				}

				public void timeout(int j) {
					Util.updateLog("Check coupon with internet timeout");
					checkCouponFail(displayFeedback);
				}

				public void error(int j) {
					Util.updateLog("Check coupon with internet error");
					checkCouponFail(displayFeedback);
				}

				public void complete() {

				}

                public void onProgress(int size) {

                }
			});
		}
	}

	//check coupon (but a quick version)
	void checkCouponQuick() {
		// Silent variant: it shows no alert, never submits the order, and on timeout or error only
		// logs while keeping the current coupon.
		if ((meshNum < 3 && !(Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) ||
                costPure == null) {
			if (coupon > 0) {
				coupon = 0;
				updateOrderSummary();
			}
		} else {
			Util.updateLog("Check coupon");

            String orderCountry = "";
            if (addressList.size() > 0) {
                orderCountry = addressList.getById(addressList.activeId).countryCode;
            } else {
                String localeSt = Main.localStorage.getString("receiverCountry", "");
                orderCountry = localeSt.length() > 0 ? localeSt : Main.localStorage.getString("geoCountry", "US");
            }

			Map<String, String> query = new HashMap<>(6);
			query.put("cpid", couponString);
			query.put("ver_no", "DROID_#_" + AppInfo.appVersion);
			query.put("product", ((ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502) ? 50 : ProductInfo.curProduct.productId) + ":" + meshNum);
			query.put("amount", Float.toString(costPure - rewardUsed * surplusPrice));
            query.put("platform", "1");
            query.put("rec_country", orderCountry);

            Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, query, null, 0), new Util.ajaxCallback() {
				public void success(String res) {
					Main.mSpinner.stop();
                    JSONObject json = null;
					try {
						json = new JSONObject(res);
						if (json.getInt("flag") == 0) {
							coupon = Util.getJSONFloat(json, "coupon_num", 0);
                            coupon = (float)(Math.floor(Math.round(coupon * 100)) / 100);
						} else {
							coupon = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateOrderSummary();
				}

				public void timeout(int j) {
					Util.updateLog("Check coupon with internet timeout");
				}

				public void error(int j) {
					Util.updateLog("Check coupon with internet error");
				}

				public void complete() {

				}

                public void onProgress(int size) {

                }
			});
		}
	}

	//check coupon fail
	void checkCouponFail(boolean displayFeedback) {
		// The coupon is cleared and the summary redrawn before the spinner stops. Without
		// feedback, the order is still submitted with no coupon.
		coupon = 0;
		updateOrderSummary();
		Main.mSpinner.stop();
        if (displayFeedback)
            (new Alert("alert")).setMsg(WordingModels.wordingCurrent.order_fill_getCouponFailed).show();
        else {
            //auto submit after check coupon
            uploadOrder();
        }
	}

}
