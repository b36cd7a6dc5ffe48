/*
 * Prepares the host activity before it starts: the shared resource path becomes a hidden folder in
 * app-specific external storage, the title is set and landscape is forced.
 */
package hk.com.torvoria.android.isolution;

import android.os.Bundle;

import app.host.MainActivity;

import hk.com.torvoria.android.lib.view.AbacusActivityView;

import java.io.File;

public class AndroidISol extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        File rootFolder = new File(getExternalFilesDir(null), ".ABA_iSolution");
        AbacusActivityView.setResourcePath(rootFolder.getPath());

        appTitle = "iSolution";
        forceLandscape = true;

        super.onCreate(savedInstanceState);
    }

}
