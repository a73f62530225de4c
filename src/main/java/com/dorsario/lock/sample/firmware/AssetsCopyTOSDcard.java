/*
 * Copies an asset file, or a whole asset folder tree, out of the app's assets to a target file
 * path. AssetToSD treats a non-empty asset listing as a folder. For a folder, it has getDirectory
 * create matching folders under the external storage root, makes the target folder, then recurses
 * with both paths extended by each child name. For a file, it streams the asset in 1 KB chunks
 * into target. All I/O errors are printed and swallowed, so callers get no signal of failure.
 */
package com.dorsario.lock.sample.firmware;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsCopyTOSDcard {
    /**
     * Must be non-null before AssetToSD runs, since every call reads assets through it.
     */
    Context context = null;
    public AssetsCopyTOSDcard(Context context){
        this.context = context;
    }
    public void AssetToSD(String src,String target){
        AssetManager assets = context.getAssets();
        FileOutputStream fos = null;
        InputStream is = null;
        try {
                String[] filelist = assets.list(src);
                // AssetManager.list returns an empty array for a plain file, so only a non-empty
                // listing counts as a folder; an empty asset folder also falls into the file
                // branch and fails at open.
                if(filelist.length > 0){
                    // Folders are made under external storage from the asset path src, one level
                    // at a time, and at target.
                    getDirectory(src);
                    new File(target).mkdirs();
                    for (String file : filelist) {
                        AssetToSD(src + "/" + file, target + "/" + file);
                    }
                }else{
                    File file = new File(target);
                    if(!file.exists()){
                        // createNewFile makes only the file, so the parent folder of target has to
                        // exist already or an IOException ends the copy.
                        file.createNewFile();
                    }
                    is = assets.open(src);
                    fos = new FileOutputStream(file);
                    byte[] cache = new byte[1024];
                    int len = 0;
                    while((len = is.read(cache)) != -1){
                        fos.write(cache,0,len);
                    }
                    fos.flush();
                }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // streams stay null when a directory was copied
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public void getDirectory(String strPath){
        String[] folders = strPath.split("/");
        String path = Environment.getExternalStorageDirectory().toString();
        // For "fw/classic" this makes <external>/fw and then <external>/fw/classic, skipping
        // levels that already exist.
        for (int i = 0; i < folders.length; i++) {
            path += "/"+folders[i];
            File file = new File(path);
            if(!file.exists()){
                file.mkdir();
            }
        }
    }
}
