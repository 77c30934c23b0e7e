/*
 * Decodes the screenshot whose path another screen stored in AppHelper.saved_image_path and shows
 * it in the image view. The path must be set before this screen opens.
 */
package com.quaranor.screen.recording;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

/**
 * Shows the screenshot at AppHelper.saved_image_path full screen.
 */
public class ViewActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        ImageView image = findViewById(R.id.image);
        image.setImageBitmap(BitmapFactory.decodeFile(AppHelper.saved_image_path));
    }
}
