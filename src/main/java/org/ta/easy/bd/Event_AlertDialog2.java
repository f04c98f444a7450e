/*
 * Shows a confirmation dialog for one EventNotification that touches outside do not close.
 * create() fills in the title, the Markdown body and a second Markdown text next to a checkbox,
 * colours the cancel and continue buttons with the brand colour, and loads an optional image after
 * layout. No click listeners are set here. Callers reach the buttons through getBut1() and
 * getBut2() and read the checkbox with ifCheck(). All of these, and close(), need create() to have
 * run, because the dialog and its views are null until then.
 */
package org.ta.easy.bd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.tiagohm.markdownview.MarkdownView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

public class Event_AlertDialog2 {

    AlertDialog dialog;
    View dialogView;
    Context context;
    EventNotification eventNotification;
    CheckBox checkBox;
    public Event_AlertDialog2(Context context, EventNotification eventNotification) {
        this.context = context;
        this.eventNotification = eventNotification;
    }

    // inflate the alertdialog from where its called
    public void  create(){
        dialogView = LayoutInflater.from(context).inflate(R.layout.event_dialog2, null);
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ((TextView) dialogView.findViewById(R.id.title)).setText(eventNotification.getTitle());
        MarkdownView mMarkdownView = dialogView.findViewById(R.id.markdown_view);

        mMarkdownView.loadMarkdown(eventNotification.getBody());

        checkBox = dialogView.findViewById(R.id.checkBox);
        MarkdownView mMarkdownView2 = dialogView.findViewById(R.id.markdown_view2);
        // The text beside the checkbox comes from getTextConfirm(), separate from the body above.
        mMarkdownView2.loadMarkdown(eventNotification.getTextConfirm());

        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        set_buttons(btnCancel, TaxiService.getInstance().getBrandColor());

        Button btnContinue = dialogView.findViewById(R.id.btnContinue);
        set_buttons(btnContinue, TaxiService.getInstance().getBrandColor());

        ImageView imageView = dialogView.findViewById(R.id.image);
        // A path that is null, blank after trimming, or the literal "null" hides the image. The
        // else branches answer the innermost check first.
        if (eventNotification.getImg() != null)
            if (!eventNotification.getImg().trim().equals(""))
                if (!eventNotification.getImg().trim().equals("null")) {
                    dialogView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override public void onGlobalLayout() {
                            // Removing the listener before anything else keeps the load to one run
                            // per create(), even if a later step throws.
                            dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int viewHeight = dialogView.getHeight();
                            try {
                                String photo_path = "https://" + eventNotification.getImg();
                                // Requested at the dialog width by a third of it, then
                                // center-cropped. Exceptions while starting the load are ignored.
                                Glide.with(context)
                                        .load(photo_path)
                                        .apply(new RequestOptions().override(dialogView.getWidth(),dialogView.getWidth() / 3)).centerCrop()
                                        .into(imageView);
                            }
                            catch (Exception e){
                            }
                        }
                    });
                }
                else {
                    imageView.setVisibility(View.GONE);
                }
            else {
                imageView.setVisibility(View.GONE);
            }
        else {
            imageView.setVisibility(View.GONE);
        }
    }

    public void set_buttons(Button button, int color){
        GradientDrawable sd = new GradientDrawable();

        // Pressed, focused and activated states get color + 100 as an integer sum. Every other
        // state, matched by the last, empty set, gets color unchanged.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{
                        color + 100,
                        color + 100,
                        color + 100,
                        color
                }
        );
        sd.setColor(colorStateList);
        // The radius is 10 pixels.
        sd.setCornerRadius(10);
        button.setBackground(sd);
    }

    public Button getBut1() {
        return dialogView.findViewById(R.id.btnContinue);
    }
    public Button getBut2() {
        return dialogView.findViewById(R.id.btnCancel);
    }
    public void close(){
        // Throws NullPointerException if called before create(), since dialog is only assigned
        // there.
        dialog.dismiss();
    }

    public boolean ifCheck(){
       // Reads the checkbox at the moment of the call. checkBox is null until create().
       return  checkBox.isChecked();
    }
}
