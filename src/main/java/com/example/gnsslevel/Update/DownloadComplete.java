/*
 * Callback that receives a finished download's saved path and a numeric file-type code.
 */
package com.example.gnsslevel.Update;

public interface DownloadComplete {
    // 1->bin
   void onDownloadComplte(String path,int fileType);
}
