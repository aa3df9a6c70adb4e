// Stand-in for the FileListerDialog library (yogesh.firzen.filelister): a dialog listing one folder
// ("..", then its folders, then with CUSTOM_EXTENSION its files of that extension). Tapping a folder goes down,
// ".." goes up; tapping a file hands that file to the listener; with DIRECTORY_ONLY, "Select" hands the folder shown.
// It starts in the folder named by the system property "filelister.dir", else in the external storage folder.
package yogesh.firzen.filelister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileListerDialog {
    public enum FILE_FILTER {ALL_FILES, DIRECTORY_ONLY, CUSTOM_EXTENSION}

    private final Context context;
    private FILE_FILTER fileFilter = FILE_FILTER.ALL_FILES;
    private String extension = "";
    private OnFileSelectedListener listener;
    private File current;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    private FileListerDialog(Context context) {
        this.context = context;
        String start = System.getProperty("filelister.dir");
        current = start != null ? new File(start) : Environment.getExternalStorageDirectory();
    }

    public static FileListerDialog createFileListerDialog(Context context) {
        return new FileListerDialog(context);
    }

    public void setFileFilter(FILE_FILTER filter) {
        fileFilter = filter;
    }

    public void setCustomFileExtension(String extension) {
        this.extension = extension;
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        this.listener = listener;
    }

    private boolean accepts(File f) {
        if (f.isDirectory()) return true;
        switch (fileFilter) {
            case DIRECTORY_ONLY:
                return false;
            case CUSTOM_EXTENSION:
                return f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
            default:
                return true;
        }
    }

    private void list() {
        entries.clear();
        List<String> names = new ArrayList<>();
        if (current.getParentFile() != null) {
            entries.add(current.getParentFile());
            names.add("..");
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (!accepts(f)) continue;
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
        if (dialog != null) dialog.setTitle(current.getAbsolutePath());
    }

    private void select(File file) {
        if (listener != null) listener.onFileSelected(file, file.getAbsolutePath());
    }

    public void show() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            if (f.isDirectory()) {
                current = f;
                list();
            } else {
                select(f);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(current.getAbsolutePath())
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null);
        if (fileFilter == FILE_FILTER.DIRECTORY_ONLY) {
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    select(current);
                }
            });
        }
        dialog = builder.create();
        list();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
