/*
 * Shows a centred popup with a title, a message, two labelled text inputs and OK and Cancel
 * buttons. The constructor stores the texts, inflates the layout, finds its views and makes both
 * buttons only dismiss. The set...ButtonFunction methods swap in listeners that dismiss and then
 * call a method by reflection, which can read the inputs through the getters. show copies the
 * stored texts into the views before displaying the popup. The input views belong to this object,
 * so their text stays readable after the popup closes.
 */
package com.app.nexgame.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.nexgame.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InputPopupWindow {
    View popupView;
    View parentView;
    android.widget.PopupWindow popupWindow;

    String title;
    TextView popupTitle;

    String text;
    TextView popupText;

    String firstInputLabel;
    TextView popupFirstInputLabel;

    String secondInputLabel;
    TextView popupSecondInputLabel;

    EditText usernameInput;
    EditText passwordInput;

    Button okButton;
    Button cancelButton;

    /**
     * firstInputLabel labels the view held as usernameInput, and secondInputLabel labels the one
     * held as passwordInput.
     */
    public InputPopupWindow(Activity parent, View parentView, String popupTitle, String popupText, String firstInputLabel, String secondInputLabel) {
        this.parentView = parentView;
        this.title = popupTitle;
        this.text = popupText;
        this.firstInputLabel = firstInputLabel;
        this.secondInputLabel = secondInputLabel;

        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_with_inputs, null);
        // Focusable, so the text fields can take keyboard input while the popup is shown.
        popupWindow = new android.widget.PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        this.popupTitle = popupView.findViewById(R.id.popup_title);
        this.popupText = popupView.findViewById(R.id.popup_message);
        this.popupFirstInputLabel = popupView.findViewById(R.id.usernameTextView);
        this.popupSecondInputLabel = popupView.findViewById(R.id.passwordTextView);
        this.usernameInput = popupView.findViewById(R.id.usernameTextInput);
        this.passwordInput = popupView.findViewById(R.id.passwordTextInput);
        this.okButton = popupView.findViewById(R.id.okButton);
        this.cancelButton = popupView.findViewById(R.id.cancelButton);

        setDefaultButtonFunctions();

        Log.d("InputPopupWindow", "Created popup window");
    }

    /**
     * The popup is dismissed first, then the method is invoked on object with parameters.
     * Invocation errors, including exceptions thrown inside the method, are printed and not passed
     * on.
     */
    public void setOKButtonFunction(Object object, Method method, Object[] parameters) {
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                try {
                    method.invoke(object, parameters);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
        Log.d("InputPopupWindow", "Set OK button function");
    }

    /**
     * Like the OK version; it replaces the dismiss-only Cancel listener installed by the
     * constructor.
     */
    public void setCancelButtonFunction(Object object, Method method, Object[] parameters) {
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                try {
                    method.invoke(object, parameters);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        });
        Log.d("InputPopupWindow", "Set Cancel button function");

    }

    public void show() {
        popupTitle.setText(title);
        popupText.setText(text);
        popupFirstInputLabel.setText(firstInputLabel);
        popupSecondInputLabel.setText(secondInputLabel);

        // Show centred in parent view
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        Log.d("InputPopupWindow", "Showing Popup");
    }

    /**
     * Installed by the constructor so that each button closes the popup even if no function is set
     * later.
     */
    private void setDefaultButtonFunctions() {
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns the same EditText that getUsernameInput reads, so a caller can change it directly,
     * for example its hint or input type.
     */
    public EditText getFirstInputEditText() {
        return this.usernameInput;
    }

    public String getUsernameInput() {
        // The first input's value goes to the debug log, while getPasswordInput logs only that it
        // was read.
        Log.d("InputPopupWindow", "Username input: " + usernameInput.getText().toString());
        return this.usernameInput.getText().toString();
    }

    public String getPasswordInput() {
        Log.d("InputPopupWindow", "Password input read");

        return this.passwordInput.getText().toString();
    }

    /**
     * Hides the second input field and its label.
     */
    public void hidePasswordInput() {
        // GONE takes both views out of the layout, so the popup shrinks rather than leaving a gap.
        this.passwordInput.setVisibility(View.GONE);
        this.popupSecondInputLabel.setVisibility(View.GONE);
    }
}
