/*
 * Shows a bottom dialog that lets the user browse device folders, tick files and hand the picked
 * list to registered listeners. The list adapter owns the current folder path and its file array:
 * folder taps, the return button and the three shortcut buttons change that folder, while the
 * adapter calls back onSelect and onDeSelect when a file is ticked. The picked files sit in a
 * static list shared by every instance, so they persist between dialogs until OK or Cancel clears
 * them. After any folder or selection change, showSelectedInfo must run to keep the title count
 * and the select-all box in step.
 */
package cn.com.pridetro.android.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pridetro.android.R;
import cn.com.pridetro.android.service.ServiceParam;
import cn.com.pridetro.android.widget.FileListAdapter;
import cn.com.pridetro.android.widget.FileSelectListener;
import cn.com.pridetro.android.widget.SelectListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileSelectFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SelectListener<File>{

    private Button fileReturn;
    private Button ok;
    private Button cancle;
    private Button pic;
    private Button doc;
    private Button download;
    private CheckBox selectAll;    
    private TextView title;
    private TextView info;

    private ListView fileList;

    private FileListAdapter adapter;

    private int width;
    private int height;

    private Dialog dialog;

    /**
     * A HashSet, so adding the same listener twice still notifies it only once.
     */
    private Set<FileSelectListener> listeners = new HashSet<FileSelectListener>();

    /**
     * Static, so every instance shares one list; only the OK and Cancel branches clear it, so a
     * dialog closed any other way leaves its picks for the next one.
     */
    public static List<File> selectedFiles = new ArrayList<File>();
    /**
     * Read in onSelect: true makes each new pick replace the whole list, false makes picks
     * accumulate.
     */
    public static boolean isSingleSelect = true;

    /**
     * Note the order, height before width; both are pixel sizes applied to the root layout in
     * onCreateView.
     */
    public FileSelectFragment(int fileSelectHeight, int fileSelectWidth){
        this.height = fileSelectHeight;
        this.width = fileSelectWidth;
    }

    /**
     * The system uses this to recreate the dialog, e.g. after a rotation. The caller's data and
     * listeners are not kept, so a recreated dialog closes at once.
     */
    public FileSelectFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fileselect, 
                container, false);
        fileList = (ListView)view.findViewById(R.id.fileselect_list);
        fileList.setOnItemClickListener(this);

        fileReturn = (Button)view.findViewById(R.id.fileselect_return);
        fileReturn.setOnClickListener(this);
        ok = (Button)view.findViewById(R.id.fileselect_ok);
        ok.setOnClickListener(this);
        cancle = (Button)view.findViewById(R.id.fileselect_cancle);
        cancle.setOnClickListener(this);
        pic = (Button)view.findViewById(R.id.fileselect_pic);
        pic.setOnClickListener(this);
        doc = (Button)view.findViewById(R.id.fileselect_doc);
        doc.setOnClickListener(this);
        download = (Button)view.findViewById(R.id.fileselect_download);
        download.setOnClickListener(this);
        selectAll = (CheckBox)view.findViewById(R.id.fileselect_selectAll);
        selectAll.setOnClickListener(this);

        LinearLayout base = (LinearLayout)view.findViewById(R.id.fileselect_base);
        // Sizes the root layout to the values given to the constructor, so the dialog's size is
        // set by the caller and not by the layout file.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        base.setLayoutParams(lp);

        info = (TextView)view.findViewById(R.id.fileselect_info_text);
        title = (TextView)view.findViewById(R.id.fileselect_title);
        // Browsing starts in the app folder; the adapter's current-folder string is what
        // navigation, select-all and showInfo all read.
        adapter = new FileListAdapter(getActivity(), ServiceParam.APPFOLDER);
        adapter.addListener(this);
        fileList.setAdapter(adapter);

        // Must follow the adapter and view setup above, because it reads the adapter's folder and
        // writes to title and selectAll.
        showSelectedInfo();
        showInfo();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(),R.style.bottomdialog);
        // Anchors the dialog window to the bottom edge, centred horizontally.
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by comparing the clicked view's id with each field's id.
        if(v.getId() == ok.getId()){
            if(listeners.size() > 0){
                for(FileSelectListener l : listeners){
                    if(l != null){
                        // The shared list object itself is passed and then cleared just below, so
                        // a listener that needs the files later must copy them during this call.
                        l.onFileSelected(selectedFiles);
                    }
                }
            }
            selectedFiles.clear();
            dialog.dismiss();
        }else if(v.getId() == cancle.getId()){
            if(listeners.size() > 0){
                for(FileSelectListener l : listeners){
                    if(l != null){
                        // A null list is how listeners learn the dialog was cancelled.
                        l.onFileSelected(null);
                    }
                }
            }
            selectedFiles.clear();
            dialog.dismiss();
        }else if(v.getId() == fileReturn.getId()){
            if(!adapter.getCurrentFolder().equals("/")){
                // go up one level; a path with a single separator goes back to the root
                if(adapter.getCurrentFolder().indexOf("/") != adapter.getCurrentFolder().lastIndexOf("/")){
                    adapter.setCurrentFolder(adapter.getCurrentFolder().
                            substring(0, adapter.getCurrentFolder().lastIndexOf("/")));
                }else{
                    adapter.setCurrentFolder("/");
                }
                // Reloads the adapter with the new folder's contents and scrolls the list back to
                // the top.
                adapter.setFiles(new File(adapter.getCurrentFolder()).listFiles());
                adapter.notifyDataSetChanged();
                fileList.setSelection(0);
                showSelectedInfo();
            }else{
                Toast.makeText(getActivity(), "已达最顶级目录。", Toast.LENGTH_SHORT).show();
            }
            showInfo();
        }else if(v.getId() == selectAll.getId()){
            // The checkbox has already toggled when the click arrives, so isChecked gives the new
            // state. Checking adds every file in this folder that is under the upload size limit
            // and not already picked; folders and larger files are skipped.
            if(selectAll.isChecked()){
                for(File f : new File(adapter.getCurrentFolder()).listFiles()){
                    if(f.isFile() && f.length() < ServiceParam.UPLOADLIMITE && isFileSelect(f) == null){
                        selectedFiles.add(f);
                    }
                }
            }else{
                // Unchecking removes every file of the current folder from the list, even ones
                // picked one by one earlier; picks from other folders stay.
                for(File f : new File(adapter.getCurrentFolder()).listFiles()){
                    if(f.isFile()){
                        File selected = isFileSelect(f);
                        if(selected != null){
                            // Removes the stored instance found by the case-insensitive path
                            // match, so it works even if that instance differs from f.
                            selectedFiles.remove(selected);
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            showSelectedInfo();
        }else if(v.getId() == pic.getId()){
            // Each shortcut swaps in a new adapter rooted at its folder, so the listener must be
            // added again and showInfo reads the folder from the list's adapter rather than the
            // field.
            File iPic = new File(Environment.getExternalStorageDirectory().getPath()+"/"+Environment.DIRECTORY_DCIM+"/Camera");
            if(iPic.exists() && iPic.isDirectory()){
                adapter = new FileListAdapter(getActivity(), iPic.getAbsolutePath());
                adapter.addListener(this);
                fileList.setAdapter(adapter);
                showSelectedInfo();
                showInfo();
            }else{
                Toast.makeText(getActivity(), "未能找到相册目录！", Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId() == doc.getId()){
            File iDoc = new File(Environment.getExternalStorageDirectory().getPath()+"/Documents");
            if(iDoc.exists() && iDoc.isDirectory()){
                adapter = new FileListAdapter(getActivity(), iDoc.getAbsolutePath());
                adapter.addListener(this);
                fileList.setAdapter(adapter);
                showSelectedInfo();
                showInfo();
            }else{
                Toast.makeText(getActivity(), "未能找到文档目录！", Toast.LENGTH_SHORT).show();
            }
        }else if(v.getId() == download.getId()){
            File iDownload = new File(Environment.getExternalStorageDirectory().getPath()+"/"+Environment.DIRECTORY_DOWNLOADS);
            if(iDownload.exists() && iDownload.isDirectory()){
                adapter = new FileListAdapter(getActivity(), iDownload.getAbsolutePath());
                adapter.addListener(this);
                fileList.setAdapter(adapter);
                showSelectedInfo();
                showInfo();
            }else{
                Toast.makeText(getActivity(), "未能找到下载目录！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Linear scan that returns the stored File whose absolute path equals f's path ignoring case,
     * or null when f is not picked.
     */
    private File isFileSelect(File f){
        File result = null;
        for(File selected : selectedFiles){
            if(selected.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())){
                result = selected;
                break;
            }
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps on files do nothing here, since ticking goes through the adapter's onSelect and
        // onDeSelect callbacks; only folders are entered.
        if(adapter.getFiles()[position].isDirectory()){
            File[] files = adapter.getFiles()[position].listFiles();
            // A folder with no entries, or one whose listing returns null, is not entered and the
            // current folder stays.
            if(files == null || files.length <= 0){
                Toast.makeText(getActivity(), "无内容！", Toast.LENGTH_SHORT).show();
            }else{
                // Avoids a double separator at the root: "/" + "sdcard" gives "/sdcard", while
                // "/sdcard" + "/" + "Download" gives "/sdcard/Download".
                if(adapter.getCurrentFolder().equals("/")){
                    adapter.setCurrentFolder(adapter.getCurrentFolder() + 
                            adapter.getFiles()[position].getName());
                }else{
                    adapter.setCurrentFolder(adapter.getCurrentFolder() + "/" + 
                            adapter.getFiles()[position].getName());
                }
                adapter.setFiles(files);
                adapter.notifyDataSetChanged();
                fileList.setSelection(0);
                showSelectedInfo();
            }
        }
        showInfo();
    }

    @Override
    public void onSelect(File target) {
        // Single-select mode keeps at most one file, the latest one ticked.
        if(isSingleSelect){
            selectedFiles.clear();
            selectedFiles.add(target);
        }else{
            // contains relies on File.equals, unlike the case-insensitive path match used by
            // isFileSelect.
            if(!selectedFiles.contains(target)){
                selectedFiles.add(target);
            }
        }
        showSelectedInfo();
    }

    @Override
    public void onDeSelect(File target) {
        selectedFiles.remove(target);
        showSelectedInfo();
    }

    /**
     * Puts the pick count in brackets after the title, and ticks the select-all box only when the
     * current folder has at least one file under the upload limit and all such files are picked.
     * For example, a folder holding only subfolders leaves the box unticked.
     */
    private void showSelectedInfo() {
        if(selectedFiles.size() == 0){
            title.setText(getResources().getString(R.string.fileselect_title));
        }else{
            title.setText(getResources().getString(R.string.fileselect_title)+"("+selectedFiles.size()+")");
        }

        boolean isHave = false;
        boolean isSelectAll = true;

        for(File f : new File(adapter.getCurrentFolder()).listFiles()){
            if(f.isFile() && f.length() < ServiceParam.UPLOADLIMITE){
                isHave = true;
                if(isFileSelect(f) == null){
                    isSelectAll = false;
                    break;
                }
            }
        }
        if(isHave && isSelectAll){
            selectAll.setChecked(true);
        }else{
            selectAll.setChecked(false);
        }
    }

    private void showInfo() {
        // Reads the folder from the list's adapter, which is the same object as the adapter field
        // after every swap.
        info.setText(((FileListAdapter)fileList.getAdapter()).getCurrentFolder());
    }

    /**
     * Static, so it changes the mode for every instance; set it before the user starts ticking
     * files.
     */
    public static void setSingleSelect(boolean isSingleSelect) {
        FileSelectFragment.isSingleSelect = isSingleSelect;
    }


    public void setListener(FileSelectListener listener){
        this.listeners.add(listener);
    }

    public void removeListener(FileSelectListener listener){
        this.listeners.remove(listener);
    }

}
