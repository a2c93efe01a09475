/*
 * Shows a modal Android dialog for browsing external storage and picking a file path to open or
 * save, or a folder. The constructor fixes the mode and the canonical storage root. show(String)
 * lists the start folder, builds the dialog through buildDialog and createAdapter, and attaches
 * the OK handler. Taps on the list go through onItemClick, which moves currentPath up or down or
 * records a chosen file name, and refreshList then reloads the shared directories list in place.
 * On OK, onConfirm passes the listener either currentPath joined with the typed file name or
 * currentPath alone.
 */
package com.elnono.spatial.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnono.spatial.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FileChooserDialog {

    private TextView titleView;
    private TextView pathView;
    private EditText editBox;
    private int openMode = 0;
    private int saveMode = 1;
    private int folderMode = 2;
    private int mode = saveMode;
    /**
     * Canonical external storage path. listDirectory leaves out the '..' entry only when
     * currentPath equals it, and show falls back to it when the requested start path is not an
     * existing directory.
     */
    private String rootPath = "";
    /**
     * Pre-filled into the edit box and restored as fileName whenever a folder or '..' is tapped,
     * so setting it before show changes the suggested name.
     */
    public String defaultFileName = "default.txt";
    private String fileName = defaultFileName;

    private Context context;
    /**
     * This is the same list object that show hands to the adapter, so refreshList changes its
     * contents in place instead of assigning a new list.
     */
    private List<String> directories = null;
    private String currentPath = "";
    private OnPathChosenListener listener;
    private ArrayAdapter<String> listAdapter = null;
    private boolean allowNewFolder = false;

    /**
     * Maps "FileOpen", "FileSave" and "FolderChoose" onto the mode codes, and any other string
     * falls back to open mode.
     */
    public FileChooserDialog(Context context, String modeString, OnPathChosenListener listener) {
        if (modeString.equals("FileOpen")) {
            mode = openMode;
        }
        else if (modeString.equals("FileSave")) {
            mode = saveMode;
        }
        else if (modeString.equals("FolderChoose")) {
            mode = folderMode;
        }
        else {
            mode = openMode;
        }

        this.context = context;
        this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.listener = listener;
        try {
            File rootFile = new File(rootPath);
            // The canonical form lets the plain string comparison against currentPath in
            // listDirectory match the path that show also canonicalizes; on failure the absolute
            // path is kept.
            rootPath = rootFile.getCanonicalPath();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates save_as_dialog and builds a custom title bar whose heading comes from the mode,
     * plus a New Folder button only in save or folder mode with allowNewFolder set.
     */
    private AlertDialog.Builder buildDialog(String title, List<String> directoryList) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        View dialogView = View.inflate(this.context, R.layout.save_as_dialog, null);
        dialogBuilder.setView(dialogView);

        // Title initialize
        titleView = new TextView(this.context);
        ViewGroup.LayoutParams fillWrap = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(fillWrap);

        if (this.mode == openMode) {
            titleView.setText("Open");
        }
        if (this.mode == saveMode) {
            titleView.setText(this.context.getString(R.string.saveAs));
        }
        if (this.mode == folderMode) {
            titleView.setText("Folder Select");
        }

        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setBackgroundColor(Color.DKGRAY);
        titleView.setTextColor(context.getResources().getColor(android.R.color.white));

        LinearLayout titleLayoutTop = new LinearLayout(this.context);
        titleLayoutTop.setOrientation(LinearLayout.VERTICAL);

        // setHeight takes pixels, so the 35 value goes through AppUtils.dpToPx first, while the
        // padding is given in raw pixels.
        titleView.setHeight((int) AppUtils.dpToPx(35.0f, this.context));
        titleView.setPadding(15, 5, 15, 5);

        titleLayoutTop.addView(titleView);

        // Folder mode activate new folder button
        if (this.mode == folderMode || this.mode == saveMode) {
            if (allowNewFolder) {
                Button btnNew = new Button(this.context);
                btnNew.setLayoutParams(fillWrap);
                btnNew.setText(R.string.newFolder);
                btnNew.setOnClickListener((View v) -> showNewFolderDialog(v));
                titleLayoutTop.addView(btnNew);
            }
        }

        LinearLayout editLayoutTop = new LinearLayout(this.context);
        editLayoutTop.setOrientation(LinearLayout.VERTICAL);

        pathView = dialogView.findViewById(R.id.pathInfo);

        // Only open and save modes use the file name box; in folder mode editBox stays null, which
        // is why onConfirm and refreshList check the mode before touching it.
        if (this.mode == openMode || this.mode == saveMode) {
            editBox = (EditText) dialogView.findViewById(R.id.inputText);
            editBox.setText(defaultFileName);
            pathView.setText(currentPath);
        }

        dialogBuilder.setCustomTitle(titleLayoutTop);

        ListView dirList = (ListView) dialogView.findViewById(R.id.directoryList);
        dirList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onItemClick(parent, view, position, id));
        listAdapter = createAdapter(directoryList);
        dirList.setAdapter(listAdapter);

        // Non-cancelable, so the dialog closes only through its OK and Cancel buttons.
        dialogBuilder.setCancelable(false);

        return dialogBuilder;
    }

    /**
     * Overrides getView so each row grows to its text height and ellipsizing is off, letting long
     * names wrap instead of being cut.
     */
    private ArrayAdapter<String> createAdapter(List<String> directoryList) {
        return new ArrayAdapter<String>(this.context, R.layout.simple_list_item, android.R.id.text1, directoryList) {
            @NotNull
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setEllipsize(null);
                }
                return view;
            }
        };
    }

    /**
     * Returns true only when the path did not exist and mkdir created it, so an existing name
     * counts as a failure in createNamedFolder; mkdir does not create missing parents.
     */
    private boolean createDirectory(String newDir) {
        File newDirectory = new File(newDir);
        if (!newDirectory.exists()) {
            return newDirectory.mkdir();
        }

        return false;
    }

    /**
     * Gathers '..' first unless at the root, then subfolders with a trailing slash, and in open or
     * save modes plain files except names ending in 'journal'. Any exception ends the scan with
     * what was gathered. String.compareTo ordering is case-sensitive, so "Zeta/" sorts before
     * "alpha/".
     */
    private List<String> listDirectory(String path) {
        List<String> directories = new ArrayList<>();

        try {
            File currentDirectory = new File(path);

            if (!currentPath.equals(this.rootPath))
                directories.add("..");
            if (!currentDirectory.exists() || !currentDirectory.isDirectory())
                return directories;

            for (File file : currentDirectory.listFiles())
                if (file.isDirectory()) {
                    // Add "/" to directory names to identify them in the list
                    directories.add(file.getName() + "/");
                } else if (mode == saveMode || mode == openMode) {
                    // Add file names to the list if we are doing a file save or file open operation
                    if (!file.getName().endsWith("journal"))
                        directories.add(file.getName());
                }

        } catch (Exception e) {
        }

        // Sort the list
        Collections.sort(directories, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        return directories;
    }

    /**
     * In file modes the result is currentPath, a slash, then whatever is in the edit box, so
     * /root/Docs with notes.txt gives /root/Docs/notes.txt. Folder mode reports currentPath
     * itself, and nothing happens without a listener.
     */
    private void onConfirm(DialogInterface dialog, int which) {
        String curPath;

        if (listener != null) {
            if (mode == openMode || mode == saveMode) {
                fileName = "" + editBox.getText();
                curPath = currentPath + "/" + fileName;
                listener.onPathChosen(curPath);
            } else
                listener.onPathChosen(currentPath);
        }

    }

    /**
     * Asks for the name in a second dialog; OK hands the EditText to createNamedFolder and Cancel
     * just closes it.
     */
    private void showNewFolderDialog(View v) {

        EditText newFolderName = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.newFolderName)
                .setView(newFolderName)
                .setPositiveButton(R.string.txt_ok, (DialogInterface dialog, int which) -> createNamedFolder(newFolderName, dialog, which))
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /**
     * Strips the slash that marks folders, then moves the path. If the new path is a regular file,
     * the path is rolled back and the name becomes fileName, so tapping notes.txt in /a/b leaves
     * /a/b and fills the box with notes.txt.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {

        String oldPath = this.currentPath;
        String chosenFile = "" + listAdapter.getItem(position);

        // Remove "/" at the end of directory names in the list
        if (chosenFile.charAt(chosenFile.length() - 1) == '/')
            chosenFile = chosenFile.substring(0, chosenFile.length() - 1);

        // Cuts at the last slash, so '..' from /a/b gives /a.
        if (chosenFile.equals(".."))
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
        else
            currentPath = currentPath + "/" + chosenFile;

        this.fileName = defaultFileName;

        File newPath = new File(currentPath);
        if (newPath.isFile()) {
            currentPath = oldPath;
            fileName = chosenFile;
        }

        refreshList();
    }

    /**
     * Create a new folder under the folder currently displayed in the
     * file browser.
     *
     * @param newFolderName EditText control containing the name to give the new folder.
     * @param dialog Dialog reference
     * @param which Which dialog button was selected
     */
    private void createNamedFolder(EditText newFolderName, DialogInterface dialog, int which) {
        String name = newFolderName.getText().toString();
        // On success the browser moves into the new folder and relists it; on failure, including a
        // name that already exists, a toast appears and the path stays.
        if (createDirectory(currentPath + "/" + name)) {
            currentPath = currentPath + "/" + name;
            refreshList();
        } else {
            Toast.makeText(context, "Failed to create '" + name + "' folder", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter holds the directories object itself, so clearing and refilling it followed by
     * notifyDataSetChanged redraws the list. Also updates the path label and, in file modes, the
     * edit box.
     */
    private void refreshList() {
        directories.clear();
        directories.addAll(listDirectory(currentPath));
        pathView.setText(currentPath);
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        if (mode == saveMode || mode == openMode)
            editBox.setText(fileName);
    }

    /**
     * Starts at path if it is an existing directory, otherwise at the storage root, and shows
     * nothing if canonicalization fails. show must run before any tap, since it creates the
     * directories list and listAdapter that refreshList relies on.
     */
    public void show(String path) {
        File checkFile = new File(path);
        if (!checkFile.exists() || !checkFile.isDirectory())
            path = this.rootPath;

        try {
            File rootFile = new File(path);
            path = rootFile.getCanonicalPath();
        }
        catch (IOException e) {
            return;
        }

        this.currentPath = path;
        this.directories = listDirectory(path);

        AlertDialog.Builder dialogBuilder = buildDialog(path, this.directories);

        // Define buttons on dialog
        dialogBuilder.setPositiveButton(R.string.txt_ok, (DialogInterface dialog, int which) -> onConfirm(dialog, which))
                .setNegativeButton(R.string.txt_cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Called once with the chosen path when OK is pressed; Cancel never calls it.
     */
    public interface OnPathChosenListener {
        void onPathChosen(String path);
    }
}
