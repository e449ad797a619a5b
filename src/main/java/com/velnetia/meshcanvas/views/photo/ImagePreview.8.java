package com.velnetia.meshcanvas.views.photo;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardMultilineWidget;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreview extends nuPhotoPage {

	//shipping info
	int deliverType;
	int meshNum;

	//stripe info
	static View mView;
	OrderModel order;
	String dollarSign;
	boolean currencyTruncate;
	CardMultilineWidget paymentCardTextField;
	String userStripeId, userCardInfo;
	boolean stripeInit;
	FrameLayout mStripeWrapper;
	Animation showStripeWrapper, hideStripeWrapper, fixFlicker;

	/**
	 * Picks the shipping note shown under the preview. Only "US" gets the count-based wording; any
	 * other country, including the default when none is stored, gets the generic note.
	 */
	String getDeliveryInfo() {
		String country = Main.localStorage.getString("receiverCountry", "US");
		switch (country) {
			case "US":
				// Orders above AppInfo.usShipNum always get the fast wording, whatever deliverType
				// is.
				if (meshNum <= AppInfo.usShipNum) {
					if (!AppInfo.showShippingChoice) {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_us;
					} else if (deliverType != 0 && meshNum >= 3) {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_fast_choice;
					} else {
						return WordingModels.wordingCurrent.canvas_preview_shipping_info_normal_choice;
					}
				} else {
					return WordingModels.wordingCurrent.canvas_preview_shipping_info_us_fast;
				}
			default:
				return WordingModels.wordingCurrent.canvas_preview_shipping_info;
		}
	}

	/**
	 * True unless the receiver is in the US, choices are enabled and 3 <= meshNum <= usShipNum.
	 * This is the same range where getDeliveryInfo returns a choice wording, so the two must
	 * change together.
	 */
	boolean hideShippingChoice() {
		String country = Main.localStorage.getString("receiverCountry", "US");
		return !(country.equals("US") && AppInfo.showShippingChoice) || meshNum < 3 || meshNum > AppInfo.usShipNum;
	}

	/**
	 * Builds the payment panel and its listeners once; stripeInit keeps later calls from adding a
	 * second delete button or resetting the layout.
	 */
	void initStripeWrapper() {
		if (!stripeInit) {
			stripeInit = true;
			final Header mStripeHeader = mView.findViewById(R.id.stripe_wrapper_header);
			mStripeHeader.setPrevButton(R.string.stripe_wrapper_headerPrev, () -> {
				Util.dismissKeyboard();
				Util.updateLog("Stripe SDK Cancel");
				mStripeWrapper.startAnimation(hideStripeWrapper);
			}).setTitle(WordingModels.wordingCurrent.stripe_wrapper_header_title)
					.setNextButton(WordingModels.wordingCurrent.stripe_wrapper_header_next, () -> {
						Util.dismissKeyboard();
						// Use the stored customer if there is one, otherwise create it from the entered card
						if (Main.localStorage.getString("userStripeId", "").length() > 0) {
							userStripeId = Main.localStorage.getString("userStripeId", "");
							initStripe();
						} else {
							// Invalid card fields start no request.
							if (paymentCardTextField.validateAllFields()) {
								createCard();
							}
						}
					});

			final View body = mView.findViewById(R.id.stripe_wrapper_body);
			LinearLayout.LayoutParams bodyParams = (LinearLayout.LayoutParams) body.getLayoutParams();
			// The body fills the page below the header.
			bodyParams.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight;
			body.setLayoutParams(bodyParams);
			body.setPadding(0, 0, 0, 0);

			mStripeWrapper = mView.findViewById(R.id.image_preview_stripe_wrapper);
			FrameLayout.LayoutParams mStripeWrapperParams = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
			mStripeWrapperParams.width = DimensionInfo.layout.pageWidth;
			mStripeWrapperParams.height = DimensionInfo.layout.pageHeight;
			// The panel starts parked one full page height below the visible area and slides up
			// from there.
			mStripeWrapperParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
			mStripeWrapper.setLayoutParams(mStripeWrapperParams);

			showStripeWrapper = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
			showStripeWrapper.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
			showStripeWrapper.setInterpolator(new AccelerateInterpolator(1.0f));
			showStripeWrapper.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mStripeWrapper.startAnimation(fixFlicker);
					// Don't forget to change the layout params to reflect the change
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
					// The translation is only visual, so the real margin is moved to 0 here to
					// match where the panel was drawn.
					params.setMargins(0, 0, 0, 0);
					mStripeWrapper.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			hideStripeWrapper = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
			hideStripeWrapper.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
			hideStripeWrapper.setInterpolator(new AccelerateInterpolator(1.0f));
			hideStripeWrapper.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mStripeWrapper.startAnimation(fixFlicker);
					// Don't forget to change the layout params to reflect the change
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mStripeWrapper.getLayoutParams();
					// Puts the margin back to one page height so the next show animation starts
					// from off screen again.
					params.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
					mStripeWrapper.setLayoutParams(params);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			FrameLayout mStripePaymentWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_wrapper);
			((LinearLayout.LayoutParams) mStripePaymentWrapper.getLayoutParams()).height = DimensionInfo.layout.optionHeight;
			mStripePaymentWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, 0);
			TextView mStripePaymentTitle = mStripeWrapper.findViewById(R.id.stripe_payment_title);
			mStripePaymentTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
			mStripePaymentTitle.setText(WordingModels.wordingCurrent.stripe_payment_title);
			TextView mStripePaymentCost = mStripeWrapper.findViewById(R.id.stripe_payment_cost);
			mStripePaymentCost.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);

			FrameLayout mStripePaymentInputWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_input_wrapper);
			mStripePaymentInputWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, DimensionInfo.font.footerPadding);
			paymentCardTextField = mStripeWrapper.findViewById(R.id.stripe_payment_input_widget);

			FrameLayout mStripePaymentInfoWrapper = mStripeWrapper.findViewById(R.id.stripe_payment_info_wrapper);
			LinearLayout.LayoutParams mStripePaymentInfoWrapperParams = (LinearLayout.LayoutParams) mStripePaymentInfoWrapper.getLayoutParams();
			mStripePaymentInfoWrapperParams.height = DimensionInfo.layout.optionHeight;
			mStripePaymentInfoWrapper.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, 0);
			TextView mStripePaymentInfo = mStripeWrapper.findViewById(R.id.stripe_payment_info);
			mStripePaymentInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
			final Button mStripeCardDeleteBtn = new Button(getContext(), WordingModels.wordingCurrent.stripe_card_delete);
			// Integer math, so a footerFont of 25 gives 22, not 22.5.
			mStripeCardDeleteBtn.setButtonTextStyle(DimensionInfo.font.footerFont * 9 / 10, R.color.colorMain);
			mStripeCardDeleteBtn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mStripePaymentInfoWrapper.addView(mStripeCardDeleteBtn);
			mStripeCardDeleteBtn.setListener(() -> {
				Util.dismissKeyboard();
				// Forgets the saved card both in memory and in storage, then switches the panel
				// back to card entry.
				userCardInfo = "";
				userStripeId = "";
				Main.localStorageW.putString("userCardInfo", userCardInfo);
				Main.localStorageW.putString("userStripeId", userStripeId);
				Main.localStorageW.apply();
				updateStripeWrapper();
			});
		}
	}

	void updateStripeWrapper() {
		// 1 means a saved customer exists; the input and saved-card rows are shown for exactly one
		// of the two states.
		int source = Main.localStorage.getString("userStripeId", "").length() > 0 ? 1 : 0;
		TextView mStripePaymentCost = mStripeWrapper.findViewById(R.id.stripe_payment_cost);
		// With currencyTruncate a cost of 12.34 shows as "$12", otherwise as "$12.34". Locale.US
		// keeps the decimal point a dot.
		mStripePaymentCost.setText(String.format(Locale.US, "%s%" + (currencyTruncate ? ".0f" : ".2f"), dollarSign, order.cost));
		mStripeWrapper.findViewById(R.id.stripe_payment_input_wrapper).setVisibility(source == 1 ? View.GONE : View.VISIBLE);
		mStripeWrapper.findViewById(R.id.stripe_payment_info_wrapper).setVisibility(source == 0 ? View.GONE : View.VISIBLE);
		if (source == 1) {
			TextView mStripePaymentInfo = mStripeWrapper.findViewById(R.id.stripe_payment_info);
			mStripePaymentInfo.setText(Main.localStorage.getString("userCardInfo", ""));
		}
	}

	void createCard() {

		// The saved card is cleared before the request, so a failed token or customer call leaves
		// no stale id behind.
		Main.localStorageW.putString("userCardInfo", "");
		Main.localStorageW.putString("userStripeId", "");
		Main.localStorageW.apply();
		Main.mSpinner.start();

		Card card = paymentCardTextField.getCard();
		final String lastCardCode = card.getLast4();
		final int cardMonthF = card.getExpMonth();
		final int cardYearF = card.getExpYear();
		final String cardName = card.getBrand();
		String finalCardName;
		// Brand names are mapped to short lowercase ids for the event log; any other brand is
		// logged as "UNKNOWN".
		switch (cardName) {
			case "Diners Club":
				finalCardName ="dinersclub";
				break;
			case "American Express":
				finalCardName ="amex";
				break;
			case "MasterCard":
				finalCardName ="mastercard";
				break;
			case "JCB":
				finalCardName ="jcb";
				break;
			case "Visa":
				finalCardName = "visa";
				break;
			case "Discover":
				finalCardName = "discover";
				break;
			default:
				finalCardName = "UNKNOWN";
		}

		final String userEmail = Main.localStorage.getString("userEmail", "").trim();

		Stripe stripe = new Stripe(getContext(), PaymentConfiguration.getInstance().getPublishableKey());
		stripe.createToken(card, new TokenCallback() {
			@Override
			public void onError(Exception e) {
				String msg = e.getLocalizedMessage();
				Util.stripeEventLog("token", userEmail, e.toString() + ", " + finalCardName, "fail");
				Main.mSpinner.stop();

				new Alert("confirm").setMsg(msg).setLeftButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
					@Override
					public void onClick() {
						// Retry runs the whole flow again, re-reading the card from the widget and
						// asking for a new token.
						createCard();
					}
				}).setRightButton(WordingModels.wordingCurrent.alert_ok).show();
			}

			@Override
			public void onSuccess(Token token) {
				String email = userEmail;
				String desc = AppInfo.hostId + ", " + Main.localStorage.getString("userFirstName", "") + " " + Main.localStorage.getString("userLastName", "");
				Map<String, String> postInfo = new HashMap<>(3);
				postInfo.put("token", token.getId());
				postInfo.put("email", email);
				postInfo.put("desc", desc);

				Util.stripeEventLog("token", email, "id=" + token.getId() + ", " + finalCardName, "success");
				Util.ajax(new Util.ajaxArgs(ServerURL.CREATE_STRIPE_CUSTOMER, postInfo, null, 0), new Util.ajaxCallback() {
					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void success(String result) {
						Main.mSpinner.stop();
						try {
							JSONObject data = new JSONObject(result);
							// flag 0 with a "msg" means success, and "msg" holds the customer id.
							// A missing or non-zero flag shows the server's "msg" instead; if that
							// key is missing, the JSONException path shows the network error.
							if (data.has("flag") && data.getInt("flag") == 0) {
								if (data.has("msg")) {
									// Saved text is built from the last 4 digits, expiry month and
									// year.
									userCardInfo = String.format(Locale.US, WordingModels.wordingCurrent.stripe_cardEncryptInfo, lastCardCode, cardMonthF, cardYearF);
									userStripeId = data.getString("msg");
									Main.localStorageW.putString("userCardInfo", userCardInfo);
									Main.localStorageW.putString("userStripeId", userStripeId);
									Main.localStorageW.apply();
									initStripe();
								} else {
									showNetworkError(WordingModels.wordingCurrent.network_error_msg);
								}
							} else {
								new Alert("alert").setMsg(data.getString("msg")).setLeftButton(WordingModels.wordingCurrent.alert_ok).show();
							}
						} catch (JSONException e) {
							showNetworkError(WordingModels.wordingCurrent.network_error_msg);
						}
					}

					@Override
					public void timeout(int ts) {
						showNetworkError(WordingModels.wordingCurrent.network_timeout_msg);
					}

					@Override
					public void error(int es) {
						showNetworkError(WordingModels.wordingCurrent.network_error_msg);
					}

					@Override
					public void complete() {

					}
				});
			}
		});
	}

	/**
	 * Retry here also restarts from tokenizing the card, not just the customer request.
	 */
	void showNetworkError(String msg) {
		Main.mSpinner.stop();
		new Alert("confirm").setMsg(msg).setLeftButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
			@Override
			public void onClick() {
				createCard();
			}
		}).setRightButton(WordingModels.wordingCurrent.alert_ok).show();
	}

}
