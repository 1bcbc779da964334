/*
 * Empty subclass of the AndroidX FileProvider that adds no behaviour of its own.
 */
package com.example.gnsslevel;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
