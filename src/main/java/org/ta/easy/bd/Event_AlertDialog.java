/*
 * Shows one EventNotification in a dialog that touches outside do not close. create() fills in the
 * title and the Markdown body, colours the continue button with the service brand colour and, when
 * an image path is present, loads that image after the first layout pass. The dialog and its view
 * stay null until create() runs, so getBut1() fails before then, while close() does nothing. The
 * continue button dismisses the dialog. For event id 3 it first builds a WfpSdkWrapper from the
 * current TaxiService and Customer, which needs the context to be an Activity.
 */
package org.ta.easy.bd;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.tiagohm.markdownview.MarkdownView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;

public class Event_AlertDialog {

    AlertDialog dialog;
    View dialogView;
    Context context;
    EventNotification eventNotification;
    public Event_AlertDialog(Context context, EventNotification eventNotification) {
        this.context = context;
        this.eventNotification = eventNotification;
    }

    // inflate the alertdialog from where its called
    public void  create(){
        dialogView = LayoutInflater.from(context).inflate(R.layout.event_dialog, null);
        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        // Showing before the views are filled works because every lookup below goes through
        // dialogView, which exists as soon as it is inflated.
        dialog.show();

        ((TextView) dialogView.findViewById(R.id.title)).setText(eventNotification.getTitle());
        MarkdownView mMarkdownView = dialogView.findViewById(R.id.markdown_view);

        mMarkdownView.loadMarkdown(eventNotification.getBody());

        Button btnContinue = dialogView.findViewById(R.id.btnContinue);

        set_buttons(btnContinue, TaxiService.getInstance().getBrandColor());
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any event id other than 3 only closes the dialog.
                if (eventNotification.getEventId() != 3)
                    dialog.dismiss();
                else {
                    // The cast throws ClassCastException if this object was built with a context
                    // that is not an Activity.
                    new WfpSdkWrapper((Activity) context,
                            new Options(
                                    TaxiService.getInstance(),
                                    Customer.getInstance()));
                    dialog.dismiss();
                }
            }
        });
        ImageView imageView = dialogView.findViewById(R.id.image);
        // The image is hidden when the path is null, blank after trimming, or the literal text
        // "null". The three else branches below answer the innermost check first.
        if (eventNotification.getImg() != null)
            if (!eventNotification.getImg().trim().equals(""))
                if (!eventNotification.getImg().trim().equals("null")) {
                    // Loading waits for a global layout so that dialogView has a measured width to
                    // size the request.
                    dialogView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            try {
                                // The stored path is appended straight after the host with no
                                // separator added.
                                String photo_path = "https://" + TaxiService.getInstance().getIp() + eventNotification.getImg();
                                // Requests the image at the dialog width by a third of it, for
                                // example 900 by 300 pixels, then center-crops it. Any exception
                                // while starting the load is caught and ignored.
                                Glide.with(context)
                                        .load(photo_path)
                                        .apply(new RequestOptions().override(dialogView.getWidth(),dialogView.getWidth() / 3)).centerCrop()
                                        .into(imageView);
                            }
                            catch (Exception e){
                            }

                            // Removing the listener here means the image is requested once, not on
                            // every later layout pass.
                            dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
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

    public void set_buttons(Button button, int color) {
        GradientDrawable sd = new GradientDrawable();

        // Pressed, focused and activated use color + 100 as a plain integer sum, so 0xFF102030
        // becomes 0xFF102094. The empty state set matches every state, so it must stay last and
        // gives the plain colour.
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
        sd.setCornerRadius(10);
        button.setBackground(sd);
    }

    /**
     * Looks the button up on each call, so it works only after create() has set dialogView.
     */
    public Button getBut1() {
        return dialogView.findViewById(R.id.btnContinue);
    }
    public void close(){
        if(dialog != null)
            dialog.dismiss();
    }
}
