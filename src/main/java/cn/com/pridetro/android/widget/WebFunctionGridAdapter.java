/*
 * Fills a grid of function tiles from the list held in XXMLApplication.webFunction, each tile
 * showing the function's title and an icon picked by its code.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.model.WebFunction;
import cn.com.pridetro.android.service.XXMLApplication;

import java.util.List;

public class WebFunctionGridAdapter extends BaseAdapter {
	class WebFunctionCellGroup {
		private ImageView face;

		private TextView name;

	}

	private List<WebFunction> functions;

	private Context context;

	private LayoutInflater inflater;

	public WebFunctionGridAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Holds the list object the static field points to now; reassigning
		// XXMLApplication.webFunction later does not reach this adapter, and a null list makes
		// getCount report 0.
		functions = XXMLApplication.webFunction;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WebFunctionCellGroup wcg = new WebFunctionCellGroup();
		convertView = inflater.inflate(R.layout.cell_webfunctiongrid, null);
		convertView.setTag(wcg);
		wcg.face = (ImageView) convertView.findViewById(R.id.webfunction_img);
		wcg.name = (TextView) convertView.findViewById(R.id.webfunction_text);
		wcg.name.setText(functions.get(position).getTitle());
		// The generic icon is set first so any code not matched below keeps it; codes are compared
		// whole, so "74" gets the mailbox icon but "074" or "75" keep the default.
		wcg.face.setImageResource(R.drawable.apponline);

		// All the literals are digits, so ignoring case changes nothing here; a null code matches
		// nothing because equalsIgnoreCase returns false for null.
		if ("0".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.contact);
		else if ("1".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.oa);
		else if ("4".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.flow);
		else if ("74".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.mailbox);
		else if ("98".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.sms);
		else if ("100".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.news);
		else if ("100100".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.idea);
		else if ("9998".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.scan);
		else if ("107".equalsIgnoreCase(functions.get(position).getCode()))
			wcg.face.setImageResource(R.drawable.voice);

		return convertView;
	}

	@Override
	public int getCount() {
		return functions != null ? functions.size() : 0;
	}

	@Override
	public Object getItem(int item) {
		// Returns the position, not the WebFunction.
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}
}
