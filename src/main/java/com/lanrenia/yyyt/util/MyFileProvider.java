/*
 * Adds nothing to the support library FileProvider, which shares files through content URIs.
 */
package com.lanrenia.yyyt.util;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
