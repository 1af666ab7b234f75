/*
 * Builds the cancelable search-progress dialog without showing it, and stores it in finder.dialog
 * so the later show, update and dismiss steps can reach it.
 */
package com.talvotra.controller;

import android.app.AlertDialog;

class OpenPDFFileFinderCreateDialog implements Runnable
{
  final OpenPDFFile.Finder finder;

  OpenPDFFileFinderCreateDialog(OpenPDFFile.Finder finder)
  {
    this.finder = finder;
  }

  public void run()
  {
    String searchingForText = (finder.parent.getString(R.string.searching_for).replace("%1$s", finder.text));
    // Pages are shown one-based: startingPage 0 with pageCount 12 fills %1$d with 1 and %2$d with
    // 12.
    String pageOf = (finder.parent.getString(R.string.page_of).replace("%1$d", String.valueOf(finder.startingPage + 1)).replace("%2$d", String.valueOf(finder.pageCount)));
    AlertDialog.Builder builder = new AlertDialog.Builder(finder.parent);
    AlertDialog dialog = builder.setTitle(searchingForText).setMessage(pageOf).setCancelable(true).setNegativeButton(R.string.cancel, finder).create();
    // The finder handles both the Cancel button and a cancel by back press.
    dialog.setOnCancelListener(finder);
    finder.dialog = dialog;
  }
}
