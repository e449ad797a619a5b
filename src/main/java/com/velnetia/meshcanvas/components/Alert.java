/*
 * Builds and shows a modal dialog with one, two or three tappable buttons. Chained setters fill it
 * in before display, and onCreate lays it out. The constructor sets defaults and sizes the box and
 * buttons from the page dimensions. The setters then overwrite the title, message, error code,
 * labels and per-button listeners. onCreate reads those fields once, when the dialog is first
 * shown, so configuration must finish before show. Button taps go through onClick, which uses each
 * button's tag (0, 1 or 2) to pick a listener after a short delay. Cancelling instead fires the
 * listener chosen by defaultAction.
 */
package com.velnetia.meshcanvas.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.WordingModels;

public class Alert extends Dialog implements View.OnClickListener {
    /**
     * Callback run when its button is tapped, or on cancel when its index matches defaultAction.
     */
    public  interface AlertJListener {
        public void onClick();
    }

    public Activity mActivity = Main.mActivity;
    public String alertType;
    public String mTitle, mMsg, mErrorCode;
    public String mButtonLeft, mButtonMiddle, mButtonRight;
    /**
     * Box width and button height are fixed in the constructor; buttonWidth is chosen per
     * alertType in onCreate.
     */
    int boxWidth;
    int buttonHeight;
    int buttonWidth;
    /**
     * A null listener means its button only dismisses the dialog.
     */
    AlertJListener mListenerL = null , mListenerM = null, mListenerR = null;
    /**
     * Multiplier in the label-size cap: button text is at most buttonWidth * fontScale / label
     * length pixels.
     */
    int fontScale = 2;

    /**
     * Index (0 left, 1 middle, 2 right) of the listener fired on cancel; any other value fires
     * none.
     */
    int defaultAction = 0;
    boolean dismissible = false;
    /**
     * Set from a tap until the delayed callback runs, so repeat taps during the animation are
     * ignored.
     */
    boolean clickPending = false;

    /**
     * alertType is matched against "alert", "confirm" or "triple". For example, pageWidth 1000 and
     * pageHeight 2000 give boxWidth 850 and buttonHeight round(157.4) = 157.
     */
    public Alert(String alertType){
        super(Main.mActivity);
        this.alertType = alertType;
        mTitle = "";
        mMsg = "";
        mErrorCode = "";
        mButtonLeft = WordingModels.wordingCurrent.alert_ok;
        mButtonMiddle = "";
        mButtonRight = "";

        boxWidth = Math.round(DimensionInfo.layout.pageWidth * 0.85f);
        buttonHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0787f);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to come before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert);

        FrameLayout.LayoutParams lpt = (FrameLayout.LayoutParams) findViewById(R.id.alert_box).getLayoutParams();
        lpt.width = boxWidth;
        findViewById(R.id.alert_box).setLayoutParams(lpt);
        // setCanceledOnTouchOutside(true) further down turns cancelling back on for the
        // single-button or dismissible case.
        this.setCancelable(false);
        TextView titleView = findViewById(R.id.alert_title),
                msgView = findViewById(R.id.alert_msg);

        // An empty title shrinks the text size to zero rather than hiding the view.
        if(mTitle.length()==0){
            titleView.setTextSize(0);
        } else {
            // Padding on every side is half the title font size.
            titleView.setPadding(DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2, DimensionInfo.font.alertTitleFont / 2);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertTitleFont);
            titleView.setText(mTitle);
        }
        msgView.setPadding(DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont, DimensionInfo.font.alertMsgFont);
        msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.alertMsgFont);
        // The error code goes on its own line after the message, with a localized label.
        if(mErrorCode.length()>0) mMsg = mMsg + "\n" + WordingModels.wordingCurrent.alert_error_code + ": " + mErrorCode;
        msgView.setText(mMsg);


        LinearLayout buttonWrapper = findViewById(R.id.alert_button_wrapper);
        LinearLayout.LayoutParams lparam = null;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View buttonView;
        TextView buttonText;
        // -1 means no background override, which is the case for the single "alert" button.
        int btnBg = -1;
        // "alert" uses one full-width button, "confirm" puts two half-width buttons side by side,
        // and "triple" stacks three full-width buttons. Every button except the last gets a
        // divider drawable.
        switch (this.alertType){
            case "alert":
                buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
                buttonWidth = boxWidth;
                lparam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;
            case "confirm":
                buttonWrapper.setOrientation(LinearLayout.HORIZONTAL);
                buttonWidth = boxWidth/2;
                btnBg = R.drawable.right_line;
                lparam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;
            case "triple":
                buttonWrapper.setOrientation(LinearLayout.VERTICAL);
                buttonWidth = boxWidth;
                btnBg = R.drawable.bottom_line;
                lparam = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                break;
        }
        // The left button is always added and tagged 0.
        buttonView = inflater.inflate(R.layout.alert_button,null);
        if(btnBg!= -1) buttonView.setBackgroundResource(btnBg);
        buttonText = buttonView.findViewById(R.id.alert_button);
        // Long labels shrink to fit. With width 425 and fontScale 2, a 20-character label gives
        // 850/20 = 42 px, used if below alertButtonFont. A 6-character label gives 141, so
        // alertButtonFont is used.
        if(buttonWidth * fontScale / mButtonLeft.length() < DimensionInfo.font.alertButtonFont){
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(buttonWidth * fontScale / mButtonLeft.length()));
        } else {
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.alertButtonFont);
        }
        buttonText.setText(mButtonLeft);
        buttonText.setLayoutParams(lparam);
        buttonWrapper.addView(buttonView);
        // onClick reads this tag back to choose the listener.
        buttonView.setTag(0);
        buttonView.setOnClickListener(this);

        // Only "triple" has a middle button, tagged 1.
        if(this.alertType.equals("triple")){
            buttonView = inflater.inflate(R.layout.alert_button,null);
            buttonView.setBackgroundResource(btnBg);
            buttonText = buttonView.findViewById(R.id.alert_button);
            if(buttonWidth * fontScale / mButtonMiddle.length() < DimensionInfo.font.alertButtonFont){
                buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(buttonWidth * fontScale / mButtonMiddle.length()));
            } else {
                buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.alertButtonFont);
            }
            buttonText.setText(mButtonMiddle);
            buttonText.setLayoutParams(lparam);
            buttonWrapper.addView(buttonView);
            buttonView.setTag(1);
            buttonView.setOnClickListener(this);
        }
        // The right button (tag 2) is last, so it gets no divider background.
        if(this.alertType.equals("triple") || this.alertType.equals("confirm")) {
            buttonView = inflater.inflate(R.layout.alert_button, null);
            buttonText = buttonView.findViewById(R.id.alert_button);
            if(buttonWidth * fontScale / mButtonRight.length() < DimensionInfo.font.alertButtonFont){
                buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(buttonWidth * fontScale / mButtonRight.length()));
            } else {
                buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.alertButtonFont);
            }
            buttonText.setText(mButtonRight);
            buttonText.setLayoutParams(lparam);
            buttonWrapper.addView(buttonView);
            buttonView.setTag(2);
            buttonView.setOnClickListener(this);
        }

        // && binds tighter than ||, so outside-touch cancel is enabled when both right and middle
        // labels are empty, or whenever setDismissible was called.
        if(mButtonRight.length() == 0 && mButtonMiddle.length() == 0 || this.dismissible) {
            setCanceledOnTouchOutside(true);
            setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel skips onClick, so the listener fires at once with no animation or
                    // delay.
                    switch(defaultAction){
                        case 0: if(mListenerL != null) mListenerL.onClick(); break;
                        case 1: if(mListenerM != null) mListenerM.onClick(); break;
                        case 2: if(mListenerR != null) mListenerR.onClick(); break;
                    }
                }
            });
        }
    }

    /**
     * Every setter returns this for chaining. The resource-id variants resolve the string through
     * the dialog's context at call time.
     */
    public Alert setTitleId(int titleResId){
        mTitle = getContext().getString(titleResId);
        return this;
    }
    public Alert setTitleText(String titleText){
        mTitle = titleText;
        return this;
    }
    public Alert setMsgId(int msgResId){
        mMsg = getContext().getString(msgResId);
        return this;
    }
    public Alert setMsg(String msgText){
        mMsg = msgText;
        return this;
    }
    public Alert setErrorCode(String errorCode){
        mErrorCode = errorCode;
        return this;
    }

    /**
     * Listener overloads set the label first, then store the listener for that position.
     */
    public Alert setLeftButton(int buttonId, AlertJListener mListener){
        setLeftButton(buttonId);
        mListenerL = mListener;
        return this;
    }
    public Alert setLeftButton(int buttonId){
        mButtonLeft = getContext().getString(buttonId);
        return this;
    }
    public Alert setLeftButton(String label, AlertJListener mListener){
        setLeftButton(label);
        mListenerL = mListener;
        return this;
    }
    public Alert setLeftButton(String label){
        mButtonLeft = label;
        return this;
    }

    public Alert setMiddleButton(int buttonId, AlertJListener mListener){
        setMiddleButton(buttonId);
        mListenerM = mListener;
        return this;
    }
    public Alert setMiddleButton(int buttonId){
        mButtonMiddle = getContext().getString(buttonId);
        return this;
    }
    public Alert setMiddleButton(String label, AlertJListener mListener){
        setMiddleButton(label);
        mListenerM = mListener;
        return this;
    }
    public Alert setMiddleButton(String label){
        mButtonMiddle = label;
        return this;
    }

    public Alert setRightButton(int buttonId, AlertJListener mListener){
        setRightButton(buttonId);
        mListenerR = mListener;
        return this;
    }
    public Alert setRightButton(int buttonId){
        mButtonRight = getContext().getString(buttonId);
        return this;
    }
    public Alert setRightButton(String label, AlertJListener mListener){
        setRightButton(label);
        mListenerR = mListener;
        return this;
    }
    public Alert setRightButton(String label){
        mButtonRight = label;
        return this;
    }

    /**
     * Allows cancel by outside touch even with several buttons and picks which listener (0, 1 or
     * 2) cancel triggers.
     */
    public Alert setDismissible(int defaultAction){
        this.dismissible = true;
        this.defaultAction = defaultAction;
        return this;
    }

    /**
     * Plays the click animation, then after 100 ms dismisses the dialog, clears clickPending and
     * calls the tapped button's listener.
     */
    public void onClick(View view) {
        Util.updateLog("Alert Click");
        if(clickPending) return;
        clickPending = true;
        final View v = view;
        view.startAnimation(AnimationModel.ButtonClick());
        Util.setTimeout(new Util.timeoutCallback() {
            @Override
            public void runCallback() {
                dismiss();
                clickPending = false;
                // The tag is the boxed Integer set in onCreate.
                switch((int)v.getTag()){
                    case 0: if(mListenerL != null) mListenerL.onClick(); break;
                    case 1: if(mListenerM != null) mListenerM.onClick(); break;
                    case 2: if(mListenerR != null) mListenerR.onClick(); break;
                }
            }
        },100);
    }
}
