/*
 * Shows a confirm dialog at the bottom of the screen with a title, body text and two buttons, and
 * reports the user's choice to a single InfoDialogListener. Title, content and listener must be
 * set before the view is created. Each button calls its listener method and then clears the
 * listener, so that onDismiss does not report again. Any other way of closing the dialog reports
 * doNegative.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.widget.InfoDialogListener;

public class InfoDialogFragment extends DialogFragment implements View.OnClickListener {

    private String title;
    private String content;

    private InfoDialogListener listener;
    private Dialog dialog;

    private Button ok;
    private Button cancle;
    private TextView titleTv;
    private TextView contentTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_info, 
                container, false);
        titleTv = (TextView)view.findViewById(R.id.dialog_info_title);
        contentTv = (TextView)view.findViewById(R.id.dialog_info_content);
        ok = (Button)view.findViewById(R.id.dialog_info_ok);
        ok.setOnClickListener(this);
        cancle = (Button)view.findViewById(R.id.dialog_info_cancle);
        cancle.setOnClickListener(this);

        // A null title or content leaves whatever text the layout already has.
        if(title != null){
            titleTv.setText(title);
        }
        if(content != null){
            contentTv.setText(content);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(),R.style.cleandialog);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ok.getId()){
            if(listener != null){
                listener.doPositive();
                // Clearing the listener before dismissing is what keeps onDismiss from also
                // calling doNegative after a positive answer.
                listener = null;
            }
            if(dialog != null){
                dialog.dismiss();
            }
        }else if(v.getId() == cancle.getId()){
            if(listener != null){
                listener.doNegative();
                listener = null;
            }
            if(dialog != null){
                dialog.dismiss();
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setListener(InfoDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is still set here only when the dialog closed without either button, so
        // that case counts as a negative answer.
        if(listener != null){
            listener.doNegative();
        }
    }
}
