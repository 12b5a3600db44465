/*
 * Shows a small menu dialog anchored to the top-right corner whose buttons each report one
 * ContactActivity action code to a SelectListener and then close the dialog. The listener must be
 * set through setSelectListener before a click to receive anything; without one the buttons only
 * close the menu. The mask area covering the rest of the layout closes the menu without reporting
 * a choice. onCreateDialog stores the dialog that onClick later dismisses, so clicks rely on the
 * dialog having been created.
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
import android.widget.LinearLayout;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.widget.SelectListener;

public class StaffFunctionFragment extends DialogFragment implements View.OnClickListener{
	private Button sms;
	private Button card;
	private Button mail;
	private Button innerSms;
	private Button voice;
	private LinearLayout mask;
	private Dialog dialog;
	/**
	 * Receives the chosen action code; may be null, in which case selections are dropped.
	 */
	private SelectListener selectListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.dialog_stafffunction, container, false);
		mask = (LinearLayout)convertView.findViewById(R.id.stafffunction_mask);
		mask.setOnClickListener(this);
		sms= (Button) convertView.findViewById(R.id.stafffunction_sms);
		sms.setOnClickListener(this);
		
		voice= (Button) convertView.findViewById(R.id.stafffunction_voice);
		voice.setOnClickListener(this);
		
		innerSms=(Button) convertView.findViewById(R.id.stafffunction_innersms);
		innerSms.setOnClickListener(this);
		
		card= (Button) convertView.findViewById(R.id.stafffunction_card);
		card.setOnClickListener(this);
		
		mail= (Button) convertView.findViewById(R.id.stafffunction_mail);
		mail.setOnClickListener(this);
		return convertView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(),R.style.webmenu);
		dialog.getWindow()
		.getAttributes().gravity = Gravity.TOP | Gravity.RIGHT ;
		return dialog;
	}
	
	public void onClick(View button) {
		// Views are told apart by id, so each button must have a distinct id in the layout.
		if(button.getId()==mask.getId()){
			dialog.dismiss();
		}
		else if(button.getId()==sms.getId()){
			if(selectListener!=null){
				selectListener.onSelect(ContactActivity.SMS);
			}
			dialog.dismiss();
		}
		else if(button.getId()==card.getId()){
			if(selectListener!=null){
				selectListener.onSelect(ContactActivity.CARD);
			}
			dialog.dismiss();
		}
		else if(button.getId()==mail.getId()){
			if(selectListener!=null){
				selectListener.onSelect(ContactActivity.MAIL);
			}
			dialog.dismiss();
		}
		else if(button.getId()==innerSms.getId()){
			if(selectListener!=null){
				selectListener.onSelect(ContactActivity.INNERSMS);
			}
			dialog.dismiss();
		}
		else if(button.getId()==voice.getId()){
			if(selectListener!=null){
				selectListener.onSelect(ContactActivity.VOICE);
			}
			dialog.dismiss();
		}
	}

	public SelectListener getSelectListener() {
		return selectListener;
	}

	public void setSelectListener(SelectListener selectListener) {
		this.selectListener = selectListener;
	}

}
