/*
 * A Button that carries two string values besides its label. setKeyValue stores a value and sets
 * the shown text in one call, while the permanent value is stored separately and leaves the label
 * unchanged.
 */
package com.app.nexgame.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class InputKeyButton extends Button {

    String keyValue;
    String permanentKeyValue;

    public InputKeyButton(Context context) {
        super(context);
    }

    public InputKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputKeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyValue(String keyValue, String btnText) {
        this.keyValue = keyValue;
        this.setText(btnText);
    }

    public String getKeyValue() {
        return this.keyValue;
    }

    public void setPermanentKeyValue(String keyValue) {
        this.permanentKeyValue = keyValue;
    }

    public String getPermanentKeyValue() {
        return this.permanentKeyValue;
    }

}
