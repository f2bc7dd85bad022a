package com.pelvevik.trivia;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

//Create an helper class for displaying system messages to user
public class ToastHelper {
    //Show a long toast with a custom background and white text
    public static void showToast(Context context, String message) {
        // A long toast, restyled below by replacing its background and turning the
        // android.R.id.message text white.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        // Works on the toast's own view, so the default text view must be present for the next
        // steps.
        View toastView = toast.getView();
        toastView.setBackgroundResource(R.drawable.toast_background);

        TextView textView = toastView.findViewById(android.R.id.message);
        textView.setTextColor(Color.parseColor("#FFFFFF"));

        toast.show();
    }
}
