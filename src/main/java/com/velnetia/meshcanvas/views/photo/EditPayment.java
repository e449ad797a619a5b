/*
 * Lists the saved payment entries, lets the user pick one as the active entry, delete one after a
 * confirmation, or open the payment form to add or edit one. All rows read and write the shared
 * PaymentModels instance and compare entries by id against its activeId. Leaving through a row
 * tap, the header button or the back key goes through goPrev, which saves the list before
 * returning to the image preview. Editing passes the chosen row to the form through localStorage
 * keys and AppInfo.editIndex, and the constructor resets that index to -1 each time the page is
 * built.
 */
package com.velnetia.meshcanvas.views.photo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

public class EditPayment extends nuPhotoPage
{
    SwipeAdapter mAdapter;
    RecyclerView mRecyclerView;
    PaymentModels paymentList;

    View mView;

    LinearLayout rootLayout;
    LayoutInflater inflater;

    int itemHeight;

    /**
     * The layout ids and flags set here are inherited fields, not declared in this class.
     */
    public EditPayment()
    {
        mPageLayoutId = R.layout.edit_payment;
        mContentLayoutId = R.id.edit_payment_content;

        withHeader = true;
        withFooter = false;

        showNaviBar = false;

        // Each row is 2.75 option heights tall, rounded; an optionHeight of 40 px gives 110 px
        // rows.
        itemHeight = Math.round(2.75f * DimensionInfo.layout.optionHeight);

        paymentList = PaymentModels.getInstance();

        // Only the edit icon sets a row index, so resetting it here means reaching the form
        // through the add row leaves it at -1.
        AppInfo.editIndex = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Any exception while building the header, info row or list restarts the app when an
        // activity is attached; when none is attached, the partly built view is returned.
        try
        {
            renderHeader();
            renderInfo();
            renderList();
        } catch (Exception e)
        {
            if(getActivity() != null)
            {
                Util.restartApp(getActivity());
            }
        }

        return mView;
    }

    void renderHeader()
    {
        Header header = mView.findViewById(R.id.edit_payment_header);

        // The title is set on the object that setPrevButton returns, so the two calls are chained
        // on the same header.
        header.setPrevButton(getString(R.string.edit_payment_headerPrev), new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        }).setTitle(WordingModels.wordingCurrent.edit_payment_headerTitle);
    }

    void renderInfo()
    {
        TextView icon = mView.findViewById(R.id.edit_payment_info_icon);

        icon.setPadding(DimensionInfo.font.footerFont,0,DimensionInfo.font.footerFont,0);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
        icon.setTextColor(getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(icon);

        TextView textView = mView.findViewById(R.id.edit_payment_info_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        textView.setText(WordingModels.wordingCurrent.edit_payment_add);
        // The add row is one option height tall, and renderList subtracts that same height when it
        // sizes the list.
        textView.setHeight(DimensionInfo.layout.optionHeight);

        View infoContainer = mView.findViewById(R.id.edit_payment_info);
        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.ButtonClick());

                // The list is saved before leaving, so an active-entry change or a delete made on
                // this page is kept when the form opens.
                Util.savePaymentList(paymentList);

                Util.NewLog("EditPayment", "Add Payment");
                Main.navigate("PaymentForm", 1);
            }
        });
    }

    void renderList()
    {
        mRecyclerView = mView.findViewById(R.id.edit_payment_list);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
        // The list fills what is left of the page below the header and the add row; with a 1600 px
        // page, a 120 px header and a 100 px option height it gets 1380 px.
        params.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.optionHeight;

        mRecyclerView.setLayoutParams(params);

        mRecyclerView.setHasFixedSize(true);
        // A grid with a span count of 1 lays the rows out as a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        mAdapter = new SwipeAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }


    class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        View root;
        TextView name;
        TextView email;
        TextView delIcon;
        TextView editIcon;
        Drawable defaultBackground;

        private SimpleViewHolder(View view)
        {
            super(view);
            root = view;
            // The background from the inflated layout is kept so that a recycled row that was
            // highlighted can go back to it when it is bound to an entry that is not active.
            defaultBackground = view.getBackground();
            name = view.findViewById(R.id.edit_payment_name);
            email = view.findViewById(R.id.edit_payment_email);
            delIcon = view.findViewById(R.id.edit_payment_del);
            editIcon = view.findViewById(R.id.edit_payment_edit);
        }

        private void setData(final int position)
        {
            PaymentModels.PaymentModel data = paymentList.get(position);

            // Family name first is used only when both stored countries equal "JP";
            // receiverCountry counts as "JP" when it is missing, but localeCountry does not.
            if(Main.localStorage.getString("receiverCountry","JP").equals("JP") && Main.localStorage.getString("localeCountry","").equals("JP"))
            {
                // With mergeNameJP set, the single fullName field is shown; otherwise a first name
                // "A" and last name "B" are shown as "B A", and in the other branch as "A B".
                if(AppInfo.mergeNameJP)
                {
                    name.setText(data.fullName);
                }
                else
                {
                    name.setText(data.lastName  + " " + data.firstName);
                }
            }
            else
            {
                name.setText(data.firstName  + " " + data.lastName);
            }

            // Only the display copy is trimmed; the stored email keeps any surrounding spaces.
            email.setText(data.email.trim());
        }
    }


    public class SwipeAdapter extends RecyclerView.Adapter<SimpleViewHolder>
    {
        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_payment_item, parent, false);
            ViewGroup.LayoutParams layout = view.getLayoutParams();

            layout.width = DimensionInfo.layout.pageWidth;
            layout.height = itemHeight;

            view.setLayoutParams(layout);

            TextView name = view.findViewById(R.id.edit_payment_name);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            name.setPadding(DimensionInfo.font.footerFont, DimensionInfo.font.unitPadding, 0,0);

            TextView emailIcon = view.findViewById(R.id.edit_payment_emailIcon);
            emailIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            // The width covers one footer-font glyph plus the left padding of footerFont and the
            // right padding of unitPadding; with footerFont 30 and unitPadding 8 it is 68 px.
            emailIcon.setWidth(DimensionInfo.font.footerFont * 2 + DimensionInfo.font.unitPadding);
            emailIcon.setHeight(DimensionInfo.font.footerFont);
            emailIcon.setPadding(DimensionInfo.font.footerFont,0, DimensionInfo.font.unitPadding,0);
            FontManager.markAsIconContainer(emailIcon);

            TextView emailText = view.findViewById(R.id.edit_payment_email);
            emailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
            emailText.setHeight(DimensionInfo.font.titleFont);

            TextView edit = view.findViewById(R.id.edit_payment_edit);
            edit.setTextColor(getResources().getColor(R.color.darkGray));
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            edit.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding,DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            FontManager.markAsIconContainer(edit);

            TextView del = view.findViewById(R.id.edit_payment_del);
            del.setTextColor(getResources().getColor(R.color.darkGray));
            del.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
            del.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding,DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
            FontManager.markAsIconContainer(del);

            return new SimpleViewHolder(view);
        }

        /**
         * Each listener captures the position at bind time, which is why a delete ends with
         * notifyDataSetChanged so every row is bound again with current positions.
         */
        @Override
        public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position)
        {
            PaymentModels.PaymentModel payment = paymentList.get(position);

            // highlight the currently selected payment
            if(payment.id == paymentList.activeId)
            {
                viewHolder.root.setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv_pink));
            }
            else
            {
                viewHolder.root.setBackgroundDrawable(viewHolder.defaultBackground);
            }

            viewHolder.setData(position);

            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Util.NewLog("EditPayment", "Set Payment");

                    view.clearAnimation();
                    view.startAnimation(AnimationModel.filterClick());

                    // goPrev saves the list, so the new active id is stored before returning to
                    // the preview.
                    paymentList.activeId = paymentList.get(position).id;
                    goPrev();
                }
            });

            viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.clearAnimation();
                    view.startAnimation(AnimationModel.filterClick());

                    new Alert("confirm")
                            .setMsg(WordingModels.wordingCurrent.edit_payment_delete)
                            .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                            .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.NewLog("EditPayment", "Delete Payment");
                                    Util.updateLog("User click delete payment");

                                    // This has to be read before remove, because afterwards the
                                    // same position points at the next entry or lies past the end.
                                    boolean wasActive = paymentList.activeId == paymentList.get(position).id;

                                    paymentList.remove(position);

                                    // the active payment was removed: fall back to the first one
                                    if(wasActive && paymentList.size() > 0)
                                    {
                                        // Entry 0 becomes active only when the removed entry was
                                        // the active one and at least one entry remains.
                                        paymentList.activeId = paymentList.get(0).id;
                                    }

                                    viewHolder.root.startAnimation(AnimationModel.removeListItem(150));
                                    // The 150 ms delay matches the length of the removal
                                    // animation, so the row finishes animating out before the list
                                    // is rebound. Nothing is saved here; the change is stored
                                    // later by goPrev or by the add row.
                                    Util.setTimeout(new Util.timeoutCallback() {
                                        @Override
                                        public void runCallback() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    },150);
                                }
                            })
                            .show();
                }
            });

            viewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Util.NewLog("EditPayment", "Edit Payment");

                    view.clearAnimation();
                    view.startAnimation(AnimationModel.filterClick());

                    PaymentModels.PaymentModel curPay = paymentList.get(position);

                    // The form gets the entry's fields through these localStorage keys, and apply
                    // runs before navigating so the values are already in the preferences when the
                    // next page reads them.
                    Main.localStorageW.putString("userFirstName", curPay.firstName);
                    Main.localStorageW.putString("userLastName", curPay.lastName);
                    Main.localStorageW.putString("userFullName", curPay.fullName);
                    Main.localStorageW.putString("userEmail", curPay.email);

                    Main.localStorageW.apply();

                    // The position set here is what separates an edit from an add, which leaves
                    // the index at -1.
                    AppInfo.editIndex = position;

                    Main.navigate("PaymentForm", 1);
                }
            });

        }

        @Override
        public int getItemCount()
        {
            return paymentList.size();
        }
    }

    void goPrev()
    {
        // Saving happens on every exit through this method, including the header button, a row tap
        // and the back key.
        Util.savePaymentList(paymentList);

        Util.NewLog("EditPayment", "Go Back");

        Main.navigate("ImagePreview",-1);
    }

    @Override
    public void onBackPressed()
    {
        goPrev();
    }
}
