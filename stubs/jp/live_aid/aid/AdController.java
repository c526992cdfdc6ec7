/*
 * Stand-in for the Aid ad SDK's controller, which can't be had. showDialog counts the attempt,
 * asks the blocker, and unless blocked shows a plain placeholder dialog with a close button
 * (and, on exit, a quit button that finishes the activity).
 */
package jp.live_aid.aid;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

public class AdController {

    public enum CreativeStyle {
        POPUP_IMAGE,
        PLAIN_TEXT
    }

    public enum DialogType {
        ON_EXIT,
        ON_DEMAND
    }

    public interface DialogBlocker {
        boolean shouldBlock(AdController controller, DialogType dialogType);
    }

    private final Activity activity;
    private final String mediaCode;
    private CreativeStyle creativeStyle = CreativeStyle.POPUP_IMAGE;
    private DialogBlocker dialogBlocker = null;
    private final Map<DialogType, Integer> attempts = new EnumMap<DialogType, Integer>(DialogType.class);

    public AdController(String mediaCode, Activity activity) {
        this.mediaCode = mediaCode;
        this.activity = activity;
    }

    public void setCreativeStyle(CreativeStyle creativeStyle) {
        this.creativeStyle = creativeStyle;
    }

    public CreativeStyle getCreativeStyle() {
        return creativeStyle;
    }

    public void setDialogBlocker(DialogBlocker dialogBlocker) {
        this.dialogBlocker = dialogBlocker;
    }

    public int countAttemptsToShowDialogOfType(DialogType dialogType) {
        Integer count = attempts.get(dialogType);
        return count == null ? 0 : count;
    }

    public void showDialog(DialogType dialogType) {
        attempts.put(dialogType, countAttemptsToShowDialogOfType(dialogType) + 1);
        if (dialogBlocker != null && dialogBlocker.shouldBlock(this, dialogType)) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle("Ad " + mediaCode);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (creativeStyle == CreativeStyle.POPUP_IMAGE) {
            ImageView image = new ImageView(activity);
            image.setBackgroundColor(Color.rgb(200, 60, 90));
            image.setMinimumWidth(600);
            image.setMinimumHeight(500);
            layout.addView(image);
        } else {
            TextView text = new TextView(activity);
            text.setText("Recommended app");
            layout.addView(text);
        }
        addButton(layout, "Close", dialog, false);
        if (dialogType == DialogType.ON_EXIT) {
            addButton(layout, "Quit", dialog, true);
        }
        dialog.setContentView(layout);
        dialogDidCreated(dialog);
        dialog.show();
        dialogDidShow(dialog);
    }

    private void addButton(LinearLayout layout, String text, final Dialog dialog, final boolean quit) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quit) {
                    dialogQuitButtonWasClicked(dialog, view);
                } else {
                    dialogCloseButtonWasClicked(dialog, view);
                }
            }
        });
        layout.addView(button);
    }

    protected void dialogDidCreated(Dialog dialog) {
    }

    protected void dialogDidShow(Dialog dialog) {
    }

    protected void dialogCloseButtonWasClicked(Dialog dialog, View closeButton) {
        dialog.dismiss();
    }

    protected void dialogQuitButtonWasClicked(Dialog dialog, View quitButton) {
        dialog.dismiss();
        activity.finish();
    }
}
