/*
 * Shows one staff member's details in a bottom-anchored dialog and lets the user call, text, share
 * or save that person. The caller creates the fragment, passes the staff through setStaff before
 * it is shown, and may set a listener. onCreateView loads the staff's contacts, fills the labels,
 * adds one radio button per open phone number, builds MECARD text and renders it as a QR image.
 * The field telList maps each radio id to its number for the call button, and content is reused as
 * the shared text, so onClick depends on onCreateView having run first.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Contact;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.util.SystemUtil;
import cn.com.pridetro.android.widget.InfoDialogListener;

import java.util.HashMap;
import java.util.Map;

public class StaffDialogFragment extends DialogFragment implements View.OnClickListener{
	private TextView title;
	private TextView department;
	private TextView address;
	private TextView email;
	private TextView carnum;
	private ContactDAOImpl contactDao;
	private ImageView code;
	private RadioGroup telGroup;
	/**
	 * Maps each phone radio button's view id to the raw number, so the call button can look up the
	 * checked number.
	 */
	private Map<Integer,String> telList = new HashMap<Integer,String>();
	private Button ok;
	private Button copy;
	private Button sendSms;
	private Button save;
	private Dialog dialog;
	/**
	 * MECARD text built in onCreateView; it is both the QR payload and the text sent by the share
	 * button.
	 */
	private String content;
	private Staff staff;
	private int height;
	private int width;
	private InfoDialogListener listener;
	
	public StaffDialogFragment(int height,int width){
		this.height=height;
		this.width=width;
	}

	/**
	 * The system uses this to recreate the dialog, e.g. after a rotation. The caller's data and
	 * listeners are not kept, so a recreated dialog closes at once.
	 */
	public StaffDialogFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			dismiss();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.dialog_staffex, container, false);
		// The DAO is bound to the hosting activity, so it is created here rather than at
		// construction, when no activity is attached yet.
		contactDao = new ContactDAOImpl(getActivity());
		title = (TextView) convertView.findViewById(R.id.dialog_staff_title);
		department = (TextView) convertView.findViewById(R.id.dialog_staff_department);
		address = (TextView) convertView.findViewById(R.id.dialog_staff_address);
		email = (TextView) convertView.findViewById(R.id.dialog_staff_email);
		carnum = (TextView) convertView.findViewById(R.id.dialog_staff_carnum);
		code = (ImageView) convertView.findViewById(R.id.dialog_staff_code);
		telGroup = (RadioGroup) convertView.findViewById(R.id.dialog_staff_telList);
		ok=(Button)convertView.findViewById(R.id.dialog_staff_ok);
		ok.setOnClickListener(this);
		
		copy = (Button) convertView.findViewById(R.id.dialog_staff_copyinfo);
		copy.setOnClickListener(this);
		
		sendSms = (Button) convertView.findViewById(R.id.dialog_staff_sendsms);
		sendSms.setOnClickListener(this);
		
		save = (Button) convertView.findViewById(R.id.dialog_staff_save);
		save.setOnClickListener(this);

		
		// Without a staff set, all labels keep their layout defaults and no QR image is drawn, but
		// the listeners below are still attached.
		if(staff!=null){
			title.setText(staff.getName());
			if(staff.getDepartment()!=null){
				department.setText(staff.getDepartment().getName());
			}
			// MECARD text, rendered as a QR code below
			content = "MECARD:N:"+staff.getName()+";";
			// The loop reads the contacts from staff itself after this call, not from a returned
			// value.
			contactDao.getContactsByStaff(staff);
			if(staff.getContacts()!=null&&staff.getContacts().size()>0){
				// Lines join content in list order; for example, name Li with an open ADR "X" then
				// an open TEL "123" gives "MECARD:N:Li;ADR:X;TEL:123;". The car number is shown
				// but never added.
				for(Contact contact:staff.getContacts()){
					// Properties are matched case-insensitively. Address and email join the MECARD
					// text only when they are open; otherwise asterisks are shown.
					if(contact.getProperty().equalsIgnoreCase("ADR")){
						if(contact.getOpen()==1){
							content+="ADR:"+contact.getValue()+";";
							address.setText(contact.getValue());
						}
						else{
							address.setText("**********");
						}
					}
					else if(contact.getProperty().equalsIgnoreCase("EMAIL")){
						if(contact.getOpen()==1){
							content+="EMAIL:"+contact.getValue()+";";
							email.setText(contact.getValue());
						}
						else{
							email.setText("**********");
						}
					}
					else if(contact.getProperty().equalsIgnoreCase("X-CAR-NUMBER")){
						if(contact.getOpen()==1){
							carnum.setText(contact.getValue());
						}
						else{
							carnum.setText("**********");
						}
					}
					else if(contact.getProperty().equalsIgnoreCase("TEL")&&contact.getOpen()!=0){
						content+="TEL:"+contact.getValue()+";";
						RadioButton tel = new RadioButton(getActivity());
						String telSort = "未知号码";
						// The first matching substring wins, in this order: a value type
						// "work,voice" gets the work label, and "cell,pref" gets the pref label
						// because pref is checked first.
						if(contact.getValueType().contains("pref")){
							telSort = "常用号码";
						}
						else if(contact.getValueType().contains("cell")){
							telSort = "手机号码";
						}
						else if(contact.getValueType().contains("work")){
							telSort = "工作号码";
						}
						else if(contact.getValueType().contains("home")){
							telSort = "家庭号码";
						}
						else if(contact.getValueType().contains("voice")){
							telSort = "语音号码";
						}
						else if(contact.getValueType().contains("fax")){
							telSort = "传真号码";
						}
						else if(contact.getValueType().contains("video")){
							telSort = "视频号码";
						}
						else if(contact.getValueType().contains("msg")){
							telSort = "消息号码";
						}
						else if(contact.getValueType().contains("car")){
							telSort ="汽车电话";
						}
						tel.setText((contact.getOpen() == 0) ? (telSort+": ***********") : (telSort+": "+contact.getValue()));
						tel.setTextColor(getActivity().getResources().getColor(R.color.gray_font));
						tel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getActivity().getResources().getDimension(R.dimen.default_font));
						tel.setButtonDrawable(R.drawable.radiobutton);
						telGroup.addView(tel);
						// Done after addView because RadioGroup gives a child with no id a
						// generated one when it is added; reading the id before would give NO_ID
						// and every entry would collide on one key.
						telList.put(tel.getId(), contact.getValue());
					}
				}
			}
			// Both sides use ServiceParam.codeSize, so the image is square; a null result leaves
			// the ImageView unchanged.
			Bitmap bitmap = SystemUtil.toCodeImg(content,ServiceParam.codeSize,ServiceParam.codeSize);
			if(bitmap!=null){
				code.setImageBitmap(bitmap);
			}
		}
		telGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = null;
				// When the check is cleared the id is -1, no child matches and nothing changes;
				// once a number is picked the call button stays enabled.
				for(int i=0;i<telGroup.getChildCount();i++){
					if (telGroup.getChildAt(i).getId() == checkedId) {
						button = (RadioButton) telGroup.getChildAt(i);
						break;
					}
				}
				if(button!=null){
					ok.setEnabled(true);
					ok.setTextColor(getActivity().getResources().getColor(R.color.gray_font));
				}
            }    
        });
		return convertView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stored so onClick can close this dialog; its window is anchored to the bottom edge,
		// centred horizontally.
		dialog = new Dialog(getActivity(),R.style.cleandialog);
		dialog.getWindow()
		.getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return dialog;
	}
	
	public void onClick(View v) {
		if(v.getId()==ok.getId()){
			// With nothing checked the id is -1, the lookup gives null and no call starts, yet the
			// listener still fires and the dialog still closes.
			String targetNum = telList.get(telGroup.getCheckedRadioButtonId());
			if(targetNum!=null && targetNum.length()>0){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ targetNum));
			    getActivity().startActivity(intent);
			}
			if(listener!=null){
				listener.doPositive();
			}
			if(dialog!=null)
				dialog.dismiss();
		}
		else if(v.getId()==copy.getId()){
			 Toast.makeText(getActivity(), "正在导出电子名片...", Toast.LENGTH_SHORT).show();
			 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			 intent.setType("text/plain");
			 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享电子名片");
			 intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             // The chooser is titled with the host activity's title, and the text sent is the
             // MECARD content.
             startActivity(Intent.createChooser(intent, getActivity().getTitle()));
		}
		else if(v.getId()==sendSms.getId()){
			// Texting goes to the staff's default phone, not to the checked radio number.
			if(staff.getDefaultPhone()!=null && staff.getDefaultPhone().length()>0){
				Uri smsToUri = Uri.parse("smsto:"+staff.getDefaultPhone());  
				Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);  
		        startActivity(smsIntent);
			}else{
				Toast.makeText(getActivity(), "无法获取默认号码！", Toast.LENGTH_SHORT).show();
			}
		}
		else if(v.getId()==save.getId()){
			// A confirmation dialog is shown first; the staff is only written to the phone when
			// the user picks its positive action.
			if(staff.getContacts()!=null&&staff.getContacts().size()>0){
				InfoDialogFragment saveFragment = new InfoDialogFragment();
				saveFragment.setTitle("添加联系人");
				saveFragment.setContent("　　是否将【"+staff.getName()+"】保存至手机联系人？");
				saveFragment.setListener(new InfoDialogListener(){

					@Override
					public void doPositive() {
						ContactDAOImpl dao = new ContactDAOImpl(getActivity());
						dao.saveStaffToPhone(staff);
						Toast.makeText(getActivity(), "联系人添加成功！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void doNegative() {
					}
					
				});
				saveFragment.show(getFragmentManager(), "contactsave");
			}
			else{
				Toast.makeText(getActivity(), "无法获取通讯信息！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public Staff getStaff() {
		return staff;
	}

	public void setStaff(Staff staff) {
		this.staff = staff;
	}
	
	public void setListener(InfoDialogListener listener) {
		this.listener = listener;
	}


}
