/*
 * Wraps an Android Spinner, inflated from R.layout.picker, in a LinearLayout and fills it with a
 * list of strings through an inner ArrayAdapter. Depending on mType, each entry is drawn as plain
 * text, as a sample of a font, or as a colour swatch. Every constructor stores its optional size,
 * type and hint settings and then calls initPicker, which builds the adapter, applies the first
 * selection and installs the selection callback. The outer view and the adapter share mType,
 * mWithHint and the picker size fields. User selections reach callers through
 * onItemSelectdListener, except the first event, which is swallowed.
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

public class Picker extends LinearLayout
{
    /**
     * Receives the adapter position of a selection; the first selection event seen while a
     * listener is set never reaches it.
     */
    public interface onItemSelectdListener {
        void onItemSelected(int position);
    }

    onItemSelectdListener listener = null;
    public android.widget.Spinner mPicker;
    PickerAdapter mAdapter;
    /**
     * Rendering mode read by both adapter views: "text", "font" or "color"; any other value leaves
     * the row text unset.
     */
    String mType = "text";
    /**
     * Fixed size in pixels for the collapsed view; it is applied only when both values are
     * non-zero, so constructors without size arguments keep the layout's own size.
     */
    int mPickerWidth;
    int mPickerHeight;
    /**
     * Set by the first selection callback that arrives while a listener is set, so that callback
     * is dropped and only later ones are forwarded.
     */
    boolean pickerInit = false;
    /**
     * When true, the last list entry acts as a hint: its drop-down row shrinks to zero text size
     * and padding, and setPickerPosition skips its bounds check.
     */
    boolean mWithHint = false;

    public Picker(Context context, ArrayList<String> pickerContent) {
        super(context);
        initPicker(context, pickerContent, "", 0, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle) {
        super(context);
        initPicker(context, pickerContent, pickerTitle, 0, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle, int selectedIndex) {
        super(context);
        initPicker(context, pickerContent, pickerTitle, selectedIndex, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle, int selectedIndex, int selectedGravity) {
        super(context);
        initPicker(context, pickerContent, pickerTitle, selectedIndex, selectedGravity);
    }

    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle, int selectedIndex, int pickerWidth, int pickerHeight) {
        super(context);

        mPickerWidth = pickerWidth;
        mPickerHeight = pickerHeight;

        initPicker(context, pickerContent, pickerTitle, selectedIndex, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle, int selectedIndex, int pickerWidth, int pickerHeight, boolean withHint) {
        super(context);

        mPickerWidth = pickerWidth;
        mPickerHeight = pickerHeight;
        mWithHint = withHint;

        initPicker(context, pickerContent, pickerTitle, selectedIndex, Gravity.RIGHT);
    }

    /**
     * In "font" mode each position also indexes AppInfo.fontFile, so pickerContent must line up
     * with that array.
     */
    public Picker(Context context, ArrayList<String> pickerContent, String pickerTitle, String type, int pickerWidth, int pickerHeight) {
        super(context);

        mType = type;
        mPickerWidth = pickerWidth;
        mPickerHeight = pickerHeight;

        initPicker(context, pickerContent, pickerTitle, 0, Gravity.RIGHT);
    }

    void initPicker(Context context, ArrayList<String> pickerContent, String pickerTitle, int selectedIndex, int selectedGravity) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picker, this, true);

        mPicker = findViewById(R.id.picker);

        // pickerTitle must be non-null; an empty one keeps whatever prompt the layout defines.
        if (pickerTitle.length() > 0) {
            mPicker.setPrompt(pickerTitle);
        }

        // Create an ArrayAdapter using the string list and a default spinner layout
        mAdapter = new PickerAdapter(context, R.layout.spinner_item, pickerContent);
        // Specify the layout to use when the list of choices appears
        mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // Apply the adapter to the spinner
        mPicker.setAdapter(mAdapter);

        // With no listener set, events are ignored and pickerInit stays false; once a listener
        // exists, the first event only flips the flag.
        mPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) {
                    if (pickerInit) {
                        listener.onItemSelected(i);
                    }
                    else {
                        pickerInit = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Passing false jumps straight to selectedIndex without a scroll animation.
        mPicker.setSelection(selectedIndex, false);
        setGravity(selectedGravity);
    }

    /**
     * Writes into the existing params, so the view must already sit in a LinearLayout parent;
     * values are pixels or LayoutParams constants.
     */
    public void setPickerSize(int pickerWidth, int pickerHeight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();

        params.width = pickerWidth;
        params.height = pickerHeight;
    }

    /**
     * -1 selects the last entry: with 5 items it becomes 4. With a hint the index is passed on
     * unchecked; otherwise an index at or past the item count is ignored.
     */
    public void setPickerPosition(int selectedIndex) {
        if (selectedIndex == -1) {
            selectedIndex = mAdapter.items.size() - 1;
        }

        if (mWithHint) {
            mPicker.setSelection(selectedIndex, false);
        }
        else if (selectedIndex < mAdapter.items.size()) {
            mPicker.setSelection(selectedIndex, false);
        }
    }

    /**
     * Expects FrameLayout params, so it applies only when the parent is a FrameLayout.
     */
    public void setPickerMargins(int start, int top, int end, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.setMargins(start, top, end, bottom);
    }

    /**
     * Reads the adapter's items list, which updatePicker points at the caller's latest list.
     */
    public int getPickerCount() {
        return mAdapter.items.size();
    }

    public String getPickerContent(int position) {
        return mAdapter.items.get(position);
    }

    /**
     * The copy is taken before clear() because the adapter's backing list may be the very list
     * passed in, and clearing would empty it before its entries are re-added; items then refers to
     * the caller's list for counts and lookups.
     */
    public void updatePicker(ArrayList<String> pickerContent) {
        ArrayList<String> content = new ArrayList<>(pickerContent);
        mAdapter.clear();
        for (int i = 0; i < content.size(); i++) {
            mAdapter.add(content.get(i));
        }
        mAdapter.items = pickerContent;
        mAdapter.notifyDataSetChanged();
    }

    public void setPickerTitle(String pickerTitle) {
        mPicker.setPrompt(pickerTitle);
    }

    public void setListener(onItemSelectdListener selectedListener) {
        listener = selectedListener;
    }

    /**
     * A selected view must exist, since both branches use getSelectedView(). Enabling recolours
     * the selection to colorMain, restores the selector background and refreshes the rows.
     * Disabling greys the text and swaps in the disabled background.
     */
    public void setPickerEnable(boolean state) {
        mPicker.getSelectedView().setEnabled(state);
        mPicker.setEnabled(state);
        if (state) {
            ((TextView) mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.colorMain));
            mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_selector));
            mAdapter.notifyDataSetChanged();
        }
        else {
            ((TextView) mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.darkGray));
            mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_disabled));
        }
    }

    /**
     * Keeps its own reference to the entry list so that both row builders and the outer class can
     * index it directly.
     */
    class PickerAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        Context context;

        PickerAdapter(Context context, int resource, ArrayList<String> items) {
            super(context, resource, items);
            this.items = items;
            this.context = context;
        }

        /**
         * Every row gets a bottom divider except the last, and with a hint also the second to
         * last, because the hint row below it is hidden. Row 0 always keeps its divider, even as
         * the only row; for example, 4 items with a hint give dividers on rows 0 and 1 only.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            TextView unitPickerTextView = v.findViewById(android.R.id.text1);

            unitPickerTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));
            if (position == items.size() - 1) {
                unitPickerTextView.setBackgroundDrawable(null);
            }
            if (position == items.size() - 2 && mWithHint) {
                unitPickerTextView.setBackgroundDrawable(null);
            }
            if (position == 0) {
                unitPickerTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));
            }
            unitPickerTextView.setTextColor(getResources().getColor(R.color.black));

            switch (mType) {
                case "text": {
                    unitPickerTextView.setText(items.get(position));
                    break;
                }
                case "font": {
                    // A font name of "bold" uses the built-in bold face, a non-empty name loads
                    // fonts/<name>.ttf through FontManager, and an empty one uses the default
                    // face.
                    String fontName = AppInfo.fontFile[position];
                    if (fontName.equals("bold")) {
                        unitPickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    else if (fontName.length() > 0) {
                        unitPickerTextView.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + fontName + ".ttf"));
                    }
                    else {
                        unitPickerTextView.setTypeface(Typeface.DEFAULT);
                    }

                    unitPickerTextView.setText(items.get(position));
                    break;
                }
                case "color": {
                    FontManager.markAsIconContainer(unitPickerTextView);
                    // Only the exact lowercase "#ffffff" gets the squareO glyph in black; any
                    // other entry gets square tinted by Color.parseColor, which throws on strings
                    // it cannot parse.
                    if (items.get(position).equals("#ffffff")) {
                        unitPickerTextView.setText(R.string.squareO);
                        unitPickerTextView.setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        unitPickerTextView.setText(R.string.square);
                        unitPickerTextView.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                }
            }

            // The hint row is flattened to zero text size and padding; all other rows use the
            // shared picker font size and padding in pixels.
            if (mWithHint && position == items.size() - 1) {
                unitPickerTextView.setTextSize(0);
                unitPickerTextView.setPadding(0, 0, 0, 0);
            }
            else {
                unitPickerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);
                unitPickerTextView.setPadding(DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding);
            }

            return v;
        }

        /**
         * Builds the collapsed view of the current selection: centred text, a fixed size when both
         * size fields are set, and the same per-mode rendering as the drop-down, without dividers
         * or hint handling.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                // Inflate your custom row layout as usual.
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.spinner_item, parent, false);

            }

            TextView unitPickerTextView = v.findViewById(android.R.id.text1);
            unitPickerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (mPickerWidth != 0 && mPickerHeight != 0) {
                unitPickerTextView.setWidth(mPickerWidth);
                unitPickerTextView.setHeight(mPickerHeight);
            }

            switch (mType) {
                case "text": {
                    unitPickerTextView.setText(items.get(position));
                    break;
                }
                case "font": {
                    String fontName = AppInfo.fontFile[position];
                    if (fontName.equals("bold")) {
                        unitPickerTextView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    else if (fontName.length() > 0) {
                        unitPickerTextView.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + fontName + ".ttf"));
                    }

                    unitPickerTextView.setText(items.get(position));
                    break;
                }
                case "color": {
                    FontManager.markAsIconContainer(unitPickerTextView);
                    if (items.get(position).equals("#ffffff")) {
                        unitPickerTextView.setText(R.string.squareO);
                        unitPickerTextView.setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        unitPickerTextView.setText(R.string.square);
                        unitPickerTextView.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                }
            }

            // Set after the switch so that the pixel font size applies in every mode.
            unitPickerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);
            return v;
        }
    }
}
