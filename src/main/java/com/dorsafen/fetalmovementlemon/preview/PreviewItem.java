/*
 * A compound tile view built from XML through the two-argument constructor. It inflates the
 * preview_item layout into itself. Its setters find the title and image children and fill them
 * with a string and two drawable resources.
 */
package com.dorsafen.fetalmovementlemon.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsafen.fetalmovementlemon.R;

public class PreviewItem extends LinearLayout {
    private TextView titleView;
    private ImageView iconImage;
    private ImageView actionImage;

    public PreviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 加载组件
        LayoutInflater.from(context).inflate(R.layout.preview_item, this);
    }

    public void setTitle(String title) {
        // The child is looked up on each call instead of being cached in the constructor, and the
        // layout must contain it or setText throws NullPointerException.
        this.titleView = findViewById(R.id.title);
        this.titleView.setText(title);
    }

    /**
     * The first argument goes to iconImage and the second to actionImage, so callers must pass the
     * data icon before the action icon.
     */
    public void setImage(int iconImageId, int actionImageId) {
        this.iconImage = findViewById(R.id.iconImage);
        this.iconImage.setImageResource(iconImageId);

        this.actionImage = findViewById(R.id.actionImage);
        this.actionImage.setImageResource(actionImageId);
    }
}
