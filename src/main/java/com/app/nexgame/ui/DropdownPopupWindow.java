/*
 * Shows a centred popup with a title, a drop-down list of strings and OK and Cancel buttons. The
 * constructor inflates the layout, finds its views and makes both buttons only dismiss the popup.
 * setOKButtonFunction and setCancelButtonFunction replace those listeners with ones that dismiss
 * and then call a given method by reflection. show fills the title and the list each time it is
 * called. getSelectedValue reads the spinner's current choice, which stays readable after the
 * popup closes.
 */
package com.app.nexgame.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.nexgame.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DropdownPopupWindow {
    Context context;
    View popupView;
    View parentView;
    android.widget.PopupWindow popupWindow;

    String title;
    TextView popupTitle;

    Spinner dropdownMenu;
    String[] dropdownData;

    Button okButton;
    Button cancelButton;

    public DropdownPopupWindow(Activity parent, View parentView, String popupTitle, String[] data) {
        this.context = parent;
        this.parentView = parentView;

        this.title = popupTitle;
        this.dropdownData = data;

        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.popup_with_dropdown, null);
        // The last argument makes the popup focusable, so it receives input while shown.
        this.popupWindow = new android.widget.PopupWindow(
                this.popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        this.popupTitle = this.popupView.findViewById(R.id.popup_title);
        this.dropdownMenu = this.popupView.findViewById(R.id.dropdown_menu);
        this.okButton = this.popupView.findViewById(R.id.okButton);
        this.cancelButton = this.popupView.findViewById(R.id.cancelButton);

        setDefaultButtonFunctions();
    }

    public void show() {
        popupTitle.setText(title);

        // A new adapter over the same array is set on each show, which moves the selection back to
        // the first entry.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, dropdownData);
        dropdownMenu.setAdapter(arrayAdapter);

        // Show centred in parent view
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        Log.d("DropdownPopupWindow", "Showing Popup");
    }

    public String getSelectedValue() {
        // Returns the chosen string, or null when the list is empty or show has not yet set an
        // adapter.
        return (String) dropdownMenu.getSelectedItem();
    }

    /**
     * The popup is dismissed before the call, so it closes even if the call fails. The parameters
     * must match the method's parameter types. Errors, including exceptions the method throws
     * wrapped in InvocationTargetException, are printed rather than passed on.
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
     * Replaces the constructor's dismiss-only Cancel listener, with the same dismiss-then-invoke
     * order as the OK version.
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

    /**
     * Run by the constructor so that both buttons close the popup even when no function is ever
     * set.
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
}
