/*
 * Shows the saved addresses as a one-column list built on the shared AddressModels instance.
 * Tapping a row makes it the active address and leaves the page. Each row's edit view copies that
 * address into local storage before opening Shipping, and its delete view removes the address
 * after a confirm alert. The back paths and the add row save the list with Util.saveAddressList
 * before navigating; the edit path writes to Main.localStorageW instead.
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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

public class EditAddress extends nuPhotoPage {
  View mView;

  RecyclerView mRecyclerView;

  SwipeAdapter mAdapter;

  LayoutInflater inflater;

  /**
   * Row height is 2.75 option heights, rounded; e.g. optionHeight 40 gives 110 px. It is computed
   * when the field initialises, so DimensionInfo must already be filled when the page is
   * constructed.
   */
  int itemHeight = Math.round(DimensionInfo.layout.optionHeight * 2.75F);

  LinearLayout rootLayout;

  /**
   * Rows, the active highlight, deletions and saves all act on this one shared instance.
   */
  AddressModels addressList = AddressModels.getInstance();

  public EditAddress() {
    this.mPageLayoutId = R.layout.edit_address;
    this.mContentLayoutId = R.id.edit_address_content;
    this.withHeader = true;
    this.withFooter = false;
    this.showNaviBar = false;
    AppInfo.renewAppCaps = true;
    // editIndex stays -1 until the edit view stores a row position in it; resetImagePath is
    // written and applied at once.
    AppInfo.editIndex = -1;
    Main.localStorageW.putBoolean("resetImagePath", true).apply();
  }

  /**
   * Saves the list first so a changed activeId or a deletion is persisted, then navigates to
   * ImagePreview with -1.
   */
  void goPrev() {
    Util.saveAddressList(this.addressList);
    Util.NewLog("EditAddress", "Go Back");
    Main.navigate("ImagePreview", -1);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.mView = super.onCreateView(inflater, container, savedInstanceState);
    // A failure in any render step restarts the app if the fragment still has an activity; if
    // getActivity() is null the exception is dropped and the partly built view is returned.
    try {
      renderHeader();
      renderInfo();
      renderList();
    } catch (Exception exception) {
      FragmentActivity activity = getActivity();
      if (activity != null)
        Util.restartApp(activity);
    }
    return this.mView;
  }

  void renderHeader() {
    Header header = this.mView.findViewById(R.id.edit_address_header);
    // The header back button calls goPrev, the same as onBackPressed; its label comes from string
    // resources while the title comes from WordingModels.
    header.setPrevButton(getString(R.string.edit_address_headerPrev), new Header.HeaderListener() {
      public void onClick() {
        EditAddress.this.goPrev();
      }
    }).setTitle(WordingModels.wordingCurrent.edit_address_headerTitle);
  }

  void renderInfo() {
    TextView textView = this.mView.findViewById(R.id.edit_address_info_icon);
    // The footer font size doubles as the horizontal spacing unit.
    textView.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.footerFont, 0);
    // Sizes here are raw pixels from DimensionInfo.
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
    textView.setTextColor(getResources().getColor(R.color.colorMain));
    FontManager.markAsIconContainer(textView);
    textView = this.mView.findViewById(R.id.edit_address_info_text);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    textView.setText(WordingModels.wordingCurrent.edit_address_add);
    textView.setHeight(DimensionInfo.layout.optionHeight);
    // The whole info row acts as the add button. It saves the list and opens Shipping with 1
    // without touching AppInfo.editIndex, unlike the edit view.
    this.mView.findViewById(R.id.edit_address_info).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        view.startAnimation(AnimationModel.ButtonClick());
        Util.saveAddressList(EditAddress.this.addressList);
        Util.NewLog("EditAddress", "Add Address");
        Main.navigate("Shipping", 1);
      }
    });
  }

  void renderList() {
    this.mRecyclerView = this.mView.findViewById(R.id.edit_address_list);
    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.mRecyclerView.getLayoutParams();
    // The list fills the page below the header and the one-option-high add row; e.g. page 1920,
    // header 160, option 120 gives 1640 px.
    layoutParams.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.optionHeight;
    this.mRecyclerView.setLayoutParams(layoutParams);
    // The height is set explicitly above rather than taken from the content, which is what
    // setHasFixedSize relies on.
    this.mRecyclerView.setHasFixedSize(true);
    // A span of 1 makes the grid a single column of rows.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 1);
    this.mRecyclerView.setLayoutManager(gridLayoutManager);
    this.mAdapter = new SwipeAdapter();
    this.mRecyclerView.setAdapter(this.mAdapter);
  }

  /**
   * System back behaves like the header button, saving the list before leaving.
   */
  public void onBackPressed() {
    goPrev();
  }

  /**
   * Item count and every bind read addressList live, so any change to the list must be followed by
   * a notify call on this adapter.
   */
  public class SwipeAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
    /**
     * Sizes each row to the full page width and itemHeight and sets text sizes in raw pixels. The
     * edit and delete views and the zip and phone icons are marked as icon containers for
     * FontManager.
     */
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_address_item, parent, false);
      ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
      layoutParams.width = DimensionInfo.layout.pageWidth;
      layoutParams.height = EditAddress.this.itemHeight;
      view.setLayoutParams(layoutParams);
      TextView textView = view.findViewById(R.id.edit_address_name);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
      textView.setPadding(DimensionInfo.font.footerFont, DimensionInfo.font.unitPadding, 0, 0);
      textView = view.findViewById(R.id.edit_address_addr1);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
      textView.setHeight(DimensionInfo.font.titleFont);
      textView.setPadding(DimensionInfo.font.footerFont, 0, 0, 0);
      textView = view.findViewById(R.id.edit_address_addr2);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
      textView.setHeight(DimensionInfo.font.titleFont);
      textView.setPadding(DimensionInfo.font.footerFont, 0, 0, 0);
      textView = view.findViewById(R.id.edit_address_zipIcon);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
      // Icon width is two footer units plus padding; e.g. footerFont 30 and unitPadding 6 give 66
      // px, and the 30 left and 6 right padding leave 30 px for the glyph.
      textView.setWidth(DimensionInfo.font.footerFont * 2 + DimensionInfo.font.unitPadding);
      textView.setHeight(DimensionInfo.font.footerFont);
      textView.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.unitPadding, 0);
      FontManager.markAsIconContainer(textView);
      textView = view.findViewById(R.id.edit_address_zip);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
      textView.setHeight(DimensionInfo.font.titleFont);
      textView = view.findViewById(R.id.edit_address_phoneIcon);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
      textView.setWidth(DimensionInfo.font.footerFont * 2 + DimensionInfo.font.unitPadding);
      textView.setHeight(DimensionInfo.font.footerFont);
      textView.setPadding(DimensionInfo.font.footerFont, 0, DimensionInfo.font.unitPadding, 0);
      FontManager.markAsIconContainer(textView);
      textView = view.findViewById(R.id.edit_address_phone);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
      textView.setHeight(DimensionInfo.font.titleFont);
      textView = view.findViewById(R.id.edit_address_edit);
      textView.setTextColor(EditAddress.this.getResources().getColor(R.color.darkGray));
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
      textView.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
      FontManager.markAsIconContainer(textView);
      textView = view.findViewById(R.id.edit_address_del);
      textView.setTextColor(EditAddress.this.getResources().getColor(R.color.darkGray));
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
      textView.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
      FontManager.markAsIconContainer(textView);
      return new SimpleViewHolder(view);
    }

    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {
      // Highlights the row whose id equals activeId. Other rows get the background captured when
      // their holder was created, which undoes a highlight left on a recycled holder.
      if (EditAddress.this.addressList.get(position).id == EditAddress.this.addressList.activeId)
        viewHolder.root.setBackgroundDrawable(EditAddress.this.getResources().getDrawable(R.drawable.info_background_tinv_pink));
      else
        viewHolder.root.setBackgroundDrawable(viewHolder.defaultBackground);
      viewHolder.setData(position);
      // Each listener captures the bound position. A row tap makes this address active and leaves
      // through goPrev, which saves the change.
      viewHolder.root.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          Util.NewLog("EditAddress", "Set Address");
          view.clearAnimation();
          view.startAnimation(AnimationModel.filterClick());
          EditAddress.this.addressList.activeId = EditAddress.this.addressList.get(position).id;
          EditAddress.this.goPrev();
        }
      });
      // The address is deleted only when the right button of the confirm alert is pressed.
      viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          view.clearAnimation();
          view.startAnimation(AnimationModel.filterClick());
          (new Alert("confirm")).setMsg(WordingModels.wordingCurrent.edit_address_delete).setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
              public void onClick() {
                Util.updateLog("User click delete address");
                Util.NewLog("EditAddress", "Delete Address");
                // Active state is read before removal, because after remove(position) that index
                // refers to a different address.
                boolean wasActive = true;
                if (EditAddress.this.addressList.activeId != EditAddress.this.addressList.get(position).id)
                  wasActive = false;
                EditAddress.this.addressList.remove(position);
                // If the active address was removed, the first remaining address becomes active;
                // removing the only address leaves activeId unchanged.
                if (wasActive && EditAddress.this.addressList.size() > 0)
                  EditAddress.this.addressList.activeId = EditAddress.this.addressList.get(0).id;
                // The animation and the timeout both use 150 ms, so the list is redrawn only once
                // the row has animated out. notifyDataSetChanged then rebinds every row, giving
                // the listeners fresh positions.
                viewHolder.root.startAnimation(AnimationModel.removeListItem(150));
                Util.setTimeout(new Util.timeoutCallback() {
                      public void runCallback() {
                        EditAddress.this.mAdapter.notifyDataSetChanged();
                      }
                    },  150);
              }
            }).show();
        }
      });
      viewHolder.editIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          Util.NewLog("EditAddress", "Edit Address");
          view.clearAnimation();
          view.startAnimation(AnimationModel.filterClick());
          // Copies each field of the address into local storage under receiver keys, records the
          // row position in AppInfo.editIndex, and then opens Shipping.
          AddressModels.AddressModel addressModel = EditAddress.this.addressList.get(position);
          Main.localStorageW.putString("receiverFirstName", addressModel.firstName);
          Main.localStorageW.putString("receiverLastName", addressModel.lastName);
          Main.localStorageW.putString("receiverFullName", addressModel.fullName);
          Main.localStorageW.putString("receiverAddress1", addressModel.address1);
          Main.localStorageW.putString("receiverAddress2", addressModel.address2);
          Main.localStorageW.putString("receiverCountry", addressModel.countryCode);
          Main.localStorageW.putString("receiverCity", addressModel.city);
          Main.localStorageW.putString("receiverStateSelectFull", addressModel.stateSelectFull);
          Main.localStorageW.putString("receiverStateInput", addressModel.stateInput);
          Main.localStorageW.putString("receiverZIPCode", addressModel.zipCode);
          Main.localStorageW.putString("receiverPhone", addressModel.phone);
          // A single apply commits all eleven puts together.
          Main.localStorageW.apply();
          AppInfo.editIndex = position;
          Main.navigate("Shipping", 1);
        }
      });
    }

    /**
     * The count follows the live list size, so the redraw after a delete drops the row.
     */
    public int getItemCount() {
      return EditAddress.this.addressList.size();
    }
  }

  /**
   * Holds a row's views plus its original background, which onBindViewHolder restores for rows
   * that are not active.
   */
  class SimpleViewHolder extends RecyclerView.ViewHolder {
    View root;

    Drawable defaultBackground;

    TextView name;

    TextView addr1;

    TextView addr2;

    TextView postcode;

    View postcodeWrapper;

    TextView phone;

    TextView editIcon;

    TextView delIcon;

    private SimpleViewHolder(View itemView) {
      super(itemView);
      this.root = itemView;
      // Captured before any bind changes the background, so it stays the non-active look.
      this.defaultBackground = itemView.getBackground();
      this.name = itemView.findViewById(R.id.edit_address_name);
      this.addr1 = itemView.findViewById(R.id.edit_address_addr1);
      this.addr2 = itemView.findViewById(R.id.edit_address_addr2);
      this.postcodeWrapper = itemView.findViewById(R.id.edit_address_zipWrapper);
      this.postcode = itemView.findViewById(R.id.edit_address_zip);
      this.phone = itemView.findViewById(R.id.edit_address_phone);
      this.delIcon = itemView.findViewById(R.id.edit_address_del);
      this.editIcon = itemView.findViewById(R.id.edit_address_edit);
    }

    /**
     * Fills a row from the address at position. The JP layout is used only when both the address
     * country code and the stored localeCountry are "JP".
     */
    private void setData(int position) {
      AddressModels.AddressModel addressModel = EditAddress.this.addressList.get(position);
      if (addressModel.countryCode.equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
        // With AppInfo.mergeNameJP the single fullName is shown; otherwise the last name comes
        // before the first name.
        if (AppInfo.mergeNameJP) {
          this.name.setText(addressModel.fullName);
        } else {
          this.name.setText(addressModel.lastName + " " + addressModel.firstName);
        }
        // Joins stateSelect, stateInput and city in that order, each followed by ", " only when
        // non-empty, then ends with the country; e.g. stateSelect "Tokyo", empty stateInput, city
        // "Minato" and country "Japan" give "Tokyo, Minato, Japan".
        String addr1Text = "";
        if (addressModel.stateSelect.length() > 0)
          addr1Text = addressModel.stateSelect + ", ";
        String addr1Part = addr1Text;
        if (addressModel.stateInput.length() > 0)
          addr1Part = addr1Text + addressModel.stateInput + ", ";
        addr1Text = addr1Part;
        if (addressModel.city.length() > 0)
          addr1Text = addr1Part + addressModel.city + ", ";
        addr1Text = addr1Text + addressModel.country;
        this.addr1.setText(addr1Text);
        // In this layout the street lines go on the second line.
        this.addr2.setText(addressModel.address1 + " " + addressModel.address2);
      } else {
        // Other addresses put the first name first and the street lines on the first line.
        this.name.setText(addressModel.firstName + " " + addressModel.lastName);
        this.addr1.setText(addressModel.address1 + " " + addressModel.address2);
        // Joins city, stateSelect and stateInput, skipping empty parts, and always ends with the
        // country; e.g. empty city, stateSelect "CA" and country "US" give "CA, US".
        String addr2Text = "";
        if (addressModel.city.length() > 0)
          addr2Text = "" + addressModel.city + ", ";
        String addr2Part = addr2Text;
        if (addressModel.stateSelect.length() > 0)
          addr2Part = addr2Text + addressModel.stateSelect + ", ";
        addr2Text = addr2Part;
        if (addressModel.stateInput.length() > 0)
          addr2Text = addr2Part + addressModel.stateInput + ", ";
        addr2Text += addressModel.country;
        this.addr2.setText(addr2Text);
      }
      if (addressModel.zipCode.length() > 0) {
        // An empty zip uses GONE, not INVISIBLE, so the wrapper and its space are removed.
        this.postcodeWrapper.setVisibility(View.VISIBLE);
        this.postcode.setText(addressModel.zipCode);
      } else {
        this.postcodeWrapper.setVisibility(View.GONE);
      }
      // The phone text is set even when it is empty.
      this.phone.setText(addressModel.phone);
    }
  }
}
