/*
 * Shows a bottom dialog with a date picker and a 24-hour time picker. The type field, set before
 * the view is built, hides the time picker for DATE and the date picker for TIME, and keeps both
 * for ALL. OK turns the pickers into a "yyyy-MM-dd HH:mm:ss" string for the listener and closes
 * the dialog; Cancel only closes it.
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
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.widget.DateSelectListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/***
 * 日期选择弹出窗口
 *
 *需要手动设置type
 */
public class DateDialogFragment extends DialogFragment implements View.OnClickListener{
	//日期选择弹出窗口
	private Dialog dialog;
	private Button ok;
	private Button cancle;
	private String title;
	private String content;
	private DateSelectListener listener;
	public int type = DATE;
	//日期视图
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	//视图种类
	public final static int DATE = 0;
	public final static int ALL = 1;
	public final static int TIME = 2;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View v = inflater.inflate(R.layout.dialog_date, container, false);
		ok = (Button)v.findViewById(R.id.dialog_date_ok);
		ok.setOnClickListener(this);
		cancle = (Button)v.findViewById(R.id.dialog_date_cancle);
		cancle.setOnClickListener(this);
		datePicker = (DatePicker)v.findViewById(R.id.dialog_date_dp);
		timePicker = (TimePicker)v.findViewById(R.id.dialog_date_tp);
		timePicker.setIs24HourView(true);
		// Only the hour is set to the current hour; the minute is left as the picker has it.
		timePicker.setCurrentHour(new Date().getHours());
		//按类型进行显示
		if(type == DATE){
			timePicker.setVisibility(View.GONE);
		}
		if(type == TIME){
			datePicker.setVisibility(View.GONE);
		}
		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle args){
		// The dialog is kept in a field so the OK and Cancel handlers can dismiss it.
		dialog = new Dialog(this.getActivity(), R.style.cleandialog);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == ok.getId()){
			if(listener != null){
				Calendar calendar=Calendar. getInstance();
				// A type above zero means ALL (1) or TIME (2); both take hour and minute from the
				// time picker with seconds at 0, so 9:30 gives a string ending in 09:30:00.
				if (type > 0) {
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0); //参数按顺序分别是年月日时分秒
				} else {
					// For DATE only year, month and day change, so the clock time of the moment OK
					// is pressed stays in the string: pressed at 14:05:09, it ends in 14:05:09.
					calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
				}
				SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss");
				String date = formatter.format(calendar.getTime());
				listener.onDateSelected(date);
			}
			// The dialog is null-checked because it is only set in onCreateDialog.
			if( dialog != null ) dialog.dismiss();
		} else if(v.getId() == cancle.getId()){			
			if( dialog != null ) dialog.dismiss();
		}
	}
	
	public void setListener(DateSelectListener listener) {
		this.listener = listener;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}	

}
