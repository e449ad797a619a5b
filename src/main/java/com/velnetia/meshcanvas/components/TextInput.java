/*
 * A single-line text field inflated from R.layout.textinput inside a LinearLayout; every
 * constructor calls initTextInput, which styles it from DimensionInfo sizes. The setters pass
 * straight through to the inner EditText. A TextWatcher reports the full text to an optional
 * textChangeListener after each edit.
 */
package com.velnetia.meshcanvas.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.models.DimensionInfo;

public class TextInput extends LinearLayout
{
    public interface textChangeListener {
        void onTextChanged(String text);
    }
    textChangeListener listener;
    EditText textInput;

    /**
     * Without a gravity argument the layout gets the fixed value 21, and hint and text start
     * empty.
     */
    public TextInput(Context context)
    {
        super(context);
        initTextInput(context, "", 21, "");
    }

    public TextInput(Context context, String hint) {
        super(context);
        initTextInput(context, hint, 21, "");
    }

    public TextInput(Context context, String hint, int gravity) {
        super(context);
        initTextInput(context, hint, gravity, "");
    }

    public TextInput(Context context, String hint, int gravity, String text) {
        super(context);
        initTextInput(context, hint, gravity, text);
    }

    public void setTextInputWidth(int width) {
        textInput.setWidth(width);
    }

    /**
     * Overrides the single-line limit set in initTextInput.
     */
    public void setTextInputLines(int lines) {
        textInput.setMaxLines(lines);
    }

    public void setTextInputType(int type) {
        textInput.setInputType(type);
    }

    public void setText(String textContent) {
        textInput.setText(textContent);
    }

    /**
     * Disabling also removes focusability and sets black text on the disabled background; enabling
     * restores the selector background but leaves the text colour unchanged.
     */
    public void setInputEnable(boolean state) {
        textInput.setEnabled(state);
        textInput.setFocusable(state);

        if (state) {
            textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_selector));
        }
        else {
            textInput.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_disabled));
            textInput.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Replaces any filters already on the field rather than adding to them.
     */
    public void setFilters(InputFilter[] filters) {
        textInput.setFilters(filters);
    }

    public void setHint(String hint) {
        textInput.setHint(hint);
    }

    public void setListener(textChangeListener changeListener) {
        listener = changeListener;
    }

    public void setFocus() {
        textInput.requestFocus();
    }

    void initTextInput(Context context, String hint, int gravity, String text) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.textinput, this, true);

        textInput = findViewById(R.id.textInput);
        textInput.setHintTextColor(getResources().getColor(R.color.darkGray));
        textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        textInput.setHint(hint);
        textInput.setMaxLines(1);
        textInput.setText(text);
        // Height is three quarters of the option row height, rounded, so 120 px gives 90 px;
        // padding is horizontal only.
        textInput.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        textInput.setPadding(DimensionInfo.font.unitPadding, 0, DimensionInfo.font.unitPadding, 0);
        setGravity(gravity);

        // Only afterTextChanged does anything. When a listener is set, it sends the whole current
        // text rather than the changed range, including changes made through setText.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (listener != null) {
                    listener.onTextChanged(textInput.getText().toString());
                }
            }
        };

        // Attached after the initial setText, so the starting text never reaches the watcher.
        textInput.addTextChangedListener(textWatcher);
    }
}
