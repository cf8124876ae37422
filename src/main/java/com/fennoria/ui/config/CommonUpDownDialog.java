/*
 * Shows a dialog with zoom in and zoom out buttons and a label, for stepping a setting up or down.
 * The caller's Callback performs each step and supplies the label text, which is read when the
 * dialog opens and again after every button press. The OK button only closes the dialog; any
 * change is made by the callback during each press.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.fennoria.R;
import com.fennoria.util.TPUtil;

public class CommonUpDownDialog {
    /**
     * Implementations change the underlying value in onZoomIn and onZoomOut, and updateLegend
     * returns the text that describes the current value.
     */
    public interface Callback {
        String updateLegend();

        void onZoomIn();

        void onZoomOut();
    }

    public static void show(Activity activity, int keyId, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(keyId);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the builder attaches it as the dialog's content.
        View layout = inflater.inflate(R.layout.dialog_fontsize_setting, null);
        final TextView titleText = (TextView) layout.findViewById(R.id.titleText);
        titleText.setText(callback.updateLegend());
        TPUtil.setTextViewStyleCompat(titleText);

        ZoomControls zoomControls = (ZoomControls) layout.findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onZoomIn();
                // Refreshed after each step, so the label shows the value the callback has just
                // set.
                titleText.setText(callback.updateLegend());
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onZoomOut();
                titleText.setText(callback.updateLegend());
            }
        });

        builder.setView(layout);
        builder.setPositiveButton(R.string.common_ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
