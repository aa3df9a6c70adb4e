// Stand-in for the FileListerDialog library (yogesh.firzen.filelister): hears the chosen file or folder.
package yogesh.firzen.filelister;

import java.io.File;

public interface OnFileSelectedListener {
    void onFileSelected(File file, String path);
}
