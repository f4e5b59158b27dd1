/*
 * A simple file browser rooted at external storage. showDir is the only place that changes state.
 * It sets currentDir, replaces files with the sorted listing, and rebuilds the adapter from names
 * in that same order, so a click position indexes files directly. The up button and folder taps
 * both go through showDir.
 */
package com.jalriza.controller.workorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.BaseActivity;
import com.jalriza.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Browses the external storage ("explore SD card", request 5 of the schedule detail): folders
 * first, a tap opens a folder or returns the file as RESULT_OK with its file Uri as the data.
 */
public class FileChooserActivity extends BaseActivity {

    private File rootDir;
    private File currentDir;
    private File[] files = new File[0];
    private TextView currentDirectoryTextView;
    private Button upDirectoryButton;
    private ListView fileListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser);
        currentDirectoryTextView = (TextView) findViewById(R.id.currentDirectoryTextView);
        upDirectoryButton = (Button) findViewById(R.id.upDirectoryButton);
        fileListView = (ListView) findViewById(R.id.fileListView);

        upDirectoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The up button is disabled at the root and wherever getParentFile is null, so a
                // click here never passes null.
                showDir(currentDir.getParentFile());
            }
        });
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes files directly because names was built from files after
                // sorting, index for index.
                File file = files[position];
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                    finish();
                }
            }
        });

        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        File[] list = dir.listFiles();
        // listFiles gives null for an unreadable folder or an I/O error, and that is shown as an
        // empty list.
        files = (list != null) ? list : new File[0];
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // Folders sort before files, and names in each group compare case-insensitively.
                // For example, "Docs/", "music/", "a.jpg", "B.png".
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // A trailing '/' marks folders in the list.
            names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
        }
        currentDirectoryTextView.setText(dir.getPath());
        // The storage root is as far up as the user goes.
        upDirectoryButton.setEnabled(!dir.equals(rootDir) && dir.getParentFile() != null);
        fileListView.setAdapter(new ArrayAdapter<String>(this, R.layout.image_chooser_row, names));
    }
}
