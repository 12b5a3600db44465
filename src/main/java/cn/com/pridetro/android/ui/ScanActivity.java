/*
 * Shows a scanned text passed in the "result" extra and acts on it. Tapping the text opens a web
 * URL, dials a phone number, composes an email, or reads a MECARD into a Staff and offers to save
 * it to the phone's contacts. The copy button puts the text on the clipboard. The return button
 * and Back both go to WebFunctionActivity. If XXMLApplication.isValidated is false, the activity
 * sends the user to InitialActivity and finishes without binding any views.
 */
package cn.com.pridetro.android.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.dao.ContactDAOImpl;
import cn.com.pridetro.android.model.Contact;
import cn.com.pridetro.android.model.Staff;
import cn.com.pridetro.android.service.XXMLApplication;
import cn.com.pridetro.android.widget.InfoDialogListener;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanActivity extends Activity implements View.OnClickListener{
    private Button returnButton;
    private String resultString;
    private TextView result;
    private Button copy;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        // On this path no view fields are bound and the activity finishes at once.
        if(!XXMLApplication.isValidated){
            Intent intent=new Intent(this,InitialActivity.class);
            this.startActivity(intent);
            this.finish();
        }else{
           resultString  = this.getIntent().getStringExtra("result");
           returnButton = (Button) findViewById(R.id.scan_return);
           returnButton.setOnClickListener(this);
           copy = (Button) findViewById(R.id.scan_copy);
           copy.setOnClickListener(this);
           result = (TextView) findViewById(R.id.scan_result);
           result.setOnClickListener(this);
           // A null extra leaves the layout's own text in place.
           if(resultString != null){
               result.setText(resultString);
           }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean result = false;
        // Back always goes to WebFunctionActivity rather than the previous screen, and returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent=new Intent(this,WebFunctionActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            this.finish();
        }else{
           result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Behaves the same as the Back key handling above.
        if(v.getId() == returnButton.getId()){
            Intent intent=new Intent(this,WebFunctionActivity.class);
            this.startActivity(intent);
            this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            this.finish();
        }else if(v.getId() == copy.getId()){
        	ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
        	// Copies the original extra string, not the text currently in the TextView.
        	clipboard.setText(resultString);
        	Toast.makeText(this,"已将内容复制到粘贴板！", Toast.LENGTH_SHORT).show();
        }else if(v.getId() == result.getId()){
        	// A null or blank result does nothing when tapped.
        	if(resultString != null && resultString.trim().length() > 0){
        	if(Patterns.WEB_URL.matcher(resultString).matches()){
        		 Uri uri;
        		 if(!(resultString.toLowerCase().startsWith("http://") || resultString.toLowerCase().startsWith("https://"))){
        		     uri = Uri.parse("http://"+resultString);
        		 }else{
        		     uri = Uri.parse(resultString);
        		 }		
                 Intent it = new Intent(Intent.ACTION_VIEW, uri);
                 startActivity(it);
                 this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                 this.finish();
        	}else if(Patterns.PHONE.matcher(resultString).matches()){
        		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+resultString));
        		dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		this.startActivity(dialIntent);	
        		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                this.finish();
        	}else if(Patterns.EMAIL_ADDRESS.matcher(resultString).matches()){
        		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        		mailIntent.setData(Uri.parse("mailto:" + resultString));
        		ScanActivity.this.startActivity(mailIntent);
        		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                this.finish();
        	}else if(resultString.toLowerCase().startsWith("mecard:")){
        		Pattern p;
        		Matcher m;
        		Staff staff = null;
        		p = Pattern.compile("TEL:[^;]*;",Pattern.CASE_INSENSITIVE);
        		m = p.matcher(resultString);
        		while (m.find()) { 
        			String phone = m.group();
        			// Keeps the text between the colon and the semicolon, so "TEL:123;" gives
        			// "123". A Staff with a placeholder name is created at the first non-empty
        			// value, and matches before that are skipped.
        			phone = phone.substring(phone.indexOf(":")+1,phone.indexOf(";"));
        			if(phone != null && phone.length() >0 && staff == null){
        			   staff = new Staff();
        			   staff.setName("未命名");
        			}
        			// 空字段且尚无联系人时跳过
        			if(staff == null){
        				continue;
        			}
        			Contact contact = new Contact();
        			contact.setProperty("TEL");
        			contact.setValueType("cell");
        			contact.setValue(phone);
        			if(staff.getContacts() == null){
        				staff.setContacts(new ArrayList<Contact>());
        			}
        			staff.getContacts().add(contact);
        		}
        		p = Pattern.compile("EMAIL:[^;]*;",Pattern.CASE_INSENSITIVE);
        		m = p.matcher(resultString);
        		while (m.find()) { 
        			String email = m.group();
        			email = email.substring(email.indexOf(":")+1,email.indexOf(";"));
        			if(email != null && email.length() >0 && staff == null){
         			   staff = new Staff();
         			   staff.setName("未命名");
         			}
        			if(staff == null){
        				continue;
        			}
        			Contact contact = new Contact();
        			contact.setProperty("EMAIL");
        			contact.setValueType("internet");
        			contact.setValue(email);
        			if(staff.getContacts() == null){
        				staff.setContacts(new ArrayList<Contact>());
        			}
        			staff.getContacts().add(contact);
        		}
        		// The N field replaces the placeholder name, and the last match wins.
        		p = Pattern.compile("N:[^;]*;",Pattern.CASE_INSENSITIVE);
        		m = p.matcher(resultString);
        		while (m.find()) { 
        			String name = m.group();
        			name = name.substring(name.indexOf(":")+1,name.indexOf(";"));
        			if(name != null && name.length() >0 && staff == null){
          			   staff = new Staff();
          			   staff.setName("未命名");
        			}
        			if(staff != null){
        				staff.setName(name);
        			}
        		}
        		// The save prompt appears only if at least one phone or email was read. A name
        		// alone is not enough.
        		if(staff != null && staff.getContacts() != null && staff.getContacts().size()> 0){
                    final Staff staffF = staff;
					InfoDialogFragment saveFragment = new InfoDialogFragment();
					saveFragment.setTitle("添加联系人");
			        saveFragment.setContent("　　是否将【"+staff.getName()+"】保存至手机联系人？");
				    saveFragment.setListener(new InfoDialogListener(){
						@Override
						public void doPositive() {
							// Saving happens only on the positive button. Cancel does nothing and
							// the activity stays open either way.
							new ContactDAOImpl(ScanActivity.this).saveStaffToPhone(staffF);
							Toast.makeText(ScanActivity.this,"联系人添加成功！", Toast.LENGTH_SHORT).show();
						}
						@Override
						public void doNegative() {
						}
			        });
				    saveFragment.show(getFragmentManager(), "contactsave");
        		}
        	}
        	}
        }
    }
}
