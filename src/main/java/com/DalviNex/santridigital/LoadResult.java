/*
 * Immutable pair returned by an AudioItem load; a null file is how callers tell a failure from a
 * success.
 */
package com.DalviNex.santridigital;

import java.io.File;

/**
The result of loading an AudioItem: its URI and the local file that holds it,
or no file when the load failed.
*/
final class LoadResult {
  final String uri;
  final File file;

  LoadResult(String uri, File file) {
    this.uri = uri;  this.file = file;
  } // LoadResult()
} // LoadResult class
