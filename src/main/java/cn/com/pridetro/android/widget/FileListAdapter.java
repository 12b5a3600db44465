/*
 * Lists the entries of one folder, directories first, and reports checkbox clicks on files to
 * SelectListener<File> listeners. The constructor reads the folder with listFiles and sortFiles
 * reorders the array. getView draws folder rows without a checkbox and file rows whose box mirrors
 * the static FileSelectFragment.selectedFiles set; onClick notifies listeners and redraws.
 */
package cn.com.pridetro.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.ui.FileSelectFragment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileListAdapter extends BaseAdapter implements View.OnClickListener {
	class FileCellGroup {
		private ImageView face;
		private TextView name;
		private CheckBox selected;
	}

	private File[] files;

	private Set<SelectListener<File>> listeners = new HashSet<SelectListener<File>>();

	private String currentFolder;

	private LayoutInflater inflater;

	private Context context;

	public FileListAdapter(Context context, String path) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		currentFolder = path;
		// listFiles returns null when path is not a readable directory; sortFiles and getCount
		// both tolerate that, giving an empty list.
		files = new File(path).listFiles();
		sortFiles();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileCellGroup cellGroup = new FileCellGroup();
		convertView = inflater.inflate(R.layout.cell_filelist, null);
		convertView.setTag(cellGroup);
		cellGroup.face = (ImageView) convertView
				.findViewById(R.id.filelist_face_iv);
		cellGroup.name = (TextView) convertView
				.findViewById(R.id.filelist_name_text);
		cellGroup.selected = (CheckBox) convertView
				.findViewById(R.id.filelist_select_check);

		// Directories get no checkbox and no click handler, so they can never be selected here.
		if (files[position].isDirectory()) {
			cellGroup.name.setText(files[position].getName());
			cellGroup.face.setImageResource(R.drawable.folder);
			cellGroup.selected.setVisibility(View.INVISIBLE);
		} else {
			cellGroup.selected.setOnClickListener(this);
			cellGroup.selected.setTag(position + "");
			// The box mirrors membership in the shared selectedFiles set each time the row is
			// drawn.
			if (FileSelectFragment.selectedFiles.contains(files[position]))
				cellGroup.selected.setChecked(true);
			else
				cellGroup.selected.setChecked(false);
			
			// Files of ServiceParam.UPLOADLIMITE bytes or more keep their row but lose the
			// checkbox, so they cannot be picked.
			if (files[position].length()>=ServiceParam.UPLOADLIMITE) {
				cellGroup.selected.setVisibility(View.INVISIBLE);
			}
			cellGroup.name.setText(files[position].getName());
			cellGroup.face.setImageResource(R.drawable.file);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.filelist_select_check) {
			CheckBox select = (CheckBox) v;
			// The tag set in getView is parsed back to an index into files.
			int index = Integer.parseInt(v.getTag().toString());
			if (files[index] != null) {
				if (select.isChecked()) {
					for (SelectListener<File> sl : listeners) {
						sl.onSelect(files[index]);
					}
				} else {
					for (SelectListener<File> sl : listeners) {
						sl.onDeSelect(files[index]);
					}
				}
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return files != null ? files.length : 0;
	}

	@Override
	public Object getItem(int item) {
		return item;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] nfiles) {
		files = nfiles;
		// Re-sorting keeps the directories-first order for any array passed in.
		sortFiles();
	}

	public String getCurrentFolder() {
		return currentFolder;
	}

	public void setCurrentFolder(String path) {
		// Only records the path; files is not reloaded, so pair this with setFiles.
		currentFolder = path;
	}

	public void addListener(SelectListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(SelectListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	

	/**
	 * Stable two-pass partition into a new array of the same length: directories first, then other
	 * entries, each group keeping listFiles order. Example: [a.txt, d1, b.txt, d2] becomes [d1,
	 * d2, a.txt, b.txt].
	 */
	private void sortFiles() {
		if (this.files != null) {
			File[] result = new File[this.files.length];
			int index = 0;
			for (File file : this.files) {
				if (file.isDirectory()) {
					result[index] = file;
					index++;
				}
			}

			for (File file : this.files) {
				if (!file.isDirectory()) {
					result[index] = file;
					index++;
				}
			}

			this.files = null;
			this.files = result;
		}
	}
}
