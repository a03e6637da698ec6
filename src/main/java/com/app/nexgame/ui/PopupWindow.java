/*
 * Shows a centred message popup with a title, a text and OK and Cancel buttons. It wraps the
 * platform popup class, which is written fully qualified because this class has the same simple
 * name. Both buttons only dismiss until setOKButtonFunction or setCancelButtonFunction gives them
 * a method to call by reflection after dismissing. showCancelButton can leave a single OK button,
 * and dismiss closes the popup from code.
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
import android.widget.TextView;

import com.app.nexgame.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PopupWindow {
    View popupView;
    View parentView;
    android.widget.PopupWindow popupWindow;

    String title;
    TextView popupTitle;
    String text;
    TextView popupText;
    Button okButton;
    Button cancelButton;

    public PopupWindow(Activity parent, View parentView, String popupTitle, String popupText) {
        this.parentView = parentView;
        this.title = popupTitle;
        this.text = popupText;

        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.popup_with_buttons, null);
        // Focusable, so the popup takes input while shown.
        this.popupWindow = new android.widget.PopupWindow(
                this.popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        this.popupTitle = this.popupView.findViewById(R.id.popup_title);
        this.popupText = this.popupView.findViewById(R.id.popup_message);
        this.okButton = this.popupView.findViewById(R.id.okButton);
        this.cancelButton = this.popupView.findViewById(R.id.cancelButton);

        setDefaultButtonFunctions();

        Log.d("PopupWindow", "Created popup window");
    }

    /**
     * The popup closes before the method runs. Exceptions from invoking it, including
     * InvocationTargetException wrapping ones the method throws, are printed and not rethrown.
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
        Log.d("PopupWindow", "Set OK button function");
    }

    /**
     * Replaces the constructor's dismiss-only listener, with the same dismiss-then-invoke order as
     * the OK version.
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
        Log.d("PopupWindow", "Set Cancel button function");

    }

    public void show() {

        // Show centred in parent view
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        // The title and text are set after the popup is shown; the views update in place, so they
        // still appear.
        popupTitle.setText(title);
        popupText.setText(text);

        Log.d("PopupWindow", "Showing Popup");
    }

    /**
     * Run by the constructor so each button closes the popup even when no function is set.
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
     * GONE rather than INVISIBLE, so a hidden Cancel button takes no space and OK stands alone;
     * passing true shows it again.
     */
    public void showCancelButton(boolean show) {
        if (show) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
