/*
 * Confirmation dialog anchored at the bottom of the screen, with a title, a body text and
 * ok/cancel buttons. Each button calls the matching InfoDialogListener method and then dismisses
 * the dialog. setTitle, setContent and setListener must be called before the dialog is shown,
 * because the text is applied only in onCreateView and the listener is read on click.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.widget.InfoDialogListener;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener {
    private String title;
    private String content;
    private TextView titleTv;
    private TextView contentTv;
    private InfoDialogListener listener;
    private Button ok;
    private Button cancle;
    private Dialog dialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_share, container, false); 
        titleTv = (TextView) v.findViewById(R.id.dialog_share_title);
        contentTv = (TextView) v.findViewById(R.id.dialog_share_content);
        ok = (Button) v.findViewById(R.id.dialog_share_ok);
        ok.setOnClickListener(this);
        cancle = (Button) v.findViewById(R.id.dialog_share_cancle);
        cancle.setOnClickListener(this);
        // An unset title or content leaves the layout's default text.
        if(title != null){
            titleTv.setText(title);
        }
        if(content != null){
            contentTv.setText(content);
        }
        return v;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is kept in a field so onClick can dismiss it. BOTTOM | CENTER_HORIZONTAL
        // places it at the bottom, centred.
        dialog = new Dialog(this.getActivity(), R.style.cleandialog);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return dialog;
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == ok.getId()){
            // The listener is optional. The dialog is dismissed whether or not one is set.
            if(listener != null){
                listener.doPositive();
            }
            if(dialog != null){
               dialog.dismiss();
            }
        }else if(v.getId() == cancle.getId()){
            if(listener != null){
                listener.doNegative();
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

    public void setListener(InfoDialogListener listener) {
        this.listener = listener;
    }
   
    
}
