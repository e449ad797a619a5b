/*
 * Shows a help page with a scrolling list of questions and answers, two contact buttons and a
 * header that can switch the display language. onCreateView draws the header, the buttons and then
 * the list; if any of these throws, the app is restarted. Switching language fetches the
 * supported-country data from the server, falls back to the cached AppInfo.countryConfig on
 * timeout or error, rebuilds AppInfo.supportCountryInfo and then leaves the page. The list adapter
 * reads QnAInfo.qaArrayCurrent directly and adds one extra row showing the app version, the stored
 * host id and an optional terms link.
 */
package com.velnetia.meshcanvas.views.photo;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.QnAInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QnA extends nuPhotoPage {
	/**
	 * True only when the stored localeCountry is exactly "JP"; a missing key reads as an empty
	 * string and gives false. The value is fixed when the page object is built, so later locale
	 * changes do not reach the list's terms link.
	 */
	boolean isJP = Main.localStorage.getString("localeCountry","").equals("JP");

	LayoutInflater inflater;

	QAAdapter mAdapter;
	LinearLayout rootLayout;
	View mView;

	/**
	 * These layout ids and header, footer and navigation bar flags are read by the nuPhotoPage
	 * base class when it builds the view in super.onCreateView.
	 */
	public QnA()	{
		mPageLayoutId = R.layout.qna;
		mContentLayoutId = R.id.qna_content;
		withHeader = true;
		withFooter = false;
		showNaviBar = false;

		isJP= Main.localStorage.getString("localeCountry","").equals("JP");
	}

	/**
	 * Counts header touches for the hidden switch below; it is per page instance and starts from
	 * zero whenever the page is created again.
	 */
	int titleTouched = 0;
	/**
	 * Goes back to the recorded previous page, or to "ChooseProduct" when none is recorded,
	 * passing -1 to Main.navigate in both cases.
	 */
	void goPrev() {
		if (Main.prevPage != null) Main.navigate(Main.prevPage,-1);
		else Main.navigate("ChooseProduct",-1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view must exist first because every render method looks up its widgets through
		// mView.
		mView = super.onCreateView(inflater,container,savedInstanceState);
		try	{
			renderHeader();
			renderButton();
			renderList();
		}
		catch (Exception e)	{
			FragmentActivity activity = getActivity();
			if (activity != null) Util.restartApp(activity);
		}

		return	mView;
	}

	void renderHeader() {
		Header header = mView.findViewById(R.id.qna_header)	;
		header.setPrevButton(R.string.qna_headerPrev, new Header.HeaderListener() {
			@Override
			public void onClick() {
				goPrev();
			}
		}).setNextButton(WordingModels.wordingCurrent.language, new Header.HeaderListener() {
			@Override
			public void onClick() {
				if (WordingModels.wordingCurrent.language.equals("English")) WordingModels.setCurrentWording("JP");
				else  WordingModels.setCurrentWording("US");
				// After the switch, the app caps are flagged for renewal and the country list is
				// fetched again, and that request's completion handler leaves the page.
				AppInfo.renewAppCaps = true;
				getSupportCountry();
			}
		}).setTitle(WordingModels.wordingCurrent.qna_headerTitle);

		// Touching the header ten times disables the upload dialog
		header.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				titleTouched ++;
				// Each touch event counts, so one tap, which sends down and up events, can add
				// more than one. Returning false lets the header's own buttons still get the
				// touch.
				if (titleTouched > 9) {
					titleTouched = 0;
					Util.showToast(v,"DISABLE UPLOAD DIALOG");
					AppInfo.disable_upload_dialog = true;
				}
				return false;
			}
		});
	}

	void getSupportCountry() {
		Main.mSpinner.start();
		Map<String, String> params = new HashMap<>(2);
		// The version is sent with a "DROID_#_" prefix, for example appVersion "3.2" is sent as
		// "DROID_#_3.2".
		params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
		params.put("app_index", AppInfo.appIndex);
		Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUNTRY, params, null, 0), new Util.ajaxCallback() {
			@Override
			public void success(String body) {
				decodeCountryInfo(body);
			}

			@Override
			public void timeout(int tryCount) {
				// On timeout or error the cached country config is parsed instead, so
				// supportCountryInfo is rebuilt whatever the network result.
				decodeCountryInfo(AppInfo.countryConfig);
			}

			@Override
			public void error(int tryCount) {
				decodeCountryInfo(AppInfo.countryConfig);
			}

			@Override
			public void onProgress(int tryCount) {

			}

			@Override
			public void complete() {
				// The spinner is stopped and the page is left here, after success, timeout or
				// error alike.
				Main.mSpinner.stop();
				goPrev();
			}
		});
	}

	void decodeCountryInfo(String json) {
		try {
			JSONObject jsonData = new JSONObject(json);
			// The old country info is replaced before parsing starts; if a JSONException is thrown
			// partway, the lists filled before that point stay and the rest stay empty.
			AppInfo.supportCountryInfo = new CountryInfo();

			JSONArray cityType = jsonData.getJSONArray("cityType");
			for (int i = 0 ; i < cityType.length();i++) AppInfo.supportCountryInfo.cityType.add(cityType.getString(i));

			JSONArray stateType = jsonData.getJSONArray("stateType");
			for (int i = 0 ; i < stateType.length();i++) AppInfo.supportCountryInfo.stateType.add(stateType.getString(i));

			JSONArray country = jsonData.getJSONArray("country");
			for (int i = 0 ; i < country.length();i++) {
				JSONObject item = (JSONObject) country.get(i);
				CountryInfo.countryItem ci = new CountryInfo.countryItem(item.getString("name"), item.getString("abbr"), item.getBoolean("postCode"), item.getInt("cityType"),item.getInt("stateType"), item.getBoolean("select"),item.getString("code"),item.getInt("telLen"));
				if (item.has("exc")) {
					JSONArray exc = item.getJSONArray("exc");
					// excludeProducts is only assigned when "exc" is present and not empty, so an
					// empty array leaves the field as the countryItem constructor set it.
					if (exc.length() > 0) {
						ci.excludeProducts = new int[exc.length()];
						for (int k=0;k<exc.length();k++) ci.excludeProducts[k] = exc.getInt(k);
					}
				}

				AppInfo.supportCountryInfo.countryFull.add(ci);
			}

			JSONObject distAr = jsonData.getJSONObject("district");

			// Each key of the "district" object becomes one districtSet holding that key's list of
			// districts.
			Iterator<?> distItr = distAr.keys();
			while(distItr.hasNext()){
				String key = (String)distItr.next();
				JSONArray distList = distAr.getJSONArray(key);
				ArrayList<CountryInfo.districtItem> tmpItems = new ArrayList<CountryInfo.districtItem>();

				for(int i=0;i< distList.length(); i++){
					JSONObject districtJson = distList.getJSONObject(i);
					// When a district has no "ename", its "name" is used for both the local and
					// the English name.
					if (districtJson.has("ename")) tmpItems.add(new CountryInfo.districtItem(districtJson.getString("name"),districtJson.getString("ename"),districtJson.getString("abbr")));
					else tmpItems.add(new CountryInfo.districtItem(districtJson.getString("name"),districtJson.getString("name"),districtJson.getString("abbr")));
				}

				AppInfo.supportCountryInfo.district.add(new CountryInfo.districtSet(key, tmpItems));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void renderButton() {
		FrameLayout talkButton = mView.findViewById(R.id.qna_talk_wrapper);
		LinearLayout.LayoutParams talkParams = (LinearLayout.LayoutParams) talkButton.getLayoutParams();
		// Both contact buttons are one and a half footers tall, using integer math: a footerHeight
		// of 101 gives 101*3/2 = 151.
		talkParams.height = DimensionInfo.layout.footerHeight * 3 / 2;

		FrameLayout mailButton = mView.findViewById(R.id.qna_mail_wrapper);
		LinearLayout.LayoutParams mailParams = (LinearLayout.LayoutParams) mailButton.getLayoutParams();
		mailParams.height = DimensionInfo.layout.footerHeight * 3 / 2;

		TextView talkIcon = mView.findViewById(R.id.qna_talkIcon);
		TextView talkText = mView.findViewById(R.id.qna_talk);
		TextView mailIcon = mView.findViewById(R.id.qna_mailIcon);
		TextView mailText = mView.findViewById(R.id.qna_mail);

		// For the JP locale the talk icon uses the R.string.line_icon glyph, marked with
		// markAsIconContainerN and sized with the spinner font. Other locales keep the layout's
		// icon text and use the footer font.
		if (Main.localStorage.getString("localeCountry","").equals("JP")) {
			FontManager.markAsIconContainerN(talkIcon);
			talkIcon.setText(getString(R.string.line_icon));
			talkIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.spinnerFont);
		} else {
			FontManager.markAsIconContainer(talkIcon);
			talkIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
		}

		FontManager.markAsIconContainer(mailIcon);

		talkIcon.setHeight(DimensionInfo.layout.footerHeight);
		mailIcon.setHeight(DimensionInfo.layout.footerHeight);

		talkIcon.setPadding(DimensionInfo.font.footerPadding,0,0,0);
		talkText.setText(WordingModels.wordingCurrent.qna_talk);
		talkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
		talkText.setPadding(DimensionInfo.font.footerPadding,0,DimensionInfo.font.footerPadding,0);

		mailIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
		mailIcon.setPadding(DimensionInfo.font.footerPadding,0,0,0);

		mailText.setText(WordingModels.wordingCurrent.qna_mail);
		mailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
		mailText.setPadding(DimensionInfo.font.footerPadding,0,DimensionInfo.font.footerPadding,0);

		talkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both buttons play the click animation and then open a link taken from the
				// current wording, so the targets change with the language.
				view.startAnimation(AnimationModel.filterClick());
				Util.openLink(WordingModels.wordingCurrent.fb_msg);
			}
		});

		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationModel.filterClick());
				Util.openLink(WordingModels.wordingCurrent.mail_addr);
			}
		});
	}

	void renderList() {
		RecyclerView rv = mView.findViewById(R.id.qna_list);
		rv.setHasFixedSize(false);
		LinearLayoutManager llm = new LinearLayoutManager(getContext());
		rv.setLayoutManager(llm);

		mAdapter = new QAAdapter();

		rv.setAdapter(mAdapter);
		rv.setItemAnimator(null);
	}

	/**
	 * Holds the three text views of one list row; rows are recycled by the RecyclerView, so
	 * setData must reset everything it may have changed before.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		private View root;

		private TextView question;
		private TextView answer;
		private TextView answer2;

		private ViewHolder(View v) {
			super(v);
			root = v;

			question = v.findViewById(R.id.qna_item_question);
			answer = v.findViewById(R.id.qna_item_answer);
			answer2 = v.findViewById(R.id.qna_item_answer2);
		}

		private void setData(int index) {
			// Clears the terms text and listener left from a previous use of this recycled row
			// before it is filled again.
			answer2.setText("");
			answer2.setOnClickListener(null);
			// Indexes inside the array are Q&A rows. The single index past the end is the info
			// row, for example index 5 when there are 5 entries.
			if (index < QnAInfo.qaArrayCurrent.length) {
				question.setText(QnAInfo.qaArrayCurrent[index].question);
				answer.setText(QnAInfo.qaArrayCurrent[index].answer);
			} else {
				question.setText("");
				answer.setText("v." + AppInfo.appVersion + "/ " + Main.localStorage.getString("hostId",""));

				// The terms link is shown only when AppInfo.showTerms is set and the page was
				// built under the JP locale.
				if (AppInfo.showTerms && isJP) {
					Util.parseHTML(WordingModels.wordingCurrent.qna_term,answer2);
					answer2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.clearAnimation();
							v.startAnimation(AnimationModel.ButtonPressed());
							Util.openLink(WordingModels.wordingCurrent.choose_product_term_url);
						}
					});
				}
			}
		}
	}

	public class QAAdapter extends RecyclerView.Adapter<ViewHolder> {
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.qna_item, parent,false);
			TextView questionText = v.findViewById(R.id.qna_item_question);
			// Sizes and paddings are set once, when the row is inflated, so recycled rows keep
			// them and setData only changes their text.
			questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.headerFont);
			questionText.setPadding(DimensionInfo.font.headerFont,0,DimensionInfo.font.headerFont,0);
			TextView answerText = v.findViewById(R.id.qna_item_answer);
			answerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.unitFont);
			answerText.setPadding(DimensionInfo.font.headerFont,0,DimensionInfo.font.headerFont,DimensionInfo.font.headerFont);
			TextView answer2Text = v.findViewById(R.id.qna_item_answer2);
			// The terms text is three quarters of the intro font, with integer math, so an
			// introFont of 42 gives 31.
			answer2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DimensionInfo.font.introFont * 3)/4);
			answer2Text.setPadding(0,0,DimensionInfo.font.headerFont,DimensionInfo.font.headerFont);

			ViewHolder holder = new ViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.setData(position);
		}

		@Override
		public int getItemCount() {
			// One row more than the Q&A array holds, for the version and terms row; an empty array
			// still shows that one row.
			return QnAInfo.qaArrayCurrent.length + 1;
		}
	}

	@Override
	public void onBackPressed()	{
		// The back key uses the same target as the header's previous button.
		this.goPrev();
	}
}
