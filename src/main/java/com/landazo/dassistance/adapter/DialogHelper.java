/*
 * Shows three custom dialogs (a one-button notification, a titled yes/no question and an untitled
 * yes/no question) and reports the answer to the caller's Handler as a Message whose what is 1 for
 * yes and -1 for no. Each show method fills a fresh Dialog with its layout, applies the two fonts
 * loaded in the constructor, and has each button call sendResult and then dismiss. Every call
 * overwrites the title and message fields. An exception while building a dialog still sends a
 * fallback code, so a failed build also produces an answer.
 */
package com.landazo.dassistance.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.utility.TimeoutConfig;

public class DialogHelper {
    private Context context = null;
    private Handler handler = null;

    private String title = null;
    private String message =null;

    TimeoutConfig callback = new TimeoutConfig() {
    };

    private Typeface regularFont;
    private Typeface boldFont;

    /**
     * Both fonts are read from the app's assets once, here, so each show call only applies them;
     * every Dialog is also created with this Context.
     */
    public DialogHelper(Context ctx, Handler hdl){
        context=ctx;
        handler=hdl;
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_400.otf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");
    }

    /**
     * Takes a pooled Message from the handler, stores the answer code in what and queues it, so
     * the answer is handled later on the handler's own thread rather than inside the click
     * callback.
     */
    private void sendResult(int res) {
        Message msg = handler.obtainMessage();
        msg.what=res;
        handler.sendMessage(msg);
    }


    public void showNotification(String msg){
        message = msg;
        try {
            final Dialog dialog = new Dialog(context);
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_notification);
            dialog.show();
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_custom_info);
            tvMessage.setTypeface(regularFont);
            tvMessage.setText(message);
            Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
            btnYes.setTypeface(boldFont);
            btnYes.setOnClickListener (new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    sendResult(1);
                    dialog.dismiss();
                }
            });

            // Pressing back or touching outside cancels the dialog; the cancel is reported as 1
            // like the OK button, so a notification never produces a negative answer.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    sendResult(1); //cancelled --> mean yes
                    dialog.dismiss();
                }
            });

        } catch (Exception ex) {

            // A notification that fails to build is reported as 1, the same as acknowledging it.
            sendResult(1);
            ex.printStackTrace();
            System.out.print(ex.getMessage());
        }

    }

    /**
     * The yes button sends 1 and the no button sends -1; no cancel listener is set here, so
     * closing the dialog with back sends no message.
     */
    public void showQuestion(String title, String msg) {
        this.title = title;
        message = msg;
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_question_wh);
            dialog.show();
            TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_custom_title);
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_custom_question);
            tvTitle.setTypeface(regularFont);
            tvMessage.setTypeface(regularFont);
            tvTitle.setText(this.title);
            tvMessage.setText(message);

            Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
            btnYes.setTypeface(boldFont);
            btnYes.setOnClickListener (new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    sendResult(1);
                    dialog.dismiss();
                }
            });

            Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
            btnNo.setTypeface(boldFont);
            btnNo.setOnClickListener (new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    sendResult(-1);
                    dialog.dismiss();
                }
            });

        } catch (Exception ex) {
            // A question that cannot be shown is answered with -1, the negative choice.
            sendResult(-1);
            ex.printStackTrace();
            System.out.print(ex.getMessage());
        }
    }

    /**
     * Same flow as showQuestion, but with the layout that has no title view; the title field is
     * left unchanged.
     */
    public void showQuestionNoTitle(String msg) {
        message = msg;
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_question_wh_no_title);
            dialog.show();
            TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_custom_question);
            tvMessage.setTypeface(regularFont);
            tvMessage.setText(message);
            Button btnYes = (Button)dialog.findViewById(R.id.btnYes);
            btnYes.setTypeface(boldFont);
            btnYes.setOnClickListener (new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    sendResult(1);
                    dialog.dismiss();
                }
            });

            Button btnNo = (Button)dialog.findViewById(R.id.btnNo);
            btnNo.setTypeface(boldFont);
            btnNo.setOnClickListener (new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    sendResult(-1);
                    dialog.dismiss();
                }
            });

        } catch (Exception ex) {
            sendResult(-1);
            ex.printStackTrace();
            System.out.print(ex.getMessage());
        }
    }
}
