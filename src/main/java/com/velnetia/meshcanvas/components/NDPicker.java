/*
 * Wraps a NoDefaultSpinner, inflated from R.layout.ndpicker, in a LinearLayout and fills it from a
 * list of strings. PickerAdapter draws each entry as plain text, as a square glyph tinted with
 * that color, or in a font taken from AppInfo.fontFile, depending on mType. Selections go to one
 * onItemSelectdListener, except the first event that arrives after a listener is attached. The
 * public setters change size, margins, position, items, prompt and enabled look once the picker
 * has been built.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;

import java.util.ArrayList;

public class NDPicker extends LinearLayout {
    public NoDefaultSpinner mPicker;
    PickerAdapter mAdapter;
    /**
     * Picks how both adapter methods draw an entry: "text" shows the string, "color" parses it as
     * a color for a square glyph, and "font" shows it in the typeface at the same index of
     * AppInfo.fontFile. Only the constructor taking a type String changes it.
     */
    String mType = "text";
    /**
     * Fixed pixel size for the collapsed cell. getView applies it only when both this and
     * mPickerHeight are nonzero, so constructors that leave them at 0 keep the layout's own size.
     */
    int mPickerWidth;
    int mPickerHeight;
    /**
     * Turns true on the first selection event that arrives while a listener is set. From then on
     * every selection is forwarded.
     */
    boolean pickerInit = false;
    onItemSelectdListener listener = null;

    public interface onItemSelectdListener {
        void onItemSelected(int position);
    }

    /**
     * Defaults used by the shorter constructors: no prompt, item 0 selected, content aligned
     * right.
     */
    public NDPicker(Context context, ArrayList<String> items) {
        super(context);
        initPicker(context, items, "", 0, Gravity.RIGHT);
    }

    public NDPicker(Context context, ArrayList<String> items, String title) {
        super(context);
        initPicker(context, items, title, 0, Gravity.RIGHT);
    }

    public NDPicker(Context context, ArrayList<String> items, String title, int position) {
        super(context);
        initPicker(context, items, title, position, Gravity.RIGHT);
    }

    public NDPicker(Context context, ArrayList<String> items, String title, int position, int gravity) {
        super(context);
        initPicker(context, items, title, position, gravity);
    }

    public NDPicker(Context context, ArrayList<String> items, String title, int position, int width, int height) {
        super(context);
        mPickerWidth = width;
        mPickerHeight = height;
        initPicker(context, items, title, position, Gravity.RIGHT);
    }

    /**
     * The only constructor that changes mType. The selection always starts at item 0.
     */
    public NDPicker(Context context, ArrayList<String> items, String title, String type, int width, int height) {
        super(context);
        mType = type;
        mPickerWidth = width;
        mPickerHeight = height;
        initPicker(context, items, title, 0, Gravity.RIGHT);
    }

    /**
     * Inflates with attachToRoot true, so the spinner becomes a child of this view. It then wires
     * the adapter and the selection listener and applies the start position and gravity. title
     * must not be null; an empty title leaves the prompt unset.
     */
    void initPicker(Context context, ArrayList<String> items, String title, int position, int gravity) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ndpicker, this, true);

        mPicker = this.findViewById(R.id.picker);

        if (title.length() > 0) {
            mPicker.setPrompt(title);
        }

        mAdapter = new PickerAdapter(context, R.layout.spinner_item, items);
        mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mPicker.setAdapter(mAdapter);
        // pickerInit changes only while listener is non-null, so the event that is dropped is the
        // first one after a listener has been attached.
        mPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first selection event comes from initialization and is skipped.
                if (listener != null) {
                    if (pickerInit) {
                        listener.onItemSelected(i);
                    } else {
                        pickerInit = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mPicker.setSelection(position, false);
        setGravity(gravity);
    }

    // setPickerSize - Set picker size after initialization.
    public void setPickerSize(int width, int height) {
        // Edits the current params object in place. The cast needs LinearLayout.LayoutParams,
        // otherwise it throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
        params.width = width;
        params.height = height;
    }

    // setPickerPosition - Set picker scroll position after initialization.
    public void setPickerPosition(int position) {
        mPicker.setSelection(position, false);
    }

    // setPickerMargins - Set picker margins after initialization.
    public void setPickerMargins(int left, int top, int right, int bottom) {
        // Here the cast needs FrameLayout.LayoutParams instead, so this call expects a FrameLayout
        // parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        params.setMargins(left, top, right, bottom);
    }

    // updatePicker - Update picker after initialization.
    public void updatePicker(ArrayList<String> items) {
        // Copies the new strings into the adapter's storage, which sets the row count. It also
        // points items, the list getView and getDropDownView index, at the new list, so the count
        // and the drawn text come from the same entries.
        mAdapter.clear();
        for (int i = 0; i < items.size(); i++) {
            mAdapter.add(items.get(i));
        }
        mAdapter.items = items;
        mAdapter.notifyDataSetChanged();
    }

    // setPickerTitle - Set picker prompt after initialization.
    public void setPickerTitle(String title) {
        mPicker.setPrompt(title);
    }

    // setListener - Set listener to onItemSelected event.
    public void setListener(onItemSelectdListener _listener) {
        listener = _listener;
    }

    // setPickerEnable - Enable or disable the picker.
    public void setPickerEnable(boolean enabled) {
        // Works on the view of the current item, which must be on screen. Its text color is set
        // directly rather than through the adapter.
        mPicker.getSelectedView().setEnabled(enabled);
        mPicker.setEnabled(enabled);
        if (enabled) {
            ((TextView) mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.colorMain));
            mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_selector));
            mAdapter.notifyDataSetChanged();
        } else {
            ((TextView) mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.darkGray));
            mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_disabled));
        }
    }

    /**
     * Draws each entry twice over: getView for the collapsed spinner and getDropDownView for the
     * open list. Both read items by position and switch on the outer mType.
     */
    class PickerAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        Context context;
        PickerAdapter(Context context, int resource, ArrayList<String> items) {
            super(context, resource, items);
            this.items = items;
            this.context = context;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            TextView txtTitle = convertView.findViewById(android.R.id.text1);

            // Edge rows: the last row has no background and the first row gets a bottom line. With
            // a single item both tests hold for position 0, and the bottom line wins because it is
            // set second.
            if (position == items.size() - 1) {
                txtTitle.setBackgroundDrawable(null);
            }
            if (position == 0) {
                txtTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));
            }
            txtTitle.setTextColor(getResources().getColor(R.color.black));
            switch(mType) {
                case "text":
                    txtTitle.setText(items.get(position));
                    break;
                case "color":
                    FontManager.markAsIconContainer(txtTitle);
                    // Exact, case-sensitive match: "#ffffff" shows the outlined square in black.
                    // Any other string goes to Color.parseColor, which throws
                    // IllegalArgumentException for text it can't parse; for example, "#ff0000"
                    // gives a filled square drawn in red.
                    if (items.get(position).equals("#ffffff")) {
                        txtTitle.setText(R.string.squareO);
                        txtTitle.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        txtTitle.setText(R.string.square);
                        txtTitle.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                case "font":
                    // fontFile is indexed by row position, so it needs at least as many entries as
                    // items. A name "Foo" loads "fonts/Foo.ttf", "bold" uses the bold system face,
                    // and an empty name restores the default face.
                    String font = AppInfo.fontFile[position];
                    if (font.equals("bold")) {
                        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    } else if (font.length() > 0) {
                        txtTitle.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
                    } else {
                        txtTitle.setTypeface(Typeface.DEFAULT);
                    }
                    txtTitle.setText(items.get(position));
                    break;
            }
            // Raw pixel values from DimensionInfo, applied after the switch so every mode gets the
            // same size and padding.
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);
            txtTitle.setPadding(DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding);

            return convertView;
        }

        /**
         * Collapsed view: the text is centered and gets a fixed size only when both picker
         * dimensions are nonzero.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.spinner_item, parent, false);
            }

            TextView txtTitle = convertView.findViewById(android.R.id.text1);
            txtTitle.setGravity(Gravity.CENTER);
            if (mPickerWidth != 0 && mPickerHeight != 0) {
                txtTitle.setWidth(mPickerWidth);
                txtTitle.setHeight(mPickerHeight);
            }
            switch(mType) {
                case "text":
                    txtTitle.setText(items.get(position));
                    break;
                case "color":
                    FontManager.markAsIconContainer(txtTitle);
                    if (items.get(position).equals("#ffffff")) {
                        txtTitle.setText(R.string.squareO);
                        txtTitle.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        txtTitle.setText(R.string.square);
                        txtTitle.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                case "font":
                    String font = AppInfo.fontFile[position];
                    if (font.equals("bold")) {
                        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    } else if (font.length() > 0) {
                        txtTitle.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
                    }
                    txtTitle.setText(items.get(position));
                    break;
            }
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);

            return convertView;
        }
    }
}
